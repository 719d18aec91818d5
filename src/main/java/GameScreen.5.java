import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] crcTable;
	public static int bonusCount;
	public static int counter;
	public static final byte[] chunkIend = "IEND".getBytes();
	public static final byte[] chunkIdat = "IDAT".getBytes();

	public static int lineSpacing;
	public static int angleIndex;
	public static int hashSeed;

	public static int frameCounter = 0;
	public static int cycleTick = 0;
	private static boolean isPaused = false;

	public static int drawX;
	public static int sfxSerial;
	public static int cameraY2;
	public static int frameDelta;

	public static byte[] bitmapData;
	public static byte[] mapAttributes;

	public static short[] digitsData;
	public static byte gcType;

	public static DataInputStream dataStream;
	public static String[] strings = new String[98];
	public static boolean[] levelCompleteFlags = new boolean[20];
	public static Graphics graphics;
	public static boolean isInGame;
	public static boolean isFireHeld;
	public static GameScreen instance;
	public static boolean isLevelComplete;
	public static boolean isGameOver;
	public static boolean isDialogOpen;
	public static int[] menuStack = new int[6];
	public static int activeItem;
	public static int defense;
	public static int pc;
	public static int kills;
	public static int visibleRows;
	public static int highlightY;
	public static int gcTimer;
	public static int editMode;
	public static int menuAnimOffset;
	public static int itemsTotal;
	public static int lastKeyTime;

	public static int bossHp;
	public static int bossMaxHp;
	public static int bossPhase;
	public static int bannerY;
	public static int bannerHeight;
	public static int bannerX;
	public static int inventoryCursor;
	public static int equipCursor;
	public static int infoY;
	public static int drawAnchor;
	public static int cursorOffset;
	public static int chargeLevel;
	public static int delta;
	public static int screenId;
	public static int difficulty;
	public static int mode;
	public static int currentIndex;
	public static int pathLength;
	public static Slot[] slots;
	public static boolean playerOnGround;
	public static boolean statusVisible;

	public static short[] sineTable;
	public static int[] pathPoints;

	public static int[] levelSpawnRates;
	public static int skyTop;
	public static int baseLimit;
	public static int horizonFar;
	public static int cameraX2;
	public static int lastLap;
	public static int boostTimer;
	public static int boostStart;
	public static int checkpointY;
	public static int[] checkpointIds;
	public static int lives;
	public static int continues;
	public static int combo;
	public static int horizon;

	public static int altitude2;
	public static int camY;
	public static int camZ;
	public static int camAngle;

	public static int sunX;
	public static int sunY;

	// Sine table scaled by 16384, built from a cosine recurrence in 1-degree steps.
	private static void buildSineTable() {
	      int[] lut;
		if(sineTable != null) {
			return;
		}
		
		lut = new int[360];
		long phase2;
		// Seeds are cos(0°) and cos(1°) scaled by 2^30; >>14 brings lut to a 65536 scale.
		long phase1 = 1073741824L;
		lut[0] = (int)(phase1>>14);
		phase2 = 1073578287L;
		lut[1] = (int)(phase2>>14);
		for(int i=2; i<90; i++) {
			// Chebyshev step cos(n) = 2cos(1°)cos(n-1) - cos(n-2), scaled by 2^30; the multiplier
			// is 2cos(1°) at that scale, and the product stays below 2^62, so the long cannot
			// overflow.
			long phaseN = ((phase2 * 2147156574L)>>30)-phase1;
			lut[i] = (int)(phaseN>>14);
			phase1 = phase2;
			phase2 = phaseN;
		}
		// The recurrence only fills 0..89; the rest comes from symmetry, with 90° set to exactly 0
		// and 180° to exactly -65536.
		lut[90] = 0;
		for(int i=89; i>0; i--)
			lut[90+i] = -lut[90-i];
		lut[180] = -65536;
		for(int i=179; i>0; i--)
			lut[180+i] = lut[180-i];
		sineTable = new short[360];
		// Shifting the index by 270 turns cosine into sine, and >>2 gives scale 16384 so entries
		// fit a short: sineTable[90] = 16384, sineTable[0] = 0.
		for(int i=360; --i>=0;)
			sineTable[i] = (short)(lut[(i + 270)%360]>>2);
	}

	// Draws the 128-wide screen as horizontal bands; each row's color is averaged
	// from the 16.16 gradient stops in pathPoints (y, rgb pairs), equal rows are filled together.
	private static void drawSkyGradient() {
		int row = pathPoints[0]>>16;
		int y2 = row<<16;
		int r = 0;
		int g = 0;
		int b = 0;
		int y1 = row<<16;
		int flush_color = -1;
		int flush_top = row;
bands:
		for(int zi=0; zi<pathLength; zi++) {
			int y0 = y2;
			y2 = pathPoints[zi+zi];
			int argb2 = pathPoints[zi+zi+1];
			int red = argb2>>16&0xff;
			int green = argb2>>8&0xff;
			int blue = argb2&0xff;
			for(;;) {
				// multiplier0 is how much of the current pixel row (y1 to y1+65536) the segment
				// y0..y2 covers; partly covered rows add each segment's color weighted by that
				// share.
				int multiplier0 = 65536;
				if(y0>y1)
					multiplier0 -= y0-y1;
				if(y2<y1+65536)
					multiplier0 -= y1+65536-y2;
				if(multiplier0 != 65536) {
					r += red*multiplier0;
					g += green*multiplier0;
					b += blue*multiplier0;
				}
				if(y2>=y1+65536) {
					int argb;
					// A row inside one segment takes its color directly; otherwise the weighted
					// sums, whose weights total 65536, are shifted back to 8 bits per channel.
					if(multiplier0 == 65536)
						argb = argb2;
					else
						argb = (b>>16) + ((g>>8)&0xff00) + (r&0xff0000);
					// A band is only filled when the color changes, so a run of equal rows costs
					// one fillRect.
					if(argb != flush_color) {
						if(flush_color != -1) {
							graphics.setColor(flush_color);
							graphics.fillRect(0, flush_top, 128, row-flush_top);
						}
						flush_top = row;
						flush_color = argb;
					}
					if(row>=160)
						break bands;
					row++;
					y1 += 65536;
					b = 0;
					g = 0;
					r = 0;
				}
				else
					break;
			}
		}
		// The last pending band is filled here, since the loop only fills on a color change.
		graphics.setColor(flush_color);
		graphics.fillRect(0, flush_top, 128, row-flush_top);
	}

	// Square root of val<<8 by Newton iteration, stopping once a step is below 256.
	private static int fixedSqrt(int val) {
		// val must stay below 2^23 or val<<8 overflows. For val 1024 the estimates go 1024, 640,
		// 524 and 524 is returned, against an exact 512.
		int appx = val;
		for(;;) {
			// Guards the division, e.g. for val 0.
			if(appx==0)
				appx = 1;
			int mid = (appx+(val<<8)/appx)>>1;
			if(appx-mid<256&&mid-appx<256)
				return mid;
			appx = mid;
		}
	}

	/**
	 * Left-pads with zeros: (7, 3) gives "007"; longer numbers are unchanged.
	 */
	private static String padNumber(int num, int minDigits) {
		String s1 = (new StringBuffer()).append(num).toString();
		for(; s1.length()<minDigits; s1 = (new StringBuffer()).append("0").append(s1).toString())
			;
		return s1;
	}

	private static void drawBackdrop(int scrollPos, int floorY, boolean gridMode) {
		for(int si=0; si<20; si++) {
			int sx = hashIndex(si+2349)+(chargeLevel*(32+si*10)>>15);
			int hv = hashIndex((si<<2)+5890+sx/512*20);
			drawSprite(115, 512+scrollPos-sx%512-20, floorY-hv%80-12, 40, 0);
		}

		int tile = -scrollPos/22;
		int parity = scrollPos/22;
		floorY -= 3;
		int col = -(scrollPos/22)+1;
		// Tiles are 22 px wide; starting one tile left of scrollPos%22 keeps the left edge covered
		// while scrolling.
		int x = scrollPos%22-22;
		for(;x<128;) {
			col++;
			
			int i5 = (difficulty==3) ? 1 : 0;
			drawSprite(116+i5, x, floorY, 36, 0);
	
			// Every other tile gets an extra sprite above it
			if((parity++&1)==0) {
				drawSprite(129, x+11, floorY-12, 33, 0);
				if(mode==4 && difficulty==1) {
					for(int gl=-1; gl<2; gl++)
						drawSprite(119, x+11+gl*3, floorY-12-12+2, 3, 0);
				}
			}
	
			if(difficulty==3 && col==7)
				drawSprite(175, x+11, floorY-6, 33, 0);
	
			int variant = angleOf(tile%3)*3;
			int shade = hashIndex((chargeLevel>>6)+tile)%5;
			if(shade>2)
				shade = 2;
			drawSprite(120+(variant+shade), x, floorY-12, 36, 0);
			tile++;
	
			drawSprite(118, x, floorY, 20, 0);
	
			x += 22;
		}

		// Runs at most once per 100 units of cameraY2, horizon holding the last run. x is at least
		// 128 after the tile loop, so x-128-22 lands back on screen.
		if(gridMode&&cameraY2-horizon>=100) {
			for(int au=0; au<2; au++)
				drawSprite(119, x+hashIndex((chargeLevel>>6)+au*19)%128-128-22, floorY-hashIndex((chargeLevel>>6)+au*19)%12, 3, 0);
			horizon = cameraY2;
		}
	}

	private static void drawEffects(int bossTimer, int py) {
		for(int bv=3; bv>=0; bv--) {
			// Slots 0..3 hold the left history and 4..7 the right; each shows for 300 units,
			// moving 19 px diagonally, e.g. 150 units in gives 150*19/300 = 9.
			if(levelSpawnRates[bv]>bossTimer-300) {
				int vrx = (bossTimer-levelSpawnRates[bv])*19/300;
				drawSprite(142, -vrx, py+vrx, 6, 4);
			}
		}
		for(int bv=3; bv>=0; bv--) {
			if(levelSpawnRates[4+bv]>bossTimer-300) {
				int vrx = (bossTimer-levelSpawnRates[4+bv])*19/300;
				drawSprite(142, 128+vrx, py+vrx, 10, 0);
			}
		}

		int portalVy;
		// The portal sprite drops from 10 px above py to py over 250 units after horizonFar.
		if(bossTimer-horizonFar>250)
			portalVy = 0;
		else
			portalVy = 10-((bossTimer-horizonFar)*10/250);
		if(skyTop==0) {
			drawSprite(141, 0, py-portalVy, 6, 4);
			drawSprite(143, 3, py-portalVy, 6, 0);
		}
		if(skyTop==1) {
			drawSprite(141, 128, py-portalVy, 10, 0);
			drawSprite(144, 125, py-portalVy, 10, 0);
		}

		if(bossTimer<lastLap+500) {
			int lsVy;
			if(bossTimer-lastLap>250)
				lsVy = 0;
			else
				lsVy = 10-((bossTimer-lastLap)*10/250);
			drawSprite(145, (skyTop==0) ? 119 : 9, py-lsVy, 3, 0);
		}
	}

	private static void pulseTrack(int bp1, boolean isLeftGate, boolean isRightGate) {
		// Within 500 units of the last miss, calls are ignored.
		if(bp1<lastLap+500)
			return;
		// The first accepted call starts the run; stepSpeed moves nothing while cameraX2 is
		// negative.
		if(cameraX2<0)
			cameraX2 = bp1;
	    if((isLeftGate&&skyTop==0)||(isRightGate&&skyTop==1)) {
	        int ds = (skyTop==0) ? 0 : 4;
	        // Shifting from the top down moves each entry up a slot without overwriting; the
	        // oldest of the four drops out.
	        for(int i=2; i>=0; i--)
	        	levelSpawnRates[ds+i+1] = levelSpawnRates[ds+i];
	        levelSpawnRates[ds] = bp1;
	        baseLimit += 768000;
	        if(baseLimit>3072000)
	            baseLimit = 3072000;
	        horizonFar = bp1;
	        
	    	boostTimer = 511;
	    	boostStart = -1;
	        // After a hit baseLimit lies between 1792000 and 3072000, so the sound index runs 12
	        // to 17.
	        playSound(12+5*(baseLimit-1792000)/1280000, 128, 1);
	        skyTop = (readFlags()&0x1FF)>>8;
	        
	    } else {
	    	// A miss lowers speed, floored at 1024000, and starts the 500-unit lockout.
	    	baseLimit -= 1280000;
	        if(baseLimit<1024000)
	        	baseLimit = 1024000;
	        lastLap = bp1;
	        playSound(18, 120, 1);
	        if(mode==1) {
	            vibrate(300);
	        } else {
	            vibrate(150);
	        }
	    }
	}

	
	// Returns travel distance in fixed-point
	private static int stepSpeed(int bp1) {
		int travelDist;
		int speedReduce;
		travelDist = speedReduce = 0;
		if(cameraX2>=0) {
			if(boostTimer>0) {
				boostTimer -= frameDelta;
				// If the boost ends inside this step, boostStart is set back to the moment it
				// reached zero, scaling the overshoot from frameDelta to delta.
				if(boostTimer<=0)
					boostStart = bp1-(delta*-boostTimer)/frameDelta;
			}
			if(boostTimer<=0&&bp1>boostStart) {
				// Deceleration is 1280000 per 1000 time units, counted only after boostStart;
				// delta above 1677 would overflow 1280000*delta.
				if(bp1-delta>=boostStart)
					speedReduce = 1280000*delta/1000;
				else
					speedReduce = 1280000*(bp1-boostStart)/1000;
			}
			if(baseLimit-speedReduce<1024000) 
				speedReduce = baseLimit-1024000;
			// Distance uses the mean of start and end speed: baseLimit 2048000, delta 50 and full
			// deceleration give speedReduce 64000 and travel (2048000-32000)*50/1000 = 100800.
			travelDist = (baseLimit-(speedReduce>>1))*delta/1000;
			baseLimit -= speedReduce;
		}
		return travelDist;
	}

	private static void allocLevelSpawn() {
		levelSpawnRates = new int[8];
	}

	private static void freeLevelSpawn() {
		levelSpawnRates = null;
	}

	private static void resetLevelSpawn() {
		// -512 keeps every history sprite hidden from time 0 on, since entries show only while
		// newer than time-300. allocLevelSpawn must run first.
		for(int i=0; i<8; i++)
			levelSpawnRates[i] = -512;
		baseLimit = 1024000;
		skyTop = (readFlags()&0x1FF)>>8;
		horizonFar = 0;
		cameraX2 = -1;
		boostTimer = 0;
		boostStart = 0;
		// -500 makes the miss lockout end at time 0.
		lastLap = -500;
	}

	private static void drawButton(int x, int y, boolean lastVisible) {
		if(lastVisible)
			graphics.setColor(0xCCCCCC);
		else
			graphics.setColor(0xFFFFFF);
		graphics.fillRect(x-47, y-17, 95, 17);
		drawSprite(168, x-1, y-1, 40, 0);
		drawSprite(168, x+47-1, y-1, 40, 0);
	}

	private static void drawTitleText(String text) {
		drawStyledText(0, text, 8, 10, 112, 159-getFontHeight(1024)-5, 2, 2, 8, true);
	}

	private static void drawFrameBox() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(bannerY, bannerHeight, bannerX, inventoryCursor);
		graphics.setColor(0xE20A16);
		graphics.drawRect(bannerY-1, bannerHeight-1, bannerX+1, inventoryCursor+1);
		graphics.drawRect(bannerY-2, bannerHeight-2, bannerX+3, inventoryCursor+3);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(bannerY-3, bannerHeight-3, bannerX+5, inventoryCursor+5);
		graphics.setColor(0x7f7f7f);
		drawTimer(drawAnchor, equipCursor, infoY, cursorOffset);
	}

	private static void drawTimerBar(int currentTick, int elapsed, boolean mirrored) {
		// 65536 maps to 65 px, e.g. 32768 to 32; the bars open from the center by that much each
		// side and the icon and time slide outward with them.
		elapsed = elapsed*65>>16;
		if(elapsed>0) {
			graphics.setColor(0xFFA900);
			graphics.fillRect(0, 9, 64-elapsed, 2);
			graphics.fillRect(64+elapsed, 9, 128-(64+elapsed), 2);
			graphics.setColor(0xFF0000);
			graphics.fillRect(0, 11, 64-elapsed, 2);
			graphics.fillRect(64+elapsed, 11, 128-(64+elapsed), 2);
		} else {
			graphics.setColor(0xFFA900);
			graphics.fillRect(0, 9, 128, 2);
			graphics.setColor(0xFF0000);
			graphics.fillRect(0, 11, 128, 2);
		}
		drawSprite(19+slots[currentIndex].iconIndex, 4-elapsed, 12, 36, 0);
		String timeText = formatTime(currentTick, !mirrored);
		drawText(timeText, 124+elapsed, 12, 40);
	}

	private static void drawSoftButton(int yOffset, boolean isPressed) {
		graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, isPressed?yOffset:yOffset+1, 128);
		graphics.setColor(0xE20A16);
		drawHorizontalLine(0, isPressed?yOffset+1:yOffset, 128);
	}

	private static void drawListRow(String label, int textColor, int iconIdx, int level, String rightLabel, int y) {
		int rowH = getFontHeight(0)*3>>1;
		
		graphics.setColor(0xE20A16);
		drawHorizontalLine(0, y, 128);
		y++;
		drawHorizontalLine(0, y+(rowH<<1)+1, 128);
		graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, y+(rowH<<1), 128);
		
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, y, 128, rowH);
		graphics.setColor(textColor);
		drawStyledTextRow(0, label, 8, y+rowH-(getFontHeight(0)>>1), 36);
		y += rowH;
		
		graphics.setColor((screenId!=9&&screenId!=11) ? 0xFFA900 : 0xBFBFBF);
		graphics.fillRect(0, y, 128, rowH);
		int vy = y+(rowH-((rowH-8)>>1));
		drawSprite(iconIdx, 8, vy, 36, 0);
		if(level!=-1)
			drawText(level+"p", 25, vy, 36);
		if(rightLabel!=null)
			drawText(rightLabel, 120, vy, 40);
	}

	private static void drawHeader(int cursorId, String statusText, boolean rightAligned) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 22);
		if(cursorId!=-1)
			drawSprite(cursorId, 0, 0, 20, 0);
		if(statusText!=null) {
			graphics.setColor(0xFFFFFF);
			drawStyledTextRow(1024, statusText, rightAligned?64:124, (22-getFontHeight(0))>>1, rightAligned?17:24);
		}
		graphics.setColor(0x7f7f7f);
		drawHorizontalLine(0, 19, 128);
		graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, 20, 128);
		graphics.setColor(screenId==9 ? 0xBFBFBF : 0xFFA900);
		drawHorizontalLine(0, 21, 128);
	}

	private static void drawIntroScene(int px, int sy, boolean withSprites) {
		if(playerOnGround) {
			// drawSkyGradient and computeProjection read these globals, so the intro camera and
			// gradient are swapped in and all put back before returning.
			int savedAltitude = altitude2;
			int savedCamY = camY;
			int savedCamZ = camZ;
			int savedCamAngle = camAngle;
			int[] savedPoints = pathPoints;
			int savedLength = pathLength;
			pathPoints = checkpointIds;
			pathLength = 19;
			altitude2 = 0;
		    camY = 3000+sy;
		    camZ = -2400;
		    camAngle = 6400;
		    drawSkyGradient();
			graphics.setColor(0xFFFFFF);
			for(int ox=-7680-px%3840; ox<7680; ox += 3840) {
		        computeProjection(ox, 0, 5888);
				int x0 = sunX>>8;
				int y0 = sunY>>8;
		        computeProjection(ox, 0, 512);
				int x1 = sunX>>8;
				int y1 = sunY>>8;
				graphics.drawLine(x0, y0, x1-1, y1);
				graphics.drawLine(x0, y0, x1, y1);
				graphics.drawLine(x0, y0, x1+1, y1);
			}
			pathPoints = savedPoints;
			pathLength = savedLength;
			if(withSprites) {
				// Gives three sprites at depths 2560, 1664 and 768, far to near, so nearer ones
				// overdraw farther ones.
				int off = 3072;
				while(off>768) {
					off -= 768;
				    off -= 128;
					computeProjection(angleOf(hashIndex(off>>3)-px)%20000-10000, 0, off+384);
					drawSprite(114, sunX>>8, sunY>>8, 33, 0);
				}
			}
			altitude2 = savedAltitude;
			camY = savedCamY;
			camZ = savedCamZ;
			camAngle = savedCamAngle;
		}
	}

	/**
	 * Returns i1 at step 0 and i0 at step == totalSteps; totalSteps must not be 0. (31, 103, 625,
	 * 1250) gives 67.
	 */
	private static int interpolate(int i1, int i0, int step, int totalSteps) {
		return (i1*((totalSteps)-step)+i0*step)/(totalSteps);
	}

	private static void replaceColor(int[] target, int findc, int repc) {
		int count = target.length;
		// Only odd indices, the second value of each pair, are compared.
		for(int i=1; i<count; i+=2) {
			if(target[i]==findc)
				target[i] = repc;
		}
	}

	private static void replaceColors(int[] target, int[] pal, int idx, int paletteSize) {
		// pal holds paletteSize (find, replace) pairs from idx, applied in order, so a later pair
		// can change a color an earlier one wrote.
		for(int i=idx; i<idx+paletteSize*2; i+=2)
			replaceColor(target, pal[i], pal[i+1]);
	}

	private static void resetTitle() {
		checkpointY = 0;
		playSound(0, 128, 1);
	}

	private static void drawTitleScreen() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 160);
		// Timeline in checkpointY: static logo until 1150, then the intro, where slide-in runs
		// 1300-2100, spread 2800-4050, drop 4000-4500 and slide-out 7300-8100.
		if(checkpointY<1150) {
			drawSprite(108, 64, 159-getFontHeight(1024)-4-10, 33, 0);
			drawSprite(109, 64, (159-getFontHeight(1024)-4-10)>>1, 3, 0);
		} else {
			int introTime = checkpointY-1150;
			if(introTime<0) {
				introTime = 0;
			}
			drawIntroScene(introTime*introTime/1400, 0, true);
			int zoom = introTime-2800;
			if(zoom>1250) {
				zoom = 1250;
			}
			if(zoom<0)
				zoom = 0;
			int slide = introTime-1300;
			if(introTime>7300) {
				slide = introTime-7300;
			}
			if(slide>800) {
				slide = 800;
			}
			if(slide<0)
				slide = 0;
			int drop = introTime-4000;
			if(drop>500)
				drop = 500;
			if(drop<0)
				drop = 0;
			int logoWidth = interpolate(31, 103, zoom, 1250);
			int logoHeight = interpolate(25, 25, zoom, 1250);
			int logoX;
			if(introTime>7300) {
				logoX = interpolate(64-(logoWidth>>1), -logoWidth, slide, 800);
			} else {
				logoX = interpolate(128, 64-(logoWidth>>1), slide, 800);
			}
			int logoY = 80-(logoHeight>>1)-12;
			int firstX = logoX+interpolate(10, 10, drop, 500);
			int firstY = logoY+interpolate(9, 0, drop, 500);
			int secondX = logoX+interpolate(0, 0, zoom, 1250);
			int secondY = logoY+interpolate(7, 7, zoom, 1250);
			int thirdX = logoX+interpolate(8, 49, zoom, 1250);
			int thirdY = logoY+interpolate(7, 7, zoom, 1250);
			int lastX = logoX+interpolate(9, 81, zoom, 1250);
			int lastY = logoY+interpolate(3, 3, zoom, 1250);
			// The first three parts are clipped to the left of the last one
			setClip(0, 0, lastX+11-2, 160);
			drawSprite(110, firstX, firstY, 20, 0);
			drawSprite(111, secondX, secondY, 20, 0);
			drawSprite(112, thirdX, thirdY, 20, 0);
			setClip(0, 0, 128, 160);
			drawSprite(113, lastX, lastY, 20, 0);
		}
		// Past 9250 a key press is sent every frame to leave the title.
		if(checkpointY>9250)
			instance.keyPressed(digitsData[4]-20);
		checkpointY += frameDelta;
	}

	private static void checkTimeout() {
	    if(lives>cameraY2)
			lives = cameraY2-1000;
	    // Waits for a paint at most once per 100 units; a clock that ran backwards makes it wait
	    // at once.
	    if(cameraY2-lives>100) {
	        waitForPaint();
			lives = cameraY2;
	    }
	}

	private static void drawLoading() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 160);
		// continues is the dot count 0..3, stepping on frames where cameraY2 is a multiple of 3.
		if(cameraY2%3==0)
			continues++;
		if(continues>3||continues<0)
			continues = 0;
		drawIntroScene(cameraY2, 0, false);

		graphics.setColor(0xFFFFFF);
		drawX = 0;
		if(continues==0) {
			// Centered on the text without dots, so it does not shift as dots appear.
			drawStyledTextRow(1024, strings[42], 64-(getTextWidth(0, strings[42])>>1), 80, 36);
			return;
		}
		if(continues==1) {
			drawStyledTextRow(1024, (new StringBuffer()).append(strings[42]).append('.').toString(), 64-(getTextWidth(0, strings[42])>>1), 80, 36);
			return;
		}
		if(continues==2) {
			drawStyledTextRow(1024, (new StringBuffer()).append(strings[42]).append("..").toString(), 64-(getTextWidth(0, strings[42])>>1), 80, 36);
			return;
		}
		if(continues==3)
			drawStyledTextRow(1024, (new StringBuffer()).append(strings[42]).append("...").toString(), 64-(getTextWidth(0, strings[42])>>1), 80, 36);
	}

	private static void resetCombo() {
		combo = -1;
	}

	private static void drawMenuScreen() {
	    graphics.setColor(0xFFFFFF);
	    graphics.fillRect(0, 0, 128, 160);
		if(menuStack[activeItem]==18) {
			isLevelComplete = false;
		}
	    if(!statusVisible&&isDialogOpen) {return;}
	    String titleStr;
	    if(menuStack[activeItem]==0) {
	        titleStr = null;
	    } else {
	        titleStr = strings[pc];
	    }
	    drawHeader(-1, titleStr, true);

	    // Sprite slides in from the right during the first 700 ms
	    if(statusVisible && menuStack[activeItem]==0) {
	        // combo -1 means the slide has not started; the first frame records its start.
	        if(combo<0)
	            combo = cameraY2;
	        int alpha = cameraY2-combo;
	        int badgeX = 0;
	        if(alpha<700) {
	            // At alpha 0 the sprite sits 116 px right of center, at 350 it is 58, from 700 on
	            // 0.
	            badgeX = 103+interpolate(13, -103, alpha, 700);
	        }
	        drawSprite(0, 64+badgeX, 0, 17, 0);
	    }

		if((!isInGame || !isFireHeld && isInGame)&&!isDialogOpen&&!isGameOver&&(defense==0||defense==3)) {
			if(defense==3 && editMode==2) {
				graphics.setColor(0xFFA900);
			} else
				graphics.setColor(0xE20A16);
			graphics.fillRect(0, highlightY-1, 128, highlightY+getFontHeight(0)-highlightY+1);
		}

	    if(!isDialogOpen||menuStack[activeItem]!=0) {
	        graphics.setColor((screenId==9) ? 0xBFBFBF : 0xFFA900);
	    }

	    drawHorizontalLine(0, 159-getFontHeight(1024)-4, 128);
	    graphics.setColor(0xFFFFFF);
		drawHorizontalLine(0, 159-getFontHeight(1024)-4+1, 128);
	    graphics.setColor(0x7f7f7f);
		drawHorizontalLine(0, 159-getFontHeight(1024)-4+2, 128);
	    graphics.setColor(0xBFBFBF);
	    graphics.setColor(0xBFBFBF);
	    graphics.fillRect(0, 159-getFontHeight(1024)-4+3, 128, 160-(159-getFontHeight(1024)-4)-3);
	}
}
