/*
 * Static helpers for a full-screen Nokia canvas. They read bundled resources through one shared
 * stream, `dataInput`: palettes and tiles go into `glyphRows`, sound clips into `sounds`, and UTF
 * strings into `strings`. Tiles are drawn with `DirectGraphics`, text with cached fonts, and an
 * eased frame clock drives timing and blinking. Options persist in a record store. Because every
 * loader reuses `dataInput` and `openResource` closes the previous stream, loads cannot overlap.
 * `loadIndex` fills `soundTypes`, `shortTable` and `intTable`, which nearly every other method
 * indexes, so it has to run first.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * One colour table per palette, in the 16-bit ARGB 4444 form that `drawTile` hands to
    * `drawPixels`; entry 0 is left as zero.
    */
   public static short[][] palettes;
   public static boolean palettesLoaded = false;
   /**
    * Each non-null entry holds a tile's pixels followed by three trailer shorts (width, height,
    * alpha flag), so the pixel count is always `length - 3`.
    */
   public static short[][] glyphRows = new short[142][];
   public static boolean[] soundLoaded;
   public static Sound[] sounds;
   public static int currentSoundIndex;
   public static boolean soundsReady = false;
   /**
    * `getFont(0, 0, 8)` is the system face, plain style, small size; `fontTiny` below uses the
    * same arguments.
    */
   public static Font fontSmall = Font.getFont(0, 0, 8);
   /**
    * Proportional face, bold, medium size; the next font is the same face and style at large size.
    */
   public static Font fontBold = Font.getFont(64, 1, 0);
   public static Font fontLarge = Font.getFont(64, 1, 16);
   public static Font fontTiny = Font.getFont(0, 0, 8);
   public static int textColor;
   public static int fontIndex = -1;
   public static int lastIndex = -1;
   public static Graphics lastGraphics = null;
   public static int clipX = 0;
   public static int clipY = 0;
   /**
    * The default clip of 96 by 65 matches the centre x of 48 and the centre y of 33 that
    * `renderLoading` uses.
    */
   public static int clipWidth = 96;
   public static int clipHeight = 65;
   public static int frameCount;
   public static int elapsedMs;
   public static int accumulatedMs;
   public static int frameDelta;
   public static boolean blinkOn;
   public static int lastBlinkMs;
   public static boolean timeFrozen;
   public static int nowMs;
   public static int prevElapsedMs;
   public static int sampleCount;
   public static int frameEstimate;
   public static int startMs;
   /**
    * Ring of the last four real-clock readings, oldest first; `tickTimer` shifts it and averages
    * across it.
    */
   public static int[] frameTimes = new int[4];
   /**
    * Sixteen persisted option bytes; `playSound`, `vibrate` and `updateLights` check bytes 0, 1
    * and 2.
    */
   public static byte[] options;
   public static byte[] soundTypes;
   public static short[] shortTable;
   public static int[] intTable;
   public static boolean isReady;
   public static boolean showLoadingText;
   public static int loadingDots;
   public static DataInputStream dataInput;
   public static boolean lightsOn = true;
   public static long timeAccumulator = 0L;
   /**
    * Filled in groups by `loadStrings`; the bounds of each group come from `shortTable` starting
    * at offset 17.
    */
   public static String[] strings = new String[98];
   public static int[] history = new int[20];
   public static boolean[] checked = new boolean[80];
   public static boolean[] unlocked = new boolean[20];
   public static int pendingCount = 0;
   public static boolean dirtyFlag;
   public static Graphics screenGraphics;
   public static boolean needsRedraw = false;
   public static boolean resumed;
   public static ByteArrayOutputStream byteOutStream;
   public static DataOutputStream dataOutStream;
   public static ByteArrayInputStream byteInStream;
   public static DataInputStream dataInStream;
   public static boolean soundDone;
   public static boolean accumulating;
   public static boolean gameOver;
   public static boolean hidden;
   public static boolean shown;
   public static GameMidlet scene;
   public static Thread thread;
   public static GameCanvas instance;
   public static int lastInputTime;
   public static Object lock = new Object();
   public static boolean bonusReady;
   public static boolean dirty2;
   public static boolean muted;
   public static boolean inSubmenu;
   public static boolean menuLoaded;
   public static boolean menuOpen;
   public static int activeItem;
   public static String currentText;
   public static int[] slotTotals = new int[6];
   public static int[] laneOffsets = new int[6];
   public static int[] cells = new int[8];
   public static int curSlot;
   public static int highlightIndex;
   public static int itemCount;
   public static int curMode;
   public static int gearOffset;
   public static int scrollOffset;
   public static String message2;
   public static int pendingScreen;
   public static int distance;
   public static int cursor;
   public static int visibleCount;
   public static int cursorY;
   public static String[] itemNames2;
   public static int editIndex;
   public static int nameVisible;
   public static int lastCharIndex;
   public static int lastCharTime;
   public static byte charCycle;
   public static int nameScroll;
   public static int editState;
   public static int filledSlots;
   public static int maxPlayers;
   public static int pageIndex;
   public static int currentSlot;
   public static int[] heights;
   public static String[] itemNames;
   public static int level;
   public static int lapCount;
   public static int listLength;
   public static int maxCursor;
   public static int[] rowValues = new int[100];
   public static String[] lineTexts = new String[100];
   public static String[] lineValues = new String[100];
   public static boolean stopped;
   public static int boxX;
   public static int boxY;
   public static int boxW;
   public static int boxH;
   public static int barW;
   public static int maxLineWidth;
   public static int barH;
   public static int cameraY;
   public static int activeFontStyle;
   public static int pendingKind;
   public static int pendingX;
   public static int pendingY;
   public static int pendingAnchor;
   public static String pendingText;
   public static int clockSeconds;
   public static int clockStep;
   public static int clockDay;
   public static int clockYear;
   public static String formatBuffer;
   public static Random random;
   public static boolean demoMode;
   public static int lastScore;
   public static int frameStep;
   public static int screenId;
   public static int mode;
   public static int horizonY;
   public static Slot[] slots;
   public static byte[] config;
   public static int[] columnOffsets;
   public static int[] bestTimes;
   public static int[] pendingBonus;
   public static int[] ranks;
   public static int selectorRow;
   public static int selectorCol;
   public static int pageIndex2;
   public static boolean ready;
   public static int elapsed;
   public static int menuIndex;
   public static int applyResults;
   public static boolean exitRequested;
   public static int bestDistance;
   public static boolean hasSave2;
   public static int saveVersion;
   public static boolean crashed;
   public static boolean ready2;
   public static boolean done;
   public static int difficulty;
   public static int difficulty2;
   public static int activeColumn;
   public static int bonus2;
   public static int sceneSize;
   public static String message;
   public static boolean showHint;
   public static int shakeX;
   public static short[] sinTable;
   public static int[] activeTrack;
   public static int gradientCount;
   public static boolean crashed3;
   public static boolean inMenu2;
   public static boolean extraBonusUsed;
   public static boolean busy;
   public static boolean inMenu;
   public static boolean introDone;
   public static boolean crashed2;
   public static boolean bonusActive;
   public static boolean leanRight;
   public static boolean aimLocked;
   public static int state;
   public static int elapsed2;
   public static int angleDeg;
   public static int force;
   public static int pulse;
   public static int deadline;
   public static int pendingOrder;
   public static int bestIndex;
   public static int baseSpeed;
   public static int lastTapX;
   public static int hitLevel;
   public static int nextTapX;
   public static int cooldown2;
   public static int lastRateTime;
   public static int frameCounter;
   public static int lastWarnTime;
   public static int hoverIndex;
   public static int selectedRow;
   public static int scrollTop;
   public static int visibleRows;
   public static int[] curvePoints;
   public static int[] curveSlopes;
   public static int[] checkpoints;
   public static int[] levelStats;
   public static int[] recentTaps;
   public static int[] lapTimes;
   public static int[] barrelAngles;
   public static int[] randomOffsets;
   public static int[] buttonMap;
   public static int lives;
   public static int sinAngle;
   public static int cosAngle;
   public static int initGameData;
   public static int bonus;
   public static int lastEyeY;
   public static int lastAngle;
   public static int ballY;
   public static int camY;
   public static int finishedCount;
   public static int bounce;
   public static int cloudX;
   public static int cloudY;
   public static int nextRound;
   public static int bottomY;
   public static int pointCount;
   public static int phase2;
   public static int hundreds;
   public static int phaseTime;
   public static int counter;
   public static int hitTimer;
   public static int nextTarget;
   public static int prevScore;
   public static int ammo;
   public static int playerX;
   public static int currentTarget;
   public static int crashCount;
   public static int sway;
   public static int swayDir;
   public static int lastTick;
   public static int posStep;
   public static int frames2;
   public static int aimX;
   public static int aimY;
   public static int difficultyOffset;
   public static int cameraAngle;
   public static boolean warned;
   public static boolean foulCalled;
   public static int centerX;
   public static boolean aimLockedFlag;
   public static int baseY;
   public static boolean scoreSaved;
   public static int carX;
   public static int carY;
   public static int cameraDrop;
   public static int speedLock;
   public static int lockedSpeed;
   public static int scoreTotal;
   public static int roundCount;
   public static int roundTimer;

   public static final void loadPalettes() {
      if (!palettesLoaded) {
         try {
            openResource("p", 0L);
            // The count is read as a signed byte, so 256 is added to make it unsigned: a stored
            // 0xC8 reads as -56 and becomes 200.
            int count = dataInput.readByte();
            if (count < 0) {
               count += 256;
            }

            // A palette of length n is followed by only n - 1 shorts in the stream, because index
            // 0 is not stored.
            palettes = new short[count][];

            for (int i = 0; i < count; i++) {
               int length = dataInput.readByte();
               if (length < 0) {
                  length += 256;
               }

               palettes[i] = new short[length];

               // entry 0 stays 0 and stands for a transparent pixel
               for (int j = 1; j < length; j++) {
                  palettes[i][j] = dataInput.readShort();
               }
            }

            palettesLoaded = true;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Loads one tile set from resource "g" plus the index. The tile count comes from `shortTable[23
    * + index]` and the first slot from `shortTable[33 + index]`. If the first slot is already
    * filled, the set counts as loaded and nothing is read. Between tiles `stepFrame` runs, so the
    * clock keeps ticking during long loads.
    */
   public static final void loadPaletteSet(int index) {
      loadPalettes();
      short count = shortTable[23 + index];
      int first = shortTable[33 + index];
      if (glyphRows[first] == null) {
         try {
            openResource(new StringBuffer("g").append(index).toString(), 0L);

            for (int i = 0; i < count; i++) {
               // Tiles are read one after another from the same stream, so the tile count must
               // match the resource exactly or later tiles are misread.
               stepFrame(2, first);
               readTile(first);
               first++;
            }

            closeDataInput();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Frees the slots that `loadPaletteSet` filled for the same index. Because `loadPaletteSet`
    * only tests the first slot, releasing the set lets it be loaded again later.
    */
   public static final void releasePalette(int index) {
      short count = shortTable[23 + index];
      int first = shortTable[33 + index];

      for (int i = 0; i < count; i++) {
         glyphRows[first] = null;
         first++;
      }

      System.gc();
   }

   /**
    * Reads one tile from the current stream into `glyphRows[index]`. The stream holds width and
    * height as shorts, a palette number, one byte per pixel, and a trailing byte that is read and
    * dropped. Any read error leaves the slot partly filled or unchanged, with no error reported.
    */
   public static final void readTile(int index) {
      try {
         short width = dataInput.readShort();
         short height = dataInput.readShort();
         // A 16 by 8 tile, for example, has size 128 and gets an array of 131 shorts.
         int size = width * height;
         int paletteIndex = dataInput.readUnsignedByte();
         // pixels are followed by width, height and a flag telling whether any pixel is not fully opaque
         glyphRows[index] = new short[size + 3];
         int opaque = 0;

         for (int i = 0; i < size; i++) {
            int colorIndex = dataInput.readUnsignedByte();
            short pixel = 0;
            if (colorIndex < 0) {
               colorIndex += 256;
            }

            if (colorIndex != 0) {
               pixel = palettes[paletteIndex][colorIndex];
            }

            // In ARGB 4444 the top nibble is alpha, so any pixel whose alpha is not 0xF, including
            // colour index 0, sets the flag.
            if ((pixel & '\uf000') != '\uf000') {
               opaque = 1;
            }

            glyphRows[index][i] = pixel;
         }

         glyphRows[index][size] = (short)width;
         glyphRows[index][size + 1] = (short)height;
         glyphRows[index][size + 2] = (short)opaque;
         dataInput.readUnsignedByte();
      } catch (Exception e) {
      }
   }

   /**
    * Reads the height from the second trailer short, which sits just after the `length - 3`
    * pixels.
    */
   public static final int tileHeight(int index) {
      int offset = glyphRows[index].length - 3;
      return glyphRows[index][offset + 1];
   }

   public static final int tileWidth(int index) {
      int offset = glyphRows[index].length - 3;
      return glyphRows[index][offset];
   }

   /**
    * Draws a loaded tile with its top-left corner moved according to a `Graphics` anchor. The
    * value from `shortTable[43 + paletteIndex]` is passed as the `drawPixels` manipulation
    * argument. A tile whose alpha flag is clear is drawn as 444 RGB with no transparency;
    * otherwise it is drawn as 4444 ARGB with transparency. The scan length equals the width
    * because each tile's rows are stored back to back.
    */
   public static final void drawTile(int index, int x, int y, int anchor, int paletteIndex) {
      short flags = shortTable[43 + paletteIndex];
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
      int size = glyphRows[index].length - 3;
      int width = tileWidth(index);
      int height = tileHeight(index);
      boolean hasAlpha = false;
      int drawX = x - anchorX(anchor, width);
      int drawY = y - anchorY(anchor, height);
      int mode = 444;
      if (glyphRows[index][size + 2] != 0) {
         hasAlpha = true;
         mode = 4444;
      }

      directGraphics.drawPixels(glyphRows[index], hasAlpha, 0, width, drawX, drawY, width, height, flags, mode);
   }

   /**
    * Sets up two sound groups and 13 sound slots. `soundsReady` lets `loadSoundGroup` call this
    * lazily, and lets the stop and unload methods do nothing before it has run.
    */
   public static final void initSounds() {
      soundLoaded = new boolean[2];
      sounds = new Sound[13];
      currentSoundIndex = -1;

      for (int i = 0; i < 2; i++) {
         soundLoaded[i] = false;
      }

      soundsReady = true;
   }

   /**
    * Reads a group's entries from resource "s", starting at the byte offset `intTable[5 + first]`.
    * Entry i has `intTable[32 + i]` bytes, and its slot is `shortTable[55 + i]`. The group is
    * marked loaded even if individual entries fail.
    */
   public static final void loadSoundGroup(int group) {
      if (!soundsReady) {
         initSounds();
      }

      if (!soundLoaded[group]) {
         short first = shortTable[53 + group];
         short count = shortTable[51 + group];
         openResource("s", intTable[5 + first]);

         for (int i = first; i < first + count; i++) {
            stepFrame(3, i);
            byte type = soundTypes[i];
            int size = intTable[32 + i];
            short soundIndex = shortTable[55 + i];
            // Every entry's data is read so the stream moves on to the next entry; a type 2 slot
            // that is already filled keeps its sound.
            byte[] data = new byte[size];

            try {
               readFully(0, size, data);
               if (type == 2 && sounds[soundIndex] == null) {
                  sounds[soundIndex] = new Sound(data, 1);
               }
            } catch (Exception e) {
            }
         }

         closeDataInput();
         soundLoaded[group] = true;
      }
   }

   /**
    * Stops the group's sounds, then clears only the type 2 slots that `loadSoundGroup` could have
    * filled.
    */
   public static final void unloadSoundGroup(int group) {
      if (soundsReady) {
         stopGroup(group);
         if (soundLoaded[group]) {
            short first = shortTable[53 + group];
            short count = shortTable[51 + group];

            for (int i = first; i < first + count; i++) {
               byte type;
               if ((type = soundTypes[i]) == 2) {
                  short soundIndex = shortTable[55 + i];
                  sounds[soundIndex] = null;
               }
            }

            soundLoaded[group] = false;
         }
      }
   }

   /**
    * Plays only when option 0 is on and the entry's type is 2. Every loaded group is stopped
    * first. `currentSoundIndex` records the entry id, not the slot, so `stopSound` can match it. A
    * missing `Sound` object throws, the exception is swallowed, and the id is still recorded.
    */
   public static final void playSound(int soundId, int loops, int volume) {
      if (options[0] != 0) {
         stopAllSounds();
         byte type = soundTypes[soundId];
         short soundIndex = shortTable[55 + soundId];
         if (type == 2) {
            if (currentSoundIndex != -1) {
               stopSound(currentSoundIndex);
            }

            try {
               sounds[soundIndex].play(volume);
            } catch (Exception e) {
            }

            currentSoundIndex = soundId;
         }
      }
   }

   /**
    * Stops a sound only if it is the one recorded as current; for any other id this does nothing.
    */
   public static final void stopSound(int soundId) {
      short soundIndex = shortTable[55 + soundId];
      byte type;
      if ((type = soundTypes[soundId]) == 2) {
         if (soundId == currentSoundIndex) {
            currentSoundIndex = -1;

            try {
               sounds[soundIndex].stop();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Does nothing for a group that has not been loaded. Otherwise it asks each of the group's
    * entries to stop, which in effect stops at most the current one.
    */
   public static final void stopGroup(int group) {
      if (soundLoaded[group]) {
         short first = shortTable[53 + group];
         short count = shortTable[51 + group];

         for (int i = first; i < first + count; i++) {
            stopSound(i);
         }
      }
   }

   public static final void stopAllSounds() {
      if (soundsReady) {
         for (int i = 0; i < 2; i++) {
            stopGroup(i);
         }
      }
   }

   /**
    * Returns how far left of the anchor x the drawing must start. `HCENTER` (1) gives half the
    * width and `RIGHT` (8) gives the full width; anything else is treated as left and gives 0. For
    * a width of 20 with `HCENTER`, x is moved back by 10.
    */
   public static final int anchorX(int anchor, int width) {
      if ((anchor & 1) != 0) {
         return width >> 1;
      } else {
         return (anchor & 8) != 0 ? width : 0;
      }
   }

   /**
    * Returns the vertical counterpart: `VCENTER` (2) gives half the height, `BOTTOM` (32) gives
    * the full height, and anything else is treated as top and gives 0.
    */
   public static final int anchorY(int anchor, int height) {
      if ((anchor & 2) != 0) {
         return height >> 1;
      } else {
         return (anchor & 32) != 0 ? height : 0;
      }
   }

   /**
    * The low 7 bits of the style choose the font. Bit 1024 adds an outline drawn in `textColor` at
    * four one-pixel offsets. The text itself is then drawn in the colour the graphics already had,
    * which is saved first and restored before the final draw.
    */
   public static final void drawStyledText(int style, String text, int x, int y, int anchor) {
      setFont(screenGraphics, style & 127);
      int color = screenGraphics.getColor();
      screenGraphics.setColor(textColor);
      if ((style & 1024) != 0) {
         screenGraphics.drawString(text, x - 1, y, anchor);
         screenGraphics.drawString(text, x, y - 1, anchor);
         screenGraphics.drawString(text, x + 1, y, anchor);
         screenGraphics.drawString(text, x, y + 1, anchor);
      }

      screenGraphics.setColor(color);
      screenGraphics.drawString(text, x, y, anchor);
   }

   public static final int textWidth(int style, String text) {
      Font font;
      return (font = fontFor(style)).stringWidth(text);
   }

   /**
    * Only styles 0, 1, 2 and 16, after masking to 7 bits, map to a font; any other value returns
    * null.
    */
   public static final Font fontFor(int style) {
      int index;
      switch(index = style & 127) {
      case 0:
         return fontSmall;
      case 1:
         return fontBold;
      case 2:
         return fontLarge;
      case 16:
         return fontTiny;
      default:
         return null;
      }
   }

   /**
    * Calls `setFont` only when the graphics object, the style or the frame number has changed
    * since the last call. Keying on `frameCount` makes the font get applied again at least once
    * every frame.
    */
   public static final void setFont(Graphics graphics, int style) {
      int index = style & 127;
      if (lastGraphics != graphics || lastIndex != frameCount || fontIndex != index) {
         lastGraphics = graphics;
         lastIndex = frameCount;
         fontIndex = index;
         graphics.setFont(fontFor(index));
      }
   }

   public static final int fontHeight(int style) {
      int index;
      switch(index = style & 127) {
      case 0:
         return fontSmall.getHeight();
      case 1:
         return fontBold.getHeight();
      case 2:
         return fontLarge.getHeight();
      case 16:
         return fontTiny.getHeight();
      default:
         return -1;
      }
   }

   public static final void setClip(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      applyClip();
   }

   public static final void applyClip() {
      screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Swaps the ends so the width is never negative. The rectangle is `x2 - x1` wide, so the pixel
    * at `x2` is not filled.
    */
   public static final void drawHLine(int x1, int y, int x2) {
      if (x2 < x1) {
         int temp = x1;
         x1 = x2;
         x2 = temp;
      }

      screenGraphics.fillRect(x1, y, x2 - x1, 1);
   }

   /**
    * Sets the time origin; later readings are milliseconds since this point, held in an int.
    */
   public static final void startTimer() {
      startMs = (int)System.currentTimeMillis();
      elapsedMs = 0;
      nowMs = 0;
      prevElapsedMs = 0;
      resetTimer();
   }

   public static final void resetTimer() {
      frameCount = 0;
      sampleCount = 0;
      frameDelta = 0;
      accumulatedMs = 0;
      timeFrozen = false;
      // Syncs `elapsedMs` to the real clock so the next `tickTimer` starts from a small step.
      elapsedMs = (int)System.currentTimeMillis() - startMs;

      for (int i = 0; i < 4; i++) {
         frameTimes[i] = 0;
      }

      timeAccumulator = 0L;
      blinkOn = true;
      lastBlinkMs = 0;
   }

   /**
    * Advances the smoothed game clock once per frame. The average interval across the last
    * readings is added first. The clock is then pulled a quarter of the way toward the real time.
    */
   public static final void tickTimer() {
      ++frameCount;
      prevElapsedMs = elapsedMs;
      nowMs = (int)System.currentTimeMillis() - startMs;
      int step = nowMs - prevElapsedMs;

      for (int i = 0; i < 3; i++) {
         frameTimes[i] = frameTimes[i + 1];
      }

      frameTimes[3] = nowMs;
      if (sampleCount < 4) {
         ++sampleCount;
      }

      // average frame time over the last samples, then ease the elapsed time toward the real clock
      frameEstimate = (nowMs - frameTimes[4 - sampleCount]) / sampleCount;
      frameDelta = elapsedMs;
      elapsedMs += frameEstimate;
      elapsedMs += nowMs - elapsedMs >> 2;
      frameDelta = elapsedMs - frameDelta;
      // A real-clock jump of more than one second in either direction is replaced by a fixed 10 ms
      // step.
      if (step < -1000 || step > 1000) {
         frameDelta = 10;
      }

      if (frameDelta < 0) {
         frameDelta = 0;
      }

      if (accumulating && !timeFrozen) {
         accumulatedMs += frameDelta;
      }

      // `blinkOn` flips each time more than 300 ms of smoothed time has passed.
      if (elapsedMs - lastBlinkMs > 300) {
         blinkOn = !blinkOn;
         lastBlinkMs = elapsedMs;
      }
   }

   public static final void loadOptions() {
      options = readRecord("ropt");
      // A missing record or one of the wrong size is replaced by defaults: all zero except options
      // 0, 1 and 2, which are set to 1.
      if (options == null || options.length != 16) {
         options = new byte[16];

         for (int i = 0; i < 16; i++) {
            options[i] = 0;
         }

         options[0] = 1;
         options[1] = 1;
         options[2] = 1;
      }
   }

   public static final void saveOptions() {
      writeRecord("ropt", options);
   }

   /**
    * Resource "i" holds 27 type bytes, then 334 big-endian shorts, then 59 ints, read in that
    * order. An `IOException` leaves the tables partly filled and the stream open.
    */
   public static final void loadIndex() {
      try {
         openResource("i", 0L);
         soundTypes = new byte[27];
         readFully(0, 27, soundTypes);
         shortTable = new short[334];

         for (int i = 0; i < 334; i++) {
            shortTable[i] = dataInput.readShort();
         }

         intTable = new int[59];

         for (int i = 0; i < 59; i++) {
            intTable[i] = dataInput.readInt();
         }

         closeDataInput();
      } catch (IOException e) {
      }
   }

   /**
    * Chooses what to paint. When `gameOver` is set it paints either the loading box or the
    * warning. Otherwise it paints the playfield while time is accumulating and the current screen
    * when it is not.
    */
   public static final void renderLoading() {
      if (gameOver) {
         if (showLoadingText) {
            String text = strings[42];

            // The number of dots cycles 1, 2, 3, 1 with each paint of the box.
            for (int i = 0; i < 1 + loadingDots % 3; i++) {
               text = new StringBuffer().append(text).append('.').toString();
            }

            ++loadingDots;
            int width;
            // The box is sized for the text with three dots plus a quarter more, so it keeps the
            // same size as the dots change. For text 40 pixels wide, the box is 50.
            int boxWidth = (width = textWidth(0, new StringBuffer().append(strings[42]).append("...").toString())) + (width >> 2);
            int height = fontSmall.getHeight();
            int top = 33 - (height >> 1) - height;
            // A black box shifted one pixel left and two down acts as a shadow. On top of it go a
            // white box with a grey (0x7F7F7F) border, centred on x 48.
            screenGraphics.setColor(0);
            screenGraphics.fillRect(48 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(48 - (boxWidth >> 1), top, boxWidth, height << 1);
            screenGraphics.setColor(8355711);
            screenGraphics.drawRect(48 - (boxWidth >> 1), top, boxWidth, height << 1);
            screenGraphics.setColor(8355711);
            // Anchor 36 is `BOTTOM|LEFT`, so the text's bottom edge sits on y 33.
            drawStyledText(0, text, 48 - (textWidth(0, new StringBuffer().append(strings[42]).append("...").toString()) >> 1), 33, 36);
            // The flag is cleared so the box is drawn once per `showLoading` request.
            showLoadingText = false;
         } else {
            drawWarning();
         }
      } else if (!accumulating) {
         drawCurrentScreen();
      } else {
         renderPlayfield();
      }
   }

   /**
    * Used by the loaders between steps, with stage 2 for tiles, 3 for sounds and 4 for opening
    * resources. It does nothing until `isReady` is set.
    */
   public static final void stepFrame(int stage, int value) {
      if (isReady) {
         tickTimer();
         checkTimeout(stage, value);
      }
   }

   public static final void showLoading() {
      showLoadingText = true;
      waitForPaint();
   }

   public final void hideNotify() {
      if (muted) {
         // The same synthetic key code is sent here and in `showNotify` whenever `muted` is set.
         instance.keyPressed(shortTable[4] - 20);
      }

      stopAllSounds();
      if (accumulating) {
         cancelPause();
      }

      hidden = true;
   }

   public final void showNotify() {
      clearKeyQueue();
      shown = true;
      if (muted) {
         instance.keyPressed(shortTable[4] - 20);
      }

      hidden = false;
   }

   /**
    * Returns record 1 of the named store, or null when the store is missing or the read fails. The
    * store is closed in every case where it was opened.
    */
   public static final byte[] readRecord(String name) {
      RecordStore store = null;
      byte[] data = null;

      try {
         data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Creates the store if needed. It adds the data as the first record, or overwrites record 1 if
    * a record already exists. It returns false on any failure, including null data.
    */
   public static final boolean writeRecord(String name, byte[] data) {
      RecordStore store = null;
      boolean ok = true;

      try {
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream stream;
         (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
         byte[] bytes = stream.toByteArray();
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         ok = false;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return ok;
   }

   public static final void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
   }

   public static final void closeDataInput() {
      if (dataInput != null) {
         try {
            dataInput.close();
         } catch (Exception e) {
         }

         dataInput = null;
      }
   }

   /**
    * Closes any previous stream first, so only one resource is open at a time. It then skips ahead
    * to the given byte offset. `skip` may skip fewer bytes than asked, which is why it is called
    * in a loop.
    */
   public static final void openResource(String name, long skip) {
      try {
         stepFrame(4, (int)skip);
         closeDataInput();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));

         while (skip > 0L) {
            skip -= stream.skip(skip);
         }

         dataInput = stream;
      } catch (Exception e) {
      }
   }

   /**
    * `read` may return fewer bytes than requested, so this loops until the full length has been
    * placed in the buffer from the offset onward.
    */
   public static final void readFully(int offset, int length, byte[] buffer) throws IOException {
      while (length > 0) {
         int read = dataInput.read(buffer, offset, length);
         offset += read;
         length -= read;
      }
   }

   /**
    * The size is in bytes and is read as size / 4 ints. For example, 40 bytes gives 10 ints. The
    * caller's array is reused when it is large enough. On a read error the partly filled table is
    * still returned.
    */
   public static final int[] readIntTable(int id, int skip, int size, int[] table) {
      if (table == null || table.length < size >> 2) {
         table = new int[size >> 2];
      }

      try {
         openResource(new StringBuffer("b").append(id).toString(), skip);

         for (int i = 0; i < size >> 2; i++) {
            table[i] = dataInput.readInt();
         }

         closeDataInput();
         return table;
      } catch (IOException e) {
         return table;
      }
   }

   /**
    * Uses a fixed vibration frequency of 50 for the given duration, and only when option 1 is on.
    * Any running vibration is stopped first.
    */
   public static final void vibrate(int duration) {
      if (options[1] != 0) {
         try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Sets light 0 to level 100 only when both `lightsOn` and option 2 are on; otherwise it sets
    * level 0.
    */
   public static final void updateLights() {
      int on = 0;
      if (lightsOn && options[2] != 0) {
         on = 1;
      }

      int value = on;

      try {
         DeviceControl.setLights(0, value != 0 ? 100 : 0);
      } catch (Exception e) {
      }
   }

   /**
    * Group g covers the indices from `shortTable[17 + g]` up to, but not including, `shortTable[18
    * + g]`.
    */
   public static final void clearStrings(int group) {
      for (int i = shortTable[17 + group]; i < shortTable[17 + (group + 1)]; i++) {
         strings[i] = null;
      }
   }

   public static final void loadStrings(int group) {
      // A group counts as loaded when its first string is non-null. Its strings are read as UTF
      // entries from resource "l", starting at the byte offset `intTable[group]`.
      if (strings[shortTable[17 + group]] == null) {
         try {
            openResource("l", intTable[group]);

            for (int i = shortTable[17 + group]; i < shortTable[17 + (group + 1)]; i++) {
               strings[i] = dataInput.readUTF();
            }

            closeDataInput();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Replaces only the first "%" plus index marker. Cutting at `at + 2` assumes the index is one
    * digit. For example, "Lap %1" with value "3" gives "Lap 3".
    */
   public static final String replacePlaceholder(String text, String value, int index) {
      int at;
      if ((at = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
         return text;
      } else {
         String result;
         return result = new StringBuffer().append(text.substring(0, at)).append(value).append(text.substring(at + 2, text.length())).toString();
      }
   }

   /**
    * Value i fills marker %(i+1), so { "3", "5" } turns "Lap %1 of %2" into "Lap 3 of 5".
    */
   public static final String replaceAll(String text, String[] values) {
      for (int i = 0; i < values.length; i++) {
         text = replacePlaceholder(text, values[i], i + 1);
      }

      return text;
   }
}
