/*
 * Pair of result and remarks strings that Android can pass between components as a Parcelable.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class ResultRemarks() : Parcelable {
    var result: String? = null
    var remarks: String? = null

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other swaps
     * result and remarks.
     */
    constructor(parcel: Parcel) : this() {
        result = parcel.readString()
        remarks = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(result)
        parcel.writeString(remarks)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResultRemarks> {
        override fun createFromParcel(parcel: Parcel): ResultRemarks {
            return ResultRemarks(parcel)
        }

        override fun newArray(size: Int): Array<ResultRemarks?> {
            return arrayOfNulls(size)
        }
    }
}
