/*
 * Holds the state of one game session and turns level data into an on-screen board. The host calls
 * update once per tick and render once per frame; both do nothing until ready is set. A level
 * starts in startLevel: loadAssets fills the shared image arrays, loadLevel reads the tile's path
 * and holes into pathPoints, turnPoints and BallField.holes, and drawBoard paints the static board
 * into backBuffer. The integer state field is a small state machine that update advances through
 * level intro, play, result dialog and name entry. render draws backBuffer plus balls, effects and
 * HUD according to the same state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so there is a single board per process; BallField, GameScreen, Effects
 * and PageScreen read and write these fields directly.
 */
public final class GameBoard
{

	/********************************************************************************************************************************/
	/* GAME SCREEN */
	/********************************************************************************************************************************/

	// Game board ready flag
	public static boolean ready = false;

	// Shot position
	public static Waypoint ballPosition = new Waypoint(10, 10);

	// Level path points
	public static Waypoint[] pathPoints;

	// Level turn points
	public static Waypoint[] turnPoints;

	// Game background image
	public static Image backBuffer;

	// Game graphics
	public static Graphics backGraphics;

	// Game images
	public static Image[] scarabImages;
	public static Image[][] ballImages;
	public static Image[] miniBallImages;
	public static Image[][] bonusImages;
	public static Image[][] fireBallImages;
	public static Image[] ball10Images;
	public static Image[] explImages;
	public static Image[][] roadImages;
	public static Image[] effRoadImages;
	public static Image[] effBoomImages;
	public static Image[] holeColorImages;
	public static Image[] coinImages;
	public static Image[] newCoinImages;
	public static Image[] kernelImages;
	public static Image gunUpImage, gunDownImage, gunLeftImage, gunRightImage;

	/**
	 * Guards loadAssets so the image packs are read once until unloadAssets clears it; render
	 * checks it to reload images after an unload.
	 */
	private static boolean assetsLoaded = false;

	// Scale values
	private static int scaleX = 65536;
	/**
	 * scaleX and scaleY are fixed-point factors mapping the 500-unit square of the map files onto
	 * the playfield; loadLevel recomputes both from maxX and maxY.
	 */
	private static int scaleY = 65536;

	/**
	 * These hold plain pixels until loadLevel converts them to fixed-point values. loadLevel
	 * rebuilds them from pixel constants on every call, so repeated levels do not compound the
	 * conversion.
	 */
	public static int marginLeft = 5;
	public static int marginTop = 5;
	public static int maxX = 5;
	public static int maxY = 5;

	/**
	 * Subtracted from the top and bottom margins in loadLevel and also taken into the swapAxes
	 * test there.
	 */
	public static int roadOffset = -1;

	// Levels data
	private static int tileTypes[] =
	{
		0, 0, 2, 1, 1, 1, 1, 0,
		2, 2, 0, 1, 0, 2, 3, 0,
		0, 1, 0, 0, 0, 1, 2, 0,
		0, 0, 0, 1, 0, 0, 0, 0,
		0, 0, 0
	};

	/**
	 * Toggled only by the debug flip key in update; it inverts the swapAxes decision in loadLevel.
	 */
	private static boolean flipped = false;

	/**
	 * Red, green and blue tint shifts for the board art; drawBoard picks one row by tintNo before
	 * loading the background pack.
	 */
	public static int bgColors[][] =
	{
		{
			19, 26, 0
		},
		{
			-42, 8, 5
		},
		{
			89, -13, -6
		},
		{
			-158, -39, -2
		},
		{
			-158, -39, -42
		}
	};

	// Game state
	public static int state = 6;

	// Scores
	private static int scoreStep = 50000;

	/**
	 * totalScore sums finished levels, levelScore counts the level in play, and lastScore keeps
	 * the levelScore seen on the previous play tick so update can detect crossing a scoreStep
	 * boundary.
	 */
	public static int level = 0;
	public static int totalScore = 0;
	public static int levelScore = 0;
	public static int lastScore = 0;

	/**
	 * holeIndex starts at 1 on each level and on each play restart; lives is set to 3 when a game
	 * starts and the HUD shows lives - 1.
	 */
	public static int holeIndex = 1;
	public static int lives = 0;
	public static int combo = 0;

	public static int hitCount = 0;
	public static int shotCount = 0;
	public static int bounceCount = 0;
	public static int comboMax = 0;
	public static int chainCount = 0;
	public static int bonusCount = 0;
	public static int coinCount = 0;

	/**
	 * Recomputed on each startLevel and raised by one on each endless restart that misses the
	 * score target.
	 */
	public static int ballSpeed = 25;
	/**
	 * Evaluated once at class initialisation from GameScreen.difficulty; startLevel recomputes it
	 * for each level.
	 */
	public static int colourCount = (GameScreen.difficulty == 0) ? 3 : ((GameScreen.difficulty == 1) ? 4 : 5);

	/**
	 * Selects survival mode: no page screens, tiles chosen by pickTile, and a level advances only
	 * when its score meets a target.
	 */
	public static boolean endless = false;

	// Control option: the gun moves one ball a press
	public static boolean altControls = false;

	// Tile
	public static int currentTile = Settings.random(35);

	// Trial
	public static int trialCount = 0;

	/********************************************************************************************************************************/
	/* LEVEL MANAGEMENT */
	/********************************************************************************************************************************/

