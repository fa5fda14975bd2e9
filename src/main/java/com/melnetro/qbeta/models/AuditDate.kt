/*
 * Carries an audit's schedule between screens as a Parcelable; all three fields are nullable
 * strings kept as text, with no parsing.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Scheduled day (yyyy-MM-dd) and start and end times (HH:mm:ss) of an audit.
 */
class AuditDate() : Parcelable {
    var date: String? = null
    var startTime: String? = null
    var endTime: String? = null

    /**
     * Reads in the same order writeToParcel writes, or values would land in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        date = parcel.readString()
        startTime = parcel.readString()
        endTime = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(startTime)
        parcel.writeString(endTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so it becomes the static CREATOR field Android looks up when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<AuditDate> {
        override fun createFromParcel(parcel: Parcel): AuditDate {
            return AuditDate(parcel)
        }

        override fun newArray(size: Int): Array<AuditDate?> {
            return arrayOfNulls(size)
        }
    }
}
