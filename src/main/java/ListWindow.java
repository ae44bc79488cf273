import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One tab: paints the BrowserContext PageBuilder laid out, keeps its focus and scroll, opens
 * links and form controls and runs form tasks, and holds the tab's soft-key commands, popup
 * menu, the module (Layout) driving it and its page history.
 */
public final class ListWindow implements CommandListener {

	/** The colours addChars writes for "the text colour" and "the link colour". */
	private static final int TEXT_COLOR = -1577058305;
	/**
	 * Only these two stored colours are swapped for the palette; any other stored colour is drawn
	 * as is.
	 */
	private static final int LINK_COLOR = -1560281089;

	public Menu menu;
	public Menu popup;
	public Menu overlay;
	/** The module that owns this window, or null. */
	public Layout layout;

	private final Screen screen;
	private final Vector history = new Vector();
	/**
	 * -1 while the history is empty; otherwise an index into history.
	 */
	private int current = -1;
	/** A module page shown instead of the history's page (setContext), or null. */
	private BrowserContext context;
	private Handle left, right, ownLeft, ownRight;
	/** Set while a layout handles a key or command, so what it hands back is not sent again. */
	private boolean inLayout;
	/** Set while a confirmed action runs, so its enterInputMode call returns false. */
	private boolean confirmed;
	private Layout promptLayout;
	private byte promptAction;
	private Object promptData;
	/** The text box, option list or prompt up for this window, and the entry it edits. */
	Displayable editor;
	private DeckEntry editing;
	final Command okCommand = new Command(WebClient.editCommands[0], Command.OK, 1);
	final Command cancelCommand = new Command(WebClient.editCommands[1], Command.CANCEL, 2);
	private int viewTop;
	/**
	 * Holds the screen default until the first paint sets the real height; focus moves and
	 * scrolling use it.
	 */
	private int viewHeight = Screen.viewHeight;
	/** Text, link, focus fill, focus border, field, field border, button: set per paint. */
	private int[] palette;
	/** Images decoded from the raw bytes of decodedPage, by image slot. */
	private final Hashtable decoded = new Hashtable();
	private BrowserContext decodedPage;

	public ListWindow(Screen screen) {
		this.screen = screen;
	}

	// ---- commands, popups, modules

	/** Shows the soft-key commands; the first pair shown is the window's own (see storeCommands). */
	public final void applyCommands(Handle left, Handle right) {
		this.left = left;
		this.right = right;
		// Only the first pair becomes the window's own, so later module commands do not overwrite
		// what dismiss restores.
		if (ownLeft == null && ownRight == null)
			storeCommands(left, right);
		refresh();
	}

	/** Sets the window's own commands, the ones dismiss comes back to. */
	public final void storeCommands(Handle left, Handle right) {
		ownLeft = left;
		ownRight = right;
	}

	public final Handle getItemLeftCommand() {
		return left;
	}

	public final Handle getItemRightCommand() {
		return right;
	}

	/**
	 * A soft-key command: cancel closes the open popup; otherwise the module of the window or of
	 * the page gets it, and what it hands back (or with no module) goes to the Screen.
	 */
	public final void handleCommand(Handle command) {
		if (command == null)
			return;
		// Cancel is recognised by identity with the Screen's last handle, not by label or code.
		if (popup != null && popup.open == 1 && command == screen.lastHandle) {
			popup.detach();
			refresh();
			return;
		}
		Layout owner = owner();
		// The inLayout guard sends a command the module hands back to the Screen instead of
		// recursing into the module; finally clears it even when the module throws.
		if (owner != null && !inLayout) {
			inLayout = true;
			try {
				owner.onCommand(command);
			}
			finally {
				inLayout = false;
			}
		}
		else
			screen.onCommand(command);
		refresh();
	}

	/** Opens a context menu on the window. */
	public final void openMenu(BrowserContext page, Menu menu) {
		if (menu == null)
			return;
		// An open popup is detached first, so only one menu is attached to the window at a time.
		if (popup != null && popup.open == 1)
			popup.detach();
		popup = menu;
		menu.attach(this);
		refresh();
	}

	/** Closes the open popup and repaints. */
	public final void closeAndRepaint() {
		if (popup != null && popup.open == 1)
			popup.detach();
		refresh();
	}

	/** Ends the module shown in the window: its page, menu and commands go, the tab's page is back. */
	public final void dismiss() {
		if (popup != null && popup.open == 1)
			popup.detach();
		context = null;
		layout = null;
		menu = null;
		// Fields are cleared before the commands are reapplied, so owner() no longer finds the
		// module.
		applyCommands(ownLeft, ownRight);
	}

	/** True while a module page is shown instead of the tab's pages. */
	public final boolean isChildModeNow() {
		return context != null;
	}

	/** Shows a module page (BookmarkScreen) in this window, outside the page history. */
	public final void setContext(BrowserContext page) {
		context = page;
		if (page != null)
			reveal(page);
		refresh();
	}

	/** The module of the window, else the one embedded in its page, or null. */
	Layout owner() {
		BrowserContext page = getPage();
		// The window's own module takes precedence over the one embedded in the page.
		return layout != null ? layout : page == null ? null : page.layout;
	}

	// ---- page history

	public final BrowserContext getPage() {
		if (context != null)
			return context;
		return current >= 0 && current < history.size() ? (BrowserContext) history.elementAt(current) : null;
	}

	/** Navigates to the page: the pages after the current one are dropped, the page is appended. */
	public final void showItem(BrowserContext page) {
		if (page == null)
			return;
		// Drops the forward pages. E.g. history [A, B, C] with current 0 keeps [A] before the new
		// page is added.
		while (history.size() > current + 1)
			history.removeElementAt(history.size() - 1);
		// The same URL again (a refresh) takes the current page's place.
		if (current >= 0 && current < history.size() && page.url != null
				&& page.url.equals(((BrowserContext) history.elementAt(current)).url))
			history.removeElementAt(current);
		// E.g. [A, B] with current 1, showing B again, gives [A, B] with current 1, not [A, B, B].
		history.addElement(page);
		current = history.size() - 1;
		refresh();
	}

