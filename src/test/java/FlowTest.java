import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import org.junit.Test;

public class FlowTest {
  /** From the main menu: New game, the mode (1 tournament, 2 single event, 3 practice), Easy
   * opponents, the event row (modes 2 and 3) and the number of players, then Start. */
  static void newGame(int mode, int event, int players) {
    press(Phone.FIRE);
    for (int i = 1; i < mode; i++) press(Phone.DOWN);
    press(Phone.FIRE);
    if (mode != 3) press(Phone.FIRE);
    if (mode != 1) {
      for (int i = 0; i < event; i++) press(Phone.DOWN);
      press(Phone.FIRE);
    }
    if (mode != 3) {
      press(Phone.DOWN);
      for (int i = 1; i < players; i++) press(Phone.RIGHT);
      press(Phone.UP, Phone.FIRE, Phone.FIRE);
    }
    waitLong(() -> Phone.num("screenId") == 1);
  }

  static void waitLong(java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Phone.sleep(20);
    }
  }

  /**
   * A key pressed and released at once, as a quick thumb taps it. Through method handles: after a
   * few reflective calls the JDK makes an accessor class, which the MIDlet's class loader refuses.
   */
  static void tap(int code) {
    try {
      Object canvas = Phone.get("instance");
      MethodType type = MethodType.methodType(void.class, int.class);
      MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyPressed", type).invoke(canvas, code);
      MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyReleased", type).invoke(canvas, code);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
    Phone.waitFor(() -> Phone.num("keyQueueSize") == 0);
  }

  /** Keys pressed one after another as Phone.press does. */
  static void press(int... codes) {
    for (int code : codes) {
      tap(code);
      Phone.sleep(60);
    }
  }

  /** Screen 3 to the end of a sprint heat: waits for the start and taps the key it asks for. */
  static void runSprint() {
    pressUntil(Phone.FIRE, 4);
    waitLong(() -> Phone.num("phase") == 4 || Phone.num("screenId") != 4);
    while (Phone.num("screenId") == 4) {
      tap(Phone.num("skyTop") == 0 ? Phone.LEFT : Phone.RIGHT);
      Phone.sleep(30);
    }
  }

  static Object slot(int i, String field) {
    try {
      Object s = ((Object[]) Phone.get("slots"))[i];
      Field f = s.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(s);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Screen 1 to screen 3: the event's name and record, then how to play on its first visit. */
  static void toFirstPlayer() {
    pressUntil(Phone.FIRE, 2);
    pressUntil(Phone.FIRE, 3);
  }

  /**
   * Presses the key again, as a player does, while the game drops keys pressed as it loads, until
   * the game is on the screen or past it.
   */
  static void pressUntil(int code, int screen) {
    for (int i = 0; i < 10 && Phone.num("screenId") < screen; i++) {
      press(code);
      long end = System.currentTimeMillis() + 3000;
      while (Phone.num("screenId") < screen && System.currentTimeMillis() < end) Phone.sleep(20);
    }
    assertTrue(Phone.num("screenId") >= screen);
  }

  @Test
  public void twoPlayerSprintToItsTable() {
    Phone.fresh();
    Phone.toMainMenu();
    newGame(2, 0, 2);
    assertEquals(2, Phone.num("playerCount"));
    toFirstPlayer();
    for (int p = 0; p < 2; p++) {
      Phone.waitFor(() -> Phone.num("screenId") == 3 || Phone.num("screenId") == 4);
      runSprint();
      waitLong(() -> Phone.num("screenId") == 5);
      press(Phone.FIRE);
    }
    Phone.waitFor(() -> Phone.num("screenId") == 7);
    assertTrue(Phone.is("playerAlive"));
    int row = ((int[]) Phone.get("enemyFrame"))[0];
    assertEquals(1, Phone.num("currentScreen"));
    String name = ((String[]) Phone.get("dialogLines"))[row];
    assertTrue(name.equals(slot(0, "label")) || name.equals(slot(1, "label")));
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 8);
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == -1 && Phone.num("menuDepth") == 0);
  }
  /** Plays each event's attempt on screen 4 as that event's test does. */
  static void playAttempt() {
    switch (Phone.num("gameMode")) {
      case 1:
        runSprint();
        break;
      case 2:
        waitLong(() -> Phone.num("phase") == 2);
        HammerTest.pressOnMarks();
        break;
      case 3:
        TripleJumpTest.toBoard();
        TripleJumpTest.jump();
        break;
      default:
        JavelinTest.runUp();
        press(Phone.FIRE);
    }
    waitLong(() -> Phone.num("screenId") != 4);
  }

  /**
   * One player wins a tournament against easy opponents: the overall standings after each event,
   * the podium, the final ranking, then the unlock message, and Medium is no longer locked.
   */
  @Test
  public void tournamentWonUnlocksTheNextLevel() {
    Phone.fresh();
    Phone.toMainMenu();
    newGame(1, 0, 1);
    boolean[] seen = new boolean[16];
    while (Phone.num("screenId") != 15 && Phone.num("screenId") != -1) {
      int screen = Phone.num("screenId");
      seen[screen] = true;
      if (screen == 4) {
        playAttempt();
      } else {
        press(Phone.FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (Phone.num("screenId") == screen && System.currentTimeMillis() < end) Phone.sleep(20);
      }
    }
    assertEquals(15, Phone.num("screenId"));
    assertTrue("overall standings, podium and final ranking", seen[9] && seen[12] && seen[11]);
    assertEquals(1, ((byte[]) Phone.get("settings"))[5]);
    assertEquals(0, ((short[]) Phone.get("shortTable"))[511]);
  }
}
