/*
 * Implements an abstract node of a virtual file tree whose roots combine several storage backends.
 * Each node keeps a lazily loaded list of child names. Name-based operations (create, delete,
 * open, size) check the name, call a protected on* hook that subclasses override, and then update
 * that list. Child lookup asks every backend held by the shared FileSystemRoot to resolve the
 * name, and the first non-null answer wins. Static path helpers split slash-separated paths, so
 * navigate and openFile can walk from the root one segment at a time.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FileNode
{
   protected FileNode parent;
   protected String name;        

   /**
    * Child names, null until first needed; every public entry method goes through ensureLoaded
    * before touching it.
    */
   private Vector entries;

   protected FileNode()
   {
      super();
   }

   protected FileNode(FileNode parent, String name)
   {
      super();
      this.parent = parent;
      this.name = name;
   }

   /**
    * Builds a root node over the given backend nodes; lookups later ask the backends in array
    * order.
    */
   public final static FileSystemRoot createRoot(boolean caseSensitive, String name, FileNode[] roots) throws FileSystemException
   {
      return new FileSystemRoot(caseSensitive, name, roots);
   }

   public final FileSystemRoot getRoot()
   {
      // Walks parent links upward until a node with no parent is reached, so the topmost node must
      // be a FileSystemRoot or the cast fails.
      return isRoot() ? (FileSystemRoot)this : parent.getRoot();
   }

   public final FileNode getNearestDirectory()
   {
      return isRoot() ? this : parent;
   }

   public final String getName()
   {
      // A null stored name yields null without calling the readName hook; otherwise subclasses may
      // rewrite the name through readName.
      return name != null ? readName() : null;
   }

   public final String getPath()
   {
      // Concatenates names from the root down and adds no separator of its own, so any slashes
      // must already be part of the names.
      return isRoot() ? getName() : (parent.getPath() + getName());
   }

   public boolean isRoot()
   {
      return parent == null;
   }

   /**
    * Non-root nodes get an extra leading ".." entry, so a node with two children lists three
    * names.
    */
   public final String[] list()
   {
      ensureLoaded();

      int n = 0, k = 0;
      String[] names;

      if (isRoot())
         names = new String[entries.size()];
      else
         names = new String[entries.size() + 1];

      if (!isRoot())
         names[n++] = "..";

      for (int i = 0; i < entries.size(); i++)
         names[n++] = (String)entries.elementAt(k++);

      return names;
   }

   public final void addEntry(String name)
   {
      ensureLoaded();
      entries.addElement(name);
   }

   public final void removeEntry(String name)
   {
      ensureLoaded();
      entries.removeElement(name);
   }

   public final boolean hasEntry(String name)
   {
      ensureLoaded();

      return entries.contains(name);
   }

   /**
    * Adding an existing name is ignored and onCreate is not called again; the entry is recorded
    * only after onCreate returns without throwing.
    */
   public final void create(String name) throws FileSystemException
   {
      checkName(name);

      if (!hasEntry(name))
      {
         onCreate(name);
         addEntry(name);
      }
   }

   /**
    * onDelete runs even when the name is not listed, and the entry is removed only if onDelete
    * succeeds.
    */
   public final void delete(String name) throws FileSystemException
   {
      checkName(name);

      onDelete(name);
      removeEntry(name);
   }

   /**
    * A trailing slash marks a directory; otherwise a name counts as one only if it equals the name
    * of one of the root's backend nodes.
    */
   public boolean isDirectory(String path)
   {
      if (path.endsWith("/"))
         return true;
      else
      {
         FileSystemRoot root = getRoot();

         for (int i = 0; i < root.roots.size(); i++)
         {
            FileNode node = (FileNode)root.roots.elementAt(i);

            String testname = node.getName();

            if (testname != null && testname.equals(path))
               return true;
         }

         return false;
      }
   }

   public final FileNode getChild(String name) throws FileSystemException
   {
      // ".." goes to the parent, which is null at the root; any other name is resolved through the
      // backends.
      return name.equals("..") ? parent : lookupChild(name);
   }

   public final LittleEndianInputStream openInput(String name) throws FileSystemException
   {
      checkName(name);

      // directories and roots cannot be opened as files
      if (isDirectory(name))
         throw new FileSystemException(3);

      // A null stream from the hook is passed through as null rather than being wrapped.
      InputStream stream = onOpenInput(name);

      if (stream != null)
      {
         return
            stream instanceof LittleEndianInputStream
            ? (LittleEndianInputStream)stream
            : new LittleEndianInputStream(stream);
      }
      else
         return null;
   }

   public final DataWriter openOutput(String name) throws FileSystemException
   {
      checkName(name);

      // directories and roots cannot be opened as files
      if (isDirectory(name))
         throw new FileSystemException(3);

      // The entry is created before the stream is opened, so a new file appears in the listing
      // even if the hook later returns null.
      create(name);

      OutputStream stream = onOpenOutput(name);

      if (stream != null)
      {
         return
            stream instanceof DataWriter
            ? (DataWriter)stream
            : new DataWriter(stream);
      }
      else
         return null;
   }

   public final long getSize(String name) throws FileSystemException
   {
      checkName(name);

      long size = onGetSize(name);

      // A size of zero, which the default hook returns, is reported as error code 1, so empty
      // files cannot be sized.
      if (size == 0)
         throw new FileSystemException(1);
      else
         return size;
   }

   private void ensureLoaded()
   {
      // The empty list is assigned before loadEntries runs, so a subclass can call addEntry from
      // inside loadEntries without looping back here.
      if (entries == null)
      {
         entries = new Vector();
         loadEntries();
      }
   }

   private void checkName(String name) throws FileSystemException
   {
      if (name.equals(".."))
         throw new FileSystemException(2);
   }

   protected FileNode resolveChild(FileNode parent, String name) throws FileSystemException
   {
      return null;
   }

   protected String readName()
   {
      return name;
   }

   protected void loadEntries()
   {
   }

   /**
    * Tries each backend in turn with this node as the parent; when every backend returns null,
    * error code 4 is thrown.
    */
   protected FileNode lookupChild(String name) throws FileSystemException
   {
      FileSystemRoot root = getRoot();

      for (int i = 0; i < root.roots.size(); i++)
      {
         FileNode node = ((FileNode)root.roots.elementAt(i)).resolveChild(this, name);

         if (node != null)
            return node;
      }

      throw new FileSystemException(4);
   }

   /**
    * The default hooks refuse every operation with error code 1; backends override only the ones
    * they support.
    */
   protected void onCreate(String name) throws FileSystemException
   {
      throw new FileSystemException(1);
   }

   protected void onDelete(String name) throws FileSystemException
   {
      throw new FileSystemException(1);
   }

   protected InputStream onOpenInput(String name) throws FileSystemException
   {
      throw new FileSystemException(1);
   }

   protected OutputStream onOpenOutput(String name) throws FileSystemException
   {
      throw new FileSystemException(1);
   }

   protected long onGetSize(String name) throws FileSystemException
   {
      return 0;
   }

   /**
    * For "/a/b" this gives "/a/"; a path with no usable separator, such as "file" or "/", gives
    * "/".
    */
   public static String getParentPath(String path)
   {
      int index = lastSeparatorIndex(path);

      return index < 0 ? "/" : path.substring(0, index + 1);
   }

   /**
    * For "/a/b" this gives "b", and for "/a/b/" it gives "b/", keeping the trailing slash.
    */
   public static String getBaseName(String path)
   {
      int index = lastSeparatorIndex(path);

      return index < 0 ? path : path.substring(index + 1, path.length());
   }

   /**
    * The path must start with "/" and each segment must be followed by "/", as getParentPath
    * always returns; "/a/b/" visits "a" and then "b".
    */
   public FileNode navigate(String path) throws FileSystemException
   {
      FileNode node = getRoot();

      if (path.equals("/"))
         return node;
      else
      {
         int index = 1;

         do
         {
            int separatorIndex = path.indexOf("/", index);
            String subdir = path.substring(index, separatorIndex);

            try
            {
               node = node.getChild(subdir);
            }
            catch (FileSystemException ex)
            {
               // If the plain name is not found, it is retried as a directory name with a trailing
               // slash.
               node = node.getChild(subdir + "/");
            }

            index = separatorIndex + 1;
         }
         while (index < path.length());

         return node;
      }
   }

   public LittleEndianInputStream openFile(String path) throws FileSystemException
   {
      return navigate(getParentPath(path)).openInput(getBaseName(path));
   }

   public DataWriter openFileForWrite(String path) throws FileSystemException
   {
      return navigate(getParentPath(path)).openOutput(getBaseName(path));
   }

   /**
    * Returns -1 when the path has no slash or its only slash is the last character; a trailing
    * slash is ignored, so "/a/b/" yields 2.
    */
   protected static final int lastSeparatorIndex(String path)
   {
      int separator = "/".charAt(0);
      int index = path.indexOf(separator);

      if (index >= 0 && index != path.length() - 1)
      {
         if (path.endsWith("/"))
            return path.substring(0, path.length() - 1).lastIndexOf(separator);
         else
            return path.lastIndexOf(separator);
      }
      else
         return -1;
   }

   protected final static String getExtension(String path)
   {
      // The result keeps the dot, so "x.bin" gives ".bin"; a name with no dot makes substring
      // throw.
      return path.substring(path.lastIndexOf('.'), path.length());
   }

   protected final static String stripExtension(String path)
   {
      return path.substring(0, path.lastIndexOf('.'));
   }

   protected final static boolean endsWithAny(String[] ext, String path)
   {
      // Only the path is lower-cased, so the extensions passed in must already be lower case to
      // match.
      path = path.toLowerCase();

      for (int i = 0; i < ext.length; i++)
      {
         if (path.endsWith(ext[i]))
            return true;
      }

      return false;
   }
}
