import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** Compressed-transfer mode: the real MIDlet asks the proxy stand-in (in-process) for local pages. */
public class ProxyTest {

	static String base;
	/** The requests the proxy got. */
	static final Vector proxied = new Vector();

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", Files.createTempDirectory("proxytest").toString());
		HttpServer proxy = CompressionProxy.start(0);
		proxy.removeContext("/");
		proxy.createContext("/", ex -> {
			proxied.addElement(ex.getRequestURI().toString());
			CompressionProxy.handle(ex);
		});
		Harness.start("Compression-Proxy: 127.0.0.1:" + proxy.getAddress().getPort());
		base = Harness.server();
	}

	static ListWindow window() {
		return WebClient.homeScreen.getListWindow();
	}

	/** Waits until the tab shows a finished page for url other than before. */
	static BrowserContext waitPage(final String url, final BrowserContext before) throws Exception {
		Harness.waitFor(() -> {
			BrowserContext p = window().getResolvedItem();
			return p != before && p != null && url.equals(p.url) && (p.doneFlags & 1) != 0 && !DownloadThread.isActive();
		}, 10000);
		return window().getResolvedItem();
	}

	static BrowserContext open(String path) throws Exception {
		BrowserContext before = window().getResolvedItem();
		WebClient.homeScreen.openUrl(base + path, null, 0);
		return waitPage(base + path, before);
	}

	static String text(BrowserContext p) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; p.textParts != null && i < p.textParts.size(); i++)
			b.append((char[]) p.textParts.elementAt(i)).append('|');
		return b.toString();
	}

	static int item(BrowserContext p, int type, int sub) {
		for (int i = 0; i < p.itemTotal; i++)
			if (p.itemTypes[i] == type && p.itemSubtypes[i] == sub)
				return i;
		throw new AssertionError("no item " + type + "/" + sub + " in " + text(p));
	}

	static void fire(BrowserContext p, int item) {
		p.selected = (short) item;
		window().dispatchKey(8);
	}

	static String request(String prefix) throws Exception {
		Harness.waitFor(() -> find(prefix) != null, 10000);
		return find(prefix);
	}

	static String find(String prefix) {
		for (int i = Harness.requests.size() - 1; i >= 0; i--)
			if (((String) Harness.requests.elementAt(i)).startsWith(prefix))
				return (String) Harness.requests.elementAt(i);
		return null;
	}

	@Test
	public void pagesHaveTheirTextLinksImageAndForm() throws Exception {
		byte[] png = java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/dot.png", ex -> {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		images.start();
		String src = "http://127.0.0.1:" + images.getAddress().getPort() + "/dot.png";
		Harness.serve("/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card title=\"Deck\"><p>Wml words "
				+ "<a href=\"page.html\">Onward</a></p></card></wml>");
		Harness.serve("/page.html", "text/html", "<html><head><title>Page</title></head><body><p>Html words "
				+ "<a href=\"deck.wml\">Deck link</a></p><img src=\"" + src + "\" alt=\"dot\">"
				+ "<form action=\"/find\"><input name=\"q\" value=\"v\"><input type=\"submit\" value=\"Go\"></form></body></html>");
		BrowserContext deck = open("/deck.wml");
		assertEquals("Deck", deck.title);
		assertTrue(text(deck), text(deck).contains("Wml words") && text(deck).contains("Onward"));
		assertEquals(base + "/page.html", Screen.linkUrl(deck, item(deck, 4, 0)));
		BrowserContext p = open("/page.html");
		images.stop(0);
		assertEquals("Page", p.title);
		assertTrue(text(p), text(p).contains("Html words") && text(p).contains("Deck link"));
		assertEquals(base + "/deck.wml", Screen.linkUrl(p, item(p, 4, 0)));
		// The image came as an image message of the answer: its bytes are kept for the painter.
		assertEquals(src, Screen.imageUrl(p, item(p, 6, 0)));
		assertNotNull(p.imageData.elementAt(p.imageIndex[0]));
		DeckEntry q = (DeckEntry) p.deckEntries.elementAt(p.itemMenus[item(p, 12, 0)]);
		assertEquals("q", new String(q.key));
		assertEquals("v", q.label);
		item(p, 12, 4);
		assertTrue(proxied.lastElement().toString().startsWith("/?url=" + java.net.URLEncoder.encode(base + "/page.html", "UTF-8")));
	}

	@Test
	public void formSubmitsWithItsValues() throws Exception {
		Harness.serve("/form.html", "text/html", "<html><body><form action=\"/sent\" method=\"post\">"
				+ "<input name=\"who\" value=\"Ann\"><input type=\"checkbox\" name=\"c\" value=\"yes\" checked>"
				+ "<input type=\"submit\" value=\"Send\"></form></body></html>");
		Harness.serve("/sent", "text/html", "<html><body><p>Thanks</p></body></html>");
		BrowserContext p = open("/form.html");
		fire(p, item(p, 12, 0));
		TextBox t = (TextBox) window().editor;
		t.setString("Bob Lee");
		window().commandAction(window().okCommand, t);
		fire(p, item(p, 12, 4));
		assertTrue(request("POST /sent"), request("POST /sent").startsWith("POST /sent who=Bob+Lee&c=yes "));
		assertTrue(text(waitPage(base + "/sent", p)).contains("Thanks"));
	}

	@Test
	public void favorecAddsTheBookmark() throws Exception {
		Harness.serve("/fav.html", "text/html", "<html><head><meta name=\"favorec\" content=\"Fold||\">"
				+ "<meta name=\"favorec\" content=\"Ex|Fold|http://ex.example/\"></head><body><p>Fav</p></body></html>");
		open("/fav.html");
		String all = BookmarkScreen.exportBookmarks();
		assertTrue(all, all.contains("`Fold||`") && all.contains("`Ex|Fold|http://ex.example/`"));
	}

	@Test
	public void cookieComesBack() throws Exception {
		Harness.serve("/set.html", "text/html", "<html><body><p>Set</p></body></html>", "Set-Cookie", "sid=p42; Path=/");
		Harness.serve("/get.html", "text/html", "<html><body><p>Get</p></body></html>");
		open("/set.html");
		open("/get.html");
		assertTrue(find("GET /get.html"), find("GET /get.html").endsWith("sid=p42"));
	}

	@Test
	public void backComesFromTheCache() throws Exception {
		Harness.serve("/one.html", "text/html", "<html><head><title>One</title></head><body><p>First page</p></body></html>");
		Harness.serve("/two.html", "text/html", "<html><body><p>Second page</p></body></html>");
		BrowserContext one = open("/one.html");
		open("/two.html");
		int asked = proxied.size(), fetched = Harness.requests.size();
		WebClient.homeScreen.sendAction((byte) 12);
		BrowserContext back = window().getResolvedItem();
		assertNotSame(one, back);
		assertEquals(base + "/one.html", back.url);
		assertEquals("One", back.title);
		assertTrue(text(back), text(back).contains("First page"));
		assertEquals(asked, proxied.size());
		assertEquals(fetched, Harness.requests.size());
		// Clear History drops the cache.
		WebClient.homeScreen.sendAction((byte) 39);
		assertNull(RmsStore.loadEntry(base + "/one.html"));
	}
}
