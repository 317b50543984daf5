/*
 * Stand-in for the JSR-256 Mobile Sensor API interface
 * javax.microedition.sensor.DataListener, for running under MicroEmulator,
 * which has no sensor API. Only the members AccelerometerReader uses.
 */
package javax.microedition.sensor;

public interface DataListener {
    /**
     * Called with one Data per channel of the sensor each time a buffer of
     * samples is full.
     */
    public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
