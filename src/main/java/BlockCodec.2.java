import java.io.IOException;

public class BlockCodec extends GameSession {

	static boolean colorMode;
	static boolean maskLeftColumn;
	static boolean altTiming;

	// ROM, 256-byte pages
	private static byte[][] romPages;
	// system RAM, mirrored at 0xC000-0xFFFF
	private static byte[][] ramPages = new byte[32][256];
	// cartridge RAM
	private static byte[][] cartRamPages;
	// page maps used for reading and writing
	private static byte[][] readPages;
	private static byte[][] writePages;
	// target of writes to read-only pages
	private static byte[] blankBank = new byte[256];

	static boolean directMode;
	static boolean cartRamMapped;

	// bank registers
	private static int[] regs = new int[4];
	private static int romBankMask;
	private static int baseVolume = 0x40;
	private static int[] regionBits = new int[2];
	private static int joypadPortA = 0xFF;
	private static int joypadPortB = 0xFF;
	private static int startButtonBit;

	// video RAM, color RAM and video registers
	private static byte[] vram = new byte[16384];
	private static char[] cram = new char[32];
	private static int[] ioRegs = new int[16];
	private static int[] smsPalette = new int[64];
	private static int[] ggPalette = new int[4096];
	private static int[] patternCache = new int[vram.length >> 2];
	private static int[] bitplaneLookup = new int[256];
	private static int[] planeMasks = new int[4];
	private static int scanline;
	private static int activeLines;
	private static int vdpStatus;
	private static int vdpAddress;
	private static int addressLatch;
	private static int vdpCode;
	private static int readBuffer;
	private static int cramLatch;
	private static int lineCounter;
	private static int verticalScroll;
	private static int nameTableRows;
	private static int tileBase;
	private static int spriteTableAddress;
	private static boolean spritesDirty;
	private static boolean secondByte;
	private static boolean lineInterruptPending;

	// sound settings
	static int tone0Program = 90;
	static int tone1Program = 90;
	static int tone2Program = 90;
	static int noiseNote = 44;
	static int pitchTolerance = 0;
	static boolean tone0Enabled = true;
	static boolean tone1Enabled = true;
	static boolean tone2Enabled = true;
	static boolean noiseEnabled = true;

	private static byte[] noteTable;

	private static final byte[] volumeTable = {
		(byte)0x7F, (byte)0x66, (byte)0x50, (byte)0x40, (byte)0x32, (byte)0x28, (byte)0x20, (byte)0x19,
		(byte)0x14, (byte)0x10, (byte)0x0C, (byte)0x0A, (byte)0x08, (byte)0x06, (byte)0x05, (byte)0x00 };

	// sound chip state: last played values and current register values
	private static int playedTone0;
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
	private static int latchedRegister;

	//
	// Initialization methods

	private static void buildSoundMenu() {
		cartRamMapped = false;
		romBankMask = romPages.length / 64 - 1;
		for (int i = 0; i < 0xC0; i++) {
			readPages[i] = romPages[i & 0x7F];
			writePages[i] = blankBank;
		}
		for (int i = 0xC0; i < 0x100; i++) {
			int bank = i & 0x1F;
			readPages[i] = ramPages[bank];
			writePages[i] = ramPages[bank];
		}
		regs[3] = 0;
		regs[2] = 0;
		regs[0] = 0;
		regs[1] = 1;
	}

