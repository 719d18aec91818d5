import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] palette;
	public static int scoreBonus;
	public static int counter;
	/**
	 * Four-byte PNG chunk type names; ASCII only, so any default encoding gives these bytes.
	 */
	public static final byte[] chunkTrns = "tRNS".getBytes();
	public static final byte[] chunkIend = "IEND".getBytes();
	public static final byte[] chunkIdat = "IDAT".getBytes();
	public static short[][] palettes;
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] buffer = new byte[4906];
	public static byte[] cacheBuffer = new byte[4906];
	public static int angleIndex;
	public static int hashSeed;
	public static int inputState = 0;
	public static int currentMenu = 1;
	private static boolean[] itemSelected;
	private static byte[][] keyMaskTable;
	/**
	 * Face 64 is proportional; style 1 is bold, 0 plain; size 8 is SIZE_SMALL, 16 SIZE_LARGE, 0
	 * SIZE_MEDIUM.
	 */
	public static Font fontLarge = Font.getFont(64, 1, 8);
	public static Font fontSmall = Font.getFont(64, 0, 16);
	public static Font bodyFont = Font.getFont(0, 0, 8);
	public static int cachedFontFrame = -1;
	public static Graphics screenGraphics = null;
	public static int clipY = 0;
	public static int alphaLevel = 128;
	public static int screenHeight = 160;
	public static int cameraX3;
	public static int cameraY2;
	public static int accumulatedTime;
	public static int frameDelta;
	public static int fadeStep;
	public static int level;
	public static int lastSmoothTime;
	public static int dialogWidth;
	public static int anchor;
	public static int dialogX;
	public static byte[] bitmapData;
	public static short[] digitsData;
	public static int loadedCount;
	public static String[] labels = new String[98];
	public static boolean[] flags = new boolean[20];
	public static int keyQueueSize = 0;
	public static Graphics graphics;
	public static boolean inGame;
	public static boolean leftHeld;
	public static int fallSpeed;
	public static boolean exitRequested2;
	public static int bonusScore;
	public static int[] menuStack = new int[6];
	public static int activeItem;
	public static int focusItem;
	public static int itemCount;
	public static int defense;
	public static int itemSubKind;
	public static int experience;
	public static int nextLevel;
	public static int coins;
	public static int kills;
	public static String[] hudLabels;
	public static int bossMaxHp;
	public static int bossPhase;
	public static int currentSlotSet;
	public static int[] enemyTypes;
	public static int dialogIndex;
	public static int dialogLength;
	public static int dialogDelay;
	public static int maxScroll;
	public static int bannerY;
	public static int bannerHeight;
	public static int bannerX;
	public static int inventoryCursor;
	public static int equipCursor;
	public static int infoY;
	public static int levelEnd;
	public static int drawAnchor;
	public static int cursorOffset;
	public static int lineHeight;
	public static int messageY;
	public static Random random;
	public static boolean confirmed;
	public static int chargeLevel;
	public static int delta;
	public static int screenId;
	public static int difficulty;
	public static int explosionCount;
	public static Slot[] slots;
	public static byte[] packetBuffer;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemyHp;
	public static int[] enemyFrame;
	public static int bulletSpeed;
	public static int bulletLife;
	public static int bulletDamage;
	public static boolean bossAlive;
	public static int animTime;
	public static int bandCount;
	public static boolean bossEnraged;
	public static int bestScore;
	public static boolean playerAlive;
	public static int frameIndex;
	public static boolean isInitialized;
	public static boolean playerOnGround;
	public static boolean playerFacingLeft;
	public static int gameMode;
	public static int currentIndex;
	public static int attempts;
	public static int playerHp;
	public static boolean statusVisible;
	public static int lastRolled;
	public static int boostTimer;
	public static int boostStart;
	public static int checkpointY;
	public static int lives;

	// Per-slot entry: name, timing and score values.
	static final class Slot {
		public int score;
		public String label;
		public int bankedScore;
		public int time;
		public int weight;
		public boolean isEmpty;
		public int spawnX;
	}

	// Draws a numeric string with the digit sprites.
	private static void dsPrint(String text, int x, int y, int justification) {
		// Bits follow the Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. Glyphs are
		// drawn BOTTOM|LEFT (36), so the +9 makes y the top of a 9-pixel line by default.
		y += 9;
		int w = getTextWidth(text);
		if ((justification & 8) != 0) {
			x -= w;
		} else if ((justification & 1) != 0) {
			x -= w >> 1;
		}
		if ((justification & 32) != 0) {
			y -= 9;
		} else if ((justification & 2) != 0) {
			y -= 4;
		}
		for (int i = 0; i < text.length(); i++) {
			int char_index = -1;
			char c;
			if ((c = text.charAt(i)) >= '0' && c <= '9') {
				// Digits use sprites 36..45; '.', 'm' and 'p' use 46..48. A space only advances 4,
				// and any other character is skipped.
				char_index = 36 + (c - '0');
				w = getSpriteWidth(char_index);
			} else if (c == ' ') {
				x += 4;
			} else if (c == '.') {
				char_index = 46;
				w = 4;
			} else if (c == 'm') {
				char_index = 47;
				w = 9;
			} else if (c == 'p') {
				char_index = 48;
				w = 7;
			}
			if (char_index != -1) {
				drawSprite(char_index, x, y, 36, 0);
				// Advancing by w-1 overlaps neighbouring glyphs by one pixel column.
				x += w - 1;
			}
		}
	}

	/**
	 * Blends two packed RGB colours by pos/256: pos 0 gives color1, pos 256 gives color2. Red and
	 * blue share one multiply under mask 0xFF00FF and green gets its own, so no channel carries
	 * into another. Example: pos 128 from 0x000000 to 0xFF00FF gives 0x7F007F.
	 */
	private static int textLightIntensity(int color1, int color2, int pos) {
		return ((((pos * (color2 & 0xFF00FF)) + ((256 - pos) * (color1 & 0xFF00FF))) & 0xFF00FF00)
				| (((pos * (color2 & 0xFF00)) + ((256 - pos) * (color1 & 0xFF00))) & 0xFF0000)) >> 8;
	}

	/**
	 * -Integer.MIN_VALUE overflows back to itself, so that one input comes back negative.
	 */
	private static int Math_abs_int(final int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		return Math_abs_int(random.nextInt());
	}

	// Integer hash noise.
	private static int noise(int seed) {
		int mixed;
		// The sum is masked before returning, since + binds tighter than &, so the result is never
		// negative.
		return (mixed = seed << 13 ^ seed) * (mixed * mixed * 15731 + 789221) + 1376312589 & 0x7fffffff;
	}

	private static void initRun() {
		statusVisible = false;
		playerOnGround = false;
		confirmed = false;
		explosionCount = 0;
		difficulty = 1;
		gameMode = 0;
		packetBuffer = new byte[6];
		enemyX = new int[6];
		enemyY = new int[6];
		enemyHp = new int[6];
		enemyFrame = new int[6];
		slots = new Slot[6];
		for (int i = 0; i < 6; i++) {
			slots[i] = new Slot();
		}
		// -1 marks no pending mode for nextRound to pass to dispatchSettings.
		playerHp = -1;
		refreshMenu();
		bulletLife = -1;
		bulletSpeed = -1;
		bulletDamage = 0;
		resetState();
		loadSpriteGroup(7);
		playerOnGround = true;
	}

	private static void enterLevel() {
		animTime = 0;
		playerFacingLeft = false;
		loadSpriteGroup(8);
		loadSoundGroup(1);
		loadStrings(3);
		chargeLevel = 0;
		// confirmed is set only after loadState2 in handleResult. A restored run skips the slot
		// reset and resumes on its saved screen.
		if (!confirmed) {
			loadScores(0);
			frameIndex = enemyTypes[0];
			if (difficulty != 3) {
				clearStoreFlag();
			}
			bossEnraged = false;
			if (difficulty != 3) {
				bossMaxHp = bossMaxHp;
				int minV = 0, maxV = 255;
				if (explosionCount == 0) {
					minV = 85;
					maxV = 130;
				}
				if (explosionCount == 1) {
					minV = 125;
					maxV = 190;
				}
				if (explosionCount == 2) {
					minV = 185;
					maxV = 221;
				}
				if (explosionCount == 3) {
					minV = 230;
					maxV = 230;
				}
				final int range = maxV - minV;
				for (int idx = 0; idx < 6; idx++) {
					slots[idx].label = hudLabels[idx];
					slots[idx].bankedScore = 0;
					slots[idx].score = 0;
					slots[idx].time = 0;
					slots[idx].isEmpty = false;
					enemyX[idx] = 0;
					enemyY[idx] = 0;
					enemyHp[idx] = 0;
					if (idx >= bossMaxHp) {
						slots[idx].isEmpty = true;
						// Empty slots get spawnX spread evenly over [minV, maxV] plus jitter under
						// one sixth of the range. Example with explosionCount 0: range 45, idx 3
						// gives 85+22 plus 0..7, so 107..114. Level 3 pins every value to 230.
						slots[idx].spawnX = minV + ((idx * range) / 6)
								+ (nextRandom() % ((range / 6) + 1));
					}
				}
				// Shuffles spawnX among the empty slots bossMaxHp..5. pick is always below idx2,
				// so each step swaps two different slots. With bossMaxHp 5 or more, at most one
				// slot is empty and nothing is shuffled.
				if (bossMaxHp < 5) {
					for (int idx2 = (5); idx2 > bossMaxHp; idx2--) {
						final int pick = bossMaxHp + nextRandom() % (idx2 - bossMaxHp);
						final int tmpX = slots[pick].spawnX;
						slots[pick].spawnX = slots[idx2].spawnX;
						slots[idx2].spawnX = tmpX;
					}
				}
			} else {
				// Difficulty 3 plays a single slot with fixed label and weight.
				bossMaxHp = 1;
				slots[0].label = "Playman";
				slots[0].weight = 15;
			}
			nextRound();
			changeScreen(1);
		} else {
			nextRound();
			if (screenId == 5) {
				advanceStep();
			} else {
				drawResultScreen();
			}
		}
		bossAlive = false;
		confirmed = false;
		System.gc();
	}

	private static void updateHintSlots() {
		if (difficulty != 3) {
			if (gameMode == 4 && screenId >= 7 && screenId != 13 && screenId != 14) {
				clearStoreFlag();
				digitsData[379] = 2;
				setItemEntry(25, 3, 0);
				setItemEntry(26, 3, 0);
			} else {
				digitsData[379] = 0;
				setItemEntry(25, 3, 1);
				setItemEntry(26, 3, 1);
			}
		}
		bossAlive = true;
	}

	private static void clearScreen() {
		unloadSpriteGroup(8);
		unloadSoundGroup(1);
		clearStrings(3);
		screenId = -1;
		confirmed = false;
	}

	private static void handleKeyInput(int keys) {
		// fireHeld and confirmHeld test the same mask, so they are always equal.
		final boolean fireHeld = matchesKey(keys, 327690);
		final boolean cancelHeld = matchesKey(keys, 13);
		final boolean confirmHeld = matchesKey(keys, 327690);
		if (difficulty == 3 && screenId >= 3 && screenId != 5) {
			if (screenId == 6 && matchesKey(keys, 262148)
					|| matchesKey(keys, 14)) {
				enterMode(gameMode, true);
				changeScreen(3);
				return;
			}
			if (cancelHeld) {
				if (screenId == 6) {
					updateHintSlots();
				} else {
					resumeMenu();
				}
				resetKeys();
				return;
			}
		}
		if (cancelHeld) {
			resumeMenu();
			resetKeys();
			return;
		}
		if (screenId == 4) {
			handleMode(keys);
			return;
		}
		// Only screens 1, 2 and 3 reach the shared fire and scroll handling after the switch. Case
		// 15 falls into default and returns.
		switch (screenId) {
			case 1:
			case 2:
				break;
			case 3:
				if (gameMode != 1 && fireHeld) {
					showMessage(labels[87]);
				}
				break;
			case 5:
				if (difficulty == 3) {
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
				if (confirmHeld) {
					advanceScreen();
				}
				return;
			case 11:
				if (confirmHeld) {
					if (playerFacingLeft) {
						changeScreen(15);
					} else {
						bossAlive = true;
					}
				}
				return;
			case 12:
				if (confirmHeld) {
					changeScreen(11);
				}
				return;
			case 14:
				if (confirmHeld) {
					advanceScreen();
				}
				return;
			case 15:
				if (confirmHeld) {
					bossAlive = true;
				}
				if (matchesKey(keys, 131098)) {
					scrollSelection(4);
					return;
				}
				if (matchesKey(keys, 131100)) {
					scrollSelection(2);
				}
			default:
				return;
		}
		if (fireHeld) {
			advanceScreen();
		} else if (matchesKey(keys, 131098)) {
			scrollSelection(4);
		} else if (matchesKey(keys, 131100)) {
			scrollSelection(2);
		}
	}

	private static boolean tickFrame() {
		// While bossAlive is set, timers are not advanced and false is returned.
		if (bossAlive) {
			if (difficulty == 2 && screenId >= 7) {
				clearStoreFlag();
			}
			return false;
		}
		delta = frameDelta;
		// Capped so one long frame advances chargeLevel and animTime by at most 175.
		if (delta > 175) {
			delta = 175;
		}
		chargeLevel += delta;
		animTime += delta;
		if (screenId == 4 || screenId == 14) {
			updateLevelScreen(gameMode);
		}
		leftHeld = true;
		return true;
	}

	private static void setupScreenItems() {
		bulletSpeed = -1;
		bulletLife = -1;
		if (screenId == 1) {
			drawMenuOne();
			bulletSpeed = 59;
			bulletLife = 62;
		}
		if (screenId == 15) {
			drawMenuThree();
			bulletSpeed = 59;
			bulletLife = 62;
		}
		if (screenId == 2) {
			drawMenuTwo();
			bulletSpeed = 59;
			bulletLife = 62;
		}
		if (screenId >= 3 && screenId <= 6 || screenId == 14) {
			handleSelectAction(gameMode);
			if (screenId == 3) {
				drawNameEntry();
			}
			if (screenId == 5) {
				drawSlotRow();
			}
			// Later assignments override earlier ones, so this order decides the soft key: screen
			// 5 ends at 59 even on difficulty 3.
			if (difficulty == 3 && screenId != 4) {
				bulletSpeed = 74;
			}
			if (screenId == 5 || screenId == 12) {
				bulletSpeed = 59;
			}
			if (screenId == 6) {
				bulletSpeed = 68;
				bulletLife = 65;
			}
			if (screenId == 14) {
				bulletSpeed = 76;
			}
		}
		if (screenId == 13) {
			drawHud2();
			bulletSpeed = 59;
			bulletLife = 62;
		}
		if (screenId >= 7 && screenId <= 10 || screenId == 11) {
			drawMenu2();
			if (inGame) {
				bulletSpeed = 59;
				bulletLife = 62;
			} else {
				bulletLife = 70;
			}
		}
		if (screenId == 12) {
			drawDistanceRow();
			bulletSpeed = 59;
		}
		if (screenId == 2 || screenId == 1 || screenId == 15) {
			boolean hasPrev = false;
			if (cursorOffset > 0) {
				hasPrev = true;
			}
			boolean hasNext = false;
			if (cursorOffset < maxScroll) {
				hasNext = true;
			}
			drawUpDownArrows(hasPrev, hasNext);
		}
		if (screenId >= 3 && screenId < 6 || screenId == 14) {
			drawSprite(176, 125, 160, 40, 0);
		}
		drawSoftKeyLabels(bulletSpeed, bulletLife);
	}

	private static void changeScreen(int newScreen) {
		System.gc();
		// Screens 7 and 13 commit round times and sort by time. Screens 9, 11 and 12 sort by
		// banked score, and 9 first moves each score into bankedScore.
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
			for (int i = 0; i < bossMaxHp; i++) {
				enemyFrame[i] = -1;
			}
			int count = 0;
			for (int j = 0; j < bossMaxHp; j++) {
				if (slots[j].time != 0) {
					enemyFrame[j] = -1;
					final int key = (slots[j].weight << 24) + slots[j].score;
					int id;
					if ((id = insertScore(gameMode, slots[j].label, slots[j].time, key, 0, null)) != -1) {
						playerAlive = true;
						enemyFrame[count] = id;
						// insertScore returns the new row's position. Rows recorded earlier at or
						// below that position move down one. Example: first id 2, then id 1, so
						// the first becomes 3.
						for (int k = 0; k < count; k++) {
							if (enemyFrame[k] >= id) {
								enemyFrame[k]++;
							}
						}
						count++;
					}
				}
			}
		}
		if (newScreen == 1) {
			playerAlive = false;
			loadScores(gameMode);
			bestScore = enemyTypes[0];
		}
		if (newScreen >= 7 && newScreen <= 10) {
			prepareMenu();
		}
		bulletDamage = 0;
		if (newScreen == 12) {
			sortSlots(2);
			// Unlock progress in bitmapData[5] rises, to at most 3, only when the top banked slot
			// is filled and the level played equals the progress or is 3. The digitsData unlocks
			// must match finishLoad.
			if ((bossMaxHp < 6) && (!slots[packetBuffer[0]].isEmpty)) {
				if ((explosionCount == bitmapData[5]) || (explosionCount == 3)) {
					if (bitmapData[5] < 3) {
						bitmapData[5]++;
					}
					if (bitmapData[5] > 0) {
						digitsData[511] = 0;
					}
					if (bitmapData[5] > 1) {
						digitsData[515] = 0;
					}
					if (bitmapData[5] > 2) {
						digitsData[519] = 0;
					}
					playerFacingLeft = true;
				}
			}
			loadTrack();
			playEffect(4, 180, 1);
		}
		animTime = 0;
		screenId = newScreen;
		resetKeys();
		drawResultScreen();
		// Screen 11 returns before saveState2, and bossEnraged also suppresses the save.
		if (newScreen == 11) {
			clearStoreFlag();
			return;
		}
		if (!bossEnraged) {
			saveState2();
		}
	}

	private static void advanceScreen() {
		switch (screenId) {
			case 1:
				// The first visit to each gameMode records bitmapData[12 + gameMode] and shows
				// screen 2. Later visits skip to screen 3.
				if (difficulty != 3 && bitmapData[12 + gameMode] != 0) {
					changeScreen(3);
				} else {
					if (difficulty != 3) {
						bitmapData[12 + gameMode] = 1;
					}
					saveOptions();
					changeScreen(2);
				}
				return;
			case 7:
				if (gameMode == 4) {
					clearStoreFlag();
					bossEnraged = true;
				}
				if (playerAlive) {
					if (difficulty == 2) {
						changeScreen(8);
					} else if (difficulty == 1) {
						changeScreen(9);
					} else {
						bossAlive = true;
					}
				} else if (difficulty == 1) {
					changeScreen(9);
				} else {
					bossAlive = true;
				}
				return;
			case 8:
				if (difficulty == 1) {
					changeScreen(9);
				} else {
					bossAlive = true;
					clearStoreFlag();
				}
				return;
			case 9:
				if (gameMode == 4) {
					int count = 0;
					for (int j = 0; j < bossMaxHp; j++) {
						enemyFrame[j] = -1;
						int id;
						if ((id = insertScore(0, slots[j].label, slots[j].bankedScore,
								slots[j].weight << 24, 0, null)) != -1) {
							enemyFrame[count] = id;
							for (int k = 0; k < count; k++) {
								if (enemyFrame[k] >= id) {
									enemyFrame[k]++;
								}
							}
							count++;
						}
					}
					if (count > 0) {
						changeScreen(10);
					} else {
						sortSlots(2);
						// Screen 12 follows if any of the three best slots by banked score is
						// filled, otherwise screen 11. The same rule is in case 10.
						int next = 11;
						for (int k = 0; k < 3; k++) {
							if (!slots[packetBuffer[k]].isEmpty) {
								next = 12;
							}
						}
						changeScreen(next);
					}
					return;
				}
				nextRound();
				changeScreen(1);
				return;
			case 10: {
				sortSlots(2);
				int next = 11;
				for (int j = 0; j < 3; j++) {
					if (!slots[packetBuffer[j]].isEmpty) {
						next = 12;
					}
				}
				changeScreen(next);
				return;
			}
			case 12:
				unloadTrack();
				changeScreen(11);
				clearStoreFlag();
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
		if (difficulty == 3) {
			return;
		}
		for (int i = 0; i < 6; i++) {
			// When isInitialized is false the larger enemyY wins; when true the smaller non-zero
			// one wins, and 0 never replaces a time. The round buffers are cleared for every slot
			// either way.
			if (!isInitialized && enemyY[i] > slots[i].time
					|| isInitialized && (enemyY[i] < slots[i].time) && enemyY[i] != 0) {
				slots[i].time = enemyY[i];
				slots[i].score = enemyHp[i];
			}
			enemyY[i] = 0;
			enemyHp[i] = 0;
		}
	}

	private static void setEnemySlot(int y, int hp) {
		// hp is clamped to zero. Writes go to the slot at currentIndex.
		if (hp < 0) {
			hp = 0;
		}
		enemyY[currentIndex] = y;
		enemyHp[currentIndex] = hp;
	}

	/**
	 * Removes the "brokk" store and sets the entries that finishLoad and updateHintSlots set when
	 * the store is absent. Keep these three together.
	 */
	private static void clearStoreFlag() {
		digitsData[379] = 2;
		setItemEntry(25, 3, 0);
		setItemEntry(26, 3, 0);
		deleteStore("brokk");
		confirmed = false;
	}

	private static void nextRound() {
		// Sends the pending mode's settings once, then clears the marker. A restored run
		// (confirmed) keeps it.
		if (!confirmed && playerHp != -1) {
			dispatchSettings(playerHp);
			playerHp = -1;
		}
		gameMode++;
		// Difficulty 1 ends after mode 4 without entering mode 5.
		if (difficulty == 1 && gameMode == 5) {
			return;
		}
		// A restored run keeps its index, attempts and per-slot results.
		if (!confirmed) {
			currentIndex = 0;
			attempts = 0;
			for (int i = 0; i < 6; i++) {
				slots[i].score = 0;
				slots[i].time = 0;
				enemyX[i] = 0;
				enemyY[i] = 0;
				enemyHp[i] = 0;
			}
		}
		isInitialized = false;
		dispatchTitle(gameMode);
		enterMode(gameMode, attempts == 0);
		playerHp = gameMode;
	}

	private static void finishLoad() {
		resetCounters();
		lastRolled = 0;
		if (readRecordStore("brokk") != null) {
			digitsData[379] = 0;
			setItemEntry(25, 3, 1);
			setItemEntry(26, 3, 1);
		}
		if (bitmapData[5] > 0) {
			digitsData[511] = 0;
		}
		if (bitmapData[5] > 1) {
			digitsData[515] = 0;
		}
		if (bitmapData[5] > 2) {
			digitsData[519] = 0;
		}
		statusVisible = true;
	}

	private static void updateIcons(int screen) {
		if (screen == 11) {
			focusItem = difficulty - 1;
		}
		if (screen == 10) {
			focusItem = explosionCount;
		}
		if (screen == 14) {
			focusItem = lastRolled;
		}
		if (inGame) {
			digitsData[407] = 2;
		} else {
			digitsData[407] = 0;
		}
	}

	private static void handleResult(int code) {
		// Code 7 wipes progress: slots, unlock level and the saved store.
		if (code == 7) {
			clearStoreFlag();
			resetAllSlots();
			digitsData[511] = 1;
			digitsData[515] = 1;
			digitsData[519] = 2;
			bitmapData[5] = 0;
			explosionCount = 0;
			saveOptions();
		} else if (code == 13) {
			exitRequested2 = true;
			updateHintSlots();
		} else if (code == 0) {
			loadState2();
			confirmed = true;
			exitRequested2 = true;
		} else {
			if (menuStack[activeItem] == 10) {
				explosionCount = focusItem;
				int offset = 0;
				if (difficulty == 1) {
					offset = 1;
				}
				// From menu 10 the chosen level becomes explosionCount. Difficulty 1 then opens
				// menu 13, other difficulties menu 14.
				pushMenu(14 - offset);
				return;
			}
			if (code == 28) {
				if (difficulty == 1) {
					gameMode = 0;
				}
				exitRequested2 = true;
			} else {
				if (code == 30) {
					pushMenu(17);
					return;
				}
				if (menuStack[activeItem] == 14) {
					gameMode = focusItem;
					lastRolled = gameMode;
					if (difficulty == 3) {
						explosionCount = 0;
						exitRequested2 = true;
					} else {
						pushMenu(13);
					}
				}
				if (menuStack[activeItem] == 11) {
					// Codes 25, 26 and 27 select difficulty 1, 2 and 3. Only 3 resets the level
					// and goes straight to mode choice.
					switch (code) {
						case 25:
							difficulty = 1;
							pushMenu(10);
							break;
						case 26:
							difficulty = 2;
							pushMenu(10);
							break;
						case 27:
							difficulty = 3;
							explosionCount = 0;
							pushMenu(14);
							break;
						default:
					}
				}
			}
		}
	}

	private static void onActionEnter(int code) {
		if (code == 12) {
			bandCount = 0;
			prepareMenu();
		}
		if (code == 17) {
			initSlots();
		}
		if (code == 18) {
			startScroll();
		}
	}

	private static void onActionLeave(int code) {
		if (code == 12) {
			drawMenu2();
			drawSoftKeyLabels(-1, 70);
		}
		if (code == 17) {
			drawSettingsMenu();
		}
		if (code == 18) {
			drawScroll();
		}
	}

	private static void handleOption(int key, int code) {
		if (code == 12) {
			handleMenuKeys(key);
		}
		if (code == 17) {
			handleSettingsKey(key);
		}
		if (code == 18) {
			if (matchesKey(key, 13)) {
				activateItem(14, 1);
				resetKeys();
			}
		}
	}

	private static String getButtonLabel(int code) {
		if (code == 25 || code == 26) {
			return labels[20];
		}
		if (code == 7) {
			return labels[21];
		}
		return null;
	}

	/**
	 * Always prints at least "d.dd", with the point before the last two digits. Example: 567
	 * unscaled gives "5.67m"; 12345 scaled drops to 1234 and gives "12.34".
	 */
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
	 * Insertion sort of slot indices 0..5 into packetBuffer; slots[i] is the element being moved
	 * toward the front. Mode 1 puts non-zero times first, largest first, and zero times last. Mode
	 * 2 orders by bankedScore, largest first. In both, an equal key moves ahead, so a later index
	 * precedes an earlier one. Any other mode gives 5,4,3,2,1,0.
	 */
	private static void sortSlots(int mode) {
		for (int i = 0; i < 6; i++) {
			packetBuffer[i] = (byte) i;
			for (int pos = i; pos > 0
					&& ((mode != 1
							|| slots[packetBuffer[pos - 1]].time <= slots[i].time && slots[i].time != 0
							|| slots[packetBuffer[pos - 1]].time == 0)
							&& (mode != 2
									|| slots[packetBuffer[pos - 1]].bankedScore <= slots[i].bankedScore));
					pos--) {
				final byte tmp = packetBuffer[pos - 1];
				packetBuffer[pos - 1] = packetBuffer[pos];
				packetBuffer[pos] = tmp;
			}
		}
	}
}
