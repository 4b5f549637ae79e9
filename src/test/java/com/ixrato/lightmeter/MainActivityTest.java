package com.ixrato.lightmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Drives the meter as a person does: MainActivity with HomeFragment, a light sensor added through
 * ShadowSensorManager, clicks on the app's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private ActivityController<MainActivity> controller;

    @Before
    public void addLightSensor() {
        shadowOf(sensorManager).addSensor(light);
    }

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void read(float lux) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{lux}).setTimestamp(1).build());
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Average, minimum and maximum as shown. */
    private String statistics() {
        return text(R.id.luxLightAveView) + " " + text(R.id.luxLightMinView) + " " + text(R.id.luxLightMaxView);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void startsOnTheMeterScreenInLux() {
        start();
        assertEquals("lux", text(R.id.lightUnitView));
        assertEquals("0", text(R.id.luxLightView));
        read(123.7f);
        assertEquals("123", text(R.id.luxLightView));
    }

    @Test
    public void statisticsSurviveRecreationAndConvertAfterIt() {
        start();
        read(100.4f);
        read(103.9f);
        read(98.2f);
        controller.recreate();
        assertEquals("100.3 98 103", statistics());

        click(R.id.unitView);
        assertEquals("9.3 9.1 9.6", statistics());
        // The running sum and the sample count survive too.
        read(107.639f);
        assertEquals("9.5 9.1 10.0", statistics());
    }
}
