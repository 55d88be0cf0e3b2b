/*
 * Turns accelerometer readings into device-shake actions on a root view. Each axis is converted to
 * multiples of standard gravity, and a combined magnitude above 1.5 g runs the shake actions.
 */
package com.obsavio.android.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

public class ShakeListener implements SensorEventListener {

    /**
     * Earliest time the next reading is checked; it is static, so every listener shares one
     * 3-second quiet window.
     */
    private static long lastShakeTime = 0;
    private final RootView rootContainer;

    public ShakeListener(RootView rootContainer) {
        this.rootContainer = rootContainer;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (System.currentTimeMillis() < lastShakeTime) {
            return;  // Do not check for shake too often
        }

        float[] accVals = event.values;

        double gx = accVals[0] / SensorManager.GRAVITY_EARTH;
        double gy = accVals[1] / SensorManager.GRAVITY_EARTH;
        double gz = accVals[2] / SensorManager.GRAVITY_EARTH;

        // For example, a phone at rest reads about 9.81 on one axis, which gives 1.0 g and no
        // shake.
        double gForce = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (gForce > 1.5d) {
            Logger2.debug("ShakeListener", "Shake listener activated.");
            lastShakeTime = System.currentTimeMillis() + 3000;
            rootContainer.getActionManager().onDeviceShake(rootContainer);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
