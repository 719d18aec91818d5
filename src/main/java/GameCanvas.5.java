/*
 * Holds the game's shared state in static fields and draws a 96 by 65 full-screen canvas through
 * the shared graphics field. The tap-run loop works as follows. allocateTaps must run before
 * resetTaps, which clears the tap history and speed. registerTap raises speed on a tap of the
 * highlighted side and cuts it on a wrong one. updateSpeed decays speed each tick and returns the
 * distance covered, and drawTaps shows recent taps. Events numbered 1 to 4 are dispatched through
 * startEvent, updateEvent, drawEvent, endEvent, stopEvent and handleEventKey. nextPlayer and
 * showStateScreen move play between players, attempts and result states.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static short[][] shortTables;
    public static boolean loaded = false;
    /**
     * One slot per sprite index from 0 to 141; filled elsewhere.
     */
    public static short[][] spriteFrames = new short[142][];
    public static boolean[] optionFlags;
    public static boolean dirty = false;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Font.getFont(64, 1, 16) asks for the proportional face, bold style, large size.
     */
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font menuFont = Font.getFont(0, 0, 8);
    public static int textOffset;
    public static int currentTrack = -1;
    public static int lastTrack = -1;
    public static Graphics screenGraphics = null;
    public static int currentTime;
    public static int frameTime;
    public static boolean running;
    public static boolean visible;
    public static byte[] settings;
    public static short[] keyMap;
    public static boolean soundOn;
    public static DataInputStream dataInput;
    public static boolean firstRun = true;
    public static long lastTick = 0L;
    /**
     * Holds 98 strings, indexed by the text ids used throughout the drawing code.
     */
    public static String[] texts = new String[98];
    /**
     * Paired with soundQueueFlags, the same index in both arrays describes one queued entry;
     * soundQueueSize counts the used slots, at most 20.
     */
    public static int[] soundQueue = new int[20];
    public static boolean[] soundQueueFlags = new boolean[20];
    public static int soundQueueSize = 0;
    public static boolean vibraEnabled;
    public static Graphics graphics;
    public static boolean menuVisible = false;
    public static boolean hidden;
    public static ByteArrayOutputStream byteOutput;
    public static boolean editing;
    public static boolean editActive;
    public static boolean fullScreen;
    public static boolean connected;
    public static GameCanvas instance;
    public static boolean busy;
    public static boolean interrupted;
    public static boolean popupShown;
    public static boolean textMode;
    /**
     * Indexed by menuDepth; a value of 0 hides the title text in drawMenuBackground and enables
     * the logo.
     */
    public static int[] screenTypes = new int[6];
    /**
     * Paired with menuDepth as a stack of up to 8 menu levels.
     */
    public static int[] menuHistory = new int[8];
    public static int menuDepth;
    public static int inputMode;
    public static int titleTextId;
    public static int cursorY;
    public static String[] playerNames;
    public static int inputState;
    public static int frameCount;
    public static int turnTimer;
    public static int playerCount;
    /**
     * results[0] holds the record value (stored negated for event 1) and results[30] the record
     * time in seconds, as read by showStateScreen.
     */
    public static int[] results;
    public static String[] resultTexts;
    public static int listOffset;
    public static int pageCount;
    public static int lastPage;
    public static int[] workBuffer = new int[100];
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int pageX;
    public static int pageY;
    public static int pageEnd;
    public static int pageStart;
    public static int pageLines;
    public static int recordSeconds;
    public static int recordDay;
    public static int recordMonth;
    public static int recordYear;
    public static boolean roundDone;
    public static int selectedItem;
    public static int tickLength;
    public static int state;
    public static int gameMode;
    public static int rank;
    public static Player[] players;
    public static byte[] trackBytes;
    public static int[] points;
    public static int level;
    public static int animFrame;
    public static int currentPage;
    public static boolean menuChanged;
    public static boolean finished;
    public static int eventType;
    public static int currentPlayer;
    public static int attempt;
    public static String statusText;
    public static boolean showLogo;
    public static int[] trackPoints;
    public static int trackPointCount;
    public static boolean trackReady;
    public static boolean trackDone;
    public static boolean soundPlaying;
    public static boolean multiplayer;
    public static int trackIndex;
    public static int trackOffset;
    public static int trackSpeed;
    public static int trackState;
    public static int startX;
    public static int startY;
    public static int startAngle;
    public static int[] trackXs;
    /**
     * Eight tap times: entries 0 to 3 belong to side 0 and 4 to 7 to side 1, newest first in each
     * group.
     */
    public static int[] tapTimes;
    public static int activeSide;
    /**
     * Run speed scaled by 1000 per time unit; kept between 1024000 and 3072000 by registerTap and
     * updateSpeed.
     */
    public static int speed;
    /**
     * Time of the last correct tap, used for the 250 ms lift of the side marker.
     */
    public static int lastTapTime;
    /**
     * Stays -1 from resetTaps until the first accepted tap; updateSpeed does nothing while it is
     * negative.
     */
    public static int runStartTime;
    /**
     * Time of the last wrong-side tap; taps are ignored for 500 ms after it.
     */
    public static int missTime;
    /**
     * Remaining boost time after a correct tap; speed only starts to decay once it runs out.
     */
    public static int boostTime;
    /**
     * Time at which the boost ran out, placed inside the tick where it ended; -1 while a boost is
     * running.
     */
    public static int boostEndTime;
    public static int introTime;
    public static int lastRepeatTime;
    /**
     * -1 until drawMenuBackground first shows the logo, then the time it appeared.
     */
    public static int logoStartTime;
    /**
     * In the colour menu, ranges 0 to 6: row 0 is the confirm entry and rows 1 to 6 are players.
     */
    public static int menuCursor;
    /**
     * First visible row of the colour menu, between 0 and 7 - visibleRows.
     */
    public static int menuTop;
    public static int visibleRows;
    public static int roundSeed;
    public static int animTime;
    /**
     * Reset to Integer.MIN_VALUE by resetBest so that any real value compares higher.
     */
    public static int bestValue;
    public static int penalty;
    public static int trackPointsLeft;
    public static int hintIndex;
    public static int volume;
    public static int replayCount;

    /**
     * Tiles the ground in 16-pixel steps from offset % 16 - 16 up to the screen width, counting
     * tiles so the marker stays tied to one tile while the ground scrolls. With offset 0 the first
     * tile drawn is number 2 at x -16, and tile 7 lands at x 64, giving its marker at x 72. With
     * offset -32, tile numbering starts at 4 and tile 7 sits at x 32, so a more negative offset
     * moves the marker left.
     */
    public static final void drawGround(int offset, int y, int layer, boolean front)
    {
        int tile = -(offset / 16) + 1;
        for (int x = offset % 16 - 16; x < 96; x += 16)
        {
            tile++;
            drawSprite(88, x, y, 36, 0);
            // the seventh tile carries an extra marker in game mode 3
            if (gameMode == 3 && tile == 7)
            {
                drawSprite(134, x + 8, y - 4, 33, 0);
            }
        }
    }

    /**
     * Draws each side's last four taps as sprites sliding outward and down by up to 13 pixels over
     * 300 ms. For example, a tap 150 ms old is shifted 7 pixels. Then it lifts the highlighted
     * side marker and shows the miss marker on the other side for 500 ms.
     */
    public static final void drawTaps(int time, int y)
    {
        for (int n = 3; n >= 0; n--)
        {
            if (tapTimes[n] > time - 300)
            {
                int shift = (time - tapTimes[n]) * 14 / 300;
                drawSprite(101, -shift, y + shift, 6, 4);
            }
        }
        for (int n = 3; n >= 0; n--)
        {
            if (tapTimes[4 + n] > time - 300)
            {
                int shift = (time - tapTimes[4 + n]) * 14 / 300;
                drawSprite(101, 96 + shift, y + shift, 10, 0);
            }
        }
        int lift;
        // Lift falls linearly from 7 pixels to 0 over 250 ms after a correct tap; a tap 125 ms ago
        // gives 7 - 3 = 4.
        if (time - lastTapTime > 250)
        {
            lift = 0;
        }
        else
        {
            lift = 7 - (time - lastTapTime) * 7 / 250;
        }
        if (activeSide == 0)
        {
            drawSprite(100, 0, y - lift, 6, 4);
            drawSprite(102, 2, y - lift, 6, 0);
        }
        if (activeSide == 1)
        {
            drawSprite(100, 96, y - lift, 10, 0);
            drawSprite(103, 94, y - lift, 10, 0);
        }
        if (time < missTime + 500)
        {
            int missLift;
            if (time - missTime > 250)
            {
                missLift = 0;
            }
            else
            {
                missLift = 7 - (time - missTime) * 7 / 250;
            }
            int missX;
            if (activeSide == 0)
            {
                missX = 89;
            }
            else
            {
                missX = 7;
            }
            drawSprite(104, missX, y - missLift, 3, 0);
        }
    }

    /**
     * The caller passes which sides were pressed. A press of the highlighted side pushes the tap
     * into that side's four-entry history, adds 768000 to speed (capped at 3072000), starts a 456
     * ms boost and picks a new side. Any other press subtracts 1280000 (floored at 1024000) and
     * starts the 500 ms lockout.
     */
    public static final void registerTap(int time, boolean left, boolean right)
    {
        if (time < missTime + 500)
        {
            return;
        }
        // The first accepted tap starts the run, which switches on updateSpeed.
        if (runStartTime < 0)
        {
            runStartTime = time;
        }
        if (left && activeSide == 0 || right && activeSide == 1)
        {
            int base = activeSide == 0 ? 0 : 4;
            for (int n = 2; n >= 0; n--)
            {
                // Shifts the side's history one slot older, dropping the oldest of the four before
                // the newest is stored at base.
                tapTimes[base + n + 1] = tapTimes[base + n];
            }
            tapTimes[base] = time;
            speed += 768000;
            if (speed > 3072000)
            {
                speed = 3072000;
            }
            lastTapTime = time;
            boostTime = 456;
            // Marks the boost as running, so updateSpeed does not treat a stale end time as the
            // start of decay.
            boostEndTime = -1;
            int pitch;
            // Pitch follows speed after the boost: 1792000, the lowest possible value, gives 12,
            // and the 3072000 cap gives 12 + 5 = 17.
            playSound(pitch = 12 + 5 * (speed - 1792000) / 1280000, 128, 1);
            // Masking with 0x1ff and shifting by 8 leaves only bit 8, so the new side is always 0
            // or 1.
            activeSide = (random() & 0x1ff) >> 8;
            return;
        }
        // wrong side: slow down and mark the miss
        speed -= 1280000;
        if (speed < 1024000)
        {
            speed = 1024000;
        }
        missTime = time;
        playSound(18, 120, 1);
        if (eventType == 1)
        {
            vibrate(1);
            return;
        }
        vibrate(1);
    }

    /**
     * Returns the distance for one tick of tickLength, computed from the average of the speeds at
     * the start and end of the tick. Speed decays by 1280000 per 1000 time units once the boost is
     * over, never dropping below 1024000. For example, with speed 2048000, tickLength 50 and no
     * boost, loss is 64000 and distance is (2048000 - 32000) * 50 / 1000 = 100800.
     */
    public static final int updateSpeed(int time)
    {
        int loss = 0;
        int distance = 0;
        if (runStartTime >= 0)
        {
            if (boostTime > 0)
            {
                boostTime -= frameTime;
                if (boostTime <= 0)
                {
                    // Places the boost end inside the current tick in proportion to the overshoot.
                    // With frameTime and tickLength both 50 and boostTime going from 20 to -30,
                    // the end is time - 30, so only 30 units of decay apply this tick.
                    boostEndTime = time - tickLength * -boostTime / frameTime;
                }
            }
            if (boostTime <= 0 && time > boostEndTime)
            {
                // A whole tick of decay if the boost ended before this tick began, otherwise only
                // the part after boostEndTime.
                if (time - tickLength >= boostEndTime)
                {
                    loss = 1280000 * tickLength / 1000;
                }
                else
                {
                    loss = 1280000 * (time - boostEndTime) / 1000;
                }
            }
            // Clamps the loss so speed settles exactly at the 1024000 floor.
            if (speed - loss < 1024000)
            {
                loss = speed - 1024000;
            }
            distance = (speed - (loss >> 1)) * tickLength / 1000;
            speed -= loss;
        }
        return distance;
    }

    public static final void allocateTaps()
    {
        tapTimes = new int[8];
    }

    public static final void freeTaps()
    {
        tapTimes = null;
    }

    /**
     * Tap times of -512 fall outside the 300 ms display window for any time of 0 or more, so no
     * stale taps are drawn. A miss time of -500 means the lockout is already over at time 0.
     */
    public static final void resetTaps()
    {
        for (int n = 0; n < 8; n++)
        {
            tapTimes[n] = -512;
        }
        speed = 1024000;
        activeSide = (random() & 0x1ff) >> 8;
        lastTapTime = 0;
        runStartTime = -1;
        boostTime = 0;
        boostEndTime = 0;
        missTime = -500;
    }

    /**
     * x is the horizontal centre and y the bottom of a 68 by 13 box; the box is shaded when
     * pressed, and a sprite is drawn at each end.
     */
    public static final void drawButton(int x, int y, boolean pressed)
    {
        if (pressed)
        {
            graphics.setColor(13421772);
        }
        else
        {
            graphics.setColor(16777215);
        }
        graphics.fillRect(x - 34, y - 13, 68, 13);
        drawSprite(127, x - 1, y - 1, 40, 0);
        drawSprite(127, x + 34 - 1, y - 1, 40, 0);
    }

    public static final void drawMessage(String text)
    {
        // Wraps the text into an 84-pixel-wide area starting at (6, 4) whose height stops above
        // the bottom bar, which is one font height plus 2 pixels.
        drawWrappedText(0, text, 6, 4, 84, 64 - fontHeight(0) - 2, 1, 1, 8, true);
    }

    /**
     * Depends on boxX, boxY, boxWidth, boxHeight and the page fields all being set first. It draws
     * a filled box with a two-pixel frame and a further outer frame, then the current text page
     * inside it.
     */
    public static final void drawTextBox()
    {
        graphics.setColor(16777215);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(14813718);
        graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
        graphics.drawRect(boxX - 2, boxY - 2, boxWidth + 3, boxHeight + 3);
        graphics.setColor(16777215);
        graphics.drawRect(boxX - 3, boxY - 3, boxWidth + 5, boxHeight + 5);
        graphics.setColor(8355711);
        drawTextPage(pageStart, pageX, pageY, pageLines);
    }

    /**
     * progress works as a 16.16 fraction: gap = progress * 49 >> 16. For example, 32768 gives a
     * gap of 24, so the two bar lines split from the centre and keep only x 0 to 24 and x 72 to
     * 96. The player sprite and the score slide outward by the same gap; at the full 65536 both
     * are pushed past the screen edges.
     */
    public static final void drawProgressBar(int score, int progress, boolean negative)
    {
        int gap;
        if ((gap = progress * 49 >> 16) > 0)
        {
            graphics.setColor(16754944);
            graphics.fillRect(0, 6, 48 - gap, 1);
            graphics.fillRect(48 + gap, 6, 96 - (48 + gap), 1);
            graphics.setColor(16711680);
            graphics.fillRect(0, 7, 48 - gap, 1);
            graphics.fillRect(48 + gap, 7, 96 - (48 + gap), 1);
        }
        else
        {
            graphics.setColor(16754944);
            graphics.fillRect(0, 6, 96, 1);
            graphics.setColor(16711680);
            graphics.fillRect(0, 7, 96, 1);
        }
        drawSprite(14 + players[currentPlayer].color, 3 - gap, 8, 36, 0);
        String scoreText;
        drawString(scoreText = formatScore(score, !negative), 93 + gap, 8, 40);
    }

    public static final void drawDivider(int y, boolean raised)
    {
        graphics.setColor(16777215);
        drawHLine(0, raised ? y : y + 1, 96);
        graphics.setColor(14813718);
        drawHLine(0, raised ? y + 1 : y, 96);
    }

    /**
     * Uses rows 1.5 font heights tall; with a font height of 10, rowHeight is 15. The first row
     * shows the name in the given colour. The second row shows the icon, the score (omitted when
     * -1) with a trailing p, and the status (omitted when null). The second row's fill changes in
     * states 9 and 11.
     */
    public static final void drawPlayerPanel(String name, int color, int icon, int score, String status, int y)
    {
        int rowHeight = fontHeight(0) * 3 >> 1;
        graphics.setColor(14813718);
        drawHLine(0, y, 96);
        y++;
        drawHLine(0, y + (rowHeight << 1) + 1, 96);
        graphics.setColor(16777215);
        drawHLine(0, y + (rowHeight << 1), 96);
        graphics.setColor(16777215);
        graphics.fillRect(0, y, 96, rowHeight);
        graphics.setColor(color);
        drawText(0, name, 6, y + rowHeight - (fontHeight(0) >> 1), 36);
        int secondRow = y + rowHeight;
        graphics.setColor(state != 9 && state != 11 ? 16754944 : 12566463);
        graphics.fillRect(0, secondRow, 96, rowHeight);
        // Sets the baseline for the second row's icon and text. With rowHeight 15 it sits 15 - 5 =
        // 10 pixels below the row top.
        int baseline = secondRow + (rowHeight - (rowHeight - 5 >> 1));
        drawSprite(icon, 6, baseline, 36, 0);
        if (score != -1)
        {
            drawString(new StringBuffer().append(score).append('p').toString(), 18, baseline, 36);
        }
        if (status != null)
        {
            drawString(status, 90, baseline, 40);
        }
    }

    /**
     * Fills a 14-pixel top bar and puts the title at x 48 when centred or x 93 otherwise. The
     * title is vertically centred by (14 - fontHeight) >> 1, which the shift precedence gives. The
     * title is followed by three rule lines at y 14 to 16.
     */
    public static final void drawTitleBar(int icon, String title, boolean centered)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 14);
        if (icon != -1)
        {
            drawSprite(icon, 0, 0, 20, 0);
        }
        if (title != null)
        {
            graphics.setColor(16777215);
            drawText(1024, title, centered ? 48 : 93, 14 - fontHeight(0) >> 1, centered ? 17 : 24);
        }
        graphics.setColor(8355711);
        drawHLine(0, 14, 96);
        graphics.setColor(16777215);
        drawHLine(0, 15, 96);
        graphics.setColor(state == 9 ? 12566463 : 16754944);
        drawHLine(0, 16, 96);
    }

    /**
     * Blends linearly by step out of steps: step 0 gives from and step == steps gives to. For
     * example, from 10 to 30 at step 1 of 4 gives (30 + 30) / 4 = 15. steps must not be 0, or the
     * integer division throws ArithmeticException.
     */
    public static final int interpolate(int from, int to, int step, int steps)
    {
        return (from * (steps - step) + to * step) / steps;
    }

    /**
     * Reads the array as key/value pairs and rewrites every value (odd index) equal to oldValue.
     * For example, {a, 5, b, 7, c, 5} with 5 to 9 changes indices 1 and 5.
     */
    public static final void replaceValue(int[] pairs, int oldValue, int newValue)
    {
        int length = pairs.length;
        for (int n = 1; n < length; n += 2)
        {
            if (pairs[n] == oldValue)
            {
                pairs[n] = newValue;
            }
        }
    }

    /**
     * Applies count old/new pairs from replacements starting at offset, one after another. A later
     * pair therefore also sees values written by an earlier one: pairs {1, 2, 2, 3} turn every 1
     * into 3.
     */
    public static final void replaceValues(int[] pairs, int[] replacements, int offset, int count)
    {
        for (int n = offset; n < count * 2 + offset; n += 2)
        {
            replaceValue(pairs, replacements[n], replacements[n + 1]);
        }
    }

    public static final void startIntro()
    {
        introTime = 0;
        playSound(0, 128, 1);
    }

    /**
     * Shows the first picture until 1150 ms and the second until 6450 ms. After that it feeds a
     * synthetic key code into keyPressed each frame, so the intro ends through the normal key
     * path. It advances introTime by frameTime each call.
     */
    public static final void drawIntro()
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 65);
        if (introTime < 1150)
        {
            drawSprite(86, 48, 64 - fontHeight(0) - 4, 33, 0);
            drawSprite(87, 48, 64 - fontHeight(0) - 4 >> 1, 3, 0);
        }
        else if (introTime < 6450)
        {
            drawSprite(85, 48, 33, 3, 0);
        }
        else
        {
            instance.keyPressed(keyMap[4] - 20);
        }
        introTime += frameTime;
    }

    public static final void updateAutoRepeat(int x, int y)
    {
        // If the stored time is ahead of the clock, it is moved 1000 ms back so the next repeat
        // fires at once.
        if (lastRepeatTime > currentTime)
        {
            lastRepeatTime = currentTime - 1000;
        }
        // Repeats at most once per 100 ms.
        if (currentTime - lastRepeatTime > 100)
        {
            autoRepeat();
            lastRepeatTime = currentTime;
        }
    }

    public static final void drawLoading()
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(16777215);
        textOffset = 0;
        drawText(1024, texts[42], 48, 33, 33);
    }

    public static final void resetLogo()
    {
        logoStartTime = -1;
    }

    public static final void drawMenuBackground()
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 65);
        // In text mode without the logo only the cleared background remains.
        if (!showLogo && textMode)
        {
            return;
        }
        drawTitleBar(-1, screenTypes[menuDepth] == 0 ? null : texts[titleTextId], true);
        if (showLogo && screenTypes[menuDepth] == 0)
        {
            if (logoStartTime < 0)
            {
                logoStartTime = currentTime;
            }
            int logoX = 0;
            int logoY = 0;
            drawSprite(0, 48, 0, 17, 0);
        }
        // Draws the cursor highlight one font height plus one pixel tall at cursorY - 1. It is
        // skipped while editing is active, in text mode, under a popup, or unless inputMode is 0
        // or 3.
        if ((!editing || !editActive && editing) && !textMode && !popupShown && (inputMode == 0 || inputMode == 3))
        {
            if (inputMode == 3 && inputState == 2)
            {
                graphics.setColor(16754944);
            }
            else
            {
                graphics.setColor(14813718);
            }
            graphics.fillRect(0, cursorY - 1, 96, cursorY + fontHeight(0) - cursorY + 1);
        }
        if (!textMode || screenTypes[menuDepth] != 0)
        {
            graphics.setColor(state == 9 ? 12566463 : 16754944);
        }
        // Draws the bottom bar as three lines starting one font height above y 64, then a fill to
        // the last row. With a font height of 10 that is lines at 54, 55 and 56 and an 8-pixel
        // fill from 57.
        drawHLine(0, 64 - fontHeight(0), 96);
        graphics.setColor(16777215);
        drawHLine(0, 64 - fontHeight(0) + 1, 96);
        graphics.setColor(8355711);
        drawHLine(0, 64 - fontHeight(0) + 2, 96);
        graphics.setColor(12566463);
        graphics.setColor(12566463);
        graphics.fillRect(0, 64 - fontHeight(0) + 3, 96, 65 - (64 - fontHeight(0)) - 3);
    }

    /**
     * Computes how many rows fit between the title and the bottom bar: with a font height of 10
     * that is (64 - 10 - 16) / 10 = 3. It then restores the six player colours from settings[6] to
     * settings[11], or assigns defaults 0 to 5 and records them. Finally it sets the settings[5]
     * flag and saves, so later calls restore.
     */
    public static final void initColorMenu()
    {
        menuCursor = 0;
        menuTop = 0;
        visibleRows = (64 - fontHeight(0) - 16) / fontHeight(0);
        for (int n = 0; n < 6; n++)
        {
            // settings[5] marks that the player colours were saved before
            if (settings[5] == 1)
            {
                players[n].color = settings[6 + n];
            }
            else
            {
                players[n].color = n % 16;
                settings[6 + n] = (byte) (n % 16);
            }
        }
        settings[5] = 1;
        saveSettings();
    }

    public static final void drawColorMenu()
    {
        drawMenuBackground();
        int left = 0;
        int rowHeight = fontHeight(0) + 0;
        int row = menuTop;
        // Draws rows from menuTop while the row still fits above the bottom bar, stopping after
        // the last of the 7 rows.
        for (int y = 16; y <= 64 - fontHeight(0) - (fontHeight(0) + 0) && row < 7; y += fontHeight(0), row++)
        {
            if (row == menuCursor)
            {
                graphics.setColor(14813718);
                graphics.fillRect(0, y, 96, fontHeight(0));
                graphics.setColor(16777215);
            }
            else
            {
                graphics.setColor(8355711);
            }
            if (row == 0)
            {
                drawText(0, texts[12], 48, y, 17);
            }
            else
            {
                // Rows for players beyond playerCount are dimmed unless selected.
                if (row > playerCount && row != menuCursor)
                {
                    graphics.setColor(12566463);
                }
                drawText(0, playerNames[row - 1], 3, y, 20);
                drawSprite(14 + players[row - 1].color, 87, y + (rowHeight >> 1), 10, 0);
                if (row == menuCursor)
                {
                    graphics.setColor(16777215);
                    drawText(0, "<", 76, y, 24);
                    drawText(0, ">", 90, y, 20);
                }
                else
                {
                    graphics.setColor(8355711);
                    drawText(0, "<", 76, y, 24);
                    drawText(0, ">", 90, y, 20);
                }
            }
        }
        // The soft key label appears only while the confirm row is selected.
        drawSoftKeys(menuCursor == 0 ? 59 : -1, 70);
        if (visibleRows < 6)
        {
            boolean canScrollUp = false;
            if (menuTop > 0)
            {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (menuTop < 7 - visibleRows)
            {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    /**
     * Handles the colour menu keys. Down and up wrap between row 0 and row 6 and adjust menuTop so
     * the cursor stays visible. Back leaves the menu. Confirm on row 0 saves and switches screen.
     * Left and right on a player row change that player's colour and mirror it into settings.
     */
    public static final void handleColorMenuKey(int key)
    {
        if (isKey(key, 131087))
        {
            menuCursor++;
            if (menuCursor == 7)
            {
                menuCursor = 0;
                menuTop = 0;
            }
            else if (menuCursor >= visibleRows)
            {
                // Scrolls so the cursor becomes the last visible row; with 3 visible rows and the
                // cursor on row 4, menuTop becomes 2.
                menuTop = menuCursor - visibleRows + 1;
            }
        }
        if (isKey(key, 13))
        {
            goBack();
            return;
        }
        if (menuCursor == 0 && (isKey(key, 14) || isKey(key, 131083)))
        {
            saveSettings();
            setScreen(28, 1);
            return;
        }
        if (isKey(key, 131085))
        {
            menuCursor--;
            if (menuCursor < 0)
            {
                // Wrapping up lands on the last row and scrolls to the bottom when that row is off
                // screen.
                menuCursor = 6;
                if (menuCursor >= visibleRows)
                {
                    menuTop = menuCursor - visibleRows + 1;
                }
            }
            else if (menuTop == menuCursor + 1)
            {
                menuTop--;
            }
        }
        if (menuCursor > 0)
        {
            // left and right cycle through the 16 player colours
            int color = players[menuCursor - 1].color;
            // Wraps within 0 to 15: left from 0 gives 15 and right from 15 gives 0.
            if (isKey(key, 72) && --color < 0)
            {
                color += 16;
            }
            if (isKey(key, 74) && ++color == 16)
            {
                color -= 16;
            }
            players[menuCursor - 1].color = color;
            settings[6 + menuCursor - 1] = (byte) color;
        }
    }

    /**
     * Acts on the current state, drawing results, rank, record, event text or turn messages. State
     * 13 first shows results and then, unless the round is done, starts the next attempt. After
     * the third attempt it moves to state 7 instead.
     */
    public static final void showStateScreen()
    {
        if (state == 13 || state == 7 || state == 8 || state == 9 || state == 10 || state == 11)
        {
            showResults();
        }
        if (state == 15)
        {
            int textId;
            // Ranks 0 to 2 select texts 92 to 94; every rank from 3 upward shares text 95.
            if (rank >= 3)
            {
                textId = 95;
            }
            else
            {
                textId = 92 + rank;
            }
            drawWrappedText(0, texts[textId], 3, 16, 90, 64 - fontHeight(0) - 16, 3, 2, 8, true);
        }
        if (state == 1)
        {
            String eventName = texts[82 + eventType];
            String holderName = resultTexts[0];
            String recordText;
            if (eventType == 1)
            {
                // The record for event 1 is stored negated, so it is negated back for display.
                recordText = formatScore(-results[0], true);
            }
            else
            {
                recordText = formatScore(results[0], false);
            }
            int recordTime;
            // Converts the record time twice. The first pass fills the date fields needed to ask
            // TimeZone for the local offset in milliseconds. The second pass converts again with
            // that offset added in seconds.
            setDate(recordTime = results[30]);
            setDate(recordTime + TimeZone.getDefault().getOffset(1, recordYear, recordMonth - 1, recordDay, 1, recordSeconds * 1000) / 1000);
            String dateText = formatDate(texts[25]);
            String[] params = {eventName, recordText, holderName, dateText};
            drawWrappedText(0, format(texts[82], params), 3, 16, 90, 64 - fontHeight(0) - 16, 3, 2, 8, true);
        }
        if (state == 2)
        {
            drawWrappedText(0, texts[52 + eventType - 1], 3, 16, 90, 64 - fontHeight(0) - 16, 3, 2, 8, true);
        }
        if (state == 3)
        {
            stopSound();
            // One of three sound variations, skipped in game mode 3.
            int variation = random() % 3;
            if (gameMode != 3)
            {
                playSound(6 + variation, 128, 1);
            }
            String message;
            if (eventType == 1)
            {
                message = replaceParam(texts[89], players[currentPlayer].name, 1);
            }
            else
            {
                String withName;
                // Fills parameter 1 with the player name and parameter 2 with the attempt number
                // counted from 1, so attempt 0 shows 1.
                message = replaceParam(withName = replaceParam(texts[88], players[currentPlayer].name, 1), new StringBuffer().append(attempt + 1).toString(), 2);
            }
            drawMessage(message);
        }
        if (state == 6)
        {
            drawMessage(texts[73]);
        }
        if (state == 4)
        {
            stopSound();
        }
        if (state == 13 && !roundDone)
        {
            // Attempts are counted here; reaching 3 ends the event with the results state.
            if (++attempt == 3)
            {
                setState(7);
                return;
            }
            resetRound(1);
            startEvent(eventType, false);
            currentPlayer = 0;
        }
    }

    /**
     * Draws a full info screen with a title bar, the current text page and the bottom bar. Scroll
     * arrows are added only when there is more than one page, with each arrow shown only if a page
     * exists in that direction.
     */
    public static final void drawInfoScreen(int icon, int textId)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 65);
        drawTitleBar(icon, texts[textId], false);
        graphics.setColor(8355711);
        drawTextPage(pageStart, pageX, pageY, pageLines);
        if (pageCount > 1)
        {
            boolean canScrollUp = false;
            if (currentPage > 0)
            {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (currentPage < lastPage)
            {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
        graphics.setColor(state == 9 ? 12566463 : 16754944);
        drawHLine(0, 64 - fontHeight(0), 96);
        graphics.setColor(16777215);
        drawHLine(0, 64 - fontHeight(0) + 1, 96);
        graphics.setColor(8355711);
        drawHLine(0, 64 - fontHeight(0) + 2, 96);
        graphics.setColor(12566463);
        graphics.setColor(12566463);
        graphics.fillRect(0, 64 - fontHeight(0) + 3, 96, 65 - (64 - fontHeight(0)) - 3);
    }

    public static final void drawEventRules()
    {
        drawInfoScreen(9 + eventType, 47 + eventType);
    }

    public static final void drawEventHelp()
    {
        drawInfoScreen(9 + eventType, 69);
    }

    public static final void drawEventInfo()
    {
        drawInfoScreen(9 + eventType, 90);
    }

    public static final void repaintGameScreen()
    {
        drawGameScreen();
    }

    public static final void repaintTextBox()
    {
        drawTextBox();
    }

    public static final void drawCurrentPlayer()
    {
        drawDivider(0, true);
        // Greys the name when the player is eliminated, and shows the player's points and the
        // current status text.
        drawPlayerPanel(players[currentPlayer].name, players[currentPlayer].eliminated ? 12566463 : 8355711, 14 + players[currentPlayer].color, points[currentPlayer], statusText, 2);
        // Places the lower divider just below the panel's bottom rule, which ends two rows plus
        // four pixels from the top.
        drawDivider(2 + ((fontHeight(0) * 3 >> 1) * 2 + 3), false);
    }

    /**
     * Routes to the update routine for events 1 to 4; any other number does nothing. The other
     * dispatchers below share this mapping.
     */
    public static final void updateEvent(int event)
    {
        switch (event)
        {
            case 1:
                updateSprint();
                return;
            case 2:
                updateLongJump();
                return;
            case 3:
                updateJavelin();
                break;
            case 4:
                updateHighJump();
                return;
            default:
                break;
        }
    }

    public static final void startEvent(int event, boolean firstRound)
    {
        // Each event start gets a fresh seed, and any status text from the previous turn is
        // cleared.
        roundSeed = random();
        statusText = null;
        switch (event)
        {
            case 1:
                startSprint(firstRound);
                return;
            case 2:
                startLongJump(firstRound);
                return;
            case 3:
                startJavelin(firstRound);
                break;
            case 4:
                startHighJump(firstRound);
                return;
            default:
                break;
        }
    }

    public static final void drawEvent(int event)
    {
        switch (event)
        {
            case 1:
                drawSprint();
                return;
            case 2:
                drawLongJump();
                return;
            case 3:
                drawJavelin();
                break;
            case 4:
                drawHighJump();
                return;
            default:
                break;
        }
    }

    public static final void endEvent(int event)
    {
        switch (event)
        {
            case 1:
                endSprint();
                return;
            case 2:
                endLongJump();
                return;
            case 3:
                endJavelin();
                break;
            case 4:
                endHighJump();
                return;
            default:
                break;
        }
    }

    public static final void stopEvent(int event)
    {
        switch (event)
        {
            case 1:
                stopSprint();
                break;
            case 2:
                stopLongJump();
                break;
            case 3:
                stopJavelin();
                break;
            case 4:
                stopHighJump();
                break;
            default:
                break;
        }
        // In state 6 the text box is redrawn over the stopped event.
        if (state == 6)
        {
            drawTextBox();
        }
    }

    public static final void handleEventKey(int key)
    {
        switch (eventType)
        {
            case 1:
                sprintKey(key);
                return;
            case 2:
                longJumpKey(key);
                return;
            case 3:
                javelinKey(key);
                break;
            case 4:
                highJumpKey(key);
                return;
            default:
                break;
        }
    }

    /**
     * Moves to the next player and normally to state 3. When the last player has played, event 1
     * goes to state 7 and a full six-player field goes back to player 0 in state 13. Otherwise
     * play is marked finished and moves to state 14; for example, with two players after player 1
     * it goes straight to 14. The event is restarted before the state change only for states 3 and
     * 13, as a first round only while attempt is 0.
     */
    public static final void nextPlayer()
    {
        int nextState = 3;
        if (++currentPlayer == playerCount)
        {
            if (eventType == 1)
            {
                nextState = 7;
                currentPlayer = 0;
            }
            else if (playerCount == 6)
            {
                currentPlayer = 0;
                nextState = 13;
            }
            else
            {
                finished = true;
                nextState = 14;
            }
        }
        if (nextState == 3 || nextState == 13)
        {
            int event = eventType;
            boolean firstRound = false;
            if (attempt == 0)
            {
                firstRound = true;
            }
            startEvent(event, firstRound);
        }
        setState(nextState);
    }

    public static final void resetBest()
    {
        bestValue = Integer.MIN_VALUE;
    }

    /**
     * Reads the track table as value pairs, keeping the even-index values in trackXs and counting
     * pairs as points. It resets the track flags and index. It then takes the start position and
     * angle from the first three entries of trackBytes, which as bytes lie between -128 and 127.
     */
    public static final void loadTrack()
    {
        trackReady = false;
        trackDone = false;
        openResource(9);
        trackPoints = readTable(0, 464, 344, null);
        trackPointsLeft = trackPointCount = trackPoints.length / 2;
        trackXs = new int[trackPointCount];
        for (int n = 0; n < trackPointCount; n++)
        {
            trackXs[n] = trackPoints[n << 1];
        }
        trackIndex = 0;
        startX = trackBytes[0];
        startY = trackBytes[1];
        startAngle = trackBytes[2];
    }
}
