/*
 * A broadcast receiver whose onReceive body is empty, so each intent delivered to it is dropped
 * without any work.
 */
package com.ixdara.bulbul.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallTrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
