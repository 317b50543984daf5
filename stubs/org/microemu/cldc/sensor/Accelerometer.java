/*
 * Part of the stand-in for the JSR-256 Mobile Sensor API, for running under
 * MicroEmulator, which has no sensor API: the SensorInfo of the emulated
 * accelerometer that javax.microedition.sensor.SensorManager.findSensors
 * returns.
 *
 * The sensor has the quantity "acceleration", the URL "sensor:acceleration"
 * and three int channels "axis_x", "axis_y", "axis_z" in milli-g. Their
 * values come from the system property "sensor.acceleration" ("x,y,z", e.g.
 * "0,0,1000"), read anew for every sample, so it can be changed with
 * System.setProperty while the MIDlet runs. Unset or unreadable, it counts as
 * "0,0,1000" (device lying flat, face up).
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.SensorInfo;

public final class Accelerometer implements SensorInfo {
    public static final String QUANTITY = "acceleration";
    public static final String CONTEXT_TYPE = "device";
    public static final String URL = "sensor:acceleration";
    public static final String VALUE_PROPERTY = "sensor.acceleration";

    public static final Accelerometer INFO = new Accelerometer();

    private static final int[] DEFAULT_VALUES = { 0, 0, 1000 };

    private final ChannelInfo[] channels = {
        new AxisChannel("axis_x"),
        new AxisChannel("axis_y"),
        new AxisChannel("axis_z")
    };

    private Accelerometer() {
    }

    public String getQuantity() {
        return QUANTITY;
    }

    public String getUrl() {
        return URL;
    }

    public ChannelInfo[] getChannelInfos() {
        ChannelInfo[] copy = new ChannelInfo[channels.length];
        System.arraycopy(channels, 0, copy, 0, channels.length);
        return copy;
    }

    ChannelInfo channel(int i) {
        return channels[i];
    }

    /** Reads the three axis values from the system property, now. */
    static int[] sample() {
        String value = System.getProperty(VALUE_PROPERTY);
        int[] axes = new int[3];
        if (value == null) {
            return copyDefault();
        }
        int start = 0;
        for (int i = 0; i < 3; i++) {
            int end = value.indexOf(',', start);
            if (i < 2 && end < 0) {
                return copyDefault();
            }
            if (i == 2) {
                if (end >= 0) {
                    return copyDefault();
                }
                end = value.length();
            }
            try {
                axes[i] = Integer.parseInt(value.substring(start, end).trim());
            } catch (NumberFormatException e) {
                return copyDefault();
            }
            start = end + 1;
        }
        return axes;
    }

    private static int[] copyDefault() {
        return new int[] { DEFAULT_VALUES[0], DEFAULT_VALUES[1], DEFAULT_VALUES[2] };
    }

    /** One int channel of the accelerometer. */
    static final class AxisChannel implements ChannelInfo {
        private final String name;

        AxisChannel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getDataType() {
            return TYPE_INT;
        }
    }

    /** Buffered int values of one channel. */
    static final class AxisData implements javax.microedition.sensor.Data {
        private final ChannelInfo channel;
        private final int[] values;

        AxisData(ChannelInfo channel, int[] values) {
            this.channel = channel;
            this.values = values;
        }

        public ChannelInfo getChannelInfo() {
            return channel;
        }

        public int[] getIntValues() {
            return values;
        }

        public double[] getDoubleValues() {
            throw new IllegalStateException("int channel");
        }
    }
}
