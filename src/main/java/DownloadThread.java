import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * The network thread. As a tab's page loader (made by Screen.load) it fetches one URL over HTTP,
 * directly or through the compression proxy, shows a fresh page for it in the tab, hands the
 * answer to WmlLoader and then follows the timer or onenterforward task the page leaves; a failed
 * request shows the error page; compressed answers to a GET go to the page cache
 * (Screen.saveResource). As a page's image loader it fetches the queued image URLs and puts them
 * into the page. The statics keep the cookie jar and save downloads to the file system.
 */
public final class DownloadThread extends Thread {

	/** The proxy address used when Compression-Proxy is given without a value. */
	private static final String DEFAULT_PROXY = "host.example:18074";
	private static final String COMPRESSED_TYPE = "application/x-compressed-page";
	/** Error code shown when the server cannot be reached (the proxy's code for the same case). */
	private static final int NO_CONNECTION = 20004;
	/** Error code shown when the proxy's answer is not the compressed format. */
	private static final int UNUSABLE_ANSWER = 20001;
	/** Page loads that may run at once; later ones wait until startDownloads or a load ends. */
	private static final int MAX_LOADS = 2;
	private static final int MAX_REDIRECTS = 5;
	/** Larger compressed answers are not kept in the page cache. */
	private static final int MAX_CACHED = 256 * 1024;

	public static String uploadHref;
	/** Cookies by host name: a Vector of "name=value" strings each. */
	private static final Hashtable cookieJar = new Hashtable();
	private static final Object slots = new Object();
	private static int activeLoads;

	/** Image loader: the URLs to fetch; state 1 asks it to finish the queue, 2 says it has. */
	public Vector queue;
	public int state;
	public int loadedCount;
	private PageBuilder builder;
	/** The page loader the image loader works for, when it was made on that thread. */
	private DownloadThread owner;

	/** Page loader: 0 stops it. runState is 0 when idle or stopped, 1 connecting, 2 receiving. */
	public int running = 1;
	public int runState;
	public String encoding;
	public BrowserContext current;
	public String baseHref;
	public String currentUrl;
	public boolean isTimer;
	public boolean isForward;
	public String[] fieldNames;
	public String[] fieldValues;
	public int requestMethod;
	/** Set (to "") by WmlLoader when the page leaves a task to follow; null otherwise. */
	public String pendingText;
	public int entryCard;
	/** The last status text and the progress in percent. */
	public String statusText;
	public int progress;

	private Screen screen;
	private ListWindow window;
	private String url;
	private int method;
	private String[] names;
	private String[] values;
	private String referer;
	private String charset;

	/** A page load of url into window: method 0 GET, 1 POST, with the form's names and values. */
	public DownloadThread(Screen screen, ListWindow window, String url, int method, String[] names, String[] values,
			String referer) {
		this.screen = screen;
		this.window = window;
		this.url = url;
		this.method = method;
		this.names = names;
		this.values = values;
		this.referer = referer;
		this.charset = pageCharset(window == null ? null : window.getPage());
	}

	/** The image loader of a page. */
	public DownloadThread(BrowserContext context, PageBuilder builder) {
		this.current = context;
		this.builder = builder;
		this.queue = new Vector();
		// Set only when made on a page loader's thread. Without an owner, the image loader never
		// sees a stop and reports no progress.
		if (Thread.currentThread() instanceof DownloadThread) {
			owner = (DownloadThread) Thread.currentThread();
		}
	}

	/** True while a page load runs. */
	public static boolean isActive() {
		return activeLoads > 0;
	}

	/** Lets page loads that wait for a free slot look again. */
	public static void startDownloads() {
		synchronized (slots) {
			slots.notifyAll();
		}
	}

	public final void enqueue(String url) {
		synchronized (queue) {
			// Wakes loadImages if it waits for more URLs.
			queue.addElement(url);
			queue.notifyAll();
		}
	}

	public final void setStatus(String text, int stage) {
		statusText = text;
		if (screen != null) {
			screen.refresh();
		}
	}

	public final void updateProgress(int received, int done, int total, int kind, int extra) {
		if (total > 0) {
			// Computed in long so done * 100 cannot overflow. For example, 512 of 2048 gives 25.
			progress = Math.min(100, Math.max(0, (int) ((long) done * 100 / total)));
		}
		if (screen != null) {
			screen.refresh();
		}
	}

