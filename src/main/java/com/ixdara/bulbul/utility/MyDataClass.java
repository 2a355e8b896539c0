/*
 * Supplies the color and small-icon resource used when building notifications, through a lazily
 * created shared instance.
 */
package com.ixdara.bulbul.utility;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;

public class MyDataClass {
    private static MyDataClass instance = null;

    public static MyDataClass getInstance() {
        if (instance == null)
            instance = new MyDataClass();
        return instance;
    }

    /**
     * ContextCompat resolves the color resource in a way that also works on older API levels.
     */
    public int getNotifColor(Context mContext) {
        return ContextCompat.getColor(mContext, R.color.medium_grey);
    }

    public int getNotificationIcon() {
        return R.mipmap.ic_notif;
    }
}
