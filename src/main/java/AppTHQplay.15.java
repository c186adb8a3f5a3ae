import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {

    private static boolean started;

    protected static GameScreen gameCanvas;

    private static Object lock = new Object();

    private static Graphics screenGraphics;

    protected static int screenWidth;

    protected static int screenHeight;

    private static int phase;

    private static Object[] theme_bmps0 = new Object[21];

    private static int[] handlerStates = new int[21];

    private static int[] sinTable = new int[129];

    private static int streamPosition;

    private static byte[] playbackBuffer;

    private static int levelScore;

    private static long score;

    private static int coinCount;

    private Timer timer;

    private FrameTimerTask gameState;

    private static int difficulty;

    private static int mode;

    private static int forcedTheme;

    private static final Clock clock;

    private static int state;

    private static int clockFormat;

    private static int levelIdx;

    private static StringBuffer textBuffer;

    private static boolean boardFull;

    private static boolean isHard;

    private static Image backgroundImage;

    private static Graphics backgroundGraphics;

    private static byte[][] stateData;

    private static byte[] colStates;

    private static byte[][][] levelTables;

    private static boolean[] optionFlags;

    private static boolean hardMode;

    private static boolean hideItems;

    private static int[] rankScores;

    private static int[] sortedScores;

    private static byte modeByte;

    private static byte optionByte;

    private static int bestScore2;

    private static int elapsedMillis;

    private static int currentLevel;

    private static int gap;

    private static int lastStage;

    private static int currentCount;

    private static int scrollBase;

    private static int previousCount;

    private static int slotCount;

    private static int[] slotType;

    private static int[] slotValues2;

    private static int[] slotParams;

    private static byte[] slotCounts;

    private static byte[][] slotHandlers;

    private static int[] slotRawX;

    private static int[] slotRawY;

    private static byte[] slotReverseIndex;

    private static byte[] menuList;

    private static int[] slotCapacities;

    private static int focusSlot;

    private static boolean fadingIn;

    private static boolean dirty;

    private static int dirtyTime;

    static byte themeId;

    private static boolean showPowers;

    private static String linkName;

    private static String[] unlimitedStr;

    private static void drawGradientBar(Graphics graphics, int colorStart,
                                        int colorEnd,
                                        int left, int top, int right,
                                        int bottom,
                                        int intensity) {
        saveClip(graphics);
        // right and bottom act as width and height here. The clip keeps the last strip, which can
        // run past bottom, from spilling. saveClip and restoreClip must stay paired.
        setClip(graphics, 0, top, right, bottom);

        // intensity is the target strip height and must not be zero. With bottom 40 and intensity
        // 8 there are 5 segments and strips 9 high starting at 0, 6, 13, 20, 26 and 33, so
        // neighbours overlap and no gaps show.
        int segments = max(1, bottom / intensity);
        int stripWidth = bottom / segments + 1;

        // segments + 1 strips are drawn. The weights (segments - i, i) go from all colorStart in
        // the first strip to all colorEnd in the last.
        for (int i = 0; i <= segments; ++i) {
            int yPos = top + (bottom * i) / (segments + 1);
            int c =
                    interpolateColor(colorStart, segments - i, colorEnd, i);

            graphics.setColor(c);
            fillRect(graphics, 0, yPos, right, stripWidth);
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

    private static void drawStackedBars(int color1, Graphics g,
                                        int x, int y,
                                        int width, int height,
                                        int level) {
        int step = width / 4;

        // Draw bars from top (level 4) to bottom (level 1) so each appears
        // stacked.
        for (int i = 4; i > 0; --i) {
            // Bars at or below level take color1 and the rest are grey. A level of 0 or less
            // leaves all bars grey, and 4 or more lights them all.
            int fillColor = (i <= level) ? color1 : 0xA5A5A5;
            g.setColor(fillColor);
            // Slightly reduce size to avoid overlapping edges
            fillRect(g, x, y, step - 1, height - 1);
            y += step;
        }
    }

    private static void drawFlaggedBar(Graphics graphics,
                                       int left, int top, int width,
                                       int bottom, int half,
                                       boolean isHorizontal) {
        drawSprite(graphics, left, top, width, bottom);
    }

    private static void drawTimes(long textClip, long upperClip, long lowerClip, int shift) {
        ScrollingText effect;
        if ((effect = currentEffect()) == null) {
            return;
        }
        // Each paintSprite is undone by the popState that follows it. The text, the upper arrow
        // and the lower arrow each get their own region.
        paintSprite(textClip, 0, shift);
        effect.render(screenGraphics);
        popState();
        paintSprite(upperClip, 0, shift);
        // The upper arrow (frame 0) shows only while hasMore is true, and the lower arrow (frame
        // 1) only while isActive is true.
        if (effect == null || ScrollingText.hasMore()) {
            drawSprite(screenGraphics, 13, 0, 0, 0);
        }
        popState();
        paintSprite(lowerClip, 0, shift);
        if (effect == null || ScrollingText.isActive()) {
            drawSprite(screenGraphics, 13, 0, 0, 1);
        }
        popState();
    }

    private static String buildScoreText() {
        boolean allEmpty = true;

        for (int i = 0; i < 4; ++i) {
            // Only the first four column states are checked. Any positive one means the board is
            // not empty.
            if (colStates[i] > 0) {
                allEmpty = false;
                break;
            }
        }

        boolean lineComplete = isLineComplete(-1);

        if (allEmpty) {
            setText(lookupString(0x80));
            replaceArgument(textBuffer, 0, getSubtitle());
            textBuffer.append('|');
            textBuffer.append('|');
            textBuffer.append(lookupString(lineComplete ? 0x81 : 0x6A));
        }
        else {
            setText(lookupString(lineComplete ? 0x81 : 0x6A));
        }

        // When the board is not full, the returned text comes from buildOptionText instead.
        if (boardFull) {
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
                mode +
                (difficulty << 0x2));
    }

    // Copies the first count scores and sorts the copy in descending order.
    private static void sortScores(int count) {
        System.arraycopy(rankScores, 0, sortedScores, 0, count);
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
        int k = getHintIndex();
        String timeText =
                intToString(elapsedMillis / 1000);
        String countText = intToString(bestScore2);
        switch (k) {

            case 0:
            case 1:
                // Each non-alternate string sits 9 entries after its alternate one (275/284,
                // 282/291, 0x112/0x11B, 0x117/0x120). Mode 3 has its own pair instead of 275 + 3.
                setText(lookupString(alternate
                        ? (mode == 3 ? 282 : 275 + mode)
                        : (mode == 3 ? 291 : 284 + mode)));
                replaceArgument(textBuffer, 0, countText);
                break;

            case 2:
            case 3:
                setText(lookupString(alternate ? 0x112 : 0x11B));
                replaceArgument(textBuffer, 0, timeText);
                break;

            default:
                setText(lookupString(alternate ? (0x117 + mode)
                        : (0x120 + mode)));
                replaceArgument(textBuffer, 0, countText);
                // The second argument is the time in mode 1. Otherwise it is a per-level string
                // counted from 0x155 in mode 2, or from 0x158 in other modes.
                replaceArgument(textBuffer, 1, mode == 1
                        ? timeText
                        : lookupString((mode == 2
                                ? 0x155 : 0x158) +
                                currentLevel));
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
        if (boardFull) {
            // The property is read from the application descriptor or manifest. "N/A" is shown
            // when it is absent.
            if ((url = getAppProperty("VF-Live-URL")) == null) {
                url = "N/A";
            }
            if (isHard)
                setText(lookupString(139));
            else
                setText(lookupString(138));
            replaceArgument(textBuffer, 0, url);
            return textBuffer.toString();
        }
        return null;
    }

    private static void drawBoardItems(int param1, int param2) {
        paintSprite(566944071696L, 0, 0);
        setColorAndFill(0xFFFFFF);

        popState();
        int total = getSlotLimit();
        int index2 = getSlotValue();

        // Entering a new state resets both counts to the current selection, so the row appears in
        // place without scrolling.
        if (lastStage != state) {
            lastStage = state;
            currentCount = index2;
            previousCount = index2;
        }

        if (index2 != currentCount) {
            previousCount = currentCount;
            currentCount = index2;
            scrollBase =
                    clock.now();
        }

        // This offset centres the selected item on screenWidth/2 by subtracting half its own width
        // plus every earlier item's width and gap. It must use the same widths and gap as the
        // drawing loop below.
        int scrollToLeft = (-measureItem(index2)) >> 1;
        for (int ii = 0; ii < index2; ++ii)
            scrollToLeft -= (measureItem(ii) + gap);

        int scrollFromRight = (-measureItem(previousCount)) >> 1;
        for (int ii = 0; ii < previousCount; ++ii)
            scrollFromRight -= (measureItem(ii) + gap);

        // Ease the scroll from the previous selection to the current one.
        int remaining = 1024 - min(clock.now() - scrollBase << 1, 1024);
        // Squaring gives an ease-out in 10-bit fixed point. At 256 units elapsed, remaining is 512
        // and progress is 256, so the row sits 25% at the old position and 75% at the new one.
        int progress = (remaining * remaining) >> 10;
        int offset = (scrollFromRight * progress + scrollToLeft * (1024 - progress)) >> 10;

        for (int i = 0; i < total; ++i) {
            int initialX =
                    screenWidth / 2 + offset;
            paintSprite(566944071696L, 0, 0);
            boolean isSelected = (i == getSlotValue());

            int font = isSelected ? 0 : 2;

            String name = getLabel(i);
            if (name.equals(lookupString(0x56)))
                name = linkName;

            int itemWidth = measureItem(i);
            int data;
            // Items whose top nibble is 0x2 use sprite 0xA/0xB with the low 12 bits as the frame.
            // Items with 0x1 use sprite 8/9 with bit 0 as the frame. Anything else is drawn as
            // text only.
            if (((data = getCodeFlags(i)) & 0xF0000000) == 0x20000000) {
                int id;
                int side = getSpriteHeight((id = isSelected ? 0xB : 0xA));
                drawSprite(screenGraphics, id, initialX,
                        (screenHeight >> 1) - (side << 1) + 1, data & 0xFFF);
                drawText(font, name, initialX + side + 1, screenHeight >> 1,
                        0x04 | 0x02);
            }
            else if ((data & 0xF0000000) == 0x10000000) {
                int id;
                int centerY = getSpriteHeight(id = isSelected ? 0x9 : 0x8);
                centerY >>= 1;
                drawSprite(screenGraphics, id, initialX,
                        (screenHeight >> 1) - centerY - 1, data & 0x00000001);
                drawText(font, name, initialX + getSpriteWidth(id) + 2,
                        screenHeight >> 1, 0x04 | 0x02);
            }
            else {
                drawText(font, name, initialX, screenHeight >> 1,
                        0x04 | 0x02);
            }

            popState();
            offset += (itemWidth + gap);
        }
    }

    private static int measureItem(int index) {
        String label = getLabel(index);

        // The label at 0x56 is replaced by linkName both here and in drawBoardItems. Both places
        // must agree, or the centring drifts.
        if (label.equals(lookupString(0x56))) {
            label = linkName;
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
        // hardMode always overrides the requested theme. The menu is rebuilt because item
        // positions depend on themeId.
        themeId = hardMode ? (byte) forcedTheme : colorTheme;
        initMenu();
    }

    private static void drawThemePanel(int panelWidth, int panelHeight) {
        Graphics g = screenGraphics;
        int x = slotRawX[focusSlot];
        int y = slotRawY[focusSlot];
        if (themeId == 0 || themeId == 2) {
            // Themes 0 and 2 place the panel 21 lower. Theme 0 moves its frame back up in the
            // drawFrame call below.
            y += 21;
        }
        int radius = max(y, 48);
        int startC = EffectTable.startColors[themeId];
        int centerC = EffectTable.centerColors[themeId];
        int endC = EffectTable.endColors[themeId];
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
        if (themeId == 2) {
            // metallic textured effect
            EffectPool.setSeed(5155);
            for (int i = 0; i < 80; i++) {
                int c = blendRgb(0x00ffffff, EffectTable.centerColors[themeId],
                        EffectPool.nextRandom(128));
                g.setColor(c);
                fillRect(g, EffectPool.nextRandom(128),
                        EffectPool.nextRandom(71), 1, 1);
            }
            drawFrame(g, 281, x, y);
        }
        else {
            drawFrame(g, 12, x, themeId == 0 ? y - 21 : y);
        }

        // Each theme owns five frames starting at 259 + themeId * 5. The set is drawn only when
        // that theme's 262 frame is loaded.
        if (getFrameImage(262 + themeId * 5, 0) != null) {
            drawFrame(g, 263 + themeId * 5,
                    themeId == 0 ? 0 : themeId == 1 ? -8 : -24,
                    themeId == 2 ? 0 : 4);
            drawFrame(g, 259 + themeId * 5, 0, 39);
            drawFrame(g, 262 + themeId * 5,
                    (screenWidth >> 1) - 28, 0);
            drawFrame(g, 261 + themeId * 5, 54, 4);
            drawFrame(g, 260 + themeId * 5, 58, 14);
        }
    }

    private static void drawTitle() {
        int offset = mode * 333;
        setFocus(false, false);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        updateMixer(offset, false, true, false, true, true, false, 0);
        drawVolumeBar(screenGraphics);
        EffectPool.drawPool();
        if (state == 42 && !hardMode) {
            drawStatusBar(false, true, false, true);
        }
        EffectPool.spawnAmbient();
    }

    private static void setFocus(boolean fadeIn, boolean setFocus) {
        // dirtyTime is stamped only when the fade direction changes, not on every call.
        if (fadeIn != fadingIn) {
            dirtyTime = clock.now();
            dirty = true;
        }

        fadingIn = fadeIn;
    }

    private static void initItemSlot(int itemId,
                                     int paramType, int param) {
        slotType[itemId] = paramType;
        slotValues2[itemId] = 0;
        slotParams[itemId] = param;
        slotCounts[itemId] = 0;
    }

    private static int addMenuItem(int sprite, int x, int y, int layer,
                                   int width) {

        // Menu entries are capped at 94 across all layers. Past the cap the entry is dropped and
        // -1 returned. Indices below 94 fit the byte arrays.
        if (slotCount < 94) {
            slotRawX[slotCount] = x;
            slotRawY[slotCount] = y;
            slotReverseIndex[slotCount] = (byte) layer;
            menuList[slotCount] = (byte) sprite;
            // A width of 0 means the default of 32.
            slotCapacities[slotCount] = width == 0 ? 0x20 : width;

            // initItemSlot must reset slotCounts[layer] before a layer is refilled, or this row
            // keeps growing.
            slotHandlers[layer][slotCounts[layer]] = (byte) slotCount;
            ++slotCounts[layer];
            ++slotCount;
            return slotCount - 1;
        }

        return -1;
    }

    private static void initMenu() {
        // Each layer's initItemSlot must run before its items are added, because it zeroes that
        // layer's count.
        slotCount = 0;
        initItemSlot(4, 146, 0);
        focusSlot = addMenuItem(0, 42, (themeId == 1 ? 22 : 0) + 21, 4, 42);

        initItemSlot(3, 256, 80);
        addMenuItem(8, 128, -15, 3, 17);

        // Layer 3 tiles sprites 1 and 2 every 24 pixels from 0 to 264, giving 22 entries.
        for (int menuOffset = 0; menuOffset < 256; menuOffset += 48) {
            addMenuItem(1, menuOffset, 0, 3, 24);
            addMenuItem(2, menuOffset + 24, 0, 3, 24);
        }

        initItemSlot(2, 512, 80);
        addMenuItem(24, 472, 2, 2, 40);
        addMenuItem(25, 384, 2, 2, 38);
        addMenuItem(4, 346, 2, 2, 38);
        addMenuItem(3, 256, 2, 2, 40);
        addMenuItem(24, 216, 2, 2, 40);
        addMenuItem(5, 89, 2, 2, 78);
        addMenuItem(3, 0, 2, 2, 40);

        for (int menuOffset = 0; menuOffset < 512; menuOffset += 48) {
            addMenuItem(22, menuOffset, 0, 2, 24);
            addMenuItem(23, menuOffset + 24, 0, 2, 24);
        }

        initItemSlot(1, 640, 90);
        if (!hideItems) {
            // The fixed seed gives the same layout on every rebuild. There is one draw per shown
            // item, so which items show changes the picks for later ones.
            EffectPool.setSeed(555);
            for (int n = 0; n < 4; n++) {
                for (int c = 0; c < 5; c++) {
                    // && binds tighter than ||. An item shows if its state is 2, in hard mode, or
                    // when the board is full and showPowers is set.
                    if (stateData[n][c] == 2 || hardMode || boardFull && showPowers) {
                        int cc = EffectPool.nextRandom(100);
                        boolean isBubble = n == 3 && (c == 0 || c == 4);
                        int blockItem =
                                isBubble ?
                                        27 :
                                        cc > 67 ?
                                                9 :
                                                cc > 33 ?
                                                        17 :
                                                        26;
                        int offsetX =
                                n == 0 ?
                                        0 :
                                        n == 1 ?
                                                170 :
                                                n == 2 ?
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

                        addMenuItem(blockItem, offsetX + columnX,
                                isBubble ? 9 : -24 >> max(3, randomInt(8)), 1, 14);
                    }
                }
            }
        }
        addMenuItem(18, 103, 0, 1, 23);
        addMenuItem(12, 97, -4, 1, 21);
        addMenuItem(21, 0, -2, 1, 8);
        addMenuItem(10, 14, 0, 1, 23);
        addMenuItem(19, 21, -4, 1, 21);
        addMenuItem(11, 264, -2, 1, 8);
        addMenuItem(6, 277, -4, 1, 84);
        addMenuItem(10, 177, 0, 1, 23);
        addMenuItem(19, 180, -4, 1, 21);
        addMenuItem(10, 184, -8, 1, 23);
        addMenuItem(19, 191, -8, 1, 21);
        addMenuItem(18, 444, 0, 1, 23);
        addMenuItem(12, 438, -4, 1, 21);
        addMenuItem(18, 432, -4, 1, 23);
        addMenuItem(7, 549, 6, 1, 91);
        addMenuItem(19, 517, -2, 1, 21);
        addMenuItem(10, 525, -4, 1, 23);
        addMenuItem(19, 531, -8, 1, 21);

        // The second argument matches this layer's span: four 128-wide pieces end at 768 + 128 =
        // 896, as layer 1's last item ends at 549 + 91 = 640.
        initItemSlot(0, 896, 0);
        addMenuItem(16, 768, 0, 0, 128);
        addMenuItem(15, 512, 0, 0, 128);
        addMenuItem(14, 256, 0, 0, 128);
        addMenuItem(13, 0, 0, 0, 128);
    }
}
