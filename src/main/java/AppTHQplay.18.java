import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener
{
	private static boolean running;
	private static Graphics g3;

	/** screen width */
	protected static int screenWidth;
	/** screen height */
	protected static int screenHeight;

	private static int phase;
	private static int[] valueTable = new int[21];
	private static final byte[] flagTable = new byte[21];
	private static int[] audioStats;
	private static boolean soundFlag;
	private static int loopCount;
	private static byte[][] dataBlocks;
	private static long elapsedMillis2;
	private static int cursorY2;
	private static int stageValue;
	private static int menuIndex;
	private static int menuOffset;
	private static int menuCount;
	private static int activeCount;
	private static int difficulty;
	private static int dropCount;
	private static int mode;
	private static int hardLevel;
	private static Image[] images;
	private static final Clock clock;
	private static int focusIndex;
	private static int scrollValue;
	private static StringBuffer textBuffer;
	private static int[] levelData;
	private static int linkValue;
	private static int extraScore;
	private static int columnCount;
	private static String currentEvent;
	private static boolean bonusAwarded;
	private static int highlightIndex;
	private static boolean dying;
	private static boolean gameOver2;
	private static int cursorFrame;
	private static int bounceTimer;
	private static boolean finished2;
	private static int animStep;
	private static byte[] bufferA;
	private static int comboCount;
	private static int activeMask;
	private static int hitFrame;
	private static boolean flashDone;
	private static int animFrame2;
	private static int lastBeat;
	private static int direction;
	private static int offsetX;
	private static int tiltStep;
	private static int offsetY;
	private static int offsetX2;
	private static int swayAngle;
	private static int swayVelocity;
	private static int targetAngle;
	private static int prevDirection;
	private static int currentDirection;
	private static int bgSeed;
	private static int rotationAccum;
	private static int bonusValue;
	private static int bonusStep;
	private static boolean inAir;
	private static int jumpOffset;
	private static int baseVelocity;
	private static boolean aimLocked;
	private static int balance;
	private static int missCount;
	private static int stepCount;
	private static boolean countedStep;
	private static int dirX;
	private static int dirY;
	private static boolean flashShown;
	private static boolean hintShown;
	private static int hitFlashTime;
	private static byte[] boardCellsPrev;
	private static int[] angleVelocity;
	private static int[] angleOffsets;
	private static int beatX;
	private static int beatY;
	private static int prevBeatX;
	private static int prevBeatY;
	private static boolean leftHanded;
	private static int fadeStep;
	private static boolean patternReady;
	private static int prevTarget;
	private static byte[] mapData2;
	private static int[] levelSizes;
	private static int[] frameDelays;
	private static int[] noteStartTime;
	private static int[] heights;
	private static int[] colors;
	private static byte[] noteTypes;
	private static byte[] iconBytes;
	private static byte[] noteTiers;
	private static int[] offsetsX;
	private static int[] ballXs;
	private static int[] angles2;
	private static int[] ballTimers;
	private static byte[] ballSizes;
	private static byte[] ballRadii;
	private static byte[] ballFlags;
	private static int slotTime;
	private static int activeSlot;
	private static int slotCounter;
	private static byte angularDirection;
	private static int lastHitRing;
	private static int centerX;
	private static int prevTrailCount;
	private static int pendingRounds;
	private static int trailStep;
	private static boolean roundStarted;
	private static int rowOffset;
	private static int prevBonus;
	private static int selectionRow;
	private static int bonusLevel;
	private static int panelHeight;
	private static int baseTime;
	private static int lastTime;
	private static int[] laneTargetX;
	private static int[] laneTargetY;
	private static int[] laneStartX;
	private static int[] laneStartY;
	private static int[] laneDuration;
	private static byte[] laneState;
	private static byte[] laneType;
	private static boolean[] laneIsLeft;
	private static boolean[] laneIsBonus;
	private static int[] laneStartTime;
	private static int[] offsetList;
	private static Clock frameClock;
	private static int elapsedTime;
	private static boolean hasSave;
	private static boolean hardMode;
	private static byte dirtyFlags;
	private static byte savedP;
	private static byte savedO;
	private static byte difficulty2;
	private static byte difficultyMode;
	// queued event flags, one bit per event
	private static int pendingEvents;
	private static int pendingBits;
	// letters of each keypad key
	private static String[] labels3;
	// type of input currently needed (numeric, alphanumeric, etc.)
	private static int inputMode;
	// maximum number of characters of the entered text
	private static int maxInputLength;
	// current text entered by the player
	private static String inputText;
	// last pressed key
	private static int lastKey;
	private static int keyIndex;
	// time of the last key press
	private static int lastKeyTime;

	// list of all available keys
	final private static String keyList = "0 |/:.-1|ABC2|DEF3|GHI4|JKL5|MNO6|PQRS7|TUV8|WXYZ9|*+|#|";

	private static final int INPUT_MODE_NUM = 0;
	private static final int INPUT_MODE_ALPHANUM = 2;

	/**
	 * Handles the lowest pending event bit.
	 * @return true once no event is left pending
	 */
	private boolean processEvents()
	{
		int size = 32;

		for ( int i = 0; i < size; i++ ) {
			int bit = 1 << i;
			boolean state = (pendingEvents & bit) != 0;

			if ( state ) {
				// The bit is cleared before its handler runs, so a handler can queue the same
				// event again for a later call. Bits with no case, such as 0x200, are cleared and
				// otherwise ignored.
				pendingEvents &= ~bit;
				audioStats[1]++;
			}

			if ( !state ) {
				continue;
			}

			switch ( bit ) {
			case 0x1:
				hasSave = false;
				resetState();
				break;
			case 0x2:
				saveRecord("playgd");
				break;
			case 0x4:
				initSave("playgd");
				break;
			case 0x8:
				saveRecord("playgf");
				break;
			case 0x10:
				initSave("playgf");
				break;
			case 0x20: {
				switch (mode) {
				case 0:
					laneTargetX = new int[7];
					laneTargetY = new int[7];
					laneStartX = new int[7];
					laneStartY = new int[7];
					laneDuration = new int[7];
					laneState = new byte[7];
					laneType = new byte[7];
					laneIsLeft = new boolean[7];
					laneIsBonus = new boolean[7];
					laneStartTime = new int[7];
					break;
				case 1:
					boardCellsPrev = new byte[20];
					angleVelocity = new int[4];
					break;
				case 2:
					mapData2 = new byte[9];
					levelSizes = new int[9];
					frameDelays = new int[9];
					heights = new int[9];
					colors = new int[9];
					noteTypes = new byte[9];
					iconBytes = new byte[9];
					noteTiers = new byte[9];
					offsetsX = new int[2];
					ballXs = new int[2];
					angles2 = new int[2];
					ballTimers = new int[2];
					ballSizes = new byte[2];
					ballRadii = new byte[2];
					ballFlags = new byte[2];
					break;
				default:
					break;
				}
				// Modes 0 and 2 share bufferA and noteStartTime, sized to match their per-mode
				// arrays: 7 for mode 0, 9 for mode 2.
				if( mode % 2 == 0 ) {
					bufferA = new byte[  (mode == 0) ? 7 : 9  ];
					noteStartTime = new int[ bufferA.length ];
				}
				elapsedTime = 0;
				extraScore = 0;
				bonusAwarded = false;
				dying = false;
				gameOver2 = false;
				currentEvent = null;
				finished2 = false;
				animStep = 0;
				bounceTimer = 0;
				comboCount = getHintIndex();
				// -10000 lies far outside the 0-based elapsedTime and index values set here, so
				// these fields start as "no value yet".
				columnCount = -10000;
				highlightIndex = -10000;
				switch (mode) {
				case 0:
					setText("/minigame1-party");
					// Appends the 1-based level to the name set by setText; difficulty 0 gives
					// "/minigame1-party1". In hard mode hardLevel picks the level instead.
					textBuffer.append(hardMode ? (hardLevel + 1) : (difficulty + 1));
					loadLevels(textBuffer.toString(), "/minigame1-levels", mode, 5);
					rowOffset = 1;
					prevBonus = 0;
					selectionRow = 0;
					bonusLevel = 0;
					panelHeight = 0;
					baseTime = -10000;
					lastTime = -10000;
					cursorFrame = 0;
					for (int i3 = 6; i3 >= 0; i3--) {resetLane(i3);}
					break;
				case 1:
					setText("/minigame2-party");
					textBuffer.append(hardMode ? (hardLevel + 1) : (difficulty + 1));
					loadLevels(textBuffer.toString(), "/minigame2-levels", mode, 5);
					hintShown = false;
					flashShown = false;
					dirX = 1;
					hitFlashTime = -10000;
					highlightIndex = -10000;
					gameOver2 = false;
					fadeStep = 0;
					leftHanded = false;
					prevTarget = 0;
					beatX = 2;
					beatY = 0;
					prevBeatX = 2;
					prevBeatY = 0;
					dirY = 1;
					patternReady = false;
					for (int i3 = 0; i3 < 4; angleOffsets[i3++] = 0) {
					}
					loadNextPattern(false);
					break;
				case 2:
					setText("/minigame3-party");
					textBuffer.append(hardMode ? (hardLevel + 1) : (difficulty + 1));
					loadLevels(textBuffer.toString(), "/minigame3-levels", mode, 2);
					// Indices 8 down to 0 rely on the 9-element arrays allocated for mode 2 above.
					for (int i3 = 8; i3 >= 0; --i3) {
						levelSizes[i3] = 0;
						frameDelays[i3] = 0;
						bufferA[i3] = 0;
						mapData2[i3] = 0;
						noteStartTime[i3] = -10000;
						heights[i3] = 0;
						colors[i3] = 0;
						noteTypes[i3] = 0;
						iconBytes[i3] = 0;
						noteTiers[i3] = 0;
					}
					for (int i3 = 1; i3 >= 0; --i3) {
						resetBall(i3);
						ballRadii[i3] = 0;
					}
					slotTime = 0;
					activeSlot = 0;
					slotCounter = 0;
					angularDirection = 1;
					centerX = 80;
					roundStarted = true;
					if (hardMode) {
						// The first level gets 10 rounds and any later one gets 7; prevTrailCount
						// starts equal to it.
						pendingRounds = (hardLevel == 0) ? 10 : 7;
					} else {
						pendingRounds = (difficulty == 0) ? 10 : 7;
					}
					prevTrailCount = pendingRounds;
					trailStep = 7;
					lastHitRing = -10000;
					// Applied only outside hard mode, and before setupRound() so the round is
					// built with the adjusted values.
					if (difficultyMode != 0 && !hardMode) {
						applyDifficulty();
					}

					setupRound();
					// Assigned after setupRound(), so any value it gives these two fields is
					// overwritten.
					for (int i3 = 1; i3 >= 0; --i3) {
						ballXs[i3] = 288768;
						angles2[i3] = 153;
					}
					break;
				case 3:
					setText("/minigame4-party");
					textBuffer.append(hardMode ? (hardLevel + 1) : (difficulty + 1));
					loadLevels(textBuffer.toString(), "/minigame4-levels", mode, 3);
					tiltStep = -7;
					lastBeat = elapsedTime;
					animFrame2 = 0;
					direction = 40;
					offsetX = 0;
					cursorFrame = 2;
					swayAngle = 0;
					offsetY = 0;
					offsetX2 = 0;
					swayVelocity = 0;
					targetAngle = 0;
					currentDirection = 0;
					prevDirection = 0;
					bgSeed = 0;
					aimLocked = false;
					countedStep = false;
					stepCount = difficulty;
					rotationAccum = 0;
					bonusValue = 0;
					bonusStep = 0;
					hitFrame = -10000;
					flashDone = false;
					balance = -1;
					missCount = 0;
					// Bit 2 is set before advanceRound(true) runs.
					activeMask |= 2;
					advanceRound(true);
					inAir = false;
					baseVelocity = 0;
					jumpOffset = 0;
					gameOver2 = false;
					break;
				default:
					break;
				}
				break;
			}
			case 64:
				// Rebuilds the tables, then writes both records so stored data matches the reset
				// state.
				resetState();
				initTables();
				saveRecord("playgf");
				saveRecord("playgd");
				difficulty2 = 0;
				savedO = 0;
				dirtyFlags = 0;
				savedP = 0;
				activeCount = 0;
				break;
			case 0x80:
			{
				changeLanguage(dropCount);
				loadLinkProperties();
				break;
			}
			case 0x100:
			{
				createOffscreen(128, 160);
				break;
			}
			case 0x400:
			{
				initMenu();
				break;
			}
			default: {
				break;
			}
			}
			// Only one event is handled per call: after the lowest set bit is cleared and handled,
			// the loop stops, so callers keep calling until this returns true.
			break;
		}

		if ( pendingEvents == 0 ) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean showTextAt( int f, int s, boolean doStuff )
	{
		// pendingBits keeps s only while loading is still in progress; it is cleared once
		// updateLoading reports done.
		pendingBits = s;

		boolean ejecting;
		
		// offsetList is passed on only when doStuff is set.
		if( doStuff ) {
			ejecting = updateLoading( f, offsetList, true, false );
		} else {
			ejecting = updateLoading( f, null, true, false );
		}
		if ( !ejecting ) {
			return false;
		}

		pendingBits = 0;
		focusIndex = 75;
		running = false;

		return true;
	}

	/**
	 * Counts the number of occurrences of sub in string.
	 * @param string
	 * @param sub
	 * @return counter
	 */
	static private int countOccurrences( String string, String sub )
	{
		int r = 0;
		int idx = -1;

		do {
			// The search restarts one past the last match, so overlapping matches count: "aaa"
			// with "aa" gives 2.
			idx = string.indexOf( sub, idx + 1 );

			if ( idx != -1 ) {
				r++;
			}
		} while ( idx != -1 );

		return r;
	}

	/**
	 * Splits the key list into the letters of each key, keeping only
	 * the characters allowed in the current input mode.
	 */
	private static void buildKeyLabels()
	{
		int j = 0;
		int i = 0;
		int k;

		do {
			// Each "|"-terminated chunk becomes one label, so keyList yields 12 labels and labels3
			// needs at least 12 slots. Text after the last "|" is ignored.
			k = keyList.indexOf( "|", i );
			if ( k != -1 ) {
				setText( keyList.substring( i, k ) );

				// filter if needed
				for ( int l = 0; l < textBuffer.length(); l++ ) {
					if ( !isAllowedChar( textBuffer.charAt( l ) ) ) {
						textBuffer.deleteCharAt( l );
						// Steps back after a deletion so the character that moved into slot l is
						// checked too. In numeric mode "ABC2" becomes "2", and "*+" and "#" become
						// empty.
						l--;
					}
				}
				labels3[j] = textBuffer.toString();

				i = k + 1;
				j++;
			}
		} while ( k != -1 );
	}

	/**
	 * Checks if the given char can be entered in the name.
	 * @param c
	 * @return true if allowed
	 */
	private static boolean isAllowedChar( char c )
	{
		switch ( inputMode ) {
		case INPUT_MODE_NUM:
			return c >= '0' && c <= '9';
		case INPUT_MODE_ALPHANUM:
			return ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' )
			|| ( c >= '0' && c <= '9' );
		}

		// Modes other than numeric and alphanumeric accept every character.
		return true;
	}

	/**
	 * Fills the given table from "low:high;" pairs, each pair packed into one short
	 * (low byte from the value before ':', high byte from the value after it).
	 * @param string
	 * @param table
	 */
	private static void parseShortTable( String string, short table[] )
	{
		int c = 0;

		final String defaultSeparator = ":";
		final String defaultStringSeparator = ";";
		int separatorIndex;
		int entryEnd = -1;

		do {
			// Expects "low:high;" pairs, each ending in ';'. entryEnd starts at -1 so the first
			// number is read from index 0.
			separatorIndex = string.indexOf( defaultSeparator, entryEnd );
			if ( separatorIndex != -1 ) {
				int low = Integer.parseInt( string.substring( entryEnd + 1, separatorIndex ) );
				entryEnd = string.indexOf( defaultStringSeparator, separatorIndex );
				int high = Integer.parseInt( string.substring( separatorIndex + 1, entryEnd ) );
				// Each value keeps only its low 8 bits; "3:1;" stores 1 << 8 | 3 = 259.
				table[c] = (short) ( high << 8 & 0xFF00 | low & 0xFF );

				c++;
			}
		} while ( separatorIndex != -1 );
	}

	private static void drawCenteredText( int xPos, String ss, int p, final boolean toKeys, final int align, final int radius )
	{
		drawFrame( false, false, 0, 0 );

		g3.setColor( 0xFFFFFF );
		fillRect( g3, 0, 67, screenWidth, 33 );

		paintSprite( 287771197473L, align, 0 );

		int w_ = getCharAdvance( 0, ' ' ) + getCharSpacing( 0, ' ' );

		final String text = getInputText( false );
		int space = 0;
		for ( int i = 0; i < text.length(); i++ ) {
			final char c_ = text.charAt( i );
			space += getCharSpacing( 0, c_ );
			space += getCharAdvance( 0, c_ );
		}
		final int textWidth = measureText( 0, getInputText( false ) );
		// Half the gap between the per-character width sum and measureText, used to shift the text
		// and cursor together.
		int margin = space - textWidth;
		margin >>= 1;

		if ( getInputText( true ).length() != 0 ) {
			drawText( 0, getInputText( true ), ( screenWidth >> 1 ) - ( w_ >> 1 ) - margin, screenHeight >> 1, 3 );
		}

		// blinking cursor
		g3.setColor( ( clock.getTimer() / 500 ) % 2 == 0 ? 0xFFFFFF : 0x000000 );
		// With no text, the cursor sits one character width left of center; otherwise it sits just
		// past the right edge of the centered text.
		final int t = textWidth != 0 ? ( screenWidth >> 1 ) + ( textWidth >> 1 ) + 1 - ( w_ >> 1 ) : ( screenWidth >> 1 ) - w_;

		// The cursor is drawn only when align is 0.
		if ( align == 0 ) {
			fillRect( g3, t + margin + 1, ( screenHeight >> 1 ) - ( getFontHeight( 0 ) >> 1 ), w_, getFontHeight( 0 ) );
		}

		endFrame();
	}

	private static void deleteLastChar()
	{
		if ( inputText.length() > 0 ) {
			// Clearing lastKey and moving lastKeyTime 600 ms back makes the next key press start a
			// new character instead of cycling the one before it.
			lastKey = -1;
			lastKeyTime = cursorY2 - 600;
			inputText = inputText.substring( 0, inputText.length() - 1 );
			checkCollision();
		}

		// A redraw is requested even when there was nothing to delete.
		requestRedraw( true );
	}

	/**
	 * Handles the cycling of the key input
	 * @param indexKey
	 */
	private static void cycleKey( int indexKey )
	{
		final String letters = labels3[indexKey];

		// keys without letters are ignored
		if ( letters.length() == 0 ) {
			return;
		}

		// cursorY2 serves as the current time for the 600 ms repeat window.
		final int now = cursorY2;
		// A repeat press counts only when there is a character to replace, the key is the same,
		// and it comes within 600 ms.
		if ( inputText.length() > 0 &&
				indexKey == lastKey && ( now - lastKeyTime ) < 600 ) {
			keyIndex++;

			// cycle to the beginning
			if ( keyIndex >= letters.length() ) {
				keyIndex = 0;
			}

			// In numeric mode a repeat appends another character, up to maxInputLength, instead of
			// replacing the last one.
			if ( inputMode == INPUT_MODE_NUM ) {
				if ( inputText.length() < maxInputLength ) {
					inputText += letters.charAt( keyIndex );
				}
			} else {
				// Replaces the last character with the next letter on the key, so the length is
				// unchanged and no length check is needed.
				inputText = inputText.substring( 0, inputText.length() - 1 ) + letters.charAt( keyIndex );
			}
		} else {
			lastKey = indexKey;
			keyIndex = 0;

			// A new character is dropped once maxInputLength is reached, but lastKey and the time
			// are still updated.
			if ( inputText.length() < maxInputLength ) {
				inputText += letters.charAt( keyIndex );
			}
		}

		lastKeyTime = now;

		clearHeldKeys();
		elapsedMillis2 = 0;
		checkCollision();

		requestRedraw( true );
	}

	/**
	 * Gets the entered name.
	 * @param trimmed true to delete all spaces on both sides
	 * @return user name
	 */
	private static String getInputText( final boolean trimmed )
	{
		String t = inputText;

		if ( trimmed ) {
			t = t.trim();
		}

		return t;
	}
}
