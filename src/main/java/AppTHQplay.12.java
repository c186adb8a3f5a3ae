import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable, PlayerListener
{
	private static boolean running;
	private static Object lock = new Object();
	private static Graphics screenGraphics;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int[] slotValues2 = new int[21];
	private static int selectedIndex = -1;
	private static int difficulty3 = 3;
	private static int boardCols = 3;
	private static int[] sinTable = new int[129];
	private static int loadMask;
	private static int level;
	private static int streamPosition;
	private static int fontIndex;
	private static long downNegMask;
	private static String languages;
	private static int historyIndex;
	private static int currentValue;
	private static int activeCount;
	private static int difficulty;
	private static int dropCount;
	private static int spareCount;
	private static int mode;
	private static int flashCounter;
	private static int hardLevel;
	private static Image[] backImages;
	private static int imageIndex;
	private static int imageOffset;
	static int tick;
	private static final Clock clock;
	private static int cheatDigit;
	private static int delayCounter;
	private static ScrollingText activeMenu;
	private static int animFrame;
	private static boolean firstFrame;
	private static int bonusCounter;
	private static int comboCounter;
	private static StringBuffer textBuffer;
	private static boolean boardFull;
	private static Image backgroundImage;
	private static Graphics offscreenGraphics;
	private static byte mode2;
	private static int cursorFrame;
	private static byte[][] frames;
	private static byte[] audioData;
	private static byte[] boardCellsPrev;
	private static int[] anglePhase;
	private static byte[] fillBytes;
	private static int[] noteStartTime;
	private static String[] labels2;
	private static long[] packedBoard;
	private static byte[] historyBuf;
	private static byte[][] achievements;
	private static int[] columnHeights;
	private static boolean hasHint;
	private static int[] offsetList;
	private static boolean hardMode;
	private static boolean finished;
	private static boolean initialized2;
	private static int[] rankCounts;
	private static int[] rankScores;
	private static int bonusTimer;
	private static byte dirtyFlags;
	private static StringBuffer labelBuffer;
	private static long effectTone1;
	private static long effectTone2;
	private static long effectTone3;
	static byte colorKey;

	/**
	 * Values above 7 would spill into the next part, since 16 parts fill the low 48 bits. Bits are
	 * only OR-ed in, so the slot must be cleared first. Example: part 5 with value 3 sets 3 << 15.
	 */
	private static void packSlot(int slot, int index, int value)
	{
		// every part takes three bits of the slot
		packedBoard[slot] |= (long)value << index * 3;
	}

	private static void packBoardState()
	{
		// Cleared first because packSlot only sets bits and would otherwise merge with the old
		// state.
		packedBoard[currentSlot()] = 0L;
		for (int i = 0; i < 16; i++)
			packSlot(currentSlot(), i, historyBuf[i]);
	}

	private static void initRound(boolean interactive)
	{
		initialized2 = true;
		playTrack(0);
		drawScene(0, 0, interactive, 0);
		historyIndex = 0;
		EffectPool.initPool();
		for (int i = 0; i < 16; i++)
			historyBuf[i] = (byte)readSlot(currentSlot(), i);
	}

	private static void drawScene(int y, int flashOffset, boolean showGrid, int stage)
	{
		if (offscreenGraphics != null && offscreenGraphics.getClipWidth() != 128)
			createOffscreen(128, 160);

		beginOffscreenDraw(0, 0);
		paintSprite(8388768L, 0, 0);
		drawBackground();

		if (showGrid && cheatDigit != 10)
			drawLayers(screenGraphics, 0, stage, 12666434084405374L);

		flushScreen();
		endOffscreenDraw(0, 0);
	}

	/**
	 * Normal play always uses slot 0. Hard mode uses bonusTimer + 1, so its slots start at 1 and
	 * never overwrite slot 0.
	 */
	private static int currentSlot()
	{
		if (hardMode)
			return bonusTimer + 1;
		return 0;
	}

	private static void fillBoardValues()
	{
		for (int i = 0; i < 16; i++)
			historyBuf[i] = (byte)readSlot(0, i);
	}

	/**
	 * The next slot starts empty, with every part and the edit position back at zero.
	 */
	private static void advanceSlot()
	{
		bonusTimer++;
		for (int i = 0; i < 16; i++)
			historyBuf[i] = 0;
		historyIndex = 0;
	}

	/**
	 * The case is the part being edited (historyIndex - 1). Fields are only assigned here, so a
	 * tone the current case does not set keeps its earlier value, and drawFrame draws every
	 * nonzero one.
	 */
	private static void selectEffectTones()
	{
		switch (historyIndex - 1)
		{
			case 0:
				effectTone1 = 8725848836210752L;
				return;
			case 1:
			case 2:
			case 8:
			case 9:
			case 11:
				effectTone1 = 10696109246906404L;
				return;
			case 3:
				effectTone1 = 13229448461811748L;
				return;
			case 4:
			case 10:
				effectTone1 = 10696272455925800L;
				return;
			case 5:
				effectTone1 = 13229448461811748L;
				effectTone2 = 10696272455925800L;
				return;
			case 6:
			case 7:
				effectTone1 = 9289125205573673L;
				effectTone2 = 17170424553537577L;
				return;
			case 12:
				effectTone1 = 15481252569743386L;
				effectTone2 = 14073959290634265L;
				effectTone3 = 18577627636760592L;
				return;
			case 13:
				effectTone1 = 8726085058363439L;
				effectTone2 = 16325909429551151L;
				return;
			case 14:
				effectTone1 = 8725848836210752L;
				return;
			case 15:
				effectTone1 = 13229448461811748L;
				break;
			default:
				break;
		}
	}

	/**
	 * Order of precedence: a saved slot under hard scoring, then table column 3 + difficulty * 4 +
	 * mode while animating (difficulty 1 and mode 2 give column 9), then the live currentValue for
	 * the part under edit in state 37, and otherwise the buffer.
	 */
	private static int pickValue(boolean hardScoring, int slot, boolean taiko, boolean animating,
		int prevTone)
	{
		if (hardScoring)
			return readSlot(slot, prevTone);

		if (animating)
			return tableValue(11, prevTone, 3 + (difficulty << 2) + mode);

		if (historyIndex - 1 == prevTone && taiko && cheatDigit == 37)
			return currentValue;

		return historyBuf[prevTone];
	}

	/**
	 * Sprite numbers are a base plus a grid index: the first part times its partner's row count,
	 * plus the partner's value. With tableValue(11, 5, 1) at 4, part 3 at 2 and part 5 at 1, the
	 * result is 43 + 8 + 1 = 52. collectOffsets builds the same indices.
	 */
	private static void drawBoardItems(Graphics g, long trackData, boolean staticMenu,
		boolean showEffect, boolean transition, int x, int y, boolean clampView)
	{
		boolean preview = hardMode && showEffect;
		int slot = !preview && hardMode ? currentSlot() : getSlotTotal();
		boolean live = preview ? true : hasMoves();
		int state = cheatDigit;
		if (preview && (state == 79 || state == 80))
			slot = findMatchIndex();

		boolean taiko = hardMode && state != 37;

		if (!staticMenu && !preview && hardMode && state != 37 && state != 24 && state != 38
			|| state == 20 || state == 21 || state == 7)
		{
			drawLayers(g, x, y, trackData);
		}
		else if (!staticMenu)
		{
			int baseX = unpackW(trackData) + x + 22;
			int yOffset = computeOffset(trackData, y, false, false) + 126;
			int arrowY = yOffset - 3;
			int leftX = baseX - 13;
			int rightX = baseX + 16;
			drawArrow(g, leftX, arrowY, -40);
			drawArrow(g, rightX, arrowY, 40);
		}

		if (staticMenu && state != 7 && state != 34 && state != 35 && state != 36)
			showMessage(state != 14 && state != 17 ? 0 : -71, 0, false);

		int itemX = unpackW(trackData) + x;
		int itemY = computeOffset(trackData, y, clampView, false);
		int offset5 = pickValue(taiko, slot, live, transition, 5);
		int count8 = pickValue(taiko, slot, live, transition, 8);
		hasHint = count8 == 0;

		drawSprite(g, pickValue(taiko, slot, live, transition, 0) + 15, itemX, itemY);
		drawSprite(g, 146 + pickValue(taiko, slot, live, transition, 14), itemX, itemY);
		drawSprite(g, 150 + pickValue(taiko, slot, live, transition, 15), itemX, itemY);
		drawSprite(g, 43 + pickValue(taiko, slot, live, transition, 3) *
				tableValue(11, 5, 1) + offset5, itemX, itemY);
		drawSprite(g, 79 + pickValue(taiko, slot, live, transition, 4) *
				tableValue(11, 5, 1) + offset5, itemX, itemY);
		drawSprite(g, 142 + pickValue(taiko, slot, live, transition, 13), itemX, itemY + 63);
		drawSprite(g, 115 + pickValue(taiko, slot, live, transition, 6) *
				tableValue(11, 7, 1) +
				pickValue(taiko, slot, live, transition, 7), itemX, itemY + 63);
		drawSprite(g, 137 + pickValue(taiko, slot, live, transition, 11), itemX, itemY);
		drawSprite(g, 139 + pickValue(taiko, slot, live, transition, 12), itemX, itemY);
		drawSprite(g, 19 + pickValue(taiko, slot, live, transition, 2) *
				tableValue(11, 1, 1) +
				pickValue(taiko, slot, live, transition, 1), itemX, itemY);
		// Part 8 at zero selects 127. Otherwise the indices start at 128, with one block of part-9
		// rows for each step of part 8 above 1.
		drawSprite(g, 127 + (count8 == 0 ? 0 : 1 +
				(count8 - 1) * tableValue(11, 9, 1) +
				pickValue(taiko, slot, live, transition, 9)), itemX, itemY);
		drawSprite(g, 134 + pickValue(taiko, slot, live, transition, 10), itemX, itemY);

		if (staticMenu && !live)
			showLoading();
	}

	/**
	 * Keeps the 126-pixel-tall item's bottom at or above 132 in transitions, or 148 otherwise.
	 * Outside transitions its top stays at 17 or more. Example outside a transition: y 30 gives 30
	 * + 126 - 148 = 8, so the result is 22. The top limit is applied last, so it wins if the two
	 * conflict.
	 */
	private static int computeOffset(long trackData, int y, boolean transition, boolean interactive)
	{
		int yOffset = unpackH(trackData) + y;

		int state = cheatDigit;
		// In states 37, 24 and 38 the animated position is returned unclamped unless the call is
		// interactive.
		if (transition && isAnimating() &&
			(state == 37 || state == 24 || state == 38) &&
				!interactive)
			return yOffset;

		// keep the item inside the visible area
		int clamped = yOffset - max(0, yOffset + 126 - (transition ? 132 : 148));
		if (clamped < (transition ? 0 : 17))
			clamped += (transition ? 0 : 17) - clamped;

		return clamped;
	}

	private static void showMessage(int movePhase, int x, boolean singlePlayer)
	{
		paintSprite(20829156869865485L, movePhase, 0);
		drawText(0, labels2[currentSlot()], 6);
		flushScreen();
	}

	private static void drawCircle(Graphics g, long packedInfo, int y)
	{
		int size = unpackX(packedInfo);
		int centerX = unpackW(packedInfo) + (size >> 1);
		int centerY = unpackH(packedInfo) + (size >> 1);

		// Halving the tick rate slows the pulse. The two blend weights always sum to 100.
		int phase = clock.ticks() >> 1;
		int wobble = sinScaled(phase, 5);
		int fade = sinScaled(phase, 50);
		g.setColor(interpolateColor(16777215, fade + 50,
			rgb(215, 220, 225), 50 - fade));
		int diameter = size + wobble;
		fillArc(g, centerX - (diameter >> 1),
			centerY - (diameter >> 1) + y, diameter,
			diameter, 0, 360);
	}

	/**
	 * centerY is a quarter of the height and halfHeight a third, so the glow starts above the top
	 * edge. At 160 pixels high, yOffset is 40 - 53 = -13.
	 */
	private static void drawBackground()
	{
		Graphics g = screenGraphics;
		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 2;
		int halfWidth = screenWidth >> 1;
		int halfHeight = screenHeight / 3;
		int color1 = rgb(215, 220, 225);
		int color2 = rgb(185, 190, 195);

		int xOffset = centerX - halfWidth;
		int yOffset = centerY - halfHeight;
		int width = halfWidth << 1;
		int height = halfHeight << 1;

		// soft glow in 5x5 blocks, shaded toward the bottom edge
		for (int i = 0; i < height; i += 5)
		{
			// Blocks lying wholly above (-5 or less) or below the screen are skipped. Partly
			// visible blocks are still drawn.
			if (yOffset + i <= -5 || yOffset + i >= screenHeight)
				continue;

			for (int j = 0; j < width; j += 5)
			{
				if (xOffset + j <= -5 || xOffset + j >= screenWidth)
					continue;

				// fx and fy run 0..511 across the area and fold at 254, so both peak mid-area and
				// fall to 0 at the edges.
				int fx = (j << 9) / width;
				int fy = (i << 9) / height;
				if (fx > 254)
					fx = 511 - fx;
				if (fy > 254)
					fy = 511 - fy;

				int glow = (integerSqrt(fx * fy) << 8) / 247;
				int color = blendRgb(color1, 16777215,
					clamp(glow * 3 / 2 - 100, 0, 255));

				// The lowest sixth darkens toward color2. Shift binds looser than minus, so the
				// weight is ((i << 8) / height - 212) * 8. That is about 8 at five sixths of the
				// height and clamps to 255 near the bottom.
				if (i > height * 5 / 6)
					color = blendRgb(color, color2,
						clamp((i << 8) / height - 212 << 3, 0, 255));

				g.setColor(color);
				fillRect(g, xOffset + j, yOffset + i, 5, 5);
			}
		}

		// The ground bar covers the lowest 3/7 of the screen. At 160 pixels high it starts at 92
		// and is 68 tall.
		int n = screenHeight - screenHeight * 3 / 7;
		drawGradientBar(screenGraphics, rgb(180, 185, 190), rgb(205, 210, 215),
			0, n, screenWidth, screenHeight - n, 8);
	}

	private static void drawArrow(Graphics g, int midX, int midY, int angle)
	{
		// A nonzero colorKey darkens the arrow by blending it toward black.
		if (colorKey == 0)
			g.setColor(15000804);
		else g.setColor(blendRgb(15000804, 0, 64));
		int size = 32;
		int r = 24;

		int leftX = sinScaled(angle - r, size) + midX;
		int leftY = cosScaled(angle - r, size) + midY;
		int rightX = sinScaled(angle + r, size) + midX;
		int rightY = cosScaled(angle + r, size) + midY;
		int backX = sinScaled(angle - 128, 4) + midX;
		int backY = cosScaled(angle - 128, 4) + midY;
		int frontX = sinScaled(angle + 128, 4) + midX;
		int frontY = cosScaled(angle + 128, 4) + midY;
		drawTriangle(g,
			backX, backY,
			leftX, leftY,
			rightX, rightY);
		drawTriangle(g,
			backX, backY,
			frontX, frontY,
			rightX, rightY);
	}

	private static void drawSliderMarks(Graphics g)
	{
		for (int i = 0; i < 2; i++)
		{
			// The second mark sits 76 pixels right of the first (68 + 8). Each mark is shifted
			// left by its columnHeights entry.
			int x = screenWidth - columnHeights[i] + 34 + i * 68 + i * 8;
			drawSprite(g, 282, x, (screenHeight >> 1) - 11);
			drawSprite(g, 283, x, (screenHeight >> 1) + 11);
		}
	}

	/**
	 * Each shadow colour draws a smaller ellipse, 8 pixels narrower than the last, with height a
	 * third of width: 56x18, then 48x16, then 40x13.
	 */
	private static void drawLayers(Graphics g, int x, int yOffset, long packedInfo)
	{
		int centerX = unpackW(packedInfo) + 22;
		int y = computeOffset(packedInfo, yOffset, true, false) + 126 - 4;
		int w = 56;
		for (int i = 0; i < EffectTable.shadowColors.length; i++)
		{
			int h = w / 3;
			g.setColor(EffectTable.shadowColors[i]);
			fillOval(g, centerX - (w >> 1) + x, y - (h >> 1), w, h);
			w -= 8;
		}
	}

	private static void drawFrame(boolean showEffects, boolean showMenu, int x, int y)
	{
		Graphics g = screenGraphics;

		screenGraphics.drawImage(backgroundImage, 0, 0, 20);
		drawSliderMarks(g);

		if (showEffects && hasMoves())
		{
			selectEffectTones();

			// Circles move by the item's clamped distance from 14, so they follow the board.
			int lift = 14 - computeOffset(12666434084405374L, y, true, false);

			if (effectTone1 != 0L)
				drawCircle(g, effectTone1, -lift);
			if (effectTone2 != 0L)
				drawCircle(g, effectTone2, -lift);
			if (effectTone3 != 0L)
				drawCircle(g, effectTone3, -lift);
		}

		EffectPool.drawPool();
		drawBoardItems(g, 12666434084405374L, true, false, false,
			0, y, true);
		drawStatus2();

		if (showMenu)
			drawMenuList(0, 0);
	}

	private static void scrollView(boolean drawSelection)
	{
		int currentOffset = computeOffset(12666434084405374L, 0, true, true);
		int yOffset = -comboCounter + currentOffset;
		// drawSelection swaps the two ends of the slide between the current offset and -16.
		int y = lerpOffset(drawSelection ? yOffset : -16,
			drawSelection ? -16 : yOffset);

		drawBaseScreen();
		drawLayers(screenGraphics, 0, y, 12666434084405374L);
		drawBoardItems(screenGraphics, 12666434084405374L, true, false, false,
			0, y, true);
	}

	private static void drawBaseScreen()
	{
		screenGraphics.drawImage(backgroundImage, 0, 0, 20);
		drawSliderMarks(screenGraphics);
	}

	private static void drawTitleScreen()
	{
		drawBackground();
		drawSliderMarks(screenGraphics);
		drawLayers(screenGraphics, 0, 0, 23644001125793918L);
		drawBoardItems(screenGraphics, 23644001125793918L, true, false, false, 0, 0,
			true);
	}

	private static void drawHelpScreen()
	{
		drawBackground();
		drawSliderMarks(screenGraphics);
		showDialog(lookupString(14), false, true, true);
		drawBoardItems(screenGraphics, 23644001125793918L, false, false, false, 0, 0,
			true);
		showMessage(-71, 0, false);
		drawStatus2();
	}

	private static void drawOptionsScreen()
	{
		drawBaseScreen();
		drawBoardItems(screenGraphics, 23644001125793918L, false, false, false,
			lerpOffset(-39, 0), lerpOffset(-10, 0), true);
		showMessage(lerpOffset(0, -71), 0, false);
	}

	/**
	 * Below 256, remainingTime slides the message. From 256 to 511 it opens or closes a white band
	 * centred on y 83. From 512 on, it slides the other way.
	 */
	private static void drawStatusBar(boolean hideTextPhase)
	{
		Graphics g;
		int t;
		int fadeAmount;

		g = screenGraphics;
		t = remainingTime();

		if (t < 256)
		{
			if (hideTextPhase)
			{
				drawFrame(false, false, 0, 0);
				showMessage(sinScaled(t >> 1, -screenWidth >> 1), 0, false);
			}
			else drawCenteredText(0, "", 0, true,
				sinScaled(t >> 1, -screenWidth >> 1), 0);
		}
		else if (t < 512)
		{
			drawFrame(false, false, 0, 0);
			g.setColor(16777215);
			fadeAmount = hideTextPhase ? sinScaled(t - 256 >> 1, 33) :
				33 - sinScaled(t - 256 >> 1, 33);
			fillRect(g, 0, 83 - (fadeAmount >> 1), screenWidth, fadeAmount);
		}
		else if (hideTextPhase)
		{
			drawCenteredText(0, "", 0, true,
				sinScaled(t - 512 >> 1, screenWidth >> 1) -
				(screenWidth >> 1), 0);
		}
		else
		{
			drawFrame(false, false, 0, 0);
			showMessage(sinScaled(t - 512 >> 1, screenWidth >> 1) -
				(screenWidth >> 1), 0, false);
		}
	}

	/**
	 * Sorted scores are each paired with the first unused player whose count matches, so tied
	 * scores still get distinct names. labels2 is read at j + 1 because player slots start at 1,
	 * as in currentSlot. Every entry, the last included, ends with '|'.
	 */
	private static String buildLabelString()
	{
		int count = spareCount + 2;
		boolean[] used = new boolean[count];
		sortScores(count);
		labelBuffer.setLength(0);
		for (int i = 0; i < count; i++)
		{
			String score = intToString(rankScores[i]);
			setText(lookupString(i + 323));
			for (int j = 0; j < count; j++)
				if (rankCounts[j] == rankScores[i] && !used[j])
				{
					replaceArgument(textBuffer, 0, labels2[j + 1]);
					used[j] = true;
					break;
				}
			replaceArgument(textBuffer, 1, score);
			labelBuffer.append(textBuffer.toString());
			labelBuffer.append('|');
		}
		return labelBuffer.toString();
	}

	/**
	 * A part whose column (15 + difficulty * 4 + mode) is negative is skipped and is not counted
	 * for rowFilter. A nonnegative rowFilter marks only the part with that number.
	 */
	private static void markCells(int rowFilter)
	{
		int index = 0;
		for (int j = 0; j < 16; j++)
		{
			int tone = tableValue(11, j, 15 + (difficulty << 2) + mode);
			if (tone < 0)
				continue;
			if (rowFilter >= 0 && rowFilter != index++)
				continue;
			achievements[j][tone] = 1;
		}
	}

	/**
	 * In state 102 the buffer is reloaded from slot 0 first. One offset is collected per part,
	 * then optionally every variant of the part under edit (historyIndex - 1, never below 0).
	 */
	private static void refreshGrid(boolean includeTaikoTone, boolean updateLocked)
	{
		if (cheatDigit == 102)
			fillBoardValues();
		resetSlots();
		int count = 0;
		for (int i = 0; i < 16; i++)
			count = collectOffsets(count, i, 1, updateLocked);
		if (includeTaikoTone)
		{
			int tone = max(0, historyIndex - 1);
			collectOffsets(count, tone, tableValue(11, tone, 1), updateLocked);
		}
	}

	/**
	 * Writes sprite indices into offsetList from writeIndex and returns the next free index. In
	 * preview state 78 with no matching slot, nothing is written.
	 */
	private static int collectOffsets(int writeIndex, int tone, int rowCount, boolean updateLocked)
	{
		int x = writeIndex;
		boolean preview = hardMode && !finished;
		int slot = !preview && hardMode ? currentSlot() : getSlotTotal();
		int state = cheatDigit;
		if (preview && state == 78 && (slot = findMatchIndex()) < 0)
			return x;

		boolean taiko = hardMode && state != 37;

		int parent = tableValue(11, tone, 2);

		for (int variant = 0; variant < rowCount; variant++)
		{
			// a single row means the variant currently chosen for this part
			if (rowCount == 1)
				variant = pickValue(taiko, slot, true, updateLocked, tone);

			int[] target;
			int index;
			int base;
			int offset;
			// Independent parts start at 15 plus the sprite count of every earlier part. An
			// independent part adds its rows, a dependent one its rows times its parent's rows,
			// and part 8 a fixed 7. A part with parent 0 adds nothing.
			if (parent < 0)
			{
				target = offsetList;
				index = x;
				x++;
				int skipped = 0;
				for (int i = 0; i < tone; i++)
				{
					int otherParent = tableValue(11, i, 2);
					int otherCount = tableValue(11, i, 1);
					int parentCount = otherParent < 0 ? 0 : tableValue(11, otherParent, 1);
					if (otherParent < 0)
					{
						skipped += otherCount;
					}
					else if (otherParent > 0)
					{
						if (i == 8)
							skipped += 7;
						else skipped += otherCount * parentCount;
					}
				}
				base = 15 + skipped;
				offset = variant;
			}
			else
			{
				// The pairs (1,2), (3,5), (4,5) and (6,7) each share one grid. Part 5 is in two
				// grids, so it writes two entries.
				if (tone == 1 || tone == 2)
					offsetList[x++] = 19 +
						(tone == 1 ? tableValue(11, 1, 1) *
							pickValue(taiko, slot, true, updateLocked, 2) + variant
							: tableValue(11, 1, 1) * variant +
								pickValue(taiko, slot, true, updateLocked, 1));
				if (tone == 3 || tone == 5)
					offsetList[x++] = 43 +
						(tone == 5 ? tableValue(11, 5, 1) *
							pickValue(taiko, slot, true, updateLocked, 3) + variant
							: tableValue(11, 5, 1) * variant +
								pickValue(taiko, slot, true, updateLocked, 5));
				if (tone == 4 || tone == 5)
					offsetList[x++] = 79 +
						(tone == 5 ? tableValue(11, 5, 1) *
							pickValue(taiko, slot, true, updateLocked, 4) + variant
							: tableValue(11, 5, 1) * variant +
								pickValue(taiko, slot, true, updateLocked, 5));
				if (tone == 6 || tone == 7)
					offsetList[x++] = 115 +
						(tone == 7 ? tableValue(11, 7, 1) *
							pickValue(taiko, slot, true, updateLocked, 6) + variant
							: tableValue(11, 7, 1) * variant +
								pickValue(taiko, slot, true, updateLocked, 7));
				// Part 9 writes an entry only while part 8 is above zero. All other parts except 8
				// stop here.
				if (tone != 8 && (tone != 9 || pickValue(taiko, slot, true,
					updateLocked, 8) <= 0))
					continue;
				target = offsetList;
				index = x;
				x++;
				base = 128;
				offset = tone == 9 ? tableValue(11, 9, 1) *
						(pickValue(taiko, slot, true, updateLocked, 8) - 1) + variant
					: variant == 0 ? 0 : tableValue(11, 9, 1) * (variant - 1) +
						pickValue(taiko, slot, true, updateLocked, 9);
			}
			target[index] = base + offset;
		}
		return x;
	}

	/**
	 * With a rowFilter, returns true only when that part is still unmarked. Without one, returns
	 * true while fewer than three parts are marked. A full board always gives false.
	 */
	private static boolean isLineComplete(int rowFilter)
	{
		if (boardFull)
			return false;
		int index = 0;
		int solidCount = 0;
		for (int i = 0; i < 16; i++)
		{
			int tone = tableValue(11, i, 15 + (difficulty << 2) + mode);
			if (tone < 0)
				continue;
			if (achievements[i][tone] == 1 && (rowFilter < 0 || rowFilter == index))
			{
				if (rowFilter >= 0)
					return false;
				solidCount++;
			}
			index++;
		}
		if (rowFilter >= 0)
			return true;
		return solidCount < 3;
	}

	private static void showDialog(String message, boolean flashBg, boolean shrinkTitle, boolean phaseTwo)
	{
		if (flashBg)
			flashScreen();

		int state = cheatDigit;
		// States 21, 12 and 27 move the dialog by max(15, 24) - 43 = -19 pixels.
		int yOffset = state != 21 && state != 12 && state != 27 ? 0 : max(15, 24) - 43;

		drawBanner(shrinkTitle ? phaseTwo ? 2533459478511674L : 12948033616805946L
			: 3377798511591529L, yOffset);
		if (!shrinkTitle)
			drawTitle(3940757054685201L, message, 0, 0);
		drawStatus2();
		drawTimes(shrinkTitle ? phaseTwo ? 3096422316572724L : 13510996454866996L
			: 4503801497124939L, shrinkTitle ? phaseTwo ? 11540658729058307L :
				21955232867352579L : 17170158263271427L,
					shrinkTitle ? phaseTwo ? 11540894952259587L : 21955469090553859L :
						17170501860655107L, yOffset);
	}
}
