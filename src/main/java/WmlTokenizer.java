import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * XML pull tokenizer for WML decks (WmlParser) and XHTML pages (LoadTask). next() returns the
 * event type it also stores in eventType: 0 before the first next(), 1 end of document, 2 start
 * tag, 3 end tag, 4 text, 6 CDATA section. The XML declaration, DOCTYPE, comments and processing
 * instructions are skipped; the five XML entities, numeric references and &amp;nbsp; are decoded.
 * An empty element (and an HTML void element) gives a start event whose isEmptyElement() is true,
 * then its end event. tagName is the element of a tag event and the enclosing element (null
 * outside the root) of a text event. It reads HTML leniently: names are lowercased, attribute
 * values may be unquoted or missing, unknown entities and stray '<' stay literal, script/style
 * content is raw text, a stray end tag is ignored, an end tag closes the elements still open
 * inside it, and elements open at the end of input are closed. Read errors come out of next() as
 * RuntimeException.
 */
public final class WmlTokenizer {

	/**
	 * Spaces on both sides make indexOf match whole names only: " b " is not found inside " br ".
	 */
	private static final String VOID = " area base br col embed hr img input keygen link meta param source track wbr ";

	/** Input bytes; start() reads the first bytes from here when the caller pre-filled them. */
	public byte[] buffer = new byte[256];
	/** The encoding the document is decoded with. */
	public String encoding;
	public int eventType;
	public String tagName;
	public int attrCount;

	private int bufPos;
	private int bufLen;
	private InputStream in;
	private Reader reader;
	private char[] chars = new char[512];
	private int charPos;
	private int charLen;
	/**
	 * At most two characters are ever pushed back: a '<' and the one read after it.
	 */
	private int[] back = new int[2];
	private int backLen;
	private String[] attrs = new String[16];
	private String[] stack = new String[16];
	private int depth;
	/** Number of end events still due (empty element, end tag closing inner elements, end of input). */
	private int closing;
	private boolean empty;
	private String text;
	private StringBuffer sb = new StringBuffer(128);

	/** relaxed is true from both callers: the lenient reading of the class comment is the only one. */
	public WmlTokenizer(boolean relaxed) {
	}

	/**
	 * Starts reading in. The first prefilled bytes of the document were already read from in and
	 * are in buffer. A null encoding means the XML declaration's encoding, or UTF-8 without one.
	 * Throws UnsupportedEncodingException when the platform cannot decode the encoding.
	 */
	public void start(InputStream in, String encoding, int prefilled) throws IOException {
		this.in = in;
		bufPos = 0;
		bufLen = prefilled;
		charPos = charLen = backLen = depth = closing = attrCount = 0;
		eventType = 0;
		tagName = text = null;
		empty = false;
		// Reads at least three bytes when the input has them, to test for a UTF-8 byte order mark,
		// which is skipped.
		while (bufLen < 3 && fillByte()) {
		}
		if (bufLen >= 3 && (buffer[0] & 255) == 0xEF && (buffer[1] & 255) == 0xBB && (buffer[2] & 255) == 0xBF) {
			bufPos = 3;
		}
		if (encoding == null) {
			encoding = "UTF-8";
			if (bufLen - bufPos >= 2 && buffer[bufPos] == '<' && buffer[bufPos + 1] == '?') {
				// Reads byte by byte until buffer ends with '>', so the declaration is in buffer
				// before decoding; one longer than buffer is cut short.
				while (buffer[bufLen - 1] != '>' && fillByte()) {
				}
				StringBuffer decl = new StringBuffer();
				for (int i = bufPos; i < bufLen; i++) {
					// Each byte is taken as one char, which is enough to read an ASCII
					// declaration.
					decl.append((char) (buffer[i] & 255));
				}
				String s = decl.toString();
				int i = s.indexOf("encoding");
				if (s.startsWith("<?xml") && i > 0) {
					for (i += 8; i < s.length() && s.charAt(i) != '"' && s.charAt(i) != '\''; i++) {
					}
					// The value runs to the matching quote; an empty or unclosed value keeps
					// UTF-8.
					int end = i < s.length() ? s.indexOf(s.charAt(i), i + 1) : -1;
					if (end > i + 1) {
						encoding = s.substring(i + 1, end).trim();
					}
				}
			}
		}
		this.encoding = encoding;
		final InputStream src = in;
		// The reader drains buffer first and then reads in, so the bytes read ahead for the
		// declaration are decoded too, after any byte order mark.
		reader = new InputStreamReader(new InputStream() {
			public int read() throws IOException {
				return bufPos < bufLen ? buffer[bufPos++] & 255 : src.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (bufPos >= bufLen) {
					return src.read(b, off, len);
				}
				int n = Math.min(len, bufLen - bufPos);
				System.arraycopy(buffer, bufPos, b, off, n);
				bufPos += n;
				return n;
			}
		}, encoding);
	}

	/** Reads one more byte of the XML declaration into buffer; false at its end or a full buffer. */
	private boolean fillByte() throws IOException {
		int b;
		if (bufLen >= buffer.length || (b = in.read()) < 0) {
			return false;
		}
		buffer[bufLen++] = (byte) b;
		return true;
	}

