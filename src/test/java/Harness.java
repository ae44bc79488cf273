import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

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
		t.setDaemon(true);
		t.start();
		waitFor(() -> WebClient.homeScreen != null, 30000);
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
					body = in.readAllBytes();
				}
				String query = ex.getRequestURI().getRawQuery();
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
						+ (query == null ? "" : "?" + query) + " " + new String(body, "UTF-8") + " "
						+ (cookie == null ? "" : cookie));
				String[] page = (String[]) pages.get(ex.getRequestURI().getPath());
				if (page == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				for (int i = 2; i + 1 < page.length; i += 2)
					ex.getResponseHeaders().add(page[i], page[i + 1]);
				ex.getResponseHeaders().set("Content-Type", page[0]);
				byte[] out = page[1].getBytes("UTF-8");
				ex.sendResponseHeaders(200, out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves a page: content type, body, then header name/value pairs. */
	public static void serve(String path, String... page) {
		pages.put(path, page);
	}
}
