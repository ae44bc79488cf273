import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Builds an XHTML or HTML page into the page model: the XHTML counterpart of WmlParser.
 * WmlLoader.loadDocument starts reader (a relaxed WmlTokenizer) and moves it to the first event;
 * complete() reads the rest and makes the PageBuilder calls WmlLoader.parseWml makes for the same
 * tags of the compressed format, so a page looks the same either way. A meta refresh becomes the
 * event "refresh|delay;url" in events, which WmlLoader.afterReceive hands on as a timer.
 */
public final class LoadTask {

	/** Elements that start and end on a line of their own. */
	private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 table tr dl dt dd address center section article"
			+ " header footer nav main aside figure figcaption caption legend blockquote fieldset pre noscript ";
	/** Input types, by the control type PageBuilder and AppUtils use (file is a button, 6). */
	private static final String[] INPUT_TYPES = { "text", "password", "checkbox", "radio", "submit", "reset", "button",
			"hidden", "image" };

	public short requestFlags;
	public WmlLoader loader;
	public PageBuilder builder;
	public String url;
	public DownloadThread display;
	public WmlTokenizer reader = new WmlTokenizer(true);
	public Vector events;
	public DownloadThread fetcher;
	public int entryCard = -1;

	private Screen host;
	private ListWindow view;
	private BrowserContext page;
	/** Page text not added yet, whitespace collapsed; space: it ends in a space or starts a line. */
	private StringBuffer text = new StringBuffer(128);
	private boolean space = true;
	/** The text of the open title, option, textarea or button, which does not go on the page. */
	private StringBuffer label;
	private String labelName;
	private String labelValue;
	private String labelTitle;
	private String labelType;
	private int rows;
	private int columns;
	private int link = -1;
	private boolean linkFilled;
	private String linkTitle;
	private int anchors;
	private int linkDepth;
	private int minPriority = 999;
	private int form = -1;
	private int forms;
	/** One int[] {number of the last item, or -1 for bullets} per open list. */
	private Vector lists;
	private Vector options;
	private byte[] selectName;
	private byte[] selectTitle;
	private boolean multiple;
	private byte selectedIndex;
	private int optionWidth;
	private boolean inOption;
	private String optionValue;
	private boolean optionSelected;

	public LoadTask(Screen screen, DownloadThread display, BrowserContext page, ListWindow view, PageBuilder renderer) {
		this.builder = renderer;
		this.display = display;
		this.host = screen;
		this.page = page;
		this.view = view;
	}

	/** Reads the document from the current event to its end and builds the page. */
	public final void complete() {
		int nodes = 0;
		boolean firstScreen = true;
		// Event type 1 ends the loop. Types 4 and 6 are text, 2 and 3 are start and end tags, and
		// the rest are skipped.
		while (reader.eventType != 1) {
			// A stopped download returns here without adding the pending text.
			if (display != null && display.running == 0) {
				return;
			}
			int type = reader.eventType;
			String tag = reader.tagName;
			if (type == 4 || type == 6) {
				addText(reader.getText(), tag);
			} else if (type == 2 || type == 3) {
				// Pending text is added before the tag acts, so it lands on the right side of the
				// link or font style the tag opens or closes.
				flushText();
				if (type == 2) {
					startTag(tag);
				} else {
					endTag(tag);
				}
				// As parseWml: stops when memory stays low, and shows the page once a screen is full.
				if ((++nodes & 31) == 0) {
					if (host != null && Screen.isLowMemory(1024) && !host.ensureMemory(0, 1) && !host.freeMemory()) {
						break;
					}
					Thread.yield();
					if (view != null) {
						view.refresh();
					}
				}
				// The content is shown once, when the page first grows past one screen.
				if (firstScreen && builder.lineY > Screen.viewHeight && view != null) {
					view.showContent();
					firstScreen = false;
				}
			}
			reader.next();
		}
		flushText();
	}

