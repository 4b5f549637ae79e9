package com.ixrato.lightmeter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * The launcher activity. Its layout hosts HomeFragment, under the theme display saved in the
 * settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(getSharedPreferences(Constants.PACKAGE_NAME, MODE_PRIVATE)
                .getInt(Constants.THEME_DISPLAY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
