/*
 * Stand-in for the MMAPI (JSR-135) interface
 * javax.microedition.media.control.MIDIControl, which MicroEmulator 2.0.4's
 * jar lacks. Only the members GameScreen and SmsCore use. The MIDI player of
 * the stand-in Manager implements it.
 */
package javax.microedition.media.control;

public interface MIDIControl extends javax.microedition.media.Control {
    /** Selects the instrument (bank -1: the default bank) of a MIDI channel. */
    public void setProgram(int channel, int bank, int program);

    /** Sends a three-byte MIDI message: status byte type, then data1, data2. */
    public void shortMidiEvent(int type, int data1, int data2);
}
