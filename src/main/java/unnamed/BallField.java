package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play: a chain of balls runs along GameBoard.pathPoints, pushed by a scarab at its tail,
 * and the gun on one edge shoots balls into it. Instances are balls (kind 1, bonus kind 2) and
 * coins (kind 3); positions on the path are fixed-point indexes of pathPoints.
 */
public final class BallField
{
	// the chain, head first
	public static Vector balls = new Vector();
	// coins on the board
	public static Vector items = new Vector();
	// coin spots, fixed-point x and y
	public static Vector holes = new Vector();
	public static boolean levelCleared = false;
	// 0 top, 1 bottom, 2 left, 3 right edge
	public static int gunDirection = 0;
	// colours in play
	public static int colourCount = 3;
	public static int ballRadius = 5, scarabRadius = 6;

	private static final int[][] DIRECTIONS = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
	private static final int PULL = Settings.toFixed(3);
	private static int speed, feed, gunPos = -1, current, next, frame;
	private static BallField shot;

	public int colour, kind, score, pos, x, y, timer;

	public BallField(int colour, int kind)
	{
		this.colour = colour;
		this.kind = kind;
		score = kind == 1 ? 500 : 2000;
	}

	private static BallField ball(int i)
	{
		return (BallField) balls.elementAt(i);
	}

	/**
	 * Path pixels the chain moves in 40 frames.
	 */
	public static void setSpeed(int pixels)
	{
		speed = Settings.fixedDiv(Settings.toFixed(pixels), Settings.toFixed(40));
	}

	/**
	 * A new chain enters at the path's start once update runs; newLevel puts the gun back at
	 * GameBoard.ballPosition.
	 */
	public static void start(int gun, int colours, boolean newLevel)
	{
		gunDirection = gun;
		colourCount = colours;
		balls.removeAllElements();
		items.removeAllElements();
		shot = null;
		feed = -1;
		frame = 0;
		levelCleared = false;
		if (newLevel)
		{
			gunPos = -1;
		}
		current = Settings.random(colours);
		next = Settings.random(colours);
	}

	private static Waypoint visible(int position)
	{
		int i = Settings.fromFixed(position);
		Waypoint[] path = GameBoard.pathPoints;
		return (position < 0 || i >= path.length || path[i].hidden) ? null : path[i];
	}

	private static long distance2(int x1, int y1, int x2, int y2)
	{
		long dx = x1 - x2, dy = y1 - y2;
		return dx * dx + dy * dy;
	}

	private static boolean near(int x1, int y1, int x2, int y2, int distance)
	{
		return distance2(x1, y1, x2, y2) < (long) distance * distance;
	}

	public static void update()
	{
		Waypoint[] path = GameBoard.pathPoints;
		int d = Settings.toFixed(ballRadius << 1);
		frame++;
		if (feed < 0)
		{
			feed = 30 + 5 * colourCount;
			if (gunPos < 0)
			{
				gunPos = Settings.fromFixed(gunDirection < 2 ? GameBoard.ballPosition.x : GameBoard.ballPosition.y);
			}
		}

		// The scarab pushes the tail; the chain rushes in until its head is a quarter along.
		if (!balls.isEmpty())
		{
			ball(balls.size() - 1).pos += (ball(0).pos < Settings.toFixed(path.length >> 2)) ? speed << 2 : speed;
		}
		while (feed > 0 && (balls.isEmpty() || ball(balls.size() - 1).pos >= d))
		{
			int size = balls.size();
			int colour = Settings.random(colourCount);
			if (size > 1 && ball(size - 1).colour == colour && ball(size - 2).colour == colour)
			{
				colour = (colour + 1) % colourCount;
			}
			BallField b = new BallField(colour, Settings.random(20) == 0 ? 2 : 1);
			b.pos = size == 0 ? 0 : ball(size - 1).pos - d;
			balls.addElement(b);
			feed--;
		}
		moveChain(d);
		moveGun(d);
		moveShot(d);

		// coins
		if (frame % 200 == 0 && items.isEmpty() && !holes.isEmpty())
		{
			int[] spot = (int[]) holes.elementAt(GameBoard.holeIndex++ % holes.size());
			BallField coin = new BallField(0, 3);
			coin.x = spot[0];
			coin.y = spot[1];
			items.addElement(coin);
		}
		for (int i = items.size() - 1; i >= 0; i--)
		{
			if (++((BallField) items.elementAt(i)).timer > 150)
			{
				items.removeElementAt(i);
			}
		}
	}

