import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[] pngPalette;
	public static int pngWidth;
	public static int pngHeight;
	public static int pngPosition;
	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static byte[] pngBuffer = new byte[4906];
	public static int bufferLength;
	public static int bufferPosition;
	public static int resourceCount = 0;
	private static byte[][] resourceData;
	public static int currentResource = -1;
	public static int screenHeight = 160;
	public static int time;
	public static int[] statusValues = new int[4];
	public static DataInputStream dataInput;
	public static String[] texts = new String[98];
	public static boolean[] flags = new boolean[20];
	public static Graphics graphics;
	public static boolean initialized;
	public static boolean paused;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static boolean running;
	public static int viewX;
	public static int viewY;
	public static int menuIndex;
	public static int menuCount;
	public static int scrollOffset;
	public static int selectedItem;
	public static int itemCount;
	public static int cursorX;
	public static int cursorY;
	public static int pendingScreen;
	public static int firstEntry;
	public static int elapsedTime;
	public static int lastTime;
	public static int frameStart;
	public static int frameDelta;
	public static int screen;
	public static int previousScreen;
	public static int nextScreen;
	public static Slot[] slots;
	public static int[] entryValues;
	public static int roundNumber;
	public static int totalScore;
	public static int highScore;
	public static int phaseTime;
	public static int menuSelection;
	public static int menuOffset;
	public static int languageIndex;
	public static int keyState;
	public static boolean entriesPending;
	public static int phase;
	public static int entryIndex;
	public static String scoreText;
	public static short[] sineTable;
	public static int[] trackPoints;
	public static int trackPointCount;
	public static boolean lineBehind;
	public static int subState;
	public static int swingAmount;
	public static int position;
	public static int speed;
	public static int currentSlot;
	public static int lastSlot;
	public static int lastShotAngle;
	public static int perfectCount;
	public static int targetAngle;
	public static int targetHeight;
	public static int lastTargetHeight;
	public static int finishTime;
	public static int lineEndX;
	public static int lineEndY;
	public static int finalScore;
	public static int cloudSpread;
	public static int swingX;
	public static int swingZ;
	public static int bonusLevel;
	public static int[] poseOffsets;
	public static int[] shotAngles;
	public static int[] trackDepths;
	public static int startPosition;
	public static int cloudSeed;
	public static int cameraAngle;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int projX;
	public static int projY;
	public static int screenX;
	public static int screenY;
	public static int trackSegmentCount;
	public static int overlayTimer;
	public static int enteredScore;
	public static boolean entryDone;
	public static boolean showPrompt;
	public static int meterLevel;

	/**
	 * The overlay is drawn only once overlayTimer passes 50. A meterLevel of 0 or more shows the
	 * pip meter. Otherwise the prompt or the plain frame is shown.
	 */
	private static void drawPowerMeter()
	{
		if (overlayTimer <= 50)
		{
			return;
		}
		if (meterLevel >= 0)
		{
			drawSprite(164, 0, 160, 36, 0);
			drawOverlay();
			for (int pip = 0; pip < 5; pip++)
			{
				if (pip < meterLevel)
				{
					// filled pips shake harder the further along they are
					int shake = pip * 8 / 5;
					// The clamp keeps the modulus divisor non-zero. Pip 0 gives 0*8/5 = 0, and
					// pips 1 to 4 give 1, 3, 4 and 6.
					if (shake < 1)
					{
						shake = 1;
					}
					drawSprite(166, 45 + 11 * pip + 5, 114 + (nextInt() % (shake * 2) - shake), 20, 0);
				} else {
					drawSprite(165, 45 + 11 * pip + 5, 114, 20, 0);
				}
			}
			return;
		}
		if (showPrompt)
		{
			drawSprite(163, 0, 160, 36, 0);
			drawOverlay();
			graphics.setColor(0);
			drawSprite(170, 78, 123, 3, 0);
			return;
		}
		drawSprite(163, 0, 160, 36, 0);
	}

	private static void loadTables()
	{
		loadSpriteGroup(4);

		poseOffsets = loadIntArray(0, 238, 28, (int[])null);

		shotAngles = new int[5];

		// trackPoints is read as pairs, and the even entries become the depths. With 22 points the
		// loop reads up to index 42, so the loaded array needs at least 43 entries.
		trackPoints = loadIntArray(0, 62, 176, (int[])null);
		trackPointCount = 22;
		trackSegmentCount = 22;
		trackDepths = new int[trackPointCount];
		for (int i = 0; i < trackPointCount; i++)
		{
			trackDepths[i] = trackPoints[i * 2];
		}
	}

	/**
	 * This undoes loadTables. Any tick or paint that indexes these arrays afterwards would throw.
	 */
	private static void unloadTables()
	{
		releaseSpriteGroup(4);
		shotAngles = null;
		poseOffsets = null;
		trackDepths = null;
		trackPoints = null;
	}

	/**
	 * shotAngles must already be allocated by loadTables. Every slot starts at -1, which
	 * onKeyPress takes as not yet shot.
	 */
	private static void resetRound(boolean reset)
	{
		if (reset) {
			startRound(0);
		}

		phase = 1;

		swingAmount = 0;
		position = sineTable[210] * 1800 / 65536 + 900;
		speed = sineTable[135] * 2400 / 65536 / 2;
		phaseTime = 0;
		currentSlot = 0;
		lastShotAngle = -1;
		lastTargetHeight = -1;
		lastSlot = -1;
		perfectCount = 0;
		cloudSpread = 50000;
		cameraAngle = 0;
		subState = 34;

		for (int i0 = 0; i0 < 5; i0++) {
			shotAngles[i0] = -1;
		}

	}

	/**
	 * Slot 0 gives 360 and slot 4 gives 1920, a step of 390 per slot.
	 */
	private static int slotAngle(int count)
	{
		return count * 390 + 360;
	}

	/**
	 * For example, 560 gives 180 - 16800/380 = 180 - 44 = 136.
	 */
	private static int slotHeight(int v3)
	{
		return 180 - v3 * 30 / 380;
	}

	private static void updateAim()
	{
		swingAmount = angleOf(speed) >> 1;
		// Values above 480 jump to 960; they are not capped at 480.
		if (swingAmount > 480)
		{
			swingAmount = 960;
		}

		targetAngle = slotAngle(currentSlot);
		targetHeight = slotHeight(position >> 2);
	}

	private static void tickGame()
	{
		if (screen == 14)
		{
			if (entriesPending)
			{
				int i0 = 0;

				// fill in the remaining entries with random results
				for (int i1 = firstEntry; i1 < 6; i1++)
				{
					int i2 = valueToScore(slots[i1].score + nextInt() % 20);

					entryIndex = i1;
					entryValues[i1] = i2;
					updateSlot(i2, scoreToValue(i2));
				}

				entryIndex = firstEntry;

				selectEntry(entryValues[entryIndex]);
				entriesPending = false;
			}

			updateRound();
			if (entryDone)
			{
				finalScore = enteredScore;
				scoreText = formatScore(finalScore, false);
				updateSlot(finalScore, scoreToValue(finalScore));
				// After the sixth entry the game moves to screen 13.
				if (++entryIndex == 6)
				{
					setScreen(13);
					return;
				}
				selectEntry(entryValues[entryIndex]);
			}
			return;
		}

		if (phase == 2 || phase == 3)
		{
			// The position is kept four times finer than the angles read from it (position >> 2).
			// For example, speed 256 with frameDelta 40 adds 40.
			position += speed * frameDelta >> 8;
		}

		updateLighting();
		switch (phase)
		{
		case 1:
			if (phaseTime > 2000)
			{
				phaseTime = 0;
				phase = 2;
				return;
			}
			swingAmount = sineTable[phaseTime * 135 / 2000 % 360] * 2400 / 65536;
			// Over 2000 units of phaseTime this blends from the sine value toward 173.
			swingAmount = (swingAmount * (2000 - phaseTime) + 173 * phaseTime) / 2000;
			position = sineTable[(phaseTime * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
			updateAim();
			break;
		case 2:
			// The slot reaches 5 once position >> 2 is at least 180 + 5*380 = 2080.
			currentSlot = ((position >> 2) - 180) / 380;
			if (currentSlot >= 5)
			{
				// The run fails, as phase 4, unless the last slot holds a positive shot. An unshot
				// slot is -1.
				if (shotAngles[4] <= 0)
				{
					phase = 4;
					phaseTime = 0;
					finishTime = phaseTime;
					updateSlot(0, 0);
					playEffect(26, 128, 1);
					vibrate(150);
				} else {
					phase = 3;
					phaseTime = 0;
					computeScore();
					playEffect(19, 128, 1);
				}

				phaseTime = 0;
			}
			updateAim();
			break;
		case 3:
			if (phaseTime > 500)
			{
				phaseTime = 0;
				phase = 5;
				startRound(finalScore);
			}
			break;
		case 4:
			// The failure screen waits 2000 units past finishTime, and only while screen is 4.
			if (screen == 4 && phaseTime > finishTime + 2000)
			{
				setScreen(5);
			}
			break;
		case 5:
			updateRound();
			if (entryDone)
			{
				finalScore = enteredScore;
				scoreText = formatScore(finalScore, false);
				updateSlot(finalScore, scoreToValue(finalScore));
				setScreen(5);
			}
			break;
		default:
			break;
		}

		if (phase == 2)
		{
			subState = 34;
		} else {
			subState = 34;
		}
	}

	private static void paintGame()
	{
		if (screen == 14)
		{
			drawScoreEntry();

			graphics.setColor(16777215);
			drawText(1024, slots[entryIndex].label, 64, 80, 33);
			return;
		}

		if (screen == 3)
		{
			updateLighting();
		}

		switch (phase)
		{
		case 1:
		case 2:
			drawBackground();

			drawDial((position >> 2) + 180);
			if (screen != 3)
			{
				drawSlots();
			}

			if (screen != 3 && 1 == phase)
			{
				int i1 = phaseTime;
				if (i1 > 1000)
				{
					i1 = 1000;
				}

				// The gauge drains over the first 1000 units. At 500 it reads 65535 - 32767 =
				// 32768.
				drawFuelGauge(0, 65535 - i1 * 65535 / 1000, true);
			} else {
				if (screen != 3)
				{
					drawFuelGauge(0, 0, true);
				}

			}

			break;
		case 3:
			drawBackground();

			drawDial((position >> 2) + 180);
			drawSlots();
			drawFuelGauge(0, 0, true);
			break;
		case 4:
			drawBackground();

			drawDial((position >> 2) + 180);
			if (screen == 4)
			{
				drawFinish();
			}

			break;
		case 5:
			drawScoreEntry();
			break;
		default:
			break;
		}
	}

	private static void onKeyPress(int key)
	{
		switch (phase) {
		case 2:
			// Each slot takes one shot only, because the value must still be -1.
			if (matchesKey(key, 196627) && currentSlot < 5 && shotAngles[currentSlot] == -1)
			{
				lastSlot = currentSlot;
				lastShotAngle = position >> 2;
				lastTargetHeight = targetHeight;

				int i1 = 360 - angleOf(targetAngle - lastShotAngle);
				shotAngles[currentSlot] = i1;
				// A shot adds a third of its value to speed. A value of 360 adds 120.
				speed += i1 * 60 / 180;
				if (angleBand(i1) == 4)
				{
					perfectCount++;
				}

				// speed >> 7 picks effects 10 to 17. It is capped so fast runs do not go past 17.
				int i2 = speed >> 7;
				if (i2 > 7)
				{
					i2 = 7;
				}

				playEffect(10 + i2, 128, 1);

				// Band 0 gives the long vibration, and bands 1 and 2 give the short one.
				if (angleBand(shotAngles[currentSlot]) < 3)
				{
					if (angleBand(shotAngles[currentSlot]) == 0)
					{
						vibrate(300);
					} else {
						vibrate(150);
					}

				}

			}

			break;
		case 5:
			settleRound();
			break;
		default:
			break;
		}

	}

	private static void updateLighting()
	{
		if (screen == 3)
		{
			int i0 = phaseTime;
			if (i0 > 3500)
			{
				i0 = 3500;
			}

			cameraX = 1844 - (position >> 4) + (sineTable[lerp(180, 0, i0, 3500)] * 922 >> 13);
			cameraY = lerp(trackDepths[0] >> 1, -1596 + (position >> 5), i0, 3500);
			cameraZ = 97792 - (position >> 2) + lerp(11520, 0, i0, 3500);
		} else {
			cameraX = 1844 - (position >> 4);
			cameraY = -1596 + (position >> 5);

			cameraZ = 97792 - (position >> 2);
		}

		projectColumns(trackDepths, trackPoints);
	}

	/**
	 * max must exceed min, or the modulus divides by zero. Even salts come back negated.
	 */
	private static int randomRange(int salt, int min, int max)
	{
		int i1 = hash(salt) % (max - min) + min;

		if ((salt & 1) == 0)
		{
			i1 = -i1;
		}

		return i1;
	}

	private static void drawBackground()
	{
		int i1 = trackPoints[0] >> 16;
		int i2 = trackPoints[(trackPointCount - 2) * 2] >> 16;
		int postY = trackPoints[(trackPointCount - 3) * 2] >> 16;

		int i3 = i1;

		graphics.setColor(7852031);
		graphics.fillRect(0, 0, 128, i3);

		drawSkyStrip();

		if (currentSlot >= 5 && perfectCount > 2 && phase == 3) drawHorizon(0, i3, true); else drawHorizon(0, i3, false);

		// cloudSpread changes inside the loop, so each frame applies the step three times. It
		// stays within 16383 to 50000.
		for (int i4 = 0; i4 < 3; i4++)
		{
			if (((phase == 2) && (currentSlot >= 5)) || (phase == 3))
			{
				cloudSpread += frameDelta * 6;
				if (cloudSpread > 50000)
					cloudSpread = 50000;
			}
			else if ((screen == 3) && (phaseTime > 3500) || (screen != 3) && (phase == 1) || (phase == 2))
			{
				cloudSpread -= frameDelta;
				if (cloudSpread < 16383)
					cloudSpread = 16383;
			}

			int i5 = randomRange(i4 + cloudSeed, 2000, 7000);
			// For example, 4000 at full spread gives 4000*50000 >> 15 = 6103.
			int i6 = i5 * cloudSpread >> 15;

			computeProjection(i6, 0, (hash(i4 + 532) & 0x3) + 10000);

			drawSprite(160, projX >> 8, projY >> 8, 33, 0);
		}

		int i4 = i2;

		drawSprite(70, 64, i4, 40, 0);
		drawSprite(70, 64, i4, 36, 4);
		drawSprite(70, 64, i4, 24, 5);
		drawSprite(70, 64, i4, 20, 2);

		if (cameraY < trackDepths[trackPointCount - 3])
		{
			postY += 11;
			drawSprite(79, 0, postY, 36, 4);
			drawSprite(79, 128, postY, 40, 0);
			postY -= 11;
			// The post is 17 segments of 4 pixels stacked upward between two caps.
			for (int i5 = 0; i5 < 17; i5++)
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

	private static void drawDial(int angle)
	{
		int i1 = trackPoints[(trackPointCount - 2) * 2] >> 16;
		if (cameraY > i1)
		{
			return;
		}
		int i5 = 0;
		int i2;
		int i3;
		int i4;
		if (screen == 3)
		{
			i2 = 90;
			computeDial(0, 0);
			i3 = lineEndX;
			i4 = lineEndY;
			i5 = 7;
		} else if (phase == 3) {
			i2 = 4 + (angle - 1800) * 3 / 4 / 60;
			if (i2 > 6)
			{
				i2 = 6;
			}

			i3 = lerp(lineEndX, 64, phaseTime, 500);
			i4 = lerp(lineEndY, -160, phaseTime, 500);
		} else {
			computeDial(angle, swingAmount);

			i3 = lineEndX;
			i4 = lineEndY;

			// Each 90 degrees selects the next of poses 0 to 3. An angleOf of 180 gives 90*4/8/45
			// = 1.
			i2 = (angleOf(angle) + 270) % 360 * 4 / 8 / 45 % 4;
			if ((currentSlot > 3) && (phase != 4))
			{
				i2 = 4 + (angle - 1800 - 270) * 3 / 4 / 60;
				if (i2 > 6)
				{
					i2 = 6;
				}
			}

			// i2 reaches 6, so poseOffsets needs at least 7 entries.
			i5 = poseOffsets[i2];
		}

		int lean = swingX * 128 >> 14;
		int i8 = i1 + 0;
		int i14 = 64 - lean - 13;
		int i10 = 0;
		int i11 = 0;

		if (screen == 3)
		{
			i14 = 57;
			i8 = i1 + 4;
		} else if (phase == 4) {
			// In phase 4 this draw path itself moves position forward, at no less than speed 600.
			if (speed < 600)
				position += 600 * frameDelta >> 8;
			else
				position += speed * frameDelta >> 8;

			int i12;
			if (screen == 4)
				i12 = phaseTime - finishTime;
			else
				i12 = 2000 + phaseTime;

			if (i12 > 3000)
				i12 = 3000;

			i14 = lerp(i14, i14 - 256, i12, 3000);
			i8 = lerp(i8, i8 + 160, i12, 3000);
			i4 = lerp(i4, i4 + 320, i12, 3000);
			i3 = lerp(i3, i3 - 256, i12 > 1000 ? 1000 : i12, 1000);
			i10 = lerp(0, -128, i12 > 1000 ? 1000 : i12, 1000);
			i11 = lerp(0, -320, i12 > 1000 ? 1000 : i12, 1000);
		}

		// line end behind the player: draw it before the body
		if (lineBehind && phase != 3) {
			drawSprite(69, i10 + i3, i11 + i4, 3, 0);

			graphics.setColor(0);
			graphics.drawLine(i10 + i14 + i5, i11 + i8 - 21, i10 + i3, i11 + i4);
		}

		if (phase == 3)
		{
			drawSprite(69, i10 + i3, i11 + i4, 3, 0);

			graphics.setColor(0);

			int i15 = hash(time >> 5) % 500 - 250;
			int i16 = hash((time + 1000 >> 5) + 100) % 500 - 250;
			drawBolt(0, i10 + i3, i11 + i4, 90 + hash(time + 2341 >> 4) % 10 << 8, i15, i16, true);
		}

		if (screen == 3) {
			drawSprite(162, i14 + 7 - 10, i8 - 2, 6, 0);
		} else {
			drawSprite(162, i14 + 13 - 10, i8, 6, 0);
		}

		drawSprite(71 + i2, i14, i8, 36, 0);

		if (!lineBehind && phase != 3) {
			graphics.setColor(0);
			graphics.drawLine(i10 + i14 + i5, i11 + i8 - 21, i10 + i3, i11 + i4);
			drawSprite(69, i10 + i3, i11 + i4, 3, 0);
		}
	}

	private static void computeDial(int speed, int angle)
	{

		int theta = angle * 128 / 200;

		// Negative input is clamped to 0 before it indexes sineTable.
		if (theta < 0) {
			theta = 0;
		}

		short width = sineTable[theta * 90 / 231 % 360];

		swingX = (sineTable[(angleOf(speed) + 90) % 360] >> 9) * width * 45 >> 15;

		swingZ = (sineTable[angleOf(speed) % 360] >> 9) * width * 45 >> 15;

		swingZ += trackDepths[trackPointCount - 2];

		// The line end counts as behind once the swing offset is positive.
		if (swingZ > trackDepths[trackPointCount - 2]) {
			lineBehind = true;
		} else {
			lineBehind = false;
		}

		computeProjection(swingX, angle, swingZ);

		lineEndX = screenX;
		lineEndY = screenY;

	}

	/**
	 * The bands are below 220, 220 to 259, 260 to 299, 300 to 344, and 345 and above. An unshot -1
	 * falls in band 0.
	 */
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
		// The bonus applies only when all five slots are in band 4.
		int allPerfect = 1;
		for (int slot = 0; slot < 5; slot++)
		{
			if (angleBand(shotAngles[slot]) < 4)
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
			if (phase == 1 && phaseTime < 2000 && (phaseTime >> 9 & 1) == 0)
			{
				drawSprite(169, markX, markY, 3, 0);
			}
			if (slot < currentSlot || shotAngles[slot] >= 0)
			{
				int hitX = (sineTable[(markAngle + 90) % 360] * 64 >> 15) + 64;
				int hitY = (sineTable[markAngle % 360] * 64 >> 15) + 120;
				drawSprite(148 + angleBand(shotAngles[slot]), hitX, hitY, 3, 0);
				if (angleBand(shotAngles[slot]) == 4 && allPerfect == 0)
				{
					if (slot == currentSlot)
					{
						for (int sparkle = 0; sparkle < 2; sparkle++)
						{
							drawSprite(119, hitX + (hash(time >> 6) % 11 - 5), hitY + (hash(time + 1000 >> 6) % 11 - 5), 3, 0);
						}
					}
				} else if (allPerfect != 0 && bonusLevel < 10 + slot) {
					// bonusLevel only ever rises here, even though it is set from the paint path.
					bonusLevel = 10 + slot;
				}
			}
		}
		if (currentSlot < 5)
		{
			drawSprite(146, (sineTable[(targetHeight + 360 + 90) % 360] * 64 >> 15) + 64, (sineTable[(targetHeight + 360) % 360] * 64 >> 15) + 120, 3, 0);
		}
	}

	private static void computeScore()
	{
		int total = 0;
		for (int slot = 0; slot < 5; slot++)
		{
			// Later slots weigh more. An unshot slot subtracts its own weight.
			total += shotAngles[slot] * (slot + 1);
		}
		// Five shots of 360 give 5400*101 >> 6 = 8521, plus 100, for 8621.
		finalScore = (total * 101 >> 6) + 100;
	}

	private static int scoreToValue(int value)
	{
		int offset = 0;
		int result;
		// This is piecewise linear: 4000 maps to 0, 8200 to 200, and 8674 to 250.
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
			// This is the inverse of scoreToValue, plus a nextInt() term inside one step, so
			// repeated calls can differ.
			return ((score - 200) * 474 + nextInt() % 474) / 50 + 8200;
		}
		return (score * 4200 + nextInt() % 4200) / 200 + 4000;
	}

	// draws a bending line of segments recursively, ending in an arrowhead
	private static void drawBolt(int depth, int x, int y, int heading, int bend, int bendStep, boolean thin)
	{
		graphics.setColor(0);
		int length = 6;
		if (thin)
		{
			length = 4;
		}
		// The heading is in 1/256 degree. 92160 is 360*256, and the double modulo keeps it
		// non-negative.
		int dx = sineTable[((heading >> 8) + 90) % 360] * length >> 14;
		int dy = sineTable[(heading >> 8) % 360] * length >> 14;
		graphics.drawLine(x, y, x + dx, y + dy);
		int endX = x + dx;
		int endY = y + dy;
		// Depths 0 to 6 recurse, so eight segments are drawn. The arrowhead is drawn at depth 7.
		if (depth <= 6)
		{
			int nextBend = bend + bendStep;
			drawBolt(depth + 1, endX, endY, ((heading + nextBend) % 92160 + 92160) % 92160, nextBend, bendStep, thin);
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

	private static void loadThrowResources()
	{
		loadSpriteGroup(3);
		initTrack();
	}

	private static void unloadThrowResources()
	{
		releaseSpriteGroup(3);
		releaseTrack();
	}

	private static void resetGame(boolean reset)
	{
		if (reset) {
			startRound(0);
		}

		subState = 5;
		swingAmount = 7;
		position = 0;
		speed = 0;
		currentSlot = 0;
		lastSlot = 0;
		lastShotAngle = 92160;
		targetAngle = 0;
		// This is randomly -1 or 1.
		targetHeight = ((nextInt() & 1) << 1) - 1;
		lastTargetHeight = 0;
		lineEndX = 13568;
		lineBehind = false;
		resetTrack();
		lineEndY = 0;
		finalScore = 0;
		cameraAngle = 53760;
		cameraX = 4000;
		cameraY = 6000;
		cameraZ = 5000;
	}

	private static void onKeyEvent(int key)
	{
		switch (subState) {
		case 5:
			{
				boolean pressed = matchesKey(key, 131094);
				boolean ok = matchesKey(key, 131096);

				if ((pressed) || (ok)) {
					setVanishPoint(position, pressed, ok);
					// A negative startPosition means unset. Only the first accepted key records
					// it.
					if (startPosition < 0) {
						startPosition = position;
					}
				}

				return;
			}
		case 7:
			if (matchesKey(key, 196627))
			{
				if (lineAngle(false) > 8500) {
					lineBehind = true;
				}

				position = 0;

				subState = 9;
				playEffect(19, 128, 1);
			}

			return;
		case 10:
			settleRound();
			break;
		default:
			break;
		}

	}
}
