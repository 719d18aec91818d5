/*
 * Starts the game from scratch and walks through the sound question (dialog item 9), the title
 * prompt and the main menu at depth 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void soundQuestionThenTitleThenMainMenu() {
    Phone.fresh();
    Phone.start();
    Phone.waitFor(() -> Phone.is("dialogOpen") && Phone.num("dialogItem") == 9);
    Phone.sleep(300);
    Phone.press(Phone.FIRE);
    // FIRE on the sound question stores 1 in settings byte 0.
    assertEquals(1, ((byte[]) Phone.get("settings"))[0]);
    Phone.waitFor(() -> Phone.is("promptShown"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !Phone.is("soundPromptActive"));
    assertEquals(0, Phone.num("menuDepth"));
    assertEquals(0, ((int[]) Phone.get("menuStack"))[0]);
    assertEquals(0, Phone.num("focusItem"));
    // DOWN moving the focus shows the main menu takes input.
    Phone.press(Phone.DOWN);
    assertTrue(Phone.num("focusItem") > 0);
  }
}
