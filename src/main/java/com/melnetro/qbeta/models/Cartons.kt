/*
 * Holds carton counts and a size label, and lets Android pass them between components as a Parcel.
 * The parcel constructor must read fields in exactly the order writeToParcel writes them, and
 * CREATOR is what the framework calls to rebuild an instance.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Cartons() : Parcelable {
    var total: Int? = null
    var inspected: Int? = null
    var shipped: Int? = null
    var size: String? = null

    constructor(parcel: Parcel) : this() {
        // readValue restores the type tag that writeValue stored, so a null count comes back as
        // null rather than zero.
        total = parcel.readValue(Int::class.java.classLoader) as? Int
        inspected = parcel.readValue(Int::class.java.classLoader) as? Int
        shipped = parcel.readValue(Int::class.java.classLoader) as? Int
        size = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(total)
        parcel.writeValue(inspected)
        parcel.writeValue(shipped)
        parcel.writeString(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Cartons> {
        override fun createFromParcel(parcel: Parcel): Cartons {
            return Cartons(parcel)
        }

        override fun newArray(size: Int): Array<Cartons?> {
            return arrayOfNulls(size)
        }
    }
}
