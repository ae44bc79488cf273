import java.util.Hashtable;
import java.util.Vector;

/**
 * One entry of a page's deck: a form control, a go or navigation task, a group, or a list row.
 * PageBuilder creates them and AppUtils, WmlLoader and BookmarkScreen read them back.
 */
public final class DeckEntry {

	/** Size of the check and radio boxes. */
	public static int ICON_WIDTH = 12;
	/**
	 * These are static, so a change applies to every entry.
	 */
	public static int ICON_HEIGHT = 12;
	/** Extra height of a select row over the font height. */
	public static int ROW_GAP = 6;
	public static int defaultFontSize = 14;
	public static int currentFontSize = 14;

	/** Item kind: 3 task, 12 control, 41 group, -120 list row. */
	public byte tag;
	/** Control type (0 text, 1 password, 2 checkbox, 3 radio, 14 select ...), or the list row kind. */
	public byte type;
	/** The form or task index the entry belongs to. */
	public int entryId = -1;
	public byte[] key;
	/** The current value, or the row's title. */
	public String label;
	/** The default value. */
	public byte[] labelBytes;
	public byte[] data;
	/**
	 * Eight zeroed flag bytes per entry.
	 */
	public byte[] flags = new byte[8];
	public byte[] values;
	public byte[] selected;
	/** A task's URL, enctype and charset parts. */
	public Vector parts = new Vector();
	public boolean checked;
	public boolean defaultChecked;
	public boolean alwaysSubmit;
	public Vector options;
	public Hashtable variables = new Hashtable();
	public boolean disabled;

	public DeckEntry(byte tag) {
		// Type -1 means no control type.
		this(tag, (byte) -1);
	}

	public DeckEntry(byte tag, byte type) {
		this.tag = tag;
		this.type = type;
	}
}
