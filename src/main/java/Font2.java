import java.io.IOException;

/**
 * A bitmap font drawn into pixel buffers. The font file holds the pixel height,
 * the glyph count and, for each glyph, its character code, its width and its
 * rows of bits (most significant bit first, a row padded to whole bytes).
 */
public class Font2 {

	/**
	 * The color of the drawn text.
	 */
	public int color;

	private final int charHeight;
	private final int height;
	private final byte[][] glyphs = new byte[256][];
	private final int[] widths = new int[256];
	private int maxWidth;

	/**
	 * Reads the font and closes the stream.
	 *
	 * @param charHeight the size class value that {@link #getCharHeight} returns
	 */
	public Font2(LittleEndianInputStream in, int charHeight) throws IOException {
		this.charHeight = charHeight;
		height = in.readUnsignedByte();
		// A code that comes twice keeps its last glyph, but maxWidth still counts both widths.
		for (int count = in.readUnsignedByte(); count > 0; count--) {
			int code = in.readUnsignedByte();
			int width = in.readUnsignedByte();
			// Each row is padded to whole bytes, e.g. width 10 at height 12 gives 2 bytes per row
			// and 24 bytes.
			glyphs[code] = new byte[height * ((width + 7) >> 3)];
			in.read(glyphs[code]);
			widths[code] = width;
			maxWidth = Math.max(maxWidth, width);
		}
		in.close();
	}

	public int getHeight() {
		return height;
	}

	public int getCharHeight() {
		return charHeight;
	}

	public int getCharWidth() {
		// Returns 0 if the font has no '0' glyph.
		return widths['0'];
	}

	public int getMaxCharWidth() {
		return maxWidth;
	}

	public int stringWidth(String s) {
		return measure(s, 0, s.length());
	}

	/**
	 * Returns the width of the characters from <code>from</code> up to <code>to</code>, exclusive.
	 */
	public int measure(String s, int from, int to) {
		int width = 0;
		for (int i = from; i < to; i++) {
			width += widths[glyph(s.charAt(i))];
		}
		return width;
	}

	public void drawString(PixelBuffer buf, int x, int y, int anchor, String s) {
		drawString(buf, x, y, anchor, 0, 0, buf.width, buf.height, s);
	}

	/**
	 * Draws the string inside the clip rectangle; anchor 0 puts its left edge at x, 1 its centre.
	 */
	public void drawString(PixelBuffer buf, int x, int y, int anchor, int clipX, int clipY, int clipW, int clipH, String s) {
		if (anchor == 1) {
			// Centred by half the width, rounded down, e.g. width 31 moves x left by 15.
			x -= stringWidth(s) >> 1;
		}
		for (int i = 0; i < s.length(); i++) {
			x += drawGlyph(buf, x, y, glyph(s.charAt(i)), clipX, clipY, clipW, clipH, false);
		}
	}

	/**
	 * Draws the glyphs whose codes are the given bytes.
	 */
	public void drawIcon(PixelBuffer buf, int x, int y, int anchor, byte[] icon) {
		if (anchor == 1) {
			int width = 0;
			for (int i = 0; i < icon.length; i++) {
				width += widths[glyph(icon[i] & 0xFF)];
			}
			x -= width >> 1;
		}
		for (int i = 0; i < icon.length; i++) {
			x += drawGlyph(buf, x, y, glyph(icon[i] & 0xFF), 0, 0, buf.width, buf.height, false);
		}
	}

	/**
	 * Draws the characters as whole cells, clearing the pixels around the glyphs,
	 * so that they replace what was drawn there before.
	 */
	public void drawChars(PixelBuffer buf, int x, int y, byte[] chars) {
		for (int i = 0; i < chars.length; i++) {
			x += drawGlyph(buf, x, y, glyph(chars[i] & 0xFF), 0, 0, buf.width, buf.height, true);
		}
	}

	private int glyph(int code) {
		// Codes above 255 and codes without a glyph draw as '?', so the font must define '?'.
		return code < 256 && glyphs[code] != null ? code : '?';
	}

	private int drawGlyph(PixelBuffer buf, int x, int y, int code, int clipX, int clipY, int clipW, int clipH, boolean cell) {
		byte[] bits = glyphs[code];
		int width = widths[code];
		int rowBytes = (width + 7) >> 3;
		// The clip is cut to the buffer, e.g. clip x -5 with width 20 on a buffer 10 wide draws
		// columns 0 to 9 only.
		int left = Math.max(clipX, 0);
		int top = Math.max(clipY, 0);
		int right = Math.min(clipX + clipW, buf.width);
		int bottom = Math.min(clipY + clipH, buf.height);
		for (int row = 0; row < height; row++) {
			int py = y + row;
			if (py < top || py >= bottom) {
				continue;
			}
			for (int col = 0; col < width; col++) {
				int px = x + col;
				if (px >= left && px < right) {
					// Column 10 reads byte 1 of the row with mask 0x80 >> 2 = 0x20.
					if ((bits[row * rowBytes + (col >> 3)] & (0x80 >> (col & 7))) != 0) {
						buf.pixels[buf.rowOffsets[py] + px] = color;
					} else if (cell) {
						// In cell mode unset bits are cleared to 0 instead of being left as they
						// were.
						buf.pixels[buf.rowOffsets[py] + px] = 0;
					}
				}
			}
		}
		// The pen moves on by the full width even when the glyph was clipped.
		return width;
	}
}
