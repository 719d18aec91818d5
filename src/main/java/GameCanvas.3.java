/*
 * Provides drawing and number helpers for the game canvas, using static state that is shared
 * across calls. drawSoftKeys writes labels from the labels table onto screenGraphics. drawText
 * lays out digits and a few symbols as sprites. appendPadded formats into the shared formatBuffer.
 * blendColor, absValue, randomNonNegative and hashSeed are pure arithmetic, except that
 * randomNonNegative creates one shared Random the first time it is called.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game canvas: menu drawing, high-score table storage, text wrapping and boxed text,
// date and timestamp formatting, and small numeric helpers.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static final int HI_ITEM_MAX = 10;
    public static short[][] shortData;
    public static short[][] shortBlocks = new short[142][];
    public static Font dbgFont2 = Font.getFont(0, 0, 8);
    public static Font dbgFont = Font.getFont(64, 1, 0);
    public static Font monoFont = Font.getFont(64, 1, 16);
    public static Font numberFont = Font.getFont(0, 0, 8);
    public static int elapsed3;
    public static Graphics bufferGraphics = null;
    public static int renderState = 0;
    public static int[] rectValues = new int[4];
    public static byte[] flagTable;
    public static byte[] byteTable;
    public static short[] entryTable;
    public static boolean soundOn2;
    /**
     * Text table indexed by drawSoftKeys, so any index passed there must be below 98.
     */
    public static String[] labels = new String[98];
    public static Graphics screenGraphics;
    public static boolean animState = false;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inMenu2;
    public static boolean renderFlag;
    public static Object lock = new Object();
    public static boolean bonusReady;
    public static boolean muted;
    public static boolean inSubmenu;
    public static int[] menuValues = new int[6];
    public static int[] cells = new int[8];
    public static int curSlot;
    public static int highlightIndex;
    public static int itemCount;
    public static int curMode;
    public static int scrollOffset;
    public static int cursor;
    public static int visibleCount;
    public static String[] itemNames2;
    public static int editIndex;
    public static int editState;
    public static int nameScroll;
    public static int nameVisible;
    public static int filledSlots;
    public static int maxPlayers;
    public static int pageIndex;
    public static int currentSlot;
    // Score table of the current slot: scores, ranks, values, timestamps and ids, ten of each.
    public static int[] heights;
    // Names and extra texts of the current slot's score table, ten of each.
    public static String[] itemNames;
    public static int linesPerPage;
    public static int lapCount;
    public static int listLength;
    public static int maxCursor;
    public static int[] history2 = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] lineValues = new String[100];
    public static boolean stopped;
    public static int imgX;
    public static int imgY;
    public static int imgW;
    public static int imgH;
    public static int clockBase;
    public static int elapsed2;
    public static int maxLineWidth;
    public static int curFont;
    public static int topLine;
    public static int textWidth;
    public static int pendingKind;
    public static int pendingX;
    public static int pendingY;
    public static String pendingText;
    public static int clockSeconds;
    public static int clockStep;
    public static int clockDay;
    public static int clockYear;
    /**
     * Working text that appendPadded rewrites in place, so it must be set before calls that fill
     * it.
     */
    public static String formatBuffer;
    /**
     * Created lazily by randomNonNegative and reused afterwards.
     */
    public static Random random;
    public static boolean optionFlag;
    public static boolean extraFlag;
    public static int stepCount;
    public static int auxValue;

    /**
     * Does nothing while soundOn2 is set, and otherwise also resets elapsed3 to zero. An index of
     * -1 skips that side.
     */
    public static final void drawSoftKeys(int labelIndex, int imageIndex) {
        if (soundOn2) {
            return;
        }
        elapsed3 = 0;
        screenGraphics.setColor(0xFFFFFF);
        if (labelIndex != -1) {
            // Top-left anchor 20 at x 1 and y 64 minus the font height puts the label in the
            // bottom-left corner of a 64-pixel-high area.
            drawString(1024, labels[labelIndex], 1, 64 - fontHeight(0), 20);
        }
        if (imageIndex != -1) {
            // Top-right anchor 24 at x 95 mirrors the left label against the right edge.
            drawString(1024, labels[imageIndex], 96 - 1, 64 - fontHeight(0), 24);
        }
    }













    /**
     * Left-pads the decimal text with zeros up to minlen, then hands it to replaceParam at pos;
     * value 7 with minlen 3 becomes "007", and a longer number is kept whole.
     */
    public static final void appendPadded(int pos, int value, int minlen) {
        String val = new StringBuffer().append(value).append("").toString();
        while (val.length() < minlen) {
            val = new StringBuffer().append("0").append(val).toString();
        }
        formatBuffer = replaceParam(formatBuffer, val, pos);
    }



    /**
     * Draws digits, '.', 'm', 'p' and spaces as sprites; every other character is skipped without
     * moving x.
     */
    public static final void drawText(String text, int x, int y, int anchor) {
        y += 7;
        int iv = measureText(text);
        // Anchor bit 8 right-aligns the text by its full measured width, and bit 1 centres it by
        // half that width.
        if ((anchor & 8) != 0) {
            x -= iv;
        } else if ((anchor & 1) != 0) {
            x -= iv >> 1;
        }
        // The 7 added above sets the sprite bottom for top alignment; bit 32 takes it back so y
        // becomes the bottom, and bit 2 takes 3 to centre roughly.
        if ((anchor & 32) != 0) {
            y -= 7;
        } else if ((anchor & 2) != 0) {
            y -= 3;
        }
        for (int i2 = 0; i2 < text.length(); i2++) {
            int i = -1;
            char ch = text.charAt(i2);
            if (Character.isDigit(ch)) {
                // Digits 0 to 9 map to sprites 31 to 40, so "1.5" draws sprites 32, 41 and 36.
                i = 31 + (ch - 48);
                iv = spriteWidth(i);
            } else if (ch == 0x20) {
                x += 3;
            } else if (ch == '.') {
                i = 41;
                iv = 3;
            } else if (ch == 'm') {
                i = 42;
                iv = 7;
            } else if (ch == 'p') {
                i = 43;
                iv = 6;
            }
            if (i != -1) {
                drawSprite(i, x, y, 36, 0);
                // Advancing by width minus one overlaps neighbouring glyphs by a pixel.
                x += iv - 1;
            }
        }
    }

    /**
     * Mixes each 8-bit RGB channel as (a*(256-t)+b*t)>>8, so t 0 gives a and t 256 gives b; for
     * example, 0xFF0000 and 0x0000FF at t 128 give 0x7F007F.
     */
    public static final int blendColor(int a, int b, int t) {
        int t2 = 256 - t;
        int c = (((a & 255) * t2) + ((b & 255) * t)) >> 8;
        int c3 = (((a & 65280) >> 8) * t2) + (((b & 65280) >> 8) * t);
        int c4 = (c3 >> 8) << 8;
        int c12 = ((a & 16711680) >> 16) * t2;
        return c + c4 + (((((c12 + (((b & 16711680) >> 16) * t)) >> 8) << 8) << 8));
    }

    public static final int absValue(int v) {
        return v < 0 ? -v : v;
    }

    public static final int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    /**
     * Scrambles the seed with a shift-xor and a cubic polynomial; the mask clears the sign bit, so
     * seed 0 yields 1376312589.
     */
    public static final int hashSeed(int seed) {
        int a = seed ^ (seed << 13);
        return 0x7FFFFFFF & ((a * (789221 + 15731 * (a * a))) + 1376312589);
    }
}
