/**
 * Key code helpers.
 */
public final class KeyUtil {

	/** True for the digit keys and for '*' and '#'. */
	public static boolean isNumberKey(int keyCode) {
		// Character codes: 48 to 57 are '0' to '9', 42 is '*' and 35 is '#'.
		return keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35;
	}
}
