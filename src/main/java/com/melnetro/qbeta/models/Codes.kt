/*
 * Holds an expected and an actual EAN for a position, with a caption, an index, result text and
 * pictures, and parcels all of it. The strings, the nullable index and the typed picture list are
 * read back in the exact order writeToParcel writes them.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Codes() : Parcelable {
    var actualEan: String? = null
    var expEan: String? = null
    var position: String? = null
    var caption: String? = null
    var index: Int? = null
    var result: String? = null

    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null

    constructor(parcel: Parcel) : this() {
        actualEan = parcel.readString()
        expEan = parcel.readString()
        position = parcel.readString()
        caption = parcel.readString()
        // index sits between caption and result in both methods, and writeValue keeps a null index
        // null.
        index = parcel.readValue(Int::class.java.classLoader) as? Int
        result = parcel.readString()
        // pictures come last and are rebuilt with PicturesData.CREATOR, and a null list stays
        // null.
        pictures = parcel.createTypedArrayList(PicturesData.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(actualEan)
        parcel.writeString(expEan)
        parcel.writeString(position)
        parcel.writeString(caption)
        parcel.writeValue(index)
        parcel.writeString(result)
        parcel.writeTypedList(pictures)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Codes> {
        override fun createFromParcel(parcel: Parcel): Codes {
            return Codes(parcel)
        }

        override fun newArray(size: Int): Array<Codes?> {
            return arrayOfNulls(size)
        }
    }
}
