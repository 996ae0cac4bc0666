package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless device with record stores in memory, and the program
 * set up as Main.startApp does it, with no loop thread so that a test drives the frames.
 */
final class Emulator
{
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void boot() throws Exception
	{
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		((Common) get(new Headless(), "emulator")).initParams(args,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		Main.midlet = new Main();
		Settings.load();
		Main.billing = new Billing();
		Main.canvas = new Screen();
		GameScreen.startup();
	}

	/**
	 * Runs frames as Main's loop does, painting each.
	 */
	static void frame(int count)
	{
		Image image = Image.createImage(Screen.width, Screen.height);
		for (int i = 0; i < count; i++)
		{
			GameScreen.updateState();
			GameScreen.paint(image.getGraphics());
		}
	}

	/**
	 * A key pressed for one frame, after a frame that builds the screen it goes to.
	 */
	static void key(int code)
	{
		frame(1);
		Settings.setKey(code, true);
		frame(1);
		Settings.setKey(code, false);
	}

	/**
	 * Moves down a menu from its first row to the row of this id, and chooses it.
	 */
	static void choose(HelpScreen menu, int id)
	{
		frame(1);
		menu.selectedRow = 0;
		while (menu.rowIds[menu.selectedRow] != id)
		{
			key(DOWN);
		}
		key(FIRE);
	}

	/**
	 * Opens the main menu from the first start's language menu and sound question.
	 */
	static void toMenu()
	{
		key(FIRE);
		key(RIGHT_SOFT);
		frame(1);
	}

	static Object get(Object owner, String name) throws Exception
	{
		Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static void set(Class owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
