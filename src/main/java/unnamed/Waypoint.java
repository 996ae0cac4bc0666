package unnamed;

/**
 * A point or a step in 16.16 fixed point; hidden marks a stretch of path inside a tunnel.
 */
public final class Waypoint
{
	public int x, y;
	public boolean hidden;

	public Waypoint(int x, int y)
	{
		this(x, y, false);
	}

	public Waypoint(int x, int y, boolean hidden)
	{
		this.x = x;
		this.y = y;
		this.hidden = hidden;
	}

	public Waypoint copy()
	{
		return new Waypoint(x, y, hidden);
	}

	public Waypoint divide(int n)
	{
		return new Waypoint(x / n, y / n, hidden);
	}

	public Waypoint plus(Waypoint p)
	{
		return new Waypoint(x + p.x, y + p.y, hidden);
	}

	public void add(Waypoint p)
	{
		x += p.x;
		y += p.y;
	}

	public static int distance(Waypoint a, Waypoint b)
	{
		double dx = b.x - a.x, dy = b.y - a.y;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}
}
