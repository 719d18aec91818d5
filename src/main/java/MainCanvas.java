import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

	public static int[] crcTable;
	public static int x;
	public static int lineSpacing;
	public static final byte[] chunkIdat = "IDAT".getBytes();
	public static byte[] buffer = new byte[4906];
	public static int counter;
	public static int cycleTick = 0;
	public static int frameCounter = 0;
	private static byte[][] dataChunks;
	public static int selection = -1;
	public static int screenHeight = 160;
	public static boolean hintsEnabled;
	public static byte[] mapAttributes;
	public static short[] digitsData;
	public static boolean dialogOpen;
	public static boolean blinkState;
	public static String[] labels = new String[98];
	public static boolean[] keyStates = new boolean[20];
	public static Graphics graphics;
	public static DataOutputStream saveWriter;
	public static DataInputStream loadReader;
	public static boolean soundOn;
	public static boolean showLoadingText;
	public static int menuIndex;
	public static int fadeAlpha;
	public static int bossMaxHp;
	public static String[] dialogLines;
	public static boolean confirmed;
	public static int delta; // time delta between frames
	public static int screenId; // current screen
	public static int difficulty;
	public static Slot[] slots;
	public static int recordTime;
	public static int countdown;
	public static int currentIndex;
	public static String statusText;
	public static short[] sineTable;
	public static boolean gameOver;
	public static boolean introDone;
	public static int distance;
	public static int leftX;
	public static int leftHeight;
	public static int altitude;
	public static int contrast;
	public static int exitTime;
	public static int cpuCount;
	public static int angle;
	public static int altitudeAccum;
	public static int attemptCount;
	public static int bestScore;
	public static int bonusTotal;
	public static int boostTime;
	public static int barHeight;
	public static int bonusCount;
	public static int[] reactionTimes;
	public static int[] levelTimes;
	public static int[] gridCounts;
	public static int[] gridCells;
	public static int[] barValues;
	public static int[] splitTimes;
	public static int baseLimit;
	public static int cameraX;
	public static int altitude2;
	public static int camY;
	public static int camZ;
	public static int camAngle;
	public static int cloudX;
	public static int cloudY;

	private static void updateRace() {
		if (contrast >= 0) {
			contrast -= delta;
			return;
		}
		distance += delta;
		if (!introDone) {
			distance = 0;
			camY = 2192;
			// Same camera setup as updateStartPhase; keep the two in sync.
			camZ = 3428 + (bossMaxHp - 1 - currentIndex << 8);
			camAngle = 13840;
			introDone = true;
		}
		int lead;
		switch (countdown) {
		case 4: {
			if (cameraX < 0 && distance > 5000) {
				cameraX = distance;
				baseLimit = 1024000;
			}

			int gain = speedGain(distance);
			levelTimes[altitude] += gain;

			// Records the time each 10 m mark is first passed. Entries must start negative to
			// count as unset.
			for (int i = 0; i < 11; ++i) {
				if (levelTimes[altitude] <= i * 2560000) {
					break;
				}
				if (splitTimes[i] < 0) {
					splitTimes[i] = distance;
				}
			}
			updateTrackValues();

			for (int i = 0; i <= altitude; ++i) {
				// Lanes with their bit set in barHeight are skipped here and in the other lane
				// loops.
				if ((barHeight & 1 << i) == 0 && levelTimes[i] / 1000 > angle) {
					angle = levelTimes[i] / 1000;
				}
			}

			if (1000 * angle > 25600000) {
				angle = 25600;
			}

			if (distance < 512) {
				// Rises from 256 at distance 0 to 512 at 512, since 512 * 512 * 256 / 262144 =
				// 256.
				altitude2 = 512 - (512 - distance) * (512 - distance) * 256 / 262144 + levelTimes[altitude] / 1000;
			} else if (cameraX >= 0) {
				// lead is at least 512 so this arc starts where the one above ends.
				lead = (cameraX > 512) ? cameraX : 512;

				if (distance > lead + 2048) {
					altitude2 = levelTimes[altitude] / 1000;
				} else {
					// Falls from 512 above the runner to 0 when distance reaches lead + 2048,
					// since 2048 * 2048 / 8192 = 512, and so joins the branch above without a
					// jump.
					altitude2 = 512 + levelTimes[altitude] / 1000 - (distance - lead) * (distance - lead) / 8192;
				}

			} else {
				altitude2 = 512;
			}

			if (levelTimes[altitude] > 25600000) {
				// Backs the finish time off by the share of this frame spent past the line. gain
				// exceeds the overshoot because the position was at most 25600000 before this
				// frame, so the divisor is positive. With delta 40 and an overshoot of half the
				// gain, the time comes out 20 ms earlier.
				leftX = distance - delta * (levelTimes[altitude] - 25600000) / gain;
				levelTimes[altitude] = 25600000;
				distance = leftX;
				altitude2 = 25600;
				leftHeight = baseLimit;
				// contrast now counts down 1500 ms. updateRace skips all updates while it is
				// non-negative, and renderFrame2 flashes white for the first 200 ms.
				contrast = 1500;
				countdown = 5;

				// leftX is in ms, so 10480 gives "10" and "48".
				statusText = replacePlaceholder(labels[57], String.valueOf(leftX / 1000), 1);
				statusText = replacePlaceholder(statusText, formatNumber(leftX / 10 % 100, 2), 2);
				int pitch;
				if ((pitch = depthToPitch(leftX)) < 0) {
					pitch = 0;
				}
				drawMarker(-leftX, pitch);
				// recordTime holds the negated best time, so both sides compare hundredths of a
				// second. Difficulty 3 never sets a record.
				if (difficulty != 3 && leftX / 10 < -recordTime / 10) {
					gameOver = true;
					recordTime = -leftX;
					showMessage(labels[91]);
					playEffect(5, 160, 1);
				} else {
					gameOver = false;
				}
				// Sprite 100 is drawn above the leader for 200 ms.
				altitudeAccum = distance + 200;
				playEffect(11, 128, 1);
				vibrate(50);
				addTrack();

			}
			break;
		}
		case 5: {
			// The runner keeps moving, ramping from its finishing speed to 1024000 over 512 ms,
			// while the camera's speed ramps to zero so it stops just past the line.
			int num1 = integrateSegment(distance - leftX, leftHeight, 1024000, 512);
			levelTimes[altitude] = 25600000 + num1;
			num1 = integrateSegment(distance - leftX, leftHeight, 0, 512) + 25600000;
			altitude2 = num1 / 1000;
			updateTrackValues();

			if (exitTime < 0) {
				boolean isFinished = true;

				for (int i = 0; i <= altitude; ++i) {
					if ((barHeight & 1 << i) == 0 && levelTimes[i] < 25600000) {
						isFinished = false;
						break;
					}
				}

				if (isFinished) {
					// The race ends 2000 ms after every active lane has finished.
					exitTime = distance + 2000;
				}

			} else if (distance >= exitTime) {
				setScreen(5);
			}
			break;
		}
		case 3: {
			if (distance > 1000 && (altitude2 -= delta) < -256) {
				altitude2 = -256;
			}

			levelTimes[altitude] = 2048 * distance;

			if (distance > 2000) {
				if (attemptCount < 2) {
					initState();
					countdown = 2;
					distance = 0;
				} else {
					drawMarker(0, 0);
					setScreen(5);
				}
			}
			break;
		}
		case 2: {
			altitude2 = 0;
			if (distance > 4000 + bestScore) {
				// The clock restarts at 150 because renderFrame2 draws the plane at distance -
				// 150, so the plane starts at 0.
				distance = 150;
				countdown = 4;
				playEffect(10, 128, 1);
				vibrate(150);
				altitude2 = 256;
			} else {
				if (distance < 2000) {
					// bonusTotal steps through 0, 1 and 2 so each cue sound plays once.
					if (bonusTotal == 0) {
						playEffect(9, 128, 1);
						bonusTotal = 1;
					}

					if (distance < 512) {
						// Gives -256 at distance 0 and 0 at 512.
						altitude2 = -((512 - distance) * (512 - distance) * 256 / 262144);
					} else {
						altitude2 = 0;
					}

				} else {
					if(bonusTotal == 1) {
						playEffect(9, 128, 1);
						bonusTotal = 2;
					}

					if (distance < 2512) {
						altitude2 = 512 - (distance - 2000);
						// Gives 0 at distance 2000 and 256 at 2512, continuous with the phase
						// before it.
						altitude2 = 256 - altitude2 * altitude2 * 256 / 262144;
					} else {
						altitude2 = 256;
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

    private static void renderFrame2() {
		int y17;
		if (screenId == 3) {
			updateStartPhase();
		}

		drawBackground3();
		y17 = 159 - getFontHeight(1024) - 10 - 1;
		for (int i = 0; i <= altitude; ++i) {
			if ((barHeight & 1 << i) != 0) {
				continue;
			}

			boolean shadow = false;
			if (i < cpuCount) {
				shadow = true;
			}

			if (difficulty == 3) {
				computeProjection(levelTimes[i] / 1000, 0, 4224);
			} else {
				computeProjection(levelTimes[i] / 1000, 0, (21 - i << 8) + 128);
			}

			if (i == altitude && cloudY - 10 < y17) {
				y17 = cloudY - 10;
			}

			if (countdown == 2 || levelTimes[i] <= 0) {
				int sprite = 92;
				if (shadow) {
					sprite = 93;
				}

				if (screenId == 5 || screenId == 4
						&& introDone && (countdown == 4 || countdown == 3 || countdown == 2
								&& distance >= 2000 + reactionTimes[i])) {
					sprite = 92;
					if (shadow) {
						sprite = 93;
					}
				}

				drawSprite(sprite, cloudX + 7, cloudY + 5, 40, 0);
			} else {
				drawSprite(162, cloudX - 13, cloudY + 2, 3, 0);
				// The six frames cycle once every 1280000 units of track position.
				int sprite = levelTimes[i] * 6 / 1280000 % 6;
				if (shadow) {
					sprite += 86;
				} else {
					sprite += 102;
				}
				drawSprite(sprite, cloudX, cloudY + 2, 40, 0);
			}
		}


		// Unlike the lane projections, this shifts the whole sum: (14 + ...) << 8.
		computeProjection(256, 0, 14 + (bossMaxHp - 1 - currentIndex) << 8);
		int spritePlane = 159;
		if (introDone && screenId == 4) {
			if (countdown == 2 && distance < 2000) {
				spritePlane = 94;
			} else {
				spritePlane = 95;
			}
		}

		drawSprite(spritePlane, cloudX - 17, 160, 36, 0);

		int planeX = -1;
		int planeY;
		if(screenId == 4) {
			if(countdown == 4) {
				planeX = distance - 150;
			} else if(countdown == 3) {
				if(distance < 500) {
					planeX = distance;
				} else {
					planeX = distance - 500;
				}
			}
		}

		if(planeX >= 0 && planeX < 1000) {
			planeY = 96;
			spritePlane = cloudX - 17 + 25;
			int planeY2 = 126;

			if(planeX > 140) {
				planeY++;
				spritePlane += 2 + (planeX - 140) * 18 / 4000;
				planeY2 -= 5 + (planeX - 140) * 21 / 4000;
			}
			if(planeX > 500) {
				planeY++;
			}
			// planeY holds the sprite index here, stepping from 96 to 98 as planeX passes 140 and
			// 500.
			drawSprite(planeY, spritePlane, planeY2, 36, 0);
		}

		if(screenId == 4 && countdown == 4) {
			if(boostTime >= 0 || distance <= 5000 || !hintsEnabled) {
				drawProgress(distance, y17);
			}
		}
		if(screenId == 4) {
			int hitHx16 = 0;
			if(countdown == 5) {
				spritePlane = leftX;
			} else if(countdown == 4) {
				spritePlane = distance;
			} else {
				if(countdown == 2 && distance < 500) {
					// Fades from 65536 to 0 over the first 500 ms.
					hitHx16 = (500 - distance) * 65536 / 500;
				}
				spritePlane = 0;
			}
			if(spritePlane >= 0) {
				drawPosition(spritePlane, hitHx16, false);
			}
			if(countdown == 3) {
				drawFinishBanner();
			}

			if(countdown == 5) {
				if(contrast >= 1300) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, 128, 160);
				}
				if(gameOver && difficulty != 3 && contrast < 0) {
					drawFinishBanner();
				}
			}
		}
	}

    private static void handleRaceKey(int keyCode) {
		switch (countdown) {
		case 2: {
			boolean leftPressed = isKeyPressed(keyCode, 131094);
			boolean rightPressed = isKeyPressed(keyCode, 131096);
			// a key pressed before the start signal is a false start
			if ((leftPressed || rightPressed) && distance < 4000 + bestScore) {
				countdown = 3;
				distance = 0;
				baseLimit = 1024000;
				playEffect(24, 128, 1);
				vibrate(300);
				// The first false start shows labels[0] and the second labels[1]. A second false
				// start ends the heat once the retry logic runs.
				if (++attemptCount == 1) {
					showMessage(labels[0]);
				} else {
					showMessage(labels[1]);
				}
			}
			return;
		}
		case 3:
			// Same retry logic as the false-start timeout in updateRace; keep both in sync.
			if (isKeyPressed(keyCode, 196627)) {
				if (attemptCount < 2) {
					initState();
					countdown = 2;
					distance = 0;
				} else {
					drawMarker(0, 0);
					setScreen(5);
				}
			}
			return;
		case 4: {
			boolean leftPressed = isKeyPressed(keyCode, 131094);
			boolean rightPressed = isKeyPressed(keyCode, 131096);
			if (leftPressed || rightPressed) {
				registerStep(distance, leftPressed, rightPressed);
				// boostTime is set only once, at the first step after baseLimit exceeds 1024000.
				if (boostTime < 0 && baseLimit > 1024000) {
					boostTime = distance;
				}
			}
			return;
		}
		case 5:
			if (isKeyPressed(keyCode, 327690)) {
				setScreen(5);
			}
			break;
		default:
			break;
		}
	}

    private static void drawBackground3() {
		int skyColor;
		if (difficulty == 1) {
			skyColor = 49367;
		} else {
			skyColor = 127;
		}
		computeProjection(0, 0, 23552);
		int skyBottom = cloudY;
		graphics.setColor(skyColor);
		graphics.fillRect(0, skyBottom - 160, 128, 160);
		int standColor = 8901888;
		int trackColor = 15352643;
		if (difficulty == 1) {
			standColor = 10542592;
			trackColor = 15618411;
		}
		computeProjection(0, 0, 6144);
		int trackTop = cloudY;
		computeProjection(0, 0, 3968);
		int trackBottom = cloudY;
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
		drawHLine(0, trackTop, 127);
		drawHLine(0, trackBottom, 127);
		// lane borders
		for (int i = 0; i < 7; i++) {
			int prevY = cloudY;
			computeProjection(0, 0, 22 - i << 8);
			drawHLine(0, cloudY, 127);
			// Only the last strip, between depths 4352 and 4096, is highlighted. That strip is
			// lane 5, the lane difficulty 3 uses.
			if (i == 6 && screenId == 3 && hintsEnabled) {
				graphics.setColor(16745472);
				graphics.fillRect(0, prevY + 1, 128, cloudY - prevY - 1);
			}
		}
		computeProjection(0, 0, 23552);
		if (cloudY + 1 > 0) {
			drawStands(cloudX, cloudY + 1, false);
		}
		// distance marks across the track
		for (int i = 0; i < 15; i++) {
			int markX;
			// Marks sit every 10 m from 0 to 100, then at 92, 94, 96 and 98. Marks 0 and 100 are
			// drawn double width.
			if (i < 11) {
				markX = i * 10 << 8;
			} else {
				markX = 90 + (i - 10) * 2 << 8;
			}
			computeProjection(markX, 0, 5632);
			int farX = cloudX;
			int farY = cloudY;
			computeProjection(markX, 0, 4096);
			int nearX = cloudX;
			int nearY = cloudY;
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
			computeProjection(postX << 8, 0, 5856);
			drawPost(cloudX, cloudY, false);
			n++;
			postX += 17;
		}
		computeProjection(angle, 0, 5744);
		graphics.setColor(13028054);
		graphics.drawLine(0, cloudY - 3, 127, cloudY - 3);
		graphics.setColor(6316128);
		graphics.drawLine(0, cloudY - 2, 127, cloudY - 2);
		drawSprite(99, cloudX, cloudY, 33, 0);
		if (altitudeAccum > distance) {
			drawSprite(100, cloudX, cloudY - 3 - 1, 17, 0);
		}
		for (int lane = 0; lane < 6; lane++) {
			computeProjection(-1024, 0, (21 - lane << 8) + 128);
			drawSprite(85, cloudX, cloudY + 3, 33, 0);
			if (difficulty != 3 && lane <= altitude || difficulty == 3 && lane == 5) {
				int slot;
				if (difficulty == 3) {
					slot = 0;
				} else if (lane < cpuCount) {
					// CPU lanes take slots from the top down (5 - lane), as initTracks does.
					// Player lanes follow from slot 0.
					slot = 5 - lane;
				} else {
					slot = lane - cpuCount;
				}
				drawSprite(19 + slots[slot].appearance, cloudX - 1, cloudY + 2, 33, 0);
			}
		}
		for (int lane = 0; lane < 6; lane++) {
			computeProjection(0, 0, (21 - lane << 8) + 128);
			if ((barHeight & 1 << lane) == 0 && (difficulty != 3 && lane <= altitude && levelTimes[lane] <= 0 || difficulty == 3 && lane == 5)) {
				drawSprite(162, cloudX - 7, cloudY + 2, 3, 0);
			}
			drawSprite(101, cloudX - 7, cloudY + 2, 40, 0);
		}
	}

    private static void updateStartPhase() {
		camY = 2192;
		camZ = 3428 + (bossMaxHp - 1 - currentIndex << 8);
		camAngle = 0x3650;
		if(distance >= 8500) {
			altitude2 = 0;
			camY = 2192;
			camAngle = 0x3650;
		} else if(distance >= 500) {
			int t16 = ((distance - 500) << 14) / 4000 - 16384;
			// Cubic ease 1.5t - 0.5t^3 in Q14, with t16 running from -16384 to 16384 between 500
			// and 8500 ms. At t = -1 it gives 53760, at t = 0 26880 and at t = 1 0, so both ends
			// meet the fixed branches around it.
			altitude2 = 26880 - (((24576 * t16 >> 14) - (8192 * ((t16 * t16 >> 14) * t16 >> 14) >> 14)) * 26880 >> 14);
			if(distance < 2500) {
				camY = 512;
				camAngle = 512;
			} else if(distance < 6500) {
				int unh16 = 180 * ((distance - 500) - 2000) / 4000;
				// The index runs from 90 to 269, so sineTable needs at least 270 entries. i = 512
				// gives camY 2192 and camAngle 13840, the values used from 6500 on.
				int i = -(sineTable[unh16 + 90] >> 6) + 256;
				camY = 512 - -1680 * i / 512;
				camAngle = 512 - -13328 * i / 512;
			} else {
				camY = 2192;
				camAngle = 0x3650;
			}
		} else {
			altitude2 = 53760;
			camY = 512;
			camAngle = 512;
		}

		// Maps 53760..0 onto 25600..-256. 53760 * 101 / 210 = 25856, minus 256 gives 25600, so the
		// pan starts at the finish and ends just behind the start.
		altitude2 = -256 + altitude2 * 101 / 210;
		distance += delta;
	}

    private static void updateTrackValues() {
		int prev;
		// Stops before the player's lane, which updateRace moves itself.
		for (int i = 0; i < altitude; ++i) {

			if ((barHeight & 1 << i) != 0) {
				continue;
			}

			prev = levelTimes[i];
			levelTimes[i] = interpolateTrack(i, distance);
			if (prev < 25600000 && levelTimes[i] >= 25600000) {
				altitudeAccum = distance + 200;
				computeProjection(levelTimes[i] / 1000, 0, (21 - i << 8) + 128);
				// The finish sound plays only if the runner's sprite is fully on screen.
				if (cloudX >= 0 && cloudX + 26 < 128) {
					playEffect(11, 128, 1);
				}
			}
		}
	}

    private static void initTracks() {
		int unh16;
		for (int i = 0; i < cpuCount; ++i) {
			if (!confirmed) {
				// The random start delay and finish time are drawn only on first setup. When
				// confirmed, the stored values are reused.
				barValues[i * 2] = 300 + nextRandom() % 900;
				barValues[i * 2 + 1] = pitchToDepth(slots[5 - i].skill + nextRandom() % 20);
				gridCounts[i * 5] = 0;
				gridCounts[i * 5 + 4] = 25600000;

				if ((nextRandom() & 1) == 0) {
					gridCounts[i * 5 + 1] = 5120000 + nextRandom() % 512000 - 256000;
					gridCounts[i * 5 + 2] = 11520000 + nextRandom() % 512000 - 256000;
					gridCounts[i * 5 + 3] = 17920000 + nextRandom() % 512000 - 256000;
				} else {
					gridCounts[i * 5 + 1] = 7680000 + nextRandom() % 512000 - 256000;
					gridCounts[i * 5 + 2] = 14592000 + nextRandom() % 512000 - 256000;
					gridCounts[i * 5 + 3] = 20992000 + nextRandom() % 512000 - 256000;
				}
			}
			if ((unh16 = depthToPitch(barValues[i * 2 + 1])) < 0) {
				unh16 = 0;
			}

			// drawMarker reads currentIndex, so it is swapped for this runner's slot and then
			// restored.
			int store = currentIndex;
			currentIndex = 5 - i;
			drawMarker(-barValues[i * 2 + 1], unh16);
			currentIndex = store;
		}
		// Rebuilds the tangents for the CPU tracks and for every player track before currentIndex.
		computeSplines(0, cpuCount + currentIndex);
	}

    private static void addTrack() {
		// Each player's track is built once; a set bit leaves it as it is.
		if ((barHeight & 1 << 6 - bossMaxHp + currentIndex) != 0) {
			return;
        }
		int target = cpuCount + currentIndex;
		barValues[target * 2] = splitTimes[0];
		barValues[target * 2 + 1] = splitTimes[10];
		gridCounts[target * 5] = 0;
		gridCounts[target * 5 + 4] = 25600000;

		int num, index1;
		for (int i = 0; i < 11; ++i) {
			splitTimes[i] = scaleTime(splitTimes[i], splitTimes[10]);
		}

		// positions at the quarter marks of the scaled run time
		for (int i = 1; i < 4; ++i) {
			num = 2500 * i;

			for (int j = 0; j < 10; ++j) {
				if (splitTimes[j] <= num && splitTimes[j + 1] > num) {
					index1 = target * 5 + i;
					// Interpolates linearly between the surrounding 10 m splits, at 2560000 units
					// per split.
					gridCounts[index1] = j * 2560000 + 2560000 * (num - splitTimes[j]) / 2500;
					break;
				}
			}

		}
		computeSplines(target, 1);
	}

    private static void computeSplines(int index, int length) {
		int i5 = 25600000;
		int targetS;
		// tangents of the curve through the checkpoints of each track
		for (int j4 = index; j4 < index + length; ++j4) {
			targetS = 5 * j4;
			int p2 = gridCounts[targetS + 1];
			int p3 = gridCounts[targetS + 2];
			int p4 = gridCounts[targetS + 3];
			// Checkpoint 0 is taken as 0 and checkpoint 4 as 25600000, so callers must store
			// exactly those in slots 5k and 5k+4. 78 * 25600000 is 1996800000, just under the int
			// limit, so checkpoints far outside the generated ranges overflow these sums.
			gridCells[targetS] = (0 + 102 * p2 - 30 * p3 + 11 * p4 - 3 * i5) / 63;
			gridCells[targetS + 1] = (0 - 15 * p2 + 60 * p3 - 22 * p4 + 6 * i5) / 63;
			gridCells[targetS + 2] = (0 - 42 * p2 - 21 * p3 + 77 * p4 - 21 * i5) / 63;
			gridCells[targetS + 3] = (0 + 12 * p2 - 48 * p3 + 5 * p4 + 33 * i5) / 63;
			gridCells[targetS + 4] = (0 - 6 * p2 + 24 * p3 - 97 * p4 + 78 * i5) / 63;
		}
	}

    private static int interpolateTrack(int trackIndex, int distance) {
		if (distance < barValues[trackIndex * 2])
			return 0;

		int scaled = scaleTime(distance - barValues[trackIndex * 2], barValues[trackIndex * 2 + 1] - barValues[trackIndex * 2]);
		int segment = scaled / 2500;
		// past the finish the runner keeps going at a steady speed
		if (segment >= 4) {
			int num1 = 5 * trackIndex;
			int num3 = (gridCounts[num1 + 4] - gridCounts[num1 + 3]) * 10 / 25;
			return 25600000 + integrateSegment(scaled - 10000, num3, 1024000, 2048);
		}

		int t = scaled % 2500;
		int t2 = t * t / 2500;
		int t3 = t2 * t / 2500;

		int i1 = segment + trackIndex * 5;
		int p0 = gridCounts[i1];
		int m0 = gridCells[i1];

		int num7 = 3 * (gridCounts[i1 + 1] - gridCounts[i1]) - 2 * gridCells[i1] - gridCells[i1 + 1];
		int num8 = 2 * (gridCounts[i1] - gridCounts[i1 + 1]) + gridCells[i1] + gridCells[i1 + 1];
		// Coefficients are divided by 2500 before multiplying so each product stays within int. t2
		// and t3 are rescaled to 0..2500 for the same reason.
		return p0 + (m0 / 2500) * t + (num7 / 2500) * t2 + (num8 / 2500) * t3;
	}

    // distance covered while the speed ramps from v0 to v1 over limitTime, then holds v1
    private static int integrateSegment(int dist, int v0, int v1, int limitTime) {

		// With dist 1000, v0 0, v1 1024000 and limitTime 512, the ramp gives 1024 * 512 / 2 =
		// 262144 and the time after it gives 1024 * 488 = 499712, 761856 in all. Speeds are
		// divided by 1000 first to keep the products within int.
		int limit = dist < limitTime ? dist : limitTime;


		int avg = (v1 - v0) / 1000;
		int result = avg * limit / 2 + (v0 / 1000) * limit;

		if (dist > limit) {
			result += (v1 / 1000) * (dist - limit);
		}

		return result;
	}

    /**
     * Puts totalMs on a scale where scaleFactor maps to 10000, so 5000 of 10000 gives 5000. The
     * multiplier drops as totalMs grows to keep the product under about 2e9. scaleFactor must be
     * at least 10, or at least 100 above 2000000, or a divisor becomes zero.
     */
    private static int scaleTime(int totalMs, int scaleFactor) {
		if (totalMs < 200000)
			return totalMs * 10000 / scaleFactor;
		if (totalMs < 2000000)
			return totalMs * 1000 / (scaleFactor / 10);
		return totalMs * 100 / (scaleFactor / 100);
	}

    /**
     * Order and counts must match loadState: 30 checkpoints (6 tracks × 5), then 12 times (6 × 2).
     * gridCells is not stored; computeSplines rebuilds it.
     */
    private static void saveState() {
		try {
			for (int i = 0; i < 30; ++i) {
				saveWriter.writeInt(gridCounts[i]);
			}
			for (int j = 0; j < 12; ++j) {
				saveWriter.writeInt(barValues[j]);
			}

		} catch (Exception ignored) {
		}
	}

	/**
	 * A read failure leaves the rest of both arrays zero, and the error is ignored.
	 */
	private static void loadState() {
		try {
		    int i;
			gridCounts = new int[30];
			barValues = new int[12];

			for (i = 0; i < 30; ++i) {
				gridCounts[i] = loadReader.readInt();
			}
			for (i = 0; i < 12; ++i) {
				barValues[i] = loadReader.readInt();
			}
		} catch (Exception ignored) {
		}
	}

    /**
     * Piecewise linear: 9770 gives 250, 10500 gives 200 and 14200 gives 0. Callers clamp negative
     * results to 0.
     */
    private static int depthToPitch(int depth) {
		if (depth < 10500)
			return 250 - ((depth - 9770) * 50) / 730;
		else
			return 200 - ((depth - 10500) * 200) / 3700;
	}

    /**
     * Inverse of depthToPitch plus a random offset within about one pitch step.
     */
    private static int pitchToDepth(int pitch) {
		if (pitch >= 200)
			return ((250 - pitch) * 730 + nextRandom() % 720) / 50 + 9770;
		else
			return ((200 - pitch) * 3700 + nextRandom() % 3700) / 200 + 10500;
	}

}
