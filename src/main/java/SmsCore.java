import java.io.IOException;

// Sega Master System / Game Gear emulator core: Z80 state, VDP rendering,
// input, ROM loading and state serialization.
public class SmsCore extends EmulatorCore {

    // CPU control flags and timing counters.
    private static boolean halted;
    private static boolean flushPending;
    private static int prevLo, prevMid;
    private static int cursorN, cursorO, limitP, limitQ;
    private static int countR, countS, countT, countU, countV, countW;
    private static int countX, countY, countZ, countAb, countBb, countCb;
    private static int countDb, countEb, countFb, countGb, countHb, countIb;
    private static int countJb, countKb;
    private static boolean interruptPending;
    private static boolean iff1;
    private static int bitCounter;
    private static int[] freqTableOb, decFlagTable, freqTableQb, freqTableRb, arithFlags;
    private static int[][] aluFlagTable;
    private static int[] lengthTableUb, lengthTableVb, incTable, decTable;

    // Flags and startup state.
    static boolean colorMode, collisionCheck, altTiming;
    private static byte[][] bufferDb, bufferFb;
    private static byte[][] bufferGb;
    private static byte[][] bankSource;
    static boolean directMode, flagKb;
    private static int maskA = 0xFF;
    private static boolean flagRb;
    private static int stateSb;

    // VRAM, registers and decoded tile data.
    private static byte[] blockTb = new byte[0x4000];
    private static char[] charTableUb = new char[32];
    private static int[] ioRegs = new int[16];
    private static int[] mediumTableWb = new int[64];
    private static int[] largeTableXb = new int[4096];
    private static int[] packedVram = new int[blockTb.length >> 2];
    private static int[] bitReverse = new int[256];
    private static int[] bitMasks = new int[4];

    // VDP timing/render state.
    private static int countBc, countCc, countDc, countJc, countKc, countLc;
    private static int tileBase, countNc;
    private static boolean dirtyFlag, flagQc;

    // Precomputes the Z80 flag lookup tables for increments, decrements,
    // rotations, parity and 8-bit add/subtract results.
    private static void buildFlagTables() {
        for (int i = 0; i < 256; i++) {
            incTable[i] = i + 1 & 0xff;
            decTable[i] = i - 1 & 0xff;
            lengthTableUb[i] = (i << 1 | i >> 7) & 0xff;
            lengthTableVb[i] = (i >> 1 | i << 7) & 0xff;
            int parity = 4;
            for (int bit = 0; bit < 8; bit++) {
                if ((i & 1 << bit) != 0) {
                    parity ^= 4;
                }
            }
            freqTableQb[i] = parity;
            int sign = (i & 0x80) != 0 ? 128 : 0;
            int zero = i == 0 ? 64 : 0;
            freqTableRb[i] = (arithFlags[i] = sign | zero) | parity;
            freqTableOb[i] = arithFlags[i] | (i == 128 ? 4 : 0) | ((i & 0xf) == 0 ? 16 : 0);
            decFlagTable[i] = arithFlags[i] | (i == 127 ? 4 : 0) | ((i & 0xf) == 15 ? 16 : 0) | 2;
        }
        for (int a = 0; a < 256; a++) {
            for (int b = 0; b < 256; b++) {
                int diff = a - b;
                int diffByte;
                int subFlags = diff >> 8 & 1 | arithFlags[diffByte = diff & 0xff] | ((a ^ b) & (a ^ diffByte)) >> 5 & 4
                        | (a & 0xf) - (b & 0xf) & 0x10 | 2;
                int sum = a + b;
                int sumByte;
                int addFlags = sum >> 8 & 1 | arithFlags[sumByte = sum & 0xff] | ((a ^ ~b) & (a ^ sumByte)) >> 5 & 4
                        | (a & 0xf) + (b & 0xf) & 0x10;
                aluFlagTable[a][b] = sumByte << 24 | addFlags << 16 | diffByte << 8 | subFlags;
            }
        }
    }

