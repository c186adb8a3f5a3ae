import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
   private static boolean running;
   protected static GameScreen gameCanvas;
   private static byte[] saveData;
   private static Object lock = new Object();
   private static Graphics screenGraphics;
   protected static int screenWidth;
   protected static int screenHeight;
   private static int frameCount;
   private static int phase;
   private static int[] slotValues = new int[21];
   private static int[] slotValues2 = new int[21];
   private static int selectedIndex = -1;
   private static int difficulty3 = 3;
   private static String statusText;
   private static boolean hasPending;
   private static int cursorX;
   private static int cursorY;
   private static byte[][] animData2;
   private static byte[][] fontData;
   private static int fontIndex;
   private static int animPhase;
   private static long elapsedMillis2;
   private static long startTime;
   private static int activeCount;
   private static int difficulty;
   private static int menuIndex;
   private static int mode;
   private static Thread[] threads;
   static int tick;
   private static volatile int appState;
   private static final Clock clock;
   private static int cheatDigit;
   private static int focusIndex;
   private static int bossHealth;
   private static int bossPhase;
   private static boolean canUseTools;
   private static boolean toolUsed;
   private static boolean layoutDirty;
   private static StringBuffer textBuffer;
   private static boolean boardFull;
   private static byte[] extraBytes;
   private static int[] scores;
   private static int bestScore;
   private static Image backgroundImage;
   private static byte[][] dataBlocks;
   private static byte[] colStates;
   private static int extraScore;
   private static byte[] bufferA;
   private static byte[] bufferB;
   private static byte[][] frames;
   private static byte[][][] animData;
   private static byte[][] stageData;
   private static byte[] boardCellsPrev;
   private static int[] angleVelocity;
   private static byte[] fillBytes;
   private static byte[] mapData2;
   private static int[] levelSizes;
   private static int[] frameDelays;
   private static int[] noteStartTime;
   private static int[] heights;
   private static int[] colors;
   private static byte[] noteTypes;
   private static byte[] iconBytes;
   private static byte[] noteTiers;
   private static int[] offsetsX;
   private static int[] ballXs;
   private static int[] angles2;
   private static int[] ballTimers;
   private static byte[] ballSizes;
   private static byte[] ballRadii;
   private static byte[] ballFlags;
   private static byte angularDirection;
   private static boolean bonusActive;
   private static boolean reloading;
   private static int[] bubbleYs;
   private static int[] stageY;
   private static int[] bubbleXs;
   private static int[] bubbleTops;
   private static int[] stageFlags;
   private static byte[] bubbleSizes;
   private static byte[] bubbleColors;
   private static boolean[] revealed;
   private static boolean[] bubbleFlags;
   private static byte[][] achievements;
   private static int[] offsetList;
   private static int bubbleCount;
   private static Clock audio;
   private static boolean hardMode;
   private static boolean finished;
   private static boolean gameOver;
   private static int[] rankCounts;
   private static int[] rankScores;
   private static int bonusBase;
   private static byte difficultyMode;
   private static StringBuffer labelBuffer;
   private static int menuOffset;
   private static byte[][] entityData;
   private static int shakeTimer;

   /**
    * Appends to textBuffer without clearing it, so the caller decides what comes before. With
    * listAll false, index counts only rows that have an entry, and the first match returns at
    * once; an index past the last entry returns the buffer unchanged. With listAll true, only
    * entries whose achievements cell is still 0 are appended.
    */
   private static String buildOptionText(int index, boolean listAll) {
      int count = 0;

      for(int row = 0; row < 16; ++row) {
         int column;
         // The table column is 15 + difficulty*4 + mode, e.g. difficulty 1 in mode 2 reads column
         // 21; a negative value means the row has no entry for that column.
         if((column = tableValue(11, row, 15 + (difficulty << 2) + mode)) >= 0 && (!listAll || achievements[row][column] == 0)) {
            if(listAll || index == count) {
               labelBuffer.setLength(0);
               labelBuffer.append(lookupString(155));
               labelBuffer.append(" ");
               labelBuffer.append(lookupString(row + 161));
               // The first listed entry gets two '|' marks and each later one a single mark, so
               // two entries give "|| - A| - B"; a single entry picked by index also gets two.
               if(count == 0 || !listAll) {
                  textBuffer.append('|');
               }

               textBuffer.append('|');
               textBuffer.append(" - ");
               textBuffer.append(labelBuffer.toString());
               if(!listAll) {
                  return textBuffer.toString();
               }
            }

            ++count;
         }
      }

      return textBuffer.toString();
   }

   private static void releaseBuffers() {
      // The reloading flag skips one offscreen redraw and is cleared below, so it affects a single
      // call only.
      audio.reset();
      bubbleCount = 0;
      EffectPool.count = 0;
      if(!reloading) {
         drawOffscreenFrame(false);
      }

      reloading = false;
      bonusActive = true;
      shakeTimer = 0;
      gameOver = false;
      switch(mode) {
      case 0:
         bubbleYs = null;
         stageY = null;
         bubbleXs = null;
         bubbleTops = null;
         stageFlags = null;
         bubbleSizes = null;
         bubbleColors = null;
         revealed = null;
         bubbleFlags = null;
         break;
      case 1:
         boardCellsPrev = null;
         angleVelocity = null;
         break;
      case 2:
         mapData2 = null;
         levelSizes = null;
         frameDelays = null;
         heights = null;
         colors = null;
         noteTypes = null;
         iconBytes = null;
         noteTiers = null;
         offsetsX = null;
         ballXs = null;
         angles2 = null;
         ballTimers = null;
         ballSizes = null;
         ballRadii = null;
         ballFlags = null;
      }

      // Even modes, 0 and 2, also own bufferA and noteStartTime. Mode 3 has no case above and
      // drops only the shared arrays.
      if(mode % 2 == 0) {
         bufferA = null;
         noteStartTime = null;
      }

      bufferB = null;
      frames = null;
      animData = null;
      stageData = null;
      // Runs after every reference is dropped so the arrays can be reclaimed in this pass.
      System.gc();
   }

   private static boolean isActive2() {
      return activeCount != 0;
   }

   /**
    * With boardFull only row 0 counts; otherwise all four rows must be complete.
    */
   private static boolean allRowsDone() {
      if(boardFull) {
         return isRowComplete(0);
      } else {
         for(int i = 0; i < 4; ++i) {
            if(!isRowComplete(i)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A cell value of 2 counts as done; elsewhere 0 is treated as empty and 1 as marked.
    */
   private static boolean isRowComplete(int row) {
      for(int col = 0; col < 5; ++col) {
         if(dataBlocks[row][col] != 2) {
            return false;
         }
      }

      return true;
   }

   private static boolean updateBestScore() {
      // Strictly greater, so matching the stored score is not a new best and returns false.
      if(extraScore > scores[mode]) {
         scores[mode] = extraScore;
         return true;
      } else {
         return false;
      }
   }

   private static int getComboBonus() {
      // Outside hard mode there is no bonus; in hard mode it is bonusBase + 1.
      return hardMode?bonusBase + 1:0;
   }

   private static int getScore2() {
      return difficultyMode == 0 || hardMode?extraScore:0;
   }

   private static void resetGrid() {
      bestScore = 0;

      int col;
      for(int row = 0; row < 4; ++row) {
         for(col = 0; col < 5; ++col) {
            dataBlocks[row][col] = 0;
         }
      }

      for(col = 0; col < 4; ++col) {
         colStates[col] = 0;
      }

   }

   private static int findFreeCell() {
      for(int i = 0; i < 5; ++i) {
         if(dataBlocks[mode][i] == 0) {
            return tableValue(12, i, 0 + difficulty);
         }
      }

      // Returns 0 when the current row has no empty cell.
      return 0;
   }

   private static int firstEmptyIndex() {
      for(int i = 0; i < 5; ++i) {
         if(dataBlocks[mode][i] == 0) {
            return i;
         }
      }

      return -1;
   }

   private static int firstMarkedIndex() {
      for(int i = 0; i < 5; ++i) {
         if(dataBlocks[mode][i] == 1) {
            return i;
         }
      }

      return -1;
   }

   private static int firstIncompleteIndex() {
      for(int i = 0; i < 5; ++i) {
         if(dataBlocks[mode][i] != 2) {
            return i;
         }
      }

      return -1;
   }

   private static int getHintIndex() {
      // Returns -1 when difficultyMode is 0 or in hard mode. Otherwise the column is difficulty*5
      // plus the first marked cell of the current row, e.g. difficulty 2 and cell 3 read column
      // 13.
      return difficultyMode != 0 && !hardMode?tableValue(9, mode, 0 + difficulty * 5 + firstMarkedIndex()):-1;
   }

   private static boolean isUnlocked(int index) {
      // When boardFull only index 0 is unlocked, whatever extraBytes holds.
      return extraBytes[index] > 0 && !boardFull || index == 0 && boardFull;
   }

   private static boolean hasMarked() {
      for(int i = 0; i < 5; ++i) {
         if(dataBlocks[mode][i] == 1) {
            return true;
         }
      }

      return false;
   }

   private static int findMatchIndex() {
      // There are at least two players when menuIndex is 0. This relies on sortScores having
      // filled rankCounts and rankScores for that many.
      int players = menuIndex + 2;
      sortScores(players);
      boolean tied = true;

      for(int i = 0; i < players - 1; ++i) {
         if(rankCounts[i] != rankCounts[i + 1]) {
            tied = false;
         }
      }

      if(rankScores[0] == rankScores[1]) {
         tied = true;
      }

      // -1 means a tie, where every rankCounts entry is equal or the top two rankScores are equal.
      // Otherwise the result is the 1-based position of the first player whose count equals the
      // top score, or -1 if none does.
      if(tied) {
         return -1;
      } else {
         for(int i = 0; i < players; ++i) {
            if(rankCounts[i] == rankScores[0]) {
               return i + 1;
            }
         }

         return -1;
      }
   }

   private static void drawStatus() {
      EffectPool.spawnAmbient();
      EffectPool.updatePool(clock.now());
      if(canAct()) {
         EffectPool.spawnDebris(70, 10, 0);
      }

   }

   private static void drawHighlight() {
      // The slot moves before this frame's particles are spawned; the returned step is ignored
      // here.
      advanceTurn();
      EffectPool.spawnAmbient();
      EffectPool.updatePool(clock.now());
      if(cheatDigit != 42) {
         if(canAct()) {
            EffectPool.spawnDebris(70, 10, 0);
         }
      } else {
         for(int i = 0; i < 4; ++i) {
            // A complete row i fires only while menuOffset lies strictly within 10 of i*333, e.g.
            // row 2 from 657 to 675.
            if(isRowComplete(i) && menuOffset > i * 333 - 10 && menuOffset < i * 333 + 10) {
               EffectPool.spawnDebris(70, 10, i);
            }
         }
      }

   }

   private static int advanceTurn() {
      int step;
      if((step = dirX(pollKeyMask() | computeFlags(false))) != 0) {
         int limit = getSlotLimit();
         int slot;
         // stepping back from the first slot wraps to the last one
         if((slot = (getSlotValue() + step) % limit) < 0) {
            slot = limit - 1;
         }

         setSlotValue(slot);
         clearHeldKeys();
         // The elapsed timer restarts on every slot change; a step of 0 leaves slot, keys and
         // timer untouched.
         elapsedMillis2 = 0L;
      }

      return step;
   }

   private static boolean canAct() {
      int digit;
      // True when cheatDigit is 80, or when boardFull and row 3 is complete. Otherwise it is true
      // only when not finished, not in hard mode, the current mode's row is complete, no bubbles
      // remain, and cheatDigit is neither 178 nor 42.
      if((digit = cheatDigit) != 80 && (finished || hardMode || !isRowComplete(mode) || bubbleCount != 0 || digit == 178 || digit == 42) && (!boardFull || !isRowComplete(3))) {
         return false;
      }

      return true;
   }

   private static boolean isSpecialLevel(int level) {
      boolean special = false;
      if(level > 3 && mode == 1) {
         special = true;
      }

      return special;
   }

   private static boolean canInteract() {
      return !boardFull || hardMode || mode == 0;
   }

   private static String formatTime(int millis) {
      labelBuffer.setLength(0);
      String separator = lookupString(149);
      // Anything under one second prints as zero minutes and zero seconds.
      if(millis < 1000) {
         String zeros = "00";
         labelBuffer.append(zeros);
         labelBuffer.append(separator);
         labelBuffer.append(zeros);
         return labelBuffer.toString();
      } else {
         int seconds = millis / 1000;
         int minutes;
         int rest;
         if((minutes = seconds / 60) == 0) {
            rest = seconds;
         } else {
            // When minutes is at least 1, minutes*60 is above the leftover seconds, so this equals
            // seconds minus minutes*60. For example, 125000 ms gives 125 s and 2 minutes, and 125
            // % 120 = 5 prints "02", separator, "05". Minutes of 100 or more print three digits.
            rest = seconds % (minutes * 60);
         }

         if(minutes < 10) {
            labelBuffer.append(0);
         }

         labelBuffer.append(minutes);
         labelBuffer.append(separator);
         if(rest < 10) {
            labelBuffer.append(0);
         }

         labelBuffer.append(rest);
         return labelBuffer.toString();
      }
   }

   /**
    * -1 marks an unused slot; drawIcons fills at most six of the 29.
    */
   private static void resetSlots() {
      for(int i = 0; i < 29; ++i) {
         offsetList[i] = -1;
      }

   }

   // With halfWidth set the icon positions are only stored in offsetList, otherwise the icons are drawn.
   private static void drawIcons(Graphics g, int x, int y, int index, int frame, boolean halfWidth) {
      int bonus = getComboBonus();
      int offset0 = frameOffset(bonus, 0);
      int offset5 = frameOffset(bonus, 5);
      int offset1 = frameOffset(bonus, 1);
      if(halfWidth) {
         boolean isMode2 = mode == 2;
         offsetList[0] = x + offset0;
         // Mode 2 stores fixed positions rather than ones relative to x, and slot 2 keeps its old
         // value when cellIndex is negative. Mode 0 fills slots 0 to 2, modes 2 and 3 also fill
         // slot 3, and mode 1 fills slots 0 to 5.
         offsetList[1] = isMode2?200 + (iconFrame(bonus) << 2) + offset1:x + 10 + offset1;
         int cell = cellIndex(bonus);
         if(!isMode2) {
            offsetList[2] = x + 4 + offset5;
         } else if(cell >= 0) {
            offsetList[2] = 208 + cell * 6 + offset5;
         }

         if(isMode2) {
            offsetList[3] = 220 + offset0;
         } else {
            if(mode == 3) {
               offsetList[3] = 238 + offset0;
               return;
            }

            if(mode == 1) {
               offsetList[3] = offset0 + 182;
               offsetList[4] = offset5 + 186;
               offsetList[5] = offset1 + 192;
               return;
            }
         }

      } else {
         drawSprite(g, x + offset0, y, index, frame);
         drawSprite(g, x + 4 + offset5, y, index, frame);
         drawSprite(g, x + 10 + offset1, y, index, frame);
      }
   }

   static void drawStarfield(EffectPool e) {
      Graphics g = screenGraphics;
      int life = e.life;
      // Reseeding from e.value redraws the same 50 sparks every frame, moved only by the ratio.
      // The ratio is fixed point with 1024 as one, and it is doubled here.
      EffectPool.setSeed(e.value);
      int ratio = e.getRatio() << 1;
      int x = e.x;
      int y = e.y;

      for(int ring = 4; ring >= 0; --ring) {
         for(int spark = 9; spark >= 0; --spark) {
            int size = 2 + ((2 + EffectPool.nextRandom(2)) * (1024 - ratio) >> 10);
            int angle = 128 + EffectPool.nextRandom(256);
            int radius = 16384 + EffectPool.nextRandom(262144);
            int dx = sinScaled(angle, radius) * ratio >> 10;
            // The ratio*ratio/4 term pulls sparks further down as the effect ages, e.g. adding
            // 65536 at a doubled ratio of 512.
            int dy = (cosScaled(angle, radius) * ratio >> 10) + (ratio * ratio >> 2);
            int color = blendRgb(life, 16777215, EffectPool.nextRandom(255));
            g.setColor(color);
            fillRect(g, toTileCoord(x + dx), toTileCoord(y + dy), size, size);
         }
      }

   }

   static void drawRing(EffectPool e) {
      Graphics g = screenGraphics;
      EffectPool.setSeed(e.life);
      int ratio = e.getRatio();
      int size = clamp(4 * (1024 - ratio) >> 10, 1, 99);
      int half = size >> 1;
      g.setColor(16777215);

      for(int i = 4; i >= 0; --i) {
         // Five points 43 angle units apart, starting at 171; each square is centred on its point.
         int angle = 171 + i * 43;
         int px = e.x + (sinScaled(angle, 122880) * ratio >> 10);
         int py = e.y + (cosScaled(angle, 122880) * ratio >> 10);
         fillRect(g, toTileCoord(px) - half, toTileCoord(py) - half, size, size);
      }

   }

   static void drawStripes(EffectPool e) {
      Graphics g = screenGraphics;
      EffectPool.setSeed(e.value);
      int count = 2 + EffectPool.nextRandom(e.life);
      int drift = EffectPool.nextRandom(32);
      // Each stripe enters 16 pixels beyond one side, chosen at random, and leaves 16 pixels past
      // the other.
      int startX = EffectPool.nextRandom(100) < 50?-16:screenWidth + 16;
      int endX = startX < 0?screenWidth + 16:-16;
      int ratio = e.getRatio();
      g.setColor(6012091);
      // Always 1, so halfWing is 0.
      int wing = clamp(1, 1, 2);
      int halfWing = wing >> 1;
      int beat = tick >> 1;

      for(int i = count - 1; i >= 0; --i) {
         int travelX = (startX - endX) * ratio >> 10;
         int travelY = (33 - drift) * ratio >> 10;
         // px runs from startX at ratio 0 to endX at ratio 1024. For example, with startX -16,
         // endX 192 and ratio 512, travelX is -104 and px is 88 before jitter.
         int px = startX - travelX + EffectPool.nextRandom(16);
         int py = 33 - travelY + EffectPool.nextRandom(16);
         // wing frame cycles with the tick unless the screen shakes or isActive() holds
         switch(shakeTimer <= 0 && !isActive()?(beat + i) & 3:1) {
         case 0:
            drawHLine(g, px - wing, py, px + wing);
            break;
         case 1:
            drawHLine(g, px - wing, py + 1, px - 1);
            drawHLine(g, px + 1, py + 1, px + wing);
            drawHLine(g, px - halfWing, py, px + halfWing);
            break;
         case 2:
            drawHLine(g, px - wing, py, px + wing);
            break;
         case 3:
            drawHLine(g, px - wing, py - 1, px - 1);
            drawHLine(g, px + 1, py - 1, px + wing);
            drawHLine(g, px - halfWing, py, px + halfWing);
         }
      }

   }

   static void drawDisc(EffectPool e) {
      if(shakeTimer <= 0 && !isActive()) {
         Graphics g = screenGraphics;
         int life = e.life;
         int ratio = e.getRatio();
         int x = toTileCoord(e.x);
         int y = toTileCoord(e.y);
         saveClip(g);
         setClip(g, 0, 96, screenWidth, 52);

         for(int i = 1; i >= 0; --i) {
            // Ring 0 uses the full life as its radius and ring 1 uses half. A life below 2 makes
            // ring 1's divisor zero and throws ArithmeticException.
            int radius = life / (i + 1) * ratio >> 10;
            int color = blendRgb(13694461, 3590381, clamp((radius << 8) / (life / (i + 1)), 0, 255));
            g.setColor(color);
            // Each ring is four times as wide as tall and is clipped to the band from y 96 to 147.
            g.drawArc(x - (radius << 1), y - (radius >> 1), radius << 2, radius, 0, 360);
         }

         restoreClip(g);
      }

   }

   static void drawBars(EffectPool e) {
      if(shakeTimer <= 0 && !isActive()) {
         Graphics g = screenGraphics;
         int life = e.life;
         saveClip(g);
         setClip(g, 0, 96, screenWidth, 52);
         EffectPool.setSeed(e.value);
         int ratio = e.getRatio();
         g.setColor(16777215);

         for(int i = life - 1; i >= 0; --i) {
            int px = EffectPool.nextRandom(screenWidth);
            int py = 96 + EffectPool.nextRandom(52);
            // marks grow toward the bottom of the clipped band and shrink with the ratio
            int half = (1 + (4 * (127 + (((py - 96) << 8) / 52 >> 1)) >> 8)) * (1024 - ratio) >> 10;
            // At ratio 0 the half length is 2 on row 96 and 4 on row 147; at ratio 512 these
            // become 1 and 2.
            drawHLine(g, px - half, py, px + half);
            g.drawLine(px, py - (half >> 1), px, py + (half >> 1));
         }

         restoreClip(g);
      }

   }

   static void drawRipple(EffectPool e) {
      Graphics g;
      saveClip(g = screenGraphics);
      setClip(g, 0, 96, screenWidth, 52);
      int angle = e.getWeight() >> 2;

      // Drawn from the largest radius down, so each smaller ellipse lands on top. The radii are
      // life, 3/4 life and life/2, scaled by the sine of weight/4.
      for(int i = 2; i >= 0; --i) {
         int radius = sinScaled(angle, i == 0?e.life >> 1:i == 1?e.life * 3 >> 2:e.life);
         int color = i == 0?16777215:i == 1?13627381:11004919;
         g.setColor(color);
         fillEllipse(g, e.x - (radius << 1), e.y - (radius >> 1), radius << 2, radius);
      }

      restoreClip(g);
   }

   static void drawGlow(EffectPool e) {
      Graphics g = screenGraphics;
      int weight;
      if((weight = e.getWeight()) < 1300) {
         int scaled = weight << 7;
         // For example, weight 650 gives angles 128, 170 and 256. The arcs appear only while
         // weight is under 1300 and are clipped to rows above e.y.
         int angle1 = scaled / 650;
         int angle2 = scaled / 487;
         int angle3 = scaled / 325;
         int width = e.life + 7;
         int height1 = sinScaled(angle1, 3 * screenHeight / 11);
         int height2 = sinScaled(angle2, screenHeight / 5);
         int height3 = sinScaled(angle3, screenHeight >> 2);
         setClip(g, 0, 0, screenWidth, e.y);
         g.setColor(11004919);
         int arcWidth1 = width - sinScaled(angle1, width / 5);
         fillArc(g, e.x - (arcWidth1 >> 1), e.y + 8 - height1, arcWidth1, height1, 0, 360);
         g.setColor(13627381);
         int arcWidth2 = width - sinScaled(angle1, width >> 1);
         fillArc(g, e.x - (arcWidth2 >> 1), e.y + 8 - height2, arcWidth2, height2, 0, 360);
         g.setColor(16777215);
         int arcWidth3 = width - sinScaled(angle1, width * 3 >> 2);
         fillArc(g, e.x - (arcWidth3 >> 1), e.y + 8 - height3, arcWidth3, height3, 0, 360);
         setClip(g, 0, 0, screenWidth, screenHeight);
      }

      int ratio = e.getRatio() << 1;

      for(int ring = 4; ring >= 0; --ring) {
         for(int spark = 9; spark >= 0; --spark) {
            int size = 1 + ((2 + EffectPool.nextRandom(2)) * (1024 - ratio) >> 10);
            int angle = 128 + EffectPool.nextRandom(256);
            int radius = 262144 + EffectPool.nextRandom(262144);
            int dx = sinScaled(angle, radius) * (ratio + 30) >> 10;
            int dy = (cosScaled(angle, radius) * (ratio + 30) >> 10) + (ratio * ratio >> 2);
            // Random values are drawn for every spark even when none is painted, so the stream
            // advances the same way at any weight.
            if(weight > 100) {
               fillRect(g, e.x + toTileCoord(dx), e.y - 8 + toTileCoord(dy), size, size);
            }
         }
      }

   }

   static void drawFlash(EffectPool e) {
      Graphics g = screenGraphics;
      int count = e.life >> 1;
      EffectPool.setSeed(e.x + e.value);
      int ratio;
      // The burst shows only while getRatio() is under 512, since it is doubled here.
      if((ratio = e.getRatio() << 1) < 1024) {
         int radius = 262144;
         int size = 1 + (4 * (1024 - ratio) >> 10);
         // Colour is chosen by e.angle. A negative value gives one fixed colour, 2000 gives 0, and
         // 0 or any other value indexes one of the two palettes by e.value.
         int color = e.angle < 0?16742400:e.angle == 0?EffectTable.palette[e.value]:e.angle == 2000?0:EffectTable.altPalette[e.value];
         g.setColor(color);

         for(int i = count - 1; i >= 0; --i) {
            int angle;
            int dx = sinScaled(angle = EffectPool.nextRandom(512), radius) * ratio >> 10;
            int dy = cosScaled(angle, radius) * ratio >> 10;
            // Sparks at tile row 17 or above are not drawn.
            if(toTileCoord(e.y + dy) > 17) {
               fillRect(g, toTileCoord(e.x + dx), toTileCoord(e.y + dy), size, size);
            }
         }
      }

      if(e.angle >= 0) {
         int sparkRatio = e.getRatio();
         // This seed is separate from the burst's, so the second spark set keeps its own fixed
         // pattern.
         EffectPool.setSeed(e.value * 11);

         for(int i = e.life - 1; i >= 0; --i) {
            int size = 1 + ((2 + EffectPool.nextRandom(2)) * (1024 - sparkRatio) >> 10);
            int angle = 128 + EffectPool.nextRandom(256);
            int radius = 4096 + EffectPool.nextRandom(262144);
            int dx = sinScaled(angle, radius) * sparkRatio >> 10;
            int dy = (cosScaled(angle, radius) * sparkRatio >> 10) + (sparkRatio * sparkRatio >> 2);
            int color = e.angle == 0?EffectTable.palette[e.value]:blendRgb(13694461, 3590381, EffectPool.nextRandom(255));
            g.setColor(color);
            fillRect(g, toTileCoord(e.x + dx), toTileCoord(e.y + dy), size, size);
         }
      }

   }
}
