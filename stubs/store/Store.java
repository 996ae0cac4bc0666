// Stand-in for the phone operator's store, which can't be had here: it refuses every purchase.
// Only a test's own call sets accept.
package store;

public final class Store
{
	public static boolean accept = false;
	private static boolean[] owned = new boolean[2];

	public static boolean buy(int item)
	{
		owned[item] |= accept;
		return accept;
	}

	public static boolean owns(int item)
	{
		return owned[item];
	}
}
