import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main canvas: the layout metrics, fonts and theme colours, the tabs (one ListWindow
 * each), the title and soft-key bars, the main and quick menus, key routing and shortcut keys, the
 * actions of the menus (start page, history, page info, settings, tabs, SMS, downloads), the page
 * cache values and the memory checks.
 */
public final class Screen extends Canvas implements CommandListener {

	public static String appName = "";
	/** The visited pages (MenuItem title and value), oldest first. */
	public static Vector history = new Vector();
	/** Default texts of the start page's URL box and search box. */
	public static String urlBoxText = "";
	public static String searchBoxText = "";
	public static String startSearchUrl = "";
	public static int width = 240;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/** Height (above the soft-key bar) and width of the canvas. */
	public static int[] screenSize = { 320, 240 };
	public static int contentWidth = 234;
	public static int smallContentWidth = 234;
	public static int clipHeight = 280;
	public static int viewHeight = 280;
	public static int flushLimit = 280;
	public static int defaultStyle = 120;
	/** Bytes received, shown as the start page's traffic. */
	public static int trafficBytes;

	private static final String START_PAGE = "ext:startpage";
	private static final String HISTORY_PAGE = "ext:lp:lp_history";
	private static final String[] START_PARTS = { "logo_pic", "search_box", "url_box", "history_rec",
			"favor_admin", "traffic_stat", "ver_info" };
	private static final int MAX_TABS = 5;

	public int[] colors;
	public Font font;
	public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public Handle menuHandle;
	public Handle stopHandle;
	public Handle lastHandle;
	public Handle backHandle;
	public Handle homeHandle;
	/** The tabs. */
	public Vector tabs = new Vector();
	/** The copied text (the edit menu's paste). */
	public String pageText = "";
	/** Menu marks the parts it changed; the canvas always repaints whole, so nothing reads it. */
	public int dirtyFlags;

	private WebClient app;
	private Display display;
	private int tab;
	private Menu mainMenu;
	private Menu quickMenu;
	private int barHeight;
	private boolean fullView;
	private boolean hashPending;
	private byte dayTheme;
	private BrowserContext recorded;
	/** The page loader of each tab. */
	private Hashtable loaders = new Hashtable();
	private Hashtable images = new Hashtable();
	/** Values the compressed stream set, by name. */
	private Hashtable values = new Hashtable();
	private TextBox urlBox;
	private Form smsForm;
	private Alert askBox;
	private String[] askFields;
	private ListWindow askView;
	private Command okCommand = new Command(WebClient.editCommands[0], Command.OK, 1);
	private Command cancelCommand = new Command(WebClient.editCommands[1], Command.BACK, 2);
	private boolean quitting;

	public Screen(WebClient app) {
		this.app = app;
		display = app.display;
		font = AppUtils.currentFont();
		setFullScreenMode(true);
	}

	/** Metrics, fonts, colours, soft keys, menus, the first tab with the start page (or appName). */
	public final void initialize(boolean noUrl) {
		String search = app.getAppProperty("Search-URL");
		// An empty or missing Search-URL property falls back to the built-in address.
		startSearchUrl = AppUtils.notEmpty(search) ? search.trim() : "http://search.example/s?e=g";
		SymbolTable.reload();
		DownloadThread.loadCookies();
		RmsStore.loadExpiry();
		// The colours are set before any tab exists; paint draws nothing until both a tab and
		// colours are present.
		setTheme(RmsStore.themeIndex, false);
		measure(getWidth(), getHeight());
		String[] cc = WebClient.commonCommands;
		menuHandle = new Handle(cc[0], (short) -1);
		lastHandle = new Handle(cc[1], (short) -1);
		// These two handles share a label but are told apart by identity (isOwn, onCommand), so
		// each must stay its own object.
		stopHandle = new Handle(cc[1], (short) -1);
		backHandle = new Handle(cc[7], (short) -1);
		homeHandle = new Handle(WebClient.mainMenuItems[6], (short) -1);
		buildMenus();
		// newTab hands menuHandle and backHandle to the window, so the handles must exist before
		// it runs.
		newTab(false);
		app.forceHomeScreen = true;
		display.setCurrent(this);
		if (!noUrl && AppUtils.notEmpty(appName))
			openUrl(appName, null, 0);
		new HostProbeThread().start();
	}

	private void measure(int w, int h) {
		screenWidth = width = w;
		screenHeight = h;
		contentWidth = smallContentWidth = w - 6;
		barHeight = AppUtils.smallFont.getHeight() + 4;
		// Menus open above the soft-key bar.
		screenSize = new int[] { fullView ? h : h - barHeight, w };
		// With a 16-pixel small font, barHeight is 20, and a height of 320 leaves 280 between the
		// title bar and the soft-key bar.
		viewHeight = clipHeight = flushLimit = fullView ? h : h - 2 * barHeight;
	}

	protected final void sizeChanged(int w, int h) {
		measure(w, h);
		refresh();
	}