    // Constructs the display surface and precomputes the color conversion
    // and pixel expansion tables used by the VDP.
    public SmsCore() {
        super(256, 192);

        for (int i = 0; i < mediumTableWb.length; i++)
            mediumTableWb[i] = (i >> 0 & 0x3) << 22 | (i >> 2 & 0x3) << 14 | (i >> 4 & 0x3) << 6;

        for (int i = 0; i < largeTableXb.length; i++)
            largeTableXb[i] = (i >> 0 & 0xF) << 20 | (i >> 4 & 0xF) << 12 | (i >> 8 & 0xF) << 4;

        for (int nb, b, i = 0; i <= 0xFF; i++) {
            nb = 0;
            b = i;
            nb |= ((b & 0x01) << 7) | ((b & 0x02) << 5) | ((b & 0x04) << 3) | ((b & 0x08) << 1);
            nb |= ((b & 0x10) >> 1) | ((b & 0x20) >> 3) | ((b & 0x40) >> 5) | ((b & 0x80) >> 7);

            b = nb;
            nb = 0;
            nb |= ((b & 0x000001) << 0) | ((b & 0x000002) << 3) | ((b & 0x000004) << 6) | ((b & 0x000008) << 9);
            nb |= ((b & 0x000010) << 12)
                  | ((b & 0x000020) << 15)
                  | ((b & 0x000040) << 18)
                  | ((b & 0x000080) << 21);

            bitReverse[i] = nb;
        }

        for (int i = 0; i < 4; i++)
            bitMasks[i] = ~(bitReverse[0xFF] << i);

        colorMode = true;
    }

    // Loads a ROM image into 256-byte pages, derives the save name from a hash
    // of its contents, guesses the mapper from the writes the code contains and
    // restores saved cartridge RAM.
    protected final void readEntry(int fileType, DataReader stream) throws IOException {
        int crc;
        crc = -1520786086;
        colorMode = fileType == 1;
        byte[][] buffer;
        buffer = new byte[0x1000][];
        byte[] b;
        b = new byte[0x8000];
        int n, k;
        n = 0;
        while (stream.read(b) == b.length) {
            if (n >= buffer.length) throw new IOException("2");
            for (int i = 0; i < b.length; i += 0x100) {
                buffer[n] = new byte[0x100];
                System.arraycopy(b, i, buffer[n], 0, 0x100);
                for (int nb, s, j = 0; j < buffer[n].length; j++) {
                    nb = crc;
                    nb ^= 0xff & buffer[n][j];
                    s = nb << 3;
                    crc = nb ^ ~s;
                    k = 8;
                    while ((crc & 0xf0000000) == 0 && k > 0) {
                        crc <<= 4;
                        k--;
                    }
                }
                n++;
            }
        }

        saveName = Integer.toHexString(crc);
        stream.close();
        bufferDb = new byte[n][];
        for (int i = 0; i < bufferDb.length; i++) bufferDb[i] = buffer[i];

        bufferFb = new byte[128][0x100];
        bufferGb = new byte[0x100][];
        bankSource = new byte[0x100][];

        if (bufferDb.length >= 0x80) {
            int p, x, y;
            p = 0;
            x = 0;
            y = 0;

            // Count "LD (nn),A" writes to 0xFFFF against writes to 0x8000/0x4000.
            while (p < 0x8000) {
                if (bufferDb[p >> 8][p++ & 0xff] == 0x32) {
                    k = 0xFF & bufferDb[p >> 8][p++ & 0xff];
                    n = (0xFF & bufferDb[p >> 8][p++ & 0xff]) << 8;
                    k = k | n;
                    if (k == 0xFFFF) {
                        x++;
                    } else if (k == 0x8000 || k == 0x4000) {
                        y++;
                    }
                }
            }

            directMode = (y > x);
        } else
            directMode = false;

        b = Storage.load(saveName + Texts.get(85));
        if (b != null) unflatten(Codec.decode(b), bufferFb);
    }

