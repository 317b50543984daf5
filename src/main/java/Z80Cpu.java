import java.util.Random;

/**
 * Z80 CPU core: register file, flags and the main instruction loop.
 */
public class Z80Cpu extends EmulatorBase {
    private static boolean halted;
    private static boolean interruptRequest;
    private static int pcLow;
    private static int pcHigh;
    private static int spLow;
    private static int spHigh;
    private static int regB;
    private static int regC;
    private static int regD;
    private static int regE;
    private static int regH;
    private static int regL;
    private static int regA;
    private static int regF;
    // Alternate register set used by EXX
    private static int altB;
    private static int altC;
    private static int altD;
    private static int altE;
    private static int altH;
    private static int altL;
    // Alternate accumulator and flags used by EX AF,AF'
    private static int altA;
    private static int altF;
    private static int ixLow;
    private static int ixHigh;
    private static int iyLow;
    private static int iyHigh;
    private static int regI;
    private static int interruptMode;
    private static boolean iff1;
    private static boolean iff2;
    private static int cycleBalance;
    private static int[] incFlags;
    private static int[] decFlags;
    private static int[] parityFlags;
    private static int[] logicFlags;
    private static int[] arithFlags;
    // High 16 bits hold the packed ADD result and flags, low 16 bits the SUB result and flags
    private static int[][] addSubTable;
    private static int[] rlcTable;
    private static int[] rrcTable;
    // Value plus one and minus one, wrapped to a byte
    private static int[] nextByte;
    private static int[] prevByte;
    private static Random random;
    private static byte[][] memory;

    /**
     * Runs the CPU for the given number of T-states, or until it halts.
     * Registers are held in locals for the duration of the call and written back on return.
     */
    private static void executeCycles(int cycles) {
        int a = regA;
        int f = regF;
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
            return;
        }
        int c = regC;
        int b = regB;
        int e = regE;
        int d = regD;
        int l = regL;
        int h = regH;
        int budget = balance + cycles;
        while (budget > 0) {
            byte op = mem[pch][pcl];
            if (++pcl > 255) {
                pcl = 0;
                pch = next[pch];
            }
            // Opcodes are matched as signed bytes
            switch (op) {
                case -128:
                    {
                        budget -= 4;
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
                case -120:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int sum = a + b + cy;
                        int v;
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
                case -104:
                    {
                        budget -= 4;
                        int cy = f & 1;
                        int diff = a - b - cy;
                        int v;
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
                case -89:
                    budget -= 4;
                    f = logicFlags[a] | 0x10;
                    continue;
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
                case -81:
                    {
                        budget -= 4;
                        int[] flags = logicFlags;
                        a = 0;
                        f = flags[0];
                        continue;
                    }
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
                case -73:
                    budget -= 4;
                    f = logicFlags[a];
                    continue;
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
                    f = addSubTable[a][a] & 0xff;
                    continue;
                case -64:
                    if ((f & 0x40) == 0) {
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
                        byte op2 = mem[pch][pcl];
                        if (++pcl > 255) {
                            pcl = 0;
                            pch = next[pch];
                        }
                        switch (op2) {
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
                            case 0:
                                budget -= 8;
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