	public final void setItemAt(int index, BrowserContext page) {
		if (index >= 0 && index < history.size() && page != null) {
			history.setElementAt(page, index);
			refresh();
		}
	}

	public final int indexOf(BrowserContext page) {
		return history.indexOf(page);
	}

	/** Puts the page into the history at index (clamped), the current page staying current. */
	public final void attach(BrowserContext page, int index) {
		if (page == null)
			return;
		index = Math.max(0, Math.min(index, history.size()));
		history.insertElementAt(page, index);
		// Inserting at or before current shifts it, so the same page stays current. E.g. [A, B]
		// with current 1, attach(C, 0) gives [C, A, B] with current 2. With no current page, index
		// 0 becomes current.
		if (index <= current || current < 0)
			current++;
	}

	/** The history index of the next (1) or previous (-1) page, or -1. */
	public final int findNextIndex(int direction) {
		int i = current + direction;
		// E.g. current 0 and direction -1 gives -1, so there is no Back.
		return i >= 0 && i < history.size() ? i : -1;
	}

	/** Back and Forward: the page at index becomes current, with its own scroll and focus. */
	public final void goTo(int index) {
		if (index >= 0 && index < history.size()) {
			current = index;
			refresh();
		}
	}

	// ---- repaint and layout

	public final void refresh() {
		if (screen != null)
			screen.repaint();
	}

	/** Lays out what is pending on the page shown (flushPage), then repaints. */
	public final void flush() {
		BrowserContext page = getPage();
		if (page != null)
			relayout(page);
		refresh();
	}

	/** Lays the page out again from its anchorItem, if it has one. */
	private static void relayout(BrowserContext page) {
		page.resetLayout();
		// anchorItem -1 means there is no item to lay out from, so only the resets run.
		if (page.anchorItem != -1)
			PageBuilder.create(page, true).flushPage();
		page.resetLayout();
	}

	/** The first screen of a loading page is ready: show it. */
	public final void showContent() {
		BrowserContext page = getPage();
		if (page != null)
			page.resetLayout();
		refresh();
	}

	/** Action 6: show the page from its top with its first field or link focused. */
	public final void handleAction(byte action) {
		BrowserContext page = getPage();
		// Every action other than 6 is ignored.
		if (action != 6 || page == null)
			return;
		page.scrollOffset = 0;
		page.selected = -1;
		// The loop stops at the first focusable item; with none, selected stays -1.
		for (int i = 0; i < page.itemTotal && page.selected == -1; i++)
			if (focusable(page, i))
				page.selected = (short) i;
		refresh();
	}

	// ---- keys and pointer

	/** Keys: arrows move the focus and page, select opens, soft keys run commands. */
	public final void dispatchKey(int keyCode) {
		// While a popup is open it takes every key, including the soft keys.
		if (popup != null && popup.open == 1) {
			popup.handleKey(keyCode);
			return;
		}
		BrowserContext page = getPage();
		if (page == null)
			return;
		// A focused module row (-120) hands its keys to the page's module. inLayout stops a key
		// the module passes back from looping.
		if (page.layout != null && !inLayout && page.selected >= 0 && page.selected < page.itemTotal
				&& page.itemTypes[page.selected] == -120) {
			layoutKey(page.layout, keyCode);
			return;
		}
		// Codes follow the Canvas game actions: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8.
		switch (keyCode) {
			case 1:
				moveFocus(page, -1);
				break;
			case 6:
				moveFocus(page, 1);
				break;
			case 2:
				turnPage(page, -1);
				break;
			case 5:
				turnPage(page, 1);
				break;
			case 8:
				if (page.selected >= 0 && page.selected < page.itemTotal)
					open(page, page.selected);
				break;
			case -6:
				handleCommand(left);
				break;
			case -7:
				handleCommand(right);
				break;
		}
		// Repaints after every key, including keys no case handles.
		refresh();
	}

	/** A tap on the page focuses the item under it and opens it. */
	public final void pointerPressed(int x, int y) {
		if (popup != null && popup.open == 1) {
			popup.handlePointer(x, y);
			return;
		}
		BrowserContext page = getPage();
		if (page == null)
			return;
		// Converts the tap to page coordinates, e.g. viewTop 20, scroll 100, tap y 50 gives page y
		// 130. x is not shifted because the page does not scroll sideways.
		int py = y - viewTop + page.scrollOffset;
		for (int i = 0; i < page.itemTotal; i++) {
			if (!focusable(page, i))
				continue;
			int[] b = boxes(page, i);
			// Any run of a wrapped link counts as a hit.
			for (int k = 0; k < b.length; k += 6) {
				if (AppUtils.inRect(x, py, b[k], b[k + 1], b[k + 2], b[k + 3])) {
					page.selected = (short) i;
					// Goes through dispatchKey so a tap opens items the same way select does,
					// module rows included.
					dispatchKey(8);
					return;
				}
			}
		}
	}

	private void moveFocus(BrowserContext page, int dir) {
		int scroll = page.scrollOffset;
		int sel = page.selected;
		// A focus out of range or out of view counts as none, so the search starts from the first
		// (down) or last (up) item.
		if (sel >= page.itemTotal || sel >= 0 && !inView(page, sel, scroll))
			sel = -1;
		int next = -1;
		for (int i = sel == -1 ? (dir > 0 ? 0 : page.itemTotal - 1) : sel + dir; i >= 0 && i < page.itemTotal; i += dir) {
			if (!focusable(page, i))
				continue;
			int[] e = extent(page, i);
			// With no focus, items lying wholly before the view in the direction of travel are
			// skipped.
			if (sel == -1 && (dir > 0 ? e[1] <= scroll : e[0] >= scroll + viewHeight))
				continue;
			next = i;
			break;
		}
		if (next != -1) {
			int[] e = extent(page, next);
			// The next item gets focus only if part of it is already on screen. Otherwise the view
			// scrolls first, so content between is not skipped.
			if (dir > 0 ? e[0] < scroll + viewHeight : e[1] > scroll) {
				focus(page, next);
				return;
			}
		}
		// Nothing to focus in view: scroll by a page, focusing next if that brings it in.
		int to = clampScroll(page, scroll + dir * pageStep(page));
		// At either end of the page, a key that moves nothing changes nothing.
		if (to == scroll)
			return;
		page.scrollOffset = to;
		if (next != -1 && inView(page, next, to))
			focus(page, next);
		else if (page.selected >= 0 && !inView(page, page.selected, to))
			page.selected = -1;
	}

