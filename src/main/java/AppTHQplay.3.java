import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static; the key handlers hold lock, so presses and releases are applied one at a
 * time.
 */
public class AppTHQplay extends MIDlet
   implements Runnable, PlayerListener
{
   private static boolean running;
   protected static GameScreen gameCanvas;
   private static byte[] saveData;
   private static int errorTimer;
   private static Object lock = new Object();
   private static int[] commandStack = new int[72];
   private static int phase;
   private static Object[] cachedImages = new Object[21];
   private static int[] slotValues2 = new int[21];
   private static int selectedIndex = -1;
   private static boolean musicOn = true;
   private static int boardCols = 3;
   private static String statusText;
   private static int[] resourceOffsets;
   private static byte[] buffer;
   private static DataInputStream audioStream;
   private static int loadMask;
   private static int streamPosition;
   private static int[] fontStyles;
   private static boolean configLoaded;
   private static long startTime2;
   private static boolean initialized3;
   private static boolean exitRequested;
   private static byte[][] spriteData;
   private static Image[] images;
   private static int imageCount;
   private static int cursorX;
   private static byte[][] animFrames;
   private static short[][] glyphRanges;
   private static byte[][] animData2;
   private static short[][] charMaps;
   private static byte[][] fontData;
   private static byte[][] kernData;
   private static short[][] kernRanges;
   private static Font[] fonts;
   private static String statusText2;
   private static int fontIndex;
   private static int animPhase;
   private static long elapsedMillis2;
   private static long timerStart;
   private static long downMask;
   private static long downNegMask;
   private static long startTime;
   private static long frameStart;
   private static int cursorX2;
   private static int cursorY2;
   private static int releaseTime;
   private static int coins;
   private static int done;
   private static String currentLocale;
   private static int glyphGroup;
   private static int pendingCount;
   private static int difficulty;
   private static int mode;
   static int tick;
   private static final Clock clock;
   private static int cheatDigit;
   private static int focusIndex;
   private static boolean forceRedraw;
   private static StringBuffer textBuffer;
   private static byte[] extraBytes;
   private static int[] scores;
   private static int bestScore;
   private static byte[][] dataBlocks;
   private static byte[] colStates;
   private static byte mode2;
   private static byte checksumByte;
   private static int extraScore;
   private static boolean bonusAwarded;
   private static byte[] bufferA;
   private static int[] anglePhase;
   private static int[] frameDelays;
   private static String[] labels2;
   private static long[] packedBoard;
   private static byte[][] achievements;
   private static int bufferSize;
   private static boolean bonusAvailable;
   private static boolean gameWon;
   private static boolean invincible;
   private static boolean godMode;
   private static boolean hasSave;
   private static int bestScore2;
   private static byte difficultyMode;
   private static boolean needsRedraw2;

   /**
    * Markup '{', '}', '|' and the soft hyphen are not checked. Only a stored width of -2 counts as
    * missing; -1, returned for a char no range covers, does not.
    */
   private static boolean hasMissingGlyph(String s, int idx)
   {
      int n = s.length();
      for (int i = 0; i < n; i++) {
         char ch = s.charAt(i);
         if (ch != 0x7b && ch != 0x7d && ch != 0x7c && ch != 0xad) {
            int gw = glyphWidth(idx, ch);
            if (gw == -2) {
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
      int cntBytes = readShort2(buffer, pos);
      pos += 2;
      if (cntBytes > 0) {
         short[] ranges = new short[8 * 3 + 3];
         outRanges[i] = ranges;
         outData[i] = new byte[cntBytes];
         int dst = 0;
         // rangeCount must be between 1 and 8 to fit the triples and the trailer.
         int rangeCount = (buffer[pos++]);
         int r;
         for (r = 0; r < rangeCount; r++) {
            int lo = readShort2(buffer, pos);
            pos += 2;
            int hi = readShort2(buffer, pos);
            pos += 2;
            int len = hi - lo + 1;
            System.arraycopy(buffer, pos, outData[i], dst, len);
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
      int total = 3;
      int cnt = buffer[total++];
      glyphRanges = new short[cnt][];
      animFrames = new byte[cnt][];
      charMaps = new short[cnt][];
      animData2 = new byte[cnt][];
      for (int i = 0; i < cnt; i++) {
         total += 2;
         // Each font has two glyph sets: the first fills animFrames and glyphRanges, the second
         // animData2 and charMaps.
         total = readGlyphSet(i, animFrames, glyphRanges, total);
         total = readGlyphSet(i, animData2, charMaps, total);
         for (int g = 0; g < done; g++) {
            // Per-group overrides: each entry is a 2-byte char and two bytes patching both width
            // tables; only the group chosen by glyphGroup is applied, so it must be set before
            // this runs.
            int k = buffer[total++];
            for (byte j = 0; j < k; j++) {
               if (g == glyphGroup) {
                  char ch = readChar(buffer, total);
                  total += 2;
                  int v1 = buffer[total++];
                  int v2 = buffer[total++];
                  int r = findRange(glyphRanges[i], ch);
                  animFrames[i][glyphRanges[i][r * 3 + 2] + ch - glyphRanges[i][r * 3]] = (byte)v1;
                  int r2 = findRange(charMaps[i], ch);
                  animData2[i][charMaps[i][r2 * 3 + 2] + ch - charMaps[i][r2 * 3]] = (byte)v2;
               } else {
                  total += k << 2;
               }
            }
         }
      }
      cnt = buffer[total++];
      kernRanges = new short[cnt][];
      kernData = new byte[cnt][];
      for (int i = 0; i < cnt; i++) {
         total += 2;
         short len = readShort2(buffer, total);
         total += 2;
         // fontData is not allocated here and must already have cnt slots; fonts must have four.
         fontData[i] = new byte[len];
         System.arraycopy(buffer, total, fontData[i], 0, len);
         total += len;
         // Byte 0 is the font type; byte 10 flags a kerning glyph set that follows the entry.
         if (fontData[i][0] == 1 && fontData[i][10] == 1) {
            total = readGlyphSet(i, kernData, kernRanges, total);
         }
      }
      for (int i = 0; i < 4; i++) {
         if (fontData[i][0] == 0) {
            int s = fontData[i][1];
            // Byte 1 packs face (0x60), style (0x7) and size (0x18), matching the bit values of
            // the Font constants, so the masked values go straight to Font.getFont.
            fonts[i] = Font.getFont(s & 0x60, s & 0x7, s & 0x18);
         }
      }
   }

   private static int findRange(short[] r, char ch)
   {
      // r[24] holds the range count; returns -1 when no range covers ch.
      for (int i = 0; i < r[24]; i++) {
         int k = i * 3;
         if (ch >= r[k] && ch <= r[k + 1]) {
            return i;
         }
      }
      return -1;
   }

   private static int glyphWidth(int font, char ch)
   {
      // Byte 11 picks the glyph set, so several fonts can share one width table.
      int g = fontData[font][11];
      short[] r = glyphRanges[g];
      int r2 = findRange(r, ch);
      if (r2 >= 0) {
         return animFrames[g][r[r2 * 3 + 2] + ch - r[r2 * 3]];
      }
      return -1;
   }

   private static int kernAdjust(int font, char ch)
   {
      byte[] font2 = fontData[font];
      short[] r = glyphRanges[font2[11]];
      short[] k = kernRanges[font];
      // Chars outside the overall span advance by 0; chars in a gap between ranges still get the
      // sprite width.
      if (ch >= r[25] && ch <= r[26]) {

         int r2;
         // With a kerning table the advance is the stored value minus byte 1 plus the sprite
         // width; with spacingAfter the total is the stored value.
         if (font2[10] != 0 && (r2 = findRange(k, ch)) >= 0) {
            return kernData[font][k[r2 * 3 + 2] + ch - k[r2 * 3]] - font2[1] + getSpriteWidth(font2[7]);
         }
         return getSpriteWidth(font2[7]);
      }
      return 0;
   }

   private static int spacingAfter(int font, char ch)
   {
      byte[] font2 = fontData[font];
      short[] r = glyphRanges[font2[11]];
      // Inside the span this cancels the sprite width from kernAdjust, so a glyph without a
      // kerning entry takes exactly byte 1 in total.
      if (ch >= r[25] && ch <= r[26]) {
         return font2[1] - getSpriteWidth(font2[7]);
      }
      // Outside the span a negative byte 2 means use the sprite width.
      if (font2[2] < 0) {
         return getSpriteWidth(font2[7]);
      }

      return font2[2];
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
      int f2 = -1;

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
            if (f2 == -1) f2 = i;
            w += kernAdjust(font, ch);
            if (i < f2) {
               w += spacingAfter(font, ch);
            }
         }
      }
      return w;
   }

   private static int lineWidth(int font)
   {
      byte[] d = fontData[font];
      // Sprite height of the font image plus bytes 3 and 4.
      return getSpriteHeight(d[7]) + d[3] + d[4];
   }

   private static void buildCharset()
   {
      fontIndex++;
      // After the fourth font the index wraps to -1, the charset text is cleared and a full redraw
      // is requested.
      if (fontIndex >= 4) {
         fontIndex = -1;
         statusText2 = null;
         requestRedraw(true);
         return;
      }
      int s = fontData[fontIndex][0];
      if (s == 1 && getFrameImage(fontData[fontIndex][7], 0) != null && getFrameImage(fontData[fontIndex][9], 0) != null) {

         short[] r = glyphRanges[fontData[fontIndex][11]];
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < r[24]; i++) {
            for (int c = r[i * 3]; c <= r[i * 3 + 1]; c++) {
               int gw = glyphWidth(fontIndex, (char)c);
               // Keeps every char with a stored width, dropping uncovered (-1) and missing (-2)
               // ones.
               if (gw != -1 && gw != -2) {
                  sb.append((char)c);
               }
            }
         }
         statusText2 = sb.toString();
      } else {
         // Fonts that aren't type 1 or lack images are skipped by recursing to the next index, at
         // most four deep.
         buildCharset();
      }
   }

   static int pollKeyMask()
   {
      // Checks are in priority order; only the first set flag is reported, as 1, 4, 8 or 2.
      if (checkFlagA(false)) {
         return 1;
      }
      if (checkFlagB(false)) {
         return 4;
      }
      if (checkFlagC(false)) {
         return 8;
      }
      if (checkFlagD(false)) {
         return 2;
      }
      return 0;
   }

   private static boolean isKeyDown(int key)
   {
      if (key >= 0) {
         // Negative key codes use a separate mask indexed by -key.
         if ((downMask & (1L << key)) > 0L) {
            return true;
         }
      } else {
         if ((downNegMask & (1L << (-key))) > 0L) {
            return true;
         }
      }
      return false;
   }

   private static boolean wasKeyPressed(int key)
   {
      return (elapsedMillis2 & (1L << key)) > 0L;
   }

   private static void clearHeldKeys()
   {
      downMask = 0L;
      downNegMask = 0L;
   }

   static int getPressTime(int k, int a)
   {

      int now = clock.now();
      int lastPressTime = cursorY2;
      int t = releaseTime;
      if (k == lastPressTime && (lastPressTime < t || now - lastPressTime < 800)) {
         return -(lastPressTime);
      }
      return (lastPressTime);
   }

   static void onKeyPressed(int key)
   {
      synchronized (lock) {
         // Stores the tick of this press; onKeyReleased compares tick against it to apply a
         // release now or defer it.
         coins = tick;
         if (key == 0) {
            return;
         }
         cursorX2 = key;
         cursorY2 = clock.now();
         // Only codes -63..63 get a bit; others still count as a press but leave no held state.
         if (key >= 0 && key <= 63) {
            downMask |= (1L << key);
            // A new press cancels any deferred release of the same key.
            startTime &= ~(1L << key);
         } else if (key < 0 && key >= -63) {
            downNegMask |= (1L << (-key));
            frameStart &= ~(1L << (-key));
         }
         int cmd = key;
         boolean handled = false;
         // While isActive() holds, every key is consumed here, so no action bits or code digits
         // are recorded; -6 also calls pause(false).
         if (isActive()) {
            if (cmd == -6) {
               pause(false);
               needsRedraw2 = true;
            }
            handled = true;
         } else {
            if (cmd == -6) {
               // The || tries 5 only when 0 is not used, and 3 only when 1 is not.
               handled = tryUseItem(0) || tryUseItem(5);
            } else if (cmd == -7) {
               handled = tryUseItem(1) || tryUseItem(3);
            } else if (cmd == 0) {
               handled = tryUseItem(3);
            }
         }

         if (handled) {
            return;
         }
 
         int key2 = mapKeyToAction(key);
         // FIRE (game action 8) from getGameAction is dropped; bit 8 is set only when
         // isTileOfType(key) holds.
         if (key2 == 8) {
            key2 = 0;
         }
         if (isTileOfType(key)) {
            key2 = 8;
         }
 
         if (key2 != 0) {
            elapsedMillis2 |= (1L << key2);
            timerStart &= ~(1L << key2);
         }
 
         // '*' starts a code, digits are shifted in as hex nibbles, '#' applies it
         switch (key) {
            case '*':
               animPhase = 0;
               break;
            case '#':
               int seq = animPhase;
               if (bonusAvailable) {
                  int digit = cheatDigit;
                  switch (seq) {
                     case 4369:
                        if (digit == 48) {
                           setEvent(lookupString(23));
                        }
                        gameWon = true;
                        break;
                     case 4626:
                        if (digit == 99) {
                           for (int i = 0; i < 3; i++) {
                              extraBytes[i] = 1;
                           }
                        }
                        gameWon = true;
                        break;
                     case 4660:
                        if (digit == 48) {
                           extraScore += 1000;
                        }
                        gameWon = true;
                        break;
                     case 4883:
                        if (digit == 42) {
                           int i, j;
                           for (i = 0; i < 4; i++) {
                              for (j = 0; j < 5; j++) {
                                 dataBlocks[i][j] = 2;
                              }
                           }
                           focusIndex = (77);
                        }
                        gameWon = true;
                        break;
                     case 5256:
                        invincible = !invincible;
                        gameWon = true;
                        break;
                     case 13107:
                        if (digit == 42) {
                           for (int i = 0; i < 5; i++) {
                              dataBlocks[mode][i] = 2;
                           }
                           mode2 = 1;
                           colStates[mode] = 1;
                           markCells(-1);
                           focusIndex = (78);
                        }
                        gameWon = true;
                        break;
                     case 25700:
                        bestScore += 5000;
                        gameWon = true;
                        break;
                     case 30583:
                        if (digit == 48) {
                           godMode = !godMode;
                        }
                        gameWon = true;
                        break;
                     case 30995:
                        if (bonusAvailable) {
                           for (int i = 0; i < 16; i++) {
                              for (int j = 0; j < 6; j++) {
                                 achievements[i][j] = 1;
                              }
                           }
                        }
                        gameWon = true;
                        break;
                     case 33830:
                        if (digit == 48 && difficultyMode != 0) {
                           int gr = getHintIndex();
                           if (gr == 2 || gr == 3 || (mode == 1 && gr > 3)) {
                              bonusAwarded = true;
                           }
                           extraScore = bestScore2;
                           setEvent(lookupString(24));
                        }
                        gameWon = true;
                        break;
                     default:
                        break;
                  }
               }
               // This check and the next two run whether or not bonusAvailable is set.
               if (animPhase == 2168) {
                  if (saveData == null) {
                     // Toggles a 2048-byte buffer on and off; errorTimer records when.
                     saveData = new byte[256 * 8];
                  } else {
                     saveData = null;
                  }
                  errorTimer = clock.now();
                  requestRedraw(true);
               }
               if (animPhase == 1927 && currentLocale != null) {
                  runChecks();
               }
               if (animPhase == 0x368) {
                  buildCharset();
               }
               // After '#' the value is -1, and shifting digits into -1 keeps it negative, so a
               // new code only matches once '*' resets it to 0.
               animPhase = -1;
               break;
            default:
               if (key >= '0' && key <= '9') {
                  // Each digit becomes one hex nibble: '*', '1', '2' gives 0x12 = 18. Only the
                  // last eight digits fit in the int.
                  animPhase = (animPhase << 4) | key - '0';
               }
         }

         if (tryPendingAction()) {
            return;
         }
         if (key2 != 0) {
            if (key2 == 8 && tryOpenItem(5)) {
               return;
            }
            if (key2 == -8 && tryOpenItem(4)) {
               return;
            }
            if (trySelect(-key2)) {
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
            releaseTime = clock.now();
            // A release in the same tick as its press (tick not past coins) leaves the key held
            // and only marks it in startTime or frameStart, so a quick tap is still seen as down
            // for that tick.
            if (tick > coins) {
               if (key >= 0 && key <= 63) {
                  downMask &= ~(1L << key);
               } else if (key < 0 && key >= -63) {
                  downNegMask &= ~(1L << (-key));
               }
            } else {
               if (key >= 0 && key <= 63) {
                  startTime |= (1L << key);
               } else if (key < 0 && key >= -63) {
                  frameStart |= (1L << (-key));
               }
            }
            int action = mapKeyToAction(key);
            if (action == 8) {
               action = 0;
            }
            if (isTileOfType(key)) {
               action = 8;
            }
            if (action != 0) {
               if (tick > coins) {
                  elapsedMillis2 &= ~(1L << action);
               } else {
                  timerStart |= (1L << action);
               }
            }
         }
      }
   }

   private static int mapKeyToAction(int key)
   {
      switch (key) {
         case 0:
            return 8;
         case -6:
            return 0;
         case -7:
            return 0;
         default:
            int action = ((Canvas) gameCanvas).getGameAction(key);
            return action;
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
         rs.getRecord(1, buffer, 0);
         int curr = 0;
         if (name.equals("playla")) {
            glyphGroup = buffer[curr++];
         } else if (name.equals("playgd")) {
            hasSave = readBoolean(buffer, curr++);
            for (int i = 0; i < 7; i++) {
               textBuffer.setLength(0);

               // Length is a signed byte; values above 127 read as negative and no chars are
               // taken.
               int len = buffer[curr++];
               for (byte j = 0; j < len; j++) {
                  char c = readChar(buffer, curr);
                  curr += 2;
                  textBuffer.append(c);
               }
               labels2[i] = textBuffer.toString();
               int v1 = buffer[curr++];
               int v2 = buffer[curr++];
               int v3 = buffer[curr++];
               int v4 = buffer[curr++];
               int v5 = buffer[curr++];
               int v6 = buffer[curr++];
               int v7 = buffer[curr++];
               int v8 = buffer[curr++];
               // Big-endian long. The top byte needs no mask because its sign-extended bits are
               // shifted out; the others are masked, since byte -1 unmasked would widen to all
               // ones and overwrite the higher bytes.
               packedBoard[i] = ((long)v1 << 56) | ((long)(v2 & 0xFF) << 48) | ((long)(v3 & 0xFF) << 40) | ((long)(v4 & 0xFF) << 32) |
                     ((long)(v5 & 0xFF) << 24) | ((long)(v6 & 0xFF) << 16) | 
                     ((long)(v7 & 0xFF) << 8) | (v8 & 0xFF);
            }
            fillBoardValues();
            for (int i = 0; i < 16; i++) {
               for (int j = 0; j < 6; j++) {
                  achievements[i][j] = buffer[curr++];
               }
            }
            for (int k = 0; k < 4; k++) {
               int r = readInt(buffer, curr);
               curr += 4;
               scores[k] = r;
            }
            for (int k = 0; k < 3; k++) {
               extraBytes[k] = buffer[curr++];
            }
            int l = buffer[curr++];
            setVolume(l);
         } else if (name.equals("playgf")) {
            // hasSave comes from the playgd record, so playgd must be loaded before playgf;
            // otherwise the defaults are used.
            if (hasSave) {
               gameWon = readBoolean(buffer, curr++);
               bestScore = readInt(buffer, curr);
               curr += 4;
               // Four blocks of five bytes, each followed by its column state byte.
               for (int j = 0; j < 4; j++) {
                  for (int k = 0; k < 5; k++) {
                     dataBlocks[j][k] = buffer[curr++];
                  }
                  colStates[j] = buffer[curr++];
               }
               difficulty = buffer[curr++];
               checksumByte = buffer[curr++];
               mode2 = buffer[curr++];
            } else {
               resetSaveDefaults();
            }
         }
         rs.closeRecordStore();
      } catch(Exception e1) {
         runCommand(name);
      }
   }
}
