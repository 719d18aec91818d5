import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void soundQuestionThenTitleThenMainMenu() {
    Phone.start();
    Phone.waitFor(() -> GameScreen.dialogOpen && GameScreen.dialogItem == 9);
    Phone.sleep(300);
    Phone.press(Phone.FIRE);
    assertEquals(1, GameScreen.settings[0]);
    Phone.waitFor(() -> GameScreen.promptShown);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !GameScreen.soundPromptActive);
    assertEquals(0, GameScreen.menuDepth);
    assertEquals(0, GameScreen.menuStack[0]);
    assertEquals(0, GameScreen.focusItem);
    Phone.press(Phone.DOWN);
    assertTrue(GameScreen.focusItem > 0);
  }
}