    // Saves cartridge RAM when it was used and releases the loaded ROM.
    protected final void onReset() throws IOException {
        if (flagKb)
            Storage.getInstance().open(saveName + Texts.get(85)).write(Codec.encode(flatten(bufferFb)));

        bankSource = null;
        bufferGb = null;
        bufferFb = null;
        bufferDb = null;
        colorMode = true;
    }

    // Returns a formatted title based on the detected console type and ROM size.
    protected final String getPendingName(int i) {
        buildSoundMenu();
        reset();
        buildControlMenu();
        buildSizeMenu();
        return Texts.format(171, new Object[]{colorMode ? "SMS" : "GG", String.valueOf(bufferDb.length / 4)});
    }

    // Starts the core and centers the pointer when it is enabled.
    protected final void onStart() {
        init();
        if (pointerMode) {
            Pointer.setX(50, false);
            Pointer.setY(50, false);
        }
        countCc = 0;
        buildAudioMenu();
    }

    protected final void onStop() {
        release();
    }

    // Serializes the main Z80 state and hardware registers into a byte blob.
    protected final byte[] writeEntry() throws IOException {
        DataWriter s;
        s = new DataWriter();
        saveState(s);
        writeState(s);
        saveRegisters(s);
        s.close();
        return s.toByteArray();
    }

    protected final void applyBytes(byte[] b) throws IOException {
        DataReader s;
        s = new DataReader(b);
        loadState(s);
        readState(s);
        loadRegisters(s);
        s.close();
    }

    // Writes the CPU's internal counters and control flags into a save-state stream.
    private static void writeState(DataWriter s) throws IOException {
        s.writeInt(prevLo);
        s.writeInt(prevMid);
        s.writeInt(cursorN);
        s.writeInt(cursorO);
        s.writeInt(limitP);
        s.writeInt(limitQ);

        s.writeInt(countR);
        s.writeInt(countS);
        s.writeInt(countT);
        s.writeInt(countU);
        s.writeInt(countV);
        s.writeInt(countW);
        s.writeInt(countX);
        s.writeInt(countY);
        s.writeInt(countZ);
        s.writeInt(countAb);
        s.writeInt(countBb);
        s.writeInt(countCb);
        s.writeInt(countDb);
        s.writeInt(countEb);
        s.writeInt(countFb);
        s.writeInt(countGb);
        s.writeInt(countHb);
        s.writeInt(countIb);
        s.writeInt(countJb);
        s.writeInt(countKb);

        s.writeBoolean(interruptPending);
        s.writeBoolean(iff1);
        s.writeBoolean(halted);

        System.out.println(Integer.toHexString(prevLo | prevMid << 8));
        System.out.println("halt: " + halted);
        System.out.println("int:" + flushPending);
        System.out.println("Tacts: " + bitCounter);
    }

    // Restores the CPU internal state written by writeState().
    private static void readState(DataReader s) throws IOException {
        prevLo = s.readInt();
        prevMid = s.readInt();
        cursorN = s.readInt();
        cursorO = s.readInt();
        limitP = s.readInt();
        limitQ = s.readInt();

        countR = s.readInt();
        countS = s.readInt();
        countT = s.readInt();
        countU = s.readInt();
        countV = s.readInt();
        countW = s.readInt();
        countX = s.readInt();
        countY = s.readInt();
        countZ = s.readInt();
        countAb = s.readInt();
        countBb = s.readInt();
        countCb = s.readInt();
        countDb = s.readInt();
        countEb = s.readInt();
        countFb = s.readInt();
        countGb = s.readInt();
        countHb = s.readInt();
        countIb = s.readInt();
        countJb = s.readInt();
        countKb = s.readInt();

        interruptPending = s.readBoolean();
        iff1 = s.readBoolean();
        halted = s.readBoolean();

        System.out.println(Integer.toHexString(prevLo | prevMid << 8));
        System.out.println("halt: " + halted);
        System.out.println("int:" + flushPending);
        System.out.println("Tacts: " + bitCounter);
    }

