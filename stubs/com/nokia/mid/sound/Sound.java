// Plain stand-in for the Nokia tone player com.nokia.mid.sound.Sound: the phone's sound device
// is not rebuilt, so it keeps the tone data, gain and play state and makes no sound.
package com.nokia.mid.sound;

public class Sound {
  private final byte[] data;
  private int gain = 255;
  private boolean playing;

  public Sound(byte[] data, int type) {
    this.data = data;
  }

  public void play(int loop) {
    playing = true;
  }

  public void stop() {
    playing = false;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }
}
