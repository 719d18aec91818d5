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
    /**
     * Rows per score table; column k of heights and itemNames starts at index k * HI_ITEM_MAX.
     */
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
    /**
     * Anchor of each wrapped line, or -0xffff for a line split into a label and a value column.
     */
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
    public static String formatBuffer;
    public static Random random;
    public static boolean optionFlag;
    public static boolean extraFlag;
    public static int stepCount;
    public static int auxValue;

    /**
     * Labels sit on the bottom line (y is 64 minus the font height): left at x 1 anchored
     * TOP|LEFT, right at x 95 anchored TOP|RIGHT. -1 leaves that side empty. Nothing is drawn
     * while soundOn2 is set.
     */
    public static final void drawSoftKeys(int labelIndex, int imageIndex) {
        if (soundOn2) {
            return;
        }
        elapsed3 = 0;
        screenGraphics.setColor(0xFFFFFF);
        if (labelIndex != -1) {
            drawString(1024, labels[labelIndex], 1, 64 - fontHeight(0), 20);
        }
        if (imageIndex != -1) {
            drawString(1024, labels[imageIndex], 96 - 1, 64 - fontHeight(0), 24);
        }
    }

    public static final void drawCurrentScreen() {
        clearArea(0, 0, 96, 65);
        if (inSubmenu) {
            drawSelectionMenu();
            screenGraphics.setColor(0x7F7F7F);
            drawWrappedLines(0, 3, 16, pageIndex * linesPerPage);
            drawArrows(pageIndex > 0, pageIndex < listLength - 1);
            drawSoftKeys(26, 27);
        } else if (muted) {
            drawIntro();
            drawSoftKeys(97, -1);
        } else {
            bonusReady = true;
            drawSelectionMenu();
            int y = 16;
            int softLeft = -1;
            int softRight;
            if (curSlot > 0) {
                softRight = 70;
            } else if (inMenu2) {
                softRight = 32;
            } else {
                softRight = 31;
            }
            switch (curMode) {
                case 0:
                    for (int i = scrollOffset; i < itemCount && i - scrollOffset < visibleCount; i++) {
                        // Each entry is four shorts (type, id, active, label index) starting at
                        // entryTable offset 194.
                        int base = cells[i] * 4 + 2 * 97;
                        short type = entryTable[base];
                        short id = entryTable[base + 1];
                        short active = entryTable[base + 2];
                        short labelIndex = entryTable[base + 3];
                        final String entryName = labels[labelIndex];
                        int color = 0x7F7F7F;
                        String text = entryName;
                        // Type 4 rows append the on or off label chosen by flagTable[id].
                        if (type == 4) {
                            text = new StringBuffer().append(text).append(" : ").toString();
                            if (flagTable[id] == 1) {
                                text = new StringBuffer().append(text).append(labels[33]).toString();
                            } else {
                                text = new StringBuffer().append(text).append(labels[34]).toString();
                            }
                        }
                        // Rows with active 1 keep 0xBFBFBF even when highlighted, and then set no
                        // left soft key.
                        if (active == 1) {
                            color = 0xBFBFBF;
                        } else if (i == highlightIndex) {
                            color = 0xFFFFFF;
                            softLeft = type == 4 || type == 5 ? 30 : 29;
                        }
                        elapsed3 = 0;
                        screenGraphics.setColor(color);
                        drawString(0, text, 48, y, 17);
                        y += fontHeight(0) + 1;
                    }
                    drawArrows(scrollOffset > 0, scrollOffset < itemCount - visibleCount);
                    drawSoftKeys(softLeft, softRight);
                    break;
                case 1: {
                    screenGraphics.setColor(0x7F7F7F);
                    drawWrappedLines(0, 3, 16, cursor);
                    drawArrows(cursor > 0, cursor < maxCursor);
                    drawSoftKeys(-1, softRight);
                    break;
                }
                case 2:
                    drawSlotScreen(menuValues[curSlot]);
                    break;
                case 3: {
                    int tmp;
                    if (editIndex == -2) {
                        screenGraphics.setColor(0xFFFFFF);
                    } else {
                        screenGraphics.setColor(0x7F7F7F);
                    }
                    drawString(0, labels[entryTable[2 * 97 + cells[0] * 4 + 3]], 48, tmp = 16, 17);
                    tmp += fontHeight(0);
                    if (editIndex == -1) {
                        screenGraphics.setColor(0xFFFFFF);
                    } else {
                        screenGraphics.setColor(0x7F7F7F);
                    }
                    drawString(0, replaceParam(labels[8], new StringBuffer().append(filledSlots).append("").toString(), 1), 48, tmp, 17);
                    tmp += fontHeight(0);
                    if (nameScroll < 0) {
                        nameScroll = 0;
                    }
                    // Stops before the bottom line, which is left for the soft keys.
                    for (int i = nameScroll; i < maxPlayers && i < nameVisible + nameScroll && tmp < 64 - fontHeight(0); i++, tmp += fontHeight(0)) {
                        // Rows past filledSlots show labels[9] numbered from 1.
                        String s = i < filledSlots ? itemNames2[i] : null;
                        if (editState == 2 && i == editIndex) {
                            s = new StringBuffer().append(s).append('_').toString();
                        } else if (s == null) {
                            s = replaceParam(labels[9], new StringBuffer().append(i - filledSlots + 1).append("").toString(), 1);
                        }
                        if (i == editIndex) {
                            screenGraphics.setColor(0xFFFFFF);
                        } else if (i >= filledSlots) {
                            screenGraphics.setColor(0xBFBFBF);
                        } else {
                            screenGraphics.setColor(0x7F7F7F);
                        }
                        drawString(0, s, 48, tmp, 17);
                    }
                    softRight = editState == 1 ? (editIndex == -2 ? 30 - 1 : 30) : 60;
                    softLeft = editState == 1 ? 70 : 61;
                    drawArrows(filledSlots > nameVisible & editIndex > nameVisible - 1, filledSlots > nameVisible & editIndex < filledSlots - 1);
                    drawSoftKeys(softRight, softLeft);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Inserts a score into the slot's top-ten table and returns its row, or -1 if it does not place.
    // A nonzero id replaces that id's older entry, but only where the new score ranks higher.
    public static final int insertScore(int i, String s, int t, int m, int pos, String s2) {
        // Reloads when the table belongs to another slot or was never allocated.
        if (currentSlot != i || heights == null) {
            loadScores(i);
        }
        int inserted = -1;
        for (int row = 0, slot; row < HI_ITEM_MAX; row++) {
            // Strictly greater, so a score equal to existing ones goes below them. A score not
            // above the tenth row returns -1 and nothing is saved.
            if (t > heights[row]) {
                if (pos == 0) {
                    // Moves rows row..8 down one place in all five int columns and both string
                    // columns; row 9 drops off.
                    for (int j = HI_ITEM_MAX - 2; j >= row; j--) {
                        for (int k = 0; k < 5; k++) {
                            heights[j + 1 + k * HI_ITEM_MAX] = heights[j + k * HI_ITEM_MAX];
                        }
                        for (int k = 0; k < 2; k++) {
                            itemNames[j + 1 + k * HI_ITEM_MAX] = itemNames[j + k * HI_ITEM_MAX];
                        }
                    }
                } else {
                    slot = -1;
                    // Looks for an older entry with the same id; with several matches the last one
                    // wins.
                    for (int j = 0; j < HI_ITEM_MAX; j++) {
                        if (heights[4 * HI_ITEM_MAX + j] == pos) {
                            slot = j;
                        }
                    }
                    if (slot == -1) {
                        for (int j = HI_ITEM_MAX - 2; j >= row; j--) {
                            for (int k = 0; k < 5; k++) {
                                heights[j + 1 + k * HI_ITEM_MAX] = heights[j + k * HI_ITEM_MAX];
                            }
                            for (int k = 0; k < 2; k++) {
                                itemNames[j + 1 + k * HI_ITEM_MAX] = itemNames[j + k * HI_ITEM_MAX];
                            }
                        }
                    } else if (slot < row) {
                        // The older entry already sits at or above this row, so nothing changes
                        // and -1 is returned.
                        break;
                    } else if (slot > row) {
                        // Shifts only rows row..slot-1, so the older entry at slot is overwritten.
                        // When slot equals row the entry is replaced in place.
                        for (int j = slot - 1; j >= row; j--) {
                            for (int k = 0; k < 5; k++) {
                                heights[j + 1 + k * HI_ITEM_MAX] = heights[j + k * HI_ITEM_MAX];
                            }
                            for (int k = 0; k < 2; k++) {
                                itemNames[j + 1 + k * HI_ITEM_MAX] = itemNames[j + k * HI_ITEM_MAX];
                            }
                        }
                    }
                }
                // Without a name, the local date and time formatted by labels[25] is stored as the
                // name.
                if (s == null) {
                    int unixTime = (int) (System.currentTimeMillis() / 1000L);
                    computeDate(unixTime);
                    // The first computeDate gives the UTC date needed to ask the time zone for its
                    // offset. That offset, converted from milliseconds to seconds, is added, and
                    // the date is recomputed as local time. The month is passed zero-based and the
                    // day of week is always 1.
                    computeDate(unixTime + (TimeZone.getDefault().getOffset(1, clockYear, clockDay - 1, clockStep, 1, clockSeconds * 1000) / 1000));
                    s = formatTimestamp(labels[25]);
                }
                heights[row] = t;
                // Temporary rank; all ranks are recomputed below.
                heights[row + 1 * HI_ITEM_MAX] = row;
                heights[row + 2 * HI_ITEM_MAX] = m;
                heights[row + 3 * HI_ITEM_MAX] = (int) (System.currentTimeMillis() / 1000L);
                heights[row + 4 * HI_ITEM_MAX] = pos;
                itemNames[row] = s;
                // A null extra text becomes "" because writeUTF cannot write null.
                itemNames[row + 1 * HI_ITEM_MAX] = s2 == null ? "" : s2;
                inserted = row;
                break;
            }
        }
        if (inserted < 0) {
            return -1;
        }
        // Recompute ranks; equal scores with a nonzero id share a rank.
        int lastsc = -1;
        int lastrank = 1;
        for (int y = 0; y < HI_ITEM_MAX; y++) {
            // Example: scores 50, 50, 40 with ids 3 and 7 on the first two rank 1, 1, 3. With id 0
            // on the second they rank 1, 2, 3.
            if (heights[y] != lastsc || heights[y + 4 * HI_ITEM_MAX] == 0) {
                lastrank = y + 1;
                lastsc = heights[y];
                heights[y + 1 * HI_ITEM_MAX] = lastrank;
            } else {
                heights[y + 1 * HI_ITEM_MAX] = lastrank;
            }
        }
        saveScores2();
        return inserted;
    }

    /**
     * Loads slot i from the record named "420" followed by the slot number. If no record exists,
     * it writes and saves that slot's defaults instead. Returns true whenever a record was found,
     * even if reading it stopped early.
     */
    public static final boolean loadScores(int i) {
        if (heights == null) {
            heights = new int[HI_ITEM_MAX * 5];
            itemNames = new String[HI_ITEM_MAX * 2];
        }
        currentSlot = i;
        byte[] bs;
        if ((bs = loadRecord(new StringBuffer("420").append(currentSlot).toString())) != null) {
            int k;
            try {
                byteIn = new ByteArrayInputStream(bs);
                dataIn = new DataInputStream(byteIn);
                // The read order must match saveScores2: 50 ints, then 20 UTF strings.
                for (k = 0; k < heights.length; k++) {
                    heights[k] = dataIn.readInt();
                }
                for (k = 0; k < itemNames.length; k++) {
                    itemNames[k] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
            } catch (Exception x) {
            }
            return true;
        }
        resetSlot(i);
        return false;
    }

    public static final boolean saveScores2() {
        // With no slot selected, nothing is written and false is returned.
        if (currentSlot < 0) {
            return false;
        }
        // Stays false when writing fails, including on a null name, since writeUTF throws on null.
        boolean k = false;
        try {
            byteOut = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(byteOut);
            for (int idx = 0; idx < heights.length; idx++) {
                saveOut.writeInt(heights[idx]);
            }
            for (int idx = 0; idx < itemNames.length; idx++) {
                saveOut.writeUTF(itemNames[idx]);
            }
            byte[] bs = byteOut.toByteArray();
            byteOut = null;
            saveOut = null;
            k = saveRecord(new StringBuffer("420").append(currentSlot).toString(), bs);
        } catch (Exception unused) {
        }
        return k;
    }

    public static final void resetAllSlots() {
        int lastsel = currentSlot;
        // Five slots, 0 to 4. resetSlot changes currentSlot, so it is restored afterwards.
        for (int i2 = 0; i2 < 5; i2++) {
            resetSlot(i2);
        }
        currentSlot = lastsel;
    }

    public static final void resetSlot(int i) {
        if (heights == null) {
            heights = new int[HI_ITEM_MAX * 5];
            itemNames = new String[HI_ITEM_MAX * 2];
        }
        currentSlot = i;
        // Defaults are ranks 1 to 10, id 0 so every row keeps its own rank, and the current time.
        for (int i2 = 0; i2 < HI_ITEM_MAX; i2++) {
            heights[i2 + 1 * HI_ITEM_MAX] = i2 + 1;
            heights[i2] = getSlotOffset(i, i2);
            heights[i2 + 2 * HI_ITEM_MAX] = getSlotColor(i, i2);
            itemNames[i2] = getTitle(i, i2);
            heights[i2 + 4 * HI_ITEM_MAX] = 0;
            heights[i2 + 3 * HI_ITEM_MAX] = (int) (System.currentTimeMillis() / 1000L);
            itemNames[i2 + 1 * HI_ITEM_MAX] = "";
        }
        saveScores2();
    }

    public static final String exportScores(int i) {
        if (currentSlot != i) {
            loadScores(i);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i2 = 0; i2 < 10; i2++) {
            buffer.append((char) 20).append(heights[i2 + 10]).append(' ').append(itemNames[i2]).append((char) 21).append(heights[i2]);
        }
        return buffer.toString();
    }

    // Splits text into lines no wider than w. \u0014, \u0015 and \u0016 switch the alignment;
    // a \u0015 on a \u0014 line splits it into a label and a value column.
    public static final void wrapText(int typ, String s, int w, int h, boolean keepdata) {
        if (keepdata) {
            pendingKind = typ;
            pendingText = s;
            pendingX = w;
            pendingY = h;
        }
        int si = 0;
        // lineStart is the index just before the current line, so -1 at the start.
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = 17;
        // At most 100 lines are kept, the size of the line arrays.
        for (int i2 = 0; i2 < 100; i2++) {
            lineTexts[i2] = null;
            lineValues[i2] = null;
        }
        System.gc();
        textWidth = w;
        // At least one line per page, even when h is below the font height.
        linesPerPage = h / fontHeight(typ);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lapCount = 0;
        String tdKey = null;
        int tdStart = -1;
        boolean hasText = false;
        int lastrep = (int) System.currentTimeMillis();
        stopped = false;
        for (; si < s.length(); si++) {
            // Outside inMenu2 the screen is refreshed every 250 ms during long wraps.
            // drawWrappedLines draws nothing until stopped is set again.
            if (!inMenu2 && (int) (System.currentTimeMillis() - lastrep) > 250) {
                refreshScreen();
                lastrep = (int) System.currentTimeMillis();
            }
            boolean lineBreak = true;
            boolean backUp = false;
            int cut = si;
            int nextAnchor = -1;
            char ch;
            if ((ch = s.charAt(si)) != '\n') {
                if (ch == '\u0014') {
                    // Anchors are Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 24
                    // TOP|RIGHT.
                    nextAnchor = 20;
                } else if (ch == '\u0016') {
                    nextAnchor = 17;
                } else if (ch == '\u0015') {
                    if (anchor == 20 && tdStart < 0) {
                        tdKey = s.substring(lineStart + 1, si);
                        tdStart = si;
                        lineBreak = false;
                        ch = ' ';
                    } else {
                        nextAnchor = 24;
                    }
                } else {
                    hasText = true;
                    lineBreak = false;
                }
            }
            // Control characters before any text on a line only switch the alignment and are
            // skipped.
            if (!hasText && nextAnchor != -1) {
                anchor = nextAnchor;
                lineBreak = false;
                nextAnchor = -1;
                lineStart++;
            } else if (!lineBreak && stringWidth(typ, s.substring(lineStart + 1, si + 1)) >= textWidth) {
                lineBreak = true;
                // When the line is too wide, it breaks at the column marker and the value
                // continues as a right-aligned line. Otherwise it breaks at the last space, or,
                // failing that, before the last character that fit.
                if (tdStart >= 0) {
                    cut = tdStart;
                    tdStart = -1;
                    nextAnchor = 24;
                } else if (lastSpace != -1) {
                    cut = lastSpace;
                } else {
                    // With no space to break at, the line ends before si - 1, so both that
                    // character and the one at si start the next line.
                    cut = si - 1;
                    backUp = true;
                }
            }
            if (ch == ' ') {
                lastSpace = si;
            }
            // The last character always closes the final line.
            if (!lineBreak && si == s.length() - 1) {
                lineBreak = true;
                cut = s.length();
            }
            if (lineBreak) {
                if (tdStart >= 0) {
                    lineTexts[lapCount] = tdKey;
                    lineValues[lapCount] = s.substring(tdStart + 1, cut);
                    history2[lapCount] = -0xffff;
                    tdStart = -1;
                } else {
                    lineTexts[lapCount] = s.substring(lineStart + 1, cut);
                    history2[lapCount] = anchor;
                }
                lineStart = cut;
                // The loop increment moves past cut. A break at a space therefore drops that
                // space, and the word after it is scanned again.
                si = cut;
                if (backUp) {
                    lineStart--;
                }
                lapCount++;
                lastSpace = -1;
                hasText = false;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                int lineWidth;
                if ((lineWidth = stringWidth(typ, lineTexts[lapCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        listLength = 0;
        // The page count is rounded up: 7 lines at 3 per page give 3 pages.
        while (listLength * linesPerPage < lapCount) {
            ++listLength;
        }
        // Negative when all lines fit on one page.
        maxCursor = lapCount - linesPerPage;
        stopped = true;
        System.gc();
    }

    public static final void drawWrappedLines(int typ, int x, int y, int kont) {
        // Nothing is drawn while wrapText is still filling the line arrays.
        if (!stopped) {
            return;
        }
        for (int i2 = kont; i2 < kont + linesPerPage && i2 < lapCount; i2++) {
            // kont can be negative after a negative maxCursor, so out-of-range lines are skipped.
            if (i2 < 0 || i2 >= 100) {
                continue;
            }
            int anchor = history2[i2];
            boolean z1 = false;
            if (anchor == -65535) {
                z1 = true;
                anchor = 20;
            }
            int a2 = x;
            // Bit 1 (HCENTER) draws from the middle of the text width, bit 8 (RIGHT) from its
            // right edge.
            if ((anchor & 1) != 0) {
                a2 = x + (textWidth >> 1);
            }
            if ((anchor & 8) != 0) {
                a2 = x + textWidth;
            }
            drawString(typ, lineTexts[i2], a2, y, anchor);
            if (z1) {
                // Two-column lines draw the label left at x and the value right-aligned at x +
                // textWidth.
                drawString(typ, lineValues[i2], a2 + textWidth, y, 24);
            }
            y += fontHeight(typ);
        }
    }

    /**
     * Wraps s inside the padding and sets the box (imgX to imgH) and the text origin (clockBase,
     * elapsed2). When the text fits one page, mode bits 4 and 8 shrink the box to the text height:
     * both centre it, 4 alone keeps it at the bottom, 8 alone at the top. Bits 1 and 2 shrink it
     * towards maxLineWidth: both centre it, 1 alone keeps the right edge, 2 alone the left.
     */
    public static final void drawTextBox(int typ, String s, int x, int y, int w, int h, int padx, int pady, int mode, boolean keepdata) {
        wrapText(typ, s, w - (padx << 1), h - (pady << 1), keepdata);
        imgX = x + padx;
        imgY = y + pady;
        imgW = w - (padx << 1);
        imgH = h - (pady << 1);
        clockBase = imgX;
        elapsed2 = imgY;
        int textH;
        if ((textH = lapCount * fontHeight(typ)) < imgH) {
            // Example: h 40, pady 2 and two 10-pixel lines give textH 20 in imgH 36, so the text
            // starts 8 pixels down.
            elapsed2 = elapsed2 + (imgH >> 1) - (textH >> 1);
        }
        if (mode != 0) {
            int hNorm;
            if (listLength == 1) {
                hNorm = (h - (pady << 1)) - textH;
                if ((mode & 4) != 0 && (mode & 8) != 0) {
                    imgY += hNorm >> 1;
                    imgH -= hNorm;
                } else if ((mode & 4) != 0) {
                    elapsed2 = imgY + imgH - textH;
                    imgY = elapsed2;
                    imgH = textH;
                } else if ((mode & 8) != 0) {
                    elapsed2 = imgY;
                    imgH = textH;
                }
            }
            hNorm = (w - (padx << 1)) - maxLineWidth;
            if ((mode & 1) != 0 && (mode & 2) != 0) {
                imgX += hNorm >> 1;
                imgW -= hNorm;
            } else if ((mode & 1) != 0) {
                imgX += hNorm >> 1;
                imgW -= hNorm >> 1;
            } else if ((mode & 2) != 0) {
                imgW -= hNorm >> 1;
            }
        }
        // The padding is added back so the box includes it.
        imgX -= padx;
        imgY -= pady;
        imgW += padx << 1;
        imgH += pady << 1;
        curFont = typ;
        topLine = 0;
    }

    /**
     * 2 scrolls one line down and 4 one line up; false means the move was clamped. Other values
     * change nothing and return true.
     */
    public static final boolean moveCursor(int dir) {
        if (dir == 2 && ++topLine > maxCursor) {
            topLine = maxCursor;
            return false;
        }
        if (dir == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }
        return true;
    }

    // Converts seconds since the epoch into year (clockYear), month (clockDay),
    // day of month (clockStep) and seconds of the day (clockSeconds).
    public static final void computeDate(int unix) {
        // Shifts the day count so that years start on 1 March and the leap day falls last.
        // Example: unix 0 gives 719483, then year 1969, day 306 of that year and month index 10.
        // The carry then turns this into 1 January 1970.
        clockStep = unix / 86400 + 718812 + 730 - 28 - 31;
        clockSeconds = unix % 86400;
        clockYear = (4 * clockStep + 3) / 1461;
        clockStep = clockStep - (1461 * clockYear) / 4;
        clockDay = (5 * clockStep + 2) / 153;
        clockStep = clockStep - ((153 * clockDay + 2) / 5) + 1;
        // Month indexes 10 and 11 are January and February of the following calendar year, hence
        // the carry into clockYear.
        int yearCarry = clockDay / 10;
        clockDay = clockDay - 12 * yearCarry + 3;
        clockYear = clockYear + yearCarry;
    }

    /**
     * Replaces parameter pos with value padded by leading zeros: 7 with minlen 2 gives "07".
     */
    public static final void appendPadded(int pos, int value, int minlen) {
        String val = new StringBuffer().append(value).append("").toString();
        while (val.length() < minlen) {
            val = new StringBuffer().append("0").append(val).toString();
        }
        formatBuffer = replaceParam(formatBuffer, val, pos);
    }

    public static final String formatTimestamp(String in) {
        formatBuffer = in;
        // Parameters 1 to 6 take year, month, day, hour, minute and second.
        appendPadded(1, clockYear, 4);
        appendPadded(2, clockDay, 2);
        appendPadded(3, clockStep, 2);
        appendPadded(4, clockSeconds / 3600, 2);
        appendPadded(5, (clockSeconds / 60) % 60, 2);
        appendPadded(6, clockSeconds % 60, 2);
        return formatBuffer;
    }

    /**
     * Pixel width of text as drawText draws it. Digits use sprites 31 to 40, '.', 'm' and 'p' have
     * fixed widths, and a space is 3. Every character except a space or the last one overlaps the
     * next by one pixel.
     */
    public static final int measureText(String text) {
        int i = 0;
        for (int i2 = 0; i2 < text.length(); i2++) {
            char ch = text.charAt(i2);
            boolean space = ch == 0x20;
            if (Character.isDigit(ch)) {
                i += spriteWidth(31 + (ch - 48));
            } else if (ch == '.') {
                i += 3;
            } else if (ch == 'm') {
                i += 7;
            } else if (ch == 'p') {
                i += 6;
            } else if (space) {
                i += 3;
            }
            if (!space && i2 < text.length() - 1) {
                i--;
            }
        }
        return i;
    }

    public static final void drawText(String text, int x, int y, int anchor) {
        // Glyphs are drawn bottom-anchored (36 is BOTTOM|LEFT), so y moves 7 pixels down to the
        // baseline. BOTTOM (32) cancels that and VCENTER (2) leaves 4.
        y += 7;
        int iv = measureText(text);
        if ((anchor & 8) != 0) {
            x -= iv;
        } else if ((anchor & 1) != 0) {
            x -= iv >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= 7;
        } else if ((anchor & 2) != 0) {
            y -= 3;
        }
        for (int i2 = 0; i2 < text.length(); i2++) {
            int i = -1;
            char ch = text.charAt(i2);
            if (Character.isDigit(ch)) {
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
                // One-pixel overlap, matching measureText.
                x += iv - 1;
            }
        }
    }

    /**
     * Blends each channel as (a * (256 - t) + b * t) >> 8, where t runs from 0 (a) to 256 (b); the
     * top byte is dropped. Example: black and white at t 128 give 0x7F7F7F.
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

    public static final int hashSeed(int seed) {
        // Integer products wrap on overflow, and the mask keeps the result non-negative.
        int a = seed ^ (seed << 13);
        return 0x7FFFFFFF & ((a * (789221 + 15731 * (a * a))) + 1376312589);
    }
}
