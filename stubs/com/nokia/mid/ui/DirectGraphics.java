// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws on the MIDP
// Graphics it was given. MIDP primitives have no alpha, so the ARGB colour's alpha is dropped.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
    int color = g.getColor();
    g.setColor(argbColor & 0xffffff);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
    g.setColor(color);
  }
}
