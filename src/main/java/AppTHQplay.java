import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean running;
    private static int value1 = 80;
    protected static GameScreen gameCanvas;
    private static Display display;
    private static byte[] saveData;
    private static int errorTimer;
    private static AppTHQplay instance;
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    protected static int screenWidth;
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
    private static String text1;
    private static int[] sineTable = new int[129];
    private static int[] loadProgress;
    private static byte[] byteBuffer;
    private static DataInputStream audioStream;
    private static int trackMask;
    private static int loadIndex;
    private static int streamPosition;
    private static int[] intArray1;
    private static boolean flag1;
    private static boolean flag2;
    private static boolean flag3;
    private static boolean flag4;
    private static long longValue1;
    private static boolean flag5;
    private static boolean flag6;
    private static byte[][] resourceData;
    private static byte[][] byteTable1;
    private static byte[][] byteTable2;
    private static byte[][] byteTable3;
    private static Image[] images;
    private static byte[] byteArray1;
    private static int value2;
    private static boolean flag7;
    private static byte[] byteArray2;
    private static int value3;
    private static int value4;
    private static boolean flag8;
    private static byte[][] byteTable4;
    private static short[][] shortTable1;
    private static byte[][] byteTable5;
    private static short[][] shortTable2;
    private static byte[][] fontInfo;
    private static byte[][] byteTable6;
    private static short[][] shortTable3;
    private static Font[] fonts;
    private static String text2;
    private static int value5;
    private static int value6;
    private static long longValue2;
    private static long longValue3;
    private static long longValue4;
    private static long longValue5;
    private static long longValue6;
    private static long longValue7;
    private static int value7;
    private static int value8;
    private static int value9;
    private static int value10;
    private static int[][] intTable1;
    private static int[] intArray2;
    private static int[] pixelBuffer;
    private static int colorKey;
    private Timer timer;
    private FrameTimerTask frameTask;
    private static int value11;
    private static String text3;
    private static int inputMode;
    private static String text4;
    private static int value12;
    private static int value13;
    private static int value14;
    private static int value15;
    private static final ScrollingText[] scrollingTexts;
    private static short[] shortArray1;
    private static char charValue;
    private static int value16;
    private static int value17;
    private static int value18;
    private static int value19;
    private static int value20;
    private static int value21;
    private static int value22;
    private static int value23;
    private static int value24;
    private static int value25;
    private static int value26;
    private static Thread[] threads;
    private static Image[] backImages;
    private static int value27;
    private static int value28;
    static int tick;
    private static volatile int appState;
    private static byte[][] byteTable7;
    private static int[] intArray3;
    private static final Clock clock;
    private static int value29;
    private static int value30;
    private static int[] intArray4;
    private static int[] intArray5;
    private static int value31;
    private static int value32;
    private static int value33;
    private static int value34;
    private static boolean flag9;
    private static boolean flag10;
    private static boolean flag11;
    private static ScrollingText activeMenu;
    private static int value35;
    private static int value36;
    private static boolean flag12;
    private static boolean flag13;
    private static boolean flag14;
    private static boolean flag15;
    private static int value37;
    private static int[] intArray6;
    private static int value38;
    private static StringBuffer textBuffer;
    private static boolean flag16;
    private static boolean flag17;
    private static byte[] byteArray3;
    private static int[] intArray7;
    private static int value39;
    private static String[] labels;
    private static Image backgroundImage;
    private static Graphics offscreenGraphics;
    private static Graphics bufferGraphics;
    private static byte[][] byteTable8;
    private static byte[] byteArray4;
    private static byte byteValue1;
    private static byte byteValue2;
    private static int value40;
    private static int value41;
    private static String currentEvent;
    private static boolean flag18;
    private static int value42;
    private static int value43;
    private static boolean flag19;
    private static boolean flag20;
    private static int value44;
    private static int value45;
    private static boolean flag21;
    private static int value46;
    private static byte[] byteArray5;
    private static int value47;
    private static byte[][] byteTable9;
    private static byte[] byteArray6;
    private static byte[][] byteTable10;
    private static byte[][][] byteCube;
    private static byte[][] byteTable11;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static int value53;
    private static int value54;
    private static boolean flag22;
    private static int value55;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static int value60;
    private static int value61;
    private static int value62;
    private static int value63;
    private static int value64;
    private static int value65;
    private static int value66;
    private static int value67;
    private static int value68;
    private static int value69;
    private static int value70;
    private static boolean flag23;
    private static int value71;
    private static int value72;
    private static boolean flag24;
    private static int value73;
    private static int value74;
    private static int value75;
    private static int value76;
    private static int value77;
    private static int value78;
    private static boolean flag25;
    private static int value79;
    private static int value80;
    private static boolean flag26;
    private static boolean flag27;
    private static int value81;
    private static byte[] byteArray7;
    private static byte[] byteArray8;
    private static int[] intArray8;
    private static int[] intArray9;
    private static int value82;
    private static int value83;
    private static int value84;
    private static int value85;
    private static int value86;
    private static int value87;
    private static int value88;
    private static boolean flag28;
    private static int value89;
    private static boolean flag29;
    private static int value90;
    private static byte[] byteArray9;
    private static byte[] byteArray10;
    private static int[] intArray10;
    private static int[] intArray11;
    private static int[] intArray12;
    private static int[] intArray13;
    private static int[] intArray14;
    private static byte[] byteArray11;
    private static byte[] byteArray12;
    private static byte[] byteArray13;
    private static int[] intArray15;
    private static int[] intArray16;
    private static int[] intArray17;
    private static int[] intArray18;
    private static byte[] byteArray14;
    private static byte[] byteArray15;
    private static byte[] byteArray16;
    private static int value91;
    private static int value92;
    private static int value93;
    private static byte byteValue3;
    private static int value94;
    private static int value95;
    private static int value96;
    private static int value97;
    private static int value98;
    private static boolean flag30;
    private static boolean flag31;
    private static boolean flag32;
    private static int value99;
    private static int value100;
    private static int value101;
    private static int value102;
    private static int value103;
    private static int value104;
    private static int value105;
    private static int[] intArray19;
    private static int[] intArray20;
    private static int[] intArray21;
    private static int[] intArray22;
    private static int[] intArray23;
    private static byte[] byteArray17;
    private static byte[] byteArray18;
    private static boolean[] flags1;
    private static boolean[] flags2;
    private static int[] intArray24;
    private static String[] texts3;
    private static long[] longArray1;
    private static byte[] byteArray19;
    private static byte[][] byteTable12;
    private static boolean flag33;
    private static int value106;
    private static int[] intArray25;
    private static boolean flag34;
    private static int[] intArray26;
    private static boolean flag35;
    private static boolean flag36;
    private static boolean flag37;
    private static boolean flag38;
    private static int value107;
    private static Clock nestedClock;
    private static int value108;
    private static boolean flag39;
    private static boolean flag40;
    private static boolean flag41;
    private static boolean flag42;
    private static boolean flag43;
    private static boolean flag44;
    private static boolean flag45;
    private static int value109;
    private static boolean[] flags3;
    private static int[] intArray27;
    private static int[] intArray28;
    private static int value110;
    private static int value111;
    private static int value112;
    private static byte byteValue4;
    private static byte byteValue5;
    private static byte byteValue6;
    private static byte byteValue7;
    private static int value113;
    private static int value114;
    private static int value115;
    private static boolean flag46;
    private static boolean flag47;
    private static byte byteValue8;
    private static int value116;
    private static StringBuffer numberBuffer;
    private static int value117;
    private static int value118;
    private static int value119;
    private static int value120;
    private static int value121;
    private static int value122;
    private static int value123;
    private static int value124;
    private static int value125;
    private static int value126;
    private static int[] intArray29;
    private static int[] intArray30;
    private static int[] intArray31;
    private static byte[] byteArray20;
    private static byte[][] byteTable13;
    private static int[] intArray32;
    private static int[] intArray33;
    private static byte[] byteArray21;
    private static byte[] byteArray22;
    private static int[] intArray34;
    private static long longValue8;
    private static long longValue9;
    private static long longValue10;
    private static int value127;
    private static boolean flag48;
    private static boolean flag49;
    private static int value128;
    static byte byteValue9;
    private static int[] intArray35;
    private static byte[] byteArray23;
    private static boolean flag50;
    private static int value129;
    private static int value130;
    private static boolean flag51;
    private static String text5;
    private static String text6;
    private static boolean flag52;
    private static String text7;
    private static int value131;
    private static int value132;
    private static String[] texts4;
    private static short[] shortArray2;
    private static short[] shortArray3;
    private static int value133;
    private static int value134;
    private static String text8;
    private static int value135;
    private static int value136;
    private static int value137;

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
        flag5 = false;
        resourceData = new byte[293][];
        fontInfo = new byte[4][];
        fonts = new Font[4];
        value5 = -1;
        value6 = -1;
        // Each code is the character value of the key at the same position, for example '*' is 42
        // and '#' is 35.
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        pixelBuffer = new int[11232];
        colorKey = 16711935;
        scrollingTexts = new ScrollingText[5];
        shortArray1 = new short[20];
        threads = new Thread[3];
        appState = 0;
        byteTable7 = new byte[192][9];
        intArray3 = new int[192];
        clock = new Clock(null);
        value29 = 0;
        value30 = -1;
        intArray4 = new int[6];
        intArray5 = new int[16];
        value33 = Integer.MAX_VALUE;
        flag15 = false;
        value37 = -128;
        intArray6 = new int[192];
        value38 = 14 - computeOffset(14L, 0, true, false);
        textBuffer = new StringBuffer(1000);
        byteArray3 = new byte[3];
        intArray7 = new int[4];
        bufferGraphics = null;
        byteTable8 = new byte[4][5];
        byteTable9 = new byte[4][4];
        byteArray7 = new byte[20];
        intArray9 = new int[4];
        flag29 = true;
        flag31 = true;
        texts3 = new String[7];
        longArray1 = new long[7];
        byteArray19 = new byte[16];
        byteTable12 = new byte[16][6];
        intArray26 = new int[29];
        nestedClock = new Clock(clock);
        flag43 = true;
        flags3 = new boolean[4];
        numberBuffer = new StringBuffer(10);
        value117 = 5;
        value122 = 42;
        intArray29 = new int[5];
        intArray30 = new int[5];
        intArray31 = new int[5];
        byteArray20 = new byte[5];
        byteTable13 = new byte[5][94];
        intArray32 = new int[94];
        intArray33 = new int[94];
        byteArray21 = new byte[94];
        byteArray22 = new byte[94];
        intArray34 = new int[94];
        value127 = -1;
    }

    /**
     * Commands are matched exactly and any other string is ignored; a null command throws
     * NullPointerException.
     */
    private static void runCommand(String command) {
        if (command.equals("playla")) {
            inputMode = -1;
        } else if (command.equals("playgd")) {
            handlePlayGd();
        } else if (command.equals("playgf")) {
            handlePlayGf();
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
        if ((anchor & 8) != 0) {
            x = 0 + screenWidth;
        } else if ((anchor & 1) != 0) {
            x = 0 + (screenWidth >> 1);
        }

        // Vertical anchor: 0x20 bottom, 2 centre, 0x40 baseline
        if ((anchor & 0x20) != 0) {
            y = screenHeight;
        } else if ((anchor & 2) != 0) {
            y = screenHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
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
            // A player that is not prefetched keeps its old level; only the stored value changes.
            if (player != null && isPrefetched(player)) {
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

        player = instance.createTrackPlayer(track);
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
                    audioStream.skipBytes(trackOffsets[loadIndex] - streamPosition);
                    int size = audioStream.readUnsignedShort();
                    players[loadIndex] = instance.createMidiPlayer(loadIndex, audioStream, size);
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
            if (audioStream != null) {
                try {
                    audioStream.close();
                } catch (Exception ex) {
                }
                audioStream = null;
            }

            // Runs from the top down, so a needed track at a higher index copies the shared player
            // before its unneeded source slot is cleared.
            for (int i = 20; i >= 0; i--) {
                if ((tableValue(7, i, 0) & trackMask) == 0) {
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
            if ((tableValue(7, track, 0) & trackMask) != 0) {
                return true;
            }
            // Sharing tracks are searched only above the owner's index.
            for (int i = track + 1; i < 21; i++) {
                if (trackSources[i] == track && (tableValue(7, i, 0) & trackMask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A looping track counts as playing while its player exists; a one-shot track only while
     * isPrefetched holds.
     */
    private static boolean isPlaying(int track) {
        if (currentTrack == track && player != null) {
            if (isLoopingTrack(track)) {
                return true;
            }
            if (isPrefetched(player)) {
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

        try {
            InputStream resource = instance.getClass().getResourceAsStream("/audio");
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
}
