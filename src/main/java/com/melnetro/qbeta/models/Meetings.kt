/*
 * Holds a meeting's date, time and attendee list and passes it through an Android Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances from that stream.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Meetings() : Parcelable {
    var date: String? = null
    var time: String? = null
    var attendees: List<AttendeesData>? = null

    constructor(parcel: Parcel) : this() {
        date = parcel.readString()
        time = parcel.readString()
        // A null attendees list is written as a marker and read back as null, not as an empty
        // list.
        attendees = parcel.createTypedArrayList(AttendeesData)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(time)
        parcel.writeTypedList(attendees)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Meetings> {
        override fun createFromParcel(parcel: Parcel): Meetings {
            return Meetings(parcel)
        }

        override fun newArray(size: Int): Array<Meetings?> {
            return arrayOfNulls(size)
        }
    }
}
