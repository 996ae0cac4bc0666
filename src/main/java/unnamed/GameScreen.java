/*
 * Runs the game's screens as one static state machine, kept in screenState. startup() shows splash
 * images, loads fonts, saved settings, menus, sprites and sounds, picks the first screen and then
 * sets running. After that, paint() draws the loading bar or the screen for the current state, and
 * updateState() reads key and menu input each frame to move between menus, dialogs and gameplay.
 * saveSettings() and loadSettings() write and read one record-store record, and both must use the
 * same field order. pause() and resume() take a running game back to the main menu, and
 * playSound/stopSound wrap the shared SoundManager.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so screen state, menus and sound are shared across the whole
 * application.
 */
public final class GameScreen
{
	// used for loading
	public static boolean running = false;
	public static int loadMode = -1, lastCommand = -1;
	public static Image backgroundImage = null;
	/**
	 * paint and updateState both switch on screenState; for example, 4 is the main menu, 6 is
	 * gameplay and 15 is the options menu. State 19 goes back to returnState when it is left, and
	 * startup switches to nextState once loading ends.
	 */
	public static int screenState = 0, returnState = 0, nextState = 4;

	/**
	 * When set, starting a new game skips the mode menu and forces mode 1 with difficulty 1.
	 */
	public static boolean scoringMode = false;

	/**
	 * paint draws this image only while running is false and screenState is 1, 2 or 3.
	 */
	public static Image splashImage = null;

	// menus
	public static HelpScreen mainMenu, difficultyMenu, optionsMenu, modeMenu, languageMenu;
	public static BitmapFont menuFont, titleFont, boldFont;
	/**
	 * Holds the row id picked in difficultyMenu (0 to 2) and is saved with the settings.
	 */
	public static int difficulty = 1;
	/**
	 * Change this through setHasContinue so that the main menu gains or loses its Continue row;
	 * loadSettings sets the field directly and startup rebuilds the menu afterwards.
	 */
	public static boolean hasContinue = false;

	// sound
	public static SoundManager sound;

	/**
	 * Each id is an index into the file list handed to SoundManager in startup, and the alternate
	 * sound set reassigns the ids there.
	 */
	public static int soundMainTheme = 0, soundWinGame = 1, soundGameOver = 2, soundWinLevel = 3, soundShot = 4, soundDisappear = 5, soundFault = 6, soundBonus = 7, soundTrack = 8;
	public static boolean accelerometerEnabled = false;

	/**
	 * Loop count of the last sound started by playSound; -1 lets the next call interrupt whatever
	 * is playing.
	 */
	private static int lastLoopCount = -1;

	// SMS
	private static String smsNumber = "4446", smsKeyword = "Zum-Zum";
	/**
	 * Result of the last send from state 22, read once by state 23 to choose the message in its
	 * dialog.
	 */
	private static boolean smsSent = false;

	/**
	 * These start as random values; buildOptionsMenu and buildSelectMenus overwrite them with the
	 * results of their check calls.
	 */
	public static int licenseCode = Settings.randomInt();
	public static int optionsSelection = Settings.randomInt();

	public static int difficultySelection = Settings.randomInt();
	public static int modeSelection = Settings.randomInt();

	// GFX
	private static int loadProgress = -1;
	/**
	 * setProgress keeps the time of its last repaint here and compares it in 512 ms buckets
	 * (timestamp >> 9).
	 */
	private static long lastProgressTime = -1L;
	/**
	 * While set, paint draws the upload bar over everything; updateState clears it at the end of
	 * each frame.
	 */
	private static boolean uploading = false;
	public static Image barImage, fillImage, tileImage;
	/**
	 * Kept apart from difficulty so that picking a mode in state 16 can restore the last chosen
	 * difficulty.
	 */
	private static int selectedDifficulty = 0;
	private static int selectedMode = 0;

