package unnamed;

/**
 * Sends a text message through the phone's messaging application.
 */
public final class Sms
{
	public static boolean isAvailable()
	{
		return Main.midlet != null;
	}

	public static boolean send(String number, String text)
	{
		return Screen.openUrl("sms:" + number + "?body=" + text);
	}
}
