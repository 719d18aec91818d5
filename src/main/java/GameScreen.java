/*
 * Runs a whole sports game on one full-screen canvas and one game thread, with all state kept in
 * static fields. The run loop updates a smoothed clock, drains the key events queued by the key
 * callbacks, then advances either the menus or the current play screen, and asks for a paint and
 * waits until paint reports it done. Assets are read from resources: the index tables in "i",
 * strings in "l", sound in "s", binary tables in "b<n>", and sprite groups in "g<n>", whose raw
 * pixels are rebuilt into PNG bytes in memory and decoded as Images. Options, the saved run,
 * player names and five high score tables live in record stores. Play moves through numbered
 * screens, and events 1 to 4 each have their own load, reset, update, draw, key and unload
 * routines, chosen by event number.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Filled on demand by initCrcTable when updateCrc first runs; 256 entries for the reflected
   * CRC-32 that PNG chunk checksums use.
   */
  public static int[] crcTable;
  /**
   * Running CRC register. writeChunk resets it to -1 before each chunk and appends its complement,
   * so it only has meaning inside one writeChunk call.
   */
  public static int crc;
  /**
   * Four-byte PNG chunk type tags, passed to writeChunk as the chunk type.
   */
  public static final byte[] chunkIhdr = "IHDR".getBytes();
  /**
   * Write index into buffer while encodeImage assembles a PNG; appendBytes and appendInt advance
   * it.
   */
  public static int pngLength;
  public static final byte[] chunkPlte = "PLTE".getBytes();
  public static final byte[] chunkTrns = "tRNS".getBytes();
  /**
   * One RGB565 colour table per palette colour type, filled by loadPalettes. Entry 0 of each table
   * is never read from the resource and stays 0.
   */
  public static short[][] palettes;
  /**
   * Set once loadPalettes succeeds, so the palette resource is read at most once per run.
   */
  public static boolean paletteLoaded = false;
  public static final byte[] chunkIend = "IEND".getBytes();
  public static final byte[] chunkIdat = "IDAT".getBytes();
  /**
   * Payload of the chunk being built. Its 4096 bytes bound the stored deflate blocks that
   * encodeImage emits: 4087 one-byte entries, or 1015 four-byte entries, plus the 5-byte block
   * header.
   */
  public static byte[] chunkData = new byte[4096];
  /**
   * Shared work area. loadSprite reads raw pixels into its tail, the transforms write their output
   * back there, and encodeImage writes the finished PNG from index 0 for Image.createImage.
   */
  public static byte[] buffer = new byte[4906];
  /**
   * Pixel format of the sprite being decoded. 255 means four bytes per pixel (B, G, R, A), encoded
   * as RGBA truecolour; any other value selects palettes[colorType], with one index byte per
   * pixel.
   */
  public static int colorType;
  /**
   * Set by rotateImage and cleared by flipImage and loadSprite; while it is set, encodeImage
   * writes the image with width and height exchanged.
   */
  public static boolean imageRotated;
  public static int imageWidth;
  public static int imageHeight;
  /**
   * Set by encodeImage when colorType is 255; flipImage and rotateImage then move four bytes per
   * pixel instead of one.
   */
  public static boolean alphaEnabled;
  /**
   * Unmodified copy of the pixel area made by stageBuffer, so every transform of one sprite starts
   * from the original pixels.
   */
  public static byte[] stagingBuffer = new byte[4906];
  /**
   * Index in buffer where the staged pixel area begins; the transforms write their output back
   * from here.
   */
  public static int stagePos;
  /**
   * Decoded sprite images in 195 slots. A sprite's base image is followed by one slot per
   * transformed variant, and shortTable[47 + id] gives the base slot.
   */
  public static Image[] spriteImages = new Image[195];
  /**
   * spriteTransforms[k] is the transform mode of the image in slot k + 1. The value 15 marks the
   * last image of a sprite's run. findSpriteIndex walks these entries.
   */
  public static int[] spriteTransforms = new int[195];
  /**
   * Offset of the first pixel inside the staged area. encodeImage sets it to srcPos - stagePos,
   * and the transforms start reading stagingBuffer there.
   */
  public static int pixelOffset;
  /**
   * Key-set masks in the isKeyDown/matchesKey format. 131094 is (2 << 16) | 22, the two key
   * indices at shortTable[22] and shortTable[23]; the other three name the pairs at 24, 26 and 28.
   */
  private static final int KEY_SIDESOFT_L = 131094;
  private static final int KEY_SIDESOFT_R = 131096;
  private static final int KEY_ALPHA_L = 131098;
  private static final int KEY_ALPHA_R = 131100;
  /**
   * Length of the PNG last produced by encodeImage, which is the byte count createImageFromBytes
   * hands to Image.createImage.
   */
  public static int encodedLength;
  /**
   * These four describe the sound playEffect last started. A lower-priority request is refused
   * while that sound is still within loops times duration of its start.
   */
  public static int soundStartTime = 0;
  public static int soundPriority = 0;
  public static int soundDuration = 0;
  public static int soundLoopCount = 1;
  /**
   * Per sound group (there are two), whether loadSoundGroup has read its entries; unloadSoundGroup
   * clears it.
   */
  private static boolean[] soundGroupLoaded;
  /**
   * Sound entry index of the MIDI now playing, or -1; stopMusic acts only when it is set.
   */
  private static int currentMidi;
  /**
   * Raw MIDI data per music slot; startMidi wraps it in a new stream and Player each time.
   */
  private static byte[][] midiData;
  /**
   * Registered on every Player that startMidi creates; it ignores all events.
   */
  private static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String event,
        Object eventData) {
    }
  };
  /**
   * Player for the current MIDI, closed and cleared by stopMusic.
   */
  private static Player musicPlayer;
  private static VolumeControl volumeControl;
  /**
   * Tone Sound objects per effect slot (18 slots); setVolume applies gain to each non-null one.
   */
  private static Sound[] sounds;
  /**
   * Sound entry index of the tone effect playing, or -1; stopSound only stops a tone whose id
   * matches it.
   */
  private static int currentSound;
  private static boolean soundInitialized = false;
  /**
   * Font.getFont(face, style, size) with MIDP constants: 64 is the proportional face, style 1 bold
   * and 0 plain, size 8 small, 0 medium and 16 large. getFont maps text style 0 to fontBoldSmall,
   * 1 to fontBoldMedium, 2 to fontPlainLarge and 16 to bodyFont.
   */
  public static Font fontBoldSmall = Font.getFont(64, 1, 8);
  public static Font fontBoldMedium = Font.getFont(64, 1, 0);
  public static Font fontPlainLarge = Font.getFont(64, 0, 16);
  public static Font bodyFont = Font.getFont(0, 0, 8);
  /**
   * Colour of the four offset copies that drawStyledText draws when a style carries bit 0x400.
   */
  public static int outlineColor;
  /**
   * applyFont skips setFont when the Graphics, the frame number and the style key all equal these.
   * paint sets cachedFontStyle to -1, so the first call of each paint always sets the font.
   */
  public static int cachedFontStyle = -1;
  public static int cachedFontFrame = -1;
  public static Graphics cachedFontGraphics = null;
  /**
   * Current clip rectangle as x, y, width and height, starting as the full 128 by 160 screen.
   * setClipRegion stores it, applyClip reapplies it, and intersectClip narrows the Graphics clip
   * without changing these values.
   */
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipAreaWidth = 128;
  public static int clipAreaHeight = 160;
  /**
   * Counts updateFrameTiming calls since resetFrameTiming; it is also part of the font cache key.
   */
  public static int frameNumber;
  /**
   * Smoothed game clock in milliseconds since timeBase, advanced by updateFrameTiming.
   */
  public static int currentTime;
  /**
   * Milliseconds of play accumulated while playing is set and playTimePaused is false.
   */
  public static int accumulatedTime;
  /**
   * Change in currentTime over the last frame. It is never negative, and it is forced to 10 after
   * a raw jump of more than 2000 ms.
   */
  public static int frameDelta;
  /**
   * Flips every 300 ms of currentTime and drives blinking highlights and arrows. Key handlers set
   * it true and reset blinkToggleTime so a just-moved item is visible at once.
   */
  public static boolean blinkState;
  public static int blinkToggleTime;
  public static boolean playTimePaused;
  /**
   * Raw milliseconds since timeBase at the last updateFrameTiming call.
   */
  public static int elapsedTime;
  /**
   * currentTime as it was at the start of the last updateFrameTiming call.
   */
  public static int lastSmoothTime;
  public static int timeSampleCount;
  /**
   * Average step over the timeSamples window, computed by updateFrameTiming.
   */
  public static int anchor;
  /**
   * System time captured by initTiming. All clock values here are relative to it, which keeps them
   * inside int range.
   */
  public static int timeBase;
  /**
   * The last four elapsedTime readings, oldest first.
   */
  public static int[] timeSamples = new int[4];
  /**
   * Option bytes kept in record store "ropt" (17 bytes). The uses shown are: 0 sound on, 1
   * vibration, 2 lights, 3 volume 0..64, 5 unlock progress 0..3, 6 icons chosen, 7..12 icon per
   * slot, and 13..16 intro seen for events 1..4.
   */
  public static byte[] settings;
  /**
   * Per sound entry, from resource "i": 1 is MIDI and 2 a tone Sound. Any other value is skipped
   * when loading and makes playEffect do nothing.
   */
  public static byte[] soundEntryTypes;
  /**
   * 521 shorts from resource "i" that drive layout and data. Ranges used include key sets near 0,
   * string groups at 30, sprite groups at 36, sprite base slots at 47, sound groups at 230 and
   * 232, sound slots at 234, menu headers at 261, menu offsets at 358 and the menu item table at
   * 377.
   */
  public static short[] shortTable;
  /**
   * Text strings, loaded per group by loadStrings into the ranges that shortTable[30 + group]
   * gives; entries of groups not loaded are null.
   */
  public static String[] labels = new String[98];
  /**
   * Graphics of the paint in progress, set by paint. The draw helpers use it, so they are only
   * valid during a paint.
   */
  public static Graphics graphics;
  /**
   * 86 ints from resource "i": string group offsets in "l" from index 0, sound group byte offsets
   * from 5, sound durations from 32, and sound entry sizes from 59.
   */
  public static int[] lookupTable;
  /**
   * Set by initGame once the basic assets exist; until then tickWhileLoading does nothing.
   */
  public static boolean isInitialized;
  /**
   * Volume read from the options. loadOptions parks it here, and handleCommand 9 brings it back
   * into settings[3].
   */
  public static byte savedVolume;
  /**
   * Makes the next loading paint draw the boxed loading text once. showLoadingScreen sets it and
   * paintCurrentScreen clears it.
   */
  public static boolean showLoadingText;
  public static int loadingPaintCount;
  /**
   * Stream of the resource opened by openResource, or null; only one resource is open at a time.
   */
  public static DataInputStream dataStream;
  /**
   * Together with settings[2], decides the backlight level that updateLights sets every 3000 ms.
   */
  public static boolean lightsEnabled = true;
  public static long lightsRefreshTime = 0L;
  /**
   * Key events queued by keyPressed and keyReleased (index = keyCode + 20, plus a pressed flag)
   * and drained on the game thread by processKeys. keyDown holds each index's current state.
   */
  public static int[] queuedKeyCodes = new int[20];
  public static boolean[] keyDown = new boolean[80];
  public static boolean[] queuedKeyPressed = new boolean[20];
  public static int keyQueueSize = 0;
  /**
   * Set on every queued key event; the repaint wait in run loops again while it is set.
   */
  public static boolean keyEventArrived;
  /**
   * paintRequested makes paint draw. paint sets paintDone when it finishes, and requestRepaint
   * clears paintDone beforehand.
   */
  public static boolean paintRequested = false;
  public static boolean paintDone;
  /**
   * True from startPlay until play is torn down. Menus opened in between are the pause menus, and
   * the next resume does not restart play.
   */
  public static boolean inGame;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataIn;
  /**
   * True while the play screens run; the run loop then calls tickFrame instead of updateMenu.
   */
  public static boolean playing;
  /**
   * Makes paintCurrentScreen draw the loading screen; waitForPaint sets it around its forced
   * paint.
   */
  public static boolean paintingLoadScreen;
  /**
   * Set when the frame needs a paint; run then requests the repaint and waits for it.
   */
  public static boolean repaintRequested;
  public static GameMidlet currentScene;
  /**
   * The game thread. run loops while this is non-null, and shutdown clears it to end the loop.
   */
  public static Thread gameThread;
  public static GameScreen instance;
  /**
   * Set by hideNotify; run sleeps in 100 ms steps while it holds.
   */
  public static boolean paused;
  /**
   * Set by drawMenu on plain menus. With no key for 10 s, the run loop then waits on keyLock.
   */
  public static boolean idle;
  /**
   * Makes updateMenu return false, which run takes as the signal to start or resume play.
   */
  public static boolean resumeRequested;
  /**
   * True while the title screen and sound prompt run before the main menu.
   */
  public static boolean soundPromptActive;
  /**
   * True while a confirmation dialog is shown; handleMenuKey sends keys to it first.
   */
  public static boolean dialogOpen;
  /**
   * Menu ids from the root up to menuDepth, six levels at most.
   */
  public static int[] menuStack = new int[6];
  /**
   * Index of the top of menuStack, or -1 when it is empty.
   */
  public static int menuDepth;
  public static int focusItem;
  public static int playerCount;
  /**
   * Layout of the top menu, taken from its header: 0 item list, 1 wrapped text, 2 custom screen, 3
   * player names.
   */
  public static int menuType;
  public static int menuTitle;
  /**
   * Top y of the highlight bar, or -1 for none; computed by updateMenu.
   */
  public static int highlightY;
  /**
   * Six name strings edited in menu type 3; startPlay copies them into the slot labels.
   */
  public static String[] playerNames;
  /**
   * 1 while moving between rows of the name menu, 2 while editing the name at nameIndex.
   */
  public static int nameMode;
  /**
   * scoreValues (50 ints) and scoreTexts (20 strings) hold the high score table last loaded;
   * insertScore describes the columns.
   */
  public static int[] scoreValues;
  public static String[] scoreTexts;
  /**
   * frameDelta capped at 175 by tickFrame; the event updates advance by it.
   */
  public static int delta;
  public static int lineCount;
  public static int clockDaySeconds;
  public static int pageCount;
  /**
   * Play screen number. enterScreen, drawPlayScreen, handleKeyInput and advanceScreen each switch
   * on it.
   */
  public static int screenId;
  public static int textMaxScroll;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static int panelTextX;
  public static int panelTextY;
  public static int panelFont;
  public static int panelFirstLine;
  /**
   * Created on first use by nextRandom.
   */
  public static Random random;
  public static int clockDay;
  public static int clockMonth;
  public static int clockYear;
  /**
   * Local time zone offset in seconds, or -1 until it is first computed.
   */
  public static int timeZoneOffset;
  /**
   * Set by runItemAction after loadGame. startPlay and the event loaders then keep the restored
   * state instead of resetting it.
   */
  public static boolean resumingSave;
  /**
   * Play clock, advanced by tickFrame with the capped delta; scenery animations use it.
   */
  public static int playTime;
  /**
   * 1, 2 or 3, chosen with items 25, 26 and 27. Saves are written only for 1 and 2, and 3 plays
   * one fixed slot and never changes recordDistance.
   */
  public static int gameType;
  /**
   * Six competitor slots. Indices at and above playerCount are computer slots with a skill value.
   */
  public static Slot[] slots;
  /**
   * Difficulty 0..3 chosen in menu 10; it sets the skill range of the computer slots.
   */
  public static int opponentLevel;
  /**
   * Event 1..4 in play (0 before the first), advanced by nextEvent.
   */
  public static int currentEvent;
  /**
   * Slot indices in ranking order, rebuilt by sortSlots.
   */
  public static byte[] slotOrder;
  /**
   * Pre-generated result per slot for the computer turns on screen 14, also saved with the run.
   */
  public static int[] slotTargets;
  /**
   * attemptResults and attemptPoints hold each slot's result and points for the current attempt;
   * commitScores folds them into the slots.
   */
  public static int[] attemptResults;
  public static int[] attemptPoints;
  /**
   * Rows where entries were just inserted into a high score table, or -1; the lists blink these
   * rows.
   */
  public static int[] newScoreRows;
  public static int leftSoftLabel;
  /**
   * Milliseconds on the current screen. changeScreen resets it and tickFrame advances it; event
   * code also resets it between phases.
   */
  public static int animTime;
  public static int shownTable;
  public static int recordDistance;
  public static int currentIndex;
  public static int rightSoftLabel;
  public static int firstScrollLine;
  public static int trackPointCount;
  public static int firstRow;
  /**
   * Set to end play; the next tickFrame returns false and run tears play down.
   */
  public static boolean playEnded;
  public static int attempts;
  /**
   * 360 sines scaled by 16384, indexed in whole degrees, built once by buildSineTable.
   */
  public static short[] sineTable;
  /**
   * Pairs of a 16.16 screen row and an RGB colour read by drawSkyGradient, or point data for
   * projectPoints. Several callers swap other arrays in.
   */
  public static int[] trackPoints;
  public static boolean savingStopped;
  /**
   * Set when the people have finished a round and the computer turns on screen 14 still need their
   * results generated.
   */
  public static boolean entriesPending;
  public static boolean newRecord;
  public static boolean highScoreEntered;
  public static boolean introDone;
  public static int overallRecord;
  /**
   * Set by loadSprint so commitScores keeps the smaller non-zero result; nextEvent clears it for
   * the other events.
   */
  public static boolean lowerIsBetter;
  public static boolean takeoffDone;
  public static boolean introSceneReady;
  public static boolean levelUnlocked;
  public static boolean mainMenuReady;
  public static int phase;
  public static int lastKeyTime;
  /**
   * Monitor that the idle run loop waits on and keyPressed notifies.
   */
  public static Object keyLock = new Object();
  public static String statusText;
  /**
   * Eight tap times: 0..3 for the left side and 4..7 for the right, newest first.
   */
  public static int[] hitHistory;
  public static int loadedEvent;
  public static int nextSide;
  public static boolean standingsSetUp;
  public static boolean foulClockStarted;
  public static boolean advancePending;
  public static boolean promptShown;
  public static boolean takeoffViewSet;
  public static boolean menuAssetsLoaded;
  public static boolean jumpLanded;
  public static boolean foulShown;
  public static boolean fouled;
  public static int dialogItem;
  public static int lastEvent;
  public static int runSpeed;
  /**
   * This and many of the ints around it (position, speed, startAngle, bestTime, barHeight,
   * landingAngle and others) are scratch values reused with different meanings by each event and
   * the podium. Each event's reset routine sets the ones it uses.
   */
  public static int raceState;
  public static int startAngle;
  public static String dialogText;
  public static int[] menuCursorStack = new int[6];
  public static int[] menuItems = new int[8];
  public static int lastHitTime;
  public static int raceClock;
  public static int landingAngle;
  public static int runStartTime;
  public static int position;
  public static int bonusTotal;
  public static int lastMissTime;
  public static int speed;
  public static int attemptSeed;
  /**
   * Number of entries in menuItems for the top list menu.
   */
  public static int itemCount;
  public static int boostTimer;
  public static int distanceTravelled;
  public static int cameraCos;
  public static int slowdownStart;
  public static int exitTime;
  public static int cameraSin;
  public static int titleClock;
  public static int cacheCamX;
  public static int scrollTop;
  public static int cacheCamY;
  public static int physicsTime;
  public static int cacheCamZ;
  public static int nextMainMenu;
  public static int slopeStart;
  public static int cacheAngle;
  public static int nextPauseMenu;
  public static int bestTime;
  public static int textScroll;
  public static int visibleRows;
  /**
   * Camera position and pitch (angle in degrees << 8), read by projectPoint and its relatives
   * through updateTrig.
   */
  public static int cameraX;
  public static int boostTime;
  public static int nameIndex;
  public static int cameraY;
  public static int cameraZ;
  public static int barHeight;
  public static int lastKey;
  public static int cameraAngle;
  public static int baseX;
  public static int lastKeyPressTime;
  /**
   * Outputs of projectPoint: 8.8 fixed screen coordinates and their integer parts.
   */
  public static int projectedXFixed;
  public static int finishLine;
  public static byte charIndex;
  public static int nameScrollTop;
  public static int projectedYFixed;
  public static int controlMode;
  public static int nameVisibleRows;
  public static int tiltTarget;
  public static int bonusLevel;
  public static int projectedX;
  public static int projectedY;
  public static int pointCount;
  public static int readoutLag;
  /**
   * Sky gradient stops built by initSkyBands for the intro scene.
   */
  public static int[] skyBands;
  public static int[] trackDepths;
  public static int[] poseOffsets;
  public static int[] reactionTimes;
  public static int[] standingsGradient;
  public static int[] lanePositions;
  public static int[] checkpoints;
  public static int[] splinePoints;
  public static int[] gridCells;
  public static int[] splitTimes;
  public static int maxPlayers;
  public static int lastPaintWait;
  public static int colorMenuRow;
  public static int throwPhase;
  /**
   * Multi-tap tables for name entry, from resource "b0". keyChars holds the letters, and
   * keyCharOffsets[d] .. keyCharOffsets[d + 1] bounds the letters of digit d.
   */
  public static byte[] keyCharOffsets;
  public static byte[] keyChars;
  public static int dialogScroll;
  public static int loadingDots;
  public static int colorMenuTop;
  public static int throwMeters;
  public static int loadedScoreTable;
  public static int badgeSlideStart;
  public static int colorMenuVisibleRows;
  public static int phaseTime;
  public static int lastFlashTime;
  public static int scrollOffset;
  public static int viewDistance;
  public static boolean scrollFinished;
  public static int scrollEndTime;
  public static int previousDistance;
  public static int messageFont;
  public static int throwDistance;
  public static int startDistance;
  public static boolean fadeDone;
  public static boolean landed;
  public static boolean foulHandled;
  public static int messageWidth;
  public static int volumeBeforeFade;
  public static int previousJump;
  public static int messageHeight;
  public static int fadeStartTime;
  public static int currentJump;
  public static String message;
  public static int baseTablePointer;
  public static int hopArcSquare;
  public static int baseYLine;
  public static int hopArcLinear;
  public static int listScrollOffset;
  public static boolean throwDone;
  public static int landingCounter;
  public static int finalHopFrames;
  public static int flagOffsetX;
  public static int flagOffsetY;
  public static boolean boostReady;
  public static int boostPower;
  /**
   * Output of wrapText, up to 100 lines: anchor, text and, for two-column lines, the value text.
   */
  public static int[] lineAnchors = new int[100];
  public static String[] lineTexts = new String[100];
  public static String[] lineValues = new String[100];
  /**
   * Lines per page and wrap width of the last wrapText call. maxLineWidth is the largest line
   * width wrapText has measured, and wrapDone is false while a wrap runs.
   */
  public static int linesPerPage;
  public static int wrapWidth;
  public static int maxLineWidth;
  public static boolean wrapDone;



	// Per-slot entry: name, timing and score values.
	static final class Slot {
		/**
		 * Points of the current event, banked into bankedScore on entering screen 9.
		 */
		public int score;
		/**
		 * Name shown for the slot.
		 */
		public String label;
		/**
		 * Points summed over the events so far.
		 */
		public int bankedScore;
		/**
		 * Best result of the current event; for the sprint this is the negated time.
		 */
		public int bestResult;
		/**
		 * Icon glyph 0..15, drawn as sprite 19 + iconIndex.
		 */
		public int iconIndex;
		/**
		 * Set for slots at and above playerCount.
		 */
		public boolean isComputer;
		/**
		 * Strength used to generate computer results, set in startPlay.
		 */
		public int skill;
	}


  /**
   * Builds the table-driven CRC-32 over the reflected polynomial 0xedb88320. Entry n is n passed
   * through eight shift-and-xor steps.
   */
  private static void initCrcTable() {
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        // A set low bit means the polynomial is xored in at this step.
        if ((c & 1) != 0)
          c = 0xedb88320 ^ (c >>> 1);
        else
          c >>>= 1;
      }
      crcTable[n] = c;
    }
  }


  /**
   * Folds the first len bytes of buf into crc one byte at a time. The & 0xff removes the sign
   * extension of Java bytes before indexing.
   */
  private static void updateCrc(byte[] buf, int len) {
    if (crcTable == null)
      initCrcTable();
    for (int i = 0; i < len; i++)
      crc = crcTable[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
  }


  /**
   * Writes val big-endian into chunkData at pos, the byte order PNG uses for every integer field.
   */
  private static void putIntAt(int pos, int val) {
    chunkData[pos] = (byte) (val >>> 24);
    chunkData[pos + 1] = (byte) (val >>> 16 & 255);
    chunkData[pos + 2] = (byte) (val >>> 8 & 255);
    chunkData[pos + 3] = (byte) (val & 255);
  }


  /**
   * Copies the first len bytes of arr to the end of the PNG being built.
   */
  private static void appendBytes(byte[] arr, int len) {
    for (int i = 0; i < len; i++)
      buffer[pngLength++] = arr[i];
  }


  /**
   * Appends val as four big-endian bytes at pngLength.
   */
  private static void appendInt(int val) {
    buffer[pngLength++] = (byte) (val >>> 24);
    buffer[pngLength++] = (byte) (val >>> 16);
    buffer[pngLength++] = (byte) (val >>> 8);
    buffer[pngLength++] = (byte) val;
  }


  /**
   * Emits one PNG chunk into buffer: the length, the type, the first len bytes of chunkData, then
   * the CRC of type and data. The payload must already be in chunkData before the call.
   */
  private static void writeChunk(byte[] type, int len) {
    // CRC-32 starts with all bits set; the complement written last is the final checksum.
    crc = -1;
    appendInt(len);
    appendBytes(type, 4);
    appendBytes(chunkData, len);
    updateCrc(type, 4);
    updateCrc(chunkData, len);
    appendInt(~crc);
  }


  // Builds a PNG file at the start of buffer from the raw pixels that begin at srcPos,
  // storing the pixel data as uncompressed deflate blocks.
  private static int encodeImage(int srcPos) throws Exception {

    pngLength = 0;
    // The fixed eight-byte PNG file signature.
    appendBytes(new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10
    }, 8);

    int width;
    int height;
    int colorKind;

    // rotateImage sets imageRotated, which swaps width and height for a quarter turn.
    if (imageRotated) {
      width = imageHeight;
      height = imageWidth;
    } else {
      width = imageWidth;
      height = imageHeight;
    }
    colorKind = colorType;

    // IHDR payload: width, height, bit depth 8, colour type 6 (RGBA) or 3 (indexed), then
    // compression, filter and interlace method 0.
    putIntAt(0, width);
    putIntAt(4, height);

    chunkData[8] = 8;
    alphaEnabled = colorKind == 255;
    if (alphaEnabled)
      chunkData[9] = 6;
    else
      chunkData[9] = 3;
    chunkData[10] = 0;
    chunkData[11] = 0;
    chunkData[12] = 0;
    writeChunk(chunkIhdr, 13);

    // Indexed images need a PLTE chunk. Each RGB565 entry from index 1 on is expanded into three
    // bytes at p * 3.
    if (colorKind != 255) {
      for (int p = 1; p < palettes[colorKind].length; p++) {
        int packedColor = palettes[colorKind][p];

        // RGB565 to 8-bit channels
        int r = (packedColor >> 11) & 0x1f;
        // Replicating the top bits into the low bits maps 31 to 255 and 0 to 0, so the full range
        // is kept.
        chunkData[p * 3] = (byte) (r << 3 | r >> 2);
        int g = (packedColor >> 5) & 0x3f;
        chunkData[p * 3 + 1] = (byte) (g << 2 | g >> 4);
        int b = packedColor & 0x1f;
        chunkData[p * 3 + 2] = (byte) (b << 3 | b >> 2);
      }
      writeChunk(chunkPlte, palettes[colorKind].length * 3 + 3);
      // A one-byte tRNS chunk gives palette entry 0 the alpha held in chunkData[0]; under the PNG
      // rules, entries past the chunk's length count as opaque.
      writeChunk(chunkTrns, 1);
    }

    // Both callers pass the start of the staged area, which makes this 0.
    pixelOffset = srcPos - stagePos;
    // Zlib stream header bytes 0x78 0xDA, sent as their own two-byte IDAT chunk. A PNG reader
    // joins all IDAT payloads into one stream, so blocks may be split over chunks.
    chunkData[0] = 120;
    chunkData[1] = (byte) 218;
    writeChunk(chunkIdat, 2);

    // Adler-32 state over the uncompressed scanline bytes, filter bytes included; zlib needs it
    // after the last block.
    int adlerLow = 1;
    int adlerHigh = 0;

    // Each scanline is one filter byte plus width pixel entries, so a 10 by 2 image has 22
    // entries.
    int entriesLeft = (width + 1) * height;
    int entryIndex = 0;
    do {
      int blockLength = entriesLeft;
      // The caps keep the block plus its 5-byte header inside the 4096-byte chunkData: four bytes
      // per entry for RGBA, one byte for indexed.
      if (colorKind == 255 && blockLength > 1015)
        blockLength = 1015;
      else if (blockLength > 4087)
        blockLength = 4087;
      entriesLeft -= blockLength;
      if (colorKind == 255) {
        // written counts bytes, because RGBA entries are four bytes and filter entries one.
        int written = 0;
        for (int i = 0; i < blockLength; i++) {
          int alpha = 0;
          // every row starts with a filter byte of 0
          if (entryIndex % (width + 1) != 0) {
            // Source pixels are stored B, G, R, A and are written out as R, G, B, A.
            int blue = buffer[srcPos++];
            int green = buffer[srcPos++];
            int red = buffer[srcPos++];
            alpha = buffer[srcPos++];
            // Bytes are signed; adding 256 gives the 0..255 values that Adler-32 sums.
            if (alpha < 0)
              alpha += 256;
            if (red < 0)
              red += 256;
            if (green < 0)
              green += 256;
            if (blue < 0)
              blue += 256;
            chunkData[written++ + 5] = (byte) red;
            // Each byte enters the running Adler sums as it is written; 65521 is the Adler-32
            // modulus.
            int sumLow = adlerLow + red;
            int sumHigh = adlerHigh + sumLow;
            adlerLow = sumLow % 65521;
            adlerHigh = sumHigh % 65521;
            chunkData[written++ + 5] = (byte) green;
            sumLow = adlerLow + green;
            sumHigh = adlerHigh + sumLow;
            adlerLow = sumLow % 65521;
            adlerHigh = sumHigh % 65521;
            chunkData[written++ + 5] = (byte) blue;
            sumLow = adlerLow + blue;
            sumHigh = adlerHigh + sumLow;
            adlerLow = sumLow % 65521;
            adlerHigh = sumHigh % 65521;
          }
          entryIndex++;
          // For a filter entry alpha is still 0, so this writes the filter byte 0; otherwise it
          // writes the pixel's alpha.
          chunkData[written++ + 5] = (byte) alpha;

          if (alpha < 0)
            alpha += 256;
          int sumLow = adlerLow + alpha;
          int sumHigh = adlerHigh + sumLow;
          adlerLow = sumLow % 65521;
          adlerHigh = sumHigh % 65521;
        }
        // From here on blockLength is the block's byte count, which the stored-block header must
        // state.
        blockLength = written;
      } else {
        for (int i = 0; i < blockLength; i++) {
          int paletteIndex = 0;
          // Palette index bytes are copied unchanged; filter entries stay 0.
          if (entryIndex % (width + 1) != 0)
            paletteIndex = buffer[srcPos++];
          entryIndex++;
          chunkData[i + 5] = (byte) paletteIndex;

          if (paletteIndex < 0)
            paletteIndex += 256;
          int sumLow = adlerLow + paletteIndex;
          int sumHigh = adlerHigh + sumLow;
          adlerLow = sumLow % 65521;
          adlerHigh = sumHigh % 65521;
        }
      }
      // Stored deflate block header. Byte 0 sets BFINAL only on the last block, with BTYPE 00.
      // Then come LEN little-endian and its one's complement NLEN; for 272 bytes that is 10 01 EF
      // FE.
      if (entriesLeft == 0)
        chunkData[0] = 1;
      else
        chunkData[0] = 0;
      chunkData[1] = (byte) (blockLength & 255);
      chunkData[2] = (byte) (blockLength >>> 8 & 255);
      chunkData[3] = (byte) (65535 - blockLength & 255);
      chunkData[4] = (byte) (65535 - blockLength >>> 8 & 255);
      writeChunk(chunkIdat, blockLength + 5);
    } while (entriesLeft > 0);
    // Adler-32 (high sum << 16 plus low sum) ends the zlib stream, written big-endian as its own
    // IDAT chunk.
    putIntAt(0, (adlerHigh << 16) + adlerLow);
    writeChunk(chunkIdat, 4);

    // The empty IEND chunk closes the file.
    writeChunk(chunkIend, 0);

    // encodedLength holds the PNG length for createImage; the return value is the first source byte not
    // read.
    encodedLength = pngLength;
    return srcPos;

  }


  /**
   * Reads resource "p": a palette count byte, then for each palette a length byte and length - 1
   * RGB565 shorts for entries 1 and up. Any exception leaves paletteLoaded false, so the next
   * sprite load tries again.
   */
  private static void loadPalettes() {
    if (paletteLoaded)
      return;
    try {
      openResource("p", 0L);
      int paletteCount = dataStream.readByte();
      // Counts are stored as unsigned bytes; adding 256 undoes Java's sign, so 200 is read as 200
      // rather than -56.
      if (paletteCount < 0)
        paletteCount += 256;
      palettes = new short[paletteCount][];
      for (int i = 0; i < paletteCount; i++) {
        int paletteLength = dataStream.readByte();
        if (paletteLength < 0)
          paletteLength += 256;
        palettes[i] = new short[paletteLength];
        for (int j = 1; j < paletteLength; j++)
          palettes[i][j] = dataStream.readShort();
      }
      paletteLoaded = true;
    } catch (Exception e) {
    }
  }


  /**
   * Decodes length bytes of data from offset as an image file.
   */
  private static Image createImageFromBytes(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }


  /**
   * Copies len bytes from buffer[startIdx] into stagingBuffer[0] and remembers startIdx, so the
   * transforms can rewrite buffer while reading the untouched copy.
   */
  private static void stageBuffer(int startIdx, int len) {
    stagePos = startIdx;
    for (int i = 0; i < len; i++)
      stagingBuffer[i] = buffer[i + startIdx];
  }


  /**
   * Writes the staged pixels back to buffer mirrored. destIdx starts at the corner the first
   * source pixel maps to, moves by pixelStep per pixel and by rowStep after each row. Counts are
   * in pixels and are scaled by four for RGBA.
   */
  private static void flipImage(boolean horizontal, boolean vertical) {
    imageRotated = false;
    int rowStep = 0;
    int destIdx = stagePos + pixelOffset;
    int srcIdx = pixelOffset;
    int pixelStep = 1;
    // Horizontal: start at the row's last pixel and walk left. After a row destIdx sits one before
    // the row start, so + 2W reaches the next row's last pixel; with W 4 it ends at -1 and lands
    // on 7.
    if (horizontal) {
      pixelStep = -1;
      if (alphaEnabled)
        destIdx += (imageWidth - 1) * 4;
      else
        destIdx += imageWidth - 1;
      if (!vertical)
        rowStep = imageWidth << 1;
    }
    // Vertical: start at the last row and walk right. After a row destIdx is at the next row's
    // start, so - 2W reaches the previous row's start. With both flips the walk simply runs
    // backwards from the end, and rowStep stays 0.
    if (vertical) {
      if (alphaEnabled)
        destIdx += imageWidth * (imageHeight - 1) * 4;
      else
        destIdx += imageWidth * (imageHeight - 1);
      if (!horizontal)
        rowStep = -imageWidth << 1;
    }
    for (int row = 0; row < imageHeight; row++) {
      for (int col = 0; col < imageWidth; col++) {
        buffer[destIdx] = stagingBuffer[srcIdx];
        if (alphaEnabled) {
          buffer[destIdx + 1] = stagingBuffer[srcIdx + 1];
          buffer[destIdx + 2] = stagingBuffer[srcIdx + 2];
          buffer[destIdx + 3] = stagingBuffer[srcIdx + 3];
          destIdx += pixelStep * 4;
          srcIdx += 4;
        } else {
          destIdx += pixelStep;
          srcIdx++;
        }
      }
      if (alphaEnabled)
        destIdx += rowStep * 4;
      else
        destIdx += rowStep;
    }
  }


  /**
   * Source pixel at row r, column c goes to destination row c. With (false,false) that is column
   * r, a transpose. (true,false) uses column H-1-r, a clockwise quarter turn. (false,true) uses
   * row W-1-c, counter-clockwise. (true,true) does both, the other diagonal. Here W is imageWidth
   * and H is imageHeight.
   */
  private static void rotateImage(boolean horizontal, boolean vertical) {
    imageRotated = true;
    // swap the stored width and height
    buffer[stagePos] = stagingBuffer[2];
    buffer[stagePos + 1] = stagingBuffer[3];
    buffer[stagePos + 2] = stagingBuffer[0];
    buffer[stagePos + 3] = stagingBuffer[1];
    // pixelStep is the step per pixel, one destination row of H pixels; rowStep is the
    // adjustment after each source row.
    int pixelStep = imageHeight;
    // For W 3 and H 2, row 0 writes destinations 0, 2 and 4 and ends at 6; rowStep -5 moves to 1,
    // and row 1 writes 1, 3 and 5.
    int rowStep = -imageWidth * imageHeight + 1;
    int destIdx = stagePos + pixelOffset;
    int srcIdx = pixelOffset;
    // The other cases start at a different corner and reverse pixelStep or the column step, giving
    // the orientations listed above.
    if (horizontal && vertical) {
      pixelStep = -imageHeight;
      rowStep = imageHeight * imageWidth - 1;
      if (alphaEnabled)
        destIdx += (imageWidth * imageHeight - 1) * 4;
      else
        destIdx += imageWidth * imageHeight - 1;
    } else if (horizontal) {
      rowStep = -imageHeight * imageWidth - 1;
      if (alphaEnabled)
        destIdx += (imageHeight - 1) * 4;
      else
        destIdx += imageHeight - 1;
    } else if (vertical) {
      rowStep = imageHeight * imageWidth + 1;
      pixelStep = -imageHeight;
      if (alphaEnabled)
        destIdx += imageHeight * (imageWidth - 1) * 4;
      else
        destIdx += imageHeight * (imageWidth - 1);
    }
    for (int row = 0; row < imageHeight; row++) {
      for (int col = 0; col < imageWidth; col++) {
        buffer[destIdx] = stagingBuffer[srcIdx];
        if (alphaEnabled) {
          buffer[destIdx + 1] = stagingBuffer[srcIdx + 1];
          buffer[destIdx + 2] = stagingBuffer[srcIdx + 2];
          buffer[destIdx + 3] = stagingBuffer[srcIdx + 3];
          destIdx += pixelStep * 4;
          srcIdx += 4;
        } else {
          destIdx += pixelStep;
          srcIdx++;
        }
      }
      if (alphaEnabled)
        destIdx += rowStep * 4;
      else
        destIdx += rowStep;
    }
  }


  /**
   * Produces one transformed variant of the staged sprite and encodes it as a PNG. Modes 1, 3, 6
   * and 7 rotate, and drawSprite swaps width and height for them; 2, 4 and 5 flip. Any other mode
   * encodes the pixels unchanged.
   */
  private static void transformImage(int mode) throws Exception {
    // The pixelOffset bytes ahead of the pixels are restored unchanged before the transform.
    for (int i = 0; i < pixelOffset; i++)
      buffer[i + stagePos] = stagingBuffer[i];
    switch (mode) {
    case 1:
      rotateImage(true, false);
      break;
    case 2:
      flipImage(true, true);
      break;
    case 3:
      rotateImage(false, true);
      break;
    case 4:
      flipImage(true, false);
      break;
    case 5:
      flipImage(false, true);
      break;
    case 6:
      rotateImage(false, false);
      break;
    case 7:
      rotateImage(true, true);
    }
    encodeImage(stagePos);
  }


  /**
   * Returns the image slot of a sprite in the given transform. Mode 0 gives the base slot.
   * Otherwise it walks the variants and returns the slot after the entry whose mode matches, or
   * the slot marked 15 if the walk reaches the end first.
   */
  private static int findSpriteIndex(int spriteId, int mode) {
    int i = shortTable[47 + spriteId];
    if (mode != 0) {
      int entryMode;
      do {
        if ((entryMode = spriteTransforms[i]) == 15)
          return i;
        i++;
      } while (entryMode != mode);
    }
    return i;
  }


  /**
   * Height of the sprite's base image; rotated variants have width and height exchanged.
   */
  private static int getSpriteHeight(int spriteId) {
    int i = findSpriteIndex(spriteId, 0);
    return spriteImages[i].getHeight();
  }


  /**
   * Width of the sprite's base image, untransformed.
   */
  private static int getSpriteWidth(int spriteId) {
    int i = findSpriteIndex(spriteId, 0);
    return spriteImages[i].getWidth();
  }


  /**
   * Loads sprite group groupIdx from resource "g<groupIdx>" into its slot range. It does nothing
   * when the group's first slot already holds an image, and an exception ends the load, leaving
   * later slots null. Palettes are loaded first because encodeImage needs them for indexed
   * sprites.
   */
  private static void loadSpriteGroup(int groupIdx) {
    int spriteIdx = shortTable[36 + groupIdx];
    loadPalettes();
    if (spriteImages[spriteIdx] != null)
      return;
    try {
      openResource(new StringBuffer("g").append(groupIdx).toString(), 0L);
      // The group spans slots shortTable[36 + g] up to, not including, shortTable[37 + g].
      // loadSprite returns the next free slot, variants included.
      while (spriteIdx < shortTable[36 + groupIdx + 1]) {
        // Keeps the clock and the loading screen alive during long loads.
        tickWhileLoading(2, spriteIdx);
        spriteIdx = loadSprite(spriteIdx);
      }
      closeResource();
    } catch (Exception e) {
    }
  }


  /**
   * Drops the group's images so they can be garbage-collected; loadSpriteGroup reloads them on
   * demand.
   */
  private static void unloadSpriteGroup(int groupIdx) {
    for (int i = shortTable[36 + groupIdx]; i < shortTable[36 + groupIdx + 1]; i++)
      spriteImages[i] = null;
  }


  /**
   * Decodes one sprite record from dataStream into spriteImages[spriteIdx] plus its variants, and
   * returns the next free slot. Record: width and height as unsigned shorts, a colour type byte,
   * the pixel bytes, a byte whose low four bits count the variants, then one mode byte per
   * variant.
   */
  private static int loadSprite(int spriteIdx) {
    try {
      imageWidth = dataStream.readUnsignedShort();
      imageHeight = dataStream.readUnsignedShort();
      colorType = dataStream.readUnsignedByte();
      int len = imageWidth * imageHeight;
      // RGBA pixels take four bytes each.
      if (colorType == 255)
        len = imageWidth * 4 * imageHeight;
      // Pixels go at the end of buffer so the PNG can be written from index 0.
      int pixelStart = 4906 - len - 1;
      readFully(pixelStart, len, buffer);
      imageRotated = false;
      stageBuffer(pixelStart, len);
      encodeImage(pixelStart);
      spriteImages[spriteIdx] = createImageFromBytes(buffer, 0, encodedLength);

      // Every variant is transformed from the staged original, not from the previous variant.
      int transformCount;
      if ((transformCount = dataStream.readByte() & 15) > 0) {
        int[] modes = new int[transformCount];
        for (int i = 0; i < modes.length; i++)
          modes[i] = dataStream.readByte();
        for (int i = 0; i < modes.length; i++) {
          transformImage(modes[i]);
          spriteImages[spriteIdx + 1] = createImageFromBytes(buffer, 0, encodedLength);
          spriteTransforms[spriteIdx] = modes[i];
          spriteIdx++;
        }
        spriteTransforms[spriteIdx] = 15;
      }
    } catch (Exception e) {
    }
    // Next free slot, counting the base and its variants: a sprite at slot 10 with two variants
    // fills 10 to 12 and returns 13.
    return spriteIdx + 1;
  }


  /**
   * Draws a width by height window of a sprite. The sprite is shifted so its pixel (offsetX,
   * offsetY) lands at the window corner, and it is clipped to the window. Windows wholly outside
   * the 128 by 160 screen are skipped, and the stored clip is reapplied afterwards.
   */
  private static void drawSpriteRegion(int spriteId, int x, int y, int anchorFlags, int width, int height, int offsetX,
      int offsetY) {
    int drawX = x - anchorOffsetX(anchorFlags, width);
    int drawY = y - anchorOffsetY(anchorFlags, height);
    if (drawX < 128 && drawY < 160 && drawX + width >= 0 && drawY + height >= 0) {
      intersectClip(drawX, drawY, width, height);
      drawSprite(spriteId, drawX - offsetX, drawY - offsetY, 0, 0);
      applyClip();
    }
  }


  /**
   * Draws a sprite variant with anchor flags that match the Graphics constants (1 HCENTER, 2
   * VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM). They are resolved here by hand, so drawImage
   * always gets the top-left corner. For example, 33 is HCENTER with BOTTOM, 36 LEFT with BOTTOM,
   * and 20 TOP with LEFT.
   */
  private static void drawSprite(int spriteId, int x, int y, int anchorFlags, int transform) {
    int w = getSpriteWidth(spriteId);
    int h = getSpriteHeight(spriteId);
    // These transforms are the quarter turns, so the variant's size is the base size with width
    // and height exchanged.
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int tmp = w;
      w = h;
      h = tmp;
    }
    int drawX = x - anchorOffsetX(anchorFlags, w);
    int drawY = y - anchorOffsetY(anchorFlags, h);
    int idx = findSpriteIndex(spriteId, transform);
    graphics.drawImage(spriteImages[idx], drawX, drawY, 0);
  }


	/**
	 * Applies a volume of 0..64 to both outputs. Tone Sounds get gain volume * 4, capped at 255,
	 * so 64 maps to 255. The Player level is (volume * 100 >> 6) * 64 >> 8, so 64 gives 25 and 32
	 * gives 12.
	 */
	private static void setVolume(int volume) {
		int gain;
		if (sounds != null) {
			if ((gain = volume << 2) > 255)
				gain = 255;
			for (int j = 0; j < 18; j++) {
				if (sounds[j] != null)
					sounds[j].setGain(gain);
			}
		}
		if (musicPlayer != null) {
			int playerLevel;
			if ((playerLevel = (volume * 100 >> 6) * 64 >> 8) > 100)
				playerLevel = 100;
			else if (playerLevel < 0)
				playerLevel = 0;
			// The control is fetched on every call because startMidi creates a new Player for each
			// tune.
			volumeControl = (VolumeControl) musicPlayer
					.getControl("VolumeControl");
			volumeControl.setLevel(playerLevel);
		}
	}


	/**
	 * Creates the empty sound state: no MIDI, no tone, and neither group loaded.
	 */
	private static void initSound() {
		musicPlayer = null;
		currentMidi = -1;
		soundGroupLoaded = new boolean[2];
		midiData = new byte[6][];
		sounds = new Sound[18];
		currentSound = -1;
		for (int i = 0; i < 2; i++)
			soundGroupLoaded[i] = false;
		// soundInitialized is true once sound state exists. loadSoundGroup builds it on first use;
		// stopMusic and unloadSoundGroup do nothing until then.
		soundInitialized = true;
	}


	/**
	 * Loads sound group id from resource "s". Its shortTable[230 + id] entries start at
	 * shortTable[232 + id], and the stream starts at the group's byte offset lookupTable[5 +
	 * first]. Each entry's size is lookupTable[59 + entry]; the entry is kept as MIDI bytes (type
	 * 1), built into a tone Sound (type 2, format 1) or skipped.
	 */
	private static void loadSoundGroup(int id) {
		if (!soundInitialized)
			initSound();
		if (soundGroupLoaded[id])
			return;
		short first = shortTable[232 + id];
		short count = shortTable[230 + id];
		int bytes = lookupTable[5 + first];

		try {
			openResource("s", bytes);
			for (int entry = first; entry < first + count; entry++) {
				tickWhileLoading(3, entry);
				switch (soundEntryTypes[entry]) {
				case 1: {
					bytes = lookupTable[59 + entry];
					short slot = shortTable[234 + entry];
					midiData[slot] = new byte[bytes];
					readFully(0, bytes, midiData[slot]);
					break;
				}
				case 2: {
					bytes = lookupTable[59 + entry];
					short slot = shortTable[234 + entry];
					byte[] data = new byte[bytes];
					readFully(0, bytes, data);
					sounds[slot] = new Sound(data, 1);
					break;
				}
				default: {
					bytes = lookupTable[59 + entry];
					skipBytes(bytes);
					break;
				}
				}
			}
			closeResource();
			// The group is marked loaded only after every entry was read, so a failure leaves it
			// to be retried.
			soundGroupLoaded[id] = true;
			return;
		} catch (Exception exception) {
			return;
		}
	}


	/**
	 * Drops group id's MIDI data and Sounds, first stopping the music if a MIDI of the group is
	 * playing.
	 */
	private static void unloadSoundGroup(int id) {
		if (!soundInitialized)
			return;
		stopGroupIfPlaying(id);
		if (soundGroupLoaded[id]) {
			short first = shortTable[232 + id];
			short count = shortTable[230 + id];

			for (int entry = first; entry < first + count; entry++) {
				switch (soundEntryTypes[entry]) {
				case 1: {
					short slot = shortTable[234 + entry];
					midiData[slot] = null;
					break;
				}
				case 2: {
					short slot = shortTable[234 + entry];
					sounds[slot] = null;
					break;
				}
				default:
					break;
				}
			}
			soundGroupLoaded[id] = false;
		}
	}


	/**
	 * Starts MIDI slot index on a fresh Player after stopping any current one. loopCount 1 plays
	 * once; 0 becomes -1, which Player.setLoopCount treats as endless. Any failure leaves the
	 * music silent.
	 */
	private static void startMidi(int index, String contentType, int loopCount) {
		stopMusic();
		try {
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
					midiData[index]), contentType);
			musicPlayer.prefetch();
			musicPlayer.addPlayerListener(playerListener);
			setVolume(settings[3]);
			if (loopCount != 1) {
				if (loopCount == 0)
					loopCount = -1;
				musicPlayer.setLoopCount(loopCount);
			}
			musicPlayer.start();
		} catch (Exception exception) {
		}
	}


	/**
	 * Starts sound entry soundIndex unless sound is off (settings[0]) or the entry is unused. For
	 * example, while a priority 128 sound of duration 400 started at 1000 with one loop, a
	 * priority 120 request is dropped until currentTime reaches 1400. Equal or higher priority
	 * always plays.
	 */
	private static void playEffect(int soundIndex, int priority,
			int loopCount) {
		byte type = soundEntryTypes[soundIndex];
		if (settings[0] == 0 || type == 0)
			return;
		if (priority < soundPriority
				&& (soundLoopCount <= 0 || currentTime < soundStartTime + soundLoopCount * soundDuration))
			return;
		// Music is stopped for both types, so a sound effect also ends the current MIDI. A current
		// tone is stopped before the new priority state is set, as stopping it clears that state.
		stopMusic();
		if (type == 2 && currentSound != -1)
			stopSound(currentSound);
		soundStartTime = currentTime;
		soundPriority = priority;
		soundDuration = lookupTable[32 + soundIndex];
		soundLoopCount = loopCount;
		short slot;
		slot = shortTable[234 + soundIndex];
		switch (type) {
		case 1:
			startMidi(slot, "audio/midi", loopCount);
			currentMidi = soundIndex;
			break;
		case 2:
			try {
				sounds[slot].play(loopCount);
			} catch (Exception exception) {
			}
			currentSound = soundIndex;
			break;
		}
	}


	/**
	 * Stops sound entry id. A tone stops only if it is the current one, and that also clears the
	 * priority state; any other entry type simply stops the current music.
	 */
	private static void stopSound(int id) {
		short slot = shortTable[234 + id];
		byte type;
		if ((type = soundEntryTypes[id]) == 2 && id == currentSound) {
			soundStartTime = 0;
			soundPriority = 0;
			soundDuration = 0;
			currentSound = -1;
			try {
				sounds[slot].stop();
			} catch (Exception exception) {
			}
		} else {
			if (type != 2) {
				stopMusic();
			}
		}
	}


	/**
	 * Stops the music if the playing MIDI entry lies inside group id's entry range.
	 */
	private static void stopGroupIfPlaying(int id) {
		if (soundGroupLoaded[id]) {
			short first = shortTable[232 + id];
			short count = shortTable[230 + id];
			if (first <= currentMidi && first + count > currentMidi) {
				stopMusic();
			}
		}
	}


	/**
	 * Stops and closes the music Player and clears the priority state, so any effect may play
	 * next. It does nothing when no MIDI is playing or sound was never set up.
	 */
	private static void stopMusic() {
		if (currentMidi != -1 && soundInitialized) {
			soundStartTime = 0;
			soundPriority = 0;
			soundDuration = 0;
			try {
				musicPlayer.stop();
				musicPlayer.close();
			} catch (Exception exception) {
			}
			musicPlayer = null;
			currentMidi = -1;
		}
	}


	/**
	 * Pixels to subtract from x for the anchor flags: half the width for HCENTER (1), the full
	 * width for RIGHT (8), otherwise 0.
	 */
	private static int anchorOffsetX(int flags, int value) {
		if ((flags & 0x1) != 0)
			return value >> 1;
		if ((flags & 0x8) != 0)
			return value;
		return 0;
	}


	/**
	 * Pixels to subtract from y: half the height for VCENTER (2), the full height for BOTTOM (32),
	 * otherwise 0.
	 */
	private static int anchorOffsetY(int flags, int value) {
		if ((flags & 0x2) != 0)
			return value >> 1;
		if ((flags & 0x20) != 0)
			return value;
		return 0;
	}


	/**
	 * Draws text in the font for style & 0x7f; the caller's current colour is used for the main
	 * text.
	 */
	private static void drawStyledText(int style, String text, int x, int y,
			int anchor) {
		applyFont(graphics, style & 0x7f);
		int oldColor = graphics.getColor();
		graphics.setColor(outlineColor);
		// Bit 0x400 draws an outline in colour outlineColor at four one-pixel offsets; the caller's
		// colour is then restored for the main text.
		if ((style & 0x400) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(oldColor);
		graphics.drawString(text, x, y, anchor);
	}


	/**
	 * Width of text in the style's font; an unknown style has no font.
	 */
	private static int getTextWidth(int style, String text) {
		return getFont(style).stringWidth(text);
	}


	/**
	 * Font for style & 0x7f, so 1024 (outline bit 0x400 plus style 0) also gives fontBoldSmall.
	 * Unknown styles give null.
	 */
	private static Font getFont(int style) {
		switch (style & 0x7f) {
		case 1:
			return fontBoldMedium;
		case 0:
			return fontBoldSmall;
		case 2:
			return fontPlainLarge;
		case 16:
			return bodyFont;
		default:
			return null;
		}
	}


	/**
	 * Sets the font for style & 0x7f on g, skipping the call when nothing has changed.
	 */
	private static void applyFont(Graphics g, int style) {
		int key = style & 0x7f;
		// The font is set again only when the Graphics, frame or style differs. paint resets
		// cachedFontStyle so each paint sets it once.
		if (cachedFontGraphics == g && cachedFontFrame == frameNumber
				&& cachedFontStyle == key)
			return;
		cachedFontGraphics = g;
		cachedFontFrame = frameNumber;
		cachedFontStyle = key;
		g.setFont(getFont(key));
	}


	/**
	 * Height of the style's font, or -1 for an unknown style. getFontHeight(1024) is the soft-key
	 * font, so 159 - getFontHeight(1024) is the soft-key row used across the screens.
	 */
	private static int getFontHeight(int style) {
		switch (style & 0x7f) {
		case 1:
			return fontBoldMedium.getHeight();
		case 0:
			return fontBoldSmall.getHeight();
		case 2:
			return fontPlainLarge.getHeight();
		case 16:
			return bodyFont.getHeight();
		default:
			return -1;
		}
	}


	/**
	 * Stores and applies a new clip rectangle.
	 */
	private static void setClipRegion(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		// clipAreaWidth and clipAreaHeight hold the clip width and height.
		clipAreaWidth = width;
		clipAreaHeight = height;
		applyClip();
	}


	/**
	 * Restores the stored clip, for example after intersectClip.
	 */
	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipAreaWidth, clipAreaHeight);
	}


	/**
	 * Sets the Graphics clip to the given rectangle intersected with the stored clip. The stored
	 * clip is left as it was, so applyClip restores it.
	 */
	private static void intersectClip(int x, int y, int width, int height) {
		int left = x;
		int top = y;
		int right = left + width;
		int bottom = top + height;
		if (left < clipX)
			left = clipX;
		if (top < clipY)
			top = clipY;
		if (right > clipAreaWidth + clipX)
			right = clipAreaWidth + clipX;
		if (bottom > clipAreaHeight + clipY)
			bottom = clipAreaHeight + clipY;
		graphics.setClip(left, top, right - left, bottom - top);
	}


	/**
	 * One-pixel-high line from x1 up to but not including x2, with the ends given in either order.
	 */
	private static void drawHorizontalLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
	}


	/**
	 * Starts the clock: timeBase becomes now, so currentTime and elapsedTime count from zero.
	 */
	private static void initTiming() {
		timeBase = (int) System.currentTimeMillis();
		currentTime = 0;
		elapsedTime = 0;
		lastSmoothTime = 0;
		resetFrameTiming();
	}


	/**
	 * Restarts per-session timing: frame counter, smoothing samples, play time, blink phase and
	 * light refresh. currentTime jumps to the real elapsed time, so no catch-up happens.
	 */
	private static void resetFrameTiming() {
		frameNumber = 0;
		timeSampleCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		playTimePaused = false;
		currentTime = (int) System.currentTimeMillis() - timeBase;
		for (int i = 0; i < 4; i++)
			timeSamples[i] = 0;
		lightsRefreshTime = 0L;
		blinkState = true;
		blinkToggleTime = 0;
	}


	/**
	 * Advances the smoothed clock once per frame. Example: currentTime 1000, an average step of 40
	 * and a real elapsed time of 1100 give 1040 + 60 / 4 = 1055, so frameDelta is 55.
	 */
	private static void updateFrameTiming() {
		frameNumber++;
		lastSmoothTime = currentTime;
		elapsedTime = (int) System.currentTimeMillis() - timeBase;
		int rawStep = elapsedTime - lastSmoothTime;
		for (int sample = 0; sample < 3; sample++)
			timeSamples[sample] = timeSamples[sample + 1];
		timeSamples[3] = elapsedTime;
		if (timeSampleCount < 4)
			timeSampleCount++;
		// Average over the samples held; with four samples it is (newest - oldest) / 4.
		anchor = (elapsedTime - timeSamples[4 - timeSampleCount]) / timeSampleCount;
		frameDelta = currentTime;
		currentTime += anchor;
		// Pulls currentTime a quarter of the way toward the real time each frame.
		currentTime += elapsedTime - currentTime >> 2;
		frameDelta = currentTime - frameDelta;
		// A raw jump of more than 2000 ms in either direction counts as a 10 ms frame.
		if (rawStep < -2000 || rawStep > 2000)
			frameDelta = 10;
		if (frameDelta < 0)
			frameDelta = 0;
		// Play time grows only during gameplay while playTimePaused is false.
		if (playing && !playTimePaused)
			accumulatedTime += frameDelta;
		if (currentTime - blinkToggleTime > 300) {
			blinkState = !blinkState;
			blinkToggleTime = currentTime;
		}
	}


	/**
	 * Reads the options from "ropt". A missing record, or one that is not 17 bytes, is replaced by
	 * defaults with sound, vibration and lights on and volume 0.
	 */
	private static void loadOptions() {
		settings = readRecordStore("ropt");
		if (settings == null || settings.length != 17) {
			settings = new byte[17];
			for (int i = 0; i < 17; i++)
				settings[i] = 0;
			settings[0] = 1;
			settings[1] = 1;
			settings[2] = 1;
			settings[3] = 0;
		}
		// Byte 3 (volume) is moved to savedVolume and zeroed, so players start at level 0.
		// saveOptions writes byte 3 as it stands when called.
		savedVolume = settings[3];
		settings[3] = 0;
	}


	/**
	 * Stores settings as they are now, volume byte included.
	 */
	private static void saveOptions() {
		writeRecordStore("ropt", settings);
	}


	/**
	 * Reads resource "i": 27 sound entry type bytes, 521 shorts into shortTable and 86 ints into
	 * lookupTable. Nearly every other routine indexes these tables, so run calls this first.
	 */
	private static void loadResourceTables() {
		try {
			openResource("i", 0);
			soundEntryTypes = new byte[27];
			readFully(0, 27, soundEntryTypes);
			shortTable = new short[521];
			for (int i = 0; i < 521; i++)
				shortTable[i] = dataStream.readShort();
			lookupTable = new int[86];
			for (int i = 0; i < 86; i++)
				lookupTable[i] = dataStream.readInt();
			closeResource();
		} catch (IOException ioexception) {
		}
	}


	/**
	 * Chooses what paint draws: the loading screen during forced loading paints, the menus when
	 * not playing, otherwise the play screen.
	 */
	private static void paintCurrentScreen() {
		if (paintingLoadScreen) {
			if (showLoadingText) {
				String loadingText = labels[42];
				// One to three dots, cycling with loadingPaintCount.
				for (int i = 0; i < 1 + loadingPaintCount % 3; i++)
					loadingText = new StringBuffer().append(loadingText).append('.')
							.toString();
				loadingPaintCount++;
				int textWidth = getTextWidth(0,
						new StringBuffer().append(labels[42]).append("...")
								.toString());
				// The box is 1.25 times the text width, centred on x 64, two lines tall, with its
				// top 1.5 lines above y 80.
				int boxWidth = textWidth + (textWidth >> 2);
				int lineHeight = fontBoldSmall.getHeight();
				int boxY = 80 - (lineHeight >> 1) - lineHeight;
				// A black copy offset one pixel left and two down acts as a shadow under the white
				// box.
				graphics.setColor(0);
				graphics.fillRect((64 - (boxWidth >> 1)) - 1, boxY + 2, boxWidth,
						lineHeight << 1);
				graphics.setColor(16777215);
				graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth,
						lineHeight << 1);
				graphics.setColor(8355711);
				graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth,
						lineHeight << 1);
				graphics.setColor(8355711);
				drawStyledText(
						0,
						loadingText,
						64 - (getTextWidth(0,
								new StringBuffer().append(labels[42])
										.append("...").toString()) >> 1), 80,
						36);
				// Later repaints in the same wait draw drawLoading instead.
				showLoadingText = false;
			} else
				drawLoading();
			return;
		}
		if (!playing) {
			drawMenu();
			return;
		}
		drawPlayScreen();
	}


	/**
	 * Both arguments are ignored. With isInitialized set, long loads keep the clock and simulation
	 * running.
	 */
	private static void tickWhileLoading(int loadKind, int loadItem) {
		if (!isInitialized)
			return;
		updateFrameTiming();
		waitForPaintIfDue();
	}


	private static void showLoadingScreen() {
		showLoadingText = true;
		waitForPaint();
	}


	/**
	 * When the canvas is hidden, this answers an open sound prompt with a synthetic key (index
	 * shortTable[4], since keyPressed adds the 20 back). It then stops the music, drops out of
	 * play to the menu and pauses the run loop.
	 */
	public final void hideNotify() {
		if (soundPromptActive && !dialogOpen)
			instance.keyPressed(shortTable[4] - 20);
		stopMusic();
		if (playing)
			returnToMenu();
		paused = true;
	}


	/**
	 * When the canvas returns, this clears stale keys, forces a repaint, answers the sound prompt
	 * the same way and lets the run loop continue.
	 */
	public final void showNotify() {
		resetKeys();
		repaintRequested = true;
		if (soundPromptActive && !dialogOpen)
			instance.keyPressed(shortTable[4] - 20);
		paused = false;
	}


	/**
	 * Returns record 1 of the named store, or null if the store or record is missing; the store is
	 * closed either way.
	 */
	private static byte[] readRecordStore(String storeName) {
		RecordStore recordStore = null;
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, false);
			data = recordStore.getRecord(1);
		} catch (Exception exception) {
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		return data;
	}


	/**
	 * Writes data as record 1 of the store, creating the store if needed. Returns false if
	 * anything failed; the store is closed either way.
	 */
	private static boolean writeRecordStore(String storeName, byte[] data) {
		RecordStore recordStore = null;
		boolean success = true;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream out;
			(out = new ByteArrayOutputStream()).write(data, 0, data.length);
			data = out.toByteArray();
			// A new store has no records, so the first write adds record 1 and later writes
			// replace it.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception exception) {
			success = false;
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		return success;
	}


	/**
	 * Removes a whole record store, ignoring a missing one.
	 */
	private static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception exception) {
		}
	}


	/**
	 * Closes the open resource and clears dataStream.
	 */
	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception exception) {
			}
			dataStream = null;
		}
	}


	/**
	 * Opens resource "/" + resourcePath as dataStream, positioned offset bytes in, after closing
	 * any previous one. skip may move fewer bytes than asked, hence the loop. On failure
	 * dataStream stays null.
	 */
	private static void openResource(String resourcePath, long offset) {
		try {
			// Opening a resource counts as loading work, so the clock keeps running.
			tickWhileLoading(4, (int) offset);
			closeResource();
			DataInputStream in = new DataInputStream(instance.getClass()
					.getResourceAsStream(
							new StringBuffer("/").append(resourcePath)
									.toString()));
			for (; offset > 0L;)
				offset -= in.skip(offset);
			dataStream = in;
		} catch (Exception exception) {
		}
	}


	/**
	 * Reads exactly len bytes into target at off, calling read until all have arrived, since one
	 * read may return fewer.
	 */
	private static void readFully(int off, int len, byte[] target)
			throws IOException {
		int bytesRead;
		for (; len > 0; len -= bytesRead) {
			bytesRead = dataStream.read(target, off, len);
			off += bytesRead;
		}
	}


	/**
	 * Skips count bytes of dataStream, looping over partial skips.
	 */
	private static void skipBytes(long count) throws IOException {
		for (; count > 0L;)
			count -= dataStream.skip(count);
	}


	/**
	 * Reads length bytes at offset from resource "b<group>", reusing target when it is large
	 * enough.
	 */
	private static byte[] loadByteArray(int group, int offset, int length,
			byte[] target) {
		if (target == null || target.length < length)
			target = new byte[length];
		try {
			openResource(new StringBuffer("b").append(group).toString(),
					offset);
			readFully(0, length, target);
			closeResource();
		} catch (IOException ioexception) {
		}
		return target;
	}


	/**
	 * Reads length bytes at offset from "b<group>" as length / 4 big-endian ints, so 176 bytes
	 * give 44 ints. target is reused when it is large enough.
	 */
	private static int[] loadIntArray(int group, int offset, int length,
			int[] target) {
		if (target == null || target.length < length >> 2) {
			target = new int[length >> 2];
		}
		try {
			openResource(new StringBuffer("b").append(group).toString(),
					offset);
			for (int i = 0; i < length >> 2; i++)
				target[i] = dataStream.readInt();
			closeResource();
		} catch (IOException ioexception) {
		}
		return target;
	}


	/**
	 * Vibrates for millis ms unless vibration is off in settings[1]; a running vibration is
	 * stopped first. The first argument, 50, is the frequency value DeviceControl takes.
	 */
	private static void vibrate(int millis) {
		if (settings[1] == 0)
			return;
		try {
			DeviceControl.stopVibra();
			DeviceControl.startVibra(50, millis);
		} catch (Exception exception) {
		}
	}


	/**
	 * Sets backlight 0 to full brightness or off. run calls this every 3000 ms so the light keeps
	 * following the option.
	 */
	private static void updateLights() {
		boolean lightsOn = false;
		if (lightsEnabled && settings[2] != 0)
			lightsOn = true;
		int lightsFlag = lightsOn ? 1 : 0;
		try {
			DeviceControl.setLights(0, lightsFlag != 0 ? 100 : 0);
		} catch (Exception exception) {
		}
	}


	/**
	 * Releases a group's strings so they can be garbage-collected.
	 */
	private static void clearStrings(int group) {
		// A group owns labels shortTable[30 + group] up to, but not including, shortTable[31 + group].
		for (int index = shortTable[30 + group]; index < shortTable[30 + (group + 1)]; index++)
			labels[index] = null;
	}


	/**
	 * Reads string group group as UTF strings into its label range, from resource "l" at byte
	 * offset lookupTable[group]. A non-null first label means the group is already loaded, and the
	 * call returns at once.
	 */
	private static void loadStrings(int group) {
		if (labels[shortTable[30 + group]] != null)
			return;
		try {
			openResource("l", lookupTable[group]);
			for (int index = shortTable[30 + group]; index < shortTable[30 + (group + 1)]; index++)
				labels[index] = dataStream.readUTF();
			closeResource();
		} catch (Exception exception) {
		}
	}


	/**
	 * Replaces the first "%number" in text with replacement. Removing two characters assumes a
	 * one-digit number. Text without the placeholder comes back unchanged.
	 */
	private static String replacePlaceholder(String text, String replacement,
			int number) {
		int index;
		if ((index = text.indexOf(new StringBuffer("%").append(number)
				.toString())) == -1)
			return text;
		return new StringBuffer()
				.append(text.substring(0, index)).append(replacement)
				.append(text.substring(index + 2, text.length()))
				.toString();
	}


	private static String replacePlaceholders(String text,
			String[] values) {
		// "%1" takes values[0]. Text inserted earlier is searched again by later passes.
		for (int i = 0; i < values.length; i++)
			text = replacePlaceholder(text, values[i], i + 1);
		return text;
	}


	/**
	 * Empties the key queue and marks every key as up, so no press survives a state change.
	 */
	private static void resetKeys() {
		keyQueueSize = 0;
		for (int i = 0; i < 80; i++)
			keyDown[i] = false;
	}


	/**
	 * Queues a key press for the game thread. Key codes -20 to 59 become indices 0 to 79, and
	 * others are ignored. Any key wakes a run loop that is waiting on keyLock.
	 */
	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (keyLock) {
			keyLock.notifyAll();
		}
		byte aboveRange;
		if (keyCode + 20 >= 80)
			aboveRange = 1;
		else
			aboveRange = 0;
		byte belowRange;
		if (keyCode < -20)
			belowRange = 1;
		else
			belowRange = 0;
		if ((aboveRange | belowRange) != 0)
			return;
		keyEventArrived = true;
		// A queue holding 19 or more events is dropped whole, together with the held-key states.
		if (keyQueueSize >= 19)
			resetKeys();
		keyCode += 20;
		queuedKeyCodes[keyQueueSize] = keyCode;
		queuedKeyPressed[keyQueueSize] = true;
		keyQueueSize++;
	}


	/**
	 * Queues a key release the same way; releases do not wake the idle wait.
	 */
	public final void keyReleased(int keyCode) {
		byte aboveRange;
		if (keyCode + 20 >= 80)
			aboveRange = 1;
		else
			aboveRange = 0;
		byte belowRange;
		if (keyCode < -20)
			belowRange = 1;
		else
			belowRange = 0;
		if ((aboveRange | belowRange) != 0)
			return;
		keyEventArrived = true;
		if (keyQueueSize >= 19)
			resetKeys();
		keyCode += 20;
		queuedKeyCodes[keyQueueSize] = keyCode;
		queuedKeyPressed[keyQueueSize] = false;
		keyQueueSize++;
	}


	/**
	 * Applies the queued events in order on the game thread. Presses set keyDown and are handled
	 * by the menu or the play code; releases only clear keyDown.
	 */
	private static void processKeys() {
		for (int i = 0; i < keyQueueSize; i++) {
			int key = queuedKeyCodes[i];
			if (queuedKeyPressed[i]) {
				keyDown[key] = true;
				if (!playing)
					handleMenuKey(key);
				else
					handleKeyInput(key);
			} else if (keyDown[key])
				keyDown[key] = false;
		}
		keyQueueSize = 0;
	}


	// A mask of 65536 or more holds a key count in its high 16 bits and a
	// table offset in its low 16 bits.
	private static boolean isKeyDown(int keyMask) {
		if (keyMask < 65536)
			return keyDown[keyMask];
		for (int i = 0; i < keyMask >> 16; i++) {
			// (3 << 16) | 100 checks the keys listed in shortTable[100] to shortTable[102].
			if (keyDown[shortTable[(keyMask & 0xffff) + i]])
				return true;
		}
		return false;
	}


	private static boolean matchesKey(int keyIndex, int keyMask) {
		if (keyMask < 65536) {
			boolean matches = false;
			if (keyIndex == keyMask)
				matches = true;
			return matches;
		}
		for (int i = 0; i < keyMask >> 16; i++) {
			if (shortTable[(keyMask & 0xffff) + i] == keyIndex)
				return true;
		}
		return false;
	}


	/**
	 * Key index 68 + d is key code 48 + d, the MIDP code of keypad digit d; other keys give -1.
	 */
	private static int keyToDigit(int keyIndex) {
		int digit;
		if ((digit = keyIndex - 68) >= 0 && digit <= 9)
			return digit;
		return -1;
	}


	/**
	 * Asks for a paint and has it done now. paint only draws when paintRequested is set, and
	 * serviceRepaints returns after the paint.
	 */
	private void requestRepaint() {
		paintDone = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}


	/**
	 * Draws only the paints that requestRepaint asked for. It sets graphics for the draw helpers
	 * and reports completion through paintDone.
	 */
	public final void paint(Graphics g) {
		cachedFontStyle = -1;
		if (!paintRequested)
			return;
		paintRequested = false;
		DirectUtils.getDirectGraphics(g);
		graphics = g;
		paintCurrentScreen();
		paintDone = true;
	}


	/**
	 * Forces a loading-screen paint and yields until paint reports it done.
	 */
	private static void waitForPaint() {
		// A paint is already pending when paintDone is false.
		if (!paintDone)
			return;
		repaintRequested = false;
		// paintingLoadScreen makes paintCurrentScreen draw the loading screen during this paint.
		paintingLoadScreen = true;
		instance.requestRepaint();
		do {
			try {
				Thread.yield();
			} catch (Exception exception) {
			}
		} while (!paintDone);
		paintingLoadScreen = false;
		System.gc();
	}


	/**
	 * One-time setup. isInitialized is set once the options, the first sound group and the strings
	 * exist, so the sprite load that follows already keeps the clock and loading screen running.
	 */
	private static void initGame()
	{
		if ( isInitialized )
			return;

		initTiming();
		loadOptions();
		loadSoundGroup( 0 );
		// -1 means the offset is not yet computed; enterScreen and drawScoreList fill it on first
		// need.
		timeZoneOffset = -1;
		loadStrings( 2 );
		isInitialized = true;
		loadSpriteGroup( 2 );
		resetMenuState();
		initRun();
	}


	/**
	 * The game thread. It loads the tables and assets and opens the first menu, then loops: wait
	 * while paused, update timing and lights, process keys, advance the menu or play, paint and
	 * yield. Each gameThread check lets shutdown end the loop between steps.
	 */
	public final void run()
	{
		isInitialized = false;
		loadedScoreTable = -1;
		paintDone = true;
		loadResourceTables();
		initGame();
		inGame = false;
		playing = false;
		paintingLoadScreen = false;
		repaintRequested = false;
		showLoadingText = false;
		paused = false;
		openMenu();
		resetKeys();

		while ( gameThread != null )
		{
			idle = false;

			// soft pause
			while ( paused )
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch ( Exception e )
				{
				}
				if ( gameThread == null )
					return;
			}

			updateFrameTiming();

			if ( ( elapsedTime - lightsRefreshTime ) >= 3000L )
			{
				updateLights();
				lightsRefreshTime = elapsedTime;
			}

			processKeys();

			if ( gameThread == null )
				return;

			// tickFrame returns false once play has ended; the play assets are dropped and the
			// menus reopen.
			if ( playing )
			{
				if ( !tickFrame() )
				{
					if ( gameThread == null )
						return;
					unloadPlay();
					resetFrameTiming();
					inGame = false;
					playing = false;
					repaintRequested = false;
					openMenu();
					resetKeys();
				}
			}
			else if ( !updateMenu() )
			{
				if ( gameThread == null )
					return;
				repaintRequested = false;
				playing = true;
				if ( !inGame )
				{
					unloadMenu();
					resetFrameTiming();
					inGame = true;
					startPlay();
				}
				else if ( message != null )
				{
					wrapText( messageFont, message, messageWidth, messageHeight, false );
				}
				resetKeys();
			}

			if ( gameThread == null )
				return;

			if ( repaintRequested )
			{
				instance.requestRepaint();

				// Waits until the painter reports paintDone and no one set keyEventArrived during the yield.
				// Any repaint request that arrives mid-wait makes the loop go round again.
				do
				{
					keyEventArrived = false;

					try
					{
						Thread.yield();
					}
					catch ( Exception exception )
					{
					}
				}
				while ( !paintDone || keyEventArrived );
				repaintRequested = false;
			}
			else
			{
				if ( gameThread == null )
					return;
				try
				{
					Thread.yield();
				}
				catch ( Exception exception )
				{
				}
			}

			// With a plain menu on screen and no key for 10 s, the thread waits up to 10 s on
			// keyLock, and keyPressed wakes it.
			if ( ( !playing & idle ) && ( ( lastKeyTime + 10000 ) < (int)System.currentTimeMillis() ) )
			{
				synchronized ( keyLock )
				{
					try
					{
						keyLock.wait( 10000L );
					}
					catch ( Exception exception )
					{
						lastKeyTime = (int)System.currentTimeMillis();
					}
				}
			}
		}
	}


	/**
	 * Ends the run loop, stops the music and stores the options.
	 */
	public static void shutdown()
	{
		gameThread = null;
		stopMusic();
		saveOptions();
	}


	/**
	 * Asks the midlet to exit.
	 */
	private static void exitApp()
	{
		currentScene.exit();
	}


	/**
	 * Leaves play for the menu. inGame stays set, so openMenu shows the pause menu.
	 */
	private static void returnToMenu()
	{
		stopMusic();
		playing = false;
		openMenu();
	}


	// menu item table: 4 shorts per item starting at 377 (type, parameter, flags, label)
	private static void setItemEntry( int index, int type, int param )
	{
		shortTable[377 + index * 4] = (short)type;
		shortTable[377 + index * 4 + 1] = (short)param;
	}


	/**
	 * Menu state for a new start: the sound prompt comes first, with one player and no dialog.
	 */
	private static void resetMenuState()
	{
		soundPromptActive = true;
		nextMainMenu = -1;
		promptShown = false;
		menuAssetsLoaded = false;
		menuTitle = -1;
		nextPauseMenu = -1;
		highlightY = -1;
		dialogOpen = false;
		playerCount = 1;
	}


	/**
	 * Opens the menu for the current state: the sound prompt dialog first, otherwise the pause
	 * menu during a game, otherwise the main menu. The sound prompt switches sound off until it is
	 * answered and opens confirmation item 9.
	 */
	private static void openMenu()
	{
		if ( soundPromptActive )
		{
			loadSpriteGroup( 7 );
			loadStrings( 4 );
			settings[0] = 0;
			tryOpenDialog( 9 );
			return;
		}

		// Rows that fit between the 27-pixel header and the soft-key bar.
		visibleRows = ( 159 - getFontHeight( 1024 ) - 4 - 5 - 27 ) / getFontHeight( 0 );
		resumeRequested = false;
		resetMenuDepth();

		if ( inGame )
		{
			if ( nextPauseMenu != -1 )
			{
				pushMenu( nextPauseMenu );
				nextPauseMenu = -1;
			}
			else
			{
				pushMenu( 2 );
			}
			stopMusic();
			return;
		}

		// back to main menu
		loadSpriteGroup( 0 );
		loadStrings( 1 );
		if ( !menuAssetsLoaded )
		{
			prepareMainMenu();
			menuAssetsLoaded = true;
		}
		pushMenu( 0 );
		if ( nextMainMenu != -1 )
		{
			pushMenu( nextMainMenu );
			nextMainMenu = -1;
		}
	}


	/**
	 * Frees the main menu sprites and strings before play.
	 */
	private static void unloadMenu()
	{
		unloadSpriteGroup( 0 );
		clearStrings( 1 );
		dialogText = null;
	}


	/**
	 * Per-frame menu update. It returns false only when resumeRequested asks run to start or
	 * resume play.
	 */
	private static boolean updateMenu()
	{
		if ( soundPromptActive )
		{
			if ( !promptShown && !dialogOpen )
			{
				resetTitle();
				promptShown = true;
			}
			repaintRequested = true;
			return true;
		}

		if ( resumeRequested )
			return false;

		// Scrolls the list just enough to keep focusItem visible.
		while ( scrollTop > focusItem )
			scrollTop--;
		while ( ( scrollTop + visibleRows ) <= focusItem )
			scrollTop++;

		if ( menuType == 0 )
		{
			int rowHeight = getFontHeight( 0 );
			highlightY = 27 + ( focusItem - scrollTop ) * rowHeight;
		}
		else if ( menuType == 3 )
		{
			while ( nameScrollTop > nameIndex )
				nameScrollTop--;

			while ( ( nameScrollTop + nameVisibleRows ) <= nameIndex )
				nameScrollTop++;

			highlightY = 27 + ( nameIndex - nameScrollTop ) * getFontHeight( 0 );
		}
		else
			highlightY = -1;

		if ( dialogOpen )
			highlightY = -1;

		repaintRequested = true;
		return true;
	}


	/**
	 * Opens a confirmation dialog for items whose parameter short is 1, returning false so the
	 * caller waits. It returns true when the action may run, either because no confirmation is
	 * needed or because a dialog is already open. Confirming calls activateItem again through item
	 * 15, and since dialogOpen is still set, the action then runs.
	 */
	private static boolean tryOpenDialog( int itemId )
	{
		short dialogFlag = shortTable[377 + itemId * 4 + 1];

		if ( !dialogOpen && ( dialogFlag == 1 ) )
		{
			dialogOpen = true;
			dialogItem = itemId;

			dialogText = getConfirmText( itemId );

			if ( dialogText == null )
				dialogText = replacePlaceholder( labels[28], labels[shortTable[377 + itemId * 4 + 3]], 1 );

			// Wraps at 120 pixels into the menu body height.
			wrapText( 0, dialogText, 120, 159 - getFontHeight( 1024 ) - 4 - 5 - 27, false );

			dialogScroll = 0;
			return false;
		}
		return true;
	}


	/**
	 * Performs menu item item for action 1 (select) or 2 and 3 (the two sideways key sets). Item
	 * types come from the table at 377: 1 opens menu param, 4 toggles settings[param], 5 adjusts a
	 * setting value, 2 runs handleCommand and 3 runs runItemAction. Types 2 and 3 pass through
	 * tryOpenDialog first.
	 */
	private static void activateItem( int item, int action )
	{
		short type = shortTable[377 + item * 4];
		short param = shortTable[377 + item * 4 + 1];

		if ( ( type == 1 ) && ( action == 1 ) )
			pushMenu( param );

		if ( ( type == 4 ) && ( action == 1 ) )
		{
			// Toggle options hold 0 or 1, so 1 - value flips them.
			settings[param] = (byte)( 1 - settings[param] );
			saveOptions();

			if ( param == 0 )
				stopMusic();

			if ( ( param == 1 ) && ( settings[1] != 0 ) )
				vibrate( 150 );

			if ( param == 2 )
				updateLights();
		}

		if ( type == 5 )
		{
			if ( action == 1 )
				adjustVolume( param, 100 );

			if ( action == 2 )
				adjustVolume( param, 1 );

			if ( action == 3 )
				adjustVolume( param, -1 );

			if ( ( param == 0 ) && ( settings[param] == 0 ) )
				stopMusic();

			saveOptions();
		}

		if ( ( type == 2 ) && ( action == 1 ) && tryOpenDialog( item ) )
			handleCommand( item );

		if ( ( type == 3 ) && ( action == 1 ) && tryOpenDialog( item ) )
			runItemAction( item );
	}


	/**
	 * Runs fixed commands by item id: 12 resumes play, 5 exits, 14 goes back one menu, 15 confirms
	 * the dialog and 16 cancels it, 7 resets the score tables, and 9 turns sound on at the saved
	 * volume or at 64.
	 */
	private static void handleCommand( int command )
	{
		if ( command == 12 )
			resumeRequested = true;

		if ( command == 5 )
			exitApp();

		if ( command == 14 )
			popMenu();

		if ( command == 15 )
		{
			activateItem( dialogItem, 1 );
			dialogOpen = false;
		}

		if ( command == 16 )
			dialogOpen = false;

		if ( command == 7 )
			resetScoreTables();

		if ( command == 9 )
		{
			settings[3] = savedVolume;
			if ( settings[3] == 0 )
				settings[3] = 64;
			settings[0] = 1;
			setVolume( settings[3] );
		}
	}


	/**
	 * Menu key handling. An open dialog or the sound prompt takes the key first; otherwise the
	 * handling depends on menuType. Masks use the isKeyDown format: 262148 is four keys from
	 * shortTable[4], 131072 and 131074 are two keys each from shortTable[0] and shortTable[2], and
	 * 13 is a single key index.
	 */
	private static void handleMenuKey( int keyIndex )
	{
		if ( dialogOpen )
		{
			if ( matchesKey( keyIndex, 262148 ) )
				activateItem( 15, 1 );

			if ( matchesKey( keyIndex, 13 ) )
				activateItem( 16, 1 );

			if ( matchesKey( keyIndex, 131072 ) && ( --dialogScroll < 0 ) )
				dialogScroll = 0;

			if ( matchesKey( keyIndex, 131074 ) && ( ++dialogScroll >= pageCount - 1 ) )
				dialogScroll = pageCount - 1;

			return;
		}

		if ( soundPromptActive )
		{
			if ( promptShown && matchesKey( keyIndex, 327690 ) )
			{
				soundPromptActive = false;
				unloadSpriteGroup( 7 );
				clearStrings( 4 );
				openMenu();
				resetKeys();
			}
			return;
		}

		switch ( menuType )
		{
			case 0:
			{
				int step = 0;

				if ( matchesKey( keyIndex, 131072 ) )
					step = -1;

				if ( matchesKey( keyIndex, 131074 ) )
					step = 1;

				// Steps through the list, wrapping at both ends, until it reaches an item with
				// flag 0; items with other flags are passed over.
				while ( step != 0 )
				{
					blinkState = true;
					blinkToggleTime = currentTime;
					focusItem += step;

					if ( focusItem < 0 )
						focusItem = itemCount - 1;

					if ( focusItem >= itemCount )
						focusItem = 0;

					// items with a non-zero flag are skipped
					if ( shortTable[377 + menuItems[focusItem] * 4 + 2] == 0 )
						step = 0;
				}

				int item = menuItems[focusItem];

				// Only the select set (262148) or one of the two sideways sets acts on the focused
				// item.
				if ( !matchesKey( keyIndex, 262148 ) && !matchesKey( keyIndex, 131087 ) && !matchesKey( keyIndex, 131089 ) )
					break;

				int action = 1;

				if ( !matchesKey( keyIndex, 262148 ) )
				{
					if ( matchesKey( keyIndex, 131087 ) )
						action = 2;
					else if ( matchesKey( keyIndex, 131089 ) )
						action = 3;
				}
				activateItem( item, action );
				break;
			}

			case 1:
				if ( matchesKey( keyIndex, 131074 ) )
					textScroll++;

				if ( matchesKey( keyIndex, 131072 ) )
					textScroll--;

				if ( textScroll > textMaxScroll )
					textScroll = textMaxScroll;

				if ( textScroll < 0 )
					textScroll = 0;
				break;

			case 2:
				handleCustomMenuKey( keyIndex, menuStack[menuDepth] );

				if ( matchesKey( keyIndex, 131072 ) || matchesKey( keyIndex, 131074 ) )
				{
					blinkState = true;
					blinkToggleTime = currentTime;
				}
				return;

			case 3:
			{
				// player list: -2 is the confirm row, -1 the player count row
				if ( nameMode == 1 )
				{
					// Back leaves the name menu.
					if ( matchesKey( keyIndex, 13 ) )
					{
						activateItem( 14, 1 );
						return;
					}

					if ( matchesKey( keyIndex, 131072 ) )
					{
						nameIndex--;
						if ( nameIndex < -2 )
							nameIndex = playerCount - 1;
						blinkState = true;
					}
					else if ( matchesKey( keyIndex, 131074 ) )
					{
						nameIndex++;
						if ( nameIndex == playerCount )
							nameIndex = -2;
						blinkState = true;
					}
					else if ( nameIndex == -1 )
					{
						if ( matchesKey( keyIndex, 131089 ) )
						{
							// The count row cycles playerCount between 1 and maxPlayers in either
							// direction.
							if ( --playerCount == 0 )
								playerCount = maxPlayers;
							blinkState = true;
						}
						else if ( matchesKey( keyIndex, 131087 ) || matchesKey( keyIndex, 262148 ) )
						{
							if ( ++playerCount > maxPlayers )
								playerCount = 1;
							blinkState = true;
						}
					}
					else if ( matchesKey( keyIndex, 262148 ) )
					{
						if ( nameIndex == -2 )
						{
							try
							{
								// Confirm saves the named players to "mrgdefnames" as a count byte
								// followed by UTF names, with empty names stored as "Playman" plus
								// their number. It then labels the rest with labels[9], frees the
								// keypad tables and runs the menu's first item.
								byteOut = new ByteArrayOutputStream();
								dataOut = new DataOutputStream( byteOut );
								dataOut.writeByte( playerCount );

								for ( int i = 0; i < playerCount; i++ )
								{
									String name;

									if ( ( name = playerNames[i] ).equals( "" ) )
										name = new StringBuffer( "Playman" ).append( i + 1 ).toString();

									dataOut.writeUTF( name );
								}

								byte[] record = byteOut.toByteArray();
								byteOut = null;
								dataOut = null;
								writeRecordStore( "mrgdefnames", record );
							}
							catch ( Exception e )
							{
							}

							for ( int i = playerCount; i < maxPlayers; i++ )
								playerNames[i] = replacePlaceholder( labels[9], new StringBuffer().append( i - playerCount + 1 ).toString(), 1 );

							keyChars = null;
							keyCharOffsets = null;
							activateItem( menuItems[0], 1 );
							return;
						}

						if ( nameIndex >= 0 )
						{
							if ( playerNames[nameIndex].startsWith( "Playman" ) )
								playerNames[nameIndex] = "";

							nameMode = 2;
							charIndex = 0;
						}
					}
					return;
				}

				// name editing with multi-tap keypad input
				if ( matchesKey( keyIndex, 16 ) )
				{
					lastKey = -1;
					return;
				}

				int digit;

				if ( ( digit = keyToDigit( keyIndex ) ) != -1 )
				{
					String name = playerNames[nameIndex];

					if ( ( lastKey == digit ) && ( ( currentTime - lastKeyPressTime ) < 1000 ) )
					{
						if ( ++charIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit] )
							charIndex = 0;

						if ( name.length() > 0 )
							name = name.substring( 0, name.length() - 1 );

						playerNames[nameIndex] = new StringBuffer().append( name ).append( (char)keyChars[keyCharOffsets[digit] + charIndex] ).toString();
					}
					else if ( ( lastKey != digit ) || ( ( currentTime - lastKeyPressTime ) >= 1000 ) )
					{
						charIndex = 0;

						if ( name.length() == 8 )
							name = name.substring( 0, name.length() - 1 );

						playerNames[nameIndex] = new StringBuffer().append( name ).append( (char)keyChars[keyCharOffsets[digit] + charIndex] ).toString();
					}

					lastKeyPressTime = currentTime;
					lastKey = digit;
					return;
				}

				if ( matchesKey( keyIndex, 262148 ) )
				{
					if ( playerNames[nameIndex].length() == 0 )
						playerNames[nameIndex] = new StringBuffer( "Playman" ).append( nameIndex + 1 ).toString();

					nameMode = 1;
					blinkState = true;
					return;
				}

				if ( matchesKey( keyIndex, 13 ) )
				{
					if ( playerNames[nameIndex].length() > 0 )
					{
						playerNames[nameIndex] = playerNames[nameIndex].substring( 0, playerNames[nameIndex].length() - 1 );
						charIndex = 0;
						blinkState = true;
					}
					lastKeyPressTime = currentTime;
					lastKey = -1;
				}
				return;
			}

			default:
				break;
		}

		if ( matchesKey( keyIndex, 13 ) )
		{
			if ( menuDepth == 0 )
			{
				if ( inGame )
					activateItem( 12, 1 );
				else
					activateItem( 5, 1 );
				return;
			}
			activateItem( 14, 1 );
		}
	}


	private static void resetMenuDepth()
	{
		menuDepth = -1;
	}


	// menu headers start at 261: type, title, count or source, then entries
	private static void buildMenu()
	{
		int menuId = menuStack[menuDepth];
		// shortTable[358 + id] gives the menu's offset into the headers at 261.
		short base = shortTable[358 + menuId];

		menuType = shortTable[261 + base];
		menuTitle = shortTable[261 + base + 1];
		itemCount = 0;
		scrollTop = 0;

		if ( menuType == 0 )
		{
			for ( int i = 3; i < shortTable[261 + base + 2] + 3; i++ )
			{
				short item;

				if ( ( ( item = shortTable[261 + base + i] ) != -1 ) && ( shortTable[377 + item * 4 + 2] != 2 ) )
				{
					menuItems[itemCount] = item;
					itemCount++;
				}
			}
		}
		else if ( menuType == 1 )
		{
			String text = "";
			short source = shortTable[261 + base + 2];
			short textId = shortTable[261 + base + 3];

			switch ( source )
			{
				case 1:
					text = labels[textId];
					if ( menuId == 3 )
						text = new StringBuffer().append( text ).append( "\n\n" ).append( labels[46] ).toString();
					break;

				case 2:
					if ( textId < 256 )
						text = getScoreText( textId );
					break;

				default:
					break;
			}

			wrapText( 0, text, 120, 159 - getFontHeight( 1024 ) - 4 - 5 - 27, false );
			textScroll = 0;
			itemCount++;
		}
		else if ( menuType == 3 )
		{
			maxPlayers = shortTable[261 + base + 2];
			menuItems[itemCount] = shortTable[261 + base + 4];

			if ( playerNames == null )
				playerNames = new String[6];

			nameIndex = -2;
			nameMode = 1;
			lastKey = -1;
			lastKeyPressTime = currentTime;
			nameScrollTop = -2;
			nameVisibleRows = ( 159 - getFontHeight( 1024 ) - 4 - 5 - 27 ) / getFontHeight( 0 );
			keyChars = loadByteArray( 0, 0, 51, (byte[])null );
			keyCharOffsets = loadByteArray( 0, 51, 11, (byte[])null );

			byte savedCount = 0;
			byte[] record;

			if ( ( record = readRecordStore( "mrgdefnames" ) ) != null )
			{
				try
				{
					byteIn = new ByteArrayInputStream( record );
					dataIn = new DataInputStream( byteIn );
					savedCount = dataIn.readByte();

					for ( int i = 0; i < savedCount; i++ )
						playerNames[i] = dataIn.readUTF();

					byteIn = null;
					dataIn = null;
				}
				catch ( Exception e )
				{
				}
			}

			for ( int i = savedCount; i < 6; i++ )
				playerNames[i] = new StringBuffer( "Playman" ).append( i + 1 ).toString();
		}
		else if ( menuType == 2 )
		{
			enterCustomMenu( menuId );
		}

		applyMenuDefaults( menuId );
	}


	private static void pushMenu( int menuId )
	{
		if ( menuDepth >= 0 )
			menuCursorStack[menuDepth] = focusItem;

		menuDepth++;
		menuStack[menuDepth] = menuId;
		focusItem = 0;
		buildMenu();
	}


	private static void popMenu()
	{
		if ( menuType == 3 )
		{
			keyChars = null;
			keyCharOffsets = null;
		}

		menuDepth--;
		focusItem = menuCursorStack[menuDepth];
		buildMenu();
	}


	// up and down arrows: black shadow first, then white on top
	private static void drawVerticalArrows( boolean up, boolean down )
	{
		if ( showLoadingText )
			return;

		int centerY = 159 - getFontHeight( 1024 ) + ( getFontHeight( 0 ) >> 1 );
		int height = getFontHeight( 0 ) >> 1;
		int halfWidth = height;

		graphics.setColor( 0 );

		if ( up )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 64 - halfWidth, centerY - 1, 64, centerY - height - 1, 64 + halfWidth, centerY - 1,
				graphics.getColor() & 0xffffff | 0xff000000 );

		if ( down )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 64 - halfWidth, centerY + 1, 64, centerY + height + 1, 64 + halfWidth, centerY + 1,
				graphics.getColor() & 0xffffff | 0xff000000 );

		centerY--;
		graphics.setColor( 16777215 );

		if ( up )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 65 - halfWidth, centerY - 1, 65, centerY - height - 1, 65 + halfWidth, centerY - 1,
				graphics.getColor() & 0xffffff | 0xff000000 );

		if ( down )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 65 - halfWidth, centerY + 1, 65, centerY + height + 1, 65 + halfWidth, centerY + 1,
				graphics.getColor() & 0xffffff | 0xff000000 );
	}


	// left and right arrows: black shadow first, then white on top
	private static void drawHorizontalArrows( boolean left, boolean right )
	{
		if ( showLoadingText )
			return;

		int centerY = 159 - getFontHeight( 1024 ) + ( getFontHeight( 0 ) >> 1 );
		int halfHeight = getFontHeight( 0 ) >> 1;
		int width = ( halfHeight & 1 ) != 0 ? halfHeight : halfHeight + 1;

		graphics.setColor( 0 );

		if ( left )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 63, centerY - halfHeight, 64 - width, centerY, 63, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );

		if ( right )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 65, centerY - halfHeight, 64 + width, centerY, 65, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );

		centerY--;
		graphics.setColor( 16777215 );

		if ( left )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 64, centerY - halfHeight, 65 - width, centerY, 64, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );

		if ( right )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 66, centerY - halfHeight, 65 + width, centerY, 66, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );
	}


	private static void drawSoftKeys( int leftLabel, int rightLabel )
	{
		if ( showLoadingText )
			return;

		outlineColor = 0;
		graphics.setColor( 16777215 );

		if ( leftLabel != -1 )
			drawStyledText( 1024, labels[leftLabel], 2, 159 - getFontHeight( 1024 ), 20 );

		if ( rightLabel != -1 )
			drawStyledText( 1024, labels[rightLabel], 126, 159 - getFontHeight( 1024 ), 24 );
	}


	// Draws a numeric string with the digit sprites.
	private static void drawNumberText(String text, int x, int y, int justification) {
		y += 9;
		int width = getNumberTextWidth(text);
		if ((justification & 8) != 0) {
			x -= width;
		} else if ((justification & 1) != 0) {
			x -= width >> 1;
		}
		if ((justification & 32) != 0) {
			y -= 9;
		} else if ((justification & 2) != 0) {
			y -= 4;
		}
		for (int i = 0; i < text.length(); i++) {
			int spriteIndex = -1;
			char c;
			if ((c = text.charAt(i)) >= '0' && c <= '9') {
				spriteIndex = 36 + (c - '0');
				width = getSpriteWidth(spriteIndex);
			} else if (c == ' ') {
				x += 4;
			} else if (c == '.') {
				spriteIndex = 46;
				width = 4;
			} else if (c == 'm') {
				spriteIndex = 47;
				width = 9;
			} else if (c == 'p') {
				spriteIndex = 48;
				width = 7;
			}
			if (spriteIndex != -1) {
				drawSprite(spriteIndex, x, y, 36, 0);
				// Advancing by width-1 overlaps neighbouring glyphs by one pixel column.
				x += width - 1;
			}
		}
	}


	private static int blendColor(int color1, int color2, int pos) {
		return ((((pos * (color2 & 0xFF00FF)) + ((256 - pos) * (color1 & 0xFF00FF))) & 0xFF00FF00)
				| (((pos * (color2 & 0xFF00)) + ((256 - pos) * (color1 & 0xFF00))) & 0xFF0000)) >> 8;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		return Math.abs(random.nextInt());
	}


	// Integer hash noise.
	private static int noise(int seed) {
		int mixed;
		return (mixed = seed << 13 ^ seed) * (mixed * mixed * 15731 + 789221) + 1376312589 & 0x7fffffff;
	}


	private static void initRun() {
		mainMenuReady = false;
		introSceneReady = false;
		resumingSave = false;
		opponentLevel = 0;
		gameType = 1;
		currentEvent = 0;
		slotOrder = new byte[6];
		slotTargets = new int[6];
		attemptResults = new int[6];
		attemptPoints = new int[6];
		newScoreRows = new int[6];
		slots = new Slot[6];
		for (int i = 0; i < 6; i++) {
			slots[i] = new Slot();
		}
		// -1 marks no loaded event for nextEvent to pass to unloadEvent.
		loadedEvent = -1;
		buildSineTable();
		rightSoftLabel = -1;
		leftSoftLabel = -1;
		firstScrollLine = 0;
		initSkyBands();
		loadSpriteGroup(7);
		introSceneReady = true;
	}


	private static void startPlay() {
		animTime = 0;
		levelUnlocked = false;
		loadSpriteGroup(8);
		loadSoundGroup(1);
		loadStrings(3);
		playTime = 0;
		// resumingSave is set only after loadGame in runItemAction. A restored run skips the slot
		// reset and resumes on its saved screen.
		if (!resumingSave) {
			loadScores(0);
			overallRecord = scoreValues[0];
			if (gameType != 3) {
				deleteSave();
			}
			savingStopped = false;
			if (gameType != 3) {
				int minSkill = 0, maxSkill = 255;
				if (opponentLevel == 0) {
					minSkill = 85;
					maxSkill = 130;
				}
				if (opponentLevel == 1) {
					minSkill = 125;
					maxSkill = 190;
				}
				if (opponentLevel == 2) {
					minSkill = 185;
					maxSkill = 221;
				}
				if (opponentLevel == 3) {
					minSkill = 230;
					maxSkill = 230;
				}
				final int range = maxSkill - minSkill;
				for (int idx = 0; idx < 6; idx++) {
					slots[idx].label = playerNames[idx];
					slots[idx].bankedScore = 0;
					slots[idx].score = 0;
					slots[idx].bestResult = 0;
					slots[idx].isComputer = false;
					slotTargets[idx] = 0;
					attemptResults[idx] = 0;
					attemptPoints[idx] = 0;
					if (idx >= playerCount) {
						slots[idx].isComputer = true;
						// Empty slots get skill spread evenly over [minSkill, maxSkill] plus jitter under
						// one sixth of the range. Example with opponentLevel 0: range 45, idx 3
						// gives 85+22 plus 0..7, so 107..114. Level 3 pins every value to 230.
						slots[idx].skill = minSkill + ((idx * range) / 6)
								+ (nextRandom() % ((range / 6) + 1));
					}
				}
				// Shuffles skill among the empty slots playerCount..5. pick is always below last,
				// so each step swaps two different slots. With playerCount 5 or more, at most one
				// slot is empty and nothing is shuffled.
				if (playerCount < 5) {
					for (int last = (5); last > playerCount; last--) {
						final int pick = playerCount + nextRandom() % (last - playerCount);
						final int pickedSkill = slots[pick].skill;
						slots[pick].skill = slots[last].skill;
						slots[last].skill = pickedSkill;
					}
				}
			} else {
				// gameType 3 plays a single slot with fixed label and weight.
				playerCount = 1;
				slots[0].label = "Playman";
				slots[0].iconIndex = 15;
			}
			nextEvent();
			changeScreen(1);
		} else {
			nextEvent();
			if (screenId == 5) {
				advanceStep();
			} else {
				enterScreen();
			}
		}
		playEnded = false;
		resumingSave = false;
		System.gc();
	}


	private static void quitGame() {
		if (gameType != 3) {
			if (currentEvent == 4 && screenId >= 7 && screenId != 13 && screenId != 14) {
				deleteSave();
				shortTable[379] = 2;
				setItemEntry(25, 3, 0);
				setItemEntry(26, 3, 0);
			} else {
				shortTable[379] = 0;
				setItemEntry(25, 3, 1);
				setItemEntry(26, 3, 1);
			}
		}
		playEnded = true;
	}


	private static void unloadPlay() {
		unloadSpriteGroup(8);
		unloadSoundGroup(1);
		clearStrings(3);
		screenId = -1;
		resumingSave = false;
	}


	private static void handleKeyInput(int keyIndex) {
		// advancePressed and continuePressed test the same mask, so they are always equal.
		final boolean advancePressed = matchesKey(keyIndex, 327690);
		final boolean backPressed = matchesKey(keyIndex, 13);
		final boolean continuePressed = matchesKey(keyIndex, 327690);
		if (gameType == 3 && screenId >= 3 && screenId != 5) {
			if (screenId == 6 && matchesKey(keyIndex, 262148)
					|| matchesKey(keyIndex, 14)) {
				resetEvent(currentEvent, true);
				changeScreen(3);
				return;
			}
			if (backPressed) {
				if (screenId == 6) {
					quitGame();
				} else {
					returnToMenu();
				}
				resetKeys();
				return;
			}
		}
		if (backPressed) {
			returnToMenu();
			resetKeys();
			return;
		}
		if (screenId == 4) {
			handleEventKey(keyIndex);
			return;
		}
		switch (screenId) {
			case 1:
			case 2:
				break;
			case 3:
				if (currentEvent != 1 && advancePressed) {
					drawTitleText(labels[87]);
				}
				break;
			case 5:
				if (gameType == 3) {
					changeScreen(6);
				} else {
					advanceStep();
				}
				return;
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
				if (continuePressed) {
					advanceScreen();
				}
				return;
			case 11:
				if (continuePressed) {
					if (levelUnlocked) {
						changeScreen(15);
					} else {
						playEnded = true;
					}
				}
				return;
			case 12:
				if (continuePressed) {
					changeScreen(11);
				}
				return;
			case 14:
				if (continuePressed) {
					advanceScreen();
				}
				return;
			case 15:
				if (continuePressed) {
					playEnded = true;
				}
				if (matchesKey(keyIndex, 131098)) {
					scrollPanelText(4);
					return;
				}
				if (matchesKey(keyIndex, 131100)) {
					scrollPanelText(2);
				}
			default:
				return;
		}
		if (advancePressed) {
			advanceScreen();
		} else if (matchesKey(keyIndex, 131098)) {
			scrollPanelText(4);
		} else if (matchesKey(keyIndex, 131100)) {
			scrollPanelText(2);
		}
	}


	private static boolean tickFrame() {
		// While playEnded is set, timers are not advanced and false is returned.
		if (playEnded) {
			if (gameType == 2 && screenId >= 7) {
				deleteSave();
			}
			return false;
		}
		delta = frameDelta;
		// Capped so one long frame advances playTime and animTime by at most 175.
		if (delta > 175) {
			delta = 175;
		}
		playTime += delta;
		animTime += delta;
		if (screenId == 4 || screenId == 14) {
			updateEvent(currentEvent);
		}
		repaintRequested = true;
		return true;
	}


	private static void drawPlayScreen() {
		leftSoftLabel = -1;
		rightSoftLabel = -1;
		if (screenId == 1) {
			drawEventIntro();
			leftSoftLabel = 59;
			rightSoftLabel = 62;
		}
		if (screenId == 15) {
			drawUnlockMessage();
			leftSoftLabel = 59;
			rightSoftLabel = 62;
		}
		if (screenId == 2) {
			drawHowToPlay();
			leftSoftLabel = 59;
			rightSoftLabel = 62;
		}
		if (screenId >= 3 && screenId <= 6 || screenId == 14) {
			drawEvent(currentEvent);
			if (screenId == 3) {
				drawNextPlayer();
			}
			if (screenId == 5) {
				drawAttemptResult();
			}
			// Later assignments override earlier ones, so this order decides the soft key: screen
			// 5 ends at 59 even on gameType 3.
			if (gameType == 3 && screenId != 4) {
				leftSoftLabel = 74;
			}
			if (screenId == 5 || screenId == 12) {
				leftSoftLabel = 59;
			}
			if (screenId == 6) {
				leftSoftLabel = 68;
				rightSoftLabel = 65;
			}
			if (screenId == 14) {
				leftSoftLabel = 76;
			}
		}
		if (screenId == 13) {
			drawRoundStandings();
			leftSoftLabel = 59;
			rightSoftLabel = 62;
		}
		if (screenId >= 7 && screenId <= 10 || screenId == 11) {
			drawScoreList();
			if (inGame) {
				leftSoftLabel = 59;
				rightSoftLabel = 62;
			} else {
				rightSoftLabel = 70;
			}
		}
		if (screenId == 12) {
			drawPodium();
			leftSoftLabel = 59;
		}
		if (screenId == 2 || screenId == 1 || screenId == 15) {
			boolean hasPrev = false;
			if (panelFirstLine > 0) {
				hasPrev = true;
			}
			boolean hasNext = false;
			if (panelFirstLine < textMaxScroll) {
				hasNext = true;
			}
			drawVerticalArrows(hasPrev, hasNext);
		}
		if (screenId >= 3 && screenId < 6 || screenId == 14) {
			drawSprite(176, 125, 160, 40, 0);
		}
		drawSoftKeys(leftSoftLabel, rightSoftLabel);
	}


	private static void changeScreen(int newScreen) {
		System.gc();
		if (newScreen == 7 || newScreen == 13 || newScreen == 9
				|| newScreen == 11 || newScreen == 12) {
			if (newScreen != 7 && newScreen != 13) {
				if (newScreen == 9) {
					for (int i = 0; i < 6; i++) {
						slots[i].bankedScore += slots[i].score;
						slots[i].score = 0;
					}
				}
				sortSlots(2);
			} else {
				commitScores();
				sortSlots(1);
			}
		}
		if (newScreen == 7) {
			for (int i = 0; i < playerCount; i++) {
				newScoreRows[i] = -1;
			}
			int count = 0;
			for (int j = 0; j < playerCount; j++) {
				if (slots[j].bestResult != 0) {
					newScoreRows[j] = -1;
					final int extra = (slots[j].iconIndex << 24) + slots[j].score;
					int row;
					if ((row = insertScore(currentEvent, slots[j].label, slots[j].bestResult, extra, 0, null)) != -1) {
						highScoreEntered = true;
						newScoreRows[count] = row;
						// insertScore returns the new row's position. Rows recorded earlier at or
						// below that position move down one. Example: first row 2, then row 1, so
						// the first becomes 3.
						for (int k = 0; k < count; k++) {
							if (newScoreRows[k] >= row) {
								newScoreRows[k]++;
							}
						}
						count++;
					}
				}
			}
		}
		if (newScreen == 1) {
			highScoreEntered = false;
			loadScores(currentEvent);
			recordDistance = scoreValues[0];
		}
		if (newScreen >= 7 && newScreen <= 10) {
			prepareScoreList();
		}
		firstScrollLine = 0;
		if (newScreen == 12) {
			sortSlots(2);
			// Unlock progress in settings[5] rises, to at most 3, only when the top banked slot
			// is filled and the level played equals the progress or is 3. The shortTable unlocks
			// must match prepareMainMenu.
			if ((playerCount < 6) && (!slots[slotOrder[0]].isComputer)) {
				if ((opponentLevel == settings[5]) || (opponentLevel == 3)) {
					if (settings[5] < 3) {
						settings[5]++;
					}
					if (settings[5] > 0) {
						shortTable[511] = 0;
					}
					if (settings[5] > 1) {
						shortTable[515] = 0;
					}
					if (settings[5] > 2) {
						shortTable[519] = 0;
					}
					levelUnlocked = true;
				}
			}
			loadPodium();
			playEffect(4, 180, 1);
		}
		animTime = 0;
		screenId = newScreen;
		resetKeys();
		enterScreen();
		// Screen 11 returns before saveGame, and savingStopped also suppresses the save.
		if (newScreen == 11) {
			deleteSave();
			return;
		}
		if (!savingStopped) {
			saveGame();
		}
	}


	private static void advanceScreen() {
		switch (screenId) {
			case 1:
				// The first visit to each currentEvent records settings[12 + currentEvent] and shows
				// screen 2. Later visits skip to screen 3.
				if (gameType != 3 && settings[12 + currentEvent] != 0) {
					changeScreen(3);
				} else {
					if (gameType != 3) {
						settings[12 + currentEvent] = 1;
					}
					saveOptions();
					changeScreen(2);
				}
				return;
			case 7:
				if (currentEvent == 4) {
					deleteSave();
					savingStopped = true;
				}
				if (highScoreEntered) {
					if (gameType == 2) {
						changeScreen(8);
					} else if (gameType == 1) {
						changeScreen(9);
					} else {
						playEnded = true;
					}
				} else if (gameType == 1) {
					changeScreen(9);
				} else {
					playEnded = true;
				}
				return;
			case 8:
				if (gameType == 1) {
					changeScreen(9);
				} else {
					playEnded = true;
					deleteSave();
				}
				return;
			case 9:
				if (currentEvent == 4) {
					int count = 0;
					for (int j = 0; j < playerCount; j++) {
						newScoreRows[j] = -1;
						int row;
						if ((row = insertScore(0, slots[j].label, slots[j].bankedScore,
								slots[j].iconIndex << 24, 0, null)) != -1) {
							newScoreRows[count] = row;
							for (int k = 0; k < count; k++) {
								if (newScoreRows[k] >= row) {
									newScoreRows[k]++;
								}
							}
							count++;
						}
					}
					if (count > 0) {
						changeScreen(10);
					} else {
						sortSlots(2);
						int nextScreen = 11;
						for (int k = 0; k < 3; k++) {
							if (!slots[slotOrder[k]].isComputer) {
								nextScreen = 12;
							}
						}
						changeScreen(nextScreen);
					}
					return;
				}
				nextEvent();
				changeScreen(1);
				return;
			case 10: {
				sortSlots(2);
				int nextScreen = 11;
				for (int j = 0; j < 3; j++) {
					if (!slots[slotOrder[j]].isComputer) {
						nextScreen = 12;
					}
				}
				changeScreen(nextScreen);
				return;
			}
			case 12:
				unloadPodium();
				changeScreen(11);
				deleteSave();
				return;
			case 13:
				changeScreen(3);
				return;
			case 14:
				changeScreen(13);
				return;
			default:
				changeScreen(screenId + 1);
		}
	}


	private static void commitScores() {
		if (gameType == 3) {
			return;
		}
		for (int i = 0; i < 6; i++) {
			// When lowerIsBetter is false the larger attemptResults wins; when true the smaller non-zero
			// one wins, and 0 never replaces a time. The round buffers are cleared for every slot
			// either way.
			if (!lowerIsBetter && attemptResults[i] > slots[i].bestResult
					|| lowerIsBetter && (attemptResults[i] < slots[i].bestResult) && attemptResults[i] != 0) {
				slots[i].bestResult = attemptResults[i];
				slots[i].score = attemptPoints[i];
			}
			attemptResults[i] = 0;
			attemptPoints[i] = 0;
		}
	}


	private static void setAttemptResult(int result, int points) {
		// points is clamped to zero. Writes go to the slot at currentIndex.
		if (points < 0) {
			points = 0;
		}
		attemptResults[currentIndex] = result;
		attemptPoints[currentIndex] = points;
	}


	/**
	 * Removes the "brokk" store and sets the entries that prepareMainMenu and quitGame set when
	 * the store is absent. Keep these three together.
	 */
	private static void deleteSave() {
		shortTable[379] = 2;
		setItemEntry(25, 3, 0);
		setItemEntry(26, 3, 0);
		deleteStore("brokk");
		resumingSave = false;
	}


	private static void nextEvent() {
		// Unloads the loaded event once, then clears the marker. A restored run
		// (resumingSave) keeps it.
		if (!resumingSave && loadedEvent != -1) {
			unloadEvent(loadedEvent);
			loadedEvent = -1;
		}
		currentEvent++;
		// gameType 1 ends after event 4 without entering event 5.
		if (gameType == 1 && currentEvent == 5) {
			return;
		}
		if (!resumingSave) {
			currentIndex = 0;
			attempts = 0;
			for (int i = 0; i < 6; i++) {
				slots[i].score = 0;
				slots[i].bestResult = 0;
				slotTargets[i] = 0;
				attemptResults[i] = 0;
				attemptPoints[i] = 0;
			}
		}
		lowerIsBetter = false;
		loadEvent(currentEvent);
		resetEvent(currentEvent, attempts == 0);
		loadedEvent = currentEvent;
	}


	private static void prepareMainMenu() {
		resetBadgeSlide();
		lastEvent = 0;
		if (readRecordStore("brokk") != null) {
			shortTable[379] = 0;
			setItemEntry(25, 3, 1);
			setItemEntry(26, 3, 1);
		}
		if (settings[5] > 0) {
			shortTable[511] = 0;
		}
		if (settings[5] > 1) {
			shortTable[515] = 0;
		}
		if (settings[5] > 2) {
			shortTable[519] = 0;
		}
		mainMenuReady = true;
	}


	private static void applyMenuDefaults(int menuId) {
		if (menuId == 11) {
			focusItem = gameType - 1;
		}
		if (menuId == 10) {
			focusItem = opponentLevel;
		}
		if (menuId == 14) {
			focusItem = lastEvent;
		}
		if (inGame) {
			shortTable[407] = 2;
		} else {
			shortTable[407] = 0;
		}
	}


	private static void runItemAction(int itemId) {
		// Item 7 wipes progress: slots, unlock level and the saved store.
		if (itemId == 7) {
			deleteSave();
			resetScoreTables();
			shortTable[511] = 1;
			shortTable[515] = 1;
			shortTable[519] = 2;
			settings[5] = 0;
			opponentLevel = 0;
			saveOptions();
		} else if (itemId == 13) {
			resumeRequested = true;
			quitGame();
		} else if (itemId == 0) {
			loadGame();
			resumingSave = true;
			resumeRequested = true;
		} else {
			if (menuStack[menuDepth] == 10) {
				opponentLevel = focusItem;
				int offset = 0;
				if (gameType == 1) {
					offset = 1;
				}
				// From menu 10 the chosen level becomes opponentLevel. gameType 1 then opens
				// menu 13, other difficulties menu 14.
				pushMenu(14 - offset);
				return;
			}
			if (itemId == 28) {
				if (gameType == 1) {
					currentEvent = 0;
				}
				resumeRequested = true;
			} else {
				if (itemId == 30) {
					pushMenu(17);
					return;
				}
				if (menuStack[menuDepth] == 14) {
					currentEvent = focusItem;
					lastEvent = currentEvent;
					if (gameType == 3) {
						opponentLevel = 0;
						resumeRequested = true;
					} else {
						pushMenu(13);
					}
				}
				if (menuStack[menuDepth] == 11) {
					// Items 25, 26 and 27 select gameType 1, 2 and 3. Only 3 resets the level
					// and goes straight to event choice.
					switch (itemId) {
						case 25:
							gameType = 1;
							pushMenu(10);
							break;
						case 26:
							gameType = 2;
							pushMenu(10);
							break;
						case 27:
							gameType = 3;
							opponentLevel = 0;
							pushMenu(14);
							break;
						default:
					}
				}
			}
		}
	}


	private static void enterCustomMenu(int menuId) {
		if (menuId == 12) {
			shownTable = 0;
			prepareScoreList();
		}
		if (menuId == 17) {
			initColorMenu();
		}
		if (menuId == 18) {
			startScroll();
		}
	}


	private static void drawCustomMenu(int menuId) {
		if (menuId == 12) {
			drawScoreList();
			drawSoftKeys(-1, 70);
		}
		if (menuId == 17) {
			drawColorMenu();
		}
		if (menuId == 18) {
			drawScroll();
		}
	}


	private static void handleCustomMenuKey(int keyIndex, int menuId) {
		if (menuId == 12) {
			handleScoreListKey(keyIndex);
		}
		if (menuId == 17) {
			handleColorMenuKey(keyIndex);
		}
		if (menuId == 18) {
			if (matchesKey(keyIndex, 13)) {
				activateItem(14, 1);
				resetKeys();
			}
		}
	}


	private static String getConfirmText(int itemId) {
		if (itemId == 25 || itemId == 26) {
			return labels[20];
		}
		if (itemId == 7) {
			return labels[21];
		}
		return null;
	}


	private static String formatValue(int value, boolean scaled) {
		if (scaled) {
			value /= 10;
		}
		String text = "";
		int divisor = 1000;
		while (divisor <= value) {
			divisor *= 10;
		}
		while (divisor > 1) {
			if (divisor == 100) {
				text = new StringBuffer().append(text).append('.').toString();
			}
			text = new StringBuffer().append(text).append((value / (divisor / 10)) % 10)
					.toString();
			divisor /= 10;
		}
		if (!scaled) {
			text = new StringBuffer().append(text).append('m').toString();
		}
		return text;
	}


	/**
	 * Insertion sort of slot indices 0..5 into slotOrder; slots[i] is the element being moved
	 * toward the front. Mode 1 puts non-zero times first, largest first, and zero times last. Mode
	 * 2 orders by bankedScore, largest first. In both, an equal key moves ahead, so a later index
	 * precedes an earlier one. Any other mode gives 5,4,3,2,1,0.
	 */
	private static void sortSlots(int mode) {
		for (int i = 0; i < 6; i++) {
			slotOrder[i] = (byte) i;
			for (int pos = i; pos > 0
					&& ((mode != 1
							|| slots[slotOrder[pos - 1]].bestResult <= slots[i].bestResult && slots[i].bestResult != 0
							|| slots[slotOrder[pos - 1]].bestResult == 0)
							&& (mode != 2
									|| slots[slotOrder[pos - 1]].bankedScore <= slots[i].bankedScore));
					pos--) {
				final byte tmp = slotOrder[pos - 1];
				slotOrder[pos - 1] = slotOrder[pos];
				slotOrder[pos] = tmp;
			}
		}
	}


	// Sine table scaled by 16384, built from a cosine recurrence in 1-degree steps.
	private static void buildSineTable() {
	      int[] cosines;
		if(sineTable != null) {
			return;
		}
		
		cosines = new int[360];
		long cosLast;
		// Seeds are cos(0°) and cos(1°) scaled by 2^30; >>14 brings cosines to a 65536 scale.
		long cosBeforeLast = 1073741824L;
		cosines[0] = (int)(cosBeforeLast>>14);
		cosLast = 1073578287L;
		cosines[1] = (int)(cosLast>>14);
		for(int i=2; i<90; i++) {
			long cosNext = ((cosLast * 2147156574L)>>30)-cosBeforeLast;
			cosines[i] = (int)(cosNext>>14);
			cosBeforeLast = cosLast;
			cosLast = cosNext;
		}
		cosines[90] = 0;
		for(int i=89; i>0; i--)
			cosines[90+i] = -cosines[90-i];
		cosines[180] = -65536;
		for(int i=179; i>0; i--)
			cosines[180+i] = cosines[180-i];
		sineTable = new short[360];
		for(int i=360; --i>=0;)
			sineTable[i] = (short)(cosines[(i + 270)%360]>>2);
	}


	// Draws the 128-wide screen as horizontal bands; each row's color is averaged
	// from the 16.16 gradient stops in trackPoints (y, rgb pairs), equal rows are filled together.
	private static void drawSkyGradient() {
		int row = trackPoints[0]>>16;
		int segmentEnd = row<<16;
		int r = 0;
		int g = 0;
		int b = 0;
		int rowStart = row<<16;
		int bandColor = -1;
		int bandTop = row;
bands:
		for(int zi=0; zi<trackPointCount; zi++) {
			int segmentStart = segmentEnd;
			segmentEnd = trackPoints[zi+zi];
			int stopColor = trackPoints[zi+zi+1];
			int red = stopColor>>16&0xff;
			int green = stopColor>>8&0xff;
			int blue = stopColor&0xff;
			for(;;) {
				// coverage is how much of the current pixel row (rowStart to rowStart+65536) the segment
				// segmentStart..segmentEnd covers; partly covered rows add each segment's color weighted by that
				// share.
				int coverage = 65536;
				if(segmentStart>rowStart)
					coverage -= segmentStart-rowStart;
				if(segmentEnd<rowStart+65536)
					coverage -= rowStart+65536-segmentEnd;
				if(coverage != 65536) {
					r += red*coverage;
					g += green*coverage;
					b += blue*coverage;
				}
				if(segmentEnd>=rowStart+65536) {
					int rowColor;
					if(coverage == 65536)
						rowColor = stopColor;
					else
						rowColor = (b>>16) + ((g>>8)&0xff00) + (r&0xff0000);
					if(rowColor != bandColor) {
						if(bandColor != -1) {
							graphics.setColor(bandColor);
							graphics.fillRect(0, bandTop, 128, row-bandTop);
						}
						bandTop = row;
						bandColor = rowColor;
					}
					if(row>=160)
						break bands;
					row++;
					rowStart += 65536;
					b = 0;
					g = 0;
					r = 0;
				}
				else
					break;
			}
		}
		graphics.setColor(bandColor);
		graphics.fillRect(0, bandTop, 128, row-bandTop);
	}


	// Square root of val<<8 by Newton iteration, stopping once a step is below 256.
	private static int fixedSqrt(int val) {
		int estimate = val;
		for(;;) {
			if(estimate==0)
				estimate = 1;
			int nextEstimate = (estimate+(val<<8)/estimate)>>1;
			if(estimate-nextEstimate<256&&nextEstimate-estimate<256)
				return nextEstimate;
			estimate = nextEstimate;
		}
	}


	private static String padNumber(int num, int minDigits) {
		String text = (new StringBuffer()).append(num).toString();
		for(; text.length()<minDigits; text = (new StringBuffer()).append("0").append(text).toString())
			;
		return text;
	}


	private static void drawBackdrop(int scrollPos, int floorY, boolean celebrating) {
		for(int si=0; si<20; si++) {
			int farOffset = noise(si+2349)+(playTime*(32+si*10)>>15);
			int farHeight = noise((si<<2)+5890+farOffset/512*20);
			drawSprite(115, 512+scrollPos-farOffset%512-20, floorY-farHeight%80-12, 40, 0);
		}

		int tile = -scrollPos/22;
		int parity = scrollPos/22;
		floorY -= 3;
		int col = -(scrollPos/22)+1;
		int x = scrollPos%22-22;
		for(;x<128;) {
			col++;
			
			int groundVariant = (gameType==3) ? 1 : 0;
			drawSprite(116+groundVariant, x, floorY, 36, 0);
	
			// Every other tile gets an extra sprite above it
			if((parity++&1)==0) {
				drawSprite(129, x+11, floorY-12, 33, 0);
				if(currentEvent==4 && gameType==1) {
					for(int gl=-1; gl<2; gl++)
						drawSprite(119, x+11+gl*3, floorY-12-12+2, 3, 0);
				}
			}
	
			if(gameType==3 && col==7)
				drawSprite(175, x+11, floorY-6, 33, 0);
	
			int variant = Math.abs(tile%3)*3;
			int shade = noise((playTime>>6)+tile)%5;
			if(shade>2)
				shade = 2;
			drawSprite(120+(variant+shade), x, floorY-12, 36, 0);
			tile++;
	
			drawSprite(118, x, floorY, 20, 0);
	
			x += 22;
		}

		// Runs at most once per 100 units of currentTime, lastFlashTime holding the last run. x is at least
		// 128 after the tile loop, so x-128-22 lands back on screen.
		if(celebrating&&currentTime-lastFlashTime>=100) {
			for(int au=0; au<2; au++)
				drawSprite(119, x+noise((playTime>>6)+au*19)%128-128-22, floorY-noise((playTime>>6)+au*19)%12, 3, 0);
			lastFlashTime = currentTime;
		}
	}


	private static void drawTapPrompts(int time, int y) {
		for(int bv=3; bv>=0; bv--) {
			if(hitHistory[bv]>time-300) {
				int drift = (time-hitHistory[bv])*19/300;
				drawSprite(142, -drift, y+drift, 6, 4);
			}
		}
		for(int bv=3; bv>=0; bv--) {
			if(hitHistory[4+bv]>time-300) {
				int drift = (time-hitHistory[4+bv])*19/300;
				drawSprite(142, 128+drift, y+drift, 10, 0);
			}
		}

		int promptDrop;
		// The side prompt sprites drop from 10 px above y to y over 250 units after lastHitTime.
		if(time-lastHitTime>250)
			promptDrop = 0;
		else
			promptDrop = 10-((time-lastHitTime)*10/250);
		if(nextSide==0) {
			drawSprite(141, 0, y-promptDrop, 6, 4);
			drawSprite(143, 3, y-promptDrop, 6, 0);
		}
		if(nextSide==1) {
			drawSprite(141, 128, y-promptDrop, 10, 0);
			drawSprite(144, 125, y-promptDrop, 10, 0);
		}

		if(time<lastMissTime+500) {
			int missDrop;
			if(time-lastMissTime>250)
				missDrop = 0;
			else
				missDrop = 10-((time-lastMissTime)*10/250);
			drawSprite(145, (nextSide==0) ? 119 : 9, y-missDrop, 3, 0);
		}
	}


	private static void registerTap(int time, boolean leftPressed, boolean rightPressed) {
		if(time<lastMissTime+500)
			return;
		// The first accepted call starts the run; stepSpeed moves nothing while runStartTime is
		// negative.
		if(runStartTime<0)
			runStartTime = time;
	    if((leftPressed&&nextSide==0)||(rightPressed&&nextSide==1)) {
	        int historyStart = (nextSide==0) ? 0 : 4;
	        for(int i=2; i>=0; i--)
	        	hitHistory[historyStart+i+1] = hitHistory[historyStart+i];
	        hitHistory[historyStart] = time;
	        runSpeed += 768000;
	        if(runSpeed>3072000)
	            runSpeed = 3072000;
	        lastHitTime = time;
	        
	    	boostTimer = 511;
	    	slowdownStart = -1;
	        // After a hit runSpeed lies between 1792000 and 3072000, so the sound index runs 12
	        // to 17.
	        playEffect(12+5*(runSpeed-1792000)/1280000, 128, 1);
	        nextSide = (nextRandom()&0x1FF)>>8;
	        
	    } else {
	    	runSpeed -= 1280000;
	        if(runSpeed<1024000)
	        	runSpeed = 1024000;
	        lastMissTime = time;
	        playEffect(18, 120, 1);
	        if(currentEvent==1) {
	            vibrate(300);
	        } else {
	            vibrate(150);
	        }
	    }
	}


	
	// Returns travel distance in fixed-point
	private static int stepSpeed(int time) {
		int travelDist;
		int speedReduce;
		travelDist = speedReduce = 0;
		if(runStartTime>=0) {
			if(boostTimer>0) {
				boostTimer -= frameDelta;
				// If the boost ends inside this step, slowdownStart is set back to the moment it
				// reached zero, scaling the overshoot from frameDelta to delta.
				if(boostTimer<=0)
					slowdownStart = time-(delta*-boostTimer)/frameDelta;
			}
			if(boostTimer<=0&&time>slowdownStart) {
				// Deceleration is 1280000 per 1000 time units, counted only after slowdownStart;
				// delta above 1677 would overflow 1280000*delta.
				if(time-delta>=slowdownStart)
					speedReduce = 1280000*delta/1000;
				else
					speedReduce = 1280000*(time-slowdownStart)/1000;
			}
			if(runSpeed-speedReduce<1024000) 
				speedReduce = runSpeed-1024000;
			// Distance uses the mean of start and end speed: runSpeed 2048000, delta 50 and full
			// deceleration give speedReduce 64000 and travel (2048000-32000)*50/1000 = 100800.
			travelDist = (runSpeed-(speedReduce>>1))*delta/1000;
			runSpeed -= speedReduce;
		}
		return travelDist;
	}


	private static void allocHitHistory() {
		hitHistory = new int[8];
	}


	private static void freeHitHistory() {
		hitHistory = null;
	}


	private static void resetRunUp() {
		// -512 keeps every history sprite hidden from time 0 on, since entries show only while
		// newer than time-300. allocHitHistory must run first.
		for(int i=0; i<8; i++)
			hitHistory[i] = -512;
		runSpeed = 1024000;
		nextSide = (nextRandom()&0x1FF)>>8;
		lastHitTime = 0;
		runStartTime = -1;
		boostTimer = 0;
		slowdownStart = 0;
		lastMissTime = -500;
	}


	private static void drawButton(int x, int y, boolean shaded) {
		if(shaded)
			graphics.setColor(0xCCCCCC);
		else
			graphics.setColor(0xFFFFFF);
		graphics.fillRect(x-47, y-17, 95, 17);
		drawSprite(168, x-1, y-1, 40, 0);
		drawSprite(168, x+47-1, y-1, 40, 0);
	}


	private static void drawTitleText(String text) {
		layoutTextBox(0, text, 8, 10, 112, 159-getFontHeight(1024)-5, 2, 2, 8, true);
	}


	private static void drawFrameBox() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
		graphics.setColor(0xE20A16);
		graphics.drawRect(panelX-1, panelY-1, panelWidth+1, panelHeight+1);
		graphics.drawRect(panelX-2, panelY-2, panelWidth+3, panelHeight+3);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(panelX-3, panelY-3, panelWidth+5, panelHeight+5);
		graphics.setColor(0x7f7f7f);
		drawTextRows(panelFont, panelTextX, panelTextY, panelFirstLine);
	}


	private static void drawTimerBar(int value, int opening, boolean isDistance) {
		opening = opening*65>>16;
		if(opening>0) {
			graphics.setColor(0xFFA900);
			graphics.fillRect(0, 9, 64-opening, 2);
			graphics.fillRect(64+opening, 9, 128-(64+opening), 2);
			graphics.setColor(0xFF0000);
			graphics.fillRect(0, 11, 64-opening, 2);
			graphics.fillRect(64+opening, 11, 128-(64+opening), 2);
		} else {
			graphics.setColor(0xFFA900);
			graphics.fillRect(0, 9, 128, 2);
			graphics.setColor(0xFF0000);
			graphics.fillRect(0, 11, 128, 2);
		}
		drawSprite(19+slots[currentIndex].iconIndex, 4-opening, 12, 36, 0);
		drawNumberText(formatValue(value, !isDistance), 124+opening, 12, 40);
	}


	private static void drawDivider(int yOffset, boolean whiteOnTop) {
		graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, whiteOnTop?yOffset:yOffset+1, 128);
		graphics.setColor(0xE20A16);
		drawHorizontalLine(0, whiteOnTop?yOffset+1:yOffset, 128);
	}


	private static void drawListRow(String label, int textColor, int iconSprite, int points, String rightLabel, int y) {
		int rowHeight = getFontHeight(0)*3>>1;
		
		graphics.setColor(0xE20A16);
		drawHorizontalLine(0, y, 128);
		y++;
		drawHorizontalLine(0, y+(rowHeight<<1)+1, 128);
		graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, y+(rowHeight<<1), 128);
		
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, y, 128, rowHeight);
		graphics.setColor(textColor);
		drawStyledText(0, label, 8, y+rowHeight-(getFontHeight(0)>>1), 36);
		y += rowHeight;
		
		graphics.setColor((screenId!=9&&screenId!=11) ? 0xFFA900 : 0xBFBFBF);
		graphics.fillRect(0, y, 128, rowHeight);
		int iconY = y+(rowHeight-((rowHeight-8)>>1));
		drawSprite(iconSprite, 8, iconY, 36, 0);
		if(points!=-1)
			drawNumberText(points+"p", 25, iconY, 36);
		if(rightLabel!=null)
			drawNumberText(rightLabel, 120, iconY, 40);
	}


	private static void drawHeader(int iconSprite, String title, boolean centered) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 22);
		if(iconSprite!=-1)
			drawSprite(iconSprite, 0, 0, 20, 0);
		if(title!=null) {
			graphics.setColor(0xFFFFFF);
			drawStyledText(1024, title, centered?64:124, (22-getFontHeight(0))>>1, centered?17:24);
		}
		graphics.setColor(0x7f7f7f);
		drawHorizontalLine(0, 19, 128);
		graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, 20, 128);
		graphics.setColor(screenId==9 ? 0xBFBFBF : 0xFFA900);
		drawHorizontalLine(0, 21, 128);
	}


	private static void drawIntroScene(int scroll, int heightOffset, boolean withSprites) {
		if(introSceneReady) {
			// drawSkyGradient and projectPoint read these globals, so the intro camera and
			// gradient are swapped in and all put back before returning.
			int savedCamX = cameraX;
			int savedCamY = cameraY;
			int savedCamZ = cameraZ;
			int savedCamAngle = cameraAngle;
			int[] savedPoints = trackPoints;
			int savedCount = trackPointCount;
			trackPoints = skyBands;
			trackPointCount = 19;
			cameraX = 0;
		    cameraY = 3000+heightOffset;
		    cameraZ = -2400;
		    cameraAngle = 6400;
		    drawSkyGradient();
			graphics.setColor(0xFFFFFF);
			for(int lineX=-7680-scroll%3840; lineX<7680; lineX += 3840) {
		        projectPoint(lineX, 0, 5888);
				int x0 = projectedXFixed>>8;
				int y0 = projectedYFixed>>8;
		        projectPoint(lineX, 0, 512);
				int x1 = projectedXFixed>>8;
				int y1 = projectedYFixed>>8;
				graphics.drawLine(x0, y0, x1-1, y1);
				graphics.drawLine(x0, y0, x1, y1);
				graphics.drawLine(x0, y0, x1+1, y1);
			}
			trackPoints = savedPoints;
			trackPointCount = savedCount;
			if(withSprites) {
				int depth = 3072;
				while(depth>768) {
					depth -= 768;
				    depth -= 128;
					projectPoint(Math.abs(noise(depth>>3)-scroll)%20000-10000, 0, depth+384);
					drawSprite(114, projectedXFixed>>8, projectedYFixed>>8, 33, 0);
				}
			}
			cameraX = savedCamX;
			cameraY = savedCamY;
			cameraZ = savedCamZ;
			cameraAngle = savedCamAngle;
		}
	}


	/**
	 * Returns startValue at step 0 and endValue at step == totalSteps; totalSteps must not be 0. (31, 103, 625,
	 * 1250) gives 67.
	 */
	private static int interpolate(int startValue, int endValue, int step, int totalSteps) {
		return (startValue*((totalSteps)-step)+endValue*step)/(totalSteps);
	}


	private static void replaceColor(int[] target, int findColor, int newColor) {
		int count = target.length;
		for(int i=1; i<count; i+=2) {
			if(target[i]==findColor)
				target[i] = newColor;
		}
	}


	private static void replaceColors(int[] target, int[] palette, int start, int paletteSize) {
		// palette holds paletteSize (find, replace) pairs from start, applied in order, so a later pair
		// can change a color an earlier one wrote.
		for(int i=start; i<start+paletteSize*2; i+=2)
			replaceColor(target, palette[i], palette[i+1]);
	}


	private static void resetTitle() {
		titleClock = 0;
		playEffect(0, 128, 1);
	}


	private static void drawTitleScreen() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 160);
		// Timeline in titleClock: static logo until 1150, then the intro, where slide-in runs
		// 1300-2100, spread 2800-4050, drop 4000-4500 and slide-out 7300-8100.
		if(titleClock<1150) {
			drawSprite(108, 64, 159-getFontHeight(1024)-4-10, 33, 0);
			drawSprite(109, 64, (159-getFontHeight(1024)-4-10)>>1, 3, 0);
		} else {
			int introTime = titleClock-1150;
			if(introTime<0) {
				introTime = 0;
			}
			drawIntroScene(introTime*introTime/1400, 0, true);
			int zoom = introTime-2800;
			if(zoom>1250) {
				zoom = 1250;
			}
			if(zoom<0)
				zoom = 0;
			int slide = introTime-1300;
			if(introTime>7300) {
				slide = introTime-7300;
			}
			if(slide>800) {
				slide = 800;
			}
			if(slide<0)
				slide = 0;
			int drop = introTime-4000;
			if(drop>500)
				drop = 500;
			if(drop<0)
				drop = 0;
			int logoWidth = interpolate(31, 103, zoom, 1250);
			int logoHeight = interpolate(25, 25, zoom, 1250);
			int logoX;
			if(introTime>7300) {
				logoX = interpolate(64-(logoWidth>>1), -logoWidth, slide, 800);
			} else {
				logoX = interpolate(128, 64-(logoWidth>>1), slide, 800);
			}
			int logoY = 80-(logoHeight>>1)-12;
			int firstX = logoX+interpolate(10, 10, drop, 500);
			int firstY = logoY+interpolate(9, 0, drop, 500);
			int secondX = logoX+interpolate(0, 0, zoom, 1250);
			int secondY = logoY+interpolate(7, 7, zoom, 1250);
			int thirdX = logoX+interpolate(8, 49, zoom, 1250);
			int thirdY = logoY+interpolate(7, 7, zoom, 1250);
			int lastX = logoX+interpolate(9, 81, zoom, 1250);
			int lastY = logoY+interpolate(3, 3, zoom, 1250);
			// The first three parts are clipped to the left of the last one
			setClipRegion(0, 0, lastX+11-2, 160);
			drawSprite(110, firstX, firstY, 20, 0);
			drawSprite(111, secondX, secondY, 20, 0);
			drawSprite(112, thirdX, thirdY, 20, 0);
			setClipRegion(0, 0, 128, 160);
			drawSprite(113, lastX, lastY, 20, 0);
		}
		if(titleClock>9250)
			instance.keyPressed(shortTable[4]-20);
		titleClock += frameDelta;
	}


	private static void waitForPaintIfDue() {
	    if(lastPaintWait>currentTime)
			lastPaintWait = currentTime-1000;
	    if(currentTime-lastPaintWait>100) {
	        waitForPaint();
			lastPaintWait = currentTime;
	    }
	}


	private static void drawLoading() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 160);
		// loadingDots is the dot count 0..3, stepping on frames where currentTime is a multiple of 3.
		if(currentTime%3==0)
			loadingDots++;
		if(loadingDots>3||loadingDots<0)
			loadingDots = 0;
		drawIntroScene(currentTime, 0, false);

		graphics.setColor(0xFFFFFF);
		outlineColor = 0;
		if(loadingDots==0) {
			drawStyledText(1024, labels[42], 64-(getTextWidth(0, labels[42])>>1), 80, 36);
			return;
		}
		if(loadingDots==1) {
			drawStyledText(1024, (new StringBuffer()).append(labels[42]).append('.').toString(), 64-(getTextWidth(0, labels[42])>>1), 80, 36);
			return;
		}
		if(loadingDots==2) {
			drawStyledText(1024, (new StringBuffer()).append(labels[42]).append("..").toString(), 64-(getTextWidth(0, labels[42])>>1), 80, 36);
			return;
		}
		if(loadingDots==3)
			drawStyledText(1024, (new StringBuffer()).append(labels[42]).append("...").toString(), 64-(getTextWidth(0, labels[42])>>1), 80, 36);
	}


	private static void resetBadgeSlide() {
		badgeSlideStart = -1;
	}


	private static void drawMenuScreen() {
	    graphics.setColor(0xFFFFFF);
	    graphics.fillRect(0, 0, 128, 160);
		if(menuStack[menuDepth]==18) {
			idle = false;
		}
	    if(!mainMenuReady&&dialogOpen) {return;}
	    String title;
	    if(menuStack[menuDepth]==0) {
	        title = null;
	    } else {
	        title = labels[menuTitle];
	    }
	    drawHeader(-1, title, true);

	    // Sprite slides in from the right during the first 700 ms
	    if(mainMenuReady && menuStack[menuDepth]==0) {
	        // badgeSlideStart -1 means the slide has not started; the first frame records its start.
	        if(badgeSlideStart<0)
	            badgeSlideStart = currentTime;
	        int slideTime = currentTime-badgeSlideStart;
	        int badgeX = 0;
	        if(slideTime<700) {
	            // At slideTime 0 the sprite sits 116 px right of center, at 350 it is 58, from 700 on
	            // 0.
	            badgeX = 103+interpolate(13, -103, slideTime, 700);
	        }
	        drawSprite(0, 64+badgeX, 0, 17, 0);
	    }

		if((!inGame || !playing && inGame)&&!dialogOpen&&!soundPromptActive&&(menuType==0||menuType==3)) {
			if(menuType==3 && nameMode==2) {
				graphics.setColor(0xFFA900);
			} else
				graphics.setColor(0xE20A16);
			graphics.fillRect(0, highlightY-1, 128, highlightY+getFontHeight(0)-highlightY+1);
		}

	    if(!dialogOpen||menuStack[menuDepth]!=0) {
	        graphics.setColor((screenId==9) ? 0xBFBFBF : 0xFFA900);
	    }

	    drawHorizontalLine(0, 159-getFontHeight(1024)-4, 128);
	    graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, 159-getFontHeight(1024)-4+1, 128);
	    graphics.setColor(0x7f7f7f);
		drawHorizontalLine(0, 159-getFontHeight(1024)-4+2, 128);
	    graphics.setColor(0xBFBFBF);
	    graphics.setColor(0xBFBFBF);
	    graphics.fillRect(0, 159-getFontHeight(1024)-4+3, 128, 160-(159-getFontHeight(1024)-4)-3);
	}


    private static void initColorMenu() {
        colorMenuRow = 0;
        colorMenuTop = 0;
        colorMenuVisibleRows = (159 - getFontHeight(1024) - 27) / getFontHeight(0);

        for (int i = 0; i < 6; i++) {
            // settings[6]==1 marks that settings[7..12] already hold chosen glyphs. Otherwise each
            // slot gets glyph i % 16, written back so saveOptions stores it.
            if (settings[6] == 1) {
                slots[i].iconIndex = settings[7 + i];
            } else {
                slots[i].iconIndex = i % 16;
                settings[7 + i] = (byte) (i % 16);
            }
        }
        settings[6] = 1;
        saveOptions();
    }


    private static void drawColorMenu() {
        drawMenuScreen();
        int spacing = getFontHeight(0) + 0;
        // Row 0 is the title and rows 1..6 are the six slots. colorMenuTop is the first row shown,
        // and the y bound stops drawing after colorMenuVisibleRows rows.
        for (int i = colorMenuTop, y = 27; y <= 159 - getFontHeight(1024) - (getFontHeight(0) + 0) && i < 7; y += getFontHeight(0), i++) {
            if (i == colorMenuRow) {
                graphics.setColor(0xe20a16);
                graphics.fillRect(0, y, 128, getFontHeight(0));
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0x7f7f7f);
            }

            if (i == 0) {
                drawStyledText(0, labels[12], 64, y, 17);
            } else {
                if (i > playerCount && i != colorMenuRow) {
                    graphics.setColor(0xbfbfbf);
                }
                drawStyledText(0, playerNames[i - 1], 4, y, 20);
                drawSprite(19 + slots[i - 1].iconIndex, 116, y + (spacing >> 1), 10, 0);
                if (i == colorMenuRow) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(0x7f7f7f);
                }
                drawStyledText(0, "<", 101, y, 24);
                drawStyledText(0, ">", 119, y, 20);
            }
        }
        drawSoftKeys(colorMenuRow == 0 ? 59 : -1, 70);
        if (colorMenuVisibleRows < 6) {
            // Arrows appear only when the seven rows do not all fit. The up arrow shows while the
            // first row is out of view, the down arrow until the last row is in view.
            drawVerticalArrows(colorMenuTop > 0, colorMenuTop < 7 - colorMenuVisibleRows);
        }
    }


    private static void handleColorMenuKey(int keys) {
        if (matchesKey(keys, 131100)) {
            colorMenuRow++;
            if (colorMenuRow == 7) {
                colorMenuRow = 0;
                colorMenuTop = 0;
            } else {
                // Keeps the selection on the last visible row; e.g. with colorMenuVisibleRows 5, selecting
                // row 5 sets colorMenuTop 1 so rows 1..5 show.
                if (colorMenuRow >= colorMenuVisibleRows) {
                    colorMenuTop = colorMenuRow - colorMenuVisibleRows + 1;
                }
            }
        }
        if (matchesKey(keys, 13)) {
            popMenu();
            return;
        }
        if (colorMenuRow == 0 && (matchesKey(keys, 14) || matchesKey(keys, 196627))) {
            saveOptions();
            activateItem(28, 1);
            return;
        }
        if (matchesKey(keys, 131098)) {
            colorMenuRow--;
            if (colorMenuRow < 0) {
                colorMenuRow = 6;
                if (colorMenuRow >= colorMenuVisibleRows) {
                    colorMenuTop = colorMenuRow - colorMenuVisibleRows + 1;
                }
            } else {
                if (colorMenuTop == colorMenuRow + 1) {
                    colorMenuTop--;
                }
            }
        }
        // Left and right cycle the glyph within 0..15 with wrap-around. The choice is mirrored
        // into settings[7 + slot] so it is kept with the options.
        if (colorMenuRow > 0 && colorMenuRow < 7) {
            int glyph = slots[colorMenuRow - 1].iconIndex;
            if (matchesKey(keys, 131094)) {
                glyph--;
                if (glyph < 0) {
                    glyph += 16;
                }
            }
            if (matchesKey(keys, 131096)) {
                glyph++;
                if (glyph == 16) {
                    glyph -= 16;
                }
            }
            slots[colorMenuRow - 1].iconIndex = glyph;
            settings[7 + colorMenuRow - 1] = (byte) glyph;
        }
    }


    private static void startScroll() {
        wrapText(0, labels[81], 120, 160 + (getFontHeight(0) << 1), true);
        firstScrollLine = 0;
        scrollOffset = -getFontHeight(0) << 16;
        scrollFinished = false;
    }


    private static void drawScroll() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        drawIntroScene(currentTime, 0, false);
        graphics.setColor(0x7f7f7f);
        drawTextRows(0, 4, 160 - (scrollOffset >> 16), firstScrollLine);
        drawSoftKeys(-1, 70);

        // scrollOffset is 16.16 fixed point, so frameDelta*1024 scrolls frameDelta/64 pixels per
        // frame; e.g. frameDelta 64 moves one pixel.
        scrollOffset += frameDelta * 1024;
        if (!scrollFinished && (scrollOffset >> 16) >= 160 + getFontHeight(0)) {
            firstScrollLine++;
            if (firstScrollLine >= lineCount) {
                scrollFinished = true;
                scrollEndTime = currentTime;
            }
            scrollOffset -= getFontHeight(0) << 16;
        }

        // After the last row has scrolled in, the screen waits 1000 units of currentTime before
        // leaving.
        if (scrollFinished && currentTime - scrollEndTime >= 1000) {
            activateItem(14, 1);
        }
    }


    private static void enterScreen() {
        if (screenId == 13 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 10 || screenId == 11) {
            prepareScoreList();
        }

        if (screenId == 15) {
            layoutTextBox(0, labels[opponentLevel >= 3 ? 95 : 92 + opponentLevel], 4, 27, 120, 159 - getFontHeight(1024) - 27, 4, 5, 8, true);
        }

        if (screenId == 1) {
            final String eventName = labels[82 + currentEvent];
            final String recordHolder = scoreTexts[0];
            // The event 1 result is negated before formatting.
            final String recordText = currentEvent == 1 ? formatValue(-scoreValues[0], true) : formatValue(scoreValues[0], false);
            final String dateText;
            int recordTime;
            splitTimestamp(recordTime = scoreValues[30]);
            // time zone offset in seconds, computed once
            if (timeZoneOffset == -1) {
                timeZoneOffset = TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1, clockDaySeconds * 1000) / 1000;
            }

            splitTimestamp(recordTime + timeZoneOffset);

            dateText = formatTime(labels[25]);

            layoutTextBox(0, replacePlaceholders(labels[82], new String[] {eventName, recordText, recordHolder, dateText}), 4, 27, 120, 159 - getFontHeight(1024) - 27, 4, 5, 8, true);
            playEffect(1, 128, 1);
        }

        if (screenId == 2) {
            layoutTextBox(0, labels[52 + currentEvent - 1], 4, 27, 120, 159 - getFontHeight(1024) - 27, 4, 5, 8, true);
        }

        if (screenId == 3) {
            // volumeBeforeFade keeps the saved volume level from settings[3]. fadeDone false means the
            // volume has not been restored since a fade began.
            volumeBeforeFade = settings[3];
            fadeDone = false;
            stopMusic();
            final int soundVariant = nextRandom() % 3;
            // At gameType 3 no effect is played.
            if (gameType != 3) {
                playEffect(6 + soundVariant, 128, 1);
            }

            drawTitleText(
                    currentEvent == 1
                    ? replacePlaceholder(labels[89], slots[currentIndex].label, 1)
                    : replacePlaceholder(replacePlaceholder(labels[88], slots[currentIndex].label, 1), Integer.toString(attempts + 1), 2)
            );
        }

        if (screenId == 6) {
            drawTitleText(labels[73]);
        }

        if (screenId == 4) {
            fadeStartTime = currentTime;
        }

        if (screenId == 5) {
            if (!fadeDone) {
                setVolume((byte) volumeBeforeFade);
                fadeDone = true;
            }
            playEffect(2, 128, 1);
        }

        if (screenId == 13 && !resumingSave) {
            if (++attempts == 3) {
                changeScreen(7);
                playEffect(3, 128, 1);
            } else {
                resetThrow(1);
                resetEvent(currentEvent, false);
                currentIndex = 0;
            }
        }
    }


    private static void drawMenuPanel(int iconSprite, int titleLabel) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        drawHeader(iconSprite, labels[titleLabel], false);

        graphics.setColor(0x7f7f7f);
        drawTextRows(panelFont, panelTextX, panelTextY, panelFirstLine);

        if (pageCount > 1) {
            drawVerticalArrows(firstScrollLine > 0, firstScrollLine < textMaxScroll);
        }

        graphics.setColor(screenId == 9 ? 0xbfbfbf : 0xffa900);
        drawHorizontalLine(0, 159 - getFontHeight(1024) - 4, 128);
        graphics.setColor(0xffffff);
        drawHorizontalLine(0, 159 - getFontHeight(1024) - 4 + 1, 128);
        graphics.setColor(0x7f7f7f);
        drawHorizontalLine(0, 159 - getFontHeight(1024) - 4 + 2, 128);
        graphics.setColor(0xbfbfbf);

        // soft key bar
        graphics.setColor(0xbfbfbf);
        graphics.fillRect(0, 159 - getFontHeight(1024) - 4 + 3, 128, 160 - (159 - getFontHeight(1024) - 4) - 3);
    }


    private static void drawEventIntro() {
        drawMenuPanel(14 + currentEvent, 47 + currentEvent);
    }


    private static void drawHowToPlay() {
        drawMenuPanel(14 + currentEvent, 69);
    }


    private static void drawUnlockMessage() {
        drawMenuPanel(14 + currentEvent, 90);
    }


    private static void drawRoundStandings() {
        drawScoreList();
    }


    private static void drawNextPlayer() {
        drawFrameBox();
    }


    private static void drawAttemptResult() {
        drawDivider(0, true);
        drawListRow(slots[currentIndex].label, slots[currentIndex].isComputer ? 0xbfbfbf : 0x7f7f7f, 19 + slots[currentIndex].iconIndex, attemptPoints[currentIndex], statusText, 2);
        drawDivider(2 + ((getFontHeight(0) * 3 >> 1) * 2 + 3), false);
    }


    private static void loadEvent(int event) {
        // Events 1..4 select the per-event routine; any other value does nothing.
        switch (event) {
            case 1:
                loadSprint();
                break;
            case 2:
                loadHammer();
                break;
            case 3:
                loadTripleJump();
                break;
            case 4:
                loadJavelin();
        }
    }


    private static void resetEvent(int event, boolean fresh) {
        // Every event reset draws a new attemptSeed and clears statusText.
        attemptSeed = nextRandom();
        statusText = null;
        switch (event) {
            case 1:
                resetSprint();
                break;
            case 2:
                resetHammer(fresh);
                break;
            case 3:
                resetTripleJump();
                break;
            case 4:
                resetJavelin(fresh);
        }
    }


    private static void unloadEvent(int event) {
        switch (event) {
            case 1:
                unloadSprint();
                break;
            case 2:
                unloadHammer();
                break;
            case 3:
                unloadTripleJump();
                break;
            case 4:
                unloadJavelin();
        }
    }


    private static void updateEvent(int event) {
        // fade the volume down over 1600 ms
        if (screenId == 4 && !fadeDone) {
            int volume;
            // After 1600 ms the music stops and the saved level is set back, so later sounds are
            // not left muted. fadeDone marks the fade as done.
            if (currentTime - fadeStartTime > 1600) {
                stopMusic();
                setVolume((byte) volumeBeforeFade);
                fadeDone = true;
            } else if (settings[3] == 0) {
                fadeDone = true;
            } else {
                // This is a linear fade from volumeBeforeFade to 0; e.g. volumeBeforeFade 100 after 800 ms gives
                // 100 - 800*100/1600 = 50.
                volume = volumeBeforeFade - ((currentTime - fadeStartTime) * volumeBeforeFade) / 1600;
                if (volume < 0) {
                    volume = 0;
                    fadeDone = true;
                }
                setVolume((byte) volume);
            }
        }

        switch (event) {
            case 1:
                updateRace();
                break;
            case 2:
                updateHammer();
                break;
            case 3:
                updateTripleJump();
                break;
            case 4:
                updateJavelin();
        }
    }


    private static void drawEvent(int event) {
        switch (event) {
            case 1:
                drawSprint();
                break;
            case 2:
                drawHammer();
                break;
            case 3:
                drawTripleJump();
                break;
            case 4:
                drawJavelin();
                break;
        }
        if (screenId == 6) {
            drawFrameBox();
        }
    }


    private static void handleEventKey(int keys) {
        if (screenId == 4 && !fadeDone) {
            stopMusic();
            setVolume((byte) volumeBeforeFade);
            fadeDone = true;
        }
        switch (currentEvent) {
            case 1:
                handleRaceKey(keys);
                break;
            case 2:
                handleHammerKey(keys);
                break;
            case 3:
                handleTripleJumpKey(keys);
                break;
            case 4:
                handleJavelinKey(keys);
                break;
        }
    }


    private static void advanceStep() {
        int nextScreen = 3;
        // When all players are done, event 1 goes to state 7. Other events go to state 13,
        // restarting from the first player when there are six players, and otherwise finishing
        // with state 14.
        if (++currentIndex == playerCount) {
            if (currentEvent == 1) {
                currentIndex = 0;
                nextScreen = 7;
            } else {
                nextScreen = 13;
                if (playerCount == 6) {
                    currentIndex = 0;
                } else {
                    entriesPending = true;
                    nextScreen = 14;
                }
            }
        }
        if (nextScreen == 3 || nextScreen == 13) {
            resetEvent(currentEvent, attempts == 0);
        }
        changeScreen(nextScreen);
    }


    private static void initSkyBands() {
        baseYLine = Integer.MIN_VALUE;
        baseTablePointer = accumulatedTime;
        skyBands = new int[9 * 4 + 2];
        cameraX = 0;
        cameraY = 3000;
        cameraZ = -2600;
        cameraAngle = 6400;
        for (int i = 0; i < 9; i++) {
            // Band depth steps down by 896 from 6656: 6656, 5760, 4864 and so on. The colour
            // weight is depth*256/6656, e.g. 221 for i=1.
            int depth = 6656 - (i * 3 << 8) - (i << 7);
            projectPoint(0, 0, depth);
            skyBands[i << 2] = projectedYFixed << 8;
            skyBands[(i << 2) + 1] = blendColor(0xacacac, 0xffffff, (depth << 8) / 6656);
            projectPoint(0, 0, depth - 128);
            skyBands[(i << 2) + 2] = projectedYFixed << 8;
            skyBands[(i << 2) + 3] = 0xffffff;
        }
        skyBands[32] = 0xa00000;
        skyBands[33] = 0xacacac;
    }


    private static void loadPodium() {
        newRecord = false;
        introDone = false;
        loadSpriteGroup(9);
        trackPoints = loadIntArray(0, 734, 344, (int[]) null);
        // trackPoints holds pairs. trackPointCount is the pair count, and trackDepths copies the first
        // value of each pair.
        pointCount = trackPointCount = trackPoints.length / 2;
        trackDepths = new int[trackPointCount];
        for (int i = 0; i < trackPointCount; i++) {
            trackDepths[i] = trackPoints[i << 1];
        }
        raceState = 0;
        // slotOrder[0..2] hold the slot indices of first, second and third place. They are
        // shown with the labels "1", "2", "3" and on the podium.
        controlMode = slotOrder[0];
        tiltTarget = slotOrder[1];
        bonusLevel = slotOrder[2];
    }


    private static void unloadPodium() {
        unloadSpriteGroup(9);
        trackDepths = trackPoints = null;
    }


    private static void updatePodium() {
        // raceState advances by delta on every call, and each phase below is keyed to it.
        // All layout values are reset first, so a phase only sets what differs from the default.
        raceState += delta;
        cameraX = 0;
        cameraY = 2304;
        cameraZ = 2304;
        cameraAngle = 3328;
        slopeStart = 0;
        exitTime = 0;
        raceClock = 0;
        bestTime = 0;
        startAngle = 0;
        position = 0;
        bonusTotal = 1;
        landingAngle = 1;
        speed = 1;
        boostTime = 177;
        physicsTime = 177;
        distanceTravelled = 177;
        barHeight = -1;
        if (raceState < 1000) {
            cameraX = 0;
            cameraY = 1536;
            cameraZ = 2304;
            cameraAngle = 3328;
            barHeight = 18;
            return;
        }
        if (raceState < 3000) {
            int ease = ((raceState - 1000) << 10) / 2000;
            // Runs ease (0..1024) through sineTable from 90 to 270 degrees so the motion eases in and
            // out. If the table spans ±0x4000, the result again runs from 0 at the start to 1024
            // at the end.
            ease = (0x8000 - (sineTable[((ease * 180 >> 10) + 90) % 360] + 0x4000)) >> 5;
            cameraX = 0;
            cameraY = 1536 + ((ease * 768) >> 10);
            cameraZ = 2304;
            cameraAngle = 3328;
            // The bar shrinks twice as fast as ease grows. It reaches 0 at ease=512 and goes negative
            // after that, and drawPodiumScene then skips it.
            barHeight = 18 - ((ease * 18) >> 9);
            return;
        }
        if (raceState < 5000) {
            if (!introDone) {
                projectPoint(0, 0, 6864);
                introDone = true;
            }
            return;
        }
        // the podium figures rise in turn: third, second, first
        if (raceState < 8000) {
            int riseTime = raceState - 5000;
            if (riseTime >= 200) {
                if (riseTime < 1200) {
                    bestTime = trajectory(((riseTime - 200) * 1000) / 1000, 19, 1);
                    if (riseTime > 700) {
                        bonusTotal = 0;
                    }
                } else {
                    bestTime = 1;
                    bonusTotal = 0;
                }
            }
            return;
        }
        if (raceState < 11000) {
            bestTime = 1;
            bonusTotal = 0;
            int riseTime = raceState - 8000;
            if (riseTime >= 200) {
                if (riseTime < 1200) {
                    startAngle = trajectory(((riseTime - 200) * 1000) / 1000, 23, 5);
                    if (riseTime > 700) {
                        landingAngle = 0;
                    }
                } else {
                    startAngle = 5;
                    landingAngle = 0;
                }
            }
            return;
        }
        if (raceState < 14000) {
            bestTime = 1;
            bonusTotal = 0;
            startAngle = 5;
            landingAngle = 0;
            int riseTime = raceState - 11000;
            if (riseTime >= 200) {
                if (riseTime < 1200) {
                    position = trajectory(((riseTime - 200) * 1000) / 1000, 27, 9);
                    if (riseTime > 700) {
                        speed = 0;
                    }
                } else {
                    position = 9;
                    speed = 0;
                }
            }
            return;
        }
        bestTime = 1;
        bonusTotal = 0;
        startAngle = 5;
        landingAngle = 0;
        position = 9;
        speed = 0;
        if (raceState < 17000) {
            return;
        }
        if (raceState >= 17400) {
            if (!newRecord) {
                newRecord = true;
            }
            // the winner jumps periodically
            if ((raceState - 17400) % 1930 > 930) {
                position = 9 + trajectory((raceState - 17400) % 1930 - 930, 18, 0);
            }
            if (raceState > 32000) {
                changeScreen(11);
            }
        }
    }


    private static void drawPodium() {
        updatePodium();
        projectPoint(0, 0, 6400);
        baseX = projectedXFixed >> 8;
        finishLine = projectedYFixed >> 8;
        drawPodiumScene();

        // This amounts to raceState >= 5000. Each place's caption shows for the first 2600 units
        // of its 3000-unit rise phase, third place first.
        if (raceState >= 1000 && raceState >= 3000 && raceState >= 5000) {
            if (raceState < 8000) {
                if (raceState - 5000 < 2600) {
                    drawListRow(replacePlaceholders(labels[58], new String[]{"3", slots[bonusLevel].label}), 0x7f7f7f, 19 + slots[bonusLevel].iconIndex, slots[bonusLevel].bankedScore, null, 0);
                    drawDivider((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
                }
                return;
            }

            if (raceState < 11000) {
                if (raceState - 8000 < 2600) {
                    drawListRow(replacePlaceholders(labels[58], new String[]{"2", slots[tiltTarget].label}), 0x7f7f7f, 19 + slots[tiltTarget].iconIndex, slots[tiltTarget].bankedScore, null, 0);
                    drawDivider((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
                }
                return;
            }

            if (raceState < 14000 && raceState - 11000 < 2600) {
                drawListRow(replacePlaceholders(labels[58], new String[]{"1", slots[controlMode].label}), 0x7f7f7f, 19 + slots[controlMode].iconIndex, slots[controlMode].bankedScore, null, 0);
                drawDivider((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
            }
        }
    }


    private static void drawPodiumScene() {
        projectPoints(trackDepths, trackPoints);
        graphics.setColor(0);
        graphics.fillRect(0, (trackPoints[0] >> 16) - 160, 128, 160);

        drawSkyGradient();
        projectPoint(0, 0, 23552);

        if (trackPoints[0] >> 16 > 0) {
            drawBackdrop(projectedXFixed >> 8, (trackPoints[0] >> 16) + 1, true);
        }

        for (int i = 0; i < 4; i++) {
            // x scrolls with currentTime at a speed set by i and wraps over 192 pixels. The sprite
            // alternates between 157 and 156 every 256 units.
            int x = 160 - ((noise(i + 100) + ((40 + (i << 2)) * currentTime >> 12)) % 192);
            projectPoint(0, 0, 22528);
            drawSprite(157 - ((((i * 69 + currentTime) >> 8) & 1) == 0 ? 1 : 0), x, projectedYFixed >> 8, 33, 0);
        }

        projectPoint(0, 0, 17920);
        // altitude is shifted in place, so the loop below reads it as pixels until the next
        // projectPoint.
        projectedYFixed >>= 8;
        // Sprite 160 pairs are set 20 to 62 pixels either side of centre in 6-pixel steps,
        // jittered by noise(...) % 2.
        for (int i = 20; i < 64; i += 6) {
            drawSprite(160, 64 - i - (noise(-i) % 2), projectedYFixed, 40, 0);
            drawSprite(160, 64 + i + (noise(i) % 2), projectedYFixed, 36, 0);
        }

        projectPoint(0, 0, 6864);
        final int incr = 3;
        int sideX = (projectedX - 25 - 12) >> 1;
        for (int i = -1; i < 2; i++) {
            drawSprite(178, sideX - i * incr, projectedY, 33, 0);
        }
        for (int i = -1; i < 2; i++) {
            drawSprite(178, 128 - sideX + i * incr, projectedY, 33, 0);
        }
        drawPodiumFigures(1);
        drawPodiumBlocks();
        drawPodiumFigures(0);

        projectPoint(0, 0, 5248);
        drawButton(-13, projectedYFixed >> 8, false);
        drawButton(141, projectedYFixed >> 8, false);

        if (barHeight >= 0) {
            for (int i = -11; i < 128; i += 35) {
                drawSprite(159, i, 160 - barHeight, 20, 0);
            }
        }
    }


    private static void drawPodiumFigures(int layer) {
        if (landingAngle == layer) {
            if (layer == 0) {
                drawSprite(182, baseX - 25, finishLine - 3 - 8 - 3, 3, 0);
            }
            drawSprite(physicsTime, baseX - 25 + exitTime, finishLine - 3 - 4 - startAngle, 33, 0);
        }

        if (speed == layer) {
            if (layer == 0) {
                drawSprite(182, baseX, finishLine - 3 - 12 - 3, 3, 0);
            }
            drawSprite(distanceTravelled, baseX + raceClock, finishLine - 3 - 4 - position, 33, 0);
        }

        if (bonusTotal == layer) {
            if (layer == 0) {
                drawSprite(182, baseX + 25, finishLine - 3 - 4 - 3, 3, 0);
            }
            drawSprite(boostTime, baseX + 25 + slopeStart, finishLine - 3 - 4 - bestTime, 33, 0);
        }
    }


    private static void drawPodiumBlocks() {
        drawSprite(179, baseX - 25 - 12, finishLine - 3, 20, 0);
        drawSprite(180, baseX - 25 - 12, finishLine - 3 - 4, 20, 0);
        drawSprite(180, baseX - 25 - 12, finishLine - 3 - 8, 20, 0);
        drawSprite(181, baseX - 25 - 12, finishLine - 3 - 8 - 6, 20, 0);
        drawSprite(19 + slots[tiltTarget].iconIndex, baseX - 25, finishLine - 3 - 8 + 1, 17, 0);

        drawSprite(179, baseX - 12, finishLine - 3, 20, 0);
        drawSprite(180, baseX - 12, finishLine - 3 - 4, 20, 0);
        drawSprite(180, baseX - 12, finishLine - 3 - 8, 20, 0);
        drawSprite(180, baseX - 12, finishLine - 3 - 12, 20, 0);
        drawSprite(181, baseX - 12, finishLine - 3 - 12 - 6, 20, 0);
        drawSprite(19 + slots[controlMode].iconIndex, baseX, finishLine - 3 - 12 + 1, 17, 0);

        drawSprite(179, baseX - 12 + 25, finishLine - 3, 20, 0);
        drawSprite(180, baseX - 12 + 25, finishLine - 3 - 4, 20, 0);
        drawSprite(181, baseX - 12 + 25, finishLine - 3 - 4 - 6, 20, 0);
        drawSprite(19 + slots[bonusLevel].iconIndex, baseX + 25, finishLine - 3 - 4 + 1, 17, 0);
    }


	private static int trajectory(int time, int start, int end)
	{
		int root = fixedSqrt((start * start - start * end) << 8);
		return (((end - 2 * start << 8) - 2 * root) * (time * time / 1000)
				   + 2 * ((start << 8) + root) * time) / 1000 >> 8;
	}


	// projects the heights in source into screen rows stored at every second slot of target
	private static void projectPoints(int[] source, int[] target)
	{
		updateTrig();
		int baseY = cameraY << 4;
		int baseZ = cameraZ << 4;
		int dy = -cameraY;
		for (int i = 0; i < pointCount; i++)
		{
			int dz = source[i] - cameraZ;
			int ry = (dy * cameraCos + dz * cameraSin >> 8) + baseY;
			int rz = (-dy * cameraSin + dz * cameraCos >> 8) + baseZ;
			if ((rz - baseZ >> 6) > 0)
			{
				target[(i << 1)] = 5242880 - ((ry - baseY) << 10) / (rz - baseZ >> 6) * 160;
			}
			else
			{
				target[(i << 1)] = 20971520;
			}
		}
	}


	private static void projectPoint(int x, int y, int z)
	{
		updateTrig();
		int baseX = cameraX << 4;
		int baseY = cameraY << 4;
		int baseZ = cameraZ << 4;
		int dy = y - cameraY;
		int dz = z - cameraZ;
		x <<= 4;
		int ry = ((dy * cameraCos + dz * cameraSin) >> 8) + baseY;
		int rz = ((-dy * cameraSin + dz * cameraCos) >> 8) + baseZ;
		if ((rz - baseZ) > 0)
		{
			projectedXFixed = (16384 + (x - baseX << 8) / (rz - baseZ) * 160);
			projectedYFixed = (20480 - ((ry - baseY) << 8) / (rz - baseZ) * 160);
		}
		else
		{
			projectedXFixed = 65536;
			projectedYFixed = 81920;
		}
		projectedX = (projectedXFixed >> 8);
		projectedY = (projectedYFixed >> 8);
	}


	private static void updateTrig()
	{
		if ((cacheCamX != cameraX) || (cacheCamY != cameraY) || (cacheCamZ != cameraZ) || (cacheAngle != cameraAngle))
		{
			int degrees = ((cameraAngle >> 8) + 360) % 360;
			int upperWeight = cameraAngle & 0xFF;
			int lowerWeight = 256 - upperWeight;

			// interpolate between whole degrees using the fractional part of the angle
			cameraCos = ((sineTable[((degrees + 90) % 360)] * lowerWeight + sineTable[((degrees + 91) % 360)] * upperWeight) >> 10);
			// Table entries are scaled by 16384 and lowerWeight + upperWeight = 256, so after >>10
			// these are scaled by 4096. A delta times them >>8 comes out 16 times larger, which
			// matches the <<4 on the camera base values.
			cameraSin = ((sineTable[degrees] * lowerWeight + sineTable[((degrees + 1) % 360)] * upperWeight) >> 10);

			cacheCamX = cameraX;
			cacheCamY = cameraY;
			cacheCamZ = cameraZ;
			cacheAngle = cameraAngle;
		}
	}


	private static int projectRow(int paramInt1, int paramInt2)
	{
		int dz = paramInt2 - cameraZ;
		paramInt2 = paramInt1 - cameraY;
		if ((paramInt1 = (-paramInt2 * cameraSin + dz * cameraCos) >> 8) > 0)
		{
			return 80 - ((paramInt2 * cameraCos + dz * cameraSin) >> 8) * 160 / paramInt1;
		}
		return 320;
	}


	private static int projectColumn(int x, int z)
	{
		int depth;
		z -= cameraZ;
		if ((depth = (cameraY * cameraSin + z * cameraCos) >> 8) > 0)
		{
			return 16384 + (x - cameraX << 12) / depth * 160 >> 8;
		}
		return 256;
	}


	// draws a sprite rotated by angle as vertical strips, merging columns that land on the same row
	private static void drawRotatedSprite(int sprite, int x, int y, int angle)
	{
		int spriteWidth = getSpriteWidth(sprite);
		short cos = sineTable[(angle + 90) % 360];
		int sin = -sineTable[(angle + 180) % 360];
		int span = spriteWidth * (cos < 0 ? -cos : cos) >> 14;
		int left = x + (1 - span >> 1);
		int right = x + (span - 1 >> 1);
		if (left >= right) return;

		int slope = (sin << 14) / cos;
		int step = 268435456 / cos;
		int runY;
		int nextY = runY = (left - x) * slope + 8192 + (y << 14);
		int runU;
		int nextU = runU = (left - x) * step + 8192 + (spriteWidth << 13);
		int runStart = left;
		int column = left;

		while (true)
		{
			nextY += slope;
			column++;
			nextU += step;
			if ((nextY >> 14) == (runY >> 14) && step >= 0 && column <= right) continue;

			drawSpriteRegion(sprite, runStart, (runY >> 14) - 0, 20, column - runStart, getSpriteHeight(sprite), runU >> 14, 0);

			if (column > right) return;
			runY = nextY;
			runStart = column;
			runU = nextU;
		}
	}


	private static int easeOut(int from, int to, int elapsed, int duration)
	{
		// The progress handed to lerp is duration * sin(90 degrees * elapsed / duration), so it
		// starts fast and flattens. For example, elapsed = duration/2 gives about 0.707 * duration.
		// duration must not be zero.
		return interpolate(from, to, sineTable[(elapsed * 90 / duration % 360)] * duration >> 14, duration);
	}


	private static void resetThrow(int distance)
	{
		if (previousDistance > 0) {
			startDistance = previousDistance;
		} else {
			startDistance = (distance - 1000);
		}

		throwMeters = (distance / 100);
		throwDistance = distance;
		previousDistance = distance;

		throwPhase = 0;
		phaseTime = 0;
		viewDistance = 0;
		throwDone = false;
		landed = false;
		// -1 marks takeoff as unsettled; handleThrowKey acts on it only while it is negative.
		boostPower = -1;
		newRecord = false;
		boostReady = false;
	}


	private static void startThrow(int distance)
	{
		resetThrow(distance);

		throwPhase = 1;
	}


	private static int flightDuration(int meters)
	{
		// The ternary binds loosest, so in event 4 the factor is (10 - degrees past 360) >> 1. For
		// example, startAngle = 92160 (360 << 8) gives meters * 5; other events give meters * 30.
		// Callers divide by the result, so it must stay above zero.
		return meters * ((currentEvent != 4) ? 30 : 10 - ((startAngle - 92160) >> 8) >> 1);
	}


	private static void drawShadow(int x, int y)
	{
		// The weight is 256 on the ground row 120 and falls by 256 every 160 rows above it.
		int weight = 256 - (120 - y) * 256 / 160;
		if (weight < 0) weight = 0;
		if (weight > 256) weight = 256;

		int color = blendColor(8901888, 6924544, weight);

		graphics.setColor(color);
		graphics.fillArc(x - 4, 120, 8, 4, 0, 360);
	}


	private static void drawHammerFlight()
	{
		graphics.setColor(0);

		int bend = noise((currentTime >> 6)) % 200 - 50;
		int bendStep = noise((currentTime + 1000 >> 6) + 1000) % 200 - 50;

		int f = phaseTime - noise(attemptSeed) % 1000;

		if (f < 0) f = 0;
		if (f > 2300) f = 2300;

		int power = boostPower >= 0 ? boostPower : 0;

		// power * 3276 peaks at 16380 for power 5, about 64 << 8, so the offset is at most 63
		// pixels. drawJavelinFlight uses the same formula, so the two stay aligned.
		f = easeOut(0, power * 3276, f, 2300) >> 8;

		int x = 64 + f;
		int y = 80 - f;

		f = (90 * phaseTime / flightDuration(throwMeters) + 45 + 90) % 360 << 8;

		drawCurvedArrow(0, x, y, f, bend, bendStep, false);

		drawSprite(69, x, y, 3, 0);
	}


	private static void drawHammerLanding(int x, int y)
	{
		graphics.setColor(0);
		drawShadow(x, y);

		int j;
		int k;
		int i2;

		if (landed)
		{
			j = phaseTime - (screenId == 14 ? 1500 : 3000) - 500;
			int angle = 225 + j * 135 / 1000;

			k = noise((currentTime >> 6)) % 4000 - 2000;
			k = interpolate(k, 0, j, 1000);

			i2 = noise((currentTime + 1000 >> 7) + 1000) % 4000 - 2000;
			i2 = interpolate(i2, 0, j, 1000);

			drawCurvedArrow(0, x, y, angle % 360 << 8, k, i2, false);
		}
		else
		{
			j = noise((currentTime >> 5)) % 400 - 200;
			k = noise((currentTime + 1000 >> 6) + 1000) % 400 - 200;

			drawCurvedArrow(0, x, y, 225 << 8, j, k, false);
		}

		drawSprite(69, x, y, 3, 0);
	}


	private static void updateThrow()
	{
		phaseTime += delta;
		if (throwPhase == 0)
		{
			int takeoffDelay = noise(attemptSeed) % 1000;
			// The window opens after the per-jump delay hash(attemptSeed) % 1000, and only for jumps
			// over 50 meters.
			if ((phaseTime > takeoffDelay) && (throwMeters > 50)) boostReady = true;
			if (phaseTime <= flightDuration(throwMeters)) return;
			throwPhase = 1;
			phaseTime = 0;
		}
		else if (throwPhase == 1)
		{
			if (phaseTime > (screenId == 14 ? 3000 : 6000))
			{
				throwPhase = 2;
				if ((throwDistance > recordDistance) && (gameType != 3))
				{
					recordDistance = throwDistance;
					drawTitleText(labels[91]);
					playEffect(5, 160, 1);
					newRecord = true;
					// Restarting the clock gives the record message the 2000 wait checked in
					// drawThrow.
					phaseTime = 0;
				}
			}

			switch (currentEvent)
			{
				case 2:
					int landingTime = phaseTime - (screenId == 14 ? 1500 : 3000);
					if (landingTime < 500)
					{
						landingCounter = 0;
						return;
					}
					landingCounter += 1;
					if (landingCounter == 1)
					{
						playEffect(22, 64, 1);
						vibrate(150);
					}
					landed = true;
					break;
				case 4:
					landingTime = phaseTime - (screenId == 14 ? 1500 : 3000);

					if (landingTime < 750)
					{
						landingCounter = 0;
						return;
					}
					landingCounter += 1;
					if (landingCounter == 1)
					{
						playEffect(22, 64, 1);
						vibrate(50);
						landed = true;
					}
					break;
			}
		}
	}


	private static void drawThrow()
	{
		int halfLengthX = 103 * sineTable[(((landingAngle >> 8) + 90) % 360)] >> 15;
		int halfLengthY = 103 * -sineTable[(((landingAngle >> 8) + 180) % 360)] >> 15;
		int i0;
		int i1;
		int j;
		int k;
		switch (throwPhase)
		{
			case 0:
				switch (currentEvent)
				{
					case 2:
						i0 = phaseTime / 3;

						i1 = 90 * phaseTime / flightDuration(throwMeters) + 45;
						i1 = sineTable[i1 % 360] * 160 >> 6;

						drawThrowSky(i0, i1, 90 * phaseTime / flightDuration(throwMeters) + 45);

						drawHammerFlight();

						drawPowerMeter();
						break;
					case 4:
						// In event 4 the angle sweeps from startAngle to its mirror about 360
						// degrees (184320 - startAngle) over the phase.
						i1 = startAngle + phaseTime * (92160 + (92160 - startAngle) - startAngle) / flightDuration(throwMeters);

						j = startAngle - 69120 >> 2;
						j = phaseTime * 3 * j >> 14;

						drawThrowSky(j, -((sineTable[((i1 >> 8) - 90)] - sineTable[((startAngle >> 8) - 90)]) * 160) >> 5, (i1 >> 8) + 90);

						if (phaseTime < flightDuration(throwMeters)) drawJavelinFlight(i1 >> 8);

						drawPowerMeter();
						break;
				}

				j = interpolate(0, throwDistance - 2000, phaseTime, flightDuration(throwMeters));

				drawTimerBar(j, 0, true);
				break;
			case 1:
				j = phaseTime;
				if (j > (screenId == 14 ? 1500 : 3000)) j = screenId == 14 ? 1500 : 3000;

				viewDistance = easeOut(startDistance, throwDistance, j, screenId == 14 ? 1500 : 3000);

				k = phaseTime - (screenId == 14 ? 1500 : 3000);
				if (k < 0) k = 0;
				if (currentEvent == 4)
				{
					i1 = 32 - (halfLengthX >> 3);
					viewDistance -= 500 * i1 / 192;
				}

				drawLandingField(viewDistance);
				switch (currentEvent)
				{
					case 2:
						if (k < 500)
						{
							i0 = interpolate(-9, 64, k, 500);
							j = interpolate(320, 0, k, 500);
						}
						else { i0 = interpolate(64, 137, k - 500, 1000);
							j = 180 * (k - 500) / 1000;
							j = sineTable[(j % 360)] * 40 >> 14;
						}

						drawHammerLanding(i0, 120 - j);
						if (k > 500) drawSprite(80, 64, 120, 6, 0);

						break;
					case 4:
						if (phaseTime < (screenId == 14 ? 1500 : 3000)) { break;
						}
						k = phaseTime - (screenId == 14 ? 1500 : 3000);

						i0 = 96 - halfLengthX;
						i1 = 120 - halfLengthY;
						if (k < 750)
						{
							j = 160 - k * 160 / 750;
							i0 = -(j * sineTable[(((landingAngle >> 8) + 90) % 360)] >> 12);
							i0 += 96 - halfLengthX;

							i1 = -(j * -sineTable[(((landingAngle >> 8) + 180) % 360)] >> 12);
							i1 += 120 - halfLengthY;
						}

						drawJavelinShadow(i0, halfLengthX);
						if (k < 750)
						{
							drawLandingJavelin(i0, i1, landingAngle >> 8, 0);
							break;
						}
						j = 680 - (k - 750) * 680 / 600;
						if (j < 0) j = 0;

						drawLandingJavelin(i0, i1, landingAngle >> 8, j);

						i0 = 0;
						if (gameType == 1) i0 = 1;

						drawSprite(60 + i0, 96, 120, 3, 0);
						break;
				}
				// The meter is stretched by the landing time, so it reaches throwDistance just as
				// the landing animation ends.
				k = screenId == 14 ? 1500 : 3000;
				if (currentEvent == 2) k += 500;
				if (currentEvent == 4) k += 750;

				j = phaseTime;
				if (j > k) j = k;
				j = interpolate(throwDistance - 2000, throwDistance, j, k);

				drawTimerBar(j, 0, true);
				break;
			case 2:
				drawLandingField(viewDistance);
				switch (currentEvent)
				{
					case 2:
						drawSprite(80, 64, 120, 6, 0);
						break;
					case 4:
						drawJavelinShadow(96 - halfLengthX, halfLengthX);
						drawLandingJavelin(96 - halfLengthX, 120 - halfLengthY, landingAngle >> 8, 0);

						i0 = 0;
						if (gameType == 1) i0 = 1;

						drawSprite(60 + i0, 96, 120, 3, 0);
						break;
				}

				if (((newRecord) && (phaseTime > 2000)) || (!newRecord)) throwDone = true;
				break;
		}
		if (newRecord) drawFrameBox();
	}


	private static void handleThrowKey()
	{
		if ((throwPhase == 0) && (boostPower < 0) && (!boostReady))
		{
			boostPower = 0;
			return;
		}
		if ((throwPhase == 0) && (boostPower < 0) && (boostReady))
		{
			int margin = 900 - (phaseTime - noise(attemptSeed) % 1000) + 300;
			if (margin < 0) margin = 0;
			boostPower = (margin * margin * 5 / 810000);

			if (boostPower < 0) boostPower = 0;
			if (boostPower > 5) boostPower = 5;
			if (boostPower > 0)
			{
				playEffect(23, 128, 1);
				if (boostPower == 5) vibrate(300);
				else { vibrate(150);
				}
			}
			// Event 4 leaves throwMeters alone, so phase 0 is not lengthened. Other events recompute
			// it and carry the new distance into the next round's start.
			if (currentEvent == 4)
			{
				bonusTotal += 50 * boostPower;
				throwDistance += 50 * boostPower;
			}
			else
			{
				throwDistance += 50 * boostPower;
				throwMeters = (throwDistance / 100);
				previousDistance = throwDistance;
			}
			return;
		}
		int shiftPixels;
		if (throwPhase == 0) phaseTime = flightDuration(throwMeters);
		if (throwPhase == 1)
		{
			phaseTime = (screenId == 14 ? 3000 : 6000);
			viewDistance = throwDistance;
			landingCounter = 1;
			if (currentEvent == 4)
			{
				int halfLengthX = 103 * sineTable[(((landingAngle >> 8) + 90) % 360)] >> 15;

				landed = true;

				shiftPixels = 32 - (halfLengthX >> 3);
				// This uses the same offset as drawThrow, so the skipped view matches the
				// animated one.
				viewDistance -= 500 * shiftPixels / 192;
			}
		}
	}


	private static void drawJavelinFlight(int angle)
	{
		int offset = phaseTime - noise(attemptSeed) % 1000;
		if (offset < 0) offset = 0;
		if (offset > 2300) offset = 2300;

		int power = boostPower >= 0 ? boostPower : 0;

		offset = easeOut(0, power * 3276, offset, 2300) >> 8;
		drawRotatedSprite(58, 64 + offset, 80 - offset, angle);
	}


	private static void drawLandingJavelin(int x, int y, int angle, int unused)
	{
		drawRotatedSprite(58, x, y, angle);
	}


	private static void drawJavelinShadow(int x, int halfLength)
	{
		int quarterLength = halfLength >> 1;

		graphics.setColor(6067200);
		if (gameType == 1) graphics.setColor(6924544);

		graphics.fillRect(x + halfLength - quarterLength * 4 - 7, 118, quarterLength << 1, 1);

		graphics.fillRect(x + halfLength - quarterLength * 3 - 7, 119, quarterLength << 1, 1);

		graphics.fillRect(x + halfLength - quarterLength * 2 - 7, 120, quarterLength << 1, 1);
	}


	private static void drawThrowSky(int scrollX, int height, int angle)
	{
		int fixedHeight = height;

		height >>= 8;

		int j;
		int i2;
		int i3;

		height += 64;

		if (height < 256)
		{
			i2 = (currentEvent == 4) && (gameType == 1) ? 4849777 : 3257599;
			i3 = (currentEvent == 4) && (gameType == 1) ? 2098074 : 1156335;
			j = height;
		}
		else
		{
			i2 = (currentEvent == 4) && (gameType == 1) ? 2098074 : 1156335;
			i3 = (currentEvent == 4) && (gameType == 1) ? 1580 : 1328;
			j = height - 256;
			if (j > 256) j = 256;
		}

		int k = blendColor(i2, i3, j);

		graphics.setColor(k);
		graphics.fillRect(0, 0, 128, 160);

		j = sineTable[((angle + 180) % 360)] * 16 >> 14;
		k = sineTable[((angle + 90) % 360)] * 16 >> 14;

		// streaks are only drawn while moving fast enough
		if (Math.abs(j) + Math.abs(k) <= 4) return;

		if ((currentEvent == 4) && (gameType == 1)) graphics.setColor(5609919);
		else graphics.setColor(9820671);

		for (int l = 0; l < 10; l++)
		{
			// This yields 0..359 for any scrollX, negative ones included.
			int scrollDegrees = -scrollX % 360 + 360;
			scrollDegrees %= 360;
			i2 = (scrollDegrees + noise(l)) % 200 - 20;

			i3 = fixedHeight >> 7;
			i3 %= 360;
			if (i3 < 0) i3 += 360;
			i3 = (i3 + noise(l + 10)) % 168 - 20;

			graphics.drawLine(i2, i3, i2 - j, i3 - k);
		}
	}


	private static void drawFieldLine(int x, int upperColor, int lowerColor)
	{
		graphics.setColor(upperColor);
		graphics.drawLine(x, 60, x + 20, 80);
		graphics.setColor(lowerColor);
		graphics.drawLine(x + 20, 80, x + 160, 220);
	}


	private static int toPixelX(int distance, int viewPosition, boolean snapToMarker)
	{
		if (snapToMarker)
		{
			// Snaps to the 500-unit marker grid. distance = 0 gives the next multiple above
			// viewPosition, and distance = 500 gives the one at or below it.
			distance = viewPosition - viewPosition % 500 - distance + 500;
		}
		// 500 units span 192 pixels. For example, viewPosition = 1234 puts the two markers at 106
		// and -85.
		return 192 * (distance - viewPosition) / 500 + 4;
	}


	private static void drawLandingField(int viewPosition)
	{
		graphics.setColor(11875640);
		graphics.fillRect(0, 0, 128, 40);

		graphics.setColor(8421504);
		graphics.fillRect(0, 0, 128, 20);

		graphics.setColor(6924544);
		if ((currentEvent == 4) && (gameType == 1)) graphics.setColor(5224239);
		graphics.fillRect(0, 40, 128, 40);

		graphics.setColor(8901888);
		if ((currentEvent == 4) && (gameType == 1)) graphics.setColor(7395152);
		graphics.fillRect(0, 40 + 40, 128, 40 + 41);

		int k = 13028054;
		graphics.setColor(k);
		graphics.fillRect(0, 25, 128, 1);
		graphics.fillRect(0, 35, 128, 1);

		int i6 = toPixelX(0, viewPosition, true);
		drawButton(i6, 30, true);
		i6 = toPixelX(500, viewPosition, true);
		drawButton(i6, 30, true);

		i6 = toPixelX(0, viewPosition, true);

		drawFieldLine(i6 - 1, 13028054, 16777215);
		drawFieldLine(i6, 13028054, 16777215);
		drawFieldLine(i6 + 1, 13028054, 16777215);

		i6 = toPixelX(500, viewPosition, true);

		drawFieldLine(i6 - 1, 13028054, 16777215);
		drawFieldLine(i6, 13028054, 16777215);
		drawFieldLine(i6 + 1, 13028054, 16777215);

		i6 = viewPosition / 100;

		int metersPastMark = i6 % 5;

		int i2;
		int markerX;
		if (i6 < 96)
		{
			int tensDigit = (i6 - metersPastMark + 5) / 10;

			int onesDigit = (i6 - metersPastMark + 5) % 10;

			k = toPixelX(0, viewPosition, true);
			i2 = 0;
			while (i2 < 2)
			{
				drawSprite(130, k, 59, 33, 0);

				drawSprite(131 + tensDigit, k, 49, 40, 0);

				drawSprite(131 + onesDigit, k, 49, 36, 0);

				tensDigit = (i6 - metersPastMark) / 10;
				onesDigit = (i6 - metersPastMark) % 10;

				k = toPixelX(500, viewPosition, true);
				i2++;
			}

		}

		k = currentIndex;

		if (attempts > 0) k = 6;
		else if (landed) k = currentIndex + 1;
		for (int l = 0; l < k; l++)
		{
			i2 = slots[l].bestResult;
			if ((((l <= currentIndex) && (currentIndex < playerCount)) || (((l < currentIndex) || ((l == currentIndex) && (landed))) && (currentIndex >= playerCount))) && (i2 < attemptResults[l]))
			{
				i2 = attemptResults[l];
			}

			if ((gameType != 3) || (screenId != 4))
			{

				markerX = toPixelX(i2, viewPosition, false);
				graphics.setColor(16777215);
				graphics.drawLine(markerX, 60, markerX, 60 - (12 + l * 3));

				drawSprite(19 + slots[l].iconIndex, markerX + 1, 60 - (12 + l * 3), 20, 0);

				drawFieldLine(markerX, 8901888, 12839552);
			}
		}

		drawFieldLine(toPixelX(recordDistance, viewPosition, false), 11875640, 15352643);

		graphics.setColor(13028054);
		graphics.fillRect(0, 60, 128, 3);
	}


	private static void drawMeterBox()
	{
		graphics.setColor(16777215);
		graphics.fillRect(45, 106, 66, 34);
		graphics.setColor(0);
		graphics.drawRect(45, 106, 66, 34);
		drawSprite(167, 56, 139, 20, 0);
	}


	/**
	 * The overlay is drawn only once throwMeters passes 50. A boostPower of 0 or more shows the
	 * pip meter. Otherwise the prompt or the plain frame is shown.
	 */
	private static void drawPowerMeter()
	{
		if (throwMeters <= 50)
		{
			return;
		}
		if (boostPower >= 0)
		{
			drawSprite(164, 0, 160, 36, 0);
			drawMeterBox();
			for (int pip = 0; pip < 5; pip++)
			{
				if (pip < boostPower)
				{
					// filled pips shake harder the further along they are
					int shake = pip * 8 / 5;
					if (shake < 1)
					{
						shake = 1;
					}
					drawSprite(166, 45 + 11 * pip + 5, 114 + (nextRandom() % (shake * 2) - shake), 20, 0);
				} else {
					drawSprite(165, 45 + 11 * pip + 5, 114, 20, 0);
				}
			}
			return;
		}
		if (boostReady)
		{
			drawSprite(163, 0, 160, 36, 0);
			drawMeterBox();
			graphics.setColor(0);
			drawSprite(170, 78, 123, 3, 0);
			return;
		}
		drawSprite(163, 0, 160, 36, 0);
	}


	private static void loadHammer()
	{
		loadSpriteGroup(4);

		poseOffsets = loadIntArray(0, 238, 28, (int[])null);

		reactionTimes = new int[5];

		trackPoints = loadIntArray(0, 62, 176, (int[])null);
		trackPointCount = 22;
		pointCount = 22;
		trackDepths = new int[trackPointCount];
		for (int i = 0; i < trackPointCount; i++)
		{
			trackDepths[i] = trackPoints[i * 2];
		}
	}


	/**
	 * This undoes loadHammer. Any tick or paint that indexes these arrays afterwards would throw.
	 */
	private static void unloadHammer()
	{
		unloadSpriteGroup(4);
		reactionTimes = null;
		poseOffsets = null;
		trackDepths = null;
		trackPoints = null;
	}


	/**
	 * reactionTimes must already be allocated by loadHammer. Every slot starts at -1, which
	 * handleHammerKey takes as not yet shot.
	 */
	private static void resetHammer(boolean reset)
	{
		if (reset) {
			resetThrow(0);
		}

		phase = 1;

		raceClock = 0;
		position = sineTable[210] * 1800 / 65536 + 900;
		speed = sineTable[135] * 2400 / 65536 / 2;
		animTime = 0;
		distanceTravelled = 0;
		startAngle = -1;
		bestTime = -1;
		exitTime = -1;
		landingAngle = 0;
		finishLine = 50000;
		cameraX = 0;
		raceState = 34;

		for (int i = 0; i < 5; i++) {
			reactionTimes[i] = -1;
		}

	}


	private static int slotAngle(int slot)
	{
		return slot * 390 + 360;
	}


	private static int dialAngle(int angle)
	{
		return 180 - angle * 30 / 380;
	}


	private static void updateAim()
	{
		raceClock = Math.abs(speed) >> 1;
		if (raceClock > 480)
		{
			raceClock = 960;
		}

		physicsTime = slotAngle(distanceTravelled);
		slopeStart = dialAngle(position >> 2);
	}


	private static void updateHammer()
	{
		if (screenId == 14)
		{
			if (entriesPending)
			{
				// fill in the remaining entries with random results
				for (int slot = playerCount; slot < 6; slot++)
				{
					int distance = valueToScore(slots[slot].skill + nextRandom() % 20);

					currentIndex = slot;
					slotTargets[slot] = distance;
					setAttemptResult(distance, scoreToValue(distance));
				}

				currentIndex = playerCount;

				startThrow(slotTargets[currentIndex]);
				entriesPending = false;
			}

			updateThrow();
			if (throwDone)
			{
				baseX = throwDistance;
				statusText = formatValue(baseX, false);
				setAttemptResult(baseX, scoreToValue(baseX));
				if (++currentIndex == 6)
				{
					changeScreen(13);
					return;
				}
				startThrow(slotTargets[currentIndex]);
			}
			return;
		}

		if (phase == 2 || phase == 3)
		{
			// The position is kept four times finer than the angles read from it (position >> 2).
			// For example, speed 256 with delta 40 adds 40.
			position += speed * delta >> 8;
		}

		updateHammerCamera();
		switch (phase)
		{
		case 1:
			if (animTime > 2000)
			{
				animTime = 0;
				phase = 2;
				return;
			}
			raceClock = sineTable[animTime * 135 / 2000 % 360] * 2400 / 65536;
			// Over 2000 units of animTime this blends from the sine value toward 173.
			raceClock = (raceClock * (2000 - animTime) + 173 * animTime) / 2000;
			position = sineTable[(animTime * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
			updateAim();
			break;
		case 2:
			distanceTravelled = ((position >> 2) - 180) / 380;
			if (distanceTravelled >= 5)
			{
				if (reactionTimes[4] <= 0)
				{
					phase = 4;
					animTime = 0;
					bonusTotal = animTime;
					setAttemptResult(0, 0);
					playEffect(26, 128, 1);
					vibrate(150);
				} else {
					phase = 3;
					animTime = 0;
					computeScore();
					playEffect(19, 128, 1);
				}

				animTime = 0;
			}
			updateAim();
			break;
		case 3:
			if (animTime > 500)
			{
				animTime = 0;
				phase = 5;
				resetThrow(baseX);
			}
			break;
		case 4:
			// The failure screen waits 2000 units past bonusTotal, and only while screen is 4.
			if (screenId == 4 && animTime > bonusTotal + 2000)
			{
				changeScreen(5);
			}
			break;
		case 5:
			updateThrow();
			if (throwDone)
			{
				baseX = throwDistance;
				statusText = formatValue(baseX, false);
				setAttemptResult(baseX, scoreToValue(baseX));
				changeScreen(5);
			}
			break;
		default:
			break;
		}

		if (phase == 2)
		{
			raceState = 34;
		} else {
			raceState = 34;
		}
	}


	private static void drawHammer()
	{
		if (screenId == 14)
		{
			drawThrow();

			graphics.setColor(16777215);
			drawStyledText(1024, slots[currentIndex].label, 64, 80, 33);
			return;
		}

		if (screenId == 3)
		{
			updateHammerCamera();
		}

		switch (phase)
		{
		case 1:
		case 2:
			drawHammerBackground();

			drawHammerThrower((position >> 2) + 180);
			if (screenId != 3)
			{
				drawSlots();
			}

			if (screenId != 3 && 1 == phase)
			{
				int elapsed = animTime;
				if (elapsed > 1000)
				{
					elapsed = 1000;
				}

				drawTimerBar(0, 65535 - elapsed * 65535 / 1000, true);
			} else {
				if (screenId != 3)
				{
					drawTimerBar(0, 0, true);
				}

			}

			break;
		case 3:
			drawHammerBackground();

			drawHammerThrower((position >> 2) + 180);
			drawSlots();
			drawTimerBar(0, 0, true);
			break;
		case 4:
			drawHammerBackground();

			drawHammerThrower((position >> 2) + 180);
			if (screenId == 4)
			{
				drawFrameBox();
			}

			break;
		case 5:
			drawThrow();
			break;
		default:
			break;
		}
	}


	private static void handleHammerKey(int key)
	{
		switch (phase) {
		case 2:
			if (matchesKey(key, 196627) && distanceTravelled < 5 && reactionTimes[distanceTravelled] == -1)
			{
				exitTime = distanceTravelled;
				startAngle = position >> 2;
				bestTime = slopeStart;

				int accuracy = 360 - Math.abs(physicsTime - startAngle);
				reactionTimes[distanceTravelled] = accuracy;
				speed += accuracy * 60 / 180;
				if (angleBand(accuracy) == 4)
				{
					landingAngle++;
				}

				int speedLevel = speed >> 7;
				if (speedLevel > 7)
				{
					speedLevel = 7;
				}

				playEffect(10 + speedLevel, 128, 1);

				if (angleBand(reactionTimes[distanceTravelled]) < 3)
				{
					if (angleBand(reactionTimes[distanceTravelled]) == 0)
					{
						vibrate(300);
					} else {
						vibrate(150);
					}

				}

			}

			break;
		case 5:
			handleThrowKey();
			break;
		default:
			break;
		}

	}


	private static void updateHammerCamera()
	{
		if (screenId == 3)
		{
			int panTime = animTime;
			if (panTime > 3500)
			{
				panTime = 3500;
			}

			cameraY = 1844 - (position >> 4) + (sineTable[interpolate(180, 0, panTime, 3500)] * 922 >> 13);
			cameraZ = interpolate(trackDepths[0] >> 1, -1596 + (position >> 5), panTime, 3500);
			cameraAngle = 97792 - (position >> 2) + interpolate(11520, 0, panTime, 3500);
		} else {
			cameraY = 1844 - (position >> 4);
			cameraZ = -1596 + (position >> 5);

			cameraAngle = 97792 - (position >> 2);
		}

		projectPoints(trackDepths, trackPoints);
	}


	private static int randomRange(int salt, int min, int max)
	{
		int result = noise(salt) % (max - min) + min;

		if ((salt & 1) == 0)
		{
			result = -result;
		}

		return result;
	}


	private static void drawHammerBackground()
	{
		int horizonY = trackPoints[0] >> 16;
		int circleY = trackPoints[(trackPointCount - 2) * 2] >> 16;
		int postY = trackPoints[(trackPointCount - 3) * 2] >> 16;


		graphics.setColor(7852031);
		graphics.fillRect(0, 0, 128, horizonY);

		drawSkyGradient();

		if (distanceTravelled >= 5 && landingAngle > 2 && phase == 3) drawBackdrop(0, horizonY, true); else drawBackdrop(0, horizonY, false);

		// finishLine changes inside the loop, so each frame applies the step three times. It
		// stays within 16383 to 50000.
		for (int i = 0; i < 3; i++)
		{
			if (((phase == 2) && (distanceTravelled >= 5)) || (phase == 3))
			{
				finishLine += delta * 6;
				if (finishLine > 50000)
					finishLine = 50000;
			}
			else if ((screenId == 3) && (animTime > 3500) || (screenId != 3) && (phase == 1) || (phase == 2))
			{
				finishLine -= delta;
				if (finishLine < 16383)
					finishLine = 16383;
			}

			int baseOffset = randomRange(i + attemptSeed, 2000, 7000);
			int offsetX = baseOffset * finishLine >> 15;

			projectPoint(offsetX, 0, (noise(i + 532) & 0x3) + 10000);

			drawSprite(160, projectedXFixed >> 8, projectedYFixed >> 8, 33, 0);
		}


		drawSprite(70, 64, circleY, 40, 0);
		drawSprite(70, 64, circleY, 36, 4);
		drawSprite(70, 64, circleY, 24, 5);
		drawSprite(70, 64, circleY, 20, 2);

		if (cameraZ < trackDepths[trackPointCount - 3])
		{
			postY += 11;
			drawSprite(79, 0, postY, 36, 4);
			drawSprite(79, 128, postY, 40, 0);
			postY -= 11;
			for (int segment = 0; segment < 17; segment++)
			{
				drawSprite(78, 0, postY, 36, 0);
				drawSprite(78, 128, postY, 40, 0);
				postY -= 4;
			}
			drawSprite(79, 0, postY, 36, 2);
			drawSprite(79, 128, postY, 40, 5);

			graphics.setColor(8703104);
			graphics.fillRect(19, postY, 1, 68);
			graphics.fillRect(107, postY, 1, 68);

			graphics.setColor(227072);
			graphics.fillRect(20, postY, 1, 68);
			graphics.fillRect(108, postY, 1, 68);

			graphics.setColor(150016);
			graphics.fillRect(21, postY, 1, 68);
			graphics.fillRect(109, postY, 1, 68);
		}
	}


	private static void drawHammerThrower(int angle)
	{
		int circleY = trackPoints[(trackPointCount - 2) * 2] >> 16;
		if (cameraZ > circleY)
		{
			return;
		}
		int handOffset = 0;
		int pose;
		int lineEndX;
		int lineEndY;
		if (screenId == 3)
		{
			pose = 90;
			computeHammerBall(0, 0);
			lineEndX = boostTime;
			lineEndY = barHeight;
			handOffset = 7;
		} else if (phase == 3) {
			pose = 4 + (angle - 1800) * 3 / 4 / 60;
			if (pose > 6)
			{
				pose = 6;
			}

			lineEndX = interpolate(boostTime, 64, animTime, 500);
			lineEndY = interpolate(barHeight, -160, animTime, 500);
		} else {
			computeHammerBall(angle, raceClock);

			lineEndX = boostTime;
			lineEndY = barHeight;

			// Each 90 degrees selects the next of poses 0 to 3. A Math.abs of 180 gives 90*4/8/45
			// = 1.
			pose = (Math.abs(angle) + 270) % 360 * 4 / 8 / 45 % 4;
			if ((distanceTravelled > 3) && (phase != 4))
			{
				pose = 4 + (angle - 1800 - 270) * 3 / 4 / 60;
				if (pose > 6)
				{
					pose = 6;
				}
			}

			// pose reaches 6, so poseOffsets needs at least 7 entries.
			handOffset = poseOffsets[pose];
		}

		int lean = controlMode * 128 >> 14;
		int bodyY = circleY + 0;
		int bodyX = 64 - lean - 13;
		int driftX = 0;
		int driftY = 0;

		if (screenId == 3)
		{
			bodyX = 57;
			bodyY = circleY + 4;
		} else if (phase == 4) {
			if (speed < 600)
				position += 600 * delta >> 8;
			else
				position += speed * delta >> 8;

			int failTime;
			if (screenId == 4)
				failTime = animTime - bonusTotal;
			else
				failTime = 2000 + animTime;

			if (failTime > 3000)
				failTime = 3000;

			bodyX = interpolate(bodyX, bodyX - 256, failTime, 3000);
			bodyY = interpolate(bodyY, bodyY + 160, failTime, 3000);
			lineEndY = interpolate(lineEndY, lineEndY + 320, failTime, 3000);
			lineEndX = interpolate(lineEndX, lineEndX - 256, failTime > 1000 ? 1000 : failTime, 1000);
			driftX = interpolate(0, -128, failTime > 1000 ? 1000 : failTime, 1000);
			driftY = interpolate(0, -320, failTime > 1000 ? 1000 : failTime, 1000);
		}

		// line end behind the player: draw it before the body
		if (newRecord && phase != 3) {
			drawSprite(69, driftX + lineEndX, driftY + lineEndY, 3, 0);

			graphics.setColor(0);
			graphics.drawLine(driftX + bodyX + handOffset, driftY + bodyY - 21, driftX + lineEndX, driftY + lineEndY);
		}

		if (phase == 3)
		{
			drawSprite(69, driftX + lineEndX, driftY + lineEndY, 3, 0);

			graphics.setColor(0);

			int bend = noise(currentTime >> 5) % 500 - 250;
			int bendStep = noise((currentTime + 1000 >> 5) + 100) % 500 - 250;
			drawCurvedArrow(0, driftX + lineEndX, driftY + lineEndY, 90 + noise(currentTime + 2341 >> 4) % 10 << 8, bend, bendStep, true);
		}

		if (screenId == 3) {
			drawSprite(162, bodyX + 7 - 10, bodyY - 2, 6, 0);
		} else {
			drawSprite(162, bodyX + 13 - 10, bodyY, 6, 0);
		}

		drawSprite(71 + pose, bodyX, bodyY, 36, 0);

		if (!newRecord && phase != 3) {
			graphics.setColor(0);
			graphics.drawLine(driftX + bodyX + handOffset, driftY + bodyY - 21, driftX + lineEndX, driftY + lineEndY);
			drawSprite(69, driftX + lineEndX, driftY + lineEndY, 3, 0);
		}
	}


	private static void computeHammerBall(int swingAngle, int lift)
	{

		int theta = lift * 128 / 200;

		if (theta < 0) {
			theta = 0;
		}

		short radius = sineTable[theta * 90 / 231 % 360];

		controlMode = (sineTable[(Math.abs(swingAngle) + 90) % 360] >> 9) * radius * 45 >> 15;

		tiltTarget = (sineTable[Math.abs(swingAngle) % 360] >> 9) * radius * 45 >> 15;

		tiltTarget += trackDepths[trackPointCount - 2];

		if (tiltTarget > trackDepths[trackPointCount - 2]) {
			newRecord = true;
		} else {
			newRecord = false;
		}

		projectPoint(controlMode, lift, tiltTarget);

		boostTime = projectedX;
		barHeight = projectedY;

	}


	private static int angleBand(int angle)
	{
		if (angle < 220)
		{
			return 0;
		}
		if (angle < 260)
		{
			return 1;
		}
		if (angle < 300)
		{
			return 2;
		}
		if (angle < 345)
		{
			return 3;
		}
		return 4;
	}


	private static void drawSlots()
	{
		int allPerfect = 1;
		for (int slot = 0; slot < 5; slot++)
		{
			if (angleBand(reactionTimes[slot]) < 4)
			{
				allPerfect = 0;
			}
		}
		for (int slot = 0; slot < 5; slot++)
		{
			int markAngle = slotAngle(5 - slot) + 360;
			int markX = (sineTable[(markAngle + 90) % 360] * 64 >> 15) + 64;
			int markY = (sineTable[markAngle % 360] * 64 >> 15) + 120;
			drawSprite(147, markX, markY, 3, 0);
			if (phase == 1 && animTime < 2000 && (animTime >> 9 & 1) == 0)
			{
				drawSprite(169, markX, markY, 3, 0);
			}
			if (slot < distanceTravelled || reactionTimes[slot] >= 0)
			{
				int hitX = (sineTable[(markAngle + 90) % 360] * 64 >> 15) + 64;
				int hitY = (sineTable[markAngle % 360] * 64 >> 15) + 120;
				drawSprite(148 + angleBand(reactionTimes[slot]), hitX, hitY, 3, 0);
				if (angleBand(reactionTimes[slot]) == 4 && allPerfect == 0)
				{
					if (slot == distanceTravelled)
					{
						for (int sparkle = 0; sparkle < 2; sparkle++)
						{
							drawSprite(119, hitX + (noise(currentTime >> 6) % 11 - 5), hitY + (noise(currentTime + 1000 >> 6) % 11 - 5), 3, 0);
						}
					}
				} else if (allPerfect != 0 && bonusLevel < 10 + slot) {
					bonusLevel = 10 + slot;
				}
			}
		}
		if (distanceTravelled < 5)
		{
			drawSprite(146, (sineTable[(slopeStart + 360 + 90) % 360] * 64 >> 15) + 64, (sineTable[(slopeStart + 360) % 360] * 64 >> 15) + 120, 3, 0);
		}
	}


	private static void computeScore()
	{
		int total = 0;
		for (int slot = 0; slot < 5; slot++)
		{
			total += reactionTimes[slot] * (slot + 1);
		}
		baseX = (total * 101 >> 6) + 100;
	}


	private static int scoreToValue(int value)
	{
		int result;
		if (value < 8200)
		{
			result = (value - 4000) * 200 / 4200;
		} else {
			result = 200 + (value - 8200) * 50 / 474;
		}
		return result;
	}


	private static int valueToScore(int score)
	{
		if (score >= 200)
		{
			// This is the inverse of scoreToValue, plus a nextRandom() term inside one step, so
			// repeated calls can differ.
			return ((score - 200) * 474 + nextRandom() % 474) / 50 + 8200;
		}
		return (score * 4200 + nextRandom() % 4200) / 200 + 4000;
	}


	// draws a bending line of segments recursively, ending in an arrowhead
	private static void drawCurvedArrow(int depth, int x, int y, int heading, int bend, int bendStep, boolean thin)
	{
		graphics.setColor(0);
		int length = 6;
		if (thin)
		{
			length = 4;
		}
		int dx = sineTable[((heading >> 8) + 90) % 360] * length >> 14;
		int dy = sineTable[(heading >> 8) % 360] * length >> 14;
		graphics.drawLine(x, y, x + dx, y + dy);
		int endX = x + dx;
		int endY = y + dy;
		if (depth <= 6)
		{
			int nextBend = bend + bendStep;
			drawCurvedArrow(depth + 1, endX, endY, ((heading + nextBend) % 92160 + 92160) % 92160, nextBend, bendStep, thin);
			return;
		}
		int leftX = sineTable[((heading >> 8) + 135) % 360] * 6 >> 14;
		int leftY = sineTable[((heading >> 8) + 45) % 360] * 6 >> 14;
		int rightX = sineTable[((heading >> 8) + 45) % 360] * 6 >> 14;
		int rightY = sineTable[((heading >> 8) + 315) % 360] * 6 >> 14;
		graphics.drawLine(endX, endY, endX + leftX, endY + leftY);
		graphics.drawLine(endX, endY, endX + rightX, endY + rightY);
		graphics.drawLine(endX + leftX, endY + leftY, endX + rightX, endY + rightY);
		if (!thin)
		{
			graphics.drawLine(endX + leftX + 1, endY + leftY, endX + rightX + 1, endY + rightY);
			graphics.drawLine(endX + leftX, endY + leftY + 1, endX + rightX, endY + rightY + 1);
		}
	}


	private static void loadJavelin()
	{
		loadSpriteGroup(3);
		allocHitHistory();
	}


	private static void unloadJavelin()
	{
		unloadSpriteGroup(3);
		freeHitHistory();
	}


	private static void resetJavelin(boolean reset)
	{
		if (reset) {
			resetThrow(0);
		}

		raceState = 5;
		raceClock = 7;
		position = 0;
		speed = 0;
		distanceTravelled = 0;
		exitTime = 0;
		startAngle = 92160;
		physicsTime = 0;
		slopeStart = ((nextRandom() & 1) << 1) - 1;
		bestTime = 0;
		boostTime = 13568;
		newRecord = false;
		resetRunUp();
		barHeight = 0;
		baseX = 0;
		cameraX = 53760;
		cameraY = 4000;
		cameraZ = 6000;
		cameraAngle = 5000;
	}


	private static void handleJavelinKey(int key)
	{
		switch (raceState) {
		case 5:
			{
				boolean leftPressed = matchesKey(key, KEY_SIDESOFT_L);
				boolean rightPressed = matchesKey(key, KEY_SIDESOFT_R);

				if ((leftPressed) || (rightPressed)) {
					registerTap(position, leftPressed, rightPressed);
					// A negative runStartTime means unset. Only the first accepted key records
					// it.
					if (runStartTime < 0) {
						runStartTime = position;
					}
				}

				return;
			}
		case 7:
			if (matchesKey(key, 196627))
			{
				if (computeJavelinDistance(false) > 8500) {
					newRecord = true;
				}

				position = 0;

				raceState = 9;
				playEffect(19, 128, 1);
			}

			return;
		case 10:
			handleThrowKey();
			break;
		default:
			break;
		}

	}


	private static void updateJavelin() {
		position += delta;
		if (screenId == 14) {
			if (entriesPending) {
				// Entries from playerCount up to 5 get their scores up front, and rounds then play
				// through them in order.
				for (int i = playerCount; i < 6; i++) {
					currentIndex = i;
					int target = unscaleRandom(slots[currentIndex].skill
							+ nextRandom() % 20);
					slotTargets[i] = target;
					setAttemptResult(target, scaleToIndex(target));
				}
				currentIndex = playerCount;
				startThrow(slotTargets[currentIndex]);
				entriesPending = false;
				startAngle = 78912 + nextRandom() % 6784;
				landingAngle = 92160 + (92160 - startAngle);
			}
			updateThrow();
			if (throwDone) {
				statusText = formatValue(slotTargets[currentIndex], false);
				currentIndex++;
				if (currentIndex == 6) {
					changeScreen(13);
					return;
				}
				startThrow(slotTargets[currentIndex]);
				startAngle = 78912 + nextRandom() % 6784;
				landingAngle = 92160 + (92160 - startAngle);
			}
			return;
		}
		if (screenId != 3) {
			switch (raceState) {
			case 5:
			case 6:
			case 7: {
				updateJavelinAngle();
				break;
			}
			case 8: {
				break;
			}
			case 9: {
				if (position >= 750) {
					computeJavelinDistance(true);
					updateCamera();
					return;
				}
				updateRunUp();
				updateCamera();
				return;
			}
			case 10: {
				updateThrow();
				if (throwDone) {
					updateStatusText();

					changeScreen(5);
				}
				updateCamera();
				return;
			}
			default: {
				updateCamera();
				return;
			}
			}
			updateRunUp();
			if (raceState == 8 && screenId == 4
					&& position >= finishLine + 2000) {
				changeScreen(5);
			}
		}
		updateCamera();
	}


	private static void updateRunUp() {
		int speedDrain = 0;
		if (runStartTime >= 0 && raceState != 8) {
			if (raceState == 5) {

				if (boostTimer > 0) {
					boostTimer -= frameDelta;
					if (boostTimer <= 0) {

						slowdownStart = position;
					}
				}

				if (boostTimer <= 0 && position > slowdownStart) {
					// Only the part of this frame after slowdownStart drains. With slowdownStart 1000,
					// position 1010 and delta 30, only 10 counts.
					if (position - delta >= slowdownStart) {
						speedDrain = 1280000 * delta / 1000;
					} else {
						speedDrain = 1280000 * (position - slowdownStart) / 1000;
					}
				}
			} else if (raceState == 7 && (startAngle <= 75520 || startAngle >= 89088)) {
				speedDrain = 1280000 * delta / 1000;
			}

			// runSpeed never drops below 1024000.
			if (runSpeed - speedDrain < 1024000) {
				speedDrain = runSpeed - 1024000;
			}

			// Uses the midpoint of runSpeed before and after this frame's drain, so this must run
			// before runSpeed is reduced below.
			int baseScroll = (runSpeed - (speedDrain >> 1)) * delta / 500;

			runSpeed -= speedDrain;
			speed = baseScroll;
			if (raceState == 9 || raceState == 8) {
				// Speed tapers linearly to 0 at position 750 and is held at 0 past it.
				int speedToEnd = speed * (750 - position) / 750;

				if (speedToEnd < 0) {
					speedToEnd = 0;
				}
				distanceTravelled += speedToEnd;
			} else {
				distanceTravelled += speed;
			}

			// raceClock keeps the phase being left. position is kept when coming from 9 so the 750
			// ramp continues, and finishLine is the origin for the 2000 check in updateJavelin.
			// From 9 this is a foul after the release: a throw let go less than about 0.75 *
			// runSpeed before the line carries the runner over it while drawJavelinThrower shows the javelin in
			// the air, so a throw seen leaving the hand can still end on the "Foul!" box.
			if (distanceTravelled >= 51200000) {
				if (raceState != 9) {
					position = 0;
				}
				raceClock = raceState;
				raceState = 8;
				newRecord = false;
				resetKeys();
				updateStatusText();

				finishLine = position;

				playEffect(26, 120, 1);
				vibrate(150);
			}
		}
		if (raceState == 5 && distanceTravelled >= 25600000) {
			raceState = 6;
			position = 0;
			playEffect(25, 120, 1);
			resetKeys();
		} else if (raceState == 6 && position >= 1500) {
			raceState = 7;
		}

		if (raceState != 9 && raceState != 8) {
			boostTime += speed / 2000;
			// Keeps boostTime>>8 cycling through the six frames 49..54.
			while (boostTime >= 14080) {
				boostTime -= 1536;
			}
		} else if (raceState == 9) {

			// The addition binds before the shift, so the sprite index runs 55..58 as position
			// goes 0..750.
			boostTime = 55 + position * 3 / 750 << 8;
			// updateJavelin only reaches here with position below 750, so the index stays under
			// 180.
			exitTime = sineTable[position * 180 / 750] >> 5;
		}
		if (raceState == 8) {
			if (raceClock == 9) {
				exitTime -= delta;
				if (exitTime < 0) {
					exitTime = 0;
				}
				if (position < 750) {
					int speedToEnd = speed * (750 - position) / 750 >> 8;
					if (speedToEnd < 0) {
						speedToEnd = 0;
					}
					distanceTravelled += speedToEnd;
					boostTime = 55 + position * 3 / 750 << 8;
				} else {
					boostTime = 41216;
				}
				return;
			}
			distanceTravelled += speed;
			boostTime += speed / 1000;
			while (boostTime >= 14080) {
				boostTime -= 1536;
			}
		}
	}


	private static void updateJavelinAngle() {
		if (raceState == 5) {
			startAngle = 92160;
			return;
		}
		if (raceState == 6) {
			startAngle = 92160 - position * 8320 / 1500;
			return;
		}
		boolean left = false;
		boolean right = false;
		left = isKeyDown(KEY_SIDESOFT_L) || isKeyDown(KEY_ALPHA_L);
		right = isKeyDown(KEY_SIDESOFT_R) || isKeyDown(KEY_ALPHA_R);
		int accel = 0;
		if (left) {
			accel = -2460;
			if (slopeStart > 0) {
				slopeStart = 0;
			}
		} else if (right) {
			accel = 2460;
			if (slopeStart < 0) {
				slopeStart = 0;
			}
		} else {
			accel = (slopeStart < 0) ? -2460 : 2460;
		}

		// fixed 25 ms physics steps
		physicsTime += delta;
		// Each pass is one 25 ms step and the overshoot carries over as a non-positive remainder:
		// a delta of 60 runs three steps and leaves physicsTime at -15. Within a step, altitude
		// uses bestTime from before it is updated, and bestTime uses slopeStart from before
		// accel is added.
		while (physicsTime > 0) {
			startAngle += bestTime >> 8;
			bestTime += slopeStart;
			slopeStart += accel;
			slopeStart = slopeStart * 980 >> 10;
			physicsTime -= 25;
		}
		// Altitude stays within 75520..89088. These are the same limits that trigger the drain in
		// updateRunUp and the red border in drawJavelinThrower, and zeroing bestTime stops it pressing past
		// them.
		if (startAngle > 89088) {
			startAngle = 89088;
			bestTime = 0;
		} else if (startAngle < 75520) {
			startAngle = 75520;
			bestTime = 0;
		}

		if (bestTime > 65536) {
			bestTime = 65536;
		} else if (bestTime < -65536) {
			bestTime = -65536;
		}

		if (slopeStart > 3584) {
			slopeStart = 3584;
		} else if (slopeStart < -3584) {
			slopeStart = -3584;
		}
	}


	private static void updateCamera() {
		if (screenId == 3) {
			cameraY = 1000;
			cameraAngle = 0;
			if (position >= 10500) {

				cameraX = distanceTravelled / 1000 + (0x600 - (barHeight >> 1));
				cameraY = 4000;
				cameraAngle = 5000;
			} else if (position >= 500) {
				// Maps position 500..10500 onto -16384..16384 (Q14). The cubic 1.5x - 0.5x³
				// moves from -1 to 1, so easedPan eases from the full span down to the offset
				// added below.
				int linearPan = ((position - 500) << 14) / 5000 - 0x4000;

				// cubic approximation of a sine ease across the pan
				int easedPan = 24576

						* linearPan

						>> 14;
				easedPan -= 8192

						* (((linearPan * linearPan >> 14) * linearPan) >> 14)

						>> 14;

				cameraX = (53760 - (0x600 - (barHeight >> 1)) >> 1)
						- (easedPan * (53760 - (0x600 - (barHeight >> 1)) >> 1)
						>> 14);
				// In the second half of the pan, cameraY ramps 1000 to 4000 and cameraAngle 0 to 5000,
				// reaching the values used from 10500 on.
				if (position > 500 + 5000) {

					cameraY = 1000 + 3000 * ((position - 500) - 5000) / 5000;
					cameraAngle = 5000 * ((position - 500) - 5000) / 5000;
				}
				cameraX += 0x600 - (barHeight >> 1);
			}
			return;
		}

		if (raceState == 8) {
			return;
		}

		baseX = runSpeed / 1000;

		if (barHeight < baseX) {
			barHeight += delta;
			if (barHeight > baseX) {
				barHeight = baseX;
			}
		} else {
			barHeight -= delta;
			if (barHeight < baseX) {
				barHeight = baseX;
			}
		}
		cameraX = distanceTravelled / 1000 + (0x600 - (barHeight >> 1));

		cameraY = 4000;
		cameraAngle = 5000;

		switch (raceState) {
		case 6: {
			// The offset reduces to barHeight>>1 and grows from 0 across position 0..1500.
			cameraX += (0x600 - (0x600 - (barHeight >> 1)))
					* position / 1500;

			return;
		}
		case 7:
		case 8:
		case 9: {
			cameraX += 0x600 - (0x600 - (barHeight >> 1));
			break;
		}
		}
	}


	private static int computeJavelinDistance(boolean apply) {
		int baseScore = 3250 + runSpeed / 1000 * 7000 / 3072;
		int tiltError = 92160 - startAngle - 8320;
		if (tiltError < 0) {
			tiltError = -tiltError;
		}
		int tiltMargin = 8320 - tiltError;
		int tiltPenalty = (270400 - (tiltMargin * tiltMargin >> 8)) * 530 >> 16;
		// This penalty reaches zero at distanceTravelled 51200000, the value that ends the scroll.
		int distancePenalty = (51200 - distanceTravelled / 1000) * 290 >> 11;
		int result = baseScore - tiltPenalty - distancePenalty;
		if (result < 2500) {
			result = 2500 + nextRandom() % 750;
		}
		result -= 250;
		bonusTotal = result;
		if (apply) {
			resetThrow(result);
			landingAngle = 92160 + (92160 - startAngle);
			raceState = 10;
		}
		return result;
	}


	private static void updateStatusText() {
		if (raceState == 8) {
			statusText = null;
			setAttemptResult(0, 0);
			return;
		}
		statusText = replacePlaceholder(labels[56], bonusTotal / 100 + "", 1);
		statusText = replacePlaceholder(statusText,
				padNumber(bonusTotal % 100, 2) + "", 2);
		setAttemptResult(bonusTotal, scaleToIndex(bonusTotal));
	}


	private static void drawJavelin() {
		if (screenId == 3) {

			updateJavelin();
			drawJavelinBackground();

			drawJavelinThrower();

			return;
		} else if (screenId == 14) {
			drawThrow();
			graphics.setColor(0xffffff);
			drawStyledText(1024, slots[currentIndex].label, 64,
					80, 33);
			return;
		} else if (screenId >= 4
				&& screenId <= 6) {

			if (raceState == 10) {
				drawThrow();
				return;
			}

			if (screenId == 5 && raceState == 8) {
				updateJavelin();
			}
			drawJavelinBackground();
			drawJavelinThrower();

			int alpha = 0x10000;
			if (raceState == 5 && animTime < 30000) {
				alpha -= (animTime << 16) / 1000;
				if (alpha < 0) {
					alpha = 0;
				}
			} else {
				alpha = 0;
			}
			drawTimerBar(0, alpha, true);
			if (raceState == 8) {
				drawFrameBox();
			}
		}
	}


	private static void drawJavelinBackground() {
		projectPoint(0, 0, 11776 << 1);
		int horizonY = projectedY;
		if (gameType == 1) {
			graphics.setColor(0x62c);
			graphics.fillRect(0, horizonY - 160, 128, 160);
		} else {
			graphics.setColor(0x1C93);
			graphics.fillRect(0, horizonY - 160, 128, 160);
		}

		graphics.setColor(0xea4343);
		if (gameType == 1) {
			graphics.setColor(0xff5252);
		}
		graphics.fillRect(0, horizonY, 128, 160 - horizonY);

		projectPoint(-12800, 0, 11776 + 2304);
		int lineStartX = projectedX;
		int lineStartY = projectedY;
		projectPoint(64000 - 12800, 0, 11776 + 2304);
		graphics.setColor(0xffffff);

		graphics.fillRect(lineStartX, lineStartY, projectedX - lineStartX, 1);

		projectPoint(-12800, 0, 11776);
		lineStartX = projectedX;
		lineStartY = projectedY;
		projectPoint(64000 - 12800, 0, 11776);
		graphics.fillRect(lineStartX, lineStartY, projectedX - lineStartX, 1);

		projectPoint(0, 0, (11776 << 1));
		drawBackdrop(projectedXFixed >> 10, horizonY + 1, newRecord);

		projectPoint(64000 - 12800, 0, (11776 << 1) - 2048);
		int farX = projectedX;
		int farY = projectedY;

		projectPoint(64000 - 12800, 0, 11776 + 512);

		int nearX = 0;

		int nearY = 0;
		projectPoint(64000 - 12800, 0, 6 * 1280);
		nearX = projectedX;
		nearY = projectedY;

		graphics.setColor(gameType == 1 ? 0x70d750 : 0x87d500);
		if (farX < nearX) {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(nearX, farY, farX, farY,
					nearX, nearY, graphics.getColor() & 0xffffff | 0xff000000);
			graphics.fillRect(nearX, farY, 128 - nearX, nearY - farY);
		} else {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(farX, nearY, nearX, nearY,
					farX, farY, graphics.getColor() & 0xffffff | 0xff000000);
			graphics.fillRect(farX, farY, 128 - farX, nearY - farY);
		}

		for (int i = -1; i < 2; i++) {
			graphics.setColor(0xffffff);
			graphics.drawLine(farX + i, farY, nearX + i, nearY);
		}

		graphics.setColor(0xffffff);
		for (int i = 1; i < 4; i++) {
			projectPoint(64000 - 12800 - i * 2560, 0, 13344);
			farX = projectedX;
			farY = projectedY;

			projectPoint(64000 - 12800 - i * 2560, 0, 12560);
			nearX = projectedX;
			nearY = projectedY;
			graphics.drawLine(farX, farY, nearX, nearY);
		}

		projectPoint(32 * 800, 0, 14112);
		farX = projectedX;
		farY = projectedY;
		projectPoint(32 * 800, 0, 11792);
		nearX = projectedX;
		nearY = projectedY;
		for (int i = -1; i < 2; i++) {
			graphics.drawLine(farX + i, farY, nearX + i, nearY);
		}
	}


	private static void drawJavelinThrower() {
		boolean goal = false;

		// Phase 8 with boostTime 41216 is the end position set in updateRunUp.
		if (speed == 0 || (raceState == 8 && boostTime == 41216)) {
			goal = true;
		}

		projectPoint(distanceTravelled / 1000, 0, 100 * 128);
		int shadowY = projectedY;
		drawSprite(162, projectedX, shadowY, 3, 0);
		projectPoint(distanceTravelled / 1000, exitTime, 100 * 128);
		int runnerX = projectedX;
		int runnerY = projectedY;

		if (goal) {
			drawSprite(161, runnerX, runnerY + 2, 33, 0);
		} else {
			drawSprite(boostTime >> 8, runnerX, runnerY, 33, 0);
		}
		int runnerSize = getSpriteHeight(boostTime >> 8);
		int runnerHeight = getSpriteHeight(boostTime >> 8);

		if (raceState == 9 || (raceState == 8 && raceClock == 9)) {

			int flightDistance = position * 160 / 750;
			drawRotatedSprite(59, (runnerX) - (runnerSize >> 2) - (runnerSize >> 3)
					+ (flightDistance
							* sineTable[((startAngle >> 8) + 90) % 360] >> 12),
					(runnerY) - (runnerHeight >> 1) - (runnerHeight >> 2) + (runnerHeight >> 4)
							+ (flightDistance
									* -sineTable[((startAngle >> 8) + 180) % 360] >> 12),
					startAngle >> 8);
		} else {
			int bobOffset = 0;
			if (raceState == 5) {

				bobOffset = (boostTime * 360 / (6) >> 8);
				bobOffset = sineTable[((bobOffset + 90) % 360)] * 181 >> 23;
				bobOffset += 0;
			}
			int javelinAngle = startAngle >> 8;
			if (goal) {
				javelinAngle = 502;
				runnerX += 15;
				bobOffset += 9;
			}
			drawRotatedSprite(59, (runnerX) - (runnerSize >> 2) - (runnerSize >> 3),
					(runnerY) - (runnerHeight >> 1) - (runnerHeight >> 2) + (runnerHeight >> 4) + (runnerHeight >> 5)
							+ bobOffset,
					javelinAngle);

			if (raceState == 6 && position % 2000 < 1000) {
				int sine = sineTable[20];
				int offsetX = 20 * sine >> 15;
				int offsetY = 20 * -sineTable[90 + 10] >> 14;

				drawSprite(67, runnerX + offsetX, runnerY - 39 + offsetY + 3, 24,
						0);

				sine = sineTable[20 + 60];
				offsetX = 20 * sine >> 14;
				offsetY = 20 * -sineTable[90 + 80] >> 14;

				drawSprite(68, runnerX + offsetX, runnerY - 39 + offsetY + 7 + 3, 20,
						0);
			}

			if (raceState == 7 && distanceTravelled >= 43520) {

				if (position % 500 < 250) {

					drawSprite(169, 64, 80, 3, 0);
				}
			}
		}
		if (raceState != 5 && raceState != 8) {
			int tiltLevel = Math.abs(83840 - startAngle) * 6 >> 13;
			if (tiltLevel > 4) {
				tiltLevel = 4;
			}
			int offsetX = 20 * sineTable[57] >> 14;
			int offsetY = 20 * -sineTable[147] >> 14;

			drawSprite(62 + tiltLevel, runnerX + offsetX, shadowY - 39 + offsetY + 3,
					17, 0);
		}

		if (screenId == 4 && raceState == 5
				&& (runStartTime >= 0 || animTime <= 5000 || !blinkState)) {
			drawTapPrompts(position, 100);
		}

		if (raceState == 7) {
			if (startAngle <= 75520 || startAngle >= 89088) {
				graphics.setColor(0xff4a4a);

				graphics.fillRect(0, 0, 128, 5);
				graphics.fillRect(0, 155, 128, 5);
				graphics.fillRect(0, 0, 5, 160);
				graphics.fillRect(128 - 5, 0, 5, 160);
				vibrate(50);
			}
		}
	}


	private static int scaleToIndex(int score) {
		int index = (score * 125 / 2424) - 259 + 2;
		if (index < 0) {
			index = 0;
		}
		return index;
	}


	private static int unscaleRandom(int index) {
		return ((index + 259) * 2424 + (nextRandom() % 2424))
				/ 125;
	}


	private static void loadSprint() {
		loadSpriteGroup(5);
		loadSpriteGroup(6);
		loadStrings(0);
		lowerIsBetter = true;

		if (gameType == 3) {

			startAngle = 0;
		} else {
			startAngle = 6 - playerCount;
		}
		raceState = 0;
		lanePositions = new int[6];
		reactionTimes = new int[6];
		// When resumingSave is set, existing high scores and spline points are kept across a restart.
		if (!resumingSave) {

			splinePoints = new int[10 * 3];
			checkpoints = new int[6 * 2];

			for (int i = splinePoints.length - 1; i >= 0; i--) {
				splinePoints[i] = 0;
			}
			for (int i = checkpoints.length - 1; i >= 0; i--) {
				checkpoints[i] = 0;
			}
		}

		gridCells = new int[10 * 3];
		splitTimes = new int[9 + 2];
		allocHitHistory();
		initTracks();
		newRecord = false;

		barHeight = 0;
	}


	private static void unloadSprint() {
		unloadSpriteGroup(5);
		unloadSpriteGroup(6);
		clearStrings(0);

		introDone = false;
		lanePositions = null;
		reactionTimes = null;
		splinePoints = null;
		gridCells = null;
		checkpoints = null;
		splitTimes = null;
		freeHitHistory();
	}


	private static void resetSprint() {
		speed = startAngle + currentIndex;
		resetSprintStart();

		for (int i = 0; i < splitTimes.length; i++) {
			splitTimes[i] = -1;
		}
		newRecord = false;
		slopeStart = 0;
		boostTime = -1;

		barHeight = 0;
		// Sets bit i for each entry with a zero count. This needs altitude+currentIndex to be at
		// most 6 to stay inside checkpoints.
		for (int i = startAngle; i < startAngle + currentIndex; i++) {
			if (checkpoints[2 * i + 1] == 0) {
				barHeight |= 1 << i;
			}
		}
	}


	private static void resetSprintStart() {
		raceState = 0;
		bonusTotal = 0;
		phase = 2;
		for (int i = 0; i < lanePositions.length; i++) {
			lanePositions[i] = 0;
			reactionTimes[i] = 100 + (nextRandom() % 400);
		}

		bestTime = (nextRandom() % 1000);
		introDone = false;
		landingAngle = 0x200;
		physicsTime = 0;
		distanceTravelled = 0;
		exitTime = -1;
		resetRunUp();
	}


    // Cosine-eased blend from "from" to "to"; t runs 0..16384
    private static int cosineLerp(int from, int to, int t) {
        int angle = ((t * 180 >> 14) + 270) % 360;
        int frac = t * 180 >> 6 & 0xff;
        int weight = 8192 + (sineTable[angle] * (256 - frac) + sineTable[(angle + 1) % 360] * frac >> 9);
        return (to * weight >> 14) + (from * (16383 - weight) >> 14);
    }


    // Fills a ground patch between two depths, with slanted triangles on both edges
    private static void fillGroundStrip(int leftX, int rightX, int height, int nearZ, int farZ, int color) {
        // projectPoint reports through projectedX and projectedY, so each result must be
        // copied out before the next call overwrites it.
        projectPoint(leftX, height, nearZ);
        int nearLeft = projectedX;
        int nearY = projectedY;
        projectPoint(leftX, height, farZ);
        int farLeft = projectedX;
        int farY = projectedY;
        if ((nearLeft < farLeft ? nearLeft : farLeft) > 128) {
            return;
        }
        int nearRight = projectColumn(rightX, nearZ);
        int farRight = projectColumn(rightX, farZ);
        if ((nearRight < farRight ? farRight : nearRight) < 0) {
            return;
        }
        graphics.setColor(color);
        int left;
        if (nearLeft > farLeft) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(nearLeft, farY, farLeft, farY, nearLeft, nearY, graphics.getColor() & 0xffffff | 0xff000000);
            left = nearLeft;
        } else {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(farLeft, nearY, nearLeft, nearY, farLeft, farY, graphics.getColor() & 0xffffff | 0xff000000);
            left = farLeft;
        }
        int right;
        if (nearRight < farRight) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(nearRight, farY, farRight, farY, nearRight, nearY, graphics.getColor() & 0xffffff | 0xff000000);
            right = nearRight;
        } else {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(farRight, nearY, nearRight, nearY, farRight, farY, graphics.getColor() & 0xffffff | 0xff000000);
            right = farRight;
        }
        graphics.fillRect(left, nearY, right - left, farY - nearY);
    }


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
    private static int computeHopHeight() {
        int midMark = checkpoints[2] * 1000;
        int lastMark = checkpoints[6] * 1000;
        int remaining;
        if (distanceTravelled >= slopeStart * 1000 && distanceTravelled < midMark) {
            remaining = (midMark - distanceTravelled) / (checkpoints[2] - slopeStart) * 256 / 1000;
            boostTime = ((distanceTravelled - slopeStart * 1000) / 256000 + 9) % 10;
        } else if (distanceTravelled >= midMark && distanceTravelled < lastMark) {
            remaining = ((lastMark - distanceTravelled) / (checkpoints[6] - checkpoints[2]) << 8) / 1000;
            boostTime = ((distanceTravelled - midMark) / 256000 + 9) % 10;
        } else {
            if (distanceTravelled < lastMark || distanceTravelled >= finishLine * 1000) {
                return 0;
            }
            // This counts on every frame in the second half of the final band. drawTripleJump
            // samples position only on the frame where finalHopFrames is exactly 1.
            if ((remaining = ((finishLine * 1000 - distanceTravelled) / (finishLine - checkpoints[6]) << 8) / 1000) < 128) {
                finalHopFrames++;
            }
            tiltTarget = remaining << 1;
            boostTime = (256 - remaining) * 15 >> 8;
            int clamped = 0;
            if ((boostTime < 14 ? boostTime : 14) >= 0) {
                clamped = boostTime < 14 ? boostTime : 14;
            }
            boostTime = clamped;
        }
        // The shift applies to the whole sum: a quadratic in remaining (0..256), weighted by hopArcSquare
        // and hopArcLinear, divided by 64.
        return hopArcSquare * (remaining * remaining >> 8) + hopArcLinear * remaining >> 6;
    }


    private static void drawMarker(int worldX, int height, int depth, int sprite) {
        projectPoint(worldX, height, depth);
        drawSprite(sprite, projectedX, projectedY, 40, 0);
    }


    private static void drawSandPit() {
        projectPoint(28672, 256, 7184);
        if (gameType != 1) {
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
        int result = slots[slotIndex].bestResult;
        if (slotIndex < currentIndex && result < attemptResults[slotIndex]) {
            result = attemptResults[slotIndex];
        }
        return result;
    }


    private static void drawStandings(int fromPos, int toPos, int progress) {
        int slotCount = currentIndex;
        int viewPos = cosineLerp(fromPos << 5, toPos << 5, progress << 6) >> 5;
        // This is the same conversion as the distance needle in drawTripleJump, so the two must
        // stay in step. With the reset finishLine of 64256 it gives 43743 * 2 / 5 * 100 >> 8 =
        // 6834.
        int finishPos = (finishLine - 20513 << 1) / 5 * 100 >> 8;
        int chartStart = (finishPos - 1300) * 78 / 100;
        int finishX = (finishPos - viewPos) * 78 / 100 + 38;
        if (attempts > 0) {
            slotCount = 6;
        }
        // This runs every time the standings are drawn, so readoutLag decays by 7/8 per frame down
        // toward 128, for example 1500, 1312, 1148.
        if (readoutLag > 128) {
            readoutLag = readoutLag * 7 >> 3;
        }
        applyClip();
        int playerReached = 0;
        if (slotPosition(currentIndex) <= toPos) {
            playerReached = 1;
        }
        for (int mark = 0; mark < 8; mark++) {
            int markX = finishX - chartStart + mark * 78;
            int label = mark + 13;
            drawSprite(131 + label / 10 % 10, markX - 3 - 7, 50, 36, 0);
            drawSprite(131 + label % 10, markX - 3, 50, 36, 0);
            drawSprite(5, markX, 58, 33, 0);
            drawSprite(5, markX + 39, 58, 33, 0);
        }
        int flagX = finishX + 19;
        if (flagOffsetY < 0) {
            drawSprite(4, flagX + flagOffsetX, 102 + flagOffsetY, 6, 0);
            drawSprite(4, flagX, 102, 6, 0);
        } else {
            drawSprite(4, flagX, 102, 6, 0);
            drawSprite(4, flagX + flagOffsetX, 102 + flagOffsetY, 6, 0);
        }
        graphics.drawLine((recordDistance - viewPos) * 78 / 100 + 38, 63, (recordDistance - viewPos) * 78 / 100 + 38 + 38, 141);
        graphics.setColor(16777215);
        if (progress > 192 && (progress >> 4 & 1) == 1 && playerReached != 0) {
            graphics.drawLine(finishX, 63, finishX + 38, 141);
        }
        for (int slot = 0; slot < slotCount; slot++) {
            if (slot != currentIndex || playerReached == 0) {
                graphics.drawLine(finishX + (slotPosition(slot) - finishPos) * 78 / 100, 63,
                        finishX + (slotPosition(slot) - finishPos) * 78 / 100 + 38, 141);
            }
        }
        graphics.setColor(8092027);
        int slot;
        for (slot = 0; slot < slotCount; slot++) {
            if (slot != currentIndex || playerReached == 0) {
                int poleHeight = (12 + slot * 3 << 1) / 3;
                int poleX = (slotPosition(slot) - finishPos) * 78 / 100 + finishX + 38;
                graphics.drawLine(poleX, 141, poleX, 141 - poleHeight);
                drawSprite(19 + slots[slot].iconIndex, poleX, 141 - poleHeight, 36, 0);
            }
        }
        // Player's pole blinks at the finish once reached
        if (playerReached != 0 && progress > 192 && (progress >> 6 & 1) == 1) {
            int poleHeight = (12 + slot * 3 << 1) / 3;
            graphics.setColor(8092027);
            int poleX = finishX + 38;
            graphics.drawLine(poleX, 141, poleX, 141 - poleHeight);
            drawSprite(19 + slots[currentIndex].iconIndex, poleX, 141 - poleHeight, 36, 0);
        }
    }


    private static void drawJumper() {
        int distance = distanceTravelled / 1000;
        projectPoint(distance, 0, 6272);
        drawSprite(162, projectedX, projectedY, 10, 0);
        if (raceState <= 4) {
            if (raceState != 1 && raceState != 0) {
                drawSprite(102 + distanceTravelled / 160000 * 8 / 10 % 6, projectedX, projectedY, 40, 0);
            } else {
                drawSprite(161, projectedX - 7, projectedY + 2, 40, 0);
            }
            if (screenId == 4 && (raceState == 2 || raceState == 1) && distance < 17920
                    && (runStartTime >= 0 || animTime <= 5000 || !blinkState)) {
                drawTapPrompts(raceClock, 80);
            }
            return;
        }
        if (distance >= checkpoints[6] && distance < finishLine) {
            drawMarker(distance, controlMode / 4, 6272, gridCells[boostTime]);
        } else if (distance >= finishLine) {
            if (raceClock > 350) {
                drawMarker(distance, controlMode / 4, 6272, 102 + distanceTravelled / 160000 * 8 / 10 % 6);
            } else {
                drawMarker(distance, controlMode / 4, 6272, 9);
            }
        } else {
            drawMarker(distance, controlMode / 4, 6272, 102 + distanceTravelled / 160000 * 8 / 10 % 6);
        }
        for (int gate = 0; gate < 2; gate++) {
            drawMarker(checkpoints[(gate << 2) + 2], 0, 5728, 147 + checkpoints[(gate << 2) + 3]);
            drawSprite(169, projectedX, projectedY + 14, 40, 0);
        }
        if (baseX < 2 || distance < checkpoints[6] + 384) {
            drawMarker(distance, 0, 5576, 146);
        }
    }


    private static void drawTakeoffCloseUp() {
        // This is zero at distance 19968, the same mark drawn in drawRunway. For example, 20480
        // gives 512 * 96 >> 9 = 96.
        int offsetX = (distanceTravelled / 1000 - 19968) * 96 >> 9;
        // The cap is written back into exitTime, so it persists beyond this frame.
        if (exitTime > 65536) {
            exitTime = 65536;
        }
        int blend = 65536 - exitTime >> 7;
        // The sum is shifted, not each term. drawTripleJump uses the same expression for raceState
        // 3.
        int baseY = reactionTimes[16] + reactionTimes[14] >> 17;
        int spriteY = ((exitTime - 32768 >> 7) * baseY >> 7) / 3 + baseY / 3;
        int scale = (340 * blend >> 8) + (380 * (256 - blend) >> 8);
        drawSprite(2, -6 + offsetX + 7, baseY, 24, 0);
        boolean pastEdge = false;
        if (-6 + offsetX + 7 > 103) {
            pastEdge = true;
        }
        fouled = pastEdge;
        drawRotatedSprite(1, -6 + offsetX - -6 - 20, spriteY - 10, scale);
    }


    private static void drawRunway() {
        int skyLine = projectRow(0, 23552);
        int groundLine = projectRow(0, 7200);
        int laneLineFar = projectRow(0, 5648);
        int laneLineNear = projectRow(0, 6848);
        int laneLineMid = projectRow(0, 6016);
        if (gameType != 1) {
            graphics.setColor(127);
            graphics.fillRect(0, skyLine - 160, 128, 160);
        } else {
            graphics.setColor(16751616);
            graphics.fillRect(0, skyLine - 160, 128, 160);
        }
        if (skyLine > 0) {
            projectPoint(0, 0, 23552);
            int skyX = projectColumn(0, 23552);
            int skyY = skyLine + 1;
            boolean celebrate = false;
            if (gameType != 3 && raceState == 5 && baseX == 2 && finishLine > 31488) {
                celebrate = true;
            }
            drawBackdrop(skyX, skyY, celebrate);
        }
        if (gameType != 1) {
            graphics.setColor(8901888);
            graphics.fillRect(0, skyLine, 128, groundLine - skyLine);
            graphics.setColor(15352643);
            graphics.fillRect(0, groundLine, 128, 160 - groundLine);
            graphics.setColor(9211020);
            drawHorizontalLine(0, groundLine, 128);
            drawHorizontalLine(0, laneLineFar, 128);
            graphics.setColor(16777215);
            drawHorizontalLine(0, laneLineNear, 128);
            drawHorizontalLine(0, laneLineMid, 128);
        } else {
            graphics.setColor(8897792);
            graphics.fillRect(0, skyLine, 128, groundLine - skyLine);
            graphics.setColor(15351342);
            graphics.fillRect(0, groundLine, 128, 160 - groundLine);
            graphics.setColor(9211020);
            drawHorizontalLine(0, groundLine, 128);
            drawHorizontalLine(0, laneLineFar, 128);
            graphics.setColor(16777215);
            drawHorizontalLine(0, laneLineNear, 128);
            drawHorizontalLine(0, laneLineMid, 128);
        }
        // Finish area outline
        projectPoint(17920, 0, 6784);
        int startNearX = projectedX;
        int startNearY = projectedY;
        projectPoint(20481, 0, 6784);
        int finishNearX = projectedX;
        int finishNearY = projectedY;
        if (startNearX <= 128 && finishNearX >= 0) {
            projectPoint(20481, 0, 6016);
            int finishFarX = projectedX;
            int finishFarY = projectedY;
            graphics.setColor(16777215);
            graphics.drawLine(finishFarX, finishFarY, finishNearX, finishNearY);
            for (int offset = 1; offset < 5; offset++) {
                graphics.drawLine(finishFarX + offset, finishFarY, finishNearX + offset, finishNearY);
            }
            graphics.setColor(7540752);
            for (int offset = 5; offset < 9; offset++) {
                graphics.drawLine(finishFarX + offset, finishFarY, finishNearX + offset, finishNearY);
            }
            graphics.drawLine(finishFarX + 8, finishFarY, finishNearX + 8, finishNearY);
            projectPoint(19968, 0, 6016);
            int markFarX = projectedX;
            int markFarY = projectedY;
            projectPoint(19968, 0, 6784);
            int markNearX = projectedX;
            int markNearY = projectedY;
            graphics.setColor(16777215);
            graphics.drawLine(markFarX, markFarY, markNearX, markNearY);
            projectPoint(17920, 0, 6016);
            int startFarX = projectedX;
            int startFarY = projectedY;
            graphics.setColor(16777215);
            graphics.drawLine(startFarX, startFarY, startNearX, startNearY);
        }
        drawSandPit();
        for (int post = 0; post < 4; post++) {
            projectPoint(post * 7680 - 768, 0, 8448);
            drawButton(projectedX, projectedY, false);
        }
        if (raceState == 4 && foulShown) {
            drawMarker(20481, 0, 7680, 174);
            return;
        }
        drawMarker(20481, 0, 7680, 173);
    }


    private static void drawTripleJump() {
        if (screenId == 14) {
            if (!standingsSetUp) {
                standingsSetUp = true;
            }
            // Progress is raceClock * 256 / 2000, capped at 255, so it is full after 2000.
            // advancePending follows after 3000.
            drawStandings(previousJump, currentJump, (raceClock << 8) / 2000 < 255 ? (raceClock << 8) / 2000 : 255);
            graphics.setColor(16777215);
            drawStyledText(1024, slots[currentIndex].label, 64, 97, 33);
            if (raceClock > 2000) {
                drawTimerBar(slotTargets[currentIndex], 0, true);
            } else {
                drawTimerBar(slotTargets[currentIndex] - readoutLag / 128, 0, true);
            }
            if (raceClock > 3000) {
                advancePending = true;
                standingsSetUp = false;
            }
            return;
        }
        if (screenId < 4) {
            updateTripleJump();
        }
        // Camera placement per race state
        switch (raceState) {
            case 0:
                {
                    int t = (raceClock << 14) / 10000;
                    cameraX = cosineLerp(31232, distanceTravelled / 1000, t);
                    cameraY = cosineLerp(1280, 2560, t);
                    cameraZ = 3200;
                    cameraAngle = cosineLerp(3840, 7680, t);
                    raceClock += delta;
                    break;
                }
            case 1:
                cameraX = distanceTravelled / 1000;
                cameraY = 2560;
                cameraZ = 3200;
                cameraAngle = 7680;
                break;
            case 2:
                {
                    int lead;
                    if (distanceTravelled < 17920000) {
                        lead = 0;
                    } else {
                        lead = (distanceTravelled - 17920000) / 3;
                    }
                    cameraX = (distanceTravelled + lead + (19968000 - Math.abs(distanceTravelled - 19968000)) / 100) / 1000;
                    cameraY = 2560 - (19968 - Math.abs(distanceTravelled / 1000 - 19968) >> 4);
                    cameraZ = 3200;
                    cameraAngle = 7680 - (19968 - Math.abs(distanceTravelled / 1000 - 19968)) / 5;
                    break;
                }
            case 4:
                {
                    if (!foulShown && raceClock > 2000) {
                        foulShown = true;
                    }
                    // foulClockStarted makes raceClock restart from 0 once, on entry to this state.
                    if (!foulClockStarted) {
                        raceClock = 0;
                        foulClockStarted = true;
                    }
                    int t = raceClock * 16384 / 4000;
                    if (t > 16384) {
                        t = 16384;
                    }
                    int targetY = cosineLerp(2560, 1280, 9120);
                    int targetAngle = cosineLerp(256, 512, 9120);
                    cameraX = cosineLerp(20864, 21537, t);
                    cameraY = cosineLerp(1280, targetY, t);
                    cameraZ = cosineLerp(3200, 3072, t);
                    cameraAngle = cosineLerp(3712, targetAngle, t);
                    if (raceClock < 50000) {
                        raceClock += delta;
                        distanceTravelled += stepSpeed(raceClock);
                    }
                    break;
                }
            case 5:
                if (finalHopFrames == 1) {
                    // delta must be non-zero here.
                    position = (distanceTravelled - cameraX * 1000) / delta;
                }
                if (finalHopFrames > 0 && position > 0) {
                    // tiltTarget runs 0..512, so this moves the camera by up to twice position.
                    // The shift covers the whole product.
                    cameraX += position * delta / 1000 * tiltTarget >> 8;
                    break;
                }
                cameraX = distanceTravelled / 1000;
                cameraY = 1280;
                cameraZ = 3200;
                cameraAngle = 3840;
                break;
            default:
                break;
        }
        if (raceState == 6) {
            if (!standingsSetUp) {
                trackPoints = standingsGradient;
                trackPointCount = trackPoints.length / 2;
                standingsSetUp = true;
            }
            if (screenId != 4) {
                raceClock += delta;
            }
            drawStandings(previousJump, currentJump, (raceClock << 8) / 2000 < 255 ? (raceClock << 8) / 2000 : 255);
            if (newRecord) {
                drawFrameBox();
            }
        } else if (raceState == 3) {
            if (!takeoffViewSet) {
                trackPoints = reactionTimes;
                trackPointCount = trackPoints.length / 2;
                takeoffViewSet = true;
            }
            applyClip();
            drawSprite(3, 96, reactionTimes[16] + reactionTimes[14] >> 17, 3, 0);
            if ((raceClock / 150 & 1) == 0) {
                drawSprite(169, 64, 120, 33, 0);
            }
            drawTakeoffCloseUp();
        } else {
            if ((raceState == 5 || raceState == 4) && takeoffViewSet) {
                takeoffViewSet = false;
            }
            drawRunway();
            drawJumper();
            if (foulShown) {
                drawFrameBox();
            }
        }
        if (screenId != 3 && raceState != 6 && raceState != 4) {
            if (raceState == 1) {
                int clock;
                if ((clock = raceClock) > 1000) {
                    clock = 1000;
                }
                drawTimerBar(0, (char) -1 - clock * (char) -1 / 1000, true);
                return;
            }
            int travelled;
            if (distanceTravelled / 1000 < finishLine) {
                travelled = distanceTravelled / 1000 - 20513;
            } else {
                travelled = finishLine - 20513;
            }
            if (travelled < 0) {
                travelled = 0;
            }
            if (raceState == 3) {
                travelled = 0;
            }
            drawTimerBar(travelled * 2 / 5 * 100 / 256, 0, true);
        }
    }


    private static void loadTripleJump() {
        loadSpriteGroup(1);
        loadSpriteGroup(6);
        gridCells = loadIntArray(0, 674, 60, (int[]) null);
        checkpoints = new int[8];
        reactionTimes = loadIntArray(0, 434, 128, (int[]) null);
        standingsGradient = loadIntArray(0, 562, 112, (int[]) null);
        // This takes trackPointCount as it stands now. drawTripleJump reassigns it later, when a
        // curve is selected.
        pointCount = trackPointCount;
        bestTime = 1000000000;
        previousJump = 1829;
        currentJump = 1829;
        foulShown = false;
        allocHitHistory();
        if (gameType == 1) {
            int[] themeColors = loadIntArray(0, 1078, 72, (int[]) null);
            replaceColors(reactionTimes, themeColors, 3, 2);
            replaceColors(standingsGradient, themeColors, 5, 4);
        }
    }


    /**
     * This is the counterpart of loadTripleJump and drops what it loaded, including image sets 1 and 6.
     */
    private static void unloadTripleJump() {
        poseOffsets = null;
        reactionTimes = null;
        standingsGradient = null;
        gridCells = null;
        checkpoints = null;
        unloadSpriteGroup(1);
        unloadSpriteGroup(6);
        freeHitHistory();
    }


    /**
     * checkpoints must already be allocated by loadTripleJump. After unloadTripleJump, the loop below would
     * fail on the null array.
     */
    private static void resetTripleJump() {
        raceState = 0;
        takeoffViewSet = false;
        introDone = false;
        takeoffDone = false;
        newRecord = false;
        foulHandled = false;
        jumpLanded = false;
        foulClockStarted = false;
        foulShown = false;
        standingsSetUp = false;
        bestTime = 1000000000;
        barHeight = 256;
        advancePending = true;
        readoutLag = 1500;
        finishLine = 64256;
        raceClock = 0;
        finalHopFrames = 0;
        position = 0;
        boostTime = 0;
        speed = 0;
        bonusTotal = 0;
        distanceTravelled = 0;
        baseX = 0;
        for (int index = 0; index < 8; index++) {
            checkpoints[index] = 0;
        }
        randomizeFlag();
        resetRunUp();
    }


    // Advances the motion values by the elapsed milliseconds
    private static void integrateMotion(int elapsedMs) {
        // Rates are per 1000 ms. startAngle is updated before exitTime uses it, so steering
        // reacts within the same step. Integer division drops small steps; for example, 50 * 16 /
        // 1000 is 0.
        distanceTravelled += physicsTime * elapsedMs / 1000;
        startAngle += landingAngle * elapsedMs / 1000;
        exitTime += startAngle * elapsedMs / 1000;
    }


    private static void updateTripleJump() {

        int distanceScaled = distanceTravelled / 1000;
        int jumpLength;

        raceClock += delta;

        if (screenId == 14) {

            if (entriesPending) {

                // Only slots at playerCount and above get a generated result. These are the same
                // slots whose score is saved and that are marked locked on load.
                int slotIndex = playerCount;

                while (slotIndex < 6) {
                    int score = slots[slotIndex].skill + (nextRandom() % 20);

                    int length = tripleJumpLength(score);
                    currentIndex = slotIndex;
                    slotTargets[slotIndex] = length;

                    statusText = formatValue(length, false);
                    setAttemptResult(length, tripleJumpPoints(length));

                    slotIndex++;
                }

                // Starting one below playerCount means the increment under advancePending lands on
                // the first generated slot. Each later pass replays the next slot's stored level,
                // and reaching 6 leaves for screen 13.
                currentIndex = playerCount - 1;

                advancePending = true;
                entriesPending = false;
                trackPoints = standingsGradient;
                trackPointCount = (trackPoints.length / 2);
            }

            if (advancePending) {

                currentIndex++;

                if (currentIndex == 6) {
                    changeScreen(13);
                } else {

                    advancePending = false;
                    standingsSetUp = false;
                    readoutLag = 10000;
                    raceClock = 0;

                    // This is the inverse of the level conversion at distance 5. Level 400 gives
                    // 400 * 5 / 2 * 256 / 100 = 2560, so finishLine = 23073.
                    finishLine = 20513 + slotTargets[currentIndex] * 5 / 2 * 256 / 100;

                    randomizeFlag();
                    previousJump = currentJump;
                    currentJump = slotTargets[currentIndex];
                }
            }

            return;
        }

        if (raceState == 3) {

            if (!introDone) {

                if (exitTime >= 65536) {

                    startAngle = -startAngle;
                    slopeStart = distanceScaled;

                    bonusLevel = 1792 + runSpeed / 3000;

                    int bar = 210 + ((speed / 1000) - 1024) / 24;
                    bar -= (20513 - slopeStart) / 4;

                    if (bar > 275) bar = 275;
                    if (bar < 220) bar = 220;

                    barHeight = bar;

                    hopArcSquare = -bonusLevel;
                    hopArcLinear = bonusLevel;
                    bonusLevel = bonusLevel * 4 / 20 + bonusLevel / 2;

                    introDone = true;
                    bestTime = raceClock;

                    // This sets the first hop target and places the second one 2176 further on.
                    // The landing line finishLine sits 3200 past the second target.
                    checkpoints[2] =
                            24064 - (20513 - slopeStart) - bonusLevel / 72;
                    checkpoints[6] = checkpoints[2] + 2176;
                    finishLine = checkpoints[6] + 3200;

                    exitTime = 65536;

                    vibrate(50);
                    return;
                }

                integrateMotion(delta);
            }

            if (!takeoffDone) {

                if (distanceTravelled > 20513000) {
                    // If no key was pressed by 20513, the same angle change as the key in
                    // handleTripleJumpKey case 3 is applied here. takeoffDone makes sure it happens only once.
                    landingAngle *= 20;
                    takeoffDone = true;
                }
            }

            // State 3 ends 200 time units after the intro finished, since bestTime holds raceClock at
            // that moment.
            if (raceClock > bestTime + 200) {

                raceClock = 0;

                if (fouled) {
                    raceState = 4;
                    playEffect(21, 128, 1);
                } else {
                    raceState = 5;
                    controlMode = 0;
                    playEffect(20, 128, 1);
                }
            }

            return;
        }

        if (raceState == 2) {
            distanceTravelled += stepSpeed(raceClock);

            // speed is read as "not yet captured" while it is 0, so runSpeed is taken once
            // when 17920 is reached.
            if (distanceScaled >= 17920 &&
                    speed == 0) {
                speed = runSpeed;
            }

            // distanceTravelled is snapped to exactly 19968000 so state 3 always starts from the same
            // point.
            if (distanceScaled >= 19968) {

                raceState = 3;
                raceClock = 0;

                exitTime = 32768;
                startAngle = 9216;

                landingAngle = 9216;
                slopeStart = 0;
                distanceTravelled = 19968000;

                physicsTime = 450000 + ((speed - 1024000) / 15);
            }

            return;
        }

        if (raceState == 0) {
            if (screenId == 4 || raceClock > 10000) {
                bonusTotal = 0;
                raceClock = 0;
                raceState = 1;
            }

            return;
        }

        if (raceState == 4) {

            if (foulShown && !foulHandled) {
                foulHandled = true;
                playEffect(26, 120, 1);
                statusText = "Foul";
                setAttemptResult(0, 0);
                changeScreen(5);
            }

            return;
        }

        if (raceState == 5) {

            // Past the landing line, progress is halved and only resumes after raceClock exceeds 350.
            if (distanceScaled > finishLine) {

                if (raceClock > 350) {
                    distanceTravelled += (bonusLevel * delta / 2);
                }

                controlMode = 0;

            } else {

                distanceTravelled += bonusLevel * delta;

                controlMode = computeHopHeight();
            }

            // checkpoints holds one group of four ints per hop (baseX 0 or 1). Offset 0 is the
            // recorded position, +1 is the done flag, +2 is the target and +3 is the grade.
            // distanceTravelled is in thousandths of these positions.
            if (baseX < 2) {

                if (checkpoints[(baseX << 2) + 1] == 0) {

                    if (distanceTravelled > (checkpoints[(baseX << 2) + 2] * 1000 + 384000)) {

                        checkpoints[(baseX << 2) + 3] = 1;

                        baseX++;
                        checkpoints[((baseX - 1) << 2) + 1] = 1;

                        playEffect(21, 120, 1);
                    }
                }

            }

            // jumpLanded latches once. raceClock is reset so the 700-unit wait before the result
            // counts from landing.
            if (!jumpLanded) {

                if (distanceTravelled > finishLine * 1000) {

                    jumpLanded = true;
                    raceClock = 0;

                    playEffect(22, 128, 1);
                    vibrate(150);
                }

                return;
            }

            if (raceClock > 700) {

                previousJump = currentJump;

                // This turns the landing line into the level that is shown. It takes finishLine
                // above 20513, multiplies by 2/5 and by 100/256. Example: finishLine 23073 gives
                // 2560, then 1024, then 102400 >> 8 = 400. The computer jumps in updateTripleJump run it in reverse.
                currentJump = ((finishLine - 20513) * 2 / 5) * 100 >> 8;

                raceState = 6;
                raceClock = 0;
                readoutLag = 10000;
            }

            return;
        }

        if (raceState == 6) {

            jumpLength = ((finishLine - 20513) * 2) / 5 * 100 / 256;

            // gameType 3 never updates recordDistance. newRecord limits the message to one per
            // attempt.
            if (newRecord == false && gameType != 3 && jumpLength > recordDistance) {
                drawTitleText(labels[91]);
                playEffect(5, 160, 1);
                newRecord = true;
                recordDistance = jumpLength;
            }

            if (raceClock > 2000) {
                statusText = formatValue(jumpLength, false);
                setAttemptResult(jumpLength, tripleJumpPoints(jumpLength));
                changeScreen(5);

                readoutLag = 10000;
            }
        }

    }


    private static void handleTripleJumpKey(int key) {

        int term;
        int blend;
        int sum;
        boolean leftKey = false;
        boolean rightKey = false;

        switch (raceState) {
            case 1:

                leftKey = matchesKey(key, 131094);
                rightKey = matchesKey(key, 131096);

                if (leftKey || rightKey) {

                    raceState = 2;
                    raceClock = 0;

                    registerTap(raceClock, leftKey, rightKey);

                    statusText = "Foul";
                }

                break;

            case 2:

                leftKey = matchesKey(key, 131094);
                rightKey = matchesKey(key, 131096);

                // Keys only count before distanceTravelled reaches 17920000, the same point where
                // updateTripleJump captures speed.
                if (distanceTravelled < 17920000) {
                    if (leftKey || rightKey) {
                        registerTap(raceClock, leftKey, rightKey);
                    }
                }

                break;

            case 3:

                if (!takeoffDone && !introDone && matchesKey(key, 196627)) {

                    landingAngle *= 20;
                    integrateMotion(190);
                    takeoffDone = true;
                    resetKeys();
                }

                break;

            case 4:

                if (matchesKey(key, 196627)) {

                    statusText = "Foul";

                    setAttemptResult(0, 0);
                    raceClock = 0;
                    changeScreen(5);
                }

                break;

            case 5:

                if (matchesKey(key, 196627)) {

                    if (baseX > 1) {
                        break;
                    }

                    int hopOffset = baseX << 2;
                    int hopTarget = checkpoints[hopOffset + 2];
                    int targetShift = bonusLevel / 72;
                    int fromTarget = distanceTravelled / 1000;
                    fromTarget -= hopTarget;
                    fromTarget -= targetShift;

                    int miss = Math.abs(fromTarget);

                    if (miss > 256) {
                        miss = 256;
                    }

                    // A press that reaches the cap is ignored. That hop is then left to the
                    // automatic pass in updateTripleJump once distanceTravelled is 384 past the target.
                    if (miss == 256 && checkpoints[hopOffset + 1] == 0) {
                        break;
                    }

                    if (checkpoints[hopOffset + 1] != 0 || miss >= 500) {
                        break;
                    }

                    checkpoints[hopOffset] = distanceTravelled / 1000;

                    if (baseX == 0) {

                        // The gap to the next target blends the barHeight-scaled length (weight
                        // 256 - miss) with the fixed 2176 gap used at takeoff (weight miss).
                        // At miss 256 the result is exactly the default layout from updateTripleJump.
                        // For barHeight 256 and miss 128: 1856 + 1088 = 2944.
                        term = 3712 * (barHeight) >> 8;
                        blend = term * (256 - miss) >> 8;
                        term = 2176 * (256 - (256 - miss)) >> 8;
                        sum = blend + term;

                        checkpoints[6] = checkpoints[2] + sum;
                        finishLine = checkpoints[6] + 3200;

                    } else {

                        // The same blend for the second hop, between 4352 * barHeight / 256 and
                        // the fixed 3200 gap that updateTripleJump adds to get finishLine.
                        term = 4352 * (barHeight) >> 8;
                        blend = term * (256 - miss) >> 8;
                        term = 3200 * (256 - (256 - miss)) >> 8;
                        sum = blend + term;

                        finishLine = checkpoints[6] + sum;
                    }

                    // hopArcLinear moves linearly from 3072 at miss 0 to 1024 at miss 256, and
                    // hopArcSquare takes the negated value. For miss 128: 512000 + 1536000 = 2048000,
                    // and dividing by 1000 gives 2048.
                    blend = 1024000 * (256 - (256 - miss)) >> 8;
                    sum = 3072000 * (256 - miss) >> 8;
                    blend += sum;
                    sum = blend / 1000;

                    hopArcLinear = sum;
                    hopArcSquare = -sum;

                    checkpoints[hopOffset + 1] = 1;
                    // The grade is 5 - miss / 60, floored at 1. A miss of 0 gives 5, 120 gives 3
                    // and 256 gives 1. Grades 3 and below vibrate.
                    checkpoints[hopOffset + 3] = 5 - (miss / 60);

                    if (checkpoints[hopOffset + 3] < 1) {
                        checkpoints[hopOffset + 3] = 1;
                    }

                    if (checkpoints[hopOffset + 3] <= 3) {
                        vibrate(50);
                    }

                    ++baseX;

                    playEffect(20, 128, 1);
                }


                break;

            case 6:

                if (matchesKey(key, 196627)) {

                    // This divides in a different order than updateTripleJump, so integer truncation
                    // can give a different level for the same finishLine.
                    int jumpLength = (finishLine - 20513) * 100 / 256 * 2 / 5;

                    statusText = formatValue(jumpLength, false);
                    setAttemptResult(jumpLength, tripleJumpPoints(jumpLength));
                    changeScreen(5);

                    readoutLag = 128;
                }
        }

    }


    private static int tripleJumpPoints(int jumpLength) {

        if (jumpLength < 1690) {
            return (jumpLength - 1350) * 58 / 100;
        }

        return (jumpLength - 1690) * 36 / 100 + 200;
    }


    /**
     * This is the inverse of tripleJumpPoints. The nextRandom() % 100 term adds hundredths before
     * the divide, spreading levels that share a score. Example: 236 gives 1690 + (3600 + r) / 36,
     * which is 1790 for r below 36.
     */
    private static int tripleJumpLength(int score) {

        if (score >= 200) {
            return 1690 + ((score - 200) * 100 + nextRandom() % 100) / 36;
        }

        return 1350 + (score * 100 + nextRandom() % 100) / 58;
    }


    private static void prepareScoreList() {

        firstRow = 0;

        if (inGame) {

            if (screenId == 10) {
                shownTable = 0;
            } else {
                shownTable = currentEvent;
            }
        }

        if (!inGame || screenId == 8 || screenId == 10) {

            loadScores(shownTable);
        }

        listScrollOffset = 0;

        if (screenId == 8 || screenId == 10 || screenId == 13 || screenId == 7 || screenId == 9 || screenId == 11) {

            int startIndex = 0;

            if (screenId == 8 || screenId == 10) {

                startIndex = newScoreRows[0];

                for (int index = 1; index < playerCount; index++) {

                    if (newScoreRows[index] != -1 && newScoreRows[index] < startIndex) {
                        startIndex = newScoreRows[index];
                    }
                }

            } else {

                // This picks the first unlocked slot in slotOrder order. It stays 0 if all of
                // them are locked.
                for (int index = 0; index < 6; index++) {
                    if (!slots[slotOrder[index]].isComputer) {
                        startIndex = index;
                        break;
                    }
                }
            }

            // scroll so that the first relevant row is at the top
            listScrollOffset += startIndex * ((getFontHeight(0) * 3 >> 1) * 2 + 3) << 8;

        }
    }


    private static void drawScoreList() {

        boolean customList = false;

        if (!inGame || screenId == 10 || screenId == 8) {
            customList = true;
        }

        int maxItems = customList ? 10 : 6;

        // list rows are (getFontHeight(0) * 3 >> 1) * 2 + 3 pixels high
        int visibleCount = (159 - getFontHeight(1024) - 22) / ((getFontHeight(0) * 3 >> 1) * 2 + 3);
        int maxOffset = ((maxItems - visibleCount) * ((getFontHeight(0) * 3 >> 1) * 2 + 3));

        maxOffset -= (159 - getFontHeight(1024) - 22) - visibleCount * ((getFontHeight(0) * 3 >> 1) * 2 + 3);

        maxOffset <<= 8;

        if (isKeyDown(131098)) {
            // Scrolling moves frameDelta << 5 in 8.8 fixed point, which is frameDelta / 8 pixels per
            // frame.
            listScrollOffset -= (frameDelta << 5);
        }

        if (isKeyDown(131100)) {
            listScrollOffset += (frameDelta << 5);
        }

        if (listScrollOffset >= maxOffset) {
            listScrollOffset = maxOffset;
        }

        if (listScrollOffset < 0) {
            listScrollOffset = 0;
        }

        String title;

        int headerSprite = 14;

        String rowText;
        int points;
        int iconSprite;
        String valueText;

        if (screenId == 11) {

            title = labels[72];

        } else if (screenId == 9) {

            title = labels[71];

        } else if (screenId == 13) {

            title = labels[78];
            title = replacePlaceholder(title, new StringBuffer().append(attempts).toString(), 1);
            headerSprite += shownTable;

        } else if (screenId == 7) {

            title = labels[79];
            headerSprite += shownTable;

        } else if (screenId == 8) {

            title = labels[80];
            headerSprite += shownTable;

        } else if (screenId == 10) {

            title = labels[80];

        } else {

            title = labels[47 + shownTable];
            headerSprite += shownTable;

        }

        int rowY = 22 - (listScrollOffset >> 8);

        for (int itemIndex = firstRow; rowY < (159 - getFontHeight(1024)) && itemIndex < maxItems; ) {

            if (rowY <= (22 - ((getFontHeight(0) * 3 >> 1) * 2 + 3))) {
                rowY += ((getFontHeight(0) * 3 >> 1) * 2 + 3);
                itemIndex++;
                continue;
            }

            // In-game lists go through slotOrder to map the display row to a slot.
            int slot = itemIndex;

            if (inGame && customList == false) {
                slot = slotOrder[itemIndex];
            }

            // scoreValues is read in bands of ten: 0-9 values, 10-19 shown numbers, 20-29 an icon
            // index in the top byte and the points in the low 24 bits, and 30 and up timestamps.
            int number = customList ? scoreValues[itemIndex + 10] : (itemIndex + 1);
            rowText = new StringBuffer().append(number).toString();

            String name = customList ? scoreTexts[itemIndex] : slots[slot].label;

            rowText = replacePlaceholders(labels[58],
                    new String[]{rowText, name});

            points = -1;
            valueText = null;

            if (!inGame || screenId == 8 || screenId == 10) {
                iconSprite = 19 + ((scoreValues[itemIndex + 20] >> 24) & 0xFF);
            } else {
                iconSprite = 19 + slots[slot].iconIndex;
            }

            if (!inGame || screenId == 8 || screenId == 10) {

                points = scoreValues[itemIndex + 20] & 0xFFFFFF;

                if (shownTable == 0) {
                    points = scoreValues[itemIndex];
                    int time = scoreValues[slot + 30];

                    splitTimestamp(time);

                    if (timeZoneOffset == -1) {
                        timeZoneOffset = TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1, clockDaySeconds * 1000) / 1000;
                    }

                    splitTimestamp(time + timeZoneOffset);
                    valueText = formatTime(labels[25]);

                } else if (shownTable == 1) {
                    valueText = formatValue(-scoreValues[itemIndex], true);
                } else {
                    valueText = formatValue(scoreValues[itemIndex], false);
                }

            } else {

                switch (screenId) {
                    default:
                        break;

                    case 7:
                    case 13:

                        points = slots[slot].score;

                        if (currentEvent == 1) {
                            valueText = formatValue(-slots[slot].bestResult, true);
                        } else {
                            valueText = formatValue(slots[slot].bestResult, false);
                        }

                        break;

                    case 9:
                    case 11:

                        points = slots[slot].bankedScore;
                }
            }

            int rowColor = 8355711;

            if ((screenId == 13 || screenId == 7 || screenId == 9 || screenId == 11) && (slot >= playerCount)) {
                rowColor = 12566463;
            }

            if (screenId == 8 || screenId == 10) {

                for (int player = 0; player < playerCount; player++) {

                    if (newScoreRows[player] == itemIndex && blinkState == true) {
                        rowColor = 16754944;
                    }
                }

            }

            drawListRow(rowText, rowColor, iconSprite, points, valueText, rowY);

            if (itemIndex == 0) {
                drawDivider(rowY - 3, true);
            }

            rowY += ((getFontHeight(0) * 3 >> 1) * 2 + 3);

            itemIndex++;

            if ((customList != false && itemIndex == 10) || (customList == false && itemIndex == 6)) {
                drawDivider(rowY, false);
            }
        }

        if (rowY < (159 - getFontHeight(1024))) {
            graphics.setColor(16777215);
            graphics.fillRect(0, rowY, 128, (159 - getFontHeight(1024)) - rowY);
        }

        drawHeader(headerSprite, title, false);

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
        if (listScrollOffset > 0) {
            up = true;
        }
        boolean down = false;
        if (listScrollOffset < maxOffset) {
            down = true;
        }

        drawVerticalArrows(up, down);

    }


    private static void handleScoreListKey(int key) {

        if (matchesKey(key, 13)) {

            activateItem(14, 1);

        } else if (matchesKey(key, 131094)) {

            // shownTable wraps within 0..4, so labels[47 + shownTable] stays within 47..51.
            if (--shownTable < 0) {
                shownTable = 4;
            }

            prepareScoreList();

        } else if (matchesKey(key, 131096)) {

            if (++shownTable >= 5) {
                shownTable = 0;
            }

            prepareScoreList();

        }

    }


    private static String defaultEntryName() {
        return "MrG";
    }


    private static int defaultTableResult(int table, int row) {
        switch (table) {
            case 0:
                return 940 - row * 43;
            case 1:
                return -(9770 + row * 230);
            case 2:
                return 8674 - row * 213;
            case 3:
                return 1829 - row * 27;
            case 4:
                return 9848 - row * 247;
            default:
                return 0;
        }
    }


    private static int defaultTablePoints(int table, int row) {
        int value = 0;
        switch (table) {
            case 1:
                value = timeToPoints(9770 + row * 230);
                break;
            case 2:
                value = scoreToValue(8674 - row * 213);
                break;
            case 3:
                value = tripleJumpPoints(1829 - row * 27);
                break;
            case 4:
                value = scaleToIndex(9848 - row * 247);
                break;
            default:
                break;
        }
        return value | 0xf000000;
    }


    private static void saveGame() {

        if (!(gameType == 2 || gameType == 1)) {
            return;
        }

        byte[] data;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeInt(playerCount);
            // currentEvent is stored minus one. loadGame keeps the stored value as is, and its own
            // checks add 1 back.
            dataOut.writeInt(currentEvent - 1);
            dataOut.writeInt(gameType);
            dataOut.writeInt(currentIndex);
            dataOut.writeInt(attempts);
            dataOut.writeInt(screenId);
            dataOut.writeInt(opponentLevel);
            dataOut.writeInt(recordDistance);
            dataOut.writeBoolean(highScoreEntered);
            dataOut.writeInt(overallRecord);
            dataOut.writeBoolean(savingStopped);

            for (byte i = 0; i < 6; i++) {

                Slot slot = slots[i];

                dataOut.writeUTF(slot.label);
                dataOut.writeInt(slot.bankedScore);
                dataOut.writeInt(slot.score);
                dataOut.writeInt(slot.bestResult);
                dataOut.writeInt(slot.iconIndex);

                // The score is written only for slots at playerCount and above. loadGame must read
                // the fields in exactly this order and under the same condition.
                if (i >= playerCount) {
                    dataOut.writeInt(slot.skill);
                }

                dataOut.writeInt(attemptPoints[i]);
                dataOut.writeInt(attemptResults[i]);
            }

            // Level results are saved for every event except 1; event 1 writes the track table
            // instead.
            int count = currentEvent == 1 ? 0 : 6;
            if (count != 0) {

                for (byte i = 0; i < 6; i++) {
                    dataOut.writeInt(slotTargets[i]);
                }

            } else {

                saveSprintTracks();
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


    private static void loadGame() {

        byte[] data;
        int index = 0;

        if ((data = (readRecordStore("brokk"))) == null) {
            return;
        }

        shortTable[379] = 0;

        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);

            playerCount = dataIn.readInt();
            currentEvent = dataIn.readInt();
            gameType = dataIn.readInt();
            currentIndex = dataIn.readInt();
            attempts = dataIn.readInt();
            screenId = dataIn.readInt();
            opponentLevel = dataIn.readInt();
            recordDistance = dataIn.readInt();
            highScoreEntered = dataIn.readBoolean();
            overallRecord = dataIn.readInt();
            savingStopped = dataIn.readBoolean();

            for (index = 0; index < 6; index++) {

                Slot slot;

                slot = slots[index];

                slot.label = dataIn.readUTF();
                slot.bankedScore = dataIn.readInt();
                slot.score = dataIn.readInt();
                slot.bestResult = dataIn.readInt();
                slot.iconIndex = dataIn.readInt();

                if (index >= playerCount) {
                    slot.isComputer = true;
                    slot.skill = dataIn.readInt();
                }

                attemptPoints[index] = dataIn.readInt();
                attemptResults[index] = dataIn.readInt();
            }

            int count = currentEvent + 1 == 1 ? 0 : 6;
            if (count != 0) {

                for (index = 0; index < 6; index++) {
                    slotTargets[index] = dataIn.readInt();
                }

            } else {

                loadSprintTracks();
            }

            byteIn = null;
            dataIn = null;

        } catch (Exception ex) {
        }

        if (screenId == 1) {
            highScoreEntered = false;
            loadScores(currentEvent + 1);
            recordDistance = scoreValues[0];
        }

        if (screenId == 4) {
            statusText = "";

            attemptPoints[currentIndex] = 0;
            attemptResults[currentIndex] = 0;

            screenId = 5;
        }

        // Resuming on screen 14 makes updateTripleJump generate the remaining results again, starting
        // at playerCount.
        if (screenId == 14) {
            entriesPending = true;
            currentIndex = playerCount;
        }

        if (screenId == 13 || screenId == 7) {
            sortSlots(1);
        }

        if (screenId == 9 || screenId == 11 || screenId == 12) {
            sortSlots(2);
        }

    }



    /**
     * Creates an instance of directly rendered display.
     */
    public GameScreen() {
        super(false);
    }


    public GameScreen(GameMidlet midlet) {
        super(false);
        currentScene = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }


	private static void updateRace() {
		if (distanceTravelled >= 0) {
			distanceTravelled -= delta;
			return;
		}
		raceState += delta;
		if (!introDone) {
			raceState = 0;
			cameraY = 2192;
			// Same camera setup as updateCameraPan; keep the two in sync.
			cameraZ = 3428 + (playerCount - 1 - currentIndex << 8);
			cameraAngle = 13840;
			introDone = true;
		}
		int lead;
		switch (phase) {
		case 4: {
			if (runStartTime < 0 && raceState > 5000) {
				runStartTime = raceState;
				runSpeed = 1024000;
			}

			int gain = stepSpeed(raceState);
			lanePositions[speed] += gain;

			for (int i = 0; i < 11; ++i) {
				if (lanePositions[speed] <= i * 2560000) {
					break;
				}
				if (splitTimes[i] < 0) {
					splitTimes[i] = raceState;
				}
			}
			moveOtherLanes();

			for (int i = 0; i <= speed; ++i) {
				if ((barHeight & 1 << i) == 0 && lanePositions[i] / 1000 > landingAngle) {
					landingAngle = lanePositions[i] / 1000;
				}
			}

			if (1000 * landingAngle > 25600000) {
				landingAngle = 25600;
			}

			if (raceState < 512) {
				cameraX = 512 - (512 - raceState) * (512 - raceState) * 256 / 262144 + lanePositions[speed] / 1000;
			} else if (runStartTime >= 0) {
				lead = (runStartTime > 512) ? runStartTime : 512;

				if (raceState > lead + 2048) {
					cameraX = lanePositions[speed] / 1000;
				} else {
					cameraX = 512 + lanePositions[speed] / 1000 - (raceState - lead) * (raceState - lead) / 8192;
				}

			} else {
				cameraX = 512;
			}

			if (lanePositions[speed] > 25600000) {
				raceClock = raceState - delta * (lanePositions[speed] - 25600000) / gain;
				lanePositions[speed] = 25600000;
				raceState = raceClock;
				cameraX = 25600;
				position = runSpeed;
				// distanceTravelled now counts down 1500 ms. updateRace skips all updates while it is
				// non-negative, and drawSprint flashes white for the first 200 ms.
				distanceTravelled = 1500;
				phase = 5;

				// raceClock is in ms, so 10480 gives "10" and "48".
				statusText = replacePlaceholder(labels[57], String.valueOf(raceClock / 1000), 1);
				statusText = replacePlaceholder(statusText, padNumber(raceClock / 10 % 100, 2), 2);
				int points;
				if ((points = timeToPoints(raceClock)) < 0) {
					points = 0;
				}
				setAttemptResult(-raceClock, points);
				// recordDistance holds the negated best time, so both sides compare hundredths of a
				// second. gameType 3 never sets a record.
				if (gameType != 3 && raceClock / 10 < -recordDistance / 10) {
					newRecord = true;
					recordDistance = -raceClock;
					drawTitleText(labels[91]);
					playEffect(5, 160, 1);
				} else {
					newRecord = false;
				}
				physicsTime = raceState + 200;
				playEffect(11, 128, 1);
				vibrate(50);
				addTrack();

			}
			break;
		}
		case 5: {
			int distance = integrateSegment(raceState - raceClock, position, 1024000, 512);
			lanePositions[speed] = 25600000 + distance;
			distance = integrateSegment(raceState - raceClock, position, 0, 512) + 25600000;
			cameraX = distance / 1000;
			moveOtherLanes();

			if (exitTime < 0) {
				boolean isFinished = true;

				for (int i = 0; i <= speed; ++i) {
					if ((barHeight & 1 << i) == 0 && lanePositions[i] < 25600000) {
						isFinished = false;
						break;
					}
				}

				if (isFinished) {
					exitTime = raceState + 2000;
				}

			} else if (raceState >= exitTime) {
				changeScreen(5);
			}
			break;
		}
		case 3: {
			if (raceState > 1000 && (cameraX -= delta) < -256) {
				cameraX = -256;
			}

			lanePositions[speed] = 2048 * raceState;

			if (raceState > 2000) {
				if (slopeStart < 2) {
					resetSprintStart();
					phase = 2;
					raceState = 0;
				} else {
					setAttemptResult(0, 0);
					changeScreen(5);
				}
			}
			break;
		}
		case 2: {
			cameraX = 0;
			if (raceState > 4000 + bestTime) {
				// The clock restarts at 150 because drawSprint draws the smoke at distance -
				// 150, so the smoke starts at 0.
				raceState = 150;
				phase = 4;
				playEffect(10, 128, 1);
				vibrate(150);
				cameraX = 256;
			} else {
				if (raceState < 2000) {
					if (bonusTotal == 0) {
						playEffect(9, 128, 1);
						bonusTotal = 1;
					}

					if (raceState < 512) {
						cameraX = -((512 - raceState) * (512 - raceState) * 256 / 262144);
					} else {
						cameraX = 0;
					}

				} else {
					if(bonusTotal == 1) {
						playEffect(9, 128, 1);
						bonusTotal = 2;
					}

					if (raceState < 2512) {
						cameraX = 512 - (raceState - 2000);
						cameraX = 256 - cameraX * cameraX * 256 / 262144;
					} else {
						cameraX = 256;
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}


    private static void drawSprint() {
		int promptY;
		if (screenId == 3) {
			updateCameraPan();
		}

		drawSprintTrack();
		promptY = 159 - getFontHeight(1024) - 10 - 1;
		for (int i = 0; i <= speed; ++i) {
			if ((barHeight & 1 << i) != 0) {
				continue;
			}

			boolean computerLane = false;
			if (i < startAngle) {
				computerLane = true;
			}

			if (gameType == 3) {
				projectPoint(lanePositions[i] / 1000, 0, 4224);
			} else {
				projectPoint(lanePositions[i] / 1000, 0, (21 - i << 8) + 128);
			}

			if (i == speed && projectedY - 10 < promptY) {
				promptY = projectedY - 10;
			}

			if (phase == 2 || lanePositions[i] <= 0) {
				int sprite = 92;
				if (computerLane) {
					sprite = 93;
				}

				if (screenId == 5 || screenId == 4
						&& introDone && (phase == 4 || phase == 3 || phase == 2
								&& raceState >= 2000 + reactionTimes[i])) {
					sprite = 92;
					if (computerLane) {
						sprite = 93;
					}
				}

				drawSprite(sprite, projectedX + 7, projectedY + 5, 40, 0);
			} else {
				drawSprite(162, projectedX - 13, projectedY + 2, 3, 0);
				int sprite = lanePositions[i] * 6 / 1280000 % 6;
				if (computerLane) {
					sprite += 86;
				} else {
					sprite += 102;
				}
				drawSprite(sprite, projectedX, projectedY + 2, 40, 0);
			}
		}


		projectPoint(256, 0, 14 + (playerCount - 1 - currentIndex) << 8);
		int value = 159;
		if (introDone && screenId == 4) {
			if (phase == 2 && raceState < 2000) {
				value = 94;
			} else {
				value = 95;
			}
		}

		drawSprite(value, projectedX - 17, 160, 36, 0);

		int smokeTime = -1;
		int smokeSprite;
		if(screenId == 4) {
			if(phase == 4) {
				smokeTime = raceState - 150;
			} else if(phase == 3) {
				if(raceState < 500) {
					smokeTime = raceState;
				} else {
					smokeTime = raceState - 500;
				}
			}
		}

		if(smokeTime >= 0 && smokeTime < 1000) {
			smokeSprite = 96;
			value = projectedX - 17 + 25;
			int smokeY = 126;

			if(smokeTime > 140) {
				smokeSprite++;
				value += 2 + (smokeTime - 140) * 18 / 4000;
				smokeY -= 5 + (smokeTime - 140) * 21 / 4000;
			}
			if(smokeTime > 500) {
				smokeSprite++;
			}
			// smokeSprite holds the sprite index here, stepping from 96 to 98 as smokeTime passes 140 and
			// 500.
			drawSprite(smokeSprite, value, smokeY, 36, 0);
		}

		if(screenId == 4 && phase == 4) {
			if(boostTime >= 0 || raceState <= 5000 || !blinkState) {
				drawTapPrompts(raceState, promptY);
			}
		}
		if(screenId == 4) {
			int barOpening = 0;
			if(phase == 5) {
				value = raceClock;
			} else if(phase == 4) {
				value = raceState;
			} else {
				if(phase == 2 && raceState < 500) {
					barOpening = (500 - raceState) * 65536 / 500;
				}
				value = 0;
			}
			if(value >= 0) {
				drawTimerBar(value, barOpening, false);
			}
			if(phase == 3) {
				drawFrameBox();
			}

			if(phase == 5) {
				if(distanceTravelled >= 1300) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, 128, 160);
				}
				if(newRecord && gameType != 3 && distanceTravelled < 0) {
					drawFrameBox();
				}
			}
		}
	}


    private static void handleRaceKey(int keyCode) {
		switch (phase) {
		case 2: {
			boolean leftPressed = matchesKey(keyCode, KEY_SIDESOFT_L);
			boolean rightPressed = matchesKey(keyCode, KEY_SIDESOFT_R);
			// a key pressed before the start signal is a false start
			if ((leftPressed || rightPressed) && raceState < 4000 + bestTime) {
				phase = 3;
				raceState = 0;
				runSpeed = 1024000;
				playEffect(24, 128, 1);
				vibrate(300);
				if (++slopeStart == 1) {
					drawTitleText(labels[0]);
				} else {
					drawTitleText(labels[1]);
				}
			}
			return;
		}
		case 3:
			if (matchesKey(keyCode, 196627)) {
				if (slopeStart < 2) {
					resetSprintStart();
					phase = 2;
					raceState = 0;
				} else {
					setAttemptResult(0, 0);
					changeScreen(5);
				}
			}
			return;
		case 4: {
			boolean leftPressed = matchesKey(keyCode, KEY_SIDESOFT_L);
			boolean rightPressed = matchesKey(keyCode, KEY_SIDESOFT_R);
			if (leftPressed || rightPressed) {
				registerTap(raceState, leftPressed, rightPressed);
				// boostTime is set only once, at the first step after runSpeed exceeds 1024000.
				if (boostTime < 0 && runSpeed > 1024000) {
					boostTime = raceState;
				}
			}
			return;
		}
		case 5:
			if (matchesKey(keyCode, 327690)) {
				changeScreen(5);
			}
			break;
		default:
			break;
		}
	}


    private static void drawSprintTrack() {
		int skyColor;
		if (gameType == 1) {
			skyColor = 49367;
		} else {
			skyColor = 127;
		}
		projectPoint(0, 0, 23552);
		int skyBottom = projectedY;
		graphics.setColor(skyColor);
		graphics.fillRect(0, skyBottom - 160, 128, 160);
		int standColor = 8901888;
		int trackColor = 15352643;
		if (gameType == 1) {
			standColor = 10542592;
			trackColor = 15618411;
		}
		projectPoint(0, 0, 6144);
		int trackTop = projectedY;
		projectPoint(0, 0, 3968);
		int trackBottom = projectedY;
		if (trackTop >= 0) {
			graphics.setColor(standColor);
			graphics.fillRect(0, skyBottom, 128, trackTop - skyBottom);
		}
		graphics.setColor(trackColor);
		graphics.fillRect(0, trackTop, 128, trackBottom - trackTop);
		if (trackBottom < 160) {
			graphics.setColor(6316128);
			graphics.fillRect(0, trackBottom, 128, 160 - trackBottom);
		}
		graphics.setColor(16777215);
		drawHorizontalLine(0, trackTop, 127);
		drawHorizontalLine(0, trackBottom, 127);
		// lane borders
		for (int i = 0; i < 7; i++) {
			int prevY = projectedY;
			projectPoint(0, 0, 22 - i << 8);
			drawHorizontalLine(0, projectedY, 127);
			// Only the last strip, between depths 4352 and 4096, is highlighted. That strip is
			// lane 5, the lane gameType 3 uses.
			if (i == 6 && screenId == 3 && blinkState) {
				graphics.setColor(16745472);
				graphics.fillRect(0, prevY + 1, 128, projectedY - prevY - 1);
			}
		}
		projectPoint(0, 0, 23552);
		if (projectedY + 1 > 0) {
			drawBackdrop(projectedX, projectedY + 1, false);
		}
		// distance marks across the track
		for (int i = 0; i < 15; i++) {
			int markX;
			if (i < 11) {
				markX = i * 10 << 8;
			} else {
				markX = 90 + (i - 10) * 2 << 8;
			}
			projectPoint(markX, 0, 5632);
			int farX = projectedX;
			int farY = projectedY;
			projectPoint(markX, 0, 4096);
			int nearX = projectedX;
			int nearY = projectedY;
			if (farX >= 0 && farX < 128 || nearX >= 0 && nearX < 128) {
				graphics.setColor(16777215);
				graphics.drawLine(farX, farY, nearX, nearY);
				if (i == 0 || i == 10) {
					graphics.drawLine(farX + 1, farY, nearX + 1, nearY);
				}
			}
		}
		int postX = 7;
		int n = 0;
		while (n < 7) {
			projectPoint(postX << 8, 0, 5856);
			drawButton(projectedX, projectedY, false);
			n++;
			postX += 17;
		}
		projectPoint(landingAngle, 0, 5744);
		graphics.setColor(13028054);
		graphics.drawLine(0, projectedY - 3, 127, projectedY - 3);
		graphics.setColor(6316128);
		graphics.drawLine(0, projectedY - 2, 127, projectedY - 2);
		drawSprite(99, projectedX, projectedY, 33, 0);
		if (physicsTime > raceState) {
			drawSprite(100, projectedX, projectedY - 3 - 1, 17, 0);
		}
		for (int lane = 0; lane < 6; lane++) {
			projectPoint(-1024, 0, (21 - lane << 8) + 128);
			drawSprite(85, projectedX, projectedY + 3, 33, 0);
			if (gameType != 3 && lane <= speed || gameType == 3 && lane == 5) {
				int slot;
				if (gameType == 3) {
					slot = 0;
				} else if (lane < startAngle) {
					slot = 5 - lane;
				} else {
					slot = lane - startAngle;
				}
				drawSprite(19 + slots[slot].iconIndex, projectedX - 1, projectedY + 2, 33, 0);
			}
		}
		for (int lane = 0; lane < 6; lane++) {
			projectPoint(0, 0, (21 - lane << 8) + 128);
			if ((barHeight & 1 << lane) == 0 && (gameType != 3 && lane <= speed && lanePositions[lane] <= 0 || gameType == 3 && lane == 5)) {
				drawSprite(162, projectedX - 7, projectedY + 2, 3, 0);
			}
			drawSprite(101, projectedX - 7, projectedY + 2, 40, 0);
		}
	}


    private static void updateCameraPan() {
		cameraY = 2192;
		cameraZ = 3428 + (playerCount - 1 - currentIndex << 8);
		cameraAngle = 0x3650;
		if(raceState >= 8500) {
			cameraX = 0;
			cameraY = 2192;
			cameraAngle = 0x3650;
		} else if(raceState >= 500) {
			int t16 = ((raceState - 500) << 14) / 4000 - 16384;
			cameraX = 26880 - (((24576 * t16 >> 14) - (8192 * ((t16 * t16 >> 14) * t16 >> 14) >> 14)) * 26880 >> 14);
			if(raceState < 2500) {
				cameraY = 512;
				cameraAngle = 512;
			} else if(raceState < 6500) {
				int angle = 180 * ((raceState - 500) - 2000) / 4000;
				// The index runs from 90 to 269, so sineTable needs at least 270 entries. blend = 512
				// gives cameraY 2192 and cameraAngle 13840, the values used from 6500 on.
				int blend = -(sineTable[angle + 90] >> 6) + 256;
				cameraY = 512 - -1680 * blend / 512;
				cameraAngle = 512 - -13328 * blend / 512;
			} else {
				cameraY = 2192;
				cameraAngle = 0x3650;
			}
		} else {
			cameraX = 53760;
			cameraY = 512;
			cameraAngle = 512;
		}

		cameraX = -256 + cameraX * 101 / 210;
		raceState += delta;
	}


    private static void moveOtherLanes() {
		int prev;
		for (int i = 0; i < speed; ++i) {

			if ((barHeight & 1 << i) != 0) {
				continue;
			}

			prev = lanePositions[i];
			lanePositions[i] = interpolateTrack(i, raceState);
			if (prev < 25600000 && lanePositions[i] >= 25600000) {
				physicsTime = raceState + 200;
				projectPoint(lanePositions[i] / 1000, 0, (21 - i << 8) + 128);
				if (projectedX >= 0 && projectedX + 26 < 128) {
					playEffect(11, 128, 1);
				}
			}
		}
	}


    private static void initTracks() {
		int points;
		for (int i = 0; i < startAngle; ++i) {
			if (!resumingSave) {
				// The random start delay and finish time are drawn only on first setup. When
				// resumingSave is set, the stored values are reused.
				checkpoints[i * 2] = 300 + nextRandom() % 900;
				checkpoints[i * 2 + 1] = pointsToTime(slots[5 - i].skill + nextRandom() % 20);
				splinePoints[i * 5] = 0;
				splinePoints[i * 5 + 4] = 25600000;

				if ((nextRandom() & 1) == 0) {
					splinePoints[i * 5 + 1] = 5120000 + nextRandom() % 512000 - 256000;
					splinePoints[i * 5 + 2] = 11520000 + nextRandom() % 512000 - 256000;
					splinePoints[i * 5 + 3] = 17920000 + nextRandom() % 512000 - 256000;
				} else {
					splinePoints[i * 5 + 1] = 7680000 + nextRandom() % 512000 - 256000;
					splinePoints[i * 5 + 2] = 14592000 + nextRandom() % 512000 - 256000;
					splinePoints[i * 5 + 3] = 20992000 + nextRandom() % 512000 - 256000;
				}
			}
			if ((points = timeToPoints(checkpoints[i * 2 + 1])) < 0) {
				points = 0;
			}

			// setAttemptResult reads currentIndex, so it is swapped for this runner's slot and then
			// restored.
			int savedIndex = currentIndex;
			currentIndex = 5 - i;
			setAttemptResult(-checkpoints[i * 2 + 1], points);
			currentIndex = savedIndex;
		}
		computeSplines(0, startAngle + currentIndex);
	}


    private static void addTrack() {
		if ((barHeight & 1 << 6 - playerCount + currentIndex) != 0) {
			return;
        }
		int track = startAngle + currentIndex;
		checkpoints[track * 2] = splitTimes[0];
		checkpoints[track * 2 + 1] = splitTimes[10];
		splinePoints[track * 5] = 0;
		splinePoints[track * 5 + 4] = 25600000;

		int quarterTime;
		for (int i = 0; i < 11; ++i) {
			splitTimes[i] = scaleTime(splitTimes[i], splitTimes[10]);
		}

		// positions at the quarter marks of the scaled run time
		for (int i = 1; i < 4; ++i) {
			quarterTime = 2500 * i;

			for (int j = 0; j < 10; ++j) {
				if (splitTimes[j] <= quarterTime && splitTimes[j + 1] > quarterTime) {
					splinePoints[track * 5 + i] = j * 2560000 + (int) (2560000L * (quarterTime - splitTimes[j]) / (splitTimes[j + 1] - splitTimes[j]));
					break;
				}
			}

		}
		computeSplines(track, 1);
	}


    private static void computeSplines(int firstTrack, int trackCount) {
		int finish = 25600000;
		int base;
		// tangents of the curve through the checkpoints of each track
		for (int track = firstTrack; track < firstTrack + trackCount; ++track) {
			base = 5 * track;
			int point1 = splinePoints[base + 1];
			int point2 = splinePoints[base + 2];
			int point3 = splinePoints[base + 3];
			gridCells[base] = (0 + 102 * point1 - 30 * point2 + 11 * point3 - 3 * finish) / 63;
			gridCells[base + 1] = (0 - 15 * point1 + 60 * point2 - 22 * point3 + 6 * finish) / 63;
			gridCells[base + 2] = (0 - 42 * point1 - 21 * point2 + 77 * point3 - 21 * finish) / 63;
			gridCells[base + 3] = (0 + 12 * point1 - 48 * point2 + 5 * point3 + 33 * finish) / 63;
			gridCells[base + 4] = (0 - 6 * point1 + 24 * point2 - 97 * point3 + 78 * finish) / 63;
		}
	}


    private static int interpolateTrack(int trackIndex, int distance) {
		if (distance < checkpoints[trackIndex * 2])
			return 0;

		int scaled = scaleTime(distance - checkpoints[trackIndex * 2], checkpoints[trackIndex * 2 + 1] - checkpoints[trackIndex * 2]);
		int segment = scaled / 2500;
		// past the finish the runner keeps going at a steady speed
		if (segment >= 4) {
			int base = 5 * trackIndex;
			int finishSpeed = (splinePoints[base + 4] - splinePoints[base + 3]) * 10 / 25;
			return 25600000 + integrateSegment(scaled - 10000, finishSpeed, 1024000, 2048);
		}

		int t = scaled % 2500;
		int t2 = t * t / 2500;
		int t3 = t2 * t / 2500;

		int pointIndex = segment + trackIndex * 5;
		int p0 = splinePoints[pointIndex];
		int m0 = gridCells[pointIndex];

		int quadratic = 3 * (splinePoints[pointIndex + 1] - splinePoints[pointIndex]) - 2 * gridCells[pointIndex] - gridCells[pointIndex + 1];
		int cubic = 2 * (splinePoints[pointIndex] - splinePoints[pointIndex + 1]) + gridCells[pointIndex] + gridCells[pointIndex + 1];
		return p0 + (m0 / 2500) * t + (quadratic / 2500) * t2 + (cubic / 2500) * t3;
	}


    // distance covered while the speed ramps from v0 to v1 over rampTime, then holds v1
    private static int integrateSegment(int elapsed, int v0, int v1, int rampTime) {

		// With elapsed 1000, v0 0, v1 1024000 and rampTime 512, the ramp gives 1024 * 512 / 2 =
		// 262144 and the time after it gives 1024 * 488 = 499712, 761856 in all. Speeds are
		// divided by 1000 first to keep the products within int.
		int rampElapsed = elapsed < rampTime ? elapsed : rampTime;


		int speedChange = (v1 - v0) / 1000;
		int result = speedChange * rampElapsed / rampTime * rampElapsed / 2 + (v0 / 1000) * rampElapsed;

		if (elapsed > rampElapsed) {
			result += (v1 / 1000) * (elapsed - rampElapsed);
		}

		return result;
	}


    private static int scaleTime(int totalMs, int scaleFactor) {
		if (totalMs < 200000)
			return totalMs * 10000 / scaleFactor;
		if (totalMs < 2000000)
			return totalMs * 1000 / (scaleFactor / 10);
		return totalMs * 100 / (scaleFactor / 100);
	}


    /**
     * Order and counts must match loadSprintTracks: 30 checkpoints (6 tracks × 5), then 12 times (6 × 2).
     * gridCells is not stored; computeSplines rebuilds it.
     */
    private static void saveSprintTracks() {
		try {
			for (int i = 0; i < 30; ++i) {
				dataOut.writeInt(splinePoints[i]);
			}
			for (int j = 0; j < 12; ++j) {
				dataOut.writeInt(checkpoints[j]);
			}

		} catch (Exception ignored) {
		}
	}


	private static void loadSprintTracks() {
		try {
		    int i;
			splinePoints = new int[30];
			checkpoints = new int[12];

			for (i = 0; i < 30; ++i) {
				splinePoints[i] = dataIn.readInt();
			}
			for (i = 0; i < 12; ++i) {
				checkpoints[i] = dataIn.readInt();
			}
		} catch (Exception ignored) {
		}
	}


    private static int timeToPoints(int time) {
		if (time < 10500)
			return 250 - ((time - 9770) * 50) / 730;
		else
			return 200 - ((time - 10500) * 200) / 3700;
	}


    /**
     * Inverse of timeToPoints plus a random offset within about one point.
     */
    private static int pointsToTime(int points) {
		if (points >= 200)
			return ((250 - points) * 730 + nextRandom() % 720) / 50 + 9770;
		else
			return ((200 - points) * 3700 + nextRandom() % 3700) / 200 + 10500;
	}

  // New fields for the text wrapper (GC3 lineTexts, lineValues, history2, linesPerPage, textWidth,
  // maxLineWidth, stopped); no GameScreen field plays these parts. Move them into the field header.


	private static void drawMenu() {
		// Resets the clip to the whole screen (GC3 clearArea(0, 0, 96, 65)).
		setClipRegion(0, 0, 128, 160);
		if (dialogOpen) {
			drawMenuScreen();
			graphics.setColor(0x7F7F7F);
			drawTextRows(0, 4, 27, dialogScroll * linesPerPage);
			drawVerticalArrows(dialogScroll > 0, dialogScroll < pageCount - 1);
			drawSoftKeys(26, 27);
		} else if (soundPromptActive) {
			drawTitleScreen();
			drawSoftKeys(97, -1);
		} else {
			// The run loop may wait for a key after 10 s; drawMenuScreen clears this on the credits.
			idle = true;
			drawMenuScreen();
			int y = 27;
			int softLeft = -1;
			int softRight;
			if (menuDepth > 0) {
				softRight = 70;
			} else if (inGame) {
				softRight = 32;
			} else {
				softRight = 31;
			}
			switch (menuType) {
				case 0:
					for (int i = scrollTop; i < itemCount && i - scrollTop < visibleRows; i++) {
						// Each item is four shorts (type, parameter, flags, label index) at 377 + 4 * id.
						int base = menuItems[i] * 4 + 377;
						short type = shortTable[base];
						short parameter = shortTable[base + 1];
						short flags = shortTable[base + 2];
						short labelIndex = shortTable[base + 3];
						String text = labels[labelIndex];
						int color = 0x7F7F7F;
						// Type 4 rows append the on or off label chosen by settings[parameter].
						if (type == 4) {
							text = new StringBuffer().append(text).append(" : ").toString();
							if (settings[parameter] == 1) {
								text = new StringBuffer().append(text).append(labels[33]).toString();
							} else {
								text = new StringBuffer().append(text).append(labels[34]).toString();
							}
						}
						// Rows with flag 1 keep 0xBFBFBF even when highlighted, and then set no left
						// soft key.
						if (flags == 1) {
							color = 0xBFBFBF;
						} else if (i == focusItem) {
							color = 0xFFFFFF;
							softLeft = type == 4 || type == 5 ? 30 : 29;
							// A type 5 row shows which way its value can still go (top as in adjustVolume).
							if (type == 5) {
								drawHorizontalArrows(settings[parameter] > 0, settings[parameter] < (parameter == 3 ? 64 : 1));
							}
						}
						outlineColor = 0;
						graphics.setColor(color);
						drawStyledText(0, text, 64, y, 17);
						// Rows are one font height apart, as updateMenu places highlightY.
						y += getFontHeight(0);
					}
					drawVerticalArrows(scrollTop > 0, scrollTop < itemCount - visibleRows);
					drawSoftKeys(softLeft, softRight);
					break;
				case 1: {
					graphics.setColor(0x7F7F7F);
					drawTextRows(0, 4, 27, textScroll);
					drawVerticalArrows(textScroll > 0, textScroll < textMaxScroll);
					drawSoftKeys(-1, softRight);
					break;
				}
				case 2:
					drawCustomMenu(menuStack[menuDepth]);
					break;
				case 3: {
					// Row -2 (the label of the item run when done), row -1 (the player count) and the
					// names scroll together from nameScrollTop, as updateMenu places highlightY.
					if (nameScrollTop < -2) {
						nameScrollTop = -2;
					}
					// Stops before the soft-key bar, like nameVisibleRows.
					for (int i = nameScrollTop; i < maxPlayers && i < nameVisibleRows + nameScrollTop && y + getFontHeight(0) <= 159 - getFontHeight(1024) - 4 - 5; i++, y += getFontHeight(0)) {
						String rowText;
						if (i == -2) {
							rowText = labels[shortTable[377 + menuItems[0] * 4 + 3]];
						} else if (i == -1) {
							rowText = replacePlaceholder(labels[8], new StringBuffer().append(playerCount).append("").toString(), 1);
						} else {
							// Rows past playerCount show labels[9] numbered from 1.
							rowText = i < playerCount ? playerNames[i] : null;
							if (nameMode == 2 && i == nameIndex) {
								rowText = new StringBuffer().append(rowText).append('_').toString();
							} else if (rowText == null) {
								rowText = replacePlaceholder(labels[9], new StringBuffer().append(i - playerCount + 1).append("").toString(), 1);
							}
						}
						if (i == nameIndex) {
							graphics.setColor(0xFFFFFF);
						} else if (i >= playerCount) {
							graphics.setColor(0xBFBFBF);
						} else {
							graphics.setColor(0x7F7F7F);
						}
						drawStyledText(0, rowText, 64, y, 17);
					}
					softLeft = nameMode == 1 ? (nameIndex == -2 ? 30 - 1 : 30) : 60;
					softRight = nameMode == 1 ? 70 : 61;
					// The two rows above the names count as rows here.
					drawVerticalArrows(playerCount + 2 > nameVisibleRows & nameIndex + 2 > nameVisibleRows - 1, playerCount + 2 > nameVisibleRows & nameIndex < playerCount - 1);
					drawSoftKeys(softLeft, softRight);
					break;
				}
				default:
					break;
			}
		}
	}


	// Splits text into lines no wider than w. \u0014, \u0015 and \u0016 switch the alignment;
	// a \u0015 on a \u0014 line splits it into a label and a value column.
	private static void wrapText(int font, String text, int width, int height, boolean keep) {
		// keep stores the arguments; run wraps the message again with them when play resumes.
		if (keep) {
			messageFont = font;
			message = text;
			messageWidth = width;
			messageHeight = height;
		}
		int textIndex = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int anchor = 17;
		for (int i2 = 0; i2 < 100; i2++) {
			lineTexts[i2] = null;
			lineValues[i2] = null;
		}
		System.gc();
		wrapWidth = width;
		// At least one line per page, even when height is below the font height.
		linesPerPage = height / getFontHeight(font);
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		lineCount = 0;
		String columnLabel = null;
		int columnStart = -1;
		boolean hasText = false;
		int lastLoadingTime = (int) System.currentTimeMillis();
		wrapDone = false;
		for (; textIndex < text.length(); textIndex++) {
			// Outside a game the loading box is shown every 250 ms during long wraps.
			// drawTextRows draws nothing until wrapDone is set again.
			if (!inGame && (int) (System.currentTimeMillis() - lastLoadingTime) > 250) {
				showLoadingScreen();
				lastLoadingTime = (int) System.currentTimeMillis();
			}
			boolean lineBreak = true;
			boolean backUp = false;
			int cut = textIndex;
			int nextAnchor = -1;
			char ch;
			if ((ch = text.charAt(textIndex)) != '\n') {
				if (ch == '\u0014') {
					nextAnchor = 20;
				} else if (ch == '\u0016') {
					nextAnchor = 17;
				} else if (ch == '\u0015') {
					if (anchor == 20 && columnStart < 0) {
						columnLabel = text.substring(lineStart + 1, textIndex);
						columnStart = textIndex;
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
			if (!hasText && nextAnchor != -1) {
				anchor = nextAnchor;
				lineBreak = false;
				nextAnchor = -1;
				lineStart++;
			} else if (!lineBreak && getTextWidth(font, text.substring(lineStart + 1, textIndex + 1)) >= wrapWidth) {
				lineBreak = true;
				if (columnStart >= 0) {
					cut = columnStart;
					columnStart = -1;
					nextAnchor = 24;
				} else if (lastSpace != -1) {
					cut = lastSpace;
				} else {
					// With no space to break at, the line ends before textIndex - 1, so both that
					// character and the one at textIndex start the next line.
					cut = textIndex - 1;
					backUp = true;
				}
			}
			if (ch == ' ') {
				lastSpace = textIndex;
			}
			if (!lineBreak && textIndex == text.length() - 1) {
				lineBreak = true;
				cut = text.length();
			}
			if (lineBreak) {
				if (columnStart >= 0) {
					lineTexts[lineCount] = columnLabel;
					lineValues[lineCount] = text.substring(columnStart + 1, cut);
					lineAnchors[lineCount] = -0xffff;
					columnStart = -1;
				} else {
					lineTexts[lineCount] = text.substring(lineStart + 1, cut);
					lineAnchors[lineCount] = anchor;
				}
				lineStart = cut;
				textIndex = cut;
				if (backUp) {
					lineStart--;
				}
				lineCount++;
				lastSpace = -1;
				hasText = false;
				if (nextAnchor != -1) {
					anchor = nextAnchor;
				}
				int lineWidth;
				if ((lineWidth = getTextWidth(font, lineTexts[lineCount - 1])) > maxLineWidth) {
					maxLineWidth = lineWidth;
				}
			}
		}
		pageCount = 0;
		while (pageCount * linesPerPage < lineCount) {
			++pageCount;
		}
		textMaxScroll = lineCount - linesPerPage;
		wrapDone = true;
		System.gc();
	}


	private static void drawTextRows(int font, int x, int y, int firstLine) {
		if (!wrapDone) {
			return;
		}
		for (int i2 = firstLine; i2 < firstLine + linesPerPage && i2 < lineCount; i2++) {
			// firstLine can be negative after a negative textMaxScroll, so out-of-range lines are
			// skipped.
			if (i2 < 0 || i2 >= 100) {
				continue;
			}
			int anchor = lineAnchors[i2];
			boolean twoColumns = false;
			if (anchor == -65535) {
				twoColumns = true;
				anchor = 20;
			}
			int drawX = x;
			if ((anchor & 1) != 0) {
				drawX = x + (wrapWidth >> 1);
			}
			if ((anchor & 8) != 0) {
				drawX = x + wrapWidth;
			}
			drawStyledText(font, lineTexts[i2], drawX, y, anchor);
			if (twoColumns) {
				// Two-column lines draw the label left at x and the value right-aligned at x +
				// wrapWidth.
				drawStyledText(font, lineValues[i2], drawX + wrapWidth, y, 24);
			}
			y += getFontHeight(font);
		}
	}


	/**
	 * Wraps text inside the padding and sets the box (panelX, panelY, panelWidth,
	 * panelHeight = x, y, width, height, as drawFrameBox draws it) and the text origin
	 * (panelTextX, panelTextY). When the text fits one page, mode bits 4 and 8 shrink the box to the
	 * text height: both centre it, 4 alone keeps it at the bottom, 8 alone at the top. Bits 1 and 2
	 * shrink it towards maxLineWidth: both centre it, 1 alone keeps the right edge, 2 alone the left.
	 */
	private static void layoutTextBox(int font, String text, int x, int y, int w, int h, int padx, int pady, int mode, boolean keep) {
		wrapText(font, text, w - (padx << 1), h - (pady << 1), keep);
		panelX = x + padx;
		panelY = y + pady;
		panelWidth = w - (padx << 1);
		panelHeight = h - (pady << 1);
		panelTextX = panelX;
		panelTextY = panelY;
		int textHeight;
		if ((textHeight = lineCount * getFontHeight(font)) < panelHeight) {
			// Example: h 40, pady 2 and two 10-pixel lines give textHeight 20 in a height of 36, so the
			// text starts 8 pixels down.
			panelTextY = panelTextY + (panelHeight >> 1) - (textHeight >> 1);
		}
		if (mode != 0) {
			int slack;
			if (pageCount == 1) {
				slack = (h - (pady << 1)) - textHeight;
				if ((mode & 4) != 0 && (mode & 8) != 0) {
					panelY += slack >> 1;
					panelHeight -= slack;
				} else if ((mode & 4) != 0) {
					panelTextY = panelY + panelHeight - textHeight;
					panelY = panelTextY;
					panelHeight = textHeight;
				} else if ((mode & 8) != 0) {
					panelTextY = panelY;
					panelHeight = textHeight;
				}
			}
			slack = (w - (padx << 1)) - maxLineWidth;
			if ((mode & 1) != 0 && (mode & 2) != 0) {
				panelX += slack >> 1;
				panelWidth -= slack;
			} else if ((mode & 1) != 0) {
				panelX += slack >> 1;
				panelWidth -= slack >> 1;
			} else if ((mode & 2) != 0) {
				panelWidth -= slack >> 1;
			}
		}
		panelX -= padx;
		panelY -= pady;
		panelWidth += padx << 1;
		panelHeight += pady << 1;
		panelFont = font;
		panelFirstLine = 0;
	}


	private static boolean scrollPanelText(int dir) {
		if (dir == 2 && ++panelFirstLine > textMaxScroll) {
			panelFirstLine = textMaxScroll;
			return false;
		}
		if (dir == 4 && --panelFirstLine < 0) {
			panelFirstLine = 0;
			return false;
		}
		return true;
	}


	/**
	 * Pixel width of text as drawNumberText draws it. Digits use sprites 36 to 45, '.' is 4, 'm' 9 and
	 * 'p' 7 wide, and a space is 4. Every character except a space or the last one overlaps the
	 * next by one pixel.
	 */
	private static int getNumberTextWidth(String text) {
		int width = 0;
		for (int i2 = 0; i2 < text.length(); i2++) {
			char ch = text.charAt(i2);
			boolean space = ch == 0x20;
			if (ch >= '0' && ch <= '9') {
				width += getSpriteWidth(36 + (ch - 48));
			} else if (ch == '.') {
				width += 4;
			} else if (ch == 'm') {
				width += 9;
			} else if (ch == 'p') {
				width += 7;
			} else if (space) {
				width += 4;
			}
			if (!space && i2 < text.length() - 1) {
				width--;
			}
		}
		return width;
	}


	// Type 5 items: select passes 100 (to full), right +1 and left -1. Byte 3 is the volume,
	// 0 to 64 (64 is full gain, see setVolume, and the level handleCommand 9 gives); the on/off
	// bytes 0 to 2 stay 0 or 1.
	private static void adjustVolume( short settingIndex, int delta )
	{
		int max = settingIndex == 3 ? 64 : 1;
		int value = settings[settingIndex] + delta;

		if ( value > max )
			value = max;

		if ( value < 0 )
			value = 0;

		settings[settingIndex] = (byte)value;

		if ( settingIndex == 3 )
			setVolume( value );

		// Music stops once the volume reaches zero.
		if ( value == 0 )
			stopMusic();
	}

	// Inserts a score into the table's top-ten list and returns its row, or -1 if it does not place.
	// A nonzero id replaces that id's older entry, but only where the new score ranks higher.
	// scoreValues holds five columns of 10 ints (column k at k * 10): score, rank, extra value,
	// timestamp, id; scoreTexts two columns of 10 strings: name, extra text.
	private static int insertScore(int table, String name, int score, int extra, int id, String text) {
		// Reloads when the list belongs to another table or was never allocated.
		if (loadedScoreTable != table || scoreValues == null) {
			loadScores(table);
		}
		int inserted = -1;
		for (int row = 0, oldRow; row < 10; row++) {
			if (score > scoreValues[row]) {
				if (id == 0) {
					for (int j = 10 - 2; j >= row; j--) {
						for (int k = 0; k < 5; k++) {
							scoreValues[j + 1 + k * 10] = scoreValues[j + k * 10];
						}
						for (int k = 0; k < 2; k++) {
							scoreTexts[j + 1 + k * 10] = scoreTexts[j + k * 10];
						}
					}
				} else {
					oldRow = -1;
					for (int j = 0; j < 10; j++) {
						if (scoreValues[4 * 10 + j] == id) {
							oldRow = j;
						}
					}
					if (oldRow == -1) {
						for (int j = 10 - 2; j >= row; j--) {
							for (int k = 0; k < 5; k++) {
								scoreValues[j + 1 + k * 10] = scoreValues[j + k * 10];
							}
							for (int k = 0; k < 2; k++) {
								scoreTexts[j + 1 + k * 10] = scoreTexts[j + k * 10];
							}
						}
					} else if (oldRow < row) {
						break;
					} else if (oldRow > row) {
						// Shifts only rows row..oldRow-1, so the older entry at oldRow is overwritten.
						// When oldRow equals row the entry is replaced in place.
						for (int j = oldRow - 1; j >= row; j--) {
							for (int k = 0; k < 5; k++) {
								scoreValues[j + 1 + k * 10] = scoreValues[j + k * 10];
							}
							for (int k = 0; k < 2; k++) {
								scoreTexts[j + 1 + k * 10] = scoreTexts[j + k * 10];
							}
						}
					}
				}
				if (name == null) {
					int unixTime = (int) (System.currentTimeMillis() / 1000L);
					splitTimestamp(unixTime);
					// The first splitTimestamp gives the UTC date needed to ask the time zone for
					// its offset. That offset, converted from milliseconds to seconds, is added, and
					// the date is recomputed as local time. The month is passed zero-based and the
					// day of week is always 1.
					splitTimestamp(unixTime + (TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1, clockDaySeconds * 1000) / 1000));
					name = formatTime(labels[25]);
				}
				scoreValues[row] = score;
				scoreValues[row + 1 * 10] = row;
				scoreValues[row + 2 * 10] = extra;
				scoreValues[row + 3 * 10] = (int) (System.currentTimeMillis() / 1000L);
				scoreValues[row + 4 * 10] = id;
				scoreTexts[row] = name;
				scoreTexts[row + 1 * 10] = text == null ? "" : text;
				inserted = row;
				break;
			}
		}
		if (inserted < 0) {
			return -1;
		}
		// Recompute ranks; equal scores with a nonzero id share a rank.
		int lastScore = -1;
		int lastRank = 1;
		for (int row = 0; row < 10; row++) {
			if (scoreValues[row] != lastScore || scoreValues[row + 4 * 10] == 0) {
				lastRank = row + 1;
				lastScore = scoreValues[row];
				scoreValues[row + 1 * 10] = lastRank;
			} else {
				scoreValues[row + 1 * 10] = lastRank;
			}
		}
		saveScoreTable();
		return inserted;
	}


	/**
	 * Loads table from the record named "420" followed by the table number. If no record exists,
	 * it writes and saves that table's defaults instead. Returns true whenever a record was found,
	 * even if reading it stopped early.
	 */
	private static boolean loadScores(int table) {
		if (scoreValues == null) {
			scoreValues = new int[10 * 5];
			scoreTexts = new String[10 * 2];
		}
		loadedScoreTable = table;
		byte[] record;
		if ((record = readRecordStore(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
			int k;
			try {
				byteIn = new ByteArrayInputStream(record);
				dataIn = new DataInputStream(byteIn);
				// The read order must match saveScoreTable: 50 ints, then 20 UTF strings.
				for (k = 0; k < scoreValues.length; k++) {
					scoreValues[k] = dataIn.readInt();
				}
				for (k = 0; k < scoreTexts.length; k++) {
					scoreTexts[k] = dataIn.readUTF();
				}
				byteIn = null;
				dataIn = null;
			} catch (Exception ignored) {
			}
			return true;
		}
		resetScoreTable(table);
		return false;
	}


	private static boolean saveScoreTable() {
		// With no table loaded, nothing is written and false is returned.
		if (loadedScoreTable < 0) {
			return false;
		}
		boolean saved = false;
		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < scoreValues.length; i++) {
				dataOut.writeInt(scoreValues[i]);
			}
			for (int i = 0; i < scoreTexts.length; i++) {
				dataOut.writeUTF(scoreTexts[i]);
			}
			byte[] record = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;
			saved = writeRecordStore(new StringBuffer("420").append(loadedScoreTable).toString(), record);
		} catch (Exception unused) {
		}
		return saved;
	}


	private static void resetScoreTables() {
		int lastTable = loadedScoreTable;
		// Five tables, 0 to 4. resetScoreTable changes loadedScoreTable, so it is restored afterwards.
		for (int i = 0; i < 5; i++) {
			resetScoreTable(i);
		}
		loadedScoreTable = lastTable;
	}


	private static void resetScoreTable(int table) {
		if (scoreValues == null) {
			scoreValues = new int[10 * 5];
			scoreTexts = new String[10 * 2];
		}
		loadedScoreTable = table;
		for (int i = 0; i < 10; i++) {
			scoreValues[i + 1 * 10] = i + 1;
			scoreValues[i] = defaultTableResult(table, i);
			scoreValues[i + 2 * 10] = defaultTablePoints(table, i);
			scoreTexts[i] = defaultEntryName();
			scoreValues[i + 4 * 10] = 0;
			scoreValues[i + 3 * 10] = (int) (System.currentTimeMillis() / 1000L);
			scoreTexts[i + 1 * 10] = "";
		}
		saveScoreTable();
	}


	// Text of a high-score text page: per row \u0014, rank, name, then \u0015 and the score.
	private static String getScoreText(int table) {
		if (loadedScoreTable != table) {
			loadScores(table);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			buffer.append((char) 20).append(scoreValues[i + 10]).append(' ').append(scoreTexts[i]).append((char) 21).append(scoreValues[i]);
		}
		return buffer.toString();
	}


	// Converts seconds since the epoch into year (clockYear), month (clockMonth),
	// day of month (clockDay) and seconds of the day (clockDaySeconds).
	private static void splitTimestamp(int unix) {
		clockDay = unix / 86400 + 718812 + 730 - 28 - 31;
		clockDaySeconds = unix % 86400;
		clockYear = (4 * clockDay + 3) / 1461;
		clockDay = clockDay - (1461 * clockYear) / 4;
		clockMonth = (5 * clockDay + 2) / 153;
		clockDay = clockDay - ((153 * clockMonth + 2) / 5) + 1;
		int yearCarry = clockMonth / 10;
		clockMonth = clockMonth - 12 * yearCarry + 3;
		clockYear = clockYear + yearCarry;
	}


	private static String formatTime(String pattern) {
		// Parameters 1 to 6 take year, month, day, hour, minute and second, zero-padded.
		pattern = replacePlaceholder(pattern, padNumber(clockYear, 4), 1);
		pattern = replacePlaceholder(pattern, padNumber(clockMonth, 2), 2);
		pattern = replacePlaceholder(pattern, padNumber(clockDay, 2), 3);
		pattern = replacePlaceholder(pattern, padNumber(clockDaySeconds / 3600, 2), 4);
		pattern = replacePlaceholder(pattern, padNumber((clockDaySeconds / 60) % 60, 2), 5);
		pattern = replacePlaceholder(pattern, padNumber(clockDaySeconds % 60, 2), 6);
		return pattern;
	}
}
