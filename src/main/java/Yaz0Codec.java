/**
 * Compressor and decompressor for a byte-oriented LZ format that finds matches through a hash table of
 * 3-byte sequences. Bit 0 of the first header byte marks compressed data; bit 1 selects the 9-byte header
 * with 32-bit sizes.
 */
public final class Yaz0Codec {

    /**
     * The flag byte selects the header size: 9 bytes when bit 1 is set, otherwise 3. In the 9-byte
     * form, offsets 1 and 5 hold 32-bit little-endian values, as compress writes them.
     */
    static int headerSize(byte[] data) {
        return (data[0] & 0x2) == 0x2 ? 9 : 3;
    }

    /**
     * A 9-byte header keeps the decoded size as 4 bytes at offset 5. A 3-byte header keeps it as
     * the single byte at offset 2, so that form describes at most 255 bytes.
     */
    public static long readDecodedSize(byte[] data) {
        if (headerSize(data) == 9) {
            return readLittleEndian(data, 5, 4);
        } else {
            return readLittleEndian(data, 2, 1);
        }
    }


    /**
     * Compresses the data. If compression does not pay off, the data is stored uncompressed.
     *
     * @param src data to compress
     * @return compressed data, including the header
     */
    public static byte[] compress(byte[] src) {
        // Output starts at 13, after the 9-byte header and the first 4-byte control word, whose
        // place groupPos reserves.
        int srcPos = 0, headerLen = 9;
        int outPos = headerLen + 4;
        // Each token shifts this control word right by one place, and a match also sets the new
        // top bit. The starting top bit is a marker that reaches bit 0 after 31 tokens, which
        // means the group is full.
        long groupBits = 0x80000000L;
        int groupPos = headerLen;
        // Leaves 400 bytes beyond the input length for the header and the control words.
        byte dst[] = new byte[src.length + 400];
        // The tables are indexed by a 12-bit hash of 3 bytes. head keeps the last position seen,
        // lastWindow keeps the 3 bytes found there, and used marks slots filled during a literal
        // step.
        int[] head = new int[4096];
        int[] lastWindow = new int[4096];
        byte[] used = new byte[4096];

        int p, mlen, llen;
        int token, matchPos = 0, i;
        int window = 0;
        // Matching stops 11 bytes before the end, so the reads at srcPos + 3 and while extending a
        // match stay inside src. The tail is sent as literals.
        final int win_end = src.length - 6 - 4 - 1;

        llen = 0;
        // Empty input becomes a stored block: flag 2, a total length of 9 and a size of 0.
        if (src.length == 0)
            return new byte[]{2, 9, 0, 0, 0, 0, 0, 0, 0}; // stored, 9-byte header, no data

        // The window holds the next 3 input bytes as a 24-bit little-endian value.
        if (srcPos <= win_end) window = (int) readLittleEndian(src, srcPos, 3);

        while (srcPos <= win_end) {
            // The control word is full: write it and reserve room for the next one.
            if ((groupBits & 1L) == 1L) {
                // Store the data uncompressed if compression does not pay off.
                if (srcPos > 3 * (src.length >> 2) && outPos > srcPos - (srcPos >> 5)) {
                    // Stored form: flag 2, the total length at offset 1, the input length at
                    // offset 5, then the raw bytes. For example, with 1000 input bytes checked at
                    // srcPos 800, this form is chosen once outPos exceeds 775.
                    byte[] dest = new byte[src.length + 9];
                    dest[0] = (byte) 0x2;
                    writeLittleEndian(dest, 1, src.length + headerLen, 4);
                    writeLittleEndian(dest, 5, src.length, 4);
                    System.arraycopy(src, 0, dest, headerLen, src.length);
                    return dest;
                }
                // The marker drops out, the group's first token moves to bit 0, and bit 31 is set.
                // After the decoder's 31 shifts the word therefore equals 1, which tells it to
                // load the next word.
                writeLittleEndian(dst, groupPos, groupBits >>> 1 | 0x80000000L, 4);
                groupPos = outPos;
                groupBits = 0x80000000L;
                outPos += 4;
            }

            // Example: window 0x123456 gives 0x123 ^ 0x123456 = 0x123575, masked to slot 0x575.
            p = (window >>> 12 ^ window) & 4095; // hash of the next 3 bytes
            i = head[p]; // last position with this hash
            mlen = lastWindow[p] ^ window; // zero if the same 3 bytes were seen there

            // Both tables are updated for the current position whether or not a match follows.
            lastWindow[p] = window;
            head[p] = srcPos;

            // found a copy:
            if (mlen == 0 && used[p] != 0 &&
                    (srcPos - i > 2 ||
                            // a run of one repeated byte may be copied from the previous position
                            (srcPos == i + 1 && llen >= 3 && srcPos > 3 &&
                                    src[srcPos] == src[srcPos - 3] &&
                                    src[srcPos] == src[srcPos - 2] &&
                                    src[srcPos] == src[srcPos - 1] &&
                                    src[srcPos] == src[srcPos + 1] &&
                                    src[srcPos] == src[srcPos + 2]))) {
                groupBits = groupBits >>> 1 | 0x80000000L;

                // check min match len
                if (src[i + 3] != src[srcPos + 3]) {
                    // A 3-byte match uses length code 1, which the decoder reads as 1 + 2. The
                    // 2-byte token holds the code in its low nibble and the hash slot in the next
                    // 12 bits. It carries no offset, so the decoder needs its own head table.
                    mlen = 1;
                    token = mlen | p << 4;
                    dst[outPos + 0] = (byte) (token >>> 0);
                    dst[outPos + 1] = (byte) (token >>> 8);
                    srcPos += mlen + 2;
                    outPos += 2;
                } else {
                    // compute real match length
                    matchPos = srcPos;
                    // The length is capped at the bytes left minus 4, and at 255, the most a
                    // single length byte can hold.
                    mlen = (mlen = src.length - 4 - srcPos + 1 - 1) > 255 ? 255 : mlen; // max size check
                    // The first four bytes are already known to be equal: three from the window
                    // comparison and the fourth from the check above.
                    srcPos += 4;
                    if (src[i + srcPos - matchPos] == src[srcPos]) {
                        srcPos++;
                        if (src[i + srcPos - matchPos] == src[srcPos]) {
                            srcPos++;
                            while (src[(i + (srcPos - matchPos))] == src[srcPos] && srcPos - matchPos < (mlen)) {
                                srcPos++;
                            }
                        }
                    }
                    mlen = srcPos - matchPos;
                    token = p << 4;
                    // Lengths 4 to 17 go into the nibble as 2 to 15. Longer ones leave the nibble
                    // at 0 and put the length in a third byte. For example, length 20 is written
                    // as the low and high bytes of p << 4, then 20.
                    if (mlen < 18) {
                        token |= mlen - 2;
                        dst[outPos + 0] = (byte) (token >>> 0);
                        dst[outPos + 1] = (byte) (token >>> 8);
                        outPos += 2;
                    } else {
                        token |= mlen << 16;
                        writeLittleEndian(dst, outPos, token, 3);
                        outPos += 3;
                    }
                }
                // The bytes inside the match are not hashed, so the window is read fresh at the
                // new position.
                llen = 0;
                window = (int) readLittleEndian(src, srcPos, 3);
            } else {
                // llen counts consecutive literals, which the single-byte-run case above needs.
                llen++;
                used[p] = 1;
                dst[outPos] = src[srcPos];
                groupBits >>>= 1;
                srcPos++;
                outPos++;
                // sliding window
                window = (window >>> 8 & 0xFFFF) | (src[srcPos + 2] & 0xFF) << 16;
            }
        }

        // handle remainder
        while (srcPos <= src.length - 1) {
            // The tail keeps the same group rules: when the marker reaches bit 0, the word is
            // written and a new one is reserved.
            if ((groupBits & 1) == 1) {
                writeLittleEndian(dst, groupPos, groupBits >>> 1 | 0x80000000L, 4);
                groupPos = outPos;
                groupBits = 0x80000000L;
                outPos += 4;
            }
            dst[outPos] = src[srcPos]; // the last bytes are always stored as literals
            srcPos++;
            outPos++;
            groupBits >>>= 1;
        }
        // The flags of the last group are moved down until the marker reaches bit 0, so it is
        // written like a full group. After 5 tokens this takes 26 shifts, leaving the flags in
        // bits 0 to 4.
        while ((groupBits & 1) != 1)
            groupBits >>>= 1;
        writeLittleEndian(dst, groupPos, groupBits >>> 1 | 0x80000000L, 4);

        // Flag 3 means compressed with a 9-byte header. The total output length goes at offset 1
        // and the input length at offset 5, and the buffer is trimmed to outPos.
        dst[0] = 3; // compressed, 9-byte header
        writeLittleEndian(dst, 1, outPos, 4);
        writeLittleEndian(dst, 5, src.length, 4);
        byte[] d = new byte[outPos];
        System.arraycopy(dst, 0, d, 0, outPos);
        return d;
    }

