/**
 * A menu of file names, each classified into a type code stored in MenuItem.index. Known
 * extensions get their index in extensions; other codes are -1 for an unknown extension, -2 for
 * "..", -3 for a name ending in "/", -4 for a name with no dot, -5 for ":/" and -6-i for excluded
 * extension i. Items are shown through the order array, rebuilt whenever orderValid is false. It
 * groups items by type and sorts each group by label, so selectedIndex counts positions in order,
 * not item indices.
 */
public class FileList extends MenuBase
{
	/**
	 * Indexed by -type-1, so -2 gives "up", -3 and -4 give "dir" and -5 gives "disk"; slot 0 is
	 * never read because -1 is handled separately.
	 */
	private static final String[] TYPE_LABELS = { "", "up", "dir", "dir", "disk" };
	private String[] extensions;
	private String[] excludedExtensions;
	private boolean onlyKnownTypes;
	private boolean orderValid;
	private int[] order;
	private int offset;

	public FileList(String title)
	{
		super(title, 256);
	}

	public void setExtensions(String[] newExtensions, String[] newExcluded)
	{
		extensions = newExtensions;
		excludedExtensions = newExcluded;
	}

	public void setOnlyKnownTypes(boolean only)
	{
		// The order is invalidated only when the flag actually changes.
		orderValid &= (onlyKnownTypes == only);
		onlyKnownTypes = only;
	}

	public boolean isOnlyKnownTypes()
	{
		return onlyKnownTypes;
	}

	public void addFile(String name)
	{
		addItem(new MenuItem(name, classify(name)));
		orderValid = false;
	}

	public void addFiles(String[] names)
	{
		for (int i = 0; i < names.length; ++i)
			addFile(names[i]);
	}

	public int getSelectedIndex()
	{
		if (!orderValid)
			rebuildOrder();
		// Converts a position in the sorted order back into an index in items.
		return order[selectedIndex];
	}

	public int getSelectedType()
	{
		return items[getSelectedIndex()].index;
	}

	public String getSelectedName()
	{
		return getItemLabel(getSelectedIndex());
	}

	protected void onInit()
	{
		orderValid = false;
	}

	private int classify(String entry)
	{
		if (excludedExtensions != null)
			for (int i = 0; i < excludedExtensions.length; ++i)
			{
				// Excluded suffixes are tested first and without regard to case, so they take
				// priority over every other type; null entries are skipped.
				if (excludedExtensions[i] == null || !entry.toLowerCase().endsWith(excludedExtensions[i].toLowerCase()))
					continue;
				return (-6 - i);
			}
		if (entry.equals(".."))
			return -2;
		// ":/" is tested before "/" because a ":/" name also ends with "/".
		if (entry.endsWith(":/"))
			return -5;
		if (entry.endsWith("/"))
			return -3;
		// A name without a dot becomes -4 before any extension match is tried.
		if (entry.indexOf(".") < 0)
			return -4;
		if (extensions != null)
			for (int i = 0; i < extensions.length; ++i)
			{
				if (extensions[i] == null || !entry.toLowerCase().endsWith(extensions[i].toLowerCase()))
					continue;
				return i;
			}
		return -1;
	}

	private String getTypeLabel(MenuItem item)
	{
		String label;
		int type = item.index;
		if (type == -1)
			label = item.label.substring(item.label.lastIndexOf(46) + 1).toLowerCase();
		else if (type > -1)
			label = extensions[type].substring(1);
		else
			label = TYPE_LABELS[(-type - 1)];
		return label.length() <= 4 ? label : label.substring(0, 4);
	}

