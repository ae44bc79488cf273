import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read from the stream it wraps.
 */
public final class ByteSource extends InputStream {

	private InputStream in;
	/** Bytes read or skipped so far. */
	public int position;

	public ByteSource(InputStream in) {
		this.in = in;
	}

	/**
	 * End of stream (-1) is not counted.
	 */
	public int read() throws IOException {
		int b = in.read();
		if (b != -1)
			position++;
		return b;
	}

	public int read(byte[] buf, int off, int len) throws IOException {
		int n = in.read(buf, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	public long skip(long n) throws IOException {
		long done = in.skip(n);
		// Counts only what the wrapped stream really skipped, which may be less than n.
		position += (int) done;
		return done;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}
}
