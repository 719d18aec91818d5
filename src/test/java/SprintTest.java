import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

public class SprintTest {
  /**
   * Presses and releases a key as Phone.press does, but through method handles: a run of more
   * than about 15 Phone.press calls fails, as the reflection accessor class that Method.invoke
   * then generates cannot be loaded in the emulator's class loader.
   */
  static void tap(int code) {
    try {
      Object canvas = Phone.get("instance");
      MethodType type = MethodType.methodType(void.class, int.class);
      for (String event : new String[] {"keyPressed", "keyReleased"}) {
        MethodHandle h = MethodHandles.publicLookup().findVirtual(canvas.getClass(), event, type);
        h.invoke(canvas, code);
        Phone.waitFor(() -> Phone.num("keyQueueSize") == 0);
        Phone.sleep(60);
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /** Presses fire on the given screen until the game leaves it, as a player presses again. */
  static void leave(int screen) {
    for (int i = 0; i < 10 && Phone.num("screenId") == screen; i++) {
      tap(Phone.FIRE);
      Phone.sleep(100);
    }
    assertTrue(Phone.num("screenId") != screen);
  }

  /**
   * New game, Practice, Sprint, then screens 1 (name and record), 2 (how to play) and 3 (ready).
   * A second start of the game in one test run hangs in the emulator's class loading, so when a
   * test before left the practice at its result (screen 5), this takes "Again" there instead.
   */
  static boolean practiceStarted;

  static void toPracticeStart() {
    if (!practiceStarted) {
      practiceStarted = true;
      Phone.fresh();
      Phone.toMainMenu();
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.num("menuDepth") == 1);
      while (Phone.num("focusItem") < 2) tap(Phone.DOWN); // a press can be lost as a menu is built
      tap(Phone.FIRE);
      Phone.waitFor(() -> Phone.num("menuDepth") == 2);
      tap(Phone.FIRE);
      Phone.waitFor(() -> Phone.is("playing") && Phone.num("screenId") == 1);
      leave(1);
      assertEquals(2, Phone.num("screenId"));
      leave(2);
    } else {
      Phone.waitFor(() -> Phone.num("screenId") == 5);
      leave(5);
      assertEquals(6, Phone.num("screenId"));
      leave(6);
    }
    assertEquals(3, Phone.num("screenId"));
    leave(3);
    assertEquals(4, Phone.num("screenId"));
  }

  static String label(int i) {
    return ((String[]) Phone.get("labels"))[i];
  }

  @Test
  public void raceRunWithTapsEndsWithTime() {
    toPracticeStart();
    Phone.waitFor(() -> Phone.num("phase") == 4);
    assertEquals(2, Phone.num("bonusTotal")); // both starter's calls sounded before the gun
    int fastest = 0;
    for (int i = 0; i < 300 && Phone.num("phase") == 4; i++) {
      tap(Phone.num("skyTop") == 0 ? Phone.LEFT : Phone.RIGHT); // the side the game shows
      fastest = Math.max(fastest, Phone.num("runSpeed"));
    }
    assertEquals(5, Phone.num("phase"));
    assertEquals(3072000, fastest);
    int time = Phone.num("raceClock");
    String shown = time / 1000 + "." + (time / 10 % 100 < 10 ? "0" : "") + time / 10 % 100;
    assertEquals(label(57).replace("%1.%2", shown), Phone.get("statusText"));
    assertEquals(-time, ((int[]) Phone.get("bestDistances"))[0]);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
  }

  @Test
  public void twoFalseStartsDisqualify() {
    toPracticeStart();
    tap(Phone.LEFT);
    assertEquals(3, Phone.num("phase"));
    assertEquals(label(0), Phone.get("message"));
    tap(Phone.FIRE);
    assertEquals(2, Phone.num("phase"));
    tap(Phone.RIGHT);
    assertEquals(label(1), Phone.get("message"));
    tap(Phone.FIRE);
    assertEquals(5, Phone.num("screenId"));
    assertEquals(0, ((int[]) Phone.get("bestDistances"))[0]);
  }
}
