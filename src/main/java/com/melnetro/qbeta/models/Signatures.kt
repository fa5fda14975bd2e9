/*
 * Signature block with inspector and manufacturer entries and free-text comments. Gson parses it,
 * and Android passes it between components as a Parcelable.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Signatures() : Parcelable {

    @SerializedName("inspector")
    var inspector: NameAId? = null

    @SerializedName("manufacturer")
    var manufacturer: NameAId? = null
    var comments: String? = null

    constructor(parcel: Parcel) : this() {
        // Both NameAId entries use its class loader and follow writeToParcel's order; a null entry
        // written by writeParcelable reads back as null.
        inspector = parcel.readParcelable(NameAId::class.java.classLoader)
        manufacturer = parcel.readParcelable(NameAId::class.java.classLoader)
        comments = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(inspector, flags)
        parcel.writeParcelable(manufacturer, flags)
        parcel.writeString(comments)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Signatures> {
        override fun createFromParcel(parcel: Parcel): Signatures {
            return Signatures(parcel)
        }

        override fun newArray(size: Int): Array<Signatures?> {
            return arrayOfNulls(size)
        }
    }
}