	private static void loadAssets()
	{
		// Images stay cached across levels; only unloadAssets resets the flag.
		if (!assetsLoaded)
		{
			// Create back buffer
			if (backBuffer == null)
			{
				// The back buffer is kept through unloadAssets, so its size matches the screen at
				// the time it was first created; update compares it with the current screen size.
				backBuffer = Image.createImage(Screen.width, Screen.height);
				backGraphics = backBuffer.getGraphics();
			}

			// Looks images up by name prefix in the pack; getImages returns an array of frames and
			// getImage a single image.
			TintedImageCache cacheImages = new TintedImageCache("gfx.pack");

			// Load images
			scarabImages = cacheImages.getImages("scarab");
			// Ten ball colour sets; BallField takes ballRadius from ballImages[0][0].
			ballImages = new Image[10][];

			for (int i = 0; i < ballImages.length; i++)
				ballImages[i] = cacheImages.getImages("ball" + i);

			miniBallImages = cacheImages.getImages("miniBall");
			
			// Loading progress runs 5, 10, 15, then 20 to 28 in the tint loop; startLevel
			// continues from 30.
			GameScreen.setProgress(5);

			// Bonus balls
			bonusImages = new Image[7][0];
			
			for (int i = 0; i < bonusImages.length; i++)
				bonusImages[i] = cacheImages.getImages("bon" + i);

			// Fire balls
			GameScreen.setProgress(10);
			fireBallImages = new Image[4][];
			
			for (int i = 0; i < fireBallImages.length; i++)
				fireBallImages[i] = cacheImages.getImages("fBall" + i);

			// Ball stopper
			ball10Images = cacheImages.getImages("ball10");

			// Coins
			coinImages = cacheImages.getImages("coin");
			newCoinImages = cacheImages.getImages("newCoin");

			// Gun
			gunUpImage = cacheImages.getImage("gunU");
			gunDownImage = cacheImages.getImage("gunD");
			gunLeftImage = cacheImages.getImage("gunL");
			gunRightImage = cacheImages.getImage("gunR");
			
			GameScreen.setProgress(15);

			// Load effects
			explImages = cacheImages.getImages("expl");
			effRoadImages = cacheImages.getImages("effRoad");
			// Slots 0 to 6 hold tinted copies of the road effect made in the loop below, and slot
			// 7 the untinted effRoad frames from gfx.pack.
			roadImages = new Image[8][];
			roadImages[7] = effRoadImages;
			effBoomImages = cacheImages.getImages("effBoom");

			// Tint images
			int tintColors[][] =
			{
				{
					0, 0, 0
				},
				{
					-30, 50, 0
				},
				{
					80, 50, 0
				},
				{
					180, 50, 0
				},
				{
					-90, 50, 0
				},
				{
					0, -100, 30
				},
				{
					0, -100, -30
				}
			};

			Main.sleep(100L);

			// The second pack is read after the static tint is changed, so its images take each
			// tint row in turn.
			cacheImages = new TintedImageCache("effects.pack");
			kernelImages = cacheImages.getImages("kernel");
			holeColorImages = new Image[7];

			// One pass per tint row: setTint changes the global tint before getImages, giving
			// seven colour variants of effRoad and holeColor. Progress is 20 + 9 * i / 7 in
			// integer maths, e.g. i = 6 gives 20 + 54 / 7 = 27. After the loop the tint is left at
			// the last row.
			for (int i = 0; i < 7; i++)
			{
				TintedImageCache.setTint(tintColors[i][0], tintColors[i][1], tintColors[i][2], false);
				roadImages[i] = cacheImages.getImages("effRoad");
				holeColorImages[i] = cacheImages.getImage("holeColor");

				// Set progress
				GameScreen.setProgress(20 + 9 * i / 7);
			}

			// Calculate ball offset
			BallField.scarabRadius = scarabImages[0].getWidth() >> 1;
			// Both radii are half the first frame's width, e.g. a 16-pixel ball gives radius 8.
			// update steps path effects by twice this radius.
			BallField.ballRadius = ballImages[0][0].getWidth() >> 1;

			Main.sleep(10L);

			// Set only after every array is filled, so an exception thrown earlier leaves the flag
			// false and render or startLevel tries again.
			assetsLoaded = true;
		}
	}

	/**
	 * Drops the image references so they can be collected between levels. backBuffer and
	 * backGraphics are kept, because the page screen in state 4 still draws the old board.
	 */
	public static void unloadAssets()
	{
		// Unload images
		kernelImages = null;
		newCoinImages = null;
		coinImages = null;
		holeColorImages = null;
		effBoomImages = null;
		effRoadImages = null;
		explImages = null;
		ball10Images = null;
		miniBallImages = null;
		scarabImages = null;

		roadImages = fireBallImages = bonusImages = ballImages = null;

		// Unload gun
		gunRightImage = null;
		gunLeftImage = null;
		gunDownImage = null;
		gunUpImage = null;
		
		// render reloads the assets when the state returns to 1 or 2.
		assetsLoaded = false;

		Main.sleep(10L);
	}