	public final void resetProgress() {
		progress = 0;
	}

	/** A Set-Cookie line handed on by the compression proxy. */
	public final void addCookie(String line) {
		// Uses the shown page's host, or the requested one before any page exists. The Domain is
		// not checked against it.
		if (putCookie(hostOf(current == null ? url : current.url), line, false)) {
			saveCookies();
		}
	}

	public void run() {
		if (queue != null) {
			loadImages();
			return;
		}
		synchronized (slots) {
			// Waits in one-second steps so a stop is seen without a notify. A stopped or
			// interrupted loader still takes a slot, and loadPage then returns at once.
			while (activeLoads >= MAX_LOADS && running != 0) {
				try {
					slots.wait(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
			// Checked and taken under the same lock, so two loads cannot both take the last slot.
			activeLoads++;
		}
		try {
			runState = 1;
			loadPage();
		} catch (Throwable e) {
		} finally {
			runState = 0;
			synchronized (slots) {
				// Released in finally, so a failed load never keeps its slot.
				activeLoads--;
				slots.notifyAll();
			}
			// The status bar and the Stop key go away.
			screen.refresh();
		}
		// Runs after the slot is freed. It may wait out a timer delay and then start a load that
		// needs a slot itself.
		follow();
	}

	private void loadPage() {
		if (running == 0) {
			return;
		}
		setStatus(WebClient.loadingStatusTexts[0], 0);
		int hash = url.indexOf('#');
		// baseHref is the fragment without '#'. The fragment is not sent directly but is added
		// back to the page URL.
		baseHref = hash == -1 ? null : url.substring(hash + 1);
		String address = hash == -1 ? url : url.substring(0, hash);
		String fragment = hash == -1 ? "" : url.substring(hash);
		String form = encodeForm(names, values, charset);
		byte[] body = null;
		if (method == 1) {
			// A POST with no fields still sends an empty body. The encoded form is ASCII, so its
			// UTF-8 bytes are the same text.
			body = form == null ? new byte[0] : AppUtils.getUtf8Bytes(form);
		} else if (form != null) {
			address += (address.indexOf('?') == -1 ? "?" : "&") + form;
		}
		String proxy = WebClient.instance == null ? null : WebClient.instance.getAppProperty("Compression-Proxy");
		String target = address;
		String cookie = null;
		if (proxy != null) {
			// An empty Compression-Proxy value means the default proxy.
			proxy = proxy.trim().length() == 0 ? DEFAULT_PROXY : proxy.trim();
			target = "http://" + proxy + "/?url=" + encode(address + fragment, "UTF-8") + "&sw=" + Screen.contentWidth
					+ (RmsStore.imageQuality == 0 ? "&img=0" : "");
			// The connection goes to the proxy host, so the real host's cookies are passed
			// explicitly. When there are none, open sends the jar's cookies for the proxy host.
			cookie = cookieHeader(hostOf(address));
		}
		HttpConnection c = null;
		InputStream in = null;
		try {
			try {
				c = open(target, body, referer, cookie);
			} catch (IOException e) {
				showError(NO_CONNECTION, null);
				return;
			}
			int code = c.getResponseCode();
			// Stopped while connecting: nothing is shown.
			if (running == 0) {
				return;
			}
			// After MAX_REDIRECTS a 3xx arrives here and is handled like a page.
			if (code >= 400) {
				showError(code, c.getResponseMessage());
				return;
			}
			String type = c.getType() == null ? "" : c.getType();
			String kind = AppUtils.parseContentType(type)[0];
			encoding = parameter(type, "charset");
			current = new BrowserContext();
			// Behind the proxy, c.getURL() is the proxy's address, so the requested URL is kept.
			// Directly, the page takes the final URL after redirects, plus the fragment.
			current.url = proxy == null ? c.getURL() + fragment : url;
			currentUrl = current.url;
			pendingText = null;
			setStatus(WebClient.loadingStatusTexts[1], 1);
			runState = 2;
			if (proxy != null && !COMPRESSED_TYPE.equals(kind)) {
				showError(UNUSABLE_ANSWER, null);
				return;
			}
			if (!COMPRESSED_TYPE.equals(kind) && !"text/vnd.wap.wml".equals(kind) && !"text/html".equals(kind)
					&& !"application/xhtml+xml".equals(kind) && !"application/vnd.wap.xhtml+xml".equals(kind)) {
				// Not a page: offered as a download (url, referer, cookie, file name, source).
				String[] fields = { c.getURL(), referer, cookieHeader(hostOf(c.getURL())),
						parameter(c.getHeaderField("Content-Disposition"), "filename"), "down:ser" };
				// saveFile opens its own connection, so this one is closed first.
				c.close();
				c = null;
				setStatus(WebClient.loadingStatusTexts[3], 3);
				screen.handleAction(window, fields, (byte) 2);
				return;
			}
			in = c.openInputStream();
			// A compressed answer to a GET is copied for the page cache unless the proxy says no-store.
			String control = c.getHeaderField("Cache-Control");
			boolean keep = COMPRESSED_TYPE.equals(kind) && method == 0
					&& (control == null || control.toLowerCase().indexOf("no-store") == -1);
			// keep false passes no copy, so nothing is cached.
			Watched watched = new Watched(in, this, keep ? new ByteArrayOutputStream() : null);
			WmlLoader loader = show(watched);
			if (COMPRESSED_TYPE.equals(kind)) {
				loader.readLoop(false);
				// Makes the body bytes readable before the page is marked done and loading stops.
				current.resetLayout();
				current.doneFlags |= 1;
				loader.stopLoading();
				Vector jumps = current.jumpTargets;
				if (jumps != null && jumps.size() > 0) {
					// Only the first jump target is followed, as a timer ("delay;url") with a GET
					// and no form.
					currentUrl = (String) jumps.elementAt(0);
					isTimer = true;
					isForward = false;
					requestMethod = 0;
					fieldNames = null;
					fieldValues = null;
					pendingText = "";
				}
				// copy is null when the answer passed MAX_CACHED.
				byte[] stream = watched.copy == null ? null : watched.copy.toByteArray();
				// Kept only when the page message came and the stream reached its end marker (int 0).
				if (stream != null && running != 0 && current.responseCode == 1 && stream.length > 4
						&& AppUtils.readInt(stream, stream.length - 4) == 0) {
					screen.saveResource(current.url, current.title, stream);
				}
			} else {
				// 1 parses WML; 2 parses HTML and XHTML.
				loader.dispatchRequest("text/vnd.wap.wml".equals(kind) ? 1 : 2, 0);
			}
			screen.importBookmarks();
		} catch (IOException e) {
			// A stop ends the read with InterruptedIOException, which lands here; showError then
			// does nothing because running is 0.
			showError(NO_CONNECTION, null);
		} finally {
			close(in, c);
		}
	}

	/** Shows WmlParser's error page for the URL in the tab; its Retry loads the URL again. */
	private void showError(int code, String message) {
		// After a stop the tab keeps what it shows.
		if (running == 0) {
			return;
		}
		current = new BrowserContext();
		current.url = url;
		currentUrl = url;
		baseHref = null;
		encoding = null;
		pendingText = null;
		// The error page is parsed as WML.
		show(WmlParser.buildErrorPage(code, message, url)).dispatchRequest(1, 0);
	}

	/** Shows the fresh page current in the tab and returns the loader that fills it from in. */
	private WmlLoader show(InputStream in) {
		ByteSource source = new ByteSource(in);
		WmlLoader loader = new WmlLoader(screen, window, current, new DataInputStream(source), source);
		// Lets the loader report status and set pendingText on this thread.
		loader.display = this;
		// The page is shown before it is read, so it fills in as the answer arrives.
		window.showItem(current);
		return loader;
	}

	/**
	 * Follows what the page left: "delay;url" for a timer (delay in seconds: WmlParser's timerValue
	 * is the WML value in tenths divided by 10), at once for onenterforward, while the page is still
	 * the tab's page.
	 */
	private void follow() {
		if (running == 0 || pendingText == null || currentUrl == null || current == null) {
			return;
		}
		String target = currentUrl.trim();
		long delay = 0;
		int semi = target.indexOf(';');
		// Only timers carry a delay. A bad number leaves the delay at 0 and the text as it was.
		// For example, "5;url=next.wml" waits 5 seconds for next.wml, resolved against the page
		// URL.
		if (isTimer && semi > 0) {
			try {
				delay = Long.parseLong(target.substring(0, semi).trim());
				target = target.substring(semi + 1).trim();
			} catch (NumberFormatException e) {
			}
		}
		if (target.toLowerCase().startsWith("url=")) {
			target = target.substring(4).trim();
		}
		target = UrlUtil.resolve(current.url, target);
		long end = System.currentTimeMillis() + delay * 1000;
		// Polls every 100 ms, so a stop or leaving the page cancels the wait.
		while (System.currentTimeMillis() < end && running != 0 && window.getPage() == current) {
			AppUtils.sleepMillis(100);
		}
		if (running != 0 && window.getPage() == current) {
			screen.load(window, target, requestMethod, fieldNames, fieldValues);
		}
	}

	private void loadImages() {
		int next = 0;
		Vector ready = new Vector();
		while (true) {
			String src = null;
			synchronized (queue) {
				// Waits in 200 ms steps. The loop ends once the queue is used up and state is not
				// 0. An interrupt sets state 1.
				while (next >= queue.size() && state == 0) {
					try {
						queue.wait(200);
					} catch (InterruptedException e) {
						state = 1;
					}
				}
				if (next < queue.size()) {
					// URLs stay in the queue, for the duplicate check and the progress total.
					src = (String) queue.elementAt(next++);
				}
			}
			if (src == null) {
				break;
			}
			// A repeated URL is fetched once: addImageItem gives the image to every ref of it.
			if (RmsStore.imageQuality != 0 && (owner == null || owner.running != 0) && queue.indexOf(src) == next - 1) {
				Image image = fetchImage(src);
				if (image != null) {
					ready.addElement(src);
					ready.addElement(image);
				}
			}
			// Images go into the page once the text is built (state 1), never while it is parsed.
			if (state != 0) {
				showImages(ready);
			}
			loadedCount++;
			if (owner != null) {
				// queue.size() may still grow, so the percentage can fall.
				owner.updateProgress(0, loadedCount, queue.size(), 2, -1);
			}
		}
		showImages(ready);
		// Set only after the last images are in the page.
		state = 2;
	}

	private void showImages(Vector ready) {
		if (ready.size() == 0) {
			return;
		}
		// Locked on the builder, so image insertion never interleaves with page building.
		synchronized (builder) {
			for (int i = 0; i < ready.size(); i += 2) {
				builder.addImageItem((String) ready.elementAt(i), (Image) ready.elementAt(i + 1));
			}
			builder.flushPage(false);
		}
		ready.removeAllElements();
		if (WebClient.homeScreen != null) {
			WebClient.homeScreen.refresh();
		}
	}

	private Image fetchImage(String src) {
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = open(UrlUtil.resolve(current.url, src), null, current.url, null);
			if (c.getResponseCode() >= 400) {
				return null;
			}
			in = c.openInputStream();
			byte[] data = AppUtils.readAll(in, 0, 4096);
			return Image.createImage(data, 0, data.length);
		} catch (Throwable e) {
			return null;
		} finally {
			close(in, c);
		}
	}

	/**
	 * Fetches url and saves it under AppState.storageRoot on the first file system root; returns
	 * the file's URL. cookie null sends the jar's cookies.
	 */
	public static String saveFile(String url, String referer, String cookie, String fileName) throws IOException {
		// An empty cookie counts as none, so the jar's cookies are sent instead.
		HttpConnection c = open(url, null, referer, AppUtils.notEmpty(cookie) ? cookie : null);
		InputStream in = null;
		FileConnection file = null;
		OutputStream out = null;
		try {
			int code = c.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code);
			}
			Enumeration roots = FileSystemRegistry.listRoots();
			if (!roots.hasMoreElements()) {
				throw new IOException("no file system");
			}
			// Only the first file system root is used.
			String dir = "file:///" + roots.nextElement();
			if (AppUtils.notEmpty(AppState.storageRoot)) {
				dir += AppState.storageRoot + "/";
				FileConnection folder = (FileConnection) Connector.open(dir, Connector.READ_WRITE);
				try {
					// Creates just one folder level.
					if (!folder.exists()) {
						folder.mkdir();
					}
				} finally {
					folder.close();
				}
			}
			// Without a given name, the name comes from the final URL after redirects.
			file = (FileConnection) Connector.open(dir + fileName(AppUtils.notEmpty(fileName) ? fileName : c.getURL()),
					Connector.READ_WRITE);
			if (file.exists()) {
				// An existing file of that name is overwritten.
				file.truncate(0);
			} else {
				file.create();
			}
			in = c.openInputStream();
			out = file.openOutputStream();
			copy(in, out);
			return file.getURL();
		} finally {
			try {
				if (out != null) {
					// The output is closed before its file connection.
					out.close();
				}
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
			}
			close(in, c);
		}
	}

