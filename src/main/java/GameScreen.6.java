import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbBuffer;
    public static int readOffset;
    public static int readLength;
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static int chunkLength;
    public static int chunkType;
    public static int keyStates = 0;
    public static int keyPresses = 0;
    private static byte[][] resourceData;
    private static Sound[] sounds;
    public static Graphics bufferGraphics = null;
    public static int soundIndex = 0;
    public static int viewHeight = 160;
    public static int cameraY2;
    public static int tablePointer;
    public static int frameTime;
    public static int posX;
    public static int posY;
    public static int posZ;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static byte[] hashSeed;
    public static byte soundState;
    public static int paintCount;
    public static String[] labels = new String[98];
    public static boolean[] flags = new boolean[20];
    public static int eventCode = 0;
    public static Graphics graphics;
    public static DataInputStream resourceStream;
    public static int inputX;
    public static int inputY;
    public static int inputDx;
    public static int inputDy;
    public static int inputFlags;
    public static String[] hudLabels;
    public static int menuDepth;
    public static int playerCount;
    public static int menuTop;
    public static int menuItem;
    public static int[] results;
    public static String[] dialogLines;
    public static int textWidth;
    public static int dialogWidth;
    public static int pageCount;
    public static int lastPage;
    public static int textLeft;
    public static int textTop;
    public static int textRight;
    public static int textBottom;
    public static int panelTextX;
    public static int panelTextY;
    public static int panelLineHeight;
    public static int panelFont;
    public static int panelFirstLine;
    public static int clockWeekday;
    public static int clockHour;
    public static int clockMinute;
    public static int clockSecond;
    public static int clockDaySeconds;
    public static int clockDay;
    public static int clockMonth;
    public static int clockYear;
    public static int lastPressed;
    public static boolean confirmed;
    public static int attemptCount;
    public static int screenId;
    public static int difficulty;
    public static int explosionCount;
    public static Slot[] slots;
    public static byte[] packetBuffer;
    public static int[] messageY;
    public static int eventTimer;
    public static int dialogIndex;
    public static int keyRepeatCount;
    public static boolean finished;
    public static int keyRepeatTime;
    public static int gameMode;
    public static int itemCount;
    public static int attempts;
    public static String statusText;
    public static short[] sineTable;
    public static int[] trackData;
    public static int activeTrack;
    public static boolean finaleStarted;
    public static boolean introDone;
    public static int sceneTime;
    public static int firstOffsetX;
    public static int firstRise;
    public static int firstLayer;
    public static int firstSprite;
    public static int secondOffsetX;
    public static int secondRise;
    public static int secondLayer;
    public static int secondSprite;
    public static int thirdOffsetX;
    public static int thirdRise;
    public static int thirdLayer;
    public static int thirdSprite;
    public static int barHeight;
    public static int contrast;
    public static int fadeAlpha;
    public static int controlMode;
    public static int dialDY;
    public static int bonusLevel;
    public static int[] bonusTotal;
    public static int trackMinX;
    public static int trackMaxX;
    public static int trackMinY;
    public static int trackMaxY;
    public static int trackLength;
    public static int trackIndex;
    public static int trackSegment;
    public static int[] skyBands;
    public static int tickAccumulator;
    public static int cycleIndex;
    public static int dirtyStart;
    public static int dialogLength;
    public static boolean inputLocked;
    public static int cacheCamX;
    public static int hashKey;
    public static boolean hasKey;
    public static int doorCount;
    public static int fadeStartTime;
    public static int baseTablePointer;
    public static int baseYLine;
    public static int leftX;
    public static int leftHeight;
    public static int lastHitY;
    public static int leftX2;
    public static int forwardAccel;
    public static int altitude;
    public static int cloudY;
    public static int forwardBonusY;
    public static int pathLength;

    private static void initSlots() {
        tickAccumulator = 0;
        cycleIndex = 0;
        // This is the number of font-0 rows that fit between y=27 and the soft key bar; e.g. with
        // both font heights 12, (159-12-27)/12 = 10.
        dirtyStart = (159 - getFontHeight(1024) - 27) / getFontHeight(0);

        for (int i = 0; i < 6; i++) {
            // hashSeed[6]==1 marks that hashSeed[7..12] already hold chosen glyphs. Otherwise each
            // slot gets glyph i % 16, written back so saveOptions stores it.
            if (hashSeed[6] == 1) {
                slots[i].glyphIndex = hashSeed[7 + i];
            } else {
                slots[i].glyphIndex = i % 16;
                hashSeed[7 + i] = (byte) (i % 16);
            }
        }
        hashSeed[6] = 1;
        saveOptions();
    }

    private static void drawSettingsMenu() {
        refreshItems();
        int spacing = getFontHeight(0) + 0;
        // Row 0 is the title and rows 1..6 are the six slots. cycleIndex is the first row shown,
        // and the y bound stops drawing after dirtyStart rows.
        for (int i = cycleIndex, y = 27; y <= 159 - getFontHeight(1024) - (getFontHeight(0) + 0) && i < 7; y += getFontHeight(0), i++) {
            if (i == tickAccumulator) {
                graphics.setColor(0xe20a16);
                graphics.fillRect(0, y, 128, getFontHeight(0));
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0x7f7f7f);
            }

            if (i == 0) {
                drawStyledText(0, labels[12], 64, y, 17);
            } else {
                // Slots beyond playerCount are drawn lighter unless selected.
                if (i > playerCount && i != tickAccumulator) {
                    graphics.setColor(0xbfbfbf);
                }
                drawStyledText(0, hudLabels[i - 1], 4, y, 20);
                drawSprite(19 + slots[i - 1].glyphIndex, 116, y + (spacing >> 1), 10, 0);
                if (i == tickAccumulator) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(0x7f7f7f);
                }
                drawStyledText(0, "<", 101, y, 24);
                drawStyledText(0, ">", 119, y, 20);
            }
        }
        drawSoftKeyLabels(tickAccumulator == 0 ? 59 : -1, 70);
        if (dirtyStart < 6) {
            // Arrows appear only when the seven rows do not all fit. The down arrow shows until
            // the last row is in view.
            drawUpDownArrows(tickAccumulator > 0, cycleIndex < 7 - dirtyStart);
        }
    }

    private static void handleSettingsKey(int keys) {
        if (matchesKey(keys, 131100)) {
            tickAccumulator++;
            // Moving past row 6 wraps to the title row and scrolls back to the top.
            if (tickAccumulator == 7) {
                tickAccumulator = 0;
                cycleIndex = 0;
            } else {
                // Keeps the selection on the last visible row; e.g. with dirtyStart 5, selecting
                // row 5 sets cycleIndex 1 so rows 1..5 show.
                if (tickAccumulator >= dirtyStart) {
                    cycleIndex = tickAccumulator - dirtyStart + 1;
                }
            }
        }
        if (matchesKey(keys, 13)) {
            popMenu();
            return;
        }
        if (tickAccumulator == 0 && (matchesKey(keys, 14) || matchesKey(keys, 196627))) {
            saveOptions();
            activateItem(28, 1);
            return;
        }
        if (matchesKey(keys, 131098)) {
            tickAccumulator--;
            if (tickAccumulator < 0) {
                // Wrapping up from the title row jumps to the last slot and scrolls so it is
                // visible.
                tickAccumulator = 6;
                if (tickAccumulator >= dirtyStart) {
                    cycleIndex = tickAccumulator - dirtyStart + 1;
                }
            } else {
                // Scrolls up one row when the selection moves above the first visible row.
                if (cycleIndex == tickAccumulator + 1) {
                    cycleIndex--;
                }
            }
        }
        // Left and right cycle the glyph within 0..15 with wrap-around. The choice is mirrored
        // into hashSeed[7 + slot] so it is kept with the options.
        if (tickAccumulator > 0 && tickAccumulator < 7) {
            int g = slots[tickAccumulator - 1].glyphIndex;
            if (matchesKey(keys, 131094)) {
                g--;
                if (g < 0) {
                    g += 16;
                }
            }
            if (matchesKey(keys, 131096)) {
                g++;
                if (g == 16) {
                    g -= 16;
                }
            }
            slots[tickAccumulator - 1].glyphIndex = g;
            hashSeed[7 + tickAccumulator - 1] = (byte) g;
        }
    }

    private static void startScroll() {
        wrapText(0, labels[81], 120, 160 + (getFontHeight(0) << 1), true);
        dialogIndex = 0;
        // Starting one line height negative places the first row just below the bottom edge.
        dialogLength = -getFontHeight(0) << 16;
        inputLocked = false;
    }

    private static void drawScroll() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        drawPanelFrame(cameraY2, 0, false);
        graphics.setColor(0x7f7f7f);
        drawTextRows(0, 4, 160 - (dialogLength >> 16), dialogIndex);
        drawSoftKeyLabels(-1, 70);

        // dialogLength is 16.16 fixed point, so frameTime*1024 scrolls frameTime/64 pixels per
        // frame; e.g. frameTime 64 moves one pixel.
        dialogLength += frameTime * 1024;
        // Once a full line has passed the bottom edge plus one row, the top row is dropped. The
        // offset is pulled back by one line height so the visible rows do not jump.
        if (!inputLocked && (dialogLength >> 16) >= 160 + getFontHeight(0)) {
            dialogIndex++;
            if (dialogIndex >= dialogWidth) {
                inputLocked = true;
                cacheCamX = cameraY2;
            }
            dialogLength -= getFontHeight(0) << 16;
        }

        // After the last row has scrolled in, the screen waits 1000 units of cameraY2 before
        // leaving.
        if (inputLocked && cameraY2 - cacheCamX >= 1000) {
            activateItem(14, 1);
        }
    }

    private static void drawResultScreen() {
        if (screenId == 13 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 10 || screenId == 11) {
            prepareMenu();
        }

        if (screenId == 15) {
            // Counts of 3 or more all use labels[95].
            final int cmd = explosionCount >= 3 ? 95 : 92 + explosionCount;
            drawTextBox(0, labels[cmd], 4, 27, 120, 159 - getFontHeight(1024) - 27, 4, 5, 8, true);
        }

        if (screenId == 1) {
            final String mode = labels[82 + gameMode];
            final String p = dialogLines[0];
            // The mode 1 result is negated before formatting.
            final String pf = gameMode == 1 ? formatNumber(-results[0], true) : formatNumber(results[0], false);
            final String ft;
            int h;
            splitTimestamp(h = results[30]);
            // time zone offset in seconds, computed once
            if (lastPressed == -1) {
                // getOffset takes era 1, a zero-based month and the milliseconds within the day.
                // The first splitTimestamp call has filled those clock fields from the stored
                // time, so daylight saving is resolved at that date. The millisecond result is
                // divided down to seconds.
                lastPressed = TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1, clockDaySeconds * 1000) / 1000;
            }

            // Splitting again with the offset added makes the formatted time local.
            splitTimestamp(h + lastPressed);

            ft = formatTime(labels[25]);

            drawTextBox(0, replacePlaceholders(labels[82], new String[] {mode, pf, p, ft}), 4, 27, 120, 159 - getFontHeight(1024) - 27, 4, 5, 8, true);
            playEffect(1, 128, 1);
        }

        if (screenId == 2) {
            drawTextBox(0, labels[52 + gameMode - 1], 4, 27, 120, 159 - getFontHeight(1024) - 27, 4, 5, 8, true);
        }

        if (screenId == 3) {
            // doorCount keeps the saved volume level from hashSeed[3]. hasKey false means the
            // volume has not been restored since a fade began.
            doorCount = hashSeed[3];
            hasKey = false;
            stopMusic();
            final int t = 3;
            final int id = nextRandom() % t;
            // At difficulty 3 no effect is played.
            if (difficulty != 3) {
                playEffect(6 + id, 128, 1);
            }

            showMessage(
                    gameMode == 1
                    ? replacePlaceholder(labels[89], slots[itemCount].label, 1)
                    : replacePlaceholder(replacePlaceholder(labels[88], slots[itemCount].label, 1), Integer.toString(attempts + 1), 2)
            );
        }

        if (screenId == 6) {
            showMessage(labels[73]);
        }

        if (screenId == 4) {
            fadeStartTime = cameraY2;
        }

        if (screenId == 5) {
            // Restores the saved volume once if the fade on screen 4 was still running.
            if (!hasKey) {
                setVolume((byte) doorCount);
                hasKey = true;
            }
            playEffect(2, 128, 1);
        }

        if (screenId == 13 && !confirmed) {
            // Each pass through screen 13 counts one attempt. The third moves to state 7; earlier
            // ones restart the phase from the first item.
            final int i = ++attempts;
            if (i == 3) {
                changeState(7);
                playEffect(3, 128, 1);
            } else {
                startPhase(1);
                enterMode(gameMode, false);
                itemCount = 0;
            }
        }
    }

    private static void drawMenuPanel(int title, int body) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        drawCenteredText(title, labels[body], false);

        graphics.setColor(0x7f7f7f);
        drawTextRows(panelFont, panelTextX, panelTextY, panelFirstLine);

        if (pageCount > 1) {
            drawUpDownArrows(dialogIndex > 0, dialogIndex < lastPage);
        }

        graphics.setColor(screenId == 9 ? 0xbfbfbf : 0xffa900);
        // Three one-pixel lines form a bevel above the soft key bar; the top line is grey on
        // screen 9.
        drawHorizontalLine(0, 159 - getFontHeight(1024) - 4, 128);
        graphics.setColor(0xffffff);
        drawHorizontalLine(0, 159 - getFontHeight(1024) - 4 + 1, 128);
        graphics.setColor(0x7f7f7f);
        drawHorizontalLine(0, 159 - getFontHeight(1024) - 4 + 2, 128);
        graphics.setColor(0xbfbfbf);

        // soft key bar
        graphics.setColor(0xbfbfbf);
        // Fills from just below the bevel down to the bottom edge.
        graphics.fillRect(0, 159 - getFontHeight(1024) - 4 + 3, 128, 160 - (159 - getFontHeight(1024) - 4) - 3);
    }

    private static void drawMenuOne() {
        drawMenuPanel(14 + gameMode, 47 + gameMode);
    }

    private static void drawMenuTwo() {
        drawMenuPanel(14 + gameMode, 69);
    }

    private static void drawMenuThree() {
        drawMenuPanel(14 + gameMode, 90);
    }

    private static void drawHud2() {
        drawMenu2();
    }

    private static void drawOverlayScreen() {
        showOverlay();
    }

    private static void drawNameEntry() {
        drawIndicator(0, true);
        drawLabel(slots[itemCount].label, slots[itemCount].highlighted ? 0xbfbfbf : 0x7f7f7f, 19 + slots[itemCount].glyphIndex, messageY[itemCount], statusText, 2);
        drawIndicator(2 + ((getFontHeight(0) * 3 >> 1) * 2 + 3), false);
    }

    private static void dispatchTitle(int cmd) {
        // Commands 1..4 select the per-mode routine; any other value does nothing.
        switch (cmd) {
            case 1:
                startGame();
                break;
            case 2:
                loadTables();
                break;
            case 3:
                loadTrackAssets();
                break;
            case 4:
                enterGame3();
        }
    }

    private static void enterMode(int mode, boolean fresh) {
        // Every mode entry draws a new hashKey and clears statusText.
        hashKey = nextRandom();
        statusText = null;
        switch (mode) {
            case 1:
                resetLevel();
                break;
            case 2:
                resetRound(fresh);
                break;
            case 3:
                resetRace();
                break;
            case 4:
                resetGame(fresh);
        }
    }

    private static void dispatchSettings(int cmd) {
        switch (cmd) {
            case 1:
                releaseGame();
                break;
            case 2:
                unloadTables();
                break;
            case 3:
                releaseTrackAssets();
                break;
            case 4:
                exitGame3();
        }
    }

    private static void updateLevelScreen(int cmd) {
        // fade the volume down over 1600 ms
        if (screenId == 4 && !hasKey) {
            int d;
            // After 1600 ms the music stops and the saved level is set back, so later sounds are
            // not left muted. hasKey marks the fade as done.
            if (cameraY2 - fadeStartTime > 1600) {
                stopMusic();
                setVolume((byte) doorCount);
                hasKey = true;
            } else if (hashSeed[3] == 0) {
                hasKey = true;
            } else {
                // This is a linear fade from doorCount to 0; e.g. doorCount 100 after 800 ms gives
                // 100 - 800*100/1600 = 50.
                d = doorCount - ((cameraY2 - fadeStartTime) * doorCount) / 1600;
                if (d < 0) {
                    d = 0;
                    hasKey = true;
                }
                setVolume((byte) d);
            }
        }

        switch (cmd) {
            case 1:
                updateState2();
                break;
            case 2:
                tickGame();
                break;
            case 3:
                updateStage();
                break;
            case 4:
                updateState();
        }
    }

    private static void handleSelectAction(int cmd) {
        switch (cmd) {
            case 1:
                renderFrame2();
                break;
            case 2:
                paintGame();
                break;
            case 3:
                renderFrame4();
                break;
            case 4:
                renderFrame();
                break;
        }
        if (screenId == 6) {
            showOverlay();
        }
    }

    private static void handleMode(int keys) {
        // Any key during the fade cuts it short, the same way the timeout does.
        if (screenId == 4 && !hasKey) {
            stopMusic();
            setVolume((byte) doorCount);
            hasKey = true;
        }
        switch (gameMode) {
            case 1:
                handleKey(keys);
                break;
            case 2:
                onKeyPress(keys);
                break;
            case 3:
                handleInput(keys);
                break;
            case 4:
                onKeyEvent(keys);
                break;
        }
    }

    private static void advanceStep() {
        int next = 3;
        final int m = ++itemCount;
        // When all players are done, mode 1 goes to state 7. Other modes go to state 13,
        // restarting from the first player when there are six players, and otherwise finishing
        // with state 14.
        if (m == playerCount) {
            if (gameMode == 1) {
                itemCount = 0;
                next = 7;
            } else {
                next = 13;
                if (playerCount == 6) {
                    itemCount = 0;
                } else {
                    finished = true;
                    next = 14;
                }
            }
        }
        if (next == 3 || next == 13) {
            // The fresh flag is true only on the first attempt.
            enterMode(gameMode, attempts == 0);
        }
        changeState(next);
    }

    private static void initWaves() {
        baseYLine = Integer.MIN_VALUE;
        baseTablePointer = tablePointer;
        // The array holds four ints per band for 9 bands: projected y (altitude, 8-bit fixed
        // point), blended sky colour, projected y slightly nearer, and white.
        skyBands = new int[9 * 4 + 2];
        leftX = 0;
        leftHeight = 3000;
        lastHitY = -2600;
        leftX2 = 6400;
        for (int i = 0; i < 9; i++) {
            // Band depth steps down by 896 from 6656: 6656, 5760, 4864 and so on. The colour
            // weight is f*256/6656, e.g. 221 for i=1.
            int f = 6656 - (i * 3 << 8) - (i << 7);
            computeProjection(0, 0, f);
            skyBands[i << 2] = altitude << 8;
            skyBands[(i << 2) + 1] = blendColor(0xacacac, 0xffffff, (f << 8) / 6656);
            computeProjection(0, 0, f - 128);
            skyBands[(i << 2) + 2] = altitude << 8;
            skyBands[(i << 2) + 3] = 0xffffff;
        }
        skyBands[32] = 0xa00000;
        skyBands[33] = 0xacacac;
    }

    private static void loadTrack() {
        finaleStarted = false;
        introDone = false;
        loadSpriteGroup(9);
        trackData = loadIntArray(0, 734, 344, (int[]) null);
        // trackData holds pairs. activeTrack is the pair count, and bonusTotal copies the first
        // value of each pair.
        pathLength = activeTrack = trackData.length / 2;
        bonusTotal = new int[activeTrack];
        for (int i = 0; i < activeTrack; i++) {
            bonusTotal[i] = trackData[i << 1];
        }
        sceneTime = 0;
        // packetBuffer[0..2] hold the slot indices of first, second and third place. They are
        // shown with the labels "1", "2", "3" and on the podium.
        controlMode = packetBuffer[0];
        dialDY = packetBuffer[1];
        bonusLevel = packetBuffer[2];
    }

    private static void unloadTrack() {
        unloadSpriteGroup(9);
        bonusTotal = trackData = null;
    }

    private static void updateSkyParams() {
        // sceneTime advances by attemptCount on every call, and each phase below is keyed to it.
        // All layout values are reset first, so a phase only sets what differs from the default.
        sceneTime += attemptCount;
        leftX = 0;
        leftHeight = 2304;
        lastHitY = 2304;
        leftX2 = 3328;
        thirdOffsetX = 0;
        secondOffsetX = 0;
        firstOffsetX = 0;
        thirdRise = 0;
        secondRise = 0;
        firstRise = 0;
        thirdLayer = 1;
        secondLayer = 1;
        firstLayer = 1;
        thirdSprite = 177;
        secondSprite = 177;
        firstSprite = 177;
        barHeight = -1;
        if (sceneTime < 1000) {
            leftX = 0;
            leftHeight = 1536;
            lastHitY = 2304;
            leftX2 = 3328;
            barHeight = 18;
            return;
        }
        if (sceneTime < 3000) {
            int k = ((sceneTime - 1000) << 10) / 2000;
            // Runs k (0..1024) through sineTable from 90 to 270 degrees so the motion eases in and
            // out. If the table spans ±0x4000, the result again runs from 0 at the start to 1024
            // at the end.
            k = (0x8000 - (sineTable[((k * 180 >> 10) + 90) % 360] + 0x4000)) >> 5;
            leftX = 0;
            leftHeight = 1536 + ((k * 768) >> 10);
            lastHitY = 2304;
            leftX2 = 3328;
            // The bar shrinks twice as fast as k grows. It reaches 0 at k=512 and goes negative
            // after that, and drawTerrain then skips it.
            barHeight = 18 - ((k * 18) >> 9);
            return;
        }
        if (sceneTime < 5000) {
            if (!introDone) {
                computeProjection(0, 0, 6864);
                introDone = true;
            }
            return;
        }
        // the podium figures rise in turn: third, second, first
        if (sceneTime < 8000) {
            // Each figure waits 200 units, rises over the next 1000, and moves to the front layer
            // (0) once 700 have passed. The rest heights are 1, 5 and 9 for third, second and
            // first place.
            int a = sceneTime - 5000;
            if (a >= 200) {
                if (a < 1200) {
                    thirdRise = interpolateCurve(((a - 200) * 1000) / 1000, 19, 1);
                    if (a > 700) {
                        thirdLayer = 0;
                    }
                } else {
                    thirdRise = 1;
                    thirdLayer = 0;
                }
            }
            return;
        }
        if (sceneTime < 11000) {
            thirdRise = 1;
            thirdLayer = 0;
            int a = sceneTime - 8000;
            if (a >= 200) {
                if (a < 1200) {
                    secondRise = interpolateCurve(((a - 200) * 1000) / 1000, 23, 5);
                    if (a > 700) {
                        secondLayer = 0;
                    }
                } else {
                    secondRise = 5;
                    secondLayer = 0;
                }
            }
            return;
        }
        if (sceneTime < 14000) {
            thirdRise = 1;
            thirdLayer = 0;
            secondRise = 5;
            secondLayer = 0;
            int a = sceneTime - 11000;
            if (a >= 200) {
                if (a < 1200) {
                    firstRise = interpolateCurve(((a - 200) * 1000) / 1000, 27, 9);
                    if (a > 700) {
                        firstLayer = 0;
                    }
                } else {
                    firstRise = 9;
                    firstLayer = 0;
                }
            }
            return;
        }
        thirdRise = 1;
        thirdLayer = 0;
        secondRise = 5;
        secondLayer = 0;
        firstRise = 9;
        firstLayer = 0;
        if (sceneTime < 17000) {
            return;
        }
        if (sceneTime >= 17400) {
            if (!finaleStarted) {
                finaleStarted = true;
            }
            // the winner jumps periodically
            if ((sceneTime - 17400) % 1930 > 930) {
                // Each 1930-unit cycle stays grounded for 930 units; the jump curve then runs over
                // the remaining 1000.
                firstRise = 9 + interpolateCurve((sceneTime - 17400) % 1930 - 930, 18, 0);
            }
            // Past 32000 units the ceremony ends.
            if (sceneTime > 32000) {
                changeState(11);
            }
        }
    }

    private static void drawDistanceRow() {
        updateSkyParams();
        computeProjection(0, 0, 6400);
        contrast = forwardAccel >> 8;
        fadeAlpha = altitude >> 8;
        drawTerrain();

        // This amounts to sceneTime >= 5000. Each place's caption shows for the first 2600 units
        // of its 3000-unit rise phase, third place first.
        if (sceneTime >= 1000 && sceneTime >= 3000 && sceneTime >= 5000) {
            if (sceneTime < 8000) {
                if (sceneTime - 5000 < 2600) {
                    drawLabel(replacePlaceholders(labels[58], new String[]{"3", slots[bonusLevel].label}), 0x7f7f7f, 19 + slots[bonusLevel].glyphIndex, slots[bonusLevel].row, null, 0);
                    drawIndicator((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
                }
                return;
            }

            if (sceneTime < 11000) {
                if (sceneTime - 8000 < 2600) {
                    drawLabel(replacePlaceholders(labels[58], new String[]{"2", slots[dialDY].label}), 0x7f7f7f, 19 + slots[dialDY].glyphIndex, slots[dialDY].row, null, 0);
                    drawIndicator((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
                }
                return;
            }

            if (sceneTime < 14000 && sceneTime - 11000 < 2600) {
                drawLabel(replacePlaceholders(labels[58], new String[]{"1", slots[controlMode].label}), 0x7f7f7f, 19 + slots[controlMode].glyphIndex, slots[controlMode].row, null, 0);
                drawIndicator((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
            }
        }
    }

    private static void drawTerrain() {
        projectColumns(bonusTotal, trackData);
        graphics.setColor(0);
        graphics.fillRect(0, (trackData[0] >> 16) - 160, 128, 160);

        drawClouds();
        computeProjection(0, 0, 23552);

        if (trackData[0] >> 16 > 0) {
            drawHorizonLine(forwardAccel >> 8, (trackData[0] >> 16) + 1, true);
        }

        for (int i = 0; i < 4; i++) {
            // x scrolls with cameraY2 at a speed set by i and wraps over 192 pixels. The sprite
            // alternates between 157 and 156 every 256 units.
            int x = 160 - ((hashOf(i + 100) + ((40 + (i << 2)) * cameraY2 >> 12)) % 192);
            computeProjection(0, 0, 22528);
            drawSprite(157 - ((((i * 69 + cameraY2) >> 8) & 1) == 0 ? 1 : 0), x, altitude >> 8, 33, 0);
        }

        computeProjection(0, 0, 17920);
        // altitude is shifted in place, so the loop below reads it as pixels until the next
        // computeProjection.
        altitude >>= 8;
        // Sprite 160 pairs are set 20 to 62 pixels either side of centre in 6-pixel steps,
        // jittered by hashOf(...) % 2.
        for (int i = 20; i < 64; i += 6) {
            drawSprite(160, 64 - i - (hashOf(-i) % 2), altitude, 40, 0);
            drawSprite(160, 64 + i + (hashOf(i) % 2), altitude, 36, 0);
        }

        computeProjection(0, 0, 6864);
        final int incr = 3;
        int cloudSwingStartY = (cloudY - 25 - 12) >> 1;
        for (int i = -1; i < 2; i++) {
            drawSprite(178, cloudSwingStartY - i * incr, forwardBonusY, 33, 0);
        }
        for (int i = -1; i < 2; i++) {
            drawSprite(178, 128 - cloudSwingStartY + i * incr, forwardBonusY, 33, 0);
        }
        drawTerrainBlocks(1);
        drawStatusIcons();
        drawTerrainBlocks(0);

        computeProjection(0, 0, 5248);
        drawEdge(-13, altitude >> 8, false);
        drawEdge(141, altitude >> 8, false);

        // A negative barHeight hides the bar.
        if (barHeight >= 0) {
            for (int i = -11; i < 128; i += 35) {
                drawSprite(159, i, 160 - barHeight, 20, 0);
            }
        }
    }

    private static void drawTerrainBlocks(int layer) {
        // Layer 1 is drawn behind the podium and layer 0 in front of it, so a figure switching
        // layers steps in front. Layer 0 also adds sprite 182 at the top of each block.
        if (secondLayer == layer) {
            if (layer == 0) {
                drawSprite(182, contrast - 25, fadeAlpha - 3 - 8 - 3, 3, 0);
            }
            drawSprite(secondSprite, contrast - 25 + secondOffsetX, fadeAlpha - 3 - 4 - secondRise, 33, 0);
        }

        if (firstLayer == layer) {
            if (layer == 0) {
                drawSprite(182, contrast, fadeAlpha - 3 - 12 - 3, 3, 0);
            }
            drawSprite(firstSprite, contrast + firstOffsetX, fadeAlpha - 3 - 4 - firstRise, 33, 0);
        }

        if (thirdLayer == layer) {
            if (layer == 0) {
                drawSprite(182, contrast + 25, fadeAlpha - 3 - 4 - 3, 3, 0);
            }
            drawSprite(thirdSprite, contrast + 25 + thirdOffsetX, fadeAlpha - 3 - 4 - thirdRise, 33, 0);
        }
    }

    private static void drawStatusIcons() {
        // The three podium columns are built bottom-up from base 179, 4-pixel middles 180 and top
        // 181. Second place sits left at -25 with two middles, first in the centre with three, and
        // third right at +25 with one. Each column shows its slot's glyph.
        drawSprite(179, contrast - 25 - 12, fadeAlpha - 3, 20, 0);
        drawSprite(180, contrast - 25 - 12, fadeAlpha - 3 - 4, 20, 0);
        drawSprite(180, contrast - 25 - 12, fadeAlpha - 3 - 8, 20, 0);
        drawSprite(181, contrast - 25 - 12, fadeAlpha - 3 - 8 - 6, 20, 0);
        drawSprite(19 + slots[dialDY].glyphIndex, contrast - 25, fadeAlpha - 3 - 8 + 1, 17, 0);

        drawSprite(179, contrast - 12, fadeAlpha - 3, 20, 0);
        drawSprite(180, contrast - 12, fadeAlpha - 3 - 4, 20, 0);
        drawSprite(180, contrast - 12, fadeAlpha - 3 - 8, 20, 0);
        drawSprite(180, contrast - 12, fadeAlpha - 3 - 12, 20, 0);
        drawSprite(181, contrast - 12, fadeAlpha - 3 - 12 - 6, 20, 0);
        drawSprite(19 + slots[controlMode].glyphIndex, contrast, fadeAlpha - 3 - 12 + 1, 17, 0);

        drawSprite(179, contrast - 12 + 25, fadeAlpha - 3, 20, 0);
        drawSprite(180, contrast - 12 + 25, fadeAlpha - 3 - 4, 20, 0);
        drawSprite(181, contrast - 12 + 25, fadeAlpha - 3 - 4 - 6, 20, 0);
        drawSprite(19 + slots[bonusLevel].glyphIndex, contrast + 25, fadeAlpha - 3 - 4 + 1, 17, 0);
    }
}
