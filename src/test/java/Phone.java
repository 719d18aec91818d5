import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Test helper: starts GameMidlet in MicroEmulator's headless mode and presses its keys. */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static void start() {
    Thread t = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"}));
    t.setDaemon(true);
    t.start();
    waitFor(() -> GameScreen.instance != null && GameMidlet.game != null);
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      sleep(20);
    }
  }

  static void press(int... codes) {
    for (int code : codes) {
      GameScreen.instance.keyPressed(code);
      waitFor(() -> GameScreen.keyQueueSize == 0);
      sleep(60);
      GameScreen.instance.keyReleased(code);
      waitFor(() -> GameScreen.keyQueueSize == 0);
      sleep(60);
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