	/** Left and right: a page up or down; a focus scrolled out moves to the first item in view. */
	private void turnPage(BrowserContext page, int dir) {
		page.scrollOffset = clampScroll(page, page.scrollOffset + dir * pageStep(page));
		if (page.selected >= 0 && page.selected < page.itemTotal && inView(page, page.selected, page.scrollOffset))
			return;
		page.selected = -1;
		for (int i = 0; i < page.itemTotal; i++) {
			if (focusable(page, i) && inView(page, i, page.scrollOffset)) {
				page.selected = (short) i;
				break;
			}
		}
	}

	private void focus(BrowserContext page, int i) {
		page.selected = (short) i;
		int[] e = extent(page, i);
		if (e[1] > page.scrollOffset + viewHeight)
			page.scrollOffset = e[1] - viewHeight;
		if (e[0] < page.scrollOffset)
			page.scrollOffset = e[0];
		page.scrollOffset = clampScroll(page, page.scrollOffset);
	}

	/** Brings the page's focused item into view. */
	private void reveal(BrowserContext page) {
		if (page.selected >= 0 && page.selected < page.itemTotal && !inView(page, page.selected, page.scrollOffset))
			focus(page, page.selected);
	}

	private int pageStep(BrowserContext page) {
		// One line of overlap stays on screen, e.g. view 200 and font 16 give a step of 184. The
		// minimum is 8.
		return Math.max(viewHeight - pageFont(page).getHeight(), 8);
	}

	private int clampScroll(BrowserContext page, int y) {
		// The largest scroll is lineY + 2 - viewHeight, e.g. lineY 500 and view 200 give 302. A
		// page shorter than the view always scrolls to 0.
		return Math.max(0, Math.min(y, page.lineY + 2 - viewHeight));
	}

	private boolean inView(BrowserContext page, int i, int scroll) {
		int[] e = extent(page, i);
		// Partial overlap counts as in view.
		return e[1] > scroll && e[0] < scroll + viewHeight;
	}

	/** Links, controls, list rows and collapsible items that take space and are not disabled. */
	private boolean focusable(BrowserContext page, int i) {
		byte t = page.itemTypes[i];
		if (t == -122 || t == -123 || t == -124 || !AppUtils.isSpecialKey(t, page.itemSubtypes[i]))
			return false;
		// Wrapped text (negative itemY) is exempt, since its size comes from its runs, not the
		// stored width and height.
		if (page.itemY[i] >= 0 && (page.itemWidth[i] <= 0 || page.itemHeight[i] <= 0))
			return false;
		if (t == 12) {
			DeckEntry e = entry(page, i);
			return e != null && !e.disabled;
		}
		return true;
	}

	/** Top and bottom of an item on the page. */
	private int[] extent(BrowserContext page, int i) {
		int[] b = boxes(page, i);
		int top = Integer.MAX_VALUE, bottom = 0;
		for (int k = 0; k < b.length; k += 6) {
			top = Math.min(top, b[k + 1]);
			bottom = Math.max(bottom, b[k + 1] + b[k + 3]);
		}
		// An item with no boxes gets top 0 and bottom 0.
		return new int[] { top == Integer.MAX_VALUE ? 0 : top, bottom };
	}

	/**
	 * The boxes an item covers, six ints each: x, y, width, height and, for text, the run's first
	 * and end char. Wrapped text (negated position) has one box per run: the first at the stored
	 * start, the others at the margin of the lines that follow.
	 */
	private int[] boxes(BrowserContext page, int i) {
		byte t = page.itemTypes[i];
		// A negative itemY marks a wrapped text item, whose stored position is negated.
		if (page.itemY[i] < 0 && (t == 0 || t == 4 && page.itemSubtypes[i] == 0)) {
			try {
				// Link items carry 4 extra leading bytes before the text fields, which are read at
				// the same offsets as plain text.
				int off = page.itemOffsets[i] + (t == 4 ? 4 : 0);
				byte[] d = page.textData;
				Font f = textFont(page, d, off);
				char[] chars = (char[]) page.textParts.elementAt(AppUtils.readInt(d, off + 12));
				int[] runs = (int[]) page.itemPayloads[AppUtils.readShort(d, off + 16)];
				// runs[0] is the run count plus one, and runs[k + 1] ends run k. E.g. {3, 5, 12}
				// gives two boxes, chars 0 to 5 and 5 to 12.
				int n = runs[0] - 1;
				int[] out = new int[n * 6];
				int line = page.itemLine[i];
				for (int k = 0; k < n; k++) {
					int start = k == 0 ? 0 : runs[k], end = runs[k + 1];
					out[k * 6] = k == 0 ? -page.itemX[i] : PageBuilder.DEFAULT_MARGIN;
					// Each later run sits on the next line, at the left margin.
					out[k * 6 + 1] = k == 0 ? -page.itemY[i] : page.lineStarts[line + k];
					out[k * 6 + 2] = end > start ? f.charsWidth(chars, start, end - start) : 0;
					out[k * 6 + 3] = f.getHeight();
					out[k * 6 + 4] = start;
					out[k * 6 + 5] = end;
				}
				return out;
			}
			catch (Exception e) {
				// Bad text data yields one empty box at the stored start, so extent and focus
				// still work.
				return new int[] { -page.itemX[i], -page.itemY[i], 0, 0, 0, 0 };
			}
		}
		// The end value -1 tells paintText to draw the whole char array.
		return new int[] { page.itemX[i], page.itemY[i], page.itemWidth[i], page.itemHeight[i], 0, -1 };
	}

