/*
 * Checks the sound switch and the rule for a sound requested while another plays, by calling
 * GameScreen.playSound and reading the private player array through the emulator helper. Boot and
 * one FIRE press are done once for the class, so the tests share static sound state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound on and off, and which sound plays when another still plays.
 */
public class SoundTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		key(FIRE);
	}

	private static Player player(int id) throws Exception
	{
		// The array is indexed by sound id, and a slot stays null for a sound whose player was
		// never made.
		return ((Player[]) Emulator.get(GameScreen.sound, "players"))[id];
	}

	@Test
	public void theSoundQuestionAndTheOptionTurnTheThemeOffAndOn() throws Exception
	{
		// Sound is still off on the menu reached here, so the theme requested next must stay
		// silent.
		key(LEFT_SOFT);
		assertEquals(4, GameScreen.screenState);
		assertFalse(SoundManager.soundOn);
		GameScreen.playSound(GameScreen.soundMainTheme, -1);
		assertFalse(GameScreen.sound.isPlaying());
		// Confirming in screen state 15 both turns sound on and starts the theme that was
		// requested while sound was off.
		GameScreen.screenState = 15;
		key(FIRE);
		assertTrue(SoundManager.soundOn);
		assertTrue(GameScreen.sound.isPlaying());
		GameScreen.screenState = 4;
		GameScreen.mainMenu.selectedRow = 0;
		key(FIRE);
		assertFalse(GameScreen.sound.isPlaying());
	}

	@Test
	public void aGameSoundCutsTheLoopingThemeThenSoundsWaitForSilence() throws Exception
	{
		// Sound is switched on here because tests may run in any order and the previous one can
		// leave it off.
		SoundManager.soundOn = true;
		GameScreen.playSound(GameScreen.soundMainTheme, -1);
		GameScreen.playSound(GameScreen.soundShot, 1);
		assertEquals(Player.STARTED, player(GameScreen.soundShot).getState());
		assertTrue(player(GameScreen.soundMainTheme).getState() != Player.STARTED);
		GameScreen.playSound(GameScreen.soundDisappear, 1);
		// The disappear sound is refused while the shot plays, so no player is made for it.
		assertNull(player(GameScreen.soundDisappear));
		// Waits at most 40 times 50 ms, two seconds, for the shot to finish.
		for (int i = 0; i < 40 && GameScreen.sound.isPlaying(); i++)
		{
			Thread.sleep(50);
		}
		// MicroEmulator closes a player that played to its end: it is opened again
		GameScreen.playSound(GameScreen.soundShot, 1);
		assertEquals(Player.STARTED, player(GameScreen.soundShot).getState());
	}

	@Test
	public void releaseClosesThePlayers() throws Exception
	{
		SoundManager.soundOn = true;
		GameScreen.playSound(-1, 0);
		GameScreen.playSound(GameScreen.soundMainTheme, -1);
		Player theme = player(GameScreen.soundMainTheme);
		GameScreen.release();
		assertNull(GameScreen.sound);
		assertEquals(Player.CLOSED, theme.getState());
	}
}
