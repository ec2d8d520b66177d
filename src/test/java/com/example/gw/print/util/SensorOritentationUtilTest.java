/*
 * Checks, under Robolectric with a shadow orientation sensor, that the util passes an angle to its
 * listener only when it has moved far enough from the last one reported, and that it passes
 * nothing once stopped.
 */
package com.example.gw.print.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorOritentationUtilTest {

    @Test
    public void reportsOnlyTurnsOfMoreThanOneDegree() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager shadow = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The sensor is added to the shadow manager before init and start, so the util has an
        // orientation sensor to register with.
        shadow.addSensor(sensor);

        List<Float> seen = new ArrayList<>();
        SensorOritentationUtil util = new SensorOritentationUtil();
        util.setOnOrientionListener(seen::add);
        util.init(context);
        util.start();
        // The first value of each event is the angle. 90.5 is half a degree from 90 and the second
        // 92 does not change at all, so only 90 and 92 should reach the listener.
        for (float x : new float[]{90f, 90.5f, 92f, 92f}) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{x, 0, 0}).build());
        }
        util.stop();
        // This event is sent after stop, so 180 must not appear in seen.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{180f, 0, 0}).build());

        assertEquals(List.of(90f, 92f), seen);
    }
}
