/*
 * Parcelable measurement result holding the unit, auditResult and comments strings plus a Samples
 * list that Gson fills from the samples key. The parcel order is unit, comments, auditResult,
 * samples, which differs from the declaration order; the constructor and writeToParcel both follow
 * it.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Measurements() : Parcelable {
    var unit :String?= null

    var auditResult:String?= null

    var comments:String? = null

    @SerializedName("samples")
    var samples: List<Samples>? = null

    constructor(parcel: Parcel) : this() {
        unit = parcel.readString()
        comments = parcel.readString()
        auditResult = parcel.readString()
        // Samples.CREATOR rebuilds each element, and a null list comes back as null.
        samples = parcel.createTypedArrayList(Samples.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(unit)
        parcel.writeString(comments)
        parcel.writeString(auditResult)
        parcel.writeTypedList(samples)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Measurements> {
        override fun createFromParcel(parcel: Parcel): Measurements {
            return Measurements(parcel)
        }

        override fun newArray(size: Int): Array<Measurements?> {
            return arrayOfNulls(size)
        }
    }


}
