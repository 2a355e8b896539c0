/*
 * Receives broadcasts but ignores them, since onReceive has an empty body.
 */
package com.ixdara.bulbul.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SearchListReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context?, intent: Intent?) {

	}
}
