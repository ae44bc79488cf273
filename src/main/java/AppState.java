/**
 * Process-wide state found at start: the platform, its file API and the download folder.
 */
public final class AppState {

	public static int platformFlags;
	public static String platformName = "";
	/** 0 JSR-75, 1 and 2 vendor APIs, -1 none. */
	public static int fileApi = -1;
	/** The folder, under the first file system root, that downloads are saved in. */
	public static String storageRoot = "";
	public static String imei;
	/** The site bar page. */
	public static final String internalPageUrl = "ext:lp:lp_navi";

	/** True when a visited-pages history was saved. */
	public static boolean hasSavedState() {
		// Reads the saved history from the record store on every call just to test it.
		return RmsStore.loadHistory() != null;
	}
}
