/*
 * Reads a three-channel acceleration sensor through the Java ME sensor API and turns its samples
 * into tilt, orientation and gesture events for a BaseMidlet. startTuned stores the tuning,
 * derives thresholds from the range, picks the sensor and registers a listener instance. Each data
 * batch then flows through dataReceived, applyDeadZone and updateSamples. At most once per
 * interval, computeGestures runs and listener.onEvent receives the orientation, flags and
 * magnitude. All state is static, so every listener instance shares one set of values, and the
 * public accel, jerk, tilt and flag fields hold the last emitted sample.
 */
import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class AccelerometerReader implements DataListener {
    private static BaseMidlet listener;
    /**
     * range is the output scale, so a full-scale raw value of 1000 maps to about range. deadZone
     * is in raw units of the clamped -1000..1000 scale. intervalMillis is the minimum gap between
     * emitted samples.
     */
    private static int range, deadZone, intervalMillis;

    public static int accelX, accelY, accelZ, jerkX, jerkY, jerkZ;

    private static String sensorUrl;
    private static SensorConnection connection;
    private static String[] channelNames;

    /**
     * When set, the next reading seeds the previous values and the timestamp, so the first emitted
     * jerk is measured against a real sample rather than zero.
     */
    private static boolean firstSample;
    private static long lastSampleTime;
    private static int prevRawX, prevRawY, prevRawZ;
    private static int rawX, rawY, rawZ;
    private static int rawDeltaX, rawDeltaY, rawDeltaZ;

    public static int magnitude, tiltX, tiltY, orientation, gestureFlags;

    /**
     * Gesture thresholds in output units, derived from range by startTuned.
     */
    private static int xThreshold, yNearThreshold, yFarThreshold;
    private static int jerkThreshold, jerkSmallThreshold;
    /**
     * Jerk of the previous emitted sample, kept only for X and Y, so consecutive jerks can be
     * compared.
     */
    private static int prevJerkX, prevJerkY;

    private AccelerometerReader() {}

    public static final void start(BaseMidlet midlet) {
        // Defaults are one sample per callback, range 100, a dead zone of 50 raw units and at most
        // one event every 250 ms.
        startTuned(midlet, 1, 100, 50, 250);
    }

    /**
     * Any failure is swallowed, including a null midlet or no matching sensor, and connection then
     * keeps whatever value it had before this call.
     */
    public static final void startTuned(BaseMidlet midlet, int bufferSize, int range, int deadZoneMag, int intervalMillis) {
        try {
            if (midlet == null) throw new NullPointerException();

            listener = midlet;
            AccelerometerReader.range = range;
            deadZone = deadZoneMag;
            AccelerometerReader.intervalMillis = intervalMillis;

            // Integer percentages of range: with range 100 these give 25, 5, 60, 20 and 10.
            xThreshold = (range * 25) / 100;
            yNearThreshold = (range * 5) / 100;
            yFarThreshold = (range * 60) / 100;
            jerkThreshold = (range * 20) / 100;
            jerkSmallThreshold = (range * 10) / 100;

            // Must run before Connector.open, since it sets sensorUrl and also channelNames, which
            // dataReceived needs.
            findAccelerometer();
            connection = (SensorConnection) Connector.open(sensorUrl);
            connection.setDataListener(new AccelerometerReader(), bufferSize);
            firstSample = true;
        } catch (Exception e) {}
    }

    public static boolean isRunning() {
        return connection != null;
    }

    /**
     * Removes the listener and then closes the connection. When nothing is running, the null
     * connection throws, the exception is printed and no field is cleared.
     */
    public static final void stop() {
        try {
            connection.removeDataListener();
            connection.close();
            listener = null;
            sensorUrl = null;
            connection = null;
            channelNames = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first sensor that reports the quantity "acceleration" in any letter case and has
     * exactly three channels. Their names are stored in the sensor's channel order and later
     * treated as X, Y and Z. sensorUrl is overwritten by every acceleration sensor seen, so a
     * later match replaces an earlier one that had another channel count. Throws when no sensor
     * qualifies.
     */
    private static void findAccelerometer() throws Exception {
        SensorInfo[] sensors = SensorManager.findSensors(null, null);
        for (int i = 0; i < sensors.length; i++) {
            SensorInfo sensor = sensors[i];
            if (sensor.getQuantity().toLowerCase().equals("acceleration")) {
                sensorUrl = sensor.getUrl();
                ChannelInfo[] channels = sensor.getChannelInfos();
                if (channels.length == 3) {
                    channelNames = new String[3];
                    for (int j = 0; j < 3; j++) {
                        channelNames[j] = channels[j].getName();
                    }
                    return;
                }
            }
        }
        throw new Exception();
    }

    /**
     * Each Data element is matched to an axis by channel name and only its first value is used.
     * Double values are truncated toward zero, and other data types leave that axis at its
     * previous raw value. Axes missing from the batch also keep their previous value.
     */
    public final void dataReceived(SensorConnection connection, Data[] datas, boolean isDataLost) {
        if (isDataLost) return;

        for (int i = 0; i < datas.length; i++) {
            if (datas[i].getChannelInfo().getName().equals(channelNames[0])) {
                switch (datas[i].getChannelInfo().getDataType()) {
                    case ChannelInfo.TYPE_INT:
                        rawX = datas[i].getIntValues()[0];
                        break;
                    case ChannelInfo.TYPE_DOUBLE:
                        rawX = (int) datas[i].getDoubleValues()[0];
                        break;
                }
            } else if (datas[i].getChannelInfo().getName().equals(channelNames[1])) {
                switch (datas[i].getChannelInfo().getDataType()) {
                    case ChannelInfo.TYPE_INT:
                        rawY = datas[i].getIntValues()[0];
                        break;
                    case ChannelInfo.TYPE_DOUBLE:
                        rawY = (int) datas[i].getDoubleValues()[0];
                        break;
                }
            } else if (datas[i].getChannelInfo().getName().equals(channelNames[2])) {
                switch (datas[i].getChannelInfo().getDataType()) {
                    case ChannelInfo.TYPE_INT:
                        rawZ = datas[i].getIntValues()[0];
                        break;
                    case ChannelInfo.TYPE_DOUBLE:
                        rawZ = (int) datas[i].getDoubleValues()[0];
                        break;
                }
            }
        }

        // Filtering must come first, because updateSamples reads the filtered raw values.
        applyDeadZone();
        updateSamples();
    }

    // Clamps each axis to [-1000, 1000] and subtracts the dead zone, keeping the sign.
    private static final void applyDeadZone() {
        // Example with deadZone 50: raw -1320 is clamped to -1000 and becomes -(1000 - 50) = -950,
        // while raw 30 becomes 0. rawX / absX is +1 or -1, and it is not evaluated when absX is 0,
        // because the difference is then not positive for a non-negative dead zone.
        int absX, absY, absZ, filteredX, filteredY, filteredZ;

        rawX = rawX < 0 ? Math.max(-1000, rawX) : Math.min(1000, rawX);
        rawY = rawY < 0 ? Math.max(-1000, rawY) : Math.min(1000, rawY);
        rawZ = rawZ < 0 ? Math.max(-1000, rawZ) : Math.min(1000, rawZ);

        absX = Math.abs(rawX);
        absY = Math.abs(rawY);
        absZ = Math.abs(rawZ);

        rawX = (filteredX = absX - deadZone) <= 0 ? 0 : filteredX * (rawX / absX);
        rawY = (filteredY = absY - deadZone) <= 0 ? 0 : filteredY * (rawY / absY);
        rawZ = (filteredZ = absZ - deadZone) <= 0 ? 0 : filteredZ * (rawZ / absZ);
    }

    /**
     * Rate-limits output. Readings between emissions only overwrite the raw values, and deltas are
     * taken between emitted samples, so jerk is the change over at least intervalMillis. The
     * seeding sample normally emits nothing, because its elapsed time is 0.
     */
    private static final void updateSamples() {
        long now = System.currentTimeMillis();

        if (firstSample) {
            lastSampleTime = now;
            prevRawX = rawX;
            prevRawY = rawY;
            prevRawZ = rawZ;
            firstSample = false;
        }

        if (now - lastSampleTime >= intervalMillis) {
            lastSampleTime = now;
            rawDeltaX = rawX - prevRawX;
            prevRawX = rawX;
            rawDeltaY = rawY - prevRawY;
            prevRawY = rawY;
            rawDeltaZ = rawZ - prevRawZ;
            prevRawZ = rawZ;

            // With range 100 the scale is 10, so raw 950 gives accelX 95. range must lie between 1
            // and 1000 for the scale to be non-zero.
            int scale = 1000 / range;
            accelX = rawX / scale;
            accelY = rawY / scale;
            accelZ = rawZ / scale;
            jerkX = rawDeltaX / scale;
            jerkY = rawDeltaY / scale;
            jerkZ = rawDeltaZ / scale;

            computeGestures();
            listener.onEvent(orientation, gestureFlags, magnitude);
        }
    }

    /**
     * Only the X and Y outputs feed magnitude and tilt. Z is checked only for flags 256 and 512.
     */
    private static final void computeGestures() {
        int absTiltX, absTiltY;

        magnitude = (int) Math.sqrt(accelX * accelX + accelY * accelY);
        if (magnitude != 0) {
            // Tilt is the XY direction scaled to range: accelX 30 and accelY 40 give magnitude 50,
            // tiltX 60 and tiltY 80.
            tiltX = accelX * range / magnitude;
            tiltY = accelY * range / magnitude;
        } else {
            tiltY = 0;
            tiltX = 0;
        }

        absTiltX = Math.abs(tiltX);
        absTiltY = Math.abs(tiltY);

        // At magnitude 20 or less, orientation keeps its last value. Otherwise the dominant tilt
        // axis decides: 2 or 3 for positive or negative X, 0 or 1 for positive or negative Y, with
        // ties going to Y.
        if (magnitude > 20) {
            if (absTiltX > absTiltY) {
                orientation = tiltX >= 0 ? 2 : 3;
            } else {
                orientation = tiltY >= 0 ? 0 : 1;
            }
        }

        // Low 12 bits: tilt enter/leave flags derived from the previous flag state
        int prevFlags = gestureFlags;
        // Each axis has a level bit plus a one-update leave bit. Bit 1 stays set while accelX
        // exceeds xThreshold, unless the opposite bit 2 was set on the previous update. On the
        // first update below the threshold, bit 16 is set once, because prevFlags lacks bit 1 on
        // the update after that.
        gestureFlags = 0;

        if (accelX > xThreshold) {
            gestureFlags |= (prevFlags & 2) == 0 ? 1 : 0;
        } else {
            gestureFlags |= (prevFlags & 1) != 0 ? 16 : 0;
        }

        if (accelX < -xThreshold) {
            gestureFlags |= (prevFlags & 1) == 0 ? 2 : 0;
        } else {
            gestureFlags |= (prevFlags & 2) != 0 ? 32 : 0;
        }

        // The Y thresholds differ: with range 100, bit 8 needs accelY above 60, but bit 4 only
        // needs it below -5. Bits 128 and 64 are their leave events.
        if (accelY > yFarThreshold) {
            gestureFlags |= (prevFlags & 4) == 0 ? 8 : 0;
        } else {
            gestureFlags |= (prevFlags & 8) != 0 ? 128 : 0;
        }

        if (accelY < -yNearThreshold) {
            gestureFlags |= (prevFlags & 8) == 0 ? 4 : 0;
        } else {
            gestureFlags |= (prevFlags & 4) != 0 ? 64 : 0;
        }

        // Bits 256 and 512 need this update's X tilt bit together with negative Z, with 1024 and
        // 2048 as their leave events. Each is blocked while the other was set on the previous
        // update.
        if ((gestureFlags & 1) != 0 && accelZ < 0) {
            gestureFlags |= (prevFlags & 512) == 0 ? 256 : 0;
        } else {
            gestureFlags |= (prevFlags & 256) != 0 ? 1024 : 0;
        }

        if ((gestureFlags & 2) != 0 && accelZ < 0) {
            gestureFlags |= (prevFlags & 256) == 0 ? 512 : 0;
        } else {
            gestureFlags |= (prevFlags & 512) != 0 ? 2048 : 0;
        }

        gestureFlags &= 4095;
        // Upper bits: shake detection from jerk reversals between consecutive samples
        boolean xDirReversalLeft = prevJerkX < -jerkThreshold && jerkX > jerkSmallThreshold && jerkX < -prevJerkX;
        // Each test pairs the previous and current jerk. One must pass jerkThreshold, and the
        // other must have the opposite sign, pass jerkSmallThreshold and be smaller in magnitude.
        // With range 100, previous -30 then 15, or previous 15 then -30, sets 8192. Previous 30
        // then -15 sets 4096.
        boolean xDirReversalRight = jerkX < -jerkThreshold && prevJerkX > jerkSmallThreshold && prevJerkX < -jerkX;
        boolean xAxisSwingRight = prevJerkX > jerkThreshold && jerkX < -jerkSmallThreshold && jerkX > -prevJerkX;
        boolean xAxisSwingLeft = jerkX > jerkThreshold && prevJerkX < -jerkSmallThreshold && prevJerkX > -jerkX;

        boolean yDirReversalUp = prevJerkY < -jerkThreshold && jerkY > jerkSmallThreshold && jerkY < -prevJerkY;
        boolean yDirReversalDown = jerkY < -jerkThreshold && prevJerkY > jerkSmallThreshold && prevJerkY < -jerkY;
        boolean yAxisSwingUp = prevJerkY > jerkThreshold && jerkY < -jerkSmallThreshold && jerkY > -prevJerkY;
        boolean yAxisSwingDown = jerkY > jerkThreshold && prevJerkY < -jerkSmallThreshold && prevJerkY > -jerkY;

        // The shake bits are rebuilt from jerk alone, never from prevFlags, so each lasts only one
        // update.
        if (xDirReversalLeft || xDirReversalRight) {
            gestureFlags |= 8192;
        }
        if (xAxisSwingRight || xAxisSwingLeft) {
            gestureFlags |= 4096;
        }
        if (yDirReversalUp || yDirReversalDown) {
            gestureFlags |= 32768;
        }
        if (yAxisSwingUp || yAxisSwingDown) {
            gestureFlags |= 16384;
        }

        // Saved after the tests, so the next emitted sample is compared against this one.
        prevJerkX = jerkX;
        prevJerkY = jerkY;
    }
}
