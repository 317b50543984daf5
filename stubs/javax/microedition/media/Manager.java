/*
 * Stand-in for the MMAPI (JSR-135) class javax.microedition.media.Manager,
 * for running under MicroEmulator, which has no MIDI device: its own Manager
 * returns null for every locator. The stubs jar goes before MicroEmulator's
 * jar on the class path so that this one is loaded. Only the member
 * GameScreen calls.
 *
 * "device://midi" gives a player (MicroEmulator's BasicPlayer keeps its
 * state) that is its own MIDIControl. It plays nothing: it writes each
 * setProgram and shortMidiEvent it receives to standard output, one line
 * each, with the values as given.
 */
package javax.microedition.media;

import java.io.IOException;

import javax.microedition.media.control.MIDIControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {
    private Manager() {
    }

    /** The MIDI device's player for "device://midi", else null as MicroEmulator's Manager. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null or unknown locator gives null here, unlike JSR-135, where createPlayer throws
        // IllegalArgumentException or MediaException.
        return "device://midi".equals(locator) ? new MidiPlayer() : null;
    }

    private static final class MidiPlayer extends BasicPlayer implements MIDIControl {
        public Control getControl(String type) {
            return "javax.microedition.media.control.MIDIControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public String getContentType() {
            return "audio/midi";
        }

        public void close() {
            setState(CLOSED);
        }

        public void setProgram(int channel, int bank, int program) {
            System.out.println("setProgram(" + channel + ", " + bank + ", " + program + ")");
        }

        public void shortMidiEvent(int type, int data1, int data2) {
            System.out.println("shortMidiEvent(" + type + ", " + data1 + ", " + data2 + ")");
        }
    }
}