	private void startTag(String tag) {
		if ("a".equals(tag)) {
			anchors++;
			// Links do not nest, so a new anchor closes the open one first. anchors counts every
			// anchor, skipped ones too, so end tags still balance.
			if (link != -1) {
				closeLink();
			}
			String href = attr("href");
			// A blank or javascript: href makes no link, and the anchor's text is added as plain
			// text.
			if (href != null && href.trim().length() > 0 && !href.trim().toLowerCase().startsWith("javascript:")) {
				String target = UrlUtil.resolve(url, href);
				link = builder.addLinkEntry(-1, false, false, page.sourceFlag, AppUtils.getUtf8Bytes(target));
				if (link != -1) {
					builder.setBold();
					linkDepth = anchors;
					linkFilled = false;
					linkTitle = attr("title") != null ? attr("title") : target;
				}
			}
		} else if ("b".equals(tag) || "strong".equals(tag)) {
			builder.setFontStyle(1);
		} else if ("i".equals(tag) || "em".equals(tag)) {
			builder.setFontStyle(2);
		} else if ("u".equals(tag)) {
			builder.setFontStyle(4);
		} else if ("br".equals(tag)) {
			block();
		} else if ("hr".equals(tag)) {
			block();
			builder.addSeparator();
		} else if ("img".equals(tag)) {
			image(attr("src"), attr("alt"), null, null);
		} else if ("ul".equals(tag) || "ol".equals(tag)) {
			block();
			if (lists == null) {
				lists = new Vector();
			}
			lists.addElement(new int[] { "ol".equals(tag) ? 0 : -1 });
		} else if ("li".equals(tag)) {
			listItem();
		} else if ("form".equals(tag)) {
			// Nested forms share the outermost one: only it adds a deck entry, and only its end
			// tag clears form.
			if (forms++ == 0) {
				block();
				String action = attr("action");
				String charset = attr("accept-charset");
				// A missing action submits to this page, and a missing accept-charset uses the
				// document encoding; method is 1 only for post.
				form = builder.addDeckEntry(AppUtils.getUtf8Bytes(action == null ? url : UrlUtil.resolve(url, action)),
						AppUtils.getUtf8Bytes(attr("enctype")),
						AppUtils.getUtf8Bytes(AppUtils.notEmpty(charset) ? charset : reader.encoding),
						(byte) ("post".equalsIgnoreCase(attr("method")) ? 1 : 0), page.sourceFlag);
			}
		} else if ("input".equals(tag)) {
			input();
		} else if ("select".equals(tag)) {
			String title = attr("title");
			selectTitle = AppUtils.getUtf8Bytes(title);
			selectName = AppUtils.getUtf8Bytes(attr("name") != null ? attr("name") : title);
			multiple = attr("multiple") != null;
			options = new Vector();
			selectedIndex = -1;
			optionWidth = 0;
			inOption = false;
		} else if ("option".equals(tag)) {
			// An option outside a select is ignored, and an open option is ended by the next one.
			if (options != null) {
				if (inOption) {
					endOption();
				}
				inOption = true;
				optionValue = attr("value");
				optionSelected = attr("selected") != null;
				label = new StringBuffer();
			}
		} else if ("title".equals(tag) || "textarea".equals(tag) || "button".equals(tag)) {
			label = new StringBuffer();
			labelName = attr("name");
			labelValue = attr("value");
			labelTitle = attr("title");
			if (labelTitle == null && "textarea".equals(tag)) {
				labelTitle = attr("placeholder");
			}
			labelType = attr("type") == null ? "submit" : attr("type").trim().toLowerCase();
			rows = AppUtils.parseNumber(attr("rows"));
			columns = AppUtils.parseNumber(attr("cols"));
		} else if ("meta".equals(tag)) {
			meta();
		} else if ("base".equals(tag)) {
			// base changes url for everything resolved after it, later base tags included.
			if (AppUtils.notEmpty(attr("href"))) {
				url = UrlUtil.resolve(url, attr("href"));
			}
		} else if (BLOCKS.indexOf(" " + tag + " ") != -1) {
			block();
		}
	}

