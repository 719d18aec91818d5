import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** New game setup: the mode, level, event, player names and colour menus, and the start. */
public class SetupTest {
  /**
   * Presses keys as Phone.press does, through a method handle: Method.invoke, after some calls,
   * makes a class in the game's class loader that cannot reach the JDK's reflection classes.
   */
  static void press(int... codes) {
    for (int code : codes) tap(code, 1);
  }

  /** Presses a key the given number of times in quick succession, as a multi-tap does. */
  static void tap(int code, int times) {
    Object canvas = Phone.get("instance");
    for (int i = 0; i < times; i++) {
      for (String event : new String[] {"keyPressed", "keyReleased"}) {
        try {
          MethodHandles.publicLookup()
              .findVirtual(canvas.getClass(), event, MethodType.methodType(void.class, int.class))
              .invoke(canvas, code);
        } catch (Throwable e) {
          throw new RuntimeException(e);
        }
      }
    }
    waitFor(() -> Phone.num("keyQueueSize") == 0);
    Phone.sleep(60);
  }

  static int menu() {
    return ((int[]) Phone.get("menuStack"))[Phone.num("menuDepth")];
  }

  static String name(int i) {
    return ((String[]) Phone.get("playerNames"))[i];
  }

  static Object slot(int i, String field) {
    try {
      Object s = ((Object[]) Phone.get("slots"))[i];
      java.lang.reflect.Field f = s.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(s);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static int item(int i) {
    return ((int[]) Phone.get("menuItems"))[i];
  }

  /** Waits as Phone.waitFor does, but up to two minutes: the game is slow on a busy machine. */
  static void waitFor(BooleanSupplier condition) {
    for (int i = 0; ; i++) {
      try {
        Phone.waitFor(condition);
        return;
      } catch (AssertionError e) {
        if (i == 5) throw e;
      }
    }
  }

  static void waitForScreen1() {
    waitFor(() -> Phone.is("playing") && Phone.num("screenId") == 1);
  }

  /** Main menu, tournament, easy level, the names menu's confirm row: the colour menu. */
  static void toColours() {
    press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(17, menu());
  }

  /**
   * Starts the game as Phone.toMainMenu does, waiting for GameMidlet itself: after an exit the
   * emulator's launcher is the current MIDlet for a while.
   */
  static void toMainMenu() {
    Object old = Phone.midlet;
    Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "file", "GameMidlet"}));
    t.setDaemon(true);
    t.start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    Phone.midlet = MIDletBridge.getCurrentMIDlet();
    try {
      Phone.screen = Phone.midlet.getClass().getClassLoader().loadClass("GameScreen");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    waitFor(() -> Phone.get("instance") != null && Phone.is("dialogOpen"));
    // The game clears the key queue once just after opening the question: press again if lost.
    do {
      Phone.sleep(300);
      press(Phone.SOFT_RIGHT);
    } while (Phone.is("dialogOpen"));
    waitFor(() -> Phone.is("promptShown"));
    press(Phone.FIRE);
    waitFor(() -> !Phone.is("soundPromptActive"));
  }

  /** Ends the MIDlet as the phone's exit does. */
  @After
  public void exit() {
    Phone.call(Phone.midlet, "exit");
    waitFor(() -> Phone.get("gameThread") == null);
  }

  @Test
  public void oneEventGameWithTwoNamedPlayers() {
    Phone.fresh();
    toMainMenu();
    press(Phone.FIRE);
    assertEquals(11, menu());
    press(Phone.DOWN, Phone.FIRE);
    assertEquals(10, menu());
    press(Phone.FIRE);
    assertEquals(14, menu());
    press(Phone.DOWN, Phone.FIRE);
    assertEquals(13, menu());
    press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE, '2', Phone.FIRE);
    press(Phone.DOWN, Phone.FIRE, '5', Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(17, menu());
    press(Phone.FIRE);
    waitForScreen1();
    assertEquals(2, Phone.num("difficulty"));
    assertEquals(2, Phone.num("gameMode"));
    assertEquals(2, Phone.num("playerCount"));
    assertEquals("A", slot(0, "label"));
    assertEquals("J", slot(1, "label"));
    assertEquals("Computer 1", slot(2, "label"));
    assertTrue((Boolean) slot(2, "isEmpty"));
  }

  @Test
  public void modeMenuThenLevelsWithTheUpperOnesLocked() {
    Phone.fresh();
    toMainMenu();
    press(Phone.FIRE);
    assertEquals(11, menu());
    assertEquals(3, Phone.num("itemCount"));
    assertEquals(25, item(0));
    assertEquals(27, item(2));
    press(Phone.FIRE);
    assertEquals(10, menu());
    assertEquals(3, Phone.num("itemCount"));
    press(Phone.DOWN);
    assertEquals(0, Phone.num("focusItem"));
    press(Phone.FIRE);
    assertEquals(13, menu());
    press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(14, menu());
  }

  @Test
  public void namesByMultiTapSavedOverARestart() {
    Phone.fresh();
    toMainMenu();
    press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(13, menu());
    press(Phone.DOWN, Phone.LEFT);
    assertEquals(Phone.num("maxPlayers"), Phone.num("playerCount"));
    press(Phone.RIGHT, Phone.RIGHT);
    assertEquals(2, Phone.num("playerCount"));
    press(Phone.DOWN, Phone.FIRE);
    tap('6', 2);
    press(Phone.RIGHT, '6');
    assertEquals("NM", name(0));
    press(Phone.SOFT_RIGHT, Phone.FIRE);
    assertEquals("N", name(0));
    press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
    assertEquals("Playman2", name(1));
    press(Phone.DOWN, Phone.FIRE);
    assertEquals(17, menu());
    assertEquals("Computer 1", name(2));
    exit();
    toMainMenu();
    press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals("N", name(0));
    assertEquals("Playman2", name(1));
  }

  @Test
  public void coloursPickedByRowSavedOverARestart() {
    Phone.fresh();
    toMainMenu();
    toColours();
    press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
    assertEquals(1, slot(0, "iconIndex"));
    assertEquals(0, slot(1, "iconIndex"));
    press(Phone.UP, Phone.UP, Phone.FIRE);
    waitForScreen1();
    exit();
    toMainMenu();
    byte[] settings = (byte[]) Phone.get("settings");
    assertEquals(1, settings[6]);
    assertEquals(1, settings[7]);
    assertEquals(0, settings[8]);
  }

  @Test
  public void practiceStartsTheChosenEventWithOnePlayer() {
    Phone.fresh();
    toMainMenu();
    press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(14, menu());
    press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitForScreen1();
    assertEquals(3, Phone.num("difficulty"));
    assertEquals(3, Phone.num("gameMode"));
    assertEquals(1, Phone.num("playerCount"));
  }

  @Test
  public void newGameOverASavedOneAsksFirst() {
    Phone.fresh();
    toMainMenu();
    toColours();
    press(Phone.FIRE);
    waitForScreen1();
    exit();
    toMainMenu();
    assertEquals(0, item(0));
    press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertTrue(Phone.is("dialogOpen"));
    assertEquals(Phone.get("dialogText"), ((String[]) Phone.get("labels"))[20]);
    press(Phone.FIRE);
    assertFalse(Phone.is("dialogOpen"));
    assertEquals(10, menu());
  }
}
