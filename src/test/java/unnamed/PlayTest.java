/*
 * Plays through GameBoard and BallField with the emulator driving the frames: first a whole quest
 * start, then rules on boards set up by hand. Before each test a new quest is run up to board
 * state 2, and d is set to one ball diameter. chain lays a still row of balls where neither end is
 * hidden. shoot puts a shot on the path and calls BallField's private insert, so matching and
 * scoring are checked without aiming. Tests that change shared statics put them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A level played through GameBoard, then the rules the play rests on.
 */
public class PlayTest
{
	/**
	 * One ball diameter, ballRadius doubled, in 16.16 fixed point.
	 */
	private static int d;

	@BeforeClass
	public static void start() throws Exception
	{
		boot();
		toMenu();
	}

	/**
	 * A new game of the mode, up to the play of its first board.
	 */
	@Before
	public void play() throws Exception
	{
		// Three frames reach the start of the board, Fire starts it, and two more frames reach
		// board state 2, where the chain moves.
		GameBoard.endless = false;
		GameBoard.state = 6;
		GameScreen.screenState = 6;
		frame(3);
		key(FIRE);
		frame(2);
		assertEquals(2, GameBoard.state);
		d = Settings.toFixed(BallField.ballRadius << 1);
	}

	private static BallField ball(int i)
	{
		return (BallField) BallField.balls.elementAt(i);
	}

	private static String colours()
	{
		String colours = "";
		for (int i = 0; i < BallField.balls.size(); i++)
		{
			colours += ball(i).colour;
		}
		return colours;
	}

	/**
	 * A still chain of these colours, head first, the last of the level's balls.
	 */
	private static void chain(int... colours) throws Exception
	{
		// Speed 0 and feed 0 keep the chain still and bring in no more balls, so these balls are
		// all there is.
		BallField.setSpeed(0);
		Emulator.set(BallField.class, "feed", Integer.valueOf(0));
		BallField.balls.removeAllElements();
		Waypoint[] path = GameBoard.pathPoints;
		int head = path.length / 2;
		// head moves forward until neither it nor the point one chain length behind it is hidden,
		// so every ball is outside a tunnel.
		while (path[head].hidden || path[head - colours.length * Settings.fromFixed(d)].hidden)
		{
			head++;
		}
		for (int i = 0; i < colours.length; i++)
		{
			// Each ball sits d behind the one before it; with d at 20 pixels and head at 400,
			// three balls sit at path points 400, 380 and 360.
			BallField b = new BallField(colours[i], 1);
			b.pos = Settings.toFixed(head) - i * d;
			BallField.balls.addElement(b);
		}
	}

	/**
	 * A shot of the colour hits ball i from its front side.
	 */
	private static void shoot(int colour, int i) throws Exception
	{
		BallField shot = new BallField(colour, 1);
		// The shot sits on the path point half a diameter ahead of ball i, and insert(i, d) puts
		// it at index i: 2,1,0,1 shot with 0 at ball 3 gives 2,1,0,0,1.
		Waypoint p = GameBoard.pathPoints[Settings.fromFixed(ball(i).pos + (d >> 1))];
		shot.x = p.x;
		shot.y = p.y;
		Emulator.set(BallField.class, "shot", shot);
		Method insert = BallField.class.getDeclaredMethod("insert", int.class, int.class);
		insert.setAccessible(true);
		insert.invoke(null, Integer.valueOf(i), Integer.valueOf(d));
	}

	@Test
	public void aNewQuestShowsItsPageThenTheChainRunsAndATapShootsIntoIt()
	{
		GameScreen.screenState = 4;
		frame(1);
		// Each pass moves selectedRow to the row after the one just checked, so the loop ends on
		// the first row with id 0, Play.
		for (int row = 0; GameScreen.mainMenu.rowIds[row] != 0; row++)
		{
			GameScreen.mainMenu.selectedRow = row + 1;
		}
		key(FIRE);
		// When state 12 comes up first, Right soft passes it.
		if (GameScreen.screenState == 12)
		{
			key(RIGHT_SOFT);
		}
		key(FIRE);
		key(FIRE);
		assertEquals(6, GameScreen.screenState);
		// Three frames show the story page (board state 4); Fire and 30 frames get the chain
		// moving (2).
		frame(3);
		assertEquals(4, GameBoard.state);
		key(FIRE);
		frame(30);
		assertEquals(2, GameBoard.state);
		int head = ball(0).pos;
		frame(1);
		assertTrue(ball(0).pos > head);
		// A press on ball 3's path point, never released, fires once; up to 40 frames wait for it,
		// and that one shot must give one hit.
		Waypoint p = GameBoard.pathPoints[Settings.fromFixed(ball(3).pos)];
		Main.canvas.pointerPressed(Settings.fromFixed(p.x), Settings.fromFixed(p.y));
		for (int i = 0; i < 40 && GameBoard.hitCount == 0; i++)
		{
			frame(1);
		}
		assertEquals(1, GameBoard.shotCount);
		assertEquals(1, GameBoard.hitCount);
	}

