/*
 * Stand-in for the JSR-256 Mobile Sensor API interface
 * javax.microedition.sensor.Data, for running under MicroEmulator,
 * which has no sensor API. Only the members AccelerometerReader uses.
 */
package javax.microedition.sensor;

public interface Data {
    /** The channel these values were measured on. */
    public ChannelInfo getChannelInfo();

    /** The values, oldest first, of a ChannelInfo.TYPE_INT channel. */
    public int[] getIntValues();

    /** The values, oldest first, of a ChannelInfo.TYPE_DOUBLE channel. */
    public double[] getDoubleValues();
}
