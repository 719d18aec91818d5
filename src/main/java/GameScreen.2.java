import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int scoreBonus;
	public static int counter;
	public static final byte[] chunkIhdr = "IHDR".getBytes();
	public static final byte[] chunkIend = "IEND".getBytes();
	public static final byte[] chunkIdat = "IDAT".getBytes();

	public static short[][] palettes;
	public static int[] palette;
	public static boolean paletteLoaded = false;

	public static byte[] chunkBuffer = new byte[0x1000];
	public static byte[] buffer = new byte[4906];

	public static boolean resourcesReady;
	public static int lineSpacing;
	public static int frameHeight;

	public static byte[] cacheBuffer = new byte[4906];
	public static Image[] imageCache = new Image[195];
	public static int frameCounter = 0;
	public static int cycleTick = 0;
	public static int inputState = 0;
	public static int currentMenu = 1;

	private static boolean[] itemSelected;
	private static int currentMidi;
	private static byte[][] keyMaskTable;
	private static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event,
				Object eventData) {
		}
	};
	private static Player musicPlayer;
	private static VolumeControl volumeControl;
	private static Sound[] sounds;
	private static int currentSound;
	private static boolean isPaused = false;

	public static Font fontLarge = Font.getFont(64, 1, 8);
	public static Font fontBold = Font.getFont(64, 1, 0);
	public static Font fontSmall = Font.getFont(64, 0, 16);
	public static Font bodyFont = Font.getFont(0, 0, 8);

	public static int drawX;
	public static int selectedIndex = -1;
	public static int cachedFontFrame = -1;
	public static Graphics screenGraphics = null;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int alphaLevel = 128;
	public static int screenHeight = 160;
	public static int cameraX3;
	public static int cameraY2;
	public static int accumulatedTime;
	public static int frameDelta;
	public static boolean blinkState;
	public static int fadeStep;
	public static boolean gameOver2;
	public static int level;
	public static int lastSmoothTime;
	public static int dialogWidth;
	public static int anchor;
	public static int dialogX;

	public static int[] pressedKeys = new int[4];
	public static byte[] bitmapData;
	public static byte[] replayData;
	public static short[] digitsData;
	public static int[] lookupTable;

	public static boolean soundOn;
	public static byte defaultVolume;
	public static boolean showLoadingText;
	public static int loadedCount;
	public static DataInputStream dataStream;
	public static boolean lightsEnabled = true;
	public static long lastFrameTime = 0L;

	public static String[] labels = new String[98];
	public static int[] itemCounts = new int[20];
	public static boolean[] keyDown = new boolean[80];
	public static boolean[] flagsSet = new boolean[20];
	public static int keyQueueSize = 0;
	public static boolean dirty;
	public static Graphics graphics;
	public static boolean paused = false;
	public static boolean exitRequested;
	public static boolean fireHeld;
	public static boolean fireHeld2;
	public static boolean downHeld;
	public static boolean leftHeld;
	public static GameScreen instance;
	public static int fallSpeed;
	public static Object keyLock = new Object();
	public static boolean gameOver3;
	public static boolean dialogOpen;

	public static int itemCount;
	public static int bossHp;
	public static int bossMaxHp;

	private static void setVolume(int volume) {
		int i;
		if (sounds != null) {
			// Sound gain is volume * 4, capped at 255, so 64 and above give full gain.
			if ((i = volume << 2) > 255)
				i = 255;
			for (int j = 0; j < 18; j++) {
				if (sounds[j] != null)
					sounds[j].setGain(i);
			}
		}
		if (musicPlayer != null) {
			int volume2;
			// Maps volume to the 0..100 player level. 64 gives (6400 >> 6) * 64 >> 8 = 25; 32
			// gives 12.
			if ((volume2 = (volume * 100 >> 6) * 64 >> 8) > 100)
				volume2 = 100;
			else if (volume2 < 0)
				volume2 = 0;
			volumeControl = (VolumeControl) musicPlayer
					.getControl("VolumeControl");
			volumeControl.setLevel(volume2);
		}
	}

	private static void initSound() {
		musicPlayer = null;
		currentMidi = -1;
		itemSelected = new boolean[2];
		keyMaskTable = new byte[6][];
		sounds = new Sound[18];
		currentSound = -1;
		for (int i = 0; i < 2; i++)
			itemSelected[i] = false;
		// isPaused is true once sound state exists. loadSoundGroup builds it on first use;
		// stopMusic and unloadSoundGroup do nothing until then.
		isPaused = true;
	}

	private static void loadSoundGroup(int id) {
		if (!isPaused)
			initSound();
		if (itemSelected[id])
			return;
		// Group id spans entries first .. first + count - 1; lookupTable[5 + first] is its byte
		// offset in "s".
		short first = digitsData[232 + id];
		short count = digitsData[230 + id];
		int bytes = lookupTable[5 + first];

		try {
			openResource("s", (long) bytes);
			for (int entry = first; entry < first + count; entry++) {
				updateTimingIfEnabled(3, entry);
				byte type;
				// Entries are read in file order. Unknown types are skipped by their size so later
				// entries stay aligned.
				switch (type = replayData[entry]) {
				case 1: {
					bytes = lookupTable[59 + entry];
					short slot = digitsData[234 + entry];
					keyMaskTable[slot] = new byte[bytes];
					readFully(0, bytes, keyMaskTable[slot]);
					break;
				}
				case 2: {
					bytes = lookupTable[59 + entry];
					short slot = digitsData[234 + entry];
					byte[] data = new byte[bytes];
					readFully(0, bytes, data);
					sounds[slot] = new Sound(data, 1);
					break;
				}
				default: {
					bytes = lookupTable[59 + entry];
					skipBytes((long) bytes);
					break;
				}
				}
			}
			// The group is marked only after every entry is read; on failure it stays unmarked and
			// the next call reads it again.
			itemSelected[id] = true;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private static void unloadSoundGroup(int id) {
		if (!isPaused)
			return;
		// Music from this group is stopped before its data is released.
		stopGroupIfPlaying(id);
		if (itemSelected[id]) {
			short first = digitsData[232 + id];
			short count = digitsData[230 + id];

			for (int entry = first; entry < first + count; entry++) {
				byte type;
				switch (type = replayData[entry]) {
				case 1: {
					short slot = digitsData[234 + entry];
					keyMaskTable[slot] = null;
					break;
				}
				case 2: {
					short slot = digitsData[234 + entry];
					sounds[slot] = null;
					break;
				}
				default:
					break;
				}
			}
			itemSelected[id] = false;
		}
	}

	private static void startMidi(int index, String string, int loopCount) {
		stopMusic();
		try {
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
					keyMaskTable[index]), string);
			musicPlayer.prefetch();
			musicPlayer.addPlayerListener(playerListener);
			setVolume(bitmapData[3]);
			// A count of 1 keeps the player's default single play; 0 means loop forever, passed as
			// -1.
			if (loopCount != 1) {
				if (loopCount == 0)
					loopCount = -1;
				musicPlayer.setLoopCount(loopCount);
			}
			musicPlayer.start();
		} catch (Exception exception) {
		}
	}

	private static void playEffect(int soundIndex, int cycleTick2,
			int frameCount) {
		byte type = replayData[soundIndex];
		if (bitmapData[0] == 0 || type == 0)
			return;
		// A lower-priority request is dropped while the current one is still estimated to run
		// (start + loops * duration). A loop count of zero or less never ends by this test, so it
		// blocks every lower priority.
		if (cycleTick2 < cycleTick
				&& (currentMenu <= 0 || cameraY2 < frameCounter + currentMenu * inputState))
			return;
		// Music is stopped for both types, so a sound effect also ends the current MIDI.
		stopMusic();
		frameCounter = cameraY2;
		cycleTick = cycleTick2;
		inputState = lookupTable[32 + soundIndex];
		currentMenu = frameCount;
		short i;
		i = digitsData[234 + soundIndex];
		switch (type) {
		case 1:
			startMidi(i, "audio/midi", frameCount);
			currentMidi = soundIndex;
			break;
		case 2:
			if (currentSound != -1)
				stopSound(currentSound);
			try {
				sounds[i].play(frameCount);
			} catch (Exception exception) {
			}
			currentSound = soundIndex;
			break;
		}
	}

	private static void stopSound(int id) {
		short i = digitsData[234 + id];
		byte type;
		// A sound entry stops only if it is the current one. Any non-sound entry stops whatever
		// music plays.
		if ((type = replayData[id]) == 2 && id == currentSound) {
			frameCounter = 0;
			cycleTick = 0;
			inputState = 0;
			currentSound = -1;
			try {
				sounds[i].stop();
			} catch (Exception exception) {
			}
		} else {
			if (type != 2) {
				stopMusic();
			}
		}
	}

	private static void stopGroupIfPlaying(int id) {
		if (itemSelected[id]) {
			short first = digitsData[232 + id];
			short count = digitsData[230 + id];
			if (first <= currentMidi && first + count > currentMidi) {
				stopMusic();
			}
		}
	}

	private static void stopMusic() {
		// Clearing the priority state lets the next playEffect request play whatever its priority.
		if (currentMidi != -1 && isPaused) {
			frameCounter = 0;
			cycleTick = 0;
			inputState = 0;
			try {
				musicPlayer.stop();
				musicPlayer.close();
			} catch (Exception exception) {
			}
			musicPlayer = null;
			currentMidi = -1;
		}
	}

	private static int scaleByFlags(int flags, int value) {
		// Bit 0 gives half, bit 3 full, neither zero; bit 0 wins when both are set.
		if ((flags & 0x1) != 0)
			return value >> 1;
		if ((flags & 0x8) != 0)
			return value;
		return 0;
	}

	private static int scaleByOtherFlags(int flags, int value) {
		// Bit 1 gives half, bit 5 full, neither zero; bit 1 wins when both are set.
		if ((flags & 0x2) != 0)
			return value >> 1;
		if ((flags & 0x20) != 0)
			return value;
		return 0;
	}

	private static void drawStyledText(int style, String text, int x, int y,
			int anchor) {
		applyFont(graphics, style & 0x7f);
		int oldColor = graphics.getColor();
		graphics.setColor(drawX);
		// Bit 0x400 draws an outline in colour drawX at four one-pixel offsets; the caller's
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

	private static int getTextWidth(int style, String string) {
		Font font;
		return (font = getFont(style)).stringWidth(string);
	}

	private static Font getFont(int style) {
		int key;
		// Only styles 0, 1, 2 and 16 map to a font; others give null.
		switch (key = style & 0x7f) {
		case 1:
			return fontBold;
		case 0:
			return fontLarge;
		case 2:
			return fontSmall;
		case 16:
			return bodyFont;
		default:
			return null;
		}
	}

	private static void applyFont(Graphics g, int style) {
		int key = style & 0x7f;
		// The font is set again only when the Graphics, frame or style differs. paint resets
		// selectedIndex so each paint sets it once.
		if (screenGraphics == g && cachedFontFrame == cameraX3
				&& selectedIndex == key)
			return;
		screenGraphics = g;
		cachedFontFrame = cameraX3;
		selectedIndex = key;
		g.setFont(getFont(key));
	}

	private static int getFontHeight(int style) {
		int key;
		switch (key = style & 0x7f) {
		case 1:
			return fontBold.getHeight();
		case 0:
			return fontLarge.getHeight();
		case 2:
			return fontSmall.getHeight();
		case 16:
			return bodyFont.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRegion(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		// alphaLevel and screenHeight hold the clip width and height.
		alphaLevel = width;
		screenHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, alphaLevel, screenHeight);
	}

	/**
	 * The stored clip is left as it is, so applyClip restores it after this narrower clip.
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
		if (right > alphaLevel + clipX)
			right = alphaLevel + clipX;
		if (bottom > screenHeight + clipY)
			bottom = screenHeight + clipY;
		graphics.setClip(left, top, right - left, bottom - top);
	}

	private static void drawHorizontalLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}
		// Endpoints may come in either order; the pixel at the larger x is not filled.
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void initTiming() {
		// Times are kept as ints relative to this base.
		dialogX = (int) System.currentTimeMillis();
		cameraY2 = 0;
		level = 0;
		lastSmoothTime = 0;
		resetFrameTiming();
	}

	private static void resetFrameTiming() {
		cameraX3 = 0;
		dialogWidth = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		gameOver2 = false;
		cameraY2 = (int) System.currentTimeMillis() - dialogX;
		for (int i = 0; i < 4; i++)
			pressedKeys[i] = 0;
		lastFrameTime = 0L;
		blinkState = true;
		fadeStep = 0;
	}

	private static void updateFrameTiming() {
		cameraX3++;
		lastSmoothTime = cameraY2;
		level = (int) System.currentTimeMillis() - dialogX;
		int i = level - lastSmoothTime;
		for (int slot = 0; slot < 3; slot++)
			pressedKeys[slot] = pressedKeys[slot + 1];
		pressedKeys[3] = level;
		if (dialogWidth < 4)
			dialogWidth++;
		// anchor becomes the mean gap between the newest raw time and the oldest of up to four
		// kept samples. With times 100 and 200 and four samples, anchor is (200 - 100) / 4 = 25.
		anchor = (level - pressedKeys[4 - dialogWidth]) / dialogWidth;
		frameDelta = cameraY2;
		cameraY2 += anchor;
		// The smoothed clock moves by the mean gap, then a quarter of its lag behind real time.
		// From 170, adding 25 gives 195; against a raw 200 it adds (200 - 195) >> 2 = 1, so 196
		// and frameDelta 26.
		cameraY2 += level - cameraY2 >> 2;
		frameDelta = cameraY2 - frameDelta;
		// A raw jump beyond two seconds either way gives a fixed 10 ms step instead of the
		// smoothed one.
		if (i < -2000 || i > 2000)
			frameDelta = 10;
		if (frameDelta < 0)
			frameDelta = 0;
		// Play time grows only during gameplay while gameOver2 is false.
		if (fireHeld && !gameOver2)
			accumulatedTime += frameDelta;
		if (cameraY2 - fadeStep > 300) {
			blinkState = !blinkState;
			fadeStep = cameraY2;
		}
	}

	private static void loadOptions() {
		bitmapData = readRecordStore("ropt");
		// Any record that is not exactly 17 bytes is replaced by defaults: bytes 0 to 2 on, volume
		// 0.
		if (bitmapData == null || bitmapData.length != 17) {
			bitmapData = new byte[17];
			for (int i = 0; i < 17; i++)
				bitmapData[i] = 0;
			bitmapData[0] = 1;
			bitmapData[1] = 1;
			bitmapData[2] = 1;
			bitmapData[3] = 0;
		}
		// Byte 3 (volume) is moved to defaultVolume and zeroed, so players start at level 0.
		// saveOptions writes byte 3 as it stands when called.
		defaultVolume = bitmapData[3];
		bitmapData[3] = 0;
	}

	private static void saveOptions() {
		writeRecordStore("ropt", bitmapData);
	}

	private static void loadResourceTables() {
		try {
			openResource("i", 0);
			replayData = new byte[27];
			readFully(0, 27, replayData);
			digitsData = new short[521];
			for (int i = 0; i < 521; i++)
				digitsData[i] = dataStream.readShort();
			lookupTable = new int[86];
			for (int i = 0; i < 86; i++)
				lookupTable[i] = dataStream.readInt();
			closeResource();
		} catch (IOException ioexception) {
		}
	}

	private static void renderFrame5() {
		if (fireHeld2) {
			if (showLoadingText) {
				String string = labels[42];
				// One to three dots, cycling with loadedCount.
				for (int i = 0; i < 1 + loadedCount % 3; i++)
					string = new StringBuffer().append(string).append('.')
							.toString();
				loadedCount++;
				// The box is sized for the label with three dots so it keeps its width as the dots
				// change.
				int textWidth = getTextWidth(0,
						new StringBuffer().append(labels[42]).append("...")
								.toString());
				int boxWidth = textWidth + (textWidth >> 2);
				int lineHeight = fontLarge.getHeight();
				// Two text lines high, centred on (64, 80), with a black shadow one pixel left and
				// two down.
				int boxY = 80 - (lineHeight >> 1) - lineHeight;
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
						string,
						64 - (getTextWidth(0,
								new StringBuffer().append(labels[42])
										.append("...").toString()) >> 1), 80,
						36);
				// Later repaints in the same wait draw drawLoadingFrame instead.
				showLoadingText = false;
			} else
				drawLoadingFrame();
			return;
		}
		if (!fireHeld) {
			drawMenu();
			return;
		}
		drawGameFrame();
	}

	/**
	 * Both arguments are ignored. With soundOn set, long loads keep the clock and simulation
	 * running.
	 */
	private static void updateTimingIfEnabled(int count, int counter) {
		if (!soundOn)
			return;
		updateFrameTiming();
		updateSimulation();
	}

	private static void showLoadingScreen() {
		showLoadingText = true;
		waitForPaint();
	}

	public final void hideNotify() {
		if (gameOver3 && !dialogOpen)
			instance.keyPressed(digitsData[4] - 20);
		stopMusic();
		if (fireHeld)
			resumeMenu();
		downHeld = true;
	}

	public final void showNotify() {
		resetKeys();
		leftHeld = true;
		if (gameOver3 && !dialogOpen)
			instance.keyPressed(digitsData[4] - 20);
		downHeld = false;
	}

	private static byte[] readRecordStore(String string) {
		RecordStore recordStore = null;
		byte[] is = null;
		try {
			// Only record 1 is read. Null is returned when the store is missing or any step fails.
			recordStore = RecordStore.openRecordStore(string, false);
			is = recordStore.getRecord(1);
		} catch (Exception exception) {
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		return is;
	}

	private static boolean writeRecordStore(String string, byte[] is) {
		RecordStore recordStore = null;
		boolean bool = true;
		try {
			recordStore = RecordStore.openRecordStore(string, true);
			ByteArrayOutputStream out;
			(out = new ByteArrayOutputStream()).write(is, 0, is.length);
			is = out.toByteArray();
			// The first write adds the record, which becomes record 1 in a new store; later writes
			// overwrite record 1.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(is, 0, is.length);
			else
				recordStore.setRecord(1, is, 0, is.length);
		} catch (Exception exception) {
			// Null data throws inside the try, so it also yields false.
			bool = false;
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		return bool;
	}

	private static void deleteStore(String string) {
		try {
			RecordStore.deleteRecordStore(string);
		} catch (Exception exception) {
		}
	}

	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception exception) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String resourcePath, long offset) {
		try {
			updateTimingIfEnabled(4, (int) offset);
			closeResource();
			DataInputStream in = new DataInputStream(instance.getClass()
					.getResourceAsStream(
							new StringBuffer("/").append(resourcePath)
									.toString()));
			// skip may skip fewer bytes than asked, so it repeats until the offset is used up.
			for (; offset > 0L;)
				offset -= in.skip(offset);
			dataStream = in;
		} catch (Exception exception) {
		}
	}

	private static void readFully(int off, int len, byte[] b)
			throws IOException {
		int i;
		// read may return fewer bytes than asked, so it repeats until len is filled.
		for (; len > 0; len -= i) {
			i = dataStream.read(b, off, len);
			off += i;
		}
	}

	private static void skipBytes(long l) throws IOException {
		for (; l > 0L;)
			l -= dataStream.skip(l);
	}

	private static byte[] loadByteArray(int group, int offset, int length,
			byte[] target) {
		// The target is reused when large enough; callers must use the returned array.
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

	private static int[] loadIntArray(int group, int offset, int length,
			int[] target) {
		// length is in bytes: 10 gives two ints and ignores the last two bytes.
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

	private static void vibrate(int millis) {
		if (bitmapData[1] == 0)
			return;
		try {
			// Stopping first makes each call restart the vibration for the new duration.
			DeviceControl.stopVibra();
			DeviceControl.startVibra(50, millis);
		} catch (Exception exception) {
		}
	}

	private static void updateLights() {
		boolean bool = false;
		if (lightsEnabled && bitmapData[2] != 0)
			bool = true;
		int i = bool ? 1 : 0;
		try {
			DeviceControl.setLights(0, i != 0 ? 100 : 0);
		} catch (Exception exception) {
		}
	}

	private static void clearStrings(int i) {
		// Group i owns labels digitsData[30 + i] up to, but not including, digitsData[31 + i].
		for (int index = digitsData[30 + i]; index < digitsData[30 + (i + 1)]; index++)
			labels[index] = null;
	}

	private static void loadStrings(int i) {
		// The first label of the group serves as the loaded marker.
		if (labels[digitsData[30 + i]] != null)
			return;
		try {
			openResource("l", (long) lookupTable[i]);
			for (int index = digitsData[30 + i]; index < digitsData[30 + (i + 1)]; index++)
				labels[index] = dataStream.readUTF();
			closeResource();
		} catch (Exception exception) {
		}
	}

	private static String replacePlaceholder(String string, String replacement,
			int number) {
		int index;
		// Only the first "%n" is replaced, and exactly two characters are cut, so numbers 1 to 9
		// work.
		if ((index = string.indexOf(new StringBuffer("%").append(number)
				.toString())) == -1)
			return string;
		String result;
		return result = new StringBuffer()
				.append(string.substring(0, index)).append(replacement)
				.append(string.substring(index + 2, string.length()))
				.toString();
	}

	private static String replacePlaceholders(String string,
			String[] strings) {
		// "%1" takes strings[0]. Text inserted earlier is searched again by later passes.
		for (int i = 0; i < strings.length; i++)
			string = replacePlaceholder(string, strings[i], i + 1);
		return string;
	}

	private static void resetKeys() {
		keyQueueSize = 0;
		for (int i = 0; i < 80; i++)
			keyDown[i] = false;
	}

	public final void keyPressed(int i) {
		// Records the time of the last press and wakes threads waiting on keyLock.
		fallSpeed = (int) System.currentTimeMillis();
		synchronized (keyLock) {
			keyLock.notifyAll();
		}
		byte aboveRange;
		// Codes -20 to 59 are kept, shifted by 20 into keyDown's 0..79.
		if (i + 20 >= 80)
			aboveRange = (byte) 1;
		else
			aboveRange = (byte) 0;
		byte belowRange;
		if (i < -20)
			belowRange = (byte) 1;
		else
			belowRange = (byte) 0;
		if ((aboveRange | belowRange) != 0)
			return;
		dirty = true;
		// When the queue reaches 19 entries it is cleared with all held keys, and pending events
		// are lost.
		if (keyQueueSize >= 19)
			resetKeys();
		i += 20;
		itemCounts[keyQueueSize] = i;
		flagsSet[keyQueueSize] = true;
		keyQueueSize++;
	}

	public final void keyReleased(int i) {
		byte aboveRange;
		if (i + 20 >= 80)
			aboveRange = (byte) 1;
		else
			aboveRange = (byte) 0;
		byte belowRange;
		if (i < -20)
			belowRange = (byte) 1;
		else
			belowRange = (byte) 0;
		if ((aboveRange | belowRange) != 0)
			return;
		dirty = true;
		if (keyQueueSize >= 19)
			resetKeys();
		i += 20;
		itemCounts[keyQueueSize] = i;
		flagsSet[keyQueueSize] = false;
		keyQueueSize++;
	}

	private static void processKeys() {
		for (int i = 0; i < keyQueueSize; i++) {
			int key = itemCounts[i];
			// A press sets the key and goes to the menu or game handler; a release only clears it.
			if (flagsSet[i]) {
				keyDown[key] = true;
				if (!fireHeld)
					handleKeys(key);
				else
					handleGameKey(key);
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
			// (3 << 16) | 100 checks the keys listed in digitsData[100] to digitsData[102].
			if (keyDown[digitsData[(keyMask & 0xffff) + i]])
				return true;
		}
		return false;
	}

	private static boolean matchesKey(int keyIndex, int keyMask) {
		if (keyMask < 65536) {
			boolean bool = false;
			if (keyIndex == keyMask)
				bool = true;
			return bool;
		}
		for (int i = 0; i < keyMask >> 16; i++) {
			if (digitsData[(keyMask & 0xffff) + i] == keyIndex)
				return true;
		}
		return false;
	}

	private static int keyToDigit(int keyIndex) {
		int i;
		// Indices 68 to 77 are key codes 48 to 57, the MIDP KEY_NUM0 to KEY_NUM9, giving 0 to 9.
		if ((i = keyIndex - 68) >= 0 && i <= 9)
			return i;
		return -1;
	}

	private void requestRepaint() {
		exitRequested = false;
		paused = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		selectedIndex = -1;
		// Only paints asked for by requestRepaint draw; other system repaints are ignored.
		if (!paused)
			return;
		paused = false;
		DirectUtils.getDirectGraphics(g);
		graphics = g;
		renderFrame5();
		exitRequested = true;
	}

	private static void waitForPaint() {
		// A paint is already pending when exitRequested is false.
		if (!exitRequested)
			return;
		leftHeld = false;
		// fireHeld2 makes renderFrame5 draw the loading screen during this paint.
		fireHeld2 = true;
		instance.requestRepaint();
		do {
			try {
				Thread.yield();
			} catch (Exception exception) {
			}
		} while (!exitRequested);
		fireHeld2 = false;
		System.gc();
	}
}
