/*
 * Tests the pause path in three ways: Soft right in play opens menu 2 with item 12 focused, Fire
 * on it resumes, and item 13 with a confirm quits to the main menu. A started game must also
 * survive a restart, where item 0 restores its type, event, score table, record and player count.
 * The MIDlet's own pauseApp and startApp must show and leave the same pause menu. settleDisplay
 * lets the display's queued work run before the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PauseTest {
  @Test
  public void pauseMenuResumeAndQuit() {
    Phone.fresh();
    Phone.toMainMenu(false);
    FlowTest.newGame(1, 0, 1);
    FlowTest.toScreen(4);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> !Phone.is("playing") && Phone.menu() == 2);
    assertEquals(12, Phone.item());
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.is("playing"));
    assertEquals(4, Phone.num("screenId"));
    assertEquals(1, Phone.num("currentEvent"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> !Phone.is("playing") && Phone.menu() == 2);
    while (Phone.item() != 13) Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.is("dialogOpen"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !Phone.is("inGame") && Phone.menu() == 0);
  }

  @Test
  public void continueAfterRestartResumesTheSavedGame() {
    Phone.fresh();
    Phone.toMainMenu(false);
    // With no saved game the first row is not item 0; after a game is started and the phone
    // restarts, item 0 is under the cursor.
    assertTrue(Phone.item() != 0);
    FlowTest.newGame(2, 3, 1); // a single event, the fourth: javelin
    assertEquals(4, Phone.num("currentEvent"));
    int record = Phone.num("recordDistance");
    Phone.toMainMenu(false);
    assertEquals(0, Phone.item());
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.is("playing"));
    assertEquals(1, Phone.num("screenId"));
    assertEquals(2, Phone.num("gameType"));
    assertEquals(4, Phone.num("currentEvent"));
    assertEquals(4, Phone.num("loadedScoreTable"));
    assertEquals(record, Phone.num("recordDistance"));
    assertEquals(1, Phone.num("playerCount"));
  }

  /** Runs after the display's pending events, and those they queue, have run. */
  static void settleDisplay(Object display) {
    // callSerially runs the runnable after events already queued, and those events may queue more,
    // so a second round waits behind them too. await blocks the test thread until the runnable has
    // run.
    for (int i = 0; i < 2; i++) {
      CountDownLatch done = new CountDownLatch(1);
      try {
        display.getClass().getMethod("callSerially", Runnable.class).invoke(display, (Runnable) done::countDown);
        done.await();
      } catch (ReflectiveOperationException | InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** The phone pauses the MIDlet and resumes it, as MicroEmulator does when its window is iconified. */
  @Test
  public void phonePauseShowsPauseMenuAndResumeGoesOn() throws Exception {
    Phone.fresh();
    Phone.toMainMenu(false);
    FlowTest.newGame(1, 0, 1);
    FlowTest.toScreen(4);
    Display display = (Display) Phone.midlet.getClass().getField("display").get(null);
    // Called directly, as the platform would, with no key press; the pause state is checked only
    // after the display has settled.
    Phone.call(Phone.midlet, "pauseApp");
    settleDisplay(display);
    assertTrue(Phone.is("paused"));
    assertFalse(Phone.is("playing"));
    assertEquals(2, Phone.menu());
    Phone.call(Phone.midlet, "startApp");
    settleDisplay(display);
    assertFalse(Phone.is("paused"));
    assertEquals(12, Phone.item());
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.is("playing"));
    assertEquals(4, Phone.num("screenId"));
  }
}
