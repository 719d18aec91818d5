/*
 * Holds the shared static state and drawing code for a timed press sequence on a 96 by 65 pixel
 * screen. resetRound sets the phase counter difficulty to 1. updateState2 moves it through phases
 * 1 to 5 each tick, handleKey2 scores key presses during phase 2, and paintState draws the current
 * phase. A press scores by how close angleDeg>>2 is to a per-press aim mark, and the score raises
 * force, which then speeds angleDeg. Screen 14 takes a separate path that plays columns one after
 * another. allocate must run before resetRound, because it creates randomOffsets and barrelAngles,
 * which release sets back to null.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static short palettes[][];
	public static boolean palettesLoaded = false;
	public static short glyphRows[][] = new short[142][];
	public static boolean cellFlags[];
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static int textColor;
	public static int fontIndex = -1;
	public static Graphics lastGraphics = null;
	public static int alarmTime;
	public static int phase;
	public static boolean dirty3;
	public static int dropTimes[] = new int[4];
	public static boolean soundOn2;
	public static boolean active = true;
	public static int history[] = new int[20];
	public static boolean dirty4;
	public static Graphics screenGraphics;
	public static DataOutputStream saveOut;
	public static ByteArrayInputStream byteIn;
	public static boolean cursorOn;
	public static boolean bonusReady;
	public static boolean dirty2;
	public static int curMode;
	public static String message2;
	public static int distance;
	public static int cursor;
	public static int editIndex;
	public static int filledSlots;
	public static int history2[] = new int[100];
	public static boolean stopped;
	public static int activeFont;
	public static boolean crashed;
	public static int frameStep;
	public static int screenId;
	public static int mode;
	public static int horizonY;
	public static Slot slots[];
	public static int columnOffsets[];
	public static int bestTimes[];
	public static int ranks[];
	public static int elapsed;
	public static int bestDistance;
	public static boolean demoMode;
	public static int difficulty;
	public static int difficulty2;
	public static int activeColumn;
	public static int bonus2;
	public static String message;
	public static short sinTable[];
	public static int activeTrack[];
	public static boolean crashed3;
	public static boolean inMenu;
	public static int state;
	public static int elapsed2;
	public static int angleDeg;
	public static int force;
	public static int countdown;
	public static int deadline;
	public static int accel;
	public static int balanceTarget;
	public static int aimX;
	public static int aimY;
	public static int difficultyOffset;
	public static int cooldown;
	public static int swingX;
	public static int swingY;
	public static int centerX;
	public static int baseY;
	public static int carX;
	public static int barrelAngles[];
	public static int randomOffsets[];
	public static int lastWarnTime;
	public static int lives;
	public static int ballY;
	public static int camX;
	public static int camY;
	public static int camZ;
	public static int projectedX;
	public static int projectedY;
	public static int hundreds;
	public static int phaseTime;
	public static int counter;
	public static int hitTimer;
	public static int nextTarget;
	public static boolean boosting;
	public static boolean aimLocked;
	public static int currentLevel;
	public static boolean charging;
	public static int ammo;

	/**
	 * Clamps the remaining time to 0..2300 and the shot count to at least 0, then moves the gauge
	 * diagonally by the eased amount: a shift of s draws it at (48+s, 33-s).
	 */
	public static final void drawTimer(final int angle) {
		int timeLeft;
		if ((timeLeft = phaseTime - noise(lives) % 1000) < 0) {
			timeLeft = 0;
		}
		if (timeLeft > 2300) {
			timeLeft = 2300;
		}
		int shots;
		if ((shots = ammo) < 0) {
			shots = 0;
		}
		final int shift = easeValue(0, shots * 2457, timeLeft, 2300) >> 8;
		drawGauge(0, 48 + shift, 33 - shift, angle, 360);
	}

	public static final void drawPanel(final int x, final int y, final int angle, final int range) {
		drawGauge(0, x, y, angle, range);
	}

	/**
	 * Draws a three-row staircase at y 47 to 49, each row 2*half wide and starting half further
	 * right than the row above; for example, width 10 gives rows starting at x-15, x-10 and x-5.
	 */
	public static final void drawStripes(final int x, final int width) {
		final int half = width >> 1;
		screenGraphics.setColor(6067200);
		if (mode == 1) {
			screenGraphics.setColor(6924544);
		}
		screenGraphics.fillRect(x + width - half * 4 - 5, 47, half << 1, 1);
		screenGraphics.fillRect(x + width - half * 3 - 5, 48, half << 1, 1);
		screenGraphics.fillRect(x + width - half * 2 - 5, 49, half << 1, 1);
	}

	/**
	 * Below level 256 the sky colour is blended from the first colour pair by level. From 256 on
	 * it uses the darker pair with blend = level-256, capped at 256. For example, altitude 0 gives
	 * level 64 and uses the first pair.
	 */
	public static final void drawStarfield(final int scrollX, final int altitude, final int windAngle) {
		final int level = (altitude >> 8) + 64;
		int topColor;
		int bottomColor;
		int blend;
		if (level < 256) {
			topColor = difficulty2 == 4 && mode == 1 ? 4849777 : 3257599;
			bottomColor = difficulty2 == 4 && mode == 1 ? 2098074 : 1156335;
			blend = level;
		} else {
			topColor = difficulty2 == 4 && mode == 1 ? 2098074 : 1156335;
			bottomColor = difficulty2 == 4 && mode == 1 ? 1580 : 1328;
			if ((blend = level - 256) > 256) {
				blend = 256;
			}
		}
		screenGraphics.setColor(blendColor(topColor, bottomColor, blend));
		screenGraphics.fillRect(0, 0, 96, 65);
		// sinTable[a+90] serves as the cosine here and throughout, and each index is taken mod 360
		// so it stays within the 360-entry table.
		final int dx = sinTable[(windAngle + 180) % 360] * 12 >> 14;
		final int dy = sinTable[(windAngle + 90) % 360] * 12 >> 14;
		// streaks are only drawn when the wind is strong enough
		if (absValue(dx) + absValue(dy) > 3) {
			if (difficulty2 == 4 && mode == 1) {
				screenGraphics.setColor(5609919);
			} else {
				screenGraphics.setColor(9820671);
			}
			for (int i = 0; i < 10; i++) {
				// The double mod keeps a negative scroll or altitude in 0..359 before noise is
				// added; mod 105 minus 20 then lets streaks start up to 20 pixels off the left
				// edge.
				final int x = ((-scrollX % 360 + 360) % 360 + noise(i)) % 105 - 20;
				final int y = (((altitude >> 7) % 360 + 360) % 360 + noise(i + 10)) % 136 - 20;
				screenGraphics.drawLine(x, y, x - dx, y - dy);
			}
		}
	}

	/**
	 * Draws a one-pixel diagonal at slope 1: a short 8-pixel piece from y 24 to 32 in the upper
	 * colour, then a long piece in the lower colour that runs past the bottom of the 65-pixel
	 * screen.
	 */
	public static final void drawTick(final int x, final int upperColor, final int lowerColor) {
		screenGraphics.setColor(upperColor);
		screenGraphics.drawLine(x, 24, x + 8, 32);
		screenGraphics.setColor(lowerColor);
		screenGraphics.drawLine(8 + x, 32, x + 65, 89);
	}

	/**
	 * Maps 500 value units to 144 pixels, offset by 23. With wrap, 0 goes to the multiple of 500
	 * just above scroll and 500 to the one at or below it. For example, scroll 1200 puts 0 at 109
	 * and 500 at -34.
	 */
	public static final int valueToX(int value, final int scroll, final boolean wrap) {
		if (wrap) {
			value = scroll - scroll % 500 - value + 500;
		}
		return (value - scroll) * 144 / 500 + 23;
	}

	public static final void drawRuler(final int scroll) {
		screenGraphics.setColor(11875640);
		screenGraphics.fillRect(0, 0, 96, 16);
		screenGraphics.setColor(8421504);
		screenGraphics.fillRect(0, 0, 96, 8);
		screenGraphics.setColor(6924544);
		if (difficulty2 == 4 && mode == 1) {
			screenGraphics.setColor(5224239);
		}
		screenGraphics.fillRect(0, 16, 96, 17);
		screenGraphics.setColor(8901888);
		if (difficulty2 == 4 && mode == 1) {
			screenGraphics.setColor(7395152);
		}
		screenGraphics.fillRect(0, 32, 96, 33);
		screenGraphics.setColor(13028054);
		screenGraphics.fillRect(0, 10, 96, 1);
		screenGraphics.fillRect(0, 14, 96, 1);
		// The two wrapped positions are the ruler boundaries on either side of the current scroll,
		// each marked by a button and a three-pixel-wide tick.
		drawButton(valueToX(0, scroll, true), 12, true);
		drawButton(valueToX(500, scroll, true), 12, true);
		int lineX = valueToX(0, scroll, true) - 1;
		drawTick(lineX++, 13028054, 16777215);
		drawTick(lineX++, 13028054, 16777215);
		drawTick(lineX, 13028054, 16777215);
		int lineX2 = valueToX(500, scroll, true) - 1;
		drawTick(lineX2++, 13028054, 16777215);
		drawTick(lineX2++, 13028054, 16777215);
		drawTick(lineX2, 13028054, 16777215);
		// One boundary spans 500 scroll units, which is 5 metres. The first pass labels the upper
		// boundary and the second pass labels the lower one; for example, scroll 1200 gives metres
		// 12 and draws 15 at x 109 and 10 at x -34.
		final int metres = scroll / 100;
		final int remainder = metres % 5;
		// This limit keeps the labels at 100 or less, since metres 95 gives a top label of 100.
		if (metres < 96) {
			int tens = (metres - remainder + 5) / 10;
			int ones = (metres - remainder + 5) % 10;
			int labelX = valueToX(0, scroll, true);
			for (int i = 0; i < 2; i++) {
				drawSprite(89, labelX, 23, 33, 0);
				drawSprite(90 + tens, labelX, 16, 40, 0);
				drawSprite(90 + ones, labelX, 16, 36, 0);
				tens = (metres - remainder) / 10;
				ones = (metres - remainder) % 10;
				labelX = valueToX(500, scroll, true);
			}
		}
		// Shows marks for completed columns only, all six when bonus2 is positive, and one more
		// when boosting so the current column is included.
		int markCount = activeColumn;
		if (bonus2 > 0) {
			markCount = 6;
		} else if (boosting) {
			markCount = activeColumn + 1;
		}
		for (int i = 0; i < markCount; i++) {
			int result = slots[i].result;
			// A stored best time replaces a lower result for columns up to the active one. Once
			// activeColumn has reached filledSlots, this covers only earlier columns, plus the
			// active one while boosting.
			if ((i <= activeColumn && activeColumn < filledSlots || (i < activeColumn || i == activeColumn && boosting) && activeColumn >= filledSlots) && result < bestTimes[i]) {
				result = bestTimes[i];
			}
			if (mode != 3 || screenId != 4) {
				final int markX = valueToX(result, scroll, false);
				screenGraphics.setColor(16777215);
				// Each column's mark stands 3 pixels taller than the previous one (7, 10, 13 ...),
				// so nearby marks can still be told apart.
				screenGraphics.drawLine(markX, 24, markX, 24 - (7 + i * 3));
				drawSprite(14 + slots[i].icon, markX + 1, 24 - (7 + i * 3), 20, 0);
				drawTick(markX, 8901888, 12839552);
			}
		}
		drawTick(valueToX(bestDistance, scroll, false), 11875640, 15352643);
		screenGraphics.setColor(13028054);
		screenGraphics.fillRect(0, 24, 96, 3);
	}

	public static final void drawLabelBox() {
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(34, 17, 48, 31);
		screenGraphics.setColor(0);
		screenGraphics.drawRect(34, 17, 48, 31);
		drawSprite(126, 42, 47, 20, 0);
	}

	/**
	 * Draws nothing until hundreds exceeds 50. After that, a non-negative ammo count takes
	 * priority over charging.
	 */
	public static final void drawBonusPanel() {
		if (hundreds <= 50) {
			return;
		}
		if (ammo >= 0) {
			drawSprite(123, 0, 65, 36, 0);
			drawLabelBox();
			for (int i = 0; i < 5; i++) {
				if (i < ammo) {
					int shake;
					// Filled icons shake more toward the right: shake is 1, 1, 3, 4 and 6 for
					// icons 0 to 4, and the random offset is taken mod 2*shake and then shifted by
					// -shake.
					if ((shake = i * 8 / 5) < 1) {
						shake = 1;
					}
					drawSprite(125, 34 + 8 * i + 4, 25 + (randomNonNegative() % (shake * 2) - shake), 20, 0);
				} else {
					drawSprite(124, 34 + 8 * i + 4, 25, 20, 0);
				}
			}
			return;
		}
		if (charging) {
			drawSprite(122, 0, 65, 36, 0);
			drawLabelBox();
			screenGraphics.setColor(0);
			drawSprite(129, 58, 32, 3, 0);
			return;
		}
		drawSprite(122, 0, 65, 36, 0);
	}

	/**
	 * Piecewise linear: values 4000..8200 map to bar 0..200, and each 474 units above 8200 adds
	 * 50. For example, 6100 maps to 100 and 8674 maps to 250.
	 */
	public static final int valueToBar(final int value) {
		int bar;
		if (value < 8200) {
			bar = (value - 4000) * 200 / 4200;
		} else {
			bar = 200 + (value - 8200) * 50 / 474;
		}
		return bar;
	}

	/**
	 * Inverts valueToBar, and the random remainder picks a value inside the bar's step. For
	 * example, bar 100 gives 6100 plus up to 20 more, which valueToBar maps back to 100.
	 */
	public static final int barToValue(final int bar) {
		if (bar >= 200) {
			return ((bar - 200) * 474 + randomNonNegative() % 474) / 50 + 8200;
		}
		return (bar * 4200 + randomNonNegative() % 4200) / 200 + 4000;
	}

	// draws a bent line segment by segment, ending in an arrow head
	public static final void drawArrow(final int segment, final int x, final int y, final int angle, final int bend, final int bendStep, final boolean thin) {
		// Angles are in 1/256 degree, so 92160 is 360*256. Calls with segment 0 to 6 recurse, so a
		// call starting at segment 0 draws eight segments. Each step adds bendStep to the
		// accumulated bend, so the curve tightens or loosens steadily.
		screenGraphics.setColor(0);
		int length = 4;
		if (thin) {
			length = 3;
		}
		final int dx = sinTable[((angle >> 8) + 90) % 360] * length >> 14;
		final int dy = sinTable[(angle >> 8) % 360] * length >> 14;
		screenGraphics.drawLine(x, y, x + dx, y + dy);
		final int endX = x + dx;
		final int endY = y + dy;
		if (segment <= 6) {
			final int nextBend = bend + bendStep;
			drawArrow(segment + 1, endX, endY, ((angle + nextBend) % 92160 + 92160) % 92160, nextBend, bendStep, thin);
			return;
		}
		// The head corners lie 4 pixels from the tip along angle+45 and angle-45 degrees, and the
		// base line between them closes the triangle.
		final int leftX = sinTable[((angle >> 8) + 135) % 360] * 4 >> 14;
		final int leftY = sinTable[((angle >> 8) + 45) % 360] * 4 >> 14;
		final int rightX = sinTable[((angle >> 8) + 45) % 360] * 4 >> 14;
		final int rightY = sinTable[((angle >> 8) + 315) % 360] * 4 >> 14;
		screenGraphics.drawLine(endX, endY, endX + leftX, endY + leftY);
		screenGraphics.drawLine(endX, endY, endX + rightX, endY + rightY);
		screenGraphics.drawLine(endX + leftX, endY + leftY, endX + rightX, endY + rightY);
		// The full-width arrow thickens only the base, by repeating it one pixel right and one
		// pixel down.
		if (!thin) {
			screenGraphics.drawLine(endX + leftX + 1, endY + leftY, endX + rightX + 1, endY + rightY);
			screenGraphics.drawLine(endX + leftX, endY + leftY + 1, endX + rightX, endY + rightY + 1);
		}
	}

	public static final void allocate() {
		loadSlots(4);
		barrelAngles = loadIntArray(0, 0, 20, null);
		randomOffsets = new int[5];
	}

	public static final void release() {
		freeSlots(4);
		randomOffsets = null;
		barrelAngles = null;
	}

	/**
	 * Every randomOffsets entry is set to -1, which marks that press as not yet taken; handleKey2
	 * accepts a press only while its slot still holds -1.
	 */
	public static final void resetRound(final boolean restart) {
		if (restart) {
			prepareRound(0, true);
		}
		difficulty = 1;
		elapsed2 = 0;
		angleDeg = sinTable[210] * 1800 / 65536 + 900;
		force = sinTable[135] * 2400 / 65536 / 2;
		elapsed = 0;
		countdown = 0;
		accel = -1;
		difficultyOffset = -1;
		deadline = -1;
		balanceTarget = 0;
		baseY = 50000;
		ballY = 0;
		state = 27;
		for (int i = 0; i < 5; i++) {
			randomOffsets[i] = -1;
		}
	}

	/**
	 * Aim mark for press k: 360 + 390k, in the same units as angleDeg>>2.
	 */
	public static final int aimToPixel(final int turn) {
		return turn * 390 + 360;
	}

	public static final int aimToDegrees(final int angle) {
		return 180 - angle * 30 / 380;
	}

	/**
	 * elapsed2 follows half the absolute force, but any value above 480 is replaced with 960.
	 */
	public static final void updateAim() {
		elapsed2 = absValue(force) >> 1;
		if (elapsed2 > 480) {
			elapsed2 = 960;
		}
		aimX = aimToPixel(countdown);
		aimY = aimToDegrees(angleDeg >> 2);
	}

	public static final void updateState2() {
		if (screenId == 14) {
			if (demoMode) {
				// In demo mode, each remaining column from filledSlots to 5 gets a value from its
				// slot strength plus up to 19 random bar steps. It is stored in columnOffsets, and
				// then play restarts from the first unfilled column.
				for (int column = filledSlots; column < 6; column++) {
					final int value = barToValue(slots[column].strength + randomNonNegative() % 20);
					activeColumn = column;
					columnOffsets[column] = value;
					setBarValue(value, valueToBar(value));
				}
				activeColumn = filledSlots;
				startRound(columnOffsets[activeColumn]);
				demoMode = false;
			}
			updatePhase();
			if (aimLocked) {
				centerX = nextTarget;
				message = formatMessage(centerX, false);
				setBarValue(centerX, valueToBar(centerX));
				// After the sixth column (index 5) completes, the sequence moves to screen 13
				// instead of starting another round.
				if (++activeColumn == 6) {
					switchScreen(13);
					return;
				}
				startRound(columnOffsets[activeColumn]);
			}
			return;
		}
		// Only phases 2 and 3 let force drive angleDeg, scaled by frameStep>>8.
		if (difficulty == 2 || difficulty == 3) {
			angleDeg += force * frameStep >> 8;
		}
		updateScroll();
		switch (difficulty) {
			case 1:
				if (elapsed > 2000) {
					elapsed = 0;
					difficulty = 2;
					return;
				}
				// During the 2000-unit intro, elapsed2 follows a sine and is weighted more toward
				// 121 as elapsed grows. angleDeg sweeps through sine entries 170 to 349, so the
				// aim starts moving before the presses begin.
				elapsed2 = sinTable[elapsed * 135 / 2000 % 360] * 2400 / 65536;
				elapsed2 = (elapsed2 * (2000 - elapsed) + 121 * elapsed) / 2000;
				angleDeg = sinTable[(elapsed * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
				updateAim();
				break;
			case 2:
				// Each press window spans 380 units of angleDeg>>2 starting at 180, so countdown
				// reaches 5 once the last window has passed.
				countdown = ((angleDeg >> 2) - 180) / 380;
				if (countdown >= 5) {
					// A missing or non-positive score on the fifth press (-1 if it was never
					// pressed) sends the round to failure phase 4. There cooldown records elapsed,
					// which has just been reset to 0.
					if (randomOffsets[4] <= 0) {
						difficulty = 4;
						elapsed = 0;
						cooldown = elapsed;
						setBarValue(0, 0);
						playSound(26, 128, 1);
						vibrate(1);
					} else {
						difficulty = 3;
						elapsed = 0;
						updateScoreWeight();
						playSound(19, 128, 1);
					}
					elapsed = 0;
				}
				updateAim();
				break;
			case 3:
				if (elapsed > 500) {
					elapsed = 0;
					difficulty = 5;
					prepareRound(centerX, false);
				}
				break;
			case 4:
				// The failure state waits 2000 units past cooldown before leaving screen 4.
				if (screenId == 4 && elapsed > cooldown + 2000) {
					switchScreen(5);
				}
				break;
			case 5:
				updatePhase();
				if (aimLocked) {
					centerX = nextTarget;
					message = formatMessage(centerX, false);
					setBarValue(centerX, valueToBar(centerX));
					switchScreen(5);
				}
				break;
			default:
				break;
		}
		state = 27;
	}

	public static final void paintState() {
		if (screenId == 14) {
			drawRaceFrame();
			screenGraphics.setColor(16777215);
			drawText(1024, slots[activeColumn].name, 48, 33, 33);
			return;
		}
		if (screenId == 3) {
			updateScroll();
		}
		switch (difficulty) {
			case 1:
			case 2:
				drawSky(state);
				drawCannon((angleDeg >> 2) + 180);
				if (screenId != 3) {
					drawSlotReels();
				}
				if (screenId != 3 && 1 == difficulty) {
					int fadeTime;
					if ((fadeTime = elapsed) > 1000) {
						fadeTime = 1000;
					}
					// (char)-1 is 65535, so the value fades linearly from 65535 to 0 over 1000
					// units; for example, fadeTime 500 gives 32768.
					drawStatBar(0, (char) -1 - fadeTime * (char) -1 / 1000, true);
				} else if (screenId != 3) {
					drawStatBar(0, 0, true);
				}
				return;
			case 3:
				drawSky(state);
				drawCannon((angleDeg >> 2) + 180);
				drawSlotReels();
				drawStatBar(0, 0, true);
				return;
			case 4:
				drawSky(state);
				drawCannon((angleDeg >> 2) + 180);
				if (screenId == 4) {
					drawFrame();
				}
				return;
			case 5:
				drawRaceFrame();
				break;
			default:
				break;
		}
	}

	public static final void handleKey2(final int key) {
		switch (difficulty) {
			case 2:
				if (keyMatches(key, 131083) && countdown < 5 && randomOffsets[countdown] == -1) {
					deadline = countdown;
					accel = angleDeg >> 2;
					difficultyOffset = aimY;
					// the closer the press is to the aim mark, the higher the score
					final int score = 360 - absValue(aimX - accel);
					randomOffsets[countdown] = score;
					force += score * 60 / 180;
					// balanceTarget counts the presses that reached speed tier 4; drawSky checks
					// it before drawing the alternate tile row.
					balanceTarget += speedTier(score) == 4 ? 1 : 0;
					int pitch;
					// The sound id rises with force, from 10 up to 17 at most.
					if ((pitch = force >> 7) > 7) {
						pitch = 7;
					}
					playSound(10 + pitch, 128, 1);
					if (speedTier(randomOffsets[countdown]) < 3) {
						if (speedTier(randomOffsets[countdown]) == 0) {
							vibrate(1);
						} else {
							vibrate(1);
						}
					}
				}
				return;
			case 5:
				releaseThrottle(key);
				break;
			default:
				break;
		}
	}

	/**
	 * On screen 3, elapsed is capped at 3500 and fed to lerp for each camera axis. The end values
	 * of those lerp calls match the plain values set below for every other screen.
	 */
	public static final void updateScroll() {
		if (screenId == 3) {
			int time;
			if ((time = elapsed) > 3500) {
				time = 3500;
			}
			camX = 1844 - (angleDeg >> 4) + (sinTable[lerp(180, 0, time, 3500)] * 922 >> 13);
			camY = lerp(2766, -1596 + (angleDeg >> 5), time, 3500);
			camZ = 97792 - (angleDeg >> 2) + lerp(2880, 0, time, 3500);
			return;
		}
		camX = 1844 - (angleDeg >> 4);
		camY = -1596 + (angleDeg >> 5);
		camZ = 97792 - (angleDeg >> 2);
	}

	/**
	 * Negates the result for even seeds, so neighbouring seeds tend to fall on opposite sides. For
	 * example, seed 4 gives a value between -min and -(max-1) when noise is non-negative.
	 */
	public static final int randomInRange(final int seed, final int min, final int max) {
		final int value = noise(seed) % (max - min) + min;
		if ((seed & 1) == 0) {
			return -value;
		}
		return value;
	}

	public static final void drawSky(final int frame) {
		// Each projectToScreen call leaves its result in projectedX and projectedY in 8.8 fixed
		// point, so the >>8 gives a pixel row. The depths 1584, 22128 and 434 give the ground
		// edge, the horizon and the standing row.
		projectToScreen(0, 0, 1584);
		final int groundY = projectedY >> 8;
		projectToScreen(0, 0, 22128);
		final int horizon = projectedY >> 8;
		projectToScreen(0, 0, 434);
		final int standY = projectedY >> 8;
		projectToScreen(0, 0, 913);
		final int skyHeight = horizon;
		screenGraphics.setColor(7852031);
		screenGraphics.fillRect(0, 0, 96, skyHeight);
		screenGraphics.setColor(8901888);
		screenGraphics.fillRect(0, horizon, 96, groundY - horizon);
		screenGraphics.setColor(8421504);
		screenGraphics.fillRect(0, groundY, 96, 65 - groundY);
		// The alternate tile row appears only in phase 3, after all five presses, when more than
		// two of them reached tier 4.
		if (countdown < 5 || balanceTarget <= 2 || difficulty != 3) {
			drawTileRow(0, skyHeight, horizonY + 1, false);
		} else {
			drawTileRow(0, skyHeight, horizonY + 1, true);
		}
		for (int i = 0; i < 3; i++) {
			// baseY is adjusted once per object, three times per call. It rises by 6*frameStep up
			// to 50000 after the presses and falls by frameStep down to 16383 otherwise.
			if (difficulty == 2 && countdown >= 5 || difficulty == 3) {
				baseY += frameStep * 6;
				if (baseY > 50000) {
					baseY = 50000;
				}
			} else if (screenId == 3 && elapsed > 3500 || screenId != 3 && difficulty == 1 || difficulty == 2) {
				baseY -= frameStep;
				if (baseY < 16383) {
					baseY = 16383;
				}
			}
			// baseY scales the horizontal spread about the centre: 32768 keeps the random offset
			// as it is, 50000 widens it by about half, and 16383 halves it.
			projectToScreen(randomInRange(i + lives, 2000, 7000) * baseY >> 15, 0, (noise(i + 532) & 3) + 10000);
			drawSprite(119, projectedX >> 8, projectedY >> 8, 33, 0);
		}
		final int spriteY = standY;
		drawSprite(60, 48, spriteY, 40, 0);
		drawSprite(60, 48, spriteY, 36, 4);
		drawSprite(60, 48, spriteY, 24, 5);
		drawSprite(60, 48, spriteY, 20, 2);
	}

	public static final void drawCannon(final int angle) {
		projectToScreen(0, 0, 434);
		final int groundY = projectedY >> 8;
		// Nothing is drawn when camY lies below the projected standing row.
		if (camY > groundY) {
			return;
		}
		int wireOffset = 0;
		int frame;
		int headX;
		int headY;
		if (screenId == 3) {
			frame = 59;
			updateSwing(0, 0);
			headX = swingX;
			headY = swingY;
			wireOffset = 5;
		} else if (difficulty == 3) {
			// In phase 3 the frame depends on how far angle is past 1800, one frame per 240 units,
			// and it never exceeds 4.
			if ((frame = 4 + (angle - 1800) / 4 / 60) > 4) {
				frame = 4;
			}
			headX = lerp(swingX + 13, 64, elapsed, 500);
			headY = lerp(swingY, -66, elapsed, 500);
		} else {
			updateSwing(angle, elapsed2);
			headX = swingX;
			headY = swingY;
			// Picks one of four frames from the absolute angle plus 270; for example, angle 180
			// gives 450 mod 360 = 90 and then frame 1. The frame also selects the wire offset from
			// barrelAngles.
			frame = (absValue(angle) + 270) % 360 * 4 / 8 / 45 % 4;
			wireOffset = barrelAngles[frame];
		}
		final int shift = carX * 96 >> 14;
		int bodyY = groundY + 0;
		int bodyX = 48 - shift - 9;
		int offsetX = 0;
		int offsetY = 0;
		if (screenId == 3) {
			bodyX = 43;
			bodyY = groundY + 3;
		} else if (difficulty == 4) {
			// In the failure phase angleDeg keeps advancing at a force of at least 600.
			if (force < 600) {
				angleDeg += 600 * frameStep >> 8;
			} else {
				angleDeg += force * frameStep >> 8;
			}
			int fallTime;
			if (screenId == 4) {
				fallTime = elapsed - cooldown;
			} else {
				// Off screen 4 the fall starts 2000 units in, so the body is already two thirds of
				// the way down.
				fallTime = 2000 + elapsed;
			}
			if (fallTime > 3000) {
				fallTime = 3000;
			}
			// The body and head slide 192 pixels left over 3000 units. The head and the shared
			// offsets finish their part within the first 1000.
			bodyX = lerp(bodyX, bodyX - 192, fallTime, 3000);
			bodyY = lerp(bodyY, bodyY + 65, fallTime, 3000);
			headY = lerp(headY, headY + 130, fallTime, 3000);
			headX = lerp(headX, headX - 192, fallTime > 1000 ? 1000 : fallTime, 1000);
			offsetX = lerp(0, -96, fallTime > 1000 ? 1000 : fallTime, 1000);
			offsetY = lerp(0, -130, fallTime > 1000 ? 1000 : fallTime, 1000);
		}
		// When crashed3 is set, the head and wire are drawn before the body so the body covers
		// them; otherwise they are drawn after it, further down.
		if (crashed3 && difficulty != 3) {
			drawSprite(59, offsetX + headX, offsetY + headY, 3, 0);
			screenGraphics.setColor(0);
			screenGraphics.drawLine(offsetX + bodyX + wireOffset, offsetY + bodyY - 15, offsetX + headX, offsetY + headY);
		}
		if (difficulty == 3) {
			drawSprite(59, offsetX + headX, offsetY + headY, 3, 0);
			screenGraphics.setColor(0);
			// Both bends and the arrow angle come from noise on alarmTime shifted right, so the
			// arrow shape changes only every 32 or 16 units of alarmTime.
			final int bend = noise(alarmTime >> 5) % 500 - 250;
			final int bendStep = noise((alarmTime + 1000 >> 5) + 100) % 500 - 250;
			drawArrow(0, offsetX + headX, offsetY + headY, 90 + noise(alarmTime + 2341 >> 4) % 10 << 8, bend, bendStep, true);
		}
		if (screenId == 3) {
			drawSprite(121, bodyX + 5 - 7, bodyY - 2, 6, 0);
		} else {
			drawSprite(121, bodyX + 9 - 7, bodyY, 6, 0);
		}
		drawSprite(61 + frame, bodyX, bodyY, 36, 0);
		if (!crashed3 && difficulty != 3) {
			screenGraphics.setColor(0);
			screenGraphics.drawLine(offsetX + bodyX + wireOffset, offsetY + bodyY - 15, offsetX + headX, offsetY + headY);
			drawSprite(59, offsetX + headX, offsetY + headY, 3, 0);
		}
	}

}
