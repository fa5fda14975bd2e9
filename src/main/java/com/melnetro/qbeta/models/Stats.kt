/*
 * Carries one audit's code, date, stage, color, result text, a Float dr and a style name as a
 * Parcelable, whose constructor must read fields in the same order that writeToParcel writes them.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Stats() : Parcelable {

    var auditCode: String? = null
    var auditDate: String? = null
    var auditStage: String? = null
    var auditColor: String? = null
    var auditResult: String? = null
    var dr: Float? = null
    var style: String? = null

    constructor(parcel: Parcel) : this() {
        auditCode = parcel.readString()
        auditDate = parcel.readString()
        auditStage = parcel.readString()
        auditColor = parcel.readString()
        auditResult = parcel.readString()
        // dr is the only field that is not a String, so it goes through readValue and writeValue
        // to keep a null distinct from 0.0f.
        dr = parcel.readValue(Float::class.java.classLoader) as? Float
        style = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auditCode)
        parcel.writeString(auditDate)
        parcel.writeString(auditStage)
        parcel.writeString(auditColor)
        parcel.writeString(auditResult)
        parcel.writeValue(dr)
        parcel.writeString(style)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Stats> {
        override fun createFromParcel(parcel: Parcel): Stats {
            return Stats(parcel)
        }

        override fun newArray(size: Int): Array<Stats?> {
            return arrayOfNulls(size)
        }
    }
}
