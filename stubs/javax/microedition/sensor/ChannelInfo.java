/*
 * Stand-in for the JSR-256 Mobile Sensor API interface
 * javax.microedition.sensor.ChannelInfo, for running under MicroEmulator,
 * which has no sensor API. Only the members AccelerometerReader uses.
 * The constant values are those of JSR-256, because javac copies them into
 * the calling classes.
 */
package javax.microedition.sensor;

public interface ChannelInfo {
    /** Data type of a channel whose values are read with Data.getDoubleValues(). */
    public static final int TYPE_DOUBLE = 1;
    /** Data type of a channel whose values are read with Data.getIntValues(). */
    public static final int TYPE_INT = 2;

    /** Name of the channel, e.g. "axis_x". */
    public String getName();

    /** TYPE_INT or TYPE_DOUBLE. */
    public int getDataType();
}
