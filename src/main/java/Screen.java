import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser's main canvas: tabs, soft keys, menus, input, actions, memory and theme colours.
 */
public final class Screen extends Canvas {

	public static String appName = "";
	public static Vector bookmarks = new Vector();
	public static String channel = "";
	public static String defaultText = "";
	public static String startSearchUrl = "";
	public static int width = 240;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int[] screenSize = { 320, 240 };
	public static int contentWidth = 234;
	public static int smallContentWidth = 234;
	public static int clipHeight = 280;
	public static int viewHeight = 280;
	public static int flushLimit = 280;
	public static int defaultStyle = 120;
	public static int errorCount;

	public int[] colors;
	public Font font = Font.getDefaultFont();
	public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public Handle lastHandle;
	public Handle backHandle;
	public Handle homeHandle;
	public Vector pageHistory = new Vector();
	public String pageText = "";
	public int dirtyFlags;

	public Screen(WebClient app) {
	}

	public final void initialize(boolean noUrl) {
	}

	protected final void paint(Graphics g) {
	}

	public static boolean isLowMemory(int size) {
		return false;
	}

	public final boolean freeMemory() {
		return true;
	}

	public final boolean ensureMemory(int size, int level) {
		return true;
	}

	public final void reclaim(int size) {
	}

	public final ListWindow getListWindow() {
		return null;
	}

	public final ListWindow overlayWindow() {
		return null;
	}

	public final void refresh() {
	}

	public final void refreshScreen() {
	}

	public final void closeScreen() {
	}

	public final void sendAction(byte action) {
	}

	public final void sendCommand(String command) {
	}

	public final void enterInputMode(byte type, byte action, short[] data) {
	}

	public final void openEntry(byte mode, String url, byte flag, byte target) {
	}

	public final void openUrl(String url, String referer, int flag) {
	}

	public final void handleAction(ListWindow view, String[] fields, byte mode) {
	}

	public final Image getImage(int id) {
		return null;
	}

	public final void showAlert(String text, Screen next) {
	}

	public final void showMessage(String text) {
	}

	public final void showSmsSent() {
	}

	public final void showSmsFailed() {
	}

	public final MenuItem loadResource(String url) {
		return null;
	}

	public final boolean valueChanged(String name, String value) {
		return false;
	}

	public final MenuItem putEntry(String name, String value, boolean isNew) {
		return null;
	}

	public final int replacePage(String url, int index, BrowserContext page) {
		return -1;
	}

	public final BrowserContext createStartPage() {
		return null;
	}

	public final boolean hasFrames() {
		return false;
	}

	public final void reloadKeyCodes() {
	}

	public final void quit() {
	}
}
