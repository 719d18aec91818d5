// Plain stand-in for the Nokia UI API's DeviceControl: the backlight and the vibrator are the
// phone's, so it only keeps the last state asked for.
package com.nokia.mid.ui;

public class DeviceControl {
  public static int lights = 100;
  public static boolean vibrating;

  public static void setLights(int num, int level) {
    lights = level;
  }

  public static void startVibra(int freq, long duration) {
    vibrating = true;
  }

  public static void stopVibra() {
    vibrating = false;
  }
}
