import java.util.Vector;

/**
 * The root node of a file system. It lists the names of its template nodes and
 * the entries those templates list (e.g. the device's roots), and resolves its
 * children through the templates.
 */
public class FileSystemRoot extends FileNode
{
   // the template nodes (parent == null) that resolve the children of all nodes
   public Vector roots;

   private final boolean caseSensitive;

   public FileSystemRoot(boolean caseSensitive, String name, FileNode[] roots) throws FileSystemException
   {
      // A null name makes the root "/".
      super(null, name != null ? name : "/");

      this.caseSensitive = caseSensitive;
      this.roots = new Vector();

      // A null array gives a root without templates, which lists nothing and resolves nothing.
      if (roots != null)
      {
         for (int i = 0; i < roots.length; i++)
            this.roots.addElement(roots[i]);
      }
   }

   protected void loadEntries()
   {
      // The entries of all templates are merged in the order of the templates.
      for (int i = 0; i < roots.size(); i++)
      {
         FileNode template = (FileNode)roots.elementAt(i);

         // a named template is a directory of the root (e.g. "Internet")
         String name = template.getName();

         if (name != null)
            addEntry(name);

         // the entries the template lists itself (e.g. "root1/"); a template is
         // its own root, so list() gives no ".." and never calls getRoot()
         String[] names = template.list();

         for (int j = 0; j < names.length; j++)
            addEntry(names[j]);
      }
   }

   protected FileNode lookupChild(String name) throws FileSystemException
   {
      // The first listed name that matches ignoring case is used, e.g. "ROOT1/" becomes "root1/".
      // A name that matches nothing is passed on unchanged.
      if (!caseSensitive)
      {
         // use the listed spelling of the name
         String[] names = list();

         for (int i = 0; i < names.length; i++)
         {
            if (names[i].equalsIgnoreCase(name))
            {
               name = names[i];
               break;
            }
         }
      }

      return super.lookupChild(name);
   }
}
