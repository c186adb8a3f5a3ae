import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose state lives in static fields; it also listens to its media players so that device
 * availability events call refreshPlayback.
 */
public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean started;

    // time budget in milliseconds for one step of incremental loading
    private static int loadSliceMillis = 80;

    protected static GameScreen gameCanvas;

    private static Display display;

    private static byte[] rawData;

    private static AppTHQplay instance;

    private static Object lock = new Object();

    private static Graphics screenGraphics;

    protected static int screenWidth;

    private static int[] gameState = new int[72];

    private static int[] audioStats;

    private static String currentLocale;

    private static int stateCounter;

    private static int eventState;

    private static int pendingEvents;

    private static int pendingBits;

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
     * Example: with difficulty3 at its initial 3 the level is 75; 4 gives 100.
     */
    private static void applyVolume(Object player) {
        Player p = (Player)player;
        Control vc = p.getControl("VolumeControl");
        if (vc != null) {
            VolumeControl volumeControl = (VolumeControl)vc;
            volumeControl.setLevel(difficulty3 * 100 / 4);      // level in quarters, as a percentage
        }
    }

    private static boolean isPrefetched(Object player) {
        return ((Player)player).getState() == 400; // 400 == Player.STARTED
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
    private Player getPlayer(int n) {
        Player player = null;
        try {
            player = (Player)cachedImages[n];
            player.addPlayerListener(this);
            applyVolume(player);
        } catch (Exception e) {
        }
        return player;
    }

    private static String[] stringTable = new String[0x15f];
    private static final int[] angleTable = new int[0x15f];

    /**
     * Negative ids give null, as do strings not loaded; runChecks skips both.
     */
    private static String lookupString(int i) {
        if (i < 0) return null;
        return stringTable[i];
    }

    private static String getNamedString(int forIndex) {
        return stringTable[forIndex + 0x22];
    }

    /**
     * Builds the offset index for the locale file. A 3-byte header is skipped, then comes a count,
     * then records of string id, two-byte length and body. Each id maps to the byte offset of its
     * length field. Offsets are at least 7, so 0 in angleTable means the string is absent from the
     * file.
     */
    private static void readStringOffsets() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/" + currentLocale));
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            final int n = dataInputStream.readUnsignedShort();
            int n2 = 5;
            for (int i = 0; i < n; ++i) {
                final int unsignedShort = dataInputStream.readUnsignedShort();
                n2 += 2;
                // Example: the first id sits at byte 5, so its length field is at 7. With a
                // 10-byte body, the next id is at 19 and its length field at 21.
                AppTHQplay.angleTable[unsignedShort] = n2;
                final int unsignedShort2 = dataInputStream.readUnsignedShort();
                dataInputStream.skipBytes(unsignedShort2);
                n2 += unsignedShort2 + 2;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
    }

    private static String statusText;

    /**
     * Counts strings that loadMask wants, that are not loaded yet and that exist in the file.
     * Strings outside the mask are dropped here as a side effect.
     */
    private static int countPendingStrings() {
        int n = 0;
        for (int i = 0; i < 0x15f; ++i) {
            if ((tableValue(5, i, 0) & loadMask) != 0x0) {
                if (stringTable[i] == null && angleTable[i] != 0) {
                    ++n;
                }
            }
            else {
                stringTable[i] = null;
            }
        }
        return n;
    }

    private static DataInputStream audioStream;

    private static int streamPosition;

    private static void openResourceStream() {
        if (AppTHQplay.audioStream == null) {
            AppTHQplay.audioStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/" + currentLocale));
            streamPosition = 0;
            AppTHQplay.level = -1;
            advanceIndex();
        }
    }

    /**
     * Loads at most one string per call. It returns true only after every wanted index has been
     * passed, and then closes and drops the stream. The stream only moves forward, so this relies
     * on offsets growing with the index, which advanceIndex visits in ascending order.
     */
    private static boolean readNextString() {
        boolean b = false;
        while (AppTHQplay.level < 0x15f && !b) {
            try {
                AppTHQplay.audioStream.skipBytes(AppTHQplay.angleTable[AppTHQplay.level] - streamPosition);
                int n = AppTHQplay.audioStream.readUnsignedShort();
                if (stringTable[AppTHQplay.level] == null) {
                    stringTable[AppTHQplay.level] = AppTHQplay.audioStream.readUTF();
                    final int[] audioStats = AppTHQplay.audioStats;
                    final int n2 = 1;
                    // audioStats[1] counts finished loading steps; audioStats[0] holds the total.
                    ++audioStats[n2];
                    b = true;
                }
                else {
                    AppTHQplay.audioStream.skipBytes(n);
                }
                // The length n covers the whole readUTF record, including its own two-byte prefix.
                // So the next position is offset + 2 + n whether the string was read or skipped.
                AppTHQplay.streamPosition = AppTHQplay.angleTable[AppTHQplay.level] + 2 + n;
                advanceIndex();
            }
            catch (Exception ex) {
            }
        }
        if (AppTHQplay.level == 0x15f) {
            try {
                AppTHQplay.audioStream.close();
            }
            catch (Exception ex2) {
            }
            AppTHQplay.audioStream = null;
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
        if (AppTHQplay.statusText != null) {
            AppTHQplay.statusText = null;
            requestRedraw(true);
            return;
        }
        int loadMask = AppTHQplay.loadMask;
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
            for (short n = dataInputStream.readShort(); n != -1; n = dataInputStream.readShort()) {
                final int unsignedShort = dataInputStream.readUnsignedShort();
                final int unsignedShort2 = dataInputStream.readUnsignedShort();
                final int unsignedByte = dataInputStream.readUnsignedByte();
                final int unsignedByte2 = dataInputStream.readUnsignedByte();
                byte b = dataInputStream.readByte();
                int n2 = 0;
                int n3 = 0;
                if (b == 1) {
                    n3 = 1;
                }
                else if (b == 2) {
                    n2 = 1;
                }
                final String lookupString = lookupString(n);
                if (lookupString == null) {
                    continue;
                }
                // 0 = fits, 1 = too large, 2 = missing glyph, 3 = cannot be wrapped
                int n4 = 0;
                check: {
                    if (fontData[unsignedByte][0] == 1) {
                        if (hasMissingGlyph(lookupString, unsignedByte)) {
                            n4 = 2;
                            break check;
                        }
                    }
                    if (fontData[unsignedByte2][0] == 1) {
                        if (hasMissingGlyph(lookupString, unsignedByte2)) {
                            n4 = 2;
                            break check;
                        }
                    }
                    final int n7 = getFontHeight(unsignedByte);
                    if (n3 != 0) {
                        if (canWrapAt(lookupString, unsignedShort, unsignedByte2, unsignedByte)) {
                            int n9 = wrapWidth(unsignedShort, unsignedShort2, lookupString, unsignedByte2, unsignedByte);
                            if (n9 > unsignedShort2) {
                                n4 = 1;
                            }
                        }
                        else {
                            n4 = 3;
                        }
                    }
                    else if (n2 != 0) {
                        if (canWrapAt(lookupString, unsignedShort, unsignedByte2, unsignedByte)) {
                            if (n7 > unsignedShort2) {
                                n4 = 1;
                            }
                        }
                        else {
                            n4 = 3;
                        }
                    }
                    else {
                        int n8 = (fontData[unsignedByte][0] == 1) ? (getSpriteHeight(fontData[unsignedByte][7]) - fontData[unsignedByte][6]) : n7;
                        final int n10 = measureText(unsignedByte, lookupString);
                        // A limit of 0 means that dimension is not checked.
                        if ((n10 > unsignedShort && unsignedShort > 0) || (n8 > unsignedShort2 && unsignedShort2 > 0)) {
                            n4 = 1;
                        }
                    }
                }
                final int n11 = n4;
                if (n4 == 0) {
                    continue;
                }
                // Only failing entries are listed, as "id:code", e.g. "12:1, 40:3". An empty
                // report means everything fit.
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append((int)n);
                sb.append(':');
                sb.append(n11);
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
        AppTHQplay.loadMask = loadMask;
        countPendingStrings();
        openResourceStream();
        while (!readNextString()) {
        }
        AppTHQplay.statusText = sb.toString();
    }

    /**
     * An empty report paints a green bar over the top half. A non-empty one fills red and draws
     * the report in white, wrapped at spaces into lines of the font height.
     */
    private static void drawWrappedText(Graphics g, final int n, final int n2) {
        if (AppTHQplay.statusText == null) {
            return;
        }
        if (AppTHQplay.statusText.length() > 0) {
            g.setColor(0xff0000);
            fillRect(g, 0, 0, n, n2);
            g.setColor(0xffffff);
            final int length = AppTHQplay.statusText.length();
            final Font font = g.getFont();
            int n3 = 0;
            int n4 = 0;
            final int height = font.getHeight();
            while (n3 < length) {
                final String statusText = AppTHQplay.statusText;
                final int n7 = n3;
                final int n8 = n;
                final String s = statusText;
                final Font font2 = font;
                final int length2 = s.length();
                int n9 = length2 - n7;
                int space = s.indexOf(32, n7);
                if (space >= 0) {
                    // Words are added while the line stays narrower than n, and the space stays at
                    // the end of the line. When even the first word is too wide, the rest of the
                    // text goes on one line.
                    while (font2.substringWidth(s, n7, space - n7) < n8 && space < length2) {
                        n9 = space - n7 + 1;
                        space = s.indexOf(32, space + 1);
                        if (space < 0) {
                            space = length2;
                            if (font2.substringWidth(s, n7, space - n7) < n8) {
                                n9 = length2 - n7;
                                break;
                            }
                            break;
                        }
                    }
                }
                final int n6 = n9;
                g.drawSubstring(AppTHQplay.statusText, n3, n6, 0, n4 * height, 0);
                n3 += n6;
                ++n4;
            }
        }
        else {
            g.setColor(65280);
            fillRect(g, 0, 0, n, n2 >> 1);
        }
    }

    /**
     * Moves level to the next index that loadMask wants and the file holds, or to 0x15f when none
     * is left.
     */
    private static void advanceIndex() {
        AppTHQplay.level++;
        while (AppTHQplay.level < 0x15f && ((tableValue(5, AppTHQplay.level, 0) & loadMask) == 0x0 || angleTable[AppTHQplay.level] == 0)) {
            AppTHQplay.level++;
        }
    }

    /**
     * Walks s in chunks sized by fittingChars. Every chunk that ends before the end of s must end
     * on a space, hyphen, soft hyphen or '|', otherwise false is returned.
     */
    private static boolean canWrapAt(final String s, final int n, final int currentFont, final int n2) {
        final int length = s.length();
        int i = 0;
        int font = -1;
        int fitted;
        while (i < length && (fitted = fittingChars(font = breakCharWidth(font, s, i, currentFont, n2), n, s, i)) != 0 && (i += fitted) < length) {
            final char char1 = s.charAt(i - 1);
            if (char1 != ' ' && char1 != '-' && char1 != '\u00ad' && char1 != '|') {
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
            final String s2 = "\\u";
            final String s3 = s;
            int index = s3.indexOf(s2);
            int n = -2;
            int nextIndex = -1;
            final int length = s3.length();
            while (index < length && index >= 0) {
                if (index > 0) {
                    final int n2 = (n >= 0) ? n + 6 : 0;
                    final String s4 = s3.substring(n2, index);
                    sb.append(s4);
                }
                final String s5 = s3.substring(index + 2, index + 6);
                final short n3 = Short.parseShort(s5.trim(), 16);
                sb.append(String.valueOf((char)n3));
                final String s6 = s2;
                final String s7 = s3;
                n = index;
                nextIndex = s7.indexOf(s6, index + 1);
                index = nextIndex;
            }
            if (n > 0) {
                final String s8 = s3.substring(n + 6);
                sb.append(s8);
            }
            else if (n == -2) {
                sb.append(s3);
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

    static int clamp(final int n, final int n2, final int n3) {
        return (n < n2) ? n2 : ((n > n3) ? n3 : n);
    }

    /**
     * Bit-by-bit square root rounded down, e.g. 10 gives 3. Starting at 1 << 28 caps the result at
     * 32767, so inputs must stay below 2^30.
     */
    private static int integerSqrt(int b) {
        int i = 0x10000000;
        int n = 0;
        while (i != 0) {
            final int n2 = n + i;
            n >>= 1;
            if (n2 <= b) {
                b -= n2;
                n += i;
            }
            i >>= 2;
        }
        return n;
    }

    /**
     * 0x80 is a quarter of the 512-unit circle, which shifts sine into cosine.
     */
    private static int cosScaled(final int n, final int n2) {
        return sinScaled(n + 0x80, n2);
    }

    // quarter sine wave in 16.16 fixed point; a full circle is 512 units
    private static int[] sinTable = new int[0x81];

    /**
     * The angle is masked to 0..511 and split into quadrants of 128. The 129-entry table covers 0
     * up to a quarter turn inclusive, and the other quadrants mirror or negate it. Example: a
     * quarter turn with multiplier 100 gives 100 if the table peak is 1.0.
     */
    private static int sinScaled(final int i, final int multiplier) {
        final int n = i & 0x1ff;
        long n2 = 0L;
        switch (n >> 7) {
            case 0: {
                n2 = sinTable[n];
                break;
            }
            case 1: {
                n2 = sinTable[0x100 - n];
                break;
            }
            case 2: {
                n2 = -sinTable[n - 256];
                break;
            }
            case 3: {
                n2 = -sinTable[0x200 - n];
                break;
            }
        }
        return (int)(n2 * multiplier >> 16);
    }

    /**
     * n must be positive; 0 throws ArithmeticException.
     */
    static int randomBelow(final int n) {
        return abs(Utils.next()) % n;
    }

    // replaces the placeholder "{n}" whose number equals n with s
    private static void replaceArgument(final StringBuffer stringBuffer, final int n, final String s) {
        for (int i = 0; i < stringBuffer.length(); ++i) {
            if (stringBuffer.charAt(i) == '{') {
                int n2 = 0;
                int n3 = i + 1;
                while (n3 < i + 4 && n3 < stringBuffer.length()) {
                    final int n4 = stringBuffer.charAt(n3) - 48;
                    if (n4 < 0 || n4 >= 10) {
                        // 77 is '}' minus '0'. At most two digits fit before the brace, so "{123}"
                        // is left as is.
                        if (n4 == 77 && n2 == n) {
                            stringBuffer.delete(i, ++n3);
                            stringBuffer.insert(i, s);
                            // Resumes after the inserted text, so a placeholder inside s is not
                            // expanded.
                            i += s.length() - 1;
                            break;
                        }
                        break;
                    }
                    else {
                        n2 = n2 * 10 + n4;
                        ++n3;
                    }
                }
            }
        }
    }

    /**
     * Returns field a of a comma-separated list, counting from 0, or null past the last field;
     * e.g. field 1 of "ab,cd" is "cd".
     */
    private static String getToken(final String s, int a, final char c) {
        final int length = s.length();
        int i = 0;
        final int n = length;
        while (i < length - 1) {
            int end = s.indexOf(44, i);
            if (end == -1) {
                end = n;
            }
            if (a == 0) {
                return s.substring(i, end);
            }
            a--;
            i = end + 1;
        }
        return null;
    }

    /**
     * Bit 2 adds 1 and bit 8 subtracts 1; with both set they cancel to 0. dirY does the same with
     * bits 4 and 1.
     */
    private static int dirX(final int n) {
        return (((n & 2) != 0x0) ? 1 : 0) + (((n & 8) != 0x0) ? -1 : 0);
    }

    private static int dirY(final int n) {
        return (((n & 4) != 0x0) ? 1 : 0) + (((n & 1) != 0x0) ? -1 : 0);
    }

    // packs two ints into one long: n in the high half, n2 in the low half
    private static long packLong(final int n, final int n2) {
        return (long)n << 32 | ((long)n2 & 0xFFFFFFFFL);
    }

    /**
     * The two 32-bit halves are combined independently; overflow in the low half wraps and never
     * carries into the high half.
     */
    private static long addFixed(final long n, final long n2) {
        return (long)((int)(n >> 32) + (int)(n2 >> 32)) << 32 | ((long)((int)n + (int)n2) & 0xFFFFFFFFL);
    }

    private static long subtractFixed(final long n, final long n2) {
        return (long)((int)(n >> 32) - (int)(n2 >> 32)) << 32 | ((long)((int)n - (int)n2) & 0xFFFFFFFFL);
    }

    // angle of a packed vector, 512 units per full circle
    private static int getAngle(final long n) {
        int n2 = 0;
        // A zero vector has no direction and yields 0.
        if (n == 0L) {
            return n2;
        }
        final int n4 = (int)(n >> 32);
        final int low = (int)n;
        final int n5Lo = (low < 0) ? -low : low;
        if (n4 >= 0) {
            n2 = 64 - fixedSin(fixedDiv(n4 - n5Lo, n4 + n5Lo));
        }
        else {
            n2 = 192 - fixedSin(fixedDiv(n4 + n5Lo, n5Lo - n4));
        }
        // A negative low half mirrors the angle to 512 minus it.
        if (low < 0) n2 = 512 - n2;
        return n2;
    }

    private static byte[] buffer;

    /**
     * Makes a single read into buffer, so it may return fewer bytes than the resource holds. It
     * returns -1 for an empty resource and 0 when opening or reading throws.
     */
    private static int readResource(final String name) {
        int read = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream(name));
            read = dataInputStream.read(AppTHQplay.buffer);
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
     * the event workload, then returns false. Later calls with the same mask and array work on one
     * stage at a time for up to loadSliceMillis: images (running2), tracks (hasPending), strings
     * (paused), then events (configLoaded). Returns true once all four are done and at least one
     * second has passed since the first call.
     */
    private static boolean updateLoading(final int n, final int[] array, final boolean b, final boolean b2) {
        final long milliseconds = Utils.millis();
        if (!AppTHQplay.initialized3) {
            AppTHQplay.lastTickTime = milliseconds;
            int n4 = 0;
            // Only the low 24 bits count as pending events; they are merged into pendingEvents
            // before counting.
            final int n3 = AppTHQplay.pendingBits & 0xFFFFFF;
            if (n3 != 0) {
                pendingEvents |= n3;
                // count the set bits
                for (int bit = 1; bit != 0; bit <<= 1) {
                    if ((n3 & bit) != 0x0) {
                        ++n4;
                    }
                }
            }
            AppTHQplay.configLoaded = (n4 == 0);
            if (!AppTHQplay.configLoaded) {
                AppTHQplay.audioStats[0] = n4;
                AppTHQplay.audioStats[1] = 0;
            }
            AppTHQplay.initialized3 = true;
            return false;
        }
        // A new mask, a different array or a pending exit request skips the slice work and
        // rebuilds the needed set below.
        if (!AppTHQplay.exitRequested && n == AppTHQplay.loadMask) {
            boolean b4 = false;
            final int[] fontStyles = AppTHQplay.fontStyles;
            // Arrays compare by content. Two nulls count as equal; one null counts as a change.
            if (array != null && fontStyles != null) {
                if (array.length != fontStyles.length) {
                    b4 = true;
                }
                else {
                    for (int j = array.length - 1; j >= 0; j--) {
                        if (array[j] != fontStyles[j]) {
                            b4 = true;
                            break;
                        }
                    }
                }
            }
            else if (array != null || fontStyles != null) {
                b4 = true;
            }
            if (!b4) {
                if (AppTHQplay.paused && AppTHQplay.running2 && AppTHQplay.hasPending && AppTHQplay.configLoaded) {
                    if (milliseconds - AppTHQplay.lastTickTime < 1000L) {
                        return false;
                    }
                    // Clearing initialized3 makes the next call start a fresh load.
                    AppTHQplay.initialized3 = false;
                    return true;
                }
                int n7 = AppTHQplay.loadSliceMillis;
                int n8;
                do {
                    if (!AppTHQplay.running2) {
                        AppTHQplay.running2 = loadImages();
                        n8 = 1;
                    }
                    else if (!AppTHQplay.hasPending) {
                        if (AppTHQplay.audioStream == null) {
                            AppTHQplay.audioStream = new DataInputStream(AppTHQplay.instance.getClass().getResourceAsStream("/audio"));
                            AppTHQplay.streamPosition = 0;
                            AppTHQplay.level = 0;
                        }
                        AppTHQplay.hasPending = loadNextTrack();
                        n8 = 1;
                    }
                    else if (!AppTHQplay.paused) {
                        openResourceStream();
                        AppTHQplay.paused = readNextString();
                        n8 = 1;
                    }
                    else if (!AppTHQplay.configLoaded) {
                        AppTHQplay.configLoaded = instance.processEvents();
                        n8 = 1;
                    }
                    else {
                        n8 = 0;
                    }
                } while (n8 != 0 && Utils.millis() - milliseconds < n7);
                return false;
            }
        }
        AppTHQplay.exitRequested = false;
        AppTHQplay.loadMask = n;
        if (array != null) {
            if (AppTHQplay.fontStyles == null || AppTHQplay.fontStyles.length != array.length) {
                AppTHQplay.fontStyles = new int[array.length];
            }
            System.arraycopy(array, 0, AppTHQplay.fontStyles, 0, array.length);
        }
        else {
            AppTHQplay.fontStyles = null;
        }
        if (AppTHQplay.configLoaded) {
            AppTHQplay.audioStats[0] = 0;
            AppTHQplay.audioStats[1] = 0;
        }
        int n14 = 0;
        for (int k = 0; k < AppTHQplay.imageCount; ++k) {
            AppTHQplay.buffer2[k] = 0;
        }
        // Marks every image frame used by a sprite that the mask wants or that array lists.
        // Unmarked images are released, and marked but unloaded ones are counted as work.
        for (int l = 0; l < 0x125; ++l) {
            boolean b5 = false;
            if (AppTHQplay.spriteData[l] != null) {
                if ((tableValue(6, l, 0) & loadMask) != 0x0) {
                    b5 = true;
                }
                else if (AppTHQplay.fontStyles != null) {
                    for (int n11 = AppTHQplay.fontStyles.length - 1; n11 >= 0; --n11) {
                        if (AppTHQplay.fontStyles[n11] == l) {
                            b5 = true;
                            break;
                        }
                    }
                }
            }
            if (b5) {
                for (int n12 = getFrameCount(l), n13 = 0; n13 < n12; ++n13) {
                    AppTHQplay.buffer2[getFrameIndex(l, n13)] = 1;
                }
            }
        }
        for (int n15 = 0; n15 < AppTHQplay.imageCount; ++n15) {
            if (AppTHQplay.buffer2[n15] == 0) {
                AppTHQplay.images[n15] = null;
            }
            else if (AppTHQplay.images[n15] == null) {
                ++n14;
            }
        }
        AppTHQplay.level = 0;
        AppTHQplay.hasMenu = true;
        AppTHQplay.running2 = (n14 == 0);
        int n16 = 1;
        for (int n17 = 0; n17 < 21; ++n17) {
            if (hasTrackData(n17)) {
                for (int n18 = n17 + 1; n18 < 21; ++n18) {
                    // A later slot whose slotValues2 points at this one shares its loaded object,
                    // so the track is not loaded twice.
                    if (slotValues2[n18] == n17 && cachedImages[n18] != null) {
                        cachedImages[n17] = cachedImages[n18];
                        break;
                    }
                }
                if (cachedImages[n17] == null) {
                    ++n16;
                }
            }
            else {
                // An unneeded track is cleared together with every later slot that aliases it.
                cachedImages[n17] = null;
                for (int n19 = n17 + 1; n19 < 21; ++n19) {
                    if (slotValues2[n19] == n17) {
                        cachedImages[n19] = null;
                    }
                }
            }
        }
        AppTHQplay.hasPending = (n16 == 0);
        final int pendingStrings = countPendingStrings();
        AppTHQplay.paused = (pendingStrings == 0);
        // Adds images, tracks and strings to any event count kept from the first call.
        AppTHQplay.audioStats[0] += n14 + n16 + pendingStrings;
        return false;
    }
    private static int phase;

    private static int[] slotValues = new int[21];

    private static Object[] cachedImages = new Object[21];

    private static int frameCount;

    private static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        drawSprite(graphics, n, n2, n3, 0);
    }

    private static int[] slotValues2 = new int[21];

    private static final byte[] cachedFlags = new byte[21];

    private static int selectedIndex = -1;

    private static boolean musicWanted = true;

    private static int hoverIndex = -1;

    private static int difficulty3 = 3;

    private static int boardCols = 3;

    private static int[] fontStyles;

    private static boolean paused;
    private static boolean running2;
    private static boolean hasPending;
    private static boolean configLoaded;
    private static long lastTickTime;
    private static boolean initialized3;
    private static boolean exitRequested;

    private static byte[][] fontData;

    private static boolean hasMenu;

    private static byte[][] spriteData;

    private static byte[][] imageData;
    private static Image[] images;

    private static byte[] buffer2;

    private static int imageCount;

    private static int loadMask;

    private static int level;
}
