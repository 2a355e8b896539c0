/*
 * Holds two integer settings, callLogs and enableWhatsApp, so they can be passed in a Parcel.
 * writeToParcel writes them in that order, and the private constructor that CREATOR calls reads
 * them back in the same order.
 */
package com.ixdara.bulbul.models

import android.os.Parcel
import android.os.Parcelable

class Preference(
		var callLogs: Int,
		var enableWhatsApp: Int) : Parcelable {

	private constructor(parcel: Parcel) : this(
			parcel.readInt(),
			parcel.readInt()) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(callLogs)
		parcel.writeInt(enableWhatsApp)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Preference> = object : Parcelable.Creator<Preference> {
			override fun createFromParcel(parcel: Parcel): Preference {
				return Preference(parcel)
			}

			override fun newArray(size: Int): Array<Preference?> {
				return arrayOfNulls(size)
			}
		}
	}
}
