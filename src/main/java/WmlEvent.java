/**
 * A card event (ontimer, onenterforward, onenterbackward, onpick): the deck entry of its task and
 * the variables a refresh task sets.
 */
public final class WmlEvent {

	/**
	 * The event name, such as ontimer; entryIndex stays -1 until a task is set.
	 */
	public String type;
	/** Index of the event's task in the page's deck entries, -1 for none. */
	public int entryIndex = -1;
	/** 1 when the task is a refresh. */
	public int refresh;
	/** The setvar values of a refresh task, a Hashtable. */
	public Object params;

	public WmlEvent(String type) {
		this.type = type;
	}
}