	// Level start
	private static void startLevel(int levelNo)
	{
		// Set progress
		GameScreen.setProgress(0);

		// Load game assets
		loadAssets();
		
		// Order matters: loadLevel reads the gun image sizes, so assets must be loaded first, and
		// drawBoard reads pathPoints and turnPoints, which loadLevel fills.
		GameScreen.setProgress(30);

		// Pick tile
		int tile = (levelNo % 35);

		// Campaign levels map straight to tiles 0 to 34; endless mode uses currentTile, which
		// update picks with pickTile.
		if (endless)
		{
			tile = (currentTile % 35);
		}

		// Set ball speed
		ballSpeed = 25 + (GameScreen.difficulty == 0 ? 15 : (GameScreen.difficulty == 1 ? 25 : 50));
		colourCount = (GameScreen.difficulty == 0) ? 3 : ((GameScreen.difficulty == 1) ? 4 : 5);

		// Base speed is 25 plus 15, 25 or 50 by difficulty, plus the level number; e.g. difficulty
		// 1, level 4 gives 25 + 25 + 4 = 54, halved to 27 in endless mode.
		ballSpeed += levelNo;
		
		// Endless mode adds a colour every 3 levels, the campaign every 10; e.g. difficulty 1 at
		// level 12 gives 4 + 1 = 5 in the campaign and 4 + 4 = 8 in endless, capped to 7 below.
		if (endless)
		{
			ballSpeed >>= 1;
			colourCount += levelNo / 3;
		}
		
		else
			colourCount += levelNo / 10;
		
		if (colourCount > 7)
			colourCount = 7;
		
		// The colour count reaches BallField through the start call inside loadLevel; the speed is
		// set only after the field is started.
		loadLevel(tile, colourCount);

		BallField.setSpeed(ballSpeed);

		// Pick map
		int mapNo = Settings.random(9);
		int backNo = Settings.random(5);
		int tintNo = Settings.random(4);

		// Draw background
		GameScreen.setProgress(50);
		// The three random picks choose the decor layout, the background tile and the tint row
		// used for this board.
		drawBoard(mapNo, backNo, tintNo);
		// 101 and then -1 appear to close the loading display that the 0 to 99 values drove.
		GameScreen.setProgress(101);
		GameScreen.setProgress(-1);

		// Level is ready
		ready = true;
	}

	/**
	 * Returns a random tile from the other group: tiles of type 0 or 3 are followed by type 1 or
	 * 2, and the reverse. E.g. previous tile 2 has type 2, so the loop redraws until it finds a
	 * type 0 or 3 tile. The loop repeats until a match appears; tileTypes holds both groups.
	 */
	private static int pickTile(int prevTile)
	{
		int tile = Settings.random(35);

		if (tileTypes[prevTile] == 0 || tileTypes[prevTile] == 3)
		{
			while (tileTypes[tile] != 1 && tileTypes[tile] != 2)
				tile = Settings.random(35);
		}

		else
		{
			while (tileTypes[tile] != 0 && tileTypes[tile] != 3)
				tile = Settings.random(35);
		}

		return tile;
	}

