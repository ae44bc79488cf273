/*
 * Keeps a tree of bookmarks and catalogs as one flat Vector of MenuItem, with each item linked to
 * its parent by parentId and -1 as the root, and shows the tree as generated "ext:bmk" pages built
 * with PageBuilder. Each view is written into a BrowserContext. Mode 4 reuses the inherited
 * context and menu, while the other modes build a fresh context and hand it to the ListWindow, so
 * page building runs between obtainStore and commitStore. Form pages carry the fields n, v, cl, i,
 * w, id and catalog, and when the save button fires onCommand reads them back and chooses the edit
 * by the page URL. Every change goes through persist, which writes the whole list to RmsStore;
 * static helpers load, import and export the same records without a screen instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BookmarkScreen extends Layout {
    /**
     * Paired with backButton on every form page; pressing it runs the save branch of onCommand,
     * which picks the edit from the page URL.
     */
    private Handle saveButton;
    private Handle backButton;
    /**
     * Created only in mode 2, where it takes the place of the menu command and opens the selected
     * row through openSelected.
     */
    private Handle confirmButton;
    /**
     * Set by persist; closeAndSave rebuilds the screen's start pages only when this is true, so a
     * session with no changes skips that work.
     */
    private boolean modified;
    /**
     * Among items with the same parentId, their order in this Vector is the order shown, and
     * actions 13 and 14 change it by swapping elements.
     */
    private Vector entries;
    /**
     * Last id handed out; it is raised before a new item takes it, and it is stored and restored
     * with the list so that ids are not reused across sessions. Past 32767 the short wraps to
     * negative values.
     */
    private short nextId;
    /**
     * Mode 1 closes the screen after each save or back, mode 2 lists bookmarks for picking and
     * never reloads storage in resetPath, and mode 4 runs embedded in the screen's list window;
     * other values rebuild the list after saving.
     */
    private int mode;
    /**
     * Opened by key 49 over a bookmark row; it offers open (action 6), edit, delete, move up and
     * move down.
     */
    private Menu contextMenu;
    /**
     * Raw import lines collected by queueCatalog; importPending consumes them and sets this back
     * to null.
     */
    private static Vector pendingEntries;

    public BookmarkScreen(Screen owner, ListWindow listWindow, int variant) {
        // Delegates with no initial items and mode 1, so this screen closes after a save or back.
        this(owner, listWindow, null, 1);
    }

    public BookmarkScreen(Screen owner, ListWindow listWindow, Vector initialItems, int mode) {
        // The handles are created before any dispatchCommand call because dispatchCommand and
        // onCommand compare against them by identity.
        super(owner, listWindow);
        this.saveButton = null;
        this.backButton = null;
        this.confirmButton = null;
        this.modified = false;
        this.entries = new Vector();
        this.nextId = 0;
        this.mode = 0;
        this.contextMenu = null;
        this.mode = mode;
        this.primaryHandle = new Handle(WebClient.bookmarkLabels[1], (short)-1);
        this.secondaryHandle = new Handle(WebClient.bookmarkLabels[2], (short)-1);
        this.saveButton = new Handle(WebClient.bookmarkLabels[21], (short)-1);
        this.backButton = new Handle(WebClient.bookmarkLabels[2], (short)-1);
        // Mode 4 passes a null secondary, which dispatchCommand replaces with the screen's home
        // handle.
        if(mode == 4){
            this.buildMenu();
            this.dispatchCommand(this.primaryHandle, null);
        }
        else if (mode != 2) {
            this.buildMenu();
            this.dispatchCommand(this.primaryHandle, this.secondaryHandle);
        } else {
            // Picker mode builds no menu here; its primary command is the confirm button, which
            // opens the selected row.
            this.confirmButton = new Handle(WebClient.bookmarkLabels[24], (short)-1);
            this.dispatchCommand(this.confirmButton, this.secondaryHandle);
        }

        String[] strings = WebClient.bookmarkLabels;
        // The item ids match cases of handleAction: 6 opens, 11 edits, 12 deletes, 13 moves up and
        // 14 moves down. The context menu is built in every mode.
        this.contextMenu = new Menu((byte)10, (byte)-120, this.screen, true);
        this.contextMenu.addItem(strings[31], (byte)6, null);
        this.contextMenu.addItem(strings[8], (byte)11, null);
        this.contextMenu.addItem(strings[13], (byte)12, null);
        this.contextMenu.addItem(strings[9], (byte)13, null);
        this.contextMenu.addItem(strings[10], (byte)14, null);
    }

    private final boolean isEmbedded() {
        return this.mode == 4;
    }

    /**
     * In embedded mode the screen's back handle goes straight to the list window's storeCommands,
     * and the primary handle with no secondary or the home handle is always paired with home
     * before reaching Layout. Outside embedded mode the pair goes to the window when one is
     * attached and is dropped otherwise.
     */
    public final void dispatchCommand(Handle primary, Handle secondary) {
        if (this.isEmbedded()) {
            if (primary == this.screen.backHandle) {
                this.activeDisplay().storeCommands(primary, secondary);
            } else {
                if (primary == this.primaryHandle && (secondary == null || secondary == this.screen.homeHandle)) {
                    secondary = this.screen.homeHandle;
                }

                super.dispatchCommand(primary, secondary);
            }
        } else if (this.window != null) {
            this.window.applyCommands(primary, secondary);
        }

    }

    private final Menu currentMenu() {
        // Embedded mode uses the inherited menu; the other modes use the menu of the attached
        // window.
        return this.isEmbedded() ? this.menu : this.window.menu;
    }

    private final ListWindow activeDisplay() {
        return this.isEmbedded() ? this.screen.getListWindow() : this.window;
    }

    private BrowserContext currentStore() {
        // Where the shown page lives: the inherited context when embedded, otherwise the page of
        // the active window.
        return this.isEmbedded() ? this.context : this.activeDisplay().getPage();
    }

    private final BrowserContext obtainStore() {
        // Embedded views are rebuilt in place. The other modes get a fresh context that
        // commitStore hands to the window, so callers build the page between these two calls.
        return this.isEmbedded() ? this.context : new BrowserContext();
    }

    private final void commitStore(BrowserContext ctx) {
        if (!this.isEmbedded()) {
            this.window.setContext(ctx);
        }

    }

    /**
     * Remembers the focused row as the hashCode of its MenuItem, so writeBookmarkList can focus
     * the same item again after a rebuild. With no selection focusHash becomes 0, which turns that
     * match off. If the selected row has no matching item, the old value stays. Only embedded mode
     * does this, because only there is the same context rebuilt.
     */
    private final void syncSelection() {
        if (this.isEmbedded() && this.context != null) {
            DeckEntry entry;
            if ((entry = this.currentEntry()) != null) {
                MenuItem item;
                if ((item = this.findEntry(entry.entryId)) != null) {
                    this.focusHash = item.hashCode();
                }
            } else {
                this.focusHash = 0;
            }

            // Flags the reused context as changed, since it is about to be rebuilt in place.
            this.context.setChanged(true);
        }

    }

    private final void flushDisplay() {
        // Only a separate window is dismissed; in embedded mode the list stays inside the screen.
        if (!this.isEmbedded()) {
            this.window.dismiss();
        }

    }

    public final void openRoot(BrowserContext ctx) {
        // Reloads from storage (except in mode 2) and then draws the root with the path "/".
        this.resetPath();
        this.requestPath(ctx, "/", (short)-1);
    }

    public final void resetPath() {
        this.folderId = (short)-1;
        // Mode 2 keeps the list it already holds instead of reading storage again.
        if (this.mode != 2) {
            this.loadStorage();
        }

    }

    public final void writeBookmarkList(BrowserContext ctx, PageBuilder pb) {
        // Writes one link row for each direct child of folderId, in the order of entries, after an
        // optional " .. " row. It chooses the focused row by setting ctx.selected and
        // ctx.scrollTop to ctx.cursor as it stands right after that row is added.
        ctx.setMode(7);
        int count = this.entries.size();
        if (this.folderId != -1) {
            // Inside a folder an up row comes first. Its id is the folder's parent, so opening it
            // goes one level up: for folder 7 inside folder 3 the row has id 3 and parentId 7. Its
            // flags 3 set catalog bit 1 plus bit 2.
            MenuItem upEntry = new MenuItem();
            upEntry.title = " .. ";
            upEntry.id = this.findEntry(this.folderId).parentId;
            upEntry.parentId = this.folderId;
            upEntry.flags = 3;
            pb.addItemLink(upEntry);
            // The up row is focused only when there is no target and no remembered row; a later
            // match in the loop below can still move the focus.
            if (this.targetId == -1 || this.focusHash == 0) {
                ctx.scrollTop = ctx.selected = ctx.cursor;
            }
        } else if (!this.isEmbedded() && this.findChildren(-1).length > 0) {
            // At the root of the list page the first row, right after the heading, has the focus.
            ctx.scrollTop = ctx.selected = (short)(ctx.cursor + 1);
        }

        for(int i = 0; i < count; ++i) {
            MenuItem item;
            int itemHash = (item = (MenuItem)this.entries.elementAt(i)).hashCode();
            // Only direct children are listed; deeper items appear when their catalog is opened.
            if (item.parentId == this.folderId) {
                pb.addItemLink(item);
                // The target row, or the row focused before the list was built again, takes the focus.
                if (this.targetId != -1 && this.targetId == item.id || this.focusHash == itemHash) {
                    ctx.scrollTop = ctx.selected = ctx.cursor;
                }
            }
        }

        pb.closeBlock();
    }

    /**
     * Builds the list page for path into browserContext: a heading made of label 0 (label 26 in
     * mode 2), a space and the path, followed by the rows. Any exception while building is
     * swallowed, and the context is left as far as building got.
     */
    private void requestPath(BrowserContext browserContext, String path, short folderId) {
        // Runs before the rebuild, while ctx.selected still points into the old rows.
        this.syncSelection();
        this.currentPath = path;
        this.folderId = folderId;
        String[] strings = WebClient.bookmarkLabels;

        try {
            browserContext.setUrl("ext:bmk");
            // The fixed URL and mode 4 mark this as the list page; form pages differ only by the
            // URL suffix that onCommand matches.
            browserContext.mode = 4;
            PageBuilder builder = PageBuilder.create(browserContext);
            builder.initPageSize(512, 2);
            builder.beginForm();
            String heading;
            if (this.mode != 2) {
                heading = new StringBuffer().append(strings[0]).append(" ").append(this.currentPath).toString();
            } else {
                heading = new StringBuffer().append(strings[26]).append(" ").append(this.currentPath).toString();
            }

            byte[] titleBytes = AppUtils.getUtf8Bytes(heading);
            builder.addText(titleBytes);
            this.writeBookmarkList(browserContext, builder);
            builder.endForm();
            builder.flush();
        } catch (Exception e) {
        }
    }

    private MenuItem findEntry(int searchId) {
        // Searches this screen's list; see findEntryById.
        return findEntryById(this.entries, searchId);
    }

    /**
     * Linear search that returns the first item with searchId, or null if there is none. Callers
     * that walk parent links stop at -1 before calling it, because the root is not an item.
     */
    private static MenuItem findEntryById(Vector entries, int searchId) {
        int count = entries.size();

        for(int i = 0; i < count; ++i) {
            MenuItem entry;
            if ((entry = (MenuItem)entries.elementAt(i)).id == searchId) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns the direct children of parentId in the order of entries, as an empty array (never
     * null) when there are none.
     */
    private MenuItem[] findChildren(int parentId) {
        int count = this.entries.size();
        Vector children = new Vector();

        MenuItem entry;
        for(int i = 0; i < count; ++i) {
            if ((entry = (MenuItem)this.entries.elementAt(i)).parentId == parentId) {
                children.addElement(entry);
            }
        }

        MenuItem[] result = new MenuItem[children.size()];
        children.copyInto(result);
        return result;
    }

    /**
     * Builds the "cl" select for the add-bookmark form. The root option with value -1 comes first,
     * then every catalog (flag bit 1) by title with its id as value. onCommand parses the chosen
     * value back into the new bookmark's parentId.
     */
    private void writeCatalogList(PageBuilder builder) {
        Vector options = new Vector();
        options.addElement(PageBuilder.makeEntryValues(WebClient.bookmarkLabels[27], "-1", true));
        int count = this.entries.size();

        MenuItem entry;
        for(int i = 0; i < count; ++i) {
            if (((entry = (MenuItem)this.entries.elementAt(i)).flags & 1) == 1) {
                options.addElement(PageBuilder.makeEntryValues(entry.title, String.valueOf(entry.id), false));
            }
        }

        byte[] selectNameBytes = AppUtils.getUtf8Bytes("cl");
        builder.addSelectOptions(selectNameBytes, selectNameBytes, false, false, -1, -1, (byte)0, options, Screen.defaultStyle);
    }

    /**
     * Builds an edit form into browserContext. editMode 0 adds a bookmark, 1 adds a catalog, 2
     * edits a bookmark, 3 edits a catalog, and 4 is mode 0 plus a hidden w=1 field that makes the
     * saved bookmark carry flag 16. The URL suffix chosen here is what onCommand later matches.
     * Exceptions are swallowed like in requestPath.
     */
    private void sendEditRequest(BrowserContext browserContext, int editMode, byte[] title, byte[] value, int editEntryId) {
        // Captures the focused row before the context it came from is reused or replaced.
        this.syncSelection();
        String[] strings = WebClient.bookmarkLabels;

        try {
            boolean isDefaultSelected = false;
            String baseUrl = "ext:bmk";
            String buttonSuffix = null;
            PageBuilder pb = PageBuilder.create(browserContext);
            pb.initPageSize(512, 2);
            pb.beginForm();
            switch (editMode) {
                case 0:
                case 4:
                    // Mode 4 is folded into 0, so the rest of the method treats it as an add, and
                    // isDefaultSelected remembers the extra field.
                    if (editMode == 4) {
                        isDefaultSelected = true;
                        editMode = 0;
                    }

                    pb.addText(AppUtils.getUtf8Bytes(strings[17]));
                    pb.addText(strings[19]);
                    buttonSuffix = "-add-bookmark";
                    break;
                case 1:
                    pb.addText(AppUtils.getUtf8Bytes(strings[18]));
                    pb.addText(strings[6]);
                    buttonSuffix = "-add-catalog";
                    break;
                case 2:
                    pb.addText(AppUtils.getUtf8Bytes(strings[22]));
                    pb.addText(strings[19]);
                    buttonSuffix = "-mod-bookmark";
                    break;
                case 3:
                    pb.addText(AppUtils.getUtf8Bytes(strings[23]));
                    pb.addText(strings[6]);
                    buttonSuffix = "-mod-catalog";
            }

            StringBuffer urlBuffer;
            (urlBuffer = new StringBuffer(baseUrl)).append(buttonSuffix);
            // The context gets its suffixed URL here, while the form is still open, so the saved
            // page can be told apart from the list page.
            browserContext.setUrl(urlBuffer.toString());
            browserContext.mode = 4;
            browserContext.setMode(7);
            pb.closeBlock();
            // Field n carries the title in every mode. Field v, the value, exists only for
            // bookmarks (modes 0 and 2), and only the add form offers the catalog select.
            byte[] fieldName = AppUtils.getUtf8Bytes("n");
            pb.addInput(fieldName, title, fieldName, 1, -1, 1024, 0, -1, -1, false, false, false);
            if (editMode == 0 || editMode == 2) {
                pb.addText(strings[20]);
                pb.closeBlock();
                fieldName = AppUtils.getUtf8Bytes("v");
                pb.addInput(fieldName, value, fieldName, 1, -1, 1024, 0, -1, -1, false, false, false);
                if (editMode == 0) {
                    pb.closeBlock();
                    pb.addText(strings[6]);
                    pb.closeBlock();
                    this.writeCatalogList(pb);
                }
            }

            // Edit forms carry the item id in hidden field i, so the save branch can find the item
            // again after the page round trip.
            if (editMode == 2 || editMode == 3) {
                fieldName = AppUtils.getUtf8Bytes("i");
                pb.addMarkEntry(fieldName, AppUtils.getUtf8Bytes(String.valueOf(editEntryId)), -1, fieldName);
            }

            if (isDefaultSelected) {
                // Only present when the form came from mode 4; the save branch turns its presence
                // into flag 16.
                fieldName = AppUtils.getUtf8Bytes("w");
                pb.addMarkEntry(fieldName, AppUtils.getUtf8Bytes("1"), -1, fieldName);
            }

            pb.endForm();
            pb.flush();
        } catch (Exception e) {
        }
    }

    public final void refresh() {
        // Shows the root list. Because the target folder is -1, navigateTo clears any target row.
        this.navigateTo((short)-1);
    }

    private void reloadCurrent() {
        // Rebuilds the current folder. navigateTo keeps the focused row because the folder id is
        // unchanged, but not at the root.
        this.navigateTo(this.folderId);
    }

    /**
     * Shows folder entryId. It builds the path text by walking parent links up from the folder and
     * pushing each title, then pops them so that the title nearest the root comes first. Example:
     * folder 7 titled B inside folder 3 titled A inside the root pushes B, then A, and pops to
     * "/A/B/". Each id on that chain has to exist in entries, because each findEntry result is
     * used directly.
     */
    private void navigateTo(short entryId) {
        // Staying in the same non-root folder keeps the focused row as the target; any other move
        // clears the target.
        if (this.folderId == entryId && entryId != -1) {
            DeckEntry focused;
            if ((focused = this.currentEntry()) != null) {
                this.targetId = (short)focused.entryId;
            } else {
                this.targetId = -1;
            }
        } else {
            this.targetId = -1;
        }

        this.folderId = entryId;
        String fullPath = "/";
        Stack pathStack = new Stack();

        String segment;
        for(short walkerId = this.folderId; walkerId != -1; walkerId = this.findEntry(walkerId).parentId) {
            MenuItem walkerEntry = this.findEntry(walkerId);
            pathStack.push(walkerEntry.title);
        }

        while(pathStack.size() != 0) {
            segment = (String)pathStack.pop();
            fullPath = fullPath + segment + "/";
        }

        this.currentPath = fullPath;
        // Obtain, build, then commit: a new context has to be filled before the window receives
        // it.
        BrowserContext ctx = this.obtainStore();
        this.requestPath(ctx, this.currentPath, this.folderId);
        this.commitStore(ctx);
        // Puts back the list commands for the mode, since the form pages replace them with save
        // and back.
        if (this.isEmbedded()) {
            this.dispatchCommand(this.primaryHandle, null);
        } else if (this.mode != 2) {
            this.dispatchCommand(this.primaryHandle, this.secondaryHandle);
        } else {
            this.dispatchCommand(this.confirmButton, this.secondaryHandle);
        }

        this.activeDisplay().refresh();
    }

    /**
     * Shows an add form for mode 0, 1 or 4 as sendEditRequest reads it. Title and url prefill the
     * form only when both are given; otherwise both are passed on as null.
     */
    public final void submitEdit(int mode, String title, String url) {
        byte[] titleBytes = null;
        byte[] urlBytes = null;
        if (title != null && url != null) {
            try {
                titleBytes = AppUtils.getUtf8Bytes(title);
                urlBytes = AppUtils.getUtf8Bytes(url);
            } catch (Exception e) {
            }
        }

        BrowserContext ctx = this.obtainStore();
        this.sendEditRequest(ctx, mode, titleBytes, urlBytes, -1);
        this.commitStore(ctx);
        // Swaps in the save and back commands and passes action 6 to the list window, as the edit
        // and move actions also do.
        this.dispatchCommand(this.saveButton, this.backButton);
        this.activeDisplay().handleAction((byte)6);
    }

    // true if targetId lies somewhere below ancestorId in the catalog tree
    private final boolean isDescendant(int ancestorId, int targetId) {
        boolean foundInAncestry = false;

        MenuItem candidate;
        // Walks up from targetId and stops at the first item whose parent is the root. Example
        // with 5 in 3 in the root: (3, 5) sees parent 3 at once and returns true, while (5, 3)
        // sees parent -1 and returns false. An item is never counted as its own descendant.
        for(int searchId = targetId; (candidate = this.findEntry(searchId)).parentId != -1; searchId = candidate.parentId) {
            if (candidate.parentId == ancestorId) {
                foundInAncestry = true;
                break;
            }
        }

        return foundInAncestry;
    }

    /**
     * Maps the selected row to its DeckEntry through itemMenus; returns null when no row is
     * selected, which is when selected is below 0.
     */
    private final DeckEntry currentEntry() {
        BrowserContext ctx;
        short selected;
        if ((selected = (ctx = this.currentStore()).selected) < 0) {
            return null;
        } else {
            return (DeckEntry)ctx.deckEntries.elementAt(ctx.itemMenus[selected]);
        }
    }

    private final int currentIndex() {
        // Row index in the shown context; below 0 means nothing is selected, which the actions
        // check before working.
        return this.currentStore().selected;
    }

    /**
     * Draws one list row: a highlight bar when this is the selected row, an icon chosen by the
     * entry type, and the label cut down to the width left after padding.
     */
    public static final void paintRow(Painter painter, BrowserContext store, int rowIndex, int highlightColor, Screen screen) {
        DeckEntry entry = (DeckEntry)store.deckEntries.elementAt(store.itemMenus[rowIndex]);
        int isSelected = rowIndex == store.selected ? 1 : 0;
        int leftPadding = cellPadding;
        int rowHeight = Layout.rowHeight;
        short rowX = store.itemX[rowIndex];
        int rowY = store.itemY[rowIndex];
        int itemHeight = store.itemHeight[rowIndex];
        // Centres a single text line inside the item: with itemHeight 30 and rowHeight 20, drawY
        // is rowY + 5. The shift is applied after the subtraction.
        int drawY = rowY + (itemHeight - rowHeight >> 1);
        if (isSelected != 0) {
            // highlight bar behind the text of the selected row
            painter.save();
            painter.setColor(highlightColor);
            painter.fillRect(rowX + leftPadding + 2, rowY, store.itemWidth[rowIndex] - leftPadding - 2, itemHeight);
            painter.restore();
        }

        Image icon = null;
        // Type 1 gets image 23 when bit 2 of its first flag byte is set and image 22 otherwise;
        // type 0 gets image 24; any other type draws no icon.
        if (entry.type == 1) {
            if (AppUtils.hasBits(entry.flags[0], 2)) {
                icon = screen.getImage(23);
            } else if ((icon = screen.getImage(22)) == null) {
                ;
            }
        } else if (entry.type == 0) {
            icon = screen.getImage(24);
        }

        if (icon != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the icon's top-left corner sits at
            // rowX, drawY.
            painter.drawImage(icon, rowX, drawY, 20);
        }

        if (isSelected != 0) {
            painter.setColor(16777215);
        } else {
            painter.setColor(1869550);
        }

        String renderedName = entry.label;
        // Example: a 20-character label of which only 12 characters fit in maxWidth is drawn as
        // those 12 characters followed by "..".
        int maxWidth = store.itemWidth[rowIndex] - leftPadding - 2;
        int fitCount;
        if ((fitCount = AppUtils.charsFitting(entry.label, maxWidth, painter.graphics.getFont())) != entry.label.length()) {
            String truncatedBase = entry.label.substring(0, fitCount);
            String finalName = AppUtils.concat(truncatedBase, "..");
            renderedName = finalName;
        } else {
            renderedName = entry.label;
        }

        painter.drawText(renderedName, rowX + leftPadding + 2, rowY, store.itemWidth[rowIndex] - leftPadding - 2, itemHeight, 1, 2, true);
    }

    /**
     * Routes a command handle. Primary attaches the menu. Secondary closes an open menu, climbs
     * one folder, or at the root closes the screen. Save applies the form on screen, back returns
     * to the list or closes, and confirm opens the selected row. Any other handle goes to the list
     * window.
     */
    public final void onCommand(Handle command) {
        if (command == null) {
            ;
        } else if (command == this.primaryHandle) {
            this.currentMenu().attach(this.activeDisplay());
            this.activeDisplay().refresh();
        } else if (command == this.secondaryHandle) {
            // An open menu is closed first; the secondary command only navigates once no menu is
            // open.
            if (this.currentMenu() != null && this.currentMenu().open == 1) {
                this.currentMenu().detach();
                this.activeDisplay().refresh();
            } else if (this.folderId != -1) {
                this.navigateTo(this.findEntry(this.folderId).parentId);
            } else {
                this.closeAndSave();
                this.screen.refreshScreen();
            }
        } else if (command == this.saveButton) {
            // Reads the submitted form fields out of the shown context and applies the edit named
            // by its URL suffix.
            BrowserContext ctx = this.currentStore();
            Hashtable params = AppUtils.buildParamTable(ctx);
            String fieldTitle = null;
            String fieldValue = null;
            Object fieldDefault = null;
            MenuItem newEntry = new MenuItem();
            if (ctx.url.equals("ext:bmk-add-bookmark")) {
                fieldTitle = (String)params.get("n");
                fieldValue = (String)params.get("v");
                fieldDefault = params.get("w");
                // A missing or unparsable cl value files the new bookmark at the root.
                int catalogId = -1;

                try {
                    String catalogParam = (String)params.get("cl");
                    catalogId = Integer.parseInt(catalogParam);
                } catch (Exception ignore) {
                    catalogId = -1;
                }

                // An empty title or value shows label 29 and returns, which leaves the form open
                // and nextId unchanged.
                if (fieldTitle == null || fieldTitle.length() == 0 || fieldValue == null || fieldValue.length() == 0) {
                    this.screen.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                newEntry.title = AppUtils.nullToEmpty(fieldTitle);
                newEntry.value = AppUtils.nullToEmpty(fieldValue);
                // Flags 4 mark a bookmark; flag 16 records the hidden w field, which openSelected
                // later turns into openFlag 1.
                newEntry.flags = 4;
                if (fieldDefault != null) {
                    newEntry.flags |= 16;
                }

                // nextId is raised only after validation, so a rejected form uses no id; the new
                // id stays with the new item on both paths below.
                ++this.nextId;
                newEntry.id = this.nextId;
                newEntry.parentId = (short)catalogId;
                MenuItem duplicate;
                // A same-titled sibling of the same kind in the target catalog goes through action
                // 33, which replaces that sibling with the new item instead of adding a second
                // one.
                if ((duplicate = this.findDuplicate(newEntry)) != null) {
                    MenuItem[] pair = new MenuItem[]{duplicate, newEntry};
                    this.handleAction((byte)33, pair);
                    this.screen.refreshScreen();
                    return;
                }

                this.addEntry(newEntry);
            } else if (ctx.url.equals("ext:bmk-add-catalog")) {
                fieldTitle = (String)params.get("n");
                if (fieldTitle == null || fieldTitle.length() == 0) {
                    this.screen.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                newEntry.title = AppUtils.nullToEmpty(fieldTitle);
                newEntry.value = "";
                // Flags 5 mark a catalog (bit 1) and set bit 4 as bookmarks do; importPending uses
                // the same values.
                newEntry.flags = 5;
                ++this.nextId;
                newEntry.id = this.nextId;
                // This form has no catalog select, so a new catalog always goes into the folder
                // being viewed.
                newEntry.parentId = this.folderId;
                this.addEntry(newEntry);
            } else if (ctx.url.equals("ext:bmk-mod-bookmark")) {
                fieldTitle = (String)params.get("n");
                fieldValue = (String)params.get("v");
                if (fieldTitle == null || fieldTitle.length() == 0 || fieldValue == null || fieldValue.length() == 0) {
                    this.screen.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                // Only title and value change; id, parent, flags and position in entries are kept.
                int targetId = Integer.parseInt((String)params.get("i"));
                MenuItem edited = this.findEntry(targetId);
                edited.title = fieldTitle;
                edited.value = fieldValue;
                this.persist();
            } else if (ctx.url.equals("ext:bmk-mod-catalog")) {
                fieldTitle = (String)params.get("n");
                if (fieldTitle == null || fieldTitle.length() == 0) {
                    this.screen.showMessage(WebClient.bookmarkLabels[29]);
                    return;
                }

                MenuItem edited;
                (edited = this.findEntry(Integer.parseInt((String)params.get("i")))).title = fieldTitle;
                this.persist();
            } else if (ctx.url.equals("ext:bmk-list-catalog")) {
                // The checked catalog's id becomes the moved item's parent, and the view jumps to
                // that catalog. With no catalog checked, the back command runs instead.
                String itemId = (String)params.get("id");
                String destinationId = null;
                fieldDefault = params.get("catalog");
                if (fieldDefault != null) {
                    destinationId = (String)fieldDefault;
                    int entryId = AppUtils.parseNumber(itemId);
                    int destId = AppUtils.parseNumber(destinationId);
                    MenuItem moved;
                    (moved = this.findEntry(entryId)).parentId = (short)destId;
                    this.persist();
                    this.navigateTo((short)destId);
                } else {
                    this.onCommand(this.backButton);
                }
            }

            // Every branch that did not return above ends here: mode 1 closes the screen, the
            // other modes rebuild the current folder.
            if (this.mode == 1) {
                this.closeAndSave();
                this.screen.refreshScreen();
            } else {
                this.reloadCurrent();
            }
        } else if (command == this.backButton) {
            // Outside mode 1 the back command only rebuilds the list, which drops the form page.
            if (this.mode != 1) {
                this.reloadCurrent();
            } else {
                this.closeAndSave();
                this.screen.refreshScreen();
            }
        } else if (command == this.confirmButton) {
            this.openSelected(false);
        } else if (command != null) {
            this.activeDisplay().handleCommand(command);
        }

    }

    /**
     * Dismisses the window (not when embedded) and rebuilds start pages only if something was
     * persisted during this screen's life.
     */
    private final void closeAndSave() {
        this.flushDisplay();
        if (this.modified) {
            this.screen.rebuildStartPages();
        }
    }

    public final void dispatchAction(byte action) {
        this.handleAction(action, null);
    }

    /**
     * Runs an action by id; the ids match those given to the menus in buildMenu and in the
     * constructor. data is used only by action 33.
     */
    public final void handleAction(byte action, Object data) {
        String syncAddress = "u:bsc";
        int index;
        MenuItem entry;
        switch(action) {
            case 1:
                // Acts like key 8, which opens the selected row.
                this.handleKey(8);
                break;
            case 4:
                // The list is cleared only when enterInputMode returns false; a true result leaves
                // it unchanged.
                if (this.activeDisplay().enterInputMode((byte)-120, action, null)) {
                    break;
                }

                // Walks backwards so that a removal does not shift elements not yet visited;
                // read-only items stay.
                for(index = this.entries.size() - 1; index >= 0; --index) {
                    if (!isReadOnly(entry = (MenuItem)this.entries.elementAt(index))) {
                        this.entries.removeElementAt(index);
                    }
                }

                this.persist();
                this.navigateTo((short)-1);
                break;
            case 5:
                // Closes the screen and then sends the fixed "u:bsc" address to the screen.
                this.closeAndSave();
                this.screen.sendCommand(syncAddress);
                break;
            case 6:
                if (this.currentIndex() >= 0) {
                    // Opens with showContextMenu true, so a bookmark goes through openEntry rather
                    // than openUrl.
                    this.openSelected(true);
                }
                break;
            case 11:
                if (this.currentIndex() >= 0) {
                    try {
                        DeckEntry selected;
                        int bookmarkKind = (selected = this.currentEntry()).type;
                        // Type 0 gives editMode 2 and type 1 gives 3, the bookmark and catalog
                        // edit forms of sendEditRequest.
                        int editMode = bookmarkKind + 2;
                        byte[] titleBytes = AppUtils.getUtf8Bytes(selected.label);
                        byte[] valueBytes = selected.data;
                        BrowserContext ctx = this.obtainStore();
                        MenuItem item;
                        if ((item = this.findEntry(selected.entryId)) != null) {
                            // Items that are read-only (bit 8) or carry bit 2 cannot be edited,
                            // and the action ends without a page.
                            if (isReadOnly(item) || AppUtils.hasBits(item.flags, 2)) {
                                return;
                            }

                            this.sendEditRequest(ctx, editMode, titleBytes, valueBytes, selected.entryId);
                            this.commitStore(ctx);
                            this.dispatchCommand(this.saveButton, this.backButton);
                            this.activeDisplay().handleAction((byte)6);
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 12:
                // Deletes only when enterInputMode returns false, and then removes the selected
                // item together with everything below it.
                if (this.currentIndex() >= 0 && !this.activeDisplay().enterInputMode((byte)-120, action, null)) {
                    index = this.currentEntry().entryId;
                    this.removeEntryTree(index);
                    this.persist();
                    this.reloadCurrent();
                }
                break;
            case 13:
                if (this.currentIndex() >= 0) {
                    if ((entry = this.findEntry(this.currentEntry().entryId)) != null && !isReadOnly(entry)) {
                        index = this.entries.indexOf(entry);

                        // Swaps with the nearest earlier sibling that is not read-only. Example:
                        // [A(root), B(in 3), C(root)] with C selected skips B, swaps with A, and
                        // gives [C, B, A].
                        for(int j = index - 1; j >= 0; --j) {
                            MenuItem other;
                            if ((other = (MenuItem)this.entries.elementAt(j)).parentId == entry.parentId && other != entry && !isReadOnly(other)) {
                                this.entries.setElementAt(other, index);
                                this.entries.setElementAt(entry, j);
                                this.persist();
                                break;
                            }
                        }
                    }

                    this.reloadCurrent();
                }
                break;
            case 14:
                if (this.currentIndex() >= 0) {
                    if ((entry = this.findEntry(this.currentEntry().entryId)) != null && !isReadOnly(entry)) {
                        index = this.entries.indexOf(entry);

                        // Swaps with the nearest later sibling, whether or not that sibling is
                        // read-only.
                        for(int j = index + 1; j < this.entries.size(); ++j) {
                            MenuItem other;
                            if ((other = (MenuItem)this.entries.elementAt(j)).parentId == entry.parentId && other != entry) {
                                this.entries.setElementAt(other, index);
                                this.entries.setElementAt(entry, j);
                                this.persist();
                                break;
                            }
                        }
                    }

                    this.reloadCurrent();
                }
                break;
            case 15:
                if (this.currentIndex() >= 0) {
                    try {
                        DeckEntry selected;
                        int movingId = (selected = this.currentEntry()).entryId;
                        MenuItem item;
                        if ((item = this.findEntry(selected.entryId)) != null) {
                            if (isReadOnly(item) || AppUtils.hasBits(item.flags, 2)) {
                                return;
                            }

                            // Builds a catalog picker page whose URL ends in "-list-catalog"; the
                            // save branch of onCommand applies the choice.
                            BrowserContext ctx = this.obtainStore();
                            this.syncSelection();
                            String[] strings = WebClient.bookmarkLabels;

                            try {
                                String baseUrl = "ext:bmk";
                                String suffix = "-list-catalog";
                                PageBuilder builder;
                                (builder = PageBuilder.create(ctx)).initPageSize(512, 6);
                                builder.beginForm();
                                builder.addText(AppUtils.getUtf8Bytes(strings[26]));
                                ctx.setUrl(new StringBuffer().append(baseUrl).append(suffix).toString());
                                ctx.mode = 4;
                                ctx.setMode(7);
                                int count = this.entries.size();
                                byte[] fieldName = AppUtils.getUtf8Bytes("catalog");
                                // All options share the field name "catalog", and the root option
                                // with value -1 comes first, already checked.
                                builder.addCheckbox(fieldName, AppUtils.getUtf8Bytes("-1"), -1, true, 3, fieldName, false, false);
                                builder.addImage(AppUtils.getUtf8Bytes("ext:li:22"), cellPadding, rowHeight, false, -1, null);
                                builder.addText(strings[27]);
                                builder.closeBlock();
                                MenuItem moving = this.findEntry(movingId);

                                for(int i = 0; i < count; ++i) {
                                    MenuItem candidate;
                                    // Skips the moving item itself and every non-catalog. When the
                                    // moving item is a catalog, it also skips catalogs below it,
                                    // so a catalog cannot be moved into its own subtree.
                                    if ((candidate = (MenuItem)this.entries.elementAt(i)).id != movingId && (candidate.flags & 1) == 1 && ((moving.flags & 1) != 1 || !this.isDescendant(movingId, candidate.id))) {
                                        builder.addCheckbox(fieldName, AppUtils.getUtf8Bytes(String.valueOf(candidate.id)), -1, false, 3, fieldName, false, false);
                                        builder.addImage(AppUtils.getUtf8Bytes("ext:li:22"), cellPadding, rowHeight, false, -1, null);
                                        builder.addText(candidate.title, -1);
                                        builder.closeBlock();
                                    }
                                }

                                byte[] idName = AppUtils.getUtf8Bytes("id");
                                // Hidden field id tells the save branch which item to move.
                                builder.addMarkEntry(idName, AppUtils.getUtf8Bytes(String.valueOf(movingId)), -1, idName);
                                // Supplies image 22 under the "ext:li:22" name that each option's
                                // addImage call uses.
                                builder.addImageItem("ext:li:22", this.screen.getImage(22));
                                builder.endForm();
                                builder.flush();
                            } catch (Exception ignored) {
                            }

                            this.commitStore(ctx);
                            this.dispatchCommand(this.saveButton, this.backButton);
                            this.activeDisplay().handleAction((byte)6);
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 21:
                this.submitEdit(0, null, null);
                break;
            case 22:
                this.submitEdit(1, null, null);
                break;
            case 31:
                // Actions 31 and 32 are passed to the screen as its actions 11 and 12.
                this.screen.sendAction((byte)11);
                break;
            case 32:
                this.screen.sendAction((byte)12);
                break;
            case 33:
                // data must be a MenuItem[2] holding {existing, new}. The existing item is removed
                // and the new one appended, so it shows last among its siblings. This runs only
                // when enterInputMode returns false.
                if (!this.activeDisplay().enterInputMode((byte)-120, action, data)) {
                    MenuItem[] pair = (MenuItem[])data;
                    this.entries.removeElement(pair[0]);
                    this.addEntry(pair[1]);
                    if (this.mode != 1) {
                        this.reloadCurrent();
                    } else {
                        this.closeAndSave();
                        this.screen.refreshScreen();
                    }
                }
        }

    }

    /**
     * Each add rewrites the whole stored list through persist.
     */
    private void addEntry(MenuItem newEntry) {
        this.entries.addElement(newEntry);
        this.persist();
    }

    /**
     * Removes depth first, children before the node. A protected node keeps its whole subtree, and
     * a protected child is skipped even when its parent is removed.
     */
    private final void removeEntryTree(int nodeId) {
        MenuItem entry;
        if ((entry = this.findEntry(nodeId)) != null) {
            if (isReadOnly(entry) || AppUtils.hasBits(entry.flags, 2)) {
                return;
            }

            MenuItem[] childList;
            if ((childList = this.findChildren(nodeId)).length > 0) {
                for(int i = 0; i < childList.length; ++i) {
                    this.removeEntryTree(childList[i].id);
                }
            }

            this.entries.removeElement(entry);
        }

    }

    /**
     * Bit 8 marks read-only items, which clearing, editing, moving, deleting and export skip; a
     * null item counts as writable.
     */
    private static final boolean isReadOnly(MenuItem entry) {
        if (entry == null) {
            return false;
        } else {
            return AppUtils.hasBits(entry.flags, 8);
        }
    }

    /**
     * Keys go first to whatever is open: the screen's menu, then the context menu, then the list
     * window's popup. Only when none is open are they handled here.
     */
    public final void handleKey(int keyCode) {
        Menu menu;
        if ((menu = this.currentMenu()) != null && menu.open == 1) {
            menu.handleKey(keyCode);
        } else if (this.contextMenu != null && this.contextMenu.open == 1) {
            this.contextMenu.handleKey(keyCode);
        } else if (this.activeDisplay().popup != null && this.activeDisplay().popup.open == 1) {
            this.activeDisplay().popup.handleKey(keyCode);
        } else {
            boolean passOn = false;
            switch (keyCode) {
                // In embedded mode key -8 deletes a selected list row (type -120) through action
                // 12. Outside embedded mode the key is consumed without any action.
                case -8: {
                    boolean handled;
                    if (!this.isEmbedded()) {
                        handled = true;
                    } else {
                        BrowserContext ctx;
                        short selIndex;
                        if ((selIndex = (ctx = this.currentStore()).selected) < 0) {
                            handled = false;
                        } else if (ctx.itemTypes[selIndex] != -120) {
                            handled = false;
                        } else {
                            this.handleAction((byte)12, null);
                            handled = true;
                        }
                    }

                    passOn = !handled;
                    this.activeDisplay().refresh();
                    break;
                }
                // Keys -7 and -6 run the right and left item commands of the list window through
                // onCommand.
                case -7:
                    this.onCommand(this.activeDisplay().getItemRightCommand());
                    break;
                case -6:
                    this.onCommand(this.activeDisplay().getItemLeftCommand());
                    break;
                case 8:
                // Keys 8 and 53 ('5') open the selected row, and are passed to the window when
                // there is no list row to open.
                case 53:
                    passOn = !this.openSelected(false);
                    break;
                case 48:
                    // Key 48 ('0') closes the list window, but only in embedded mode.
                    if (this.isEmbedded()) {
                        ListWindow display = this.activeDisplay();
                        this.currentStore();
                        display.closeAndRepaint();
                    }
                    break;
                case 49:
                    BrowserContext ctx;
                    short index;
                    if ((index = (ctx = this.currentStore()).selected) >= 0) {
                        // Key 49 ('1') opens the context menu in the overlay window, but only over
                        // a list row.
                        if (ctx.itemTypes[index] == -120) {
                            this.screen.overlayWindow().openMenu(ctx, this.contextMenu);
                            this.screen.overlayWindow().refresh();
                        }
                    }
                    break;
                default:
                    passOn = true;
            }

            if (passOn) {
                // Keys not handled above reach the list window, which keeps its normal navigation.
                this.activeDisplay().dispatchKey(keyCode);
            }

        }
    }

    /**
     * Opens the selected row and returns false when no row is selected or the row is not a list
     * row (type -120). Subtype 1 enters a catalog and subtype 0 opens a bookmark; any list row
     * returns true.
     */
    private boolean openSelected(boolean showContextMenu) {
        BrowserContext ctx;
        short selIndex;
        if ((selIndex = (ctx = this.currentStore()).selected) < 0) {
            return false;
        } else if (ctx.itemTypes[selIndex] != -120) {
            return false;
        } else {
            byte action = ctx.itemSubtypes[selIndex];
            DeckEntry entry = (DeckEntry)ctx.deckEntries.elementAt(ctx.itemMenus[selIndex]);
            if (action == 1) {
                this.navigateTo((short)entry.entryId);
            } else if (action == 0) {
                short entryId = (short)entry.entryId;
                MenuItem bmk;
                // openFlag is 1 for bookmarks saved with flag 16, the w field, and -1 otherwise.
                byte openFlag = (byte)(AppUtils.hasBits((bmk = this.findEntry(entryId)).flags, 16) ? 1 : -1);
                if (this.mode != 2) {
                    if (showContextMenu) {
                        this.screen.openEntry((byte)0, bmk.value, openFlag, (byte)1);
                    } else {
                        this.screen.openUrl(bmk.value, null, openFlag);
                    }
                } else if (bmk.value != null && bmk.value.length() > 0 && RmsStore.showToolbar) {
                    this.screen.openUrl(bmk.value, null, 1);
                }

                this.flushDisplay();
                this.screen.refreshScreen();
            }

            return true;
        }
    }

    /**
     * Marks the screen as changed so that closeAndSave rebuilds the start pages, then writes the
     * list.
     */
    private void persist() {
        this.modified = true;
        persistEntries(this.entries, this.nextId);
    }

    /**
     * On a failed write it asks the home screen to reclaim 122880 bytes and tries once more,
     * ignoring the second result.
     */
    public static void persistEntries(Vector entries, int nextId) {
        if (!writeEntries(entries, nextId)) {
            WebClient.homeScreen.reclaim(122880);
            writeEntries(entries, nextId);
        }

    }

    /**
     * Record layout: int count and short nextId, then for each item a short id, short parentId,
     * byte flags, UTF title and UTF value; loadEntries reads the same order. Any throw, such as a
     * null title or a string over the 65535 encoded bytes that writeUTF allows, returns false.
     */
    private static boolean writeEntries(Vector entries, int nextId) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int count = entries.size();

        MenuItem entry;
        try {
            dos.writeInt(count);
            dos.writeShort(nextId);

            for(int i = 0; i < count; ++i) {
                entry = (MenuItem)entries.elementAt(i);
                dos.writeShort(entry.id);
                dos.writeShort(entry.parentId);
                // Only the low byte of flags is stored; the flags used in this class go up to 29.
                dos.writeByte(entry.flags);
                dos.writeUTF(entry.title);
                dos.writeUTF(entry.value);
            }

            byte[] bytes = baos.toByteArray();
            RmsStore.saveBookmarks(bytes);
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception ignored) {
            }

        }

        return true;
    }

    public final void restoreState() {
        this.loadStorage();
    }

    private void loadStorage() {
        this.nextId = loadEntries(this.entries);
    }

    // fills the vector from storage and returns the stored next id
    private static short loadEntries(Vector entries) {
        byte[] data;
        // With no stored data the method returns 0 and leaves the Vector untouched.
        if ((data = RmsStore.loadBookmarks()) == null) {
            return 0;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            short restoredNextId = 0;

            try {
                int entryCount = dis.readInt();
                restoredNextId = dis.readShort();
                // The list is cleared only after the header is read. A truncated record keeps the
                // items read before it, and the header's next id is still returned.
                entries.removeAllElements();

                for(int i = 0; i < entryCount; ++i) {
                    MenuItem item;
                    (item = new MenuItem()).id = dis.readShort();
                    item.parentId = dis.readShort();
                    item.flags = dis.readByte();
                    item.title = dis.readUTF();
                    item.value = dis.readUTF();
                    entries.addElement(item);
                }
            } catch (Throwable e) {
            } finally {
                try {
                    dis.close();
                    bais.close();
                } catch (Exception ignored) {
                }

            }

            return restoredNextId;
        }
    }

    private void buildMenu() {
        String[] strings = WebClient.bookmarkLabels;
        // The item ids match handleAction: 11, 12, 13 and 14 edit, delete, move up and move down,
        // and 5 closes the screen and sends "u:bsc".
        this.menu = new Menu((byte)10, (byte)-120, this.screen);
        this.menu.addItem(strings[8], (byte)11, null);
        this.menu.addItem(strings[13], (byte)12, null);
        this.menu.addItem(strings[9], (byte)13, null);
        this.menu.addItem(strings[10], (byte)14, null);
        // Action 0 is a submenu parent for add bookmark (21), add catalog (22), move (15) and
        // clear (4).
        MenuItem addParent = this.menu.addItem(strings[7], (byte)0, null);
        this.menu.addItem(strings[5], (byte)21, addParent);
        this.menu.addItem(strings[6], (byte)22, addParent);
        this.menu.addItem(strings[11], (byte)15, addParent);
        this.menu.addItem(strings[14], (byte)4, addParent);
        this.menu.addItem(strings[30], (byte)5, null);
    }

    /**
     * Collects one line in the format parseEntries reads; nothing is stored until importPending
     * runs.
     */
    public static void queueCatalog(String line) {
        if (pendingEntries == null) {
            pendingEntries = new Vector();
        }

        pendingEntries.addElement(line);
    }

    // lines look like "title|parent|url"; mode 0 takes only catalogs (no url), mode 1 the remaining lines
    private static short parseEntries(String[] rawLines, Hashtable catalogMap, Vector entries, short autoIncrement, int filterMode) {
        for(int j = 0; j < rawLines.length; ++j) {
            String line = rawLines[j];
            // In pass 1, lines already taken and nulled by pass 0 are skipped.
            if (filterMode != 1 || line != null) {
                int idx = line.indexOf("|");
                String title = line.substring(0, idx).trim();
                String temp = line.substring(idx + 1, line.length());
                int idx2 = temp.indexOf("|");
                String parent;
                // With a single "|", the remainder after it is the target and there is no parent:
                // "A|u" gives title A and target u. "A|B|u" gives title A, parent B and target u.
                if (idx2 == -1) {
                    parent = null;
                } else {
                    parent = temp.substring(0, idx2).trim();
                }

                String target = temp.substring(idx2 + 1);
                // Pass 0 keeps only lines with an empty target, which are catalogs; pass 1 takes
                // every remaining line.
                if (filterMode != 0 || target == null || target.length() <= 0) {
                    MenuItem item = new MenuItem();
                    // Ids continue from autoIncrement, so with a start of 0 the first item gets id
                    // 1.
                    item.id = ++autoIncrement;
                    item.title = AppUtils.nullToEmpty(title);
                    if (target != null && target.length() > 0) {
                        item.value = AppUtils.nullToEmpty(target);
                        item.flags = 4;
                    } else {
                        item.value = "";
                        item.flags = 5;
                        // Catalog titles map to their ids, and a later catalog with the same title
                        // replaces the earlier entry.
                        catalogMap.put(item.title, new Integer(item.id));
                    }

                    Integer catalogId;
                    // A parent name resolves only to a catalog mapped earlier, whether in pass 0
                    // or earlier in the current pass; otherwise parentId is left unset.
                    if (parent != null && parent.length() != 0 && (catalogId = (Integer)catalogMap.get(parent)) != null) {
                        item.parentId = catalogId.shortValue();
                    }

                    entries.addElement(item);
                    // Nulling the line marks it as taken, so pass 1 does not add it again.
                    rawLines[j] = null;
                }
            }
        }

        return autoIncrement;
    }

    public static final short getDefaultIdFor(short x) {
        return 0;
    }

    /**
     * Turns the queued lines into a new list and stores it in place of the saved bookmarks.
     * Returns false when nothing is queued or when anything throws, for example a line without "|"
     * that makes substring fail.
     */
    public static boolean importPending() {
        try {
            if (pendingEntries != null) {
                Vector entries = new Vector();
                short defaultId = 0;
                Hashtable catalogMap = new Hashtable();
                String[] raw = new String[pendingEntries.size()];
                pendingEntries.copyInto(raw);
                // The queue is dropped before parsing, so a failed import is not kept for a retry.
                pendingEntries.removeAllElements();
                pendingEntries = null;
                // Catalogs go first so that bookmarks in pass 1 can find their parent ids in
                // catalogMap; pass 1 continues numbering from pass 0's last id.
                int nextId = parseEntries(raw, catalogMap, entries, defaultId, 0);
                nextId = parseEntries(raw, catalogMap, entries, (short)nextId, 1);
                persistEntries(entries, nextId);
                entries.removeAllElements();
                catalogMap.clear();
                return true;
            }

            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Writes the stored list in the import format: a fixed header record, then one "title|parent
     * title|value" record for each item that is not read-only. Each record ends with a backquote.
     */
    public static final String exportBookmarks() {
        Vector entries = new Vector();
        loadEntries(entries);
        StringBuffer sb = new StringBuffer("\u7f51\u7ad9\u540d\u79f0|\u4e0a\u7ea7\u76ee\u5f55|URL`");

        MenuItem entry;
        for(int i = 0; i < entries.size(); ++i) {
            if (!isReadOnly(entry = (MenuItem)entries.elementAt(i))) {
                sb.append(entry.title);
                sb.append("|");
                MenuItem parent;
                // Items at the root, or whose parent is missing, get an empty parent field, which
                // import reads as no parent.
                if ((parent = findEntryById(entries, entry.parentId)) != null) {
                    sb.append(parent.title);
                }

                sb.append("|");
                sb.append(entry.value);
                sb.append("`");
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when storage holds no items; otherwise returns the titles of all catalogs,
     * which may be an empty Vector.
     */
    public static Vector listCatalogNames() {
        Vector entries = new Vector();
        loadEntries(entries);
        if (entries.size() < 1) {
            return null;
        } else {
            Vector catalogNames = new Vector();

            for(int i = 0; i < entries.size(); ++i) {
                MenuItem entry = (MenuItem)entries.elementAt(i);
                if ((entry.flags & 1) == 1) {
                    catalogNames.addElement(entry.title);
                }
            }

            return catalogNames;
        }
    }

    /**
     * Looks among the new item's siblings, the children of its parentId, for one whose title
     * equals the new title.
     */
    private MenuItem findDuplicate(MenuItem entry) {
        if (entry.title == null) {
            return null;
        } else {
            MenuItem[] siblings = this.findChildren(entry.parentId);
            // The title check repeats the null guard above; an empty sibling list returns null.
            // Only a sibling of the same kind counts, so a new bookmark never replaces a catalog.
            if (entry.title != null && siblings.length >= 1) {
                for(int i = 0; i < siblings.length; ++i) {
                    if (entry.title.equals(siblings[i].title) && (siblings[i].flags & 1) == (entry.flags & 1)) {
                        return siblings[i];
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }
}
