/*
 * Drives the new-game setup with simulated key presses through Phone and checks, after each step,
 * which menu is shown (by number) and the named game state. Each test begins with Phone.fresh()
 * and toMainMenu(false). Menus go main menu, mode (11), level (10), names (13), colours (17), with
 * practice going from mode straight to the event menu (14). Two tests go back to the main menu
 * after a started game and check that names or settings kept the earlier choices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game setup: the mode, level, event, player names and colour menus, and the start. */
public class SetupTest {
  static String name(int i) {
    return ((String[]) Phone.get("playerNames"))[i];
  }

  static int item(int i) {
    return ((int[]) Phone.get("menuItems"))[i];
  }

  static void waitForScreen1() {
    Phone.waitFor(() -> Phone.is("playing") && Phone.num("screenId") == 1);
  }

  /** Main menu, tournament, easy level, the names menu's confirm row: the colour menu. */
  static void toColours() {
    // The fourth press works only because the names menu opens with focus on its confirm row.
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(17, Phone.menu());
  }

  @Test
  public void oneEventGameWithTwoNamedPlayers() {
    Phone.fresh();
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE);
    assertEquals(11, Phone.menu());
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(10, Phone.menu());
    Phone.press(Phone.FIRE);
    assertEquals(14, Phone.menu());
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(13, Phone.menu());
    // From the names menu, DOWN and RIGHT set two players, and DOWN and FIRE open the first name.
    // One tap on '2' enters "A" and FIRE confirms it. The next line enters "J" with '5' for the
    // second name, then confirms the whole menu.
    Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE, '2', Phone.FIRE);
    Phone.press(Phone.DOWN, Phone.FIRE, '5', Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(17, Phone.menu());
    Phone.press(Phone.FIRE);
    waitForScreen1();
    // Mode and event follow the row picked, counted from 1: the second row of each gives 2 here,
    // and practice's third rows give 3.
    assertEquals(2, Phone.num("gameType"));
    assertEquals(2, Phone.num("currentEvent"));
    assertEquals(2, Phone.num("playerCount"));
    assertEquals("A", Phone.slot(0, "label"));
    assertEquals("J", Phone.slot(1, "label"));
    // Only two players were named, so slot 2 is filled by a computer player.
    assertEquals("Computer 1", Phone.slot(2, "label"));
    assertTrue((Boolean) Phone.slot(2, "isComputer"));
  }

  @Test
  public void modeMenuThenLevelsWithTheUpperOnesLocked() {
    Phone.fresh();
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE);
    assertEquals(11, Phone.menu());
    assertEquals(3, Phone.num("itemCount"));
    assertEquals(25, item(0));
    assertEquals(27, item(2));
    Phone.press(Phone.FIRE);
    assertEquals(10, Phone.menu());
    assertEquals(3, Phone.num("itemCount"));
    // On a fresh game the upper levels are locked, so DOWN cannot move the focus off the first
    // level.
    Phone.press(Phone.DOWN);
    assertEquals(0, Phone.num("focusItem"));
    Phone.press(Phone.FIRE);
    assertEquals(13, Phone.menu());
    // Each SOFT_RIGHT goes back one menu, to the mode menu. Its third row, practice, skips level
    // and names and opens the event menu.
    Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(14, Phone.menu());
  }

  @Test
  public void namesByMultiTapSavedOverARestart() {
    Phone.fresh();
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(13, Phone.menu());
    // LEFT wraps the count down to the maximum, and two RIGHT presses wrap it past the top to 2.
    Phone.press(Phone.DOWN, Phone.LEFT);
    assertEquals(Phone.num("maxPlayers"), Phone.num("playerCount"));
    Phone.press(Phone.RIGHT, Phone.RIGHT);
    assertEquals(2, Phone.num("playerCount"));
    Phone.press(Phone.DOWN, Phone.FIRE);
    // Two taps on '6' cycle to "N". RIGHT then ends that character, so the next '6' adds "M",
    // giving "NM".
    Phone.tap('6');
    Phone.tap('6');
    Phone.press(Phone.RIGHT, '6');
    assertEquals("NM", name(0));
    // SOFT_RIGHT deletes the last character, and FIRE confirms "N".
    Phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
    assertEquals("N", name(0));
    Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
    assertEquals("Playman2", name(1));
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(17, Phone.menu());
    assertEquals("Computer 1", name(2));
    // Entering the names menu again after a restart shows the names kept from before.
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals("N", name(0));
    assertEquals("Playman2", name(1));
  }

  @Test
  public void coloursPickedByRowSavedOverARestart() {
    Phone.fresh();
    Phone.toMainMenu(false);
    toColours();
    Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
    assertEquals(1, Phone.slot(0, "iconIndex"));
    assertEquals(0, Phone.slot(1, "iconIndex"));
    Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    waitForScreen1();
    Phone.toMainMenu(false);
    byte[] settings = (byte[]) Phone.get("settings");
    assertEquals(1, settings[6]);
    assertEquals(1, settings[7]);
    assertEquals(0, settings[8]);
  }

  @Test
  public void practiceStartsTheChosenEventWithOnePlayer() {
    Phone.fresh();
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(14, Phone.menu());
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitForScreen1();
    assertEquals(3, Phone.num("gameType"));
    assertEquals(3, Phone.num("currentEvent"));
    assertEquals(1, Phone.num("playerCount"));
  }

  @Test
  public void newGameOverASavedOneAsksFirst() {
    Phone.fresh();
    Phone.toMainMenu(false);
    toColours();
    Phone.press(Phone.FIRE);
    waitForScreen1();
    Phone.toMainMenu(false);
    assertEquals(0, item(0));
    // Choosing a new game while one is saved opens a confirmation dialog with label 20. FIRE
    // accepts it and goes on to the level menu.
    Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertTrue(Phone.is("dialogOpen"));
    assertEquals(Phone.get("dialogText"), ((String[]) Phone.get("labels"))[20]);
    Phone.press(Phone.FIRE);
    assertFalse(Phone.is("dialogOpen"));
    assertEquals(10, Phone.menu());
  }
}
