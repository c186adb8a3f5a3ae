import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean started;
    protected static GameScreen gameCanvas;
    static private Display display;
    private static AppTHQplay instance;
    /**
     * stateLock serializes the lifecycle callbacks, tick updates and the loader's screen request.
     */
    static private Object stateLock = new Object();
    private static int[] slotValues = new int[21];
    private static int[] slotValues2 = new int[21];
    static private int selectedIndex = -1;
    static private int hoverIndex = -1;
    private static int stateCounter;
    private static int stateTimer;
    private static boolean exitRequested;
    private static boolean flag;
    private static byte[][] tileData;
    private static byte[][] mapData;
    private static byte[] byteBuffer;
    private static int bufferSize;
    private static byte[][] animFrames;
    private static byte[][] animData2;
    private static short[][] charMaps;
    private static byte[][] animData3;
    private static byte[][] frameData;
    private static Font[] fonts;
    private static int fontSize;
    private static long startTime;
    private static long lastFrameTime;
    private static int frameCount;
    private static int frameInterval;
    private static int[] history;
    private Timer timer;
    private FrameTimerTask gameState;
    private static int labelCount;
    static private short[] keyCodes;
    static private char lastChar;
    static private int historyIndex;
    static private int currentValue;
    static private int fontSize2;
    static private int activeCount;
    static private int difficulty;
    static private int dropCount;
    static private int menuIndex;
    static private int mode;
    static private int flashCounter;
    static private int hardLevel;
    /**
     * run() only searches indices 0 to 2.
     */
    static private Thread[] workers;
    static private Image[] achievements;
    static int tick;
    /**
     * appState is volatile because it can be read outside stateLock.
     */
    private static volatile int appState;
    private static byte[][] entityData;
    private static int[] entityTypes;
    private static final Clock clock;
    private static int cheatDigit;
    private static int[] rowIndices;
    private static int optionCount;
    private static boolean optionFlag;
    static private String[] labels;
    private static byte[][] unlockTable;
    private static int blockSize;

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
        // The line is cut three characters past the position findTag returns. Text beyond that is
        // drawn by the recursive call at the end.
        if ((tagPos = findTag(s, 'r', start, end)) >= start) {
            end = tagPos + 3;
        }
        // lastChar is left behind by findAlignment. A 'c' forces anchor bit 1 and clears bits 4
        // and 8. Any other tag forces bit 4 and clears bits 1 and 8.
        if (lastChar != '\0') {
            if (lastChar == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (lastChar == 'i') {
                    int indexOf = s.indexOf("{i}", start);
                    // The indent of 12 is skipped only when an {i} tag starts strictly after
                    // start, lies within this line and does not directly follow another closing
                    // brace.
                    boolean tagInLine = start < indexOf && indexOf < start + length
                            && s.charAt(indexOf - 1) != '}';
                    if (!tagInLine) {
                        x += 12;
                    }
                }
            }
        }
        if ((anchor & 1) != 0) {
            // The shift binds looser than the subtraction, so this adds (width - textWidth) / 2;
            // for example, width 100 and text width 60 move x by 20. The anchor then becomes 4, so
            // drawSegment does not center again.
            x += width - textWidth(font, (Object) s, start, measureLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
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
            drawTextLine(graphics, font, s, end, length + start - end, maxLength, 0, y, 24, stripHyphens, width);
        }
    }

    // Finds the alignment tag ({l}, {c} or {i}) in effect at the given position.
    private static void findAlignment(String s, int from) {
        // The scan runs backwards from from, inclusive, so from must be a valid index into s. The
        // nearest '|' or {l}/{c}/{i} wins, and finding neither clears lastChar.
        for (int k = from; k >= 0; k--) {
            char ch;
            if ((ch = s.charAt(k)) == '|') {
                lastChar = '\0';
                return;
            }
            char tag;
            // k > 1 guarantees room for "{x}", so a tag at index 0 is still found when its '}'
            // sits at index 2.
            if (ch == '}' && k > 1 && s.charAt(k - 2) == '{'
                    && ((tag = s.charAt(k - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                lastChar = tag;
                return;
            }
        }
        lastChar = '\0';
    }

    private static ScrollingText createSprite() {
        return new ScrollingText(0);
    }

    private static int getSlotValue() {
        switch(cheatDigit) {
            case 169:
                return flashCounter;
            case 170:
                return hardLevel;
            case 99:
                return difficulty;
            case 105:
                return activeCount;
            case 154:
                return fontSize2;
            case 42:
                return mode;
            case 19:
                return historyIndex;
            case 37:
                return currentValue;
            case 119:
                return dropCount;
            case 162:
                return menuIndex;
            default:
                return entityTypes[cheatDigit];
        }
    }

    private static void setSlotValue(int value) {
        // The old value is read before any write, so onSlotChanged fires only on an actual change.
        int previous = getSlotValue();
        switch(cheatDigit) {
            case 19:
                historyIndex = value;
                break;
            case 37:
                currentValue = value;
                break;
            case 42:
                mode = value;
                break;
            case 99:
                difficulty = value;
                break;
            case 105:
                activeCount = value;
                break;
            case 119:
                dropCount = value;
                break;
            case 154:
                fontSize2 = value;
                break;
            case 162:
                menuIndex = value;
                break;
            case 169:
                flashCounter = value;
                break;
            case 170:
                hardLevel = value;
                break;
            default:
                // Any other cheatDigit indexes entityTypes directly. Only these entries are
                // persisted, through saveSettings(false).
                entityTypes[cheatDigit] = value;
                saveSettings(false);
                break;
        }
        if (value != previous) {
            onSlotChanged();
        }
    }

    private static int getSlotCount() {
        switch(cheatDigit) {
            case 19:
                return 17;
            case 37:
                // Depends on historyIndex, which must be at least 1 here and in the matching label
                // case.
                return tableValue(11, historyIndex - 1, 1);
            case 42:
                return 4;
            case 99:
                return 3;
            case 105:
                return 2;
            case 119:
                return labelCount;
            case 154:
                return 4;
            case 162:
                return 5;
            case 169:
                return 5;
            case 170:
                return 3;
            default:
                return optionCount;
        }
    }

    private static int getCodeFlags(int code) {
        int index = code;
        int item;
        if ((item = getItemAt(index)) == 33) {
            return 0x20005000 | getMusicVolume();
        } else {
            return 0;
        }
    }

    private static String getSlotLabel(int index) {
        switch(cheatDigit) {
            case 19:
                return lookupString(index + 160);
            case 37: {
                // locked entries show a placeholder text
                if (unlockTable[historyIndex - 1][index] == 0) {
                    return lookupString(152);
                }
                // The label index is offset by the entry counts of all earlier groups. With
                // earlier counts 3 and 4 and historyIndex 3, entry 2 maps to 177 + 7 + 2 = 186.
                int offset = 0;
                for (int k = 0; k < historyIndex - 1; k++) {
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
                return labels[index];
            case 154:
                return lookupString(index + 134);
            case 162:
                return getMessage(index + 2);
            case 169:
                return getMessage(index + 2);
            case 170:
                return lookupString(index + 243);
            default:
                // For unlisted cheatDigit values, index goes through rowIndices before the string
                // lookup.
                return getString(rowIndices[index]);
        }
    }

    public void run() {
        int slot;
        // Each worker finds its role by its own position in workers. A thread that is not
        // registered, or sits past index 2, returns without doing any work.
        synchronized(workers) {
            Thread thisThread = Thread.currentThread();
            int found = -1;
            for (int i = 0; i < 3; i++) {
                if (workers[i] == thisThread) {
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
                    loadOutfits();
                    ScrollingText sprite = createSprite();
                    setEffect(sprite, 0, 4503801497124939L, 1, 0, 11);
                    sprite = createSprite();
                    setEffect(sprite, 1, 4503801497124939L, 1, 0, 11);
                    sprite = createSprite();
                    setEffect(sprite, 2, 13510996454866996L, 1, 0, 11);
                    sprite = createSprite();
                    setEffect(sprite, 3, 3096422316572724L, 1, 0, 11);
                    sprite = createSprite();
                    setEffect(sprite, 4, 4503801497124939L, 3, 0, 11);
                    loadAudioIndex();
                    readStringOffsets();
                    // wait until the elapsed ticks reach 9000
                    for (int remaining = 9000 - elapsedTicks(); remaining >= 100; remaining = 9000 - elapsedTicks()) {
                        try {
                            Thread.sleep(remaining);
                        } catch (Exception ex) {}
                    }

                    synchronized(stateLock) {
                        // The screen request is made while holding stateLock, so it cannot
                        // interleave with the lifecycle callbacks or tick updates.
                        requestScreen(73);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
        synchronized(workers) {
            // The slot is cleared only if this thread still owns it. A newer thread placed there
            // by startThread is left in place.
            if (!isNotCurrentThread(slot)) {
                int index = slot;
                synchronized(workers) {
                    workers[index] = null;
                }
            }
        }
    }

    private static boolean isNotCurrentThread(int threadSubscript) {
        synchronized(workers) {
            return workers[threadSubscript] != Thread.currentThread();
        }
    }

    private static void startThread(int threadSubscript, int param) {
        Thread newThread = new Thread(instance);
        // 1 is Thread.MIN_PRIORITY, so the loader yields to the UI thread.
        newThread.setPriority(1);
        synchronized(workers) {
            // Registration happens before start(), because run() returns immediately if it cannot
            // find its own thread in workers.
            workers[threadSubscript] = newThread;
        }
        newThread.start();
    }

    protected void destroyApp(boolean unconditional) {
        synchronized(stateLock) {
            clock.stop();
            if (gameState != null) {
                gameState.cancel();
                gameState = null;
            }
            // The current player is stopped for every cheatDigit except 0x56.
            if (cheatDigit != 0x56) {
                stopCurrentPlayer();
            }
        }
    }

    protected void startApp() {
        synchronized(stateLock) {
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

        achievements = new Image[3];
        for (int i = 0; i < 3; ++i) {
            // The three images are loaded from /splash1.png through /splash3.png.
            achievements[i] = loadImage("/splash" + (i + 1) + ".png");
        }

        // clearSlots runs first. Each write below then changes a single byte of one entityData
        // row, and any row or byte not listed keeps its previous value.
        clearSlots();

        byte[] entry = entityData[1];
        // Bytes are signed: -128 stores 0x80, -64 stores 0xC0 and -77 stores 0xB3, while 127 is
        // the largest positive value.
        entry[0] = 64;
        entry[1] = 2;
        entry[3] = 127;
        entry[4] = 80;
        entry[6] = 80;

        entry = entityData[2];
        entry[0] = -128;

        entry = entityData[3];
        entry[0] = -64;
        entry[5] = 47;

        entry = entityData[4];
        entry[0] = -128;
        entry[7] = 1;

        entry = entityData[10];
        entry[0] = 24;

        entry = entityData[12];
        entry[0] = 24;

        entry = entityData[19];
        entry[0] = -64;
        entry[2] = 8;

        entry = entityData[21];
        entry[0] = 24;

        entry = entityData[27];
        entry[0] = 24;

        entry = entityData[28];
        entry[7] = 1;

        entry = entityData[31];
        entry[0] = 1;

        entry = entityData[36];
        entry[0] = 38;

        entry = entityData[37];
        entry[0] = -64;

        entry = entityData[39];
        entry[0] = -128;

        entry = entityData[40];
        entry[1] = 4;

        entry = entityData[41];
        entry[1] = 4;

        entry = entityData[42];
        entry[0] = -64;
        entry[1] = 16;

        entry = entityData[44];
        entry[0] = 1;

        entry = entityData[46];
        entry[1] = 4;

        entry = entityData[48];
        entry[1] = 16;

        entry = entityData[49];
        entry[0] = 64;
        entry[2] = 1;
        entry[3] = -128;
        entry[4] = -77;

        entry = entityData[50];
        entry[0] = 24;

        entry = entityData[51];
        entry[0] = 24;

        entry = entityData[56];
        entry[0] = 24;

        entry = entityData[58];
        entry[1] = 4;

        entry = entityData[63];
        entry[0] = 24;

        entry = entityData[64];
        entry[0] = 24;

        entry = entityData[72];
        entry[7] = 1;

        entry = entityData[76];
        entry[7] = 1;

        entry = entityData[80];
        entry[7] = 1;

        entry = entityData[81];
        entry[0] = -64;
        entry[4] = 2;
        entry[5] = -128;
        entry[6] = 3;

        entry = entityData[82];
        entry[0] = 24;

        entry = entityData[85];
        entry[0] = 1;

        entry = entityData[87];
        entry[0] = 64;
        entry[2] = 1;
        entry[3] = -128;
        entry[4] = -110;

        entry = entityData[88];
        entry[0] = -128;

        entry = entityData[89];
        entry[0] = -128;

        entry = entityData[90];
        entry[7] = 1;

        entry = entityData[91];
        entry[0] = 1;

        entry = entityData[92];
        entry[1] = 2;
        entry[2] = 64;

        entry = entityData[93];
        entry[1] = 2;

        entry = entityData[95];
        entry[0] = -64;
        entry[5] = 80;

        entry = entityData[97];
        entry[0] = 24;

        entry = entityData[99];
        entry[0] = -64;

        entry = entityData[100];
        entry[0] = -128;
        entry[7] = 1;

        entry = entityData[103];
        entry[0] = -128;

        entry = entityData[104];
        entry[0] = -128;

        entry = entityData[105];
        entry[0] = -64;

        entry = entityData[106];
        entry[0] = 24;

        entry = entityData[108];
        entry[0] = -128;

        entry = entityData[110];
        entry[0] = 24;

        entry = entityData[113];
        entry[0] = -64;
        entry[6] = 12;

        entry = entityData[116];
        entry[0] = -128;

        entry = entityData[117];
        entry[0] = -128;

        entry = entityData[118];
        entry[8] = 12;

        entry = entityData[119];
        entry[0] = -64;

        entry = entityData[122];
        entry[0] = 24;

        entry = entityData[126];
        entry[7] = 1;

        entry = entityData[131];
        entry[0] = 64;
        entry[2] = 6;

        entry = entityData[132];
        entry[0] = 4;
        entry[1] = 1;

        entry = entityData[133];
        entry[7] = 1;

        entry = entityData[134];
        entry[7] = 1;

        entry = entityData[135];
        entry[0] = 4;
        entry[2] = 32;

        entry = entityData[136];
        entry[1] = 4;

        entry = entityData[137];
        entry[0] = 64;
        entry[2] = 6;

        entry = entityData[138];
        entry[0] = 5;
        entry[2] = 16;

        entry = entityData[144];
        entry[7] = 1;

        entry = entityData[145];
        entry[7] = 1;

        entry = entityData[146];
        entry[7] = 1;

        entry = entityData[148];
        entry[7] = 1;

        entry = entityData[149];
        entry[7] = 1;

        entry = entityData[151];
        entry[7] = 1;

        entry = entityData[154];
        entry[0] = -64;

        entry = entityData[157];
        entry[0] = -128;

        entry = entityData[159];
        entry[0] = -128;

        entry = entityData[161];
        entry[0] = -128;
        entry[1] = 8;

        entry = entityData[162];
        entry[0] = -64;

        entry = entityData[163];
        entry[0] = -128;

        entry = entityData[168];
        entry[0] = 1;

        entry = entityData[169];
        entry[0] = -64;

        entry = entityData[170];
        entry[0] = -64;

        entry = entityData[171];
        entry[7] = 1;

        entry = entityData[173];
        entry[7] = 1;

        entry = entityData[178];
        entry[7] = 1;

        entry = entityData[179];
        entry[7] = 1;

        setSlot(94, false);
    }

    protected void pauseApp() {
        synchronized(stateLock) {
            pauseGame();
        }
    }

    static void bumpCounter() {
        synchronized(stateLock) {
            // ++ is not atomic, so tick is only written while holding stateLock.
            ++tick;
        }
    }

    static void syncBarrier() {
        // The empty block waits for any thread that currently holds stateLock to release it, and
        // it also makes that thread's writes visible to this one.
        synchronized(stateLock) {}
    }

    static void suspendGame() {
        synchronized(stateLock) {
            pauseGame();
        }
    }
}
