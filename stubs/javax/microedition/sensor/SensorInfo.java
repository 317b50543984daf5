/*
 * Stand-in for the JSR-256 Mobile Sensor API interface
 * javax.microedition.sensor.SensorInfo, for running under MicroEmulator,
 * which has no sensor API. Only the members AccelerometerReader uses.
 */
package javax.microedition.sensor;

public interface SensorInfo {
    /** What the sensor measures, e.g. "acceleration". */
    public String getQuantity();

    /** The URL to give Connector.open, e.g. "sensor:acceleration". */
    public String getUrl();

    /** The channels of the sensor, e.g. one per axis. */
    public ChannelInfo[] getChannelInfos();
}
