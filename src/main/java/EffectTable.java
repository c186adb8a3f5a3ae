/**
 * Static tables of the game: the values command 108 reads from /gameconstants, and the colour
 * tables the renderers index.
 */
final class EffectTable {
    // Read from /gameconstants; three entries are one per difficulty
    static int[] startValues;
    static int[] limitValues;
    static int[] pairValues;
    static int[] rateValues;
    static int[] stepValues;
    static int[] gainValues;
    static int[] lossValues;
    static int[] bonusValues;
    static int[] particleColors;
    static int[] altParticleColors;
    static int[] scoreValues;
    static int[] timeValues;
    // hint text per game mode and difficulty, at gameMode + 4 * difficulty
    static int[] hintTextIds;
    static int[] penaltyValues;
    static int[][] modeRanges;

    // firework colours
    static final int[] debrisColors = {0xff4040, 0xffd040, 0x40c0ff, 0x60ff60};
    // figure colours of the throwing game
    static final int[] palette = {0xe04040, 0x4060e0, 0x40b040, 0xe0c020};
    // ball colours of the catching game; the last one is the bomb
    static final int[] altPalette = {0xe04040, 0x4060e0, 0x40b040, 0xe0c020, 0x404040};
    static final int[] brightOuterColors = {0xe04040, 0x4060e0, 0x40b040, 0xe0c020, 0x303030};
    static final int[] brightInnerColors = {0xff9090, 0x90a8ff, 0x90e090, 0xfff080, 0x808080};
    static final int[] plainOuterColors = {0xb03030, 0x3048b0, 0x308830, 0xb09818, 0x202020};
    static final int[] plainInnerColors = {0xe07070, 0x7088e0, 0x70c070, 0xe0d060, 0x606060};
    // arrow colours by avatar variant: outline, fill
    static final int[][] arrowColors = {{0x000000, 0xffffff}, {0x800000, 0xff6060}, {0x000080, 0x6080ff},
            {0x006000, 0x60e060}, {0x806000, 0xffe060}, {0x600080, 0xd080ff}, {0x006060, 0x60e0e0},
            {0x404040, 0xc0c0c0}};
    // by theme 0..2
    static final int[] startColors = {0x6090e0, 0xe0a060, 0x303060};
    static final int[] centerColors = {0xa0c8ff, 0xffd0a0, 0x6060a0};
    static final int[] endColors = {0xd8e8ff, 0xfff0d8, 0x9090c0};
    static final int[] highlightColors = {0xfff4c0, 0xffe0a0, 0xc0c0ff};
    static final int[] skyColors = {0x80b8f0, 0xf0b880, 0x283058};
    static final int[] bandColors = {0xb0d8f8, 0xf8d8b0, 0x404878};
    static final int[] groundColors = {0x50a050, 0xa08050, 0x305030, 0x607060};
    static final int[] shadowColors = {0x606060, 0x808080, 0xa0a0a0};
    static final int[] colors = {0x000000, 0x705030};
}
