import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

  /** Ends a game left running by an earlier test, as the phone ends it (its exit saves the options). */
  static void end() {
    if (midlet != null && get("gameThread") != null) {
      call(midlet, "exit");
      waitFor(() -> get("gameThread") == null);
    }
  }

  /** Deletes the record stores of earlier runs. */
  static void fresh() {
    end();
    File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
    for (int i = 0; suites != null && i < suites.length; i++) {
      File[] stores = suites[i].listFiles();
      for (int j = 0; stores != null && j < stores.length; j++) stores[j].delete();
    }
  }

  static void start() {
    end();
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

  /** Starts the game, answers the sound question and leaves the title: the main menu. */
  static void toMainMenu(boolean soundOn) {
    start();
    waitFor(() -> is("dialogOpen"));
    // The game clears the key queue once just after opening the question: press again if lost.
    do {
      sleep(300);
      press(soundOn ? FIRE : SOFT_RIGHT);
    } while (is("dialogOpen"));
    waitFor(() -> is("promptShown"));
    press(FIRE);
    waitFor(() -> !is("soundPromptActive") && menu() == 0);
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

  /** A field of the player slot i (GameScreen.Slot). */
  static Object slot(int i, String field) {
    try {
      Object s = ((Object[]) get("slots"))[i];
      Field f = s.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(s);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** The menu shown. */
  static int menu() {
    return ((int[]) get("menuStack"))[num("menuDepth")];
  }

  /** The item of the menu row under the cursor. */
  static int item() {
    return ((int[]) get("menuItems"))[num("focusItem")];
  }

  static Object call(Object target, String method) {
    try {
      return target.getClass().getMethod(method).invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sends a key event to the canvas through a method handle: after some fifteen calls
   * Method.invoke makes an accessor class that the emulator's class loader cannot load.
   */
  static void send(String event, int code) {
    try {
      Object canvas = get("instance");
      MethodHandles.publicLookup()
          .findVirtual(canvas.getClass(), event, MethodType.methodType(void.class, int.class))
          .invoke(canvas, code);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  static void key(String event, int code) {
    send(event, code);
    waitFor(() -> num("keyQueueSize") == 0);
    sleep(60);
  }

  static void press(int... codes) {
    for (int code : codes) {
      key("keyPressed", code);
      key("keyReleased", code);
    }
  }

  /** A key pressed and released at once, as a quick thumb taps it. */
  static void tap(int code) {
    send("keyPressed", code);
    send("keyReleased", code);
    waitFor(() -> num("keyQueueSize") == 0);
  }

  /**
   * Presses the key again, as a player does, while the game drops keys pressed as it loads, until
   * the condition holds.
   */
  static void pressUntil(int code, BooleanSupplier condition) {
    for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
      press(code);
      long end = System.currentTimeMillis() + 3000;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end) sleep(20);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("no change after the presses");
  }

  /** Waits up to three minutes: loading, the runs and the flights take long on a busy machine. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 180000;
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
