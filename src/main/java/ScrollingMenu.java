/**
 * Centered text screen that, on the first key press, asks the host for a menu
 * for that key and opens it.
 */
public class ScrollingMenu extends TextScroller {

	/**
	 * The first key pressed while this menu is shown; 0 until then.
	 */
	private int firstKey;

	/**
	 * Constructs a menu with the given title.
	 */
	public ScrollingMenu(String title) {
		super(title, 1);
	}

    protected final void resetAnim() {
        super.resetAnim();
        // Clearing firstKey lets the menu handle a first key again when it is shown anew.
        firstKey = 0;
    }

    protected final boolean handleKey(int keyCode) {
		if (firstKey == 0) {
			firstKey = keyCode;
            // Ask the game to create a new menu for the key.
			MenuBase menu = (MenuBase) manager.getHost().dispatch(1100, new Integer(keyCode));
			menu.setTitle(KeyMapper.getKeyName(keyCode));
            replaceWith(menu);
			return false;
		}
		
		return super.handleKey(keyCode);
	}

}
