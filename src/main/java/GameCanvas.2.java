/*
 * Runs a menu-driven game on a Nokia full-screen canvas, with a game thread whose body is run. The
 * UI thread queues key events in keyPressed and keyReleased; each pass of run drains that queue
 * and hands every press either to the menu handler or to the in-game handler. Menus come from
 * tables in scriptData that describe screens and items: pushScreen, popScreen and loadScreen keep
 * a stack of screens, and activateItem and runAction carry out an item, asking for confirmation
 * first when its entry calls for it. Painting is requested from the game thread and done in paint,
 * and the paintDone flag lets the thread wait for a frame. All state is static and shared between
 * the two threads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Shared state, the key queue and key tests, the screen stack with its menu and item handling,
// and the drawing of the up and down arrows.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] shortTables;
    public static boolean stateFlag = false;
    public static short[][] tableData = new short[142][];
    public static boolean[] flags;
    public static Sound[] sounds;
    public static boolean busyFlag = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font mediumFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static int paintState = -1;
    public static int lastSelection = -1;
    public static int screenWidth = 96;
    public static int screenHeight = 65;
    public static int animationTimer;
    public static int currentTime;
    public static boolean selectionChanged;
    public static int selectionTime;
    public static boolean drawFlag;
    public static int frameTime;
    /**
     * One byte per toggle setting; activateItem flips entries between 0 and 1, and the splash sets
     * entry 0 to 0.
     */
    public static byte[] settings;
    /**
     * Packed menu script read at fixed offsets: key groups from 0 (as decoded by isKeyHeld),
     * screen records from 82, each screen's record offset at 176 plus its number, and four-short
     * item entries from 194.
     */
    public static short[] scriptData;
    public static boolean initialized;
    public static boolean suppressArrows;
    public static boolean firstStart = true;
    /**
     * Compared with frameTime in run to call resetSelection every 3000 units.
     */
    public static long lastTimerCheck = 0L;
    public static String[] texts = new String[98];
    /**
     * Pending key events in arrival order, as codes shifted by 20; keyQueuePressed holds whether
     * each one was a press or a release.
     */
    public static int[] keyQueueCodes = new int[20];
    /**
     * Held state for each shifted code 0 to 79, set by processKeyQueue on presses and cleared on
     * releases or by clearKeyQueue.
     */
    public static boolean[] keyStates = new boolean[80];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEventReceived;
    public static Graphics graphics;
    /**
     * paint does nothing unless requestRepaint has set this.
     */
    public static boolean paintRequested = false;
    /**
     * False from a repaint request until paint has drawn the frame; the game thread spins on it.
     */
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean waitingForPaint;
    public static boolean paused;
    public static boolean repaintNeeded;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int lastKeyTime;
    /**
     * Monitor that run waits on while idle and that keyPressed notifies, so a key press ends the
     * idle wait early.
     */
    public static Object keyLock = new Object();
    /**
     * Cleared at the top of every pass of run; the idle wait happens only if it is set again
     * during that pass.
     */
    public static boolean idleAllowed;
    /**
     * Set by item 12; layoutMenu then returns false, which makes run switch to play.
     */
    public static boolean menuClosed;
    public static boolean splashActive;
    public static boolean confirmActive;
    public static boolean splashStarted;
    public static boolean menuInitialized;
    /**
     * Item waiting for confirmation; item 15 runs it.
     */
    public static int confirmItem;
    public static String confirmText;
    /**
     * Screen numbers from the root at index 0 up to screenDepth; savedSelections keeps each
     * level's selected index while a deeper screen is open.
     */
    public static int[] screenStack = new int[6];
    public static int[] savedSelections = new int[6];
    /**
     * Item numbers shown on the current menu screen; on the name screen slot 0 holds the item to
     * run on confirm.
     */
    public static int[] menuItems = new int[8];
    /**
     * -1 when the stack is empty.
     */
    public static int screenDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int screenType;
    public static int screenTitle;
    public static int scrollTop;
    public static String screenText;
    public static int pendingSubScreen;
    public static int resumeScreen;
    public static int textScroll;
    public static int visibleLines;
    public static int cursorY;
    public static String[] playerNames;
    /**
     * Row on the name screen: -2 is the confirm row, -1 the player count row, and 0 upward a
     * player name.
     */
    public static int nameCursor;
    /**
     * 1 while moving between rows, 2 while typing into the name at nameCursor.
     */
    public static int nameEditMode;
    public static int lastDigit;
    public static int lastDigitTime;
    /**
     * Position within the current digit key's run of characters.
     */
    public static byte charCycle;
    public static int nameScroll;
    public static int visibleNames;
    public static int playerCount;
    public static int maxPlayers;
    public static int confirmScroll;
    public static int pendingState;
    public static int[] intTable;
    public static int lineTotal;
    public static int confirmLineCount;
    public static int maxTextScroll;
    public static int panelOffset;
    public static int messageMode;
    public static int messageWidth;
    public static int messageHeight;
    public static String messageText;
    public static int tickCount;
    public static int frameCount;
    public static int stepCount;
    public static int stageNumber;
    public static boolean statusFlag;
    public static boolean modeFlag;
    public static int scoreValue;
    public static int bestScore;
    public static int levelNumber;
    public static int[] scoreTable;
    public static int offsetX;
    public static int offsetY;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridWidth;
    public static int gridHeight;
    public static int animationFrame;

    /**
     * Drops pending events and also forgets every held key, so a key held across a screen change
     * reads as released until it is pressed again.
     */
    public static final void clearKeyQueue() {
        keyQueueLength = 0;
        for (int index = 0; index < 80; ++index) {
            keyStates[index] = false;
        }
    }

    // Key codes are stored shifted by 20 so that the negative soft-key codes fit in the table.
    public final void keyPressed(int keyCode) {
        // The time and the notify come before the range check, so any key, even one outside the
        // table, counts as activity and wakes an idle wait in run.
        lastKeyTime = currentTime;
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // Accepts raw codes -20 to 59, which become indexes 0 to 79.
        if (keyCode < -20 || keyCode + 20 >= 80) {
            return;
        }
        keyEventReceived = true;
        // At 19 queued events the whole queue and all held states are dropped before adding, so
        // the queue never holds more than 19 entries in its 20 slots.
        if (keyQueueLength >= 19) {
            clearKeyQueue();
        }
        keyCode += 20;
        keyQueueCodes[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Queues a release the same way keyPressed queues a press, but touches neither lastKeyTime nor
     * keyLock.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode < -20 || keyCode + 20 >= 80) {
            return;
        }
        keyEventReceived = true;
        if (keyQueueLength >= 19) {
            clearKeyQueue();
        }
        keyCode += 20;
        keyQueueCodes[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Runs on the game thread and replays queued events in order: a press marks the key held and
     * goes to handleInput while menus are shown or to keyPressed2 during play; a release clears
     * the held flag. Emptying the queue afterwards keeps each event from being handled twice.
     */
    public final void processKeyQueue() {
        for (int index = 0; index < keyQueueLength; ++index)
            if (keyQueuePressed[index]) {
                final int keyCode = keyQueueCodes[index];
                keyStates[keyCode] = true;
                if (!inGame) {
                    handleInput(keyCode);
                } else {
                    keyPressed2(keyCode);
                }
            } else if (keyStates[keyQueueCodes[index]]) {
                keyStates[keyQueueCodes[index]] = false;
            }
        keyQueueLength = 0;
    }

    // A key value of 65536 or more names a group: the count in the high bits and the start
    // offset into scriptData in the low bits.
    public static final boolean isKeyHeld(final int key) {
        if (key < 65536) {
            return keyStates[key];
        }
        // Example: 131076 is 2 << 16 | 4, so it counts as held if the key named in scriptData[4]
        // or in scriptData[5] is held.
        for (int index = 0; index < key >> 16; ++index) {
            if (keyStates[scriptData[(key & (char)65535) + index]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same encoding as isKeyHeld but compares one event's code instead of held state;
     * 196616 is 3 << 16 | 8 and matches the codes in scriptData[8] to scriptData[10].
     */
    public static final boolean keyMatches(final int keyCode, final int key) {
        if (key < 65536) {
            return keyCode == key;
        }
        for (int index = 0; index < key >> 16; ++index) {
            if (scriptData[(key & (char)65535) + index] == keyCode) {
                return true;
            }
        }
        return false;
    }

    // 68 is the shifted code of the '0' key.
    public static final int digitValue(final int keyCode) {
        // Shifted codes 68 to 77 give digits 0 to 9, so 72 gives 4; every other code gives -1.
        final int digit = keyCode - 68;
        return digit >= 0 && digit <= 9 ? digit : -1;
    }

    /**
     * Clears paintDone and marks the next paint as wanted; serviceRepaints then blocks until the
     * pending paint has been delivered, so on return paint has normally run and set paintDone.
     */
    public final void requestRepaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints the system starts without a request return at once; only a requested paint points
     * graphics at the target, calls drawFrame and then sets paintDone.
     */
    public final void paint(final Graphics target) {
        paintState = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(target);
        graphics = target;
        drawFrame();
        paintDone = true;
    }

    /**
     * If a paint is already pending (paintDone false) it returns at once without waiting;
     * otherwise it requests a frame and yields until paint reports it drawn.
     */
    public static final void waitForPaint() {
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        waitingForPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        } while (!paintDone);
        waitingForPaint = false;
    }

    /**
     * Runs once per start of run, because run clears initialized first; setButtons(2) comes before
     * initialized is set, and resetFlags puts the menus back into the splash state.
     */
    public static final void initGame2() {
        if (initialized) {
            return;
        }
        initTimers();
        loadAssets();
        setButtons(2);
        initialized = true;
        setMode(2);
        selectSlot(0);
        resetFlags();
        openSaves();
    }

    /**
     * Each pass handles pause, the periodic timer and queued keys, then one game step or one menu
     * layout, then a frame and an optional idle wait. Setting gameThread to null, as stopGame
     * does, ends the loop at the next check.
     */
    public final void run() {
        initialized = false;
        pendingState = -1;
        // Starting true means no paint counts as pending before the first request.
        paintDone = true;
        startClock();
        initGame2();
        gameStarted = false;
        inGame = false;
        waitingForPaint = false;
        repaintNeeded = false;
        suppressArrows = false;
        paused = false;
        buildScreen();
        clearKeyQueue();
        while (true) {
            if (gameThread == null) {
                break;
            }
            idleAllowed = false;
            // While paused it polls every 100 ms and checks only whether the thread was stopped.
            while (paused) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateFrame();
            // lastTimerCheck jumps to the current frameTime, not by a fixed step, so a late pass
            // does not trigger extra resets.
            if (frameTime - lastTimerCheck >= 3000L) {
                resetSelection();
                lastTimerCheck = frameTime;
            }
            // Keys are handled before the mode step, so the step sees this pass's input.
            processKeyQueue();

            if (gameThread == null) {
                return;
            }
            if (inGame) {
                // advanceLevel returning false ends play: output is flushed, buffers are cleared
                // and the menus are rebuilt with gameStarted cleared.
                if (!advanceLevel()) {
                    if (gameThread == null) {
                        return;
                    }
                    flushOutput();
                    clearBuffers();
                    gameStarted = false;
                    inGame = false;
                    repaintNeeded = false;
                    buildScreen();
                    clearKeyQueue();
                }
            }
            else if (!layoutMenu()) {
                if (gameThread == null) {
                    return;
                }
                repaintNeeded = false;
                inGame = true;
                if (!gameStarted) {
                    clearText();
                    clearBuffers();
                    gameStarted = true;
                    saveProgress();
                }
                else if (messageText != null) {
                    showText(messageMode, messageText, messageWidth, messageHeight, false);
                }
                clearKeyQueue();
            }
            if (gameThread == null) {
                return;
            }
            // Waits until the frame is drawn and keeps yielding while key events arrive, since
            // keyEventReceived is cleared on each pass and set again by keyPressed or keyReleased.
            if (repaintNeeded) {
                instance.requestRepaint();
                do {
                    keyEventReceived = false;
                    try {
                        Thread.yield();
                    }
                    catch (Exception ex2) {}
                } while (!paintDone || keyEventReceived);
                repaintNeeded = false;
            }
            else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                }
                catch (Exception ex3) {}
            }
            // Outside play, when this pass allowed it and more than 10000 time units have passed
            // since the last key press, blocks on keyLock for up to 10 seconds or until a key
            // press notifies it.
            if (!inGame & idleAllowed && lastKeyTime + 10000 < currentTime) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    }
                    catch (Exception ex4) {
                        clearBuffers();
                        lastKeyTime = currentTime;
                    }
                    clearBuffers();
                }
            }
        }
    }

    /**
     * Clearing gameThread makes run return at its next check; resetPanel and flushState then run
     * on the calling thread.
     */
    public static final void stopGame() {
        gameThread = null;
        resetPanel();
        flushState();
    }

    /**
     * Asks the midlet to quit; runAction uses it for item 5.
     */
    public static final void updateScreen() {
        midlet.quit();
    }

    /**
     * Leaves play and rebuilds the menus; because gameStarted stays set, buildScreen opens the
     * resume screen or screen 2.
     */
    public static final void cancelPause() {
        inGame = false;
        buildScreen();
    }

    // Script entries start at offset 194 of scriptData, four shorts each.
    public static final void setScriptEntry(final int entry, final int type, final int value) {
        // Example: entry 3 writes scriptData[206] and scriptData[207]; the third and fourth shorts
        // of the entry stay unchanged.
        scriptData[194 + entry * 4] = (short)type;
        scriptData[194 + (entry * 4 + 1)] = (short)value;
    }

    /**
     * Puts the menus back to the splash, with no pending screens, no confirm dialog and one
     * player.
     */
    public static final void resetFlags() {
        splashActive = true;
        splashStarted = false;
        menuInitialized = false;
        pendingSubScreen = -1;
        resumeScreen = -1;
        cursorY = -1;
        confirmActive = false;
        playerCount = 1;
    }

    public static final void buildScreen() {
        // While the splash is up only its mode and buttons are set and setting 0 is cleared;
        // canActivate(9) opens a confirm dialog for item 9 when its entry asks for one.
        if (splashActive) {
            setMode(7);
            setButtons(4);
            settings[0] = 0;
            canActivate(9);
            return;
        }
        // Rows that fit between the 16-pixel top and the bottom line; a line height of 10 gives
        // (64 - 10 - 16) / 10 = 3.
        visibleLines = (64 - lineHeight(0) - 16) / lineHeight(0);
        menuClosed = false;
        // Empties the stack so the next pushScreen starts at depth 0.
        clearSelection();
        // A started game gets the resume screen, or screen 2, as its root instead of screen 0.
        if (gameStarted) {
            if (resumeScreen != -1) {
                pushScreen(resumeScreen);
                resumeScreen = -1;
            }
            else {
                pushScreen(2);
            }
            resetPanel();
            return;
        }
        setMode(0);
        setButtons(1);
        if (!menuInitialized) {
            initCache();
            menuInitialized = true;
        }
        pushScreen(0);
        // A screen queued in pendingSubScreen opens on top of screen 0 once and is then cleared.
        if (pendingSubScreen != -1) {
            pushScreen(pendingSubScreen);
            pendingSubScreen = -1;
        }
    }

    public static final void clearText() {
        setStage(0);
        setStageButtons(1);
        screenText = null;
        confirmText = null;
    }

    /**
     * Prepares the current menu for drawing and asks for a repaint; it returns false only when
     * menuClosed is set, which run takes as the signal to enter play.
     */
    public static final boolean layoutMenu() {
        if (splashActive) {
            // The intro starts once, and not while a confirm dialog is open.
            if (!splashStarted && !confirmActive) {
                startIntro();
                splashStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (menuClosed) {
            return false;
        }
        // Moves scrollTop as little as needed to keep selectedIndex among the visible rows; with 3
        // visible lines and selection 5, scrollTop ends at 3.
        while (scrollTop > selectedIndex) {
            --scrollTop;
        }
        while (scrollTop + visibleLines <= selectedIndex) {
            ++scrollTop;
        }
        if (screenType == 0) {
            // Menu rows are one pixel taller than a line; with a line height of 10, the visible
            // row at index 2 gets cursorY 16 + 2 * 11 = 38.
            cursorY = 16 + (selectedIndex - scrollTop) * (lineHeight(0) + 1);
        }
        else if (screenType == 3) {
            // Name screen rows are offset by two for the confirm and count rows, so nameCursor -2
            // maps to row 0 and the first name to row 2; a cursor past the visible names stays on
            // the last visible row.
            if (nameCursor < visibleNames) {
                cursorY = 16 + (nameCursor - -2) * lineHeight(0);
            }
            else {
                cursorY = 16 + (visibleNames - 1 - -2) * lineHeight(0);
            }
        }
        else {
            cursorY = -1;
        }
        // No cursor is drawn while the confirm dialog covers the screen.
        if (confirmActive) {
            cursorY = -1;
        }
        repaintNeeded = true;
        return true;
    }

    // Items that need confirmation open the confirm dialog first and return false.
    public static final boolean canActivate(final int item) {
        // The entry's second short serves as the confirmation flag and is tested only when no
        // dialog is open; when item 15 runs the waiting item with the dialog still open, it passes
        // straight through.
        final short needsConfirm = scriptData[194 + (item * 4 + 1)];
        if (!confirmActive && needsConfirm == 1) {
            confirmActive = true;
            confirmItem = item;
            confirmText = entryName(item);
            // Without a name from entryName, the text is built from texts[28] and the text indexed
            // by the item's fourth short.
            if (confirmText == null) {
                confirmText = buildLabel(texts[28], texts[scriptData[194 + (item * 4 + 3)]], 1);
            }
            // The dialog text is laid out 90 pixels wide and as tall as the area between the top
            // 16 pixels and the bottom line, and starts unscrolled.
            showText(0, confirmText, 90, 64 - lineHeight(0) - 16, false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the entry's first short, and only action 1 has an effect, so the actions 2 and
     * 3 that handleInput sends for keys 74 and 72 do nothing here. Type 1 opens the screen named
     * in the second short, type 4 flips the setting it names, and types 2 and 3 run the item
     * through runAction or runTool after any confirmation.
     */
    public static final void activateItem(final int item, final int action) {
        final short type = scriptData[194 + item * 4];
        final short value = scriptData[194 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushScreen(value);
        }
        if (type == 4 && action == 1) {
            // Settings stay at 0 or 1 because they are flipped with 1 - value; flushState follows
            // each change.
            settings[value] = (byte)(1 - settings[value]);
            flushState();
            if (value == 0) {
                resetPanel();
            }
            // The tone plays only when setting 1 has just been switched on.
            if (value == 1 && settings[1] != 0) {
                playTone(300);
            }
            if (value == 2) {
                resetSelection();
            }
        }
        if (type == 2 && action == 1 && canActivate(item)) {
            runAction(item);
        }
        if (type == 3 && action == 1 && canActivate(item)) {
            runTool(item);
        }
    }

    /**
     * Each item number has a fixed effect; numbers not listed do nothing.
     */
    public static final void runAction(final int item) {
        if (item == 12) {
            menuClosed = true;
        }
        if (item == 5) {
            updateScreen();
        }
        if (item == 14) {
            popScreen();
        }
        // Runs the waiting item while confirmActive is still true, so canActivate lets it through,
        // and only then closes the dialog; item 16 just closes it.
        if (item == 15) {
            activateItem(confirmItem, 1);
            confirmActive = false;
        }
        if (item == 16) {
            confirmActive = false;
        }
        if (item == 7) {
            resetAllSlots();
        }
        if (item == 9) {
            settings[0] = 1;
        }
    }

    /**
     * Handles one key press while menus are shown. The confirm dialog and the splash take all
     * keys; otherwise the key goes to the handler for the current screen type, and on menu and
     * text screens key 13 then backs out.
     */
    public static final void handleInput(final int keyCode) {
        // Start of each digit key's run of characters in keyChars.
        byte[] groupStarts = {
            0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51
        };
        // Each digit's run ends where the next begins: digit 2 spans keyChars 17 to 20, giving
        // 'a', 'b', 'c' and '2', and digit 0 gives ' ' and '0'.
        char[] keyChars = {
            ' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_',
            '+', '&', '*', '<', '>', 'a', 'b', 'c', '2', 'd', 'e', 'f',
            '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o',
            '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x',
            'y', 'z', '9'
        };
        if (confirmActive) {
            // Group 131076 accepts through item 15 and key 13 declines through item 16; groups
            // 131072 and 131074 scroll the text, kept between 0 and confirmLineCount - 1.
            if (keyMatches(keyCode, 131076)) {
                activateItem(15, 1);
            }
            if (keyMatches(keyCode, 13)) {
                activateItem(16, 1);
            }
            if (keyMatches(keyCode, 131072) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (keyMatches(keyCode, 131074) && ++confirmScroll >= confirmLineCount - 1) {
                confirmScroll = confirmLineCount - 1;
            }
            return;
        }
        if (splashActive) {
            // Only keys in group 196616 dismiss the splash; clearing the queue here also stops
            // processKeyQueue's loop, so no later queued event reaches the new screen.
            if (keyMatches(keyCode, 196616)) {
                splashActive = false;
                setStage(7);
                setStageButtons(4);
                buildScreen();
                clearKeyQueue();
            }
            return;
        }
        switch (screenType) {
            case 0: {
                int direction = 0;
                if (keyMatches(keyCode, 131072)) {
                    direction = -1;
                }
                if (keyMatches(keyCode, 131074)) {
                    direction = 1;
                }
                // Steps the selection with wraparound at both ends and keeps stepping past items
                // whose third short is not 0, stopping on the first item whose third short is 0.
                while (direction != 0) {
                    selectionChanged = true;
                    selectionTime = currentTime;
                    selectedIndex += direction;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    if (scriptData[194 + (menuItems[selectedIndex] * 4 + 2)] == 0) {
                        direction = 0;
                    }
                }
                final int item = menuItems[selectedIndex];
                // Only group 131076 and keys 74 and 72 activate, giving actions 1, 2 and 3.
                if (!keyMatches(keyCode, 131076) && !keyMatches(keyCode, 74) && !keyMatches(keyCode, 72)) {
                    break;
                }
                int action = 1;
                if (!keyMatches(keyCode, 131076)) {
                    if (keyMatches(keyCode, 74)) {
                        action = 2;
                    }
                    else if (keyMatches(keyCode, 72)) {
                        action = 3;
                    }
                }
                activateItem(item, action);
                break;
            }
            case 1: {
                // Text screens scroll one line per key, clamped to 0 through maxTextScroll.
                if (keyMatches(keyCode, 131074)) {
                    ++textScroll;
                }
                if (keyMatches(keyCode, 131072)) {
                    --textScroll;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            }
            case 2: {
                // Keys on this screen type go to loadEntry with the current screen number; this
                // case returns, so key 13 is not handled below.
                loadEntry(keyCode, screenStack[screenDepth]);
                if (keyMatches(keyCode, 131072) || keyMatches(keyCode, 131074)) {
                    selectionChanged = true;
                    selectionTime = currentTime;
                }
                return;
            }
            case 3: {
                // Mode 1 moves between rows: group 131072, or key 72 on a name row, moves back,
                // and group 131074, or key 74 on a name row, moves forward.
                if (nameEditMode == 1) {
                    if (keyMatches(keyCode, 13)) {
                        activateItem(14, 1);
                        return;
                    }
                    if (!keyMatches(keyCode, 131072) && (nameCursor == -1 || !keyMatches(keyCode, 72))) {
                        if (!keyMatches(keyCode, 131074) && (nameCursor == -1 || !keyMatches(keyCode, 74))) {
                            // On the count row key 72 lowers the player count and key 74 or group
                            // 131076 raises it, wrapping between 1 and maxPlayers.
                            if (nameCursor == -1) {
                                if (keyMatches(keyCode, 72)) {
                                    if (--playerCount == 0) {
                                        playerCount = maxPlayers;
                                    }
                                    selectionChanged = true;
                                }
                                else if (keyMatches(keyCode, 74) || keyMatches(keyCode, 131076)) {
                                    if (++playerCount > maxPlayers) {
                                        playerCount = 1;
                                    }
                                    selectionChanged = true;
                                }
                            }
                            else if (keyMatches(keyCode, 131076)) {
                                // Confirming on row -2 saves the 'mrgdefnames' blob as a count
                                // byte and then one UTF string per player, writing empty names as
                                // the default name; a failing write is ignored. Slots past the
                                // count get labels from texts[9], and the item held in
                                // menuItems[0] runs.
                                if (nameCursor == -2) {
                                    try {
                                        byteOutput = new ByteArrayOutputStream();
                                        dataOutput = new DataOutputStream(byteOutput);
                                        dataOutput.writeByte(playerCount);
                                        for (int index = 0; index < playerCount; ++index) {
                                            String name;
                                            if ((name = playerNames[index]).equals("")) {
                                                name = new StringBuffer("Playman").append(index + 1).toString();
                                            }
                                            dataOutput.writeUTF(name);
                                        }
                                        final byte[] byteArray = byteOutput.toByteArray();
                                        byteOutput = null;
                                        dataOutput = null;
                                        writeBlob("mrgdefnames", byteArray);
                                    }
                                    catch (Exception ex5) {}
                                    for (int slot = playerCount; slot < maxPlayers; ++slot) {
                                        playerNames[slot] = buildLabel(texts[9], new StringBuffer().append(slot - playerCount + 1).toString(), 1);
                                    }
                                    activateItem(menuItems[0], 1);
                                    return;
                                }
                                // Confirming on a name row starts typing into it, clearing the
                                // name first if it still holds the default prefix.
                                if (nameCursor >= 0) {
                                    if (playerNames[nameCursor].startsWith("Playman")) {
                                        playerNames[nameCursor] = "";
                                    }
                                    nameEditMode = 2;
                                    charCycle = 0;
                                }
                            }
                        }
                        else {
                            // Moving forward past the last name wraps to row -2; nameScroll keeps
                            // the cursor in view, so with 3 visible names and cursor 4 it becomes
                            // 2.
                            if (++nameCursor > playerCount - 1) {
                                nameCursor = -2;
                            }
                            int scroll = 0;
                            if (nameCursor - visibleNames + 1 >= 0) {
                                scroll = nameCursor - visibleNames + 1;
                            }
                            nameScroll = scroll;
                            selectionChanged = true;
                        }
                    }
                    else {
                        // Moving back from row -2 wraps to the last name.
                        if (--nameCursor < -2) {
                            nameCursor = playerCount - 1;
                        }
                        int scroll = 0;
                        if (nameCursor - visibleNames + 1 >= 0) {
                            scroll = nameCursor - visibleNames + 1;
                        }
                        nameScroll = scroll;
                        selectionChanged = true;
                    }
                    return;
                }
                // In mode 2, digit keys type with multi-tap timing.
                final int digit;
                if ((digit = digitValue(keyCode)) != -1) {
                    String name = playerNames[nameCursor];
                    // Example: pressing 2 twice within 1000 time units first appends 'a', then
                    // swaps it for 'b'; the fourth press gives '2', and a fifth wraps charCycle
                    // back to 0 and 'a'.
                    if (lastDigit == digit && currentTime - lastDigitTime < 1000) {
                        // Same key pressed again quickly: replace the last character with the next one.
                        if (++charCycle == groupStarts[digit + 1] - groupStarts[digit]) {
                            charCycle = 0;
                        }
                        if (name.length() > 0) {
                            name = name.substring(0, name.length() - 1);
                        }
                        playerNames[nameCursor] = new StringBuffer().append(name).append(keyChars[groupStarts[digit] + charCycle]).toString();
                    }
                    else if (lastDigit != digit || currentTime - lastDigitTime >= 1000) {
                        charCycle = 0;
                        // A new character never makes a name longer than 8: at 8 characters the
                        // last one is replaced instead.
                        if (name.length() == 8) {
                            name = name.substring(0, name.length() - 1);
                        }
                        playerNames[nameCursor] = new StringBuffer().append(name).append(keyChars[groupStarts[digit] + charCycle]).toString();
                    }
                    lastDigitTime = currentTime;
                    lastDigit = digit;
                    return;
                }
                // Group 131076 ends typing and puts back the default name if the name was left
                // empty.
                if (keyMatches(keyCode, 131076)) {
                    if (playerNames[nameCursor].length() == 0) {
                        playerNames[nameCursor] = new StringBuffer("Playman").append(nameCursor + 1).toString();
                    }
                    nameEditMode = 1;
                    selectionChanged = true;
                    return;
                }
                // Key 13 deletes the last character and clears lastDigit, so the next digit starts
                // a new character rather than cycling the old one.
                if (keyMatches(keyCode, 13)) {
                    if (playerNames[nameCursor].length() > 0) {
                        playerNames[nameCursor] = playerNames[nameCursor].substring(0, playerNames[nameCursor].length() - 1);
                        charCycle = 0;
                        selectionChanged = true;
                    }
                    lastDigitTime = currentTime;
                    lastDigit = -1;
                }
                return;
            }
            default:
                break;
        }
        // Key 13 on a menu or text screen backs out: at the root it runs item 12 during a started
        // game or item 5 before one, and deeper it runs item 14 to pop a screen.
        if (keyMatches(keyCode, 13)) {
            if (screenDepth == 0) {
                if (gameStarted) {
                    activateItem(12, 1);
                }
                else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(14, 1);
        }
    }

    public static final void clearSelection() {
        screenDepth = -1;
    }

    /**
     * Reads the top screen's record from scriptData: its offset comes from scriptData[176 +
     * screen], and the record at 82 + offset holds the type, the title and type-specific fields.
     * Scroll and item count are reset, each type fills in its own state, and refreshSlot runs
     * last.
     */
    public static final void loadScreen() {
        final int screen = screenStack[screenDepth];
        final short base = scriptData[176 + screen];
        screenType = scriptData[82 + base];
        screenTitle = scriptData[82 + (base + 1)];
        itemCount = 0;
        scrollTop = 0;
        if (screenType == 0) {
            // Menu records list their items after the count in the third short; empty slots (-1)
            // and items whose third short is 2 are left out.
            for (int index = 3; index < scriptData[82 + (base + 2)] + 3; ++index) {
                final short item;
                if ((item = scriptData[82 + (base + index)]) != -1 && scriptData[194 + (item * 4 + 2)] != 2) {
                    menuItems[itemCount] = item;
                    ++itemCount;
                }
            }
        }
        else if (screenType == 1) {
            // Text screens take their text from texts (source 1) or from exportScores (source 2,
            // index below 256), wrap it to the text area and count as one item.
            final short textSource = scriptData[82 + (base + 2)];
            final short textIndex = scriptData[82 + (base + 3)];
            switch (textSource) {
                case 1: {
                    screenText = texts[textIndex];
                    if (screen == 3) {
                        screenText = new StringBuffer().append(screenText).append("\n\n").append(texts[46]).toString();
                    }
                    break;
                }
                case 2: {
                    if (textIndex < 256) {
                        screenText = exportScores(textIndex);
                    }
                    break;
                }
                default:
                    break;
            }
            showText(0, screenText, 90, 64 - lineHeight(0) - 16, false);
            textScroll = 0;
            ++itemCount;
        }
        else if (screenType == 3) {
            // Name screens read maxPlayers and the item to run on confirm from the record, start
            // on row -2 in mode 1, and fit two fewer names than text rows because of the count and
            // confirm rows.
            maxPlayers = scriptData[82 + (base + 2)];
            menuItems[itemCount] = scriptData[82 + (base + 4)];
            if (playerNames == null) {
                playerNames = new String[6];
            }
            nameCursor = -2;
            nameEditMode = 1;
            lastDigit = -1;
            lastDigitTime = currentTime;
            nameScroll = 0;
            visibleNames = (64 - lineHeight(0) - 16) / lineHeight(0) - 2;
            byte savedCount = 0;
            final byte[] byteBlob;
            // Saved names fill the first slots in order and a failure while reading is ignored;
            // the slots from the saved count up to 6 get default names.
            if ((byteBlob = readBlob("mrgdefnames")) != null) {
                try {
                    byteInput = new ByteArrayInputStream(byteBlob);
                    dataInput = new DataInputStream(byteInput);
                    savedCount = dataInput.readByte();
                    for (int index = 0; index < savedCount; ++index) {
                        playerNames[index] = dataInput.readUTF();
                    }
                    byteInput = null;
                    dataInput = null;
                }
                catch (Exception ex) {}
            }
            for (int index = savedCount; index < 6; ++index) {
                playerNames[index] = new StringBuffer("Playman").append(index + 1).toString();
            }
        }
        else if (screenType == 2) {
            loadCurveList(screen);
        }
        refreshSlot(screen);
    }

    /**
     * Saves the current selection at the current depth unless the stack is empty, then opens the
     * screen with its first item selected.
     */
    public static final void pushScreen(final int screen) {
        if (screenDepth >= 0) {
            savedSelections[screenDepth] = selectedIndex;
        }
        ++screenDepth;
        screenStack[screenDepth] = screen;
        selectedIndex = 0;
        loadScreen();
    }

    /**
     * Returns to the screen below with its saved selection; loadScreen resets scrollTop, and
     * layoutMenu scrolls back to the selection on the next pass.
     */
    public static final void popScreen() {
        --screenDepth;
        selectedIndex = savedSelections[screenDepth];
        loadScreen();
    }

    // Draws the scroll arrows twice: a black shadow, then white one pixel up and right.
    public static final void drawArrows(final boolean showUp, final boolean showDown) {
        if (suppressArrows) {
            return;
        }
        // Centres the arrows on the bottom text line at x 48; with a line height of 10, y is 59
        // and each triangle is 5 tall and 10 wide.
        int y = 64 - lineHeight(0) + (lineHeight(0) >> 1);
        final int height = lineHeight(0) >> 1;
        int baseOffset = 0;
        final int halfWidth = height;
        graphics.setColor(0);
        if (showUp) {
            // The colour is passed with its alpha forced to 0xFF, so DirectGraphics draws it
            // opaque.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(48 - halfWidth, y - 1, 48, y - height - 1, 48 + halfWidth, y - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(48 - halfWidth, y + 1, 48, y + height + 1, 48 + halfWidth, y + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        // The white copy is drawn one pixel higher and one pixel to the right of the black one.
        y--;
        graphics.setColor(16777215);
        if (showUp) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(49 - halfWidth, y - 1, 49, y - height - 1, 49 + halfWidth, y - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        if (showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(49 - halfWidth, y + 1, 49, y + height + 1, 49 + halfWidth, y + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
    }
}
