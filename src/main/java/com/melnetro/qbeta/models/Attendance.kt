/*
 * Groups an opening meeting and a closing meeting, each a Meetings object or null, and passes them
 * between components as a Parcelable. Gson maps them from the keys openingMeeting and
 * closingMeeting.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Attendance() : Parcelable {
    @SerializedName("openingMeeting")
    var openingMeeting: Meetings? = null

    @SerializedName("closingMeeting")
    var closingMeeting: Meetings? = null

    /**
     * Each meeting is read with the Meetings class loader in the order written, opening first. A
     * null written by writeParcelable comes back as null.
     */
    constructor(parcel: Parcel) : this() {
        openingMeeting = parcel.readParcelable(Meetings::class.java.classLoader)
        closingMeeting = parcel.readParcelable(Meetings::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(openingMeeting, flags)
        parcel.writeParcelable(closingMeeting, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Attendance> {
        override fun createFromParcel(parcel: Parcel): Attendance {
            return Attendance(parcel)
        }

        override fun newArray(size: Int): Array<Attendance?> {
            return arrayOfNulls(size)
        }
    }
}
