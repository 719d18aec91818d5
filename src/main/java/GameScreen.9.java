import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static final int NUM_SPRITES = 195;
	private static final int NUM_STRINGS = 98;
	private static final int NUM_SFX = 20;

	private static final int KEY_SIDESOFT_L = 131094;
	private static final int KEY_SIDESOFT_R = 131096;
	private static final int KEY_ALPHA_L = 131098;
	private static final int KEY_ALPHA_R = 131100;

	public static int[] palette;
	public static int crc;
	public static int counter;

	public static final byte[] chunkPlte = "PLTE".getBytes();
	public static final byte[] chunkTrns = "tRNS".getBytes();
	public static final byte[] chunkIend = "IEND".getBytes();
	public static final byte[] chunkIdat = "IDAT".getBytes();

	public static byte[] buffer = new byte[4096 + 810];
	public static int bufferLength;

	public static Image[] imageCache = new Image[NUM_SPRITES];

	public static int frameCounter = 0;
	public static int cycleTick = 0;
	public static int inputState = 0;
	public static int currentMenu = 1;
	public static int clipY = 0;
	public static int screenHeight = 160;
	public static int frameDelta;
	public static boolean blinkState;
	public static short[] digitsData;

	public static String[] labels = new String[NUM_STRINGS];

	public static boolean[] flags = new boolean[NUM_SFX];

	public static Graphics graphics;

	public static int lastPressed;
	public static boolean idleFlag;
	public static boolean exitRequested;
	public static int keyPresses;
	public static int bonusScore;
	public static int attemptCount;
	public static int attempts;
	public static int rating;
	public static int bossMaxHp;
	public static int idleTimer;
	public static int autoTimer;
	public static boolean confirmed;
	public static int delta;
	public static int screenId;
	public static int gameMode;
	public static Slot[] slots;
	public static int[] enemyX;
	public static int animTime;
	public static boolean finished;
	public static boolean isInitialized;
	public static int countdown;
	public static int itemCount;
	public static int currentIndex;
	public static int rateTimer;
	public static int rateStart;
	public static String statusText;
	public static int trackScale;
	public static short[] sineTable;
	public static int levelScore;
	public static boolean gameOver;
	public static boolean introDone;
	public static int distance;
	public static int leftX;
	public static int leftHeight;
	public static int activeTrack;
	public static int contrast;
	public static int fadeAlpha;
	public static int altitude;
	public static int angle;
	public static int physicsTime;
	public static int altitudeAccum;
	public static int lastHitY;
	public static int bonusTotal;
	public static int cameraX;
	public static int barHeight;
	public static int baseX;
	public static int baseYLine;
	public static int[] levelItemCounts;
	public static int[] levelTimes;
	public static int[] highScores;
	public static int[] gridCells;
	public static int[] gridCounts;
	public static int[] barValues;
	public static int baseLimit;
	public static int launchTimer;
	public static int boostTimer;
	public static int boostStart;
	public static int altitude2;
	public static int camY;
	public static int camAngle;
	public static int sunX;
	public static int cloudX;
	public static int cloudY;
	public static boolean cameraFollow;

	private static void updateState() {
		leftHeight += delta;
		if (screenId == 14) {
			if (finished) {
				// Entries from bossMaxHp up to 5 get their scores up front, and rounds then play
				// through them in order.
				for (int i = bossMaxHp; i < 6; i++) {
					currentIndex = i;
					int x = unscaleRandom(slots[currentIndex].spawnX
							+ nextRandom() % 20);
					enemyX[i] = x;
					setScoreDisplay(x, scaleToIndex(x));
				}
				currentIndex = bossMaxHp;
				startRound(enemyX[currentIndex]);
				finished = false;
				altitude = 78912 + nextRandom() % 6784;
				// angle mirrors altitude about 92160, so altitude 80000 gives angle 104320.
				angle = 92160 + (92160 - altitude);
			}
			updateRound();
			if (cameraFollow) {
				statusText = buildStatus(enemyX[currentIndex], false);
				currentIndex++;
				if (currentIndex == 6) {
					changePhase(13);
					return;
				}
				startRound(enemyX[currentIndex]);
				altitude = 78912 + nextRandom() % 6784;
				angle = 92160 + (92160 - altitude);
			}
			return;
		}
		if (screenId != 3) {
			switch (distance) {
			case 5:
			case 6:
			case 7: {
				updateVelocity();
				break;
			}
			case 8: {
				break;
			}
			case 9: {
				if (leftHeight >= 750) {
					computeTarget(true);
					updateCamera();
					return;
				}
				updateScroll();
				updateCamera();
				return;
			}
			case 10: {
				updateRound();
				if (cameraFollow) {
					updateStatusText();

					changePhase(5);
				}
				updateCamera();
				return;
			}
			default: {
				updateCamera();
				return;
			}
			}
			// Only phases 5 to 8 fall through to here; all other cases return.
			updateScroll();
			if (distance == 8 && screenId == 4
					&& leftHeight >= baseYLine + 2000) {
				changePhase(5);
			}
		}
		updateCamera();
	}

	private static void updateScroll() {
		int minacc = 0;
		if (launchTimer >= 0 && distance != 8) {
			if (distance == 5) {

				if (boostTimer > 0) {
					boostTimer -= frameDelta;
					if (boostTimer <= 0) {

						boostStart = leftHeight;
					}
				}

				if (boostTimer <= 0 && leftHeight > boostStart) {
					// Only the part of this frame after boostStart drains. With boostStart 1000,
					// leftHeight 1010 and delta 30, only 10 counts.
					if (leftHeight - delta >= boostStart) {
						minacc = 1280000 * delta / 1000;
					} else {
						minacc = 1280000 * (leftHeight - boostStart) / 1000;
					}
				}
			} else if (distance == 7 && (altitude <= 75520 || altitude >= 89088)) {
				minacc = 1280000 * delta / 1000;
			}

			// baseLimit never drops below 1024000.
			if (baseLimit - minacc < 1024000) {
				minacc = baseLimit - 1024000;
			}

			// Uses the midpoint of baseLimit before and after this frame's drain, so this must run
			// before baseLimit is reduced below.
			int baseScroll = (baseLimit - (minacc >> 1)) * delta / 500;

			baseLimit -= minacc;
			activeTrack = baseScroll;
			if (distance == 9 || distance == 8) {
				// Speed tapers linearly to 0 at leftHeight 750 and is held at 0 past it.
				int speedToEnd = activeTrack * (750 - leftHeight) / 750;

				if (speedToEnd < 0) {
					speedToEnd = 0;
				}
				contrast += speedToEnd;
			} else {
				contrast += activeTrack;
			}

			// leftX keeps the phase being left. leftHeight is kept when coming from 9 so the 750
			// ramp continues, and baseYLine is the origin for the 2000 check in updateState.
			if (contrast >= 51200000) {
				if (distance != 9) {
					leftHeight = 0;
				}
				leftX = distance;
				distance = 8;
				gameOver = false;
				resetTrackState();
				updateStatusText();

				baseYLine = leftHeight;

				playEffect(26, 120, 1);
				vibrate(150);
			}
		}
		if (distance == 5 && contrast >= 25600000) {
			distance = 6;
			leftHeight = 0;
			playEffect(25, 120, 1);
			resetTrackState();
		} else if (distance == 6 && leftHeight >= 1500) {
			distance = 7;
		}

		if (distance != 9 && distance != 8) {
			cameraX += activeTrack / 2000;
			// Keeps cameraX>>8 cycling through the six frames 49..54.
			while (cameraX >= 14080) {
				cameraX -= 1536;
			}
		} else if (distance == 9) {

			// The addition binds before the shift, so the sprite index runs 55..58 as leftHeight
			// goes 0..750.
			cameraX = 55 + leftHeight * 3 / 750 << 8;
			// updateState only reaches here with leftHeight below 750, so the index stays under
			// 180.
			fadeAlpha = sineTable[leftHeight * 180 / 750] >> 5;
		}
		if (distance == 8) {
			if (leftX == 9) {
				fadeAlpha -= delta;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}
				if (leftHeight < 750) {
					int speedToEnd = activeTrack * (750 - leftHeight) / 750 >> 8;
					if (speedToEnd < 0) {
						speedToEnd = 0;
					}
					contrast += speedToEnd;
					cameraX = 55 + leftHeight * 3 / 750 << 8;
				} else {
					cameraX = 41216;
				}
				return;
			}
			contrast += activeTrack;
			cameraX += activeTrack / 1000;
			while (cameraX >= 14080) {
				cameraX -= 1536;
			}
		}
	}

	private static void updateVelocity() {
		if (distance == 5) {
			altitude = 92160;
			return;
		}
		if (distance == 6) {
			altitude = 92160 - leftHeight * 8320 / 1500;
			return;
		}
		boolean left = false;
		boolean right = false;
		left = isKeyDown(KEY_SIDESOFT_L) || isKeyDown(KEY_ALPHA_L);
		right = isKeyDown(KEY_SIDESOFT_R) || isKeyDown(KEY_ALPHA_R);
		int accel = 0;
		if (left) {
			accel = -2460;
			// Reversing direction drops the opposite accumulated push so the turn takes effect at
			// once.
			if (altitudeAccum > 0) {
				altitudeAccum = 0;
			}
		} else if (right) {
			accel = 2460;
			if (altitudeAccum < 0) {
				altitudeAccum = 0;
			}
		} else {
			// With no key held, the push keeps the sign of the current accumulator, and zero
			// counts as positive.
			accel = (altitudeAccum < 0) ? -2460 : 2460;
		}

		// fixed 25 ms physics steps
		physicsTime += delta;
		// Each pass is one 25 ms step and the overshoot carries over as a non-positive remainder:
		// a delta of 60 runs three steps and leaves physicsTime at -15. Within a step, altitude
		// uses lastHitY from before it is updated, and lastHitY uses altitudeAccum from before
		// accel is added.
		while (physicsTime > 0) {
			altitude += lastHitY >> 8;
			lastHitY += altitudeAccum;
			altitudeAccum += accel;
			// Damping by 980/1024, about 4.3% per step, so the accumulator settles when accel is
			// steady.
			altitudeAccum = altitudeAccum * 980 >> 10;
			physicsTime -= 25;
		}
		// Altitude stays within 75520..89088. These are the same limits that trigger the drain in
		// updateScroll and the red border in drawHud, and zeroing lastHitY stops it pressing past
		// them.
		if (altitude > 89088) {
			altitude = 89088;
			lastHitY = 0;
		} else if (altitude < 75520) {
			altitude = 75520;
			lastHitY = 0;
		}

		if (lastHitY > 65536) {
			lastHitY = 65536;
		} else if (lastHitY < -65536) {
			lastHitY = -65536;
		}

		if (altitudeAccum > 3584) {
			altitudeAccum = 3584;
		} else if (altitudeAccum < -3584) {
			altitudeAccum = -3584;
		}
	}

	private static void updateCamera() {
		if (screenId == 3) {
			camY = 1000;
			camAngle = 0;
			if (leftHeight >= 10500) {

				altitude2 = contrast / 1000 + (0x600 - (barHeight >> 1));
				camY = 4000;
				camAngle = 5000;
			} else if (leftHeight >= 500) {
				// Maps leftHeight 500..10500 onto -16384..16384 (Q14). The cubic 1.5x - 0.5x³
				// moves from -1 to 1, so altitude2 eases from the full span down to the offset
				// added below.
				int cosV = ((leftHeight - 500) << 14) / 5000 - 0x4000;

				// cubic approximation of a sine ease across the pan
				int sinV = 24576

						* cosV

						>> 14;
				sinV -= 8192

						* (((cosV * cosV >> 14) * cosV) >> 14)

						>> 14;

				altitude2 = (53760 - (0x600 - (barHeight >> 1)) >> 1)
						- (sinV * (53760 - (0x600 - (barHeight >> 1)) >> 1)
						>> 14);
				// In the second half of the pan, camY ramps 1000 to 4000 and camAngle 0 to 5000,
				// reaching the values used from 10500 on.
				if (leftHeight > 500 + 5000) {

					camY = 1000 + 3000 * ((leftHeight - 500) - 5000) / 5000;
					camAngle = 5000 * ((leftHeight - 500) - 5000) / 5000;
				}
				altitude2 += 0x600 - (barHeight >> 1);
			}
			return;
		}

		if (distance == 8) {
			return;
		}

		baseX = baseLimit / 1000;

		// barHeight moves toward baseX by at most delta per frame, without overshooting.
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
		altitude2 = contrast / 1000 + (0x600 - (barHeight >> 1));

		camY = 4000;
		camAngle = 5000;

		switch (distance) {
		case 6: {
			// The offset reduces to barHeight>>1 and grows from 0 across leftHeight 0..1500.
			altitude2 += (0x600 - (0x600 - (barHeight >> 1)))
					* leftHeight / 1500;

			return;
		}
		case 7:
		case 8:
		case 9: {
			altitude2 += 0x600 - (0x600 - (barHeight >> 1));
			break;
		}
		}
	}

	private static int computeTarget(boolean apply) {
		int baseScore = 3250 + baseLimit / 1000 * 7000 / 3072;
		int tiltError = 92160 - altitude - 8320;
		if (tiltError < 0) {
			tiltError = -tiltError;
		}
		int tiltMargin = 8320 - tiltError;
		// 270400 equals 8320²>>8, so the tilt penalty is zero only when altitude is exactly 83840.
		int tiltPenalty = (270400 - (tiltMargin * tiltMargin >> 8)) * 530 >> 16;
		// This penalty reaches zero at contrast 51200000, the value that ends the scroll.
		int distancePenalty = (51200 - contrast / 1000) * 290 >> 11;
		int result = baseScore - tiltPenalty - distancePenalty;
		// Low results are replaced with 2500 plus a random amount before the 250 deduction.
		if (result < 2500) {
			result = 2500 + nextRandom() % 750;
		}
		result -= 250;
		bonusTotal = result;
		if (apply) {
			announceScore(result);
			angle = 92160 + (92160 - altitude);
			distance = 10;
		}
		return result;
	}

	private static void updateStatusText() {
		if (distance == 8) {
			statusText = null;
			setScoreDisplay(0, 0);
			return;
		}
		// Splits bonusTotal into whole and two-digit parts, so 3125 gives "31" and "25".
		statusText = replacePlaceholder(labels[56], bonusTotal / 100 + "", 1);
		statusText = replacePlaceholder(statusText,
				formatDigits(bonusTotal % 100, 2) + "", 2);
		setScoreDisplay(bonusTotal, scaleToIndex(bonusTotal));
	}

	private static void renderFrame() {
		if (screenId == 3) {

			updateState();
			drawBackground2();

			drawHud();

			return;
		} else if (screenId == 14) {
			renderFrame3();
			graphics.setColor(0xffffff);
			drawSprite(1024, slots[currentIndex].spriteFrame, 64,
					80, 33);
			return;
		} else if (screenId >= 4
				&& screenId <= 6) {

			if (distance == 10) {
				renderFrame3();
				return;
			}

			// On screen 5 in phase 8, state advances from the render path.
			if (screenId == 5 && distance == 8) {
				updateState();
			}
			drawBackground2();
			drawHud();

			int alpha = 0x10000;
			// The animTime bound keeps animTime<<16 within int range. Alpha reaches 0 at animTime
			// 1000 and is clamped there.
			if (distance == 5 && animTime < 30000) {
				alpha -= (animTime << 16) / 1000;
				if (alpha < 0) {
					alpha = 0;
				}
			} else {
				alpha = 0;
			}
			drawOverlay(0, alpha, true);
			if (distance == 8) {
				drawFinishFlash();
			}
		}
	}

	private static void drawBackground2() {
		computeProjection(0, 0, 11776 << 1);
		int horizonY = cloudY;
		if (gameMode == 1) {
			graphics.setColor(0x62c);
			graphics.fillRect(0, horizonY - 160, 128, 160);
		} else {
			graphics.setColor(0x1C93);
			graphics.fillRect(0, horizonY - 160, 128, 160);
		}

		graphics.setColor(0xea4343);
		if (gameMode == 1) {
			graphics.setColor(0xff5252);
		}
		graphics.fillRect(0, horizonY, 128, 160 - horizonY);

		computeProjection(-12800, 0, 11776 + 2304);
		int sx2 = cloudX;
		int sy2 = cloudY;
		computeProjection(64000 - 12800, 0, 11776 + 2304);
		graphics.setColor(0xffffff);

		graphics.fillRect(sx2, sy2, cloudX - sx2, 1);

		computeProjection(-12800, 0, 11776);
		sx2 = cloudX;
		sy2 = cloudY;
		computeProjection(64000 - 12800, 0, 11776);
		graphics.fillRect(sx2, sy2, cloudX - sx2, 1);

		computeProjection(0, 0, (11776 << 1));
		drawSun(sunX >> 10, horizonY + 1, gameOver);

		computeProjection(64000 - 12800, 0, (11776 << 1) - 2048);
		int sx = cloudX;
		int sy = cloudY;

		computeProjection(64000 - 12800, 0, 11776 + 512);

		int sx3 = 0;

		int sy3 = 0;
		computeProjection(64000 - 12800, 0, 6 * 1280);
		sx3 = cloudX;
		sy3 = cloudY;

		graphics.setColor(gameMode == 1 ? 0x70d750 : 0x87d500);
		// Triangle vertices are ordered by which projected endpoint lies further left.
		if (sx < sx3) {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(sx3, sy, sx, sy,
					sx3, sy3, graphics.getColor() & 0xffffff | 0xff000000);
			graphics.fillRect(sx3, sy, 128 - sx3, sy3 - sy);
		} else {
			DirectUtils.getDirectGraphics(graphics).fillTriangle(sx, sy3, sx3, sy3,
					sx, sy, graphics.getColor() & 0xffffff | 0xff000000);
			graphics.fillRect(sx, sy, 128 - sx, sy3 - sy);
		}

		for (int i = -1; i < 2; i++) {
			graphics.setColor(0xffffff);
			graphics.drawLine(sx + i, sy, sx3 + i, sy3);
		}

		graphics.setColor(0xffffff);
		for (int i = 1; i < 4; i++) {
			computeProjection(64000 - 12800 - i * 2560, 0, 13344);
			sx = cloudX;
			sy = cloudY;

			computeProjection(64000 - 12800 - i * 2560, 0, 12560);
			sx3 = cloudX;
			sy3 = cloudY;
			graphics.drawLine(sx, sy, sx3, sy3);
		}

		computeProjection(32 * 800, 0, 14112);
		sx = cloudX;
		sy = cloudY;
		computeProjection(32 * 800, 0, 11792);
		sx3 = cloudX;
		sy3 = cloudY;
		for (int i = -1; i < 2; i++) {
			graphics.drawLine(sx + i, sy, sx3 + i, sy3);
		}
	}

	private static void drawHud() {
		boolean goal = false;

		// Phase 8 with cameraX 41216 is the end position set in updateScroll.
		if (activeTrack == 0 || (distance == 8 && cameraX == 41216)) {
			goal = true;
		}

		computeProjection(contrast / 1000, 0, 100 * 128);
		int y = cloudY;
		drawSprite(162, cloudX, y, 3, 0);
		int dx = fadeAlpha;
		computeProjection(contrast / 1000, dx, 100 * 128);
		int px = cloudX;
		int py = cloudY;

		if (goal) {
			drawSprite(161, px, py + 2, 33, 0);
		} else {
			drawSprite(cameraX >> 8, px, py, 33, 0);
		}
		int w = getSpriteHeight(cameraX >> 8);
		int h = getSpriteHeight(cameraX >> 8);

		if (distance == 9 || (distance == 8 && leftX == 9)) {

			int range = leftHeight * 160 / 750;
			drawSlice(59, (px) - (w >> 2) - (w >> 3)
					+ (range
							* sineTable[((altitude >> 8) + 90) % 360] >> 12),
					(py) - (h >> 1) - (h >> 2) + (h >> 4)
							+ (range
									* -sineTable[((altitude >> 8) + 180) % 360] >> 12),
					altitude >> 8);
		} else {
			int by = py;
			int bw = w;
			int bh = h;
			int dang = 0;
			if (distance == 5) {

				dang = (cameraX * 360 / (6) >> 8);
				dang = sineTable[((dang + 90) % 360)] * 181 >> 23;
				dang += 0;
			}
			int bangle = altitude >> 8;
			if (goal) {
				bangle = 502;
				px += 15;
				dang += 9;
			}
			drawSlice(59, (px) - (bw >> 2) - (bw >> 3),
					(by) - (bh >> 1) - (bh >> 2) + (bh >> 4) + (bh >> 5)
							+ dang,
					bangle);

			if (distance == 6 && leftHeight % 2000 < 1000) {
				int ang2 = sineTable[20];
				int ox = 20 * ang2 >> 15;
				int oy = 20 * -sineTable[90 + 10] >> 14;

				drawSprite(67, px + ox, py - 39 + oy + 3, 24,
						0);

				ang2 = sineTable[20 + 60];
				ox = 20 * ang2 >> 14;
				oy = 20 * -sineTable[90 + 80] >> 14;

				drawSprite(68, px + ox, py - 39 + oy + 7 + 3, 20,
						0);
			}

			if (distance == 7 && contrast >= 43520) {

				if (leftHeight % 500 < 250) {

					drawSprite(169, 64, 80, 3, 0);
				}
			}
		}
		if (distance != 5 && distance != 8) {
			// Capped so the sprite index stays within 62..66.
			int v = computeWeight(83840 - altitude) * 6 >> 13;
			if (v > 4) {
				v = 4;
			}
			int ox = 20 * sineTable[57] >> 14;
			int oy = 20 * -sineTable[147] >> 14;

			drawSprite(62 + v, px + ox, y - 39 + oy + 3,
					17, 0);
		}

		if (screenId == 4 && distance == 5
				&& (launchTimer >= 0 || animTime <= 5000 || !blinkState)) {
			drawTimerBar(leftHeight, 100);
		}

		if (distance == 7) {
			if (altitude <= 75520 || altitude >= 89088) {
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
		// Scores up to about 5000 map to 0, since 5000*125/2424 is 257. A score of 10000 maps to
		// 258.
		int ret = (score * 125 / 2424) - 259 + 2;
		if (ret < 0) {
			ret = 0;
		}
		return ret;
	}

	private static int unscaleRandom(int index) {
		// Adds a random fraction of one index step before dividing, so equal indices give varied
		// scores.
		return ((index + 259) * 2424 + (nextRandom() % 2424))
				/ 125;
	}

	private static void startGame() {
		loadSpriteGroup(5);
		loadSpriteGroup(6);
		loadStrings(0);
		isInitialized = true;

		if (gameMode == 3) {

			altitude = 0;
		} else {
			altitude = 6 - bossMaxHp;
		}
		distance = 0;
		levelTimes = new int[6];
		levelItemCounts = new int[6];
		// When confirmed, existing high scores and grid counts are kept across a restart.
		if (!confirmed) {

			highScores = new int[10 * 3];
			gridCounts = new int[6 * 2];

			for (int i = highScores.length - 1; i >= 0; i--) {
				highScores[i] = 0;
			}
			for (int i = gridCounts.length - 1; i >= 0; i--) {
				gridCounts[i] = 0;
			}
		}

		gridCells = new int[10 * 3];
		barValues = new int[9 + 2];
		initLevelData();
		initTracks();
		gameOver = false;

		barHeight = 0;
	}

	private static void releaseGame() {
		unloadSpriteGroup(5);
		unloadSpriteGroup(6);
		clearStrings(0);

		introDone = false;
		levelTimes = null;
		levelItemCounts = null;
		highScores = null;
		gridCells = null;
		gridCounts = null;
		barValues = null;
		releaseLevelData();
	}

	private static void resetLevel() {
		activeTrack = altitude + currentIndex;
		initState();

		// -1 marks each bar value as not yet set.
		for (int i = 0; i < barValues.length; i++) {
			barValues[i] = -1;
		}
		gameOver = false;
		altitudeAccum = 0;
		cameraX = -1;

		barHeight = 0;
		// Sets bit i for each entry with a zero count. This needs altitude+currentIndex to be at
		// most 6 to stay inside gridCounts.
		for (int i = altitude; i < altitude + currentIndex; i++) {
			if (gridCounts[2 * i + 1] == 0) {
				barHeight |= 1 << i;
			}
		}
	}

	private static void initState() {
		distance = 0;
		bonusTotal = 0;
		countdown = 2;
		for (int i = 0; i < levelTimes.length; i++) {
			levelTimes[i] = 0;
			levelItemCounts[i] = 100 + (nextRandom() % 400);
		}

		lastHitY = (nextRandom() % 1000);
		introDone = false;
		angle = 0x200;
		physicsTime = 0;
		contrast = 0;
		fadeAlpha = -1;
		resetLevelState();
	}

}
