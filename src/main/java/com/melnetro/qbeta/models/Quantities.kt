/*
 * Carries a ship quantity and a re-screen quantity as nullable integers and parcels them with
 * writeValue and readValue, which tag each value with its type so a null survives the trip;
 * shipQty = null and reScreenQty = 5 read back as null and 5, provided read order matches write
 * order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Quantities() : Parcelable {
    var shipQty: Int? = null
    var reScreenQty: Int? = null

    constructor(parcel: Parcel) : this() {
        shipQty = parcel.readValue(Int::class.java.classLoader) as? Int
        reScreenQty = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(shipQty)
        parcel.writeValue(reScreenQty)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Quantities> {
        override fun createFromParcel(parcel: Parcel): Quantities {
            return Quantities(parcel)
        }

        override fun newArray(size: Int): Array<Quantities?> {
            return arrayOfNulls(size)
        }
    }

}
