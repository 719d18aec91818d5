import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event 2, the hammer throw, played in practice mode. */
public class HammerTest {
  /**
   * To the turns of an attempt: a new start with the sound on, New game, Practice, Hammer, past the
   * record and how-to pages.
   */
  static void toTurns() {
    Phone.fresh();
    Phone.toMainMenu(true);
    FlowTest.newGame(3, 1, 1);
    assertEquals(2, Phone.num("currentEvent"));
    FlowTest.toScreen(4);
    Phone.waitFor(() -> Phone.num("screenId") == 4 && Phone.num("phase") == 2);
  }

  /** Presses the action key as each of the first n turns begins. */
  static void pressTurns(int n) {
    for (int k = 0; k < n; k++) {
      int turn = k;
      Phone.waitFor(() -> Phone.num("distanceTravelled") >= turn);
      Phone.press(Phone.FIRE);
    }
  }

  /**
   * Presses the action key as the first turn begins, then as each turn comes to its mark
   * (handleHammerKey scores the distance to it). Headless frames take a millisecond or two, too short
   * for the starting speed to move the hammer (speed * delta >> 8), so the first press comes early.
   */
  static void pressOnMarks() {
    Phone.press(Phone.FIRE);
    for (int k = 1; k < 5; k++) {
      int mark = 360 + 390 * k - 30;
      Phone.waitFor(() -> Phone.num("position") >> 2 >= mark);
      Phone.press(Phone.FIRE);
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
    assertEquals(thrown, ((int[]) Phone.get("attemptResults"))[0]);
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
    assertEquals(0, ((int[]) Phone.get("attemptResults"))[0]);
  }
}
