/**
 * Keeps a fixed pool of 15 preallocated visual effects, with the first count slots live, so
 * spawning allocates nothing after initPool. Spawn helpers pass a type code and parameters to
 * addEffect, which fills the next free slot or, when the pool is full, may overwrite a capped
 * entry. updatePool ages each live entry by the time since its previous call and removes those
 * past their type's limit by shifting later entries down. drawPool, updateTimed and updateSpecial
 * each walk the live slots from last to first and send their own types to AppTHQplay painters,
 * which read the fields and getRatio.
 */
public final class EffectPool {
    private static EffectPool[] pool = null;
    /**
     * Number of live entries; slots 0 to count-1 are live and the rest are parked objects kept for
     * reuse.
     */
    static int count = 0;
    /**
     * Time passed to the previous updatePool call; each call ages entries by the difference.
     */
    private static int lastTime;
    private static int randomSeed;
    // bits 0-7: type, bits 8-15: pool index, bits 16-31: age
    private int packed;
    int x;
    int y;
    /**
     * Meaning depends on type: a colour for smoke and debris, an end y for score labels, a random
     * seed for flashes, a mark count for bars.
     */
    int life;
    int value;
    int angle;
    int tint;
    int dir;

    static final void setSeed(int seed) {
        randomSeed = seed;
    }

    /**
     * Increments the seed and hashes it rather than stepping a generator, so each result depends
     * only on the number of calls since setSeed; the mask keeps it non-negative before % range,
     * giving 0 to range-1, and a range of 0 throws ArithmeticException.
     */
    static final int nextRandom(int range) {
        int seed = randomSeed + 1;
        randomSeed = seed;
        return ((((seed ^ 0xdeece66d) * -554899859) + 11) & Integer.MAX_VALUE) % range;
    }

    static final void spawnSmoke(int x, int y, int color) {
        int seed = AppTHQplay.randomBelow(9999);
        addEffect(1, x, y, color, seed, 0, 0, 0);
    }

    static final void spawnSparks(int x, int y, int life) {
        // A spark takes two slots: a type 2 glow painted by drawPool and a type 10 ripple painted
        // by updateSpecial, each with its own seed.
        addEffect(2, x, y, life, AppTHQplay.randomBelow(9999), 0, 0, 0);
        addEffect(10, x, y, life, AppTHQplay.randomBelow(9999), 0, 0, 0);
    }

    static final void spawnBurst(int x, int y, int life, int value, int angle) {
        addEffect(3, x, y, life, value, angle, 0, 0);
    }

    static final void spawnScoreLabel(int x, int y, int endY, int points) {
        addEffect(4, x, y, endY, points, 0, 0, 0);
    }

    static final void spawnFlash(int x, int y) {
        int seed = AppTHQplay.randomBelow(9999);
        addEffect(9, x, y, seed, 0, 0, 0, 0);
    }

    static final void spawnDebris(int nTh, int pTh, int dir) {
        // Passes only on ticks where tick mod 70 equals 5, adding ten type 8 entries at once.
        if (AppTHQplay.tick % 70 != 0 && AppTHQplay.tick % 70 == 5) {
            int halfW = AppTHQplay.screenWidth >> 1;
            int quarterW = AppTHQplay.screenWidth >> 2;
            int quarterH = AppTHQplay.screenHeight >> 2;
            int halfH = AppTHQplay.screenHeight >> 1;
            for (int i = 9; i >= 0; i--) {
                // x starts at 0 or screenHeight with equal odds; y, angle and tint come from
                // random offsets, and life holds one of four debris colours.
                int x = AppTHQplay.toFixedPoint(AppTHQplay.randomBelow(100) < 50 ? 0 : AppTHQplay.screenHeight);
                int y = AppTHQplay.toFixedPoint(halfW + AppTHQplay.randomBelow(quarterW));
                int angle = AppTHQplay.toFixedPoint(quarterH + AppTHQplay.randomBelow(halfH));
                int tint = AppTHQplay.toFixedPoint(AppTHQplay.randomBelow(quarterW));
                int color = EffectTable.debrisColors[AppTHQplay.randomBelow(4)];
                int seed = AppTHQplay.randomBelow(9999);
                // Type 8 is not capped, so when the pool is full debris can replace capped
                // entries.
                addEffect(8, x, y, color, seed, angle, tint, dir);
            }
        }
    }

