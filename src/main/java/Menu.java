/*
 * Builds a nested pop-up menu as a tree of MenuItem nodes, draws it as cascading panels and turns
 * key presses and taps into selections or actions. Items hang under a hidden root, and each
 * level's siblings form a circular doubly linked ring. attach must run before the menu is used,
 * because detach restores the owner's commands and reads the owner. paint walks from current up to
 * the top level and draws each level's panel outward, recording every row's rectangle. hitTest
 * later matches taps against those rectangles. refreshEnabled sets which rows can be picked by the
 * menu type and by screen state, and moves current to the first enabled row.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Menu {

    /**
     * Every item ever added, in insertion order; clear uses it to unlink the whole tree.
     */
    private Vector vector = null;
    private Screen screen = null;
    private ListWindow owner = null;
    /**
     * Left and right commands the owner had before attach; detach gives them back.
     */
    Handle savedLeftCommand = null;
    Handle savedRightCommand = null;
    /**
     * Picks the labeling and enabling rules. -125 drops the digit prefix and dispatches the item
     * code; 0 and 1 draw symbol boxes; a negative type other than -125 enters input mode instead
     * of sending the action.
     */
    private byte type = 0;
    /**
     * 1 while attached to an owner, 0 otherwise.
     */
    byte open = 0;
    /**
     * Hidden parent of the top level, never drawn; reaching it while moving up closes the menu.
     */
    private MenuItem root = null;
    /**
     * Selected item at the deepest open level; its chain of parents fixes which panels are drawn.
     */
    private MenuItem current = null;
    private boolean isCompactDisplay = false;
    /**
     * Set by refreshEnabled when no sibling at the current level is enabled; it blocks movement so
     * moveSelection cannot loop forever.
     */
    private boolean isAllDisabled = false;
    /**
     * Anchor for the top panel: left edge, and the y its bottom edge rests on.
     */
    int left = -1;
    int bottom = -1;
    /**
     * Drawing cursor, moved by each drawChildren call so that the next level cascades to the
     * right.
     */
    private int x = -1;
    private int y = -1;
    /**
     * Static, so the value set while drawing is shared by every Menu.
     */
    public static int minWidth = 60;

    public Menu(int size, Screen screen) {
        // Builds a type 0 menu, which the next constructor does not make compact.
        this(40, 0, screen);
    }

    public Menu(int size, int type, Screen screen) {
        // Only type 1 gets the compact layout by default, which keeps the left/bottom anchor set by
        // the caller instead of pinning the menu to the lower-left corner.
        this(size, type, screen, type == 1);
    }

    public Menu(int size, int type, Screen screen, boolean isCompactDisplay) {
        this.vector = new Vector(size);
        this.root = new MenuItem();
        this.screen = screen;
        this.isCompactDisplay = isCompactDisplay;
        this.type = (byte) type;
        this.root.label = "root";
    }

    public final MenuItem addItem(String label, byte action, MenuItem parent) {
        return this.addItem(label, 0, action, parent);
    }

    /**
     * Links a new item as the last child of parent, or of the root when parent is null. code is
     * what a type -125 menu dispatches, and action is stored as key.
     */
    public final MenuItem addItem(String label, int code, byte action, MenuItem parent) {
        MenuItem menuItem = new MenuItem();
        menuItem.label = label;
        menuItem.code = code;
        menuItem.key = action;
        if (parent == null) {
            parent = this.root;
        }

        menuItem.parent = parent;
        // Adding C after A and B: the walk stops at B because B.next is A. It sets B.next to C,
        // A.prev to C, C.prev to B and C.next to A, so the ring stays closed. Each append takes
        // time linear in the sibling count.
        if (parent.child != null) {
            // append at the end of the circular sibling list
            MenuItem child = parent.child;
            while (true) {
                if (child.next == child.parent.child) {
                    child.next = menuItem;
                    parent.child.prev = menuItem;
                    menuItem.prev = child;
                    menuItem.next = parent.child;
                    break;
                }

                child = child.next;
            }
        } else {
            // A single child is its own next and prev, which lets every ring walk stop on
            // returning to parent.child.
            parent.child = menuItem;
            menuItem.next = menuItem;
            menuItem.prev = menuItem;
        }

        // The item is kept in vector whatever its parent, so clear reaches nested items too.
        this.vector.addElement(menuItem);
        return menuItem;
    }

    /**
     * Needs at least one item, since the walk below reads the parent of current and current comes
     * from root.child.
     */
    public final void paint(Painter painter) {
        if (!this.isCompactDisplay) {
            this.left = 1;
            this.bottom = Screen.screenSize[0] - 2;
        }

        // Bounds are cleared first so hitTest only matches rows drawn in this paint; rows left
        // with x, y, width and height of -1 are treated as hidden.
        this.resetBounds(this.root);
        this.x = this.left;
        this.y = this.bottom;
        // Current is pushed first and its top-level ancestor last, so popping draws the outermost
        // panel first. Each drawChildren call then leaves x and y where the next, deeper panel
        // should start.
        Stack stack = new Stack();
        if (this.current == null) {
            this.current = this.root.child;
        }

        MenuItem iter = this.current;
        do {
            stack.push(iter);
        } while ((iter = iter.parent) != null && iter != this.root);

        while (stack.size() != 0) {
            this.drawChildren((MenuItem) stack.pop(), painter);
        }

    }

    /**
     * Draws the panel holding item's siblings, with item highlighted. The panel is sized to the
     * widest label plus the space for the prefix, symbol boxes and arrow. When the level is too
     * tall for the screen it scrolls. Every drawn row's bounds are stored for hitTest. On return x
     * has moved right and y sits on the highlighted row, ready for the deeper level.
     */
    private final void drawChildren(MenuItem item, Painter painter) {
        if (item == null) {
            return;
        }

        Vector vector = new Vector(8);
        // Sentinel index meaning no row highlighted until item is met in the ring walk below.
        int selected = 99999;
        int maxWidth = 0;
        MenuItem iter = item.parent.child;
        MenuItem selectedItem = item;
        Font font = painter.graphics.getFont();
        int itemHeight = font.getHeight();
        // Room for a one-digit prefix such as "3.", matching the label built later.
        int leadingWidth = font.stringWidth("9.");
        // Reserves width for two symbol boxes, which is what the box drawing below can place at
        // the right edge.
        int handleWidth = font.stringWidth("\u56fd\u56fd") + 7;

        do {
            int width = font.stringWidth(iter.label);
            if (this.type != -125) {
                width += leadingWidth;
            }

            if ((this.type == 0 || this.type == 1) && SymbolTable.getCharsForAction((short) iter.key) != null) {
                width += handleWidth;
            }

            if (iter.child != null) {
                width += 7;
            }

            if (maxWidth < width) {
                maxWidth = width;
            }

            if (iter == selectedItem) {
                selected = vector.size();
            }

            vector.addElement(iter);
        } while ((iter = iter.next) != item.parent.child);

        minWidth = font.stringWidth("\u7f2c\u7f2c\u7f2c ");
        if (maxWidth < minWidth) {
            maxWidth = minWidth;
        }

        // 10 px horizontal padding, and 4 px of vertical padding per row.
        maxWidth += 10;
        itemHeight += 4;
        boolean needsScroll = false;
        int itemCount = vector.size();
        // Screen.screenSize[0] serves as the screen height here, as in the anchor set in paint.
        if (itemHeight * itemCount > Screen.screenSize[0]) {
            needsScroll = true;
        }

        int maxVisibleCount = Screen.screenSize[0] / itemHeight;
        int visibleCount = itemCount;
        int panelHeight = itemHeight * itemCount;
        // Scrolling shows one row fewer and uses that row's height for a half-row strip above and
        // below. With a 200 px screen, 20 px rows and 12 items: 240 > 200, so 10 rows fit, 9 are
        // shown and the panel is 200 px tall.
        if (needsScroll) {
            visibleCount = maxVisibleCount - 1;
            panelHeight = (visibleCount + 1) * itemHeight;
            // Marks the level as scrolling so hitTest looks for the scroll strips.
            selectedItem.parent.overflow = 1;
        }

        // The top level grows upward from the anchor at bottom. Deeper levels start at the parent's
        // highlighted row and are pushed up only if they would run past 4 px above the bottom of
        // the screen.
        if (item.parent == this.root) {
            this.y -= panelHeight;
        } else if (this.y + panelHeight > Screen.screenSize[0] - 4) {
            this.y = Screen.screenSize[0] - 4 - panelHeight;
        }

        // Shifts left to keep the panel on screen, then clamps to 0 so a panel wider than the
        // screen starts at the left edge.
        if (this.x + maxWidth > Screen.screenWidth) {
            this.x = Screen.screenWidth - maxWidth;
        }

        if (this.x < 0) {
            this.x = 0;
        }

        if (this.y < 0) {
            this.y = 0;
        }

        // Palette slots: 0 to 2 are panel fill and borders, 3 and 4 the highlight frame, 5 to 7
        // disabled, selected and normal text. 8 to 10 and 13 to 15 are symbol box fill, edge and
        // text when normal or highlighted, 11 and 12 the submenu and scroll arrows.
        int[] palette = new int[]{this.screen.colors[2], this.screen.colors[3], this.screen.colors[4], this.screen.colors[5], this.screen.colors[45], this.screen.colors[46], this.screen.colors[67], this.screen.colors[68], this.screen.colors[69], this.screen.colors[70], this.screen.colors[71], this.screen.colors[72], this.screen.colors[73], this.screen.colors[130], this.screen.colors[131], this.screen.colors[132]};
        painter.setColor(palette[0]);
        painter.graphics.fillRect(this.x, this.y, maxWidth, panelHeight);
        painter.setColor(palette[1]);
        painter.graphics.drawRect(this.x + 1, this.y + 1, maxWidth - 2, panelHeight - 2);
        painter.setColor(palette[2]);
        painter.graphics.drawRect(this.x, this.y, maxWidth, panelHeight);
        // Remains the panel top unless an enabled highlighted row is drawn, and is then where the
        // next level's panel starts.
        int iy = this.y;
        int startIndex = 0;
        if (needsScroll) {
            int centerX = this.x + (maxWidth >> 1);
            int centerY = this.y + (itemHeight >> 2);
            painter.setColor(palette[12]);
            painter.graphics.fillTriangle(centerX, centerY - 2, centerX - 4, centerY + 3, centerX + 4, centerY + 3);
            // Rows start half a row down, below the up-arrow strip.
            this.y += itemHeight >> 1;
            // Keeps the selection on the last visible row once it passes the window. In the
            // 12-item example with selected 11, startIndex is 11 - 8 = 3, so rows 3 to 11 are
            // drawn.
            if (selected - (visibleCount - 1) > 0) {
                startIndex = selected - (visibleCount - 1);
            } else {
                startIndex = 0;
            }
        }

        // ASCII code of the first drawn row's digit prefix, '1' for the first row, as number keys
        // count.
        int labelStart = 49 + startIndex;

        for (int index = startIndex; index < visibleCount + startIndex; ++index) {
            MenuItem entry = (MenuItem) vector.elementAt(index);
            // Bounds are recorded only for drawn rows; rows scrolled out keep the -1 values from
            // resetBounds.
            entry.x = (short) this.x;
            entry.y = (short) this.y;
            entry.width = (short) maxWidth;
            entry.height = (short) itemHeight;
            boolean highlighted = index == selected;
            // A disabled highlighted row gets no frame and does not move iy.
            if (highlighted && entry.enabled) {
                iy = this.y;
                painter.save();
                painter.drawFrame(palette[3], palette[4], this.x + 2, this.y + 2, maxWidth - 4, itemHeight - 3, 0, false);
                painter.restore();
            }

            if (!entry.enabled) {
                painter.setColor(palette[5]);
            } else if (index == selected) {
                painter.setColor(palette[6]);
            } else {
                painter.setColor(palette[7]);
            }

            String displayLabel = null;
            if (this.type != -125) {
                // Builds the two-byte prefix from the digit code and a period, so row indexes 0, 1
                // and 2 read "1.", "2." and "3.".
                displayLabel = AppUtils.concat(new String(new byte[]{(byte) labelStart, 46}), entry.label);
            } else {
                displayLabel = entry.label;
            }

            painter.drawText(displayLabel, this.x + 4, this.y, maxWidth - 2, itemHeight, 1, 2, false);
            char[] handleChars = null;
            if ((this.type == 0 || this.type == 1) && (handleChars = SymbolTable.getCharsForAction((short) entry.key)) != null) {
                int handleCharWidth = font.charWidth('\u56fd') + 2;
                int handleHeight = itemHeight - 4;
                // Boxes are placed from the right edge, each one box width plus 3 px after the
                // previous one.
                int handleX = this.x + maxWidth - handleCharWidth * 2 - 6;
                int handleY = this.y + 3;

                for (int i = 0; i < handleChars.length; ++i) {
                    painter.setColor(highlighted ? palette[13] : palette[8]);
                    painter.graphics.fillRect(handleX + 1, handleY + 1, handleCharWidth - 2, handleHeight - 2);
                    painter.setColor(highlighted ? palette[14] : palette[9]);
                    painter.graphics.drawLine(handleX + 1, handleY, handleX + handleCharWidth - 2, handleY);
                    painter.graphics.drawLine(handleX + 1, handleY + handleHeight - 1, handleX + handleCharWidth - 2, handleY + handleHeight - 1);
                    painter.graphics.drawLine(handleX, handleY + 1, handleX, handleY + handleHeight - 2);
                    painter.graphics.drawLine(handleX + handleCharWidth - 1, handleY + 1, handleX + handleCharWidth - 1, handleY + handleHeight - 2);
                    painter.setColor(highlighted ? palette[15] : palette[10]);
                    painter.drawText(new String(handleChars, i, 1), handleX, handleY - 1, handleCharWidth, handleHeight, 2, 2, false);
                    handleX += handleCharWidth + 3;
                }
            }

            ++labelStart;
            if (entry.child != null) {
                int triX = this.x + maxWidth - 6;
                int triY = this.y + (itemHeight >> 1);
                painter.save();
                if (index == selected) {
                    painter.setColor(palette[11]);
                } else {
                    painter.setColor(palette[12]);
                }

                painter.graphics.fillTriangle(triX + 3, triY, triX - 2, triY + 5, triX - 2, triY - 5);
                painter.restore();
            }

            // Rows are stacked with no gap, so each stored rectangle is exactly itemHeight tall.
            this.y += itemHeight;
        }

        if (needsScroll) {
            int centerX = this.x + (maxWidth >> 1);
            int triY = this.y + (itemHeight >> 2);
            painter.setColor(palette[12]);
            painter.graphics.fillTriangle(centerX, triY + 2, centerX - 4, triY - 2, centerX + 4, triY - 2);
        }

        // The next level starts level with this panel's highlighted row, and 2 px left of its
        // right border so the panels overlap.
        this.y = iy;
        this.x += maxWidth - 2;
        vector.removeAllElements();
    }

    /**
     * Resolves a tap starting from the deepest open level and moving outward. A miss on every
     * level closes the menu; a hit on a scroll strip acts as key 1 or 6; a hit on an enabled row
     * selects it through hitTest and then acts as the select key 8, and one on a disabled row does
     * nothing.
     */
    public final void handlePointer(int x, int y) {
        if (this.current == null) {
            return;
        }

        // Filled deepest level first, so taps on an inner panel win over the panels behind it.
        Vector vector = new Vector();
        MenuItem iter = this.current;
        int action = -1;

        do {
            vector.addElement(iter);
        } while ((iter = iter.parent) != null && iter != this.root);

        // Drops a level after each miss. A hit on an outer level makes that row current, which
        // closes the deeper panels on the next paint.
        while (vector.size() != 0 && (action = this.hitTest((MenuItem) vector.elementAt(0), x, y)) <= -1) {
            vector.removeElementAt(0);
        }

        // 997, a disabled row, matches no branch, so the tap is taken without any effect.
        if (action == -1) {
            this.detach();
        } else if (action == 998) {
            this.handleKey(1);
        } else if (action == 999) {
            this.handleKey(6);
        } else if (action == 0) {
            this.handleKey(8);
        }

    }

    /**
     * Returns -1 for a miss, 998 for the strip above the first drawn row, 999 for the strip below
     * the last drawn row, 997 for a disabled row, and 0 for an enabled row hit, which also makes
     * that row current. Rows with width <= 0 were not drawn in the last paint.
     */
    private final int hitTest(MenuItem item, int x, int y) {
        int action = -1;
        MenuItem iter = item.parent.child;
        MenuItem firstIter = iter;
        // All drawn rows of a level share x and width, so a tap outside them horizontally misses.
        // When the first sibling was scrolled out its x is -1 and this check is skipped.
        if (iter.x >= 0 && (x < iter.x || x > iter.x + iter.width)) {
            action = -1;
            return action;
        }

        boolean isOverflow = item.parent.overflow == 1;
        boolean isScrollBtnPrinted = false;
        boolean isLoopFinished = false;
        // Each scroll strip is half the screen font height tall, measured from the first or last
        // drawn row.
        int scrollPadding = this.screen.font.getHeight() >> 1;

        while (iter != null && !isLoopFinished) {
            if (isOverflow) {
                // The first drawn row found in ring order marks the top of the visible window.
                if (!isScrollBtnPrinted && iter.width > 0) {
                    isScrollBtnPrinted = true;
                    if (isOverflow && y >= iter.y - scrollPadding && y < iter.y) {
                        action = 998;
                        return action;
                    }
                }
            }

            if (iter.width > 0) {
                if (AppUtils.inRect(x, y, iter.x, iter.y, iter.width, iter.height)) {
                    // A disabled row takes the tap but is not picked, as with its number key.
                    action = iter.enabled ? 0 : 997;
                    if (iter.enabled) {
                        this.current = iter;
                    }
                    break;
                }

                // The bottom strip is checked below the row whose next is missing or was not
                // drawn, taken as the last visible row.
                if (isOverflow && !isLoopFinished && (iter.next == null || iter.next.width < 0)) {
                    isLoopFinished = true;
                    if (isOverflow) {
                        int bottom = iter.y + iter.height;
                        if (y >= bottom && y < bottom + scrollPadding) {
                            action = 999;
                            return action;
                        }
                    }
                }
            }

            iter = iter.next;
            // Stops after one full turn of the ring.
            if (iter == firstIter) {
                break;
            }
        }

        return action;
    }

    /**
     * Routes a key to the menu. The number handling repeats onSelect for the chosen row, 42 and 35
     * move up and down a level, and the codes in the switch move, select or close. After a key, a
     * repaint is always requested; the full set of dirty flags is added unless only the highlight
     * moved.
     */
    public final void handleKey(int keyCode) {
        // With nothing selected, any key just closes an open menu.
        if (this.current == null) {
            if (this.open == 1) {
                this.detach();
            }

        } else {
            boolean fullRepaint = true;
            // When no row can be picked, only key 2 acts, going back one level.
            if (this.isAllDisabled) {
                if (2 == keyCode) {
                    this.moveLevel(-1);
                    this.isAllDisabled = false;
                }
            } else if (KeyUtil.isNumberKey(keyCode)) {
                // Type -125 treats 42 and 35 as ordinary selection keys; other types use them to
                // change level.
                if (this.type == -125 || keyCode != 35 && keyCode != 42) {
                    Vector vector = collectSiblings(this.current);
                    int number = -1;
                    if (this.type == -125) {
                        // Type -125 maps key '0' to the first row; other types start at '1'.
                        // Either way the index counts siblings from the level's first child, as
                        // drawn.
                        number = "0123456789*#".indexOf(keyCode);
                    } else {
                        number = "123456789".indexOf(keyCode);
                    }

                    // Keys past the last row, or keys that map to no row, are ignored and cause no
                    // repaint.
                    if (number == -1 || number >= vector.size()) {
                        return;
                    }

                    MenuItem menuItem = (MenuItem) vector.elementAt(number);
                    if (!menuItem.enabled) {
                        return;
                    }

                    // Same selection flow as onSelect.
                    this.current = menuItem;
                    if (this.type == -125) {
                        this.detach();
                        ListWindow w = this.screen.getListWindow();
                        w.dispatchKey(this.current.code);
                    } else {
                        byte action = this.current.key;
                        if (this.current.child == null) {
                            this.detach();
                            if (action != -128) {
                                if (this.type >= 0) {
                                    this.screen.sendAction(action);
                                } else {
                                    this.screen.enterInputMode(this.type, action, null);
                                }
                            }
                        } else {
                            this.moveLevel(1);
                        }
                    }

                    vector.removeAllElements();
                } else if (keyCode == 42) {
                    this.moveLevel(-1);
                } else {
                    this.moveLevel(1);
                }
            } else {
                switch (keyCode) {
                    case -7:
                        this.detach();
                        break;
                    case -6:
                    case 8:
                        this.onSelect();
                        break;
                    case 1:
                        this.moveSelection(-1);
                        fullRepaint = false;
                        break;
                    case 2:
                        this.moveLevel(-1);
                        break;
                    case 5:
                        this.moveLevel(1);
                        fullRepaint = false;
                        break;
                    case 6:
                        this.moveSelection(1);
                        fullRepaint = false;
                }
            }

            // Moves within the open panels set only dirty bit 16 themselves.
            if (fullRepaint) {
                this.screen.dirtyFlags |= 30;
            }

            this.screen.refresh();
        }
    }

    /**
     * direction 1 opens the current item's submenu, and -1 returns to the parent or closes the
     * menu at the top level. Other values are ignored.
     */
    private void moveLevel(int direction) {
        if (direction != -1 && direction != 1 || this.current == null) {
            return;
        }

        if (direction == 1) {
            if (this.current.child != null) {
                this.current = this.current.child;
            }

            // Runs even when there is no child, and may move current to the first enabled sibling.
            this.refreshEnabled();
            this.screen.dirtyFlags |= 16;
        } else if (direction == -1 && this.current.parent != null) {
            if (this.current.parent == this.root) {
                this.detach();
                this.screen.dirtyFlags |= 30;
            } else {
                // Going up does not rerun refreshEnabled, so the parent level keeps its enabled
                // flags.
                this.current = this.current.parent;
            }
        }

    }

    /**
     * Steps around the sibling ring, skipping disabled rows and wrapping past either end.
     */
    private void moveSelection(int direction) {
        if (this.isAllDisabled) {
            return;
        }

        if (direction != -1 && direction != 1 || this.current == null) {
            return;
        }

        // Ends only on an enabled row; the isAllDisabled guard above makes sure one exists.
        do {
            if (direction == 1) {
                this.current = this.current.next;
            } else if (direction == -1) {
                this.current = this.current.prev;
            }
        } while (!this.current.enabled);

        this.screen.dirtyFlags |= 16;
    }

    /**
     * Acts on current. Type -125 closes and hands the item's code to the list window. Otherwise a
     * leaf closes and runs its action unless the action is -128, and an item with children opens
     * its submenu.
     */
    private void onSelect() {
        if (this.current == null) {
            return;
        }
        if (this.type == -125) {
            // detach comes first so the owner gets its commands back before the action runs.
            this.detach();
            ListWindow w = this.screen.getListWindow();
            w.dispatchKey(this.current.code);
        } else {
            byte action = this.current.key;
            if (this.current.child == null) {
                this.detach();
                if (action != -128) {
                    // Non-negative types send the action; negative types enter input mode with the
                    // type and action.
                    if (this.type >= 0) {
                        this.screen.sendAction(action);
                    } else {
                        this.screen.enterInputMode(this.type, action, null);
                    }
                }
            } else {
                this.moveLevel(1);
            }
        }
    }

    /**
     * Requires a prior attach, as it reads owner and then clears it.
     */
    public final void detach() {
        this.open = 0;

        // Restores the pair saved in attach.
        this.owner.applyCommands(this.savedLeftCommand, this.savedRightCommand);
        if (this.owner.popup == this) {
            this.owner.popup = null;
        }

        if (this.owner.overlay == null) {
            this.owner.overlay = null;
        }

        this.owner = null;
    }

    /**
     * Opens the menu for owner with the first top-level item selected.
     */
    public final void attach(ListWindow owner) {
        this.owner = owner;
        this.current = this.root.child;
        // The owner's commands are read before applyCommands replaces them, so detach can restore
        // them.
        this.savedLeftCommand = owner.getItemLeftCommand();
        this.savedRightCommand = owner.getItemRightCommand();
        // While open, the right command becomes the screen's lastHandle.
        owner.applyCommands(this.savedLeftCommand, this.screen.lastHandle);
        this.open = 1;
        this.refreshEnabled();
    }

    /**
     * Sets every row's bounds below and beside it to -1 so only rows drawn in this paint can be
     * hit. Recursion follows both the child and next links, so its depth grows with the sibling
     * count.
     */
    private final void resetBounds(MenuItem it) {
        if (it == null) {
            return;
        }

        if (it.child != null) {
            this.resetBounds(it.child);
        }

        // Stops at the ring's end, where next returns to the first child.
        if (it.next != null && it.next != it.parent.child) {
            this.resetBounds(it.next);
        }

        it.height = -1;
        it.width = -1;
        it.y = -1;
        it.x = -1;
    }

    /**
     * Closes the menu if open, then unlinks every item and empties the root so new items can be
     * added.
     */
    public final void clear() {
        if (this.open == 1) {
            this.detach();
        }

        for (int index = 0; index < this.vector.size(); ++index) {
            MenuItem item = (MenuItem) this.vector.elementAt(index);
            item.label = null;
            item.next = null;
            item.child = null;
            item.parent = null;
        }

        this.vector.removeAllElements();
        this.root.child = null;
        this.open = 0;
    }

    /**
     * Returns current's siblings in ring order from the first child; the indexes match drawn rows
     * and number keys.
     */
    private static Vector collectSiblings(MenuItem current) {
        Vector siblings = new Vector(10);
        MenuItem iter = current.parent.child;

        do {
            siblings.addElement(iter);
        } while ((iter = iter.next) != current.parent.child);

        return siblings;
    }

    /**
     * Sets each sibling's enabled flag from rules chosen by type, then moves current to the first
     * enabled sibling. isAllDisabled becomes true when none is enabled. Type -125 and types
     * without a case keep their flags.
     */
    private final void refreshEnabled() {
        if (this.type == -125) {
            return;
        }

        Vector vector = collectSiblings(this.current);

        for (int index = 0; index < vector.size(); ++index) {
            MenuItem iter = (MenuItem) vector.elementAt(index);
            switch (this.type) {
                // Keys 1, 3 and 5 need page text on the screen.
                case -126: {
                    iter.enabled = true;

                    switch (iter.key) {
                        case 1:
                        case 3:
                        case 5:
                            if (this.screen.pageText.length() <= 0) {
                                iter.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Rules read the list window's page and its selected index. 4, 11, 12 and 15 need
                // a selection and at least one item, 13 and 14 at least two items, and 6 needs the
                // selected item's type to be -120.
                case -120: {
                    iter.enabled = true;

                    ListWindow w = this.screen.getListWindow();
                    BrowserContext entry = w.getPage();
                    short selected = entry.selected;

                    switch (iter.key) {
                        case 4:
                        case 15:
                            if (selected < 0 || entry.itemTotal <= 0) {
                                iter.enabled = false;
                            }
                            break;
                        case 6:
                            if (selected < 0 || entry.itemTypes[selected] != -120) {
                                iter.enabled = false;
                            }
                            break;
                        case 11:
                        case 12:
                            if (selected < 0 || entry.itemTotal <= 0) {
                                iter.enabled = false;
                            }
                            break;
                        case 13:
                        case 14:
                            if (selected < 0 || entry.itemTotal <= 1) {
                                iter.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Type 0 gates navigation, history, tab, selection, font-size and theme items on
                // screen and store state.
                case 0: {
                    iter.enabled = true;

                    ListWindow w = null;
                    BrowserContext entry = null;
                    short selected;
                    switch (iter.key) {
                        case 8:
                            // Needs at least one history entry.
                            if (Screen.history.size() < 1) {
                                iter.enabled = false;
                            }
                            break;
                        case 11:
                            w = this.screen.getListWindow();
                            // 11 and 12 need the list window out of child mode and a next index in
                            // their direction, 1 or -1.
                            if (!w.isChildModeNow() && w.findNextIndex(1) != -1) {
                                break;
                            }

                            iter.enabled = false;
                            break;
                        case 12:
                            w = this.screen.getListWindow();
                            if (!w.isChildModeNow() && w.findNextIndex(-1) != -1) {
                                break;
                            }

                            iter.enabled = false;
                            break;
                        case 14:
                            w = this.screen.getListWindow();
                            entry = w.getPage();
                            if (!w.isChildModeNow() && entry != null && entry.url != null) {
                                break;
                            }

                            iter.enabled = false;
                            break;
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            // Tab items need more than one tab open.
                            if (this.screen.tabs.size() <= 1) {
                                iter.enabled = false;
                            }
                            break;
                        case 36:
                            w = this.screen.getListWindow();
                            entry = w.getPage();
                            // Needs a selected item of a special type; 47 also accepts a zero
                            // pair.
                            if (entry == null || (selected = entry.selected) == -1) {
                                iter.enabled = false;
                            } else if (!AppUtils.isSpecialType(entry.itemTypes[selected], entry.itemSubtypes[selected])) {
                                iter.enabled = false;
                            }
                            break;
                        case 47:
                            w = this.screen.getListWindow();
                            entry = w.getPage();
                            if (entry == null || (selected = entry.selected) == -1) {
                                iter.enabled = false;
                            } else if (!AppUtils.isSpecialType(entry.itemTypes[selected], entry.itemSubtypes[selected]) && !AppUtils.isZeroPair(entry.itemTypes[selected], entry.itemSubtypes[selected])) {
                                iter.enabled = false;
                            }
                            break;
                        case 56:
                            // Keys 56 to 58 are disabled when RmsStore.fontSize equals 2, 1 or 0,
                            // so the option matching the stored size cannot be picked.
                            if (RmsStore.fontSize == 2) {
                                iter.enabled = false;
                            }
                            break;
                        case 57:
                            if (RmsStore.fontSize == 1) {
                                iter.enabled = false;
                            }
                            break;
                        case 58:
                            if (RmsStore.fontSize == 0) {
                                iter.enabled = false;
                            }
                            break;
                        case 65:
                            // Keys 65 to 68 are likewise disabled when themeIndex equals 0 to 3.
                            if (RmsStore.themeIndex == 0) {
                                iter.enabled = false;
                            }
                            break;
                        case 66:
                            if (RmsStore.themeIndex == 1) {
                                iter.enabled = false;
                            }
                            break;
                        case 67:
                            if (RmsStore.themeIndex == 2) {
                                iter.enabled = false;
                            }
                            break;
                        case 68:
                            if (RmsStore.themeIndex == 3) {
                                iter.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 1: {
                    iter.enabled = true;

                    switch (iter.key) {
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            if (this.screen.tabs.size() <= 1) {
                                iter.enabled = false;
                            }
                            break;
                        case 36:
                            ListWindow w = this.screen.getListWindow();
                            BrowserContext it = w.getPage();
                            // Needs a page that is not in mode 1.
                            if (it == null || it.mode == 1) {
                                iter.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        boolean anyEnabled = false;

        // Current jumps to the first enabled sibling, so opening or entering a level always starts
        // at its first pickable row.
        for (int i = 0; i < vector.size(); ++i) {
            if (((MenuItem) vector.elementAt(i)).enabled) {
                this.current = (MenuItem) vector.elementAt(i);
                anyEnabled = true;
                break;
            }
        }

        this.isAllDisabled = !anyEnabled;
        vector.removeAllElements();
    }
}
