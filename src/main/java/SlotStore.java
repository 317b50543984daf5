/*
 * Keeps game save slots as files named from the save name, a fixed string and the slot index, and
 * shows them in a carousel with each slot's save time and thumbnail. writeSlot writes a record
 * holding a version, a timestamp, an optional compressed thumbnail, the compressed payload, the
 * index and two names. readSlot checks the version, skips the header and returns the decompressed
 * payload. readSlotInfo reads only the timestamp and thumbnail to build carousel items. readSlot,
 * writeSlot and purgeSlots are synchronized and show a busy indicator only while this menu is
 * current.
 */
import java.io.IOException;
import java.util.Date;

public class SlotStore extends CarouselItem {
    /**
     * lastSaveName lets resetAnim reset the selection only when the save name changes. savedIndex
     * carries the selection across clearItems.
     */
    private String lastSaveName;
    private int savedIndex;

    protected SlotStore() {
        super(null);
    }

    public final void reload() {
        manager.showCurrentBusy();
        refreshSlots();
        manager.hideCurrentBusy();
    }

    /**
     * Returns null when the file is missing or fails the version check.
     */
    public final synchronized byte[] readSlot(int index) throws IOException {
        if (index < 0 || index > 3) throw new IllegalArgumentException();
        LittleEndianInputStream stream = null;
        byte[] data = null;
        try {
            if (manager.getCurrentMenu() == this) {
                showBusy();
            }

            FileNode fs = GameEngine.getFileRoot();
            String path = new StringBuffer().append(GameSession.saveName).append(Strings.get(81)).append(index).toString();
            if (fs.hasEntry(path)) {
                stream = fs.openInput(path);
                if (checkRecord(stream)) {
                    skipHeader(stream);
                    // skipHeader leaves the stream at this 16-bit payload length.
                    byte[] compressed = new byte[stream.readUnsignedShort()];
                    stream.read(compressed);
                    data = Yaz0Codec.decompress(compressed);
                }
            }
        } finally {
            try {
                // stream is still null when the file is missing, and the resulting exception is
                // ignored.
                stream.close();
            } catch (Exception e) {
            }
            if (manager.getCurrentMenu() == this) {
                hideBusy();
            }
        }
        return data;
    }

