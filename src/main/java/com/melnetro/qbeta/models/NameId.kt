/*
 * Bundles an item's ids, size, quantity, position and several text fields into an Android
 * Parcelable, and CREATOR rebuilds it on the receiving side. Fields are parceled in a different
 * order from their declarations: the five Ints first, then the four strings. The Parcel
 * constructor must mirror writeToParcel exactly.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class NameId() : Parcelable {
    var id: Int? = null
    var name: String? = null
    var styleId : Int? = null
    var size : Int? = null
    var quantity : Int? = null
    var position: Int? = null
    var match: String? = null
    var logo: String? = null
    var signatures: String? = null

    constructor(parcel: Parcel) : this() {
        // Nullable Ints go through readValue rather than readInt, so a missing value comes back as
        // null instead of zero.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        styleId = parcel.readValue(Int::class.java.classLoader) as? Int
        size = parcel.readValue(Int::class.java.classLoader) as? Int
        quantity = parcel.readValue(Int::class.java.classLoader) as? Int
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        match = parcel.readString()
        logo = parcel.readString()
        signatures = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(styleId)
        parcel.writeValue(size)
        parcel.writeValue(quantity)
        parcel.writeValue(position)
        parcel.writeString(name)
        parcel.writeString(match)
        parcel.writeString(logo)
        parcel.writeString(signatures)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NameId> {
        override fun createFromParcel(parcel: Parcel): NameId {
            return NameId(parcel)
        }

        override fun newArray(size: Int): Array<NameId?> {
            return arrayOfNulls(size)
        }
    }
}
