import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PauseTest {
  static int menu() {
    return ((int[]) Phone.get("menuStack"))[Phone.num("menuDepth")];
  }

  static int item() {
    return ((int[]) Phone.get("menuItems"))[Phone.num("focusItem")];
  }

  /**
   * Presses keys as Phone.press does, through a method handle: after 15 calls reflection would
   * define an accessor class in the game's class loader, which that loader refuses. Waits longer
   * for the queue, which stands still while the game loads.
   */
  static void press(int... codes) {
    Object canvas = Phone.get("instance");
    for (int code : codes) {
      for (String event : new String[] {"keyPressed", "keyReleased"}) {
        try {
          MethodHandles.publicLookup()
              .findVirtual(canvas.getClass(), event, MethodType.methodType(void.class, int.class))
              .invoke(canvas, code);
        } catch (Throwable e) {
          throw new RuntimeException(e);
        }
        long end = System.currentTimeMillis() + 120000;
        while (Phone.num("keyQueueSize") != 0 && System.currentTimeMillis() < end) Phone.sleep(20);
        Phone.sleep(60);
      }
    }
  }

  /**
   * Starts the game as Phone.start does, but waits for a GameMidlet: after an exit the emulator
   * makes its launcher the current MIDlet, which Phone.start would take for the game.
   */
  static void start() {
    Object old = Phone.midlet;
    Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "file", "GameMidlet"}));
    t.setDaemon(true);
    t.start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
        && MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    Phone.midlet = MIDletBridge.getCurrentMIDlet();
    try {
      Phone.screen = Phone.midlet.getClass().getClassLoader().loadClass("GameScreen");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    waitFor(() -> Phone.get("instance") != null);
  }

  /** Phone.waitFor with room for a loaded machine: the game loads its pictures between screens. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 120000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Phone.sleep(20);
    }
  }

  /** Starts the game, answers the sound question with no and leaves the title: the main menu. */
  static void toMainMenu() {
    start();
    waitFor(() -> Phone.is("dialogOpen"));
    Phone.sleep(300);
    press(Phone.SOFT_RIGHT);
    waitFor(() -> Phone.is("promptShown"));
    press(Phone.FIRE);
    waitFor(() -> !Phone.is("soundPromptActive") && menu() == 0);
  }

  @After
  public void exit() {
    if (Phone.midlet != null && Phone.midlet.getClass().getName().equals("GameMidlet")) {
      Phone.call(Phone.midlet, "exit");
      waitFor(() -> Phone.get("gameThread") == null);
    }
  }

  /** From the main menu: a tournament (mode 1) against easy opponents, one player, to screen 1. */
  static void newTournament() {
    press(Phone.FIRE);
    waitFor(() -> menu() == 11);
    press(Phone.FIRE);
    waitFor(() -> menu() == 10);
    press(Phone.FIRE);
    waitFor(() -> menu() == 13);
    press(Phone.FIRE);
    waitFor(() -> menu() == 17);
    press(Phone.FIRE);
    waitFor(() -> Phone.is("playing") && Phone.num("screenId") == 1);
  }

  /** Fire on screens 1, 2 (first visit) and 3 until the event itself (screen 4) runs. */
  static void toEvent() {
    while (Phone.num("screenId") != 4) {
      press(Phone.FIRE);
      Phone.sleep(200);
    }
  }

  @Test
  public void pauseMenuResumeAndQuit() {
    Phone.fresh();
    toMainMenu();
    newTournament();
    toEvent();
    press(Phone.SOFT_RIGHT);
    waitFor(() -> !Phone.is("playing") && menu() == 2);
    assertEquals(12, item());
    press(Phone.FIRE);
    waitFor(() -> Phone.is("playing"));
    assertEquals(4, Phone.num("screenId"));
    assertEquals(1, Phone.num("gameMode"));
    press(Phone.SOFT_RIGHT);
    waitFor(() -> !Phone.is("playing") && menu() == 2);
    while (item() != 13) press(Phone.DOWN);
    press(Phone.FIRE);
    assertTrue(Phone.is("dialogOpen"));
    press(Phone.FIRE);
    waitFor(() -> !Phone.is("inGame") && menu() == 0);
  }

  @Test
  public void continueAfterRestartResumesTheSavedGame() {
    Phone.fresh();
    toMainMenu();
    assertTrue(item() != 0);
    // A single event (mode 2), the fourth: javelin.
    press(Phone.FIRE);
    waitFor(() -> menu() == 11);
    press(Phone.DOWN, Phone.FIRE);
    waitFor(() -> menu() == 10);
    press(Phone.FIRE);
    waitFor(() -> menu() == 14);
    press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitFor(() -> menu() == 13);
    press(Phone.FIRE);
    waitFor(() -> menu() == 17);
    press(Phone.FIRE);
    waitFor(() -> Phone.is("playing") && Phone.num("screenId") == 1);
    assertEquals(4, Phone.num("gameMode"));
    int record = Phone.num("recordDistance");
    exit();
    toMainMenu();
    assertEquals(0, item());
    press(Phone.FIRE);
    waitFor(() -> Phone.is("playing"));
    assertEquals(1, Phone.num("screenId"));
    assertEquals(2, Phone.num("difficulty"));
    assertEquals(4, Phone.num("gameMode"));
    assertEquals(4, Phone.num("currentScreen"));
    assertEquals(record, Phone.num("recordDistance"));
    assertEquals(1, Phone.num("playerCount"));
  }

  /** Runs after the display's pending events, and those they queue, have run. */
  static void settleDisplay(Object display) {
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
    toMainMenu();
    newTournament();
    toEvent();
    Display display = (Display) Phone.midlet.getClass().getField("display").get(null);
    Phone.call(Phone.midlet, "pauseApp");
    settleDisplay(display);
    assertTrue(Phone.is("paused"));
    assertFalse(Phone.is("playing"));
    assertEquals(2, menu());
    Phone.call(Phone.midlet, "startApp");
    settleDisplay(display);
    assertFalse(Phone.is("paused"));
    assertEquals(12, item());
    press(Phone.FIRE);
    waitFor(() -> Phone.is("playing"));
    assertEquals(4, Phone.num("screenId"));
  }
}
