/*
 * Drives the menus the way keys and the pointer would: atMenu returns to the main menu before each
 * test, choose walks rows by id, and the checks read GameScreen states and HelpScreen's private
 * scroll and grid fields by reflection. All tests share one booted program, so tests that flip
 * soundOn, altControls, effectsOn or exitRequested set them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus: options, help, about, exit and the pointer.
 */
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		toMenu();
	}

	@Before
	public void atMenu()
	{
		// Each test starts on state 4 with the first row selected, whatever the previous test left
		// behind.
		GameScreen.screenState = 4;
		GameScreen.mainMenu.selectedRow = 0;
		frame(1);
	}

	@Test
	public void optionsTurnSoundControlsEffectsAndLanguage()
	{
		// Row 6 opens options (15). Rows 0 to 2 each toggle one setting, row 3 opens the language
		// menu (27), and language row 1 swaps in texts in which mnuPlay reads as checked.
		choose(GameScreen.mainMenu, 6);
		assertEquals(15, GameScreen.screenState);
		boolean sound = SoundManager.soundOn, controls = GameBoard.altControls, effects = Effects.effectsOn;
		choose(GameScreen.optionsMenu, 0);
		choose(GameScreen.optionsMenu, 1);
		choose(GameScreen.optionsMenu, 2);
		assertEquals(!sound, SoundManager.soundOn);
		assertEquals(!controls, GameBoard.altControls);
		assertEquals(!effects, Effects.effectsOn);
		choose(GameScreen.optionsMenu, 3);
		assertEquals(27, GameScreen.screenState);
		choose(GameScreen.languageMenu, 1);
		assertEquals(15, GameScreen.screenState);
		assertEquals("Новая игра", Settings.getString("mnuPlay"));
		choose(GameScreen.optionsMenu, 15);
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void helpTurnsFourPagesAndScrollsByKeyAndDrag() throws Exception
	{
		choose(GameScreen.mainMenu, 2);
		assertEquals(8, GameScreen.screenState);
		// Right soft turns to page 1; Down scrolls one line.
		key(RIGHT_SOFT);
		assertEquals(1, Emulator.get(HelpScreen.class, "pageIndex"));
		key(DOWN);
		assertEquals(1, Emulator.get(HelpScreen.class, "scrollOffset"));
		int line = GameScreen.menuFont.getHeight();
		// A drag two menu-font lines upwards adds two lines, because getPointerScroll counts one
		// line per font height: 1 + 2 = 3. The frame has to run before the release, since
		// releasing a drag sets pointerState back to 0.
		Main.canvas.pointerPressed(50, 150);
		Main.canvas.pointerDragged(50, 150 - 2 * line);
		frame(1);
		Main.canvas.pointerReleased(50, 150 - 2 * line);
		assertEquals(3, Emulator.get(HelpScreen.class, "scrollOffset"));
		// a tap on the lower end of the scroll bar
		int x = (Integer) Emulator.get(HelpScreen.class, "scrollX") + 1;
		int y = (Integer) Emulator.get(HelpScreen.class, "scrollTrackY") + (Integer) Emulator.get(HelpScreen.class, "scrollTrackLength") - 1;
		// The tap is pressed and released before any frame; it stays pending until a frame handles
		// it, and it moves the scroll one line further, to 4.
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerReleased(x, y);
		frame(2);
		assertEquals(4, Emulator.get(HelpScreen.class, "scrollOffset"));
		// Two Left soft presses end at the menu.
		key(LEFT_SOFT);
		key(LEFT_SOFT);
		assertEquals(4, GameScreen.screenState);
		choose(GameScreen.mainMenu, 2);
		assertEquals(8, GameScreen.screenState);
		// Help reopens at page 0, so four Right soft presses pass the last of its four pages and
		// leave it.
		for (int page = 0; page < 4; page++)
		{
			key(RIGHT_SOFT);
		}
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void aboutShowsItsTextAndGoesBack()
	{
		choose(GameScreen.mainMenu, 3);
		assertEquals(9, GameScreen.screenState);
		// The about text gets appVersion through BitmapFont.format, and the dialog's first line
		// must be the start of that text.
		assertTrue(BitmapFont.format(Settings.getString("aboutText"), new Object[] { Main.appVersion }).startsWith(HelpScreen.pageLines[0]));
		key(LEFT_SOFT);
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void aShortTapChoosesTheRow()
	{
		// With help (id 2) selected by keys, a short tap at the centre, released before any frame,
		// still opens it (8).
		while (GameScreen.mainMenu.rowIds[GameScreen.mainMenu.selectedRow] != 2)
		{
			key(DOWN);
		}
		Main.canvas.pointerPressed(Screen.width / 2, Screen.height / 2);
		Main.canvas.pointerReleased(Screen.width / 2, Screen.height / 2);
		frame(2);
		assertEquals(8, GameScreen.screenState);
	}

	@Test
	public void aTapOnTheNameGridChoosesThatLetter() throws Exception
	{
		// Entries 1 and 2 of a cell serve as its x and y. A tap just inside cell 5 followed by a
		// single paint, with no frame, selects index 5, so the grid's pointer handling runs in
		// paint.
		HelpScreen.showNameEntry();
		int[][] cells = (int[][]) Emulator.get(HelpScreen.class, "cellRects");
		Main.canvas.pointerPressed(cells[5][1] + 1, cells[5][2] + 1);
		Main.canvas.pointerReleased(cells[5][1] + 1, cells[5][2] + 1);
		HelpScreen.paintHelpScreen(Image.createImage(Screen.width, Screen.height).getGraphics());
		assertEquals(5, Emulator.get(HelpScreen.class, "selectedIndex"));
	}

	@Test
	public void theSmsScoreScreenGoesBackToTheMenu()
	{
		// On state 22 the right soft key, Back, returns to the menu.
		HelpScreen.showDialog("mnuScore", "", "strOK", "strBack");
		GameScreen.screenState = 22;
		key(RIGHT_SOFT);
		assertEquals(4, GameScreen.screenState);
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartReadsThemBack()
	{
		// Exit (row 15) must save these three settings as well as clear exitRequested. Flipping
		// them back and calling startup shows they were read from the in-memory record store;
		// exitRequested is restored for the tests that follow.
		SoundManager.soundOn = false;
		GameBoard.altControls = true;
		Effects.effectsOn = false;
		choose(GameScreen.mainMenu, 15);
		assertFalse(Main.exitRequested);
		SoundManager.soundOn = true;
		GameBoard.altControls = false;
		Effects.effectsOn = true;
		GameScreen.startup();
		assertFalse(SoundManager.soundOn);
		assertTrue(GameBoard.altControls);
		assertFalse(Effects.effectsOn);
		Main.exitRequested = true;
	}

	@Test
	public void pausingDuringPlayReturnsToTheMenu()
	{
		// Pausing while the chain runs (board state 2) sends the screen to the menu.
		GameScreen.screenState = 6;
		GameBoard.state = 2;
		Main.midlet.pauseApp();
		assertEquals(4, GameScreen.screenState);
	}
}