	@Test
	public void aShotGoesInFrontOfTheBallItHitsAndThreeOfAColourGo() throws Exception
	{
		// Two zeros in a row score nothing. A 0 shot in front of ball 2 makes three zeros, which
		// go for 1500 points, combo 1 and three new effects.
		chain(2, 1, 0, 1);
		shoot(0, 3);
		assertEquals("21001", colours());
		assertEquals(0, GameBoard.levelScore);
		int effects = Effects.active.size();
		shoot(0, 2);
		assertEquals("211", colours());
		assertEquals(1500, GameBoard.levelScore);
		assertEquals(2, GameBoard.hitCount);
		assertEquals(1, GameBoard.combo);
		assertEquals(effects + 3, Effects.active.size());
	}

	@Test
	public void theGapClosesAndAMatchWhereItClosesGoesToo() throws Exception
	{
		// Three zeros go at once and leave a gap between 3,2,2 and 2,1. At speed 50 the gap closes
		// within 30 frames, the three 2s meet and go as well, and 3,1 is left exactly d apart.
		// That second removal counts as a chain with combo 2, worth 3000 on top of 1500.
		chain(3, 2, 2, 0, 0, 2, 1);
		BallField.setSpeed(50);
		shoot(0, 3);
		assertEquals("32221", colours());
		frame(30);
		assertEquals("31", colours());
		assertEquals(d, ball(0).pos - ball(1).pos);
		assertEquals(1, GameBoard.chainCount);
		assertEquals(2, GameBoard.comboMax);
		assertEquals(1500 + 3000, GameBoard.levelScore);
	}

	@Test
	public void theHeadAtTheExitCostsALifeAndWithNoneLeftTheGameIsOver() throws Exception
	{
		// A head on the last path point costs a life and the board goes on with balls. A head past
		// the end with one life left ends the game, and the result's first line equals resultGOvr,
		// ignoring case.
		chain(0);
		ball(0).pos = Settings.toFixed(GameBoard.pathPoints.length - 1);
		GameBoard.lives = 2;
		frame(1);
		assertEquals(1, GameBoard.lives);
		frame(3);
		assertEquals(2, GameBoard.state);
		assertTrue(BallField.balls.size() > 0);
		chain(0);
		ball(0).pos = Settings.toFixed(GameBoard.pathPoints.length);
		frame(3);
		assertEquals(10, GameScreen.screenState);
		assertEquals(Settings.getString("resultGOvr").toUpperCase(), HelpScreen.pageLines[0].toUpperCase());
	}

	@Test
	public void aClearedQuestBoardReportsItsBonusThenTheNextStoryPage() throws Exception
	{
		// An empty chain clears the board: level goes to 1 and totalScore gets the 700 level
		// points plus 3 × 5000 × 2^difficulty, so 15700 at difficulty 0. Fire then shows story
		// page 1 (board state 4).
		chain();
		GameBoard.levelScore = 700;
		frame(2);
		assertEquals(10, GameScreen.screenState);
		assertEquals(1, GameBoard.level);
		assertEquals(700 + 3 * 5000 * (1 << GameScreen.difficulty), GameBoard.totalScore);
		key(FIRE);
		frame(2);
		assertEquals(4, GameBoard.state);
		assertEquals(1, Emulator.get(PageScreen.class, "page"));
	}

	@Test
	public void eachFiftyThousandPointsGiveALife() throws Exception
	{
		// levelScore going from 49000 to 50000, one frame each, gives exactly one life.
		chain(0, 1);
		GameBoard.levelScore = 49000;
		frame(1);
		int lives = GameBoard.lives;
		GameBoard.levelScore = 50000;
		frame(1);
		assertEquals(lives + 1, GameBoard.lives);
	}

	@Test
	public void survivalGoesOnToANewBoardOrPlaysItAgainFaster() throws Exception
	{
		// In survival a low score replays the board one speed step faster at level 0, while 30000
		// × (difficulty + 1) moves on to level 1 with 4 lives and board state 0. trialCount is
		// reset each time so the trial does not ask.
		GameBoard.endless = true;
		GameBoard.trialCount = 0;
		chain();
		GameBoard.levelScore = 100;
		int speed = GameBoard.ballSpeed;
		frame(1);
		assertEquals(speed + 1, GameBoard.ballSpeed);
		assertEquals(0, GameBoard.level);
		GameBoard.trialCount = 0;
		chain();
		GameBoard.levelScore = 30000 * (GameScreen.difficulty + 1);
		frame(1);
		assertEquals(1, GameBoard.level);
		assertEquals(4, GameBoard.lives);
		assertEquals(0, GameBoard.state);
	}

