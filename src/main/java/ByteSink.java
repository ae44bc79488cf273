import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer whose contents can be read without copying.
 */
public final class ByteSink extends ByteArrayOutputStream {

	public ByteSink(int size) {
		// Raises any size under 16, including a negative one, to 16.
		super(size < 16 ? 16 : size);
	}

	/** The backing array; the first size() bytes are the contents. */
	public byte[] data() {
		return buf;
	}
}