	private void endTag(String tag) {
		if ("a".equals(tag)) {
			// Only the end tag at the depth that opened the link closes it; any other end tag just
			// lowers the count.
			if (link != -1 && anchors == linkDepth) {
				closeLink();
			}
			anchors--;
		} else if ("b".equals(tag) || "strong".equals(tag) || "i".equals(tag) || "em".equals(tag) || "u".equals(tag)) {
			builder.popFont();
		} else if ("ul".equals(tag) || "ol".equals(tag)) {
			if (lists != null && lists.size() > 0) {
				lists.removeElementAt(lists.size() - 1);
			}
			block();
		} else if ("li".equals(tag)) {
			block();
		} else if ("form".equals(tag)) {
			// An end tag with no open form is ignored.
			if (forms > 0 && --forms == 0) {
				form = -1;
				block();
			}
		} else if ("option".equals(tag)) {
			if (inOption) {
				endOption();
			}
		} else if ("select".equals(tag)) {
			if (inOption) {
				endOption();
			}
			if (options != null) {
				builder.addSelectOptions(selectName, selectTitle, multiple, false, form, -1, selectedIndex, options, optionWidth);
				options = null;
			}
		} else if (label != null && ("title".equals(tag) || "textarea".equals(tag) || "button".equals(tag))) {
			endLabel(tag);
		} else if (BLOCKS.indexOf(" " + tag + " ") != -1) {
			block();
		}
	}

	/** Collapses whitespace into the page text, or keeps the text of an open title, option, textarea or button. */
	private void addText(String s, String tag) {
		// Text reported with the tag script or style is never shown.
		if (s == null || "script".equals(tag) || "style".equals(tag)) {
			return;
		}
		// Label text is checked before options, so an option keeps its text while other text
		// inside a select is dropped.
		if (label != null) {
			label.append(s);
			return;
		}
		if (options != null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Every character up to ' ', control characters included, counts as whitespace: "a
			// \n\t b" becomes "a b".
			if (c > ' ') {
				text.append(c);
				space = false;
			} else if (!space) {
				text.append(' ');
				space = true;
			}
		}
	}

	/** Adds the pending page text, in the open link if any; a lone space is dropped, as parseWml drops it. */
	private void flushText() {
		if (text.length() == 0) {
			return;
		}
		String s = text.toString();
		text.setLength(0);
		if (s.equals(" ")) {
			return;
		}
		builder.addText(s, link);
		if (link != -1) {
			linkFilled = true;
			// As WmlParser: the "next page" link with the lowest label index marks the card.
			if (AppUtils.isNextLink(s) && AppUtils.indexOfNextLabel(s) <= minPriority) {
				minPriority = AppUtils.indexOfNextLabel(s);
				entryCard = page.cardIndex;
			}
		}
	}

	private void block() {
		builder.closeBlock();
		// Marking a space drops the leading whitespace of the next line.
		space = true;
	}

	/** A link without text or image shows its title or URL, so it can still be chosen. */
	private void closeLink() {
		if (!linkFilled) {
			builder.addText(linkTitle, link);
		}
		builder.clearBold();
		link = -1;
	}

	/** As parseWml's list item: a new line, two spaces per enclosing list (at most four), then the number or bullet. */
	private void listItem() {
		builder.tryBreakLine();
		builder.resetIndent();
		StringBuffer marker = new StringBuffer();
		int depth = lists == null ? 0 : lists.size();
		// One pair of no-break spaces per enclosing list, up to four pairs. Depth 1 gives none;
		// depth 3 gives four spaces.
		for (int level = 1; level < depth && level <= 4; level++) {
			marker.append('\u00a0').append('\u00a0');
		}
		int[] counter = depth == 0 ? null : (int[]) lists.elementAt(depth - 1);
		if (counter != null && counter[0] >= 0) {
			// An ol counter starts at 0, so its first item is numbered 1. An item outside any list
			// gets a bullet.
			marker.append(++counter[0]).append(". ");
		} else {
			marker.append("\u2022 ");
		}
		builder.addText(marker.toString());
		space = true;
	}

