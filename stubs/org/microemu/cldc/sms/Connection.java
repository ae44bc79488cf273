/*
 * Stand-in for the phone's SMS sending: MicroEmulator's Connector opens "sms://<number>" through
 * this class (it looks protocols up as org.microemu.cldc.<protocol>.Connection). Sending appends
 * one line, "<number><TAB><text>", to the outbox file named by the system property "sms.outbox"
 * (default: webclient-sms-outbox.txt in the temporary directory), so a run can read what was sent.
 * An empty or non-numeric number is refused, as a phone would.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		number = name.substring(name.indexOf("://") + 3);
		if (!number.matches("\\+?[0-9]+"))
			throw new IOException("not a phone number: " + name);
		return this;
	}

	/**
	 * The type is ignored and a text message is always returned, whereas WMA gives a binary
	 * message for its binary type.
	 */
	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}
		};
	}

	public void send(Message message) throws IOException {
		String text = ((TextMessage) message).getPayloadText();
		String outbox = System.getProperty("sms.outbox",
				System.getProperty("java.io.tmpdir") + "/webclient-sms-outbox.txt");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
			out.write(number + "\t" + (text == null ? "" : text.replace('\n', ' ')) + "\n");
		}
	}

	public void close() {
	}
}
