/**
 * Menu item class. Contains a label and a value of one of several types.
 */

public final class MenuItem {

	/**
	 * The text to display.
	 */
	public String label;
	/**
	 * Whether the item is enabled; true when constructed.
	 */
	public boolean enabled;

	/**
	 * The numeric value associated with the item.
	 */
	public int index;

	/**
	 * The boolean value associated with the item.
	 */
	public boolean checked;

	/**
	 * The object value associated with the item.
	 */
	public Object value;

	/**
	 * An additional object attached to the item.
	 */
	public Object tag;

	/**
	 * Constructor that sets the label and the numeric value.
	 */
	public MenuItem(String label, int index) {
		// Every constructor chains to the base one, so enabled is always true at first.
		this(label);
		this.index = index;
	}

	/**
	 * Constructor that sets the label and the boolean value.
	 */
	public MenuItem(String label, boolean checked) {
		this(label);
		this.checked = checked;
	}

	/**
	 * Constructor that sets the label and the object value.
	 */
	public MenuItem(String label, Object value) {
		this(label);
		// Passing null as the value selects this constructor, since null fits neither int nor
		// boolean.
		this.value = value;
	}

	/**
	 * Base constructor that sets the label of the item.
	 */
	public MenuItem(String label) {
		this.label = label;
		this.enabled = true;
	}

}