	/**
	 * Checks that the current event has the given type, namespace and name; null matches any
	 * namespace or name, and every element is in namespace "". Throws RuntimeException otherwise,
	 * which ends a parse that was stopped part way.
	 */
	public void require(int type, String ns, String name) {
		if (type != eventType || ns != null && ns.length() != 0 || name != null && !name.equals(tagName)) {
			throw new RuntimeException("expected event " + type + " " + name + ", at " + eventType + " " + tagName);
		}
	}

	/** Reads the next event, stores it in eventType and returns it. */
	public int next() {
		attrCount = 0;
		text = null;
		empty = false;
		while (true) {
			// Pending end events come before any more input is read, innermost first.
			if (closing > 0) {
				closing--;
				tagName = stack[--depth];
				return eventType = 3;
			}
			tagName = depth > 0 ? stack[depth - 1] : null;
			// Script and style content is not tokenized: everything up to the matching end tag is
			// one text event.
			if ("script".equals(tagName) || "style".equals(tagName)) {
				if (scan("</" + tagName, true)) {
					int c;
					while ((c = read()) >= 0 && c != '>') {
					}
					closing = 1;
				} else {
					// Input ended inside script or style, so every open element is closed.
					closing = depth;
				}
				// Empty content gives no text event, only the end event.
				if (sb.length() > 0) {
					text = sb.toString();
					return eventType = 4;
				}
				continue;
			}
			int c = read();
			if (c < 0) {
				if (depth == 0) {
					return eventType = 1;
				}
				closing = depth;
				continue;
			}
			// A '<' not followed by '/', '!', '?' or a name start begins text, so "a < b" stays
			// literal.
			int d = c == '<' ? read() : 0;
			if (c != '<' || !isMarkup(d)) {
				if (c == '<') {
					unread(d);
				}
				unread(c);
				sb.setLength(0);
				readText('<');
				text = sb.toString();
				return eventType = 4;
			}
			if (d == '/') {
				endTag();
			} else if (d == '?') {
				scan("?>", false);
			} else if (d == '!') {
				d = read();
				if (d == '-') {
					scan("-->", false);
				} else if (d == '[') {
					// Skips "CDATA[", then keeps everything up to "]]>" as the section's text.
					scan("[", false);
					scan("]]>", true);
					text = sb.toString();
					return eventType = 6;
				} else {
					int level = 1;
					// For DOCTYPE, nested '<' and '>' are counted so that an internal subset is
					// skipped whole.
					while (d >= 0 && (level += d == '<' ? 1 : d == '>' ? -1 : 0) > 0) {
						d = read();
					}
				}
			} else {
				unread(d);
				return startTag();
			}
		}
	}

	private int startTag() {
		String name = readName();
		while (true) {
			int c = skipSpace();
			if (c == '>') {
				break;
			}
			if (c == '/') {
				// A '/' that is not before '>' is ignored.
				if ((c = read()) == '>') {
					empty = true;
					break;
				}
				unread(c);
			} else if (isNameChar(c, true)) {
				unread(c);
				String attr = readName();
				// An attribute without '=' takes its own name as its value, as HTML boolean
				// attributes do.
				String value = attr;
				if ((c = skipSpace()) == '=') {
					c = skipSpace();
					sb.setLength(0);
					if (c == '"' || c == '\'') {
						readText(c);
					} else {
						unread(c);
						// An unquoted value stops at whitespace or '>'.
						readText(' ');
					}
					value = sb.toString();
				} else {
					unread(c);
				}
				// Of duplicate attributes the first wins, since getAttr sees only those already
				// stored.
				if (getAttr(null, attr) == null) {
					if (attrCount * 2 == attrs.length) {
						attrs = grow(attrs);
					}
					attrs[attrCount * 2] = attr;
					attrs[attrCount++ * 2 + 1] = value;
				}
			} else if (c < 0) {
				break;
			}
		}
		if (depth == stack.length) {
			stack = grow(stack);
		}
		stack[depth++] = name;
		tagName = name;
		// A void element written as "<br>" is closed too: its end event comes from the next
		// next().
		if (empty || VOID.indexOf(" " + name + " ") >= 0) {
			empty = true;
			closing = 1;
		}
		return eventType = 2;
	}

	/** Reads an end tag after "</" and sets closing to the elements it closes. */
	private void endTag() {
		String name = readName();
		int c;
		while ((c = read()) >= 0 && c != '>') {
		}
		int i = depth - 1;
		// Searches the open elements from the top. An end tag matching none leaves closing at 0
		// and is dropped.
		while (i >= 0 && !stack[i].equals(name)) {
			i--;
		}
		if (i >= 0) {
			// For example, depth 3 with the match at index 1 gives two end events.
			closing = depth - i;
		}
	}

