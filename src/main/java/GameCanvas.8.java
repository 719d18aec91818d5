/*
 * Runs a lane race on a small screen: startGame and resetRound set up shared static state,
 * updatePhases advances a phase machine held in difficulty (2 waiting for the start, 3 after an
 * early press, 4 running, 5 finished), and handleKey routes key presses through the same phases.
 * Opponent columns follow natural cubic spline curves: initSpawns or spawnRow fill curvePoints and
 * checkpoints, computeSplines derives curveSlopes, and sampleScore evaluates them once per frame
 * through updateScores. drawScene and drawBackground render everything by calling project, then
 * reading nextRound and bottomY as the projected screen point. saveScores and loadScores persist
 * the curves and checkpoints in one fixed order.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Only the runners' lanes are drawn by this code; lane i sits at depth ((21 - i) << 8) + 128,
   * between two of the seven lane lines.
   */
  public static short[][] frames;
  public static short[][] glyphRows = new short[142][];
  public static boolean[] cellFlags;
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static int lastKey = -1;
  public static Graphics lastGraphics = null;
  public static int animTick = 0;
  public static boolean soundOn;
  public static boolean inMenu;
  public static int[] digits;
  public static boolean active = true;
  public static long startTime = 0L;
  public static String[] labels = new String[98];
  public static boolean[] keyDown = new boolean[80];
  public static Graphics screenGraphics;
  public static boolean clearedStage;
  public static DataOutputStream saveOut;
  public static DataInputStream dataIn;
  public static boolean dirty;
  public static GameMidlet gameState;
  public static String currentText;
  public static int[] cells = new int[8];
  public static String[] itemNames;
  public static int filledSlots;
  public static int[] heights;
  public static int repeatCount;
  public static boolean demoMode;
  public static int frameStep;
  public static int screenId;
  public static int mode;
  public static int horizonY;
  public static Slot[] slots;
  public static byte[] config;
  public static int counter;
  public static int bestDistance;
  public static int difficulty;
  public static int activeColumn;
  public static String message;
  public static int hoverIndex;
  public static short[] sinTable;
  public static int drawCount;
  public static boolean crashed3;
  public static boolean drawn;
  public static boolean menuOpen;
  public static int state;
  public static int elapsed2;
  public static int angleDeg;
  public static int force;
  public static int countdown;
  public static int deadline;
  public static int accel;
  public static int balanceTarget;
  public static int aimX;
  public static int aimY;
  public static int difficultyOffset;
  public static int cooldown;
  public static int cameraAngle;
  public static int bandWidth;
  public static int[] randomOffsets;
  /**
   * Distance of each lane's runner in thousandths of a world unit; 25600000 is the finish line,
   * which is world x 25600 (100 << 8).
   */
  public static int[] scores;
  public static int[] curvePoints;
  public static int[] curveSlopes;
  /**
   * Pairs per column: checkpoints[2c] is the start tick and checkpoints[2c + 1] is the finish
   * tick; 12 entries cover 6 columns.
   */
  public static int[] checkpoints;
  /**
   * Tick at which the player first passed each tenth of the distance (2560000 each), or -1 while
   * it is still unreached.
   */
  public static int[] levelStats;
  public static int baseSpeed;
  public static int hitLevel;
  public static int playerWeight;
  public static int maxLives;
  public static int ballY;
  public static int camY;
  public static int camZ;
  public static int bounce;
  public static int diffDisplay;
  public static int nextRound;
  public static int bottomY;
  public static int wins;
  public static int currentTarget;

  public static final void startGame(boolean addLives)
  {
    // The player's column comes after the accel generated opponents; loops over columns run
    // 0..force.
    force = accel + activeColumn;
    resetRound();
    for (int i = 0; i < 11; i++) {
      levelStats[i] = -1;
    }
    crashed3 = false;
    aimY = 0;
    cameraAngle = -1;
    bandWidth = 0;
    // Columns from accel up to force - 1 whose finish tick is 0 get a bit in bandWidth, and every
    // later loop skips them.
    for (int j = accel; j < accel + activeColumn; j++) {
      if (checkpoints[(j * 2 + 1)] == 0) {
        bandWidth |= 1 << j;
      }
    }
  }

  public static final void resetRound()
  {
    state = 0;
    cooldown = 0;
    difficulty = 2;
    for (int i = 0; i < 6; i++) {
      scores[i] = 0;
      // Each lane gets 100 plus a remainder below 400.
      randomOffsets[i] = 100 + randomNonNegative() % 400;
    }
    // Pushes the start signal to somewhere between 4000 and 4999 ticks into phase 2.
    difficultyOffset = randomNonNegative() % 1000;
    drawn = false;
    balanceTarget = 512;
    aimX = 0;
    countdown = 0;
    // -1 means the all-finished delay of phase 5 has not been scheduled yet.
    deadline = -1;
    resetRunner();
  }

  public static final void updatePhases()
  {
    // While countdown is non-negative the phase logic is frozen; resetRound sets it to 0, so the
    // first call after a reset only drains one frameStep.
    if (countdown >= 0) {
      countdown -= frameStep;
      return;
    }
    state += frameStep;
    // The first real update restarts the tick counter and sets the camera values that updateIntro
    // ends on.
    if (!drawn)
    {
      state = 0;
      camY = 2192;
      camZ = 3428 + (filledSlots - 1 - activeColumn << 8);
      bounce = 13840;

      drawn = true;
    }
    switch (difficulty) {
    case 2:
      ballY = 0;
      if (state > 4000 + difficultyOffset) {
        state = 150;
        difficulty = 4;
        setPhase(1);
        ballY = 256;
      } else if (state < 2000) {
        if (cooldown == 0) {
          playSound(9, 128, 1);
          cooldown = 1;
        }
        // A quadratic ease over 512 ticks, since 262144 is 512 squared: state 256 gives -(256 *
        // 256 * 256 / 262144) = -64, rising to 0 at 512.
        if (state < 512)
          ballY = -((512 - state) * (512 - state) * 256 / 262144);
        else
          ballY = 0;
      }
      else {
        if (cooldown == 1) {
          playSound(9, 128, 1);
          cooldown = 2;
        }
        // A second ease from 0 at tick 2000 to 256 at tick 2512.
        if (state < 2512) {
          ballY = 512 - (state - 2000);
          ballY = 256 - ballY * ballY * 256 / 262144;
        } else {
          ballY = 256;
        }
      }

      break;
    case 3:
      // After 1000 ticks ballY drops by frameStep per frame and stops at -256.
      if ((state > 1000) && ((ballY -= frameStep) < -256))
        ballY = -256;

      // Two early presses end the round in the same way as the key handler's phase 3 branch.
      scores[force] = (2048 * state);
      if (state > 2000)
      {
        if (aimY < 2) {
          resetRound();
          difficulty = 2;
          state = 0;
        } else {
          spawnEntry(0, 0);
          setScreen(5);
        }
      }
      break;
    case 4:
      // The first time the run passes 5000 ticks, the speed is set and that tick is kept in
      // hitLevel for the ease below.
      if ((hitLevel < 0) && (state > 5000))
      {
        baseSpeed = 1024000;
        hitLevel = state;
      }
      int score1 = consumeBudget(state);

      scores[force] += score1;
      // Stops at the first tenth not yet passed, so each entry is written once, on the first frame
      // its threshold is exceeded.
      for (int j = 0; j < 11; j++) {
        if (scores[force] > 2560000 * j) {
          if (levelStats[j] >= 0) continue;
          levelStats[j] = state;
        }
        else
        {
          break;
        }
      }

      updateScores();
      // balanceTarget follows the leading unskipped runner's world x, capped at 25600.
      for (int j = 0; j <= force; j++) {
        if (((bandWidth & 1 << j) != 0) || (scores[j] / 1000 <= balanceTarget))
          continue;
        balanceTarget = (scores[j] / 1000);
      }

      if (balanceTarget * 1000 > 25600000)
        balanceTarget = 25600;
      if (state < 512) {
        ballY = (512 - (512 - state) * (512 - state) * 256 / 262144 + 
          scores[force] / 1000);
      }
      else if (hitLevel < 0)
      {
        ballY = 512;
      } else {
        // Eases from 512 above the runner down to the runner over 2048 ticks: at state = curve +
        // 2048 the drop is 2048 * 2048 / 8192 = 512.
        int curve = hitLevel > 512 ? hitLevel : 512;
        if (state > curve + 2048) {
          ballY = (scores[force] / 1000);
        }
        else
        {
          ballY = (scores[force] / 1000 + 512 - (
            state - 
            curve) * (
            state - 
            curve) / 
            8192);
        }
      }
      if (scores[force] > 25600000) {
        // Backs the finish time up to the moment inside the frame where the line was crossed: with
        // state 10000, frameStep 40, an overshoot of 100000 and a step gain of 400000, 40 * 100000
        // / 400000 = 10 gives 9990.
        elapsed2 = state - frameStep * (scores[force] - 25600000) / score1;
        scores[force] = 25600000;
        state = elapsed2;
        ballY = 25600;
        angleDeg = baseSpeed;
        countdown = 1500;
        difficulty = 5;
        // The message gets whole seconds as argument 1 and two-digit hundredths as argument 2, so
        // ticks are treated as milliseconds.
        message = insertArg(labels[57], new StringBuffer().append(elapsed2 / 1000).
          toString(), 
          1);
        message = insertArg(message, padNumber(
          elapsed2 / 10 % 100, 2), 2);
        int r = rankOf(elapsed2);
        if (r < 0)
          r = 0;
        spawnEntry(-elapsed2, r);
        // bestDistance holds a negated time; a record needs mode other than 3 and a time that is
        // lower when both are compared in hundredths.
        if ((mode == 3) || (elapsed2 / 10 >= -bestDistance / 10))
        {
          crashed3 = false;
        } else {
          crashed3 = true;
          bestDistance = -elapsed2;
          showMessage(labels[91]);
          playSound(5, 160, 1);
        }

        // drawBackground shows sprite 79 while aimX is ahead of state, which is for the next 200
        // ticks.
        aimX = (state + 200);
        setPhase(1);

        spawnRow();
      }

      break;
    case 5:
      // After the finish, speed ramps from the speed reached at the finish (angleDeg) toward
      // 1024000 over 512 ticks; the ballY line uses 0 as the target instead, so it slows down.
      int scoreExtra = accumulateValue(state - elapsed2, angleDeg, 1024000, 512);
      scores[force] = (25600000 + scoreExtra);
      ballY = ((25600000 + accumulateValue(state - elapsed2, angleDeg, 0, 512)) / 1000);
      updateScores();
      // Once every unskipped column up to force has reached 25600000, screen 5 follows 2000 ticks
      // later.
      if (deadline < 0) {
        boolean all = true;
        for (int j = 0; j <= force; j++) {
          if (((bandWidth & 1 << j) != 0) || (scores[j] >= 25600000))
            continue;
          all = false;
          break;
        }

        if (all) {
          deadline = (state + 2000);
        }

      }
      else if (state >= deadline) {
        setScreen(5);
      }
      break;
    }
  }

  public static final void drawScene()
  {
    if (screenId == 3) {
      updateIntro();
    }
    drawBackground();

    // Starts the HUD limit above the bottom text row; the loop raises it to 7 pixels above the
    // player's runner.
    int yLimit = 64 - fontHeight(0) - 7 - 1;

    for (int i = 0; i <= force; i++) {
      if ((bandWidth & 1 << i) != 0)
        continue;
      if (mode == 3)
        project(scores[i] / 1000, 0, 4224);
      else {
        project(scores[i] / 1000, 0, (21 - i << 8) + 128);
      }
      if ((i == force) && (bottomY - 7 < yLimit)) {
        yLimit = bottomY - 7;
      }
      if ((difficulty != 2) && (scores[i] > 0)) {
        drawSprite(121, nextRound - 9, bottomY + 1, 3, 0);
        // the runner's frame cycles through four sprites as the distance grows
        drawSprite(81 + scores[i] * 4 / 1280000 % 4, 
          nextRound, bottomY + 1, 40, 0);
      } else {
        drawSprite(72, nextRound + 5, 
          bottomY + 4, 40, 0);
      }
    }

    // Addition binds tighter than shift, so this is (14 + filledSlots - 1 - activeColumn) << 8.
    project(256, 0, 
      14 + (filledSlots - 1 - activeColumn) << 8);

    int c = 118;
    if ((drawn) && (screenId == 4)) {
      if ((difficulty == 2) && (state < 2000))
        c = 73;
      else
        c = 74;
    }
    drawSprite(c, nextRound - 12, 65, 
      36, 0);

    int runD = -1;
    if ((screenId == 4) && (difficulty == 4)) {
      runD = state - 150;
    } else if ((screenId == 4) && (difficulty == 3)) {
      if (state < 500)
        runD = state;
      else {
        runD = state - 500;
      }
    }
    // A 1000-tick animation: frame 75, then 76 after 140 ticks, moving right and up, then 77 after
    // 500; at runD 940 the drift is 2 + 800 * 13 / 4000 = 4 right and 5 + 3 = 8 up.
    if ((runD >= 0) && (runD < 1000)) {
      int runFrame = 75;
      int runX = nextRound - 12 + 18;
      int runY = 41;
      if (runD > 140) {
        runFrame++;
        runX += 2 + (runD - 140) * 13 / 4000;
        runY = 41 - (5 + (runD - 140) * 15 / 4000);
      }
      if (runD > 500)
      {
        runFrame++;
      }
      drawSprite(runFrame, runX, runY, 36, 0);
    }

    if ((screenId == 4) && (difficulty == 4))
    {
      // After 5000 ticks, with soundOn set and no tap recorded since the speed change, the run HUD
      // is hidden.
      if ((cameraAngle >= 0) || (state <= 5000) || (!soundOn))
        drawRunHud(state, yLimit);
    }

    if (screenId == 4) {
      int fade = 0;
      int shown;
      if (difficulty == 5)
        shown = elapsed2;
      else if (difficulty == 4)
        shown = state;
      else {
        if ((difficulty == 2) && (state < 500))
          fade = (500 - state) * 65536 / 500;
        shown = 0;
      }
      if (shown >= 0)
        drawTimer(shown, fade, false);
      if (difficulty == 3)
        drawBanner();
      if (difficulty == 5) {
        // For the first 200 ticks of the 1500-tick countdown, a full 96 by 65 rectangle is filled
        // over the scene.
        if (countdown >= 1300) {
          screenGraphics.setColor(16777215);
          screenGraphics.fillRect(0, 0, 96, 65);
        }
        if ((crashed3) && (mode != 3) && (countdown < 0)) {
          drawBanner();
        }
      }
    }
  }

  public static final void handleKey(int key)
  {
    switch (difficulty) {
    case 2:
      boolean left = isKeyPressed(key, 72);
      boolean right = isKeyPressed(key, 74);
      if ((!left) && (!right)) break;
      // A press before the start signal is an early press; aimY counts them, and the first one
      // shows a different message from the later ones.
      if (state < 4000 + difficultyOffset) {
        difficulty = 3;
        state = 0;
        baseSpeed = 1024000;
        playSound(24, 128, 1);
        setPhase(1);
        if (++aimY == 1)
          showMessage(labels[0]);
        else
          showMessage(labels[1]);
      }
      break;
    case 3:
      if (!isKeyPressed(key, 131083)) break;
      if (aimY < 2) {
        resetRound();
        difficulty = 2;
        state = 0;
      } else {
        spawnEntry(0, 0);
        setScreen(5);
      }
      break;
    case 4:
      left = isKeyPressed(key, 72);
      right = isKeyPressed(key, 74);
      if ((!left) && (!right)) break;
      recordTap(state, left, right);
      // Keeps the tick of the first tap after baseSpeed rises above 1024000; drawScene uses it to
      // keep the HUD visible.
      if ((cameraAngle < 0) && (baseSpeed > 1024000))
        cameraAngle = state;
      break;
    case 5:
      // Skips the 2000-tick finish delay and leaves for screen 5 at once.
      if (!isKeyPressed(key, 196616)) break;
      setScreen(5);
    }
  }

  public static final void drawBackground()
  {
    int groundColor;
    int color2;
    if (mode == 1) {
      groundColor = 49367;
      color2 = 0;
    } else {
      groundColor = 127;
      color2 = 0;
    }
    // Depth 23552 is the far edge; everything above its projected y is filled with the ground
    // colour.
    project(0, 0, 23552);
    int y1 = bottomY;
    screenGraphics.setColor(groundColor);
    screenGraphics.fillRect(0, y1 - 65, 96, 65);

    int rightBoundary = 8901888;
    int leftBoundary = 15352643;
    if (mode == 1) {
      rightBoundary = 10542592;
      leftBoundary = 15618411;
    }

    project(0, 0, 6144);
    int y2 = bottomY;

    project(0, 0, 3968);
    int y3 = bottomY;

    if (y2 >= 0) {
      screenGraphics.setColor(rightBoundary);
      screenGraphics.fillRect(0, y1, 96, y2 - y1);
    }

    screenGraphics.setColor(leftBoundary);
    screenGraphics.fillRect(0, y2, 96, y3 - y2);

    if (y3 < 65) {
      screenGraphics.setColor(6316128);
      screenGraphics.fillRect(0, y3, 96, 65 - y3);
    }

    screenGraphics.setColor(16777215);
    drawHLine(0, y2, 95);
    drawHLine(0, y3, 95);

    // Seven lane lines at depths 22 << 8 down to 16 << 8; bottomY from the previous pass gives the
    // top of each band.
    for (int i = 0; i < 7; i++) {
      int topY = bottomY;
      project(0, 0, 22 - i << 8);
      drawHLine(0, bottomY, 95);

      if ((i == 6) && (screenId == 3) && (soundOn)) {
        screenGraphics.setColor(16745472);
        screenGraphics.fillRect(0, topY + 1, 96, bottomY - topY - 1);
      }
    }

    project(0, 0, 23552);
    if (bottomY + 1 > 0) {
      drawCrowd(nextRound, bottomY + 1, horizonY + 1, false);
    }
    for (int i = 0; i < 15; i++) {
      int vx2;
      int vx1;
      if (i < 11) {
        vx2 = vx1 = i * 10 << 8;
      } else {
        vx1 = 90 + (i - 10) * 2 << 8;
        vx2 = 90 + (i - 10) * 2 << 8;
      }
      project(vx1, 0, 5632);
      int x1 = nextRound;
      int lineY1 = bottomY;
      project(vx2, 0, 4096);
      int x2 = nextRound;
      int lineY2 = bottomY;
      // A distance line is drawn only if at least one of its ends falls within the 96-pixel width.
      if (((x1 >= 0) && (x1 < 96)) || ((x2 >= 0) && (x2 < 96))) {
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(x1, lineY1, x2, lineY2);
        if ((i == 0) || (i == 10)) {
          screenGraphics.drawLine(x1 + 1, lineY1, x2 + 1, lineY2);
        }
      }
    }

    for (int i = 0; i < 7; i++) {
      int x = 7 + i * 17;
      project(x << 8, 0, 5856);

      drawMarker(nextRound, bottomY, false);
    }
    // Marks the leading distance in balanceTarget with two lines across the track and sprite 78.
    project(balanceTarget, 0, 5744);

    screenGraphics.setColor(13028054);
    screenGraphics.drawLine(0, bottomY - 3, 95, bottomY - 3);
    screenGraphics.setColor(6316128);
    screenGraphics.drawLine(0, bottomY - 2, 95, bottomY - 2);

    drawSprite(78, nextRound, bottomY, 33, 0);
    if (aimX > state) {
      drawSprite(79, nextRound, bottomY - 2 - 1, 17, 0);
    }

    for (int i = 0; i < 6; i++) {
      project(-1024, 0, (21 - i << 8) + 128);

      drawSprite(71, nextRound, bottomY + 2, 33, 0);
      if (((mode == 3) || (i > force)) && ((mode != 3) || (i != 5)))
        continue;
      // Opponent lane i uses slot 5 - i, matching initSpawns; player lanes use i - accel, and mode
      // 3 uses slot 0.
      int j = mode == 3 ? 0 : i < accel ? 5 - i : i - accel;
      drawSprite(14 + slots[j].icon, nextRound - 1, bottomY, 33, 0);
    }

    for (int i = 0; i < 6; i++) {
      project(0, 0, (21 - i << 8) + 128);
      // Sprite 121 marks unskipped lanes whose runner has not moved yet, or only lane 5 in mode 3.
      if (((bandWidth & 1 << i) == 0) && (((mode != 3) && (i <= force) && (scores[i] <= 0)) || ((mode == 3) && (i == 5)))) {
        drawSprite(
          121, 
          nextRound - 5, bottomY + 1, 3, 0);
      }

      drawSprite(80, nextRound - 5, bottomY + 1, 40, 0);
    }
  }

  public static final void updateIntro()
  {
    camY = 2192;
    camZ = 3428 + (filledSlots - 1 - activeColumn << 8);
    bounce = 13840;
    // State 8500 is where the ease below reaches 0, so the hold after it matches.
    if (state >= 8500) {
      ballY = 0;
      camY = 2192;
      bounce = 13840;
    } else if (state >= 500) {
      // fixed-point (14 bit) ease curve over the 4000 ticks after the start
      int t = (state - 500 << 14) / 4000 - 16384;
      // t runs from -16384 to 16384 (Q14 -1 to 1) across ticks 500 to 8500, and 1.5t - 0.5t^3 runs
      // from -1 to 1, so ballY goes from 53760 down to 0 without a jump at either end.
      ballY = 26880 - (((24576 * t >> 14) - (8192 * ((t * t >> 14) * t >> 14) >> 14)) * 26880 >> 14);
      if (state < 2500) {
        camY = 512;
        bounce = 512;
      } else if (state < 6500) {
        int angle = 180 * (state - 500 - 2000) / 4000;
        int wave = -(sinTable[angle + 90] >> 6) + 256;
        // When wave reaches 512, camY is 512 + 1680 = 2192 and bounce is 512 + 13328 = 13840, the
        // same values held afterwards.
        camY = 512 - -1680 * wave / 512;
        bounce = 512 - -13328 * wave / 512;
      } else {
        camY = 2192;
        bounce = 13840;
      }
    } else {
      ballY = 53760;
      camY = 512;
      bounce = 512;
    }
    // Maps 53760 to 25600 (53760 * 101 / 210 = 25856, minus 256) and maps 0 to -256.
    ballY = -256 + ballY * 101 / 210;
    // The intro advances its own tick counter each call.
    state += frameStep;
  }

  public static final void updateScores()
  {
    // Only opponents are sampled; the player's column force is moved by updatePhases.
    for (int i = 0; i < force; i++) {
      if ((bandWidth & 1 << i) != 0)
        continue;
      int old = scores[i];
      scores[i] = sampleScore(i, state);
      // A column that crosses the finish on this call sets aimX, which shows sprite 79 for 200
      // ticks.
      if ((old >= 25600000) || (scores[i] < 25600000)) continue;
      aimX = (state + 200);
      project(scores[i] / 1000, 0, (21 - i << 8) + 128);
    }
  }

  public static final void initSpawns()
  {
    for (int j = 0; j < accel; j++) {
      // In demoMode the start, finish and curve values already present, such as those from
      // loadScores, are kept.
      if (!demoMode) {
        checkpoints[(j * 2)] = (300 + randomNonNegative() % 900);
        // Opponent j uses slots[5 - j], so opponent 0 takes the last slot.
        checkpoints[(j * 2 + 1)] = finishTimeFor(slots[(5 - j)].rating + randomNonNegative() % 20);

        curvePoints[(j * 5)] = 0;
        curvePoints[(j * 5 + 4)] = 25600000;
        // Each opponent's distances at 25%, 50% and 75% of its race time follow one of two
        // profiles: 20/45/70% or 30/57/82% of the course, each shifted by up to 256000 either way.
        if ((randomNonNegative() & 0x1) == 0) {
          curvePoints[(j * 5 + 1)] = (5120000 + randomNonNegative() % 512000 - 256000);

          curvePoints[(j * 5 + 2)] = (11520000 + randomNonNegative() % 512000 - 256000);

          curvePoints[(j * 5 + 3)] = (17920000 + randomNonNegative() % 512000 - 256000);
        } else {
          curvePoints[(j * 5 + 1)] = (7680000 + randomNonNegative() % 512000 - 256000);

          curvePoints[(j * 5 + 2)] = (14592000 + randomNonNegative() % 512000 - 256000);

          curvePoints[(j * 5 + 3)] = (20992000 + randomNonNegative() % 512000 - 256000);
        }

      }

      int r = rankOf(checkpoints[(j * 2 + 1)]);
      if (r < 0)
        r = 0;
      // activeColumn is swapped to the opponent's slot for the spawnEntry call, then restored.
      int k = activeColumn;
      activeColumn = (5 - j);
      spawnEntry(-checkpoints[(j * 2 + 1)], r);

      activeColumn = k;
    }
    // Covers columns 0 to accel + activeColumn - 1.
    computeSplines(0, accel + activeColumn);
  }

  public static final void spawnRow()
  {
    if ((bandWidth & 1 << 6 - filledSlots + activeColumn) != 0) {
      return;
    }
    int i = accel + activeColumn;

    // The player's start is the tick of the first positive distance and the finish is the tick
    // past the last tenth.
    checkpoints[(i * 2)] = levelStats[0];

    checkpoints[(i * 2 + 1)] = levelStats[10];

    curvePoints[(i * 5)] = 0;
    curvePoints[(i * 5 + 4)] = 25600000;
    // Each tenth's tick is rescaled to 0..10000 against the finish tick.
    for (int j = 0; j < 11; j++)
      levelStats[j] = scaleValue(levelStats[j], levelStats[10]);
    // For each quarter k of time, finds the tenth whose step contains 2500 * k and takes the
    // distance at that point.
    for (int k = 1; k < 4; k++) {
      for (int s = 0; s < 10; s++) {
        if ((levelStats[s] <= 2500 * k) && (levelStats[(s + 1)] > 2500 * k))
        {
          // Interpolates where the normalised time crossed 2500 * k inside the 10-unit step s.
          // With levelStats[3] at 2400 and levelStats[4] at 2600, k 1 gives 7680000 + 1280000 =
          // 8960000.
          curvePoints[(i * 5 + k)] = (s * 2560000 + 
            (int) (2560000L * (2500 * k - levelStats[s]) / (levelStats[(s + 1)] - levelStats[s])));

          break;
        }
      }
    }

    computeSplines(i, 1);
  }

  // derives the slope at each of the five control points of every curve
  public static final void computeSplines(int start, int n) {
    // The slopes solve the natural cubic spline system for five equally spaced points, with the
    // first point fixed at 0 so its terms drop out: 2 * D0 + D1 reduces to 3 * m1. Linear data 0,
    // 1, 2, 3, 4 gives a slope of 1 at every point. Slopes are in distance per segment, which is
    // 2500 normalised ticks.
    int y2 = 25600000;
    int y1 = 0;
    for (int k = start; k < start + n; k++) {
      int i = k * 5;
      int m1 = curvePoints[(i + 1)];
      int m2 = curvePoints[(i + 2)];
      int m3 = curvePoints[(i + 3)];
      curveSlopes[i] = (
        (102 * m1 - 30 * m2 + 11 * m3 - 3 * y2) / 63);

      curveSlopes[(i + 1)] = (
        (-15 * m1 + 60 * m2 - 22 * m3 + 6 * y2) / 63);

      curveSlopes[(i + 2)] = (
        (-42 * m1 - 21 * m2 + 77 * m3 - 21 * y2) / 63);

      curveSlopes[(i + 3)] = (
        (12 * m1 - 48 * m2 + 5 * m3 + 33 * y2) / 63);

      curveSlopes[(i + 4)] = (
        (-6 * m1 + 24 * m2 - 97 * m3 + 78 * y2) / 63);
    }
  }

  // evaluates a column's cubic Hermite curve at the given tick
  public static final int sampleScore(int column, int tick)
  {
    if (tick < checkpoints[(column * 2)]) {
      return 0;
    }
    // Normalises the time since the start to 0..10000 over the start-to-finish span, giving four
    // segments of 2500.
    int dt = scaleValue(
      tick - checkpoints[(column * 2)], 
      checkpoints[(column * 2 + 1)] - 
      checkpoints[(column * 2)]);
    int s = dt / 2500;
    // Past the finish, the last segment's slope is turned into distance per 1000 ticks (× 10 / 25
    // = × 1000 / 2500) and ramped toward 1024000 over 2048 ticks.
    if (s >= 4)
      return 25600000 + 
        accumulateValue(dt - 10000, 
        (
        curvePoints[(column * 5 + 4)] - 
        curvePoints[(column * 5 + 3)]) * 10 / 25, 
        1024000, 2048);

    int t = dt % 2500;
    // Scaled powers: with t 1250, t2 is 625 and t3 is 312, which are 0.5, 0.25 and 0.125 times
    // 2500, so each coefficient is divided by 2500 once.
    int t2 = t * t / 2500;
    int t3 = t2 * t / 2500;

    int value = curvePoints[(column * 5 + s)];

    int a = curveSlopes[(column * 5 + s)];

    int c = 3 * (
      curvePoints[(column * 5 + s + 1)] - curvePoints[(column * 5 + s)]) - 
      2 * curveSlopes[(column * 5 + s)] - 
      curveSlopes[(column * 5 + s + 1)];

    int d = 2 * (
      curvePoints[(column * 5 + s)] - curvePoints[(column * 5 + s + 1)]) + 
      curveSlopes[(column * 5 + s)] + 
      curveSlopes[(column * 5 + s + 1)];

    value += a / 2500 * t + c / 2500 * t2 + d / 2500 * t3;

    return value;
  }

  public static final int accumulateValue(int deltaTicks, int slope0, int slopeMax, int capTicks)
  {
    // Distance covered while speed ramps linearly from slope0 to slopeMax over capTicks, then
    // holds at slopeMax; speeds are per 1000 ticks. With slope0 0, slopeMax 1024000 and capTicks
    // 512, 512 ticks give 1024 * 512 / 2 = 262144, and each later tick adds 1024.
    int cap = deltaTicks < capTicks ? deltaTicks : capTicks;
    int sum1 = (slopeMax - slope0) / 1000 * cap / capTicks * cap / 2 + 
      slope0 / 1000 * cap;

    if (deltaTicks > capTicks)
      return sum1 + 
        slopeMax / 1000 * (deltaTicks - capTicks);
    return sum1;
  }

  public static final int scaleValue(int t, int span)
  {
    // Returns t as a fraction of span, out of 10000. The smaller multipliers for larger t keep the
    // product near or below 2000000000, inside int range. Example: t 300000 with span 600000 gives
    // 300000 * 1000 / 60000 = 5000.
    if (t < 200000)
      return t * 10000 / span;
    if (t < 2000000) {
      return t * 1000 / (span / 10);
    }

    return t * 100 / (span / 100);
  }

  public static final void saveScores()
  {
    try
    {
      // The order must match loadScores: 30 curve points (6 columns of 5), then 12 checkpoint
      // ints.
      for (int i = 0; i < 30; i++)
        saveOut.writeInt(curvePoints[i]);
      for (int i = 0; i < 12; i++)
        saveOut.writeInt(checkpoints[i]);
    }
    catch (Exception ex)
    {
    }
  }

  public static final void loadScores() {
    try {
      // The arrays are replaced before reading, so if a read throws, the entries after it stay 0.
      curvePoints = new int[30];
      checkpoints = new int[12];
      for (int i = 0; i < 30; i++)
        curvePoints[i] = dataIn.readInt();
      for (int i = 0; i < 12; i++)
        checkpoints[i] = dataIn.readInt();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * The parameter shadows the static accel field. Two linear pieces meet near 1690: 340 * 58 / 100
   * = 197 below it and 200 at it; 1350 maps to 0.
   */
  public static final int computeYOffset(int accel) {
    if (accel < 1690)
      return (accel - 1350) * 58 / 100;
    return (accel - 1690) * 36 / 100 + 200;
  }
}
