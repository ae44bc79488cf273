/**
 * A module that drives a ListWindow with pages of its own (BookmarkScreen is one): it owns the
 * soft-key commands and the menu shown while its page is up, and gets the keys, commands and
 * actions of that page.
 */
public abstract class Layout {

	public static int minLineHeight = 12;
	public static int lineHeight = 16;
	/** Width and height of the folder icon. */
	public static int cellPadding = 16;
	public static int rowHeight = 16;

	protected Screen screen;
	protected ListWindow window;
	/** The page the module draws into when it is embedded in another page. */
	protected BrowserContext context;
	protected Menu menu;
	protected Handle primaryHandle;
	protected Handle secondaryHandle;
	protected String currentPath;
	protected int focusHash;
	protected short folderId = -1;
	protected short targetId = -1;

	protected Layout(Screen screen, ListWindow window) {
		this.screen = screen;
		this.window = window;
	}

	/** Shows the two commands on the soft keys of the window the module is in. */
	public void dispatchCommand(Handle primary, Handle secondary) {
		// A module not bound to a window uses the Screen's list window; with neither the commands
		// are dropped.
		ListWindow target = window != null ? window : screen.getListWindow();
		if (target != null)
			target.applyCommands(primary, secondary);
	}

	public abstract void onCommand(Handle command);

	/**
	 * ListWindow calls this again with the same action and data after a yes prompt, so it must be
	 * safe to re-enter.
	 */
	public abstract void handleAction(byte action, Object data);

	/**
	 * ListWindow marks the call, so a key handed back to it is handled by the window, not sent
	 * here again.
	 */
	public abstract void handleKey(int keyCode);
}
