/*
 * Holds four nullable integers, from, to, major and minor, and parcels them in that fixed order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Quantity() : Parcelable {
    var from: Int? = null
    var to: Int? = null
    var major: Int? = null
    var minor: Int? = null

    /**
     * readValue returns the boxed value or null, and the as? Int cast turns anything that is not
     * an Int into null instead of throwing; reads must follow the from, to, major, minor order
     * used by writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        from = parcel.readValue(Int::class.java.classLoader) as? Int
        to = parcel.readValue(Int::class.java.classLoader) as? Int
        major = parcel.readValue(Int::class.java.classLoader) as? Int
        minor = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(from)
        parcel.writeValue(to)
        parcel.writeValue(major)
        parcel.writeValue(minor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Quantity> {
        override fun createFromParcel(parcel: Parcel): Quantity {
            return Quantity(parcel)
        }

        override fun newArray(size: Int): Array<Quantity?> {
            return arrayOfNulls(size)
        }
    }

}