	/**
	 * An image, or an image input when name or title is given, resolved against url and queued on
	 * fetcher; with images off (RmsStore.imageQuality 0) a placeholder box as in WmlParser.handleImg.
	 */
	private void image(String src, String alt, byte[] name, byte[] title) {
		alt = alt == null ? "" : alt;
		if (src == null || src.trim().length() == 0) {
			// Without src, the alt text joins the page text; an empty alt adds nothing.
			addText(alt, null);
			return;
		}
		src = UrlUtil.resolve(url, src);
		int width = 0;
		int height = 0;
		if (RmsStore.imageQuality == 0) {
			Font font = host != null ? host.font : builder.baseFont;
			// The placeholder is the alt text's width plus 4, or one character's width plus 2
			// without alt, and is never wider than the screen less 2.
			width = alt.length() > 0 ? font.stringWidth(alt) + 4 : font.charWidth('\u7f2c') + 2;
			height = font.getHeight();
			if (width > Screen.width - 2) {
				width = Screen.width - 2;
			}
		}
		if (name != null || title != null) {
			builder.addUploadEntry(form, name, title, AppUtils.getUtf8Bytes(src), AppUtils.getUtf8Bytes(alt), width, height,
					false);
		} else {
			builder.addImage(AppUtils.getUtf8Bytes(src), width, height, "center".equalsIgnoreCase(attr("align")), link,
					AppUtils.getUtf8Bytes(alt));
			// An image inside a link counts as its content, so closeLink adds no title for it.
			linkFilled |= link != -1;
		}
		space = false;
		if (RmsStore.imageQuality != 0) {
			// One fetcher is started for the first image and takes every later one.
			if (fetcher == null) {
				fetcher = new DownloadThread(page, builder);
				fetcher.start();
			}
			fetcher.enqueue(src);
		}
	}

	/** An input, with the builder call parseWml makes for its control type. */
	private void input() {
		String type = attr("type") == null ? "text" : attr("type").trim().toLowerCase();
		// Types not in INPUT_TYPES, such as number, tel or email, stay -1 and are handled as text.
		// file keeps 6 because the loop never matches it.
		int kind = "file".equals(type) ? 6 : -1;
		for (int i = 0; i < INPUT_TYPES.length; i++) {
			if (INPUT_TYPES[i].equals(type)) {
				kind = i;
			}
		}
		String name = attr("name");
		String value = attr("value");
		String title = attr("title");
		// An image input with neither name nor title is shown as a plain image.
		if (kind == 8 && name == null && title == null) {
			image(attr("src"), attr("alt"), null, null);
			return;
		}
		if (kind <= 1) {
			title = title != null ? title : attr("placeholder");
		} else if (kind == 6 && title == null) {
			title = value;
		}
		// Name and title stand in for each other; only a submit or reset may have neither.
		name = name != null ? name : title;
		title = title != null ? title : name;
		if (name == null && kind != 4 && kind != 5) {
			return;
		}
		byte[] key = AppUtils.getUtf8Bytes(name);
		byte[] titleBytes = AppUtils.getUtf8Bytes(title);
		byte[] valueBytes = AppUtils.getUtf8Bytes(value);
		if (kind <= 1) {
			boolean numeric = "number".equals(type) || "tel".equals(type);
			builder.addInput(key, valueBytes, titleBytes, 1, numeric ? 2 : 0, AppUtils.parseNumber(attr("maxlength")),
					kind == 1 ? 1 : 0, form, -1, false, false, false);
		} else if (kind == 2 || kind == 3) {
			builder.addCheckbox(key, valueBytes, form, attr("checked") != null, kind, titleBytes, false, attr("disabled") != null);
		} else if (kind == 6) {
			builder.addTextEntry(key, form, titleBytes);
		} else if (kind == 7) {
			builder.addMarkEntry(key, valueBytes, form, titleBytes);
		} else if (kind == 8) {
			image(attr("src"), attr("alt"), key, titleBytes);
		} else {
			// Only submit (4) and reset (5) reach this branch.
			builder.addLabelEntry(key, valueBytes, form, kind, titleBytes);
		}
		space = false;
	}

	private void endOption() {
		String optionText = collapse(label.toString());
		label = null;
		inOption = false;
		// Only the first option marked selected becomes the default, and only in a single-choice select.
		if (!multiple && optionSelected && selectedIndex == -1) {
			selectedIndex = (byte) options.size();
		}
		options.addElement(PageBuilder.makeEntryValues(optionText, optionValue != null ? optionValue : optionText,
				optionSelected));
		// The select is as wide as its widest option text in the base font.
		int width = builder.baseFont.stringWidth(optionText);
		if (width > optionWidth) {
			optionWidth = width;
		}
	}

