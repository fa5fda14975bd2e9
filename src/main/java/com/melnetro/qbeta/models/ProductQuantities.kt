/*
 * Carries a list of lots, a comment and a sample size as a Parcelable. The parcel constructor must
 * read the fields in the same order that writeToParcel writes them: typed list, string, then boxed
 * value.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ProductQuantities() : Parcelable {
    @SerializedName("lots")
    var lots : List<Lots>? = null
    var comments: String? = null
    var sampleSize: Int? = null

    constructor(parcel: Parcel) : this() {
        // Relies on the Lots companion acting as its Parcelable.Creator. A null list written by
        // writeTypedList reads back here as null.
        lots = parcel.createTypedArrayList(Lots)
        comments = parcel.readString()
        // The writeValue and readValue pair keeps null distinct from 0. The safe cast gives null
        // if the stored value is not an Int.
        sampleSize = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(lots)
        parcel.writeString(comments)
        parcel.writeValue(sampleSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductQuantities> {
        override fun createFromParcel(parcel: Parcel): ProductQuantities {
            return ProductQuantities(parcel)
        }

        override fun newArray(size: Int): Array<ProductQuantities?> {
            return arrayOfNulls(size)
        }
    }
}
