import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet whose state is all static and reached through the single instance. It is its own
 * Runnable and also listens for media player events.
 */
public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean paused;
    protected static GameScreen canvas;
    private static Display display;
    private static AppTHQplay instance;
    private static Object lock = new Object();
    private static Graphics graphics;
    protected static int frameCount;
    private static int[] keyTable = new int[72];
    private static int pendingScreen = -1;
    private static Object soundPlayer;
    private static String resourceName;
    private static int[] palette;
    private static byte[] resourceData;
    private static int resourceOffset;
    private static int[] keyCodes;
    private static boolean soundEnabled;
    private static boolean vibraEnabled;
    private static boolean keyRepeat;
    private static Image[] images;
    private static boolean imagesLoaded;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loading;
    private static byte[][] spriteFrames;
    private static short[][] spriteOffsets;
    private static byte[][] spriteData;
    private static int spriteCount;
    private static long stateStartTime;
    private static long lastFrameTime;
    private static long frameDelta;
    private static int soundVolume;
    private static int pendingSound;
    private static int currentSound;
    private static int[][] tables;
    private static int[] tableColumns;
    private static int[] tableOffsets;
    private static int textLineCount;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageList;
    private static int fontHeight;
    private static int progressLevel;
    private static int roundState;
    private static int columnCount;
    private static int stageIndex;
    private static int rowCount;
    private static Thread[] threads;
    private static Image[] fontImages;
    static int viewOffset;
    private static byte[][] screenItemMasks;
    private static int[] selectionIndex;
    private static final Clock mainClock;
    private static int currentScreen;
    private static int stateTimer;
    private static int[] slotItems;
    private static int[] listItems;
    private static int listItemCount;
    private static boolean screenChanged;
    private static boolean menuOpen;
    private static ScrollingText scrollingText;
    private static boolean textScrolling;
    private static boolean textVisible;
    private static boolean itemUpdateLocked;
    private static int lastDelay;
    private static int[] previousScreen;
    private static StringBuffer textBuffer;
    private static boolean tutorialDone;
    private static byte[] unlockedModes;
    private static int[] totals;
    private static int points;
    private static String[] languageNames;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Graphics savedGraphics;
    private static byte[][] stageScores;
    private static byte[] stageResults;
    private static byte hintShown;
    private static byte introShown;
    private static int bonusCount;
    private static int statusTime;
    private static String statusText;
    private static int messageCount;
    private static byte[][] levelDefs;
    private static byte[] pathData;
    private static byte[][] cellCounts;
    private static byte[][][] cellData;
    private static byte[][] tileStates;
    private static int currentPath;
    private static int lastCellX;
    private static int lastCellY;
    private static int layoutIndex;
    private static int nextTimer;
    private static int messageTimer;
    private static boolean messageSeen;
    private static byte[] bonusData;
    private static byte[] recordData;
    private static byte[] roundData;
    private static byte[] bonusFlags;
    private static byte difficulty;
    private static boolean canRetry;
    private static String[] recordNames;
    private static long[] recordTimes;
    private static byte[][] upgradeLevels;
    private static int upgradePoints;
    private static boolean stageCleared;
    private static Clock clock;
    private static boolean resultsReady;
    private static boolean trainingMode;
    private static boolean[] stageVisited;
    private static int scrollColumn;
    private static int columnPos;
    private static int rowPos;
    private static boolean continueAvailable;
    private static boolean modeFinished;
    private static byte playMode;
    private static int overlayTimer;
    private static boolean extraEnabled;
    private static String nameText;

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
            ((SZYM) instance).$notifyDestroyed();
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
                result = nameText.length() == 0;
                break;
            case 3:
                result = progressLevel < 17;
                break;
            case 4:
                result = progressLevel == 0;
                break;
            case 5:
                result = canContinueGame();
                break;
            case 6:
                result = scrollColumn + 1 < columnCount + 2;
                break;
            case 7:
                result = hasSoundSupport();
                break;
            case 8:
                result = hasVibraSupport();
                break;
            case 9:
                result = extraEnabled;
                break;
            case 10:
                result = false;
                break;
            case 11:
                result = stageResults[stageIndex] == 0;
                break;
            case 12:
                result = columnPos + 1 >= columnCount + 2;
                break;
            case 13:
                result = rowPos + 1 >= rowCount + 2;
                break;
            case 14:
                result = stageIndex >= 3;
                break;
            case 15:
                result = playMode > 0 && !modeFinished;
                break;
            case 16:
                result = bonusCount == 0;
                break;
            case 17:
                result = true;
                break;
            case 18:
                result = trainingMode;
                break;
            case 19:
                result = resultsReady;
                break;
            case 20:
                result = isModeUnlocked(roundState);
                break;
            case 21:
                result = tutorialDone;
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
                            String code = token(options, index, ',');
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
                        setLanguage(0);
                        showMenu = false;
                    } else {
                        loadRecord("playla");
                        // A stored index outside the current list is ignored.
                        if (languageIndex >= 0 && languageIndex < languageCount) {
                            setLanguage(languageIndex);
                            showMenu = false;
                        } else {
                            selectLanguage();
                            if (languageIndex == -1) {
                                setLanguage(0);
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
                result = currentLanguage() != languageIndex;
                break;
            case 26:
                result = hasExtraContent();
                break;
            case 27:
                {
                    // Conditions 27 and 38 answer true only on their first evaluation, and
                    // resetStage re-arms them. checkCollision and refreshSelection evaluate every
                    // masked item, so a refresh can use up the one true answer.
                    boolean firstTime = introShown == 0;
                    introShown = 1;
                    result = firstTime;
                    break;
                }
            case 28:
                result = playMode == 0;
                break;
            case 29:
                result = isRecordAvailable();
                break;
            case 30:
                result = roundState == 3;
                break;
            case 31:
                result = points >= requiredPoints() && !isStageComplete(stageIndex);
                break;
            case 32:
                result = ScrollingText.isActive();
                break;
            case 33:
                result = isStageComplete(stageIndex);
                break;
            case 34:
                result = continueAvailable;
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
                    boolean firstTime = hintShown == 0;
                    hintShown = 1;
                    result = firstTime;
                    break;
                }
            case 39:
                result = isBonusReady();
                break;
            case 40:
                {
                    boolean show;
                    if (trainingMode) {
                        boolean active;
                        show = !(active = isRoundActive()) || active && rowPos == 0;
                    } else {
                        // Evaluating this marks the stage visited, so a second evaluation on the
                        // same stage answers false.
                        boolean firstVisit = !stageVisited[stageIndex];
                        stageVisited[stageIndex] = true;
                        show = firstVisit;
                    }
                    result = show;
                    break;
                }
            case 41:
                result = isRoundActive();
                break;
            case 42:
                result = trainingMode || playMode == 0 || !canRetry;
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
        if (scrollingText != null) {
            int delay = scrollingText.getDelay();
            if (lastDelay != delay) {
                removeItem(slotItems[0]);
                removeItem(slotItems[5]);
                if (delay != -128) {
                    lastDelay = delay;
                    addItem(delay);
                } else {
                    // Recording -128 before rebuilding means the nested refreshSelection call sees
                    // no changed delay, so it does not loop back here.
                    lastDelay = -128;
                    checkCollision();
                }
                requestRedraw(true);
            }
        }
    }

    // Rebuilds the active items when any item's condition no longer matches its state
    static void checkCollision() {
        if (!itemUpdateLocked) {
            byte[] mask = screenItemMasks[currentScreen];
            boolean changed = false;
            // Nine mask bytes cover items 0 to 71; bit n of byte b is item 8*b+n.
            scan: for (int byteIndex = 0; byteIndex < 9; byteIndex++) {
                byte bits = mask[byteIndex];
                int item = byteIndex << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        if (checkCondition(getCurrentItem(item) & 0xff)) {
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

    private static int getCurrentItem(int item) {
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
                if ((bits & 1 << bit) != 0 && checkCondition(getCurrentItem(item) & 0xff)) {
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
        // Setting lastDelay to the empty marker makes updateState re-add the current delay item,
        // because clearActiveItems has just emptied slots 0 and 5.
        lastDelay = -128;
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
        // -128 marks an empty slot, and the same value means no delay.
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
        if (!isActionPressed(6) && !isKeyPressed(56)) {
            return false;
        }
        return true;
    }

    private static boolean isUpPressed(boolean unused) {
        if (!isActionPressed(1) && !isKeyPressed(50)) {
            return false;
        }
        return true;
    }

    private static boolean isLeftPressed(boolean unused) {
        if (!isActionPressed(2) && !isKeyPressed(52)) {
            return false;
        }
        return true;
    }

    private static boolean isRightPressed(boolean unused) {
        if (!isActionPressed(5) && !isKeyPressed(54)) {
            return false;
        }
        return true;
    }

    private static boolean isFireKey(int keyCode) {
        // Game action 8 is Canvas FIRE; 53 is the '5' key.
        if (gameActionOf(keyCode) != 8 && keyCode != 53) {
            return false;
        }
        return true;
    }

    // Steps the selected option through 0..4, wrapping at both ends
    private static void cycleOption() {
        int step;
        // Only a selected item of kind 33 takes this cycling; any other selection ignores the key
        // step.
        if ((step = keyStep(lastKeyCode())) != 0 && itemKind(selectionIndex[currentScreen]) == 33) {
            int option;
            // The key step is subtracted, and only values one past either end are wrapped: option
            // 4 with a step of -1 becomes 5, then 0.
            if ((option = getSelectedOption() - step) >= 5) {
                option = 0;
            }
            if (option < 0) {
                option = 4;
            }
            setSelectedOption(option);
            stateTimer = 76;
            stateStartTime = 0L;
            requestRedraw(false);
        }
    }

    private static void resetProgress() {
        resultsReady = false;
        for (int record = 0; record < 7; record++) {
            /**
             * Seven record slots take their default names from texts 252 to 258 and their default
             * values from columns 27 to 33 of table 11.
             */
            recordNames[record] = getText(record + 252);
            recordTimes[record] = 0L;
            for (int entry = 0; entry < 16; entry++) {
                setRecordValue(record, entry, tableValue(11, entry, 27 + record));
            }
        }
        updateRecords();
        for (int entry = 0; entry < 16; entry++) {
            int level = tableValue(11, entry, 0);
            for (int step = 0; step < 6; step++) {
                // The first level steps of each entry start set: a level of 3 gives 1,1,1,0,0,0.
                if (step < level) {
                    upgradeLevels[entry][step] = 1;
                } else {
                    upgradeLevels[entry][step] = 0;
                }
            }
        }
        for (int index = 0; index < 4; index++) {
            totals[index] = 0;
        }
        for (int index = 1; index < 3; index++) {
            unlockedModes[index] = 0;
        }
        // After a reset, only mode 0 is unlocked.
        unlockedModes[0] = 1;
    }

    private void buildLanguageNames() {
        loadLanguage(languageIndex);
        int count;
        AppTHQplay.languageNames = new String[count = AppTHQplay.languageCount];
        for (int index = 0; index < count; index++) {
            String[] names = AppTHQplay.languageNames;
            int target = index;
            String[] allNames = new String[AppTHQplay.languageCount];
            for (int language = 0; language < AppTHQplay.languageCount; language++) {
                allNames[language] = languageName(language);
            }
            names[target] = allNames[index];
        }
    }

    private static void createOffscreen(int width, int height) {
        if (offscreenImage == null) {
            // The image is always 128x160 whatever size is passed, and it is created once and then
            // reused.
            offscreenGraphics = (offscreenImage = Image.createImage(128, 160)).getGraphics();
        }
    }

    private static void beginOffscreenDraw(int x, int y) {
        // Begin and end must be paired and must not nest. savedGraphics has a single slot, so a
        // nested begin would lose the outer Graphics. The matching end must use the same offsets
        // to undo the translation.
        savedGraphics = graphics;
        (graphics = offscreenGraphics).translate(-x, -y);
    }

    private static void endOffscreenDraw(int x, int y) {
        graphics.translate(x, y);
        graphics = savedGraphics;
    }

    private static void drawOffscreenFrame(boolean unused) {
        // This assumes offscreenGraphics already exists; unlike renderOffscreen, it does not
        // create it.
        beginOffscreenDraw(0, 0);
        drawImage(8388768L, 0, 0);
        fillArea(128, 71);
        drawHeader(graphics, false);
        flushOffscreen();
        endOffscreenDraw(0, 0);
    }

    private static void renderOffscreen(boolean withOverlay, boolean secondary) {
        createOffscreen(!withOverlay && !secondary ? 128 : 128, !withOverlay && !secondary ? 160 : 160);
        beginOffscreenDraw(0, 0);
        drawImage(8388768L, !withOverlay && !secondary ? 0 : 0, !withOverlay && !secondary ? 0 : 0);
        fillArea(128, 71);
        drawHeader(graphics, false);
        drawStage(stageIndex * 333, withOverlay, false, false, true, false, true, 1);
        if (withOverlay) {
            drawOverlay(graphics);
        }
        flushOffscreen();
        endOffscreenDraw(0, 0);
    }

    private static void resetStage() {
        points = 0;
        for (int stage = 0; stage < 4; stage++) {
            for (int score = 0; score < 5; score++) {
                stageScores[stage][score] = 0;
            }
            stageResults[stage] = 0;
        }
        roundState = 0;
        // Clearing these re-arms the one-shot conditions 27 and 38.
        introShown = 0;
        hintShown = 0;
        stageCleared = false;
        for (int stage = 0; stage < 4; stage++) {
            stageVisited[stage] = false;
        }
    }

    private static void setStatusText(String text) {
        // A new text replaces the current one only if it is special and the current one is not, or
        // once more than 2600 clock units have passed since the last change.
        if (isSpecialStatus(text) && !hasSpecialStatus() || clock.now() - statusTime > 2600) {
            // Text 23 is swapped for text 26 in training and for text 25 in other non-zero play
            // modes.
            if (text != null && text.equals(getText(23)) && (playMode != 0 || trainingMode)) {
                text = getText(trainingMode ? 26 : 25);
            } else if ((text == null || !text.equals(getText(23)) && !text.equals(getText(24))) && !isSpecialStatus(text)) {
                // Every ordinary message, null included, is counted and marked unseen.
                messageCount++;
                messageSeen = false;
                messageTimer = -1;
                if (playMode == 0 || trainingMode) {
                    // The number is taken as a String before setBuffer clears textBuffer, which
                    // intToString also writes into.
                    String number = intToString(messageCount);
                    setBuffer(getText(157));
                    insertArgument(textBuffer, 0, number);
                    text = textBuffer.toString();
                }
            }
            statusText = text;
            statusTime = clock.now();
        }
    }

    private static boolean isSpecialStatus(String text) {
        if (text != null && (text.equals(getText(23)) || text.equals(getText(25)) || text.equals(getText(26)) || text.equals(getText(24)))) {
            return true;
        }
        return false;
    }

    private static boolean hasSpecialStatus() {
        if (statusText != null && (statusText.equals(getText(23)) || statusText.equals(getText(25)) || statusText.equals(getText(26)) || statusText.equals(getText(24)))) {
            return true;
        }
        return false;
    }

    private static int computeBarOffset(boolean ignoreOverlay) {
        // This is half the current width, or 0 while overlayTimer is positive outside screen 160
        // (unless ignoreOverlay is set), then passed through scaleValue with 3.
        return scaleValue((overlayTimer > 0 && currentScreen != 160 && !ignoreOverlay ? 0 : currentWidth()) >> 1, 3);
    }

    private static void loadLevel(String pathFile, String cellFile, int level, int tileCount) {
        // Each tile gets eight state bytes.
        tileStates = new byte[tileCount][8];
        byte layouts = levelDefs[level][1];
        byte rows = levelDefs[level][2];
        byte columns = levelDefs[level][3];
        loadResource(pathFile);
        int offset = 0;
        // The path file starts with a short holding the path buffer size minus one. Entries that
        // the chosen layout does not write stay -1.
        int pathLength = readShort(AppTHQplay.resourceData, 0) + 1;
        offset += 2;
        pathData = new byte[pathLength];
        for (int index = 0; index < pathLength; index++) {
            pathData[index] = -1;
        }
        layoutIndex = randomInt(layouts);
        // In mode 0 or training, round is 0, so group 0 is used.
        int round = playMode != 0 && !trainingMode ? currentRound() + 1 : 0;
        // Keep only the path of the chosen layout for this round
        for (int group = 0; group < levelDefs[level][0]; group++) {
            for (int layout = 0; layout < layouts; layout++) {
                int length = readInt(AppTHQplay.resourceData, offset);
                offset += 4;
                for (int index = 0; index < length; index++) {
                    byte value = AppTHQplay.resourceData[offset++];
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
        loadResource(cellFile);
        byte[] data = AppTHQplay.resourceData;
        // The first byte is the per-cell entry limit, read just below; cell records start after
        // it.
        position++;
        byte maxEntries = data[0];
        cellCounts = new byte[rows * columns][maxEntries];
        cellData = new byte[rows * columns][maxEntries][8];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Cells are stored row by row. Each is a count byte, then that many entries of one
                // id byte and eight data bytes. In a 5-column grid, row 2, column 3 is cell 13.
                byte count = AppTHQplay.resourceData[position++];
                for (int entry = 0; entry < count; entry++) {
                    byte value = AppTHQplay.resourceData[position++];
                    cellCounts[column + columns * row][entry] = value;
                    for (int part = 0; part < 8; part++) {
                        byte partValue = AppTHQplay.resourceData[position++];
                        cellData[column + columns * row][entry][part] = partValue;
                    }
                }
            }
        }
        lastCellX = -1;
        lastCellY = -1;
        // If the chosen path is empty, currentPath starts as -1.
        currentPath = pathData[0];
        nextTimer = 10000;
    }
}
