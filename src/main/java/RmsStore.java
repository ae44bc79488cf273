/*
 * Persists the static settings fields and opaque byte blobs in four MIDP record stores. Each save
 * packs its value into bytes, opens the named store, finds the existing records for a key with
 * findRecordIds, and overwrites, extends or trims them in writeChunks. Each load finds the same
 * records and joins their payloads in readChunks. Every record starts with a four-byte header (key
 * type: 0 for a byte id, 1 for a string name; chunk count; chunk index; the byte id or the name
 * length), followed by the name bytes for type 1 and then the payload. Each call opens and closes
 * its store, and most methods lock on the class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStore {

	/**
	 * Store 0 holds the byte-keyed records (settings, key codes, names, cookie, expiry), store 1
	 * bookmarks, store 2 the entries written by saveEntry, and store 3 history and downloads.
	 */
	public static final String[] storeNames =
		{
			"A", "B", "C", "D"
	};
	/**
	 * Byte ids placed in header byte 3 of type-0 records in store 0; indexes 0, 1, 2, 4 and 5
	 * select settings, key codes, names, cookie and expiry.
	 */
	private static final byte[] storeKeys =
		{
			(byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i'
	};
	/**
	 * Names used as keys of type-1 records for bookmarks, history and downloads.
	 */
	private static final String[] typeNames = { "bookmark", "history", "download", "cd" };
	/**
	 * The fields from here through reservedQ are packed one byte each into the 23-byte settings
	 * record, with booleans stored as 1 or 0.
	 */
	public static byte fontSize = 0;
	public static byte imageQuality = 3;
	public static byte zoomLevel = 0;
	public static byte fontIndex = 4;
	public static byte encoding = 0;
	public static byte layout = 1;
	public static byte version = 1;
	public static boolean autoLoad = true;
	public static boolean blockPopups = false;
	public static byte themeIndex = 0x00;
	public static byte hideScripts = 0x00;
	public static byte cookieMode = 0;
	/**
	 * Stays -1 until resetDefaults sets it to the last index of LevelTable.levels or loadSettings
	 * reads it.
	 */
	public static byte historyLevel = (byte) -1;
	public static byte sortOrder = 0;
	public static byte startPage = 1;
	public static boolean showToolbar = true;
	public static boolean showStatus = true;
	public static boolean fullScreen = true;
	public static boolean noCache = false;
	public static byte scrollMode = 0;
	public static byte reservedO = 1;
	public static byte refreshMode = 0;
	/**
	 * Shows an origin's error page with its links kept; not stored.
	 */
	public static boolean showErrors = false;
	public static byte reservedQ = 0;
	/**
	 * lastSync and cacheDuration are kept in the 16-byte expiry record rather than in settings;
	 * the default duration is 86,400,000 ms, which is one day.
	 */
	public static long lastSync = 0;
	public static long cacheDuration = 1000 * 60 * 60 * 24;

	/**
	 * Not synchronized itself, but saveRecords and packSettings both take the class lock.
	 */
	public final static boolean saveSettings() {
		return saveRecords(storeNames[0], headerForId(storeKeys[0]), packSettings());
	}

	public final static synchronized boolean saveKeyCodes(byte[] a) {
		return saveRecords(storeNames[0], headerForId(storeKeys[1]), a);
	}

	public final static synchronized boolean saveNames() {
		return saveRecords(storeNames[0], headerForId(storeKeys[2]), packNames());
	}

	public final static synchronized boolean saveExpiry() {
		return saveRecords(storeNames[0], headerForId(storeKeys[5]), packExpiry());
	}

	/**
	 * Only the settings record is rewritten; the cleared Account fields stay in storage until
	 * saveNames runs.
	 */
	public final static synchronized void resetAndSave() {
		resetDefaults();
		saveSettings();
	}

	public final static synchronized boolean saveBookmarks(byte[] a) {
		return saveRecords(storeNames[1], headerForString(typeNames[0]), a);
	}

	public final static synchronized boolean saveHistory(byte[] a) {
		return saveRecords(storeNames[3], headerForString(typeNames[1]), a);
	}

	public final static synchronized boolean saveDownloads(byte[] a) {
		return saveRecords(storeNames[3], headerForString(typeNames[2]), a);
	}

	public final static synchronized boolean saveCookie(byte[] a) {
		return saveRecords(storeNames[0], headerForId(storeKeys[4]), a);
	}

	/**
	 * Serializes the UTF title, an int payload length, then the payload bytes. The payload is
	 * written empty when data is not a byte array or dataType is 1. Returns false for a null
	 * entry, when serialization fails (rec stays null), or for an empty key, since headerForString
	 * then returns null.
	 */
	public final synchronized static boolean saveEntry(StoredEntry e) {
		if (e == null) {
			return false;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] rec = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(e.title);

			byte[] d = null;

			if (e.data != null && e.data instanceof byte[] && e.dataType != 1) {
				d = (byte[]) e.data;
			} else {
				d = new byte[0];
			}

			dos.writeInt(d.length);
			dos.write(d, 0, d.length);
			rec = baos.toByteArray();

		} catch (Exception ex) {

		} finally {
			try {
				baos.close();
			} catch (IOException ioe) {

			}
			try {
				dos.close();
			} catch (IOException ioe) {

			}
		}

		return saveRecords(storeNames[2], headerForString(e.key), rec);
	}

	/**
	 * Restores the field defaults and clears the Account credentials without writing anything;
	 * callers persist the result with saveSettings.
	 */
	private synchronized static void resetDefaults() {
		Account.userName = Account.password = Account.tempPath = Account.tempName = "";
		fontSize =
			zoomLevel =
				cookieMode =
					encoding = 0;
		imageQuality = 3;
		fontIndex = 4;
		layout = 1;
		autoLoad = true;
		blockPopups = false;
		sortOrder = 0;
		themeIndex = hideScripts = 0x00;
		showToolbar = showStatus = fullScreen = true;
		noCache = false;
		startPage = 1;
		scrollMode = 0;
		reservedO = 1;
		historyLevel = (byte) (LevelTable.levels.length - 1);
		reservedQ = 0;
		refreshMode = 0;
		version = 1;
		AppUtils.configureFlags();
	}

	/**
	 * Returns false only when no settings record exists. A shorter record stops the assignments at
	 * the first missing index, keeps the fields already set, and still returns true.
	 */
	public final static synchronized boolean loadSettings() {

		try {
			byte[] in = null;

			if ((in = loadRecords(storeNames[0], storeKeys[0], null)) == null) {
				return false;
			}

			// The index order must match packSettings byte for byte.
			fontSize = in[0];
			imageQuality = in[1];
			zoomLevel = in[2];
			fontIndex = in[3];
			encoding = in[4];
			layout = in[5];
			autoLoad = (in[6] == 1);
			blockPopups = (in[7] == 1);
			themeIndex = in[8];
			hideScripts = in[9];
			cookieMode = in[10];
			historyLevel = in[11];
			sortOrder = in[12];
			startPage = in[13];
			showToolbar = (in[14] == 1);
			showStatus = (in[15] == 1);
			fullScreen = (in[16] == 1);
			noCache = (in[17] == 1);
			scrollMode = in[18];
			reservedO = in[19];
			refreshMode = in[20];
			reservedQ = in[21];
			version = in[22];

		} catch (Exception e) {

		}

		return true;
	}

	public final static synchronized byte[] loadKeyCodes() {
		return loadRecords(storeNames[0], storeKeys[1], null);
	}

	/**
	 * Reads the layout written by packNames: a length byte and that many user-name bytes, then the
	 * same for the password. Example: {2,'a','b',0} sets userName to "ab", moves p to 3, and
	 * leaves password unchanged because its length is 0.
	 */
	public final static synchronized boolean loadNames() {

		byte[] in = null;

		if ((in = loadRecords(storeNames[0], storeKeys[2], null)) == null) {
			return false;
		}

		int p = 0;

		if (in[p] == 0) {
			p++;
		} else {
			Account.userName = new String(in, p + 1, in[p]);
			// p is 0 here, so this skips the length byte plus the name bytes.
			p = in[p] + 1;
		}

		if (in[p] != 0) {
			Account.password = new String(in, p + 1, in[p]);
		}

		return true;
	}

	public final static synchronized boolean loadExpiry() {

		byte[] in = null;

		if ((in = loadRecords(storeNames[0], storeKeys[5], null)) == null) {
			return false;
		}

		// The offsets match packExpiry: lastSync at 0, cacheDuration at 8.
		lastSync = AppUtils.readLong(in, 0);
		cacheDuration = AppUtils.readLong(in, 8);

		return true;
	}

	public final static synchronized byte[] loadBookmarks() {
		return loadRecords(storeNames[1], (byte) -1, typeNames[0]);
	}

	public final static synchronized byte[] loadHistory() {
		return loadRecords(storeNames[3], (byte) -1, typeNames[1]);
	}

	public final static synchronized byte[] loadDownloads() {
		return loadRecords(storeNames[3], (byte) -1, typeNames[2]);
	}

	public final static synchronized byte[] loadCookie() {
		return loadRecords(storeNames[0], storeKeys[4], null);
	}

	/**
	 * Reverses the layout written by saveEntry. The key is set before parsing, and a parse failure
	 * still returns the entry with whatever fields were read up to that point.
	 */
	public final synchronized static StoredEntry loadEntry(String key) {

		if (key == null) {
			return null;
		}

		byte[] rec = null;

		if ((rec = loadRecords(storeNames[2], (byte) -1, key)) == null) {
			return null;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);

		StoredEntry e = new StoredEntry();

		try {
			e.key = key;
			e.title = dis.readUTF();
			byte[] d = new byte[dis.readInt()];
			dis.read(d);
			e.data = d;
		} catch (Exception ex) {

		} finally {

			try {
				bais.close();
			} catch (IOException ioe) {

			}
			try {
				dis.close();
			} catch (Exception ioe) {

			}

		}

		return e;
	}

	/**
	 * Puts each stored entry into t under its key. Returns false when t is null or store 2 has no
	 * named records.
	 */
	public final synchronized static boolean loadAllEntries(Hashtable t) {

		if (t == null) {
			return false;
		}

		String[] keys = null;

		if ((keys = listKeys(storeNames[2])) == null) {
			return false;
		}

		StoredEntry e = null;

		for (int i = 0, count = keys.length; i < count; i++) {
			if ((e = loadEntry(keys[i])) != null) {
				t.put(keys[i], e);
			}
		}

		return true;
	}

	public final static synchronized boolean clearEntries() {
		return deleteStore(storeNames[2]);
	}

	/**
	 * Opens the store, creating it if needed. On any error other than not-found, it deletes the
	 * store once and retries, so the store's records are discarded. A second failure or a
	 * not-found error returns null.
	 */
	private final synchronized static RecordStore openStore(String name) {
		boolean del = false;
		RecordStore store = null;
		while (true) {
			try {
				store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);
			} catch (RecordStoreNotFoundException e) {
			} catch (Exception e) {
				if (del == false) {
					del = true;
					try {
						closeStore(null);
					}

					catch (Exception ex) {
					}

					try {
						RecordStore.deleteRecordStore(name);
					} catch (Exception ex) {
					}

					continue;
				}
			}

			return store;

		}
	}

	private final synchronized static void closeStore(RecordStore store) {
		if (store == null) {
			return;
		}

		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes every record through an enumeration, closes the store, then deletes the store
	 * itself; the return value reflects only the final deleteRecordStore call.
	 */
	private final static synchronized boolean deleteStore(String name) {
		if (name == null) {
			return false;
		}

		RecordStore store = null;

		try {
			if ((store = openStore(name)) != null) {
				RecordEnumeration enumerate;
				if ((enumerate = store.enumerateRecords(null, null, false)) != null) {
					for (int i = 0, num = enumerate.numRecords(); i < num; i++) {
						store.deleteRecord(enumerate.nextRecordId());
					}
				}
			}
		}

		catch (Exception e) {
		} finally {
			closeStore(store);
		}

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns 0 when free space is not more than dataLen plus a 3 KB margin, 1 when it is, and 2
	 * when the store is not open. Example: 5,000 bytes free with dataLen 2,000 tests 5,000 <=
	 * 5,072, which gives 0.
	 */
	private final synchronized static int checkSpace(RecordStore store, int dataLen) {

		int result = 0;

		try {
			final int available = store.getSizeAvailable();
			result = available <= dataLen + (1024 * 3) ? 0 : 1;
		} catch (RecordStoreNotOpenException rnoe) {
			return 2;
		}

		return result;
	}

	/**
	 * Returns 0 when the store cannot be opened or queried.
	 */
	public final synchronized static int availableSize(String name) {

		int free = 0;

		RecordStore store = openStore(name);

		try {
			if (store != null) {
				free = store.getSizeAvailable();
			}
		} catch (Exception e) {
			return free;
		} finally {
			closeStore(store);

		}

		return free;
	}

	private final synchronized static byte[] readRecord(RecordStore store, int id) throws RecordStoreException { // recId
		return store.getRecord(id);
	}

	private final synchronized static void addRecord(RecordStore store, byte[] recordData) throws RecordStoreException {
		store.addRecord(recordData, 0, recordData.length);
	}

	private final synchronized static void writeRecord(RecordStore store, byte[] recordData, int id) throws RecordStoreException {
		store.setRecord(id, recordData, 0, recordData.length);
	}

	private final synchronized static void removeRecord(RecordStore store, int id) throws RecordStoreException {
		store.deleteRecord(id);
	}

	/**
	 * Header byte 0 decides whether findRecordIds matches by byte id or by name, and the other key
	 * stays -1 or null. headerForId and headerForString return null for an invalid key, which
	 * makes this return false.
	 */
	private final synchronized static boolean saveRecords(String storeName, byte[] header, byte[] data) {

		if (AppUtils.isEmpty(storeName) || header == null || data == null) {
			return false;
		}

		RecordStore store = openStore(storeName);

		if (store == null) {
			return false;
		}

		byte id = -1;
		String name = null;

		if (readType(header) == 0) {
			id = readId(header);
		} else if (header[0] == 1) {
			name = readString(header);
		}

		final int[] found = findRecordIds(id, name, store);

		// The result is false if space is short or any record operation throws; the store is
		// closed in both cases.
		boolean result = writeChunks(found, header, data, store);

		closeStore(store);

		return result;
	}

	/**
	 * Exactly one of id and name should select the record: pass -1 with a name, or a byte id
	 * with an empty name.
	 */
	private final synchronized static byte[] loadRecords(String storeName, byte id, String name) {

		if (AppUtils.isEmpty(storeName) || (id != -1 && AppUtils.notEmpty(name))) {
			return null;
		}

		RecordStore store = openStore(storeName);

		if (store == null) {
			return null;
		}

		byte[] result = null;

		int[] found = null;

		if ((found = findRecordIds(id, name, store)) == null) {
			closeStore(store);
			return null;
		}

		result = readChunks(found, store);

		closeStore(store);
		return result;
	}

	/**
	 * Strips each record's header and joins the payloads in the order of ids. The header length
	 * comes from the first record (4, plus the name length for type 1) and is applied to every
	 * record, since all chunks of one key share the same header size. If a read fails, the
	 * payloads read before it are still returned.
	 */
	private final synchronized static byte[] readChunks(int[] ids, RecordStore store) {

		if (ids == null || store == null) {
			return null;
		}

		int pos = 4;
		byte[] first = null;
		try {
			first = readRecord(store, ids[0]);

			if (readType(first) == 1) {
				pos += first[3];
			}

		} catch (Exception e) {
			return null;
		}

		int dataLen = 0;
		byte[][] data = new byte[ids.length][];

		try {
			for (int i = 0; i < ids.length; i++) {

				final byte[] temp = readRecord(store, ids[i]);

				data[i] = new byte[temp.length - pos];
				dataLen += data[i].length;
				System.arraycopy(temp, pos, data[i], 0, data[i].length);
			}
		} catch (Exception e) {

		}

		byte[] result = new byte[dataLen];
		int mark = 0;

		// Stops at the first null slot, which is left wherever a read failed.
		for (int i = 0; i < data.length && data[i] != null; i++) {
			System.arraycopy(data[i], 0, result, mark, data[i].length);
			mark += data[i].length;
		}

		return result;
	}

	/**
	 * Collects the distinct names of type-1 records; each chunk repeats its name, so the Hashtable
	 * keeps one copy. The result follows Hashtable enumeration order and is null when there are no
	 * names or the store cannot be opened.
	 */
	private final synchronized static String[] listKeys(String storeName) {

		if (storeName == null) {
			return null;
		}

		RecordStore store = openStore(storeName);

		if (store == null) {
			return null;
		}

		String[] result = null;

		byte[] rec = null;

		Hashtable t = new Hashtable();

		try {
			RecordEnumeration enumerate;
			if ((enumerate = store.enumerateRecords(null, null, false)) == null) {
				return null;
			}

			for (int i = 0, num = enumerate.numRecords(); i < num; i++) {

				rec = store.getRecord(enumerate.nextRecordId());

				if (readType(rec) != 0) {
					if (readType(rec) == 1) {
						String name = readString(rec);
						if (!t.containsKey(name)) {
							t.put(name, name);
						}
					}
				}

			}

			if (!t.isEmpty()) {
				result = new String[t.size()];
				int j = 0;
				for (Enumeration e = t.elements(); e.hasMoreElements(); j++) {

					result[j] = (String) e.nextElement();
				}
			}
		}

		catch (Exception e) {
		}

		closeStore(store);

		return result;
	}

	/**
	 * Returns the record ids of every chunk that matches a byte id or a name, ordered by chunk
	 * index, or null when none match. Chunk indexes are kept as single bytes, so more than 128
	 * chunks do not fit.
	 */
	private final synchronized static int[] findRecordIds(byte id, String name, RecordStore store) {
		if (store == null || (id != -1 && AppUtils.notEmpty(name))) {
			return null;
		}

		byte[] rec = null;
		int[] result = null;

		Vector v = new Vector();

		try {
			RecordEnumeration enumerate;
			if ((enumerate = store.enumerateRecords(null, null, false)) == null) {
				return null;
			}

			for (int i = 0, num = enumerate.numRecords(); i < num; i++) {

				final int recordId = enumerate.nextRecordId();

				boolean found = false;

				rec = store.getRecord(recordId);

				// A record is matched only by the kind of key the caller supplied; records of the
				// other kind are skipped by the continue below.
				if (readType(rec) == 0 && id != -1) {
					if (readId(rec) == id) {
						found = true;
					}
				} else if (readType(rec) == 1 && AppUtils.notEmpty(name)) {
					if (name.equals(readString(rec))) {
						found = true;
					}
				} else {
					continue;
				}

				if (found) {
					// Pairs the record id with header byte 2, the chunk index, which the sort
					// below uses.
					v.addElement(new int[]
						{ recordId, rec == null ? 0 : rec[2] });
				}

				// Stops once as many matches have been collected as the chunk count stored in the
				// matching record, so later records are not scanned after a full set is found.
				if (found && v.size() >= readCount(rec)) {
					break;
				}
			}
		}

		catch (Exception e) {
		}

		if (v.size() == 0) {
			return null;
		}

		int[][] ids = new int[v.size()][];

		for (int i = 0; i < ids.length; i++) {
			ids[i] = (int[]) v.elementAt(i);
		}

		// Sorts into descending chunk index, and the reversed copy below gives ascending order.
		// Example: indexes 2,0,1 sort to 2,1,0 and come out as the ids for chunks 0, 1 and 2.
		for (int i = 0; i < ids.length - 1; i++) {
			for (int j = i + 1; j < ids.length; j++) {
				if (ids[i][1] < ids[j][1]) {
					int tempId = ids[i][0];
					ids[i][0] = ids[j][0];
					ids[j][0] = tempId;

					int tempOrder = ids[i][1];
					ids[i][1] = ids[j][1];
					ids[j][1] = tempOrder;
				}
			}
		}

		result = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = ids[ids.length - 1 - i][0];
		}

		return result;
	}

	/**
	 * Splits data into 10,240-byte chunks and writes each behind the shared header, setting byte 1
	 * to the chunk count and byte 2 to the chunk index. Records in found are overwritten in order,
	 * then extra chunks are added or leftover old records deleted. Example: three found records
	 * and two chunks overwrite found[0] and found[1] and delete found[2].
	 */
	private final synchronized static boolean writeChunks(int[] found, byte[] header, byte[] data, RecordStore store) {

		if (header == null || data == null || store == null) {
			return false;
		}

		boolean ok = false;

		// Header cost is estimated as ten header copies added to the payload length.
		if (checkSpace(store, (data.length + (10 * header.length))) == 0) {
			return false;
		}

		byte[][] chunks = AppUtils.splitBytes(data, 10240);

		try {

			// The header array is changed in place; each call to headerForId or headerForString
			// builds a new one.
			header[1] = (byte) chunks.length;

			int size = 0;

			if (found == null) {
				for (; size < chunks.length; size++) {
					header[2] = (byte) size;
					addRecord(store, AppUtils.concatBytes(header, chunks[size]));
				}
			} else {

				for (; size < found.length && size < chunks.length; size++) {
					header[2] = (byte) size;
					writeRecord(store, AppUtils.concatBytes(header, chunks[size]), found[size]);
				}

				if (found.length != chunks.length) {

					if (size >= found.length) {
						for (; size < chunks.length; size++) {
							header[2] = (byte) size;
							addRecord(store, AppUtils.concatBytes(header, chunks[size]));
						}
					} else {
						for (; size < found.length; size++) {
							removeRecord(store, found[size]);
						}
					}
				}
			}
			ok = true;
		} catch (Exception e) {

		}

		return ok;
	}

	/**
	 * Builds type 0, one chunk, index 0, then the id. An id of -1 yields null because -1 means "no
	 * id" in the lookups.
	 */
	private final synchronized static byte[] headerForId(byte id) {
		byte[] result = null;

		if (id == (byte) -1) {
			return null;
		}

		result = new byte[4];
		result[0] = 0;
		result[1] = 1;
		result[2] = 0;
		result[3] = id;

		return result;
	}

	/**
	 * Builds type 1, one chunk, index 0, the name length, then the name bytes from offset 4;
	 * writeChunks later overwrites the count and the index.
	 */
	private final synchronized static byte[] headerForString(String name) {

		if (AppUtils.isEmpty(name)) {
			return null;
		}

		byte[] result = new byte[4 + name.length()];
		result[0] = 1;
		result[1] = 1;
		result[2] = 0;
		result[3] = (byte) name.length();

		System.arraycopy(name.getBytes(), 0, result, 4, name.length());

		return result;
	}

	/**
	 * The byte positions here must match loadSettings.
	 */
	private final static synchronized byte[] packSettings() {
		byte[] a = new byte[23];
		a[0] = fontSize;
		a[1] = imageQuality;
		a[2] = zoomLevel;
		a[3] = fontIndex;
		a[4] = encoding;
		a[5] = layout;
		a[6] = (autoLoad ? (byte) 1 : (byte) 0);
		a[7] = (blockPopups ? (byte) 1 : (byte) 0);
		a[8] = themeIndex;
		a[9] = hideScripts;
		a[10] = cookieMode;
		a[11] = historyLevel;
		a[12] = sortOrder;
		a[13] = startPage;
		a[14] = showToolbar ? (byte) 1 : 0;
		a[15] = showStatus ? (byte) 1 : 0;
		a[16] = fullScreen ? (byte) 1 : 0;
		a[17] = noCache ? (byte) 1 : 0;
		a[18] = scrollMode;
		a[19] = reservedO;
		a[20] = refreshMode;
		a[21] = reservedQ;
		a[22] = version;

		return a;
	}

	/**
	 * Layout: the user-name length byte and bytes, then the password length byte and bytes; an
	 * empty value is a single 0 byte. Each length is kept in one signed byte.
	 */
	private final static synchronized byte[] packNames() {

		byte[] un = null;
		byte[] pw = null;
		if (AppUtils.notEmpty(Account.userName)) {
			un = Account.userName.getBytes();
		}

		if (AppUtils.notEmpty(Account.password)) {
			pw = Account.password.getBytes();
		}

		byte[] a = new byte[(un == null ? 1 : (1 + un.length)) + (pw == null ? 1 : (1 + pw.length))];
		int pos = 0;

		if (un == null) {
			pos++;
		} else {
			a[pos] = (byte) un.length;
			System.arraycopy(un, 0, a, pos + 1, un.length);
			pos += (1 + un.length);
		}
		if (pw != null) {
			a[pos] = (byte) pw.length;
			System.arraycopy(pw, 0, a, pos + 1, pw.length);
		}
		return a;
	}

	/**
	 * Two eight-byte longs: lastSync at offset 0 and cacheDuration at offset 8.
	 */
	private final static synchronized byte[] packExpiry() {
		byte[] a = new byte[16];
		AppUtils.writeLong(a, 0, lastSync);
		AppUtils.writeLong(a, 8, cacheDuration);

		return a;
	}

	// RMS Helper fncs
	private final static String readString(byte[] a) {
		// Returns null for a type-0 record; otherwise decodes a[3] bytes starting just after the
		// four-byte header.
		if (a == null || a[0] == 0) {
			return null;
		}

		return new String(a, 4, a[3]);
	}

	/**
	 * Returns -1 for type-1 records, otherwise the byte id held in header byte 3.
	 */
	private final static byte readId(byte[] a) {
		if (a == null || a[0] == 1) {
			return (byte) -1;
		}

		return a[3];
	}

	/**
	 * Header byte 1: the number of chunks the key's data was split into.
	 */
	private final synchronized static byte readCount(byte[] a) {
		if (a == null) {
			return 0;
		}

		return a[1];
	}

	private final static byte readType(byte[] a) {
		if (a == null) {
			return (byte) -1;
		}

		return a[0];
	}

	/**
	 * Counts raw records, so an entry split into several chunks counts more than once; returns -1
	 * when the store cannot be opened or counted.
	 */
	private final static int countRecords(String s) {
		try {
			RecordStore rs;
			int count = (rs = openStore(s)).getNumRecords();
			closeStore(rs);
			return count;
		} catch (Exception e) {
			return -1;
		}

	}

	/**
	 * Counts the records in store 2, where saveEntry writes.
	 */
	public final static int countCachedPages() {
		return countRecords(storeNames[2]);
	}

}