	private void buildMenus() {
		String[] t = WebClient.mainMenuItems;
		Menu m = mainMenu = new Menu(40, 0, this);
		// Entries of type -128 are parents: the entries added after them with them as g sit below
		// them. The other bytes are cases of sendAction.
		MenuItem g = m.addItem(t[0], (byte) -128, null);
		m.addItem(t[6], (byte) 1, g);
		m.addItem(t[7], (byte) 2, g);
		m.addItem(t[9], (byte) 4, g);
		m.addItem(t[59], (byte) 8, g);
		g = m.addItem(t[1], (byte) -128, null);
		m.addItem(t[14], (byte) 12, g);
		m.addItem(t[15], (byte) 11, g);
		m.addItem(t[13], (byte) 14, g);
		m.addItem(t[31], (byte) 13, g);
		m.addItem(t[47], (byte) 36, g);
		m.addItem(t[16], (byte) 47, g);
		g = m.addItem(t[23], (byte) -128, null);
		addTabItems(m, g);
		g = m.addItem(t[2], (byte) -128, null);
		m.addItem(t[33], (byte) 37, g);
		m.addItem(t[43], (byte) 38, g);
		m.addItem(t[45], (byte) 39, g);
		m.addItem(WebClient.miscTexts[42], (byte) 33, g);
		g = m.addItem(t[4], (byte) -128, null);
		MenuItem s = m.addItem(t[61], (byte) -128, g);
		m.addItem(t[62], (byte) 56, s);
		m.addItem(t[63], (byte) 57, s);
		m.addItem(t[64], (byte) 58, s);
		s = m.addItem(WebClient.themeNames[0], (byte) -128, g);
		for (int i = 1; i < 5; i++)
			m.addItem(WebClient.themeNames[i], (byte) (64 + i), s);
		m.addItem(t[5], (byte) 3, null);
		quickMenu = new Menu(10, 1, this);
		addTabItems(quickMenu, null);
		quickMenu.addItem(t[47], (byte) 36, null);
	}

	private static void addTabItems(Menu m, MenuItem g) {
		String[] t = WebClient.mainMenuItems;
		m.addItem(t[26], (byte) 20, g);
		m.addItem(t[24], (byte) 21, g);
		m.addItem(t[25], (byte) 22, g);
		m.addItem(t[27], (byte) 24, g);
		m.addItem(t[56], (byte) 25, g);
	}

	private void setTheme(int index, boolean save) {
		if (index < 0 || index >= AppUtils.themeColors.length)
			index = 0;
		RmsStore.themeIndex = (byte) index;
		colors = AppUtils.themeColors[index];
		if (save)
			RmsStore.saveSettings();
		refreshScreen();
	}

