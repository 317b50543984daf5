import java.io.ByteArrayOutputStream;

/**
 * A 32K Master System ROM of the tests' own, assembled here. It turns on mode 4
 * with the frame interrupt, fills the left half of the screen with tile 1 (colour 1,
 * red) and the right half with tile 2 (colour 2), puts one 8x8 sprite (tile 1 in
 * the sprite palette, white) at x 100, line 91. It maps the cartridge RAM at 0x8000,
 * counts its starts in the RAM's first byte and shows the count as colour 2 (red
 * levels 1, 2, 3). It sets the sound chip's tone 0 to period {@link #TONE0_PERIOD}
 * at volume {@link #TONE0_VOLUME}. Each frame it moves the sprite one pixel right
 * while the joypad's right is held, else one pixel left while left is held; the
 * pause NMI turns colour 1 blue.
 */
public final class TestRom {

	/** Where the sprite's x is kept in RAM. */
	static final int X_POS = 0xC000;

	/** The tone 0 period it writes to the sound chip: 440 Hz, MIDI note 69. */
	static final int TONE0_PERIOD = 254;

	/** The tone 0 attenuation it writes to the sound chip (8 dB). */
	static final int TONE0_VOLUME = 4;

	private final ByteArrayOutputStream code = new ByteArrayOutputStream();
	private final byte[] rom = new byte[0x8000];

	public static byte[] build() {
		return build(0);
	}

	/**
	 * The ROM with a tag byte in an unused place: each tag gives another ROM
	 * checksum, hence its own cartridge RAM and save slots.
	 */
	public static byte[] build(int tag) {
		byte[] rom = new TestRom().assemble();
		rom[0x7FF0] = (byte) tag;
		return rom;
	}

	/**
	 * The ROM grown to 128K, bank n beginning with the byte n, that selects bank 5
	 * for 0x8000-0xBFFF through the Sega mapper (0xFFFF) or the other one (0x8000)
	 * and shows its first byte as colour 2.
	 */
	public static byte[] buildBanked(boolean segaMapper) {
		TestRom assembler = new TestRom();
		assembler.mapper = segaMapper ? 1 : 2;
		byte[] rom = new byte[0x20000];
		System.arraycopy(assembler.assemble(), 0, rom, 0, 0x8000);
		// Banks 0 and 1 hold the code, so only banks 2 to 7 start with their number.
		for (int bank = 2; bank < 8; bank++) {
			rom[bank * 0x4000] = (byte) bank;
		}
		return rom;
	}

	/**
	 * Writes the ROM to the file named by the argument.
	 */
	public static void main(String[] args) throws Exception {
		java.nio.file.Files.write(new java.io.File(args[0]).toPath(), build());
	}

