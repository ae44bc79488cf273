/*
 * The tests start the MIDlet once for the class and return it to one tab before each test. Each
 * test seeds stored bookmarks through Harness.bookmarks, presses keys, and checks two things: the
 * bookmark rows on the current page and the stored form that exportBookmarks returns. The helpers
 * focus a row by its label, type into a field's text box, or answer a yes/no prompt. Each helper
 * waits until the display is back on the screen, so the next key press goes to the screen and not
 * to the editor.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bookmarks in the running MIDlet, driven by keys: '#2' opens them, the left soft key their menu
 * (5 Management: 1 Add, 2 Add Folder, 3 Move Bookmark, 4 Delete All), forms saved with Save.
 */
public class BookmarkTest {

	static Screen s;
	static Display display;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		s = Harness.startHome();
		display = WebClient.instance.display;
		base = Harness.server();
		// Only /a.wml is served, so requests for /b.wml or /old.wml get a 404 from the harness.
		Harness.serve("/a.wml", "text/vnd.wap.wml", "<wml><card title=\"Aa\"><p>a</p></card></wml>");
	}

	@Before
	public void home() {
		// Sends action 24 until one tab is left and dismisses any open layout. It then sends
		// action 1, the same action the tests send to bring the start-page rows back.
		while (s.tabs.size() > 1)
			s.sendAction((byte) 24);
		if (w().layout != null)
			w().dismiss();
		s.sendAction((byte) 1);
	}

	static ListWindow w() {
		return s.getListWindow();
	}

	static BrowserContext page() {
		return w().getPage();
	}

	static void keys(int... codes) {
		for (int c : codes)
			s.keyPressed(c);
	}

	static int down() {
		return s.getKeyCode(Canvas.DOWN);
	}

	/** What is stored, as exportBookmarks writes it without its header: title|folder|url` each. */
	static String stored() {
		String e = BookmarkScreen.exportBookmarks();
		return e.substring(e.indexOf('`') + 1).replace(base, "");
	}

	static String rows() {
		StringBuffer b = new StringBuffer();
		BrowserContext p = page();
		// Only items of type -120 are bookmark rows. Their label comes from the deck entry that
		// itemMenus points to, and inside a folder this includes the ".." row.
		for (int i = 0; i < p.itemTotal; i++)
			if (p.itemTypes[i] == -120)
				b.append(((DeckEntry) p.deckEntries.elementAt(p.itemMenus[i])).label.trim()).append(' ');
		return b.toString().trim();
	}

	static void focus(String title) {
		// Presses DOWN at most 20 times, so a target row further down fails the test.
		for (int n = 0; n < 20; n++) {
			BrowserContext p = page();
			if (p.selected >= 0 && p.itemTypes[p.selected] == -120
					&& title.equals(((DeckEntry) p.deckEntries.elementAt(p.itemMenus[p.selected])).label.trim()))
				return;
			keys(down());
		}
		fail("no row " + title);
	}

	/** Select on the focused field, the text typed into its text box, Ok. */
	static void type(String text) throws Exception {
		keys(s.getKeyCode(Canvas.FIRE));
		TextBox box = (TextBox) w().editor;
		// Waits until the text box is actually showing before setting its text. It presses Ok
		// through commandAction and then waits for the screen again.
		Harness.waitFor(() -> display.getCurrent() == box, 3000);
		box.setString(text);
		w().commandAction(w().okCommand, box);
		Harness.waitFor(() -> display.getCurrent() == s, 3000);
	}

	/** Answers the yes/no prompt that must be up. */
	static void answer(boolean yes) throws Exception {
		Alert a = (Alert) w().editor;
		Harness.waitFor(() -> display.getCurrent() == a, 3000);
		w().commandAction(yes ? w().okCommand : w().cancelCommand, a);
		Harness.waitFor(() -> display.getCurrent() == s, 3000);
	}

	@Test
	public void addsTwoBookmarksAndAFolderShownOnTheStartPage() throws Exception {
		Harness.bookmarks();
		// '#','2' opens bookmarks, -6 opens their menu, '5' is Management and '1' is Add. The
		// later -6 saves the form.
		keys('#', '2', -6, '5', '1');
		assertEquals("ext:bmk-add-bookmark", page().url);
		type("A");
		keys(down());
		type(base + "/a.wml");
		keys(-6);
		assertNull(w().layout);
		keys('#', '2', -6, '5', '1');
		type("B");
		keys(down());
		type(base + "/b.wml");
		keys(-6, '#', '2', -6, '5', '2');
		type("F");
		keys(-6);
		// Entries are stored in the order they were added. Top-level entries have an empty folder,
		// and a folder entry has an empty URL.
		assertEquals("A||/a.wml`B||/b.wml`F||`", stored());
		s.sendAction((byte) 1);
		assertEquals("A B F", rows());
	}

	@Test
	public void movesABookmarkIntoAFolder() throws Exception {
		// Parent -1 means top level. Flags 4 mark a bookmark and flags 5 a folder.
		Harness.bookmarks("1 -1 4 A /a.wml", "2 -1 4 B /b.wml", "3 -1 5 F");
		keys('#', '2');
		focus("B");
		keys(-6, '5', '3');
		assertEquals("ext:bmk-list-catalog", page().url);
		// In the catalog, DOWN reaches F, FIRE picks it and -6 saves, so B's folder becomes F.
		keys(down(), s.getKeyCode(Canvas.FIRE), -6);
		assertEquals("A||/a.wml`B|F|/b.wml`F||`", stored());
	}

	@Test
	public void editsATitleInAFolder() throws Exception {
		Harness.bookmarks("3 -1 5 F", "2 3 4 B /b.wml");
		keys('#', '2');
		focus("F");
		keys(s.getKeyCode(Canvas.FIRE));
		assertEquals(".. B", rows());
		focus("B");
		keys(-6, '1');
		assertEquals("ext:bmk-mod-bookmark", page().url);
		type("B2");
		keys(-6);
		assertEquals("F||`B2|F|/b.wml`", stored());
	}

	@Test
	public void opensABookmarkHereAndInANewTab() throws Exception {
		Harness.bookmarks("1 -1 4 A /a.wml");
		int before = Harness.requests.size();
		keys('#', '2');
		focus("A");
		keys(s.getKeyCode(Canvas.FIRE));
		assertTrue(Harness.nextRequest(before).startsWith("GET /a.wml"));
		s.sendAction((byte) 1);
		focus("A");
		// '1','1' on a focused row opens it in a new tab, which adds one tab and one more request.
		keys('1', '1');
		assertEquals(2, s.tabs.size());
		Harness.nextRequest(before + 1);
	}

	@Test
	public void deletesOnlyAfterYes() throws Exception {
		Harness.bookmarks("1 -1 4 A /a.wml", "2 -1 4 B /b.wml");
		keys('#', '2');
		focus("A");
		keys(-6, '2');
		answer(false);
		assertEquals("A B", rows());
		keys(-6, '2');
		answer(true);
		assertEquals("B", rows());
		assertEquals("B||/b.wml`", stored());
		keys(-6, '5', '4');
		answer(true);
		assertEquals("", stored());
	}

	@Test
	public void backToTheStartPageListsTheBookmarksAsTheyAre() throws Exception {
		Harness.bookmarks("1 -1 4 A /a.wml", "2 -1 4 B /b.wml");
		WebClient.homeScreen.openUrl(base + "/a.wml", null, 0);
		Harness.waitFor(() -> page().url.endsWith("/a.wml") && (page().doneFlags & 1) != 0, 5000);
		keys('#', '2');
		focus("A");
		keys(-6, '2');
		answer(true);
		keys(-7);
		// The deletion made on the bookmark screen must show when Back returns to the start page.
		s.sendAction((byte) 12); // Back
		assertEquals("ext:startpage", page().url);
		assertEquals("B", rows());
	}

	@Test
	public void keptThroughAStartAfterAFirstSessionWithoutExit() throws Exception {
		Harness.bookmarks("1 -1 4 A /a.wml");
		// Running initEnvironment again acts as a second start without an exit, and the stored
		// entries must still be there.
		AppUtils.initEnvironment(WebClient.instance);
		assertEquals("A||/a.wml`", stored());
	}

	@Test
	public void movesUpFromTheStartPage() throws Exception {
		Harness.bookmarks("1 -1 4 A /a.wml", "2 -1 4 B /b.wml");
		s.sendAction((byte) 1);
		focus("B");
		// On the start page, '1','4' moves the focused row up one place.
		keys('1', '4');
		assertEquals("B||/b.wml`A||/a.wml`", stored());
	}

	@Test
	public void emptyFormShowsTheMessage() throws Exception {
		Harness.bookmarks();
		keys('#', '2', -6, '5', '1', -6);
		// Saving an empty add form shows the alert with bookmark label 29 and stays on the add
		// form. The alert is then replaced so the next test starts on the screen.
		Harness.waitFor(() -> display.getCurrent() instanceof Alert
				&& WebClient.bookmarkLabels[29].equals(((Alert) display.getCurrent()).getString()), 3000);
		assertEquals("ext:bmk-add-bookmark", page().url);
		display.setCurrent(s);
		Harness.waitFor(() -> display.getCurrent() == s, 3000);
	}

	@Test
	public void sameTitleAsksToOverwrite() throws Exception {
		Harness.bookmarks("1 -1 4 A /old.wml");
		WebClient.homeScreen.openUrl(base + "/a.wml", null, 0);
		Harness.waitFor(() -> page().url.endsWith("/a.wml") && (page().doneFlags & 1) != 0, 5000);
		keys('#', '4');
		assertEquals("ext:bmk-add-bookmark", page().url);
		type("A");
		keys(-6);
		// Yes replaces the old entry's URL instead of adding a second "A".
		answer(true);
		assertEquals("A||/a.wml`", stored());
	}

	@Test
	public void moveUpInAFolderKeepsTheFocusOnTheMovedRow() throws Exception {
		Harness.bookmarks("3 -1 5 F", "1 3 4 A /a.wml", "2 3 4 B /b.wml", "4 3 4 C /c.wml");
		keys('#', '2');
		focus("F");
		keys(s.getKeyCode(Canvas.FIRE));
		focus("B");
		keys(-6, '3');
		assertEquals(".. B A C", rows());
		BrowserContext p = page();
		assertEquals("B", ((DeckEntry) p.deckEntries.elementAt(p.itemMenus[p.selected])).label.trim());
	}

	@Test
	public void aBookmarkTitledLikeAFolderIsAddedBesideIt() throws Exception {
		Harness.bookmarks("3 -1 5 F", "2 3 4 B /b.wml");
		Harness.open("/a.wml");
		keys('#', '4');
		type("F");
		keys(-6);
		// A new bookmark titled like a folder is added at top level as its own entry, and the
		// folder is kept.
		assertEquals("F||`B|F|/b.wml`F||/a.wml`", stored());
	}

	@Test
	public void storedEntriesComeBackInANewBookmarkScreen() throws Exception {
		Harness.bookmarks("1 -1 4 A /a.wml", "3 -1 5 F", "2 3 4 B /b.wml");
		// A BookmarkScreen built directly restores the stored entries. Only the top-level rows A
		// and F show, because B is inside F.
		BookmarkScreen b = new BookmarkScreen(s, w(), 1);
		b.restoreState();
		w().layout = b;
		b.refresh();
		assertEquals("A F", rows());
		w().dismiss();
		s.sendAction((byte) 1);
		assertEquals("A F", rows());
	}
}
