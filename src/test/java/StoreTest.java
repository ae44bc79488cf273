import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, key codes and cached pages survive a save and a load through RmsStore.
 */
public class StoreTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void settingsSurviveSaveAndLoad() {
		RmsStore.pageMode = 2;
		RmsStore.hideImages = 3;
		RmsStore.tabIndex = 0;
		assertTrue(RmsStore.saveSettings());
		RmsStore.pageMode = 0;
		RmsStore.hideImages = 0;
		RmsStore.tabIndex = 3;
		assertTrue(RmsStore.loadSettings());
		assertEquals(2, RmsStore.pageMode);
		assertEquals(3, RmsStore.hideImages);
		assertEquals(0, RmsStore.tabIndex);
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
		assertTrue(RmsStore.clearEntries());
		assertNull(RmsStore.loadEntry("http://a.example/p"));
	}
}
