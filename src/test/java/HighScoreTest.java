/*
 * Plays a one-player sprint as a single event and reads the time and player name from the row the
 * result entered. It then quits to the menu, restarts the game and opens High scores. The sprint
 * table, reached with Right, must show the same time and name in that row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {
  @Test
  public void sprintResultShowsInItsTableAfterRestart() {
    Phone.fresh();
    Phone.toMainMenu(false);
    FlowTest.newGame(2, 0, 1);
    FlowTest.toFirstPlayer();
    FlowTest.runSprint();
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 7);
    int row = ((int[]) Phone.get("newScoreRows"))[0];
    // A row of 0 or more shows that the sprint time entered the table.
    assertTrue(row >= 0);
    int time = ((int[]) Phone.get("scoreValues"))[row];
    Object name = Phone.slot(0, "label");
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 8);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == -1 && Phone.num("menuDepth") == 0);

    // Each start loads fresh classes, so the values checked from here on come from what the game
    // saved, not from memory.
    Phone.toMainMenu(false);
    // High scores: the overall table first, Right turns to the sprint's.
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(() -> Phone.menu() == 12);
    assertEquals(0, Phone.num("shownTable"));
    Phone.press(Phone.RIGHT);
    assertEquals(1, Phone.num("shownTable"));
    assertEquals(1, Phone.num("loadedScoreTable"));
    assertEquals(time, ((int[]) Phone.get("scoreValues"))[row]);
    assertEquals(name, ((String[]) Phone.get("scoreTexts"))[row]);
  }
}