	/**
	 * Each ball is pushed by the one behind it; the part in front of a gap is pulled back. Then,
	 * with every position final, a match where a gap closed between two balls of one colour goes
	 * too (only a closed gap makes three of a colour touch).
	 */
	private static void moveChain(int d)
	{
		int pull = 0;
		for (int i = balls.size() - 2; i >= 0; i--)
		{
			BallField front = ball(i), back = ball(i + 1);
			front.pos -= pull;
			int gap = front.pos - back.pos - d;
			if (gap < 0)
			{
				front.pos -= gap;
			}
			else if (gap > 0)
			{
				int step = gap < PULL ? gap : PULL;
				front.pos -= step;
				pull += step;
			}
		}
		for (int i = 0; i < balls.size() - 1; i++)
		{
			int start;
			if (ball(i).colour == ball(i + 1).colour && (start = removeRun(i)) >= 0)
			{
				GameBoard.chainCount++;
				addCombo();
				i = start - 1;
			}
		}
	}

	private static void moveGun(int d)
	{
		boolean across = gunDirection < 2;
		int low = Settings.fromFixed(across ? GameBoard.marginLeft : GameBoard.marginTop);
		int high = low + Settings.fromFixed(across ? GameBoard.maxX : GameBoard.maxY);
		int move = (Settings.keyDown ? 1 : 0) - (Settings.keyUp ? 1 : 0);
		if (GameBoard.altControls)
		{
			// one ball a press
			move *= Settings.fromFixed(d);
			Settings.keyUp = Settings.keyDown = false;
		}
		else
		{
			move *= 3;
		}
		gunPos += move;
		if (Screen.pointerState == 1)
		{
			gunPos = across ? Screen.pointerX : Screen.pointerY;
			Screen.pointerState = 0;
			Settings.firePressed = true;
		}
		gunPos = gunPos < low ? low : (gunPos > high ? high : gunPos);
		if (Settings.firePressed)
		{
			Settings.firePressed = false;
			if (shot == null)
			{
				shot = new BallField(current, 1);
				int[] muzzle = muzzle();
				shot.x = Settings.toFixed(muzzle[2]);
				shot.y = Settings.toFixed(muzzle[3]);
				current = next;
				next = balls.isEmpty() ? Settings.random(colourCount) : ball(Settings.random(balls.size())).colour;
				GameBoard.shotCount++;
				GameScreen.playSound(GameScreen.soundShot, 1);
			}
		}
	}

	private static Image gun()
	{
		Image[] guns = { GameBoard.gunUpImage, GameBoard.gunDownImage, GameBoard.gunLeftImage, GameBoard.gunRightImage };
		return guns[gunDirection];
	}

	/**
	 * The gun's centre on its edge, then the muzzle half a gun further in the direction it shoots.
	 */
	private static int[] muzzle()
	{
		int w = gun().getWidth() >> 1, h = gun().getHeight() >> 1;
		int x = gunDirection < 2 ? gunPos : (gunDirection == 2 ? w : Screen.width - w);
		int y = gunDirection > 1 ? gunPos : (gunDirection == 0 ? GameBoard.roadOffset + h : Screen.height - GameBoard.roadOffset - h);
		return new int[] { x, y, x + DIRECTIONS[gunDirection][0] * w, y + DIRECTIONS[gunDirection][1] * h };
	}

	/**
	 * The shot flies straight off the gun's edge, a ball radius a step, three steps a frame.
	 */
	private static void moveShot(int d)
	{
		for (int s = 0; s < 3 && shot != null; s++)
		{
			shot.x += DIRECTIONS[gunDirection][0] * Settings.toFixed(ballRadius);
			shot.y += DIRECTIONS[gunDirection][1] * Settings.toFixed(ballRadius);
			for (int i = items.size() - 1; i >= 0; i--)
			{
				BallField coin = (BallField) items.elementAt(i);
				if (near(shot.x, shot.y, coin.x, coin.y, d))
				{
					items.removeElementAt(i);
					GameBoard.coinCount++;
					GameBoard.levelScore += coin.score;
					Effects.spawn(3, Settings.fromFixed(coin.x), Settings.fromFixed(coin.y), 0);
					GameScreen.playSound(GameScreen.soundBonus, 1);
				}
			}
			for (int i = 0; i < balls.size(); i++)
			{
				Waypoint p = visible(ball(i).pos);
				if (p != null && near(shot.x, shot.y, p.x, p.y, d))
				{
					insert(i, d);
					return;
				}
			}
			if (shot.x < 0 || shot.y < 0 || shot.x > Settings.toFixed(Screen.width) || shot.y > Settings.toFixed(Screen.height))
			{
				// left the board
				shot = null;
				GameBoard.bounceCount++;
				GameBoard.combo = 0;
			}
		}
	}

