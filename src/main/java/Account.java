/**
 * The user's login details kept with the names record.
 */
public final class Account {

	/**
	 * Empty strings rather than null until set.
	 */
	public static String userName = "";
	public static String password = "";
	public static String tempPath = "";
	public static String tempName = "";
}
