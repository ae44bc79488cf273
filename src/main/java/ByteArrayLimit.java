import java.io.IOException;
import java.io.InputStream;

/**
 * A view of a stream that ends after limit bytes; position counts what was read through it.
 */
public final class ByteArrayLimit extends InputStream {

	private InputStream in;
	/**
	 * The limit starts at 0, so every read returns -1 until it is set.
	 */
	public int limit;
	public int position;

	public ByteArrayLimit(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		if (position >= limit)
			return -1;
		int b = in.read();
		if (b != -1)
			position++;
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		if (position >= limit)
			return -1;
		// Caps len so a bulk read never goes past limit.
		int n = in.read(buf, off, Math.min(len, limit - position));
		if (n > 0)
			position += n;
		return n;
	}

	/** Reads and drops count bytes, or up to the end of the stream. */
	public void discard(int count) throws IOException {
		while (count > 0 && read() != -1)
			count--;
	}
}
