import com.nokia.mid.ui.DirectUtils;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQplay extends MIDlet
		implements Runnable, PlayerListener {

	private static boolean running;
	private static int frameCount;
	private static int[] commandStack = new int[72];
	private static int cursorY;
	private static int[] slotValues = new int[21];
	private static int selectedIndex = -1;
	private static final byte[] cachedFlags = new byte[21];
	private static int hoverIndex = -1;
	private static Object activePlayer;
	private static int boardCols = 3;
	private static String[] localizedStrings = new String[351];
	private static byte[] buffer;
	private static int phase;
	private static int streamPosition;
	private static boolean paused;
	private static boolean repaintPending;
	private static byte[][] spriteData;
	private static Image[] images;
	private static int fontIndex;
	private static short[][] glyphRanges;
	private static Font[] fonts;
	private static int frameDelay;
	private static int[][] tableRows;
	private static int[] row_size;
	private static int colorKey2;
	private Timer timer;
	private FrameTimerTask gameState;
	private static int done;
	private static String currentLocale;
	private static int localeIndex;
	private static String languages;
	/* clip saved by saveClip */
	private static int bonus;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static final ScrollingText[] effects;
	private static short[] keyCodes;
	private static char lastChar;
	/* used for wrapping text */
	private static int fontSize;
	private static int difficulty;
	private static int cheatDigit;
	private static byte[] extraBytes;
	private static int[] noteLengths;
	private static int bestScore;
	private static byte[][] dataBlocks;
	private static byte[] colStates;
	private static byte mode2;
	private static byte checksumByte;
	private static String[] songNames;
	private static long[] packedBoard;
	private static byte[][] achievements;
	private static int bufferSize;
	private static boolean gameWon;
	private static boolean hasSave;

	static private void saveRecord(String name) {
		int size;
		RecordStore store;
		byte[] buf;
		String tmp;
		byte length;
		char ch;
		long value;

		try {
			size = 0;
			// The whole record is built in buffer, which must be large enough for the largest
			// layout.
			buf = buffer;

			/* locale index is saved as one byte */
			if (name.equals("playla")) {
				size = 0;
				buf[size++] = (byte) localeIndex;
			} else if (name.equals("playgd")) {
				// Layout: a flag, then 7 entries of (length byte, UTF-16 chars high byte first,
				// 8-byte long), then 16 x 6 bytes, 4 ints, 3 bytes and a volume byte. With all
				// names empty this is 180 bytes, plus 2 per character. The length is one byte, so
				// names stay within 127 characters.
				size = writeBoolean(buf, size, hasSave);

				for (int i = 0; i < 7; i++) {
					tmp = songNames[i];
					length = (byte) tmp.length();
					size = writeByte(buf, size, length);

					for (byte j = 0; j < length; j++) {
						ch = tmp.charAt(j);
						buf[size++] = (byte) (ch >> 8);
						buf[size++] = (byte) ch;
					}

					value = packedBoard[i];
					buf[size++] = (byte) (value >> 56);
					buf[size++] = (byte) (value >> 48);
					buf[size++] = (byte) (value >> 40);
					buf[size++] = (byte) (value >> 32);
					buf[size++] = (byte) (value >> 24);
					buf[size++] = (byte) (value >> 16);
					buf[size++] = (byte) (value >> 8);
					buf[size++] = (byte) value;
				}

				for (int i = 0; i < 16; i++) {
					for (int j = 0; j < 6; j++) {
						size = writeByte(buf, size, achievements[i][j]);
					}
				}

				for (int i = 0; i < 4; i++) {
					size = writeInt(buf, size, noteLengths[i]);
				}

				for (int i = 0; i < 3; i++) {
					size = writeByte(buf, size, extraBytes[i]);
				}

				size = writeByte(buf, size, (byte) getMusicVolume());
			} else if (name.equals("playgf")) {
				// Without a save, an empty record is written.
				if (hasSave) {
					size = writeBoolean(buf, size, gameWon);
					size = writeInt(buf, size, bestScore);

					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 5; j++) {
							size = writeByte(buf, size, dataBlocks[i][j]);
						}

						size = writeByte(buf, size, colStates[i]);
					}

					size = writeByte(buf, size, (byte) difficulty);
					size = writeByte(buf, size, (byte) checksumByte);
					size = writeByte(buf, size, (byte) mode2);
				}
			}

			// A newly created store gives its first record id 1, which setRecord then overwrites.
			// Any exception is ignored and the caller gets no result.
			store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() == 0) {
				/* first save creates record 1 */
				store.addRecord(AppTHQplay.buffer, 0, size);
			} else {
				store.setRecord(1, AppTHQplay.buffer, 0, size);
			}

			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	static private boolean readBoolean(byte[] buf, int index) {
		if (buf[index] != 0) {
			return true;
		}
		return false;
	}

	static private char readChar(byte[] buf, int index) {
		// Casting to char keeps the low 16 bits, which drops the sign bits the unmasked high byte
		// carries.
		return (char) ((buf[index] << 8) |
				((buf[index + 1]) & 0xFF));
	}

	static private int readInt(byte[] buf, int index) {
		// Big-endian, matching writeInt. The top byte needs no mask because shifting by 24 pushes
		// its sign bits out.
		return ((buf[index] << 24) |
				((buf[index + 1] & 0xFF) << 16) |
				((buf[index + 2] & 0xFF) << 8) |
				(buf[index + 3] & 0xFF));
	}

	static private short readShort2(byte[] buf, int index) {
		// Same byte order as writeInt's lower half; the short cast keeps the sign.
		return (short) ((buf[index] << 8) |
				((buf[index + 1]) & 0xFF));
	}

	static private int writeBoolean(byte[] buf, int index, boolean value) {
		buf[index++] = (byte) (value ? 1 : 0);
		return index;
	}

	static private int writeByte(byte[] buf, int index, int value) {
		buf[index++] = (byte) value;
		return index;
	}

	static private int writeInt(byte[] buf, int index, int value) {
		buf[index++] = (byte) (value >> 24);
		buf[index++] = (byte) (value >> 16);
		buf[index++] = (byte) (value >> 8);
		buf[index++] = (byte) value;
		return index;
	}

	static private int tableValue(int tableId, int row, int column) {
		/* tables are stored row by row */
		return tableRows[tableId][row_size[tableId] * row + column];
	}

	static private void loadDatabase() {
		int pos;
		byte tableCount;
		byte cols;
		byte[] widths;
		int rows;
		int[] tableData;
		int index, value, part;

		readResource("/db");

		pos = 3;
		// The first three bytes are skipped. The table count and column counts are signed bytes,
		// so each is at most 127. This parsing reads buffer, so it must run after readResource.
		tableRows = new int[tableCount = AppTHQplay.buffer[pos++]][];
		row_size = new int[tableCount];

		for (int i = 0; i < tableCount; i++) {
			widths = new byte[cols = AppTHQplay.buffer[pos++]];

			/* byte width of each column */
			for (int column = 0; column < cols; column++) {
				widths[column] = AppTHQplay.buffer[pos++];
			}

			// The row count is two unsigned big-endian bytes, so 0..65535 rows.
			rows = ((AppTHQplay.buffer[pos++] & 0xFF) << 8) |
					(AppTHQplay.buffer[pos++] & 0xFF);
			tableData = new int[rows * cols];

			index = 0;
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < cols; column++) {
					value = 0;

					/* big-endian, only the first byte keeps its sign */
					for (int k = 0; k < widths[column]; k++) {
						// For a two-byte column holding 0xFF 0x38, the first byte gives -1 and
						// then -256 | 0x38, so the value is -200.
						part = AppTHQplay.buffer[pos++];

						if (k > 0) {
							part &= 0xFF;
						}

						value = (value << 8) | part;
					}

					tableData[index++] = value;
				}
			}

			tableRows[i] = tableData;
			row_size[i] = cols;
		}
	}

	static private int fixedMul(int x, int y) {
		// Multiplies 20.12 fixed-point values. The long product keeps the high bits before the
		// shift. 8192 * 6144 >> 12 gives 12288 (2.0 * 1.5 = 3.0).
		return (int) (((long) x * y) >> 12);
	}

	static private int fixedDiv(int x, int y) {
		// Converts to 20.12 fixed point with a long shift. 4096 << 12 / 8192 gives 2048 (1 / 2 =
		// 0.5). A zero y throws ArithmeticException.
		return (int) ((((long) x) << 12) / y);
	}

	static private int fixedSin(int x) {
		/* cubic in 20.12 fixed point */
		return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (x * 327664 >> 12)) >> 12;
	}

	static private Image loadImage(String path) {
		Image image;

		try {
			image = Image.createImage(path);
			return image;
		} catch (Exception ex) {
			return null;
		}
	}

	static private boolean unpackImage(int[] data,
									  byte[] indices,
									  int width, int height,
									  byte[] colors,
									  byte[] matchedColor,
									  int transform) {
		boolean swapDims;
		int actualWidth, actualHeight;
		int alphaCount;
		int index, offset, color;

		alphaCount = 0;

		if (matchedColor != null) {
			/* first 4 bytes: number of palette entries with their own alpha */
			alphaCount = ((matchedColor[0] & 0xFF) << 24) |
					((matchedColor[1] & 0xFF) << 16) |
					((matchedColor[2] & 0xFF) << 8) |
					(matchedColor[3] & 0xFF);
		}

		/* rotated by 90 or 270 degrees: width and height swap */
		swapDims = (transform & 3) == 1 || (transform & 3) == 3;
		actualWidth = swapDims ? height : width;
		actualHeight = swapDims ? width : height;

		for (int a = 0; a < actualHeight; a++) {
			for (int b = 0; b < actualWidth; b++) {
				// Both indices and data are laid out row by row with the post-rotation width. Each
				// palette entry in colors takes 3 bytes.
				offset = a * actualWidth;
				index = indices[offset + b] & 0xFF;
				color = index * 3;

				/* index 0 is transparent unless it has its own alpha */
				data[offset + b] = (index < alphaCount
						? (matchedColor[index + 8] & 0xFF) << 24
						: index == 0 ? 0 : 0xFF000000)
						| ((colors[color] & 0xFF) << 16)
						| ((colors[color + 1] & 0xFF) << 8)
						| (colors[color + 2] & 0xFF);
			}
		}

		// Tells the caller that the pixel data is height by width.
		return swapDims;
	}

	static private void drawTriangle(Graphics g,
									   int x1,
									   int y1,
									   int x2,
									   int y2,
									   int x3,
									   int y3) {
		int argb;

		/* a colour matching the colour key keeps the key's alpha */
		if (((argb = g.getColor() | 0xFF000000) & 0xFFFFFF) == (colorKey2 & 0xFFFFFF)) {
			argb = colorKey2;
		}

		DirectUtils.getDirectGraphics(g).fillTriangle(
				x1, y1,
				x2, y2,
				x3, y3,
				argb);
	}

	static private void changeLanguage(int direction) {
		/* no locale yet: first selection while the application loads */
		boolean load = (AppTHQplay.currentLocale == null);

		setLocaleIndex(direction);

		// The new index is saved even on the first selection, before any resources exist.
		saveRecord("playla");

		if (!load) {
			loadFonts();

			reloadResources();

			/* drop strings of the previous language */
			for (int i = 0; i < 351; i++) {
				localizedStrings[i] = null;
			}

			System.gc();
		}
	}

	static private String localeName(int direction) {
		// Maps a code from languages to its display name by its position in the fixed code list.
		return getToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
				indexOfToken("en,de,es,fr,it",
						getToken(languages, direction, ',')), ',');
	}

	static private int indexOfToken(String input, String token) {
		String rem;
		int idx;
		int length;

		for (idx = 0, length = countCommas(input); idx < length; idx++) {
			rem = getToken(input, idx, ',');

			if (rem.equals(token)) {
				return idx;
			}
		}

		return -1;
	}

	/* number of comma-separated tokens */
	static private int countCommas(String input) {
		int pos;
		int tokens;

		tokens = 0;
		pos = -1;

		do {
			// Every search result except position 0 counts, including the final -1. So
			// "en,de,es,fr,it" gives 5, which is commas plus one.
			if ((pos = input.indexOf(",", pos + 1)) != 0) {
				tokens++;
			}
		} while (pos != -1);

		return tokens;
	}

	static private void selectLocale() {
		String sys;
		String lang;

		/* choose the language matching the system locale */
		if ((sys = systemLocale()) != null) {
			// done bounds the entries of languages.
			for (int i = 0; i < done; i++) {
				lang = getToken(languages, i, ',');

				if (lang.equals(sys)) {
					setLocaleIndex(i);
					return;
				}
			}
		}

		/* no match: no language chosen yet */
		localeIndex = -1;
	}

	static private String systemLocale() {
		String lang;
		int pos;

		lang = null;

		try {
			lang = System.getProperty("microedition.locale");
		} catch (Exception ex) {
		}

		if (lang != null &&
				!lang.equals("")) {
			// "de-DE" and "de_DE" both become "de".
			if ((pos = lang.indexOf('-')) == -1) {
				pos = lang.indexOf('_');
			}

			if (pos != -1) {
				/* trim off country part */
				lang = lang.substring(0, pos);
			}

			if (!lang.equals("") &&
					"en,de,es,fr,it".indexOf(lang) != -1) {
				if (lang.equals("ml")) {
					lang = "en";
				}

				return lang;
			}
		}

		return null;
	}

	/**
	 * With done = 5, -1 becomes 4 and 5 becomes 0.
	 */
	static private void setLocaleIndex(int direction) {
		/* wrap around */
		if (direction < 0) {
			direction = done - 1;
		}

		if (direction >= done) {
			direction = 0;
		}

		localeIndex = direction;
		currentLocale = getToken(languages, localeIndex, ',');
	}

	static private void saveClip(Graphics g) {
		AppTHQplay.bonus = g.getClipX();
		AppTHQplay.clipY = g.getClipY();
		AppTHQplay.clipWidth = g.getClipWidth();
		AppTHQplay.clipHeight = g.getClipHeight();
	}

	static private void restoreClip(Graphics g) {
		setClip(g, AppTHQplay.bonus,
				AppTHQplay.clipY,
				AppTHQplay.clipWidth,
				AppTHQplay.clipHeight);
	}

	static private void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static private void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	static private void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static private void fillOval(Graphics g, int x, int y, int w, int h) {
		/* MIDP-based must use arc to fill oval */
		g.fillArc(x, y, w, h, 0, 360);
	}

	static private void fillArc(Graphics g,
							int x, int y, int w, int h,
							int startAngle, int arcAngle) {
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	static private void fillRoundRect(Graphics g,
									   int x, int y, int w, int h,
									   int arcWidth, int arcHeight) {
		/* the given arc sizes are ignored */
		arcHeight = 40;
		arcWidth = 20;
		g.fillRoundRect(x, y, w, h, arcHeight, arcWidth);
	}

	static private void drawHLine(Graphics g, int x, int y, int length) {
		g.drawLine(x, y, length, y);
	}

	static private int rgb(int r, int g, int b) {
		// Components are not masked, so each must be 0..255.
		return (r << 16) | (g << 8) | b;
	}

	static private int interpolateColor(int color1, int weight1, int color2, int weight2) {
		// Weights 1 and 3 give a blend of 3 * 256 / 4 = 192. Weights summing to zero throw.
		return blendRgb(color1, color2, (weight2 << 8) / (weight1 + weight2));
	}

	/* blend is 0..256 */
	static private int blendRgb(int c1, int c2, int blend) {
		// Red and blue are blended together under 0xFF00FF, and green separately, so no channel
		// carries into another. Blend 0 gives c1, 256 gives c2. Halfway (128) from 0x000000 to
		// 0xFF00FF gives 0x7F007F. Alpha is dropped.
		return (((c1 & 0xFF00FF) +
				((((c2 & 0xFF00FF) - (c1 & 0xFF00FF)) * blend) >> 8)) & 0xFF00FF) |
				(((c1 & 0xFF00) +
						((((c2 & 0xFF00) - (c1 & 0xFF00)) * blend) >> 8)) & 0xFF00);
	}

	static private ScrollingText currentEffect() {
		int data;

		/* low byte flags an effect, next byte selects it */
		if (((data = tableValue(0, cheatDigit, 2)) & 0xFF) != 1) {
			return null;
		}

		// The selecting byte must be below the length of effects.
		return effects[(data >> 8) & 0xFF];
	}

	static private void setEffect(ScrollingText effect,
								   int setting,
								   long time, int x, int y, int z) {
		effect.start(time, x, 0, 11);

		effects[setting] = effect;
	}

	private static int wrapWidth(int width,
								int height,
								String text,
								int headerFont,
								int defaultFont) {
		int textLen;
		int lineHeight, totalLen;
		int row;
		int font;
		int pos;

		totalLen = 0;
		pos = 0;
		row = 0;
		font = -1;

		textLen = text.length();

		/* fill at most 20 rows until the text or the height is used up */
		while (row < 20 &&
				pos < textLen &&
				totalLen < height) {
			// keyCodes receives one line length per row and needs at least 20 entries.
			lineHeight = getFontHeight(font = selectLineFont(font, text,
					pos, headerFont, defaultFont));

			keyCodes[row] = (short) findLineBreak(font, width, text, pos);

			totalLen += lineHeight;
			pos += keyCodes[row];
			row++;
		}

		if (row >= 20) {
			/* too many rows is considered a failure */
			return height + 1;
		}

		/* mark the unused rows */
		for (; row < 20; row++) {
			keyCodes[row] = -1;
		}

		// The total line height, which the caller compares against height.
		return totalLen;
	}

	/* number of characters from start that fit in one line of maxWidth */
	static int findLineBreak(int font,
							  int maxWidth,
							  String s,
							  int start) {
		boolean line;
		char ch;
		char near;
		int textLen;
		int index;
		int pos;
		int width;
		int spacing;
		int previous;

		if ((textLen = s.length()) < 1 ||
				start >= textLen) {
			return 0;
		}

		line = false;
		index = -1;
		pos = start;
		spacing = 0;

		findStyleTag(s, start - 2);

		/* italic text starts indented */
		width = (lastChar == 'i') ? 12 : 0;

		while (!line &&
				width < maxWidth &&
				pos < textLen) {
			ch = s.charAt(pos);

			if (ch == '{') {
				/* skip a tag, {t} moves to the next tab stop */
				pos++;

				for (; ch != '}' && pos < textLen; pos++) {
					if ((ch = s.charAt(pos)) == 't') {
						// Tab stops every 12 pixels: a width of 30 moves to 36.
						width = ((width / 12) + 1) * 12;
					}
				}
				continue;
			}

			// fontSize is only raised here. It tracks the widest width reached at a break point or
			// line end.
			previous = width + spacing;
			spacing = getCharSpacing(font, ch);
			width = previous + getCharAdvance(font, ch);

			if (ch != ' ' && ch != '\t') {
				if (pos > 0 && ch == '-' &&
						width < maxWidth) {
					/* a hyphen inside a word is a break point */
					if ((near = s.charAt(pos - 1)) != ' ' &&
							near != '}') {
						index = pos;

						if (width > fontSize) {
							fontSize = width;
						}
					}
					pos++;
					continue;
				}

				if (ch == '\u00ad' && width < maxWidth) {
					/* soft hyphen: break point without width */
					index = pos;

					if (width > fontSize) {
						fontSize = width;
					}
					pos++;
					width -= getCharAdvance(font, ch) + spacing;
					continue;
				}

				if (ch == '|') {
					/* forced line break */
					line = true;
					pos++;
					continue;
				}

				// A character that would overflow does not advance pos, and the loop then ends on
				// width.
				if (0 < width && width < maxWidth) {
					pos++;
				}
				continue;
			}

			/* whitespace: a break point unless it binds a number or punctuation */
			if (pos < textLen - 1) {
				// "Score 100" may break before 100, but "1 000" stays together.
				if ((near = s.charAt(pos + 1)) >= '0' && near <= '9') {
					char before;

					if (pos > 0 && ((before = s.charAt(pos - 1)) < '0' || before > '9')) {
						index = pos;

						if (width > fontSize) {
							fontSize = width;
						}
					}
				} else if (near != ':' && near != '?' && near != '!') {
					index = pos;

					if (width > fontSize) {
						fontSize = width;
					}
				}
			} else {
				index = pos;

				if (width > fontSize) {
					fontSize = width;
				}
			}
			pos++;
		}

		if (!line &&
				pos < textLen) {
			ch = s.charAt(pos);

			if (ch == ' ' ||
					ch == '\t') {
				/* skip trailing whitespace */
				while ((ch == ' ' ||
						ch == '\t') &&
						(pos < textLen)) {
					ch = s.charAt(pos);
					pos++;
				}
			} else if (index > -1) {
				/* end after the last break point */
				pos = index + 1;
			}
		}

		if (width < maxWidth && width > fontSize) {
			fontSize = width;
		}

		return pos - start;
	}

	static void drawText(Graphics g,
						  int x,
						  int y,
						  String text,
						  int start,
						  short lineLengths[],
						  int width,
						  int firstLine,
						  int lineCount,
						  int headerFont,
						  int defaultFont,
						  int anchor,
						  boolean centered) {
		int pos;
		int font;
		short lineLength;

		pos = start;
		font = -1;

		for (int line = 0; line < lineCount; line++) {
			// lineLengths come from wrapWidth; firstLine selects the first row to draw.
			lineLength = lineLengths[firstLine + line];

			findStyleTag(text, pos + lineLength - 2);

			font = selectLineFont(font, text, pos, headerFont, defaultFont);

			drawFormattedText(g, font, text, pos, lineLength,
					-1, 0,
					y,
					anchor, centered,
					rectX((cursorY < 6)
							? packPosition(0, 0, 128, 160)
							: packPosition(commandStack[cursorY - 6],
							commandStack[cursorY - 5],
							commandStack[cursorY - 2],
							commandStack[cursorY - 1])));

			y += getFontHeight(font);
			pos += lineLength;
		}
	}

	/* font of the line starting at start: {h} at the start of a paragraph selects headerFont */
	static int selectLineFont(int previousFont, String text, int start, int headerFont, int defaultFont) {
		int len;
		char next, next2;

		len = text.length();

		if (previousFont < 0) {
			/* no previous line: search back to the start of the paragraph */
			int index;

			if (len - start > 2) {
				next = text.charAt(start + 1);
				next2 = text.charAt(start + 2);

				for (index = start; index >= 0; index--) {
					if (text.charAt(index) == '{') {
						if (next == 'h' &&
								next2 == '}' &&
								(index == 0 ||
										text.charAt(index - 1) == '|')) {
							return headerFont;
						}

					} else if (text.charAt(index) == '|') {
						return defaultFont;
					}

					next2 = next;
					next = text.charAt(index);
				}
			}

			return defaultFont;
		} else if (start > 0 &&
				text.charAt(start - 1) != '|') {
			/* wrapped line keeps the previous font */
			return previousFont;
		}

		if (len - start > 2 &&
				text.charAt(start) == '{') {
			if (text.charAt(start + 1) == 'h' &&
					text.charAt(start + 2) == '}') {
				return headerFont;
			}
		}

		return defaultFont;
	}

	/* position of the first {r} tag between start and limit */
	private static int findPlaceholder(String text, char type, int start, int limit) {
		// The limit - 2 bound keeps the three-character tag inside limit. The step of 3 skips past
		// a tag that does not match.
		for (int index = text.indexOf('{', start);
				index >= start && index < limit - 2;
				index = text.indexOf('{', index + 3)) {
			if (text.charAt(index + 1) == 'r' &&
					text.charAt(index + 2) == '}') {
				return index;
			}
		}

		return -1;
	}

	static boolean containsSoftHyphen(String s) {
		if (s.indexOf(/* soft hyphen */ (char) 173) >= 0) {
			return true;
		}

		return false;
	}
}
