import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Input stream inflating a gzip file (magic 1f 8b) or raw deflate data,
 * handed on to java.util.zip.
 */
public class InflateInputStream extends InputStream {
    private final InputStream source;
    private Inflater inflater;

    public InflateInputStream(InputStream compressed) throws IOException {
        // peek at the first two bytes to tell gzip from raw deflate data
        PushbackInputStream input = new PushbackInputStream(compressed, 2);
        byte magic[] = new byte[2];
        int length = 0;
        int c;

        // read may return fewer bytes than asked. A stream shorter than two bytes is taken as raw
        // deflate data.
        while (length < 2 && (c = input.read(magic, length, 2 - length)) > 0) {
            length += c;
        }
        // Pushed back so that either decoder also reads the first bytes; the capacity of 2 covers
        // them.
        input.unread(magic, 0, length);

        if (length == 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b) {
            source = new GZIPInputStream(input);
        }
        else {
            // nowrap mode may need an extra dummy byte after the data
            inflater = new Inflater(true);
            source = new InflaterInputStream(
                    new SequenceInputStream(input, new ByteArrayInputStream(new byte[1])), inflater);
        }
    }

    public int read() throws IOException {
        return source.read();
    }

    public int read(byte b[], int off, int len) throws IOException {
        return source.read(b, off, len);
    }

    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        source.close();

        if (inflater != null) {
            // our own inflater is not ended by InflaterInputStream
            inflater.end();
            inflater = null;
        }
    }
}
