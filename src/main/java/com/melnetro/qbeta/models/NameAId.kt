/*
 * Carries an item's numeric id, position, size and quantity alongside name, logo and signature
 * strings across Android Parcels. The Parcel constructor and writeToParcel share one field order:
 * id, position, name, logo, signatures, size, quantity. Reordering only one side shifts every
 * later field.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class NameAId() : Parcelable {
    var id: Int? = null
    var position: Int? = null
    var name: String? = null
    var logo: String? = null
    var signatures: String? = null
    var size: Int? = null
    var quantity: Int? = null

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue, which tags each entry with its type, so a null Int
        // survives the round trip; the safe cast gives null if the tag is not an Int.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        logo = parcel.readString()
        signatures = parcel.readString()
        size = parcel.readValue(Int::class.java.classLoader) as? Int
        quantity = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(position)
        parcel.writeString(name)
        parcel.writeString(logo)
        parcel.writeString(signatures)
        parcel.writeValue(size)
        parcel.writeValue(quantity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NameAId> {
        override fun createFromParcel(parcel: Parcel): NameAId {
            return NameAId(parcel)
        }

        override fun newArray(size: Int): Array<NameAId?> {
            return arrayOfNulls(size)
        }
    }
}
