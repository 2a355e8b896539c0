package com.ixdara.bulbul.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixdara.bulbul.fragment.home.SettingsFragment;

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
        SharedPreferences preferences = activity.getSharedPreferences(SettingsFragment.sharedpreTheme, Context.MODE_PRIVATE);
        AppCompatDelegate.setDefaultNightMode(nightMode(preferences.getInt(SettingsFragment.thememode, -1)));
    }

    private static int nightMode(int theme) {
        return theme == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }
}