    static final void spawnAmbient() {
        // One branch per tick: every 128th tick outside theme 2 adds stripes (type 7), otherwise
        // every 32nd tick adds a disc (type 5), otherwise every 4th tick adds bars (type 6); on
        // theme 2 a multiple of 128 falls through to the disc branch.
        if ((AppTHQplay.tick & 127) == 0 && AppTHQplay.theme != 2) {
            int seed = AppTHQplay.randomBelow(9999);
            addEffect(7, 0, 0, 3, seed, 0, 0, 0);
            return;
        }
        if ((AppTHQplay.tick & 31) == 0) {
            // Disc x is a quarter of screenHeight plus a random part below half of it, and y is 96
            // plus randomBelow(13), both passed through toFixedPoint.
            int x = AppTHQplay.toFixedPoint((AppTHQplay.screenHeight >> 2) + AppTHQplay.randomBelow(AppTHQplay.screenHeight >> 1));
            int y = AppTHQplay.toFixedPoint(96 + AppTHQplay.randomBelow(13));
            addEffect(5, x, y, 128, 0, 0, 0, 0);
            return;
        }
        if ((AppTHQplay.tick & 3) == 0) {
            int markCount = AppTHQplay.theme == 0 ? 6 : 2;
            int seed = AppTHQplay.randomBelow(9999);
            addEffect(6, 0, 0, markCount, seed, 0, 0, 0);
        }
    }

    /**
     * Each slot's packed index starts equal to its array position.
     */
    private EffectPool(int index) {
        setIndex(index);
    }

    static final void initPool() {
        // Allocates only when the pool or its first slot is null; every call empties the pool by
        // resetting count.
        if (pool == null || pool[0] == null) {
            pool = new EffectPool[15];
            for (int i = 0; i < 15; i++) {
                pool[i] = new EffectPool(i);
            }
        }
        count = 0;
    }

    static final void clearPool() {
        // Keeps the objects; later addEffect calls overwrite them.
        count = 0;
    }

    static final void updatePool(int time) {
        // Example: lastTime 1000 and time 1040 give dt 40, so a type 1 entry aged 1980 (limit
        // 2000) reaches 2020 and expires.
        int dt = time - lastTime;
        // Walks from the last live slot down, so entries shifted down by a removal have already
        // been aged in this call and are not aged twice.
        int i = count;
        while (true) {
            int prev = i;
            i--;
            if (prev > 0) {
                EffectPool p = pool[i];
                int age = p.getAge() + dt;
                if (age > p.getLimit()) {
                    // Expired: shift the following entries down and park this one after them
                    int idx = p.getIndex();
                    EffectPool expired = pool[idx];
                    while (idx < count - 1) {
                        pool[idx] = pool[idx + 1];
                        pool[idx].setIndex(idx);
                        idx++;
                    }
                    // Example: with count 3 and slot 0 expiring, old slots 1 and 2 move to 0 and 1
                    // and the expired object sits at 2, outside the new count of 2.
                    pool[idx] = expired;
                    pool[idx].setIndex(idx);
                    count--;
                }
                // Puts the new age in the high 16 bits and keeps type and index; an expired object
                // is written too, but it now lies beyond count.
                p.packed = (p.packed & 65535) | (age << 16);
            } else {
                lastTime = time;
                return;
            }
        }
    }

    static final void drawPool() {
        // Paints types 1, 2, 3, 4, 8 and 9 from the last slot to the first, so lower slots are
        // painted later.
        int i = count;
        while (true) {
            int prev = i;
            i--;
            if (prev > 0) {
                EffectPool p = pool[i];
                switch (p.getType()) {
                    case 1:
                        AppTHQplay.drawStarfield(p);
                        break;
                    case 2:
                        AppTHQplay.drawGlow(p);
                        break;
                    case 3:
                        AppTHQplay.drawBurst(p);
                        break;
                    case 4:
                        AppTHQplay.drawLabel(p);
                        break;
                    case 8:
                        AppTHQplay.drawParticles(p);
                        break;
                    case 9:
                        AppTHQplay.drawRing(p);
                        break;
                }
            } else {
                return;
            }
        }
    }

