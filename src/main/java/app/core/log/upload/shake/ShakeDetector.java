/*
 * Turns each accelerometer reading into a force in multiples of gravity and keeps the time of the
 * last reported shake to enforce the gap; readings arrive only while the detector is registered.
 */
package app.core.log.upload.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells its listener when the device is shaken: the accelerometer reads more than SHAKE_G times
 * gravity, at most once per SHAKE_GAP_MS. Listens only between start and stop.
 */
public class ShakeDetector implements SensorEventListener {
    private static final float SHAKE_G = 2.5f;
    private static final long SHAKE_GAP_MS = 1000;

    public interface ShakeListener {
        void onShake();
    }

    private final SensorManager sensorManager;
    private ShakeListener listener;
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        // With no sensor service or no accelerometer, start registers nothing and the detector
        // stays silent without error.
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity makes a device at rest read about 1; a 30 m/s² jolt on one
        // axis gives about 3.06, over the 2.5 threshold.
        float gx = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gy = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gz = event.values[2] / SensorManager.GRAVITY_EARTH;
        double g = Math.sqrt(gx * gx + gy * gy + gz * gz);
        long now = SystemClock.elapsedRealtime();
        // The gap check is strict, so readings exactly 1000 ms apart do not both fire, and
        // lastShake advances even when no listener is set.
        if (g > SHAKE_G && now - lastShake > SHAKE_GAP_MS) {
            lastShake = now;
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
