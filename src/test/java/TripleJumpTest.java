import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event 3, the triple jump, played in practice mode (one player, the event starts at once). */
public class TripleJumpTest {
  /** The game is started once per run; later jumps go through "Try again?". */
  static boolean started;

  static int dist() {
    return Phone.num("distanceTravelled") / 1000;
  }

  /**
   * The first time: New game -> Practice -> Triple jump, past the event page and the rules; later
   * (one start per run) "Try again?" -> Again. Then the attempt message and the run-up.
   */
  static void runUp() {
    if (!started) {
      Phone.fresh();
      Phone.toMainMenu(false);
      FlowTest.newGame(3, 2, 1);
      assertEquals(3, Phone.num("currentEvent"));
      started = true;
    } else {
      Phone.pressUntil(Phone.FIRE, () -> Phone.num("screenId") == 6);
      Phone.pressUntil(Phone.FIRE, () -> Phone.num("screenId") == 3);
    }
    FlowTest.toScreen(4);
    toBoard();
  }

  /** The run-up, tapping the side the arrow shows, until the board. */
  static void toBoard() {
    Phone.waitFor(() -> Phone.num("raceState") == 1);
    while (Phone.num("raceState") < 3) {
      Phone.press(Phone.num("nextSide") == 0 ? '4' : '6');
    }
  }

  /** Take-off at the board, then each hop pressed near its mark. */
  static void jump() {
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("raceState") == 5);
    for (int hop = 0; hop < 2; hop++) {
      int[] marks = (int[]) Phone.get("checkpoints");
      int target = marks[hop * 4 + 2] + Phone.num("bonusLevel") / 72;
      Phone.waitFor(() -> dist() >= target - 240);
      // As a player does near the mark: press until the hop is taken (a press too far off is ignored).
      while (marks[hop * 4 + 1] == 0) {
        Phone.press(Phone.FIRE);
      }
    }
  }

  @Test
  public void jumpWithTakeOffAndBothHopsGivesDistance() {
    runUp();
    jump();
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    int[] hops = (int[]) Phone.get("checkpoints");
    assertTrue("both hops taken by a press", hops[0] != 0 && hops[4] != 0);
    int metres = (Phone.num("finishLine") - 20513) * 2 / 5 * 100 / 256;
    assertTrue(metres > 1000);
    assertEquals(metres, ((int[]) Phone.get("attemptResults"))[0]);
    assertTrue(((String) Phone.get("statusText")).endsWith("m"));
  }

  @Test
  public void takeOffPastTheLineIsAFoul() {
    runUp();
    Phone.waitFor(() -> dist() >= 20500);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    assertEquals(4, Phone.num("raceState"));
    assertEquals("Foul", Phone.get("statusText"));
    assertEquals(0, ((int[]) Phone.get("attemptResults"))[0]);
  }
}
