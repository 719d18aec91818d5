import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

  public static int[] crcTable;
  public static int crc;

  public static int frameCounter = 0;
  public static int tickCounter = 0;
  public static int idleCounter = 0;
  public static int speedFactor = 1;
  private static boolean[] soundLoaded;
  private static int soundVolume;
  private static byte[][] soundData;
  /**
   * Player events are ignored.
   */
  private static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
  };
  private static Player player;
  private static VolumeControl volumeControl;
  private static Sound[] nokiaSounds;
  private static int currentSound;
  private static boolean soundActive = false;
  /**
   * MIDP constants: face 64 proportional, 0 system; style 1 bold, 0 plain; size 8 small, 0 medium,
   * 16 large.
   */
  public static Font fontSmallBold = Font.getFont(64, 1, 8);
  public static Font fontMediumBold = Font.getFont(64, 1, 0);
  public static Font fontLargePlain = Font.getFont(64, 0, 16);
  public static Font fontSystemSmall = Font.getFont(0, 0, 8);
  public static int keyState;
  public static int pressedKey = -1;
  public static int releasedKey = -1;
  public static Graphics bufferGraphics = null;
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 128;
  public static int clipHeight = 160;
  public static int cameraX;
  public static int cameraY;
  public static int targetX;
  public static int targetY;
  public static boolean paused;
  public static int pauseTimer;
  public static boolean redrawNeeded;
  public static int frameTime;
  public static int lastFrameTime;
  public static int frameDelay;
  public static int elapsedTime;
  public static int updateCount;
  public static int[] layoutValues = new int[4];
  public static byte[] levelData;
  public static byte[] tileData;
  public static short[] digitsData;
  public static int[] groupOffsets;
  public static boolean loadingDone;
  public static byte loadingStage;
  public static boolean gameStarted;
  public static int gameState;
  public static DataInputStream dataStream;
  public static boolean firstRun = true;
  public static long startTime = 0L;
  public static String[] texts = new String[98];
  public static int[] counters = new int[20];
  public static boolean[] eventFlags = new boolean[80];
  public static boolean[] optionFlags = new boolean[20];
  public static int optionIndex = 0;
  public static boolean running;
  public static Graphics graphics;
  public static boolean saving = false;
  public static boolean saveExists;
  public static ByteArrayOutputStream saveBytesOut;
  public static DataOutputStream saveDataOut;
  public static ByteArrayInputStream saveBytesIn;
  public static DataInputStream saveDataIn;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static boolean musicOn;
  public static boolean demoMode;
  public static boolean menuOpen;
  public static GameApp app;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int sleepTime;
  public static Object lock = new Object();
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keyFire;
  public static boolean keyAny;
  public static int messageTimer;
  public static String message;
  public static int[] menuItems = new int[6];
  public static int[] menuValues = new int[6];
  public static int[] statValues = new int[8];
  public static int menuIndex;
  public static int menuCount;
  public static int menuTop;
  public static int menuScroll;
  public static int menuX;
  public static int menuY;
  public static int menuWidth;
  public static int menuHeight;
  public static int menuTimer;
  public static int menuState;
  public static int menuResult;
  public static String[] menuLabels;
  public static int textX;
  public static int textY;
  public static int textWidth;
  public static int textHeight;
  public static byte textAlign;
  public static int scrollOffset;
  public static int scrollLimit;
  public static int scrollSpeed;
  public static int scrollTimer;
  public static byte[] mapLayer;
  public static byte[] collisionLayer;
  public static int mapWidth;
  public static int mapHeight;
  public static int[] lineOffsets;
  public static String[] lines;
  public static int lineCount;
  public static int lineIndex;
  public static int pageIndex;
  public static int pageCount;
  public static int[] entryValues = new int[100];
  public static String[] entryNames = new String[100];
  public static String[] entryTexts = new String[100];
  public static boolean listDirty;
  public static int playerX;
  public static int playerY;
  public static int playerSpeedX;
  public static int playerSpeedY;
  public static int playerDirection;
  public static int playerFrame;
  public static int playerState;
  public static int playerTimer;
  public static int playerHealth;
  public static int playerLives;
  public static int playerScore;
  public static int playerLevel;
  public static int playerAmmo;
  public static String playerName;
  public static int bonusX;
  public static int bonusY;
  public static int bonusType;
  public static int bonusTimer;
  public static String statusText;
  public static int statusTimer;
  public static Random random;
  public static boolean gameOver;
  public static int enemyCount;
  public static int enemyIndex;
  public static int enemyLimit;
  public static int enemyTimer;
  public static int spawnTimer;
  public static Entry[] entries;
  public static byte[] entryTypes;
  public static int[] entryX;
  public static int[] entryY;
  public static int[] entrySpeedX;
  public static int[] entrySpeedY;
  public static int entryCount;
  public static int activeEntry;
  public static int entryTimer;
  public static boolean bossActive;
  public static int bossX;
  public static int bossY;
  public static int bossHealth;
  public static boolean shaking;
  public static int shakeTimer;
  public static boolean flashing;
  public static int flashTimer;
  public static boolean levelComplete;
  public static boolean levelFailed;
  public static boolean levelStarted;
  public static boolean levelPaused;
  public static int levelIndex;
  public static int levelTimer;
  public static int levelScore;
  public static int levelGoal;
  public static int levelBonus;
  public static String levelName;
  public static boolean highScoreChanged;
  public static int highScore;
  public static short[] scoreTable;
  public static int[] unlockedLevels;
  public static int unlockCount;
  public static boolean tutorialShown;
  public static boolean hintShown;
  public static boolean introShown;
  public static boolean creditsShown;
  public static boolean helpShown;
  public static boolean comboActive;
  public static boolean bonusActive;
  public static boolean timeBonusActive;
  public static boolean perfectRun;
  public static boolean newRecord;
  public static int comboCount;
  public static int comboTimer;
  public static int comboMax;
  public static int bonusScore;
  public static int timeLeft;
  public static int timeLimit;
  public static int itemCount;
  public static int itemTotal;
  public static int coinCount;
  public static int coinTotal;
  public static int hitCount;
  public static int missCount;
  public static int shotCount;
  public static int killCount;
  public static int streak;
  public static int bestStreak;
  public static int multiplier;
  public static int scoreDelta;
  public static int displayScore;
  public static int targetScore;
  public static int[] objectX;
  public static int[] objectY;
  public static int[] objectType;
  public static int[] objectState;
  public static int[] objectTimer;
  public static int[] objectFrame;
  public static int[] objectSpeedX;
  public static int[] objectSpeedY;
  public static int[] objectValue;
  public static int objectCount;
  public static int objectIndex;
  public static int objectLimit;
  public static int spawnX;
  public static int spawnY;
  public static int spawnDelay;
  public static int spawnCount;
  public static int spawnType;
  public static int[] waveData;
  public static int waveIndex;
  public static int waveCount;
  public static int waveTimer;
  public static int waveSize;
  public static int waveDelay;
  public static int waveType;
  public static int waveState;
  public static boolean waveActive;
  public static int effectX;
  public static int effectY;
  public static boolean effectActive;
  public static int effectTimer;
  public static int effectFrame;
  public static int effectType;
  public static int animFrame;
  public static int animTimer;
  public static int animSpeed;
  public static int animCount;
  public static int blinkTimer;
  public static int fadeLevel;
  public static int fadeSpeed;
  public static int fadeTarget;
  public static int transitionTimer;
  public static int transitionType;
  public static int introTimer;
  public static int titleFrame;
  public static int titleTimer;
  public static int logoTimer;
  public static int splashTimer;
  public static int creditsOffset;
  public static int creditsTimer;
  public static int helpPage;
  public static int helpOffset;
  public static int optionCursor;
  public static int confirmCursor;
  public static int dialogTimer;
  public static boolean dialogOpen;
  public static boolean confirmOpen;
  public static int dialogResult;
  public static boolean inputLocked;
  public static int inputDelay;
  public static boolean repaintPending;
  public static int statusX;
  public static int statusY;
  public static int hudX;
  public static int hudY;
  public static int hudWidth;
  public static int hudHeight;
  public static int barValue;
  public static int barMax;

  /**
   * CRC-32 table for the reflected polynomial 0xEDB88320, the CRC PNG chunks use.
   */
  private static void initCrcTable() {
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1) != 0)
          c = 0xedb88320 ^ (c >>> 1);
        else
          c >>>= 1;
      }
      crcTable[n] = c;
    }
  }

  /**
   * The caller must preset crc; the table is built on first use.
   */
  private static void updateCrc(byte[] buf, int len) {
    if (crcTable == null)
      initCrcTable();
    for (int i = 0; i < len; i++)
      crc = crcTable[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
  }

  public static int counter;
  public static final byte[] chunkIhdr = "IHDR".getBytes();

  /**
   * Big-endian write into chunkData; pos + 3 must stay below 4096.
   */
  private static void putIntAt(int pos, int val) {
    chunkData[pos] = (byte) (val >>> 24);
    chunkData[pos + 1] = (byte) (val >>> 16 & 255);
    chunkData[pos + 2] = (byte) (val >>> 8 & 255);
    chunkData[pos + 3] = (byte) (val & 255);
  }

  public static int pngLength;
  public static final byte[] chunkPlte = "PLTE".getBytes();
  public static final byte[] chunkTrns = "tRNS".getBytes();
  public static short[][] palettes;
  public static boolean paletteLoaded = false;

  public static final byte[] chunkIend = "IEND".getBytes();
  public static final byte[] chunkIdat = "IDAT".getBytes();
  public static byte[] chunkData = new byte[4096];
  public static byte[] buffer = new byte[4906];
  public static int colorType;

  private static void appendBytes(byte[] arr, int len) {
    for (int i = 0; i < len; i++)
      buffer[pngLength++] = arr[i];
  }

  private static void appendInt(int val) {
    buffer[pngLength++] = (byte) (val >>> 24);
    buffer[pngLength++] = (byte) (val >>> 16);
    buffer[pngLength++] = (byte) (val >>> 8);
    buffer[pngLength++] = (byte) val;
  }

  public static boolean resourcesReady;
  public static int lineSpacing;
  public static int frameHeight;

  /**
   * PNG chunk: length, type, data, then CRC-32 over type and data only, preset to all ones and
   * inverted at the end.
   */
  private static void writeChunk(byte[] type, int len) {
    crc = -1;
    appendInt(len);
    appendBytes(type, 4);
    appendBytes(chunkData, len);
    updateCrc(type, 4);
    updateCrc(chunkData, len);
    appendInt(~crc);
  }

  public static boolean alphaEnabled;

  // Builds a PNG file at the start of buffer from the raw pixels that begin at srcPos,
  // storing the pixel data as uncompressed deflate blocks.
  private static int encodeImage(int srcPos) throws Exception {

    pngLength = 0;
    // PNG signature; -119 is 137 as a signed byte.
    appendBytes(new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10
    }, 8);

    int widthVal;
    int heightVal;
    int colorKind;

    // rotateImage sets resourcesReady, which swaps width and height for a quarter turn.
    if (resourcesReady) {
      widthVal = frameHeight;
      heightVal = lineSpacing;
    } else {
      widthVal = lineSpacing;
      heightVal = frameHeight;
    }
    colorKind = colorType;

    putIntAt(0, widthVal);
    putIntAt(4, heightVal);

    // Bit depth 8; color type 6 (RGBA) when colorType is 255, else 3 (indexed). Compression,
    // filter and interlace are all 0.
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

    if (colorKind != 255) {
      // Index 0 is never written, so bytes 0 to 2 still hold the top of the IHDR width. The width
      // is at most 65535, so byte 0 is 0, and the one-byte tRNS below makes palette index 0 fully
      // transparent.
      for (int p = 1; p < palettes[colorKind].length; p++) {
        int pc = palettes[colorKind][p];

        // RGB565 to 8-bit channels
        int r = (pc >> 11) & 0x1f;
        // Replicating the top bits into the low bits maps 5-bit 31 to 255 and keeps 0 at 0.
        chunkData[p * 3] = (byte) (r << 3 | r >> 2);
        int g = (pc >> 5) & 0x3f;
        chunkData[p * 3 + 1] = (byte) (g << 2 | g >> 4);
        int b = pc & 0x1f;
        chunkData[p * 3 + 2] = (byte) (b << 3 | b >> 2);
      }
      writeChunk(chunkPlte, palettes[colorKind].length * 3 + 3);
      writeChunk(chunkTrns, 1);
    }

    // Offset of the pixels inside the staged copy. The next flipImage, rotateImage and
    // transformImage read it, so it must be set before they run.
    hashSeed = srcPos - stagePos;
    // zlib header 0x78 0xDA: deflate with a 32K window, and 0x78DA = 30938 = 31 * 998, the
    // multiple of 31 the format requires. It is sent as its own IDAT chunk, since the zlib stream
    // may be split across IDAT chunks.
    chunkData[0] = 120;
    chunkData[1] = (byte) 218;
    writeChunk(chunkIdat, 2);

    // Adler-32 of the uncompressed zlib data: the first sum starts at 1, the second at 0, both mod
    // 65521. It is written big-endian in its own IDAT after the last block.
    int nAdler = 1;
    int b1Adler = 0;

    // One extra byte per row for the filter type; a 16x16 image needs 17 * 16 = 272 entries.
    int l2 = (widthVal + 1) * heightVal;
    int lineIdx = 0;
    do {
      int n = l2;
      // The caps keep a block plus its 5-byte header inside the 4096-byte chunkData. Indexed: 4087
      // + 5 = 4092. RGBA counts entries of up to 4 bytes each: 1015 * 4 + 5 = 4065.
      if (colorKind == 255 && n > 1015)
        n = 1015;
      else if (n > 4087)
        n = 4087;
      l2 -= n;
      if (colorKind == 255) {
        int n3 = n;
        int written = 0;
        for (int i = 0; i < n3; i++) {
          int v = 0;
          // every row starts with a filter byte of 0
          if (lineIdx % (widthVal + 1) != 0) {
            // Source pixels are stored B, G, R, A and written out as R, G, B, A. The alpha byte
            // goes through the shared write below, which emits 0 for a filter byte.
            int v3 = buffer[srcPos++];
            int v2 = buffer[srcPos++];
            int v1 = buffer[srcPos++];
            v = buffer[srcPos++];
            if (v < 0)
              v += 256;
            if (v1 < 0)
              v1 += 256;
            if (v2 < 0)
              v2 += 256;
            if (v3 < 0)
              v3 += 256;
            chunkData[written++ + 5] = (byte) v1;
            int n8 = nAdler + v1;
            int n9 = b1Adler + n8;
            nAdler = n8 % 65521;
            b1Adler = n9 % 65521;
            chunkData[written++ + 5] = (byte) v2;
            n8 = nAdler + v2;
            n9 = b1Adler + n8;
            nAdler = n8 % 65521;
            b1Adler = n9 % 65521;
            chunkData[written++ + 5] = (byte) v3;
            n8 = nAdler + v3;
            n9 = b1Adler + n8;
            nAdler = n8 % 65521;
            b1Adler = n9 % 65521;
          }
          lineIdx++;
          chunkData[written++ + 5] = (byte) v;

          if (v < 0)
            v += 256;
          int n7 = nAdler + v;
          int n8 = b1Adler + n7;
          nAdler = n7 % 65521;
          b1Adler = n8 % 65521;
        }
        // The block length is the byte count, which for RGBA is up to four times the entry count.
        n = written;
      } else {
        for (int i = 0; i < n; i++) {
          int v = 0;
          if (lineIdx % (widthVal + 1) != 0)
            v = buffer[srcPos++];
          lineIdx++;
          chunkData[i + 5] = (byte) v;

          if (v < 0)
            v += 256;
          int n7 = nAdler + v;
          int n8 = b1Adler + n7;
          nAdler = n7 % 65521;
          b1Adler = n8 % 65521;
        }
      }
      // Stored deflate block header. Byte 0 sets BFINAL only on the last block, with BTYPE 00.
      // Then come LEN little-endian and its one's complement NLEN; for n = 272 that is 10 01 EF
      // FE.
      if (l2 == 0)
        chunkData[0] = 1;
      else
        chunkData[0] = 0;
      chunkData[1] = (byte) (n & 255);
      chunkData[2] = (byte) (n >>> 8 & 255);
      chunkData[3] = (byte) (65535 - n & 255);
      chunkData[4] = (byte) (65535 - n >>> 8 & 255);
      writeChunk(chunkIdat, n + 5);
    } while (l2 > 0);
    putIntAt(0, (b1Adler << 16) + nAdler);
    writeChunk(chunkIdat, 4);

    writeChunk(chunkIend, 0);

    // counter holds the PNG length for createImage; the return value is the first source byte not
    // read.
    counter = pngLength;
    return srcPos;

  }

  /**
   * Reads resource "p": an unsigned count, then per palette an unsigned length and length - 1
   * RGB565 shorts. Entry 0 is never read and stays 0. On any exception paletteLoaded stays false,
   * so the next call tries again.
   */
  private static void loadPalettes() {
    if (paletteLoaded)
      return;
    try {
      openResource("p", 0L);
      int len = dataStream.readByte();
      if (len < 0)
        len += 256;
      palettes = new short[len][];
      for (int i = 0; i < len; i++) {
        int len2 = dataStream.readByte();
        if (len2 < 0)
          len2 += 256;
        palettes[i] = new short[len2];
        for (int j = 1; j < len2; j++)
          palettes[i][j] = dataStream.readShort();
      }
      paletteLoaded = true;
    } catch (Exception e) {
    }
  }

  private static Image createImageFromBytes(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  public static byte[] stagingBuffer = new byte[4906];
  public static int stagePos;

  private static void stageBuffer(int startIdx, int len) {
    stagePos = startIdx;
    for (int i = 0; i < len; i++)
      stagingBuffer[i] = buffer[i + startIdx];
  }

  /**
   * Mirrors the staged pixels back into buffer. Horizontal starts at the last column, steps back,
   * then jumps 2 * width to the next row's last column; with width 3 it writes 2, 1, 0, then 5, 4,
   * 3.
   */
  private static void flipImage(boolean horizontal, boolean vertical) {
    // Width and height keep their order in the next encode.
    resourcesReady = false;
    int rowOffset = 0;
    int sourceIdx = stagePos + hashSeed;
    int x = hashSeed;
    int endColIndex = 1;
    if (horizontal) {
      endColIndex = -1;
      if (alphaEnabled)
        sourceIdx += (lineSpacing - 1) * 4;
      else
        sourceIdx += lineSpacing - 1;
      if (!vertical)
        rowOffset = lineSpacing << 1;
    }
    // Vertical starts at the last row and jumps back 2 * width per row; with horizontal too the
    // whole image is walked backwards, a 180-degree turn.
    if (vertical) {
      if (alphaEnabled)
        sourceIdx += lineSpacing * (frameHeight - 1) * 4;
      else
        sourceIdx += lineSpacing * (frameHeight - 1);
      if (!horizontal)
        rowOffset = -lineSpacing << 1;
    }
    for (int row = 0; row < frameHeight; row++) {
      for (int col = 0; col < lineSpacing; col++) {
        buffer[sourceIdx] = stagingBuffer[x];
        if (alphaEnabled) {
          buffer[sourceIdx + 1] = stagingBuffer[x + 1];
          buffer[sourceIdx + 2] = stagingBuffer[x + 2];
          buffer[sourceIdx + 3] = stagingBuffer[x + 3];
          sourceIdx += endColIndex * 4;
          x += 4;
        } else {
          sourceIdx += endColIndex;
          x++;
        }
      }
      if (alphaEnabled)
        sourceIdx += rowOffset * 4;
      else
        sourceIdx += rowOffset;
    }
  }

  /**
   * Source pixel at row r, column c goes to destination row c. With (false,false) that is column
   * r, a transpose. (true,false) uses column H-1-r, a clockwise quarter turn. (false,true) uses
   * row W-1-c, counter-clockwise. (true,true) does both, the other diagonal. Here W is lineSpacing
   * and H is frameHeight.
   */
  private static void rotateImage(boolean horizontal, boolean vertical) {
    resourcesReady = true;
    // swap the stored width and height
    buffer[stagePos] = stagingBuffer[2];
    buffer[stagePos + 1] = stagingBuffer[3];
    buffer[stagePos + 2] = stagingBuffer[0];
    buffer[stagePos + 3] = stagingBuffer[1];
    // endRowOffset is the step per pixel, one destination row of H pixels; endColIndex is the
    // adjustment after each source row.
    int endRowOffset = frameHeight;
    int endColIndex = -lineSpacing * frameHeight + 1;
    int destIdx = stagePos + hashSeed;
    int srcIdx = hashSeed;
    if (horizontal && vertical) {
      endRowOffset = -frameHeight;
      endColIndex = frameHeight * lineSpacing - 1;
      if (alphaEnabled)
        destIdx += (lineSpacing * frameHeight - 1) * 4;
      else
        destIdx += lineSpacing * frameHeight - 1;
    } else if (horizontal) {
      endColIndex = -frameHeight * lineSpacing - 1;
      if (alphaEnabled)
        destIdx += (frameHeight - 1) * 4;
      else
        destIdx += frameHeight - 1;
    } else if (vertical) {
      endColIndex = frameHeight * lineSpacing + 1;
      endRowOffset = -frameHeight;
      if (alphaEnabled)
        destIdx += frameHeight * (lineSpacing - 1) * 4;
      else
        destIdx += frameHeight * (lineSpacing - 1);
    }
    for (int row = 0; row < frameHeight; row++) {
      for (int col = 0; col < lineSpacing; col++) {
        buffer[destIdx] = stagingBuffer[srcIdx];
        if (alphaEnabled) {
          buffer[destIdx + 1] = stagingBuffer[srcIdx + 1];
          buffer[destIdx + 2] = stagingBuffer[srcIdx + 2];
          buffer[destIdx + 3] = stagingBuffer[srcIdx + 3];
          destIdx += endRowOffset * 4;
          srcIdx += 4;
        } else {
          destIdx += endRowOffset;
          srcIdx++;
        }
      }
      if (alphaEnabled)
        destIdx += endColIndex * 4;
      else
        destIdx += endColIndex;
    }
  }

  private static void transformImage(int mode) throws Exception {
    // The hashSeed bytes ahead of the pixels are restored unchanged before the transform.
    for (int i = 0; i < hashSeed; i++)
      buffer[i + stagePos] = stagingBuffer[i];
    // Mode 2 turns 180 degrees, 4 mirrors left-right, 5 top-bottom; 1, 3, 6 and 7 are the
    // rotations.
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

  public static Image[] spriteImages = new Image[195];
  public static int[] spriteTransforms = new int[195];
  public static int hashSeed;

  /**
   * Mode 0 gives the base image. Otherwise the scan returns the slot after the matching entry,
   * since spriteTransforms[i] describes image i + 1. Reaching the 15 marker returns that last
   * slot.
   */
  private static int findSpriteIndex(int spriteId, int mode) {
    int i = digitsData[47 + spriteId];
    if (mode != 0) {
      int mode2;
      do {
        if ((mode2 = spriteTransforms[i]) == 15)
          return i;
        i++;
      } while (mode2 != mode);
    }
    return i;
  }

  private static int getSpriteHeight(int spriteId) {
    int i = findSpriteIndex(spriteId, 0);
    return spriteImages[i].getHeight();
  }

  private static int getSpriteWidth(int spriteId) {
    int i = findSpriteIndex(spriteId, 0);
    return spriteImages[i].getWidth();
  }

  private static void loadSpriteGroup(int groupIdx) {
    int spriteIdx = digitsData[36 + groupIdx];
    // Palettes must be in memory before an indexed sprite is encoded.
    loadPalettes();
    // A loaded first slot counts as the whole group being loaded.
    if (spriteImages[spriteIdx] != null)
      return;
    try {
      openResource(new StringBuffer("g").append(groupIdx).toString(), 0L);
      // The group spans slots digitsData[36 + g] up to, not including, digitsData[37 + g].
      // loadSprite returns the next free slot, variants included.
      while (spriteIdx < digitsData[36 + groupIdx + 1]) {
        updateTimingIfEnabled(2, spriteIdx);
        spriteIdx = loadSprite(spriteIdx);
      }
      // Skipped when loading throws, since exceptions are swallowed.
      closeResource();
    } catch (Exception e) {
    }
  }

  /**
   * Nulled slots make the next loadSpriteGroup read the group again.
   */
  private static void unloadSpriteGroup(int groupIdx) {
    for (int i = digitsData[36 + groupIdx]; i < digitsData[36 + groupIdx + 1]; i++)
      spriteImages[i] = null;
  }

  private static int loadSprite(int spriteIdx) {
    try {
      lineSpacing = dataStream.readUnsignedShort();
      frameHeight = dataStream.readUnsignedShort();
      colorType = dataStream.readUnsignedByte();
      int len = lineSpacing * frameHeight;
      if (colorType == 255)
        len = lineSpacing * 4 * frameHeight;
      // Pixels go at the tail of buffer so the PNG can be built from index 0 while they are read.
      // A 16x16 RGBA sprite is 1024 bytes and starts at 4906 - 1024 - 1 = 3881.
      int imgHash = 4906 - len - 1;
      readFully(imgHash, len, buffer);
      resourcesReady = false;
      // The staged copy keeps the untransformed pixels, because encoding overwrites buffer from
      // the start. Each variant below is built from this copy, not from the previous variant.
      stageBuffer(imgHash, len);
      encodeImage(imgHash);
      spriteImages[spriteIdx] = createImageFromBytes(buffer, 0, counter);

      int transformCount;
      // The low 4 bits give the number of transformed variants, each stored in the next slot.
      // spriteTransforms[k] records the mode of the image at k + 1, and 15 ends the run.
      if ((transformCount = dataStream.readByte() & 15) > 0) {
        int[] modes = new int[transformCount];
        for (int i = 0; i < modes.length; i++)
          modes[i] = dataStream.readByte();
        for (int i = 0; i < modes.length; i++) {
          transformImage(modes[i]);
          spriteImages[spriteIdx + 1] = createImageFromBytes(buffer, 0, counter);
          spriteTransforms[spriteIdx] = modes[i];
          spriteIdx++;
        }
        spriteTransforms[spriteIdx] = 15;
      }
    } catch (Exception e) {
    }
    // Returns the slot after the last image written; on a read error it still advances by one,
    // silently.
    return spriteIdx + 1;
  }

  private static void drawSpriteAt(int spriteId, int x, int y, int scaleX, int width, int height, int offsetX,
      int offsetY) {
    int drawX = x - scaleByFlags(scaleX, width);
    int drawY = y - scaleByOtherFlags(scaleX, height);
    // Skips sprites wholly outside the 128x160 screen; a rectangle touching an edge is still
    // drawn.
    if (drawX < 128 && drawY < 160 && drawX + width >= 0 && drawY + height >= 0) {
      intersectClip(drawX, drawY, width, height);
      drawSprite(spriteId, drawX - offsetX, drawY - offsetY, 0, 0);
      applyClip();
    }
  }

  private static void drawSprite(int spriteId, int x, int y, int scaleX, int scaleY) {
    // Width and height come from the untransformed base image.
    int w = getSpriteWidth(spriteId);
    int h = getSpriteHeight(spriteId);
    // Modes 1, 3, 6 and 7 are rotations, so width and height trade places.
    if (scaleY == 1 || scaleY == 3 || scaleY == 6 || scaleY == 7) {
      int tmp = w;
      w = h;
      h = tmp;
    }
    int drawX = x - scaleByFlags(scaleX, w);
    int drawY = y - scaleByOtherFlags(scaleX, h);
    int idx = findSpriteIndex(spriteId, scaleY);
    graphics.drawImage(spriteImages[idx], drawX, drawY, 0);
  }
}
