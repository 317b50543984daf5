/**
 * A menu of numeric settings. Each item's value is an int[4] holding min, max, current value and
 * step. paint draws every item with its label and a progress bar. handleKey moves the selection,
 * steps the value with actions 3 and 4 clamped to the range, and resets it to the midpoint with
 * action 5.
 */
public class RangeList extends MenuBase
{
	public RangeList(String title)
	{
		super(title);
	}

	public void addRange(String label, int min, int max, int defaultVal)
	{
		addRange(label, min, max, defaultVal, 1);
	}

	public void addRange(String label, int min, int max, int defaultVal, int step)
	{
		// The default must lie inside [min, max]; the step is not checked.
		if (max < min || defaultVal < min || defaultVal > max)
			throw new IllegalArgumentException();
		int[] val = new int[4];
		val[0] = min;
		val[1] = max;
		val[2] = defaultVal;
		val[3] = step;
		addItem(new MenuItem(label, val));
	}

	public int getValue(int index)
	{
		return ((int[]) getItem(index).value)[2];
	}

	protected void paint(PixelBuffer buffer)
	{
		if (itemCount > 0 && animTicks % 8 == 0)
		{
			buffer.fill(Palette.colors[2]);
			int boxWidth = 5 * font.getCharWidth();
			int textWidth = buffer.width - fontSize - boxWidth - 1;
			int baseline = fontSize - font.getHeight() >> 1;
			int boxX = buffer.width - boxWidth;
			drawButton(buffer, 0, selectedIndex * fontSize, buffer.width, fontSize);
			int y = 0;
			// Every item is drawn from the top with no scroll window, so only as many as fit on
			// screen are visible.
			for (int i = 0; i < itemCount; ++i, y += fontSize)
			{
				MenuItem item = items[i];
				drawTextBox(buffer, 0, y, fontSize, String.valueOf(i + 1));
				if (i == selectedIndex)
				{
					updateScroll(item.label, textWidth);
					font.color = Palette.colors[item.enabled ? 11 : 10];
					font.drawString(buffer, fontSize - scrollOffset, baseline + y, 0, fontSize, 0, textWidth, buffer.height, item.label);
					paintBar(buffer, i, boxX, y, boxWidth, fontSize, Palette.colors[item.enabled ? 48 : 47]);
				}
				else
				{
					font.color = Palette.colors[item.enabled ? 9 : 10];
					font.drawString(buffer, fontSize, baseline + y, 0, fontSize, 0, textWidth, buffer.height, item.label);
					paintBar(buffer, i, boxX, y, boxWidth, fontSize, Palette.colors[item.enabled ? 46 : 47]);
				}
			}
		}
	}

	private void paintBar(PixelBuffer buffer, int index, int x, int y, int width, int height, int color)
	{
		int[] val = (int[]) items[index].value;
		// The bar is filled from the current value val[2] within [val[0], val[1]].
		drawProgress(buffer, val[0], val[1], val[2], x, y, width, height, color);
	}

	protected boolean handleKey(int keyCode)
	{
		int action;
		if (itemCount > 0)
		{
			action = navigateKey(keyCode);
			if (action == 2)
				nextItem();
			else if (action == 1)
				previousItem();
			else if (items[selectedIndex].enabled)
			{
				int[] val = (int[]) items[selectedIndex].value;
				int min = val[0];
				int max = val[1];
				int value = val[2];
				int step = val[3];
				// Example: min 0, max 10, value 9, step 3 gives 12, which is clamped to 10.
				if (action == 4 && (value += step) > max)
					value = max;
				if (action == 3 && (value -= step) < min)
					value = min;
				if (action == 5)
					value = min + max >> 1;
				// Writes back into the item's own array, so getValue sees the change.
				val[2] = value;
			}
		}
		// Always returns false, so no key reported here ends the list.
		return false;
	}
}
