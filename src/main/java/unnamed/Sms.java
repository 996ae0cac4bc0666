package unnamed;

/**
 * Sends a text message through the phone's messaging application.
 */
public final class Sms
{
	/**
	 * The messaging application is reached through platformRequest, which every MIDP 2.0 phone
	 * has; whether a message went is what send returns.
	 */
	public static boolean isAvailable()
	{
		return true;
	}

	public static boolean send(String number, String text)
	{
		return Screen.openUrl("sms:" + number + "?body=" + text);
	}
}
