import java.io.IOException;
import java.util.Random;

// Sega Master System / Game Gear emulator core: Z80 state, VDP rendering,
// input, ROM loading and state serialization.
public class SmsCore extends GameSession {

    // CPU control flags and timing counters.
    private static boolean halted;
    /**
     * The request acts like a level line. drawFrame sets it on line and frame events, and register
     * 0 or 1 writes can set or drop it. Only a status read clears it outright. executeCycles looks
     * at it once on entry and takes it whenever iff1 is set, so it stays pending across calls
     * while interrupts are disabled.
     */
    private static boolean interruptRequest;
    /**
     * Every 16-bit register is kept as two 8-bit halves, so an address maps straight onto the
     * 256-byte page tables: the high half picks memory[page] and the low half the offset. Carries
     * between halves are done by hand, e.g. PC 0x12FF plus one gives pcLow 0 and pcHigh 0x13
     * through nextByte.
     */
    private static int pcLow, pcHigh;
    /**
     * These statics hold the main registers only between executeCycles calls. Inside a call A, F,
     * B to L, PC and SP live in locals and are written back on return, so code that reads these
     * fields, such as triggerNmi or writeState, must run between calls.
     */
    private static int spLow, spHigh, regB, regC;
    private static int regD, regE, regH, regL, regA, regF;
    /**
     * Alternate set used by EXX and EX AF,AF'. It is never cached in locals, so those instructions
     * swap the locals with these fields directly.
     */
    private static int altB, altC, altD, altE, altH, altL;
    /**
     * The IX and IY halves are read and written as statics by the DD and FD handlers rather than
     * through locals, so they need no write-back.
     */
    private static int altA, altF, ixLow, ixHigh, iyLow, iyHigh;
    /**
     * regI is the page used for the mode-2 vector lookup. interruptMode holds 0, 1 or 2, and
     * anything below 2 is accepted as a restart at 0x38.
     */
    private static int regI, interruptMode;
    private static boolean iff1;
    private static boolean iff2;
    private static int cycleBalance;
    /**
     * Per-value flag tables built by buildFlagTables. Bits follow the Z80 layout S=0x80, Z=0x40,
     * H=0x10, P/V=0x04, N=0x02, C=0x01. They are allocated by init and set to null by release, so
     * executeCycles may run only between onStart and onStop.
     */
    private static int[] incFlags, decFlags, parityFlags, logicFlags, arithFlags;
    /**
     * addSubTable[a][b] packs both a+b and a-b into one int: bits 24-31 hold the sum byte, 16-23
     * the add flags, 8-15 the difference byte and 0-7 the subtract flags. (char)(x >> 16) yields
     * sum<<8|flags and (char)x yields diff<<8|flags.
     */
    private static int[][] addSubTable;
    /**
     * nextByte and prevByte give v+1 and v-1 wrapped to 0..255. They carry or borrow into the high
     * half of a register pair, e.g. prevByte[0] is 255, so SP 0x0000 minus one becomes 0xFFFF.
     */
    private static int[] rlcTable, rrcTable, nextByte, prevByte;
    private static Random random;

    // Flags and startup state.
    static boolean smsMode, collisionCheck, ggFullView;
    /**
     * romPages is the whole ROM as 256-byte pages. cartRamPages is 128 pages (32 KB) of cartridge
     * RAM, and bit 2 of the 0xFFFC register chooses which 16 KB half is paged in.
     */
    private static byte[][] romPages, cartRamPages;
    /**
     * Read page table for the 64 KB address space: entry p points at the array behind addresses
     * p*256 to p*256+255. Bank switching replaces entries and never the array itself, so the local
     * alias held by executeCycles sees a switch at once.
     */
    private static byte[][] memory;
    /**
     * Write page table, parallel to memory. ROM pages point at the shared blankBank so ROM writes
     * are absorbed, while RAM and mapped cartridge RAM point at the same arrays as memory, so a
     * write is seen by the next read.
     */
    private static byte[][] writePages;
    /**
     * directMode picks the mapper. True means bank numbers are written to 0x0000, 0x4000 and
     * 0x8000; false means the registers at 0xFFFC-0xFFFF. cartRamMapped turns true the first time
     * cartridge RAM is paged in, and it then decides whether saving and snapshots include that
     * RAM.
     */
    static boolean directMode, cartRamMapped;
    /**
     * Active-low button state, set to ~keys, so a pressed button reads as 0 and all ones means
     * nothing pressed.
     */
    private static int joypadPortA = ~0;
    /**
     * Set on a fresh press of key 0x100 in SMS mode. drawFrame consumes it once per frame by
     * calling triggerNmi.
     */
    private static boolean pausePressed;
    /**
     * Value for port 0 in GG mode: 63 while key 0x100 is held and 191 otherwise. Both leave bit 6
     * clear so overseasBit can be ORed in, and they differ only in bit 7, which reads 0 while
     * pressed.
     */
    private static int startButtonBit;

    // VRAM, registers and decoded tile data.
    private static byte[] vram = new byte[0x4000];
    /**
     * 32 color entries: 0-15 for the background and 16-31 for sprites, which tiles can also
     * select. SMS mode stores 6-bit values and GG mode 12-bit values, matching the 64-entry
     * smsPalette and the 4096-entry ggPalette.
     */
    private static char[] cram = new char[32];
    /**
     * Registers indexed by the low nibble of a register write. Register 9 is routed through
     * verticalScroll and copied in by drawFrame after the active lines.
     */
    private static int[] vdpRegs = new int[16];
    /**
     * Color conversion tables built in the constructor and handed to the canvas by
     * updateScreenMode.
     */
    private static int[] smsPalette = new int[64];
    private static int[] ggPalette = new int[4096];
    /**
     * One int per tile row, 4096 in all, each built from four VRAM bytes (one per bit plane).
     * Nibble k holds the 4-bit color index of pixel k counted from the left, so the renderer reads
     * a pixel with row & 0xF and moves on with row >>= 4.
     */
    private static int[] patternCache = new int[vram.length >> 2];
    /**
     * Spreads one plane byte so that its leftmost pixel bit lands in bit 0 and each following
     * pixel bit sits four places higher; shifting the result by the plane number fills that
     * plane's bit in every nibble.
     */
    private static int[] bitplaneLookup = new int[256];
    /**
     * planeMasks[p] clears bit p of every nibble, so one plane byte can be replaced without
     * touching the other three.
     */
    private static int[] planeMasks = new int[4];

    // VDP timing/render state.
    private static int scanline, activeLines, vdpStatus, lineCounter, verticalScroll, nameTableRows;
    /**
     * VRAM addresses derived from registers 2 and 5 by updateNameTableAddress and
     * updateSpriteTable.
     */
    private static int nameTableAddress, spriteTableAddress;
    /**
     * spritesDirty asks drawFrame to rebuild its per-line sprite lists. lineInterruptPending
     * records an unacknowledged line interrupt, so a later register 0 write can raise or drop the
     * request at once.
     */
    private static boolean spritesDirty, lineInterruptPending;

	/**
	 * When set, updateScreenMode gives the view a width of 240 instead of 256, outside GG's small
	 * view.
	 */
	static boolean maskLeftColumn;

	// system RAM, mirrored at 0xC000-0xFFFF
	private static byte[][] ramPages = new byte[32][256];
	// target of writes to read-only pages
	private static byte[] blankBank = new byte[256];

	// bank registers
	private static int[] bankRegs = new int[4];
	/**
	 * Count of 16 KB banks minus one; bank numbers are ANDed with it. Example: a 256 KB ROM is
	 * 1024 pages, 16 banks, mask 15.
	 */
	private static int romBankMask;
	/**
	 * Ored into GG port 0 as bit 6. When it is zero, writePort stores the region bits
	 * complemented.
	 */
	private static int overseasBit = 0x40;
	/**
	 * Bits 6 and 7 reported on port 0xC1, taken from bits 5 and 7 of the last write to port 0x01.
	 */
	private static int[] regionBits = new int[2];
	/**
	 * Second joypad port; readPort reports only its low six bits.
	 */
	private static int joypadPortB = 0xFF;

	// video RAM, color RAM and video registers
	private static int vdpAddress;
	/**
	 * addressLatch keeps the first control byte until the second arrives. vdpAddress, declared
	 * above, takes that byte as its low half at once and advances after every data-port access.
	 */
	private static int addressLatch;
	/**
	 * Top two bits of the second control byte: 0 sets up reads, 1 writes, 2 a register write and 3
	 * color RAM writes.
	 */
	private static int vdpCode;
	/**
	 * Prefetch buffer: a data-port read returns it and then refills it from vram, so every read
	 * returns the byte fetched one step earlier.
	 */
	private static int readBuffer;
	/**
	 * GG color writes come in pairs. An even address stores its byte here, and the following odd
	 * address completes the 12-bit entry.
	 */
	private static int cramLatch;
	/**
	 * True after the first control byte. Any data-port or status access resets it, so a stray
	 * access restarts the two-byte sequence.
	 */
	private static boolean secondByte;

	// sound settings
	static int tone0Program = 90;
	/**
	 * MIDI program numbers for the three tone channels, applied to channels 2, 13 and 6 in
	 * onStart.
	 */
	static int tone1Program = 90;
	static int tone2Program = 90;
	static int noiseNote = 44;
	/**
	 * How far a tone period may move before updateMidi sends a new note. 0 means any change
	 * retriggers.
	 */
	static int pitchTolerance = 0;
	/**
	 * A channel switched off here is never sent to MIDI, although its register values are still
	 * tracked.
	 */
	static boolean tone0Enabled = true;
	static boolean tone1Enabled = true;
	static boolean tone2Enabled = true;
	static boolean noiseEnabled = true;

	/**
	 * Loaded in onMidiReady and indexed by a 10-bit tone period, 0 to 1023, to get the MIDI note
	 * to play.
	 */
	private static byte[] noteTable;

	/**
	 * Maps a 4-bit volume register value to the controller or velocity value that updateMidi
	 * sends.
	 */
	private static final byte[] volumeTable = {
		0x7F, 0x66, 0x50, 0x40, 0x32, 0x28, 0x20, 0x19,
		0x14, 0x10, 0x0C, 0x0A, 0x08, 0x06, 0x05, 0x00 };

	// sound chip state: last played values and current register values
	private static int playedTone0;
	/**
	 * Each channel keeps the value written by the game next to the value last sent to MIDI.
	 * updateMidi compares the two and sends only differences.
	 */
	private static int tone0;
	private static int playedVolume0;
	private static int volume0;
	private static int playedTone1;
	private static int tone1;
	private static int playedVolume1;
	private static int volume1;
	private static int playedTone2;
	private static int tone2;
	private static int playedVolume2;
	private static int volume2;
	private static int playedNoise;
	private static int playedNoiseVolume;
	private static int noise;
	private static int noiseVolume;
	/**
	 * Register 0-7 chosen by the last latch byte. Data bytes without bit 7 go to this register.
	 */
	private static int latchedRegister;

	private static int sampleClock;
	private static int period1;
	private static int note1;
	private static int phase1;
	private static int output1;
	private static int period2;
	private static int note2;
	private static int phase2;
	private static int output2;
	private static int period3;
	private static int note3;
	private static int phase3;
	private static int output3;
	private static boolean polarity1;
	private static boolean polarity2;
	private static boolean polarity3;

    // Precomputes the Z80 flag lookup tables for increments, decrements,
    // rotations, parity and 8-bit add/subtract results.
    private static void buildFlagTables() {
        // One pass over every byte value fills the per-value tables, since each of these flags
        // depends only on that value.
        for (int i = 0; i < 256; i++) {
            nextByte[i] = i + 1 & 0xff;
            prevByte[i] = i - 1 & 0xff;
            rlcTable[i] = (i << 1 | i >> 7) & 0xff;
            rrcTable[i] = (i >> 1 | i << 7) & 0xff;
            // parity starts at 4 (P/V set) and toggles for each set bit, so it ends at 4 only for
            // an even count. Example: 0x03 gives 4 and 0x07 gives 0.
            int parity = 4;
            for (int bit = 0; bit < 8; bit++) {
                if ((i & 1 << bit) != 0) {
                    parity ^= 4;
                }
            }
            parityFlags[i] = parity;
            int sign = (i & 0x80) != 0 ? 128 : 0;
            int zero = i == 0 ? 64 : 0;
            // arithFlags holds only S and Z. logicFlags adds parity, because AND, OR, XOR, rotates
            // and shifts report P/V as parity rather than overflow.
            logicFlags[i] = (arithFlags[i] = sign | zero) | parity;
            // Increment flags: overflow only for 0x7F+1 = 128, half-carry when the low nibble
            // wrapped to 0. Carry is left out; callers keep the old carry with f & 1.
            incFlags[i] = arithFlags[i] | (i == 128 ? 4 : 0) | ((i & 0xf) == 0 ? 16 : 0);
            // Decrement flags: overflow only for 0x80-1 = 127, half-borrow when the low nibble
            // wrapped to 0xF, and N (2) always set.
            decFlags[i] = arithFlags[i] | (i == 127 ? 4 : 0) | ((i & 0xf) == 15 ? 16 : 0) | 2;
        }
        // 65,536 operand pairs are computed once in init, so executeCycles does ADD, SUB and CP
        // with one lookup.
        for (int a = 0; a < 256; a++) {
            for (int b = 0; b < 256; b++) {
                int diff = a - b;
                int diffByte;
                // Subtract flags: borrow is bit 8 of the negative difference (0-1 = -1 gives 1),
                // overflow is bit 7 of (a^b)&(a^result) moved down to bit 2, half-borrow is bit 4
                // of the nibble difference, and N is always set.
                int subFlags = diff >> 8 & 1 | arithFlags[diffByte = diff & 0xff] | ((a ^ b) & (a ^ diffByte)) >> 5 & 4
                        | (a & 0xf) - (b & 0xf) & 0x10 | 2;
                int sum = a + b;
                int sumByte;
                // Add flags: carry is bit 8 of the sum. Overflow is set when both operands share a
                // sign the result lacks; a ^ ~b has bit 7 set when the signs match. Example:
                // a=0x7F, b=1 gives sum 0x80 and flags 0x94 (S, H, P/V).
                int addFlags = sum >> 8 & 1 | arithFlags[sumByte = sum & 0xff] | ((a ^ ~b) & (a ^ sumByte)) >> 5 & 4
                        | (a & 0xf) + (b & 0xf) & 0x10;
                // Example entry for a=0x7F, b=1: sum 0x80, add flags 0x94, difference 0x7E,
                // subtract flags 0x02, packed as 0x80947E02.
                addSubTable[a][b] = sumByte << 24 | addFlags << 16 | diffByte << 8 | subFlags;
            }
        }
    }

    // Constructs the display surface and precomputes the color conversion
    // and pixel expansion tables used by the VDP.
    public SmsCore() {
        // Fixed start size; updateScreenMode later sets view and buffer sizes from activeLines and
        // the console type.
        super(256, 192);

        // 6-bit color: bits 0-1, 2-3 and 4-5 move to bits 22-23, 14-15 and 6-7, the top two bits
        // of three 8-bit fields. Example: 63 gives 0xC0C0C0 and 3 gives 0xC00000.
        for (int i = 0; i < smsPalette.length; i++)
            smsPalette[i] = (i >> 0 & 0x3) << 22 | (i >> 2 & 0x3) << 14 | (i >> 4 & 0x3) << 6;

        // 12-bit color: each nibble moves to the top of an 8-bit field. Example: 0xFFF gives
        // 0xF0F0F0 and 0x00F gives 0xF00000.
        for (int i = 0; i < ggPalette.length; i++)
            ggPalette[i] = (i >> 0 & 0xF) << 20 | (i >> 4 & 0xF) << 12 | (i >> 8 & 0xF) << 4;

        // bitplaneLookup is built in two steps: first reverse the byte's bits so the leftmost
        // pixel (bit 7) comes first, then move bit k to bit 4k.
        for (int nb, b, i = 0; i <= 0xFF; i++) {
            nb = 0;
            b = i;
            nb |= ((b & 0x01) << 7) | ((b & 0x02) << 5) | ((b & 0x04) << 3) | ((b & 0x08) << 1);
            nb |= ((b & 0x10) >> 1) | ((b & 0x20) >> 3) | ((b & 0x40) >> 5) | ((b & 0x80) >> 7);

            // Second step spreads bit k to bit 4k. Example: 0x80 reverses to 0x01 and spreads to
            // 0x00000001; 0x01 reverses to 0x80 and spreads to 0x10000000; 0xFF gives 0x11111111.
            b = nb;
            nb = 0;
            nb |= ((b & 0x000001) << 0) | ((b & 0x000002) << 3) | ((b & 0x000004) << 6) | ((b & 0x000008) << 9);
            nb |= ((b & 0x000010) << 12)
                  | ((b & 0x000020) << 15)
                  | ((b & 0x000040) << 18)
                  | ((b & 0x000080) << 21);

            bitplaneLookup[i] = nb;
        }

        // With bitplaneLookup[0xFF] = 0x11111111, planeMasks[1] is ~0x22222222 and clears plane 1
        // in all eight pixels.
        for (int i = 0; i < 4; i++)
            planeMasks[i] = ~(bitplaneLookup[0xFF] << i);

        // Default console type until readEntry sees the file type.
        smsMode = true;
    }

    // Loads a ROM image into 256-byte pages, derives the save name from a hash
    // of its contents, guesses the mapper from the writes the code contains and
    // restores saved cartridge RAM.
    protected final void readEntry(int fileType, LittleEndianInputStream stream) throws IOException {
        // Rolling hash over every padded ROM byte. Its hex string becomes saveName, which keys the
        // cartridge RAM file.
        int hash;
        hash = -1520786086;
        // File type 1 selects SMS; any other value runs in GG mode, which changes port decoding,
        // palette width and the visible area.
        smsMode = fileType == 1;
        byte[][] buffer;
        // Room for 0x1000 pages, i.e. 1 MB; a ROM that needs more throws.
        buffer = new byte[0x1000][];
        byte[] b;
        b = new byte[0x8000];
        int n, k;
        n = 0;
        // Each read fills one 32 KB block, and each block becomes 128 pages, so the page count is
        // a multiple of 128.
        while ((k = stream.read(b)) > 0) {
            // Checked before each block. n rises by 128 per block, so the limit is reached exactly
            // after 32 blocks.
            if (n >= buffer.length) throw new IOException("2");
            // a short last block is padded with zeros to a whole one
            while (k < b.length) b[k++] = 0;
            for (int i = 0; i < b.length; i += 0x100) {
                buffer[n] = new byte[0x100];
                System.arraycopy(b, i, buffer[n], 0, 0x100);
                // Per byte: XOR the byte into the hash, combine it with its own left shift by 3,
                // then shift left by 4 while the top nibble is zero, at most eight times.
                for (int nb, s, j = 0; j < buffer[n].length; j++) {
                    nb = hash;
                    nb ^= 0xff & buffer[n][j];
                    s = nb << 3;
                    hash = nb ^ ~s;
                    k = 8;
                    while ((hash & 0xf0000000) == 0 && k > 0) {
                        hash <<= 4;
                        k--;
                    }
                }
                n++;
            }
        }

        // saveName names the cartridge RAM file, both when loading it below and when onUnload
        // writes it.
        saveName = Integer.toHexString(hash);
        stream.close();
        // Trims the page array to the pages actually read.
        romPages = new byte[n][];
        for (int i = 0; i < romPages.length; i++) romPages[i] = buffer[i];

        // Cartridge RAM always exists as 32 KB; it is only saved if the game maps it in.
        cartRamPages = new byte[128][0x100];
        // Filled by resetMemoryMap during onReload; until then every entry is null.
        memory = new byte[0x100][];
        writePages = new byte[0x100][];

        // Mapper guess: scan the first 32 KB for opcode 0x32 followed by a little-endian address
        // and compare how often each bank-register style is targeted.
        if (romPages.length >= 0x80) {
            int p, pagingWrites, directWrites;
            p = 0;
            pagingWrites = 0;
            directWrites = 0;

            // Count "LD (nn),A" writes to 0xFFFF against writes to 0x8000/0x4000.
            while (p < 0x8000 - 2) {
                // On a match p steps over the two operand bytes as they are read, so operands are
                // never rescanned as opcodes.
                if (romPages[p >> 8][p++ & 0xff] == 0x32) {
                    k = 0xFF & romPages[p >> 8][p++ & 0xff];
                    n = (0xFF & romPages[p >> 8][p++ & 0xff]) << 8;
                    // k is the target address, e.g. bytes 32 FF FF give 0xFFFF.
                    k = k | n;
                    if (k == 0xFFFF) {
                        pagingWrites++;
                    } else if (k == 0x8000 || k == 0x4000) {
                        directWrites++;
                    }
                }
            }

            // A tie, including no matches at all, keeps the 0xFFFC-0xFFFF register mapping.
            directMode = (directWrites > pagingWrites);
        } else
            directMode = false;

        // Restores saved cartridge RAM if a file exists for this ROM. unflatten fills all 128
        // pages, so the file has to decompress to at least 32 KB.
        b = GameEngine.readFileBytes(saveName + Strings.get(85));
        if (b != null) unflatten(Yaz0Codec.decompress(b), cartRamPages);
    }

    // Saves cartridge RAM when it was used and releases the loaded ROM.
    protected final void onUnload() throws IOException {
        // RAM is written only if the game ever mapped it, so ROMs without cartridge RAM leave no
        // file.
        if (cartRamMapped) {
            DataWriter w = GameEngine.getFileRoot().openOutput(saveName + Strings.get(85));
            w.write(Yaz0Codec.compress(flatten(cartRamPages)));
            w.close();
        }

        // Dropping the page tables and ROM lets them be collected; executeCycles cannot run after
        // this until a new ROM is loaded and reloaded.
        writePages = null;
        memory = null;
        cartRamPages = null;
        romPages = null;
        // Resets to the default so the next ROM starts from SMS mode until readEntry reads its
        // type.
        smsMode = true;
    }

    // Resets the machine and returns a title based on the detected console type and ROM size.
    protected final String onReload(int loadMethod) {
        // Order: the memory map first, since it needs romPages, then CPU, video and sound state.
        resetMemoryMap();
        reset();
        resetVdp();
        resetSoundChip();
        // ROM size in KB: four 256-byte pages make 1 KB, so 512 pages give 128.
        return Strings.formatWith(171, new Object[]{smsMode ? "SMS" : "GG", String.valueOf(romPages.length / 4)});
    }

    // Starts the core and centers the pointer when it is enabled.
    protected final void onStart() {
        // Builds the CPU lookup tables, which must exist before drawFrame calls executeCycles.
        init();
        if (pointerMode) {
            ScaledCanvas.setPanX(50, false);
            ScaledCanvas.setPanY(50, false);
        }
        // Zero never matches a real mode, so the call below always reconfigures the canvas and
        // table addresses on start.
        activeLines = 0;
        updateScreenMode();
        // Channels 2, 13 and 6 are the ones updateMidi uses for tone channels 0, 1 and 2.
        if (hasMidi()) {
            midi.setProgram(2, -1, tone0Program);
            midi.setProgram(13, -1, tone1Program);
            midi.setProgram(6, -1, tone2Program);
        }
    }

