/**
 * A page cache record: the URL it is kept under, the page title and the cached bytes.
 */
public final class StoredEntry {

	public String key;
	public String title;
	/**
	 * A payload held as Object; dataType 1 marks it as not saved.
	 */
	public Object data;
	/** 1 marks a payload that is not saved. */
	public int dataType;
}
