import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
	private static boolean active;
	protected static GameScreen gameScreen;
	private static Object lock = new Object();
	private static Graphics screenGraphics;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int[] slotValues = new int[21];
	private static int selection = -1;
	private static final byte[] slotStates = new byte[21];
	private static int setting = 3;
	private static final int[] valueTable = new int[351];
	private static int phase;
	private static long timestamp;
	private static int stepCount;
	private static int stageLevel;
	private static int stageIndex;
	static int frameCounter;
	private static final Clock clock;
	private static int state;
	private static int nextState;
	private static int storedIndex;
	private static int storedCount;
	private static byte[][] stageMarks;
	private static int messageStart;
	private static String message;
	private static Clock messageClock;
	private static boolean introDone;
	private static boolean backgroundEnabled;
	private static boolean bounceEnabled;
	private static int rainHeight;
	private static int parallaxScale;
	private static int parallaxTarget;
	private static int parallaxStartTime;
	private static int[] layerPositions;
	private static int[] layerOffsets;
	private static int[] layerY;
	private static byte[] layerObjectCounts;
	private static byte[][] layerObjects;
	private static int[] objectX;
	private static int[] objectY;
	private static byte[] objectLayer;
	private static byte[] objectType;
	private static int[] objectWidth;
	private static int spotlightObject;
	private static boolean liftOpen;
	private static boolean liftAnimating;
	private static int liftStartTime;
	static byte colorKey;
	private static int[] streamOffsets;
	private static byte[] streamWidths;
	private static int freezeTimer;

	private static void updateMixer(int target, final boolean snap, final boolean drawBackLayer, final boolean zoomIn, final boolean fixedZoom, final boolean drawAll, final boolean sceneryOnly, final int performerCount) {
		if (!fixedZoom) {
			// The zoom nudge is ±15, not ±30: 30 << 3 = 240, and 240 >> 4 = 15. The arithmetic
			// shift keeps -30 at -15. The result is then held to 0..1000, the range used as the
			// per-mille parallax scale below.
			target = clamp(target + ((zoomIn ? 30 : -30) << 3 >> 4), 0, 1000);
		}
		if (!snap) {
			// The start time is reset only when the target changes, so repeated calls with the
			// same target keep easing instead of restarting.
			if (target != AppTHQplay.parallaxTarget) {
				AppTHQplay.parallaxTarget = target;
				AppTHQplay.parallaxStartTime = AppTHQplay.clock.elapsed();
			}
			// Each call moves the scale a fraction of the remaining gap. The fraction is
			// progress/1024, and progress grows by one per two clock units since the target last
			// changed. At 1024 the step equals the whole gap, so the scale lands exactly on the
			// target. Example: scale 1000, target 333, progress 512 gives step 667*512 >> 10 =
			// 333, so the scale becomes 667.
			final int progress = clamp(AppTHQplay.clock.elapsed() - AppTHQplay.parallaxStartTime >> 1, 0, 1024);
			final int step = (AppTHQplay.parallaxScale - AppTHQplay.parallaxTarget) * progress >> 10;
			AppTHQplay.parallaxScale -= step;
		}
		else {
			AppTHQplay.parallaxScale = target;
		}
		// Layers are walked from 4 down to 0, so higher-numbered layers are painted first and end
		// up behind lower ones.
		for (int layer = 4; layer >= 0; --layer) {
			if (AppTHQplay.layerPositions[layer] > 0) {
				// At scale 0 the offset is 0. At 1000 the layer scrolls by its full width beyond
				// the screen. A layer whose position is 0 or less is skipped entirely and keeps
				// its previous offset.
				AppTHQplay.layerOffsets[layer] = (AppTHQplay.layerPositions[layer] - screenWidth) * AppTHQplay.parallaxScale / 1000;
				if (layer != 0 || (drawBackLayer && layer == 0)) {
					final byte objectCount = AppTHQplay.layerObjectCounts[layer];
					int lift = 0;
					int liftProgress;
					if (AppTHQplay.liftAnimating) {
						// This is a side effect inside drawing: once the lift has run 512 clock
						// units, the animation flag is cleared here (drawVolumeBar does the same).
						// When closing, the progress runs backwards from 1024.
						if ((liftProgress = clamp(AppTHQplay.clock.elapsed() - AppTHQplay.liftStartTime << 1, 0, 1024)) == 1024) {
							AppTHQplay.liftAnimating = false;
						}
						if (!AppTHQplay.liftOpen) {
							liftProgress = 1024 - liftProgress;
						}
					}
					else if (AppTHQplay.liftOpen) {
						liftProgress = 1024;
					}
					else {
						liftProgress = 0;
					}
					// This amounts to "open, or still visibly closing".
					if (AppTHQplay.liftOpen || (liftProgress > 0 && !AppTHQplay.liftOpen)) {
						int amount;
						if (AppTHQplay.liftAnimating) {
							amount = clamp(AppTHQplay.clock.elapsed() - AppTHQplay.liftStartTime << 1, 0, 1024);
							if (!AppTHQplay.liftOpen) {
								amount = 1024 - amount;
							}
						}
						else if (AppTHQplay.liftOpen) {
							amount = 1024;
						}
						else {
							amount = 0;
						}
						int shift = 0;
						if (layer == 1) {
							// For layer 1 this is -amount >> 10. Arithmetic shift rounds down, so
							// any amount from 1 to 1024 gives -1. Layer 4 reaches 6 and layer 3
							// reaches 2 at 1024. Layers 0 and 2 never move.
							shift = -(amount * 2 >> 1) >> 10;
						}
						else if (layer == 4) {
							shift = amount * 6 >> 10;
						}
						else if (layer == 3) {
							shift = amount * 2 >> 10;
						}
						lift = shift;
					}
					// The seed is reset per layer, so the nextRandom draws below start from the
					// same seed every frame. Changing how many draws an object makes shifts the
					// picks of every later object in the layer.
					EffectPool.setSeed(555);
					for (int n = objectCount - 1; n >= 0; --n) {
						final byte object = AppTHQplay.layerObjects[layer][n];
						final int left = AppTHQplay.objectX[object] - AppTHQplay.layerOffsets[AppTHQplay.objectLayer[object]];
						// Culling uses the offset of the object's own layer. Placement uses the
						// offset of the layer being drawn.
						if (left + AppTHQplay.objectWidth[object] >= 0 && left < screenWidth) {
							final Graphics graphics = AppTHQplay.screenGraphics;
							final byte type = AppTHQplay.objectType[object];
							final int x = AppTHQplay.objectX[object] - AppTHQplay.layerOffsets[layer];
							final int y = AppTHQplay.objectY[object] + AppTHQplay.layerY[layer] + lift;
							boolean mirrored = false;
							final boolean visible = drawAll || sceneryOnly;
							switch (type) {
							case 1:
								break;
							case 2:
								mirrored = true;
								break;
							// Types 24, 25, 18, 19 and 23 set mirroring, then fall through to
							// their unmirrored partner case.
							case 24:
								mirrored = true;
							case 3:
								if (visible) {
									drawSprite(graphics, 247, x, y - 52, mirrored ? 0 : 1);
								}
								continue;
							case 25:
								mirrored = true;
							case 4:
								if (visible) {
									drawSprite(graphics, 246, x, y - 48, mirrored ? 1 : 0);
								}
								continue;
							case 5:
								if (visible) {
									drawSprite(graphics, 244, x, y - 48, 0);
									drawSprite(graphics, 244, x + 39, y - 48, 1);
								}
								continue;
							case 6:
								if (visible) {
									drawSprite(graphics, 245, x, y - 37, 0);
									drawSprite(graphics, 245, x + 42, y - 37, 1);
								}
								continue;
							case 7: {
								// The fountain sits on layer 1's baseline whatever layer lists it,
								// and it ignores the lift shift.
								final int baseY = AppTHQplay.objectY[object] + AppTHQplay.layerY[1];
								if (!sceneryOnly || drawAll) {
									drawSprite(graphics, 248, x, baseY - 56, 0);
								}
								if (sceneryOnly && !drawAll) {
									continue;
								}
								final int streamX = x + 91 - 22;
								final int streamTop = baseY - AppTHQplay.rainHeight;
								graphics.setColor(11402495);
								if (AppTHQplay.freezeTimer == 0 && !isPaused()) {
									for (int stream = 0; stream < 3; ++stream) {
										AppTHQplay.streamOffsets[stream] += 15;
										if (AppTHQplay.streamOffsets[stream] > AppTHQplay.rainHeight) {
											// A stream that runs past the rain height restarts one
											// rain height above the next stream (0 follows 1, 1
											// follows 2, 2 follows 0), plus 15, which keeps the
											// three streams spaced.
											AppTHQplay.streamOffsets[stream] = AppTHQplay.streamOffsets[(stream == 0) ? 1 : ((stream == 1) ? 2 : 0)] - AppTHQplay.rainHeight + 15;
											// This halves 5..9 through << 3 >> 4. For example, 9
											// gives 72 >> 4 = 4.
											AppTHQplay.streamWidths[stream] = (byte)(5 + random(5) << 3 >> 4);
										}
									}
								}
								// Clipping starts 10 pixels below the stream top, so fresh stream
								// ends are hidden.
								setClip(graphics, 0, streamTop + 10, screenWidth, AppTHQplay.rainHeight - 10);
								for (int column = 0; column < 6; ++column) {
									final int columnX = column * 3;
									final int columnShift = EffectPool.nextRandom(AppTHQplay.rainHeight);
									// The reseed comes after the column shift is drawn. So column
									// 0's shift continues the layer's sequence, while column c > 0
									// draws from seed 555*c.
									EffectPool.setSeed(555 * (column + 1));
									for (int stream = 0; stream < 3; ++stream) {
										final int width = AppTHQplay.streamWidths[stream] + EffectPool.nextRandom(3) << 3 >> 4;
										fillRect(graphics, streamX + columnX - (width >> 1), columnShift + streamTop + AppTHQplay.streamOffsets[stream], width, AppTHQplay.rainHeight);
									}
								}
								graphics.setColor(EffectTable.highlightColors[min(2, AppTHQplay.stageLevel)]);
								for (int column = 1; column < 5; ++column) {
									final int columnX = column * 2;
									final int columnShift = EffectPool.nextRandom(AppTHQplay.rainHeight >> 1);
									EffectPool.setSeed(555 * (column + 1));
									for (int stream = 0; stream < 3; ++stream) {
										final int width = EffectPool.nextRandom(4) << 3 >> 4;
										fillRect(graphics, streamX + columnX - (width >> 1), columnShift + streamTop + AppTHQplay.streamOffsets[stream], width, AppTHQplay.rainHeight);
									}
								}
								final int poolX = x + 91 - 15;
								setClip(graphics, 0, 96, screenWidth, screenHeight - 96);
								// With a frozen or paused game the wave phase is 0, so the pool
								// holds still.
								final int wave = (AppTHQplay.freezeTimer <= 0 && !isPaused()) ? (AppTHQplay.frameCounter << 4) : 0;
								final int waveHeight = sinScaled(wave, 2);
								final int waveWidth = sinScaled(wave, 5);
								for (int ring = 2; ring >= 0; --ring) {
									graphics.setColor((ring == 0) ? EffectTable.highlightColors[min(2, AppTHQplay.stageLevel)] : ((ring == 1) ? 11402495 : 7005674));
									// Rings go from largest (ring 2, 29x19 plus wave) to smallest
									// (ring 0, 19x9 plus wave). Smaller rings are painted over
									// larger ones.
									final int shrink = 5 * (2 - ring);
									final int ringHeight = 19 - shrink + waveHeight;
									final int ringWidth = 29 - shrink + waveWidth;
									fillOval(graphics, poolX - (ringWidth >> 1), 96 - (ringHeight >> 1), ringWidth, ringHeight);
								}
								setClip(graphics, 0, 0, screenWidth, screenHeight);
								if (AppTHQplay.freezeTimer == 0 && !isPaused()) {
									// There is one splash group per 4 pixels of rain height,
									// spaced 4 pixels apart.
									final int dropCount = AppTHQplay.rainHeight / 4;
									for (int drop = 1; drop < dropCount + 1; ++drop) {
										final int dropX = x + 91 - 30 + (drop << 2);
										for (int splash = 0; splash < 4; ++splash) {
											final int splashX = dropX - 1 + sinScaled((splash << 7) + 128, 3);
											final int splashY = 95 + sinScaled(splash << 7, 3);
											fillRect(graphics, splashX + random(8) - 4, splashY + random(8) - 4, 1, 1);
										}
									}
								}
								continue;
							}
							case 8:
								if (visible) {
									// The bob phase is masked to 0..511. Scenery-only passes never
									// bob.
									drawSprite(graphics, 255, x, y + ((!sceneryOnly && (AppTHQplay.bounceEnabled || AppTHQplay.stageLevel <= 0)) ? sinScaled(((AppTHQplay.freezeTimer <= 0 && !isPaused()) ? AppTHQplay.frameCounter * 6 : 0) & 0x1FF, 2) : 0) - 20 - 31, 0);
								}
								continue;
							case 9:
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								// The frame is a random row of four (0, 4 or 8) plus a column that
								// advances once every 4 frames. A random per-object phase keeps
								// objects out of step.
								drawSprite(graphics, 253, x, y - 24, (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.freezeTimer <= 0 && !isPaused()) ? AppTHQplay.frameCounter : 0) + EffectPool.nextRandom(512) >> 2) % 4);
								continue;
							case 18:
								mirrored = true;
							case 10:
								if (visible) {
									drawSprite(graphics, 251, x, y - 11, mirrored ? 0 : 1);
								}
								continue;
							case 11:
								if (visible) {
									drawSprite(graphics, 257, x, y - 8, 0);
								}
								continue;
							case 19:
								mirrored = true;
							case 12:
								if (visible) {
									drawSprite(graphics, 250, x, y - 19, mirrored ? 0 : 1);
								}
								continue;
							case 13:
								if (visible) {
									drawMenu(graphics, 0, x, 0);
								}
								continue;
							case 14:
								if (visible) {
									drawMenu(graphics, 1, x, 0);
								}
								continue;
							case 15:
								if (visible) {
									drawMenu(graphics, 2, x, 0);
								}
								continue;
							case 16: {
								final int current;
								// The sign is hidden in states 179, 178, 161 and 156.
								if (visible && ((current = AppTHQplay.state) != 179 && current != 178 && current != 161 && current != 156)) {
									drawMenu(graphics, 3, x, 0);
								}
								continue;
							}
							case 17: {
								// Unlike types 9 and 26, this draws its random numbers before the
								// skip test. Moving the test would change the random picks of
								// later objects.
								final int frame = (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.freezeTimer <= 0 && !isPaused()) ? AppTHQplay.frameCounter : 0) + EffectPool.nextRandom(512) >> 2) % 4;
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								drawSprite(graphics, 252, x, y - 24, frame);
								continue;
							}
							case 21:
								if (visible) {
									drawFrame(graphics, 258, x, y - 10);
								}
								continue;
							case 23:
								mirrored = true;
							case 22: {
								if (!sceneryOnly && !drawAll) {
									continue;
								}
								graphics.setColor(5545392);
								drawSprite(graphics, 249, x, y - 5 - 5, mirrored ? 0 : 1);
								// The post is filled from y - 5 down to row 80.
								fillRect(graphics, x, y - 5, 24, 80 - (y - 5));
								continue;
							}
							case 26:
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								drawSprite(graphics, 254, x, y - 24, (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.freezeTimer <= 0 && !isPaused()) ? AppTHQplay.frameCounter : 0) + EffectPool.nextRandom(512) >> 2) % 4);
								continue;
							case 27: {
								if (!drawAll && (performerCount <= 0 || sceneryOnly)) {
									continue;
								}
								final int frame = (EffectPool.nextRandom(3) << 2) + (((AppTHQplay.freezeTimer <= 0 && !isPaused()) ? AppTHQplay.frameCounter : 0) + EffectPool.nextRandom(512) >> 2) % 4;
								// The clip to rows above y cuts the sprite off at its baseline.
								setClip(graphics, 0, 0, screenWidth, y);
								drawSprite(graphics, 252 + EffectPool.nextRandom(2), x, y - 12, frame);
								setClip(graphics, 0, 0, screenWidth, screenHeight);
								continue;
							}
							default:
								continue;
							}
							// Only types 1 and 2 reach this shared drawing, because they break
							// rather than continue.
							if (sceneryOnly || drawAll) {
								graphics.setColor(7252408);
								drawSprite(graphics, 256, x, y - 10 - 5, mirrored ? 0 : 1);
								fillRect(graphics, x, y - 10, 24, 6);
							}
						}
					}
				}
				// The spotlight is drawn right after layer 3's objects, so it lies over layer 3
				// and under layers 2 to 0.
				if (layer == 3 && (drawAll || (performerCount > 0 && !sceneryOnly))) {
					EffectPool.updateTimed();
					final Graphics graphics = AppTHQplay.screenGraphics;
					final int beamWidth = screenWidth >> 1;
					final int lit = AppTHQplay.spotlightObject;
					final byte litLayer = AppTHQplay.objectLayer[lit];
					final int beamX = AppTHQplay.objectX[lit] - AppTHQplay.layerOffsets[litLayer] + (AppTHQplay.objectWidth[lit] >> 1) - (beamWidth >> 1);
					final int beamHeight = screenHeight - 96;
					graphics.setColor(EffectTable.highlightColors[AppTHQplay.colorKey]);
					EffectPool.setSeed(665);
					final int wavePhase = (AppTHQplay.freezeTimer <= 0 && !isPaused()) ? (AppTHQplay.frameCounter << 5) : 1;
					for (int row = beamHeight; row >= 0; row -= 3) {
						// The taper in 1/1024 steps grows from 0 at the top row to 32 at the beam
						// height. Example: height 64, row 32 gives (32768/64)*32 >> 10 = 16.
						final int taper = (row << 10) / beamHeight * 32 >> 10;
						final int rowX = beamX - 5 + EffectPool.nextRandom(10) + sinScaled((row << 5) + wavePhase, 2) % 512;
						final int halfTaper = taper >> 1;
						fillRect(graphics, rowX + halfTaper, row + 96, beamWidth - taper, 3);
						fillRect(graphics, rowX + (taper >> 2), row + 96 + 1, beamWidth - halfTaper, 1);
					}
				}
			}
		}
	}
	private static void updateStage(final boolean b, final boolean b2, final boolean b3) {
		// The stage index picks the target in steps of 333. State 80 forces a fixed zoom.
		updateMixer(AppTHQplay.stageIndex * 333, false, b, b2, b3 || AppTHQplay.state == 80, true, false, 0);
	}
	private static void drawHud(final Graphics graphics, final boolean skipTop) {
		if (!skipTop) {
			paintSprite(343605772290L, 0, 0);
			setColorAndFill(EffectTable.skyColors[colorKey]);
			endRegion();
			graphics.setColor(EffectTable.bandColors[colorKey]);
			fillRect(graphics, 0, 82, screenWidth, 9);
		}
		paintSprite(386555445254L, 0, 0);
		setColorAndFill(AppTHQplay.stageLevel == 0 ? 15329769 : EffectTable.groundColors[colorKey]);
		graphics.setColor(AppTHQplay.stageLevel == 0 ? 12698049 : 13882323);
		fillRect(graphics, 0, (screenHeight >> 2) + 1, screenWidth, 1);
		fillRect(graphics, 0, screenHeight - 5, screenWidth, 3);
		graphics.setColor(2667992);
		fillRect(graphics, 0, screenHeight - 2, screenWidth, 2);
		endRegion();
		drawGradientBar(graphics, 13627381, 2667992, 0, 96, screenWidth, screenHeight - 96, 2);
	}
	private static void drawMenu(final Graphics graphics, final int n, final int n2, final int n3) {
		saveClip(graphics);
		setClip(graphics, n2, 0, screenWidth, screenHeight);
		final int offset = 0;
		pushClip(n2, offset, screenWidth, screenHeight, n2, offset);
		switch (n) {
		case 0: {
			final int bob = (AppTHQplay.freezeTimer > 0) ? 0 : sinScaled(AppTHQplay.frameCounter << 3, 2);
			drawFrame(AppTHQplay.screenGraphics, 278, 47, bob + 112);
			drawFlaggedBar(AppTHQplay.screenGraphics, 279, 47, bob + 112 + 3, 0, 34, false);
			break;
		}
		case 1: {
			drawBeatMeter(false);
			break;
		}
		case 2: {
			drawLevelMeter(false);
			break;
		}
		case 3: {
			prepareHud();
			renderHud(false);
			break;
		}
		default:
			break;
		}
		endRegion();
		restoreClip(graphics);
	}
	private static void drawTitle(final long n, final String s, final int n2, final int n3) {
		paintSprite(n, n2, 0);
		placeText(0, s, 3);
		endRegion();
		// Stage marks show only with this banner, and only when the text matches entry 8 or the
		// intro of state 42 has not finished.
		if (n == 2814827083595793L && s != null && (s.equals(lookupString(8)) || (AppTHQplay.state == 42 && !AppTHQplay.introDone))) {
			paintSprite(12947990664904712L, n2, 0);
			final int n4 = screenHeight >> 1;
			for (int i = 4; i >= 0; --i) {
				drawSprite(AppTHQplay.screenGraphics, 285, 3 + i * 7, n4, (AppTHQplay.stageMarks[AppTHQplay.stageIndex][i] == 2) ? 0 : 1);
			}
			endRegion();
		}
	}
	private static void drawBanner(final long n, final int n2) {
		final boolean first = n == 2533459478511674L;
		final boolean b = first || n == 12948033616805946L;
		final boolean b2 = n == 3377798511591529L;
		paintSprite(n, 0, n2);
		setColorAndFill(16777215);
		if (b2) {
			AppTHQplay.screenGraphics.setColor(14217720);
			drawRect(AppTHQplay.screenGraphics, 0, 0, screenWidth - 1, screenHeight - 1);
		}
		endRegion();
		if (b) {
			paintSprite(first ? 21955348831535108L : 11259299716530180L, 0, n2);
			drawSprite(AppTHQplay.screenGraphics, 14, 0, 0, first ? 0 : 1);
			endRegion();
		}
	}
	private static void drawVolumeBar(final Graphics graphics) {
		int n = 148;
		int n2;
		if (AppTHQplay.liftAnimating) {
			n2 = clamp(AppTHQplay.clock.elapsed() - AppTHQplay.liftStartTime << 1, 0, 1024);
			if (n2 == 1024) {
				AppTHQplay.liftAnimating = false;
			}
			if (!AppTHQplay.liftOpen) {
				n2 = 1024 - n2;
			}
		}
		else {
			n2 = (AppTHQplay.liftOpen ? 1024 : 0);
		}
		if (AppTHQplay.liftOpen || (n2 > 0 && !AppTHQplay.liftOpen)) {
			// A fully open lift raises the band top from 148 to 139 (1024*9 >> 10 = 9).
			n = 148 - (n2 * 9 >> 10);
		}
		graphics.setColor(EffectTable.groundColors[colorKey]);
		fillRect(graphics, 0, n, 128, screenHeight - n);
	}
	private static void drawLoading() {
		if (AppTHQplay.backgroundEnabled) {
			drawBackground(false);
			return;
		}
		setColorAndFill(16777215);
	}
	private static void drawMessage() {
		// A start of 0 or less means no message is showing.
		if (AppTHQplay.messageStart <= 0) {
			return;
		}
		final int now = AppTHQplay.messageClock.elapsed();
		// The timeline runs from -256 to 2256. From -256 to 0 the bar grows. Between 0 and 2000
		// the bar is full: text slides in before 256 and slides out from 1744. From 2000 the bar
		// shrinks. At 2256 or later the follow-up state is chosen instead.
		final int n = now - AppTHQplay.messageStart - 256;
		if (n < 2256) {
			final Graphics d = AppTHQplay.screenGraphics;
			d.setColor(16777215);
			final int fontHeight = getFontHeight(0);
			if (n > 0 && n < 2000) {
				final int n3 = screenWidth >> 1;
				final int n4 = screenHeight >> 1;
				fillRect(AppTHQplay.screenGraphics, 0, n4 - (fontHeight >> 1), screenWidth, fontHeight);
				if (n < 256) {
					drawText(0, AppTHQplay.message, screenWidth - sinScaled(n >> 1, n3), n4, 3);
				}
				else {
					if (n >= 1744) {
						drawText(0, AppTHQplay.message, n3 - sinScaled(n - 1744 >> 1, n3), n4, 3);
						return;
					}
					drawText(0, AppTHQplay.message, n3, n4, 3);
				}
			}
			else if (n > -256) {
				final int n2 = (n < 0) ? (fontHeight - sinScaled(abs(n) >> 1, fontHeight)) : (fontHeight - sinScaled(n - 2000 >> 1, fontHeight));
				fillRect(AppTHQplay.screenGraphics, 0, (screenHeight >> 1) - (n2 >> 1), screenWidth, n2);
			}
			return;
		}
		// Once the message has run, this state request repeats on every call until the message is
		// replaced or cleared.
		if (AppTHQplay.message.equals(lookupString(23)) || AppTHQplay.message.equals(lookupString(25)) || AppTHQplay.message.equals(lookupString(26))) {
			AppTHQplay.nextState = 70;
			return;
		}
		if (AppTHQplay.message.equals(lookupString(24))) {
			AppTHQplay.nextState = 71;
		}
	}
}
