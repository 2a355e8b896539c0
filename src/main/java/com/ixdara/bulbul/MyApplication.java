/*
 * Process-wide Application subclass that, when the process starts, stores itself in static fields
 * and sets up crash reporting, a default-font view interceptor, the Places SDK, vector-drawable
 * support and Paper storage. It also keeps shared state for other classes: a backend created on
 * first request and kept until cleared, the current activity, and a toast reference. Callers set
 * and read these fields directly, so their values depend on the order of those calls. getInstance
 * and mContext stay null until onCreate has run.
 */
package com.ixdara.bulbul;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.ixdara.bulbul.layer.plivo.PlivoCallStack;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.utility.AppLog;
import com.crashlytics.android.Crashlytics;
import com.google.android.libraries.places.api.Places;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.paperdb.Paper;

public class MyApplication extends MultiDexApplication {
    public static Application mContext;
    private Toast toast;
    public PlivoBackend backend;

    /**
     * Builds the backend on the first call, with a new PlivoCallStack. Later calls return that
     * same object until clearBackend drops it.
     */
    public PlivoBackend getBackend() {
        if (this.backend == null) {
            this.backend = new PlivoBackend(this, new PlivoCallStack());
        }
        return this.backend;
    }

    /**
     * Only drops the reference, so the next getBackend call builds a fresh backend and call stack.
     */
    public void clearBackend() {
        if (this.backend != null) {
            this.backend = null;
        }
    }

    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {

        super.onCreate();
        // Both static references are set before any library setup, so getInstance and mContext
        // work from this point on.
        mContext = this;
        mInstance = this;
        Fabric.with(this, new Crashlytics());
        // Views inflated after this get the default font path unless they set the fontPath
        // attribute themselves.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // The Places SDK takes its API key from a string resource. It must be initialised here,
        // before any Places client is created.
        Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Paper must be initialised before any read or write through Paper elsewhere in the app.
        Paper.init(getApplicationContext());
        mInstance = this;
    }


    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Application instance
     */
    private static MyApplication mInstance;
    public Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;

    /**
     * Application instance getter method
     *
     * @return appInstance
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * @return the toast
     */
    public Toast getToast() {
        return toast;
    }

    /**
     * @param toast the toast to set
     */
    public void setToast(Toast toast) {
        this.toast = toast;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.e("LOW", "onLowMemory called");
    }

    public void clearPushes() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with id 1. Any other notifications stay.
        notificationManager.cancel(1);
    }

    @Override
    public Context getBaseContext() {
        return super.getBaseContext();
    }
}
