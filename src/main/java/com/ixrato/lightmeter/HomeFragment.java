/*
 * Shows live light-sensor readings scaled by a user calibration multiplier, in lux or
 * foot-candles, with a running average, minimum and maximum. onCreateView restores the multiplier
 * and unit from SharedPreferences and wires the views. onActivityCreated fetches the
 * activity-scoped AppViewModel, re-emits its stored numbers and attaches observers that redraw the
 * fields and mirror values back into the ViewModel. The sensor is listened to only between
 * onResume and onPause, and each reading updates the sum, average and bounds through LiveData.
 * Reset, calibration changes and unit switches rewrite the same shared state.
 */
package com.ixrato.lightmeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class HomeFragment extends Fragment implements SensorEventListener, View.OnClickListener {

    /**
     * lightIndex is the running sum of readings in the shown unit; luxOfLight is the last scaled
     * reading; calibration is the multiplier applied to every raw value.
     */
    private double lightIndex, luxOfLight, calibration, luxOfLightAve, luxOfLightMin, luxOfLightMax;
    /**
     * isStart mirrors the ViewModel's start flag; isLuxUnit picks lux or foot-candle handling in
     * every branch below.
     */
    private boolean isStart, isLuxUnit;
    private TextView luxLight, luxLightAve, luxLightMin, luxLightMax, lightUnits, multiplierView;
    private SensorManager sensorManager;
    private Sensor light;
    private SeekBar calibrateSeekBar;
    private SharedPreferences mPreferences;
    private AppViewModel mViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mPreferences = requireActivity().getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
        sensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);

        multiplierView = rootView.findViewById(R.id.multiplierView);
        ImageView settings = rootView.findViewById(R.id.settingsView);
        ImageView unit = rootView.findViewById(R.id.unitView);
        ImageView calibrate = rootView.findViewById(R.id.calibrateView);
        ImageView share = rootView.findViewById(R.id.shareView);
        FloatingActionButton reset = rootView.findViewById(R.id.resetView);

        luxLight = rootView.findViewById(R.id.luxLightView);
        luxLightAve = rootView.findViewById(R.id.luxLightAveView);
        luxLightMin = rootView.findViewById(R.id.luxLightMinView);
        luxLightMax = rootView.findViewById(R.id.luxLightMaxView);

        calibrateSeekBar = rootView.findViewById(R.id.calibrateSeekBar);

        // The default progress of 50 gives a multiplier of (double) 50 / 100 * 2.0 = 1.0, so raw
        // readings are used unchanged.
        int seekBarProgress = mPreferences.getInt(Constants.CALIBRATION_PERCENTAGE, 50);
        isLuxUnit = mPreferences.getBoolean(Constants.SYSTEM_UNIT_IS_LUX, true);
        lightUnits = rootView.findViewById(R.id.lightUnitView);
        // Progress is restored before the listener is attached, so restoring fires no
        // onProgressChanged reset, which needs mViewModel, assigned only in onActivityCreated.
        calibrateSeekBar.setProgress(seekBarProgress);
        // Seek bar progress 0..100 maps to a multiplier of 0.0..2.0
        calibration = (double) seekBarProgress/100 * 2.0;

        // The placeholder follows each unit's style: whole numbers for lux, one decimal for
        // foot-candles.
        if (isLuxUnit) {
            lightUnits.setText(R.string.unit_lux);
            luxLight.setText("0");
        } else {
            lightUnits.setText(R.string.unit_fc);
            luxLight.setText("0.0");
        }

        calibrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The cast makes the division floating point: progress 75 gives 0.75 * 2.0 = 1.5,
                // shown as "x1.5". Integer division would give 0 for every value below 100.
                calibration = (double) progress/100 * 2.0;
                multiplierView.setText(String.format(Locale.getDefault(),"x%.1f", calibration));
                // Any progress change restarts the statistics, so the average and bounds only
                // cover readings taken with the new multiplier. fromUser is not checked, so
                // programmatic changes reset too.
                mViewModel.setStartData(true);
                mViewModel.getLuxData().clear();
                lightIndex = 0.0;
                luxOfLightMax = 0.0;
                luxOfLightMin = 0.0;
                luxOfLightAve = 0.0;
                // The ViewModel's copies are cleared too, so a rebuilt screen restores no old sum.
                mViewModel.setLightIndex(lightIndex);
                mViewModel.setAverage(luxOfLightAve);
                mViewModel.setMaximum(luxOfLightMax);
                mViewModel.setMinimum(luxOfLightMin);
                // numChecker shows the zeroed values as "0"; these fields are set directly because
                // only the plain ViewModel fields were reset above, not their LiveData.
                luxLightAve.setText(numChecker(luxOfLightAve));
                luxLightMin.setText(numChecker(luxOfLightMin));
                luxLightMax.setText(numChecker(luxOfLightMax));
                // Saving the progress lets onCreateView restore the same multiplier on the next
                // launch.
                SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                preferencesEditor.putInt(Constants.CALIBRATION_PERCENTAGE, progress);
                preferencesEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        settings.setOnClickListener(this);
        unit.setOnClickListener(this);
        reset.setOnClickListener(this);
        calibrate.setOnClickListener(this);
        share.setOnClickListener(this);

        // Looked up once here and reused by onResume each time the listener is registered.
        light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so the same instance and its statistics survive rebuilds of this
        // fragment's view.
        mViewModel = new ViewModelProvider(requireActivity()).get(AppViewModel.class);
        // Copying the plain flag into LiveData lets the start observer below set isStart once it
        // attaches.
        if (mViewModel.isStart()) {
            mViewModel.setStartData(true);
        } else {
            mViewModel.setStartData(false);
        }
        // Values are set before the observers attach; LiveData hands its latest value to an
        // observer once it becomes active, so the fields are redrawn after a rebuild.
        mViewModel.setAverageData(mViewModel.getAverage());
        mViewModel.setMaximumData(mViewModel.getMaximum());
        mViewModel.setMinimumData(mViewModel.getMinimum());
        mViewModel.setLightIndexData(mViewModel.getLightIndex());

        // Each observer copies the value into this fragment and back into the ViewModel's plain
        // field, so those fields track every LiveData update.
        mViewModel.getStartData().observe(getViewLifecycleOwner(), (start) -> {
            isStart = start;
            mViewModel.setStart(isStart);
        });

        mViewModel.getLightIndexData().observe(getViewLifecycleOwner(), (index) -> {
            lightIndex = index;
            mViewModel.setLightIndex(lightIndex);
        });

        // The average always shows one decimal, in either unit, unlike the bounds, which use
        // numChecker in lux mode.
        mViewModel.getAverageData().observe(getViewLifecycleOwner(), (ave) -> {
            luxOfLightAve = ave;
            luxLightAve.setText(String.format(Locale.getDefault(), "%.1f",ave));
            mViewModel.setAverage(ave);
        });

        mViewModel.getMaximumData().observe(getViewLifecycleOwner(), (max) -> {
            luxOfLightMax = max;
            // In lux mode the bounds are whole numbers, so numChecker prints 500.0 as "500";
            // foot-candles always get one decimal.
            if (isLuxUnit) {
                luxLightMax.setText(numChecker(luxOfLightMax));
            } else {
                luxLightMax.setText(String.format(Locale.getDefault(),"%.1f",luxOfLightMax));
            }
            mViewModel.setMaximum(max);
        });

        mViewModel.getMinimumData().observe(getViewLifecycleOwner(), (min) -> {
            luxOfLightMin = min;
            if (isLuxUnit) {
                luxLightMin.setText(numChecker(luxOfLightMin));
            } else {
                luxLightMin.setText(String.format(Locale.getDefault(),"%.1f",luxOfLightMin));
            }
            mViewModel.setMinimum(min);
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // event.values[0] is the ambient light in lux. Example: raw 333.7 with multiplier 1.5
        // gives 500.55, truncated to 500.0, shown as "500", added to the sum and list.
        if (isLuxUnit) {
            // luxOfLight keeps the unrounded reading; the shown and stored value is truncated
            luxOfLight = event.values[0] * calibration;
            double roundedLux = (int) luxOfLight;
            luxLight.setText(numChecker(roundedLux));
            mViewModel.getLuxData().add(roundedLux);
            lightIndex += roundedLux;
            mViewModel.setLightIndexData(lightIndex);
            // The reading was added just above, so the list size is at least 1 and the division
            // never divides by zero; average = sum / count, e.g. (500 + 300) / 2 = 400.
            luxOfLightAve = lightIndex/mViewModel.getLuxData().size();
            mViewModel.setAverageData(luxOfLightAve);
            // The first reading after a start or reset seeds both bounds; clearing the start flag
            // through its observer sets isStart false, so later readings are compared instead.
            if (isStart) {
                mViewModel.setStartData(false);
                luxOfLightMin = roundedLux;
                luxOfLightMax = roundedLux;
                mViewModel.setMaximumData(luxOfLightMax);
                mViewModel.setMinimumData(luxOfLightMin);
            } else {
                // The comparison uses the unrounded reading, while the stored bound is the
                // truncated value.
                if (luxOfLight < luxOfLightMin) {
                    luxOfLightMin = roundedLux;
                    mViewModel.setMinimumData(luxOfLightMin);
                }
                if (luxOfLight > luxOfLightMax) {
                    luxOfLightMax = roundedLux;
                    mViewModel.setMaximumData(luxOfLightMax);
                }
            }
        } else {
            // Foot-candle readings stay unrounded: raw 1076.39 lux at multiplier 1.0 gives 1076.39
            // / 10.7639 = 100.0 fc, shown as "100.0".
            luxOfLight = (event.values[0] * calibration) / Constants.FC_CONVERT;
            luxLight.setText(String.format(Locale.getDefault(),"%.1f", luxOfLight));
            mViewModel.getLuxData().add(luxOfLight);
            lightIndex += luxOfLight;
            mViewModel.setLightIndexData(lightIndex);
            luxOfLightAve = lightIndex/mViewModel.getLuxData().size();
            mViewModel.setAverageData(luxOfLightAve);
            if (isStart) {
                mViewModel.setStartData(false);
                luxOfLightMin = luxOfLight;
                luxOfLightMax = luxOfLight;
                mViewModel.setMaximumData(luxOfLightMax);
                mViewModel.setMinimumData(luxOfLightMin);
            } else {
                if (luxOfLight < luxOfLightMin) {
                    luxOfLightMin = luxOfLight;
                    mViewModel.setMinimumData(luxOfLightMin);
                }
                if (luxOfLight > luxOfLightMax) {
                    luxOfLightMax = luxOfLight;
                    mViewModel.setMaximumData(luxOfLightMax);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.calibrateView:
                // Toggles the calibration controls with a 300 ms fade; hiding sets GONE only in
                // the end action, so the fade-out can finish first.
                if (calibrateSeekBar.getVisibility() == View.GONE) {
                    calibrateSeekBar.setVisibility(View.VISIBLE);
                    multiplierView.setVisibility(View.VISIBLE);
                    multiplierView.setText(String.format(Locale.getDefault(), "x%.1f", calibration));
                    calibrateSeekBar.animate().alpha(1f).setDuration(300);
                    multiplierView.animate().alpha(1f).setDuration(300);
                } else {
                    calibrateSeekBar.animate().alpha(0f).withEndAction(() -> {
                        calibrateSeekBar.setVisibility(View.GONE);
                    }).setDuration(300);
                    multiplierView.animate().alpha(0f).withEndAction(() -> {
                        multiplierView.setVisibility(View.GONE);
                    }).setDuration(300);
                }
                break;
            case R.id.resetView:
                // The start observer copies this into isStart, so the next reading seeds min and
                // max, even after the screen is rebuilt.
                mViewModel.setStartData(true);
                // Unlike onProgressChanged, this goes through LiveData, so the observers both
                // redraw the average and bound fields and update the ViewModel's plain fields; the
                // current-reading field keeps its last text.
                mViewModel.getLuxData().clear();
                lightIndex = 0.0;
                luxOfLightMax = 0.0;
                luxOfLightMin = 0.0;
                luxOfLightAve = 0.0;
                mViewModel.setLightIndexData(lightIndex);
                mViewModel.setAverageData(luxOfLightAve);
                mViewModel.setMaximumData(luxOfLightMax);
                mViewModel.setMinimumData(luxOfLightMin);
                break;
            case R.id.settingsView:
                startActivity(new Intent(requireActivity(), SettingsActivity.class));
                break;
            case R.id.shareView:
                // The summary is built from the displayed texts, so shared numbers match the
                // screen's rounding and unit.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, createSummary(luxLight, luxLightAve, luxLightMax, luxLightMin));
                Intent chooser = Intent.createChooser(shareIntent, getString(R.string.title_share));
                // The chooser starts only if some app can handle plain-text ACTION_SEND.
                if (shareIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    startActivity(chooser);
                }
                break;
            case R.id.unitView:
                // Converting every stored number keeps later readings in the same unit as the sum.
                // The list entries stay in the old unit, but only their count feeds the average,
                // so it stays correct. Example: a max of 500 lux becomes 500 / 10.7639 ≈ 46.45 fc,
                // shown as "46.5".
                if (isLuxUnit) {
                    isLuxUnit = false;
                    lightIndex /= Constants.FC_CONVERT;
                    luxOfLightMax /= Constants.FC_CONVERT;
                    luxOfLightMin /= Constants.FC_CONVERT;
                    luxOfLightAve /= Constants.FC_CONVERT;
                    luxOfLight /= Constants.FC_CONVERT;
                    luxLight.setText(String.format(Locale.getDefault(),"%.1f", luxOfLight));
                    lightUnits.setText(R.string.unit_fc);
                } else {
                    isLuxUnit = true;
                    lightIndex *= Constants.FC_CONVERT;
                    luxOfLightMax *= Constants.FC_CONVERT;
                    luxOfLightMin *= Constants.FC_CONVERT;
                    luxOfLightAve *= Constants.FC_CONVERT;
                    luxOfLight *= Constants.FC_CONVERT;
                    // Back in lux, the bounds and current value are truncated to whole lux to
                    // match what lux-mode readings store; the sum and average are not.
                    luxOfLightMax = (int) luxOfLightMax;
                    luxOfLightMin = (int) luxOfLightMin;
                    luxLight.setText(numChecker((double) (int) luxOfLight));
                    lightUnits.setText(R.string.unit_lux);
                }
                // Re-pushing the values redraws the fields in the new unit and keeps the
                // ViewModel's sum in the same unit.
                mViewModel.setLightIndexData(lightIndex);
                mViewModel.setAverageData(luxOfLightAve);
                mViewModel.setMaximumData(luxOfLightMax);
                mViewModel.setMinimumData(luxOfLightMin);
                // Saving the unit lets onCreateView restore it on the next launch.
                SharedPreferences.Editor preferencesEditor = mPreferences.edit();
                preferencesEditor.putBoolean(Constants.SYSTEM_UNIT_IS_LUX, isLuxUnit);
                preferencesEditor.apply();
                break;
        }
    }

    /**
     * Builds four lines of "label value unit" for current, average, maximum and minimum, using the
     * unit selected at the time of sharing.
     */
    private String createSummary(TextView light, TextView aveLight, TextView maxLight, TextView minLight) {
        if (isLuxUnit) {
            return  getString(R.string.share_current) + " " +
                    light.getText().toString() + " " +
                    getString(R.string.unit_lux) + "\n" +
                    getString(R.string.share_average) + " " +
                    aveLight.getText().toString() + " " +
                    getString(R.string.unit_lux) + "\n" +
                    getString(R.string.share_maximum) + " " +
                    maxLight.getText().toString() + " " +
                    getString(R.string.unit_lux) + "\n" +
                    getString(R.string.share_minimum) + " " +
                    minLight.getText().toString() + " " +
                    getString(R.string.unit_lux);
        } else {
            return  getString(R.string.share_current) + " " +
                    light.getText().toString() + " " +
                    getString(R.string.unit_fc) + "\n" +
                    getString(R.string.share_average) + " " +
                    aveLight.getText().toString() + " " +
                    getString(R.string.unit_fc) + "\n" +
                    getString(R.string.share_maximum) + " " +
                    maxLight.getText().toString() + " " +
                    getString(R.string.unit_fc) + "\n" +
                    getString(R.string.share_minimum) + " " +
                    minLight.getText().toString() + " " +
                    getString(R.string.unit_fc);
        }
    }
    /**
     * Counts digits after the first '.': "12.345" has the dot at index 2, giving 6 - 2 - 1 = 3. A
     * missing dot (index -1) or a leading one gives 0.
     */
    private int decimalPlaces(String num) {
        int result = num.indexOf('.');
        if (result <= 0) {
            result = 0;
        } else {
            result = num.length() - result - 1;
        }
        return result;
    }
    /**
     * Whole values print without decimals (120.0 gives "120"); other values keep as many decimals
     * as Double.toString shows, so 12.25 gives "12.25". Output uses the default locale's decimal
     * separator.
     */
    private String numChecker(Double numberToCheck) {
        if (numberToCheck % 1 == 0) {
            return String.valueOf(numberToCheck.intValue());
        } else {
            return String.format(Locale.getDefault(),"%." + decimalPlaces(numberToCheck.toString()) + "f", numberToCheck);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means readings arrive only while the
        // fragment is resumed.
        sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
