import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class SprintTest {
  /** Presses fire on the given screen until the game leaves it, as a player presses again. */
  static void leave(int screen) {
    Phone.pressUntil(Phone.FIRE, () -> Phone.num("screenId") != screen);
  }

  /**
   * New game, Practice, Sprint, then screens 1 (name and record), 2 (how to play) and 3 (ready).
   * When a test before left the practice at its result (screen 5), this takes "Again" there
   * instead: the practice retry.
   */
  static boolean practiceStarted;

  static void toPracticeStart() {
    if (!practiceStarted) {
      practiceStarted = true;
      Phone.fresh();
      Phone.toMainMenu(true);
      FlowTest.newGame(3, 0, 1);
      leave(1);
      assertEquals(2, Phone.num("screenId"));
      leave(2);
    } else {
      Phone.waitFor(() -> Phone.num("screenId") == 5);
      leave(5);
      assertEquals(6, Phone.num("screenId"));
      leave(6);
    }
    assertEquals(3, Phone.num("screenId"));
    leave(3);
    assertEquals(4, Phone.num("screenId"));
  }

  static String label(int i) {
    return ((String[]) Phone.get("labels"))[i];
  }

  @Test
  public void raceRunWithTapsEndsWithTime() throws Exception {
    toPracticeStart();
    Phone.waitFor(() -> Phone.num("phase") == 4);
    assertEquals(2, Phone.num("bonusTotal")); // both starter's calls sounded before the gun
    // Two taps on the side shown, then one on the other: the missed tap's sound (priority 120)
    // waits while the second tap's sound (128) plays.
    for (int i = 0; i < 3; i++) {
      int shown = Phone.num("nextSide") == 0 ? Phone.LEFT : Phone.RIGHT;
      Phone.tap(i < 2 ? shown : Phone.LEFT + Phone.RIGHT - shown);
    }
    assertNotEquals(18, Phone.num("currentSound"));
    int fastest = 0;
    for (int i = 0; i < 300 && Phone.num("phase") == 4; i++) {
      Phone.press(Phone.num("nextSide") == 0 ? Phone.LEFT : Phone.RIGHT); // the side the game shows
      fastest = Math.max(fastest, Phone.num("runSpeed"));
    }
    assertEquals(5, Phone.num("phase"));
    assertEquals(3072000, fastest);
    int time = Phone.num("raceClock");
    String shown = time / 1000 + "." + (time / 10 % 100 < 10 ? "0" : "") + time / 10 % 100;
    assertEquals(label(57).replace("%1.%2", shown), Phone.get("statusText"));
    assertEquals(-time, ((int[]) Phone.get("attemptResults"))[0]);
    // The run is kept as a curve: at each quarter of its time the runner stands between the two
    // 10 m splits around that moment, as far on as a steady speed between them takes it.
    int[] split = (int[]) Phone.get("splitTimes");
    int[] points = (int[]) Phone.get("splinePoints");
    for (int k = 1; k < 4; k++) {
      int j = 0;
      while (split[j + 1] <= 2500 * k) j++;
      assertEquals(j * 2560000 + 2560000L * (2500 * k - split[j]) / (split[j + 1] - split[j]), points[k]);
    }
    // Past the line the speed ramps over 512 ms: half way, a quarter of the ramp's full-speed run.
    Method ramp = Phone.screen.getDeclaredMethod("integrateSegment", int.class, int.class, int.class, int.class);
    ramp.setAccessible(true);
    assertEquals(1024 * 256 / 4, ramp.invoke(null, 256, 0, 1024000, 512));
    Phone.waitFor(() -> Phone.num("screenId") == 5);
  }

  @Test
  public void twoFalseStartsDisqualify() {
    toPracticeStart();
    Phone.press(Phone.LEFT);
    assertEquals(3, Phone.num("phase"));
    assertEquals(label(0), Phone.get("message"));
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.num("phase"));
    Phone.press(Phone.RIGHT);
    assertEquals(label(1), Phone.get("message"));
    Phone.press(Phone.FIRE);
    assertEquals(5, Phone.num("screenId"));
    assertEquals(0, ((int[]) Phone.get("attemptResults"))[0]);
  }
}
