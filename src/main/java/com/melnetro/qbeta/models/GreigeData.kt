/*
 * Parcelable record with an id, four strings and a defects list that Gson fills from the defects
 * key. The Parcel constructor and writeToParcel must keep the same field order: id, rollNo, given,
 * actual, reference, defects.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class GreigeData() : Parcelable {
    var id: Int? = null
    var rollNo: String? = null
    var given: String? = null
    var actual: String? = null
    var reference: String? = null
    @SerializedName("defects")
    var defects: List<PLObjects>? = null

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue, so a null id comes back as null. The as? cast also
        // yields null if the stored value is not an Int.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        rollNo = parcel.readString()
        given = parcel.readString()
        actual = parcel.readString()
        reference = parcel.readString()
        // Passes the companion object of PLObjects as the creator. A null list written by
        // writeTypedList reads back as null.
        defects = parcel.createTypedArrayList(PLObjects)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(rollNo)
        parcel.writeString(given)
        parcel.writeString(actual)
        parcel.writeString(reference)
        parcel.writeTypedList(defects)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GreigeData> {
        override fun createFromParcel(parcel: Parcel): GreigeData {
            return GreigeData(parcel)
        }

        override fun newArray(size: Int): Array<GreigeData?> {
            return arrayOfNulls(size)
        }
    }

}
