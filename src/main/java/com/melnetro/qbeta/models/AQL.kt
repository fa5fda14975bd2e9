/*
 * Holds major and minor float values together with a chart of SizeSpecs entries, and travels
 * between Android components as a Parcelable. Gson maps chart from the JSON key chart.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class AQL() : Parcelable {
    var major: Float? = null
    var minor: Float? = null

    @SerializedName("chart")
    var chart: List<SizeSpecs>? = null

    /**
     * Reads major, then minor, then the typed list, in the same order writeToParcel writes them.
     * readValue returns null where a null float was written.
     */
    constructor(parcel: Parcel) : this() {
        major = parcel.readValue(Float::class.java.classLoader) as? Float
        minor = parcel.readValue(Float::class.java.classLoader) as? Float
        chart = parcel.createTypedArrayList(SizeSpecs)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(major)
        parcel.writeValue(minor)
        parcel.writeTypedList(chart)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AQL> {
        override fun createFromParcel(parcel: Parcel): AQL {
            return AQL(parcel)
        }

        override fun newArray(size: Int): Array<AQL?> {
            return arrayOfNulls(size)
        }
    }
}
