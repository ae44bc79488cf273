import java.util.Vector;

/**
 * Loads a tab's page over HTTP, or, as the image loader, the queued images of a page.
 */
public final class DownloadThread extends Thread {

	public static String uploadHref;
	public Vector queue;
	public int state;
	public int loadedCount;
	public int running = 1;
	public int runState;
	public String encoding;
	public BrowserContext current;
	public String baseHref;
	public String currentUrl;
	public boolean isTimer;
	public boolean isForward;
	public String[] fieldNames;
	public String[] fieldValues;
	public int requestMethod;
	public String pendingText;
	public int resultInfo;

	public DownloadThread(BrowserContext context, PageBuilder builder) {
	}

	public static boolean isActive() {
		return false;
	}

	public static void startDownloads() {
	}

	public final void enqueue(String url) {
	}

	public final void setStatus(String text, int stage) {
	}

	public final void updateProgress(int received, int done, int total, int kind, int extra) {
	}

	public final void resetProgress() {
	}

	public final void addCookie(String name) {
	}
}
