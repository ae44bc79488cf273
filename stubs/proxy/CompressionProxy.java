/*
 * Stand-in for the compression proxy server (for local runs and tests; not part of the MIDlet).
 * In compressed-transfer mode the browser asks this server for a page. The server fetches it from
 * the origin over HTTP, transcodes the origin's WML, XHTML or HTML (a small hand-written tag scanner)
 * into the binary message stream that WmlLoader.readLoop reads, fetches the page's images and sends
 * them as image messages, and passes the origin's Set-Cookie headers on as a cookie element. An
 * answer that is not a page becomes the download options.
 *
 * Start:       java -cp target/classes CompressionProxy [port]        (default port 18074)
 * In-process:  HttpServer s = CompressionProxy.start(0); s.getAddress().getPort(); ... s.stop(0);
 *
 * Request (plain HTTP):
 *   GET  http://<proxy>/?url=<URL-encoded absolute http(s) URL, or u:name>[&img=0][&sw=N]
 *   POST the same; the request body and its Content-Type are forwarded to the origin as a POST.
 *   url: the page; a #card fragment picks that WML card (else the first). img=0: no image messages;
 *   the refs keep their size (width/height, else the origin image's, fetched for its size only).
 *   sw=N: widest image in pixels (default 240), wider ones are scaled down.
 *   u:name is one of this server's own pages (Synchronize Bookmarks): u:bsc the options set_para
 *   upload_href=u:bsu and pt favoinfo (the browser draws Upload and Download); u:bsu takes the POSTed
 *   form field favo (BookmarkScreen.exportBookmarks: a header record, then title|folder|url records,
 *   each ended by `) and keeps it in memory for this run; u:bsd one favorec option per kept record.
 *   The Cookie, Referer and User-Agent request headers are forwarded to the origin (images too).
 *   Redirects are followed here (up to 5). Without an http(s) or u: url: status 400, text/plain.
 *
 * Response: status 200, Content-Type application/x-compressed-page, Content-Length set, and
 * Cache-Control: no-store on download, error and u: answers (kept out of the page cache). The body
 * is exactly what readLoop reads from its DataInputStream, with no header before the first message:
 *   [cookies only: int 30002, int element length, UTF "set-cookie", element 20000 with one 10000
 *     part per cookie: record 3000 = the Set-Cookie line ("; Domain=<origin host>" added when it has
 *     none; DownloadThread.addCookie gets it), record 3005 = the URL that set it]
 *   page: int type, int body length, UTF final URL, int width = body length, int height = number of
 *     image refs, then the body (one card, 26 ... -26). type 1 page; 20003 origin status >= 400 (its
 *     page transcoded); 20004 origin unreachable; 20005 origin timed out; 20001 answer unusable
 *     (unknown charset, redirect loop). A type that is not a page gives a type 1 card holding the
 *     options dwurl, dwreferer, dwfilename, dwcookie (the request Cookie).
 *   images (none with img=0): int 2, int size, UTF absolute URL (the ref's src), the bytes (made PNG
 *     when the origin sent another format or the image was scaled).
 *   int 0: end marker (an unknown type ends readLoop).
 *
 * Body (readTag/parseWml): a tag byte; with attributes tag+60, then (code, value) pairs and -1:
 * 80+s byte array for slot s (u2 length + UTF-8), 60+s int, 40+s flag, 20+s byte. End tags are
 * -tag; text is 0, u2 length, UTF-8. 26 card, 34 title, 19 option (<meta name content>;
 * sleep_and_jump "seconds;url" from WML timers/onenterforward and meta refresh), 41 group (the WML
 * card), 1 <br>, 23 end of block, 4 link, 6 image, 3 form, 12 input (type byte 0 text, 1 password,
 * 2 checkbox, 3 radio, 4 submit, 5 reset, 6 button/file, 7 hidden, 8 image), 28 nameless submit or
 * reset and <button>, 14/16 select/option, 18 textarea, 7/9/5 lists, 27 <hr>, 36 <body text link>
 * colours, 38 colour block (font colour), 40 framed block (fieldset, blockquote, boxes with border
 * or background), 44 collapsible item (<details><summary>). A WML go that posts, has postfields or
 * $(vars) in its query becomes form 3 + hidden inputs (values keep their $(vars) for the browser)
 * + a deferred anchor (the submit). There is no bold/italic tag: such markup passes as plain text.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CompressionProxy {
	static final int A = 80, I = 60, F = 40, B = 20; // attribute code bases: byte array, int, flag, byte
	static final Set<String> VOID = set("br img input meta link hr area base col param source wbr embed frame timer setvar postfield");
	static final Set<String> SKIP = set("head title meta base link script style template object embed audio video canvas svg map "
			+ "go postfield setvar onevent timer noop prev refresh");
	static final Set<String> BLOCK = set("p div h1 h2 h3 h4 h5 h6 tr table dl dt dd address center section article header footer "
			+ "nav main aside figure figcaption caption legend blockquote fieldset pre noscript");
	static final Pattern VAR = Pattern.compile("\\$(?:\\$|\\(([^):]+)(?::(\\w+))?\\)|(\\w+))");
	static final Pattern TAG = Pattern.compile(
			"<([\\w:-]+)((?:\\s*+[^\\s=/>]++(?:\\s*=\\s*(?:\"[^\"]*+\"|'[^']*+'|[^\\s>]++))?)*+)\\s*(/?)\\s*>");
	static final Pattern ATTR = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
	static final Map<String, String> ENT = new HashMap<>();
	/** The bookmarks last uploaded to u:bsu (a favo form field), kept for this run. */
	static volatile String bookmarks;
	static {
		String[] latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3 "
				+ "acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring "
				+ "AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times "
				+ "Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave "
				+ "eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute "
				+ "ucirc uuml yacute thorn yuml").split(" ");
		for (int i = 0; i < latin1.length; i++) ENT.put(latin1[i], String.valueOf((char) (160 + i)));
		String[] e = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "mdash", "\u2014", "ndash", "\u2013", "hellip",
				"\u2026", "euro", "\u20ac", "bull", "\u2022", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d",
				"trade", "\u2122" };
		for (int i = 0; i < e.length; i += 2) ENT.put(e[i], e[i + 1]);
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18074);
		System.out.println("CompressionProxy listening on port " + s.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", CompressionProxy::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] out = "usage: GET|POST /?url=<url-encoded http URL or u:name>[&img=0][&sw=N]\n".getBytes("UTF-8");
		String type = "text/plain";
		int code = 400;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String url = q.get("url");
			if (url != null && url.matches("(?i)^(https?://|u:).*")) {
				boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
				Session session = new Session(q, url, post ? readAll(ex.getRequestBody(), 1 << 22) : null, ex);
				out = session.run();
				if (session.noStore) ex.getResponseHeaders().set("Cache-Control", "no-store");
				code = 200;
				type = "application/x-compressed-page";
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The name=value pairs of a query or form body, decoded. */
	static Map<String, String> form(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&"))
			if (kv.indexOf('=') > 0) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return q;
	}

	static Set<String> set(String words) { return new HashSet<>(Arrays.asList(words.split(" "))); }

	static byte[] readAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; b.size() < max && (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	/** A DataOutputStream into memory. */
	static final class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
		/** int, int, UTF: the head of every message this server writes. */
		Out head(int type, int size, String text) throws IOException { writeInt(type); writeInt(size); writeUTF(text); return this; }
	}

	/** A list element as readElement reads it: id, part count, the part lengths, the parts. */
	static byte[] list(int id, byte[]... parts) throws IOException {
		Out d = new Out();
		d.writeShort(id);
		d.writeShort(parts.length);
		for (byte[] x : parts) d.writeInt(x.length);
		for (byte[] x : parts) d.write(x);
		return d.bytes();
	}

	/** A value record: type id (3000-3999), then a UTF string. */
	static byte[] record(int type, String text) throws IOException {
		Out d = new Out();
		d.writeShort(type);
		d.writeUTF(text);
		return d.bytes();
	}

	/** An element (name set) or a text node (name null). */
	static final class Node {
		final String name;
		final Map<String, String> at = new HashMap<>();
		final List<Node> kids = new ArrayList<>();
		Node parent;
		String text;
		Node(String name) { this.name = name; }
		String a(String k) { return at.get(k); }
	}

	/** One origin answer. */
	static final class Resp { int status; String url, type = "", charset, disposition; long length; byte[] body; }

	static final class Img { byte[] data; int w, h; }

	/** One browser request: fetch, transcode, write the message stream. */
	static final class Session {
		final Map<String, String> q;
		final String target, fragment, reqType, cookie, referer, ua;
		final byte[] body;
		final int maxW;
		final List<String[]> setCookies = new ArrayList<>();
		final LinkedHashMap<String, Img> imgs = new LinkedHashMap<>();
		final Map<String, String> vars = new HashMap<>();
		final Deque<int[]> lists = new ArrayDeque<>();
		Out p = new Out();
		String base;
		boolean wml, pre, lineStart = true, space, gap, noStore;
		int imageRefs, linkDepth, formDepth;

		Session(Map<String, String> q, String url, byte[] body, HttpExchange ex) {
			this.q = q;
			this.body = body;
			base = target = url.replaceFirst("#.*", "");
			fragment = url.indexOf('#') < 0 ? null : url.substring(url.indexOf('#') + 1);
			Headers h = ex.getRequestHeaders();
			reqType = h.getFirst("Content-Type");
			cookie = h.getFirst("Cookie");
			referer = h.getFirst("Referer");
			ua = h.getFirst("User-Agent") == null ? "CompressionProxy" : h.getFirst("User-Agent");
			maxW = q.containsKey("sw") ? Integer.parseInt(q.get("sw")) : 240;
		}

		byte[] run() throws IOException {
			int type = 1;
			if (target.startsWith("u:")) own();
			else try {
				Resp r = fetch(target, body == null ? "GET" : "POST", body, true);
				String kind = kind(r);
				base = r.url;
				if (r.status >= 400) { type = 20003; noStore = true; }
				if (kind == null && r.status < 400) download(r);
				else if (kind == null || r.body.length == 0) message("HTTP " + r.status, "The server answered " + r.status + " without a page.");
				else transcode(kind, new String(r.body, Charset.forName(charset(r))));
			} catch (SocketTimeoutException e) {
				type = 20005;
				message("Timed out", "No answer from " + target);
			} catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
				type = 20004;
				message("Cannot connect", "Cannot reach " + target + " (" + e.getMessage() + ")");
			} catch (IOException | RuntimeException | StackOverflowError e) { // the last one: absurdly deep markup
				type = 20001;
				message("Bad answer", "Cannot use the answer of " + target + " (" + e + ")");
			}
			Out o = new Out();
			if (!setCookies.isEmpty()) {
				List<byte[]> parts = new ArrayList<>();
				for (String[] c : setCookies) parts.add(list(10000, record(3000, c[0]), record(3005, c[1])));
				byte[] element = list(20000, parts.toArray(new byte[0][]));
				o.head(30002, element.length, "set-cookie").write(element);
			}
			byte[] page = p.bytes();
			o.head(type, page.length, base);
			o.writeInt(page.length);
			o.writeInt(imageRefs);
			o.write(page);
			for (Map.Entry<String, Img> e : imgs.entrySet())
				if (e.getValue() != null && !"0".equals(q.get("img"))) o.head(2, e.getValue().data.length, e.getKey()).write(e.getValue().data);
			o.writeInt(0);
			return o.bytes();
		}

		/** Fetches url, following redirects here so that their cookies are kept. */
		Resp fetch(String url, String method, byte[] data, boolean page) throws IOException {
			String cookies = cookie;
			for (int hop = 0;; hop++) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setInstanceFollowRedirects(false);
				c.setConnectTimeout(10000);
				c.setReadTimeout(20000);
				c.setRequestMethod(method);
				c.setRequestProperty("User-Agent", ua);
				c.setRequestProperty("Accept", page ? "text/vnd.wap.wml, application/xhtml+xml, text/html;q=0.9, */*;q=0.5" : "image/*");
				if (cookies != null) c.setRequestProperty("Cookie", cookies);
				if ((page ? referer : base) != null) c.setRequestProperty("Referer", page ? referer : base);
				if (data != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", reqType == null ? "application/x-www-form-urlencoded" : reqType);
					c.getOutputStream().write(data);
				}
				int status = c.getResponseCode();
				for (int i = 1; page && c.getHeaderFieldKey(i) != null; i++) {
					if (!"set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) continue;
					String line = c.getHeaderField(i), pair = line.split(";", 2)[0].trim();
					if (!line.toLowerCase().contains("domain=")) line += "; Domain=" + new URL(url).getHost();
					setCookies.add(new String[] { line, url });
					cookies = cookies == null ? pair : cookies + "; " + pair;
				}
				String loc = c.getHeaderField("Location");
				if (status >= 300 && status < 400 && loc != null) {
					c.disconnect();
					if (hop >= 5) throw new ProtocolException("too many redirects");
					url = new URL(new URL(url), loc).toString();
					if (status != 307 && status != 308) { method = "GET"; data = null; }
					continue;
				}
				Resp r = new Resp();
				r.status = status;
				r.url = url;
				String[] ct = (c.getContentType() == null ? "" : c.getContentType()).split(";");
				r.type = ct[0].trim().toLowerCase();
				for (String x : ct) if (x.trim().toLowerCase().startsWith("charset=")) r.charset = x.trim().substring(8).replace("\"", "");
				r.disposition = c.getHeaderField("Content-Disposition");
				r.length = c.getContentLengthLong();
				InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
				boolean read = !page || status >= 400 || r.type.isEmpty() || kind(r) != null;
				r.body = in == null || !read ? new byte[0] : readAll(in, page ? 1 << 21 : 1 << 19);
				c.disconnect();
				return r;
			}
		}

		/** "wml", "html", "text", or null for an answer that is not a page. */
		static String kind(Resp r) {
			String t = r.type;
			if (t.equals("text/vnd.wap.wml")) return "wml";
			if (t.contains("html") || t.equals("text/xml") || t.equals("application/xml")) return "html";
			if (t.equals("text/plain")) return "text";
			if (!t.isEmpty() || r.body == null) return null;
			String head = latin1(r.body, 512).trim();
			return head.contains("<wml") ? "wml" : head.startsWith("<") ? "html" : null;
		}

		static String latin1(byte[] b, int max) { return new String(b, 0, Math.min(b.length, max), Charset.forName("ISO-8859-1")); }

		/** The header's charset, else an encoding= or charset= in the first 1 KB, else UTF-8. */
		static String charset(Resp r) {
			Matcher m = Pattern.compile("(?i)(?:encoding|charset)\\s*=\\s*[\"']?([\\w.:-]+)").matcher(latin1(r.body, 1024));
			return r.charset != null ? r.charset : m.find() ? m.group(1) : "UTF-8";
		}

		// ---- writing the body ------------------------------------------------------------

		/** A start tag; kv holds (code, value) pairs, null and false values are left out. */
		void start(int tag, Object... kv) throws IOException {
			boolean any = false;
			for (int i = 1; i < kv.length; i += 2) any |= kv[i] != null && !Boolean.FALSE.equals(kv[i]);
			space = false;
			lineStart &= tag != 6 && tag != 12;
			p.writeByte(any ? tag + 60 : tag);
			for (int i = 0; any && i < kv.length; i += 2) {
				int code = (Integer) kv[i];
				Object v = kv[i + 1];
				if (v == null || Boolean.FALSE.equals(v)) continue;
				p.writeByte(code);
				if (code >= A) bytes(v.toString());
				else if (code >= I) p.writeInt((Integer) v);
				else if (code < F) p.writeByte((Integer) v);
			}
			if (any) p.writeByte(-1);
		}

		void end(int tag) throws IOException {
			space = false;
			lineStart &= tag != 4 && tag != 14 && tag != 18 && tag != 28; // after a link or control the line is not empty
			p.writeByte(-tag);
		}

		/** u2 length and UTF-8; characters beyond U+FFFF, where decodeUtf stops, become U+FFFD. */
		void bytes(String s) throws IOException {
			byte[] b = s.replaceAll("[\\x{10000}-\\x{10FFFF}]", "\ufffd").getBytes("UTF-8");
			p.writeShort(Math.min(b.length, 65535));
			p.write(b, 0, Math.min(b.length, 65535));
		}

		/** A text node as it is, in chunks that fit the u2 length. */
		void raw(String s) throws IOException {
			for (int i = 0, j; i < s.length(); i = j) {
				j = Math.min(s.length(), i + 20000);
				if (j < s.length() && Character.isHighSurrogate(s.charAt(j - 1))) j--;
				p.writeByte(0);
				bytes(s.substring(i, j));
			}
		}

		/** Collapsed text; a lone space is carried to the next text, as parseWml drops space-only text. */
		void text(String s) throws IOException {
			if (pre) {
				String[] lines = s.split("\r?\n", -1);
				for (int i = 0; i < lines.length; i++) {
					if (i > 0) br(1);
					if (!lines[i].isEmpty()) raw(lines[i]);
					lineStart &= lines[i].isEmpty();
				}
				return;
			}
			s = s.replaceAll("[ \t\r\n\f]+", " ");
			if (lineStart || space) s = s.replaceAll("^ ", "");
			gap |= s.equals(" ");
			if (s.trim().isEmpty()) return;
			raw(gap && !s.startsWith(" ") ? " " + s : s);
			gap = lineStart = false;
			space = s.endsWith(" ");
		}

		/** 1 is a line break, 23 the end of a block (written only when the line is not empty). */
		void br(int tag) throws IOException {
			if (tag == 1 || !lineStart) p.writeByte(tag);
			lineStart = true;
			gap = false;
		}

		void option(String name, String value) throws IOException { start(19, A, name, A + 1, value); }

		void link(String href, String label) throws IOException { start(4, A, href); text(label); end(4); }

		/** A generated page for an origin that cannot be used. */
		void message(String title, String text) throws IOException {
			noStore = true;
			p = new Out();
			imgs.clear();
			imageRefs = 0;
			pre = false;
			lineStart = true;
			start(26);
			start(34, A, title);
			text(text);
			br(1);
			link(target, "Retry");
			end(26);
		}

		/** This server's own pages (see the top): the bookmarks of Synchronize Bookmarks, kept for this run. */
		void own() throws IOException {
			if (!target.matches("u:bs[cud]")) {
				message("Unknown page", "This server has no page " + target);
				return;
			}
			noStore = true;
			if (target.equals("u:bsu") && body != null) bookmarks = form(new String(body, "ISO-8859-1")).get("favo");
			String[] records = bookmarks == null ? new String[1] : bookmarks.split("`");
			start(26);
			start(34, A, "Synchronize Bookmarks");
			if (target.equals("u:bsc")) {
				option("set_para", "upload_href=u:bsu");
				option("pt", "favoinfo");
			}
			for (int i = 1; target.equals("u:bsd") && i < records.length; i++) option("favorec", records[i]);
			text((records.length - 1) + " bookmarks kept on the server");
			end(26);
		}

		/** The download options, in the order applyOption needs: dwcookie, which starts it, comes last. */
		void download(Resp r) throws IOException {
			String name = r.url.replaceAll("[?#].*", "").replaceAll(".*/", "");
			if (r.disposition != null && r.disposition.contains("filename="))
				name = r.disposition.replaceAll(".*filename=\"?([^\";]*).*", "$1");
			if (name.isEmpty()) name = "download";
			noStore = true;
			start(26);
			start(34, A, name);
			option("dwurl", r.url);
			option("dwreferer", referer == null ? "" : referer);
			option("dwfilename", name);
			option("dwcookie", cookie == null ? "" : cookie);
			text(name + " (" + r.type + (r.length >= 0 ? ", " + r.length + " bytes" : "") + ")");
			end(26);
		}

		void transcode(String kind, String doc) throws IOException {
			wml = kind.equals("wml");
			start(26);
			if (kind.equals("text")) {
				start(34, A, base.replaceAll("[?#].*", "").replaceAll(".*/", ""));
				pre = true;
				text(doc);
			} else if (wml) {
				wmlCard(parse(doc));
			} else {
				Node root = parse(doc), title = find(root, "title"), body = find(root, "body");
				if (title != null) start(34, A, textOf(title).trim());
				for (Node b : findAll(root, "base", new ArrayList<Node>())) if (b.a("href") != null) base = resolve(b.a("href"));
				for (Node m : findAll(root, "meta", new ArrayList<Node>())) meta(m);
				if (body != null && (color(body.a("text")) > 0 || color(body.a("link")) > 0))
					start(36, I, color(body.a("text")), I + 1, color(body.a("link")));
				kids(body == null ? root : body);
			}
			end(26);
		}

		void meta(Node m) throws IOException {
			String name = m.a("name"), content = m.a("content");
			if (name != null && content != null) option(name, content);
			else if ("refresh".equalsIgnoreCase(m.a("http-equiv")) && content != null) {
				String[] sc = content.split("[;,]", 2);
				String u = sc.length > 1 ? sc[1].trim().replaceFirst("(?i)^url\\s*=\\s*", "").replaceAll("^['\"]|['\"]$", "") : "";
				option("sleep_and_jump", num(sc[0]) + ";" + resolve(u.isEmpty() ? base : u));
			}
		}

		/** One card of the deck (the one named by the fragment, else the first) as a group, with the template's dos. */
		void wmlCard(Node root) throws IOException {
			Node deck = find(root, "wml"), card = null;
			if (deck == null) deck = root;
			for (Node c : deck.kids) if ("card".equals(c.name) && (card == null || fragment != null && fragment.equals(c.a("id")))) card = c;
			if (card == null) card = deck;
			Node template = child(deck, "template"), head = child(deck, "head"), timer = child(card, "timer");
			List<Node> dos = template == null ? new ArrayList<Node>() : template.kids, events = new ArrayList<>(dos);
			for (Node s : findAll(card, "setvar", new ArrayList<Node>())) vars.put(s.a("name"), s.a("value"));
			for (Node s : findAll(card, "input", findAll(card, "select", new ArrayList<Node>())))
				if (s.a("value") != null) vars.put(s.a("name"), s.a("value"));
			if (card.a("title") != null) start(34, A, v(card.a("title")));
			if (head != null) for (Node m : findAll(head, "meta", new ArrayList<Node>())) meta(m);
			String ontimer = card.a("ontimer"), onenter = card.a("onenterforward");
			events.addAll(card.kids);
			for (Node e : events) {
				Node go = child(e, "go");
				if (!"onevent".equals(e.name) || go == null || go.a("href") == null) continue;
				if ("ontimer".equals(e.a("type"))) ontimer = go.a("href");
				if ("onenterforward".equals(e.a("type"))) onenter = go.a("href");
			}
			if (ontimer != null && timer != null) option("sleep_and_jump", num(v(timer.a("value"))) / 10 + ";" + resolve(v(ontimer)));
			if (onenter != null) option("sleep_and_jump", "0;" + resolve(v(onenter)));
			start(41);
			kids(card);
			List<Node> cardDos = findAll(card, "do", new ArrayList<Node>());
			for (Node d : dos) {
				boolean overridden = false;
				for (Node c : cardDos) overridden |= doName(c).equals(doName(d));
				if ("do".equals(d.name) && !overridden) walk(d);
			}
			end(41);
		}

		static String doName(Node d) { return d.a("name") != null ? d.a("name") : d.a("type") != null ? d.a("type") : "do"; }

		void kids(Node n) throws IOException { for (Node k : n.kids) walk(k); }

		/** One node, inside a colour block (38) or a framed block (40) when its attributes ask for one. */
		void walk(Node n) throws IOException {
			if (n.name == null) text(v(n.text));
			if (n.name == null || SKIP.contains(n.name)) return;
			String style = n.a("style");
			int fg = color("font".equals(n.name) ? n.a("color") : css(style, "color"));
			boolean frame = n.name.equals("blockquote") || n.name.equals("fieldset") || BLOCK.contains(n.name) && (n.a("bgcolor") != null
					|| css(style, "background") != null || css(style, "background-color") != null || css(style, "border") != null);
			if (frame) br(23);
			if (frame || fg >= 0) start(frame ? 40 : 38, I, frame ? Math.max(fg, 0) : fg);
			element(n);
			if (frame || fg >= 0) end(frame ? 40 : 38);
			if (frame) br(23);
		}

		void element(Node n) throws IOException {
			String t = n.name, type = n.a("type"), href = v(n.a("href"));
			switch (t) {
			case "br": br(1); return;
			case "hr": br(23); start(27); return;
			case "img": image(n.a("src"), n.a("alt"), n.a("width"), n.a("height"), "center".equalsIgnoreCase(n.a("align")), null, null); return;
			case "anchor": task(n, textOf(n)); return;
			case "input": input(n); return;
			case "select": select(n); return;
			case "td": case "th": kids(n); text(" "); return;
			case "pre": br(23); pre = true; kids(n); pre = false; br(23); return;
			case "a":
				if (linkDepth > 0 || href == null || href.toLowerCase().startsWith("javascript:")) break;
				start(4, A, resolve(href));
				linkDepth++;
				kids(n);
				if (textOf(n).trim().isEmpty() && find(n, "img") == null) text(n.a("title") != null ? n.a("title") : href);
				linkDepth--;
				end(4);
				return;
			case "do":
				if (child(n, "noop") != null) return;
				br(23);
				task(n, n.a("label") != null ? n.a("label") : "accept".equals(type) ? "OK" : "prev".equals(type) ? "Back" : doName(n));
				br(23);
				return;
			case "iframe": case "frame":
				if (n.a("src") == null) return;
				br(23);
				link(resolve(n.a("src")), "[" + (n.a("name") != null ? n.a("name") : n.a("src")) + "]");
				br(23);
				return;
			case "ul": case "ol": case "menu": case "dir":
				int list = t.equals("ol") ? 9 : 7;
				br(23);
				start(list);
				lists.push(new int[] { list == 9 ? 0 : -1 });
				kids(n);
				lists.pop();
				end(list);
				br(23);
				return;
			case "li":
				int[] counter = lists.peek();
				start(5);
				lineStart = true;
				text(counter != null && counter[0] >= 0 ? ++counter[0] + ". " : "\u2022 ");
				kids(n);
				end(5);
				br(23);
				return;
			case "form":
				if (formDepth > 0) break;
				br(23);
				start(3, A, resolve(n.a("action") == null ? base : n.a("action")), A + 1, n.a("enctype"), A + 2, n.a("accept-charset"),
						B, "post".equalsIgnoreCase(n.a("method")) ? 1 : 0);
				formDepth++;
				kids(n);
				formDepth--;
				end(3);
				lineStart = true;
				return;
			case "button":
				if ("button".equalsIgnoreCase(type)) start(12, A + 2, n.a("name"), A + 3, n.a("value"), A + 4, textOf(n).trim(), B + 1, 6);
				else control(n.a("name"), n.a("value"), n.a("title"), "reset".equalsIgnoreCase(type), textOf(n).trim());
				return;
			case "textarea":
				String content = textOf(n).replaceFirst("^\r?\n", "");
				start(18, A, n.a("name"), A + 4, n.a("title") != null ? n.a("title") : n.a("placeholder"), I, num(n.a("rows")), I + 1,
						num(n.a("cols")));
				if (!content.isEmpty()) raw(content);
				end(18);
				return;
			case "details":
				Node summary = child(n, "summary");
				br(23);
				start(44, A + 1, summary == null ? "Details" : textOf(summary).trim(), B + 1, n.a("open") != null ? 1 : 0);
				lineStart = true;
				for (Node k : n.kids) if (k != summary) walk(k);
				end(44);
				lineStart = true;
				return;
			case "fieldset":
				if (n.a("title") != null) { text(v(n.a("title"))); br(1); }
			}
			if (BLOCK.contains(t)) br(23);
			kids(n);
			if (BLOCK.contains(t)) br(23);
		}

		void input(Node n) throws IOException {
			String type = n.a("type") == null ? "text" : n.a("type").trim().toLowerCase(), name = v(n.a("name")), value = v(n.a("value")),
					title = v(n.a("title"));
			int kind = Arrays.asList("text", "password", "checkbox", "radio", "submit", "reset", "button", "hidden", "image").indexOf(type);
			if (type.equals("file")) kind = 6;
			if ((kind == 4 || kind == 5) && name == null) control(null, value, title, kind == 5, null);
			else if (kind == 8) image(n.a("src"), n.a("alt"), n.a("width"), n.a("height"), false, name, title);
			else if (kind == 2 || kind == 3)
				start(12, A + 2, name, A + 3, value, A + 4, title, B + 1, kind, F, n.a("checked") != null, F + 3, n.a("disabled") != null);
			else if (kind >= 4) start(12, A + 2, name, A + 3, value, A + 4, title == null && kind == 6 ? value : title, B + 1, kind);
			else {
				String format = n.a("format");
				boolean numeric = type.equals("number") || type.equals("tel") || format != null && format.indexOf('N') >= 0;
				start(12, A + 2, name, A + 3, value, A + 4, title != null ? title : n.a("placeholder"), B + 1, kind == 1 ? 1 : 0, I + 2,
						numeric ? 2 : 0, I + 3, num(n.a("maxlength")));
			}
		}

		/** Tag 28: a submit or reset control; its last text node is its label. */
		void control(String name, String value, String title, boolean reset, String label) throws IOException {
			start(28, A, name, A + 1, value, A + 4, title, B, reset ? 1 : 0);
			if (label != null && !label.isEmpty()) raw(label);
			end(28);
		}

		void select(Node n) throws IOException {
			boolean multiple = wml ? "true".equals(n.a("multiple")) : n.a("multiple") != null;
			List<String> chosen = Arrays.asList(String.valueOf(v(n.a("value"))).split(";"));
			start(14, A, v(n.a("name")), A + 4, v(n.a("title")), F, multiple);
			for (Node o : findAll(n, "option", new ArrayList<Node>())) {
				String label = v(textOf(o)).replaceAll("\\s+", " ").trim(), value = o.a("value") != null ? v(o.a("value")) : label;
				start(16, A, value, F, wml ? chosen.contains(value) : o.a("selected") != null);
				if (!label.isEmpty()) raw(label);
				end(16);
			}
			end(14);
		}

		/** A WML anchor or do: a link, or a form when its go posts, has postfields or $(vars) in its query. */
		void task(Node holder, String label) throws IOException {
			label = v(label).replaceAll("\\s+", " ").trim();
			if (label.isEmpty()) label = "Link";
			Node go = child(holder, "go");
			if (go == null) {
				if (child(holder, "prev") != null) link("ext:back", label);
				else if (child(holder, "refresh") != null) link("ext:refresh", label);
				else text(label);
				return;
			}
			String href = go.a("href") == null ? "" : go.a("href");
			boolean post = "post".equalsIgnoreCase(go.a("method"));
			List<String[]> fields = new ArrayList<>();
			for (Node f : go.kids)
				if ("postfield".equals(f.name)) fields.add(new String[] { f.a("name"), f.a("value") == null ? "" : f.a("value") });
			int query = href.indexOf('?');
			if (!post && query > 0 && href.indexOf('$', query) > 0) {
				for (String kv : href.substring(query + 1).split("&")) {
					String[] nv = (kv + "=").split("=", 2);
					fields.add(new String[] { URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1].replaceFirst("=$", ""), "UTF-8") });
				}
				href = href.substring(0, query);
			}
			if (fields.isEmpty() && !post) {
				link(resolve(v(href)), label);
				return;
			}
			start(3, A, resolve(v(href)), A + 1, go.a("enctype"), A + 2, go.a("accept-charset"), B, post ? 1 : 0);
			for (String[] f : fields) start(12, A + 2, f[0], A + 3, f[1], B + 1, 7);
			start(4, F + 1, true);
			raw(label);
			end(4);
			end(3);
		}

		/** An image ref (6), or an image input (12 type 8) when it has a name or title. */
		void image(String src, String alt, String w, String h, boolean center, String inputName, String title) throws IOException {
			if (src == null || src.isEmpty()) {
				if (alt != null) text(alt);
				return;
			}
			String url = resolve(v(src));
			int iw = num(w), ih = num(h);
			Img m = iw > 0 && ih > 0 && "0".equals(q.get("img")) ? null : fetchImage(url);
			if ((iw <= 0 || ih <= 0) && m != null) { iw = m.w; ih = m.h; }
			else if (iw > maxW && ih > 0) { ih = ih * maxW / iw; iw = maxW; }
			imageRefs++;
			if (inputName == null && title == null) start(6, A, url, A + 1, v(alt), I, iw, I + 1, ih, F, center);
			else start(12, A, url, A + 1, v(alt), A + 2, inputName, A + 4, title, I, iw, I + 1, ih, B + 1, 8);
		}

		/** Fetches an image once (at most 40 a page), scales it down to maxW, makes it PNG if needed. */
		Img fetchImage(String url) {
			if (!url.startsWith("http") || imgs.containsKey(url) || imgs.size() >= 40) return imgs.get(url);
			Img m = new Img();
			try {
				Resp r = fetch(url, "GET", null, false);
				BufferedImage bi = r.status < 300 ? ImageIO.read(new ByteArrayInputStream(r.body)) : null;
				boolean png = r.body.length > 4 && r.body[1] == 'P' && r.body[2] == 'N' && r.body[3] == 'G';
				m.data = r.body;
				m.w = bi.getWidth();
				m.h = bi.getHeight();
				if (m.w > maxW) {
					m.h = Math.max(1, m.h * maxW / m.w);
					m.w = maxW;
					BufferedImage small = new BufferedImage(m.w, m.h, BufferedImage.TYPE_INT_ARGB);
					small.createGraphics().drawImage(bi.getScaledInstance(m.w, m.h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
					bi = small;
					png = false;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				if (!png && ImageIO.write(bi, "png", b)) m.data = b.toByteArray();
			} catch (Exception e) { // also when no decoder reads it (bi null): the ref stays, no image message
				m = null;
			}
			imgs.put(url, m);
			return m;
		}

		String resolve(String href) {
			try {
				return href.matches("(?i)^(ext|mailto|tel|wtai|sms):.*") ? href : new URL(new URL(base), href.trim()).toString();
			} catch (MalformedURLException e) {
				return href;
			}
		}

		/** WML variables: $(name), $(name:escape|unesc|noesc), $name and $$; unknown names give "". */
		String v(String s) {
			if (!wml || s == null || s.indexOf('$') < 0) return s;
			Matcher m = VAR.matcher(s);
			StringBuffer b = new StringBuffer();
			while (m.find()) {
				String name = m.group(1) != null ? m.group(1) : m.group(3), val = name == null ? "$" : vars.getOrDefault(name.trim(), "");
				try {
					if (m.group(2) != null && m.group(2).startsWith("e")) val = URLEncoder.encode(val, "UTF-8");
					if (m.group(2) != null && m.group(2).startsWith("u")) val = URLDecoder.decode(val, "UTF-8");
				} catch (Exception x) {
				}
				m.appendReplacement(b, Matcher.quoteReplacement(val));
			}
			return m.appendTail(b).toString();
		}
	}

	// ---- the tag scanner ------------------------------------------------------------------

	/** A tolerant element tree of WML, XHTML or HTML text. */
	static Node parse(String s) {
		Node root = new Node("#root"), cur = root;
		Matcher tag = TAG.matcher(s);
		for (int i = 0, n = s.length(); i < n;) {
			int lt = s.indexOf('<', i);
			if (lt < 0) lt = n;
			if (lt > i) addText(cur, decode(s.substring(i, lt)));
			if (lt >= n) break;
			if (s.startsWith("<![CDATA[", lt)) {
				int e = s.indexOf("]]>", lt);
				addText(cur, s.substring(lt + 9, e < 0 ? n : e));
				i = e < 0 ? n : e + 3;
			} else if (s.startsWith("<!--", lt)) {
				i = s.indexOf("-->", lt) < 0 ? n : s.indexOf("-->", lt) + 3;
			} else if (s.startsWith("</", lt) || s.startsWith("<!", lt) || s.startsWith("<?", lt)) {
				i = s.indexOf('>', lt) < 0 ? n : s.indexOf('>', lt) + 1;
				String name = s.substring(lt + 2, Math.max(lt + 2, i - 1)).trim().toLowerCase();
				Node o = cur;
				while (s.charAt(lt + 1) == '/' && o != root && !o.name.equals(name)) o = o.parent;
				if (s.charAt(lt + 1) == '/' && o != root) cur = o.parent;
			} else if (!tag.region(lt, n).lookingAt()) {
				addText(cur, "<");
				i = lt + 1;
			} else {
				Node el = new Node(tag.group(1).toLowerCase());
				for (Matcher a = ATTR.matcher(tag.group(2)); a.find();) {
					String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
					el.at.put(a.group(1).toLowerCase(), value == null ? "" : decode(value));
				}
				cur = implicitClose(cur, el.name);
				el.parent = cur;
				cur.kids.add(el);
				i = tag.end();
				if (set("script style textarea title").contains(el.name)) {
					int e = i;
					while (e < n && !s.regionMatches(true, e, "</" + el.name, 0, el.name.length() + 2)) e++;
					if (!el.name.startsWith("s")) addText(el, decode(s.substring(i, e)));
					i = s.indexOf('>', e) < 0 ? n : s.indexOf('>', e) + 1;
				} else if (tag.group(3).isEmpty() && !VOID.contains(el.name)) cur = el;
			}
		}
		return root;
	}

	/** HTML's implied end tags: a new li ends the open li, a block ends an open p, and so on. */
	static Node implicitClose(Node cur, String name) {
		String[][] rules = { { "li", "li", "ul ol" }, { "option", "option", "select" }, { "optgroup", "option optgroup", "select" },
				{ "tr", "tr td th", "table" }, { "td", "td th", "tr table" }, { "th", "td th", "tr table" }, { "dt", "dt dd", "dl" },
				{ "dd", "dt dd", "dl" } };
		for (String[] r : rules)
			for (Node o = cur; r[0].equals(name) && o.parent != null && !set(r[2]).contains(o.name); o = o.parent)
				if (set(r[1]).contains(o.name)) return o.parent;
		return "p".equals(cur.name) && (BLOCK.contains(name) || set("ul ol hr form").contains(name)) ? cur.parent : cur;
	}

	static void addText(Node parent, String text) {
		Node last = parent.kids.isEmpty() ? null : parent.kids.get(parent.kids.size() - 1);
		if (last == null || last.name != null) {
			parent.kids.add(last = new Node(null));
			last.parent = parent;
			last.text = "";
		}
		last.text += text;
	}

	static String decode(String s) {
		if (s.indexOf('&') < 0) return s;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
			String e = semi > i + 1 && semi - i < 10 ? s.substring(i + 1, semi) : null, r = e == null ? null : ENT.get(e);
			try {
				if (e != null && e.charAt(0) == '#') r = new String(Character.toChars(e.charAt(1) == 'x' || e.charAt(1) == 'X'
						? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			} catch (RuntimeException x) {
			}
			b.append(r != null ? r : String.valueOf(s.charAt(i)));
			if (r != null) i = semi;
		}
		return b.toString();
	}

	static Node child(Node n, String name) {
		for (Node k : n.kids) if (name.equals(k.name)) return k;
		return null;
	}

	static Node find(Node n, String name) {
		List<Node> all = findAll(n, name, new ArrayList<Node>());
		return all.isEmpty() ? null : all.get(0);
	}

	static List<Node> findAll(Node n, String name, List<Node> out) {
		for (Node k : n.kids) {
			if (name.equals(k.name)) out.add(k);
			findAll(k, name, out);
		}
		return out;
	}

	/** The text of n, without WML tasks, scripts and styles. */
	static String textOf(Node n) {
		if (n.name == null) return n.text;
		StringBuilder b = new StringBuilder();
		for (Node k : n.kids) if (k.name == null || !set("go prev refresh noop script style").contains(k.name)) b.append(textOf(k));
		return b.toString();
	}

	static String css(String style, String prop) {
		for (String decl : style == null ? new String[0] : style.split(";"))
			if (decl.indexOf(':') > 0 && decl.substring(0, decl.indexOf(':')).trim().equalsIgnoreCase(prop))
				return decl.substring(decl.indexOf(':') + 1).trim();
		return null;
	}

	/** #rgb, #rrggbb or a few colour names as 0xRRGGBB; -1 when absent or unknown. */
	static int color(String c) {
		if (c == null) return -1;
		String[] names = { "black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000", "blue", "0000ff", "gray", "808080",
				"grey", "808080", "yellow", "ffff00", "orange", "ffa500", "purple", "800080", "navy", "000080", "maroon", "800000" };
		c = c.trim().toLowerCase();
		for (int i = 0; i < names.length; i += 2) if (names[i].equals(c)) c = names[i + 1];
		if (c.startsWith("#")) c = c.substring(1);
		if (c.length() == 3) c = "" + c.charAt(0) + c.charAt(0) + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2);
		return c.matches("[0-9a-f]{6}") ? Integer.parseInt(c, 16) : -1;
	}

	/** The leading digits of s as a number, 0 when there are none. */
	static int num(String s) {
		String d = s == null ? "" : s.trim().replaceAll("^(\\d{0,9}).*$", "$1");
		return d.isEmpty() ? 0 : Integer.parseInt(d);
	}
}
