/*
 * Writes the game's generated resources into the directory given as the first argument: image
 * packs of single-colour indexed PNG pieces, outlined bitmap fonts with width tables, one data
 * pack of levels and layout tables, and silent MIDI files. main runs pack for each PACKS row, then
 * fonts, data and midi. Each writer builds its bytes in a ByteWriter and passes them to save,
 * which resolves names against the static outputDir, so outputDir must be set first. Level paths
 * are laid out in a 500-unit square: rounded and line turn the corners into a dense polyline, and
 * level then mirrors it, resamples it and stores it as byte deltas.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;
import javax.imageio.ImageIO;

/**
 * Build-time generator of the placeholder art, fonts, level data and silent sounds.
 */
public class ResGen
{
	/**
	 * Assigned from args[0] in main; save and fonts write relative to it, so it must be set before
	 * either runs.
	 */
	static File outputDir;
	/**
	 * Hex RGB per ball colour, shared by several PACKS rows; a row with colours needs at least
	 * count entries, since pack indexes them by image number.
	 */
	static final String BALL_COLOURS = "E82020,20C030,2050F0,F0E020,E020D0,20E0E0,F08810,F8F8F8,8030C0,8A5020";
	// Per pack: name, then "pattern count width height [colours]"; '*' in a pattern becomes 0..count-1.
	static final String[][] PACKS = {
		{ "gfx", "scarab* 4 12 12", "ball*0 10 10 10 " + BALL_COLOURS, "ball100 1 10 10 909090", "miniBall* 10 5 5 " + BALL_COLOURS,
			"bon*0 7 10 10 " + BALL_COLOURS, "fBall*0 4 10 10 FF5000,FF7800,FFA000,FFC800", "coin* 4 8 8 FFD700,F0C000,FFE060,D8B000",
			"newCoin* 4 8 8", "gunU 1 16 8", "gunD 1 16 8", "gunL 1 8 16", "gunR 1 8 16", "expl* 4 14 14",
			"effRoad* 2 6 6", "effBoom* 4 16 16" },
		{ "effects", "kernel* 2 6 6", "effRoad* 2 6 6", "holeColor 1 14 14" },
		{ "gameBack", "back* 5 32 32 283048,403020,402838,204038,383838", "bar 1 100 10 3060C0", "line 1 100 10 FFE040",
			"gBarLU 1 10 10", "gBarLD 1 10 10", "gBarRU 1 10 10", "gBarRD 1 10 10", "gBarU 1 16 10", "gBarD 1 16 10",
			"gBarCD 1 30 10", "roadC* 2 4 4", "road-0 1 12 12 685030", "road-1 1 10 10 C8A870", "holeIn 1 14 14",
			"holeOut 1 14 14", "holeUP 1 14 14", "decor* 5 20 20" },
		{ "menu", "mnuTile 1 16 16 304060", "mnuTileD 1 16 4", "mnuTileL 1 4 16", "mnuTileR 1 4 16", "mnuSel0 1 6 16",
			"mnuSel1 1 8 16", "mnuSel2 1 6 16", "mnuScrD 1 12 6", "mnuScrU 1 12 6", "mnuSelL 1 4 16", "mnuSelR 1 4 16",
			"softRL 1 4 16", "softC 1 8 16", "softLR 1 4 16", "scrC 1 8 8", "gBarU 1 16 8" },
		{ "artefact", "art* 33 24 24", "arAni* 4 40 60", "arEnd 1 60 60" } };

