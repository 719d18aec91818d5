/*
 * Renders a fake-3D side view of a track event on a 96-pixel-wide, 65-row screen and keeps the
 * per-frame camera and run values that drawing depends on. All state is static and shared.
 * projectToScreen writes its result to nextRound and bottomY, which the drawing methods read right
 * after each call. renderFrame is the per-frame entry: it chooses a scene from screenId and state,
 * eases the camera values with interpolateSine, then draws the sky and road, the distance gauge or
 * the lean indicator, and a status bar. initLevel allocates the tables and must run before
 * resetGame; releaseAssets sets them back to null; advanceState integrates position, acceleration
 * and lean once per tick.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean stopped = false;
    public static short[][] glyphRows = new short[142][];
    /**
     * Font constants: face system (0), style plain (0), size small (8).
     */
    public static Font fontSmall = Font.getFont(0, 0, 8);
    /**
     * Font constants: face proportional (64), style bold (1), size large (16).
     */
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static Graphics lastGraphics = null;
    public static boolean soundOn;
    public static boolean visible;
    public static int[] counters = new int[4];
    public static boolean started;
    public static boolean active = true;
    public static int[] history = new int[20];
    public static boolean dirty;
    public static Graphics screenGraphics;
    public static DataOutputStream saveStream;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean running;
    public static boolean soundReady;
    public static int frameCount;
    public static int[] scores;
    public static String[] texts;
    public static int textCount;
    public static String message;
    public static int frameStep;
    public static int screenId;
    public static int mode;
    public static int horizonY;
    public static Jumper[] slots;
    public static int[] columnOffsets;
    public static int[] bestTimes;
    public static int elapsed;
    public static int bestDistance;
    public static int activeColumn;
    public static int bonus2;
    public static boolean replay;
    /**
     * Indexed by whole degrees 0 to 359. interpolateSine adds half of an entry to 8192, so its
     * weight stays within 0..16384 only if entries lie within plus or minus 16384.
     */
    public static short[] sinTable;
    public static int[] activeTrack;
    public static int gradientCount;
    public static boolean crashed3;
    public static boolean drawn;
    public static boolean extraBonusUsed;
    /**
     * One-shot latch. The screenId 14 branch of renderFrame sets it and clears it after 3000.
     * State 6 uses it so that activeTrack is switched only once.
     */
    public static boolean clearedStage;
    public static boolean busy;
    public static boolean inMenu;
    public static boolean introDone;
    public static boolean crashed2;
    public static boolean bonusActive;
    public static boolean leanRight;
    public static int state;
    /**
     * Phase timer. renderFrame advances it by frameStep, and state 4 resets it to 0 the first time
     * through.
     */
    public static int elapsed2;
    public static int angleDeg;
    public static int force;
    /**
     * Run position in thousandths of a position unit. Drawing code divides it by 1000, and
     * advanceState adds aimX*dt/1000.
     */
    public static int countdown;
    public static int deadline;
    public static int accel;
    public static int balanceTarget;
    public static int aimX;
    public static int rampStart;
    public static int difficultyOffset;
    public static int cooldown;
    public static int cameraAngle;
    public static int bandWidth;
    public static int centerX;
    public static int baseY;
    public static int carX;
    public static int carY;
    /**
     * Starts at 1500 in resetGame. drawSpeedGauge cuts it by 7/8 per call while it is above 128.
     */
    public static int cameraDrop;
    public static int[] barrelAngles;
    public static int[] randomOffsets;
    public static int[] buttonMap;
    public static int[] curveSlopes;
    /**
     * Allocated with eight entries by initLevel and zeroed by resetGame. Entries 2 and 6 are track
     * positions that bound the shading ranges and place the two marks. Entries 3 and 7 pick those
     * marks' tiles.
     */
    public static int[] checkpoints;
    public static int hitLevel;
    public static int windLevel;
    public static int ballY;
    public static int camY;
    public static int camZ;
    public static int bounce;
    public static int menuIndex;
    /**
     * Screen x of the last projectToScreen call. Each caller copies it before projecting again,
     * because the next call overwrites it.
     */
    public static int nextRound;
    /**
     * Screen y of the last projectToScreen call, read and copied in the same way as nextRound.
     */
    public static int bottomY;
    public static int pointCount;
    public static int selectedIndex;
    public static int roundCount;
    public static boolean foulCalled;
    public static int playerX;
    public static int currentTarget;
    public static int crashCount;
    public static int sway;
    public static int swayDir;
    public static int curveFactor;
    public static int posStep;
    public static int phase;

    /**
     * Two linear pieces with a random jitter of randomNonNegative() % 100 hundredths. At value 200
     * the upper piece gives (0+r)/36 + 1690. At value 100 the lower piece gives (10000+r)/58 +
     * 1350, which is 1522 or 1523.
     */
    public static final int calcSpeedLimit(int value) {
        if (value >= 200) {
            return ((value - 200) * 100 + randomNonNegative() % 100) / 36 + 1690;
        }
        return (value * 100 + randomNonNegative() % 100) / 58 + 1350;
    }

    // Eases from one value to the other along the sine table; t runs from 0 to 16384.
    public static final int interpolateSine(int from, int to, int t) {
        // Whole degree: t*180>>14 maps 0..16384 onto 0..180, shifted by 270. So t=0 reads
        // sin(270), t=8192 reads sin(0) and t=16384 reads sin(90).
        int angle = ((t * 180 >> 14) + 270) % 360;
        // Fraction of the next degree in 1/256 steps, which is the same product shifted 8 bits
        // less. It is 0 at t=0 and at t=16384.
        int fraction = t * 180 >> 6 & 0xff;
        // Linear blend of neighbouring entries, halved and offset by 8192. The weight therefore
        // goes from 0 at t=0 through 8192 at t=8192 to 16384 at t=16384.
        int weight = 8192 + (sinTable[angle] * (256 - fraction) + sinTable[(angle + 1) % 360] * fraction >> 9);
        // At weight 0 the result is from*16383>>14, so from=2560 gives 2559. At weight 16384 it
        // gives to.
        return (to * weight >> 14) + (from * (16383 - weight) >> 14);
    }

    /**
     * Fills a band whose left edge runs between two projected points and whose right edge comes
     * from computeProjectedX at the same two depths. startY serves as the right edge's coordinate.
     * The band is skipped when both left x values are past 96 or both right x values are below 0.
     */
    public static final void drawRoadSegment(int startX, int startY, int startZ, int midZ, int endZ, int col) {
        projectToScreen(startX, startZ, midZ);
        int x0a = nextRound;
        int y0a = bottomY;
        projectToScreen(startX, startZ, endZ);
        int x0 = nextRound;
        int y0 = bottomY;
        // Both left points are right of the 96-pixel screen, so nothing of the band can show.
        if ((x0a < x0 ? x0a : x0) > 96) {
            return;
        }
        int x1a = computeProjectedX(startY, midZ);
        int x1a2 = computeProjectedX(startY, endZ);
        if ((x1a < x1a2 ? x1a2 : x1a) < 0) {
            return;
        }
        screenGraphics.setColor(col);
        int left;
        // The triangle fills the slanted part of the left edge up to the larger of the two left x
        // values. The rectangle then starts from that x. The colour is made opaque ARGB because
        // DirectGraphics takes a colour with alpha.
        if (x0a > x0) {
            DirectUtils.getDirectGraphics(screenGraphics)
                    .fillTriangle(x0a, y0, x0, y0, x0a, y0a, screenGraphics.getColor() & 0xffffff | 0xff000000);
            left = x0a;
        } else {
            DirectUtils.getDirectGraphics(screenGraphics)
                    .fillTriangle(x0, y0a, x0a, y0a, x0, y0, screenGraphics.getColor() & 0xffffff | 0xff000000);
            left = x0;
        }
        int right;
        // Mirrors the left side: the triangle covers the slant, and right becomes the smaller
        // right x, so the rectangle covers only the columns inside both edges.
        if (x1a < x1a2) {
            DirectUtils.getDirectGraphics(screenGraphics)
                    .fillTriangle(x1a, y0, x1a2, y0, x1a, y0a, screenGraphics.getColor() & 0xffffff | 0xff000000);
            right = x1a;
        } else {
            DirectUtils.getDirectGraphics(screenGraphics)
                    .fillTriangle(x1a2, y0a, x1a, y0a, x1a2, y0, screenGraphics.getColor() & 0xffffff | 0xff000000);
            right = x1a2;
        }
        screenGraphics.fillRect(left, y0a, right - left, y0 - y0a);
    }

    public static final void resetSway() {
        // sway is 1..13, or 4..16 with swayDir 5 when the second random value is even.
        // drawSpeedGauge uses both to offset the second flag sprite.
        sway = 1 + randomNonNegative() % 13;
        if ((randomNonNegative() & 1) == 0) {
            swayDir = 5;
            sway += 3;
            return;
        }
        swayDir = -5;
    }

    /**
     * Picks one of three position ranges from countdown: rampStart to checkpoints[2],
     * checkpoints[2] to checkpoints[6], and checkpoints[6] to baseY. Within each range, level
     * falls from 256 at its start toward 0 at its end. Each range test also ensures that its
     * divisor is positive. Outside the ranges it returns 0 and leaves cameraAngle untouched.
     */
    public static final int computeShadeLevel() {
        int firstMark = checkpoints[2] * 1000;
        int secondMark = checkpoints[6] * 1000;
        int level;
        if (countdown >= rampStart * 1000 && countdown < firstMark) {
            // Example: rampStart 0, checkpoints[2] 10, countdown 5000. Then level =
            // 5000/10*256/1000 = 128 and cameraAngle = (0+9)%10 = 9.
            level = (firstMark - countdown) / (checkpoints[2] - rampStart) * 256 / 1000;
            cameraAngle = ((countdown - rampStart * 1000) / 256000 + 9) % 10;
        } else if (countdown >= firstMark && countdown < secondMark) {
            level = ((secondMark - countdown) / (checkpoints[6] - checkpoints[2]) << 8) / 1000;
            cameraAngle = ((countdown - firstMark) / 256000 + 9) % 10;
        } else {
            if (countdown < secondMark || countdown >= baseY * 1000) {
                return 0;
            }
            // Each call made while level is under 128 in the last range bumps crashCount.
            // renderFrame treats crashCount 1 as the first such frame.
            if ((level = ((baseY * 1000 - countdown) / (baseY - checkpoints[6]) << 8) / 1000) < 128) {
                crashCount++;
            }
            carY = level << 1;
            // Grows from 0 at level 256 to 9 at level 0, then is clamped to 0..8. It indexes
            // curveSlopes in drawTrack.
            cameraAngle = (256 - level) * 9 >> 8;
            int clamped = 0;
            if ((cameraAngle < 8 ? cameraAngle : 8) >= 0) {
                clamped = cameraAngle < 8 ? cameraAngle : 8;
            }
            cameraAngle = clamped;
        }
        // Shift binds after the addition, so the whole sum curveFactor*(level²/256) +
        // posStep*level is divided by 64.
        return curveFactor * (level * level >> 8) + posStep * level >> 6;
    }

    public static final void drawProjectedSprite(int x, int y, int z, int tileIndex) {
        projectToScreen(x, y, z);
        drawSprite(tileIndex, nextRound, bottomY, 40, 0);
    }

    public static final void drawHorizonMarks() {
        // Only this projection's nextRound is tested. drawRoadSegment projects again and
        // overwrites it.
        projectToScreen(28672, 256, 7184);
        int x1 = 0;
        int x2 = 0;
        // The two bands are the same in every mode. Only their colours change when mode is 1.
        if (mode != 1) {
            if (nextRound <= 96) {
                drawRoadSegment(28672, 33792, 0, 6896, 5648, 14659429);
                drawRoadSegment(28672, 33792, 0, 7152, 6896, 11304243);
            }
            return;
        }
        if (nextRound <= 96) {
            drawRoadSegment(28672, 33792, 0, 6896, 5648, 14656069);
            drawRoadSegment(28672, 33792, 0, 7152, 6896, 11301667);
        }
    }

    /**
     * Columns before activeColumn show the larger of the current distance and bestTimes. For
     * example, distance 1700 and bestTimes 1810 give 1810. Other columns show distance alone.
     */
    public static final int getColumnHeight(int index) {
        int height = slots[index].distance;
        if (index < activeColumn && height < bestTimes[index]) {
            height = bestTimes[index];
        }
        return height;
    }

    /**
     * Draws a scrolling distance scale with flag poles, one per column, at the columns' heights.
     * The view is eased from camZTarget to speedTarget by showDeviation, which runs 0..255 and is
     * scaled to interpolateSine's t by 64. Columns are spaced 58 pixels per 100 units.
     */
    public static final void drawSpeedGauge(int camZTarget, int speedTarget, int showDeviation) {
        int count = activeColumn;
        // The shift by 5 keeps five fractional bits through the easing, and they are dropped
        // after.
        int marker = interpolateSine(camZTarget << 5, speedTarget << 5, showDeviation << 6) >> 5;
        int offset;
        // offset uses the same formula as renderFrame's status distance:
        // (baseY-20513)*2/5*100/256. For example, baseY 21793 gives offset 1000.
        int start = ((offset = (baseY - 20513 << 1) / 5 * 100 >> 8) - 1300) * 58 / 100;
        int originX = (offset - marker) * 58 / 100 + 28;
        if (bonus2 > 0) {
            count = 6;
        }
        if (cameraDrop > 128) {
            cameraDrop = cameraDrop * 7 >> 3;
        }
        resetClip();
        int reached = 0;
        // highlight is set when the active column has not passed speedTarget. The active column's
        // line and pole are then drawn only as blinking extras.
        if (getColumnHeight(activeColumn) <= speedTarget) {
            reached = 1;
        }
        int highlight = reached;
        // Distance scale with two-digit labels starting at 13
        for (int step = 0; step < 8; step++) {
            int markX = originX - start + step * 58;
            // Labels run 13 to 20, 58 pixels apart. Each is drawn as tile 90 plus its tens digit,
            // then tile 90 plus its units digit, with a tick every 29 pixels.
            int label = step + 13;
            drawSprite(90 + label / 10 % 10, markX - 1 - 4, 17, 36, 0);
            drawSprite(90 + label % 10, markX - 1, 17, 36, 0);
            drawSprite(5, markX, 23, 33, 0);
            drawSprite(5, markX + 29, 23, 33, 0);
        }
        int flagX = originX + 14;
        if (swayDir < 0) {
            drawSprite(4, flagX + sway, 41 + swayDir, 6, 0);
            drawSprite(4, flagX, 41, 6, 0);
        } else {
            drawSprite(4, flagX, 41, 6, 0);
            drawSprite(4, flagX + sway, 41 + swayDir, 6, 0);
        }
        screenGraphics.drawLine((bestDistance - marker) * 58 / 100 + 28, 25, (bestDistance - marker) * 58 / 100 + 28 + 28, 57);
        screenGraphics.setColor(16777215);
        // The line blinks on bit 4 of showDeviation, toggling every 16 steps, and only after 192.
        if (showDeviation > 192 && (showDeviation >> 4 & 1) == 1 && highlight != 0) {
            screenGraphics.drawLine(originX, 25, originX + 28, 57);
        }
        for (int column = 0; column < count; column++) {
            if (column != activeColumn || highlight == 0) {
                screenGraphics.drawLine(originX + (getColumnHeight(column) - offset) * 58 / 100, 25,
                        originX + (getColumnHeight(column) - offset) * 58 / 100 + 28, 57);
            }
        }
        screenGraphics.setColor(8092027);
        int column;
        for (column = 0; column < count; column++) {
            if (column != activeColumn || highlight == 0) {
                // Pole heights rise by column: 4, 6, 8 for columns 0, 1, 2.
                int poleHeight = (7 + column * 3 << 1) / 3;
                int poleX = (getColumnHeight(column) - offset) * 58 / 100 + originX + 28;
                screenGraphics.drawLine(poleX, 57, poleX, 57 - poleHeight);
                drawSprite(14 + slots[column].country, poleX, 57 - poleHeight, 36, 0);
            }
        }
        if (highlight != 0 && showDeviation > 192 && (showDeviation >> 6 & 1) == 1) {
            // column equals count after the loop, so the active pole gets the height of the slot
            // after the last one drawn.
            int poleHeight = (7 + column * 3 << 1) / 3;
            screenGraphics.setColor(8092027);
            int poleX = originX + 28;
            screenGraphics.drawLine(poleX, 57, poleX, 57 - poleHeight);
            drawSprite(14 + slots[activeColumn].country, poleX, 57 - poleHeight, 36, 0);
        }
    }

    public static final void drawTrack() {
        // Whole position units, used on the track's x axis.
        int position = countdown / 1000;
        projectToScreen(position, 0, 6272);
        drawSprite(121, nextRound, bottomY, 10, 0);
        if (state <= 4) {
            if (state != 1 && state != 0) {
                // Run frame cycle: four tiles from 81, advancing every 320 position units. For
                // example, countdown 640000 gives 640000/160000 = 4, then 4*5/10 = 2, so tile 83.
                drawSprite(81 + countdown / 160000 * 5 / 10 % 4, nextRound, bottomY, 40, 0);
            } else {
                drawSprite(120, nextRound - 5, bottomY + 2, 40, 0);
            }
            if (screenId == 4 && (state == 2 || state == 1) && position < 17920 && (hitLevel >= 0 || elapsed <= 5000 || !soundOn)) {
                drawPanelIcons(elapsed2, 33);
            }
            return;
        }
        // Between checkpoints[6] and baseY the pose tile comes from curveSlopes, indexed by the
        // cameraAngle that computeShadeLevel set.
        if (position >= checkpoints[6] && position < baseY) {
            drawProjectedSprite(position, carX / 4, 6272, curveSlopes[cameraAngle]);
        } else if (position >= baseY) {
            if (elapsed2 > 350) {
                drawProjectedSprite(position, carX / 4, 6272, 81 + countdown / 160000 * 5 / 10 % 4);
            } else {
                drawProjectedSprite(position, carX / 4, 6272, 7);
            }
        } else {
            drawProjectedSprite(position, carX / 4, 6272, 81 + countdown / 160000 * 5 / 10 % 4);
        }
        for (int mark = 0; mark < 2; mark++) {
            // mark 0 uses checkpoints 2 and 3, and mark 1 uses 6 and 7: a position, then a tile
            // offset from 106.
            drawProjectedSprite(checkpoints[(mark << 2) + 2], 0, 5728, 106 + checkpoints[(mark << 2) + 3]);
            drawSprite(128, nextRound, bottomY + 13, 40, 0);
        }
        // Tile 105 stays drawn until centerX reaches 2 and the run is 384 units past
        // checkpoints[6].
        if (centerX < 2 || position < checkpoints[6] + 384) {
            drawProjectedSprite(position, 0, 5576, 105);
        }
    }

    public static final void drawLeanIndicator() {
        // Maps position to pixels at 72 per 512 units, with 19968 at x 0.
        int offsetX = (countdown / 1000 - 19968) * 72 >> 9;
        if (deadline > 65536) {
            deadline = 65536;
        }
        int shift = 0;
        // The addition happens before the shift, so the two table entries are summed and then
        // divided by 2^17.
        int baseLevel = randomOffsets[16] + randomOffsets[14] >> 17;
        // tilt is baseLevel/3 at deadline 32768 and baseLevel at the 65536 cap. For baseLevel 30
        // these give 10 and 30.
        int tilt = ((deadline - 32768 >> 7) * baseLevel >> 7) / 3 + baseLevel / 3;
        int minX = 0;
        int maxX = 0;
        drawSprite(2, -4 + offsetX + 7, baseLevel, 24, 0);
        boolean pastEdge = false;
        // leanRight records whether the marker sprite, at offsetX+3, lies past x 77.
        if (-4 + offsetX + 7 > 77) {
            pastEdge = true;
        }
        leanRight = pastEdge;
        drawSprite(1, -4 + offsetX - -6, tilt - 7, 24, 0);
    }

    public static final void drawSkyAndRoad() {
        // Screen rows for fixed depths: horizon, ground edge and two lines. Each band below is
        // filled between these rows.
        int horizon = computeProjectedY(0, 23552);
        int groundTop = computeProjectedY(0, 7200);
        int line1 = computeProjectedY(0, 5648);
        int line2 = computeProjectedY(0, 6848);
        int line3 = computeProjectedY(0, 6016);
        if (mode != 1) {
            screenGraphics.setColor(127);
            // The sky covers the 65 rows above the horizon row, so it fills the screen when the
            // horizon is at the bottom edge.
            screenGraphics.fillRect(0, horizon - 65, 96, 65);
        } else {
            screenGraphics.setColor(16751616);
            screenGraphics.fillRect(0, horizon - 65, 96, 65);
        }
        if (horizon > 0) {
            projectToScreen(0, 0, 23552);
            int column = 0;
            int tileX = computeProjectedX(0, 23552);
            int rowTop = horizon + 1;
            int rowBottom = horizonY + 1;
            boolean flag1 = false;
            if (mode != 3 && state == 5 && centerX == 2 && baseY > 31488) {
                flag1 = true;
            }
            drawTileRow(tileX, rowTop, rowBottom, flag1);
        }
        if (mode != 1) {
            screenGraphics.setColor(8901888);
            screenGraphics.fillRect(0, horizon, 96, groundTop - horizon);
            screenGraphics.setColor(15352643);
            screenGraphics.fillRect(0, groundTop, 96, 65 - groundTop);
            screenGraphics.setColor(9211020);
            drawHLine(0, groundTop, 96);
            drawHLine(0, line1, 96);
            screenGraphics.setColor(16777215);
            drawHLine(0, line2, 96);
            drawHLine(0, line3, 96);
        } else {
            screenGraphics.setColor(8897792);
            screenGraphics.fillRect(0, horizon, 96, groundTop - horizon);
            screenGraphics.setColor(15351342);
            screenGraphics.fillRect(0, groundTop, 96, 65 - groundTop);
            screenGraphics.setColor(9211020);
            drawHLine(0, groundTop, 96);
            drawHLine(0, line1, 96);
            screenGraphics.setColor(16777215);
            drawHLine(0, line2, 96);
            drawHLine(0, line3, 96);
        }
        projectToScreen(17920, 0, 6784);
        int leftX = nextRound;
        int leftY = bottomY;
        projectToScreen(20481, 0, 6784);
        int rightX = nextRound;
        int rightY = bottomY;
        // The markings are drawn only if the stretch from x 17920 to 20481 overlaps the screen.
        if (leftX <= 96 && rightX >= 0) {
            projectToScreen(20481, 0, 6016);
            int farRightX = nextRound;
            int farRightY = bottomY;
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(farRightX, farRightY, rightX, rightY);
            // White edge widened to four pixels, then a coloured strip at offsets 4 to 6 along the
            // same projected line.
            for (int l2 = 1; l2 < 4; l2++) {
                screenGraphics.drawLine(farRightX + l2, farRightY, rightX + l2, rightY);
            }
            screenGraphics.setColor(7540752);
            for (int l2 = 4; l2 < 7; l2++) {
                screenGraphics.drawLine(farRightX + l2, farRightY, rightX + l2, rightY);
            }
            screenGraphics.drawLine(farRightX + 6, farRightY, rightX + 6, rightY);
            projectToScreen(19968, 0, 6016);
            int midFarX = nextRound;
            int midFarY = bottomY;
            projectToScreen(19968, 0, 6784);
            int midNearX = nextRound;
            int midNearY = bottomY;
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(midFarX, midFarY, midNearX, midNearY);
            projectToScreen(17920, 0, 6016);
            int farLeftX = nextRound;
            int farLeftY = bottomY;
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(farLeftX, farLeftY, leftX, leftY);
        }
        drawHorizonMarks();
        // Four buttons at x -768, 6912, 14592 and 22272 along depth 8448.
        for (int l3 = 0; l3 < 4; l3++) {
            projectToScreen(l3 * 7680 - 768, 0, 8448);
            drawButton(nextRound, bottomY, false);
        }
        if (state == 4 && bonusActive) {
            drawProjectedSprite(20481, 0, 7680, 133);
            return;
        }
        drawProjectedSprite(20481, 0, 7680, 132);
    }

    public static final void renderFrame() {
        if (screenId == 14) {
            if (!clearedStage) {
                clearedStage = true;
            }
            // Result screen: the gauge fades in as min(elapsed2*256/2000, 255), which gives 128 at
            // elapsed2 1000. At 3000 the branch sets inMenu and frees the latch.
            drawSpeedGauge(playerX, currentTarget, (elapsed2 << 8) / 2000 < 255 ? (elapsed2 << 8) / 2000 : 255);
            screenGraphics.setColor(16777215);
            drawText(1024, slots[activeColumn].name, 48, 50, 33);
            if (elapsed2 > 2000) {
                // For the first 2000 of elapsed2 the bar is lowered by cameraDrop/128, which
                // shrinks as drawSpeedGauge decays cameraDrop.
                drawStatBar(columnOffsets[activeColumn], 0, true);
            } else {
                drawStatBar(columnOffsets[activeColumn] - cameraDrop / 128, 0, true);
            }
            if (elapsed2 > 3000) {
                inMenu = true;
                clearedStage = false;
            }
            return;
        }
        if (screenId < 4) {
            updatePhase2();
        }

        switch (state) {
            case 0:
                {
                    // progress reaches 16384, the end of the ease, when elapsed2 is 10000.
                    int progress = (elapsed2 << 14) / 10000;
                    ballY = interpolateSine(31232, countdown / 1000, progress);
                    camY = interpolateSine(1280, 2560, progress);
                    camZ = 3200;
                    bounce = interpolateSine(3840, 7680, progress);
                    elapsed2 += frameStep;
                    break;
                }
            case 1:
                ballY = countdown / 1000;
                camY = 2560;
                camZ = 3200;
                bounce = 7680;
                break;
            case 2:
                {
                    int lead;
                    // Past 17920 units the camera leads by a third of the extra distance.
                    if (countdown < 17920000) {
                        lead = 0;
                    } else {
                        lead = (countdown - 17920000) / 3;
                    }
                    // Adds a hump that peaks at 19968 units. At countdown 19968000: lead 682666
                    // plus 199680 gives ballY 20850, camY 2560-1248 = 1312 and bounce 7680-3993 =
                    // 3687.
                    ballY = (countdown + lead + (19968000 - absValue(countdown - 19968000)) / 100) / 1000;
                    camY = 2560 - (19968 - absValue(countdown / 1000 - 19968) >> 4);
                    camZ = 3200;
                    bounce = 7680 - (19968 - absValue(countdown / 1000 - 19968)) / 5;
                    break;
                }
            case 4:
                {
                    // This test runs before the busy latch resets elapsed2, so it sees elapsed2's
                    // value from before state 4 began.
                    if (!bonusActive && elapsed2 > 2000) {
                        bonusActive = true;
                    }
                    if (!busy) {
                        elapsed2 = 0;
                        busy = true;
                    }
                    int progress;
                    if ((progress = elapsed2 * 16384 / 4000) > 16384) {
                        progress = 16384;
                    }
                    int startProgress = 0;
                    // Both are evaluated at t=0, so they give their from value scaled by
                    // 16383/16384: targetCamY 2559 and targetBounce 255.
                    int targetCamY = interpolateSine(2560, 1280, 0);
                    int targetBounce = interpolateSine(256, 512, 0);
                    ballY = interpolateSine(20864, 21537, progress);
                    camY = interpolateSine(1280, targetCamY, progress);
                    camZ = interpolateSine(3200, 3072, progress);
                    bounce = interpolateSine(3712, targetBounce, progress);
                    if (elapsed2 < 50000) {
                        elapsed2 += frameStep;
                        countdown += consumeBudget(elapsed2);
                    }
                    break;
                }
            case 5:
                if (crashCount == 1) {
                    // On the first counted frame this stores the gap between the run and the
                    // camera per frameStep.
                    angleDeg = (countdown - ballY * 1000) / frameStep;
                }
                if (crashCount > 0 && angleDeg > 0) {
                    // The camera closes that gap at a rate scaled by carY/256. carY is under 256
                    // once level has dropped below 128.
                    ballY += angleDeg * frameStep / 1000 * carY >> 8;
                    break;
                }
                ballY = countdown / 1000;
                camY = 1280;
                camZ = 3200;
                bounce = 3840;
                break;
            default:
                break;
        }
        if (state == 6) {
            if (!clearedStage) {
                // The latch switches activeTrack to buttonMap once. gradientCount is half its
                // length, which suggests the table holds pairs.
                activeTrack = buttonMap;
                gradientCount = activeTrack.length / 2;
                clearedStage = true;
            }
            if (screenId != 4) {
                elapsed2 += frameStep;
            }
            drawSpeedGauge(playerX, currentTarget, (elapsed2 << 8) / 2000 < 255 ? (elapsed2 << 8) / 2000 : 255);
            if (crashed3) {
                drawFrame();
            }
        } else if (state == 3) {
            if (!introDone) {
                activeTrack = randomOffsets;
                gradientCount = activeTrack.length / 2;
                introDone = true;
            }
            resetClip();
            drawSprite(3, 72, randomOffsets[16] + randomOffsets[14] >> 17, 3, 0);
            // The tile blinks, shown during alternate spans of 150 of elapsed2.
            if ((elapsed2 / 150 & 1) == 0) {
                drawSprite(128, 48, 48, 33, 0);
            }
            drawLeanIndicator();
        } else {
            if ((state == 5 || state == 4) && introDone) {
                introDone = false;
            }
            drawSkyAndRoad();
            drawTrack();
            if (bonusActive) {
                drawFrame();
            }
        }
        if (screenId != 3 && state != 6 && state != 4) {
            if (state == 1) {
                int fade;
                if ((fade = elapsed2) > 1000) {
                    fade = 1000;
                }
                // (char)-1 is 65535, so the argument falls from 65535 to 0 over 1000 of elapsed2.
                // At 500 it gives 65535-32767 = 32768.
                drawStatBar(0, (char) -1 - fade * (char) -1 / 1000, true);
                return;
            }
            int base = 0;
            int distance;
            // The distance is capped at baseY and measured from 20513, floored at 0, then scaled
            // by 2/5*100/256. For example, 1280 gives 200.
            if (countdown / 1000 < baseY) {
                distance = countdown / 1000 - 20513;
            } else {
                distance = baseY - 20513;
            }
            if (distance < 0) {
                distance = 0;
            }
            if (state == 3) {
                distance = 0;
            }
            drawStatBar(distance * 2 / 5 * 100 / 256, 0, true);
        }
    }

    /**
     * Must run before resetGame, which writes checkpoints[0..7]. In the shown code only this
     * method allocates checkpoints, and releaseAssets sets it to null.
     */
    public static final void initLevel() {
        loadImages(1);
        loadImages(6);
        curveSlopes = loadTable(0, 428, 36, null);
        checkpoints = new int[8];
        randomOffsets = loadTable(0, 188, 128, null);
        buttonMap = loadTable(0, 316, 112, null);
        // pointCount copies gradientCount here, before renderFrame switches activeTrack and
        // recomputes gradientCount.
        pointCount = gradientCount;
        difficultyOffset = 1000000000;
        playerX = 1829;
        currentTarget = 1829;
        bonusActive = false;
        allocQueue();
        // In mode 1, both tables are remapped through one pair table, using different column pairs
        // for each.
        if (mode == 1) {
            int[] pairs = loadTable(0, 808, 72, null);
            applyPairMap(randomOffsets, pairs, 3, 2);
            applyPairMap(buttonMap, pairs, 5, 4);
        }
    }

    /**
     * After this, drawing or resetting that indexes checkpoints, curveSlopes, randomOffsets or
     * buttonMap needs initLevel first.
     */
    public static final void releaseAssets() {
        barrelAngles = null;
        randomOffsets = null;
        buttonMap = null;
        curveSlopes = null;
        checkpoints = null;
        unloadImages(1);
        unloadImages(6);
        freeQueue();
    }

    public static final void resetGame(boolean flag) {
        state = 0;
        introDone = drawn = extraBonusUsed = crashed3 = foulCalled = crashed2 = busy = bonusActive = clearedStage = false;
        difficultyOffset = 1000000000;
        bandWidth = 256;
        inMenu = true;
        cameraDrop = 1500;
        // baseY bounds the last shading range and caps the status distance, so a fresh run uses
        // 64256 until baseY is changed.
        baseY = 64256;
        elapsed2 = crashCount = angleDeg = 0;
        cameraAngle = 0;
        force = cooldown = countdown = 0;
        centerX = 0;
        for (int i = 0; i < 0 + 8; i++) {
            checkpoints[i] = 0;
        }

        // resetSway picks a new flag offset for each run before resetState is called.
        resetSway();
        resetState();
    }

    /**
     * Integrates with dt scaled by 1/1000. accel is updated before deadline, so deadline uses the
     * new accel. For example, aimX 10000 and dt 50 add 500 to countdown, half a position unit. Any
     * product under 1000 adds nothing.
     */
    public static final void advanceState(int deltaTime) {
        countdown += aimX * deltaTime / 1000;
        accel += balanceTarget * deltaTime / 1000;
        deadline += accel * deltaTime / 1000;
    }
}