	// Load level data
	private static void loadLevel(int tileNo, int colours)
	{
		// Reads the tile's path and hole files, scales them into fixed-point screen coordinates,
		// and expands each relative path step into points one pixel apart. It also resets the
		// per-level score and combo fields and restarts BallField with a gun direction.
		int pX, pY;
		boolean hidden = false;

		// Resetting lastScore with levelScore keeps the extra-life test in update from comparing
		// against the previous level's score.
		levelScore = 0;
		lastScore = 0;

		holeIndex = 1;
		combo = 0;
		// With roadOffset at -1, roadOffset >> 1 stays -1, so the board counts as flipped when the
		// width exceeds the height plus one; the debug flip key turns that over. swapAxes swaps x
		// and y for every map coordinate read below.
		boolean swapAxes = (Screen.width > (Screen.height - (roadOffset >> 1))) != flipped;

		Vector points = new Vector();
		// The path file is named by the bare tile number: two shorts for the shot source, then
		// records of signed dx byte, signed dy byte and a boolean, read until EOF.
		ByteArrayInputStream dataBuffer = new ByteArrayInputStream(Settings.loadData("dataBin.pack", tileNo + ""));
		DataInputStream dataStream = new DataInputStream(dataBuffer);

		try
		{
			// Read ball direction
			int gun = Settings.random(4);

			// The random direction above is kept only for tile numbers beyond tileTypes. Known
			// tiles choose between two directions by their type, and types 2 and 3 also toggle
			// swapAxes.
			if (tileNo < tileTypes.length)
			{
				// r picks one of the two directions in a pair; directions 0 and 1 reserve space at
				// top and bottom for the gun, and 2 and 3 at left and right.
				int r = Settings.random(2);

				switch (tileTypes[tileNo])
				{
					case 1:
						gun = r + (swapAxes ? 0 : 2);
						break;

					case 2:
						gun = r + (swapAxes ? 0 : 2);
						swapAxes = !swapAxes;
						break;

					case 3:
						gun = r + (swapAxes ? 2 : 0);
						swapAxes = !swapAxes;
						break;

					default:
						gun = r + (swapAxes ? 2 : 0);
						break;
				}
			}

			// The field is started before the margins are set; BallField.start takes the
			// direction, colour count and a true flag here, while restarts in update pass false.
			BallField.start(gun, colours, true);

			// Directions 0 and 1 take the gun's height from the top and bottom margins; other
			// directions take its width from the left and right.
			switch (gun)
			{
				case 0:
				case 1:
					marginLeft = 5;
					maxX = Screen.width - marginLeft - 5;
					marginTop = 5 + gunUpImage.getHeight() + roadOffset;
					maxY = Screen.height - marginTop - 5 - gunDownImage.getHeight() - roadOffset;
					break;

				default:
					marginLeft = 5 + gunLeftImage.getWidth();
					maxX = Screen.width - marginLeft - 5 - gunRightImage.getWidth();
					marginTop = 5 + roadOffset;
					maxY = Screen.height - marginTop - 5 - roadOffset;
					break;
			}

			// Transform map points to pixel coords
			scaleX = Settings.fixedDiv(Settings.toFixed(maxX), Settings.toFixed(500));
			// Each factor is the usable size divided by 500, e.g. maxX = 300 pixels gives 0.6 per
			// map unit in fixed point.
			scaleY = Settings.fixedDiv(Settings.toFixed(maxY), Settings.toFixed(500));

			// From here on the margins and limits are fixed-point values, matching the scaled
			// coordinates added to them.
			marginLeft = Settings.toFixed(marginLeft);
			marginTop = Settings.toFixed(marginTop);
			maxX = Settings.toFixed(maxX);
			maxY = Settings.toFixed(maxY);

			// Read shot source
			pX = dataStream.readShort();
			pY = dataStream.readShort();

			// swapAxes exchanges the two map coordinates before scaling, so a map drawn for one
			// orientation fits the other.
			ballPosition = new Waypoint(Settings.fixedMul(Settings.toFixed(!swapAxes ? pX : pY), scaleX) + marginLeft, Settings.fixedMul(Settings.toFixed(!swapAxes ? pY : pX), scaleY) + marginTop);

			// Read path
			try
			{
				// Ends only by EOFException, which the catch treats as the normal end of the path.
				// Each step is relative to the previous point, not absolute.
				while (true)
				{
					byte stepX = (byte)dataStream.read();
					byte stepY = (byte)dataStream.read();
					pX = Settings.fixedMul(Settings.toFixed(!swapAxes ? stepX : stepY), scaleX);
					pY = Settings.fixedMul(Settings.toFixed(!swapAxes ? stepY : stepX), scaleY);

					// The flag toggles rather than sets, so a hidden stretch continues until a
					// later record flips it back.
					if (dataStream.readBoolean())
						hidden = !hidden;

					points.addElement(new Waypoint(pX, pY, hidden));
				}
			}

			catch (EOFException eof)
			{
				// End of path data
			}

			finally
			{
				dataStream.close();
				dataBuffer.close();
			}
		}

		catch (Exception e)
		{
			// Any other read error is logged and loading continues with the points read so far.
			e.printStackTrace();
		}

		// Read holes
		dataBuffer = new ByteArrayInputStream(Settings.loadData("dataBin.pack", "c" + tileNo));
		// The hole file is named "c" plus the tile number and holds pairs of shorts until EOF.
		dataStream = new DataInputStream(dataBuffer);

		try
		{
			try
			{
				// Cleared first so holes from the previous level never remain; each entry is an
				// int pair of absolute fixed-point x and y.
				BallField.holes.removeAllElements();

				while (true)
				{
					int p[] = new int[2];

					pX = dataStream.readShort();
					pY = dataStream.readShort();

					p[0] = Settings.fixedMul(Settings.toFixed(!swapAxes ? pX : pY), scaleX) + marginLeft;
					p[1] = Settings.fixedMul(Settings.toFixed(!swapAxes ? pY : pX), scaleY) + marginTop;

					BallField.holes.addElement(p);
				}
			}

			catch (EOFException eof)
			{
				// End of hole data
			}

			finally
			{
				dataStream.close();
				dataBuffer.close();
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Calculate lengths
		Vector lengths = new Vector();
		int r = 0;
		Waypoint origin = new Waypoint(0, 0);

		for (int i = 0; i < points.size(); i++)
		{
			int last = r;
			r += Waypoint.distance(origin, (Waypoint)points.elementAt(i));
			lengths.addElement(new Waypoint(last, r));
		}

		// Calculate points
		Vector pts = new Vector();
		Vector turn = new Vector();

		int step, delta;
		Waypoint cursor, increment, p;
		// Segments are laid end to end from the shot source; segmentStart tracks where the current
		// step begins.
		Waypoint segmentStart = ballPosition.copy();
		boolean hiddenState = false;

		try
		{
			for (int i = 0; i < points.size(); i++)
			{
				delta = Waypoint.distance(origin, (Waypoint)points.elementAt(i));
				// step is the segment length in whole pixels. A step shorter than one pixel
				// produces no points, and its offset and hidden flag are not applied.
				step = Settings.fromFixed(delta);

				if (step != 0)
				{
					// Find point on path
					p = (Waypoint)points.elementAt(i);
					// increment is the step divided into step equal parts, e.g. a step of (30, 40)
					// pixels has length 50 and gives 50 points spaced (0.6, 0.8) apart.
					increment = p.divide(step);

					cursor = segmentStart.copy();
					cursor.hidden = p.hidden;

					// A turn point is recorded at the start of the first drawn segment and
					// wherever the hidden flag changes; drawBoard draws a hole at each,
					// alternating exit and entry images.
					if (p.hidden != hiddenState || i == 0)
					{
						hiddenState = p.hidden;
						turn.addElement(cursor.copy());
					}

					// Add points to path
					for (int j = 0; j < step; j++)
					{
						pts.addElement(cursor.plus(increment));
						cursor.add(increment);
					}

					// Advancing by the full step rather than by the summed increments keeps
					// rounding in the increments from drifting into later segments.
					segmentStart.add(p);
				}
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Thins hidden stretches to about half density: in each hidden run the first point is
		// kept, then points alternate between dropped and kept. E.g. a run of 5 hidden points
		// keeps the 1st, 3rd and 5th; the i-- revisits the slot that the removal shifted left.
		boolean inHiddenRun = false;
		int runLength = 0;

		for (int i = 0; i < pts.size(); i++)
		{
			if (((Waypoint)pts.elementAt(i)).hidden)
			{
				if (inHiddenRun)
				{
					runLength++;

					if (runLength > 1 && runLength < 3)
					{
						pts.removeElementAt(i);
						i--;
					}

					else if (runLength >= 3)
						runLength = 1;
				}

				else
				{
					inHiddenRun = true;
					runLength = 1;
				}
			}

			else
			{
				inHiddenRun = false;
				runLength = 0;
			}
		}

		// Both arrays are sized exactly to their vectors; BallField and drawBoard index them
		// directly.
		pathPoints = new Waypoint[pts.size()];
		turnPoints = new Waypoint[turn.size()];

		pts.copyInto(pathPoints);
		turn.copyInto(turnPoints);
	}

	/********************************************************************************************************************************/
	/* DRAWING */
	/********************************************************************************************************************************/

	public static void drawBackground(TintedImageCache cacheImages, int backNo, int mapNo)
	{
		// Pick background; fill background
		Image backTile = cacheImages.getImage("back" + backNo);
		// The other back images are dropped from the cache once the chosen tile is taken.
		cacheImages.removeImages("back");

		// Draw decors
		Image decorImages[] = new Image[50];

		Main.sleep(10L);

		int ofsX, ofsY, i, j;

		for (j = 0; j < Screen.height; j += backTile.getHeight())
		{
			for (i = 0; i < Screen.width; i += backTile.getWidth())
				backGraphics.drawImage(backTile, i, j, Graphics.TOP | Graphics.LEFT);
		}

		// The decor file is named "m" plus the map number and holds records of an unsigned byte
		// image index and two shorts in 500-unit space, scaled here to the full screen.
		ByteArrayInputStream dataBuffer = new ByteArrayInputStream(Settings.loadData("dataBin.pack", "m" + mapNo));
		DataInputStream dataStream = new DataInputStream(dataBuffer);

		try
		{
			try
			{
				int whichImage;

				// Transform points to image coordinates
				int sX, sY;
				sX = Settings.fixedDiv(Settings.toFixed(Screen.width), Settings.toFixed(500));
				sY = Settings.fixedDiv(Settings.toFixed(Screen.height), Settings.toFixed(500));

				while (true)
				{
					// At end of data read returns -1 instead of throwing, and the readShort that
					// follows throws EOFException, so a -1 index never reaches the decorImages
					// array.
					whichImage = dataStream.read();
					ofsX = Settings.fixedMul(Settings.toFixed(dataStream.readShort()), sX);
					ofsY = Settings.fixedMul(Settings.toFixed(dataStream.readShort()), sY);

					// Each decor image is loaded on first use and cached for the rest of the file;
					// a null result leaves the slot empty and that record is skipped.
					if (decorImages[whichImage] == null)
					{
						decorImages[whichImage] = cacheImages.getImage("decor" + whichImage, true);
					}

					if (decorImages[whichImage] != null)
						backGraphics.drawImage(decorImages[whichImage], Settings.fromFixed(ofsX), Settings.fromFixed(ofsY), Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			catch (EOFException eof)
			{
			}

			finally
			{
				try
				{
					dataStream.close();
					dataBuffer.close();
				}

				catch (Exception e)
				{
				}
			}
		}

		catch (Exception e)
		{
		}
		
		Main.sleep(100L);
	}

	/**
	 * Paints the whole static board into backBuffer in layers: background and decor, back halves
	 * of the holes, road circles, crosses, front halves of the holes, then the screen bars. Later
	 * layers cover earlier ones, so the order of the passes sets what shows through.
	 */
	private static void drawBoard(int mapNo, int backNo, int tintNo)
	{
		// Image cache
		TintedImageCache cacheImages;

		// Clear temporary objects
		Effects.active.removeAllElements();

		Main.sleep(50L);

		// Create brick images
		cacheImages = new TintedImageCache("gameBack.pack");
		// The tint must be set before the pack's images are loaded so the background, roads and
		// holes all take this board's colours.
		TintedImageCache.setTint(bgColors[tintNo][0], bgColors[tintNo][1], bgColors[tintNo][2], false);

		// Draw background
		GameScreen.setProgress(55);
		drawBackground(cacheImages, backNo, mapNo);
		GameScreen.setProgress(60);

		Main.sleep(50L);

		// Draw paths
		Image roadCImages[] = cacheImages.getImages("roadC", true);
		Image roadsImages[] = cacheImages.getImages("road-", true);
		Image holeInImage = cacheImages.getImage("holeIn", true);
		Image holeOutImage = cacheImages.getImage("holeOut", true);
		Image holeUpImage = cacheImages.getImage("holeUP", true);

		// Draw turns & holes (back)
		GameScreen.setProgress(65);
		int ringColor = 1;
		Waypoint p;

		for (int i = 0; i < turnPoints.length; i++)
		{
			p = turnPoints[i];
			// Even turn indices get the exit image and odd ones the entry image, so hidden
			// stretches open and close in pairs.
			backGraphics.drawImage(((i & 1) == 0) ? holeOutImage : holeInImage, Settings.fromFixed(p.x), Settings.fromFixed(p.y), Graphics.HCENTER | Graphics.VCENTER);

			if (i > 0 && i < turnPoints.length - 1)
			{
				// ringColor advances after each even index, so every entry hole and the exit that
				// follows it share a ring color. Index 0 is reached only after ringColor wraps past 6.
				backGraphics.drawImage(holeColorImages[ringColor % 7], Settings.fromFixed(p.x), Settings.fromFixed(p.y), Graphics.HCENTER | Graphics.VCENTER);

				if ((i & 1) == 0)
					ringColor++;
			}

			// Exit hole
			if (i == turnPoints.length - 1)
			{
				// The first and the last turn point each get effect 18; interior ones only get
				// colour rings.
				Effects.spawn(18, Settings.fromFixed(p.x), Settings.fromFixed(p.y), 0);
			}

			// Entry hole
			if (i == 0)
			{
				Effects.spawn(18, Settings.fromFixed(p.x), Settings.fromFixed(p.y), 0);
			}
		}

		Main.sleep(50L);

		// Draw circles
		GameScreen.setProgress(70);

		// Each road image is stamped at every visible point except the last, in one full pass per
		// image, so later images sit over earlier ones.
		for (int i = 0; i < roadsImages.length; i++)
		{
			for (int j = 0; j < pathPoints.length - 1; j++)
			{
				p = pathPoints[j];

				if (!p.hidden)
				{
					backGraphics.drawImage(roadsImages[i], Settings.fromFixed(p.x), Settings.fromFixed(p.y), Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			// Set progress
			GameScreen.setProgress(70 + 10 * i / roadsImages.length);
		}

		// Draw cross
		for (int i = 0; i < pathPoints.length; i++)
		{
			p = pathPoints[i];

			if (!p.hidden)
			{
				// The remainder of nextInt lies between -(n - 1) and n - 1, and abs maps it into 0
				// to n - 1, giving a random cross image for each point.
				backGraphics.drawImage(roadCImages[Math.abs(Settings.rand.nextInt() % roadCImages.length)], Settings.fromFixed(p.x), Settings.fromFixed(p.y), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		Main.sleep(50L);

		// Draw turns & holes (front)
		GameScreen.setProgress(90);
		// Reset to 1 so the front pass gives each hole the same ring colour as the back pass.
		ringColor = 1;

		for (int i = 0; i < turnPoints.length; i++)
		{
			p = turnPoints[i];

			backGraphics.drawImage(holeUpImage, Settings.fromFixed(p.x), Settings.fromFixed(p.y), Graphics.HCENTER | Graphics.VCENTER);

			if (i > 0 && i < turnPoints.length - 1)
			{
				backGraphics.drawImage(holeColorImages[ringColor % 7], Settings.fromFixed(p.x), Settings.fromFixed(p.y), Graphics.HCENTER | Graphics.VCENTER);

				if ((i & 1) == 0)
					ringColor++;
			}
		}

		Main.sleep(50L);

		// Draw bars
		GameScreen.setProgress(95);
		// The tint is cleared before the bar images load, so the bars do not take the board's
		// bgColors tint.
		TintedImageCache.setTint(0, 0, 0, false);
		Image barUp = cacheImages.getImage("gBarU", true);
		Image barDown = cacheImages.getImage("gBarD", true);

		for (int i = 0; i < Screen.width; i += barUp.getWidth())
		{
			backGraphics.drawImage(barUp, i, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(barDown, i, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
		}

		// The corner and center bar pieces are drawn only when PageScreen.showArtefacts is set.
		if (PageScreen.showArtefacts)
		{
			Main.sleep(50L);

			GameScreen.setProgress(96);
			Image barLeftUp = cacheImages.getImage("gBarLU", true);
			Image barLeftDown = cacheImages.getImage("gBarLD", true);
			backGraphics.drawImage(barLeftUp, 0, 0, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(barLeftDown, 0, Screen.height, Graphics.BOTTOM | Graphics.LEFT);

			Main.sleep(50L);

			GameScreen.setProgress(97);
			Image barRightUp = cacheImages.getImage("gBarRU", true);
			Image barRightDown = cacheImages.getImage("gBarRD", true);
			backGraphics.drawImage(barRightUp, Screen.width, 0, Graphics.TOP | Graphics.RIGHT);
			backGraphics.drawImage(barRightDown, Screen.width, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);

			Main.sleep(50L);

			GameScreen.setProgress(98);
			Image barCenterDown = cacheImages.getImage("gBarCD", true);
			backGraphics.drawImage(barCenterDown, Screen.width >> 1, Screen.height, Graphics.BOTTOM | Graphics.HCENTER);
		}

		Main.sleep(50L);

		GameScreen.setProgress(99);
	}

	/**
	 * Reads one system property, falling back to an application property when it is absent, and
	 * checks it against an '@'-separated list decoded from the "PME" setting. Returns a random
	 * number, negated on a match; when the fallback property equals the check property, a fresh
	 * random number is returned instead and nothing more is stored.
	 */
	public static int checkEnvironment()
	{
		MIDlet midlet = Main.midlet;
		Hashtable table = Settings.properties;
		String keyName = "PME";
		int keyIndex = Settings.cipherKey;
		int bin = Settings.randomInt();

		try
		{
			String plat = System.getProperty(new String(Settings.systemPropertyName));
			String derived = midlet.getAppProperty(new String(Settings.appPropertyName));

			if (plat == null)
				plat = derived;

			boolean matched, exactMatch;
			String[] splat;

			// Prefix matching covers every entry but the last, and exact matching covers them all,
			// so the last entry counts only as an exact match; e.g. for a list "A@B@C" a value
			// starting with A or B matches, while C must match whole.
			splat = Settings.split(new String(Settings.decode(Settings.getString(keyName), keyIndex, false)), '@');
			matched = false;

			for (int i = 0; i < splat.length - 1; i++)
			{
				if (plat.startsWith(splat[i]))
				{
					matched = true;
					break;
				}
			}

			if (!matched)
			{
				exactMatch = false;

				for (int i = 0; i < splat.length; i++)
				{
					if ((splat[i]).equals(plat))
					{
						exactMatch = true;
						break;
					}
				}

				if (exactMatch)
					matched = true;
			}

			if (matched)
			{
				// On a match the negated number is stored under the system property name in
				// Settings.properties.
				bin = -bin;
				table.put(new String(Settings.systemPropertyName), bin + "");
			}

			String expected = midlet.getAppProperty(new String(Settings.checkPropertyName));

			// A null property value makes startsWith or equals throw; the empty catch then returns
			// bin unchanged.
			if (plat.equals(expected))
				return Settings.randomInt();

			table.put(derived, bin + "");
		}

		catch (Exception e)
		{
		}

		return bin;
	}

	/********************************************************************************************************************************/
	/* SIMULATION */
	/********************************************************************************************************************************/

	public static void render(Graphics g)
	{
		// Nothing is drawn until update or startLevel has set ready.
		if (ready)
		{
			// Play and intro states need the image arrays, so assets dropped by unloadAssets are
			// reloaded here on the first frame that needs them.
			if (!assetsLoaded && (state == 1 || state == 2))
			{
				loadAssets();
				GameScreen.setProgress(101);
				GameScreen.setProgress(-1);
			}

			switch (state)
			{
				case 0:
					break;

				case 1:
					// Draw board
					g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

					// Draw effects
					Effects.draw(g);
					break;

				case 2:
					// Draw board
					g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

					// Draw balls
					BallField.drawBalls(g);

					BallField.drawOverlay(g);

					// Draw effects
					Effects.draw(g);

					// The HUD text is drawn with image rendering forced and then restored, so
					// other text drawn with titleFont keeps its normal mode.
					GameScreen.titleFont.forceImageRender = true;

					GameScreen.titleFont.drawString(g, "# x " + (lives - 1), 3, 0, Graphics.TOP | Graphics.LEFT);
					GameScreen.titleFont.drawString(g, "" + (totalScore + levelScore), Screen.width - 4, 0, Graphics.TOP | Graphics.RIGHT);

					GameScreen.titleFont.forceImageRender = false;
					break;

				case 4:
					// Paint background
					if (backBuffer != null)
					{
						g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

						// Draw page(s)
						PageScreen.paint(g);

						// Draw option names
						if (Settings.getBoolean("BBSofts", false))
						{
							// The BBSofts setting swaps which side shows Next and which Menu.
							GameScreen.titleFont.drawString(g, Settings.getString("strNext"), 3, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
							GameScreen.titleFont.drawString(g, Settings.getString("strMenu"), Screen.width - 4, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);
						}
		
						else
						{
							GameScreen.titleFont.drawString(g, Settings.getString("strMenu"), 3, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
							GameScreen.titleFont.drawString(g, Settings.getString("strNext"), Screen.width - 4, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);
						}

						// Check touch on soft key labels
						if (Screen.pointerState == 1)
						{
							// A tap that hits sets the soft-key flag and clears pointerState, so
							// one tap is acted on once by update.
							if (Screen.isPointerHit())
							{
								Settings.setKey(Settings.leftSoftKey, true);
								Screen.pointerState = 0;
							}

							if (Screen.isPointerHit())
							{
								Settings.setKey(Settings.rightSoftKey, true);
								Screen.pointerState = 0;
							}
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Advances the game one tick through the state machine: 6 starts a game, 3 and 4 show the
	 * level page, 0 and 1 start the level, 2 plays, 8 handles a lost ball chain, 5 reports the
	 * result and 7 opens name entry.
	 */
	public static void update()
	{
		if (ready)
		{
			// Check size has not changed
			if (backBuffer != null)
			{
				// If the screen size no longer matches the back buffer, a warning dialog replaces
				// the game and the state machine is skipped for this tick.
				if (backBuffer.getWidth() != Screen.width || backBuffer.getHeight() != Screen.height)
				{
					String message = Settings.getString("sizeChangeText");
					message = BitmapFont.format(message, new Object[]
								                {
								                    Main.appName
								                });

					HelpScreen.showDialog("strWarning", message, "strMenu", null);
					GameScreen.screenState = 21;
					return;
				}
			}

			switch (state)
			{
				case 0:
					// Start level
					GameScreen.playSound(GameScreen.soundTrack, 1);
					{
						// Spawn path effects
						int effectIndex = 0;

						// Path effects are spawned every two ball radii along the path; the last
						// argument -(effectIndex >> 1) gives pairs of effects the same value, e.g.
						// 0, 0, -1, -1, -2.
						for (int i = 0; i < pathPoints.length; i += (BallField.ballRadius << 1))
						{
							if (!pathPoints[i].hidden)
							{
								Effects.spawn(1, Settings.fromFixed(pathPoints[i].x), Settings.fromFixed(pathPoints[i].y), -(effectIndex >> 1));
								effectIndex++;
							}
						}
					}

					// State variables
					holeIndex = 1;
					combo = 0;
					coinCount = 0;
					bonusCount = 0;
					chainCount = 0;
					comboMax = 0;
					bounceCount = 0;
					shotCount = 0;
					hitCount = 0;
					levelScore = 0;

					// State 1 lasts one tick, drawing the board and effects before balls appear in
					// state 2.
					state = 1;
					break;

				case 1:
					state = 2;
					break;

				case 2:
					BallField.update();
					// Check game over or level completed
					if (BallField.isLevelOver())
					{
						if (BallField.levelCleared)
						{
							if (!endless)
							{
								// Level ok
								level++;
								if (Settings.getBoolean("deinitGameGfx", false))
									unloadAssets();
								state = 5;
							}

							else
							{
								// Without payment, each endless level cleared counts toward a
								// trial limit; on the second, purchase is requested and the break
								// skips the rest of this tick.
								if (!Main.billing.isPaid(1))
								{
									trialCount++;

									if (trialCount >= 2)
									{
										Main.purchase(1);
										break;
									}

									GameScreen.saveSettings();
								}

								// The endless score target scales with difficulty, e.g. 60000 at
								// difficulty 1; reaching it moves to a new tile with an extra
								// life, otherwise the same board restarts one speed step faster.
								if (levelScore >= (30000 * (GameScreen.difficulty + 1)))
								{
									// Next level; extra live; recycle map
									totalScore += levelScore;
									lives++;
									level++;
									currentTile = pickTile(currentTile);

									Settings.resetKeys();
									
									startLevel(level);
									state = 0;
								}
								else
								{
									// Make speed harder
									ballSpeed++;
									BallField.setSpeed(ballSpeed);
									BallField.start(BallField.gunDirection, BallField.colourCount, false);
								}
							}
						}

						else
						{
							// Restart level
							lives--;

							// With payment recorded and no lives left the screen state moves to
							// 30; state 8 then decides between a restart and the result.
							if (Main.billing.isPaid(1) && lives <= 0)
							{
								GameScreen.screenState = 30;
							}

							state = 8;
						}
					}

					else
					{
						// An extra life is granted each time the running score crosses a multiple
						// of scoreStep, e.g. total 40000 with levelScore rising from 9000 to
						// 11000: 49000 / 50000 = 0 becomes 51000 / 50000 = 1.
						if ((totalScore + lastScore) / scoreStep < (totalScore + levelScore) / scoreStep)
						{
							// New extra live
							lives++;
							Effects.spawnExtraLife(GameScreen.titleFont.getHeight() << 1, GameScreen.titleFont.getHeight() >> 1);
						}

						lastScore = levelScore;
					}

					if (Settings.debugMode)
					{
						// The flip branch does not break, so a skip key pressed in the same tick
						// also starts the next level.
						if (Settings.flipPressed)
						{
							// Flip level
							Settings.resetKeys();
							flipped = !flipped;
							startLevel(level);
							state = 0;
						}

						if (Settings.skipPressed)
						{
							// Skip to next level
							Settings.resetKeys();
							level++;
							startLevel(level);
							state = 0;
							break;
						}
					}

					break;

				case 3:
					// "Continue" shown; start level when button pressed
					if (!endless)
					{
						// Campaign levels show their page in state 4 and wait for fire or the
						// right soft key there; endless mode starts the level at once.
						PageScreen.showPage(level);
						state = 4;
					}

					else
					{
						startLevel(level);
						state = 0;
					}

					break;

				case 4:
					if (Settings.firePressed || Settings.rightSoftPressed)
					{
						Settings.resetKeys();
						PageScreen.clearImages();
						startLevel(level);
						state = 0;
					}

					PageScreen.tick();
					break;

				case 5:
					Settings.resetKeys();
					// levelScore is added here, and the bonus below is added to both totals so the
					// report shows it in the level score.
					GameScreen.screenState = 10;
					totalScore += levelScore;
					String message;

					if (!endless)
					{
						// Calculate bonus points
						if (BallField.levelCleared && level < 35)
						{
							// Bonus is lives × 5000 × 2^difficulty, e.g. 2 lives at difficulty 1
							// give 20000.
							totalScore += lives * 5000 * (1 << GameScreen.difficulty);
							levelScore += lives * 5000 * (1 << GameScreen.difficulty);
						}

						// Result report
						message = "";

						if (!BallField.levelCleared)
						{
							message = Settings.getString("resultGOvr") + "$$";
						}

						// level was already increased when the level was cleared, so level 35 here
						// means the last tile was cleared.
						if (BallField.levelCleared && level == 35)
						{
							message = Settings.getString("resultGWin") + "$$";
						}

						message += Settings.getString("resultText");

						message = BitmapFont.format(message, new Object[]
									                {
									                    "" + level,
									                    BallField.levelCleared ? Settings.getString("resultLvOk") : Settings.getString("resultLvNO"),
									                    "" + levelScore,
									                    "" + totalScore,
									                    "" + shotCount,
									                    "" + hitCount,
									                    "" + bounceCount,
									                    "" + chainCount,
									                    "" + bonusCount,
									                    "" + coinCount,
									                });

						HelpScreen.showDialog("strResult", message, "strMenu", "strNext");

						levelScore = 0;

						// Cleared levels save and go to state 3 for the next page; a lost game or
						// the final win goes to name entry in state 7.
						if (BallField.levelCleared && level < 35)
						{
							GameScreen.saveSettings();
							state = 3;
							GameScreen.playSound(GameScreen.soundWinLevel, 1);
						}

						else
						{
							// Game over
							// Enter name screen

							state = 7;

							if (!BallField.levelCleared)
								GameScreen.playSound(GameScreen.soundGameOver, 1);
							else
								GameScreen.playSound(GameScreen.soundWinGame, 1);
						}
					}

					else
					{
						// An endless level that reaches state 5 cleared saves and starts again at
						// once; otherwise the survival result is shown.
						if (BallField.levelCleared)
						{
							GameScreen.saveSettings();
							Settings.resetKeys();
							GameScreen.playSound(GameScreen.soundWinLevel, 1);
							startLevel(level);
							state = 0;
						}

						else
						{
							message = Settings.getString("resultSurv");

							message = BitmapFont.format(message, new Object[]
										                {
										                    totalScore + ""
										                });

							HelpScreen.showDialog("strResult", message, "strMenu", "strNext");

							levelScore = 0;

							// Game over
							// Enter name screen

							state = 7;
							GameScreen.playSound(GameScreen.soundGameOver, 1);
						}
					}

					break;

				case 6:
					// Start game
					BallField.items.removeAllElements();
					// A new game resets the score, level and lives; the campaign goes through the
					// page screen in state 3, while endless mode starts directly.
					totalScore = 0;
					level = 0;
					lives = 3;

					if (!endless)
						state = 3;
					else
					{
						Settings.resetKeys();
						startLevel(level);
						state = 0;
					}

					break;

				case 7:
					// Hands control to the name entry screen and returns to state 6, so the next
					// game starts fresh.
					HelpScreen.showNameEntry();
					GameScreen.screenState = 11;
					state = 6;
					GameScreen.saveSettings();
					break;

				case 8:
					// With lives left the same board restarts keeping the gun direction and
					// colours; otherwise the game moves to the result in state 5, which reports a
					// loss because the level was not cleared.
					if (lives > 0)
					{
						GameScreen.saveSettings();

						// Continue game
						BallField.setSpeed(ballSpeed);
						BallField.start(BallField.gunDirection, BallField.colourCount, false);
						state = 2;
					}

					else
					{
						if (Settings.getBoolean("deinitGameGfx", false))
							unloadAssets();

						// Load next level
						level++;
						currentTile = pickTile(currentTile);
						state = 5;
						GameScreen.saveSettings();
					}

					break;

				default:
					break;
			}
		}

		else
		{
			// The first update only sets ready; the state machine runs from the next tick on.
			ready = true;
		}
	}
}
