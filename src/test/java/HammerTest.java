import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Event 2, the hammer throw, played in practice mode. */
public class HammerTest {
  /**
   * Presses keys as Phone.press does, through method handles: after some fifteen calls
   * Method.invoke makes an accessor class that the emulator's class loader cannot load.
   */
  static void press(int... codes) {
    try {
      Object canvas = Phone.get("instance");
      MethodType type = MethodType.methodType(void.class, int.class);
      MethodHandle down = MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyPressed", type);
      MethodHandle up = MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyReleased", type);
      for (int code : codes) {
        for (MethodHandle h : new MethodHandle[] {down, up}) {
          h.invoke(canvas, code);
          Phone.waitFor(() -> Phone.num("keyQueueSize") == 0);
          Phone.sleep(60);
        }
      }
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /** Presses fire until the screen leaves the given one (a key pressed as it opens is dropped). */
  static void leave(int screen) {
    Phone.waitFor(() -> Phone.num("screenId") == screen);
    while (Phone.num("screenId") == screen) press(Phone.FIRE);
  }

  /**
   * To the turns of an attempt. In a practice hammer left by an earlier test: "Try again?" or the
   * left soft key (restart). Otherwise a game left running is ended (one MIDlet at a time; the
   * emulator's launcher is then current, and Phone.start waits for the MIDlet after it), then a
   * new start with the sound on, New game, Practice, Hammer, past the record and how-to pages.
   */
  static void toTurns() {
    if (Phone.midlet != null && Phone.get("gameThread") != null && Phone.num("gameMode") == 2
        && Phone.num("difficulty") == 3 && Phone.num("screenId") >= 3) {
      if (Phone.num("screenId") == 5) leave(5);
      if (Phone.num("screenId") == 6) leave(6);
      else if (Phone.num("screenId") != 3) press(Phone.SOFT_LEFT);
    } else {
      Object game = Phone.midlet;
      if (game != null && Phone.get("gameThread") != null) {
        Phone.call(game, "exit");
        Phone.waitFor(() -> Phone.get("gameThread") == null);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        Phone.midlet = MIDletBridge.getCurrentMIDlet();
      }
      Phone.fresh();
      Phone.start();
      Phone.waitFor(() -> Phone.is("dialogOpen"));
      while (Phone.is("dialogOpen")) press(Phone.FIRE);
      Phone.waitFor(() -> Phone.is("promptShown"));
      while (Phone.is("soundPromptActive")) press(Phone.FIRE);
      press(Phone.FIRE);
      Phone.waitFor(() -> Phone.num("menuDepth") == 1);
      press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.num("menuDepth") == 2);
      press(Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.num("screenId") == 1);
      assertEquals(2, Phone.num("gameMode"));
      leave(1);
      leave(2);
    }
    leave(3);
    Phone.waitFor(() -> Phone.num("screenId") == 4 && Phone.num("phase") == 2);
  }

  /** Presses the action key in turn k as the marker nears the turn's target. */
  static void pressTurn(int k) {
    Phone.waitFor(() -> Phone.num("distanceTravelled") > k || Phone.num("distanceTravelled") == k
        && (Phone.num("position") >> 2) >= Phone.num("physicsTime") - 60);
    press(Phone.FIRE);
    assertTrue(((int[]) Phone.get("reactionTimes"))[k] > 0);
  }

  @Test
  public void throwWithFivePressesLandsAtADistance() {
    toTurns();
    for (int k = 0; k < 5; k++) pressTurn(k);
    Phone.waitFor(() -> Phone.num("phase") == 5);
    int thrown = Phone.num("baseX");
    assertTrue(thrown > 0);
    // a press in the take-off window settles the bonus, 50 per pip (0 to 5 by its timing)
    Phone.waitFor(() -> Phone.is("takeoffReady"));
    press(Phone.FIRE);
    int power = Phone.num("takeoffPower");
    assertTrue(power >= 0);
    assertEquals(thrown + 50 * power, Phone.num("jumpDistance"));
    // a key in the flight skips to its end
    Phone.waitFor(() -> Phone.num("jumpPhase") == 1);
    press(Phone.FIRE);
    assertTrue(Phone.num("jumpPhase") == 2 || Phone.num("phaseTime") >= 6000);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    assertEquals(thrown + 50 * power, Phone.num("baseX"));
    assertEquals(thrown + 50 * power, ((int[]) Phone.get("bestDistances"))[0]);
    assertTrue(((String) Phone.get("statusText")).endsWith("m"));
  }

  @Test
  public void missedFifthPressFails() {
    toTurns();
    for (int k = 0; k < 4; k++) pressTurn(k);
    Phone.waitFor(() -> Phone.num("currentSound") == 26);
    assertEquals(4, Phone.num("phase"));
    assertEquals(-1, ((int[]) Phone.get("reactionTimes"))[4]);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    assertEquals(4, Phone.num("phase"));
    assertEquals(0, ((int[]) Phone.get("bestDistances"))[0]);
  }
}
