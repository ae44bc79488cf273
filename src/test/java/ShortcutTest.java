/*
 * Drives the shortcut editor (SymbolTable) through the home Screen and checks
 * SymbolTable.lookupKey against the key table, both in memory and after reload. press opens the
 * editor with a screen action, moves the selection down to the Refresh row and presses a key on
 * it. The Screen, the Display and the key table are static and shared, so each test leaves its
 * changes behind. saved waits until a save has finished, and the AfterClass hook sends HELP to put
 * the defaults back for the test classes that follow.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** My Shortcuts (SymbolTable) opened from the Screen: swap, save, reload, cancel, restore, keys run. */
public class ShortcutTest {

	static Screen screen;
	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		screen = Harness.startHome();
		display = WebClient.instance.display;
	}

	/** Opens My Shortcuts, selects the Refresh row (10) and presses the key on it. */
	static SymbolTable press(int key) throws Exception {
		// Keeps the current displayable so the wait below ends only when a new SymbolTable is
		// shown, not one left over from an earlier call.
		Object before = display.getCurrent();
		screen.sendAction((byte) 38);
		Harness.waitFor(() -> display.getCurrent() instanceof SymbolTable && display.getCurrent() != before, 5000);
		SymbolTable t = (SymbolTable) display.getCurrent();
		// Ten DOWN presses from the top row reach row 10, so a row added or removed above Refresh
		// would move the target.
		for (int i = 0; i < 10; i++)
			t.keyPressed(t.getKeyCode(Canvas.DOWN));
		t.keyPressed(key);
		return t;
	}

	static void saved() throws Exception {
		// Waits for the alert whose text is shortcutMessages[3], then for the screen to be current
		// again, so a caller's reload only runs after the save has finished.
		Harness.waitFor(() -> display.getCurrent() instanceof Alert
				&& WebClient.shortcutMessages[3].equals(((Alert) display.getCurrent()).getString()), 5000);
		Harness.waitFor(() -> display.getCurrent() == screen, 5000);
	}

	static void command(SymbolTable t, int type) {
		// The label is empty and the priority is 1; only the command type tells commandAction what
		// to do.
		t.commandAction(new Command("", type, 1), t);
	}

	@AfterClass
	public static void restore() throws Exception {
		// A fresh SymbolTable on the shared display gets HELP (Restore Default), so later test
		// classes start from the default keys.
		SymbolTable t = new SymbolTable(display, screen);
		command(t, Command.HELP);
	}

	@Test
	public void swapSaveReloadCancelAndRestore() throws Exception {
		SymbolTable t = press('7'); // Refresh takes Back's '7', Back gets '*'
		assertEquals(42, SymbolTable.lookupKey('7', false));
		// OK saves the swap; the reload that follows reads the stored table back, so the asserts
		// check what was stored and not only memory.
		command(t, Command.OK);
		saved();
		SymbolTable.reload();
		assertEquals(42, SymbolTable.lookupKey('7', false));
		assertEquals(55, SymbolTable.lookupKey('*', false));
		assertEquals("7", new String(SymbolTable.getCharsForAction((short) 14)));

		t = press('*'); // swapped back, not saved
		assertEquals(55, SymbolTable.lookupKey('7', false));
		// CANCEL drops the unsaved swap made by pressing '*', and the lookup returns to the value
		// saved earlier.
		command(t, Command.CANCEL);
		Harness.waitFor(() -> display.getCurrent() == screen, 5000);
		assertEquals(42, SymbolTable.lookupKey('7', false));

		t = press('#');
		// '#' begins a two-key shortcut that '0' completes, which is why the second key is looked
		// up with true.
		t.keyPressed('0'); // Refresh takes "#0", Enter New URL gets '7'
		assertEquals(42, SymbolTable.lookupKey('0', true));
		assertEquals(-1001, SymbolTable.lookupKey('7', false));
		command(t, Command.HELP); // Restore Default, saved
		SymbolTable.reload();
		assertEquals(42, SymbolTable.lookupKey('*', false));
		assertEquals(55, SymbolTable.lookupKey('7', false));
		command(t, Command.CANCEL);
	}

	@Test
	public void aSwappedKeyRunsItsActionOnTheScreen() throws Exception {
		Harness.serve("/r.wml", "text/vnd.wap.wml", "<wml><card title=\"R\"><p>r</p></card></wml>");
		String url = Harness.server() + "/r.wml";
		screen.openUrl(url, null, 0);
		Harness.waitFor(() -> "R".equals(screen.getListWindow().getPage().title), 10000);
		// Puts Refresh on '7' and saves while the served page is open, so pressing '7' on the
		// screen must fetch that page again.
		command(press('7'), Command.OK);
		saved();
		// n is the request count before the key press, so nextRequest only sees requests made
		// after it.
		int n = Harness.requests.size();
		screen.keyPressed('7');
		assertTrue(Harness.nextRequest(n).startsWith("GET /r.wml"));
	}
}
