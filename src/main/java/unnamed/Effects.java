package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Short animations over the board: 1 lights the path, 2 a popped ball, 3 a taken coin, 4 an extra
 * life, 18 marks the entry and exit holes for as long as the board shows.
 */
public final class Effects
{
	public static boolean effectsOn = true;
	// each entry: type, x, y, frame (negative while it waits to show)
	public static Vector active = new Vector();

	public static void init()
	{
		active.removeAllElements();
	}

	/**
	 * A negative delay is the number of frames before the effect shows.
	 */
	public static void spawn(int type, int x, int y, int delay)
	{
		active.addElement(new int[] { type, x, y, delay < 0 ? delay : 0 });
	}

	public static void spawnExtraLife(int x, int y)
	{
		spawn(4, x, y, 0);
	}

	private static Image[] images(int type)
	{
		switch (type)
		{
			case 1:
				return GameBoard.roadImages[7];
			case 2:
				return GameBoard.explImages;
			case 3:
				return GameBoard.effBoomImages;
			case 18:
				return GameBoard.kernelImages;
			default:
				return null;
		}
	}

	/**
	 * Advances every effect by a frame, draws it and drops the finished ones.
	 */
	public static void draw(Graphics g)
	{
		if (!effectsOn)
		{
			active.removeAllElements();
			return;
		}
		for (int i = active.size() - 1; i >= 0; i--)
		{
			int[] e = (int[]) active.elementAt(i);
			int frame = e[3]++;
			Image[] frames = images(e[0]);
			// Each image shows for two frames; the extra life rises for 16.
			int length = frames != null ? frames.length << 1 : 16;
			if (frame >= length && e[0] != 18)
			{
				active.removeElementAt(i);
			}
			else if (frame >= 0 && frames != null)
			{
				g.drawImage(frames[(frame >> 1) % frames.length], e[1], e[2], Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (frame >= 0)
			{
				GameScreen.titleFont.drawString(g, "+1", e[1], e[2] - frame, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