	// memory write through the page map, also handles the bank registers
	private static void writePSG(int page, int offset, int data) {
		writePages[page][offset] = (byte)data;
		if (directMode) {
			if (offset == 0) {
				switch (page) {
				case 0: case 0x40: case 0x80: {
					regs[page >> 6] = data;
					int start = (data & romBankMask) << 6;
					System.arraycopy(romPages, start, readPages, page, 64);
					return;
				}
				}
			}
		} else if (page == 0xFF) {
			switch (offset) {
			case 0xFC:
				regs[0] = data;
				if ((data & 8) == 0) {
					int start = (regs[3] & romBankMask) << 6;
					System.arraycopy(romPages, start, readPages, 0x80, 64);
					int i = 0x80;
					while (i < 0xC0) {
						writePages[i++] = blankBank;
					}
				} else {
					int start = (data & 4) << 4;
					System.arraycopy(cartRamPages, start, readPages, 0x80, 64);
					System.arraycopy(cartRamPages, start, writePages, 0x80, 64);
					cartRamMapped = true;
				}
				return;
			case 0xFD: {
				regs[1] = data;
				int start = (data & romBankMask) << 6;
				// the first 1K stays fixed
				System.arraycopy(romPages, start + 4, readPages, 4, 60);
				return;
			}
			case 0xFE: {
				regs[2] = data;
				int start = (data & romBankMask) << 6;
				System.arraycopy(romPages, start, readPages, 0x40, 64);
				return;
			}
			case 0xFF:
				regs[3] = data;
				if ((regs[0] & 8) == 0) {
					int start = (data & romBankMask) << 6;
					System.arraycopy(romPages, start, readPages, 0x80, 64);
				}
				return;
			}
		}
	}

	//
	// Save / Load

	private static void saveState(DataWriter dw) throws IOException {
		dw.writeByte(regs[0]); System.out.println(regs[0]);
		dw.writeByte(regs[1]); System.out.println(regs[1]);
		dw.writeByte(regs[2]); System.out.println(regs[2]);
		dw.writeByte(regs[3]); System.out.println(regs[3]);
		// system RAM
		dw.write(flatten(ramPages));
		// cartridge RAM if needed
		dw.writeBoolean(cartRamMapped);
		if (cartRamMapped) dw.write(flatten(cartRamPages));
	}

	private static void loadState(LittleEndianInputStream ls) throws IOException {
		regs[0] = ls.readUnsignedByte(); System.out.println(regs[0]);
		regs[1] = ls.readUnsignedByte(); System.out.println(regs[1]);
		regs[2] = ls.readUnsignedByte(); System.out.println(regs[2]);
		regs[3] = ls.readUnsignedByte(); System.out.println(regs[3]);
		// system RAM
		byte[] temp = new byte[ramPages.length * 256];
		ls.read(temp);
		unflatten(temp, ramPages);
		cartRamMapped = ls.readBoolean();
		if (cartRamMapped) {
			temp = new byte[cartRamPages.length * 256];
			ls.read(temp);
			unflatten(temp, cartRamPages);
		}
		// restore the memory map
		if (directMode) {
			writePSG(0, 0, regs[0]);
			writePSG(0x40, 0, regs[1]);
			writePSG(0x80, 0, regs[2]);
		} else {
			writePSG(0xFF, 0xFC, regs[0]);
			writePSG(0xFF, 0xFD, regs[1]);
			writePSG(0xFF, 0xFE, regs[2]);
			writePSG(0xFF, 0xFF, regs[3]);
		}
	}

	// Conversion methods

	private static byte[] flatten(byte[][] mem) {
		byte[] ret = new byte[mem.length * 256];
		for (int i = 0; i < mem.length; i++)
			System.arraycopy(mem[i], 0, ret, i * 256, 256);
		return ret;
	}

	private static void unflatten(byte[] data, byte[][] out) {
		for (int i = 0; i < out.length; i++)
			System.arraycopy(data, i * 256, out[i], 0, 256);
	}

	//
	// I/O ports

