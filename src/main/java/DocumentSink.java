import java.util.Hashtable;

/**
 * Collects the text of special (script-like) elements by tag name.
 */
public final class DocumentSink {

	/**
	 * A Hashtable, so neither a tag name nor a text may be null.
	 */
	public Hashtable texts = new Hashtable();
}