	/** The end of a title, textarea or button, whose text was kept in label. */
	private void endLabel(String tag) {
		String content = label.toString();
		label = null;
		String name = labelName != null ? labelName : labelTitle;
		if ("title".equals(tag)) {
			builder.setTitle(collapse(content));
		} else if ("textarea".equals(tag)) {
			// The line break right after the start tag is not part of the value.
			if (content.startsWith("\r")) {
				content = content.substring(1);
			}
			if (content.startsWith("\n")) {
				content = content.substring(1);
			}
			builder.addInputEntry(AppUtils.getUtf8Bytes(name), content, AppUtils.getUtf8Bytes(labelTitle), rows, columns, -1,
					18, form, -1, false, false, false, 0);
			space = false;
		} else if ("button".equals(labelType)) {
			String title = collapse(content);
			title = title.length() > 0 ? title : labelTitle;
			name = labelName != null ? labelName : title;
			if (name != null) {
				builder.addTextEntry(AppUtils.getUtf8Bytes(name), form, AppUtils.getUtf8Bytes(title != null ? title : name));
			}
			space = false;
		} else {
			// As parseWml's submit or reset control (tag 28): its text is its label, else its value.
			String value = collapse(content);
			builder.addLabelEntry(AppUtils.getUtf8Bytes(name), AppUtils.getUtf8Bytes(value.length() > 0 ? value : labelValue),
					form, "reset".equals(labelType) ? 5 : 4, AppUtils.getUtf8Bytes(labelTitle));
			space = false;
		}
	}

	/**
	 * meta name/content goes to WmlLoader.applyOption; meta refresh "N; url=U" adds the event
	 * "refresh|N;U" (U resolved, this page when absent).
	 */
	private void meta() {
		String name = attr("name");
		String content = attr("content");
		if (content == null) {
			return;
		}
		if (name != null) {
			loader.applyOption(name, content);
		} else if ("refresh".equalsIgnoreCase(attr("http-equiv"))) {
			content = content.trim();
			int digits = 0;
			// At most nine digits are read, so the delay stays within an int. For example, "5;
			// url='/next'" gives a delay of 5 and the target "/next" resolved against url.
			while (digits < content.length() && digits < 9 && Character.isDigit(content.charAt(digits))) {
				digits++;
			}
			int delay = AppUtils.parseNumber(content.substring(0, digits));
			int semi = content.indexOf(';');
			int comma = content.indexOf(',');
			// The first ';' or ',' separates the delay from the target. With neither, the target
			// stays empty and the refresh reloads this page.
			int separator = semi == -1 || comma != -1 && comma < semi ? comma : semi;
			String target = separator == -1 ? "" : content.substring(separator + 1).trim();
			if (target.toLowerCase().startsWith("url")) {
				String rest = target.substring(3).trim();
				if (rest.startsWith("=")) {
					target = rest.substring(1).trim();
				}
			}
			// A quoted target loses its quotes, and with no closing quote it runs to the end.
			if (target.length() > 1 && (target.charAt(0) == '\'' || target.charAt(0) == '"')) {
				int end = target.indexOf(target.charAt(0), 1);
				target = target.substring(1, end == -1 ? target.length() : end);
			}
			target = target.length() == 0 ? url : UrlUtil.resolve(url, target);
			if (events == null) {
				events = new Vector();
			}
			events.addElement("refresh|" + delay + ";" + target);
		}
	}

	private String attr(String name) {
		return reader.getAttr(null, name);
	}

	/** The text with runs of whitespace made one space and none at either end. */
	private static String collapse(String s) {
		StringBuffer out = new StringBuffer(s.length());
		boolean gap = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Leading whitespace sets no gap, and a trailing gap is never written: "  a \n b "
			// gives "a b".
			if (c <= ' ') {
				gap = out.length() > 0;
			} else {
				if (gap) {
					out.append(' ');
				}
				gap = false;
				out.append(c);
			}
		}
		return out.toString();
	}

	/** Drops the tokenizer's input; the caller closes the stream and lets go of the task. */
	public final void dispose() {
		reader.close();
	}
}