	private byte[] assemble() {
		// 0x0000: di; im 1; ld sp,0xDFF0; jp 0x0100
		at(0x0000, 0xF3, 0xED, 0x56, 0x31, 0xF0, 0xDF, 0xC3, 0x00, 0x01);
		// 0x0038: frame interrupt: push af; in a,(0xBF); pop af; ei; reti
		at(0x0038, 0xF5, 0xDB, 0xBF, 0xF1, 0xFB, 0xED, 0x4D);
		// 0x0066: pause NMI: push af; colour 1 := blue; pop af; retn
		origin = 0x0066;
		emit(0xF5);
		vdpAddress(0xC001);
		emit(0x3E, 0x30, 0xD3, 0xBE);
		emit(0xF1, 0xED, 0x45);
		// flush copies to the current origin, so it must run before origin changes.
		flush();

		// 0x0100: main
		origin = 0x0100;
		// Value, then 0x80 | index, to port 0xBF. 0x04 picks mode 4, and 0xE0 turns on display and
		// frame interrupt. 0xFF in registers 2 and 5 puts names at 0x3800 and sprites at 0x3F00,
		// and 0xFB in 6 takes sprite tiles from 0x0000.
		int[] registers = { 0x04, 0xE0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFB, 0x00, 0x00, 0x00, 0xFF };
		for (int r = 0; r < registers.length; r++) {
			emit(0x3E, registers[r], 0xD3, 0xBF, 0x3E, 0x80 | r, 0xD3, 0xBF);
		}
		// colours 0 black, 1 red, 2 green; sprite colour 17 white
		vdpAddress(0xC000);
		outData(0x00);
		outData(0x03);
		outData(0x0C);
		vdpAddress(0xC011);
		outData(0x3F);
		// tile 1: plane 0 set (colour 1); tile 2: plane 1 set (colour 2)
		vdpAddress(0x4020);
		for (int row = 0; row < 8; row++) {
			outData(0xFF);
			outData(0x00);
			outData(0x00);
			outData(0x00);
		}
		for (int row = 0; row < 8; row++) {
			outData(0x00);
			outData(0xFF);
			outData(0x00);
			outData(0x00);
		}
		// name table at 0x3800: 24 rows of 16 tiles 1 then 16 tiles 2
		vdpAddress(0x7800);
		emit(0x06, 24); // ld b,24
		int rowLoop = pc();
		emit(0x0E, 16); // ld c,16
		int left = pc();
		emit(0x3E, 0x01, 0xD3, 0xBE, 0x3E, 0x00, 0xD3, 0xBE); // out tile 1, attribute 0
		// pc() is read before the three bytes of dec c and jr nz, and the offset counts from after
		// the jr, hence minus 3.
		emit(0x0D, 0x20, (left - pc() - 3) & 0xFF); // dec c; jr nz,left
		emit(0x0E, 16);
		int right = pc();
		emit(0x3E, 0x02, 0xD3, 0xBE, 0x3E, 0x00, 0xD3, 0xBE);
		emit(0x0D, 0x20, (right - pc() - 3) & 0xFF);
		emit(0x10, (rowLoop - pc() - 2) & 0xFF); // djnz rowLoop
		// sprite table at 0x3F00: y 90, end mark; x 100, tile 1
		vdpAddress(0x7F00);
		outData(90);
		outData(0xD0);
		vdpAddress(0x7F80);
		outData(100);
		outData(1);
		emit(0x3E, 100, 0x32, X_POS & 0xFF, X_POS >> 8); // ld a,100; ld (X_POS),a
		// cartridge RAM at 0x8000: count the starts, show the count as colour 2
		emit(0x3E, 0x08, 0x32, 0xFC, 0xFF); // ld a,8; ld (0xFFFC),a
		emit(0x21, 0x00, 0x80, 0x7E, 0x3C, 0x77); // ld hl,0x8000; ld a,(hl); inc a; ld (hl),a
		emit(0x47); // ld b,a
		vdpAddress(0xC002);
		emit(0x78, 0xD3, 0xBE); // ld a,b; out (0xBE),a
		if (mapper != 0) {
			if (mapper == 1) {
				// Writing 0 to 0xFFFC maps ROM back before bank 5 goes to 0xFFFF.
				emit(0x3E, 0x00, 0x32, 0xFC, 0xFF, 0x3E, 5, 0x32, 0xFF, 0xFF); // ROM at 0x8000; ld (0xFFFF),5
			} else {
				emit(0x3E, 5, 0x32, 0x00, 0x80); // ld a,5; ld (0x8000),a
			}
			vdpAddress(0xC002);
			emit(0x3A, 0x00, 0x80, 0xD3, 0xBE); // ld a,(0x8000); out (0xBE),a
		}
		// sound chip: tone 0 period (latch and data byte), tone 0 volume
		emit(0x3E, 0x80 | TONE0_PERIOD & 0x0F, 0xD3, 0x7F);
		emit(0x3E, TONE0_PERIOD >> 4, 0xD3, 0x7F);
		emit(0x3E, 0x90 | TONE0_VOLUME, 0xD3, 0x7F);
		emit(0xFB); // ei
		// loop: halt; read the joypad; move the sprite; write its x
		int loop = pc();
		emit(0x76, 0xDB, 0xDC, 0x21, X_POS & 0xFF, X_POS >> 8); // halt; in a,(0xDC); ld hl,X_POS
		// Joypad bits read 0 while held. jr +5 skips the left test, so right wins when both are
		// held.
		emit(0xCB, 0x5F, 0x20, 0x03, 0x34, 0x18, 0x05); // bit 3,a; jr nz,+3; inc (hl); jr +5
		emit(0xCB, 0x57, 0x20, 0x01, 0x35); // bit 2,a; jr nz,+1; dec (hl)
		vdpAddress(0x7F80);
		emit(0x7E, 0xD3, 0xBE); // ld a,(hl); out (0xBE),a
		emit(0x18, (loop - pc() - 2) & 0xFF); // jr loop
		flush();
		return rom;
	}

	private int origin;

	/** 0: no bank switch; 1: the Sega mapper; 2: the 0x4000/0x8000 mapper. */
	private int mapper;

	private int pc() {
		return origin + code.size();
	}

	private void vdpAddress(int address) {
		emit(0x3E, address & 0xFF, 0xD3, 0xBF, 0x3E, address >> 8, 0xD3, 0xBF);
	}

	private void outData(int value) {
		emit(0x3E, value, 0xD3, 0xBE);
	}

	private void emit(int... bytes) {
		for (int b : bytes) {
			code.write(b);
		}
	}

	private void at(int address, int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			rom[address + i] = (byte) bytes[i];
		}
	}

	private void flush() {
		byte[] bytes = code.toByteArray();
		System.arraycopy(bytes, 0, rom, origin, bytes.length);
		code.reset();
	}
}