	// ---- opening items

	private void open(BrowserContext page, int i) {
		byte t = page.itemTypes[i];
		if (t == 4)
			openLink(page, AppUtils.readInt(page.textData, page.itemOffsets[i]));
		else if (t == 44)
			toggle(page, i);
		else if (t == 12)
			openControl(page, entry(page, i));
		else if ((t == -120 || t == -121) && owner() != null && !inLayout)
			layoutKey(owner(), 8);
	}

	/** Hands a key to a module, marking that what it hands back is not sent to it again. */
	private void layoutKey(Layout l, int keyCode) {
		inLayout = true;
		try {
			l.handleKey(keyCode);
		}
		finally {
			inLayout = false;
		}
	}

	/** A link record (PageBuilder.addLinkEntry): id, two flags, type, URL. */
	private void openLink(BrowserContext page, int offset) {
		byte[] d = page.indexSink.data();
		boolean variables = d[offset + 6] != 0;
		byte type = d[offset + 7];
		String url = text(bytesAt(d, offset + 8));
		// "img" marks an image that is no link: it is focused for the image commands only.
		if ("img".equals(url))
			return;
		if (variables)
			url = expand(url, page);
		send(page, url, 0, null, null, type);
	}

	/** ext: and other non-web URLs are the Screen's; web URLs load in this tab. */
	private void send(BrowserContext page, String url, int method, String[] names, String[] values, int flag) {
		// An empty URL reloads the current page.
		if (AppUtils.isEmpty(url))
			url = page.url;
		url = UrlUtil.resolve(page.url, url.trim());
		String lower = url.toLowerCase();
		// The scheme test is case-insensitive and runs on the resolved URL.
		if (lower.startsWith("http://") || lower.startsWith("https://"))
			screen.load(this, url, method, names, values);
		else
			screen.openUrl(url, page.url, flag);
	}

	private void openControl(BrowserContext page, DeckEntry e) {
		if (e == null)
			return;
		switch (e.type) {
			case 2:
				e.checked = !e.checked;
				break;
			case 3:
				for (int k = 0; k < page.deckEntries.size(); k++) {
					DeckEntry o = (DeckEntry) page.deckEntries.elementAt(k);
					if (o.tag == 12 && o.type == 3 && o.entryId == e.entryId && AppUtils.equalBytes(o.key, e.key))
						o.checked = o == e;
				}
				break;
			case 14:
				showOptions(e);
				// Text boxes, lists and submits return without repainting; commandAction or the
				// load repaints later.
				return;
			case 4:
			case 28:
			case 6:
			case 8:
			case 9:
				submit(page, e);
				return;
			case 5:
				reset(page, e.entryId);
				break;
			case 30:
			case 31:
				return;
			default:
				edit(e);
				return;
		}
		refresh();
	}

	/**
	 * Runs the go task of a submit, anchor, do, button, image input or search box: WML anchors
	 * and do send their postfields, buttons and image inputs the click values, the rest the form.
	 */
	private void submit(BrowserContext page, DeckEntry e) {
		int g = e.entryId;
		// entryId is the index of the go task in deckEntries; out of range, nothing is sent.
		if (g < 0 || g >= page.deckEntries.size())
			return;
		String key = text(e.key);
		String[][] pair = new String[2][];
		if ("wml:anchor".equals(key) || "wml:do".equals(key))
			AppUtils.collectFieldValues(pair, page, g, 0);
		else if (e.type == 6 || e.type == 8 || e.type == 9)
			AppUtils.collectClickValues(pair, page);
		else
			AppUtils.collectSubmitValues(pair, page);
		go(page, g, pair);
	}

	private void go(BrowserContext page, int g, String[][] pair) {
		DeckEntry task = (DeckEntry) page.deckEntries.elementAt(g);
		// Only a go task (tag 3) sends anything; any other entry leaves the tap without effect.
		if (task.tag != 3)
			return;
		if (pair[0] != null) {
			// A control without a value (a plain button) is not sent.
			Vector names = new Vector(), values = new Vector();
			for (int k = 0; k < pair[0].length; k++) {
				if (pair[1][k] != null) {
					names.addElement(pair[0][k]);
					values.addElement(pair[1][k]);
				}
			}
			// The arrays are rebuilt at the compacted length, so names and values stay paired by
			// index.
			pair[0] = new String[names.size()];
			pair[1] = new String[names.size()];
			names.copyInto(pair[0]);
			values.copyInto(pair[1]);
			AppUtils.substituteValues(pair, page);
		}
		String url = text((byte[]) task.parts.elementAt(0));
		if (url.indexOf('$') != -1)
			url = expand(url, page);
		// flags[0] == 1 selects method 1, anything else method 0; flags[1] is passed through as
		// the openUrl flag.
		send(page, url, task.flags[0] == 1 ? 1 : 0, pair[0], pair[1], task.flags[1]);
	}

	/** Reset: the fields of the form get their default values back. */
	private void reset(BrowserContext page, int form) {
		for (int k = 0; k < page.deckEntries.size(); k++) {
			DeckEntry o = (DeckEntry) page.deckEntries.elementAt(k);
			if (o.tag != 12 || o.entryId != form)
				continue;
			if (o.type == 2 || o.type == 3)
				o.checked = o.defaultChecked;
			else if (o.type == 14 && o.values != o.selected)
				System.arraycopy(o.values, 0, o.selected, 0, o.selected.length);
			else if (o.type == 0 || o.type == 1 || o.type == 18)
				o.label = text(o.labelBytes);
		}
	}