    /**
     * Frees the lookup tables built in onStart; the CPU cannot run again until onStart rebuilds
     * them.
     */
    protected final void onStop() {
        release();
    }

    // Serializes the main Z80 state and hardware registers into a byte blob.
    protected final byte[] writeSnapshot() throws IOException {
        // Order: bank registers and RAM, CPU registers, then video state. readSnapshot reads in
        // the same order, so any change here must be mirrored there.
        DataWriter s;
        s = new DataWriter();
        saveMemory(s);
        writeState(s);
        saveVdp(s);
        s.close();
        return s.toByteArray();
    }

    /**
     * Reads a blob from writeSnapshot. loadMemory replays the bank registers into the page tables,
     * and loadVdp rebuilds the pattern cache, which is not stored.
     */
    protected final void readSnapshot(byte[] b) throws IOException {
        LittleEndianInputStream s;
        s = new LittleEndianInputStream(b);
        loadMemory(s);
        readState(s);
        loadVdp(s);
        s.close();
    }

    // Writes the CPU's internal counters and control flags into a save-state stream.
    private static void writeState(DataWriter s) throws IOException {
        // One int per 8-bit register half, in a fixed order that readState mirrors.
        s.writeInt(pcLow);
        s.writeInt(pcHigh);
        s.writeInt(spLow);
        s.writeInt(spHigh);
        s.writeInt(regB);
        s.writeInt(regC);

        s.writeInt(regD);
        s.writeInt(regE);
        s.writeInt(regH);
        s.writeInt(regL);
        s.writeInt(regA);
        s.writeInt(regF);
        s.writeInt(altB);
        s.writeInt(altC);
        s.writeInt(altD);
        s.writeInt(altE);
        s.writeInt(altH);
        s.writeInt(altL);
        s.writeInt(altA);
        s.writeInt(altF);
        s.writeInt(ixLow);
        s.writeInt(ixHigh);
        s.writeInt(iyLow);
        s.writeInt(iyHigh);
        s.writeInt(regI);
        s.writeInt(interruptMode);

        // interruptRequest and cycleBalance are only printed below, not stored, so a restored
        // state keeps whatever values those fields currently hold.
        s.writeBoolean(iff1);
        s.writeBoolean(iff2);
        s.writeBoolean(halted);

        // Diagnostics on standard output: PC as hex, the halt flag, the pending request and the
        // cycle balance.
        System.out.println(Integer.toHexString(pcLow | pcHigh << 8));
        System.out.println("halt: " + halted);
        System.out.println("int:" + interruptRequest);
        System.out.println("Tacts: " + cycleBalance);
    }

    // Restores the CPU internal state written by writeState().
    private static void readState(LittleEndianInputStream s) throws IOException {
        // Field order must match writeState exactly; a mismatch would load values into the wrong
        // registers.
        pcLow = s.readInt();
        pcHigh = s.readInt();
        spLow = s.readInt();
        spHigh = s.readInt();
        regB = s.readInt();
        regC = s.readInt();

        regD = s.readInt();
        regE = s.readInt();
        regH = s.readInt();
        regL = s.readInt();
        regA = s.readInt();
        regF = s.readInt();
        altB = s.readInt();
        altC = s.readInt();
        altD = s.readInt();
        altE = s.readInt();
        altH = s.readInt();
        altL = s.readInt();
        altA = s.readInt();
        altF = s.readInt();
        ixLow = s.readInt();
        ixHigh = s.readInt();
        iyLow = s.readInt();
        iyHigh = s.readInt();
        regI = s.readInt();
        interruptMode = s.readInt();

        iff1 = s.readBoolean();
        iff2 = s.readBoolean();
        halted = s.readBoolean();

        System.out.println(Integer.toHexString(pcLow | pcHigh << 8));
        System.out.println("halt: " + halted);
        System.out.println("int:" + interruptRequest);
        System.out.println("Tacts: " + cycleBalance);
    }

    // Runs the emulation loop.
    protected final void update() throws Exception {
        // drawFrame loops until the worker stops, so one update call runs the whole session.
        drawFrame();
    }

    // Returns the video standard chosen in the settings: 1 for NTSC (262 lines),
    // anything else for PAL.
    static int getVideoStandard() {
        return videoStandard;
    }

    // Main emulation loop. Each frame runs the CPU one scanline at a time while
    // the VDP draws the visible lines, until the host stops the emulation.
    private static void drawFrame() throws Exception {
        // The canvas mapping arrays start null and are fetched on the first pass (rowVisible ==
        // null) or whenever the canvas reports a refresh.
        boolean[] rowVisible = null;
        boolean[] colVisible = null;
        // Per-pixel scratch for the current line: bgOpaque marks background pixels that hide
        // sprites, and spriteDrawn marks pixels already covered by a sprite, for collision.
        boolean[] bgOpaque = new boolean[256];
        boolean[] spriteDrawn = new boolean[256];
        int[] rowMap = null;
        int[] colMap = null;
        int[] screen = null;
        // Local aliases of the static video arrays. Those arrays are never reassigned, so writes
        // made through writePort during executeCycles show up here at once.
        int[] regs = vdpRegs;
        int[] tiles = patternCache;
        byte[] ram = vram;
        char[] lut = cram;
        int[] palette;
        // Colors are fetched by color number: palette[lut[i]] maps a cram entry through this
        // array.
        palette = canvas.getPixels(false);

        // Per-line sprite lists for up to 240 lines. Slot 0 holds the index of the last filled
        // int, followed by triples of top line, x and tile number.
        int[][] objTable = new int[240][97];
        // Forces a rebuild of the sprite lists on the first drawn line.
        spritesDirty = true;

        // frameSkip extra frames run without drawing for each frame that is drawn.
        int n = frameSkip;
        // GG without full view draws only tile columns 5 to 26, 176 pixels, around the small
        // visible window.
        int firstColumn = !smsMode && !ggFullView ? 5 : 0;
        int endColumn = !smsMode && !ggFullView ? 27 : 32;
        int speed = 0;
        int lastLine, lineCycles;
        long p;
        int frameMillis;

        // The per-line CPU budget is 228 cycles for both standards; only the line count and frame
        // time differ.
        if (getVideoStandard() == 1) {
            lastLine = 261;
            lineCycles = 228;
            frameMillis = 17;
            p = 1020L;
        } else {
            lastLine = 312;
            lineCycles = 228;
            frameMillis = 20;
            p = 1000L;
        }

        // The wait covers all n+1 frames of a pass, e.g. 17 ms times 3 with frameSkip 2.
        int timer = frameMillis * (n + 1);
        // p scales with the same factor, so p divided by elapsed milliseconds reads as frames per
        // second: 1020/17 = 60 and 1000/20 = 50.
        p *= n + 1;

        int lastScroll;
        // All ones never equals a real 16-bit scroll pair, so the first pointer-mode check always
        // takes its branch.
        lastScroll = 0xffffffff;

        boolean playMidi;
        // Decided once on entry; toggling music later has no effect until drawFrame is entered
        // again.
        playMidi = hasMidi() && musicOn;

        boolean lastFrame;
        lastFrame = false;

        while (true) {
            // Called every pass, so a mode register change takes effect from the next frame.
            updateScreenMode();

            // Once the host stops, one last frame is drawn with the alternate palette.
            if (!worker.isRunning()) {
                palette = canvas.getPixels(true);
                lastFrame = true;
                // n = 0 makes this final pass a single frame, and that frame is drawn.
                n = 0;

                canvas.selectUnscaledMaps();
                rowVisible = canvas.rowVisible;
                colVisible = canvas.colVisible;
                rowMap = canvas.rowMap;
                colMap = canvas.colMap;
                screen = canvas.pixelMap;

            } else if (canvas.refreshIfDirty() || rowVisible == null) {
                // The maps are refetched whenever the canvas reports a refresh, so later lines use
                // its current row and column maps.
                rowVisible = canvas.rowVisible;
                colVisible = canvas.colVisible;
                rowMap = canvas.rowMap;
                colMap = canvas.colMap;
                screen = canvas.pixelMap;
            }

            // Skipped frames run the CPU only; the last one is also drawn.
            for (int frame = n; frame >= 0; frame--) {
                // Input is read only when the canvas flags a key change, and before this frame's
                // CPU time.
                if (canvas.keyDirty) {
                    int keys = readKeys();

                    // Key 0x100 is latched on a new press on SMS and mirrored
                    // in startButtonBit on GG. Opposite directions cancel out.
                    if (smsMode) {
                        // (joypadPortA & 256) != 0 means the key was up in the previous state, so
                        // holding it down does not latch again.
                        if ((joypadPortA & 256) != 0 && (keys & 256) != 0) pausePressed = true;
                    } else {
                        startButtonBit = (keys & 256) != 0 ? 63 : 191;
                    }

                    // Example: keys 0x0D has both 4 and 8 set, so both clear and 0x01 remains.
                    if ((keys & 12) == 0xc) keys &= ~0xc;
                    if ((keys & 3) == 3) keys &= ~3;
                    // Inverted to active low, so unpressed bits read 1 on port 0xC0.
                    joypadPortA = ~keys;
                }

                // Sound registers are forwarded once per frame, so several writes within a frame
                // collapse to the last values.
                if (playMidi) updateMidi();

                int y = 0;
                while (true) {
                    // scanline is set before the break test, so after the loop it holds lastLine +
                    // 1.
                    scanline = y;
                    if (y > lastLine) break;

                    // Drawing happens only on the last frame of a skip group, and only for active
                    // lines that the canvas shows; j is that line's offset in the pixel map.
                    if (frame == 0 && y < activeLines && rowVisible[y]) {
                        int j = rowMap[y];
                        // Collision scratch is cleared per line only when collisions are checked.
                        if (collisionCheck) {
                            int length = spriteDrawn.length;
                            while (length-- > 0) spriteDrawn[length] = false;
                        }

                        // Register 1 bit 6 enables the display; otherwise the line is filled with
                        // the border color below.
                        if ((regs[1] & 0x40) != 0) {
                            int scrollX = regs[8];
                            int scrollY = regs[9];
                            // Register 0 bit 6 keeps the top two tile rows (y < 16) unscrolled
                            // horizontally.
                            if (y < 16 && (regs[0] & 0x40) != 0) scrollX = 0;
                            boolean lockRight = (regs[0] & 0x80) != 0;

                            // nx is the name-table column at the left edge: coarse scroll moves
                            // columns right, so with scrollX 16 and firstColumn 0, column 30 lands
                            // at screen column 0, and nx & 0x1F wraps later columns.
                            int nx = 32 - (scrollX >> 3) + firstColumn;
                            // The tile row is (y + scrollY) >> 3. One subtraction is enough, since
                            // the largest value, (239 + 255) >> 3 = 61, minus 32 is below 32.
                            int cy = y + scrollY >> 3;
                            if (cy >= nameTableRows) cy -= nameTableRows;
                            // Row within the tile. Example: y=100, scrollY=200 gives tile row 300
                            // >> 3 = 37, wrapped to 9 with 28 rows, and pixel row 300 & 7 = 4.
                            int ny = y + scrollY & 7;

                            for (int cx = firstColumn; cx < endColumn; cx++, nx++) {
                                // Two bytes per entry and 64 bytes per name-table row: the tile
                                // number's low byte, then the attribute byte.
                                int defn = nameTableAddress + ((nx & 0x1F) << 1) + (cy << 6);
                                byte attr = ram[defn + 1];
                                // Attribute bits: 0 is tile bit 8, 1 flips horizontally, 2 flips
                                // vertically, 3 selects the sprite palette (adds 16 to the color
                                // number) and 4 gives the background priority over sprites.
                                boolean priority = (attr & 0x10) != 0;
                                int select = (attr & 8) << 1;
                                // Eight cache rows per tile, so the tile number is shifted by 3;
                                // vertical flip reads row 7 - ny instead of ny.
                                int row = tiles[((ram[defn] & 0xFF) + ((attr & 1) << 8) << 3)
                                        + ((attr & 4) == 0 ? ny : 7 - ny)];

                                // Each case value has all eight nibbles equal, such as 0x11111111
                                // (286331153) or 0xFFFFFFFF (-1), so one palette lookup serves the
                                // whole row.
                                switch (row) {
                                    // Rows of one uniform color.
                                    case -2004318072:
                                    case -1717986919:
                                    case -1431655766:
                                    case -1145324613:
                                    case -858993460:
                                    case -572662307:
                                    case -286331154:
                                    case -1:
                                    case 286331153:
                                    case 572662306:
                                    case 858993459:
                                    case 1145324612:
                                    case 1431655765:
                                    case 1717986918:
                                    case 2004318071: {
                                        int rx = (cx << 3) + (scrollX & 7);
                                        // row & 0xf is the color index shared by all eight pixels.
                                        int r = palette[lut[row & 0xf | select]];
                                        int mb = 7;
                                        // mb is tested at 7 down to 0, so the body runs eight
                                        // times.
                                        while (mb-- >= 0) {
                                            // rx can reach 262 for the last column with fine
                                            // scroll 7, so pixels past the right edge are dropped.
                                            if (rx < 256) {
                                                // A uniform non-zero row blocks sprites in all eight
                                                // pixels whenever the tile has priority.
                                                bgOpaque[rx] = priority;
                                                if (colVisible[rx]) screen[j + colMap[rx]] = r;
                                            }
                                            rx++;
                                        }
                                        break;
                                    }
                                    // An all-zero row shows color 0 of the chosen palette and
                                    // never hides sprites.
                                    case 0: {
                                        int rx = (cx << 3) + (scrollX & 7);
                                        int r = palette[lut[select]];
                                        int mb = 7;
                                        while (mb-- >= 0) {
                                            if (rx < 256) {
                                                bgOpaque[rx] = false;
                                                if (colVisible[rx]) screen[j + colMap[rx]] = r;
                                            }
                                            rx++;
                                        }
                                        break;
                                    }
                                    default: {
                                        // Unflipped: nibble 0 is the leftmost pixel, so pixels go
                                        // left to right while row shifts down by one nibble each
                                        // step.
                                        if ((attr & 2) == 0) {
                                            int rx = (cx << 3) + (scrollX & 7);
                                            int mb = 7;
                                            while (mb-- >= 0) {
                                                if (rx < 256) {
                                                    int nb = row & 0xf;
                                                    // Only non-zero pixels of priority tiles hide
                                                    // sprites.
                                                    bgOpaque[rx] = priority && nb != 0;
                                                    if (colVisible[rx]) screen[j + colMap[rx]] = palette[lut[nb | select]];
                                                }
                                                row >>= 4;
                                                rx++;
                                            }
                                            break;
                                        }
                                        // Horizontally flipped tile.
                                        int rx = (cx << 3) + (scrollX & 7) + 7;
                                        int mb = 7;
                                        while (mb-- >= 0) {
                                            if (rx < 256) {
                                                int nb = row & 0xf;
                                                bgOpaque[rx] = priority && nb != 0;
                                                if (colVisible[rx]) screen[j + colMap[rx]] = palette[lut[nb | select]];
                                            }
                                            row >>= 4;
                                            rx--;
                                        }
                                        break;
                                    }
                                }

                                // Columns 24 and up ignore vertical scrolling when locked.
                                if (lockRight && cx == 23) {
                                    cy = y >> 3;
                                    ny = y & 0x7;
                                }
                            }

                            // Register 1 bit 0 zooms sprites: each sprite pixel covers two pixels
                            // across and two lines down.
                            int zoom = regs[1] & 1;

                            // Lists are rebuilt only after something changed sprite data, sprite
                            // size or zoom, or the table address.
                            if (spritesDirty) {
                                int length = objTable.length;
                                while (length-- > 0) objTable[length][0] = 0;

                                // Height is 8 or 16 rows (register 1 bit 1), doubled by zoom, so
                                // 8, 16 or 32 lines.
                                int height = ((regs[1] & 2) == 0 ? 8 : 16) << zoom;
                                int sy;
                                // Scans up to 64 sprites; a Y value of 208 ends the list, but only
                                // in 192-line mode.
                                for (int index = 0; index < 64
                                        && ((sy = ram[spriteTableAddress + index] & 0xFF) != 208 || activeLines != 192); index++) {
                                    // The stored Y is one less than the top line. After the +1,
                                    // values above 240 wrap negative, e.g. 250 becomes -5, so the
                                    // sprite starts five lines above the top.
                                    if (++sy > 240) sy -= 256;

                                    int line = sy + height;
                                    // Adds the sprite to each line it covers, from its bottom line
                                    // up, skipping lines outside the active area.
                                    while (line-- > sy) {
                                        if (line >= 0 && line < activeLines) {
                                            int[] entries = objTable[line];
                                            // entries[0] grows by three per sprite, so the test
                                            // admits a sprite while it is 0, 3, ..., 30: eleven
                                            // sprites per line at most.
                                            if (entries[0] < 32) {
                                                int pos = 1 + entries[0];
                                                // X and tile bytes sit in the table's second half,
                                                // two per sprite, starting 128 bytes in.
                                                int src = spriteTableAddress + (index << 1) + 128;
                                                entries[pos++] = sy;
                                                entries[pos++] = 0xFF & ram[src++];
                                                entries[pos] = 0xFF & ram[src];
                                                entries[0] = pos;
                                            }
                                        }
                                    }
                                }

                                spritesDirty = false;
                            }

                            int[] lineSprites = objTable[y];

                            if (lineSprites[0] > 0) {
                                // Walks the list from the end, so the highest-index sprite is
                                // drawn first and lower-index sprites overwrite it.
                                int pos = lineSprites[0];
                                while (pos > 0) {
                                    // Register 6 bit 2 adds 256 to the sprite tile number.
                                    int tile = lineSprites[pos--] | (regs[6] & 0x4) << 6;
                                    // Register 0 bit 3 shifts all sprites 8 pixels left.
                                    int rx = lineSprites[pos--] - (regs[0] & 0x8);
                                    // Row within the sprite is (y - top) >> zoom. For 16-row
                                    // sprites, rows 8-15 run on into the next tile's cache rows.
                                    int t = tiles[(tile << 3) + (y - lineSprites[pos--] >> zoom)];
                                    int l;

                                    // Left clip: drop the hidden pixels and start at x 0. Example:
                                    // rx -3 shifts out three nibbles (t >>= 12), sets l = 3, and
                                    // the remaining five pixels go to x 0 to 4.
                                    if (rx < 0) {
                                        t >>= (l = -rx) << 2;
                                        rx = 0;
                                    } else l = 0;

                                    if (zoom == 0) {
                                        for (; l < 8 && rx < 256; l++, rx++) {
                                            int nb = t & 0xF;
                                            // Color 0 is transparent, and a pixel marked opaque by
                                            // a priority tile hides the sprite.
                                            if (nb != 0 && !bgOpaque[rx]) {
                                                if (colVisible[rx])
                                                    screen[j + colMap[rx]] = palette[lut[nb | 0x10]];

                                                // A second sprite pixel on the same x sets collision
                                                // bit 0x20 in status, which stays set until status
                                                // is read.
                                                if (collisionCheck) {
                                                    if (!spriteDrawn[rx])
                                                        spriteDrawn[rx] = true;
                                                    else vdpStatus |= 0x20;
                                                }
                                            }
                                            t >>= 4;
                                        }
                                    } else {
                                        // Zoomed: each nibble covers two pixels, and each is
                                        // checked separately against the right edge, the
                                        // background and collision.
                                        for (; l < 8 && rx < 256; l++, rx += 2) {
                                            int nb = t & 0xF;
                                            if (nb != 0 && !bgOpaque[rx]) {
                                                if (colVisible[rx])
                                                    screen[j + colMap[rx]] = palette[lut[nb | 0x10]];
                                                if (collisionCheck) {
                                                    if (!spriteDrawn[rx])
                                                        spriteDrawn[rx] = true;
                                                    else vdpStatus |= 0x20;
                                                }
                                            }
                                            if (nb != 0 && rx + 1 < 256 && !bgOpaque[rx + 1]) {
                                                if (colVisible[rx + 1])
                                                    screen[j + colMap[rx + 1]] = palette[lut[nb | 0x10]];
                                                if (collisionCheck) {
                                                    if (!spriteDrawn[rx + 1])
                                                        spriteDrawn[rx + 1] = true;
                                                    else vdpStatus |= 0x20;
                                                }
                                            }
                                            t >>= 4;
                                        }
                                    }
                                }
                            }

                            // Left column blanked with the border color.
                            if (smsMode && (regs[0] & 0x20) != 0) {
                                // Border color: register 7's low nibble taken from the sprite
                                // palette (entries 16-31).
                                int border = palette[lut[regs[7] & 0xf | 0x10]];
                                if (colVisible[0]) screen[j + colMap[0]] = border;
                                if (colVisible[1]) screen[j + colMap[1]] = border;
                                if (colVisible[2]) screen[j + colMap[2]] = border;
                                if (colVisible[3]) screen[j + colMap[3]] = border;
                                if (colVisible[4]) screen[j + colMap[4]] = border;
                                if (colVisible[5]) screen[j + colMap[5]] = border;
                                if (colVisible[6]) screen[j + colMap[6]] = border;
                                if (colVisible[7]) screen[j + colMap[7]] = border;
                            }

                        } else {
                            // Display disabled: the line shows the border color.
                            int border = palette[lut[regs[7] & 0xf | 0x10]];
                            int from = firstColumn << 3;
                            int to = endColumn << 3;
                            for (int i2 = from; i2 < to; i2++)
                                if (colVisible[i2]) screen[j + colMap[i2]] = border;
                        }
                    }

                    if (y <= activeLines) {
                        if (--lineCounter < 0) {
                            lineCounter = regs[10];

                            lineInterruptPending = true;

                            // Register 0 bit 4 enables the line interrupt. The extra 16 cycles let
                            // the CPU take it at once, because executeCycles checks requests only
                            // on entry.
                            if ((regs[0] & 0x10) != 0) {
                                setInterruptRequest(true);
                                executeCycles(16);
                            }
                        }
                    } else lineCounter = regs[10];

                    // On line activeLines + 1 (193 in 192-line mode): latch the buffered vertical
                    // scroll, set the frame flag 0x80, and request an interrupt if register 1 bit
                    // 5 allows it.
                    if (y == activeLines + 1) {
                        // Vertical scroll writes take effect here only, so the scroll changes
                        // between frames and never mid-frame.
                        regs[9] = verticalScroll;
                        vdpStatus |= 0x80;

                        if ((regs[1] & 0x20) != 0) {
                            setInterruptRequest(true);
                            executeCycles(16);
                        }
                    }

                    // 228 cycles per line whatever the standard; any overshoot carries to the next
                    // call through cycleBalance.
                    executeCycles(lineCycles);
                    y++;
                }

                // A latched pause press is delivered once per frame.
                if (smsMode && pausePressed) {
                    pausePressed = false;
                    triggerNmi();
                }
            }

            // The final frame also goes to the session thumbnail before drawFrame returns.
            if (lastFrame) {
                canvas.renderTo(GameSession.getThumbnail());
                return;
            }

            // The indicator value is chosen by speed band: below 25 or above 60, 25 to 49, and 50
            // to 60 each get their own value.
            canvas.paintFrame(speed, speed < 25 || speed > 60 ? -65536 : speed < 50 ? -256 : -16711936);

            // The speed computed here is shown by the next paint, so the first frame paints 0.
            speed = (int) (p / worker.sleep(timer));

            // In pointer mode any change of the scroll pair pans the view 10 units toward the held
            // direction: bits 8 and 4 move X, bits 2 and 1 move Y, all active low.
            if (pointerMode && lastScroll != (regs[8] << 8 | regs[9])) {
                lastScroll = regs[8] << 8 | regs[9];
                if ((joypadPortA & 8) == 0)
                    ScaledCanvas.setPanX(ScaledCanvas.getPanX() + 10, false);
                else if ((joypadPortA & 4) == 0) ScaledCanvas.setPanX(ScaledCanvas.getPanX() - 10, false);

                if ((joypadPortA & 2) == 0)
                    ScaledCanvas.setPanY(ScaledCanvas.getPanY() + 10, false);
                else if ((joypadPortA & 1) == 0) ScaledCanvas.setPanY(ScaledCanvas.getPanY() - 10, false);
            }
        }
    }