	/**
	 * Puts the shot in front of or behind the hit ball, whichever side is nearer, and removes a
	 * match it makes.
	 */
	private static void insert(int hit, int d)
	{
		Waypoint ahead = visible(ball(hit).pos + (d >> 1));
		Waypoint behind = visible(ball(hit).pos - (d >> 1));
		int k = hit;
		if (ahead == null || (behind != null && distance2(shot.x, shot.y, behind.x, behind.y) < distance2(shot.x, shot.y, ahead.x, ahead.y)))
		{
			k = hit + 1;
		}
		shot.pos = k < balls.size() ? ball(k).pos + d : ball(k - 1).pos - d;
		balls.insertElementAt(shot, k);
		shot = null;
		GameBoard.hitCount++;
		if (removeRun(k) >= 0)
		{
			addCombo();
		}
		else
		{
			GameBoard.combo = 0;
		}
	}

	private static void addCombo()
	{
		if (++GameBoard.combo > GameBoard.comboMax)
		{
			GameBoard.comboMax = GameBoard.combo;
		}
	}

	/**
	 * Removes the touching run of one colour around index k when it holds three or more balls;
	 * returns the run's first index, or -1 when nothing went.
	 */
	private static int removeRun(int k)
	{
		int d = Settings.toFixed((ballRadius << 1) + 1);
		int colour = ball(k).colour, first = k, last = k;
		while (first > 0 && ball(first - 1).colour == colour && ball(first - 1).pos - ball(first).pos <= d)
		{
			first--;
		}
		while (last < balls.size() - 1 && ball(last + 1).colour == colour && ball(last).pos - ball(last + 1).pos <= d)
		{
			last++;
		}
		if (last - first < 2)
		{
			return -1;
		}
		for (int i = last; i >= first; i--)
		{
			BallField b = ball(i);
			GameBoard.levelScore += b.score * (GameBoard.combo + 1);
			if (b.kind == 2)
			{
				GameBoard.bonusCount++;
			}
			Waypoint p = visible(b.pos);
			if (p != null)
			{
				Effects.spawn(2, Settings.fromFixed(p.x), Settings.fromFixed(p.y), 0);
			}
			balls.removeElementAt(i);
		}
		GameScreen.playSound(GameScreen.soundDisappear, 1);
		return first;
	}

	/**
	 * The head at the path's end loses the board; no balls left to come or on the path clears it.
	 */
	public static boolean isLevelOver()
	{
		if (!balls.isEmpty() && Settings.fromFixed(ball(0).pos) >= GameBoard.pathPoints.length - 1)
		{
			levelCleared = false;
			GameScreen.playSound(GameScreen.soundFault, 1);
			return true;
		}
		levelCleared = feed == 0 && balls.isEmpty() && shot == null;
		return levelCleared;
	}

	private static void draw(Graphics g, Image image, int x, int y)
	{
		g.drawImage(image, Settings.fromFixed(x), Settings.fromFixed(y), Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawBalls(Graphics g)
	{
		for (int i = 0; i < items.size(); i++)
		{
			BallField coin = (BallField) items.elementAt(i);
			Image[] frames = coin.timer < 8 ? GameBoard.newCoinImages : GameBoard.coinImages;
			draw(g, frames[(frame >> 1) % frames.length], coin.x, coin.y);
		}
		for (int i = 0; i < balls.size(); i++)
		{
			BallField b = ball(i);
			Waypoint p = visible(b.pos);
			if (p != null)
			{
				draw(g, (b.kind == 2 ? GameBoard.bonusImages[b.colour % 7] : GameBoard.ballImages[b.colour])[0], p.x, p.y);
			}
		}
		if (!balls.isEmpty())
		{
			Waypoint p = visible(ball(balls.size() - 1).pos - Settings.toFixed(ballRadius + scarabRadius));
			if (p != null)
			{
				draw(g, GameBoard.scarabImages[(frame >> 1) % GameBoard.scarabImages.length], p.x, p.y);
			}
		}
		if (shot != null)
		{
			draw(g, GameBoard.ballImages[shot.colour][0], shot.x, shot.y);
		}
	}

	/**
	 * The gun, the ball it shoots next on its muzzle, and the one after that on its back.
	 */
	public static void drawOverlay(Graphics g)
	{
		if (gunPos < 0)
		{
			return;
		}
		int[] muzzle = muzzle();
		g.drawImage(gun(), muzzle[0], muzzle[1], Graphics.HCENTER | Graphics.VCENTER);
		draw(g, GameBoard.ballImages[current][0], Settings.toFixed(muzzle[2]), Settings.toFixed(muzzle[3]));
		draw(g, GameBoard.miniBallImages[next], Settings.toFixed(muzzle[0]), Settings.toFixed(muzzle[1]));
	}
}
