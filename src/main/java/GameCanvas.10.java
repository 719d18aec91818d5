/*
 * Holds all game state in static fields and drives the in-play event, the ranked lists and the
 * save slot on a full-screen canvas. updatePhase2 runs once per frame and moves a state machine (0
 * to 6) through a timed run-up, a break point and two timed marks; handlePhaseKey reacts to keys
 * for the same states, and both read and write the same static fields. layoutItems resets
 * scrolling and selection before paintMenu draws a scrolling table, and handleMenuKey cycles its
 * tabs. saveState writes progress to the "brokk" blob, and loadState must read the fields back in
 * exactly the same order before applying screen-specific fixups.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] palettes;
    public static short[][] spriteData = new short[142][];
    public static boolean[] flags;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int currentIndex = -1;
    public static Graphics bufferGraphics = null;
    public static int counter = 0;
    public static int tickDelta;
    public static boolean mode;
    public static boolean dirty;
    public static int[] dropTimes = new int[4];
    public static short[] entryTable;
    public static boolean active = true;
    public static long startTime = 0L;
    public static String[] labels = new String[98];
    public static Graphics renderer;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inMenu2;
    public static GameMidlet gameState;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static Object lock = new Object();
    public static boolean muted;
    public static boolean displayEnabled;
    public static boolean gameHasPaused;
    public static boolean gameScreenActive;
    public static int level;
    public static String currentText;
    /**
     * Eight key-state entries; nothing shown here reads them directly.
     */
    public static int[] keyStates = new int[8];
    public static int listLength;
    public static int filledSlots;
    public static int selection;
    public static int[] heights;
    public static String[] itemNames;
    public static int rowCount;
    public static int scoreCount;
    /**
     * One hundred message strings, separate from the 98 labels used as templates and titles below.
     */
    public static String[] messages = new String[100];
    public static int clockSeconds;
    public static int clockStep;
    public static int clockDay;
    public static int clockYear;
    public static boolean loopMode;
    public static int frameDelta;
    public static int screenId;
    public static int crashCount;
    public static int horizonY;
    /**
     * Six slots, matching the fixed loops of 6 in the save, load and list code.
     */
    public static Slot[] slots;
    public static byte[] config;
    /**
     * Per-slot results, indexed by column 0 to 5; the screen 14 branch fills the unplayed columns.
     */
    public static int[] columnOffsets;
    public static int[] bestTimes;
    public static int[] pendingBonus;
    public static int[] ranks;
    public static int menuIndex;
    public static int force;
    public static boolean exitRequested;
    public static int bestDistance;
    public static boolean hasSave2;
    public static int saveVersion;
    public static boolean crashed;
    public static int difficulty2;
    public static int activeColumn;
    public static int bonus2;
    public static int crashReason;
    public static String message;
    /**
     * Set to buttonMap when the remaining slots are auto-scored; gradientCount is then half its
     * length.
     */
    public static int[] activeTrack;
    public static int gradientCount;
    public static boolean crashed3;
    public static boolean drawn;
    public static boolean extraBonusUsed;
    public static boolean clearedStage;
    public static boolean inMenu;
    public static boolean crashed2;
    public static boolean bonusActive;
    public static boolean leanRight;
    public static int state;
    /**
     * Accumulates frameDelta each frame and is reset at most state changes, so each state measures
     * its own elapsed time.
     */
    public static int elapsed2;
    public static int osc;
    /**
     * Position scaled by 1000; updatePhase2 and handlePhaseKey divide it by 1000 to compare
     * against marks.
     */
    public static int countdown;
    public static int deadline;
    public static int accel;
    public static int balanceTarget;
    public static int aimX;
    public static int breakPosition;
    public static int difficultyOffset;
    public static int delay;
    public static int bandWidth;
    public static int centerX;
    public static int baseY;
    public static int carX;
    public static int adjustedHit;
    public static int cameraDrop;
    public static int[] buttonMap;
    /**
     * Groups of four per mark, starting at index centerX << 2: +0 hit position, +1 done flag, +2
     * mark position, +3 grade; checkpoints[6] is the second mark's position.
     */
    public static int[] checkpoints;
    public static int per;
    public static int amplitude;
    public static int offset;
    public static boolean foulCalled;
    public static int playerX;
    public static int destination;
    public static int aimY;
    public static int lastTick;
    public static int posStep;
    /**
     * List scroll offset in 8.8 fixed point; paintMenu shifts it right by 8 to get pixels.
     */
    public static int frames2;

    public static final void updatePhase2() {
        // Taken before this frame's countdown change, so state 2 and 5 decisions use last frame's
        // position.
        int position = countdown / 1000;
        elapsed2 += frameDelta;
        if (screenId == 14) {
            // Оставшиеся участники получают результат без игры
            if (crashed) {
                for (int slot = filledSlots; slot < 6; slot++) {
                    int limit = calcSpeedLimit(slots[slot].target + randomNonNegative() % 20);
                    activeColumn = slot;
                    columnOffsets[slot] = limit;
                    message = formatValue(limit, false);
                    setResult(limit, computeYOffset(limit));
                }
                // One less than filledSlots, because the inMenu block below runs in this same call
                // and increments it first.
                activeColumn = filledSlots - 1;
                inMenu = true;
                crashed = false;
                activeTrack = buttonMap;
                gradientCount = activeTrack.length / 2;
            }
            if (inMenu) {
                activeColumn++;
                // Past the sixth column, the list screen 13 takes over.
                if (activeColumn == 6) {
                    setScreen(13);
                    return;
                }
                inMenu = false;
                clearedStage = false;
                cameraDrop = 10000;
                elapsed2 = 0;
                // Maps a column result r to a position: r=100 gives 100*5/2*256/100 = 640, so
                // baseY = 21153; state 5 maps 640 back to 100, but an odd r loses one (33 becomes
                // 209, which maps back to 32).
                baseY = 20513 + columnOffsets[activeColumn] * 5 / 2 * 256 / 100;
                prepareRound();
                // The previous destination becomes the start value and the new column result the
                // target.
                playerX = destination;
                destination = columnOffsets[activeColumn];
            }
            return;
        }
        switch (state) {
            case 0:
                // Waits until elapsed2 passes 10000 unless screenId is 4, then moves to state 1,
                // where only a key press in handlePhaseKey advances.
                if (elapsed2 <= 10000 && screenId != 4) {
                    break;
                }
                delay = 0;
                elapsed2 = 0;
                state = 1;
                break;
            case 1:
                break;
            case 2:
                countdown += consumeBudget(elapsed2);
                // osc is latched once, when position first reaches 17920; handlePhaseKey stops
                // recording taps at the same point.
                if (position >= 17920 && osc == 0) {
                    osc = per;
                }
                // This check follows the latch in the same call, so osc is set before aimX uses it
                // even if position jumps past both thresholds in one frame.
                if (position >= 19968) {
                    state = 3;
                    elapsed2 = 0;
                    deadline = 32768;
                    accel = 9216;
                    balanceTarget = 9216;
                    breakPosition = 0;
                    // Resets countdown to exactly position 19968, which drops any overshoot from
                    // this frame.
                    countdown = 19968000;
                    // With osc = 1024000 the correction is zero and aimX is 450000.
                    aimX = 450000 + (osc - 1024000) / 15;
                }
                return;
            case 3:
                if (!drawn) {
                    // The break happens once deadline reaches 65536; until then
                    // advanceState(frameDelta) runs each frame.
                    if (deadline >= 65536) {
                        accel = -accel;
                        breakPosition = position;
                        adjustedHit = 1792 + per / 3000;
                        int width = 210 + (osc / 1000 - 1024) / 24 - (20513 - breakPosition) / 4;
                        // Clamps width to 220..275: 300 gives 275, 200 gives 220.
                        bandWidth = (width < 275 ? width : 275) < 220 ? 220
                                : width < 275 ? width : 275;
                        int speed;
                        lastTick = -(speed = adjustedHit);
                        posStep = speed;
                        // Scales the speed to 6/20 + 1/2 of itself: 2000 becomes 600 + 1000 =
                        // 1600.
                        adjustedHit = adjustedHit * 6 / 20 + adjustedHit / 2;
                        drawn = true;
                        // Records when the break happened, so the state change below waits 200
                        // more units of elapsed2.
                        difficultyOffset = elapsed2;
                        // The first mark moves back one unit for each unit the break fell short of
                        // 20513, then back by adjustedHit/72.
                        checkpoints[2] = 24064 - (20513 - breakPosition) - adjustedHit / 72;
                        checkpoints[6] = checkpoints[2] + 2176;
                        baseY = checkpoints[6] + 3200;
                        deadline = 65536;
                        startTransition(1);
                        return;
                    }
                    advanceState(frameDelta);
                }
                // Applies the boost automatically once past 20513000 if the key path in
                // handlePhaseKey has not already used it.
                if (!extraBonusUsed && countdown > 20513000) {
                    balanceTarget *= 20;
                    extraBonusUsed = true;
                }
                if (elapsed2 > difficultyOffset + 200) {
                    elapsed2 = 0;
                    if (leanRight) {
                        state = 4;
                    } else {
                        state = 5;
                        carX = 0;
                    }
                }
                return;
            case 4:
                // foulCalled makes the foul result, tone and screen change happen only once.
                if (bonusActive && !foulCalled) {
                    foulCalled = true;
                    playTone(26, 120, 1);
                    message = "Foul";
                    setResult(0, 0);
                    setScreen(5);
                }
                return;
            case 5:
                // Up to baseY it moves at full adjustedHit rate; beyond it, after 350 units, it
                // moves at half rate.
                if (position <= baseY) {
                    countdown += adjustedHit * frameDelta;
                    carX = computeShadeLevel();
                } else {
                    if (elapsed2 > 350) {
                        countdown += adjustedHit * frameDelta / 2;
                    }
                    carX = 0;
                }
                // A mark passed by more than 384 position units without a tap is closed with grade
                // 1, the lowest grade handlePhaseKey can give.
                if (centerX < 2
                        && checkpoints[(centerX << 2) + 1] == 0
                        && countdown > checkpoints[(centerX << 2) + 2] * 1000 + 384000) {
                    checkpoints[(centerX << 2) + 3] = 1;
                    checkpoints[(centerX << 2) + 1] = 1;
                    centerX++;
                    playTone(21, 120, 1);
                }
                // The first crossing of baseY starts a 700-unit wait, then the result is converted
                // with the inverse of the screen 14 mapping.
                if (!crashed2 && countdown > baseY * 1000) {
                    crashed2 = true;
                    elapsed2 = 0;
                    startTransition(1);
                }
                if (crashed2 && elapsed2 > 700) {
                    playerX = destination;
                    destination = ((baseY - 20513) << 1) / 5 * 100 >> 8;
                    state = 6;
                    elapsed2 = 0;
                    cameraDrop = 10000;
                }
                return;
            case 6:
                {
                    // Same conversion as in state 5: baseY 21153 gives 640*2/5*100/256 = 100.
                    int newDistance = (baseY - 20513) * 2 / 5 * 100 / 256;
                    // crashed3 limits the new-best message to one per run, and crashCount 3
                    // suppresses it.
                    if (!crashed3 && crashCount != 3 && newDistance > bestDistance) {
                        showMessage(labels[91]);
                        playTone(5, 160, 1);
                        crashed3 = true;
                        bestDistance = newDistance;
                    }
                    if (elapsed2 > 2000) {
                        message = formatValue(newDistance, false);
                        setResult(newDistance, computeYOffset(newDistance));
                        setScreen(5);
                        cameraDrop = 10000;
                    }
                }
            default:
                return;
        }
    }

    public static final void handlePhaseKey(int key) {
        switch (state) {
            case 1:
                {
                    // In state 1, only keys 72 and 74 start the run; the tap is recorded with
                    // elapsed2 already reset to 0.
                    boolean leftHit = keyMatches(key, 72);
                    boolean rightHit = keyMatches(key, 74);
                    if (leftHit || rightHit) {
                        state = 2;
                        elapsed2 = 0;
                        recordTap(elapsed2, leftHit, rightHit);
                        message = "Foul";
                    }
                    return;
                }
            case 2:
                {
                    boolean leftHit = keyMatches(key, 72);
                    boolean rightHit = keyMatches(key, 74);
                    // Taps count only before position 17920, the point where updatePhase2 latches
                    // osc.
                    if (countdown < 17920000 && (leftHit || rightHit)) {
                        recordTap(elapsed2, leftHit, rightHit);
                    }
                    return;
                }
            case 3:
                // Works only before the break and only once; it shares extraBonusUsed with the
                // automatic boost in updatePhase2.
                if (!extraBonusUsed && !drawn && keyMatches(key, 131083)) {
                    balanceTarget *= 20;
                    advanceState(154);
                    extraBonusUsed = true;
                    clearKeyQueue();
                }
                return;
            case 4:
                if (keyMatches(key, 131083)) {
                    message = "Foul";
                    setResult(0, 0);
                    elapsed2 = 0;
                    setScreen(5);
                }
                return;
            case 5:
                if (keyMatches(key, 131083)) {
                    // Only two marks exist, so taps after both are closed are ignored.
                    if (centerX > 1) {
                        return;
                    }
                    // Точность нажатия относительно отметки, не больше 256
                    int accuracy;
                    if ((accuracy = absValue(countdown / 1000 - checkpoints[(centerX << 2) + 2] - adjustedHit / 72)) > 256) {
                        accuracy = 256;
                    }
                    // A tap 256 or more units off an open mark is ignored entirely.
                    if (accuracy == 256 && checkpoints[(centerX << 2) + 1] == 0) {
                        return;
                    }
                    if (checkpoints[(centerX << 2) + 1] == 0 && accuracy < 500) {
                        checkpoints[centerX << 2] = countdown / 1000;
                        if (centerX == 0) {
                            // The first term is used at perfect timing and the second at the
                            // worst: with bandWidth 256, accuracy 0 gives 3712; accuracy 128 gives
                            // 1856 + 1088 = 2944.
                            int extra = ((3712 * bandWidth >> 8) * (256 - accuracy) >> 8) + (2176 * (256 - (256 - accuracy)) >> 8);
                            checkpoints[6] = checkpoints[2] + extra;
                            baseY = checkpoints[6] + 3200;
                        } else {
                            int extra = ((4352 * bandWidth >> 8) * (256 - accuracy) >> 8) + (3200 * (256 - (256 - accuracy)) >> 8);
                            baseY = checkpoints[6] + extra;
                        }
                        int speed;
                        // Speed runs from 3072 at accuracy 0 toward 1024 as accuracy nears 256;
                        // lastTick gets its negative.
                        lastTick = -(speed = ((3072000 * (256 - accuracy) >> 8) + (1024000 * (256 - (256 - accuracy)) >> 8)) / 1000);
                        posStep = speed;
                        checkpoints[(centerX << 2) + 1] = 1;
                        int grade = 1;
                        // Grade 5 for accuracy 0..59, 4 for 60..119, 3 for 120..179, 2 for
                        // 180..239 and 1 for 240..255.
                        if (5 - accuracy / 60 >= 1) {
                            grade = 5 - accuracy / 60;
                        }
                        checkpoints[(centerX << 2) + 3] = grade;
                        if (checkpoints[(centerX << 2) + 3] <= 3) {
                            startTransition(1);
                        }
                        centerX++;
                    }
                }
                return;
            case 6:
                // The key skips the 2000-unit wait in updatePhase2, with cameraDrop set to 128
                // instead of 10000.
                if (keyMatches(key, 131083)) {
                    int newDistance;
                    message = formatValue(newDistance = (baseY - 20513) * 100 / 256 * 2 / 5, false);
                    setResult(newDistance, computeYOffset(newDistance));
                    setScreen(5);
                    cameraDrop = 128;
                }
                break;
            default:
                break;
        }
    }

    public static final void layoutItems() {
        // The list always starts drawing from row 0.
        force = 0;
        if (inMenu2) {
            if (screenId == 10) {
                menuIndex = 0;
            } else {
                menuIndex = difficulty2;
            }
        }
        // Score tables are reloaded for the current tab, except on slot lists inside inMenu2.
        if (!inMenu2 || screenId == 8 || screenId == 10) {
            loadScores(menuIndex);
        }
        // Scroll resets to the top, so screens outside the six listed below always open at the
        // first row.
        frames2 = 0;
        if (screenId == 8 || screenId == 10 || screenId == 13 || screenId == 7 || screenId == 9 || screenId == 11) {
            int selected = 0;
            if (screenId != 8 && screenId != 10) {
                for (int i = 0; i < 6; i++) {
                    // Slot screens select the first row whose mapped slot is not filled, or row 0
                    // if all are filled.
                    if (!slots[config[i]].filled) {
                        selected = i;
                        break;
                    }
                }
            } else {
                // Rank screens select the smallest rank held by any filled slot, skipping -1
                // entries.
                selected = ranks[0];
                for (int i = 1; i < filledSlots; i++) {
                    if (ranks[i] != -1 && ranks[i] < selected) {
                        selected = ranks[i];
                    }
                }
            }
            // Прокрутка к выбранной строке
            frames2 += selected * ((cellSize(0) * 3 >> 1) * 2 + 3) << 8;
        }
    }

    public static final void paintMenu() {
        int inList = 0;
        if (!inMenu2 || screenId == 10 || screenId == 8) {
            inList = 1;
        }
        int table = inList;
        int rows = inList != 0 ? 10 : 6;
        // Reduces to rows*rowHeight minus the visible height, in 8.8: with cellSize 8, rowHeight
        // 27 and visible height 42, ten rows give (270 - 42) << 8.
        int listEnd = (rows - (64 - cellSize(0) - 14) / ((cellSize(0) * 3 >> 1) * 2 + 3)) * ((cellSize(0) * 3 >> 1) * 2 + 3)
                - (64 - cellSize(0) - 14 - (64 - cellSize(0) - 14) / ((cellSize(0) * 3 >> 1) * 2 + 3) * ((cellSize(0) * 3 >> 1) * 2 + 3)) << 8;

        if (isKeyHeld(131085)) {
            // Each tick unit scrolls 32/256 of a pixel while the key is held.
            frames2 -= tickDelta << 5;
        }
        if (isKeyHeld(131087)) {
            frames2 += tickDelta << 5;
        }

        // The upper clamp runs first, so a list shorter than the view (negative listEnd) still
        // ends at 0.
        if (frames2 >= listEnd) {
            frames2 = listEnd;
        }
        if (frames2 < 0) {
            frames2 = 0;
        }
        int compX = 9;

        String str;
        if (screenId == 11) {
            str = labels[72];
        } else if (screenId == 9) {
            str = labels[71];
        } else if (screenId == 13) {
            str = formatLabel(
                    labels[78],
                    String.valueOf(bonus2),
                    1);
            compX = 9 + menuIndex;
        } else if (screenId == 7) {
            str = labels[79];
            compX = 9 + menuIndex;
        } else if (screenId == 8) {
            str = labels[80];
            compX = 9 + menuIndex;
        } else if (screenId == 10) {
            str = labels[80];
        } else {
            str = labels[47 + menuIndex];
            compX = 9 + menuIndex;
        }

        int end = force;
        // The first row's y is the top edge at 14, moved up by the scroll in whole pixels.
        int start = 14 - (frames2 >> 8);

        while (start < 64 - cellSize(0) && end < rows) {
            // Rows lying fully above the top edge are skipped without drawing, but still counted.
            if (start <= 14 - ((cellSize(0) * 3 >> 1) * 2 + 3)) {
                start += (cellSize(0) * 3 >> 1) * 2 + 3;
                end++;
                continue;
            }

            int index = end;
            // Slot lists go through config to find the slot for each row; score tables use the row
            // directly.
            if (inMenu2 && table == 0) {
                index = config[end];
            }

            String text = String.valueOf(table != 0 ? heights[end + 10] : end + 1);
            String label = table != 0 ? itemNames[end] : slots[index].label;
            String[] parts = {text, label};
            String topLine = joinLabels(labels[58], parts);

            int right = -1;
            String bottomRightS = null;
            int indent;
            if (inMenu2 && screenId != 8 && screenId != 10) {
                indent = 14 + slots[index].offset;
            } else {
                // Score rows pack the indent into the top byte of heights[end + 20] and the
                // right-hand value into its low 24 bits.
                indent = 14 + (heights[end + 20] >> 24 & 0xff);
            }
            if (inMenu2 && screenId != 8 && screenId != 10) {
                if (screenId != 13 && screenId != 7) {
                    if (screenId == 9 || screenId == 11) {
                        right = slots[index].category;
                    }
                } else {
                    right = slots[index].amount;
                    if (difficulty2 == 1) {
                        // Difficulty 1 shows the negated delta with the true flag, as tab 1 does
                        // for scores.
                        bottomRightS = formatValue(-slots[index].delta, true);
                    } else {
                        bottomRightS = formatValue(slots[index].delta, false);
                    }
                }
            } else {
                right = heights[end + 20] & 0xffffff;
                if (menuIndex == 0) {
                    right = heights[end];
                    // Время записи переводится в местный часовой пояс
                    int time;
                    // Here index equals end, because this branch only runs when the list is a
                    // score table.
                    computeDate(time = heights[index + 30]);
                    // The first computeDate fills the clock fields so TimeZone.getOffset can take
                    // year, month (clockDay - 1), day (clockStep) and milliseconds; its
                    // millisecond result is divided by 1000 and added before the second
                    // computeDate.
                    computeDate(time + TimeZone.getDefault().getOffset(1, clockYear, clockDay - 1, clockStep, 1, clockSeconds * 1000) / 1000);
                    bottomRightS = formatTimestamp(labels[25]);
                } else if (menuIndex == 1) {
                    bottomRightS = formatValue(-heights[end], true);
                } else {
                    bottomRightS = formatValue(heights[end], false);
                }
            }

            int color = 8355711;
            // On slot screens, rows at or past filledSlots get a separate color.
            if ((screenId == 13 || screenId == 7 || screenId == 9 || screenId == 11) && index >= filledSlots) {
                color = 12566463;
            }
            if (screenId == 8 || screenId == 10) {
                for (int i = 0; i < filledSlots; i++) {
                    // On rank screens, with mode set, the row holding any filled slot's rank is
                    // highlighted.
                    if (ranks[i] == end && mode) {
                        color = 16754944;
                    }
                }
            }
            drawListRow(topLine, color, indent, right, bottomRightS, start);

            if (end == 0) {
                drawSeparator(start - 3, true);
            }

            start += (cellSize(0) * 3 >> 1) * 2 + 3;
            end++;

            // Closes the list with a separator after its last row: 10 for tables, 6 for slots.
            if (table != 0 && end == 10
                    || table == 0 && end == 6) {
                drawSeparator(start, false);
            }
        }
        // Clears any space left between the last row and the footer.
        if (start < 64 - cellSize(0)) {
            renderer.setColor(16777215);
            renderer.fillRect(0, start, 96, 64 - cellSize(0) - start);
        }

        drawHeader(compX, str, false);

        if (!inMenu2 && mode) {
            fillPanel(30, 0, 33, 6, 4);
            fillPanel(30, 96, 33, 10, 0);
        }

        renderer.setColor(screenId == 9 ? 12566463 : 16754944);
        drawHorizontalLine(0, 64 - cellSize(0), 96);
        renderer.setColor(16777215);
        drawHorizontalLine(0, 64 - cellSize(0) + 1, 96);
        renderer.setColor(8355711);
        drawHorizontalLine(0, 64 - cellSize(0) + 2, 96);
        renderer.setColor(12566463);
        renderer.setColor(12566463);
        renderer.fillRect(0, 64 - cellSize(0) + 3, 96, 65 - (64 - cellSize(0)) - 3);

        boolean arrowUp = false;
        // Arrows show whether more content lies above or below the current scroll.
        if (frames2 > 0) {
            arrowUp = true;
        }
        boolean arrowDown = false;
        if (frames2 < listEnd) {
            arrowDown = true;
        }
        drawArrows(arrowUp, arrowDown);
    }

    // Переключение вкладок списка
    public static final void handleMenuKey(int key) {
        // Key 13 leaves the list through activateItem; keys 72 and 74 cycle through tabs 0 to 4
        // with wraparound.
        if (keyMatches(key, 13)) {
            activateItem(14, 1);
            return;
        }
        if (keyMatches(key, 72)) {
            if (--menuIndex < 0) {
                menuIndex = 4;
            }
            // Relayout reloads that tab's scores and resets the scroll.
            layoutItems();
            return;
        }
        if (keyMatches(key, 74)) {
            if (++menuIndex >= 5) {
                menuIndex = 0;
            }
            layoutItems();
        }
    }

    public static final String getTitle(int index, int variant) {
        // Both arguments are ignored.
        return "Ace";
    }

    /**
     * Each id gives a linear function of len; id 1 is negated, and unknown ids give 0.
     */
    public static final int getSlotOffset(int id, int len) {
        switch (id) {
            case 0:
                return 940 - len * 43;
            case 1:
                return -(9770 + len * 230);
            case 2:
                return 8674 - len * 213;
            case 3:
                return 1829 - len * 27;
            case 4:
                return 9848 - len * 247;
            default:
                return 0;
        }
    }

    /**
     * Passes the same linear values as getSlotOffset, but positive for id 1, through a per-id
     * converter, then sets bits 24 to 27; ids 0 and unknown return only those bits.
     */
    public static final int getSlotColor(int id, int len) {
        int c = 0;
        switch (id) {
            case 1:
                c = scoreFromTime(9770 + len * 230);
                break;
            case 2:
                c = valueToBar(8674 - len * 213);
                break;
            case 3:
                c = computeYOffset(1829 - len * 27);
                break;
            case 4:
                c = pixelToAngle(9848 - len * 247);
                break;
            default:
                break;
        }
        return c | 0xF000000;
    }

    // СОХРАНЕНИЕ / ЗАГРУЗКА ПРОГРЕССА
    // ====================================================
    public static final void saveState() {
        // Only crashCount values 1 and 2 produce a save.
        if (crashCount != 2 && crashCount != 1) {
            return;
        }

        try {
            byteOut = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(byteOut);

            saveOut.writeInt(filledSlots);
            // Stored minus one; loadState reads it back raw, so after loading difficulty2 holds
            // the saved value less one.
            saveOut.writeInt(difficulty2 - 1);
            saveOut.writeInt(crashCount);
            saveOut.writeInt(activeColumn);
            saveOut.writeInt(bonus2);
            saveOut.writeInt(screenId);
            saveOut.writeInt(horizonY);
            saveOut.writeInt(bestDistance);
            saveOut.writeBoolean(hasSave2);
            saveOut.writeInt(saveVersion);
            saveOut.writeBoolean(exitRequested);

            // слоты
            for (int i = 0; i < 6; i++) {
                Slot s = slots[i];
                saveOut.writeUTF(s.label);
                saveOut.writeInt(s.category);
                saveOut.writeInt(s.amount);
                saveOut.writeInt(s.delta);
                saveOut.writeInt(s.offset);
                // Targets are written only for slots at or past filledSlots; loadState uses the
                // same test, so both sides must agree on filledSlots.
                if (i >= filledSlots) {
                    saveOut.writeInt(s.target);
                }
                saveOut.writeInt(pendingBonus[i]);
                saveOut.writeInt(bestTimes[i]);
            }

            // очки
            if (difficulty2 != 1) {
                for (int i = 0; i < 6; i++) {
                    saveOut.writeInt(columnOffsets[i]);
                }
            } else {
                saveScores();
            }

            byte[] data = byteOut.toByteArray();
            byteOut = null;
            saveOut = null;

            // Any exception skips both the blob write and the two script entries.
            writeBlob("brokk", data);
            setScriptEntry(25, 3, 1);
            setScriptEntry(26, 3, 1);
        } catch (Exception ex) {
            return;
        }
    }

    public static final void loadState() {
        byte[] raw;
        if ((raw = readBlob("brokk")) == null) {
            return;
        }

        // Runs only when a blob exists, before any field is parsed.
        entryTable[196] = 0;

        try {
            byteIn = new ByteArrayInputStream(raw);
            dataIn = new DataInputStream(byteIn);

            // Must follow the exact write order in saveState; an exception partway leaves earlier
            // fields updated and still runs the fixups below.
            filledSlots = dataIn.readInt();
            difficulty2 = dataIn.readInt();
            crashCount = dataIn.readInt();
            activeColumn = dataIn.readInt();
            bonus2 = dataIn.readInt();
            screenId = dataIn.readInt();
            horizonY = dataIn.readInt();
            bestDistance = dataIn.readInt();
            hasSave2 = dataIn.readBoolean();
            saveVersion = dataIn.readInt();
            exitRequested = dataIn.readBoolean();

            for (int i = 0; i < 6; i++) {
                Slot s = slots[i];
                s.label = dataIn.readUTF();
                s.category = dataIn.readInt();
                s.amount = dataIn.readInt();
                s.delta = dataIn.readInt();
                s.offset = dataIn.readInt();
                if (i >= filledSlots) {
                    // Slots stored with a target are marked filled as they are read.
                    s.filled = true;
                    s.target = dataIn.readInt();
                }
                pendingBonus[i] = dataIn.readInt();
                bestTimes[i] = dataIn.readInt();
            }

            // Читаем очки соответствующую секцию
            if ((difficulty2 + 1) != 1) {
                for (int i = 0; i < 6; i++) {
                    columnOffsets[i] = dataIn.readInt();
                }
            } else {
                restoreScores();
            }

            byteIn = null;
            dataIn = null;
        } catch (Exception ex) {
        }

        // Корректировки состояния после загрузки
        if (screenId == 1) {
            hasSave2 = false;
            // difficulty2 + 1 undoes the minus one applied when saving.
            loadScores(difficulty2 + 1);
            bestDistance = heights[0];
        }
        if (screenId == 4) {
            // A save made mid-run restarts that column: its bonus and time are cleared and play
            // returns to screen 5.
            message = "";
            pendingBonus[activeColumn] = 0;
            bestTimes[activeColumn] = 0;
            screenId = 5;
        }
        if (screenId == 14) {
            // Restores the condition that makes updatePhase2 auto-score the remaining slots on its
            // next call.
            crashed = true;
            activeColumn = filledSlots;
        }
        if (screenId == 13 || screenId == 7) {
            setPhase(1);
        }
        if (screenId == 9 || screenId == 11 || screenId == 12) {
            setPhase(2);
        }
    }

    /**
     * Leaves all static state as declared.
     */
    public GameCanvas() {}

    public GameCanvas(GameMidlet midlet) {
        gameState = midlet;
        instance = this;
        // The thread is created with this canvas as its Runnable but is not started here.
        gameThread = new Thread(this);
    }
}
