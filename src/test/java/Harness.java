import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the real MIDlet headless in this JVM (one per test class, surefire forks each class) and
 * serves pages from an in-process HTTP server that records what it receives.
 */
public final class Harness {

	/** Path to {content type, body}; a null entry answers 404. */
	public static final Hashtable pages = new Hashtable();
	/** "METHOD path?query body cookie" for every request, in order. */
	public static final Vector requests = new Vector();
	private static HttpServer server;

	/** Starts the MIDlet with the given MIDlet properties ("Name: value" lines) and waits for the home screen. */
	public static synchronized void start(String... properties) throws Exception {
		// Only the first call starts the MIDlet; the properties of later calls are ignored.
		if (WebClient.homeScreen != null)
			return;
		File jad = File.createTempFile("webclient", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-1: WebClient,,WebClient\nMIDlet-Name: WebClient\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
			for (String p : properties)
				w.write(p + "\n");
		}
		final String[] args = { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "--impl",
				"org.microemu.cldc.file.FileSystem", "WebClient" };
		Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
		// A daemon thread, so the emulator does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// The first start can be slow, hence the 30 second limit.
		waitFor(() -> WebClient.homeScreen != null && WebClient.homeScreen.getListWindow() != null, 30000);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails the test after the timeout. */
	public static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	/** The base URL of the test server, started on first use. */
	public static synchronized String server() throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				byte[] body;
				try (InputStream in = ex.getRequestBody()) {
					// The body is read before answering and recorded as UTF-8.
					body = in.readAllBytes();
				}
				String query = ex.getRequestURI().getRawQuery();
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				// The record ends with a space when no cookie was sent.
				requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
						+ (query == null ? "" : "?" + query) + " " + new String(body, "UTF-8") + " "
						+ (cookie == null ? "" : cookie));
				// Pages are looked up by path only; the query does not select a page.
				String[] page = (String[]) pages.get(ex.getRequestURI().getPath());
				if (page == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				// Extra headers come in pairs from index 2; an odd last value is ignored.
				for (int i = 2; i + 1 < page.length; i += 2)
					ex.getResponseHeaders().add(page[i], page[i + 1]);
				reply(ex, page[0], page[1].getBytes("UTF-8"));
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange ex, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Sends a fixed length, so the body must be exactly out.
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Serves a page: content type, body, then header name/value pairs. */
	public static void serve(String path, String... page) {
		pages.put(path, page);
	}

	/** Starts the MIDlet and waits until the home Screen is showing a page; returns it. */
	public static Screen startHome() throws Exception {
		start();
		Screen s = WebClient.homeScreen;
		waitFor(() -> WebClient.instance.display.getCurrent() == s && s.getListWindow() != null
				&& s.getListWindow().getPage() != null, 10000);
		return s;
	}

	/** The last request recorded that starts with prefix, or null. */
	public static String lastRequest(String prefix) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (((String) requests.elementAt(i)).startsWith(prefix))
				return (String) requests.elementAt(i);
		return null;
	}

	/** Waits until more than count requests are recorded and returns the last one. */
	public static String nextRequest(int count) throws Exception {
		// Returns the last request, not the one after count, when several arrive together.
		waitFor(() -> requests.size() > count, 5000);
		return (String) requests.lastElement();
	}

	/** Waits for a request that starts with prefix and returns the last such. */
	public static String request(String prefix) throws Exception {
		waitFor(() -> lastRequest(prefix) != null, 10000);
		return lastRequest(prefix);
	}

	/** All text of a page, one line a text part. */
	public static String text(BrowserContext p) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; p.textParts != null && i < p.textParts.size(); i++)
			b.append((char[]) p.textParts.elementAt(i)).append('\n');
		return b.toString();
	}

	/** The current tab of the home screen. */
	public static ListWindow window() {
		return WebClient.homeScreen.getListWindow();
	}

	/** Waits until the current tab shows a finished page other than before (at url, unless null). */
	public static BrowserContext waitPage(String url, BrowserContext before) throws Exception {
		waitFor(() -> {
			BrowserContext p = window().getPage();
			// A finished page alone is not enough: no download may still be running.
			return p != before && p != null && (url == null || url.equals(p.url)) && (p.doneFlags & 1) != 0
					&& !DownloadThread.isActive();
		}, 10000);
		return window().getPage();
	}

	/** Opens path of the test server in the current tab and waits for the finished page. */
	public static BrowserContext open(String path) throws Exception {
		BrowserContext before = window().getPage();
		String url = server() + path;
		WebClient.homeScreen.openUrl(url, null, 0);
		return waitPage(url, before);
	}

	/** The index of the nth item (from 0) of the type and subtype; fails when there is none. */
	public static int item(BrowserContext p, int type, int sub, int nth) {
		for (int i = 0; i < p.itemTotal; i++)
			if (p.itemTypes[i] == type && p.itemSubtypes[i] == sub && nth-- == 0)
				return i;
		throw new AssertionError("no item " + type + "/" + sub + " in " + text(p));
	}

	/** Focuses the item and presses Select on it. */
	public static void fire(BrowserContext p, int item) {
		p.selected = (short) item;
		window().dispatchKey(8);
	}

	/** Selects the first text input of the page, types text into its editor and presses Ok. */
	public static void enter(BrowserContext p, String text) {
		fire(p, item(p, 12, 0, 0));
		TextBox t = (TextBox) window().editor;
		t.setString(text);
		window().commandAction(window().okCommand, t);
	}

	/** Stores entries "id parent flags title url" (flags 4 bookmark, 5 folder). */
	public static void bookmarks(String... specs) throws Exception {
		Vector v = new Vector();
		for (String spec : specs) {
			String[] f = spec.split(" ");
			MenuItem m = new MenuItem();
			m.id = Short.parseShort(f[0]);
			m.parentId = Short.parseShort(f[1]);
			m.flags = Byte.parseByte(f[2]);
			m.title = f[3];
			// Paths get the server base, and an entry without one has an empty value, as folders
			// do.
			m.value = f.length > 4 ? server() + f[4] : "";
			v.addElement(m);
		}
		BookmarkScreen.persistEntries(v, v.size());
	}

	/** Starts a second server that answers /dot.png with a 1x1 PNG; the caller stops it. */
	public static HttpServer pngServer() throws Exception {
		byte[] png = java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/dot.png", ex -> reply(ex, "image/png", png));
		images.start();
		return images;
	}
}
