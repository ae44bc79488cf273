/*
 * Parses WML decks the way a page load does and checks the page model that results. load attaches
 * a new BrowserContext to a DownloadThread and a ListWindow, streams the bytes through ByteSource
 * into WmlLoader, and runs dispatchRequest(1, 0). The helpers then read the model directly: item
 * records in bodySink at itemOffsets, link records in indexSink, textParts and fonts by index, and
 * deckEntries by their decoded key. The last DownloadThread is kept in the static display so tests
 * can check the redirect URL and the timer or forward flag set during the load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WML decks parsed the way a page load does it (WmlLoader.dispatchRequest(1, 0) on WmlParser,
 * WmlTokenizer and PageBuilder) give a page model that holds what the deck says.
 */
public class WmlTest {

	static final String DECK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
			+ "<wml><template><do type=\"prev\" label=\"Back\"><prev/></do></template>\n"
			+ "<card id=\"first\" title=\"One &amp; all\" ontimer=\"next.wml\"><timer value=\"25\"/>\n"
			+ "<p>Hello <b>bold</b> <em>it</em><br/><a href=\"a.wml\">Link A</a>\n"
			+ "<anchor>Send<go href=\"form.wml\" method=\"post\" accept-charset=\"ISO-8859-1\" sendreferer=\"true\">"
			+ "<postfield name=\"n\" value=\"$(user)\"/><setvar name=\"v\" value=\"1\"/></go></anchor>\n"
			+ "<img src=\"pic.png\" alt=\"Pic\"/>\n"
			+ "<select name=\"s\" value=\"2\" iname=\"ix\" ivalue=\"2\"><option value=\"1\">One</option>"
			+ "<option value=\"2\" onpick=\"p.wml\">Two</option></select>\n"
			+ "<select name=\"m\" multiple=\"true\" value=\"b\"><option value=\"a\">A</option><option value=\"b\">B</option></select>\n"
			+ "<input name=\"user\" value=\"bob\" maxlength=\"10\" format=\"NNN\"/><input name=\"pw\" type=\"password\"/>\n"
			+ "Name: $(user) $(user:e) $(ix)</p></card>\n"
			+ "<card id=\"second\" title=\"Two\"><onevent type=\"onenterforward\"><go href=\"fw.wml\"/></onevent>"
			+ "<p>Second card</p></card></wml>";

