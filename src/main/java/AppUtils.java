/*
 * Provides static helpers for a MIDP client: big-endian byte packing, lenient and strict UTF-8
 * decoding, stream reading, string splitting and joining, font measuring and wrapping, image
 * rotation and alpha fades, and size and time formatting. At startup initEnvironment first loads
 * settings through RmsStore, then probes system properties and optional classes to fill
 * deviceType, largeScreenFlag and several AppState fields. On a first start it calls
 * configureFlags, which turns those probe results into RmsStore defaults, so detection has to come
 * before it. The form methods walk BrowserContext.deckEntries and write parallel key and value
 * arrays into a String[2][] out-parameter, with collectFieldValues resolving $ variables through
 * substituteVariables and lookupValue.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class AppUtils {
	/**
	 * Set by initFonts from the stored font size setting; smallFont is always the small size.
	 */
	public static Font textFont = null;
	public static Font smallFont = null;
	/**
	 * Written by detectMemoryLevel as 6, 8, 12 or 24, depending on the heap size the runtime
	 * reports.
	 */
	private static int memoryLevel = 0;
	public static String statusText = null;
	public static String pageTitle = null;

	public static long startTime = 0;
	public static String baseUrl = null;

	/**
	 * The array reference is final, but its rows and elements stay writable by any caller.
	 */
	public static final int[][] themeColors = {
			{ 3026997, 2961204, 14672871, 15725815, 5595244, 2303016, 12699857, 12699857,
					11592447, 16316671, 3239627, 16777215, 4286945, 15263976, 10329501, 409493, 6920681, 4292321, 16316671,
					4292321, 3437518, 9673128, 16316671, 7906258, 2305081, 394759, 526346, 3816513, 3619391, 3092532, 3289911,
					4145478, 1513500, 5084723, 4430883, 3053832, 3252745, 4632352, 2829618, 2697775, 6250335, 723984, 12566206,
					0, 16316671, 2829619, 7962249, 0, 1602765, 1513500, 3827371, 2842794, 545961, 810161, 2584245, 1513500,
					11975103, 11908792, 12040119, 12171705, 10658466, 1513500, 7171698, 15663080, 9286629, 2828585, 4672599,
					16777215, 2698551, 2698551, 2303535, 16777215, 16777215, 2698551, 12237498, 10658466, 16316671, 3500473,
					9147030, 16777215, 2437965, 0, 789775, 1052947, 1316120, 1579293, 1842722, 2105895, 2171945, 2500911,
					4342338, 4210752, 3947580, 3553081, 3290166, 2434860, 2698032, 3093048, 3487807, 3487807, 2500396, 2303017,
					2040101, 1842722, 1645343, 1513500, 1381914, 1974052, 1842465, 1645086, 1513242, 1315862, 1118739, 987153,
					0, 3026489, 1842723, 10725562, 7895160, 10197915, 11513775, 12105912, 12829635, 13553358, 13553358, 0,
					2648509, 677803, 1138864, 16777215, 6712191, 6712191, 16777215 },
			{ 16746392, 16680598, 16640492, 16774390, 15360115, 15553386, 16777215, 16777215, 15740284, 16316671,
					15740266, 16777215, 4286945, 15263976, 10329501, 3489363, 14807549, 13035002, 16316671, 12574968, 11917554,
					15308721, 16316671, 10990531, 16078966, 15810906, 15811677, 15890827, 15888259, 15950969, 16149632,
					16553637, 13912414, 7785814, 7064902, 5165087, 5494052, 9628274, 16614292, 16547472, 6250335, 723984,
					12566206, 0, 16316671, 16544389, 15314872, 0, 1602765, 13912414, 11325162, 11457005, 11589104, 12312054,
					12508661, 13912414, 15527148, 15198183, 14671839, 14211288, 14935011, 13912414, 16571098, 14809050, 3960219,
					10504277, 16348841, 16777215, 9644601, 15623801, 14439784, 16777215, 16777215, 9644601, 15132390, 14013909,
					16316671, 15161449, 10526880, 16777215, 15745884, 0, 15877985, 15944549, 15945577, 16012399, 16079220,
					16146042, 16213891, 16347020, 16362423, 16293547, 16292263, 16292263, 16292263, 16354202, 16421537,
					16488871, 16556205, 16556205, 16348552, 16215682, 16083068, 15950198, 15817585, 15684972, 15618408,
					16610696, 16610439, 16346240, 16082297, 15949171, 15751022, 15618922, 15360115, 16610696, 15487336,
					16777215, 12763842, 15132390, 16053492, 16185078, 16448250, 16645115, 16777215, 13590383, 11063018,
					10208225, 9024725, 3960219, 14367055, 14367055, 16777215 },
			{ 5283289, 4954581, 16054778, 16777215, 7578568, 7240608, 16777215, 16777215, 13096184, 16316671, 1667303,
					16777215, 4286945, 15263976, 10329501, 7814156, 13099256, 12245239, 16316671, 10865650, 10208749, 9420777,
					16316671, 12830418, 5673966, 546198, 546198, 5679084, 5087462, 3707614, 4036837, 5875432, 806793, 7654796,
					5885782, 4248611, 4185118, 6412617, 4559825, 4296911, 6250335, 723984, 12566206, 0, 16316671, 1337777,
					9941445, 0, 1602765, 806793, 5281014, 4688371, 3436268, 3565288, 4421375, 806793, 14281464, 14215413,
					13426156, 12046823, 12243944, 806793, 16777215, 16777215, 16777215, 3101826, 4954581, 16777215, 1000301,
					7445439, 8695764, 16777215, 16777215, 1000301, 12237498, 10658466, 16316671, 4096992, 9147030, 16777215,
					552644, 0, 546198, 546198, 546198, 546456, 678300, 876452, 1008553, 1009068, 5083332, 5083332, 5083332,
					4361414, 4164552, 3507911, 3639754, 3771084, 3902927, 4034513, 3771082, 3244740, 2653119, 2127033, 1600948,
					943278, 614570, 5283289, 4888789, 4165325, 2981825, 2324411, 1271984, 811692, 4752561, 8369115, 614570,
					16777215, 11974326, 13553358, 15198183, 15527148, 15856113, 16316664, 16645629, 3296610, 9222887, 6332117,
					5412302, 16777215, 7445439, 8695764, 16777215 },
			{ 1776414, 1710878, 1645344, 2105896, 0, 1254976, 4869461, 4869461, 3425633, 1577008, 3891868, 4491491,
					2508917, 723984, 1908260, 3878229, 2309218, 2177889, 723984, 1717853, 1455195, 5856360, 1577008, 2237741,
					530736, 855312, 855569, 2500649, 2303270, 1908255, 2039841, 3158839, 1250328, 4552754, 3765029, 2582799,
					2781457, 3900961, 1645085, 1645084, 2764339, 723984, 2829876, 4147541, 723984, 1057854, 2172460, 4147541,
					2508917, 1250328, 1586785, 1389146, 535121, 470354, 1063779, 1250328, 5724252, 5329493, 4802892, 4934479,
					5724510, 1250328, 7171698, 9355899, 4749481, 11711154, 723984, 5729158, 4147541, 3487808, 3487808, 6975348,
					5729158, 4147541, 2500910, 2171688, 723984, 2310246, 4147541, 4147541, 4147541, 16777215, 921361, 987154,
					987411, 1053204, 1184534, 1184791, 1250584, 1316377, 2171688, 2303017, 2171431, 2039845, 1842465, 1776672,
					1710879, 1645086, 1645086, 1644828, 1579292, 1513499, 1447706, 1381914, 1316121, 1316121, 1250328, 1974051,
					1776672, 1579035, 1447449, 1315862, 1184532, 987153, 0, 3026489, 1250328, 4869461, 329224, 592397, 723984,
					723984, 723984, 723984, 723984, 4147541, 863829, 402757, 403528, 4749481, 1979732, 1979732, 5729158 } };
	/**
	 * Stays -1 unless initEnvironment matches the platform string, a vendor class or a property;
	 * configureFlags reads it to choose default settings.
	 */
	public static int deviceType = -1;
	/**
	 * Only the type 3 branch of initEnvironment sets it, to 1; configureFlags only tests whether
	 * it equals 1.
	 */
	private static int largeScreenFlag = -1;

	/**
	 * isNextLink needs a char from the first group somewhere in the label, followed directly by
	 * one char from each later group; '>' is in both groups, so ">>" passes.
	 */
	private static char[][] nextMarkers = {
			{ '\u4e0b', '\u540e', '>' },
			{ '\u4e00', '\u9875', '\u7ae0', '\u6761', '\u8282', '>' } };
	/**
	 * indexOfNextLabel returns the position of an exact match, so reordering these entries changes
	 * its results.
	 */
	private static String[] nextPageLabels = { "下页", "[下页]", "下一页", "[下一页]",
			"下页|", ">>下页", ">>下页|", "下一张", "[下一张]", "[->>]", ">>", "[>>]",
			">", "[>]", "下章", "[下章]", "下一章", "[下一章]", "下节", "[下节]" };

	/**
	 * Example: clearBits(0x36, 0x20) gives 0x16.
	 */
	public static final int clearBits(int flags, int bits) {
		return flags & ~bits;
	}

	public static final int setBits(int flags, int bits) {
		return flags | bits;
	}

	/**
	 * True only when every bit of bits is set in flags. hasBits(0x30, 0x10) is true, hasBits(0x30,
	 * 0x18) is false, and bits of 0 always gives false.
	 */
	public static final boolean hasBits(int flags, int bits) {
		if (bits == 0) {
			return false;
		}
		// OR-ing bits in leaves flags unchanged only if all of those bits were already set.
		if (flags == (flags | bits)) {
			return true;
		}
		return false;
	}

	/**
	 * Two null arrays compare as not equal; arrays of different lengths are unequal without any
	 * element check.
	 */
	public static final boolean equalBytes(byte[] a, byte[] b) {
		boolean same = true;
		if (a != null && b != null && a.length == b.length) {
			int i = 0;
			// The comparison and the index step share the loop condition, so the body is empty and
			// same keeps the result of the last comparison made.
			while (i < a.length && (same = a[i] == b[i++])) {
			}
		} else {
			same = false;
		}
		return same;
	}

	/**
	 * When one side is null, the other array itself is returned rather than a copy, so writes to
	 * the result can reach the caller's array.
	 */
	public static final byte[] concatBytes(byte[] a, byte[] b) {
		if (a == null && b == null) {
			return null;
		} else if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		}

		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Copies from source starting at from into dst, filling all of dst.
	 */
	public static final void copyFrom(byte[] source, int from, byte[] dst) {
		// Throws when source holds fewer than from + dst.length bytes.
		System.arraycopy(source, from, dst, 0, dst.length);
	}

	/**
	 * Reads exactly size bytes, or, with a negative size, up to limit bytes or the end of the
	 * stream.
	 */
	public static final byte[] readBytes(DataInputStream in, int size, int limit)
			throws IOException {
		// A size of 0 gives an empty array; readFully throws EOFException if the stream ends
		// before size bytes.
		if (size >= 0) {
			byte[] data = new byte[size];
			in.readFully(data);
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// A negative limit reads to end of stream; a limit of 0 returns an empty array without
		// reading.
		while ((limit < 0 || out.size() < limit) && (b = in.read()) != -1)
			out.write(b);
		return out.toByteArray();
	}

	/**
	 * Fills the array with -1.
	 */
	public static final void resetArray(short[] array) {
		// The null test in the loop condition makes a null array a no-op.
		for (int i = 0; array != null && i < array.length; i++)
			array[i] = -1;
	}

	/**
	 * Big-endian unsigned 16-bit read in the range 0 to 65535; bytes 0x01 0x02 give 258.
	 */
	public static final int readShort(byte[] data, int offset) {
		int ch1 = data[offset] & 0xff;
		int ch2 = data[offset + 1] & 0xff;
		return (ch1 << 8) + ch2;
	}

	/**
	 * High byte first. Reading the value back with readShort gives it as unsigned, so -1 is
	 * written as 0xFF 0xFF and read as 65535.
	 */
	public static final void writeShort(byte[] buffer, int offset, short val) {
		buffer[offset] = (byte) (val >> 8);
		buffer[offset + 1] = (byte) (val);
	}

	public static final void writeLong(byte[] buffer, int offset, long val) {
		buffer[offset] = (byte) (val >>> 56);
		buffer[offset + 1] = (byte) (val >>> 48);
		buffer[offset + 2] = (byte) (val >>> 40);
		buffer[offset + 3] = (byte) (val >>> 32);
		buffer[offset + 4] = (byte) (val >>> 24);
		buffer[offset + 5] = (byte) (val >>> 16);
		buffer[offset + 6] = (byte) (val >>> 8);
		buffer[offset + 7] = (byte) (val);
	}

	/**
	 * Each byte is masked before the shift so sign extension cannot spill into higher bytes.
	 */
	public static final long readLong(byte[] buffer, int offset) {
		long ch1 = (buffer[offset] & 0xff);
		long ch2 = (buffer[offset + 1] & 0xff);
		long ch3 = (buffer[offset + 2] & 0xff);
		long ch4 = (buffer[offset + 3] & 0xff);
		long ch5 = (buffer[offset + 4] & 0xff);
		long ch6 = (buffer[offset + 5] & 0xff);
		long ch7 = (buffer[offset + 6] & 0xff);
		long ch8 = (buffer[offset + 7] & 0xff);

		// The shifted parts never overlap, so adding them gives the same result as OR-ing them.
		return (ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32)
				+ (ch5 << 24) + (ch6 << 16) + (ch7 << 8) + ch8;
	}

	/**
	 * The first byte uses >>> and the others >>, which gives the same bytes because the cast keeps
	 * only the low 8 bits.
	 */
	public static final void writeInt(byte[] buffer, int offset, int val) {
		buffer[offset] = (byte) (val >>> 24);
		buffer[offset + 1] = (byte) (val >> 16);
		buffer[offset + 2] = (byte) (val >> 8);
		buffer[offset + 3] = (byte) (val);
	}

	public static final int readInt(byte[] buffer, int offset) {
		int ch1 = buffer[offset] & 0xff;
		int ch2 = buffer[offset + 1] & 0xff;
		int ch3 = buffer[offset + 2] & 0xff;
		int ch4 = buffer[offset + 3] & 0xff;

		// ch1 << 24 can set the sign bit, so bytes 0xFF 0 0 0 give -16777216, the value writeInt
		// stored.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
	}

	/**
	 * Lenient decoder: appends chars to buf and returns how many it appended, stopping quietly at
	 * the first malformed or truncated sequence. Only one-, two- and three-byte forms are decoded.
	 * A null buf returns 0 without reading anything.
	 */
	public static final int decodeUtf8(byte[] utfbuf, int offset, int len,
			StringBuffer buf, int forcelen) {
		if (buf == null) {
			return 0;
		}

		int i = offset;
		int c = 0;
		int charcnt = 0;
		int limit = offset + len;

		// stops at the first malformed or truncated sequence
		while (i < limit) {
			c = ((int) utfbuf[i]) & 0xff;

			// The high nibble picks the form: 0 to 7 is a single byte, 12 and 13 start two bytes,
			// 14 starts three bytes; any other nibble ends decoding.
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				i++;
				buf.append((char) c);
				charcnt++;
				break;
			case 12:
			case 13: {
				// reads two more bytes
				i = i + 2;
				// i now points just past the sequence, so a value beyond limit means the sequence
				// is cut off.
				if (i > limit) {
					return charcnt;
				}

				// The byte is sign-extended here, but the 0xC0 and 0x3F masks drop the extra bits.
				int char2 = utfbuf[i - 1];

				if ((char2 & 0xC0) != 0x80) {
					return charcnt;
				}
				// each bytes 6 last bits are saved
				int value = ((c & 0x1F) << 6) | (char2 & 0x3F);
				// Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				buf.append((char) value);
				charcnt++;
				break;
			}
			case 14: {
				// reads three more bytes
				i = i + 3;
				if (i > limit) {
					return charcnt;
				}
				int char2 = utfbuf[i - 2];
				int char3 = utfbuf[i - 1];

				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
					return charcnt;
				}
				// each bytes 6 last bits are saved
				int value = ((c & 0x0F) << 12) | ((char2 & 0x3F) << 6)
						| ((char3 & 0x3F));
				// Example: 0xE4 0xB8 0x80 gives (0x4 << 12) | (0x38 << 6) | 0x00 = 0x4E00.
				buf.append((char) value);
				charcnt++;
				break;
			}
			// Lead bytes with nibble 8 to 11 or 15 are not decoded.
			default:
				return charcnt;
			}
		}

		return charcnt;
	}

	/**
	 * Reads a two-byte big-endian byte count and decodes that many bytes after it. Returns the
	 * string and the number of bytes consumed as an Integer, so a count of 5 yields 7. A malformed
	 * sequence shortens the string but not the consumed count.
	 */
	public static final Object[] readUtfString(byte[] data, int offset) {
		int len = readShort(data, offset);
		offset += 2;

		StringBuffer buf = new StringBuffer(len);
		decodeUtf8(data, offset, len, buf, 0);

		return new Object[] { buf.toString(), new Integer(len + 2) };
	}

	public static final boolean isEmpty(String value) {
		return (value == null || value.length() == 0);
	}

	public static final boolean notEmpty(String value) {
		return !isEmpty(value);
	}

	public static final String nullToEmpty(String value) {
		if (value == null) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * getChars copies, so later changes to buf do not affect the returned array.
	 */
	public static final char[] toChars(StringBuffer buf) {
		char[] ch = new char[buf.length()];
		buf.getChars(0, buf.length(), ch, 0);
		return ch;
	}

	/**
	 * Shows a two-second info alert titled with WebClient.miscTexts[32]. When forwardTo is null the
	 * current screen is returned to after the alert. A null display or message does nothing.
	 */
	public static void showAlert(Display display, String message,
			Displayable forwardTo, int type) {
		if (display != null && message != null) {
			AlertType alertType;
			alertType = AlertType.INFO;

			Alert alert;
			alert = new Alert(WebClient.miscTexts[32], message, null, alertType);

			if (forwardTo == null) {
				forwardTo = display.getCurrent();
			}
			alert.setTimeout(2000);
			// getCurrent returns null before any screen has been shown, so the alert is then shown
			// alone.
			if (forwardTo != null) {
				display.setCurrent(alert, forwardTo);
			} else {
				display.setCurrent(alert);
			}
		}
	}

	/**
	 * Adds bits to AppState.platformFlags from the lowercased microedition.platform property and
	 * never clears any. A missing property leaves the flags as they were, and any exception is
	 * ignored.
	 */
	public static final void detectPlatform() {
		try {
			String propPlatform = getSystemProperty("microedition.platform");
			if (propPlatform == null) {
				return;
			}

			String platform = propPlatform.toLowerCase();

			// 0x10 is set for every platform string that contains neither vendor name tested here;
			// the p910 branch also sets it.
			if (platform.indexOf("sonyericsson") == -1) {
				if (platform.indexOf("nokia") == -1) {
					AppState.platformFlags |= 0x10;
				}
			}

			if (platform.indexOf("sonyericssonp910") != -1) {
				AppState.platformFlags |= 4;
				AppState.platformFlags |= 0x10;
				AppState.platformFlags |= 0x20;
				AppState.platformFlags |= 0x40;
			} else if (platform.indexOf("symbian os") != -1) {
				AppState.platformFlags |= 4;
				AppState.platformFlags |= 0x40;
			} else if (platform.indexOf("e61") != -1
					|| platform.indexOf("e71") != -1) {
				AppState.platformFlags |= 0x20;
			} else if (platform.startsWith("sonyericsson")
					&& platform.length() > 12) {
				// Index 12 is the first char after the 12-char prefix tested by startsWith, and
				// the length check makes sure it exists.
				if (platform.charAt(12) == 'p' || platform.charAt(12) == 'm') {
					AppState.platformFlags |= 0x20;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters: loadSettings runs first because its false result marks a first start, and
	 * fonts are set up only after settings are loaded. On a first start, configureFlags then reads
	 * the deviceType, largeScreenFlag and fileApi values computed here.
	 */
	public static final void initEnvironment(WebClient app) {
		boolean firstStart = false;

		// A false result from loadSettings is treated as no stored settings.
		firstStart = !RmsStore.loadSettings();

		if (AppState.hasSavedState()) {
			HistoryStore.restore(RmsStore.historyLevel);
		}

		RmsStore.loadNames();

		String propPlatform = getSystemProperty("microedition.platform");
		String platform = "";
		if (propPlatform != null) {
			platform = propPlatform.toLowerCase();
		}

		// Type 8 is kept only when none of the following branches match; any match overwrites it.
		if (platform.startsWith("vs")) {
			deviceType = 8;
		}

		if (platform.startsWith("rim wireless")) {
			deviceType = 7;
		} else if (platform.indexOf("nokia") != -1
				|| platform.equals("siemens_sx1")
				|| platform.equals("sendo x")
				|| platform.equals("panasonic x700")) {
			deviceType = 0;
		} else if (platform.indexOf("palm") != -1) {
			deviceType = 6;
		} else if (classExists("com.siemens.mp.lcdui.Image")) {
			deviceType = 2;
		} else if (classExists("com.motorola.phonebook.PhoneBookRecord")
				|| classExists("com.motorola.Dialer")
				|| classExists("com.motorola.phone.Dialer")
				|| classExists("com.motorola.graphics.j3d.Light")
				|| classExists("com.motorola.lwt.ComponentScreen")
				|| classExists("com.motorola.game.GameScreen")
				|| classExists("com.motorola.funlight.FunLight")
				|| classExists("com.motorola.multimedia.Lighting")
				|| classExists("com.motorola.io.ConnectorEvent")
				|| classExists("com.motorola.extensions.ScalableJPGImage")
				|| getSystemProperty("batterylevel") != null
				|| getSystemProperty("BatteryLevel") != null) {
			// A battery level property in either spelling also selects this type.
			deviceType = 1;
		} else if (platform.indexOf("sonyericsson") != -1
				|| platform.equals("symbian os")
				|| getSystemProperty("com.sonyericsson.IMEI") != null
				|| getSystemProperty("com.sonyericsson.imei") != null) {
			deviceType = 3;
			int len = platform.length();
			// && binds tighter than ||, so "p1" anywhere sets the flag even for short strings,
			// while the other model tests need more than 12 chars.
			if ((len > 12)
					&& (platform.charAt(12) == 'p'
							|| platform.indexOf("w950") != -1
							|| platform.indexOf("w960") != -1 || platform
							.indexOf("m60") != -1)
					|| platform.indexOf("p1") != -1) {
				largeScreenFlag = 1;
			}
		} else if (classExists("com.samsung.util.AudioClip")
				|| classExists("com.samsung.util.LCDLight")
				|| classExists("com.samsung.util.SM")
				|| classExists("com.samsung.util.SMS")
				|| classExists("com.samsung.util.Vibration")) {
			deviceType = 4;
		}

		// The stored name loses everything from the first '/', so "abc/1.0" becomes "abc".
		int p = platform.indexOf('/');
		if (p != -1) {
			platform = platform.substring(0, p);
		}

		AppState.platformName = platform;

		int readPerm = -1;
		int writePerm = -1;

		// The standard file connection API gets fileApi 0 plus permission checks; the vendor APIs
		// get 1 or 2; with none found, fileApi keeps whatever value it already had.
		boolean hasFileConn = classExists("javax.microedition.io.file.FileConnection");
		if (hasFileConn) {
			AppState.fileApi = 0;
			readPerm = WebClient.instance
					.checkPermission("javax.microedition.io.Connector.file.read");
			writePerm = WebClient.instance
					.checkPermission("javax.microedition.io.Connector.file.write");
		} else if (classExists("com.motorola.io.FileConnection")) {
			AppState.fileApi = 1;
		} else if (classExists("com.siemens.mp.io.file.FileConnection")) {
			AppState.fileApi = 2;
		}

		// readPerm and writePerm stay -1 for the vendor file APIs, so every non-JSR-75 file API also gets
		// the "dwjava" root. For the standard API the root is set only when neither permission
		// check returns 0.
		if (AppState.fileApi >= 0) {
			if (readPerm != 0 && writePerm != 0) {
				AppState.storageRoot = "dwjava";
			}
		}

		getSystemProperty("microedition.encoding");

		Runtime.getRuntime().totalMemory();

		String imei = null;
		String[] imeiProps = { "IMEI", "phone.imei",
				"com.nokia.mid.imei", "com.siemens.IMEI",
				"com.nokia.IMEI", "com.sonyericsson.imei",
				"com.samsung.imei" };
		// The first property with a non-empty value wins. If none has one, imei keeps the last
		// lookup's result, which can be null or an empty string.
		for (int i = 0; i < imeiProps.length; ++i) {
			if (notEmpty(imei = getSystemProperty(imeiProps[i]))) {
				break;
			}
		}
		AppState.imei = imei;

		// Runs after loadSettings so the stored font size is used.
		initFonts();

		// These sizes are fixed here and do not depend on the detected device.
		DeckEntry.defaultFontSize = 14;
		DeckEntry.currentFontSize = 14;
		Layout.minLineHeight = 12;
		Layout.lineHeight = 16;

		// first start without stored settings
		if (firstStart) {
			// configureFlags runs before saveSettings so that the derived defaults are what gets
			// stored.
			configureFlags();
			RmsStore.saveSettings();
			Vector defaultConfig = new Vector();
			// Stores an empty entry list under the id that BookmarkScreen.getDefaultIdFor gives
			// for 0.
			BookmarkScreen.persistEntries(defaultConfig,
					BookmarkScreen.getDefaultIdFor((short) 0));
		}
	}

	/**
	 * Writes default settings derived from detection; it only assigns, so settings with no
	 * matching case keep their current values. Example: deviceType 3 without the large screen flag
	 * gets scrollMode 1 and sortOrder 1.
	 */
	public static final void configureFlags() {
		if (AppState.fileApi != -1) {
			RmsStore.encoding = 1;
		}
		if (deviceType == 3
				&& largeScreenFlag != 1) {
			RmsStore.scrollMode = 1;
		}
		// An undetected device (-1) gets the medium size setting as well.
		if (deviceType == 4
				|| deviceType == -1) {
			RmsStore.fontSize = 1;
		}

		if (deviceType == 0
				|| deviceType == 3) {
			RmsStore.sortOrder = 1;
		}
	}

	/**
	 * textFont follows the stored size setting, while smallFont is always the small size. Also
	 * refreshes memoryLevel.
	 */
	public static final void initFonts() {
		Font baseFont = AppUtils.fontForSize(RmsStore.fontSize);
		AppUtils.textFont = baseFont;

		memoryLevel = detectMemoryLevel();

		smallFont = fontForSize(0);
	}

	/**
	 * Any Throwable, including a SecurityException, becomes null, so callers only have to test for
	 * null.
	 */
	private static final String getSystemProperty(String prop) {
		try {
			return System.getProperty(prop);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Sets bit 2 of the platform flags only when the resource /12.png loads as an image; any
	 * failure leaves the flags unchanged.
	 */
	public static final void checkPngSupport() {
		try {
			Image img = null;
			img = loadImage("12");
			if (img != null) {
				AppState.platformFlags |= 2;
			}
		} catch (Exception e) {
		}
	}

	public static final Image loadImage(String arg) {
		Image img = null;
		// concatThree skips null and empty parts, so a null arg asks for "/.png".
		String url = concatThree("/", arg, ".png");

		try {
			img = Image.createImage(url);
		} catch (Exception e) {
			img = null;
		}

		return img;
	}

	/**
	 * Reads a whole resource through readAll and closes the stream even if reading throws. A
	 * missing resource gives a null stream, for which readAll returns null.
	 */
	public static final byte[] readResource(String arg, Object caller) {
		InputStream strm = null;
		byte[] data = null;
		// Class.getResourceAsStream resolves a path without a leading '/' relative to the caller's
		// package.
		strm = caller.getClass().getResourceAsStream(arg);
		try {
			data = readAll(strm, -1, -1);
		} finally {
			if (strm != null) {
				try {
					strm.close();
				} catch (IOException e) {
				}
			}
		}

		return data;
	}

	/**
	 * Unlike fillShorts, a null array throws here.
	 */
	public static final void fillInts(int[] array, int value) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = value;
		}
	}

	public static final void clearShorts(short[] array) {
		fillShorts(array, (short) -1);
	}

	public static final void fillShorts(short[] array, short value) {
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length; ++i) {
			array[i] = value;
		}
	}

	public static final void fillBytes(byte[] array, byte value) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = value;
		}
	}

	public static final String latin1ToUtf8(String value) {
		try {
			return decodeUtf(value.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			// ignore
		}
		return value;
	}

	/**
	 * Strict counterpart of decodeUtf8: a null array gives "", and any malformed or truncated
	 * sequence throws UTFDataFormatException instead of stopping quietly.
	 */
	public static final String decodeUtf(byte[] utfbuf)
			throws UTFDataFormatException {
		if (utfbuf == null) {
			return "";
		}

		int len = utfbuf.length;
		int i = 0;
		int c = 0;
		int buflen = 0;

		// One char per input byte is enough, because every sequence yields at most one char.
		char[] chars = new char[len];

		while (i < len) {
			c = ((int) utfbuf[i]) & 0xff;

			switch (c >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					i++;
					chars[buflen++] = (char) c;
					break;
				case 12:
				case 13:
					i = i + 2;
					if (i <= len) {
						int c2 = utfbuf[i - 1];
						if ((c2 & 0xC0) != 0x80) {
							throw new UTFDataFormatException();
						}
						int value = ((c & 0x1F) << 6) | (c2 & 0x3F);
						chars[buflen++] = (char) value;
					} else {
						throw new UTFDataFormatException();
					}
					break;

				case 14:
					i = i + 3;
					if (i <= len) {
						int c2 = utfbuf[i - 2];
						int c3 = utfbuf[i - 1];

						if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
							throw new UTFDataFormatException();
						}

						int value = ((c & 0x0F) << 12) | ((c2 & 0x3F) << 6)
								| ((c3 & 0x3F) << 0);
						chars[buflen++] = (char) value;
					} else {
						throw new UTFDataFormatException();
					}
					break;
				default:
					throw new UTFDataFormatException();
			}
		}

		// Only the buflen chars actually decoded become the string.
		return new String(chars, 0, buflen);
	}

	/**
	 * Returns 99 when there is no exact match. The label is not trimmed, so " >" also gives 99.
	 * The entries are all distinct, so scanning from the end gives the same index as scanning from
	 * the start.
	 */
	public static int indexOfNextLabel(String linkLabel) {
		int labelIndex = 99;
		for (int i = nextPageLabels.length - 1; i >= 0; --i) {
			if (nextPageLabels[i].equals(linkLabel)) {
				labelIndex = i;
				break;
			}
		}
		return labelIndex;
	}

	/**
	 * Heuristic for next-page link text: the trimmed label must be at most 7 chars with at most 3
	 * chars above 0xFF, and must match the marker pattern in nextMarkers.
	 */
	public static boolean isNextLink(String linkLabel) {
		if (linkLabel == null) {
			return false;
		}

		linkLabel = linkLabel.trim();
		// Longer labels are rejected before any marker search.
		if (linkLabel.length() > 7) {
			return false;
		}

		int wideCharCount = 0;
		for (int i = 0; i < linkLabel.length(); ++i) {
			char ch = linkLabel.charAt(i);
			if (ch < 0x0 || ch >= 0x100) {
				++wideCharCount;
			}
		}
		if (wideCharCount > 3) {
			return false;
		}

		// find the first marker of the first group, then match one char of each following group
		char[] marks = nextMarkers[0];
		int pos = -1;
		// Markers are tried in group order, so pos is the first position of the first marker
		// present, not the earliest marker in the label.
		for (int i = 0; i < marks.length; ++i) {
			pos = linkLabel.indexOf(marks[i]);
			if (-1 != pos) {
				break;
			}
		}
		if (-1 == pos) {
			return false;
		}

		// A single char that matched the first group is enough, as with ">".
		if (linkLabel.length() == 1) {
			return true;
		}

		// Example ">>": '>' is found at 0, then the char at 1 is '>' from group 1, so the result
		// is true. For "a>", pos becomes 2, which reaches the length, so the result is false.
		++pos;
		for (int i = 1; i < nextMarkers.length; ++i) {
			if (pos >= linkLabel.length()) {
				return false;
			}
			marks = nextMarkers[i];
			boolean found = false;
			char ch = linkLabel.charAt(pos++);
			for (int j = 0; j < marks.length; ++j) {
				if (ch == marks[j]) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads a two-byte unsigned length and then that many bytes; this is the format writeByteArray
	 * writes. A null written there comes back as an empty array, not null.
	 */
	public static final byte[] readByteArray(DataInput stream)
			throws IOException {
		int len = stream.readUnsignedShort();
		byte[] data = new byte[len];
		stream.readFully(data, 0, len);

		return data;
	}

	/**
	 * readByteArray can only read the length back if it fits in 16 bits, that is at most 65535
	 * bytes.
	 */
	public static final void writeByteArray(DataOutputStream stream,
			byte[] bytes) throws IOException {
		if (bytes != null) {
			stream.writeShort(bytes.length);
			stream.write(bytes, 0, bytes.length);
		} else {
			stream.writeShort(0);
		}
	}

	/**
	 * Allocates exactly length bytes and fills them in reads of at most chunkSize bytes. If the
	 * stream ends early the loop stops, the tail stays zero and the array is still length bytes
	 * long.
	 */
	private static byte[] readChunked(InputStream strm, int length, int chunkSize)
			throws IOException {
		byte[] data = null;
		if (strm == null) {
			return null;
		}
		data = new byte[length];

		if (chunkSize <= 0) {
			chunkSize = 2048;
		}

		int bytesRead = -2;
		int offset = 0;
		int left = 0;
		while (offset < length) {
			left = length - offset;
			if (left < chunkSize) {
				bytesRead = strm.read(data, offset, left);
			} else {
				bytesRead = strm.read(data, offset, chunkSize);
			}

			// -1 marks end of stream; other counts advance offset.
			if (bytesRead == -1) {
				break;
			}

			offset += bytesRead;
		}

		return data;
	}

	/**
	 * A positive predictedLength uses the fixed-size read; otherwise everything up to end of
	 * stream is copied through a growing buffer. A null stream returns null.
	 */
	public static final byte[] readAll(InputStream strm, int predictedLength,
			int chunkSize) {
		try {
			byte[] bytes = null;

			if (strm == null) {
				return null;
			}

			if (chunkSize <= 0) {
				chunkSize = 2048;
			}

			// With a predicted length, the result is exactly that long even if the stream holds
			// more or fewer bytes.
			if (predictedLength > 0) {
				return readChunked(strm, predictedLength, chunkSize);
			}

			strm.available();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] data = new byte[chunkSize];

			while (((bytesRead = strm.read(data, 0, chunkSize)) != -1)) {
				os.write(data, 0, bytesRead);
			}

			bytes = os.toByteArray();
			return bytes;
		} catch (Throwable t) {
			// An IOException from the stream propagates as itself, even though this method
			// declares no checked exceptions.
			throw rethrowUnchecked(t);
		}
	}

	// rethrows stream errors unchanged without declaring them
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased and does nothing at run time; the RuntimeException return type
		// only lets callers write throw in front of the call.
		throw (T) thrown;
	}

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Maps each entry's decoded key to its label, skipping entries whose entryId equals
	 * ignoredInputGroup and labels that are null. A later entry with the same key replaces the
	 * earlier one. A supplied table is filled and returned; null gets a new table.
	 */
	public static final Hashtable collectValues(BrowserContext page,
			Hashtable pairs, int flags, int ignoredInputGroup) {
		if (pairs == null) {
			pairs = new Hashtable();
		}

		int size = page.deckEntries.size();

		for (int i = 0; i < size; ++i) {
			try {
				DeckEntry input = (DeckEntry) page.deckEntries
						.elementAt(i);

				// Passing an id that no entry has accepts every entry.
				boolean acceptGroup = (input.entryId != ignoredInputGroup);

				if (acceptGroup) {
					String name = AppUtils.decodeUtf(input.key);
					String value = input.label;

					if (value != null) {
						// An entry that throws, for example on a malformed key, is skipped by the
						// catch below.
						pairs.put(name, value);
					}
				}
			} catch (Exception re) {
			}
		}

		return pairs;
	}

	/**
	 * Builds key to value pairs according to entry type. A null page or entry list gives null
	 * rather than an empty table.
	 */
	public static final Hashtable buildParamTable(BrowserContext page) {
		if (page == null || page.deckEntries == null) {
			return null;
		}

		int size = page.deckEntries.size();
		Hashtable hash = new Hashtable();
		for (int i = 0; i < size; ++i) {
			try {
				DeckEntry input;
				input = (DeckEntry) page.deckEntries
						.elementAt(i);

				String key = AppUtils.decodeUtf(input.key);
				String value = null;

				// These types submit their label as is.
				if (input.type == 0
						|| input.type == 1
						|| input.type == 18
						|| input.type == 7) {
					value = input.label;
				} else if (input.type == 2) {
					value = input.checked ? "check" : "uncheck";
				} else if (input.type == 3) {
					if (input.checked) {
						value = input.label;
					}
				} else if (input.type == 14) {
					// Each option is an Object[] whose element 1 holds the value bytes, and
					// selected[0] is the chosen option index; an invalid index throws and the
					// entry is skipped.
					Object[] place = (Object[]) input.options
							.elementAt(input.selected[0]);
					value = AppUtils.decodeUtf((byte[]) place[1]);
				}

				if (value != null) {
					hash.put(key, value);
				}
			} catch (Exception re) {
			}
		}

		return hash;
	}

	/**
	 * Internal and type 2 pages get 999, all others 0. AppState.internalPageUrl must not be null,
	 * because equals is called on it.
	 */
	public static final int specialPageWeight(BrowserContext page) {
		if (page == null) {
			return 0;
		}
		int weight = 0;
		// Constant first, so a null page.url gives false instead of throwing.
		if ("ext:startpage".equals(page.url)
				|| "ext:waiting".equals(page.url)
				|| "ext:pg_attribute".equals(page.url)
				|| AppState.internalPageUrl.equals(page.url)
				|| page.pageType == 2) {
			weight = 999;
		}
		return weight;
	}

	/**
	 * Returns 1 when the item lies below the viewport, -1 when above, 0 when visible and 2 when
	 * visible with zero height. Example: scrollOffset 100, clip 200: top 350 gives 1, top 20 with
	 * height 50 ends at 70 and gives -1.
	 */
	public static int getVisibility(BrowserContext pg, int id, int fromoffset, int clip) {
		int visibility = 0;
		int top = pg.itemY[id];
		int height = pg.itemHeight[id];
		if (height >= 0 && top >= 0) {
			if (top > pg.scrollOffset + clip) {
				visibility = 1;
			} else if (top + height < pg.scrollOffset) {
				visibility = -1;
			}
		} else {
			// A negative top or height is taken as its absolute value, and the above-viewport test
			// then uses height + fromoffset instead of top + height.
			top = Math.abs(top);
			height = Math.abs(height);
			if (top > pg.scrollOffset + clip) {
				visibility = 1;
			} else if (height + fromoffset < pg.scrollOffset) {
				visibility = -1;
			}
		}

		// The zero-height case only replaces a result of 0.
		if (visibility == 0 && height == 0) {
			visibility = 2;
		}

		return visibility;
	}

	public static boolean sendSms(String toPhone, String sms) {
		MessageConnection conn = null;
		TextMessage tmsg = null;
		boolean sent = false;
		try {
			String addr = concat("sms://", toPhone);
			conn = (MessageConnection) Connector.open(addr);

			tmsg = (TextMessage) conn
					.newMessage(MessageConnection.TEXT_MESSAGE);
			tmsg.setPayloadText(sms);
			conn.send(tmsg);
			sent = true;
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}

		// The UI is notified in both the success and the failure case.
		if (sent) {
			WebClient.homeScreen.showSmsSent();
		} else {
			WebClient.homeScreen.showSmsFailed();
		}

		return sent;
	}

	/**
	 * Loops until length bytes are read or the stream ends, and returns the count, which falls
	 * below length only at end of stream.
	 */
	private static final int readFullyInto(InputStream in, byte buf[], int offset,
			int length) throws IOException {
		// Read everything into a buffer.
		int total = 0;
		int left = length;
		for (;;) {
			int got = in.read(buf, offset, left);
			if (got == -1) {
				break;
			}
			total += got;
			offset += got;
			left -= got;
			// Stopping at zero avoids a further read with a length of 0.
			if (left == 0) {
				break;
			}
		}
		return total;
	}

	/**
	 * Cuts data into pieces of piecesize bytes, the last one possibly shorter; 10 bytes with
	 * piecesize 4 give 4, 4 and 2. piecesize must be positive.
	 */
	public static final byte[][] splitBytes(byte[] data, int piecesize) {
		// Data that already fits is returned in its own array, not copied.
		if (data.length <= piecesize) {
			return new byte[][] { data };
		}

		Vector vec = new Vector();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		byte[][] result = null;
		try {
			int left = piecesize;
			while (true) {
				byte[] data2 = new byte[left];
				int len = readFullyInto(in, data2, 0, left);
				// A short read means the data is used up: a partial piece is trimmed to its length
				// and an empty read adds nothing, so 8 bytes with piecesize 4 give exactly two
				// pieces.
				if (len != left) {
					if (len != 0) {
						byte[] dst = new byte[len];
						System.arraycopy(data2, 0, dst, 0, len);
						vec.addElement(dst);
					}
					break;
				} else {
					vec.addElement(data2);
				}
			}

			result = new byte[vec.size()][];
			vec.copyInto(result);
			in.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * A null or empty encoding means UTF-8. An unsupported name is retried in lower case, and if
	 * that also fails the platform default encoding is used. A null value returns null.
	 */
	public static final byte[] getBytesWithEncoding(String value, String encoding) {
		if (value == null) {
			return null;
		}

		byte[] ret = null;
		encoding = isEmpty(encoding) ? "UTF-8" : encoding;
		try {
			ret = value.getBytes(encoding);
		} catch (Exception e) {
			// Some runtimes accept only lower-case charset names.
			try {
				ret = value.getBytes(encoding.toLowerCase());
			} catch (Exception e2) {
				ret = value.getBytes();
			}
		}
		return ret;
	}

	public static final byte[] getUtf8Bytes(String text) {
		return getBytesWithEncoding(text, "UTF-8");
	}

	/**
	 * Both wrappers keep empty pieces, so they behave the same as split with includeEmpty true.
	 */
	public static final String[] splitTokens(String value, String delim) {
		return split(value, delim, true);
	}

	public static final String[] splitParts(String value, String delim) {
		return split(value, delim, true);
	}

	/**
	 * Splits on a literal, non-empty delimiter. "a,,b" with "," gives "a", "", "b" when empty
	 * pieces are kept and "a", "b" otherwise. A null or empty value gives no elements.
	 */
	public static final String[] split(String value, String delim, boolean includeEmpty) {
		if (value == null || value.length() == 0) {
			return new String[0];
		}

		String str = null;
		String[] result = null;
		int start = 0;
		int end = value.indexOf(delim);
		Vector vec = new Vector();
		while (end < value.length() && end != -1) {
			str = value.substring(start, end);

			if (includeEmpty || str.length() > 0) {
				vec.addElement(str);
			}

			// The next search starts after the delimiter just consumed, so overlapping matches are
			// not found.
			start = end + delim.length();
			end = value.indexOf(delim, end + delim.length());
		}

		// The text after the last delimiter is always a candidate, so "a," gives "a" and "" when
		// empty pieces are kept.
		str = value.substring(start);

		if (includeEmpty || str.length() > 0) {
			vec.addElement(str);
		}

		result = new String[vec.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (String) vec.elementAt(i);
		}
		vec.removeAllElements();

		return result;
	}

	/**
	 * Returns the lowercased, trimmed media type and charset. "text/html; charset=UTF-8" gives
	 * "text/html" and "utf-8"; a null input gives two nulls, and no ';' gives an empty charset.
	 */
	public static String[] parseContentType(String contentType) {
		String[] tmp = new String[2];
		if (contentType == null) {
			return tmp;
		}

		contentType = contentType.trim().toLowerCase();
		String charset = null;
		String mediaType = null;

		int pos;
		pos = contentType.indexOf(";");
		if (pos != -1) {
			mediaType = contentType.substring(0, pos);

			charset = contentType.substring(pos + 1, contentType.length());

			// Without '=' the whole parameter text is kept, so "text/html; q" gives "q" as the
			// charset.
			pos = charset.indexOf("=");
			if (pos != -1) {
				charset = charset.substring(pos + 1, charset.length());

				// Everything up to and including the first '.' is dropped, so "x.utf-8" becomes
				// "utf-8".
				pos = charset.indexOf(".");
				if (pos != -1) {
					charset = charset.substring(pos + 1, charset.length());
				}
			}
		} else {
			mediaType = contentType;
			charset = "";
		}

		tmp[0] = mediaType.trim();
		tmp[1] = charset.trim();

		return tmp;
	}

	public static final boolean isUrlChar(char ch) {
		if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0'
				&& ch <= '9' || ch == '_' || ch == '-' || ch == ':'
				|| ch == '.') {
			return true;
		}

		return false;
	}

	public static final int charsFitting(String str, int width, Font font) {
		return charsFittingLines(str, width, font, false);
	}

	/**
	 * Returns how many leading chars fit within width. The first guess divides width by the width
	 * of one wide CJK char, then adds chars one at a time while the running width stays below
	 * width. With krLines, a line break inside the guessed range ends the line just after it.
	 */
	public static final int charsFittingLines(String str, int width, Font font,
			boolean krLines) {
		int fits = str.length(); // first number of chars that fit onto line
		int krAnswer = -1;
		int strLength = 0;

		// first estimate from the width of a wide CJK char
		int weight = font.charWidth('\u66e6');

		strLength = font.stringWidth(str);
		// Example: width 100 and a wide char of 12 give a first guess of 8 chars.
		fits = width / weight;

		if (strLength <= width) {
			fits = str.length();
		}

		if (krLines) {
			// break after the first carriage return or line feed
			int cr = str.indexOf('\r');
			int lf = str.indexOf('\n');
			// Math.min gives -1 when only one of the two break chars is present, so Math.max then
			// picks the one found; with both present the earlier one wins.
			if ((cr != -1 || lf != -1) && (krAnswer = Math.min(cr, lf)) == -1) {
				krAnswer = Math.max(cr, lf);
			}
			// Returning the break index + 1 keeps the break char on the current line.
			if (krAnswer != -1 && krAnswer <= fits) {
				return krAnswer + 1;
			}
		}

		if (fits >= str.length()) {
			return str.length();
		}

		// candidateLength - string width between char 0 and before current char
		int candidateLength = font.stringWidth(str.substring(0, fits));

		// calculate width manually
		for (char ch = str.charAt(fits); candidateLength + (weight = font
				.charWidth(ch)) < width; ch = str.charAt(fits)) {
			// The strict < test means a char that would exactly reach width is not counted.
			candidateLength += weight;
			++fits;

			if (fits > str.length()) {
				break;
			}
		}

		return fits;
	}

	/**
	 * Repeatedly takes the longest prefix that fits maxWidth as one line and continues with the
	 * rest. An empty string gives one empty line.
	 */
	public static final char[][] wrapText(String str, int maxWidth, Font font) {
		Vector vec = new Vector(5);
		int charsFit = 0;

		while (true) {
			charsFit = charsFittingLines(str, maxWidth, font, false);

			// The last piece is stored whole once it fits entirely.
			if (charsFit == str.length()) {
				vec.addElement(str);
				break;
			}

			vec.addElement(str.substring(0, charsFit));
			str = str.substring(charsFit);
		}

		final char[][] lines = new char[vec.size()][];

		for (int i = 0; i < lines.length; ++i) {
			lines[i] = ((String) vec.elementAt(i)).toCharArray();
		}

		vec.removeAllElements();

		return lines;
	}

	/**
	 * Cuts value to fit widthMax including the suffix, which is ".." when suffix is null, and
	 * appends the suffix only when something was cut.
	 */
	public static final String ellipsize(String value, int widthMax,
			Font font, String suffix) {
		int ellipsisWidth = suffix == null ? font.stringWidth("..") : font
				.stringWidth(suffix);
		// The suffix width is reserved first, so prefix plus suffix fits: widthMax 60 with a
		// suffix 6 wide leaves 54 for the text.
		int n = charsFittingLines(value, widthMax - ellipsisWidth, font, false);
		String str = null;

		if (n != value.length()) {
			String tmp = value.substring(0, n);
			str = concat(tmp, suffix == null ? ".." : suffix);
		} else {
			str = value;
		}

		return str;
	}

	/**
	 * Used by the submit collectors to drop every anchor of these types except the selected one.
	 */
	private static boolean isSpecialAnchor(int tag, int type) {
		return (tag == 12 && (type == 4 || type == 5 || type == 9));
	}

	public static final boolean isSpecialType(int tag, int type) {
		return ((tag == 4 && type == 6)
				|| (tag == 12 && type == 8) || tag == 6);
	}

	public static final boolean isZeroPair(int tag, int type) {
		return (tag == 4 && type == 0);
	}

	public static final boolean isZero(int tag) {
		return (tag == 0);
	}

	public static final boolean isZeroOrPair(int tag, int type) {
		return (isZeroPair(tag, type) || isZero(tag));
	}

	public static final boolean isNotSpecial(int tag, int type) {
		return !((tag == 4 && type == 0)
				|| (tag == 12 && (type == 14 || type == 30 || type == 31 || type == -120))
				|| tag == -120 || tag == -121 || tag == -122 || tag == -123
				|| tag == -124 || tag == 44);
	}

	/**
	 * The tests run in order: ids 0 and 6 are false before any key test, id 4 needs key 0 or 6,
	 * and id 12 needs a key from the listed set.
	 */
	public static final boolean isSpecialKey(int id, int key) {
		if (id == 0 || id == 6) {
			return false;
		}

		if (id == 4 && (key == 0 || key == 6)) {
			return true;
		}

		if (id == 12
				&& (key == 0 || key == 1 || key == 2 || key == 3 || key == 4
						|| key == 5 || key == 6 || key == 8 || key == 9
						|| key == 14 || key == 18 || key == 28 || key == 30
						|| key == 31 || key == -120 || key == -121)) {
			return true;
		}

		if (id == -120 || id == -121 || id == -122 || id == 44
				|| id == -123 || id == -124) {
			return true;
		}

		return false;
	}

	/**
	 * Buckets the heap the runtime currently reports: 512 KB or less gives 6, up to 1 MB gives 8,
	 * under 2 MB gives 12, and 2 MB or more gives 24. Example: 768 KB gives 8 and exactly 1 MB
	 * gives 12. It also updates the memoryLevel field.
	 */
	public static final int detectMemoryLevel() {
		long total = Runtime.getRuntime().totalMemory();

		if (total <= 512 * 1024) {
			memoryLevel = 6;
		} else if (total > 512 * 1024 && total < 1024 * 1024) {
			memoryLevel = 8;
		} else if (total == 1024 * 1024 || total < 2 * 1024 * 1024) {
			memoryLevel = 12;
		} else if (total >= 2 * 1024 * 1024) {
			memoryLevel = 24;
		}
		return memoryLevel;
	}

	/**
	 * Looks the font up again on each call and does not update textFont.
	 */
	public static final Font currentFont() {
		return fontForSize(RmsStore.fontSize);
	}

	/**
	 * Maps a setting of 0, 1 or 2 to a small, medium or large font.
	 */
	private static Font fontForSize(int fontSize) {
		Font font = null;
		int size = Font.SIZE_MEDIUM;
		switch (fontSize) {
			case 0:
				size = Font.SIZE_SMALL;
				break;
			case 1:
				size = Font.SIZE_MEDIUM;
				break;
			case 2:
				size = Font.SIZE_LARGE;
				break;
			// Any other setting keeps the medium size.
			default:

				break;
		}

		font = createFont(-1, -1, size);

		return font;
	}

	/**
	 * -1 for any argument takes that attribute from the default font. A combination Font.getFont
	 * rejects falls back to the default font itself.
	 */
	public static final Font createFont(int type, int fontstyle, int size) {
		int fontType = 0;
		int defaultSize = 0;
		int defaultType = 0;
		int defaultStyle = 0;

		Font defaultFont = Font.getDefaultFont();
		defaultType = defaultFont.getFace();
		defaultStyle = defaultFont.getStyle();
		defaultSize = defaultFont.getSize();

		fontType = type == -1 ? defaultType : type;
		fontstyle = fontstyle == -1 ? defaultStyle : fontstyle;
		size = size == -1 ? defaultSize : size;

		Font font = null;
		// Font.getFont throws IllegalArgumentException for values outside its constants, which the
		// catch turns into the default font.
		try {
			font = Font.getFont(fontType, fontstyle, size);
		} catch (Exception e) {
			font = defaultFont;
		}

		return font;
	}

	/**
	 * Indexes the table by the setting, so RmsStore.zoomLevel must be 0-6. Level 0 returns -1.
	 */
	public static final int zoomPercent() {
		int[] values = { -1, 8, 15, 25, 50, 100, 200 };
		return values[RmsStore.zoomLevel];
	}

	/**
	 * RmsStore.cookieMode must be 0-3 or the lookup throws.
	 */
	public static final byte fontScale() {
		byte[] scales = { 4, 9, 12, 15 };
		return scales[RmsStore.cookieMode];
	}

	/**
	 * transform is a Sprite transform constant. Constants 0 to 3 keep the width and height, and 4
	 * to 7 swap them. The new mutable image starts opaque white, so transparent source pixels come
	 * out white.
	 */
	public static Image transformImage(Image source, int transform) {
		if (source == null) {
			return null;
		}

		Image transformed = null;
		boolean error = false;
		// the 90 and 270 degree rotations swap width and height
		if (transform < 4) {
			transformed = Image.createImage(source.getWidth(), source
					.getHeight());
		} else {
			transformed = Image.createImage(source.getHeight(), source
					.getWidth());
		}

		// The Sprite paints the transformed frame into the new image's Graphics.
		try {
			Sprite temp = new Sprite(source);
			temp.setTransform(transform);
			temp.defineReferencePixel(0, 0);
			temp.setPosition(0, 0);
			temp.paint(transformed.getGraphics());
		} catch (Exception e) {
			error = true;
		} catch (Error er) {
			error = true;
		}

		// On any Exception or Error the untransformed source is returned, never null.
		if (error) {
			transformed = source;
		}

		return transformed;
	}

	public static Image fadeImage(int alpha, Image source) {
		return fadeImageSteps(alpha, source, 0);
	}

	/**
	 * Replaces every pixel's alpha with alpha and keeps its colour. With nonzero steps the alpha
	 * changes by steps after each row, giving a vertical gradient. Only the low 8
	 * bits of alpha are used, so it wraps past 255. On failure the source is returned.
	 */
	public static Image fadeImageSteps(int alpha, Image source, int steps) {
		int[] pixels = null;
		int[] rgb = null;
		Image img = source;
		int width, height, len;
		try {
			width = source.getWidth();
			height = source.getHeight();
			pixels = new int[width * height];
			rgb = new int[pixels.length];

			try {
				// If getRGB fails, pixels stays zeroed, so every pixel becomes black at the given
				// alpha.
				source.getRGB(pixels, 0, width, 0, 0, width, height);
			} catch (Exception exc) {
			}

			len = pixels.length;
			for (int i = 0; i < len; ++i) {
				int rgba = (alpha & 0xff) << 24 | (0xffffff & pixels[i]);
				rgb[i] = rgba;

				// Alpha changes after the last pixel of each row: width 10, alpha 100 and steps 20
				// give 100 on row 0 and 120 on row 1.
				if (steps != 0 && ((i + 1) % width) == 0) {
					alpha += steps;
				}
			}

			img = null;
			img = Image.createRGBImage(rgb, width, height, true);
		} catch (Exception e) {
		}

		return img;
	}

	/**
	 * A "0x" prefix parses hex through Long, so 0xFFFFFFFF narrows to -1. Anything unparsable,
	 * including decimal values outside the int range and an upper-case "0X" prefix, gives 0, as
	 * does null or empty input.
	 */
	public static final int parseNumber(String str) {
		if (str == null || str.length() == 0) {
			return 0;
		}

		int result = 0, radix = 0;
		boolean isHex = str.startsWith("0x");
		if (isHex) {
			str = str.substring(2);
			radix = 16;
		} else {
			radix = 10;
		}

		try {
			if (!isHex) {
				result = Integer.parseInt(str, 10);
			} else {
				// Parsing as a long lets eight-digit hex values above the int maximum through
				// before narrowing.
				result = (int) Long.parseLong(str, radix);
			}
		} catch (NumberFormatException e) {
		} catch (Exception e) {
		}

		return result;
	}

	// generic html character references
	public static final String escapeHtml(String value, boolean skipUrlChars) {
		if (value == null) {
			return "";
		}

		// Works on the UTF-8 bytes: the four markup chars become named entities, other ASCII is
		// copied, and every non-ASCII byte becomes its own numeric reference of 128 to 255, so
		// U+00E9 gives "&#195;&#169;".
		byte[] bytes = null;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		int byteLen = bytes.length;
		int b;
		StringBuffer ret = new StringBuffer(byteLen);
		char ch;
		for (int i = 0; i < byteLen; i++) {
			b = bytes[i];
			// Casting a negative byte to char gives a value of 0xFF80 or more, so ch > 0x7F picks
			// out exactly the non-ASCII bytes.
			switch (ch = (char) b) {
				case '<': // less than
					ret.append("&lt;");
					break;
				case '>':
					ret.append("&gt;");
					break;
				case '&':
					ret.append("&amp;"); // ampersand
					break;
				case '"':
					ret.append("&quot;");
					break;
				default:
					if (ch > 0x7F) {
						// numeric reference for each byte of the UTF-8 sequence
						String hex = Integer.toHexString(b);
						int rlen;
						// A negative byte gives eight hex digits such as "ffffffc3"; the last two,
						// "c3", give 12 * 16 + 3 = 195.
						if ((rlen = hex.length()) >= 2) {
							hex = hex.substring(rlen - 2);
						}
						if (hex.length() > 0) {
							if (hex.length() == 2) {
								b = parseHexScaled(hex.substring(0, 1), 16)
										+ parseHexScaled(hex.substring(1), 1);
							} else {
								b = parseHexScaled(hex.substring(0), 1);
							}
						}
						ret.append(concatThree("&#", String.valueOf(b), ";"));
					} else {
						ret.append(ch);
					}
			}
		}

		return ret.toString();
	}

	/**
	 * Formats time shifted by tz hours. Mode 0 is HH:mm, mode 1 is day-month, mode 2 is
	 * year-day-month, and any other mode adds HH:mm. Months count from 1.
	 */
	public static final String formatTime(int display, int tz, long time) {
		final int MS_PER_HOUR = 60 * 60 * 1000;

		String out = null;
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		// tz is added to the instant and Calendar still uses the device time zone, so the shift
		// comes on top of it: time 0 with tz 2 in a UTC zone gives "02:00" in mode 0.
		now.setTime(time + tz * MS_PER_HOUR);
		cal.setTime(now);

		String hr = new StringBuffer().append(cal.get(Calendar.HOUR_OF_DAY))
				.append("").toString();
		String min = new StringBuffer().append(cal.get(Calendar.MINUTE))
				.append("").toString();

		if (display == 0) {
			// Hours and minutes are padded to two digits, so 7:05 gives "07:05".
			out = new StringBuffer().append((hr.length() > 1 ? hr : "0" + hr))
					.append(":").append((min.length() > 1 ? min : "0" + min))
					.toString();
		} else if (display == 1) {
			// Day and month are not padded, so the 5th of March gives "5-3".
			out = new StringBuffer().append(cal.get(Calendar.DAY_OF_MONTH))
					.append("-").append(cal.get(Calendar.MONTH) + 1).toString();
		} else if (display == 2) {
			out = new StringBuffer().append(cal.get(Calendar.YEAR)).append("-")
					.append(cal.get(Calendar.DAY_OF_MONTH)).append("-").append(
							cal.get(Calendar.MONTH) + 1).toString();
		} else {
			out = new StringBuffer().append(cal.get(Calendar.YEAR)).append("-")
					.append(cal.get(Calendar.DAY_OF_MONTH)).append("-").append(
							cal.get(Calendar.MONTH) + 1).append(" ").append(
							(hr.length() > 1 ? hr : "0" + hr)).append(":")
					.append((min.length() > 1 ? min : "0" + min)).toString();
		}

		return out;
	}

	public static final String formatNow(int display, int tz) {
		return formatTime(display, tz, System.currentTimeMillis());
	}

	public static final void collectPairs(String[][] pair, BrowserContext page) {
		// Keys come from each entry's data and only changed fields are included.
		collectFormValues(pair, page, true, true);
	}

	/**
	 * Fills pairs[0] with keys and pairs[1] with values, in element order. With keyFromData the
	 * key comes from data, and with onlyChanged unchanged fields are left out. Elements without
	 * a key are skipped. A null page leaves pairs untouched.
	 */
	private static void collectFormValues(String[][] pairs, BrowserContext page,
			boolean keyFromData, boolean onlyChanged) {
		if (page == null || page.deckEntries == null) {
			return;
		}

		Vector keysVector = new Vector();
		Vector valuesVector = new Vector();
		String[] keys = null;
		String[] values = null;

		DeckEntry input = null;
		String key = null;
		String value = null;
		int size = page.deckEntries.size();

		for (int i = 0; i < size; ++i) {
			try {
				input = (DeckEntry) page.deckEntries.elementAt(i);

				key = keyFromData ? AppUtils.decodeUtf(input.data)
						: AppUtils.decodeUtf(input.key);
				value = null;

				if (AppUtils.isEmpty(key)) {
					continue;
				}

				if (input.type == 14) {
					// A select entry counts as unchanged when its selection bytes equal the stored
					// values bytes.
					if (onlyChanged
							&& equalBytes(input.values, input.selected)) {
						continue;
					}

					// For a single choice the value is the selected index as a decimal string, and
					// -1, meaning nothing is selected, adds no pair.
					if (input.flags[0] == 0) {
						int answer = (int) input.selected[0];
						if (answer != -1) {
							value = String.valueOf(answer);
							keysVector.addElement(key);
							valuesVector.addElement(value);
						}
					} else {
						// For multiple choice each option adds a pair with the same key: selected
						// {0, 1, 1} gives the values "", "1" and "2".
						for (int j = 0; j < input.selected.length; ++j) {
							value = null;

							keysVector.addElement(key);
							if (input.selected[j] == 1) {
								valuesVector.addElement(String.valueOf(j));
							} else {
								valuesVector.addElement("");
							}
						}
					}
					continue;
				} else if (input.type == 2
						|| input.type == 3) {
					// Checkbox and radio entries are reported as "check" or "uncheck" whenever
					// changes are not required or the state differs from the default.
					if (onlyChanged == false
							|| input.checked != input.defaultChecked) {
						keysVector.addElement(key);
						if (input.checked) {
							valuesVector.addElement("check");
						} else {
							valuesVector.addElement("uncheck");
						}
					}
				} else if (input.type == 6) {
					// Type 6 entries are always included, with their value decoded from
					// labelBytes.
					keysVector.addElement(key);
					value = decodeUtf(input.labelBytes);
					valuesVector.addElement(value);
				} else if (input.label != null
						&& (onlyChanged == false || input.label.equals(decodeUtf(input.labelBytes)) == false)) {
					// Other entries are included when their label differs from the decoded
					// labelBytes, or always when changes are not required.
					value = input.label;
					keysVector.addElement(key);
					valuesVector.addElement(value);
				}
			} catch (Exception e) {
			}
		}

		keys = new String[keysVector.size()];
		keysVector.copyInto(keys);
		values = new String[valuesVector.size()];
		valuesVector.copyInto(values);

		// The out-arrays are written only at the end, so entries that threw are simply missing
		// from them.
		pairs[0] = keys;
		pairs[1] = values;
	}

	/**
	 * Collects the pairs for activating the selected entry. Unless page.targetName is set, it
	 * starts with a clientAction pair of the entry's key plus ".click". When nothing is selected
	 * or the selection maps to no entry, it returns without writing pair.
	 */
	public static final void collectClickValues(String[][] pair, BrowserContext page) {
		Vector keysVector = new Vector();
		Vector valuesVector = new Vector();
		String key = null;
		String value = null;

		short fakeIndex = page.selected;
		// page.selected indexes itemMenus, which maps it to a deckEntries index.
		if (fakeIndex == -1) {
			return;
		}
		short index = page.itemMenus[fakeIndex];
		if (index == -1) {
			return;
		}
		DeckEntry input = (DeckEntry) page.deckEntries
				.elementAt(index);
		// The selected entry's group; -1 skips the whole field loop.
		final int g = input.entryId;

		try {
			boolean multiple = notEmpty(page.targetName);

			if (multiple == false) {
				// The data bytes name the action when present; otherwise the key does.
				boolean cons = (input.data != null && input.data.length > 0);
				key = AppUtils.decodeUtf(cons ? input.data
						: input.key);
				key = concat(key, ".click");

				keysVector.addElement("clientAction");
				valuesVector.addElement(key);
			}
		} catch (Exception e) {
		}

		// Only entries of the same group, plus entries marked alwaysSubmit, are collected.
		for (int i = 0; g != -1 && i < page.deckEntries.size(); ++i) {
			try {
				input = (DeckEntry) page.deckEntries.elementAt(i);

				if (input.entryId != g && input.alwaysSubmit == false) {
					continue;
				}

				key = AppUtils.decodeUtf(input.key);
				value = null;

				if (input.type == 14) {
					if (input.flags[0] == 0) {
						int answer = (int) input.selected[0];
						value = AppUtils
								.decodeUtf((byte[]) ((Object[]) input.options
										.elementAt(answer))[1]);
						keysVector.addElement(key);
						valuesVector.addElement(value);
					} else {
						for (int j = 0; j < input.selected.length; ++j) {
							value = null;

							if (input.selected[j] == 1) {
								value = AppUtils
										.decodeUtf((byte[]) ((Object[]) input.options
												.elementAt(j))[1]);
								keysVector.addElement(key);
								valuesVector.addElement(value);
							}
						}
					}
					continue;
				} else if (input.type == 6) {
					keysVector.addElement(key);
					value = decodeUtf(input.labelBytes);
					valuesVector.addElement(value);
					continue;
				} else if (isSpecialAnchor(input.tag, input.type) && index != i) {
					continue;
				} else if ((input.type == 2 || input.type == 3)
						&& input.checked == false) {
					continue;
				} else if ("wml:anchor".equals(key)) {
					continue;
				}

				value = input.label;
				keysVector.addElement(key);
				valuesVector.addElement(value);
			} catch (Exception e) {
			}
		}

		String[] keys = new String[keysVector.size()];
		keysVector.copyInto(keys);
		String[] values = new String[valuesVector.size()];
		valuesVector.copyInto(values);

		pair[0] = keys;
		pair[1] = values;
	}

	/**
	 * Like collectClickValues without the click action and without type 6 handling.
	 * page.selected must not be -1 here, because it is used as an index without a check.
	 */
	public static final void collectSubmitValues(String[][] pair, BrowserContext page) {
		Vector keysVector = new Vector();
		Vector valuesVector = new Vector();
		String key = null;
		String value = null;

		short fakeIndex = page.selected;
		short index = page.itemMenus[fakeIndex];
		DeckEntry input = (DeckEntry) page.deckEntries
				.elementAt(index);
		final int g = input.entryId;

		for (int i = 0; g != -1 && i < page.deckEntries.size(); ++i) {
			try {
				input = (DeckEntry) page.deckEntries.elementAt(i);

				if (input.entryId != g && input.alwaysSubmit == false) {
					continue;
				}

				key = AppUtils.decodeUtf(input.key);

				// Unlike collectClickValues, entries with an empty key are skipped here.
				if (AppUtils.isEmpty(key)) {
					continue;
				}

				if (input.type == 14) {
					if (input.flags[0] == 0) {
						int answer = (int) input.selected[0];
						value = AppUtils
								.decodeUtf((byte[]) ((Object[]) input.options
										.elementAt(answer))[1]);
						keysVector.addElement(key);
						valuesVector.addElement(value);
					} else {
						for (int j = 0; j < input.selected.length; ++j) {
							value = null;

							if (input.selected[j] == 1) {
								value = AppUtils
										.decodeUtf((byte[]) ((Object[]) input.options
												.elementAt(j))[1]);
								keysVector.addElement(key);
								valuesVector.addElement(value);
							}
						}
					}
					continue;
				} else if (isSpecialAnchor(input.tag, input.type) && index != i) {
					continue;
				} else if ((input.type == 2 || input.type == 3)
						&& input.checked == false) {
					continue;
				} else if ("wml:anchor".equals(key)) {
					continue;
				}

				value = input.label;
				keysVector.addElement(key);
				valuesVector.addElement(value);
			} catch (Exception e) {
			}
		}

		String[] keys = new String[keysVector.size()];
		keysVector.copyInto(keys);
		String[] values = new String[valuesVector.size()];
		valuesVector.copyInto(values);

		pair[0] = keys;
		pair[1] = values;
	}

	public static final void collectAllValues(String[][] pair, BrowserContext page) {
		// -1 means the group is taken from the selected entry, if there is one.
		collectFieldValues(pair, page, -1, 0);
	}

	public static final void collectValuesFor(String[][] pair, BrowserContext page, int group) {
		collectFieldValues(pair, page, group, 0);
	}

	/**
	 * Type 7 entries in the group become the result pairs, after their $ variables are resolved;
	 * all other typed entries are gathered as parameters used for that lookup. With groupMode 1
	 * the parameters are appended to the result as well. breakGroup other than -1 overrides the
	 * selected entry's group.
	 */
	public static final void collectFieldValues(String[][] pair, BrowserContext page,
			int breakGroup, int groupMode) {
		Vector keysVector = new Vector();
		Vector valuesVector = new Vector();
		Vector paramKeys = new Vector();
		Vector paramValues = new Vector();

		String key = null;
		String value = null;

		DeckEntry input = null;
		short fakeIndex = page.selected;
		short index = -1;
		if (fakeIndex != -1) {
			index = page.itemMenus[fakeIndex];
		}

		DeckEntry currentInput = null;
		if (index != -1) {
			currentInput = (DeckEntry) page.deckEntries
					.elementAt(index);
		}
		int group = -1;
		if (currentInput != null) {
			group = currentInput.entryId;
		}

		if (breakGroup != -1) {
			group = breakGroup;
		}

		DeckEntry breakInput = null;
		// The group id is also used as the deckEntries index of the entry whose variables table is
		// consulted.
		if (group != -1) {
			breakInput = (DeckEntry) page.deckEntries.elementAt(group);
		}

		int size = page.deckEntries.size();

		for (int i = 0; i < size; ++i) {
			try {
				input = (DeckEntry) page.deckEntries.elementAt(i);

				key = AppUtils.decodeUtf(input.key);
				value = null;

				// Only type 7 entries of the active group become result pairs.
				if (input.type == 7 && group != -1
						&& input.entryId == group) {
					value = input.label;

					keysVector.addElement(key);
					valuesVector.addElement(value);
				} else if (input.type == 14) {
					if (input.flags[0] == 0) {
						int answer = (int) input.selected[0];
						value = AppUtils
								.decodeUtf((byte[]) ((Object[]) input.options
										.elementAt(answer))[1]);
						paramKeys.addElement(key);
						paramValues.addElement(value);
					} else {
						for (int j = 0; j < input.selected.length; ++j) {
							value = null;

							if (input.selected[j] == 1) {
								value = AppUtils
										.decodeUtf((byte[]) ((Object[]) input.options
												.elementAt(j))[1]);
								paramKeys.addElement(key);
								paramValues.addElement(value);
							}
						}
					}
				} else if (input.type != -1 && input.type != 7) {
					// Every other typed entry becomes a parameter, whatever its group.
					value = input.label;

					paramKeys.addElement(key);
					paramValues.addElement(value);
				}
			} catch (Exception e) {
			}
		}

		// resolve $variables in the collected values
		int rowEnd = valuesVector.size();
		for (int i = 0; i < rowEnd; ++i) {
			String rawValue = ((String) valuesVector.elementAt(i)).trim();

			// Lookup order per value: parameters, then the group entry's variables, then the page
			// variables if nothing was found.
			String substituted = substituteVariables(rawValue, breakInput.variables,
					page.variables, paramKeys, paramValues, null,
					null);
			if (substituted != null) {
				valuesVector.setElementAt(substituted, i);
			}
		}

		// With groupMode 1 the parameters follow the group's own pairs in the output.
		if (groupMode == 1) {
			for (int i = 0; i < paramKeys.size(); ++i) {
				keysVector.addElement(paramKeys.elementAt(i));
				valuesVector.addElement(paramValues.elementAt(i));
			}
		}

		String[] keys = new String[keysVector.size()];
		keysVector.copyInto(keys);
		String[] values = new String[valuesVector.size()];
		valuesVector.copyInto(values);

		pair[0] = keys;
		pair[1] = values;
	}

	/**
	 * Resolves $ variables in pair[1] in place against the current form values, taken with keys
	 * from key and including unchanged fields.
	 */
	public static void substituteValues(String[][] pair, BrowserContext page) {
		String strValue = null;
		String[][] fields = new String[2][];
		collectFormValues(fields, page, false, false);

		String[] values = pair[1];
		for (int i = 0; values != null && i < values.length; ++i) {
			// Every value is trimmed, even one without a variable.
			strValue = values[i].trim();
			pair[1][i] = substituteVariables(strValue, null, null,
					null, null, fields[0], fields[1]);
		}
	}

	/**
	 * Copies values from lines into the labels of matching non-type-7 entries; entries whose key
	 * is absent keep their label.
	 */
	public static void applyValues(Hashtable lines, BrowserContext page,
			int group) {
		String key = null;

		DeckEntry input = null;

		int size = page.deckEntries.size();
		for (int i = 0; i < size; ++i) {
			try {
				input = (DeckEntry) page.deckEntries.elementAt(i);

				if (input.type == 7) {
					continue;
				}

				key = AppUtils.decodeUtf(input.key);

				// A key found in lines replaces the label, and entries that throw are skipped.
				if (lines.containsKey(key) || lines.get(key) != null) {
					input.label = (String) lines.get(key);
				}
			} catch (Exception e) {
			}
		}
	}

	// template substitution
	private static String substituteVariables(String value,
			Hashtable locals, Hashtable globals, Vector paramKeys,
			Vector paramValues, String[] formDataKeys, String[] formDataValues) {
		// Resolves one variable per value: the text before the first '$' is kept as prefix and the
		// text after the first ')' as suffix. With x set to 1, "a$(x)b" gives "a1b"; an unknown
		// variable leaves just prefix and suffix.
		String name = null;
		String prepend = null;
		String append = null;
		int n = 0;
		int m = -1;
		boolean preBack = false;
		boolean postBack = false;

		if (notEmpty(value) == false) {
			return value;
		}
		n = value.indexOf('$');
		if (n == -1) {
			return value;
		}

		// This is the first ')' in the whole value; one before the '$' is ignored and the variable
		// then runs to the end.
		m = value.indexOf(')');
		if (n == 0) {
			prepend = null;
		} else {
			prepend = value.substring(0, n);
			preBack = true;
		}
		// The ')' closes the variable; what follows it is the appended tail.
		if (m != -1 && m > n) {
			if (m == value.length() - 1) {
				m = value.length();
			} else {
				append = value.substring(++m, value.length());
				postBack = true;
			}
		} else {
			m = value.length();
		}

		// From here on value holds only the variable text.
		if (preBack || postBack) {
			value = value.substring(n, m);
		}

		// accepts $name, $(name) and $(name:conversion)
		name = value;
		if (value.length() > 0 && name.charAt(0) == '$') {
			// '(' must come after position 0, which holds the '$'; "$(x:e)" gives the name x.
			if (name.indexOf('(') > 0
					&& name.indexOf(')') > 0) {
				if (name.indexOf(':') > 0) {
					name = name.substring(name
							.indexOf('(') + 1, name
							.indexOf(':'));
				} else {
					name = name.substring(name
							.indexOf('(') + 1, name
							.indexOf(')'));
				}
			} else {
				name = name.substring(1);
			}
		}

		// Parameters, locals and form data are consulted first.
		value = lookupValue(name, locals, paramKeys, paramValues,
				formDataKeys, formDataValues);

		// Globals are tried only when the first lookup found nothing.
		if (isEmpty(value) && globals != null) {
			value = lookupValue(name, globals, null, null, null, null);
		}

		StringBuffer newValue = new StringBuffer();
		if (prepend != null) {
			newValue.append(prepend);
		}
		if (value != null) {
			newValue.append(value);
		}
		if (append != null) {
			newValue.append(append);
		}

		return newValue.toString();
	}

	/**
	 * Returns the first non-empty candidate without a '$', checking parameters, then the table,
	 * then the form arrays. Candidates with '$' are skipped, so no substitution nests. paramValues
	 * must be as long as paramKeys.
	 */
	private static String lookupValue(String name, Hashtable automaticInput,
			Vector paramKeys, Vector paramValues, String[] formKeys,
			String[] formValues) {
		if (paramKeys != null) {
			int size = paramKeys.size();
			for (int i = 0; i < size; ++i) {
				String keyParam = (String) paramKeys.elementAt(i);
				String valParam = (String) paramValues.elementAt(i);
				if (name.equals(keyParam) && notEmpty(valParam)) {
					// A '$' in the value means it is itself a template and is passed over.
					if (valParam.indexOf('$') == -1) {
						return valParam;
					}
				}
			}
		}

		String value = null;
		if (automaticInput != null
				&& (value = (String) automaticInput.get(name)) != null
				&& notEmpty(value)) {
			if (value.indexOf('$') == -1) {
				return value;
			}
		}

		if (formKeys != null) {
			for (int i = 0; i < formKeys.length; ++i) {
				if (name.equals(formKeys[i]) && notEmpty(formValues[i])) {
					if (formValues[i].indexOf('$') == -1) {
						return formValues[i];
					}
				}
			}
		}

		// Nothing found gives "" rather than null.
		value = "";
		return value;
	}

	public static final boolean isErrorCode(int code) {
		if (code == 20003
				|| code == 20004
				|| code == 20005) {
			return true;
		}
		return false;
	}

	/**
	 * Formats with binary units and two-digit truncated decimals. 1536 gives "1.51 KB".
	 */
	public static final String formatSize(int size) {
		// Sizes below 1024 are shown as whole bytes, e.g. "512 B".
		if (size < 1024) {
			return new StringBuffer().append(size).append(" B").toString();
		}
		int restBytes = size % 1024;
		int kb = size / 1024;
		if (kb < 1024) {
			return new StringBuffer().append(kb).append(".").append(
					formatDecimal(restBytes)).append(" KB").toString();
		}
		int restKb = kb % 1024;
		int mb = kb / 1024;
		if (mb < 1024) {
			return new StringBuffer().append(mb).append(".").append(
					formatDecimal(restKb)).append(" MB").toString();
		}
		// The GB branch is the last unit; int limits the input to just under 2 GB.
		int gb = mb / 1024;
		return new StringBuffer().append(gb).append(".").append(
				formatDecimal(mb % 1024)).append(" GB").toString();
	}

	/**
	 * Treats a remainder of 0 to 1023 as thousandths, capped at 999, and keeps two truncated
	 * digits: 5 gives "00", 90 gives "09", 1023 gives "99".
	 */
	private static final String formatDecimal(int d) {
		int decimal = d >= 1000 ? 999 : d;
		decimal = decimal / 10;
		if (decimal > 9) {
			return String.valueOf(decimal);
		}
		return new StringBuffer().append("0").append(decimal).toString();
	}

	/**
	 * The rectangle includes both edges: px == tlx + width still counts as inside.
	 */
	public static final boolean inRect(int px, int py, int tlx, int tly, int width,
			int height) {
		if (px >= tlx && px <= tlx + width) {
			if (py >= tly && py <= tly + height) {
				return true;
			}
		}

		return false;
	}

	public static final boolean isNear(int firstX, int firstY, int secondX,
			int secondY) {
		// Both axes are compared separately, so the area is a 21 by 21 square, not a circle:
		// offsets 10,10 are near and 11,0 is not.
		final int THRESHOLD = 10;
		boolean near = false;
		int dx = Math.abs(secondX - firstX);
		int dy = Math.abs(secondY - firstY);
		if (dx <= THRESHOLD && dy <= THRESHOLD) {
			near = true;
		}
		return near;
	}

	/**
	 * Parses value as hex and multiplies by factor; escapeHtml combines two digits as high * 16 +
	 * low.
	 */
	private static int parseHexScaled(String value, int factor) {
		return parseNumber(new StringBuffer()
				.append("0x").append(value).toString())
				* factor;
	}

	/**
	 * Replaces only the first literal match; an empty find inserts replace at the start.
	 */
	public static String replaceFirst(String s, String find, String replace) {
		int idx = 0;
		if ((idx = s.indexOf(find)) == -1) {
			return s;
		}
		return concatThree(s.substring(0, idx), replace, s.substring(idx
				+ find.length(), s.length()));
	}

	private static void appendIfNotEmpty(StringBuffer sb, String str) {
		if (notEmpty(str)) {
			sb.append(str);
		}
	}

	public static String concat(String one, String two) {
		return concatAll(one, two, null, null, null, null);
	}

	public static String concatThree(String one, String two, String three) {
		return concatAll(one, two, three, null, null, null);
	}

	public static String concatFour(String one, String two, String three,
			String four) {
		return concatAll(one, two, three, four, null, null);
	}

	public static String concatFive(String one, String two, String three,
			String four, String five) {
		return concatAll(one, two, three, four, five, null);
	}

	private static String concatAll(String one, String two, String three,
			String four, String five, String six) {
		// size is only the initial buffer capacity and does not include six, which is still
		// appended.
		int size = 0;
		if (one != null) {
			size += one.length();
		}
		if (two != null) {
			size += two.length();
		}
		if (three != null) {
			size += three.length();
		}
		if (four != null) {
			size += four.length();
		}
		if (five != null) {
			size += five.length();
		}
		StringBuffer sb;
		sb = new StringBuffer(size);
		// Null and empty parts are skipped, so concat(null, null) gives "".
		appendIfNotEmpty(sb, one);
		appendIfNotEmpty(sb, two);
		appendIfNotEmpty(sb, three);
		appendIfNotEmpty(sb, four);
		appendIfNotEmpty(sb, five);
		appendIfNotEmpty(sb, six);
		return sb.toString();
	}

	/**
	 * Class.forName also runs the class's static initialiser when it is found.
	 */
	public static boolean classExists(String name) {
		try {
			Class.forName(name);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false on interruption or any other Throwable, such as the IllegalArgumentException
	 * for a negative timeout.
	 */
	public static final boolean sleepMillis(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}
}
