import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[] crcTable;
	public static int crcValue;
	public static final byte[] chunkTrns = "tRNS".getBytes();
	public static final byte[] chunkIend = "IEND".getBytes();
	public static final byte[] chunkIdat = "IDAT".getBytes();
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] buffer = new byte[4906];
	public static int dataLength;
	public static int dataOffset;
	public static byte[] cacheBuffer = new byte[4906];
	public static int[] pageFlags = new int[195];
	public static int cacheOffset = 0;
	public static int cachedBlockY = 0;
	public static int prCount = 0;
	public static int blockStep = 1;
	private static byte[][] resources;
	private static PlayerListener playerListener = new PlayerListener()
	{
		public final void playerUpdate( Player player, String event, Object data )
		{
		}
	};
	private static VolumeControl volumeControl;
	/**
	 * Proportional face, plain style, large size.
	 */
	public static Font largeFont = Font.getFont( 64, 0, 16 );
	public static int textStyle;
	public static int selectedIndex = -1;
	public static int cachedFontFrame = -1;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int alphaLevel = 128;
	public static int startTime;
	public static int currentTime;
	public static int deltaTime;
	public static int frameCount;
	public static boolean menuDirty;
	public static int lastInputTime;
	public static int elapsedTime;
	public static int scrollPos;
	public static int scrollMax;
	public static int cursorX;
	public static int cursorY;
	public static byte[] settings;
	public static short[] menuData;
	public static boolean isInitialized;
	public static byte defaultVolume;
	public static boolean skipOverlay;
	public static long lastFrameTime = 0L;
	public static String[] labels = new String[98];
	public static int frameCounter = 0;
	public static boolean dirty;
	public static Graphics graphics;
	public static boolean paintDone;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean inGame;
	public static boolean playing;
	public static boolean interrupted;
	public static boolean paused;
	public static boolean repaintRequested;
	public static GameApp app;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int lastKeyTime;
	public static Object keyLock = new Object();
	public static boolean idle;
	public static boolean resumeRequested;
	public static boolean soundPromptActive;
	public static boolean dialogOpen;
	public static boolean promptShown;
	public static boolean menuAssetsLoaded;
	public static int dialogItem;
	public static String dialogText;
	public static int[] menuStack = new int[6];
	public static int[] menuCursorStack = new int[6];
	public static int[] menuItems = new int[8];
	public static int menuDepth;
	public static int focusItem;
	public static int itemCount;
	public static int menuType;
	public static int menuTitle;
	public static int scrollTop;
	public static int nextMainMenu;
	public static int nextPauseMenu;
	public static int textScroll;
	public static int visibleRows;
	public static int highlightY;
	public static String[] playerNames;
	public static int nameIndex;
	public static int nameMode;
	public static int lastKey;
	public static int lastKeyPressTime;
	public static byte charIndex;
	public static int nameScrollTop;
	public static int nameVisibleRows;
	public static int playerCount;
	public static int maxPlayers;
	public static byte[] keyCharOffsets;
	public static byte[] keyChars;
	public static int dialogScroll;
	public static int currentScreen;
	public static int dialogLineCount;
	public static int textMaxScroll;
	public static int messageFont;
	public static int messageWidth;
	public static int messageHeight;
	public static String message;
	public static int pendingAction;

	private static void initGame()
	{
		if ( isInitialized )
			return;

		initGraphics();
		loadOptions();
		openResource( 0 );
		pendingAction = -1;
		loadStrings( 2 );
		isInitialized = true;
		loadSpriteGroup( 2 );
		resetState();
		startIntro();
	}

	public final void run()
	{
		// Cleared first so initGame runs in full every time the thread starts.
		isInitialized = false;
		currentScreen = -1;
		paintDone = true;
		loadResourceTables();
		initGame();
		inGame = false;
		playing = false;
		interrupted = false;
		repaintRequested = false;
		skipOverlay = false;
		paused = false;
		updateMenuView();
		resetKeys();

		while ( gameThread != null )
		{
			idle = false;

			// soft pause
			while ( paused )
			{
				try
				{
					Thread.sleep( 100L );
				}
				catch ( Exception e )
				{
				}
				// shutdown clears gameThread, so each long step is followed by a check to stop
				// promptly.
				if ( gameThread == null )
					return;
			}

			updateFrameTiming();

			// Backlight handling is refreshed every 3 seconds of elapsed time.
			if ( ( elapsedTime - lastFrameTime ) >= 3000L )
			{
				updateLights();
				lastFrameTime = elapsedTime;
			}

			processKeys();

			if ( gameThread == null )
				return;

			if ( playing )
			{
				// A false return ends the round and rebuilds the menu.
				if ( !updateGame() )
				{
					if ( gameThread == null )
						return;
					resetLevelState();
					resetFrameTiming();
					inGame = false;
					playing = false;
					repaintRequested = false;
					updateMenuView();
					resetKeys();
				}
			}
			else if ( !refreshCursor() )
			{
				if ( gameThread == null )
					return;
				repaintRequested = false;
				playing = true;
				if ( !inGame )
				{
					unloadMenu();
					resetFrameTiming();
					inGame = true;
					startRound();
				}
				else if ( message != null )
				{
					wrapText( messageFont, message, messageWidth, messageHeight, false );
				}
				resetKeys();
			}

			if ( gameThread == null )
				return;

			if ( repaintRequested )
			{
				instance.requestRepaint();

				// Waits until the painter reports paintDone and no one set dirty during the yield.
				// Any repaint request that arrives mid-wait makes the loop go round again.
				do
				{
					dirty = false;

					try
					{
						Thread.yield();
					}
					catch ( Exception exception )
					{
					}
				}
				while ( !paintDone || dirty );
				repaintRequested = false;
			}
			else
			{
				if ( gameThread == null )
					return;
				try
				{
					Thread.yield();
				}
				catch ( Exception exception )
				{
				}
			}

			// Once the menu has had no key press for 10 seconds, the loop blocks on keyLock for up
			// to 10 seconds instead of spinning. If the wait is interrupted, the idle clock
			// restarts.
			if ( ( !playing & idle ) && ( ( lastKeyTime + 10000 ) < (int)System.currentTimeMillis() ) )
			{
				synchronized ( keyLock )
				{
					try
					{
						keyLock.wait( 10000L );
					}
					catch ( Exception exception )
					{
						lastKeyTime = (int)System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void shutdown()
	{
		gameThread = null;
		stopMusic();
		saveOptions();
	}

	private static void exitApp()
	{
		app.quit();
	}

	private static void returnToMenu()
	{
		stopMusic();
		playing = false;
		updateMenuView();
	}

	// menu item table: 4 shorts per item starting at 377 (type, parameter, flags, label)
	private static void setItemEntry( int index, int type, int param )
	{
		menuData[377 + index * 4] = (short)type;
		menuData[377 + index * 4 + 1] = (short)param;
	}

	private static void resetState()
	{
		soundPromptActive = true;
		nextMainMenu = -1;
		promptShown = false;
		menuAssetsLoaded = false;
		menuTitle = -1;
		nextPauseMenu = -1;
		highlightY = -1;
		dialogOpen = false;
		playerCount = 1;
	}

	private static void updateMenuView()
	{
		if ( soundPromptActive )
		{
			loadSpriteGroup( 7 );
			loadStrings( 4 );
			// Sound stays off until the player answers the sound prompt, whose item 9 turns it on.
			settings[0] = 0;
			tryOpenDialog( 9 );
			return;
		}

		// Rows that fit between the 27-pixel top area and the soft-key bar. For example, with both
		// fonts 16 pixels high, (159 - 16 - 36) / 16 = 6 rows.
		visibleRows = ( 159 - getFontHeight( 1024 ) - 4 - 5 - 27 ) / getFontHeight( 0 );
		resumeRequested = false;
		resetMenuDepth();

		if ( inGame )
		{
			if ( nextPauseMenu != -1 )
			{
				pushMenu( nextPauseMenu );
				nextPauseMenu = -1;
			}
			else
			{
				pushMenu( 2 );
			}
			stopMusic();
			return;
		}

		// back to main menu
		loadSpriteGroup( 0 );
		loadStrings( 1 );
		if ( !menuAssetsLoaded )
		{
			loadMenuAssets();
			menuAssetsLoaded = true;
		}
		pushMenu( 0 );
		if ( nextMainMenu != -1 )
		{
			pushMenu( nextMainMenu );
			nextMainMenu = -1;
		}
	}

	private static void unloadMenu()
	{
		unloadSpriteGroup( 0 );
		clearStrings( 1 );
		dialogText = null;
	}

	private static boolean refreshCursor()
	{
		if ( soundPromptActive )
		{
			if ( !promptShown && !dialogOpen )
			{
				showSoundPrompt();
				promptShown = true;
			}
			repaintRequested = true;
			return true;
		}

		// Only a resume request returns false, which makes run switch from the menu to play.
		if ( resumeRequested )
			return false;

		// Slides the window just enough to keep the focused item visible.
		while ( scrollTop > focusItem )
			scrollTop--;
		while ( ( scrollTop + visibleRows ) <= focusItem )
			scrollTop++;

		if ( menuType == 0 )
		{
			int rowHeight = getFontHeight( 0 );
			// Row y is the top area plus the row offset. With 16-pixel rows, the third visible row
			// sits at 27 + 2 * 16 = 59.
			highlightY = 27 + ( focusItem - scrollTop ) * rowHeight;
		}
		else if ( menuType == 3 )
		{
			while ( nameScrollTop > nameIndex )
				nameScrollTop--;

			while ( ( nameScrollTop + nameVisibleRows ) <= nameIndex )
				nameScrollTop++;

			highlightY = 27 + ( nameIndex - nameScrollTop ) * getFontHeight( 0 );
		}
		else
			highlightY = -1;

		if ( dialogOpen )
			highlightY = -1;

		repaintRequested = true;
		return true;
	}

	private static boolean tryOpenDialog( int itemId )
	{
		// The confirmation flag is the item's parameter slot. A type 2 or 3 item whose parameter
		// is 1 asks first. The return value is true when the action may go ahead now, and false
		// when a dialog was opened instead.
		short dialogFlag = menuData[377 + itemId * 4 + 1];

		if ( !dialogOpen && ( dialogFlag == 1 ) )
		{
			dialogOpen = true;
			dialogItem = itemId;

			dialogText = itemLabel( itemId );

			if ( dialogText == null )
				dialogText = replacePlaceholder( labels[28], labels[menuData[377 + itemId * 4 + 3]], 1 );

			wrapText( 0, dialogText, 120, 159 - getFontHeight( 1024 ) - 4 - 5 - 27, false );

			dialogScroll = 0;
			return false;
		}
		return true;
	}

	private static void activateItem( int item, int action )
	{
		short type = menuData[377 + item * 4];
		short param = menuData[377 + item * 4 + 1];

		if ( ( type == 1 ) && ( action == 1 ) )
			pushMenu( param );

		if ( ( type == 4 ) && ( action == 1 ) )
		{
			// Toggles between 0 and 1. Parameter 0 is sound, 1 vibration, 2 lights.
			settings[param] = (byte)( 1 - settings[param] );
			saveOptions();

			if ( param == 0 )
				stopMusic();

			if ( ( param == 1 ) && ( settings[1] != 0 ) )
				vibrate( 150 );

			if ( param == 2 )
				updateLights();
		}

		if ( type == 5 )
		{
			// Select passes 100, right passes +1 and left passes -1 to adjustVolume.
			if ( action == 1 )
				adjustVolume( param, 100 );

			if ( action == 2 )
				adjustVolume( param, 1 );

			if ( action == 3 )
				adjustVolume( param, -1 );

			// Music stops once the sound volume reaches zero.
			if ( ( param == 0 ) && ( settings[param] == 0 ) )
				stopMusic();

			saveOptions();
		}

		if ( ( type == 2 ) && ( action == 1 ) && tryOpenDialog( item ) )
			handleCommand( item );

		if ( ( type == 3 ) && ( action == 1 ) && tryOpenDialog( item ) )
			updateItemState( item );
	}

	private static void handleCommand( int command )
	{
		if ( command == 12 )
			resumeRequested = true;

		if ( command == 5 )
			exitApp();

		if ( command == 14 )
			popMenu();

		if ( command == 15 )
		{
			// dialogOpen is still true here, so tryOpenDialog returns true and the confirmed
			// command runs. Clearing dialogOpen first would just reopen the same confirmation.
			activateItem( dialogItem, 1 );
			dialogOpen = false;
		}

		if ( command == 16 )
			dialogOpen = false;

		if ( command == 7 )
			startGameFromMenu();

		if ( command == 9 )
		{
			// A zero default volume falls back to 64, so enabling sound is always audible.
			settings[3] = defaultVolume;
			if ( settings[3] == 0 )
				settings[3] = 64;
			settings[0] = 1;
			setVolume( settings[3] );
		}
	}

	private static void handleMenuKey( int keys )
	{
		if ( dialogOpen )
		{
			if ( isKey( keys, 262148 ) )
				activateItem( 15, 1 );

			if ( isKey( keys, 13 ) )
				activateItem( 16, 1 );

			if ( isKey( keys, 131072 ) && ( --dialogScroll < 0 ) )
				dialogScroll = 0;

			if ( isKey( keys, 131074 ) && ( ++dialogScroll >= dialogLineCount - 1 ) )
				dialogScroll = dialogLineCount - 1;

			return;
		}

		if ( soundPromptActive )
		{
			// The prompt can only be dismissed after it has been shown.
			if ( promptShown && isKey( keys, 327690 ) )
			{
				soundPromptActive = false;
				unloadSpriteGroup( 7 );
				clearStrings( 4 );
				updateMenuView();
				resetKeys();
			}
			return;
		}

		switch ( menuType )
		{
			case 0:
			{
				int step = 0;

				if ( isKey( keys, 131072 ) )
					step = -1;

				if ( isKey( keys, 131074 ) )
					step = 1;

				while ( step != 0 )
				{
					menuDirty = true;
					lastInputTime = currentTime;
					focusItem += step;

					if ( focusItem < 0 )
						focusItem = itemCount - 1;

					if ( focusItem >= itemCount )
						focusItem = 0;

					// items with a non-zero flag are skipped
					if ( menuData[377 + menuItems[focusItem] * 4 + 2] == 0 )
						step = 0;
				}

				int item = menuItems[focusItem];

				if ( !isKey( keys, 262148 ) && !isKey( keys, 131087 ) && !isKey( keys, 131089 ) )
					break;

				int action = 1;

				// Select wins over left and right. Left and right give actions 2 and 3.
				if ( !isKey( keys, 262148 ) )
				{
					if ( isKey( keys, 131087 ) )
						action = 2;
					else if ( isKey( keys, 131089 ) )
						action = 3;
				}
				activateItem( item, action );
				break;
			}

			case 1:
				if ( isKey( keys, 131074 ) )
					textScroll++;

				if ( isKey( keys, 131072 ) )
					textScroll--;

				if ( textScroll > textMaxScroll )
					textScroll = textMaxScroll;

				if ( textScroll < 0 )
					textScroll = 0;
				break;

			case 2:
				// Custom menus handle their own back key, so this case returns before the shared
				// handling below.
				handleCustomMenuKey( keys, menuStack[menuDepth] );

				if ( isKey( keys, 131072 ) || isKey( keys, 131074 ) )
				{
					menuDirty = true;
					lastInputTime = currentTime;
				}
				return;

			case 3:
			{
				// player list: -2 is the confirm row, -1 the player count row
				if ( nameMode == 1 )
				{
					if ( isKey( keys, 13 ) )
					{
						activateItem( 14, 1 );
						return;
					}

					if ( isKey( keys, 131072 ) )
					{
						nameIndex--;
						if ( nameIndex < -2 )
							nameIndex = playerCount - 1;
						menuDirty = true;
					}
					else if ( isKey( keys, 131074 ) )
					{
						nameIndex++;
						if ( nameIndex == playerCount )
							nameIndex = -2;
						menuDirty = true;
					}
					else if ( nameIndex == -1 )
					{
						if ( isKey( keys, 131089 ) )
						{
							// playerCount cycles through 1 to maxPlayers in both directions.
							if ( --playerCount == 0 )
								playerCount = maxPlayers;
							menuDirty = true;
						}
						else if ( isKey( keys, 131087 ) || isKey( keys, 262148 ) )
						{
							if ( ++playerCount > maxPlayers )
								playerCount = 1;
							menuDirty = true;
						}
					}
					else if ( isKey( keys, 262148 ) )
					{
						if ( nameIndex == -2 )
						{
							try
							{
								// Record layout is one byte with the player count, then one UTF
								// string per player. buildMenu reads it back in the same order.
								byteOut = new ByteArrayOutputStream();
								dataOut = new DataOutputStream( byteOut );
								dataOut.writeByte( playerCount );

								for ( int i = 0; i < playerCount; i++ )
								{
									String name;

									if ( ( name = playerNames[i] ).equals( "" ) )
										name = new StringBuffer( "Playman" ).append( i + 1 ).toString();

									dataOut.writeUTF( name );
								}

								byte[] record = byteOut.toByteArray();
								byteOut = null;
								dataOut = null;
								saveRecord( "mrgdefnames", record );
							}
							catch ( Exception e )
							{
							}

							// Slots past the chosen count get numbered placeholder names starting
							// at 1.
							for ( int i = playerCount; i < maxPlayers; i++ )
								playerNames[i] = replacePlaceholder( labels[9], new StringBuffer().append( i - playerCount + 1 ).toString(), 1 );

							keyChars = null;
							keyCharOffsets = null;
							activateItem( menuItems[0], 1 );
							return;
						}

						if ( nameIndex >= 0 )
						{
							// Default "Playman" names are cleared so typing starts from an empty
							// name.
							if ( playerNames[nameIndex].startsWith( "Playman" ) )
								playerNames[nameIndex] = "";

							nameMode = 2;
							charIndex = 0;
						}
					}
					return;
				}

				// name editing with multi-tap keypad input
				if ( isKey( keys, 16 ) )
				{
					lastKey = -1;
					return;
				}

				int digit;

				if ( ( digit = getDigitKey( keys ) ) != -1 )
				{
					String name = playerNames[nameIndex];

					// Multi-tap: the same digit again within 1000 ms swaps the last character for
					// the next one in that key's group. The group runs from keyCharOffsets[digit]
					// up to keyCharOffsets[digit + 1] and wraps to its first character.
					if ( ( lastKey == digit ) && ( ( currentTime - lastKeyPressTime ) < 1000 ) )
					{
						if ( ++charIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit] )
							charIndex = 0;

						if ( name.length() > 0 )
							name = name.substring( 0, name.length() - 1 );

						playerNames[nameIndex] = new StringBuffer().append( name ).append( (char)keyChars[keyCharOffsets[digit] + charIndex] ).toString();
					}
					else if ( ( lastKey != digit ) || ( ( currentTime - lastKeyPressTime ) >= 1000 ) )
					{
						charIndex = 0;

						if ( name.length() == 8 )
							name = name.substring( 0, name.length() - 1 );

						playerNames[nameIndex] = new StringBuffer().append( name ).append( (char)keyChars[keyCharOffsets[digit] + charIndex] ).toString();
					}

					lastKeyPressTime = currentTime;
					lastKey = digit;
					return;
				}

				if ( isKey( keys, 262148 ) )
				{
					// Leaving an empty name restores the default "Playman" name for that slot.
					if ( playerNames[nameIndex].length() == 0 )
						playerNames[nameIndex] = new StringBuffer( "Playman" ).append( nameIndex + 1 ).toString();

					nameMode = 1;
					menuDirty = true;
					return;
				}

				if ( isKey( keys, 13 ) )
				{
					if ( playerNames[nameIndex].length() > 0 )
					{
						playerNames[nameIndex] = playerNames[nameIndex].substring( 0, playerNames[nameIndex].length() - 1 );
						charIndex = 0;
						menuDirty = true;
					}
					// Resetting lastKey makes the next digit start a fresh character after a
					// deletion.
					lastKeyPressTime = currentTime;
					lastKey = -1;
				}
				return;
			}

			default:
				break;
		}

		if ( isKey( keys, 13 ) )
		{
			// At the top level, back goes through the resume item in game or the exit item in the
			// menu, so either can ask for confirmation.
			if ( menuDepth == 0 )
			{
				if ( inGame )
					activateItem( 12, 1 );
				else
					activateItem( 5, 1 );
				return;
			}
			activateItem( 14, 1 );
		}
	}

	private static void resetMenuDepth()
	{
		// -1 means no menu is open. The first pushMenu brings the depth to 0.
		menuDepth = -1;
	}

	// menu headers start at 261: type, title, count or source, then entries
	private static void buildMenu()
	{
		int menuId = menuStack[menuDepth];
		// menuData[358 + id] gives the menu's offset into the headers at 261.
		short base = menuData[358 + menuId];

		menuType = menuData[261 + base];
		menuTitle = menuData[261 + base + 1];
		itemCount = 0;
		scrollTop = 0;

		if ( menuType == 0 )
		{
			for ( int i = 3; i < menuData[261 + base + 2] + 3; i++ )
			{
				short item;

				// Entries of -1 and items flagged 2 are left out. At most 8 items fit in
				// menuItems.
				if ( ( ( item = menuData[261 + base + i] ) != -1 ) && ( menuData[377 + item * 4 + 2] != 2 ) )
				{
					menuItems[itemCount] = item;
					itemCount++;
				}
			}
		}
		else if ( menuType == 1 )
		{
			String text = "";
			short source = menuData[261 + base + 2];
			short textId = menuData[261 + base + 3];

			switch ( source )
			{
				case 1:
					text = labels[textId];
					if ( menuId == 3 )
						text = new StringBuffer().append( text ).append( "\n\n" ).append( labels[46] ).toString();
					break;

				case 2:
					// Only ids below 256 are looked up.
					if ( textId < 256 )
						text = getText( textId );
					break;

				default:
					break;
			}

			wrapText( 0, text, 120, 159 - getFontHeight( 1024 ) - 4 - 5 - 27, false );
			textScroll = 0;
			// A text page counts as one item.
			itemCount++;
		}
		else if ( menuType == 3 )
		{
			maxPlayers = menuData[261 + base + 2];
			menuItems[itemCount] = menuData[261 + base + 4];

			if ( playerNames == null )
				playerNames = new String[6];

			nameIndex = -2;
			nameMode = 1;
			lastKey = -1;
			lastKeyPressTime = currentTime;
			// Starting at -2 keeps the confirm and count rows visible first.
			nameScrollTop = -2;
			nameVisibleRows = ( 159 - getFontHeight( 1024 ) - 4 - 5 - 27 ) / getFontHeight( 0 );
			// keyChars holds all keypad characters. keyCharOffsets has 11 entries, the start for
			// each digit 0 to 9 plus an end marker.
			keyChars = readResource( 0, 0, 51, (byte[])null );
			keyCharOffsets = readResource( 0, 51, 11, (byte[])null );

			byte savedCount = 0;
			byte[] record;

			if ( ( record = loadRecord( "mrgdefnames" ) ) != null )
			{
				try
				{
					byteIn = new ByteArrayInputStream( record );
					dataIn = new DataInputStream( byteIn );
					savedCount = dataIn.readByte();

					// If the record is cut short, the names read so far are kept, and the loop
					// below fills only the slots after savedCount.
					for ( int i = 0; i < savedCount; i++ )
						playerNames[i] = dataIn.readUTF();

					byteIn = null;
					dataIn = null;
				}
				catch ( Exception e )
				{
				}
			}

			for ( int i = savedCount; i < 6; i++ )
				playerNames[i] = new StringBuffer( "Playman" ).append( i + 1 ).toString();
		}
		else if ( menuType == 2 )
		{
			initCustomMenu( menuId );
		}

		onMenuOpened( menuId );
	}

	private static void pushMenu( int menuId )
	{
		// Saves the cursor of the level being left, so popMenu restores it. The stacks hold 6
		// levels.
		if ( menuDepth >= 0 )
			menuCursorStack[menuDepth] = focusItem;

		menuDepth++;
		menuStack[menuDepth] = menuId;
		focusItem = 0;
		buildMenu();
	}

	private static void popMenu()
	{
		if ( menuType == 3 )
		{
			keyChars = null;
			keyCharOffsets = null;
		}

		menuDepth--;
		focusItem = menuCursorStack[menuDepth];
		buildMenu();
	}

	// up and down arrows: black shadow first, then white on top
	private static void drawVerticalArrows( boolean up, boolean down )
	{
		if ( skipOverlay )
			return;

		// Arrows are centred vertically on the soft-key bar, at x = 64.
		int centerY = 159 - getFontHeight( 1024 ) + ( getFontHeight( 0 ) >> 1 );
		int height = getFontHeight( 0 ) >> 1;
		int halfWidth = height;

		graphics.setColor( 0 );

		if ( up )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 64 - halfWidth, centerY - 1, 64, centerY - height - 1, 64 + halfWidth, centerY - 1,
				graphics.getColor() & 0xffffff | 0xff000000 );

		if ( down )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 64 - halfWidth, centerY + 1, 64, centerY + height + 1, 64 + halfWidth, centerY + 1,
				graphics.getColor() & 0xffffff | 0xff000000 );

		// The white arrow is drawn 1 pixel right and 1 up over the black one, so the black shows
		// as a shadow.
		centerY--;
		graphics.setColor( 16777215 );

		if ( up )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 65 - halfWidth, centerY - 1, 65, centerY - height - 1, 65 + halfWidth, centerY - 1,
				graphics.getColor() & 0xffffff | 0xff000000 );

		if ( down )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 65 - halfWidth, centerY + 1, 65, centerY + height + 1, 65 + halfWidth, centerY + 1,
				graphics.getColor() & 0xffffff | 0xff000000 );
	}

	// left and right arrows: black shadow first, then white on top
	private static void drawHorizontalArrows( boolean left, boolean right )
	{
		if ( skipOverlay )
			return;

		int centerY = 159 - getFontHeight( 1024 ) + ( getFontHeight( 0 ) >> 1 );
		int halfHeight = getFontHeight( 0 ) >> 1;
		// Width is kept odd so both triangles share a centre pixel.
		int width = ( halfHeight & 1 ) != 0 ? halfHeight : halfHeight + 1;

		graphics.setColor( 0 );

		if ( left )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 63, centerY - halfHeight, 64 - width, centerY, 63, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );

		if ( right )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 65, centerY - halfHeight, 64 + width, centerY, 65, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );

		centerY--;
		graphics.setColor( 16777215 );

		if ( left )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 64, centerY - halfHeight, 65 - width, centerY, 64, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );

		if ( right )
			DirectUtils.getDirectGraphics( graphics )
				.fillTriangle( 66, centerY - halfHeight, 65 + width, centerY, 66, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000 );
	}

	private static void drawSoftKeys( int leftLabel, int rightLabel )
	{
		if ( skipOverlay )
			return;

		textStyle = 0;
		graphics.setColor( 16777215 );

		if ( leftLabel != -1 )
			drawText( 1024, labels[leftLabel], 2, 159 - getFontHeight( 1024 ), 20 );

		if ( rightLabel != -1 )
			drawText( 1024, labels[rightLabel], 126, 159 - getFontHeight( 1024 ), 24 );
	}
}