	private static int readRegister(int addr, int port) {
		if (!colorMode) {
			switch (port) {
			case 0: return startButtonBit | baseVolume;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: return 0;
			case 0x06: return 0xFF;
			}
		}
		switch (port & 0xC1) {
		case 0x40: // V counter
			if (getVideoStandard() == 1) {
				if (activeLines == 240) {
					if (scanline > 255) return scanline - 256;
				} else if (activeLines == 224) {
					if (scanline > 234) return scanline - 6;
				} else if (scanline > 218) {
					return scanline - 6;
				}
			} else if (activeLines == 240) {
				if (scanline > 255 && scanline < 267) return scanline - 256;
				if (scanline > 266) return scanline - 57;
			} else if (activeLines == 224) {
				if (scanline > 255 && scanline < 259) return scanline - 256;
				if (scanline > 258) return scanline - 57;
			} else if (scanline > 242) {
				return scanline - 57;
			}
			return scanline;
		case 0x80: { // data port
			secondByte = false;
			int ret = readBuffer;
			readBuffer = vram[vdpAddress] & 0xFF;
			vdpAddress = (vdpAddress + 1) & 0x3FFF;
			return ret;
		}
		case 0x81: { // status
			secondByte = false;
			int ret = vdpStatus;
			lineInterruptPending = false;
			setFlag(false);
			vdpStatus = 0;
			return ret;
		}
		case 0xC0: return joypadPortA & 0xFF;
		case 0xC1: return joypadPortB & 0x3F | regionBits[0] | regionBits[1];
		}
		return 0xFF;
	}

	private static void writeRegister(int addr, int port, int data) {
		if (!colorMode && port < 7) return;
		switch (port & 0xC1) {
		case 0x01:
			regionBits[0] = (data & 0x20) << 1;
			regionBits[1] = data & 0x80;
			if (baseVolume == 0) {
				regionBits[0] = ~regionBits[0];
				regionBits[1] = ~regionBits[1];
			}
			return;
		case 0x40:
		case 0x41:
			writeSoundData(data);
			return;
		case 0x80: // data port
			secondByte = false;
			readBuffer = data;
			switch (vdpCode) {
			case 0:
			case 1:
			case 2:
				if ((byte)data != vram[vdpAddress]) {
					vram[vdpAddress] = (byte)data;
					if (vdpAddress >= spriteTableAddress && vdpAddress < spriteTableAddress + 64) {
						spritesDirty = true;
						break;
					}
					if (vdpAddress >= spriteTableAddress + 128 && vdpAddress < spriteTableAddress + 256) {
						spritesDirty = true;
						break;
					}
					int index = vdpAddress >> 2;
					int plane = vdpAddress & 3;
					patternCache[index] &= planeMasks[plane];
					patternCache[index] |= bitplaneLookup[data] << plane;
				}
				break;
			case 3: // color RAM
				if (colorMode) {
					cram[vdpAddress & 0x1F] = (char)(data & 0x3F);
					break;
				}
				if ((vdpAddress & 1) == 0) {
					cramLatch = data;
					break;
				}
				cram[(vdpAddress >> 1) & 0x1F] = (char)((data & 0xF) << 8 | cramLatch);
				break;
			}
			vdpAddress = (vdpAddress + 1) & 0x3FFF;
			return;
		case 0x81: // control port
			if (secondByte) {
				vdpAddress = (data & 0x3F) << 8 | addressLatch;
				vdpCode = (data & 0xC0) >> 6;
				secondByte = false;
				if (vdpCode == 0) {
					readBuffer = vram[vdpAddress] & 0xFF;
					vdpAddress = (vdpAddress + 1) & 0x3FFF;
				} else if (vdpCode == 2) {
					int reg = data & 0xF;
					int value = vdpAddress & 0xFF;
					switch (reg) {
					case 0:
						if (lineInterruptPending) setFlag((value & 0x10) != 0);
						break;
					case 1:
						if ((vdpStatus & 0x80) != 0) setFlag((value & 0x20) != 0);
						if ((value & 3) != (ioRegs[1] & 3)) spritesDirty = true;
						break;
					case 2:
						ioRegs[2] = value;
						updateTileBase();
						return;
					case 5:
						ioRegs[5] = value;
						updateSpriteTable();
						return;
					case 9:
						verticalScroll = value;
						return;
					}
					ioRegs[reg] = value;
				}
			} else {
				vdpAddress = vdpAddress & 0x3F00 | data;
				addressLatch = data;
				secondByte = true;
			}
			return;
		}
	}

