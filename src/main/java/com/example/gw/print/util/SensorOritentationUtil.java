/*
 * Watches the device's orientation sensor and reports its first value, the azimuth in degrees, to
 * a single listener when it moves more than one degree from the previous reading. init must run
 * before start and stop, since both do nothing while the sensor manager is null. start registers
 * the public listener field at UI rate, and stop unregisters it.
 */
package com.example.gw.print.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorOritentationUtil {

    private OnOrientationListener onOrientionListener;
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Previous first value, updated on every orientation event whether or not that event was
     * reported.
     */
    private float lastX = 0;


    public void setOnOrientionListener(OnOrientationListener onOrientionListener) {
        this.onOrientionListener = onOrientionListener;
    }

    public void init(Context context) {
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
    }

    public void start() {
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener, sensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }


    /**
     * 方向传感器监听
     */
    public SensorEventListener sensorEventListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // 方向传感器获得变化数据
                float x = event.values[SensorManager.DATA_X];
                // The step is measured from the previous event rather than from the last reported
                // value. A slow turn of 0.8 degrees per event, from 10 to 10.8 to 11.6, therefore
                // never reaches the listener.
                if (Math.abs(x - lastX) > 1.0) {
                    if (onOrientionListener != null) {

                        onOrientionListener
                                .onOrientationChanged(x);
                    }
                }
                lastX = x;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public interface OnOrientationListener {

        void onOrientationChanged(float x);
    }
}
