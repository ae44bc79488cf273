/*
 * Exercises the Send SMS form opened by screen action 37. send checks the form's title, label and
 * prefilled message, types a number and fires OK on the home screen with the form as source. The
 * tests then wait for the result alert and compare the file named by the sms.outbox property.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Send SMS ("Tell a Friend") from the menu action through AppUtils.sendSms to the outbox stand-in. */
public class SmsTest {

	static File outbox;

	@BeforeClass
	public static void start() throws Exception {
		Harness.startHome();
		// The temp file is set as sms.outbox before any test sends, so each sent message can be
		// read back from it.
		outbox = File.createTempFile("outbox", ".txt");
		outbox.deleteOnExit();
		System.setProperty("sms.outbox", outbox.getPath());
	}

	/** Opens the form, enters the number and presses Send; returns the message it held. */
	static String send(String number) throws Exception {
		Display d = WebClient.instance.display;
		WebClient.homeScreen.sendAction((byte) 37);
		Harness.waitFor(() -> d.getCurrent() instanceof Form, 5000);
		Form f = (Form) d.getCurrent();
		// Title, number label and message prefix are checked before editing, so a wrong form fails
		// here rather than at the outbox check.
		assertEquals(WebClient.miscTexts[26], f.getTitle());
		assertEquals(WebClient.miscTexts[23], f.get(0).getLabel());
		String text = ((TextField) f.get(1)).getString();
		assertTrue(text.startsWith(WebClient.miscTexts[27]));
		((TextField) f.get(0)).setString(number);
		// The command carries miscTexts[25] as its label and type OK, and is passed to
		// commandAction as a Send press would be.
		WebClient.homeScreen.commandAction(new Command(WebClient.miscTexts[25], Command.OK, 1), f);
		return text;
	}

	static void waitForAlert(String text) throws Exception {
		Display d = WebClient.instance.display;
		Harness.waitFor(() -> d.getCurrent() instanceof Alert && text.equals(((Alert) d.getCurrent()).getString()), 5000);
	}

	@Test
	public void sendingPutsNumberAndMessageInTheOutbox() throws Exception {
		String text = send("5551234");
		waitForAlert("Message Sent");
		// Each sent message is stored as the number, a tab, the message text and a newline, read
		// back as UTF-8.
		assertEquals("5551234\t" + text + "\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
	}

	@Test
	public void anEmptyNumberFails() throws Exception {
		// Keeps the file size from before the send so the test can show that an empty number
		// writes nothing.
		long size = outbox.length();
		send("");
		// An empty number must bring up the miscTexts[50] alert instead of "Message Sent".
		waitForAlert(WebClient.miscTexts[50]);
		assertEquals(size, outbox.length());
	}
}
