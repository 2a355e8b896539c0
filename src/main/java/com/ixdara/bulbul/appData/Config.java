/*
 * Chooses the backend environment and its base URL. getCurrentAppMode picks a mode, writes its
 * name to Prefs under "app_mode" and returns it; getServerUrl uses that mode's URL when isRelease
 * is true and otherwise the URL saved through CommonData. Because isRelease returns true
 * unconditionally, the mode resolved is always BULBUL_LIVE.
 */
package com.ixdara.bulbul.appData;

import android.content.Context;

import com.ixdara.bulbul.utility.Prefs;

public class Config {


    public static AppMode getCurrentAppMode(Context context) {
        AppMode appMode = isRelease() ? getDefaultAppMode() : getAppMode(context);
        // Writing the chosen name back keeps getCurrentAppModeName consistent with the mode
        // actually in use.
        setAppMode(context, appMode.name());
        return appMode;
    }

    private static AppMode getDefaultAppMode() {
        return AppMode.BULBUL_LIVE;
    }

    public static String getServerUrl(Context context) {
        if (isRelease()) {
            return getCurrentAppMode(context).serverUrl;
        } else {
            return CommonData.getServerUrl();
        }
    }

    public static void setAppMode(Context context, String appMode) {
        Prefs.with(context).save("app_mode", appMode);
    }

    public static AppMode getAppMode(Context context) {
        String appModeName = getCurrentAppModeName(context);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return AppMode.valueOf(appModeName);
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("app_mode", getDefaultAppMode().name());
    }


    public static boolean isRelease() {
        return true;
    }

    /**
     * Each constant pairs a REST base URL, exposed by getServerUrl, with a second string held in
     * mqttServerUrl.
     */
    public enum AppMode {
        BULBUL_DEV("https://test.crm-api.example:3001/", "app"),
        BULBUL_TEST("https://test.crm-api.example:3004", "app"),
        BULBUL_TEST_3008("https://test.crm-api.example:3008/", "app"),
        BULBUL_TEST_3009("https://test.crm-api.example:3009", "app"),
        BULBUL_BETA("https://beta-api.crm-api.example/", "app"),
        BULBUL_LIVE("https://prod-api.crm-api.example/", "app");

        private final String serverUrl;
        private final String mqttServerUrl;

        AppMode(String serverUrl, String mqttServerUrl) {
            this.serverUrl = serverUrl;
            this.mqttServerUrl = mqttServerUrl;

        }

        public String getServerUrl() {
            return serverUrl;
        }

    }
}
