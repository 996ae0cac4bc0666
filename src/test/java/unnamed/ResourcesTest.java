/*
 * Checks that every resource the game loads arrives without an error: help screens, every level,
 * the board's image fields, background maps, story pages, sound files and font glyphs. The
 * emulator is booted once for the whole class, and each test then drives the game's static screens
 * directly, so one test's state is visible to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every image, font, data entry and sound name the code asks for, read by the code that reads it.
 */
public class ResourcesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		boot();
	}

	/**
	 * Fails on null and, for arrays, also on empty ones, recursing into each element so nested
	 * image arrays are checked at every depth; a non-array value only has to be non-null.
	 */
	private static void assertLoaded(Object images)
	{
		assertNotNull(images);
		if (images.getClass().isArray())
		{
			assertTrue(Array.getLength(images) > 0);
			for (int i = 0; i < Array.getLength(images); i++)
			{
				assertLoaded(Array.get(images, i));
			}
		}
	}

	@Test
	public void everyScreenLevelMapAndStoryPageOpens() throws Exception
	{
		// Standard error is caught in a buffer and restored in the finally block, so any error the
		// game only prints, rather than throws, still fails the last assertion.
		PrintStream out = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		Image screen = Image.createImage(Screen.width, Screen.height);
		try
		{
			for (int type = 1; type <= 5; type++)
			{
				HelpScreen.showScreen(type);
			}
			for (int level = 0; level < 35; level++)
			{
				// Each of the 35 levels is set with board state 4 and screen state 6, and one FIRE
				// press plus two frames must leave the board in state 2 with its path, turn points
				// and holes built.
				GameBoard.level = level;
				GameBoard.state = 4;
				GameScreen.screenState = 6;
				key(FIRE);
				frame(2);
				assertEquals(2, GameBoard.state);
				assertTrue(GameBoard.pathPoints.length > 500);
				assertTrue(GameBoard.turnPoints.length >= 2);
				assertTrue(BallField.holes.size() >= 3);
			}
			// Only public fields are listed, and they are read with a null owner, so they must be
			// static.
			for (Field field : GameBoard.class.getFields())
			{
				if (field.getName().endsWith("Image") || field.getName().endsWith("Images"))
				{
					assertLoaded(field.get(null));
				}
			}
			for (int map = 0; map < 9; map++)
			{
				// The maps take tints 0 to 4 in turn; map 7, for example, is drawn with tint 2.
				GameBoard.drawBackground(new TintedImageCache("gameBack.pack"), map % 5, map);
			}
			for (int page = 0; page <= 34; page++)
			{
				PageScreen.showPage(page);
				// Twelve ticks, each painted onto an off-screen image, run every page's drawing
				// code as well as its loading code.
				for (int tick = 0; tick < 12; tick++)
				{
					PageScreen.tick();
					PageScreen.paint(screen.getGraphics());
				}
			}
			// The private sound file names are read through the emulator helper, and each one is
			// looked up with the SP setting as its prefix and .mid as its suffix.
			String[] sounds = (String[]) Emulator.get(GameScreen.sound, "files");
			for (int i = 0; i < sounds.length; i++)
			{
				assertNotNull(Main.class.getResourceAsStream(Settings.getString("SP") + sounds[i] + ".mid"));
			}
		}
		finally
		{
			System.setErr(out);
		}
		assertEquals("", errors.toString());
	}

	@Test
	public void aFontForcedToItsImagesMeasuresThem()
	{
		// Both sizes are taken first with the default rendering, to serve as the expected values
		// once image rendering is forced.
		BitmapFont font = GameScreen.titleFont;
		int width = font.getStringWidth("# x 2"), height = font.getHeight();
		BitmapFont.useSystemFont = true;
		font.forceImageRender = true;
		try
		{
			assertEquals(width, font.getStringWidth("# x 2"));
			assertEquals(height, font.getHeight());
		}
		finally
		{
			// The flags are shared with every other test, so they are reset even when an assertion
			// fails.
			BitmapFont.useSystemFont = false;
			font.forceImageRender = false;
		}
	}

	@Test
	public void everyTextOfBothLanguagesHasItsGlyphs()
	{
		BitmapFont[] fonts = { GameScreen.titleFont, GameScreen.menuFont, GameScreen.boldFont };
		for (int language = 0; language < Settings.languages.length; language++)
		{
			Settings.setLanguage(null, language);
			for (Enumeration texts = Settings.properties.elements(); texts.hasMoreElements();)
			{
				// Texts are upper-cased before checking, and a space is the only character allowed
				// to have no width; the text is passed as the failure message to show which entry
				// lacks a glyph.
				String text = ((String) texts.nextElement()).toUpperCase();
				for (int i = 0; i < text.length(); i++)
				{
					for (int f = 0; f < fonts.length; f++)
					{
						assertTrue(text, text.charAt(i) == ' ' || fonts[f].getStringWidth(text.substring(i, i + 1)) > 0);
					}
				}
			}
		}
	}
}