	/**
	 * Allocates the flag tables and the random source, then fills them; onStart calls this before
	 * any CPU time runs.
	 */
	private static void init() {
		incFlags = new int[256];
		decFlags = new int[256];
		parityFlags = new int[256];

		logicFlags = new int[256];
		arithFlags = new int[256];
		addSubTable = new int[256][256];
		rlcTable = new int[256];
		rrcTable = new int[256];
		nextByte = new int[256];
		prevByte = new int[256];
		random = new Random();

		buildFlagTables();
	}

	/**
	 * Drops the tables; executeCycles would fail on them until init runs again.
	 */
	private static void release() {
		incFlags = null;
		decFlags = null;
		parityFlags = null;

		logicFlags = null;
		arithFlags = null;
		addSubTable = null;
		rlcTable = null;
		rrcTable = null;
		nextByte = null;
		prevByte = null;
		random = null;

		// Only a request to the runtime to reclaim the large tables, including addSubTable's
		// 65,536 ints.
		System.gc();
	}

	/**
	 * Resets only the flags, SP, interrupt mode and PC; A to L, IX, IY and the alternates keep
	 * their values.
	 */
	private static void reset() {
		halted = false;
		interruptRequest = false;
		iff2 = false;
		iff1 = false;

		// SP starts at 0xDFF0, inside RAM at 0xC000-0xFFFF.
		spLow = 0xf0;
		spHigh = 0xdf;

		interruptMode = 0;

		pcHigh = (pcLow = 0);

		// cycleBalance is lowered, not cleared, so the first line after reset gets three fewer
		// cycles.
		cycleBalance -= 3;
	}

	private static void setInterruptRequest(boolean v) {
		interruptRequest = v;
	}

	/**
	 * NMI: saves iff1 in iff2, clears iff1 and halt, pushes PC and jumps to 0x66 ((6 << 4) + 6 =
	 * 102). It works on the static registers, so it must run between executeCycles calls, as
	 * drawFrame does once per frame.
	 */
	private static void triggerNmi() {
		iff2 = iff1;

		halted = false;

		iff1 = false;

		// push the current position onto the stack, then jump to the handler
		if (--spLow < 0) {
			spLow = 0xff;
			spHigh = prevByte[spHigh];
		}

		// The high byte goes first to the lower-going address, so memory ends up low byte at SP
		// and high byte at SP+1.
		writeMemory(spHigh, spLow, pcHigh);

		if (--spLow < 0) {
			spLow = 0xff;
			spHigh = prevByte[spHigh];
		}

		writeMemory(spHigh, spLow, pcLow);
		pcHigh = 0;

		pcLow = (6 << 4) + 6;

		// The NMI's 11 cycles come out of the next executeCycles budget.
		cycleBalance -= 11;
	}

	//
	// Initialization methods

	private static void resetMemoryMap() {
		// Cartridge RAM is unmapped after reset until 0xFFFC bit 3 is written.
		cartRamMapped = false;
		// 16 KB banks are 64 pages, e.g. 512 pages give mask 7.
		romBankMask = romPages.length / 64 - 1;
		// Pages 0x00-0xBF show the first 32 KB of ROM, with 0x80-0xBF repeating pages 0x00-0x3F
		// through i & 0x7F. readEntry's 32 KB blocks make at least 128 pages for any non-empty
		// file.
		for (int i = 0; i < 0xC0; i++) {
			memory[i] = romPages[i & 0x7F];
			// Writes to ROM pages go to the shared discard page.
			writePages[i] = blankBank;
		}
		// Pages 0xC0-0xFF are 8 KB of RAM seen twice: i & 0x1F maps page 0xE0 to the same RAM page
		// as 0xC0.
		for (int i = 0xC0; i < 0x100; i++) {
			int bank = i & 0x1F;
			memory[i] = ramPages[bank];
			writePages[i] = ramPages[bank];
		}
		bankRegs[3] = 0;
		bankRegs[2] = 0;
		bankRegs[0] = 0;
		bankRegs[1] = 1;
	}

	// memory write through the page map, also handles the bank registers
	private static void writeMemory(int page, int offset, int data) {
		// Every write first lands in the write page table: blankBank for ROM pages and RAM for
		// 0xFFFC-0xFFFF, so bank values can also be read back from RAM. The (byte) cast keeps the
		// low 8 bits of data, which may arrive sign-extended.
		writePages[page][offset] = (byte)data;
		// Direct mapping: a write to offset 0 of page 0x00, 0x40 or 0x80 (addresses 0x0000,
		// 0x4000, 0x8000) selects the 16 KB bank for that slot.
		if (directMode) {
			if (offset == 0) {
				switch (page) {
				case 0: case 0x40: case 0x80: {
					// page >> 6 turns 0x00, 0x40 and 0x80 into register 0, 1 and 2.
					bankRegs[page >> 6] = data;
					int start = (data & romBankMask) << 6;
					// Example: writing 5 to 0x8000 with mask 15 copies romPages[320..383] into
					// memory[0x80..0xBF]. Only read entries change; writePages stays blankBank.
					System.arraycopy(romPages, start, memory, page, 64);
					return;
				}
				}
			}
		} else if (page == 0xFF) {
			switch (offset) {
			case 0xFC:
				bankRegs[0] = data;
				// Bit 3 clear: slot 2 shows the ROM bank held for 0xFFFF again, and writes there
				// are discarded.
				if ((data & 8) == 0) {
					int start = (bankRegs[3] & romBankMask) << 6;
					System.arraycopy(romPages, start, memory, 0x80, 64);
					int i = 0x80;
					while (i < 0xC0) {
						writePages[i++] = blankBank;
					}
				} else {
					// Bit 2 chooses the 16 KB half of cartridge RAM: (data & 4) << 4 is 0 or 64
					// pages. Both tables point at it, so the CPU can read and write it.
					int start = (data & 4) << 4;
					System.arraycopy(cartRamPages, start, memory, 0x80, 64);
					System.arraycopy(cartRamPages, start, writePages, 0x80, 64);
					// Once set it stays set until resetMemoryMap, so the RAM is saved at unload
					// and included in snapshots.
					cartRamMapped = true;
				}
				return;
			case 0xFD: {
				bankRegs[1] = data;
				int start = (data & romBankMask) << 6;
				// the first 1K stays fixed
				System.arraycopy(romPages, start + 4, memory, 4, 60);
				return;
			}
			case 0xFE: {
				bankRegs[2] = data;
				int start = (data & romBankMask) << 6;
				System.arraycopy(romPages, start, memory, 0x40, 64);
				return;
			}
			case 0xFF:
				bankRegs[3] = data;
				// Slot 2 switches only while cartridge RAM is unmapped; the value is kept either
				// way for when the RAM is unmapped.
				if ((bankRegs[0] & 8) == 0) {
					int start = (data & romBankMask) << 6;
					System.arraycopy(romPages, start, memory, 0x80, 64);
				}
				return;
			}
		}
	}

	//
	// Save / Load

	private static void saveMemory(DataWriter dw) throws IOException {
		// Layout: four bank register bytes, 8 KB system RAM, a flag, then 32 KB cartridge RAM only
		// when the flag is set. Each bank value is also printed to standard output.
		dw.writeByte(bankRegs[0]); System.out.println(bankRegs[0]);
		dw.writeByte(bankRegs[1]); System.out.println(bankRegs[1]);
		dw.writeByte(bankRegs[2]); System.out.println(bankRegs[2]);
		dw.writeByte(bankRegs[3]); System.out.println(bankRegs[3]);
		// system RAM
		dw.write(flatten(ramPages));
		// cartridge RAM if needed
		dw.writeBoolean(cartRamMapped);
		if (cartRamMapped) dw.write(flatten(cartRamPages));
	}

	/**
	 * Reverses saveMemory, then rebuilds the page tables by replaying the bank writes through
	 * writeMemory.
	 */
	private static void loadMemory(LittleEndianInputStream ls) throws IOException {
		bankRegs[0] = ls.readUnsignedByte(); System.out.println(bankRegs[0]);
		bankRegs[1] = ls.readUnsignedByte(); System.out.println(bankRegs[1]);
		bankRegs[2] = ls.readUnsignedByte(); System.out.println(bankRegs[2]);
		bankRegs[3] = ls.readUnsignedByte(); System.out.println(bankRegs[3]);
		// system RAM
		byte[] data = new byte[ramPages.length * 256];
		ls.read(data);
		unflatten(data, ramPages);
		cartRamMapped = ls.readBoolean();
		if (cartRamMapped) {
			data = new byte[cartRamPages.length * 256];
			ls.read(data);
			unflatten(data, cartRamPages);
		}
		// restore the memory map
		if (directMode) {
			writeMemory(0, 0, bankRegs[0]);
			writeMemory(0x40, 0, bankRegs[1]);
			writeMemory(0x80, 0, bankRegs[2]);
		} else {
			// These writes also store each value through the write page table, into RAM at
			// 0xFFFC-0xFFFF in register mode.
			writeMemory(0xFF, 0xFC, bankRegs[0]);
			writeMemory(0xFF, 0xFD, bankRegs[1]);
			writeMemory(0xFF, 0xFE, bankRegs[2]);
			writeMemory(0xFF, 0xFF, bankRegs[3]);
		}
	}

	// Conversion methods

	private static byte[] flatten(byte[][] mem) {
		// Joins the 256-byte pages in order; unflatten is the inverse.
		byte[] ret = new byte[mem.length * 256];
		for (int i = 0; i < mem.length; i++)
			System.arraycopy(mem[i], 0, ret, i * 256, 256);
		return ret;
	}

	/**
	 * Copies consecutive 256-byte chunks into out's pages. data must hold at least out.length *
	 * 256 bytes, or arraycopy throws.
	 */
	private static void unflatten(byte[] data, byte[][] out) {
		for (int i = 0; i < out.length; i++)
			System.arraycopy(data, i * 256, out[i], 0, 256);
	}

	//
	// I/O ports

	private static int readPort(int addr, int port) {
		// GG mode answers ports 0-6 itself: port 0 gives start (bit 7, active low) plus
		// overseasBit, 1-5 read 0 and 6 reads 0xFF. Higher ports use the shared decoding below.
		if (!smsMode) {
			switch (port) {
			case 0: return startButtonBit | overseasBit;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: return 0;
			case 0x06: return 0xFF;
			}
		}
		// Only port bits 7, 6 and 0 choose the device, so each one repeats across the range: 0x7E
		// and 0x40 both read the V counter, and 0xBF and 0x81 both read status.
		switch (port & 0xC1) {
		case 0x40: // V counter
			// Lines past 255 or past the active area fold into the 8-bit counter; the mode and
			// standard decide how.
			if (getVideoStandard() == 1) {
				if (activeLines == 240) {
					if (scanline > 255) return scanline - 256;
				} else if (activeLines == 224) {
					// NTSC with 224 lines: from 235 subtract 6, so 235 reads 229 and 261 reads
					// 255.
					if (scanline > 234) return scanline - 6;
				} else if (scanline > 218) {
					return scanline - 6;
				}
			} else if (activeLines == 240) {
				// PAL with 240 lines: 256-266 read 0-10, and later lines subtract 57, so 267 reads
				// 210 and 312 reads 255.
				if (scanline > 255 && scanline < 267) return scanline - 256;
				if (scanline > 266) return scanline - 57;
			} else if (activeLines == 224) {
				// PAL with 224 lines: 256-258 read 0-2, and from 259 subtract 57, so 259 reads
				// 202.
				if (scanline > 255 && scanline < 259) return scanline - 256;
				if (scanline > 258) return scanline - 57;
			} else if (scanline > 242) {
				// PAL with 192 lines: from 243 subtract 57, so 243 reads 186 and 312 reads 255.
				return scanline - 57;
			}
			return scanline;
		case 0x80: { // data port
			// Any data or status access resets the control byte pairing.
			secondByte = false;
			// Returns the prefetched byte and prefetches the next, so the first read after a read
			// setup returns the byte the control write fetched.
			int ret = readBuffer;
			readBuffer = vram[vdpAddress] & 0xFF;
			vdpAddress = (vdpAddress + 1) & 0x3FFF;
			return ret;
		}
		case 0x81: { // status
			secondByte = false;
			// Reading status clears it and drops the request, acknowledging both line and frame
			// interrupts.
			int ret = vdpStatus;
			lineInterruptPending = false;
			setInterruptRequest(false);
			vdpStatus = 0;
			return ret;
		}
		// Active-low button bits from the last key change.
		case 0xC0: return joypadPortA & 0xFF;
		// Only the low six bits of port B, plus the two region bits from the last write to port
		// 0x01.
		case 0xC1: return joypadPortB & 0x3F | regionBits[0] | regionBits[1];
		}
		// Unhandled ports read 0xFF, including odd ports 0x41-0x7F and everything below 0x40.
		return 0xFF;
	}

	private static void writePort(int addr, int port, int data) {
		// GG mode ignores writes to ports 0-6.
		if (!smsMode && port < 7) return;
		switch (port & 0xC1) {
		case 0x01:
			// Bits 5 and 7 of the value are echoed as bits 6 and 7 of port 0xC1.
			regionBits[0] = (data & 0x20) << 1;
			regionBits[1] = data & 0x80;
			if (overseasBit == 0) {
				regionBits[0] = ~regionBits[0];
				regionBits[1] = ~regionBits[1];
			}
			return;
		// Both even and odd ports 0x40-0x7F go to the sound registers.
		case 0x40:
		case 0x41:
			writeSoundData(data);
			return;
		case 0x80: // data port
			secondByte = false;
			// Writes also replace the read buffer.
			readBuffer = data;
			switch (vdpCode) {
			case 0:
			case 1:
			case 2:
				// Unchanged bytes are skipped, saving cache updates and sprite rebuilds.
				if ((byte)data != vram[vdpAddress]) {
					vram[vdpAddress] = (byte)data;
					// Bytes in the sprite Y area (first 64) or the X/tile area (offsets 128-255)
					// mark sprites dirty and leave the pattern cache as it is.
					if (vdpAddress >= spriteTableAddress && vdpAddress < spriteTableAddress + 64) {
						spritesDirty = true;
						break;
					}
					if (vdpAddress >= spriteTableAddress + 128 && vdpAddress < spriteTableAddress + 256) {
						spritesDirty = true;
						break;
					}
					// Four VRAM bytes per cache row. Example: address 0x21 is cache entry 8 (tile
					// 1, row 0), plane 1; its bit is cleared in all nibbles and the spread byte
					// ORed in.
					int index = vdpAddress >> 2;
					int plane = vdpAddress & 3;
					patternCache[index] &= planeMasks[plane];
					patternCache[index] |= bitplaneLookup[data] << plane;
				}
				break;
			case 3: // color RAM
				// SMS keeps 6 bits per entry, and the address wraps at 32 entries.
				if (smsMode) {
					cram[vdpAddress & 0x1F] = (char)(data & 0x3F);
					break;
				}
				// GG: an even address latches and an odd one writes entry (address >> 1) & 0x1F.
				// Example: 0x34 then 0x12 at addresses 0 and 1 make entry 0 = 0x234.
				if ((vdpAddress & 1) == 0) {
					cramLatch = data;
					break;
				}
				cram[(vdpAddress >> 1) & 0x1F] = (char)((data & 0xF) << 8 | cramLatch);
				break;
			}
			// The address advances after every data write, including skipped ones and latching
			// writes.
			vdpAddress = (vdpAddress + 1) & 0x3FFF;
			return;
		case 0x81: // control port
			// Second control byte: the high 6 address bits and the 2-bit code.
			if (secondByte) {
				vdpAddress = (data & 0x3F) << 8 | addressLatch;
				vdpCode = (data & 0xC0) >> 6;
				secondByte = false;
				// Read setup prefetches the first byte right away and moves past it.
				if (vdpCode == 0) {
					readBuffer = vram[vdpAddress] & 0xFF;
					vdpAddress = (vdpAddress + 1) & 0x3FFF;
				} else if (vdpCode == 2) {
					// Register write: the register number is this byte's low nibble and the value
					// is the first byte. Example: 0xC0 then 0x81 writes 0xC0 into register 1.
					int reg = data & 0xF;
					int value = vdpAddress & 0xFF;
					switch (reg) {
					case 0:
						// Enabling or disabling the line interrupt re-evaluates a pending one at
						// once.
						if (lineInterruptPending) setInterruptRequest((value & 0x10) != 0);
						break;
					case 1:
						// The same for the frame interrupt while the frame flag is set.
						if ((vdpStatus & 0x80) != 0) setInterruptRequest((value & 0x20) != 0);
						// A change of sprite size or zoom bits means the line lists must be
						// rebuilt.
						if ((value & 3) != (vdpRegs[1] & 3)) spritesDirty = true;
						break;
					case 2:
						vdpRegs[2] = value;
						// Register 2 moves the name table, so its address is derived at once.
						updateNameTableAddress();
						return;
					case 5:
						vdpRegs[5] = value;
						updateSpriteTable();
						return;
					case 9:
						// Register 9 is buffered; drawFrame copies it into vdpRegs[9] after the
						// last active line.
						verticalScroll = value;
						return;
					}
					// Registers 0 and 1 reach this store after their interrupt checks; other
					// registers arrive here directly.
					vdpRegs[reg] = value;
				}
			} else {
				// The first control byte becomes the low address byte at once and is latched for
				// the second byte.
				vdpAddress = vdpAddress & 0x3F00 | data;
				addressLatch = data;
				secondByte = true;
			}
			return;
		}
	}

	//
	// Init methods

	private static void resetVdp() {
		// One pass over 16 KB also clears the shorter arrays by index.
		for (int i = 0; i < vram.length; i++) {
			if (i < vdpRegs.length) vdpRegs[i] = 0;
			if (i < cram.length) cram[i] = 0;
			if (i < patternCache.length) patternCache[i] = 0;
			vram[i] = 0;
		}
		vdpCode = 0;
		vdpAddress = 0;
		readBuffer = 0;
		vdpStatus = 0;
		secondByte = false;
		lineInterruptPending = false;
		// The counter starts at 255 until its first reload from register 10.
		lineCounter = 0xFF;
		cramLatch = 0;
		// Reset values: name table at 0x3800 in 192-line mode (0xE * 0x400) and sprite table at
		// 0x3F00 (0x7E * 0x80).
		vdpRegs[0] = 4;
		vdpRegs[2] = 0xE;
		vdpRegs[5] = 0x7F;
	}

	// tile-related methods

	private static void updateScreenMode() {
		// Mode bits are register 0 bits 1-2 and register 1 bits 3-4. 14 is 6 | 8 (240 lines) and
		// 22 is 6 | 0x10 (224 lines); any other combination gives 192.
		int mode = vdpRegs[0] & 6 | vdpRegs[1] & 0x18;
		int previous = activeLines;
		switch (mode) {
		case 14:
			nameTableRows = 32;
			activeLines = 240;
			break;
		case 22:
			nameTableRows = 32;
			activeLines = 224;
			break;
		default:
			nameTableRows = 28;
			activeLines = 192;
		}
		// Canvas sizes and table addresses are redone only when the line count changes; onStart
		// forces this by setting activeLines to 0.
		if (activeLines != previous) {
			updateNameTableAddress();
			updateSpriteTable();
			// GG without full view shows 160x144; otherwise the width is 256, or 240 with
			// maskLeftColumn, and the height is the line count.
			if (!smsMode && !ggFullView) {
				canvas.setViewSize(160, 144);
			} else {
				canvas.setViewSize(maskLeftColumn ? 240 : 256, activeLines);
			}
			// The buffer stays 256 wide with one row per active line.
			canvas.setBufferSize(256, activeLines);
			canvas.setSourcePixels(smsMode ? smsPalette : ggPalette);
		}
	}

	private static void updateNameTableAddress() {
		// 192-line mode: register 2 bits 1-3 pick a 2 KB-aligned table, so 0xFF gives 0xE * 0x400
		// = 0x3800. Extended modes use bits 2-3 plus 0x700, so 0xFF gives 0x3700.
		if (activeLines == 192) {
			nameTableAddress = (vdpRegs[2] & 0xE) * 0x400;
		} else {
			nameTableAddress = (vdpRegs[2] & 0xC) * 0x400;
			nameTableAddress += 7 * 0x100;
		}
	}

	private static void updateSpriteTable() {
		int previous = spriteTableAddress;
		// Bits 1-6 of register 5 times 0x80 give a 256-byte-aligned table: 0x7F gives 0x3F00.
		spriteTableAddress = (vdpRegs[5] & 0x7E) * 0x80;
		// Only an actual change forces the sprite lists to be rebuilt.
		if (previous != spriteTableAddress) spritesDirty = true;
	}

	// Serialize methods

	private static void saveVdp(DataWriter dw) throws IOException {
		// Layout: 16 registers, status, address (two bytes), latch, code, buffer, color latch,
		// line counter, two flags, 16 KB VRAM, then 32 color chars. loadVdp reads the same order.
		for (int i = 0; i < vdpRegs.length; i++) dw.writeByte(vdpRegs[i]);
		dw.writeByte(vdpStatus);
		dw.writeShortBE(vdpAddress);
		dw.writeByte(addressLatch);
		dw.writeByte(vdpCode);
		dw.writeByte(readBuffer);
		dw.writeByte(cramLatch);
		dw.writeByte(lineCounter);
		dw.writeBoolean(secondByte);
		dw.writeBoolean(lineInterruptPending);
		dw.write(vram);
		dw.writeChars(cram);
	}

	// Load methods

