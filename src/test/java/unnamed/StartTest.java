package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The MIDlet started by MicroEmulator, its loop running on its own thread.
 */
public class StartTest
{
	private static void waitFor(int state) throws Exception
	{
		for (int i = 0; i < 200 && GameScreen.screenState != state; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(state, GameScreen.screenState);
		// the first frame of a screen builds it
		Thread.sleep(300);
	}

	private static void press(int code) throws Exception
	{
		Main.canvas.keyPressed(code);
		Thread.sleep(150);
		Main.canvas.keyReleased(code);
		Thread.sleep(100);
	}

	@Test
	public void startsWithLanguageAndSoundThenMenuAndExitEnds() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "unnamed.Main" });
		waitFor(26);
		press(Emulator.FIRE);
		waitFor(17);
		press(Emulator.RIGHT_SOFT);
		waitFor(4);
		// Play, Options, Help, About, More games, Community, Exit
		for (int i = 0; i < 6; i++)
		{
			press(Emulator.DOWN);
		}
		press(Emulator.FIRE);
		for (int i = 0; i < 100 && GameScreen.running; i++)
		{
			Thread.sleep(50);
		}
		assertFalse(GameScreen.running);
		assertFalse(Main.exitRequested);
	}
}