	/** Reads text into sb up to stop: '<' (left unread), a quote (consumed), ' ' for whitespace or '>' (left unread). */
	private void readText(int stop) {
		while (true) {
			int c = read();
			if (c < 0) {
				return;
			}
			// Inside a quoted value or before '>', '<' is plain text.
			if (c == '<' && stop == '<') {
				int d = read();
				if (isMarkup(d)) {
					unread(d);
					unread(c);
					return;
				}
				sb.append('<');
				unread(d);
			} else if (c == stop && stop != ' ') {
				return;
			} else if (stop == ' ' && (c <= ' ' || c == '>')) {
				unread(c);
				return;
			} else if (c == '&') {
				readEntity();
			} else {
				sb.append((char) c);
			}
		}
	}

	/** Decodes the reference after '&' into sb; an unknown one stays literal. */
	private void readEntity() {
		int start = sb.length();
		sb.append('&');
		int c;
		while ((c = read()) != ';') {
			// The characters read so far stay literal and the stopping one is read again. This
			// covers names of more than twelve characters.
			if (c < 0 || !isNameChar(c, false) && c != '#' || sb.length() - start > 12) {
				unread(c);
				return;
			}
			sb.append((char) c);
		}
		String name = sb.toString().substring(start + 1);
		int code = -1;
		if (name.startsWith("#x") || name.startsWith("#X")) {
			code = parse(name.substring(2), 16);
		} else if (name.startsWith("#")) {
			code = parse(name.substring(1), 10);
		} else {
			String[] names = {"lt", "gt", "amp", "quot", "apos", "nbsp"};
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					code = "<>&\"'\u00a0".charAt(i);
				}
			}
		}
		// An unknown name or an out-of-range code leaves "&name" in sb, and the ';' completes the
		// literal.
		if (code < 0 || code > 0x10FFFF) {
			sb.append(';');
			return;
		}
		sb.setLength(start);
		// Above the BMP a surrogate pair is written: 0x1F600 gives 0xD83D then 0xDE00.
		if (code >= 0x10000) {
			sb.append((char) (0xD800 + ((code - 0x10000) >> 10)));
			code = 0xDC00 + ((code - 0x10000) & 0x3FF);
		}
		sb.append((char) code);
	}

	private static int parse(String s, int radix) {
		try {
			// parseInt would accept a minus sign, so "&#-1;" is refused and stays literal.
			return s.length() == 0 || s.charAt(0) == '-' ? -1 : Integer.parseInt(s, radix);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Reads until end (compared lowercased), keeping the text before it in sb when keep. Returns
	 * false when the input ended first.
	 */
	private boolean scan(String end, boolean keep) {
		sb.setLength(0);
		int n = end.length();
		while (true) {
			int c = read();
			if (c < 0) {
				return false;
			}
			sb.append((char) c);
			int l = sb.length();
			int i = 0;
			// Compares the last n chars lowercased, so end must be lowercase, and "</SCRIPT"
			// matches "</script".
			while (i < n && l >= n && Character.toLowerCase(sb.charAt(l - n + i)) == end.charAt(i)) {
				i++;
			}
			if (i == n) {
				sb.setLength(l - n);
				return true;
			}
			// When the text is not kept, only the last n chars matter, so sb is cut back past 256
			// chars.
			if (!keep && l > 256) {
				sb.delete(0, l - n);
			}
		}
	}

	private String readName() {
		sb.setLength(0);
		int c;
		while (isNameChar(c = read(), false)) {
			sb.append((char) c);
		}
		unread(c);
		return sb.toString().toLowerCase();
	}

	private int skipSpace() {
		int c;
		while ((c = read()) >= 0 && c <= ' ') {
		}
		return c;
	}

	private static boolean isNameChar(int c, boolean first) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == ':' || c > 127
				|| !first && (c >= '0' && c <= '9' || c == '-' || c == '.');
	}

	private static boolean isMarkup(int c) {
		return c == '/' || c == '!' || c == '?' || isNameChar(c, true);
	}

	private static String[] grow(String[] a) {
		String[] b = new String[a.length * 2];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	private void unread(int c) {
		back[backLen++] = c;
	}

	private int read() {
		if (backLen > 0) {
			return back[--backLen];
		}
		if (charPos >= charLen) {
			try {
				charLen = reader.read(chars, 0, chars.length);
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
			charPos = 0;
			// Every read after the end of input returns -1 again.
			if (charLen <= 0) {
				charLen = 0;
				return -1;
			}
		}
		return chars[charPos++];
	}

	public String attrName(int i) {
		return attrs[i * 2];
	}

	public String attrValue(int i) {
		return attrs[i * 2 + 1];
	}

	/** The value of attribute name, or null; ns must be null or "" (no namespaces are processed). */
	public String getAttr(String ns, String name) {
		for (int i = 0; i < attrCount && (ns == null || ns.length() == 0); i++) {
			if (attrs[i * 2].equals(name)) {
				return attrs[i * 2 + 1];
			}
		}
		return null;
	}

	/** The text of a text or CDATA event, otherwise null. */
	public String getText() {
		return text;
	}

	public boolean isEmptyElement() {
		return empty;
	}

	/** Drops the input and decoder; the caller still owns and closes the stream. */
	public void close() {
		reader = null;
		in = null;
		depth = closing = attrCount = backLen = 0;
	}
}