	// A data stream that collects its bytes in memory.
	static class ByteWriter extends DataOutputStream
	{
		ByteWriter()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] toByteArray()
		{
			// out is the ByteArrayOutputStream handed to super in the constructor, so the cast
			// holds; DataOutputStream does not buffer, so every byte written is already there.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	// Coin spots farthest from the path first, ties in their scattered order.
	static class SpotOrder implements Comparator<int[]>
	{
		public int compare(int[] first, int[] second)
		{
			// The larger clearance bucket spot[2] sorts first; within a bucket the scatter key
			// spot[3] (0 to 96) decides in ascending order. Both are small non-negative ints, so
			// the subtraction cannot overflow.
			return first[2] != second[2] ? second[2] - first[2] : first[3] - second[3];
		}
	}

	public static void main(String[] args) throws Exception
	{
		outputDir = new File(args[0]);
		// Creating snd also creates outputDir itself, which every later save needs.
		new File(outputDir, "snd").mkdirs();
		for (String[] pack : PACKS)
		{
			pack(pack);
		}
		fonts();
		data();
		String[] sounds = { "maintheme", "track", "wingame", "gameover", "winlevel", "shot", "disapear", "fault", "bonus" };
		for (int i = 0; i < sounds.length; i++)
		{
			// Length in seconds: 4 for maintheme and track, 2 for wingame, gameover and winlevel,
			// 0.4 for the rest.
			midi("snd/" + sounds[i] + ".mid", i < 2 ? 4 : i < 5 ? 2 : 0.4);
		}
	}

	static void save(String name, byte[] data) throws IOException
	{
		try (FileOutputStream file = new FileOutputStream(new File(outputDir, name)))
		{
			file.write(data);
		}
	}

	static int crc(String type, byte[] data)
	{
		CRC32 checksum = new CRC32();
		checksum.update(type.getBytes());
		checksum.update(data);
		// CRC-32 over the type, then the data, as PNG defines it; the cast keeps the low 32 bits,
		// which writeInt stores big-endian.
		return (int) checksum.getValue();
	}

	// A PNG chunk: length, type, data and CRC.
	static byte[] chunk(String type, byte[] data) throws IOException
	{
		ByteWriter writer = new ByteWriter();
		// The length counts only the data, not the type or the CRC.
		writer.writeInt(data.length);
		writer.writeBytes(type);
		writer.write(data);
		writer.writeInt(crc(type, data));
		return writer.toByteArray();
	}

	// Indexed 8-bit PNG pieces: shared PLTE, per image width/height/IHDR-CRC, then one IDAT of a single colour.
	static void pack(String[] pack) throws IOException
	{
		List<String> names = new ArrayList<>();
		List<int[]> sizes = new ArrayList<>();
		ByteArrayOutputStream palette = new ByteArrayOutputStream();
		for (int i = 1; i < pack.length; i++)
		{
			// spec[0] is the pattern, spec[1] the count, spec[2] and spec[3] width and height,
			// spec[4] optional comma-separated colours.
			String[] spec = pack[i].split(" ");
			String[] colours = spec.length > 4 ? spec[4].split(",") : null;
			for (int j = 0; j < Integer.parseInt(spec[1]); j++)
			{
				// The image's index in the pack is also its palette slot, because one colour is
				// written per image here and the IDAT for image i fills every pixel with index i.
				int index = names.size();
				names.add(spec[0].replace("*", "" + j));
				sizes.add(new int[] { Integer.parseInt(spec[2]), Integer.parseInt(spec[3]) });
				// Without listed colours, the hue steps by 0.618034 per index so that neighbouring
				// images differ; e.g. index 2 gives hue 1.236, and HSBtoRGB uses its fractional
				// part 0.236.
				int rgb = colours != null ? Integer.parseInt(colours[j], 16) : Color.HSBtoRGB(index * 0.618034f, 0.7f, 0.85f);
				// ByteArrayOutputStream keeps only the low eight bits of each write, so these
				// three give red, green and blue, and HSBtoRGB's alpha is dropped.
				palette.write(rgb >> 16);
				palette.write(rgb >> 8);
				palette.write(rgb);
			}
		}
		ByteWriter writer = new ByteWriter();
		// Pack layout: image count, names, the PLTE chunk, a table of sizes and IHDR CRCs, then
		// every IDAT, with each chunk preceded by its length as a short.
		writer.writeShort(names.size());
		for (String name : names)
		{
			writer.writeUTF(name);
		}
		byte[] paletteChunk = chunk("PLTE", palette.toByteArray());
		writer.writeShort(paletteChunk.length);
		writer.write(paletteChunk);
		for (int[] size : sizes)
		{
			// The IHDR body is built only for its CRC: width and height as ints, depth 8, colour
			// type 3 (palette), then zero compression, filter and interlace. Only the width,
			// height and CRC go into the pack.
			ByteWriter header = new ByteWriter();
			header.writeInt(size[0]);
			header.writeInt(size[1]);
			header.write(new byte[] { 8, 3, 0, 0, 0 });
			writer.writeShort(size[0]);
			writer.writeShort(size[1]);
			writer.writeInt(crc("IHDR", header.toByteArray()));
		}
		for (int i = 0; i < sizes.size(); i++)
		{
			int width = sizes.get(i)[0], height = sizes.get(i)[1];
			// Each scanline is one filter byte plus width index bytes; e.g. a 10x10 image gives
			// 110 raw bytes.
			byte[] raw = new byte[(width + 1) * height];
			for (int j = 0; j < raw.length; j++)
			{
				// Column 0 of each row is filter type 0 (none); the rest hold palette index i, and
				// the byte cast keeps slots up to 255 as their low eight bits.
				raw[j] = (byte) (j % (width + 1) == 0 ? 0 : i);
			}
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// Closing the deflater finishes the zlib stream before deflated is read for the chunk;
			// reading it inside the try would give incomplete data.
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated, new Deflater(9)))
			{
				deflater.write(raw);
			}
			byte[] dataChunk = chunk("IDAT", deflated.toByteArray());
			writer.writeShort(dataChunk.length);
			writer.write(dataChunk);
		}
		save(pack[0] + ".pack", writer.toByteArray());
	}

	/**
	 * strip uses this one font for both measuring and drawing, so the cell widths match what is
	 * drawn.
	 */
	static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 9);

	// One horizontal strip of outlined glyphs, each cell as wide as its advance (+1 for the outline).
	static BufferedImage strip(String text, int rgb, int[] widths)
	{
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
		int total = 0;
		for (int i = 0; i < text.length(); i++)
		{
			// A space is fixed at 4 pixels; every other glyph gets its advance plus 1 for the
			// outline. The caller's array receives these, so it must be at least text.length()
			// long.
			widths[i] = text.charAt(i) == ' ' ? 4 : metrics.charWidth(text.charAt(i)) + 1;
			total += widths[i];
		}
		// Height is ascent plus descent plus 2 for the outline's extra rows.
		BufferedImage image = new BufferedImage(total, metrics.getAscent() + metrics.getDescent() + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setFont(FONT);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		for (int i = 0, x = 0; i < text.length(); x += widths[i++])
		{
			// Clipping to the cell keeps the outline copies out of the neighbouring cell.
			graphics.setClip(x, 0, widths[i], image.getHeight());
			String glyph = text.substring(i, i + 1);
			// Nine dark copies make the outline, then the glyph in its colour.
			for (int pass = 0; pass < 10; pass++)
			{
				graphics.setColor(new Color(pass < 9 ? 0x101010 : rgb));
				// Dark passes 0 to 8 draw at offsets (pass % 3, pass / 3), a 3x3 block from 0 to 2
				// pixels right and down; pass 9 draws the colour at offset (2, 1).
				graphics.drawString(glyph, x + (pass < 9 ? pass % 3 : 2), metrics.getAscent() + (pass < 9 ? pass / 3 : 1));
			}
		}
		return image;
	}

	// Font images and their glyph widths: Latin, Cyrillic and punctuation sets.
	static void fonts() throws IOException
	{
		// Latin is a space, codes 33 to 96 (punctuation, digits, upper case), then {|}~;
		// lower-case letters are not included.
		StringBuilder latin = new StringBuilder(" "), cyrillic = new StringBuilder();
		for (char c = 33; c <= 96; c++)
		{
			latin.append(c);
		}
		latin.append("{|}~");
		// U+0410 to U+042F are the 32 basic upper-case Cyrillic letters; U+0401 adds the one with
		// a diaeresis.
		for (char c = '\u0410'; c <= '\u042F'; c++)
		{
			cyrillic.append(c);
		}
		cyrillic.append('\u0401');
		String[] sets = { latin.toString(), cyrillic.toString(), "\u00AB\u00BB\u2116\u2014\u2013\u2026\u2019\u201C\u201D" };
		String allGlyphs = sets[0] + sets[1] + sets[2];
		// Latin 69 + Cyrillic 33 + 9 = 111 glyphs. The count is written with writeByte, and at 127
		// or fewer it stays within a signed byte's positive range.
		if (allGlyphs.length() > 127)
		{
			throw new IllegalStateException("too many glyphs");
		}
		// Crop every strip to the rows used by the whole character set, so all files share one baseline.
		BufferedImage image = strip(allGlyphs, 0xFFFFFF, new int[allGlyphs.length()]);
		// top starts past the last row and bottom at 0, so after the scan they bound every row
		// that holds a non-transparent pixel.
		int top = image.getHeight(), bottom = 0;
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				if (image.getRGB(x, y) >>> 24 != 0)
				{
					top = Math.min(top, y);
					bottom = y;
				}
			}
		}
		// Each entry is a file base name, a glyph set and the glyph colour as hex RGB; the two
		// full-set fonts differ only in colour, and font_0 to font_2 hold one set each.
		String[][] fonts = { { "fnta_0", allGlyphs, "00FF55" }, { "fntb_0", allGlyphs, "88FF33" }, { "font_0", sets[0], "FFFFAA" },
			{ "font_1", sets[1], "FFFFAA" }, { "font_2", sets[2], "FFFFAA" } };
		for (String[] font : fonts)
		{
			int[] widths = new int[font[1].length()];
			image = strip(font[1], Integer.parseInt(font[2], 16), widths);
			// Every strip has the same height from the same metrics, so the rows found on the full
			// set crop each one the same way.
			ImageIO.write(image.getSubimage(0, top, image.getWidth(), bottom - top + 1), "png", new File(outputDir, font[0] + ".png"));
			ByteWriter writer = new ByteWriter();
			// The .dat layout is the glyph count, a byte 1, then for each glyph its character as
			// UTF and its width in pixels.
			writer.writeByte(widths.length);
			writer.writeByte(1);
			for (int i = 0; i < widths.length; i++)
			{
				writer.writeUTF(font[1].substring(i, i + 1));
				writer.writeByte(widths[i]);
			}
			save(font[0] + ".dat", writer.toByteArray());
		}
	}

	// Straight line from the last point to target, in steps of at most 4 units.
	static void line(List<double[]> points, double[] target)
	{
		double[] last = points.get(points.size() - 1);
		// E.g. a distance of 10 gives 3 steps of about 3.33. A zero distance gives 0 steps and
		// adds nothing; otherwise the last point added equals target.
		int steps = (int) Math.ceil(Math.hypot(target[0] - last[0], target[1] - last[1]) / 4);
		for (int j = 1; j <= steps; j++)
		{
			points.add(new double[] { last[0] + (target[0] - last[0]) * j / steps, last[1] + (target[1] - last[1]) * j / steps });
		}
	}

	// Dense polyline through the corners, each inner corner rounded by a quadratic curve of radius <= radius.
	static List<double[]> rounded(List<double[]> corners, double radius)
	{
		List<double[]> points = new ArrayList<>();
		points.add(corners.get(0));
		for (int i = 1; i < corners.size() - 1; i++)
		{
			double[] previous = corners.get(i - 1), corner = corners.get(i), next = corners.get(i + 1);
			double lengthIn = Math.hypot(corner[0] - previous[0], corner[1] - previous[1]);
			double lengthOut = Math.hypot(next[0] - corner[0], next[1] - corner[1]);
			// cut is how far before and after the corner the curve starts and ends: the radius,
			// but at most half the shorter adjoining segment, so neighbouring curves cannot
			// overlap. E.g. radius 56.25 with segments of 450 and 112.5 gives a cut of 56.25.
			double cut = Math.min(radius, Math.min(lengthIn, lengthOut) / 2), shareIn = cut / lengthIn, shareOut = cut / lengthOut;
			double[] start = { corner[0] + (previous[0] - corner[0]) * shareIn, corner[1] + (previous[1] - corner[1]) * shareIn };
			double[] end = { corner[0] + (next[0] - corner[0]) * shareOut, corner[1] + (next[1] - corner[1]) * shareOut };
			line(points, start);
			// 24 points of the quadratic Bezier whose control point is the corner; j = 24 lands
			// exactly on end, and j = 0 is skipped because line already finished on start.
			for (int j = 1; j <= 24; j++)
			{
				double along = j / 24.0, startWeight = (1 - along) * (1 - along), cornerWeight = 2 * along * (1 - along), endWeight = along * along;
				points.add(new double[] { startWeight * start[0] + cornerWeight * corner[0] + endWeight * end[0],
					startWeight * start[1] + cornerWeight * corner[1] + endWeight * end[1] });
			}
		}
		// The last corner is never rounded; straight steps lead into it.
		line(points, corners.get(corners.size() - 1));
		return points;
	}

	/**
	 * Path length between stored level points; it keeps each step's delta small enough for the
	 * signed bytes that level writes.
	 */
	static final int STEP = 22;

	// Whether the path runs straight through the points first - 1 to first + length + 1.
	static boolean straight(List<int[]> points, int first, int length)
	{
		// The cosine of the turn at each point must be at least 0.995; callers need first >= 1 and
		// first + length + 1 inside points.
		for (int j = first; j <= first + length; j++)
		{
			int[] before = points.get(j - 1), at = points.get(j), after = points.get(j + 1);
			double inX = at[0] - before[0], inY = at[1] - before[1], outX = after[0] - at[0], outY = after[1] - at[1];
			if ((inX * outX + inY * outY) / Math.hypot(inX, inY) / Math.hypot(outX, outY) < 0.995)
			{
				return false;
			}
		}
		return true;
	}

	// Level: type 0 = serpentine of 5-6 rows, 1 = square spiral, 2 = wavy serpentine of 3-4 rows.
	static void level(int level, Map<String, byte[]> entries) throws IOException
	{
		// type picks the layout and variant its parameters; e.g. level 7 is type 1 (spiral) with
		// variant 2, so inset 115 and period 140.
		int type = level % 3, variant = level / 3;
		List<double[]> corners = new ArrayList<>();
		double radius, amplitude = 0, rowSpacing = 0, top = 25, period = 100 + 20 * (variant % 3);
		// Type 0 has 5 or 6 rows and the others 3 or 4, by variant parity; spirals ignore rows.
		int rows = type == 0 ? 5 + variant % 2 : 3 + variant % 2;
		if (type == 1)
		{
			// Bounds start at 25 to 475. After each lap's up leg (turn % 4 == 3) they shrink by
			// inset on every side, and that leg stops inset below the old top, so the next lap
			// starts inside.
			double inset = 95 + 10 * (variant % 3), x = 25, y = 25, minX = 25, minY = 25, maxX = 475, maxY = 475;
			radius = 40;
			corners.add(new double[] { x, y });
			for (int turn = 0;; turn++)
			{
				double nextX = x, nextY = y;
				switch (turn % 4)
				{
					case 0:
						nextX = maxX;
						break;
					case 1:
						nextY = maxY;
						break;
					case 2:
						nextX = minX;
						break;
					default:
						nextY = minY + inset;
				}
				// Stops once the next leg would be shorter than 70. E.g. inset 95 gives (25,25),
				// (475,25), (475,475), (25,475), (25,120), then laps within 120..380 and 215..285
				// until the next leg would be 25.
				if (Math.hypot(nextX - x, nextY - y) < 70)
				{
					break;
				}
				if (turn % 4 == 3)
				{
					minY += inset;
					minX += inset;
					maxX -= inset;
					maxY -= inset;
				}
				x = nextX;
				y = nextY;
				corners.add(new double[] { x, y });
			}
		}
		else
		{
			// Type 0 rows are flat; type 2 waves by 45 with 3 rows or by 22 with 4. top and the
			// spacing shrink by the amplitude, so the waves stay within 25..475.
			amplitude = type == 0 ? 0 : rows == 3 ? 45 : 22;
			top = 25 + amplitude;
			rowSpacing = (450 - 2 * amplitude) / (rows - 1);
			// With the radius at half the spacing, each row-to-row turn uses the whole connecting
			// segment; e.g. 5 rows give spacing 112.5 and radius 56.25.
			radius = rowSpacing / 2;
			for (int row = 0; row < rows; row++)
			{
				// Rows alternate left-to-right and right-to-left, which makes the serpentine.
				double startX = row % 2 == 0 ? 25 : 475;
				corners.add(new double[] { startX, top + row * rowSpacing });
				corners.add(new double[] { 500 - startX, top + row * rowSpacing });
			}
		}
		List<double[]> path = rounded(corners, radius);
		// Whole half-periods fit across the straight part of a row; e.g. radius 90 and period 100
		// give (450 - 180) / 50 = 5.4, rounded to 5. A whole number makes the sine zero at both
		// ends, where the turns begin.
		int waves = (int) Math.max(1, Math.round((450 - 2 * radius) / (period / 2)));
		for (double[] point : path)
		{
			// Only points on a row's straight part get the wave: x inside the turns and y exactly
			// on a row line. amplitude > 0 is tested first, so a spiral's rowSpacing of 0 is never
			// used as a divisor.
			if (amplitude > 0 && point[0] >= 25 + radius && point[0] <= 475 - radius
				&& Math.abs((point[1] - top) / rowSpacing - Math.round((point[1] - top) / rowSpacing)) < 1e-9)
			{
				point[1] += amplitude * Math.sin(Math.PI * waves * (point[0] - 25 - radius) / (450 - 2 * radius));
			}
			// The mirroring comes from the level number: level / 2 odd flips x, level / 5 odd
			// flips y, level / 4 odd swaps the axes, applied in that order. E.g. level 6 does all
			// three.
			if ((level / 2) % 2 == 1)
			{
				point[0] = 500 - point[0];
			}
			if ((level / 5) % 2 == 1)
			{
				point[1] = 500 - point[1];
			}
			if ((level / 4) % 2 == 1)
			{
				double swap = point[0];
				point[0] = point[1];
				point[1] = swap;
			}
		}
		// Resample every STEP units of path length.
		List<int[]> points = new ArrayList<>();
		// nextAt is the path length of the next sample and travelled is the length before the
		// current segment. A segment may yield several samples or none, and any path beyond the
		// last multiple of STEP is dropped.
		double travelled = 0, nextAt = 0;
		for (int i = 1; i < path.size(); i++)
		{
			double[] from = path.get(i - 1), to = path.get(i);
			double length = Math.hypot(to[0] - from[0], to[1] - from[1]);
			while (nextAt <= travelled + length)
			{
				// A zero-length segment uses its start point instead of dividing by zero.
				double fraction = length == 0 ? 0 : (nextAt - travelled) / length;
				points.add(new int[] { (int) Math.round(from[0] + (to[0] - from[0]) * fraction), (int) Math.round(from[1] + (to[1] - from[1]) * fraction) });
				nextAt += STEP;
			}
			travelled += length;
		}
		// Each flag toggles the hidden state: one near the end, and a tunnel on a straight stretch near the middle.
		int steps = points.size() - 1;
		boolean[] toggles = new boolean[steps];
		// The end flag sits 2 to 4 steps before the last, by level % 3.
		toggles[steps - (2 + level % 3)] = true;
		if (level % 4 != 0)
		{
			for (int attempt = 0; attempt < steps / 4; attempt++)
			{
				// The start is tried at steps / 2, then one below, one above, two below and so on:
				// attempts 0, 1, 2 and 3 give offsets 0, -1, +1 and -2. The tunnel spans 3 or 4
				// steps by level parity.
				int start = steps / 2 + (attempt % 2 == 0 ? attempt / 2 : -attempt / 2 - 1), length = 3 + level % 2;
				if (straight(points, start, length))
				{
					// Flags at both ends, so the state flips at the tunnel's start and flips back
					// length steps later.
					toggles[start] = toggles[start + length] = true;
					break;
				}
			}
		}
		ByteWriter writer = new ByteWriter();
		// Level entry: the start point as shorts, then for each step dx and dy as signed bytes and
		// the toggle flag.
		writer.writeShort(points.get(0)[0]);
		writer.writeShort(points.get(0)[1]);
		for (int i = 0; i < steps; i++)
		{
			writer.writeByte(points.get(i + 1)[0] - points.get(i)[0]);
			writer.writeByte(points.get(i + 1)[1] - points.get(i)[1]);
			writer.writeBoolean(toggles[i]);
		}
		entries.put("" + level, writer.toByteArray());
		// Coin spots: free grid points far from the path, spread apart.
		List<int[]> spots = new ArrayList<>();
		for (int x = 40; x <= 460; x += 10)
		{
			for (int y = 40; y <= 460; y += 10)
			{
				// Clearance is measured against the dense path, not the 22-unit samples, so gaps
				// between samples cannot make a spot look free.
				double clearance = 1e9;
				for (double[] point : path)
				{
					clearance = Math.min(clearance, Math.hypot(point[0] - x, point[1] - y));
				}
				if (clearance >= 38)
				{
					// spot holds x, y, the clearance in buckets of 8 units, and a scatter key from
					// x, y and the level modulo 97 that SpotOrder uses to break ties.
					spots.add(new int[] { x, y, (int) clearance / 8, (x * 31 + y * 17 + level * 71) % 97 });
				}
			}
		}
		spots.sort(new SpotOrder());
		List<int[]> coins = new ArrayList<>();
		for (int[] spot : spots)
		{
			// Once 3 + level % 3 coins are taken, free starts false and stays false; until then a
			// spot needs at least 100 units from every coin already taken. E.g. level 4 takes up
			// to 4.
			boolean free = coins.size() < 3 + level % 3;
			for (int[] coin : coins)
			{
				free &= Math.hypot(spot[0] - coin[0], spot[1] - coin[1]) >= 100;
			}
			if (free)
			{
				coins.add(spot);
			}
		}
		writer = new ByteWriter();
		for (int[] coin : coins)
		{
			writer.writeShort(coin[0]);
			writer.writeShort(coin[1]);
		}
		// Coin entry: x and y as shorts for each coin, in the same 500-unit space as the path.
		entries.put("c" + level, writer.toByteArray());
	}

	// dataBin.pack: screen size, levels with their coins, decor maps, story pages and hero frames.
	static void data() throws IOException
	{
		// LinkedHashMap keeps insertion order, so the pack lists entries in the order they are
		// added here.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		ByteWriter writer = new ByteWriter();
		writer.writeShort(176);
		writer.writeShort(208);
		entries.put("size", writer.toByteArray());
		for (int level = 0; level < 35; level++)
		{
			level(level, entries);
		}
		// The seed is fixed, so every build writes the same decor maps.
		Random random = new Random(7);
		for (int map = 0; map < 9; map++)
		{
			writer = new ByteWriter();
			// Each map has 4 to 8 items: a kind from 0 to 4 and x, y in 30..470.
			for (int i = 0; i < 4 + map % 5; i++)
			{
				writer.writeByte(random.nextInt(5));
				writer.writeShort(30 + random.nextInt(441));
				writer.writeShort(30 + random.nextInt(441));
			}
			entries.put("m" + map, writer.toByteArray());
		}
		// Story pages on a 6x7 grid of the 176x208 layout, skipping the hero area at the middle left.
		List<int[]> cells = new ArrayList<>();
		for (int y = 0; y < 7; y++)
		{
			for (int x = 0; x < 6; x++)
			{
				// Leaves out columns 0 and 1 in rows 2 to 4, which is 6 of the 42 cells, so 36
				// remain.
				if (x > 1 || y < 2 || y > 4)
				{
					cells.add(new int[] { 4 + 29 * x, 4 + 29 * y });
				}
			}
		}
		for (int page = 0; page < 33; page++)
		{
			writer = new ByteWriter();
			writer.writeUTF("art" + page);
			// 7 and 36 share no factor, so pages 0 to 32 take distinct cells; e.g. page 0 gets
			// cell 3 and page 5 gets cell 2.
			int[] cell = cells.get((page * 7 + 3) % cells.size());
			writer.writeShort(cell[0]);
			writer.writeShort(cell[1]);
			entries.put("ar" + page, writer.toByteArray());
		}
		int[][] hero = { { 12, 78, 12, 76, 12, 78 }, { 12, 78, 12, 76, 12, 78, 12, 76, 58, 74 } };
		for (int i = 0; i < 2; i++)
		{
			writer = new ByteWriter();
			for (int value : hero[i])
			{
				writer.writeShort(value);
			}
			entries.put(i == 0 ? "herc" : "herc_morfing", writer.toByteArray());
		}
		writer = new ByteWriter();
		// Pack layout: entry count, then for each entry its key as UTF, its length as an int and
		// its bytes.
		writer.writeShort(entries.size());
		for (Map.Entry<String, byte[]> entry : entries.entrySet())
		{
			writer.writeUTF(entry.getKey());
			writer.writeInt(entry.getValue().length);
			writer.write(entry.getValue());
		}
		save("dataBin.pack", writer.toByteArray());
	}

	// Silent format-0 MIDI: 480 ticks per quarter at 120 bpm (960 ticks/s), tempo event, end of track after seconds.
	static void midi(String name, double seconds) throws IOException
	{
		// E.g. 0.4 s gives 384 ticks and 4 s gives 3840.
		int ticks = (int) Math.round(seconds * 960);
		ByteWriter track = new ByteWriter();
		// Delta 0, then the set-tempo meta event with its three-byte value.
		track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });
		// The delta time as a variable-length number, 7 bits a byte.
		for (int shift = 21; shift >= 0; shift -= 7)
		{
			// A group is written once any higher bits are set, so zero groups in the middle still
			// appear, and all but the last carry the 0x80 continuation bit. E.g. 3840 ticks: shift
			// 7 writes 0x9E (30 | 0x80), then shift 0 writes 0x00.
			if (shift == 0 || ticks >> shift != 0)
			{
				track.writeByte((ticks >> shift & 0x7F) | (shift > 0 ? 0x80 : 0));
			}
		}
		track.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
		ByteWriter writer = new ByteWriter();
		// Header: length 6, format 0, one track, 480 ticks per quarter; the track length is
		// size(), the number of bytes written to it.
		writer.writeBytes("MThd");
		writer.writeInt(6);
		writer.writeShort(0);
		writer.writeShort(1);
		writer.writeShort(480);
		writer.writeBytes("MTrk");
		writer.writeInt(track.size());
		writer.write(track.toByteArray());
		save(name, writer.toByteArray());
	}
}
