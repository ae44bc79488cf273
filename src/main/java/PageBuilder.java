/*
 * Lays out a browser page into a BrowserContext. Each add method appends a typed item to the
 * context's parallel item arrays, writes that item's record through out into the body sink, and
 * places the item on the current line with addBox or, for text, with wrapText. Layout state lives
 * in lineX, lineY and pendingGap; breakLine closes a line into the context's line tables, and the
 * next appendTag records the first item of the new line. Font and colour stacks hold the current
 * style, link records go through linkOut into the index sink, and form controls become DeckEntry
 * objects that itemMenus points to. initPageSize must run before any item is added because it
 * creates both output streams, and flushPage lays out again, from stored records, the items from a
 * pending image onward once sizes are known.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PageBuilder {

	/**
	 * Receives every item, line, sink and table this builder writes; all layout state outside this
	 * class is kept here.
	 */
	private BrowserContext page = null;
	/**
	 * Holds Integer indexes into page.fonts; the constructor pushes the bottom entry and popFont
	 * refuses to remove it.
	 */
	private Stack fontStack = null;
	/**
	 * Null until the first pushFont; its value is written into every text record so flushRange can
	 * restore the font.
	 */
	private Integer currentFontIndex = null;
	private Font currentFont = null;
	public Font baseFont = null;
	/**
	 * Colours pushed by pushState; a zero entry keeps the enclosing colour, and popState scans
	 * down for the nearest non-zero one.
	 */
	private Stack stateStack = null;
	/**
	 * Current colour, stored per line in lineColors and used by colorForOutput as the background
	 * to compare against.
	 */
	private int color = -1140850689;
	/**
	 * Bit 1 is set by setBold and cleared by clearBold; the whole value goes into each text
	 * record.
	 */
	private int flags = 0;
	/**
	 * The starting value doubles as a "no override" marker: addChars and colorForOutput compare
	 * against it and resetLinkColor restores it.
	 */
	private int linkColor = -1577058305;
	private int pageLinkColor = -1560281089;
	/**
	 * breakThreshold is computed once here from the starting width; the constructor's later
	 * changes to lineWidth do not alter it.
	 */
	public int lineWidth = Screen.contentWidth;
	public int breakThreshold = lineWidth >> 2;
	/**
	 * Horizontal pen position on the current line; breakLine resets it to the margin.
	 */
	private int lineX = 0;
	/**
	 * Top of the current line; the starting 2 matches page.lineY and lineStarts[0] set by
	 * initPageSize.
	 */
	public int lineY = 2;
	/**
	 * Height of the tallest item placed on the current line so far; resetLine adds it to lineY and
	 * clears it.
	 */
	private int pendingGap = 0;
	public static int DEFAULT_MARGIN = 3;
	public static int DEFAULT_SPACING = 3;
	public static int DEFAULT_INDENT = 2;
	public int margin = DEFAULT_MARGIN;
	public int lineSpacing = DEFAULT_SPACING;
	public int indent = DEFAULT_INDENT;
	/**
	 * Set when a line was broken before its first item exists; the next appendTag records that
	 * item as the line's first and clears it.
	 */
	private boolean needsFlush = false;
	/**
	 * Both streams are created by initPageSize, so no item may be added before that call.
	 */
	private DataOutputStream out = null;
	private DataOutputStream linkOut = null;
	/**
	 * Menu item opened by openItem; while its state is 0, isHidden holds and the boxes of
	 * following items get zero size.
	 */
	private MenuItem currentItem = null;
	/**
	 * Reused by appendBytes for UTF-8 decoding so each call does not allocate a new buffer;
	 * releaseText drops it.
	 */
	private StringBuffer textBuffer = null;

	/**
	 * Defaults to a fully initialised builder in mode 0.
	 */
	public static PageBuilder create(BrowserContext context) {
		return create(context, true, 0);
	}

	public static PageBuilder create(BrowserContext context, boolean init) {
		return create(context, init, 0);
	}

	public static PageBuilder create(BrowserContext context, boolean init, int mode) {
		try {
			// Any Throwable here or from the constructor is rethrown unchecked through
			// sneakyThrow, so callers need no throws clause.
			if (context == null)
				throw new Exception(" TypesetEngine Construct Null ");
			return new PageBuilder(context, init, mode);
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private PageBuilder(BrowserContext context, boolean init, int mode) {
		page = context;
		// With init false only the context is set; stacks, fonts and colour keep their field
		// defaults.
		if (init) {
			fontStack = new Stack();
			stateStack = new Stack();
			color = page.defaultColor;
			// Mode 0 uses the normal content width and current font, mode 1 the small width and
			// small font; the chosen font also becomes page.font.
			switch (mode) {
				case 0 :
					lineWidth = Screen.contentWidth;
					baseFont = page.font = AppUtils.currentFont();
					break;
				case 1 :
					lineWidth = Screen.smallContentWidth;
					baseFont = page.font = AppUtils.smallFont;
					break;
			}
			// A width given by the context takes precedence over the mode's width.
			if (page.widths != null)
				lineWidth = page.widths[0];
			// The navigation page is packed with a line spacing of 1 instead of the default 3.
			if ("ext:lp:lp_navi".equals(page.url))
				lineSpacing = 1;
			// Pushes the base font at its own size as the bottom font-stack entry, which also
			// registers it in page.fonts.
			pushFont(0, 0, baseFont.getSize());
			stateStack.push(new Integer(color));
		}
	}

	public final void initPageSize(int size, int count) {
		initPageSize(size, count, true, true);
	}

	public final void initPageSize(int size, int count, boolean allocate, boolean unused) {
		// With allocate false only the streams are rebuilt, writing onward into the existing
		// sinks.
		if (allocate && page != null) {
			int itemGrow = 64;
			int lineGrow = 32;
			page.pageSize = size;
			// Larger pages grow their tables in bigger steps: size 4096 gives item steps of 128
			// and line steps of 64 instead of 64 and 32.
			if (page.pageSize > 2048) {
				itemGrow = 128;
				lineGrow = 64;
			}
			page.growItems(itemGrow);
			page.growLines(lineGrow);
			// A page built again (the start page's bookmarks) starts with no items and one line.
			page.itemTotal = page.scrollOffset = page.curLine = 0;
			page.cursor = page.lastItem = page.selected = -1;
			page.lineCount = 1;
			page.lineY = page.lineStarts[0] = 2;
			page.imageCount = (short) count;
			page.images = new Vector(count);
			page.imageData = new Vector(count);
			page.blobs = new Vector(count);
			// One slot per image plus one, built through resizeShorts with the fill argument -1.
			page.itemIndex = BrowserContext.resizeShorts(null, count + 1, -1);
			page.imageIndex = BrowserContext.resizeShorts(null, count + 1, -1);
			page.frameRefs = new Vector();
			page.deckEntries = new Vector(itemGrow >> 1);
			// The index sink starts at an eighth of the body size, e.g. 4096 gives 512 bytes.
			page.bodySink = new ByteSink(size);
			page.indexSink = new ByteSink(size >> 3);
			AppUtils.resetArray(page.itemIds);
		}
		out = new DataOutputStream(page.bodySink);
		linkOut = new DataOutputStream(page.indexSink);
	}

	private int indexOfFont(Font font) {
		if (font == null || page.fonts == null)
			return -1;
		// First tries Vector.indexOf; if that misses, fonts are compared by face, style and size.
		int found = page.fonts.indexOf(font);
		if (found != -1)
			return found;
		int sz = page.fonts.size();
		for (int idx = 0; idx < sz; ++idx) {
			Font f = (Font) page.fonts.elementAt(idx);
			if (font.getFace() == f.getFace() && font.getStyle() == f.getStyle() && font.getSize() == f.getSize())
				return idx;
		}
		// An unknown font is appended, so the returned index is the old size.
		page.fonts.addElement(font);
		return sz;
	}

	/**
	 * Passes size 0 and ORs the style into the current one, so styles accumulate until popFont.
	 */
	public final void setFontStyle(int style) {
		pushFont(0, style, 0);
	}

	/**
	 * The argument is ignored; bold (style bit 1) is added at the current size.
	 */
	public final void setFontBold(int unused) {
		pushFont(0, 1, currentFont.getSize());
	}

	public final void setFontSize(int size) {
		pushFont(0, 0, size);
	}

	/**
	 * The first call derives from baseFont, later calls from currentFont, so style bits only add
	 * up; each call pushes one entry and must be paired with popFont.
	 */
	private final void pushFont(int unused, int style, int size) {
		if (currentFontIndex == null)
			currentFont = baseFont;
		currentFont = AppUtils.createFont(currentFont.getFace(), currentFont.getStyle() | style, size);
		currentFontIndex = new Integer(indexOfFont(currentFont));
		fontStack.push(currentFontIndex);
	}

	public final void popFont() {
		try {
			// The bottom entry stays, so extra pops leave the base font in place; any exception
			// leaves the font unchanged.
			if (fontStack.size() > 1) {
				fontStack.pop();
				currentFontIndex = (Integer) fontStack.peek();
				currentFont = (Font) page.fonts.elementAt(currentFontIndex.intValue());
			}
		}
		catch (Exception ig) {
		}
	}

	public final void setBold() {
		flags |= 1;
	}

	public final void clearBold() {
		flags &= ~1;
	}

	/**
	 * Forces a new line even when nothing has been placed on the current one.
	 */
	public final void newLine() {
		breakLine(true, false);
	}

	public final void updateScroll() {
		// The page bottom is the current line top plus its tallest item.
		page.lineY = lineY + pendingGap;
		int clip = Screen.clipHeight;
		if (page.widths != null && page.widths[1] > 0)
			clip = page.widths[1];
		// Only moves the scroll offset back when the bottom lies above the view's lower edge.
		// Example: bottom 500, offset 300, clip 300 gives 500 < 600, so offset becomes 200; bottom
		// 100 with offset 0 gives -200, clamped to 0.
		if (page.lineY < page.scrollOffset + clip)
			page.scrollOffset = page.lineY - clip;
		if (page.scrollOffset < 0)
			page.scrollOffset = 0;
	}

	private void updateLineHeight(int height) {
		// Only a taller item raises the gap, and the page bottom follows it.
		if (height > pendingGap) {
			pendingGap = height;
			page.lineY = lineY + pendingGap;
		}
	}

	private void writeTag(int tag, int subtype) {
		appendTag(tag);
		// The subtype belongs to the item appendTag has just created at the cursor.
		page.itemSubtypes[page.cursor] = (byte) subtype;
	}

	private void appendTag(int tag) {
		BrowserContext bc = page;
		// Grows by half when within one slot of capacity, e.g. itemTotal 64 with length 65 grows
		// to 96. The spare slot lets pushState flag the item at cursor + 1 before it exists.
		if (bc.itemTotal >= bc.itemTypes.length - 1)
			bc.growItems(bc.itemTotal + bc.itemTotal / 2);
		bc.itemTotal++;
		bc.cursor = (short) (bc.cursor + 1);
		bc.itemTypes[bc.cursor] = (byte) tag;
		// The item's record starts at the body sink's current size; flushRange reads it back from
		// this offset.
		page.itemOffsets[page.cursor] = page.bodySink.size();
		if (needsFlush) {
			markLineStart();
			needsFlush = false;
		}
	}

	/**
	 * Returns whether a break happened; an empty line is not broken.
	 */
	public final boolean tryBreakLine() {
		return breakLine(false, false);
	}

	private boolean breakLine(boolean force, boolean markNow) {
		// Breaks only when forced or when something was placed past the margin, so repeated calls
		// do not produce empty lines.
		if (force || lineX > margin) {
			resetLine();
			if (lineX < margin)
				lineX = margin;
			BrowserContext bc = page;
			int startY = lineY;
			// Line tables grow by half when full.
			if (bc.lineCount >= bc.lineStarts.length)
				bc.growLines(bc.lineCount + bc.lineCount / 2);
			bc.lineCount = (short) (bc.lineCount + 1);
			bc.curLine = (short) (bc.curLine + 1);
			// The new line starts at the lineY that resetLine has just advanced.
			bc.lineStarts[bc.curLine] = startY;
			bc.lineY = startY;
			page.lineColors[page.curLine] = color;
			needsFlush = true;
			// markNow is used when the item that starts the new line is already at the cursor;
			// otherwise the next appendTag records it.
			if (markNow) {
				markLineStart();
				needsFlush = false;
			}
			return true;
		}
		return false;
	}

	public final void resetLine() {
		lineX = 0;
		// Example: lineY 2, spacing 3 and a 16-pixel tallest item give 21.
		lineY += lineSpacing + pendingGap;
		pendingGap = 0;
	}

	public final void setLinkColor(int value) {
		linkColor = value;
	}

	public final void resetLinkColor() {
		linkColor = -1577058305;
	}

	private void markLineStart() {
		page.lineFirstItem[page.curLine] = page.cursor;
	}

	private void markItemStart() {
		page.itemLine[page.cursor] = page.curLine;
	}

	private void markColor() {
		page.lineColors[page.curLine] = color;
	}

	public final void addAnchor(String name) {
		// Empty names are ignored; names starting with the prefix are not stored as anchors.
		if (AppUtils.isEmpty(name))
			return;
		String prefix = "ucfocus|";
		if (!name.startsWith(prefix)) {
			// The anchor points at the top of the current line.
			page.anchors.put(name, new Integer(lineY));
		}
		else
			"normal".equals(name.substring(prefix.length(), name.length()).toLowerCase());
	}

	private final boolean isHidden() {
		return (currentItem != null && currentItem.state == 0);
	}

	private void addBox(int width, int height, boolean centered) {
		// A hidden item keeps its real size in the overrides, where flushRange picks it up, but
		// takes no room now.
		if (isHidden()) {
			if (width != 0 && height != 0) {
				page.itemWidthOverride[page.cursor] = (short) width;
				page.itemHeightOverride[page.cursor] = (short) height;
			}
			width = 0;
			height = 0;
		}
		// Centred boxes first break the line, then move the pen to centre the remaining space,
		// e.g. width 240, pen 3 and box 100 give 3 + 68 = 71.
		if (centered && width > 0) {
			breakLine(false, true);
			lineX += (lineWidth - lineX - width) / 2;
		}
		else if (width >= lineWidth - lineX && lineX > margin)
			breakLine(false, true);
		markItemStart();
		updateLineHeight(height);
		page.itemX[page.cursor] = (short) lineX;
		page.itemY[page.cursor] = lineY;
		page.itemWidth[page.cursor] = (short) width;
		page.itemHeight[page.cursor] = height;
		// Only visible items add the indent after themselves.
		lineX += width;
		if (!isHidden())
			lineX += indent;
		// A centred box also closes its line so the next item does not sit beside it.
		if (centered)
			breakLine(false, false);
	}

	private int addTextRun(char[] chars, boolean replace, int index, boolean centered) {
		int[] runs = wrapText(chars, centered);
		short result = -1;
		// Replace mode (from flushRange) overwrites the payload slot already stored for the item
		// and returns -1.
		if (replace) {
			page.itemPayloads[index] = runs;
		}
		else {
			BrowserContext bc = page;
			// The payload remembers the item it belongs to through itemIds.
			short owner = page.cursor;
			if (runs == null)
				result = -1;
			else {
				// Both the id and payload arrays double together when full, keeping their indexes
				// aligned.
				if (bc.lastItem == bc.itemIds.length - 1) {
					int newLength = bc.itemIds.length << 1;
					bc.itemIds = BrowserContext.resizeShorts(bc.itemIds, newLength, -1);
					Object[] arr = bc.itemPayloads;
					Object[] newArr = new Object[newLength];
					if (arr != null)
						System.arraycopy(arr, 0, newArr, 0, arr.length);
					bc.itemPayloads = newArr;
				}
				bc.lastItem = (short) (bc.lastItem + 1);
				bc.itemIds[bc.lastItem] = owner;
				bc.itemPayloads[bc.lastItem] = runs;
				// This payload index is what addChars writes into the text record.
				result = bc.lastItem;
			}
		}
		return result;
	}

	// Returns {0} when the text fits on the current line, otherwise the run count followed by the break offsets.
	private int[] wrapText(char[] chars, boolean centered) {
		if (chars == null)
			return null;
		int[] runs = null;
		try {
			Font f = currentFont;
			// The whole text is measured in the current font before any wrapping.
			int textWidth = f.charsWidth(chars, 0, chars.length);
			int textHeight = f.getHeight();
			// Hidden text gets zero size and so always takes the single-box path.
			if (isHidden()) {
				textWidth = 0;
				textHeight = 0;
			}
			boolean fits;
			if (textWidth <= lineWidth - margin - lineX)
				fits = true;
			else {
				// Breaks first only if the pen is past a quarter of the line. Example: width 240,
				// margin 3, threshold 60, pen 100 and text 200: 200 <= 137 fails, the line breaks,
				// then 200 <= 234 fits.
				if (lineX > breakThreshold)
					breakLine(false, true);
				fits = (textWidth <= lineWidth - lineX - margin);
			}
			if (fits) {
				addBox(textWidth, textHeight, centered);
				return new int[]{0};
			}
			// Text that still does not fit is split character by character across lines.
			markItemStart();
			updateLineHeight(textHeight);
			int wideWidth = f.charWidth('\u4f60');
			int length = chars.length;
			// Initial capacity estimate from the width of a fixed reference character: width 12,
			// 100 chars and 237 usable give 1200 / 237 = 5, plus 6, which is 11 slots; it grows by
			// half when full.
			runs = new int[wideWidth * length / (lineWidth - margin) + 4 + 2];
			int count = 0;
			int runWidth = 0;
			int lineLimit = 0;
			boolean startOfLine = true;
			// Wrapped text stores its start and end positions negated, which flushRange undoes
			// with Math.abs.
			page.itemX[page.cursor] = (short) (-lineX);
			page.itemY[page.cursor] = -lineY;
			int nextWidth = f.charWidth(chars[0]);
			for (int pos = 0; pos < length; pos++) {
				runWidth += nextWidth;
				if (startOfLine) {
					// The limit is recomputed at each line start because the pen has moved back to
					// the margin.
					lineLimit = lineWidth - lineX - margin;
					startOfLine = false;
				}
				nextWidth = (pos == length - 1) ? 0 : f.charWidth(chars[pos + 1]);
				// Looking one character ahead ends a run just before the character that would
				// overflow; the stored offset is the exclusive end pos + 1.
				if (runWidth + nextWidth > lineLimit) {
					if (runs.length - 1 == count) {
						runs = BrowserContext.resizeInts(runs, runs.length + (runs.length >> 1), 0);
					}
					count++;
					runs[count] = pos + 1;
					lineX += runWidth;
					// No break after the last character, so the next item can continue on the same
					// line.
					if (pos != length - 1)
						breakLine(false, true);
					updateLineHeight(textHeight);
					runWidth = 0;
					startOfLine = true;
				}
				if (pos == length - 1) {
					if (runs.length - 1 == count) {
						runs = BrowserContext.resizeInts(runs, runs.length + (runs.length >> 1), 0);
					}
					count++;
					runs[count] = pos + 1;
					lineX += runWidth;
					updateLineHeight(textHeight);
					break;
				}
			}
			// runs[0] holds count + 1, where count offsets follow it, e.g. two runs give offsets
			// in runs[1] and runs[2] and runs[0] = 3.
			runs[0] = count + 1;
			page.itemWidth[page.cursor] = (short) (-lineX);
			page.itemHeight[page.cursor] = -lineY;
		}
		catch (Exception ig) {
		}
		return runs;
	}

	public final void flushPage() {
		flushPage(true);
	}

	public final void flushPage(boolean clear) {
		// -1 means no item waits for layout again.
		if (page.anchorItem == -1)
			return;
		try {
			flushRange(page.anchorItem);
		}
		catch (OutOfMemoryError ie) {
			WebClient.homeScreen.freeMemory();
			page.anchorItem = 1;
			flushRange(page.anchorItem);
		}
		if (clear)
			page.anchorItem = -1;
	}

	// Re-lays out all items from the given index onwards.
	private void flushRange(int start) {
		if (page.widths != null)
			lineWidth = page.widths[0];
		// Math.abs undoes the negated positions of wrapped text.
		lineX = Math.abs(page.itemX[start]);
		lineY = Math.abs(page.itemY[start]);
		// A centred item (flag 2) restarting in the left half starts at the margin so addBox can
		// centre it again.
		if (AppUtils.hasBits(page.itemFlags[start], 2) && lineX < (lineWidth >> 1))
			lineX = margin;
		short line = page.itemLine[start];
		// The line's tallest item is recovered from the distance to the next line start, e.g.
		// starts 2 and 21 with spacing 3 give 16; on the last line the current gap stays.
		pendingGap = (line == page.lineCount - 1)
				? pendingGap
				: page.lineStarts[line + 1] - page.lineStarts[line]
				- lineSpacing;
		// Rewinding cursor, current line and line count makes the following lines be rebuilt.
		page.cursor = (short) start;
		page.curLine = line;
		page.lineCount = (short) (line + 1);
		needsFlush = false;
		// The colour stack restarts from the default; frame colours are pushed again from item
		// flag 16.
		color = page.defaultColor;
		if (stateStack != null) {
			stateStack.removeAllElements();
			stateStack = null;
		}
		stateStack = new Stack();
		stateStack.push(new Integer(color));
		if ("ext:lp:lp_navi".equals(page.url))
			lineSpacing = 1;
		try {
			page.resetLayout();
			short menuEnd = -1;
			for (int idx = start; idx < page.itemTotal; ++idx) {
				try {
					if (needsFlush) {
						markLineStart();
						needsFlush = false;
					}
					// Flag 16 marks the first item of a framed colour.
					if (AppUtils.hasBits(page.itemFlags[idx], 16)) {
						pushState(BrowserContext.frameColorAt(page, idx), false);
					}
					markItemStart();
					if (needsFlush) {
						markLineStart();
						needsFlush = false;
					}
					byte type = page.itemTypes[idx];
					byte subtype = page.itemSubtypes[idx];
					// Type 0 is plain text and type 4 with subtype 0 is linked text, whose record
					// starts with an extra 4-byte link index.
					if (type == 0 || type == 4 && subtype == 0) {
						int offset = page.itemOffsets[idx];
						if (type == 4)
							offset += 4;
						// Skips the colour and flags ints to reach the font index, text part index
						// and payload index written by addChars.
						offset += 8;
						int fontIdx = AppUtils.readInt(page.textData, offset);
						offset += 4;
						int textIdx = AppUtils.readInt(page.textData, offset);
						offset += 4;
						int runIdx = AppUtils.readShort(page.textData, offset);
						currentFont = (Font) page.fonts.elementAt(fontIdx);
						addTextRun((char[]) page.textParts.elementAt(textIdx),
								true, runIdx,
								AppUtils.hasBits(page.itemFlags[idx], 2));
					}
					else {
						// Sizes learned later, such as a loaded image's, replace the stored size
						// when both are positive.
						if (page.itemWidthOverride[idx] > 0
								&& page.itemHeightOverride[idx] > 0) {
							page.itemWidth[idx] = page.itemWidthOverride[idx];
							page.itemHeight[idx] = page.itemHeightOverride[idx];
						}
						addBox(page.itemWidth[idx], page.itemHeight[idx],
								AppUtils.hasBits(page.itemFlags[idx],
										2));
					}
					// A menu item becomes the current item again so that items up to its end index
					// lay out with its visibility.
					if (type == 44) {
						short menuIdx = page.itemMenus[idx];
						MenuItem item = (MenuItem) page.menuItems
								.elementAt(menuIdx);
						if (item != null) {
							addItemRecord(false, item, null, 0);
							menuEnd = item.id;
						}
					}
					if (needsFlush) {
						markLineStart();
						needsFlush = false;
					}
					// The menu item's id holds the index of its last item, set by closeItem(true).
					if (menuEnd != -1 && menuEnd == idx) {
						closeItem(false);
						menuEnd = -1;
					}
					// Flag 32 ends a framed colour and flag 4 a block, the same effects they had
					// when the page was first built.
					if (AppUtils.hasBits(page.itemFlags[idx], 32))
						popState(false);
					if (needsFlush) {
						markLineStart();
						needsFlush = false;
					}
					if (AppUtils.hasBits(page.itemFlags[idx], 4))
						breakLine(false, false);
					page.cursor = (short) (page.cursor + 1);
				}
				catch (Exception ig) {
				}
			}
		}
		catch (Exception ig) {
		}
		finally {
			// Set even when layout stops on an exception; the cursor is the last item again.
			page.doneFlags |= 2;
			page.cursor = (short) (page.itemTotal - 1);
		}
	}

	public final void setPageColors(int defaultColor, int linkedColor) {
		// Only positive values are applied; a new default colour is also pushed onto the colour
		// stack.
		if (defaultColor > 0) {
			page.defaultColor = defaultColor;
			color = defaultColor;
			stateStack.addElement(new Integer(color));
		}
		if (linkedColor > 0)
			pageLinkColor = linkedColor;
	}

	public final void setExtraData(byte[] data) {
		// A null array leaves the earlier data in place.
		if (data == null)
			return;
		page.extraData = data;
	}

	public final void addLink(String text, String url) {
		// An empty URL yields link -1, so the text is added as plain text.
		int link = addLinkEntry(-1, -1, false, false, (byte) 0,
				AppUtils.getUtf8Bytes(url));
		appendText(text, link);
	}

	public final int addLinkEntry(int id, boolean deferred, boolean hasVariables, byte type,
			byte[] url) {
		return addLinkEntry(id, -1, deferred, hasVariables, type, url);
	}

	public final int addLinkEntry(int id, int extra, boolean deferred,
			boolean hasVariables, byte type, byte[] url) {
		int index = -1;
		// Returns -1 for a missing URL; otherwise the record's byte offset in the index sink,
		// which text and image records store as their link.
		if (url == null || url.length == 0)
			return -1;
		try {
			index = page.indexSink.size();
			// Record layout: tag byte 4, id, deferred, hasVariables, type, URL bytes, extra.
			linkOut.writeByte(4);
			linkOut.writeInt(id);
			linkOut.writeBoolean(deferred);
			linkOut.writeBoolean(hasVariables);
			linkOut.writeByte(type);
			AppUtils.writeByteArray(linkOut, url);
			linkOut.writeInt(extra);
		}
		catch (Exception ig) {
		}
		return index;
	}

	public final void addText(byte[] text, int link) {
		appendBytes(text, link);
	}

	public final void addText(String text, int link) {
		appendText(text, link);
	}

	public final void addText(byte[] text) {
		appendBytes(text, -1);
	}

	public final void addText(String text) {
		appendText(text, -1);
	}

	public final void appendText(String text, int link) {
		if (text == null || text.length() == 0)
			return;
		addChars(text.toCharArray(), link, null, 0);
	}

	private void appendBytes(byte[] text, int link) {
		// Empty input adds no item.
		if (text == null || text.length == 0)
			return;
		if (textBuffer == null)
			textBuffer = new StringBuffer(128);
		else
			textBuffer.setLength(0);
		AppUtils.decodeUtf8(text, 0, text.length, textBuffer, 0);
		char[] arr = AppUtils.toChars(textBuffer);
		addChars(arr, link, null, 0);
	}

	public final void addChars(char[] chars, int link, Object payload, int align) {
		if (chars == null || chars.length == 0)
			return;
		try {
			// Record layout: optional link int (type 4), colour, flags, font index, text part
			// index, payload index as short, object index or -1.
			if (link == -1)
				appendTag(0);
			else {
				writeTag(4, 0);
				out.writeInt(link);
			}
			// Text inside an open level-0 menu item also fills its title up to 10 characters, e.g.
			// title "abc" plus 20 chars gains 7.
			if (currentItem != null && currentItem.flags == 0
					&& (currentItem.title == null || currentItem.title.length() < 10)) {
				if (currentItem.title == null)
					currentItem.title = "";
				StringBuffer tbuf = new StringBuffer();
				currentItem.title = tbuf
						.append(currentItem.title)
						.append(new String(
								chars,
								0,
								Math.min(chars.length, 10
										- (currentItem.title.length()))))
						.toString();
			}
			// Linked text uses pageLinkColor unless a link colour override is set.
			if (link == -1 || linkColor != -1577058305)
				out.writeInt(colorForOutput(linkColor));
			else
				out.writeInt(colorForOutput(pageLinkColor));
			out.writeInt(flags);
			out.writeInt(currentFontIndex.intValue());
			// The array is stored by reference and indexed by its position in textParts.
			if (page.textParts == null)
				page.textParts = new Vector();
			out.writeInt(page.textParts.size());
			page.textParts.addElement(chars);
			// Align 1 marks the item centred with flag 2, which flushRange reads again.
			if (align == 1)
				page.itemFlags[page.cursor] = (short) AppUtils.setBits(
						page.itemFlags[page.cursor], 2);
			int textIdx = addTextRun(chars, false, -1, (align == 1));
			out.writeShort(textIdx);
			if (payload == null)
				out.writeInt(-1);
			else {
				if (page.objectParts == null)
					page.objectParts = new Vector();
				out.writeInt(page.objectParts.size());
				page.objectParts.addElement(payload);
			}
		}
		catch (Exception ig) {
		}
	}

	// Shifts a colour that is too close to the current background colour.
	private final int colorForOutput(int value) {
		// The two marker link colours pass unchanged.
		if (value != -1577058305
				&& value != -1560281089) {
			int background = color;
			int result = value;
			int red = result >> 16 & 0xff;
			int green = result >> 8 & 0xff;
			int blue = result & 0xff;
			// A shift happens only when all three channels are within 50 of the current colour;
			// each then gains 64 modulo 255, e.g. 0x101010 on black becomes 0x505050.
			if (Math.abs(red - (background >> 16 & 0xff)) < 50
					&& Math.abs(green - (background >> 8 & 0xff)) < 50
					&& Math.abs(blue - (background & 0xff)) < 50) {
				red = (red + 64) % 255;
				green = (green + 64) % 255;
				blue = (blue + 64) % 255;
				result = red << 16 | green << 8 | blue;
			}
			return result;
		}
		return value;
	}

	public final void openItem(String text, int level) {
		// Creates a new menu item at the given level.
		addItemRecord(true, null, text, level);
	}

	private void addItemRecord(boolean create, MenuItem existing, String text,
			int level) {
		MenuItem item = existing;
		// Without create, an existing item (from flushRange) only becomes current again.
		if (create) {
			closeBlock();
			appendTag(44);
			// The header is a full-width box one base-font line plus 6 tall; it is placed before
			// currentItem is set, so it stays visible.
			int w = lineWidth - (margin << 1);
			int h = baseFont.getHeight();
			h += 6;
			item = new MenuItem();
			// State 0 hides the following items until the item is closed.
			item.state = 0;
			item.flags = (byte) level;
			if (text != null)
				item.title = text;
			page.itemMenus[page.cursor] = (short) page.menuItems.size();
			page.menuItems.addElement(item);
			addBox(w, h, false);
		}
		currentItem = item;
		closeBlock();
	}

	public final void endItem() {
		closeItem(true);
	}

	private void closeItem(boolean markEnd) {
		// With markEnd the cursor is recorded as the item's last index, used by flushRange to
		// close it.
		if (markEnd && currentItem != null) {
			currentItem.id = page.cursor;
		}
		currentItem = null;
		closeBlock();
	}

	public final int addImage(byte[] url, int width, int height, boolean centered, int link,
			byte[] extra) {
		// Empty URLs and negative sizes add nothing and return -1.
		if (url == null || url.length == 0)
			return -1;
		if (width < 0 || height < 0)
			return -1;
		int index = -1;
		try {
			if (link == -1)
				appendTag(6);
			else {
				writeTag(4, 6);
				out.writeInt(link);
			}
			// An image without a known size becomes the pending item for flushPage if none is
			// pending yet.
			if (width == 0 && height == 0 && page.anchorItem == -1)
				page.anchorItem = page.cursor;
			if (centered)
				page.itemFlags[page.cursor] = (short) AppUtils.setBits(
						page.itemFlags[page.cursor], 2);
			// Returns the item index, not the blob index.
			index = page.cursor;
			addBox(width, height, centered);
			int blobIdx = page.blobs.size();
			// The blob index ties this record to the URL string that addImageItem later matches.
			out.writeInt(blobIdx);
			page.markImageItem(page.cursor);
			page.blobs.addElement(AppUtils.decodeUtf(url));
			AppUtils.writeByteArray(out, extra);
		}
		catch (Exception ig) {
		}
		return index;
	}

	public final void addImageItem(String url, Image image) {
		addImageItem(url, image, null);
	}

	public final void addImageItem(String url, Image image, byte[] data) {
		try {
			String src = url;
			// The favicon is kept on the page and not added as an image.
			if ("ext:favicon".equals(src)) {
				page.favicon = image;
				return;
			}
			// The fragment after '#' is dropped before matching blob URLs.
			int hash = url.lastIndexOf('#');
			if (hash != -1)
				src = url.substring(0, hash);
			int size = page.blobs.size();
			for (int idx = 0; idx < size; ++idx) {
				if (!src.equals(page.blobs.elementAt(idx)))
					continue;
				if (image != null) {
					// Points the blob at the index this image will get, which is the images size
					// before it is added.
					page.imageIndex[idx] = (short) page.images.size();
					// itemIndex maps the blob to its item; an item without a positive size takes
					// the image's size as its override.
					short item = page.itemIndex[idx];
					if (page.itemWidth[item] <= 0
							|| page.itemHeight[item] <= 0) {
						page.itemWidthOverride[item] = (short) image.getWidth();
						page.itemHeightOverride[item] = (short) image
								.getHeight();
					}
				}
				if (page.imageCount == page.loadedImageCount)
					break;
			}
			// With raw data a null takes the image's place, so images and imageData stay aligned
			// by index.
			if (data == null)
				page.images.addElement(image);
			else
				page.images.addElement(null);
			page.imageData.addElement(data);
		}
		catch (Exception ig) {
		}
		finally {
			// Runs whether or not matching failed.
			AppUtils.collectGarbage();
		}
	}

	public final int addDeckEntry(byte[] url, byte[] enctype, byte[] charset,
			byte method, byte sourceFlag) {
		// Defaults sendReferer to 1.
		return addDeckEntry(url, enctype, charset, method, sourceFlag, (byte) 1);
	}

	public final int addDeckEntry(byte[] url, byte[] enctype, byte[] charset,
			byte method, byte sourceFlag, byte sendReferer) {
		DeckEntry entry = new DeckEntry((byte) 3);
		entry.parts.addElement(url);
		entry.parts.addElement(enctype);
		entry.parts.addElement(charset);
		entry.flags[0] = method;
		entry.flags[1] = sourceFlag;
		entry.flags[2] = sendReferer;
		// The returned index is what input entries store as entryId to tie themselves to this
		// submit entry.
		int index = page.deckEntries.size();
		page.deckEntries.addElement(entry);
		return index;
	}

	public final int addEmptyEntry() {
		DeckEntry entry = new DeckEntry((byte) 41);
		entry.parts.addElement(null);
		entry.parts.addElement(null);
		entry.parts.addElement(null);
		int index = page.deckEntries.size();
		page.deckEntries.addElement(entry);
		return index;
	}

	public final int addInput(byte[] key, byte[] label, byte[] data,
			int rows, int format, int maxLength, int type, int tag, int extraInt,
			boolean extraFlag, boolean alwaysSubmit, boolean extraFlag2) {
		String text = null;
		// An undecodable label leaves the label null.
		try {
			text = AppUtils.decodeUtf(label);
		}
		catch (Exception ig) {
		}
		return addInputEntry(key, text, data, rows, format, maxLength, type, tag,
				extraInt, extraFlag, alwaysSubmit, extraFlag2, 0);
	}

	public final int addInputEntry(byte[] key, String label, byte[] data,
			int rows, int format, int maxLength, int type, int tag, int extraInt,
			boolean extraFlag, boolean alwaysSubmit, boolean extraFlag2, int extra) {
		int lines = rows;
		// Rows are clamped to 1..5, with 3 for type 18 when none are given.
		if (lines <= 0 && type == 18)
			lines = 3;
		if (lines <= 0)
			lines = 1;
		if (lines > 5)
			lines = 5;
		// Lengths outside 1..8192 become 8192, stored as two bytes: 300 becomes 1 and 44.
		if (maxLength <= 0 || maxLength > 8192)
			maxLength = 8192;
		DeckEntry entry = new DeckEntry((byte) 12, (byte) type);
		entry.key = key;
		entry.label = label;
		entry.labelBytes = AppUtils.getUtf8Bytes(label);
		entry.data = data;
		entry.entryId = tag;
		entry.alwaysSubmit = alwaysSubmit;
		entry.flags[0] = (byte) lines;
		entry.flags[1] = (byte) format;
		entry.flags[2] = (byte) (maxLength >> 8);
		entry.flags[3] = (byte) maxLength;
		AppUtils.writeInt(entry.flags, 4, extra);
		// The entry is added after the tag so itemMenus at the cursor maps this item to it.
		writeTag(12, type);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		int boxWidth = 0;
		int boxHeight = 0;
		baseFont.charWidth(' ');
		int fontHeight = baseFont.getHeight();
		int available = lineWidth;
		boxWidth = available - (margin << 1);
		// Example: 3 lines at font height 16 give 3 * 18 + 4 = 58.
		boxHeight = lines * (fontHeight + 2);
		boxHeight += 4;
		addBox(boxWidth, boxHeight, false);
		return -1;
	}

	private int addInputSimple(byte[] key, String label, byte[] data,
			String title, int unused, int tag) {
		DeckEntry entry = new DeckEntry((byte) 12, (byte) -120);
		entry.key = key;
		entry.label = label;
		try {
			// The title bytes replace the entry's flags array.
			entry.flags = AppUtils.getUtf8Bytes(title);
		}
		catch (Exception ig) {
		}
		entry.data = data;
		entry.entryId = tag;
		writeTag(12, -120);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		int boxWidth = 0;
		int boxHeight = 0;
		baseFont.charWidth(' ');
		int fontHeight = baseFont.getHeight();
		int available = lineWidth;
		boxWidth = available - (margin << 1);
		// An odd font height is rounded up to even: 15 gives 16 and a box height of 16 + 4 + 8 =
		// 28.
		if ((fontHeight & 0x1) != 0)
			++fontHeight;
		boxHeight = 1 * (fontHeight + 4);
		boxHeight += 8;
		addBox(boxWidth, boxHeight, false);
		return -1;
	}

	public final int addCheckbox(byte[] key, byte[] value, int tag,
			boolean checked, int type, byte[] data, boolean alwaysSubmit, boolean disabled) {
		String def = "on";
		DeckEntry entry = new DeckEntry((byte) 12, (byte) type);
		entry.key = key;
		try {
			entry.label = AppUtils.decodeUtf(value);
		}
		catch (Exception ig) {
		}
		// An empty or undecodable value is labelled "on".
		if (AppUtils.isEmpty(entry.label))
			entry.label = def;
		entry.labelBytes = value;
		entry.data = data;
		entry.entryId = tag;
		entry.checked = checked;
		entry.defaultChecked = checked;
		entry.alwaysSubmit = alwaysSubmit;
		entry.disabled = disabled;
		writeTag(12, type);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(DeckEntry.ICON_WIDTH, DeckEntry.ICON_HEIGHT, false);
		return -1;
	}

	public final int addLabelEntry(byte[] key, byte[] label, int tag,
			int type, byte[] data) {
		DeckEntry entry = new DeckEntry((byte) 12, (byte) type);
		entry.key = key;
		try {
			entry.label = AppUtils.decodeUtf(label);
		}
		catch (Exception ig) {
		}
		// Empty labels get a default text for types 4, 28 and 5; other types keep it empty.
		if (entry.label == null || entry.label.length() == 0) {
			if (type == 4 || type == 28)
				entry.label = WebClient.miscTexts[0];
			else if (type == 5)
				entry.label = WebClient.miscTexts[1];
		}
		entry.data = data;
		entry.entryId = tag;
		entry.labelBytes = AppUtils.getUtf8Bytes(entry.label);
		int boxWidth = baseFont.stringWidth(entry.label);
		int boxHeight = baseFont.getHeight();
		boxHeight += 4;
		boxWidth += 30;
		// The box is the label width plus 30, capped at the usable line width.
		int maxWidth = lineWidth - (margin << 1);
		if (boxWidth > maxWidth)
			boxWidth = maxWidth;
		writeTag(12, type);
		int index = page.cursor;
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(boxWidth, boxHeight, false);
		// Returns the item index rather than -1.
		return index;
	}

	public final int addTextEntry(byte[] key, int tag, byte[] data) {
		return addSimpleEntry(key, tag, data, null, (byte) 6);
	}

	public final int addSimpleEntry(byte[] key, int tag, byte[] data,
			byte[] label, byte type) {
		// The box is placed before the entry is created; the return value is the deck index.
		writeTag(12, type);
		addBox(lineWidth - (margin << 1), baseFont.getHeight() + 2, false);
		DeckEntry entry = new DeckEntry((byte) 12, type);
		entry.key = key;
		try {
			// The label is decoded only for type -121.
			if (type == -121)
				entry.label = AppUtils.decodeUtf(label);
		}
		catch (Exception ig) {
			ig.printStackTrace();
		}
		entry.data = data;
		entry.entryId = tag;
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		int index = page.deckEntries.size();
		page.deckEntries.addElement(entry);
		return index;
	}

	public final int addMarkEntry(byte[] key, byte[] label, int tag,
			byte[] data) {
		// Adds only a deck entry, with no item and no box on the line.
		DeckEntry entry = new DeckEntry((byte) 12, (byte) 7);
		entry.key = key;
		entry.data = data;
		entry.labelBytes = label;
		entry.entryId = tag;
		try {
			entry.label = AppUtils.decodeUtf(label);
		}
		catch (Exception ig) {
		}
		int index = page.deckEntries.size();
		page.deckEntries.addElement(entry);
		return index;
	}

	public final int addUploadEntry(int tag, byte[] key, byte[] data,
			byte[] url, byte[] extra, int width, int height, boolean centered) {
		if (url == null || url.length == 0)
			return -1;
		if (width < 0 || height < 0)
			return -1;
		int index = -1;
		try {
			// Same layout path as addImage, but as form entry type 8 with no link.
			writeTag(12, 8);
			if (width == 0 && height == 0 && page.anchorItem == -1)
				page.anchorItem = page.cursor;
			if (centered)
				page.itemFlags[page.cursor] = (short) AppUtils.setBits(
						page.itemFlags[page.cursor], 2);
			index = page.cursor;
			addBox(width, height, centered);
			int blobIdx = page.blobs.size();
			out.writeInt(blobIdx);
			page.markImageItem(page.cursor);
			page.blobs.addElement(AppUtils.decodeUtf(url));
			AppUtils.writeByteArray(out, extra);
			DeckEntry entry = new DeckEntry((byte) 12, (byte) 8);
			entry.key = key;
			entry.data = data;
			entry.entryId = tag;
			page.itemMenus[page.cursor] = (short) page.deckEntries.size();
			page.deckEntries.addElement(entry);
		}
		catch (Exception ig) {
		}
		return index;
	}

	public static final Object[] makeEntryValues(String text, String value,
			boolean selected) {
		Object[] values = null;
		try {
			// The triple is text, value bytes and selected flag, read back as opt[1] and opt[2] by
			// the select methods.
			values = new Object[]{text, AppUtils.getUtf8Bytes(value),
					new Boolean(selected)};
		}
		catch (Exception ig) {
		}
		return values;
	}

	public final int addSelectOptions(byte[] key, byte[] data, boolean multiple,
			boolean alwaysSubmit, int tag, int unused, byte selectedIndex, Vector options,
			int width) {
		DeckEntry entry = new DeckEntry((byte) 12, (byte) 14);
		entry.key = key;
		entry.data = data;
		entry.flags[0] = multiple ? (byte) 1 : (byte) 0;
		entry.alwaysSubmit = alwaysSubmit;
		entry.entryId = tag;
		options.trimToSize();
		entry.options = options;
		// A single select without a selection picks the first option when there is one.
		if (!multiple) {
			byte selected = selectedIndex;
			if (selected == -1 && options.size() > 0)
				selected = 0;
			entry.values = new byte[]{selected};
		}
		else {
			entry.values = new byte[options.size()];
			for (int idx = 0; idx < entry.values.length; idx++) {
				Object[] opt = (Object[]) entry.options.elementAt(idx);
				boolean isSelected = ((Boolean) opt[2]).booleanValue();
				if (isSelected)
					entry.values[idx] = 1;
			}
		}
		// The copy keeps the starting selection apart from later changes to values.
		entry.selected = new byte[entry.values.length];
		System.arraycopy(entry.values, 0, entry.selected, 0, entry.selected.length);
		int maxWidth = lineWidth - (margin << 1);
		int fontHeight = baseFont.getHeight();
		int rowHeight = fontHeight + DeckEntry.ROW_GAP;
		// Adds 30 to the content width and clamps it, e.g. 20 becomes 50 and then 60; the 60 floor
		// is applied last.
		width += 20;
		width += 10;
		if (width > maxWidth)
			width = maxWidth;
		if (width < 60)
			width = 60;
		writeTag(12, 14);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(width, rowHeight, false);
		return -1;
	}

	public final int addSelectSingle(byte[] key, byte[] value,
			boolean multiple, int tag, int unused, byte selectedIndex, Vector options,
			int width) {
		DeckEntry entry = new DeckEntry((byte) 12, (byte) 14);
		entry.key = key;
		entry.flags[0] = multiple ? (byte) 1 : (byte) 0;
		entry.entryId = tag;
		options.trimToSize();
		entry.options = options;
		if (multiple)
			entry.values = new byte[options.size()];
		else
			entry.values = new byte[]{selectedIndex};
		try {
			int match = -1;
			// The selection is found by comparing option value bytes with value; without a match
			// the given index stays for a single select.
			for (int idx = 0; idx < entry.options.size(); idx++) {
				Object[] opt = (Object[]) entry.options.elementAt(idx);
				if (AppUtils.equalBytes((byte[]) opt[1], value)) {
					match = idx;
					break;
				}
			}
			if (match != -1) {
				if (multiple)
					entry.values[match] = 1;
				else
					entry.values[0] = (byte) match;
			}
		}
		catch (Exception ig) {
		}
		// Unlike addSelectOptions, selected shares the array with values.
		entry.selected = entry.values;
		int maxWidth = lineWidth - (margin << 1);
		int fontHeight = baseFont.getHeight();
		int rowHeight = fontHeight + DeckEntry.ROW_GAP;
		width += 20;
		width += 10;
		if (width > maxWidth)
			width = maxWidth;
		if (width < 60)
			width = 60;
		writeTag(12, 14);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(width, rowHeight, false);
		return -1;
	}

	public final void closeBlock() {
		// Breaks only a non-empty line and marks the last item with flag 4 so flushRange breaks
		// after it too.
		breakLine(false, false);
		setItemFlags(4);
	}

	public final void closeSpan() {
		// Marks the block end without breaking the line now.
		setItemFlags(4);
	}

	public final void addSeparator() {
		addRule(1, 0, 65793);
	}

	public final void addRule(int height, int style, int ruleColor) {
		// A full-line-width box whose record holds height, style and colour.
		appendTag(27);
		addBox(lineWidth, height, false);
		try {
			out.writeInt(height);
			out.writeInt(style);
			out.writeInt(ruleColor);
		}
		catch (Exception ig) {
		}
	}

	private void setItemFlags(int bits) {
		if (page == null)
			return;
		// Before the first item the cursor is -1 and nothing is marked.
		if (page.cursor >= 0) {
			page.itemFlags[page.cursor] = (short) AppUtils.setBits(
					page.itemFlags[page.cursor], bits);
		}
	}

	public final void pushState(int newColor, boolean framed) {
		try {
			stateStack.push(new Integer(newColor));
			// Zero keeps the current colour but still adds a level for popState.
			if (newColor != 0)
				color = newColor;
			if (framed) {
				// A framed colour starts at the next item, marked with flag 16 and recorded in
				// frameRefs with its colour.
				page.itemFlags[page.cursor + 1] = (short) AppUtils.setBits(
						page.itemFlags[page.cursor + 1], 16);
				int[] ref = new int[]{page.cursor + 1, newColor};
				page.frameRefs.addElement(ref);
			}
			// A colour change starts a new line and records the colour for it.
			breakLine(false, false);
			markColor();
		}
		catch (Exception ig) {
		}
	}

	public final void popState(boolean framed) {
		try {
			if (!stateStack.empty())
				stateStack.pop();
			// Falls back to the default colour when no non-zero entry remains.
			int restored = page.defaultColor;
			int sz = stateStack.size();
			for (int idx = sz - 1; idx >= 0; idx--) {
				int value = ((Integer) stateStack.elementAt(idx)).intValue();
				if (value != 0) {
					restored = value;
					break;
				}
			}
			color = restored;
		}
		catch (Exception ig) {
			color = page.defaultColor;
		}
		if (framed) {
			int next = page.cursor + 1;
			int[] ref = (int[]) page.frameRefs.elementAt(page.frameRefs
					.size() - 1);
			// If the last frame still starts at the next item, nothing was added inside it and the
			// frame is dropped.
			if (ref[0] == next) {
				page.frameRefs.removeElementAt(page.frameRefs.size() - 1);
			}
			// Flag 32 on the current item marks where the frame ends.
			setItemFlags(32);
		}
		breakLine(false, false);
		markColor();
	}

	public final void addItemLink(MenuItem item) {
		// Bit 1 of the item's flags selects the entry kind.
		byte kind = (byte) (item.flags & 1);
		DeckEntry entry = new DeckEntry((byte) -120, kind);
		entry.label = item.title;
		entry.data = AppUtils.getUtf8Bytes(item.value);
		entry.entryId = item.id;
		entry.flags[0] = item.flags;
		int boxWidth = lineWidth - (margin << 1);
		int boxHeight = baseFont.getHeight();
		boxHeight += 6;
		writeTag(-120, kind);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(boxWidth, boxHeight, false);
	}

	public final void addObject(Object value, boolean alternate) {
		// Type 31 when alternate, otherwise 30; the value is kept as the only option.
		int type = alternate ? 31 : 30;
		DeckEntry entry = new DeckEntry((byte) 12, (byte) type);
		entry.options = new Vector(1);
		entry.options.addElement(value);
		int boxWidth = lineWidth - (margin << 1);
		int boxHeight = baseFont.getHeight();
		boxHeight += DeckEntry.ROW_GAP;
		writeTag(12, type);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(boxWidth, boxHeight, false);
	}

	public final void addSelectButton(MenuItem item) {
		byte kind = (byte) (item.flags & 1);
		DeckEntry entry = new DeckEntry((byte) -121, kind);
		entry.label = item.title;
		entry.flags[0] = item.flags;
		int boxWidth = lineWidth - (margin << 1);
		int boxHeight = baseFont.getHeight();
		boxHeight += DeckEntry.ROW_GAP;
		writeTag(-121, kind);
		page.itemMenus[page.cursor] = (short) page.deckEntries.size();
		page.deckEntries.addElement(entry);
		addBox(boxWidth, boxHeight, false);
	}

	public final void addSpacer(int itemFlag, int mode) {
		int boxWidth = lineWidth - (margin << 1);
		// Mode 2 gives 1.5 base-font lines, any other mode two lines; the given flag replaces the
		// item's flags.
		int boxHeight = (mode == 2)
				? baseFont.getHeight() + (baseFont.getHeight() >> 1)
				: baseFont.getHeight() << 1;
		writeTag(-122, 0);
		page.itemFlags[page.cursor] = (short) itemFlag;
		addBox(boxWidth, boxHeight, false);
	}

	public final void addSpacerFixed(int itemFlag) {
		int boxWidth = lineWidth - (margin << 1);
		int boxHeight = baseFont.getHeight() + (baseFont.getHeight() >> 1);
		writeTag(-123, 0);
		page.itemFlags[page.cursor] = (short) itemFlag;
		addBox(boxWidth, boxHeight, false);
	}

	public final void addSpecialItem(String name, Screen screen) {
		if (name == null)
			return;
		// Names match case-insensitively; unknown names add nothing.
		String key = name.toLowerCase();
		if ("logo_pic".equals(key)) {
			closeBlock();
			Image img = AppUtils.loadImage("25");
			int width = img.getWidth();
			int height = img.getHeight();
			// The logo's size is known, so it is placed centred and its image registered at once.
			addImage(AppUtils.getUtf8Bytes("ext:li:25"), width, height, true,
					-1, null);
			addImageItem("ext:li:25", img, null);
			closeBlock();
		}
		else if ("search_box".equals(key)) {
			closeBlock();
			// The search input is tied to this submit entry through its index.
			int entry = addDeckEntry(AppUtils.getUtf8Bytes(Screen.startSearchUrl),
					null, null, (byte) 1, (byte) 0);
			byte[] keyword = AppUtils.getUtf8Bytes("keyword");
			addInputSimple(keyword, Screen.searchBoxText, keyword,
					WebClient.miscTexts[3], 1, entry);
			closeBlock();
		}
		else if ("url_box".equals(key)) {
			addUipEntry();
		}
		else if ("history_rec".equals(key)) {
			addHistoryList(0);
		}
		else if ("favor_admin".equals(key)) {
			// The bookmark screen writes its list into this builder and becomes the page's layout.
			BookmarkScreen bookmarks = new BookmarkScreen(screen, null, null, 4);
			bookmarks.context = page;
			bookmarks.resetPath();
			bookmarks.writeBookmarkList(page, this);
			page.setLayout(bookmarks);
			page.focusFlags |= 2;
		}
		else if ("traffic_stat".equals(key)) {
			closeBlock();
			// The label appears in a framed colour, then the traffic total follows as plain text.
			pushState(13094650, true);
			appendText(WebClient.miscTexts[21], -1);
			popState(true);
			appendText("\u00bb", -1);
			int tot = Screen.trafficBytes;
			appendText(AppUtils.formatSize(tot), -1);
			closeBlock();
		}
		else if ("ver_info".equals(key)) {
			closeBlock();
			String vstr = new StringBuffer().append("MiniBrowser V")
					.append("6.3.2.27").append(" JAVA pf").append("69")
					.append("(CN) (Build time ").append("09031017").append(")").toString();
			appendText(vstr, -1);
			closeBlock();
		}
		else if ("dw_adv".equals(key)) {
			// Added only when the home screen has frames.
			if (WebClient.homeScreen.hasFrames()) {
				int boxWidth = lineWidth - (margin << 1);
				int boxHeight = baseFont.getHeight()
						+ (baseFont.getHeight() >> 1);
				writeTag(-124, 0);
				addBox(boxWidth, boxHeight, false);
			}
		}
	}

	public final void addUipEntry() {
		byte[] key = AppUtils.getUtf8Bytes("ext:uip");
		// entryId -1 means no submit entry is tied to this input.
		addInputSimple(key, Screen.urlBoxText, key,
				WebClient.miscTexts[2], 1, -1);
	}

	public final void addHistory() {
		addHistoryList(0);
	}

	/**
	 * Walks the history newest first. In mode 0, after the tenth entry a "more" link is added and
	 * the walk stops.
	 */
	public final void addHistoryList(int mode) {
		closeBlock();
		int sz = Screen.history.size();
		int n = 0;
		int shown = 0;
		for (n = sz - 1; n >= 0; --n) {
			MenuItem rec = (MenuItem) Screen.history.elementAt(n);
			// Titles are shortened to the space left after the bullet, lineWidth - 18 - lineX.
			String txt = AppUtils.ellipsize(rec.title,
					lineWidth - 18 - lineX, currentFont, "..");
			byte[] bullet = AppUtils.getUtf8Bytes("\u00bb");
			appendBytes(bullet, -1);
			byte[] textBytes = AppUtils.getUtf8Bytes(txt);
			int link = addLinkEntry(-1, -1, false, false, rec.flags,
					AppUtils.getUtf8Bytes(rec.value));
			appendBytes(textBytes, link);
			closeBlock();
			// shown counts the entries written, so the check succeeds after the tenth.
			if (mode == 0 && shown++ == 9) {
				byte[] moreSym = AppUtils.getUtf8Bytes("\u00bb");
				appendBytes(moreSym, -1);
				byte[] moreText = AppUtils
						.getUtf8Bytes(WebClient.miscTexts[11]);
				int moreLink = addLinkEntry(-1, -1, false, false,
						rec.flags, AppUtils.getUtf8Bytes("ext:lp:lp_history"));
				appendBytes(moreText, moreLink);
				break;
			}
		}
		closeBlock();
	}

	public final void addModeText(int mode) {
		switch (mode) {
			case 2 :
				appendText(" ", -1);
				// The device type chooses which second text joins the mode's label.
				if (AppUtils.deviceType != 0)
					appendText(new StringBuffer()
							.append(WebClient.miscTexts[78])
							.append(WebClient.miscTexts[82]).toString(),
							-1);
				else
					appendText(new StringBuffer()
							.append(WebClient.miscTexts[78])
							.append(WebClient.miscTexts[86]).toString(),
							-1);
				break;
			case 4 :
				appendText(" ", -1);
				if (AppUtils.deviceType != 0)
					appendText(new StringBuffer()
							.append(WebClient.miscTexts[79])
							.append(WebClient.miscTexts[83]).toString(),
							-1);
				else
					appendText(new StringBuffer()
							.append(WebClient.miscTexts[79])
							.append(WebClient.miscTexts[87]).toString(),
							-1);
				break;
			case 1 :
				// Mode 1 is a bold line of its own; popFont undoes setFontBold.
				breakLine(false, false);
				setFontBold(1);
				appendText(" ", -1);
				appendText(WebClient.miscTexts[85], -1);
				breakLine(false, false);
				popFont();
				break;
			case 8 :
				appendText(" ", -1);
				appendText(new StringBuffer()
						.append(WebClient.miscTexts[80])
						.append(WebClient.miscTexts[84]).toString(), -1);
				break;
			case 32 :
				appendText(" ", -1);
				appendText(new StringBuffer()
						.append(WebClient.miscTexts[80])
						.append(WebClient.miscTexts[89]).toString(), -1);
				break;
			case 16 :
				appendText(" ", -1);
				appendText(WebClient.miscTexts[88], -1);
				break;
		}
		// Unknown modes only break the line.
		breakLine(false, false);
	}

	public final void addLabelPair(String label, String value) {
		if (label == null || label.length() == 0 || value == null
				|| value.length() == 0)
			return;
		int labelColor = 11908533;
		// The label sits on its own line in a framed colour, the value on the next line.
		pushState(labelColor, true);
		String k = (label == null) ? " " : label;
		appendText(k, -1);
		popState(true);
		closeBlock();
		String v = (value == null) ? " " : value;
		appendText(v, -1);
		closeBlock();
	}

	public final void loadCachedPage(String name, Screen screen, ListWindow window) {
		MenuItem mi = screen.loadResource(name);
		try {
			byte[] data = (mi != null ? ((byte[]) mi.data) : null);
			if (data == null)
				return;
			// The first 10 bytes of the stored resource are skipped before parsing.
			ByteArrayInputStream bin = new ByteArrayInputStream(data, 10,
					data.length - 10);
			DataInputStream din = new DataInputStream(bin);
			ByteSource bs = new ByteSource(bin);
			WmlLoader loader = new WmlLoader(screen, window, page, din, bs, 1, this);
			// The loader feeds the parsed page into this builder; any failure is ignored.
			loader.readLoop(false);
			bs.close();
			din.close();
			bin.close();
			loader.stopLoading();
		}
		catch (Exception ig) {
		}
	}

	/**
	 * Start of a page: the first line begins at the margin and the page is not complete.
	 */
	public final void beginForm() {
		lineX = margin;
		page.doneFlags &= ~1;
	}

	/**
	 * End of a page: closes the last line and marks the page complete.
	 */
	public final void endForm() {
		endCard();
		page.resetLayout();
		page.doneFlags |= 1;
	}

	/**
	 * Makes the body readable (layout and painting read it) and lays out again what is pending.
	 */
	public final void flush() {
		page.resetLayout();
		flushPage(true);
	}

	/**
	 * The template's tasks stand on their own line.
	 */
	public final void clearTemplate() {
		closeBlock();
	}

	public final void beginCard() {
		closeBlock();
	}

	/**
	 * Closes the card's last line and sets the page bottom below it.
	 */
	public final void endCard() {
		breakLine(false, false);
		page.lineY = lineY + pendingGap;
	}

	public final void resetIndent() {
		// Restores the default indent of 2.
		indent = DEFAULT_INDENT;
	}

	public final void setTitle(String title) {
		// A null title leaves the page title unchanged.
		if (title != null)
			page.title = title.trim();
	}

	public final void setTitle(byte[] title) {
		try {
			setTitle(AppUtils.decodeUtf(title));
		}
		catch (Exception ig) {
		}
	}

	public final void releaseText() {
		if (textBuffer != null) {
			// Drops the decode buffer; the next appendBytes creates a new one.
			textBuffer.setLength(0);
			textBuffer = null;
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked generic cast lets a checked Throwable pass without a throws clause; the
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