	//
	// Init methods

	private static void buildControlMenu() {
		for (int i = 0; i < vram.length; i++) {
			if (i < ioRegs.length) ioRegs[i] = 0;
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
		lineCounter = 0xFF;
		cramLatch = 0;
		ioRegs[0] = 4;
		ioRegs[2] = 0xE;
		ioRegs[5] = 0x7F;
	}

	// tile-related methods

	private static void updateScreenMode() {
		int mode = ioRegs[0] & 6 | ioRegs[1] & 0x18;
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
		if (activeLines != previous) {
			updateTileBase();
			updateSpriteTable();
			if (!colorMode && !altTiming) {
				lcd.setViewSize(160, 144);
			} else {
				lcd.setViewSize(maskLeftColumn ? 240 : 256, activeLines);
			}
			lcd.setBufferSize(256, activeLines);
			lcd.setPalette(colorMode ? smsPalette : ggPalette);
		}
	}

	private static void updateTileBase() {
		if (activeLines == 192) {
			tileBase = (ioRegs[2] & 0xE) * 0x400;
		} else {
			tileBase = (ioRegs[2] & 0xC) * 0x400;
			tileBase += 7 * 0x100;
		}
	}

	private static void updateSpriteTable() {
		int previous = spriteTableAddress;
		spriteTableAddress = (ioRegs[5] & 0x7E) * 0x80;
		if (previous != spriteTableAddress) spritesDirty = true;
	}

	// Serialize methods

	private static void saveRegisters(DataWriter dw) throws IOException {
		for (int i = 0; i < ioRegs.length; i++) dw.writeByte(ioRegs[i]);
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

	private static void loadRegisters(LittleEndianInputStream ls) throws IOException {
		for (int i = 0; i < ioRegs.length; i++) ioRegs[i] = ls.readUnsignedByte();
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
			int index = i >> 2;
			int plane = i & 3;
			patternCache[index] &= planeMasks[plane];
			patternCache[index] |= bitplaneLookup[vram[i] & 0xFF] << plane;
		}
	}

	// Hooks

	@Override
	protected final void onMidiReady() {
		try {
			noteTable = GameEngine.openDataFile(Strings.get(0x66)).readAll();
		} catch (IOException e) {
			fail(e);
		}
	}

	@Override
	protected final void onStart() {
		midi.setProgram(2, -1, tone0Program);
		midi.setProgram(13, -1, tone1Program);
		midi.setProgram(6, -1, tone2Program);
	}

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
		noiseVolume = 15;
		volume2 = 15;
		volume1 = 15;
		volume0 = 15;
		latchedRegister = 0;
	}

	private static void writeSoundData(int data) {
		if ((data & 0x80) != 0) {
			// latch byte: register number and low 4 bits
			switch (latchedRegister = data >> 4 & 7) {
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
			case 0: tone0 = tone0 & 0xF | (data & 0x3F) << 4; return;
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
		if (tone0Enabled) {
			int diff = tone0 - playedTone0;
			if ((diff < 0 ? -diff : diff) > pitchTolerance) {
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
				midi.shortMidiEvent(134, noteTable[playedTone2], 0);
				midi.shortMidiEvent(150, noteTable[tone2], 127);
				playedTone2 = tone2;
			}
			if (volume2 != playedVolume2) {
				midi.shortMidiEvent(182, 7, volumeTable[playedVolume2 = volume2]);
			}
		}
		if (noiseEnabled && (noise != playedNoise || noiseVolume != playedNoiseVolume)) {
			midi.shortMidiEvent(137, noiseNote, 0);
			midi.shortMidiEvent(153, noiseNote, volumeTable[noiseVolume]);
			playedNoise = noise;
			playedNoiseVolume = noiseVolume;
		}
	}
}