	/** The last path segment of a URL or name, with only letters, digits, '.', '-' and '_'. */
	private static String fileName(String name) {
		int end = UrlUtil.firstOf(name, "?#", 0);
		end = end == -1 ? name.length() : end;
		name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < name.length() && b.length() < 64; i++) {
			char ch = name.charAt(i);
			boolean plain = ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9';
			b.append(plain || ch == '.' || ch == '-' || ch == '_' ? ch : '_');
		}
		// An empty name gives "download"; ".profile" gives "download.profile".
		return b.length() == 0 || name.startsWith(".") ? "download" + b.toString() : b.toString();
	}

	/**
	 * Opens url, sends the body as a POST (else GET) and follows redirects; the cookies of each
	 * answer go to the jar. cookie null sends the jar's cookies for each host.
	 */
	private static HttpConnection open(String url, byte[] body, String referer, String cookie) throws IOException {
		for (int hop = 0;; hop++) {
			// Opened with timeouts, so a dead server throws rather than hangs.
			HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			String location = null;
			try {
				c.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
				c.setRequestProperty("User-Agent", "WebClient/1.0 (MIDP-2.0; CLDC-1.1)");
				c.setRequestProperty("Accept", "text/vnd.wap.wml, application/xhtml+xml, text/html;q=0.9, */*;q=0.5");
				// An explicit cookie goes to every hop, even on another host. Otherwise each hop
				// gets the jar's cookies for its own host.
				String cookies = cookie != null ? cookie : cookieHeader(hostOf(url));
				if (cookies != null) {
					c.setRequestProperty("Cookie", cookies);
				}
				if (referer != null && referer.startsWith("http")) {
					c.setRequestProperty("Referer", referer);
				}
				if (body != null) {
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = c.openOutputStream();
					out.write(body);
					out.close();
				}
				int code = c.getResponseCode();
				// Stored before the redirect is followed, so the next hop already sends them.
				storeCookies(c, hostOf(url));
				// A 3xx without Location is returned as the answer.
				if (code >= 300 && code < 400 && hop < MAX_REDIRECTS) {
					location = c.getHeaderField("Location");
				}
				if (location == null) {
					return c;
				}
				// Only 307 and 308 resend the body as a POST; other redirects become a GET.
				if (code != 307 && code != 308) {
					body = null;
				}
			} catch (IOException e) {
				// Closed before rethrowing, so a failed hop leaves no open connection.
				c.close();
				throw e;
			}
			c.close();
			url = UrlUtil.resolve(url, location);
		}
	}

	private static void close(InputStream in, HttpConnection c) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/** The value of a "name=value" parameter in a header such as Content-Type, or null. */
	private static String parameter(String header, String name) {
		if (header == null) {
			return null;
		}
		String lower = header.toLowerCase();
		// The name is matched without case, but the value keeps its case. For example, "text/html;
		// Charset=\"UTF-8\"" gives UTF-8.
		int at = lower.indexOf(name + "=");
		if (at == -1) {
			return null;
		}
		String value = header.substring(at + name.length() + 1);
		int semi = value.indexOf(';');
		value = (semi == -1 ? value : value.substring(0, semi)).trim();
		if (value.length() > 1 && value.charAt(0) == '"') {
			// A value without a closing quote keeps the rest of the text.
			value = value.substring(1, value.indexOf('"', 1) == -1 ? value.length() : value.indexOf('"', 1));
		}
		return value.length() == 0 ? null : value;
	}

	/** The charset of the page a form is sent from: that of its first task that names one. */
	private static String pageCharset(BrowserContext page) {
		if (page != null && page.deckEntries != null) {
			for (int i = 0; i < page.deckEntries.size(); i++) {
				Object item = page.deckEntries.elementAt(i);
				// Only tasks with at least the URL, enctype and charset parts are read.
				if (!(item instanceof DeckEntry) || ((DeckEntry) item).tag != 3 || ((DeckEntry) item).parts.size() < 3) {
					continue;
				}
				Object part = ((DeckEntry) item).parts.elementAt(2);
				try {
					String name = part instanceof byte[] ? AppUtils.decodeUtf((byte[]) part).trim() : "";
					int end = 0;
					// Takes the first name of a list. For example, "iso-8859-1, utf-8" gives
					// iso-8859-1.
					while (end < name.length() && name.charAt(end) != ',' && name.charAt(end) != ' ') {
						end++;
					}
					if (end > 0) {
						return name.substring(0, end);
					}
				} catch (IOException e) {
				}
			}
		}
		return "UTF-8";
	}

	private static String encodeForm(String[] names, String[] values, String charset) {
		if (names == null || names.length == 0) {
			return null;
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				b.append('&');
			}
			// A missing or null value, or a null name, is sent as empty.
			String value = values != null && i < values.length && values[i] != null ? values[i] : "";
			b.append(encode(names[i] == null ? "" : names[i], charset)).append('=').append(encode(value, charset));
		}
		return b.toString();
	}

	/** URL-encodes s in charset (UTF-8 when the platform does not know it). */
	private static String encode(String s, String charset) {
		byte[] bytes;
		try {
			bytes = s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			bytes = AppUtils.getUtf8Bytes(s);
		}
		StringBuffer b = new StringBuffer(bytes.length + 8);
		for (int i = 0; i < bytes.length; i++) {
			int ch = bytes[i] & 0xff;
			// Letters, digits and "-_.*" stay as they are; a space becomes '+'; every other byte
			// becomes %XX. For example, "a b/é" in UTF-8 gives "a+b%2F%C3%A9".
			if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || "-_.*".indexOf(ch) != -1) {
				b.append((char) ch);
			} else if (ch == ' ') {
				b.append('+');
			} else {
				b.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
			}
		}
		return b.toString();
	}

	private static String hostOf(String url) {
		if (url == null) {
			return "";
		}
		int start = url.indexOf("://");
		start = start == -1 ? 0 : start + 3;
		int end = UrlUtil.firstOf(url, "/?#", start);
		String host = url.substring(start, end == -1 ? url.length() : end);
		host = host.substring(host.indexOf('@') + 1);
		int colon = host.indexOf(':');
		return (colon == -1 ? host : host.substring(0, colon)).toLowerCase();
	}

	/** The Cookie header for host: the jar's cookies of the host and of the domains above it. */
	private static String cookieHeader(String host) {
		StringBuffer b = new StringBuffer();
		synchronized (cookieJar) {
			for (Enumeration e = cookieJar.keys(); e.hasMoreElements();) {
				String domain = (String) e.nextElement();
				// "a.ex.com" gets the cookies of "ex.com", but "notex.com" does not.
				if (!host.equals(domain) && !host.endsWith("." + domain)) {
					continue;
				}
				Vector list = (Vector) cookieJar.get(domain);
				for (int i = 0; i < list.size(); i++) {
					b.append(b.length() == 0 ? "" : "; ").append(list.elementAt(i));
				}
			}
		}
		// null means no Cookie header is sent.
		return b.length() == 0 ? null : b.toString();
	}

	private static void storeCookies(HttpConnection c, String host) throws IOException {
		boolean changed = false;
		String value;
		// Walks the fields by index so every Set-Cookie line is seen, not just one.
		for (int i = 0; (value = c.getHeaderField(i)) != null; i++) {
			if ("set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) {
				changed |= putCookie(host, value, true);
			}
		}
		if (changed) {
			saveCookies();
		}
	}

	/**
	 * Keeps a Set-Cookie line under its Domain (else host), replacing one of the same name;
	 * Max-Age=0 removes it. With check, a Domain outside host is refused.
	 */
	private static boolean putCookie(String host, String line, boolean check) {
		int semi = line.indexOf(';');
		String pair = (semi == -1 ? line : line.substring(0, semi)).trim();
		int eq = pair.indexOf('=');
		if (eq <= 0) {
			return false;
		}
		// The '=' keeps "id" from matching "idx=".
		String prefix = pair.substring(0, eq).trim() + "=";
		String domain = host;
		boolean remove = false;
		// Only Domain and Max-Age=0 are read. Other attributes are dropped, and only the
		// name=value pair is stored.
		while (semi != -1) {
			int next = line.indexOf(';', semi + 1);
			String attr = (next == -1 ? line.substring(semi + 1) : line.substring(semi + 1, next)).trim().toLowerCase();
			if (attr.startsWith("domain=")) {
				domain = attr.substring(7).trim();
				domain = domain.startsWith(".") ? domain.substring(1) : domain;
			} else if (attr.startsWith("max-age=") && attr.substring(8).trim().equals("0")) {
				remove = true;
			}
			semi = next;
		}
		// A Domain reduced to nothing is refused even without check.
		if (domain.length() == 0 || check && !host.equals(domain) && !host.endsWith("." + domain)) {
			return false;
		}
		synchronized (cookieJar) {
			Vector list = (Vector) cookieJar.get(domain);
			if (list == null) {
				list = new Vector();
				cookieJar.put(domain, list);
			}
			for (int i = list.size() - 1; i >= 0; i--) {
				if (((String) list.elementAt(i)).startsWith(prefix)) {
					list.removeElementAt(i);
				}
			}
			// A removal can leave an empty list, which is saved with a count of 0.
			if (!remove) {
				list.addElement(pair);
			}
		}
		return true;
	}

	private static void saveCookies() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			synchronized (cookieJar) {
				// Format: a short domain count, then per domain a UTF name, a short cookie count
				// and the UTF pairs. The whole jar is rewritten on each change.
				out.writeShort(cookieJar.size());
				for (Enumeration e = cookieJar.keys(); e.hasMoreElements();) {
					String domain = (String) e.nextElement();
					Vector list = (Vector) cookieJar.get(domain);
					out.writeUTF(domain);
					out.writeShort(list.size());
					for (int i = 0; i < list.size(); i++) {
						out.writeUTF((String) list.elementAt(i));
					}
				}
			}
			RmsStore.saveCookie(bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	/** Reads the saved cookie jar (the Screen calls this at start). */
	public static void loadCookies() {
		byte[] data = RmsStore.loadCookie();
		if (data == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			synchronized (cookieJar) {
				// Merges into the jar and replaces lists of the same domain. Cut-off data keeps
				// what was read before the error.
				for (int hosts = in.readShort(); hosts > 0; hosts--) {
					String domain = in.readUTF();
					Vector list = new Vector();
					for (int n = in.readShort(); n > 0; n--) {
						list.addElement(in.readUTF());
					}
					cookieJar.put(domain, list);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * The answer's stream as the page loader reads it: ends the read once the load is stopped;
	 * copies what is read into copy (when given) until MAX_CACHED bytes, then drops the copy.
	 */
	private static final class Watched extends InputStream {

		private final InputStream in;
		private final DownloadThread owner;
		ByteArrayOutputStream copy;

		Watched(InputStream in, DownloadThread owner, ByteArrayOutputStream copy) {
			this.in = in;
			this.owner = owner;
			this.copy = copy;
		}

		private int copy(byte[] b, int off, int n) {
			if (n > 0)
				Screen.trafficBytes += n;
			if (copy != null && n > 0) {
				copy.write(b, off, n);
				if (copy.size() > MAX_CACHED) {
					// Once dropped, the copy stays null, so the rest of the answer is not copied
					// and the page is not cached.
					copy = null;
				}
			}
			return n;
		}

		private void check() throws IOException {
			if (owner.running == 0) {
				owner.runState = 0;
				// This is an IOException, so loadPage's catch ends the load.
				throw new InterruptedIOException();
			}
		}

		public int read() throws IOException {
			check();
			int b = in.read();
			if (b != -1) {
				copy(new byte[] { (byte) b }, 0, 1);
			}
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			check();
			// A -1 or 0 from the wrapped stream is returned unchanged and neither counted nor
			// copied.
			return copy(b, off, in.read(b, off, len));
		}

		public int available() throws IOException {
			return in.available();
		}

		public void close() throws IOException {
			in.close();
		}
	}
}
