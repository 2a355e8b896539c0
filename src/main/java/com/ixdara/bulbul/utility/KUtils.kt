/*
 * Lets any Context show a message as a long toast.
 */
package com.ixdara.bulbul.utility

import android.content.Context
import android.widget.Toast

fun Context.toast(message:String){
    // makeText only builds the toast, and show() displays it.
    Toast.makeText(this,message, Toast.LENGTH_LONG).show()
}
