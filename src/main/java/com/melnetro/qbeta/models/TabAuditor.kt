/*
 * Identifies an auditor on a device and is passed between Android components as a Parcelable, with
 * writeToParcel and the Parcel constructor handling the fields in the same order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class TabAuditor() : Parcelable {
    var auditorId: String? = null
    var deviceId: String? = null
    var name: String? = null
    var id: Int? = null

    constructor(parcel: Parcel) : this() {
        auditorId = parcel.readString()
        deviceId = parcel.readString()
        name = parcel.readString()
        // readValue and writeValue keep a null id apart from 0, which readInt could not do; the
        // safe cast turns anything that is not an Int into null.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auditorId)
        parcel.writeString(deviceId)
        parcel.writeString(name)
        parcel.writeValue(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TabAuditor> {
        override fun createFromParcel(parcel: Parcel): TabAuditor {
            return TabAuditor(parcel)
        }

        override fun newArray(size: Int): Array<TabAuditor?> {
            return arrayOfNulls(size)
        }
    }

}