	/**
	 * Must finish before running is set, because paint uses only the splash branch until then. The
	 * order is: splash, fonts, saved settings, menus, sprites, sound, then the first state.
	 */
	public static void startup()
	{
		// show some splash screen
		screenState = 2;
		// splashImage is still null at this point, so this repaint in state 2 draws nothing.
		Main.canvas.refresh();
		long timestamp = System.currentTimeMillis();
		splashImage = TintedImageCache.loadImage("prov");
		// If the first splash resource is missing, a fallback splash in state 1 with a white
		// background is used instead, and thirdWidth is worked out for later use by checkLicense.
		if (splashImage != null) {
			screenState = 2;
		} else {
			splashImage = TintedImageCache.loadImage("herocraft");
			screenState = 1;
			// A WWW value of 0, which is also the default, means the canvas width is used; a
			// 240-pixel canvas gives a thirdWidth of 80.
			if (Settings.getInt( "WWW", 0 ) == 0) {
				Settings.thirdWidth = ((Displayable)Main.canvas).getWidth() / 3;
			} else {
				Settings.thirdWidth = Settings.getInt("WWW", 0) / 3;
			}
		}
		Main.canvas.refresh();

		// load some resources
		BitmapFont.useSystemFont = Settings.getBoolean("defaultFont", false);
		// The fonts load while the splash is on screen, so that loading time counts toward the
		// minimum splash time.
		titleFont = BitmapFont.load("fnta_", 0, 1, true);
		titleFont.textColor = 0x00FF55;
		// With minusFont set, menus use the title font object itself, green colour included.
		if (Settings.getBoolean("minusFont", false)) {
			menuFont = titleFont;
		} else {
			menuFont = BitmapFont.load("font_", 0, 3);
			menuFont.textColor = 0xFFFFAA;
		}

		boldFont = BitmapFont.load("fntb_", 0, 1);
		boldFont.textColor = 0x88FF33;

		PageScreen.showArtefacts = !Settings.getBoolean("noArtefact", false);
		GameBoard.altControls = Settings.getBoolean("defAltCtrl", false);

		// Must come before setHasContinue and the menu builders, so that the Continue row and the
		// option toggles show the restored values; it also sets nextState to 17.
		loadSettings();
		setHasContinue(hasContinue);
		buildSelectMenus();
		buildOptionsMenu();

		// finish splash
		if (screenState == 2) {
			// ensure that the full splash screen was visible for a short
			// while
			timestamp = System.currentTimeMillis() - timestamp;
			// Sleeps only for the rest of minFrameTime. If minFrameTime were 1000 and loading had
			// taken 300 ms, it would sleep 700 ms.
			if (timestamp < Main.minFrameTime) {
				Main.sleep(Main.minFrameTime - timestamp);
			}
			screenState = 0;

			// show mini splash screen
			splashImage = TintedImageCache.loadImage("prov2");
			// If this image is missing, screenState stays 0 and the next splash stage below is
			// skipped.
			if (splashImage != null) {
				screenState = 1;
				Main.canvas.refresh();
				timestamp = System.currentTimeMillis();
			}
		}
		if (screenState == 1) {
			// ensure that the full splash screen was visible for a short
			// while
			timestamp = System.currentTimeMillis() - timestamp;
			if (timestamp < Main.minFrameTime) {
				Main.sleep(Main.minFrameTime - timestamp);
			}
			screenState = 0;

			// show mini-mini splash screen
			splashImage = TintedImageCache.loadImage("herocraft");
			if (splashImage != null) {
				screenState = 1;
				Main.canvas.refresh();
				// ensure that the mini-mini splash screen was visible for a short
				// while
				timestamp = System.currentTimeMillis();
			}
		}

		Effects.init();

		// roadOffset takes the height of the gBarLU sprite. The tint is set after bar and line are
		// fetched and before back2, so only the tile is requested under that tint.
		TintedImageCache sprites = new TintedImageCache("gameBack.pack");
		GameBoard.roadOffset = sprites.getImage("gBarLU").getHeight();
		barImage = sprites.getImage("bar");
		fillImage = sprites.getImage("line");
		TintedImageCache.setTint(-158, -39, -42, false);
		tileImage = sprites.getImage("back2");

		// ensure that the first screen was visible only for a short time for
		// now
		if ((timestamp = (System.currentTimeMillis() - timestamp)) < Main.minFrameTime) {
			Main.sleep(Main.minFrameTime - timestamp);
		}
		screenState = 0;

		splashImage = TintedImageCache.loadImage("spl");
		// The fallback builds a screen-sized image by tiling. The loops step by the tile size, so
		// the last tiles can run past the edge; a 240-pixel width with a 64-pixel tile draws at x
		// = 0, 64, 128 and 192.
		if (splashImage == null)
		{
			// no splash image available, so tile the background manually
			splashImage = Image.createImage(Screen.width, Screen.height);
			Graphics tileGfx = splashImage.getGraphics();
			for (int y = 0; y < Screen.height; y += tileImage.getHeight())
				for (int x = 0; x < Screen.width; x += tileImage.getWidth())
					tileGfx.drawImage(tileImage, x, y, Graphics.LEFT | Graphics.TOP);
		}

		// State 3 draws this image on white for one repaint, after which the reference is dropped.
		screenState = 3;
		Main.canvas.refresh();
		splashImage = null;

		Main.sleep(100L);
		timestamp = System.currentTimeMillis();

		// start loading the sound
		String[] filenames;
		if (!Settings.getBoolean("snd_alt", false)) {
			// Sound ids index this array: soundMainTheme 0 is "/maintheme" and soundTrack 8 is
			// "/track".
			filenames = new String[] { "/maintheme", "/wingame", "/gameover", "/winlevel", "/shot", "/disapear", "/fault", "/bonus", "/track" };
		} else {
			filenames = new String[] { "/maintheme", "/fault", "/shot", "/disapear" };
			// The alternate set has only four files, so sound ids are remapped into 0..3 to stay
			// valid indices. For example, soundShot becomes 2, which plays "/shot" in this list.
			soundMainTheme = 0; soundFault = 1; soundWinLevel = 1; soundGameOver = 1; soundWinGame = 1; soundShot = 2; soundTrack = soundBonus = soundDisappear = 3;
		}
		// SMTYPE and SP come from the settings, with defaults of 0 and whatever getString returns.
		sound = new SoundManager(filenames, Settings.getInt("SMTYPE", 0));
		sound.setPrefix(Settings.getString("SP"));

		scoringMode = Settings.getBoolean("isScoringMode", false);

		// When languages are defined, the language menu (26) comes first, replacing the 17 set by
		// loadSettings; state 26 goes on to the sound question afterwards.
		if (Settings.languages != null) {
			nextState = 26;
		}

		// The dialog has to exist before screenState becomes 17, because paint draws state 17
		// through HelpScreen.paintHelpScreen.
		if (nextState == 17) {
			HelpScreen.showDialog("strSndTitle", BitmapFont.format(Settings.getString("strSndQuest"), new Object[] {Main.appVersion }), "strNo", "strYes");
		}
		screenState = nextState;

		// ensure that the first screen (or the loading bar) was visible only for a short time for now!
		if ((timestamp = (System.currentTimeMillis() - timestamp)) < Main.minFrameTime)
		{
			Main.sleep(Main.minFrameTime - timestamp);
		}

		// From here on, paint draws menus or the loading bar instead of splash images.
		running = true;
	}

