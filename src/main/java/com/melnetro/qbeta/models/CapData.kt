/*
 * Holds an id, name, position and a list of Points categories, loaded by Gson and moved between
 * Android components as a Parcelable. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CapData() : Parcelable {
    var id: Int? = null
    var name: String? = null
    var position: Int? = null
    @SerializedName("categories")
    var categories: MutableList<Points>? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        // Uses the Points companion as the creator; a null categories list written by
        // writeTypedList is restored as null.
        categories = parcel.createTypedArrayList(Points)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(position)
        parcel.writeTypedList(categories)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CapData> {
        override fun createFromParcel(parcel: Parcel): CapData {
            return CapData(parcel)
        }

        override fun newArray(size: Int): Array<CapData?> {
            return arrayOfNulls(size)
        }
    }
}
