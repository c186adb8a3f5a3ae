import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener {
    private static boolean running;
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int stateTimer;
    private static int[] stats = new int[21];
    private static int selection = -1;
    private static int lives = 3;
    private static int maxLives = 3;
    private static final int[] imageTable = new int[351];
    private static int[] spriteOffsets;
    private static int[] spriteSizes;
    private static int viewX;
    private static int viewY;
    private static byte[][] resources;
    private static int cursorRow;
    private static int cursorCol;
    private static long lastKeyTime;
    private static long startTime;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int screenId;
    private static int prevScreenId;
    private static int nextScreenId;
    private static int difficulty;
    private static int challengeDifficulty;
    private static byte[][] levelData;
    private static final Clock gameClock;
    private static int mode;
    private static boolean paused;
    private static int[] menuItems;
    private static int[] menuValues;
    private static int score;
    private static int spawnDelay;
    private static int lastSpawnTick;
    private static boolean failed;
    private static boolean patternDone;
    private static int roundNumber;
    private static boolean sequenceFinished;
    private static int speedBonus;
    private static byte[] pointValues;
    private static int stage;
    private static byte[][] patterns;
    private static byte[][] patternSteps;
    private static byte[][] stepConfig;
    private static int laneMask;
    private static byte[] buffer;
    private static byte[] saveData;
    private static int[] trackX;
    private static byte[] figureSizes;
    private static byte[] jumperStyles;
    private static int[] jumperX;
    private static int[] jumperY;
    private static int[] spawnTick;
    private static int[] jumperRise;
    private static int[] jumperFall;
    private static byte[] jumperState;
    private static byte[] jumperLane;
    private static byte[] jumperSize;
    private static int[] dropSpeed;
    private static int[] dropX;
    private static int[] dropY;
    private static int[] dropTick;
    private static byte[] dropHeight;
    private static byte[] dropTimer;
    private static byte[] dropKind;
    private static int dropSpawnX;
    private static int activeDrop;
    private static int dropCounter;
    private static int lastDirection;
    private static int prevDirection;
    private static int direction;
    private static int fireState;
    private static int aimValue;
    private static int lastFireTick;
    private static int directionStartTick;
    private static int[] shotArcY;
    private static int[] shotAngle;
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotDuration;
    private static byte[] shotScale;
    private static byte[] shotTarget;
    private static boolean[] shotFromLeft;
    private static boolean[] shotIsBomb;
    private static int[] shotLaunchTick;
    private static String[] playerNames;
    private static long[] packedSettings;
    private static byte[][] unlockTable;
    private static boolean restricted;
    private static boolean practiceMode;
    private static int flashTimer;
    private static Clock introClock;
    private static int tick;
    private static boolean challengeMode;
    private static int selectedTarget;
    private static byte trainingMode;
    private static int introDelay;

    // Starts a new jumper in a free slot, using the current step's settings
    private static void spawnJumper() {
        if (!isGameOver() && !sequenceFinished) {
            advanceStep(true, false);
            if (sequenceFinished) {
                return;
            }
            if (laneMask == 0) {
                patternDone = true;
                return;
            }
            patternDone = false;
            int tries = 0;
            // Searches the 9 jumper slots from the top down. A slot is free while its spawnTick is
            // negative, and -1 means nothing is spawned.
            int slot = 8;
            int found;
            while (true) {
                if (slot < 0) {
                    found = -1;
                    break;
                }
                if (spawnTick[slot] < 0) {
                    found = slot;
                    break;
                }
                slot--;
            }
            int index = found;
            if (found >= 0) {
                int matchedTime = 0;
                int laneBusy = 0;
                int joinGroup = 0;
                // Keeps bits of the step value as a size. For example, 10 >> 1 = 5, 5 << 3 = 40,
                // and 40 >> 4 = 2. The byte is sign-extended first, so a negative value stays
                // negative.
                jumperSize[index] = (byte) (stepConfig[1][0] >> 1 << 3 >> 4);
                jumperLane[index] = stepConfig[1][1];
                if (jumperLane[index] == 0) {
                    jumperLane[index] = 1;
                    int spare = 0;
                    // The min keeps the start lane within 1..4, the range the wrap below relies
                    // on.
                    int lane = min(4, 1 + random(4));
                    int laneFree;
                    do {
                        laneFree = 1;
                        for (int j = 0; j < 9; j++) {
                            if (spawnTick[j] >= 0 && lane == jumperLane[j]) {
                                laneFree = 0;
                            }
                        }
                        if (laneFree != 0) {
                            jumperLane[index] = (byte) lane;
                            break;
                        }
                        lane++;
                        tries++;
                        if (lane > 4) {
                            lane = 1;
                        }
                    } while (tries < 4);
                    int attempts = 0;
                    if (laneFree == 0) {
                        // No free lane: share a busy one, matching a group already in the air if possible
                        search: while (true) {
                            laneBusy = 0;
                            int j = 0;
                            while (true) {
                                if (j < 9) {
                                    // A slot only counts here if it is in use, still inside its
                                    // airtime window, and in the lane under test.
                                    if (spawnTick[j] < 0 || tick - spawnTick[j] - 5 >= jumperFall[j] + jumperRise[j] + 5
                                            || jumperLane[index] != jumperLane[j]) {
                                        j++;
                                        continue;
                                    }
                                    laneBusy = 1;
                                    if (jumperState[j] <= 0) {
                                        j++;
                                        continue;
                                    }
                                    int allActive = 1;
                                    for (int m = 0; m < 9; m++) {
                                        if (spawnTick[m] >= 0 && jumperLane[index] == jumperLane[m] && jumperState[m] == 0) {
                                            allActive = 0;
                                        }
                                    }
                                    if (allActive == 0) {
                                        j++;
                                        continue;
                                    }
                                    joinGroup = 1;
                                    matchedTime = jumperFall[j];
                                    // Setting attempts to 3 makes the increment below reach 4,
                                    // which ends the whole search with joinGroup set.
                                    attempts = 3;
                                }
                                attempts++;
                                if (laneBusy != 0 && attempts < 4 && joinGroup == 0) {
                                    jumperLane[index]++;
                                    if (jumperLane[index] > 4) {
                                        jumperLane[index] = 1;
                                    }
                                }
                                // Each pass of the outer loop tests one lane. Once four attempts
                                // are used, the jumper keeps whatever lane it reached, busy or
                                // not.
                                if (laneBusy != 0 && attempts < 4) {
                                    break;
                                }
                                break search;
                            }
                        }
                    }
                }
                spawnDelay = stepConfig[1][2];
                // A jumper that joins a group rises for as long as the matched jumper falls, so
                // the two move together.
                jumperRise[index] = laneBusy != 0 && joinGroup != 0 ? matchedTime : (int) stepConfig[1][3];
                jumperFall[index] = stepConfig[1][4];
                pointValues[index] = stepConfig[1][5];
                // For easy early rounds, times are raised by half, so 12 becomes 18. Values of 1
                // or less are left unchanged.
                if (difficulty == 0 && roundNumber < 10 && !challengeMode) {
                    if (spawnDelay > 1) {
                        spawnDelay += spawnDelay / 2;
                    }
                    if (jumperRise[index] > 1) {
                        jumperRise[index] += jumperRise[index] / 2;
                    }
                    if (jumperFall[index] > 1) {
                        jumperFall[index] += jumperFall[index] / 2;
                    }
                }
                jumperStyles[index] = stepConfig[1][6];
                jumperState[index] = 0;
                // Setting a non-negative spawn tick claims the slot.
                spawnTick[index] = tick;
                lastSpawnTick = tick;
            }
            return;
        }
    }

    private static void clearJumper(int index) {
        // A large negative tick marks the slot free, and it keeps age-based checks such as
        // isAirborne from matching.
        spawnTick[index] = -10000;
        jumperState[index] = 0;
    }

    private static void spawnDrop() {
        // There are two drop slots. A slot is free while its dropTimer is 0, and resetDrop sets it
        // to 22 to claim it.
        int slot = 1;
        int found;
        while (true) {
            if (slot < 0) {
                found = -1;
                break;
            }
            if (dropTimer[slot] == 0) {
                found = slot;
                break;
            }
            slot--;
        }
        int index = found;
        if (found >= 0) {
            activeDrop = index;
            resetDrop(index);
        }
    }

    private static void resetDrop(int index) {
        dropKind[index] = 0;
        dropX[index] = dropSpawnX;
        dropTimer[index] = 22;
        dropHeight[index] = 22;
        dropY[index] = screenHeight + 22;
        dropSpeed[index] = 0;
        dropTick[index] = -10000;
        dropCounter = 0;
    }

    // Draws a jumper above the ground line (y 115) and its shadow below it
    private static void drawJumper(Graphics graphics, int elapsed, int duration, int index, int kind) {
        // The figure is clipped to the area above the ground line at y 115 and its shadow to the
        // area below it. The full clip is restored at the end.
        clip(graphics, 0, 0, screenWidth, 115);
        int single = kind == 1 ? 1 : 0;
        int ten = kind == 10 ? 1 : 0;
        int twenty = kind == 20 ? 1 : 0;
        int height = jumperSize[index] << 1;
        int amplitude = kind < 0 ? height + 23
                : kind == 0 ? height : ten == 0 && twenty == 0 ? single != 0 ? 23 + jumperSize[index] : 92 + jumperSize[index] : (int) jumperSize[index];
        // Phase runs from 0 to 128 over the duration. For example, elapsed 5 of 20 gives 32. The
        // duration must not be 0.
        int phase = (elapsed << 7) / duration;
        jumperY[index] = kind < 0 ? height + 115 - sine(phase, amplitude)
                : kind == 0 ? amplitude + 115 - sine(phase, amplitude)
                : ten != 0 ? 115 + sine(phase, amplitude)
                : twenty != 0 ? 92 + sine(phase, amplitude) : single != 0 ? 115 - sine(phase, amplitude) + jumperSize[index] : 92 - sine(phase, amplitude) + jumperSize[index];
        drawFigure(graphics, jumperStyles[index], jumperX[index], jumperY[index], index, height);
        int shadowBase = ten == 0 && single == 0 ? height : (int) jumperSize[index];
        int unusedOffset = 0;
        int shadowOffset;
        if (kind > 0 && ten == 0 && single == 0) {
            shadowOffset = shadowBase;
        } else {
            shadowOffset = sine(phase, shadowBase);
        }
        clip(graphics, 0, 115, screenWidth, screenHeight - 115);
        int size = height;
        drawSpriteScaled(graphics, (height == figureSizes[0] ? 0 : size == figureSizes[1] ? 1 : 2) + 289, jumperX[index],
                single != 0 ? 115 - shadowBase + shadowOffset : ten != 0 ? 115 - shadowOffset : 115 - (shadowBase - shadowOffset), 0, size, false);
        clip(graphics, 0, 0, screenWidth, screenHeight);
    }

    private static int styleFlag(int index) {
        int value;
        // Field 2 values 0, 4 and 5 give 1, and every other value gives 0.
        switch (value = packedField(index, 2)) {
            case 0:
            case 4:
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    private static int sideOf(int index) {
        int value;
        // Field 3 value 1 gives 1, value 2 gives -1, and any other value gives 0.
        switch (value = packedField(index, 3)) {
            case 1:
                return 1;
            case 2:
                return -1;
            default:
                return 0;
        }
    }

    private static void drawCrowd(boolean intro) {
        // The seed is reset before each pass, so the same Fx.nextInt calls come in the same order
        // every frame.
        Fx.setSeed(555);
        int elapsed = introDelay > 0 ? 0 : gameClock.elapsed();
        int introElapsed = introClock.elapsed();
        for (int n = 3; n >= 0; n--) {
            int sizeIndex = 1 + Fx.nextInt(2);
            // Crowd x positions are 25, 51, 77 and 103 for n = 0..3.
            int x = 12 + (n * 26 + 13);
            if (intro) {
                int unused = 0;
                // Intro figures are drawn only for the first 1024 units of the intro clock.
                if (introElapsed < 1024) {
                    clip(screenGraphics, 0, 0, screenWidth, 115);
                    int lift = sine(introElapsed >> 3, 9 * (figureSizes[sizeIndex] >> 3));
                    // The index -n % 3 - 1 is always negative (-1, -2, -3, -1), so drawFigure uses
                    // idle frames and never reads jumper arrays.
                    drawFigure(screenGraphics, n, x, lift + 115, -n % 3 - 1, figureSizes[sizeIndex]);
                    clip(screenGraphics, 0, 115, screenWidth, screenHeight - 115);
                    int shadowSize = figureSizes[sizeIndex] << 1;
                    int shadowType = figureSizes[sizeIndex] == figureSizes[0] ? 0 : figureSizes[sizeIndex] == figureSizes[1] ? 1 : 2;
                    drawSpriteScaled(screenGraphics, shadowType + 289, x - (sizeIndex >> 1), 115 - lift, sizeIndex, shadowSize, false);
                    clip(screenGraphics, 0, 0, screenWidth, screenHeight);
                }
            } else {
                int lift = sine((elapsed << 7) / (n * 48 + Fx.nextInt(512)), 1);
                int shadowSize = figureSizes[sizeIndex] << 1;
                int shadowType = figureSizes[sizeIndex] == figureSizes[0] ? 0 : figureSizes[sizeIndex] == figureSizes[1] ? 1 : 2;
                drawSpriteScaled(screenGraphics, shadowType + 289, x - (sizeIndex >> 1), 114 - (lift >> 1), 0, shadowSize, false);
                drawFigure(screenGraphics, n, x, lift + 115, -n % 3 - 1, figureSizes[sizeIndex]);
            }
        }
    }

    // Draws a figure; while flashing, also a swaying line below it and a colored marker
    private static void drawFigure(Graphics graphics, int colorIndex, int x, int y, int index, int size) {
        if (flashTimer > 0) {
            beginEffect(graphics);
        }
        clip(graphics, 0, 0, screenWidth, 115);
        Fx.setSeed(555);
        if (flashTimer > 0 && index >= 0) {
            int lineColor = 0;
            Graphics target = graphics;
            graphics.setColor(lineColor);
            int unused = 0;
            int lifted = 0;
            if (jumperState[index] == 2) {
                lifted = 1;
            }
            int fromX = x;
            int fromY = y;
            int toX = fromX;
            int toY = fromY + 6;
            int wave = tick >> 1;
            // Five segments of 6 pixels each. Only the first one sways at its end.
            for (int segment = 4; segment >= 0; segment--) {
                // Masking with 0x1ff keeps the phase in 0..511 as the tick grows.
                int sway = sine((wave + (4 - segment)) * 48 & 0x1ff, 2);
                int endX = 4 - segment == 0 ? toX + sway : toX;
                int offset = 0;
                if (lifted != 0) {
                    // A lifted jumper's line is shifted by about 1.19 times its gap to the ground.
                    // For example, a gap of 20 gives 20 * 38 >> 5 = 23.
                    offset = (115 - (y + size)) * 38 >> 5;
                }
                drawLine(graphics, fromX + 1, fromY + offset, endX + 1, toY + offset);
                fromX = endX;
                fromY = toY;
                toX = x + sway;
                toY += 6;
            }
        }
        int drawX = x + sine((tick >> 1) * 48 & 0x1ff, 1);
        drawSprite(graphics, 286 + (size == figureSizes[0] ? 0 : size == figureSizes[1] ? 1 : 2), drawX, y, index < 0 ? idleFrame(index + 1) : (int) jumperStyles[index]);
        if (flashTimer > 0) {
            int markerColor = Tables.flashColors[colorIndex % Tables.flashColors.length];
            Graphics target = graphics;
            graphics.setColor(markerColor);
            fillRect(graphics, drawX - 1 + 1, y - 1, 3, 3);
        }
        // beginEffect and endEffect are only paired while flashTimer is above 0. Without the
        // flash, only the clip is reset.
        if (flashTimer == 0) {
            clip(graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        endEffect(graphics);
    }

    private static boolean isAirborne(int index) {
        int age = tick - spawnTick[index];
        int fallStart = jumperRise[index] + 10;
        // A jumper is airborne from tick 5 to rise + 5 after its spawn, and again from rise + 10
        // to rise + 10 + fall. With rise 12 and fall 8, that is ticks 5..17 and 22..30, with a
        // pause between.
        if (age >= 5 && age <= jumperRise[index] + 5 || age >= fallStart && age <= fallStart + jumperFall[index]) {
            return true;
        }
        return false;
    }

    // Moves shots, reads input, resolves arriving shots and spawns new ones
    private static void updateShots(boolean moveOnly) {
        for (int i = 6; i >= 0; i--) {
            if (shotScale[i] > 0) {
                int age;
                // Shot slots 0..6 keep their start tick in spawnTick, the same array the jumper
                // slots use. The shot launches 10 ticks after that tick.
                if ((age = tick - spawnTick[i]) == 10) {
                    shotLaunchTick[i] = tick;
                    int tx = targetX(i);
                    int ty = targetY(i);
                    long target = vec(toFixed(tx), toFixed(ty));
                    long delta;
                    // The angle is taken once, at launch, from a fixed side origin to the target.
                    // After arrival the shot keeps moving along this angle.
                    int angle = vecAngle(delta = vecSub(shotFromLeft[i] ? -237494510616576L : 3588805954043904L, target));
                    shotAngle[i] = angle;
                } else if (age > 10) {
                    int flight = tick - shotLaunchTick[i];
                    int duration = shotDuration[i];
                    int progress = (flight << 7) / duration;
                    // The drawn scale shrinks from 17 as the shot flies. Reaching exactly 3 frees
                    // the slot.
                    shotScale[i] = (byte) (17 - sine(progress >> 1, 14));
                    if (shotScale[i] == 3) {
                        shotScale[i] = 0;
                    }
                    if (flight < duration) {
                        int tx = targetX(i);
                        int ty = targetY(i);
                        int unused = 0;
                        shotX[i] = shotFromLeft[i] ? -9 + sine(progress, tx - -9) : 136 + sine(progress, tx - 136);
                        shotY[i] = 160 + sine(progress, ty - 160);
                        AppTHQplay.shotArcY[i] = 160 + sine(progress, -27);
                    } else {
                        // vec packs x into the high 32 bits and y into the low 32 bits. This is
                        // why x is read with >> 32 and y with a plain int cast.
                        long position = vec(toFixed(shotX[i]), toFixed(shotY[i]));
                        long arcPosition = vec(toFixed(shotX[i]), toFixed(AppTHQplay.shotArcY[i]));
                        int speed = !shotFromLeft[i] && shotTarget[i] != 1 ? -3000 : -8000;
                        long step = vec(cosine(shotAngle[i], speed), -sine(shotAngle[i], 3000));
                        long moved = vecAdd(position, step);
                        long arcMoved = vecAdd(arcPosition, step);
                        int[] arcYs = AppTHQplay.shotArcY;
                        long arcCopy = arcMoved;
                        arcYs[i] = fromFixed((int) arcMoved);
                        int[] xs = shotX;
                        long movedCopy = moved;
                        xs[i] = fromFixed((int) (moved >> 32));
                        int[] ys = shotY;
                        long movedCopy2 = moved;
                        ys[i] = fromFixed((int) moved);
                    }
                }
            }
        }
        if (moveOnly) {
            return;
        }
        int key = readKey(false);
        int cooling;
        // Firing counts only once 16 ticks have passed since the last fire, and it comes from
        // action 8, key 53 or the pointer. A fire sets fireState to -1, restarts the cooldown and
        // drops buffered keys.
        if ((fireState = (cooling = tick - lastFireTick < 16 ? 1 : 0) == 0 ? (!isActionDown(8) && !isKeyDown(53) ? 0 : 1) == 0 && !isPointerDown(false) ? 0 : -1 : 0) < 0) {
            lastFireTick = tick;
            clearKeys();
            lastKeyTime = 0L;
        }
        int keyDir = keyDirection(key);
        // Direction is forced to 0 while firing or cooling down. Because of this, a lane 1 or 3
        // shot cannot be caught during that time.
        direction = fireState >= 0 && cooling == 0 ? keyDir : 0;
        if (keyDir != 0) {
            lastDirection = keyDir;
        }
        // A new press is detected against prevDirection, which is saved at the end of this method.
        if (direction != 0 && prevDirection == 0) {
            directionStartTick = tick;
        }
        // When a pattern has ended and no shot is in flight, the next pattern's delay and message
        // are set between 11 and 20 ticks after the last spawn. If more than 20 ticks have passed,
        // the wait starts over.
        if (patternDone) {
            int idle = 1;
            for (int j = 6; j >= 0; j--) {
                if (shotScale[j] > 0) {
                    idle = 0;
                }
            }
            if (idle != 0) {
                if (tick - lastSpawnTick > 20) {
                    lastSpawnTick = tick;
                } else if (tick - lastSpawnTick > 10) {
                    spawnDelay = stepConfig[0][0];
                    // Text index 142 + min(6, ...) stays at 148 or below.
                    showMessage(getText(142 + min(6, stepConfig[0][1] - 1 + random(7))));
                    lastSpawnTick = tick;
                    patternDone = false;
                }
            }
        }
        int advanced = stage > 3 ? 1 : 0;
        for (int j = 6; j >= 0; j--) {
            if (shotScale[j] > 0) {
                int flight;
                if ((flight = tick - shotLaunchTick[j]) == shotDuration[j]) {
                    // Lane 1 is caught by pressing left (direction < 0) and lane 3 by pressing
                    // right. Lane 4 needs aimValue below 59. Every other lane needs no direction
                    // and aimValue above 59, so an aimValue of exactly 59 catches only lanes 1 and
                    // 3.
                    int caught = shotTarget[j] == 1 ? direction < 0 ? 1 : 0
                            : shotTarget[j] == 3 ? direction > 0 ? 1 : 0
                            : shotTarget[j] == 4 ? aimValue < 59 ? 1 : 0 : direction == 0 && aimValue > 59 ? 1 : 0;
                    int kind = shotIsBomb[j] ? Tables.targetKinds.length - 1 : shotTarget[j] - 1;
                    // A shot fails the round when a normal shot is missed, a bomb is caught, or,
                    // after stage 3, a kind other than selectedTarget is caught. Practice mode
                    // never fails.
                    if ((caught == 0 && !shotIsBomb[j] || caught != 0 && shotIsBomb[j] || caught != 0 && advanced != 0 && selectedTarget != kind) && !practiceMode) {
                        // After stage 3, missing a shot whose kind is not the selected one does
                        // not fail the round.
                        if (advanced == 0 || caught != 0 || selectedTarget == kind) {
                            failed = true;
                            showMessage(getText(23));
                            if (shotIsBomb[j] || caught != 0 && advanced != 0 && selectedTarget != kind) {
                                Fx.burst(toFixed(shotX[j]), toFixed(shotY[j]), 10, shotTarget[j] - 1, shotIsBomb[j] ? 2000 : 1);
                                shotScale[j] = 0;
                            }
                        }
                    } else if (!shotIsBomb[j]) {
                        if (!failed && !isGameOver()) {
                            if (trainingMode != 0 && !challengeMode) {
                                score++;
                            } else {
                                int level = challengeMode ? challengeDifficulty : difficulty;
                                // Points are the step value times 10, 15 or 20 for each level. For
                                // example, 3 at level 1 gives 45.
                                int points = pointValues[j] * (level == 0 ? 10 : level == 1 ? 15 : 20);
                                score += points;
                                Fx.popScore(targetX(j), targetY(j), targetY(j) - 26, points);
                            }
                        }
                        Fx.burst(toFixed(shotX[j]), toFixed(shotY[j]), 10, shotTarget[j] - 1, 1);
                        shotScale[j] = 0;
                    }
                } else if (flight >= shotDuration[j] + 10 && shotLaunchTick[j] > 0) {
                    shotScale[j] = 0;
                }
            }
        }
        int sinceSpawn;
        if ((sinceSpawn = tick - lastSpawnTick) > spawnDelay && !failed && !patternDone && (!isGameOver() && !sequenceFinished)) {
            advanceStep(true, false);
            if (!sequenceFinished) {
                if (laneMask != 0) {
                    patternDone = false;
                    int slot = 6;
                    int found;
                    while (true) {
                        if (slot < 0) {
                            found = -1;
                            break;
                        }
                        if (shotScale[slot] == 0) {
                            found = slot;
                            break;
                        }
                        slot--;
                    }
                    int index = found;
                    if (index >= 0) {
                        clearShot(found);
                        // Lanes are bits 1..4 of laneMask. When several bits are set, the highest
                        // lane's settings are the ones that are kept.
                        for (int lane = 1; lane < 5; lane++) {
                            if ((laneMask & 1 << lane) != 0) {
                                shotTarget[index] = (byte) lane;
                                shotFromLeft[index] = stepConfig[lane][0] == 0;
                                shotDuration[index] = 8 + 1 * stepConfig[lane][1];
                                spawnDelay = stepConfig[lane][2];
                                shotIsBomb[index] = stepConfig[lane][4] != 0;
                                pointValues[index] = stepConfig[lane][5];
                            }
                        }
                        spawnTick[index] = tick;
                        shotScale[index] = 17;
                        shotX[index] = shotFromLeft[index] ? -9 : 136;
                        shotY[index] = 160;
                        lastSpawnTick = tick;
                        if (difficulty == 0 && roundNumber < 6 && !challengeMode) {
                            if (shotDuration[index] > 1) {
                                // On the easiest difficulty, in early rounds outside challenge
                                // mode, flight time and spawn delay grow by half. For example, 20
                                // becomes 30.
                                shotDuration[index] += shotDuration[index] >> 1;
                            }
                            if (spawnDelay > 1) {
                                spawnDelay += spawnDelay >> 1;
                            }
                        }
                        if (speedBonus > 0) {
                            // Each point of speedBonus cuts 1/20 of the value. With a bonus of 5,
                            // a duration of 40 becomes 40 - 200/20 = 30.
                            shotDuration[index] -= speedBonus * shotDuration[index] / 20;
                            spawnDelay -= speedBonus * spawnDelay / 20;
                        }
                    }
                } else {
                    patternDone = true;
                }
            }
        }
        prevDirection = direction;
    }

    private static int facingFrame(int frame) {
        if (lastDirection > 0) {
            return frame;
        }
        // Facing right uses the base frame, and the other direction uses the frame 5 places later.
        return frame + 5;
    }

    private static void drawIcon(Graphics graphics, int x, int y, int frame) {
        drawSpriteScaled(graphics, 154, x, y, frame, false);
    }

    private static void clearShot(int index) {
        shotArcY[index] = 160;
        shotAngle[index] = 0;
        pointValues[index] = 0;
        shotX[index] = 0;
        shotY[index] = 0;
        shotScale[index] = 0;
        shotDuration[index] = 0;
        spawnTick[index] = -10000;
        shotLaunchTick[index] = -10000;
        shotTarget[index] = 0;
        shotIsBomb[index] = false;
        shotFromLeft[index] = true;
    }

    private static int targetX(int index) {
        // Target x is 34 for lane 1, 94 for lane 3 and 64 for the others.
        return (shotTarget[index] == 1 ? -30 : shotTarget[index] == 3 ? 30 : 0) + 64;
    }

    private static int targetY(int index) {
        // Target y is 82 for lanes 1 and 3, 76 for lane 2 and 54 for lane 4.
        return 75 + (shotTarget[index] == 4 ? -21 : 1) + (shotTarget[index] % 2 == 0 ? 0 : 6);
    }

    // Stores the entered name, or the default one when it is empty or blank
    private static void storePlayerName() {
        String name = readInput(true);
        int blank = 1;
        if (name != null) {
            for (int c = 0; c < name.length(); c++) {
                if (name.charAt(c) != ' ') {
                    blank = 0;
                    break;
                }
            }
        }
        // A null, empty or all-space name falls back to text 252.
        if (blank != 0 || name == null || name.length() == 0) {
            name = getText(252);
        }
        playerNames[currentSlot()] = name;
    }

    private static boolean isSpecialScreen() {
        int index;
        // True only for screen ids 7, 8 and 14.
        if ((index = screenId - 1) != 6 && index != 7 && index != 13) {
            return false;
        }
        return true;
    }

    private static boolean isScreenAllowed() {
        if (restricted && screenId == 10) {
            return false;
        }
        return true;
    }

    private static boolean isUnlocked() {
        if (mode != 19 && screenId != 0) {
            // Ids above 16 all share table row 15. Mode 19 and screen 0 are always unlocked.
            if (unlockTable[min(15, screenId - 1)][currentDifficulty()] != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Reads the 3-bit field number "field" of the packed setting
    private static int packedField(int index, int field) {
        // Field f takes bits 3f..3f+2, so the value is 0..7. Field 2 gives (settings & 0x1C0) >>
        // 6.
        return (int) ((packedSettings[index] & 7L << field * 3) >> field * 3);
    }
}