	/** Opens or closes a collapsible item and lays the page out again from it. */
	private void toggle(BrowserContext page, int i) {
		MenuItem m = (MenuItem) page.menuItems.elementAt(page.itemMenus[i]);
		// Any state other than 0 becomes 0.
		m.state = (byte) (m.state == 0 ? 1 : 0);
		page.anchorItem = i;
		relayout(page);
		// The page may have shrunk after relayout, so the scroll is clamped again.
		page.scrollOffset = clampScroll(page, page.scrollOffset);
	}

	/** A text box for a text, password or textarea field or the start page's boxes. */
	private void edit(DeckEntry e) {
		boolean box = e.type == -120;
		// Length from flags[2..3] as an unsigned big-endian short, e.g. 0x01 0x00 gives 256. 0
		// means no limit and becomes 8192 below.
		int max = box ? 1024 : (e.flags[2] & 0xff) << 8 | e.flags[3] & 0xff;
		int constraints = e.type == 1 ? TextField.PASSWORD : TextField.ANY;
		// Bit 2 of the int at flags[4] makes text and password fields numeric.
		if (!box && (e.type == 0 || e.type == 1) && (AppUtils.readInt(e.flags, 4) & 2) != 0)
			constraints |= TextField.NUMERIC;
		String title = box ? text(e.flags) : textOr(e.data, text(e.key));
		TextBox t = new TextBox(title, null, max > 0 ? max : 8192, constraints);
		String value = AppUtils.nullToEmpty(e.label);
		try {
			// The value is cut to the box's maximum, which the device may set lower than
			// requested. A value the constraints reject leaves the box empty.
			t.setString(value.length() > t.getMaxSize() ? value.substring(0, t.getMaxSize()) : value);
		}
		catch (IllegalArgumentException x) {
		}
		t.addCommand(okCommand);
		show(t, e);
	}

	/** The options of a select in a List: one choice (implicit) or many (with Ok). */
	private void showOptions(DeckEntry e) {
		boolean many = e.flags[0] != 0;
		String title = textOr(e.data, WebClient.miscTexts[5]);
		List l = new List(title, many ? List.MULTIPLE : List.IMPLICIT);
		for (int k = 0; k < e.options.size(); k++) {
			l.append((String) ((Object[]) e.options.elementAt(k))[0], null);
			if (many && k < e.selected.length)
				l.setSelectedIndex(k, e.selected[k] == 1);
		}
		// A single-choice select keeps its chosen index in selected[0]; an out-of-range index
		// selects nothing.
		if (!many && e.selected[0] >= 0 && e.selected[0] < l.size())
			l.setSelectedIndex(e.selected[0], true);
		if (many)
			l.addCommand(okCommand);
		show(l, e);
	}

	private void show(Displayable d, DeckEntry e) {
		d.addCommand(cancelCommand);
		d.setCommandListener(this);
		// Remembers the displayable so commandAction ignores events from any other one.
		editor = d;
		editing = e;
		WebClient.instance.display.setCurrent(d);
	}

	/** The text box, option list or yes/no prompt closed: the value is kept and acted on. */
	public final void commandAction(Command c, Displayable d) {
		// Events from a displayable other than the current editor are ignored.
		if (d != editor)
			return;
		DeckEntry e = editing;
		// Cleared before acting, so an action that opens a new editor is not undone.
		editor = null;
		editing = null;
		// Any command but cancel counts as OK, including the implicit list's select command.
		boolean ok = c != cancelCommand;
		// The screen is restored before acting, so a following show or load replaces it.
		WebClient.instance.display.setCurrent(screen);
		BrowserContext page = getPage();
		if (d instanceof Alert) {
			if (ok && promptLayout != null) {
				// While set, enterInputMode returns false, so the module carries out the action
				// instead of prompting again.
				confirmed = true;
				try {
					promptLayout.handleAction(promptAction, promptData);
				}
				finally {
					confirmed = false;
				}
			}
		}
		else if (ok && d instanceof TextBox) {
			e.label = ((TextBox) d).getString();
			if (e.type == -120 && page != null) {
				// An "ext:uip" box opens through the Screen; other start-page boxes submit at
				// once.
				if ("ext:uip".equals(text(e.key)))
					screen.openUrl("ext:uip", page.url, 0);
				else
					submit(page, e);
			}
		}
		else if (ok && d instanceof List) {
			List l = (List) d;
			if (e.flags[0] != 0) {
				// Limited by both lengths, so a shorter selected array or list is not overrun.
				for (int k = 0; k < e.selected.length && k < l.size(); k++)
					e.selected[k] = (byte) (l.isSelected(k) ? 1 : 0);
			}
			else if (l.getSelectedIndex() >= 0) {
				e.selected[0] = (byte) l.getSelectedIndex();
				if (page != null)
					pick(page, (Object[]) e.options.elementAt(l.getSelectedIndex()));
			}
		}
		refresh();
	}

	/** A WML option's onpick: its URL, or the go task of its onpick event. */
	private void pick(BrowserContext page, Object[] option) {
		// option[2] is a direct onpick URL and wins over the event in option[3].
		if (option.length > 2 && option[2] instanceof String && AppUtils.notEmpty((String) option[2]))
			send(page, (String) option[2], 0, null, null, 0);
		else if (option.length > 3 && option[3] instanceof WmlEvent) {
			int g = ((WmlEvent) option[3]).entryIndex;
			if (g >= 0 && g < page.deckEntries.size()) {
				String[][] pair = new String[2][];
				AppUtils.collectFieldValues(pair, page, g, 0);
				go(page, g, pair);
			}
		}
	}

	/**
	 * Type -120: a yes/no prompt for the module's action; true when it is up. On yes the module's
	 * handleAction(action, data) runs again and this call returns false then.
	 */
	public final boolean enterInputMode(byte type, byte action, Object data) {
		if (type != -120 || confirmed)
			return false;
		// The module is captured now; the yes answer goes to this module even if the page changes.
		promptLayout = owner();
		if (promptLayout == null)
			return false;
		promptAction = action;
		promptData = data;
		String[] b = WebClient.bookmarkLabels;
		String question = action == 4 ? b[28] : action == 12 ? b[25] : action == 33 ? b[32] : WebClient.miscTexts[49];
		Alert a = new Alert(WebClient.miscTexts[29], question, null, AlertType.CONFIRMATION);
		a.setTimeout(Alert.FOREVER);
		a.addCommand(okCommand);
		show(a, null);
		return true;
	}

