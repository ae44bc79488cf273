/*
 * Checks stored data and the page-model helpers. RmsStore settings and cached entries are saved,
 * overwritten or cleared, then loaded back. A persisted bookmark list is checked through
 * BookmarkScreen's export. PageBuilder items are read back as form parameters and $(name)
 * substitutions by AppUtils, and WmlLoader.decodeValues is tested on a hand-built byte record. The
 * cache tests clear the entries they wrote, so later tests start with an empty cache.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, bookmarks and cached pages survive a save and a load through RmsStore, and the page
 * model holds what PageBuilder writes.
 */
public class StoreTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void settingsSurviveSaveAndLoad() {
		RmsStore.fontSize = 2;
		RmsStore.themeIndex = 3;
		RmsStore.imageQuality = 0;
		assertTrue(RmsStore.saveSettings());
		// Each field gets a different value before loading, so the asserts can only pass if
		// loadSettings read the stored values back.
		RmsStore.fontSize = 0;
		RmsStore.themeIndex = 0;
		RmsStore.imageQuality = 3;
		assertTrue(RmsStore.loadSettings());
		assertEquals(2, RmsStore.fontSize);
		assertEquals(3, RmsStore.themeIndex);
		assertEquals(0, RmsStore.imageQuality);
	}

	@Test
	public void cachedPageSurvivesSaveAndLoad() {
		StoredEntry e = new StoredEntry();
		e.key = "http://a.example/p";
		e.title = "Page";
		e.data = new byte[] { 1, 2, 3 };
		assertTrue(RmsStore.saveEntry(e));
		StoredEntry back = RmsStore.loadEntry("http://a.example/p");
		assertEquals("Page", back.title);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) back.data);
		// clearEntries removes the cached entries, so the same key then loads as null.
		assertTrue(RmsStore.clearEntries());
		assertNull(RmsStore.loadEntry("http://a.example/p"));
	}

	@Test
	public void cachedPageThatGrowsToTwoChunksLoadsWhole() {
		StoredEntry e = new StoredEntry();
		e.key = "http://a.example/big";
		e.title = "Big";
		// The big entry is first saved at one byte with another entry stored after it, and then
		// re-saved at 15000 bytes. The test name says it now spans two chunks, and the 7 in its
		// last byte shows the whole tail was read back.
		e.data = new byte[] { 1 };
		assertTrue(RmsStore.saveEntry(e));
		StoredEntry other = new StoredEntry();
		other.key = "http://a.example/small";
		other.title = "Small";
		other.data = new byte[] { 2 };
		assertTrue(RmsStore.saveEntry(other));
		byte[] big = new byte[15000];
		big[14999] = 7;
		e.data = big;
		assertTrue(RmsStore.saveEntry(e));
		assertArrayEquals(big, (byte[]) RmsStore.loadEntry("http://a.example/big").data);
		assertTrue(RmsStore.clearEntries());
	}

	@Test
	public void manyCachedPagesEachLoadTheirOwn() {
		StoredEntry e = new StoredEntry();
		// One object is reused with a new key and title on each pass, so every title loaded
		// afterwards shows that saveEntry kept the values current at save time.
		e.data = new byte[0];
		for (int i = 0; i < 140; i++) {
			e.key = "http://a.example/" + i;
			e.title = "P" + i;
			assertTrue(RmsStore.saveEntry(e));
		}
		for (int i = 0; i < 140; i++)
			assertEquals("P" + i, RmsStore.loadEntry("http://a.example/" + i).title);
		assertTrue(RmsStore.clearEntries());
	}

	@Test
	public void bookmarksSurviveSaveAndLoad() {
		Vector entries = new Vector();
		MenuItem folder = new MenuItem();
		folder.id = 1;
		// The folder (flags 5, id 1) and the bookmark (flags 4, parentId 1) are linked by id. The
		// export must end with the folder line, then the bookmark with its folder's title and URL,
		// closed by a backtick.
		folder.flags = 5;
		folder.title = "News";
		folder.value = "";
		MenuItem mark = new MenuItem();
		mark.id = 2;
		mark.parentId = 1;
		mark.flags = 4;
		mark.title = "Daily";
		mark.value = "http://d.example/";
		entries.addElement(folder);
		entries.addElement(mark);
		BookmarkScreen.persistEntries(entries, 3);
		String exported = BookmarkScreen.exportBookmarks();
		assertTrue(exported, exported.endsWith("News||`Daily|News|http://d.example/`"));
	}

	@Test
	public void pageModelHoldsTextLinkAndInput() {
		BrowserContext page = new BrowserContext();
		PageBuilder b = PageBuilder.create(page);
		b.initPageSize(512, 4);
		b.beginForm();
		b.addText("Hello");
		int link = b.addLinkEntry(-1, -1, false, false, (byte) 0, AppUtils.getUtf8Bytes("http://x.example/"));
		b.addText("go", link);
		b.addInput(AppUtils.getUtf8Bytes("q"), AppUtils.getUtf8Bytes("abc"), AppUtils.getUtf8Bytes("q"), 1, -1, 20, 0, -1,
				-1, false, false, false);
		b.endForm();
		// Three items come out: text, linked text and input, with types 0, 4 and 12. The first
		// link entry gets index 0.
		assertEquals(3, page.itemTotal);
		assertEquals(0, page.itemTypes[0]);
		assertEquals(4, page.itemTypes[1]);
		assertEquals(12, page.itemTypes[2]);
		assertEquals(0, link);
		// buildParamTable maps the input's name q to its current value "abc".
		Hashtable params = AppUtils.buildParamTable(page);
		assertEquals("abc", params.get("q"));
	}

	@Test
	public void variablesAreSubstitutedWithTheirTail() {
		BrowserContext page = new BrowserContext();
		PageBuilder b = PageBuilder.create(page);
		b.initPageSize(512, 4);
		b.addInput(AppUtils.getUtf8Bytes("q"), AppUtils.getUtf8Bytes("abc"), AppUtils.getUtf8Bytes("q"), 1, -1, 20, 0, -1,
				-1, false, false, false);
		// Only the second pair holds patterns. $(q) becomes the input's value with the "&x=1" tail
		// kept, and the :e form also yields "abc" inside the brackets.
		String[][] pair = { { "a", "b" }, { "$(q)&x=1", "<$(q:e)>" } };
		AppUtils.substituteValues(pair, page);
		assertEquals("abc&x=1", pair[1][0]);
		assertEquals("<abc>", pair[1][1]);
	}

	@Test
	public void decodeValuesReadsTheRequestedIds() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// Record layout fed to decodeValues: short 10000, a count of 3 and three zero ints. Then
		// come id/value pairs: 3000 with a UTF string, 2000 with an int, and 4000 with a
		// length-prefixed byte array.
		out.writeShort(10000);
		out.writeShort(3);
		for (int i = 0; i < 3; i++)
			out.writeInt(0);
		out.writeShort(3000);
		out.writeUTF("n\u00e4me");
		out.writeShort(2000);
		out.writeInt(7);
		out.writeShort(4000);
		out.writeInt(2);
		out.write(new byte[] { 1, 2 });
		// Results follow the order of the requested ids, not the order of the records, and 1500,
		// which has no record, gives null.
		Object[] v = WmlLoader.decodeValues(bytes.toByteArray(), 0, new int[] { 4000, 3000, 2000, 1500 });
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) v[0]);
		assertEquals("n\u00e4me", v[1]);
		assertEquals(new Integer(7), v[2]);
		assertNull(v[3]);
	}
}