	private static void loadVdp(LittleEndianInputStream ls) throws IOException {
		// Reads in saveVdp order.
		for (int i = 0; i < vdpRegs.length; i++) vdpRegs[i] = ls.readUnsignedByte();
		vdpStatus = ls.readUnsignedByte();
		vdpAddress = ls.readChar();
		addressLatch = ls.readUnsignedByte();
		vdpCode = ls.readUnsignedByte();
		readBuffer = ls.readUnsignedByte();
		cramLatch = ls.readUnsignedByte();
		lineCounter = ls.readUnsignedByte();
		secondByte = ls.readBoolean();
		lineInterruptPending = ls.readBoolean();
		ls.read(vram);
		ls.readChars(cram);
		// rebuild the pattern cache from video RAM
		for (int i = 0; i < vram.length; i++) {
			// Every plane of every entry is rewritten, so no stale cache contents survive.
			int index = i >> 2;
			int plane = i & 3;
			patternCache[index] &= planeMasks[plane];
			patternCache[index] |= bitplaneLookup[vram[i] & 0xFF] << plane;
		}
	}

	// Hooks

	@Override
	protected final void onMidiReady() {
		// The note table must be loaded before updateMidi runs; a read failure goes to fail.
		try {
			noteTable = GameEngine.openDataFile(Strings.get(0x66)).readAll();
		} catch (IOException e) {
			fail(e);
		}
	}

	/**
	 * Status 0xB0 | i is a control change on channel i, sent for every channel 0 to 15.
	 */
	@Override
	protected final void onBeforeUpdate() {
		// all notes off on every channel
		for (int i = 0; i < 16; i++) {
			midi.shortMidiEvent(0xB0 | i, 120, 0);
		}
	}

	//
	// Sound chip

	private static void resetSoundChip() {
		// Volumes start at 15. The played volumes start at 0, so the first updateMidi sends volume
		// for every enabled channel.
		noiseVolume = 15;
		volume2 = 15;
		volume1 = 15;
		volume0 = 15;
		latchedRegister = 0;
	}

	private static void writeSoundData(int data) {
		// Latch byte: bit 7 set, bits 4-6 the register number, bits 0-3 data.
		if ((data & 0x80) != 0) {
			// latch byte: register number and low 4 bits
			switch (latchedRegister = data >> 4 & 7) {
			// Tone registers take the low 4 bits of the 10-bit period, and the high 6 keep their
			// value.
			case 0: tone0 = tone0 & 0x3F0 | data & 0xF; return;
			case 1: volume0 = data & 0xF; return;
			case 2: tone1 = tone1 & 0x3F0 | data & 0xF; return;
			case 3: volume1 = data & 0xF; return;
			case 4: tone2 = tone2 & 0x3F0 | data & 0xF; return;
			case 5: volume2 = data & 0xF; return;
			case 6: noise = data & 0xF; return;
			case 7: noiseVolume = data & 0xF; return;
			}
		} else {
			// data byte: high 6 bits of a tone period
			switch (latchedRegister) {
			// Example: 0x8E then 0x0F sets tone0 to 0x0F << 4 | 0xE = 0xFE.
			case 0: tone0 = tone0 & 0xF | (data & 0x3F) << 4; return;
			// Volume and noise registers take the low 4 bits from data bytes as well.
			case 1: volume0 = data & 0xF; return;
			case 2: tone1 = tone1 & 0xF | (data & 0x3F) << 4; return;
			case 3: volume1 = data & 0xF; return;
			case 4: tone2 = tone2 & 0xF | (data & 0x3F) << 4; return;
			case 5: volume2 = data & 0xF; return;
			case 6: noise = data & 0xF; return;
			case 7: noiseVolume = data & 0xF; return;
			}
		}
	}

	// plays the sound chip state through MIDI
	private static void updateMidi() {
		// For each enabled tone channel: if the period moved by more than pitchTolerance, turn the
		// old note off and the new one on, then send controller 7 if the volume changed.
		if (tone0Enabled) {
			int diff = tone0 - playedTone0;
			// Within tolerance, playedTone0 is not updated, so any drift is measured from the last
			// value sent.
			if ((diff < 0 ? -diff : diff) > pitchTolerance) {
				// Channel 2: 130 is 0x82 (note off), 146 is 0x92 (note on) and 178 is 0xB2
				// (control change).
				midi.shortMidiEvent(130, noteTable[playedTone0], 0);
				midi.shortMidiEvent(146, noteTable[tone0], 127);
				playedTone0 = tone0;
			}
			if (volume0 != playedVolume0) {
				midi.shortMidiEvent(178, 7, volumeTable[playedVolume0 = volume0]);
			}
		}
		if (tone1Enabled) {
			int diff = tone1 - playedTone1;
			if ((diff < 0 ? -diff : diff) > pitchTolerance) {
				// Channel 13: 0x8D note off, 0x9D note on, 0xBD control change.
				midi.shortMidiEvent(141, noteTable[playedTone1], 0);
				midi.shortMidiEvent(157, noteTable[tone1], 127);
				playedTone1 = tone1;
			}
			if (volume1 != playedVolume1) {
				midi.shortMidiEvent(189, 7, volumeTable[playedVolume1 = volume1]);
			}
		}
		if (tone2Enabled) {
			int diff = tone2 - playedTone2;
			if ((diff < 0 ? -diff : diff) > pitchTolerance) {
				// Channel 6: 0x86 note off, 0x96 note on, 0xB6 control change.
				midi.shortMidiEvent(134, noteTable[playedTone2], 0);
				midi.shortMidiEvent(150, noteTable[tone2], 127);
				playedTone2 = tone2;
			}
			if (volume2 != playedVolume2) {
				midi.shortMidiEvent(182, 7, volumeTable[playedVolume2 = volume2]);
			}
		}
		// Noise uses channel 9 (0x89, 0x99) with the fixed noiseNote. Any change of noise type or
		// volume retriggers it, with the volume as the note-on velocity.
		if (noiseEnabled && (noise != playedNoise || noiseVolume != playedNoiseVolume)) {
			midi.shortMidiEvent(137, noiseNote, 0);
			midi.shortMidiEvent(153, noiseNote, volumeTable[noiseVolume]);
			playedNoise = noise;
			playedNoiseVolume = noiseVolume;
		}
	}

