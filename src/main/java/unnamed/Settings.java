package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Settings and texts (the JAD's attributes win over the bundled ones), key flags, fixed point,
 * random numbers and resources.
 */
public final class Settings
{
	public static Hashtable properties = new Hashtable();
	public static String[] languages;

	// Names kept hidden from a reader; they stay empty here.
	public static byte[] keyBytes = new byte[0], jarNameBytes = new byte[0], sigBytes = new byte[0];
	public static byte[] systemPropertyName = new byte[0], appPropertyName = new byte[0];
	public static byte[] checkPropertyName = new byte[0], altCheckPropertyName = new byte[0];
	public static byte[] configPropertyName = new byte[0], profilePropertyName = new byte[0];
	public static byte[] licensePropertyName = new byte[0], schemePrefix = new byte[0];
	public static byte[] hostPrefix = new byte[0], fullLicense = new byte[0];
	public static int licenseKey = 0, cipherKey = 0, offset = 0;

	public static Random rand = new Random();

	// Key flags stay set while the key is held; resetKeys clears them.
	public static boolean keyUp, keyDown, firePressed, leftSoftPressed, rightSoftPressed, backPressed, overlayPressed;
	public static boolean nextPagePressed, skipPagesPressed, flipPressed, skipPressed;
	public static boolean pointerRepeat, pendingOverlay;
	public static int leftSoftKey = -6, rightSoftKey = -7;

	public static boolean cheatsEnabled, debugMode, menuDecorations;
	public static int thirdWidth;

	/**
	 * Reads the settings resource and the first language's texts.
	 */
	public static void load()
	{
		readProperties("cfg.txt");
		String[] codes = split(getString("languages"), ',');
		languages = codes.length > 1 ? codes : null;
		setLanguage(codes[0], 0);
		cheatsEnabled = getBoolean("cheats", false);
		menuDecorations = getBoolean("menuDecorations", false);
	}

	public static void setLanguage(String code, int index)
	{
		readProperties("lang_" + (code != null ? code : languages[index]) + ".txt");
	}

	private static void readProperties(String name)
	{
		DataInputStream in = openResource(name);
		try
		{
			String line;
			while ((line = readLine(in, true)) != null)
			{
				int p = line.indexOf(':');
				if (p > -1)
				{
					properties.put(line.substring(0, p), line.substring(p + 2));
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String lookup(String key)
	{
		String value = null;
		try
		{
			value = Main.midlet.getAppProperty(key);
		}
		catch (Exception e)
		{
		}
		return value != null ? value : (String) properties.get(key);
	}

	public static String getString(String key)
	{
		String value = lookup(key);
		return value != null ? value : key;
	}

	public static boolean getBoolean(String key, boolean def)
	{
		String value = lookup(key);
		return value == null ? def : (value.equals("true") || value.equals("1"));
	}

	public static int getInt(String key, int def)
	{
		try
		{
			return Integer.parseInt(lookup(key).trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	/**
	 * Same as the cipher it stands for, without the cipher: the text's bytes as they are.
	 */
	public static byte[] decode(String text, int key, boolean encode)
	{
		return text.getBytes();
	}

	public static DataInputStream openResource(String name)
	{
		InputStream in = Main.class.getResourceAsStream("/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * A pack is a short count, then per entry its UTF name, an int length and that many bytes.
	 * Returns null when the pack or the entry is missing.
	 */
	public static byte[] loadData(String pack, String entry)
	{
		DataInputStream in = openResource(pack);
		try
		{
			for (int count = in.readShort(); count > 0; count--)
			{
				String name = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (name.equals(entry))
				{
					in.close();
					return data;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * One line without its end; null at the end of the stream. utf8 false reads one byte a char.
	 */
	public static String readLine(DataInputStream in, boolean utf8) throws java.io.IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		if (c < 0)
		{
			return null;
		}
		for (; c >= 0 && c != '\n'; c = in.read())
		{
			if (c != '\r')
			{
				line.write(c);
			}
		}
		byte[] bytes = line.toByteArray();
		if (utf8)
		{
			return new String(bytes, "UTF-8");
		}
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return new String(chars);
	}

	public static String[] split(String text, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start))
		{
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// 16.16 fixed point
	public static int toFixed(int value)
	{
		return value << 16;
	}

	public static int fromFixed(int value)
	{
		return value >> 16;
	}

	public static int fixedMul(int a, int b)
	{
		return (int) (((long) a * b) >> 16);
	}

	public static int fixedDiv(int a, int b)
	{
		return (int) (((long) a << 16) / b);
	}

	public static int random(int n)
	{
		return Math.abs(rand.nextInt() % n);
	}

	public static int randomInt()
	{
		return rand.nextInt();
	}

	/**
	 * Up and Down follow the key; the other flags stay set until handled or reset, so a short
	 * press is not lost between two frames.
	 */
	public static void setKey(int keyCode, boolean down)
	{
		int action = 0;
		try
		{
			action = Main.canvas.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		if (keyCode == leftSoftKey)
		{
			leftSoftPressed |= down;
		}
		else if (keyCode == rightSoftKey)
		{
			rightSoftPressed |= down;
		}
		else if (keyCode == -8 || keyCode == -11)
		{
			backPressed |= down;
		}
		else if (keyCode == Canvas.KEY_NUM0)
		{
			overlayPressed = down;
		}
		else if (cheatsEnabled && (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND))
		{
			nextPagePressed |= down && keyCode == Canvas.KEY_STAR;
			skipPagesPressed |= down && keyCode == Canvas.KEY_POUND;
		}
		else if (debugMode && (keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9))
		{
			flipPressed |= down && keyCode == Canvas.KEY_NUM7;
			skipPressed |= down && keyCode == Canvas.KEY_NUM9;
		}
		else if (action == Canvas.UP || action == Canvas.LEFT)
		{
			keyUp = down;
		}
		else if (action == Canvas.DOWN || action == Canvas.RIGHT)
		{
			keyDown = down;
		}
		else if (action == Canvas.FIRE)
		{
			firePressed |= down;
		}
	}

	public static void resetKeys()
	{
		keyUp = keyDown = firePressed = leftSoftPressed = rightSoftPressed = backPressed = overlayPressed = false;
		nextPagePressed = skipPagesPressed = flipPressed = skipPressed = false;
	}
}
