import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The model of one page: the laid-out items PageBuilder writes (parallel arrays indexed by item),
 * the lines, the body and link streams, the images, the deck entries of its forms and tasks, and
 * the view state (focus and scroll) the ListWindow showing it keeps.
 */
public final class BrowserContext {

	public String url = "";
	public int pageSize;
	/** Items by index: kind, subtype, flags, position, size, line, body offset, deck or menu entry. */
	public byte[] itemTypes;
	public byte[] itemSubtypes;
	public short[] itemFlags;
	public short[] itemX;
	public int[] itemY;
	public short[] itemWidth;
	public int[] itemHeight;
	public short[] itemWidthOverride;
	public short[] itemHeightOverride;
	public short[] itemLine;
	public int[] itemOffsets;
	public short[] itemMenus;
	public int itemTotal;
	/** Index of the last item written. */
	public short cursor = -1;
	/** Wrapped-text runs: the owning item and the run offsets of each slot. */
	public short[] itemIds;
	public Object[] itemPayloads;
	public short lastItem = -1;
	public int[] lineStarts;
	public int[] lineColors;
	public short[] lineFirstItem;
	public short lineCount = 1;
	public short curLine;
	/** Page bottom. */
	public int lineY;
	/** The body stream and the link records stream; textData is the body's bytes. */
	public ByteSink bodySink;
	public ByteSink indexSink;
	public byte[] textData;
	public Vector textParts;
	public Vector objectParts;
	public Vector fonts = new Vector();
	public Font font;
	public int defaultColor = 0;
	/** Page-level width and clip height overrides. */
	public int[] widths;
	/** Image URLs by blob index, the item of each blob, the image slot of each blob. */
	public Vector blobs;
	public short[] itemIndex;
	public short[] imageIndex;
	public Vector images;
	public Vector imageData;
	public short imageCount;
	public int loadedImageCount;
	public Image favicon;
	public Vector frameRefs;
	public Vector deckEntries;
	public Vector menuItems = new Vector();
	public Hashtable anchors = new Hashtable();
	public Hashtable variables = new Hashtable();
	/** First item to lay out again, -1 for none. */
	public int anchorItem = -1;
	public int doneFlags;
	public int focusFlags;
	public int displayFlags;
	public byte[] extraData;
	/** Focused item, -1 for none; first item in view. */
	public short selected = -1;
	public short scrollTop;
	/** Vertical scroll in pixels. */
	public int scrollOffset;
	public byte sourceFlag;
	public int cardIndex = -1;
	public Vector events;
	public short responseCode;
	public Vector jumpTargets;
	public int expectedSize;
	public int pageType;
	public String targetName;
	public int mode;
	/** The module embedded in the page (the start page's bookmarks). */
	public Layout layout;
	public String title;

	public BrowserContext() {
		// Every item array starts with 64 slots. Writers must call growItems before using an index
		// past that.
		growItems(64);
		growLines(32);
		itemIds = resizeShorts(null, 64, -1);
		itemPayloads = new Object[64];
		blobs = new Vector();
		images = new Vector();
		imageData = new Vector();
		itemIndex = resizeShorts(null, 8, -1);
		imageIndex = resizeShorts(null, 8, -1);
		frameRefs = new Vector();
		deckEntries = new Vector();
		bodySink = new ByteSink(512);
		indexSink = new ByteSink(64);
		lineY = 2;
		lineStarts[0] = 2;
	}

	/**
	 * Grows all item arrays to the same length, so an item index valid in one is valid in all. It
	 * never shrinks them. New menu slots are -1 (no entry); other new slots are 0.
	 */
	public final void growItems(int size) {
		if (itemTypes != null && itemTypes.length >= size)
			return;
		itemTypes = resizeBytes(itemTypes, size);
		itemSubtypes = resizeBytes(itemSubtypes, size);
		itemFlags = resizeShorts(itemFlags, size, 0);
		itemX = resizeShorts(itemX, size, 0);
		itemY = resizeInts(itemY, size, 0);
		itemWidth = resizeShorts(itemWidth, size, 0);
		itemHeight = resizeInts(itemHeight, size, 0);
		itemWidthOverride = resizeShorts(itemWidthOverride, size, 0);
		itemHeightOverride = resizeShorts(itemHeightOverride, size, 0);
		itemLine = resizeShorts(itemLine, size, 0);
		itemOffsets = resizeInts(itemOffsets, size, 0);
		itemMenus = resizeShorts(itemMenus, size, -1);
	}

	public final void growLines(int size) {
		if (lineStarts != null && lineStarts.length >= size)
			return;
		lineStarts = resizeInts(lineStarts, size, 0);
		lineColors = resizeInts(lineColors, size, 0);
		lineFirstItem = resizeShorts(lineFirstItem, size, 0);
	}

	/** Makes the body bytes readable before the items are laid out or painted again. */
	public final void resetLayout() {
		// This is the sink's backing array, so only its first bodySink.size() bytes are body. A
		// later write that grows the sink replaces the array, so call this again after writing.
		textData = bodySink.data();
	}

	/** Records the current item as the one that shows the next image blob. */
	public final void markImageItem(int item) {
		// Takes the index from blobs.size(), so call this before the blob's URL is added.
		int blob = blobs.size();
		// Grows while the blob is at most one short of the end, so this slot and the next always
		// exist. For example, blob 7 of 8 grows both arrays to 16.
		if (blob >= itemIndex.length - 1) {
			itemIndex = resizeShorts(itemIndex, blob * 2 + 2, -1);
			imageIndex = resizeShorts(imageIndex, blob * 2 + 2, -1);
		}
		itemIndex[blob] = (short) item;
	}

	public final void setLayout(Layout layout) {
		this.layout = layout;
	}

	/** BookmarkScreen's list mode and content-changed mark: nothing reads them, so they are not kept. */
	public final void setMode(int mode) {
	}

	public final void setChanged(boolean changed) {
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/** The colour of the frame that starts at item, 0 when none does. */
	public static int frameColorAt(BrowserContext page, int item) {
		// Searches from the newest frame, so a later frame that starts at the same item wins.
		for (int i = page.frameRefs.size() - 1; i >= 0; i--) {
			int[] ref = (int[]) page.frameRefs.elementAt(i);
			if (ref[0] == item)
				return ref[1];
		}
		return 0;
	}

	/**
	 * Copies the common prefix and fills the rest with fill. A smaller size truncates.
	 */
	public static int[] resizeInts(int[] old, int size, int fill) {
		int[] arr = new int[size];
		int n = old == null ? 0 : Math.min(old.length, size);
		if (n > 0)
			System.arraycopy(old, 0, arr, 0, n);
		for (int i = n; i < size; i++)
			arr[i] = fill;
		return arr;
	}

	public static short[] resizeShorts(short[] old, int size, int fill) {
		short[] arr = new short[size];
		int n = old == null ? 0 : Math.min(old.length, size);
		if (n > 0)
			System.arraycopy(old, 0, arr, 0, n);
		for (int i = n; i < size; i++)
			arr[i] = (short) fill;
		return arr;
	}

	private static byte[] resizeBytes(byte[] old, int size) {
		byte[] arr = new byte[size];
		if (old != null)
			System.arraycopy(old, 0, arr, 0, Math.min(old.length, size));
		return arr;
	}
}
