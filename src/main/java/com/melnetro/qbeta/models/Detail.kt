/*
 * Parcelable record for one checked point: identifiers, a name, a recorded finding and spec as
 * floats, free text, and a nested Tolerance. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them. Reordering, adding or removing a field on only one side shifts
 * every later read. The tolerance is written and read through its own Parcelable implementation.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Detail() : Parcelable {
    var id: Int? = null
    var point: String? = null
    var finding: Float? = null
    var pointId: Int? = null
    var pointName: String? = null
    var value: String? = null
    var specs: Float? = null

    @SerializedName("tolerance")
    var tolerance: Tolerance? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        point = parcel.readString()
        // Boxed through readValue so a missing finding stays null instead of turning into 0.
        finding = parcel.readValue(Float::class.java.classLoader) as? Float
        pointId = parcel.readValue(Int::class.java.classLoader) as? Int
        pointName = parcel.readString()
        value = parcel.readString()
        specs = parcel.readValue(Float::class.java.classLoader) as? Float
        // The Tolerance class loader lets readParcelable locate its CREATOR. A null tolerance
        // written by writeParcelable reads back as null.
        tolerance = parcel.readParcelable(Tolerance::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(point)
        parcel.writeValue(finding)
        parcel.writeValue(pointId)
        parcel.writeString(pointName)
        parcel.writeString(value)
        parcel.writeValue(specs)
        parcel.writeParcelable(tolerance, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Detail> {
        override fun createFromParcel(parcel: Parcel): Detail {
            return Detail(parcel)
        }

        override fun newArray(size: Int): Array<Detail?> {
            return arrayOfNulls(size)
        }
    }

}
