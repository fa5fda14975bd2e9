/*
 * Sorts defect entries into major, minor and critical lists, which Gson fills from the JSON keys
 * of the same names, and carries them between components as a Parcelable. All three are written
 * and read as typed lists in the order major, minor, critical; changing that order on one side
 * only would mix up the categories.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class TopDefects() : Parcelable {
    @SerializedName("major")
    var major: MutableList<TopDefectsList>? = null

    @SerializedName("minor")
    var minor: MutableList<TopDefectsList>? = null

    @SerializedName("critical")
    var critical: MutableList<TopDefectsList>? = null

    constructor(parcel: Parcel) : this() {
        // A list written as null comes back as null.
        major = parcel.createTypedArrayList(TopDefectsList)
        minor = parcel.createTypedArrayList(TopDefectsList)
        critical = parcel.createTypedArrayList(TopDefectsList)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(major)
        parcel.writeTypedList(minor)
        parcel.writeTypedList(critical)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TopDefects> {
        override fun createFromParcel(parcel: Parcel): TopDefects {
            return TopDefects(parcel)
        }

        override fun newArray(size: Int): Array<TopDefects?> {
            return arrayOfNulls(size)
        }
    }
}
