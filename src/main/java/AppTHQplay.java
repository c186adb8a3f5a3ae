import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * AppTHQplay - MIDlet control class. Handles the game logic and the in-game graphics.
 *
 * The MIDlet keeps all of its state in static fields, reached through the single instance, which
 * is also what getAppProperty is called on when the link properties are read. It is its own
 * Runnable and listens to its media players, so that device availability events call
 * refreshPlayback. The key handlers hold lock, so presses and releases are applied one at a time.
 * paintScreen draws one frame for the numbered state into a fixed 128x160 logical screen.
 */
public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean running;
    // time budget in milliseconds for one step of incremental loading
    private static int loadSliceMillis = 80;
    protected static GameScreen gameCanvas;
    private static Display display;
    private static byte[] testData;
    private static int testScreenTime;
    private static AppTHQplay instance;
    /** lock serializes the lifecycle callbacks, tick updates and the loader's screen request. */
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    /** screen width */
    protected static int screenWidth;
    /** screen height */
    protected static int screenHeight;
    private static int xOffset;
    private static int yOffset;
    // Six entries per pushed clip: x, y, offsetX, offsetY, width, height
    private static int[] clipStack = new int[72];
    private static int stackTop;
    private static int[] trackOffsets = new int[21];
    private static Object[] players = new Object[21];
    // -2: no track, -1: track has its own data, otherwise index of the track whose data is shared
    private static int[] trackSources = new int[21];
    private static int pendingTrack = -1;
    // Bit 1: music track, bit 2: looping track
    private static final byte[] playerTypes = new byte[21];
    private static boolean musicEnabled = true;
    private static boolean soundEnabled = true;
    private static int currentTrack = -1;
    private static Object player;
    private static boolean audioReady;
    private static boolean audioSuspended;
    private static int musicVolume = 3;
    private static int savedVolume = 3;
    private static String[] texts = new String[351];
    private static final int[] textIndex = new int[351];
    private static String checkReport;
    // quarter sine wave in 16.16 fixed point; a full circle is 512 units
    private static int[] sineTable = new int[129];
    private static int[] loadProgress;
    private static byte[] byteBuffer;
    private static DataInputStream resourceStream;
    private static int loadMask;
    private static int loadIndex;
    private static int streamPosition;
    private static int[] extraSprites;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean tracksLoaded;
    private static boolean eventsLoaded;
    private static long loadStartTime;
    private static boolean loadStarted;
    private static boolean loadReset;
    private static byte[][] spriteData;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean loadPrepared;
    private static byte[][] glyphData;
    private static short[][] glyphRanges;
    private static byte[][] glyphData2;
    private static short[][] glyphRanges2;
    private static byte[][] fontInfo;
    private static byte[][] kernData;
    private static short[][] kernRanges;
    private static Font[] fonts;
    private static String charsetText;
    private static int charsetFont;
    private static int cheatCode;
    /**
     * Key bitmasks. A release in the tick of its press is kept in the released masks, which clear
     * their bits from the held masks only at the end of a logic frame, so state commands see each
     * key change for at least one frame.
     */
    private static long heldActions;
    private static long releasedActions;
    private static long heldKeys;
    private static long heldNegKeys;
    private static long releasedKeys;
    private static long releasedNegKeys;
    private static int lastKeyCode;
    private static int lastPressTime;
    private static int lastReleaseTime;
    private static int pressTick;
    private static int[][] tables;
    private static int[] tableColumns;
    private static int[] pixelBuffer;
    private static int colorKey;
    private Timer timer;
    private FrameTimerTask frameTask;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageList;
    /** clip saved by saveClip */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final ScrollingText[] scrollingTexts;
    private static short[] lineLengths;
    private static char alignTag;
    /** used for wrapping text */
    private static int widestLine;
    private static int outfitPart;
    private static int outfitVariant;
    private static int helpTopic;
    private static int choiceOption;
    private static int difficulty;
    private static int languageOption;
    private static int playerOption;
    private static int gameMode;
    private static int roundOption;
    private static int partyLevel;
    /** run() only searches indices 0 to 2. */
    private static Thread[] threads;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    static int tick;
    /** appState is volatile because it can be read outside lock. */
    private static volatile int appState;
    private static byte[][] screenItemMasks;
    private static int[] selectionIndex;
    private static final Clock clock;
    // set by a touch on the screen
    static boolean pointerDown;
    private static int currentScreen;
    private static int pendingEvent;
    private static int[] slotItems;
    private static int[] listItems;
    private static int listItemCount;
    private static int stateStartTime;
    private static int stateEndTime;
    private static int currentTime;
    private static boolean repaintRequested;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaint;
    private static ScrollingText activeText;
    private static boolean entryActionDone;
    private static boolean entryMusicDone;
    private static boolean firstFrameDrawn;
    private static boolean itemUpdateLocked;
    private static int lastMoreItem;
    private static int[] previousScreen;
    private static int listOffset;
    private static StringBuffer textBuffer;
    private static boolean demoMode;
    private static boolean platformExitNeeded;
    private static byte[] unlockedDifficulties;
    private static int[] bestScores;
    private static int bankedPoints;
    private static String[] languageNames;
    private static Image backgroundImage;
    private static Graphics offscreenGraphics;
    private static Graphics savedGraphics;
    private static byte[][] challengeBoard;
    private static byte[] boardDone;
    private static byte hintSeen;
    private static byte introSeen;
    private static int score;
    private static int messageStart;
    private static String statusText;
    private static boolean targetReached;
    private static int pauseLength;
    private static int lastSpawnTick;
    private static boolean dying;
    private static boolean patternDone;
    private static int cursorFrame;
    private static int roundNumber;
    private static boolean sequenceFinished;
    private static int lapCount;
    private static byte[] pointValues;
    private static int challengeKind;
    private static byte[][] modeSettings;
    private static byte[] pathData;
    private static byte[][] cellRows;
    private static byte[][][] cellData;
    private static byte[][] stageData;
    private static int activeMask;
    private static int tickCount;
    private static int phaseCounter;
    private static int layoutIndex;
    private static int targetPos;
    private static int pageSize;
    private static int hitFrame;
    private static boolean flashDone;
    private static int jumpDuration;
    private static int jumpStart;
    private static int direction;
    private static int lean;
    private static int leanStep;
    private static int offsetY;
    private static int offsetX;
    private static int swayAngle;
    private static int swayVelocity;
    private static int targetAngle;
    private static int prevDirection;
    private static int currentDirection;
    private static int wheelPhase;
    private static int stepAccumulator;
    private static int stepThreshold;
    private static int stepIncrement;
    private static boolean inAir;
    private static int jumpAmplitude;
    private static int jumpBase;
    private static boolean turning;
    private static int balance;
    private static int missCount;
    private static int baseForce;
    private static int turnForce;
    private static int slowForce;
    private static int stepCount;
    private static boolean countedStep;
    private static int dirX;
    private static int dirY;
    private static boolean flashShown;
    private static boolean fallen;
    private static int fallTime;
    private static byte[] boardCells;
    private static byte[] boardCellsPrev;
    private static int[] rowVelocity;
    private static int[] rowPhase;
    private static int targetColumn;
    private static int targetBeat;
    private static int targetOffset;
    private static int beatX;
    private static int beatY;
    private static int prevBeatX;
    private static int prevBeatY;
    private static boolean hopping;
    private static int hopStep;
    private static boolean patternReady;
    private static int prevTarget;
    private static byte[] sizeSteps;
    private static byte[] figureStyles;
    private static int[] figureX;
    private static int[] figureY;
    private static int[] figureStart;
    private static int[] figureRise;
    private static int[] figureFall;
    private static byte[] figureState;
    private static byte[] figureLane;
    private static byte[] figureSize;
    private static int[] ballAngle;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballTimer;
    private static byte[] ballShadow;
    private static byte[] ballWidth;
    private static byte[] ballFlags;
    private static int dropSpawnX;
    private static int activeBall;
    private static int ballVelocity;
    private static byte angularDirection;
    private static int aimStartTick;
    private static int aimAngle;
    private static int prevAimDots;
    private static int pendingRounds;
    private static int aimDotSpacing;
    private static boolean roundStarted;
    private static boolean bonusActive;
    private static boolean gamePaused;
    private static int selectedLane;
    private static int previousLane;
    private static int movingLane;
    private static int fireState;
    private static int playerY;
    private static int lastFireTick;
    private static int moveTick;
    private static int[] shotArcY;
    private static int[] shotAngle;
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotDuration;
    private static byte[] shotScale;
    private static byte[] shotTarget;
    private static boolean[] shotFromLeft;
    private static boolean[] shotIsBomb;
    private static int[] shotLaunchTick;
    private static String[] playerNames;
    private static long[] packedAvatars;
    private static byte[] avatarParts;
    private static byte[][] unlockedVariants;
    private static boolean outfitChanged;
    private static int storedVolume;
    private static int[] sliderOffsets;
    private static boolean partBlocked;
    private static int[] spriteList;
    private static boolean cheatsEnabled;
    private static boolean cheatUsed;
    private static boolean invincible;
    private static boolean godMode;
    private static int gamePhase;
    private static Clock gameClock;
    private static int elapsedTime;
    private static boolean hasSave;
    private static boolean partyMode;
    private static boolean recordsLoaded;
    private static boolean gameSetUp;
    private static boolean resetRequested;
    private static boolean countdownActive;
    private static boolean newDifficultyUnlocked;
    private static int scoreStep;
    private static boolean[] stageVisited;
    private static int[] playerScores;
    private static int[] sortedScores;
    private static int partyTurn;
    private static int winCount;
    private static int lossCount;
    private static byte savedPlayerOption;
    private static byte savedGameMode;
    private static byte savedRoundOption;
    private static byte savedPartyLevel;
    private static int targetScore;
    private static int targetTime;
    private static int selectedTarget;
    private static boolean rewardUnlocked;
    private static boolean levelPassed;
    private static byte activeChallenge;
    private static int targetPoints;
    private static StringBuffer numberBuffer;
    private static int carouselGap;
    private static int lastCarouselScreen;
    private static int currentSelection;
    private static int scrollBase;
    private static int previousSelection;
    private static int fountainHeight;
    private static int parallaxScale;
    private static int parallaxTarget;
    private static int parallaxStartTime;
    private static int sceneryCount;
    private static int[] layerWidths;
    private static int[] layerOffsets;
    private static int[] layerY;
    private static byte[] layerObjectCounts;
    private static byte[][] layerObjects;
    private static int[] objectX;
    private static int[] objectY;
    private static byte[] objectLayer;
    private static byte[] objectType;
    private static int[] objectWidth;
    private static long highlightRect1;
    private static long highlightRect2;
    private static long highlightRect3;
    private static int spotlightObject;
    private static boolean liftOpen;
    private static boolean liftAnimating;
    private static int liftStartTime;
    static byte theme;
    private static int[] streamOffsets;
    private static byte[] streamWidths;
    private static boolean forcedRedraw;
    private static int pauseStartTick;
    private static int lastRepaintState;
    private static boolean clearRequested;
    private static String gameLinkName;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static String statusMessage;
    // queued event flags, one bit per event
    private static int pendingEvents;
    private static int pendingBits;
    // letters of each keypad key
    private static String[] keyLabels;
    private static short[] keyMap;
    private static short[] digitMap;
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

    static {
        // Sine table in 16.8 fixed point, built by stepping a rotation in 24-bit fixed point
        long sin = 0L;
        // cos starts at 1 << 24, which is 1.0 with 24 fraction bits. sin starts at 0, so
        // sineTable[0] stays 0 and the loop fills entries 1 to 128.
        long cos = 16777216L;
        long cosStep = 1263L;
        long sinStep = 205882L;
        for (int i = 0; i < 128; i++) {
            // Both updates must use the old pair; previousCos keeps cos from before its update so
            // sin is not computed from the new value.
            long previousCos = cos;
            cos -= (cosStep * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * previousCos >> 24) - (cosStep * sin >> 24);
            // Shifting right by 8 leaves 16 fraction bits, so 1.0 would be stored as 65536.
            sineTable[i + 1] = (int) (sin >> 8);
        }
        loadProgress = new int[2];
        byteBuffer = new byte[11232];
        loadStarted = false;
        spriteData = new byte[293][];
        fontInfo = new byte[4][];
        fonts = new Font[4];
        charsetFont = -1;
        cheatCode = -1;
        pixelBuffer = new int[11232];
        colorKey = 16711935;
        scrollingTexts = new ScrollingText[5];
        lineLengths = new short[20];
        threads = new Thread[3];
        appState = 0;
        screenItemMasks = new byte[192][9];
        selectionIndex = new int[192];
        clock = new Clock(null);
        currentScreen = 0;
        pendingEvent = -1;
        slotItems = new int[6];
        listItems = new int[16];
        stateEndTime = Integer.MAX_VALUE;
        itemUpdateLocked = false;
        lastMoreItem = -128;
        previousScreen = new int[192];
        listOffset = 14 - computeOffset(14L, 0, true, false);
        textBuffer = new StringBuffer(1000);
        unlockedDifficulties = new byte[3];
        bestScores = new int[4];
        savedGraphics = null;
        challengeBoard = new byte[4][5];
        modeSettings = new byte[4][4];
        boardCells = new byte[20];
        rowPhase = new int[4];
        patternReady = true;
        bonusActive = true;
        playerNames = new String[7];
        packedAvatars = new long[7];
        avatarParts = new byte[16];
        unlockedVariants = new byte[16][6];
        spriteList = new int[29];
        gameClock = new Clock(clock);
        resetRequested = true;
        stageVisited = new boolean[4];
        numberBuffer = new StringBuffer(10);
        carouselGap = 5;
        fountainHeight = 42;
        layerWidths = new int[5];
        layerOffsets = new int[5];
        layerY = new int[5];
        layerObjectCounts = new byte[5];
        layerObjects = new byte[5][94];
        objectX = new int[94];
        objectY = new int[94];
        objectLayer = new byte[94];
        objectType = new byte[94];
        objectWidth = new int[94];
        spotlightObject = -1;
    }

    /**
     * Commands are matched exactly and any other string is ignored; a null command throws
     * NullPointerException.
     */
    private static void runCommand(String command) {
        if (command.equals("playla")) {
            languageIndex = -1;
        } else if (command.equals("playgd")) {
            resetProgressKeepingSave();
        } else if (command.equals("playgf")) {
            resetStage();
        }
    }

    // Pushes a clip for a rectangle packed by packDimensions, shifted by dx and dy
    static void pushClip(long rect, int dx, int dy) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        // Rect coordinates are absolute. Subtracting the current offsets makes the translation
        // relative, and after the push xOffset equals the rect's x. Example: with xOffset 0, a
        // rect at x 30 translates by 30; a nested rect at x 40 then gives x 10, a total of 40, and
        // xOffset becomes 40. dx and dy move the drawing only, never the offsets.
        int y = ((int) (rect >> 32) & 0xffff) - yOffset;
        int x = ((int) (rect >> 48) & 0xffff) - xOffset;
        pushClip(x + dx, y + dy, width, height, x, y);
    }

    /**
     * Undoes the last pushClip. The two slots skipped first are the popped frame's width and
     * height. The size restored comes from the frame below, so a base frame must stay on the
     * stack, or the read at stackTop - 1 goes below index 0.
     */
    static void popClip() {
        stackTop -= 2;
        int offsetY = clipStack[--stackTop];
        int offsetX = clipStack[--stackTop];
        int translateY = clipStack[--stackTop];
        int translateX = clipStack[--stackTop];
        int height = screenHeight = clipStack[stackTop - 1];
        int width = screenWidth = clipStack[stackTop - 2];
        // Graphics.clipRect only narrows, so the clip is reset with setClip to the full size of
        // the frame below.
        screenGraphics.translate(-translateX, -translateY);
        setClip(screenGraphics, 0, 0, width, height);
        xOffset -= offsetX;
        yOffset -= offsetY;
    }

    /**
     * Fills only the current frame, measured from the translated origin of the top clip frame.
     */
    private static void fillScreen(int color) {
        screenGraphics.setColor(color);
        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    private static int drawAnchoredText(int font, String text, int anchor) {
        // Null text draws nothing and returns 0.
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;

        // Horizontal anchor: 8 right, 1 centre
        if ((anchor & Graphics.RIGHT) != 0) {
            x = 0 + screenWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = 0 + (screenWidth >> 1);
        }

        // Vertical anchor: 0x20 bottom, 2 centre, 0x40 baseline
        if ((anchor & Graphics.BOTTOM) != 0) {
            y = screenHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = screenHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // For baseline anchoring, type 0 uses the system font's baseline plus
            // fontInfo[font][6], and type 1 the height of sprite info[7] plus info[3] and info[5].
            byte fontType = fontInfo[font][0];
            if (fontType == 0) {
                y = fonts[font].getBaselinePosition() + fontInfo[font][6];
            } else if (fontType == 1) {
                byte[] info = fontInfo[font];
                y = getSpriteHeight(info[7]) + info[3] + fontInfo[font][5];
            } else {
                y = 0;
            }
        }

        return drawText(font, text, x, y, anchor);
    }

    /**
     * All four values must be nonnegative, because y, width and height are widened with sign
     * extension and a negative one overwrites the fields above it. Width must also stay under
     * 32768, since width << 16 is an int shift. Example: packDimensions(10, 20, 100, 50) unpacks
     * back to 10, 20, 100 and 50.
     */
    private static long packDimensions(int x, int y, int width, int height) {
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    private static int unpackX(long packedData) {
        return (int) (packedData >> 48) & 0xffff;
    }

    private static int unpackY(long packedData) {
        return (int) (packedData >> 32) & 0xffff;
    }

    static int unpackWidth(long packedData) {
        return (int) (packedData >> 16) & 0xffff;
    }

    static int unpackHeight(long packedData) {
        return (int) packedData & 0xffff;
    }

    private static void pushClip(int x, int y, int width, int height, int offsetX, int offsetY) {
        // Six ints per frame in 72 slots allow at most 12 frames, counting the base one.
        clipStack[stackTop++] = x;
        clipStack[stackTop++] = y;
        clipStack[stackTop++] = offsetX;
        clipStack[stackTop++] = offsetY;
        clipStack[stackTop++] = width;
        AppTHQplay.screenWidth = width;
        clipStack[stackTop++] = height;
        AppTHQplay.screenHeight = height;
        // Translate before clipping so the clip rectangle is measured from the new origin.
        // clipRect intersects with the parent clip, so a nested area never reaches outside it.
        screenGraphics.translate(x, y);
        screenGraphics.clipRect(0, 0, width, height);
        xOffset += offsetX;
        yOffset += offsetY;
    }

    /**
     * Nonzero only when the volume is above 0 and music is enabled.
     */
    private static int getEffectiveVolume() {
        if (isMusicActive() && musicEnabled) {
            return musicVolume;
        }
        return 0;
    }

    /**
     * A volume of 0 also switches music off, and any other value switches it on.
     */
    private static void setVolume(int volume) {
        boolean on = volume != 0;
        if (on != musicEnabled) {
            // musicEnabled is still false here, so switching on always sets 3. That makes
            // isMusicActive true while refreshCurrentTrack runs, and the requested volume replaces
            // it just below.
            if (on && getEffectiveVolume() == 0) {
                musicVolume = 3;
            }
            musicEnabled = on;
            refreshCurrentTrack();
        }

        if (musicVolume != volume) {
            musicVolume = volume;
            // A player that is not started keeps its old level; only the stored value changes.
            if (player != null && isStarted(player)) {
                applyVolume(player);
            }
        }
    }

    /**
     * This also clears pendingTrack, so stopping cancels any resume queued by suspendAudio.
     */
    private static void stopCurrentTrack() {
        if (player != null) {
            stopPlayer(player);
            instance.detachListener(player);
            player = null;
        }
        pendingTrack = -1;
        currentTrack = -1;
    }

    /**
     * With no player for this track, nothing happens and the current track keeps playing.
     */
    private static void playTrack(int track) {
        if (players[track] == null) {
            return;
        }

        if (isMusicTrack(track)) {
            if (isPlaying(track)) {
                return;
            }
            // Same data already playing under another music track: just take it over
            if (currentTrack != -1 && players[track] == players[currentTrack]
                    && isPlaying(currentTrack) && isMusicTrack(currentTrack)) {
                // Both slots hold the same Player object, so stopping and restarting would
                // interrupt it.
                currentTrack = track;
                return;
            }
        }

        // The old player is stopped even when the new track cannot start.
        stopCurrentTrack();

        // While suspended, only looping tracks are kept as pending; one-shot sounds are dropped.
        if (audioSuspended) {
            if (isLoopingTrack(track)) {
                pendingTrack = track;
            }
            return;
        }

        // currentTrack is set even when the track is disabled, so refreshCurrentTrack can start a
        // looping one once it is enabled again.
        currentTrack = track;
        if (!isTrackEnabled(track)) {
            return;
        }

        player = instance.startPlayer(track);
    }

    private static boolean isMusicTrack(int track) {
        return (playerTypes[track] & 1) == 1;
    }

    private static boolean isLoopingTrack(int track) {
        return (playerTypes[track] & 2) != 0;
    }

    /**
     * The enabled state is judged by volume, not by the flags, so a call matching the current
     * volume state does nothing.
     */
    private static void setAudioEnabled(boolean enabled) {
        if (enabled == isMusicActive()) {
            return;
        }

        musicEnabled = enabled;
        soundEnabled = enabled;

        if (enabled) {
            musicVolume = savedVolume;
        } else {
            // savedVolume only takes nonzero values, so re-enabling restores the last audible
            // level; it starts at 3.
            if (musicVolume != 0) {
                savedVolume = musicVolume;
            }
            musicVolume = 0;
        }

        refreshCurrentTrack();
    }

    private static boolean isMusicActive() {
        return musicVolume > 0;
    }

    // Loads one track per call; returns true once all tracks are loaded
    private static boolean loadNextTrack() {
        // trackOffsets rise with the index and the stream only moves forward, so the skip is the
        // distance from streamPosition. The 2 added below is the size short.
        if (loadIndex < 21) {
            try {
                if (isTrackNeeded(loadIndex) && players[loadIndex] == null) {
                    resourceStream.skipBytes(trackOffsets[loadIndex] - streamPosition);
                    int size = resourceStream.readUnsignedShort();
                    players[loadIndex] = instance.createMidiPlayer(loadIndex, resourceStream, size);
                    streamPosition = trackOffsets[loadIndex] + 2 + size;
                    loadProgress[1]++;
                }
                // On an exception loadIndex does not advance, so the same track is tried again on
                // the next call.
                loadIndex++;
            } catch (Exception ex) {
            }
        }

        if (loadIndex == 21) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception ex) {
                }
                resourceStream = null;
            }

            // Runs from the top down, so a needed track at a higher index copies the shared player
            // before its unneeded source slot is cleared.
            for (int i = 20; i >= 0; i--) {
                if ((tableValue(7, i, 0) & loadMask) == 0) {
                    if (trackSources[i] == -1) {
                        players[i] = null;
                    }
                } else if (trackSources[i] >= 0) {
                    players[i] = players[trackSources[i]];
                }
            }
            // This counts the fix-up pass. It runs again, and counts again, on every later call.
            loadProgress[1]++;
            return true;
        }
        return false;
    }

    private static void suspendAudio() {
        // Before the index is loaded, with nothing playing, there is no track to remember.
        if (!audioReady && currentTrack == -1) {
            audioSuspended = true;
            return;
        }

        // stopCurrentTrack clears pendingTrack, so the track is saved first and made pending
        // afterwards. Unlike playTrack, this keeps a one-shot track too.
        int previous = currentTrack;
        stopCurrentTrack();

        if (previous != -1) {
            pendingTrack = previous;
        }
        audioSuspended = true;
    }

    private static void refreshCurrentTrack() {
        if (currentTrack == -1) {
            return;
        }

        // Only looping tracks are restarted. stopCurrentTrack resets currentTrack first, so the
        // isPlaying check in playTrack does not return early.
        if (isTrackEnabled(currentTrack)) {
            if (isLoopingTrack(currentTrack)) {
                int track = currentTrack;
                stopCurrentTrack();
                playTrack(track);
            }
        } else if (player != null) {
            stopPlayer(player);
            instance.detachListener(player);
            player = null;
        }
    }

    // A track with its own data is needed if it or a track sharing its data is in the mask
    private static boolean isTrackNeeded(int track) {
        if (trackSources[track] == -1) {
            if ((tableValue(7, track, 0) & loadMask) != 0) {
                return true;
            }
            // Sharing tracks are searched only above the owner's index.
            for (int i = track + 1; i < 21; i++) {
                if (trackSources[i] == track && (tableValue(7, i, 0) & loadMask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A looping track counts as playing while its player exists; a one-shot track only while
     * isStarted holds.
     */
    private static boolean isPlaying(int track) {
        if (currentTrack == track && player != null) {
            if (isLoopingTrack(track)) {
                return true;
            }
            if (isStarted(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Volume 0 silences all tracks; above that, music tracks follow musicEnabled and the rest
     * follow soundEnabled.
     */
    private static boolean isTrackEnabled(int track) {
        if (!isMusicActive()) {
            return false;
        }

        if (isMusicTrack(track)) {
            return musicEnabled;
        }

        return soundEnabled;
    }

    private static void loadAudioIndex() {
        // -2 is set first so entries absent from the index, or past its count, read as having no
        // track, even when the resource is missing.
        for (int i = 0; i < 21; i++) {
            trackSources[i] = -2;
        }

        InputStream resource = null;
        try {
            resource = instance.getClass().getResourceAsStream("/audio");
            // Without the resource audioReady stays false, while a read error below still sets it.
            if (resource == null) {
                return;
            }

            DataInputStream index = new DataInputStream(resource);
            // The header is 3 skipped bytes and a count byte, so the first entry starts at
            // position 4.
            index.skipBytes(3);
            // A count above 21 overruns the arrays; the exception ends the scan and keeps the
            // earlier entries.
            int count = index.readUnsignedByte();
            int position = 4;

            // Each entry: present flag, then looping flag, type, source index and optional data
            for (int i = 0; i < count; i++) {
                // This counts the present flag; an absent entry is that single byte.
                position++;
                if (index.readBoolean()) {
                    boolean looping = index.readBoolean();
                    int type = index.readUnsignedByte();
                    playerTypes[i] = (byte) (type | (looping ? 2 : 0));

                    byte source = index.readByte();
                    // After the three flag bytes, trackOffsets points at the unsigned short size
                    // that loadNextTrack reads.
                    position += 3;
                    trackOffsets[i] = position;

                    if (source == -1) {
                        int dataSize = index.readUnsignedShort();
                        index.skipBytes(dataSize);
                        position += dataSize + 2;
                    } else {
                        // This copies whatever the source slot holds now; loadNextTrack repeats
                        // the sharing after loading.
                        players[i] = players[source];
                    }

                    trackSources[i] = source;
                }
            }

            index.close();
        } catch (Exception ex) {
            try {
                resource.close();
            } catch (Exception e) {
            }
        }
        audioReady = true;
    }

    private Object createMidiPlayer(int track, DataInputStream stream, int size) {
        try {
            byte[] midiData = new byte[size];
            // Reading exactly size bytes keeps the stream at the position loadNextTrack stores in
            // streamPosition.
            readFully(stream, midiData, 0, size);

            Player midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
            // -1 loops without end; 1 plays once.
            midiPlayer.setLoopCount(isLoopingTrack(track) ? -1 : 1);

            // A failed realize or prefetch is ignored and the unprefetched player is still
            // returned.
            try {
                midiPlayer.realize();
                midiPlayer.prefetch();
            } catch (Exception ex) {
            }

            return midiPlayer;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Volume is set on both sides of start(). Failures are swallowed, so the player is returned
     * whether or not it started.
     */
    private Object startPlayer(int slot) {
        Player p = getPlayer(slot);
        if (p != null) {
            try {
                applyVolume(p);
                p.start();
                applyVolume(p);
            } catch (Exception e) {}
        }
        return p;
    }

    private static void stopPlayer(Object player) {
        Player p = (Player)player;
        try { p.stop(); } catch (Exception e) {}
    }

    private void detachListener(Object player) {
        Player p = (Player)player;
        if (p.getState() != Player.CLOSED) p.removePlayerListener(this);
    }

    /**
     * Example: with musicVolume at its initial 3 the level is 75; 4 gives 100.
     */
    private static void applyVolume(Object player) {
        Player p = (Player)player;
        Control vc = p.getControl("VolumeControl");
        if (vc != null) {
            VolumeControl volumeControl = (VolumeControl)vc;
            volumeControl.setLevel(musicVolume * 100 / 4);      // level in quarters, as a percentage
        }
    }

    private static boolean isStarted(Object player) {
        return ((Player)player).getState() == Player.STARTED;
    }

    public void playerUpdate(final Player player, final String event, final Object evtData) {
        if ("deviceAvailable".equals(event)) {
            refreshPlayback();
        } else if ("deviceUnavailable".equals(event)) {
            // Blocks the notifying thread for two seconds before retrying playback.
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
            refreshPlayback();
        }
    }

    /**
     * A null slot, or one not holding a Player, ends in a caught exception and yields null. The
     * listener is added on every call.
     */
    private Player getPlayer(int track) {
        Player player = null;
        try {
            player = (Player)players[track];
            player.addPlayerListener(this);
            applyVolume(player);
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * Negative ids give null, as do strings not loaded; runChecks skips both.
     */
    private static String lookupString(int id) {
        if (id < 0) return null;
        return texts[id];
    }

    private static String getNamedString(int index) {
        return texts[index + 0x22];
    }

    /**
     * Builds the offset index for the locale file. A 3-byte header is skipped, then comes a count,
     * then records of string id, two-byte length and body. Each id maps to the byte offset of its
     * length field. Offsets are at least 7, so 0 in textIndex means the string is absent from the
     * file.
     */
    private static void readStringOffsets() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/" + languageCode));
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            final int count = dataInputStream.readUnsignedShort();
            int position = 5;
            for (int i = 0; i < count; ++i) {
                final int id = dataInputStream.readUnsignedShort();
                position += 2;
                // Example: the first id sits at byte 5, so its length field is at 7. With a
                // 10-byte body, the next id is at 19 and its length field at 21.
                AppTHQplay.textIndex[id] = position;
                final int length = dataInputStream.readUnsignedShort();
                dataInputStream.skipBytes(length);
                position += length + 2;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Counts strings that loadMask wants, that are not loaded yet and that exist in the file.
     * Strings outside the mask are dropped here as a side effect.
     */
    private static int countPendingStrings() {
        int count = 0;
        for (int i = 0; i < 0x15f; ++i) {
            if ((tableValue(5, i, 0) & loadMask) != 0x0) {
                if (texts[i] == null && textIndex[i] != 0) {
                    ++count;
                }
            }
            else {
                texts[i] = null;
            }
        }
        return count;
    }

    private static void openResourceStream() {
        if (AppTHQplay.resourceStream == null) {
            AppTHQplay.resourceStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/" + languageCode));
            streamPosition = 0;
            AppTHQplay.loadIndex = -1;
            advanceIndex();
        }
    }

    /**
     * Loads at most one string per call. It returns true only after every wanted index has been
     * passed, and then closes and drops the stream. The stream only moves forward, so this relies
     * on offsets growing with the index, which advanceIndex visits in ascending order.
     */
    private static boolean readNextString() {
        boolean loaded = false;
        while (AppTHQplay.loadIndex < 0x15f && !loaded) {
            try {
                AppTHQplay.resourceStream.skipBytes(AppTHQplay.textIndex[AppTHQplay.loadIndex] - streamPosition);
                int length = AppTHQplay.resourceStream.readUnsignedShort();
                if (texts[AppTHQplay.loadIndex] == null) {
                    texts[AppTHQplay.loadIndex] = AppTHQplay.resourceStream.readUTF();
                    // loadProgress[1] counts finished loading steps; loadProgress[0] holds the total.
                    ++AppTHQplay.loadProgress[1];
                    loaded = true;
                }
                else {
                    AppTHQplay.resourceStream.skipBytes(length);
                }
                // The length covers the whole readUTF record, including its own two-byte prefix.
                // So the next position is offset + 2 + length whether the string was read or skipped.
                AppTHQplay.streamPosition = AppTHQplay.textIndex[AppTHQplay.loadIndex] + 2 + length;
                advanceIndex();
            }
            catch (Exception ex) {
            }
        }
        if (AppTHQplay.loadIndex == 0x15f) {
            try {
                AppTHQplay.resourceStream.close();
            }
            catch (Exception ex2) {
            }
            AppTHQplay.resourceStream = null;
            return true;
        }
        return false;
    }

    /**
     * Acts as a toggle: a call while a report is showing only clears it. Otherwise it loads every
     * string with loadMask forced to -1 and measures each entry of /$check. It then restores the
     * saved mask, so strings outside it are dropped again.
     */
    private static void runChecks() {
        if (AppTHQplay.checkReport != null) {
            AppTHQplay.checkReport = null;
            requestRedraw(true);
            return;
        }
        int savedMask = AppTHQplay.loadMask;
        AppTHQplay.loadMask = -1;
        countPendingStrings();
        openResourceStream();
        while (!readNextString()) {
        }
        final StringBuffer sb = new StringBuffer();
        try {
            final DataInputStream dataInputStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/$check"));
            // Each record holds a string id (-1 ends the list), a width limit, a height limit, a
            // main font, a second font and a layout byte. Layout 1 checks the wrapped height, 2
            // checks wrappability and line height, and anything else checks a single line.
            for (short id = dataInputStream.readShort(); id != -1; id = dataInputStream.readShort()) {
                final int maxWidth = dataInputStream.readUnsignedShort();
                final int maxHeight = dataInputStream.readUnsignedShort();
                final int font = dataInputStream.readUnsignedByte();
                final int headerFont = dataInputStream.readUnsignedByte();
                byte layout = dataInputStream.readByte();
                int checkLines = 0;
                int checkWrapped = 0;
                if (layout == 1) {
                    checkWrapped = 1;
                }
                else if (layout == 2) {
                    checkLines = 1;
                }
                final String text = lookupString(id);
                if (text == null) {
                    continue;
                }
                // 0 = fits, 1 = too large, 2 = missing glyph, 3 = cannot be wrapped
                int result = 0;
                check: {
                    if (fontInfo[font][0] == 1) {
                        if (hasMissingGlyph(text, font)) {
                            result = 2;
                            break check;
                        }
                    }
                    if (fontInfo[headerFont][0] == 1) {
                        if (hasMissingGlyph(text, headerFont)) {
                            result = 2;
                            break check;
                        }
                    }
                    final int fontHeight = getFontHeight(font);
                    if (checkWrapped != 0) {
                        if (canWrapAt(text, maxWidth, headerFont, font)) {
                            int wrappedHeight = wrapText(maxWidth, maxHeight, text, headerFont, font);
                            if (wrappedHeight > maxHeight) {
                                result = 1;
                            }
                        }
                        else {
                            result = 3;
                        }
                    }
                    else if (checkLines != 0) {
                        if (canWrapAt(text, maxWidth, headerFont, font)) {
                            if (fontHeight > maxHeight) {
                                result = 1;
                            }
                        }
                        else {
                            result = 3;
                        }
                    }
                    else {
                        int textHeight = (fontInfo[font][0] == 1) ? (getSpriteHeight(fontInfo[font][7]) - fontInfo[font][6]) : fontHeight;
                        final int textWidth = measureText(font, text);
                        // A limit of 0 means that dimension is not checked.
                        if ((textWidth > maxWidth && maxWidth > 0) || (textHeight > maxHeight && maxHeight > 0)) {
                            result = 1;
                        }
                    }
                }
                if (result == 0) {
                    continue;
                }
                // Only failing entries are listed, as "id:code", e.g. "12:1, 40:3". An empty
                // report means everything fit.
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append((int)id);
                sb.append(':');
                sb.append(result);
            }
            dataInputStream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {
        }
        AppTHQplay.loadMask = savedMask;
        countPendingStrings();
        openResourceStream();
        while (!readNextString()) {
        }
        AppTHQplay.checkReport = sb.toString();
    }

    /**
     * An empty report paints a green bar over the top half. A non-empty one fills red and draws
     * the report in white, wrapped at spaces into lines of the font height.
     */
    private static void drawCheckReport(Graphics g, final int width, final int height) {
        if (AppTHQplay.checkReport == null) {
            return;
        }
        if (AppTHQplay.checkReport.length() > 0) {
            g.setColor(0xff0000);
            fillRect(g, 0, 0, width, height);
            g.setColor(0xffffff);
            final int length = AppTHQplay.checkReport.length();
            final Font font = g.getFont();
            int start = 0;
            int line = 0;
            final int lineHeight = font.getHeight();
            while (start < length) {
                final String s = AppTHQplay.checkReport;
                final int length2 = s.length();
                int count = length2 - start;
                int space = s.indexOf(' ', start);
                if (space >= 0) {
                    // Words are added while the line stays narrower than width, and the space stays
                    // at the end of the line. When even the first word is too wide, the rest of the
                    // text goes on one line.
                    while (font.substringWidth(s, start, space - start) < width && space < length2) {
                        count = space - start + 1;
                        space = s.indexOf(' ', space + 1);
                        if (space < 0) {
                            space = length2;
                            if (font.substringWidth(s, start, space - start) < width) {
                                count = length2 - start;
                                break;
                            }
                            break;
                        }
                    }
                }
                g.drawSubstring(AppTHQplay.checkReport, start, count, 0, line * lineHeight, 0);
                start += count;
                ++line;
            }
        }
        else {
            g.setColor(65280);
            fillRect(g, 0, 0, width, height >> 1);
        }
    }

    /**
     * Moves level to the next index that loadMask wants and the file holds, or to 0x15f when none
     * is left.
     */
    private static void advanceIndex() {
        AppTHQplay.loadIndex++;
        while (AppTHQplay.loadIndex < 0x15f && ((tableValue(5, AppTHQplay.loadIndex, 0) & loadMask) == 0x0 || textIndex[AppTHQplay.loadIndex] == 0)) {
            AppTHQplay.loadIndex++;
        }
    }

    /**
     * Walks s in chunks sized by findLineBreak. Every chunk that ends before the end of s must end
     * on a space, hyphen, soft hyphen or '|', otherwise false is returned.
     */
    private static boolean canWrapAt(final String s, final int maxWidth, final int headerFont, final int defaultFont) {
        final int length = s.length();
        int i = 0;
        int font = -1;
        int fitted;
        while (i < length && (fitted = findLineBreak(font = selectLineFont(font, s, i, headerFont, defaultFont), maxWidth, s, i)) != 0 && (i += fitted) < length) {
            final char c = s.charAt(i - 1);
            if (c != ' ' && c != '-' && c != '\u00ad' && c != '|') {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces each backslash-u escape followed by exactly four hex digits with its character and
     * copies the text between escapes. Text without escapes comes back unchanged, and null gives
     * an empty string.
     */
    private static String unescapeUnicode(final String s) {
        final StringBuffer sb = new StringBuffer();
        if (s != null) {
            final String escape = "\\u";
            int index = s.indexOf(escape);
            int last = -2;
            final int length = s.length();
            while (index < length && index >= 0) {
                if (index > 0) {
                    final int start = (last >= 0) ? last + 6 : 0;
                    final String plain = s.substring(start, index);
                    sb.append(plain);
                }
                final String hex = s.substring(index + 2, index + 6);
                final short code = Short.parseShort(hex.trim(), 16);
                sb.append(String.valueOf((char)code));
                last = index;
                index = s.indexOf(escape, index + 1);
            }
            if (last >= 0) {
                final String tail = s.substring(last + 6);
                sb.append(tail);
            }
            else if (last == -2) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    private static int abs(final int a) {
        return (a < 0) ? (-a) : a;
    }

    private static int max(final int a, final int b) {
        return (a > b) ? a : b;
    }

    private static int min(final int a, final int b) {
        return (a < b) ? a : b;
    }

    static int clamp(final int value, final int low, final int high) {
        return (value < low) ? low : ((value > high) ? high : value);
    }

    /**
     * Bit-by-bit square root rounded down, e.g. 10 gives 3. Starting at 1 << 28 caps the result at
     * 32767, so inputs must stay below 2^30.
     */
    private static int integerSqrt(int value) {
        int bit = 0x10000000;
        int root = 0;
        while (bit != 0) {
            final int trial = root + bit;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * 0x80 is a quarter of the 512-unit circle, which shifts sine into cosine.
     */
    private static int cosScaled(final int angle, final int multiplier) {
        return sinScaled(angle + 0x80, multiplier);
    }

    /**
     * The angle is masked to 0..511 and split into quadrants of 128. The 129-entry table covers 0
     * up to a quarter turn inclusive, and the other quadrants mirror or negate it. Example: a
     * quarter turn with multiplier 100 gives 100 if the table peak is 1.0.
     */
    private static int sinScaled(final int angle, final int multiplier) {
        final int wrapped = angle & 0x1ff;
        long sine = 0L;
        switch (wrapped >> 7) {
            case 0: {
                sine = sineTable[wrapped];
                break;
            }
            case 1: {
                sine = sineTable[0x100 - wrapped];
                break;
            }
            case 2: {
                sine = -sineTable[wrapped - 256];
                break;
            }
            case 3: {
                sine = -sineTable[0x200 - wrapped];
                break;
            }
        }
        return (int)(sine * multiplier >> 16);
    }

    /**
     * bound must be positive; 0 throws ArithmeticException.
     */
    static int randomBelow(final int bound) {
        return abs(Utils.next()) % bound;
    }

    // replaces the placeholder "{n}" whose number n equals argNumber with s
    private static void replaceArgument(final StringBuffer stringBuffer, final int argNumber, final String s) {
        for (int i = 0; i < stringBuffer.length(); ++i) {
            if (stringBuffer.charAt(i) == '{') {
                int number = 0;
                int pos = i + 1;
                while (pos < i + 4 && pos < stringBuffer.length()) {
                    final int digit = stringBuffer.charAt(pos) - '0';
                    if (digit < 0 || digit >= 10) {
                        // 77 is '}' minus '0'. At most two digits fit before the brace, so "{123}"
                        // is left as is.
                        if (digit == 77 && number == argNumber) {
                            stringBuffer.delete(i, ++pos);
                            stringBuffer.insert(i, s);
                            // Resumes after the inserted text, so a placeholder inside s is not
                            // expanded.
                            i += s.length() - 1;
                            break;
                        }
                        break;
                    }
                    else {
                        number = number * 10 + digit;
                        ++pos;
                    }
                }
            }
        }
    }

    /**
     * Returns field index of a comma-separated list, counting from 0, or null past the last field;
     * e.g. field 1 of "ab,cd" is "cd".
     */
    private static String getToken(final String s, int index, final char c) {
        final int length = s.length();
        int i = 0;
        while (i < length) {
            int end = s.indexOf(',', i);
            if (end == -1) {
                end = length;
            }
            if (index == 0) {
                return s.substring(i, end);
            }
            index--;
            i = end + 1;
        }
        return null;
    }

    /**
     * Bit 2 adds 1 and bit 8 subtracts 1; with both set they cancel to 0. dirY does the same with
     * bits 4 and 1.
     */
    private static int dirX(final int directions) {
        return (((directions & 2) != 0x0) ? 1 : 0) + (((directions & 8) != 0x0) ? -1 : 0);
    }

    private static int dirY(final int directions) {
        return (((directions & 4) != 0x0) ? 1 : 0) + (((directions & 1) != 0x0) ? -1 : 0);
    }

    // packs two ints into one long: high in the high half, low in the low half
    private static long packLong(final int high, final int low) {
        return (long)high << 32 | ((long)low & 0xFFFFFFFFL);
    }

    /**
     * The two 32-bit halves are combined independently; overflow in the low half wraps and never
     * carries into the high half.
     */
    private static long addFixed(final long a, final long b) {
        return (long)((int)(a >> 32) + (int)(b >> 32)) << 32 | ((long)((int)a + (int)b) & 0xFFFFFFFFL);
    }

    private static long subtractFixed(final long a, final long b) {
        return (long)((int)(a >> 32) - (int)(b >> 32)) << 32 | ((long)((int)a - (int)b) & 0xFFFFFFFFL);
    }

    // angle of a packed vector, 512 units per full circle
    private static int getAngle(final long vector) {
        int angle = 0;
        // A zero vector has no direction and yields 0.
        if (vector == 0L) {
            return angle;
        }
        final int high = (int)(vector >> 32);
        final int low = (int)vector;
        final int absLow = (low < 0) ? -low : low;
        if (high >= 0) {
            angle = 64 - fixedSin(fixedDiv(high - absLow, high + absLow));
        }
        else {
            angle = 192 - fixedSin(fixedDiv(high + absLow, absLow - high));
        }
        // A negative low half mirrors the angle to 512 minus it.
        if (low < 0) angle = 512 - angle;
        return angle;
    }

    /**
     * Makes a single read into buffer, so it may return fewer bytes than the resource holds. It
     * returns -1 for an empty resource and 0 when opening or reading throws.
     */
    private static int readResource(final String name) {
        int read = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream(name));
            read = dataInputStream.read(AppTHQplay.byteBuffer);
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
        return read;
    }

    private static int readFully(final DataInputStream in, final byte[] data, final int off, final int len) throws IOException {
        in.readFully(data, off, len);
        return len;
    }

    /**
     * Loads resources in time slices. The first call after a reset only records the start time and
     * the event workload, then returns false. Later calls with the same mask and sprites work on one
     * stage at a time for up to loadSliceMillis: images (imagesLoaded), tracks (tracksLoaded), strings
     * (paused), then events (eventsLoaded). Returns true once all four are done and at least one
     * second has passed since the first call.
     */
    private static boolean updateLoading(final int mask, final int[] sprites, final boolean b, final boolean b2) {
        final long milliseconds = Utils.millis();
        if (!AppTHQplay.loadStarted) {
            AppTHQplay.loadStartTime = milliseconds;
            int eventCount = 0;
            // Only the low 24 bits count as pending events; they are merged into pendingEvents
            // before counting.
            final int events = AppTHQplay.pendingBits & 0xFFFFFF;
            if (events != 0) {
                pendingEvents |= events;
                // count the set bits
                for (int bit = 1; bit != 0; bit <<= 1) {
                    if ((events & bit) != 0x0) {
                        ++eventCount;
                    }
                }
            }
            AppTHQplay.eventsLoaded = (eventCount == 0);
            if (!AppTHQplay.eventsLoaded) {
                AppTHQplay.loadProgress[0] = eventCount;
                AppTHQplay.loadProgress[1] = 0;
            }
            AppTHQplay.loadStarted = true;
            return false;
        }
        // A new mask, different sprites or a pending exit request skips the slice work and
        // rebuilds the needed set below.
        if (!AppTHQplay.loadReset && mask == AppTHQplay.loadMask) {
            boolean changed = false;
            final int[] previous = AppTHQplay.extraSprites;
            // Arrays compare by content. Two nulls count as equal; one null counts as a change.
            if (sprites != null && previous != null) {
                if (sprites.length != previous.length) {
                    changed = true;
                }
                else {
                    for (int j = sprites.length - 1; j >= 0; j--) {
                        if (sprites[j] != previous[j]) {
                            changed = true;
                            break;
                        }
                    }
                }
            }
            else if (sprites != null || previous != null) {
                changed = true;
            }
            if (!changed) {
                if (AppTHQplay.stringsLoaded && AppTHQplay.imagesLoaded && AppTHQplay.tracksLoaded && AppTHQplay.eventsLoaded) {
                    if (milliseconds - AppTHQplay.loadStartTime < 1000L) {
                        return false;
                    }
                    // Clearing loadStarted makes the next call start a fresh load.
                    AppTHQplay.loadStarted = false;
                    return true;
                }
                int sliceMillis = AppTHQplay.loadSliceMillis;
                int busy;
                do {
                    if (!AppTHQplay.imagesLoaded) {
                        AppTHQplay.imagesLoaded = loadImages();
                        busy = 1;
                    }
                    else if (!AppTHQplay.tracksLoaded) {
                        if (AppTHQplay.resourceStream == null) {
                            AppTHQplay.resourceStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/audio"));
                            AppTHQplay.streamPosition = 0;
                            AppTHQplay.loadIndex = 0;
                        }
                        AppTHQplay.tracksLoaded = loadNextTrack();
                        busy = 1;
                    }
                    else if (!AppTHQplay.stringsLoaded) {
                        openResourceStream();
                        AppTHQplay.stringsLoaded = readNextString();
                        busy = 1;
                    }
                    else if (!AppTHQplay.eventsLoaded) {
                        AppTHQplay.eventsLoaded = instance.processEvents();
                        busy = 1;
                    }
                    else {
                        busy = 0;
                    }
                } while (busy != 0 && Utils.millis() - milliseconds < sliceMillis);
                return false;
            }
        }
        AppTHQplay.loadReset = false;
        AppTHQplay.loadMask = mask;
        if (sprites != null) {
            if (AppTHQplay.extraSprites == null || AppTHQplay.extraSprites.length != sprites.length) {
                AppTHQplay.extraSprites = new int[sprites.length];
            }
            System.arraycopy(sprites, 0, AppTHQplay.extraSprites, 0, sprites.length);
        }
        else {
            AppTHQplay.extraSprites = null;
        }
        if (AppTHQplay.eventsLoaded) {
            AppTHQplay.loadProgress[0] = 0;
            AppTHQplay.loadProgress[1] = 0;
        }
        int imagesPending = 0;
        for (int k = 0; k < AppTHQplay.imageCount; ++k) {
            AppTHQplay.imageNeeded[k] = 0;
        }
        // Marks every image frame used by a sprite that the mask wants or that sprites lists.
        // Unmarked images are released, and marked but unloaded ones are counted as work.
        for (int sprite = 0; sprite < 0x125; ++sprite) {
            boolean needed = false;
            if (AppTHQplay.spriteData[sprite] != null) {
                if ((tableValue(6, sprite, 0) & loadMask) != 0x0) {
                    needed = true;
                }
                else if (AppTHQplay.extraSprites != null) {
                    for (int j = AppTHQplay.extraSprites.length - 1; j >= 0; --j) {
                        if (AppTHQplay.extraSprites[j] == sprite) {
                            needed = true;
                            break;
                        }
                    }
                }
            }
            if (needed) {
                for (int frameCount = getFrameCount(sprite), frame = 0; frame < frameCount; ++frame) {
                    AppTHQplay.imageNeeded[getFrameIndex(sprite, frame)] = 1;
                }
            }
        }
        for (int image = 0; image < AppTHQplay.imageCount; ++image) {
            if (AppTHQplay.imageNeeded[image] == 0) {
                AppTHQplay.images[image] = null;
            }
            else if (AppTHQplay.images[image] == null) {
                ++imagesPending;
            }
        }
        AppTHQplay.loadIndex = 0;
        AppTHQplay.loadPrepared = true;
        AppTHQplay.imagesLoaded = (imagesPending == 0);
        int tracksPending = 1;
        for (int track = 0; track < 21; ++track) {
            if (isTrackNeeded(track)) {
                for (int later = track + 1; later < 21; ++later) {
                    // A later slot whose trackSources points at this one shares its loaded object,
                    // so the track is not loaded twice.
                    if (trackSources[later] == track && players[later] != null) {
                        players[track] = players[later];
                        break;
                    }
                }
                if (players[track] == null) {
                    ++tracksPending;
                }
            }
            else {
                // An unneeded track is cleared together with every later slot that aliases it.
                players[track] = null;
                for (int later = track + 1; later < 21; ++later) {
                    if (trackSources[later] == track) {
                        players[later] = null;
                    }
                }
            }
        }
        AppTHQplay.tracksLoaded = (tracksPending == 0);
        final int pendingStrings = countPendingStrings();
        AppTHQplay.stringsLoaded = (pendingStrings == 0);
        // Adds images, tracks and strings to any event count kept from the first call.
        AppTHQplay.loadProgress[0] += imagesPending + tracksPending + pendingStrings;
        return false;
    }

    private static void drawFrame(final Graphics graphics, final int sprite, final int x, final int y) {
        drawSprite(graphics, sprite, x, y, 0);
    }


   /**
    * Markup '{', '}', '|' and the soft hyphen are not checked. Only a stored frame of -2 counts as
    * missing; -1, returned for a char no range covers, does not.
    */
   private static boolean hasMissingGlyph(String s, int font)
   {
      int length = s.length();
      for (int i = 0; i < length; i++) {
         char ch = s.charAt(i);
         if (ch != '{' && ch != '}' && ch != '|' && ch != 0xad) {
            int frame = glyphFrame(font, ch);
            if (frame == -2) {
               return true;
            }
         }
      }
      return false;
   }

   // ranges holds up to 8 triples (lo, hi, offset), then the count, the first and the last char
   private static int readGlyphSet(int i, byte[][] outData, short[][] outRanges, int pos)
   {
      // A count of zero allocates nothing and leaves both output slots as they were.
      int cntBytes = readShort(byteBuffer, pos);
      pos += 2;
      if (cntBytes > 0) {
         short[] ranges = new short[8 * 3 + 3];
         outRanges[i] = ranges;
         outData[i] = new byte[cntBytes];
         int dst = 0;
         // rangeCount must be between 1 and 8 to fit the triples and the trailer.
         int rangeCount = (byteBuffer[pos++]);
         int r;
         for (r = 0; r < rangeCount; r++) {
            int lo = readShort(byteBuffer, pos);
            pos += 2;
            int hi = readShort(byteBuffer, pos);
            pos += 2;
            int len = hi - lo + 1;
            System.arraycopy(byteBuffer, pos, outData[i], dst, len);
            pos += len;
            ranges[r * 3] = (short)lo;
            ranges[r * 3 + 1] = (short)hi;
            // Offsets are cumulative: ranges 32..126 then 160..255 give offsets 0 and 95.
            ranges[r * 3 + 2] = (short)dst;
            dst += len;
         }
         ranges[8 * 3] = (short)rangeCount;
         // Slots 25 and 26 span from the first range's low to the last range's high, which assumes
         // ascending ranges.
         ranges[8 * 3 + 1] = ranges[0];
         ranges[8 * 3 + 2] = ranges[3 * (rangeCount - 1) + 1];
      }
      return pos;
   }

   private static void loadFonts()
   {
      readResource("/fnt");
      // Skips a 3-byte header; the next byte is the number of fonts.
      int pos = 3;
      int cnt = byteBuffer[pos++];
      glyphRanges = new short[cnt][];
      glyphData = new byte[cnt][];
      glyphRanges2 = new short[cnt][];
      glyphData2 = new byte[cnt][];
      for (int i = 0; i < cnt; i++) {
         pos += 2;
         // Each font has two glyph sets: the first fills glyphData and glyphRanges, the second
         // glyphData2 and glyphRanges2.
         pos = readGlyphSet(i, glyphData, glyphRanges, pos);
         pos = readGlyphSet(i, glyphData2, glyphRanges2, pos);
         for (int g = 0; g < languageCount; g++) {
            // Per-group overrides: each entry is a 2-byte char and two bytes patching both glyph
            // tables; only the group chosen by languageIndex is applied, so it must be set before
            // this runs.
            int overrides = byteBuffer[pos++];
            for (byte j = 0; j < overrides; j++) {
               if (g == languageIndex) {
                  char ch = readChar(byteBuffer, pos);
                  pos += 2;
                  int v1 = byteBuffer[pos++];
                  int v2 = byteBuffer[pos++];
                  int r = findRange(glyphRanges[i], ch);
                  glyphData[i][glyphRanges[i][r * 3 + 2] + ch - glyphRanges[i][r * 3]] = (byte)v1;
                  int r2 = findRange(glyphRanges2[i], ch);
                  glyphData2[i][glyphRanges2[i][r2 * 3 + 2] + ch - glyphRanges2[i][r2 * 3]] = (byte)v2;
               } else {
                  pos += 4;
               }
            }
         }
      }
      cnt = byteBuffer[pos++];
      kernRanges = new short[cnt][];
      kernData = new byte[cnt][];
      for (int i = 0; i < cnt; i++) {
         pos += 2;
         short len = readShort(byteBuffer, pos);
         pos += 2;
         // fontInfo is not allocated here and must already have cnt slots; fonts must have four.
         fontInfo[i] = new byte[len];
         System.arraycopy(byteBuffer, pos, fontInfo[i], 0, len);
         pos += len;
         // Byte 0 is the font type; byte 10 flags a kerning glyph set that follows the entry.
         if (fontInfo[i][0] == 1 && fontInfo[i][10] == 1) {
            pos = readGlyphSet(i, kernData, kernRanges, pos);
         }
      }
      for (int i = 0; i < 4; i++) {
         if (fontInfo[i][0] == 0) {
            int packed = fontInfo[i][1];
            // Byte 1 packs face (0x60), style (0x7) and size (0x18), matching the bit values of
            // the Font constants, so the masked values go straight to Font.getFont.
            fonts[i] = Font.getFont(packed & 0x60, packed & 0x7, packed & 0x18);
         }
      }
   }

   private static int findRange(short[] ranges, char ch)
   {
      // ranges[24] holds the range count; returns -1 when no range covers ch.
      for (int i = 0; i < ranges[24]; i++) {
         int k = i * 3;
         if (ch >= ranges[k] && ch <= ranges[k + 1]) {
            return i;
         }
      }
      return -1;
   }

   private static int glyphFrame(int font, char ch)
   {
      // Byte 11 picks the glyph set, so several fonts can share one frame table.
      int set = fontInfo[font][11];
      short[] ranges = glyphRanges[set];
      int range = findRange(ranges, ch);
      if (range >= 0) {
         return glyphData[set][ranges[range * 3 + 2] + ch - ranges[range * 3]];
      }
      return -1;
   }

   private static int kernAdjust(int font, char ch)
   {
      byte[] info = fontInfo[font];
      short[] ranges = glyphRanges[info[11]];
      short[] kern = kernRanges[font];
      // Chars outside the overall span advance by 0; chars in a gap between ranges still get the
      // sprite width.
      if (ch >= ranges[25] && ch <= ranges[26]) {

         int range;
         // With a kerning table the advance is the stored value minus byte 1 plus the sprite
         // width; with spacingAfter the total is the stored value.
         if (info[10] != 0 && (range = findRange(kern, ch)) >= 0) {
            return kernData[font][kern[range * 3 + 2] + ch - kern[range * 3]] - info[1] + getSpriteWidth(info[7]);
         }
         return getSpriteWidth(info[7]);
      }
      return 0;
   }

   private static int spacingAfter(int font, char ch)
   {
      byte[] info = fontInfo[font];
      short[] ranges = glyphRanges[info[11]];
      // Inside the span this cancels the sprite width from kernAdjust, so a glyph without a
      // kerning entry takes exactly byte 1 in total.
      if (ch >= ranges[25] && ch <= ranges[26]) {
         return info[1] - getSpriteWidth(info[7]);
      }
      // Outside the span a negative byte 2 means use the sprite width.
      if (info[2] < 0) {
         return getSpriteWidth(info[7]);
      }

      return info[2];
   }

   private static int measureText(int font, Object str, int start, int len)
   {
      if (len == 0) {
         return 0;
      }

      int w = 0;
      String s = null;
      char[] ca = null;
      if (str instanceof String) {
         s = (String)str;
      } else {
         ca = (char[])str;
      }
      int last = -1;

      // Walks backwards so the last visible char is found first; it gets no trailing spacing.
      for (int i = len - 1; i >= 0; i--) {
         char ch = (s != null) ? s.charAt(start + i) : ca[start + i];
         if (ch != '|') {
            // A '{...}' run is markup and adds no width; '|' is skipped too.
            if (ch == '}') {
               char ch2;
               do {
                  i--;
                  ch2 = (s != null) ? s.charAt(start + i) : ca[start + i];
               } while (ch2 != '{' && i >= 0);
               continue;
            }
            if (last == -1) last = i;
            w += getCharAdvance(font, ch);
            if (i < last) {
               w += getCharSpacing(font, ch);
            }
         }
      }
      return w;
   }

   private static int lineHeight(int font)
   {
      byte[] info = fontInfo[font];
      // Sprite height of the font image plus bytes 3 and 4.
      return getSpriteHeight(info[7]) + info[3] + info[4];
   }

   private static void buildCharset()
   {
      charsetFont++;
      // After the fourth font the index wraps to -1, the charset text is cleared and a full redraw
      // is requested.
      if (charsetFont >= 4) {
         charsetFont = -1;
         charsetText = null;
         requestRedraw(true);
         return;
      }
      int type = fontInfo[charsetFont][0];
      if (type == 1 && getFrameImage(fontInfo[charsetFont][7], 0) != null && getFrameImage(fontInfo[charsetFont][9], 0) != null) {

         short[] ranges = glyphRanges[fontInfo[charsetFont][11]];
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < ranges[24]; i++) {
            for (int c = ranges[i * 3]; c <= ranges[i * 3 + 1]; c++) {
               int frame = glyphFrame(charsetFont, (char)c);
               // Keeps every char with a stored frame, dropping uncovered (-1) and missing (-2)
               // ones.
               if (frame != -1 && frame != -2) {
                  sb.append((char)c);
               }
            }
         }
         charsetText = sb.toString();
      } else {
         // Fonts that aren't type 1 or lack images are skipped by recursing to the next index, at
         // most four deep.
         buildCharset();
      }
   }

   static int pollKeyMask()
   {
      // Checks are in priority order; only the first set flag is reported, as 1, 4, 8 or 2.
      if (isUpPressed(false)) {
         return 1;
      }
      if (isDownPressed(false)) {
         return 4;
      }
      if (isLeftPressed(false)) {
         return 8;
      }
      if (isRightPressed(false)) {
         return 2;
      }
      return 0;
   }

   private static boolean isKeyDown(int key)
   {
      if (key >= 0) {
         // Negative key codes use a separate mask indexed by -key.
         if ((heldKeys & (1L << key)) > 0L) {
            return true;
         }
      } else {
         if ((heldNegKeys & (1L << (-key))) > 0L) {
            return true;
         }
      }
      return false;
   }

   private static boolean isActionDown(int action)
   {
      return (heldActions & (1L << action)) > 0L;
   }

   private static void clearHeldKeys()
   {
      heldKeys = 0L;
      heldNegKeys = 0L;
   }

   static int getPressTime(int lastTime, int a)
   {

      int now = clock.now();
      int pressTime = AppTHQplay.lastPressTime;
      int releaseTime = lastReleaseTime;
      if (lastTime == pressTime && (pressTime < releaseTime || now - pressTime < 800)) {
         return -(pressTime);
      }
      return (pressTime);
   }

   static void onKeyPressed(int key)
   {
      synchronized (lock) {
         // Stores the tick of this press; onKeyReleased compares tick against it to apply a
         // release now or defer it.
         pressTick = tick;
         if (key == 0) {
            return;
         }
         lastKeyCode = key;
         lastPressTime = clock.now();
         // Only codes -63..63 get a bit; others still count as a press but leave no held state.
         if (key >= 0 && key <= 63) {
            heldKeys |= (1L << key);
            // A new press cancels any deferred release of the same key.
            releasedKeys &= ~(1L << key);
         } else if (key < 0 && key >= -63) {
            heldNegKeys |= (1L << (-key));
            releasedNegKeys &= ~(1L << (-key));
         }
         boolean handled = false;
         // While isPaused() holds, every key is consumed here, so no action bits or code digits
         // are recorded; -6 also calls pause(false).
         if (isPaused()) {
            if (key == -6) {
               setPaused(false);
               clearRequested = true;
            }
            handled = true;
         } else {
            if (key == -6) {
               // The || tries 5 only when 0 is not used, and 3 only when 1 is not.
               handled = tryUseItem(0) || tryUseItem(5);
            } else if (key == -7) {
               handled = tryUseItem(1) || tryUseItem(3);
            } else if (key == 0) {
               handled = tryUseItem(3);
            }
         }

         if (handled) {
            return;
         }
 
         int action = mapKeyToAction(key);
         // FIRE (game action 8) from getGameAction is dropped; bit 8 is set only when
         // isFireKey(key) holds.
         if (action == 8) {
            action = 0;
         }
         if (isFireKey(key)) {
            action = 8;
         }
 
         if (action != 0) {
            heldActions |= (1L << action);
            releasedActions &= ~(1L << action);
         }
 
         // '*' starts a code, digits are shifted in as hex nibbles, '#' applies it
         switch (key) {
            case '*':
               cheatCode = 0;
               break;
            case '#':
               int code = cheatCode;
               if (cheatsEnabled) {
                  int screen = currentScreen;
                  switch (code) {
                     case 4369:
                        if (screen == 48) {
                           setStatusText(lookupString(23));
                        }
                        cheatUsed = true;
                        break;
                     case 4626:
                        if (screen == 99) {
                           for (int i = 0; i < 3; i++) {
                              unlockedDifficulties[i] = 1;
                           }
                        }
                        cheatUsed = true;
                        break;
                     case 4660:
                        if (screen == 48) {
                           score += 1000;
                        }
                        cheatUsed = true;
                        break;
                     case 4883:
                        if (screen == 42) {
                           int i, j;
                           for (i = 0; i < 4; i++) {
                              for (j = 0; j < 5; j++) {
                                 challengeBoard[i][j] = 2;
                              }
                           }
                           pendingEvent = (77);
                        }
                        cheatUsed = true;
                        break;
                     case 5256:
                        invincible = !invincible;
                        cheatUsed = true;
                        break;
                     case 13107:
                        if (screen == 42) {
                           for (int i = 0; i < 5; i++) {
                              challengeBoard[gameMode][i] = 2;
                           }
                           hintSeen = 1;
                           boardDone[gameMode] = 1;
                           markCells(-1);
                           pendingEvent = (78);
                        }
                        cheatUsed = true;
                        break;
                     case 25700:
                        targetPoints = bankedPoints += 5000;
                        cheatUsed = true;
                        break;
                     case 30583:
                        if (screen == 48) {
                           godMode = !godMode;
                        }
                        cheatUsed = true;
                        break;
                     case 30995:
                        if (cheatsEnabled) {
                           for (int i = 0; i < 16; i++) {
                              for (int j = 0; j < 6; j++) {
                                 unlockedVariants[i][j] = 1;
                              }
                           }
                        }
                        cheatUsed = true;
                        break;
                     case 33830:
                        if (screen == 48 && activeChallenge != 0) {
                           int kind = getChallengeKind();
                           if (kind == 2 || kind == 3 || (gameMode == 1 && kind > 3)) {
                              targetReached = true;
                           }
                           score = targetScore;
                           setStatusText(lookupString(24));
                        }
                        cheatUsed = true;
                        break;
                     default:
                        break;
                  }
               }
               // This check and the next two run whether or not cheatsEnabled is set.
               if (cheatCode == 2168) {
                  if (testData == null) {
                     // Toggles a 2048-byte buffer on and off; testScreenTime records when.
                     testData = new byte[256 * 8];
                  } else {
                     testData = null;
                  }
                  testScreenTime = clock.now();
                  requestRedraw(true);
               }
               if (cheatCode == 1927 && languageCode != null) {
                  runChecks();
               }
               if (cheatCode == 0x368) {
                  buildCharset();
               }
               // After '#' the value is -1, and shifting digits into -1 keeps it negative, so a
               // new code only matches once '*' resets it to 0.
               cheatCode = -1;
               break;
            default:
               if (key >= '0' && key <= '9') {
                  // Each digit becomes one hex nibble: '*', '1', '2' gives 0x12 = 18. Only the
                  // last eight digits fit in the int.
                  cheatCode = (cheatCode << 4) | key - '0';
               }
         }

         if (tryPendingAction()) {
            return;
         }
         if (action != 0) {
            if (action == 8 && tryUseItem(5)) {
               return;
            }
            if (action == -8 && tryUseItem(4)) {
               return;
            }
            if (trySelect(-action)) {
               return;
            }
         }
         trySelect(69);
      }
   }

   static void onKeyReleased(int key)
   {
      synchronized (lock) {
         if (key != 0) {
            lastReleaseTime = clock.now();
            // A release in the same tick as its press (tick not past coins) leaves the key held
            // and only marks it in releasedKeys or releasedNegKeys, so a quick tap is still seen as down
            // for that tick.
            if (tick > pressTick) {
               if (key >= 0 && key <= 63) {
                  heldKeys &= ~(1L << key);
               } else if (key < 0 && key >= -63) {
                  heldNegKeys &= ~(1L << (-key));
               }
            } else {
               if (key >= 0 && key <= 63) {
                  releasedKeys |= (1L << key);
               } else if (key < 0 && key >= -63) {
                  releasedNegKeys |= (1L << (-key));
               }
            }
            int action = mapKeyToAction(key);
            if (action == 8) {
               action = 0;
            }
            if (isFireKey(key)) {
               action = 8;
            }
            if (action != 0) {
               if (tick > pressTick) {
                  heldActions &= ~(1L << action);
               } else {
                  releasedActions |= (1L << action);
               }
            }
         }
      }
   }

   private static int mapKeyToAction(int key)
   {
      switch (key) {
         case 0:
            return Canvas.FIRE;
         case -6:
            return 0;
         case -7:
            return 0;
         default:
            return gameCanvas.getGameAction(key);
      }
   }

   private static void loadRecord(String name)
   {
      try {
         // false means the store is not created; a missing store throws and lands in the catch,
         // which runs runCommand(name) as in the empty case.
         RecordStore rs = RecordStore.openRecordStore(name, false);
         if (rs == null) {
            runCommand(name);
            return;
         }
         if (rs.getNumRecords() == 0) {
            runCommand(name);
            return;
         }
         // Record 1 is read into buffer from offset 0, so buffer must be at least as long as the
         // record.
         rs.getRecord(1, byteBuffer, 0);
         int curr = 0;
         if (name.equals("playla")) {
            languageIndex = byteBuffer[curr++];
         } else if (name.equals("playgd")) {
            hasSave = readBoolean(byteBuffer, curr++);
            for (int i = 0; i < 7; i++) {
               textBuffer.setLength(0);

               // Length is a signed byte; values above 127 read as negative and no chars are
               // taken.
               int len = byteBuffer[curr++];
               for (byte j = 0; j < len; j++) {
                  char c = readChar(byteBuffer, curr);
                  curr += 2;
                  textBuffer.append(c);
               }
               playerNames[i] = textBuffer.toString();
               int v1 = byteBuffer[curr++];
               int v2 = byteBuffer[curr++];
               int v3 = byteBuffer[curr++];
               int v4 = byteBuffer[curr++];
               int v5 = byteBuffer[curr++];
               int v6 = byteBuffer[curr++];
               int v7 = byteBuffer[curr++];
               int v8 = byteBuffer[curr++];
               // Big-endian long. The top byte needs no mask because its sign-extended bits are
               // shifted out; the others are masked, since byte -1 unmasked would widen to all
               // ones and overwrite the higher bytes.
               packedAvatars[i] = ((long)v1 << 56) | ((long)(v2 & 0xFF) << 48) | ((long)(v3 & 0xFF) << 40) | ((long)(v4 & 0xFF) << 32) |
                     ((long)(v5 & 0xFF) << 24) | ((long)(v6 & 0xFF) << 16) | 
                     ((long)(v7 & 0xFF) << 8) | (v8 & 0xFF);
            }
            loadAvatarParts();
            for (int i = 0; i < 16; i++) {
               for (int j = 0; j < 6; j++) {
                  unlockedVariants[i][j] = byteBuffer[curr++];
               }
            }
            for (int k = 0; k < 4; k++) {
               int bestScore = readInt(byteBuffer, curr);
               curr += 4;
               bestScores[k] = bestScore;
            }
            for (int k = 0; k < 3; k++) {
               unlockedDifficulties[k] = byteBuffer[curr++];
            }
            int volume = byteBuffer[curr++];
            setVolume(volume);
         } else if (name.equals("playgf")) {
            // hasSave comes from the playgd record, so playgd must be loaded before playgf;
            // otherwise the defaults are used.
            if (hasSave) {
               cheatUsed = readBoolean(byteBuffer, curr++);
               // the payment count (command 83) starts level with the points, so replaying a
               // bought challenge pays nothing
               targetPoints = bankedPoints = readInt(byteBuffer, curr);
               curr += 4;
               // Four blocks of five bytes, each followed by its column state byte.
               for (int j = 0; j < 4; j++) {
                  for (int k = 0; k < 5; k++) {
                     challengeBoard[j][k] = byteBuffer[curr++];
                  }
                  boardDone[j] = byteBuffer[curr++];
               }
               difficulty = byteBuffer[curr++];
               introSeen = byteBuffer[curr++];
               hintSeen = byteBuffer[curr++];
            } else {
               resetStage();
            }
         }
         rs.closeRecordStore();
      } catch(Exception e1) {
         runCommand(name);
      }
   }

	static private void saveRecord(String name) {
		int size;
		RecordStore store;
		byte[] buf;
		String playerName;
		byte length;
		char ch;
		long value;

		try {
			size = 0;
			// The whole record is built in buffer, which must be large enough for the largest
			// layout.
			buf = byteBuffer;

			/* locale index is saved as one byte */
			if (name.equals("playla")) {
				size = 0;
				buf[size++] = (byte) languageIndex;
			} else if (name.equals("playgd")) {
				// Layout: a flag, then 7 entries of (length byte, UTF-16 chars high byte first,
				// 8-byte long), then 16 x 6 bytes, 4 ints, 3 bytes and a volume byte. With all
				// names empty this is 180 bytes, plus 2 per character. The length is one byte, so
				// names stay within 127 characters.
				size = writeBoolean(buf, size, hasSave);

				for (int i = 0; i < 7; i++) {
					playerName = playerNames[i];
					length = (byte) playerName.length();
					size = writeByte(buf, size, length);

					for (byte j = 0; j < length; j++) {
						ch = playerName.charAt(j);
						buf[size++] = (byte) (ch >> 8);
						buf[size++] = (byte) ch;
					}

					value = packedAvatars[i];
					buf[size++] = (byte) (value >> 56);
					buf[size++] = (byte) (value >> 48);
					buf[size++] = (byte) (value >> 40);
					buf[size++] = (byte) (value >> 32);
					buf[size++] = (byte) (value >> 24);
					buf[size++] = (byte) (value >> 16);
					buf[size++] = (byte) (value >> 8);
					buf[size++] = (byte) value;
				}

				for (int i = 0; i < 16; i++) {
					for (int j = 0; j < 6; j++) {
						size = writeByte(buf, size, unlockedVariants[i][j]);
					}
				}

				for (int i = 0; i < 4; i++) {
					size = writeInt(buf, size, bestScores[i]);
				}

				for (int i = 0; i < 3; i++) {
					size = writeByte(buf, size, unlockedDifficulties[i]);
				}

				size = writeByte(buf, size, (byte) getEffectiveVolume());
			} else if (name.equals("playgf")) {
				// Without a save, an empty record is written.
				if (hasSave) {
					size = writeBoolean(buf, size, cheatUsed);
					size = writeInt(buf, size, bankedPoints);

					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 5; j++) {
							size = writeByte(buf, size, challengeBoard[i][j]);
						}

						size = writeByte(buf, size, boardDone[i]);
					}

					size = writeByte(buf, size, (byte) difficulty);
					size = writeByte(buf, size, (byte) introSeen);
					size = writeByte(buf, size, (byte) hintSeen);
				}
			}

			// A newly created store gives its first record id 1, which setRecord then overwrites.
			// Any exception is ignored and the caller gets no result.
			store = RecordStore.openRecordStore(name, true);

			try {
				if (store.getNumRecords() == 0) {
					/* first save creates record 1 */
					store.addRecord(AppTHQplay.byteBuffer, 0, size);
				} else {
					store.setRecord(1, AppTHQplay.byteBuffer, 0, size);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	static private boolean readBoolean(byte[] buf, int index) {
		if (buf[index] != 0) {
			return true;
		}
		return false;
	}

	static private char readChar(byte[] buf, int index) {
		// Casting to char keeps the low 16 bits, which drops the sign bits the unmasked high byte
		// carries.
		return (char) ((buf[index] << 8) |
				((buf[index + 1]) & 0xFF));
	}

	static private int readInt(byte[] buf, int index) {
		// Big-endian, matching writeInt. The top byte needs no mask because shifting by 24 pushes
		// its sign bits out.
		return ((buf[index] << 24) |
				((buf[index + 1] & 0xFF) << 16) |
				((buf[index + 2] & 0xFF) << 8) |
				(buf[index + 3] & 0xFF));
	}

	static private short readShort(byte[] buf, int index) {
		// Same byte order as writeInt's lower half; the short cast keeps the sign.
		return (short) ((buf[index] << 8) |
				((buf[index + 1]) & 0xFF));
	}

	static private int writeBoolean(byte[] buf, int index, boolean value) {
		buf[index++] = (byte) (value ? 1 : 0);
		return index;
	}

	static private int writeByte(byte[] buf, int index, int value) {
		buf[index++] = (byte) value;
		return index;
	}

	static private int writeInt(byte[] buf, int index, int value) {
		buf[index++] = (byte) (value >> 24);
		buf[index++] = (byte) (value >> 16);
		buf[index++] = (byte) (value >> 8);
		buf[index++] = (byte) value;
		return index;
	}

	static private int tableValue(int tableId, int row, int column) {
		/* tables are stored row by row */
		return tables[tableId][tableColumns[tableId] * row + column];
	}

	static private void loadDatabase() {
		int pos;
		byte tableCount;
		byte cols;
		byte[] widths;
		int rows;
		int[] tableData;
		int index, value, part;

		readResource("/db");

		pos = 3;
		// The first three bytes are skipped. The table count and column counts are signed bytes,
		// so each is at most 127. This parsing reads buffer, so it must run after readResource.
		tables = new int[tableCount = AppTHQplay.byteBuffer[pos++]][];
		tableColumns = new int[tableCount];

		for (int i = 0; i < tableCount; i++) {
			widths = new byte[cols = AppTHQplay.byteBuffer[pos++]];

			/* byte width of each column */
			for (int column = 0; column < cols; column++) {
				widths[column] = AppTHQplay.byteBuffer[pos++];
			}

			// The row count is two unsigned big-endian bytes, so 0..65535 rows.
			rows = ((AppTHQplay.byteBuffer[pos++] & 0xFF) << 8) |
					(AppTHQplay.byteBuffer[pos++] & 0xFF);
			tableData = new int[rows * cols];

			index = 0;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < cols; column++) {
					value = 0;

					/* big-endian, only the first byte keeps its sign */
					for (int k = 0; k < widths[column]; k++) {
						// For a two-byte column holding 0xFF 0x38, the first byte gives -1 and
						// then -256 | 0x38, so the value is -200.
						part = AppTHQplay.byteBuffer[pos++];

						if (k > 0) {
							part &= 0xFF;
						}

						value = (value << 8) | part;
					}

					tableData[index++] = value;
				}
			}

			tables[i] = tableData;
			tableColumns[i] = cols;
		}
	}

	static private int fixedMul(int x, int y) {
		// Multiplies 20.12 fixed-point values. The long product keeps the high bits before the
		// shift. 8192 * 6144 >> 12 gives 12288 (2.0 * 1.5 = 3.0).
		return (int) (((long) x * y) >> 12);
	}

	static private int fixedDiv(int x, int y) {
		// Converts to 20.12 fixed point with a long shift. 4096 << 12 / 8192 gives 2048 (1 / 2 =
		// 0.5). A zero y throws ArithmeticException.
		return (int) ((((long) x) << 12) / y);
	}

	static private int fixedSin(int x) {
		/* cubic in 20.12 fixed point */
		return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (x * 327664 >> 12)) >> 12;
	}

	static private Image loadImage(String path) {
		Image image;

		try {
			image = Image.createImage(path);
			return image;
		} catch (Exception ex) {
			return null;
		}
	}

	static private boolean unpackImage(int[] data,
									  byte[] indices,
									  int width, int height,
									  byte[] colors,
									  byte[] alphaTable,
									  int transform) {
		boolean swapDims;
		int actualWidth, actualHeight;
		int alphaCount;
		int index, offset, paletteOffset;

		alphaCount = 0;

		if (alphaTable != null) {
			/* first 4 bytes: number of palette entries with their own alpha */
			alphaCount = ((alphaTable[0] & 0xFF) << 24) |
					((alphaTable[1] & 0xFF) << 16) |
					((alphaTable[2] & 0xFF) << 8) |
					(alphaTable[3] & 0xFF);
		}

		/* rotated by 90 or 270 degrees: width and height swap */
		swapDims = (transform & 3) == 1 || (transform & 3) == 3;
		actualWidth = swapDims ? height : width;
		actualHeight = swapDims ? width : height;

		for (int row = 0; row < actualHeight; row++) {
			for (int column = 0; column < actualWidth; column++) {
				// Both indices and data are laid out row by row with the post-rotation width. Each
				// palette entry in colors takes 3 bytes.
				offset = row * actualWidth;
				index = indices[offset + column] & 0xFF;
				paletteOffset = index * 3;

				/* index 0 is transparent unless it has its own alpha */
				data[offset + column] = (index < alphaCount
						? (alphaTable[index + 8] & 0xFF) << 24
						: index == 0 ? 0 : 0xFF000000)
						| ((colors[paletteOffset] & 0xFF) << 16)
						| ((colors[paletteOffset + 1] & 0xFF) << 8)
						| (colors[paletteOffset + 2] & 0xFF);
			}
		}

		// Tells the caller that the pixel data is height by width.
		return swapDims;
	}

	static private void drawTriangle(Graphics g,
									   int x1,
									   int y1,
									   int x2,
									   int y2,
									   int x3,
									   int y3) {
		int argb;

		/* a colour matching the colour key keeps the key's alpha */
		if (((argb = g.getColor() | 0xFF000000) & 0xFFFFFF) == (colorKey & 0xFFFFFF)) {
			argb = colorKey;
		}

		DirectUtils.getDirectGraphics(g).fillTriangle(
				x1, y1,
				x2, y2,
				x3, y3,
				argb);
	}

	static private void changeLanguage(int index) {
		/* no locale yet: first selection while the application loads */
		boolean firstSelection = (AppTHQplay.languageCode == null);

		setLocaleIndex(index);

		// The new index is saved even on the first selection, before any resources exist.
		saveRecord("playla");

		if (!firstSelection) {
			loadFonts();

			reloadResources();

			/* drop strings of the previous language */
			for (int i = 0; i < 351; i++) {
				texts[i] = null;
			}

			System.gc();
		}
	}

	static private String localeName(int index) {
		// Maps a code from languages to its display name by its position in the fixed code list.
		return getToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
				indexOfToken("en,de,es,fr,it",
						getToken(languageList, index, ',')), ',');
	}

	static private int indexOfToken(String input, String token) {
		String entry;
		int idx;
		int count;

		for (idx = 0, count = countTokens(input); idx < count; idx++) {
			entry = getToken(input, idx, ',');

			if (entry.equals(token)) {
				return idx;
			}
		}

		return -1;
	}

	/* number of comma-separated tokens */
	static private int countTokens(String input) {
		int pos;
		int tokens;

		tokens = 0;
		pos = -1;

		do {
			// Every search result except position 0 counts, including the final -1. So
			// "en,de,es,fr,it" gives 5, which is commas plus one.
			if ((pos = input.indexOf(",", pos + 1)) != 0) {
				tokens++;
			}
		} while (pos != -1);

		return tokens;
	}

	static private void selectLocale() {
		String sys;
		String lang;

		/* choose the language matching the system locale */
		if ((sys = systemLocale()) != null) {
			// done bounds the entries of languages.
			for (int i = 0; i < languageCount; i++) {
				lang = getToken(languageList, i, ',');

				if (lang.equals(sys)) {
					setLocaleIndex(i);
					return;
				}
			}
		}

		/* no match: no language chosen yet */
		languageIndex = -1;
	}

	static private String systemLocale() {
		String lang;
		int pos;

		lang = null;

		try {
			lang = System.getProperty("microedition.locale");
		} catch (Exception ex) {
		}

		if (lang != null &&
				!lang.equals("")) {
			// "de-DE" and "de_DE" both become "de".
			if ((pos = lang.indexOf('-')) == -1) {
				pos = lang.indexOf('_');
			}

			if (pos != -1) {
				/* trim off country part */
				lang = lang.substring(0, pos);
			}

			if (!lang.equals("") &&
					"en,de,es,fr,it".indexOf(lang) != -1) {
				if (lang.equals("ml")) {
					lang = "en";
				}

				return lang;
			}
		}

		return null;
	}

	/**
	 * With done = 5, -1 becomes 4 and 5 becomes 0.
	 */
	static private void setLocaleIndex(int index) {
		/* wrap around */
		if (index < 0) {
			index = languageCount - 1;
		}

		if (index >= languageCount) {
			index = 0;
		}

		languageIndex = index;
		languageCode = getToken(languageList, languageIndex, ',');
	}

	static private void saveClip(Graphics g) {
		AppTHQplay.savedClipX = g.getClipX();
		AppTHQplay.savedClipY = g.getClipY();
		AppTHQplay.savedClipWidth = g.getClipWidth();
		AppTHQplay.savedClipHeight = g.getClipHeight();
	}

	static private void restoreClip(Graphics g) {
		setClip(g, AppTHQplay.savedClipX,
				AppTHQplay.savedClipY,
				AppTHQplay.savedClipWidth,
				AppTHQplay.savedClipHeight);
	}

	static private void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static private void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	static private void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static private void fillOval(Graphics g, int x, int y, int w, int h) {
		/* MIDP-based must use arc to fill oval */
		g.fillArc(x, y, w, h, 0, 360);
	}

	static private void fillArc(Graphics g,
							int x, int y, int w, int h,
							int startAngle, int arcAngle) {
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	static private void fillRoundRect(Graphics g,
									   int x, int y, int w, int h,
									   int arcWidth, int arcHeight) {
		/* the given arc sizes are ignored */
		arcHeight = 40;
		arcWidth = 20;
		g.fillRoundRect(x, y, w, h, arcHeight, arcWidth);
	}

	static private void drawHLine(Graphics g, int x, int y, int endX) {
		g.drawLine(x, y, endX, y);
	}

	static private int rgb(int r, int g, int b) {
		// Components are not masked, so each must be 0..255.
		return (r << 16) | (g << 8) | b;
	}

	static private int interpolateColor(int color1, int weight1, int color2, int weight2) {
		// Weights 1 and 3 give a blend of 3 * 256 / 4 = 192. Weights summing to zero throw.
		return blendRgb(color1, color2, (weight2 << 8) / (weight1 + weight2));
	}

	/* blend is 0..256 */
	static private int blendRgb(int c1, int c2, int blend) {
		// Red and blue are blended together under 0xFF00FF, and green separately, so no channel
		// carries into another. Blend 0 gives c1, 256 gives c2. Halfway (128) from 0x000000 to
		// 0xFF00FF gives 0x7F007F. Alpha is dropped.
		return (((c1 & 0xFF00FF) +
				((((c2 & 0xFF00FF) - (c1 & 0xFF00FF)) * blend) >> 8)) & 0xFF00FF) |
				(((c1 & 0xFF00) +
						((((c2 & 0xFF00) - (c1 & 0xFF00)) * blend) >> 8)) & 0xFF00);
	}

	static private ScrollingText currentScrollingText() {
		int data;

		/* low byte flags an effect, next byte selects it */
		if (((data = tableValue(0, currentScreen, 2)) & 0xFF) != 1) {
			return null;
		}

		// The selecting byte must be below the length of effects.
		return scrollingTexts[(data >> 8) & 0xFF];
	}

	static private void setScrollingText(ScrollingText effect,
								   int slot,
								   long rect, int x, int y, int z) {
		scrollingTexts[slot] = effect;
		effect.start(rect, x, 0, 11);

		scrollingTexts[slot] = effect;
	}

	private static int wrapText(int width,
								int height,
								String text,
								int headerFont,
								int defaultFont) {
		int textLen;
		int lineHeight, totalHeight;
		int row;
		int font;
		int pos;

		totalHeight = 0;
		pos = 0;
		row = 0;
		font = -1;

		textLen = text.length();

		/* fill at most 20 rows until the text or the height is used up */
		while (row < 20 &&
				pos < textLen &&
				totalHeight < height) {
			// lineLengths receives one line length per row and needs at least 20 entries.
			lineHeight = getFontHeight(font = selectLineFont(font, text,
					pos, headerFont, defaultFont));

			lineLengths[row] = (short) findLineBreak(font, width, text, pos);

			totalHeight += lineHeight;
			pos += lineLengths[row];
			row++;
		}

		if (row >= 20) {
			/* too many rows is considered a failure */
			return height + 1;
		}

		/* mark the unused rows */
		for (; row < 20; row++) {
			lineLengths[row] = -1;
		}

		// The total line height, which the caller compares against height.
		return totalHeight;
	}

	/* number of characters from start that fit in one line of maxWidth */
	static int findLineBreak(int font,
							  int maxWidth,
							  String s,
							  int start) {
		boolean forcedBreak;
		char ch;
		char near;
		int textLen;
		int breakPos;
		int pos;
		int width;
		int spacing;
		int previous;

		if ((textLen = s.length()) < 1 ||
				start >= textLen) {
			return 0;
		}

		forcedBreak = false;
		breakPos = -1;
		pos = start;
		spacing = 0;

		findAlignment(s, start - 2);

		/* italic text starts indented */
		width = (alignTag == 'i') ? 12 : 0;

		while (!forcedBreak &&
				width < maxWidth &&
				pos < textLen) {
			ch = s.charAt(pos);

			if (ch == '{') {
				/* skip a tag, {t} moves to the next tab stop */
				pos++;

				for (; ch != '}' && pos < textLen; pos++) {
					if ((ch = s.charAt(pos)) == 't') {
						// Tab stops every 12 pixels: a width of 30 moves to 36.
						width = ((width / 12) + 1) * 12;
					}
				}
				continue;
			}

			// widestLine is only raised here. It tracks the widest width reached at a break point or
			// line end.
			previous = width + spacing;
			spacing = getCharSpacing(font, ch);
			width = previous + getCharAdvance(font, ch);

			if (ch != ' ' && ch != '\t') {
				if (pos > 0 && ch == '-' &&
						width < maxWidth) {
					/* a hyphen inside a word is a break point */
					if ((near = s.charAt(pos - 1)) != ' ' &&
							near != '}') {
						breakPos = pos;

						if (width > widestLine) {
							widestLine = width;
						}
					}
					pos++;
					continue;
				}

				if (ch == '\u00ad' && width < maxWidth) {
					/* soft hyphen: break point without width */
					breakPos = pos;

					if (width > widestLine) {
						widestLine = width;
					}
					pos++;
					width -= getCharAdvance(font, ch) + spacing;
					continue;
				}

				if (ch == '|') {
					/* forced line break */
					forcedBreak = true;
					pos++;
					continue;
				}

				// A character that would overflow does not advance pos, and the loop then ends on
				// width.
				if (0 < width && width < maxWidth) {
					pos++;
				}
				continue;
			}

			/* whitespace: a break point unless it binds a number or punctuation */
			if (pos < textLen - 1) {
				// "Score 100" may break before 100, but "1 000" stays together.
				if ((near = s.charAt(pos + 1)) >= '0' && near <= '9') {
					char before;

					if (pos > 0 && ((before = s.charAt(pos - 1)) < '0' || before > '9')) {
						breakPos = pos;

						if (width > widestLine) {
							widestLine = width;
						}
					}
				} else if (near != ':' && near != '?' && near != '!') {
					breakPos = pos;

					if (width > widestLine) {
						widestLine = width;
					}
				}
			} else {
				breakPos = pos;

				if (width > widestLine) {
					widestLine = width;
				}
			}
			pos++;
		}

		if (!forcedBreak &&
				pos < textLen) {
			ch = s.charAt(pos);

			if (ch == ' ' ||
					ch == '\t') {
				/* skip trailing whitespace */
				while (pos < textLen && ((ch = s.charAt(pos)) == ' ' ||
						ch == '\t')) {
					pos++;
				}
			} else if (breakPos > -1) {
				/* end after the last break point */
				pos = breakPos + 1;
			}
		}

		if (width < maxWidth && width > widestLine) {
			widestLine = width;
		}

		return pos - start;
	}

	static void drawText(Graphics g,
						  int x,
						  int y,
						  String text,
						  int start,
						  short lineLengths[],
						  int width,
						  int firstLine,
						  int lineCount,
						  int headerFont,
						  int defaultFont,
						  int anchor,
						  boolean centered) {
		int pos;
		int font;
		short lineLength;

		pos = start;
		font = -1;

		for (int line = 0; line < lineCount; line++) {
			// lineLengths come from wrapText; firstLine selects the first row to draw.
			lineLength = lineLengths[firstLine + line];

			findAlignment(text, pos + lineLength - 2);

			font = selectLineFont(font, text, pos, headerFont, defaultFont);

			drawTextLine(g, font, text, pos, lineLength,
					-1, 0,
					y,
					anchor, centered,
					unpackWidth((stackTop < 6)
							? packDimensions(0, 0, 128, 160)
							: packDimensions(clipStack[stackTop - 6],
							clipStack[stackTop - 5],
							clipStack[stackTop - 2],
							clipStack[stackTop - 1])));

			y += getFontHeight(font);
			pos += lineLength;
		}
	}

	/* font of the line starting at start: {h} at the start of a paragraph selects headerFont */
	static int selectLineFont(int previousFont, String text, int start, int headerFont, int defaultFont) {
		int len;
		char next, next2;

		len = text.length();

		if (previousFont < 0) {
			/* no previous line: search back to the start of the paragraph */
			int index;

			if (len - start > 2) {
				next = text.charAt(start + 1);
				next2 = text.charAt(start + 2);

				for (index = start; index >= 0; index--) {
					if (text.charAt(index) == '{') {
						if (next == 'h' &&
								next2 == '}' &&
								(index == 0 ||
										text.charAt(index - 1) == '|')) {
							return headerFont;
						}

					} else if (text.charAt(index) == '|') {
						return defaultFont;
					}

					next2 = next;
					next = text.charAt(index);
				}
			}

			return defaultFont;
		} else if (start > 0 &&
				text.charAt(start - 1) != '|') {
			/* wrapped line keeps the previous font */
			return previousFont;
		}

		if (len - start > 2 &&
				text.charAt(start) == '{') {
			if (text.charAt(start + 1) == 'h' &&
					text.charAt(start + 2) == '}') {
				return headerFont;
			}
		}

		return defaultFont;
	}

	/* position of the first {r} tag between start and limit */
	private static int findPlaceholder(String text, char type, int start, int limit) {
		// The limit - 2 bound keeps the three-character tag inside limit. The step of 3 skips past
		// a tag that does not match.
		for (int index = text.indexOf('{', start);
				index >= start && index < limit - 2;
				index = text.indexOf('{', index + 3)) {
			if (text.charAt(index + 1) == 'r' &&
					text.charAt(index + 2) == '}') {
				return index;
			}
		}

		return -1;
	}

	static boolean containsSoftHyphen(String s) {
		if (s.indexOf(/* soft hyphen */ '\u00ad') >= 0) {
			return true;
		}

		return false;
	}

    // Draws one line of text, handling {..} markup tags, soft hyphens and alignment.
    private static void drawTextLine(Graphics graphics, int font, String s, int start, int length, int maxLength,
            int x, int y, int anchor, boolean stripHyphens, int width) {
        // Centering uses the unclipped length, even when maxLength replaces the drawn length
        // below.
        int measureLength = length;
        // A non-negative maxLength replaces length outright rather than clamping it, so the caller
        // must keep it within the string.
        if (maxLength >= 0) {
            length = maxLength;
        }
        char ch;
        // Trailing spaces, tabs and '|' separators are never drawn. A line made only of them ends
        // up with length 0.
        for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
        if (stripHyphens) {
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < length; k++) {
                char current;
                if ((current = s.charAt(start + k)) == '\u00ad') {
                    // a soft hyphen is only shown at the end of the line
                    if (k == length - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(current);
                }
            }
            s = buffer.toString();
            start = 0;
            measureLength = length = s.length();
        }
        int end = start + length;
        int tagPos;
        // The line is cut three characters past the position findPlaceholder returns. Text beyond that is
        // drawn by the recursive call at the end.
        if ((tagPos = findPlaceholder(s, 'r', start, end)) >= start) {
            end = tagPos + 3;
        }
        // alignTag is left behind by findAlignment. A 'c' forces anchor bit 1 and clears bits 4
        // and 8. Any other tag forces bit 4 and clears bits 1 and 8.
        if (alignTag != '\0') {
            if (alignTag == 'c') {
                anchor = (anchor | Graphics.HCENTER) & ~(Graphics.LEFT | Graphics.RIGHT);
            } else {
                anchor = (anchor | Graphics.LEFT) & ~(Graphics.HCENTER | Graphics.RIGHT);
                if (alignTag == 'i') {
                    int italicPos = s.indexOf("{i}", start);
                    // The indent of 12 is skipped only when an {i} tag starts strictly after
                    // start, lies within this line and does not directly follow another closing
                    // brace.
                    boolean tagInLine = start < italicPos && italicPos < start + length
                            && s.charAt(italicPos - 1) != '}';
                    if (!tagInLine) {
                        x += 12;
                    }
                }
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // The shift binds looser than the subtraction, so this adds (width - measureText) / 2;
            // for example, width 100 and text width 60 move x by 20. The anchor then becomes 4, so
            // drawSegment does not center again.
            x += width - measureText(font, s, start, measureLength) >> 1;
            anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        int pos = start;
        for (int open = s.indexOf('{', pos); open >= 0 && open < end; open = s.indexOf('{', pos)) {
            x += drawSegment(font, graphics, s, pos, open - pos, x, y, anchor);
            // The search for '}' starts at pos, not at the '{'. An unclosed tag sets pos to end,
            // so nothing between the '{' and end is drawn.
            if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            // {..t} moves to the next tab stop
            if (s.charAt(pos - 1) == 't') {
                // This always advances to the next multiple of 12: x 30 becomes 36, and x 36
                // becomes 48.
                x = (x / 12 + 1) * 12;
            }
            pos++;
        }
        drawSegment(font, graphics, s, pos, end - pos, x, y, anchor);
        if (end < start + length) {
            // The remainder after the cut is drawn on the same y, starting at x 0 with anchor 24.
            // It keeps the caller's maxLength and width.
            drawTextLine(graphics, font, s, end, length + start - end, maxLength, 0, y, Graphics.TOP | Graphics.RIGHT, stripHyphens, width);
        }
    }

    // Finds the alignment tag ({l}, {c} or {i}) in effect at the given position.
    private static void findAlignment(String s, int from) {
        // The scan runs backwards from from, inclusive, so from must be a valid index into s. The
        // nearest '|' or {l}/{c}/{i} wins, and finding neither clears alignTag.
        for (int k = from; k >= 0; k--) {
            char ch;
            if ((ch = s.charAt(k)) == '|') {
                alignTag = '\0';
                return;
            }
            char tag;
            // k > 1 guarantees room for "{x}", so a tag at index 0 is still found when its '}'
            // sits at index 2.
            if (ch == '}' && k > 1 && s.charAt(k - 2) == '{'
                    && ((tag = s.charAt(k - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                alignTag = tag;
                return;
            }
        }
        alignTag = '\0';
    }

    private static ScrollingText createScrollingText() {
        return new ScrollingText(0);
    }

    private static int getSlotValue() {
        switch(currentScreen) {
            case 169:
                return roundOption;
            case 170:
                return partyLevel;
            case 99:
                return difficulty;
            case 105:
                return choiceOption;
            case 154:
                return helpTopic;
            case 42:
                return gameMode;
            case 19:
                return outfitPart;
            case 37:
                return outfitVariant;
            case 119:
                return languageOption;
            case 162:
                return playerOption;
            default:
                return selectionIndex[currentScreen];
        }
    }

    private static void setSlotValue(int value) {
        // The old value is read before any write, so onSlotChanged fires only on an actual change.
        int previous = getSlotValue();
        switch(currentScreen) {
            case 19:
                outfitPart = value;
                break;
            case 37:
                outfitVariant = value;
                break;
            case 42:
                gameMode = value;
                break;
            case 99:
                difficulty = value;
                break;
            case 105:
                choiceOption = value;
                break;
            case 119:
                languageOption = value;
                break;
            case 154:
                helpTopic = value;
                break;
            case 162:
                playerOption = value;
                break;
            case 169:
                roundOption = value;
                break;
            case 170:
                partyLevel = value;
                break;
            default:
                // Any other currentScreen indexes selectionIndex directly. Only these entries are
                // persisted, through requestRedraw(false).
                selectionIndex[currentScreen] = value;
                requestRedraw(false);
                break;
        }
        if (value != previous) {
            onSlotChanged();
        }
    }

    private static int getSlotCount() {
        switch(currentScreen) {
            case 19:
                return 17;
            case 37:
                // Depends on outfitPart, which must be at least 1 here and in the matching label
                // case.
                return tableValue(11, outfitPart - 1, 1);
            case 42:
                return 4;
            case 99:
                return 3;
            case 105:
                return 2;
            case 119:
                return languageCount;
            case 154:
                return 4;
            case 162:
                return 5;
            case 169:
                return 5;
            case 170:
                return 3;
            default:
                return listItemCount;
        }
    }

    private static int getCodeFlags(int code) {
        if (getItemAt(code) == 33) {
            return 0x20005000 | getEffectiveVolume();
        } else {
            return 0;
        }
    }

    private static String getSlotLabel(int index) {
        switch(currentScreen) {
            case 19:
                return lookupString(index + 160);
            case 37: {
                // locked entries show a placeholder text
                if (unlockedVariants[outfitPart - 1][index] == 0) {
                    return lookupString(152);
                }
                // The label index is offset by the entry counts of all earlier groups. With
                // earlier counts 3 and 4 and outfitPart 3, entry 2 maps to 177 + 7 + 2 = 186.
                int offset = 0;
                for (int k = 0; k < outfitPart - 1; k++) {
                    offset += tableValue(11, k, 1);
                }
                return lookupString(offset + 177 + index);
            }
            case 42:
                return lookupString(index + 246);
            case 99:
                return lookupString(isUnlocked(index) ? index + 259 : 152);
            case 105:
                return lookupString(index + 250);
            case 119:
                return languageNames[index];
            case 154:
                return lookupString(index + 134);
            case 162:
                return intToString(index + 2);
            case 169:
                return intToString(index + 2);
            case 170:
                return lookupString(index + 243);
            default:
                // For unlisted currentScreen values, index goes through listItems before the string
                // lookup.
                return getCommandLabel(listItems[index]);
        }
    }

    public void run() {
        int slot;
        // Each worker finds its role by its own position in workers. A thread that is not
        // registered, or sits past index 2, returns without doing any work.
        synchronized(threads) {
            Thread thisThread = Thread.currentThread();
            int found = -1;
            for (int i = 0; i < 3; i++) {
                if (threads[i] == thisThread) {
                    found = i;
                    break;
                }
            }
            slot = found;
            if (found == -1) {
                return;
            }
        }
        try {
            switch(slot) {
                case 2:
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {}
                    loadFonts();
                    loadSpriteTable();
                    ScrollingText textArea = createScrollingText();
                    setScrollingText(textArea, 0, 4503801497124939L, 1, 0, 11);
                    textArea = createScrollingText();
                    setScrollingText(textArea, 1, 4503801497124939L, 1, 0, 11);
                    textArea = createScrollingText();
                    setScrollingText(textArea, 2, 13510996454866996L, 1, 0, 11);
                    textArea = createScrollingText();
                    setScrollingText(textArea, 3, 3096422316572724L, 1, 0, 11);
                    textArea = createScrollingText();
                    setScrollingText(textArea, 4, 4503801497124939L, 3, 0, 11);
                    loadAudioIndex();
                    readStringOffsets();
                    // wait until the elapsed ticks reach 9000
                    for (int remaining = 9000 - currentTime(); remaining >= 100; remaining = 9000 - currentTime()) {
                        try {
                            Thread.sleep(remaining);
                        } catch (Exception ex) {}
                    }

                    synchronized(lock) {
                        // The screen request is made while holding lock, so it cannot
                        // interleave with the lifecycle callbacks or tick updates.
                        changeState(73);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
        synchronized(threads) {
            // The slot is cleared only if this thread still owns it. A newer thread placed there
            // by startThread is left in place.
            if (!isNotCurrentThread(slot)) {
                synchronized(threads) {
                    threads[slot] = null;
                }
            }
        }
    }

    private static boolean isNotCurrentThread(int slot) {
        synchronized(threads) {
            return threads[slot] != Thread.currentThread();
        }
    }

    private static void startThread(int slot, int param) {
        Thread newThread = new Thread(instance);
        // 1 is Thread.MIN_PRIORITY, so the loader yields to the UI thread.
        newThread.setPriority(Thread.MIN_PRIORITY);
        synchronized(threads) {
            // Registration happens before start(), because run() returns immediately if it cannot
            // find its own thread in workers.
            threads[slot] = newThread;
        }
        newThread.start();
    }

    protected void destroyApp(boolean unconditional) {
        synchronized(lock) {
            clock.stop();
            if (frameTask != null) {
                frameTask.cancel();
                frameTask = null;
            }
            // The current player is stopped for every currentScreen except 0x56.
            if (currentScreen != 0x56) {
                stopCurrentTrack();
            }
        }
    }

    protected void startApp() {
        synchronized(lock) {
            // startApp is called again when the MIDlet resumes after pauseApp. The appState check
            // limits the setup below to the first call.
            if (appState == 0) {
                appState = 2;
                // instance must be set before any startThread call, since new workers run on it.
                instance = this;
                AppTHQplay.display = Display.getDisplay(this);
                gameCanvas = new GameScreen();
                timer = new Timer();
                loadDatabase();
                setPaused(true);
                AppTHQplay.display.setCurrent(AppTHQplay.gameCanvas);
                loadResources();
            }
        }
    }

    private static void loadResources() {

        splashImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            // The three images are loaded from /splash1.png through /splash3.png.
            splashImages[i] = loadImage("/splash" + (i + 1) + ".png");
        }

        // clearActiveItems runs first. Each write below then changes a single byte of one screenItemMasks
        // row, and any row or byte not listed keeps its previous value.
        clearActiveItems();

        byte[] entry = screenItemMasks[1];
        // Bytes are signed: -128 stores 0x80, -64 stores 0xC0 and -77 stores 0xB3, while 127 is
        // the largest positive value.
        entry[0] = 64;
        entry[1] = 2;
        entry[3] = 127;
        entry[4] = 80;
        entry[6] = 80;

        entry = screenItemMasks[2];
        entry[0] = -128;

        entry = screenItemMasks[3];
        entry[0] = -64;
        entry[5] = 47;

        entry = screenItemMasks[4];
        entry[0] = -128;
        entry[7] = 1;

        entry = screenItemMasks[10];
        entry[0] = 24;

        entry = screenItemMasks[12];
        entry[0] = 24;

        entry = screenItemMasks[19];
        entry[0] = -64;
        entry[2] = 8;

        entry = screenItemMasks[21];
        entry[0] = 24;

        entry = screenItemMasks[27];
        entry[0] = 24;

        entry = screenItemMasks[28];
        entry[7] = 1;

        entry = screenItemMasks[31];
        entry[0] = 1;

        entry = screenItemMasks[36];
        entry[0] = 38;

        entry = screenItemMasks[37];
        entry[0] = -64;

        entry = screenItemMasks[39];
        entry[0] = -128;

        entry = screenItemMasks[40];
        entry[1] = 4;

        entry = screenItemMasks[41];
        entry[1] = 4;

        entry = screenItemMasks[42];
        entry[0] = -64;
        entry[1] = 16;

        entry = screenItemMasks[44];
        entry[0] = 1;

        entry = screenItemMasks[46];
        entry[1] = 4;

        entry = screenItemMasks[48];
        entry[1] = 16;

        entry = screenItemMasks[49];
        entry[0] = 64;
        entry[2] = 1;
        entry[3] = -128;
        entry[4] = -77;

        entry = screenItemMasks[50];
        entry[0] = 24;

        entry = screenItemMasks[51];
        entry[0] = 24;

        entry = screenItemMasks[56];
        entry[0] = 24;

        entry = screenItemMasks[58];
        entry[1] = 4;

        entry = screenItemMasks[63];
        entry[0] = 24;

        entry = screenItemMasks[64];
        entry[0] = 24;

        entry = screenItemMasks[72];
        entry[7] = 1;

        entry = screenItemMasks[76];
        entry[7] = 1;

        entry = screenItemMasks[80];
        entry[7] = 1;

        entry = screenItemMasks[81];
        entry[0] = -64;
        entry[4] = 2;
        entry[5] = -128;
        entry[6] = 3;

        entry = screenItemMasks[82];
        entry[0] = 24;

        entry = screenItemMasks[85];
        entry[0] = 1;

        entry = screenItemMasks[87];
        entry[0] = 64;
        entry[2] = 1;
        entry[3] = -128;
        entry[4] = -110;

        entry = screenItemMasks[88];
        entry[0] = -128;

        entry = screenItemMasks[89];
        entry[0] = -128;

        entry = screenItemMasks[90];
        entry[7] = 1;

        entry = screenItemMasks[91];
        entry[0] = 1;

        entry = screenItemMasks[92];
        entry[1] = 2;
        entry[2] = 64;

        entry = screenItemMasks[93];
        entry[1] = 2;

        entry = screenItemMasks[95];
        entry[0] = -64;
        entry[5] = 80;

        entry = screenItemMasks[97];
        entry[0] = 24;

        entry = screenItemMasks[99];
        entry[0] = -64;

        entry = screenItemMasks[100];
        entry[0] = -128;
        entry[7] = 1;

        entry = screenItemMasks[103];
        entry[0] = -128;

        entry = screenItemMasks[104];
        entry[0] = -128;

        entry = screenItemMasks[105];
        entry[0] = -64;

        entry = screenItemMasks[106];
        entry[0] = 24;

        entry = screenItemMasks[108];
        entry[0] = -128;

        entry = screenItemMasks[110];
        entry[0] = 24;

        entry = screenItemMasks[113];
        entry[0] = -64;
        entry[6] = 12;

        entry = screenItemMasks[116];
        entry[0] = -128;

        entry = screenItemMasks[117];
        entry[0] = -128;

        entry = screenItemMasks[118];
        entry[8] = 12;

        entry = screenItemMasks[119];
        entry[0] = -64;

        entry = screenItemMasks[122];
        entry[0] = 24;

        entry = screenItemMasks[126];
        entry[7] = 1;

        entry = screenItemMasks[131];
        entry[0] = 64;
        entry[2] = 6;

        entry = screenItemMasks[132];
        entry[0] = 4;
        entry[1] = 1;

        entry = screenItemMasks[133];
        entry[7] = 1;

        entry = screenItemMasks[134];
        entry[7] = 1;

        entry = screenItemMasks[135];
        entry[0] = 4;
        entry[2] = 32;

        entry = screenItemMasks[136];
        entry[1] = 4;

        entry = screenItemMasks[137];
        entry[0] = 64;
        entry[2] = 6;

        entry = screenItemMasks[138];
        entry[0] = 5;
        entry[2] = 16;

        entry = screenItemMasks[144];
        entry[7] = 1;

        entry = screenItemMasks[145];
        entry[7] = 1;

        entry = screenItemMasks[146];
        entry[7] = 1;

        entry = screenItemMasks[148];
        entry[7] = 1;

        entry = screenItemMasks[149];
        entry[7] = 1;

        entry = screenItemMasks[151];
        entry[7] = 1;

        entry = screenItemMasks[154];
        entry[0] = -64;

        entry = screenItemMasks[157];
        entry[0] = -128;

        entry = screenItemMasks[159];
        entry[0] = -128;

        entry = screenItemMasks[161];
        entry[0] = -128;
        entry[1] = 8;

        entry = screenItemMasks[162];
        entry[0] = -64;

        entry = screenItemMasks[163];
        entry[0] = -128;

        entry = screenItemMasks[168];
        entry[0] = 1;

        entry = screenItemMasks[169];
        entry[0] = -64;

        entry = screenItemMasks[170];
        entry[0] = -64;

        entry = screenItemMasks[171];
        entry[7] = 1;

        entry = screenItemMasks[173];
        entry[7] = 1;

        entry = screenItemMasks[178];
        entry[7] = 1;

        entry = screenItemMasks[179];
        entry[7] = 1;

        openScreen(94, false);
    }

    protected void pauseApp() {
        synchronized(lock) {
            pauseGame();
        }
    }

    static void bumpCounter() {
        synchronized(lock) {
            // ++ is not atomic, so tick is only written while holding lock.
            ++tick;
        }
    }

    static void syncBarrier() {
        // The empty block waits for any thread that currently holds lock to release it, and
        // it also makes that thread's writes visible to this one.
        synchronized(lock) {}
    }

    static void suspendGame() {
        synchronized(lock) {
            pauseGame();
        }
    }

    /**
     * Paints the screen for the current state, then the pause bar and the error
     * message when they apply.
     */
    static void paintScreen(Graphics graphics, int width, int height) {
        // All per-frame logic and drawing run under lock, so no two paints overlap and none
        // interleaves with other code locking it.
        synchronized (lock) {
            // While paused, the clock, state commands, element updates and key clearing all stop.
            // The screen is still painted so the pause bar can be shown.
            if (!isPaused()) {
                clock.tick();
                // currentTime is only refreshed further down, so this test uses the time stored
                // during the previous paint. At the end time the state always moves to 68.
                if (currentTime >= stateEndTime) {
                    changeState(68);
                }
                int stateData;
                // Word 0 of the state data packs commands: the low byte runs on every logic frame,
                // and the top byte is an entry command.
                runCommand((stateData = tableValue(0, currentScreen, 0)) & 0xff);
                // Entry command and music wait until firstFrameDrawn is true. That flag is set
                // only after a completed redraw, so the state is on screen before they fire.
                if (firstFrameDrawn) {
                    // Each flag makes its action run once while it stays true.
                    if (!entryActionDone) {
                        entryActionDone = true;
                        runCommand(stateData >>> 24);
                    }
                    if (!entryMusicDone) {
                        entryMusicDone = true;
                        int track;
                        // 255 means the state has no track
                        if ((track = tableValue(0, currentScreen, 1) >> 8 & 0xff) != 255) {
                            playTrack(track);
                        }
                    }
                }
                // The active element is updated before updateState so the refresh sees this
                // frame's changes.
                if (activeText != null) {
                    activeText.handleInput();
                    updateState();
                }
                // Key masks are cleared only after the state commands have run. Moving this above
                // them would drop presses before any handler sees them.
                heldActions &= ~releasedActions;
                releasedActions = 0L;
                heldKeys &= ~releasedKeys;
                releasedKeys = 0L;
                heldNegKeys &= ~releasedNegKeys;
                releasedNegKeys = 0L;
            }
            // Reset the clip to the whole passed area so no clip left by earlier drawing cuts off
            // this frame.
            setClip(graphics, 0, 0, width, height);
            // Read after tick so drawing and the next frame's end-time test use this frame's time.
            currentTime = clock.now();
            // Word 1 low byte nonzero marks a state that must redraw on every paint. Bits 8..15
            // hold the music track.
            int redrawEveryFrame = (tableValue(0, currentScreen, 1) & 0xff) != 0 ? 1 : 0;
            // Redraws only on request, for every-frame states, or while paused. Otherwise the
            // previous frame stays on screen and only postPaint and the overlays run.
            if ((!repaintRequested && redrawEveryFrame == 0 && !isPaused() ? 0 : 1) != 0) {
                repaintRequested = false;
                // A full-repaint request holds for this frame only and is reset after drawing.
                fullRepaint = fullRepaintRequested;
                fullRepaintRequested = false;
                screenGraphics = graphics;
                // Drawing always starts from origin 0,0 and a 128x160 logical screen, whatever
                // width and height were passed in.
                stackTop = 0;
                xOffset = 0;
                yOffset = 0;
                clipStack[stackTop++] = 128;
                screenWidth = 128;
                clipStack[stackTop++] = 160;
                screenHeight = 160;
                // Paused frames start from black because the state drawing may leave parts of the
                // previous frame unpainted.
                if (isPaused()) {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 128, 160);
                }
                switch (currentScreen) {
                    case 1:
                        {
                            drawMessageScreen(lookupString(demoMode ? 311 : 5));
                            // screenType 27, 28 or 29 adds the locked notice only in demoMode.
                            int screenType = getItemAt(selectionIndex[currentScreen]);
                            if (demoMode && (screenType == 28 || screenType == 29 || screenType == 27)) {
                                drawLockedNotice();
                            }
                            break;
                        }
                    case 2:
                        if (demoMode) {
                            showDialog(lookupString(150), true, false, false);
                        }
                        break;
                    case 3:
                        drawMessageScreen(lookupString(62));
                        break;
                    case 4:
                        showDialog(lookupString(250 + choiceOption), true, false, false);
                        break;
                    case 5:
                        drawBackground(false);
                        showLoading(lookupString(1));
                        break;
                    case 6:
                        {
                            Graphics canvas = screenGraphics;
                            int offset = interpolate(-screenWidth, 0);
                            // Six horizontal stripes slide in from alternating sides
                            for (int stripe = 0; stripe < 6; stripe++) {
                                // With height 160 the stripes start at 0, 26, 53, 80, 106, 133.
                                // The extra pixel covers gaps from integer division, and the last
                                // stripe ends at 133+27=160.
                                setClip(canvas, 0, stripe * screenHeight / 6, screenWidth, screenHeight / 6 + 1);
                                // Even stripes move by +offset and odd ones by -offset.
                                canvas.drawImage(backgroundImage, (stripe & 1) == 0 ? offset : -offset, 0, Graphics.TOP | Graphics.LEFT);
                                // Restore the full clip so later drawing is not confined to the
                                // last stripe.
                                setClip(canvas, 0, 0, screenWidth, screenHeight);
                            }
                            break;
                        }
                    case 7:
                        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawAvatar(screenGraphics, 12666434084405374L, true, false, false, interpolate(screenWidth, 0), 0, true);
                        drawPlayerName(interpolate(-screenWidth >> 1, 0), 0, false);
                        break;
                    case 8:
                        drawLoading();
                        break;
                    case 9:
                        showLoading(lookupString(1));
                        break;
                    case 10:
                        drawBaseScreen();
                        showDialog(lookupString(14), false, false, false);
                        break;
                    case 11:
                        drawBaseScreen();
                        drawAvatar(screenGraphics, 103082098814L, false, false, false, interpolate(-44, 0), 0, true);
                        break;
                    case 12:
                        drawBackground();
                        drawSliderMarks(screenGraphics);
                        drawAvatar(screenGraphics, 103082098814L, false, false, false, 0, 0, true);
                        showDialog(null, false, true, false);
                        drawTitle(2815230810521617L, playerNames[currentSlot()], 0, 0);
                        break;
                    case 13:
                        drawBaseScreen();
                        drawAvatar(screenGraphics, 12666434084405374L, false, false, false, interpolate(-45, 0), interpolate(10, 0), true);
                        break;
                    case 14:
                        drawTitleScreen();
                        break;
                    case 15:
                        showLoading(lookupString(2));
                        break;
                    case 17:
                        drawTitleScreen();
                        break;
                    case 18:
                        showLoading(lookupString(1));
                        break;
                    case 19:
                        {
                            drawFrame(false, true, 0, 0);
                            if (!isPartAllowed()) {
                                pushClip(287771197473L, 0, 0);
                                fillScreen(16777215);
                                drawAnchoredText(0, lookupString(159), 3);
                                popClip();
                            }
                            break;
                        }
                    case 20:
                        {
                            drawOptionsScreen();
                            break;
                        }
                    case 21:
                        {
                            drawHelpScreen();
                            break;
                        }
                    case 22:
                        drawFrame(false, false, 0, 0);
                        break;
                    case 23:
                        showLoading(lookupString(1));
                        break;
                    case 24:
                        scrollView(true);
                        break;
                    case 25:
                        drawOptionsScreen();
                        break;
                    case 26:
                        drawBaseScreen();
                        drawAvatar(screenGraphics, 23644001125793918L, false, false, false, interpolate(0, -39), interpolate(0, -10), true);
                        drawPlayerName(interpolate(-71, 0), 0, false);
                        break;
                    case 27:
                        drawHelpScreen();
                        break;
                    case 28:
                        showBoardMessage(lookupString(250 + choiceOption));
                        break;
                    case 29:
                        drawBaseScreen();
                        break;
                    case 30:
                        showLoading(lookupString(2));
                        break;
                    case 31:
                        drawBaseScreen();
                        showDialog(lookupString(3), false, false, false);
                        break;
                    case 32:
                        drawBaseScreen();
                        break;
                    case 33:
                        showLoading(lookupString(1));
                        break;
                    case 34:
                        drawStatusBar(true);
                        break;
                    case 35:
                        drawStatusBar(false);
                        break;
                    case 36:
                        drawInputBox(0, "", 0, true, 0, 0);
                        break;
                    case 37:
                        drawFrame(true, true, 0, isSpecialPart() ? -16 : 0);
                        break;
                    case 38:
                        scrollView(false);
                        break;
                    case 39:
                        drawFrame(false, false, 0, 0);
                        showDialog(lookupString(19), false, false, false);
                        break;
                    case 40:
                        drawCountdownScreen(true);
                        drawSoftkeyBar();
                        break;
                    case 41:
                        {
                            drawCountdownScreen(true);
                            drawSoftkeyBar();
                            break;
                        }
                    case 42:
                        {
                            // In party mode the game list is drawn as a party set-up screen under its own title.
                            if (partyMode) {
                                drawMessageScreen(lookupString(75));
                                break;
                            }
                            drawMenuScene();
                            drawTitle(2814827083595793L, lookupString(246 + gameMode), 0, 0);
                            drawSoftkeyBar();
                            drawScrollArrows(false, false);
                            // The locked notice marks the rank screen when canInteract is false.
                            if (!canInteract()) {
                                drawLockedNotice();
                            }
                            break;
                        }
                    case 43:
                        // Progress of the state's duration, scaled to 0..128
                        loadProgress[0] = 128;
                        // For a 2000 ms state at 500 ms elapsed: 500<<7 / 2000 = 32. min
                        // keeps the bar at 128 once the end time is passed.
                        loadProgress[1] = (min(getPhaseTime(), stateEndTime - stateStartTime) << 7) / (stateEndTime - stateStartTime);
                        showLoading(lookupString(1));
                        break;
                    case 44:
                        showDialog(gameLinkName, true, false, false);
                        break;
                    case 46:
                        {
                            Graphics canvas = screenGraphics;
                            canvas.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            int rayColor = 16777215;
                            canvas.setColor(rayColor);
                            // Diameter 256 is twice the logical width, so the arc sectors centred
                            // at 67,55 reach past every screen edge.
                            int diameter = screenWidth << 1;
                            // Rotation is 2 degrees per frame. At tick 200 it is 400 % 360
                            // = 40.
                            int angle = (tick << 1) % 360;
                            // Eight rotating rays
                            for (int ray = 0; ray < 8; ray++) {
                                // Eight 25-degree sectors 45 degrees apart leave 20-degree gaps
                                // between rays.
                                fillArc(canvas, 67 - (diameter >> 1), 55 - (diameter >> 1), diameter, diameter, (angle + ray * 45) % 360, 25);
                            }
                            drawGroundBand(screenGraphics);
                            pushClip(8388625L, 0, 0);
                            fillScreen(16777215);
                            popClip();
                            String text = getSubtitle();
                            int elapsed = getPhaseTime();
                            int labelWidth = measureText(0, text);
                            int halfWidth = screenWidth >> 1;
                            // The text slides in from the right during the first 256 ms
                            pushClip(8388625L, (elapsed > 256 ? 0 : halfWidth - min(elapsed >> 1, halfWidth)) + halfWidth - (labelWidth >> 1), 0);
                            drawAnchoredText(0, text, 6);
                            popClip();
                            // Panel drawn after the text so it sits above the rays and the label.
                            drawAvatar(canvas, 12666434084405374L, false, false, true, 0, 10, false);
                            drawSoftkeyBar();
                            break;
                        }
                    case 48:
                        drawPlayBackground();
                        break;
                    case 49:
                        drawMessageScreen(lookupString(0));
                        break;
                    case 50:
                        {
                            drawStatsScreen();
                            break;
                        }
                    case 51:
                        {
                            drawStatsScreen();
                            break;
                        }
                    case 52:
                        drawBoardScreen(false);
                        break;
                    case 53:
                        showLoading(lookupString(2));
                        break;
                    case 54:
                        drawBoardScreen(false);
                        break;
                    case 55:
                        showLoading(lookupString(1));
                        break;
                    case 56:
                        drawStatsScreen();
                        break;
                    case 57:
                        drawScoreBanner(1);
                        break;
                    case 58:
                        drawScoreBanner(0);
                        break;
                    case 59:
                        drawScoreBanner(0);
                        break;
                    case 60:
                        drawScoreBanner(-1);
                        break;
                    case 61:
                        drawBoardScreen(false);
                        break;
                    case 62:
                        {
                            showLoading(lookupString(2));
                            if (needsRedraw()) {
                                drawLoadingHint();
                            }
                            break;
                        }
                    case 63:
                        showPlayMessage(lookupString(23));
                        break;
                    case 64:
                        showPlayMessage(lookupString(25));
                        break;
                    case 65:
                        drawScreen(false);
                        break;
                    case 66:
                        showLoading(lookupString(1));
                        break;
                    case 67:
                        drawBoardScreen(false);
                        break;
                    case 68:
                        showLoading(lookupString(1));
                        break;
                    case 69:
                        drawBoardScreen(false);
                        break;
                    case 70:
                        showLoading(lookupString(2));
                        break;
                    case 71:
                        {
                            drawSlideIn();
                            drawTitle(2814827083595793L, playerNames[currentSlot()], interpolate(-screenWidth, 0), 0);
                            break;
                        }
                    case 72:
                        showGameMessage(null, true, false, false, false);
                        drawTitle(2814827083595793L, playerNames[currentSlot()], 0, 0);
                        break;
                    case 73:
                        {
                            drawSlideOut();
                            drawTitle(2814827083595793L, playerNames[currentSlot()], interpolate(0, -screenWidth), 0);
                            break;
                        }
                    case 74:
                        showLoading(lookupString(1));
                        break;
                    case 75:
                        showLoading(lookupString(1));
                        break;
                    case 76:
                        {
                            String text = lookupString(13);
                            if (needsRedraw() | true) {
                                drawGameScreen(false, false, false, false, false, false);
                            }
                            showDialog(text, false, false, false);
                            break;
                        }
                    case 77:
                        drawGameScreen(false, false, false, false, false, false);
                        break;
                    case 78:
                        showLoading(lookupString(1));
                        break;
                    case 79:
                        {
                            int result;
                            // setItemMessage runs on every redraw of this state, not once. Its sign
                            // picks a slide-left or a framed background.
                            setItemMessage(result = findMatchIndex());
                            if (result >= 0) {
                                drawSlideIn();
                            } else {
                                drawGameScreen(true, false, false, true, true, true);
                            }
                            drawTitle(2814827083595793L, statusMessage, interpolate(-screenWidth, 0), 0);
                            break;
                        }
                    case 80:
                        {
                            int result;
                            setItemMessage(result = findMatchIndex());
                            drawGameScreen(true, false, false, true, result < 0, true);
                            if (statusMessage != null) {
                                // String 158 and labels under 64 pixels wide are drawn unshifted.
                                // Other long labels move 8 pixels.
                                drawTitle(2814827083595793L, statusMessage, !statusMessage.equals(lookupString(158)) && measureText(0, statusMessage) >= 64 ? 8 : 0, 0);
                            }
                            drawSoftkeyBar();
                            break;
                        }
                    case 81:
                        drawMessageScreen(lookupString(64));
                        break;
                    case 82:
                        showDialog(lookupString(14), true, false, false);
                        break;
                    case 83:
                        drawSummary();
                        break;
                    case 84:
                        drawBackground(false);
                        showLoading(lookupString(2));
                        break;
                    case 85:
                        showDialog(lookupString(3), true, false, false);
                        break;
                    case 86:
                        {
                            // Splash images advance every three seconds
                            int elapsed = getPhaseTime();
                            int nextSplash = splashIndex;
                            // At most one step per paint, and the index stops at 2, so three
                            // images are shown in total.
                            if (elapsed - splashStartTime > 3000 && nextSplash < 2) {
                                nextSplash++;
                            }
                            // Unless a full redraw is requested, nothing is drawn while the same
                            // image stays up.
                            if (!needsRedraw() && nextSplash == splashIndex) {
                                break;
                            }
                            int backgroundColor = 16777215;
                            setClip(screenGraphics, 0, 0, 128, 160);
                            screenGraphics.setColor(backgroundColor);
                            fillRect(screenGraphics, 0, 0, 128, 160);
                            // Placed at the centre of the 128x160 screen.
                            screenGraphics.drawImage(splashImages[nextSplash], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                            if (splashIndex != nextSplash) {
                                splashIndex = nextSplash;
                                // Timing restarts from the moment each new image is first drawn.
                                splashStartTime = elapsed;
                                if (splashIndex > 0) {
                                    // The index only grows, so the previous image is never shown
                                    // again and its reference can be dropped.
                                    splashImages[splashIndex - 1] = null;
                                }
                            }
                            break;
                        }
                    case 87:
                        drawMessageScreen(lookupString(0));
                        break;
                    case 88:
                        if (demoMode) {
                            showDialog(lookupString(150), true, false, false);
                        }
                        break;
                    case 89:
                        if (demoMode) {
                            showDialog(lookupString(150), true, false, false);
                        }
                        break;
                    case 90:
                        showDialog(lookupString(58), true, false, false);
                        break;
                    case 91:
                        if (demoMode) {
                            showDialog(lookupString(59), true, false, false);
                        }
                        break;
                    case 92:
                        if (demoMode) {
                            showGameMessage(lookupString(59), false, false, false, false);
                        }
                        break;
                    case 93:
                        if (demoMode) {
                            showGameMessage(lookupString(313), false, false, false, false);
                        }
                        break;
                    case 95:
                        drawMessageScreen(lookupString(60));
                        break;
                    case 96:
                        drawBackground(false);
                        showLoading(lookupString(1));
                        break;
                    case 97:
                        showDialog(lookupString(15), true, false, false);
                        break;
                    case 98:
                        {
                            drawSummary();
                            break;
                        }
                    case 99:
                        drawMessageScreen(lookupString(6));
                        if (needsRedraw() | true && !isUnlocked(difficulty)) {
                            drawLockedNotice();
                        }
                        break;
                    case 100:
                        showDialog(lookupString(14), true, false, false);
                        break;
                    case 101:
                        drawLoading();
                        drawBackground(false);
                        break;
                    case 102:
                        showLoading(lookupString(1));
                        break;
                    case 103:
                        showDialog(lookupString(20), true, false, false);
                        break;
                    case 104:
                        showDialog(lookupString(63), true, false, false);
                        break;
                    case 105:
                        drawMessageScreen(lookupString(62));
                        break;
                    case 106:
                        showDialog(lookupString(14), true, false, false);
                        break;
                    case 107:
                        showConfirmScreen(lookupString(72));
                        break;
                    case 108:
                        showDialog(lookupString(72), true, false, false);
                        break;
                    case 109:
                        showLoading(lookupString(1));
                        break;
                    case 110:
                        if (needsRedraw() | true) {
                            drawLoading();
                            drawSoftkeyBar();
                            drawScrollingText(4503801497124939L, 17170158263271427L, 17170501860655107L, 20);
                        }
                        break;
                    case 111:
                        if (!clearRequested) {
                            drawBackground(false);
                        }
                        showLoading(lookupString(1));
                        break;
                    case 112:
                        if (isPaused()) {
                            drawLoading();
                        }
                        break;
                    case 113:
                        drawMessageScreen(lookupString(4));
                        break;
                    case 114:
                        showConfirmScreen(lookupString(4));
                        break;
                    case 115:
                        showConfirmScreen(lookupString(4));
                        break;
                    case 116:
                        showFadeMessage(lookupString(4));
                        break;
                    case 117:
                        showFadeMessage(lookupString(4));
                        break;
                    case 118:
                        {
                            // Language selection list
                            Graphics canvas = screenGraphics;
                            setClip(canvas, 0, 0, 128, 160);
                            canvas.setColor(16777215);
                            fillRect(canvas, 0, 0, 128, 160);
                            Font font;
                            // Rows are the font height plus 2 pixels. The bottom row is kept free
                            // for the softkey labels.
                            int rowHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)).getHeight() + 2;
                            int listHeight = 160 - rowHeight;
                            // Rows shrink so every language fits. A zero count divides by 1.
                            // Example: font height 13 gives rowHeight 15 and listHeight 145, and
                            // 12 languages get 145/12 = 12-pixel rows.
                            int itemHeight = min(rowHeight, listHeight / (languageCount == 0 ? 1 : languageCount));
                            canvas.setFont(font);
                            // Centres the whole list inside listHeight.
                            int itemY = (listHeight >> 1) - (languageCount * itemHeight >> 1);
                            for (int index = 0; index < languageCount; index++) {
                                String name = localeName(index);
                                if (languageIndex == index) {
                                    canvas.setColor(4473924);
                                    fillRect(canvas, 0, itemY, 128, itemHeight);
                                    canvas.setColor(16777215);
                                } else {
                                    canvas.setColor(4473924);
                                }
                                // One pixel below the row top.
                                canvas.drawString(name, 64, itemY + 1, Graphics.HCENTER | Graphics.TOP);
                                itemY += itemHeight;
                            }
                            // Hidden while paused because the pause bar draws its own softkey
                            // label over the same area.
                            if (!isPaused()) {
                                canvas.setColor(4473924);
                                // Each comma-separated label list follows the order of
                                // "en,de,es,fr,it". The label is picked by languageCode's position
                                // in that list.
                                String selectLabel = getToken("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfToken("en,de,es,fr,it", languageCode),
                                        ',');
                                String exitLabel = getToken("Exit,Been.,Salir,Quit.,Esci", indexOfToken("en,de,es,fr,it", languageCode), ',');
                                // Both just above the bottom edge.
                                canvas.drawString(selectLabel, 2, 158, Graphics.LEFT | Graphics.BOTTOM);
                                canvas.drawString(exitLabel, 126, 158, Graphics.RIGHT | Graphics.BOTTOM);
                            }
                            break;
                        }
                    case 119:
                        drawMessageScreen(lookupString(81));
                        break;
                    case 120:
                        drawBackground(false);
                        showLoading(lookupString(1));
                        break;
                    case 121:
                        showLoading(lookupString(1));
                        break;
                    case 122:
                        drawMenuScene();
                        showDialog(lookupString(14), false, false, false);
                        break;
                    case 123:
                        drawScreen(false);
                        break;
                    case 124:
                        showLoading(lookupString(1));
                        break;
                    case 125:
                        drawCountdownScreen(false);
                        break;
                    case 126:
                        showGameMessage(null, true, false, false, false);
                        break;
                    case 127:
                        drawSlideOut();
                        break;
                    case 128:
                        {
                            drawMenuScene();
                            Graphics canvas = screenGraphics;
                            int fillColor = 16777215;
                            canvas.setColor(fillColor);
                            fillRect(canvas, 0, 0, screenWidth, interpolate(0, 17));
                            String number = intToString(bankedPoints);
                            setBuffer(lookupString(332));
                            pushClip(8388625L, 0, 0);
                            // The number slides in from the left by the combined width of the
                            // input buffer and the number.
                            drawPair(number, null, interpolate(-(measureText(0, textBuffer.toString()) + measureText(0, number)), 0), 0);
                            popClip();
                            break;
                        }
                    case 129:
                        drawScreen(false);
                        break;
                    case 130:
                        showLoading(lookupString(1));
                        break;
                    case 131:
                        {
                            showChoiceScreen(false, true);
                            break;
                        }
                    case 132:
                        {
                            showChoiceScreen(false, false);
                            break;
                        }
                    case 133:
                        showGameMessage(null, true, true, false, false);
                        break;
                    case 134:
                        showGameMessage(lookupString(17), false, true, true, false);
                        break;
                    case 135:
                        drawGameScreen(true, false, true, true, false, true);
                        showDialog(null, false, true, true);
                        drawScrollArrows(true, false);
                        drawTitle(2814827083595793L, lookupString(8), 0, 0);
                        break;
                    case 136:
                        drawGameScreen(true, false, true, true, false, true);
                        drawTitle(2814827083595793L, lookupString(8), 0, 0);
                        drawSoftkeyBar();
                        break;
                    case 137:
                        {
                            showChoiceScreen(true, true);
                            // The phone vibrates on every redraw during the first 1500 ms of
                            // the state.
                            if (getPhaseTime() < 1500) {
                                display.vibrate(100);
                            }
                            break;
                        }
                    case 138:
                        {
                            showChoiceScreen(true, false);
                            break;
                        }
                    case 139:
                        drawGameScreen(true, false, true, true, true, true);
                        drawAvatar(screenGraphics, 103082098814L, false, true, false, interpolate(0, -44), 0, false);
                        drawTitle(2814827083595793L, lookupString(7), interpolate(0, -screenWidth), 0);
                        break;
                    case 140:
                        drawGameScreen(true, false, true, true, true, true);
                        drawAvatar(screenGraphics, 23644001125793918L, false, true, true, interpolate(44 + (screenWidth - 128), 0), 0, false);
                        drawTitle(2814827083595793L, lookupString(8), interpolate(screenWidth, 0), 0);
                        break;
                    case 141:
                        drawGameScreen(true, false, false, true, true, true);
                        drawAvatar(screenGraphics, 23644001125793918L, false, true, true, interpolate(0, 44 + (screenWidth - 128)), 0, false);
                        drawTitle(2814827083595793L, lookupString(8), interpolate(0, screenWidth), 0);
                        break;
                    case 142:
                        drawGameScreen(true, false, false, true, true, true);
                        drawAvatar(screenGraphics, 103082098814L, false, true, false, interpolate(-44, 0), 0, false);
                        drawTitle(2814827083595793L, lookupString(7), interpolate(-screenWidth, 0), 0);
                        break;
                    case 143:
                        drawGameScreen(true, false, true, true, true, true);
                        drawAvatar(screenGraphics, 23644001125793918L, false, true, true, interpolate(44 + (screenWidth - 128), 0), 0, false);
                        break;
                    case 144:
                        drawGameScreen(true, false, true, true, false, true);
                        showDialog(null, false, true, true);
                        break;
                    case 145:
                        showGameMessage(lookupString(24), false, true, true, false);
                        break;
                    case 146:
                        drawGameScreen(true, false, true, true, false, true);
                        showDialog(lookupString(18), false, false, true);
                        break;
                    case 147:
                        showLoading(lookupString(1));
                        break;
                    case 148:
                        showGameMessage(null, true, false, false, false);
                        break;
                    case 149:
                        showGameMessage(lookupString(18), false, false, true, false);
                        break;
                    case 150:
                        drawGameScreen(true, false, false, true, true, true);
                        drawAvatar(screenGraphics, 103082098814L, false, true, false, interpolate(0, -44), 0, false);
                        break;
                    case 151:
                        showGameMessage(null, true, false, false, false);
                        break;
                    case 152:
                        showLoading(lookupString(1));
                        break;
                    case 153:
                        showLoading(lookupString(2));
                        break;
                    case 154:
                        drawMessageScreen(lookupString(70));
                        break;
                    case 155:
                        showConfirmScreen(lookupString(134 + helpTopic));
                        break;
                    case 156:
                        drawPlayBackground();
                        drawBanner(3377798511591529L, 0);
                        break;
                    case 157:
                        showDialog(lookupString(134 + helpTopic), true, false, false);
                        break;
                    case 158:
                        drawMenuScene();
                        drawBanner(3377798511591529L, 0);
                        break;
                    case 159:
                        drawMenuScene();
                        showDialog(lookupString(135), false, false, false);
                        break;
                    case 160:
                        drawPlayBackground();
                        break;
                    case 161:
                        showSceneMessage(lookupString(246 + gameMode));
                        break;
                    case 162:
                        drawMessageScreen(lookupString(74));
                        break;
                    case 163:
                        if (demoMode) {
                            drawMenuScene();
                            showDialog(lookupString(150), false, false, false);
                        }
                        break;
                    case 164:
                        showLoading(lookupString(1));
                        break;
                    case 166:
                        drawBackground(true);
                        showLoading(lookupString(1));
                        break;
                    case 167:
                        drawGameScreen(true, false, false, true, true, true);
                        drawAvatar(screenGraphics, 103082098814L, false, true, false, interpolate(-44, 0), 0, false);
                        break;
                    case 168:
                        showGameMessage(lookupString(16), false, false, false, false);
                        break;
                    case 169:
                        drawMessageScreen(lookupString(76));
                        break;
                    case 170:
                        drawMessageScreen(lookupString(77));
                        break;
                    case 171:
                        showBoardMessage(lookupString(13));
                        break;
                    case 172:
                        {
                            drawSlideIn();
                            drawTitle(2814827083595793L, playerNames[currentSlot()], interpolate(-screenWidth, 0), 0);
                            break;
                        }
                    case 173:
                        showGameMessage(null, true, false, false, false);
                        drawTitle(2814827083595793L, playerNames[currentSlot()], 0, 0);
                        break;
                    case 174:
                        drawScreen(true);
                        break;
                    case 175:
                        showLoading(lookupString(1));
                        break;
                    case 176:
                        drawBoardScreen(true);
                        break;
                    case 177:
                        showLoading(lookupString(1));
                        break;
                    case 178:
                        showSceneMessage(lookupString(246 + gameMode));
                        break;
                    case 179:
                        showSceneMessage(lookupString(336 + getTrophyIndex()));
                        break;
                    case 180:
                        fillScreen(16777215);
                        drawSoftkeyBar();
                        break;
                    case 181:
                        drawLoading();
                        break;
                    case 182:
                        showLoading(lookupString(1));
                        break;
                    case 183:
                        fillScreen(0);
                        drawSoftkeyBar();
                        break;
                    case 184:
                        drawScreen(false);
                        break;
                    case 185:
                        drawScreen(false);
                        break;
                    case 186:
                        showLoading(lookupString(2));
                        break;
                    case 187:
                        drawScreen(false);
                        break;
                    case 188:
                        drawScreen(false);
                        break;
                    case 189:
                        showLoading(lookupString(1));
                        break;
                    case 190:
                        showLoading(lookupString(1));
                        break;
                    case 191:
                        showLoading(lookupString(1));
                        break;
                    default:
                        break;
                }
                // Test screen, shown for 2.5 seconds
                if (testScreenTime > 0) {
                    // Shown while testScreenTime is within 2500 ms of now. After that it is reset
                    // to 0 so the check is skipped.
                    if (testScreenTime >= clock.now() - 2500) {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        screenGraphics.setColor(0);
                        // Covers the whole state drawing and reports whether testData is present.
                        screenGraphics.drawString(new StringBuffer().append("TST ").append(testData != null).toString(), 64,
                                80, Graphics.HCENTER | Graphics.TOP);
                        drawDebugInfo(true);
                    } else {
                        testScreenTime = 0;
                    }
                }
                // Cleared so that nothing draws through the frame's Graphics once painting has
                // finished.
                screenGraphics = null;
                fullRepaint = false;
                // Marks that the current state has been drawn. This releases the entry command and
                // music on the next logic frame.
                firstFrameDrawn = true;
            }
            // Runs on every paint, including those that skip the redraw.
            postPaint();
            // Drawn on the passed Graphics after postPaint so the pause bar stays on top of the
            // frame.
            if (isPaused()) {
                int barHeight = pickSize(44, 53);
                graphics.setColor(0);
                fillRect(graphics, 0, 160 - barHeight, 128, barHeight);
                graphics.setColor(13421772);
                drawLine(graphics, 1, 160 - barHeight + 2, 126, 160 - barHeight + 2);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                // A null languageCode falls back to the first, English, entry.
                graphics.drawString(languageCode == null ? getToken("Paused,Pausiert,En pausa,Pause,In pausa", 0, ',')
                        : getToken("Paused,Pausiert,En pausa,Pause,In pausa", indexOfToken("en,de,es,fr,it", languageCode), ','), 64, 160 - barHeight + 6,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(languageCode == null ? getToken("Resume,Weiter,Seguir,Retour,Riprendi", 0, ',')
                        : getToken("Resume,Weiter,Seguir,Retour,Riprendi", indexOfToken("en,de,es,fr,it", languageCode), ','), 2, 158, Graphics.LEFT | Graphics.BOTTOM);
            }
            // The character set overlay fills the whole passed area, not just 128x160, and hides
            // everything drawn before it.
            if (AppTHQplay.charsetText != null) {
                graphics.setColor(6710886);
                fillRect(graphics, 0, 0, width, height);
                String text = AppTHQplay.charsetText;
                int firstStyle = AppTHQplay.charsetFont;
                int secondStyle = AppTHQplay.charsetFont;
                // Flags 6 include bit 2, so the text is always centred vertically here. The
                // bottom-aligned branch below never runs for this overlay.
                int flags = 6;
                int lineY = 0;
                int lineX = 0;
                boolean markup = containsSoftHyphen(text);
                // Fills lineLengths with one length per line. A negative entry ends the list. The
                // return value is the total text height used for centring.
                int textHeight = wrapText(width, height, text, firstStyle, secondStyle);
                int lineStart = 0;
                int lineFont = -1;
                short lineLength;
                // Draw up to 20 laid-out lines, centred vertically or aligned to the bottom
                for (int line = 0; line < 20 && (lineLength = lineLengths[line]) >= 0; line++) {
                    // Each line starts from the previous line's font, so a style change in markup
                    // carries across line breaks.
                    int step = getFontHeight(lineFont = selectLineFont(lineFont, text, lineStart, firstStyle, secondStyle));
                    if (line == 0) {
                        if ((flags & 2) != 0) {
                            // Centring example: box 160, text height 45, step 15 gives 80 - 22 + 7
                            // = 65 for the first line.
                            lineY = lineY + (height >> 1) - (textHeight >> 1) + (step >> 1);
                        } else if ((flags & 0x20) != 0) {
                            lineY = height - textHeight + step;
                        }
                    }
                    drawTextLine(graphics, lineFont, text, lineStart, lineLength, -1, lineX, lineY, flags, markup, width);
                    lineY += step;
                    // lineStart walks through the text by each line's length, so the lengths must
                    // add up to no more than the text length.
                    lineStart += lineLength;
                }
            }
            // Called last so its drawing lands above the pause bar and the error message.
            drawCheckReport(graphics, width, height);
        }
    }

    // Runs one scripted command given by its code.
    private static void runCommand(int code) {
		// Codes not listed do nothing; 5, 39 and 44 return at once.
		switch (code) {
        case 1:
            advanceLoading(16777219, 2, false);
            return;
        case 2:
            playerScores = new int[6];
            sortedScores = new int[6];
            for (int i = 0; i < 6; i++) {
                playerScores[i] = 0;
                sortedScores[i] = 0;
            }
            setTheme((byte)partyLevel);
            drawOffscreenFrame(false);
            return;
        case 3:
            deleteLastChar();
            return;
        case 4:
            // Runs once per new key event. '0'..'9' map to slots 0..9, '*' (42) to 10 and '#' (35)
            // to 11.
            if (lastPressTime != lastKeyTime) {
                int key = lastKeyCode;
                boolean handled = false;
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    cycleKey(key - Canvas.KEY_NUM0);
                    handled = true;
                } else if (key == Canvas.KEY_STAR) {
                    cycleKey(10);
                    handled = true;
                } else if (key == Canvas.KEY_POUND) {
                    cycleKey(11);
                    handled = true;
                } else {
                    // Any other key code is looked up in keyMap, and its index becomes the slot;
                    // the first match wins.
                    for (int i = 0; i < keyMap.length && !handled; i++) {
                        if (keyMap[i] == key) {
                            cycleKey(i);
                            handled = true;
                        }
                    }
                }
                // A key that typed a character never also navigates or deletes.
                if (!handled && isActionDown(Canvas.FIRE)) {
                    pendingEvent = 59;
                }
                if (!handled && isActionDown(Canvas.LEFT)) {
                    deleteLastChar();
                }
                // A space is added only in inputMode 1, with text present and below
                // maxInputLength, and only if no key is pending or 600 ms have passed since
                // lastKeyTime.
                if (!handled && inputMode == 1 && isActionDown(Canvas.RIGHT)) {
                    int length = inputText.length();
                    if (length > 0 && length < maxInputLength
                            && (lastKey == -1 || System.currentTimeMillis() - lastKeyTime >= 600L)) {
                        inputText = new StringBuffer().append(inputText).append(' ').toString();
                        commitInput();
                    }
                }
            }
            return;
        case 5:
            return;
        case 6:
            advanceLoading(16842753, 0, true);
            return;
        case 7:
            advanceLoading(16777219, 4, false);
            return;
        case 8:
            // + binds tighter than <<, so this sets bit 7 + gameMode (bits 7..10 for modes 0..3).
            // With gameMode 2 the mask is 0x1208201.
            advanceLoading(0x1000001 | (1 << 7 + gameMode | 0x8000) | 0x200000, 258, true);
            return;
        case 9:
            advanceLoading(16842753, 2, true);
            return;
        case 10:
            advanceLoading(16842753, 0, true);
            return;
        case 11:
            refreshGrid(true, false);
            return;
        case 12:
            refreshGrid(false, false);
            return;
        case 13:
            inputText = playerNames[currentSlot()];
            maxInputLength = 8;
            inputMode = 1;
            // the key that opened the entry is not typed into it
            lastKey = -1;
            lastKeyTime = lastPressTime;
            // The layout has twelve '|'-terminated groups, one per slot 0..11 passed to cycleKey.
            keyLabels = new String[countOccurrences("0 |/:.-1|ABC2|DEF3|GHI4|JKL5|MNO6|PQRS7|TUV8|WXYZ9|*+|#|", "|")];
            buildKeyLabels();
            keyMap = new short[countOccurrences(";", ";")];
            parseShortTable(";", keyMap);
            digitMap = new short[countOccurrences("0;1;2;3;4;5;6;7;8;9;10;11;", ";")];
            // digitMap gets one entry per slot, 0 through 11.
            parseShortTable("0;1;2;3;4;5;6;7;8;9;10;11;", digitMap);
            return;
        case 14:
            storePlayerName();
            return;
        case 15:
            loadRecords();
            return;
        case 16:
            // outfitPart is 1-based; command 17 writes back to the same slot.
            outfitVariant = avatarParts[outfitPart - 1];
            playTrack(0);
            if (isSpecialPart())
                drawScene(0, 0, true, -16);
            return;
        case 17:
            avatarParts[outfitPart - 1] = (byte)outfitVariant;
            outfitChanged = true;
            if (partyMode)
                packAvatarParts();
            return;
        case 18:
            packAvatarParts();
            return;
        case 19:
            initRound(true);
            return;
        case 20:
            initRound(false);
            return;
        case 21:
            drawScene(0, 0, true, 0);
            EffectPool.clearPool();
            if (outfitChanged) {
                outfitChanged = false;
                selectHighlightRects();
                // centre of each packed rectangle
                int x = unpackX(AppTHQplay.highlightRect1) + (unpackWidth(AppTHQplay.highlightRect1) >> 1);
                // The low 16 bits of the packed value give the vertical extent. Adding half of it
                // centres y, so a 40 gives unpackY + 20.
                int y = unpackY(AppTHQplay.highlightRect1) + (((int)AppTHQplay.highlightRect1 & 0xffff) >> 1);
                // Both bursts share one colour. The alternate table is used whenever it has been
                // loaded.
                int color = EffectTable.altParticleColors == null ? EffectTable.particleColors[randomBelow(4)] : EffectTable.altParticleColors[randomBelow(4)];
                EffectPool.spawnSmoke(toFixedPoint(x), toFixedPoint(y), color);
                // A zero highlightRect2 means there is no second rectangle.
                if (AppTHQplay.highlightRect2 != 0L) {
                    x = unpackX(AppTHQplay.highlightRect2) + (unpackWidth(AppTHQplay.highlightRect2) >> 1);
                    y = unpackY(AppTHQplay.highlightRect2) + (((int)AppTHQplay.highlightRect2 & 0xffff) >> 1);
                    EffectPool.spawnSmoke(toFixedPoint(x), toFixedPoint(y), color);
                }
            }
            // Rectangles are cleared even when no burst was spawned, so stale ones never carry
            // into the next call.
            AppTHQplay.highlightRect1 = 0L;
		    AppTHQplay.highlightRect2 = highlightRect3 = 0L;
            return;
        case 22:
            AppTHQplay.storedVolume = getEffectiveVolume();
            return;
        case 23:
            setVolume(AppTHQplay.storedVolume);
            return;
        case 24:
            drawScene(0, 0, false, 0);
            return;
        case 25:
            advanceSlot();
            return;
        case 26:
            if (demoMode) {
                forcedRedraw = true;
                // forcedRedraw is true only for the duration of this redraw.
                initScenery();
                forcedRedraw = false;
            }
            return;
        case 27:
            try {
            	// platformRequest returns true when the MIDlet must exit before the request can be
            	// served.
            	platformExitNeeded = instance.platformRequest(gameLinkUrl);
            	return;
            } catch (Exception _ex) {
            	// the request could not be handled; nothing to do
            }
            return;
        case 28:
            stopCurrentTrack();
            return;
        case 29:
            playTrack(0);
            return;
        case 30:
            // The buffer is rebuilt at 128x160 only when it already exists with another clip
            // width.
            if (offscreenGraphics != null && offscreenGraphics.getClipWidth() != 128)
                createOffscreen(128, 160);
            beginOffscreenDraw(0, 0);
            // hintTextIds holds four modes per difficulty, so gameMode 1 at difficulty 2 reads
            // entry 9 of 12.
            drawWrappedText(screenWidth >> 1, screenHeight >> 1, 7 * (screenWidth >> 3), EffectTable.hintTextIds[gameMode + (difficulty << 2)], 0xffffff, 2, 2);
            endOffscreenDraw(0, 0);
            return;
        case 31:
            gameClock.start();
            gamePhase = 1;
            EffectPool.initPool();
            // Each mode plays track 2..5. Tracks 0 and 1 are started by other commands.
            playTrack(gameMode + 2);
            setLiftOpen(false, false);
            gamePaused = false;
            return;
        case 32:
            gameClock.pause();
            gamePhase = 2;
            // pauseStartTick records when the pause began; commands 33, 99 and 101 reset it to 0.
            pauseStartTick = tick;
            stopCurrentTrack();
            return;
        case 33:
            gameClock.start();
            gamePhase = 1;
            playTrack(gameMode + 2);
            pauseStartTick = 0;
            heldActions = 0L;
            // Held keys and heldActions are cleared so a key held through the pause does not
            // act on resume.
            clearHeldKeys();
            return;
        case 34:
            suspendGame();
            return;
        case 35:
            resumeGame();
            return;
        case 36:
            winCount = 0;
            return;
        case 37:
            lossCount = 0;
            return;
        case 38:
            gamePaused = true;
            suspendGame();
            bonusActive = false;
            return;
        case 39:
            return;
        case 40:
            winCount++;
            return;
        case 41:
            lossCount++;
            return;
        case 42:
            // Cycles through modes 0..3.
            gameMode = (gameMode + 1) % 4;
            return;
        case 43:
            gameClock.tick();
            int elapsed = gameClock.now();
            // During the first 2000 ms only the clock and effects advance.
            countdownActive = elapsed < 2000;
            EffectPool.spawnAmbient();
            EffectPool.updatePool(elapsed);
            boolean specialStatus = hasSpecialStatus();
            if (!countdownActive) {
                // Play waits until 2600 ms after messageStart, unless the current event is special.
                if (elapsed - messageStart > 2600 || specialStatus) {
                    elapsedTime++;
                    // && binds tighter than ||. The first tick of a run in partyMode or without a
                    // challenge triggers event 142 instead of the per-mode update.
                    if (!partyMode && activeChallenge != 0 || elapsedTime != 1) {
                        switch(gameMode) {
                        case 0:
                            updateShots(specialStatus);
                            break;
                        case 1:
                            updateAngles(specialStatus);
                            break;
                        case 2:
                            updateGame(specialStatus);
                            break;
                        case 3:
                            if (specialStatus) {
                                stepCursorFrame();
                                decayLean();
                            } else {
                                currentDirection = dirX(directionMask(false));
                                // side is 1 when heading and lean have opposite signs or lean is
                                // zero, and -1 otherwise, including when heading is 0.
                                int side = direction > 0 && lean <= 0 ? 1 : direction < 0 && lean >= 0 ? 1 : -1;
                                boolean steady = side == currentDirection && !turning;
                                if (inAir) {
                                    int jumpTick = elapsedTime - jumpStart;
                                    decayLean();
                                    // The arc angle runs from 0 at takeoff to 128 at jumpTick ==
                                    // jumpDuration; jumpDuration 32 and jumpTick 16 give 64.
                                    // jumpDuration must not be zero.
                                    direction = jumpBase + sinScaled((jumpTick << 7) / jumpDuration, jumpAmplitude);
                                    if (jumpTick >= jumpDuration - 1)
                                        cursorFrame = direction > 0 ? 2 : 8;
                                    else
                                    if (jumpTick < 4) {
                                        stepCursorFrame();
                                    } else {
                                        cursorFrame = direction > 0 ? 12 : 13;
                                    }
                                    // In the air, tilt moves one 12-bit unit toward zero per tick
                                    // and stops at zero without crossing it.
                                    if (swayAngle > 0)
                                        swayAngle = max(0, swayAngle - (1 << 12));
                                    else
                                        swayAngle = min(0, swayAngle + (1 << 12));
                                } else {
                                    direction = jumpBase > 0 ? -40 : 40;
                                    // stepAccumulator collects stepIncrement each tick, and each
                                    // crossing of stepThreshold applies one lean step. The
                                    // remainder is kept below, so fractional rates add up over
                                    // ticks.
                                    if ((stepAccumulator += stepIncrement) >= stepThreshold) {
                                        // Lean swings between -25 and 10. At 10 while rising the
                                        // step flips to -7, and at -25 while falling it flips to
                                        // +7. The clamp keeps lean inside the range.
                                        if (leanStep > 0 && lean == 10) {
                                            leanStep = -7;
                                            swayVelocity = 0;
                                            int currentType = challengeKind;
                                            if (!hasSpecialStatus())
                                                missCount++;
                                            if (!dying && currentType != 2 && currentType != 3 && !hasSpecialStatus()) {
                                                int diff = partyMode ? partyLevel : difficulty;
                                                // Difficulty 0 earns 20 points, 1 earns 40, any
                                                // other value earns 50.
                                                int points = diff != 0 ? diff != 1 ? 50 : 40 : 20;
                                                score += points;
                                                boolean showPoints = true;
                                                // In a challenge outside partyMode the score never
                                                // exceeds targetScore. For challengeKind below 2 it
                                                // tracks missCount instead, with no points popup.
                                                if (activeChallenge != 0 && !partyMode) {
                                                    score = min(targetScore, score);
                                                    if (challengeKind < 2) {
                                                        score = missCount;
                                                        showPoints = false;
                                                    }
                                                }
                                                if (showPoints)
                                                    EffectPool.spawnScoreLabel(65, 61, 29, points);
                                            }
                                            if (currentDirection == prevDirection && prevDirection != 0)
                                                turning = true;
                                        } else if (leanStep < 0 && lean == -25)
                                            leanStep = 7;
                                        stepAccumulator -= stepThreshold;
                                        lean = clamp(lean + leanStep, -25, 10);
                                    }
                                    // 212992 is 52 in 12-bit fixed point, so speed is about 52 *
                                    // stepIncrement / stepThreshold; threshold 4 and increment 1
                                    // give 13.
                                    int speed = fixedDiv(212992, fixedDiv(stepThreshold << 12, stepIncrement << 12)) >> 12;
                                    // (wheelPhase - speed) & 0x1ff keeps the phase in 0..511,
                                    // wrapping when it goes below zero.
                                    wheelPhase = wheelPhase - speed & 0x1ff;
                                    // The shifts apply in order, (speed >> n) << 6. Speed 26 with
                                    // lean >= 0 adds 6 << 6 = 384. slowForce applies only when
                                    // threshold and increment are both 1.
                                    targetAngle = (stepThreshold == 1 && stepIncrement == 1 ? slowForce : baseForce) + (speed >> (lean >= 0 ? 2 : 3) << 6);
                                    if (currentDirection != 0) {
                                        // cursorFrame uses 0..5 when heading is positive and 6..11
                                        // when negative. It is brought to 0..5 here, stepped
                                        // toward or away from the input, then shifted back.
                                        int frame = direction > 0 ? cursorFrame : cursorFrame - 6;
                                        if ((currentDirection > 0 && direction > 0) || (currentDirection < 0 && direction < 0)) {
                                            int next = frame + 1;
                                            cursorFrame = 5 < next ? 5 : next;
                                        } else {
                                            int next = frame - 1;
                                            cursorFrame = 0 > next ? 0 : next;
                                        }
                                        if (direction < 0) {
                                            int shifted = cursorFrame + 6;
                                            cursorFrame = 11 < shifted ? 11 : shifted;
                                        }
                                    } else {
                                        stepCursorFrame();
                                    }
                                }
                                if (!inAir && !steady) {
                                    if (turning)
                                        targetAngle = turnForce * (direction > 0 ? -currentDirection : currentDirection);
                                    // The added force is scaled by how far |swayVelocity| is from
                                    // 20480, so speed approaches that bound without a jump. At
                                    // swayVelocity 10240 only half the force applies.
                                    if (side > 0)
                                        swayVelocity += targetAngle * (20480 - abs(swayVelocity)) / 20480;
                                    else
                                        swayVelocity -= targetAngle * (20480 - abs(swayVelocity)) / 20480;
                                    swayAngle += swayVelocity;
                                }
                                int angle = direction > 0 ? 256 - lean : 256 + lean;
                                if (!invincible && !dying)
                                    if (statusText == null || !statusText.equals(lookupString(24))) {
                                        offsetX = cosScaled(angle, swayAngle);
                                        offsetY = -sinScaled(angle, swayAngle);
                                    }
                                int tilt = fromFixedPoint(offsetX);
                                // The crash limit is 13 when the offset leans the same way as
                                // heading and 15 otherwise. hitFrame is taken only on the first
                                // crossing.
                                if (abs(tilt) > (offsetX > 0 && direction > 0 || direction < 0 && offsetX < 0 ? 13 : 15)) {
                                    if (!dying)
                                        hitFrame = elapsedTime;
                                    dying = true;
                                    setStatusText(lookupString(23));
                                }
                                // advanceRound runs once the jump window has passed. The random term
                                // applies only when none of the earlier conditions hold.
                                if (elapsedTime - jumpStart > jumpDuration)
                                    advanceRound(patternDone || inAir || balance < 0
                                        || (!partyMode && difficulty == 0 && ((activeChallenge == 0 && roundNumber < 3) || activeChallenge != 0))
                                        || randomBelow(100) > 10);
                                // turning lasts only while the same direction is held on
                                // consecutive ticks.
                                if (prevDirection != currentDirection)
                                    turning = false;
                                prevDirection = currentDirection;
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        setStatusText(lookupString(142));
                    }
                }
                int type = challengeKind;
                if (statusText == null || !statusText.equals(lookupString(24))) {
                    // 227555 / 4096 is about 55.56, so this turns game ticks into milliseconds at
                    // roughly 18 ticks per second; 180 ticks count as about 10000 ms against
                    // targetTime.
                    if (targetTime - (fixedMul(elapsedTime << 12, 227555) >> 12) <= 0 && !specialStatus
                            && (type == 2 || type == 3 || isSpecialLevel(type))) {
                        // On a special level, running out of time below targetScore triggers event
                        // 23 and skips event 24.
                        if (isSpecialLevel(type) && score < targetScore) {
                            setStatusText(lookupString(23));
                            return;
                        }
                        AppTHQplay.targetReached = true;
                    } else if (type < 0 || score < targetScore || (type >= 2 && type <= 3)) {
                        return;
                    }
                    setStatusText(lookupString(24));
                }
            }
            return;
        case 44:
            return;
        case 45:
            pauseStartTick = tick;
            return;
        case 46:
            resumeGame();
            return;
        case 47:
            openHighScores();
            return;
        case 48:
            // Track 0 restarts only when advanceLoading reports true.
            if (advanceLoading(loadMask, 64, false))
                playTrack(0);
            return;
        case 49:
            advanceLoading(loadMask, 2, false);
            return;
        case 50:
            splashImages = null;
            return;
        case 51:
            setAudioEnabled(!isMusicActive());
            requestRedraw(false);
            return;
        case 52:
            if (demoMode) {
                try {
                    // Read from the application descriptor and used only in demo mode. An
                    // unhandled request leaves platformExitNeeded unchanged.
                    String liveUrl = instance.getAppProperty("VF-Live-URL");
                    if (liveUrl != null) {
                        platformExitNeeded = instance.platformRequest(liveUrl);
                    }
                } catch (Exception e) {
                    // the request could not be handled; nothing to do
                }
            }
            return;
        case 53:
            // The records are loaded by the start (command 106); gameSetUp ends true on every pass.
            partyMode = false;
            gameMode = 0;
            // The game resets only on first entry or when a reset was requested.
            if (!gameSetUp || resetRequested) {
                gameSetUp = true;
                setTheme((byte)0);
                liftOpen = false;
                renderOffscreen(true, false);
            }
            playerScores = null;
            sortedScores = null;
            playTrack(0);
            gameSetUp = true;
            resetRequested = false;
            return;
        case 54:
            partyMode = true;
            partyTurn = 0;
            winCount = 0;
            lossCount = 0;
            return;
        case 55:
            playTrack(0);
            return;
        case 56:
            loadRecords();
            setTheme((byte)difficulty);
            return;
        case 57:
            gameSetUp = false;
            return;
        case 58:
            cycleVolume();
            return;
        case 59:
            advanceLoading(50331648, 4, false);
            return;
        case 60:
            advanceLoading(16777219, 256, false);
            return;
        case 61:
            setAudioEnabled(true);
            return;
        case 62:
            setAudioEnabled(false);
            return;
        case 63:
            changeLanguage(languageIndex);
            return;
        case 64:
            int delta = dirX(pollKeyMask());
            if (delta != 0) {
            	// Held keys are cleared so one press moves exactly one step.
            	setLocaleIndex(languageIndex + delta);
                clearHeldKeys();
                heldActions = 0L;
                requestRedraw(true);
            }
            return;
        case 65:
            advanceLoading(loadMask, 128, false);
            return;
        case 66:
            advanceLoading(loadMask, 0, false);
            return;
        case 67:
            loadReset = true;
            return;
        case 68:
            instance.buildLanguageNames();
            return;
        case 69:
            languageNames = null;
            return;
        case 70:
            parallaxScale = 0;
            gameMode = 0;
            liftOpen = true;
            return;
        case 71:
            gameMode = 0;
            return;
        case 72:
            updateEffects();
            EffectPool.spawnDebris(70, 10, 0);
            return;
        case 73:
            updateEffects();
            return;
        case 74:
            resetTrack();
            hasSave = false;
            return;
        case 75:
            // The hardest board has no level after it, so difficulty stays at 2 there.
            difficulty = min(2, difficulty + 1);
            // The unlock notice shows only when the flag was still 0.
            newDifficultyUnlocked = unlockedDifficulties[min(2, difficulty)] == 0 && difficulty < 3;
            unlockedDifficulties[min(2, difficulty)] = 1;
            return;
        case 76:
            rewardUnlocked = false;
            int earned = getEarnedScore();
            if (!partyMode) {
                boolean passed = false;
                targetPoints = bankedPoints + earned;
                // With at least 1 point per call, the count-up in command 84 takes about 20 calls;
                // 300 earned points gives 15 per call.
                scoreStep = max(1, earned / 20);
                int resultKind = getChallengeKind();
                if (resultKind >= 0) {
                    if (resultKind == 2 || resultKind == 3) {
                        passed = AppTHQplay.targetReached;
                    } else {
                        passed = score >= targetScore;
                    }
                }
                levelPassed = passed;
                if (levelPassed) {
                    // Stages 1 and 2 map to reward 0, and stages 3 and 4 to reward 1. Stage 0
                    // gives -1 >> 1 == -1, which is redirected to reward 2.
                    int rewardIndex = (firstEmptyIndex() - 1) >> 1;
                    if (rewardIndex < 0) {
                        rewardIndex = 2;
                    }
                    rewardUnlocked = hasLockedReward(rewardIndex);
                    if (rewardUnlocked) {
                        markCells(rewardIndex);
                    }
                }
                if (levelPassed) {
                    challengeBoard[gameMode][firstMarkedIndex()] = 2;
                }
            } else {
                // currentSlot() is 1-based. playerScores exists only after command 2 and is nulled
                // by command 53.
                int player = currentSlot() - 1;
                playerScores[player] += earned;
            }
            return;
        case 77:
            activeChallenge = (byte) (firstMarkedIndex() + 1);
            int kind = getChallengeKind();
            // Each challenge kind has one entry per difficulty, so kind 2 at difficulty 1 reads
            // entry 7. targetTime is set from the raw value before any split below.
            targetTime = (targetScore = tableValue(8, gameMode, kind * 3 + difficulty)) * 1000;
            // Kinds above 3 pack two numbers: 12045 gives targetScore 12 and selectedTarget 45.
            // targetTime stays 12045000 unless gameMode is 1, where it becomes 45000.
            if (kind > 3) {
                selectedTarget = targetScore % 1000;
                targetScore = targetScore / 1000;
                if (gameMode == 1) {
                    targetTime = selectedTarget * 1000;
                }
            }
            return;
        case 78:
            targetPoints = bankedPoints - findFreeCell();
            challengeBoard[gameMode][firstEmptyIndex()] = 1;
            return;
        case 79:
            bankedPoints = targetPoints;
            return;
        case 80:
            bankedPoints = targetPoints;
            return;
        case 81:
            boardDone[gameMode] = 1;
            return;
        case 82:
            activeChallenge = 0;
            return;
        case 83:
            updateEffects();
            // Counts down by 50 and never below targetPoints, then moves to state 75. Command 84
            // counts up the same way by scoreStep.
            bankedPoints -= 50;
            bankedPoints = max(targetPoints, bankedPoints);
            if (bankedPoints <= targetPoints) {
                pendingEvent = 75;
            }
            return;
        case 84:
            updateEffects();
            bankedPoints += scoreStep;
            bankedPoints = min(targetPoints, bankedPoints);
            if (bankedPoints >= targetPoints) {
                pendingEvent = 75;
            }
            return;
        case 85:
            playTrack(1);
            // Marker x is 49 plus 7 per place, so position 3 gives 63.
            EffectPool.spawnBurst(toFixedPoint(49 + 7 * (findMatchIndex() - 1)), toFixedPoint(37), 10, 0, -1);
            return;
        case 86:
            updateEffects();
            int leftDirection = dirX(pollKeyMask() | directionMask(false));
            if (leftDirection < 0) {
                pendingEvent = 79;
            }
            return;
        case 87:
            updateEffects();
            int rightDirection = dirX(pollKeyMask() | directionMask(false));
            if (rightDirection > 0) {
                pendingEvent = 79;
            }
            return;
        case 88:
            cycleVolume();
            return;
        case 89:
            cycleVolume();
            updateRowEffects();
            return;
        case 90:
            stepSlotFromKeys();
            updateRowEffects();
            return;
        case 91:
            savedPlayerOption = (byte)playerOption;
            return;
        case 92:
            savedGameMode = (byte)gameMode;
            return;
        case 93:
            savedRoundOption = (byte)roundOption;
            return;
        case 94:
            savedPartyLevel = (byte)partyLevel;
            return;
        case 95:
            playerOption = savedPlayerOption;
            return;
        case 96:
            gameMode = savedGameMode;
            return;
        case 97:
            roundOption = savedRoundOption;
            return;
        case 98:
            partyLevel = savedPartyLevel;
            return;
        case 99:
            // every game is left through here, so the next level starts on a fresh game clock,
            // phase and effect pool
            releaseBuffers();
            if (!partyMode) {
                playTrack(1);
                drawOffscreenFrame(false);
            }
            pauseStartTick = 0;
            return;
        case 100:
            stopCurrentTrack();
            pauseStartTick = tick;
            // Each mode gets a 333-unit offset: 0, 333, 666 or 999.
            parallaxScale = gameMode * 333;
            renderOffscreen(false, true);
            return;
        case 101:
            pauseStartTick = 0;
            return;
        case 102:
            playTrack(1);
            return;
        case 103:
            playTrack(gameMode + 2);
            return;
        case 104:
            playTrack(1);
            drawOffscreenFrame(false);
            parallaxScale = gameMode * 333;
            return;
        case 105:
            renderOffscreen(false, false);
            return;
        case 106:
            hasSave = !demoMode;
            loadRecords();
            recordsLoaded = true;
            setTheme((byte)difficulty);
            return;
        case 107:
            // Restores all four values saved by commands 91..94 at once.
            playerOption = savedPlayerOption;
            gameMode = savedGameMode;
            roundOption = savedRoundOption;
            partyLevel = savedPartyLevel;
            return;
        case 108:
            String cheatsProperty = instance.getAppProperty("Enable-Cheats");
            // Only the exact value "TRUE" after trimming turns the flag on; the check is
            // case-sensitive.
            cheatsEnabled = cheatsProperty != null && "TRUE".equals(cheatsProperty.trim());

            String demoProperty = instance.getAppProperty("Demo-Mode");
            demoMode = demoProperty != null && "TRUE".equals(demoProperty.trim());

            readGameLinkProperties();

            EffectPool.initPool();
            sliderOffsets = new int[4];
            for (int i = 0; i < 4; i++)
                sliderOffsets[i] = 128;
            int pos = 0;
            // tables are read in file order
            readResource("/gameconstants");
            EffectTable.startValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.startValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.limitValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.limitValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            // Skips six 4-byte values between limitValues and pairValues.
            pos += 24;
            EffectTable.pairValues = new int[2];
            for(int i = 0; i < 2; i++){
            	EffectTable.pairValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.rateValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.rateValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.stepValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.stepValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.gainValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.gainValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.lossValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.lossValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.bonusValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.bonusValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.particleColors = new int[5];
            for(int i = 0; i < 5; i++){
            	EffectTable.particleColors[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.altParticleColors = new int[5];
            for(int i = 0; i < 5; i++){
            	EffectTable.altParticleColors[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.scoreValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.scoreValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.timeValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.timeValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.hintTextIds = new int[12];
            for(int i = 0; i < 12; i++){
            	EffectTable.hintTextIds[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.penaltyValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.penaltyValues[i] = readInt(byteBuffer, pos);
            	pos += 4;
            }
            EffectTable.modeRanges = new int[4][2];
            for(int i = 0; i < 4; i++)
            	for(int j = 0; j < 2; j++){
                	EffectTable.modeRanges[i][j] = readInt(byteBuffer, pos);
                	pos += 4;
            	}
            sizeSteps = new byte[3];
            for(int i = 0; i < 3; i++){
            	// The byte is sign-extended to int before shifting, so nothing is lost on the left
            	// and this equals the byte shifted right by one: 20 gives 10, -6 gives -3.
            	sizeSteps[i] = (byte)(byteBuffer[pos] << 3 >> 4);
            	pos++;
            }
            // Sixteen bytes follow, four settings for each of four modes.
            for (int i = 0; i < 4; i++) 
                for (int j = 0; j < 4; j++) 
                    modeSettings[i][j] = byteBuffer[pos++];
            boardDone = new byte[4];
            // Built from fountainHeight as it stands at this point.
            streamOffsets = new int[] { -fountainHeight, 0, fountainHeight };
            streamWidths = new byte[3];
            return;
        case 109:
            // Collection is requested only when advanceLoading returns true.
            if (advanceLoading(16777225, 0, false))
                System.gc();
            return;
        case 110:
            advanceLoading(16777219, 10, false);
            return;
        case 111:
            advanceLoading(16777219, 0, false);
            return;
        case 112:
            advanceLoading(16777221, 0, true);
            return;
        case 113:
            // Mode bits sit at 7..10 and again at 11..14; partyMode picks 0x400000, otherwise
            // 0x800000.
            advanceLoading(0x1000001 | 1 << 7 + gameMode|1 << 11 + gameMode|(partyMode ? 0x400000 : 0x800000), 32, true);
            return;
        case 114:
            // 1290 is 266 with bit 0x400 added, so a passed level only sets that one extra flag.
            advanceLoading(0x1000001 | 1 << 7 + gameMode|0x200000, levelPassed ? 1290 : 266, true);
            return;
        case 115:
            advanceLoading(loadMask, 266, false);
            return;
        case 116:
            advanceLoading(loadMask, 11, false);
            return;
        case 117:
            advanceLoading(16777221, 16, true);
            return;
        case 118:
            advanceLoading(16777219, 11, false);
            return;
        case 119:
            advanceLoading(0x1000001 | 1 << 7 + gameMode|0x200000|(partyMode ? 0x8000 : 0), 256, true);
            return;
        case 120:
            clearRequested = false;
            stopCurrentTrack();
            return;
        case 121:
            clearRequested = false;
            stopCurrentTrack();
            drawTitleScreen();
            // Each mode has its own screen id: 154, 168, 196 or 224.
            drawIcons(null, gameMode == 0 ? 154 : gameMode == 1 ? 168 : gameMode == 2 ? 196 : 224, 0, 0, 0, true);
            return;
        case 122:
            clearRequested = false;
            stopCurrentTrack();
            refreshGrid(false, false);
            return;
        case 123:
            clearRequested = false;
            stopCurrentTrack();
            refreshGrid(false, true);
            return;
        }
	}

    /**
     * Returns false only for action 0. -1 quits, -2 activates the selected list item, -3 does
     * nothing and -4 goes back. Codes of 192 and up run a script, and every other code opens that
     * screen.
     */
    private static boolean executeAction(int action) {
        if (action == 0) {
            return false;
        }
        if (action == -3) {
            return true;
        }
        if (action == -2) {
            // The action variable is reused here to hold the selected list position.
            action = selectionIndex[currentScreen];
            selectItem(listItems[action]);
        } else if (action == -1) {
            currentScreen = 0;
            clearActiveItems();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (action == -4) {
            openScreen(previousScreen[currentScreen], true);
        } else {
            if (action >= 192) {
                // Scripted action: run the first rule row whose condition holds
                action = tableValue(2, action - 192, 0);
                // The scan stops only when some row's condition holds, so every rule chain in
                // table 3 must end with a row that always passes, such as condition 1.
                while (true) {
                    int rule;
                    // A rule row packs the condition in bits 0-7, the command in bits 8-15 and the
                    // follow-up action in bits 16-31. For example, 0x00050301 tests condition 1,
                    // runs command 3, then opens screen 5.
                    if (checkCondition((rule = tableValue(3, action, 0)) & 0xff)) {
                        runCommand(rule >> 8 & 0xff);
                        // The follow-up goes back through this method, so it can be another
                        // scripted action. A follow-up of 0 does nothing further.
                        executeAction(rule >>> 16);
                        return true;
                    }
                    action++;
                }
            }
            openScreen(action, false);
        }
        return true;
    }

    // Codes above 127 are the negation of the low seven bits
    private static boolean checkCondition(int condition) {
        // Codes without a case answer true, or false when negated.
        boolean result = true;
        switch (condition & 0x7f) {
            case 1:
                result = true;
                break;
            case 2:
                result = inputText.length() == 0;
                break;
            case 3:
                result = outfitPart < 17;
                break;
            case 4:
                result = outfitPart == 0;
                break;
            case 5:
                result = canContinueGame();
                break;
            case 6:
                result = partyTurn + 1 < playerOption + 2;
                break;
            case 7:
                result = hasSoundSupport();
                break;
            case 8:
                result = hasVibraSupport();
                break;
            case 9:
                result = gameLinkEnabled;
                break;
            case 10:
                result = false;
                break;
            case 11:
                result = boardDone[gameMode] == 0;
                break;
            case 12:
                result = winCount + 1 >= playerOption + 2;
                break;
            case 13:
                result = lossCount + 1 >= roundOption + 2;
                break;
            case 14:
                result = gameMode >= 3;
                break;
            case 15:
                result = activeChallenge > 0 && !levelPassed;
                break;
            case 16:
                result = score == 0;
                break;
            case 17:
                result = true;
                break;
            case 18:
                result = partyMode;
                break;
            case 19:
                result = hasSave;
                break;
            case 20:
                result = isUnlocked(difficulty);
                break;
            case 21:
                result = demoMode;
                break;
            case 22:
                result = false;
                break;
            case 23:
                {
                    // Besides answering, this case builds languageList from the supported codes in
                    // the Multi-Language-Options property, keeping their order, and applies a
                    // language. It is true only when neither a single language nor a stored choice
                    // could be applied.
                    String languageOptions;
                    if ((languageOptions = instance.getAppProperty("Multi-Language-Options")) == null) {
                        languageList = "en,de,es,fr,it";
                    } else {
                        String options;
                        int tokenCount = countTokens(options = languageOptions.trim());
                        StringBuffer buffer = new StringBuffer();
                        for (int index = 0; index < tokenCount; index++) {
                            String code = getToken(options, index, ',');
                            if (indexOfToken("en,de,es,fr,it", code) != -1) {
                                if (buffer.length() != 0) {
                                    buffer.append(",");
                                }
                                buffer.append(code);
                            }
                        }
                        languageList = buffer.toString();
                    }
                    languageCount = countTokens(languageList);
                    languageIndex = -1;
                    boolean showMenu;
                    if (languageCount == 1) {
                        setLocaleIndex(0);
                        showMenu = false;
                    } else {
                        loadRecord("playla");
                        // A stored index outside the current list is ignored.
                        if (languageIndex >= 0 && languageIndex < languageCount) {
                            setLocaleIndex(languageIndex);
                            showMenu = false;
                        } else {
                            selectLocale();
                            if (languageIndex == -1) {
                                setLocaleIndex(0);
                            }
                            showMenu = true;
                        }
                    }
                    result = showMenu;
                    break;
                }
            case 24:
                result = languageCount > 1;
                break;
            case 25:
                result = languageOption != languageIndex;
                break;
            case 26:
                result = hasExtraContent();
                break;
            case 27:
                {
                    // Conditions 27 and 38 answer true only on their first evaluation, and
                    // resetStage re-arms them. refreshItems and refreshSelection evaluate every
                    // masked item, so a refresh can use up the one true answer.
                    boolean firstTime = introSeen == 0;
                    introSeen = 1;
                    result = firstTime;
                    break;
                }
            case 28:
                result = activeChallenge == 0;
                break;
            case 29:
                result = updateBestScore();
                break;
            case 30:
                result = difficulty == 3;
                break;
            case 31:
                result = bankedPoints >= findFreeCell() && !isRowComplete(gameMode);
                break;
            case 32:
                result = ScrollingText.isActive();
                break;
            case 33:
                result = isRowComplete(gameMode);
                break;
            case 34:
                result = rewardUnlocked;
                break;
            case 35:
                result = true;
                break;
            case 36:
                result = true;
                break;
            case 37:
                result = true;
                break;
            case 38:
                {
                    boolean firstTime = hintSeen == 0;
                    hintSeen = 1;
                    result = firstTime;
                    break;
                }
            case 39:
                result = allRowsDone();
                break;
            case 40:
                {
                    boolean show;
                    if (partyMode) {
                        boolean active;
                        show = !(active = hasMarked()) || active && lossCount == 0;
                    } else {
                        // Evaluating this marks the stage visited, so a second evaluation on the
                        // same stage answers false.
                        boolean firstVisit = !stageVisited[gameMode];
                        stageVisited[gameMode] = true;
                        show = firstVisit;
                    }
                    result = show;
                    break;
                }
            case 41:
                result = hasMarked();
                break;
            case 42:
                result = partyMode || activeChallenge == 0 || !bonusActive;
                break;
            case 43:
                result = isNewGameChosen();
                break;
            default:
                break;
        }
        // For example, 129 negates code 1, so it is always false.
        if (condition > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    private static void updateState() {
        if (activeText != null) {
            int moreItem = activeText.getMoreItem();
            if (lastMoreItem != moreItem) {
                removeItem(slotItems[0]);
                removeItem(slotItems[5]);
                if (moreItem != -128) {
                    lastMoreItem = moreItem;
                    addItem(moreItem);
                } else {
                    // Recording -128 before rebuilding means the nested refreshSelection call sees
                    // no changed more item, so it does not loop back here.
                    lastMoreItem = -128;
                    refreshItems();
                }
                requestRedraw(true);
            }
        }
    }

    // Rebuilds the active items when any item's condition no longer matches its state
    static void refreshItems() {
        if (!itemUpdateLocked) {
            byte[] mask = screenItemMasks[currentScreen];
            boolean changed = false;
            // Nine mask bytes cover items 0 to 71; bit n of byte b is item 8*b+n.
            scan: for (int byteIndex = 0; byteIndex < 9; byteIndex++) {
                byte bits = mask[byteIndex];
                int item = byteIndex << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        if (checkCondition(itemCondition(item) & 0xff)) {
                            // checkItem is true for a list item that is absent from the list, and
                            // for any other kind when the item holds its slot. The scan stops at
                            // the first mismatch.
                            if (!checkItem(item)) {
                                changed = true;
                                break scan;
                            }
                        } else if (checkItem(item)) {
                            changed = true;
                            break scan;
                        }
                    }
                    item++;
                }
            }
            if (!changed) {
                return;
            }
            clearActiveItems();
            refreshSelection();
            requestRedraw(true);
        }
    }

    private static int itemCondition(int item) {
        // The screen number sits in the low 16 bits and the item in the high bits: screen 5, item
        // 3 gives key 0x30005.
        int key = currentScreen | item << 16;
        int rows = tables[4].length / tableColumns[4];
        int found = -1;
        for (int row = 0; row < rows; row++) {
            if (tableValue(4, row, 0) == key) {
                found = row;
                break;
            }
        }
        // An item with no row gets condition 0, which falls to the default case and counts as
        // true, so such an item is always shown.
        if (found == -1) {
            return 0;
        }
        return tableValue(4, found, 1);
    }

    private static void refreshSelection() {
        byte[] mask = screenItemMasks[currentScreen];
        for (int byteIndex = 0; byteIndex < 9; byteIndex++) {
            byte bits = mask[byteIndex];
            int item = byteIndex << 3;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0 && checkCondition(itemCondition(item) & 0xff)) {
                    addItem(item);
                }
                item++;
            }
        }
        int selection;
        // With an empty list, a positive selection drops to -1; a selection of 0 is left
        // unchanged.
        if ((selection = selectionIndex[currentScreen]) > 0 && selection > listItemCount - 1) {
            selectionIndex[currentScreen] = listItemCount - 1;
        }
        // Setting lastMoreItem to the empty marker makes updateState re-add the current more item,
        // because clearActiveItems has just emptied slots 0 and 5.
        lastMoreItem = -128;
        updateState();
    }

    // Items of kind 2 go into the list, all others into the slot of their kind
    private static void addItem(int item) {
        int kind;
        if ((kind = tableValue(1, item, 0)) == 2) {
            listItems[listItemCount++] = item;
            return;
        }
        slotItems[kind] = item;
    }

    private static void removeItem(int item) {
        // -128 marks an empty slot, and the same value means no more item.
        if (item == -128) {
            return;
        }
        int kind;
        if ((kind = tableValue(1, item, 0)) == 2) {
            for (int index = 0; index < listItemCount; index++) {
                if (listItems[index] == item) {
                    // Later entries shift down one place. The last array cell keeps a stale copy,
                    // which listItemCount leaves out.
                    System.arraycopy(listItems, index + 1, listItems, index, listItems.length - (index + 1));
                    listItemCount--;
                    return;
                }
            }
            return;
        }
        slotItems[kind] = -128;
    }

    private static boolean checkItem(int item) {
        int kind;
        if ((kind = tableValue(1, item, 0)) == 2) {
            boolean listed = false;
            for (int index = 0; index < listItemCount; index++) {
                if (listItems[index] == item) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                return true;
            }
            return false;
        }
        if (slotItems[kind] == item) {
            return true;
        }
        return false;
    }

    private static void clearActiveItems() {
        listItemCount = 0;
        for (int index = 0; index < slotItems.length; index++) {
            slotItems[index] = -128;
        }
    }

    static int toFixedPoint(int value) {
        // This multiplies by 6144, so 2 becomes 12288. The intermediate product overflows an int
        // for magnitudes above 43690.
        return value * 49152 / 8;
    }

    private static int fromFixedPoint(int value) {
        // This is the inverse of toFixedPoint, truncating toward zero: 12288 gives 2 and 12287
        // gives 1. The shift overflows for magnitudes of 2^28 and above.
        return (value << 3) / 49152;
    }

    private static void setBuffer(String text) {
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    private static String intToString(int value) {
        textBuffer.setLength(0);
        textBuffer.append(value);
        return textBuffer.toString();
    }

    private static int directionMask(boolean unused) {
        // Bits run clockwise from up: up 1, right 2, down 4, left 8, so up plus left gives 9.
        int mask = 0;
        if (isUpPressed(false)) {
            mask = 1;
        }
        if (isDownPressed(false)) {
            mask |= 4;
        }
        if (isLeftPressed(false)) {
            mask |= 8;
        }
        if (isRightPressed(false)) {
            mask |= 2;
        }
        return mask;
    }

    private static boolean isDownPressed(boolean unused) {
        // Game action 6 is Canvas DOWN and 56 is the '8' key. The sibling helpers pair UP (1) with
        // '2', LEFT (2) with '4' and RIGHT (5) with '6'.
        if (!isActionDown(Canvas.DOWN) && !isKeyDown(Canvas.KEY_NUM8)) {
            return false;
        }
        return true;
    }

    private static boolean isUpPressed(boolean unused) {
        if (!isActionDown(Canvas.UP) && !isKeyDown(Canvas.KEY_NUM2)) {
            return false;
        }
        return true;
    }

    private static boolean isLeftPressed(boolean unused) {
        if (!isActionDown(Canvas.LEFT) && !isKeyDown(Canvas.KEY_NUM4)) {
            return false;
        }
        return true;
    }

    private static boolean isRightPressed(boolean unused) {
        if (!isActionDown(Canvas.RIGHT) && !isKeyDown(Canvas.KEY_NUM6)) {
            return false;
        }
        return true;
    }

    private static boolean isFireKey(int keyCode) {
        // Game action 8 is Canvas FIRE; 53 is the '5' key.
        if (mapKeyToAction(keyCode) != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            return false;
        }
        return true;
    }

    // Steps the music volume through 0..4, wrapping at both ends
    private static void cycleVolume() {
        int step;
        // Only a selected item of kind 33 takes this cycling; any other selection ignores the key
        // step.
        if ((step = keyStep(lastKeyCode)) != 0 && getItemAt(selectionIndex[currentScreen]) == 33) {
            int volume;
            // The key step is subtracted, and only values one past either end are wrapped: volume
            // 4 with a step of -1 becomes 5, then 0.
            if ((volume = getEffectiveVolume() - step) >= 5) {
                volume = 0;
            }
            if (volume < 0) {
                volume = 4;
            }
            setVolume(volume);
            pendingEvent = 76;
            heldActions = 0L;
            requestRedraw(false);
        }
    }

    private static void resetProgress() {
        hasSave = false;
        for (int record = 0; record < 7; record++) {
            /**
             * Seven record slots take their default names from texts 252 to 258 and their default
             * values from columns 27 to 33 of table 11.
             */
            playerNames[record] = lookupString(record + 252);
            packedAvatars[record] = 0L;
            for (int entry = 0; entry < 16; entry++) {
                packSlot(record, entry, tableValue(11, entry, 27 + record));
            }
        }
        loadAvatarParts();
        for (int entry = 0; entry < 16; entry++) {
            int level = tableValue(11, entry, 0);
            for (int step = 0; step < 6; step++) {
                // The first level steps of each entry start set: a level of 3 gives 1,1,1,0,0,0.
                if (step < level) {
                    unlockedVariants[entry][step] = 1;
                } else {
                    unlockedVariants[entry][step] = 0;
                }
            }
        }
        for (int index = 0; index < 4; index++) {
            bestScores[index] = 0;
        }
        for (int index = 1; index < 3; index++) {
            unlockedDifficulties[index] = 0;
        }
        // After a reset, only mode 0 is unlocked.
        unlockedDifficulties[0] = 1;
    }

    private void buildLanguageNames() {
        changeLanguage(languageIndex);
        int count;
        AppTHQplay.languageNames = new String[count = AppTHQplay.languageCount];
        for (int index = 0; index < count; index++) {
            String[] names = AppTHQplay.languageNames;
            String[] allNames = new String[AppTHQplay.languageCount];
            for (int language = 0; language < AppTHQplay.languageCount; language++) {
                allNames[language] = localeName(language);
            }
            names[index] = allNames[index];
        }
    }

    private static void createOffscreen(int width, int height) {
        if (backgroundImage == null) {
            // The image is always 128x160 whatever size is passed, and it is created once and then
            // reused.
            offscreenGraphics = (backgroundImage = Image.createImage(128, 160)).getGraphics();
        }
    }

    private static void beginOffscreenDraw(int x, int y) {
        // Begin and end must be paired and must not nest. savedGraphics has a single slot, so a
        // nested begin would lose the outer Graphics. The matching end must use the same offsets
        // to undo the translation.
        savedGraphics = screenGraphics;
        (screenGraphics = offscreenGraphics).translate(-x, -y);
    }

    private static void endOffscreenDraw(int x, int y) {
        screenGraphics.translate(x, y);
        screenGraphics = savedGraphics;
    }

    private static void drawOffscreenFrame(boolean unused) {
        // This assumes offscreenGraphics already exists; unlike renderOffscreen, it does not
        // create it.
        beginOffscreenDraw(0, 0);
        pushClip(8388768L, 0, 0);
        drawThemePanel(128, 71);
        drawHud(screenGraphics, false);
        popClip();
        endOffscreenDraw(0, 0);
    }

    private static void renderOffscreen(boolean withOverlay, boolean secondary) {
        createOffscreen(!withOverlay && !secondary ? 128 : 128, !withOverlay && !secondary ? 160 : 160);
        beginOffscreenDraw(0, 0);
        pushClip(8388768L, !withOverlay && !secondary ? 0 : 0, !withOverlay && !secondary ? 0 : 0);
        drawThemePanel(128, 71);
        drawHud(screenGraphics, false);
        drawParallaxScenery(gameMode * 333, withOverlay, false, false, true, false, true, 1);
        if (withOverlay) {
            drawGroundBand(screenGraphics);
        }
        popClip();
        endOffscreenDraw(0, 0);
    }

    private static void resetStage() {
        bankedPoints = 0;
        for (int stage = 0; stage < 4; stage++) {
            for (int score = 0; score < 5; score++) {
                challengeBoard[stage][score] = 0;
            }
            boardDone[stage] = 0;
        }
        difficulty = 0;
        // Clearing these re-arms the one-shot conditions 27 and 38.
        introSeen = 0;
        hintSeen = 0;
        cheatUsed = false;
        for (int stage = 0; stage < 4; stage++) {
            stageVisited[stage] = false;
        }
    }

    private static void setStatusText(String text) {
        // A new text replaces the current one only if it is special and the current one is not, or
        // once more than 2600 clock units have passed since the last change.
        if (isSpecialStatus(text) && !hasSpecialStatus() || gameClock.now() - messageStart > 2600) {
            // Text 23 is swapped for text 26 in training and for text 25 in other non-zero play
            // modes.
            if (text != null && text.equals(lookupString(23)) && (activeChallenge != 0 || partyMode)) {
                text = lookupString(partyMode ? 26 : 25);
            } else if ((text == null || !text.equals(lookupString(23)) && !text.equals(lookupString(24))) && !isSpecialStatus(text)) {
                // Every ordinary message, null included, is counted and marked unseen.
                roundNumber++;
                flashDone = false;
                hitFrame = -1;
                if (activeChallenge == 0 || partyMode) {
                    // The number is taken as a String before setBuffer clears textBuffer, which
                    // intToString also writes into.
                    String number = intToString(roundNumber);
                    setBuffer(lookupString(157));
                    replaceArgument(textBuffer, 0, number);
                    text = textBuffer.toString();
                }
            }
            statusText = text;
            messageStart = gameClock.now();
        }
    }

    private static boolean isSpecialStatus(String text) {
        if (text != null && (text.equals(lookupString(23)) || text.equals(lookupString(25)) || text.equals(lookupString(26)) || text.equals(lookupString(24)))) {
            return true;
        }
        return false;
    }

    private static boolean hasSpecialStatus() {
        if (statusText != null && (statusText.equals(lookupString(23)) || statusText.equals(lookupString(25)) || statusText.equals(lookupString(26)) || statusText.equals(lookupString(24)))) {
            return true;
        }
        return false;
    }

    private static int computeBarOffset(boolean ignoreOverlay) {
        // This is half the arrow phase, or 0 while pauseStartTick is positive outside screen 160
        // (unless ignoreOverlay is set), then passed through sinScaled with 3.
        return sinScaled((pauseStartTick > 0 && currentScreen != 160 && !ignoreOverlay ? 0 : arrowPhase()) >> 1, 3);
    }

    private static void loadLevel(String pathFile, String cellFile, int level, int tileCount) {
        // Each tile gets eight state bytes.
        stageData = new byte[tileCount][8];
        byte layouts = modeSettings[level][1];
        byte rows = modeSettings[level][2];
        byte columns = modeSettings[level][3];
        readResource(pathFile);
        int offset = 0;
        // The path file starts with a short holding the path buffer size minus one. Entries that
        // the chosen layout does not write stay -1.
        int pathLength = readShort(AppTHQplay.byteBuffer, 0) + 1;
        offset += 2;
        pathData = new byte[pathLength];
        for (int index = 0; index < pathLength; index++) {
            pathData[index] = -1;
        }
        layoutIndex = randomBelow(layouts);
        // In mode 0 or training, round is 0, so group 0 is used.
        int round = activeChallenge != 0 && !partyMode ? firstMarkedIndex() + 1 : 0;
        // Keep only the path of the chosen layout for this round
        for (int group = 0; group < modeSettings[level][0]; group++) {
            for (int layout = 0; layout < layouts; layout++) {
                int length = readInt(AppTHQplay.byteBuffer, offset);
                offset += 4;
                for (int index = 0; index < length; index++) {
                    byte value = AppTHQplay.byteBuffer[offset++];
                    // The flat index layout + layouts*group selects group round, layout
                    // layoutIndex. With 3 layouts, layoutIndex 1 and round 2, this is index 7.
                    // Every group is still read so that offset stays aligned.
                    if (layout + layouts * group == layoutIndex + round * layouts) {
                        pathData[index] = value;
                    }
                }
            }
        }
        int position = 0;
        readResource(cellFile);
        byte[] data = AppTHQplay.byteBuffer;
        // The first byte is the per-cell entry limit, read just below; cell records start after
        // it.
        position++;
        byte maxEntries = data[0];
        cellRows = new byte[rows * columns][maxEntries];
        cellData = new byte[rows * columns][maxEntries][8];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Cells are stored row by row. Each is a count byte, then that many entries of one
                // id byte and eight data bytes. In a 5-column grid, row 2, column 3 is cell 13.
                byte count = AppTHQplay.byteBuffer[position++];
                for (int entry = 0; entry < count; entry++) {
                    byte value = AppTHQplay.byteBuffer[position++];
                    cellRows[column + columns * row][entry] = value;
                    for (int part = 0; part < 8; part++) {
                        byte partValue = AppTHQplay.byteBuffer[position++];
                        cellData[column + columns * row][entry][part] = partValue;
                    }
                }
            }
        }
        tickCount = -1;
        phaseCounter = -1;
        // If the chosen path is empty, activeMask starts as -1.
        activeMask = pathData[0];
        targetPos = 10000;
    }

   // Advances the pattern sequence and copies the selected frame rows into stageData.
   private static void updatePatterns(boolean randomFrame, boolean allFrames) {
      byte framesPerStep = modeSettings[gameMode][3];
      tickCount++;
      if (randomFrame) {
         phaseCounter++;
      } else {
         phaseCounter = tickCount / framesPerStep;
      }

      // While targetPos holds the 10000 sentinel the sequence is read linearly by phaseCounter.
      // Afterwards it loops over the last pageSize entries ending at targetPos.
      int patternIndex = targetPos == 10000?phaseCounter:targetPos - pageSize + phaseCounter % pageSize;
      // In loop mode, each time phaseCounter wraps the window counts as one completed lap.
      if ((activeChallenge == 0 || partyMode) && targetPos != 10000 && phaseCounter % pageSize == 0) {
         ++lapCount;
      }

      byte pattern;
      // A negative pattern byte marks the end of the linear sequence. From then on playback loops
      // over a window of at most the mode's cap, e.g. phaseCounter 50 in mode 0, difficulty 0
      // gives pageSize 38 and restarts at index 12.
      if((pattern = pathData[patternIndex]) < 0 && targetPos == 10000) {
         sequenceFinished = activeChallenge != 0 && !partyMode;
         if (activeChallenge == 0 || partyMode) {
            ++lapCount;
         }

         pageSize = min(targetPos = phaseCounter, gameMode == 0?(difficulty == 0?38:(difficulty == 1?34:37)):(gameMode == 1?20:18));
         patternIndex = targetPos - pageSize;
         phaseCounter = 0;
         pattern = pathData[patternIndex];
      }

      int frame = randomFrame ?randomBelow(framesPerStep):tickCount % framesPerStep;
      activeMask = 0;

      for(int slot = 0; slot < cellRows[0].length; ++slot) {
         // Frame rows are grouped framesPerStep per pattern, so row = frame + framesPerStep *
         // pattern. A slot value above zero sets that bit in activeMask.
         if (cellRows[frame + framesPerStep * pattern][slot] > 0) {
            activeMask |= 1 << cellRows[frame + framesPerStep * pattern][slot];
         }

         if (!allFrames) {
            for(int value = 0; value < 8; ++value) {
               stageData[cellRows[frame + framesPerStep * pattern][slot]][value] = cellData[frame + framesPerStep * pattern][slot][value];
            }
         } else {
            // This copies rows 0..3 of the pattern in order, so a later frame overwrites an
            // earlier one that targets the same stageData row.
            for(int frameIndex = 0; frameIndex < 4; ++frameIndex) {
               for(int value = 0; value < 8; ++value) {
                  stageData[cellRows[frameIndex + framesPerStep * pattern][slot]][value] = cellData[frameIndex + framesPerStep * pattern][slot][value];
               }
            }
         }
      }

   }

   private static void advanceRound(boolean fromPattern) {
      if (!sequenceFinished) {
         jumpStart = elapsedTime;
         if (fromPattern) {
            updatePatterns(false, false);
         }

         if (!sequenceFinished) {
            byte eventId = 0;
            if (fromPattern && (activeMask & 2) != 0) {
               jumpDuration = stageData[1][0];
               inAir = false;
               boolean bonus;
               // A bonus can fire only while balance is non-negative and not yet 1000. Setting it
               // to 1000 blocks any further bonus and stops the per-round increment.
               stepThreshold = (bonus = balance >= 0 && balance != 1000 && randomBelow(100) > 50 && (activeChallenge != 0 || roundNumber > 1))?1:stageData[1][1];
               stepIncrement = bonus ? 1 : stageData[1][2];
               if (bonus) {
                  balance = 1000;
               }

               eventId = stageData[1][3];
               patternDone = stageData[1][4] > 0;
            } else if (!fromPattern || (activeMask & 4) != 0) {
               jumpDuration = fromPattern ?stageData[2][0]:9;
               inAir = true;
               eventId = fromPattern ?stageData[2][1]:0;
               jumpBase = direction;
               // The jump offset is 80 against the facing direction.
               jumpAmplitude = (direction > 0?-40:40) << 1;
               leanStep = -7;
            }

            if (fromPattern && balance != 1000) {
               ++balance;
            }

            if (eventId > 0) {
               // String ids are capped at 148, e.g. eventId 3 with a roll of 6 gives min(6, 8), so
               // 148.
               setStatusText(lookupString(142 + min(6, eventId - 1 + randomBelow(7))));
            }

            // stepCount rises at most once while countedStep is set, only at roundNumber multiples
            // of 5 other than 15 and 20, and never past 3.
            if (!countedStep && roundNumber > 0 && !partyMode && activeChallenge == 0 && stepCount < 3 && (roundNumber % 5 == 0 && roundNumber != 15 && roundNumber != 20 || roundNumber == 25)) {
               ++stepCount;
               countedStep = true;
            }

            baseForce = tableValue(10, stepCount, 1);
            turnForce = tableValue(10, stepCount, 2);
            slowForce = tableValue(10, stepCount, 0);
         }
      }
   }

   private static void drawPanelBorder() {
      drawFrame(screenGraphics, 243, 56, 112);
   }

   private static void decayLean() {
      if (lean < 0) {
         // This decays by 5 per call towards zero without overshooting.
         lean = min(lean + 5, 0);
      } else if (lean > 0) {
         lean = max(lean - 5, 0);
      }

   }

   // Moves cursorFrame one step towards the frame for the current direction.
   private static void stepCursorFrame() {
      int target = direction > 0?2:8;
      if (cursorFrame > target) {
         int next = cursorFrame - 1;
         // This moves one frame per call towards 2 or 8 and stops exactly on it.
         cursorFrame = target > next?target:next;
      } else {
         int next = cursorFrame + 1;
         cursorFrame = target < next?target:next;
      }

   }

   private static void renderHud(boolean active) {
      int spriteX = 0;
      int spriteY = 0;
      int shiftX = 0;
      int shiftY = 0;
      int fixedPosition;
      // When inactive the panel uses a fixed swing of 40, no tilt, and the position 55, 92.
      int swing = active ?direction:40;
      int tilt = active ?lean:0;
      fixedPosition = active && !hasSpecialStatus() ? 0 : 1;
      int baseX = fixedPosition != 0?55:0;
      int baseY = fixedPosition != 0?92:0;
      if (active) {
         long rotation = -105553116266496L;
         int rotationHigh = (int)(rotation >> 32);
         int rotationLow = (int)rotation;
         long rotated = addFixed(1451355349229568L, packLong(cosScaled(wheelPhase, rotationHigh) - sinScaled(wheelPhase, rotationLow), cosScaled(wheelPhase, rotationLow) + sinScaled(wheelPhase, rotationHigh)));
         if (fixedPosition == 0) {
            baseX = fromFixedPoint((int)(rotated >> 32));
            baseY = fromFixedPoint((int)rotated);
         }

         spriteX = direction < 0 ? baseX + 5 : baseX + 20;
         if (inAir && cursorFrame > 11) {
            spriteX = baseX + 13;
         }

         spriteY = baseY + 1;
         shiftX = fromFixedPoint(offsetX);
         shiftY = fromFixedPoint(offsetY);
         if (hitFrame < 0) {
            drawSprite(screenGraphics, 238 + packedField(currentSlot(), 0), spriteX + shiftX, spriteY + shiftY, cursorFrame);
         }
      }

      if (active) {
         drawPanelBorder();
      }

      screenGraphics.setColor(EffectTable.colors[1]);
      fillRect(screenGraphics, 64, 101, 4, 15);
      int stepX = sinScaled(swing, 11);
      int stepY = sinScaled(tilt, 16);

      for(int pass = 0; pass < 2; ++pass) {
         int rowStep = -2;
         int colStep = -2;
         int passOffset = pass * 2;

         // colStep and rowStep run -2..2, so the five segments sit symmetrically around the base.
         // The second pass repeats them 2 px lower.
         for(int n = 4; n >= 0; --n) {
            int dx = stepX * colStep++;
            int dy = stepY * rowStep++;
            drawFrame(screenGraphics, 242, baseX + dx, baseY + passOffset + dy);
         }

         if (active) {
            if (hitFrame < 0) {
               drawTile(screenGraphics, spriteX + shiftX, spriteY + shiftY, cursorFrame);
            } else {
               spriteX = direction < 0?61:75;
               spriteY = 92;
               int dropHeight = 63;
               int dropTop = shiftY + 92;
               int dropX = spriteX + shiftX;
               int elapsed = elapsedTime - hitFrame;
               setClip(screenGraphics, 0, 0, screenWidth, 128);
               // The first 15 frames drop the sprite 63 px on a sine curve. The next 15 settle it
               // back up by up to 15 px. The clip hides anything below y 128.
               if (elapsed < 15) {
                  int dropY = dropTop + sinScaled((elapsed << 7) / 15, dropHeight);
                  drawSprite(screenGraphics, 238 + packedField(currentSlot(), 0), dropX, dropY, direction > 0?2:8);
                  drawTile(screenGraphics, dropX, dropY, direction > 0?2:8);
                  // flashDone makes sure sparks are spawned once per hit, not every frame.
                  if (!flashDone) {
                     flashDone = true;
                     EffectPool.spawnSparks(dropX, 128, 21);
                  }
               } else {
                  elapsed += -15;
                  drawTile(screenGraphics, dropX, dropTop + dropHeight - (elapsed > 15?15:sinScaled((elapsed << 7) / 15, 15)), direction > 0?2:8);
               }

               setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
         }
      }

   }

   private static void drawTile(Graphics graphics, int x, int y, int frame) {
      drawIcons(graphics, 224, x, y, frame, false);
   }

   // Column offset of a cell relative to the rotating row, wrapped into 0..4.
   private static int wrapOffset(int column, int row, boolean ahead) {
      // With ahead set, eight ticks of rotation are added to predict where the row will be, so
      // the shift can pass 5 columns, e.g. column 0 at phase 5000 plus 8 ticks gives -5 or -6,
      // which wrap to 0 and 4; column 1 at phase 3072 gives -2, which wraps to 3.
      if ((column = column - ((ahead ?rowPhase[row] + (rowVelocity[row] << 3):rowPhase[row]) >> 10)) < 0) {
         column = column % 5 + 5;
      }

      if (column > 4) {
         column -= 5;
      }

      return column;
   }

   private static int angleDelta(int column, int row) {
      // The result lies in -1024..4096. For example, column 0 at phase 4000 gives 1120.
      if ((column = (column << 10) - rowPhase[row]) < 0) {
         column += 5120;
      }

      if (column > 4096) {
         column -= 5120;
      }

      return column;
   }

   private static int cellScreenX(int column, int row) {
      // The top is 27 plus 20 px per wrapped column, minus the fraction of the current column
      // scaled to 20 px. For example, offset 2 with phase & 1023 = 512 gives 67 - 10 = 57.
      return 27 + wrapOffset(column, row, false) * 20 - (20 * (rowPhase[row] & 1023) >> 10);
   }

   private static int targetScreenX() {
      int column = targetColumn;
      int rowShift = targetBeat * 0;
      // rowShift is always zero, so this is 27 + 20 * targetColumn.
      return -rowShift + 30 - 3 + (rowShift + 20) * column;
   }

   private static int targetScreenY() {
      int beat = targetBeat;
      // The bob is frozen while pauseStartTick runs.
      return 97 + (beat * 0 + 9) * beat + (cosScaled(((beat << 7) + (pauseStartTick > 0 ? 0 : tick * 20)) % 511, 1) + 4);
   }

   private static void updateAngles(boolean paused) {
      if (!fallen) {
         if (paused) {
            return;
         }

         for(int row = 0; row < 4; ++row) {
            rowPhase[row] += rowVelocity[row];
            // rowPhase stays in 1..5120, which is five columns of 1024. A phase that lands on 0
            // is stored as 5120, so phase >> 10 can be 5. The later % 5 and wrap steps absorb
            // that.
            if (rowPhase[row] >= 5120) {
               rowPhase[row] -= 5120;
            }

            if (rowPhase[row] <= 0) {
               rowPhase[row] += 5120;
            }
         }

         if (beatX < 0) {
            beatX += 4;
         }

         if (beatX > 4) {
            beatX -= 5;
         }

         int flags = directionMask(false);
         int moveX = dirX(flags);
         int moveY = dirY(flags);
         if (!hopping && (moveX != 0 || moveY != 0)) {
            dirX = moveX != 0?moveX:dirX;
            dirY = moveY != 0 && (moveY > 0 || beatY > 0)?moveY:dirY;
            prevBeatX = beatX;
            prevBeatY = beatY;
            int newRow;
            if (moveY != 0 && (newRow = beatY + moveY) < 4 && newRow >= 0) {
               int oldX = beatX;
               int oldY = beatY;
               // Adding 512 rounds the phase difference between the two rows to the nearest
               // column, so the player lands on the cell closest to where they stood.
               int shift = angleDelta(oldX, oldY) + 512 - angleDelta(oldX, oldY + moveY);
               if ((beatX = (byte)(beatX + (shift >> 10))) < 0) {
                  beatX += 5;
               }

               if (beatX > 4) {
                  beatX -= 5;
               }

               beatY += moveY;
               hopping = true;
               hopStep = 0;
               int xDiff;
               if ((xDiff = cellScreenX(oldX, oldY) - cellScreenX(beatX, beatY)) < 0) {
                  dirX = 1;
               } else if (xDiff > 0) {
                  dirX = -1;
               }
            }

            if (moveX != 0) {
               int nextOffset = wrapOffset(beatX + moveX, beatY, true);
               int currentOffset = wrapOffset(beatX, beatY, false);
               // A sideways step is taken only if the predicted offset moves the same way as the
               // input, so a step across the 4/0 seam is refused.
               if (moveX < 0 && nextOffset < currentOffset || moveX > 0 && nextOffset > currentOffset) {
                  if ((beatX = (byte)((beatX + moveX) % 5)) < 0) {
                     beatX = 4;
                  }

                  hopping = true;
                  hopStep = 0;
               }
            }
         }

         // A move lasts 8 frames. While hopping is set, new input is ignored and the fall check
         // is skipped.
         if (hopping && hopStep < 8 && ++hopStep == 8) {
            prevBeatX = beatX;
            prevBeatY = beatY;
            hopping = false;
            if (beatY == 0) {
               dirY = 1;
            }
         }

         int offset = wrapOffset(beatX, beatY, false);
         boolean onPlatform;
         // This maps the on-screen offset back to the row's stored column. A null board counts as
         // solid ground.
         onPlatform = boardCells == null || boardCells[(offset + (rowPhase[beatY] >> 10)) % 5 + beatY * 5] != 0;
         int cellX;
         // Positions outside 19..97 are off the playfield, so the player falls even on a solid cell.
         if ((cellX = cellScreenX(beatX, beatY)) < 19 || cellX > 97) {
            onPlatform = false;
         }

         if (!onPlatform && !invincible && !hopping) {
            fallen = true;
            fallTime = elapsedTime;
            setStatusText(lookupString(23));
         }

         // A target also counts as reached when the player skips past it in one step, that is,
         // lands next to it coming from the opposite side.
         if (!sequenceFinished && !hopping && !patternDone && (offset == targetColumn || offset == targetColumn + 1 && prevTarget == targetColumn - 1 || offset == targetColumn - 1 && prevTarget == targetColumn + 1) && beatY == targetBeat) {
            if (!hasSpecialStatus()) {
               int scoreX = targetScreenX();
               int scoreY = targetScreenY();
               if (activeChallenge != 0 && !partyMode) {
                  ++score;
               } else {
                  int level;
                  int points = (level = partyMode?partyLevel:difficulty) == 0?60:(level == 1?125:165);
                  score += points;
                  EffectPool.spawnScoreLabel(scoreX, scoreY, scoreY - 52, points);
               }

               EffectPool.spawnFlash(toFixedPoint(scoreX), toFixedPoint(scoreY));
            }

            loadNextPattern(true);
         } else if (patternDone && elapsedTime - lastSpawnTick > pauseLength) {
            patternDone = false;
            lastSpawnTick = elapsedTime;
         }

         // prevTarget only records settled positions, so the pass-over check compares against
         // where the last move started.
         if (!hopping) {
            prevTarget = offset;
         }

      }
   }

   private static void loadNextPattern(boolean resetTimer) {
      if (!hasSpecialStatus() && !sequenceFinished) {
         updatePatterns(true, true);
         if (!sequenceFinished) {
            patternDone = false;
            // An empty pattern becomes a pause of stageData[0][0] frames and pulls in one more
            // pattern.
            if (activeMask == 0) {
               patternDone = true;
               pauseLength = stageData[0][0];
               setStatusText(lookupString(142 + min(6, stageData[0][1] - 1 + randomBelow(7))));
               updatePatterns(true, true);
            }

            // The previous 4x5 board is saved before rows 1..4 of stageData overwrite it.
            System.arraycopy(boardCells, 0, boardCellsPrev, 0, 20);
            int offset = wrapOffset(beatX, beatY, false);

            for(int row = 1; row < 5; ++row) {
               for(int column = 0; column < 5; ++column) {
                  boardCells[column + 5 * (row - 1)] = stageData[row][column];
                  // Keep the cell under the player solid.
                  if (column == beatX && row - 1 == beatY && boardCells != null && boardCells[(offset + (rowPhase[beatY] >> 10)) % 5 + beatY * 5] == 0) {
                     boardCells[column + 5 * (row - 1)] = 1;
                  }
               }

               // Column 5 of a stage row is the speed. Column 6 equal to 0 reverses it, and column
               // 7 above zero makes that row the target.
               rowVelocity[row - 1] = stageData[row][5] * (stageData[row][6] == 0?-1:1);
               if (stageData[row][7] > 0) {
                  targetColumn = stageData[row][7];
                  targetBeat = (byte)(row - 1);
                  targetOffset = (byte)randomBelow(3);
               }
            }

            if (resetTimer) {
               lastSpawnTick = elapsedTime;
            }
         }

      }
   }

  private static void drawBeatMeter(boolean playing) {
    boolean highlight = elapsedTime - lastSpawnTick < 10 && playing;
    int lastColumn = patternReady ? 3 : 4;
    // Evaluates to true when playing is false or the highlight window is open, so every cell is drawn
    // then; otherwise only cells whose boardCells entry is non-zero.
    boolean drawAll = playing && !highlight ? false : true;
    for (int row = 3; row >= 0; row--) {
      setClip(screenGraphics, 22, 0, 87, screenHeight);
      for (int column = lastColumn; column >= 0; column--) {
        if (drawAll || boardCells == null || boardCells[(column + (rowPhase[row] >> 10)) % 5 + row * 5] != 0) {
          int columnX = 26 + column * 20;
          int cellY = 101 + row * 9;
          // The high bits of rowPhase pick which of the 5 cells a column shows, and the low 10
          // bits scroll it left by up to 20 px; a fraction of 512 shifts it 10 px.
          int cellX = columnX - (20 * (rowPhase[row] & 0x3ff) >> 10);
          int fillColor = blendRgb(14275840, 16512768, 128);
          int edgeColor = blendRgb(0, 15394304, 128);
          int cell = (column + (rowPhase[row] >> 10)) % 5;
          // A cell counts as changed only inside the 10-tick highlight window and only when a
          // boardCellsPrev snapshot exists.
          boolean changed = highlight && boardCellsPrev != null && boardCells[cell + row * 5] != boardCellsPrev[cell + row * 5];
          if (!highlight || changed || boardCells[cell + row * 5] != 0) {
            int fade = 0;
            if (cellX < 26 || cellX > 86 || changed) {
              if (changed) {
                // Cross-fades a changed cell over 10 ticks, fading in when its new value is
                // non-zero and out when it is zero.
                int progress = sinScaled((elapsedTime - lastSpawnTick << 7) / 10, 255);
                fade = boardCells[cell + row * 5] != 0 ? 255 - progress : progress;
              } else {
                if (cellX < 26) {
                  // Cells fade over 18 px past the 26..86 band; cellX = 17 gives (9 << 8) / 18 = 128,
                  // about half strength, and the clamp caps the result at 255.
                  fade = (26 - cellX << 8) / 18;
                }
                if (cellX > 86) {
                  fade = (cellX - 86 << 8) / 18;
                }
                fade = clamp(fade, 0, 255);
              }
              int rowColor = blendRgb(13627381, 2667992, row * 80);
              fillColor = blendRgb(fillColor, rowColor, fade);
              edgeColor = blendRgb(edgeColor, rowColor, fade);
              cellY += fade * 4 >> 8;
            }
            screenGraphics.setColor(fillColor);
            int shrink = fade * 18 >> 8;
            int width = 18 - shrink;
            int height = 7 - 0;
            int left = cellX + (shrink >> 1);
            int top = cellY + (0 >> 1);
            // The vertical bob only runs while pauseStartTick is not positive and isPaused() is false;
            // otherwise every row stays still.
            int bob = cosScaled(((row << 7) + (pauseStartTick <= 0 && !isPaused() ? tick * 20 : 0)) % 511, 1);
            top += bob;
            fillRect(screenGraphics, left, top, width, height);
            screenGraphics.setColor(edgeColor);
            fillRect(screenGraphics, left, top + height - 1, width, (height + 0 >> 3) + 1);
          }
        }
      }
    }

    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
    drawDots(26, 22);
    drawDots(104, 108);
    int toY = 101 + (9 * beatY) + 2;
    int toX = cellScreenX(beatX, beatY);
    int fromY = 101 + (9 * prevBeatY) + 2;
    int fromX = cellScreenX(prevBeatX, prevBeatY);
    // Each hopStep moves the hop 128/1024 of the way: hopStep 0 puts the figure on the previous
    // beat, and hopStep 8 puts it on the current one.
    int remaining = 1024 - (hopStep << 7);
    // position between the previous and the current beat
    int x = toX - ((toX - fromX) * remaining >> 10);
    int baseY = toY - ((toY - fromY) * remaining >> 10);
    int arc = remaining;
    // Folds the progress into a triangle that peaks at 511, so the hop rises and then falls.
    if (remaining > 511) {
      arc = 1023 - arc;
    }
    // The hop height is arc² · 8 >> 18; at arc = 511 that is 2088968 >> 18 = 7 px.
    int y = baseY - (arc * arc << 3 >> 18)
        + cosScaled(((beatY << 7) + (pauseStartTick <= 0 && !isPaused() ? tick * 20 : 0)) % 511, 1);
    for (int row = 3; row >= 0; row--) {
      if (!playing) {
        continue;
      }
      if (targetBeat == 3 - row && !patternDone && (statusText == null || !statusText.equals(lookupString(24)))) {
        Graphics g = screenGraphics;
        int markX = targetScreenX();
        int markY = targetScreenY() - 3;

        int targetFrame = targetOffset;
        int sinceSpawn = elapsedTime - lastSpawnTick;
        // For the first 16 ticks after a highlight, the target sprite is revealed through a clip
        // strip whose height grows with sinScaled.
        if (sinceSpawn < 16) {
          int revealHeight = sinScaled(sinceSpawn << 3, 15);
          setClip(g, 0, markY + 7 - revealHeight, screenWidth, revealHeight);
          drawSprite(g, 274, markX, markY, targetFrame);
          setClip(g, 0, 0, screenWidth, screenHeight);
        } else {
          drawSprite(g, 274, markX, markY, targetFrame);
        }
      }
      if (beatY != row) {
        continue;
      }
      if (!fallen) {
        screenGraphics.setColor(9539970);
        // The shadow narrows as the hop rises: 16 px wide at arc 0 and 8 px wide at arc 512.
        int shadowWidth = 8 + (8 * (512 - arc) >> 9);
        fillOval(screenGraphics, x + 0 + 7 - (shadowWidth >> 1), (y - (shadowWidth >> 3)) + (1 + (arc * 5 >> 9)), shadowWidth, shadowWidth >> 2);
      }
      if (fallTime < 0) {
        int iconFrame;
        if (hopping) {
          iconFrame = (dirX > 0 ? 0 : 4) + (dirY > 0 ? 7 : 5);
          if (hopStep < 3) {
            iconFrame--;
          }
        } else {
          iconFrame = (dirY > 0 ? 2 : 0) + (pauseStartTick <= 0 && !isPaused() ? tick >> 3 : 0) % 2;
        }
        drawIcon(screenGraphics, x + 7, y - 24, iconFrame, false);
        continue;
      }
      Graphics g = screenGraphics;
      int iconY = y;
      int iconX = x + 7;
      int sinceFall = elapsedTime - fallTime;
      // Clipping at y + 3 hides any part of the icon that drops below the figure's baseline.
      setClip(g, 0, 0, screenWidth, iconY + 3);
      if (sinceFall < 20) {
        drawIcon(g, iconX, (iconY + 3 - 12) + sinScaled((sinceFall << 7) / 20, 24), dirX <= 0 ? 0 : 1, true);
        // flashShown makes the sparks spawn only once; they cannot spawn again until the flag is
        // cleared.
        if (!flashShown) {
          flashShown = true;
          EffectPool.spawnSparks(iconX, iconY + 3, 29);
        }
      } else {
        sinceFall -= 20;
        iconY += 24 - (sinceFall <= 20 ? sinScaled((sinceFall << 7) / 20, 7) : 7);
        // An icon landing over x 19..33 or 97..111 is moved out to 15 or 115.
        if (iconX > 18 && iconX < 34) {
          iconX = 15;
        } else if (iconX > 96 && iconX < 112) {
          iconX = 115;
        }
        drawIcon(g, iconX, iconY, 2, false);
      }
      setClip(g, 0, 0, screenWidth, screenHeight);
    }
  }

  private static void drawDots(int startX, int endX) {
    // The x step per dot, in 1/1024 units; the 5 dots run from startX at step 0 to endX at step 4.
    int stepX = (startX - endX << 10) / 4;
    int dotX = 0;
    int dotY = 0;
    int wave = pauseStartTick <= 0 && !isPaused() ? tick * 20 : 0;
    for (int dot = 4; dot >= 0; dot--) {
      int step = 4 - dot;
      int size = 5 + step * 1;
      int prevX = dotX;
      int prevY = dotY;
      dotX = startX - (stepX * step >> 10);
      // Arithmetic shift rounds down, so the y offset is 10 px at step 1 and 38 px at step 4.
      dotY = 97 - (step * -9728 >> 10) + cosScaled(((step + 1 << 7) + wave) % 511, 1);
      // dotX starts at 0, so no connecting line is drawn before the first dot.
      if (prevX != 0) {
        screenGraphics.setColor(0);
        drawLine(screenGraphics, dotX, dotY, prevX, prevY);
      }
      screenGraphics.setColor(blendRgb(0, 16711680, 200 + step * 10));
      int half = size >> 1;
      fillOval(screenGraphics, dotX - half, dotY - half, size, size);
      screenGraphics.setColor(blendRgb(16777215, 16711680, 170 + step * 15));
      int inner = size - size / 3;
      int innerHalf = inner >> 1;
      fillRect(screenGraphics, dotX - innerHalf, dotY - innerHalf, inner, inner);
    }
  }

  private static void drawIcon(Graphics g, int x, int y, int frame, boolean hit) {
    drawIcons(g, hit ? 182 : 168, x, y, frame, false);
  }

  private static void resetTrack() {
    // The track is only reset in mode 1; in other modes the call does nothing.
    if (gameMode == 1) {
      patternReady = true;
      for (int i = 0; i < 4; i++) {
        rowPhase[i] = 0;
      }
    }
  }

  private static void updateAngle(int i) {
    long ballPos = packLong(ballX[i], 940032);
    // The target x moves linearly across 288768..497664, the same range updateGame clamps ballX
    // to, because 208896 is the width of that range.
    long aimPos = packLong(153600 + fixedMul(479232, fixedDiv(ballX[i] - 288768, 208896)), ballFlags[i] != 0 ? 565248 : 706560);
    ballAngle[i] = getAngle(subtractFixed(ballPos, aimPos));
    aimAngle = ballAngle[i];
  }

  private static void updateGame(boolean paused) {
    // pendingRounds drops only once per round; spawnJumper or the game-over path clears roundStarted
    // again.
    if (!roundStarted) {
      roundStarted = true;
      pendingRounds--;
    }
    if (!paused) {
      for (int i = 1; i >= 0; i--) {
        if (ballWidth[i] > 0) {
          if (i == activeBall && elapsedTime - aimStartTick < 10) {
            ballY[i] = 182 - sinScaled((elapsedTime - aimStartTick << 7) / 10, 29);
          } else if (ballTimer[i] < 0) {
            // At either bound, velocity is zeroed and the direction flips; the clamp then keeps
            // the ball inside the range.
            ballVelocity += 4096 * (16384 - abs(ballVelocity)) / 16384 * angularDirection;
            ballX[i] += ballVelocity;
            if (ballX[i] > 497664) {
              ballVelocity = 0;
              angularDirection = -1;
            } else if (ballX[i] < 288768) {
              ballVelocity = 0;
              angularDirection = 1;
            }
            ballX[i] = clamp(ballX[i], 288768, 497664);
            dropSpawnX = ballX[i];
            updateAngle(i);
          } else {
            int age = elapsedTime - ballTimer[i];
            long position = packLong(ballX[i], toFixedPoint(ballY[i]));
            int angle = 256 - ballAngle[i];
            int speed = 0x14000;
            long moved = addFixed(position, packLong(cosScaled(angle, speed), -sinScaled(angle, speed)));
            ballX[i] = (int) (moved >> 32);
            ballY[i] = fromFixedPoint((int) moved);
            age = (age << 7) / 8;
            ballWidth[i] = (byte) max(0, 22 - sinScaled(age, 15));
            ballShadow[i] = ballFlags[i] != 0 ? (byte) (22 - sinScaled(age, 29)) : ballWidth[i];
            if (ballFlags[i] == 0 && ballY[i] <= 80) {
              ballWidth[i] = 0;
            }
            // max(0, 7) is 7, so a ball whose radius shrinks to 7 or less is removed.
            if (ballWidth[i] <= max(0, 7)) {
              ballWidth[i] = 0;
            }
          }
        }
      }

    }
    // Resetting the seed every frame gives each note the same random divisors each time, so its
    // wobble stays smooth; the order of the nextRandom calls must not change.
    EffectPool.setSeed(555);
    for (int slot = 8; slot >= 0; slot--) {
      if (figureStart[slot] < 0) {
        continue;
      }
      int age = elapsedTime - figureStart[slot];
      // A note becomes type 1 once it is 5 ticks past heights, and type 2 once it is 10 ticks past
      // heights + colors.
      if (age - figureRise[slot] - 10 > figureFall[slot]) {
        figureState[slot] = 2;
      } else if (age - 5 > figureRise[slot]) {
        figureState[slot] = 1;
      }
      age <<= 7;
      int swayX = sinScaled(age / (3 + EffectPool.nextRandom(4)), 1);
      int swayY = sinScaled(age / (3 + EffectPool.nextRandom(8)), 1);
      // Column centre: figureLane 1 gives 25, and figureLane 2 gives 51.
      figureX[slot] = (12 + (26 * (figureLane[slot] - 1) + 13)) + swayX;
      if (!isAirborne(slot)) {
        continue;
      }
      figureY[slot] = (figureState[slot] <= 0 ? 115 : 92) - figureSize[slot] + swayY;
    }

    boolean aimReady = elapsedTime - aimStartTick > 10;
    if (patternDone) {
      boolean allFree = true;
      for (int slot = 8; slot >= 0; slot--) {
        if (figureStart[slot] >= 0) {
          allFree = false;
        }
      }

      // A free slot has figureStart < 0; the game-over state ends only after every slot is free.
      if (allFree) {
        patternDone = false;
        pauseLength = stageData[0][0];
        // min caps the string index at 148.
        setStatusText(lookupString(142 + min(6, stageData[0][1] - 1 + randomBelow(7))));
        roundStarted = false;
        lastSpawnTick = elapsedTime;
      }
    }
    for (int ball = 1; ball >= 0; ball--) {
      if (ballWidth[ball] <= 0) {
        continue;
      }
      for (int slot = 8; slot >= 0; slot--) {
        if (ballTimer[ball] > 0) {
          int pointGap = ballWidth[ball] / 3;
          int halfGap = pointGap >> 1;
          if (!isAirborne(slot)) {
            continue;
          }
          int ballPosY = ballY[ball];
          boolean hit = false;
          int firstX = fromFixedPoint(ballX[ball]) - (ballWidth[ball] >> 1) + halfGap;
          // Three points across the ball's width are tested, and the first hit makes the rest skip
          // the distance check.
          for (int point = 2; point >= 0; point--) {
            int pointX = firstX + pointGap * (2 - point);
            if (!hit) {
              int noteY = figureY[slot];
              int noteSize = figureSize[slot];
              int noteState = figureState[slot];
              int halfSize = noteSize >> 1;
              // A note within half its tier of y 115 is treated as type 0 for matching.
              if (noteState > 0 && noteY < 115 + halfSize && noteY > 115 - halfSize) {
                noteState = 0;
              }
              if (ballFlags[ball] == noteState) {
                int dx = pointX - figureX[slot] << 12;
                int dy = ballPosY - noteY << 12;
                int reach = halfGap + noteSize << 12;
                // Digit-by-digit integer square root; it starts at bit 2^42, so the squared value
                // must stay below about 2^44.
                long rest = (long) (fixedMul(dx, dx) + fixedMul(dy, dy)) << 12;
                // integer square root of the squared distance
                long root = 0L;
                for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
                  long trial = root + bit;
                  root >>= 1;
                  if (trial <= rest) {
                    rest -= trial;
                    root += bit;
                  }
                }
                hit = (int) root <= reach;
              }
            }
          }

          if (hit) {
            EffectPool.spawnBurst(toFixedPoint(figureX[slot]), toFixedPoint(figureY[slot]), 10, figureStyles[slot] % EffectTable.palette.length, 0);
            // Above a combo of 3, hitting a note of another level kills the player; invincibility
            // does not protect against this while patternDone is set.
            if (challengeKind > 3 && (!invincible || patternDone) && figureStyles[slot] != selectedTarget) {
              dying = true;
              setStatusText(lookupString(23));
            }
            if (!dying && !hasSpecialStatus()) {
              if (activeChallenge != 0 && !partyMode) {
                score++;
              } else {
                int difficultyLevel;
                if (partyMode) {
                  difficultyLevel = partyLevel;
                } else {
                  difficultyLevel = difficulty;
                }
                // Points per hit are 20, 30 or 40 by difficulty, multiplied by the note's pointValues
                // weight.
                int pointsPerHit = 20;
                if (difficultyLevel == 0) {
                  pointsPerHit = 20;
                } else if (difficultyLevel == 1) {
                  pointsPerHit = 30;
                } else {
                  pointsPerHit = 40;
                }
                pointsPerHit *= pointValues[slot];
                score += pointsPerHit;
                int labelY = figureState[slot] == 0 ? 115 : 70;
                int labelEndY = figureState[slot] != 0 ? 25 : 70;
                EffectPool.spawnScoreLabel(12 + (26 * (figureLane[slot] - 1) + 13), labelY, labelEndY, pointsPerHit);
              }
            }
            clearJumper(slot);
          }
        } else if (!paused && (isTapPressed(false) || isAltTapPressed(false)) && aimReady) {
          ballFlags[ball] = isTapPressed(false) ? 0 : (byte) 1;
          updateAngle(ball);
          spawnDrop();
          aimStartTick = elapsedTime;
          ballTimer[ball] = elapsedTime;
          clearHeldKeys();
          heldActions = 0L;
        }
      }
    }

    if (elapsedTime - lastSpawnTick > pauseLength && !patternDone) {
      spawnJumper();
    }
    for (int slot = 8; slot >= 0; slot--) {
      // A note expires 15 ticks after heights + colors; a miss kills unless invincible, except
      // that above a combo of 3 notes of another level are simply removed.
      if (figureStart[slot] >= 0 && elapsedTime - figureStart[slot] > figureRise[slot] + figureFall[slot] + 15) {
        if (challengeKind > 3 && figureStyles[slot] != selectedTarget) {
          clearJumper(slot);
        } else {
          clearJumper(slot);
          if (!invincible) {
            dying = true;
            setStatusText(lookupString(23));
          }
        }
      }
    }

  }

    // Starts a new jumper in a free slot, using the current step's settings
    private static void spawnJumper() {
        if (!hasSpecialStatus() && !sequenceFinished) {
            updatePatterns(true, false);
            if (sequenceFinished) {
                return;
            }
            if (activeMask == 0) {
                patternDone = true;
                return;
            }
            patternDone = false;
            int tries = 0;
            // Searches the 9 jumper slots from the top down. A slot is free while its figureStart is
            // negative, and -1 means nothing is spawned.
            int slot = 8;
            int index;
            while (true) {
                if (slot < 0) {
                    index = -1;
                    break;
                }
                if (figureStart[slot] < 0) {
                    index = slot;
                    break;
                }
                slot--;
            }
            if (index >= 0) {
                int matchedTime = 0;
                int laneBusy = 0;
                int joinGroup = 0;
                // Keeps bits of the step value as a size. For example, 10 >> 1 = 5, 5 << 3 = 40,
                // and 40 >> 4 = 2. The byte is sign-extended first, so a negative value stays
                // negative.
                figureSize[index] = (byte) (stageData[1][0] >> 1 << 3 >> 4);
                figureLane[index] = stageData[1][1];
                if (figureLane[index] == 0) {
                    figureLane[index] = 1;
                    int spare = 0;
                    // The min keeps the start lane within 1..4, the range the wrap below relies
                    // on.
                    int lane = min(4, 1 + randomBelow(4));
                    int laneFree;
                    do {
                        laneFree = 1;
                        for (int j = 0; j < 9; j++) {
                            if (figureStart[j] >= 0 && lane == figureLane[j]) {
                                laneFree = 0;
                            }
                        }
                        if (laneFree != 0) {
                            figureLane[index] = (byte) lane;
                            break;
                        }
                        lane++;
                        tries++;
                        if (lane > 4) {
                            lane = 1;
                        }
                    } while (tries < 4);
                    int attempts = 0;
                    if (laneFree == 0) {
                        // No free lane: share a busy one, matching a group already in the air if possible
                        search: while (true) {
                            laneBusy = 0;
                            int j = 0;
                            while (true) {
                                if (j < 9) {
                                    // A slot only counts here if it is in use, still inside its
                                    // airtime window, and in the lane under test.
                                    if (figureStart[j] < 0 || elapsedTime - figureStart[j] - 5 >= figureFall[j] + figureRise[j] + 5
                                            || figureLane[index] != figureLane[j]) {
                                        j++;
                                        continue;
                                    }
                                    laneBusy = 1;
                                    if (figureState[j] <= 0) {
                                        j++;
                                        continue;
                                    }
                                    int allActive = 1;
                                    for (int m = 0; m < 9; m++) {
                                        if (figureStart[m] >= 0 && figureLane[index] == figureLane[m] && figureState[m] == 0) {
                                            allActive = 0;
                                        }
                                    }
                                    if (allActive == 0) {
                                        j++;
                                        continue;
                                    }
                                    joinGroup = 1;
                                    matchedTime = figureFall[j];
                                    // Setting attempts to 3 makes the increment below reach 4,
                                    // which ends the whole search with joinGroup set.
                                    attempts = 3;
                                }
                                attempts++;
                                if (laneBusy != 0 && attempts < 4 && joinGroup == 0) {
                                    figureLane[index]++;
                                    if (figureLane[index] > 4) {
                                        figureLane[index] = 1;
                                    }
                                }
                                // Each pass of the outer loop tests one lane. Once four attempts
                                // are used, the jumper keeps whatever lane it reached, busy or
                                // not.
                                if (laneBusy != 0 && attempts < 4) {
                                    break;
                                }
                                break search;
                            }
                        }
                    }
                }
                pauseLength = stageData[1][2];
                // A jumper that joins a group rises for as long as the matched jumper falls, so
                // the two move together.
                figureRise[index] = laneBusy != 0 && joinGroup != 0 ? matchedTime : (int) stageData[1][3];
                figureFall[index] = stageData[1][4];
                pointValues[index] = stageData[1][5];
                // For easy early rounds, times are raised by half, so 12 becomes 18. Values of 1
                // or less are left unchanged.
                if (difficulty == 0 && roundNumber < 10 && !partyMode) {
                    if (pauseLength > 1) {
                        pauseLength += pauseLength / 2;
                    }
                    if (figureRise[index] > 1) {
                        figureRise[index] += figureRise[index] / 2;
                    }
                    if (figureFall[index] > 1) {
                        figureFall[index] += figureFall[index] / 2;
                    }
                }
                figureStyles[index] = stageData[1][6];
                figureState[index] = 0;
                // Setting a non-negative spawn tick claims the slot.
                figureStart[index] = elapsedTime;
                lastSpawnTick = elapsedTime;
            }
            return;
        }
    }

    private static void clearJumper(int index) {
        // A large negative tick marks the slot free, and it keeps age-based checks such as
        // isAirborne from matching.
        figureStart[index] = -10000;
        figureState[index] = 0;
    }

    private static void spawnDrop() {
        // There are two drop slots. A slot is free while its ballWidth is 0, and resetDrop sets it
        // to 22 to claim it.
        int slot = 1;
        int index;
        while (true) {
            if (slot < 0) {
                index = -1;
                break;
            }
            if (ballWidth[slot] == 0) {
                index = slot;
                break;
            }
            slot--;
        }
        if (index >= 0) {
            activeBall = index;
            resetDrop(index);
        }
    }

    private static void resetDrop(int index) {
        ballFlags[index] = 0;
        ballX[index] = dropSpawnX;
        ballWidth[index] = 22;
        ballShadow[index] = 22;
        ballY[index] = screenHeight + 22;
        ballAngle[index] = 0;
        ballTimer[index] = -10000;
        ballVelocity = 0;
    }

    // Draws a jumper above the ground line (y 115) and its shadow below it
    private static void drawJumper(Graphics graphics, int elapsed, int duration, int index, int kind) {
        // The figure is clipped to the area above the ground line at y 115 and its shadow to the
        // area below it. The full clip is restored at the end.
        setClip(graphics, 0, 0, screenWidth, 115);
        int single = kind == 1 ? 1 : 0;
        int ten = kind == 10 ? 1 : 0;
        int twenty = kind == 20 ? 1 : 0;
        int height = figureSize[index] << 1;
        int amplitude = kind < 0 ? height + 23
                : kind == 0 ? height : ten == 0 && twenty == 0 ? single != 0 ? 23 + figureSize[index] : 92 + figureSize[index] : (int) figureSize[index];
        // Phase runs from 0 to 128 over the duration. For example, elapsed 5 of 20 gives 32. The
        // duration must not be 0.
        int phase = (elapsed << 7) / duration;
        figureY[index] = kind < 0 ? height + 115 - sinScaled(phase, amplitude)
                : kind == 0 ? amplitude + 115 - sinScaled(phase, amplitude)
                : ten != 0 ? 115 + sinScaled(phase, amplitude)
                : twenty != 0 ? 92 + sinScaled(phase, amplitude) : single != 0 ? 115 - sinScaled(phase, amplitude) + figureSize[index] : 92 - sinScaled(phase, amplitude) + figureSize[index];
        drawFigure(graphics, figureStyles[index], figureX[index], figureY[index], index, height);
        int shadowBase = ten == 0 && single == 0 ? height : (int) figureSize[index];
        int shadowOffset;
        if (kind > 0 && ten == 0 && single == 0) {
            shadowOffset = shadowBase;
        } else {
            shadowOffset = sinScaled(phase, shadowBase);
        }
        setClip(graphics, 0, 115, screenWidth, screenHeight - 115);
        drawSpriteFrame(graphics, (height == sizeSteps[0] ? 0 : height == sizeSteps[1] ? 1 : 2) + 289, figureX[index],
                single != 0 ? 115 - shadowBase + shadowOffset : ten != 0 ? 115 - shadowOffset : 115 - (shadowBase - shadowOffset), 0, height, false);
        setClip(graphics, 0, 0, screenWidth, screenHeight);
    }

    private static int styleFlag(int index) {
        // Field 2 values 0, 4 and 5 give 1, and every other value gives 0.
        switch (packedField(index, 2)) {
            case 0:
            case 4:
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    private static int sideOf(int index) {
        // Field 3 value 1 gives 1, value 2 gives -1, and any other value gives 0.
        switch (packedField(index, 3)) {
            case 1:
                return 1;
            case 2:
                return -1;
            default:
                return 0;
        }
    }

    private static void drawCrowd(boolean intro) {
        // The seed is reset before each pass, so the same Fx.nextInt calls come in the same order
        // every frame.
        EffectPool.setSeed(555);
        int elapsed = pauseStartTick > 0 ? 0 : clock.now();
        int introElapsed = gameClock.now();
        for (int n = 3; n >= 0; n--) {
            int sizeIndex = 1 + EffectPool.nextRandom(2);
            // Crowd x positions are 25, 51, 77 and 103 for n = 0..3.
            int x = 12 + (n * 26 + 13);
            if (intro) {
                // Intro figures are drawn only for the first 1024 units of the intro clock.
                if (introElapsed < 1024) {
                    setClip(screenGraphics, 0, 0, screenWidth, 115);
                    int lift = sinScaled(introElapsed >> 3, 9 * (sizeSteps[sizeIndex] >> 3));
                    // The index -n % 3 - 1 is always negative (-1, -2, -3, -1), so drawFigure uses
                    // idle frames and never reads jumper arrays.
                    drawFigure(screenGraphics, n, x, lift + 115, -n % 3 - 1, sizeSteps[sizeIndex]);
                    setClip(screenGraphics, 0, 115, screenWidth, screenHeight - 115);
                    int shadowSize = sizeSteps[sizeIndex] << 1;
                    int shadowType = sizeSteps[sizeIndex] == sizeSteps[0] ? 0 : sizeSteps[sizeIndex] == sizeSteps[1] ? 1 : 2;
                    drawSpriteFrame(screenGraphics, shadowType + 289, x - (sizeIndex >> 1), 115 - lift, sizeIndex, shadowSize, false);
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
            } else {
                int lift = sinScaled((elapsed << 7) / (n * 48 + EffectPool.nextRandom(512)), 1);
                int shadowSize = sizeSteps[sizeIndex] << 1;
                int shadowType = sizeSteps[sizeIndex] == sizeSteps[0] ? 0 : sizeSteps[sizeIndex] == sizeSteps[1] ? 1 : 2;
                drawSpriteFrame(screenGraphics, shadowType + 289, x - (sizeIndex >> 1), 114 - (lift >> 1), 0, shadowSize, false);
                drawFigure(screenGraphics, n, x, lift + 115, -n % 3 - 1, sizeSteps[sizeIndex]);
            }
        }
    }

    // Draws a figure; while flashing, also a swaying line below it and a colored marker
    private static void drawFigure(Graphics graphics, int colorIndex, int x, int y, int index, int size) {
        if (gamePhase > 0) {
            saveClip(graphics);
        }
        setClip(graphics, 0, 0, screenWidth, 115);
        EffectPool.setSeed(555);
        if (gamePhase > 0 && index >= 0) {
            int lineColor = 0;
            graphics.setColor(lineColor);
            int lifted = 0;
            if (figureState[index] == 2) {
                lifted = 1;
            }
            int fromX = x;
            int fromY = y;
            int toX = fromX;
            int toY = fromY + 6;
            int wave = elapsedTime >> 1;
            // Five segments of 6 pixels each. Only the first one sways at its end.
            for (int segment = 4; segment >= 0; segment--) {
                // Masking with 0x1ff keeps the phase in 0..511 as the tick grows.
                int sway = sinScaled((wave + (4 - segment)) * 48 & 0x1ff, 2);
                int endX = 4 - segment == 0 ? toX + sway : toX;
                int offset = 0;
                if (lifted != 0) {
                    // A lifted jumper's line is shifted by about 1.19 times its gap to the ground.
                    // For example, a gap of 20 gives 20 * 38 >> 5 = 23.
                    offset = (115 - (y + size)) * 38 >> 5;
                }
                drawLine(graphics, fromX + 1, fromY + offset, endX + 1, toY + offset);
                fromX = endX;
                fromY = toY;
                toX = x + sway;
                toY += 6;
            }
        }
        int drawX = x + sinScaled((elapsedTime >> 1) * 48 & 0x1ff, 1);
        drawSprite(graphics, 286 + (size == sizeSteps[0] ? 0 : size == sizeSteps[1] ? 1 : 2), drawX, y, index < 0 ? idleFrame(index + 1) : (int) figureStyles[index]);
        if (gamePhase > 0) {
            int markerColor = EffectTable.palette[colorIndex % EffectTable.palette.length];
            graphics.setColor(markerColor);
            fillRect(graphics, drawX - 1 + 1, y - 1, 3, 3);
        }
        // saveClip and restoreClip are only paired while gamePhase is above 0. Without the
        // flash, only the clip is reset.
        if (gamePhase == 0) {
            setClip(graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        restoreClip(graphics);
    }

    private static boolean isAirborne(int index) {
        int age = elapsedTime - figureStart[index];
        int fallStart = figureRise[index] + 10;
        // A jumper is airborne from tick 5 to rise + 5 after its spawn, and again from rise + 10
        // to rise + 10 + fall. With rise 12 and fall 8, that is ticks 5..17 and 22..30, with a
        // pause between.
        if (age >= 5 && age <= figureRise[index] + 5 || age >= fallStart && age <= fallStart + figureFall[index]) {
            return true;
        }
        return false;
    }

    // Moves shots, reads input, resolves arriving shots and spawns new ones
    private static void updateShots(boolean moveOnly) {
        for (int i = 6; i >= 0; i--) {
            if (shotScale[i] > 0) {
                int age;
                // Shot slots 0..6 keep their start tick in figureStart, the same array the jumper
                // slots use. The shot launches 10 ticks after that tick.
                if ((age = elapsedTime - figureStart[i]) == 10) {
                    shotLaunchTick[i] = elapsedTime;
                    int tx = targetX(i);
                    int ty = targetY(i);
                    long target = packLong(toFixedPoint(tx), toFixedPoint(ty));
                    // The angle is taken once, at launch, from a fixed side origin to the target.
                    // After arrival the shot keeps moving along this angle.
                    int angle = getAngle(subtractFixed(shotFromLeft[i] ? -237494510616576L : 3588805954043904L, target));
                    shotAngle[i] = angle;
                } else if (age > 10) {
                    int flight = elapsedTime - shotLaunchTick[i];
                    int duration = shotDuration[i];
                    int progress = (flight << 7) / duration;
                    // The drawn scale shrinks from 17 as the shot flies. Reaching exactly 3 frees
                    // the slot.
                    shotScale[i] = (byte) (17 - sinScaled(progress >> 1, 14));
                    if (shotScale[i] == 3) {
                        shotScale[i] = 0;
                    }
                    if (flight < duration) {
                        int tx = targetX(i);
                        int ty = targetY(i);
                        shotX[i] = shotFromLeft[i] ? -9 + sinScaled(progress, tx - -9) : 136 + sinScaled(progress, tx - 136);
                        shotY[i] = 160 + sinScaled(progress, ty - 160);
                        AppTHQplay.shotArcY[i] = 160 + sinScaled(progress, -27);
                    } else {
                        // vec packs x into the high 32 bits and y into the low 32 bits. This is
                        // why x is read with >> 32 and y with a plain int cast.
                        long position = packLong(toFixedPoint(shotX[i]), toFixedPoint(shotY[i]));
                        long arcPosition = packLong(toFixedPoint(shotX[i]), toFixedPoint(AppTHQplay.shotArcY[i]));
                        int speed = !shotFromLeft[i] && shotTarget[i] != 1 ? -3000 : -8000;
                        long step = packLong(cosScaled(shotAngle[i], speed), -sinScaled(shotAngle[i], 3000));
                        long moved = addFixed(position, step);
                        long arcMoved = addFixed(arcPosition, step);
                        AppTHQplay.shotArcY[i] = fromFixedPoint((int) arcMoved);
                        shotX[i] = fromFixedPoint((int) (moved >> 32));
                        shotY[i] = fromFixedPoint((int) moved);
                    }
                }
            }
        }
        if (moveOnly) {
            return;
        }
        int directions = directionMask(false);
        int cooling;
        // Firing counts only once 16 ticks have passed since the last fire, and it comes from
        // action 8, key 53 or the pointer. A fire sets fireState to -1, restarts the cooldown and
        // drops buffered keys.
        if ((fireState = (cooling = elapsedTime - lastFireTick < 16 ? 1 : 0) == 0 ? (!isActionDown(Canvas.FIRE) && !isKeyDown(Canvas.KEY_NUM5) ? 0 : 1) == 0 && !isPointerDown(false) ? 0 : -1 : 0) < 0) {
            lastFireTick = elapsedTime;
            clearHeldKeys();
            heldActions = 0L;
        }
        int keyDir = dirX(directions);
        // Direction is forced to 0 while firing or cooling down. Because of this, a lane 1 or 3
        // shot cannot be caught during that time.
        movingLane = fireState >= 0 && cooling == 0 ? keyDir : 0;
        if (keyDir != 0) {
            selectedLane = keyDir;
        }
        // A new press is detected against previousLane, which is saved at the end of this method.
        if (movingLane != 0 && previousLane == 0) {
            moveTick = elapsedTime;
        }
        // When a pattern has ended and no shot is in flight, the next pattern's delay and message
        // are set between 11 and 20 ticks after the last spawn. If more than 20 ticks have passed,
        // the wait starts over.
        if (patternDone) {
            int idle = 1;
            for (int j = 6; j >= 0; j--) {
                if (shotScale[j] > 0) {
                    idle = 0;
                }
            }
            if (idle != 0) {
                if (elapsedTime - lastSpawnTick > 20) {
                    lastSpawnTick = elapsedTime;
                } else if (elapsedTime - lastSpawnTick > 10) {
                    pauseLength = stageData[0][0];
                    // Text index 142 + min(6, ...) stays at 148 or below.
                    setStatusText(lookupString(142 + min(6, stageData[0][1] - 1 + randomBelow(7))));
                    lastSpawnTick = elapsedTime;
                    patternDone = false;
                }
            }
        }
        int advanced = challengeKind > 3 ? 1 : 0;
        for (int j = 6; j >= 0; j--) {
            if (shotScale[j] > 0) {
                int flight;
                if ((flight = elapsedTime - shotLaunchTick[j]) == shotDuration[j]) {
                    // Lane 1 is caught by pressing left (direction < 0) and lane 3 by pressing
                    // right. Lane 4 needs playerY below 59. Every other lane needs no direction
                    // and playerY above 59, so an playerY of exactly 59 catches only lanes 1 and
                    // 3.
                    int caught = shotTarget[j] == 1 ? movingLane < 0 ? 1 : 0
                            : shotTarget[j] == 3 ? movingLane > 0 ? 1 : 0
                            : shotTarget[j] == 4 ? playerY < 59 ? 1 : 0 : movingLane == 0 && playerY > 59 ? 1 : 0;
                    int kind = shotIsBomb[j] ? EffectTable.brightOuterColors.length - 1 : shotTarget[j] - 1;
                    // A shot fails the round when a normal shot is missed, a bomb is caught, or,
                    // after stage 3, a kind other than selectedTarget is caught. Practice mode
                    // never fails.
                    if ((caught == 0 && !shotIsBomb[j] || caught != 0 && shotIsBomb[j] || caught != 0 && advanced != 0 && selectedTarget != kind) && !invincible) {
                        // After stage 3, missing a shot whose kind is not the selected one does
                        // not fail the round.
                        if (advanced == 0 || caught != 0 || selectedTarget == kind) {
                            dying = true;
                            setStatusText(lookupString(23));
                            if (shotIsBomb[j] || caught != 0 && advanced != 0 && selectedTarget != kind) {
                                EffectPool.spawnBurst(toFixedPoint(shotX[j]), toFixedPoint(shotY[j]), 10, shotTarget[j] - 1, shotIsBomb[j] ? 2000 : 1);
                                shotScale[j] = 0;
                            }
                        }
                    } else if (!shotIsBomb[j]) {
                        if (!dying && !hasSpecialStatus()) {
                            if (activeChallenge != 0 && !partyMode) {
                                score++;
                            } else {
                                int level = partyMode ? partyLevel : difficulty;
                                // Points are the step value times 10, 15 or 20 for each level. For
                                // example, 3 at level 1 gives 45.
                                int points = pointValues[j] * (level == 0 ? 10 : level == 1 ? 15 : 20);
                                score += points;
                                EffectPool.spawnScoreLabel(targetX(j), targetY(j), targetY(j) - 26, points);
                            }
                        }
                        EffectPool.spawnBurst(toFixedPoint(shotX[j]), toFixedPoint(shotY[j]), 10, shotTarget[j] - 1, 1);
                        shotScale[j] = 0;
                    }
                } else if (flight >= shotDuration[j] + 10 && shotLaunchTick[j] > 0) {
                    shotScale[j] = 0;
                }
            }
        }
        if (elapsedTime - lastSpawnTick > pauseLength && !dying && !patternDone && (!hasSpecialStatus() && !sequenceFinished)) {
            updatePatterns(true, false);
            if (!sequenceFinished) {
                if (activeMask != 0) {
                    patternDone = false;
                    int slot = 6;
                    int index;
                    while (true) {
                        if (slot < 0) {
                            index = -1;
                            break;
                        }
                        if (shotScale[slot] == 0) {
                            index = slot;
                            break;
                        }
                        slot--;
                    }
                    if (index >= 0) {
                        clearShot(index);
                        // Lanes are bits 1..4 of activeMask. When several bits are set, the highest
                        // lane's settings are the ones that are kept.
                        for (int lane = 1; lane < 5; lane++) {
                            if ((activeMask & 1 << lane) != 0) {
                                shotTarget[index] = (byte) lane;
                                shotFromLeft[index] = stageData[lane][0] == 0;
                                shotDuration[index] = 8 + 1 * stageData[lane][1];
                                pauseLength = stageData[lane][2];
                                shotIsBomb[index] = stageData[lane][4] != 0;
                                pointValues[index] = stageData[lane][5];
                            }
                        }
                        figureStart[index] = elapsedTime;
                        shotScale[index] = 17;
                        shotX[index] = shotFromLeft[index] ? -9 : 136;
                        shotY[index] = 160;
                        lastSpawnTick = elapsedTime;
                        if (difficulty == 0 && roundNumber < 6 && !partyMode) {
                            if (shotDuration[index] > 1) {
                                // On the easiest difficulty, in early rounds outside challenge
                                // mode, flight time and spawn delay grow by half. For example, 20
                                // becomes 30.
                                shotDuration[index] += shotDuration[index] >> 1;
                            }
                            if (pauseLength > 1) {
                                pauseLength += pauseLength >> 1;
                            }
                        }
                        if (lapCount > 0) {
                            // Each point of lapCount cuts 1/20 of the value. With a bonus of 5,
                            // a duration of 40 becomes 40 - 200/20 = 30; a flight lasts at least a tick.
                            shotDuration[index] = max(1, shotDuration[index] - lapCount * shotDuration[index] / 20);
                            pauseLength -= lapCount * pauseLength / 20;
                        }
                    }
                } else {
                    patternDone = true;
                }
            }
        }
        previousLane = movingLane;
    }

    private static int facingFrame(int frame) {
        if (selectedLane > 0) {
            return frame;
        }
        // Facing right uses the base frame, and the other direction uses the frame 5 places later.
        return frame + 5;
    }

    private static void drawIcon(Graphics graphics, int x, int y, int frame) {
        drawIcons(graphics, 154, x, y, frame, false);
    }

    private static void clearShot(int index) {
        shotArcY[index] = 160;
        shotAngle[index] = 0;
        pointValues[index] = 0;
        shotX[index] = 0;
        shotY[index] = 0;
        shotScale[index] = 0;
        shotDuration[index] = 0;
        figureStart[index] = -10000;
        shotLaunchTick[index] = -10000;
        shotTarget[index] = 0;
        shotIsBomb[index] = false;
        shotFromLeft[index] = true;
    }

    private static int targetX(int index) {
        // Target x is 34 for lane 1, 94 for lane 3 and 64 for the others.
        return (shotTarget[index] == 1 ? -30 : shotTarget[index] == 3 ? 30 : 0) + 64;
    }

    private static int targetY(int index) {
        // Target y is 82 for lanes 1 and 3, 76 for lane 2 and 54 for lane 4.
        return 75 + (shotTarget[index] == 4 ? -21 : 1) + (shotTarget[index] % 2 == 0 ? 0 : 6);
    }

    // Stores the entered name, or the default one when it is empty or blank
    private static void storePlayerName() {
        String name = getInputText(true);
        int blank = 1;
        if (name != null) {
            for (int c = 0; c < name.length(); c++) {
                if (name.charAt(c) != ' ') {
                    blank = 0;
                    break;
                }
            }
        }
        // A null, empty or all-space name falls back to text 252.
        if (blank != 0 || name == null || name.length() == 0) {
            name = lookupString(252);
        }
        playerNames[currentSlot()] = name;
    }

    private static boolean isSpecialPart() {
        int index;
        // True only for part ids 7, 8 and 14.
        if ((index = outfitPart - 1) != 6 && index != 7 && index != 13) {
            return false;
        }
        return true;
    }

    private static boolean isPartAllowed() {
        if (partBlocked && outfitPart == 10) {
            return false;
        }
        return true;
    }

    private static boolean isVariantUnlocked() {
        if (currentScreen != 19 && outfitPart != 0) {
            // Ids above 16 all share table row 15. Mode 19 and screen 0 are always unlocked.
            if (unlockedVariants[min(15, outfitPart - 1)][outfitVariant] != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Reads the 3-bit field number "field" of the packed setting
    private static int packedField(int index, int field) {
        // Field f takes bits 3f..3f+2, so the value is 0..7. Field 2 gives (settings & 0x1C0) >>
        // 6.
        return (int) ((packedAvatars[index] & 7L << field * 3) >> field * 3);
    }

	/**
	 * Values above 7 would spill into the next part, since 16 parts fill the low 48 bits. Bits are
	 * only OR-ed in, so the slot must be cleared first. Example: part 5 with value 3 sets 3 << 15.
	 */
	private static void packSlot(int slot, int index, int value)
	{
		// every part takes three bits of the slot
		packedAvatars[slot] |= (long)value << index * 3;
	}

	private static void packAvatarParts()
	{
		// Cleared first because packSlot only sets bits and would otherwise merge with the old
		// state.
		packedAvatars[currentSlot()] = 0L;
		for (int i = 0; i < 16; i++)
			packSlot(currentSlot(), i, avatarParts[i]);
	}

	private static void initRound(boolean interactive)
	{
		resetRequested = true;
		playTrack(0);
		drawScene(0, 0, interactive, 0);
		outfitPart = 0;
		EffectPool.initPool();
		for (int i = 0; i < 16; i++)
			avatarParts[i] = (byte)packedField(currentSlot(), i);
	}

	private static void drawScene(int y, int flashOffset, boolean showGrid, int gridY)
	{
		if (offscreenGraphics != null && offscreenGraphics.getClipWidth() != 128)
			createOffscreen(128, 160);

		beginOffscreenDraw(0, 0);
		pushClip(8388768L, 0, 0);
		drawBackground();

		if (showGrid && currentScreen != 10)
			drawLayers(screenGraphics, 0, gridY, 12666434084405374L);

		popClip();
		endOffscreenDraw(0, 0);
	}

	/**
	 * Normal play always uses slot 0. Hard mode uses partyTurn + 1, so its slots start at 1 and
	 * never overwrite slot 0.
	 */
	private static int currentSlot()
	{
		if (partyMode)
			return partyTurn + 1;
		return 0;
	}

	private static void loadAvatarParts()
	{
		for (int i = 0; i < 16; i++)
			avatarParts[i] = (byte)packedField(0, i);
	}

	/**
	 * The next slot starts empty, with every part and the edit position back at zero.
	 */
	private static void advanceSlot()
	{
		partyTurn++;
		for (int i = 0; i < 16; i++)
			avatarParts[i] = 0;
		outfitPart = 0;
	}

	/**
	 * The case is the part being edited (outfitPart - 1). A second or third rectangle the case does
	 * not set is cleared, as drawFrame draws every nonzero one.
	 */
	private static void selectHighlightRects()
	{
		highlightRect2 = highlightRect3 = 0L;
		switch (outfitPart - 1)
		{
			case 0:
				highlightRect1 = 8725848836210752L;
				return;
			case 1:
			case 2:
			case 8:
			case 9:
			case 11:
				highlightRect1 = 10696109246906404L;
				return;
			case 3:
				highlightRect1 = 13229448461811748L;
				return;
			case 4:
			case 10:
				highlightRect1 = 10696272455925800L;
				return;
			case 5:
				highlightRect1 = 13229448461811748L;
				highlightRect2 = 10696272455925800L;
				return;
			case 6:
			case 7:
				highlightRect1 = 9289125205573673L;
				highlightRect2 = 17170424553537577L;
				return;
			case 12:
				highlightRect1 = 15481252569743386L;
				highlightRect2 = 14073959290634265L;
				highlightRect3 = 18577627636760592L;
				return;
			case 13:
				highlightRect1 = 8726085058363439L;
				highlightRect2 = 16325909429551151L;
				return;
			case 14:
				highlightRect1 = 8725848836210752L;
				return;
			case 15:
				highlightRect1 = 13229448461811748L;
				break;
			default:
				break;
		}
	}

	/**
	 * Order of precedence: a saved slot when fromSlot is set, then table column 3 + difficulty * 4 +
	 * mode while animating (difficulty 1 and mode 2 give column 9), then the live outfitVariant for
	 * the part under edit in state 37, and otherwise the buffer.
	 */
	private static int avatarPartValue(boolean fromSlot, int slot, boolean live, boolean animating,
		int part)
	{
		if (fromSlot)
			return packedField(slot, part);

		if (animating)
			return tableValue(11, part, 3 + (difficulty << 2) + gameMode);

		if (outfitPart - 1 == part && live && currentScreen == 37)
			return outfitVariant;

		return avatarParts[part];
	}

	/**
	 * Sprite numbers are a base plus a grid index: the first part times its partner's row count,
	 * plus the partner's value. With tableValue(11, 5, 1) at 4, part 3 at 2 and part 5 at 1, the
	 * result is 43 + 8 + 1 = 52. collectOffsets builds the same indices.
	 */
	private static void drawAvatar(Graphics g, long trackData, boolean staticMenu,
		boolean showEffect, boolean transition, int x, int y, boolean clampView)
	{
		boolean preview = partyMode && showEffect;
		int slot = !preview && partyMode ? currentSlot() : currentSlot();
		boolean live = preview ? true : isVariantUnlocked();
		int state = currentScreen;
		if (preview && (state == 79 || state == 80))
			slot = findMatchIndex();

		boolean fromSlot = partyMode && state != 37;

		if (!staticMenu && !preview && partyMode && state != 37 && state != 24 && state != 38
			|| state == 20 || state == 21 || state == 7)
		{
			drawLayers(g, x, y, trackData);
		}
		else if (!staticMenu)
		{
			int baseX = unpackX(trackData) + x + 22;
			int yOffset = computeOffset(trackData, y, false, false) + 126;
			int arrowY = yOffset - 3;
			int leftX = baseX - 13;
			int rightX = baseX + 16;
			drawArrow(g, leftX, arrowY, -40);
			drawArrow(g, rightX, arrowY, 40);
		}

		if (staticMenu && state != 7 && state != 34 && state != 35 && state != 36)
			drawPlayerName(state != 14 && state != 17 ? 0 : -71, 0, false);

		int itemX = unpackX(trackData) + x;
		int itemY = computeOffset(trackData, y, clampView, false);
		int part5 = avatarPartValue(fromSlot, slot, live, transition, 5);
		int part8 = avatarPartValue(fromSlot, slot, live, transition, 8);
		partBlocked = part8 == 0;

		drawFrame(g, avatarPartValue(fromSlot, slot, live, transition, 0) + 15, itemX, itemY);
		drawFrame(g, 146 + avatarPartValue(fromSlot, slot, live, transition, 14), itemX, itemY);
		drawFrame(g, 150 + avatarPartValue(fromSlot, slot, live, transition, 15), itemX, itemY);
		drawFrame(g, 43 + avatarPartValue(fromSlot, slot, live, transition, 3) *
				tableValue(11, 5, 1) + part5, itemX, itemY);
		drawFrame(g, 79 + avatarPartValue(fromSlot, slot, live, transition, 4) *
				tableValue(11, 5, 1) + part5, itemX, itemY);
		drawFrame(g, 142 + avatarPartValue(fromSlot, slot, live, transition, 13), itemX, itemY + 63);
		drawFrame(g, 115 + avatarPartValue(fromSlot, slot, live, transition, 6) *
				tableValue(11, 7, 1) +
				avatarPartValue(fromSlot, slot, live, transition, 7), itemX, itemY + 63);
		drawFrame(g, 137 + avatarPartValue(fromSlot, slot, live, transition, 11), itemX, itemY);
		drawFrame(g, 139 + avatarPartValue(fromSlot, slot, live, transition, 12), itemX, itemY);
		drawFrame(g, 19 + avatarPartValue(fromSlot, slot, live, transition, 2) *
				tableValue(11, 1, 1) +
				avatarPartValue(fromSlot, slot, live, transition, 1), itemX, itemY);
		// Part 8 at zero selects 127. Otherwise the indices start at 128, with one block of part-9
		// rows for each step of part 8 above 1.
		drawFrame(g, 127 + (part8 == 0 ? 0 : 1 +
				(part8 - 1) * tableValue(11, 9, 1) +
				avatarPartValue(fromSlot, slot, live, transition, 9)), itemX, itemY);
		drawFrame(g, 134 + avatarPartValue(fromSlot, slot, live, transition, 10), itemX, itemY);

		if (staticMenu && !live)
			drawLockedNotice();
	}

	/**
	 * Keeps the 126-pixel-tall item's bottom at or above 132 in transitions, or 148 otherwise.
	 * Outside transitions its top stays at 17 or more. Example outside a transition: y 30 gives 30
	 * + 126 - 148 = 8, so the result is 22. The top limit is applied last, so it wins if the two
	 * conflict.
	 */
	private static int computeOffset(long trackData, int y, boolean transition, boolean interactive)
	{
		int yOffset = unpackY(trackData) + y;

		int state = currentScreen;
		// In states 37, 24 and 38 the animated position is returned unclamped unless the call is
		// interactive.
		if (transition && isAnimating() &&
			(state == 37 || state == 24 || state == 38) &&
				!interactive)
			return yOffset;

		// keep the item inside the visible area
		int clamped = yOffset - max(0, yOffset + 126 - (transition ? 132 : 148));
		if (clamped < (transition ? 0 : 17))
			clamped += (transition ? 0 : 17) - clamped;

		return clamped;
	}

	private static void drawPlayerName(int movePhase, int x, boolean singlePlayer)
	{
		pushClip(20829156869865485L, movePhase, 0);
		drawAnchoredText(0, playerNames[currentSlot()], 6);
		popClip();
	}

	private static void drawCircle(Graphics g, long packedInfo, int y)
	{
		int size = unpackWidth(packedInfo);
		int centerX = unpackX(packedInfo) + (size >> 1);
		int centerY = unpackY(packedInfo) + (size >> 1);

		// Halving the tick rate slows the pulse. The two blend weights always sum to 100.
		int phase = clock.now() >> 1;
		int wobble = sinScaled(phase, 5);
		int fade = sinScaled(phase, 50);
		g.setColor(interpolateColor(16777215, fade + 50,
			rgb(215, 220, 225), 50 - fade));
		int diameter = size + wobble;
		fillArc(g, centerX - (diameter >> 1),
			centerY - (diameter >> 1) + y, diameter,
			diameter, 0, 360);
	}

	/**
	 * centerY is a quarter of the height and halfHeight a third, so the glow starts above the top
	 * edge. At 160 pixels high, yOffset is 40 - 53 = -13.
	 */
	private static void drawBackground()
	{
		Graphics g = screenGraphics;
		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 2;
		int halfWidth = screenWidth >> 1;
		int halfHeight = screenHeight / 3;
		int color1 = rgb(215, 220, 225);
		int color2 = rgb(185, 190, 195);

		int xOffset = centerX - halfWidth;
		int yOffset = centerY - halfHeight;
		int width = halfWidth << 1;
		int height = halfHeight << 1;

		// soft glow in 5x5 blocks, shaded toward the bottom edge
		for (int i = 0; i < height; i += 5)
		{
			// Blocks lying wholly above (-5 or less) or below the screen are skipped. Partly
			// visible blocks are still drawn.
			if (yOffset + i <= -5 || yOffset + i >= screenHeight)
				continue;

			for (int j = 0; j < width; j += 5)
			{
				if (xOffset + j <= -5 || xOffset + j >= screenWidth)
					continue;

				// fx and fy run 0..511 across the area and fold at 254, so both peak mid-area and
				// fall to 0 at the edges.
				int fx = (j << 9) / width;
				int fy = (i << 9) / height;
				if (fx > 254)
					fx = 511 - fx;
				if (fy > 254)
					fy = 511 - fy;

				int glow = (integerSqrt(fx * fy) << 8) / 247;
				int color = blendRgb(color1, 16777215,
					clamp(glow * 3 / 2 - 100, 0, 255));

				// The lowest sixth darkens toward color2. Shift binds looser than minus, so the
				// weight is ((i << 8) / height - 212) * 8. That is about 8 at five sixths of the
				// height and clamps to 255 near the bottom.
				if (i > height * 5 / 6)
					color = blendRgb(color, color2,
						clamp((i << 8) / height - 212 << 3, 0, 255));

				g.setColor(color);
				fillRect(g, xOffset + j, yOffset + i, 5, 5);
			}
		}

		// The ground bar covers the lowest 3/7 of the screen. At 160 pixels high it starts at 92
		// and is 68 tall.
		int groundTop = screenHeight - screenHeight * 3 / 7;
		drawGradientBar(screenGraphics, rgb(180, 185, 190), rgb(205, 210, 215),
			0, groundTop, screenWidth, screenHeight - groundTop, 8);
	}

	private static void drawArrow(Graphics g, int midX, int midY, int angle)
	{
		// A nonzero theme darkens the arrow by blending it toward black.
		if (theme == 0)
			g.setColor(15000804);
		else g.setColor(blendRgb(15000804, 0, 64));
		int size = 32;
		int r = 24;

		int leftX = sinScaled(angle - r, size) + midX;
		int leftY = cosScaled(angle - r, size) + midY;
		int rightX = sinScaled(angle + r, size) + midX;
		int rightY = cosScaled(angle + r, size) + midY;
		int backX = sinScaled(angle - 128, 4) + midX;
		int backY = cosScaled(angle - 128, 4) + midY;
		int frontX = sinScaled(angle + 128, 4) + midX;
		int frontY = cosScaled(angle + 128, 4) + midY;
		drawTriangle(g,
			backX, backY,
			leftX, leftY,
			rightX, rightY);
		drawTriangle(g,
			backX, backY,
			frontX, frontY,
			rightX, rightY);
	}

	private static void drawSliderMarks(Graphics g)
	{
		for (int i = 0; i < 2; i++)
		{
			// The second mark sits 76 pixels right of the first (68 + 8). Each mark is shifted
			// left by its sliderOffsets entry.
			int x = screenWidth - sliderOffsets[i] + 34 + i * 68 + i * 8;
			drawFrame(g, 282, x, (screenHeight >> 1) - 11);
			drawFrame(g, 283, x, (screenHeight >> 1) + 11);
		}
	}

	/**
	 * Each shadow colour draws a smaller ellipse, 8 pixels narrower than the last, with height a
	 * third of width: 56x18, then 48x16, then 40x13.
	 */
	private static void drawLayers(Graphics g, int x, int yOffset, long packedInfo)
	{
		int centerX = unpackX(packedInfo) + 22;
		int y = computeOffset(packedInfo, yOffset, true, false) + 126 - 4;
		int w = 56;
		for (int i = 0; i < EffectTable.shadowColors.length; i++)
		{
			int h = w / 3;
			g.setColor(EffectTable.shadowColors[i]);
			fillOval(g, centerX - (w >> 1) + x, y - (h >> 1), w, h);
			w -= 8;
		}
	}

	private static void drawFrame(boolean showEffects, boolean showMenu, int x, int y)
	{
		Graphics g = screenGraphics;

		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSliderMarks(g);

		if (showEffects && isVariantUnlocked())
		{
			selectHighlightRects();

			// Circles move by the item's clamped distance from 14, so they follow the board.
			int lift = 14 - computeOffset(12666434084405374L, y, true, false);

			if (highlightRect1 != 0L)
				drawCircle(g, highlightRect1, -lift);
			if (highlightRect2 != 0L)
				drawCircle(g, highlightRect2, -lift);
			if (highlightRect3 != 0L)
				drawCircle(g, highlightRect3, -lift);
		}

		EffectPool.drawPool();
		drawAvatar(g, 12666434084405374L, true, false, false,
			0, y, true);
		drawSoftkeyBar();

		if (showMenu)
			drawCarousel(0, 0);
	}

	private static void scrollView(boolean drawSelection)
	{
		int currentOffset = computeOffset(12666434084405374L, 0, true, true);
		int yOffset = -listOffset + currentOffset;
		// drawSelection swaps the two ends of the slide between the current offset and -16.
		int y = interpolate(drawSelection ? yOffset : -16,
			drawSelection ? -16 : yOffset);

		drawBaseScreen();
		drawLayers(screenGraphics, 0, y, 12666434084405374L);
		drawAvatar(screenGraphics, 12666434084405374L, true, false, false,
			0, y, true);
	}

	private static void drawBaseScreen()
	{
		screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSliderMarks(screenGraphics);
	}

	private static void drawTitleScreen()
	{
		drawBackground();
		drawSliderMarks(screenGraphics);
		drawLayers(screenGraphics, 0, 0, 23644001125793918L);
		drawAvatar(screenGraphics, 23644001125793918L, true, false, false, 0, 0,
			true);
	}

	private static void drawHelpScreen()
	{
		drawBackground();
		drawSliderMarks(screenGraphics);
		showDialog(lookupString(14), false, true, true);
		drawAvatar(screenGraphics, 23644001125793918L, false, false, false, 0, 0,
			true);
		drawPlayerName(-71, 0, false);
		drawSoftkeyBar();
	}

	private static void drawOptionsScreen()
	{
		drawBaseScreen();
		drawAvatar(screenGraphics, 23644001125793918L, false, false, false,
			interpolate(-39, 0), interpolate(-10, 0), true);
		drawPlayerName(interpolate(0, -71), 0, false);
	}

	/**
	 * Below 256, getPhaseTime slides the message. From 256 to 511 it opens or closes a white band
	 * centred on y 83. From 512 on, it slides the other way.
	 */
	private static void drawStatusBar(boolean hideTextPhase)
	{
		Graphics g;
		int t;
		int fadeAmount;

		g = screenGraphics;
		t = getPhaseTime();

		if (t < 256)
		{
			if (hideTextPhase)
			{
				drawFrame(false, false, 0, 0);
				drawPlayerName(sinScaled(t >> 1, -screenWidth >> 1), 0, false);
			}
			else drawInputBox(0, "", 0, true,
				sinScaled(t >> 1, -screenWidth >> 1), 0);
		}
		else if (t < 512)
		{
			drawFrame(false, false, 0, 0);
			g.setColor(16777215);
			fadeAmount = hideTextPhase ? sinScaled(t - 256 >> 1, 33) :
				33 - sinScaled(t - 256 >> 1, 33);
			fillRect(g, 0, 83 - (fadeAmount >> 1), screenWidth, fadeAmount);
		}
		else if (hideTextPhase)
		{
			drawInputBox(0, "", 0, true,
				sinScaled(t - 512 >> 1, screenWidth >> 1) -
				(screenWidth >> 1), 0);
		}
		else
		{
			drawFrame(false, false, 0, 0);
			drawPlayerName(sinScaled(t - 512 >> 1, screenWidth >> 1) -
				(screenWidth >> 1), 0, false);
		}
	}

	/**
	 * Sorted scores are each paired with the first unused player whose count matches, so tied
	 * scores still get distinct names. playerNames is read at j + 1 because player slots start at 1,
	 * as in currentSlot. Every entry, the last included, ends with '|'.
	 */
	private static String buildLabelString()
	{
		int count = playerOption + 2;
		boolean[] used = new boolean[count];
		sortScores(count);
		numberBuffer.setLength(0);
		for (int i = 0; i < count; i++)
		{
			String score = intToString(sortedScores[i]);
			setBuffer(lookupString(i + 323));
			for (int j = 0; j < count; j++)
				if (playerScores[j] == sortedScores[i] && !used[j])
				{
					replaceArgument(textBuffer, 0, playerNames[j + 1]);
					used[j] = true;
					break;
				}
			replaceArgument(textBuffer, 1, score);
			numberBuffer.append(textBuffer.toString());
			numberBuffer.append('|');
		}
		return numberBuffer.toString();
	}

	/**
	 * A part whose column (15 + difficulty * 4 + mode) is negative is skipped and is not counted
	 * for rowFilter. A nonnegative rowFilter marks only the part with that number.
	 */
	private static void markCells(int rowFilter)
	{
		int index = 0;
		for (int j = 0; j < 16; j++)
		{
			int variant = tableValue(11, j, 15 + (difficulty << 2) + gameMode);
			if (variant < 0)
				continue;
			if (rowFilter >= 0 && rowFilter != index++)
				continue;
			unlockedVariants[j][variant] = 1;
		}
	}

	/**
	 * In state 102 the buffer is reloaded from slot 0 first. One offset is collected per part,
	 * then optionally every variant of the part under edit (outfitPart - 1, never below 0).
	 */
	private static void refreshGrid(boolean includeEditedPart, boolean updateLocked)
	{
		if (currentScreen == 102)
			loadAvatarParts();
		resetSlots();
		int count = 0;
		for (int i = 0; i < 16; i++)
			count = collectOffsets(count, i, 1, updateLocked);
		if (includeEditedPart)
		{
			int part = max(0, outfitPart - 1);
			collectOffsets(count, part, tableValue(11, part, 1), updateLocked);
		}
	}

	/**
	 * Writes sprite indices into spriteList from writeIndex and returns the next free index. In
	 * preview state 78 with no matching slot, nothing is written.
	 */
	private static int collectOffsets(int writeIndex, int part, int rowCount, boolean updateLocked)
	{
		int next = writeIndex;
		boolean preview = partyMode && !gameSetUp;
		int slot = !preview && partyMode ? currentSlot() : currentSlot();
		int state = currentScreen;
		if (preview && state == 78 && (slot = findMatchIndex()) < 0)
			return next;

		boolean fromSlot = partyMode && state != 37;

		int parent = tableValue(11, part, 2);

		for (int variant = 0; variant < rowCount; variant++)
		{
			// a single row means the variant currently chosen for this part
			if (rowCount == 1)
				variant = avatarPartValue(fromSlot, slot, true, updateLocked, part);

			int[] target;
			int index;
			int base;
			int offset;
			// Independent parts start at 15 plus the sprite count of every earlier part. An
			// independent part adds its rows, a dependent one its rows times its parent's rows,
			// and part 8 a fixed 7. A part with parent 0 adds nothing.
			if (parent < 0)
			{
				target = spriteList;
				index = next;
				next++;
				int skipped = 0;
				for (int i = 0; i < part; i++)
				{
					int otherParent = tableValue(11, i, 2);
					int otherCount = tableValue(11, i, 1);
					int parentCount = otherParent < 0 ? 0 : tableValue(11, otherParent, 1);
					if (otherParent < 0)
					{
						skipped += otherCount;
					}
					else if (otherParent > 0)
					{
						if (i == 8)
							skipped += 7;
						else skipped += otherCount * parentCount;
					}
				}
				base = 15 + skipped;
				offset = variant;
			}
			else
			{
				// The pairs (1,2), (3,5), (4,5) and (6,7) each share one grid. Part 5 is in two
				// grids, so it writes two entries.
				if (part == 1 || part == 2)
					spriteList[next++] = 19 +
						(part == 1 ? tableValue(11, 1, 1) *
							avatarPartValue(fromSlot, slot, true, updateLocked, 2) + variant
							: tableValue(11, 1, 1) * variant +
								avatarPartValue(fromSlot, slot, true, updateLocked, 1));
				if (part == 3 || part == 5)
					spriteList[next++] = 43 +
						(part == 5 ? tableValue(11, 5, 1) *
							avatarPartValue(fromSlot, slot, true, updateLocked, 3) + variant
							: tableValue(11, 5, 1) * variant +
								avatarPartValue(fromSlot, slot, true, updateLocked, 5));
				if (part == 4 || part == 5)
					spriteList[next++] = 79 +
						(part == 5 ? tableValue(11, 5, 1) *
							avatarPartValue(fromSlot, slot, true, updateLocked, 4) + variant
							: tableValue(11, 5, 1) * variant +
								avatarPartValue(fromSlot, slot, true, updateLocked, 5));
				if (part == 6 || part == 7)
					spriteList[next++] = 115 +
						(part == 7 ? tableValue(11, 7, 1) *
							avatarPartValue(fromSlot, slot, true, updateLocked, 6) + variant
							: tableValue(11, 7, 1) * variant +
								avatarPartValue(fromSlot, slot, true, updateLocked, 7));
				// Part 9 writes an entry only while part 8 is above zero. All other parts except 8
				// stop here.
				if (part != 8 && (part != 9 || avatarPartValue(fromSlot, slot, true,
					updateLocked, 8) <= 0))
					continue;
				target = spriteList;
				index = next;
				next++;
				base = 128;
				offset = part == 9 ? tableValue(11, 9, 1) *
						(avatarPartValue(fromSlot, slot, true, updateLocked, 8) - 1) + variant
					: variant == 0 ? -1 : tableValue(11, 9, 1) * (variant - 1) +
						avatarPartValue(fromSlot, slot, true, updateLocked, 9);
			}
			target[index] = base + offset;
		}
		return next;
	}

	/**
	 * With a reward, returns true only when that part is still unmarked. Without one, returns
	 * true while fewer than three parts are marked. A full board always gives false.
	 */
	private static boolean hasLockedReward(int reward)
	{
		if (demoMode)
			return false;
		int index = 0;
		int wonCount = 0;
		for (int i = 0; i < 16; i++)
		{
			int variant = tableValue(11, i, 15 + (difficulty << 2) + gameMode);
			if (variant < 0)
				continue;
			if (unlockedVariants[i][variant] == 1 && (reward < 0 || reward == index))
			{
				if (reward >= 0)
					return false;
				wonCount++;
			}
			index++;
		}
		if (reward >= 0)
			return true;
		return wonCount < 3;
	}

	private static void showDialog(String message, boolean flashBg, boolean shrinkTitle, boolean phaseTwo)
	{
		if (flashBg)
			drawLoading();

		int state = currentScreen;
		// States 21, 12 and 27 move the dialog by max(15, 24) - 43 = -19 pixels.
		int yOffset = state != 21 && state != 12 && state != 27 ? 0 : max(15, 24) - 43;

		drawBanner(shrinkTitle ? phaseTwo ? 2533459478511674L : 12948033616805946L
			: 3377798511591529L, yOffset);
		if (!shrinkTitle)
			drawTitle(3940757054685201L, message, 0, 0);
		drawSoftkeyBar();
		drawScrollingText(shrinkTitle ? phaseTwo ? 3096422316572724L : 13510996454866996L
			: 4503801497124939L, shrinkTitle ? phaseTwo ? 11540658729058307L :
				21955232867352579L : 17170158263271427L,
					shrinkTitle ? phaseTwo ? 11540894952259587L : 21955469090553859L :
						17170501860655107L, yOffset);
	}

   /**
    * Appends to textBuffer without clearing it, so the caller decides what comes before. With
    * listAll false, index counts only rows that have an entry, and the first match returns at
    * once; an index past the last entry returns the buffer unchanged. With listAll true, only
    * entries whose achievements cell is still 0 are appended.
    */
   private static String buildOptionText(int index, boolean listAll) {
      int count = 0;

      for(int row = 0; row < 16; ++row) {
         int column;
         // The table column is 15 + difficulty*4 + mode, e.g. difficulty 1 in mode 2 reads column
         // 21; a negative value means the row has no entry for that column.
         if((column = tableValue(11, row, 15 + (difficulty << 2) + gameMode)) >= 0 && (!listAll || unlockedVariants[row][column] == 0)) {
            if(listAll || index == count) {
               numberBuffer.setLength(0);
               numberBuffer.append(lookupString(155));
               numberBuffer.append(" ");
               numberBuffer.append(lookupString(row + 161));
               // The first listed entry gets two '|' marks and each later one a single mark, so
               // two entries give "|| - A| - B"; a single entry picked by index also gets two.
               if(count == 0 || !listAll) {
                  textBuffer.append('|');
               }

               textBuffer.append('|');
               textBuffer.append(" - ");
               textBuffer.append(numberBuffer.toString());
               if(!listAll) {
                  return textBuffer.toString();
               }
            }

            ++count;
         }
      }

      return textBuffer.toString();
   }

   private static void releaseBuffers() {
      // The reloading flag skips one offscreen redraw and is cleared below, so it affects a single
      // call only.
      gameClock.reset();
      gamePhase = 0;
      EffectPool.count = 0;
      if(!gamePaused) {
         drawOffscreenFrame(false);
      }

      gamePaused = false;
      bonusActive = true;
      pauseStartTick = 0;
      countdownActive = false;
      switch(gameMode) {
      case 0:
         shotArcY = null;
         shotAngle = null;
         shotX = null;
         shotY = null;
         shotDuration = null;
         shotScale = null;
         shotTarget = null;
         shotFromLeft = null;
         shotIsBomb = null;
         break;
      case 1:
         boardCellsPrev = null;
         rowVelocity = null;
         break;
      case 2:
         figureStyles = null;
         figureX = null;
         figureY = null;
         figureRise = null;
         figureFall = null;
         figureState = null;
         figureLane = null;
         figureSize = null;
         ballAngle = null;
         ballX = null;
         ballY = null;
         ballTimer = null;
         ballShadow = null;
         ballWidth = null;
         ballFlags = null;
      }

      // Even modes, 0 and 2, also own pointValues and figureStart. Mode 3 has no case above and
      // drops only the shared arrays.
      if(gameMode % 2 == 0) {
         pointValues = null;
         figureStart = null;
      }

      pathData = null;
      cellRows = null;
      cellData = null;
      stageData = null;
      // Runs after every reference is dropped so the arrays can be reclaimed in this pass.
      System.gc();
   }

   private static boolean isNewGameChosen() {
      return choiceOption != 0;
   }

   /**
    * With demoMode only row 0 counts; otherwise all four rows must be complete.
    */
   private static boolean allRowsDone() {
      if(demoMode) {
         return isRowComplete(0);
      } else {
         for(int i = 0; i < 4; ++i) {
            if(!isRowComplete(i)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A cell value of 2 counts as done; elsewhere 0 is treated as empty and 1 as marked.
    */
   private static boolean isRowComplete(int row) {
      for(int col = 0; col < 5; ++col) {
         if(challengeBoard[row][col] != 2) {
            return false;
         }
      }

      return true;
   }

   private static boolean updateBestScore() {
      // Strictly greater, so matching the stored score is not a new best and returns false.
      if(score > bestScores[gameMode]) {
         bestScores[gameMode] = score;
         return true;
      } else {
         return false;
      }
   }

   private static int getEarnedScore() {
      return activeChallenge == 0 || partyMode?score:0;
   }

   private static void resetGrid() {
      bankedPoints = 0;

      int col;
      for(int row = 0; row < 4; ++row) {
         for(col = 0; col < 5; ++col) {
            challengeBoard[row][col] = 0;
         }
      }

      for(col = 0; col < 4; ++col) {
         boardDone[col] = 0;
      }

   }

   private static int findFreeCell() {
      for(int i = 0; i < 5; ++i) {
         if(challengeBoard[gameMode][i] == 0) {
            return tableValue(12, i, 0 + difficulty);
         }
      }

      // Returns 0 when the current row has no empty cell.
      return 0;
   }

   private static int firstEmptyIndex() {
      for(int i = 0; i < 5; ++i) {
         if(challengeBoard[gameMode][i] == 0) {
            return i;
         }
      }

      return -1;
   }

   private static int firstMarkedIndex() {
      for(int i = 0; i < 5; ++i) {
         if(challengeBoard[gameMode][i] == 1) {
            return i;
         }
      }

      return -1;
   }

   private static int firstIncompleteIndex() {
      for(int i = 0; i < 5; ++i) {
         if(challengeBoard[gameMode][i] != 2) {
            return i;
         }
      }

      return -1;
   }

   private static int getChallengeKind() {
      // Returns -1 when activeChallenge is 0 or in hard mode. Otherwise the column is difficulty*5
      // plus the first marked cell of the current row, e.g. difficulty 2 and cell 3 read column
      // 13.
      return activeChallenge != 0 && !partyMode?tableValue(9, gameMode, 0 + difficulty * 5 + firstMarkedIndex()):-1;
   }

   private static boolean isUnlocked(int index) {
      // When demoMode only index 0 is unlocked, whatever unlockedDifficulties holds.
      return unlockedDifficulties[index] > 0 && !demoMode || index == 0 && demoMode;
   }

   private static boolean hasMarked() {
      for(int i = 0; i < 5; ++i) {
         if(challengeBoard[gameMode][i] == 1) {
            return true;
         }
      }

      return false;
   }

   private static int findMatchIndex() {
      // There are at least two players when playerOption is 0. This relies on sortScores having
      // filled playerScores and sortedScores for that many.
      int players = playerOption + 2;
      sortScores(players);
      boolean tied = true;

      for(int i = 0; i < players - 1; ++i) {
         if(playerScores[i] != playerScores[i + 1]) {
            tied = false;
         }
      }

      if(sortedScores[0] == sortedScores[1]) {
         tied = true;
      }

      // -1 means a tie, where every playerScores entry is equal or the top two sortedScores are equal.
      // Otherwise the result is the 1-based position of the first player whose count equals the
      // top score, or -1 if none does.
      if(tied) {
         return -1;
      } else {
         for(int i = 0; i < players; ++i) {
            if(playerScores[i] == sortedScores[0]) {
               return i + 1;
            }
         }

         return -1;
      }
   }

   private static void updateEffects() {
      EffectPool.spawnAmbient();
      EffectPool.updatePool(clock.now());
      if(canAct()) {
         EffectPool.spawnDebris(70, 10, 0);
      }

   }

   private static void updateRowEffects() {
      EffectPool.spawnAmbient();
      EffectPool.updatePool(clock.now());
      if(currentScreen != 42) {
         if(canAct()) {
            EffectPool.spawnDebris(70, 10, 0);
         }
      } else {
         for(int i = 0; i < 4; ++i) {
            // A complete row i fires only while parallaxScale lies strictly within 10 of i*333, e.g.
            // row 2 from 657 to 675.
            if(isRowComplete(i) && parallaxScale > i * 333 - 10 && parallaxScale < i * 333 + 10) {
               EffectPool.spawnDebris(70, 10, i);
            }
         }
      }

   }

   private static int stepSlotFromKeys() {
      int step;
      if((step = dirX(pollKeyMask() | directionMask(false))) != 0) {
         int limit = getSlotCount();
         int slot;
         // stepping back from the first slot wraps to the last one
         if((slot = (getSlotValue() + step) % limit) < 0) {
            slot = limit - 1;
         }

         setSlotValue(slot);
         clearHeldKeys();
         // The elapsed timer restarts on every slot change; a step of 0 leaves slot, keys and
         // timer untouched.
         heldActions = 0L;
      }

      return step;
   }

   private static boolean canAct() {
      int screen;
      // True when currentScreen is 80, or when demoMode and row 3 is complete. Otherwise it is true
      // only when not finished, not in hard mode, the current mode's row is complete, no bubbles
      // remain, and currentScreen is neither 178 nor 42.
      if((screen = currentScreen) != 80 && (gameSetUp || partyMode || !isRowComplete(gameMode) || gamePhase != 0 || screen == 178 || screen == 42) && (!demoMode || !isRowComplete(3))) {
         return false;
      }

      return true;
   }

   private static boolean isSpecialLevel(int level) {
      boolean special = false;
      if(level > 3 && gameMode == 1) {
         special = true;
      }

      return special;
   }

   private static boolean canInteract() {
      return !demoMode || partyMode || gameMode == 0;
   }

   private static String formatTime(int millis) {
      numberBuffer.setLength(0);
      String separator = lookupString(149);
      // Anything under one second prints as zero minutes and zero seconds.
      if(millis < 1000) {
         String zeros = "00";
         numberBuffer.append(zeros);
         numberBuffer.append(separator);
         numberBuffer.append(zeros);
         return numberBuffer.toString();
      } else {
         int seconds = millis / 1000;
         int minutes;
         int rest;
         if((minutes = seconds / 60) == 0) {
            rest = seconds;
         } else {
            // When minutes is at least 1, minutes*60 is above the leftover seconds, so this equals
            // seconds minus minutes*60. For example, 125000 ms gives 125 s and 2 minutes, and 125
            // % 120 = 5 prints "02", separator, "05". Minutes of 100 or more print three digits.
            rest = seconds % (minutes * 60);
         }

         if(minutes < 10) {
            numberBuffer.append(0);
         }

         numberBuffer.append(minutes);
         numberBuffer.append(separator);
         if(rest < 10) {
            numberBuffer.append(0);
         }

         numberBuffer.append(rest);
         return numberBuffer.toString();
      }
   }

   /**
    * -1 marks an unused slot; drawIcons fills at most six of the 29.
    */
   private static void resetSlots() {
      for(int i = 0; i < 29; ++i) {
         spriteList[i] = -1;
      }

   }

   // With storeOnly set the sprite indices are only stored in spriteList, otherwise the icons are drawn.
   private static void drawIcons(Graphics g, int x, int y, int index, int frame, boolean storeOnly) {
      int playerSlot = currentSlot();
      int baseIcon = packedField(playerSlot, 0);
      int stageIcon = packedField(playerSlot, 5);
      int rankIcon = packedField(playerSlot, 1);
      if(storeOnly) {
         boolean isMode2 = gameMode == 2;
         spriteList[0] = x + baseIcon;
         // Mode 2 stores fixed positions rather than ones relative to x, and slot 2 keeps its old
         // value when sideOf is negative. Mode 0 fills slots 0 to 2, modes 2 and 3 also fill
         // slot 3, and mode 1 fills slots 0 to 5.
         spriteList[1] = isMode2?200 + (styleFlag(playerSlot) << 2) + rankIcon:x + 10 + rankIcon;
         int stage = sideOf(playerSlot);
         if(!isMode2) {
            spriteList[2] = x + 4 + stageIcon;
         } else if(stage >= 0) {
            spriteList[2] = 208 + stage * 6 + stageIcon;
         }

         if(isMode2) {
            spriteList[3] = 220 + baseIcon;
         } else {
            if(gameMode == 3) {
               spriteList[3] = 238 + baseIcon;
               return;
            }

            if(gameMode == 1) {
               spriteList[3] = baseIcon + 182;
               spriteList[4] = stageIcon + 186;
               spriteList[5] = rankIcon + 192;
               return;
            }
         }

      } else {
         drawSprite(g, x + baseIcon, y, index, frame);
         drawSprite(g, x + 4 + stageIcon, y, index, frame);
         drawSprite(g, x + 10 + rankIcon, y, index, frame);
      }
   }

   static void drawStarfield(EffectPool e) {
      Graphics g = screenGraphics;
      int life = e.life;
      // Reseeding from e.value redraws the same 50 sparks every frame, moved only by the ratio.
      // The ratio is fixed point with 1024 as one, and it is doubled here.
      EffectPool.setSeed(e.value);
      int ratio = e.getRatio() << 1;
      int x = e.x;
      int y = e.y;

      for(int ring = 4; ring >= 0; --ring) {
         for(int spark = 9; spark >= 0; --spark) {
            int size = 2 + ((2 + EffectPool.nextRandom(2)) * (1024 - ratio) >> 10);
            int angle = 128 + EffectPool.nextRandom(256);
            int radius = 16384 + EffectPool.nextRandom(262144);
            int dx = sinScaled(angle, radius) * ratio >> 10;
            // The ratio*ratio/4 term pulls sparks further down as the effect ages, e.g. adding
            // 65536 at a doubled ratio of 512.
            int dy = (cosScaled(angle, radius) * ratio >> 10) + (ratio * ratio >> 2);
            int color = blendRgb(life, 16777215, EffectPool.nextRandom(255));
            g.setColor(color);
            fillRect(g, fromFixedPoint(x + dx), fromFixedPoint(y + dy), size, size);
         }
      }

   }

   static void drawRing(EffectPool e) {
      Graphics g = screenGraphics;
      EffectPool.setSeed(e.life);
      int ratio = e.getRatio();
      int size = clamp(4 * (1024 - ratio) >> 10, 1, 99);
      int half = size >> 1;
      g.setColor(16777215);

      for(int i = 4; i >= 0; --i) {
         // Five points 43 angle units apart, starting at 171; each square is centred on its point.
         int angle = 171 + i * 43;
         int px = e.x + (sinScaled(angle, 122880) * ratio >> 10);
         int py = e.y + (cosScaled(angle, 122880) * ratio >> 10);
         fillRect(g, fromFixedPoint(px) - half, fromFixedPoint(py) - half, size, size);
      }

   }

   static void drawStripes(EffectPool e) {
      Graphics g = screenGraphics;
      EffectPool.setSeed(e.value);
      int count = 2 + EffectPool.nextRandom(e.life);
      int drift = EffectPool.nextRandom(32);
      // Each stripe enters 16 pixels beyond one side, chosen at random, and leaves 16 pixels past
      // the other.
      int startX = EffectPool.nextRandom(100) < 50?-16:screenWidth + 16;
      int endX = startX < 0?screenWidth + 16:-16;
      int ratio = e.getRatio();
      g.setColor(6012091);
      // Always 1, so halfWing is 0.
      int wing = clamp(1, 1, 2);
      int halfWing = wing >> 1;
      int beat = tick >> 1;

      for(int i = count - 1; i >= 0; --i) {
         int travelX = (startX - endX) * ratio >> 10;
         int travelY = (33 - drift) * ratio >> 10;
         // px runs from startX at ratio 0 to endX at ratio 1024. For example, with startX -16,
         // endX 192 and ratio 512, travelX is -104 and px is 88 before jitter.
         int px = startX - travelX + EffectPool.nextRandom(16);
         int py = 33 - travelY + EffectPool.nextRandom(16);
         // wing frame cycles with the tick unless the screen shakes or isPaused() holds
         switch(pauseStartTick <= 0 && !isPaused()?(beat + i) & 3:1) {
         case 0:
            drawHLine(g, px - wing, py, px + wing);
            break;
         case 1:
            drawHLine(g, px - wing, py + 1, px - 1);
            drawHLine(g, px + 1, py + 1, px + wing);
            drawHLine(g, px - halfWing, py, px + halfWing);
            break;
         case 2:
            drawHLine(g, px - wing, py, px + wing);
            break;
         case 3:
            drawHLine(g, px - wing, py - 1, px - 1);
            drawHLine(g, px + 1, py - 1, px + wing);
            drawHLine(g, px - halfWing, py, px + halfWing);
         }
      }

   }

   static void drawDisc(EffectPool e) {
      if(pauseStartTick <= 0 && !isPaused()) {
         Graphics g = screenGraphics;
         int life = e.life;
         int ratio = e.getRatio();
         int x = fromFixedPoint(e.x);
         int y = fromFixedPoint(e.y);
         saveClip(g);
         setClip(g, 0, 96, screenWidth, 52);

         for(int i = 1; i >= 0; --i) {
            // Ring 0 uses the full life as its radius and ring 1 uses half. A life below 2 makes
            // ring 1's divisor zero and throws ArithmeticException.
            int radius = life / (i + 1) * ratio >> 10;
            int color = blendRgb(13694461, 3590381, clamp((radius << 8) / (life / (i + 1)), 0, 255));
            g.setColor(color);
            // Each ring is four times as wide as tall and is clipped to the band from y 96 to 147.
            g.drawArc(x - (radius << 1), y - (radius >> 1), radius << 2, radius, 0, 360);
         }

         restoreClip(g);
      }

   }

   static void drawBars(EffectPool e) {
      if(pauseStartTick <= 0 && !isPaused()) {
         Graphics g = screenGraphics;
         int life = e.life;
         saveClip(g);
         setClip(g, 0, 96, screenWidth, 52);
         EffectPool.setSeed(e.value);
         int ratio = e.getRatio();
         g.setColor(16777215);

         for(int i = life - 1; i >= 0; --i) {
            int px = EffectPool.nextRandom(screenWidth);
            int py = 96 + EffectPool.nextRandom(52);
            // marks grow toward the bottom of the clipped band and shrink with the ratio
            int half = (1 + (4 * (127 + (((py - 96) << 8) / 52 >> 1)) >> 8)) * (1024 - ratio) >> 10;
            // At ratio 0 the half length is 2 on row 96 and 4 on row 147; at ratio 512 these
            // become 1 and 2.
            drawHLine(g, px - half, py, px + half);
            g.drawLine(px, py - (half >> 1), px, py + (half >> 1));
         }

         restoreClip(g);
      }

   }

   static void drawRipple(EffectPool e) {
      Graphics g;
      saveClip(g = screenGraphics);
      setClip(g, 0, 96, screenWidth, 52);
      int angle = e.getAge() >> 2;

      // Drawn from the largest radius down, so each smaller ellipse lands on top. The radii are
      // life, 3/4 life and life/2, scaled by the sine of age/4.
      for(int i = 2; i >= 0; --i) {
         int radius = sinScaled(angle, i == 0?e.life >> 1:i == 1?e.life * 3 >> 2:e.life);
         int color = i == 0?16777215:i == 1?13627381:11004919;
         g.setColor(color);
         fillOval(g, e.x - (radius << 1), e.y - (radius >> 1), radius << 2, radius);
      }

      restoreClip(g);
   }

   static void drawGlow(EffectPool e) {
      Graphics g = screenGraphics;
      int age;
      if((age = e.getAge()) < 1300) {
         int scaled = age << 7;
         // For example, age 650 gives angles 128, 170 and 256. The arcs appear only while
         // age is under 1300 and are clipped to rows above e.y.
         int angle1 = scaled / 650;
         int angle2 = scaled / 487;
         int angle3 = scaled / 325;
         int width = e.life + 7;
         int height1 = sinScaled(angle1, 3 * screenHeight / 11);
         int height2 = sinScaled(angle2, screenHeight / 5);
         int height3 = sinScaled(angle3, screenHeight >> 2);
         setClip(g, 0, 0, screenWidth, e.y);
         g.setColor(11004919);
         int arcWidth1 = width - sinScaled(angle1, width / 5);
         fillArc(g, e.x - (arcWidth1 >> 1), e.y + 8 - height1, arcWidth1, height1, 0, 360);
         g.setColor(13627381);
         int arcWidth2 = width - sinScaled(angle1, width >> 1);
         fillArc(g, e.x - (arcWidth2 >> 1), e.y + 8 - height2, arcWidth2, height2, 0, 360);
         g.setColor(16777215);
         int arcWidth3 = width - sinScaled(angle1, width * 3 >> 2);
         fillArc(g, e.x - (arcWidth3 >> 1), e.y + 8 - height3, arcWidth3, height3, 0, 360);
         setClip(g, 0, 0, screenWidth, screenHeight);
      }

      int ratio = e.getRatio() << 1;

      for(int ring = 4; ring >= 0; --ring) {
         for(int spark = 9; spark >= 0; --spark) {
            int size = 1 + ((2 + EffectPool.nextRandom(2)) * (1024 - ratio) >> 10);
            int angle = 128 + EffectPool.nextRandom(256);
            int radius = 262144 + EffectPool.nextRandom(262144);
            int dx = sinScaled(angle, radius) * (ratio + 30) >> 10;
            int dy = (cosScaled(angle, radius) * (ratio + 30) >> 10) + (ratio * ratio >> 2);
            // Random values are drawn for every spark even when none is painted, so the stream
            // advances the same way at any age.
            if(age > 100) {
               fillRect(g, e.x + fromFixedPoint(dx), e.y - 8 + fromFixedPoint(dy), size, size);
            }
         }
      }

   }

   static void drawBurst(EffectPool e) {
      Graphics g = screenGraphics;
      int count = e.life >> 1;
      EffectPool.setSeed(e.x + e.value);
      int ratio;
      // The burst shows only while getRatio() is under 512, since it is doubled here.
      if((ratio = e.getRatio() << 1) < 1024) {
         int radius = 262144;
         int size = 1 + (4 * (1024 - ratio) >> 10);
         // Colour is chosen by e.angle. A negative value gives one fixed colour, 2000 gives 0, and
         // 0 or any other value indexes one of the two palettes by e.value.
         int color = e.angle < 0?16742400:e.angle == 0?EffectTable.palette[e.value]:e.angle == 2000?0:EffectTable.altPalette[e.value];
         g.setColor(color);

         for(int i = count - 1; i >= 0; --i) {
            int angle;
            int dx = sinScaled(angle = EffectPool.nextRandom(512), radius) * ratio >> 10;
            int dy = cosScaled(angle, radius) * ratio >> 10;
            // Sparks at tile row 17 or above are not drawn.
            if(fromFixedPoint(e.y + dy) > 17) {
               fillRect(g, fromFixedPoint(e.x + dx), fromFixedPoint(e.y + dy), size, size);
            }
         }
      }

      if(e.angle >= 0) {
         int sparkRatio = e.getRatio();
         // This seed is separate from the burst's, so the second spark set keeps its own fixed
         // pattern.
         EffectPool.setSeed(e.value * 11);

         for(int i = e.life - 1; i >= 0; --i) {
            int size = 1 + ((2 + EffectPool.nextRandom(2)) * (1024 - sparkRatio) >> 10);
            int angle = 128 + EffectPool.nextRandom(256);
            int radius = 4096 + EffectPool.nextRandom(262144);
            int dx = sinScaled(angle, radius) * sparkRatio >> 10;
            int dy = (cosScaled(angle, radius) * sparkRatio >> 10) + (sparkRatio * sparkRatio >> 2);
            int color = e.angle == 0?EffectTable.palette[e.value]:blendRgb(13694461, 3590381, EffectPool.nextRandom(255));
            g.setColor(color);
            fillRect(g, fromFixedPoint(e.x + dx), fromFixedPoint(e.y + dy), size, size);
         }
      }

   }

    static void drawParticles(EffectPool pool) {
        Graphics g    = AppTHQplay.screenGraphics;
        int      life = pool.life;
        // The burst's nextRandom draws below come after this seed from pool.value, so the seeding
        // must stay before them. The single-particle branch uses randomBelow instead.
        EffectPool.setSeed(pool.value);

        // The doubled ratio is 10-bit fixed point split in two halves. Below 1024 one particle
        // falls; from 1024 on the burst plays, with ratio rebased to start at 0.
        int ratio  = pool.getRatio() << 1;
        int endX   = pool.angle;
        int endY   = pool.tint;
        // Shift binds looser than *, so this is (4*(1024-ratio))>>10: 4 at ratio 0, 2 at ratio
        // 512, 0 at 1024. The fill adds 1, so at least one pixel is drawn.
        int size   = 4 * (1024 - ratio) >> 10;
        // A nonzero offset applies only in game state 42: pool.dir steps of 333, less parallaxScale.
        // In every other state particles are drawn unshifted.
        int offset = (currentScreen != 42) ? 0 : (pool.dir * 333 - parallaxScale);

        if (ratio < 1024) {
            // Single falling particle
            int px  = pool.x - ((pool.x - endX) * ratio >> 10);
            // Interpolates from pool.y towards endY - 1048576, then adds ratio squared as a growing
            // drop. At ratio 512 that term is 262144.
            int py  = pool.y - ((pool.y - (endY - 1048576)) * ratio >> 10) + ratio * ratio;
            int col = blendRgb(0, 0xFFFF00,
                               (pauseStartTick <= 0 && !isPaused()) ? randomBelow(0xFF) : 100);
            g.setColor(col);
            AppTHQplay.fillRect(g,
                AppTHQplay.fromFixedPoint(px) + offset,
                AppTHQplay.fromFixedPoint(py),
                size + 1, size + 1);
            return;
        }
        // Burst of 20 particles
        ratio -= 1024;
        for (int i = 19; i >= 0; i--) {
            int psize   = 1 + ((2 + EffectPool.nextRandom(2)) * (1024 - ratio) >> 10);
            int angle   = 128 + EffectPool.nextRandom(256);
            int dist    = 16384 + EffectPool.nextRandom(262144);
            int vx      = sinScaled(angle, dist) * ratio >> 10;
            // The ratio*ratio>>2 term pulls every burst particle down as ratio grows, adding
            // 262144 at ratio 1024.
            int vy      = (cosScaled(angle, dist) * ratio >> 10)
                          + (ratio * ratio >> 2);
            int col     = blendRgb(life, 0xFFFFFF, EffectPool.nextRandom(0xFF));
            g.setColor(col);
            AppTHQplay.fillRect(g,
                AppTHQplay.fromFixedPoint(endX + vx) + offset,
                AppTHQplay.fromFixedPoint(endY + vy),
                psize, psize);
        }
    }

    // -----------------------------------------------------------------------
    // Draws the pool's value as text, shifted vertically by its age.
    // -----------------------------------------------------------------------
    static void drawLabel(EffectPool pool) {
        int age = pool.getAge();
        int dy     = sinScaled(age >> 2, pool.life - pool.y);
        drawText(0, intToString(pool.value), pool.x, pool.y + dy, 3);
    }

    // -----------------------------------------------------------------------
    // Drawing Methods
    // -----------------------------------------------------------------------

    private static void drawBackground(boolean bg) {
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // When finished with an overlay the first argument is 0; otherwise it is mode*333, for
        // example 666 in mode 2.
        drawParallaxScenery(partyMode && gameSetUp ? 0 : gameMode * 333,
                    false, false, false, true,
                    !bg && !gameSetUp, false, 1);
    }

    // -----------------------------------------------------------------------
    // Scene-Specific Drawing Methods
    // -----------------------------------------------------------------------

    private static void drawScreen(boolean dualScreen) {
        pushClip(8388768L, 0, 0);
        drawBackground(dualScreen);
        // Only modes 0 and 1 clear the effect pool before drawing.
        if (gameMode < 2) EffectPool.updateSpecial();
        // The glyphs below are drawn only on game over or in state 160.
        boolean isAuto = countdownActive || (currentScreen == 160);
        switch (gameMode) {
        case 0: {
            // Draw bubble shadows
            if (gamePhase > 0) {
                screenGraphics.setColor(2533062);
                for (int j = 6; j >= 0; j--) {
                    if (shotScale[j] > 0) {
                        // While the bubble still has a delay, its shadow sits just above its top.
                        // Otherwise the shadow is fixed at y 166. Its height is never under 4.
                        int y = (shotLaunchTick[j] > 0)
                                ? (shotArcY[j] - (shotScale[j] >> 3))
                                : 166;
                        fillRoundRect(screenGraphics,
                                      shotX[j] - (shotScale[j] >> 1),
                                      y, shotScale[j],
                                      max(4, shotScale[j] >> 2), 40, 20);
                    }
                }
            }

            // sinceFire is ticks since landing. The landing animation lasts 16 ticks, and the first
            // 2 add no offset.
            int sinceFire = elapsedTime - lastFireTick;
            boolean landing = sinceFire < 16;
            int rise = 0;
            if (landing) {
                // The sine argument is ((sinceFire-2)<<7)/7 with amplitude 21. At sinceFire 9 the
                // argument is 128; at sinceFire 15 it is 237.
                rise = (sinceFire < 2) ? 0 : sinScaled(((sinceFire - 2) << 7) / 7, 21);
            }
            playerY = 62 - rise;

            // Draw selection cursor
            if (movingLane == 0) {
                // Lanes are 15 pixels apart from x 34, so lane 2 sits at x 64.
                int cx = 34 + selectedLane * 15;
                if (!landing) {
                    int baseFrame = facingFrame(0);
                    // Below the facingFrame(4) frame, the cursor moves one frame per draw towards
                    // the base frame. At or above it, the cursor snaps straight to base.
                    if (cursorFrame < facingFrame(4)) {
                        // Step the frame towards the base frame
                        if (cursorFrame > baseFrame) cursorFrame = max(baseFrame, cursorFrame - 1);
                        else cursorFrame = min(baseFrame, cursorFrame + 1);
                    } else {
                        cursorFrame = baseFrame;
                    }
                    drawIcon(screenGraphics, cx, 133, cursorFrame);
                } else if (sinceFire < 2) {
                    cursorFrame = facingFrame(3);
                    drawIcon(screenGraphics, cx, 133, cursorFrame);
                } else {
                    // Sinking below the clipped line
                    setClip(screenGraphics, 0, 0, screenWidth, 133);
                    cursorFrame = facingFrame(4);
                    drawIcon(screenGraphics, cx, 154 - rise, cursorFrame);
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
            } else {
                // Frame 1 for the first 2 ticks of a move, then frame 2. Leftward moves (negative
                // lane) use frames 5 higher.
                cursorFrame = (elapsedTime - moveTick) < 2 ? 1 : 2;
                if (movingLane < 0) cursorFrame += 5;
                drawIcon(screenGraphics, 34 + movingLane * 15, 133, cursorFrame);
            }

            // Draw bubbles
            if (gamePhase > 0) {
                for (int k = 6; k >= 0; k--) {
                    // A bubble is drawn only while its top edge (centre y minus radius) is below y
                    // 17.
                    if (shotScale[k] > 0 && shotY[k] > 17 + (shotScale[k] >> 1)) {
                        int r = shotScale[k] >> 1;
                        int left = shotX[k] - r;
                        int top = shotY[k] - r;
                        byte diameter = shotScale[k];
                        // Plain bubble colours are 1-based, so colour 0 gives index -1. Java's %
                        // keeps the sign, so slot stays negative and the fixed fallback colours
                        // below are used instead of the table. Special bubbles always take the
                        // last palette entry.
                        int colorIndex = shotIsBomb[k]
                                ? EffectTable.brightOuterColors.length - 1
                                : shotTarget[k] - 1;
                        // bubbles always use the bright palette
                        boolean bright = true;
                        int half = diameter >> 1;
                        int cx = left + half;
                        int cy = top + half;
                        int slot = colorIndex % (bright ? EffectTable.brightOuterColors.length
                                                        : EffectTable.plainOuterColors.length);
                        screenGraphics.setColor(slot < 0 ? 4505309
                                : bright ? EffectTable.brightOuterColors[slot] : EffectTable.plainOuterColors[slot]);
                        fillArc(screenGraphics, left, top, diameter, diameter, 0, 360);
                        screenGraphics.setColor(slot < 0 ? 8836585
                                : bright ? EffectTable.brightInnerColors[slot] : EffectTable.plainInnerColors[slot]);
                        // Example for diameter 24: third 8, inner 9, sixth 4, fifth 4, inset 1,
                        // glint 4.
                        int third = diameter / 3;
                        int inner = 3 * (diameter >> 3);
                        fillArc(screenGraphics, cx - third, cy - third, inner, inner, 0, 360);
                        int sixth = diameter / 6;
                        int fifth = diameter / 5;
                        fillArc(screenGraphics, cx + sixth, cy + sixth, fifth, fifth, 0, 360);
                        screenGraphics.setColor(0xFFFFFF);
                        int inset = diameter >> 4;
                        int glint = inner >> 1;
                        fillArc(screenGraphics, cx - third + inset, cy - third + inset, glint, glint, 0, 360);
                    }
                }
            }
            EffectPool.drawPool();
            drawMessage();
            if (isAuto) {
                // computeBarOffset sets how far apart the glyphs of each pair are pushed, in opposite
                // directions.
                int shift = computeBarOffset(false);
                drawArrow(3096559752183822L, 0, -shift, 0, false);
                drawArrow(28992257609564174L, 1, shift, 0, false);
                drawArrow(16044241177149454L, 2, 0, -shift, true);
            }
            break;
        }
        case 1: {
            drawBeatMeter(true);
            EffectPool.drawPool();
            drawMessage();
            if (isAuto) {
                int shift = computeBarOffset(false);
                drawArrow(3096559752183822L, 0, -shift, 0, false);
                drawArrow(28992257609564174L, 1, shift, 0, false);
                drawArrow(16044241177149454L, 0, 0, -shift, true);
                drawArrow(16044593364467726L, 1, 0, shift, true);
            }
            break;
        }
        case 2: {
            // Without note arrays, no notes or balls are drawn in this mode.
            if (figureStart != null) {
                if (gamePhase > 0 || activeChallenge == 0 || partyMode) {
                    if (countdownActive && bonusActive) {
                        drawCrowd(true);
                    } else {
                        // The nine note slots are drawn from highest index to lowest, so lower
                        // slots paint over higher ones.
                        for (int i = 8; i >= 0; --i) {
                            // A negative start time marks an empty slot.
                            if (figureStart[i] < 0) continue;
                            // gap counts ticks since the note started, less 5. The branches split
                            // a note's life into phases. Example with delay 20 and duration 30:
                            // gap -5..-1 draws the intro marker, 11..20 the ten-tick pre-delay
                            // marker, 21..24 the post-delay marker, 46..55 the ten-tick closing
                            // marker and 56 on the ending marker. Any other gap draws the note
                            // itself.
                            int gap = elapsedTime - figureStart[i] - 5;
                            if (gap < 0) {
                                drawJumper(screenGraphics, gap + 5, 5, i, figureRise[i] > 0 ? 0 : -1);
                            } else if (gap > figureRise[i] - 10 && gap <= figureRise[i] && figureRise[i] > 0) {
                                drawJumper(screenGraphics, gap - figureRise[i] + 10, 10, i, 10);
                            } else if (gap > figureRise[i] && gap < figureRise[i] + 5 && figureRise[i] > 0) {
                                drawJumper(screenGraphics, gap - figureRise[i], 5, i, 1);
                            } else if (gap > figureFall[i] + figureRise[i] + 5 - 10
                                    && gap <= figureFall[i] + figureRise[i] + 5) {
                                drawJumper(screenGraphics, gap - figureFall[i] - figureRise[i] - 5 + 10, 10, i, 20);
                            } else if (gap > figureFall[i] + figureRise[i] + 5) {
                                drawJumper(screenGraphics, gap - figureFall[i] - figureRise[i] - 5, 5, i, 2);
                            } else {
                                byte kind = figureStyles[i];
                                int mark = figureSize[i] << 1;
                                // A note with no delay is held at y 92 for its first 5 ticks.
                                if (figureRise[i] == 0 && gap < figureRise[i] + 5) {
                                    drawFigure(screenGraphics, kind, figureX[i], 92, i, mark);
                                } else {
                                    drawFigure(screenGraphics, kind, figureX[i], figureY[i] + figureSize[i], i, mark);
                                }
                                // A mark matching neither size step falls into step 2.
                                int step = mark == sizeSteps[0] ? 0 : mark == sizeSteps[1] ? 1 : 2;
                                drawSpriteFrame(screenGraphics, step + 289, figureX[i], 115, 0, mark, false);
                            }
                        }
                    }
                }

                // Becomes true once any present ball has state 0, and then stays true. It makes
                // the active notes redraw over the balls.
                boolean redrawFigures = false;
                int aimSprite = 220 + packedField(currentSlot(), 0);
                // Ball 1 is drawn before ball 0, so ball 0 ends up on top.
                for (int ball = 1; ball >= 0; --ball) {
                    if (ballWidth[ball] > 0) {
                        if (!redrawFigures) redrawFigures = ballFlags[ball] == 0;

                        int ballHeight = ballWidth[ball] / 3;
                        int halfHeight = ballHeight >> 1;
                        int centerX = fromFixedPoint(ballX[ball]);
                        int left = centerX - (ballWidth[ball] >> 1);
                        int top = ballY[ball] - halfHeight;
                        screenGraphics.setColor(2533062);
                        int renderY = 0;
                        // A negative launch time means the ball is still being aimed. For the
                        // first 10 ticks of aiming the shadow stays no higher than just under the
                        // ball; after that it sits at rest.
                        if (ballTimer[ball] < 0) {
                            int restY = ballHeight + 153 - halfHeight;
                            if (elapsedTime - aimStartTick > 10) {
                                renderY = restY;
                            } else {
                                renderY = max(restY, top + ballHeight);
                            }
                        } else if (!isBonusActive()) {
                            if (ballFlags[ball] == 0) {
                                renderY = top + ballHeight;
                            } else {
                                // A launched ball with nonzero state offsets its shadow along
                                // sinScaled, amplitude 55; 8 ticks after launch the angle argument
                                // reaches 128.
                                renderY = top + ballHeight
                                        + sinScaled(((elapsedTime - ballTimer[ball]) << 7) / 8, 55);
                            }
                        }
                        if (ballTimer[ball] >= 0) {
                            fillRoundRect(screenGraphics, left, renderY, ballShadow[ball],
                                          ballShadow[ball] / 3, 40, 20);
                        }

                        int labelX = 0;
                        if (ballTimer[ball] < 0) {
                            // Aiming: dotted trajectory and arrow
                            int originX = screenWidth >> 1;
                            int originY = top + 20;
                            int angle = aimAngle;
                            // The guide shows only after the aim has been held over 10 ticks, and
                            // only below level 2. Once finished that level is partyLevel,
                            // before then difficulty.
                            if ((partyMode ? partyLevel < 2 : difficulty < 2) && elapsedTime - aimStartTick > 10) {
                                // When the dot count changes, an effect spawns where the previous
                                // last dot was (index prevAimDots-1). This only happens while more
                                // than three dots show.
                                if (pendingRounds != prevAimDots && pendingRounds > 3) {
                                    EffectPool.spawnBurst(
                                        toFixedPoint(originX - cosScaled(angle, aimDotSpacing * (prevAimDots - 1))),
                                        toFixedPoint(originY - sinScaled(angle, aimDotSpacing * (prevAimDots - 1))),
                                        10, 0, -1);
                                }
                                int dotFrame = 0;
                                for (int dot = 0; dot < pendingRounds; dot++) {
                                    int dist = aimDotSpacing * dot;
                                    int dy = sinScaled(angle, dist);
                                    // Dots 0..3 are never drawn. The frame advances after each
                                    // even dot and is capped at 3: dot 4 uses frame 0, dots 5-6
                                    // frame 1, dots 7-8 frame 2, dot 9 onward frame 3.
                                    if (dot > 3) {
                                        drawSprite(screenGraphics, 284, originX - cosScaled(angle, dist), originY - dy, dotFrame);
                                        if ((dot & 1) == 0) {
                                            dotFrame++;
                                            dotFrame = 3 < dotFrame ? 3 : dotFrame;
                                        }
                                    }
                                }
                            }
                            // Updated even when the guide is hidden, so the next frame compares
                            // against this frame's count.
                            prevAimDots = pendingRounds;
                            int arrowStyle = packedField(currentSlot(), 0);
                            // Three passes from the outside in. The outermost pair uses colour
                            // [1], the inner ones colour [0]. Each line is drawn twice, one pixel
                            // apart, for a 2-pixel stroke.
                            for (int spread = 2; spread >= 0; --spread) {
                                if (spread == 2) screenGraphics.setColor(EffectTable.arrowColors[arrowStyle][1]);
                                else {
                                    screenGraphics.setColor(EffectTable.arrowColors[arrowStyle][0]);
                                }
                                int sideX = cosScaled(angle - 384, spread);
                                int sideY = sinScaled(angle - 384, spread);
                                int lenX = cosScaled(angle, 20);
                                int lenY = sinScaled(angle, 20);
                                int x1 = originX + sideX;
                                int y1 = originY + sideY;
                                drawLine(screenGraphics, x1, y1, x1 - lenX, y1 - lenY);
                                drawLine(screenGraphics, x1 - 1, y1, x1 - lenX - 1, y1 - lenY);
                                int x2 = originX - sideX;
                                int y2 = originY - sideY;
                                drawLine(screenGraphics, x2, y2, x2 - lenX, y2 - lenY);
                                drawLine(screenGraphics, x2 - 1, y2, x2 - lenX - 1, y2 - lenY);
                            }
                            // labelX is set only while aiming. A positive value draws frame 1 of
                            // the label again after the ball, so it sits on top.
                            labelX = originX - cosScaled(aimAngle, 20) - 7;
                            drawSprite(screenGraphics, aimSprite, labelX, top, 0);
                        }

                        if (ballTimer[ball] < 0) {
                            drawSprite(screenGraphics, 292, left, top, 0);
                        } else {
                            screenGraphics.setColor(10878980);
                            fillRoundRect(screenGraphics, left, top, ballWidth[ball], ballHeight, 40, 20);
                            int glint = ballWidth[ball] / 5;
                            screenGraphics.setColor(16580609);
                            fillRoundRect(screenGraphics, left, top, ballWidth[ball], ballWidth[ball] >> 2, 40, 20);
                            screenGraphics.setColor(16743753);
                            fillRoundRect(screenGraphics, centerX - (glint << 1), ballY[ball] - ballWidth[ball] / 7,
                                          glint << 2, 7 * (ballWidth[ball] >> 5), 40, 20);
                        }

                        if (labelX > 0) drawSprite(screenGraphics, aimSprite, labelX, top, 1);
                    }
                }

                // Redraw active notes above the ball
                if (redrawFigures) {
                    for (int i = 8; i >= 0; --i) {
                        int gap = elapsedTime - figureStart[i] - 5;
                        // Redraws only notes inside their main window: after the delay and before
                        // the last 10 ticks of the duration, with a valid start time and a nonzero
                        // count.
                        if ((figureRise[i] > 0 || gap > figureRise[i] + 5)
                                && figureStart[i] >= 0 && figureState[i] > 0
                                && gap > figureRise[i]
                                && gap < figureRise[i] + figureFall[i] + 5 - 10) {
                            int drawY = isAirborne(i) ? figureY[i] + figureSize[i] : figureY[i];
                            drawFigure(screenGraphics, figureStyles[i], figureX[i], drawY, i, figureSize[i] << 1);
                        }
                    }
                }
            }

            EffectPool.drawPool();
            drawMessage();
            if (isAuto) {
                int shift = computeBarOffset(false);
                drawArrow(16044241177149454L, 0, 0, -shift, true);
                drawArrow(16044593364467726L, 1, 0, shift, true);
            }
            break;
        }
        case 3: {
            renderHud(true);
            EffectPool.drawPool();
            drawMessage();
            if (isAuto) {
                int offset = computeBarOffset(false);
                drawArrow(3096594111922190L, 0, -offset, 0, false);
                drawArrow(28992291969302542L, 1, offset, 0, false);
            }
            break;
        }
        default:
            break;
        }
        drawStatusBar(false, true, false, false);
        if (gameMode == 2) {
            // Arithmetic shift floors, so aimAngle 256 gives 4 and aimAngle 100 gives -1.
            int tilt = (aimAngle - 128) >> 5;
            int playerSlot = currentSlot();
            int baseIcon = packedField(playerSlot, 0);
            int stageIcon = packedField(playerSlot, 5);
            int rankIcon = packedField(playerSlot, 1);
            pushClip(485333598255L, tilt - 4, 0);
            drawFrame(screenGraphics, baseIcon + 196, screenWidth, 0);
            int stage = sideOf(playerSlot);
            // A negative stage means no stage icon is drawn.
            if (stage >= 0) {
                drawFrame(screenGraphics, 208 + stage * 6 + stageIcon, screenWidth, 0);
            }
            drawFrame(screenGraphics, 200 + (styleFlag(playerSlot) << 2) + rankIcon, screenWidth, 0);
            // This popClip belongs to the mode-2 pushClip above, separate from the one that
            // ends the method.
            popClip();
        }
        popClip();
    }

    /**
     * The caller must already have put the label into textBuffer with setBuffer; a trailing space is
     * appended here.
     */
    private static void drawPair(String value, String limit, int x, int y) {
        textBuffer.append(" ");
        int textX = x + 3;
        int textY = screenHeight >> 1;
        int labelWidth = drawText(2, textBuffer.toString(), textX, textY, Graphics.LEFT | Graphics.VCENTER);
        int valueWidth = drawText(0, value, labelWidth + textX, textY, Graphics.LEFT | Graphics.VCENTER);
        if (limit != null) {
            setBuffer("/");
            textBuffer.append(limit);
            drawText(0, textBuffer.toString(), textX + labelWidth + valueWidth, textY, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private static void drawStatusBar(boolean disable, boolean hideSoftKeys, boolean showSoftKeys, boolean isRight) {
        // A state only counts when isRight is false and phase is at most 0. Otherwise screen is 0
        // and no state can hide the bar.
        int screen = !isRight && gamePhase <= 0 ? currentScreen : 0;
        // The bar is hidden in states 125, 126 and 127. Once finished, it is also hidden in phase
        // 0 except state 80.
        boolean hideStatus = screen != 0
            && (screen == 126
                || screen == 125
                || screen == 127
                || (partyMode && gamePhase == 0 && screen != 80));

        // Draw status bar background
        pushClip(8388625L, 0, 0);

        if (!hideStatus) fillScreen(0xFFFFFF);
        if (!isRight && !partyMode && (!bonusActive || gamePhase != 0 || screen == 177 || screen == 178
                || screen == 179 || screen == 57 || screen == 58 || screen == 64 || screen == 59 || screen == 60)) {
            int kind = getChallengeKind();
            // Challenge kind 2 or 3 shows only the remaining time in place of the score.
            if (kind >= 2 && kind <= 3) {
                setBuffer(lookupString(333));
                // Elapsed ticks go to 12-bit fixed point, are scaled by fixedMul, and are shifted
                // back to whole units before being subtracted from the limit.
                String timeStr = formatTime(targetTime - (fixedMul(elapsedTime << 12, 227555) >> 12));
                drawPair(timeStr, null, 0, 0);
            } else {
                String scoreStr = intToString(score);
                String targetStr = intToString(targetScore);
                // Stage 0 uses label 334. Other stages pick by mode: 2 → 329, 0 → 330, 1 → 331,
                // any other mode → 335.
                setBuffer(lookupString(activeChallenge == 0 ? 334
                        : gameMode == 2 ? 329 : gameMode == 0 ? 330 : gameMode == 1 ? 331 : 335));
                // Stage 0 has no target, so the score is shown alone.
                if (activeChallenge != 0) {
                    drawPair(scoreStr, targetStr, 0, 0);
                } else {
                    drawPair(scoreStr, null, 0, 0);
                }
                // Only mode 1 above challenge kind 3 adds the right-aligned time. Its width is
                // measured first so it can end at the right edge.
                if (kind > 3 && gameMode == 1) {
                    // Remaining time, right-aligned
                    String timeStr = formatTime(targetTime - (fixedMul(elapsedTime << 12, 227555) >> 12));
                    setBuffer(lookupString(333));
                    int width = drawAnchoredText(0, timeStr, Graphics.RIGHT | Graphics.VCENTER);
                    textBuffer.append("  ");
                    drawText(2, textBuffer.toString(), screenWidth - width, screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
                }
            }
        } else if (partyMode) {
            // State 80 shows a continue prompt: string 246+mode when continuing is possible,
            // otherwise 250.
            if (screen == 80) {
                setBuffer(" ");
                if (canContinue()) {
                    textBuffer.append(lookupString(246 + gameMode));
                } else {
                    textBuffer.append(lookupString(250));
                }
                drawAnchoredText(2, textBuffer.toString(), Graphics.LEFT | Graphics.VCENTER);
            } else if (gamePhase > 0) {
                String scoreStr = intToString(score);
                setBuffer(lookupString(334));
                drawPair(scoreStr, null, 0, 0);
            }
        } else if (!hideStatus) {
            String bestStr = intToString(bankedPoints);
            setBuffer(lookupString(332));
            drawPair(bestStr, null, 0, 0);
        }
        popClip();
        // Soft keys are drawn only when hideSoftKeys is false and showSoftKeys is true. drawScreen
        // passes hideSoftKeys true, so it never draws them.
        if (!hideSoftKeys && showSoftKeys) {
            drawAvatar(screenGraphics, disable ? 23644001125793918L : 103082098814L,
                         false, true, disable, 0, 0, false);
        }
    }


    private static void drawGradientBar(Graphics graphics, int colorStart,
                                        int colorEnd,
                                        int left, int top, int width,
                                        int height,
                                        int targetStripHeight) {
        saveClip(graphics);
        // The clip keeps the last strip, which can run past height, from spilling. saveClip and
        // restoreClip must stay paired.
        setClip(graphics, 0, top, width, height);

        // targetStripHeight must not be zero. With height 40 and targetStripHeight 8 there are 5
        // segments and strips 9 high starting at 0, 6, 13, 20, 26 and 33, so
        // neighbours overlap and no gaps show.
        int segments = max(1, height / targetStripHeight);
        int stripHeight = height / segments + 1;

        // segments + 1 strips are drawn. The weights (segments - i, i) go from all colorStart in
        // the first strip to all colorEnd in the last.
        for (int i = 0; i <= segments; ++i) {
            int yPos = top + (height * i) / (segments + 1);
            int c =
                    interpolateColor(colorStart, segments - i, colorEnd, i);

            graphics.setColor(c);
            fillRect(graphics, 0, yPos, width, stripHeight);
        }

        restoreClip(graphics);
    }

    private static void drawColorWheel(int x, int y, int radius,
                                       int colorStart, int colorEnd,
                                       int alpha,
                                       int resolution) {
        Graphics g = screenGraphics;

        int fullW = radius << 1;
        int fullH = radius << 1;

        int startX = x - radius;
        int startY = y - radius;

        // Cells are 2x2 pixels. A radius of 0 draws nothing and never divides.
        for (int ty = 0; ty < fullH; ty += 2) {
            for (int tx = 0; tx < fullW; tx += 2) {
                // fx and fy run from 0 to 511 across the square. Folding values above 254 turns
                // them into a ramp that peaks near 256 in the middle and is 0 at both edges. With
                // radius 32, tx = 32 gives fx = 256, which folds to 255.
                int fx = (tx << 9) / fullW;
                int fy = (ty << 9) / fullH;

                if (fx > 254)
                    fx = 511 - fx;

                if (fy > 254)
                    fy = 511 - fy;

                int horizColor = blendRgb(colorStart, colorEnd, fx);
                int vertColor = blendRgb(colorStart, colorEnd, fy);

                g.setColor(blendRgb(horizColor, vertColor, fx));
                fillRect(g, startX + tx, startY + ty, 2, 2);
            }

        }

    }

    private static void drawStackedBars(int litColor, Graphics g,
                                        int x, int y,
                                        int width, int height,
                                        int level) {
        int step = width / 4;

        // Draw bars from top (level 4) to bottom (level 1) so each appears
        // stacked.
        for (int i = 4; i > 0; --i) {
            // Bars at or below level take litColor and the rest are grey. A level of 0 or less
            // leaves all bars grey, and 4 or more lights them all.
            int fillColor = (i <= level) ? litColor : 0xA5A5A5;
            g.setColor(fillColor);
            // Slightly reduce size to avoid overlapping edges
            fillRect(g, x, y, step - 1, height - 1);
            y += step;
        }
    }

    private static void drawSpriteFrame(Graphics graphics,
                                       int sprite, int x, int y,
                                       int frame, int half,
                                       boolean isHorizontal) {
        drawSprite(graphics, sprite, x, y, frame);
    }

    private static void drawScrollingText(long textClip, long upperClip, long lowerClip, int shift) {
        ScrollingText effect;
        if ((effect = currentScrollingText()) == null) {
            return;
        }
        // Each pushClip is undone by the popClip that follows it. The text, the upper arrow
        // and the lower arrow each get their own region.
        pushClip(textClip, 0, shift);
        effect.render(screenGraphics);
        popClip();
        pushClip(upperClip, 0, shift);
        // The upper arrow (frame 0) shows only while hasMore is true, and the lower arrow (frame
        // 1) only while isPaused is true.
        if (effect == null || ScrollingText.hasMore()) {
            drawSprite(screenGraphics, 13, 0, 0, 0);
        }
        popClip();
        pushClip(lowerClip, 0, shift);
        if (effect == null || ScrollingText.isActive()) {
            drawSprite(screenGraphics, 13, 0, 0, 1);
        }
        popClip();
    }

    private static String buildScoreText() {
        boolean allEmpty = true;

        for (int i = 0; i < 4; ++i) {
            // Only the first four column states are checked. Any positive one means the board is
            // not empty.
            if (boardDone[i] > 0) {
                allEmpty = false;
                break;
            }
        }

        boolean rewardsLeft = hasLockedReward(-1);

        if (allEmpty) {
            setBuffer(lookupString(0x80));
            replaceArgument(textBuffer, 0, getSubtitle());
            textBuffer.append('|');
            textBuffer.append('|');
            textBuffer.append(lookupString(rewardsLeft ? 0x81 : 0x6A));
        }
        else {
            setBuffer(lookupString(rewardsLeft ? 0x81 : 0x6A));
        }

        // When the board is not full, the returned text comes from buildOptionText instead.
        if (demoMode) {
            return textBuffer.toString();
        }
        else {
            return buildOptionText(1, true);
        }
    }

    private static String getSubtitle() {
        // Strings are grouped four per difficulty. Mode 2 at difficulty 1 reads 0x106 + 2 + 4 =
        // 0x10C. mode must stay within 0..3, or it reads the next difficulty's block.
        return lookupString(0x106 +
                gameMode +
                (difficulty << 0x2));
    }

    // Copies the first count scores and sorts the copy in descending order.
    private static void sortScores(int count) {
        System.arraycopy(playerScores, 0, sortedScores, 0, count);
        // Because the compare is strict, equal scores keep their copied order. count must not
        // exceed either array's length. A count of 0 or 1 only copies.
        for (int pass = 1; pass < count; pass++) {
            for (int j = 0; j < count - pass; j++) {
                if (sortedScores[j] < sortedScores[j + 1]) {
                    int swap = sortedScores[j];
                    sortedScores[j] = sortedScores[j + 1];
                    sortedScores[j + 1] = swap;
                }
            }
        }
    }

    private static String buildTimeText(boolean alternate) {
        int kind = getChallengeKind();
        String timeText =
                intToString(targetTime / 1000);
        String countText = intToString(targetScore);
        switch (kind) {

            case 0:
            case 1:
                // Each non-alternate string sits 9 entries after its alternate one (275/284,
                // 282/291, 0x112/0x11B, 0x117/0x120). Mode 3 has its own pair instead of 275 + 3.
                setBuffer(lookupString(alternate
                        ? (gameMode == 3 ? 282 : 275 + gameMode)
                        : (gameMode == 3 ? 291 : 284 + gameMode)));
                replaceArgument(textBuffer, 0, countText);
                break;

            case 2:
            case 3:
                setBuffer(lookupString(alternate ? 0x112 : 0x11B));
                replaceArgument(textBuffer, 0, timeText);
                break;

            default:
                setBuffer(lookupString(alternate ? (0x117 + gameMode)
                        : (0x120 + gameMode)));
                replaceArgument(textBuffer, 0, countText);
                // The second argument is the time in mode 1. Otherwise it is a per-level string
                // counted from 0x155 in mode 2, or from 0x158 in other modes.
                replaceArgument(textBuffer, 1, gameMode == 1
                        ? timeText
                        : lookupString((gameMode == 2
                                ? 0x155 : 0x158) +
                                selectedTarget));
                break;
        }
        return textBuffer.toString();
    }

    /**
     * This is an instance method because getAppProperty belongs to the MIDlet. It returns null
     * unless the board is full, and callers must handle that.
     */
    private String getUrlText() {

        String url;
        if (demoMode) {
            // The property is read from the application descriptor or manifest. "N/A" is shown
            // when it is absent.
            if ((url = getAppProperty("VF-Live-URL")) == null) {
                url = "N/A";
            }
            if (platformExitNeeded)
                setBuffer(lookupString(139));
            else
                setBuffer(lookupString(138));
            replaceArgument(textBuffer, 0, url);
            return textBuffer.toString();
        }
        return null;
    }

    private static void drawCarousel(int param1, int param2) {
        pushClip(566944071696L, 0, 0);
        fillScreen(0xFFFFFF);

        popClip();
        int total = getSlotCount();
        int selection = getSlotValue();

        // Entering a new state resets both selections to the current selection, so the row appears in
        // place without scrolling.
        if (lastCarouselScreen != currentScreen) {
            lastCarouselScreen = currentScreen;
            currentSelection = selection;
            previousSelection = selection;
        }

        if (selection != currentSelection) {
            previousSelection = currentSelection;
            currentSelection = selection;
            scrollBase =
                    clock.now();
        }

        // This offset centres the selected item on screenWidth/2 by subtracting half its own width
        // plus every earlier item's width and gap. It must use the same widths and gap as the
        // drawing loop below.
        int scrollToLeft = (-measureItem(selection)) >> 1;
        for (int ii = 0; ii < selection; ++ii)
            scrollToLeft -= (measureItem(ii) + carouselGap);

        int scrollFromRight = (-measureItem(previousSelection)) >> 1;
        for (int ii = 0; ii < previousSelection; ++ii)
            scrollFromRight -= (measureItem(ii) + carouselGap);

        // Ease the scroll from the previous selection to the current one.
        int remaining = 1024 - min(clock.now() - scrollBase << 1, 1024);
        // Squaring gives an ease-out in 10-bit fixed point. At 256 units elapsed, remaining is 512
        // and progress is 256, so the row sits 25% at the old position and 75% at the new one.
        int progress = (remaining * remaining) >> 10;
        int offset = (scrollFromRight * progress + scrollToLeft * (1024 - progress)) >> 10;

        for (int i = 0; i < total; ++i) {
            int initialX =
                    screenWidth / 2 + offset;
            pushClip(566944071696L, 0, 0);
            boolean isSelected = (i == getSlotValue());

            int font = isSelected ? 0 : 2;

            String name = getSlotLabel(i);
            if (name.equals(lookupString(0x56)))
                name = gameLinkName;

            int itemWidth = measureItem(i);
            int flags;
            // Items whose top nibble is 0x2 use sprite 0xA/0xB with the low 12 bits as the frame.
            // Items with 0x1 use sprite 8/9 with bit 0 as the frame. Anything else is drawn as
            // text only.
            if (((flags = getCodeFlags(i)) & 0xF0000000) == 0x20000000) {
                int id;
                int iconHeight = getSpriteHeight((id = isSelected ? 0xB : 0xA));
                drawSprite(screenGraphics, id, initialX,
                        (screenHeight >> 1) - (iconHeight >> 1) + 1, flags & 0xFFF);
                drawText(font, name, initialX + iconHeight + 1, screenHeight >> 1,
                        Graphics.LEFT | Graphics.VCENTER);
            }
            else if ((flags & 0xF0000000) == 0x10000000) {
                int id;
                int centerY = getSpriteHeight(id = isSelected ? 0x9 : 0x8);
                centerY >>= 1;
                drawSprite(screenGraphics, id, initialX,
                        (screenHeight >> 1) - centerY - 1, flags & 0x00000001);
                drawText(font, name, initialX + getSpriteWidth(id) + 2,
                        screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
            }
            else {
                drawText(font, name, initialX, screenHeight >> 1,
                        Graphics.LEFT | Graphics.VCENTER);
            }

            popClip();
            offset += (itemWidth + carouselGap);
        }
    }

    private static int measureItem(int index) {
        String label = getSlotLabel(index);

        // The label at 0x56 is replaced by gameLinkName both here and in drawCarousel. Both places
        // must agree, or the centring drifts.
        if (label.equals(lookupString(0x56))) {
            label = gameLinkName;
        }

        int width = measureText(2, label);
        int flags;
        if (((flags = getCodeFlags(index)) & 0xF0000000) == 0x10000000 ||
                (flags & 0xF0000000) == 0x20000000) {
            width += 7;
        }

        return width;
    }

    private static void setTheme(byte colorTheme) {
        // partyMode always overrides the requested theme. The scenery is rebuilt because object
        // positions depend on theme.
        theme = partyMode ? (byte) partyLevel : colorTheme;
        initScenery();
    }

    private static void drawThemePanel(int panelWidth, int panelHeight) {
        Graphics g = screenGraphics;
        int x = objectX[spotlightObject];
        int y = objectY[spotlightObject];
        if (theme == 0 || theme == 2) {
            // Themes 0 and 2 place the panel 21 lower. Theme 0 moves its frame back up in the
            // drawGameScreen call below.
            y += 21;
        }
        int radius = max(y, 48);
        int startC = EffectTable.startColors[theme];
        int centerC = EffectTable.centerColors[theme];
        int endC = EffectTable.endColors[theme];
        // The panel is 218 wide, centred on x + 21 (109 is half of 218), and at least 96 tall.
        int w = 218;
        int left = x + 21 - 109;
        int top = y - radius;
        int fullH = radius << 1;
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        for (int ty = 0; ty < fullH; ty += 2) {
            // Cells that end at or above 0, or start past the clip, are skipped before any colour
            // work is done.
            if (top + ty <= -2 || top + ty >= clipHeight)
                continue;
            for (int tx = 0; tx < w; tx += 2) {
                if (left + tx <= -2 || left + tx >= clipWidth)
                    continue;
                int fx = (tx << 9) / w;
                int fy = (ty << 9) / fullH;
                if (fx > 254)
                    fx = 511 - fx;
                if (fy > 254)
                    fy = 511 - fy;
                // This is the centre glow. At fx = fy = 255 the root is 255, which scales to 264,
                // doubles to 528 and, less 200, clamps to 255. At an edge the value is -200,
                // clamped to 64.
                int horizColor = blendRgb(startC, centerC,
                        clamp(((integerSqrt(fx * fy) << 8) / 247 << 1) - 200,
                                64, 255));
                // The blend toward endC starts past 130/256 of the height (about 51%) and is full
                // from about 84%. The one-third test only skips the upper rows early.
                if (ty > fullH / 3)
                    horizColor =
                            blendRgb(horizColor, endC,
                                    clamp(((ty << 8) / fullH - 130) * 3, 0, 255));
                g.setColor(horizColor);
                fillRect(g, left + tx, top + ty, 2, 2);
            }
        }
        if (theme == 2) {
            // metallic textured effect
            EffectPool.setSeed(5155);
            for (int i = 0; i < 80; i++) {
                int c = blendRgb(0x00ffffff, EffectTable.centerColors[theme],
                        EffectPool.nextRandom(128));
                g.setColor(c);
                fillRect(g, EffectPool.nextRandom(128),
                        EffectPool.nextRandom(71), 1, 1);
            }
            drawFrame(g, 281, x, y);
        }
        else {
            drawFrame(g, 12, x, theme == 0 ? y - 21 : y);
        }

        // Each theme owns five frames starting at 259 + theme * 5. The set is drawn only when
        // that theme's 262 frame is loaded.
        if (getFrameImage(262 + theme * 5, 0) != null) {
            drawFrame(g, 263 + theme * 5,
                    theme == 0 ? 0 : theme == 1 ? -8 : -24,
                    theme == 2 ? 0 : 4);
            drawFrame(g, 259 + theme * 5, 0, 39);
            drawFrame(g, 262 + theme * 5,
                    (screenWidth >> 1) - 28, 0);
            drawFrame(g, 261 + theme * 5, 54, 4);
            drawFrame(g, 260 + theme * 5, 58, 14);
        }
    }

    private static void drawMenuScene() {
        int offset = gameMode * 333;
        setLiftOpen(false, false);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawParallaxScenery(offset, false, true, false, true, true, false, 0);
        drawGroundBand(screenGraphics);
        EffectPool.drawPool();
        if (currentScreen == 42 && !partyMode) {
            drawStatusBar(false, true, false, true);
        }
        EffectPool.spawnAmbient();
    }

    private static void setLiftOpen(boolean open, boolean unused) {
        // liftStartTime is stamped only when the lift direction changes, not on every call.
        if (open != liftOpen) {
            liftStartTime = clock.now();
            liftAnimating = true;
        }

        liftOpen = open;
    }

    private static void initLayer(int layer,
                                     int span, int y) {
        layerWidths[layer] = span;
        layerOffsets[layer] = 0;
        layerY[layer] = y;
        layerObjectCounts[layer] = 0;
    }

    private static int addSceneryObject(int sprite, int x, int y, int layer,
                                   int width) {

        // Scenery objects are capped at 94 across all layers. Past the cap the object is dropped and
        // -1 returned. Indices below 94 fit the byte arrays.
        if (sceneryCount < 94) {
            objectX[sceneryCount] = x;
            objectY[sceneryCount] = y;
            objectLayer[sceneryCount] = (byte) layer;
            objectType[sceneryCount] = (byte) sprite;
            // A width of 0 means the default of 32.
            objectWidth[sceneryCount] = width == 0 ? 0x20 : width;

            // initLayer must reset layerObjectCounts[layer] before a layer is refilled, or this row
            // keeps growing.
            layerObjects[layer][layerObjectCounts[layer]] = (byte) sceneryCount;
            ++layerObjectCounts[layer];
            ++sceneryCount;
            return sceneryCount - 1;
        }

        return -1;
    }

    private static void initScenery() {
        // Each layer's initLayer must run before its items are added, because it zeroes that
        // layer's count.
        sceneryCount = 0;
        initLayer(4, 146, 0);
        spotlightObject = addSceneryObject(0, 42, (theme == 1 ? 22 : 0) + 21, 4, 42);

        initLayer(3, 256, 80);
        addSceneryObject(8, 128, -15, 3, 17);

        // Layer 3 tiles sprites 1 and 2 every 24 pixels from 0 to 264, giving 22 entries.
        for (int tileX = 0; tileX < 256; tileX += 48) {
            addSceneryObject(1, tileX, 0, 3, 24);
            addSceneryObject(2, tileX + 24, 0, 3, 24);
        }

        initLayer(2, 512, 80);
        addSceneryObject(24, 472, 2, 2, 40);
        addSceneryObject(25, 384, 2, 2, 38);
        addSceneryObject(4, 346, 2, 2, 38);
        addSceneryObject(3, 256, 2, 2, 40);
        addSceneryObject(24, 216, 2, 2, 40);
        addSceneryObject(5, 89, 2, 2, 78);
        addSceneryObject(3, 0, 2, 2, 40);

        for (int tileX = 0; tileX < 512; tileX += 48) {
            addSceneryObject(22, tileX, 0, 2, 24);
            addSceneryObject(23, tileX + 24, 0, 2, 24);
        }

        initLayer(1, 640, 90);
        if (!countdownActive) {
            // The fixed seed gives the same layout on every rebuild. There is one draw per shown
            // item, so which items show changes the picks for later ones.
            EffectPool.setSeed(555);
            for (int mode = 0; mode < 4; mode++) {
                for (int c = 0; c < 5; c++) {
                    // && binds tighter than ||. An item shows if its state is 2, in hard mode, or
                    // when the board is full and forcedRedraw is set.
                    if (challengeBoard[mode][c] == 2 || partyMode || demoMode && forcedRedraw) {
                        int roll = EffectPool.nextRandom(100);
                        boolean isBubble = mode == 3 && (c == 0 || c == 4);
                        int blockItem =
                                isBubble ?
                                        27 :
                                        roll > 67 ?
                                                9 :
                                                roll > 33 ?
                                                        17 :
                                                        26;
                        int offsetX =
                                mode == 0 ?
                                        0 :
                                        mode == 1 ?
                                                170 :
                                                mode == 2 ?
                                                        341 :
                                                        512;
                        int columnX;
                        switch (c) {
                            case 0:
                                columnX = 109;
                                break;
                            case 1:
                                columnX = 8;
                                break;
                            case 2:
                                columnX = 51;
                                break;
                            case 3:
                                columnX = 32;
                                break;
                            default:
                                columnX = 91;
                                break;
                        }

                        addSceneryObject(blockItem, offsetX + columnX,
                                isBubble ? 9 : -24 >> max(3, randomBelow(8)), 1, 14);
                    }
                }
            }
        }
        addSceneryObject(18, 103, 0, 1, 23);
        addSceneryObject(12, 97, -4, 1, 21);
        addSceneryObject(21, 0, -2, 1, 8);
        addSceneryObject(10, 14, 0, 1, 23);
        addSceneryObject(19, 21, -4, 1, 21);
        addSceneryObject(11, 264, -2, 1, 8);
        addSceneryObject(6, 277, -4, 1, 84);
        addSceneryObject(10, 177, 0, 1, 23);
        addSceneryObject(19, 180, -4, 1, 21);
        addSceneryObject(10, 184, -8, 1, 23);
        addSceneryObject(19, 191, -8, 1, 21);
        addSceneryObject(18, 444, 0, 1, 23);
        addSceneryObject(12, 438, -4, 1, 21);
        addSceneryObject(18, 432, -4, 1, 23);
        addSceneryObject(7, 549, 6, 1, 91);
        addSceneryObject(19, 517, -2, 1, 21);
        addSceneryObject(10, 525, -4, 1, 23);
        addSceneryObject(19, 531, -8, 1, 21);

        // The second argument matches this layer's span: four 128-wide pieces end at 768 + 128 =
        // 896, as layer 1's last item ends at 549 + 91 = 640.
        initLayer(0, 896, 0);
        addSceneryObject(16, 768, 0, 0, 128);
        addSceneryObject(15, 512, 0, 0, 128);
        addSceneryObject(14, 256, 0, 0, 128);
        addSceneryObject(13, 0, 0, 0, 128);
    }

	private static void drawParallaxScenery(int target, final boolean snap, final boolean drawBackLayer, final boolean zoomIn, final boolean fixedZoom, final boolean drawAll, final boolean sceneryOnly, final int performerCount) {
		if (!fixedZoom) {
			// The zoom nudge is ±15, not ±30: 30 << 3 = 240, and 240 >> 4 = 15. The arithmetic
			// shift keeps -30 at -15. The result is then held to 0..1000, the range used as the
			// per-mille parallax scale below.
			target = clamp(target + ((zoomIn ? 30 : -30) << 3 >> 4), 0, 1000);
		}
		if (!snap) {
			// The start time is reset only when the target changes, so repeated calls with the
			// same target keep easing instead of restarting.
			if (target != AppTHQplay.parallaxTarget) {
				AppTHQplay.parallaxTarget = target;
				AppTHQplay.parallaxStartTime = AppTHQplay.clock.now();
			}
			// Each call moves the scale a fraction of the remaining gap. The fraction is
			// progress/1024, and progress grows by one per two clock units since the target last
			// changed. At 1024 the step equals the whole gap, so the scale lands exactly on the
			// target. Example: scale 1000, target 333, progress 512 gives step 667*512 >> 10 =
			// 333, so the scale becomes 667.
			final int progress = clamp(AppTHQplay.clock.now() - AppTHQplay.parallaxStartTime >> 1, 0, 1024);
			final int step = (AppTHQplay.parallaxScale - AppTHQplay.parallaxTarget) * progress >> 10;
			AppTHQplay.parallaxScale -= step;
		}
		else {
			AppTHQplay.parallaxScale = target;
		}
		// Layers are walked from 4 down to 0, so higher-numbered layers are painted first and end
		// up behind lower ones.
		for (int layer = 4; layer >= 0; --layer) {
			if (AppTHQplay.layerWidths[layer] > 0) {
				// At scale 0 the offset is 0. At 1000 the layer scrolls by its full width beyond
				// the screen. A layer whose width is 0 or less is skipped entirely and keeps
				// its previous offset.
				AppTHQplay.layerOffsets[layer] = (AppTHQplay.layerWidths[layer] - screenWidth) * AppTHQplay.parallaxScale / 1000;
				if (layer != 0 || (drawBackLayer && layer == 0)) {
					final byte objectCount = AppTHQplay.layerObjectCounts[layer];
					int lift = 0;
					int liftProgress;
					if (AppTHQplay.liftAnimating) {
						// This is a side effect inside drawing: once the lift has run 512 clock
						// units, the animation flag is cleared here (drawGroundBand does the same).
						// When closing, the progress runs backwards from 1024.
						if ((liftProgress = clamp(AppTHQplay.clock.now() - AppTHQplay.liftStartTime << 1, 0, 1024)) == 1024) {
							AppTHQplay.liftAnimating = false;
						}
						if (!AppTHQplay.liftOpen) {
							liftProgress = 1024 - liftProgress;
						}
					}
					else if (AppTHQplay.liftOpen) {
						liftProgress = 1024;
					}
					else {
						liftProgress = 0;
					}
					// This amounts to "open, or still visibly closing".
					if (AppTHQplay.liftOpen || (liftProgress > 0 && !AppTHQplay.liftOpen)) {
						int amount;
						if (AppTHQplay.liftAnimating) {
							amount = clamp(AppTHQplay.clock.now() - AppTHQplay.liftStartTime << 1, 0, 1024);
							if (!AppTHQplay.liftOpen) {
								amount = 1024 - amount;
							}
						}
						else if (AppTHQplay.liftOpen) {
							amount = 1024;
						}
						else {
							amount = 0;
						}
						int shift = 0;
						if (layer == 1) {
							// For layer 1 this is -amount >> 10. Arithmetic shift rounds down, so
							// any amount from 1 to 1024 gives -1. Layer 4 reaches 6 and layer 3
							// reaches 2 at 1024. Layers 0 and 2 never move.
							shift = -(amount * 2 >> 1) >> 10;
						}
						else if (layer == 4) {
							shift = amount * 6 >> 10;
						}
						else if (layer == 3) {
							shift = amount * 2 >> 10;
						}
						lift = shift;
					}
					// The seed is reset per layer, so the nextRandom draws below start from the
					// same seed every frame. Changing how many draws an object makes shifts the
					// picks of every later object in the layer.
					EffectPool.setSeed(555);
					for (int i = objectCount - 1; i >= 0; --i) {
						final byte object = AppTHQplay.layerObjects[layer][i];
						final int left = AppTHQplay.objectX[object] - AppTHQplay.layerOffsets[AppTHQplay.objectLayer[object]];
						// Culling uses the offset of the object's own layer. Placement uses the
						// offset of the layer being drawn.
						if (left + AppTHQplay.objectWidth[object] >= 0 && left < screenWidth) {
							final Graphics graphics = AppTHQplay.screenGraphics;
							final byte type = AppTHQplay.objectType[object];
							final int x = AppTHQplay.objectX[object] - AppTHQplay.layerOffsets[layer];
							final int y = AppTHQplay.objectY[object] + AppTHQplay.layerY[layer] + lift;
							boolean mirrored = false;
							final boolean visible = drawAll || sceneryOnly;
							switch (type) {
							case 1:
								break;
							case 2:
								mirrored = true;
								break;
							// Types 24, 25, 18, 19 and 23 set mirroring, then fall through to
							// their unmirrored partner case.
							case 24:
								mirrored = true;
							case 3:
								if (visible) {
									drawSprite(graphics, 247, x, y - 52, mirrored ? 0 : 1);
								}
								continue;
							case 25:
								mirrored = true;
							case 4:
								if (visible) {
									drawSprite(graphics, 246, x, y - 48, mirrored ? 1 : 0);
								}
								continue;
							case 5:
								if (visible) {
									drawSprite(graphics, 244, x, y - 48, 0);
									drawSprite(graphics, 244, x + 39, y - 48, 1);
								}
								continue;
							case 6:
								if (visible) {
									drawSprite(graphics, 245, x, y - 37, 0);
									drawSprite(graphics, 245, x + 42, y - 37, 1);
								}
								continue;
							case 7: {
								// The fountain sits on layer 1's baseline whatever layer lists it,
								// and it ignores the lift shift.
								final int baseY = AppTHQplay.objectY[object] + AppTHQplay.layerY[1];
								if (!sceneryOnly || drawAll) {
									drawSprite(graphics, 248, x, baseY - 56, 0);
								}
								if (sceneryOnly && !drawAll) {
									continue;
								}
								final int streamX = x + 91 - 22;
								final int streamTop = baseY - AppTHQplay.fountainHeight;
								graphics.setColor(11402495);
								if (AppTHQplay.pauseStartTick == 0 && !isPaused()) {
									for (int stream = 0; stream < 3; ++stream) {
										AppTHQplay.streamOffsets[stream] += 15;
										if (AppTHQplay.streamOffsets[stream] > AppTHQplay.fountainHeight) {
											// A stream that runs past the rain height restarts one
											// rain height above the next stream (0 follows 1, 1
											// follows 2, 2 follows 0), plus 15, which keeps the
											// three streams spaced.
											AppTHQplay.streamOffsets[stream] = AppTHQplay.streamOffsets[(stream == 0) ? 1 : ((stream == 1) ? 2 : 0)] - AppTHQplay.fountainHeight + 15;
											// This halves 5..9 through << 3 >> 4. For example, 9
											// gives 72 >> 4 = 4.
											AppTHQplay.streamWidths[stream] = (byte)(5 + randomBelow(5) << 3 >> 4);
										}
									}
								}
								// Clipping starts 10 pixels below the stream top, so fresh stream
								// ends are hidden.
								setClip(graphics, 0, streamTop + 10, screenWidth, AppTHQplay.fountainHeight - 10);
								for (int column = 0; column < 6; ++column) {
									final int columnX = column * 3;
									final int columnShift = EffectPool.nextRandom(AppTHQplay.fountainHeight);
									// The reseed comes after the column shift is drawn. So column
									// 0's shift continues the layer's sequence, while column c > 0
									// draws from seed 555*c.
									EffectPool.setSeed(555 * (column + 1));
									for (int stream = 0; stream < 3; ++stream) {
										final int width = AppTHQplay.streamWidths[stream] + EffectPool.nextRandom(3) << 3 >> 4;
										fillRect(graphics, streamX + columnX - (width >> 1), columnShift + streamTop + AppTHQplay.streamOffsets[stream], width, AppTHQplay.fountainHeight);
									}
								}
								graphics.setColor(EffectTable.highlightColors[min(2, AppTHQplay.difficulty)]);
								for (int column = 1; column < 5; ++column) {
									final int columnX = column * 2;
									final int columnShift = EffectPool.nextRandom(AppTHQplay.fountainHeight >> 1);
									EffectPool.setSeed(555 * (column + 1));
									for (int stream = 0; stream < 3; ++stream) {
										final int width = EffectPool.nextRandom(4) << 3 >> 4;
										fillRect(graphics, streamX + columnX - (width >> 1), columnShift + streamTop + AppTHQplay.streamOffsets[stream], width, AppTHQplay.fountainHeight);
									}
								}
								final int poolX = x + 91 - 15;
								setClip(graphics, 0, 96, screenWidth, screenHeight - 96);
								// With a frozen or paused game the wave phase is 0, so the pool
								// holds still.
								final int wave = (AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? (AppTHQplay.tick << 4) : 0;
								final int waveHeight = sinScaled(wave, 2);
								final int waveWidth = sinScaled(wave, 5);
								for (int ring = 2; ring >= 0; --ring) {
									graphics.setColor((ring == 0) ? EffectTable.highlightColors[min(2, AppTHQplay.difficulty)] : ((ring == 1) ? 11402495 : 7005674));
									// Rings go from largest (ring 2, 29x19 plus wave) to smallest
									// (ring 0, 19x9 plus wave). Smaller rings are painted over
									// larger ones.
									final int shrink = 5 * (2 - ring);
									final int ringHeight = 19 - shrink + waveHeight;
									final int ringWidth = 29 - shrink + waveWidth;
									fillOval(graphics, poolX - (ringWidth >> 1), 96 - (ringHeight >> 1), ringWidth, ringHeight);
								}
								setClip(graphics, 0, 0, screenWidth, screenHeight);
								if (AppTHQplay.pauseStartTick == 0 && !isPaused()) {
									// There is one splash group per 4 pixels of rain height,
									// spaced 4 pixels apart.
									final int dropCount = AppTHQplay.fountainHeight / 4;
									for (int drop = 1; drop < dropCount + 1; ++drop) {
										final int dropX = x + 91 - 30 + (drop << 2);
										for (int splash = 0; splash < 4; ++splash) {
											final int splashX = dropX - 1 + sinScaled((splash << 7) + 128, 3);
											final int splashY = 95 + sinScaled(splash << 7, 3);
											fillRect(graphics, splashX + randomBelow(8) - 4, splashY + randomBelow(8) - 4, 1, 1);
										}
									}
								}
								continue;
							}
							case 8:
								if (visible) {
									// The bob phase is masked to 0..511. Scenery-only passes never
									// bob.
									drawSprite(graphics, 255, x, y + ((!sceneryOnly && (AppTHQplay.gameSetUp || AppTHQplay.difficulty <= 0)) ? sinScaled(((AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? AppTHQplay.tick * 6 : 0) & 0x1FF, 2) : 0) - 20 - 31, 0);
								}
								continue;
							case 9:
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								// The frame is a random row of four (0, 4 or 8) plus a column that
								// advances once every 4 frames. A random per-object phase keeps
								// objects out of step.
								drawSprite(graphics, 253, x, y - 24, (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? AppTHQplay.tick : 0) + EffectPool.nextRandom(512) >> 2) % 4);
								continue;
							case 18:
								mirrored = true;
							case 10:
								if (visible) {
									drawSprite(graphics, 251, x, y - 11, mirrored ? 0 : 1);
								}
								continue;
							case 11:
								if (visible) {
									drawSprite(graphics, 257, x, y - 8, 0);
								}
								continue;
							case 19:
								mirrored = true;
							case 12:
								if (visible) {
									drawSprite(graphics, 250, x, y - 19, mirrored ? 0 : 1);
								}
								continue;
							case 13:
								if (visible) {
									drawModePanel(graphics, 0, x, 0);
								}
								continue;
							case 14:
								if (visible) {
									drawModePanel(graphics, 1, x, 0);
								}
								continue;
							case 15:
								if (visible) {
									drawModePanel(graphics, 2, x, 0);
								}
								continue;
							case 16: {
								final int current;
								// The sign is hidden in states 179, 178, 161 and 156.
								if (visible && ((current = AppTHQplay.currentScreen) != 179 && current != 178 && current != 161 && current != 156)) {
									drawModePanel(graphics, 3, x, 0);
								}
								continue;
							}
							case 17: {
								// Unlike types 9 and 26, this draws its random numbers before the
								// skip test. Moving the test would change the random picks of
								// later objects.
								final int frame = (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? AppTHQplay.tick : 0) + EffectPool.nextRandom(512) >> 2) % 4;
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								drawSprite(graphics, 252, x, y - 24, frame);
								continue;
							}
							case 21:
								if (visible) {
									drawFrame(graphics, 258, x, y - 10);
								}
								continue;
							case 23:
								mirrored = true;
							case 22: {
								if (!sceneryOnly && !drawAll) {
									continue;
								}
								graphics.setColor(5545392);
								drawSprite(graphics, 249, x, y - 5 - 5, mirrored ? 0 : 1);
								// The post is filled from y - 5 down to row 80.
								fillRect(graphics, x, y - 5, 24, 80 - (y - 5));
								continue;
							}
							case 26:
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								drawSprite(graphics, 254, x, y - 24, (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? AppTHQplay.tick : 0) + EffectPool.nextRandom(512) >> 2) % 4);
								continue;
							case 27: {
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								final int frame = (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? AppTHQplay.tick : 0) + EffectPool.nextRandom(512) >> 2) % 4;
								// The clip to rows above y cuts the sprite off at its baseline.
								setClip(graphics, 0, 0, screenWidth, y);
								drawSprite(graphics, 252 + EffectPool.nextRandom(2), x, y - 12, frame);
								setClip(graphics, 0, 0, screenWidth, screenHeight);
								continue;
							}
							default:
								continue;
							}
							// Only types 1 and 2 reach this shared drawing, because they break
							// rather than continue.
							if (sceneryOnly || drawAll) {
								graphics.setColor(7252408);
								drawSprite(graphics, 256, x, y - 10 - 5, mirrored ? 0 : 1);
								fillRect(graphics, x, y - 10, 24, 6);
							}
						}
					}
				}
				// The spotlight is drawn right after layer 3's objects, so it lies over layer 3
				// and under layers 2 to 0.
				if (layer == 3 && (drawAll || (performerCount > 0 && !sceneryOnly))) {
					EffectPool.updateTimed();
					final Graphics graphics = AppTHQplay.screenGraphics;
					final int beamWidth = screenWidth >> 1;
					final int lit = AppTHQplay.spotlightObject;
					final byte litLayer = AppTHQplay.objectLayer[lit];
					final int beamX = AppTHQplay.objectX[lit] - AppTHQplay.layerOffsets[litLayer] + (AppTHQplay.objectWidth[lit] >> 1) - (beamWidth >> 1);
					final int beamHeight = screenHeight - 96;
					graphics.setColor(EffectTable.highlightColors[AppTHQplay.theme]);
					EffectPool.setSeed(665);
					final int wavePhase = (AppTHQplay.pauseStartTick <= 0 && !isPaused()) ? (AppTHQplay.tick << 5) : 1;
					for (int row = beamHeight; row >= 0; row -= 3) {
						// The taper in 1/1024 steps grows from 0 at the top row to 32 at the beam
						// height. Example: height 64, row 32 gives (32768/64)*32 >> 10 = 16.
						final int taper = (row << 10) / beamHeight * 32 >> 10;
						final int rowX = beamX - 5 + EffectPool.nextRandom(10) + sinScaled((row << 5) + wavePhase, 2) % 512;
						final int halfTaper = taper >> 1;
						fillRect(graphics, rowX + halfTaper, row + 96, beamWidth - taper, 3);
						fillRect(graphics, rowX + (taper >> 2), row + 96 + 1, beamWidth - halfTaper, 1);
					}
				}
			}
		}
	}
	private static void updateStage(final boolean drawBackLayer, final boolean zoomIn, final boolean fixedZoom) {
		// The stage index picks the target in steps of 333. State 80 forces a fixed zoom.
		drawParallaxScenery(AppTHQplay.gameMode * 333, false, drawBackLayer, zoomIn, fixedZoom || AppTHQplay.currentScreen == 80, true, false, 0);
	}
	private static void drawHud(final Graphics graphics, final boolean skipTop) {
		if (!skipTop) {
			pushClip(343605772290L, 0, 0);
			fillScreen(EffectTable.skyColors[theme]);
			popClip();
			graphics.setColor(EffectTable.bandColors[theme]);
			fillRect(graphics, 0, 82, screenWidth, 9);
		}
		pushClip(386555445254L, 0, 0);
		fillScreen(AppTHQplay.difficulty == 0 ? 15329769 : EffectTable.groundColors[theme]);
		graphics.setColor(AppTHQplay.difficulty == 0 ? 12698049 : 13882323);
		fillRect(graphics, 0, (screenHeight >> 2) + 1, screenWidth, 1);
		fillRect(graphics, 0, screenHeight - 5, screenWidth, 3);
		graphics.setColor(2667992);
		fillRect(graphics, 0, screenHeight - 2, screenWidth, 2);
		popClip();
		drawGradientBar(graphics, 13627381, 2667992, 0, 96, screenWidth, screenHeight - 96, 2);
	}
	private static void drawModePanel(final Graphics graphics, final int panel, final int x, final int n3) {
		saveClip(graphics);
		setClip(graphics, x, 0, screenWidth, screenHeight);
		pushClip(x, 0, screenWidth, screenHeight, x, 0);
		switch (panel) {
		case 0: {
			final int bob = (AppTHQplay.pauseStartTick > 0) ? 0 : sinScaled(AppTHQplay.tick << 3, 2);
			drawFrame(AppTHQplay.screenGraphics, 278, 47, bob + 112);
			drawSpriteFrame(AppTHQplay.screenGraphics, 279, 47, bob + 112 + 3, 0, 34, false);
			break;
		}
		case 1: {
			drawBeatMeter(false);
			break;
		}
		case 2: {
			drawCrowd(false);
			break;
		}
		case 3: {
			drawPanelBorder();
			renderHud(false);
			break;
		}
		default:
			break;
		}
		popClip();
		restoreClip(graphics);
	}
	private static void drawTitle(final long region, final String s, final int dx, final int n3) {
		pushClip(region, dx, 0);
		drawAnchoredText(0, s, Graphics.HCENTER | Graphics.VCENTER);
		popClip();
		// Stage marks show only with this banner, and only when the text matches entry 8 or the
		// intro of state 42 has not finished.
		if (region == 2814827083595793L && s != null && (s.equals(lookupString(8)) || (AppTHQplay.currentScreen == 42 && !AppTHQplay.partyMode))) {
			pushClip(12947990664904712L, dx, 0);
			final int centerY = screenHeight >> 1;
			for (int i = 4; i >= 0; --i) {
				drawSprite(AppTHQplay.screenGraphics, 285, 3 + i * 7, centerY, (AppTHQplay.challengeBoard[AppTHQplay.gameMode][i] == 2) ? 0 : 1);
			}
			popClip();
		}
	}
	private static void drawBanner(final long region, final int dy) {
		final boolean first = region == 2533459478511674L;
		final boolean showSprite = first || region == 12948033616805946L;
		final boolean bordered = region == 3377798511591529L;
		pushClip(region, 0, dy);
		fillScreen(16777215);
		if (bordered) {
			AppTHQplay.screenGraphics.setColor(14217720);
			drawRect(AppTHQplay.screenGraphics, 0, 0, screenWidth - 1, screenHeight - 1);
		}
		popClip();
		if (showSprite) {
			pushClip(first ? 21955348831535108L : 11259299716530180L, 0, dy);
			drawSprite(AppTHQplay.screenGraphics, 14, 0, 0, first ? 0 : 1);
			popClip();
		}
	}
	private static void drawGroundBand(final Graphics graphics) {
		int top = 148;
		int liftProgress;
		if (AppTHQplay.liftAnimating) {
			liftProgress = clamp(AppTHQplay.clock.now() - AppTHQplay.liftStartTime << 1, 0, 1024);
			if (liftProgress == 1024) {
				AppTHQplay.liftAnimating = false;
			}
			if (!AppTHQplay.liftOpen) {
				liftProgress = 1024 - liftProgress;
			}
		}
		else {
			liftProgress = (AppTHQplay.liftOpen ? 1024 : 0);
		}
		if (AppTHQplay.liftOpen || (liftProgress > 0 && !AppTHQplay.liftOpen)) {
			// A fully open lift raises the band top from 148 to 139 (1024*9 >> 10 = 9).
			top = 148 - (liftProgress * 9 >> 10);
		}
		graphics.setColor(EffectTable.groundColors[theme]);
		fillRect(graphics, 0, top, 128, screenHeight - top);
	}
	private static void drawLoading() {
		if (AppTHQplay.recordsLoaded) {
			drawBackground(false);
			return;
		}
		fillScreen(16777215);
	}
	private static void drawMessage() {
		// A start of 0 or less means no message is showing.
		if (AppTHQplay.messageStart <= 0) {
			return;
		}
		final int now = AppTHQplay.gameClock.now();
		// The timeline runs from -256 to 2256. From -256 to 0 the bar grows. Between 0 and 2000
		// the bar is full: text slides in before 256 and slides out from 1744. From 2000 the bar
		// shrinks. At 2256 or later the follow-up state is chosen instead.
		final int time = now - AppTHQplay.messageStart - 256;
		if (time < 2256) {
			final Graphics g = AppTHQplay.screenGraphics;
			g.setColor(16777215);
			final int fontHeight = getFontHeight(0);
			if (time > 0 && time < 2000) {
				final int centerX = screenWidth >> 1;
				final int centerY = screenHeight >> 1;
				fillRect(AppTHQplay.screenGraphics, 0, centerY - (fontHeight >> 1), screenWidth, fontHeight);
				if (time < 256) {
					drawText(0, AppTHQplay.statusText, screenWidth - sinScaled(time >> 1, centerX), centerY, Graphics.HCENTER | Graphics.VCENTER);
				}
				else {
					if (time >= 1744) {
						drawText(0, AppTHQplay.statusText, centerX - sinScaled(time - 1744 >> 1, centerX), centerY, Graphics.HCENTER | Graphics.VCENTER);
						return;
					}
					drawText(0, AppTHQplay.statusText, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else if (time > -256) {
				final int barHeight = (time < 0) ? (fontHeight - sinScaled(abs(time) >> 1, fontHeight)) : (fontHeight - sinScaled(time - 2000 >> 1, fontHeight));
				fillRect(AppTHQplay.screenGraphics, 0, (screenHeight >> 1) - (barHeight >> 1), screenWidth, barHeight);
			}
			return;
		}
		// Once the message has run, this state request repeats on every call until the message is
		// replaced or cleared.
		if (AppTHQplay.statusText.equals(lookupString(23)) || AppTHQplay.statusText.equals(lookupString(25)) || AppTHQplay.statusText.equals(lookupString(26))) {
			AppTHQplay.pendingEvent = 70;
			return;
		}
		if (AppTHQplay.statusText.equals(lookupString(24))) {
			AppTHQplay.pendingEvent = 71;
		}
	}

    private static void drawSoftkeyBar() {
        int screen = currentScreen;
        pushClip(635663548428L, 0, 0);
        int flags = getCodeFlags(selectionIndex[currentScreen]);
        int leftKey;
        // -128 marks an empty softkey slot. Slot 5 stands in for the left key and slot 3 for the
        // right key, and the label stays null when both slots are empty.
        if ((leftKey = slotItems[0]) == -128) {
            leftKey = slotItems[5];
        }
        String leftLabel = leftKey == -128 ? null : getCommandLabel(leftKey);
        // When the top four flag bits are 0x1 or 0x2, the left label is always text 57.
        if ((flags & 0xf0000000) == 536870912 || (flags & 0xf0000000) == 268435456) {
            leftLabel = lookupString(57);
        }
        int rightKey;
        if ((rightKey = slotItems[1]) == -128) {
            rightKey = slotItems[3];
        }
        String rightLabel = rightKey == -128 ? null : getCommandLabel(rightKey);
        drawAnchoredText(1, leftLabel, 6);
        // Screen 48, and screen 42 while backing out is not allowed, show sprite 280 at the right
        // edge in place of the right label.
        if (screen != 48 && (screen != 42 || partyMode)) {
            drawAnchoredText(1, rightLabel, 10);
        } else {
            drawSprite(screenGraphics, 280, screenWidth - 9, (screenHeight >> 1) - 2, 0);
        }
        popClip();
    }

    // Ten segments; those up to value/total are highlighted
    private static void drawProgressBar(Graphics graphics, int value, int total, int reserved, int y) {
        int x = (screenWidth >> 1) - 35 - 4;
        // The 15/16 factor keeps a full bar at index 9, and total must not be zero. For example,
        // 100 of 100 gives 1500>>4 = 93 and 930/100 = 9, so all ten segments light. 50 of 100
        // gives 46 and then 4, so segments 0 to 4 light. A value of 0 still lights segment 0.
        int filled = 0 + 10 * (value * 15 >> 4) / total;
        for (int segment = 0; segment < 10; segment++) {
            int color = filled < segment ? 10855845 : 16742400;
            graphics.setColor(color);
            fillRect(graphics, x, y + 21, 7, 8);
            x += 8;
        }
    }

    private static void drawGameScreen(boolean showMenuBar, boolean bare, boolean highlight, boolean selected,
            boolean expanded, boolean animate) {
        // Screen mode 1 leaves the background image undrawn.
        if (gamePhase != 1) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // A bare screen skips both the header and the foreground.
        if (!bare) {
            setLiftOpen(true, false);
        }
        updateStage(animate, highlight, bare);
        if (!bare) {
            drawGroundBand(screenGraphics);
        }
        if (hasPopup()) {
            EffectPool.drawPool();
        }
        if (showMenuBar) {
            drawStatusBar(highlight, expanded, selected, false);
        }
    }

    private static void showInfoScreen(String s) {
        // The non-short-circuit | still calls needsRedraw(), but the block runs on every call.
        if (needsRedraw() | true) {
            drawLoading();
            drawFrame(screenGraphics, 0, 64, 72);
            drawSpriteFrame(screenGraphics, 1, 39, 112, 0, 50, false);
            drawSoftkeyBar();
            drawTitle(2814779838955537L, s, 0, 0);
        }
        // This condition is always true, so every call repaints and records the repaint state.
        if (needsRedraw() | true || getRepaintState() != lastRepaintState) {
            repaint(0, 0);
            lastRepaintState = getRepaintState();
        }
    }

    private static void showMessage(String s) {
        if (needsRedraw() | true) {
            showDialog(s, true, false, false);
        }
    }

    private static void showPlayMessage(String s) {
        drawPlayBackground();
        showDialog(s, false, false, false);
    }

    private static void showFadeMessage(String s) {
        // Fading stays true for 12 frames after pauseStartTick and forces a redraw on each of them.
        boolean fading = tick - pauseStartTick < 12;
        if (needsRedraw() || fading) {
            if (gamePhase == 2) {
                drawPlayBackground();
            } else {
                drawBackground(false);
                drawModePanel(screenGraphics, gameMode, 0, 0);
                drawStatusBar(false, true, false, false);
            }
            // Translucent black overlay whose alpha grows with the frames since the fade started
            int color = 0 | min(50, (tick - pauseStartTick) << 3) << 25;
            Graphics graphics = screenGraphics;
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            // The translation is removed so the fill rectangle and the clip are compared in the
            // same untranslated coordinates. The origin's offset becomes the rectangle's top-left
            // corner.
            graphics.translate(-translateX, -translateY);
            int left = 0 + translateX;
            int top = 0 + translateY;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clipRight = clipWidth + clipX;
            int clipBottom = clipHeight + clipY;
            int right = left + screenWidth;
            int bottom = top + screenHeight;
            // The overlay is drawn only where the screen rectangle overlaps the current clip, and
            // it is cut down to that overlap.
            if (left < clipRight && top < clipBottom && right > clipX && bottom > clipY) {
                if (left < clipX) {
                    left = clipX;
                }
                if (top < clipY) {
                    top = clipY;
                }
                if (right > clipRight) {
                    right = clipRight;
                }
                if (bottom > clipBottom) {
                    bottom = clipBottom;
                }
                int width = right - left;
                int height = bottom - top;
                if (width > 0 && height > 0) {
                    // The clip is set to a fixed 128x160 area while the triangles fill, and the
                    // saved clip is put back straight after.
                    setClip(graphics, 0, 0, 128, 160);
                    DirectGraphics directGraphics;
                    (directGraphics = DirectUtils.getDirectGraphics(graphics))
                            .fillTriangle(left - 1, top, left + width, top, left + width, top + height, color);
                    directGraphics.fillTriangle(left - 1, top, left + width, top + height, left - 1, top + height, color);
                    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                }
                // The translation is restored on both paths so later drawing keeps its origin.
                graphics.translate(translateX, translateY);
            } else {
                graphics.translate(translateX, translateY);
            }
            drawTitle(2815230810521617L, s, 0, 0);
            pushClip(635663548428L, 0, 0);
            fillScreen(EffectTable.groundColors[theme]);
            popClip();
            drawSoftkeyBar();
        }
        if (needsRedraw() | true || fading || getRepaintState() != lastRepaintState) {
            repaint(0, 0);
            lastRepaintState = getRepaintState();
        }
    }

    private static void showGameMessage(String s, boolean highlight, boolean selected, boolean emphasized,
            boolean reserved) {
        if (needsRedraw() | true) {
            drawGameScreen(true, false, selected, highlight || emphasized, false, true);
        }
        showDialog(s, false, highlight, selected);
    }

    private static void showConfirmScreen(String s) {
        if (needsRedraw() | true) {
            drawLoading();
            drawBanner(3377798511591529L, 0);
            drawTitle(3940757054685201L, s, 0, 0);
            drawSoftkeyBar();
        }
        drawScrollingText(4503801497124939L, 17170158263271427L, 17170501860655107L, 0);
    }

    private static void showLoading(String s) {
        // When demoMode is set, text 2 is shown as text 1.
        if (demoMode && s != null && s.equals(lookupString(2))) {
            s = lookupString(1);
        }
        // A full black clear happens on a screen change, or once per request; the flag is reset
        // here.
        if (screenChanged() || clearRequested) {
            fillScreen(0);
            clearRequested = false;
        }
        // For the first 512 units of the phase an empty bar is drawn and the method returns, so
        // the real progress is not shown yet.
        if (getPhaseTime() < 512 && recordsLoaded) {
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 0, 67, screenWidth, 33);
            drawProgressBar(screenGraphics, 0, 100, 0, 67);
            if (s != null) {
                drawText(0, s, screenWidth >> 1, 78, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        pushClip(287771197473L, 0, 0);
        int done = loadProgress[1];
        int total;
        // With no total known, the bar is shown full as 1 of 1, which keeps drawProgressBar from
        // dividing by zero.
        if ((total = loadProgress[0]) == 0) {
            done = 1;
            total = 1;
        }
        if (total != 0) {
            fillScreen(16777215);
            drawProgressBar(screenGraphics, done, total, 0, 0);
        }
        if (s != null) {
            drawText(0, s, screenWidth >> 1, 11, Graphics.HCENTER | Graphics.VCENTER);
        }
        popClip();
    }

    private static void fillScreenBackground(boolean highlighted) {
        if (needsRedraw()) {
            pushClip(635663548428L, 0, 0);
            fillScreen(highlighted ? EffectTable.groundColors[difficulty] : 16777215);
            popClip();
        }
    }

    private static void drawPlayBackground() {
        drawScreen(true);
        if (gamePhase < 1) {
            pushClip(635663548428L, 0, 0);
            fillScreen(EffectTable.groundColors[theme]);
            popClip();
        }
        drawSoftkeyBar();
    }

    private static void drawArrow(long region, int transform, int dx, int dy, boolean alternate) {
        // Stage 0 draws two copies of sprite 277 for this region, set 7 pixels either side of the
        // point with the second one 3 pixels lower. Only the first copy uses the given transform.
        if (gameMode == 0 && region == 16044241177149454L) {
            drawSprite(screenGraphics, 277, unpackX(region) + dx - 7, unpackY(region) + dy, transform);
            drawSprite(screenGraphics, 277, unpackX(region) + dx + 7, unpackY(region) + dy + 3, 0);
            return;
        }
        drawSprite(screenGraphics, alternate ? 277 : 276, unpackX(region) + dx, unpackY(region) + dy, transform);
    }

    private static void readGameLinkProperties() {
        String appProperty;
        // Only the exact value "TRUE" enables the link. The URL and name keys end in the locale
        // code, and the URL can be null. A missing name leaves the previous gameLinkName in place,
        // and disabling leaves both strings untouched.
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            String localeCode = languageCode;
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(localeCode).toString());
            String linkName;
            if ((linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(localeCode).toString())) != null) {
                gameLinkName = unescapeUnicode(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    private static void drawBoardScreen(boolean force) {
        if (needsRedraw() || force) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawParallaxScenery(gameMode * 333, false, true, false, true, true, false, 0);
        }
    }

    private static void showDefaultPlayMessage() {
        showPlayMessage(lookupString(14));
    }

    private static void showLoadingScreen() {
        if (needsRedraw()) {
            drawLoading();
            fillScreenBackground(false);
        }
        showLoading(lookupString(2));
    }

    private static void showBoardMessage(String s) {
        if (needsRedraw() | true) {
            if (gamePhase != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawParallaxScenery(gameMode * 333, true, true, false, true, true, false, 0);
            drawGroundBand(screenGraphics);
        }
        showDialog(s, false, false, false);
    }

    private static void showSceneMessage(String s) {
        if (needsRedraw() | true) {
            if (gamePhase != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            updateStage(true, false, false);
            drawGroundBand(screenGraphics);
            drawStatusBar(false, false, false, false);
        }
        showDialog(s, false, false, false);
    }

    private static void showChoiceScreen(boolean second, boolean skipBox) {
        drawGameScreen(true, false, second, true, false, true);
        if (!skipBox) {
            showDialog(null, false, true, second);
        }
        drawTitle(2814827083595793L, lookupString(second ? 8 : 7), 0, 0);
        drawScrollArrows(true, !second);
        drawSoftkeyBar();
    }

    private static void drawCountdownScreen(boolean byTime) {
        // The remaining time is clamped at 0, so progress below never exceeds 128.
        int remaining = max(stateEndTime - clock.now(), 0);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The board value counts down from 999, either by a tenth of the phase time or by the
        // phase progress.
        drawParallaxScenery(999 - (byTime ? getPhaseTime() / 10 : interpolate(0, 999)), true, true, false, true, true, false, 0);
        drawGroundBand(screenGraphics);
        EffectPool.drawPool();
        if (remaining < 500) {
            setLiftOpen(true, false);
            // Slide the sprite group in during the last 500 time units
            int progress = (500 - remaining << 7) / 500;
            int x = -44 + sinScaled(progress, 44);
            int y = 24 + sinScaled(progress, -24);
            drawAvatar(screenGraphics, 103082098814L, false, true, false, x, y, false);
        }
    }

    private static void drawSlideIn() {
        drawGameScreen(true, false, false, true, true, true);
        drawAvatar(screenGraphics, 103082098814L, false, true, false, interpolate(-44, 0), 0, false);
    }

    private static void drawSlideOut() {
        drawGameScreen(true, false, false, true, true, true);
        drawAvatar(screenGraphics, 103082098814L, false, true, false, interpolate(0, -44), 0, false);
    }

    private static void setItemMessage(int index) {
        if (needsRedraw()) {
            // A negative index selects text 158 with no item name. Otherwise parameter 0 of text
            // 115 is filled with playerNames[index].
            if (index < 0) {
                statusMessage = lookupString(158);
                return;
            }
            setBuffer(lookupString(115));
            replaceArgument(textBuffer, 0, playerNames[index]);
            statusMessage = textBuffer.toString();
        }
    }

    private static void drawScrollArrows(boolean atStart, boolean atEnd) {
        int offset = computeBarOffset(true);
        // The left arrow is hidden at the end. The right arrow shows when not at the start, and
        // also at the end.
        if (!atEnd) {
            drawArrow(844506535428110L, 0, -offset, 0, false);
        }
        if (!atStart || atEnd) {
            drawArrow(31243804020178958L, 1, offset, 0, false);
        }
    }

    // Value between from and to by the progress of the current phase
    private static int interpolate(int from, int to) {
        // Phase progress is in 128ths, so stateEndTime must differ from stateStartTime. Halfway through
        // the phase gives 64.
        return from + sinScaled((getPhaseTime() << 7) / (stateEndTime - stateStartTime), to - from);
    }

    private static void drawNotice() {
        pushClip(287771197473L, 0, 0);
        fillScreen(16777215);
        drawAnchoredText(0, lookupString(150), Graphics.HCENTER | Graphics.VCENTER);
        popClip();
    }

    private static void drawScoreBanner(int direction) {
        drawScreen(false);
        screenGraphics.setColor(16777215);
        fillRect(screenGraphics, 0, (screenHeight >> 1) - 8, screenWidth, 17);
        String value = intToString(bankedPoints);
        String label;
        setBuffer(label = lookupString(332));
        int width = measureText(2, label) + measureText(0, value);
        // The pair is centred on its combined width, with the label measured in font 2 and the
        // value in font 0.
        int x = (screenWidth >> 1) - (width >> 1);
        drawPair(value, null,
                direction == 0 ? x : interpolate(direction > 0 ? screenWidth + width : x, direction > 0 ? x : -width), 0);
        drawSoftkeyBar();
    }

	/**
	 * Handles the lowest pending event bit.
	 * @return true once no event is left pending
	 */
	private boolean processEvents()
	{
		int size = 32;

		for ( int i = 0; i < size; i++ ) {
			int bit = 1 << i;
			boolean pending = (pendingEvents & bit) != 0;

			if ( pending ) {
				// The bit is cleared before its handler runs, so a handler can queue the same
				// event again for a later call. Bits with no case, such as 0x200, are cleared and
				// otherwise ignored.
				pendingEvents &= ~bit;
				loadProgress[1]++;
			}

			if ( !pending ) {
				continue;
			}

			switch ( bit ) {
			case 0x1:
				hasSave = false;
				resetStage();
				break;
			case 0x2:
				saveRecord("playgd");
				break;
			case 0x4:
				loadRecord("playgd");
				break;
			case 0x8:
				saveRecord("playgf");
				break;
			case 0x10:
				loadRecord("playgf");
				break;
			case 0x20: {
				switch (gameMode) {
				case 0:
					shotArcY = new int[7];
					shotAngle = new int[7];
					shotX = new int[7];
					shotY = new int[7];
					shotDuration = new int[7];
					shotScale = new byte[7];
					shotTarget = new byte[7];
					shotFromLeft = new boolean[7];
					shotIsBomb = new boolean[7];
					shotLaunchTick = new int[7];
					break;
				case 1:
					boardCellsPrev = new byte[20];
					rowVelocity = new int[4];
					break;
				case 2:
					figureStyles = new byte[9];
					figureX = new int[9];
					figureY = new int[9];
					figureRise = new int[9];
					figureFall = new int[9];
					figureState = new byte[9];
					figureLane = new byte[9];
					figureSize = new byte[9];
					ballAngle = new int[2];
					ballX = new int[2];
					ballY = new int[2];
					ballTimer = new int[2];
					ballShadow = new byte[2];
					ballWidth = new byte[2];
					ballFlags = new byte[2];
					break;
				default:
					break;
				}
				// Modes 0 and 2 share pointValues and figureStart, sized to match their per-mode
				// arrays: 7 for mode 0, 9 for mode 2.
				if( gameMode % 2 == 0 ) {
					pointValues = new byte[  (gameMode == 0) ? 7 : 9  ];
					figureStart = new int[ pointValues.length ];
				}
				elapsedTime = 0;
				score = 0;
				targetReached = false;
				dying = false;
				patternDone = false;
				statusText = null;
				sequenceFinished = false;
				lapCount = 0;
				roundNumber = 0;
				challengeKind = getChallengeKind();
				// -10000 lies far outside the 0-based elapsedTime and index values set here, so
				// these fields start as "no value yet".
				messageStart = -10000;
				lastSpawnTick = -10000;
				switch (gameMode) {
				case 0:
					setBuffer("/minigame1-party");
					// Appends the 1-based level to the name set by setBuffer; difficulty 0 gives
					// "/minigame1-party1". In hard mode partyLevel picks the level instead.
					textBuffer.append(partyMode ? (partyLevel + 1) : (difficulty + 1));
					loadLevel(textBuffer.toString(), "/minigame1-levels", gameMode, 5);
					selectedLane = 1;
					previousLane = 0;
					movingLane = 0;
					fireState = 0;
					playerY = 0;
					lastFireTick = -10000;
					moveTick = -10000;
					cursorFrame = 0;
					for (int shot = 6; shot >= 0; shot--) {clearShot(shot);}
					break;
				case 1:
					setBuffer("/minigame2-party");
					textBuffer.append(partyMode ? (partyLevel + 1) : (difficulty + 1));
					loadLevel(textBuffer.toString(), "/minigame2-levels", gameMode, 5);
					fallen = false;
					flashShown = false;
					dirX = 1;
					fallTime = -10000;
					lastSpawnTick = -10000;
					patternDone = false;
					hopStep = 0;
					hopping = false;
					prevTarget = 0;
					beatX = 2;
					beatY = 0;
					prevBeatX = 2;
					prevBeatY = 0;
					dirY = 1;
					patternReady = false;
					for (int row = 0; row < 4; rowPhase[row++] = 0) {
					}
					loadNextPattern(false);
					break;
				case 2:
					setBuffer("/minigame3-party");
					textBuffer.append(partyMode ? (partyLevel + 1) : (difficulty + 1));
					loadLevel(textBuffer.toString(), "/minigame3-levels", gameMode, 2);
					// Indices 8 down to 0 rely on the 9-element arrays allocated for mode 2 above.
					for (int figure = 8; figure >= 0; --figure) {
						figureX[figure] = 0;
						figureY[figure] = 0;
						pointValues[figure] = 0;
						figureStyles[figure] = 0;
						figureStart[figure] = -10000;
						figureRise[figure] = 0;
						figureFall[figure] = 0;
						figureState[figure] = 0;
						figureLane[figure] = 0;
						figureSize[figure] = 0;
					}
					for (int ball = 1; ball >= 0; --ball) {
						resetDrop(ball);
						ballWidth[ball] = 0;
					}
					dropSpawnX = 0;
					activeBall = 0;
					ballVelocity = 0;
					angularDirection = 1;
					aimAngle = 80;
					roundStarted = true;
					if (partyMode) {
						// The first level gets 10 rounds and any later one gets 7; prevAimDots
						// starts equal to it.
						pendingRounds = (partyLevel == 0) ? 10 : 7;
					} else {
						pendingRounds = (difficulty == 0) ? 10 : 7;
					}
					prevAimDots = pendingRounds;
					aimDotSpacing = 7;
					aimStartTick = -10000;
					// Applied only outside hard mode, and before spawnDrop() so the round is
					// built with the adjusted values.
					if (activeChallenge != 0 && !partyMode) {
						applyDifficulty();
					}

					spawnDrop();
					// Assigned after spawnDrop(), so any value it gives these two fields is
					// overwritten.
					for (int ball = 1; ball >= 0; --ball) {
						ballX[ball] = 288768;
						ballY[ball] = 153;
					}
					break;
				case 3:
					setBuffer("/minigame4-party");
					textBuffer.append(partyMode ? (partyLevel + 1) : (difficulty + 1));
					loadLevel(textBuffer.toString(), "/minigame4-levels", gameMode, 3);
					leanStep = -7;
					jumpStart = elapsedTime;
					jumpDuration = 0;
					direction = 40;
					lean = 0;
					cursorFrame = 2;
					swayAngle = 0;
					offsetY = 0;
					offsetX = 0;
					swayVelocity = 0;
					targetAngle = 0;
					currentDirection = 0;
					prevDirection = 0;
					wheelPhase = 0;
					turning = false;
					countedStep = false;
					stepCount = difficulty;
					stepAccumulator = 0;
					stepThreshold = 0;
					stepIncrement = 0;
					hitFrame = -10000;
					flashDone = false;
					balance = -1;
					missCount = 0;
					// Bit 2 is set before advanceRound(true) runs.
					activeMask |= 2;
					advanceRound(true);
					inAir = false;
					jumpBase = 0;
					jumpAmplitude = 0;
					patternDone = false;
					break;
				default:
					break;
				}
				break;
			}
			case 64:
				// Rebuilds the tables, then writes both records so stored data matches the reset
				// state.
				resetStage();
				resetProgress();
				// the new game is saved from now on, as a first start's is
				hasSave = !demoMode;
				saveRecord("playgf");
				saveRecord("playgd");
				savedPartyLevel = 0;
				savedRoundOption = 0;
				savedPlayerOption = 0;
				savedGameMode = 0;
				choiceOption = 0;
				break;
			case 0x80:
			{
				changeLanguage(languageOption);
				readGameLinkProperties();
				break;
			}
			case 0x100:
			{
				createOffscreen(128, 160);
				break;
			}
			case 0x400:
			{
				initScenery();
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

	private static boolean advanceLoading( int mask, int eventBits, boolean useSpriteList )
	{
		// pendingBits keeps eventBits only while loading is still in progress; it is cleared once
		// updateLoading reports done.
		pendingBits = eventBits;

		boolean done;
		
		// spriteList is passed on only when useSpriteList is set.
		if( useSpriteList ) {
			done = updateLoading( mask, spriteList, true, false );
		} else {
			done = updateLoading( mask, null, true, false );
		}
		if ( !done ) {
			return false;
		}

		pendingBits = 0;
		pendingEvent = 75;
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
		int count = 0;
		int idx = -1;

		do {
			// The search restarts one past the last match, so overlapping matches count: "aaa"
			// with "aa" gives 2.
			idx = string.indexOf( sub, idx + 1 );

			if ( idx != -1 ) {
				count++;
			}
		} while ( idx != -1 );

		return count;
	}

	/**
	 * Splits the key list into the letters of each key, keeping only
	 * the characters allowed in the current input mode.
	 */
	private static void buildKeyLabels()
	{
		int label = 0;
		int start = 0;
		int end;

		do {
			// Each "|"-terminated chunk becomes one label, so keyList yields 12 labels and keyLabels
			// needs at least 12 slots. Text after the last "|" is ignored.
			end = keyList.indexOf( "|", start );
			if ( end != -1 ) {
				setBuffer( keyList.substring( start, end ) );

				// filter if needed
				for ( int pos = 0; pos < textBuffer.length(); pos++ ) {
					if ( !isAllowedChar( textBuffer.charAt( pos ) ) ) {
						textBuffer.deleteCharAt( pos );
						// Steps back after a deletion so the character that moved into slot pos is
						// checked too. In numeric mode "ABC2" becomes "2", and "*+" and "#" become
						// empty.
						pos--;
					}
				}
				keyLabels[label] = textBuffer.toString();

				start = end + 1;
				label++;
			}
		} while ( end != -1 );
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
		int entry = 0;

		final String valueSeparator = ":";
		final String entrySeparator = ";";
		int separatorIndex;
		int entryEnd = -1;

		do {
			// Expects "low:high;" pairs, each ending in ';'. entryEnd starts at -1 so the first
			// number is read from index 0.
			separatorIndex = string.indexOf( valueSeparator, entryEnd );
			if ( separatorIndex != -1 ) {
				int low = Integer.parseInt( string.substring( entryEnd + 1, separatorIndex ) );
				entryEnd = string.indexOf( entrySeparator, separatorIndex );
				int high = Integer.parseInt( string.substring( separatorIndex + 1, entryEnd ) );
				// Each value keeps only its low 8 bits; "3:1;" stores 1 << 8 | 3 = 259.
				table[entry] = (short) ( high << 8 & 0xFF00 | low & 0xFF );

				entry++;
			}
		} while ( separatorIndex != -1 );
	}

	private static void drawInputBox( int xPos, String ss, int p, final boolean toKeys, final int slideX, final int radius )
	{
		drawFrame( false, false, 0, 0 );

		screenGraphics.setColor( 0xFFFFFF );
		fillRect( screenGraphics, 0, 67, screenWidth, 33 );

		pushClip( 287771197473L, slideX, 0 );

		int cursorWidth = getCharAdvance( 0, ' ' ) + getCharSpacing( 0, ' ' );

		final String text = getInputText( false );
		int charWidthSum = 0;
		for ( int i = 0; i < text.length(); i++ ) {
			final char c = text.charAt( i );
			charWidthSum += getCharSpacing( 0, c );
			charWidthSum += getCharAdvance( 0, c );
		}
		final int textWidth = measureText( 0, getInputText( false ) );
		// Half the gap between the per-character width sum and measureText, used to shift the text
		// and cursor together.
		int margin = charWidthSum - textWidth;
		margin >>= 1;

		if ( getInputText( true ).length() != 0 ) {
			drawText( 0, getInputText( true ), ( screenWidth >> 1 ) - ( cursorWidth >> 1 ) - margin, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
		}

		// blinking cursor
		screenGraphics.setColor( ( clock.now() / 500 ) % 2 == 0 ? 0xFFFFFF : 0x000000 );
		// With no text, the cursor sits one character width left of center; otherwise it sits just
		// past the right edge of the centered text.
		final int cursorX = textWidth != 0 ? ( screenWidth >> 1 ) + ( textWidth >> 1 ) + 1 - ( cursorWidth >> 1 ) : ( screenWidth >> 1 ) - cursorWidth;

		// The cursor is drawn only when slideX is 0.
		if ( slideX == 0 ) {
			fillRect( screenGraphics, cursorX + margin + 1, ( screenHeight >> 1 ) - ( getFontHeight( 0 ) >> 1 ), cursorWidth, getFontHeight( 0 ) );
		}

		popClip();
	}

	private static void deleteLastChar()
	{
		if ( inputText.length() > 0 ) {
			// Clearing lastKey and moving lastKeyTime 600 ms back makes the next key press start a
			// new character instead of cycling the one before it.
			lastKey = -1;
			lastKeyTime = lastPressTime - 600;
			inputText = inputText.substring( 0, inputText.length() - 1 );
			refreshItems();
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
		final String letters = keyLabels[indexKey];

		// keys without letters are ignored
		if ( letters.length() == 0 ) {
			return;
		}

		// lastPressTime serves as the current time for the 600 ms repeat window.
		final int now = lastPressTime;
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
		heldActions = 0;
		refreshItems();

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

    // Lifecycle and pause

    /**
     * appState 1 is paused and 2 is running. While paused the clock stands, the state logic
     * stops and the pause bar is drawn.
     */
    private static boolean isPaused() {
        return appState == 1;
    }

    private static void setPaused(boolean paused) {
        if (paused == isPaused()) {
            return;
        }
        if (paused) {
            appState = 1;
            clock.pause();
            suspendAudio();
        } else {
            appState = 2;
            clock.start();
            clearHeldKeys();
            heldActions = 0L;
            refreshPlayback();
        }
        requestRedraw(true);
    }

    private static void pauseGame() {
        setPaused(true);
    }

    private static void resumeGame() {
        setPaused(false);
    }

    /**
     * The first show starts the loader thread and the frame timer and leaves the pause that
     * startApp set. A later show only brings the frames back; the game stays paused until the
     * player resumes it.
     */
    static void onShow() {
        synchronized (lock) {
            if (instance.frameTask == null) {
                instance.frameTask = new FrameTimerTask();
                instance.timer.schedule(instance.frameTask, 0L, 55L);
                startThread(2, 0);
                setPaused(false);
            }
            requestRedraw(true);
        }
    }

    /**
     * Milliseconds of running time since the start, as sampled by the last frame.
     */
    static int currentTime() {
        return clock.now();
    }

    static int currentState() {
        return currentScreen;
    }

    private static void refreshPlayback() {
        audioSuspended = false;
        if (pendingTrack != -1) {
            playTrack(pendingTrack);
        }
    }

    private static void reloadResources() {
        readStringOffsets();
        loadReset = true;
    }

    /**
     * A missing playgd record gives the defaults of a new player; the save flag that command 106
     * set before loading stays, so the progress of a first game is kept.
     */
    private static void resetProgressKeepingSave() {
        boolean save = hasSave;
        resetProgress();
        hasSave = save;
    }

    private static void loadRecords() {
        loadRecord("playgd");
        loadRecord("playgf");
    }

    // Screens, items and events

    /**
     * Posts an event code for the current screen; the next frame runs its binding.
     */
    private static void changeState(int event) {
        pendingEvent = event;
    }

    /**
     * Enters a screen: its timing comes from bits 8..23 of table 0 column 0 (milliseconds, 0
     * for none), its items are rebuilt and the text box of the screen gets its text.
     */
    private static void openScreen(int screen, boolean back) {
        // a screen reached again from two screens on, as the choice from a challenge's goal after
        // its loading, keeps the screen it came from
        if (!back && previousScreen[previousScreen[currentScreen]] != screen) {
            previousScreen[screen] = currentScreen;
        }
        currentScreen = screen;
        stateStartTime = currentTime = clock.now();
        int duration = tableValue(0, screen, 0) >> 8 & 0xffff;
        stateEndTime = duration == 0 ? Integer.MAX_VALUE : stateStartTime + duration;
        entryActionDone = false;
        entryMusicDone = false;
        firstFrameDrawn = false;
        activeText = currentScrollingText();
        if (activeText != null) {
            activeText.setText(screenText(tableValue(0, screen, 3)));
        }
        clearActiveItems();
        refreshSelection();
        requestRedraw(true);
    }

    /**
     * The text of a screen's box. Bits 0..15 are a text id and bits 16..23 say how it is made:
     * 0 the text itself, 1 the text of the chosen help topic, 2 the demo address text, 3 the
     * progress text, 4 the goal text.
     */
    private static String screenText(int source) {
        int id = source & 0xffff;
        switch (source >> 16 & 0xff) {
            case 1:
                return lookupString(id + helpTopic);
            case 2:
                return instance.getUrlText();
            case 3:
                return buildScoreText();
            case 4:
                return buildTimeText(false);
            default:
                String text = lookupString(id);
                return text == null ? "" : text;
        }
    }

    /**
     * Runs the binding of the current screen for a trigger: an event code, or a game action as
     * a negative code. Table 4 rows key the screen and the code as screen | code << 16; column 1
     * is the condition and column 2 the action.
     */
    private static boolean trySelect(int code) {
        int key = currentScreen | code << 16;
        int rows = tables[4].length / tableColumns[4];
        for (int row = 0; row < rows; row++) {
            if (tableValue(4, row, 0) == key && checkCondition(tableValue(4, row, 1) & 0xff)) {
                return executeAction(tableValue(4, row, 2));
            }
        }
        return false;
    }

    private static boolean tryPendingAction() {
        int event = pendingEvent;
        if (event == -1) {
            return false;
        }
        pendingEvent = -1;
        trySelect(event);
        return true;
    }

    /**
     * Pending events run once a frame, after the frame is drawn.
     */
    private static void postPaint() {
        if (!isPaused()) {
            tryPendingAction();
        }
    }

    private static boolean tryUseItem(int slot) {
        int item = slotItems[slot];
        if (item == -128) {
            return false;
        }
        selectItem(item);
        return true;
    }

    /**
     * The More item of the screen's text box pages the text on; any other item runs its action,
     * which a table 4 row of the screen may replace.
     */
    private static void selectItem(int item) {
        if (activeText != null && item == activeText.getMoreItem()) {
            activeText.update();
            return;
        }
        int key = currentScreen | item << 16;
        int rows = tables[4].length / tableColumns[4];
        for (int row = 0; row < rows; row++) {
            if (tableValue(4, row, 0) == key && tableValue(4, row, 2) != 0) {
                executeAction(tableValue(4, row, 2));
                return;
            }
        }
        executeAction(tableValue(1, item, 1));
    }

    // The item at a place of the current list, or -1 past its end
    private static int getItemAt(int position) {
        return position < listItemCount ? listItems[position] : -1;
    }

    private static String getCommandLabel(int item) {
        return lookupString(tableValue(1, item, 2));
    }

    private static void onSlotChanged() {
        changeState(76);
        requestRedraw(false);
    }

    /**
     * Up and down step a value while that key is down this frame: up gives -1 and down 1.
     */
    private static int keyStep(int key) {
        int action = mapKeyToAction(key);
        if (!isActionDown(action)) {
            return 0;
        }
        return action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
    }

    // Redraw requests

    static void requestRedraw(boolean full) {
        repaintRequested = true;
        if (full) {
            fullRepaintRequested = true;
        }
    }

    private static boolean needsRedraw() {
        return fullRepaint;
    }

    private static boolean screenChanged() {
        return !firstFrameDrawn;
    }

    private static int getRepaintState() {
        return currentScreen;
    }

    private static void repaint(int x, int y) {
        requestRedraw(false);
    }

    /**
     * Milliseconds since the current screen was entered.
     */
    private static int getPhaseTime() {
        return clock.now() - stateStartTime;
    }

    private static boolean isAnimating() {
        return getPhaseTime() < stateEndTime - stateStartTime;
    }

    // Text

    /**
     * Draws one line of markup text with a Graphics anchor and returns its width.
     */
    static int drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            return 0;
        }
        int width = measureText(font, text);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
            anchor = anchor & ~Graphics.RIGHT | Graphics.LEFT;
        }
        drawTextLine(screenGraphics, font, text, 0, text.length(), -1, x, y, anchor, containsSoftHyphen(text), 0);
        return width;
    }

    /**
     * Draws a run of plain text and returns its advance. A vertical centre is turned into a top
     * anchor, since strings cannot be centred vertically.
     */
    private static int drawSegment(int font, Graphics graphics, String s, int start, int length, int x, int y, int anchor) {
        if (length <= 0) {
            return 0;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getFontHeight(font) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        byte[] info = fontInfo[font];
        if (info[0] == 0) {
            // A system font may carry its colour: byte 2 set, then red, green and blue
            if (info[2] != 0) {
                graphics.setColor((info[3] & 0xff) << 16 | (info[4] & 0xff) << 8 | info[5] & 0xff);
            }
            graphics.setFont(fonts[font]);
            graphics.drawSubstring(s, start, length, x, y, anchor);
            return fonts[font].substringWidth(s, start, length);
        }
        // Sprite font: each char is a frame of the font sprite, the frame given by glyph set A
        int width = measureText(font, s, start, length);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight(font);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= getSpriteHeight(info[7]) + info[3] + info[5];
        }
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(start + i);
            int frame = glyphFrame(font, ch);
            if (frame >= 0) {
                drawSprite(graphics, info[7], x, y + info[3], frame);
            }
            x += getCharAdvance(font, ch) + getCharSpacing(font, ch);
        }
        return width;
    }

    private static int measureText(int font, String text) {
        if (text == null) {
            return 0;
        }
        return measureText(font, text, 0, text.length());
    }

    static int getFontHeight(int font) {
        if (fontInfo[font][0] == 1) {
            return lineHeight(font);
        }
        return fonts[font].getHeight();
    }

    private static int getCharAdvance(int font, char ch) {
        if (fontInfo[font][0] == 1) {
            return kernAdjust(font, ch);
        }
        return fonts[font].charWidth(ch);
    }

    private static int getCharSpacing(int font, char ch) {
        if (fontInfo[font][0] == 1) {
            return spacingAfter(font, ch);
        }
        return 0;
    }

    /**
     * Draws a text by id, wrapped to width and centred on x; anchor 2 centres it vertically on
     * y, otherwise y is its top.
     */
    private static void drawWrappedText(int x, int y, int width, int textId, int color, int font, int anchor) {
        String text = lookupString(textId);
        if (text == null) {
            return;
        }
        int height = wrapText(width, screenHeight, text, font, font);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        screenGraphics.setColor(color);
        boolean markup = containsSoftHyphen(text);
        int start = 0;
        int lineFont = -1;
        for (int line = 0; line < 20 && lineLengths[line] >= 0; line++) {
            lineFont = selectLineFont(lineFont, text, start, font, font);
            drawTextLine(screenGraphics, lineFont, text, start, lineLengths[line], -1, x - (width >> 1), y, Graphics.TOP | Graphics.HCENTER, markup, width);
            y += getFontHeight(lineFont);
            start += lineLengths[line];
        }
    }

    // Sprites

    /**
     * Reads the sprite table, table 6: per sprite its frame count, frame width and height and
     * the anchor point inside the frame. The frames of all sprites are numbered one after the
     * other into images.
     */
    private static void loadSpriteTable() {
        int count = 0;
        for (int sprite = 0; sprite < 293; sprite++) {
            int frames = tableValue(6, sprite, 1);
            if (frames > 0) {
                spriteData[sprite] = new byte[] {(byte) frames, (byte) tableValue(6, sprite, 2),
                        (byte) tableValue(6, sprite, 3), (byte) tableValue(6, sprite, 4),
                        (byte) tableValue(6, sprite, 5), (byte) (count >> 8), (byte) count};
                count += frames;
            }
        }
        imageCount = count;
        images = new Image[count];
        imageNeeded = new byte[count];
    }

    /**
     * Loads the frames of the next sprite that has a needed frame missing, from /s<sprite>.png
     * with the frames side by side. Returns true when no needed frame is missing.
     */
    private static boolean loadImages() {
        for (int sprite = 0; sprite < 293; sprite++) {
            if (spriteData[sprite] == null) {
                continue;
            }
            int first = getFrameIndex(sprite, 0);
            int frames = getFrameCount(sprite);
            Image strip = null;
            boolean loaded = false;
            for (int frame = 0; frame < frames; frame++) {
                if (imageNeeded[first + frame] == 1 && images[first + frame] == null) {
                    int width = getSpriteWidth(sprite);
                    int height = getSpriteHeight(sprite);
                    if (strip == null) {
                        strip = loadImage(new StringBuffer().append("/s").append(sprite).append(".png").toString());
                    }
                    images[first + frame] = strip == null || strip.getWidth() < (frame + 1) * width
                            ? Image.createImage(width, height)
                            : Image.createImage(strip, frame * width, 0, width, height, 0);
                    loadProgress[1]++;
                    loaded = true;
                }
            }
            if (loaded) {
                return false;
            }
        }
        return true;
    }

    private static int getFrameCount(int sprite) {
        return spriteData[sprite][0] & 0xff;
    }

    private static int getFrameIndex(int sprite, int frame) {
        byte[] data = spriteData[sprite];
        return ((data[5] & 0xff) << 8 | data[6] & 0xff) + frame;
    }

    private static int getSpriteWidth(int sprite) {
        byte[] data = spriteData[sprite];
        return data == null ? 0 : data[1] & 0xff;
    }

    private static int getSpriteHeight(int sprite) {
        byte[] data = spriteData[sprite];
        return data == null ? 0 : data[2] & 0xff;
    }

    /**
     * Null until the frame is loaded, or when the sprite has no such frame.
     */
    private static Image getFrameImage(int sprite, int frame) {
        if (spriteData[sprite] == null || frame < 0 || frame >= getFrameCount(sprite)) {
            return null;
        }
        return images[getFrameIndex(sprite, frame)];
    }

    /**
     * Draws a frame of a sprite with its anchor point at x, y.
     */
    private static void drawSprite(Graphics graphics, int sprite, int x, int y, int frame) {
        Image image = getFrameImage(sprite, frame);
        if (image != null) {
            byte[] data = spriteData[sprite];
            graphics.drawImage(image, x - data[3], y - data[4], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Conditions and game helpers

    /**
     * True while party rounds remain after this one.
     */
    private static boolean canContinue() {
        return lossCount + 1 < roundOption + 2;
    }

    private static boolean canContinueGame() {
        return hasSave;
    }

    /**
     * True when the descriptor gives the demo's address.
     */
    private static boolean hasExtraContent() {
        return instance.getAppProperty("VF-Live-URL") != null;
    }

    private static boolean hasSoundSupport() {
        return audioReady;
    }

    private static boolean hasVibraSupport() {
        return display.vibrate(0);
    }

    /**
     * A touch counts once: reading it clears it.
     */
    private static boolean isPointerDown(boolean unused) {
        boolean down = pointerDown;
        pointerDown = false;
        return down;
    }

    // The low throw: FIRE or 5
    private static boolean isTapPressed(boolean unused) {
        return isActionDown(Canvas.FIRE) || isKeyDown(Canvas.KEY_NUM5);
    }

    // The high throw: up or 2
    private static boolean isAltTapPressed(boolean unused) {
        return isUpPressed(false);
    }

    private static boolean isBonusActive() {
        return bonusActive;
    }

    // The crowd figure -n keeps the style of its place
    private static int idleFrame(int n) {
        return -n & 3;
    }

    /**
     * The phase of the bouncing arrows.
     */
    private static int arrowPhase() {
        return clock.now() >> 1;
    }

    private static boolean hasPopup() {
        return EffectPool.count > 0;
    }

    private static int getTrophyIndex() {
        return gameMode;
    }

    // A challenge aims with the short guide of the higher levels.
    private static void applyDifficulty() {
        pendingRounds = prevAimDots = 7;
    }

    /**
     * Closes the typed character, so the next key press starts a new one.
     */
    private static void commitInput() {
        lastKey = -1;
        lastKeyTime = lastPressTime - 600;
        clearHeldKeys();
        heldActions = 0L;
        refreshItems();
        requestRedraw(true);
    }

    private static void openHighScores() {
        if (activeText != null) {
            setBuffer(null);
            activeText.setText(buildLabelString());
        }
    }

    // Screen parts

    /**
     * A menu or option screen: the scenery, the title label, the row of choices and the soft
     * keys.
     */
    private static void drawMessageScreen(String title) {
        drawMenuScene();
        drawTitle(2814827083595793L, title, 0, 0);
        drawCarousel(0, 0);
        drawSoftkeyBar();
    }

    private static void drawStatsScreen() {
        drawBaseScreen();
        showDialog(null, false, true, false);
    }

    private static void drawSummary() {
        drawMenuScene();
        showDialog(null, true, false, false);
    }

    // The hint of the game being loaded, under the loading band
    private static void drawLoadingHint() {
        drawWrappedText(screenWidth >> 1, 104, 7 * (screenWidth >> 3), EffectTable.hintTextIds[gameMode + (difficulty << 2)], 0, 2, 0);
    }

    // Says that the chosen entry is locked
    private static void drawLockedNotice() {
        pushClip(287771197473L, 0, 0);
        fillScreen(16777215);
        drawAnchoredText(0, lookupString(152), Graphics.HCENTER | Graphics.VCENTER);
        popClip();
    }

    private static void drawDebugInfo(boolean memory) {
        if (memory) {
            Runtime runtime = Runtime.getRuntime();
            screenGraphics.drawString(new StringBuffer().append(runtime.freeMemory() >> 10).append('/')
                    .append(runtime.totalMemory() >> 10).append(" KB").toString(), 64, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The pause bar is the larger size when two lines of the system font do not fit the smaller.
     */
    private static int pickSize(int small, int large) {
        return (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() << 1) + 8 > small ? large : small;
    }
}
