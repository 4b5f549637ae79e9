/*
 * Runs MainActivity under Robolectric with a shadow light sensor and checks, through the app's
 * views, the reading display, statistics, unit switching, calibration, reset, sharing and the
 * theme setting. Each test builds the activity with start(), pushes lux values through read(),
 * clicks views with click() and reads the TextViews back. Persistence is checked two ways:
 * controller.recreate() keeps saved instance state, while a full destroy followed by a new start()
 * leaves only SharedPreferences.
 */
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
        // Added before any test builds the activity, so the sensor already exists when the meter
        // starts.
        shadowOf(sensorManager).addSensor(light);
    }

    @After
    public void resetNightMode() {
        // The default night mode is static in AppCompatDelegate, so a theme set by one test would
        // otherwise carry into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void start() {
        // Each call replaces controller, so later view lookups go to the newest activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void read(float lux) {
        // Delivers one event with a single lux value to the listeners registered for the light
        // sensor; the assertions check only the value, so the timestamp is fixed.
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
        // Idles the main looper for half a second so that work the click posts, delayed or not,
        // runs before the next assertion.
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
    public void luxReadingsTruncateAndUpdateTheStatistics() {
        start();
        read(100.4f);
        // One reading seeds all three values: 100.4 truncates to 100 for average, minimum and
        // maximum.
        assertEquals("100.0 100 100", statistics());
        read(103.9f);
        read(98.2f);
        assertEquals("98", text(R.id.luxLightView));
        // The expected values fit statistics kept from truncated lux: (100 + 103 + 98) / 3 =
        // 100.33 shows as 100.3, with minimum 98 and maximum 103.
        assertEquals("100.3 98 103", statistics());
    }

    @Test
    public void unitIconSwitchesToFootCandlesAndBackAndIsSaved() {
        start();
        read(215.278f);
        click(R.id.unitView);
        assertEquals("fc", text(R.id.lightUnitView));
        // 215.278 lux / 10.7639 = 20.0 foot-candles, shown with one decimal.
        assertEquals("20.0", text(R.id.luxLightView));
        assertEquals("20.0 20.0 20.0", statistics());
        assertFalse(preferences().getBoolean(Constants.SYSTEM_UNIT_IS_LUX, true));

        // A full destroy and a new activity keep only what was written to SharedPreferences, so fc
        // here shows the unit was saved.
        controller.pause().stop().destroy();
        start();
        assertEquals("fc", text(R.id.lightUnitView));
        assertEquals("0.0", text(R.id.luxLightView));
        // Foot-candles are not truncated; a lower reading moves the minimum.
        read(150.5f);
        read(107.639f);
        assertEquals("10.0", text(R.id.luxLightView));
        // 150.5 lux is about 13.98 fc and 107.639 lux is 10.0 fc, giving an average of 11.99 shown
        // as 12.0, a minimum of 10.0 and a maximum of 14.0.
        assertEquals("12.0 10.0 14.0", statistics());

        // Back in lux, minimum and maximum are truncated, the average keeps its fraction.
        click(R.id.unitView);
        assertEquals("lux", text(R.id.lightUnitView));
        // (150.5 + 107.639) / 2 = 129.07 shows as 129.1.
        assertEquals("129.1 107 150", statistics());
        assertTrue(preferences().getBoolean(Constants.SYSTEM_UNIT_IS_LUX, false));
    }

    @Test
    public void calibrationScalesReadingsClearsStatisticsAndIsSaved() {
        start();
        read(100f);
        click(R.id.calibrateView);
        SeekBar seekBar = (SeekBar) view(R.id.calibrateSeekBar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals("x1.0", text(R.id.multiplierView));

        // Progress 75 gives the multiplier x1.5, and the change clears the statistics.
        seekBar.setProgress(75);
        assertEquals("x1.5", text(R.id.multiplierView));
        assertEquals("0 0 0", statistics());
        click(R.id.calibrateView);
        assertEquals(View.GONE, seekBar.getVisibility());
        assertEquals(View.GONE, view(R.id.multiplierView).getVisibility());

        // The cleared statistics survive recreation too.
        controller.recreate();
        assertEquals("0.0 0 0", statistics());
        read(100f);
        // The multiplier 1.5 is kept across recreation, so 100 lux reads as 150 and seeds all
        // three statistics.
        assertEquals("150", text(R.id.luxLightView));
        assertEquals("150.0 150 150", statistics());

        // After a full restart the reading is still scaled, so the multiplier came from
        // SharedPreferences.
        controller.pause().stop().destroy();
        start();
        read(100f);
        assertEquals("150", text(R.id.luxLightView));
    }

    @Test
    public void resetClearsStatisticsAndTheNextReadingSeedsThem() {
        start();
        read(100f);
        read(200f);
        click(R.id.resetView);
        assertEquals("0.0 0 0", statistics());
        controller.recreate();
        // Reset cleared both earlier readings, so after recreation the first new reading, 50,
        // becomes the average, minimum and maximum.
        read(50f);
        assertEquals("50.0 50 50", statistics());
    }

    @Test
    public void shareSendsTheFourLinesInTheUnitShownWhenAnAppTakesText() throws Exception {
        start();
        read(123.7f);
        click(R.id.shareView);
        // No activity handles a plain-text ACTION_SEND yet, so the share click starts nothing.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        ComponentName receiver = new ComponentName("com.example.receiver", "com.example.receiver.Receive");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // With this filter the package manager resolves the share intent, so the next click starts
        // a chooser.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(receiver, filter);

        click(R.id.shareView);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Current: 123 lux\nAverage: 123.0 lux\nMaximum: 123 lux\nMinimum: 123 lux",
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.unitView);
        click(R.id.shareView);
        share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The current value converts from the raw 123.7 lux (123.7 / 10.7639 ≈ 11.49, shown as
        // 11.5), while the statistics convert from 123 (123 / 10.7639 ≈ 11.43, shown as 11.4).
        assertEquals("Current: 11.5 fc\nAverage: 11.4 fc\nMaximum: 11.4 fc\nMinimum: 11.4 fc",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsSavesAndAppliesTheThemeDisplay() {
        start();
        click(R.id.settingsView);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the intent MainActivity started; clicking the dark button fires the group's
        // listener, which saves and applies MODE_NIGHT_YES.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.themeDark).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, preferences().getInt(Constants.THEME_DISPLAY, -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Resetting the static mode first means the next check passes only if MainActivity's
        // onCreate restores the mode from SharedPreferences.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A fresh SettingsActivity checks the dark button from the saved mode.
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.themeDark)).isChecked());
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
        // In fc, 100.33 / 10.7639 ≈ 9.32, 98 / 10.7639 ≈ 9.10 and 103 / 10.7639 ≈ 9.57, shown as
        // 9.3, 9.1 and 9.6.
        assertEquals("9.3 9.1 9.6", statistics());
        // The running sum and the sample count survive too, in the unit switched to.
        controller.recreate();
        read(107.639f);
        // 107.639 lux is 10.0 fc, the new maximum, and the average (3 × 9.32 + 10.0) / 4 ≈ 9.49
        // shows as 9.5.
        assertEquals("9.5 9.1 10.0", statistics());
    }
}