	/**
	 * Replaced by every load; tests read its currentUrl and flags, so they must call load first.
	 */
	static DownloadThread display;

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		// Set once for the class; the image test's placeholder width and height are expected under
		// this setting.
		RmsStore.imageQuality = 0;
	}

	static BrowserContext load(String url, String wml) throws Exception {
		return load(url, new ByteArrayInputStream(wml.getBytes("UTF-8")));
	}

	static BrowserContext load(String url, InputStream in) throws Exception {
		BrowserContext page = new BrowserContext();
		page.url = url;
		display = new DownloadThread(page, null);
		display.current = page;
		display.currentUrl = url;
		// The text after '#' becomes baseHref: "deck.wml#second" gives "second" and picks that
		// card, while a URL without '#' gives null.
		display.baseHref = url.indexOf('#') < 0 ? null : url.substring(url.indexOf('#') + 1);
		ListWindow view = new ListWindow(WebClient.homeScreen);
		view.showItem(page);
		ByteSource src = new ByteSource(in);
		WmlLoader loader = new WmlLoader(WebClient.homeScreen, view, page, new DataInputStream(src), src);
		loader.display = display;
		loader.dispatchRequest(1, 0);
		return page;
	}

	static DataInputStream body(BrowserContext p, int item) {
		byte[] b = p.bodySink.toByteArray();
		// Reads start at the item's offset in the shared body buffer, and ByteArrayInputStream
		// caps the count at the buffer's end.
		return new DataInputStream(new ByteArrayInputStream(b, p.itemOffsets[item], b.length));
	}

	/** The text items in order: text, or "text->link url" for linked text. */
	static Vector texts(BrowserContext p) throws Exception {
		Vector v = new Vector();
		for (int i = 0; i < p.itemTotal; i++) {
			int t = p.itemTypes[i];
			// Keeps type 0 and type 4 with subtype 0, the plain and linked text items; every other
			// item is skipped.
			if (t != 0 && !(t == 4 && p.itemSubtypes[i] == 0))
				continue;
			DataInputStream d = body(p, i);
			// A linked-text record starts with an int offset into indexSink, so it is read first;
			// plain text has no such int.
			int link = t == 4 ? d.readInt() : -1;
			// Twelve bytes come before the textParts index; the font helper reads the font index
			// from byte 8 of those twelve.
			d.skipBytes(12);
			String s = new String((char[]) p.textParts.elementAt(d.readInt()));
			v.addElement(link == -1 ? s : s + "->" + linkUrl(p, link));
		}
		return v;
	}

	/** The URL of the link record at offset in indexSink (byte 4, id, 2 booleans, type, url, extra). */
	static String linkUrl(BrowserContext p, int offset) throws Exception {
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(p.indexSink.toByteArray()));
		d.skipBytes(offset);
		assertEquals(4, d.readByte());
		// After tag byte 4 come seven skipped bytes, namely the int id, two booleans and the type
		// byte. The URL follows them as a byte array.
		d.skipBytes(7);
		return new String(AppUtils.readByteArray(d), "UTF-8");
	}

	static Font font(BrowserContext p, String text) throws Exception {
		for (int i = 0; i < p.itemTotal; i++) {
			DataInputStream d = body(p, i);
			// The font and text indexes are read for every item, but only a type 0 item whose text
			// matches returns its font.
			d.skipBytes(8);
			int f = d.readInt();
			if (p.itemTypes[i] == 0 && text.equals(new String((char[]) p.textParts.elementAt(d.readInt()))))
				return (Font) p.fonts.elementAt(f);
		}
		return null;
	}

	static DeckEntry entry(BrowserContext p, String key) throws Exception {
		for (int i = 0; i < p.deckEntries.size(); i++) {
			DeckEntry e = (DeckEntry) p.deckEntries.elementAt(i);
			// Keys are stored as UTF-8 bytes and decoded before comparing, and the first entry
			// with a matching key is returned.
			if (key.equals(AppUtils.decodeUtf(e.key)))
				return e;
		}
		return null;
	}

	static String part(BrowserContext p, int task, int i) throws Exception {
		// Returns part i of the task at index task; the go test reads the URL from part 0 and the
		// accept-charset from part 2.
		return AppUtils.decodeUtf((byte[]) ((DeckEntry) p.deckEntries.elementAt(task)).parts.elementAt(i));
	}

	@Test
	public void firstCardTextStylesAndLinks() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		assertEquals("One & all", p.title);
		// The <b> and <em> words become their own items so each can carry its own font, and a.wml
		// resolves against the deck's directory.
		assertEquals("[Hello, bold, it, Link A->http://x/d/a.wml]", texts(p).subList(0, 4).toString());
		assertEquals(Font.STYLE_PLAIN, font(p, "Hello").getStyle());
		assertEquals(Font.STYLE_BOLD, font(p, "bold").getStyle());
		assertEquals(Font.STYLE_ITALIC, font(p, "it").getStyle());
	}

	@Test
	public void variablesAreSubstitutedInText() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		// $(user) and $(user:e) both take the user input's value, and $(ix) takes the select's
		// index value 2.
		assertEquals("Name: bob bob 2", texts(p).lastElement());
	}

	@Test
	public void imageIsResolvedWithAltAndPlaceholderSize() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		assertEquals("[http://x/d/pic.png]", p.blobs.toString());
		// itemIndex[0] gives the first image's item. Its record holds an indexSink offset whose
		// URL is "img", an int 0, and then the alt text.
		int item = p.itemIndex[0];
		DataInputStream d = body(p, item);
		assertEquals("img", linkUrl(p, d.readInt()));
		assertEquals(0, d.readInt());
		assertEquals("Pic", new String(AppUtils.readByteArray(d), "UTF-8"));
		Font f = WebClient.homeScreen.font;
		// With no image shown, the placeholder is the alt text's width in the screen font plus 4,
		// and one font line high.
		assertEquals(f.stringWidth("Pic") + 4, p.itemWidth[item]);
		assertEquals(f.getHeight(), p.itemHeight[item]);
	}

	@Test
	public void selectsHoldOptionsSelectionAndOnpick() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		DeckEntry s = entry(p, "s");
		// Select s is type 14, and value "2" matches the second option, so values holds the index
		// 1.
		assertEquals(14, s.type);
		assertEquals(0, s.flags[0]);
		assertArrayEquals(new byte[] { 1 }, s.values);
		// Each option is an array of label, value bytes and the onpick URL resolved against the
		// deck.
		Object[] two = (Object[]) s.options.elementAt(1);
		assertEquals("Two", two[0]);
		assertEquals("2", AppUtils.decodeUtf((byte[]) two[1]));
		assertEquals("http://x/d/p.wml", two[2]);
		DeckEntry m = entry(p, "m");
		// The multiple select holds one byte per option: 0 for A and 1 for the chosen B.
		assertEquals(1, m.flags[0]);
		assertArrayEquals(new byte[] { 0, 1 }, m.values);
	}

	@Test
	public void selectWithoutAMatchingOptionStartsAtItsFirst() throws Exception {
		BrowserContext p = load("http://x/d/two.wml", "<wml><card><p><select name=\"a\" value=\"2\"><option value=\"1\">One</option>"
				+ "<option value=\"2\">Two</option></select><select name=\"b\" value=\"9\"><option value=\"1\">Only</option></select></p></card></wml>");
		// Value 9 matches no option of b, so its selection falls back to index 0.
		assertArrayEquals(new byte[] { 0 }, entry(p, "b").values);
	}

	@Test
	public void textInputsHoldValueTypeMaxlengthAndFormat() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		DeckEntry u = entry(p, "user");
		assertEquals(0, u.type);
		assertEquals("bob", u.label);
		// maxlength is kept big-endian in flags[2] and flags[3], so 10 is stored as 0 and 10. The
		// input with no maxlength reads back 8192, and format "NNN" gives flags[7] the value 2.
		assertEquals(10, (u.flags[2] & 255) << 8 | u.flags[3] & 255);
		assertEquals(2, u.flags[7]);
		DeckEntry pw = entry(p, "pw");
		assertEquals(1, pw.type);
		assertEquals(8192, (pw.flags[2] & 255) << 8 | pw.flags[3] & 255);
	}

	@Test
	public void goWithPostfieldsAndSetvarUnderAnchor() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		DeckEntry a = entry(p, "wml:anchor");
		assertEquals("Send", a.label);
		// The anchor's entryId is the index of its go task in deckEntries.
		DeckEntry go = (DeckEntry) p.deckEntries.elementAt(a.entryId);
		assertEquals("http://x/d/form.wml", part(p, a.entryId, 0));
		assertEquals("ISO-8859-1", part(p, a.entryId, 2));
		// This go uses post and sendreferer, and the test expects 1 in both flags[0] and flags[2].
		assertEquals(1, go.flags[0]);
		assertEquals(1, go.flags[2]);
		assertEquals("1", go.variables.get("v"));
		// The postfield is an entry of type 7 keyed by its name and tied to the go through
		// entryId; its value stays unsubstituted as "$(user)".
		DeckEntry n = entry(p, "n");
		assertEquals(7, n.type);
		assertEquals(a.entryId, n.entryId);
		assertEquals("$(user)", n.label);
	}

	@Test
	public void templateDoGoesBack() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		// The template's do with <prev/> becomes a task whose URL part is ext:back.
		DeckEntry d = entry(p, "wml:do");
		assertEquals("Back", d.label);
		assertEquals("ext:back", part(p, d.entryId, 0));
	}

	@Test
	public void timerRedirectsAfterItsDelayInSeconds() throws Exception {
		BrowserContext p = load("http://x/d/deck.wml", DECK);
		// ontimer is the first card's only event, and its task resolves next.wml against the deck.
		assertEquals(1, p.events.size());
		WmlEvent e = (WmlEvent) p.events.elementAt(0);
		assertEquals("ontimer", e.type);
		assertEquals("http://x/d/next.wml", part(p, e.entryIndex, 0));
		// A WML timer counts tenths of a second, so value 25 becomes "2;" before the target, which
		// is 25 divided by 10 in integer arithmetic.
		assertEquals("2;http://x/d/next.wml", display.currentUrl);
		assertTrue(display.isTimer);
	}

	@Test
	public void fragmentPicksTheSecondCard() throws Exception {
		// "#second" renders only the second card, and its onenterforward go sets the forward URL
		// on display.
		BrowserContext p = load("http://x/d/deck.wml#second", DECK);
		assertEquals("Two", p.title);
		assertEquals("[Second card]", texts(p).toString());
		assertEquals("http://x/d/fw.wml", display.currentUrl);
		assertTrue(display.isForward);
	}

	@Test
	public void unknownEncodingShowsTheErrorCard() throws Exception {
		BrowserContext p = load("http://x/d/bad.wml",
				"<?xml version=\"1.0\" encoding=\"X-NONE\"?><wml><card><p>hidden</p></card></wml>");
		// An unknown encoding replaces the deck with an error card titled pageErrorTexts[10]. The
		// card names the encoding and leaves out the deck's own text.
		assertEquals(WebClient.pageErrorTexts[10].trim(), p.title);
		assertTrue(texts(p).contains("Unsupported encoding: X-NONE"));
		assertFalse(texts(p).contains("hidden"));
	}

	@Test
	public void errorPageHoldsItsLinksAndSearchField() throws Exception {
		// buildErrorPage returns WML that load parses like any deck, and the search text comes
		// back unescaped as the field's value.
		BrowserContext p = load("http://x/gone", WmlParser.buildErrorPage(404, null, "a<b"));
		Vector t = texts(p);
		assertTrue(t.contains("404"));
		assertTrue(t.contains(WebClient.pageErrorTexts[3].trim()));
		assertTrue(t.contains(WebClient.pageErrorTexts[6].trim() + "->ext:back"));
		assertTrue(t.contains(WebClient.pageErrorTexts[7] + "->ext:refresh"));
		assertTrue(t.contains(WebClient.pageErrorTexts[8] + "->ext:startpage"));
		// The search input has the long generated key shown here. An entry keyed q holds $(...) of
		// that key, and the anchor labelled pageErrorTexts[9] points at the search URL.
		DeckEntry q = entry(p, "q121627710611069");
		assertEquals("a<b", q.label);
		DeckEntry a = entry(p, "wml:anchor");
		assertEquals(WebClient.pageErrorTexts[9], a.label);
		assertEquals("http://search.example/s?e=g", part(p, a.entryId, 0));
		assertEquals("$(q121627710611069)", entry(p, "q").label);
	}
}
