import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
   private static boolean running;
   private static Object lock = new Object();
   private static Graphics screenGraphics;
   protected static int screenWidth;
   protected static int screenHeight;
   private static int frameCount;
   private static int phase;
   private static int[] slotValues2 = new int[21];
   private static int selectedIndex = -1;
   private static int hoverIndex = -1;
   private static int difficulty3 = 3;
   private static int boardCols = 3;
   private static int cursorY;
   private static long timerStart;
   private static int pendingCount;
   private static int clipWidth;
   private static int clipHeight;
   private static int difficulty;
   private static int mode;
   private static int hardLevel;
   private static Thread[] workers;
   static int tick;
   private static byte[][] entityData;
   private static byte[][] dataBlocks;
   private static int extraScore;
   private static int pauseLength;
   private static int highlightIndex;
   private static boolean gameOver2;
   private static int cursorFrame;
   private static int bounceTimer;
   private static boolean finished2;
   private static int animStep;
   private static byte[][] levelData2;
   private static byte[] bufferB;
   private static byte[][] frames;
   private static byte[][][] animData;
   private static byte[][] stageData;
   private static int activeMask;
   private static int tickCount;
   private static int phaseCounter;
   private static int targetPos;
   private static int pageSize;
   private static int hitFrame;
   private static boolean flashDone;
   private static int animFrame2;
   private static int lastBeat;
   private static int direction;
   private static int offsetX;
   private static int tiltStep;
   private static int offsetY;
   private static int offsetX2;
   private static int bgSeed;
   private static int bonusValue;
   private static int bonusStep;
   private static boolean inAir;
   private static int jumpOffset;
   private static int baseVelocity;
   private static int balance;
   private static int defaultAngle;
   private static int bounceFactor;
   private static int altAngle;
   private static int stepCount;
   private static boolean countedStep;
   private static int dirX;
   private static int dirY;
   private static boolean hintShown;
   private static int hitFlashTime;
   private static byte[] audioData;
   private static byte[] boardCellsPrev;
   private static int[] angleVelocity;
   private static int[] anglePhase;
   private static int targetRow;
   private static int targetBeat;
   private static int targetOffset;
   private static int beatX;
   private static int beatY;
   private static int prevBeatX;
   private static int prevBeatY;
   private static boolean leftHanded;
   private static int fadeStep;
   private static int prevTarget;
   private static byte[] fillBytes;
   private static boolean invincible;
   private static int elapsedTime;
   private static boolean hardMode;
   private static byte difficultyMode;
   private static int shakeTimer;

   // Advances the pattern sequence and copies the selected frame rows into stageData.
   private static void updatePatterns(boolean randomFrame, boolean allFrames) {
      byte framesPerStep = levelData2[mode][3];
      tickCount++;
      if (randomFrame) {
         phaseCounter++;
      } else {
         phaseCounter = tickCount / framesPerStep;
      }

      // While targetPos holds the 10000 sentinel the sequence is read linearly by phaseCounter.
      // Afterwards it loops over the last pageSize entries ending at targetPos.
      int patternIndex = targetPos == 10000?phaseCounter:targetPos - pageSize + phaseCounter % pageSize;
      // In loop mode, each time phaseCounter wraps the window counts as one completed lap.
      if ((difficultyMode == 0 || hardMode) && targetPos != 10000 && phaseCounter % pageSize == 0) {
         ++animStep;
      }

      byte pattern;
      // A negative pattern byte marks the end of the linear sequence. From then on playback loops
      // over a window of at most the mode's cap, e.g. phaseCounter 50 in mode 0, difficulty 0
      // gives pageSize 38 and restarts at index 12.
      if((pattern = bufferB[patternIndex]) < 0 && targetPos == 10000) {
         finished2 = difficultyMode != 0 && !hardMode;
         if (difficultyMode == 0 || hardMode) {
            ++animStep;
         }

         pageSize = min(targetPos = phaseCounter, mode == 0?(difficulty == 0?38:(difficulty == 1?34:37)):(mode == 1?20:18));
         patternIndex = targetPos - pageSize;
         phaseCounter = 0;
         pattern = bufferB[patternIndex];
      }

      int frame = randomFrame ?randomBelow(framesPerStep):tickCount % framesPerStep;
      activeMask = 0;

      for(int slot = 0; slot < frames[0].length; ++slot) {
         // Frame rows are grouped framesPerStep per pattern, so row = frame + framesPerStep *
         // pattern. A slot value above zero sets that bit in activeMask.
         if (frames[frame + framesPerStep * pattern][slot] > 0) {
            activeMask |= 1 << frames[frame + framesPerStep * pattern][slot];
         }

         if (!allFrames) {
            for(int value = 0; value < 8; ++value) {
               stageData[frames[frame + framesPerStep * pattern][slot]][value] = animData[frame + framesPerStep * pattern][slot][value];
            }
         } else {
            // This copies rows 0..3 of the pattern in order, so a later frame overwrites an
            // earlier one that targets the same stageData row.
            for(int frameIndex = 0; frameIndex < 4; ++frameIndex) {
               for(int value = 0; value < 8; ++value) {
                  stageData[frames[frameIndex + framesPerStep * pattern][slot]][value] = animData[frameIndex + framesPerStep * pattern][slot][value];
               }
            }
         }
      }

   }

   private static void advanceRound(boolean fromPattern) {
      if (!finished2) {
         lastBeat = elapsedTime;
         if (fromPattern) {
            updatePatterns(false, false);
         }

         if (!finished2) {
            byte eventId = 0;
            if (fromPattern && (activeMask & 2) != 0) {
               animFrame2 = stageData[1][0];
               inAir = false;
               boolean bonus;
               // A bonus can fire only while balance is non-negative and not yet 1000. Setting it
               // to 1000 blocks any further bonus and stops the per-round increment.
               bonusValue = (bonus = balance >= 0 && balance != 1000 && randomBelow(100) > 50 && (difficultyMode != 0 || bounceTimer > 1))?1:stageData[1][1];
               bonusStep = bonus ? 1 : stageData[1][2];
               if (bonus) {
                  balance = 1000;
               }

               eventId = stageData[1][3];
               gameOver2 = stageData[1][4] > 0;
            } else if (!fromPattern || (activeMask & 4) != 0) {
               animFrame2 = fromPattern ?stageData[2][0]:9;
               inAir = true;
               eventId = fromPattern ?stageData[2][1]:0;
               baseVelocity = direction;
               // The jump offset is 80 against the facing direction.
               jumpOffset = (direction > 0?-40:40) << 1;
               tiltStep = -7;
            }

            if (fromPattern && balance != 1000) {
               ++balance;
            }

            if (eventId > 0) {
               // String ids are capped at 148, e.g. eventId 3 with a roll of 6 gives min(6, 8), so
               // 148.
               setEvent(lookupString(142 + min(6, eventId - 1 + randomBelow(7))));
            }

            // stepCount rises at most once while countedStep is set, only at bounceTimer multiples
            // of 5 other than 15 and 20, and never past 3.
            if (!countedStep && bounceTimer > 0 && !hardMode && difficultyMode == 0 && stepCount < 3 && (bounceTimer % 5 == 0 && bounceTimer != 15 && bounceTimer != 20 || bounceTimer == 25)) {
               ++stepCount;
               countedStep = true;
            }

            defaultAngle = tableValue(10, stepCount, 1);
            bounceFactor = tableValue(10, stepCount, 2);
            altAngle = tableValue(10, stepCount, 0);
         }
      }
   }

   private static void drawPanelBorder() {
      drawFrame(screenGraphics, 243, 56, 112);
   }

   private static void decayOffsetX() {
      if (offsetX < 0) {
         // This decays by 5 per call towards zero without overshooting.
         offsetX = min(offsetX + 5, 0);
      } else if (offsetX > 0) {
         offsetX = max(offsetX - 5, 0);
      }

   }

   // Moves cursorFrame one step towards the frame for the current direction.
   private static void stepCursorY() {
      int target = direction > 0?2:8;
      if (cursorFrame > target) {
         int next = cursorFrame - 1;
         // This moves one frame per call towards 2 or 8 and stops exactly on it.
         cursorFrame = target > next?target:next;
      } else {
         int next = cursorFrame + 1;
         cursorFrame = target < next?target:next;
      }

   }

   private static void renderHud(boolean active) {
      int spriteX = 0;
      int spriteY = 0;
      int shiftX = 0;
      int shiftY = 0;
      int fixedPosition;
      // When inactive the panel uses a fixed swing of 40, no tilt, and the position 55, 92.
      int swing = active ?direction:40;
      int tilt = active ?offsetX:0;
      fixedPosition = active && !isCurrentEventSpecial() ? 0 : 1;
      int baseX = fixedPosition != 0?55:0;
      int baseY = fixedPosition != 0?92:0;
      if (active) {
         long rotation = -105553116266496L;
         int rotationHigh = (int)(rotation >> 32);
         int rotationLow = (int)rotation;
         long rotated = addFixed(1451355349229568L, packLong(cosScaled(bgSeed, rotationHigh) - sinScaled(bgSeed, rotationLow), cosScaled(bgSeed, rotationLow) + sinScaled(bgSeed, rotationHigh)));
         if (fixedPosition == 0) {
            baseX = toTileCoord((int)(rotated >> 32));
            baseY = toTileCoord((int)rotated);
         }

         spriteX = direction < 0 ? baseX + 5 : baseX + 20;
         if (inAir && cursorFrame > 11) {
            spriteX = baseX + 13;
         }

         spriteY = baseY + 1;
         shiftX = toTileCoord(offsetX2);
         shiftY = toTileCoord(offsetY);
         if (hitFrame < 0) {
            drawSprite(screenGraphics, 238 + modIndex(getComboBonus(), 0), spriteX + shiftX, spriteY + shiftY, cursorFrame);
         }
      }

      if (active) {
         drawPanelBorder();
      }

      screenGraphics.setColor(EffectTable.colors[1]);
      fillRect(screenGraphics, 64, 101, 4, 15);
      int stepX = sinScaled(swing, 11);
      int stepY = sinScaled(tilt, 16);

      for(int pass = 0; pass < 2; ++pass) {
         int rowStep = -2;
         int colStep = -2;
         int passOffset = pass * 2;

         // colStep and rowStep run -2..2, so the five segments sit symmetrically around the base.
         // The second pass repeats them 2 px lower.
         for(int n = 4; n >= 0; --n) {
            int dx = stepX * colStep++;
            int dy = stepY * rowStep++;
            drawFrame(screenGraphics, 242, baseX + dx, baseY + passOffset + dy);
         }

         if (active) {
            if (hitFrame < 0) {
               drawTile(screenGraphics, spriteX + shiftX, spriteY + shiftY, cursorFrame);
            } else {
               spriteX = direction < 0?61:75;
               spriteY = 92;
               int dropHeight = 63;
               int dropTop = shiftY + 92;
               int dropX = spriteX + shiftX;
               int elapsed = elapsedTime - hitFrame;
               setClip(screenGraphics, 0, 0, screenWidth, 128);
               // The first 15 frames drop the sprite 63 px on a sine curve. The next 15 settle it
               // back up by up to 15 px. The clip hides anything below y 128.
               if (elapsed < 15) {
                  int dropY = dropTop + sinScaled((elapsed << 7) / 15, dropHeight);
                  drawSprite(screenGraphics, 238 + modIndex(getComboBonus(), 0), dropX, dropY, direction > 0?2:8);
                  drawTile(screenGraphics, dropX, dropY, direction > 0?2:8);
                  // flashDone makes sure sparks are spawned once per hit, not every frame.
                  if (!flashDone) {
                     flashDone = true;
                     EffectPool.spawnSparks(dropX, 128, 21);
                  }
               } else {
                  elapsed += -15;
                  drawTile(screenGraphics, dropX, dropTop + dropHeight - (elapsed > 15?15:sinScaled((elapsed << 7) / 15, 15)), direction > 0?2:8);
               }

               setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
            }
         }
      }

   }

   private static void drawTile(Graphics graphics, int x, int y, int frame) {
      drawIcons(graphics, 224, x, y, frame, false);
   }

   // Column offset of a cell relative to the rotating row, wrapped into 0..4.
   private static int wrapOffset(int column, int row, boolean ahead) {
      // With ahead set, eight ticks of rotation are added to predict where the row will be. A
      // single add or subtract of 5 is enough because the phase gives at most 5 columns, e.g.
      // column 1 at phase 3072 gives -2, which wraps to 3.
      if ((column = column - ((ahead ?anglePhase[row] + (angleVelocity[row] << 3):anglePhase[row]) >> 10)) < 0) {
         column += 5;
      }

      if (column > 4) {
         column -= 5;
      }

      return column;
   }

   private static int angleDelta(int column, int row) {
      // The result lies in -1024..4096. For example, column 0 at phase 4000 gives 1120.
      if ((column = (column << 10) - anglePhase[row]) < 0) {
         column += 5120;
      }

      if (column > 4096) {
         column -= 5120;
      }

      return column;
   }

   private static int angleHeight(int column, int row) {
      int top;
      // The top is 27 plus 20 px per wrapped column, minus the fraction of the current column
      // scaled to 20 px. For example, offset 2 with phase & 1023 = 512 gives 67 - 10 = 57.
      return (top = 27 + wrapOffset(column, row, false) * 20) - (20 * (anglePhase[row] & 1023) >> 10);
   }

   private static int targetScreenX() {
      int row = targetRow;
      int rowShift = targetBeat * 0;
      // rowShift is always zero, so this is 27 + 20 * targetRow.
      return -rowShift + 30 - 3 + (rowShift + 20) * row;
   }

   private static int targetScreenY() {
      int beat = targetBeat;
      int top;
      // The bob is frozen while shakeTimer runs.
      return (top = 97 + (beat * 0 + 9) * beat) + (cosScaled(((beat << 7) + (shakeTimer > 0 ? 0 : tick * 20)) % 511, 1) + 4);
   }

   private static void updateAngles(boolean paused) {
      if (!hintShown) {
         if (paused) {
            return;
         }

         for(int row = 0; row < 4; ++row) {
            anglePhase[row] += angleVelocity[row];
            // anglePhase stays in 1..5120, which is five columns of 1024. A phase that lands on 0
            // is stored as 5120, so phase >> 10 can be 5. The later % 5 and wrap steps absorb
            // that.
            if (anglePhase[row] >= 5120) {
               anglePhase[row] -= 5120;
            }

            if (anglePhase[row] <= 0) {
               anglePhase[row] += 5120;
            }
         }

         if (beatX < 0) {
            beatX += 4;
         }

         if (beatX > 4) {
            beatX -= 5;
         }

         int flags = computeFlags(false);
         int moveX = horizontalInput(flags);
         int moveY = verticalInput(flags);
         if (!leftHanded && (moveX != 0 || moveY != 0)) {
            dirX = moveX != 0?moveX:dirX;
            dirY = moveY != 0 && (moveY > 0 || beatY > 0)?moveY:dirY;
            prevBeatX = beatX;
            prevBeatY = beatY;
            int newRow;
            if (moveY != 0 && (newRow = beatY + moveY) < 4 && newRow >= 0) {
               int oldX = beatX;
               int oldY = beatY;
               // Adding 512 rounds the phase difference between the two rows to the nearest
               // column, so the player lands on the cell closest to where they stood.
               int shift = angleDelta(oldX, oldY) + 512 - angleDelta(oldX, oldY + moveY);
               if ((beatX = (byte)(beatX + (shift >> 10))) < 0) {
                  beatX += 5;
               }

               if (beatX > 4) {
                  beatX -= 5;
               }

               beatY += moveY;
               leftHanded = true;
               fadeStep = 0;
               int heightDiff;
               if ((heightDiff = angleHeight(oldX, oldY) - angleHeight(beatX, beatY)) < 0) {
                  dirX = 1;
               } else if (heightDiff > 0) {
                  dirX = -1;
               }
            }

            if (moveX != 0) {
               int nextOffset = wrapOffset(beatX + moveX, beatY, true);
               int currentOffset = wrapOffset(beatX, beatY, false);
               // A sideways step is taken only if the predicted offset moves the same way as the
               // input, so a step across the 4/0 seam is refused.
               if (moveX < 0 && nextOffset < currentOffset || moveX > 0 && nextOffset > currentOffset) {
                  if ((beatX = (byte)((beatX + moveX) % 5)) < 0) {
                     beatX = 4;
                  }

                  leftHanded = true;
                  fadeStep = 0;
               }
            }
         }

         // A move lasts 8 frames. While leftHanded is set, new input is ignored and the fall check
         // is skipped.
         if (leftHanded && fadeStep < 8 && ++fadeStep == 8) {
            prevBeatX = beatX;
            prevBeatY = beatY;
            leftHanded = false;
            if (beatY == 0) {
               dirY = 1;
            }
         }

         int offset = wrapOffset(beatX, beatY, false);
         boolean onPlatform;
         // This maps the on-screen offset back to the row's stored column. A null board counts as
         // solid ground.
         onPlatform = audioData == null || audioData[(offset + (anglePhase[beatY] >> 10)) % 5 + beatY * 5] != 0;
         int height;
         // Heights outside 19..97 are off the playfield, so the player falls even on a solid cell.
         if ((height = angleHeight(beatX, beatY)) < 19 || height > 97) {
            onPlatform = false;
         }

         if (!onPlatform && !invincible && !leftHanded) {
            hintShown = true;
            hitFlashTime = elapsedTime;
            setEvent(lookupString(23));
         }

         // A target also counts as reached when the player skips past it in one step, that is,
         // lands next to it coming from the opposite side.
         if (!leftHanded && !gameOver2 && (offset == targetRow || offset == targetRow + 1 && prevTarget == targetRow - 1 || offset == targetRow - 1 && prevTarget == targetRow + 1) && beatY == targetBeat) {
            if (!isCurrentEventSpecial()) {
               int scoreX = targetScreenX();
               int scoreY = targetScreenY();
               if (difficultyMode != 0 && !hardMode) {
                  ++extraScore;
               } else {
                  int level;
                  int points = (level = hardMode?hardLevel:difficulty) == 0?60:(level == 1?125:165);
                  extraScore += points;
                  EffectPool.spawnRing(scoreX, scoreY, scoreY - 52, points);
               }

               EffectPool.spawnFlash(toScreenCoord(scoreX), toScreenCoord(scoreY));
            }

            loadNextPattern(true);
         } else if (gameOver2 && elapsedTime - highlightIndex > pauseLength) {
            gameOver2 = false;
            highlightIndex = elapsedTime;
         }

         // prevTarget only records settled positions, so the pass-over check compares against
         // where the last move started.
         if (!leftHanded) {
            prevTarget = offset;
         }

      }
   }

   private static void loadNextPattern(boolean resetTimer) {
      if (!isCurrentEventSpecial() && !finished2) {
         updatePatterns(true, true);
         if (!finished2) {
            gameOver2 = false;
            // An empty pattern becomes a pause of stageData[0][0] frames and pulls in one more
            // pattern.
            if (activeMask == 0) {
               gameOver2 = true;
               pauseLength = stageData[0][0];
               setEvent(lookupString(142 + min(6, stageData[0][1] - 1 + randomBelow(7))));
               updatePatterns(true, true);
            }

            // The previous 4x5 board is saved before rows 1..4 of stageData overwrite it.
            System.arraycopy(audioData, 0, boardCellsPrev, 0, 20);
            int offset = wrapOffset(beatX, beatY, false);

            for(int row = 1; row < 5; ++row) {
               for(int column = 0; column < 5; ++column) {
                  audioData[column + 5 * (row - 1)] = stageData[row][column];
                  // Keep the cell under the player solid.
                  if (column == beatX && row - 1 == beatY && audioData != null && audioData[(offset + (anglePhase[beatY] >> 10)) % 5 + beatY * 5] == 0) {
                     audioData[column + 5 * (row - 1)] = 1;
                  }
               }

               // Column 5 of a stage row is the speed. Column 6 equal to 0 reverses it, and column
               // 7 above zero makes that row the target.
               angleVelocity[row - 1] = stageData[row][5] * (stageData[row][6] == 0?-1:1);
               if (stageData[row][7] > 0) {
                  targetRow = stageData[row][7];
                  targetBeat = (byte)(row - 1);
                  targetOffset = (byte)randomBelow(3);
               }
            }

            if (resetTimer) {
               highlightIndex = elapsedTime;
            }
         }

      }
   }
}
