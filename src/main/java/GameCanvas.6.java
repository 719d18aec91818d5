/*
 * Runs two timed sequences and draws them on a 96-pixel-wide canvas: a podium ceremony and the
 * phases of one attempt. In both, a clock field gains frameStep on each update and the current
 * time window decides what is drawn. For the ceremony, updateStage sets the camera and each
 * winner's jump height and layer. renderFrame2 then projects the podium and draws road, blocks,
 * winners and name banners from those values. For an attempt, updatePhase moves attemptPhase from
 * run-up (0) to flight (1) to done (2), drawRaceFrame draws whichever phase is current, and
 * releaseThrottle lets a key press add a timing bonus or skip ahead.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static short[][] frameData;
	public static boolean demoMode = false;
	public static short[][] spriteData = new short[142][];
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static int gameTime;
	public static int idleTime;
	public static byte[] resourceData;
	public static boolean soundOn;
	public static boolean lightsOn = true;
	public static long startTime = 0L;
	public static String[] labels = new String[98];
	public static Graphics screenGraphics;
	public static boolean needsRedraw = false;
	public static DataOutputStream recordStream;
	public static boolean keyLocked;
	public static boolean inMenu;
	public static int[] eventScores = new int[6];
	public static int[] keyBuffer = new int[8];
	public static String formatBuffer;
	public static int[] highScores;
	public static int level;
	public static int[] randomValues = new int[100];
	public static int menuIndex;
	public static String statusText;
	public static boolean ready;
	public static int frameStep;
	public static int screenId;
	public static int mode;
	public static int horizonY;
	public static Competitor[] slots;
	public static boolean soundReady;
	public static int backgroundId;
	public static int bestDistance;
	public static boolean vibraOn;
	public static int difficulty2;
	public static int keyCode;
	public static int pendingAction;
	/**
	 * Indexed by whole degrees 0..359; the ease and arc maths below assume its peak is 16384,
	 * which is what makes them land exactly on their end values.
	 */
	public static short[] sinTable;
	public static int[] activeTrack;
	public static boolean celebrating;
	public static boolean podiumShown;
	public static boolean paused;
	public static int ceremonyTime;
	public static int centerOffsetX;
	public static int centerJump;
	public static int centerLayer;
	public static int centerSprite;
	public static int leftOffsetX;
	public static int leftJump;
	public static int leftLayer;
	public static int leftSprite;
	public static int rightOffsetX;
	public static int rightJump;
	public static int rightLayer;
	public static int rightSprite;
	/**
	 * A value below zero hides the curtain; drawRoad lowers the curtain sprites by this many
	 * pixels.
	 */
	public static int curtainOffset;
	public static int podiumX;
	public static int podiumY;
	public static int firstPlace;
	public static int secondPlace;
	public static int thirdPlace;
	public static int[] trackDepths;
	public static int randomSeed;
	public static int cosAngle;
	public static int sinAngle;
	public static int lastCamX;
	public static int lastCamY;
	public static int lastCamZ;
	public static int lastAngle;
	public static int camX;
	public static int camY;
	public static int camZ;
	public static int camAngle;
	public static int projX;
	public static int projY;
	public static int projPixelX;
	public static int projPixelY;
	public static int pointCount;
	public static int attemptPhase;
	public static int hundreds;
	public static int phaseTime;
	public static int counter;
	public static int lastResult;
	public static int result;
	public static int prevScore;
	public static boolean boosting;
	public static boolean attemptDone;
	public static int cueCount;
	public static boolean charging;
	public static int timingBonus;

	/**
	 * Once these arrays are null, drawRoad and projectPoints fail until they are assigned again.
	 */
	public static final void releaseBuffers() {
		releaseResource(9);
		activeTrack = null;
		trackDepths = null;
	}

	// Advances the podium ceremony: camera move, then the three winners jump in turn.
	public static final void updateStage() {
		// All podium state is reset on every call and then rebuilt from ceremonyTime alone, so the
		// timeline can be entered at any point and still give a consistent pose.
		ceremonyTime += frameStep;
		camX = 0;
		camY = 2304;
		camZ = 2304;
		camAngle = 3328;
		rightOffsetX = 0;
		leftOffsetX = 0;
		centerOffsetX = 0;
		rightJump = 0;
		leftJump = 0;
		centerJump = 0;
		rightLayer = 1;
		leftLayer = 1;
		centerLayer = 1;
		rightSprite = 136;
		leftSprite = 136;
		centerSprite = 136;
		curtainOffset = -1;
		if (ceremonyTime < 1000) {
			camX = 0;
			camY = 1536;
			camZ = 2304;
			camAngle = 3328;
			curtainOffset = 13;
			return;
		}
		if (ceremonyTime < 3000) {
			// progress runs 0..1024 across the 2000 ms window; for example, 2000 ms gives 512.
			int progress = (ceremonyTime - 1000 << 10) / 2000;
			// The shift binds after the subtraction. The angle sweeps 90..270 degrees, so ease
			// rises smoothly from 0 to 1024, and camY ends on the 2304 that the later windows use.
			int ease = 32768 - (sinTable[((progress * 180 >> 10) + 90) % 360] + 16384) >> 5;
			camX = 0;
			camY = 1536 + (ease * 768 >> 10);
			camZ = 2304;
			camAngle = 3328;
			// At ease 512 this is 0, and beyond that it goes negative, so the curtain is gone by
			// the middle of the camera move.
			curtainOffset = 13 - (ease * 13 >> 9);
			return;
		}
		if (ceremonyTime < 5000) {
			if (!podiumShown) {
				// podiumShown makes this projection run only once in the window.
				projectToScreen(0, 0, 6864);
				podiumShown = true;
			}
			return;
		}
		if (ceremonyTime < 8000) {
			int t = ceremonyTime - 5000;
			if (t >= 200) {
				if (t < 1200) {
					// The multiply and divide by 1000 cancel, so the jump takes the 1000 ms from
					// t=200 to t=1200. At t>700 the winner switches to the front layer and is
					// drawn over the block.
					rightJump = interpolateCurve((t - 200) * 1000 / 1000, 0, 15, 1);
					if (t > 700) {
						rightLayer = 0;
					}
				} else {
					// Landing heights 1, 4 and 7 match the third, second and first block tops.
					rightJump = 1;
					rightLayer = 0;
				}
			}
			return;
		}
		if (ceremonyTime < 11000) {
			rightJump = 1;
			rightLayer = 0;
			int t = ceremonyTime - 8000;
			if (t >= 200) {
				if (t < 1200) {
					leftJump = interpolateCurve((t - 200) * 1000 / 1000, 0, 18, 4);
					if (t > 700) {
						leftLayer = 0;
					}
				} else {
					leftJump = 4;
					leftLayer = 0;
				}
			}
			return;
		}
		if (ceremonyTime < 14000) {
			rightJump = 1;
			rightLayer = 0;
			leftJump = 4;
			leftLayer = 0;
			int t = ceremonyTime - 11000;
			if (t >= 200) {
				if (t < 1200) {
					centerJump = interpolateCurve((t - 200) * 1000 / 1000, 0, 21, 7);
					if (t > 700) {
						centerLayer = 0;
					}
				} else {
					centerJump = 7;
					centerLayer = 0;
				}
			}
			return;
		}
		rightJump = 1;
		rightLayer = 0;
		leftJump = 4;
		leftLayer = 0;
		centerJump = 7;
		centerLayer = 0;
		if (ceremonyTime < 17000) {
			return;
		}
		if (ceremonyTime >= 17400) {
			if (!celebrating) {
				celebrating = true;
			}
			// the winner keeps hopping periodically
			if ((ceremonyTime - 17400) % 1930 > 930) {
				centerJump = 7 + interpolateCurve((ceremonyTime - 17400) % 1930 - 930, 0, 14, 0);
			}
			if (ceremonyTime > 32000) {
				setScreen(11);
			}
		}
	}

	public static final void renderFrame2() {
		updateStage();
		// The projected podium point is kept in 8.8 fixed point, so a shift by 8 gives whole
		// pixels.
		projectToScreen(0, 0, 6400);
		podiumX = projX >> 8;
		podiumY = projY >> 8;
		drawRoad();
		// The condition reduces to ceremonyTime >= 5000. Each winner's name banner shows for the
		// first 2600 ms of that winner's 3000 ms window, in the same order as the jumps.
		if (ceremonyTime >= 1000 && ceremonyTime >= 3000 && ceremonyTime >= 5000) {
			if (ceremonyTime < 8000) {
				if (ceremonyTime - 5000 < 2600) {
					String[] parts = {"3", slots[thirdPlace].name};
					drawListRow(formatText(labels[58], parts), 8355711, 14 + slots[thirdPlace].flag, slots[thirdPlace].textOffset, null, 0);
					drawMessageBox((fontHeight(0) * 3 >> 1) * 2 + 3, false);
				}
				return;
			}
			if (ceremonyTime < 11000) {
				if (ceremonyTime - 8000 < 2600) {
					String[] parts = {"2", slots[secondPlace].name};
					drawListRow(formatText(labels[58], parts), 8355711, 14 + slots[secondPlace].flag, slots[secondPlace].textOffset, null, 0);
					drawMessageBox((fontHeight(0) * 3 >> 1) * 2 + 3, false);
				}
				return;
			}
			if (ceremonyTime < 14000 && ceremonyTime - 11000 < 2600) {
				String[] parts = {"1", slots[firstPlace].name};
				drawListRow(formatText(labels[58], parts), 8355711, 14 + slots[firstPlace].flag, slots[firstPlace].textOffset, null, 0);
				drawMessageBox((fontHeight(0) * 3 >> 1) * 2 + 3, false);
			}
		}
	}

	public static final void drawRoad() {
		projectPoints(trackDepths, activeTrack);
		screenGraphics.setColor(0);
		// Clears the 65 rows above the horizon row, which projectPoints stores in the upper 16
		// bits of activeTrack[0].
		screenGraphics.fillRect(0, (activeTrack[0] >> 16) - 65, 96, 65);
		drawSky();
		projectToScreen(0, 0, 23552);
		// If the horizon row is at or above the top edge, the far tile row is not drawn.
		if (activeTrack[0] >> 16 > 0) {
			drawTileRow(projX >> 8, (activeTrack[0] >> 16) + 1, horizonY + 1, true);
		}
		// The order of these three calls gives the layering: winners behind the blocks, then the
		// blocks, then winners in front.
		drawGearIcons(1);
		drawCarMarkers();
		drawGearIcons(0);
		projectToScreen(0, 0, 5248);
		drawPillar(-9, projY >> 8, false);
		drawPillar(105, projY >> 8, false);
		if (curtainOffset >= 0) {
			// Sprites spaced 25 px apart from x=-8 span the whole 96 px width.
			for (int x = -8; x < 96; x += 25) {
				drawSprite(118, x, 65 - curtainOffset, 20, 0);
			}
		}
	}

	// Draws the winners standing on the podium; pass 1 is behind the blocks, pass 0 in front.
	public static final void drawGearIcons(int pass) {
		//Second place
		if (leftLayer == pass) {
			if (pass == 0) {
				// This sprite goes 2 px above each block top (6, 9 and 3 px high), so it is only
				// drawn once the winner stands in front.
				drawSprite(141, podiumX - 18, podiumY - 2 - 6 - 2, 3, 0);
			}
			drawSprite(leftSprite, podiumX - 18 + leftOffsetX, podiumY - 2 - 3 - leftJump, 33, 0);
		}
		//First place
		if (centerLayer == pass) {
			if (pass == 0) {
				drawSprite(141, podiumX, podiumY - 2 - 9 - 2, 3, 0);
			}
			drawSprite(centerSprite, podiumX + centerOffsetX, podiumY - 2 - 3 - centerJump, 33, 0);
		}
		//Third place
		if (rightLayer == pass) {
			if (pass == 0) {
				drawSprite(141, podiumX + 18, podiumY - 2 - 3 - 2, 3, 0);
			}
			drawSprite(rightSprite, podiumX + 18 + rightOffsetX, podiumY - 2 - 3 - rightJump, 33, 0);
		}
	}

	public static final void drawCarMarkers() {
		//Second place block
		drawSprite(138, podiumX - 18 - 9, podiumY - 2, 20, 0);
		drawSprite(139, podiumX - 18 - 9, podiumY - 2 - 3, 20, 0);
		drawSprite(139, podiumX - 18 - 9, podiumY - 2 - 6, 20, 0);
		drawSprite(140, podiumX - 18 - 9, podiumY - 2 - 6 - 4, 20, 0);
		drawSprite(14 + slots[secondPlace].flag, podiumX - 18, podiumY - 2 - 6 + 1, 17, 0);
		//First place block
		drawSprite(138, podiumX - 9, podiumY - 2, 20, 0);
		drawSprite(139, podiumX - 9, podiumY - 2 - 3, 20, 0);
		drawSprite(139, podiumX - 9, podiumY - 2 - 6, 20, 0);
		drawSprite(139, podiumX - 9, podiumY - 2 - 9, 20, 0);
		drawSprite(140, podiumX - 9, podiumY - 2 - 9 - 4, 20, 0);
		drawSprite(14 + slots[firstPlace].flag, podiumX, podiumY - 2 - 9 + 1, 17, 0);
		//Third place block
		drawSprite(138, podiumX - 9 + 18, podiumY - 2, 20, 0);
		drawSprite(139, podiumX - 9 + 18, podiumY - 2 - 3, 20, 0);
		drawSprite(140, podiumX - 9 + 18, podiumY - 2 - 3 - 4, 20, 0);
		drawSprite(14 + slots[thirdPlace].flag, podiumX + 18, podiumY - 2 - 3 + 1, 17, 0);
	}

	// Height of a jump at time t (0..1000) with the given peak, ending at the given height.
	public static final int interpolateCurve(int t, int base, int peak, int end) {
		// Algebra on the formula gives 0 at t=0 and exactly end at t=1000. The square-root term
		// shapes the parabola so that its highest point comes out at peak.
		int i5 = peak * peak - peak * end;
		int i6 = intSqrt(i5 << 8);
		return (((end - 2 * peak << 8) - 2 * i6) * (t * t / 1000) + 2 * ((peak << 8) + i6) * t) / 1000 >> 8;
	}

	public static final void projectPoints(int[] pt, int[] out) {
		updateCameraMatrix();
		// The rotated values come out 16 times the world scale, so the camera position is shifted
		// by 4 to match before being added and subtracted.
		int camYs = camY << 4;
		int camZs = camZ << 4;
		int relY = -camY;
		// Only the first pointCount depths are read, and only the even slots of out are written.
		for (int i = 0; i < pointCount; i++) {
			int relZ = pt[i] - camZ;
			int y = (relY * cosAngle + relZ * sinAngle >> 8) + camYs;
			int depth = (-relY * sinAngle + relZ * cosAngle >> 8) + camZs;
			if (depth - camZs >> 6 > 0) {
				// The result is a screen row in 16.16 fixed point: 2162688 is row 33 (the view
				// centre) and 65 is the focal scale.
				out[i * 2] = 2162688 - (y - camYs << 10) / (depth - camZs >> 6) * 65;
			} else {
				// Points at or behind the camera go to row 130, below the screen.
				out[i * 2] = 8519680;
			}
		}
	}

	public static final void projectToScreen(int xPt, int yPt, int zPt) {
		updateCameraMatrix();
		int camXs = camX << 4;
		int eyeY = camY << 4;
		int eyeZ = camZ << 4;
		int relY = yPt - camY;
		int relZ = zPt - camZ;
		int projXs = xPt << 4;
		int projYs = (relY * cosAngle + relZ * sinAngle >> 8) + eyeY;
		int projZs = (-relY * sinAngle + relZ * cosAngle >> 8) + eyeZ;
		if (projZs - eyeZ > 0) {
			// x is not rotated, only offset by the camera. The centre column 48 and row 33 are
			// stored as 8.8 values (12288 and 8448).
			projX = 12288 + (projXs - camXs << 8) / (projZs - eyeZ) * 65;
			projY = 8448 - (projYs - eyeY << 8) / (projZs - eyeZ) * 65;
		} else {
			// Points behind the camera are parked at pixel (192, 130), off the 96 px screen.
			projX = 49152;
			projY = 33280;
		}
		projPixelX = projX >> 8;
		projPixelY = projY >> 8;
	}

	// Recomputes the camera rotation only when the camera has moved.
	public static final void updateCameraMatrix() {
		if (lastCamX != camX || lastCamY != camY || lastCamZ != camZ || lastAngle != camAngle) {
			// camAngle is in degrees times 256, so 3328 gives 13 degrees with frac 0. Adding 360
			// keeps angles down to -360 degrees inside the table.
			int angle = ((camAngle >> 8) + 360) % 360;
			int frac = camAngle & 0xff;
			// Blends the table entries of adjacent whole degrees by the fraction, and the shift by
			// 10 scales the result to the 16x units that the projectors expect.
			cosAngle = sinTable[(angle + 90) % 360] * (256 - frac) + sinTable[(angle + 91) % 360] * frac >> 10;
			sinAngle = sinTable[angle] * (256 - frac) + sinTable[(angle + 1) % 360] * frac >> 10;
			lastCamX = camX;
			lastCamY = camY;
			lastCamZ = camZ;
			lastAngle = camAngle;
		}
	}

	/**
	 * Does not refresh the camera matrix, so cosAngle and sinAngle must already match the camera.
	 * The result is a pixel row, with 130 for points behind the camera.
	 */
	public static final int computeProjectedY(int yPt, int zPt) {
		int relY = yPt - camY;
		int relZ = zPt - camZ;
		int depth = -relY * sinAngle + relZ * cosAngle >> 8;
		if (depth > 0) {
			return 33 - (relY * cosAngle + relZ * sinAngle >> 8) * 65 / depth;
		}
		return 130;
	}

	public static final int computeProjectedX(int xPt, int zPt) {
		// This equals the depth of a point at height 0, so x is projected onto the ground plane.
		int depth = camY * sinAngle + (zPt - camZ) * cosAngle >> 8;
		if (depth > 0) {
			return 12288 + (xPt - camX << 12) / depth * 65 >> 8;
		}
		return 192;
	}

	public static final void drawTick(int type, int cx, int cy, int angleSteps, int flags) {
		int r = 37;
		if (type == 0) {
			r = 74;
		}
		// The horizontal and vertical parts use the same table value, so the line is a diameter of
		// half the radius through (cx, cy).
		int dxEdge = sinTable[(angleSteps + 90) % 360] * r >> 15;
		int dyEdge = sinTable[(angleSteps + 90) % 360] * r >> 15;
		int dxShadow = sinTable[(angleSteps + 180) % 360] * r >> 15;
		int dyShadow = sinTable[(angleSteps + 180) % 360] * r >> 15;
		screenGraphics.setColor(0xDADA6A);
		screenGraphics.drawLine(cx + dxEdge, cy - dxShadow, cx - dyEdge, cy + dyShadow);
		screenGraphics.setColor(0);
		// Draws a black tip over the quarter of the line nearest the (cx+dxEdge) end.
		screenGraphics.drawLine(cx + dxEdge - (dxEdge >> 2), cy - dxShadow + (dxShadow >> 2), cx + dxEdge, cy - dxShadow);
	}

	public static final int calcArcOffset(int start, int end, int currentStep, int totalSteps) {
		// A quarter sine wave stands in for the step, giving an ease-out. Halfway through the
		// steps it reads 45 degrees, which is about 71% of the way from start to end.
		return lerp(start, end, sinTable[currentStep * 90 / totalSteps % 360] * totalSteps >> 14, totalSteps);
	}

	public static final void resetRound(int value, boolean option) {
		// On the first round there is no earlier result, so the previous score is set 1000 below
		// the target.
		if (lastResult > 0) {
			prevScore = lastResult;
		} else {
			prevScore = value - 1000;
		}
		// For example, 5250 gives 52, which drives scaledDuration and the charge condition in
		// updatePhase.
		hundreds = value / 100;
		result = value;
		lastResult = value;
		attemptPhase = 0;
		phaseTime = 0;
		counter = 0;
		attemptDone = false;
		boosting = false;
		timingBonus = -1;
		celebrating = false;
		charging = false;
	}

	public static final void startRound(int value) {
		resetRound(value, false);
		// Skips the run-up, so the attempt starts straight in the flight phase.
		attemptPhase = 1;
	}

	public static final int scaledDuration(int i1) {
		if (difficulty2 == 4) {
			// 92160 is 360 degrees in 8.8 form. The shift by 1 applies to the whole difference, so
			// the rate per hundred depends on leftJump's angle.
			return i1 * (10 - (leftJump - 92160 >> 8) >> 1);
		}
		// For example, 52 hundreds gives a 1560 ms run-up.
		return i1 * 30;
	}

	// Ground shadow whose colour depends on the height above the ground line.
	public static final void drawNeedleBase(int x, int y) {
		// y=49 (the ground row) gives full shade and y=-16 gives none. Values outside that range
		// are clamped.
		int shade = 256 - (49 - y) * 256 / 65;
		if (shade < 0) {
			shade = 0;
		}
		if (shade > 256) {
			shade = 256;
		}
		int color = blendColor(8901888, 6924544, shade);
		screenGraphics.setColor(color);
		screenGraphics.fillArc(x - 3, 49, 6, 3, 0, 360);
	}

	public static final void drawGauge() {
		screenGraphics.setColor(0);
		// The jitter seeds change every 64 ms of gameTime, so the needle shakes in steps instead
		// of on every frame.
		int needle2x = hashSeed(gameTime >> 6) % 200 - 50;
		int needle2y = hashSeed((gameTime + 1000 >> 6) + 1000) % 200 - 50;
		// Subtracts the same hashed delay that updatePhase waits before setting charging, so stepT
		// counts from the start of charging.
		int stepT = phaseTime - hashSeed(randomSeed) % 1000;
		if (stepT < 0) {
			stepT = 0;
		}
		if (stepT > 2300) {
			stepT = 2300;
		}
		int bonus = timingBonus;
		if (bonus < 0) {
			bonus = 0;
		}
		// The largest bonus, 5, gives 12285, which becomes 47 px after the shift, so the needle
		// moves diagonally from (48,33) by up to that much.
		int offset = calcArcOffset(0, bonus * 2457, stepT, 2300) >> 8;
		int needleY = 33 - offset;
		int needleX = 48 + offset;
		// The needle turns 90 degrees over the run-up, starting at 135 degrees.
		drawArrow(0, needleX, needleY, (phaseTime * 90 / scaledDuration(hundreds) + 45 + 90) % 360 << 8, needle2x, needle2y, false);
		drawSprite(59, needleX, needleY, 3, 0);
	}

	public static final void drawSpeedometer(int x1, int y1) {
		screenGraphics.setColor(0);
		drawNeedleBase(x1, y1);
		if (boosting) {
			// t counts from the end of the boost delay that updatePhase uses: half the flight time
			// plus 500 ms.
			int t = phaseTime - (screenId == 14 ? 1500 : 3000) - 500;
			// Starts at the same 225 degrees as the idle angle (57600 = 225 in 8.8) and turns 135
			// degrees per second.
			int angle = 225 + t * 135 / 1000;
			// The jitter shrinks linearly to zero over the first 1000 ms of the boost.
			int wobbleX = lerp(hashSeed(gameTime >> 6) % 4000 - 2000, 0, t, 1000);
			int wobbleY = lerp(hashSeed((gameTime + 1000 >> 7) + 1000) % 4000 - 2000, 0, t, 1000);
			drawArrow(0, x1, y1, angle % 360 << 8, wobbleX, wobbleY, false);
		} else {
			drawArrow(0, x1, y1, 57600, hashSeed(gameTime >> 5) % 400 - 200, hashSeed((gameTime + 1000 >> 6) + 1000) % 400 - 200, false);
		}
		drawSprite(59, x1, y1, 3, 0);
	}

	public static final void updatePhase() {
		phaseTime += frameStep;
		if (attemptPhase == 0) {
			// Charging is only possible above 50 hundreds, and it begins after a delay fixed by
			// randomSeed.
			if (phaseTime > hashSeed(randomSeed) % 1000 && hundreds > 50) {
				charging = true;
			}
			if (phaseTime > scaledDuration(hundreds)) {
				attemptPhase = 1;
				phaseTime = 0;
			}
			return;
		}
		if (attemptPhase == 1) {
			// Flight lasts 3000 ms on screen 14 and 6000 ms otherwise.
			if (phaseTime > (screenId == 14 ? 3000 : 6000)) {
				attemptPhase = 2;
				if (result > bestDistance && mode != 3) {
					bestDistance = result;
					showMessage(labels[91]);
					playSound(5, 160, 1);
					celebrating = true;
					// phaseTime is reset only for a new best, so the 2000 ms celebration wait in
					// drawRaceFrame counts from here.
					phaseTime = 0;
				}
			}
			switch (difficulty2) {
				case 2:
					if (phaseTime - (screenId == 14 ? 1500 : 3000) < 500) {
						cueCount = 0;
					} else {
						// cueCount counts the frames past the threshold, so the cue plays only on
						// the first such frame.
						if (++cueCount == 1) {
							playCue(1);
						}
						boosting = true;
					}
					return;
				case 4:
					if (phaseTime - (screenId == 14 ? 1500 : 3000) < 750) {
						cueCount = 0;
						return;
					}
					if (++cueCount == 1) {
						playCue(1);
						boosting = true;
					}
					break;
				default:
					break;
			}
		}
	}

	public static final void drawRaceFrame() {
		// Reads leftLayer as an 8.8 angle and takes its cosine and sine components, at half of 74
		// in pixels.
		int i15 = 74 * sinTable[((leftLayer >> 8) + 90) % 360] >> 15;
		int i16 = 74 * -sinTable[((leftLayer >> 8) + 180) % 360] >> 15;
		switch (attemptPhase) {
			case 0:
				switch (difficulty2) {
					case 2:
						drawAthlete(phaseTime / 3, sinTable[(phaseTime * 90 / scaledDuration(hundreds) + 45) % 360] * 65 >> 6, phaseTime * 90 / scaledDuration(hundreds) + 45);
						drawGauge();
						drawBonusPanel();
						break;
					case 4: {
						// Sweeps from leftJump to 720 degrees minus leftJump over the run-up.
						int angleSweep = leftJump + phaseTime * (92160 + (92160 - leftJump) - leftJump) / scaledDuration(hundreds);
						drawAthlete(phaseTime * 3 * (leftJump - 69120 >> 2) >> 14,
								-((sinTable[(angleSweep >> 8) - 90] - sinTable[(leftJump >> 8) - 90]) * 65) >> 5, (angleSweep >> 8) + 90);
						if (phaseTime < scaledDuration(hundreds)) {
							drawTimer(angleSweep >> 8);
						}
						drawBonusPanel();
						break;
					}
					default:
						break;
				}
				// The bar fills to result-2000 during the run-up, and phase 1 continues it from
				// there up to result.
				drawStatBar(lerp(0, result - 2000, phaseTime, scaledDuration(hundreds)), 0, true);
				break;
			case 1: {
				int h_31 = phaseTime;
				if (h_31 > (screenId == 14 ? 1500 : 3000)) {
					h_31 = screenId == 14 ? 1500 : 3000;
				}
				// Eases the counter from the previous score to the new result over the first half
				// of the flight.
				counter = calcArcOffset(prevScore, result, h_31, screenId == 14 ? 1500 : 3000);
				int i4 = phaseTime - (screenId == 14 ? 1500 : 3000);
				if (i4 < 0) {
					i4 = 0;
				}
				if (difficulty2 == 4) {
					// For example, i15=0 takes 24*500/144 = 83 off the counter. releaseThrottle
					// applies the same formula when it skips ahead.
					counter -= (24 - (i15 >> 3)) * 500 / 144;
				}
				drawRuler(counter);
				switch (difficulty2) {
					case 2: {
						int needleX;
						int needleY;
						if (i4 < 500) {
							// Over 500 ms the object comes in from off the left edge and high up
							// to the centre, then arcs to x=103 with a 16 px hump over 1000 ms.
							needleX = lerp(-7, 48, i4, 500);
							needleY = lerp(130, 0, i4, 500);
						} else {
							needleX = lerp(48, 103, i4 - 500, 1000);
							needleY = sinTable[(i4 - 500) * 180 / 1000 % 360] * 16 >> 14;
						}
						drawSpeedometer(needleX, 49 - needleY);
						if (i4 > 500) {
							drawSprite(66, 48, 49, 6, 0);
						}
						break;
					}
					case 4:
						if (phaseTime >= (screenId == 14 ? 1500 : 3000)) {
							int i3 = 72 - i15;
							int i8 = 49 - i16;
							if (phaseTime - (screenId == 14 ? 1500 : 3000) < 750) {
								// Slides in from 96 units away along the leftLayer angle over 750
								// ms.
								int i13 = 96 - (phaseTime - (screenId == 14 ? 1500 : 3000)) * 96 / 750;
								i3 = -(i13 * sinTable[((leftLayer >> 8) + 90) % 360] >> 12) + 72 - i15;
								i8 = -(i13 * -sinTable[((leftLayer >> 8) + 180) % 360] >> 12) + 49 - i16;
							}
							drawStripes(i3, i15);
							if (phaseTime - (screenId == 14 ? 1500 : 3000) < 750) {
								drawPanel(i3, i8, leftLayer >> 8, 0);
								break;
							}
							// Over the next 600 ms, 680 fades to 0.
							int fade = 680 - (phaseTime - (screenId == 14 ? 1500 : 3000) - 750) * 680 / 600;
							if (fade < 0) {
								fade = 0;
							}
							drawPanel(i3, i8, leftLayer >> 8, fade);
							int sprite = 0;
							if (mode == 1) {
								sprite = 1;
							}
							drawSprite(sprite + 50, 72, 49, 3, 0);
						}
						break;
					default:
						break;
				}
				// The bar's duration is extended by each difficulty's extra animation so that it
				// finishes with that animation.
				int duration = screenId == 14 ? 1500 : 3000;
				if (difficulty2 == 2) {
					duration += 500;
				}
				if (difficulty2 == 4) {
					duration += 750;
				}
				int h_32 = phaseTime;
				if (h_32 > duration) {
					h_32 = duration;
				}
				drawStatBar(lerp(result - 2000, result, h_32, duration), 0, true);
				break;
			}
			case 2:
				drawRuler(counter);
				switch (difficulty2) {
					case 2:
						drawSprite(66, 48, 49, 6, 0);
						break;
					case 4: {
						drawStripes(72 - i15, i15);
						drawPanel(72 - i15, 49 - i16, leftLayer >> 8, 0);
						int sprite = 0;
						if (mode == 1) {
							sprite = 1;
						}
						drawSprite(sprite + 50, 72, 49, 3, 0);
						break;
					}
					default:
						break;
				}
				// With no new best the attempt ends at once. Otherwise it ends 2000 ms after the
				// celebration began.
				if (celebrating && phaseTime > 2000 || !celebrating) {
					attemptDone = true;
				}
				break;
			default:
				break;
		}
		if (celebrating) {
			drawFrame();
		}
	}

	// Handles the action key: timing bonus during the run-up, otherwise skips ahead.
	public static final void releaseThrottle(int key2) {
		// A press before charging starts sets the bonus to 0, which uses up the single chance to
		// earn one.
		if (attemptPhase == 0 && timingBonus < 0 && !charging) {
			timingBonus = 0;
			return;
		}
		if (attemptPhase == 0 && timingBonus < 0 && charging) {
			// i5 is 1200 minus the ms since charging began. The bonus is i5 squared times 5 over
			// 810000, clamped to 0..5. For example, 300 ms gives 900, and so 5; 600 ms gives 2;
			// 1200 ms or later gives 0.
			int i5 = 900 - (phaseTime - hashSeed(randomSeed) % 1000) + 300;
			if (i5 < 0) {
				i5 = 0;
			}
			timingBonus = i5 * i5 * 5 / 810000;
			if (timingBonus < 0) {
				timingBonus = 0;
			}
			if (timingBonus > 5) {
				timingBonus = 5;
			}
			if (timingBonus > 0) {
				if (timingBonus == 5) {
					playCue(1);
				} else {
					playCue(1);
				}
			}
			if (difficulty2 == 4) {
				rightLayer += 50 * timingBonus;
				result += 50 * timingBonus;
			} else {
				result += 50 * timingBonus;
				// Changing hundreds also changes the run-up length returned by scaledDuration.
				hundreds = result / 100;
				lastResult = result;
			}
			return;
		}
		if (attemptPhase == 0) {
			// Any later press in the run-up jumps straight to its end.
			phaseTime = scaledDuration(hundreds);
		}
		if (attemptPhase == 1) {
			phaseTime = screenId == 14 ? 3000 : 6000;
			counter = result;
			// With cueCount at 1, updatePhase's ++cueCount never equals 1 again, so the skipped
			// cue stays silent. For that reason boosting is set directly below.
			cueCount = 1;
			if (difficulty2 == 4) {
				int i15 = 74 * sinTable[((leftLayer >> 8) + 90) % 360] >> 15;
				boosting = true;
				counter = result - (24 - (i15 >> 3)) * 500 / 144;
			}
		}
	}
}
