/*
 * Stand-in for the JSR-256 Mobile Sensor API interface
 * javax.microedition.sensor.SensorConnection, for running under MicroEmulator,
 * which has no sensor API. Only the members AccelerometerReader uses.
 * Connector.open("sensor:...") returns org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public interface SensorConnection extends javax.microedition.io.Connection {
    /**
     * Starts delivering samples to the listener, bufferSize samples per
     * channel per call of DataListener.dataReceived.
     */
    public void setDataListener(DataListener listener, int bufferSize);

    /** Stops delivering samples. */
    public void removeDataListener();
}
