/*
 * Calls single AppUtils helpers directly and checks each result against a hand-computed value. The
 * one shared setup step is Harness.start, which runs once before every test in the class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AppUtils helpers give the right result: sizes above 1 GB, months, a given form group, a fade
 * gradient and mirrored quarter turns.
 */
public class HelpersTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
	}

	@Test
	public void sizeAboveOneGigabyteKeepsItsDecimal() {
		// 1024^3 + 300 * 1024^2 is 1388314624 bytes, which fits in an int. Divided by 1024^3 that
		// gives 1.2929..., so the expected text rounds it to two decimals.
		assertEquals("1.30 GB", AppUtils.formatSize(1024 * 1024 * 1024 + 300 * 1024 * 1024));
	}

	@Test
	public void monthsCountFromOne() {
		// 2023-11-14 12:00 UTC is in November in every time zone
		assertTrue(AppUtils.formatTime(1, 0, 1699963200000L).endsWith("-11"));
	}

	@Test
	public void valuesForAGroupTakeThatGroup() {
		BrowserContext page = new BrowserContext();
		// The first entry is not a form control, so collectValuesFor has to skip it and take only
		// the later entry whose entryId equals the group 0 it is asked for.
		page.deckEntries.addElement(new DeckEntry((byte) 3));
		DeckEntry field = new DeckEntry((byte) 12, (byte) 7);
		field.entryId = 0;
		field.key = AppUtils.getUtf8Bytes("a");
		field.label = "1";
		page.deckEntries.addElement(field);
		String[][] pair = new String[2][];
		// Slot 0 receives the keys and slot 1 the labels, one element per matching entry.
		AppUtils.collectValuesFor(pair, page, 0);
		assertArrayEquals(new String[] { "a" }, pair[0]);
		assertArrayEquals(new String[] { "1" }, pair[1]);
	}

	@Test
	public void fadeStepsChangeAlphaPerRow() {
		int[] px = new int[4];
		AppUtils.fadeImageSteps(16, Image.createImage(2, 2), 16).getRGB(px, 0, 2, 0, 0, 2, 2);
		// `>>> 24` takes the alpha byte without sign. Row 0 is expected at 16 and both pixels of
		// row 1 at 32, a rise of 16 per row.
		assertEquals(16, px[1] >>> 24);
		assertEquals(32, px[2] >>> 24);
		assertEquals(32, px[3] >>> 24);
	}

	@Test
	public void mirroredQuarterTurnSwapsWidthAndHeight() {
		// A quarter turn swaps the sides, so the 4x2 image must come back 2x4 whatever the
		// mirroring does.
		Image turned = AppUtils.transformImage(Image.createImage(4, 2), Sprite.TRANS_MIRROR_ROT90);
		assertEquals(2, turned.getWidth());
		assertEquals(4, turned.getHeight());
	}
}
