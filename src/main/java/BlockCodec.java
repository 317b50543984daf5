import java.util.Random;

public class BlockCodec extends CodecBase {

	private static boolean halted;

	private static boolean flushPending;

	private static int cursorLow;
	private static int cursorHigh;
	private static int prevMid;
	private static int prevLo;
	private static int regA;
	private static int regF;
	private static int regB;
	private static int regC;
	private static int regD;
	private static int regE;
	private static int regH;
	private static int regL;
	private static int regIxh;
	private static int regIxl;
	private static int regIyh;
	private static int regIyl;
	private static int altA;
	private static int altF;
	private static int altB;
	private static int altC;
	private static int altD;
	private static int altE;
	private static int altH;
	private static int altL;
	private static int interruptMode;
	private static int refreshReg;
	private static boolean interruptPending;
	private static boolean iff1;
	private static int cyclesLeft;
	
	private static int[] freqTable;
	private static int[] decFlagTable;
	private static int[] freqTableSecond;

	private static int[] freqTableThird;
	private static int[] arithFlags;
	private static int[][] aluFlagTable;
	private static int[] lengthTable;
	private static int[] lengthTableSecond;
	private static int[] incTable;
	private static int[] decTable;
	private static Random random;
	
	private static void init() {
		freqTable = new int[256];
		decFlagTable = new int[256];
		freqTableSecond = new int[256];

		freqTableThird = new int[256];
		arithFlags = new int[256];
		aluFlagTable = new int[256][256];
		lengthTable = new int[256];
		lengthTableSecond = new int[256];
		incTable = new int[256];
		decTable = new int[256];
		random = new Random();

		buildOptionsMenu();
	}

	private static void release() {
		freqTable = null;
		decFlagTable = null;
		freqTableSecond = null;

		freqTableThird = null;
		arithFlags = null;
		aluFlagTable = null;
		lengthTable = null;
		lengthTableSecond = null;
		incTable = null;
		decTable = null;
		random = null;

		System.gc();
	}

	private static void reset() {
		halted = false;
		flushPending = false;
		iff1 = false;
		interruptPending = false;

		cursorLow = 0xf0;
		cursorHigh = 0xdf;

		interruptMode = 0;

		prevMid = (prevLo = 0);

		cyclesLeft -= 3;
	}

	private static void setFlag(boolean v) {
		flushPending = v;
	}

	private static void advance() {
		iff1 = interruptPending;

		halted = false;

		interruptPending = false;

		// push the current position onto the stack, then jump to the handler
		if (--cursorLow < 0) {
			cursorLow = 0xff;
			cursorHigh = decTable[cursorHigh];
		}

		writeMemory(cursorHigh, cursorLow, prevMid);

		if (--cursorLow < 0) {
			cursorLow = 0xff;
			cursorHigh = decTable[cursorHigh];
		}

		writeMemory(cursorHigh, cursorLow, prevLo);
		prevMid = 0;

		prevLo = (6 << 4) + 6;

		cyclesLeft -= 11;
	}
	static boolean colorMode;
	static boolean collisionCheck;
	static boolean extraOption;
	static boolean altTiming;
	private static byte[][] romPages;
	private static byte[][] bankBuffer = new byte[32][256];
	private static byte[][] readPages;
	private static byte[][] writePages;
	private static byte[][] bankSource;
	private static byte[] blankBank = new byte[256];
	static boolean directMode;
	static boolean secondaryMode;
	private static int[] regs = new int[4];
	private static int bankMask;
	private static int baseVolume = 64;
	private static int[] gateFlags = new int[2];
	private static int maskA = 255;
	private static int maskB = 255;
	private static boolean latchFlag;
	private static int latchState;
	private static byte[] vramBytes = new byte[16384];
	private static char[] charTable = new char[32];
	private static int[] ioRegs = new int[16];
	private static int[] mediumTable = new int[64];
	private static int[] largeTable = new int[4096];
	private static int[] packedVram = new int[vramBytes.length >> 2];
	private static int[] bitReverse = new int[256];
	private static int[] bitMasks = new int[4];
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
	static int level1 = 90;
	static int level2 = 90;
	static int level3 = 90;
	static int level4 = 44;
	static int level5 = 0;
	static boolean channel1Enabled = true;
	static boolean channel2Enabled = true;
	static boolean channel3Enabled = true;
	static boolean channel4Enabled = true;
	private static byte[] noteTable;
	private static final byte[] volumeTable = { 127, 102, 80, 64, 50, 40, 32, 25, 20, 16, 12, 10, 8, 6, 5, 0 };

	private static int soundCounter1;
	private static int soundCounter2;
	private static int soundCounter3;
	private static int soundCounter4;
	private static int soundCounter5;
	private static int soundCounter6;
	private static int soundCounter7;
	private static int soundCounter8;
	private static int soundCounter9;
	private static int soundCounter10;
	private static int soundCounter11;
	private static int soundCounter12;
	private static int soundCounter13;
	private static int soundCounter14;
	private static int soundCounter15;

	private static int soundCounter16;
	private static int soundCounter17;

}
