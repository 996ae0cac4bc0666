package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sound files through the phone's media players, one player a file.
 */
public final class SoundManager
{
	public static boolean soundOn = true;

	private String[] files;
	private Player[] players;
	private int type;
	private String prefix = "";

	/**
	 * type 0 is MIDI, 1 is WAV.
	 */
	public SoundManager(String[] files, int type)
	{
		this.files = files;
		this.type = type;
		players = new Player[files.length];
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * loopCount -1 loops until stopped. Nothing plays while soundOn is off.
	 */
	public void play(int id, int loopCount)
	{
		if (!soundOn)
		{
			return;
		}
		try
		{
			// MicroEmulator's MIDI player closes itself when it has played to its end
			if (players[id] == null || players[id].getState() == Player.CLOSED)
			{
				players[id] = Manager.createPlayer(getClass().getResourceAsStream(prefix + files[id] + (type == 0 ? ".mid" : ".wav")),
						type == 0 ? "audio/midi" : "audio/x-wav");
				players[id].prefetch();
			}
			players[id].setLoopCount(loopCount);
			players[id].start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isPlaying()
	{
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null && players[i].getState() == Player.STARTED)
			{
				return true;
			}
		}
		return false;
	}

	public void stopAll()
	{
		for (int i = 0; i < players.length; i++)
		{
			try
			{
				if (players[i] != null)
				{
					players[i].stop();
					players[i].setMediaTime(0);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public void close()
	{
		stopAll();
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
		}
	}
}
