/*
 * Drives the MIDlet through real HTTP against the pages Harness serves, and checks both what the
 * page shows and what the server logged. A temporary user.home is set before Harness starts, so
 * the emulator's files land there and saveFileWritesTheFile can read the saved file back from
 * disk. Most tests load through load(), which hands the URL to the home screen and waits for a
 * page other than the one showing before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** Page loads, forms, timers, errors, images, cookies and downloads against a local server. */
public class NetworkTest {

	/**
	 * The local server's root URL; each path served is appended to it.
	 */
	static String base;
	static File home;

	@BeforeClass
	public static void setUp() throws Exception {
		// MicroEmulator keeps its file system roots (and RMS) under user.home/.microemulator.
		home = Files.createTempDirectory("nettest").toFile();
		System.setProperty("user.home", home.getPath());
		Harness.start();
		base = Harness.server();
	}

	static String wml(String body) {
		return "<?xml version=\"1.0\"?><wml>" + body + "</wml>";
	}

	/** Loads a URL into the current tab the way a link or form does and waits for the page. */
	static BrowserContext load(String url, int method, String[] names, String[] values) throws Exception {
		// The page showing before the load is kept so that waitPage can wait for a different one.
		BrowserContext before = Harness.window().getPage();
		WebClient.homeScreen.load(Harness.window(), url, method, names, values);
		return Harness.waitPage(null, before);
	}

	@Test
	public void loadsWmlPage() throws Exception {
		Harness.serve("/hello.wml", "text/vnd.wap.wml", wml("<card id=\"a\" title=\"Greeting\"><p>Hello there</p></card>"
				+ "<card id=\"b\"><p>Second card</p></card>"));
		BrowserContext page = load(base + "/hello.wml", 0, null, null);
		assertEquals(base + "/hello.wml", page.url);
		assertTrue(Harness.text(page), Harness.text(page).contains("Hello there"));
		// Appending #b must show only card b of the same deck.
		page = load(base + "/hello.wml#b", 0, null, null);
		assertTrue(Harness.text(page),
				Harness.text(page).contains("Second card") && !Harness.text(page).contains("Hello there"));
	}

	@Test
	public void postsFormValues() throws Exception {
		Harness.serve("/form", "text/vnd.wap.wml", wml("<card><p>Thanks</p></card>"));
		// Method 1 posts and method 0 gets. The space becomes "+", & and = are escaped, and é is
		// sent as its two UTF-8 bytes %C3%A9.
		load(base + "/form", 1, new String[] { "name", "note" }, new String[] { "Ann Lee", "a&b=\u00e9" });
		assertTrue(Harness.lastRequest("POST /form").startsWith("POST /form name=Ann+Lee&note=a%26b%3D%C3%A9 "));
		// The new field is appended with & to the query the URL already has.
		load(base + "/form?x=1", 0, new String[] { "q" }, new String[] { "w w" });
		assertTrue(Harness.lastRequest("GET /form").startsWith("GET /form?x=1&q=w+w "));
	}

	@Test
	public void timerMovesOn() throws Exception {
		Harness.serve("/next.wml", "text/vnd.wap.wml", wml("<card><p>Arrived</p></card>"));
		Harness.serve("/wait.wml", "text/vnd.wap.wml",
				wml("<card ontimer=\"next.wml\"><timer value=\"20\"/><p>Wait</p></card>"));
		long start = System.currentTimeMillis();
		BrowserContext page = load(base + "/wait.wml", 0, null, null);
		assertTrue(Harness.text(page).contains("Wait"));
		BrowserContext next = Harness.waitPage(null, page);
		long took = System.currentTimeMillis() - start;
		assertEquals(base + "/next.wml", next.url);
		assertTrue("took " + took, took >= 1900 && took < 6000);
	}

	@Test
	public void errorPageAndRetry() throws Exception {
		// With the path no longer served, the server answers 404.
		Harness.pages.remove("/gone.wml");
		BrowserContext page = load(base + "/gone.wml", 0, null, null);
		assertTrue(Harness.text(page), Harness.text(page).contains("404") && Harness.text(page).contains("Retry"));
		// Retry (ext:refresh) once the page is there.
		Harness.serve("/gone.wml", "text/vnd.wap.wml", wml("<card><p>Back again</p></card>"));
		// Serving the page again first means the retry through ext:refresh finds it this time.
		WebClient.homeScreen.openUrl("ext:refresh", null, 0);
		page = Harness.waitPage(null, page);
		assertTrue(Harness.text(page), Harness.text(page).contains("Back again"));
		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// the next load fails while connecting.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		page = load("http://127.0.0.1:" + closed.getLocalPort() + "/x.wml", 0, null, null);
		assertTrue(Harness.text(page), Harness.text(page).contains("20004") && Harness.text(page).contains("Retry"));
	}

	@Test
	public void imageIsFetched() throws Exception {
		HttpServer images = Harness.pngServer();
		String src = "http://127.0.0.1:" + images.getAddress().getPort() + "/dot.png";
		Harness.serve("/pic.wml", "text/vnd.wap.wml", wml("<card><p>Pic <img src=\"" + src + "\" alt=\"dot\"/></p></card>"));
		BrowserContext page = load(base + "/pic.wml", 0, null, null);
		// The image server is stopped only after the page has loaded, so the image bytes must have
		// been fetched during the load.
		images.stop(0);
		assertEquals(1, page.images.size());
		assertEquals(1, ((javax.microedition.lcdui.Image) page.images.elementAt(0)).getWidth());
	}

	@Test
	public void cookieComesBack() throws Exception {
		Harness.serve("/set.wml", "text/vnd.wap.wml", wml("<card><p>Set</p></card>"), "Set-Cookie", "sid=abc123; Path=/");
		Harness.serve("/get.wml", "text/vnd.wap.wml", wml("<card><p>Get</p></card>"));
		load(base + "/set.wml", 0, null, null);
		load(base + "/get.wml", 0, null, null);
		// The server logged line for the second request must end with the cookie value set by the
		// first.
		assertTrue(Harness.lastRequest("GET /get.wml"), Harness.lastRequest("GET /get.wml").endsWith("sid=abc123"));
	}

	@Test
	public void saveFileWritesTheFile() throws Exception {
		Harness.serve("/notes.txt", "text/plain", "some notes");
		// The space in the given file name is saved as an underscore.
		String saved = DownloadThread.saveFile(base + "/notes.txt", base + "/", null, "my notes.txt");
		assertTrue(saved, saved.startsWith("file:///") && saved.endsWith("/my_notes.txt"));
		File file = new File(home, ".microemulator/filesystem/" + saved.substring(8));
		assertEquals("some notes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
