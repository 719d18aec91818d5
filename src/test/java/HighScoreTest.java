import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {
  @Test
  public void sprintResultShowsInItsTableAfterRestart() {
    Phone.fresh();
    Phone.toMainMenu();
    FlowTest.newGame(2, 0, 1);
    FlowTest.toFirstPlayer();
    FlowTest.runSprint();
    FlowTest.waitLong(() -> Phone.num("screenId") == 5);
    FlowTest.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 7);
    int row = ((int[]) Phone.get("enemyFrame"))[0];
    assertTrue(row >= 0);
    int time = ((int[]) Phone.get("results"))[row];
    Object name = FlowTest.slot(0, "label");
    FlowTest.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 8);
    FlowTest.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == -1 && Phone.num("menuDepth") == 0);

    Phone.restart();
    Phone.waitFor(() -> Phone.is("dialogOpen"));
    Phone.sleep(300);
    FlowTest.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> Phone.is("promptShown"));
    FlowTest.press(Phone.FIRE);
    Phone.waitFor(() -> !Phone.is("soundPromptActive"));
    // High scores: the overall table first, Right turns to the sprint's.
    FlowTest.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(() -> ((int[]) Phone.get("menuStack"))[Phone.num("menuDepth")] == 12);
    assertEquals(0, Phone.num("bandCount"));
    FlowTest.press(Phone.RIGHT);
    assertEquals(1, Phone.num("bandCount"));
    assertEquals(1, Phone.num("currentScreen"));
    assertEquals(time, ((int[]) Phone.get("results"))[row]);
    assertEquals(name, ((String[]) Phone.get("dialogLines"))[row]);
  }
}
