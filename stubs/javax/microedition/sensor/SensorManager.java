/*
 * Stand-in for the JSR-256 Mobile Sensor API class
 * javax.microedition.sensor.SensorManager, for running under MicroEmulator,
 * which has no sensor API. Only the members AccelerometerReader uses.
 *
 * The emulated device has one sensor, an accelerometer (see
 * org.microemu.cldc.sensor.Accelerometer), and only while the system property
 * "microedition.sensor.version" is set; without it there are no sensors, as
 * on a phone without JSR-256.
 */
package javax.microedition.sensor;

import org.microemu.cldc.sensor.Accelerometer;

public final class SensorManager {
    private SensorManager() {
    }

    /**
     * Returns the sensors that measure the quantity (null: any quantity) in
     * the context type (null: any; the accelerometer's is "device").
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (System.getProperty("microedition.sensor.version") == null) {
            return new SensorInfo[0];
        }
        if (quantity != null && !quantity.equals(Accelerometer.QUANTITY)) {
            return new SensorInfo[0];
        }
        if (contextType != null && !contextType.equals(Accelerometer.CONTEXT_TYPE)) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] { Accelerometer.INFO };
    }
}
