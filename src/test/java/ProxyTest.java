/*
 * Starts CompressionProxy on a free port and tells the MIDlet about it through Harness.start, so
 * the MIDlet asks the proxy for each local page. Root requests go to a wrapper handler, which
 * records every request URI in proxied and, when answer is set, sends that answer once in place of
 * the proxy's own. The tests then check the text, links, images, form values, bookmarks, cookies
 * and the back-navigation cache on the pages that arrive. Two tests set or restore the shared
 * RmsStore.imageQuality.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Compressed-transfer mode: the real MIDlet asks the proxy stand-in (in-process) for local pages. */
public class ProxyTest {

	static String base;
	/** The requests the proxy got. */
	static final Vector proxied = new Vector();
	/** An answer the proxy gives once instead of its own; the address it listens on. */
	static volatile byte[] answer;
	static String proxyUrl;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", Files.createTempDirectory("proxytest").toString());
		HttpServer proxy = CompressionProxy.start(0);
		// Replaces the proxy's own root handler with the recording wrapper; the wrapper still
		// passes to CompressionProxy.handle whenever no answer is waiting.
		proxy.removeContext("/");
		proxy.createContext("/", ex -> {
			proxied.addElement(ex.getRequestURI().toString());
			// The answer is read and cleared before use, so it serves only the next request. The
			// field is volatile because the test thread writes it and the server thread reads it.
			byte[] out = answer;
			answer = null;
			if (out == null) {
				CompressionProxy.handle(ex);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/x-compressed-page");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		// The address a page URL is appended to, URL-encoded, to ask the proxy directly.
		proxyUrl = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/?url=";
		Harness.start("Compression-Proxy: 127.0.0.1:" + proxy.getAddress().getPort());
		base = Harness.server();
	}

	@Test
	public void pagesHaveTheirTextLinksImageAndForm() throws Exception {
		HttpServer images = Harness.pngServer();
		String src = "http://127.0.0.1:" + images.getAddress().getPort() + "/dot.png";
		Harness.serve("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card title=\"Deck\"><p>Wml words "
				+ "<a href=\"page.html\">Onward</a></p></card></wml>");
		Harness.serve("/page.html", "text/html", "<html><head><title>Page</title></head><body><p>Html words "
				+ "<a href=\"deck.wml\">Deck link</a></p><img src=\"" + src + "\" alt=\"dot\">"
				+ "<form action=\"/find\"><input name=\"q\" value=\"v\"><input type=\"submit\" value=\"Go\"></form></body></html>");
		BrowserContext deck = Harness.open("/deck.wml");
		assertEquals("Deck", deck.title);
		assertTrue(Harness.text(deck), Harness.text(deck).contains("Wml words") && Harness.text(deck).contains("Onward"));
		// The relative href must come out resolved against the deck's own URL.
		assertEquals(base + "/page.html", Screen.linkUrl(deck, Harness.item(deck, 4, 0, 0)));
		BrowserContext p = Harness.open("/page.html");
		images.stop(0);
		assertEquals("Page", p.title);
		assertTrue(Harness.text(p), Harness.text(p).contains("Html words") && Harness.text(p).contains("Deck link"));
		assertEquals(base + "/deck.wml", Screen.linkUrl(p, Harness.item(p, 4, 0, 0)));
		// The image came as an image message of the answer: its bytes are kept for the painter.
		assertEquals(src, Screen.imageUrl(p, Harness.item(p, 6, 0, 0)));
		assertNotNull(p.imageData.elementAt(p.imageIndex[0]));
		DeckEntry q = (DeckEntry) p.deckEntries.elementAt(p.itemMenus[Harness.item(p, 12, 0, 0)]);
		assertEquals("q", new String(q.key));
		assertEquals("v", q.label);
		Harness.item(p, 12, 4, 0);
		// The proxy must have been asked for page.html with the page URL encoded into its url
		// parameter.
		assertTrue(proxied.lastElement().toString().startsWith("/?url=" + java.net.URLEncoder.encode(base + "/page.html", "UTF-8")));
	}

	@Test
	public void imageAfterALimitedBodyCutBeforeItsCardEndStillComes() throws Exception {
		HttpServer images = Harness.pngServer();
		String src = "http://127.0.0.1:" + images.getAddress().getPort() + "/dot.png";
		Harness.serve("/cut.html", "text/html", "<html><body><p>Cut words</p><img src=\"" + src + "\" alt=\"dot\"></body></html>");
		// The proxy's own answer made a limited one (type 20004) whose body lacks its last byte, the card end tag.
		java.nio.ByteBuffer a = java.nio.ByteBuffer.wrap(new java.net.URL(proxyUrl
				+ java.net.URLEncoder.encode(base + "/cut.html", "UTF-8")).openStream().readAllBytes());
		images.stop(0);
		// head skips the 8 leading bytes, the 2-byte length at offset 8 and the bytes that length
		// counts. The int at head is the length of the block that starts at head + 8.
		int head = 8 + 2 + a.getShort(8), width = a.getInt(head);
		// The int at offset 4 and the one at head both receive the shortened length, and the int
		// at offset 0 becomes 20004.
		a.putInt(0, 20004).putInt(4, width - 1).putInt(head, width - 1);
		byte[] cut = new byte[a.capacity() - 1];
		// Copies everything up to the block's last byte, then the rest shifted down by one. Only
		// the byte at head + 8 + width - 1 is dropped, so the cut array is one byte shorter than
		// a.
		System.arraycopy(a.array(), 0, cut, 0, head + 8 + width - 1);
		System.arraycopy(a.array(), head + 8 + width, cut, head + 8 + width - 1, a.capacity() - head - 8 - width);
		answer = cut;
		BrowserContext p = Harness.open("/cut.html");
		assertTrue(Harness.text(p), Harness.text(p).contains("Cut words"));
		assertNotNull(p.imageData.elementAt(p.imageIndex[0]));
	}

	@Test
	public void imagesOffKeepTheirSizeWithoutTheirBytes() throws Exception {
		HttpServer images = Harness.pngServer();
		Harness.serve("/off.html", "text/html", "<html><body><img src=\"http://127.0.0.1:" + images.getAddress().getPort()
				+ "/dot.png\" alt=\"dot\"></body></html>");
		RmsStore.imageQuality = 0;
		try {
			BrowserContext p = Harness.open("/off.html");
			int i = Harness.item(p, 6, 0, 0);
			// With quality 0 the image item keeps the 1x1 area of the served dot while no image
			// bytes are stored.
			assertEquals(1, p.itemWidth[i] * p.itemHeight[i]);
			assertTrue(p.imageData.isEmpty());
		} finally {
			// Restores 3 even if the check fails, so later tests in the class load images again.
			RmsStore.imageQuality = 3;
			images.stop(0);
		}
	}

	@Test
	public void formSubmitsWithItsValues() throws Exception {
		Harness.serve("/form.html", "text/html", "<html><body><form action=\"/sent\" method=\"post\">"
				+ "<input name=\"who\" value=\"Ann\"><input type=\"checkbox\" name=\"c\" value=\"yes\" checked>"
				+ "<input type=\"submit\" value=\"Send\"></form></body></html>");
		Harness.serve("/sent", "text/html", "<html><body><p>Thanks</p></body></html>");
		BrowserContext p = Harness.open("/form.html");
		Harness.enter(p, "Bob Lee");
		Harness.fire(p, Harness.item(p, 12, 4, 0));
		// The checkbox is checked in the markup, so c=yes is sent without the test touching it.
		assertTrue(Harness.request("POST /sent"), Harness.request("POST /sent").startsWith("POST /sent who=Bob+Lee&c=yes "));
		assertTrue(Harness.text(Harness.waitPage(base + "/sent", p)).contains("Thanks"));
	}

	@Test
	public void favorecAddsTheBookmark() throws Exception {
		Harness.serve("/fav.html", "text/html", "<html><head><meta name=\"favorec\" content=\"Fold||\">"
				+ "<meta name=\"favorec\" content=\"Ex|Fold|http://ex.example/\"></head><body><p>Fav</p></body></html>");
		Harness.open("/fav.html");
		String all = BookmarkScreen.exportBookmarks();
		// Both favorec meta tags, the folder and the entry in it, must turn up in the export.
		assertTrue(all, all.contains("`Fold||`") && all.contains("`Ex|Fold|http://ex.example/`"));
	}

	@Test
	public void synchronizeUploadsAndDownloadsTheBookmarks() throws Exception {
		Harness.bookmarks("1 -1 4 One /One", "2 -1 4 Two /Two");
		// The export before the upload is the value the download has to rebuild exactly.
		String kept = BookmarkScreen.exportBookmarks();
		BrowserContext sync = synchronize();
		Harness.fire(sync, Harness.item(sync, 4, 0, 0)); // Upload
		Harness.waitPage("u:bsu", sync);
		// Called with no entries, it leaves no bookmarks, so everything the assert finds must come
		// back from the download.
		Harness.bookmarks(); // Delete All
		sync = synchronize();
		Harness.fire(sync, Harness.item(sync, 4, 0, 1)); // Download
		Harness.waitPage("u:bsd", sync);
		assertEquals(kept, BookmarkScreen.exportBookmarks());
	}

	/** Bookmarks > Management > Synchronize Bookmarks: the proxy's page with Upload and Download. */
	static BrowserContext synchronize() throws Exception {
		// Kept so the wait ends only when the u:bsc page replaces it.
		BrowserContext before = Harness.window().getPage();
		WebClient.homeScreen.sendAction((byte) 4);
		Harness.window().owner().handleAction((byte) 5, null);
		return Harness.waitPage("u:bsc", before);
	}

	@Test
	public void cookieComesBack() throws Exception {
		Harness.serve("/set.html", "text/html", "<html><body><p>Set</p></body></html>", "Set-Cookie", "sid=p42; Path=/");
		Harness.serve("/get.html", "text/html", "<html><body><p>Get</p></body></html>");
		Harness.open("/set.html");
		Harness.open("/get.html");
		assertTrue(Harness.lastRequest("GET /get.html"), Harness.lastRequest("GET /get.html").endsWith("sid=p42"));
	}

	@Test
	public void backComesFromTheCache() throws Exception {
		Harness.serve("/one.html", "text/html", "<html><head><title>One</title></head><body><p>First page</p></body></html>");
		Harness.serve("/two.html", "text/html", "<html><body><p>Second page</p></body></html>");
		BrowserContext one = Harness.open("/one.html");
		Harness.open("/two.html");
		// Counts the requests the proxy and the origin server have seen before going back; neither
		// count may grow.
		int asked = proxied.size(), fetched = Harness.requests.size();
		WebClient.homeScreen.sendAction((byte) 12);
		BrowserContext back = Harness.window().getPage();
		// Going back must rebuild the page as a new object from the stored copy, not reuse the old
		// one.
		assertNotSame(one, back);
		assertEquals(base + "/one.html", back.url);
		assertEquals("One", back.title);
		assertTrue(Harness.text(back), Harness.text(back).contains("First page"));
		assertEquals(asked, proxied.size());
		assertEquals(fetched, Harness.requests.size());
		// Clear History drops the cache.
		WebClient.homeScreen.sendAction((byte) 39);
		// Action 39 clears history, and after it the stored copy of the page is gone.
		assertNull(RmsStore.loadEntry(base + "/one.html"));
	}
}
