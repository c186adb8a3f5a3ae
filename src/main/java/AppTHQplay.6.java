import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet whose state lives in static fields. paintScreen draws one frame for the numbered
 * state into a fixed 128x160 logical screen.
 */
public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean running;
    private static byte[] testData;
    private static int testScreenTime;
    private static AppTHQplay instance;
    private static Object paintLock = new Object();
    private static Graphics currentGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int originX;
    private static int originY;
    /**
     * Holds pushed width/height pairs. paintScreen empties it and pushes 128 then 160 each time it
     * redraws.
     */
    private static int[] sizeStack = new int[72];
    private static int sizeStackTop;
    private static int[] slotValues = new int[21];
    private static final byte[] slotBytes = new byte[21];
    private static int pendingIndex = -1;
    private static int rowCount = 3;
    private static int columnCount = 3;
    private static int[] progressBar;
    private static byte[] stateBytes;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int scrollStep;
    private static boolean dirty;
    private static int pendingState;
    private static int previousState;
    private static int stateTimer;
    private static String errorMessage;
    private static int errorTextStyle;
    private static int tickCount;
    /**
     * Key bitmasks. A released bit leaves heldKeys, and the *ToClear masks clear pressed and typed
     * bits, only at the end of a logic frame, so state commands see each key change for exactly
     * one frame.
     */
    private static long heldKeys;
    private static long releasedKeys;
    private static long pressedKeys;
    private static long pressedKeysToClear;
    private static long typedKeys;
    private static long typedKeysToClear;
    private static int volume;
    private static int[] timers;
    private static int[] counters;
    private static int languageCount;
    private static String languageCode;
    private static int selectedLanguage;
    private static final Element[] elements;
    private static short[] lineLengths;
    private static char inputChar;
    private static int itemCount;
    private static int helpPageIndex;
    private static int messageIndex;
    private static int currentMode;
    private static int rankIndex;
    private static int bonusValue;
    private static int pageIndex;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    static int frameCounter;
    private static int[] stateParams;
    private static final Clock clock;
    private static int state;
    private static int stateStartTime;
    private static int stateEndTime;
    private static int currentTime;
    private static boolean repaintRequested;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaint;
    private static Element activeElement;
    private static int lastKey;
    private static boolean entryActionDone;
    private static boolean entryMusicDone;
    private static boolean firstFrameDrawn;
    private static int inputPosition;
    private static int inputLength;
    private static StringBuffer inputBuffer;
    private static boolean secondaryMode;
    private static int inputValue;
    private static Image backgroundImage;
    private static int cursorX;
    private static int cursorY;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int cursorBlink;
    private static byte[] resourceData;
    private static byte[][] resourceBlocks;
    private static byte[] levelData;
    private static byte[] tileData;
    private static byte[] mapData;
    private static int[] scores;
    private static byte[] progressData;
    private static byte[] unlockData;
    private static byte[] optionData;
    private static String[] menuLabels;
    private static boolean locked;
    private static boolean skipBackground;
    private static String messageText;
    private static String resultText;
    private static String[] loadingTexts;

    /**
     * Paints the screen for the current state, then the pause bar and the error
     * message when they apply.
     */
    static void paintScreen(Graphics graphics, int width, int height) {
        // All per-frame logic and drawing run under paintLock, so no two paints overlap and none
        // interleaves with other code locking it.
        synchronized (paintLock) {
            int clipHeight = height;
            int clipWidth = width;
            Graphics target = graphics;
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
                runStateCommand((stateData = getStateData(0, state, 0)) & 0xff);
                // Entry command and music wait until firstFrameDrawn is true. That flag is set
                // only after a completed redraw, so the state is on screen before they fire.
                if (firstFrameDrawn) {
                    // Each flag makes its action run once while it stays true.
                    if (!entryActionDone) {
                        entryActionDone = true;
                        runStateCommand(stateData >>> 24);
                    }
                    if (!entryMusicDone) {
                        entryMusicDone = true;
                        int track;
                        // 255 means the state has no track
                        if ((track = getStateData(0, state, 1) >> 8 & 0xff) != 255) {
                            int requestedTrack = track;
                            startTrack(track, 1);
                        }
                    }
                }
                // The active element is updated before refreshElements so the refresh sees this
                // frame's changes.
                if (activeElement != null) {
                    activeElement.update();
                    refreshElements();
                }
                // Key masks are cleared only after the state commands have run. Moving this above
                // them would drop presses before any handler sees them.
                heldKeys &= ~releasedKeys;
                releasedKeys = 0L;
                pressedKeys &= ~pressedKeysToClear;
                pressedKeysToClear = 0L;
                typedKeys &= ~typedKeysToClear;
                typedKeysToClear = 0L;
            }
            // Reset the clip to the whole passed area so no clip left by earlier drawing cuts off
            // this frame.
            setClip(target, 0, 0, clipWidth, clipHeight);
            Graphics screen = target;
            // Read after tick so drawing and the next frame's end-time test use this frame's time.
            currentTime = clock.now();
            // Word 1 low byte nonzero marks a state that must redraw on every paint. Bits 8..15
            // hold the music track.
            int redrawEveryFrame = (getStateData(0, state, 1) & 0xff) != 0 ? 1 : 0;
            // Redraws only on request, for every-frame states, or while paused. Otherwise the
            // previous frame stays on screen and only postPaint and the overlays run.
            if ((!repaintRequested && redrawEveryFrame == 0 && !isPaused() ? 0 : 1) != 0) {
                repaintRequested = false;
                // A full-repaint request holds for this frame only and is reset after drawing.
                fullRepaint = fullRepaintRequested;
                fullRepaintRequested = false;
                Graphics screenCopy = screen;
                currentGraphics = screen;
                // Drawing always starts from origin 0,0 and a 128x160 logical screen, whatever
                // width and height were passed in.
                sizeStackTop = 0;
                originX = 0;
                originY = 0;
                sizeStack[sizeStackTop++] = 128;
                screenWidth = 128;
                sizeStack[sizeStackTop++] = 160;
                screenHeight = 160;
                // Paused frames start from black because the state drawing may leave parts of the
                // previous frame unpainted.
                if (isPaused()) {
                    currentGraphics.setColor(0);
                    fillRect(currentGraphics, 0, 0, 128, 160);
                }
                switch (state) {
                    case 1:
                        {
                            drawMessageScreen(getString(secondaryMode ? 311 : 5));
                            // screenType 27, 28 or 29 adds the indicator only in secondaryMode.
                            int screenType = getScreenType(stateParams[state]);
                            if (secondaryMode && (screenType == 28 || screenType == 29 || screenType == 27)) {
                                drawIndicator();
                            }
                            break;
                        }
                    case 2:
                        if (secondaryMode) {
                            drawTextScreen(getString(150), true, false, false);
                        }
                        break;
                    case 3:
                        drawMessageScreen(getString(62));
                        break;
                    case 4:
                        drawTextScreen(getString(250 + messageIndex), true, false, false);
                        break;
                    case 5:
                        drawBackground(false);
                        drawInfoScreen(getString(1));
                        break;
                    case 6:
                        {
                            Graphics canvas = currentGraphics;
                            int offset = animateOffset(-screenWidth, 0);
                            Graphics stripeCanvas = canvas;
                            // Six horizontal stripes slide in from alternating sides
                            for (int stripe = 0; stripe < 6; stripe++) {
                                // With height 160 the stripes start at 0, 26, 53, 80, 106, 133.
                                // The extra pixel covers gaps from integer division, and the last
                                // stripe ends at 133+27=160.
                                setClip(stripeCanvas, 0, stripe * screenHeight / 6, screenWidth, screenHeight / 6 + 1);
                                // Anchor 20 is TOP|LEFT. Even stripes move by +offset and odd ones
                                // by -offset.
                                stripeCanvas.drawImage(backgroundImage, (stripe & 1) == 0 ? offset : -offset, 0, 20);
                                // Restore the full clip so later drawing is not confined to the
                                // last stripe.
                                setClip(stripeCanvas, 0, 0, screenWidth, screenHeight);
                            }
                            break;
                        }
                    case 7:
                        currentGraphics.drawImage(backgroundImage, 0, 0, 20);
                        drawPanel(currentGraphics, 12666434084405374L, true, false, false, animateOffset(screenWidth, 0), 0, true);
                        drawSelector(animateOffset(-screenWidth >> 1, 0), 0, false);
                        break;
                    case 8:
                        drawGameScreen();
                        break;
                    case 9:
                        drawInfoScreen(getString(1));
                        break;
                    case 10:
                        drawMenuBackground();
                        drawTextScreen(getString(14), false, false, false);
                        break;
                    case 11:
                        drawMenuBackground();
                        drawPanel(currentGraphics, 103082098814L, false, false, false, animateOffset(-44, 0), 0, true);
                        break;
                    case 12:
                        drawTitleBackground();
                        drawLogo(currentGraphics);
                        drawPanel(currentGraphics, 103082098814L, false, false, false, 0, 0, true);
                        drawTextScreen(null, false, true, false);
                        drawLabel(2815230810521617L, menuLabels[getTitleLabelIndex()], 0, 0);
                        break;
                    case 13:
                        drawMenuBackground();
                        drawPanel(currentGraphics, 12666434084405374L, false, false, false, animateOffset(-45, 0), animateOffset(10, 0), true);
                        break;
                    case 14:
                        drawScoreScreen();
                        break;
                    case 15:
                        drawInfoScreen(getString(2));
                        break;
                    case 17:
                        drawScoreScreen();
                        break;
                    case 18:
                        drawInfoScreen(getString(1));
                        break;
                    case 19:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawBoard(false, true, 0, 0);
                            if (!isBoardReady()) {
                                long style = 287771197473L;
                                beginText(287771197473L, 0, 0);
                                setTextColor(16777215);
                                printText(0, getString(159), 3);
                                endText();
                            }
                            break;
                        }
                    case 20:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawOptionsMenu();
                            break;
                        }
                    case 21:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawHelpMenu();
                            break;
                        }
                    case 22:
                        drawBoard(false, false, 0, 0);
                        break;
                    case 23:
                        drawInfoScreen(getString(1));
                        break;
                    case 24:
                        drawHighScores(true);
                        break;
                    case 25:
                        drawOptionsMenu();
                        break;
                    case 26:
                        drawMenuBackground();
                        drawPanel(currentGraphics, 23644001125793918L, false, false, false, animateOffset(0, -39), animateOffset(0, -10), true);
                        drawSelector(animateOffset(-71, 0), 0, false);
                        break;
                    case 27:
                        drawHelpMenu();
                        break;
                    case 28:
                        drawHintScreen(getString(250 + messageIndex));
                        break;
                    case 29:
                        drawMenuBackground();
                        break;
                    case 30:
                        drawInfoScreen(getString(2));
                        break;
                    case 31:
                        drawMenuBackground();
                        drawTextScreen(getString(3), false, false, false);
                        break;
                    case 32:
                        drawMenuBackground();
                        break;
                    case 33:
                        drawInfoScreen(getString(1));
                        break;
                    case 34:
                        drawConfirm(true);
                        break;
                    case 35:
                        drawConfirm(false);
                        break;
                    case 36:
                        drawInput(0, "", 0, true, 0, 0);
                        break;
                    case 37:
                        drawBoard(true, true, 0, isCompact() ? -16 : 0);
                        break;
                    case 38:
                        drawHighScores(false);
                        break;
                    case 39:
                        drawBoard(false, false, 0, 0);
                        drawTextScreen(getString(19), false, false, false);
                        break;
                    case 40:
                        drawLevelMap(true);
                        drawSoftkeyBar();
                        break;
                    case 41:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawLevelMap(true);
                            drawSoftkeyBar();
                            break;
                        }
                    case 42:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            // While locked, the message screen replaces the rank screen entirely.
                            if (locked) {
                                drawMessageScreen(getString(75));
                                break;
                            }
                            drawPlainBackground();
                            drawLabel(2814827083595793L, getString(246 + rankIndex), 0, 0);
                            drawSoftkeyBar();
                            drawStatusBar(false, false);
                            // The indicator marks the rank screen when isUnlocked is false.
                            if (!isUnlocked()) {
                                drawIndicator();
                            }
                            break;
                        }
                    case 43:
                        // Progress of the state's duration, scaled to 0..128
                        progressBar[0] = 128;
                        // For a 2000 ms state at 500 ms elapsed: 500<<7 / 2000 = 32. minValue
                        // keeps the bar at 128 once the end time is passed.
                        progressBar[1] = (minValue(getStateTime(), stateEndTime - stateStartTime) << 7) / (stateEndTime - stateStartTime);
                        drawInfoScreen(getString(1));
                        break;
                    case 44:
                        drawTextScreen(messageText, true, false, false);
                        break;
                    case 46:
                        {
                            Graphics canvas = currentGraphics;
                            Graphics panelCanvas = canvas;
                            Graphics arcCanvas = canvas;
                            canvas.drawImage(backgroundImage, 0, 0, 20);
                            Graphics rayCanvas = arcCanvas;
                            int rayColor = 16777215;
                            Graphics colorCanvas = arcCanvas;
                            arcCanvas.setColor(rayColor);
                            // Diameter 256 is twice the logical width, so the arc sectors centred
                            // at 67,55 reach past every screen edge.
                            int diameter = screenWidth << 1;
                            // Rotation is 2 degrees per frame. At frameCounter 200 it is 400 % 360
                            // = 40.
                            int angle = (frameCounter << 1) % 360;
                            // Eight rotating rays
                            for (int ray = 0; ray < 8; ray++) {
                                // Eight 25-degree sectors 45 degrees apart leave 20-degree gaps
                                // between rays.
                                fillArc(rayCanvas, 67 - (diameter >> 1), 55 - (diameter >> 1), diameter, diameter, (angle + ray * 45) % 360, 25);
                            }
                            drawLoadingOverlay(currentGraphics);
                            long style = 8388625L;
                            beginText(8388625L, 0, 0);
                            setTextColor(16777215);
                            endText();
                            String text = getLoadingText();
                            int rayCount = 1;
                            int elapsed = getStateTime();
                            int labelWidth = textWidth(0, text);
                            int halfWidth = screenWidth >> 1;
                            // The text slides in from the right during the first 256 ms
                            beginText(8388625L, (elapsed > 256 ? 0 : halfWidth - capValue(elapsed >> 1, halfWidth)) + halfWidth - (labelWidth >> 1), 0);
                            printText(0, text, 6);
                            endText();
                            // Panel drawn after the text so it sits above the rays and the label.
                            drawPanel(panelCanvas, 12666434084405374L, false, false, true, 0, 10, false);
                            drawSoftkeyBar();
                            break;
                        }
                    case 48:
                        drawLevelSelect();
                        break;
                    case 49:
                        drawCredits(getString(0));
                        break;
                    case 50:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawStatsScreen();
                            break;
                        }
                    case 51:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawStatsScreen();
                            break;
                        }
                    case 52:
                        drawPlayScreen(false);
                        break;
                    case 53:
                        drawInfoScreen(getString(2));
                        break;
                    case 54:
                        drawPlayScreen(false);
                        break;
                    case 55:
                        drawInfoScreen(getString(1));
                        break;
                    case 56:
                        drawStatsScreen();
                        break;
                    case 57:
                        drawTransition(1);
                        break;
                    case 58:
                        drawTransition(0);
                        break;
                    case 59:
                        drawTransition(0);
                        break;
                    case 60:
                        drawTransition(-1);
                        break;
                    case 61:
                        drawPlayScreen(false);
                        break;
                    case 62:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawInfoScreen(getString(2));
                            if (needsFullRedraw()) {
                                drawExtras();
                            }
                            break;
                        }
                    case 63:
                        drawQuestion(getString(23));
                        break;
                    case 64:
                        drawQuestion(getString(25));
                        break;
                    case 65:
                        drawGameplay(false);
                        break;
                    case 66:
                        drawInfoScreen(getString(1));
                        break;
                    case 67:
                        drawPlayScreen(false);
                        break;
                    case 68:
                        drawInfoScreen(getString(1));
                        break;
                    case 69:
                        drawPlayScreen(false);
                        break;
                    case 70:
                        drawInfoScreen(getString(2));
                        break;
                    case 71:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawSlideLeft();
                            drawLabel(2814827083595793L, menuLabels[getMenuLabelIndex()], animateOffset(-screenWidth, 0), 0);
                            break;
                        }
                    case 72:
                        drawDialog(null, true, false, false, false);
                        drawLabel(2814827083595793L, menuLabels[getMenuLabelIndex()], 0, 0);
                        break;
                    case 73:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawSlideUp();
                            drawLabel(2814827083595793L, menuLabels[getMenuLabelIndex()], animateOffset(0, -screenWidth), 0);
                            break;
                        }
                    case 74:
                        drawInfoScreen(getString(1));
                        break;
                    case 75:
                        drawInfoScreen(getString(1));
                        break;
                    case 76:
                        {
                            String text = getString(13);
                            int textX = 0;
                            int textY = 0;
                            String message = text;
                            if (needsFullRedraw() | true) {
                                drawFrame(false, false, false, false, false, false);
                            }
                            drawTextScreen(message, false, false, false);
                            break;
                        }
                    case 77:
                        drawFrame(false, false, false, false, false, false);
                        break;
                    case 78:
                        drawInfoScreen(getString(1));
                        break;
                    case 79:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            int result;
                            // applyResult runs on every redraw of this state, not once. Its sign
                            // picks a slide-left or a framed background.
                            applyResult(result = getResult());
                            if (result >= 0) {
                                drawSlideLeft();
                            } else {
                                drawFrame(true, false, false, true, true, true);
                            }
                            drawLabel(2814827083595793L, resultText, animateOffset(-screenWidth, 0), 0);
                            break;
                        }
                    case 80:
                        {
                            int result;
                            applyResult(result = getResult());
                            drawFrame(true, false, false, true, result < 0, true);
                            if (resultText != null) {
                                // String 158 and labels under 64 pixels wide are drawn unshifted.
                                // Other long labels move 8 pixels.
                                drawLabel(2814827083595793L, resultText, !resultText.equals(getString(158)) && textWidth(0, resultText) >= 64 ? 8 : 0, 0);
                            }
                            drawSoftkeyBar();
                            break;
                        }
                    case 81:
                        drawMessageScreen(getString(64));
                        break;
                    case 82:
                        drawTextScreen(getString(14), true, false, false);
                        break;
                    case 83:
                        drawSummary();
                        break;
                    case 84:
                        drawBackground(false);
                        drawInfoScreen(getString(2));
                        break;
                    case 85:
                        drawTextScreen(getString(3), true, false, false);
                        break;
                    case 86:
                        {
                            // Splash images advance every three seconds
                            int elapsed = getStateTime();
                            int nextSplash = splashIndex;
                            // At most one step per paint, and the index stops at 2, so three
                            // images are shown in total.
                            if (elapsed - splashStartTime > 3000 && nextSplash < 2) {
                                nextSplash++;
                            }
                            // Unless a full redraw is requested, nothing is drawn while the same
                            // image stays up.
                            if (!needsFullRedraw() && nextSplash == splashIndex) {
                                break;
                            }
                            int shownSplash = nextSplash;
                            int backgroundColor = 16777215;
                            setClip(currentGraphics, 0, 0, 128, 160);
                            currentGraphics.setColor(backgroundColor);
                            fillRect(currentGraphics, 0, 0, 128, 160);
                            // Anchor 3 is HCENTER|VCENTER, placing the image at the centre of the
                            // 128x160 screen.
                            currentGraphics.drawImage(splashImages[nextSplash], 64, 80, 3);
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
                        drawCredits(getString(0));
                        break;
                    case 88:
                        if (secondaryMode) {
                            drawTextScreen(getString(150), true, false, false);
                        }
                        break;
                    case 89:
                        if (secondaryMode) {
                            drawTextScreen(getString(150), true, false, false);
                        }
                        break;
                    case 90:
                        drawTextScreen(getString(58), true, false, false);
                        break;
                    case 91:
                        if (secondaryMode) {
                            drawTextScreen(getString(59), true, false, false);
                        }
                        break;
                    case 92:
                        if (secondaryMode) {
                            drawDialog(getString(59), false, false, false, false);
                        }
                        break;
                    case 93:
                        if (secondaryMode) {
                            drawDialog(getString(313), false, false, false, false);
                        }
                        break;
                    case 95:
                        drawMessageScreen(getString(60));
                        break;
                    case 96:
                        drawBackground(false);
                        drawInfoScreen(getString(1));
                        break;
                    case 97:
                        drawTextScreen(getString(15), true, false, false);
                        break;
                    case 98:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawSummary();
                            break;
                        }
                    case 99:
                        drawMessageScreen(getString(6));
                        if (needsFullRedraw() | true && !isModeAvailable(currentMode)) {
                            drawIndicator();
                        }
                        break;
                    case 100:
                        drawTextScreen(getString(14), true, false, false);
                        break;
                    case 101:
                        drawGameScreen();
                        drawBackground(false);
                        break;
                    case 102:
                        drawInfoScreen(getString(1));
                        break;
                    case 103:
                        drawTextScreen(getString(20), true, false, false);
                        break;
                    case 104:
                        drawTextScreen(getString(63), true, false, false);
                        break;
                    case 105:
                        drawMessageScreen(getString(62));
                        break;
                    case 106:
                        drawTextScreen(getString(14), true, false, false);
                        break;
                    case 107:
                        drawNotice(getString(72));
                        break;
                    case 108:
                        drawTextScreen(getString(72), true, false, false);
                        break;
                    case 109:
                        drawInfoScreen(getString(1));
                        break;
                    case 110:
                        if (needsFullRedraw() | true) {
                            drawGameScreen();
                            drawSoftkeyBar();
                            drawTriplePanel(4503801497124939L, 17170158263271427L, 17170501860655107L, 20);
                        }
                        break;
                    case 111:
                        if (!skipBackground) {
                            drawBackground(false);
                        }
                        drawInfoScreen(getString(1));
                        break;
                    case 112:
                        if (isPaused()) {
                            drawGameScreen();
                        }
                        break;
                    case 113:
                        drawMessageScreen(getString(4));
                        break;
                    case 114:
                        drawNotice(getString(4));
                        break;
                    case 115:
                        drawNotice(getString(4));
                        break;
                    case 116:
                        drawWarning(getString(4));
                        break;
                    case 117:
                        drawWarning(getString(4));
                        break;
                    case 118:
                        {
                            // Language selection list
                            Graphics canvas = currentGraphics;
                            int unusedOffset = 0;
                            setClip(canvas, 0, 0, 128, 160);
                            canvas.setColor(16777215);
                            fillRect(canvas, 0, 0, 128, 160);
                            Font font;
                            // Rows are the font height plus 2 pixels. The bottom row is kept free
                            // for the softkey labels.
                            int rowHeight = (font = Font.getFont(0, 0, 0)).getHeight() + 2;
                            int listHeight = 160 - rowHeight;
                            // Rows shrink so every language fits. A zero count divides by 1.
                            // Example: font height 13 gives rowHeight 15 and listHeight 145, and
                            // 12 languages get 145/12 = 12-pixel rows.
                            int itemHeight = minValue(rowHeight, listHeight / (languageCount == 0 ? 1 : languageCount));
                            canvas.setFont(font);
                            // Centres the whole list inside listHeight.
                            int itemY = (listHeight >> 1) - (languageCount * itemHeight >> 1);
                            for (int index = 0; index < languageCount; index++) {
                                String name = getLanguageName(index);
                                if (selectedLanguage == index) {
                                    canvas.setColor(4473924);
                                    fillRect(canvas, 0, itemY, 128, itemHeight);
                                    canvas.setColor(16777215);
                                } else {
                                    canvas.setColor(4473924);
                                }
                                // Anchor 17 is HCENTER|TOP, one pixel below the row top.
                                canvas.drawString(name, 64, itemY + 1, 17);
                                itemY += itemHeight;
                            }
                            // Hidden while paused because the pause bar draws its own softkey
                            // label over the same area.
                            if (!isPaused()) {
                                canvas.setColor(4473924);
                                // Each comma-separated label list follows the order of
                                // "en,de,es,fr,it". The label is picked by languageCode's position
                                // in that list.
                                String selectLabel = splitField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexInList("en,de,es,fr,it", languageCode),
                                        ',');
                                String exitLabel = splitField("Exit,Been.,Salir,Quit.,Esci", indexInList("en,de,es,fr,it", languageCode), ',');
                                // Anchor 36 is LEFT|BOTTOM, and anchor 40 below is RIGHT|BOTTOM,
                                // both just above the bottom edge.
                                canvas.drawString(selectLabel, 2, 158, 36);
                                canvas.drawString(exitLabel, 126, 158, 40);
                            }
                            break;
                        }
                    case 119:
                        drawMessageScreen(getString(81));
                        break;
                    case 120:
                        drawBackground(false);
                        drawInfoScreen(getString(1));
                        break;
                    case 121:
                        drawInfoScreen(getString(1));
                        break;
                    case 122:
                        drawPlainBackground();
                        drawTextScreen(getString(14), false, false, false);
                        break;
                    case 123:
                        drawGameplay(false);
                        break;
                    case 124:
                        drawInfoScreen(getString(1));
                        break;
                    case 125:
                        drawLevelMap(false);
                        break;
                    case 126:
                        drawDialog(null, true, false, false, false);
                        break;
                    case 127:
                        drawSlideUp();
                        break;
                    case 128:
                        {
                            drawPlainBackground();
                            Graphics canvas = currentGraphics;
                            Graphics fillCanvas = canvas;
                            int fillColor = 16777215;
                            Graphics colorCanvas = canvas;
                            canvas.setColor(fillColor);
                            fillRect(fillCanvas, 0, 0, screenWidth, animateOffset(0, 17));
                            String number = formatNumber(inputValue);
                            setPrompt(getString(332));
                            long style = 8388625L;
                            beginText(8388625L, 0, 0);
                            // The number slides in from the left by the combined width of the
                            // input buffer and the number.
                            drawTextAt(number, null, animateOffset(-(textWidth(0, inputBuffer.toString()) + textWidth(0, number)), 0), 0);
                            endText();
                            break;
                        }
                    case 129:
                        drawGameplay(false);
                        break;
                    case 130:
                        drawInfoScreen(getString(1));
                        break;
                    case 131:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawResults(false, true);
                            break;
                        }
                    case 132:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawResults(false, false);
                            break;
                        }
                    case 133:
                        drawDialog(null, true, true, false, false);
                        break;
                    case 134:
                        drawDialog(getString(17), false, true, true, false);
                        break;
                    case 135:
                        drawFrame(true, false, true, true, false, true);
                        drawTextScreen(null, false, true, true);
                        drawStatusBar(true, false);
                        drawLabel(2814827083595793L, getString(8), 0, 0);
                        break;
                    case 136:
                        drawFrame(true, false, true, true, false, true);
                        drawLabel(2814827083595793L, getString(8), 0, 0);
                        drawSoftkeyBar();
                        break;
                    case 137:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawResults(true, true);
                            // Effects.play is called on every redraw during the first 1500 ms of
                            // the state.
                            if (getStateTime() < 1500) {
                                Effects.play();
                            }
                            break;
                        }
                    case 138:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawResults(true, false);
                            break;
                        }
                    case 139:
                        drawFrame(true, false, true, true, true, true);
                        drawPanel(currentGraphics, 103082098814L, false, true, false, animateOffset(0, -44), 0, false);
                        drawLabel(2814827083595793L, getString(7), animateOffset(0, -screenWidth), 0);
                        break;
                    case 140:
                        drawFrame(true, false, true, true, true, true);
                        drawPanel(currentGraphics, 23644001125793918L, false, true, true, animateOffset(44 + (screenWidth - 128), 0), 0, false);
                        drawLabel(2814827083595793L, getString(8), animateOffset(screenWidth, 0), 0);
                        break;
                    case 141:
                        drawFrame(true, false, false, true, true, true);
                        drawPanel(currentGraphics, 23644001125793918L, false, true, true, animateOffset(0, 44 + (screenWidth - 128)), 0, false);
                        drawLabel(2814827083595793L, getString(8), animateOffset(0, screenWidth), 0);
                        break;
                    case 142:
                        drawFrame(true, false, false, true, true, true);
                        drawPanel(currentGraphics, 103082098814L, false, true, false, animateOffset(-44, 0), 0, false);
                        drawLabel(2814827083595793L, getString(7), animateOffset(-screenWidth, 0), 0);
                        break;
                    case 143:
                        drawFrame(true, false, true, true, true, true);
                        drawPanel(currentGraphics, 23644001125793918L, false, true, true, animateOffset(44 + (screenWidth - 128), 0), 0, false);
                        break;
                    case 144:
                        drawFrame(true, false, true, true, false, true);
                        drawTextScreen(null, false, true, true);
                        break;
                    case 145:
                        drawDialog(getString(24), false, true, true, false);
                        break;
                    case 146:
                        drawFrame(true, false, true, true, false, true);
                        drawTextScreen(getString(18), false, false, true);
                        break;
                    case 147:
                        drawInfoScreen(getString(1));
                        break;
                    case 148:
                        drawDialog(null, true, false, false, false);
                        break;
                    case 149:
                        drawDialog(getString(18), false, false, true, false);
                        break;
                    case 150:
                        drawFrame(true, false, false, true, true, true);
                        drawPanel(currentGraphics, 103082098814L, false, true, false, animateOffset(0, -44), 0, false);
                        break;
                    case 151:
                        drawDialog(null, true, false, false, false);
                        break;
                    case 152:
                        drawInfoScreen(getString(1));
                        break;
                    case 153:
                        drawInfoScreen(getString(2));
                        break;
                    case 154:
                        drawMessageScreen(getString(70));
                        break;
                    case 155:
                        drawNotice(getString(134 + helpPageIndex));
                        break;
                    case 156:
                        drawLevelSelect();
                        drawBanner(3377798511591529L, 0);
                        break;
                    case 157:
                        drawTextScreen(getString(134 + helpPageIndex), true, false, false);
                        break;
                    case 158:
                        drawPlainBackground();
                        drawBanner(3377798511591529L, 0);
                        break;
                    case 159:
                        drawPlainBackground();
                        drawTextScreen(getString(135), false, false, false);
                        break;
                    case 160:
                        drawLevelSelect();
                        break;
                    case 161:
                        drawRankScreen(getString(246 + rankIndex));
                        break;
                    case 162:
                        drawMessageScreen(getString(74));
                        break;
                    case 163:
                        if (secondaryMode) {
                            drawPlainBackground();
                            drawTextScreen(getString(150), false, false, false);
                        }
                        break;
                    case 164:
                        drawInfoScreen(getString(1));
                        break;
                    case 166:
                        drawBackground(true);
                        drawInfoScreen(getString(1));
                        break;
                    case 167:
                        drawFrame(true, false, false, true, true, true);
                        drawPanel(currentGraphics, 103082098814L, false, true, false, animateOffset(-44, 0), 0, false);
                        break;
                    case 168:
                        drawDialog(getString(16), false, false, false, false);
                        break;
                    case 169:
                        drawMessageScreen(getString(76));
                        break;
                    case 170:
                        drawMessageScreen(getString(77));
                        break;
                    case 171:
                        drawHintScreen(getString(13));
                        break;
                    case 172:
                        {
                            AppTHQplay app = AppTHQplay.instance;
                            drawSlideLeft();
                            drawLabel(2814827083595793L, menuLabels[getMenuLabelIndex()], animateOffset(-screenWidth, 0), 0);
                            break;
                        }
                    case 173:
                        drawDialog(null, true, false, false, false);
                        drawLabel(2814827083595793L, menuLabels[getMenuLabelIndex()], 0, 0);
                        break;
                    case 174:
                        drawGameplay(true);
                        break;
                    case 175:
                        drawInfoScreen(getString(1));
                        break;
                    case 176:
                        drawPlayScreen(true);
                        break;
                    case 177:
                        drawInfoScreen(getString(1));
                        break;
                    case 178:
                        drawRankScreen(getString(246 + rankIndex));
                        break;
                    case 179:
                        drawRankScreen(getString(336 + getTrophyIndex()));
                        break;
                    case 180:
                        setTextColor(16777215);
                        drawSoftkeyBar();
                        break;
                    case 181:
                        drawGameScreen();
                        break;
                    case 182:
                        drawInfoScreen(getString(1));
                        break;
                    case 183:
                        setTextColor(0);
                        drawSoftkeyBar();
                        break;
                    case 184:
                        drawGameplay(false);
                        break;
                    case 185:
                        drawGameplay(false);
                        break;
                    case 186:
                        drawInfoScreen(getString(2));
                        break;
                    case 187:
                        drawGameplay(false);
                        break;
                    case 188:
                        drawGameplay(false);
                        break;
                    case 189:
                        drawInfoScreen(getString(1));
                        break;
                    case 190:
                        drawInfoScreen(getString(1));
                        break;
                    case 191:
                        drawInfoScreen(getString(1));
                        break;
                    default:
                        break;
                }
                // Test screen, shown for 2.5 seconds
                if (testScreenTime > 0) {
                    // Shown while testScreenTime is within 2500 ms of now. After that it is reset
                    // to 0 so the check is skipped.
                    if (testScreenTime >= clock.now() - 2500) {
                        currentGraphics.setColor(16777215);
                        currentGraphics.fillRect(0, 0, 128, 160);
                        currentGraphics.setColor(0);
                        // Covers the whole state drawing and reports whether testData is present.
                        currentGraphics.drawString(new StringBuffer().append("TST ").append(testData != null).toString(), 64,
                                80, 17);
                        drawDebugInfo(true);
                    } else {
                        testScreenTime = 0;
                    }
                }
                // Cleared so that nothing draws through the frame's Graphics once painting has
                // finished.
                currentGraphics = null;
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
                Graphics pauseCanvas = graphics;
                int barHeight = pickSize(44, 53);
                pauseCanvas.setColor(0);
                fillRect(pauseCanvas, 0, 160 - barHeight, 128, barHeight);
                pauseCanvas.setColor(13421772);
                drawLine(pauseCanvas, 1, 160 - barHeight + 2, 126, 160 - barHeight + 2);
                pauseCanvas.setFont(Font.getFont(0, 0, 0));
                // A null languageCode falls back to the first, English, entry.
                pauseCanvas.drawString(languageCode == null ? splitField("Paused,Pausiert,En pausa,Pause,In pausa", 0, ',')
                        : splitField("Paused,Pausiert,En pausa,Pause,In pausa", indexInList("en,de,es,fr,it", languageCode), ','), 64, 160 - barHeight + 6,
                        17);
                pauseCanvas.drawString(languageCode == null ? splitField("Resume,Weiter,Seguir,Retour,Riprendi", 0, ',')
                        : splitField("Resume,Weiter,Seguir,Retour,Riprendi", indexInList("en,de,es,fr,it", languageCode), ','), 2, 158, 36);
            }
            int overlayHeight = height;
            int overlayWidth = width;
            Graphics overlay = graphics;
            // The error overlay fills the whole passed area, not just 128x160, and hides
            // everything drawn before it.
            if (AppTHQplay.errorMessage != null) {
                overlay.setColor(6710886);
                fillRect(overlay, 0, 0, overlayWidth, overlayHeight);
                String message = AppTHQplay.errorMessage;
                int style = AppTHQplay.errorTextStyle;
                int styleCopy = AppTHQplay.errorTextStyle;
                int anchor = 6;
                int secondStyleCopy = styleCopy;
                int firstStyleCopy = style;
                String messageCopy = message;
                int areaHeight = overlayHeight;
                int areaWidth = overlayWidth;
                int areaX = 0;
                int areaY = 0;
                Graphics areaCanvas = overlay;
                int lineSpacing = 1;
                // Flags 6 include bit 2, so the text is always centred vertically here. The
                // bottom-aligned branch below never runs for this overlay.
                int flags = 6;
                int secondStyle = secondStyleCopy;
                int firstStyle = firstStyleCopy;
                String text = messageCopy;
                int boxHeight = areaHeight;
                int boxWidth = areaWidth;
                int lineY = 0;
                int lineX = 0;
                Graphics lineCanvas = overlay;
                int unusedZero = 0;
                boolean markup = hasMarkup(text);
                // Fills lineLengths with one length per line. A negative entry ends the list. The
                // return value is the total text height used for centring.
                int textHeight = layoutText(boxWidth, boxHeight, text, firstStyle, secondStyle);
                int lineStart = 0;
                int lineFont = -1;
                short lineLength;
                // Draw up to 20 laid-out lines, centred vertically or aligned to the bottom
                for (int line = 0; line < 20 && (lineLength = lineLengths[line]) >= 0; line++) {
                    // Each line starts from the previous line's font, so a style change in markup
                    // carries across line breaks.
                    int step = lineHeight(lineFont = measureLine(lineFont, text, lineStart, firstStyle, secondStyle));
                    if (line == 0) {
                        if ((flags & 2) != 0) {
                            // Centring example: box 160, text height 45, step 15 gives 80 - 22 + 7
                            // = 65 for the first line.
                            lineY = lineY + (boxHeight >> 1) - (textHeight >> 1) + (step >> 1);
                        } else if ((flags & 0x20) != 0) {
                            lineY = boxHeight - textHeight + step;
                        }
                    }
                    drawTextLine(lineCanvas, lineFont, text, lineStart, lineLength, -1, lineX, lineY, flags, markup, boxWidth);
                    lineY += step;
                    // lineStart walks through the text by each line's length, so the lengths must
                    // add up to no more than the text length.
                    lineStart += lineLength;
                }
            }
            // Called last so its drawing lands above the pause bar and the error message.
            paintOverlay(graphics, width, height);
        }
    }
}