    /**
     * The switch falls through to gather size bytes, lowest first. A size outside 1 to 4 yields 0.
     */
    static long readLittleEndian(byte[] b, int pos, int size) {
        long val = 0;
        switch (size) {
            case 4:
                val |= ((long) b[pos + 3] & 0xFF) << 24;
            case 3:
                val |= ((long) b[pos + 2] & 0xFF) << 16;
            case 2:
                val |= ((long) b[pos + 1] & 0xFF) << 8;
            case 1:
                val |= ((long) b[pos + 0] & 0xFF) << 0;
        }
        return val;
    }

    /**
     * The switch falls through to write the lowest count bytes. Only counts of 2, 3 and 4 write
     * anything.
     */
    static void writeLittleEndian(byte[] dst, int pos, long value, int count) {
        switch (count) {
            case 4:
                dst[pos + 3] = (byte) (value >>> 24);
            case 3:
                dst[pos + 2] = (byte) (value >>> 16);
            case 2:
                dst[pos + 1] = (byte) (value >>> 8);
                dst[pos] = (byte) (value >>> 0);
                break;
        }
    }


    public static byte[] decompress(byte src[]) {
        long declaredSize = readDecodedSize(src);
        long payload = src.length - headerSize(src);
        // A three-byte match token yields at most 255 bytes of output.
        long maxSize = (src[0] & 1) != 1 ? payload : payload * 85;
        if (payload < 0 || declaredSize > maxSize || declaredSize > Integer.MAX_VALUE) {
            throw new IllegalArgumentException();
        }
        int size = (int) declaredSize;
        byte[] dst = new byte[size];

        int outPos = 0, srcPos = headerSize(src);
        // A value of 1 makes the loop read a control word before the first token, and again each
        // time the 31 flags are used up.
        long groupBits = 1;
        int p, mlen, last = -1;

        int mapsize = 4096;
        int[] head = new int[mapsize];
        byte[] used = new byte[mapsize];
        // This uses the same limit as the compressor, measured on output positions, past which
        // only literals follow.
        final int win_end = size - 6 - 4 - 1;
        int window = 0;

        // Stored data is copied as it is.
        if ((src[0] & 1) != 1) {
            byte[] d = new byte[size];
            System.arraycopy(src, headerSize(src), d, 0, size);
            return d;
        }

        while (true) {
            // coding info
            if (groupBits == 1) {
                groupBits = readLittleEndian(src, srcPos, 4);
                srcPos += 4;
                // Here the window previews the next 3 source bytes, that is, the token about to be
                // decoded, not output bytes.
                if (outPos <= win_end) window = (int) readLittleEndian(src, srcPos, 3);
            }
            if ((groupBits & 1L) == 1L) {
                groupBits >>>= 1;
                // Bits 4 to 15 of the token are the hash slot, and head turns that slot into an
                // output position.
                p = head[window >>> 4 & 0xFFF];
                if ((window & 0xf) != 0) {
                    mlen = (window & 0xf) + 2;
                    srcPos += 2;
                } else {
                    mlen = src[srcPos + 2] & 0xFF;
                    srcPos += 3;
                }
                // The size is checked before copying. At least 3 bytes are counted because the
                // first three are copied unconditionally.
                if (outPos + (mlen < 3 ? 3 : mlen) > size) {
                    throw new IllegalArgumentException();
                }

                // Copying goes forward one byte at a time, so a source that overlaps the output,
                // such as distance 1, repeats a byte.
                dst[outPos + 0] = dst[p + 0];
                dst[outPos + 1] = dst[p + 1];
                dst[outPos + 2] = dst[p + 2];
                for (int k = 3; k < mlen; k++) dst[outPos + k] = dst[p + k];
                outPos += mlen;
                // hash the positions that have been passed, as the compressor did
                int nwindow = (int) readLittleEndian(dst, last + 1, 3);
                while (last < outPos - mlen) {
                    last++;
                    p = (nwindow >>> 12 ^ nwindow) & 4095;
                    head[p] = last;
                    used[p] = 1;
                    nwindow = nwindow >>> 8 & 0xFFFF | (dst[last + 3] & 0xFF) << 16;
                }
                last = outPos - 1;
                window = (int) readLittleEndian(src, srcPos, 3);
            } else {
                // A position is hashed once all 3 of its bytes are in dst. Past win_end, the loop
                // ends and the tail loop handles the literal still pending.
                if (outPos <= win_end) {
                    dst[outPos] = src[srcPos];
                    outPos++;
                    srcPos++;
                    groupBits >>>= 1;
                    while (last < outPos - 3) {
                        last++;
                        int nwindow = (int) readLittleEndian(dst, last, 3);
                        p = (nwindow >>> 12 ^ nwindow) & 4095;
                        head[p] = last;
                        used[p] = 1;
                    }
                    window = window >> 8 & 0xFFFF | (src[srcPos + 2] & 0xFF) << 16;
                } else
                    break; // the remaining bytes are plain literals
            }
        }
        // The remaining bytes are literals. When the flags run out, the 4-byte control word is
        // skipped and a new cycle of 31 shifts begins.
        while (outPos <= size - 1) {
            if (groupBits == 1) {
                srcPos += 4;
                groupBits = 0x80000000L;
            }
            dst[outPos] = src[srcPos];
            outPos++;
            srcPos++;
            groupBits >>>= 1;
        }
        return dst;
    }
}
