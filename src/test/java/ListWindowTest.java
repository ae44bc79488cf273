/*
 * Runs ListWindow against WML and HTML pages served by Harness, or built by hand with PageBuilder.
 * The tests press numbered keys, edit controls through the window's editor and commands, and then
 * check three things: focus and scroll fields on the BrowserContext, the requests the server
 * logged, or painted pixels. Several tests open a page, fire a control that loads another page,
 * and call goTo to return to the first page before firing the next control.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ListWindow in the running MIDlet: pages loaded from the local server into the current tab, the
 * keys moving the focus, controls edited and forms sent to the server.
 */
public class ListWindowTest {

	/**
	 * Builds one WML card holding, in order, two links, an image, wrapping text, a select, an
	 * input, and a GET and a POST anchor that both send q and s. A non-null far adds 40 filler
	 * lines and a link titled far, placed after the filler so that it starts below the first
	 * screen.
	 */
	static String deck(String far) {
		StringBuffer s = new StringBuffer("<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"Form\"><p>"
				+ "<a href=\"next.wml\">Next</a> <a href=\"other.wml\">Other</a><br/><img src=\"pic.png\" alt=\"Pic\"/>"
				+ "This sentence is long enough to wrap over more than one line of the page.<br/>"
				+ "<select name=\"s\"><option value=\"1\">One</option><option value=\"2\">Two</option></select>"
				+ "<input name=\"q\" value=\"x\"/>"
				+ "<anchor>Get<go href=\"get.wml\"><postfield name=\"q\" value=\"$(q)\"/>"
				+ "<postfield name=\"s\" value=\"$(s)\"/></go></anchor>"
				+ "<anchor>Post<go href=\"post.wml\" method=\"post\"><postfield name=\"q\" value=\"$(q)\"/>"
				+ "<postfield name=\"s\" value=\"$(s)\"/></go></anchor><br/>");
		// The null check sits in the loop condition, so deck(null) gets no filler at all.
		for (int i = 0; far != null && i < 40; i++)
			s.append("line ").append(i).append("<br/>");
		return s.append(far == null ? "" : "<a href=\"far.wml\">" + far + "</a>").append("</p></card></wml>").toString();
	}

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		// ProxyTest treats quality 0 as the setting that leaves images without bytes. It is set
		// here before any page opens and is never reset in this class.
		RmsStore.imageQuality = 0;
		Harness.serve("/form.wml", "text/vnd.wap.wml", deck(null));
		Harness.serve("/long.wml", "text/vnd.wap.wml", deck("Far"));
		Harness.serve("/next.wml", "text/vnd.wap.wml", "<wml><card title=\"Next\"><p>Hi</p></card></wml>");
	}

	@Test
	public void focusMovesInPageOrderAndScrollsALongPage() throws Exception {
		BrowserContext p = Harness.open("/long.wml");
		// Going by the expected order below, far is the third 4/0 item (the Far link) and post is
		// the second 12/4 item (the Post anchor).
		int far = Harness.item(p, 4, 0, 2), post = Harness.item(p, 12, 4, 1);
		assertEquals(0, p.scrollOffset);
		StringBuffer seen = new StringBuffer();
		// The loop sends at most 30 presses of key 6. An item is recorded only when the selection
		// reaches an index above the last one recorded, so a press that leaves the selection in
		// place adds nothing.
		for (int n = 0, last = -1; n < 30 && p.selected != far; n++) {
			Harness.window().dispatchKey(6);
			if (p.selected > last)
				seen.append(p.itemTypes[last = p.selected]).append('/').append(p.itemSubtypes[last]).append(' ');
		}
		assertEquals("4/0 4/0 4/6 12/14 12/0 12/4 12/4 4/0 ", seen.toString());
		assertTrue(p.scrollOffset > 0);
		// Once Far is selected, the page must have scrolled far enough that the link lies entirely
		// inside the view height.
		assertTrue(p.itemY[far] >= p.scrollOffset && p.itemY[far] + p.itemHeight[far] <= p.scrollOffset + Screen.viewHeight);
		// Key 1 walks the selection back. Up to 10 presses must reach Post, and the page must
		// scroll back so that Post's top is visible.
		for (int n = 0; n < 10 && p.selected != post; n++)
			Harness.window().dispatchKey(1);
		assertEquals(post, p.selected);
		assertTrue(p.itemY[post] >= p.scrollOffset);
	}

	@Test
	public void checkboxTogglesAndRadioClearsItsGroup() {
		BrowserContext p = new BrowserContext();
		p.url = "http://h.example/f";
		PageBuilder b = PageBuilder.create(p);
		b.initPageSize(256, 2);
		b.beginForm();
		// The page URL entry comes first in deckEntries, so the three controls added after it sit
		// at indexes 1 to 3.
		int form = b.addDeckEntry(AppUtils.getUtf8Bytes(p.url), null, null, (byte) 0, (byte) 0);
		b.addCheckbox(AppUtils.getUtf8Bytes("c"), AppUtils.getUtf8Bytes("on"), form, false, 2, null, false, false);
		// The two r buttons share group 3, and the c checkbox is alone in group 2. Only a is added
		// with the true flag.
		b.addCheckbox(AppUtils.getUtf8Bytes("r"), AppUtils.getUtf8Bytes("a"), form, true, 3, null, false, false);
		b.addCheckbox(AppUtils.getUtf8Bytes("r"), AppUtils.getUtf8Bytes("b"), form, false, 3, null, false, false);
		b.endForm();
		b.flush();
		ListWindow w = new ListWindow(WebClient.homeScreen);
		w.showItem(p);
		DeckEntry c = (DeckEntry) p.deckEntries.elementAt(1), a = (DeckEntry) p.deckEntries.elementAt(2),
				r = (DeckEntry) p.deckEntries.elementAt(3);
		// Key 6 moves the focus and key 8 acts on it. The first two presses turn c on, and the
		// next press of 8 must turn it off again.
		w.dispatchKey(6);
		w.dispatchKey(8);
		assertTrue(c.checked);
		w.dispatchKey(8);
		assertFalse(c.checked);
		// Two more presses of 6 pass over a to reach b. Checking b must uncheck a, which is in the
		// same group.
		w.dispatchKey(6);
		w.dispatchKey(6);
		w.dispatchKey(8);
		assertTrue(r.checked);
		assertFalse(a.checked);
	}

	@Test
	public void formSendsTheEnteredValuesByGetAndPost() throws Exception {
		BrowserContext p = Harness.open("/form.wml");
		Harness.enter(p, "hello world");
		// Firing the select opens a List editor. Choosing index 1 through SELECT_COMMAND stores
		// the value of the second option, 2.
		Harness.fire(p, Harness.item(p, 12, 14, 0));
		List l = (List) Harness.window().editor;
		l.setSelectedIndex(1, true);
		Harness.window().commandAction(List.SELECT_COMMAND, l);
		Harness.fire(p, Harness.item(p, 12, 4, 0));
		// The space in "hello world" is sent as "+", and both postfields are expanded from the
		// current control values.
		assertEquals("GET /get.wml?q=hello+world&s=2  ", Harness.request("GET /get.wml"));
		Harness.waitPage(null, p);
		// The Get anchor loaded another page, so the window returns to the form page before its
		// Post anchor can be fired.
		Harness.window().goTo(Harness.window().indexOf(p));
		Harness.fire(p, Harness.item(p, 12, 4, 1));
		assertEquals("POST /post.wml q=hello+world&s=2 ", Harness.request("POST /post.wml"));
		Harness.waitPage(null, p);
		Harness.window().goTo(Harness.window().indexOf(p));
		Harness.fire(p, Harness.item(p, 4, 0, 0));
		// The plain link must still load a page after the two form sends; the test waits up to 10
		// s for the Next title.
		Harness.waitFor(() -> "Next".equals(Harness.window().getPage().title), 10000);
	}

	@Test
	public void htmlFormPostsItsControlsAndResetRestoresThem() throws Exception {
		Harness.serve("/h.html", "text/html", "<html><body><form action=\"sub\" method=\"post\">"
				+ "<input name=\"q\" value=\"a\"/><input type=\"checkbox\" name=\"c\" value=\"yes\"/>"
				+ "<input type=\"radio\" name=\"r\" value=\"1\" checked=\"checked\"/><input type=\"radio\" name=\"r\" value=\"2\"/>"
				+ "<input type=\"hidden\" name=\"h\" value=\"x\"/><input type=\"submit\" name=\"go\" value=\"Go\"/>"
				+ "<input type=\"reset\"/><input type=\"button\" name=\"b\" value=\"B\"/></form></body></html>");
		BrowserContext p = Harness.open("/h.html");
		Harness.enter(p, "typed");
		Harness.fire(p, Harness.item(p, 12, 2, 0));
		Harness.fire(p, Harness.item(p, 12, 3, 1));
		Harness.fire(p, Harness.item(p, 12, 4, 0));
		// The expected body includes the hidden field and the submit's own name and value, and it
		// leaves out the reset and the plain button.
		assertEquals("POST /sub q=typed&c=yes&r=2&h=x&go=Go ", Harness.request("POST /sub"));
		Harness.waitPage(null, p);
		Harness.window().goTo(Harness.window().indexOf(p));
		// Fires the reset control. The input's label must go back to "a", and the first radio,
		// checked in the markup, must be checked again.
		Harness.fire(p, Harness.item(p, 12, 5, 0));
		DeckEntry q = (DeckEntry) p.deckEntries.elementAt(p.itemMenus[Harness.item(p, 12, 0, 0)]);
		DeckEntry r1 = (DeckEntry) p.deckEntries.elementAt(p.itemMenus[Harness.item(p, 12, 3, 0)]);
		assertEquals("a", q.label);
		assertTrue(r1.checked);
	}

	@Test
	public void moduleActionAsksFirstAndRunsOnYes() throws Exception {
		java.util.Vector v = new java.util.Vector();
		for (short id = 1; id <= 2; id++) {
			MenuItem m = new MenuItem();
			m.id = id;
			m.flags = 4;
			m.title = "B" + id;
			m.value = "http://b.example/" + id;
			v.addElement(m);
		}
		// Stores two bookmarks, which action 4 then shows as rows of item type -120 in child mode.
		BookmarkScreen.persistEntries(v, 2);
		WebClient.homeScreen.sendAction((byte) 4);
		ListWindow w = Harness.window();
		assertTrue(w.isChildModeNow());
		BrowserContext p = w.getPage();
		assertEquals(-120, p.itemTypes[p.selected]);
		w.layout.handleAction((byte) 12, null);
		// Cancelling the question that action 12 asks must leave both rows in place. Answering
		// with OK must leave one.
		w.commandAction(w.cancelCommand, w.editor);
		assertEquals(2, rows(w.getPage()));
		w.layout.handleAction((byte) 12, null);
		w.commandAction(w.okCommand, w.editor);
		assertEquals(1, rows(w.getPage()));
		// Dismissing ends child mode and drops the layout the module had set.
		w.dismiss();
		assertFalse(w.isChildModeNow());
		assertNull(w.layout);
	}

	/**
	 * Counts the items of type -120, that is, the bookmark rows.
	 */
	static int rows(BrowserContext p) {
		int n = 0;
		for (int i = 0; i < p.itemTotal; i++)
			n += p.itemTypes[i] == -120 ? 1 : 0;
		return n;
	}

	@Test
	public void paintsTheFocusFrameAndTheControlValues() throws Exception {
		BrowserContext p = Harness.open("/form.wml");
		int input = Harness.item(p, 12, 0, 0);
		p.selected = (short) input;
		((DeckEntry) p.deckEntries.elementAt(p.itemMenus[input])).label = "MMMM";
		Image img = Image.createImage(Screen.screenWidth, 300);
		// Pixel rows are offset by 10, so an item is drawn at 10 + itemY - scrollOffset.
		Harness.window().paint(new Painter(img.getGraphics()), 10, 290);
		int[] px = new int[1];
		int x = p.itemX[input] + p.itemWidth[input] / 2, y = 10 + p.itemY[input] - p.scrollOffset;
		// The pixel just above the centre of the selected input must be the focus frame color.
		img.getRGB(px, 0, 1, x, y - 1, 1, 1);
		assertEquals(0x2a6fd6, px[0] & 0xffffff);
		img.getRGB(px, 0, 1, x, y + p.itemHeight[input] / 2, 1, 1);
		assertEquals(0xffffff, px[0] & 0xffffff);
		int ink = 0;
		// Looks for dark pixels, where the channel sum is below 200, from 3 to 19 px into the
		// field at mid height, where the label text starts.
		for (int dx = 3; dx < 20; dx++) {
			img.getRGB(px, 0, 1, p.itemX[input] + dx, y + p.itemHeight[input] / 2, 1, 1);
			ink += (px[0] >> 16 & 0xff) + (px[0] >> 8 & 0xff) + (px[0] & 0xff) < 200 ? 1 : 0;
		}
		assertTrue("value text drawn", ink > 0);
	}
}
