/*
 * Holds two nullable float values, major and minor, and passes them between Android components as
 * a Parcelable.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class AqlData() : Parcelable {
    var major: Float? = null
    var minor: Float? = null

    /**
     * Reads major and then minor, matching writeToParcel. writeValue tags each value with its
     * type, so a null written there is read back as null.
     */
    constructor(parcel: Parcel) : this() {
        major = parcel.readValue(Float::class.java.classLoader) as? Float
        minor = parcel.readValue(Float::class.java.classLoader) as? Float
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(major)
        parcel.writeValue(minor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AqlData> {
        override fun createFromParcel(parcel: Parcel): AqlData {
            return AqlData(parcel)
        }

        override fun newArray(size: Int): Array<AqlData?> {
            return arrayOfNulls(size)
        }
    }
}
