import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {

    private static boolean running;
    protected static GameScreen gameCanvas;
    private static Display display;
    private static AppTHQplay instance;

    private static Object lock = new Object();
    protected static int screenWidth;
    protected static int screenHeight;
    private static int frameCounter;
    private static int[] commandStack = new int[72];
    private static int phase;
    private static int[] slotValues = new int[21];
    private static int[] slotValues2 = new int[21];
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static int difficulty3 = 3;
    private static int boardCols = 3;
    private static final int[] angleTable = new int[351];
    private static String statusText;
    private static byte[] buffer;
    private static int loadMask;
    private static int level;
    private static int[] fontStyles;
    private static boolean paused;
    private static boolean running2;
    private static boolean exitRequested;
    private static Image[] images;
    private static int cursorX;
    private static int cursorY;
    private static byte[][] animFrames;
    private static int fontIndex;
    private static long elapsedMillis2;
    private static long timerStart;
    private static int keyCode;
    private static int keyTime;
    private static int[] pixelBuffer;
    private static int colorKey2;
    private static int swayAngle;
    private static String languages;
    private static int currentValue;
    private static int previousValue;
    private static int cheatDigit;
    private static int selectedLevel;
    private static int levelSetting;
    private static int appState;
    private static int menuIndex;
    private static int difficulty;
    private static int fontSize;
    private static int menuMode;
    private static int gameMode;
    private static int fontSize2;
    private static int hardDifficulty;
    private static Thread[] workers;
    private static Image[] backImages;
    static int tick;
    /**
     * volatile so a write from one thread is seen by the others.
     */
    private static volatile int pendingState;
    private static byte[][] entityData;
    private static int stateTimer;
    private static int nextState;
    private static int previousState;
    private static int stateCounter;
    private static int bannerY;
    private static boolean alert;
    private static boolean layoutDirty;
    private static boolean demoMode;
    private static boolean platformExitNeeded;
    private static byte[] extraBytes;
    private static int bestScore;
    private static String[] labels;
    private static Graphics offscreenGraphics;
    private static byte[][] dataBlocks;
    private static byte[] colStates;
    private static int extraScore;
    private static int introTime;
    private static String currentEvent;
    private static boolean targetReached;
    private static boolean dying;
    private static boolean gameOver2;
    private static int animFrame;
    private static int triesUsed;
    private static int lastDigit;
    private static int eventType;
    private static byte[][] modeSettings;
    private static int crashTime;
    private static int jumpDuration;
    private static int jumpStart;
    private static int heading;
    private static int lean;
    private static int leanStep;
    private static int offsetY;
    private static int offsetX;
    private static int tiltAngle;
    private static int tiltSpeed;
    private static int tiltForce;
    private static int prevInput;
    private static int input;
    private static int wheelPhase;
    private static int stepAccumulator;
    private static int stepThreshold;
    private static int stepIncrement;
    private static boolean inAir;
    private static int jumpAmplitude;
    private static int jumpBase;
    private static boolean turning;
    private static int penalty;
    private static int stepCount;
    private static int baseForce;
    private static int turnForce;
    private static int slowForce;
    private static byte[] unlockFlags;
    private static byte[] medalFlags;
    private static int[] bestTimes;
    private static byte[] fillBytes;
    private static byte[] rankBytes;
    private static int[] recordScores;
    private static int[] recordTimes;
    private static int[] trackTimes;
    private static byte[] trackFlags;
    private static byte[] trackOrder;
    private static byte soundState;
    private static boolean bonusActive;
    private static boolean gamePaused;
    private static byte[] inputBytes;
    private static boolean[] stateFlags;
    private static String[] labels2;
    private static byte[] levelData2;
    private static byte[][] trackData;
    private static boolean needsRedraw;
    private static int savedVolume;
    private static int[] columnHeights;
    private static boolean cheatsEnabled;
    private static boolean invincible;
    private static int timerState;
    private static GameClock clock;
    private static int gameTicks;
    private static boolean promptPending;
    private static boolean hardMode;
    private static boolean initialized;
    private static boolean finished2;
    private static boolean resetRequested;
    private static boolean countdownActive;
    private static boolean newDifficultyUnlocked;
    private static int scoreStep;
    private static int[] rankCounts;
    private static int[] rankScores;
    private static int roundCount;
    private static int winCount;
    private static int lossCount;
    private static byte savedMenuMode;
    private static byte savedGameMode;
    private static byte savedFontSize2;
    private static byte savedHardDifficulty;
    private static int targetScore;
    private static int targetTime;
    private static int bonusTarget;
    private static boolean rewardUnlocked;
    private static boolean levelPassed;
    private static byte activeChallenge;
    private static int targetPoints;
    private static int maxSway;
    private static int modeOffset;
    private static byte[][] challengeData;
    private static long effectRect1;
    private static long effectRect2;
    private static long effectRect3;
    private static boolean fadingIn;
    private static int[] anglePhase;
    private static byte[] cloudSpeed;
    private static boolean forcedRedraw;
    private static int pauseStartTick;
    private static boolean needsRedraw2;
    private static String linkUrl;
    private static String[] keyLabels;
    private static short[] keyMap;
    private static short[] digitMap;
    private static int inputMode;
    private static int maxInputLength;
    private static String inputText;
    private static int lastKey;
    private static int lastKeyTime;

    // Runs one scripted command given by its code.
    private static void runCommand(int code) {
		// Codes not listed do nothing; 5, 39 and 44 return at once.
		switch (code) {
        case 1:
            showTextAt(16777219, 2, false);
            return;
        case 2:
            rankCounts = new int[6];
            rankScores = new int[6];
            for (int i = 0; i < 6; i++) {
                rankCounts[i] = 0;
                rankScores[i] = 0;
            }
            setTheme((byte)hardDifficulty);
            updatePatterns(false);
            return;
        case 3:
            deleteLastChar();
            return;
        case 4:
            // Runs once per new key event. '0'..'9' map to slots 0..9, '*' (42) to 10 and '#' (35)
            // to 11.
            if (keyTime != lastKeyTime) {
                int key = keyCode;
                boolean handled = false;
                if (key >= 48 && key <= 57) {
                    cycleKey(key - 48);
                    handled = true;
                } else if (key == 42) {
                    cycleKey(10);
                    handled = true;
                } else if (key == 35) {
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
                if (!handled && wasKeyPressed(8)) {
                    nextState = 59;
                }
                if (!handled && wasKeyPressed(2)) {
                    deleteLastChar();
                }
                // A space is added only in inputMode 1, with text present and below
                // maxInputLength, and only if no key is pending or 600 ms have passed since
                // lastKeyTime.
                if (!handled && inputMode == 1 && wasKeyPressed(5)) {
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
            showTextAt(16842753, 0, true);
            return;
        case 7:
            showTextAt(16777219, 4, false);
            return;
        case 8:
            // + binds tighter than <<, so this sets bit 7 + gameMode (bits 7..10 for modes 0..3).
            // With gameMode 2 the mask is 0x1208201.
            showTextAt(0x1000001 | (1 << 7 + gameMode | 0x8000) | 0x200000, 258, true);
            return;
        case 9:
            showTextAt(16842753, 2, true);
            return;
        case 10:
            showTextAt(16842753, 0, true);
            return;
        case 11:
            refreshGrid(true, false);
            return;
        case 12:
            refreshGrid(false, false);
            return;
        case 13:
            String s = labels2[currentSlot()];

            inputText = s;
            maxInputLength = 8;
            inputMode = 1;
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
            applyOptions();
            return;
        case 15:
            loadRecords();
            return;
        case 16:
            // selectedLevel is 1-based; command 17 writes back to the same slot.
            levelSetting = levelData2[selectedLevel - 1];
            playTrack(0);
            if (isGameRunning())
                drawScene(0, 0, true, -16);
            return;
        case 17:
            levelData2[selectedLevel - 1] = (byte)levelSetting;
            needsRedraw = true;
            if (hardMode)
                packBoardState();
            return;
        case 18:
            packBoardState();
            return;
        case 19:
            initRound(true);
            return;
        case 20:
            initRound(false);
            return;
        case 21:
            drawScene(0, 0, true, 0);
            EffectPool.clear();
            if (needsRedraw) {
                needsRedraw = false;
                computeEffectRects();
                // centre of each packed rectangle
                int x = rectX(AppTHQplay.effectRect1) + (rectWidth(AppTHQplay.effectRect1) >> 1);
                // The low 16 bits of the packed value give the vertical extent. Adding half of it
                // centres y, so a 40 gives rectY + 20.
                int y = rectY(AppTHQplay.effectRect1) + (((int)AppTHQplay.effectRect1 & 0xffff) >> 1);
                // Both bursts share one colour. The alternate table is used whenever it has been
                // loaded.
                int color = EffectTable.altParticleColors == null ? EffectTable.particleColors[randomInt(4)] : EffectTable.altParticleColors[randomInt(4)];
                EffectPool.spawnBurst(toFixed(x), toFixed(y), color);
                // A zero effectRect2 means there is no second rectangle.
                if (AppTHQplay.effectRect2 != 0L) {
                    x = rectX(AppTHQplay.effectRect2) + (rectWidth(AppTHQplay.effectRect2) >> 1);
                    y = rectY(AppTHQplay.effectRect2) + (((int)AppTHQplay.effectRect2 & 0xffff) >> 1);
                    EffectPool.spawnBurst(toFixed(x), toFixed(y), color);
                }
            }
            // Rectangles are cleared even when no burst was spawned, so stale ones never carry
            // into the next call.
            AppTHQplay.effectRect1 = 0L;
		    AppTHQplay.effectRect2 = effectRect3 = 0L;
            return;
        case 22:
            AppTHQplay.savedVolume = getVolume();
            return;
        case 23:
            setVolume(AppTHQplay.savedVolume);
            return;
        case 24:
            drawScene(0, 0, false, 0);
            return;
        case 25:
            prepareLevel();
            return;
        case 26:
            if (demoMode) {
                forcedRedraw = true;
                // forcedRedraw is true only for the duration of this redraw.
                redrawAll();
                forcedRedraw = false;
            }
            return;
        case 27:
            try {
            	// platformRequest returns true when the MIDlet must exit before the request can be
            	// served.
            	platformExitNeeded = instance.platformRequest(linkUrl);
            	return;
            } catch (Exception _ex) {
            	// the request could not be handled; nothing to do
            }
            return;
        case 28:
            stopCurrentPlayer();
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
            clock.start();
            timerState = 1;
            EffectPool.reset();
            // Each mode plays track 2..5. Tracks 0 and 1 are started by other commands.
            playTrack(gameMode + 2);
            setFocus(false, false);
            gamePaused = false;
            return;
        case 32:
            clock.pause();
            timerState = 2;
            // pauseStartTick records when the pause began; commands 33, 99 and 101 reset it to 0.
            pauseStartTick = tick;
            stopCurrentPlayer();
            return;
        case 33:
            clock.start();
            timerState = 1;
            playTrack(gameMode + 2);
            pauseStartTick = 0;
            elapsedMillis2 = 0L;
            // Held keys and elapsedMillis2 are cleared so a key held through the pause does not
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
            clock.update();
            int elapsed = clock.getElapsed();
            // During the first 2000 ms only the clock and effects advance.
            countdownActive = elapsed < 2000;
            EffectPool.update();
            EffectPool.setTime(elapsed);
            boolean pressed = isCurrentEventSpecial();
            if (!countdownActive) {
                // Play waits until 2600 ms after introTime, unless the current event is special.
                if (elapsed - introTime > 2600 || pressed) {
                    gameTicks++;
                    // && binds tighter than ||. The first tick of a run in hardMode or without a
                    // challenge triggers event 142 instead of the per-mode update.
                    if (!hardMode && activeChallenge != 0 || gameTicks != 1) {
                        switch(gameMode) {
                        case 0:
                            updateRace(pressed);
                            break;
                        case 1:
                            updateAngles(pressed);
                            break;
                        case 2:
                            updateGame(pressed);
                            break;
                        case 3:
                            if (pressed) {
                                resetStance();
                                clearTilt();
                            } else {
                                input = inputDirection(computeFlags(false));
                                // side is 1 when heading and lean have opposite signs or lean is
                                // zero, and -1 otherwise, including when heading is 0.
                                int side = heading > 0 && lean <= 0 ? 1 : heading < 0 && lean >= 0 ? 1 : -1;
                                boolean steady = side == input && !turning;
                                if (inAir) {
                                    int jumpTick = gameTicks - jumpStart;
                                    clearTilt();
                                    // The arc angle runs from 0 at takeoff to 128 at jumpTick ==
                                    // jumpDuration; jumpDuration 32 and jumpTick 16 give 64.
                                    // jumpDuration must not be zero.
                                    heading = jumpBase + sinScaled((jumpTick << 7) / jumpDuration, jumpAmplitude);
                                    if (jumpTick >= jumpDuration - 1)
                                        animFrame = heading > 0 ? 2 : 8;
                                    else
                                    if (jumpTick < 4) {
                                        resetStance();
                                    } else {
                                        animFrame = heading > 0 ? 12 : 13;
                                    }
                                    // In the air, tilt moves one 12-bit unit toward zero per tick
                                    // and stops at zero without crossing it.
                                    if (tiltAngle > 0)
                                        tiltAngle = max(0, tiltAngle - (1 << 12));
                                    else
                                        tiltAngle = min(0, tiltAngle + (1 << 12));
                                } else {
                                    heading = jumpBase > 0 ? -40 : 40;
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
                                            tiltSpeed = 0;
                                            int currentType = eventType;
                                            if (!isCurrentEventSpecial())
                                                stepCount++;
                                            if (!dying && currentType != 2 && currentType != 3 && !isCurrentEventSpecial()) {
                                                int diff = hardMode ? hardDifficulty : difficulty;
                                                // Difficulty 0 earns 20 points, 1 earns 40, any
                                                // other value earns 50.
                                                int points = diff != 0 ? diff != 1 ? 50 : 40 : 20;
                                                extraScore += points;
                                                boolean showPoints = true;
                                                // In a challenge outside hardMode the score never
                                                // exceeds targetScore. For eventType below 2 it
                                                // tracks stepCount instead, with no points popup.
                                                if (activeChallenge != 0 && !hardMode) {
                                                    extraScore = min(targetScore, extraScore);
                                                    if (eventType < 2) {
                                                        extraScore = stepCount;
                                                        showPoints = false;
                                                    }
                                                }
                                                if (showPoints)
                                                    EffectPool.showScore(65, 61, 29, points);
                                            }
                                            if (input == prevInput && prevInput != 0)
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
                                    tiltForce = (stepThreshold == 1 && stepIncrement == 1 ? slowForce : baseForce) + (speed >> (lean >= 0 ? 2 : 3) << 6);
                                    if (input != 0) {
                                        // animFrame uses 0..5 when heading is positive and 6..11
                                        // when negative. It is brought to 0..5 here, stepped
                                        // toward or away from the input, then shifted back.
                                        int frame = heading > 0 ? animFrame : animFrame - 6;
                                        if ((input > 0 && heading > 0) || (input < 0 && heading < 0)) {
                                            int next = frame + 1;
                                            animFrame = 5 < next ? 5 : next;
                                        } else {
                                            int next = frame - 1;
                                            animFrame = 0 > next ? 0 : next;
                                        }
                                        if (heading < 0) {
                                            int shifted = animFrame + 6;
                                            animFrame = 11 < shifted ? 11 : shifted;
                                        }
                                    } else {
                                        resetStance();
                                    }
                                }
                                if (!inAir && !steady) {
                                    if (turning)
                                        tiltForce = turnForce * (heading > 0 ? -input : input);
                                    // The added force is scaled by how far |tiltSpeed| is from
                                    // 20480, so speed approaches that bound without a jump. At
                                    // tiltSpeed 10240 only half the force applies.
                                    if (side > 0)
                                        tiltSpeed += tiltForce * (20480 - abs(tiltSpeed)) / 20480;
                                    else
                                        tiltSpeed -= tiltForce * (20480 - abs(tiltSpeed)) / 20480;
                                    tiltAngle += tiltSpeed;
                                }
                                int angle = heading > 0 ? 256 - lean : 256 + lean;
                                if (!invincible && !dying)
                                    if (currentEvent == null || !currentEvent.equals(lookupString(24))) {
                                        offsetX = cosScaled(angle, tiltAngle);
                                        offsetY = -sinScaled(angle, tiltAngle);
                                    }
                                int tilt = toTileCoord(offsetX);
                                // The crash limit is 13 when the offset leans the same way as
                                // heading and 15 otherwise. crashTime is taken only on the first
                                // crossing.
                                if (abs(tilt) > (offsetX > 0 && heading > 0 || heading < 0 && offsetX < 0 ? 13 : 15)) {
                                    if (!dying)
                                        crashTime = gameTicks;
                                    dying = true;
                                    triggerEvent(lookupString(23));
                                }
                                // endAttempt runs once the jump window has passed. The random term
                                // applies only when none of the earlier conditions hold.
                                if (gameTicks - jumpStart > jumpDuration)
                                    endAttempt(gameOver2 || inAir || penalty < 0
                                        || (!hardMode && difficulty == 0 && ((activeChallenge == 0 && triesUsed < 3) || activeChallenge != 0))
                                        || randomInt(100) > 10);
                                // turning lasts only while the same direction is held on
                                // consecutive ticks.
                                if (prevInput != input)
                                    turning = false;
                                prevInput = input;
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        triggerEvent(lookupString(142));
                    }
                }
                int type = eventType;
                if (currentEvent == null || !currentEvent.equals(lookupString(24))) {
                    // 227555 / 4096 is about 55.56, so this turns game ticks into milliseconds at
                    // roughly 18 ticks per second; 180 ticks count as about 10000 ms against
                    // targetTime.
                    if (targetTime - (fixedMul(gameTicks << 12, 227555) >> 12) <= 0 && !pressed
                            && (type == 2 || type == 3 || isSpecialLevel(type))) {
                        // On a special level, running out of time below targetScore triggers event
                        // 23 and skips event 24.
                        if (isSpecialLevel(type) && extraScore < targetScore) {
                            triggerEvent(lookupString(23));
                            return;
                        }
                        AppTHQplay.targetReached = true;
                    } else if (type < 0 || extraScore < targetScore || (type >= 2 && type <= 3)) {
                        return;
                    }
                    triggerEvent(lookupString(24));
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
            promptPending = false;
            // Track 0 restarts only when showTextAt reports true.
            if (showTextAt(loadMask, 64, false))
                playTrack(0);
            return;
        case 49:
            showTextAt(loadMask, 2, false);
            return;
        case 50:
            backImages = null;
            return;
        case 51:
            setMusicEnabled(!isMusicActive());
            refreshMenu(false);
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
            // Records load once, but finished2 ends true on every pass.
            if (!initialized)
                loadRecords();
            initialized = true;
            hardMode = false;
            gameMode = 0;
            // The game resets only on first entry or when a reset was requested.
            if (!finished2 || resetRequested) {
                finished2 = true;
                setTheme((byte)0);
                fadingIn = false;
                resetGame(true, false);
            }
            rankCounts = null;
            rankScores = null;
            playTrack(0);
            finished2 = true;
            resetRequested = false;
            return;
        case 54:
            hardMode = true;
            roundCount = 0;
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
            finished2 = false;
            return;
        case 58:
            advanceScreen();
            return;
        case 59:
            showTextAt(50331648, 4, false);
            return;
        case 60:
            showTextAt(16777219, 256, false);
            return;
        case 61:
            setMusicEnabled(true);
            return;
        case 62:
            setMusicEnabled(false);
            return;
        case 63:
            setEvent(swayAngle);
            return;
        case 64:
            int delta = horizontalDelta(pressedKeys());
            if (delta != 0) {
            	// Held keys are cleared so one press moves exactly one step.
            	setLocaleIndex(swayAngle + delta);
                clearHeldKeys();
                elapsedMillis2 = 0L;
                refreshMenu(true);
            }
            return;
        case 65:
            showTextAt(loadMask, 128, false);
            return;
        case 66:
            showTextAt(loadMask, 0, false);
            return;
        case 67:
            exitRequested = true;
            return;
        case 68:
            instance.quitApp();
            return;
        case 69:
            labels = null;
            return;
        case 70:
            modeOffset = 0;
            gameMode = 0;
            fadingIn = true;
            return;
        case 71:
            gameMode = 0;
            return;
        case 72:
            drawStatus();
            EffectPool.showMessage(70, 10, 0);
            return;
        case 73:
            drawStatus();
            return;
        case 74:
            resetTrack();
            promptPending = false;
            return;
        case 75:
            difficulty++;
            // The flag index is capped at 2 although difficulty can keep rising. The unlock notice
            // shows only when that flag was still 0 and difficulty is below 3.
            newDifficultyUnlocked = extraBytes[min(2, difficulty)] == 0 && difficulty < 3;
            extraBytes[min(2, difficulty)] = 1;
            return;
        case 76:
            rewardUnlocked = false;
            int earned = earnedPoints();
            if (!hardMode) {
                boolean passed = false;
                targetPoints = bestScore + earned;
                // With at least 1 point per call, the count-up in command 84 takes about 20 calls;
                // 300 earned points gives 15 per call.
                scoreStep = max(1, earned / 20);
                int resultKind = currentChallengeType();
                if (resultKind >= 0) {
                    if (resultKind == 2 || resultKind == 3) {
                        passed = AppTHQplay.targetReached;
                    } else {
                        passed = extraScore >= targetScore;
                    }
                }
                levelPassed = passed;
                if (levelPassed) {
                    // Stages 1 and 2 map to reward 0, and stages 3 and 4 to reward 1. Stage 0
                    // gives -1 >> 1 == -1, which is redirected to reward 2.
                    int rewardIndex = (currentStage() - 1) >> 1;
                    if (rewardIndex < 0) {
                        rewardIndex = 2;
                    }
                    rewardUnlocked = tryUnlock(rewardIndex);
                    if (rewardUnlocked) {
                        unlockReward(rewardIndex);
                    }
                }
                if (levelPassed) {
                    dataBlocks[gameMode][currentChallenge()] = 2;
                }
            } else {
                // currentPlayer() is 1-based. rankCounts exists only after command 2 and is nulled
                // by command 53.
                int player = currentPlayer() - 1;
                rankCounts[player] += earned;
            }
            return;
        case 77:
            activeChallenge = (byte) (currentChallenge() + 1);
            int challengeKind = currentChallengeType();
            // Each challenge kind has one entry per difficulty, so kind 2 at difficulty 1 reads
            // entry 7. targetTime is set from the raw value before any split below.
            targetTime = (targetScore = readTableValue(8, gameMode, challengeKind * 3 + difficulty)) * 1000;
            // Kinds above 3 pack two numbers: 12045 gives targetScore 12 and bonusTarget 45.
            // targetTime stays 12045000 unless gameMode is 1, where it becomes 45000.
            if (challengeKind > 3) {
                bonusTarget = targetScore % 1000;
                targetScore = targetScore / 1000;
                if (gameMode == 1) {
                    targetTime = bonusTarget * 1000;
                }
            }
            return;
        case 78:
            targetPoints = bestScore - entryCost();
            dataBlocks[gameMode][currentStage()] = 1;
            return;
        case 79:
            bestScore = targetPoints;
            return;
        case 80:
            bestScore = targetPoints;
            return;
        case 81:
            colStates[gameMode] = 1;
            return;
        case 82:
            activeChallenge = 0;
            return;
        case 83:
            drawStatus();
            // Counts down by 50 and never below targetPoints, then moves to state 75. Command 84
            // counts up the same way by scoreStep.
            bestScore -= 50;
            bestScore = max(targetPoints, bestScore);
            if (bestScore <= targetPoints) {
                nextState = 75;
            }
            return;
        case 84:
            drawStatus();
            bestScore += scoreStep;
            bestScore = min(targetPoints, bestScore);
            if (bestScore >= targetPoints) {
                nextState = 75;
            }
            return;
        case 85:
            playTrack(1);
            // Marker x is 49 plus 7 per place, so position 3 gives 63.
            EffectPool.spawnMarker(toFixed(49 + 7 * (finishPosition() - 1)), toFixed(37), 10, 0, -1);
            return;
        case 86:
            drawStatus();
            int leftDirection = inputDirection(pressedKeys() | computeFlags(false));
            if (leftDirection < 0) {
                nextState = 79;
            }
            return;
        case 87:
            drawStatus();
            int rightDirection = inputDirection(pressedKeys() | computeFlags(false));
            if (rightDirection > 0) {
                nextState = 79;
            }
            return;
        case 88:
            advanceScreen();
            return;
        case 89:
            advanceScreen();
            checkTimeout();
            return;
        case 90:
            advanceTurn();
            checkTimeout();
            return;
        case 91:
            savedMenuMode = (byte)menuMode;
            return;
        case 92:
            savedGameMode = (byte)gameMode;
            return;
        case 93:
            savedFontSize2 = (byte)fontSize2;
            return;
        case 94:
            savedHardDifficulty = (byte)hardDifficulty;
            return;
        case 95:
            menuMode = savedMenuMode;
            return;
        case 96:
            gameMode = savedGameMode;
            return;
        case 97:
            fontSize2 = savedFontSize2;
            return;
        case 98:
            hardDifficulty = savedHardDifficulty;
            return;
        case 99:
            if (!hardMode) {
                playTrack(1);
                updatePatterns(false);
            }
            pauseStartTick = 0;
            return;
        case 100:
            stopCurrentPlayer();
            pauseStartTick = tick;
            // Each mode gets a 333-unit offset: 0, 333, 666 or 999.
            modeOffset = gameMode * 333;
            resetGame(false, true);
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
            updatePatterns(false);
            modeOffset = gameMode * 333;
            return;
        case 105:
            resetGame(false, false);
            return;
        case 106:
            promptPending = !demoMode;
            loadRecords();
            setTheme((byte)difficulty);
            return;
        case 107:
            // Restores all four values saved by commands 91..94 at once.
            menuMode = savedMenuMode;
            gameMode = savedGameMode;
            fontSize2 = savedFontSize2;
            hardDifficulty = savedHardDifficulty;
            return;
        case 108:
            String cheatsProperty = instance.getAppProperty("Enable-Cheats");
            // Only the exact value "TRUE" after trimming turns the flag on; the check is
            // case-sensitive.
            cheatsEnabled = cheatsProperty != null && "TRUE".equals(cheatsProperty.trim());

            String demoProperty = instance.getAppProperty("Demo-Mode");
            demoMode = demoProperty != null && "TRUE".equals(demoProperty.trim());

            loadLinkProperties();

            EffectPool.reset();
            columnHeights = new int[4];
            for (int i = 0; i < 4; i++)
                columnHeights[i] = 128;
            int pos = 0;
            // tables are read in file order
            readResource("/gameconstants");
            EffectTable.startValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.startValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.limitValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.limitValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            // Skips six 4-byte values between limitValues and pairValues.
            pos += 24;
            EffectTable.pairValues = new int[2];
            for(int i = 0; i < 2; i++){
            	EffectTable.pairValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.rateValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.rateValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.stepValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.stepValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.gainValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.gainValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.lossValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.lossValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.bonusValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.bonusValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.particleColors = new int[5];
            for(int i = 0; i < 5; i++){
            	EffectTable.particleColors[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.altParticleColors = new int[5];
            for(int i = 0; i < 5; i++){
            	EffectTable.altParticleColors[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.scoreValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.scoreValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.timeValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.timeValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.hintTextIds = new int[12];
            for(int i = 0; i < 12; i++){
            	EffectTable.hintTextIds[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.penaltyValues = new int[3];
            for(int i = 0; i < 3; i++){
            	EffectTable.penaltyValues[i] = readInt(buffer, pos);
            	pos += 4;
            }
            EffectTable.modeRanges = new int[4][2];
            for(int i = 0; i < 4; i++)
            	for(int j = 0; j < 2; j++){
                	EffectTable.modeRanges[i][j] = readInt(buffer, pos);
                	pos += 4;
            	}
            fillBytes = new byte[3];
            for(int i = 0; i < 3; i++){
            	// The byte is sign-extended to int before shifting, so nothing is lost on the left
            	// and this equals the byte shifted right by one: 20 gives 10, -6 gives -3.
            	fillBytes[i] = (byte)(buffer[pos] << 3 >> 4);
            	pos++;
            }
            // Sixteen bytes follow, four settings for each of four modes.
            for (int i = 0; i < 4; i++) 
                for (int j = 0; j < 4; j++) 
                    modeSettings[i][j] = buffer[pos++];
            colStates = new byte[4];
            // Built from maxSway as it stands at this point.
            anglePhase = new int[] { -maxSway, 0, maxSway };
            cloudSpeed = new byte[3];
            return;
        case 109:
            // Collection is requested only when showTextAt returns true.
            if (showTextAt(16777225, 0, false))
                System.gc();
            return;
        case 110:
            showTextAt(16777219, 10, false);
            return;
        case 111:
            showTextAt(16777219, 0, false);
            return;
        case 112:
            showTextAt(16777221, 0, true);
            return;
        case 113:
            // Mode bits sit at 7..10 and again at 11..14; hardMode picks 0x400000, otherwise
            // 0x800000.
            showTextAt(0x1000001 | 1 << 7 + gameMode|1 << 11 + gameMode|(hardMode ? 0x400000 : 0x800000), 32, true);
            return;
        case 114:
            // 1290 is 266 with bit 0x400 added, so a passed level only sets that one extra flag.
            showTextAt(0x1000001 | 1 << 7 + gameMode|0x200000, levelPassed ? 1290 : 266, true);
            return;
        case 115:
            showTextAt(loadMask, 266, false);
            return;
        case 116:
            showTextAt(loadMask, 11, false);
            return;
        case 117:
            showTextAt(16777221, 16, true);
            return;
        case 118:
            showTextAt(16777219, 11, false);
            return;
        case 119:
            showTextAt(0x1000001 | 1 << 7 + gameMode|0x200000|(hardMode ? 0x8000 : 0), 256, true);
            return;
        case 120:
            needsRedraw2 = false;
            stopCurrentPlayer();
            return;
        case 121:
            needsRedraw2 = false;
            stopCurrentPlayer();
            drawTitleScreen();
            // Each mode has its own screen id: 154, 168, 196 or 224.
            showScreen(null, gameMode == 0 ? 154 : gameMode == 1 ? 168 : gameMode == 2 ? 196 : 224, 0, 0, 0, true);
            return;
        case 122:
            needsRedraw2 = false;
            stopCurrentPlayer();
            refreshGrid(false, false);
            return;
        case 123:
            needsRedraw2 = false;
            stopCurrentPlayer();
            refreshGrid(false, true);
            return;
        }
	}
}
