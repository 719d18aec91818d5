import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/** Event 3, the triple jump, played in practice mode (one player, the event starts at once). */
public class TripleJumpTest {
  /** The game is started once per run; later jumps go through "Try again?". */
  static boolean started;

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
        await(() -> Phone.num("keyQueueSize") == 0);
        Phone.sleep(60);
      }
    }
  }

  /** Phone.waitFor with more time: loading the event takes long on a busy machine. */
  static void await(java.util.function.BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 180000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Phone.sleep(20);
    }
  }

  static int dist() {
    return Phone.num("distanceTravelled") / 1000;
  }

  /** Presses the key again while nothing happens: a press during the load is dropped. */
  static void tapUntil(int key, java.util.function.BooleanSupplier condition) {
    for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
      tap(key);
      long end = System.currentTimeMillis() + 5000;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Phone.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * The first time: New game -> Practice -> Triple jump, past the event page and the rules; later
   * (one start per run) "Try again?" -> Again. Then the attempt message and the run-up.
   */
  static void runUp() {
    if (!started) {
      Phone.fresh();
      Phone.start();
      await(() -> Phone.is("dialogOpen"));
      Phone.sleep(300);
      tap(Phone.SOFT_RIGHT);
      await(() -> Phone.is("promptShown"));
      tap(Phone.FIRE);
      await(() -> !Phone.is("soundPromptActive"));
      tap(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      await(() -> Phone.num("screenId") == 1);
      assertEquals(3, Phone.num("gameMode"));
      tapUntil(Phone.FIRE, () -> Phone.num("screenId") == 2);
      tapUntil(Phone.FIRE, () -> Phone.num("screenId") == 3);
      started = true;
    } else {
      tapUntil(Phone.FIRE, () -> Phone.num("screenId") == 6);
      tapUntil(Phone.FIRE, () -> Phone.num("screenId") == 3);
    }
    tapUntil(Phone.FIRE, () -> Phone.num("screenId") == 4);
    toBoard();
  }

  /** The run-up, tapping the side the arrow shows, until the board. */
  static void toBoard() {
    await(() -> Phone.num("raceState") == 1);
    while (Phone.num("raceState") < 3) {
      tap(Phone.num("skyTop") == 0 ? '4' : '6');
    }
  }

  /** Take-off at the board, then each hop pressed near its mark. */
  static void jump() {
    tap(Phone.FIRE);
    await(() -> Phone.num("raceState") == 5);
    for (int hop = 0; hop < 2; hop++) {
      int[] marks = (int[]) Phone.get("checkpoints");
      int target = marks[hop * 4 + 2] + Phone.num("bonusLevel") / 72;
      await(() -> dist() >= target - 240);
      // As a player does near the mark: press until the hop is taken (a press too far off is ignored).
      while (marks[hop * 4 + 1] == 0) {
        tap(Phone.FIRE);
      }
    }
  }

  @Test
  public void jumpWithTakeOffAndBothHopsGivesDistance() {
    runUp();
    jump();
    await(() -> Phone.num("screenId") == 5);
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
    await(() -> dist() >= 20500);
    tap(Phone.FIRE);
    await(() -> Phone.num("screenId") == 5);
    assertEquals(4, Phone.num("raceState"));
    assertEquals("Foul", Phone.get("statusText"));
    assertEquals(0, ((int[]) Phone.get("bestDistances"))[0]);
  }
}
