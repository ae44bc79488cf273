/**
 * A node record: a menu entry (Menu), a collapsible page item or a history entry (PageBuilder),
 * a bookmark or folder (BookmarkScreen), or a value record read from the compressed stream
 * (WmlLoader).
 */
public final class MenuItem {

	/** The text shown: bookmark or page title, collapsible item text, record string. */
	public String title;
	/** The URL of a bookmark or history entry. */
	public String value;
	public short id;
	public byte flags;
	/**
	 * Starts at -1 until a parent id is set.
	 */
	public short parentId = -1;
	public byte state;
	public short type;
	public int intValue;
	public byte[] data;
	public String label;
	public Object icon;
	public String link;
	public String hint;

	// Menu's own fields
	public int code;
	public byte key;
	public MenuItem parent;
	public MenuItem child;
	public MenuItem next;
	public MenuItem prev;
	/**
	 * Position and size start at -1 rather than 0, so a real zero can be told from a value never
	 * set.
	 */
	public int x = -1;
	public int y = -1;
	public int width = -1;
	public int height = -1;
	public boolean enabled = true;
	public int overflow;
}
