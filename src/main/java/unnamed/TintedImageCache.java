/*
 * Keeps a packed set of palette-indexed PNG images that share one colour chunk, and rebuilds each
 * image on demand around the current, possibly recoloured, shared chunk. The constructor reads a
 * resource holding names, the shared chunk, each name's width, height and header CRC, then each
 * name's remaining chunk bytes. setTint recolours the shared chunk through an HSL shift into
 * static currentData, so it changes later getImage results of every instance. getImage joins
 * signature, header, shared chunk, entry bytes and end chunk into one byte array and decodes it.
 * Colour math uses the fixed-point helpers of Settings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class TintedImageCache {

	/**
	 * Fractions of the hue circle, with a full turn scaled to ONE, used by hueToChannel.
	 */
	private static final int HALF = Settings.fixedDiv(Settings.toFixed(1), Settings.toFixed(2));
	private static final int THIRD = Settings.fixedDiv(Settings.toFixed(1), Settings.toFixed(3));
	private static final int SIXTH = Settings.fixedDiv(Settings.toFixed(1), Settings.toFixed(6));
	private static final int TWO_THIRDS = Settings.fixedDiv(Settings.toFixed(2), Settings.toFixed(3));
	private static final int ONE = Settings.toFixed(1);
	private static final int TWO = Settings.toFixed(2);

	private static final int SIX = Settings.toFixed(6);
	private static final int SIXTY = Settings.toFixed(60);
	private static final int ONE_TWENTY = Settings.toFixed(120);
	private static final int TWO_FORTY = Settings.toFixed(240);
	private static final int THREE_SIXTY = Settings.toFixed(360);

	/**
	 * Built lazily by the first crc32 call.
	 */
	private static int[] crcTable;

	private Hashtable entryInfo =  new Hashtable();
	private Hashtable entryData =  new Hashtable();

	/**
	 * Static, so a second instance replaces the shared chunk for all; baseData is never changed,
	 * and currentData is either it or a recoloured copy.
	 */
	private static byte[] baseData;
	private static byte[] currentData;

	/**
	 * Brings a hue fraction into 0..ONE by whole turns; ONE itself is kept.
	 */
	private static int wrapHue(int hue) {
		while (hue < 0) {
			hue += ONE;
		}
		while (hue > ONE) {
			hue -= ONE;
		}
		return hue;
	}

	/**
	 * With bound1 as q and bound2 as p, rises from p to q over the first sixth, holds q until
	 * half, falls back to p by two thirds, then stays p. At a hue of 7/12 it gives p + 6(q-p)/12,
	 * halfway between.
	 */
	private static int hueToChannel(final int hue, final int bound1, final int bound2) {
		int val = 0;
		if (hue < SIXTH) {
			val = bound2 + Settings.fixedMul(Settings.fixedMul(bound1 - bound2, SIX), hue);
		} else if (hue >= SIXTH && hue < HALF) {
			val = bound1;
		} else if (hue >= HALF && hue < TWO_THIRDS) {
			val = bound2 + Settings.fixedMul(Settings.fixedMul(bound1 - bound2, SIX),
					TWO_THIRDS - hue);
		} else {
			val = bound2;
		}
		return val;
	}

	/**
	 * Splits 0xRRGGBB into fractions of 255, shifts them and packs them again; bytes come back
	 * signed, so a channel of 200 stored as -56 is turned back into 200.
	 */
	public static int tintColor(int color, final int hue, final int sat, final int light,
			final boolean relative) {
		final byte[] RGB = shiftHslColor(Settings.fixedDiv(Settings.toFixed(color >> 16 & 0xFF), Settings.toFixed(255)),
				Settings.fixedDiv(Settings.toFixed(color >> 8 & 0xFF), Settings.toFixed(255)),
				Settings.fixedDiv(Settings.toFixed(color & 0xFF), Settings.toFixed(255)), hue, sat, light, relative);
		byte R = RGB[0];
		byte G = RGB[1];
		byte B = RGB[2];
		int r;
		int g;
		int b;
		if (R < 0) {
			r = 256 + R;
		} else {
			r = R;
		}
		if (G < 0) {
			g = 256 + G;
		} else {
			g = G;
		}
		if (B < 0) {
			b = 256 + B;
		} else {
			b = B;
		}
		return r << 16 | g << 8 | b;
	}

	/**
	 * Converts the RGB fractions to HSL with hue in degrees, applies the shift and converts back;
	 * the comparison chains pick the largest and smallest channel even when channels tie.
	 */
	private static byte[] shiftHslColor(final int red, final int green, final int blue, final int hue, final int sat,
			final int light, final boolean relative) {
		final byte[] RGB = new byte[3];
		int max = red;
		int min = red;
		if (red >= green && red >= blue) {
			max = red;
		}
		if (green >= red && green >= blue) {
			max = green;
		}
		if (blue >= red && blue >= green) {
			max = blue;
		}
		if (red <= green && red <= blue) {
			min = red;
		}
		if (green <= red && green <= blue) {
			min = green;
		}
		if (blue <= red && blue <= green) {
			min = blue;
		}
		int h = 0;
		int s = 0;
		int l = 0;
		l = (max + min >> 1);
		if (max == min) {
			h = 0;
		} else if (max == red && green >= blue) {
			h = Settings.fixedMul(SIXTY, Settings.fixedDiv(green - blue, max - min));
		} else if (max == red && green < blue) {
			h = Settings.fixedMul(SIXTY, Settings.fixedDiv(green - blue, max - min)) + THREE_SIXTY;
		} else if (max == green) {
			h = Settings.fixedMul(SIXTY, Settings.fixedDiv(blue - red, max - min)) + ONE_TWENTY;
		} else if (max == blue) {
			h = Settings.fixedMul(SIXTY, Settings.fixedDiv(red - green, max - min)) + TWO_FORTY;
		}
		// Grey colours and black get no saturation; otherwise the standard HSL formula picks a
		// divisor by whether lightness is above half.
		if (l == 0 || max == min) {
			s = 0;
		} else if (l <= HALF) {
			s = Settings.fixedDiv(max - min, l << 1);
		} else if (l > HALF) {
			s = Settings.fixedDiv(max - min, TWO - (l << 1));
		}
		// In relative mode the given degrees replace the hue, otherwise they are added; the loops
		// wrap the result into 0..360.
		h = (relative ? Settings.toFixed(hue) : (h + Settings.toFixed(hue)));
		while (h < 0) {
			h += THREE_SIXTY;
		}
		while (h > THREE_SIXTY) {
			h -= THREE_SIXTY;
		}
		// A negative percent scales lightness toward 0 (-50 halves it); a positive one moves it
		// that share of the way to ONE (50 takes 0.4 to 0.7).
		if (light < 0) {
			l = l + l * light / 100;
		} else {
			l = l + (ONE - l) * light / 100;
		}
		if (!relative) {
			if (sat < 0) {
				s = s + s * sat / 100;
			} else {
				s = s + (ONE - s) * sat / 100;
			}
		} else {
			// s + (ONE - s) is ONE, so relative saturation becomes sat/200; setTint doubles sat
			// first, so 50 gives 0.5.
			s = (s + (ONE - s)) * sat / 200;
		}

		int p, q;
		if (l < HALF) {
			q = Settings.fixedMul(l, ONE + s);
		} else {
			q = l + s - Settings.fixedMul(l, s);
		}
		p = Settings.fixedMul(TWO, l) - q;
		// Hue goes back to a fraction of a turn; red is read a third ahead and blue a third
		// behind.
		h = Settings.fixedDiv(h, THREE_SIXTY);
		final int tr = wrapHue(h + THIRD);
		final int tg = wrapHue(h);
		final int tb = wrapHue(h - THIRD);

		// Scaling by 255 before leaving fixed point gives channels 0..255, stored as signed bytes.
		final int red2 = hueToChannel(tr, q, p) * 255;
		final int green2 = hueToChannel(tg, q, p) * 255;
		final int blue2 = hueToChannel(tb, q, p) * 255;

		RGB[0] = (byte) Settings.fromFixed(red2);
		RGB[1] = (byte) Settings.fromFixed(green2);
		RGB[2] = (byte) Settings.fromFixed(blue2);

		return RGB;
	}

	/**
	 * Treats the input as a PNG chunk: a big-endian length, four type bytes, RGB triples, then a
	 * CRC. Works on a copy, recolours each triple and recomputes the CRC over the type and data
	 * (offset 4, length+4) so it matches the new bytes.
	 */
	private static byte[] recolorPng(final byte[] bytes, final int hue, final int sat, final int light,
			final boolean relative) {
		final byte[] newBytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		final int dataLength = ((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16
				| (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF) << 0);
		for (int i = 8; i < dataLength + 8; i += 3) {
			final byte[] RGB = shiftHslColor(Settings.fixedDiv(Settings.toFixed(bytes[i] & 0xFF), Settings.toFixed(255)),
					Settings.fixedDiv(Settings.toFixed(bytes[i + 1] & 0xFF), Settings.toFixed(255)),
					Settings.fixedDiv(Settings.toFixed(bytes[i + 2] & 0xFF), Settings.toFixed(255)), hue, sat, light, relative);
			newBytes[i] = RGB[0];
			newBytes[i + 1] = RGB[1];
			newBytes[i + 2] = RGB[2];
		}
		final int crc = crc32(newBytes, 4, dataLength + 4);
		newBytes[8 + dataLength] = (byte) (crc >>> 24);
		newBytes[9 + dataLength] = (byte) (crc >>> 16);
		newBytes[10 + dataLength] = (byte) (crc >>> 8);
		newBytes[11 + dataLength] = (byte) (crc >>> 0);
		return newBytes;
	}

	private static final void initCrcTable() {
		// Standard reflected CRC-32 table for polynomial 0xEDB88320, as PNG uses.
		crcTable = new int[256];
		for (int n = 0; n < 256; ++n) {
			int c = n;
			for (int k = 0; k < 8; ++k) {
				if ((c & 0x1) != 0x0) {
					c = (0xEDB88320 ^ c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
	}

	private static final int crc32(final byte[] data, final int off, final int len) {
		if (crcTable == null) {
			initCrcTable();
		}
		// Starts at all ones and inverts the result, per standard CRC-32.
		int crc = -1;
		for (int end = off + len, n = off; n < end; ++n) {
			crc = (crcTable[(crc ^ data[n]) & 0xFF] ^ crc >>> 8);
		}
		return ~crc;
	}

	public TintedImageCache(final String name) {
		// Layout in order: count, names, shared chunk size and bytes, then a width, height and CRC
		// per name, then a size and bytes per name, in the same name order. An IOException is
		// printed and leaves the tables partly filled.
		final DataInputStream dis = new DataInputStream(Settings.openResource(name));
		try {
			final short count = dis.readShort();
			final String[] filenames = new String[count];
			for (int i = 0; i < count; ++i) {
				filenames[i] = dis.readUTF();
			}
			final short baseSize = dis.readShort();
			TintedImageCache.baseData = new byte[baseSize];
			TintedImageCache.currentData = TintedImageCache.baseData;
			dis.readFully(TintedImageCache.baseData);
			for (int j = 0; j < count; ++j) {
				this.entryInfo.put(filenames[j], new int[] { dis.readShort(),
						dis.readShort(), dis.readInt() });
			}
			for (int j = 0; j < count; ++j) {
				final short dataSize = dis.readShort();
				final byte[] data = new byte[dataSize];
				dis.readFully(data);
				this.entryData.put(filenames[j], data);
			}
			dis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the tint so next calls to getImage produce tinted images
	 * @param hue hue of the tint
	 * @param sat saturation of the tint
	 * @param light luminosity of the tint
	 * @param relative set to true to replace hue and saturation instead of shifting them
	 */
	public static void setTint(final int hue, final int sat, final int light, final boolean relative) {
		// An all-zero tint reuses the original chunk with no copy.
		if (hue == 0 && sat == 0 && light == 0) {
			TintedImageCache.currentData = TintedImageCache.baseData;
		} else {
			TintedImageCache.currentData = recolorPng(TintedImageCache.baseData, hue, sat * (relative ? 2 : 1),
					light, relative);
		}
	}

	/**
	 * Same as getImage(String name, false)
	 */
	public final Image getImage(final String name) {
		return getImage(name, false);
	}

	/**
	 * Takes the specified image and returns it tinted. Returned value will be null
	 *  if image is not found. To keep the image in cache, call different getImage methods.
	 * @param name tag of the image in the atlas
	 * @param remove set to true if you want the image's entry removed from the cache
	 */
	public final Image getImage(final String name, final boolean remove) {
		// Names never loaded or already removed give null.
		if (!this.entryData.containsKey(name)) {
			return null;
		}
		try {
			final int[] info = (int[]) this.entryInfo.get(name);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			// The header words and the three entry values are written in a fixed order. The layout
			// must match what createImage parses: the PNG signature, the IHDR chunk (width, height,
			// 8-bit palette colour, its CRC), the shared chunk, the entry's data and the IEND chunk.
			dos.writeInt(0x89504E47);
			dos.writeInt(0x0D0A1A0A);
			dos.writeInt(13);
			dos.writeInt(0x49484452);
			dos.writeInt(info[0]);
			dos.writeInt(info[1]);
			// Packs bit depth 8, colour type 3 and zero compression and filter; the next byte is
			// interlace 0, making 13 data bytes with width and height.
			dos.writeInt(0x08030000);
			dos.writeByte(0);
			dos.writeInt(info[2]);
			dos.write(TintedImageCache.currentData);
			dos.write((byte[]) this.entryData.get(name));
			// The end chunk has zero length.
			dos.writeInt(0);
			dos.writeInt(0x49454E44);
			dos.writeInt(0xAE426082);
			dos.close();
			final byte[] png = baos.toByteArray();
			baos.close();
			final Image image = Image.createImage(png, 0, png.length);
			// Entries are removed only after a successful decode.
			if (remove) {
				this.entryInfo.remove(name);
				this.entryData.remove(name);
			}
			return image;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as getImages(String name, false)
	 */
	public final Image[] getImages(final String name) {
		return getImages(name, false);
	}

	/**
	  * Works just like getImage, except retrieves all images having their name followed by
	  * a number starting from 0. It's the equivalent of calling getImage("name" + index)
	  * until it returns null.
	  */
	public final Image[] getImages(final String name, final boolean remove) {
		int index;
		// Counts consecutive names name0, name1 and so on, stopping at the first gap, so a missing
		// name3 hides name4.
		for (index = 0; this.entryData.containsKey(name + index); ++index) {
		}
		if (index == 0) {
			return null;
		}
		final Image[] images = new Image[index];
		for (int i = 0; i < index; ++i) {
			images[i] = this.getImage(name + i, remove);
		}
		return images;
	}

	public final void removeImages(final String name) {
		int index;
		// Removes the same consecutive run that getImages would find.
		for (index = 0; this.entryData.containsKey(name + index); ++index) {
			this.entryInfo.remove(name + index);
			this.entryData.remove(name + index);
		}
	}

	/**
	 * Tries a .png, then a .jpg, at the resource root; returns null if both fail and does not
	 * touch the cache.
	 */
	public static Image loadImage(final String name) {
		Image img = null;
		try {
			img = Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			try {
				img = Image.createImage("/" + name + ".jpg");
			} catch (Exception ex2) {
			}
		}
		return img;
	}
}
