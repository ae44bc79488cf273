/**
 * A soft-key command: its label and the action code it runs (-1 when the owner handles it).
 */
public final class Handle {

	public String label;
	public short code;

	/**
	 * Neither argument is checked; a null label or any code is kept as given.
	 */
	public Handle(String label, short code) {
		this.label = label;
		this.code = code;
	}
}
