package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings, shows the Screen and runs the game loop on its own thread.
 */
public final class Main extends MIDlet implements Runnable
{
	public static Main midlet;
	public static Screen canvas;
	public static Billing billing;
	public static boolean running = false, paid = false;
	// Stays true while the program goes on; Exit or an opened URL clears it.
	public static boolean exitRequested = true;
	public static String appName, appVersion;
	public static long minFrameTime = 50L, lastTick;

	protected void startApp()
	{
		if (midlet != null)
		{
			GameScreen.resume();
			return;
		}
		midlet = this;
		appName = getAppProperty("MIDlet-Name");
		appVersion = getAppProperty("MIDlet-Version");
		Settings.load();
		billing = new Billing();
		canvas = new Screen();
		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		GameScreen.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}

	public void run()
	{
		GameScreen.startup();
		while (running && exitRequested)
		{
			lastTick = System.currentTimeMillis();
			GameScreen.updateState();
			canvas.refresh();
			long rest = minFrameTime - (System.currentTimeMillis() - lastTick);
			sleep(rest > 0 ? rest : 1L);
		}
		GameScreen.release();
		notifyDestroyed();
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Item 0 is three lives, item 1 the full game. A refused purchase is noted in paid, so that
	 * Play and Continue ask first from then on.
	 */
	public static void purchase(int item)
	{
		if (billing.buy(item))
		{
			GameScreen.finishLevel(item == 0);
		}
		else
		{
			paid = true;
			HelpScreen.showDialog("strAlert", Settings.getString("strBuyFail"), "strMenu", null);
			GameScreen.screenState = 9;
		}
	}
}
