/*
 * Lays out static text into lines that fit a packed area and pages through them, caching each
 * line's character length by line number so a line is measured once. start sets geometry and
 * fonts, and setText resets scroll state and lays out at once with that geometry. update and
 * handleInput move scrollOffset before layoutLines recomputes the visible lines. The active flag
 * tracks whether text remains below, and AppTHQplay is told through refreshItems when it changes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Text, scroll position and the line cache are static, so all instances share them; only area
 * geometry and moreItem are per instance.
 */
final class ScrollingText {
    private boolean dirty = false;
    private int areaWidth;
    private int areaHeight;
    private int defaultFont;
    /**
     * Packed area; width and height come from unpackWidth and unpackHeight, and the whole value
     * goes to pushClip.
     */
    private long area;
    private int headerFont;
    private int moreItem;
    private static String text;
    private static int textLength;
    private static int scrollOffset;
    private static int visibleCount;
    private static int charOffset;
    /**
     * Character count of each line, indexed by line number from the start of the text; -1 means
     * not yet measured, and only 128 lines can be cached.
     */
    private static short[] lineLengths = new short[128];
    private static int lastTick;
    private int wrapMode = 0;
    private static int scrollLine;
    private static int pageIndex;
    private static int pageCount;
    private static int pageTimer;
    private static boolean active;
    private static boolean multiline;

    ScrollingText(int unused) {
        this.wrapMode = 0;
    }

    public final void render(Graphics g) {
        AppTHQplay.pushClip(this.area, 0, 0);
        AppTHQplay.drawText(g, 0, scrollLine + 1, text, charOffset, lineLengths, -1, scrollOffset, visibleCount, this.headerFont, this.defaultFont, Graphics.TOP | Graphics.LEFT, multiline);
        AppTHQplay.popClip();
    }

    public final void update() {
        scrollOffset += visibleCount;
        layoutLines();
        lastTick = AppTHQplay.currentTime();
        AppTHQplay.requestRedraw(true);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean hasMore() {
        // scrollLine is reset to -1 by setText, so this becomes true once the view has moved past
        // the first line.
        return scrollOffset > 0 || scrollLine < -1;
    }

    public final int getMoreItem() {
        return active ? this.moreItem : -128;
    }

    final void start(long area, int defaultFont, int headerFont, int moreItem) {
        this.area = area;
        this.areaWidth = AppTHQplay.unpackWidth(area);
        this.areaHeight = AppTHQplay.unpackHeight(area);
        this.defaultFont = defaultFont;
        this.headerFont = headerFont;
        scrollOffset = 0;
        charOffset = 0;
        active = true;
        this.moreItem = moreItem;
        // Line lengths depend on area width and fonts, so the cache is cleared whenever they are
        // set.
        resetLineLengths();
    }

    final void setText(String newText) {
        text = newText;
        textLength = text.length();
        // Trailing separators and spaces are not counted as text
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c != '|' && c != ' ') {
                break;
            }
            // Example: "ab| " gives a textLength of 2.
            textLength--;
        }
        multiline = AppTHQplay.containsSoftHyphen(text);
        resetLineLengths();
        scrollOffset = 0;
        charOffset = 0;
        active = true;
        scrollLine = -1;
        pageIndex = 0;
        pageCount = 0;
        pageTimer = 0;
        lastTick = AppTHQplay.currentTime();
        layoutLines();
    }

    static void clearText() {
        text = null;
        textLength = 0;
    }

    final void handleInput() {
        int pressTime;
        // Runs only when getPressTime returns a non-negative value for lastTick and 800; after a
        // scroll that value becomes lastTick.
        if ((pressTime = AppTHQplay.getPressTime(lastTick, 800)) >= 0) {
            int previousOffset = scrollOffset;
            int key = AppTHQplay.pollKeyMask();
            if (key == 1) {
                scrollOffset--;
            } else if (key == 4) {
                scrollOffset++;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            } else if (scrollOffset > previousOffset && !active) {
                scrollOffset = previousOffset;
            }
            if (scrollOffset != previousOffset) {
                layoutLines();
                AppTHQplay.requestRedraw(true);
                lastTick = pressTime;
            }
        }
    }

    private void layoutLines() {
        int y = scrollLine + 1;
        visibleCount = 0;
        charOffset = 0;
        // Sums the cached lengths of every line above scrollOffset, so each of those lines must
        // already be measured.
        for (int i = 0; i < scrollOffset; i++) {
            charOffset += lineLengths[i];
        }
        int pos = charOffset;
        int font = -1;
        // Stops at the end of the text, at the area height or when the 128-entry cache is full.
        while (pos < textLength && y < this.areaHeight && scrollOffset + visibleCount < 128) {
            // The font carries over from the previous line, starting from -1.
            font = AppTHQplay.selectLineFont(font, text, pos, this.headerFont, this.defaultFont);
            if (lineLengths[scrollOffset + visibleCount] < 0) {
                lineLengths[scrollOffset + visibleCount] = (short) AppTHQplay.findLineBreak(font, this.areaWidth, text, pos);
            }
            y += AppTHQplay.getFontHeight(font);
            // In wrap mode 1 a line that exactly reaches the height is also rejected.
            if (this.wrapMode == 1 ? y >= this.areaHeight : y > this.areaHeight) {
                break;
            }
            pos += lineLengths[scrollOffset + visibleCount];
            if (this.wrapMode != 1) {
                visibleCount++;
            }
        }
        // Example: the text continues past the last line that fitted and fewer than 128 lines are
        // counted, so active stays true and scrolling down is allowed.
        if (pos < textLength && scrollOffset + visibleCount < 128) {
            setActive(true);
        } else {
            setActive(false);
        }
    }

    private static void setActive(boolean value) {
        // refreshItems is called only when the flag actually changes.
        if (value != active) {
            active = value;
            AppTHQplay.refreshItems();
        }
    }

    private static void resetLineLengths() {
        for (int i = 0; i < 128; i++) {
            lineLengths[i] = -1;
        }
    }
}