	/**
	 * loopCount -1 is stored in lastLoopCount and makes the next call cut off whatever plays. Any
	 * other loop count makes later calls play only once the manager is idle. Exceptions are
	 * swallowed, so calls after release(), when sound is null, do nothing.
	 */
	public static void playSound(int id, int loopCount)
	{
		try
		{
			if (id == -1) {
				sound.stopAll();
				// After a stop, lastLoopCount is 1, not -1, so the next sound waits for silence
				// instead of interrupting.
				lastLoopCount = 1;
				return;
			}
			// Example: playSound(soundMainTheme, -1) and then playSound(soundShot, 0). The shot
			// cuts the theme off because lastLoopCount was -1; lastLoopCount then becomes 0, so
			// the next sound plays only once the manager is idle.
			if (lastLoopCount == -1) {
				if (sound.isPlaying()) {
					sound.stopAll();
				}
				sound.play( id, loopCount );
				lastLoopCount = loopCount;
			} else if (!sound.isPlaying()) {
				sound.play( id, loopCount );
				lastLoopCount = loopCount;
			}

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The exception is swallowed, so this does nothing once release() has set sound to null.
	 */
	public static void stopSound()
	{
		try
		{
			sound.stopAll();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes the flag and rebuilds mainMenu at once, so the Continue row always matches
	 * hasContinue.
	 */
	private static void setHasContinue(boolean value) {
		hasContinue = value;
		buildMainMenu( value );
	}
	
	/**
	 * Builds up to 8 rows; ids 1 Continue, 0 Play, 6 Options, 2 Help, 3 About, 7 more games, 8
	 * community and 15 Exit are dispatched by state 4 in updateState. Example: with no saved game,
	 * no more-games and community enabled, the size is 8 - 1 - 1 = 6.
	 */
	private static void buildMainMenu( boolean enableContinue )
	{
		int mainMenuSize = 8;
		if (!enableContinue) mainMenuSize--;
		if (!Main.billing.isMoreGames()) mainMenuSize--;
		if (!Main.billing.isCommunity()) mainMenuSize--;
		int[] ids = new int[mainMenuSize];
		String [][] strings = new String[mainMenuSize][];
		int index = 0;
		
		// entries
		if (enableContinue) {
			strings[index] = new String[] { Settings.getString("mnuCont") };
			ids[index] = 1;
			index++;
		}

		strings[index] = new String[] { Settings.getString("mnuPlay") };
		ids[index] = 0;
		index++;

		strings[index] = new String[] { Settings.getString("mnuOptions") };
		ids[index] = 6;
		index++;

		strings[index] = new String[] { Settings.getString("mnuHelp") };
		ids[index] = 2;
		index++;

		strings[index] = new String[] { Settings.getString("mnuAbout") };
		ids[index] = 3;
		index++;

		if (Main.billing.isMoreGames()) {
			strings[index] = new String[] { Settings.getString("qqGameCenter") };
			ids[index] = 7;
			index++;
		}
		
		if (Main.billing.isCommunity()) {
			strings[index] = new String[] { Settings.getString("qqCommunity") };
			ids[index] = 8;
			index++;
		}
		
		// Exit always fills the last slot, so index is not advanced again.
		strings[index] = new String[] { Settings.getString("mnuExit") };
		ids[index] = 15;
		mainMenu = new HelpScreen( strings, ids );
	}
	
	/**
	 * The arrays get one slot more than optionsSize to hold the Back row. Two-label rows are
	 * toggles whose item index is 0 for off and 1 for on. Example: with languages and no
	 * accelerometer, optionsSize is 4 and Back lands at index 4.
	 */
	private static void buildOptionsMenu() {
		int optionsSize = 3 + (Settings.languages != null ? 1 : 0) + (Settings.getBoolean("isAccel", false) && accelerometerEnabled ? 1 : 0);
		int[] ids = new int[optionsSize +1];
		String[][] strings = new String[optionsSize +1][];
		int index = 0;

		strings[0] = new String[] { Settings.getString("mnuSndOff"), Settings.getString("mnuSndOn") };
		ids[0] = 0;
		index++;

		// The control toggle uses touch labels when defTouchCtrl is set; the ids and behaviour
		// stay the same.
		if (!Settings.getBoolean("defTouchCtrl", false))
			strings[1] = new String[] { Settings.getString("mnuCtrl1"), Settings.getString("mnuCtrl2") };
		else
			strings[1] = new String[] { Settings.getString("touchCtrl1"), Settings.getString("touchCtrl2") };
		ids[1] = 1;
		index++;

		strings[2] = new String[] { Settings.getString("mnuEffOFF"), Settings.getString("mnuEffON") };
		ids[2] = 2;
		index++;

		if (Settings.languages != null) {
			strings[3] = new String[] { Settings.getString("LNG") };
			ids[3] = 3;
			index++;
		}

		if (Settings.getBoolean("isAccel", false) && accelerometerEnabled) {
			strings[index] = new String[] { Settings.getString("mnuAccelOFF"), Settings.getString("mnuAccelON") };
			ids[index] = 4;
			index++;
		}

		strings[index] = new String[] { Settings.getString("strBack") };
		ids[index] = 15;

		// build check
		licenseCode = checkLicense();
		optionsMenu = new HelpScreen( strings, ids );
		// The toggles are preset from the current flags, which loadSettings may already have
		// restored.
		optionsMenu.setItemIndex(0,SoundManager.soundOn ? 1 : 0);
		optionsMenu.setItemIndex(1,GameBoard.altControls ? 1 : 0);
		optionsMenu.setItemIndex(2,Effects.effectsOn ? 1 : 0);
		optionsMenu.setItemIndex(4,Screen.accelerometerOn ? 1 : 0);
		optionsSelection = HelpScreen.updateVersionProperty();
	}

	/**
	 * The difficulty ids 0 to 2 become difficulty. For the mode ids, any id other than 0 sets
	 * GameBoard.endless. Each language id is the index passed to Settings.setLanguage. States 26
	 * and 27 call this again so that the labels use the new language.
	 */
	private static void buildSelectMenus()
	{
		int[] ids = new int[] { 0, 1, 2 };
		String[][] strings = new String[][] { new String[] { Settings.getString("mnuEasy") }, new String[] { Settings.getString("mnuNorm") }, new String[] { Settings.getString("mnuHard") } };
		difficultyMenu = new HelpScreen(strings, ids);
		difficultySelection = GameBoard.checkEnvironment();
		
		ids = new int[] { 0, 1 };
		strings = new String[][] { new String[] { Settings.getString("mnuQuest") }, new String[] { Settings.getString("mnuSurvival") } };
		modeMenu = new HelpScreen(strings, ids);
		modeSelection = PageScreen.checkLicense();

		if (Settings.languages != null) {
			ids = new int[Settings.languages.length];
			strings = new String[Settings.languages.length][1];
			for (int i = 0; i < Settings.languages.length; i++) {
				strings[i][0] = Settings.getString("LNG_NAME" + i);
				ids[i] = i;
			}
			languageMenu = new HelpScreen(strings, ids);
		}
	}
	
	/**
	 * Finds the JSM value in the application properties, then the system properties, then a
	 * bundled resource, and decodes it using thirdWidth. Each check that passes replaces result
	 * and stores it in Settings.properties. Any exception, for example from a missing property,
	 * stops the checks and returns result as it stands at that point.
	 */
	private static int checkLicense() {
		MIDlet m = Main.midlet;
		Hashtable h = Settings.properties;
		String host = "JSM";
		int width = Settings.thirdWidth;
		int result = Settings.randomInt();
		try {
			String name = (new String( Settings.keyBytes) );
			String id = m.getAppProperty( name );
			String hostValue = m.getAppProperty(host);
			if (hostValue==null)
				hostValue = System.getProperty(host);
			if (hostValue==null) {
				// look the key up in the bundled descriptor resource
				DataInputStream resIn = Settings.openResource( new String(Settings.jarNameBytes) );
				DataInputStream resDIn = new DataInputStream(resIn);
				try {
					String line;
					while ((line=Settings.readLine(resDIn, false))!=null) {
						int p;
						// Lines are read as "key: value"; p + 2 skips the colon and one space, so
						// "JSM: abc" yields "abc".
						if ((p=line.indexOf(':')) > -1) {
							String key = line.substring(0, p);
							if (key.equals(host)) {
								// we got it
								hostValue = line.substring(p + 2, line.length());
								break;
							}
						}
					}
				} catch (EOFException e) { }
				resDIn.close();
			}
			String zXS = new String();
			// decode first trick
			{
				byte[] snJarBytes = Settings.decode( hostValue, width, false );
				// The first four decoded bytes are joined big-endian; bytes 0, 0, 1, 2 give 258.
				int incar = (snJarBytes[0] & 255) << 24;
				incar |= (snJarBytes[1] & 255) << 16;
				incar |= (snJarBytes[2] & 255) << 8;
				incar |= (snJarBytes[3] & 255) << 0;

				// An absent property gives -1, and a non-numeric one throws into the catch.
				int vmL = id == null ? -1 : Integer.parseInt( id );

				int dX = Math.abs( vmL - incar );
				// Passes when the values differ by less than 3 and their quarters differ by less
				// than 2. For example, 100 and 102 give a difference of 2 and quarters of 25 and
				// 25.
				if (dX < 3 && Math.abs( (vmL>>2) - (incar>>2) )<2)
				{
					result = -Settings.randomInt();
					h.put(name, result+"");
				}
			}
			// decode next trick
			{
				String UA = "";
				String uaPropKey = (new String(Settings.sigBytes) );
				String gwUA = m.getAppProperty( uaPropKey );
				// A value equal to zXS is stored under its key unchanged; otherwise the value is
				// reversed character by character.
				if (gwUA.equals(zXS)) h.put(uaPropKey, zXS);
				else
				{
					// value must read the same reversed
					for (int i = gwUA.length()-1; i >= 0; i--) UA += gwUA.charAt( i );
					// Only a value that reads the same reversed, such as "12321", is used further.
					if (gwUA.equals( UA ))
					{
						// The net effect is result = Settings.offset + (value >> 8); for "12321"
						// the shift gives 48.
						result -= result - Settings.offset - (Integer.parseInt( gwUA )>>8);
						h.put(UA, result+"");
					}
				}
			}
		}
		catch (Exception e) { }
		return result;
	}

	/**
	 * After this, sound is null, and playSound and stopSound swallow the exceptions this causes.
	 */
	public static void release()
	{
		running = false;
		splashImage = null;
		screenState = 0;
		try {
			sound.close();
			sound = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Progress -1 hides the bar without a repaint. Other values repaint at most once per 512 ms
	 * bucket, and 101 always forces a repaint. Example: calls at 1100 ms and 1400 ms both fall in
	 * bucket 2, so the second one only updates lastTick.
	 */
	public static void setProgress(int progress)
	{
		long timestamp = System.currentTimeMillis();
		Main.lastTick = timestamp;
		if (progress == -1)
		{
			loadProgress = progress;
		}
		else if (timestamp >> 9 > lastProgressTime >> 9 || progress == 101)
		{
			lastProgressTime = timestamp;

			// limit progress
			loadProgress = (progress > 100) ? 100 : progress;

			// repaint screen
			if (progress != -1)
			{
				Main.canvas.refresh();
			}

			// erase progress when done
			if (progress > 100)
			{
				// After the last 100% frame has been painted, the bar is turned off; it disappears
				// at the next repaint.
				loadProgress = -1;
				Main.sleep(50L);
			}
		}
	}

	public static void paint(Graphics g)
	{
		// do loading screen
		if (!running)
		{
			// Only the splash states draw before startup finishes, and state 2 uses the ProvColor
			// setting as its background.
			switch (screenState)
			{
				case 2:
				case 3:
				case 1:
					// draw some splash screen
					if (splashImage != null)
					{
						g.setColor(screenState == 2 ? Settings.getInt( "ProvColor", 0xFFFFFF) : 0xFFFFFF);
						g.fillRect(0, 0, Screen.width, Screen.height);
						g.drawImage(splashImage, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
			}
		}
		else
		{
			// draw some restart/loading menu
			if (loadProgress >= 0)
			{
				// draw some loading bar instead of above
				// redraw background only!!!!
				for (int y = 0; y < Screen.height; y += tileImage.getHeight())
					for (int x = 0; x < Screen.width; x += tileImage.getWidth())
						g.drawImage(tileImage, x, y, Graphics.LEFT | Graphics.TOP);

				int xC = Screen.width >> 1;
				// The bar centre sits half a bar height below the screen middle; a 320-pixel
				// screen with a 20-pixel bar gives yC = 170.
				int yC = (Screen.height + barImage.getHeight()) >> 1;
				g.drawImage(barImage, xC, yC, Graphics.HCENTER | Graphics.VCENTER);
				// The clip starts at the fill's left edge and is widened in proportion to
				// progress, so a 100-pixel fill at 40% shows 40 pixels.
				g.setClip((Screen.width - fillImage.getWidth()) >> 1, 0, (fillImage.getWidth() * loadProgress / 100), Screen.height);
				g.drawImage(fillImage, xC, yC, Graphics.HCENTER | Graphics.VCENTER);
				g.setClip(0, 0, Screen.width, Screen.height);

				titleFont.drawString(g, "" + loadProgress + "%", xC, yC, Graphics.HCENTER | Graphics.BASELINE);
			}

			// normal operation ..
			else
			{

				// States with no case here, such as 11, 23 and 30, draw nothing; updateState
				// leaves those states within a single frame or hands them to other code.
				switch (screenState)
				{
					case 4:
						mainMenu.paintMenu(g);
						break;
					case 5:
						difficultyMenu.paintMenu(g);
						break;
					case 6:
						GameBoard.render(g);
						break;
					// All of these are dialog or text states drawn through the shared HelpScreen
					// screen.
					case 12:
					case 22:
					case 24:
					case 18:
					case 8:
					case 20:
					case 32:
					case 33:
					case 29:
					case 28:
					case 9:
					case 10:
					case 19:
					case 14:
					case 17:
					case 25:
					case 21:
						HelpScreen.paintHelpScreen(g);
						break;
					case 15:
						optionsMenu.paintMenu(g);
						break;
					case 16:
						modeMenu.paintMenu(g);
						break;
					case 26:
					case 27:
						languageMenu.paintMenu(g);
						break;
					case 34:
					case 35:
						HelpScreen.paintHelpScreen(g);
						break;
						
				}
			}
		}

		// draw upload dialog
		if (uploading)
		{
			// The upload overlay is drawn on top of whatever was painted, with the fill unclipped.
			int xC = Screen.width >> 1;
			int yC = (Screen.height + barImage.getHeight()) >> 1;
			g.drawImage(barImage, xC, yC, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(fillImage, xC, yC, Graphics.HCENTER | Graphics.VCENTER);
			titleFont.drawString(g, Settings.getString("strUpload"), xC, yC, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	/**
	 * Called once per frame. Menu states clear keys with resetKeys after handling them, and the
	 * gameplay state keeps keys while it stays in game.
	 */
	public static void updateState()
	{
		if (!running) {
			uploading = false;
			return;
		}

		// main state machine
		switch (screenState)
		{
			case 5:
				// select difficulty
				if (Settings.backPressed) screenState = 4;
				// A selection made in the same frame as back wins, because it writes screenState
				// afterwards.
				if (difficultyMenu.handleMenuInput())
				{
					selectedDifficulty = difficultyMenu.rowIds[difficultyMenu.selectedRow];
					difficulty = selectedDifficulty;
					GameBoard.endless = selectedMode != 0;
					screenState = 6;
				}

				Settings.resetKeys();
				break;

			// Gameplay runs GameBoard.update every frame until an overlay, back or left-soft key
			// is pending.
			case 6:
				// play game
				GameBoard.update();

				// With this setting on and GameBoard.state equal to 2, a held overlay key sets
				// pendingOverlay, and a frame without the key clears it.
				if (Settings.getBoolean("BBSofts", false)) {
					if (GameBoard.state == 2)
					{
						if (Settings.overlayPressed)
						{
							Settings.pendingOverlay = true;
						}
						else if (Settings.pendingOverlay)
						{
							Settings.pendingOverlay = false;
						}
					}
				}
				// Stays in game while no overlay, back or menu key is pending. resetKeys is then
				// skipped, so the key flags are left as they are.
				if (!Settings.pendingOverlay && !Settings.backPressed && !Settings.leftSoftPressed) {
					break;
				}
				// To leave the game, stop the game sounds, optionally unload board assets, then
				// restart the theme with -1 so that it interrupts.
				Settings.resetKeys();
				screenState = 4;
				// yield sounds
				stopSound();
				if (Settings.getBoolean("deinitGameGfx", false)) {
					GameBoard.unloadAssets();
				}
				playSound( soundMainTheme, -1);
				break;

			// updateHelp returns true when the help text has been finished.
			case 8:
				// info text (aside from the about text)
				if (Settings.backPressed) screenState = 4;
				if (HelpScreen.updateHelp()) screenState = 4;
				break;

			// pollNavigation returns a button code; 2 leaves these text screens.
			case 18:
			case 9:
				// info text
				if (Settings.backPressed) screenState = 4;
				if (HelpScreen.pollNavigation() == 2) screenState = 4;
				break;

			case 10:
				// check level
				int button = HelpScreen.pollNavigation();
				// Codes 1 and 3 both start play. In quest mode, level 2 or higher without purchase
				// 1 starts a purchase and the state stays at 10.
				if (button == 3 || button == 1)
				{
					// start game
					if (!Main.billing.isPaid( 1 ) && !GameBoard.endless)
					{
						if (GameBoard.level >= 2) {
							Main.purchase( 1 );
							break;
						}
					}
					screenState = 6;
				}

				if (button == 2)
				{
					// back to main menu
					screenState = 4;
				}
				break;

			case 25:
				// score dialog
				button = HelpScreen.pollNavigation();
				if (button == 2)
				{
					// back to main menu
					screenState = 4;
				}
				if (button == 3)
				{
					// Only with WAP enabled does button 3 open the scoring URL; exitRequested
					// becomes true if openUrl returns false.
					if (Settings.getBoolean( "WAP", false ))
					{
						Main.exitRequested = !Screen.openUrl(Settings.getString("strScoringUrl"));
						// back to menu
						screenState = 4;
					}
				}
				break;

			case 17:
				// sound option
				button = HelpScreen.pollNavigation();
				// In this dialog, "strNo" and "strYes" map to codes 2 and 3, so 3 turns sound on
				// and starts the theme.
				if (button == 3)
				{
					SoundManager.soundOn = true;
					optionsMenu.setItemIndex(0,SoundManager.soundOn ? 1 : 0);
					playSound( soundMainTheme, -1);
					screenState = 4;
				}
				else if (button == 2)
				{
					// yield sounds
					SoundManager.soundOn = false;
					optionsMenu.setItemIndex(0,SoundManager.soundOn ? 1 : 0);

					// back to main menu
					screenState = 4;
				}
				break;

			// text and score screen
			case 21:
				button = HelpScreen.pollNavigation();

				// back to main menu
				if (button == 2)
				{
					screenState = 4;
				}
				break;

			case 22:
				button = HelpScreen.pollNavigation();
				if (button == 2) // send score via sms
				{
					// Sending needs the SMS setting and an available service; state 23 then builds
					// the result dialog on the next frame, and state 24 waits for it to be
					// dismissed.
					if (Settings.getBoolean("SMS", false) && Sms.isAvailable() ) {
						screenState = 23;
						smsSent = Sms.send(smsNumber, smsKeyword);
					}
				}
				else if (button == 3 && screenState == 22) // back to main menu
				{
					screenState = 4;
				}
				break;

			// Builds the dialog once and moves on straight away, so each SMS result is shown once.
			case 23:
				// show dialog for sms
				HelpScreen.showDialog("mnuScore", BitmapFont.format(Settings.getString(smsSent ? "SMS_OK" : "SMS_FAULT"), new Object[] { Main.appVersion }), "strOK", null);
				screenState = 24;
				break;

			case 24:
				button = HelpScreen.pollNavigation();
				if (button == 2)
				{
					// back to main menu
					screenState = 4;
				}
				break;

			// text and score screen
			case 19:
				// Both buttons return to returnState, and button 2 also sends the SMS if possible.
				button = HelpScreen.pollNavigation();

				if (button == 2) // send score via sms
				{
					if (Settings.getBoolean("SMS", false) && Sms.isAvailable() ) {
						Sms.send( smsNumber, smsKeyword);
					}
					screenState = returnState;
				}
				else if (button == 3 && screenState == 19) // back to previous screen
				{
					screenState = returnState;
				}

				// Returning to 18 first rebuilds the about dialog, with a mnuWap button, for that
				// state to show.
				if (screenState == 18)
				{
					HelpScreen.showDialog("mnuAbout", BitmapFont.format(Settings.getString("aboutText"), new Object[] { Main.appVersion }), "mnuWap", null);
				}
				break;

			case 12:
				// confirm abort of the saved game
				button = HelpScreen.pollNavigation();
				// Confirming drops the saved game by starting a new one. setHasContinue(true)
				// rebuilds the menu, and selecting row 0 puts the cursor on Continue.
				if (button == 3)
				{
					
					setHasContinue(true);
					mainMenu.selectedRow = 0;
					// start new game
					if (scoringMode) {
						// Scoring mode goes straight to the difficulty menu; otherwise the mode
						// menu (16) comes first and leads to 5.
						selectedMode = 1;
						difficulty = 1;
						screenState = 5;
						GameBoard.state = 6;
					} else {
						screenState = 16; returnState = 5; GameBoard.state = 6;
					}
					// yield
					stopSound();
				}
				else if (button == 2 || button == 1)
				{
					// back to main menu
					screenState = 4;
					playSound( soundMainTheme, -1);
				}
				break;

			// Game over: the saved game is dropped, the total score is uploaded and the main menu
			// comes back with the theme playing.
			case 11:
				// highscore
				setHasContinue(false);
				mainMenu.selectedRow = 0;
				Main.billing.uploadScore(0, GameBoard.totalScore );
				playSound( soundMainTheme, -1);
				screenState = 4;
				break;

			case 4:	// menu
				// Dispatches on the row ids set by buildMainMenu, not on row positions.
				if (mainMenu.handleMenuInput())
				{
					switch (mainMenu.rowIds[mainMenu.selectedRow])
					{
						case 1:
							// purchase level
							if (!Main.billing.isPaid( 1 ) && Main.paid) {
								// When Main.paid is set and purchase 1 is missing, Play and
								// Continue start a purchase and stay in the menu.
								Main.purchase( 1 );
								break;
							}
							// continue game
							screenState = 6;
							// yield
							stopSound();
							break;
	
						case 0:
							// purchase level
							if (!Main.billing.isPaid( 1 ) && Main.paid) {
								Main.purchase( 1 );
								break;
							}
							
							// With a saved game present, Play first asks for confirmation in state
							// 12.
							if (hasContinue)
							{
								// ask before dropping the saved game
								HelpScreen.showDialog("strAlert", BitmapFont.format(Settings.getString("abortText"), new Object[] { Main.appVersion }), "strNo", "strYes");
								screenState = 12;
							}
							else
							{
								// start new game
								setHasContinue(true);
								if (scoringMode) {
									selectedMode = 1;
									difficulty = 1;
									screenState = 5;
								} else {
									screenState = 16; returnState = 5;
								}
								// yield
								stopSound();
								GameBoard.state = 6;
							}
							break;

						case 6:
							// options menu
							screenState = 15;
							break;
	
						case 2:
							// help
							screenState = 8;
							break;
	
						case 3:
							// about
							HelpScreen.showDialog("mnuAbout", BitmapFont.format(Settings.getString("aboutText"), new Object[] { Main.appVersion }), "strBack", null);
							screenState = 9;
							break;
							
						case 4:
							String wapUrl;
							
							wapUrl = Settings.getString("jadWapKey");
							// "n/a" means no descriptor key is used; a key whose property is
							// missing also falls back to the URL setting.
							if (wapUrl.equals("n/a")) {
								wapUrl = Settings.getString("URL");
							} else {
								wapUrl = Main.midlet.getAppProperty( wapUrl );
								if (wapUrl == null) {
									wapUrl = Settings.getString("URL");
								}
							}
							Main.exitRequested = !Screen.openUrl(wapUrl);
							
							break;

						case 15:
							// quit
							saveSettings();
							// Returns early, so the key reset and the upload-flag clear at the end
							// of this method are skipped.
							Main.exitRequested = false;
							return;
						
						case 7:
							// more games
							Main.billing.moreGames();
							break;

						case 8:
							// community
							Main.billing.community();
							break;

						case 5:
							// drop saved game
							setHasContinue(false);
							mainMenu.selectedRow = 0;
							break;
					}
				}

				Settings.resetKeys();
				break;

			case 30:
				// Calls Main.purchase(0) on every update while in this state; nothing here changes
				// screenState.
				Main.purchase( 0 );
				break;

			case 15:
				// options menu
				if (Settings.backPressed) screenState = 4;
				// Each toggle cycles its row and then reads the new item index back, with 0
				// meaning off.
				if (optionsMenu.handleMenuInput())
				{
					switch (optionsMenu.rowIds[optionsMenu.selectedRow])
					{
						case 0:
							// sound state
							optionsMenu.cycleItem();
							if (optionsMenu.getItemIndex(0) != 0)
							{
								SoundManager.soundOn = true;
								// yield
								playSound( soundMainTheme, -1);
							}
							else
							{
								stopSound();
								SoundManager.soundOn = false;
							}
							break;

						case 1:
							// control state
							optionsMenu.cycleItem();
							GameBoard.altControls = optionsMenu.getItemIndex(1) != 0;
							break;

						case 2:
							// effects state
							optionsMenu.cycleItem();
							Effects.effectsOn = optionsMenu.getItemIndex(2) != 0;
							break;

						case 4:
							// accelerometer option
							optionsMenu.cycleItem();
							Screen.accelerometerOn = optionsMenu.getItemIndex(4) != 0;
							break;

						case 15:
							// back
							screenState = 4;
							break;

						// The language row opens state 27, which comes back to the options menu
						// after a choice.
						case 3:
							screenState = 27;
							break;
					}
				}

				Settings.resetKeys();
				break;

			case 16:
			{
				if (Settings.backPressed) screenState = 4;
				if (modeMenu.handleMenuInput())
				{
					selectedMode = modeMenu.rowIds[modeMenu.selectedRow];
					// Resets difficulty to the last chosen value before the difficulty menu is
					// shown.
					difficulty = selectedDifficulty;
					GameBoard.endless = selectedMode != 0;
					screenState = 5;
				}

				Settings.resetKeys();
				break;
			}
			
			// There is no back handling here, so both states wait until a language is picked.
			// State 26, reached at startup, goes on to the sound question, while 27 returns to
			// options.
			case 27:
			case 26:
			{
				// get selected language
				if (languageMenu.handleMenuInput())
				{
					// All menus are rebuilt after the switch so that their labels use the new
					// language.
					Settings.setLanguage(null, languageMenu.rowIds[languageMenu.selectedRow] );
					setHasContinue( hasContinue );
					buildSelectMenus();
					buildOptionsMenu();
					if (screenState == 26) {
						HelpScreen.showDialog("strSndTitle", BitmapFont.format( Settings.getString("strSndQuest"), new Object[] { Main.appVersion }), "strNo", "strYes");
						screenState = 17;
					} else {
						screenState = 15;
					}
				}
				Settings.resetKeys();
				break;
			}

			case 29:
				
				button = HelpScreen.pollNavigation();
				if (button == 2)
				{
					// back to the game
					screenState = 6;
				}
				
				break;

		}

		// reset upload dialog
		uploading = false;
	}

	/**
	 * Reads record 1 of the cfgZZ2 store in exactly the order saveSettings writes it; the
	 * game-progress block is present only when the saved hasContinue is true. A truncated or bad
	 * record is caught and printed, and any fields read before the failure keep their new values.
	 */
	private static boolean loadSettings()
	{
		RecordStore rs = null;
		boolean success = false;

		try
		{
			// first try to restore settings/progress
			rs = RecordStore.openRecordStore("cfgZZ2", true);
			if (rs.getNumRecords() != 0)
			{
				// load old data into streams
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)) );

				// read all internal settings
				SoundManager.soundOn = dis.readBoolean();
				difficulty = dis.readInt();
				GameBoard.altControls = dis.readBoolean();
				GameBoard.endless = dis.readBoolean();
				Effects.effectsOn = dis.readBoolean();
				Screen.accelerometerOn = dis.readBoolean();
				HelpScreen.playerName = dis.readUTF();
				// continue possible?
				hasContinue = dis.readBoolean();

				// The player id goes into Settings.properties as a string, and saveSettings reads
				// it back with getInt.
				Settings.properties.put( "hs.playerID", "" + dis.readInt() );
				Main.paid = dis.readBoolean();
				GameBoard.trialCount = dis.readInt();

				// keep state and restore data
				if (hasContinue)
				{
					GameBoard.state = 3;
					GameBoard.totalScore = dis.readInt();

					GameBoard.levelScore = dis.readInt();
					GameBoard.holeIndex = dis.readInt();
					GameBoard.lives = dis.readInt();

					GameBoard.hitCount = dis.readInt();
					GameBoard.shotCount = dis.readInt();
					GameBoard.bounceCount = dis.readInt();
					GameBoard.comboMax = dis.readInt();
					GameBoard.chainCount = dis.readInt();
					GameBoard.bonusCount = dis.readInt();
					GameBoard.coinCount = dis.readInt();

					GameBoard.ballSpeed = dis.readInt();
					GameBoard.colourCount = dis.readInt();
					GameBoard.level = dis.readInt();
					GameBoard.currentTile = dis.readInt();

					// restore list entries (only positive values are kept)
					BallField.balls.removeAllElements();
					// Five scores are always stored, and only positive ones come back. Saved
					// values 500, 300, -1, -1, -1 restore two entries.
					for (int b = 0; b < 5; b++)
					{
						BallField highScore = new BallField( 0, 1);
						highScore.score = dis.readInt();
						if (highScore.score > 0) BallField.balls.addElement( highScore );
					}
				}

				// close
				dis.close();
				success = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// close record store
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
				Main.sleep(10L);
			}
		}

		// Set whether or not a record existed, so startup always asks the sound question unless
		// languages redirect to 26.
		nextState = 17;
		// A saved game ends when no lives are left or a quest run is past level 34; an endless
		// game at level 40 can still be continued.
		if (GameBoard.lives <= 0 || (GameBoard.endless == false && GameBoard.level > 34) )
		{
			hasContinue = false;
		}
		return success;
	}

	/**
	 * The field order here must match loadSettings exactly, including the five padded scores
	 * written only when hasContinue is true.
	 */
	public static void saveSettings()
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("cfgZZ2", true);

			// get settings data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeBoolean(SoundManager.soundOn);
			dos.writeInt(difficulty);
			dos.writeBoolean(GameBoard.altControls);
			dos.writeBoolean(GameBoard.endless);
			dos.writeBoolean(Effects.effectsOn);
			dos.writeBoolean(Screen.accelerometerOn);
			dos.writeUTF(HelpScreen.playerName);

			// save current state
			dos.writeBoolean(hasContinue);
			// -1 is written when no player id has been stored.
			dos.writeInt( Settings.getInt( "hs.playerID", -1) );
			dos.writeBoolean(Main.paid);
			dos.writeInt(GameBoard.trialCount);

			// write game progress
			if (hasContinue)
			{
				dos.writeInt(GameBoard.totalScore);
				dos.writeInt(GameBoard.levelScore);

				dos.writeInt(GameBoard.holeIndex);
				dos.writeInt(GameBoard.lives);

				dos.writeInt(GameBoard.hitCount);
				dos.writeInt(GameBoard.shotCount);
				dos.writeInt(GameBoard.bounceCount);
				dos.writeInt(GameBoard.comboMax);
				dos.writeInt(GameBoard.chainCount);
				dos.writeInt(GameBoard.bonusCount);
				dos.writeInt(GameBoard.coinCount);

				dos.writeInt(GameBoard.ballSpeed);
				dos.writeInt(GameBoard.colourCount);
				dos.writeInt(GameBoard.level);
				dos.writeInt(GameBoard.currentTile);

				// store list entries, padded with -1
				for (int b = 0; b < 5; b++)
				{
					// Missing list entries are padded with -1, which loadSettings skips.
					dos.writeInt(b < BallField.balls.size() ? ((BallField) BallField.balls.elementAt(b)).score : -1);
				}
			}

			// Record 1 is overwritten when present; otherwise it is added as the store's first
			// record, which takes id 1.
			byte[] buffer = bos.toByteArray();

			// store data in record store
			if (rs.getNumRecords() != 0) rs.setRecord(1, buffer, 0, buffer.length);
			else rs.addRecord(buffer, 0, buffer.length);

			// close data
			dos.close();
		}
		catch (Exception e)
		{
			// A failure before the record is written leaves the previously stored record
			// unchanged.
			e.printStackTrace();
			// no settings on error state
		}
		finally
		{
			// close record store
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
				Main.sleep(10L);
			}
		}
	}

	/**
	 * During a live game (GameBoard.state 2) this returns to the main menu; sound is stopped in
	 * every running case.
	 */
	public static void pause()
	{
		if (running)
		{
			// leave a running game for the main menu
			if (screenState == 6 && GameBoard.state == 2)
			{
				Settings.resetKeys();
				screenState = 4;
				stopSound();
			}
			stopSound();
		}
	}

	/**
	 * Same return to the menu as pause(), and the theme is then restarted whenever the main menu
	 * is the current screen.
	 */
	public static void resume()
	{
		if (running)
		{
			// we only have to do this, if we were last time in the game
			if (screenState == 6 && GameBoard.state == 2)
			{
				Settings.resetKeys();
				screenState = 4;
				stopSound();
			}
			stopSound();
			if (screenState == 4)
			{
				// restart sound
				playSound( soundMainTheme, -1);
			}
		}
	}

	/**
	 * A bonus level adds 3 lives, and play then continues in state 6.
	 */
	public static void finishLevel(boolean bonusLevel)
	{
		if (bonusLevel)
		{
			// give 3 bonus lives
			GameBoard.lives += 3;
		}

		screenState = 6;
	}
}
