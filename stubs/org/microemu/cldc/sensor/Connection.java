/*
 * Part of the stand-in for the JSR-256 Mobile Sensor API, for running under
 * MicroEmulator, which has no sensor API: the SensorConnection that
 * Connector.open("sensor:acceleration") returns. MicroEmulator's
 * ConnectorImpl opens "x:..." URLs by instantiating the class
 * org.microemu.cldc.x.Connection from its own class path and calling
 * ClosedConnection.open(url) on it.
 *
 * After setDataListener, a daemon thread takes a sample of the accelerometer
 * (see Accelerometer) about every 100 ms and, once bufferSize samples are
 * taken, hands the listener one Data per channel. It stops on
 * removeDataListener() or close().
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection {
    /** Milliseconds between two samples. */
    public static final int SAMPLE_PERIOD = 100;

    private boolean closed;
    private DataListener listener;
    private int bufferSize;
    private Thread worker;

    /** Called by MicroEmulator's ConnectorImpl through Class.newInstance(). */
    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        String sensor = name;
        int params = sensor.indexOf(';');
        if (params >= 0) {
            sensor = sensor.substring(0, params);
        }
        if (!sensor.equals(Accelerometer.URL)) {
            throw new ConnectionNotFoundException("no such sensor: " + name);
        }
        return new Connection();
    }

    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
        if (listener == null) {
            throw new NullPointerException();
        }
        if (bufferSize < 1) {
            throw new IllegalArgumentException("bufferSize < 1");
        }
        this.listener = listener;
        this.bufferSize = bufferSize;
        if (worker == null) {
            worker = new Thread(new Runnable() {
                public void run() {
                    deliver();
                }
            }, "sensor:acceleration");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public synchronized void removeDataListener() {
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
        stopWorker();
    }

    public synchronized void close() throws IOException {
        closed = true;
        stopWorker();
    }

    private void stopWorker() {
        listener = null;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /** Body of the worker thread; returns once it is no longer the worker. */
    private void deliver() {
        Thread self = Thread.currentThread();
        int[][] buffer = null;
        int count = 0;
        while (true) {
            try {
                Thread.sleep(SAMPLE_PERIOD);
            } catch (InterruptedException e) {
                // woken by stopWorker(); the check below ends the thread
            }
            DataListener target;
            int size;
            synchronized (this) {
                if (worker != self) {
                    return;
                }
                target = listener;
                size = bufferSize;
            }
            if (buffer == null || buffer[0].length != size) {
                buffer = new int[3][size];
                count = 0;
            }
            int[] sample = Accelerometer.sample();
            for (int axis = 0; axis < 3; axis++) {
                buffer[axis][count] = sample[axis];
            }
            count++;
            if (count == size) {
                Data[] data = new Data[3];
                for (int axis = 0; axis < 3; axis++) {
                    data[axis] = new Accelerometer.AxisData(Accelerometer.INFO.channel(axis), buffer[axis]);
                }
                buffer = null;
                count = 0;
                try {
                    target.dataReceived(this, data, false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
