import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {

    private static boolean running;
    protected static GameScreen gameCanvas;
    private static Object paintLock = new Object();

    private static Graphics screenGraphics;

    protected static int screenWidth;
    protected static int screenHeight;

    private static int frameCount;
    private static int extraScore;

    private static int[] noteTiers = new int[21];
    private static int[] levelSizes = new int[21];
    private static int selectedIndex = -1;
    private static int pendingIndex = -1;
    private static int difficultyLevel = 3;
    private static int boardColumns = 3;
    private static int cursorX;
    private static int cursorY;
    private static int menuRow;
    private static int menuColumn;
    private static int menuPage;
    private static long startTime;
    private static long timerStart;
    private static long pauseTime;
    private static int lastKeyCode;
    private static int hintLevel;
    private static int mode;
    private static int difficultyMode;
    private static byte[][] levelData;
    private static int gameState;
    private static boolean soundEnabled;
    private static int bonusScore;
    private static StringBuffer textBuffer;
    private static byte[] saveData;
    private static int bestScore;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static int score;
    private static int cursorFrame;
    private static byte[][] stageData;
    private static byte[] noteSizeSteps;
    private static byte[] noteKinds;
    private static int[] noteX;
    private static int[] noteY;
    private static int[] noteStartTimes;
    private static int[] noteDelays;
    private static int[] noteDurations;
    private static byte[] noteCounts;
    private static byte[] noteSizes;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballLaunchTime;
    private static byte[] shadowWidths;
    private static byte[] ballSizes;
    private static byte[] ballStates;
    private static int aimStartTick;
    private static int aimAngle;
    private static int prevAimDots;
    private static int aimDots;
    private static int aimDotSpacing;
    private static boolean showResults;
    private static int selectedLane;
    private static int movingLane;
    private static int playerY;
    private static int landTick;
    private static int moveTick;
    private static int[] bubbleTops;
    private static int[] bubbleXs;
    private static int[] bubbleYs;
    private static byte[] bubbleSizes;
    private static byte[] bubbleColors;
    private static boolean[] bubbleSpecial;
    private static int[] bubbleDelays;
    private static int phase;
    private static int tickCount;
    private static boolean finished;
    private static boolean overlayActive;
    private static boolean gameOver;
    private static int targetScore;
    private static int timeLimit;
    private static byte stageNumber;
    private static int menuOffset;
    private static int highlightTimer;

    static void drawParticles(EffectPool pool) {
        Graphics g    = AppTHQplay.screenGraphics;
        int      life = pool.life;
        // The burst's nextRandom draws below come after this seed from pool.value, so the seeding
        // must stay before them. The single-particle branch uses randomBelow instead.
        EffectPool.setSeed(pool.value);

        // The doubled ratio is 10-bit fixed point split in two halves. Below 1024 one particle
        // falls; from 1024 on the burst plays, with ratio rebased to start at 0.
        int ratio  = pool.getRatio() << 1;
        int br     = pool.angle;
        int bg     = pool.tint;
        // Shift binds looser than *, so this is (4*(1024-ratio))>>10: 4 at ratio 0, 2 at ratio
        // 512, 0 at 1024. The fill adds 1, so at least one pixel is drawn.
        int size   = 4 * (1024 - ratio) >> 10;
        // A nonzero offset applies only in game state 42: pool.dir steps of 333, less menuOffset.
        // In every other state particles are drawn unshifted.
        int offset = (gameState != 42) ? 0 : (pool.dir * 333 - menuOffset);

        if (ratio < 1024) {
            // Single falling particle
            int px  = pool.x - ((pool.x - br) * ratio >> 10);
            // Interpolates from pool.y towards bg - 1048576, then adds ratio squared as a growing
            // drop. At ratio 512 that term is 262144.
            int py  = pool.y - ((pool.y - (bg - 1048576)) * ratio >> 10) + ratio * ratio;
            int col = blendRgb(0, 0xFFFF00,
                               (highlightTimer <= 0 && !isActive()) ? randomBelow(0xFF) : 100);
            g.setColor(col);
            AppTHQplay.fillRect(g,
                AppTHQplay.screenX(px) + offset,
                AppTHQplay.screenX(py),
                size + 1, size + 1);
            return;
        }
        // Burst of 20 particles
        ratio -= 1024;
        for (int i = 19; i >= 0; i--) {
            int psize   = 1 + ((2 + EffectPool.nextRandom(2)) * (1024 - ratio) >> 10);
            int angle   = 128 + EffectPool.nextRandom(256);
            int dist    = 16384 + EffectPool.nextRandom(262144);
            int vx      = sinScaled(angle, dist) * ratio >> 10;
            // The ratio*ratio>>2 term pulls every burst particle down as ratio grows, adding
            // 262144 at ratio 1024.
            int vy      = (cosScaled(angle, dist) * ratio >> 10)
                          + (ratio * ratio >> 2);
            int col     = blendRgb(life, 0xFFFFFF, EffectPool.nextRandom(0xFF));
            g.setColor(col);
            AppTHQplay.fillRect(g,
                AppTHQplay.screenX(br + vx) + offset,
                AppTHQplay.screenX(bg + vy),
                psize, psize);
        }
    }

    // -----------------------------------------------------------------------
    // Draws the pool's value as text, shifted vertically by its weight.
    // -----------------------------------------------------------------------
    static void drawLabel(EffectPool pool) {
        int weight = pool.getWeight();
        int dy     = sinScaled(weight >> 2, pool.life - pool.y);
        drawText(0, intToString(pool.value), pool.x, pool.y + dy, 3);
    }

    // -----------------------------------------------------------------------
    // Drawing Methods
    // -----------------------------------------------------------------------

    private static void drawBackground(boolean bg) {
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // When finished with an overlay the first argument is 0; otherwise it is mode*333, for
        // example 666 in mode 2.
        updateMixer(finished && overlayActive ? 0 : mode * 333,
                    false, false, false, true,
                    !bg && !overlayActive, false, 1);
    }

    // -----------------------------------------------------------------------
    // Scene-Specific Drawing Methods
    // -----------------------------------------------------------------------

    private static void drawScreen(boolean dualScreen) {
        paintSprite(8388768L, 0, 0);
        drawBackground(dualScreen);
        // Only modes 0 and 1 clear the effect pool before drawing.
        if (mode < 2) EffectPool.resetPool();
        // The glyphs below are drawn only on game over or in state 160.
        boolean isAuto = gameOver || (gameState == 160);
        switch (mode) {
        case 0: {
            // Draw bubble shadows
            if (phase > 0) {
                screenGraphics.setColor(2533062);
                for (int j = 6; j >= 0; j--) {
                    if (bubbleSizes[j] > 0) {
                        // While the bubble still has a delay, its shadow sits just above its top.
                        // Otherwise the shadow is fixed at y 166. Its height is never under 4.
                        int y = (bubbleDelays[j] > 0)
                                ? (bubbleTops[j] - (bubbleSizes[j] >> 3))
                                : 166;
                        fillRoundRect(screenGraphics,
                                      bubbleXs[j] - (bubbleSizes[j] >> 1),
                                      y, bubbleSizes[j],
                                      max(4, bubbleSizes[j] >> 2), 40, 20);
                    }
                }
            }

            // bub is ticks since landing. The landing animation lasts 16 ticks, and the first 2
            // add no offset.
            int bub = tickCount - landTick;
            boolean landing = bub < 16;
            int drx = 0;
            if (landing) {
                // The sine argument is ((bub-2)<<7)/7 with amplitude 21. At bub 9 the argument is
                // 128; at bub 15 it is 237.
                drx = (bub < 2) ? 0 : sinScaled(((bub - 2) << 7) / 7, 21);
            }
            playerY = 62 - drx;

            // Draw selection cursor
            if (movingLane == 0) {
                // Lanes are 15 pixels apart from x 34, so lane 2 sits at x 64.
                int cx = 34 + selectedLane * 15;
                if (!landing) {
                    int ol = getLevelBase(0);
                    // Below the getLevelBase(4) frame, the cursor moves one frame per draw towards
                    // the base frame. At or above it, the cursor snaps straight to base.
                    if (cursorFrame < getLevelBase(4)) {
                        // Step the frame towards the base frame
                        if (cursorFrame > ol) cursorFrame = max(ol, cursorFrame - 1);
                        else cursorFrame = min(ol, cursorFrame + 1);
                    } else {
                        cursorFrame = ol;
                    }
                    drawCursor(screenGraphics, cx, 133, cursorFrame);
                } else if (bub < 2) {
                    cursorFrame = getLevelBase(3);
                    drawCursor(screenGraphics, cx, 133, cursorFrame);
                } else {
                    // Sinking below the clipped line
                    setClip(screenGraphics, 0, 0, screenWidth, 133);
                    cursorFrame = getLevelBase(4);
                    drawCursor(screenGraphics, cx, 154 - drx, cursorFrame);
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
            } else {
                // Frame 1 for the first 2 ticks of a move, then frame 2. Leftward moves (negative
                // lane) use frames 5 higher.
                cursorFrame = (tickCount - moveTick) < 2 ? 1 : 2;
                if (movingLane < 0) cursorFrame += 5;
                drawCursor(screenGraphics, 34 + movingLane * 15, 133, cursorFrame);
            }

            // Draw bubbles
            if (phase > 0) {
                for (int k = 6; k >= 0; k--) {
                    // A bubble is drawn only while its top edge (centre y minus radius) is below y
                    // 17.
                    if (bubbleSizes[k] > 0 && bubbleYs[k] > 17 + (bubbleSizes[k] >> 1)) {
                        int r = bubbleSizes[k] >> 1;
                        int left = bubbleXs[k] - r;
                        int top = bubbleYs[k] - r;
                        byte diameter = bubbleSizes[k];
                        // Plain bubble colours are 1-based, so colour 0 gives index -1. Java's %
                        // keeps the sign, so slot stays negative and the fixed fallback colours
                        // below are used instead of the table. Special bubbles always take the
                        // last palette entry.
                        int colorIndex = bubbleSpecial[k]
                                ? EffectTable.brightOuterColors.length - 1
                                : bubbleColors[k] - 1;
                        // bubbles always use the bright palette
                        boolean bright = true;
                        int half = diameter >> 1;
                        int cx = left + half;
                        int cy = top + half;
                        int slot = colorIndex % (bright ? EffectTable.brightOuterColors.length
                                                        : EffectTable.plainOuterColors.length);
                        screenGraphics.setColor(slot < 0 ? 4505309
                                : bright ? EffectTable.brightOuterColors[slot] : EffectTable.plainOuterColors[slot]);
                        fillArc(screenGraphics, left, top, diameter, diameter, 0, 360);
                        screenGraphics.setColor(slot < 0 ? 8836585
                                : bright ? EffectTable.brightInnerColors[slot] : EffectTable.plainInnerColors[slot]);
                        // Example for diameter 24: third 8, inner 9, sixth 4, fifth 4, inset 1,
                        // glint 4.
                        int third = diameter / 3;
                        int inner = 3 * (diameter >> 3);
                        fillArc(screenGraphics, cx - third, cy - third, inner, inner, 0, 360);
                        int sixth = diameter / 6;
                        int fifth = diameter / 5;
                        fillArc(screenGraphics, cx + sixth, cy + sixth, fifth, fifth, 0, 360);
                        screenGraphics.setColor(0xFFFFFF);
                        int inset = diameter >> 4;
                        int glint = inner >> 1;
                        fillArc(screenGraphics, cx - third + inset, cy - third + inset, glint, glint, 0, 360);
                    }
                }
            }
            EffectPool.drawPool();
            drawOverlay();
            if (isAuto) {
                // computeLevel sets how far apart the glyphs of each pair are pushed, in opposite
                // directions.
                int shift = computeLevel(false);
                drawGlyph(3096559752183822L, 0, -shift, 0, false);
                drawGlyph(28992257609564174L, 1, shift, 0, false);
                drawGlyph(16044241177149454L, 2, 0, -shift, true);
            }
            break;
        }
        case 1: {
            drawBeatMeter(true);
            EffectPool.drawPool();
            drawOverlay();
            if (isAuto) {
                int shift = computeLevel(false);
                drawGlyph(3096559752183822L, 0, -shift, 0, false);
                drawGlyph(28992257609564174L, 1, shift, 0, false);
                drawGlyph(16044241177149454L, 0, 0, -shift, true);
                drawGlyph(16044593364467726L, 1, 0, shift, true);
            }
            break;
        }
        case 2: {
            // Without note arrays, no notes or balls are drawn in this mode.
            if (noteStartTimes != null) {
                if (phase > 0 || stageNumber == 0 || finished) {
                    if (gameOver && showResults) {
                        drawResults(true);
                    } else {
                        // The nine note slots are drawn from highest index to lowest, so lower
                        // slots paint over higher ones.
                        for (int l = 8; l >= 0; --l) {
                            // A negative start time marks an empty slot.
                            if (noteStartTimes[l] < 0) continue;
                            // gap counts ticks since the note started, less 5. The branches split
                            // a note's life into phases. Example with delay 20 and duration 30:
                            // gap -5..-1 draws the intro marker, 11..20 the ten-tick pre-delay
                            // marker, 21..24 the post-delay marker, 46..55 the ten-tick closing
                            // marker and 56 on the ending marker. Any other gap draws the note
                            // itself.
                            int gap = tickCount - noteStartTimes[l] - 5;
                            if (gap < 0) {
                                drawMarker(screenGraphics, gap + 5, 5, l, noteDelays[l] > 0 ? 0 : -1);
                            } else if (gap > noteDelays[l] - 10 && gap <= noteDelays[l] && noteDelays[l] > 0) {
                                drawMarker(screenGraphics, gap - noteDelays[l] + 10, 10, l, 10);
                            } else if (gap > noteDelays[l] && gap < noteDelays[l] + 5 && noteDelays[l] > 0) {
                                drawMarker(screenGraphics, gap - noteDelays[l], 5, l, 1);
                            } else if (gap > noteDurations[l] + noteDelays[l] + 5 - 10
                                    && gap <= noteDurations[l] + noteDelays[l] + 5) {
                                drawMarker(screenGraphics, gap - noteDurations[l] - noteDelays[l] - 5 + 10, 10, l, 20);
                            } else if (gap > noteDurations[l] + noteDelays[l] + 5) {
                                drawMarker(screenGraphics, gap - noteDurations[l] - noteDelays[l] - 5, 5, l, 2);
                            } else {
                                byte kind = noteKinds[l];
                                int mark = noteSizes[l] << 1;
                                // A note with no delay is held at y 92 for its first 5 ticks.
                                if (noteDelays[l] == 0 && gap < noteDelays[l] + 5) {
                                    drawNote(screenGraphics, kind, noteX[l], 92, l, mark);
                                } else {
                                    drawNote(screenGraphics, kind, noteX[l], noteY[l] + noteSizes[l], l, mark);
                                }
                                // A mark matching neither size step falls into step 2.
                                int step = mark == noteSizeSteps[0] ? 0 : mark == noteSizeSteps[1] ? 1 : 2;
                                drawFlaggedBar(screenGraphics, step + 289, noteX[l], 115, 0, mark, false);
                            }
                        }
                    }
                }

                // Becomes true once any present ball has state 0, and then stays true. It makes
                // the active notes redraw over the balls.
                boolean vcount = false;
                int aimSprite = 220 + lookupOffset(getComboBonus(), 0);
                // Ball 1 is drawn before ball 0, so ball 0 ends up on top.
                for (int var8 = 1; var8 >= 0; --var8) {
                    if (ballSizes[var8] > 0) {
                        if (!vcount) vcount = ballStates[var8] == 0;

                        int var10 = ballSizes[var8] / 3;
                        int var11 = var10 >> 1;
                        int centerX = screenX(ballX[var8]);
                        int var12 = centerX - (ballSizes[var8] >> 1);
                        int var13 = ballY[var8] - var11;
                        screenGraphics.setColor(2533062);
                        int renderY = 0;
                        // A negative launch time means the ball is still being aimed. For the
                        // first 10 ticks of aiming the shadow stays no higher than just under the
                        // ball; after that it sits at rest.
                        if (ballLaunchTime[var8] < 0) {
                            int restY = var10 + 153 - var11;
                            if (tickCount - aimStartTick > 10) {
                                renderY = restY;
                            } else {
                                renderY = max(restY, var13 + var10);
                            }
                        } else if (!isBonusActive()) {
                            if (ballStates[var8] == 0) {
                                renderY = var13 + var10;
                            } else {
                                // A launched ball with nonzero state offsets its shadow along
                                // sinScaled, amplitude 55; 8 ticks after launch the angle argument
                                // reaches 128.
                                renderY = var13 + var10
                                        + sinScaled(((tickCount - ballLaunchTime[var8]) << 7) / 8, 55);
                            }
                        }
                        if (ballLaunchTime[var8] >= 0) {
                            fillRoundRect(screenGraphics, var12, renderY, shadowWidths[var8],
                                          shadowWidths[var8] / 3, 40, 20);
                        }

                        int labelX = 0;
                        if (ballLaunchTime[var8] < 0) {
                            // Aiming: dotted trajectory and arrow
                            int originX = screenWidth >> 1;
                            int originY = var13 + 20;
                            int angle = aimAngle;
                            // The guide shows only after the aim has been held over 10 ticks, and
                            // only below level 2. Once finished that level is difficultyMode,
                            // before then hintLevel.
                            if ((finished ? difficultyMode < 2 : hintLevel < 2) && tickCount - aimStartTick > 10) {
                                // When the dot count changes, an effect spawns where the previous
                                // last dot was (index prevAimDots-1). This only happens while more
                                // than three dots show.
                                if (aimDots != prevAimDots && aimDots > 3) {
                                    EffectPool.spawnWithLife(
                                        toScreenCoord(originX - cosScaled(angle, aimDotSpacing * (prevAimDots - 1))),
                                        toScreenCoord(originY - sinScaled(angle, aimDotSpacing * (prevAimDots - 1))),
                                        10, 0, -1);
                                }
                                int dotFrame = 0;
                                for (int dot = 0; dot < aimDots; dot++) {
                                    int dist = aimDotSpacing * dot;
                                    int dy = sinScaled(angle, dist);
                                    // Dots 0..3 are never drawn. The frame advances after each
                                    // even dot and is capped at 3: dot 4 uses frame 0, dots 5-6
                                    // frame 1, dots 7-8 frame 2, dot 9 onward frame 3.
                                    if (dot > 3) {
                                        drawSprite(screenGraphics, 284, originX - cosScaled(angle, dist), originY - dy, dotFrame);
                                        if ((dot & 1) == 0) {
                                            dotFrame++;
                                            dotFrame = 3 < dotFrame ? 3 : dotFrame;
                                        }
                                    }
                                }
                            }
                            // Updated even when the guide is hidden, so the next frame compares
                            // against this frame's count.
                            prevAimDots = aimDots;
                            int var14 = lookupOffset(getComboBonus(), 0);
                            // Three passes from the outside in. The outermost pair uses colour
                            // [1], the inner ones colour [0]. Each line is drawn twice, one pixel
                            // apart, for a 2-pixel stroke.
                            for (int var16 = 2; var16 >= 0; --var16) {
                                if (var16 == 2) screenGraphics.setColor(EffectTable.arrowColors[var14][1]);
                                else {
                                    screenGraphics.setColor(EffectTable.arrowColors[var14][0]);
                                }
                                int sideX = cosScaled(angle - 384, var16);
                                int sideY = sinScaled(angle - 384, var16);
                                int lenX = cosScaled(angle, 20);
                                int lenY = sinScaled(angle, 20);
                                int x1 = originX + sideX;
                                int y1 = originY + sideY;
                                drawLine(screenGraphics, x1, y1, x1 - lenX, y1 - lenY);
                                drawLine(screenGraphics, x1 - 1, y1, x1 - lenX - 1, y1 - lenY);
                                int x2 = originX - sideX;
                                int y2 = originY - sideY;
                                drawLine(screenGraphics, x2, y2, x2 - lenX, y2 - lenY);
                                drawLine(screenGraphics, x2 - 1, y2, x2 - lenX - 1, y2 - lenY);
                            }
                            // labelX is set only while aiming. A positive value draws frame 1 of
                            // the label again after the ball, so it sits on top.
                            labelX = originX - cosScaled(aimAngle, 20) - 7;
                            drawSprite(screenGraphics, aimSprite, labelX, var13, 0);
                        }

                        if (ballLaunchTime[var8] < 0) {
                            drawSprite(screenGraphics, 292, var12, var13, 0);
                        } else {
                            screenGraphics.setColor(10878980);
                            fillRoundRect(screenGraphics, var12, var13, ballSizes[var8], var10, 40, 20);
                            int var16 = ballSizes[var8] / 5;
                            screenGraphics.setColor(16580609);
                            fillRoundRect(screenGraphics, var12, var13, ballSizes[var8], ballSizes[var8] >> 2, 40, 20);
                            screenGraphics.setColor(16743753);
                            fillRoundRect(screenGraphics, centerX - (var16 << 1), ballY[var8] - ballSizes[var8] / 7,
                                          var16 << 2, 7 * (ballSizes[var8] >> 5), 40, 20);
                        }

                        if (labelX > 0) drawSprite(screenGraphics, aimSprite, labelX, var13, 1);
                    }
                }

                // Redraw active notes above the ball
                if (vcount) {
                    for (int var8 = 8; var8 >= 0; --var8) {
                        int var24 = tickCount - noteStartTimes[var8] - 5;
                        // Redraws only notes inside their main window: after the delay and before
                        // the last 10 ticks of the duration, with a valid start time and a nonzero
                        // count.
                        if ((noteDelays[var8] > 0 || var24 > noteDelays[var8] + 5)
                                && noteStartTimes[var8] >= 0 && noteCounts[var8] > 0
                                && var24 > noteDelays[var8]
                                && var24 < noteDelays[var8] + noteDurations[var8] + 5 - 10) {
                            int var11 = isAlive(var8) ? noteY[var8] + noteSizes[var8] : noteY[var8];
                            drawNote(screenGraphics, noteKinds[var8], noteX[var8], var11, var8, noteSizes[var8] << 1);
                        }
                    }
                }
            }

            EffectPool.drawPool();
            drawOverlay();
            if (isAuto) {
                int parList = computeLevel(false);
                drawGlyph(16044241177149454L, 0, 0, -parList, true);
                drawGlyph(16044593364467726L, 1, 0, parList, true);
            }
            break;
        }
        case 3: {
            drawHud(true);
            EffectPool.drawPool();
            drawOverlay();
            if (isAuto) {
                int offset = computeLevel(false);
                drawGlyph(3096594111922190L, 0, -offset, 0, false);
                drawGlyph(28992291969302542L, 1, offset, 0, false);
            }
            break;
        }
        default:
            break;
        }
        drawStatusBar(false, true, false, false);
        if (mode == 2) {
            // Arithmetic shift floors, so aimAngle 256 gives 4 and aimAngle 100 gives -1.
            int tilt = (aimAngle - 128) >> 5;
            int bonus = getComboBonus();
            int baseIcon = lookupOffset(bonus, 0);
            int stageIcon = lookupOffset(bonus, 5);
            int rankIcon = lookupOffset(bonus, 1);
            paintSprite(485333598255L, tilt - 4, 0);
            drawHudIcon(screenGraphics, baseIcon + 196, screenWidth, 0);
            int stage = comboStage(bonus);
            // A negative stage means no stage icon is drawn.
            if (stage >= 0) {
                drawHudIcon(screenGraphics, 208 + stage * 6 + stageIcon, screenWidth, 0);
            }
            drawHudIcon(screenGraphics, 200 + (comboRank(bonus) << 2) + rankIcon, screenWidth, 0);
            // This popState belongs to the mode-2 paintSprite above, separate from the one that
            // ends the method.
            popState();
        }
        popState();
    }

    /**
     * The caller must already have put the label into textBuffer with setText; a trailing space is
     * appended here.
     */
    private static void drawPair(String value, String limit, int x, int y) {
        textBuffer.append(" ");
        int textX = x + 3;
        int textY = screenHeight >> 1;
        int labelWidth = drawText(2, textBuffer.toString(), textX, textY, 6);
        int valueWidth = drawText(0, value, labelWidth + textX, textY, 6);
        if (limit != null) {
            setText("/");
            textBuffer.append(limit);
            drawText(0, textBuffer.toString(), labelWidth + valueWidth, textY, 6);
        }
    }

    private static void drawStatusBar(boolean disable, boolean alwaysOn, boolean isWrong, boolean isRight) {
        // A state only counts when isRight is false and phase is at most 0. Otherwise len is 0 and
        // no state can hide the bar.
        int len = !isRight && phase <= 0 ? gameState : 0;
        // The bar is hidden in states 125, 126 and 127. Once finished, it is also hidden in phase
        // 0 except state 80.
        boolean hideStatus = len != 0
            && (len == 126
                || len == 125
                || len == 127
                || (finished && phase == 0 && len != 80));

        // Draw status bar background
        paintSprite(8388625L, 0, 0);

        if (!hideStatus) setColorAndFill(0xFFFFFF);
        if (!isRight && !finished && (!showResults || phase != 0 || len == 177 || len == 178
                || len == 179 || len == 57 || len == 58 || len == 64 || len == 59 || len == 60)) {
            int celVal = getHintIndex();
            // Hint index 2 or 3 shows only the remaining time in place of the score.
            if (celVal >= 2 && celVal <= 3) {
                setText(lookupString(333));
                // Elapsed ticks go to 12-bit fixed point, are scaled by fixedMul, and are shifted
                // back to whole units before being subtracted from the limit.
                String timeStr = formatTime(timeLimit - (fixedMul(tickCount << 12, 227555) >> 12));
                drawPair(timeStr, null, 0, 0);
            } else {
                String scoreStr = intToString(score);
                String targetStr = intToString(targetScore);
                // Stage 0 uses label 334. Other stages pick by mode: 2 → 329, 0 → 330, 1 → 331,
                // any other mode → 335.
                setText(lookupString(stageNumber == 0 ? 334
                        : mode == 2 ? 329 : mode == 0 ? 330 : mode == 1 ? 331 : 335));
                // Stage 0 has no target, so the score is shown alone.
                if (stageNumber != 0) {
                    drawPair(scoreStr, targetStr, 0, 0);
                } else {
                    drawPair(scoreStr, null, 0, 0);
                }
                // Only mode 1 above hint index 3 adds the right-aligned time. Its width is
                // measured first so it can end at the right edge.
                if (celVal > 3 && mode == 1) {
                    // Remaining time, right-aligned
                    String timeStr = formatTime(timeLimit - (fixedMul(tickCount << 12, 227555) >> 12));
                    setText(lookupString(333));
                    int width = layoutText(0, timeStr, 10);
                    textBuffer.append("  ");
                    drawText(2, textBuffer.toString(), screenWidth - width, screenHeight >> 1, 10);
                }
            }
        } else if (finished) {
            // State 80 shows a continue prompt: string 246+mode when continuing is possible,
            // otherwise 250.
            if (len == 80) {
                setText(" ");
                if (canContinue()) {
                    textBuffer.append(lookupString(246 + mode));
                } else {
                    textBuffer.append(lookupString(250));
                }
                layoutText(2, textBuffer.toString(), 6);
            } else if (phase > 0) {
                String scoreStr = intToString(score);
                setText(lookupString(334));
                drawPair(scoreStr, null, 0, 0);
            }
        } else if (!hideStatus) {
            String bestStr = intToString(bestScore);
            setText(lookupString(332));
            drawPair(bestStr, null, 0, 0);
        }
        popState();
        // Soft keys are drawn only when alwaysOn is false and isWrong is true. drawScreen passes
        // alwaysOn true, so it never draws them.
        if (!alwaysOn && isWrong) {
            drawSoftKeys(screenGraphics, disable ? 23644001125793918L : 103082098814L,
                         false, true, disable, 0, 0, false);
        }
    }

}
