/*
 * A directory browser built on FileList. A path given to setPath is applied lazily at the next
 * refresh, which runs on paint and resetAnim. A favourites table maps each opened file name to the
 * directory path it was opened from. refresh rebuilds the items when the directory changes or the
 * view switches between the directory and favourites. handleKey descends into the selected entry
 * or ascends on key 9, and key 8 toggles favourites.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileBrowser extends FileList
{
	private String pendingPath;
	private String currentPath;
	private FileSystemRoot root;
	private FileNode directory;
	private boolean showingFavorites;
	private boolean wasFavorites;
	private Hashtable favorites;

	public FileBrowser(String title) throws FileSystemException
	{
		super(title);
		setRoots(null, null, true, null, null);
		favorites = new Hashtable();
	}

	public final void setRoots(String[] extensions, String[] excludedExts, boolean caseSensitive, String rootName, FileNode[] roots)
			throws FileSystemException
	{
		setExtensions(extensions, excludedExts);
		root = FileNode.createRoot(caseSensitive, rootName, roots);
		directory = null;
		// A null directory makes the next resetAnim start again from the new root.
		pendingPath = (currentPath = null);
	}

	public final FileSystemRoot getRoot()
	{
		return root;
	}

	public final void setPath(String path)
	{
		// A request for the path already shown is ignored, so no navigation happens.
		if (path != null && !path.equals(currentPath))
			pendingPath = path;
	}

	public final String getPath()
	{
		if (currentPath != null)
			return currentPath;
		if (pendingPath != null)
			return pendingPath;
		throw new IllegalStateException();
	}

	public final LittleEndianInputStream openSelected() throws IOException
	{
		String filename = getSelectedName();
		if (showingFavorites)
			return directory.openFile((String) favorites.get(filename) + filename);
		favorites.put(filename, currentPath);
		return directory.openInput(filename);
	}

	protected final void resetAnim()
	{
		super.resetAnim();
		setSoftKeys(backLabel, doneLabel);
		if (directory == null)
		{
			directory = root;
			// On first display, event 1200 is dispatched synchronously with this browser as its
			// argument.
			GameEngine.getEventQueue().dispatch(1200, this);
		}
		showingFavorites = false;
		refresh();
	}

	protected final void paint(PixelBuffer buffer)
	{
		refresh();
		super.paint(buffer);
	}

	private void refresh()
	{
		if (pendingPath != null)
		{
			try
			{
				// If navigation fails the current directory is kept, and the pending path is
				// cleared either way.
				directory = directory.navigate(pendingPath);
			}
			catch (FileSystemException e)
			{
			}
			pendingPath = null;
		}
		if (!directory.getPath().equals(currentPath))
		{
			// After a directory change, wasFavorites is set opposite to the current view, so
			// exactly one of the two rebuild branches below runs.
			wasFavorites = !showingFavorites;
			currentPath = directory.getPath();
		}
		if (wasFavorites && !showingFavorites)
		{
			clearItems();
			addFiles(directory.list());
		}
		if (showingFavorites && !wasFavorites)
		{
			clearItems();
			Enumeration keys = favorites.keys();
			while (keys.hasMoreElements())
				addFile((String) keys.nextElement());
		}
		// Resetting the flag stops rebuilds until the directory or view changes again.
		wasFavorites = showingFavorites;
	}

	protected final boolean handleKey(int keyCode)
	{
		boolean ascend = keyCode == 9;
		if (ascend || super.handleKey(keyCode))
		{
			showBusy();
			try
			{
				if (ascend)
					directory = directory.getNearestDirectory();
				else if (getSelectedType() != -1)
					directory = directory.getChild(getSelectedName());
			}
			catch (FileSystemException e)
			{
				// Only error code 18 is passed on as event -1; any other code returns true at
				// once.
				if (e.getErrorCode() != 18)
					return true;
				GameEngine.getEventQueue().post(-1, e);
			}
			catch (OutOfMemoryError e)
			{
				// On running out of memory, the current directory is kept and collection is
				// requested.
				System.gc();
			}
			hideBusy();
		}
		else if (keyCode == 8 && favorites.size() > 0)
			showingFavorites = !showingFavorites;
		return false;
	}
}
