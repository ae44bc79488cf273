import java.util.Vector;

/**
 * One tab: shows a BrowserContext, keeps the focus and scroll, the soft-key commands, popups and
 * the tab's page history.
 */
public final class ListWindow {

	public Menu menu;
	public Menu popup;
	public Menu overlay;

	public final void applyCommands(Handle left, Handle right) {
	}

	public final void storeCommands(Handle left, Handle right) {
	}

	public final Handle getItemLeftCommand() {
		return null;
	}

	public final Handle getItemRightCommand() {
		return null;
	}

	public final void handleCommand(Handle command) {
	}

	public final void attach(BrowserContext page, int index) {
	}

	public final int indexOf(BrowserContext page) {
		return -1;
	}

	public final void setItemAt(int index, BrowserContext page) {
	}

	public final void showItem(BrowserContext page) {
	}

	public final void closeAndRepaint() {
	}

	public final void dismiss() {
	}

	public final void dispatchKey(int keyCode) {
	}

	public final int findNextIndex(int direction) {
		return -1;
	}

	public final boolean isChildModeNow() {
		return false;
	}

	public final void flush() {
	}

	public final void refresh() {
	}

	public final void showContent() {
	}

	public final BrowserContext getResolvedItem() {
		return null;
	}

	public final void setContext(BrowserContext page) {
	}

	public final boolean enterInputMode(byte type, byte action, Object data) {
		return false;
	}

	public final void handleAction(byte action) {
	}

	public final void openItem(BrowserContext page, Menu menu) {
	}
}
