/*
 * Shows the saved night mode as a checked radio button and, when another button is picked, stores
 * that mode under Constants.THEME_DISPLAY and passes it to AppCompatDelegate. onCreate reads the
 * preference and checks the matching button before it registers the listener. onCheckedChanged
 * maps the checked button back to a mode by its position in the group, so THEME_MODES and the
 * layout must list the modes in the same order.
 */
package com.ixrato.lightmeter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Offers the theme display: light, dark, or as the system. The choice is saved under
 * Constants.THEME_DISPLAY and applied at once.
 */
public class SettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The night modes in the order of the radio buttons in activity_settings.
     */
    private static final int[] THEME_MODES = {AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mPreferences = getSharedPreferences(Constants.PACKAGE_NAME, MODE_PRIVATE);
        // If the saved value matches no entry of THEME_MODES, the loop below checks no button.
        int themeMode = mPreferences.getInt(Constants.THEME_DISPLAY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RadioGroup themeGroup = findViewById(R.id.themeGroup);
        for (int i = 0; i < THEME_MODES.length; i++) {
            if (THEME_MODES[i] == themeMode) {
                ((RadioButton) themeGroup.getChildAt(i)).setChecked(true);
            }
        }
        // Registered only after the saved choice is checked, so restoring it does not write it
        // back or set the night mode again.
        themeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int themeMode = THEME_MODES[group.indexOfChild(group.findViewById(checkedId))];
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.putInt(Constants.THEME_DISPLAY, themeMode);
        preferencesEditor.apply();
        AppCompatDelegate.setDefaultNightMode(themeMode);
    }
}
