import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] crcTable;
	public static int chunkOffset;
	public static int chunkLength;
	public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] imageBuffer = new byte[4906];
	public static int canvasWidth;
	public static int canvasHeight;
	public static int frameCount = 0;
	public static int loadStep = 0;
	public static int volume = 1;
	public static int screenMode;
	public static Graphics bufferGraphics = null;
	public static int animTick;
	public static boolean soundEnabled;
	public static boolean vibraEnabled;
	public static byte[] resourceBytes;
	public static DataInputStream resourceStream;
	public static long lastTickTime = 0L;
	public static String[] texts = new String[98];
	public static Graphics g;
	public static boolean running;
	public static DataInputStream textStream;
	public static int lastKey;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static String[] menuLabels;
	public static int menuSelection;
	public static int roundSize;
	public static int scrollOffset;
	public static int menuTop;
	public static int menuCount;
	public static int cursorX;
	public static int cursorY;
	public static int frameDelta;
	public static int gameState;
	public static int difficulty;
	public static Competitor[] competitors;
	public static int[] bestDistances;
	public static int recordDistance;
	public static int gameMode;
	public static int currentIndex;
	public static int resultsCount;
	// sine values scaled by 16384, one per degree
	public static short[] sineTable;
	public static boolean newRecord;
	public static int startAngle;
	public static int landingAngle;
	public static int bonusScore;
	public static int jumpSeed;
	public static int cameraCos;
	public static int cameraSin;
	public static int cacheCamX;
	public static int cacheCamY;
	public static int cacheCamZ;
	public static int cacheAngle;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int cameraAngle;
	public static int projectedXFixed;
	public static int projectedYFixed;
	public static int projectedX;
	public static int projectedY;
	public static int pointCount;
	public static int jumpPhase;
	public static int jumpMeters;
	public static int phaseTime;
	public static int viewDistance;
	public static int previousDistance;
	public static int jumpDistance;
	public static int startDistance;
	public static boolean landed;
	public static boolean jumpDone;
	public static int landingCounter;
	public static boolean takeoffReady;
	public static int takeoffPower;

	/**
	 * Time runs in thousandths. The square-root terms cancel, so the result is 0 at time 0 and
	 * exactly end at time 1000. start*start - start*end must not be negative.
	 */
	private static int trajectory(int time, int start, int end)
	{
		int root = squareRoot((start * start - start * end) << 8);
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
		for (int j4 = 0; j4 < pointCount; j4++)
		{
			int dz = source[j4] - cameraZ;
			int ry = (dy * cameraCos + dz * cameraSin >> 8) + baseY;
			int rz = (-dy * cameraSin + dz * cameraCos >> 8) + baseZ;
			if ((rz - baseZ >> 6) > 0)
			{
				// Rows are 16.16 fixed point with the horizon at row 80 (5242880 = 80 << 16) and a
				// focal length of 160. Shifting depth down 6 against a <<10 numerator gives the
				// same 16-bit fraction as <<16 over full depth.
				target[(j4 << 1)] = 5242880 - ((ry - baseY) << 10) / (rz - baseZ >> 6) * 160;
			}
			else
			{
				// Points at or behind the camera go to row 320 (20971520 = 320 << 16), below the
				// 160-row screen.
				target[(j4 << 1)] = 20971520;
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
			// Results are 8-bit fixed point around the screen centre (16384 = 64 << 8, 20480 = 80
			// << 8).
			projectedXFixed = (16384 + (x - baseX << 8) / (rz - baseZ) * 160);
			projectedYFixed = (20480 - ((ry - baseY) << 8) / (rz - baseZ) * 160);
		}
		else
		{
			// A point behind the camera lands at (256, 320), off the 128 by 160 screen.
			projectedXFixed = 65536;
			projectedYFixed = 81920;
		}
		projectedX = (projectedXFixed >> 8);
		projectedY = (projectedYFixed >> 8);
	}

	private static void updateTrig()
	{
		// The trig is recomputed only when the camera changed, so several projections in one frame
		// reuse it.
		if ((cacheCamX != cameraX) || (cacheCamY != cameraY) || (cacheCamZ != cameraZ) || (cacheAngle != cameraAngle))
		{
			// cameraAngle holds whole degrees above the low byte and 1/256 degree in it. Adding
			// 360 keeps the table index positive for angles down to -360 degrees.
			int i1 = ((cameraAngle >> 8) + 360) % 360;
			int j = cameraAngle & 0xFF;
			int k = 256 - j;

			// interpolate between whole degrees using the fractional part of the angle
			cameraCos = ((sineTable[((i1 + 90) % 360)] * k + sineTable[((i1 + 91) % 360)] * j) >> 10);
			// Table entries are scaled by 16384 and k + j = 256, so after >>10 these are scaled by
			// 4096. A delta times them >>8 comes out 16 times larger, which matches the <<4 on the
			// camera base values.
			cameraSin = ((sineTable[i1] * k + sineTable[((i1 + 1) % 360)] * j) >> 10);

			cacheCamX = cameraX;
			cacheCamY = cameraY;
			cacheCamZ = cameraZ;
			cacheAngle = cameraAngle;
		}
	}

	private static int projectHeight(int paramInt1, int paramInt2)
	{
		int _m = paramInt2 - cameraZ;
		paramInt2 = paramInt1 - cameraY;
		if ((paramInt1 = (-paramInt2 * cameraSin + _m * cameraCos) >> 8) > 0)
		{
			return 80 - ((paramInt2 * cameraCos + _m * cameraSin) >> 8) * 160 / paramInt1;
		}
		// Row 320 is off screen and is used when the point is at or behind the camera.
		return 320;
	}

	private static int projectDepth(int paramInt1, int paramInt2)
	{
		int _n;
		paramInt2 -= cameraZ;
		if ((_n = (cameraY * cameraSin + paramInt2 * cameraCos) >> 8) > 0)
		{
			return 16384 + (paramInt1 - cameraX << 12) / _n * 160 >> 8;
		}
		return 256;
	}

	// draws a sprite rotated by angle as vertical strips, merging columns that land on the same row
	private static void drawSlice(int sprite, int x, int y, int angle)
	{
		int spriteWidth = getSpriteWidth(sprite);
		short cos = sineTable[(angle + 90) % 360];
		int sin = -sineTable[(angle + 180) % 360];
		// Width shrinks with |cos|. At 90 or 270 degrees span is 0, so left >= right and the
		// method returns before slope and step divide by cos.
		int span = spriteWidth * (cos < 0 ? -cos : (int) cos) >> 14;
		int left = x + (1 - span >> 1);
		int right = x + (span - 1 >> 1);
		if (left >= right) return;

		// slope (rows per column) and step (texture columns per screen column) are 14-bit fixed
		// point. 8192 is one half, so the >>14 reads round to nearest.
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
			// Columns on the same row merge into one draw call. When step is negative (cos below
			// zero), every column is drawn on its own.
			if ((nextY >> 14) == (runY >> 14) && step >= 0 && column <= right) continue;

			drawSpriteAt(sprite, runStart, (runY >> 14) - 0, 20, column - runStart, getSpriteHeight(sprite), runU >> 14, 0);

			if (column > right) return;
			runY = nextY;
			runStart = column;
			runU = nextU;
		}
	}

	private static int scaleBonus(int i0, int i1, int j, int i)
	{
		// The progress handed to lerp is i * sin(90 degrees * j / i), so it starts fast and
		// flattens. For example, j = i/2 gives about 0.707 * i. i must not be zero.
		return lerp(i0, i1, sineTable[(j * 90 / i % 360)] * i >> 14, i);
	}

	private static void resetRound(int distance)
	{
		// The view pans from the last jump's distance; the first round starts 1000 short.
		if (previousDistance > 0) {
			startDistance = previousDistance;
		} else {
			startDistance = (distance - 1000);
		}

		jumpMeters = (distance / 100);
		jumpDistance = distance;
		previousDistance = distance;

		jumpPhase = 0;
		phaseTime = 0;
		viewDistance = 0;
		jumpDone = false;
		landed = false;
		// -1 marks takeoff as unsettled; settleRound acts on it only while it is negative.
		takeoffPower = -1;
		newRecord = false;
		takeoffReady = false;
	}

	private static void startRound(int distance)
	{
		resetRound(distance);

		jumpPhase = 1;
	}

	private static int scaleByDifficulty(int j)
	{
		// The ternary binds loosest, so in mode 4 the factor is (10 - degrees past 360) >> 1. For
		// example, startAngle = 92160 (360 << 8) gives j * 5; other modes give j * 30. Callers
		// divide by the result, so it must stay above zero.
		return j * ((gameMode != 4) ? 30 : 10 - ((startAngle - 92160) >> 8) >> 1);
	}

	private static void drawShadow(int i0, int j0)
	{
		// The weight is 136 at row 0 and is clamped to 256 from row 75 down.
		int j = 256 - (120 - j0 * 256 / 160);
		if (j < 0) j = 0;
		if (j > 256) j = 256;

		int k = blendColor(8901888, 6924544, j);

		g.setColor(k);
		g.fillArc(i0 - 4, 120, 8, 4, 0, 360);
	}

	private static void drawHud3()
	{
		g.setColor(0);

		int j = hash((animTick >> 6)) % 200 - 50;
		int k = hash((animTick + 1000 >> 6) + 1000) % 200 - 50;

		int f = phaseTime - hash(jumpSeed) % 1000;

		if (f < 0) f = 0;
		if (f > 2300) f = 2300;

		int power = takeoffPower >= 0 ? takeoffPower : 0;

		// power * 3276 peaks at 16380 for power 5, about 64 << 8, so the offset is at most 63
		// pixels. drawPath uses the same formula, so the two stay aligned.
		f = scaleBonus(0, power * 3276, f, 2300) >> 8;

		int x = 64 + f;
		int h = 80 - f;

		f = (90 * phaseTime / scaleByDifficulty(jumpMeters) + 45 + 90) % 360 << 8;

		drawBranch(0, x, h, f, j, k, false);

		drawSprite(69, x, h, 3, 0);
	}

	private static void drawTrackView(int i0, int i1)
	{
		g.setColor(0);
		drawShadow(i0, i1);

		int j;
		int k;
		int i2;

		if (landed)
		{
			j = phaseTime - (gameState == 14 ? 1500 : 3000) - 500;
			int angle = 225 + j * 135 / 1000;

			k = hash((animTick >> 6)) % 4000 - 2000;
			k = lerp(k, 0, j, 1000);

			i2 = hash((animTick + 1000 >> 7) + 1000) % 4000 - 2000;
			i2 = lerp(i2, 0, j, 1000);

			drawBranch(0, i0, i1, angle % 360 << 8, k, i2, false);
		}
		else
		{
			j = hash((animTick >> 5)) % 400 - 200;
			k = hash((animTick + 1000 >> 6) + 1000) % 400 - 200;

			drawBranch(0, i0, i1, 225 << 8, j, k, false);
		}

		drawSprite(69, i0, i1, 3, 0);
	}

	private static void updateRound()
	{
		phaseTime += frameDelta;
		if (jumpPhase == 0)
		{
			int j = hash(jumpSeed) % 1000;
			// The window opens after the per-jump delay hash(jumpSeed) % 1000, and only for jumps
			// over 50 meters.
			if ((phaseTime > j) && (jumpMeters > 50)) takeoffReady = true;
			if (phaseTime <= scaleByDifficulty(jumpMeters)) return;
			jumpPhase = 1;
			phaseTime = 0;
		}
		else if (jumpPhase == 1)
		{
			// The first half of this span is flight; the rest is landing.
			if (phaseTime > (gameState == 14 ? 3000 : 6000))
			{
				jumpPhase = 2;
				if ((jumpDistance > recordDistance) && (difficulty != 3))
				{
					recordDistance = jumpDistance;
					showMessage(texts[91]);
					playEffect(5, 160, 1);
					newRecord = true;
					// Restarting the clock gives the record message the 2000 wait checked in
					// renderFrame3.
					phaseTime = 0;
				}
			}

			switch (gameMode)
			{
				case 2:
					int k = phaseTime - (gameState == 14 ? 1500 : 3000);
					if (k < 500)
					{
						landingCounter = 0;
						return;
					}
					// The counter fires the sound and vibration only on the first landing frame.
					landingCounter += 1;
					if (landingCounter == 1)
					{
						playEffect(22, 64, 1);
						vibrate(150);
					}
					landed = true;
					break;
				case 4:
					k = phaseTime - (gameState == 14 ? 1500 : 3000);

					if (k < 750)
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

	private static void renderFrame3()
	{
		int i3 = 103 * sineTable[(((landingAngle >> 8) + 90) % 360)] >> 15;
		int j3 = 103 * -sineTable[(((landingAngle >> 8) + 180) % 360)] >> 15;
		int i0;
		int i1;
		int j;
		int k;
		switch (jumpPhase)
		{
			case 0:
				switch (gameMode)
				{
					case 2:
						i0 = phaseTime / 3;

						i1 = 90 * phaseTime / scaleByDifficulty(jumpMeters) + 45;
						i1 = sineTable[i1 % 360] * 160 >> 6;

						drawSky(i0, i1, 90 * phaseTime / scaleByDifficulty(jumpMeters) + 45);

						drawHud3();

						drawTally();
						break;
					case 4:
						// In mode 4 the angle sweeps from startAngle to its mirror about 360
						// degrees (184320 - startAngle) over the phase.
						i1 = startAngle + phaseTime * (92160 + (92160 - startAngle) - startAngle) / scaleByDifficulty(jumpMeters);

						j = startAngle - 69120 >> 2;
						j = phaseTime * 3 * j >> 14;

						// This index has no wrap, so the angle in degrees must stay within
						// 90..449.
						drawSky(j, -((sineTable[((i1 >> 8) - 90)] - sineTable[((startAngle >> 8) - 90)]) * 160) >> 5, (i1 >> 8) + 90);

						if (phaseTime < scaleByDifficulty(jumpMeters)) drawPath(i1 >> 8);

						drawTally();
						break;
				}

				j = lerp(0, jumpDistance - 2000, phaseTime, scaleByDifficulty(jumpMeters));

				drawMeter(j, 0, true);
				break;
			case 1:
				j = phaseTime;
				if (j > (gameState == 14 ? 1500 : 3000)) j = gameState == 14 ? 1500 : 3000;

				viewDistance = scaleBonus(startDistance, jumpDistance, j, gameState == 14 ? 1500 : 3000);

				k = phaseTime - (gameState == 14 ? 1500 : 3000);
				if (k < 0) k = 0;
				if (gameMode == 4)
				{
					i1 = 32 - (i3 >> 3);
					viewDistance -= 500 * i1 / 192;
				}

				drawRuler(viewDistance);
				switch (gameMode)
				{
					case 2:
						if (k < 500)
						{
							// For the first 500, the figure slides from x = -9 to 64 while its
							// drop goes from 320 to 0. Over the next 1000 it moves to 137 along a
							// sine hop up to 40 pixels high.
							i0 = lerp(-9, 64, k, 500);
							j = lerp(320, 0, k, 500);
						}
						else { i0 = lerp(64, 137, k - 500, 1000);
							j = 180 * (k - 500) / 1000;
							j = sineTable[(j % 360)] * 40 >> 14;
						}

						drawTrackView(i0, 120 - j);
						if (k > 500) drawSprite(80, 64, 120, 6, 0);

						break;
					case 4:
						if (phaseTime < (gameState == 14 ? 1500 : 3000)) { break;
						}
						k = phaseTime - (gameState == 14 ? 1500 : 3000);

						i0 = 96 - i3;
						i1 = 120 - j3;
						if (k < 750)
						{
							j = 160 - k * 160 / 750;
							i0 = -(j * sineTable[(((landingAngle >> 8) + 90) % 360)] >> 12);
							i0 += 96 - i3;

							i1 = -(j * -sineTable[(((landingAngle >> 8) + 180) % 360)] >> 12);
							i1 += 120 - j3;
						}

						drawPlatform(i0, i3);
						if (k < 750)
						{
							drawTile(i0, i1, landingAngle >> 8, 0);
							break;
						}
						j = 680 - (k - 750) * 680 / 600;
						if (j < 0) j = 0;

						drawTile(i0, i1, landingAngle >> 8, j);

						i0 = 0;
						if (difficulty == 1) i0 = 1;

						drawSprite(60 + i0, 96, 120, 3, 0);
						break;
				}
				// The meter is stretched by the landing time, so it reaches jumpDistance just as
				// the landing animation ends.
				k = gameState == 14 ? 1500 : 3000;
				if (gameMode == 2) k += 500;
				if (gameMode == 4) k += 750;

				j = phaseTime;
				if (j > k) j = k;
				j = lerp(jumpDistance - 2000, jumpDistance, j, k);

				drawMeter(j, 0, true);
				break;
			case 2:
				drawRuler(viewDistance);
				switch (gameMode)
				{
					case 2:
						drawSprite(80, 64, 120, 6, 0);
						break;
					case 4:
						drawPlatform(96 - i3, i3);
						drawTile(96 - i3, 120 - j3, landingAngle >> 8, 0);

						i0 = 0;
						if (difficulty == 1) i0 = 1;

						drawSprite(60 + i0, 96, 120, 3, 0);
						break;
				}

				// Without a record the round ends at once; with one it holds 2000 after the
				// message.
				if (((newRecord) && (phaseTime > 2000)) || (!newRecord)) jumpDone = true;
				break;
		}
		if (newRecord) finishRound();
	}

	private static void settleRound()
	{
		// A press before the takeoff window opens locks power at 0 for this round.
		if ((jumpPhase == 0) && (takeoffPower < 0) && (!takeoffReady))
		{
			takeoffPower = 0;
			return;
		}
		if ((jumpPhase == 0) && (takeoffPower < 0) && (takeoffReady))
		{
			// 810000 is 900 squared. A press up to 300 after the window opens gives 5 (an instant
			// press gives 8, clamped), 750 late gives 1, and 1050 or later gives 0.
			int j = 900 - (phaseTime - hash(jumpSeed) % 1000) + 300;
			if (j < 0) j = 0;
			takeoffPower = (j * j * 5 / 810000);

			if (takeoffPower < 0) takeoffPower = 0;
			if (takeoffPower > 5) takeoffPower = 5;
			if (takeoffPower > 0)
			{
				playEffect(23, 128, 1);
				if (takeoffPower == 5) vibrate(300);
				else { vibrate(150);
				}
			}
			// Mode 4 leaves jumpMeters alone, so phase 0 is not lengthened. Other modes recompute
			// it and carry the new distance into the next round's start.
			if (gameMode == 4)
			{
				bonusScore += 50 * takeoffPower;
				jumpDistance += 50 * takeoffPower;
			}
			else
			{
				jumpDistance += 50 * takeoffPower;
				jumpMeters = (jumpDistance / 100);
				previousDistance = jumpDistance;
			}
			return;
		}
		int i1;
		// Any other press skips to the end of the current phase.
		if (jumpPhase == 0) phaseTime = scaleByDifficulty(jumpMeters);
		if (jumpPhase == 1)
		{
			phaseTime = (gameState == 14 ? 3000 : 6000);
			viewDistance = jumpDistance;
			landingCounter = 1;
			if (gameMode == 4)
			{
				int i0 = 103 * sineTable[(((landingAngle >> 8) + 90) % 360)] >> 15;

				landed = true;

				i1 = 32 - (i0 >> 3);
				// This uses the same offset as renderFrame3, so the skipped view matches the
				// animated one.
				viewDistance -= 500 * i1 / 192;
			}
		}
	}

	private static void drawPath(int i0)
	{
		int j = phaseTime - hash(jumpSeed) % 1000;
		if (j < 0) j = 0;
		if (j > 2300) j = 2300;

		int k = takeoffPower >= 0 ? takeoffPower : 0;

		j = scaleBonus(0, k * 3276, j, 2300) >> 8;
		drawSlice(58, 64 + j, 80 - j, i0);
	}

	private static void drawTile(int i0, int j0, int l, int k)
	{
		drawSlice(58, i0, j0, l);
	}

	private static void drawPlatform(int i1, int ov)
	{
		int j = ov >> 1;

		g.setColor(6067200);
		if (difficulty == 1) g.setColor(6924544);

		g.fillRect(i1 + ov - j * 4 - 7, 118, j << 1, 1);

		g.fillRect(i1 + ov - j * 3 - 7, 119, j << 1, 1);

		g.fillRect(i1 + ov - j * 2 - 7, 120, j << 1, 1);
	}

	private static void drawSky(int i0, int i1, int angle)
	{
		int i12 = i1;

		i1 >>= 8;

		int j;
		int i2;
		int i3;

		i1 += 64;

		if (i1 < 256)
		{
			i2 = (gameMode == 4) && (difficulty == 1) ? 4849777 : 3257599;
			i3 = (gameMode == 4) && (difficulty == 1) ? 2098074 : 1156335;
			j = i1;
		}
		else
		{
			i2 = (gameMode == 4) && (difficulty == 1) ? 2098074 : 1156335;
			i3 = (gameMode == 4) && (difficulty == 1) ? 1580 : 1328;
			j = i1 - 256;
			if (j > 256) j = 256;
		}

		int k = blendColor(i2, i3, j);

		g.setColor(k);
		g.fillRect(0, 0, 128, 160);

		// Each streak is 16 pixels long along angle.
		j = sineTable[((angle + 180) % 360)] * 16 >> 14;
		k = sineTable[((angle + 90) % 360)] * 16 >> 14;

		// streaks are only drawn while moving fast enough
		if (magnitude(j) + magnitude(k) <= 4) return;

		if ((gameMode == 4) && (difficulty == 1)) g.setColor(5609919);
		else g.setColor(9820671);

		for (int l = 0; l < 10; l++)
		{
			// This yields 0..359 for any i0, negative ones included.
			int i9 = -i0 % 360 + 360;
			i9 %= 360;
			i2 = (i9 + hash(l)) % 200 - 20;

			i3 = i12 >> 7;
			i3 %= 360;
			if (i3 < 0) i3 += 360;
			i3 = (i3 + hash(l + 10)) % 168 - 20;

			g.drawLine(i2, i3, i2 - j, i3 - k);
		}
	}

	private static void drawGuide(int i1, int k, int l)
	{
		g.setColor(k);
		g.drawLine(i1, 60, i1 + 20, 80);
		g.setColor(l);
		g.drawLine(i1 + 20, 80, i1 + 160, 220);
	}

	private static int toPixelX(int i0, int k, boolean flag)
	{
		if (flag)
		{
			// Snaps to the 500-unit marker grid. i0 = 0 gives the next multiple above k, and i0 =
			// 500 gives the one at or below it.
			i0 = k - k % 500 - i0 + 500;
		}
		// 500 units span 192 pixels. For example, k = 1234 puts the two markers at 106 and -85.
		return 192 * (i0 - k) / 500 + 4;
	}

	private static void drawRuler(int i0)
	{
		g.setColor(11875640);
		g.fillRect(0, 0, 128, 40);

		g.setColor(8421504);
		g.fillRect(0, 0, 128, 20);

		g.setColor(6924544);
		if ((gameMode == 4) && (difficulty == 1)) g.setColor(5224239);
		g.fillRect(0, 40, 128, 40);

		g.setColor(8901888);
		if ((gameMode == 4) && (difficulty == 1)) g.setColor(7395152);
		g.fillRect(0, 40 + 40, 128, 40 + 41);

		int k = 13028054;
		g.setColor(k);
		g.fillRect(0, 25, 128, 1);
		g.fillRect(0, 35, 128, 1);

		int i6 = toPixelX(0, i0, true);
		drawLabel(i6, 30, true);
		i6 = toPixelX(500, i0, true);
		drawLabel(i6, 30, true);

		i6 = toPixelX(0, i0, true);

		drawGuide(i6 - 1, 13028054, 16777215);
		drawGuide(i6, 13028054, 16777215);
		drawGuide(i6 + 1, 13028054, 16777215);

		i6 = toPixelX(500, i0, true);

		drawGuide(i6 - 1, 13028054, 16777215);
		drawGuide(i6, 13028054, 16777215);
		drawGuide(i6 + 1, 13028054, 16777215);

		i6 = i0 / 100;

		int i9 = i6 % 5;

		int i2;
		int i3;
		if (i6 < 96)
		{
			// The first pass labels the 5-meter mark ahead and the second the one behind, each
			// split into tens and ones digits.
			int i10 = (i6 - i9 + 5) / 10;

			int i11 = (i6 - i9 + 5) % 10;

			k = toPixelX(0, i0, true);
			i2 = 0;
			while (i2 < 2)
			{
				drawSprite(130, k, 59, 33, 0);

				drawSprite(131 + i10, k, 49, 40, 0);

				drawSprite(131 + i11, k, 49, 36, 0);

				i3 = (i6 - i9) / 10;
				int j = (i6 - i9) % 10;

				i10 = i3;
				i11 = j;

				k = toPixelX(500, i0, true);
				i2++;
			}

		}

		k = currentIndex;

		// All six competitors are shown once results exist; otherwise only those already up, plus
		// the current one after landing.
		if (resultsCount > 0) k = 6;
		else if (landed) k = currentIndex + 1;
		for (int l = 0; l < k; l++)
		{
			i2 = competitors[l].distance;
			// A larger best replaces the current distance once the competitor has jumped.
			if ((((l <= currentIndex) && (currentIndex < roundSize)) || (((l < currentIndex) || ((l == currentIndex) && (landed))) && (currentIndex >= roundSize))) && (i2 < bestDistances[l]))
			{
				i2 = bestDistances[l];
			}

			if ((difficulty != 3) || (gameState != 4))
			{

				i3 = toPixelX(i2, i0, false);
				g.setColor(16777215);
				g.drawLine(i3, 60, i3, 60 - (12 + l * 3));

				drawSprite(19 + competitors[l].icon, i3 + 1, 60 - (12 + l * 3), 20, 0);

				drawGuide(i3, 8901888, 12839552);
			}
		}

		drawGuide(toPixelX(recordDistance, i0, false), 11875640, 15352643);

		g.setColor(13028054);
		g.fillRect(0, 60, 128, 3);
	}

	private static void drawTitleBox()
	{
		g.setColor(16777215);
		g.fillRect(45, 106, 66, 34);
		g.setColor(0);
		g.drawRect(45, 106, 66, 34);
		drawSprite(167, 56, 139, 20, 0);
	}

}
