/*
 * Holds a style's id, name, number, season and reference number, and round-trips them through a
 * Parcel with matching write and read order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Style() : Parcelable {

    var id: Int? = null
    var name: String? = null
    var styleNo: String? = null
    var season: String? = null
    var referenceNo: String? = null

    constructor(parcel: Parcel) : this() {
        // Pairing readValue with writeValue keeps a missing id as null, and readString likewise
        // returns null for a null written by writeString.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        styleNo = parcel.readString()
        season = parcel.readString()
        referenceNo = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(styleNo)
        parcel.writeString(season)
        parcel.writeString(referenceNo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Style> {
        override fun createFromParcel(parcel: Parcel): Style {
            return Style(parcel)
        }

        /**
         * Gives the framework a null-filled array when it unpacks arrays of Style.
         */
        override fun newArray(size: Int): Array<Style?> {
            return arrayOfNulls(size)
        }
    }
}
