/*
 * Runs a multi-phase game whose screen, round and score state all live in static fields, moving
 * between numbered screens. initGame allocates the six-slot arrays and must run before startMatch,
 * which loads match resources, seeds each slot and enters the first phase; closeMatch unloads
 * those same resources. Key presses pass through handleKey into nextScreen or setScreen, and
 * setScreen folds per-phase results into slot totals, sorts slots, submits scores and records
 * unlock progress. nextPhase advances the phase number and clears per-phase results, while
 * updateFrame and paintScreen run once per frame.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game canvas: screen flow and round state, results and score bookkeeping,
// and a few drawing and number helpers.
public final class GameCanvas extends FullCanvas implements Runnable
{
	public static short[][] shortTables;
	public static boolean active = false;
	public static short[][] frameData = new short[142][];
	public static boolean[] flags;
	public static boolean soundEnabled = false;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static int currentIndex = -1;
	public static Graphics canvasGraphics = null;
	public static int tickCount = 0;
	public static int screenWidth = 96;
	public static int stateValue;
	public static int frameDelta;
	public static boolean overlay;
	public static boolean enabled;
	public static byte[] options;
	public static short[] shortTable;
	public static int[] intTable;
	public static boolean drawn;
	public static boolean firstFrame = true;
	public static long lastTime = 0L;
	/**
	 * Text looked up by index: 87 is shown on screen 3, and 20 and 21 are menu hints.
	 */
	public static String[] labels = new String[98];
	public static boolean[] pressed = new boolean[20];
	public static int scrollX = 0;
	public static Graphics screenGraphics;
	public static boolean musicOn = false;
	public static ByteArrayOutputStream outBuffer;
	public static boolean inMenu2;
	public static boolean finished;
	public static boolean changed;
	public static boolean roundDone;
	public static boolean busy;
	public static boolean dirty2;
	public static boolean pending;
	public static boolean loaded;
	/**
	 * Menu kind for each menu slot, read through curSlot; menuAction branches on kinds 10, 11 and
	 * 14.
	 */
	public static int[] slotKinds = new int[6];
	public static int[] values = new int[8];
	public static int curSlot;
	public static int highlightIndex;
	public static int menuTop;
	public static int pendingKey;
	public static int fadeLevel;
	public static String[] itemNames2;
	public static int lineHeight;
	public static int blinkTimer;
	public static int entryIndex;
	public static int filledSlots;
	public static int[] heights;
	public static int lineCount;
	public static int maxCursor;
	public static int menuState;
	public static int cursor;
	public static int menuCount;
	/**
	 * Set by menuAction after loadState so the next startMatch resumes the loaded match instead of
	 * seeding a new one; cleared once the match starts, closes or the save is deleted.
	 */
	public static boolean demoMode;
	/**
	 * Accumulates the clamped frame time since startMatch.
	 */
	public static int lastScore;
	/**
	 * frameDelta limited to at most 175 per frame by updateFrame.
	 */
	public static int frameStep;
	/**
	 * Current screen number, -1 after closeMatch; 3 to 6 and 14 draw the phase, 7 to 11 are menu
	 * pages, 12 is the unlock page.
	 */
	public static int screenId;
	/**
	 * 1, 2 or 3, set in menuAction from items 25, 26 and 27; mode 3 plays one slot and skips the
	 * saved-game and unlock handling.
	 */
	public static int mode;
	/**
	 * Chosen range 0 to 3; selects the start-position band for empty slots and is compared with
	 * options[4] when unlocking.
	 */
	public static int horizonY;
	/**
	 * Six slots; indices below filledSlots are played, the rest are flagged empty and given random
	 * start positions.
	 */
	public static Slot[] slots;
	/**
	 * Slot indices in sorted order, rebuilt by sortSlots, so config[0] is the leading slot.
	 */
	public static byte[] config;
	public static int[] columnOffsets;
	/**
	 * Result of the current phase for each slot, written by recordResult and merged into Slot.best
	 * by applyResults.
	 */
	public static int[] bestTimes;
	public static int[] pendingBonus;
	/**
	 * Table positions returned by submitScore, packed from index 0 in submission order, -1 when
	 * unused.
	 */
	public static int[] ranks;
	public static int selectorRow;
	public static int selectorCol;
	public static int pageIndex2;
	/**
	 * Once true, updateFrame returns false; startMatch clears it.
	 */
	public static boolean ready;
	public static int elapsed;
	public static int listOffset;
	public static int holdTime;
	public static boolean exitRequested;
	public static int bestDistance;
	/**
	 * True when any best result placed in the phase table on screen 7; reset on screen 1.
	 */
	public static boolean ready2;
	public static int startTime;
	/**
	 * Chooses the comparison in applyResults; nextPhase resets it to false.
	 */
	public static boolean lowerIsBetter;
	public static boolean resultsReady;
	/**
	 * Current phase number, advanced from 0 by nextPhase; also passed as the score table id.
	 */
	public static int difficulty2;
	/**
	 * Slot index that recordResult writes into, reset to 0 for each phase.
	 */
	public static int activeColumn;
	public static int bonus2;
	/**
	 * Phase last passed to startPhase, or -1 once its closing action has run.
	 */
	public static int startedPhase;
	public static boolean showHint;
	/**
	 * Last phase picked from menu 14, reused as that menu's highlight.
	 */
	public static int shakeX;
	public static short[] sinTable;
	/**
	 * Pairs of a 16.16 row boundary and an RGB colour, read by drawGradient for gradientCount
	 * pairs.
	 */
	public static int[] activeTrack;
	public static int gradientCount;
	public static boolean wrapped;
	public static boolean noticeShown;
	public static int gradientStep;
	public static int[] points;
	public static int blinkPhase;
	public static int arrowX;
	public static int originY;
	public static int animCounter;
	public static int angle;
	public static int animDelay;
	public static int baseDistance;
	public static int animAngle;
	public static int aimX;

	/**
	 * Must run before startMatch or setScreen, since both index the slots and the six-entry arrays
	 * created here.
	 */
	public static final void initGame()
	{
		GameCanvas.showHint = false;
		GameCanvas.demoMode = false;
		GameCanvas.horizonY = 0;
		GameCanvas.mode = 1;
		GameCanvas.difficulty2 = 0;
		GameCanvas.config = new byte[6];
		GameCanvas.columnOffsets = new int[6];
		GameCanvas.bestTimes = new int[6];
		GameCanvas.pendingBonus = new int[6];
		GameCanvas.ranks = new int[6];
		GameCanvas.slots = new Slot[6];
		for (int t = 0; t < 6; t++)
		{
			GameCanvas.slots[t] = new Slot();
		}
		// No phase has started yet, so the first nextPhase runs no closing action.
		GameCanvas.startedPhase = -1;
		GameCanvas.buildSineTable();
		GameCanvas.selectorCol = -1;
		GameCanvas.selectorRow = -1;
		GameCanvas.pageIndex2 = 0;
		GameCanvas.initMenus();
		GameCanvas.loadPack(7);
	}

	/**
	 * Starts a new match, or resumes a loaded one when demoMode is set; the resources loaded here
	 * are released by closeMatch.
	 */
	public static final void startMatch()
	{
		GameCanvas.elapsed = 0;
		GameCanvas.resultsReady = false;
		GameCanvas.loadPack(8);
		GameCanvas.loadSet(1);
		GameCanvas.loadBank(3);
		GameCanvas.lastScore = 0;
		if (!GameCanvas.demoMode)
		{
			GameCanvas.loadScores(0);
			// Takes the first entry of heights after score table 0 is loaded.
			GameCanvas.startTime = GameCanvas.heights[0];
			if (GameCanvas.mode != 3)
			{
				GameCanvas.clearSavedGame();
			}

			GameCanvas.exitRequested = false;
			if (GameCanvas.mode != 3)
			{
				GameCanvas.filledSlots = GameCanvas.filledSlots;
				int startX = 0;
				int endX = 255;
				// Each horizonY picks a band of start positions for empty slots; any other value
				// keeps 0 to 255, and band 3 has zero width so every empty slot starts at 230.
				if (GameCanvas.horizonY == 0)
				{
					startX = 85;
					endX = 130;
				}

				if (GameCanvas.horizonY == 1)
				{
					startX = 125;
					endX = 190;
				}

				if (GameCanvas.horizonY == 2)
				{
					startX = 185;
					endX = 221;
				}

				if (GameCanvas.horizonY == 3)
				{
					startX = 230;
					endX = 230;
				}

				int len = endX - startX;
				for (int t = 0; t < 6; t++)
				{
					GameCanvas.slots[t].name = GameCanvas.itemNames2[t];
					GameCanvas.slots[t].total = 0;
					GameCanvas.slots[t].delta = 0;
					GameCanvas.slots[t].best = 0;
					GameCanvas.slots[t].empty = false;
					GameCanvas.columnOffsets[t] = 0;
					GameCanvas.bestTimes[t] = 0;
					GameCanvas.pendingBonus[t] = 0;
					if (t >= GameCanvas.filledSlots)
					{
						GameCanvas.slots[t].empty = true;
						// Spreads empty slots across the band plus a random jitter: for horizonY
						// 0, len is 45, so slot 2 gets 85 + 15 plus nextRandom() % 8.
						GameCanvas.slots[t].startX = startX + t * len / 6 + GameCanvas.nextRandom() % (len / 6 + 1);
					}
				}

				// Shuffle the values of the computer-controlled slots
				if (GameCanvas.filledSlots < 5)
				{
					// Only startX values move between slots, names stay put; t falls from 5 to
					// filledSlots + 1 and temp is drawn from the slots below t, as Java's % keeps
					// the sign of nextRandom().
					for (int t = 5; t > GameCanvas.filledSlots; t--)
					{
						int temp = GameCanvas.filledSlots + GameCanvas.nextRandom() % (t - GameCanvas.filledSlots);
						int k = GameCanvas.slots[temp].startX;
						GameCanvas.slots[temp].startX = GameCanvas.slots[t].startX;
						GameCanvas.slots[t].startX = k;
					}
				}
			}
			else
			{
				// Mode 3 plays slot 0 alone, with a fixed name and rank.
				GameCanvas.filledSlots = 1;
				GameCanvas.slots[0].name = "Playman";
				GameCanvas.slots[0].rank = 15;
			}

			GameCanvas.nextPhase();
			GameCanvas.setScreen(1);
		}
		else
		{
			// A resumed match enters its phase straight away; screen 5 advances its counter
			// instead of refreshing.
			GameCanvas.nextPhase();
			if (GameCanvas.screenId == 5)
			{
				GameCanvas.advanceCounter();
			}
			else
			{
				GameCanvas.refreshScreen();
			}
		}

		// Clearing ready lets updateFrame run again.
		GameCanvas.ready = false;
		GameCanvas.demoMode = false;
		System.gc();
	}

	/**
	 * Ends the match by setting ready; in modes 1 and 2 it also deletes the saved game when
	 * leaving from a results screen in phase 4, otherwise it re-enables the continue items.
	 */
	public static final void quitGame()
	{
		if (GameCanvas.mode != 3)
		{
			if (GameCanvas.difficulty2 == 4 && GameCanvas.screenId >= 7 && GameCanvas.screenId != 13 && GameCanvas.screenId != 14)
			{
				GameCanvas.clearSavedGame();
				GameCanvas.shortTable[196] = 2;
				GameCanvas.setMenuItem(25, 3, 0);
				GameCanvas.setMenuItem(26, 3, 0);
			}
			else
			{
				GameCanvas.shortTable[196] = 0;
				GameCanvas.setMenuItem(25, 3, 1);
				GameCanvas.setMenuItem(26, 3, 1);
			}
		}

		GameCanvas.ready = true;
	}

	public static final void closeMatch()
	{
		GameCanvas.unloadPack(8);
		GameCanvas.unloadSet(1);
		GameCanvas.unloadBank(3);
		GameCanvas.screenId = -1;
		GameCanvas.demoMode = false;
	}

	public static final void handleKey(int key)
	{
		boolean key2 = keyMatches(key, 196616);
		boolean key3 = keyMatches(key, 13);
		int key4 = 0;
		boolean key5 = keyMatches(key, 196616);
		// In mode 3 on phase screens other than 5, these keys restart the phase or leave before
		// the general handling below.
		if (GameCanvas.mode == 3 && GameCanvas.screenId >= 3 && GameCanvas.screenId != 5)
		{
			if (GameCanvas.screenId == 6 && keyMatches(key, 131076) || keyMatches(key, 14))
			{
				GameCanvas.startPhase(GameCanvas.difficulty2, true);
				GameCanvas.setScreen(3);
				return;
			}

			if (key3)
			{
				if (GameCanvas.screenId == 6)
				{
					GameCanvas.quitGame();
				}
				else
				{
					GameCanvas.cancelPause();
				}

				GameCanvas.clearKeyQueue();
				return;
			}
		}

		// This key cancels the pause on any screen.
		if (key3)
		{
			GameCanvas.cancelPause();
			GameCanvas.clearKeyQueue();
			return;
		}

		// Screen 4 is live play, so every key goes to handleGameKey.
		if (GameCanvas.screenId == 4)
		{
			GameCanvas.handleGameKey(key);
			return;
		}

		switch (GameCanvas.screenId)
		{
			case 1: // '\001'
			case 2: // '\002'
				break;

			case 3: // '\003'
				if (GameCanvas.difficulty2 != 1 && key2)
				{
					GameCanvas.showMessage(GameCanvas.labels[87]);
				}

				break;

			case 5: // '\005'
				if (GameCanvas.mode == 3)
				{
					GameCanvas.setScreen(6);
				}
				else
				{
					GameCanvas.advanceCounter();
				}

				return;

			case 7: // '\007'
			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 13: // '\r'
				if (key5)
				{
					GameCanvas.nextScreen();
				}

				return;

			case 11: // '\013'
				if (key5)
				{
					if (GameCanvas.resultsReady)
					{
						GameCanvas.setScreen(15);
					}
					else
					{
						GameCanvas.ready = true;
					}
				}

				return;

			case 12: // '\f'
				if (key5)
				{
					GameCanvas.setScreen(11);
				}

				return;

			case 14: // '\016'
				if (key5)
				{
					GameCanvas.nextScreen();
				}

				return;

			// When neither arrow key matches, this case falls into default and returns, so only
			// screens 1, 2 and 3 reach the code after the switch.
			case 15: // '\017'
				GameCanvas.ready = true;
				if (keyMatches(key, 131085))
				{
					GameCanvas.moveCursor(4);
					return;
				}

				if (keyMatches(key, 131087))
				{
					GameCanvas.moveCursor(2);
					return;
				}

			default:
				return;
		}
		if (key2)
		{
			GameCanvas.nextScreen();
		}
		else if (keyMatches(key, 131085))
		{
			GameCanvas.moveCursor(4);
		}
		else if (keyMatches(key, 131087))
		{
			GameCanvas.moveCursor(2);
		}
	}

	/**
	 * Returns false once the match is over, otherwise advances the timers and the running phase.
	 */
	public static final boolean updateFrame()
	{
		if (GameCanvas.ready)
		{
			if (GameCanvas.mode == 2 && GameCanvas.screenId >= 7)
			{
				GameCanvas.clearSavedGame();
			}

			return false;
		}

		// Caps one frame's advance, so a frameDelta of 400 moves the timers by only 175.
		GameCanvas.frameStep = GameCanvas.frameDelta;
		if (GameCanvas.frameStep > 175)
		{
			GameCanvas.frameStep = 175;
		}

		GameCanvas.lastScore += GameCanvas.frameStep;
		GameCanvas.elapsed += GameCanvas.frameStep;
		if (GameCanvas.screenId == 4 || GameCanvas.screenId == 14)
		{
			GameCanvas.updatePhase(GameCanvas.difficulty2);
		}

		GameCanvas.roundDone = true;
		return true;
	}

	/**
	 * Redraws the current screen and picks the soft-key labels; selectorRow and selectorCol start
	 * at -1 each frame, and -1 seems to mean no label.
	 */
	public static final void paintScreen()
	{
		GameCanvas.selectorRow = -1;
		GameCanvas.selectorCol = -1;
		if (GameCanvas.screenId == 1)
		{
			GameCanvas.drawStartPage();
			GameCanvas.selectorRow = 59;
			GameCanvas.selectorCol = 62;
		}

		if (GameCanvas.screenId == 15)
		{
			GameCanvas.drawScorePage();
			GameCanvas.selectorRow = 59;
			GameCanvas.selectorCol = 62;
		}

		if (GameCanvas.screenId == 2)
		{
			GameCanvas.drawInstructions();
			GameCanvas.selectorRow = 59;
			GameCanvas.selectorCol = 62;
		}

		if (GameCanvas.screenId >= 3 && GameCanvas.screenId <= 6 || GameCanvas.screenId == 14)
		{
			GameCanvas.drawPhase(GameCanvas.difficulty2);
			if (GameCanvas.screenId == 3)
			{
				GameCanvas.drawPhaseIntro();
			}

			if (GameCanvas.screenId == 5)
			{
				GameCanvas.drawFinishPanel();
			}

			if (GameCanvas.mode == 3 && GameCanvas.screenId != 4)
			{
				GameCanvas.selectorRow = 74;
			}

			if (GameCanvas.screenId == 5 || GameCanvas.screenId == 12)
			{
				GameCanvas.selectorRow = 59;
			}

			if (GameCanvas.screenId == 6)
			{
				GameCanvas.selectorRow = 68;
				GameCanvas.selectorCol = 65;
			}

			if (GameCanvas.screenId == 14)
			{
				GameCanvas.selectorRow = 76;
			}
		}

		if (GameCanvas.screenId == 13)
		{
			GameCanvas.drawRoundInfo();
			GameCanvas.selectorRow = 59;
			GameCanvas.selectorCol = 62;
		}

		if (GameCanvas.screenId >= 7 && GameCanvas.screenId <= 10 || GameCanvas.screenId == 11)
		{
			GameCanvas.paintMenu();
			if (GameCanvas.inMenu2)
			{
				GameCanvas.selectorRow = 59;
				GameCanvas.selectorCol = 62;
			}
			else
			{
				GameCanvas.selectorCol = 70;
			}
		}

		if (GameCanvas.screenId == 12)
		{
			GameCanvas.drawUnlockPage();
			GameCanvas.selectorRow = 59;
		}

		if (GameCanvas.screenId == 2 || GameCanvas.screenId == 1 || GameCanvas.screenId == 15)
		{
			// Paged screens 1, 2 and 15 show a left arrow when cursor is above 0 and a right arrow
			// while cursor is below maxCursor.
			boolean left = false;
			if (GameCanvas.cursor > 0)
			{
				left = true;
			}

			boolean right = false;
			if (GameCanvas.cursor < GameCanvas.maxCursor)
			{
				right = true;
			}

			GameCanvas.drawArrows(left, right);
		}

		if (GameCanvas.screenId >= 3 && GameCanvas.screenId < 6 || GameCanvas.screenId == 14)
		{
			GameCanvas.fillBox(135, 94, 65, 40, 0);
		}

		GameCanvas.drawSoftKeys(GameCanvas.selectorRow, GameCanvas.selectorCol);
	}

	/**
	 * Changes screen; merging results and sorting must come before the rank submission and unlock
	 * checks, which read the sorted order.
	 */
	public static final void setScreen(int screen)
	{
		if (screen == 7 || screen == 13 || screen == 9 || screen == 11 || screen == 12)
		{
			if (screen != 7 && screen != 13)
			{
				// Before the totals sort, screen 9 folds each slot's phase delta into its total.
				if (screen == 9)
				{
					for (int t = 0; t < 6; t++)
					{
						GameCanvas.slots[t].total += GameCanvas.slots[t].delta;
						GameCanvas.slots[t].delta = 0;
					}
				}

				GameCanvas.sortSlots(2);
			}
			else
			{
				GameCanvas.applyResults();
				GameCanvas.sortSlots(1);
			}
		}

		if (screen == 7)
		{
			for (int t = 0; t < GameCanvas.filledSlots; t++)
			{
				GameCanvas.ranks[t] = -1;
			}

			int v = 0;
			for (int t = 0; t < GameCanvas.filledSlots; t++)
			{
				if (GameCanvas.slots[t].best != 0)
				{
					GameCanvas.ranks[t] = -1;
					// Packs the slot's rank into the top byte and its delta below, so rank 15 with
					// delta 3 gives 15 << 24 plus 3.
					int extra = (GameCanvas.slots[t].rank << 24) + GameCanvas.slots[t].delta;
					int k;
					if ((k = GameCanvas.submitScore(GameCanvas.difficulty2, GameCanvas.slots[t].name, GameCanvas.slots[t].best, extra, 0, null)) != -1)
					{
						GameCanvas.ready2 = true;
						GameCanvas.ranks[v] = k;
						// A new entry at k pushes older entries at k or below down one: if the
						// first placed at 2 and the second at 1, ranks becomes 3, 1.
						for (int j = 0; j < v; j++)
						{
							if (GameCanvas.ranks[j] >= k)
							{
								GameCanvas.ranks[j]++;
							}
						}

						v++;
					}
				}
			}
		}

		if (screen == 1)
		{
			GameCanvas.ready2 = false;
			GameCanvas.loadScores(GameCanvas.difficulty2);
			GameCanvas.bestDistance = GameCanvas.heights[0];
		}

		if (screen >= 7 && screen <= 10)
		{
			GameCanvas.resetScroll();
		}

		GameCanvas.pageIndex2 = 0;
		if (screen == 12)
		{
			GameCanvas.sortSlots(2);
			// Raises the unlock level when a played slot leads the totals and the chosen range
			// equals the current level, or is range 3; the level stops at 3.
			if (GameCanvas.filledSlots < 6 && !GameCanvas.slots[GameCanvas.config[0]].empty && (GameCanvas.horizonY == GameCanvas.options[4] || GameCanvas.horizonY == 3))
			{
				if (GameCanvas.options[4] < 3)
				{
					GameCanvas.options[4]++;
				}

				if (GameCanvas.options[4] > 0)
				{
					GameCanvas.shortTable[324] = 0;
				}

				if (GameCanvas.options[4] > 1)
				{
					GameCanvas.shortTable[328] = 0;
				}

				if (GameCanvas.options[4] > 2)
				{
					GameCanvas.shortTable[332] = 0;
				}

				GameCanvas.resultsReady = true;
			}

			GameCanvas.saveResults();
			GameCanvas.startEffect(4, 180, 1);
		}

		// elapsed restarts for every screen, and the key queue is cleared so a held key does not
		// act on the new screen.
		GameCanvas.elapsed = 0;
		GameCanvas.screenId = screen;
		GameCanvas.clearKeyQueue();
		GameCanvas.refreshScreen();
		// Screen 11 deletes the saved game; exitRequested skips enterScreen for other screens.
		if (screen == 11)
		{
			GameCanvas.clearSavedGame();
		}
		else if (!GameCanvas.exitRequested)
		{
			GameCanvas.enterScreen();
		}

		return;
	}

	public static final void nextScreen()
	{
		switch (GameCanvas.screenId)
		{
			case 1: // '\001'
				// Per-phase seen flag: phase 1 uses options[12]. The first visit shows
				// instructions and sets the flag, later visits go straight to screen 3; mode 3
				// always shows them.
				if (GameCanvas.mode != 3 && GameCanvas.options[12 + GameCanvas.difficulty2 - 1] != 0)
				{
					GameCanvas.setScreen(3);
				}
				else
				{
					if (GameCanvas.mode != 3)
					{
						GameCanvas.options[12 + GameCanvas.difficulty2 - 1] = 1;
					}

					GameCanvas.saveProgress();
					GameCanvas.setScreen(2);
				}

				return;

			case 7: // '\007'
				if (GameCanvas.difficulty2 == 4)
				{
					GameCanvas.clearSavedGame();
					GameCanvas.exitRequested = true;
				}

				if (GameCanvas.ready2)
				{
					if (GameCanvas.mode == 2)
					{
						GameCanvas.setScreen(8);
					}
					else if (GameCanvas.mode == 1)
					{
						GameCanvas.setScreen(9);
					}
					else
					{
						GameCanvas.ready = true;
					}
				}
				else if (GameCanvas.mode == 1)
				{
					GameCanvas.setScreen(9);
				}
				else
				{
					GameCanvas.ready = true;
				}

				return;

			case 8: // '\b'
				if (GameCanvas.mode == 1)
				{
					GameCanvas.setScreen(9);
				}
				else
				{
					GameCanvas.ready = true;
					GameCanvas.clearSavedGame();
				}

				return;

			case 9: // '\t'
				// After phase 4, totals go to table 0; screen 10 appears only if some slot placed,
				// otherwise the page depends on whether a played slot is in the top three.
				if (GameCanvas.difficulty2 == 4)
				{
					int found = 0;
					for (int t = 0; t < GameCanvas.filledSlots; t++)
					{
						GameCanvas.ranks[t] = -1;
						int k;
						if ((k = GameCanvas.submitScore(0, GameCanvas.slots[t].name, GameCanvas.slots[t].total, GameCanvas.slots[t].rank << 24, 0, null)) != -1)
						{
							GameCanvas.ranks[found] = k;
							for (int j = 0; j < found; j++)
							{
								if (GameCanvas.ranks[j] >= k)
								{
									GameCanvas.ranks[j]++;
								}
							}

							found++;
						}
					}
					if (found > 0)
					{
						GameCanvas.setScreen(10);
						return;
					}

					GameCanvas.sortSlots(2);
					int next = 11;
					for (int t = 0; t < 3; t++)
					{
						if (!GameCanvas.slots[GameCanvas.config[t]].empty)
						{
							next = 12;
						}
					}

					GameCanvas.setScreen(next);
				}
				else
				{
					// Before phase 4 ends, the next phase begins and the flow returns to its start
					// page.
					GameCanvas.nextPhase();
					GameCanvas.setScreen(1);
				}

				return;

			case 10: // '\n'
				GameCanvas.sortSlots(2);
				int next = 11;
				for (int t = 0; t < 3; t++)
				{
					if (!GameCanvas.slots[GameCanvas.config[t]].empty)
					{
						next = 12;
					}
				}

				GameCanvas.setScreen(next);
				return;

			case 12: // '\f'
				GameCanvas.releaseBuffers();
				GameCanvas.setScreen(11);
				GameCanvas.clearSavedGame();
				return;

			case 13: // '\r'
				GameCanvas.setScreen(3);
				return;

			case 14: // '\016'
				GameCanvas.setScreen(13);
				return;
		}

		// Screens without a case, such as 2, 3 and 11, move to the next number.
		GameCanvas.setScreen(GameCanvas.screenId + 1);
	}

	public static final void applyResults()
	{
		// Mode 3 keeps no slot bests.
		if (GameCanvas.mode == 3)
		{
			return;
		}

		for (int t = 0; t < 6; t++)
		{
			// A phase result replaces the slot's best when it is higher, or lower and non-zero
			// when lowerIsBetter; the pending bonus goes with it as delta, and both buffers are
			// cleared either way.
			if (!GameCanvas.lowerIsBetter && GameCanvas.bestTimes[t] > GameCanvas.slots[t].best || GameCanvas.lowerIsBetter && GameCanvas.bestTimes[t] < GameCanvas.slots[t].best && GameCanvas.bestTimes[t] != 0)
			{
				GameCanvas.slots[t].best = GameCanvas.bestTimes[t];
				GameCanvas.slots[t].delta = GameCanvas.pendingBonus[t];
			}

			GameCanvas.bestTimes[t] = 0;
			GameCanvas.pendingBonus[t] = 0;
		}
	}

	public static final void recordResult(int time, int d)
	{
		// A negative bonus is stored as 0.
		if (d < 0)
		{
			d = 0;
		}

		GameCanvas.bestTimes[GameCanvas.activeColumn] = time;
		GameCanvas.pendingBonus[GameCanvas.activeColumn] = d;
	}

	/**
	 * Deletes the saved-game record and disables continue items 25 and 26, the reverse of what
	 * prepareMainMenu does when the record exists.
	 */
	public static final void clearSavedGame()
	{
		GameCanvas.shortTable[196] = 2;
		GameCanvas.setMenuItem(25, 3, 0);
		GameCanvas.setMenuItem(26, 3, 0);
		GameCanvas.deleteRecord("brokk");
		GameCanvas.demoMode = false;
	}

	/**
	 * Runs the closing action of the phase that was started, then starts the next phase.
	 */
	public static final void nextPhase()
	{
		if (!GameCanvas.demoMode && GameCanvas.startedPhase != -1)
		{
			GameCanvas.runMenuAction(GameCanvas.startedPhase);
			GameCanvas.startedPhase = -1;
		}

		GameCanvas.difficulty2++;
		// In mode 1 the count stops at phase 5 without starting anything.
		if (GameCanvas.mode == 1 && GameCanvas.difficulty2 == 5)
		{
			return;
		}

		// A resumed match keeps the loaded per-phase values.
		if (!GameCanvas.demoMode)
		{
			GameCanvas.activeColumn = 0;
			GameCanvas.bonus2 = 0;
			for (int t = 0; t < 6; t++)
			{
				GameCanvas.slots[t].delta = 0;
				GameCanvas.slots[t].best = 0;
				GameCanvas.columnOffsets[t] = 0;
				GameCanvas.bestTimes[t] = 0;
				GameCanvas.pendingBonus[t] = 0;
			}
		}

		// Every phase starts as higher-is-better before dispatchPhase runs.
		GameCanvas.lowerIsBetter = false;
		GameCanvas.dispatchPhase(GameCanvas.difficulty2);
		// bonus2 was just reset unless resuming, so only a resumed phase can pass false here.
		GameCanvas.startPhase(GameCanvas.difficulty2, GameCanvas.bonus2 == 0);
		GameCanvas.startedPhase = GameCanvas.difficulty2;
	}

	public static final void prepareMainMenu()
	{
		GameCanvas.resetHover();
		GameCanvas.shakeX = 0;
		if (GameCanvas.loadRecord("brokk") != null)
		{
			GameCanvas.shortTable[196] = 0;
			GameCanvas.setMenuItem(25, 3, 1);
			GameCanvas.setMenuItem(26, 3, 1);
		}

		// Each unlock level from 1 to 3 clears one menu entry; menuAction 7 sets these entries
		// back.
		if (GameCanvas.options[4] > 0)
		{
			GameCanvas.shortTable[324] = 0;
		}

		if (GameCanvas.options[4] > 1)
		{
			GameCanvas.shortTable[328] = 0;
		}

		if (GameCanvas.options[4] > 2)
		{
			GameCanvas.shortTable[332] = 0;
		}

		GameCanvas.showHint = true;
	}

	/**
	 * Preselects the current choice: mode 1 highlights row 0, menu 10 the range and menu 14 the
	 * last phase.
	 */
	public static final void initOptionMenu(int y)
	{
		if (y == 11)
		{
			GameCanvas.highlightIndex = GameCanvas.mode - 1;
		}

		if (y == 10)
		{
			GameCanvas.highlightIndex = GameCanvas.horizonY;
		}

		if (y == 14)
		{
			GameCanvas.highlightIndex = GameCanvas.shakeX;
		}

		if (GameCanvas.inMenu2)
		{
			GameCanvas.shortTable[224] = 2;
			return;
		}

		GameCanvas.shortTable[224] = 0;
	}

	public static final void menuAction(int keyCode)
	{
		// Resets all progress: slots, unlock entries, unlock level and range, then saves.
		if (keyCode == 7)
		{
			GameCanvas.clearSavedGame();
			GameCanvas.resetAllSlots();
			GameCanvas.shortTable[324] = 1;
			GameCanvas.shortTable[328] = 1;
			GameCanvas.shortTable[332] = 2;
			GameCanvas.options[4] = 0;
			GameCanvas.horizonY = 0;
			GameCanvas.saveProgress();
			return;
		}

		if (keyCode == 13)
		{
			GameCanvas.dirty2 = true;
			GameCanvas.quitGame();
			return;
		}

		// Loads the saved state and marks the next match as a resume.
		if (keyCode == 0)
		{
			GameCanvas.loadState();
			GameCanvas.demoMode = true;
			GameCanvas.dirty2 = true;
			return;
		}

		// These kind checks are mixed in with the keyCode checks, so on a kind-10 slot items 28
		// and 30 are never reached.
		if (GameCanvas.slotKinds[GameCanvas.curSlot] == 10)
		{
			GameCanvas.horizonY = GameCanvas.highlightIndex;
			int r = 0;
			if (GameCanvas.mode == 1)
			{
				r = 1;
			}

			GameCanvas.pushScreen(14 - r);
			return;
		}

		if (keyCode == 28)
		{
			if (GameCanvas.mode == 1)
			{
				GameCanvas.difficulty2 = 0;
			}

			GameCanvas.dirty2 = true;
			return;
		}

		if (keyCode == 30)
		{
			GameCanvas.pushScreen(17);
			return;
		}

		if (GameCanvas.slotKinds[GameCanvas.curSlot] == 14)
		{
			// No return follows, but curSlot's kind is 14 here, so the kind-11 block below does
			// not run.
			GameCanvas.difficulty2 = GameCanvas.highlightIndex;
			GameCanvas.shakeX = GameCanvas.difficulty2;
			if (GameCanvas.mode == 3)
			{
				GameCanvas.horizonY = 0;
				GameCanvas.dirty2 = true;
			}
			else
			{
				GameCanvas.pushScreen(13);
			}
		}

		if (GameCanvas.slotKinds[GameCanvas.curSlot] == 11)
		{
			switch (keyCode)
			{
				case 25: // '\031'
					GameCanvas.mode = 1;
					GameCanvas.pushScreen(10);
					return;

				case 26: // '\032'
					GameCanvas.mode = 2;
					GameCanvas.pushScreen(10);
					return;

				case 27: // '\033'
					GameCanvas.mode = 3;
					GameCanvas.horizonY = 0;
					GameCanvas.pushScreen(14);
					return;
			}
		}
	}

	/**
	 * Pages 12 and 17 each get their own setup, drawing and key handlers across initPage, drawPage
	 * and pageKey.
	 */
	public static final void initPage(int keyCode)
	{
		if (keyCode == 12)
		{
			GameCanvas.listOffset = 0;
			GameCanvas.resetScroll();
		}

		if (keyCode == 17)
		{
			GameCanvas.initSettings();
		}
	}

	public static final void drawPage(int keyCode)
	{
		if (keyCode == 12)
		{
			GameCanvas.paintMenu();
			GameCanvas.drawSoftKeys(-1, 70);
		}

		if (keyCode == 17)
		{
			GameCanvas.drawList();
		}
	}

	public static final void pageKey(int type, int rightKey)
	{
		if (rightKey == 12)
		{
			GameCanvas.handleMenuKey(type);
		}

		if (rightKey == 17)
		{
			GameCanvas.handleSettingsKey(type);
		}
	}

	/**
	 * Returns null for items without a hint.
	 */
	public static final String itemHint(int item)
	{
		if (item == 25 || item == 26)
		{
			return GameCanvas.labels[20];
		}
		else if (item == 7)
		{
			return GameCanvas.labels[21];
		}

		return null;
	}

	// Formats the value with two decimals and an 'm' suffix; with max set
	// the value is divided by ten first and the suffix is left out.
	public static final String formatDistance(int a, boolean max)
	{
		if (max)
		{
			a /= 10;
		}

		String nm = "";
		int t = 1000;
		// Raises t past the top digit, never below 1000, so at least one digit comes before the
		// point: 1234 gives "12.34m" and 5 gives "0.05m".
		while (t <= a)
		{
			t *= 10;
		}

		while (true)
		{
			if (t <= 1)
			{
				if (!max)
				{
					nm = new StringBuffer().append(nm).append('m').toString();
				}

				return nm;
			}

			// The point goes in once two digits are left.
			if (t == 100)
			{
				nm = new StringBuffer().append(nm).append('.').toString();
			}

			nm = new StringBuffer().append(nm).append(a / (t / 10) % 10).toString();
			t /= 10;
		}
	}

	// Insertion sort of slot indices into config: mode 1 by best result, mode 2 by total.
	public static final void sortSlots(int mode)
	{
		for (int t = 0; t < 6; t++)
		{
			GameCanvas.config[t] = (byte) t;
			int j = t;
			// The parameter mode hides the field of that name. Each index bubbles forward past any
			// entry it ties or beats, so both modes sort descending and later slots come first on
			// ties; mode 1 also pushes zero bests to the end.
			while (j > 0 && ((mode != 1 || GameCanvas.slots[GameCanvas.config[j - 1]].best <= GameCanvas.slots[t].best && GameCanvas.slots[t].best != 0 || GameCanvas.slots[GameCanvas.config[j - 1]].best == 0) && (mode != 2 || GameCanvas.slots[GameCanvas.config[j - 1]].total <= GameCanvas.slots[t].total)))
			{
				byte temp = GameCanvas.config[j - 1];
				GameCanvas.config[j - 1] = GameCanvas.config[j];
				GameCanvas.config[j] = temp;
				j--;
			}
		}
	}

	// Builds a 360-entry sine table scaled by 16384 from a cosine recurrence.
	public static final void buildSineTable()
	{
		// Built once; later calls keep the first table.
		if (GameCanvas.sinTable != null)
		{
			return;
		}
		int[] sin = new int[360];
		// Starts from 1 and the cosine of one degree scaled by 2^30, then applies cos(n) =
		// 2cos(1)cos(n-1) - cos(n-2), so the work array holds cosines scaled by 65536.
		long sn = 1073741824L;
		long csn = 1073578287L;
		sin[0] = (int) (sn >> 14);
		sin[1] = (int) (csn >> 14);
		for (int t = 2; t < 90; t++)
		{
			long j = (csn * 2147156574L >> 30) - sn;
			sin[t] = (int) (j >> 14);
			sn = csn;
			csn = j;
		}

		// The second quadrant mirrors the first with a sign flip, and the second half mirrors the
		// first half around 180.
		sin[90] = 0;
		for (int t = 89; t > 0; t--)
		{
			sin[t + 90] = -sin[90 - t];
		}

		sin[180] = -65536;
		for (int t = 179; t > 0; t--)
		{
			sin[t + 180] = sin[180 - t];
		}

		GameCanvas.sinTable = new short[360];
		for (int t = 0; t < 360; t++)
		{
			// Shifting the cosine by 270 degrees gives the sine, and >> 2 rescales it to 16384:
			// entry 90 is 65536 >> 2 = 16384, entry 0 is 0.
			GameCanvas.sinTable[t] = (short) (sin[(t + 270) % 360] >> 2);
		}
	}

	// Paints the vertical colour gradient described by activeTrack (16.16 boundaries
	// paired with colours) row by row down to row 65, blending rows that span a boundary.
	public static final void drawGradient()
	{
		// Rows are one unit of 65536 tall; limitH is the top of the row being built and
		// previousScreenY its screen row.
		int previousScreenY = GameCanvas.activeTrack[0] >> 16;
		int limit = previousScreenY << 16;
		int limitH = previousScreenY << 16;
		int rSum = 0;
		int gSum = 0;
		int bSum = 0;
		int tog = -1;
		int togs = previousScreenY;
		outer:
		for (int t = 0; t < GameCanvas.gradientCount; t++)
		{
			int prevLimit = limit;
			limit = GameCanvas.activeTrack[t + t];
			int v = GameCanvas.activeTrack[t + t + 1];
			int r = v >> 16 & 255;
			int gr = v >> 8 & 255;
			int b2 = v & 255;
			boolean go = true;
			while (go)
			{
				// h is the part of the current row this band covers, cut where the band starts
				// below the row top or ends above the row bottom.
				int h = 65536;
				if (prevLimit > limitH)
				{
					h -= prevLimit - limitH;
				}

				if (limit < limitH + 65536)
				{
					h -= limitH + 65536 - limit;
				}

				if (h != 65536)
				{
					rSum += r * h;
					gSum += gr * h;
					bSum += b2 * h;
				}

				if (limit >= limitH + 65536)
				{
					// Weights in a row add up to 65536, so each shifted sum lands in its channel
					// position; a band covering a whole row uses its colour unchanged.
					int t2 = h != 65536 ? (bSum >> 16) + (gSum >> 8 & 0xff00) + (rSum & 0xff0000) : v;
					// Rows of one colour are merged and drawn as one rectangle when the colour
					// changes.
					if (t2 != tog)
					{
						if (tog != -1)
						{
							GameCanvas.screenGraphics.setColor(tog);
							GameCanvas.screenGraphics.fillRect(0, togs, 96, previousScreenY - togs);
						}

						togs = previousScreenY;
						tog = t2;
					}

					// Row 65 is the last row built.
					if (previousScreenY >= 65)
					{
						break outer;
					}

					previousScreenY++;
					limitH += 65536;
					bSum = 0;
					gSum = 0;
					rSum = 0;
				}
				else
				{
					go = false;
				}
			}
		}
		// Draws the run still open when the loop ends.
		GameCanvas.screenGraphics.setColor(tog);
		GameCanvas.screenGraphics.fillRect(0, togs, 96, previousScreenY - togs);
	}

	// Newton's method approximating the square root of (v << 8).
	public static final int fixedSqrt(int v)
	{
		int b = 0;
		int a = v;
		do
		{
			// Keeps v = 0 from dividing by zero; it then returns 0.
			if (a == 0)
			{
				a = 1;
			}

			int j = a + (v << 8) / a >> 1;
			int k = a - j;
			// Stops once a step changes the estimate by less than 256, so v = 100 returns 178
			// after one step, while the exact root of 25600 is 160.
			if (k < 256 && k > -256)
			{
				b = j;
				break;
			}

			a = j;
		}
		while (true);
		return b;
	}

	/**
	 * Pads with leading zeros up to max characters, so (7, 3) gives "007"; longer numbers stay as
	 * they are.
	 */
	public static final String padNumber(int a, int max)
	{
		String s;
		for (s = new StringBuffer().append(a).toString(); s.length() < max; s = new StringBuffer("0").append(s).toString())
		{
		}
		return s;
	}

	/**
	 * One competitor's standing; best is the current phase's result, total adds up the phase
	 * deltas, and empty marks a slot at or after filledSlots.
	 */
	public static class Slot
	{
		public Slot()
		{
		}

		public String	name;
		/**
		 * Phase result kept by applyResults and submitted on screen 7.
		 */
		public int		best;
		/**
		 * Start position drawn in startMatch for empty slots.
		 */
		public int		startX;
		public int		total;
		/**
		 * Bonus from the best result, added to total on screen 9.
		 */
		public int		delta;
		public boolean	empty;
		/**
		 * Packed into the top byte of the extra value sent to submitScore.
		 */
		public int		rank;
	}
}