	// ---- painting

	/** Paints the page in view between top and top + height, the focused item framed. */
	public final void paint(Painter p, int top, int height) {
		viewTop = top;
		viewHeight = height;
		Graphics g = p.graphics;
		int width = Screen.screenWidth;
		BrowserContext page = getPage();
		// Only a positive page colour is used, so 0 (black) and negative values fall back to the
		// Screen's colour or white.
		int bg = page != null && page.defaultColor > 0 ? page.defaultColor
				: screen.colors != null ? screen.colors[3] : 0xffffff;
		palette = colorsFor(bg);
		p.save();
		g.clipRect(0, top, width, height);
		p.setColor(bg);
		p.fillRect(0, top, width, height);
		if (page == null) {
			p.restore();
			return;
		}
		// Decoded images belong to one page; switching pages empties the cache.
		if (page != decodedPage) {
			decoded.clear();
			decodedPage = page;
		}
		page.resetLayout();
		// Clamped on every paint because layout may have changed the page length.
		page.scrollOffset = clampScroll(page, page.scrollOffset);
		int scroll = page.scrollOffset;
		int dy = top - scroll;
		Font font = pageFont(page);
		int sel = page.selected >= 0 && page.selected < page.itemTotal && focusable(page, page.selected) ? page.selected : -1;
		// Items are drawn in page coordinates; finally undoes the shift even when the paint fails.
		g.translate(0, dy);
		try {
			for (int l = 0; l < page.lineCount; l++) {
				int c = page.lineColors[l];
				int y0 = page.lineStarts[l], y1 = l + 1 < page.lineCount ? page.lineStarts[l + 1] : page.lineY;
				if (c > 0 && c != bg && y1 > scroll && y0 < scroll + height) {
					p.setColor(c);
					p.fillRect(0, y0, width, y1 - y0);
				}
			}
			// The focus fill goes under the items and the border over them, so both show.
			if (sel != -1 && page.itemTypes[sel] != -120)
				frame(p, page, sel, false);
			for (int i = 0; i < page.itemTotal; i++) {
				try {
					if (AppUtils.getVisibility(page, i, font.getHeight() << 1, height) == 0) {
						g.setFont(font);
						paintItem(p, page, i);
					}
				}
				catch (Exception e) {
				}
			}
			if (sel != -1 && page.itemTypes[sel] != -120)
				frame(p, page, sel, true);
		}
		catch (RuntimeException e) {
			// A page still being built can change under the paint; the next paint shows it whole.
		}
		finally {
			g.translate(0, -dy);
		}
		int bottom = page.lineY + 2;
		if (bottom > height) {
			// E.g. height 200 and bottom 800 give a 50 pixel bar; scroll 300 of 600 puts its top
			// 75 pixels down. The max(…, 1) avoids dividing by zero.
			int bar = Math.max(height * height / bottom, 8);
			p.setColor(palette[5]);
			p.fillRect(width - 3, top + (height - bar) * scroll / Math.max(bottom - height, 1), 2, bar);
		}
		p.restore();
	}

	/** Text, link, focus fill, focus border, field, field border, button: dark or light page. */
	private static int[] colorsFor(int bg) {
		// Weights 299/587/114 per mille for red, green and blue. E.g. 0x808080 gives 128, which
		// takes the light palette.
		int lum = ((bg >> 16 & 0xff) * 299 + (bg >> 8 & 0xff) * 587 + (bg & 0xff) * 114) / 1000;
		if (lum < 128)
			return new int[] { 0xe6e6e6, 0x7fb2ff, 0x2a3f5f, 0x4488e3, 0x303238, 0x70757f, 0x3a3d44 };
		return new int[] { 0x000000, 0x0033cc, 0xd6e4fa, 0x2a6fd6, 0xffffff, 0x8a8f99, 0xe4e7ec };
	}

	private void frame(Painter p, BrowserContext page, int i, boolean border) {
		int[] b = boxes(page, i);
		for (int k = 0; k < b.length; k += 6) {
			// Zero-width boxes, such as empty runs, are not framed.
			if (b[k + 2] <= 0)
				continue;
			if (border)
				p.drawFrame(palette[2], palette[3], b[k] - 1, b[k + 1] - 1, b[k + 2] + 2, b[k + 3] + 2, 4, true);
			else {
				p.setColor(palette[2]);
				p.fillRect(b[k] - 1, b[k + 1] - 1, b[k + 2] + 2, b[k + 3] + 2);
			}
		}
	}

	private void paintItem(Painter p, BrowserContext page, int i) {
		byte t = page.itemTypes[i];
		byte sub = page.itemSubtypes[i];
		int x = page.itemX[i], y = page.itemY[i], w = page.itemWidth[i], h = page.itemHeight[i];
		// Text is painted before the size check because wrapped text has a negative y and no
		// stored size.
		if (t == 0 || t == 4 && sub == 0)
			paintText(p, page, i);
		else if ((w <= 0 || h <= 0) && y >= 0)
			return;
		else if (t == 6 || t == 4 && sub == 6)
			paintImage(p, page, page.itemOffsets[i] + (t == 4 ? 4 : 0), x, y, w, h);
		else if (t == 27) {
			int off = page.itemOffsets[i];
			p.setColor(AppUtils.readInt(page.textData, off + 8));
			// Rule: colour from the int at off + 8, thickness from the int at off, at least 1
			// pixel.
			p.fillRect(x, y, w, Math.max(AppUtils.readInt(page.textData, off), 1));
		}
		else if (t == 12)
			paintControl(p, page, i, entry(page, i), x, y, w, h);
		else if (t == 44) {
			MenuItem m = (MenuItem) page.menuItems.elementAt(page.itemMenus[i]);
			p.drawFrame(palette[6], palette[5], x, y, w, h, 4, false);
			int cy = y + h / 2;
			p.setColor(palette[0]);
			p.fillRect(x + 4, cy, 7, 1);
			if (m.state == 0)
				p.fillRect(x + 7, cy - 3, 1, 7);
			p.drawText(m.title, x + 15, y, w - 17, h, 1, 2, true);
		}
		else if (t == -120)
			BookmarkScreen.paintRow(p, page, i, palette[3], screen);
		else if (t == -121) {
			p.drawFrame(palette[6], palette[5], x, y, w, h, 6, false);
			p.setColor(palette[0]);
			p.drawText(entry(page, i).label, x, y, w, h, 2, 2, true);
		}
	}

