package com.jd.lib.matrixar.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jd.lib.matrixar.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners whether the phone is held still, from the accelerometer.
 * <p>
 * Rule: for every event the change is |dx| + |dy| + |dz| against the previous event (m/s^2).
 * A change above MOVE_THRESHOLD (1.0) means moving; STILL_EVENTS (3) changes in a row at or below
 * it mean still. Each listener hears onMoving once per change of state, and onStill with every
 * event while the phone stays still, so a cleared stillness flag comes back. The first event after
 * start() only sets the reference; start() and stop() forget the state.
 */
public final class ScanEvents {

    /** Listener of the still / moving changes, called on the main thread. */
    public interface ScanStateListener {
        void onStill();

        void onMoving();
    }

    private static final float MOVE_THRESHOLD = 1.0f;
    private static final int STILL_EVENTS = 3;

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_STILL = 1;
    private static final int STATE_MOVING = 2;

    private final SensorManager sensorManager;
    private final List<ScanStateListener> listeners = new CopyOnWriteArrayList<ScanStateListener>();
    private float[] last;
    private int calmCount;
    private int state = STATE_UNKNOWN;
    private boolean started;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleValues(event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public ScanEvents(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void register(ScanStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(ScanStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts listening to the accelerometer. Every call (also while started) forgets the state, so
     * listeners hear the next still or moving period again.
     */
    public void start() {
        resetState();
        if (started) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        started = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        if (!started) {
            Logger.error("ScanEvents::start()no accelerometer");
        }
    }

    public void stop() {
        sensorManager.unregisterListener(sensorListener);
        started = false;
        resetState();
    }

    private void resetState() {
        last = null;
        calmCount = 0;
        state = STATE_UNKNOWN;
    }

    private void handleValues(float[] v) {
        float[] prev = last;
        last = new float[]{v[0], v[1], v[2]};
        if (prev == null) {
            return;
        }
        float change = Math.abs(v[0] - prev[0]) + Math.abs(v[1] - prev[1]) + Math.abs(v[2] - prev[2]);
        if (change > MOVE_THRESHOLD) {
            calmCount = 0;
            if (state != STATE_MOVING) {
                state = STATE_MOVING;
                for (ScanStateListener l : listeners) {
                    l.onMoving();
                }
            }
        } else if (++calmCount >= STILL_EVENTS) {
            state = STATE_STILL;
            for (ScanStateListener l : listeners) {
                l.onStill();
            }
        }
    }
}
