/*
 * Draws text either with a small system font or with glyphs cut from a series of strip images, and
 * measures, formats and wraps text for that font. load reads each image prefix+i.png with its
 * prefix+i.dat table of characters and widths, and builds running x offsets so that drawString and
 * getStringWidth can find a glyph by searching the character sets in order. The static
 * useSystemFont switch and the shared systemFont apply to every instance. An instance draws from
 * images when that switch is off, or when it finished loading its images and its forceImageRender
 * field is set. wrapText and insertBreaks measure with getStringWidth and use wordSeparator as a
 * break mark.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Largest glyph width across all images, raised while load reads the width bytes.
	 */
	public int maxCharWidth;

	private Image[] images;
	/**
	 * charOffsets[i][j] is the x where glyph j starts in image i, a running sum of the widths; the
	 * extra last slot holds the image's total width.
	 */
	private int[][] charOffsets;
	private byte[][] charWidths;
	/**
	 * Read only from the second byte of the first .dat file; added after every glyph and every
	 * space.
	 */
	private int extraSpacing;
	public int shadowColor;
	public int textColor;
	/**
	 * charSets[i] joins the characters of image i in file order, so a character's position in it
	 * is its glyph index.
	 */
	private String[] charSets;

	public static boolean useSystemFont;
	private static Font systemFont;

	private int charSpacing;
	private boolean loaded;
	public boolean forceImageRender;
	public String wordSeparator;

	private BitmapFont() {
		this.maxCharWidth = 0;
		this.extraSpacing = 0;
		this.shadowColor = 0;
		this.textColor = 0xffaa00;
		this.charSpacing = 0;
		this.loaded = false;
		this.forceImageRender = false;
		this.wordSeparator = "$";
	}

	public static BitmapFont load(final String prefix, final int spacing, final int nImages) {
		return load(prefix, spacing, nImages, false);
	}

	/**
	 * With useSystemFont on and forceRender false, only the shared systemFont is set and the font
	 * returns with no images and loaded false. Otherwise each .dat holds a count byte, a spacing
	 * byte, then a UTF string and a width byte per glyph; widths 5, 3, 4 give offsets 0, 5, 8, 12.
	 */
	public static BitmapFont load(final String prefix, final int spacing, final int nImages, boolean forceRender) {
		BitmapFont font = new BitmapFont();
		font.charSpacing = spacing;
		if (BitmapFont.useSystemFont && !forceRender) {
			BitmapFont.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
		} else {
			try {
				font.charSets = new String[nImages];
				font.images = new Image[nImages];
				font.charOffsets = new int[nImages][];
				font.charWidths = new byte[nImages][];
				for (int i = 0; i < nImages; ++i) {
					font.images[i] = Image.createImage("/" + prefix + i + ".png");
					final StringBuffer charset = new StringBuffer();
					final DataInputStream dis = new DataInputStream(
							Settings.openResource(prefix + i + ".dat"));
					// A failed .dat read is caught here, so later images still load; that image's
					// charSets entry stays null and lookups skip it.
					try {
						final int nChars = dis.readByte();
						if (i == 0) {
							font.extraSpacing = dis.readByte();
						} else {
							dis.readByte();
						}
						font.charOffsets[i] = new int[nChars + 1];
						font.charWidths[i] = new byte[nChars + 1];
						for (int j = 0; j < nChars; ++j) {
							charset.append(dis.readUTF());
							font.charWidths[i][j] = dis.readByte();
							if (font.maxCharWidth < font.charWidths[i][j]) {
								font.maxCharWidth = font.charWidths[i][j];
							}
							font.charOffsets[i][j + 1] = font.charOffsets[i][j]
									+ font.charWidths[i][j];
						}
						dis.close();
						font.charSets[i] = charset.toString();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Reached only if no image load threw; a missing png skips this, so loaded stays
				// false.
				font.loaded = true;
			} catch (Exception ex2) {
				// A font is discarded only when its first image is missing; otherwise it is
				// returned with loaded false.
				if (font.images == null || font.images[0] == null) {
					font = null;
				}
				ex2.printStackTrace();
			}
		}
		return font;
	}

	/**
	 * HCENTER centres horizontally, RIGHT right-aligns, BASELINE centres vertically and BOTTOM
	 * bottom-aligns. Positions are then drawn top-left.
	 */
	public final void drawString(final Graphics g, final String s, int x, int y, final int anchor) {
		// The same choice decides getHeight and getStringWidth, so measuring and drawing agree.
		boolean drawImages = false;
		if (!BitmapFont.useSystemFont) {
			drawImages = true;
		}
		if (this.loaded && this.forceImageRender) {
			drawImages = true;
		}
		if (!drawImages) {
			try {
				// Anchor bits are tested one by one: HCENTER with a width of 40 at x 100 starts
				// drawing at 80.
				if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
					x -= (this.getStringWidth(s) >> 1);
				}
				if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
					x -= this.getStringWidth(s);
				}
				if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
					y -= this.getHeight() >> 1;
				}
				if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
					y -= this.getHeight();
				}
				// one-pixel outline in the shadow color, then the text on top
				g.setFont(BitmapFont.systemFont);
				g.setColor(this.shadowColor);
				g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(this.textColor);
				g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}
			return;
		}
		// Each glyph is drawn by narrowing the clip to its cell, so the caller's clip is kept here
		// to restore later.
		final int originalClipX = g.getClipX();
		final int originalClipY = g.getClipY();
		final int originalClipWidth = g.getClipWidth();
		final int originalClipHeight = g.getClipHeight();
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= (this.getStringWidth(s) >> 1);
		}
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= this.getStringWidth(s);
		}
		if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
			y -= this.getHeight() >> 1;
		}
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= this.getHeight();
		}
		// Text is upper-cased before lookup; the first character set holding a character wins, and
		// a character found in no set is skipped without moving x.
		String ucs = s.toUpperCase();
		for (int i = 0; i < ucs.length(); ++i) {
			if (ucs.charAt(i) != ' ') {
				for (int charSet = 0; charSet < this.charSets.length; ++charSet) {
					if (this.charSets[charSet] != null) {
						final int charIndex = this.charSets[charSet].indexOf(ucs.charAt(i));
						if (charIndex != -1) {
							// clip to the glyph and draw its strip of the font image
							g.setClip(x, y, this.charWidths[charSet][charIndex], this.images[charSet].getHeight());
							// The image is shifted left by the glyph's offset so only its strip
							// falls in the clip: offset 8, width 4 at x 50 draws the image at 42
							// and shows its columns 8 to 11.
							g.drawImage(this.images[charSet], x - this.charOffsets[charSet][charIndex], y, Graphics.TOP | Graphics.LEFT);
							x += this.charWidths[charSet][charIndex] + this.charSpacing + this.extraSpacing;
							break;
						}
					}
				}
				// The clip the caller had is set again after each glyph.
				g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
			} else {
				// A space advances by the width of the first glyph of the first image plus
				// extraSpacing, without charSpacing.
				x += this.charWidths[0][0] + this.extraSpacing;
			}
		}
	}

	public final int getHeight() {
		if (BitmapFont.useSystemFont && !(this.loaded && this.forceImageRender)) {
			return BitmapFont.systemFont.getHeight();
		}
		return this.images[0].getHeight();
	}

	/**
	 * Adds the same advances drawString makes, trailing spacing included: glyphs 5 and 3 wide with
	 * charSpacing 1 measure (5+1)+(3+1)=10.
	 */
	public final int getStringWidth(final String s) {
		if (BitmapFont.useSystemFont && !(this.loaded && this.forceImageRender)) {
			return BitmapFont.systemFont.stringWidth(s);
		}
		int width = 0;
		final String ucs = s.toUpperCase();
		for (int i = 0; i < ucs.length(); ++i) {
			if (ucs.charAt(i) != ' ') {
				for (int charSet = 0; charSet < this.charSets.length; ++charSet) {
					if (this.charSets[charSet] != null) {
						final int charIndex = this.charSets[charSet].indexOf(ucs.charAt(i));
						if (charIndex != -1) {
							width += this.charWidths[charSet][charIndex] + this.charSpacing + this.extraSpacing;
							break;
						}
					}
				}
			} else {
				width += this.charWidths[0][0] + this.extraSpacing;
			}
		}
		return width;
	}

	/**
	 * Replaces {n} with array[n] appended as an object. "{1}" with {"a","b"} gives "b"; an index
	 * past the end inserts nothing. A brace whose text fails to parse is copied back, so "{x}"
	 * stays "{x}". A '{' followed by another '{' before the next '}' is copied as is: "{{0}}"
	 * gives "{a}".
	 */
	public static String format(final String s, final Object[] array) {
		final StringBuffer result = new StringBuffer();
		boolean lastWasOpenBracket = false;
		final int len = s.length();
		for (int i = 0; i < len; ++i) {
			if (lastWasOpenBracket) {
				lastWasOpenBracket = false;
				final int close = s.indexOf('}', i);
				if (close > -1) {
					try {
						final int argNum = Integer.parseInt(s.substring(i, close));
						if (argNum < array.length) {
							result.append(array[argNum]);
						}
						i = close;
					} catch (Exception e) {
						result.append('{').append(s.charAt(i));
					}
				} else {
					result.append('{').append(s.charAt(i));
				}
			} else if (s.charAt(i) == '{') {
				final int nextOpen = s.indexOf('{', i + 1);
				if (nextOpen <= -1 || nextOpen >= s.indexOf('}', i)) {
					lastWasOpenBracket = true;
				} else {
					result.append(s.charAt(i));
				}
			} else {
				result.append(s.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * Splits s into lines no wider than width at spaces or wordSeparator, where a separator always
	 * ends the line. The inner loop adds word by word until the next word would overflow; a single
	 * word too wide for any line is taken whole. Each new line starts one character past the
	 * break. "AB CD$EF" with a wide limit gives "AB CD" and "EF".
	 */
	public final Vector wrapText(final String s, final int width) {
		int spacePos = 0;
		int nextPos = 0;
		int lastPos = -1;
		final Vector result = new Vector();
		do {
			nextPos = lastPos + 1;
			int sepSpacePos = 0;
			do {
				spacePos = s.indexOf(" ", lastPos + 1);
				if (spacePos == -1) {
					spacePos = s.length();
				}
				sepSpacePos = s.indexOf(this.wordSeparator, lastPos + 1);
				if (sepSpacePos == -1) {
					sepSpacePos = s.length();
				}
				if (sepSpacePos < spacePos) {
					spacePos = sepSpacePos;
				}
				if (this.getStringWidth(s.substring(nextPos, spacePos)) > width) {
					if (lastPos < nextPos) {
						lastPos = spacePos;
					}
					break;
				}
				lastPos = spacePos;
			} while (spacePos != sepSpacePos && lastPos != s.length());
			result.addElement(s.substring(nextPos, lastPos));
		} while (lastPos < s.length());
		return result;
	}

	/**
	 * Walks s character by character and puts wordSeparator before any character that would make
	 * the current run wider than width. Once the run holds the separator text, no further breaks
	 * are put into it.
	 */
	public final String insertBreaks(final String s, final int width) {
		String output = "";
		String cur = "";
		for (int i = 0; i < s.length(); ++i) {
			final String next = cur + s.charAt(i);
			if (this.getStringWidth(next) > width && next.indexOf(this.wordSeparator) == -1) {
				output = output + cur + this.wordSeparator;
				cur = "";
			}
			cur = cur + s.charAt(i);
		}
		if (cur.length() > 0) {
			output = output + cur;
		}
		return output;
	}
}
