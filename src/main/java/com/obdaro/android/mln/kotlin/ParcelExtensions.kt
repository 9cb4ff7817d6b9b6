/*
 * Builds a Parcelable.Creator whose restore lambda reads from the Parcel as its receiver.
 */
package com.obdaro.android.mln.kotlin

import android.os.Parcel
import android.os.Parcelable

inline private fun<reified VALUE> creator(crossinline restore :Parcel.()->VALUE?) = object :Parcelable.Creator<VALUE> {
    override fun createFromParcel(source: Parcel?) :VALUE {
        if (source != null) {
            // A null parcel, or a restore that returns null, ends in IllegalStateException.
            source.restore()?.let { return it }
        }
        throw IllegalStateException("Unable to restore object from null parcel")
    }
    override fun newArray(size: Int) :Array<VALUE?> = arrayOfNulls(size)
}
