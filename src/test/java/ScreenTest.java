/*
 * Drives the home Screen of the running MIDlet by calling sendAction with action numbers,
 * keyPressed with key codes and pointerPressed with coordinates, then reads the current tab's
 * page, Screen.history, RmsStore and the display. Pages are either loaded from Harness's server or
 * built with webPage and shown directly. Tests that change the canvas size, the stored font or
 * theme, or the current Displayable put them back before they end, because all tests share the
 * single screen set up once in start.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The home screen through the real MIDlet: start page, menus, tabs, settings, history, page info
 * and shortcut keys.
 */
public class ScreenTest {

	static Screen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Harness.startHome();
	}

	/**
	 * The page of the tab that is current now, so it reflects every tab switch.
	 */
	static BrowserContext page() {
		return screen.getListWindow().getPage();
	}

	/** A finished page as a page load leaves it. */
	static BrowserContext webPage(String url, String title) {
		BrowserContext p = new BrowserContext();
		p.url = url;
		PageBuilder b = PageBuilder.create(p);
		b.initPageSize(256, 1);
		b.beginForm();
		b.setTitle(title);
		b.addText("text of " + title);
		b.endForm();
		b.flush();
		return p;
	}

	/**
	 * Paints once so the window can take the page in, then waits up to 5 s for it to become
	 * current.
	 */
	static void show(BrowserContext p) throws Exception {
		screen.getListWindow().showItem(p);
		paint();
		Harness.waitFor(() -> page() == p, 5000);
	}

	/**
	 * Collects the key of each deck entry that has one; entries without a key are skipped.
	 */
	static Vector keys(BrowserContext p) {
		Vector v = new Vector();
		for (int i = 0; i < p.deckEntries.size(); i++) {
			DeckEntry e = (DeckEntry) p.deckEntries.elementAt(i);
			if (e.key != null)
				v.addElement(new String(e.key));
		}
		return v;
	}

	@Test
	public void pagesLoadIntoTheTabAndBackAndForwardWalkThem() throws Exception {
		String wml = "text/vnd.wap.wml";
		Harness.serve("/a.wml", wml, "<?xml version=\"1.0\"?><wml><card title=\"A\"><p>a</p></card></wml>");
		Harness.serve("/b.wml", wml, "<?xml version=\"1.0\"?><wml><card title=\"B\"><p>b</p></card></wml>");
		String base = Harness.server();
		screen.openUrl(base + "/a.wml", null, 0);
		Harness.waitFor(() -> "A".equals(page().title), 10000);
		screen.openUrl(base + "/b.wml", null, 0);
		Harness.waitFor(() -> "B".equals(page().title), 10000);
		// Action 12 goes back to A, and action 11 goes forward to B again.
		screen.sendAction((byte) 12);
		assertEquals("A", page().title);
		screen.sendAction((byte) 11);
		assertEquals("B", page().title);
		paint();
		// The history entry for B is waited for after a paint, not checked straight away.
		Harness.waitFor(() -> (base + "/b.wml").equals(((MenuItem) Screen.history.lastElement()).value), 5000);
	}

	@Test
	public void startPageShowsItsParts() {
		// Action 1 opens the start page.
		screen.sendAction((byte) 1);
		BrowserContext p = page();
		assertEquals("ext:startpage", p.url);
		assertTrue(p.blobs.contains("ext:li:25"));
		assertTrue(keys(p).contains("keyword"));
		assertTrue(keys(p).contains("ext:uip"));
		assertTrue(p.layout instanceof BookmarkScreen);
		assertTrue(Harness.text(p).indexOf(WebClient.miscTexts[21]) >= 0);
		assertTrue(Harness.text(p).indexOf("6.3.2.27") >= 0);
	}

	@Test
	public void menuOpensClosesAndRunsAnEntry() {
		ListWindow w = screen.getListWindow();
		// Key -6 opens the menu with open set to 1, and key -7 closes it, leaving popup null.
		screen.keyPressed(-6);
		assertTrue(w.popup != null && w.popup.open == 1);
		screen.keyPressed(-7);
		assertTrue(w.popup == null);
		screen.keyPressed(-6);
		screen.keyPressed('4'); // Tools
		screen.keyPressed('4'); // Page Info
		assertNull(w.popup);
		assertEquals(WebClient.miscTexts[42], page().title);
	}

	/** The row the open menu has current, read from the menu after a paint set its bounds. */
	static MenuItem current(Menu m) throws Exception {
		// The field is private in Menu, so it is read through reflection.
		java.lang.reflect.Field f = Menu.class.getDeclaredField("current");
		f.setAccessible(true);
		return (MenuItem) f.get(m);
	}

	static void paint() {
		// serviceRepaints makes the paint finish before returning, so menu rows have their x and y
		// set when the test reads them.
		screen.repaint();
		screen.serviceRepaints();
	}

	@Test
	public void aTapOnADisabledMenuRowRunsNothing() throws Exception {
		ListWindow w = screen.getListWindow();
		screen.sendAction((byte) 1);
		screen.sendAction((byte) 39); // Clear History: Open > History is disabled
		WebClient.instance.display.setCurrent(screen);
		Harness.waitFor(() -> WebClient.instance.display.getCurrent() == screen, 5000);
		screen.keyPressed(-6);
		screen.keyPressed('1'); // Open
		paint();
		// The History row is the third row after the one current in the Open submenu.
		MenuItem history = current(w.popup).next.next.next;
		assertFalse(history.enabled);
		// A tap inside the disabled row must neither leave the start page nor close the menu.
		screen.pointerPressed(history.x + 5, history.y + 5);
		assertEquals("ext:startpage", page().url);
		assertTrue(w.popup != null && w.popup.open == 1);
		screen.keyPressed(-7);
	}

	@Test
	public void aTapOnTheUpArrowScrollsAnOverflowingMenu() throws Exception {
		ListWindow w = screen.getListWindow();
		// The height allows 5 rows of font height plus 4, fewer than the top menu holds, so the
		// menu has to scroll.
		screen.sizeChanged(screen.getWidth(), 5 * (screen.font.getHeight() + 4)); // 6 top rows overflow
		try {
			screen.keyPressed(-6);
			paint();
			// Five DOWN presses reach the last row, which scrolls the first rows above the top
			// edge.
			for (int i = 0; i < 5; i++)
				screen.keyPressed(screen.getKeyCode(javax.microedition.lcdui.Canvas.DOWN)); // to Exit
			paint();
			MenuItem last = current(w.popup), first = last.parent.child;
			// Finds the first row that is fully on screen; the tap one pixel above it lands on the
			// up arrow.
			while (first.y < 0)
				first = first.next;
			screen.pointerPressed(first.x + 5, first.y - 1);
			assertTrue(w.popup != null && w.popup.open == 1);
			// The tap must move the current row up by one and keep the menu open.
			assertSame(last.prev, current(w.popup));
			screen.keyPressed(-7);
		}
		finally {
			// Gives the canvas its own height back, undoing the shrink even if a check failed.
			screen.sizeChanged(screen.getWidth(), screen.getHeight());
		}
	}

	@Test
	public void tabsNewNextPreviousClose() {
		int n = screen.tabs.size();
		ListWindow first = screen.getListWindow();
		// Action 20 opens a new tab on the start page. Actions 22 and 21 move away from it and
		// back, and action 24 closes it.
		screen.sendAction((byte) 20);
		ListWindow second = screen.getListWindow();
		assertEquals(n + 1, screen.tabs.size());
		assertNotSame(first, second);
		assertEquals("ext:startpage", page().url);
		screen.sendAction((byte) 22);
		assertNotSame(second, screen.getListWindow());
		screen.sendAction((byte) 21);
		assertSame(second, screen.getListWindow());
		screen.sendAction((byte) 24);
		assertEquals(n, screen.tabs.size());
		assertFalse(screen.tabs.contains(second));
	}

	@Test
	public void fontAndThemeAreSaved() {
		int size = RmsStore.fontSize, theme = RmsStore.themeIndex;
		// Action 56 sets font size 2 and action 67 sets theme 2.
		screen.sendAction((byte) 56);
		screen.sendAction((byte) 67);
		assertEquals(2, RmsStore.fontSize);
		assertSame(AppUtils.themeColors[2], screen.colors);
		RmsStore.fontSize = 0;
		RmsStore.themeIndex = 0;
		// The fields are zeroed first, so the 2s read back can only come from the stored settings.
		assertTrue(RmsStore.loadSettings());
		assertEquals(2, RmsStore.fontSize);
		assertEquals(2, RmsStore.themeIndex);
		// Font actions count down from 58 and theme actions up from 65. For example, size 2 gives
		// 58 - 2 = 56 and theme 2 gives 65 + 2 = 67, which puts back the values the test found.
		screen.sendAction((byte) (58 - size));
		screen.sendAction((byte) (65 + theme));
		assertEquals(size, RmsStore.fontSize);
		assertSame(AppUtils.themeColors[theme], screen.colors);
	}

	@Test
	public void historyKeepsEachPageOnceAndIsRestored() throws Exception {
		String url = "http://a.example/history";
		show(webPage(url, "Once"));
		show(webPage("http://a.example/other", "Other"));
		// Showing the first URL again must move its single entry to the end rather than add a
		// second one.
		show(webPage(url, "Once"));
		int count = 0;
		for (int i = 0; i < Screen.history.size(); i++)
			if (url.equals(((MenuItem) Screen.history.elementAt(i)).value))
				count++;
		assertEquals(1, count);
		assertEquals(url, ((MenuItem) Screen.history.lastElement()).value);
		assertEquals("Once", ((MenuItem) Screen.history.lastElement()).title);
		int size = Screen.history.size();
		assertTrue(HistoryStore.save());
		// The list is emptied so that a full-size list after restore can come only from what save
		// stored.
		Screen.history.removeAllElements();
		HistoryStore.restore(2);
		assertEquals(size, Screen.history.size());
		// Action 8 opens the history page, which must list "Once" exactly once.
		screen.sendAction((byte) 8);
		assertEquals("ext:lp:lp_history", page().url);
		assertTrue(Harness.text(page()).indexOf("Once") >= 0);
		assertEquals(Harness.text(page()).indexOf("Once"), Harness.text(page()).lastIndexOf("Once"));
	}

	@Test
	public void pageInfoShowsLabelledRows() throws Exception {
		show(webPage("http://a.example/info", "Info"));
		// Action 33 opens page info, where each label is followed by a newline and then its value.
		screen.sendAction((byte) 33);
		String t = Harness.text(page());
		assertTrue(t.indexOf(WebClient.miscTexts[53] + "\nhttp://a.example/info") >= 0);
		assertTrue(t.indexOf(WebClient.miscTexts[56] + "\nInfo") >= 0);
		assertTrue(t.indexOf(WebClient.miscTexts[59]) >= 0);
		assertTrue(t.indexOf(WebClient.miscTexts[60]) >= 0);
	}

	@Test
	public void shortcutKeysRunTheirActions() throws Exception {
		show(webPage("http://a.example/keys", "Keys"));
		screen.keyPressed('0'); // Start Page
		assertEquals("ext:startpage", page().url);
		int n = screen.tabs.size();
		// Opens a second tab, so that "#" then "6" has one to close.
		screen.sendAction((byte) 20);
		screen.keyPressed('#');
		screen.keyPressed('6'); // Close Tab
		assertEquals(n, screen.tabs.size());
		screen.keyPressed('#');
		screen.keyPressed('0'); // Enter New URL
		// "#" then "0" has to bring up a TextBox for the URL. Afterwards the screen is made
		// current again for the later tests.
		Harness.waitFor(() -> WebClient.instance.display.getCurrent() instanceof TextBox, 5000);
		WebClient.instance.display.setCurrent(screen);
	}

	@Test
	public void pauseAndResumeKeepWhatWasShown() throws Exception {
		javax.microedition.lcdui.Display display = WebClient.instance.display;
		TextBox box = new TextBox("t", "", 10, 0);
		display.setCurrent(box);
		Harness.waitFor(() -> display.getCurrent() == box, 5000);
		WebClient.instance.pauseApp();
		WebClient.instance.startApp();
		// Waits briefly so that any display change triggered by startApp has time to happen before
		// the check.
		Thread.sleep(300);
		assertSame(box, display.getCurrent());
		display.setCurrent(screen);
		Harness.waitFor(() -> display.getCurrent() == screen, 5000);
	}
}
