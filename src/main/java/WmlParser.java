/*
 * Parses one WML deck from a stream and turns the selected card into page entries through
 * PageBuilder, recording navigation tasks, events and variables as it goes. parse starts the
 * tokenizer and calls processTokens, which recurses once per element nesting level: each start tag
 * goes to a handler, its children are parsed by a nested call, and handleEndTag closes it. The
 * handlers share per-card state: cardId gates almost all output, jumpTarget links go/prev tasks to
 * their anchor, do, onevent, postfield, setvar or img, and the select/option fields build a
 * pending list. Call parse once per instance; reset then releases everything, so the parser cannot
 * be reused.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class WmlParser {
    /**
     * Pull tokenizer shared by every recursion level; reset closes it and sets it to null, so
     * parse must not run after reset.
     */
    private WmlTokenizer tokenizer = new WmlTokenizer(true);
    /**
     * The onevent element currently open, or null. It is created at the onevent start only inside
     * a laid-out card, and handed to addEvent and cleared at the onevent end.
     */
    private WmlEvent currentEvent = null;
    /**
     * Non-null only between a template start tag and its end tag. It lets go, postfield, setvar,
     * prev and do be processed while no card is open.
     */
    private Object templateMarker = null;
    private Screen screen;
    private ListWindow renderListener;
    private DownloadThread loader;
    public DownloadThread imageLoader;
    private BrowserContext context = null;
    /**
     * Builder index of the link opened by the current a element, or -1. Text added while it is set
     * becomes link text, and an img inside it is attached to this link.
     */
    private int linkId = -1;
    /**
     * Builder index of the card being laid out, or -1 outside a card or inside a card whose id
     * does not match requestedCardId. Most handlers return early when it is -1.
     */
    private int cardId = -1;
    /**
     * Card index of the page's "next" link as judged by AppUtils.isNextLink; stays -1 until such a
     * link or anchor is seen.
     */
    public int entryCard = -1;
    /**
     * Lowest label index from AppUtils.indexOfNextLabel seen so far for link text. Starting at
     * 999, a first match at index 3 sets it to 3; a later match at 5 is ignored, one at 3 or 2
     * replaces entryCard.
     */
    private int minPriority = 999;
    PageBuilder builder;
    /**
     * Deck entry index of the most recent go or prev task, or -1. postfield, setvar and img attach
     * to it, and the anchor, do and onevent end handlers consume it and set it back to -1.
     */
    private int jumpTarget = -1;
    /**
     * True from a select start tag until its end tag; while set, card text becomes the text of the
     * current option.
     */
    private boolean inSelect = false;
    private String selectName = null;
    private String selectValue = null;
    private String selectIName = null;
    private String selectIValue = null;
    private boolean selectMultiple = false;
    /**
     * Position of the option whose value matches selectValue, computed as options are closed;
     * stored as a byte.
     */
    private byte selectedIndex = 0;
    /**
     * Options of the open select, each an Object[] of text, value bytes, onpick URL and pending
     * event, passed whole to addSelectSingle.
     */
    private Vector selectOptions = null;
    private boolean inOption = false;
    private String optionValue = null;
    private String optionOnPick = null;
    private String optionText = null;
    /**
     * Event from an onevent nested in the current option; stored with the option and cleared when
     * the option ends.
     */
    private WmlEvent pendingEvent = null;
    private boolean inAnchor = false;
    private String anchorLabel = null;
    private boolean inDo = false;
    private String doLabel = null;
    String baseUrl;
    /**
     * Timer value of the card divided by 10, or -1 when no timer with a parsable value was seen.
     */
    public long timerValue = -1L;
    public Vector cardEvents = null;
    /**
     * When non-null, only a card whose id equals this string is laid out; other cards leave cardId
     * at -1.
     */
    String requestedCardId = null;
    /**
     * Set at end of document or at the end of the laid-out card; every recursion level tests it,
     * so the rest of the deck is skipped once it is true.
     */
    private boolean finished = false;
    /**
     * Counter used to number options that have no value; reset when the select ends.
     */
    private int optionCounter = 0;
    /**
     * Card variables written by input and select; the last of the three tables consulted by
     * expandVariables.
     */
    private Hashtable variables = null;
    Hashtable globalVars = null;
    private Hashtable inputDefaults = null;
    private boolean firstFlush = true;
    private int flushCounter = 0;
    /**
     * When 1, start tags are not dispatched: their name is kept in specialTag and the enclosed
     * text is written to scriptSink.
     */
    int specialMode = 0;
    DocumentSink scriptSink = null;
    private String specialTag = null;
    /**
     * Buffer for pending text, reused by every recursion level and cleared on entry to
     * processTokens.
     */
    private StringBuffer textBuffer = new StringBuffer(128);

    /**
     * Stores the collaborators only; the tokenizer is already created by its field initializer and
     * baseUrl, requestedCardId and scriptSink are set separately before parse.
     */
    public WmlParser(Screen screen, ListWindow renderListener, DownloadThread loader, PageBuilder builder, BrowserContext context) {
        this.screen = screen;
        this.loader = loader;
        this.context = context;
        this.renderListener = renderListener;
        this.builder = builder;
    }

    /**
     * Starts the tokenizer on the loader's encoding, advances to the first event and hands control
     * to processTokens. An unsupported encoding is retried once on a generated error page; other
     * exceptions are caught here, so the page keeps whatever was built before the failure.
     */
    void parse(InputStream stream) throws UnsupportedEncodingException {
        try {
            try {
                WmlTokenizer tokenizer = this.tokenizer;
                String encoding = loader.encoding;
                try {
                    // The stream is decoded with the encoding the loader reported for the
                    // response.
                    tokenizer.start(stream, encoding, 0);
                } catch (UnsupportedEncodingException ex) {
                    // An encoding the platform cannot decode is reported on the page: the error card naming it is parsed instead.
                    requestedCardId = null;
                    // requestedCardId is cleared so the generated card with id "error" is laid out
                    // whatever card was asked for; baseUrl fills the page's search field.
                    tokenizer.start(buildErrorPage(415, "Unsupported encoding: " + tokenizer.encoding, baseUrl), null, 0);
                }
                // Requires the start-of-document state (type 0) before the first read.
                this.tokenizer.require(0, null, null);
                // Advances past the start-of-document event so processTokens begins on the first
                // real token.
                this.tokenizer.next();
                processTokens();
            } catch (Exception ex) {
                // Only an encoding failure leaves this method; every other exception from
                // tokenizing or building ends parsing silently.
                if (ex instanceof UnsupportedEncodingException) {
                    // A new exception without message is thrown in place of the caught one.
                    throw new UnsupportedEncodingException();
                }
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Handles one nesting level: loops over sibling events until the parent's end tag (type 3),
     * end of document (type 1) or finished. For each start tag it dispatches by name, recurses for
     * the children, runs end handling and requires the closing event. Text events between tags are
     * trimmed and gathered in text, then sent to handleText before the next tag or end tag, so
     * text and elements reach the builder in document order.
     */
    private void processTokens() {
        int stop = 0;
        StringBuffer text;
        (text = this.textBuffer).setLength(0);
        do {
            Thread.yield();
            // A running of 0 means the loader was stopped, so parsing returns early. Thread.yield
            // keeps other threads responsive during long documents.
            if (loader != null && loader.running == 0) {
                return;
            }
            int eventType;
            // The tokenizer's current event decides the step; the tokenizer is only advanced
            // inside the cases, so each pass handles exactly one event.
            switch (eventType = this.tokenizer.eventType) {
                case 1:
                    stop = 1;
                    finished = true;
                    break;
                case 2:
                    {
                        // Text collected before this tag is flushed first so it is placed before
                        // whatever the tag adds.
                        if (text != null && text.length() > 0) {
                            handleText(text.toString());
                            text.setLength(0);
                        }
                        String tagName = this.tokenizer.tagName;
                        String tag = tagName;
                        if (specialMode == 1) {
                            this.specialTag = tag;
                        } else if ("a".equals(tag)) {
                            String href;
                            // A link entry is made only inside a laid-out card and only for a
                            // non-empty href. hasVariables marks a resolved URL containing the
                            // same character that substituteVars checks for, and jumpTarget ties
                            // the link to any go task still open.
                            if (this.cardId != -1 && this.tokenizer.attrCount > 0
                                    && ((href = this.tokenizer.getAttr(null, "href")) != null && href.length() != 0)) {
                                String resolved;
                                boolean hasVariables = (resolved = UrlUtil.resolve(this.baseUrl, href)).indexOf(36) != -1;
                                byte[] hrefBytes = AppUtils.getUtf8Bytes(resolved);
                                this.linkId = this.builder.addLinkEntry(this.cardId, this.jumpTarget, false, hasVariables, this.context.sourceFlag, hrefBytes);
                            }
                        } else if ("anchor".equals(tag)) {
                            if (this.cardId != -1) {
                                this.inAnchor = true;
                            }
                        } else if ("go".equals(tag)) {
                            // Runs inside a card or a template. The go entry is added only when
                            // the element has attributes; without them jumpTarget keeps its
                            // previous value.
                            if (this.cardId != -1 || this.templateMarker != null) {
                                String href = "";
                                String method = "";
                                String acceptCharset = "";
                                String enctype = "";
                                int sendReferer = 0;
                                int attrCount;
                                if ((attrCount = this.tokenizer.attrCount) > 0) {
                                    for (int k = 0; k < attrCount; k++) {
                                        String attr = this.tokenizer.attrName(k);
                                        if ("href".equals(attr)) {
                                            href = UrlUtil.resolve(this.baseUrl, this.tokenizer.attrValue(k));
                                        } else if ("method".equals(attr)) {
                                            method = this.tokenizer.attrValue(k);
                                        } else if ("accept-charset".equals(attr)) {
                                            acceptCharset = this.tokenizer.attrValue(k);
                                        } else if ("enctype".equals(attr)) {
                                            enctype = this.tokenizer.attrValue(k);
                                        }
                                        // sendreferer counts only for the exact value "true";
                                        // "TRUE" leaves it 0.
                                        if ("sendreferer".equals(attr) && "true".equals(this.tokenizer.attrValue(k))) {
                                            sendReferer = 1;
                                        }
                                    }
                                    // An empty accept-charset falls back to the encoding the
                                    // document is read with.
                                    if (acceptCharset == null || acceptCharset.length() == 0) {
                                        acceptCharset = this.tokenizer.encoding;
                                    }
                                    // The method is compared case-insensitively: "POST" and "post"
                                    // both give 1, anything else including no method gives 0.
                                    int post = "post".equals(method.toLowerCase()) ? 1 : 0;
                                    this.jumpTarget = this.builder.addDeckEntry(AppUtils.getUtf8Bytes(href), AppUtils.getUtf8Bytes(enctype), AppUtils.getUtf8Bytes(acceptCharset), (byte) post, this.context.sourceFlag,
                                            (byte) sendReferer);
                                }
                            }
                        } else if ("br".equals(tag)) {
                            this.handleBr();
                        } else if ("postfield".equals(tag)) {
                            int attrCount;
                            // postfield needs a card or template and at least one attribute;
                            // fields are added only while a go task is open.
                            if ((this.cardId != -1 || this.templateMarker != null) && (attrCount = this.tokenizer.attrCount) > 0) {
                                String name = "";
                                String value = "";
                                for (int k = 0; k < attrCount; k++) {
                                    String attr = this.tokenizer.attrName(k);
                                    if ("name".equals(attr)) {
                                        name = this.tokenizer.attrValue(k);
                                    } else if ("value".equals(attr)) {
                                        value = this.tokenizer.attrValue(k);
                                    }
                                }
                                String resolvedValue = value;
                                int indexOf;
                                if ((indexOf = resolvedValue.indexOf(36)) != -1) {
                                    // Mode 2 keeps references for later substitution but drops any
                                    // suffix after a colon: "$(user:e)" becomes "$(user)".
                                    resolvedValue = this.expandVariables(resolvedValue, 2);
                                }
                                String fieldValue = resolvedValue;
                                if (this.jumpTarget != -1) {
                                    this.builder.addMarkEntry(AppUtils.getUtf8Bytes(name), AppUtils.getUtf8Bytes(fieldValue), this.jumpTarget, null);
                                }
                            }
                        } else if ("setvar".equals(tag)) {
                            int attrCount;
                            if ((this.cardId != -1 || this.templateMarker != null) && (attrCount = this.tokenizer.attrCount) > 0) {
                                String name = "";
                                String value = "";
                                for (int k = 0; k < attrCount; k++) {
                                    String attr = this.tokenizer.attrName(k);
                                    if ("name".equals(attr)) {
                                        name = this.tokenizer.attrValue(k);
                                    } else if ("value".equals(attr)) {
                                        value = this.tokenizer.attrValue(k);
                                    }
                                }
                                // Under a refresh in an onevent, setvar values go to the event's
                                // params. Otherwise they go to the deck entry of the open go task
                                // at index jumpTarget in context.deckEntries.
                                if (this.currentEvent != null && this.currentEvent.refresh > 0) {
                                    if (this.currentEvent.refresh > 0) {
                                        if (this.currentEvent.params == null) {
                                            this.currentEvent.params = new Hashtable<>();
                                        }
                                        if (this.currentEvent.params instanceof Hashtable) {
                                            ((Hashtable) this.currentEvent.params).put(name, value);
                                        }
                                    }
                                } else if (this.jumpTarget != -1) {
                                    int index = this.jumpTarget;
                                    DeckEntry entry;
                                    (entry = (DeckEntry) this.context.deckEntries.elementAt(index)).variables.put(name, value);
                                }
                            }
                        } else if ("onevent".equals(tag)) {
                            String type;
                            // onevent needs a laid-out card and a non-empty type; otherwise
                            // currentEvent stays null and its end tag is ignored.
                            if (this.cardId != -1 && ((type = this.tokenizer.getAttr(null, "type")) != null && type.length() != 0)) {
                                this.currentEvent = new WmlEvent(type);
                            }
                        } else if ("img".equals(tag)) {
                            this.handleImg();
                        } else if ("input".equals(tag)) {
                            this.handleInput();
                        } else if ("prev".equals(tag)) {
                            if (this.cardId != -1 || this.templateMarker != null) {
                                String label = null;
                                if (this.loader != null && this.loader.current != null && this.loader.current != this.context && this.loader.current.url != null
                                        && !this.loader.current.url.startsWith("ext:")) {
                                    label = this.loader.current.url;
                                }
                                // "Back" targets the loader's current URL unless it is the page
                                // being parsed or an internal "ext:" URL. In that case, or when no
                                // URL is known, it uses "ext:back".
                                String target = AppUtils.notEmpty(label) ? label : "ext:back";
                                // prev produces a deck entry only inside an onevent, anchor or do;
                                // elsewhere it adds nothing.
                                if (this.currentEvent != null || this.inAnchor || this.inDo) {
                                    this.jumpTarget = this.builder.addDeckEntry(AppUtils.getUtf8Bytes(target), null, null, (byte) 0, (byte) 1);
                                }
                            }
                        } else if ("refresh".equals(tag)) {
                            // Marks the open onevent so that setvar values inside it go into the
                            // event's params instead of a deck entry.
                            if ((this.cardId != -1 || this.templateMarker != null) && this.currentEvent != null) {
                                this.currentEvent.refresh = 1;
                            }
                        } else if ("timer".equals(tag)) {
                            this.handleTimer();
                        } else if ("select".equals(tag)) {
                            this.handleSelect();
                        } else if ("option".equals(tag)) {
                            this.handleOption();
                        } else if (!"big".equals(tag) && !"small".equals(tag)) {
                            if (!"b".equals(tag) && !"strong".equals(tag)) {
                                if (!"i".equals(tag) && !"em".equals(tag)) {
                                    if ("u".equals(tag)) {
                                        this.builder.setFontStyle(4);
                                    } else if ("do".equals(tag)) {
                                        this.handleDo();
                                    } else if ("template".equals(tag)) {
                                        // A fresh object marks that a template is open;
                                        // handleEndTag clears it and the builder's template.
                                        this.templateMarker = new Object();
                                    } else if (!"ucf".equals(tag) && "card".equals(tag)) {
                                        this.handleCard();
                                    }
                                } else {
                                    this.builder.setFontStyle(2);
                                }
                            } else {
                                this.builder.setFontStyle(1);
                            }
                        }
                        // An empty element has no children or separate end tag to read, so the
                        // tokenizer is only advanced; otherwise the nested call consumes children
                        // up to the end tag.
                        if (this.tokenizer.isEmptyElement()) {
                            this.tokenizer.next();
                        } else {
                            this.tokenizer.next();
                            processTokens();
                        }
                        // Closing the laid-out card ends parsing, so only the first card that
                        // matched requestedCardId is laid out; closing a skipped card goes through
                        // handleEndTag, which has no action for card.
                        if ("card".equals(tagName)) {
                            if (cardId != -1) {
                                cardId = -1;
                                finished = true;
                            } else {
                                handleEndTag(tagName);
                            }
                        } else {
                            handleEndTag(tagName);
                        }
                        // Requires the element's end event (type 3) and reads past it, so the
                        // enclosing level goes on with the next sibling. Skipped once parsing has
                        // finished.
                        if (!finished) {
                            this.tokenizer.require(3, "", null);
                            this.tokenizer.next();
                        }
                        break;
                    }
                case 3:
                    // The parent's end tag returns control to the caller, which runs the end
                    // handling and reads past the tag itself.
                    if (text != null && text.length() > 0) {
                        handleText(text.toString());
                        text.setLength(0);
                    }
                    stop = 1;
                    break;
                default:
                    {
                        String content;
                        String trimmed;
                        // Only event type 4, or type 6 while a tag name is known, contributes
                        // text. Each piece is trimmed before appending, so " Hello " followed by
                        // "world" becomes "Helloworld".
                        if ((content = this.tokenizer.getText()) != null && content.length() > 0 && (trimmed = content.trim()) != null && trimmed.length() > 0
                                && (eventType == 4 || eventType == 6 && this.tokenizer.tagName != null)) {
                            if (text == null) {
                                text = new StringBuffer();
                            }
                            text.append(trimmed);
                        }
                        this.tokenizer.next();
                        break;
                    }
            }
        } while (stop == 0 && !finished);
    }

    /**
     * Runs after an element's children are parsed and closes state opened by the start handlers.
     * Most branches act only inside a laid-out card; template and font ends act regardless.
     */
    private void handleEndTag(String tag) {
        if (specialMode == 1) {
            specialTag = null;
            return;
        }
        if ("a".equals(tag)) {
            WmlParser self = this;
            // Ends the link, so later text is no longer link text.
            if (cardId != -1 && self.linkId != -1) {
                self.linkId = -1;
            }
            return;
        }
        if ("anchor".equals(tag)) {
            WmlParser self = this;
            // The anchor's text, gathered as anchorLabel by handleText, becomes a label entry tied
            // to the go or prev task found inside it. A "next" anchor sets entryCard only if none
            // was found earlier.
            if (cardId != -1 && self.inAnchor) {
                if (AppUtils.notEmpty(self.anchorLabel)) {
                    byte[] taskName = AppUtils.getUtf8Bytes("wml:anchor");
                    self.builder.addLabelEntry(taskName, AppUtils.getUtf8Bytes(self.anchorLabel), self.jumpTarget, 4, taskName);
                }
                self.inAnchor = false;
                self.jumpTarget = -1;
                boolean isNext;
                if ((isNext = AppUtils.isNextLink(self.anchorLabel)) && self.entryCard == -1) {
                    self.entryCard = self.context.cardIndex;
                }
                self.anchorLabel = null;
            }
            return;
        }
        // go itself has no end action: its entry index stays in jumpTarget for the enclosing
        // anchor, do or onevent.
        if (!"go".equals(tag)) {
            if ("onevent".equals(tag)) {
                WmlParser self = this;
                if (cardId != -1 && self.currentEvent != null) {
                    // An onevent inside an option is stored as the option's pending event. It is
                    // still added to the card events, and its target is set from jumpTarget.
                    if (self.inOption) {
                        self.pendingEvent = self.currentEvent;
                    }
                    if (self.jumpTarget != -1) {
                        self.currentEvent.entryIndex = self.jumpTarget;
                        self.jumpTarget = -1;
                    }
                    self.addEvent(self.currentEvent);
                    self.currentEvent = null;
                }
                return;
            }
            if (!"refresh".equals(tag)) {
                if ("select".equals(tag)) {
                    WmlParser self = this;
                    // The collected options go to the builder in one call; afterwards every select
                    // and option field is cleared so the next select starts empty.
                    if (cardId != -1) {
                        PageBuilder builder = self.builder;
                        byte[] nameBytes = AppUtils.getUtf8Bytes(self.selectName);
                        byte[] valueBytes = AppUtils.getUtf8Bytes(self.selectValue);
                        AppUtils.getUtf8Bytes(self.selectIName);
                        AppUtils.getUtf8Bytes(self.selectIValue);
                        // The last argument is half the screen width, for example 120 on a
                        // 240-pixel screen.
                        builder.addSelectSingle(nameBytes, valueBytes, self.selectMultiple, self.cardId, self.jumpTarget, self.selectedIndex, self.selectOptions, Screen.width >> 1);
                        self.inOption = false;
                        self.inSelect = false;
                        self.selectOptions = null;
                        self.selectName = null;
                        self.selectValue = null;
                        self.selectIName = null;
                        self.selectIValue = null;
                        self.optionCounter = 0;
                    }
                    return;
                }
                if ("option".equals(tag)) {
                    WmlParser self = this;
                    if (cardId != -1) {
                        // Each closed option is appended with its text, value bytes, onpick URL
                        // and pending event. In a single select, an option whose value equals
                        // selectValue gets its position as selectedIndex: with value "b" and
                        // options "a","b", b closes when one option is stored, giving 1.
                        if (self.optionText == null) {
                            self.optionText = "";
                        }
                        if (self.inOption) {
                            if (!self.selectMultiple && self.optionValue != null && self.optionValue.equals(self.selectValue)) {
                                self.selectedIndex = (byte) self.selectOptions.size();
                            }
                            Object[] option = {self.optionText, AppUtils.getUtf8Bytes(self.optionValue), self.optionOnPick, self.pendingEvent};
                            self.selectOptions.addElement(option);
                            self.inOption = false;
                        }
                        self.optionText = null;
                        self.optionValue = null;
                        self.optionOnPick = null;
                        self.pendingEvent = null;
                    }
                    return;
                }
                // A closing p ends the current block like br; p start tags have no handler.
                if ("p".equals(tag)) {
                    handleBr();
                    return;
                }
                if (!"big".equals(tag) && !"small".equals(tag)) {
                    if ("b".equals(tag) || "strong".equals(tag)) {
                        this.builder.popFont();
                        return;
                    }
                    if ("i".equals(tag) || "em".equals(tag)) {
                        this.builder.popFont();
                        return;
                    }
                    if (!"prev".equals(tag)) {
                        if ("u".equals(tag)) {
                            this.builder.popFont();
                            return;
                        }
                        if ("do".equals(tag)) {
                            WmlParser self = this;
                            if (cardId != -1 || self.templateMarker != null) {
                                // A label entry is added only for a do that had attributes, since
                                // only then is inDo set; its label text comes from handleDo.
                                if (self.inDo) {
                                    byte[] taskName = AppUtils.getUtf8Bytes("wml:do");
                                    self.builder.addLabelEntry(taskName, AppUtils.getUtf8Bytes(self.doLabel), self.jumpTarget, 4, taskName);
                                }
                                self.inDo = false;
                                self.jumpTarget = -1;
                            }
                        } else if ("template".equals(tag)) {
                            WmlParser self = this;
                            this.builder.clearTemplate();
                            self.templateMarker = null;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes one trimmed text run: in special mode to scriptSink, outside a laid-out card nowhere,
     * otherwise after variable substitution to the open option, then to the open anchor, else to
     * the page as text of linkId. In an option or anchor the last run replaces earlier ones.
     */
    private void handleText(String text) {
        if (specialMode == 1 && specialTag != null && scriptSink != null) {
            MetaWriter.write(specialTag.toLowerCase(), text, scriptSink);
            return;
        }
        if (cardId == -1) {
            return;
        }
        if (text != null && text.length() != 0) {
            String trimmed;
            if ((trimmed = text.trim()) != null && trimmed.length() != 0) {
                String resolved = substituteVars(trimmed);
                if (inSelect) {
                    optionText = resolved;
                    return;
                }
                if (inAnchor) {
                    anchorLabel = resolved;
                    return;
                }
                builder.addText(resolved, linkId);
                boolean isNext;
                int index;
                // Uses <=, so of two "next" links with equal label index the later one sets
                // entryCard.
                if (linkId != -1 && (isNext = AppUtils.isNextLink(resolved)) && (index = AppUtils.indexOfNextLabel(resolved)) <= minPriority) {
                    minPriority = index;
                    this.entryCard = context.cardIndex;
                }
                flushIfNeeded();
                return;
            }
            return;
        }
    }

    /**
     * Reads the card's attributes, creates deck entries for its three intrinsic events, claims a
     * builder entry if the id matches, and sets the title. Deck entries and the title are created
     * for skipped cards too; the events themselves are dropped by addEvent when cardId is -1.
     */
    private void handleCard() {
        String id = null;
        String title = null;
        WmlEvent[] events = new WmlEvent[3];
        for (int i = 0; i < this.tokenizer.attrCount; i++) {
            String attr = this.tokenizer.attrName(i);
            if ("ontimer".equals(attr)) {
                events[0] = new WmlEvent("ontimer");
                String target = UrlUtil.resolve(baseUrl, this.tokenizer.attrValue(i));
                int eventId = builder.addDeckEntry(AppUtils.getUtf8Bytes(target), null, AppUtils.getUtf8Bytes(this.tokenizer.encoding), (byte) 0, context.sourceFlag);
                events[0].entryIndex = eventId;
            } else if ("onenterforward".equals(attr)) {
                events[1] = new WmlEvent("onenterforward");
                String target = UrlUtil.resolve(baseUrl, this.tokenizer.attrValue(i));
                int eventId = builder.addDeckEntry(AppUtils.getUtf8Bytes(target), null, AppUtils.getUtf8Bytes(this.tokenizer.encoding), (byte) 0, context.sourceFlag);
                events[1].entryIndex = eventId;
            } else if ("onenterbackward".equals(attr)) {
                events[2] = new WmlEvent("onenterbackward");
                String target = UrlUtil.resolve(baseUrl, this.tokenizer.attrValue(i));
                int eventId = builder.addDeckEntry(AppUtils.getUtf8Bytes(target), null, AppUtils.getUtf8Bytes(this.tokenizer.encoding), (byte) 0, context.sourceFlag);
                events[2].entryIndex = eventId;
            } else if ("id".equals(attr)) {
                id = this.tokenizer.attrValue(i);
            } else if ("title".equals(attr)) {
                title = this.tokenizer.attrValue(i);
            }
        }
        // With no requested id the card claims an entry; with one, only the card whose id
        // attribute equals it does.
        if (requestedCardId == null || requestedCardId.equals(id)) {
            cardId = builder.addEmptyEntry();
        }
        builder.setTitle(AppUtils.getUtf8Bytes(title));
        // Events are added in the order ontimer, onenterforward, onenterbackward, after cardId has
        // been set.
        for (int i = 0; i < events.length; i++) {
            WmlEvent event;
            if ((event = events[i]) != null) {
                addEvent(event);
            }
            events[i] = null;
        }
    }

    /**
     * Opens a select inside a laid-out card: stores its attributes, starts an empty option list
     * and registers its variables. Values are substituted now, so $(x) in value refers to
     * variables known before this select.
     */
    private void handleSelect() {
        if (cardId == -1) {
            return;
        }
        int attrCount = this.tokenizer.attrCount;
        inSelect = true;
        String name = "";
        String value = "";
        String iname = "";
        String ivalue = "";
        boolean multi = false;
        for (int i = 0; i < attrCount; i++) {
            String attr = this.tokenizer.attrName(i);
            if ("name".equals(attr)) {
                name = this.tokenizer.attrValue(i);
            } else if ("value".equals(attr)) {
                value = this.tokenizer.attrValue(i);
            } else if ("iname".equals(attr)) {
                iname = this.tokenizer.attrValue(i);
            } else if ("ivalue".equals(attr)) {
                ivalue = this.tokenizer.attrValue(i);
            } else {
                String multipleValue;
                if ("multiple".equals(attr) && (multipleValue = this.tokenizer.attrValue(i)) != null && "true".equals(multipleValue.toLowerCase())) {
                    multi = true;
                }
            }
        }
        String resolvedValue = substituteVars(value);
        String resolvedIValue = substituteVars(ivalue);
        String selected = "";
        // selectName takes the name attribute, or "" when absent.
        if (name != null) {
            selected = name;
        } else if (iname != null) {
            selected = iname;
        }
        selectName = selected;
        selectValue = resolvedValue;
        selectIName = iname;
        selectIValue = resolvedIValue;
        selectMultiple = multi;
        selectedIndex = 0;
        // Drops any options left from an earlier select before starting a new list.
        if (selectOptions != null) {
            selectOptions.removeAllElements();
            selectOptions = null;
        }
        selectOptions = new Vector<>();
        // Registers the select's name so later references resolve to an empty value until
        // something sets it.
        putVariable(selected, "");
        // An iname with its ivalue default goes into inputDefaults, which expandVariables checks
        // before the card variables.
        if (iname != null && iname.length() > 0) {
            String text = resolvedIValue != null && resolvedIValue.length() != 0 ? resolvedIValue : "";
            String key = iname;
            WmlParser self = this;
            if (cardId != -1) {
                if (self.inputDefaults == null) {
                    self.inputDefaults = new Hashtable<>();
                }
                self.inputDefaults.put(key, text);
            }
        }
    }

    /**
     * Records an option's value and onpick for the open select; the option is completed in
     * handleEndTag. An option outside a select leaves inOption false and is not stored.
     */
    private void handleOption() {
        if (cardId == -1) {
            return;
        }
        int attrCount = this.tokenizer.attrCount;
        String onpick = "";
        String value = "";
        for (int i = 0; i < attrCount; i++) {
            String attr = this.tokenizer.attrName(i);
            if ("onpick".equals(attr)) {
                onpick = UrlUtil.resolve(baseUrl, this.tokenizer.attrValue(i));
            } else if ("value".equals(attr)) {
                value = this.tokenizer.attrValue(i);
            }
        }
        // Options without a value are numbered by position: three value-less options in one select
        // get "1", "2" and "3".
        if (AppUtils.isEmpty(value)) {
            optionCounter++;
            value = String.valueOf(optionCounter);
        }
        String resolved = substituteVars(value);
        if (inSelect) {
            inOption = true;
            optionValue = resolved;
            optionOnPick = onpick;
        }
    }

    /**
     * Adds a text or password field inside a laid-out card from its attributes, with maxlength
     * defaulting to 8192 and the field tied to any open go task. The substituted initial value is
     * also stored as a card variable, so later $(name) references in the card expand to it.
     */
    private void handleInput() {
        if (cardId == -1) {
            return;
        }
        int attrCount;
        if ((attrCount = this.tokenizer.attrCount) <= 0) {
            return;
        }
        String name = "";
        String value = "";
        String type = "";
        int maxLength = 8192;
        int format = 0;
        for (int idx = 0; idx < attrCount; idx++) {
            String attr = this.tokenizer.attrName(idx);
            if ("name".equals(attr)) {
                name = this.tokenizer.attrValue(idx);
            } else if ("value".equals(attr)) {
                value = this.tokenizer.attrValue(idx);
            } else if ("type".equals(attr)) {
                type = this.tokenizer.attrValue(idx);
            } else if ("size".equals(attr)) {
                AppUtils.parseNumber(this.tokenizer.attrValue(idx));
            } else if ("maxlength".equals(attr)) {
                maxLength = AppUtils.parseNumber(this.tokenizer.attrValue(idx));
            } else if ("format".equals(attr)) {
                String fmt = this.tokenizer.attrValue(idx);
                // Bit 2 of format, passed last to addInputEntry, is set only under this device and
                // format test.
                if (AppUtils.deviceType != 3 && AppUtils.notEmpty(fmt) && fmt.indexOf(78) != -1) {
                    format |= 2;
                }
            }
        }
        String resolvedValue = substituteVars(value);
        int passwordFlag = 0;
        if ("password".equals(type)) {
            passwordFlag = 1;
        }
        byte[] nameBytes = AppUtils.getUtf8Bytes(name);
        builder.addInputEntry(nameBytes, resolvedValue, nameBytes, 1, -1, maxLength, passwordFlag, jumpTarget, cardId, false, false, false, format);
        putVariable(name, resolvedValue);
    }

    private void handleBr() {
        if (cardId == -1) {
            return;
        }
        builder.closeBlock();
    }

    /**
     * Places an image in a laid-out card: as an upload entry of an open go task, inside the open
     * link, or else in a new link entry labelled "img" made for it alone. When image quality is
     * not 0 the URL is also queued for download.
     */
    private void handleImg() {
        if (cardId == -1) {
            return;
        }
        int attrCount;
        if ((attrCount = this.tokenizer.attrCount) <= 0) {
            return;
        }
        String src = "";
        int width = 0;
        int height = 0;
        String alt = "";
        for (int idx = 0; idx < attrCount; idx++) {
            String attr = this.tokenizer.attrName(idx);
            if ("src".equals(attr)) {
                src = UrlUtil.resolve(baseUrl, this.tokenizer.attrValue(idx));
            } else if (!"width".equals(attr) && !"height".equals(attr) && "alt".equals(attr)) {
                alt = this.tokenizer.attrValue(idx);
            }
        }
        if (src != null && src.length() != 0) {
            String resolvedAlt = substituteVars(alt);
            // When imageQuality is 0, images are not downloaded. They get a placeholder box one font
            // line high, sized to the alt text plus 4 pixels (or one character plus 2 when there
            // is no alt), capped at the screen width minus 2. Otherwise the width and height stay
            // 0.
            if (RmsStore.imageQuality == 0) {
                width = screen.font.charWidth('\u7f2c') + 2;
                height = screen.font.getHeight();
                if (AppUtils.notEmpty(resolvedAlt)) {
                    width = screen.font.stringWidth(resolvedAlt) + 4;
                }
                // Placeholder example: an alt text 300 pixels wide gives 304, capped to 238 on a
                // 240-pixel screen.
                if (width > Screen.width - 2) {
                    width = Screen.width - 2;
                }
            }
            if (jumpTarget != -1) {
                byte[] emptyBytes = new byte[1];
                builder.addUploadEntry(jumpTarget, emptyBytes, emptyBytes, AppUtils.getUtf8Bytes(src), AppUtils.getUtf8Bytes(resolvedAlt), width, height, false);
            } else if (linkId != -1) {
                builder.addImage(AppUtils.getUtf8Bytes(src), width, height, false, linkId, AppUtils.getUtf8Bytes(resolvedAlt));
            } else {
                linkId = builder.addLinkEntry(cardId, false, true, (byte) 1, AppUtils.getUtf8Bytes("img"));
                builder.addImage(AppUtils.getUtf8Bytes(src), width, height, false, linkId, AppUtils.getUtf8Bytes(resolvedAlt));
                // The single-image link is closed right away so following text is not attached to
                // it.
                linkId = -1;
            }
            if (RmsStore.imageQuality != 0 && src != null && src.length() != 0) {
                String srcCopy = src;
                WmlParser self = this;
                // The image download thread is created and started on the first image only; later
                // images reuse its queue.
                if (imageLoader == null) {
                    self.imageLoader = new DownloadThread(self.context, self.builder);
                    self.imageLoader.start();
                }
                self.imageLoader.enqueue(srcCopy);
            }
            // Counts the image towards the periodic repaint.
            flushIfNeeded();
        }
    }

    /**
     * Opens a do inside a card or template and keeps its label for the end handler. label wins
     * over type: type="accept" without label gives "accept".
     */
    private void handleDo() {
        if (cardId != -1 || templateMarker != null) {
            int attrCount;
            if ((attrCount = this.tokenizer.attrCount) <= 0) {
                return;
            }
            String type = "";
            String label = "";
            for (int i = 0; i < attrCount; i++) {
                String attr = this.tokenizer.attrName(i);
                if ("type".equals(attr)) {
                    type = this.tokenizer.attrValue(i);
                } else if ("label".equals(attr)) {
                    label = this.tokenizer.attrValue(i);
                }
            }
            String chosen = label != null && label.length() != 0 ? label : type;
            inDo = true;
            doLabel = chosen;
        }
    }

    /**
     * Stores the card timer value divided by 10, inside a laid-out card only: "50" gives 5, "55"
     * also 5 by integer division. A non-numeric value leaves timerValue unchanged.
     */
    private void handleTimer() {
        if (cardId == -1) {
            return;
        }
        String value;
        if ((value = tokenizer.getAttr(null, "value")) != null && value.length() != 0) {
            try {
                timerValue = Long.parseLong(value) / 10L;
                return;
            } catch (NumberFormatException ex) {
                return;
            }
        }
    }

    /**
     * Events are kept only for the laid-out card; the list is created on first use.
     */
    private void addEvent(WmlEvent event) {
        if (cardId == -1) {
            return;
        }
        if (cardEvents == null) {
            cardEvents = new Vector<>();
        }
        cardEvents.addElement(event);
    }

    /**
     * Card variables are set only inside a laid-out card; a repeated name overwrites the earlier
     * value.
     */
    private void putVariable(String name, String value) {
        if (cardId == -1) {
            return;
        }
        if (variables == null) {
            variables = new Hashtable<>();
        }
        variables.put(name, value);
    }

    /**
     * Skips the scan when the text holds no reference start; otherwise expands in mode 1,
     * replacing references with current values.
     */
    private String substituteVars(String text) {
        int indexOf;
        if ((indexOf = text.indexOf(36)) != -1) {
            text = expandVariables(text, 1);
        }
        return text;
    }

    /**
     * Releases the tokenizer, tables, builder text and references so the parsed deck can be
     * collected. Afterwards tokenizer and builder are null, so this instance must not parse again.
     */
    public final void reset() {
        if (tokenizer != null) {
            tokenizer.close();
            tokenizer = null;
        }
        textBuffer = null;
        if (variables != null) {
            variables.clear();
        }
        variables = null;
        if (globalVars != null) {
            globalVars.clear();
        }
        globalVars = null;
        if (inputDefaults != null) {
            inputDefaults.clear();
        }
        inputDefaults = null;
        cardEvents = null;
        currentEvent = null;
        renderListener = null;
        screen = null;
        templateMarker = null;
        if (builder != null) {
            builder.releaseText();
            builder = null;
        }
        selectValue = null;
        selectName = null;
        selectIValue = null;
        selectIName = null;
        optionValue = null;
        optionText = null;
        optionOnPick = null;
        loader = null;
        requestedCardId = null;
        doLabel = null;
        baseUrl = null;
        anchorLabel = null;
        scriptSink = null;
        specialTag = null;
        System.gc();
    }

    // Asks for a repaint every 32 elements, or once early when enough content is pending.
    private void flushIfNeeded() {
        // Example: the 32nd and 64th call repaint; before that one earlier repaint happens the
        // first time builder.lineY passes Screen.flushLimit.
        if (++flushCounter % 32 == 0 || firstFlush && builder.lineY > Screen.flushLimit) {
            firstFlush = false;
            renderListener.refresh();
        }
    }

    // Expands $(name) references: mode 1 inserts the known value, mode 2 keeps the reference as $(name).
    private String expandVariables(String text, int mode) {
        // A two-state scan: state 1 copies characters until a reference start, state 2 reads a
        // name and appends its expansion, then returns to state 1. The loop ends when state 1
        // reaches the end of the text.
        char[] chars = text.toCharArray();
        int pos = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        int state = 1;
        int more;
        do {
            more = 0;
            switch (state) {
                case 1:
                    if (pos < length) {
                        char ch;
                        if ((ch = chars[pos++]) == '$') {
                            state = 2;
                            more = 1;
                        } else if (ch == -1) {
                            more = 0;
                        } else {
                            buffer.append(ch);
                            more = 1;
                        }
                    }
                    continue;
                case 2:
                    StringBuffer name = new StringBuffer();
                    char ch;
                    // Inside a name, "(" is skipped and ")" ends it. Any other character that is
                    // not a URL character, ":" or "_" also ends it and is stepped back over, so it
                    // is copied as text: "$name rest" keeps " rest".
                    while (pos < length && (ch = chars[pos++]) != ')') {
                        if (ch == '(') {
                            continue;
                        }
                        if (ch == -1) {
                            break;
                        }
                        // A second reference start is copied literally, so "$$" outputs one "$"
                        // followed by the expansion of an empty name.
                        if (ch == '$') {
                            buffer.append(ch);
                            continue;
                        }
                        if (!AppUtils.isUrlChar(ch) && ch != ':' && ch != '_') {
                            pos--;
                            break;
                        }
                        name.append(ch);
                    }
                    String varName;
                    int indexOf;
                    // A colon suffix is dropped from the lookup name: "$(x:escape)" looks up "x".
                    if ((indexOf = (varName = name.toString()).indexOf(58)) > 0) {
                        varName = varName.substring(0, indexOf);
                    }
                    String value = null;
                    if (mode == 1) {
                        String key = varName;
                        WmlParser self = this;
                        // Lookup order is globalVars, inputDefaults, then the card's variables. An
                        // unknown name expands to the empty string, so in mode 1 the reference
                        // disappears from the output.
                        value = globalVars != null && self.globalVars.containsKey(key) ? (String) self.globalVars.get(key)
                                : self.inputDefaults != null && self.inputDefaults.containsKey(key) ? (String) self.inputDefaults.get(key)
                                : variables != null && variables.containsKey(key) ? (String) variables.get(key) : "";
                    } else if (mode == 2) {
                        String key = varName;
                        value = variables != null && variables.containsKey(key)
                                ? new StringBuffer().append("$(").append(key).append(")").toString()
                                : new StringBuffer().append("$(").append(key).append(")").toString();
                    }
                    if (value != null) {
                        buffer.append(value);
                    }
                    state = 1;
                    more = 1;
                    continue;
                default:
            }
        } while (more != 0);
        return buffer.toString();
    }

    /**
     * Builds a UTF-8 WML deck with one card, id "error", showing the status code and either the
     * escaped message or three generic lines, followed by back, refresh and start-page links. A
     * text field prefilled with the escaped query and an anchor submitting it follow; the anchor's
     * postfield refers to that field with $(…), which expandVariables mode 2 keeps. A null query
     * becomes an empty field.
     */
    public static InputStream buildErrorPage(int code, String message, String query) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">")
                .append("<wml>").append("<card id =\"error\" title=\"").append(WebClient.pageErrorTexts[10]).append("\">")
                .append("<big>").append(WebClient.pageErrorTexts[0]).append("</big><br/>").append("<big>").append(WebClient.pageErrorTexts[1])
                .append("<strong>").append(code).append(" </strong></big><br />");
        if (message != null && message.length() != 0) {
            buffer.append(new StringBuffer().append(escapeXml(message)).append(" <br />").toString());
        } else {
            buffer.append(new StringBuffer().append(WebClient.pageErrorTexts[2]).append("<br />").toString())
                    .append(new StringBuffer().append(WebClient.pageErrorTexts[3]).append("<br />").toString())
                    .append(new StringBuffer().append(WebClient.pageErrorTexts[4]).append("<br /><br />").toString()).append("");
        }
        buffer.append(WebClient.pageErrorTexts[5]).append("<br />").append("<a href=\"ext:back\">").append(WebClient.pageErrorTexts[6])
                .append("</a> <a href=\"ext:refresh\">").append(WebClient.pageErrorTexts[7])
                .append("</a> <a href=\"ext:startpage\">").append(WebClient.pageErrorTexts[8]).append("</a><br/>")
                .append("<input name=\"q121627710611069\" type=\"text\" value=\"").append(escapeXml(query == null ? "" : query))
                .append("\" size=\"10\" maxlength=\"500\" ").append("emptyok=\"true\"/><anchor>").append(WebClient.pageErrorTexts[9])
                .append("<go href=\"http://search.example/s?e=g\" method=\"get\">")
                .append("<postfield name=\"q\" value=\"$(q121627710611069)\"/>")
                .append("<postfield name=\"e\" value=\"g\"/>").append("<postfield name=\"UA\" value=\"minibrowser\"/>")
                .append("<postfield name=\"e\" value=\"g\"/>").append("</go>").append("</anchor>").append("</card>")
                .append("</wml>");
        String body;
        // The string is returned as a byte stream so it can be fed to the tokenizer like a
        // downloaded page.
        byte[] bytes = AppUtils.getUtf8Bytes(body = buffer.toString());
        ByteArrayInputStream stream;
        return stream = new ByteArrayInputStream(bytes);
    }

    /**
     * Replaces the five XML special characters with entities so message and query text cannot
     * break the markup: "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". The argument must not be
     * null; both callers ensure this.
     */
    private static String escapeXml(String s) {
        StringBuffer out = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
