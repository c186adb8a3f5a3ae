import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * AppTHQplay - MIDlet control class. Handles the game logic and the in-game graphics.
 */
public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
  static private boolean running;

  static protected GameScreen gameCanvas;
  private static Object lock = new Object();
  private static Graphics screenGraphics;
  protected static int screenWidth, screenHeight;

  private static int frameCount;

  private static int phase;
  private static int[] slotValues2 = new int[21];
  private static int selectedIndex = -1;
  private static int hoverIndex = -1;
  private static int difficulty3 = 3;
  private static int boardCols = 3;
  private final static int angleTable[] = new int[256 + 95];

  private static int cursorX;
  private static int cursorY;
  private static long elapsedMillis2;
  private static long timerStart;

  private static long startTime;

  private static int fontSize;

  private static int historyIndex;
  private static int currentValue;
  private static int difficulty;

  private static int mode;

  private static int hardLevel;

  static int tick;

  private static byte[][] entityData;
  private static Clock clock;
  private static int[] angles;

  private static boolean hasFocus;
  private static int[] beatTimes;
  private static byte[][] dataBlocks;

  private static int extraScore;

  private static String currentEvent;

  private static int pauseLength;
  private static int highlightIndex;
  private static boolean dying;
  private static boolean gameOver2;

  private static byte[] bufferA;

  private static int comboCount;

  private static byte[] bufferB;

  private static byte[][] stageData;

  private static int dirX;

  private static int dirY;

  private static boolean flashShown;

  private static boolean hintShown;

  private static int hitFlashTime;

  private static byte[] audioData;

  private static byte[] boardCellsPrev;

  private static int[] anglePhase;

  private static int targetBeat;

  private static int targetOffset;

  private static int beatX;

  private static int beatY;

  private static int prevBeatX;

  private static int prevBeatY;

  private static boolean leftHanded;

  private static int fadeStep;

  private static boolean trackReset;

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

  private static int lastAngle;

  private static int lastRing;

  private static int angularVelocity;

  private static byte angularDirection;

  private static int lastHitRing;

  private static int centerX;

  private static int pendingRounds;
  private static boolean roundStarted;

  private static boolean invincible;

  private static int elapsedTime;

  private static boolean hardMode;

  private static int currentLevel;

  private static byte difficultyMode;

  private static int shakeTimer;

  private static void drawBeatMeter(boolean flag) {
    boolean flag1 = elapsedTime - highlightIndex < 10 && flag;
    int i = trackReset ? 3 : 4;
    // Evaluates to true when flag is false or the highlight window is open, so every cell is drawn
    // then; otherwise only cells whose audioData entry is non-zero.
    boolean flag3 = flag && !flag1 ? false : true;
    for (int l = 3; l >= 0; l--) {
      setClip(screenGraphics, 22, 0, 87, screenHeight);
      for (int k1 = i; k1 >= 0; k1--) {
        if (flag3 || audioData == null || audioData[(k1 + (anglePhase[l] >> 10)) % 5 + l * 5] != 0) {
          boolean flag4 = flag1;
          int l1 = l;
          int i2 = k1;
          int j3 = 26 + i2 * 20;
          int k3 = 101 + l1 * 9;
          // The high bits of anglePhase pick which of the 5 cells a column shows, and the low 10
          // bits scroll it left by up to 20 px; a fraction of 512 shifts it 10 px.
          int l4 = j3 - (20 * (anglePhase[l1] & 0x3ff) >> 10);
          int l2 = blendRgb(14275840, 16512768, 128);
          int k2 = blendRgb(0, 15394304, 128);
          int i4 = (i2 + (anglePhase[l1] >> 10)) % 5;
          // A cell counts as changed only inside the 10-tick highlight window and only when a
          // boardCellsPrev snapshot exists.
          boolean flag7 = flag4 && boardCellsPrev != null && audioData[i4 + l1 * 5] != boardCellsPrev[i4 + l1 * 5];
          if (!flag4 || flag7 || audioData[i4 + l1 * 5] != 0) {
            int j5 = 0;
            if (l4 < 26 || l4 > 86 || flag7) {
              if (flag7) {
                // Cross-fades a changed cell over 10 ticks, fading in when its new value is
                // non-zero and out when it is zero.
                int l5 = sinScaled((elapsedTime - highlightIndex << 7) / 10, 255);
                j5 = audioData[i4 + l1 * 5] != 0 ? 255 - l5 : l5;
              } else {
                if (l4 < 26) {
                  // Cells fade over 18 px past the 26..86 band; l4 = 17 gives (9 << 8) / 18 = 128,
                  // about half strength, and the clamp caps the result at 255.
                  j5 = (26 - l4 << 8) / 18;
                }
                if (l4 > 86) {
                  j5 = (l4 - 86 << 8) / 18;
                }
                j5 = clamp(j5, 0, 255);
              }
              int i5 = blendRgb(13627381, 2667992, l1 * 80);
              l2 = blendRgb(l2, i5, j5);
              k2 = blendRgb(k2, i5, j5);
              k3 += j5 * 4 >> 8;
            }
            Graphics graphics = screenGraphics;
            int j1 = l2;
            graphics.setColor(j1);
            int j4 = j5 * 18 >> 8;
            int i6 = 18 - j4;
            int j6 = 7 - 0;
            int k6 = l4 + (j4 >> 1);
            int l6 = k3 + (0 >> 1);
            // The vertical bob only runs while shakeTimer is not positive and isActive() is false;
            // otherwise every row stays still.
            int k5 = cosScaled(((l1 << 7) + (shakeTimer <= 0 && !isActive() ? tick * 20 : 0)) % 511, 1);
            l6 += k5;
            fillRect(screenGraphics, k6, l6, i6, j6);
            graphics = screenGraphics;
            j1 = k2;
            graphics.setColor(j1);
            fillRect(screenGraphics, k6, l6 + j6 - 1, i6, (j6 + 0 >> 3) + 1);
          }
        }
      }
    }

    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
    drawDots(26, 22);
    drawDots(104, 108);
    int k = 101 + (9 * beatY) + 2;
    int i1 = angleHeight(beatX, beatY);
    int l1 = 101 + (9 * prevBeatY) + 2;
    int k7 = angleHeight(prevBeatX, prevBeatY);
    // Each fadeStep moves the hop 128/1024 of the way: fadeStep 0 puts the figure on the previous
    // beat, and fadeStep 8 puts it on the current one.
    int i8 = 1024 - (fadeStep << 7);
    // position between the previous and the current beat
    int x = i1 - ((i1 - k7) * i8 >> 10);
    int j8 = k - ((k - l1) * i8 >> 10);
    int arc = i8;
    // Folds the progress into a triangle that peaks at 511, so the hop rises and then falls.
    if (i8 > 511) {
      arc = 1023 - arc;
    }
    // The hop height is arc² · 8 >> 18; at arc = 511 that is 2088968 >> 18 = 7 px.
    int y = j8 - (arc * arc << 3 >> 18)
        + cosScaled(((beatY << 7) + (shakeTimer <= 0 && !isActive() ? tick * 20 : 0)) % 511, 1);
    for (int i9 = 3; i9 >= 0; i9--) {
      if (!flag) {
        continue;
      }
      if (targetBeat == 3 - i9 && !gameOver2 && (currentEvent == null || !currentEvent.equals(getString(24)))) {
        Graphics graphics4 = screenGraphics;
        int j2 = targetScreenX();
        int l3 = targetScreenY() - 3;

        int l8 = targetOffset;
        int i3 = elapsedTime - highlightIndex;
        // For the first 16 ticks after a highlight, the target sprite is revealed through a clip
        // strip whose height grows with sinScaled.
        if (i3 < 16) {
          int k5 = 15;
          int k2 = sinScaled(i3 << 3, k5);
          setClip(graphics4, 0, l3 + 7 - k2, screenWidth, k2);
          drawSprite(graphics4, 274, j2, l3, l8);
          setClip(graphics4, 0, 0, screenWidth, screenHeight);
        } else {
          drawSprite(graphics4, 274, j2, l3, l8);
        }
      }
      if (beatY != i9) {
        continue;
      }
      if (!hintShown) {
        Graphics graphics5 = screenGraphics;
        int j1 = 9539970;
        graphics5.setColor(j1);
        // The shadow narrows as the hop rises: 16 px wide at arc 0 and 8 px wide at arc 512.
        int j2 = 8 + (8 * (512 - arc) >> 9);
        fillOval(screenGraphics, x + 0 + 7 - (j2 >> 1), (y - (j2 >> 3)) + (1 + (arc * 5 >> 9)), j2, j2 >> 2);
      }
      if (hitFlashTime < 0) {
        int l5;
        if (leftHanded) {
          l5 = (dirX > 0 ? 0 : 4) + (dirY > 0 ? 7 : 5);
          if (fadeStep < 3) {
            l5--;
          }
        } else {
          l5 = (dirY > 0 ? 2 : 0) + (shakeTimer <= 0 && !isActive() ? tick >> 3 : 0) % 2;
        }
        drawIcon(screenGraphics, x + 7, y - 24, l5, false);
        continue;
      }
      Graphics graphics6 = screenGraphics;
      int l7 = y;
      int l6 = x + 7;
      Graphics g = graphics6;
      int k8 = hitFlashTime;
      int j9 = elapsedTime - k8;
      // Clipping at y + 3 hides any part of the icon that drops below the figure's baseline.
      setClip(g, 0, 0, screenWidth, l7 + 3);
      if (j9 < 20) {
        drawIcon(g, l6, (l7 + 3 - 12) + sinScaled((j9 << 7) / 20, 24), dirX <= 0 ? 0 : 1, true);
        // flashShown makes the sparks spawn only once; they cannot spawn again until the flag is
        // cleared.
        if (!flashShown) {
          flashShown = true;
          EffectPool.spawnSparks(l6, l7 + 3, 29);
        }
      } else {
        j9 -= 20;
        l7 += 24 - (j9 <= 20 ? sinScaled((j9 << 7) / 20, 7) : 7);
        // An icon landing over x 19..33 or 97..111 is moved out to 15 or 115.
        if (l6 > 18 && l6 < 34) {
          l6 = 15;
        } else if (l6 > 96 && l6 < 112) {
          l6 = 115;
        }
        drawIcon(g, l6, l7, 2, false);
      }
      setClip(g, 0, 0, screenWidth, screenHeight);
    }
  }

  private static void drawDots(int i, int j) {
    // The x step per dot, in 1/1024 units; the 5 dots run from i at step 0 to j at step 4.
    int k = (i - j << 10) / 4;
    int k1 = 0;
    int l1 = 0;
    int wave = shakeTimer <= 0 && !isActive() ? tick * 20 : 0;
    for (int l2 = 4; l2 >= 0; l2--) {
      int step = 4 - l2;
      int i2 = 5 + step * 1;
      int prevX = k1;
      int prevY = l1;
      k1 = i - (k * step >> 10);
      // Arithmetic shift rounds down, so the y offset is 10 px at step 1 and 38 px at step 4.
      l1 = 97 - (step * -9728 >> 10) + cosScaled(((step + 1 << 7) + wave) % 511, 1);
      // k1 starts at 0, so no connecting line is drawn before the first dot.
      if (prevX != 0) {
        Graphics graphics = screenGraphics;
        int color = 0;
        graphics.setColor(color);
        drawLine(screenGraphics, k1, l1, prevX, prevY);
      }
      Graphics graphics1 = screenGraphics;
      int c1 = blendRgb(0, 16711680, 200 + step * 10);
      graphics1.setColor(c1);
      int half = i2 >> 1;
      fillOval(screenGraphics, k1 - half, l1 - half, i2, i2);
      graphics1 = screenGraphics;
      c1 = blendRgb(16777215, 16711680, 170 + step * 15);
      graphics1.setColor(c1);
      int i1 = i2 - i2 / 3;
      int j1 = i1 >> 1;
      fillRect(screenGraphics, k1 - j1, l1 - j1, i1, i1);
    }
  }

  private static void drawIcon(Graphics g, int i, int j, int k, boolean flag) {
    drawIcons(g, flag ? 182 : 168, i, j, k, false);
  }

  private static void resetTrack() {
    // The track is only reset in mode 1; in other modes the call does nothing.
    if (mode == 1) {
      trackReset = true;
      for (int i = 0; i < 4; i++) {
        anglePhase[i] = 0;
      }
    }
  }

  private static void updateAngle(int i) {
    long l = packLong(ballXs[i], 940032);
    // The target x moves linearly across 288768..497664, the same range updateGame clamps ballXs
    // to, because 208896 is the width of that range.
    long l1 = packLong(153600 + fixedMul(479232, fixedDiv(ballXs[i] - 288768, 208896)), ballFlags[i] != 0 ? 565248 : 706560);
    offsetsX[i] = getAngle(subtractFixed(l, l1));
    centerX = offsetsX[i];
  }

  private static void updateGame(boolean flag) {
    // pendingRounds drops only once per round; nextRound or the game-over path clears roundStarted
    // again.
    if (!roundStarted) {
      roundStarted = true;
      pendingRounds--;
    }
    if (!flag) {
      for (int i = 1; i >= 0; i--) {
        if (ballRadii[i] > 0) {
          if (i == lastRing && elapsedTime - lastHitRing < 10) {
            angles2[i] = 182 - sinScaled((elapsedTime - lastHitRing << 7) / 10, 29);
          } else if (ballTimers[i] < 0) {
            // At either bound, velocity is zeroed and the direction flips; the clamp then keeps
            // the ball inside the range.
            angularVelocity += 4096 * (16384 - velocityDrag(angularVelocity)) / 16384 * angularDirection;
            ballXs[i] += angularVelocity;
            if (ballXs[i] > 497664) {
              angularVelocity = 0;
              angularDirection = -1;
            } else if (ballXs[i] < 288768) {
              angularVelocity = 0;
              angularDirection = 1;
            }
            ballXs[i] = clamp(ballXs[i], 288768, 497664);
            lastAngle = ballXs[i];
            updateAngle(i);
          } else {
            int j = elapsedTime - ballTimers[i];
            long l = packLong(ballXs[i], toScreenCoord(angles2[i]));
            int k = 256 - offsetsX[i];
            int k1 = 0x14000;
            long l1 = addFixed(l, packLong(cosScaled(k, k1), -sinScaled(k, k1)));
            ballXs[i] = (int) (l1 >> 32);
            angles2[i] = toTileCoord((int) l1);
            j = (j << 7) / 8;
            ballRadii[i] = (byte) max(0, 22 - sinScaled(j, 15));
            ballSizes[i] = ballFlags[i] != 0 ? (byte) (22 - sinScaled(j, 29)) : ballRadii[i];
            if (ballFlags[i] == 0 && angles2[i] <= 80) {
              ballRadii[i] = 0;
            }
            // max(0, 7) is 7, so a ball whose radius shrinks to 7 or less is removed.
            if (ballRadii[i] <= max(0, 7)) {
              ballRadii[i] = 0;
            }
          }
        }
      }

    }
    // Resetting the seed every frame gives each note the same random divisors each time, so its
    // wobble stays smooth; the order of the nextRandom calls must not change.
    EffectPool.setSeed(555);
    for (int j1 = 8; j1 >= 0; j1--) {
      if (noteStartTime[j1] < 0) {
        continue;
      }
      int i2 = elapsedTime - noteStartTime[j1];
      // A note becomes type 1 once it is 5 ticks past heights, and type 2 once it is 10 ticks past
      // heights + colors.
      if (i2 - heights[j1] - 10 > colors[j1]) {
        noteTypes[j1] = 2;
      } else if (i2 - 5 > heights[j1]) {
        noteTypes[j1] = 1;
      }
      i2 <<= 7;
      int l4 = sinScaled(i2 / (3 + EffectPool.nextRandom(4)), 1);
      int i5 = sinScaled(i2 / (3 + EffectPool.nextRandom(8)), 1);
      // Column centre: iconBytes 1 gives 25, and iconBytes 2 gives 51.
      levelSizes[j1] = (12 + (26 * (iconBytes[j1] - 1) + 13)) + l4;
      if (!isNoteReady(j1)) {
        continue;
      }
      frameDelays[j1] = (noteTypes[j1] <= 0 ? 115 : 92) - noteTiers[j1] + i5;
    }

    boolean flag3 = elapsedTime - lastHitRing > 10;
    if (gameOver2) {
      boolean flag2 = true;
      for (int k2 = 8; k2 >= 0; k2--) {
        if (noteStartTime[k2] >= 0) {
          flag2 = false;
        }
      }

      // A free slot has noteStartTime < 0; the game-over state ends only after every slot is free.
      if (flag2) {
        gameOver2 = false;
        pauseLength = stageData[0][0];
        // min caps the string index at 148.
        setEvent(getString(142 + min(6, stageData[0][1] - 1 + randomBelow(7))));
        roundStarted = false;
        highlightIndex = elapsedTime;
      }
    }
    for (int l2 = 1; l2 >= 0; l2--) {
      if (ballRadii[l2] <= 0) {
        continue;
      }
      for (int j3 = 8; j3 >= 0; j3--) {
        if (ballTimers[l2] > 0) {
          int j4 = ballRadii[l2] / 3;
          int i5 = j4 >> 1;
          if (!isNoteReady(j3)) {
            continue;
          }
          int j5 = angles2[l2];
          boolean hit = false;
          int j6 = toTileCoord(ballXs[l2]) - (ballRadii[l2] >> 1) + i5;
          // Three points across the ball's width are tested, and the first hit makes the rest skip
          // the distance check.
          for (int i7 = 2; i7 >= 0; i7--) {
            int k6 = j6 + j4 * (2 - i7);
            if (!hit) {
              int i9 = frameDelays[j3];
              int l8 = noteTiers[j3];
              int j8 = noteTypes[j3];
              int i4 = l8 >> 1;
              // A note within half its tier of y 115 is treated as type 0 for matching.
              if (j8 > 0 && i9 < 115 + i4 && i9 > 115 - i4) {
                j8 = 0;
              }
              if (ballFlags[l2] == j8) {
                int k5 = k6 - levelSizes[j3] << 12;
                int l7 = j5 - i9 << 12;
                int i6 = i5 + l8 << 12;
                // Digit-by-digit integer square root; it starts at bit 2^42, so the squared value
                // must stay below about 2^44.
                long rest = (long) (fixedMul(k5, k5) + fixedMul(l7, l7)) << 12;
                // integer square root of the squared distance
                long root = 0L;
                for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
                  long trial = root + bit;
                  root >>= 1;
                  if (trial <= rest) {
                    rest -= trial;
                    root += bit;
                  }
                }
                hit = (int) root <= i6;
              }
            }
          }

          if (hit) {
            EffectPool.spawn(toScreenCoord(levelSizes[j3]), toScreenCoord(frameDelays[j3]), 10, mapData2[j3] % EffectTable.difficulty.length, 0);
            // Above a combo of 3, hitting a note of another level kills the player; invincibility
            // does not protect against this while gameOver2 is set.
            if (comboCount > 3 && (!invincible || gameOver2) && mapData2[j3] != currentLevel) {
              dying = true;
              setEvent(getString(23));
            }
            if (!dying && !isCurrentEventSpecial()) {
              if (difficultyMode != 0 && !hardMode) {
                extraScore++;
              } else {
                int difficultyLevel;
                if (hardMode) {
                  difficultyLevel = hardLevel;
                } else {
                  difficultyLevel = difficulty;
                }
                // Points per hit are 20, 30 or 40 by difficulty, multiplied by the note's bufferA
                // weight.
                int pointsPerHit = 20;
                if (difficultyLevel == 0) {
                  pointsPerHit = 20;
                } else if (difficultyLevel == 1) {
                  pointsPerHit = 30;
                } else {
                  pointsPerHit = 40;
                }
                pointsPerHit *= bufferA[j3];
                extraScore += pointsPerHit;
                int ringX = noteTypes[j3] == 0 ? 115 : 70;
                int ringY = noteTypes[j3] != 0 ? 25 : 70;
                EffectPool.spawnRing(12 + (26 * (iconBytes[j3] - 1) + 13), ringX, ringY, pointsPerHit);
              }
            }
            finishNote(j3);
          }
        } else if (!flag && (isTapPressed(false) || isAltTapPressed(false)) && flag3) {
          ballFlags[l2] = isTapPressed(false) ? 0 : (byte) 1;
          updateAngle(l2);
          clearBallSlot();
          lastHitRing = elapsedTime;
          ballTimers[l2] = elapsedTime;
          clearHeldKeys();
          elapsedMillis2 = 0L;
        }
      }
    }

    if (elapsedTime - highlightIndex > pauseLength && !gameOver2) {
      nextRound();
    }
    for (int i3 = 8; i3 >= 0; i3--) {
      // A note expires 15 ticks after heights + colors; a miss kills unless invincible, except
      // that above a combo of 3 notes of another level are simply removed.
      if (noteStartTime[i3] >= 0 && elapsedTime - noteStartTime[i3] > heights[i3] + colors[i3] + 15) {
        int i4 = i3;
        if (comboCount > 3 && mapData2[i4] != currentLevel) {
          finishNote(i4);
        } else {
          finishNote(i4);
          if (!invincible) {
            dying = true;
            setEvent(getString(23));
          }
        }
      }
    }

  }
}
