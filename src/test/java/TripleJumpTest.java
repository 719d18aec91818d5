import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/** Event 3, the triple jump, played in practice mode (one player, the event starts at once). */
public class TripleJumpTest {
  /** Presses and releases keys as Phone.press does, through method handles: Method.invoke fails after a few calls here. */
  static void tap(int... codes) {
    for (int code : codes) {
      for (String event : new String[] {"keyPressed", "keyReleased"}) {
        try {
          Object canvas = Phone.get("instance");
          MethodHandles.publicLookup().findVirtual(canvas.getClass(), event, MethodType.methodType(void.class, int.class)).invoke(canvas, code);
        } catch (Throwable e) {
          throw new RuntimeException(e);
        }
        Phone.waitFor(() -> Phone.num("keyQueueSize") == 0);
        Phone.sleep(60);
      }
    }
  }

  static int dist() {
    return Phone.num("distanceTravelled") / 1000;
  }

  /** New game -> Practice -> Triple jump, past the event page, the rules and the attempt message; then the run-up, tapping the side the arrow shows, until the board. */
  static void runUp() {
    Phone.fresh();
    Phone.toMainMenu();
    tap(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 1);
    assertEquals(3, Phone.num("gameMode"));
    tap(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 2);
    tap(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 3);
    tap(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("raceState") == 1);
    while (Phone.num("raceState") < 3) {
      tap(Phone.num("skyTop") == 0 ? '4' : '6');
    }
  }

  @Test
  public void jumpWithTakeOffAndBothHopsGivesDistance() {
    runUp();
    tap(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("raceState") == 5);
    for (int hop = 0; hop < 2; hop++) {
      int target = ((int[]) Phone.get("checkpoints"))[hop * 4 + 2] + Phone.num("bonusLevel") / 72;
      Phone.waitFor(() -> dist() >= target - 150);
      tap(Phone.FIRE);
    }
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    int[] hops = (int[]) Phone.get("checkpoints");
    assertTrue("both hops taken by a press", hops[0] != 0 && hops[4] != 0);
    int metres = (Phone.num("finishLine") - 20513) * 2 / 5 * 100 / 256;
    assertTrue(metres > 1000);
    assertEquals(metres, ((int[]) Phone.get("bestDistances"))[0]);
    assertTrue(((String) Phone.get("statusText")).endsWith("m"));
  }

  @Test
  public void takeOffPastTheLineIsAFoul() {
    runUp();
    Phone.waitFor(() -> dist() >= 20500);
    tap(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("screenId") == 5);
    assertEquals(4, Phone.num("raceState"));
    assertEquals("Foul", Phone.get("statusText"));
    assertEquals(0, ((int[]) Phone.get("bestDistances"))[0]);
  }
}