	@Test
	public void menuLeavesAndContinueResumesAlsoAfterARestart()
	{
		// Continue (row 0) brings back the same head ball object. After saving and restarting,
		// level 7 is read back, board state 3 and row 0 now has id 1.
		frame(5);
		BallField head = ball(0);
		key(LEFT_SOFT);
		assertEquals(4, GameScreen.screenState);
		GameScreen.mainMenu.selectedRow = 0;
		key(FIRE);
		assertEquals(6, GameScreen.screenState);
		assertEquals(head, ball(0));
		GameBoard.level = 7;
		GameScreen.saveSettings();
		GameBoard.level = 0;
		GameScreen.startup();
		assertEquals(7, GameBoard.level);
		assertEquals(3, GameBoard.state);
		assertEquals(1, GameScreen.mainMenu.rowIds[0]);
	}

	@Test
	public void theGunMovesWhileHeldOrOneBallAPress() throws Exception
	{
		// Down held for three frames moves gunPos 100 to 109 with normal controls; alternative
		// controls move it by one ball diameter per press.
		for (int alternative = 0; alternative < 2; alternative++)
		{
			GameBoard.altControls = alternative == 1;
			Emulator.set(BallField.class, "gunPos", Integer.valueOf(100));
			Settings.setKey(DOWN, true);
			frame(3);
			Settings.setKey(DOWN, false);
			assertEquals(alternative == 0 ? 109 : 100 + Settings.fromFixed(d), Emulator.get(BallField.class, "gunPos"));
		}
		GameBoard.altControls = false;
	}

	@Test
	public void aShotOffTheBoardBouncesAndOneThroughACoinTakesIt() throws Exception
	{
		chain(0, 1, 2);
		BallField shot = new BallField(0, 1);
		// A shot at (-50, -50) lies off the board and bounces once. With frame at 199 the next
		// frame puts a coin in items, and a shot placed on the coin takes it for 2000.
		shot.x = shot.y = Settings.toFixed(-50);
		Emulator.set(BallField.class, "shot", shot);
		frame(1);
		assertEquals(1, GameBoard.bounceCount);
		Emulator.set(BallField.class, "frame", Integer.valueOf(199));
		frame(1);
		BallField coin = (BallField) BallField.items.elementAt(0);
		shot.x = coin.x;
		shot.y = coin.y;
		Emulator.set(BallField.class, "shot", shot);
		int score = GameBoard.levelScore;
		frame(1);
		assertEquals(1, GameBoard.coinCount);
		assertEquals(score + 2000, GameBoard.levelScore);
		assertEquals(0, BallField.items.size());
	}

	@Test
	public void effectsOffDrawNothing()
	{
		// With effects off, no effect stays active after a frame.
		Effects.effectsOn = false;
		Effects.spawn(2, 10, 10, 0);
		frame(1);
		assertEquals(0, Effects.active.size());
		Effects.effectsOn = true;
	}

	@Test
	public void cheatKeysTurnStoryPagesOnlyWithTheSettingOn() throws Exception
	{
		// On story page 3, Star does nothing until cheatsEnabled is on, because setKey ignores it;
		// then it turns one page, and Pound skips to page 9.
		GameBoard.level = 3;
		GameBoard.state = 3;
		frame(2);
		Settings.setKey(Canvas.KEY_STAR, true);
		frame(1);
		assertEquals(3, Emulator.get(PageScreen.class, "page"));
		Settings.cheatsEnabled = true;
		Settings.setKey(Canvas.KEY_STAR, true);
		frame(1);
		assertEquals(4, Emulator.get(PageScreen.class, "page"));
		Settings.setKey(Canvas.KEY_POUND, true);
		frame(1);
		assertEquals(9, Emulator.get(PageScreen.class, "page"));
		Settings.cheatsEnabled = false;
	}

	@Test
	public void noSettingTurnsOnTheDebugKeysThatSkipABoard()
	{
		// Settings.load does not set debugMode from any property, so 9 does nothing until
		// debugMode is set by hand; then it skips to level 1.
		Settings.properties.put("debug", "true");
		Settings.load();
		Settings.setKey(Canvas.KEY_NUM9, true);
		frame(1);
		assertEquals(0, GameBoard.level);
		Settings.debugMode = true;
		Settings.setKey(Canvas.KEY_NUM9, true);
		frame(1);
		assertEquals(1, GameBoard.level);
		Settings.debugMode = false;
	}

	@Test
	public void aChangedScreenSizeStopsThePlayWithAWarning()
	{
		// A size change during play gives state 21; 176 by 220 is set again for the tests that
		// follow.
		Main.canvas.sizeChanged(240, 320);
		frame(1);
		assertEquals(21, GameScreen.screenState);
		Main.canvas.sizeChanged(176, 220);
	}
}