	private void paintText(Painter p, BrowserContext page, int i) {
		byte[] d = page.textData;
		int off = page.itemOffsets[i] + (page.itemTypes[i] == 4 ? 4 : 0);
		int color = AppUtils.readInt(d, off);
		Font f = textFont(page, d, off);
		char[] chars = (char[]) page.textParts.elementAt(AppUtils.readInt(d, off + 12));
		boolean link = page.itemTypes[i] == 4;
		Graphics g = p.graphics;
		g.setFont(f);
		// Text on a coloured line band takes the colours that read on the band.
		int band = page.lineColors[page.itemLine[i]];
		int[] pal = band > 0 ? colorsFor(band) : palette;
		// The two marker colours take the palette for the page or band; any other stored colour is
		// drawn as is.
		p.setColor(color == TEXT_COLOR ? pal[0] : color == LINK_COLOR ? pal[1] : color);
		int[] b = boxes(page, i);
		for (int k = 0; k < b.length; k += 6) {
			int start = b[k + 4], end = b[k + 5] < 0 ? chars.length : b[k + 5];
			if (b[k + 2] <= 0 || end <= start)
				continue;
			g.drawChars(chars, start, end - start, b[k], b[k + 1], Graphics.TOP | Graphics.LEFT);
			// The underline sits one pixel below the baseline for links and underlined fonts.
			if (link || f.isUnderlined())
				p.fillRect(b[k], b[k + 1] + f.getBaselinePosition() + 1, b[k + 2], 1);
		}
	}

	/** An image from the page's images (or decoded from its bytes), else an empty box with its alt. */
	private void paintImage(Painter p, BrowserContext page, int off, int x, int y, int w, int h) {
		int blob = AppUtils.readInt(page.textData, off);
		Image img = image(page, blob);
		p.save();
		// Clipped to the item's box so an oversized image does not spill over other items.
		p.graphics.clipRect(x, y, w, h);
		if (img != null)
			p.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		else {
			outline(p, x, y, w, h);
			p.drawText(text(bytesAt(page.textData, off + 4)), x + 2, y, w - 4, h, 1, 2, false);
		}
		p.restore();
	}

	private Image image(BrowserContext page, int blob) {
		int slot = blob >= 0 && blob < page.imageIndex.length ? page.imageIndex[blob] : -1;
		if (slot < 0)
			return null;
		Image img = slot < page.images.size() ? (Image) page.images.elementAt(slot) : null;
		if (img == null && slot < page.imageData.size() && page.imageData.elementAt(slot) != null) {
			Integer key = new Integer(slot);
			img = (Image) decoded.get(key);
			if (img == null) {
				byte[] data = (byte[]) page.imageData.elementAt(slot);
				try {
					// Only a successful decode is cached; a failure is tried again on the next
					// paint.
					decoded.put(key, img = Image.createImage(data, 0, data.length));
				}
				catch (Exception e) {
				}
			}
		}
		return img;
	}

	private void paintControl(Painter p, BrowserContext page, int i, DeckEntry e, int x, int y, int w, int h) {
		int[] c = palette;
		int ink = e.disabled ? c[5] : c[0];
		Graphics g = p.graphics;
		switch (e.type) {
			case 2:
				field(p, x, y, w, h);
				if (e.checked) {
					p.setColor(ink);
					g.drawLine(x + 2, y + h / 2, x + w / 2 - 1, y + h - 3);
					g.drawLine(x + w / 2 - 1, y + h - 3, x + w - 3, y + 2);
					g.drawLine(x + 2, y + h / 2 + 1, x + w / 2 - 1, y + h - 2);
				}
				break;
			case 3:
				p.setColor(c[4]);
				g.fillArc(x, y, w - 1, h - 1, 0, 360);
				p.setColor(c[5]);
				g.drawArc(x, y, w - 1, h - 1, 0, 360);
				if (e.checked) {
					p.setColor(ink);
					g.fillArc(x + 3, y + 3, w - 6, h - 6, 0, 360);
				}
				break;
			case 4:
			case 5:
			case 6:
			case 9:
			case 28: {
				// A button shows its label; type 6 (button, file) keeps it in data.
				p.drawFrame(c[6], c[5], x, y, w, h, 6, false);
				p.setColor(ink);
				String label = e.type != 6 ? e.label : textOr(e.data, WebClient.miscTexts[51]);
				p.drawText(label, x, y, w, h, 2, 2, true);
				break;
			}
			case 8:
				paintImage(p, page, page.itemOffsets[i], x, y, w, h);
				outline(p, x, y, w, h);
				break;
			case 14: {
				StringBuffer s = new StringBuffer();
				for (int k = 0; k < e.options.size(); k++) {
					// Single-choice selects compare selected[0] with the index; multiple ones test
					// selected[k] == 1.
					boolean on = e.flags[0] == 0 ? e.selected[0] == k : k < e.selected.length && e.selected[k] == 1;
					if (on)
						s.append(s.length() > 0 ? ", " : "").append((String) ((Object[]) e.options.elementAt(k))[0]);
				}
				field(p, x, y, w - h, h);
				p.drawFrame(c[6], c[5], x + w - h, y, h, h, 0, false);
				p.setColor(ink);
				int ax = x + w - h / 2, ay = y + h / 2 - 2;
				g.fillTriangle(ax - 4, ay, ax + 4, ay, ax, ay + 4);
				p.drawText(s.toString(), x + 3, y, w - h - 6, h, 1, 2, true);
				break;
			}
			case -120:
				// The start page's URL and search boxes: the value, or the hint while it is empty.
				field(p, x, y + 2, w, h - 4);
				p.setColor(AppUtils.isEmpty(e.label) ? c[5] : ink);
				p.drawText(AppUtils.isEmpty(e.label) ? text(e.flags) : e.label, x + 3, y + 2, w - 6, h - 4, 1, 2, true);
				break;
			case 30:
			case 31:
				field(p, x, y, w, h);
				p.setColor(ink);
				p.drawText(String.valueOf(e.options.elementAt(0)), x + 3, y, w - 6, h, 1, 2, true);
				break;
			default: {
				field(p, x, y, w, h);
				p.setColor(ink);
				String v = AppUtils.nullToEmpty(e.label);
				if (e.type == 1) {
					StringBuffer s = new StringBuffer();
					for (int k = 0; k < v.length(); k++)
						s.append('*');
					v = s.toString();
				}
				if (e.type != 18) {
					p.drawText(v, x + 3, y, w - 6, h, 1, 2, true);
					break;
				}
				// Textarea: the value in rows of the box's width.
				Font f = g.getFont();
				int lh = f.getHeight() + 2;
				for (int ty = y + 2; v.length() > 0 && ty + lh <= y + h; ty += lh) {
					// At least one character per row so the loop always advances; a newline before
					// the fit ends the row early.
					int n = Math.max(AppUtils.charsFitting(v, w - 6, f), 1);
					int nl = v.indexOf('\n');
					if (nl != -1 && nl < n)
						n = nl + 1;
					p.drawText(v.substring(0, n).trim(), x + 3, ty, w - 6, lh, 1, 1, true);
					v = v.substring(n);
				}
			}
		}
	}