    /**
     * Runs the CPU for the given number of T-states, or until it halts.
     * Registers are held in locals for the duration of the call and written back on return.
     */
    private static void executeCycles(int cycles) {
        int a = regA;
        int f = regF;
        // mem aliases the read page table. Bank switches made by writeMemory replace its entries
        // in place, so later fetches see them.
        byte[][] mem = memory;
        int pcl = pcLow;
        int pch = pcHigh;
        int spl = spLow;
        int sph = spHigh;
        int balance = cycleBalance;
        int[] next = nextByte;
        int[] prev = prevByte;
        // Accept a pending interrupt: push PC and jump to the handler
        if (interruptRequest && iff1) {
            halted = false;
            iff2 = false;
            iff1 = false;
            // Push: decrement SP, then write. The high byte goes first, so the low byte ends at
            // the lower address.
            if (--spl < 0) {
                spl = 255;
                sph = prev[sph];
            }
            writeMemory(sph, spl, pch);
            if (--spl < 0) {
                spl = 255;
                sph = prev[sph];
            }
            writeMemory(sph, spl, pcl);
            // Modes 0 and 1 both restart at 0x38 for 13 cycles.
            if (interruptMode < 2) {
                pch = 0;
                pcl = 56;
                balance -= 13;
            } else {
                pcl = 0xff & mem[regI][255];
                pch = 0xff & mem[next[regI]][0];
                balance -= 19;
            }
        } else if (halted) {
            // Halted and nothing to take: the call does nothing, and cycleBalance keeps its value.
            return;
        }
        int c = regC;
        int b = regB;
        int e = regE;
        int d = regD;
        int l = regL;
        int h = regH;
        // budget joins the carried-over balance with this call's cycles; instructions run until it
        // is used up, so the last one may overshoot.
        int budget = balance + cycles;
        while (budget > 0) {
            // Fetch through the page table, then advance PC, carrying pcl into pch, e.g. 0x12FF
            // becomes 0x1300.
            byte op = mem[pch][pcl];
            if (++pcl > 255) {
                pcl = 0;
                pch = next[pch];
            }
            // Opcodes are matched as signed bytes
            switch (op) {
                // 0x80-0x87 ADD A,r: the upper half of addSubTable gives the sum and flags in one
                // lookup.
                case -128:
                    {
                        budget -= 4;
                        // (char) keeps 16 bits: the result byte in the high 8 and the flags in the
                        // low 8.
                        char res = (char) (addSubTable[a][b] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -127:
                    {
                        budget -= 4;
                        char res = (char) (addSubTable[a][c] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -126:
                    {
                        budget -= 4;
                        char res = (char) (addSubTable[a][d] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -125:
                    {
                        budget -= 4;
                        char res = (char) (addSubTable[a][e] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -124:
                    {
                        budget -= 4;
                        char res = (char) (addSubTable[a][h] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -123:
                    {
                        budget -= 4;
                        char res = (char) (addSubTable[a][l] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -122:
                    {
                        budget -= 7;
                        // ADD A,(HL) reads page h at offset l and costs 7 cycles for the memory
                        // access.
                        char res = (char) (addSubTable[a][0xff & mem[h][l]] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -121:
                    {
                        budget -= 4;
                        char res = (char) (addSubTable[a][a] >> 16);
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                // 0x88-0x8F ADC A,r is computed inline, because the incoming carry needs a third
                // operand.
                case -120:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + b + cy;
                        int v;
                        // Carry is sum >> 8, since sum is at most 511. Half-carry includes the
                        // incoming carry, e.g. a=0x0F, b=0, carry 1 gives 0x10 with H set.
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~b) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (b & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -119:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + c + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~c) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (c & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -118:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + d + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~d) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (d & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -117:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + e + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~e) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (e & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -116:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + h + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~h) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (h & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -115:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + l + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~l) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (l & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -114:
                    {
                        budget -= 7;
                        int n = 0xff & mem[h][l];
                        int cy = f & 1;
                        int sum = a + n + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~n) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (n & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                case -113:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + a + cy;
                        int v;
                        f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~a) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) + (a & 0xf) + cy & 0x10;
                        a = v;
                        continue;
                    }
                // 0x90-0x97 SUB r: the lower half of addSubTable holds the difference and subtract
                // flags.
                case -112:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][b];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -111:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][c];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -110:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][d];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -109:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][e];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -108:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][h];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -107:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][l];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -106:
                    {
                        budget -= 7;
                        char res = (char) addSubTable[a][0xff & mem[h][l]];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                case -105:
                    {
                        budget -= 4;
                        char res = (char) addSubTable[a][a];
                        f = res & 0xff;
                        a = res >> 8;
                        continue;
                    }
                // 0x98-0x9F SBC A,r: the borrow from F bit 0 is subtracted as well, so flags are
                // computed inline.
                case -104:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - b - cy;
                        int v;
                        // Example: a=0, b=0, carry 1 gives diff -1, so A is 0xFF with C (bit 8 of
                        // -1), S, H and N set.
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ b) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (b & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                case -103:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - c - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ c) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (c & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                case -102:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - d - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ d) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (d & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                case -101:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - e - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ e) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (e & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                case -100:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - h - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ h) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (h & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                case -99:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - l - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ l) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (l & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                case -98:
                    {
                        budget -= 7;
                        int n = 0xff & mem[h][l];
                        int cy = f & 1;
                        int diff = a - n - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ n) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (n & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                // SBC A,A gives 0 or 0xFF depending only on the carry.
                case -97:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - a - cy;
                        int v;
                        f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ a) & (a ^ v)) >> 5 & 4
                                | (a & 0xf) - (a & 0xf) - cy & 0x10 | 2;
                        a = v;
                        continue;
                    }
                // 0xA0-0xA7 AND r: logic flags plus H (0x10); N and C are cleared.
                case -96:
                    budget -= 4;
                    f = logicFlags[a &= b] | 0x10;
                    continue;
                case -95:
                    budget -= 4;
                    f = logicFlags[a &= c] | 0x10;
                    continue;
                case -94:
                    budget -= 4;
                    f = logicFlags[a &= d] | 0x10;
                    continue;
                case -93:
                    budget -= 4;
                    f = logicFlags[a &= e] | 0x10;
                    continue;
                case -92:
                    budget -= 4;
                    f = logicFlags[a &= h] | 0x10;
                    continue;
                case -91:
                    budget -= 4;
                    f = logicFlags[a &= l] | 0x10;
                    continue;
                case -90:
                    budget -= 7;
                    f = logicFlags[a &= 0xff & mem[h][l]] | 0x10;
                    continue;
                // AND A leaves A unchanged and only sets flags.
                case -89:
                    budget -= 4;
                    f = logicFlags[a] | 0x10;
                    continue;
                // 0xA8-0xAF XOR r: logic flags only, with H, N and C cleared.
                case -88:
                    budget -= 4;
                    f = logicFlags[a ^= b];
                    continue;
                case -87:
                    budget -= 4;
                    f = logicFlags[a ^= c];
                    continue;
                case -86:
                    budget -= 4;
                    f = logicFlags[a ^= d];
                    continue;
                case -85:
                    budget -= 4;
                    f = logicFlags[a ^= e];
                    continue;
                case -84:
                    budget -= 4;
                    f = logicFlags[a ^= h];
                    continue;
                case -83:
                    budget -= 4;
                    f = logicFlags[a ^= l];
                    continue;
                case -82:
                    budget -= 7;
                    f = logicFlags[a ^= 0xff & mem[h][l]];
                    continue;
                // XOR A always yields 0, so both result and flags are constant.
                case -81:
                    {
                        budget -= 4;
                        a = 0;
                        f = logicFlags[0];
                        continue;
                    }
                // 0xB0-0xB7 OR r: logic flags only.
                case -80:
                    budget -= 4;
                    f = logicFlags[a |= b];
                    continue;
                case -79:
                    budget -= 4;
                    f = logicFlags[a |= c];
                    continue;
                case -78:
                    budget -= 4;
                    f = logicFlags[a |= d];
                    continue;
                case -77:
                    budget -= 4;
                    f = logicFlags[a |= e];
                    continue;
                case -76:
                    budget -= 4;
                    f = logicFlags[a |= h];
                    continue;
                case -75:
                    budget -= 4;
                    f = logicFlags[a |= l];
                    continue;
                case -74:
                    budget -= 7;
                    f = logicFlags[a |= 0xff & mem[h][l]];
                    continue;
                // OR A sets flags from A without changing it.
                case -73:
                    budget -= 4;
                    f = logicFlags[a];
                    continue;
                // 0xB8-0xBF CP r: subtract flags only, and A is unchanged.
                case -72:
                    budget -= 4;
                    f = addSubTable[a][b] & 0xff;
                    continue;
                case -71:
                    budget -= 4;
                    f = addSubTable[a][c] & 0xff;
                    continue;
                case -70:
                    budget -= 4;
                    f = addSubTable[a][d] & 0xff;
                    continue;
                case -69:
                    budget -= 4;
                    f = addSubTable[a][e] & 0xff;
                    continue;
                case -68:
                    budget -= 4;
                    f = addSubTable[a][h] & 0xff;
                    continue;
                case -67:
                    budget -= 4;
                    f = addSubTable[a][l] & 0xff;
                    continue;
                case -66:
                    budget -= 7;
                    f = addSubTable[a][0xff & mem[h][l]] & 0xff;
                    continue;
                case -65:
                    budget -= 4;
                    // CP A always sets Z and N.
                    f = addSubTable[a][a] & 0xff;
                    continue;
                // 0xC0 RET NZ: pops when Z is clear for 11 cycles, otherwise 5.
                case -64:
                    if ((f & 0x40) == 0) {
                        budget -= 11;
                        // Pop: the low byte comes from SP and the high byte from SP+1, with SP
                        // carrying into its high half.
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                // 0xC1 POP BC: C from the lower address, B from the next.
                case -63:
                    budget -= 10;
                    c = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    b = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    continue;
                // 0xC5 PUSH BC: B high, C low, 11 cycles.
                case -59:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, b);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, c);
                    continue;
                // 0xC7 RST 0: push PC and jump to 0x0000. The other RST cases differ only in
                // target.
                case -57:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pch = 0;
                    pcl = 0;
                    continue;
                // 0xC8 RET Z: pops only when Z is set.
                case -56:
                    if ((f & 0x40) != 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                // 0xC9 RET: unconditional pop into PC, 10 cycles.
                case -55:
                    budget -= 10;
                    pcl = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    pch = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    continue;
                case -53:
                    // CB prefix: rotates, shifts and bit operations
                    {
                        // Second opcode byte. 0x80-0xFF arrive as negative bytes, so RES
                        // (0x80-0xBF) and SET (0xC0-0xFF) come first in the switch.
                        byte op2 = mem[pch][pcl];
                        if (++pcl > 255) {
                            pcl = 0;
                            pch = next[pch];
                        }
                        switch (op2) {
                            // CB 0x80-0xBF RES b,r: the bit is (op2 >> 3) & 7 and the target op2 &
                            // 7, in the order B, C, D, E, H, L, (HL), A. Flags are untouched.
                            case -128:
                                budget -= 8;
                                b &= ~1;
                                continue;
                            case -127:
                                budget -= 8;
                                c &= ~1;
                                continue;
                            case -126:
                                budget -= 8;
                                d &= ~1;
                                continue;
                            case -125:
                                budget -= 8;
                                e &= ~1;
                                continue;
                            case -124:
                                budget -= 8;
                                h &= ~1;
                                continue;
                            case -123:
                                budget -= 8;
                                l &= ~1;
                                continue;
                            case -122:
                                budget -= 15;
                                // RES b,(HL) goes through writeMemory, so a write to ROM is
                                // discarded and bank registers react. The sign-extended byte is
                                // cut to 8 bits by the cast there.
                                writeMemory(h, l, mem[h][l] & ~1);
                                continue;
                            case -121:
                                budget -= 8;
                                a &= ~1;
                                continue;
                            case -120:
                                budget -= 8;
                                b &= ~2;
                                continue;
                            case -119:
                                budget -= 8;
                                c &= ~2;
                                continue;
                            case -118:
                                budget -= 8;
                                d &= ~2;
                                continue;
                            case -117:
                                budget -= 8;
                                e &= ~2;
                                continue;
                            case -116:
                                budget -= 8;
                                h &= ~2;
                                continue;
                            case -115:
                                budget -= 8;
                                l &= ~2;
                                continue;
                            case -114:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~2);
                                continue;
                            case -113:
                                budget -= 8;
                                a &= ~2;
                                continue;
                            case -112:
                                budget -= 8;
                                b &= ~4;
                                continue;
                            case -111:
                                budget -= 8;
                                c &= ~4;
                                continue;
                            case -110:
                                budget -= 8;
                                d &= ~4;
                                continue;
                            case -109:
                                budget -= 8;
                                e &= ~4;
                                continue;
                            case -108:
                                budget -= 8;
                                h &= ~4;
                                continue;
                            case -107:
                                budget -= 8;
                                l &= ~4;
                                continue;
                            case -106:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~4);
                                continue;
                            case -105:
                                budget -= 8;
                                a &= ~4;
                                continue;
                            case -104:
                                budget -= 8;
                                b &= ~8;
                                continue;
                            case -103:
                                budget -= 8;
                                c &= ~8;
                                continue;
                            case -102:
                                budget -= 8;
                                d &= ~8;
                                continue;
                            case -101:
                                budget -= 8;
                                e &= ~8;
                                continue;
                            case -100:
                                budget -= 8;
                                h &= ~8;
                                continue;
                            case -99:
                                budget -= 8;
                                l &= ~8;
                                continue;
                            case -98:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~8);
                                continue;
                            case -97:
                                budget -= 8;
                                a &= ~8;
                                continue;
                            case -96:
                                budget -= 8;
                                b &= ~0x10;
                                continue;
                            case -95:
                                budget -= 8;
                                c &= ~0x10;
                                continue;
                            case -94:
                                budget -= 8;
                                d &= ~0x10;
                                continue;
                            case -93:
                                budget -= 8;
                                e &= ~0x10;
                                continue;
                            case -92:
                                budget -= 8;
                                h &= ~0x10;
                                continue;
                            case -91:
                                budget -= 8;
                                l &= ~0x10;
                                continue;
                            case -90:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~0x10);
                                continue;
                            case -89:
                                budget -= 8;
                                a &= ~0x10;
                                continue;
                            case -88:
                                budget -= 8;
                                b &= ~0x20;
                                continue;
                            case -87:
                                budget -= 8;
                                c &= ~0x20;
                                continue;
                            case -86:
                                budget -= 8;
                                d &= ~0x20;
                                continue;
                            case -85:
                                budget -= 8;
                                e &= ~0x20;
                                continue;
                            case -84:
                                budget -= 8;
                                h &= ~0x20;
                                continue;
                            case -83:
                                budget -= 8;
                                l &= ~0x20;
                                continue;
                            case -82:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~0x20);
                                continue;
                            case -81:
                                budget -= 8;
                                a &= ~0x20;
                                continue;
                            case -80:
                                budget -= 8;
                                b &= ~0x40;
                                continue;
                            case -79:
                                budget -= 8;
                                c &= ~0x40;
                                continue;
                            case -78:
                                budget -= 8;
                                d &= ~0x40;
                                continue;
                            case -77:
                                budget -= 8;
                                e &= ~0x40;
                                continue;
                            case -76:
                                budget -= 8;
                                h &= ~0x40;
                                continue;
                            case -75:
                                budget -= 8;
                                l &= ~0x40;
                                continue;
                            case -74:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~0x40);
                                continue;
                            case -73:
                                budget -= 8;
                                a &= ~0x40;
                                continue;
                            case -72:
                                budget -= 8;
                                b &= ~0x80;
                                continue;
                            case -71:
                                budget -= 8;
                                c &= ~0x80;
                                continue;
                            case -70:
                                budget -= 8;
                                d &= ~0x80;
                                continue;
                            case -69:
                                budget -= 8;
                                e &= ~0x80;
                                continue;
                            case -68:
                                budget -= 8;
                                h &= ~0x80;
                                continue;
                            case -67:
                                budget -= 8;
                                l &= ~0x80;
                                continue;
                            case -66:
                                budget -= 15;
                                writeMemory(h, l, mem[h][l] & ~0x80);
                                continue;
                            case -65:
                                budget -= 8;
                                a &= ~0x80;
                                continue;
                            // CB 0xC0-0xFF SET b,r: same bit and register layout as RES.
                            case -64:
                                budget -= 8;
                                b |= 1;
                                continue;
                            case -63:
                                budget -= 8;
                                c |= 1;
                                continue;
                            case -62:
                                budget -= 8;
                                d |= 1;
                                continue;
                            case -61:
                                budget -= 8;
                                e |= 1;
                                continue;
                            case -60:
                                budget -= 8;
                                h |= 1;
                                continue;
                            case -59:
                                budget -= 8;
                                l |= 1;
                                continue;
                            case -58:
                                budget -= 15;
                                // 0xff & keeps the memory byte unsigned before ORing.
                                writeMemory(h, l, 0xff & mem[h][l] | 1);
                                continue;
                            case -57:
                                budget -= 8;
                                a |= 1;
                                continue;
                            case -56:
                                budget -= 8;
                                b |= 2;
                                continue;
                            case -55:
                                budget -= 8;
                                c |= 2;
                                continue;
                            case -54:
                                budget -= 8;
                                d |= 2;
                                continue;
                            case -53:
                                budget -= 8;
                                e |= 2;
                                continue;
                            case -52:
                                budget -= 8;
                                h |= 2;
                                continue;
                            case -51:
                                budget -= 8;
                                l |= 2;
                                continue;
                            case -50:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 2);
                                continue;
                            case -49:
                                budget -= 8;
                                a |= 2;
                                continue;
                            case -48:
                                budget -= 8;
                                b |= 4;
                                continue;
                            case -47:
                                budget -= 8;
                                c |= 4;
                                continue;
                            case -46:
                                budget -= 8;
                                d |= 4;
                                continue;
                            case -45:
                                budget -= 8;
                                e |= 4;
                                continue;
                            case -44:
                                budget -= 8;
                                h |= 4;
                                continue;
                            case -43:
                                budget -= 8;
                                l |= 4;
                                continue;
                            case -42:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 4);
                                continue;
                            case -41:
                                budget -= 8;
                                a |= 4;
                                continue;
                            case -40:
                                budget -= 8;
                                b |= 8;
                                continue;
                            case -39:
                                budget -= 8;
                                c |= 8;
                                continue;
                            case -38:
                                budget -= 8;
                                d |= 8;
                                continue;
                            case -37:
                                budget -= 8;
                                e |= 8;
                                continue;
                            case -36:
                                budget -= 8;
                                h |= 8;
                                continue;
                            case -35:
                                budget -= 8;
                                l |= 8;
                                continue;
                            case -34:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 8);
                                continue;
                            case -33:
                                budget -= 8;
                                a |= 8;
                                continue;
                            case -32:
                                budget -= 8;
                                b |= 0x10;
                                continue;
                            case -31:
                                budget -= 8;
                                c |= 0x10;
                                continue;
                            case -30:
                                budget -= 8;
                                d |= 0x10;
                                continue;
                            case -29:
                                budget -= 8;
                                e |= 0x10;
                                continue;
                            case -28:
                                budget -= 8;
                                h |= 0x10;
                                continue;
                            case -27:
                                budget -= 8;
                                l |= 0x10;
                                continue;
                            case -26:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 0x10);
                                continue;
                            case -25:
                                budget -= 8;
                                a |= 0x10;
                                continue;
                            case -24:
                                budget -= 8;
                                b |= 0x20;
                                continue;
                            case -23:
                                budget -= 8;
                                c |= 0x20;
                                continue;
                            case -22:
                                budget -= 8;
                                d |= 0x20;
                                continue;
                            case -21:
                                budget -= 8;
                                e |= 0x20;
                                continue;
                            case -20:
                                budget -= 8;
                                h |= 0x20;
                                continue;
                            case -19:
                                budget -= 8;
                                l |= 0x20;
                                continue;
                            case -18:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 0x20);
                                continue;
                            case -17:
                                budget -= 8;
                                a |= 0x20;
                                continue;
                            case -16:
                                budget -= 8;
                                b |= 0x40;
                                continue;
                            case -15:
                                budget -= 8;
                                c |= 0x40;
                                continue;
                            case -14:
                                budget -= 8;
                                d |= 0x40;
                                continue;
                            case -13:
                                budget -= 8;
                                e |= 0x40;
                                continue;
                            case -12:
                                budget -= 8;
                                h |= 0x40;
                                continue;
                            case -11:
                                budget -= 8;
                                l |= 0x40;
                                continue;
                            case -10:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 0x40);
                                continue;
                            case -9:
                                budget -= 8;
                                a |= 0x40;
                                continue;
                            case -8:
                                budget -= 8;
                                b |= 0x80;
                                continue;
                            case -7:
                                budget -= 8;
                                c |= 0x80;
                                continue;
                            case -6:
                                budget -= 8;
                                d |= 0x80;
                                continue;
                            case -5:
                                budget -= 8;
                                e |= 0x80;
                                continue;
                            case -4:
                                budget -= 8;
                                h |= 0x80;
                                continue;
                            case -3:
                                budget -= 8;
                                l |= 0x80;
                                continue;
                            case -2:
                                budget -= 15;
                                writeMemory(h, l, 0xff & mem[h][l] | 0x80);
                                continue;
                            case -1:
                                budget -= 8;
                                a |= 0x80;
                                continue;
                            // CB 0x00-0x07 RLC r: bit 7 goes to carry and to bit 0; logic flags
                            // for the result, with H and N clear.
                            case 0:
                                budget -= 8;
                                // The carry is read from the old value first, since Java evaluates
                                // the left operand before the assignment on the right. Example:
                                // 0x81 gives carry 1 and result 0x03.
                                f = b >> 7 | logicFlags[b = rlcTable[b]];
                                continue;
                            case 1:
                                budget -= 8;
                                f = c >> 7 | logicFlags[c = rlcTable[c]];
                                continue;
                            case 2:
                                budget -= 8;
                                f = d >> 7 | logicFlags[d = rlcTable[d]];
                                continue;
                            case 3:
                                budget -= 8;
                                f = e >> 7 | logicFlags[e = rlcTable[e]];
                                continue;
                            case 4:
                                budget -= 8;
                                f = h >> 7 | logicFlags[h = rlcTable[h]];
                                continue;
                            case 5:
                                budget -= 8;
                                f = l >> 7 | logicFlags[l = rlcTable[l]];
                                continue;
                            case 6:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m >> 7 | logicFlags[v = rlcTable[m]];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 7:
                                budget -= 8;
                                f = a >> 7 | logicFlags[a = rlcTable[a]];
                                continue;
                            // CB 0x08-0x0F RRC r: bit 0 goes to carry and to bit 7.
                            case 8:
                                budget -= 8;
                                f = b & 1 | logicFlags[b = rrcTable[b]];
                                continue;
                            case 9:
                                budget -= 8;
                                f = c & 1 | logicFlags[c = rrcTable[c]];
                                continue;
                            case 10:
                                budget -= 8;
                                f = d & 1 | logicFlags[d = rrcTable[d]];
                                continue;
                            case 11:
                                budget -= 8;
                                f = e & 1 | logicFlags[e = rrcTable[e]];
                                continue;
                            case 12:
                                budget -= 8;
                                f = h & 1 | logicFlags[h = rrcTable[h]];
                                continue;
                            case 13:
                                budget -= 8;
                                f = l & 1 | logicFlags[l = rrcTable[l]];
                                continue;
                            case 14:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m & 1 | logicFlags[v = rrcTable[m]];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 15:
                                budget -= 8;
                                f = a & 1 | logicFlags[a = rrcTable[a]];
                                continue;
                            // CB 0x10-0x17 RL r rotates through carry. The old carry (f & 1)
                            // enters bit 0 before f is replaced, because the right side is
                            // evaluated first.
                            case 16:
                                budget -= 8;
                                f = b >> 7 | logicFlags[b = (b << 1 | f & 1) & 0xff];
                                continue;
                            case 17:
                                budget -= 8;
                                f = c >> 7 | logicFlags[c = (c << 1 | f & 1) & 0xff];
                                continue;
                            case 18:
                                budget -= 8;
                                f = d >> 7 | logicFlags[d = (d << 1 | f & 1) & 0xff];
                                continue;
                            case 19:
                                budget -= 8;
                                f = e >> 7 | logicFlags[e = (e << 1 | f & 1) & 0xff];
                                continue;
                            case 20:
                                budget -= 8;
                                f = h >> 7 | logicFlags[h = (h << 1 | f & 1) & 0xff];
                                continue;
                            case 21:
                                budget -= 8;
                                f = l >> 7 | logicFlags[l = (l << 1 | f & 1) & 0xff];
                                continue;
                            case 22:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m >> 7 | logicFlags[v = (m << 1 | f & 1) & 0xff];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 23:
                                budget -= 8;
                                f = a >> 7 | logicFlags[a = (a << 1 | f & 1) & 0xff];
                                continue;
                            // CB 0x18-0x1F RR r: the old carry enters bit 7 through f << 7, masked
                            // to 8 bits.
                            case 24:
                                budget -= 8;
                                f = b & 1 | logicFlags[b = (b >> 1 | f << 7) & 0xff];
                                continue;
                            case 25:
                                budget -= 8;
                                f = c & 1 | logicFlags[c = (c >> 1 | f << 7) & 0xff];
                                continue;
                            case 26:
                                budget -= 8;
                                f = d & 1 | logicFlags[d = (d >> 1 | f << 7) & 0xff];
                                continue;
                            case 27:
                                budget -= 8;
                                f = e & 1 | logicFlags[e = (e >> 1 | f << 7) & 0xff];
                                continue;
                            case 28:
                                budget -= 8;
                                f = h & 1 | logicFlags[h = (h >> 1 | f << 7) & 0xff];
                                continue;
                            case 29:
                                budget -= 8;
                                f = l & 1 | logicFlags[l = (l >> 1 | f << 7) & 0xff];
                                continue;
                            case 30:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m & 1 | logicFlags[v = (m >> 1 | f << 7) & 0xff];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 31:
                                budget -= 8;
                                f = a & 1 | logicFlags[a = (a >> 1 | f << 7) & 0xff];
                                continue;
                            // CB 0x20-0x27 SLA r: bit 7 to carry, and bit 0 becomes 0.
                            case 32:
                                budget -= 8;
                                f = b >> 7 | logicFlags[b = b << 1 & 0xff];
                                continue;
                            case 33:
                                budget -= 8;
                                f = c >> 7 | logicFlags[c = c << 1 & 0xff];
                                continue;
                            case 34:
                                budget -= 8;
                                f = d >> 7 | logicFlags[d = d << 1 & 0xff];
                                continue;
                            case 35:
                                budget -= 8;
                                f = e >> 7 | logicFlags[e = e << 1 & 0xff];
                                continue;
                            case 36:
                                budget -= 8;
                                f = h >> 7 | logicFlags[h = h << 1 & 0xff];
                                continue;
                            case 37:
                                budget -= 8;
                                f = l >> 7 | logicFlags[l = l << 1 & 0xff];
                                continue;
                            case 38:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m >> 7 | logicFlags[v = m << 1 & 0xff];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 39:
                                budget -= 8;
                                f = a >> 7 | logicFlags[a = a << 1 & 0xff];
                                continue;
                            // CB 0x28-0x2F SRA r keeps the sign bit, e.g. 0x81 gives 0xC0 with
                            // carry 1.
                            case 40:
                                budget -= 8;
                                f = b & 1 | logicFlags[b = b >> 1 | b & 0x80];
                                continue;
                            case 41:
                                budget -= 8;
                                f = c & 1 | logicFlags[c = c >> 1 | c & 0x80];
                                continue;
                            case 42:
                                budget -= 8;
                                f = d & 1 | logicFlags[d = d >> 1 | d & 0x80];
                                continue;
                            case 43:
                                budget -= 8;
                                f = e & 1 | logicFlags[e = e >> 1 | e & 0x80];
                                continue;
                            case 44:
                                budget -= 8;
                                f = h & 1 | logicFlags[h = h >> 1 | h & 0x80];
                                continue;
                            case 45:
                                budget -= 8;
                                f = l & 1 | logicFlags[l = l >> 1 | l & 0x80];
                                continue;
                            case 46:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m & 1 | logicFlags[v = m >> 1 | m & 0x80];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 47:
                                budget -= 8;
                                f = a & 1 | logicFlags[a = a >> 1 | a & 0x80];
                                continue;
                            // CB 0x30-0x37 shifts left with bit 0 set to 1, e.g. 0x80 gives 0x01
                            // with carry 1.
                            case 48:
                                budget -= 8;
                                f = b >> 7 | logicFlags[b = (b << 1 | 1) & 0xff];
                                continue;
                            case 49:
                                budget -= 8;
                                f = c >> 7 | logicFlags[c = (c << 1 | 1) & 0xff];
                                continue;
                            case 50:
                                budget -= 8;
                                f = d >> 7 | logicFlags[d = (d << 1 | 1) & 0xff];
                                continue;
                            case 51:
                                budget -= 8;
                                f = e >> 7 | logicFlags[e = (e << 1 | 1) & 0xff];
                                continue;
                            case 52:
                                budget -= 8;
                                f = h >> 7 | logicFlags[h = (h << 1 | 1) & 0xff];
                                continue;
                            case 53:
                                budget -= 8;
                                f = l >> 7 | logicFlags[l = (l << 1 | 1) & 0xff];
                                continue;
                            case 54:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m >> 7 | logicFlags[v = (m << 1 | 1) & 0xff];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 55:
                                budget -= 8;
                                f = a >> 7 | logicFlags[a = (a << 1 | 1) & 0xff];
                                continue;
                            // CB 0x38-0x3F SRL r: bit 0 to carry, and bit 7 becomes 0.
                            case 56:
                                budget -= 8;
                                f = b & 1 | logicFlags[b >>= 1];
                                continue;
                            case 57:
                                budget -= 8;
                                f = c & 1 | logicFlags[c >>= 1];
                                continue;
                            case 58:
                                budget -= 8;
                                f = d & 1 | logicFlags[d >>= 1];
                                continue;
                            case 59:
                                budget -= 8;
                                f = e & 1 | logicFlags[e >>= 1];
                                continue;
                            case 60:
                                budget -= 8;
                                f = h & 1 | logicFlags[h >>= 1];
                                continue;
                            case 61:
                                budget -= 8;
                                f = l & 1 | logicFlags[l >>= 1];
                                continue;
                            case 62:
                                {
                                    budget -= 15;
                                    int m = 0xff & mem[h][l];
                                    int v;
                                    f = m & 1 | logicFlags[v = m >> 1];
                                    writeMemory(h, l, v);
                                    continue;
                                }
                            case 63:
                                budget -= 8;
                                f = a & 1 | logicFlags[a >>= 1];
                                continue;
                            // CB 0x40-0x7F BIT b,r keeps the carry. A clear bit gives 84 (Z|H|P/V
                            // = 0x40|0x10|0x04); a set bit gives H only, or 144 (S|H) for bit 7.
                            case 64:
                                budget -= 8;
                                f = f & 1 | ((1 & b) == 0 ? 84 : 16);
                                continue;
                            case 65:
                                budget -= 8;
                                f = f & 1 | ((1 & c) == 0 ? 84 : 16);
                                continue;
                            case 66:
                                budget -= 8;
                                f = f & 1 | ((1 & d) == 0 ? 84 : 16);
                                continue;
                            case 67:
                                budget -= 8;
                                f = f & 1 | ((1 & e) == 0 ? 84 : 16);
                                continue;
                            case 68:
                                budget -= 8;
                                f = f & 1 | ((1 & h) == 0 ? 84 : 16);
                                continue;
                            case 69:
                                budget -= 8;
                                f = f & 1 | ((1 & l) == 0 ? 84 : 16);
                                continue;
                            // BIT b,(HL) costs 12 cycles, since it reads memory but writes
                            // nothing.
                            case 70:
                                budget -= 12;
                                f = f & 1 | ((1 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 71:
                                budget -= 8;
                                f = f & 1 | ((1 & a) == 0 ? 84 : 16);
                                continue;
                            case 72:
                                budget -= 8;
                                f = f & 1 | ((2 & b) == 0 ? 84 : 16);
                                continue;
                            case 73:
                                budget -= 8;
                                f = f & 1 | ((2 & c) == 0 ? 84 : 16);
                                continue;
                            case 74:
                                budget -= 8;
                                f = f & 1 | ((2 & d) == 0 ? 84 : 16);
                                continue;
                            case 75:
                                budget -= 8;
                                f = f & 1 | ((2 & e) == 0 ? 84 : 16);
                                continue;
                            case 76:
                                budget -= 8;
                                f = f & 1 | ((2 & h) == 0 ? 84 : 16);
                                continue;
                            case 77:
                                budget -= 8;
                                f = f & 1 | ((2 & l) == 0 ? 84 : 16);
                                continue;
                            case 78:
                                budget -= 12;
                                f = f & 1 | ((2 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 79:
                                budget -= 8;
                                f = f & 1 | ((2 & a) == 0 ? 84 : 16);
                                continue;
                            case 80:
                                budget -= 8;
                                f = f & 1 | ((4 & b) == 0 ? 84 : 16);
                                continue;
                            case 81:
                                budget -= 8;
                                f = f & 1 | ((4 & c) == 0 ? 84 : 16);
                                continue;
                            case 82:
                                budget -= 8;
                                f = f & 1 | ((4 & d) == 0 ? 84 : 16);
                                continue;
                            case 83:
                                budget -= 8;
                                f = f & 1 | ((4 & e) == 0 ? 84 : 16);
                                continue;
                            case 84:
                                budget -= 8;
                                f = f & 1 | ((4 & h) == 0 ? 84 : 16);
                                continue;
                            case 85:
                                budget -= 8;
                                f = f & 1 | ((4 & l) == 0 ? 84 : 16);
                                continue;
                            case 86:
                                budget -= 12;
                                f = f & 1 | ((4 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 87:
                                budget -= 8;
                                f = f & 1 | ((4 & a) == 0 ? 84 : 16);
                                continue;
                            case 88:
                                budget -= 8;
                                f = f & 1 | ((8 & b) == 0 ? 84 : 16);
                                continue;
                            case 89:
                                budget -= 8;
                                f = f & 1 | ((8 & c) == 0 ? 84 : 16);
                                continue;
                            case 90:
                                budget -= 8;
                                f = f & 1 | ((8 & d) == 0 ? 84 : 16);
                                continue;
                            case 91:
                                budget -= 8;
                                f = f & 1 | ((8 & e) == 0 ? 84 : 16);
                                continue;
                            case 92:
                                budget -= 8;
                                f = f & 1 | ((8 & h) == 0 ? 84 : 16);
                                continue;
                            case 93:
                                budget -= 8;
                                f = f & 1 | ((8 & l) == 0 ? 84 : 16);
                                continue;
                            case 94:
                                budget -= 12;
                                f = f & 1 | ((8 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 95:
                                budget -= 8;
                                f = f & 1 | ((8 & a) == 0 ? 84 : 16);
                                continue;
                            case 96:
                                budget -= 8;
                                f = f & 1 | ((0x10 & b) == 0 ? 84 : 16);
                                continue;
                            case 97:
                                budget -= 8;
                                f = f & 1 | ((0x10 & c) == 0 ? 84 : 16);
                                continue;
                            case 98:
                                budget -= 8;
                                f = f & 1 | ((0x10 & d) == 0 ? 84 : 16);
                                continue;
                            case 99:
                                budget -= 8;
                                f = f & 1 | ((0x10 & e) == 0 ? 84 : 16);
                                continue;
                            case 100:
                                budget -= 8;
                                f = f & 1 | ((0x10 & h) == 0 ? 84 : 16);
                                continue;
                            case 101:
                                budget -= 8;
                                f = f & 1 | ((0x10 & l) == 0 ? 84 : 16);
                                continue;
                            case 102:
                                budget -= 12;
                                f = f & 1 | ((0x10 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 103:
                                budget -= 8;
                                f = f & 1 | ((0x10 & a) == 0 ? 84 : 16);
                                continue;
                            case 104:
                                budget -= 8;
                                f = f & 1 | ((0x20 & b) == 0 ? 84 : 16);
                                continue;
                            case 105:
                                budget -= 8;
                                f = f & 1 | ((0x20 & c) == 0 ? 84 : 16);
                                continue;
                            case 106:
                                budget -= 8;
                                f = f & 1 | ((0x20 & d) == 0 ? 84 : 16);
                                continue;
                            case 107:
                                budget -= 8;
                                f = f & 1 | ((0x20 & e) == 0 ? 84 : 16);
                                continue;
                            case 108:
                                budget -= 8;
                                f = f & 1 | ((0x20 & h) == 0 ? 84 : 16);
                                continue;
                            case 109:
                                budget -= 8;
                                f = f & 1 | ((0x20 & l) == 0 ? 84 : 16);
                                continue;
                            case 110:
                                budget -= 12;
                                f = f & 1 | ((0x20 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 111:
                                budget -= 8;
                                f = f & 1 | ((0x20 & a) == 0 ? 84 : 16);
                                continue;
                            case 112:
                                budget -= 8;
                                f = f & 1 | ((0x40 & b) == 0 ? 84 : 16);
                                continue;
                            case 113:
                                budget -= 8;
                                f = f & 1 | ((0x40 & c) == 0 ? 84 : 16);
                                continue;
                            case 114:
                                budget -= 8;
                                f = f & 1 | ((0x40 & d) == 0 ? 84 : 16);
                                continue;
                            case 115:
                                budget -= 8;
                                f = f & 1 | ((0x40 & e) == 0 ? 84 : 16);
                                continue;
                            case 116:
                                budget -= 8;
                                f = f & 1 | ((0x40 & h) == 0 ? 84 : 16);
                                continue;
                            case 117:
                                budget -= 8;
                                f = f & 1 | ((0x40 & l) == 0 ? 84 : 16);
                                continue;
                            case 118:
                                budget -= 12;
                                f = f & 1 | ((0x40 & mem[h][l]) == 0 ? 84 : 16);
                                continue;
                            case 119:
                                budget -= 8;
                                f = f & 1 | ((0x40 & a) == 0 ? 84 : 16);
                                continue;
                            // For bit 7 a set bit also sets S.
                            case 120:
                                budget -= 8;
                                f = f & 1 | ((0x80 & b) == 0 ? 84 : 144);
                                continue;
                            case 121:
                                budget -= 8;
                                f = f & 1 | ((0x80 & c) == 0 ? 84 : 144);
                                continue;
                            case 122:
                                budget -= 8;
                                f = f & 1 | ((0x80 & d) == 0 ? 84 : 144);
                                continue;
                            case 123:
                                budget -= 8;
                                f = f & 1 | ((0x80 & e) == 0 ? 84 : 144);
                                continue;
                            case 124:
                                budget -= 8;
                                f = f & 1 | ((0x80 & h) == 0 ? 84 : 144);
                                continue;
                            case 125:
                                budget -= 8;
                                f = f & 1 | ((0x80 & l) == 0 ? 84 : 144);
                                continue;
                            case 126:
                                budget -= 12;
                                f = f & 1 | ((0x80 & mem[h][l]) == 0 ? 84 : 144);
                                continue;
                            case 127:
                                budget -= 8;
                                f = f & 1 | ((0x80 & a) == 0 ? 84 : 144);
                                continue;
                            default:
                                budget -= 8;
                                continue;
                        }
                    }
                // 0xCF RST 8: push PC and jump to 0x0008.
                case -49:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 8;
                    pch = 0;
                    continue;
                // 0xD0 RET NC: pops only when carry is clear.
                case -48:
                    if ((f & 1) == 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                // 0xD1 POP DE: E from the lower address, D from the next.
                case -47:
                    budget -= 10;
                    e = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    d = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    continue;
                // 0xD5 PUSH DE.
                case -43:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, d);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, e);
                    continue;
                case -41:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 16;
                    pch = 0;
                    continue;
                case -40:
                    if ((f & 1) != 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                case -39:
                    {
                        budget -= 4;
                        int tmpB = b;
                        b = altB;
                        altB = tmpB;
                        int tmpC = c;
                        c = altC;
                        altC = tmpC;
                        int tmpD = d;
                        d = altD;
                        altD = tmpD;
                        int tmpE = e;
                        e = altE;
                        altE = tmpE;
                        int tmpH = h;
                        h = altH;
                        altH = tmpH;
                        int tmpL = l;
                        l = altL;
                        altL = tmpL;
                        continue;
                    }
                case -35:
                    // DD prefix: IX instructions
                    {
                        byte op2 = mem[pch][pcl];
                        if (++pcl > 255) {
                            pcl = 0;
                            pch = next[pch];
                        }
                        switch (op2) {
                            case -124:
                                {
                                    budget -= 8;
                                    char res = (char) (addSubTable[a][ixHigh] >> 16);
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -123:
                                {
                                    budget -= 8;
                                    char res = (char) (addSubTable[a][ixLow] >> 16);
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -116:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int sum = a + ixHigh + cy;
                                    int v;
                                    f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~ixHigh) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) + (ixHigh & 0xf) + cy & 0x10;
                                    a = v;
                                    continue;
                                }
                            case -115:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int sum = a + ixLow + cy;
                                    int v;
                                    f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~ixLow) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) + (ixLow & 0xf) + cy & 0x10;
                                    a = v;
                                    continue;
                                }
                            case -108:
                                {
                                    budget -= 8;
                                    char res = (char) addSubTable[a][ixHigh];
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -107:
                                {
                                    budget -= 8;
                                    char res = (char) addSubTable[a][ixLow];
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -100:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int diff = a - ixHigh - cy;
                                    int v;
                                    f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ ixHigh) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) - (ixHigh & 0xf) - cy & 0x10 | 2;
                                    a = v;
                                    continue;
                                }
                            case -99:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int diff = a - ixLow - cy;
                                    int v;
                                    f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ ixLow) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) - (ixLow & 0xf) - cy & 0x10 | 2;
                                    a = v;
                                    continue;
                                }
                            case -92:
                                budget -= 8;
                                f = logicFlags[a &= ixHigh] | 0x10;
                                continue;
                            case -91:
                                budget -= 8;
                                f = logicFlags[a &= ixLow] | 0x10;
                                continue;
                            case -84:
                                budget -= 8;
                                f = logicFlags[a ^= ixHigh];
                                continue;
                            case -83:
                                budget -= 8;
                                f = logicFlags[a ^= ixLow];
                                continue;
                            case -76:
                                budget -= 8;
                                f = logicFlags[a |= ixHigh];
                                continue;
                            case -75:
                                budget -= 8;
                                f = logicFlags[a |= ixLow];
                                continue;
                            case -68:
                                budget -= 8;
                                f = addSubTable[a][ixHigh] & 0xff;
                                continue;
                            case -67:
                                budget -= 8;
                                f = addSubTable[a][ixLow] & 0xff;
                                continue;
                            case -31:
                                budget -= 14;
                                ixLow = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                ixHigh = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                continue;
                            case -29:
                                {
                                    budget -= 23;
                                    int sl = spl;
                                    int sh = sph;
                                    int oldLow = ixLow;
                                    ixLow = 0xff & mem[sh][sl];
                                    writeMemory(sh, sl, oldLow);
                                    if (++sl > 255) {
                                        sl = 0;
                                        sh = next[sh];
                                    }
                                    int oldHigh = ixHigh;
                                    ixHigh = 0xff & mem[sh][sl];
                                    writeMemory(sh, sl, oldHigh);
                                    continue;
                                }
                            case -27:
                                budget -= 15;
                                if (--spl < 0) {
                                    spl = 255;
                                    sph = prev[sph];
                                }
                                writeMemory(sph, spl, ixHigh);
                                if (--spl < 0) {
                                    spl = 255;
                                    sph = prev[sph];
                                }
                                writeMemory(sph, spl, ixLow);
                                continue;
                            case -23:
                                budget -= 8;
                                pcl = ixLow;
                                pch = ixHigh;
                                continue;
                            case -7:
                                budget -= 8;
                                sph = ixHigh;
                                spl = ixLow;
                                continue;
                            case 9:
                                {
                                    budget -= 15;
                                    int ix = ixHigh << 8 | ixLow;
                                    int rr = b << 8 | c;
                                    int sum = ix + rr;
                                    f = f & 0xc4 | (ix ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                                    ixHigh = sum >> 8 & 0xff;
                                    ixLow = sum & 0xff;
                                    continue;
                                }
                            case 25:
                                {
                                    budget -= 15;
                                    int ix = ixHigh << 8 | ixLow;
                                    int rr = d << 8 | e;
                                    int sum = ix + rr;
                                    f = f & 0xc4 | (ix ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                                    ixHigh = sum >> 8 & 0xff;
                                    ixLow = sum & 0xff;
                                    continue;
                                }
                            case 35:
                                budget -= 10;
                                if (++ixLow > 255) {
                                    ixLow = 0;
                                    ixHigh = next[ixHigh];
                                }
                                continue;
                            case 36:
                                budget -= 8;
                                f = f & 1 | incFlags[ixHigh = next[ixHigh]];
                                continue;
                            case 37:
                                budget -= 8;
                                f = f & 1 | decFlags[ixHigh = prev[ixHigh]];
                                continue;
                            case 41:
                                {
                                    budget -= 15;
                                    int ix = ixHigh << 8 | ixLow;
                                    int sum = ix << 1;
                                    f = f & 0xc4 | (ix ^ sum ^ ix) >> 8 & 0x10 | sum >> 16 & 1;
                                    ixHigh = sum >> 8 & 0xff;
                                    ixLow = sum & 0xff;
                                    continue;
                                }
                            case 43:
                                budget -= 10;
                                if (--ixLow < 0) {
                                    ixLow = 255;
                                    ixHigh = prev[ixHigh];
                                }
                                continue;
                            case 44:
                                budget -= 8;
                                f = f & 1 | incFlags[ixLow = next[ixLow]];
                                continue;
                            case 45:
                                budget -= 8;
                                f = f & 1 | decFlags[ixLow = prev[ixLow]];
                                continue;
                            case 57:
                                {
                                    budget -= 15;
                                    int ix = ixHigh << 8 | ixLow;
                                    int rr = sph << 8 | spl;
                                    int sum = ix + rr;
                                    f = f & 0xc4 | (ix ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                                    ixHigh = sum >> 8 & 0xff;
                                    ixLow = sum & 0xff;
                                    continue;
                                }
                            case 68:
                                budget -= 8;
                                b = ixHigh;
                                continue;
                            case 69:
                                budget -= 8;
                                b = ixLow;
                                continue;
                            case 76:
                                budget -= 8;
                                c = ixHigh;
                                continue;
                            case 77:
                                budget -= 8;
                                c = ixLow;
                                continue;
                            case 84:
                                budget -= 8;
                                d = ixHigh;
                                continue;
                            case 85:
                                budget -= 8;
                                d = ixLow;
                                continue;
                            case 92:
                                budget -= 8;
                                e = ixHigh;
                                continue;
                            case 93:
                                budget -= 8;
                                e = ixLow;
                                continue;
                            case 96:
                                budget -= 8;
                                ixHigh = b;
                                continue;
                            case 97:
                                budget -= 8;
                                ixHigh = c;
                                continue;
                            case 98:
                                budget -= 8;
                                ixHigh = d;
                                continue;
                            case 99:
                                budget -= 8;
                                ixHigh = e;
                                continue;
                            case 100:
                            case 109:
                                budget -= 8;
                                continue;
                            case 101:
                                budget -= 8;
                                ixHigh = ixLow;
                                continue;
                            case 103:
                                budget -= 8;
                                ixHigh = a;
                                continue;
                            case 104:
                                budget -= 8;
                                ixLow = b;
                                continue;
                            case 105:
                                budget -= 8;
                                ixLow = c;
                                continue;
                            case 106:
                                budget -= 8;
                                ixLow = d;
                                continue;
                            case 107:
                                budget -= 8;
                                ixLow = e;
                                continue;
                            case 108:
                                budget -= 8;
                                ixLow = ixHigh;
                                continue;
                            case 111:
                                budget -= 8;
                                ixLow = a;
                                continue;
                            case 124:
                                budget -= 8;
                                a = ixHigh;
                                continue;
                            case 125:
                                budget -= 8;
                                a = ixLow;
                                continue;
                            default:
                                {
                                    // (IX+d) forms: n is the displacement or immediate byte
                                    int n = 0xff & mem[pch][pcl];
                                    if (++pcl > 255) {
                                        pcl = 0;
                                        pch = next[pch];
                                    }
                                    int ea = ixLow + (byte) n;
                                    int eh = ixHigh + (ea >>> 8) & 0xff;
                                    int el = ea & 0xff;
                                    switch (op2) {
                                        case -122:
                                            {
                                                budget -= 19;
                                                char res = (char) (addSubTable[a][0xff & mem[eh][el]] >> 16);
                                                f = res & 0xff;
                                                a = res >> 8;
                                                continue;
                                            }
                                        case -114:
                                            {
                                                budget -= 19;
                                                int m = 0xff & mem[eh][el];
                                                int cy = f & 1;
                                                int sum = a + m + cy;
                                                int v;
                                                f = sum >> 8 | arithFlags[v = sum & 0xff]
                                                        | ((a ^ ~m) & (a ^ v)) >> 5 & 4
                                                        | (a & 0xf) + (m & 0xf) + cy & 0x10;
                                                a = v;
                                                continue;
                                            }
                                        case -106:
                                            {
                                                budget -= 19;
                                                char res = (char) addSubTable[a][0xff & mem[eh][el]];
                                                f = res & 0xff;
                                                a = res >> 8;
                                                continue;
                                            }
                                        case -98:
                                            {
                                                budget -= 19;
                                                int m = 0xff & mem[eh][el];
                                                int cy = f & 1;
                                                int diff = a - m - cy;
                                                int v;
                                                f = diff >> 8 & 1 | arithFlags[v = diff & 0xff]
                                                        | ((a ^ m) & (a ^ v)) >> 5 & 4
                                                        | (a & 0xf) - (m & 0xf) - cy & 0x10 | 2;
                                                a = v;
                                                continue;
                                            }
                                        case -90:
                                            budget -= 19;
                                            f = logicFlags[a &= 0xff & mem[eh][el]] | 0x10;
                                            continue;
                                        case -82:
                                            budget -= 19;
                                            f = logicFlags[a ^= 0xff & mem[eh][el]];
                                            continue;
                                        case -74:
                                            budget -= 19;
                                            f = logicFlags[a |= 0xff & mem[eh][el]];
                                            continue;
                                        case -66:
                                            budget -= 19;
                                            f = addSubTable[a][0xff & mem[eh][el]] & 0xff;
                                            continue;
                                        case -53:
                                            // DD CB d op: bit operations on (IX+d)
                                            {
                                                byte op3 = mem[pch][pcl];
                                                if (++pcl > 255) {
                                                    pcl = 0;
                                                    pch = next[pch];
                                                }
                                                switch (op3) {
                                                    case -122:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~1);
                                                        continue;
                                                    case -114:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~2);
                                                        continue;
                                                    case -106:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~4);
                                                        continue;
                                                    case -98:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~8);
                                                        continue;
                                                    case -90:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x10);
                                                        continue;
                                                    case -82:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x20);
                                                        continue;
                                                    case -74:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x40);
                                                        continue;
                                                    case -66:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x80);
                                                        continue;
                                                    case -58:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 1);
                                                        continue;
                                                    case -50:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 2);
                                                        continue;
                                                    case -42:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 4);
                                                        continue;
                                                    case -34:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 8);
                                                        continue;
                                                    case -26:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x10);
                                                        continue;
                                                    case -18:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x20);
                                                        continue;
                                                    case -10:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x40);
                                                        continue;
                                                    case -2:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x80);
                                                        continue;
                                                    case 6:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = rlcTable[m]];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 14:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = rrcTable[m]];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 22:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = (m << 1 | f & 1) & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 30:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = (m >> 1 | f << 7) & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 38:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = m << 1 & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 46:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = m >> 1 | m & 0x80];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 54:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = (m << 1 | 1) & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 62:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = m >> 1];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 70:
                                                        budget -= 20;
                                                        f = f & 1 | ((1 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 78:
                                                        budget -= 20;
                                                        f = f & 1 | ((2 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 86:
                                                        budget -= 20;
                                                        f = f & 1 | ((4 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 94:
                                                        budget -= 20;
                                                        f = f & 1 | ((8 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 102:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x10 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 110:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x20 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 118:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x40 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 126:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x80 & mem[eh][el]) == 0 ? 84 : 144);
                                                        continue;
                                                    default:
                                                        budget -= 12;
                                                        continue;
                                                }
                                            }
                                        case 38:
                                            budget -= 11;
                                            ixHigh = n;
                                            continue;
                                        case 46:
                                            budget -= 11;
                                            ixLow = n;
                                            continue;
                                        case 52:
                                            {
                                                budget -= 23;
                                                int v;
                                                f = f & 1 | incFlags[v = next[0xff & mem[eh][el]]];
                                                writeMemory(eh, el, v);
                                                continue;
                                            }
                                        case 53:
                                            {
                                                budget -= 23;
                                                int v;
                                                f = f & 1 | decFlags[v = prev[0xff & mem[eh][el]]];
                                                writeMemory(eh, el, v);
                                                continue;
                                            }
                                        case 70:
                                            budget -= 19;
                                            b = 0xff & mem[eh][el];
                                            continue;
                                        case 78:
                                            budget -= 19;
                                            c = 0xff & mem[eh][el];
                                            continue;
                                        case 86:
                                            budget -= 19;
                                            d = 0xff & mem[eh][el];
                                            continue;
                                        case 94:
                                            budget -= 19;
                                            e = 0xff & mem[eh][el];
                                            continue;
                                        case 102:
                                            budget -= 19;
                                            h = 0xff & mem[eh][el];
                                            continue;
                                        case 110:
                                            budget -= 19;
                                            l = 0xff & mem[eh][el];
                                            continue;
                                        case 112:
                                            budget -= 19;
                                            writeMemory(eh, el, b);
                                            continue;
                                        case 113:
                                            budget -= 19;
                                            writeMemory(eh, el, c);
                                            continue;
                                        case 114:
                                            budget -= 19;
                                            writeMemory(eh, el, d);
                                            continue;
                                        case 115:
                                            budget -= 19;
                                            writeMemory(eh, el, e);
                                            continue;
                                        case 116:
                                            budget -= 19;
                                            writeMemory(eh, el, h);
                                            continue;
                                        case 117:
                                            budget -= 19;
                                            writeMemory(eh, el, l);
                                            continue;
                                        case 119:
                                            budget -= 19;
                                            writeMemory(eh, el, a);
                                            continue;
                                        case 126:
                                            budget -= 19;
                                            a = 0xff & mem[eh][el];
                                            continue;
                                        default:
                                            {
                                                int hi = 0xff & mem[pch][pcl];
                                                if (++pcl > 255) {
                                                    pcl = 0;
                                                    pch = next[pch];
                                                }
                                                switch (op2) {
                                                    case 33:
                                                        budget -= 14;
                                                        ixLow = n;
                                                        ixHigh = hi;
                                                        continue;
                                                    case 34:
                                                        budget -= 20;
                                                        writeMemory(hi, n, ixLow);
                                                        if (n == 255) {
                                                            writeMemory(next[hi], 0, ixHigh);
                                                            continue;
                                                        }
                                                        n++;
                                                        writeMemory(hi, n, ixHigh);
                                                        continue;
                                                    case 42:
                                                        budget -= 20;
                                                        ixLow = 0xff & mem[hi][n];
                                                        ixHigh = n == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++n];
                                                        continue;
                                                    case 54:
                                                        budget -= 19;
                                                        writeMemory(eh, el, hi);
                                                        continue;
                                                    default:
                                                        // Unknown: treat the prefix as a no-op
                                                        pcl -= 3;
                                                        if (pcl < 0) {
                                                            pcl &= 0xff;
                                                            pch = prev[pch];
                                                        }
                                                        budget -= 4;
                                                        continue;
                                                }
                                            }
                                    }
                                }
                        }
                    }
                case -33:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 24;
                    pch = 0;
                    continue;
                case -32:
                    if ((f & 4) == 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                case -31:
                    budget -= 10;
                    l = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    h = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    continue;
                case -29:
                    {
                        budget -= 19;
                        int sl = spl;
                        int sh = sph;
                        int oldL = l;
                        l = 0xff & mem[sh][sl];
                        writeMemory(sh, sl, oldL);
                        if (++sl > 255) {
                            sl = 0;
                            sh = next[sh];
                        }
                        int oldH = h;
                        h = 0xff & mem[sh][sl];
                        writeMemory(sh, sl, oldH);
                        continue;
                    }
                case -27:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, h);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, l);
                    continue;
                case -25:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 32;
                    pch = 0;
                    continue;
                case -24:
                    if ((f & 4) != 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                case -23:
                    budget -= 4;
                    pcl = l;
                    pch = h;
                    continue;
                case -21:
                    {
                        budget -= 4;
                        int tmpD = d;
                        d = h;
                        h = tmpD;
                        int tmpE = e;
                        e = l;
                        l = tmpE;
                        continue;
                    }
                case -19:
                    // ED prefix: block transfers, 16-bit arithmetic, I/O and interrupt control
                    {
                        byte op2 = mem[pch][pcl];
                        if (++pcl > 255) {
                            pcl = 0;
                            pch = next[pch];
                        }
                        switch (op2) {
                            case -96:
                                budget -= 16;
                                writeMemory(d, e, 0xff & mem[h][l]);
                                if (++e > 255) {
                                    e = 0;
                                    d = next[d];
                                }
                                if (++l > 255) {
                                    l = 0;
                                    h = next[h];
                                }
                                if (--c < 0) {
                                    c = 255;
                                    b = prev[b];
                                }
                                f = f & 0xc1 | ((b | c) != 0 ? 4 : 0);
                                continue;
                            case -95:
                                {
                                    budget -= 16;
                                    int m = 0xff & mem[h][l];
                                    int diff = a - m;
                                    if (++l > 255) {
                                        l = 0;
                                        h = next[h];
                                    }
                                    if (--c < 0) {
                                        c = 255;
                                        b = prev[b];
                                    }
                                    int v;
                                    f = f & 1 | 2 | arithFlags[v = diff & 0xff] | (a & 0xf) - (m & 0xf) & 0x10
                                            | ((b | c) != 0 ? 4 : 0);
                                    continue;
                                }
                            case -94:
                                budget -= 16;
                                writeMemory(h, l, readPort(b, c));
                                if (++l > 255) {
                                    l = 0;
                                    h = next[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                continue;
                            case -93:
                                budget -= 16;
                                writePort(b, c, 0xff & mem[h][l]);
                                if (++l > 255) {
                                    l = 0;
                                    h = next[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                continue;
                            case -88:
                                budget -= 16;
                                writeMemory(d, e, 0xff & mem[h][l]);
                                if (--e < 0) {
                                    e = 255;
                                    d = prev[d];
                                }
                                if (--l < 0) {
                                    l = 255;
                                    h = prev[h];
                                }
                                if (--c < 0) {
                                    c = 255;
                                    b = prev[b];
                                }
                                f = f & 0xc1 | ((b | c) != 0 ? 4 : 0);
                                continue;
                            case -87:
                                {
                                    budget -= 16;
                                    int m = 0xff & mem[h][l];
                                    int diff = a - m;
                                    if (--l < 0) {
                                        l = 255;
                                        h = prev[h];
                                    }
                                    if (--c < 0) {
                                        c = 255;
                                        b = prev[b];
                                    }
                                    int v;
                                    f = f & 1 | 2 | arithFlags[v = diff & 0xff] | (a & 0xf) - (m & 0xf) & 0x10
                                            | ((b | c) != 0 ? 4 : 0);
                                    continue;
                                }
                            case -86:
                                budget -= 16;
                                writeMemory(h, l, readPort(b, c));
                                if (--l < 0) {
                                    l = 255;
                                    h = prev[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                continue;
                            case -85:
                                budget -= 16;
                                writePort(b, c, 0xff & mem[h][l]);
                                if (--l < 0) {
                                    l = 255;
                                    h = prev[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                continue;
                            case -80:
                                writeMemory(d, e, 0xff & mem[h][l]);
                                if (++e > 255) {
                                    e = 0;
                                    d = next[d];
                                }
                                if (++l > 255) {
                                    l = 0;
                                    h = next[h];
                                }
                                if (--c < 0) {
                                    c = 255;
                                    b = prev[b];
                                }
                                f = f & 0xc1 | ((b | c) != 0 ? 4 : 0);
                                if ((b | c) != 0) {
                                    pcl -= 2;
                                    if (pcl < 0) {
                                        pcl &= 0xff;
                                        pch = prev[pch];
                                    }
                                    budget -= 21;
                                    continue;
                                }
                                budget -= 16;
                                continue;
                            case -79:
                                {
                                    int m = 0xff & mem[h][l];
                                    int diff = a - m;
                                    if (++l > 255) {
                                        l = 0;
                                        h = next[h];
                                    }
                                    if (--c < 0) {
                                        c = 255;
                                        b = prev[b];
                                    }
                                    int v;
                                    f = f & 1 | 2 | arithFlags[v = diff & 0xff] | (a & 0xf) - (m & 0xf) & 0x10
                                            | ((b | c) != 0 ? 4 : 0);
                                    if ((b | c) != 0 && v != 0) {
                                        pcl -= 2;
                                        if (pcl < 0) {
                                            pcl &= 0xff;
                                            pch = prev[pch];
                                        }
                                        budget -= 21;
                                        continue;
                                    }
                                    budget -= 16;
                                    continue;
                                }
                            case -78:
                                writeMemory(h, l, readPort(b, c));
                                if (++l > 255) {
                                    l = 0;
                                    h = next[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                if (b != 0) {
                                    pcl -= 2;
                                    if (pcl < 0) {
                                        pcl &= 0xff;
                                        pch = prev[pch];
                                    }
                                    budget -= 21;
                                    continue;
                                }
                                budget -= 16;
                                continue;
                            case -77:
                                writePort(b, c, 0xff & mem[h][l]);
                                if (++l > 255) {
                                    l = 0;
                                    h = next[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                if (b != 0) {
                                    pcl -= 2;
                                    if (pcl < 0) {
                                        pcl &= 0xff;
                                        pch = prev[pch];
                                    }
                                    budget -= 21;
                                    continue;
                                }
                                budget -= 16;
                                continue;
                            case -72:
                                writeMemory(d, e, 0xff & mem[h][l]);
                                if (--e < 0) {
                                    e = 255;
                                    d = prev[d];
                                }
                                if (--l < 0) {
                                    l = 255;
                                    h = prev[h];
                                }
                                if (--c < 0) {
                                    c = 255;
                                    b = prev[b];
                                }
                                f = f & 0xc1 | ((b | c) != 0 ? 4 : 0);
                                if ((b | c) != 0) {
                                    pcl -= 2;
                                    if (pcl < 0) {
                                        pcl &= 0xff;
                                        pch = prev[pch];
                                    }
                                    budget -= 21;
                                    continue;
                                }
                                budget -= 16;
                                continue;
                            case -71:
                                {
                                    int m = 0xff & mem[h][l];
                                    int diff = a - m;
                                    if (--l < 0) {
                                        l = 255;
                                        h = prev[h];
                                    }
                                    if (--c < 0) {
                                        c = 255;
                                        b = prev[b];
                                    }
                                    int v;
                                    f = f & 1 | 2 | arithFlags[v = diff & 0xff] | (a & 0xf) - (m & 0xf) & 0x10
                                            | ((b | c) != 0 ? 4 : 0);
                                    if ((b | c) != 0 && v != 0) {
                                        pcl -= 2;
                                        if (pcl < 0) {
                                            pcl &= 0xff;
                                            pch = prev[pch];
                                        }
                                        budget -= 21;
                                        continue;
                                    }
                                    budget -= 16;
                                    continue;
                                }
                            case -70:
                                writeMemory(h, l, readPort(b, c));
                                if (--l < 0) {
                                    l = 255;
                                    h = prev[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                if (b != 0) {
                                    pcl -= 2;
                                    if (pcl < 0) {
                                        pcl &= 0xff;
                                        pch = prev[pch];
                                    }
                                    budget -= 21;
                                    continue;
                                }
                                budget -= 16;
                                continue;
                            case -69:
                                writePort(b, c, 0xff & mem[h][l]);
                                if (--l < 0) {
                                    l = 255;
                                    h = prev[h];
                                }
                                f = 2 | ((b = prev[b]) == 0 ? 64 : 0);
                                if (b != 0) {
                                    pcl -= 2;
                                    if (pcl < 0) {
                                        pcl &= 0xff;
                                        pch = prev[pch];
                                    }
                                    budget -= 21;
                                    continue;
                                }
                                budget -= 16;
                                continue;
                            case 64:
                                budget -= 12;
                                f = f & 1 | logicFlags[b = readPort(b, c)];
                                continue;
                            case 65:
                                budget -= 12;
                                writePort(b, c, b);
                                continue;
                            case 66:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = b << 8 | c;
                                    int r = hl - rr - (f & 1);
                                    f = 2 | r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10 | ((rr ^ hl) & (hl ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 68:
                            case 76:
                            case 84:
                            case 92:
                            case 100:
                            case 108:
                            case 116:
                            case 124:
                                {
                                    budget -= 8;
                                    int diff = 0 - a;
                                    int v;
                                    f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((0 ^ a) & (0 ^ v)) >> 5 & 4
                                            | 0 - (a & 0xf) & 0x10 | 2;
                                    a = v;
                                    continue;
                                }
                            case 69:
                            case 85:
                            case 93:
                            case 101:
                            case 109:
                            case 117:
                            case 125:
                                budget -= 14;
                                iff1 = iff2;
                                pcl = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                pch = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                continue;
                            case 70:
                            case 78:
                            case 102:
                            case 110:
                                budget -= 8;
                                interruptMode = 0;
                                continue;
                            case 71:
                                budget -= 9;
                                regI = a;
                                continue;
                            case 72:
                                budget -= 12;
                                f = f & 1 | logicFlags[c = readPort(b, c)];
                                continue;
                            case 73:
                                budget -= 12;
                                writePort(b, c, c);
                                continue;
                            case 74:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = b << 8 | c;
                                    int r = hl + rr + (f & 1);
                                    f = r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10
                                            | ((rr ^ hl ^ 0x8000) & (rr ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 77:
                                budget -= 14;
                                pcl = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                pch = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                continue;
                            case 79:
                                budget -= 9;
                                continue;
                            case 80:
                                budget -= 12;
                                f = f & 1 | logicFlags[d = readPort(b, c)];
                                continue;
                            case 81:
                                budget -= 12;
                                writePort(b, c, d);
                                continue;
                            case 82:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = d << 8 | e;
                                    int r = hl - rr - (f & 1);
                                    f = 2 | r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10 | ((rr ^ hl) & (hl ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 86:
                            case 118:
                                budget -= 8;
                                interruptMode = 1;
                                continue;
                            case 87:
                                budget -= 9;
                                f = f & 1 | arithFlags[a = regI] | (iff2 ? 4 : 0);
                                continue;
                            case 88:
                                budget -= 12;
                                f = f & 1 | logicFlags[e = readPort(b, c)];
                                continue;
                            case 89:
                                budget -= 12;
                                writePort(b, c, e);
                                continue;
                            case 90:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = d << 8 | e;
                                    int r = hl + rr + (f & 1);
                                    f = r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10
                                            | ((rr ^ hl ^ 0x8000) & (rr ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 94:
                            case 126:
                                budget -= 8;
                                interruptMode = 2;
                                continue;
                            case 95:
                                // LD A,R: the refresh register is approximated by a random value
                                budget -= 9;
                                f = f & 1 | arithFlags[a = Math.abs(random.nextInt() % 256)] | (iff2 ? 4 : 0);
                                continue;
                            case 96:
                                budget -= 12;
                                f = f & 1 | logicFlags[h = readPort(b, c)];
                                continue;
                            case 97:
                                budget -= 12;
                                writePort(b, c, h);
                                continue;
                            case 98:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = hl;
                                    int r = hl - rr - (f & 1);
                                    f = 2 | r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10 | ((rr ^ hl) & (hl ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 103:
                                {
                                    budget -= 18;
                                    int m = 0xff & mem[h][l];
                                    writeMemory(h, l, m >> 4 | (a & 0xf) << 4);
                                    f = f & 1 | logicFlags[a = a & 0xf0 | m & 0xf];
                                    continue;
                                }
                            case 104:
                                budget -= 12;
                                f = f & 1 | logicFlags[l = readPort(b, c)];
                                continue;
                            case 105:
                                budget -= 12;
                                writePort(b, c, l);
                                continue;
                            case 106:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = hl;
                                    int r = hl + rr + (f & 1);
                                    f = r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10
                                            | ((rr ^ hl ^ 0x8000) & (rr ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 111:
                                {
                                    budget -= 18;
                                    int m = 0xff & mem[h][l];
                                    writeMemory(h, l, (m & 0xf) << 4 | a & 0xf);
                                    f = f & 1 | logicFlags[a = a & 0xf0 | m >> 4];
                                    continue;
                                }
                            case 112:
                                budget -= 12;
                                f = f & 1 | logicFlags[readPort(b, c)];
                                continue;
                            case 113:
                                budget -= 12;
                                writePort(b, c, 0);
                                continue;
                            case 114:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = sph << 8 | spl;
                                    int r = hl - rr - (f & 1);
                                    f = 2 | r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10 | ((rr ^ hl) & (hl ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            case 120:
                                budget -= 12;
                                f = f & 1 | logicFlags[a = readPort(b, c)];
                                continue;
                            case 121:
                                budget -= 12;
                                writePort(b, c, a);
                                continue;
                            case 122:
                                {
                                    budget -= 15;
                                    int hl = h << 8 | l;
                                    int rr = sph << 8 | spl;
                                    int r = hl + rr + (f & 1);
                                    f = r >> 8 & 0x80 | r >> 16 & 1 | ((r & 0xffff) != 0 ? 0 : 64)
                                            | (hl ^ r ^ rr) >> 8 & 0x10
                                            | ((rr ^ hl ^ 0x8000) & (rr ^ r) & 0x8000) >> 13;
                                    h = r >> 8 & 0xff;
                                    l = r & 0xff;
                                    continue;
                                }
                            default:
                                {
                                    int lo = 0xff & mem[pch][pcl];
                                    if (++pcl > 255) {
                                        pcl = 0;
                                        pch = next[pch];
                                    }
                                    int hi = 0xff & mem[pch][pcl];
                                    if (++pcl > 255) {
                                        pcl = 0;
                                        pch = next[pch];
                                    }
                                    switch (op2) {
                                        case 67:
                                            writeMemory(hi, lo, c);
                                            if (lo == 255) {
                                                writeMemory(next[hi], 0, b);
                                                continue;
                                            }
                                            lo++;
                                            writeMemory(hi, lo, b);
                                            continue;
                                        case 75:
                                            c = 0xff & mem[hi][lo];
                                            b = lo == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++lo];
                                            continue;
                                        case 83:
                                            writeMemory(hi, lo, e);
                                            if (lo == 255) {
                                                writeMemory(next[hi], 0, d);
                                                continue;
                                            }
                                            lo++;
                                            writeMemory(hi, lo, d);
                                            continue;
                                        case 91:
                                            e = 0xff & mem[hi][lo];
                                            d = lo == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++lo];
                                            continue;
                                        case 99:
                                            writeMemory(hi, lo, l);
                                            if (lo == 255) {
                                                writeMemory(next[hi], 0, h);
                                                continue;
                                            }
                                            lo++;
                                            writeMemory(hi, lo, h);
                                            continue;
                                        case 107:
                                            l = 0xff & mem[hi][lo];
                                            h = lo == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++lo];
                                            continue;
                                        case 115:
                                            writeMemory(hi, lo, spl);
                                            if (lo == 255) {
                                                writeMemory(next[hi], 0, sph);
                                                continue;
                                            }
                                            lo++;
                                            writeMemory(hi, lo, sph);
                                            continue;
                                        case 123:
                                            spl = 0xff & mem[hi][lo];
                                            sph = lo == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++lo];
                                            continue;
                                        default:
                                            // Unknown: skip the two-byte instruction
                                            pcl -= 2;
                                            if (pcl < 0) {
                                                pcl &= 0xff;
                                                pch = prev[pch];
                                            }
                                            budget -= 8;
                                            continue;
                                    }
                                }
                        }
                    }
                case -17:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 40;
                    pch = 0;
                    continue;
                case -16:
                    if ((f & 0x80) == 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                case -15:
                    budget -= 10;
                    f = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    a = 0xff & mem[sph][spl];
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    continue;
                case -13:
                    budget -= 4;
                    iff2 = false;
                    iff1 = false;
                    continue;
                case -11:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, a);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, f);
                    continue;
                case -9:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 48;
                    pch = 0;
                    continue;
                case -8:
                    if ((f & 0x80) != 0) {
                        budget -= 11;
                        pcl = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        pch = 0xff & mem[sph][spl];
                        if (++spl > 255) {
                            spl = 0;
                            sph = next[sph];
                        }
                        continue;
                    }
                    budget -= 5;
                    continue;
                case -7:
                    budget -= 6;
                    sph = h;
                    spl = l;
                    continue;
                case -5:
                    budget -= 4;
                    iff2 = true;
                    iff1 = true;
                    continue;
                case -3:
                    // FD prefix: IY instructions
                    {
                        byte op2 = mem[pch][pcl];
                        if (++pcl > 255) {
                            pcl = 0;
                            pch = next[pch];
                        }
                        switch (op2) {
                            case -124:
                                {
                                    budget -= 8;
                                    char res = (char) (addSubTable[a][iyHigh] >> 16);
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -123:
                                {
                                    budget -= 8;
                                    char res = (char) (addSubTable[a][iyLow] >> 16);
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -116:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int sum = a + iyHigh + cy;
                                    int v;
                                    f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~iyHigh) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) + (iyHigh & 0xf) + cy & 0x10;
                                    a = v;
                                    continue;
                                }
                            case -115:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int sum = a + iyLow + cy;
                                    int v;
                                    f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~iyLow) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) + (iyLow & 0xf) + cy & 0x10;
                                    a = v;
                                    continue;
                                }
                            case -108:
                                {
                                    budget -= 8;
                                    char res = (char) addSubTable[a][iyHigh];
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -107:
                                {
                                    budget -= 8;
                                    char res = (char) addSubTable[a][iyLow];
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -100:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int diff = a - iyHigh - cy;
                                    int v;
                                    f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ iyHigh) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) - (iyHigh & 0xf) - cy & 0x10 | 2;
                                    a = v;
                                    continue;
                                }
                            case -99:
                                {
                                    budget -= 8;
                                    int cy = f & 1;
                                    int diff = a - iyLow - cy;
                                    int v;
                                    f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ iyLow) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) - (iyLow & 0xf) - cy & 0x10 | 2;
                                    a = v;
                                    continue;
                                }
                            case -92:
                                budget -= 8;
                                f = logicFlags[a &= iyHigh] | 0x10;
                                continue;
                            case -91:
                                budget -= 8;
                                f = logicFlags[a &= iyLow] | 0x10;
                                continue;
                            case -84:
                                budget -= 8;
                                f = logicFlags[a ^= iyHigh];
                                continue;
                            case -83:
                                budget -= 8;
                                f = logicFlags[a ^= iyLow];
                                continue;
                            case -76:
                                budget -= 8;
                                f = logicFlags[a |= iyHigh];
                                continue;
                            case -75:
                                budget -= 8;
                                f = logicFlags[a |= iyLow];
                                continue;
                            case -68:
                                budget -= 8;
                                f = addSubTable[a][iyHigh] & 0xff;
                                continue;
                            case -67:
                                budget -= 8;
                                f = addSubTable[a][iyLow] & 0xff;
                                continue;
                            case -31:
                                budget -= 14;
                                iyLow = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                iyHigh = 0xff & mem[sph][spl];
                                if (++spl > 255) {
                                    spl = 0;
                                    sph = next[sph];
                                }
                                continue;
                            case -29:
                                {
                                    budget -= 23;
                                    int sl = spl;
                                    int sh = sph;
                                    int oldLow = iyLow;
                                    iyLow = 0xff & mem[sh][sl];
                                    writeMemory(sh, sl, oldLow);
                                    if (++sl > 255) {
                                        sl = 0;
                                        sh = next[sh];
                                    }
                                    int oldHigh = iyHigh;
                                    iyHigh = 0xff & mem[sh][sl];
                                    writeMemory(sh, sl, oldHigh);
                                    continue;
                                }
                            case -27:
                                budget -= 15;
                                if (--spl < 0) {
                                    spl = 255;
                                    sph = prev[sph];
                                }
                                writeMemory(sph, spl, iyHigh);
                                if (--spl < 0) {
                                    spl = 255;
                                    sph = prev[sph];
                                }
                                writeMemory(sph, spl, iyLow);
                                continue;
                            case -23:
                                budget -= 8;
                                pcl = iyLow;
                                pch = iyHigh;
                                continue;
                            case -7:
                                budget -= 8;
                                sph = iyHigh;
                                spl = iyLow;
                                continue;
                            case 9:
                                {
                                    budget -= 15;
                                    int iy = iyHigh << 8 | iyLow;
                                    int rr = b << 8 | c;
                                    int sum = iy + rr;
                                    f = f & 0xc4 | (iy ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                                    iyHigh = sum >> 8 & 0xff;
                                    iyLow = sum & 0xff;
                                    continue;
                                }
                            case 25:
                                {
                                    budget -= 15;
                                    int iy = iyHigh << 8 | iyLow;
                                    int rr = d << 8 | e;
                                    int sum = iy + rr;
                                    f = f & 0xc4 | (iy ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                                    iyHigh = sum >> 8 & 0xff;
                                    iyLow = sum & 0xff;
                                    continue;
                                }
                            case 35:
                                budget -= 10;
                                if (++iyLow > 255) {
                                    iyLow = 0;
                                    iyHigh = next[iyHigh];
                                }
                                continue;
                            case 36:
                                budget -= 8;
                                f = f & 1 | incFlags[iyHigh = next[iyHigh]];
                                continue;
                            case 37:
                                budget -= 8;
                                f = f & 1 | decFlags[iyHigh = prev[iyHigh]];
                                continue;
                            case 41:
                                {
                                    budget -= 15;
                                    int iy = iyHigh << 8 | iyLow;
                                    int sum = iy << 1;
                                    f = f & 0xc4 | (iy ^ sum ^ iy) >> 8 & 0x10 | sum >> 16 & 1;
                                    iyHigh = sum >> 8 & 0xff;
                                    iyLow = sum & 0xff;
                                    continue;
                                }
                            case 43:
                                budget -= 10;
                                if (--iyLow < 0) {
                                    iyLow = 255;
                                    iyHigh = prev[iyHigh];
                                }
                                continue;
                            case 44:
                                budget -= 8;
                                f = f & 1 | incFlags[iyLow = next[iyLow]];
                                continue;
                            case 45:
                                budget -= 8;
                                f = f & 1 | decFlags[iyLow = prev[iyLow]];
                                continue;
                            case 57:
                                {
                                    budget -= 15;
                                    int iy = iyHigh << 8 | iyLow;
                                    int rr = sph << 8 | spl;
                                    int sum = iy + rr;
                                    f = f & 0xc4 | (iy ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                                    iyHigh = sum >> 8 & 0xff;
                                    iyLow = sum & 0xff;
                                    continue;
                                }
                            case 68:
                                budget -= 8;
                                b = iyHigh;
                                continue;
                            case 69:
                                budget -= 8;
                                b = iyLow;
                                continue;
                            case 76:
                                budget -= 8;
                                c = iyHigh;
                                continue;
                            case 77:
                                budget -= 8;
                                c = iyLow;
                                continue;
                            case 84:
                                budget -= 8;
                                d = iyHigh;
                                continue;
                            case 85:
                                budget -= 8;
                                d = iyLow;
                                continue;
                            case 92:
                                budget -= 8;
                                e = iyHigh;
                                continue;
                            case 93:
                                budget -= 8;
                                e = iyLow;
                                continue;
                            case 96:
                                budget -= 8;
                                iyHigh = b;
                                continue;
                            case 97:
                                budget -= 8;
                                iyHigh = c;
                                continue;
                            case 98:
                                budget -= 8;
                                iyHigh = d;
                                continue;
                            case 99:
                                budget -= 8;
                                iyHigh = e;
                                continue;
                            case 100:
                            case 109:
                                budget -= 8;
                                continue;
                            case 101:
                                budget -= 8;
                                iyHigh = iyLow;
                                continue;
                            case 103:
                                budget -= 8;
                                iyHigh = a;
                                continue;
                            case 104:
                                budget -= 8;
                                iyLow = b;
                                continue;
                            case 105:
                                budget -= 8;
                                iyLow = c;
                                continue;
                            case 106:
                                budget -= 8;
                                iyLow = d;
                                continue;
                            case 107:
                                budget -= 8;
                                iyLow = e;
                                continue;
                            case 108:
                                budget -= 8;
                                iyLow = iyHigh;
                                continue;
                            case 111:
                                budget -= 8;
                                iyLow = a;
                                continue;
                            case 124:
                                budget -= 8;
                                a = iyHigh;
                                continue;
                            case 125:
                                budget -= 8;
                                a = iyLow;
                                continue;
                            default:
                                {
                                    // (IY+d) forms: n is the displacement or immediate byte
                                    int n = 0xff & mem[pch][pcl];
                                    if (++pcl > 255) {
                                        pcl = 0;
                                        pch = next[pch];
                                    }
                                    int ea = iyLow + (byte) n;
                                    int eh = iyHigh + (ea >>> 8) & 0xff;
                                    int el = ea & 0xff;
                                    switch (op2) {
                                        case -122:
                                            {
                                                budget -= 19;
                                                char res = (char) (addSubTable[a][0xff & mem[eh][el]] >> 16);
                                                f = res & 0xff;
                                                a = res >> 8;
                                                continue;
                                            }
                                        case -114:
                                            {
                                                budget -= 19;
                                                int m = 0xff & mem[eh][el];
                                                int cy = f & 1;
                                                int sum = a + m + cy;
                                                int v;
                                                f = sum >> 8 | arithFlags[v = sum & 0xff]
                                                        | ((a ^ ~m) & (a ^ v)) >> 5 & 4
                                                        | (a & 0xf) + (m & 0xf) + cy & 0x10;
                                                a = v;
                                                continue;
                                            }
                                        case -106:
                                            {
                                                budget -= 19;
                                                char res = (char) addSubTable[a][0xff & mem[eh][el]];
                                                f = res & 0xff;
                                                a = res >> 8;
                                                continue;
                                            }
                                        case -98:
                                            {
                                                budget -= 19;
                                                int m = 0xff & mem[eh][el];
                                                int cy = f & 1;
                                                int diff = a - m - cy;
                                                int v;
                                                f = diff >> 8 & 1 | arithFlags[v = diff & 0xff]
                                                        | ((a ^ m) & (a ^ v)) >> 5 & 4
                                                        | (a & 0xf) - (m & 0xf) - cy & 0x10 | 2;
                                                a = v;
                                                continue;
                                            }
                                        case -90:
                                            budget -= 19;
                                            f = logicFlags[a &= 0xff & mem[eh][el]] | 0x10;
                                            continue;
                                        case -82:
                                            budget -= 19;
                                            f = logicFlags[a ^= 0xff & mem[eh][el]];
                                            continue;
                                        case -74:
                                            budget -= 19;
                                            f = logicFlags[a |= 0xff & mem[eh][el]];
                                            continue;
                                        case -66:
                                            budget -= 19;
                                            f = addSubTable[a][0xff & mem[eh][el]] & 0xff;
                                            continue;
                                        case -53:
                                            // FD CB d op: bit operations on (IY+d)
                                            {
                                                byte op3 = mem[pch][pcl];
                                                if (++pcl > 255) {
                                                    pcl = 0;
                                                    pch = next[pch];
                                                }
                                                switch (op3) {
                                                    case -122:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~1);
                                                        continue;
                                                    case -114:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~2);
                                                        continue;
                                                    case -106:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~4);
                                                        continue;
                                                    case -98:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~8);
                                                        continue;
                                                    case -90:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x10);
                                                        continue;
                                                    case -82:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x20);
                                                        continue;
                                                    case -74:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x40);
                                                        continue;
                                                    case -66:
                                                        budget -= 23;
                                                        writeMemory(eh, el, mem[eh][el] & ~0x80);
                                                        continue;
                                                    case -58:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 1);
                                                        continue;
                                                    case -50:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 2);
                                                        continue;
                                                    case -42:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 4);
                                                        continue;
                                                    case -34:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 8);
                                                        continue;
                                                    case -26:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x10);
                                                        continue;
                                                    case -18:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x20);
                                                        continue;
                                                    case -10:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x40);
                                                        continue;
                                                    case -2:
                                                        budget -= 23;
                                                        writeMemory(eh, el, 0xff & mem[eh][el] | 0x80);
                                                        continue;
                                                    case 6:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = rlcTable[m]];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 14:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = rrcTable[m]];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 22:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = (m << 1 | f & 1) & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 30:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = (m >> 1 | f << 7) & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 38:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = m << 1 & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 46:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = m >> 1 | m & 0x80];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 54:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m >> 7 | logicFlags[v = (m << 1 | 1) & 0xff];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 62:
                                                        {
                                                            budget -= 23;
                                                            int m = 0xff & mem[eh][el];
                                                            int v;
                                                            f = m & 1 | logicFlags[v = m >> 1];
                                                            writeMemory(eh, el, v);
                                                            continue;
                                                        }
                                                    case 70:
                                                        budget -= 20;
                                                        f = f & 1 | ((1 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 78:
                                                        budget -= 20;
                                                        f = f & 1 | ((2 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 86:
                                                        budget -= 20;
                                                        f = f & 1 | ((4 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 94:
                                                        budget -= 20;
                                                        f = f & 1 | ((8 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 102:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x10 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 110:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x20 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 118:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x40 & mem[eh][el]) == 0 ? 84 : 16);
                                                        continue;
                                                    case 126:
                                                        budget -= 20;
                                                        f = f & 1 | ((0x80 & mem[eh][el]) == 0 ? 84 : 144);
                                                        continue;
                                                    default:
                                                        budget -= 12;
                                                        continue;
                                                }
                                            }
                                        case 38:
                                            budget -= 11;
                                            iyHigh = n;
                                            continue;
                                        case 46:
                                            budget -= 11;
                                            iyLow = n;
                                            continue;
                                        case 52:
                                            {
                                                budget -= 23;
                                                int v;
                                                f = f & 1 | incFlags[v = next[0xff & mem[eh][el]]];
                                                writeMemory(eh, el, v);
                                                continue;
                                            }
                                        case 53:
                                            {
                                                budget -= 23;
                                                int v;
                                                f = f & 1 | decFlags[v = prev[0xff & mem[eh][el]]];
                                                writeMemory(eh, el, v);
                                                continue;
                                            }
                                        case 70:
                                            budget -= 19;
                                            b = 0xff & mem[eh][el];
                                            continue;
                                        case 78:
                                            budget -= 19;
                                            c = 0xff & mem[eh][el];
                                            continue;
                                        case 86:
                                            budget -= 19;
                                            d = 0xff & mem[eh][el];
                                            continue;
                                        case 94:
                                            budget -= 19;
                                            e = 0xff & mem[eh][el];
                                            continue;
                                        case 102:
                                            budget -= 19;
                                            h = 0xff & mem[eh][el];
                                            continue;
                                        case 110:
                                            budget -= 19;
                                            l = 0xff & mem[eh][el];
                                            continue;
                                        case 112:
                                            budget -= 19;
                                            writeMemory(eh, el, b);
                                            continue;
                                        case 113:
                                            budget -= 19;
                                            writeMemory(eh, el, c);
                                            continue;
                                        case 114:
                                            budget -= 19;
                                            writeMemory(eh, el, d);
                                            continue;
                                        case 115:
                                            budget -= 19;
                                            writeMemory(eh, el, e);
                                            continue;
                                        case 116:
                                            budget -= 19;
                                            writeMemory(eh, el, h);
                                            continue;
                                        case 117:
                                            budget -= 19;
                                            writeMemory(eh, el, l);
                                            continue;
                                        case 119:
                                            budget -= 19;
                                            writeMemory(eh, el, a);
                                            continue;
                                        case 126:
                                            budget -= 19;
                                            a = 0xff & mem[eh][el];
                                            continue;
                                        default:
                                            {
                                                int hi = 0xff & mem[pch][pcl];
                                                if (++pcl > 255) {
                                                    pcl = 0;
                                                    pch = next[pch];
                                                }
                                                switch (op2) {
                                                    case 33:
                                                        budget -= 14;
                                                        iyLow = n;
                                                        iyHigh = hi;
                                                        continue;
                                                    case 34:
                                                        budget -= 20;
                                                        writeMemory(hi, n, iyLow);
                                                        if (n == 255) {
                                                            writeMemory(next[hi], 0, iyHigh);
                                                            continue;
                                                        }
                                                        n++;
                                                        writeMemory(hi, n, iyHigh);
                                                        continue;
                                                    case 42:
                                                        budget -= 20;
                                                        iyLow = 0xff & mem[hi][n];
                                                        iyHigh = n == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++n];
                                                        continue;
                                                    case 54:
                                                        budget -= 19;
                                                        writeMemory(eh, el, hi);
                                                        continue;
                                                    default:
                                                        // Unknown: treat the prefix as a no-op
                                                        pcl -= 3;
                                                        if (pcl < 0) {
                                                            pcl &= 0xff;
                                                            pch = prev[pch];
                                                        }
                                                        budget -= 4;
                                                        continue;
                                                }
                                            }
                                    }
                                }
                        }
                    }
                case -1:
                    budget -= 11;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pch);
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    writeMemory(sph, spl, pcl);
                    pcl = 56;
                    pch = 0;
                    continue;
                case 0:
                case 64:
                case 73:
                case 82:
                case 91:
                case 100:
                case 109:
                case 127:
                    budget -= 4;
                    continue;
                case 2:
                    budget -= 7;
                    writeMemory(b, c, a);
                    continue;
                case 3:
                    budget -= 6;
                    if (++c > 255) {
                        c = 0;
                        b = next[b];
                    }
                    continue;
                case 4:
                    budget -= 4;
                    f = f & 1 | incFlags[b = next[b]];
                    continue;
                case 5:
                    budget -= 4;
                    f = f & 1 | decFlags[b = prev[b]];
                    continue;
                case 7:
                    budget -= 4;
                    f = f & 0xc4 | a >> 7;
                    a = rlcTable[a];
                    continue;
                case 8:
                    {
                        budget -= 4;
                        int tmpA = a;
                        a = altA;
                        altA = tmpA;
                        int tmpF = f;
                        f = altF;
                        altF = tmpF;
                        continue;
                    }
                case 9:
                    {
                        budget -= 11;
                        int hl = h << 8 | l;
                        int rr = b << 8 | c;
                        int sum = hl + rr;
                        f = f & 0xc4 | (hl ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                        h = sum >> 8 & 0xff;
                        l = sum & 0xff;
                        continue;
                    }
                case 10:
                    budget -= 7;
                    a = 0xff & mem[b][c];
                    continue;
                case 11:
                    budget -= 6;
                    if (--c < 0) {
                        c = 255;
                        b = prev[b];
                    }
                    continue;
                case 12:
                    budget -= 4;
                    f = f & 1 | incFlags[c = next[c]];
                    continue;
                case 13:
                    budget -= 4;
                    f = f & 1 | decFlags[c = prev[c]];
                    continue;
                case 15:
                    budget -= 4;
                    f = f & 0xc4 | a & 1;
                    a = rrcTable[a];
                    continue;
                case 18:
                    budget -= 7;
                    writeMemory(d, e, a);
                    continue;
                case 19:
                    budget -= 6;
                    if (++e > 255) {
                        e = 0;
                        d = next[d];
                    }
                    continue;
                case 20:
                    budget -= 4;
                    f = f & 1 | incFlags[d = next[d]];
                    continue;
                case 21:
                    budget -= 4;
                    f = f & 1 | decFlags[d = prev[d]];
                    continue;
                case 23:
                    {
                        budget -= 4;
                        int out = a >> 7;
                        a = (a << 1 | f & 1) & 0xff;
                        f = f & 0xc4 | out;
                        continue;
                    }
                case 25:
                    {
                        budget -= 11;
                        int hl = h << 8 | l;
                        int rr = d << 8 | e;
                        int sum = hl + rr;
                        f = f & 0xc4 | (hl ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                        h = sum >> 8 & 0xff;
                        l = sum & 0xff;
                        continue;
                    }
                case 26:
                    budget -= 7;
                    a = 0xff & mem[d][e];
                    continue;
                case 27:
                    budget -= 6;
                    if (--e < 0) {
                        e = 255;
                        d = prev[d];
                    }
                    continue;
                case 28:
                    budget -= 4;
                    f = f & 1 | incFlags[e = next[e]];
                    continue;
                case 29:
                    budget -= 4;
                    f = f & 1 | decFlags[e = prev[e]];
                    continue;
                case 31:
                    {
                        budget -= 4;
                        int out = a & 1;
                        a = a >> 1 | (f & 1) << 7;
                        f = f & 0xc4 | out;
                        continue;
                    }
                case 35:
                    budget -= 6;
                    if (++l > 255) {
                        l = 0;
                        h = next[h];
                    }
                    continue;
                case 36:
                    budget -= 4;
                    f = f & 1 | incFlags[h = next[h]];
                    continue;
                case 37:
                    budget -= 4;
                    f = f & 1 | decFlags[h = prev[h]];
                    continue;
                case 39:
                    // DAA
                    {
                        budget -= 4;
                        int adjust = 0;
                        int cy = f & 1;
                        if ((f & 0x10) != 0 || (a & 0xf) > 9) {
                            adjust |= 6;
                        }
                        if (cy == 1 || a > 159 || a > 143 && (a & 0xf) > 9) {
                            adjust |= 0x60;
                            cy = 1;
                        }
                        if (a > 153) {
                            cy = 1;
                        }
                        char res = (char) ((f & 2) != 0 ? addSubTable[a][adjust] : addSubTable[a][adjust] >> 16);
                        a = res >> 8;
                        f = res & 0xfa | parityFlags[a] | cy;
                        continue;
                    }
                case 41:
                    {
                        budget -= 11;
                        int hl = h << 8 | l;
                        int sum = hl << 1;
                        f = f & 0xc4 | (hl ^ sum ^ hl) >> 8 & 0x10 | sum >> 16 & 1;
                        h = sum >> 8 & 0xff;
                        l = sum & 0xff;
                        continue;
                    }
                case 43:
                    budget -= 6;
                    if (--l < 0) {
                        l = 255;
                        h = prev[h];
                    }
                    continue;
                case 44:
                    budget -= 4;
                    f = f & 1 | incFlags[l = next[l]];
                    continue;
                case 45:
                    budget -= 4;
                    f = f & 1 | decFlags[l = prev[l]];
                    continue;
                case 47:
                    budget -= 4;
                    a ^= 0xff;
                    f |= 0x12;
                    continue;
                case 51:
                    budget -= 6;
                    if (++spl > 255) {
                        spl = 0;
                        sph = next[sph];
                    }
                    continue;
                case 52:
                    {
                        budget -= 11;
                        int v;
                        f = f & 1 | incFlags[v = next[0xff & mem[h][l]]];
                        writeMemory(h, l, v);
                        continue;
                    }
                case 53:
                    {
                        budget -= 11;
                        int v;
                        f = f & 1 | decFlags[v = prev[0xff & mem[h][l]]];
                        writeMemory(h, l, v);
                        continue;
                    }
                case 55:
                    budget -= 4;
                    f = f & 0xc4 | 1;
                    continue;
                case 57:
                    {
                        budget -= 11;
                        int hl = h << 8 | l;
                        int rr = sph << 8 | spl;
                        int sum = hl + rr;
                        f = f & 0xc4 | (hl ^ sum ^ rr) >> 8 & 0x10 | sum >> 16 & 1;
                        h = sum >> 8 & 0xff;
                        l = sum & 0xff;
                        continue;
                    }
                case 59:
                    budget -= 6;
                    if (--spl < 0) {
                        spl = 255;
                        sph = prev[sph];
                    }
                    continue;
                case 60:
                    budget -= 4;
                    f = f & 1 | incFlags[a = next[a]];
                    continue;
                case 61:
                    budget -= 4;
                    f = f & 1 | decFlags[a = prev[a]];
                    continue;
                case 63:
                    {
                        budget -= 4;
                        int nf;
                        if ((f & 1) != 0) {
                            nf = f & ~1 | 0x10;
                        } else {
                            nf = (f | 1) & ~0x10;
                        }
                        f = nf & ~2;
                        continue;
                    }
                case 65:
                    budget -= 4;
                    b = c;
                    continue;
                case 66:
                    budget -= 4;
                    b = d;
                    continue;
                case 67:
                    budget -= 4;
                    b = e;
                    continue;
                case 68:
                    budget -= 4;
                    b = h;
                    continue;
                case 69:
                    budget -= 4;
                    b = l;
                    continue;
                case 70:
                    budget -= 7;
                    b = 0xff & mem[h][l];
                    continue;
                case 71:
                    budget -= 4;
                    b = a;
                    continue;
                case 72:
                    budget -= 4;
                    c = b;
                    continue;
                case 74:
                    budget -= 4;
                    c = d;
                    continue;
                case 75:
                    budget -= 4;
                    c = e;
                    continue;
                case 76:
                    budget -= 4;
                    c = h;
                    continue;
                case 77:
                    budget -= 4;
                    c = l;
                    continue;
                case 78:
                    budget -= 7;
                    c = 0xff & mem[h][l];
                    continue;
                case 79:
                    budget -= 4;
                    c = a;
                    continue;
                case 80:
                    budget -= 4;
                    d = b;
                    continue;
                case 81:
                    budget -= 4;
                    d = c;
                    continue;
                case 83:
                    budget -= 4;
                    d = e;
                    continue;
                case 84:
                    budget -= 4;
                    d = h;
                    continue;
                case 85:
                    budget -= 4;
                    d = l;
                    continue;
                case 86:
                    budget -= 7;
                    d = 0xff & mem[h][l];
                    continue;
                case 87:
                    budget -= 4;
                    d = a;
                    continue;
                case 88:
                    budget -= 4;
                    e = b;
                    continue;
                case 89:
                    budget -= 4;
                    e = c;
                    continue;
                case 90:
                    budget -= 4;
                    e = d;
                    continue;
                case 92:
                    budget -= 4;
                    e = h;
                    continue;
                case 93:
                    budget -= 4;
                    e = l;
                    continue;
                case 94:
                    budget -= 7;
                    e = 0xff & mem[h][l];
                    continue;
                case 95:
                    budget -= 4;
                    e = a;
                    continue;
                case 96:
                    budget -= 4;
                    h = b;
                    continue;
                case 97:
                    budget -= 4;
                    h = c;
                    continue;
                case 98:
                    budget -= 4;
                    h = d;
                    continue;
                case 99:
                    budget -= 4;
                    h = e;
                    continue;
                case 101:
                    budget -= 4;
                    h = l;
                    continue;
                case 102:
                    budget -= 7;
                    h = 0xff & mem[h][l];
                    continue;
                case 103:
                    budget -= 4;
                    h = a;
                    continue;
                case 104:
                    budget -= 4;
                    l = b;
                    continue;
                case 105:
                    budget -= 4;
                    l = c;
                    continue;
                case 106:
                    budget -= 4;
                    l = d;
                    continue;
                case 107:
                    budget -= 4;
                    l = e;
                    continue;
                case 108:
                    budget -= 4;
                    l = h;
                    continue;
                case 110:
                    budget -= 7;
                    l = 0xff & mem[h][l];
                    continue;
                case 111:
                    budget -= 4;
                    l = a;
                    continue;
                case 112:
                    budget -= 7;
                    writeMemory(h, l, b);
                    continue;
                case 113:
                    budget -= 7;
                    writeMemory(h, l, c);
                    continue;
                case 114:
                    budget -= 7;
                    writeMemory(h, l, d);
                    continue;
                case 115:
                    budget -= 7;
                    writeMemory(h, l, e);
                    continue;
                case 116:
                    budget -= 7;
                    writeMemory(h, l, h);
                    continue;
                case 117:
                    budget -= 7;
                    writeMemory(h, l, l);
                    continue;
                case 118:
                    // HALT: stop until the next interrupt
                    budget = 0;
                    halted = true;
                    continue;
                case 119:
                    budget -= 7;
                    writeMemory(h, l, a);
                    continue;
                case 120:
                    budget -= 4;
                    a = b;
                    continue;
                case 121:
                    budget -= 4;
                    a = c;
                    continue;
                case 122:
                    budget -= 4;
                    a = d;
                    continue;
                case 123:
                    budget -= 4;
                    a = e;
                    continue;
                case 124:
                    budget -= 4;
                    a = h;
                    continue;
                case 125:
                    budget -= 4;
                    a = l;
                    continue;
                case 126:
                    budget -= 7;
                    a = 0xff & mem[h][l];
                    continue;
                default:
                    {
                        // Instructions with an immediate operand
                        int n = 0xff & mem[pch][pcl];
                        if (++pcl > 255) {
                            pcl = 0;
                            pch = next[pch];
                        }
                        switch (op) {
                            case -58:
                                {
                                    budget -= 7;
                                    char res = (char) (addSubTable[a][n] >> 16);
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -50:
                                {
                                    budget -= 7;
                                    int cy = f & 1;
                                    int sum = a + n + cy;
                                    int v;
                                    f = sum >> 8 | arithFlags[v = sum & 0xff] | ((a ^ ~n) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) + (n & 0xf) + cy & 0x10;
                                    a = v;
                                    continue;
                                }
                            case -45:
                                budget -= 11;
                                writePort(a, n, a);
                                continue;
                            case -42:
                                {
                                    budget -= 7;
                                    char res = (char) addSubTable[a][n];
                                    f = res & 0xff;
                                    a = res >> 8;
                                    continue;
                                }
                            case -37:
                                budget -= 11;
                                a = readPort(a, n);
                                continue;
                            case -34:
                                {
                                    budget -= 7;
                                    int cy = f & 1;
                                    int diff = a - n - cy;
                                    int v;
                                    f = diff >> 8 & 1 | arithFlags[v = diff & 0xff] | ((a ^ n) & (a ^ v)) >> 5 & 4
                                            | (a & 0xf) - (n & 0xf) - cy & 0x10 | 2;
                                    a = v;
                                    continue;
                                }
                            case -26:
                                budget -= 7;
                                f = logicFlags[a &= n] | 0x10;
                                continue;
                            case -18:
                                budget -= 7;
                                f = logicFlags[a ^= n];
                                continue;
                            case -10:
                                budget -= 7;
                                f = logicFlags[a |= n];
                                continue;
                            case -2:
                                budget -= 7;
                                f = addSubTable[a][n] & 0xff;
                                continue;
                            case 6:
                                budget -= 7;
                                b = n;
                                continue;
                            case 14:
                                budget -= 7;
                                c = n;
                                continue;
                            case 16:
                                if ((b = prev[b]) != 0) {
                                    budget -= 13;
                                    int t;
                                    pch = pch + ((t = pcl + (byte) n) >>> 8) & 0xff;
                                    pcl = t & 0xff;
                                    continue;
                                }
                                budget -= 8;
                                continue;
                            case 22:
                                budget -= 7;
                                d = n;
                                continue;
                            case 24:
                                {
                                    budget -= 12;
                                    int t;
                                    pch = pch + ((t = pcl + (byte) n) >>> 8) & 0xff;
                                    pcl = t & 0xff;
                                    continue;
                                }
                            case 30:
                                budget -= 7;
                                e = n;
                                continue;
                            case 32:
                                if ((f & 0x40) == 0) {
                                    budget -= 12;
                                    int t;
                                    pch = pch + ((t = pcl + (byte) n) >>> 8) & 0xff;
                                    pcl = t & 0xff;
                                    continue;
                                }
                                budget -= 7;
                                continue;
                            case 38:
                                budget -= 7;
                                h = n;
                                continue;
                            case 40:
                                if ((f & 0x40) != 0) {
                                    budget -= 12;
                                    int t;
                                    pch = pch + ((t = pcl + (byte) n) >>> 8) & 0xff;
                                    pcl = t & 0xff;
                                    continue;
                                }
                                budget -= 7;
                                continue;
                            case 46:
                                budget -= 7;
                                l = n;
                                continue;
                            case 48:
                                if ((f & 1) == 0) {
                                    budget -= 12;
                                    int t;
                                    pch = pch + ((t = pcl + (byte) n) >>> 8) & 0xff;
                                    pcl = t & 0xff;
                                    continue;
                                }
                                budget -= 7;
                                continue;
                            case 54:
                                budget -= 10;
                                writeMemory(h, l, n);
                                continue;
                            case 56:
                                if ((f & 1) != 0) {
                                    budget -= 12;
                                    int t;
                                    pch = pch + ((t = pcl + (byte) n) >>> 8) & 0xff;
                                    pcl = t & 0xff;
                                    continue;
                                }
                                budget -= 7;
                                continue;
                            case 62:
                                budget -= 7;
                                a = n;
                                continue;
                            default:
                                {
                                    // Instructions with a 16-bit operand: n is the low byte, hi the high byte
                                    int hi = 0xff & mem[pch][pcl];
                                    if (++pcl > 255) {
                                        pcl = 0;
                                        pch = next[pch];
                                    }
                                    switch (op) {
                                        case -62:
                                            budget -= 10;
                                            if ((f & 0x40) == 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -61:
                                            budget -= 10;
                                            pcl = n;
                                            pch = hi;
                                            continue;
                                        case -60:
                                            if ((f & 0x40) == 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -54:
                                            budget -= 10;
                                            if ((f & 0x40) != 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -52:
                                            if ((f & 0x40) != 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -51:
                                            budget -= 17;
                                            if (--spl < 0) {
                                                spl = 255;
                                                sph = prev[sph];
                                            }
                                            writeMemory(sph, spl, pch);
                                            if (--spl < 0) {
                                                spl = 255;
                                                sph = prev[sph];
                                            }
                                            writeMemory(sph, spl, pcl);
                                            pcl = n;
                                            pch = hi;
                                            continue;
                                        case -46:
                                            budget -= 10;
                                            if ((f & 1) == 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -44:
                                            if ((f & 1) == 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -38:
                                            budget -= 10;
                                            if ((f & 1) != 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -36:
                                            if ((f & 1) != 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -30:
                                            budget -= 10;
                                            if ((f & 4) == 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -28:
                                            if ((f & 4) == 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -22:
                                            budget -= 10;
                                            if ((f & 4) != 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -20:
                                            if ((f & 4) != 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -14:
                                            budget -= 10;
                                            if ((f & 0x80) == 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -12:
                                            if ((f & 0x80) == 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case -6:
                                            budget -= 10;
                                            if ((f & 0x80) != 0) {
                                                pcl = n;
                                                pch = hi;
                                            }
                                            continue;
                                        case -4:
                                            if ((f & 0x80) != 0) {
                                                budget -= 17;
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pch);
                                                if (--spl < 0) {
                                                    spl = 255;
                                                    sph = prev[sph];
                                                }
                                                writeMemory(sph, spl, pcl);
                                                pcl = n;
                                                pch = hi;
                                                continue;
                                            }
                                            budget -= 10;
                                            continue;
                                        case 1:
                                            budget -= 10;
                                            c = n;
                                            b = hi;
                                            continue;
                                        case 17:
                                            budget -= 10;
                                            e = n;
                                            d = hi;
                                            continue;
                                        case 33:
                                            budget -= 10;
                                            l = n;
                                            h = hi;
                                            continue;
                                        case 34:
                                            budget -= 16;
                                            writeMemory(hi, n, l);
                                            if (n == 255) {
                                                writeMemory(next[hi], 0, h);
                                                continue;
                                            }
                                            n++;
                                            writeMemory(hi, n, h);
                                            continue;
                                        case 42:
                                            budget -= 16;
                                            l = 0xff & mem[hi][n];
                                            h = n == 255 ? 0xff & mem[next[hi]][0] : 0xff & mem[hi][++n];
                                            continue;
                                        case 49:
                                            budget -= 10;
                                            spl = n;
                                            sph = hi;
                                            continue;
                                        case 50:
                                            budget -= 13;
                                            writeMemory(hi, n, a);
                                            continue;
                                        case 58:
                                            budget -= 13;
                                            a = 0xff & mem[hi][n];
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                        }
                    }
            }
        }
        regA = a;
        regF = f;
        pcLow = pcl;
        pcHigh = pch;
        spLow = spl;
        spHigh = sph;
        cycleBalance = budget;
        regC = c;
        regB = b;
        regE = e;
        regD = d;
        regL = l;
        regH = h;
    }
}
