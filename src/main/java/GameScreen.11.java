import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Stage progression, the menu and track-selection input and drawing, and saving
// and loading of race state. The other members of the class are declared elsewhere.
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] palette;
    public static int counter4;
    public static int crc;
    public static int timer;
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static byte[] buffer = new byte[4906];
    public static int textBase;
    public static int lineSpacing;
    public static Image[] imageCache = new Image[195];
    public static int counter = 0;
    private static boolean[] itemSelected;
    private static byte[][] keyMaskTable;
    private static Sound[] sounds;
    public static int counter2 = 0;
    public static int screenHeight = 160;
    public static int frameTime;
    public static boolean blinkState;
    public static int deltaX;
    public static byte[] mapAttributes;
    public static short[] shortTable;
    public static byte defaultVolume;
    public static boolean lightsEnabled = true;
    public static String[] labels = new String[98];
    public static boolean[] keyDown = new boolean[80];
    public static boolean[] flags = new boolean[20];
    public static boolean idleFlag;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGame;
    public static boolean keyRight;
    public static GameShell currentScene;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean keyJump;
    public static boolean keySelect;
    public static boolean dirty;
    public static int counter3;
    public static int caretPos;
    public static int animTime;
    public static int restartCounter;
    public static int bossMaxHp;
    public static int[] enemyTypes;
    public static String[] dialogLines;
    public static boolean inputLocked;
    public static int clockSeconds;
    public static int clockDay;
    public static int bonusStep;
    public static int clockYear;
    public static String currentTitle;
    public static int lastPressed;
    public static int delta;
    public static int screenId;
    public static int difficulty;
    public static int explosionCount;
    public static Slot[] slots;
    public static byte[] packetBuffer;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyHp;
    public static int[] enemyFrame;
    public static int bandCount;
    public static int listStart;
    public static boolean bossEnraged;
    public static int bestScore;
    public static boolean playerAlive;
    public static int frameIndex;
    public static boolean finished;
    public static int gameMode;
    public static int currentIndex;
    public static int attempts;
    public static String statusText;
    public static int[] pathPoints;
    public static int pathLength;
    public static boolean gameOver;
    public static boolean introDone;
    public static boolean keyLeft;
    public static boolean attemptDone;
    public static boolean advancePending;
    public static boolean targetReached;
    public static boolean throwLanded;
    public static boolean fouled;
    public static int distance;
    public static int leftX;
    public static int activeTrack;
    public static int contrast;
    public static int fadeAlpha;
    public static int altitude;
    public static int angle;
    public static int altitudeAccum;
    public static int lastHitY;
    public static int bonusBy;
    public static int bonusTotal;
    public static int barHeight;
    public static int baseX;
    public static int baseYLine;
    public static int controlMode;
    public static int bonusLevel;
    public static int highScore;
    public static int[] levelBossIds;
    public static int[] barValues;
    public static int runSpeed;
    public static int altitude2;
    public static int altitude3;
    public static int angle2;
    public static int damageCooldown;
    public static int scrollPos;
    public static boolean foulHandled;
    public static int prevValue;
    public static int curValue;
    public static int cameraY;
    public static int absDelta;
    public static int cycleTick;

    private static void updateStage() {

        int distanceScaled = contrast / 1000;
        int bound2, dist2Factor, targetBase, dist2Normalized;

        leftX += delta;

        if (screenId == 14) {

            if (finished) {

                // Only slots at bossMaxHp and above get a generated result. These are the same
                // slots whose score is saved and that are marked locked on load.
                int loopIndex = bossMaxHp;

                while (loopIndex < 6) {
                    int baseScore = slots[loopIndex].score;
                    // The result is the slot's base score plus nextRandom() % 20. It is then
                    // turned into a level and back, so the level carries a random fractional part.
                    int score = baseScore + (nextRandom() % 20);

                    int level = levelFromScore(score);
                    currentIndex = loopIndex;
                    enemyX[loopIndex] = level;

                    statusText = formatScore(level, false);
                    recordResult(level, scoreFromLevel(level));

                    loopIndex++;
                }

                // Starting one below bossMaxHp means the increment under advancePending lands on
                // the first generated slot. Each later pass replays the next slot's stored level,
                // and reaching 6 leaves for screen 13.
                currentIndex = bossMaxHp - 1;

                advancePending = true;
                finished = false;
                pathPoints = levelBossIds;
                pathLength = (pathPoints.length / 2);
            }

            if (advancePending) {

                currentIndex++;

                if (currentIndex == 6) {
                    setScreen(13);
                } else {

                    advancePending = false;
                    attemptDone = false;
                    highScore = 10000;
                    leftX = 0;

                    // This is the inverse of the level conversion at distance 5. Level 400 gives
                    // 400 * 5 / 2 * 256 / 100 = 2560, so baseYLine = 23073.
                    baseYLine = 20513 + enemyX[currentIndex] * 5 / 2 * 256 / 100;

                    prepareAttempt();
                    prevValue = curValue;
                    curValue = enemyX[currentIndex];
                }
            }

            return;
        }

        if (distance == 3) {

            if (!introDone) {

                if (fadeAlpha >= 65536) {

                    altitude = -altitude;
                    lastHitY = distanceScaled;

                    bonusLevel = 1792 + runSpeed / 3000;

                    // bar is used later as a fraction of 256 (barHeight). The clamp keeps it
                    // between 220 and 275.
                    int bar = 210 + ((activeTrack / 1000) - 1024) / 24;
                    int shift = (20513 - lastHitY) / 4;
                    bar -= shift;

                    if (bar > 275) bar = 275;
                    if (bar < 220) bar = 220;

                    barHeight = bar;

                    cameraY = -bonusLevel;
                    absDelta = bonusLevel;
                    // This reduces bonusLevel to about 0.7 of itself. Example: 1792 gives 358 +
                    // 896 = 1254.
                    bonusLevel = bonusLevel * 4 / 20 + bonusLevel / 2;

                    introDone = true;
                    bonusBy = leftX;

                    // This sets the first hop target and places the second one 2176 further on.
                    // The landing line baseYLine sits 3200 past the second target.
                    barValues[2] =
                            24064 - (20513 - lastHitY) - bonusLevel / 72;
                    barValues[6] = barValues[2] + 2176;
                    baseYLine = barValues[6] + 3200;

                    fadeAlpha = 65536;

                    vibrate(50);
                    return;
                }

                integrateMotion(delta);
            }

            if (!keyLeft) {

                if (contrast > 20513000) {
                    // If no key was pressed by 20513, the same angle change as the key in
                    // handleInput case 3 is applied here. keyLeft makes sure it happens only once.
                    angle *= 20;
                    keyLeft = true;
                }
            }

            // State 3 ends 200 time units after the intro finished, since bonusBy holds leftX at
            // that moment.
            if (leftX > bonusBy + 200) {

                leftX = 0;

                if (fouled) {
                    distance = 4;
                    playEffect(21, 128, 1);
                } else {
                    distance = 5;
                    controlMode = 0;
                    playEffect(20, 128, 1);
                }
            }

            return;
        }

        if (distance == 2) {
            targetBase = computeDistanceStep(leftX);
            contrast += targetBase;

            // activeTrack is read as "not yet captured" while it is 0, so runSpeed is taken once
            // when 17920 is reached.
            if (distanceScaled >= 17920 &&
                    activeTrack == 0) {
                activeTrack = runSpeed;
            }

            // contrast is snapped to exactly 19968000 so state 3 always starts from the same
            // point.
            if (distanceScaled >= 19968) {

                distance = 3;
                leftX = 0;

                fadeAlpha = 32768;
                altitude = 9216;

                angle = 9216;
                lastHitY = 0;
                contrast = 19968000;

                altitudeAccum = 450000 + ((activeTrack - 1024000) / 15);
            }

            return;
        }

        if (distance == 0) {
            if (screenId == 4 || leftX > 10000) {
                bonusTotal = 0;
                leftX = 0;
                distance = 1;
            }

            return;
        }

        if (distance == 4) {

            // foulHandled lets the foul be recorded only once, however many frames pass.
            if (throwLanded && !foulHandled) {
                foulHandled = true;
                playEffect(26, 120, 1);
                statusText = "Foul";
                recordResult(0, 0);
                setScreen(5);
            }

            return;
        }

        if (distance == 5) {

            // Past the landing line, progress is halved and only resumes after leftX exceeds 350.
            if (distanceScaled > baseYLine) {

                if (leftX > 350) {
                    contrast += (bonusLevel * delta / 2);
                }

                controlMode = 0;

            } else {

                int value = bonusLevel * delta;
                contrast += value;

                value = computeCurveForce();
                controlMode = value;
            }

            // barValues holds one group of four ints per hop (baseX 0 or 1). Offset 0 is the
            // recorded position, +1 is the done flag, +2 is the target and +3 is the grade.
            // contrast is in thousandths of these positions.
            if (baseX < 2) {

                int bar = barValues[(baseX << 2) + 1];

                if (bar == 0) {

                    bar = barValues[(baseX << 2) + 2];

                    if (contrast > (bar * 1000 + 384000)) {

                        barValues[(baseX << 2) + 3] = 1;

                        baseX++;
                        // baseX was just incremented, so baseX - 1 is the same group that was
                        // tested above.
                        barValues[((baseX - 1) << 2) + 1] = 1;

                        playEffect(21, 120, 1);
                    }
                }

            }

            // targetReached latches once. leftX is reset so the 700-unit wait before the result
            // counts from landing.
            if (!targetReached) {

                if (contrast > baseYLine * 1000) {

                    targetReached = true;
                    leftX = 0;

                    playEffect(22, 128, 1);
                    vibrate(150);
                }

                return;
            }

            if (leftX > 700) {

                int value2;
                int value;
                int version;

                prevValue = curValue;

                // This turns the landing line into the level that is shown. It takes baseYLine
                // above 20513, multiplies by 2/5 and by 100/256. Example: baseYLine 23073 gives
                // 2560, then 1024, then 102400 >> 8 = 400. Line 182 runs this in reverse.
                value2 = baseYLine - 20513;
                value = (value2 * 2 / 5) * 100;
                version = value >> 8;

                curValue = version;

                distance = 6;
                leftX = 0;
                highScore = 10000;
            }

            return;
        }

        if (distance == 6) {

            int value2 = baseYLine - 20513;
            bound2 = (value2 * 2) / 5;
            dist2Factor = (bound2 * 100) / 256;
            dist2Normalized = dist2Factor;

            // Difficulty 3 never updates bestScore. gameOver limits the message to one per
            // attempt.
            if (gameOver == false && difficulty != 3 && dist2Normalized > bestScore) {
                showMessage(labels[91]);
                playEffect(5, 160, 1);
                gameOver = true;
                bestScore = dist2Normalized;
            }

            if (leftX > 2000) {
                statusText = formatScore(dist2Normalized, false);
                recordResult(dist2Normalized, scoreFromLevel(dist2Normalized));
                setScreen(5);

                highScore = 10000;
            }
        }

    }

    private static void handleInput(int key) {

        int index;
        int bar;
        int temp;
        int remainder;
        boolean leftKey = false;
        boolean rightKey = false;

        switch (distance) {
            case 1:

                leftKey = matchesKey(key, 131094);
                rightKey = matchesKey(key, 131096);

                if (leftKey || rightKey) {

                    distance = 2;
                    leftX = 0;

                    startRace(leftX, leftKey, rightKey);

                    statusText = "Foul";
                }

                break;

            case 2:

                leftKey = matchesKey(key, 131094);
                rightKey = matchesKey(key, 131096);

                // Keys only count before contrast reaches 17920000, the same point where
                // updateStage captures activeTrack.
                if (contrast < 17920000) {
                    if (leftKey || rightKey) {
                        startRace(leftX, leftKey, rightKey);
                    }
                }

                break;

            case 3:

                if (!keyLeft && !introDone && matchesKey(key, 196627)) {

                    angle *= 20;
                    integrateMotion(190);
                    keyLeft = true;
                    resetKeys();
                }

                break;

            case 4:

                if (matchesKey(key, 196627)) {

                    statusText = "Foul";

                    recordResult(0, 0);
                    leftX = 0;
                    setScreen(5);
                }

                break;

            case 5:

                if (matchesKey(key, 196627)) {

                    if (baseX > 1) {
                        break;
                    }

                    int indexOffset = baseX << 2;
                    int bar2 = barValues[indexOffset + 2];
                    int shift2 = bonusLevel / 72;
                    int dist2 = contrast / 1000;
                    dist2 -= bar2;
                    dist2 -= shift2;

                    int factor = computeSlideFactor(dist2);

                    if (factor > 256) {
                        factor = 256;
                    }

                    // A press that reaches the cap is ignored. That hop is then left to the
                    // automatic pass in updateStage once contrast is 384 past the target.
                    if (factor == 256 && barValues[indexOffset + 1] == 0) {
                        break;
                    }

                    if (barValues[indexOffset + 1] != 0 || factor >= 500) {
                        break;
                    }

                    barValues[indexOffset] = contrast / 1000;

                    if (baseX == 0) {

                        // The gap to the next target blends the barHeight-scaled length (weight
                        // 256 - factor) with the fixed 2176 gap used at takeoff (weight factor).
                        // At factor 256 the result is exactly the default layout from updateStage.
                        // For barHeight 256 and factor 128: 1856 + 1088 = 2944.
                        bar = 3712 * (barHeight) >> 8;
                        temp = bar * (256 - factor) >> 8;
                        bar = 2176 * (256 - (256 - factor)) >> 8;
                        remainder = temp + bar;

                        barValues[6] = barValues[2] + remainder;
                        baseYLine = barValues[6] + 3200;

                    } else {

                        // The same blend for the second hop, between 4352 * barHeight / 256 and
                        // the fixed 3200 gap that updateStage adds to get baseYLine.
                        bar = 4352 * (barHeight) >> 8;
                        temp = bar * (256 - factor) >> 8;
                        bar = 3200 * (256 - (256 - factor)) >> 8;
                        remainder = temp + bar;

                        baseYLine = barValues[6] + remainder;
                    }

                    // absDelta moves linearly from 3072 at factor 0 to 1024 at factor 256, and
                    // cameraY takes the negated value. For factor 128: 512000 + 1536000 = 2048000,
                    // and dividing by 1000 gives 2048.
                    temp = 1024000 * (256 - (256 - factor)) >> 8;
                    remainder = 3072000 * (256 - factor) >> 8;
                    temp += remainder;
                    remainder = temp / 1000;

                    absDelta = remainder;
                    cameraY = -remainder;

                    barValues[indexOffset + 1] = 1;
                    // The grade is 5 - factor / 60, floored at 1. Factor 0 gives 5, 120 gives 3
                    // and 256 gives 1. Grades 3 and below vibrate.
                    barValues[indexOffset + 3] = 5 - (factor / 60);

                    if (barValues[indexOffset + 3] < 1) {
                        barValues[indexOffset + 3] = 1;
                    }

                    if (barValues[indexOffset + 3] <= 3) {
                        vibrate(50);
                    }

                    ++baseX;

                    playEffect(20, 128, 1);
                }


                break;

            case 6:

                if (matchesKey(key, 196627)) {

                    // This divides in a different order than updateStage, so integer truncation
                    // can give a different level for the same baseYLine.
                    int value2 = (baseYLine - 20513);
                    int bound2 = (value2 * 100) / 256 * 2;
                    int dist2Factor = bound2 / 5;
                    int dist2Normalized = dist2Factor;

                    statusText = formatScore(dist2Normalized, false);
                    recordResult(dist2Normalized, scoreFromLevel(dist2Normalized));
                    setScreen(5);

                    highScore = 128;
                }
        }

    }

    /**
     * This is piecewise linear around level 1690 / score 200, and level 1350 maps to 0. Example:
     * 1790 gives 100 * 36 / 100 + 200 = 236. Just below the break, 1689 gives 196, so the two
     * pieces do not meet exactly.
     */
    private static int scoreFromLevel(int level) {

        if (level < 1690) {
            return (level - 1350) * 58 / 100;
        }

        return (level - 1690) * 36 / 100 + 200;
    }

    /**
     * This is the inverse of scoreFromLevel. The nextRandom() % 100 term adds hundredths before
     * the divide, spreading levels that share a score. Example: 236 gives 1690 + (3600 + r) / 36,
     * which is 1790 for r below 36.
     */
    private static int levelFromScore(int score) {

        if (score >= 200) {
            return 1690 + ((score - 200) * 100 + nextRandom() % 100) / 36;
        }

        return 1350 + (score * 100 + nextRandom() % 100) / 58;
    }

    private static void prepareMenu() {

        listStart = 0;

        if (inGame) {

            if (screenId == 10) {
                bandCount = 0;
            } else {
                bandCount = gameMode;
            }
        }

        if (!inGame || screenId == 8 || screenId == 10) {

            loadScores(bandCount);
        }

        cycleTick = 0;

        if (screenId == 8 || screenId == 10 || screenId == 13 || screenId == 7 || screenId == 9 || screenId == 11) {

            int startIndex = 0;

            if (screenId == 8 || screenId == 10) {

                startIndex = enemyFrame[0];

                for (int index = 1; index < bossMaxHp; index++) {

                    if (enemyFrame[index] != -1 && enemyFrame[index] < startIndex) {
                        startIndex = enemyFrame[index];
                    }
                }

            } else {

                // This picks the first unlocked slot in packetBuffer order. It stays 0 if all of
                // them are locked.
                for (int index = 0; index < 6; index++) {
                    if (!slots[packetBuffer[index]].locked) {
                        startIndex = index;
                        break;
                    }
                }
            }

            // scroll so that the first relevant row is at the top
            cycleTick += startIndex * ((getFontHeight(0) * 3 >> 1) * 2 + 3) << 8;

        }
    }

    private static void drawMenu2() {

        boolean customList = false;

        if (!inGame || screenId == 10 || screenId == 8) {
            customList = true;
        }

        int maxItems = customList ? 10 : 6;

        // list rows are (getFontHeight(0) * 3 >> 1) * 2 + 3 pixels high
        int visibleCount = (159 - getFontHeight(1024) - 22) / ((getFontHeight(0) * 3 >> 1) * 2 + 3);
        // maxOffset is the full list height minus the visible height. Example: a 120-pixel area
        // with 39-pixel rows and 10 items gives visibleCount 3, then 7 * 39 - 3 = 270 = 390 - 120.
        // It is negative when the list fits.
        int maxOffset = ((maxItems - visibleCount) * ((getFontHeight(0) * 3 >> 1) * 2 + 3));

        maxOffset -= (159 - getFontHeight(1024) - 22) - visibleCount * ((getFontHeight(0) * 3 >> 1) * 2 + 3);

        maxOffset <<= 8;

        if (isKeyDown(131098)) {
            // Scrolling moves frameTime << 5 in 8.8 fixed point, which is frameTime / 8 pixels per
            // frame.
            cycleTick -= (frameTime << 5);
        }

        if (isKeyDown(131100)) {
            cycleTick += (frameTime << 5);
        }

        if (cycleTick >= maxOffset) {
            cycleTick = maxOffset;
        }

        // The zero clamp must come after the maxOffset clamp. When maxOffset is negative, the list
        // then stays at the top instead of scrolling to a negative offset.
        if (cycleTick < 0) {
            cycleTick = 0;
        }

        String title;

        int yPos = 14;

        String itemTitle;
        int elementColor;
        int elementIcon;
        String elementExtra;

        if (screenId == 11) {

            title = labels[72];

        } else if (screenId == 9) {

            title = labels[71];

        } else if (screenId == 13) {

            title = labels[78];
            title = replacePlaceholder(title, new StringBuffer().append(attempts).toString(), 1);
            yPos += bandCount;

        } else if (screenId == 7) {

            title = labels[79];
            yPos += bandCount;

        } else if (screenId == 8) {

            title = labels[80];
            yPos += bandCount;

        } else if (screenId == 10) {

            title = labels[80];

        } else {

            title = labels[47 + bandCount];
            yPos += bandCount;

        }

        int titleOffset = 22 - (cycleTick >> 8);

        // Rows lying entirely above the title area are skipped without drawing.
        for (int itemIndex = listStart; titleOffset < (159 - getFontHeight(1024)) && itemIndex < maxItems; ) {

            if (titleOffset <= (22 - ((getFontHeight(0) * 3 >> 1) * 2 + 3))) {
                titleOffset += ((getFontHeight(0) * 3 >> 1) * 2 + 3);
                itemIndex++;
                continue;
            }

            // In-game lists go through packetBuffer to map the display row to a slot.
            int slot = itemIndex;

            if (inGame && customList == false) {
                slot = packetBuffer[itemIndex];
            }

            // enemyTypes is read in bands of ten: 0-9 values, 10-19 shown numbers, 20-29 an icon
            // index in the top byte and a colour in the low 24 bits, and 30 and up timestamps.
            int number = customList ? enemyTypes[itemIndex + 10] : (itemIndex + 1);
            itemTitle = new StringBuffer().append(number).toString();

            String item2 = customList ? dialogLines[itemIndex] : slots[slot].label;

            itemTitle = replacePlaceholders(labels[58],
                    new String[]{itemTitle, item2});

            elementColor = -1;
            elementExtra = null;

            if (!inGame || screenId == 8 || screenId == 10) {
                elementIcon = 19 + ((enemyTypes[itemIndex + 20] >> 24) & 0xFF);
            } else {
                elementIcon = 19 + slots[slot].size;
            }

            if (!inGame || screenId == 8 || screenId == 10) {

                elementColor = enemyTypes[itemIndex + 20] & 0xFFFFFF;

                if (bandCount == 0) {
                    elementColor = enemyTypes[itemIndex];
                    // This branch runs only for custom lists, where slot equals itemIndex.
                    int time = enemyTypes[slot + 30];

                    splitTimestamp(time);

                    if (lastPressed == -1) {
                        // The zone offset is computed once from the first timestamp, with -1
                        // meaning unset, and reused for every row. getOffset takes a 0-based month
                        // and milliseconds within the day, and its result is turned into seconds.
                        lastPressed = TimeZone.getDefault().getOffset(1, clockYear, bonusStep - 1, clockDay, 1, clockSeconds * 1000) / 1000;
                    }

                    splitTimestamp(time + lastPressed);
                    elementExtra = formatTime(labels[25]);

                } else if (bandCount == 1) {
                    elementExtra = formatScore(-enemyTypes[itemIndex], true);
                } else {
                    elementExtra = formatScore(enemyTypes[itemIndex], false);
                }

            } else {

                switch (screenId) {
                    default:
                        break;

                    case 7:
                    case 13:

                        elementColor = slots[slot].accent;

                        if (gameMode == 1) {
                            elementExtra = formatScore(-slots[slot].offset, true);
                        } else {
                            elementExtra = formatScore(slots[slot].offset, false);
                        }

                        break;

                    case 9:
                    case 11:

                        elementColor = slots[slot].icon;
                }
            }

            int titleColor = 8355711;

            if ((screenId == 13 || screenId == 7 || screenId == 9 || screenId == 11) && (slot >= bossMaxHp)) {
                titleColor = 12566463;
            }

            if (screenId == 8 || screenId == 10) {

                for (int bossIndex = 0; bossIndex < bossMaxHp; bossIndex++) {

                    if (enemyFrame[bossIndex] == itemIndex && blinkState == true) {
                        titleColor = 16754944;
                    }
                }

            }

            drawLabelRow(itemTitle, titleColor, elementIcon, elementColor, elementExtra, titleOffset);

            if (itemIndex == 0) {
                drawDivider(titleOffset - 3, true);
            }

            titleOffset += ((getFontHeight(0) * 3 >> 1) * 2 + 3);

            itemIndex++;

            if ((customList != false && itemIndex == 10) || (customList == false && itemIndex == 6)) {
                drawDivider(titleOffset, false);
            }
        }

        if (titleOffset < (159 - getFontHeight(1024))) {
            graphics.setColor(16777215);
            graphics.fillRect(0, titleOffset, 128, (159 - getFontHeight(1024)) - titleOffset);
        }

        drawTitle(yPos, title, false);

        if (!inGame) {
            if (blinkState) {
                drawSprite(35, 0, 80, 6, 4);
                drawSprite(35, 128, 80, 10, 0);
            }
        }

        graphics.setColor(screenId == 9 ? 12566463 : 16754944);
        drawHorizontalLine(0, (159 - getFontHeight(1024)) - 4, 128);
        graphics.setColor(16777215);
        drawHorizontalLine(0, ((159 - getFontHeight(1024)) - 4) + 1, 128);
        graphics.setColor(8355711);
        drawHorizontalLine(0, ((159 - getFontHeight(1024)) - 4) + 2, 128);
        graphics.setColor(12566463);

        graphics.setColor(12566463);
        graphics.fillRect(0, ((159 - getFontHeight(1024)) - 4) + 3, 128, 160 - ((159 - getFontHeight(1024)) - 4) - 3);

        boolean up = false;
        if (cycleTick > 0) {
            up = true;
        }
        boolean down = false;
        if (cycleTick < maxOffset) {
            down = true;
        }

        drawUpDownArrows(up, down);

    }

    private static void handleMenuKeys(int key) {

        if (matchesKey(key, 13)) {

            activateItem(14, 1);

        } else if (matchesKey(key, 131094)) {

            // bandCount wraps within 0..4, so labels[47 + bandCount] stays within 47..51.
            if (--bandCount < 0) {
                bandCount = 4;
            }

            prepareMenu();

        } else if (matchesKey(key, 131096)) {

            if (++bandCount >= 5) {
                bandCount = 0;
            }

            prepareMenu();

        }

    }

    private static String getTag() {
        return "MrG";
    }

    private static int bonusScore(int index, int count) {
        switch (index) {
            case 0:
                return 940 - count * 43;
            case 1:
                return -(9770 + count * 230);
            case 2:
                return 8674 - count * 213;
            case 3:
                return 1829 - count * 27;
            case 4:
                return 9848 - count * 247;
            default:
                return 0;
        }
    }

    private static int bonusColor(int index, int count) {
        int value = 0;
        switch (index) {
            case 1:
                value = depthToPitch(9770 + count * 230);
                break;
            case 2:
                value = valueToScore(8674 - count * 213);
                break;
            case 3:
                value = scoreFromLevel(1829 - count * 27);
                break;
            case 4:
                value = scaleToIndex(9848 - count * 247);
                break;
            default:
                break;
        }
        return value | 0xf000000;
    }

    private static void saveState2() {

        // Only difficulties 1 and 2 are saved.
        if (!(difficulty == 2 || difficulty == 1)) {
            return;
        }

        byte[] data;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeInt(bossMaxHp);
            // gameMode is stored minus one. loadState2 keeps the stored value as is, and its own
            // checks add 1 back.
            dataOut.writeInt(gameMode - 1);
            dataOut.writeInt(difficulty);
            dataOut.writeInt(currentIndex);
            dataOut.writeInt(attempts);
            dataOut.writeInt(screenId);
            dataOut.writeInt(explosionCount);
            dataOut.writeInt(bestScore);
            dataOut.writeBoolean(playerAlive);
            dataOut.writeInt(frameIndex);
            dataOut.writeBoolean(bossEnraged);

            for (byte i = 0; i < 6; i++) {

                Slot slot = slots[i];

                dataOut.writeUTF(slot.label);
                dataOut.writeInt(slot.icon);
                dataOut.writeInt(slot.accent);
                dataOut.writeInt(slot.offset);
                dataOut.writeInt(slot.size);

                // The score is written only for slots at bossMaxHp and above. loadState2 must read
                // the fields in exactly this order and under the same condition.
                if (i >= bossMaxHp) {
                    dataOut.writeInt(slot.score);
                }

                dataOut.writeInt(enemyHp[i]);
                dataOut.writeInt(enemyY[i]);
            }

            // Level results are saved for every mode except 1; mode 1 writes the track table
            // instead.
            int count = gameMode == 1 ? 0 : 6;
            if (count != 0) {

                for (byte i = 0; i < 6; i++) {
                    dataOut.writeInt(enemyX[i]);
                }

            } else {

                writeTrackTable();
            }

            data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;

            writeRecordStore("brokk", data);

            setItemEntry(25, 3, 1);
            setItemEntry(26, 3, 1);

        } catch (Exception ex) {
        }

    }

    private static void loadState2() {

        byte[] data;
        int index = 0;

        if ((data = (readRecordStore("brokk"))) == null) {
            return;
        }

        shortTable[379] = 0;

        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);

            bossMaxHp = dataIn.readInt();
            gameMode = dataIn.readInt();
            difficulty = dataIn.readInt();
            currentIndex = dataIn.readInt();
            attempts = dataIn.readInt();
            screenId = dataIn.readInt();
            explosionCount = dataIn.readInt();
            bestScore = dataIn.readInt();
            playerAlive = dataIn.readBoolean();
            frameIndex = dataIn.readInt();
            bossEnraged = dataIn.readBoolean();

            for (index = 0; index < 6; index++) {

                Slot slot;

                slot = slots[index];

                slot.label = dataIn.readUTF();
                slot.icon = dataIn.readInt();
                slot.accent = dataIn.readInt();
                slot.offset = dataIn.readInt();
                slot.size = dataIn.readInt();

                if (index >= bossMaxHp) {
                    slot.locked = true;
                    slot.score = dataIn.readInt();
                }

                enemyHp[index] = dataIn.readInt();
                enemyY[index] = dataIn.readInt();
            }

            int count = gameMode + 1 == 1 ? 0 : 6;
            if (count != 0) {

                for (index = 0; index < 6; index++) {
                    enemyX[index] = dataIn.readInt();
                }

            } else {

                readTrackTable();
            }

            byteIn = null;
            dataIn = null;

        } catch (Exception ex) {
        }

        if (screenId == 1) {
            playerAlive = false;
            loadScores(gameMode + 1);
            bestScore = enemyTypes[0];
        }

        // A save made on screen 4 clears the current slot's entries and resumes at screen 5.
        if (screenId == 4) {
            statusText = "";

            enemyHp[currentIndex] = 0;
            enemyY[currentIndex] = 0;

            screenId = 5;
        }

        // Resuming on screen 14 makes updateStage generate the remaining results again, starting
        // at bossMaxHp.
        if (screenId == 14) {
            finished = true;
            currentIndex = bossMaxHp;
        }

        if (screenId == 13 || screenId == 7) {
            enterScreen(1);
        }

        if (screenId == 9 || screenId == 11 || screenId == 12) {
            enterScreen(2);
        }

    }


    /**
     * Creates an instance of directly rendered display.
     */
    public GameScreen() {
        super(false);
    }

    public GameScreen(GameShell scene) {
        super(false);
        currentScene = scene;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

}
