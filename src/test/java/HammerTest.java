import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/** Event 2, the hammer throw, played in practice mode. */
public class HammerTest {
  /**
   * Presses keys as Phone.press does, through method handles: after some fifteen calls
   * Method.invoke makes an accessor class that the emulator's class loader cannot load.
   */
  static void press(int... codes) {
    try {
      Object canvas = Phone.get("instance");
      MethodType type = MethodType.methodType(void.class, int.class);
      MethodHandle down = MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyPressed", type);
      MethodHandle up = MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyReleased", type);
      for (int code : codes) {
        for (MethodHandle h : new MethodHandle[] {down, up}) {
          h.invoke(canvas, code);
          Phone.waitFor(() -> Phone.num("keyQueueSize") == 0);
          Phone.sleep(60);
        }
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /** Presses fire until the screen leaves the given one (a key pressed as it opens is dropped). */
  static void leave(int screen) {
    Phone.waitFor(() -> Phone.num("screenId") == screen);
    while (Phone.num("screenId") == screen) press(Phone.FIRE);
  }

  /**
   * To the turns of an attempt: a new start (Phone.start ends a game left running) with the sound
   * on, New game, Practice, Hammer, past the record and how-to pages.
   */
  static void toTurns() {
    Phone.fresh();
    Phone.start();
    Phone.waitFor(() -> Phone.is("dialogOpen"));
    while (Phone.is("dialogOpen")) press(Phone.FIRE);
    Phone.waitFor(() -> Phone.is("promptShown"));
    while (Phone.is("soundPromptActive")) press(Phone.FIRE);
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("menuDepth") == 1);
    while (Phone.num("focusItem") < 2) press(Phone.DOWN); // a press can be lost as a menu is built
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("menuDepth") == 2);
    while (Phone.num("focusItem") < 1) press(Phone.DOWN);
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 1);
    assertEquals(2, Phone.num("gameMode"));
    leave(1);
    leave(2);
    leave(3);
    Phone.waitFor(() -> Phone.num("screenId") == 4 && Phone.num("phase") == 2);
  }

  /** Presses the action key as each of the first n turns begins. */
  static void pressTurns(int n) {
    for (int k = 0; k < n; k++) {
      int turn = k;
      Phone.waitFor(() -> Phone.num("distanceTravelled") >= turn);
      press(Phone.FIRE);
    }
  }

  /**
   * Presses the action key as the first turn begins, then as each turn comes to its mark
   * (onKeyPress scores the distance to it). Headless frames take a millisecond or two, too short
   * for the starting speed to move the hammer (speed * delta >> 8), so the first press comes early.
   */
  static void pressOnMarks() {
    press(Phone.FIRE);
    for (int k = 1; k < 5; k++) {
      int mark = 360 + 390 * k - 30;
      Phone.waitFor(() -> Phone.num("position") >> 2 >= mark);
      press(Phone.FIRE);
    }
  }

  @Test
  public void throwWithFivePressesLandsAtADistance() {
    toTurns();
    pressTurns(5);
    Phone.waitFor(() -> Phone.num("phase") == 5);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    int thrown = Phone.num("baseX");
    assertTrue(thrown > 0);
    assertEquals(thrown, ((int[]) Phone.get("bestDistances"))[0]);
    assertTrue(((String) Phone.get("statusText")).endsWith("m"));
  }

  @Test
  public void missedFifthPressFails() {
    toTurns();
    pressTurns(4); // the fifth turn passes with no press
    Phone.waitFor(() -> Phone.num("currentSound") == 26);
    assertEquals(4, Phone.num("phase"));
    assertEquals(-1, ((int[]) Phone.get("reactionTimes"))[4]);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    assertEquals(4, Phone.num("phase"));
    assertEquals(0, ((int[]) Phone.get("bestDistances"))[0]);
  }
}
