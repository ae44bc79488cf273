import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keeps the visited-pages history (Screen.history, MenuItem title and value, oldest first) in
 * RMS.
 */
public final class HistoryStore {

	/** Loads the saved history, keeping at most the newest LevelTable.levels[level] entries. */
	public static void restore(int level) {
		byte[] data = RmsStore.loadHistory();
		if (data == null)
			return;
		// The history is cleared only once saved data exists; with nothing in RMS the current
		// history stays.
		Screen.history.removeAllElements();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				MenuItem rec = new MenuItem();
				rec.title = in.readUTF();
				rec.value = in.readUTF();
				Screen.history.addElement(rec);
			}
		}
		catch (Exception e) {
		}
		// A read that fails partway keeps the records read so far, and they are still trimmed.
		trim(level);
	}

	/** Drops the oldest entries past LevelTable.levels[level] (the largest level when out of range). */
	public static void trim(int level) {
		// A level outside the table takes the last entry, e.g. level 7 or -1 gives 50 entries.
		int max = LevelTable.levels[level < 0 || level >= LevelTable.levels.length ? LevelTable.levels.length - 1 : level];
		while (Screen.history.size() > max)
			Screen.history.removeElementAt(0);
	}

	/**
	 * Writes a count and then title/value UTF pairs, the layout restore reads; false when writing
	 * fails or RmsStore rejects the bytes.
	 */
	public static boolean save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			int count = Screen.history.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				MenuItem rec = (MenuItem) Screen.history.elementAt(i);
				// A null title or value is written as "", so restore reads it back as an empty
				// string, not null.
				out.writeUTF(rec.title == null ? "" : rec.title);
				out.writeUTF(rec.value == null ? "" : rec.value);
			}
		}
		catch (Exception e) {
			return false;
		}
		return RmsStore.saveHistory(bytes.toByteArray());
	}
}