	protected final void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		ListWindow win = getListWindow();
		if (win == null || colors == null)
			return;
		Painter p = new Painter(g);
		int top = fullView ? 0 : barHeight;
		g.setClip(0, 0, w, h);
		g.setColor(colors[3]);
		g.fillRect(0, top, w, viewHeight);
		g.setFont(font);
		// The page paints inside its own clip. The restore and setClip after it let the bars and
		// the menu draw over the whole canvas.
		p.save();
		g.clipRect(0, top, w, viewHeight);
		win.paint(p, top, viewHeight);
		p.restore();
		g.setClip(0, 0, w, h);
		BrowserContext page = win.getPage();
		// History is written here from paint, so a page counts as visited once it has been shown.
		noteVisit(page);
		g.setFont(AppUtils.smallFont);
		if (!fullView) {
			DownloadThread t = loader(win);
			String title = page == null ? "" : page.url.startsWith("ext:bmk") ? WebClient.bookmarkLabels[0]
					: titleOf(page);
			if (t != null)
				title = AppUtils.nullToEmpty(t.statusText) + (t.progress > 0 ? " " + t.progress + "%" : "");
			String n = (tab + 1) + "/" + tabs.size();
			bar(p, 0, title, n);
			Handle l = win.getItemLeftCommand(), r = rightCommand(win);
			bar(p, h - barHeight, l == null ? "" : l.label, r == null ? "" : r.label);
		}
		Menu m = openMenu(win);
		if (m != null) {
			g.setFont(font);
			m.paint(p);
		}
	}

	private void bar(Painter p, int y, String left, String right) {
		int w = getWidth();
		p.setColor(colors[0]);
		p.fillRect(0, y, w, barHeight);
		p.setColor(colors[11]);
		// The right text gets its width plus 4. The left text gets the rest minus a 4-pixel gap
		// and is clipped, so a long title never covers the right text.
		int rw = AppUtils.smallFont.stringWidth(right) + 4;
		p.drawText(left, 2, y, w - rw - 4, barHeight, 1, 2, true);
		p.drawText(right, w - rw, y, rw - 2, barHeight, 3, 2, false);
	}

	/** Records a finished web page (not an error page) in the history once it is shown. */
	private void noteVisit(BrowserContext page) {
		// page == recorded stops every repaint of the same page from adding it again. Only http
		// pages with bit 1 of doneFlags set count, and never the error page.
		if (page == null || page == recorded || (page.doneFlags & 1) == 0 || !page.url.startsWith("http")
				|| WebClient.pageErrorTexts[10].equals(page.title))
			return;
		recorded = page;
		addVisit(titleOf(page), page.url);
		HistoryStore.save();
	}

	/** The page's title, or its URL when it has none. */
	private static String titleOf(BrowserContext page) {
		return AppUtils.notEmpty(page.title) ? page.title : page.url;
	}

	private void addVisit(String title, String url) {
		// Counting down keeps the indices valid while removing. A URL seen before moves to the
		// end, so each URL appears at most once.
		for (int i = history.size() - 1; i >= 0; i--)
			if (url.equals(((MenuItem) history.elementAt(i)).value))
				history.removeElementAt(i);
		MenuItem rec = new MenuItem();
		rec.title = title;
		rec.value = url;
		history.addElement(rec);
		HistoryStore.trim(RmsStore.historyLevel);
	}

	private DownloadThread loader(ListWindow w) {
		DownloadThread t = (DownloadThread) loaders.get(w);
		// A loader counts only while its thread is alive and both running and runState are
		// nonzero.
		return t != null && t.isAlive() && t.running != 0 && t.runState != 0 ? t : null;
	}

	private Handle rightCommand(ListWindow w) {
		Handle r = w.getItemRightCommand();
		// While the tab loads, the back soft key becomes stop.
		return r == backHandle && loader(w) != null ? stopHandle : r;
	}

	/** The menu open on the window: its popup, the module's menu or the page module's menu. */
	private static Menu openMenu(ListWindow w) {
		BrowserContext page = w.getPage();
		// The order of this array sets which menu wins when several are open: the popup first, the
		// page module's menu last.
		Menu[] all = { w.popup, w.menu, w.layout == null ? null : w.layout.menu,
				page == null || page.layout == null ? null : page.layout.menu };
		for (int i = 0; i < all.length; i++)
			if (all[i] != null && all[i].open == 1)
				return all[i];
		return null;
	}

	private void showMenu(Menu m) {
		ListWindow w = getListWindow();
		Menu open = openMenu(w);
		// Only one menu is open at a time; the open one is detached first.
		if (open != null)
			open.detach();
		if (m == quickMenu) {
			m.left = screenWidth / 4;
			m.bottom = screenHeight - barHeight;
		}
		w.popup = m;
		m.attach(w);
		refresh();
	}

	protected final void keyPressed(int keyCode) {
		handleKey(keyCode, false);
	}

	protected final void keyRepeated(int keyCode) {
		handleKey(keyCode, true);
	}

	/** Arrows and select become their game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). */
	private int mapKey(int raw) {
		// Non-negative codes and -6, -7 and -8 pass unchanged. handleKey reads -6 and -7 as the
		// left and right soft keys.
		if (raw >= 0 || raw == -6 || raw == -7 || raw == -8)
			return raw;
		int ga = 0;
		try {
			// getGameAction throws on codes it does not know; such a key keeps its raw code.
			ga = getGameAction(raw);
		}
		catch (Exception e) {
		}
		return ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT || ga == FIRE ? ga : raw;
	}

	private void handleKey(int raw, boolean repeat) {
		ListWindow w = getListWindow();
		if (w == null)
			return;
		int k = mapKey(raw);
		// Only the four arrows repeat. A held select or soft key acts once.
		if (repeat && k != UP && k != DOWN && k != LEFT && k != RIGHT)
			return;
		Menu m = openMenu(w);
		// An open menu takes every key. After that come shortcuts, the Screen's own soft keys, a
		// module, and last the page.
		if (m != null)
			m.handleKey(k);
		else if (!shortcut(w, raw)) {
			Handle h = k == -6 ? w.getItemLeftCommand() : k == -7 ? rightCommand(w) : null;
			if (h != null && isOwn(h))
				onCommand(h);
			else if (w.layout != null)
				w.layout.handleKey(k);
			else
				w.dispatchKey(k);
		}
		refresh();
	}

	private boolean isOwn(Handle h) {
		return h == menuHandle || h == backHandle || h == homeHandle || h == stopHandle || h == lastHandle;
	}

	/**
	 * Runs the action of a shortcut key ('#' then a key for the pairs). Module pages and the rows
	 * of an embedded module keep their keys.
	 */
	private boolean shortcut(ListWindow w, int raw) {
		// Negative raw codes, meaning arrows and soft keys, are never shortcuts.
		if (raw <= 0 || w.layout != null)
			return false;
		BrowserContext page = w.getPage();
		if (page != null && page.layout != null && page.selected >= 0 && page.itemTypes[page.selected] == -120)
			return false;
		// The first '#' is consumed and only arms the pair. The next key, '#' included, is looked
		// up as the second half.
		if (raw == 35 && !hashPending)
			return hashPending = true;
		short code = SymbolTable.lookupKey(raw, hashPending);
		hashPending = false;
		// -9999 is lookupKey's "no mapping"; the key then goes on to the normal routing.
		if (code == -9999)
			return false;
		switch (code) {
			case 48: sendAction((byte) 1); break;
			case 49: sendAction((byte) 102); break;
			case 50: w.dispatchKey(UP); break;
			case 51: sendAction((byte) 21); break;
			case 52: scroll(w, -1); break;
			case 53: w.dispatchKey(FIRE); break;
			case 54: scroll(w, 1); break;
			case 55: sendAction((byte) 12); break;
			case 56: w.dispatchKey(DOWN); break;
			case 57: sendAction((byte) 11); break;
			case 42: sendAction((byte) 14); break;
			case -1001: sendAction((byte) 2); break;
			case -1002: sendAction((byte) 23); break;
			case -1003: sendAction((byte) 4); break;
			case -1004: sendAction((byte) 22); break;
			case -1005: sendAction((byte) 13); break;
			case -1006: sendAction((byte) 5); break;
			case -1007: sendAction((byte) 24); break;
			case -1010: sendAction((byte) 46); break;
			case -1011: sendAction((byte) 40); break;
			case -1012: sendAction((byte) 41); break;
			case -1014: sendAction((byte) 100); break;
			case -1015: sendAction((byte) 33); break;
			case -1016: sendAction((byte) 39); break;
			case -1018: sendAction((byte) 42); break;
			case -1020: sendAction((byte) 43); break;
			default: return false;
		}
		return true;
	}

	/** Scrolls the page by a view (dir -1 or 1), or to the top or the bottom (dir 0 toggles). */
	private void scroll(ListWindow w, int dir) {
		BrowserContext page = w.getPage();
		if (page == null)
			return;
		// With lineY 1000 and viewHeight 280, max is 720. A step is viewHeight - barHeight, here
		// 260, so consecutive views overlap by a bar.
		int max = Math.max(0, page.lineY - viewHeight);
		int y = dir == 0 ? (page.scrollOffset > 0 ? 0 : max) : page.scrollOffset + dir * (viewHeight - barHeight);
		page.scrollOffset = Math.max(0, Math.min(max, y));
		// Scrolling by view or to an end clears the focus.
		page.selected = -1;
		w.refresh();
	}

	protected final void pointerPressed(int x, int y) {
		ListWindow w = getListWindow();
		if (w == null)
			return;
		Menu m = openMenu(w);
		if (m != null)
			m.handlePointer(x, y);
		else if (!fullView && y >= getHeight() - barHeight)
			handleKey(x < getWidth() / 2 ? -6 : -7, false);
		else if (fullView || y >= barHeight)
			w.pointerPressed(x, y);
		refresh();
	}

	/** The Screen's own soft-key commands. */
	public final void onCommand(Handle h) {
		ListWindow w = getListWindow();
		if (h == menuHandle)
			showMenu(mainMenu);
		else if (h == backHandle)
			sendAction((byte) 12);
		else if (h == homeHandle)
			sendAction((byte) 1);
		else if (h == stopHandle) {
			DownloadThread t = loader(w);
			// Stop clears the loader's running flag; loader() then no longer reports the tab as
			// loading.
			if (t != null)
				t.running = 0;
		}
		else if (h == lastHandle && openMenu(w) != null)
			openMenu(w).detach();
		refresh();
	}

	public static boolean isLowMemory(int size) {
		return Runtime.getRuntime().freeMemory() < size;
	}

	/** Drops the cached icons and collects garbage; true when some memory is free again. */
	public final boolean freeMemory() {
		images.clear();
		System.gc();
		// 20480 free bytes counts as recovered.
		return !isLowMemory(20480);
	}

	/** True when size bytes are free; level 2 and up first drop caches. */
	public final boolean ensureMemory(int size, int level) {
		if (!isLowMemory(size))
			return true;
		if (level >= 2)
			images.clear();
		System.gc();
		return !isLowMemory(size);
	}

	public final void reclaim(int size) {
		// Level 3 always drops the icon cache when memory is short.
		ensureMemory(size, 3);
	}

	public final ListWindow getListWindow() {
		return tabs.size() == 0 ? null : (ListWindow) tabs.elementAt(tab);
	}

	public final ListWindow overlayWindow() {
		return getListWindow();
	}

	public final void refresh() {
		repaint();
	}

	public final void refreshScreen() {
		refresh();
	}

	/** After a module saved changes: start pages shown in the tabs are built again. */
	public final void rebuildStartPages() {
		for (int i = 0; i < tabs.size(); i++) {
			ListWindow w = (ListWindow) tabs.elementAt(i);
			BrowserContext page = w.getPage();
			int at = page == null ? -1 : w.indexOf(page);
			// The start page is replaced at its place in the tab's history, keeping the Back and
			// Forward order.
			if (at >= 0 && START_PAGE.equals(page.url))
				w.setItemAt(at, createStartPage());
		}
		refreshScreen();
	}

	/** Runs a menu entry or a shortcut. */
	public final void sendAction(byte action) {
		ListWindow w = getListWindow();
		BrowserContext page = w.getPage();
		int i;
		switch (action) {
			case 1: w.showItem(createStartPage()); break;
			case 2: enterUrl(page); break;
			case 3: quit(); break;
			case 4: openBookmarks(w, null); break;
			case 5: focusSearch(w); break;
			case 8: w.showItem(buildPage(HISTORY_PAGE)); break;
			case 11:
			case 12:
				// -1 means there is no page in that direction.
				if ((i = w.findNextIndex(action == 11 ? 1 : -1)) != -1)
					revisit(w, i);
				break;
			case 13: openBookmarks(w, page); break;
			case 14: reload(w, page); break;
			case 20:
			case 23: newTab(action == 23); break;
			case 21:
			case 22:
				if (tabs.size() > 1)
					tab = (tab + (action == 21 ? 1 : tabs.size() - 1)) % tabs.size();
				break;
			case 24: closeTab(tab); break;
			case 25:
				while (tabs.size() > 1)
					closeTab(tab == 0 ? 1 : 0);
				break;
			case 33: w.showItem(buildPage("ext:pageinfo")); break;
			case 36: enlarge(w, page); break;
			case 37: smsForm(); break;
			case 38: display.setCurrent(new SymbolTable(display, this)); break;
			case 39: clearHistory(); break;
			case 40:
				// Quality toggles between 0 and 3. Any other stored value becomes 0.
				RmsStore.imageQuality = (byte) (RmsStore.imageQuality == 0 ? 3 : 0);
				RmsStore.saveSettings();
				break;
			case 41:
				fullView = !fullView;
				// Full view changes the bar layout, so the metrics are measured again.
				measure(getWidth(), getHeight());
				break;
			case 42:
				if (RmsStore.themeIndex != 3)
					dayTheme = RmsStore.themeIndex;
				setTheme(RmsStore.themeIndex == 3 ? dayTheme : 3, true);
				break;
			case 43:
			case 47: saveTarget(w, page, action == 43); break;
			case 46: scroll(w, 0); break;
			case 56:
			case 57:
			case 58:
				// Codes 56, 57 and 58 give font sizes 2, 1 and 0.
				RmsStore.fontSize = (byte) (58 - action);
				RmsStore.saveSettings();
				AppUtils.initFonts();
				font = AppUtils.currentFont();
				reload(w, page);
				break;
			case 65:
			case 66:
			case 67:
			// Codes 65 to 68 give themes 0 to 3.
			case 68: setTheme(action - 65, true); break;
			case 100: showMenu(mainMenu); break;
			case 102: showMenu(quickMenu); break;
		}
		refreshScreen();
	}

	public final void sendCommand(String command) {
		openUrl(command, null, 0);
	}

	/** Actions of a negative-type menu (a module's context menu, the edit menu). */
	public final void enterInputMode(byte type, byte action, short[] data) {
		ListWindow w = getListWindow();
		Layout l = w.owner();
		if (l != null)
			l.handleAction(action, data);
		else
			w.handleAction(action);
		refresh();
	}

	private void newTab(boolean background) {
		// At most MAX_TABS tabs. Past that, only the message is shown and nothing is added.
		if (tabs.size() >= MAX_TABS) {
			showMessage(WebClient.miscTexts[72]);
			return;
		}
		ListWindow w = new ListWindow(this);
		tabs.addElement(w);
		int shown = tab;
		// The new tab must be current while its start page is built, because buildPage sets the
		// soft keys on getListWindow(). A background tab then gives the focus back.
		tab = tabs.size() - 1;
		w.applyCommands(menuHandle, backHandle);
		w.showItem(createStartPage());
		if (background)
			tab = shown;
	}

	private void closeTab(int index) {
		if (tabs.size() <= 1)
			return;
		ListWindow w = (ListWindow) tabs.elementAt(index);
		DownloadThread t = (DownloadThread) loaders.remove(w);
		if (t != null)
			t.running = 0;
		tabs.removeElementAt(index);
		// A tab after the closed one shifts down by one. With 3 tabs, closing the last one while
		// it is current moves tab from 2 to 1.
		if (tab > index || tab == tabs.size())
			tab--;
	}

	/** Opens a URL in a new tab. */
	public final void openEntry(byte mode, String url, byte flag, byte target) {
		int before = tabs.size();
		newTab(false);
		// The URL opens only when a tab was added. openUrl loads into the current tab, which
		// newTab has just made the new one.
		if (tabs.size() > before)
			openUrl(url, null, flag);
	}

	/**
	 * Opens a typed or stored URL in the current tab: ext: commands here, the rest through a page
	 * load (http:// is added when no scheme is given).
	 */
	public final void openUrl(String url, String referer, int flag) {
		open(getListWindow(), url, 0, null, null, referer);
	}

	/** Starts a page load in the tab (links, form submits, redirects, timers), relative to its page. */
	public final void load(ListWindow window, String url, int method, String[] names, String[] values) {
		BrowserContext page = window.getPage();
		open(window, url, method, names, values, page == null ? null : page.url);
	}

	private void open(ListWindow w, String url, int method, String[] names, String[] vals, String referer) {
		// A null or blank URL does nothing.
		if (url == null || (url = url.trim()).length() == 0)
			return;
		if (url.startsWith("ext:")) {
			openExt(w, url);
			return;
		}
		if (referer != null && referer.startsWith("http"))
			url = UrlUtil.resolve(referer, url);
		// u: addresses are the compression proxy's own pages (Synchronize Bookmarks), asked of it like others.
		boolean own = url.startsWith("u:") && WebClient.instance.getAppProperty("Compression-Proxy") != null;
		if (url.indexOf("://") == -1 && !own) {
			int colon = url.indexOf(':');
			// Another scheme (mailto:, u:... in direct mode) is not a page; host:port is.
			if (colon > 0 && !Character.isDigit(url.charAt(colon + 1 < url.length() ? colon + 1 : colon)))
				return;
			url = "http://" + url;
		}
		DownloadThread old = (DownloadThread) loaders.get(w);
		// One loader per tab: the previous one is stopped before the new one replaces it.
		if (old != null)
			old.running = 0;
		DownloadThread t = new DownloadThread(this, w, url, method, names, vals, referer);
		loaders.put(w, t);
		t.start();
		refresh();
	}

	private void openExt(ListWindow w, String url) {
		BrowserContext page = w.getPage();
		if (url.equals("ext:back"))
			sendAction((byte) 12);
		else if (url.equals("ext:forward"))
			sendAction((byte) 11);
		else if (url.equals("ext:refresh"))
			sendAction((byte) 14);
		else if (url.equals(START_PAGE) || url.equals(AppState.internalPageUrl))
			sendAction((byte) 1);
		else if (url.equals(HISTORY_PAGE))
			sendAction((byte) 8);
		else if (url.startsWith("ext:bmk"))
			sendAction((byte) 4);
		else if (url.equals("ext:uip") && page != null && (url = fieldValue(page, "ext:uip")) != null)
			openUrl(url, null, 0);
		else if (url.equals("ext:upload_favo"))
			uploadBookmarks(w);
	}

	/** The item of the page's input field named key, or -1. */
	private static int fieldItem(BrowserContext page, String key) {
		for (int i = 0; i < page.itemTotal; i++) {
			// Only items of type 12 carry an entry that can be an input field.
			DeckEntry d = page.itemTypes[i] == 12 ? ListWindow.entry(page, i) : null;
			if (d != null && d.key != null && key.equals(new String(d.key)))
				return i;
		}
		return -1;
	}

	private static String fieldValue(BrowserContext page, String key) {
		int i = fieldItem(page, key);
		return i < 0 ? null : ListWindow.entry(page, i).label;
	}

	private void reload(ListWindow w, BrowserContext page) {
		if (page == null)
			return;
		if (page.url.startsWith("ext:")) {
			int at = w.indexOf(page);
			// A module page or the start page is rebuilt as a start page, and the history page is
			// rebuilt as itself. Other ext: pages stay as they are.
			BrowserContext fresh = page.layout != null || START_PAGE.equals(page.url) ? createStartPage()
					: HISTORY_PAGE.equals(page.url) ? buildPage(HISTORY_PAGE) : null;
			if (fresh != null && at >= 0)
				w.setItemAt(at, fresh);
		}
		else
			load(w, page.url, 0, null, null);
	}

	/** The start page, ext:startpage, made of the PageBuilder special items. */
	public final BrowserContext createStartPage() {
		return buildPage(START_PAGE);
	}

	/** Builds one of the Screen's own pages: the start page, the history list, the page info. */
	private BrowserContext buildPage(String url) {
		BrowserContext from = getListWindow() == null ? null : getListWindow().getPage();
		BrowserContext page = new BrowserContext();
		page.url = url;
		PageBuilder b = PageBuilder.create(page);
		b.initPageSize(1024, 4);
		b.beginForm();
		if (START_PAGE.equals(url)) {
			page.title = WebClient.mainMenuItems[6];
			for (int i = 0; i < START_PARTS.length; i++) {
				// Each part is added separately, so one failing part leaves the rest of the start
				// page.
				try {
					b.addSpecialItem(START_PARTS[i], this);
				}
				catch (Exception e) {
				}
			}
			// The embedded bookmarks put their own soft keys up; the tab keeps the main menu.
			if (getListWindow() != null)
				getListWindow().applyCommands(menuHandle, backHandle);
		}
		else if (HISTORY_PAGE.equals(url)) {
			page.title = WebClient.miscTexts[65];
			b.addHistoryList(1);
		}
		else {
			String[] t = WebClient.miscTexts;
			page.title = t[42];
			Runtime rt = Runtime.getRuntime();
			if (from != null) {
				b.addLabelPair(t[53], from.url);
				b.addLabelPair(t[56], from.title);
				b.addLabelPair(t[55], linkUrl(from, from.selected));
				b.addLabelPair(t[54], imageUrl(from, from.selected));
				b.addLabelPair(t[57], String.valueOf(from.blobs.size()));
			}
			b.addLabelPair(t[59], AppUtils.formatSize((int) rt.totalMemory()));
			b.addLabelPair(t[60], AppUtils.formatSize((int) rt.freeMemory()));
		}
		b.endForm();
		b.flush();
		return page;
	}

	/** The URL of the link an item belongs to, or null. */
	static String linkUrl(BrowserContext page, int item) {
		try {
			// Only items of type 4 belong to a link.
			if (item < 0 || page.itemTypes[item] != 4)
				return null;
			// The item starts with its link record's offset; the URL follows kind, id, two flags, type.
			int link = AppUtils.readInt(page.bodySink.data(), page.itemOffsets[item]);
			String url = AppUtils.decodeUtf(ListWindow.bytesAt(page.indexSink.data(), link + 8));
			// A lone image gets a link of its own named "img" (WmlParser), not a page link.
			return "img".equals(url) ? null : UrlUtil.resolve(page.url, url);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The blob index of an image item, or -1. */
	private static int imageBlob(BrowserContext page, int item) {
		if (item < 0)
			return -1;
		for (int i = 0; i < page.blobs.size(); i++)
			if (page.itemIndex[i] == item)
				return i;
		return -1;
	}

	static String imageUrl(BrowserContext page, int item) {
		int blob = imageBlob(page, item);
		return blob < 0 ? null : UrlUtil.resolve(page.url, (String) page.blobs.elementAt(blob));
	}

	/** Shows the focused image alone on a page of its own. */
	private void enlarge(ListWindow w, BrowserContext page) {
		int blob = page == null ? -1 : imageBlob(page, page.selected);
		if (blob < 0)
			return;
		int slot = page.imageIndex[blob];
		// A slot outside images means the picture is not loaded, and the page then shows only its
		// URL.
		Image img = slot >= 0 && slot < page.images.size() ? (Image) page.images.elementAt(slot) : null;
		BrowserContext big = new BrowserContext();
		big.url = "ext:image";
		big.title = WebClient.miscTexts[75];
		PageBuilder b = PageBuilder.create(big);
		b.initPageSize(256, 2);
		b.beginForm();
		String src = imageUrl(page, page.selected);
		if (img != null) {
			b.addImage(AppUtils.getUtf8Bytes(src), img.getWidth(), img.getHeight(), true, -1, null);
			b.addImageItem(src, img);
		}
		else
			b.addLabelPair(WebClient.miscTexts[54], src);
		b.endForm();
		b.flush();
		w.showItem(big);
	}

	/** Save Target As (the focused link or image) and Save Image, through the download path. */
	private void saveTarget(ListWindow w, BrowserContext page, boolean imageOnly) {
		if (page == null)
			return;
		String url = imageUrl(page, page.selected);
		if (url == null && !imageOnly)
			url = linkUrl(page, page.selected);
		if (url == null)
			return;
		// The name is the text after the last '/'; a URL ending in '/' gives an empty name.
		String name = url.substring(url.lastIndexOf('/') + 1);
		// The fields are URL, referer, no cookie, name and source; mode 0 saves the file.
		handleAction(w, new String[] { url, page.url, null, name, "down:ser" }, (byte) 0);
	}

	private void focusSearch(ListWindow w) {
		BrowserContext page = w.getPage();
		if (page == null || !START_PAGE.equals(page.url))
			w.showItem(page = createStartPage());
		int i = fieldItem(page, "keyword");
		if (i >= 0) {
			page.selected = page.scrollTop = (short) i;
			// The search box is centred: itemY 500 and viewHeight 280 give offset 360. Zero is the
			// least offset.
			page.scrollOffset = Math.max(0, page.itemY[i] - (viewHeight >> 1));
		}
		w.refresh();
	}

	/** Bookmarks (page null) or Bookmark It (the page's add form), as a module page in the tab. */
	private void openBookmarks(ListWindow w, BrowserContext page) {
		BookmarkScreen b = new BookmarkScreen(this, w, 1);
		// The tab's soft keys are stored before the module takes the window.
		w.storeCommands(menuHandle, backHandle);
		w.layout = b;
		w.menu = b.menu;
		b.resetPath();
		if (page != null)
			b.submitEdit(0, titleOf(page), page.url);
		else
			b.refresh();
	}

	private void clearHistory() {
		history.removeAllElements();
		HistoryStore.save();
		RmsStore.clearEntries();
		reload(getListWindow(), getListWindow().getPage());
		showMessage(WebClient.miscTexts[68]);
	}

	private void enterUrl(BrowserContext page) {
		String url = page == null || !page.url.startsWith("http") ? "http://" : page.url;
		urlBox = new TextBox(WebClient.miscTexts[2], url, 1024, TextField.URL);
		urlBox.addCommand(okCommand);
		urlBox.addCommand(cancelCommand);
		urlBox.setCommandListener(this);
		display.setCurrent(urlBox);
	}

	private void smsForm() {
		String[] t = WebClient.miscTexts;
		smsForm = new Form(t[26]);
		smsForm.append(new TextField(t[23], "", 20, TextField.PHONENUMBER));
		// Tell a Friend: the message starts with the recommendation text (longer than one SMS).
		smsForm.append(new TextField(t[24], t[27], 640, TextField.ANY));
		smsForm.addCommand(new Command(t[25], Command.OK, 1));
		smsForm.addCommand(cancelCommand);
		smsForm.setCommandListener(this);
		display.setCurrent(smsForm);
	}

	public final void commandAction(Command c, Displayable d) {
		boolean ok = c.getCommandType() == Command.OK;
		// The canvas comes back for every command, OK or cancel.
		display.setCurrent(this);
		if (d == urlBox && ok)
			openUrl(urlBox.getString(), null, 0);
		else if (d == smsForm && ok) {
			final String number = ((TextField) smsForm.get(0)).getString();
			final String text = ((TextField) smsForm.get(1)).getString();
			final Thread send = new Thread() {
				public void run() {
					AppUtils.sendSms(number, text);
				}
			};
			// setCurrent(this) is queued; sending after it keeps the result alert from being covered.
			display.callSerially(new Runnable() {
				public void run() {
					send.start();
				}
			});
		}
		else if (d == askBox)
			handleAction(askView, askFields, (byte) (ok ? 1 : 0));
		refresh();
	}

	/**
	 * A download: fields are url, referer, cookie, file name and source. Mode 1 hands the URL to
	 * the platform, 0 saves it through DownloadThread.saveFile, 2 asks which.
	 */
	public final void handleAction(ListWindow view, String[] fields, byte mode) {
		if (fields == null || AppUtils.isEmpty(fields[0]))
			return;
		if (mode == 2) {
			askView = view;
			askFields = fields;
			askBox = new Alert(WebClient.miscTexts[62], WebClient.miscTexts[18], null, AlertType.CONFIRMATION);
			askBox.setTimeout(Alert.FOREVER);
			askBox.addCommand(okCommand);
			askBox.addCommand(cancelCommand);
			askBox.setCommandListener(this);
			// After the alert the canvas is shown again.
			display.setCurrent(askBox, this);
		}
		else if (mode == 1) {
			try {
				app.platformRequest(fields[0]);
			}
			catch (Exception e) {
				showMessage(WebClient.miscTexts[50]);
			}
		}
		else {
			final String[] f = fields;
			// Saving runs on its own thread so the event thread is not held; its result or failure
			// comes as a message.
			new Thread() {
				public void run() {
					try {
						showMessage(DownloadThread.saveFile(f[0], f[1], f[2], f[3]));
					}
					catch (Exception e) {
						showMessage(WebClient.miscTexts[50]);
					}
				}
			}.start();
		}
	}

	/** A bundled image (/id.png), cached. */
	public final Image getImage(int id) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		// A failed load is not cached, so it is tried again on the next call.
		if (img == null && (img = AppUtils.loadImage(String.valueOf(id))) != null)
			images.put(key, img);
		return img;
	}

	public final void showAlert(String text, Screen next) {
		AppUtils.showAlert(display, text, next, 0);
	}

	public final void showMessage(String text) {
		AppUtils.showAlert(display, text, this, 0);
	}

	public final void showSmsSent() {
		showMessage(WebClient.miscTexts[28].trim());
	}

	public final void showSmsFailed() {
		showMessage(WebClient.miscTexts[50]);
	}

	/** A cached page (title, URL, bytes) while the page cache has not expired. */
	public final MenuItem loadResource(String url) {
		long now = System.currentTimeMillis();
		// An expired cache is emptied and restarted and gives no page.
		if (now - RmsStore.lastSync > RmsStore.cacheDuration) {
			restartCache(now);
			return null;
		}
		StoredEntry e = RmsStore.loadEntry(url);
		if (e == null)
			return null;
		MenuItem item = new MenuItem();
		item.title = e.title;
		item.value = url;
		item.data = (byte[]) e.data;
		return item;
	}

	/**
	 * Keeps a compressed page in the page cache under its URL: a 10-byte header (the time it was
	 * kept, two zero bytes) that loadCachedPage skips, then the stream. A cache older than
	 * cacheDuration is dropped first and starts again now (lastSync).
	 */
	public final void saveResource(String url, String title, byte[] stream) {
		// RmsStore names a record by its length in a byte and its ASCII bytes.
		for (int i = 0; i < url.length(); i++)
			if (url.charAt(i) > 126)
				return;
		// A URL over 127 characters is not kept, since its length has to fit the record name's
		// length byte.
		if (RmsStore.noCache || url.length() > 127)
			return;
		long now = System.currentTimeMillis();
		// More than 60 kept records start the cache again, as an expired cache does.
		if (now - RmsStore.lastSync > RmsStore.cacheDuration || RmsStore.countCachedPages() > 60)
			restartCache(now);
		StoredEntry e = new StoredEntry();
		e.key = url;
		e.title = AppUtils.nullToEmpty(title);
		// The time fills bytes 0 to 7, and bytes 8 and 9 stay zero from the new array. A 3000-byte
		// stream is stored as 3010 bytes.
		byte[] data = new byte[10 + stream.length];
		AppUtils.writeLong(data, 0, now);
		System.arraycopy(stream, 0, data, 10, stream.length);
		e.data = data;
		RmsStore.saveEntry(e);
	}

	/** Empties the page cache and starts its time again at now. */
	private static void restartCache(long now) {
		RmsStore.clearEntries();
		RmsStore.lastSync = now;
		RmsStore.saveExpiry();
	}

	/**
	 * Back and Forward: a web page still in the page cache is built again from it
	 * (PageBuilder.loadCachedPage) at its scroll and focus; a start page is built again with the
	 * bookmarks as they are; any other is shown as it was left.
	 */
	private void revisit(ListWindow w, int i) {
		w.goTo(i);
		BrowserContext old = w.getPage();
		if (old != null && START_PAGE.equals(old.url) && !w.isChildModeNow())
			w.setItemAt(i, createStartPage());
		if (old == null || !old.url.startsWith("http") || w.isChildModeNow())
			return;
		BrowserContext page = new BrowserContext();
		page.url = old.url;
		PageBuilder b = PageBuilder.create(page);
		// The fresh page takes slot i while loadCachedPage runs. A responseCode still at 0 means
		// no cached page, and the old page goes back.
		w.setItemAt(i, page);
		b.beginForm();
		b.loadCachedPage(page.url, this, w);
		if (page.responseCode == 0) {
			w.setItemAt(i, old);
			return;
		}
		b.endForm();
		b.flush();
		page.scrollOffset = old.scrollOffset;
		page.scrollTop = old.scrollTop;
		// The focus is kept only when the rebuilt page still has that item.
		page.selected = old.selected < page.itemTotal ? old.selected : -1;
		importBookmarks();
	}

	/**
	 * Adds the bookmarks a page's favorec options queued (BookmarkScreen.queueCatalog).
	 * importPending stores the queued set alone, so the bookmarks there before are queued again,
	 * with the imported ones they lack, and imported once more. Start pages are built again.
	 */
	public final void importBookmarks() {
		if (BookmarkScreen.importPending())
			rebuildStartPages();
	}

	/** ext:upload_favo: posts the bookmarks (form field favo) to the address set_para gave. */
	private void uploadBookmarks(ListWindow w) {
		String to = DownloadThread.uploadHref;
		int eq = to == null ? -1 : to.indexOf('=');
		// The target is what follows the first '=' in uploadHref; with no '=' or nothing after it,
		// the upload fails with a message.
		if (eq == -1 || to.substring(eq + 1).trim().length() == 0) {
			showMessage(WebClient.miscTexts[50]);
			return;
		}
		// Method 1 with the single field favo holding the exported bookmarks.
		load(w, to.substring(eq + 1).trim(), 1, new String[] { "favo" },
				new String[] { BookmarkScreen.exportBookmarks() });
	}

	/** True when name gets a value other than the one it has. */
	public final boolean valueChanged(String name, String value) {
		// value must not be null. A name with no value yet always counts as changed.
		return !value.equals(values.get(name));
	}

	public final MenuItem putEntry(String name, String value, boolean isNew) {
		values.put(name, value);
		MenuItem item = new MenuItem();
		item.title = name;
		item.value = value;
		item.state = (byte) (isNew ? 1 : 0);
		return item;
	}

	/** The history index of the page the start page replaces (show_site_bar) in its tab, -1 for none. */
	public final int replacePage(String url, int index, BrowserContext page) {
		if (AppUtils.isEmpty(url))
			return -1;
		// Tabs are searched only when index is negative, the first tab holding the page wins, and
		// the result stays -1 when none does.
		for (int i = 0; index < 0 && i < tabs.size(); i++)
			index = ((ListWindow) tabs.elementAt(i)).indexOf(page);
		return index;
	}

	/** True when the current page has framed blocks. */
	public final boolean hasFrames() {
		ListWindow w = getListWindow();
		BrowserContext page = w == null ? null : w.getPage();
		return page != null && page.frameRefs.size() > 0;
	}

	public final void reloadKeyCodes() {
		SymbolTable.reload();
		refresh();
	}

	/** Saves the settings, the history and the key codes, then ends the MIDlet. */
	public final void quit() {
		// quit runs once; later calls return at once.
		if (quitting)
			return;
		quitting = true;
		for (Enumeration e = loaders.elements(); e.hasMoreElements();)
			((DownloadThread) e.nextElement()).running = 0;
		RmsStore.saveSettings();
		HistoryStore.save();
		Object[] keys = SymbolTable.entries;
		if (keys != null) {
			// Two bytes per key: each entry's second array holds the code at [1]. Ten entries give
			// 20 bytes.
			byte[] codes = new byte[keys.length << 1];
			for (int i = 0; i < keys.length; i++)
				AppUtils.writeShort(codes, i << 1, ((short[]) ((Object[]) keys[i])[1])[1]);
			RmsStore.saveKeyCodes(codes);
		}
		// The MIDlet ends only after every save above.
		app.notifyDestroyed();
	}
}
