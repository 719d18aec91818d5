import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] imagePixels;
    public static int imageWidth;
    public static int imageHeight;
    public static int imageBitDepth;
    // PNG chunk type tags
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] chunkBuffer = new byte[4906];
    public static int chunkLength;
    public static int chunkPos = 0;
    public static boolean canRestart;
    public static boolean repaintPending;
    public static byte[] resourceData;
    public static int[] resourceOffsets;
    public static boolean[] keyDown = new boolean[20];
    public static Graphics g;
    public static boolean running;
    public static int frameCounter;
    public static int frameStart;
    public static int frameEnd;
    public static int sleepMs;
    public static int tickMs;
    public static int idleMs;
    public static String statusText;
    public static int frameDelta;
    public static int phase;
    public static int themeId;
    public static Slot[] slots;
    public static int[] slotTargets;
    public static int[] slotMinimums;
    public static int countdownMs;
    public static int recordPosition;
    public static int playerIndex;
    public static int boostTicks;
    /**
     * Indexed by whole degrees 0..359 from cosineLerp.
     */
    public static short[] sineTable;
    public static int[] activeCurve;
    public static int activeCurvePoints;
    public static boolean rewinding;
    public static boolean paused;
    public static boolean finished;
    public static boolean introDone;
    public static boolean started;
    public static boolean resetPending;
    public static boolean trackLoaded;
    public static boolean crashed;
    public static boolean finalLap;
    public static boolean sideDanger;
    public static int raceState;
    public static int raceClock;
    public static int speedBoost;
    public static int throttleAmount;
    public static int distanceTravelled;
    public static int steerAngle;
    public static int lateralVelocity;
    public static int lateralAccel;
    public static int forwardAccel;
    public static int slopeStart;
    public static int bestTime;
    public static int nitro;
    public static int shadeIndex;
    public static int maxSpeed;
    public static int lapState;
    public static int finishLine;
    public static int roadOffset;
    public static int tiltTarget;
    public static int rumbleLevel;
    public static int fuel;
    public static int[] sectionTable;
    public static int[] curveTable;
    public static int[] hillTable;
    public static int[] bankTable;
    public static int[] checkpoints;
    public static int sceneTime;
    public static int sceneDepth;
    public static int sceneScale;
    public static int sideSpeed;
    public static int lastLap;
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;
    public static int projectedX;
    public static int projectedY;
    public static int trackEndIndex;
    public static boolean soundEnabled;
    public static int horizonCenterX;
    public static int horizonCenterY;
    public static int overtakeCount;
    public static int flagOffsetX;
    public static int flagOffsetY;
    public static int windA;
    public static int windB;

    // Cosine-eased blend from "from" to "to"; t runs 0..16384
    private static int cosineLerp(int from, int to, int t) {
        // The angle sweeps from 270 to 90 degrees as t goes from 0 to 16384. The sine therefore
        // climbs from its lowest to its highest value, so the blend eases in and out.
        int angle = ((t * 180 >> 14) + 270) % 360;
        // This keeps the 8 bits below the whole degree as a 1/256 fraction for interpolating
        // between neighbouring entries. For example, t = 8192 gives angle 0 and frac 0, so the
        // sine is 0 and the weight is 8192, exactly halfway.
        int frac = t * 180 >> 6 & 0xff;
        // The (angle + 1) % 360 wrap lets entry 359 blend into entry 0, so sineTable needs at
        // least 360 entries.
        int weight = 8192 + (sineTable[angle] * (256 - frac) + sineTable[(angle + 1) % 360] * frac >> 9);
        return (to * weight >> 14) + (from * (16383 - weight) >> 14);
    }

    // Fills a ground patch between two depths, with slanted triangles on both edges
    private static void fillGroundStrip(int leftX, int rightX, int height, int nearZ, int farZ, int color) {
        // computeProjection reports through projectedX and projectedY, so each result must be
        // copied out before the next call overwrites it.
        computeProjection(leftX, height, nearZ);
        int nearLeft = projectedX;
        int nearY = projectedY;
        computeProjection(leftX, height, farZ);
        int farLeft = projectedX;
        int farY = projectedY;
        // This skips the strip when its left edge lies past the right side of the 128-pixel screen
        // at both depths.
        if ((nearLeft < farLeft ? nearLeft : farLeft) > 128) {
            return;
        }
        int nearRight = projectDepth(rightX, nearZ);
        int farRight = projectDepth(rightX, farZ);
        // This skips the strip when its right edge lies left of the screen at both depths.
        if ((nearRight < farRight ? farRight : nearRight) < 0) {
            return;
        }
        g.setColor(color);
        int left;
        if (nearLeft > farLeft) {
            // The slanted edge between near and far depth is filled as a triangle. The colour is
            // forced opaque with top byte 0xff because DirectGraphics takes ARGB.
            DirectUtils.getDirectGraphics(g)
                    .fillTriangle(nearLeft, farY, farLeft, farY, nearLeft, nearY, g.getColor() & 0xffffff | 0xff000000);
            left = nearLeft;
        } else {
            DirectUtils.getDirectGraphics(g)
                    .fillTriangle(farLeft, nearY, nearLeft, nearY, farLeft, farY, g.getColor() & 0xffffff | 0xff000000);
            left = farLeft;
        }
        int right;
        if (nearRight < farRight) {
            DirectUtils.getDirectGraphics(g)
                    .fillTriangle(nearRight, farY, farRight, farY, nearRight, nearY, g.getColor() & 0xffffff | 0xff000000);
            right = nearRight;
        } else {
            DirectUtils.getDirectGraphics(g)
                    .fillTriangle(farRight, nearY, nearRight, nearY, farRight, farY, g.getColor() & 0xffffff | 0xff000000);
            right = farRight;
        }
        // The rectangle spans only between the inner edges, and the triangles cover the rest.
        g.fillRect(left, nearY, right - left, farY - nearY);
    }

    /**
     * For a non-negative random the offset is 2..19, raised to 6..23 when the flag sits below. The
     * sign of flagOffsetY decides draw order in drawStandings.
     */
    private static void randomizeFlag() {
        flagOffsetX = 2 + nextRandom() % 18;
        if ((nextRandom() & 1) == 0) {
            flagOffsetY = 8;
            flagOffsetX += 4;
            return;
        }
        flagOffsetY = -8;
    }

    // Camera offset along the course sections; also updates the shade and tilt near the finish
    private static int computeFinishOffset() {
        int midMark = checkpoints[2] * 1000;
        int lastMark = checkpoints[6] * 1000;
        int remaining;
        if (distanceTravelled >= slopeStart * 1000 && distanceTravelled < midMark) {
            // This maps the band from 256 at its start down to 0 at its end. With slopeStart 10
            // and checkpoints[2] 20, distance 10000 gives 10000 / 10 * 256 / 1000 = 256. The band
            // length is a divisor here, so the two checkpoints must differ.
            remaining = (midMark - distanceTravelled) / (checkpoints[2] - slopeStart) * 256 / 1000;
            // This steps through 9, 0, 1, ... once per 256000 of distance.
            shadeIndex = ((distanceTravelled - slopeStart * 1000) / 256000 + 9) % 10;
        } else if (distanceTravelled >= midMark && distanceTravelled < lastMark) {
            remaining = ((lastMark - distanceTravelled) / (checkpoints[6] - checkpoints[2]) << 8) / 1000;
            shadeIndex = ((distanceTravelled - midMark) / 256000 + 9) % 10;
        } else {
            if (distanceTravelled < lastMark || distanceTravelled >= finishLine * 1000) {
                return 0;
            }
            // This counts on every frame in the second half of the final band. drawRaceScene
            // samples speedBoost only on the frame where overtakeCount is exactly 1.
            if ((remaining = ((finishLine * 1000 - distanceTravelled) / (finishLine - checkpoints[6]) << 8) / 1000) < 128) {
                overtakeCount++;
            }
            tiltTarget = remaining << 1;
            // When remaining is 0 this gives 15, which the next lines cap at 14 so it stays a
            // valid bank sprite index.
            shadeIndex = (256 - remaining) * 15 >> 8;
            int clamped = 0;
            if ((shadeIndex < 14 ? shadeIndex : 14) >= 0) {
                clamped = shadeIndex < 14 ? shadeIndex : 14;
            }
            shadeIndex = clamped;
        }
        // The shift applies to the whole sum: a quadratic in remaining (0..256), weighted by windA
        // and windB, divided by 64.
        return windA * (remaining * remaining >> 8) + windB * remaining >> 6;
    }

    private static void drawMarker(int worldX, int height, int depth, int sprite) {
        computeProjection(worldX, height, depth);
        drawSprite(sprite, projectedX, projectedY, 40, 0);
    }

    private static void drawDistantHill() {
        computeProjection(28672, 256, 7184);
        if (themeId != 1) {
            if (projectedX <= 128) {
                fillGroundStrip(28672, 33792, 0, 6896, 5648, 14659429);
                fillGroundStrip(28672, 33792, 0, 7152, 6896, 11304243);
            }
            return;
        }
        if (projectedX <= 128) {
            fillGroundStrip(28672, 33792, 0, 6896, 5648, 14656069);
            fillGroundStrip(28672, 33792, 0, 7152, 6896, 11301667);
        }
    }

    // Racers ahead of the player never show below their minimum position
    private static int slotPosition(int slotIndex) {
        int position = slots[slotIndex].position;
        if (slotIndex < playerIndex && position < slotMinimums[slotIndex]) {
            position = slotMinimums[slotIndex];
        }
        return position;
    }

    private static void drawStandings(int fromPos, int toPos, int progress) {
        int slotCount = playerIndex;
        // Positions are scaled by 32 before easing so that the >> 14 inside cosineLerp keeps a
        // fraction. Progress 0..255 becomes t of up to 16320.
        int viewPos = cosineLerp(fromPos << 5, toPos << 5, progress << 6) >> 5;
        // This is the same conversion as the distance needle in drawRaceScene, so the two must
        // stay in step. With the reset finishLine of 64256 it gives 43743 * 2 / 5 * 100 >> 8 =
        // 6834.
        int finishPos = (finishLine - 20513 << 1) / 5 * 100 >> 8;
        int chartStart = (finishPos - 1300) * 78 / 100;
        int finishX = (finishPos - viewPos) * 78 / 100 + 38;
        // Normally only the racers ahead of the player get poles. During a boost all six do, and
        // the player's own pole is then skipped unless it has not reached toPos.
        if (boostTicks > 0) {
            slotCount = 6;
        }
        // This runs every time the standings are drawn, so fuel decays by 7/8 per frame down
        // toward 128, for example 1500, 1312, 1148.
        if (fuel > 128) {
            fuel = fuel * 7 >> 3;
        }
        updateSlots();
        int reached = 0;
        if (slotPosition(playerIndex) <= toPos) {
            reached = 1;
        }
        int playerReached = reached;
        // Eight ticks 78 pixels apart, each worth 100 position units, labelled from 13 upward with
        // two digit sprites.
        for (int mark = 0; mark < 8; mark++) {
            int markX = finishX - chartStart + mark * 78;
            int label = mark + 13;
            drawSprite(131 + label / 10 % 10, markX - 3 - 7, 50, 36, 0);
            drawSprite(131 + label % 10, markX - 3, 50, 36, 0);
            drawSprite(5, markX, 58, 33, 0);
            drawSprite(5, markX + 39, 58, 33, 0);
        }
        int flagX = finishX + 19;
        // The lower of the two flags is always drawn last.
        if (flagOffsetY < 0) {
            drawSprite(4, flagX + flagOffsetX, 102 + flagOffsetY, 6, 0);
            drawSprite(4, flagX, 102, 6, 0);
        } else {
            drawSprite(4, flagX, 102, 6, 0);
            drawSprite(4, flagX + flagOffsetX, 102 + flagOffsetY, 6, 0);
        }
        g.drawLine((recordPosition - viewPos) * 78 / 100 + 38, 63, (recordPosition - viewPos) * 78 / 100 + 38 + 38, 141);
        g.setColor(16777215);
        // Once progress passes 192, this blinks every 16 steps, but only when the player has
        // reached the target.
        if (progress > 192 && (progress >> 4 & 1) == 1 && playerReached != 0) {
            g.drawLine(finishX, 63, finishX + 38, 141);
        }
        for (int slot = 0; slot < slotCount; slot++) {
            if (slot != playerIndex || playerReached == 0) {
                g.drawLine(finishX + (slotPosition(slot) - finishPos) * 78 / 100, 63,
                        finishX + (slotPosition(slot) - finishPos) * 78 / 100 + 38, 141);
            }
        }
        g.setColor(8092027);
        int slot;
        for (slot = 0; slot < slotCount; slot++) {
            if (slot != playerIndex || playerReached == 0) {
                int poleHeight = (12 + slot * 3 << 1) / 3;
                int poleX = (slotPosition(slot) - finishPos) * 78 / 100 + finishX + 38;
                g.drawLine(poleX, 141, poleX, 141 - poleHeight);
                drawSprite(19 + slots[slot].spriteIndex, poleX, 141 - poleHeight, 36, 0);
            }
        }
        // Player's pole blinks at the finish once reached
        if (playerReached != 0 && progress > 192 && (progress >> 6 & 1) == 1) {
            // The loop above leaves slot at slotCount, and that count sets this pole's height. For
            // comparison, slot 0 would give 8 pixels and slot 3 gives 14.
            int poleHeight = (12 + slot * 3 << 1) / 3;
            g.setColor(8092027);
            int poleX = finishX + 38;
            g.drawLine(poleX, 141, poleX, 141 - poleHeight);
            drawSprite(19 + slots[playerIndex].spriteIndex, poleX, 141 - poleHeight, 36, 0);
        }
    }

    private static void drawPlayerBlip() {
        int distance = distanceTravelled / 1000;
        computeProjection(distance, 0, 6272);
        drawSprite(162, projectedX, projectedY, 10, 0);
        if (raceState <= 4) {
            if (raceState != 1 && raceState != 0) {
                // This cycles through six frame sprites, starting at 102, as distance grows.
                drawSprite(102 + distanceTravelled / 160000 * 8 / 10 % 6, projectedX, projectedY, 40, 0);
            } else {
                drawSprite(161, projectedX - 7, projectedY + 2, 40, 0);
            }
            if (phase == 4 && (raceState == 2 || raceState == 1) && distance < 17920
                    && (sideSpeed >= 0 || countdownMs <= 5000 || !canRestart)) {
                drawPrompt(raceClock, 80);
            }
            return;
        }
        if (distance >= checkpoints[6] && distance < finishLine) {
            drawMarker(distance, roadOffset / 4, 6272, bankTable[shadeIndex]);
        } else if (distance >= finishLine) {
            if (raceClock > 350) {
                drawMarker(distance, roadOffset / 4, 6272, 102 + distanceTravelled / 160000 * 8 / 10 % 6);
            } else {
                drawMarker(distance, roadOffset / 4, 6272, 9);
            }
        } else {
            drawMarker(distance, roadOffset / 4, 6272, 102 + distanceTravelled / 160000 * 8 / 10 % 6);
        }
        for (int gate = 0; gate < 2; gate++) {
            // Gate 0 reads checkpoints[2] and [3], and gate 1 reads [6] and [7]. The odd entry of
            // each pair picks the sprite.
            drawMarker(checkpoints[(gate << 2) + 2], 0, 5728, 147 + checkpoints[(gate << 2) + 3]);
            // projectedX and projectedY still hold the gate's projection from drawMarker, so this
            // sprite lands 14 pixels below the gate.
            drawSprite(169, projectedX, projectedY + 14, 40, 0);
        }
        if (lapState < 2 || distance < checkpoints[6] + 384) {
            drawMarker(distance, 0, 5576, 146);
        }
    }

    private static void separateShoulders() {
        // This is zero at distance 19968, the same mark drawn in drawHorizon. For example, 20480
        // gives 512 * 96 >> 9 = 96.
        int offsetX = (distanceTravelled / 1000 - 19968) * 96 >> 9;
        // The cap is written back into steerAngle, so it persists beyond this frame.
        if (steerAngle > 65536) {
            steerAngle = 65536;
        }
        int blend = 65536 - steerAngle >> 7;
        // The sum is shifted, not each term. drawRaceScene uses the same expression for raceState
        // 3.
        int baseY = curveTable[16] + curveTable[14] >> 17;
        int spriteY = ((steerAngle - 32768 >> 7) * baseY >> 7) / 3 + baseY / 3;
        int scale = (340 * blend >> 8) + (380 * (256 - blend) >> 8);
        drawSprite(2, -6 + offsetX + 7, baseY, 24, 0);
        boolean pastEdge = false;
        if (-6 + offsetX + 7 > 103) {
            pastEdge = true;
        }
        sideDanger = pastEdge;
        drawScaledSprite(1, -6 + offsetX - -6 - 20, spriteY - 10, scale);
    }

    private static void drawHorizon() {
        int skyLine = ViewToIndex(0, 23552);
        int groundLine = ViewToIndex(0, 7200);
        int laneLineFar = ViewToIndex(0, 5648);
        int laneLineNear = ViewToIndex(0, 6848);
        int laneLineMid = ViewToIndex(0, 6016);
        if (themeId != 1) {
            g.setColor(127);
            g.fillRect(0, skyLine - 160, 128, 160);
        } else {
            g.setColor(16751616);
            g.fillRect(0, skyLine - 160, 128, 160);
        }
        // The skyline is drawn only while the horizon is below the top edge.
        if (skyLine > 0) {
            computeProjection(0, 0, 23552);
            int skyX = projectDepth(0, 23552);
            int skyY = skyLine + 1;
            boolean celebrate = false;
            if (themeId != 3 && raceState == 5 && lapState == 2 && finishLine > 31488) {
                celebrate = true;
            }
            drawSkyline(skyX, skyY, celebrate);
        }
        if (themeId != 1) {
            g.setColor(8901888);
            g.fillRect(0, skyLine, 128, groundLine - skyLine);
            g.setColor(15352643);
            g.fillRect(0, groundLine, 128, 160 - groundLine);
            g.setColor(9211020);
            drawHorizontalLine(0, groundLine, 128);
            drawHorizontalLine(0, laneLineFar, 128);
            g.setColor(16777215);
            drawHorizontalLine(0, laneLineNear, 128);
            drawHorizontalLine(0, laneLineMid, 128);
        } else {
            g.setColor(8897792);
            g.fillRect(0, skyLine, 128, groundLine - skyLine);
            g.setColor(15351342);
            g.fillRect(0, groundLine, 128, 160 - groundLine);
            g.setColor(9211020);
            drawHorizontalLine(0, groundLine, 128);
            drawHorizontalLine(0, laneLineFar, 128);
            g.setColor(16777215);
            drawHorizontalLine(0, laneLineNear, 128);
            drawHorizontalLine(0, laneLineMid, 128);
        }
        // Finish area outline
        computeProjection(17920, 0, 6784);
        int startNearX = projectedX;
        int startNearY = projectedY;
        computeProjection(20481, 0, 6784);
        int finishNearX = projectedX;
        int finishNearY = projectedY;
        // The outline is drawn only while the start and finish edges straddle the screen.
        if (startNearX <= 128 && finishNearX >= 0) {
            computeProjection(20481, 0, 6016);
            int finishFarX = projectedX;
            int finishFarY = projectedY;
            g.setColor(16777215);
            g.drawLine(finishFarX, finishFarY, finishNearX, finishNearY);
            for (int offset = 1; offset < 5; offset++) {
                g.drawLine(finishFarX + offset, finishFarY, finishNearX + offset, finishNearY);
            }
            g.setColor(7540752);
            for (int offset = 5; offset < 9; offset++) {
                g.drawLine(finishFarX + offset, finishFarY, finishNearX + offset, finishNearY);
            }
            g.drawLine(finishFarX + 8, finishFarY, finishNearX + 8, finishNearY);
            computeProjection(19968, 0, 6016);
            int markFarX = projectedX;
            int markFarY = projectedY;
            computeProjection(19968, 0, 6784);
            int markNearX = projectedX;
            int markNearY = projectedY;
            g.setColor(16777215);
            g.drawLine(markFarX, markFarY, markNearX, markNearY);
            computeProjection(17920, 0, 6016);
            int startFarX = projectedX;
            int startFarY = projectedY;
            g.setColor(16777215);
            g.drawLine(startFarX, startFarY, startNearX, startNearY);
        }
        drawDistantHill();
        for (int post = 0; post < 4; post++) {
            computeProjection(post * 7680 - 768, 0, 8448);
            drawTrackside(projectedX, projectedY, false);
        }
        if (raceState == 4 && finalLap) {
            drawMarker(20481, 0, 7680, 174);
            return;
        }
        drawMarker(20481, 0, 7680, 173);
    }

    private static void drawRaceScene() {
        if (phase == 14) {
            if (!introDone) {
                introDone = true;
            }
            // Progress is raceClock * 256 / 2000, capped at 255, so it is full after 2000.
            // resetPending follows after 3000.
            drawStandings(horizonCenterX, horizonCenterY, (raceClock << 8) / 2000 < 255 ? (raceClock << 8) / 2000 : 255);
            g.setColor(16777215);
            drawSprite(1024, slots[playerIndex].screenX, 64, 97, 33);
            if (raceClock > 2000) {
                drawSpeedNeedle(slotTargets[playerIndex], 0, true);
            } else {
                drawSpeedNeedle(slotTargets[playerIndex] - fuel / 128, 0, true);
            }
            if (raceClock > 3000) {
                resetPending = true;
                introDone = false;
            }
            return;
        }
        if (phase < 4) {
            updateTitle();
        }
        // Camera placement per race state
        switch (raceState) {
            case 0:
                {
                    // t reaches 16384 when raceClock hits 10000.
                    int t = (raceClock << 14) / 10000;
                    viewLeft = cosineLerp(31232, distanceTravelled / 1000, t);
                    viewRight = cosineLerp(1280, 2560, t);
                    viewTop = 3200;
                    viewBottom = cosineLerp(3840, 7680, t);
                    raceClock += frameDelta;
                    break;
                }
            case 1:
                viewLeft = distanceTravelled / 1000;
                viewRight = 2560;
                viewTop = 3200;
                viewBottom = 7680;
                break;
            case 2:
                {
                    int lead;
                    if (distanceTravelled < 17920000) {
                        lead = 0;
                    } else {
                        lead = (distanceTravelled - 17920000) / 3;
                    }
                    viewLeft = (distanceTravelled + lead + (19968000 - magnitude(distanceTravelled - 19968000)) / 100) / 1000;
                    viewRight = 2560 - (19968 - magnitude(distanceTravelled / 1000 - 19968) >> 4);
                    viewTop = 3200;
                    viewBottom = 7680 - (19968 - magnitude(distanceTravelled / 1000 - 19968)) / 5;
                    break;
                }
            case 4:
                {
                    if (!finalLap && raceClock > 2000) {
                        finalLap = true;
                    }
                    // started makes raceClock restart from 0 once, on entry to this state.
                    if (!started) {
                        raceClock = 0;
                        started = true;
                    }
                    // The clamp makes the camera stop at its target after 4000 of raceClock.
                    int t = raceClock * 16384 / 4000;
                    if (t > 16384) {
                        t = 16384;
                    }
                    // Both targets are fixed partial blends, 9120 of 16384 of the way.
                    int targetRight = cosineLerp(2560, 1280, 9120);
                    int targetBottom = cosineLerp(256, 512, 9120);
                    viewLeft = cosineLerp(20864, 21537, t);
                    viewRight = cosineLerp(1280, targetRight, t);
                    viewTop = cosineLerp(3200, 3072, t);
                    viewBottom = cosineLerp(3712, targetBottom, t);
                    // raceClock and distance stop advancing at 50000.
                    if (raceClock < 50000) {
                        raceClock += frameDelta;
                        distanceTravelled += speedAt(raceClock);
                    }
                    break;
                }
            case 5:
                if (overtakeCount == 1) {
                    // frameDelta must be non-zero here.
                    speedBoost = (distanceTravelled - viewLeft * 1000) / frameDelta;
                }
                if (overtakeCount > 0 && speedBoost > 0) {
                    // tiltTarget runs 0..512, so this moves the camera by up to twice speedBoost.
                    // The shift covers the whole product.
                    viewLeft += speedBoost * frameDelta / 1000 * tiltTarget >> 8;
                    break;
                }
                viewLeft = distanceTravelled / 1000;
                viewRight = 1280;
                viewTop = 3200;
                viewBottom = 3840;
                break;
            default:
                break;
        }
        if (raceState == 6) {
            if (!introDone) {
                activeCurve = hillTable;
                // Curve tables hold pairs, so the point count is half the length.
                activeCurvePoints = activeCurve.length / 2;
                introDone = true;
            }
            if (phase != 4) {
                raceClock += frameDelta;
            }
            drawStandings(horizonCenterX, horizonCenterY, (raceClock << 8) / 2000 < 255 ? (raceClock << 8) / 2000 : 255);
            if (rewinding) {
                drawOverlay();
            }
        } else if (raceState == 3) {
            if (!trackLoaded) {
                activeCurve = curveTable;
                activeCurvePoints = activeCurve.length / 2;
                trackLoaded = true;
            }
            updateSlots();
            drawSprite(3, 96, curveTable[16] + curveTable[14] >> 17, 3, 0);
            if ((raceClock / 150 & 1) == 0) {
                drawSprite(169, 64, 120, 33, 0);
            }
            separateShoulders();
        } else {
            if ((raceState == 5 || raceState == 4) && trackLoaded) {
                trackLoaded = false;
            }
            drawHorizon();
            drawPlayerBlip();
            if (finalLap) {
                drawOverlay();
            }
        }
        if (phase != 3 && raceState != 6 && raceState != 4) {
            if (raceState == 1) {
                int clock;
                if ((clock = raceClock) > 1000) {
                    clock = 1000;
                }
                // (char) -1 is 65535, so the needle falls from 65535 to 0 over 1000 of raceClock;
                // a clock of 500 gives 32768.
                drawSpeedNeedle(0, (char) -1 - clock * (char) -1 / 1000, true);
                return;
            }
            int travelled;
            if (distanceTravelled / 1000 < finishLine) {
                travelled = distanceTravelled / 1000 - 20513;
            } else {
                // Past the finish, the value freezes at the finish line's value.
                travelled = finishLine - 20513;
            }
            if (travelled < 0) {
                travelled = 0;
            }
            if (raceState == 3) {
                travelled = 0;
            }
            drawSpeedNeedle(travelled * 2 / 5 * 100 / 256, 0, true);
        }
    }

    private static void loadTrack() {
        loadImageSet(1);
        loadImageSet(6);
        bankTable = loadIntArray(0, 674, 60, (int[]) null);
        checkpoints = new int[8];
        curveTable = loadIntArray(0, 434, 128, (int[]) null);
        hillTable = loadIntArray(0, 562, 112, (int[]) null);
        // This takes activeCurvePoints as it stands now. drawRaceScene reassigns it later, when a
        // curve is selected.
        trackEndIndex = activeCurvePoints;
        bestTime = 1000000000;
        // Equal from and to positions keep the standings view still.
        horizonCenterX = 1829;
        horizonCenterY = 1829;
        finalLap = false;
        initSlots();
        if (themeId == 1) {
            int[] themeColors = loadIntArray(0, 1078, 72, (int[]) null);
            rebuildRouteSplit(curveTable, themeColors, 3, 2);
            rebuildRouteSplit(hillTable, themeColors, 5, 4);
        }
    }

    /**
     * This is the counterpart of loadTrack and drops what it loaded, including image sets 1 and 6.
     */
    private static void unloadTrack() {
        sectionTable = null;
        curveTable = null;
        hillTable = null;
        bankTable = null;
        checkpoints = null;
        flushCache(1);
        flushCache(6);
        releaseSlots();
    }

    /**
     * checkpoints must already be allocated by loadTrack. After unloadTrack, the loop below would
     * fail on the null array.
     */
    private static void resetRace() {
        raceState = 0;
        trackLoaded = false;
        paused = false;
        finished = false;
        rewinding = false;
        soundEnabled = false;
        crashed = false;
        started = false;
        finalLap = false;
        introDone = false;
        bestTime = 1000000000;
        maxSpeed = 256;
        resetPending = true;
        fuel = 1500;
        finishLine = 64256;
        raceClock = 0;
        overtakeCount = 0;
        speedBoost = 0;
        shadeIndex = 0;
        throttleAmount = 0;
        nitro = 0;
        distanceTravelled = 0;
        lapState = 0;
        for (int index = 0; index < 8; index++) {
            checkpoints[index] = 0;
        }
        randomizeFlag();
        resetSlots();
    }

    // Advances the motion values by the elapsed milliseconds
    private static void integrateMotion(int elapsedMs) {
        // Rates are per 1000 ms. lateralVelocity is updated before steerAngle uses it, so steering
        // reacts within the same step. Integer division drops small steps; for example, 50 * 16 /
        // 1000 is 0.
        distanceTravelled += forwardAccel * elapsedMs / 1000;
        lateralVelocity += lateralAccel * elapsedMs / 1000;
        steerAngle += lateralVelocity * elapsedMs / 1000;
    }
}
