package unnamed;

import javax.microedition.lcdui.Display;

import store.Store;

/**
 * Purchases from the store, and the MBox: more games, community and the score table.
 */
public final class Billing
{
	private MBoxController mbox = new MBoxController(Main.midlet, Display.getDisplay(Main.midlet), Settings.leftSoftKey,
			Settings.rightSoftKey, 0, 0);

	public boolean isPaid(int item)
	{
		return Store.owns(item);
	}

	public boolean buy(int item)
	{
		return Store.buy(item);
	}

	public boolean isMoreGames()
	{
		return Settings.getBoolean("moreGames", false);
	}

	public boolean isCommunity()
	{
		return Settings.getBoolean("community", false);
	}

	public void moreGames()
	{
		openMBox();
		mbox.start();
	}

	public void community()
	{
		moreGames();
	}

	private void openMBox()
	{
		mbox.initClient(Main.canvas, Settings.getString("mbox.first"), Settings.getString("mbox.second"), null);
	}

	/**
	 * Sends the score as choice number board, under the player's id.
	 */
	public void uploadScore(int board, int score)
	{
		openMBox();
		mbox.choices = new String[board + 1];
		mbox.choices[board] = String.valueOf(score);
		mbox.uploadChoice(board, Settings.getInt("hs.playerID", -1));
	}
}
