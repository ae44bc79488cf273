import java.util.Vector;

/**
 * Builds an XHTML or HTML page into the page model.
 */
public final class LoadTask {

	public short requestFlags;
	public WmlLoader loader;
	public PageBuilder monitor;
	public String url;
	public DownloadThread response;
	public WmlTokenizer reader = new WmlTokenizer(true);
	public Vector events;
	public DownloadThread fetcher;
	public int resultInfo = -1;

	public LoadTask(Screen screen, DownloadThread display, BrowserContext page, ListWindow view, PageBuilder renderer) {
		this.monitor = renderer;
		this.response = display;
	}

	public final void complete() {
	}

	public final void dispose() {
	}
}