    public final synchronized void writeSlot(int index, byte[] data) throws IOException {
        if (index < 0 || index > 3 || data == null) {
            throw new IllegalArgumentException();
        } else {
            DataWriter writer = null;
            try {
                if (manager.getCurrentMenu() == this) {
                    showBusy();
                }
                writer = GameEngine.getFileRoot().openOutput(new StringBuffer().append(GameSession.saveName).append(Strings.get(81)).append(index).toString());
                writer.writeShortBE(GameEngine.getVersionCode());
                writer.writeLong(System.currentTimeMillis());

                PixelBuffer screenshot = GameSession.getThumbnail();
                // Without a screenshot, the two zero bytes of writeShortLE(0) sit where width and
                // height would be. Readers therefore see width 0 and height 0 and expect no
                // thumbnail length.
                if (screenshot != null) {
                    writer.writeByte(screenshot.width);
                    writer.writeByte(screenshot.height);
                    byte[] compressed = Yaz0Codec.compress(PixelBuffer.packToBytes(screenshot.pixels, false));
                    writer.writeShortLE(compressed.length);
                    writer.write(compressed);
                } else {
                    writer.writeShortLE(0);
                }

                byte[] compressed = Yaz0Codec.compress(data);
                // Lengths are 16-bit fields, so each compressed block must stay within 65535
                // bytes.
                writer.writeShortLE(compressed.length);
                writer.write(compressed);

                writer.writeByte(index);
                writer.writeString(GameSession.saveName);
                writer.writeString(GameSession.gameName);
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }

                // Runs even when writing failed, so the carousel item reflects whatever the file
                // now holds.
                updateSlotInfo(index);
                if (manager.getCurrentMenu() == this) {
                    hideBusy();
                }
            }
        }
    }

    /**
     * Deletes each file whose name contains the slot prefix followed by exactly one character,
     * under any save name. The prefix followed by 2 matches, while the prefix followed by 12 does
     * not. Only the first occurrence of the prefix is checked.
     */
    public final synchronized void purgeSlots() throws FileSystemException {
        FileNode root = GameEngine.getFileRoot();
        String[] files = root.list();
        String prefix = Strings.get(81);
        int prefixLen = prefix.length() + 1;
        int totalDeleted = 0;

        // First pass counts matching slot files, second pass deletes them with progress
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 only counts matches, so each progress update in pass 1 can show the running
            // count against the total.
            int deleted = 0;
            for (int i = 0; i < files.length; i++) {
                int at = files[i].indexOf(prefix);
                if (at >= 0 && at + prefixLen == files[i].length()) {
                    if (pass == 0) {
                        totalDeleted++;
                    } else {
                        manager.showCurrentProgress(totalDeleted, ++deleted);
                        root.delete(files[i]);
                    }
                }
            }
        }
        manager.hideCurrentProgress();
    }

    protected final void resetAnim() {
        super.resetAnim();
        setSoftKeys(backLabel, doneLabel);
        // The selection restarts at the first slot only when the save name has changed since the
        // last reset.
        if (!GameSession.saveName.equals(lastSaveName)) {
            lastSaveName = GameSession.saveName;
            savedIndex = selectedIndex = 0;
        }
    }

    protected final void detach() {
        super.detach();
        savedIndex = selectedIndex;
        clearItems();
    }

    protected final boolean handleKey(int key) {
        // Key 8 deletes the selected slot's file and refreshes its item, ignoring a failed delete.
        // The key still goes on to the carousel afterwards.
        if (key == 8) {
            showBusy();
            try {
                GameEngine.getFileRoot().delete(new StringBuffer().append(GameSession.saveName).append(Strings.get(81)).append(selectedIndex).toString());
                updateSlotInfo(selectedIndex);
            } catch (IOException e) {
            }
            hideBusy();
        }
        return super.handleKey(key);
    }

    /**
     * Builds items for slots 0 to 2 and restores the selection remembered before clearing, or the
     * one stored by detach.
     */
    private void refreshSlots() {
        if (itemCount > 0) {
            savedIndex = selectedIndex;
            clearItems();
        }

        for (int i = 0; i < 3; i++) {
            addItem(readSlotInfo(i));
        }
        selectedIndex = savedIndex;
    }

    private void updateSlotInfo(int index) {
        items[index] = readSlotInfo(index);
    }

    private MenuItem readSlotInfo(int index) {
        LittleEndianInputStream stream = null;
        String label = Strings.getFormat(4);
        PixelBuffer preview;
        try {
            stream = GameEngine.getFileRoot().openInput(new StringBuffer().append(GameSession.saveName).append(Strings.get(81)).append(index).toString());
            if (!checkRecord(stream)) throw new Exception();

            // Date.toString begins with a three-letter weekday and a space, so characters 4 to 18
            // give the month, day and time to the second.
            label = new Date(stream.readLong()).toString().substring(4, 19);

            int width = stream.readUnsignedByte();
            int height = stream.readUnsignedByte();
            // A record without a thumbnail throws here after the label is set, so it shows its
            // save time over a blank preview. Any earlier failure keeps the default label.
            if (width != 0 && height != 0) {
                byte[] compressedThumbnail = new byte[stream.readUnsignedShort()];
                stream.read(compressedThumbnail);
                byte[] thumbnailData = Yaz0Codec.decompress(compressedThumbnail);
                int[] pixels = PixelBuffer.unpackFromBytes(thumbnailData, false);
                preview = new PixelBuffer(pixels, width, height);
            } else throw new Exception();
        } catch (Exception e) {
            // Missing or unreadable slot: show a blank preview of thumbnail size
            PixelBuffer thumbnail = GameSession.getThumbnail();
            preview = new PixelBuffer(thumbnail.width, thumbnail.height);
            preview.fill(Palette.colors[55]);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return new MenuItem(label, preview);
    }

    private final boolean checkRecord(LittleEndianInputStream stream) throws IOException {
        // Reads the 2-byte version field at the start of the record.
        return GameEngine.matchesVersion(stream.readChar(), true, true, true, false);
    }

    /**
     * Skips the timestamp, then the width and height bytes, and, only when both are non-zero, the
     * thumbnail's length field and bytes.
     */
    private final void skipHeader(LittleEndianInputStream stream) throws IOException {
        stream.skipLong();

        int width = stream.readUnsignedByte();
        int height = stream.readUnsignedByte();

        if (width != 0 && height != 0) {
            stream.skip(stream.readUnsignedShort());
        }
    }
}
