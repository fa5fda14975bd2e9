/*
 * Carries an audit stage code and name as a Parcelable. The Parcel constructor must read code then
 * name, the same order writeToParcel writes them, and either string may be null.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class AuditStage() : Parcelable {
    var code: String? = null
    var name: String? = null

    constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        name = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuditStage> {
        override fun createFromParcel(parcel: Parcel): AuditStage {
            return AuditStage(parcel)
        }

        override fun newArray(size: Int): Array<AuditStage?> {
            return arrayOfNulls(size)
        }
    }
}