    static final void updateTimed() {
        int i = count;
        while (true) {
            int prev = i;
            i--;
            if (prev > 0) {
                EffectPool p = pool[i];
                switch (p.getType()) {
                    case 5:
                        AppTHQplay.drawDisc(p);
                        break;
                    case 6:
                        AppTHQplay.drawBars(p);
                        break;
                    case 7:
                        // Stripes are skipped while currentState() returns 125.
                        if (AppTHQplay.currentState() != 125) {
                            AppTHQplay.drawStripes(p);
                            break;
                        }
                        break;
                }
            } else {
                return;
            }
        }
    }

    static final void updateSpecial() {
        int i = count;
        while (true) {
            int prev = i;
            i--;
            if (prev > 0) {
                EffectPool p = pool[i];
                switch (p.getType()) {
                    case 10:
                        AppTHQplay.drawRipple(p);
                        break;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns the slot used, or -1 when nothing was added.
     */
    private static int addEffect(int type, int x, int y, int life, int value, int angle, int tint, int dir) {
        if (count >= 15) {
            // Pool full: a capped type is dropped, otherwise it replaces a capped entry
            if (isCapped(type)) {
                return -1;
            }
            // Scans from the newest slot down and overwrites the first capped entry in place; its
            // index stays and setParams zeroes its age. Example: a full pool, a type 8 request and
            // slot 14 holding type 2 make slot 14 debris.
            for (int i = count - 1; i >= 0; i--) {
                EffectPool p = pool[i];
                if (isCapped(p.getType())) {
                    pool[i].setParams(type, x, y, life, value, angle, tint, dir);
                    return i;
                }
            }
            return -1;
        }
        pool[count].setParams(type, x, y, life, value, angle, tint, dir);
        pool[count].setIndex(count);
        int newCount = count + 1;
        count = newCount;
        return newCount - 1;
    }

    private final void setParams(int type, int x, int y, int life, int value, int angle, int tint, int dir) {
        // Keeping the low 16 bits zeroes the age but keeps the index; the type then replaces bits
        // 0-7 and must fit 8 bits or it spills into the index.
        this.packed &= 65535;
        this.packed = (this.packed & (-256)) | type;
        this.x = x;
        this.y = y;
        this.life = life;
        this.value = value;
        this.angle = angle;
        this.tint = tint;
        this.dir = dir;
    }

    final int getAge() {
        return this.packed >>> 16;
    }

    private void setIndex(int idx) {
        // -65281 is 0xFFFF00FF, which clears bits 8-15 before the new index goes in; indexes below
        // 15 fit.
        this.packed = (this.packed & (-65281)) | (idx << 8);
    }

    private int getIndex() {
        return (this.packed >> 8) & 255;
    }

    private int getType() {
        return this.packed & 255;
    }

    /**
     * Capped types 1, 2, 3, 4, 6 and 10 are dropped when the pool is full and may be overwritten
     * by any uncapped type.
     */
    private static boolean isCapped(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 10:
                return true;
            case 4:
                return true;
            case 5:
            case 7:
            case 8:
            case 9:
            default:
                return false;
        }
    }

    private int getLimit() {
        // Lifetime per type, compared with the age in updatePool; unknown types get 1000.
        switch (getType()) {
            case 1:
                return 2000;
            case 2:
                return 2300;
            case 3:
                return 1250;
            case 4:
                return 512;
            case 5:
                return 6000;
            case 6:
                return 400;
            case 7:
                return 7000;
            case 8:
                return 4000;
            case 9:
                return 600;
            case 10:
                return 1024;
            default:
                return 1000;
        }
    }

    final int getRatio() {
        // Scales age to 0-1024 of its type's lifetime. Example: a score label (limit 512) aged 256
        // gives (256 << 10) / 512 = 512, halfway.
        return AppTHQplay.clamp(((this.packed >> 16) << 10) / getLimit(), 0, 1024);
    }
}

