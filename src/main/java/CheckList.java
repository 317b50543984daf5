/**
 * A menu list with three modes, told apart by number. Mode 1 lets each item be checked on its own.
 * The other modes keep a single checked item, and modes 0 and 2 differ only in how marks are
 * painted and in what handleKey returns. handleKey moves the selection and keeps it inside a
 * six-row window through topIndex. Painting happens only on ticks where animTicks is a multiple of
 * 8.
 */
public class CheckList extends MenuBase
{
	private int mode;
	private int topIndex;
	private byte[] iconBuf = new byte[1];
	
	public CheckList(String title, int listMode)
	{
		super(title, 256);
		mode = listMode;
	}
	
	public void addItem(String label, boolean checked)
	{
		if (mode != 1)
		{
			// In the single-choice modes the first item added is forced on, so a non-empty list
			// never starts with nothing checked.
			if (itemCount == 0)
				checked = true;
			if (checked)
			{
				// Earlier items are unchecked before the new checked item is appended, so only one
				// item stays checked.
				for (int i = 0; i < itemCount; i++)
					items[i].checked = false;
				addItem(new MenuItem(label, true));
			}
			else
			{
				addItem(new MenuItem(label, false));
			}
		}
		else
			addItem(new MenuItem(label, checked));
	}
	
	public void addItems(String[] labels)
	{
		for (int i = 0; i < labels.length; i++)
			addItem(labels[i], false);
	}
	
	protected boolean isInteractive()
	{
		return mode != 1;
	}
	
	protected void onInit()
	{
		// Each init scrolls the visible window back to the first item.
		topIndex = 0;
	}
	
	public void select(int index)
	{
		if (mode == 1)
			throw new IllegalStateException();
		// The target is set before the others are cleared, so selecting the index that is already
		// checked leaves it checked.
		getItem(index).checked = true;
		for (int i = 0; i < itemCount; i++)
			if (i != index)
				items[i].checked = false;
	}
	
	public int getSelectedIndex()
	{
		if (mode == 1)
			throw new IllegalStateException();
		for (int i = 0; i < itemCount; i++)
			if (items[i].checked)
				return i;
		// Falls back to 0 when nothing is checked, which includes an empty list.
		return 0;
	}
	
	public void setChecked(int index, boolean checked)
	{
		if (mode != 1)
			throw new IllegalStateException();
		getItem(index).checked = checked;
	}
	
	public boolean isChecked(int index)
	{
		if (mode != 1)
			throw new IllegalStateException();
		return getItem(index).checked;
	}
	
	public void setAllChecked(boolean[] states)
	{
		// This goes through setChecked, so it throws IllegalStateException in any mode except 1.
		for (int i = 0; i < states.length; i++)
			setChecked(i, states[i]);
	}
	
	protected void paint(PixelBuffer buffer)
	{
		if ((itemCount > 0) && (animTicks % 8 == 0))
		{
			buffer.fill(Palette.colors[2]);
			// A 6-pixel scroll bar is reserved only when the items exceed the six visible rows.
			int scrollBarWidth = itemCount > 6 ? 6 : 0;
			int markWidth = mode != 0 ? fontSize : 0;
			// Example: width 128, fontSize 16, 8 items, mode 1 gives markX = 128-16-6 = 106 and
			// textLimit = 128-16-16-6 = 90.
			int markX = buffer.width - fontSize - scrollBarWidth;
			int textLimit = buffer.width - fontSize - markWidth - scrollBarWidth;
			// Subtraction binds tighter than the shift, so this is (fontSize - fontHeight) / 2;
			// for example, 16 and 10 give a 3-pixel offset that centres the text vertically.
			int baseline = fontSize - font.getHeight() >> 1;
			if (scrollBarWidth > 0)
				drawScrollBar(buffer, buffer.width - 6, 0, buffer.height, itemCount, selectedIndex);
			drawButton(buffer, 0, (selectedIndex - topIndex) * fontSize, buffer.width - scrollBarWidth, fontSize);
			int row = 0;
			int index = topIndex;
			int y = 0;
			while (row < 6)
			{
				if (index < itemCount)
				{
					MenuItem item = items[index];
					int tagWidth = (mode == 0) && (item.tag != null) ? fontSize : 0;
					int textWidth = textLimit - tagWidth - 1;
					// Only the first nine items get a digit label (1 to 9); the rest get a blank
					// box.
					drawTextBox(buffer, 0, y, fontSize, index < 9 ? String.valueOf(index + 1) : " ");
					int textColor;
					int markColor;
					if (index == selectedIndex)
					{
						// Only the selected row scrolls its label within textWidth.
						updateScroll(item.label, textWidth);
						font.color = textColor = Palette.colors[(item.enabled ? 11 : 10)];
						font.drawString(buffer, fontSize - scrollOffset, baseline + y, 0, fontSize, 0, textWidth, buffer.height, item.label);
						markColor = Palette.colors[(item.enabled ? 41 : 40)];
					}
					else
					{
						font.color = textColor = Palette.colors[(item.enabled ? 9 : 10)];
						font.drawString(buffer, fontSize, baseline + y, 0, fontSize, 0, textWidth, buffer.height, item.label);
						markColor = Palette.colors[(item.enabled ? 39 : 40)];
					}
					// Modes 1 and 2 draw a one-byte glyph that depends on the checked state; mode
					// 0 draws a marker only for items that have a tag.
					if (mode == 1)
					{
						iconBuf[0] = (item.checked ? (byte) -5 : (byte) 32);
						paintIcon(buffer, markX, y, iconBuf, markColor);
					}
					else if (mode == 2)
					{
						iconBuf[0] = (item.checked ? (byte) 7 : (byte) 32);
						paintIcon(buffer, markX, y, iconBuf, markColor);
					}
					else if (tagWidth != 0)
					{
						iconBuf[0] = 16;
						drawIconBox(buffer, true, false, markX, y, fontSize, fontSize, 0, 0, 0, 0, textColor, iconBuf);
					}
				}
				// The counters advance even past itemCount, so the loop always walks all six row
				// slots.
				row++;
				index++;
				y += fontSize;
			}
		}
	}
	
	private void paintIcon(PixelBuffer buffer, int x, int y, byte[] icon, int color)
	{
		drawIconBox(buffer, true, false, x, y, fontSize, fontSize, Palette.colors[35], Palette.colors[36], Palette.colors[37], Palette.colors[38], color, icon);
	}
	
	protected boolean handleKey(int keyCode)
	{
		if (itemCount > 0)
		{
			// Key codes 2 and 1 step the selection directly, and the same key is still passed to
			// navigateKey afterwards.
			if (keyCode == 2)
				nextItem();
			else if (keyCode == 1)
				previousItem();
			int action = navigateKey(keyCode);
			// Keeps the selection visible. Example: selectedIndex 7 with topIndex 0 gives topIndex
			// 2, so rows 2 to 7 are shown.
			if (selectedIndex >= topIndex + 6)
				topIndex = (selectedIndex - 5);
			else if (selectedIndex < topIndex)
				topIndex = selectedIndex;
			// Actions 4 and 5 on an enabled item toggle it in mode 1 and select it in the other
			// modes.
			if (((action == 5) || (action == 4)) && (items[selectedIndex].enabled))
			{
				if (mode == 1)
					setChecked(selectedIndex, !isChecked(selectedIndex));
				else
					select(selectedIndex);
				// Returns true only in mode 0, or in mode 2 when the chosen item has a tag; mode 1
				// always returns false.
				return (mode == 0) || (mode == 2 && items[selectedIndex].tag != null);
			}
		}
		return false;
	}
}