	private void field(Painter p, int x, int y, int w, int h) {
		p.setColor(palette[4]);
		p.fillRect(x, y, w, h);
		outline(p, x, y, w, h);
	}

	private void outline(Painter p, int x, int y, int w, int h) {
		p.setColor(palette[5]);
		p.graphics.drawRect(x, y, w - 1, h - 1);
	}

	// ---- helpers

	static DeckEntry entry(BrowserContext page, int i) {
		int k = page.itemMenus[i];
		return k >= 0 && k < page.deckEntries.size() ? (DeckEntry) page.deckEntries.elementAt(k) : null;
	}

	private static Font pageFont(BrowserContext page) {
		return page.font != null ? page.font : Font.getDefaultFont();
	}

	/** The font of a text item (addChars' fields: colour, flags, font); flag 1 makes it bold. */
	private static Font textFont(BrowserContext page, byte[] d, int off) {
		Font f = (Font) page.fonts.elementAt(AppUtils.readInt(d, off + 8));
		if ((AppUtils.readInt(d, off + 4) & 1) != 0 && !f.isBold())
			f = Font.getFont(f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize());
		return f;
	}

	/** A length-prefixed field: the bytes after the unsigned short at at, as many as it says. */
	static byte[] bytesAt(byte[] d, int at) {
		byte[] bytes = new byte[AppUtils.readShort(d, at)];
		AppUtils.copyFrom(d, at + 2, bytes);
		return bytes;
	}

	private static String text(byte[] bytes) {
		try {
			return AppUtils.decodeUtf(bytes);
		}
		catch (UTFDataFormatException e) {
			// Malformed UTF gives "" rather than an error.
			return "";
		}
	}

	/** The text of bytes, or other when it is empty. */
	private static String textOr(byte[] bytes, String other) {
		String s = text(bytes);
		return AppUtils.notEmpty(s) ? s : other;
	}

	/** Replaces $(name) and $name in a URL with the page's field values and variables, escaped. */
	private static String expand(String url, BrowserContext page) {
		Hashtable fields = AppUtils.buildParamTable(page);
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < url.length()) {
			char ch = url.charAt(i++);
			// A '$' at the very end is kept.
			if (ch != '$' || i >= url.length()) {
				out.append(ch);
				continue;
			}
			// "$$" is an escaped dollar, e.g. "a$$b" gives "a$b".
			if (url.charAt(i) == '$') {
				out.append(ch);
				i++;
				continue;
			}
			int start = i, end;
			if (url.charAt(i) == '(') {
				end = url.indexOf(')', ++start);
				if (end == -1) {
					// "$(" with no closing ')' keeps the '$', and the '(' follows as ordinary
					// text.
					out.append(ch);
					continue;
				}
				i = end + 1;
			}
			else {
				for (end = start; end < url.length() && (AppUtils.isUrlChar(url.charAt(end)) && url.charAt(end) != ':'); end++)
					;
				i = end;
			}
			String name = url.substring(start, end);
			if (name.indexOf(':') > 0)
				name = name.substring(0, name.indexOf(':'));
			Object v = fields == null ? null : fields.get(name);
			// Form fields take precedence over page variables. An unknown name or a non-String
			// value adds nothing.
			if (v == null)
				v = page.variables.get(name);
			if (v instanceof String)
				escape((String) v, out);
		}
		return out.toString();
	}

	private static void escape(String value, StringBuffer out) {
		byte[] bytes = AppUtils.getUtf8Bytes(value);
		for (int k = 0; k < bytes.length; k++) {
			char ch = (char) (bytes[k] & 0xff);
			// ':' is always escaped and '~' is always kept. Bytes of 128 and up are escaped, e.g.
			// 'é' gives %C3%A9.
			if (ch < 128 && (AppUtils.isUrlChar(ch) && ch != ':' || ch == '~'))
				out.append(ch);
			else
				out.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
		}
	}
}
