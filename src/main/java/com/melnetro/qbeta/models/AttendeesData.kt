/*
 * Records one attendee as a person and a designation, both nullable strings, and passes them
 * between components as a Parcelable.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class AttendeesData() : Parcelable {
    var person: String? = null
    var designation: String? = null

    /**
     * The read order must match writeToParcel, person then designation, or the two values would
     * swap.
     */
    constructor(parcel: Parcel) : this() {
        person = parcel.readString()
        designation = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(person)
        parcel.writeString(designation)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AttendeesData> {
        override fun createFromParcel(parcel: Parcel): AttendeesData {
            return AttendeesData(parcel)
        }

        override fun newArray(size: Int): Array<AttendeesData?> {
            return arrayOfNulls(size)
        }
    }
}
