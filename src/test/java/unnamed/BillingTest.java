/*
 * Runs the purchase paths against the headless emulator: the program boots once per class, and
 * each test starts unpaid at the main menu. Tests push states into GameScreen and GameBoard
 * directly, drive frames through Emulator and read private fields by reflection. The checks rest
 * on the state numbers those classes use: 4 for the menu, 6 for play and 9 for the dialog that
 * Main.purchase shows after a refusal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import store.Store;

/**
 * The trial, purchases from the store, the MBox and the score upload.
 */
public class BillingTest
{
	/**
	 * Runs once, so all tests share one emulator and one set of static program state.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		toMenu();
	}

	@Before
	public void unpaid() throws Exception
	{
		// Two false flags, one per item of Main.purchase, so a purchase made in an earlier test
		// does not carry over.
		Emulator.set(Store.class, "owned", new boolean[2]);
		Main.paid = false;
		GameScreen.screenState = 4;
		frame(1);
	}

	/**
	 * Shows the result dialog of a quest level, with Next on the right soft key, and presses Next;
	 * the state that follows shows what the level led to.
	 */
	private static void reportOfLevel(int level)
	{
		GameBoard.endless = false;
		GameBoard.level = level;
		HelpScreen.showDialog("strResult", "", "strMenu", "strNext");
		GameScreen.screenState = 10;
		key(RIGHT_SOFT);
	}

	@Test
	public void theQuestPastLevelTwoAsksAndARefusalGatesPlayAlsoAfterARestart()
	{
		// Level 1 goes straight on to play. Level 2 asks, and with the store refusing, paid turns
		// true and the dialog's first wrapped line is the start of strBuyFail.
		reportOfLevel(1);
		assertEquals(6, GameScreen.screenState);
		reportOfLevel(2);
		assertEquals(9, GameScreen.screenState);
		assertTrue(Main.paid);
		assertTrue(Settings.getString("strBuyFail").startsWith(HelpScreen.pageLines[0]));
		key(LEFT_SOFT);
		assertEquals(4, GameScreen.screenState);
		// Play, row id 0, now asks again instead of starting.
		choose(GameScreen.mainMenu, 0);
		assertEquals(9, GameScreen.screenState);
		// paid is cleared by hand before the restart, so a true value afterwards can only have
		// been read back from the saved settings.
		GameScreen.saveSettings();
		Main.paid = false;
		GameScreen.startup();
		assertTrue(Main.paid);
	}

	@Test
	public void theSecondUnpaidSurvivalBoardAsks() throws Exception
	{
		// Survival with one trial board used; with no balls and a feed of 0 the next frame ends
		// the board, which raises trialCount to 2 and asks.
		GameBoard.endless = true;
		GameBoard.trialCount = 1;
		GameBoard.state = 6;
		GameScreen.screenState = 6;
		frame(4);
		BallField.balls.removeAllElements();
		Emulator.set(BallField.class, "feed", Integer.valueOf(0));
		frame(1);
		assertEquals(2, GameBoard.trialCount);
		assertEquals(9, GameScreen.screenState);
	}

	@Test
	public void acceptedPurchasesGiveThreeLivesOrTheFullGame()
	{
		// With accept on, item 0 adds three lives (1 to 4) and item 1 stops level 2 from asking;
		// accept is set back because the class is shared.
		Store.accept = true;
		GameBoard.lives = 1;
		Main.purchase(0);
		assertEquals(4, GameBoard.lives);
		assertEquals(6, GameScreen.screenState);
		Main.purchase(1);
		reportOfLevel(2);
		assertEquals(6, GameScreen.screenState);
		Store.accept = false;
	}

	@Test
	public void aFinishedGameUploadsItsTotalAndTheRankingReturnsIt() throws Exception
	{
		GameBoard.totalScore = 4321;
		Settings.properties.put("hs.playerID", "7");
		GameScreen.screenState = 11;
		frame(1);
		MBoxController mbox = (MBoxController) Emulator.get(Main.billing, "mbox");
		assertTrue(mbox.success);
		mbox.requestData();
		String[] ranking = mbox.splitChoices(0);
		assertEquals("7", ranking[ranking.length - 2]);
		assertEquals("4321", ranking[ranking.length - 1]);
	}

	// Display.setCurrent takes effect on the emulator's event thread.
	private static Object shown(Class type) throws Exception
	{
		// Polls at most 40 times, 50 ms apart, and returns whatever is current even if the wait
		// runs out, so a wrong screen fails the check instead of hanging.
		Display display = Display.getDisplay(Main.midlet);
		for (int i = 0; i < 40 && !type.isInstance(display.getCurrent()); i++)
		{
			Thread.sleep(50);
		}
		return display.getCurrent();
	}

	@Test
	public void communityOpensTheMBoxAndComesBack() throws Exception
	{
		// Row id 8 leaves the canvas for a Form; the client's listener, fired with a null command,
		// must bring Main.canvas back.
		choose(GameScreen.mainMenu, 8);
		Form form = (Form) shown(Form.class);
		((CommandListener) Emulator.get(Emulator.get(Main.billing, "mbox"), "mboxClient")).commandAction(null, form);
		assertEquals(Main.canvas, shown(Screen.class));
	}
}
