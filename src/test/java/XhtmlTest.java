/*
 * Loads XHTML and plain HTML through WmlLoader.dispatchRequest(2, 0) with pages placed on the
 * harness server, then checks the built page model. The checks cover the title, text items with
 * their vertical order and link URLs, image fetches, form entries, the values buildParamTable
 * collects, and a meta refresh turned into a timer. load makes a new DownloadThread each time and
 * keeps it in display for the refresh test. item walks the text items up to the page cursor,
 * pairing them with textParts in order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XHTML and HTML pages built by LoadTask (WmlLoader.dispatchRequest(2, 0)) into the page model.
 */
public class XhtmlTest {

	static String base;
	static DownloadThread display;

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		// Pages sit under /dir/ on the harness server, so relative links resolve into that
		// directory and links starting with "/" resolve to the server root.
		base = Harness.server() + "/dir/";
	}

	static BrowserContext load(String body) throws Exception {
		BrowserContext page = new BrowserContext();
		page.url = base + "page";
		ListWindow view = new ListWindow(WebClient.homeScreen);
		display = new DownloadThread(WebClient.homeScreen, view, page.url, 0, null, null, null);
		ByteSource src = new ByteSource(new ByteArrayInputStream(body.getBytes("UTF-8")));
		WmlLoader loader = new WmlLoader(WebClient.homeScreen, view, page, new DataInputStream(src), src);
		loader.display = display;
		loader.dispatchRequest(2, 0);
		return page;
	}

	/** {line top, link URL or null} of the text item showing text, or null. */
	static Object[] item(BrowserContext p, String text) throws Exception {
		int k = 0;
		// textParts are numbered in item order, so k counts every text and linked-text item up to
		// cursor, including those whose text does not match.
		for (int i = 0; i <= p.cursor; i++) {
			boolean linked = p.itemTypes[i] == 4 && p.itemSubtypes[i] == 0;
			if (p.itemTypes[i] != 0 && !linked)
				continue;
			if (!new String((char[]) p.textParts.elementAt(k++)).equals(text))
				continue;
			String url = null;
			if (linked) {
				// The first int of a linked-text record is its link record's offset in indexSink.
				DataInputStream body = new DataInputStream(new ByteArrayInputStream(p.bodySink.data(), p.itemOffsets[i], 4));
				DataInputStream links = new DataInputStream(new ByteArrayInputStream(p.indexSink.data()));
				links.skip(body.readInt());
				assertEquals(4, links.readByte());
				// Skips the seven bytes after tag 4 to reach the short length that precedes the
				// URL bytes.
				links.skip(7);
				byte[] b = new byte[links.readShort()];
				links.readFully(b);
				url = new String(b, "UTF-8");
			}
			// The sign of itemY is dropped, so comparisons use the absolute line top.
			return new Object[] { new Integer(Math.abs(p.itemY[i])), url };
		}
		return null;
	}

	static int y(BrowserContext p, String text) throws Exception {
		Object[] it = item(p, text);
		assertNotNull(text, it);
		return ((Integer) it[0]).intValue();
	}

	@Test
	public void xhtmlPageModel() throws Exception {
		// Set before loading; under this setting the test expects the page's image to be requested
		// from the server.
		RmsStore.imageQuality = 3;
		BrowserContext p = load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"x.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title> Caf&#233;  page </title></head><body>\n"
				+ "<p>Hello <b>bold</b> &amp; <a href=\"next.html\">Next page</a></p>\n"
				+ "<img src=\"pic.png\" alt=\"Pic\"/>\n"
				+ "<form action=\"/submit\" method=\"post\"><p><input type=\"text\" name=\"q\" value=\"abc\"/>"
				+ "<input type=\"password\" name=\"pw\" value=\"s\"/><input type=\"hidden\" name=\"h\" value=\"1\"/>"
				+ "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked=\"checked\"/>"
				+ "<select name=\"s\"><option value=\"a\">A</option><option value=\"b\" selected=\"selected\">B</option></select>"
				+ "<textarea name=\"t\" rows=\"2\">\nline &lt;1&gt;</textarea><input type=\"submit\" value=\"Go\"/></p></form>"
				+ "<script>document.write('no');</script></body></html>");
		// &#233; is decoded and the runs of spaces are collapsed and trimmed, giving "Café page".
		assertEquals("Caf\u00e9 page", p.title);
		assertEquals(base + "next.html", item(p, "Next page")[1]);
		assertNull(item(p, "Hello ")[1]);
		assertNotNull(item(p, "bold"));
		// Script content produces no text item.
		assertNull(item(p, "document.write('no');"));
		assertTrue(p.blobs.contains(base + "pic.png"));
		assertTrue(Harness.requests.toString().contains("GET /dir/pic.png"));

		// The form is entry 0 with tag 3. Its "/submit" action resolves to the server root, and
		// post gives flags[0] the value 1; the HTML form without a method gets 0.
		DeckEntry form = (DeckEntry) p.deckEntries.elementAt(0);
		assertEquals(3, form.tag);
		assertEquals(Harness.server() + "/submit", AppUtils.decodeUtf((byte[]) form.parts.elementAt(0)));
		assertEquals(1, form.flags[0]);
		Hashtable values = AppUtils.buildParamTable(p);
		assertEquals("abc", values.get("q"));
		assertEquals("s", values.get("pw"));
		assertEquals("1", values.get("h"));
		// The checked checkbox reports "check", not its value "yes". The textarea loses its
		// leading newline and has its entities decoded.
		assertEquals("check", values.get("c"));
		assertEquals("b", values.get("s"));
		assertEquals("line <1>", values.get("t"));
		// Every entry after the form points back at it with entryId 0.
		for (int i = 1; i < p.deckEntries.size(); i++)
			assertEquals(0, ((DeckEntry) p.deckEntries.elementAt(i)).entryId);
		DeckEntry submit = (DeckEntry) p.deckEntries.lastElement();
		assertEquals(4, submit.type);
		assertEquals("Go", submit.label);
	}

	@Test
	public void plainHtmlWithUnclosedTags() throws Exception {
		BrowserContext p = load("<HTML><HEAD><TITLE>Old</TITLE></HEAD><BODY>First<P>Para one<BR>line two<P>Para "
				+ "<A HREF='/x?a=1&b=2'>two</A><UL><LI>one<LI>two<OL><LI>in</OL></UL>"
				+ "<FORM ACTION=go><INPUT NAME=n VALUE=v><INPUT TYPE=RADIO NAME=r VALUE=1 CHECKED>"
				+ "<SELECT NAME=s><OPTION>x<OPTION SELECTED>y</SELECT><INPUT TYPE=SUBMIT></FORM></BODY></HTML>");
		assertEquals("Old", p.title);
		// Unclosed <P> and <BR> still start new lines, so each later text has a larger y.
		assertTrue(y(p, "First") < y(p, "Para one"));
		assertTrue(y(p, "Para one") < y(p, "line two"));
		assertTrue(y(p, "line two") < y(p, "Para "));
		assertEquals(Harness.server() + "/x?a=1&b=2", item(p, "two")[1]);
		// List items get a bullet prefix and nested ordered items a number after two non-breaking
		// spaces, each placed below what came before.
		assertTrue(y(p, "\u2022 ") > y(p, "Para "));
		assertTrue(y(p, "\u00a0\u00a01. ") > y(p, "\u2022 "));
		Hashtable values = AppUtils.buildParamTable(p);
		assertEquals("v", values.get("n"));
		// The checked radio gives 1, and the SELECTED option with no value attribute gives its
		// text "y".
		assertEquals("1", values.get("r"));
		assertEquals("y", values.get("s"));
		DeckEntry form = (DeckEntry) p.deckEntries.elementAt(0);
		assertEquals(base + "go", AppUtils.decodeUtf((byte[]) form.parts.elementAt(0)));
		assertEquals(0, form.flags[0]);
	}

	@Test
	public void metaRefreshIsATimer() throws Exception {
		BrowserContext p = load("<html><head><meta http-equiv=\"Refresh\" content=\"3; URL='later.html'\">"
				+ "<meta name=\"set_para\" content=\"upload_href=/up\"></head><body>Wait</body></html>");
		// The refresh content becomes the event "refresh|3;" followed by the resolved URL. The
		// same delay and URL go to display with isTimer set, and the set_para meta fills
		// DownloadThread.uploadHref.
		assertEquals("refresh|3;" + base + "later.html", p.events.elementAt(0));
		assertEquals("3;" + base + "later.html", display.currentUrl);
		assertTrue(display.isTimer);
		assertEquals("upload_href=/up", DownloadThread.uploadHref);
	}
}
