/*
 * Exposes a .pak archive as a directory by decoding its framed blocks. Each block starts with a
 * little-endian int: the low 24 bits give the stored length and the top 8 bits are flags. If flag
 * bit 0 is set the bytes are XOR-masked; otherwise they are inflated. The first block is a table
 * holding an unsigned-short count, then for each entry a UTF name and a four-byte offset. Listing
 * reads only the names, while opening scans the table for the name and then skips that offset past
 * the table to reach the entry's own block.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file system entry for handling pack/unpack.
 */
public class PakNode extends FileNode {
    public final static String[] EXTENSIONS = new String[] {".pak"};

    public PakNode() {
    }

    private PakNode(FileNode parent, String name) throws FileSystemException {
        super(parent, name);
        try {
            LittleEndianInputStream input = parent.openInput(name);
            LittleEndianInputStream binary;
            try {
                binary = new LittleEndianInputStream(readEntryBytes(input));
            }
            finally {
                input.close();
            }
            int entries = binary.readUnsignedShort();

            for (int i = 0; i < entries; i++) {
                addEntry(binary.readUTF());
                // Skips the four-byte offset, which listing does not need.
                binary.skipFully(4);
            }
            binary.close();
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 18);
        }
    }

    private byte[] readEntryBytes(LittleEndianInputStream aStream) throws IOException {
        int lengthHeader = aStream.readInt();
        // low 24 bits: length, high 8 bits: flags
        int length = (lengthHeader & 0x00FFFFFF);
        // Example: header 0x01000003 gives length 3 and flag 1, so each of the three bytes is
        // XORed with 3.
        int flag = ((lengthHeader >> 24) & 0x000000FF);
        byte data[] = new byte[length];
        aStream.read(data);
        if ((flag & 1) != 0) {
            // XOR-masked with the length, not compressed
            for (int i = 0; i < data.length; i++) {
                // Only the low 8 bits of the length affect the mask, because the result is cast to
                // byte.
                data[i] = (byte)(data[i] ^ data.length);
            }
        }
        else {
            return rawInflate(data);
        }
        return data;
    }

    private byte[] rawInflate(byte data[]) throws IOException {
        InflateInputStream stream = new InflateInputStream(new ByteArrayInputStream(data));
        LittleEndianInputStream binary = new LittleEndianInputStream(stream);
        byte inflated[] = binary.readAll();
        binary.close();
        
        return inflated;
    }

    protected FileNode resolveChild(FileNode parent, String name) throws
            FileSystemException {
        if (endsWithAny(EXTENSIONS, name)) {
            return new PakNode(parent, name);
        }
        else {
            return null;
        }
    }

    protected String readName() {
        return name + "/";
    }

    protected InputStream onOpenInput(String filename) throws
            FileSystemException {
        try {
            LittleEndianInputStream input = this.parent.openInput(name);
            try {
                LittleEndianInputStream binary = new LittleEndianInputStream(readEntryBytes(input));
                int entries = binary.readUnsignedShort();

                for (int i = 0; i < entries; i++) {
                    String entryName = binary.readUTF();
                    int entryOffset = binary.readInt();

                    if (entryName.equals(filename)) {
                        binary.close();
                        // start from here...
                        input.skipFully(entryOffset);
                        return new ByteArrayInputStream(readEntryBytes(input));
                    }
                }
                binary.close();
            }
            finally {
                input.close();
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 19);
        }
        // Reached when no table entry's name equals filename.
        throw new FileSystemException(19);
    }
}
