/*
 * Pairs a color, by id and name, with fabric and piece weights, and parcels them for passing
 * between Android components. Three nullable Ints go through writeValue and readValue and the name
 * follows as a string, in the same order on both sides.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class ColorsWeight() : Parcelable {
    var fabricWeight: Int? = null
    var pieceWeight: Int? = null
    var colorId: Int? = null
    var colorName: String? = null

    constructor(parcel: Parcel) : this() {
        // Because of the stored type tag, a missing weight returns as null instead of 0.
        fabricWeight = parcel.readValue(Int::class.java.classLoader) as? Int
        pieceWeight = parcel.readValue(Int::class.java.classLoader) as? Int
        colorId = parcel.readValue(Int::class.java.classLoader) as? Int
        colorName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(fabricWeight)
        parcel.writeValue(pieceWeight)
        parcel.writeValue(colorId)
        parcel.writeString(colorName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ColorsWeight> {
        override fun createFromParcel(parcel: Parcel): ColorsWeight {
            return ColorsWeight(parcel)
        }

        override fun newArray(size: Int): Array<ColorsWeight?> {
            return arrayOfNulls(size)
        }
    }
}
