/*
 * Parcelable pair of nullable type and status strings. The Parcel constructor reads them in the
 * order writeToParcel writes them, type then status, and CREATOR rebuilds instances or null-filled
 * arrays from that layout.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Inspection() : Parcelable {
    var type: String? = null

    var status: String? = null

    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        status = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Inspection> {
        override fun createFromParcel(parcel: Parcel): Inspection {
            return Inspection(parcel)
        }

        override fun newArray(size: Int): Array<Inspection?> {
            return arrayOfNulls(size)
        }
    }
}
