import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet keeps all of its state in static fields. The static instance is what getAppProperty
 * is called on when the link properties are read.
 */
public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean running;
    private static AppTHQplay instance;
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int counter;
    private static int subCounter;
    private static int[] slotValues = new int[21];
    private static int[] slotFlags = new int[21];
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static int volumeLevel = 3;
    private static int savedVolumeLevel = 3;
    private static int[] loadProgress;
    private static int mode;
    private static int subMode;
    private static int nextMode;
    private static int prevMode;
    private static byte[][] resourceData;
    private static int resourceCount;
    private static int resourceIndex;
    private static long startTime;
    private static long frameStart;
    private static long savedTime;
    private static int[] highScores;
    private static String locale;
    private static int highlightColorIndex;
    private static int stage;
    static int frameCount;
    private static int[] screenInfo;
    private static final Clock clock;
    private static int currentScreen;
    private static int[] softkeys;
    private static int phaseStart;
    private static int phaseEnd;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static StringBuffer textBuffer;
    private static boolean useAltLabel;
    private static int score;
    private static Image backgroundImage;
    private static int offsetX;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static byte[] levelData;
    private static byte[] saveData;
    private static String[] itemNames;
    private static int screenMode;
    private static boolean backAllowed;
    private static boolean loadingBarVisible;
    private static byte dirtyFlags;
    static byte backgroundColorIndex;
    private static int fadeStart;
    private static int lastRepaintState;
    private static boolean clearRequested;
    private static String gameLinkName;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static String statusMessage;

    private static void drawSoftkeyBar() {
        int screen = currentScreen;
        beginRegion(635663548428L, 0, 0);
        int flags = getScreenFlags(screenInfo[currentScreen]);
        int leftKey;
        // -128 marks an empty softkey slot. Slot 5 stands in for the left key and slot 3 for the
        // right key, and the label stays null when both slots are empty.
        if ((leftKey = softkeys[0]) == -128) {
            leftKey = softkeys[5];
        }
        String leftLabel = leftKey == -128 ? null : getCommandLabel(leftKey);
        // When the top four flag bits are 0x1 or 0x2, the left label is always text 57.
        if ((flags & 0xf0000000) == 536870912 || (flags & 0xf0000000) == 268435456) {
            leftLabel = getText(57);
        }
        int rightKey;
        if ((rightKey = softkeys[1]) == -128) {
            rightKey = softkeys[3];
        }
        String rightLabel = rightKey == -128 ? null : getCommandLabel(rightKey);
        drawText(1, leftLabel, 6);
        // Screen 48, and screen 42 while backing out is not allowed, show sprite 280 at the right
        // edge in place of the right label.
        if (screen != 48 && (screen != 42 || backAllowed)) {
            drawText(1, rightLabel, 10);
        } else {
            drawSprite(screenGraphics, 280, screenWidth - 9, (screenHeight >> 1) - 2, 0);
        }
        endRegion();
        endRegion();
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
        if (screenMode != 1) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
        // A bare screen skips both the header and the foreground.
        if (!bare) {
            drawHeader(true, false);
        }
        drawScene(animate, highlight, bare);
        if (!bare) {
            drawForeground(screenGraphics);
        }
        if (hasPopup()) {
            Popup.drawAll();
        }
        if (showMenuBar) {
            drawMenuBar(highlight, expanded, selected, false);
        }
    }

    private static void showInfoScreen(String s) {
        // The non-short-circuit | still calls needsRedraw(), but the block runs on every call.
        if (needsRedraw() | true) {
            prepareScreen();
            drawTitle(screenGraphics, 0, 64, 72);
            drawPanel(screenGraphics, 1, 39, 112, 0, 50, false);
            drawSoftkeyBar();
            drawTextInRegion(2814779838955537L, s, 0, 0);
        }
        // This condition is always true, so every call repaints and records the repaint state.
        if (needsRedraw() | true || getRepaintState() != lastRepaintState) {
            repaint(0, 0);
            lastRepaintState = getRepaintState();
        }
    }

    private static void showMessage(String s) {
        if (needsRedraw() | true) {
            drawMessageBox(s, true, false, false);
        }
    }

    private static void showPlayMessage(String s) {
        drawPlayBackground();
        drawMessageBox(s, false, false, false);
    }

    private static void showFadeMessage(String s) {
        // Fading stays true for 12 frames after fadeStart and forces a redraw on each of them.
        boolean fading = frameCount - fadeStart < 12;
        if (needsRedraw() || fading) {
            if (screenMode == 2) {
                drawPlayBackground();
            } else {
                drawBackground(false);
                drawStage(screenGraphics, stage, 0, 0);
                drawMenuBar(false, true, false, false);
            }
            // Translucent black overlay whose alpha grows with the frames since the fade started
            int color = 0 | minOf(50, (frameCount - fadeStart) << 3) << 25;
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
            drawTextInRegion(2815230810521617L, s, 0, 0);
            beginRegion(635663548428L, 0, 0);
            fillBackground(Palette.colors[backgroundColorIndex]);
            endRegion();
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
        drawMessageBox(s, false, highlight, selected);
    }

    private static void showConfirmScreen(String s) {
        if (needsRedraw() | true) {
            prepareScreen();
            drawBox(3377798511591529L, 0);
            drawTextInRegion(3940757054685201L, s, 0, 0);
            drawSoftkeyBar();
        }
        drawButtons(4503801497124939L, 17170158263271427L, 17170501860655107L, 0);
    }

    private static void showLoading(String s) {
        // When useAltLabel is set, text 2 is shown as text 1.
        if (useAltLabel && s != null && s.equals(getText(2))) {
            s = getText(1);
        }
        // A full black clear happens on a screen change, or once per request; the flag is reset
        // here.
        if (screenChanged() || clearRequested) {
            fillBackground(0);
            clearRequested = false;
        }
        // For the first 512 units of the phase an empty bar is drawn and the method returns, so
        // the real progress is not shown yet.
        if (getPhaseTime() < 512 && loadingBarVisible) {
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 0, 67, screenWidth, 33);
            drawProgressBar(screenGraphics, 0, 100, 0, 67);
            if (s != null) {
                drawTextAt(0, s, screenWidth >> 1, 78, 3);
            }
            return;
        }
        beginRegion(287771197473L, 0, 0);
        int done = loadProgress[1];
        int total;
        // With no total known, the bar is shown full as 1 of 1, which keeps drawProgressBar from
        // dividing by zero.
        if ((total = loadProgress[0]) == 0) {
            done = 1;
            total = 1;
        }
        if (total != 0) {
            fillBackground(16777215);
            drawProgressBar(screenGraphics, done, total, 0, 0);
        }
        if (s != null) {
            drawTextAt(0, s, screenWidth >> 1, 11, 3);
        }
        endRegion();
    }

    private static void fillScreenBackground(boolean highlighted) {
        if (needsRedraw()) {
            beginRegion(635663548428L, 0, 0);
            fillBackground(highlighted ? Palette.colors[highlightColorIndex] : 16777215);
            endRegion();
        }
    }

    private static void drawPlayBackground() {
        drawPlayfield(true);
        if (screenMode < 1) {
            beginRegion(635663548428L, 0, 0);
            fillBackground(Palette.colors[backgroundColorIndex]);
            endRegion();
        }
        drawSoftkeyBar();
    }

    private static void drawArrow(long region, int transform, int dx, int dy, boolean alternate) {
        // Stage 0 draws two copies of sprite 277 for this region, set 7 pixels either side of the
        // point with the second one 3 pixels lower. Only the first copy uses the given transform.
        if (stage == 0 && region == 16044241177149454L) {
            drawSprite(screenGraphics, 277, regionX(region) + dx - 7, regionY(region) + dy, transform);
            drawSprite(screenGraphics, 277, regionX(region) + dx + 7, regionY(region) + dy + 3, 0);
            return;
        }
        drawSprite(screenGraphics, alternate ? 277 : 276, regionX(region) + dx, regionY(region) + dy, transform);
    }

    private static void readGameLinkProperties() {
        String appProperty;
        // Only the exact value "TRUE" enables the link. The URL and name keys end in the locale
        // code, and the URL can be null. A missing name leaves the previous gameLinkName in place,
        // and disabling leaves both strings untouched.
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            String localeCode = locale;
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(localeCode).toString());
            String linkName;
            if ((linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(localeCode).toString())) != null) {
                gameLinkName = formatName(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    private static void drawBoardScreen(boolean force) {
        if (needsRedraw() || force) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            drawBoard(stage * 333, false, true, false, true, true, false, 0);
        }
    }

    private static void showDefaultPlayMessage() {
        showPlayMessage(getText(14));
    }

    private static void showLoadingScreen() {
        if (needsRedraw()) {
            prepareScreen();
            fillScreenBackground(false);
        }
        showLoading(getText(2));
    }

    private static void showBoardMessage(String s) {
        if (needsRedraw() | true) {
            if (screenMode != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            drawBoard(stage * 333, true, true, false, true, true, false, 0);
            drawForeground(screenGraphics);
        }
        drawMessageBox(s, false, false, false);
    }

    private static void showSceneMessage(String s) {
        if (needsRedraw() | true) {
            if (screenMode != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            drawScene(true, false, false);
            drawForeground(screenGraphics);
            drawMenuBar(false, false, false, false);
        }
        drawMessageBox(s, false, false, false);
    }

    private static void showChoiceScreen(boolean second, boolean skipBox) {
        drawGameScreen(true, false, second, true, false, true);
        if (!skipBox) {
            drawMessageBox(null, false, true, second);
        }
        drawTextInRegion(2814827083595793L, getText(second ? 8 : 7), 0, 0);
        drawScrollArrows(true, !second);
        drawSoftkeyBar();
    }

    private static void drawCountdownScreen(boolean byTime) {
        // The remaining time is clamped at 0, so progress below never exceeds 128.
        int remaining = maxOf(phaseEnd - clock.getTime(), 0);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // The board value counts down from 999, either by a tenth of the phase time or by the
        // phase progress.
        drawBoard(999 - (byTime ? getPhaseTime() / 10 : interpolate(0, 999)), true, true, false, true, true, false, 0);
        drawForeground(screenGraphics);
        Popup.drawAll();
        if (remaining < 500) {
            drawHeader(true, false);
            // Slide the sprite group in during the last 500 time units
            int progress = (500 - remaining << 7) / 500;
            int x = -44 + scale(progress, 44);
            int y = 24 + scale(progress, -24);
            drawSpriteGroup(screenGraphics, 103082098814L, false, true, false, x, y, false);
        }
    }

    private static void drawSlideIn() {
        drawGameScreen(true, false, false, true, true, true);
        drawSpriteGroup(screenGraphics, 103082098814L, false, true, false, interpolate(-44, 0), 0, false);
    }

    private static void drawSlideOut() {
        drawGameScreen(true, false, false, true, true, true);
        drawSpriteGroup(screenGraphics, 103082098814L, false, true, false, interpolate(0, -44), 0, false);
    }

    private static void setItemMessage(int index) {
        if (needsRedraw()) {
            // A negative index selects text 158 with no item name. Otherwise parameter 0 of text
            // 115 is filled with itemNames[index].
            if (index < 0) {
                statusMessage = getText(158);
                return;
            }
            prepareText(getText(115));
            replaceParam(textBuffer, 0, itemNames[index]);
            statusMessage = textBuffer.toString();
        }
    }

    private static void drawScrollArrows(boolean atStart, boolean atEnd) {
        int offset = getScrollOffset(true);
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
        // Phase progress is in 128ths, so phaseEnd must differ from phaseStart. Halfway through
        // the phase gives 64.
        return from + scale((getPhaseTime() << 7) / (phaseEnd - phaseStart), to - from);
    }

    private static void drawNotice() {
        beginRegion(287771197473L, 0, 0);
        fillBackground(16777215);
        drawText(0, getText(150), 3);
        endRegion();
    }

    private static void drawScoreBanner(int direction) {
        drawPlayfield(false);
        screenGraphics.setColor(16777215);
        fillRect(screenGraphics, 0, (screenHeight >> 1) - 8, screenWidth, 17);
        String value = formatNumber(score);
        String label;
        prepareText(label = getText(332));
        int width = textWidth(2, label) + textWidth(0, value);
        // The pair is centred on its combined width, with the label measured in font 2 and the
        // value in font 0.
        int x = (screenWidth >> 1) - (width >> 1);
        drawTextPair(value, null,
                direction == 0 ? x : interpolate(direction > 0 ? screenWidth + width : x, direction > 0 ? x : -width), 0);
        drawSoftkeyBar();
    }
}
