/*
 * Runs the application lifecycle. The platform calls startApp, pauseApp and destroyApp, and on the
 * first start this class sets up the display, a Browser and the shared home Screen. That one-time
 * setup takes a path based on whether Screen.appName is empty, which sets the browser's readiness
 * flags and the argument passed to homeScreen.initialize. A later startApp that follows pauseApp
 * shows the current or home screen, or the browser, depending on forceHomeScreen. The class also
 * holds the static UI string tables and exposes its single instance and the home screen through
 * static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {

	/**
	 * Obtained once in startApp and null until the first start has run, so other code cannot use
	 * it before then.
	 */
	public Display display;
	/**
	 * pauseApp sets paused, and the next startApp reads it to tell a resume from the first launch.
	 * firstStart guards the one-time setup.
	 */
	private boolean paused, firstStart = true;
	/**
	 * When true, a resume restores the current or home screen instead of switching to the browser.
	 */
	public boolean forceHomeScreen = false;
	/**
	 * Set on the first start to the same value as browser.appNameEmpty; no network traffic is
	 * checked here to derive it.
	 */
	public boolean networkOk = false;
	/**
	 * Being static, it is reachable without an instance, and destroyApp shuts it down through it.
	 * It stays null until the first start reaches its construction.
	 */
	public static Screen homeScreen = null;
	public Browser browser;
	/**
	 * Set in the constructor, so it points at the live MIDlet as soon as the platform has created
	 * it, before any startApp call.
	 */
	public static WebClient instance;

	/**
	 * Entries are reached by position, so inserting or removing one shifts every later index.
	 * Repeated texts such as "Forward", "New Tab" and "Open" are separate slots and must not be
	 * merged.
	 */
	public static final String[] mainMenuItems = { "Open", "Navigation", "Tools", "Phone", "Preference", "Exit",
			"Home", "Enter URL", "Quick Search", "Bookmarks", "Search", "Site", "Faq", "Refresh", "Back ",
			"Forward", "Save Target As", "Basic Settings", "Display Settings", "Network Settings",
			"Browser Settings ", "Forward", "Back ", "Tab", "Next", "Previous", "New Tab", "Close Tab",
			"Backgrnd ", "New Tab", "Open", "Bookmark It", "Refresh", "Send SMS", "Personal Settings", "Copy",
			"Selected Text", "Selected Link", "Current Screen", "File Manager", "Documents", "Download Manager",
			"Save Target As", "My Shortcuts", "Restore Default ", "Clear History", "Find ", "Enlarge Image",
			"Page Contents", "My Ucweb", "Make a Call", "Themes", "Switch", "Rotate", "Test Network", "Minimize",
			"Close Others", "Save Image", "Close", "History", "Quick Menu", "Font Size", "Large", "Medium",
			"Small" };

	public static final String[] commonCommands = { "Menu", "Cancel", "Save", "Forward", "Back ", "Ok", "",
			"Back", "Switch", "Select" };

	public static final String[] editCommands = { "Ok", "Cancel", "Empty", "Paste", "Input History" };

	/**
	 * The blank slots keep "Loading " at index 14, and removing any of them moves it.
	 */
	public static final String[] loadingStatusTexts = { "Connecting", "Receiving Data ", "Loading Images ",
			"Open Page ", "Page Refresh", "", "", "", "", "", "", "", "", "", "Loading " };

	public static final String[] errorMessages = { "JAVA Error Occurred",
			"", "", "", "Low Memory! please clear cache, or close useless tabs.", "RMS Storage" };

	public static final String[] pageErrorTexts = { "Open Page Error !", "Error Code：",
			" * Please check the network configuration is correct",
			" * Please check the URL is correct",
			" * This site may be temporarily unavailable or too busy, please try again later",
			"Please Try the Following Steps：", "Back ", "Retry", "Home",
			"Try Search", "UCWEB Error " };

	public static final String[] settingsLabels = { "Font Size", "Small", "Medium", "Large", "Image Quality",
			"No Image", "Micro", "Low Color", "Standard", "Full Color ",
			"Test Finished-Network is Not Ok.", "Monternet", "Direct Internet", "Cache Pages ", "Sub-Text",
			"Download Type", "Use Default Browser", "Sub-Text", "Pre-Read Type", "Clearance", "Open", "",
			"Smooth Scrolling", "Full-Screen", "Basic Settings", "Successfully Saved", "Secondary Connection",
			"Save landing Info", "Auto Login", "Browser Type", "User-Agent", "WAP Compression Transit",
			"Browser", "Page Optimization", "Content Folding", "Not Use Sub-Text", "Don\"t Use",
			"UA Type", "Shadow connection (Connection will Continue till Exit)",
			"Background Light Delay", "Rotate Settings", "Left", "Right", "Scroll Bar Width", "Don't Set",
			"Proxy Settings", "Default Proxy", "Pop-up Info", "Not Receive", "Show" };

	public static final String[] miscTexts = { "Button", "Reset", "Please Enter URL", "Search", "",
			"Please Select", "Test Finished-Network is Ok.",
			"Check Network Settings,Try again for completion of the Ucweb Initialization",
			"Recommendations UCWEB quit and re-initialized,", "Bookmarks", "History", "More ", "Un Specified",
			"Tip: Less available storage space, please timely clean-up disk data! ", "", "", "", "",
			"\"To Download from built-in Browser click YES, If you click No/Cancel, Ucweb will download file.",
			"Unnamed", "Please Enter Keyword", "Traffic Statistics", "Image", "Phone Number", "Message", "Send",
			"Tell a Friend",
			"UCWEB browser allows mobile phone change to computer! WWW stations and WAP rapid tour stops, music, pictures, web pages easy to download, E-mail feature allows you to send and receive free, strong recommendation!! In wap.example download.",
			"Message Sent ", "Information:",
			"\"Sure to Exit? \"  You're Using Ucweb 6.3 Final English, Translated by ~sample_user~ ?", "Pixel",
			"Information:", "Copy Failure", "Clipboard is Empty!", "Clipboard", "Ok", "Modified", "Delete",
			"Delete All !", "Back", "Registration", "Page Info", "Page URL", "Link URL", "Image URL",
			"Available Memory", "Total Memory", "Operation Successful!", "Sure To Do This?", "Operation Failed!",
			"Browse ...", "No Input Record!", "Page URL:", "Focus Image URL:", "Focus Link URL:", "Page Title:",
			"Number of Images:", "Number of Objects:", "Total Memory:", "Available Memory:", "Uploading",
			"Download", "Page Cache", "Input History", "Visited History", "Traffic", "Cookies",
			"Cleared Successfully!", "Edit It", "Oops Error !!!", "Search Engine", "To limit the number of Tab",
			"“OK\" to call the built-in browser to download, instant installation; click OK to continue, NOKIA s40 mobile phones needs to withdraw from the process to download. \"Cancel\" will use HTTP to download and can not immediately install",
			"Hey, I'm using UCWEB Browser, great features like Tabs, RSS reader, Backup Bookmarks, Download Anytihing, Fast Browsing Ever, recommend that you also try it. Visit for Download- http://forum.example/viewthread.php?tid=666",
			"Original Image", "Screen Adaptation", "File Name", "Install", "Open", "Save", "Cancel",
			": The Quit UCWEB, and download and install with its own browser",
			": With its own browser to download and open the file",
			": With default browser to download and install.", "Tips",
			": Automatically withdraw from the UCWEB and download and install from default browser.",
			": Automatically quit UCWEB and bring default browser to download files.",
			"Preview: View the Zip Contents", ": Using UCWEB download files and save to your phone.",
			"(Recommended)", "(Not recommended)", };

	public static final String[] bookmarkLabels = { "Bookmarks", "Menu", "Back", "Open", "Added", "Add",
			"Add Folder", "Management", "Edit It", "Move Up", "Move Down", "Move Bookmark",
			"Synchronization Manager", "Delete", "Delete All !", "Export", "Import", "Add", "Add Folder",
			"Title", "Path ", "Save", "Edit Bookmark", "Modify Directory", "Ok",
			"Sure to Delete a Bookmark?", "Directory", "/", "Sure to Delete all Bookmarks???",
			"Input incomplete, please fill complete to continue!", "Synchronize Bookmarks", "Open in New Tab",
			"Bookmark already exists, Overwrite the original bookmarks?" };

	public static final String[] shortcutMessages = { "Restore Default ", "Un Specified",
			"Shortcut can not be Changed!", "Successfully Saved" };

	public static final String[] updateLabels = { "Check Updates", "Show Details",
			"Server busy, please wait to update ! ",
			"Upgrade package download address (Download with built-in browser ):", "Update Failed",
			"Download the guide to install Address", "Client Upgrade" };

	public static final String[] omaLabels = { "OMA Download", "Oma agreement to determine through the download files?",
			"Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam",
			"OMA Description Error，Ojbect URL Does Not Exist" };

	public static final String[] fileManagerLabels = { "File System", "Back", "Menu", "Open", "Delete",
			"Copy", "Paste", "Rename", "Operation", "Attribute", "Location", "Size", "Modified", "Readable",
			"Writable", "Hidden", "Name", "Copy success, select the folder and paste.", "Please Copy Files!",
			"Select Directory", "Exit", "Select File ", "File Operation Failed!", "Download", "File Name",
			"Please Enter File Name", "Save Path", "Please Select the Directory", "Save",
			"* Please check the file name is too long",
			"* Please check the file name, it contains special characters",
			"Already exists, to save please change name!", "Failed to create file：",
			"Proposal to modify the file permissions browser.", "Please Try Another Directory" };

	public static final String[] downloadLabels = { "Switch", "Exit", "Download Manager", "Stop Download",
			"Continue Download", "Re-Download", "Delete This", "Wait..", "Stoped", "Completed",
			"Oops Error !!!", "Delete Source File", "Already Downloaded Task", "Current Downloading", "",
			"Detailed Info", "Save Path", "File Size", "Already Downloaded", "Speed ", "File Manager",
			"Support for HTTP ", "Delete All !", "Failed to create file", "Uploading Data..",
			"Insufficient Disk Space", "Surplus ", "New Download ", "Current Downloads", "Download History" };

	public static final String[] themeNames = { "Themes", "Black", "Pinky", "Classic ", "Night Mode" };

	public static final String[] startupTexts = { "Initialization", " UCWEB ", " Configuration Data",
			" Dynamic Data", " Checking Updates", " Update Data", " Starting UCWEB", " Cancel",
			" Testing Network", " Welcome in UCWEB 6.3", " Starting", " TestIng Network Finished",
			"Use GPRS monthly package to reduce traffic charges",
			"Multi Tabs Browsing for more than one site at a time",
			"New Style Look. Page Compression Technology, Fastest Ever",
			"Super Fast Download Manager, with Resume Support",
			"Default Shortcut Keys, for easy Navigation", "Network Failure ",
			"Recommended links on Start page for easy access", "Mobile Card:", "Unicom Card:",
			"Click Here for Dial-Up", "Click to Enter Start Page" };

	public static final String[] tabCommands = { "Ok", "New Tab", "Paste URL", "Empty", "Back", "Delete" };

	public WebClient() {
		instance = this;
	}

	/**
	 * On the first call this builds everything. On a call after pauseApp it chooses what to show
	 * again. Because paused is still false on the first call, the resume branch is skipped then.
	 */
	protected void startApp() {

		if (firstStart) {
			// Cleared before the setup runs, so a setup that throws is not attempted again on a
			// later startApp.
			firstStart = false;
			try {
				display = Display.getDisplay(this);

				// The order matters: the browser exists before AppUtils.initEnvironment runs, and
				// Screen.appName is read only after that call.
				browser = new Browser(this);
				AppUtils.initEnvironment(this);
				// One test drives four values. When the name is reported empty, appNameEmpty,
				// networkOk and noUrl are true and ready is false, so the thread waits 500 ms and
				// initialize gets true. With a non-empty name each of these flips, there is no
				// wait, and initialize gets false.
				browser.appNameEmpty = AppUtils.isEmpty(Screen.appName);
				networkOk = browser.appNameEmpty;
				boolean noUrl = browser.appNameEmpty;
				browser.ready = !browser.appNameEmpty;
				// Called only after ready has been assigned, so stage 1 runs with the flag already
				// chosen.
				browser.initStage(1);
				try {
					// The wait happens only on the not-ready path, between stage 1 and building
					// the home screen. An interrupt or other exception simply ends the wait early.
					if (!browser.ready)Thread.sleep(500);
		            } catch (Exception e2) {}
				// Built last, after the browser and its flags, and initialized with the noUrl
				// value computed above.
				homeScreen = new Screen(this);
				homeScreen.initialize(noUrl);
			} catch (Throwable e) {
				// Catches Errors as well as exceptions, shows whatever homeScreen holds at that
				// moment, and does not rethrow, so startApp returns normally after a failed setup.
				display.setCurrent(homeScreen);
			}

		}
		if (paused) {
			// When forceHomeScreen is set or no browser exists, the user stays on a non-browser
			// screen; otherwise the browser is brought back.
			if (forceHomeScreen || browser == null) {
				// Setting the current displayable again asks the platform to bring it back to the
				// foreground. The home screen is used only when nothing is current.
				if (display.getCurrent()!= null) {
					display.setCurrent(display.getCurrent());
				} else {
					display.setCurrent(homeScreen);
				}
			} else {
				if (browser != null) display.setCurrent(browser);
			}
		}
		// Cleared on every call, so only the first startApp after each pauseApp runs the restore
		// logic.
		paused = false;
	}
	
	/**
	 * Only records the pause and releases nothing, so the restore in startApp finds the same
	 * objects.
	 */
	protected void pauseApp() {
		paused = true;
	}

	/**
	 * The force flag is ignored. The home screen's quit runs whenever the screen exists, and
	 * nothing happens if setup never built it.
	 */
	protected void destroyApp(boolean force) {
		if (homeScreen != null) homeScreen.quit();
	}

}
