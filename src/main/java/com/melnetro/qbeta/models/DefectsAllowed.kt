/*
 * Carries three nullable defect counts between Android components as a Parcelable. The parcel
 * constructor must read the fields in the same order writeToParcel writes them (critical, major,
 * minor), because a Parcel is read sequentially. CREATOR is how the framework rebuilds instances.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class DefectsAllowed() : Parcelable {
    var critical: Int? = null
    var major: Int? = null
    var minor: Int? = null

    constructor(parcel: Parcel) : this() {
        // readValue keeps null distinct from zero, so an absent count survives the round trip. The
        // safe cast yields null if anything other than an Int is read.
        critical = parcel.readValue(Int::class.java.classLoader) as? Int
        major = parcel.readValue(Int::class.java.classLoader) as? Int
        minor = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(critical)
        parcel.writeValue(major)
        parcel.writeValue(minor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DefectsAllowed> {
        override fun createFromParcel(parcel: Parcel): DefectsAllowed {
            return DefectsAllowed(parcel)
        }

        override fun newArray(size: Int): Array<DefectsAllowed?> {
            return arrayOfNulls(size)
        }
    }

}
