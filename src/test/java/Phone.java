import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless mode, as a phone does, with record
 * stores kept in files under user.home, presses its keys and reads GameScreen's fields. Each start
 * loads the game in a class loader of its own, so a restart begins with fresh classes.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static Object midlet;
  static Class<?> screen;

  /** Deletes the record stores of earlier runs. */
  static void fresh() {
    File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
    for (int i = 0; suites != null && i < suites.length; i++) {
      File[] stores = suites[i].listFiles();
      for (int j = 0; stores != null && j < stores.length; j++) stores[j].delete();
    }
  }

  static void start() {
    // A game left running by an earlier test is ended first, as the phone ends it.
    if (midlet != null && get("gameThread") != null) {
      call(midlet, "exit");
      waitFor(() -> get("gameThread") == null);
    }
    Object old = midlet;
    Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "file", "GameMidlet"}));
    t.setDaemon(true);
    t.start();
    // After an exit the emulator's launcher is the current MIDlet until the game is started.
    waitFor(() -> {
      Object m = MIDletBridge.getCurrentMIDlet();
      return m != null && m != old && m.getClass().getName().equals("GameMidlet");
    });
    midlet = MIDletBridge.getCurrentMIDlet();
    try {
      screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    waitFor(() -> get("instance") != null);
  }

  /** Starts the game and answers the sound question with no and leaves the title: the main menu. */
  static void toMainMenu() {
    start();
    waitFor(() -> is("dialogOpen"));
    sleep(300);
    press(SOFT_RIGHT);
    waitFor(() -> is("promptShown"));
    press(FIRE);
    waitFor(() -> !is("soundPromptActive"));
  }

  /** Ends the MIDlet as the phone's exit does and starts it again. */
  static void restart() {
    start();
  }

  static Object get(String name) {
    try {
      Field f = screen.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static int num(String name) {
    return ((Number) get(name)).intValue();
  }

  static boolean is(String name) {
    return (Boolean) get(name);
  }

  static Object call(Object target, String method) {
    try {
      return target.getClass().getMethod(method).invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static void key(String event, int code) {
    try {
      Object canvas = get("instance");
      canvas.getClass().getMethod(event, int.class).invoke(canvas, code);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    waitFor(() -> num("keyQueueSize") == 0);
    sleep(60);
  }

  static void press(int... codes) {
    for (int code : codes) {
      key("keyPressed", code);
      key("keyReleased", code);
    }
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
