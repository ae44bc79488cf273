/**
 * Writes the text of a special element into a DocumentSink, appending to what the tag holds.
 */
public final class MetaWriter {

	public static void write(String tag, String text, DocumentSink sink) {
		String old = (String) sink.texts.get(tag);
		// A tag written again gets the new text after its earlier text and never loses it.
		sink.texts.put(tag, old == null ? text : old + text);
	}
}
