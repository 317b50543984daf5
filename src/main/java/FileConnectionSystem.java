/*
 * Exposes the device's file systems as directory nodes. An instance made with the no-argument
 * constructor serves as the template: it lists the roots from FileSystemRegistry and, through
 * resolveChild, creates one node for each directory reached. Each such node opens its directory
 * once in its constructor to record the entry names, and builds its URL by joining its ancestors'
 * names. Files are read through FileConnection objects that connectionOf opens and keeps for each
 * directory until closeConnectionOf closes them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Files of the device's file systems (JSR-75 FileConnection). The template lists
 * the device's roots (e.g. "root1/"), the nodes below are directories, named with
 * a trailing "/", that list their entries and open their files.
 */
public class FileConnectionSystem extends FileNode {
    // connections of the files being read, by file name
    private Hashtable connections;

    /**
     * Template form: its connection table stays null, because only the directory nodes made by
     * resolveChild open files.
     */
    public FileConnectionSystem() {
    }

    private FileConnectionSystem(FileNode parent, String name) throws FileSystemException {
        super(parent, name);
        connections = new Hashtable();
        try {
            FileConnection directory = (FileConnection)Connector.open(getUrl(), Connector.READ);
            try {
                Enumeration names = directory.list();
                while (names.hasMoreElements()) {
                    addEntry((String)names.nextElement());
                }
            }
            finally {
                directory.close();
            }
        }
        catch (Exception ex) {
            // Any failure while opening or listing the directory becomes error code 18, and no
            // node is returned.
            throw new FileSystemException(ex, 18);
        }
    }

    public static FileConnection connectionOf(FileConnectionSystem directory, String filename) throws
            IOException {
        // Appending the file name works because every directory name here, and so every directory
        // URL, ends with a slash.
        FileConnection file = (FileConnection)Connector.open(directory.getUrl() + filename, Connector.READ);
        // A missing file is closed at once and reported as code 4, so no connection is stored for
        // it.
        if (!file.exists()) {
            file.close();
            throw new FileSystemException(4);
        }
        // kept until the stream is closed
        directory.connections.put(filename, file);
        return file;
    }

    public static void closeConnectionOf(FileConnectionSystem directory, String filename) throws
            IOException {
        FileConnection file = (FileConnection)directory.connections.remove(filename);
        if (file != null) {
            file.close();
        }
    }

    /**
     * Recursion ends at the first node whose parent is not a FileConnectionSystem, which is the
     * node directly below FileSystemRoot.
     */
    private String getUrl() {
        // e.g. "file:///root1/dir/"
        if (parent instanceof FileConnectionSystem) {
            return ((FileConnectionSystem)parent).getUrl() + name;
        }
        else {
            return "file:///" + name;
        }
    }

    protected void loadEntries() {
        if (parent == null) {
            // the template lists the roots of the device
            try {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    String root = (String)roots.nextElement();
                    addEntry(root.endsWith("/") ? root : root + "/");
                }
            }
            catch (Exception ex) {
                // no access to the file systems
            }
        }
    }

    protected FileNode resolveChild(FileNode parent, String name) throws
            FileSystemException {
        // Under the root, only names this template listed (the device's roots) are accepted. Below
        // that, only names that end in "/" and that the parent listed are accepted, so plain files
        // never become nodes and get null.
        if (parent instanceof FileSystemRoot ? hasEntry(name)
            : parent instanceof FileConnectionSystem && name.endsWith("/") && parent.hasEntry(name)) {
            return new FileConnectionSystem(parent, name);
        }
        else {
            return null;
        }
    }

    protected InputStream onOpenInput(String filename) throws
            FileSystemException {
        try {
            return new FileEntryInputStream(this, filename);
        }
        catch (FileSystemException ex) {
            // A FileSystemException from the stream keeps its own code; any other failure is
            // reported as code 19.
            throw ex;
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 19);
        }
    }

    protected long onGetSize(String filename) throws
            FileSystemException {
        try {
            FileConnection file = (FileConnection)Connector.open(getUrl() + filename, Connector.READ);
            try {
                return file.fileSize();
            }
            finally {
                file.close();
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 19);
        }
    }
}
