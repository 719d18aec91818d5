import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class JavelinTest {
  /** Main menu -> New game -> Practice -> Javelin, past the event name, how to play and "get ready". */
  static void toJavelin() {
    Phone.fresh();
    Phone.toMainMenu();
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("menuDepth") == 1);
    // Down until the row is reached: a press can be lost while the menu is rebuilt.
    while (Phone.num("focusItem") < 2) press(Phone.DOWN);
    press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("menuDepth") == 2);
    while (Phone.num("focusItem") < 3) press(Phone.DOWN);
    press(Phone.FIRE);
    waitLong(() -> Phone.num("screenId") == 1);
    assertEquals(4, Phone.num("gameMode"));
    while (Phone.num("screenId") != 4) {
      press(Phone.FIRE);
      Phone.sleep(200);
    }
  }

  /** Ends the game a test started, so the next start (here or in another class) gets a new one. */
  @Before
  @After
  public void endRunningGame() {
    if (Phone.midlet != null && Phone.screen != null && Phone.get("gameThread") != null) {
      Phone.call(Phone.midlet, "exit");
      Phone.waitFor(() -> Phone.get("gameThread") == null);
      // The emulator's launcher becomes the current MIDlet after an exit: start waits past it.
      Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != Phone.midlet);
      Phone.midlet = MIDletBridge.getCurrentMIDlet();
    }
  }

  /** Taps the side the game shows until the run-up ends, then waits for the aiming phase. */
  static void runUp() {
    while (Phone.num("raceState") == 5) {
      press(Phone.num("skyTop") == 0 ? Phone.LEFT : Phone.RIGHT);
    }
    waitLong(() -> Phone.num("raceState") == 7);
  }

  /** Phone.press through a method handle: many reflective calls fail in the MIDlet's class loader. */
  static void press(int... codes) {
    try {
      Object canvas = Phone.get("instance");
      MethodType t = MethodType.methodType(void.class, int.class);
      for (int code : codes) {
        for (String event : new String[] {"keyPressed", "keyReleased"}) {
          MethodHandles.publicLookup().findVirtual(canvas.getClass(), event, t).invoke(canvas, code);
          waitLong(() -> Phone.num("keyQueueSize") == 0);
          Phone.sleep(60);
        }
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /** Loading, the run to the line and the flight take seconds; a busy machine slows them. */
  static void waitLong(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 90000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Phone.sleep(20);
    }
  }

  static int score() {
    return ((int[]) Phone.get("bestDistances"))[Phone.num("currentIndex")];
  }

  @Test
  public void aThrowGivesADistance() {
    toJavelin();
    runUp();
    press(Phone.FIRE);
    waitLong(() -> Phone.num("screenId") == 5);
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
    waitLong(() -> Phone.num("raceState") == 8);
    waitLong(() -> Phone.num("screenId") == 5);
    assertNull(Phone.get("statusText"));
    assertEquals(0, score());
  }
}
