/*
 * Parcelable pair of nullable Float bounds named minus and plus.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Tolerance() : Parcelable {
    var minus: Float? = null
    var plus: Float? = null

    constructor(parcel: Parcel) : this() {
        // The boxed writeValue and readValue keep an unset bound as null instead of turning it
        // into 0f; minus must be read before plus, as in writeToParcel.
        minus = parcel.readValue(Float::class.java.classLoader) as? Float
        plus = parcel.readValue(Float::class.java.classLoader) as? Float
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(minus)
        parcel.writeValue(plus)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Tolerance> {
        override fun createFromParcel(parcel: Parcel): Tolerance {
            return Tolerance(parcel)
        }

        override fun newArray(size: Int): Array<Tolerance?> {
            return arrayOfNulls(size)
        }
    }

}
