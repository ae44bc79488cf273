/*
 * Turns a fetched response into the browser's page model by one of three routes: parseDocument
 * hands the raw byte source to a WmlParser, loadDocument runs a LoadTask reader over it, and
 * readLoop walks a framed stream of typed messages carrying page blocks, images, value records and
 * length limits. Page blocks go through parseWml, which decodes a compact tag stream with readTag
 * and drives the PageBuilder held in renderer, while value records are walked recursively by
 * readElement and readValue. The first two routes finish by waiting for image downloads, copying
 * card events to the page and calling afterReceive, which may prime the next request on display.
 * release, stopLoading and cancel drop the renderer, and all but cancel close the streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class WmlLoader {

  /**
   * Underlying byte source; its position field drives progress figures and lets a failed image
   * read skip to the end of its bytes.
   */
  private ByteSource iBs = null;

  /**
   * Set only while parseDocument runs; the finally block there and release both reset and clear
   * it.
   */
  private WmlParser parser = null;

  private Screen host = null;

  private ListWindow view = null;

  /**
   * Stream that readLoop and parseWml read from; both may replace it with a length-limited wrapper
   * over iBs, and parseWml switches back to a plain stream over iBs when its limited block ends.
   */
  private DataInputStream input = null;

  /**
   * Assigned from outside; receives status text, progress, the entry card and, through
   * afterReceive, the URL, flags and form fields of a follow-up request.
   */
  public DownloadThread display = null;

  private BrowserContext page = null;

  /**
   * Builder that every parsed item goes to; stopLoading, cancel and release set it to null and
   * nothing here creates it again.
   */
  private PageBuilder renderer = null;

  /**
   * Five download slots filled by applyOption: 0 URL, 1 referer, 2 cookie, 3 file name, 4 a marker
   * written together with the cookie.
   */
  private String[] downloadFields = null;

  /**
   * Stays -1 until a download_type option sets 0 or 1; the dwcookie option passes it on as the
   * action byte, and -1 becomes 2.
   */
  private int downloadMode = -1;

  /**
   * Created lazily by readLoop's value messages; remembers each name already put, so host.putEntry
   * learns whether a name is new.
   */
  private Hashtable pendingValues = null;

  /**
   * LoadTask of the current loadDocument call; disposed when that call ends or by release.
   */
  LoadTask task = null;

  /**
   * Option bits tested with AppUtils.hasBits: mask 1 keeps titles and card begin and end away from
   * the renderer, mask 2 stops show_site_bar from touching the view.
   */
  private int flags = 0;

  /**
   * Set from each page block header; it sizes the renderer page, caps the bytes a limited block
   * may read and scales parse progress.
   */
  private int width = 1;

  /**
   * Seeded from the page's expected size and replaced by each page block header; image progress is
   * multiplied by it.
   */
  private int height = 1;

  /**
   * Images read so far; the divisor of the average used for image progress.
   */
  private int readCount = 0;

  /**
   * Running total of image bytes, starting at 1.
   */
  private int bytesRead = 1;

  /**
   * Source position when the current parseWml call began, so parse progress counts only the bytes
   * of that block.
   */
  private int startOffset = 1;

  /**
   * Delegates with no option bits and a builder created from page.
   */
  public WmlLoader(Screen screen, ListWindow view, BrowserContext page, DataInputStream input, ByteSource byteSource) {
    this(screen, view, page, input, byteSource, 0, null);
  }

  public WmlLoader(Screen screen, ListWindow view, BrowserContext page, DataInputStream input, ByteSource byteSource,
      int flags, PageBuilder pageBuilder) {
    this.page = page;
    this.input = input;
    this.iBs = byteSource;
    this.host = screen;
    this.view = view;
    this.flags = flags;
    // When PageBuilder.create throws, renderer stays null.
    try {
      this.renderer = (pageBuilder == null) ? PageBuilder.create(this.page) : pageBuilder;
    } catch (Exception e) {
    }
  }

  /**
   * Each step checks for null first, so a second call does no harm; the task and parser are
   * disposed before the references they use are dropped, and closeStreams runs last.
   */
  public final void release() {
    if (this.task != null) {
      this.task.dispose();
      this.task = null;
    }
    if (this.parser != null) {
      this.parser.reset();
      this.parser = null;
    }
    this.view = null;
    this.host = null;
    if (this.renderer != null) {
      this.renderer.releaseText();
      this.renderer = null;
    }
    this.page = null;
    if (this.pendingValues != null) {
      this.pendingValues.clear();
    }
    this.pendingValues = null;
    this.downloadFields = null;
    closeStreams();
  }

  /**
   * Each close has its own try, so a failure closing input still lets iBs close; a reference is
   * cleared only after its close succeeds.
   */
  private final void closeStreams() {
    try {
      if (this.input != null) {
        this.input.close();
        this.input = null;
      }
    } catch (Exception e) {
    }
    try {
      if (this.iBs != null) {
        this.iBs.close();
        this.iBs = null;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Action 1 parses through WmlParser, action 2 loads through LoadTask with mode as its request
   * flags, and any other action loads nothing. Memory is freed before work and again on
   * OutOfMemoryError; every other error is swallowed, and stopLoading runs in all cases so the
   * page is flushed and the streams closed.
   */
  final void dispatchRequest(int action, int mode) {
    try {
      if (this.host != null) {
        this.host.freeMemory();
      }
      if (action == 1) {
        parseDocument();
      } else if (action == 2) {
        loadDocument(mode);
      }
    } catch (Exception e) {
    } catch (OutOfMemoryError e) {
      this.host.freeMemory();
    } finally {
      stopLoading();
    }
  }

  /**
   * Shows status text 3, pauses 50 ms and yields so other threads can catch up, then flushes the
   * page as loaded and refreshes the view. The streams close and the renderer is released only
   * after that flush, which still needs the renderer.
   */
  public final void stopLoading() {
    if (this.display != null) {
      this.display.setStatus(WebClient.loadingStatusTexts[3], 3);
    }
    AppUtils.sleepMillis(50L);
    setLoading(true);
    Thread.yield();
    this.view.refresh();
    this.view.flush();
    closeStreams();
    if (this.renderer != null) {
      this.renderer.releaseText();
      this.renderer = null;
    }
  }

  /**
   * Builds a LoadTask sharing this loader's host, display, page, view and renderer, and lets it
   * reach back through its loader field; the reader decodes in the display's encoding when a
   * display exists.
   */
  public final void loadDocument(int mode) {
    LoadTask loadTask = new LoadTask(this.host, this.display, this.page, this.view, this.renderer);
    this.task = loadTask;
    loadTask.requestFlags = ((short) mode);
    loadTask.loader = this;
    try {
      ByteSource source = this.iBs;
      String url = this.page.url;
      loadTask.builder.initPageSize(512, 4);
      loadTask.url = url;
      loadTask.builder.beginForm();
      try {
        String charset = loadTask.display == null ? null : loadTask.display.encoding;
        // With request flag mask 2, two fixed bytes are placed at the head of the reader buffer
        // and reading starts after them, so the reader sees them before the source's own bytes.
        if (AppUtils.hasBits(loadTask.requestFlags, 2)) {
          loadTask.reader.buffer[0] = 60;
          loadTask.reader.buffer[1] = 63;
          loadTask.reader.start(source, charset, 2);
        } else {
          loadTask.reader.start(source, charset, 0);
        }
        // require, next and complete run in that order; complete is reached only when reading got
        // through without an exception.
        loadTask.reader.require(0, null, null);
        loadTask.reader.next();
        loadTask.complete();
      } catch (Exception e) {
        // Only an unsupported encoding leaves the inner block, which skips builder.endForm(); every
        // other error is swallowed and end() still runs.
        if ((e instanceof UnsupportedEncodingException)) {
          throw new UnsupportedEncodingException();
        }
      }
      loadTask.builder.endForm();
    } catch (IllegalArgumentException e) {
    } catch (UnsupportedEncodingException e) {
    } catch (IOException e) {
    } catch (Exception e) {
    } finally {
      // Cleanup runs whatever failed: image downloads are waited on first, then the entry card,
      // events and follow-up request are taken from the task before it is disposed. afterReceive
      // gets no parser, so no timer value prefixes a timer target on this route.
      waitForLoad(loadTask.fetcher);
      if ((this.display != null) && (this.display.isActive())) {
        this.display.entryCard = loadTask.entryCard;
      }
      this.page.events = loadTask.events;
      afterReceive(null);
      if (this.task != null) {
        this.task.dispose();
        this.task = null;
      }
      System.gc();
    }
  }

  /**
   * The returned value is -1 on every path; the results reach the page and display through the
   * finally block.
   */
  private int parseDocument() {
    int readFrom = -1;
    WmlParser parser = new WmlParser(this.host, this.view, this.display, this.renderer, this.page);
    this.parser = parser;
    try {
      ByteSource source = this.iBs;
      String url = this.page.url;
      // The display's base href becomes the card the parser is asked for, and no global variables
      // are passed.
      String baseHref = this.display.baseHref;
      Hashtable values = null;
      parser.builder.initPageSize(512, 4);
      parser.baseUrl = url;
      parser.requestedCardId = baseHref;
      parser.globalVars = values;
      parser.builder.beginForm();
      parser.parse(source);
      parser.builder.endForm();
    } catch (IllegalArgumentException e) {
    } catch (UnsupportedEncodingException e) {
    } catch (IOException e) {
    } catch (Exception e) {
    } finally {
      // Same order as loadDocument: wait for images, copy card events so afterReceive sees them,
      // and only then reset the parser, since afterReceive reads its timer value.
      waitForLoad(parser.imageLoader);
      this.page.events = parser.cardEvents;
      afterReceive(parser);
      if ((this.display != null) && (this.display.isActive())) {
        this.display.entryCard = parser.entryCard;
      }
      if (this.parser != null) {
        this.parser.reset();
        this.parser = null;
      }
      System.gc();
    }
    return readFrom;
  }

  /**
   * Blocks the calling thread until the download thread reports state 2, polling every 200 ms, and
   * returns at once when there is no thread or queue. Once loadedCount reaches the threshold, the
   * page is flushed a single time with loaded false so it shows before every image arrives: 5
   * queued images give threshold 2, 3 give threshold 1. An interrupt during the sleep ends the
   * wait.
   */
  private void waitForLoad(DownloadThread downloadThread) {
    if (this.display != null) {
      this.display.resetProgress();
    }
    if ((downloadThread == null) || (downloadThread.queue == null)) {
      return;
    }
    downloadThread.state = 1;
    if ((downloadThread.queue.size() > 0) && (this.display != null)) {
      this.display.setStatus(WebClient.loadingStatusTexts[2], 2);
    }
    int threshold = (downloadThread.queue.size() > 3) ? 2 : 1;
    boolean released = false;
    while (true) {
      if (downloadThread.state == 2) {
        break;
      }
      try {
        if ((downloadThread.loadedCount >= threshold) && (!released)) {
          released = true;
          setLoading(false);
        }
        Thread.sleep(200L);
      } catch (Exception exception) {
        break;
      }
    }
    Thread.yield();
  }

  /**
   * Chooses a follow-up request from the page's card events. Scanning stops at the first ontimer
   * event or the first onenterforward event that points at a deck entry; onenterforward events
   * with refresh 1 and Hashtable params have their values applied to the page on the way. String
   * items are split at their first separator; a refresh key gives a refresh URL and counts as a
   * timer, but scanning goes on.
   */
  private final void afterReceive(WmlParser parser) {
    if ((this.page.events != null) && (this.page.events.size() != 0)) {
      int count = this.page.events.size();
      boolean timer = false;
      boolean forward = false;
      boolean viaProxy = false;
      WmlEvent event = null;
      String refreshUrl = null;
      for (int index = 0; index < count; index++) {
        Object item = this.page.events.elementAt(index);
        if ((item instanceof WmlEvent)) {
          event = (WmlEvent) item;
          if ("ontimer".equals(event.type)) {
            timer = true;
            break;
          }
          if (("onenterforward".equals(event.type)) && (event.entryIndex != -1)) {
            forward = true;
            break;
          }
          if ((("onenterforward".equals(event.type)) && (event.refresh == 1)) && ((event.params instanceof Hashtable))) {
            AppUtils.applyValues((Hashtable) event.params, this.page, 1);
          }
        } else if (item instanceof String) {
          String text = ((String) item);
          int separator = text.indexOf(124);
          if (separator != -1) {
            String key = text.substring(0, separator).toLowerCase();
            String rest = text.substring(separator + 1, text.length());
            if (key.equals("refresh")) {
              refreshUrl = rest;
              timer = true;
            }
          }
        }
      }
      // The target comes from the deck entry of the last WmlEvent examined when it has an entry
      // index, otherwise from a refresh string. Any failure while resolving leaves target null, so
      // no request is set up.
      if (timer || forward) {
        String target = null;
        DeckEntry entry = null;
        if ((event != null) && (event.entryIndex != -1)) {
          try {
            entry = ((DeckEntry) this.page.deckEntries.elementAt(event.entryIndex));
            // The entry's first part holds the URL bytes, which are resolved against the display's
            // current URL.
            target = AppUtils.decodeUtf((byte[]) entry.parts.elementAt(0));
            target = UrlUtil.resolve(this.display.currentUrl, target);
            // requests routed through the WAP gateway are not followed
            if ((target != null) && (target.startsWith("http://10.0.0.172"))) {
              target = null;
              viaProxy = true;
            }
            // Only the parser route supplies a timer value; with value 30 and target T, the target
            // becomes "30;T".
            if ((null != parser) && (parser.timerValue != -1L) && (target != null) && timer) {
              target = new StringBuffer().append(parser.timerValue).append(";").append(target).toString();
            }
          } catch (Exception e) {
          }
        } else if (refreshUrl != null) {
          target = refreshUrl;
        }
        try {
          // An empty target sets nothing up. Otherwise the display is primed: pending text
          // cleared, URL, timer and forward flags set, method 0 and no fields; a deck entry
          // supplies its first flag as the method and the field names and values collected for
          // that entry.
          if ((this.display != null) && (AppUtils.notEmpty(target))) {
            this.display.pendingText = "";
            this.display.currentUrl = target;
            this.display.isTimer = timer;
            this.display.isForward = forward;
            this.display.fieldNames = null;
            this.display.fieldValues = null;
            this.display.requestMethod = 0;
            if (entry != null) {
              this.display.requestMethod = entry.flags[0];
              String[][] fields = new String[2][];
              AppUtils.collectFieldValues(fields, this.page, event.entryIndex, 0);
              this.display.fieldNames = fields[0];
              this.display.fieldValues = fields[1];
            }
          } else if (viaProxy) {
            this.display.isForward = true;
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Reads messages, each starting with an int type, until the stream ends, the display stops
   * running, or an unknown type arrives. Any Throwable, end of stream included, closes the streams
   * and returns -1, which is also the result on the normal exit; OutOfMemoryError frees memory
   * before reaching that handler.
   */
  public final int readLoop(boolean resume) {
    try {
      try {
        // Lets image progress use the page's expected size before any page block header arrives.
        if (this.page.expectedSize > 0) {
          this.height = this.page.expectedSize;
        }
        messages:
        while (true) {
          // The type is read before the running check, so a stop takes effect only at the next
          // message boundary.
          int type = this.input.readInt();
          if ((this.display != null) && (this.display.running == 0)) {
            break;
          }
          switch (type) {
            case 1:
            case 20001:
            case 20003:
            case 20004:
            case 20005:
              // An error code with error display enabled marks the page's source flag; a response
              // code that is already -9 is kept.
              if ((AppUtils.isErrorCode(type)) && (RmsStore.showErrors)) {
                this.page.sourceFlag = 1;
              }
              if (this.page.responseCode != -9) {
                this.page.responseCode = ((short) type);
              }
              // Types other than 1 and 20003 have their body read through a limit of width bytes.
              boolean limited = (type != 1) && (type != 20003);
              try {
                // Header: an int and a string read and dropped, then width and height.
                this.input.readInt();
                this.input.readUTF();
                this.width = this.input.readInt();
                this.height = this.input.readInt();
                // Asks the home screen to reclaim four bytes per width unit, e.g. 4000 for width
                // 1000, before the page is sized; the title argument is the inverse of option mask
                // 1.
                WebClient.homeScreen.reclaim(this.width << 2);
                this.renderer.initPageSize(this.width, this.height, !AppUtils.hasBits(this.flags, 1), true);
                // Failures inside the block are swallowed; the view still refreshes and the loop
                // moves on to the next message.
                parseWml(limited);
              } catch (Throwable e) {
              }
              if (this.view != null) {
                this.view.refresh();
              }
              break;
            // Image messages: an int size, then a name string, then size bytes of image data.
            case 2:
            case 10010:
            case 10011:
            case 10012:
              Thread.yield();
              int startPos = 0;
              int size = 0;
              try {
                size = this.input.readInt();
                this.bytesRead += size;
                ++this.readCount;
                Thread.yield();
                if (this.display != null) {
                  // Progress estimate: after one image of 2000 bytes, bytesRead is 2001; with
                  // height 100 the average is 200100, part is 120060, and the reported value is
                  // 120060 + 600 = 120660.
                  int average = this.bytesRead * this.height / this.readCount;
                  int part = average * 3 / 5;
                  this.display.updateProgress(this.iBs.position, part + (this.bytesRead * 3 / 10), average, 1, -1);
                }
                String name = this.input.readUTF();
                // An image of 10000 bytes is skipped when the host cannot secure 50024 bytes and
                // Screen.isLowMemory reports true for 30240; otherwise its bytes are read, decoded
                // and passed on together with the raw data.
                if (!this.host.ensureMemory(((size << 1) + 30024), 3) && Screen.isLowMemory(size + 20240)) {
                  this.input.skipBytes(size);
                } else {
                  // The start position is recorded so a failure mid-read can skip the rest of this
                  // image's bytes.
                  startPos = this.iBs.position;
                  byte[] data = AppUtils.readBytes(this.input, size, -1);
                  Image image = Image.createImage(data, 0, size);
                  this.renderer.addImageItem(name, image, data);
                }
              } catch (OutOfMemoryError e) {
                // Asks the host to reclaim 512 bytes per image byte, e.g. 512000 for a 1000-byte
                // image.
                this.host.reclaim(size << 9);
              } catch (Exception e) {
                // Skips whatever is left of the image so the next int read is a message type; when
                // the failure came before reading started, startPos is 0 and nothing is skipped.
                try {
                  if (startPos != 0 && size != 0) {
                    int remaining = startPos + size - this.iBs.position;
                    if (remaining > 0) {
                      this.iBs.skip(remaining);
                    }
                  }
                } catch (Exception e1) {
                }
              }
              if (this.view != null) {
                this.view.refresh();
              }
              break;
            // Value messages: an int and a string are dropped, then one element is read with no
            // parent, so only nested types decide what gets stored.
            case 30002:
            case 30003:
              try {
                this.input.readInt();
                this.input.readUTF();
                if (this.pendingValues == null) {
                  this.pendingValues = new Hashtable();
                }
                readElement(-1, -1);
              } catch (Exception e) {
              }
              break;
            // Later reads stop after limit bytes; the wrapper stays in place for the following
            // messages until a limited page block puts a plain stream back.
            case 40001:
              try {
                int limit = this.input.readInt();
                this.input.readUTF();
                this.input = null;
                ByteArrayLimit limitedSource = new ByteArrayLimit(this.iBs);
                limitedSource.limit = limit;
                this.input = new DataInputStream(limitedSource);
              } catch (Exception e) {
              }
              break;
            // An unknown type ends the loop, since nothing tells how many bytes it carries.
            default:
              break messages;
          }
        }
      } catch (OutOfMemoryError e) {
        this.host.freeMemory();
        throw e;
      }
    } catch (Throwable e) {
      closeStreams();
      return -1;
    }
    closeStreams();
    return -1;
  }

  /**
   * Like stopLoading but without the pause and without closing the streams: sets status 3, flushes
   * the page as loaded, refreshes the view and releases the renderer.
   */
  public final void cancel() {
    if (this.display != null) {
      this.display.setStatus(WebClient.loadingStatusTexts[3], 3);
    }
    setLoading(true);
    if (this.view != null) {
      this.view.refresh();
    }
    if (this.renderer != null) {
      this.renderer.releaseText();
      this.renderer = null;
    }
  }

  /**
   * Reads one element and returns a host entry only for a 10000 record the host turned into one,
   * otherwise null. Ids from 10000 to 29999 are lists, with a count and that many int lengths
   * after the id. An error of any kind ends the read and returns at once, leaving the stream
   * wherever the failure happened.
   */
  private final Object readElement(int parentType, int reserved) {
    int count = 0;
    int[] lengths = null;
    MenuItem item = null;
    try {
      int tid = this.input.readUnsignedShort();
      boolean list = false;
      if ((tid >= 10000) && (tid < 30000)) {
        list = true;
        count = this.input.readUnsignedShort();
        lengths = new int[count];
        for (int k = 0; k < count; k++) {
          lengths[k] = this.input.readInt();
        }
      }
      int index = 0;
      switch (tid) {
        // A 10000 element is a list of typed records; a 3000 title becomes the name and a 3005
        // title the value, a later duplicate overwriting an earlier one, and each record's fields
        // are cleared once read.
        case 10000: {
          MenuItem element = null;
          String name = null;
          String value = null;
          int read = 0;
          while (read++ < count) {
            MenuItem record = readRecord();
            if (record.type == 3000) {
              name = record.title;
            } else if (record.type == 3005) {
              value = record.title;
            }
            record.data = null;
            record.label = null;
            record.icon = null;
            record.link = null;
            record.title = null;
            record.hint = null;
          }
          // Both must be non-empty and the host must report a change. Under a 20000 parent the
          // name becomes a cookie on the display; under 10002 or 19001 the pair is stored in
          // pendingValues and put into the host, with isNew true only the first time the name
          // appears.
          if (AppUtils.notEmpty(name) && AppUtils.notEmpty(value) && this.host.valueChanged(name, value)) {
            if (parentType == 20000) {
              if (this.display != null) {
                this.display.addCookie(name);
              }
            } else if ((parentType == 10002) || (parentType == 19001)) {
              boolean isNew = !this.pendingValues.containsKey(name);
              this.pendingValues.put(name, value);
              element = this.host.putEntry(name, value, isNew);
            }
          }
          return element;
        }
        case 10002:
        case 19001: {
          // The first part is read as a nested element with this id as its parent.
          Object child = readElement(tid, -1);
          count--;
          // With exactly two declared parts and a MenuItem child, the second part's bytes, of its
          // declared length, become the child's data; 19001 then marks the child with 1, while
          // 10002 leaves it unmarked.
          if ((child != null) && ((child instanceof MenuItem)) && (count == 1)) {
            byte[] data = readExactly(lengths[count]);
            ((MenuItem) child).data = data;
            if (tid > 19000 && tid < 19500) {
              ((MenuItem) child).intValue = 1;
              return item;
            }
            if (tid > 19500 && tid < 20000) {
              ((MenuItem) child).intValue = 2;
            }
            return item;
          }
          break;
        }
        // Each declared part is read as an element with parent 20000, so its name and value pairs
        // become cookies.
        case 20000:
          while (index++ < count) {
            readElement(tid, -1);
          }
          return item;
        default:
          break;
      }

      // Other ids: a list reads one typed value per declared part, each with its own type id, and
      // a scalar id reads a single value of its own type. A 10002 or 19001 that did not take the
      // two-part path reads its remaining parts here.
      if (list) {
        for (int k = 0; k < count; k++) {
          readValue(-1, null);
        }
      } else {
        readValue(tid, null);
      }
      return item;
    } catch (Exception e) {
      return item;
    } catch (Throwable e) {
      return item;
    }
  }

  /**
   * Decodes a byte buffer in the same typed layout readValue reads from a stream, keeping only the
   * ids asked for. After 2 skipped bytes come a short count, then count four-byte slots that are
   * skipped, then count id and value pairs. Each value lands in the slot of the first equal entry
   * of ids; unrequested ids are decoded and dropped, requested ones never seen stay null, and any
   * error stops decoding and returns what was filled.
   */
  public static final Object[] decodeValues(byte[] data, int offset, int[] ids) {
    Object[] values = new Object[ids.length];
    try {
      offset += 2;
      int count = AppUtils.readShort(data, offset);
      offset += 2;
      // With count 3 and offset 0, the count sits at byte 2 and the pairs start at 4 + 12 = 16.
      int pos = offset + (count << 2);
      for (int index = 0; index < count; index++) {
        Object value = null;
        int id = AppUtils.readShort(data, pos);
        pos += 2;
        // The id range sets the value's width: below 1000 a signed byte, below 2000 a short, below
        // 3000 an int, each returned as an Integer.
        if ((id >= 0) && (id < 1_000)) {
          byte b = data[pos];
          ++pos;
          value = new Integer(b);
        } else if ((id >= 1_000) && (id < 2_000)) {
          short s = ((short) AppUtils.readShort(data, pos));
          pos += 2;
          value = new Integer(s);
        } else if ((id >= 2_000) && (id < 3_000)) {
          int number = AppUtils.readInt(data, pos);
          pos += 4;
          value = new Integer(number);
        } else if ((id >= 3_000) && (id < 4_000)) {
          // The helper returns the string together with the number of bytes it took.
          Object[] result = AppUtils.readUtfString(data, pos);
          pos += ((Integer) result[1]).intValue();
          value = result[0];
        } else if ((id >= 4_000) && (id < 5_000)) {
          // A length-prefixed byte array; checkLength rejects a length that runs past the buffer's
          // end before anything is allocated.
          int length = AppUtils.readInt(data, pos);
          pos += 4;
          checkLength(length, data.length - pos);
          byte[] bytes = new byte[length];
          AppUtils.copyFrom(data, pos, bytes);
          pos += length;
          value = bytes;
        } else if ((id >= 10_000) && (id < 20_000)) {
          // A part count and one int length per part, after which the parts are copied as one
          // concatenated array. Ids from 5000 to 9999 and from 30000 up consume no bytes and yield
          // null.
          int parts = AppUtils.readShort(data, pos);
          pos += 2;
          int total = 0;
          for (int k = 0; k < parts; k++) {
            int length = AppUtils.readInt(data, pos);
            pos += 4;
            total += checkLength(length, data.length - total);
          }
          // The summed length must fit in what is left after pos.
          checkLength(total, data.length - pos);
          byte[] bytes = new byte[total];
          AppUtils.copyFrom(data, pos, bytes);
          pos += bytes.length;
          value = bytes;
        } else if ((id >= 20_000) && (id < 30_000)) {
          int parts = AppUtils.readShort(data, pos);
          pos += 2;
          int total = 0;
          for (int k = 0; k < parts; k++) {
            int length = AppUtils.readInt(data, pos);
            pos += 4;
            total += checkLength(length, data.length - total);
          }
          checkLength(total, data.length - pos);
          byte[] bytes = new byte[total];
          AppUtils.copyFrom(data, pos, bytes);
          pos += bytes.length;
          value = bytes;
        }

        // Only the first matching slot is filled; a duplicate id later in the buffer overwrites
        // it.
        for (int k = 0; k < ids.length; k++) {
          if (ids[k] == id) {
            values[k] = value;
            break;
          }
        }
      }
    } catch (Exception e) {
    }
    return values;
  }

  /**
   * Returns length when it lies between 0 and available, and throws IllegalArgumentException
   * otherwise, so a negative or oversized length never reaches an allocation. readValue passes
   * Integer.MAX_VALUE minus the running total, so the sum cannot overflow: with total 2147483640
   * and a length of 20, available is 7 and the call throws.
   */
  private static int checkLength(int length, int available) {
    if ((length < 0) || (length > available)) {
      throw new IllegalArgumentException();
    }
    return length;
  }

  /**
   * Reads exactly length bytes through a buffer of at most 4096, so a large declared length uses
   * memory only as bytes actually arrive. A length of 0 returns an empty array, a negative length
   * throws IOException, and an end of stream before length bytes throws EOFException.
   */
  private final byte[] readExactly(int length) throws IOException {
    if (length < 0) {
      throw new IOException();
    }
    byte[] chunk = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = length;
    while (remaining > 0) {
      int n = this.input.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Reads one typed value into a fresh MenuItem; a failure returns the record with whatever was
   * set, its type included once read.
   */
  private final MenuItem readRecord() {
    MenuItem record = new MenuItem();
    try {
      readValue(-1, record);
    } catch (Exception e) {
    }
    return record;
  }

  /**
   * A typeId of -1 means the type is read from the stream first. When a record is given, scalars
   * go to intValue, strings to title and byte arrays to data; without one the value is read and
   * dropped.
   */
  private final void readValue(int typeId, MenuItem record) throws IOException {
    int type = typeId == -1 ? this.input.readUnsignedShort() : typeId;
    if (record != null) {
      record.type = ((short) type);
    }
    if ((type >= 0) && (type < 1_000)) {
      byte value = this.input.readByte();
      if (record != null) {
        record.intValue = value;
      }
      return;
    }
    if ((type >= 1_000) && (type < 2_000)) {
      short value = this.input.readShort();
      if (record != null) {
        record.intValue = value;
      }
      return;
    }
    if ((type >= 2_000) && (type < 3_000)) {
      int value = this.input.readInt();
      if (record != null) {
        record.intValue = value;
      }
      return;
    }
    if ((type >= 3_000) && (type < 4_000)) {
      String value = this.input.readUTF();
      if (record != null) {
        record.title = value;
      }
      return;
    }
    if ((type >= 4_000) && (type < 5_000)) {
      int length = this.input.readInt();
      byte[] bytes = readExactly(length);
      if (record != null) {
        record.data = bytes;
      }
      return;
    }
    // A short part count and one int length per part follow. With a record, the parts are read as
    // one blob of their summed length; without one, each part is read as a nested element whose
    // parent is this type, and the lengths are only checked. A negative count reads no lengths and
    // no parts.
    if ((type >= 10_000) && (type < 20_000)) {
      short parts = this.input.readShort();
      int total = 0;
      for (int k = 0; k < parts; k++) {
        total += checkLength(this.input.readInt(), Integer.MAX_VALUE - total);
      }

      if (record != null) {
        byte[] bytes = readExactly(total);
        record.data = bytes;
        return;
      }

      for (int k = 0; k < parts; k++) {
        readElement(type, -1);
      }

      return;
    }

    // Same layout as the range above; without a record these ids reach readElement as parents,
    // 20000 among them.
    if ((type >= 20_000) && (type < 30_000)) {
      short parts = this.input.readShort();
      int total = 0;
      for (int k = 0; k < parts; k++) {
        total += checkLength(this.input.readInt(), Integer.MAX_VALUE - total);
      }

      if (record != null) {
        byte[] bytes = readExactly(total);
        record.data = bytes;
        return;
      }

      for (int k = 0; k < parts; k++) {
        readElement(type, -1);
      }
    }
  }

  /**
   * Decodes one page block of tags and drives the renderer. The attribute arrays are shared with
   * readTag and overwritten by every tag, so each case copies what it needs before reading further
   * tags. Text is buffered and flushed at tag boundaries, anchors and options collect their text
   * in the same buffer, and form, group and list state carries across tags. Parsing ends at the
   * end of a card, on low memory or on any exception.
   */
  private void parseWml(boolean limited) {
    byte[][] attrs = { null, null, null, null, null };
    int[] intAttrs = new int[4];
    byte[] byteAttrs = new byte[2];
    boolean[] flagAttrs = new boolean[4];
    ByteArrayOutputStream buf = null;
    this.startOffset = this.iBs.position;
    ByteArrayLimit limitedSource = null;
    try {
      // Limited blocks read through a wrapper that stops after width bytes, so a block cut short
      // cannot run on into the next message.
      if (limited) {
        this.input = null;
        limitedSource = new ByteArrayLimit(this.iBs);
        limitedSource.limit = this.width;
        this.input = new DataInputStream(limitedSource);
      }
      boolean inTitle = false;
      int anchorNode = -1;
      boolean pendingAnchor = false;
      int groupId = -1;
      int form = -1;
      boolean pendingBlockEnd = false;
      Stack listStack = null;
      int listType = -1;
      int nodeCount = 0;
      boolean firstScreen = true;
      int progressStep = 32;
      byte[] selectName = null;
      byte[] selectTitle = null;
      boolean selectMultiple = false;
      boolean alwaysSubmit = false;
      Vector options = null;
      byte defaultIndex = -1;
      byte optionIndex = -1;
      int maxWidth = 0;
      boolean isInOption = false;
      Object[] option = null;
      buf = new ByteArrayOutputStream();
      parse:
      while (true) {
        int tag = readTag(this.input, attrs, intAttrs, byteAttrs, flagAttrs, null);
        ++nodeCount;
        boolean isStart = tag >= 0;
        // Bit 0x40 of the counter is clear for 64 nodes out of each 128 (counts 1 to 63, 128 to
        // 191, and so on); on those nodes the thread yields, and parsing stops when memory is low
        // and neither ensureMemory nor freeMemory helps.
        if ((nodeCount & 0x40) == 0) {
          if (Screen.isLowMemory(1_024) && !this.host.ensureMemory(0, 1) && !this.host.freeMemory()) {
            break;
          }
          Thread.yield();
        }
        // The first time content passes the screen height, the view is told to show it, so the
        // first screen appears before the block is done.
        if (firstScreen && (this.renderer.lineY > Screen.viewHeight)) {
          if (this.view != null) {
            this.view.showContent();
          }
          firstScreen = false;
        } else if ((nodeCount % progressStep) == 0) {
          if (this.display != null) {
            // Reported progress is a fifth of width plus two fifths of the bytes read: width 1000
            // and 500 bytes read give 200 + 200 = 400. The reporting interval then doubles from 32
            // through 64 and 128 to 256 nodes and stays there.
            int base = this.width / 5;
            this.display.updateProgress(this.iBs.position, base + (this.iBs.position - this.startOffset << 1) / 5,
                this.width, 0, -1);
          }

          if (progressStep < 256) {
            progressStep <<= 1;
          }
        }
        // end tags arrive as negative values
        if (!isStart) {
          tag = -tag;
        }

        if (tag == 0) {
          // Text nodes carry a byte array; empty text, a single space or two spaces are dropped.
          byte[] text = AppUtils.readByteArray(this.input);
          if ((text.length == 0) || ((text.length == 1) && (text[0] == 32))
              || ((text.length == 2) && (text[0] == 32) && (text[1] == 32))) {
            continue;
          }
          // Text inside an open or deferred anchor is buffered to become the link text. Text
          // outside a title is buffered and flushed in chunks of about 1500 bytes.
          if ((anchorNode != -1) || (pendingAnchor)) {
            buf.write(text, 0, text.length);
          } else if (!inTitle) {
            if (buf.size() > 1_500) {
              this.renderer.addText(buf.toByteArray());
              buf.reset();
            }
            buf.write(text, 0, text.length);
          } else if (!AppUtils.hasBits(this.flags, 1)) {
            // Text inside a title goes straight to the renderer, and is dropped when option mask 1
            // is set.
            this.renderer.setTitle(text);
          }
        } else if ((!pendingAnchor) && (!isInOption) && (anchorNode == -1) && (buf.size() > 0)) {
          // Any other tag first flushes buffered text, except while an anchor or option is still
          // collecting it.
          this.renderer.addText(buf.toByteArray());
          buf.reset();
        }

        // Even and odd tags are handled by separate switches.
        if ((tag & 1) == 0) {
          switch (tag) {
            case 2:
              inTitle = isStart;
              break;
            case 4:
              // Flag 0 marks a link with variables and flag 1 a deferred one; a deferred anchor
              // only starts collecting text and skips the rest of this iteration, becoming a label
              // when it closes.
              if (isStart) {
                boolean hasVariables = flagAttrs[0];
                boolean deferred = flagAttrs[1];
                if (anchorNode != -1) {
                  anchorNode = -1;
                }
                if (deferred) {
                  pendingAnchor = true;
                  continue;
                }
                // A link entry is created in the current group from attribute 0; when one is
                // created its text is drawn bold.
                anchorNode = this.renderer.addLinkEntry(groupId, deferred, hasVariables, this.page.sourceFlag, attrs[0]);
                if (anchorNode != -1) {
                  this.renderer.setBold();
                }
                break;
              }
              // On anchor end the collected text becomes the link text, bold is cleared and the
              // buffer emptied; a link colour reset put off by tag 38 is applied here.
              if (anchorNode != -1) {
                if (buf.size() > 0) {
                  this.renderer.addText(buf.toByteArray(), anchorNode);
                }
                this.renderer.clearBold();
                anchorNode = -1;
              }
              // A deferred anchor becomes a label entry named wml:anchor whose value is the
              // collected text.
              if (pendingAnchor) {
                byte[] tagName = AppUtils.getUtf8Bytes("wml:anchor");
                this.renderer.addLabelEntry(tagName, buf.toByteArray(), form, 4, tagName);
                pendingAnchor = false;
              }
              buf.reset();
              if (pendingBlockEnd) {
                pendingBlockEnd = false;
                this.renderer.resetLinkColor();
              }
              break;
            case 6:
              if (isStart) {
                this.renderer.addImage(attrs[0], intAttrs[0], intAttrs[1], flagAttrs[0], anchorNode, attrs[1]);
              }
              break;
            case 12:
              if (isStart) {
                // The control type comes from byte attribute 1; name and title fall back on each
                // other, and a control with neither is skipped. Types 0 and 1 become inputs, 2 and
                // 3 checkboxes, 6 a text entry, 7 a mark entry, 8 an upload entry, and any other
                // type a label entry.
                byte inputType = byteAttrs[1];
                byte[] name = attrs[2];
                byte[] value = attrs[3];
                byte[] title = attrs[4];
                if (name == null) {
                  name = title;
                }
                if (title == null && name != null) {
                  title = name;
                }
                if (title == null && name == null) {
                  break;
                }
                switch (inputType) {
                  case 0:
                  case 1:
                    this.renderer.addInput(name, value, title, 1, intAttrs[2], intAttrs[3], inputType, form, groupId,
                        flagAttrs[0], flagAttrs[1], flagAttrs[2]);
                    break;
                  case 2:
                  case 3:
                    this.renderer.addCheckbox(name, value, form, flagAttrs[0], inputType, title, flagAttrs[1],
                        flagAttrs[3]);
                    break;
                  case 6:
                    this.renderer.addTextEntry(name, form, title);
                    break;
                  case 7:
                    this.renderer.addMarkEntry(name, value, form, title);
                    break;
                  case 8: {
                    byte[] source = attrs[0];
                    byte[] alt = attrs[1];
                    // With image quality 0, the upload entry is sized from the host font instead
                    // of the tag's integers.
                    if (RmsStore.imageQuality == 0) {
                      intAttrs[0] = this.host.font.charWidth('\u7f2c');
                      intAttrs[1] = this.host.font.getHeight();
                    }
                    this.renderer.addUploadEntry(form, name, title, source, alt, intAttrs[0], intAttrs[1],
                        flagAttrs[0]);
                    break;
                  }
                  default:
                    this.renderer.addLabelEntry(name, value, form, inputType, title);
                    break;
                }
              }
              break;
            case 14:
              if (isStart) {
                // A select's start records name, title and flags and begins a fresh option list;
                // its end passes the options, default index and widest option text to the
                // renderer.
                selectName = attrs[0];
                selectTitle = attrs[4];
                if (selectName == null) {
                  selectName = selectTitle;
                }
                selectMultiple = flagAttrs[0];
                alwaysSubmit = flagAttrs[1];
                options = new Vector();
                defaultIndex = -1;
                optionIndex = -1;
                break;
              }
              this.renderer.addSelectOptions(selectName, selectTitle, selectMultiple, alwaysSubmit, form, groupId,
                  defaultIndex, options, maxWidth);
              options = null;
              break;
            case 16:
              if (isStart) {
                isInOption = true;
                optionIndex++;
                option = new Object[3];
                // Each option holds its display text, attribute 0 and a selected flag; the text is
                // filled in when the option ends.
                option[1] = attrs[0];
                option[2] = new Boolean(flagAttrs[0]);
                // In a single select the first selected option becomes the default; options 0 and
                // 2 both selected give default 0.
                if (!selectMultiple && flagAttrs[0] && defaultIndex == -1) {
                  defaultIndex = optionIndex;
                }
                break;
              }
              isInOption = false;
              // The buffered option text is decoded, measured in the base font, and the buffer
              // emptied for the next option.
              String optionText = AppUtils.decodeUtf(buf.toByteArray());
              buf.reset();
              int textWidth = this.renderer.baseFont.stringWidth(optionText);
              if (textWidth > maxWidth) {
                maxWidth = textWidth;
              }
              option[0] = optionText;
              options.addElement(option);
              option = null;
              break;
            case 18:
              // Values are copied out before the inner loop, because each readTag call clears the
              // shared attribute arrays. All tags up to this tag's end are consumed here, and
              // their text nodes are joined into the initial value.
              if (isStart) {
                byte[] title = attrs[4];
                byte[] name = attrs[0];
                boolean flag0 = flagAttrs[0];
                boolean flag1 = flagAttrs[1];
                boolean flag2 = flagAttrs[2];
                int rows = intAttrs[0];
                int columns = intAttrs[1];
                StringBuffer buffer = new StringBuffer();
                if (name == null) {
                  name = title;
                }
                byte inner;
                do {
                  inner = readTag(this.input, attrs, intAttrs, byteAttrs, flagAttrs, null);
                  if (inner == 0) {
                    buffer.append(AppUtils.decodeUtf(AppUtils.readByteArray(this.input)));
                  }
                } while (inner != -18);
                this.renderer.addInputEntry(name, buffer.toString(), title, rows, columns, -1, 18, form, groupId, flag0,
                    flag1, flag2, 0);
              }
              break;
            case 26:
              // A card start opens a card in the renderer, and its end closes it and ends the
              // parse, unless option mask 1 is set.
              if (!isStart) {
                if (!AppUtils.hasBits(this.flags, 1)) {
                  this.renderer.endCard();
                }
                break parse;
              }
              if (!AppUtils.hasBits(this.flags, 1)) {
                this.renderer.beginCard();
              }
              break;
            case 28: {
              // As with tag 18, values are copied first and the inner tags up to this tag's end
              // are consumed, the last text node replacing the value. Byte attribute 0 equal to 1
              // picks kind 5 over 4, and an entry is added only for a start tag.
              byte[] name = attrs[0];
              byte[] value = attrs[1];
              byte[] title = attrs[4];
              byte kindFlag = byteAttrs[0];
              if (name == null) {
                name = title;
              }
              byte inner;
              do {
                inner = readTag(this.input, attrs, intAttrs, byteAttrs, flagAttrs, null);
                if (inner == 0) {
                  value = AppUtils.readByteArray(this.input);
                }
              } while (inner != -28);
              int kind = 4;
              if (kindFlag == 1) {
                kind = 5;
              }
              if (isStart) {
                this.renderer.addLabelEntry(name, value, form, kind, title);
              }
              break;
            }
            case 34: {
              // Attribute 0, when present, sets the title.
              byte[] title = attrs[0];
              if (isStart && title != null) {
                String text = AppUtils.decodeUtf(title);
                this.renderer.setTitle(text);
              }
              break;
            }
            case 36:
              // Applies to start and end tags alike; an end tag carries no attributes, so it
              // passes zeros.
              this.renderer.setPageColors(intAttrs[0], intAttrs[1]);
              break;
            case 38:
              // A start sets the link colour from integer 0; an end inside an open anchor is put
              // off until the anchor closes.
              if (isStart) {
                this.renderer.setLinkColor(intAttrs[0]);
                break;
              }
              if (anchorNode != -1) {
                pendingBlockEnd = true;
                break;
              }
              this.renderer.resetLinkColor();
              break;
            case 40:
              if (isStart) {
                // A start pushes renderer state with integer 0, and an end pops it.
                this.renderer.pushState(intAttrs[0], true);
                break;
              }
              this.renderer.popState(true);
              break;
            case 44:
              if (isStart) {
                // Byte attribute 1 equal to 1 gives style 1; array attribute 1, when present,
                // names the face.
                int style = byteAttrs[1] == 1 ? 1 : 0;
                String face = null;
                if (attrs[1] != null) {
                  face = AppUtils.decodeUtf(attrs[1]);
                }
                this.renderer.openItem(face, style);
                break;
              }
              this.renderer.endItem();
              break;
            case 50:
              // The tag is followed by a string that is read and dropped so the stream stays
              // aligned.
              this.input.readUTF();
              break;
            default:
              break;
          }
        } else {
          switch (tag) {
            case 1:
              // Closes the current block for both start and end tags.
              this.renderer.closeBlock();
              break;
            case 3:
              if (isStart) {
                // A start creates a deck entry whose index becomes the form for later controls; an
                // end clears the form and closes the block only outside a group.
                form = this.renderer.addDeckEntry(attrs[0], attrs[1], attrs[2], byteAttrs[0], this.page.sourceFlag);
                break;
              }
              if (groupId == -1) {
                form = -1;
              }
              if (groupId == -1) {
                this.renderer.closeBlock();
              }
              break;
            case 5:
              // Starts a new line indented by two no-break spaces per enclosing list on the stack,
              // up to four levels; with two outer lists stacked the item gets four spaces.
              if (isStart) {
                this.renderer.tryBreakLine();
                this.renderer.resetIndent();
                StringBuffer indent = new StringBuffer(2);
                if (listStack != null) {
                  for (int level = 0; level < listStack.size() && level < 4; level++) {
                    indent.append('\u00a0').append('\u00a0');
                  }
                }
                this.renderer.addText(indent.toString());
              }
              break;
            case 7:
            case 9:
              if (isStart) {
                // Starting a list inside another pushes the outer type; tag 9 starts type 1 and
                // tag 7 type 0. An end restores the pushed type, or -1 when nothing was pushed,
                // and drops the stack once it is empty.
                if (listType >= 0) {
                  if (listStack == null) {
                    listStack = new Stack();
                  }
                  listStack.push(new Integer(listType));
                }
                if (tag == 9) {
                  listType = 1;
                } else {
                  listType = 0;
                }
                break;
              }
              if (listStack != null) {
                try {
                  listType = (Integer) listStack.pop();
                } catch (Exception e) {
                }
                if (listStack.empty()) {
                  listStack = null;
                }
                break;
              }
              listType = -1;
              break;
            case 19:
              if (isStart) {
                byte[] name = attrs[0];
                byte[] value = attrs[1];
                try {
                  // Name and value attributes go to applyOption as strings; failures are ignored.
                  applyOption(AppUtils.decodeUtf(name), AppUtils.decodeUtf(value));
                } catch (Exception e) {
                }
              }
              break;
            case 23:
              this.renderer.closeBlock();
              break;
            case 27:
              if (isStart) {
                this.renderer.addSeparator();
              }
              break;
            case 41:
              if (isStart) {
                // A group start takes the index of a new empty entry as the group id used by
                // links, inputs and selects until the group ends.
                groupId = this.renderer.addEmptyEntry();
                break;
              }
              groupId = -1;
              break;
            case 51:
              // Same string skipping as tag 50.
              this.input.readUTF();
              break;
            default:
              break;
          }
        }

        if (tag == -1) {
          break;
        }
      }
    } catch (Exception e) {
    } finally {
      if (buf != null) {
        try {
          buf.close();
        } catch (Exception e2) {
        }
      }
      // Drains whatever is left of the limited block, however parsing ended (card end, read error
      // or low memory), so the underlying source sits exactly at its end before reading goes back
      // to the raw source.
      if (limitedSource != null) {
        try {
          int remaining = limitedSource.limit - limitedSource.position;
          if (remaining > 0) {
            limitedSource.discard(remaining);
          }
        } catch (Exception e2) {
        }
        // The plain stream replaces the limited one only when this call installed it.
        this.input = null;
        this.input = new DataInputStream(this.iBs);
      }
    }
  }

  /**
   * Reads one tag byte and its attributes into the caller's arrays, which are cleared first so
   * nothing carries over from the previous tag. A byte of 4 returns 4 with no attributes, a byte
   * of 64 returns 4 with an attribute list, and negative bytes, the end tags, return as read.
   */
  private static byte readTag(DataInputStream stream, byte[][] byteArrays, int[] ints, byte[] bytes,
      boolean[] flagValues, int[] extra) throws IOException {
    for (int index = 0; index < byteArrays.length; ++index) {
      byteArrays[index] = null;
    }
    for (int index = 0; index < ints.length; ++index) {
      ints[index] = 0;
    }
    for (int index = 0; index < bytes.length; ++index) {
      bytes[index] = 0;
    }
    for (int index = 0; index < flagValues.length; ++index) {
      flagValues[index] = false;
    }

    byte tag = stream.readByte();
    // tags from 60 upward carry an attribute list terminated by -1
    if (tag >= 60) {
      tag -= 60;
      byte attr;
      while ((attr = stream.readByte()) != -1) {
        // Codes from 80 carry a byte array for slot code minus 80, from 60 an int, from 40 a flag
        // with no value, and from 20 a byte; code 82 fills array slot 2. Slots beyond the arrays
        // are read and dropped so the stream stays aligned.
        if (attr >= 80) {
          byte slot = ((byte) (attr - 80));
          byte[] value = AppUtils.readByteArray(stream);
          if (slot >= 0 && slot < 5) {
            byteArrays[slot] = value;
          }
          continue;
        }

        if (attr >= 60) {
          byte slot = ((byte) (attr - 60));
          int value = stream.readInt();
          if (slot >= 0 && slot < 4) {
            ints[slot] = value;
          }
          continue;
        }

        if (attr >= 40) {
          byte slot = ((byte) (attr - 40));
          if (slot >= 0 && slot < 4) {
            flagValues[slot] = true;
          }
          continue;
        }

        if (attr >= 20) {
          byte slot = ((byte) (attr - 20));
          byte value = stream.readByte();
          if (slot >= 0 && slot < 2) {
            bytes[slot] = value;
          }
          continue;
        }

        // Codes below 20, negative ones other than -1 included, carry an int count and that many
        // ints, all skipped.
        int skipCount = stream.readInt();
        if (skipCount < 0) {
          throw new IOException();
        }
        for (int index = 0; index < skipCount; ++index) {
          stream.readInt();
        }
      }
    }
    return tag;
  }

  /**
   * Handles one name and value option from the page; the name is compared lower-cased and the
   * value as given. Unknown names are ignored, and any exception, including one from a null name
   * or value, is swallowed.
   */
  public final void applyOption(String name, String value) {
    try {
      String key = name.toLowerCase();
      // Each sleep_and_jump value is appended to the page's jump targets in arrival order.
      if ("sleep_and_jump".equals(key)) {
        BrowserContext page = this.page;
        if (page.jumpTargets == null) {
          page.jumpTargets = new Vector();
        }
        page.jumpTargets.addElement(value);
        return;
      }
      else if ("show_site_bar".equals(key)) {
        this.page.displayFlags |= 4;
        // The page is marked and handed to the host; -1 means nothing was replaced and the rest is
        // skipped, and with option mask 2 the view is left alone.
        int pageIndex = this.host.replacePage(value, -1, this.page);
        if (pageIndex == -1) {
          return;
        }

        this.page.scrollOffset = 0;
        if (AppUtils.hasBits(this.flags, 2)) {
          return;
        }
        BrowserContext startPage = this.host.createStartPage();
        // The start page replaces this page in the view when it is listed there (inserting it as
        // well would list it twice), and is shown otherwise.
        int position = this.view.indexOf(this.page);
        if (position != -1) {
          this.view.setItemAt(position, startPage);
          return;
        }
        else {
          this.view.showItem(startPage);
          return;
        }
      }
      else if ("show_model".equals(key)) {
        this.renderer.addSpecialItem(value, this.host);
        return;
      }
      else if ("dwurl".equals(key)) {
        // The dw options only fill slots; dwcookie is the one that acts, so the other dw options
        // and download_type must arrive before it to take part.
        if (this.downloadFields == null) {
          this.downloadFields = new String[5];
        }
        this.downloadFields[0] = value;
        return;
      }
      else if (key.equals("dwreferer")) {
        if (this.downloadFields == null) {
          this.downloadFields = new String[5];
        }
        this.downloadFields[1] = value;
        return;
      }
      else if (key.equals("dwfilename")) {
        if (this.downloadFields == null) {
          this.downloadFields = new String[5];
        }
        this.downloadFields[3] = value;
        return;
      }
      else if (key.equals("dwcookie")) {
        if (this.downloadFields == null) {
          this.downloadFields = new String[5];
        }
        this.downloadFields[2] = value;
        // Stores the cookie and marker, then hands all five slots to the host with the action byte
        // taken from downloadMode.
        this.downloadFields[4] = "down:ser";
        if (this.downloadMode == 0) {
          this.host.handleAction(this.view, this.downloadFields, (byte) 0);
          return;
        }
        if (this.downloadMode == 1) {
          this.host.handleAction(this.view, this.downloadFields, (byte) 1);
          return;
        }
        this.host.handleAction(this.view, this.downloadFields, (byte) 2);
        return;
      }
      else if (key.equals("download_prompt")) {
        // Each known prompt word adds mode text with its own bit: prompt 1, install 2, open 4,
        // save 8, transform 16.
        if (value.equals("prompt")) {
          this.renderer.addModeText(1);
          return;
        }
        else if (value.equals("install")) {
          this.renderer.addModeText(2);
          return;
        }
        else if (value.equals("open")) {
          this.renderer.addModeText(4);
          return;
        }
        else if (value.equals("save")) {
          this.renderer.addModeText(8);
          return;
        }
        else if (value.equals("transform")) {
          this.renderer.addModeText(0x10);
          return;
        }
        else {
          return;
        }
      }
      else if (key.equals("set_para")) {
        // The whole value, prefix included, is kept in a static field shared by every
        // DownloadThread.
        if (value.startsWith("upload_href")) {
          DownloadThread.uploadHref = value;
        }
        return;
      }
      else if (key.toLowerCase().equals("favorec")) {
        BookmarkScreen.queueCatalog(value);
        return;
      }
      else if (key.equals("pt")) {
        // For favoinfo two link lines are added, each a link entry followed by its text and a
        // block close.
        if (value.toLowerCase().equals("favoinfo") && (this.renderer != null)) {
          byte[] tagBytes = AppUtils.getUtf8Bytes("ext:upload_favo");
          int link = this.renderer.addLinkEntry(-1, false, false, (byte) 0, tagBytes);
          this.renderer.addText(WebClient.miscTexts[61], link);
          this.renderer.closeBlock();

          byte[] bsdBytes = AppUtils.getUtf8Bytes("u:bsd");
          int bsdLink = this.renderer.addLinkEntry(-1, false, false, (byte) 0, bsdBytes);
          this.renderer.addText(WebClient.miscTexts[62], bsdLink);
          this.renderer.closeBlock();
        }
        return;
      }
      else if ("download_type".equals(key)) {
        // The first known value sets mode 0 and download_by_external_browser sets mode 1; any
        // other value keeps the previous mode.
        if ("download_by_ucweb".equals(value)) {
          this.downloadMode = 0;
          return;
        }
        if ("download_by_external_browser".equals(value)) {
          this.downloadMode = 1;
        }
        return;
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Flushes the page with the given loaded state; does nothing once the renderer is released.
   */
  private void setLoading(boolean loaded) {
    if (this.renderer != null) {
      this.renderer.flushPage(loaded);
    }
  }
}
