import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {
  /**
   * From the main menu: New game, the mode (1 tournament, 2 single event, 3 practice), Easy
   * opponents, the event row (modes 2 and 3) and the number of players, then Start. Down is pressed
   * until the row is reached: a press can be lost while a menu is built.
   */
  static void newGame(int mode, int event, int players) {
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.menu() == 11);
    while (Phone.num("focusItem") < mode - 1) Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    if (mode != 3) {
      Phone.waitFor(() -> Phone.menu() == 10);
      Phone.press(Phone.FIRE);
    }
    if (mode != 1) {
      Phone.waitFor(() -> Phone.menu() == 14);
      while (Phone.num("focusItem") < event) Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
    }
    if (mode != 3) {
      Phone.waitFor(() -> Phone.menu() == 13);
      Phone.press(Phone.DOWN);
      for (int i = 1; i < players; i++) Phone.press(Phone.RIGHT);
      Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
    }
    Phone.waitFor(() -> Phone.num("screenId") == 1);
  }

  /** Screen 3 to the end of a sprint heat: waits for the start and taps the key it asks for. */
  static void runSprint() {
    toScreen(4);
    Phone.waitFor(() -> Phone.num("phase") == 4 || Phone.num("screenId") != 4);
    while (Phone.num("screenId") == 4) {
      Phone.tap(Phone.num("nextSide") == 0 ? Phone.LEFT : Phone.RIGHT);
      Phone.sleep(30);
    }
  }

  /** Screen 1 to screen 3: the event's name and record, then how to play on its first visit. */
  static void toFirstPlayer() {
    toScreen(2);
    toScreen(3);
  }

  /** Fire, again while the game drops keys pressed as it loads, until that screen or a later one. */
  static void toScreen(int screen) {
    Phone.pressUntil(Phone.FIRE, () -> Phone.num("screenId") >= screen);
  }

  @Test
  public void twoPlayerSprintToItsTable() {
    Phone.fresh();
    Phone.toMainMenu(false);
    newGame(2, 0, 2);
    assertEquals(2, Phone.num("playerCount"));
    toFirstPlayer();
    for (int p = 0; p < 2; p++) {
      Phone.waitFor(() -> Phone.num("screenId") == 3 || Phone.num("screenId") == 4);
      runSprint();
      Phone.waitFor(() -> Phone.num("screenId") == 5);
      Phone.press(Phone.FIRE);
    }
    Phone.waitFor(() -> Phone.num("screenId") == 7);
    assertTrue(Phone.is("highScoreEntered"));
    int row = ((int[]) Phone.get("newScoreRows"))[0];
    assertEquals(1, Phone.num("loadedScoreTable"));
    String name = ((String[]) Phone.get("scoreTexts"))[row];
    assertTrue(name.equals(Phone.slot(0, "label")) || name.equals(Phone.slot(1, "label")));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 8);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == -1 && Phone.num("menuDepth") == 0);
  }

  /** Plays each event's attempt on screen 4 as that event's test does. */
  static void playAttempt() {
    switch (Phone.num("currentEvent")) {
      case 1:
        runSprint();
        break;
      case 2:
        Phone.waitFor(() -> Phone.num("phase") == 2);
        HammerTest.pressOnMarks();
        break;
      case 3:
        TripleJumpTest.toBoard();
        TripleJumpTest.jump();
        break;
      default:
        JavelinTest.runUp();
        Phone.press(Phone.FIRE);
    }
    Phone.waitFor(() -> Phone.num("screenId") != 4);
  }

  /**
   * One player wins a tournament against easy opponents: the overall standings after each event,
   * the podium, the final ranking, then the unlock message, and Medium is no longer locked.
   */
  @Test
  public void tournamentWonUnlocksTheNextLevel() {
    Phone.fresh();
    Phone.toMainMenu(false);
    newGame(1, 0, 1);
    boolean[] seen = new boolean[16];
    while (Phone.num("screenId") != 15 && Phone.num("screenId") != -1) {
      int screen = Phone.num("screenId");
      seen[screen] = true;
      if (screen == 4) {
        playAttempt();
      } else {
        Phone.pressUntil(Phone.FIRE, () -> Phone.num("screenId") != screen);
      }
    }
    assertEquals(15, Phone.num("screenId"));
    assertTrue("overall standings, podium and final ranking", seen[9] && seen[12] && seen[11]);
    assertEquals(1, ((byte[]) Phone.get("settings"))[5]);
    assertEquals(0, ((short[]) Phone.get("shortTable"))[511]);
  }
}
