/*
 * Groups a list of Stats records with three Float dr figures for the inline, final and
 * pre-shipment stages, and parcels them for passing between Android components.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class StyleProgression() : Parcelable {


    var inlineDr: Float? = null
    var finalDr: Float? = null
    var preShipmentDr: Float? = null


    @SerializedName("stats")
    var stats: List<Stats>? = null

    /**
     * stats is read first because writeToParcel writes it first, so the order here follows the
     * parcel, not the field declarations.
     */
    constructor(parcel: Parcel) : this() {
        stats = parcel.createTypedArrayList(Stats.CREATOR)
        // Each dr keeps null separate from zero through the type tag that writeValue stores.
        inlineDr = parcel.readValue(Float::class.java.classLoader) as? Float
        finalDr = parcel.readValue(Float::class.java.classLoader) as? Float
        preShipmentDr = parcel.readValue(Float::class.java.classLoader) as? Float
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(stats)
        parcel.writeValue(inlineDr)
        parcel.writeValue(finalDr)
        parcel.writeValue(preShipmentDr)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StyleProgression> {
        override fun createFromParcel(parcel: Parcel): StyleProgression {
            return StyleProgression(parcel)
        }

        override fun newArray(size: Int): Array<StyleProgression?> {
            return arrayOfNulls(size)
        }
    }
}
