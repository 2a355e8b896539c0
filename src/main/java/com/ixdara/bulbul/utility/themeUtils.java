package com.ixdara.bulbul.utility;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixdara.bulbul.activity.BaseActivity;

/**
 * Applies the dark (1) or light (0) choice that SettingsFragment stores as AppCompat's night mode;
 * with no choice stored the app is light, as the screens that read the choice take it.
 */
public class themeUtils {

    /**
     * The choice is already stored by the caller. The activity is recreated so that screens which
     * tint their views from the stored choice draw again.
     */
    public static void changeToTheme(Activity activity, int theme) {
        AppCompatDelegate.setDefaultNightMode(nightMode(theme));
        activity.recreate();
    }

    /**
     * Call before setContentView.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        AppCompatDelegate.setDefaultNightMode(nightMode(BaseActivity.getSavedTheme(activity)));
    }

    private static int nightMode(int theme) {
        return theme == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }
}