	private int getTypeColor(MenuItem item)
	{
		try
		{
			int type = item.index;
			if (type > -1)
				return Palette.colors[62 + type];
			// Type -1 uses slot 57, -2 uses 58 and so on, while known types use 62 onward. Any
			// lookup exception yields colour 0.
			return Palette.colors[(57 + (-type - 1))];
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	private void rebuildOrder()
	{
		// Each rebuild moves the selection and scroll window back to the top.
		selectedIndex = (offset = 0);
		int[] indices = new int[itemCount];
		int count = 0;
		// Group order is "..", roots, dotless names, directories, each known extension in list
		// order, then unknown types unless onlyKnownTypes is set. Excluded types are never
		// collected, so they are hidden.
		count = collectMatching(indices, count, -2);
		count = collectMatching(indices, count, -5);
		count = collectMatching(indices, count, -4);
		count = collectMatching(indices, count, -3);
		if (extensions != null)
			for (int i = 0; i < extensions.length; ++i)
				count = collectMatching(indices, count, i);
		if (!onlyKnownTypes)
			count = collectMatching(indices, count, -1);
		order = null;
		order = new int[count];
		System.arraycopy(indices, 0, order, 0, count);
		orderValid = true;
	}

	private int collectMatching(int[] indices, int count, int targetIndex)
	{
		int startCount = count;
		for (int j = 0; j < itemCount; ++j)
			if (items[j].index == targetIndex)
				indices[count++] = j;
		// Only groups of two or more need sorting by label.
		if (count - startCount > 1)
			sortRange(indices, startCount, count - 1);
		return count;
	}

	private void sortRange(int[] array, int lower, int upper)
	{
		if (lower >= upper)
			return;
		int pivot = partition(array, lower, upper);
		sortRange(array, lower, pivot - 1);
		sortRange(array, pivot + 1, upper);
	}

	private int partition(int[] array, int lower, int upper)
	{
		// A Lomuto partition on the last element's label. Every entry whose label is not greater
		// than it moves left, and the pivot itself moves last, so it ends at pivotKey-1.
		int pivotKey = lower;
		for (int j = lower; j <= upper; ++j)
		{
			if (items[array[j]].label.compareTo(items[array[upper]].label) > 0)
				continue;
			int tmp = array[pivotKey];
			array[pivotKey] = array[j];
			array[j] = tmp;
			++pivotKey;
		}
		return pivotKey - 1;
	}

	protected void paint(PixelBuffer buffer)
	{
		if (!orderValid)
			rebuildOrder();
		if (order.length > 0 && animTicks % 8 == 0)
		{
			buffer.fill(Palette.colors[2]);
			// The type box is five characters wide to fit labels of up to four characters.
			int boxWidth = 5 * font.getCharWidth();
			int textWidth = buffer.width - boxWidth - 6 - 1;
			int baseline = fontSize - font.getHeight() >> 1;
			drawScrollBar(buffer, buffer.width - 6, 0, buffer.height, order.length, selectedIndex);
			drawButton(buffer, 0, fontSize * (selectedIndex - offset), buffer.width - 6, fontSize);
			for (int row = 0, idx = offset, y = 0; row < 6; ++row, ++idx, y += fontSize)
				if (idx < order.length)
				{
					MenuItem item = items[order[idx]];
					drawIconBox(buffer, true, false, 0, y, boxWidth, fontSize, Palette.colors[16], Palette.colors[17],
							Palette.colors[18], Palette.colors[19], getTypeColor(item), getTypeLabel(item).getBytes());
					if (idx == selectedIndex)
					{
						updateScroll(item.label, textWidth);
						font.color = Palette.colors[11];
						font.drawString(buffer, boxWidth - scrollOffset, baseline + y, 0, boxWidth, 0, textWidth, buffer.height, item.label);
					}
					else
					{
						font.color = Palette.colors[9];
						font.drawString(buffer, boxWidth, baseline + y, 0, boxWidth, 0, textWidth, buffer.height, item.label);
					}
				}
		}
	}

	protected boolean handleKey(int keyCode)
	{
		// This needs order to have been built already by paint or getSelectedIndex.
		if (order.length > 0)
		{
			switch (keyCode)
			{
				case 1:
				case 23:
					// Moving up from the first entry wraps to the last, and moving down from the
					// last wraps to the first.
					if (--selectedIndex < 0)
						selectedIndex = (order.length - 1);
					break;
				case 2:
				case 29:
					if (++selectedIndex == order.length)
						selectedIndex = 0;
					break;
				case 3:
				case 25:
					// Paging jumps instead of clamping. Example: with 10 entries at position 3,
					// moving up six goes to 9.
					if ((selectedIndex -= 6) < 0)
						selectedIndex = (order.length - 1);
					break;
				case 4:
				case 27:
					if ((selectedIndex += 6) >= order.length)
						selectedIndex = 0;
					break;
				case 5:
				case 26:
					// Keys 5 and 26 are the only ones that return true.
					return true;
			}
			// Keeps the selection inside the six-row window starting at offset.
			if (selectedIndex >= offset + 6)
				offset = (selectedIndex - 5);
			else if (selectedIndex < offset)
				offset = selectedIndex;
		}
		return false;
	}
}
