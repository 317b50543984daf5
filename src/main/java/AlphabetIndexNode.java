/*
 * Presents a remote file index as a two-level directory tree. The root's Internet entry lists one
 * directory per initial letter, and each letter directory lists the display names that start with
 * that letter. The index is downloaded once, inflated and parsed into the static index, whose keys
 * are remote file names and whose values are display names. configure must set the base URL, the
 * index name and the cache node before the first resolve. Opening a file maps the display name
 * back to its remote name and serves it from the cache node when it is there. Otherwise it
 * downloads the file, stores the raw bytes in the cache, and evicts the smallest cached file when
 * more than five are held.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class AlphabetIndexNode extends FileNode {
    private static String basePath;
    private static String indexName;
    /**
     * Keys are remote file names and values are display names. Once loaded, it is shared by every
     * node for the life of the class.
     */
    private static LocalizedStrings index;
    /**
     * Both arrays have one slot per character of the 27-character alphabet string. They are
     * rebuilt by buildLetterIndex each time a letter index node is constructed.
     */
    private static boolean letterPresent[];
    private static int letterCounts[];
    private static FileNode storage;

    /**
     * Parentless node named Internet that holds no entries of its own; the listed nodes are built
     * by resolveChild.
     */
    public AlphabetIndexNode() {
        super(null, "Internet");
    }

    private AlphabetIndexNode(FileNode parent,
                              String name,
                              boolean isLetterIndex) throws FileSystemException {
        super(parent, name);
        try {
            if (isLetterIndex) {
                if (index == null) {
                    // download and parse the index once
                    byte indexData[] = GameEngine.downloadUrl(basePath + "/" + indexName, true);
                    index = new LocalizedStrings(wrapGzip(new ByteArrayInputStream(indexData)));
                }
                buildLetterIndex();

                // one directory per letter in use, e.g. "A-05/"
                for (int i = 0; i < letterPresent.length; i++) {
                    if (letterPresent[i]) {
                        // A directory name is the letter, a dash, the count padded to two digits,
                        // and a slash. For example, 7 names starting with b give "B-07/", and 123
                        // names give "B-123/".
                        addEntry("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".substring(i, i + 1) +
                                 "-" + (letterCounts[i] < 10 ? "0" + letterCounts[i]
                                        : "" + letterCounts[i]) + "/");
                    }
                }
            }
            else {
                // the first character of the name is the letter of the directory
                char firstLetter = name.charAt(0);

                // find matching entries
                Enumeration allNames = index.values();

                while (allNames.hasMoreElements()) {
                    String scanName = (String)allNames.nextElement();
                    char scanFirst = scanName.toUpperCase().charAt(0);

                    // A name matches if its upper-cased first character equals the directory
                    // letter. So the "#" directory collects every name whose first character lies
                    // outside A to Z.
                    if (firstLetter == scanFirst ||
                        firstLetter == '#' && (scanFirst < 'A' || scanFirst > 'Z')) {
                        addEntry(scanName);
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 18);
        }
    }

    public static final void configure(String aBasePath, String anIndexName, FileNode aStorage) {
        basePath = aBasePath;
        indexName = anIndexName;
        storage = aStorage;
    }

    private void buildLetterIndex() {
        // index letter counts
        letterCounts = new int["ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length()];
        letterPresent = new boolean["ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length()];
        Enumeration allNames = index.values();

        while (allNames.hasMoreElements()) {
            String scanName = (String)allNames.nextElement();
            char firstLetter = scanName.charAt(0);

            // normalise lowercase letters
            if (firstLetter >= 'a' && firstLetter <= 'z') {
                firstLetter = (char)(firstLetter - 'a' + 'A');
            }

            // anything other than a letter counts as a symbol
            if (firstLetter < 'A' || firstLetter > 'Z') {
                firstLetter = '#';
            }

            // index statistics
            letterPresent["ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(firstLetter)] = true;
            letterCounts["ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(firstLetter)]++;
        }
    }

    protected FileNode resolveChild(FileNode parent, String name) throws
            FileSystemException {
        // A root child called Internet becomes the letter index, and any name ending in "/" under
        // an AlphabetIndexNode becomes a letter directory. Anything else is left for other node
        // types by returning null.
        if (parent instanceof FileSystemRoot && name.equals("Internet")) {
            return new AlphabetIndexNode(parent, name, true);
        }
        else if (parent instanceof AlphabetIndexNode && name.endsWith("/")) {
            return new AlphabetIndexNode(parent, name, false);
        }
        else {
            return null;
        }
    }

    protected String readName() {
        // A direct child of the root gets a trailing slash so it lists as a directory. Letter
        // directories already carry their slash in the name.
        if (parent instanceof FileSystemRoot) {
            // root must be a directory
            return name + "/";
        }
        else {
            return name;
        }
    }

    protected InputStream onOpenInput(String filename) throws FileSystemException {
        try {
            // get remote path
            String remoteName = findEntryName(filename);

            // local cache name: requested name with the remote extension
            String localName = stripExtension(filename) + getExtension(remoteName);

            // search for cached entry
            if (storage.hasEntry(localName)) {
                // Cached .gz files hold the compressed bytes exactly as downloaded, so they are
                // inflated again on every open.
                if (getExtension(localName).toLowerCase().equals(".gz")) {
                    // keep extension for cache file but unzip
                    return wrapGzip(storage.openInput(localName));
                }
                else {
                    return storage.openInput(localName);
                }
            }
            else {
                // keep the cache small, the first entry is never dropped
                String allFiles[] = storage.list();

                // Eviction starts only at six or more cached files and removes one file per
                // download. The scan begins at index 1, so the first name returned by
                // storage.list() is never deleted. With sizes 90, 40, 70, 20, 60, 80, the file of
                // size 20 is dropped.
                if (allFiles.length > 5) {
                    int smallestIndex = 1;
                    for (int i = 2; i < allFiles.length; i++) {
                        long smallestSize = storage.getSize(allFiles[smallestIndex]);
                        long size = storage.getSize(allFiles[i]);
                        if (size < smallestSize) {
                            // record new smallest
                            smallestIndex = i;
                        }
                    }
                    // drop smallest entry
                    storage.delete(allFiles[smallestIndex]);
                }

                // go online & download
                byte downloaded[] = GameEngine.downloadUrl(basePath + "/" + remoteName, true);

                // save to cache
                OutputStream output = storage.openOutput(localName);
                // The raw downloaded bytes are cached before any inflation, which matches how
                // cached .gz entries are read back above.
                output.write(downloaded);
                output.close();

                if (getExtension(localName).toLowerCase().equals(".gz")) {
                    return wrapGzip(new ByteArrayInputStream(downloaded));
                }
                else {
                    return new ByteArrayInputStream(downloaded);
                }
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 19);
        }
    }

    /**
     * Linear reverse lookup over all keys. It returns the first remote name, in enumeration order,
     * whose display name equals listedName, or null if no display name matches.
     */
    private String findEntryName(String listedName) {
        Enumeration remoteNames = index.keys();

        while (remoteNames.hasMoreElements()) {
            String remoteName = (String)remoteNames.nextElement();

            if (index.getString(remoteName).equals(listedName)) {
                return remoteName;
            }
        }
        return null;
    }

    private InputStream wrapGzip(InputStream zipped) throws IOException {
        return new InflateInputStream(zipped);
    }
}
