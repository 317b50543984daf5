import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Makes the MIDlet's resources from the plain text sources in a folder:
 * the main string table (defines.txt -> /defines) and the data pak (the fonts
 * font0..2.txt, the locale tables xx.lng.txt and the MIDI note table), whose MD5
 * goes into string 110 of the main table.
 * Usage: java tools/ResourceBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class ResourceBuilder {

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Map<Integer, String> defines = readTable(new File(src, "defines.txt"));

        List<String> names = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Font i is named by define 98 - i, so font0 by 98 and font2 by 96.
            names.add(defines.get(98 - i));
            entries.add(font(new File(src, "font" + i + ".txt")));
        }
        for (File f : src.listFiles()) {
            if (f.getName().endsWith(".lng.txt")) {
                names.add(f.getName().substring(0, 2) + defines.get(78));
                entries.add(strings(readTable(f)));
            }
        }
        names.add(defines.get(102));
        entries.add(notes());

        byte[] pak = pak(names, entries);
        Files.write(new File(out, defines.get(89).substring(1)).toPath(), pak);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(pak)) {
            md5.append(String.format("%02x", b & 0xFF));
        }
        // Only the pak is hashed, so storing its MD5 in defines leaves it unchanged.
        defines.put(110, md5.toString());
        Files.write(new File(out, "defines").toPath(), strings(defines));
    }

    /** Reads "index=text" lines; # starts a comment line, \n stands for a line break. */
    static Map<Integer, String> readTable(File f) throws IOException {
        Map<Integer, String> table = new TreeMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // A line without '=' or with a non-numeric index throws; a repeated index keeps the
            // last text.
            table.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1).replace("\\n", "\n"));
        }
        return table;
    }

    /** A string table in the format of Strings.readStrings; gaps hold "...". */
    static byte[] strings(Map<Integer, String> table) throws IOException {
        // count is the highest index + 1; an empty table throws here.
        int count = ((TreeMap<Integer, String>) table).lastKey() + 1;
        StringBuilder chars = new StringBuilder();
        for (String s : table.values()) {
            // "." is added so the "..." filler of gaps always has a code.
            for (char c : (s + ".").toCharArray()) {
                if (chars.indexOf(String.valueOf(c)) < 0) {
                    chars.append(c);
                }
            }
        }
        // A code fills the low seven bits; bit 7 marks a string's last character.
        if (chars.length() > 128) {
            throw new IOException("more than 128 characters in a table");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(chars.length());
        // Low bytes of all characters first, then all high bytes.
        for (int i = 0; i < chars.length(); i++) {
            bytes.write(chars.charAt(i));
        }
        for (int i = 0; i < chars.length(); i++) {
            bytes.write(chars.charAt(i) >> 8);
        }
        bytes.write(count);
        bytes.write(count >> 8);
        for (int i = 0; i < count; i++) {
            String s = table.getOrDefault(i, "...");
            // An empty string would write no byte and so no end mark.
            if (s.isEmpty()) {
                throw new IOException("empty string " + i);
            }
            for (int j = 0; j < s.length(); j++) {
                // With characters "ab.", "ab" is written as 0x00 0x81.
                bytes.write(chars.indexOf(s.substring(j, j + 1)) | (j == s.length() - 1 ? 128 : 0));
            }
        }
        return bytes.toByteArray();
    }

    /** A Font2 file from "height N" and "char CODE" blocks of '#' and '.' rows. */
    static byte[] font(File f) throws IOException {
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        int height = 0;
        int count = 0;
        List<String> lines = Files.readAllLines(f.toPath());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("height ")) {
                height = Integer.parseInt(line.substring(7));
            } else if (line.startsWith("char ")) {
                // A glyph is as wide as its first row. Each row packs into width / 8 bytes rounded
                // up, with the leftmost pixel in bit 7, so width 10 "##........" gives 0xC0 0x00.
                int width = lines.get(i + 1).length();
                glyphs.write(Integer.parseInt(line.substring(5)));
                glyphs.write(width);
                for (int row = 1; row <= height; row++) {
                    String bits = lines.get(i + row);
                    for (int x = 0; x < width; x += 8) {
                        int b = 0;
                        for (int k = 0; k < 8 && x + k < width; k++) {
                            b |= bits.charAt(x + k) == '#' ? 0x80 >> k : 0;
                        }
                        glyphs.write(b);
                    }
                }
                count++;
                // Skips the rows; height must be set before the first char block.
                i += height;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(height);
        bytes.write(count);
        glyphs.writeTo(bytes);
        return bytes.toByteArray();
    }

    /** The MIDI note of each 10-bit PSG tone period (3579545 Hz clock, 32 per cycle). */
    static byte[] notes() {
        byte[] notes = new byte[1024];
        for (int period = 0; period < 1024; period++) {
            // Period 0 counts as 1. Period 254 gives about 440 Hz, note 69; period 1 gives a note
            // above 127, clamped.
            double hz = 3579545.0 / (32 * Math.max(period, 1));
            long note = Math.round(69 + 12 * Math.log(hz / 440) / Math.log(2));
            notes[period] = (byte) Math.max(0, Math.min(127, note));
        }
        return notes;
    }

    /**
     * A pak as PakNode reads it: a header block (entry count, then each entry's
     * name and offset after the header), then the entry blocks. A block is an
     * int of its length with flags in the high byte (1: bytes XOR-masked with the
     * length, 0: raw deflate data) followed by its bytes.
     */
    static byte[] pak(List<String> names, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.write(names.size());
        h.write(names.size() >> 8);
        for (int i = 0; i < names.size(); i++) {
            // writeUTF puts a big-endian two-byte length before the name, unlike the little-endian
            // ints.
            h.writeUTF(names.get(i));
            // Offsets count from the start of the entry blocks.
            writeIntLE(h, body.size());
            // nowrap: raw deflate with no zlib header or checksum.
            Deflater deflater = new Deflater(9, true);
            deflater.setInput(entries.get(i));
            deflater.finish();
            // One deflate call must take all output; the spare 1024 bytes allow for data that does
            // not compress.
            byte[] buffer = new byte[entries.get(i).length + 1024];
            int length = deflater.deflate(buffer);
            writeIntLE(new DataOutputStream(body), length);
            body.write(buffer, 0, length);
        }
        byte[] head = header.toByteArray();
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        // Flag 1 goes in the high byte. Each header byte is XORed with the length's low byte, so a
        // length of 300 gives 44.
        writeIntLE(new DataOutputStream(pak), head.length | 1 << 24);
        for (byte b : head) {
            pak.write(b ^ head.length);
        }
        body.writeTo(pak);
        return pak.toByteArray();
    }

    static void writeIntLE(DataOutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
