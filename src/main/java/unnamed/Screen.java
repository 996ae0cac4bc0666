package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: painting goes to GameScreen, keys to Settings, and the pointer is kept
 * for the screens to poll.
 */
public final class Screen extends Canvas
{
	public static int width, height;
	// 0 none, 1 pressed, 2 dragged
	public static int pointerState = 0;
	public static int pointerX, pointerY;
	public static boolean accelerometerOn = false;
	private static int dragY;
	private static boolean released;

	public Screen()
	{
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}

	protected void sizeChanged(int w, int h)
	{
		width = w;
		height = h;
	}

	protected void paint(Graphics g)
	{
		GameScreen.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		Settings.setKey(keyCode, true);
	}

	protected void keyRepeated(int keyCode)
	{
		Settings.setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode)
	{
		Settings.setKey(keyCode, false);
	}

	protected void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = dragY = y;
		pointerState = 1;
		released = false;
	}

	protected void pointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerState = 2;
	}

	/**
	 * A tap stays pressed until it is handled, so a short one is not lost between two frames; a
	 * drag ends here.
	 */
	protected void pointerReleased(int x, int y)
	{
		released = true;
		if (pointerState == 2)
		{
			pointerState = 0;
		}
	}

	/**
	 * True while a press waits to be handled; a handler sets pointerState to 0, and a released
	 * press counts once.
	 */
	public static boolean isPointerHit()
	{
		boolean hit = pointerState != 0;
		if (released)
		{
			pointerState = 0;
		}
		return hit;
	}

	/**
	 * isPointerHit() for a press inside this rectangle; a press outside it is left for the next
	 * test.
	 */
	public static boolean isPointerHit(int x, int y, int w, int h)
	{
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h && isPointerHit();
	}

	/**
	 * Lines dragged upwards since the last call, one menu font height a line.
	 */
	public static int getPointerScroll()
	{
		int line = GameScreen.menuFont.getHeight();
		int lines = (dragY - pointerY) / line;
		dragY -= lines * line;
		return lines;
	}

	public void refresh()
	{
		repaint();
		serviceRepaints();
	}

	public static boolean openUrl(String url)
	{
		try
		{
			Main.midlet.platformRequest(url);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
