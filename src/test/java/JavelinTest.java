import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JavelinTest {
  /** Main menu -> New game -> Practice -> Javelin, past the event name, how to play and "get ready". */
  static void toJavelin() {
    Phone.fresh();
    Phone.toMainMenu(false);
    FlowTest.newGame(3, 3, 1);
    assertEquals(4, Phone.num("currentEvent"));
    FlowTest.toScreen(4);
  }

  /** Taps the side the game shows until the run-up ends, then waits for the aiming phase. */
  static void runUp() {
    while (Phone.num("raceState") == 5) {
      Phone.press(Phone.num("nextSide") == 0 ? Phone.LEFT : Phone.RIGHT);
    }
    Phone.waitFor(() -> Phone.num("raceState") == 7);
  }

  static int score() {
    return ((int[]) Phone.get("attemptResults"))[Phone.num("currentIndex")];
  }

  @Test
  public void aThrowGivesADistance() {
    toJavelin();
    runUp();
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    int d = Phone.num("bonusTotal");
    assertTrue(d > 0);
    assertEquals(d, score());
    String label = ((String[]) Phone.get("labels"))[56];
    assertEquals(label.replace("%1", d / 100 + "").replace("%2", String.format("%02d", d % 100)), Phone.get("statusText"));
  }

  @Test
  public void crossingTheLineIsAFoul() {
    toJavelin();
    runUp();
    Phone.waitFor(() -> Phone.num("raceState") == 8);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    assertNull(Phone.get("statusText"));
    assertEquals(0, score());
  }
}