    // Runs the emulation loop.
    protected final void update() throws Exception {
        drawFrame();
    }

    // Main emulation loop. Each frame runs the CPU one scanline at a time while
    // the VDP draws the visible lines, until the host stops the emulation.
    private static void drawFrame() throws Exception {
        boolean[] lm = null;
        boolean[] rm = null;
        boolean[] bgOpaque = new boolean[256];
        boolean[] spriteDrawn = new boolean[256];
        int[] lo = null;
        int[] ro = null;
        int[] canvas = null;
        int[] regs = ioRegs;
        int[] tiles = packedVram;
        byte[] ram = blockTb;
        char[] lut = charTableUb;
        int[] palette;
        palette = display.palette(false);

        int[][] objTable = new int[240][97];

        int n = frameSkip;
        int by = !colorMode && !altTiming ? 5 : 0;
        int h = !colorMode && !altTiming ? 27 : 32;
        int speed = 0;
        int m, k;
        long p;

        if (videoStandard() == 1) {
            m = 261;
            k = 228;
            int spareLines = 17;
            p = 1020L;
        } else {
            m = 312;
            k = 228;
            int spareLines = 20;
            p = 1000L;
        }

        int timer = 0;
        p *= n + 1;

        int fp;
        fp = 0xffffffff;

        boolean af;
        af = midiAvailable() && midiEnabled;

        boolean skip;
        skip = false;

        while (true) {
            buildAudioMenu();

            // Once the host stops, one last frame is drawn with the alternate palette.
            if (!Clock.isRunning()) {
                palette = display.palette(true);
                skip = true;
                n = 0;

                display.prepare();
                lm = display.lineEnabled;
                rm = display.columnEnabled;
                lo = display.lineOffsets;
                ro = display.columnOffsets;
                canvas = display.pixels;

            } else if (display.changed()) {
                lm = display.lineEnabled;
                rm = display.columnEnabled;
                lo = display.lineOffsets;
                ro = display.columnOffsets;
                canvas = display.pixels;
            }

            // Skipped frames run the CPU only; the last one is also drawn.
            for (int frame = n; frame >= 0; frame--) {
                if (display.keysChanged) {
                    int keys = readKeys();

                    // Key 0x100 is latched on a new press on SMS and mirrored
                    // in stateSb on GG. Opposite directions cancel out.
                    if (colorMode) {
                        if ((maskA & 256) != 0 && (keys & 256) != 0) flagRb = true;
                    } else {
                        stateSb = (keys & 256) != 0 ? 63 : 191;
                    }

                    if ((keys & 12) == 0xc) keys &= ~0xc;
                    if ((keys & 3) == 3) keys &= ~3;
                    maskA = ~keys;
                }

                if (af) sendMidi();

                int bx = 0;
                while (true) {
                    countBc = bx;
                    if (bx > m) break;

                    if (frame == 0 && bx < countCc && lm[bx]) {
                        int j = lo[bx];
                        if (collisionCheck) {
                            int length = spriteDrawn.length;
                            while (length-- > 0) spriteDrawn[length] = false;
                        }

                        if ((regs[1] & 0x40) != 0) {
                            int oS = regs[8];
                            int oY = regs[9];
                            if (bx < 16 && (regs[0] & 0x40) != 0) oS = 0;
                            boolean u = (regs[0] & 0x80) != 0;

                            int nx = 32 - (oS >> 3) + by;
                            int cy = bx + oY >> 3;
                            if (cy >= countLc) cy -= countLc;
                            int ny = bx + oY & 7;

                            for (int cx = by; cx < h; cx++, nx++) {
                                int defn = tileBase + ((nx & 0x1F) << 1) + (cy << 6);
                                byte attr = ram[defn + 1];
                                boolean priority = (attr & 0x10) != 0;
                                int select = (attr & 8) << 1;
                                int row = tiles[((ram[defn] & 0xFF) + ((attr & 1) << 8) << 3)
                                        + ((attr & 4) == 0 ? ny : 7 - ny)];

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
                                        int rx = (cx << 3) + (oS & 7);
                                        int r = palette[lut[row & 0xf | select]];
                                        int mb = 7;
                                        while (mb-- >= 0) {
                                            if (rx < 256) {
                                                bgOpaque[rx] = priority;
                                                if (rm[rx]) canvas[j + ro[rx]] = r;
                                            }
                                            rx++;
                                        }
                                        break;
                                    }
                                    case 0: {
                                        int rx = (cx << 3) + (oS & 7);
                                        int r = palette[lut[select]];
                                        int mb = 7;
                                        while (mb-- >= 0) {
                                            if (rx < 256) {
                                                bgOpaque[rx] = false;
                                                if (rm[rx]) canvas[j + ro[rx]] = r;
                                            }
                                            rx++;
                                        }
                                        break;
                                    }
                                    default: {
                                        if ((attr & 2) == 0) {
                                            int rx = (cx << 3) + (oS & 7);
                                            int mb = 7;
                                            while (mb-- >= 0) {
                                                if (rx < 256) {
                                                    int nb = row & 0xf;
                                                    bgOpaque[rx] = priority && nb != 0;
                                                    if (rm[rx]) canvas[j + ro[rx]] = palette[lut[nb | select]];
                                                }
                                                row >>= 4;
                                                rx++;
                                            }
                                            break;
                                        }
                                        // Horizontally flipped tile.
                                        int rx = (cx << 3) + (oS & 7) + 7;
                                        int mb = 7;
                                        while (mb-- >= 0) {
                                            if (rx < 256) {
                                                int nb = row & 0xf;
                                                bgOpaque[rx] = priority && nb != 0;
                                                if (rm[rx]) canvas[j + ro[rx]] = palette[lut[nb | select]];
                                            }
                                            row >>= 4;
                                            rx--;
                                        }
                                        break;
                                    }
                                }

                                // Columns 24 and up ignore vertical scrolling when locked.
                                if (u && cx == 23) {
                                    cy = bx >> 3;
                                    ny = bx & 0x7;
                                }
                            }

                            int zoom = regs[1] & 1;

                            if (dirtyFlag) {
                                int length = objTable.length;
                                while (length-- > 0) objTable[length][0] = 0;

                                int height = ((regs[1] & 2) == 0 ? 8 : 16) << zoom;
                                int sy;
                                for (int index = 0; index < 64
                                        && ((sy = ram[countNc + index] & 0xFF) != 208 || countCc != 192); index++) {
                                    if (++sy > 240) sy -= 256;

                                    int line = sy + height;
                                    while (line-- > sy) {
                                        if (line >= 0 && line < countCc) {
                                            int[] entries = objTable[line];
                                            if (entries[0] < 32) {
                                                int pos = 1 + entries[0];
                                                int src = countNc + (index << 1) + 128;
                                                entries[pos++] = sy;
                                                entries[pos++] = 0xFF & ram[src++];
                                                entries[pos] = 0xFF & ram[src];
                                                entries[0] = pos;
                                            }
                                        }
                                    }
                                }

                                dirtyFlag = false;
                            }

                            int[] oR = objTable[bx];

                            if (oR[0] > 0) {
                                int pos = oR[0];
                                while (pos > 0) {
                                    int tile = oR[pos--] | (regs[6] & 0x4) << 6;
                                    int rx = oR[pos--] - (regs[0] & 0x8);
                                    int t = tiles[(tile << 3) + (bx - oR[pos--] >> zoom)];
                                    int l;

                                    if (rx < 0) {
                                        t >>= (l = -rx) << 2;
                                        rx = 0;
                                    } else l = 0;

                                    if (zoom == 0) {
                                        for (; l < 8 && rx < 256; l++, rx++) {
                                            int nb = t & 0xF;
                                            if (nb != 0 && !bgOpaque[rx]) {
                                                if (rm[rx])
                                                    canvas[j + ro[rx]] = palette[lut[nb | 0x10]];

                                                if (collisionCheck) {
                                                    if (!spriteDrawn[rx])
                                                        spriteDrawn[rx] = true;
                                                    else countDc |= 0x20;
                                                }
                                            }
                                            t >>= 4;
                                        }
                                    } else {
                                        for (; l < 8 && rx < 256; l++, rx += 2) {
                                            int nb = t & 0xF;
                                            if (nb != 0 && !bgOpaque[rx]) {
                                                if (rm[rx])
                                                    canvas[j + ro[rx]] = palette[lut[nb | 0x10]];
                                                if (collisionCheck) {
                                                    if (!spriteDrawn[rx])
                                                        spriteDrawn[rx] = true;
                                                    else countDc |= 0x20;
                                                }
                                            }
                                            if (nb != 0 && rx + 1 < 256 && !bgOpaque[rx + 1]) {
                                                if (rm[rx + 1])
                                                    canvas[j + ro[rx + 1]] = palette[lut[nb | 0x10]];
                                                if (collisionCheck) {
                                                    if (!spriteDrawn[rx + 1])
                                                        spriteDrawn[rx + 1] = true;
                                                    else countDc |= 0x20;
                                                }
                                            }
                                            t >>= 4;
                                        }
                                    }
                                }
                            }

                            // Left column blanked with the border color.
                            if (colorMode && (regs[0] & 0x20) != 0) {
                                int border = palette[lut[regs[7] & 0xf | 0x10]];
                                if (rm[0]) canvas[j + ro[0]] = border;
                                if (rm[1]) canvas[j + ro[1]] = border;
                                if (rm[2]) canvas[j + ro[2]] = border;
                                if (rm[3]) canvas[j + ro[3]] = border;
                                if (rm[4]) canvas[j + ro[4]] = border;
                                if (rm[5]) canvas[j + ro[5]] = border;
                                if (rm[6]) canvas[j + ro[6]] = border;
                                if (rm[7]) canvas[j + ro[7]] = border;
                            }

                        } else {
                            // Display disabled: the line shows the border color.
                            int border = palette[lut[regs[7] & 0xf | 0x10]];
                            int from = by << 3;
                            int to = h << 3;
                            for (int i2 = from; i2 < to; i2++)
                                if (rm[i2]) canvas[j + ro[i2]] = border;
                        }
                    }

                    if (bx <= countCc) {
                        if (--countJc < 0) {
                            countJc = regs[10];

                            flagQc = true;

                            if ((regs[0] & 0x10) != 0) {
                                setFlag(true);
                                executeCycles(16);
                            }
                        }
                    } else countJc = regs[10];

                    if (bx == countCc + 1) {
                        regs[9] = countKc;
                        countDc |= 0x80;

                        if ((regs[1] & 0x20) != 0) {
                            setFlag(true);
                            executeCycles(16);
                        }
                    }

                    executeCycles(k);
                    bx++;
                }

                // A latched pause press is delivered once per frame.
                if (colorMode && flagRb) {
                    flagRb = false;
                    advance();
                }
            }

            if (skip) {
                display.show(screenImage());
                return;
            }

            display.showSpeed(speed, speed < 25 || speed > 60 ? -65536 : speed < 50 ? -256 : -16711936);

            speed = (int) (p / Clock.elapsed(timer));

            if (pointerMode && fp != (regs[8] << 8 | regs[9])) {
                fp = regs[8] << 8 | regs[9];
                if ((maskA & 8) == 0)
                    Pointer.setX(Pointer.getX() + 10, false);
                else if ((maskA & 4) == 0) Pointer.setX(Pointer.getX() - 10, false);

                if ((maskA & 2) == 0)
                    Pointer.setY(Pointer.getY() + 10, false);
                else if ((maskA & 1) == 0) Pointer.setY(Pointer.getY() - 10, false);
            }
        }
    }

}
