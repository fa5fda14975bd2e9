/*
 * Holds seven nullable counts as a Parcelable. writeToParcel stores each count with writeValue,
 * and the parcel constructor reads them back in the same order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class ProductionData() : Parcelable {
    var knitted:Int? = null
    var dyed:Int? = null
    var cutting: Int? = null
    var sewing: Int? = null
    var finishing: Int? = null
    var embellishment:Int? = null
    var packing: Int? = null

    /**
     * readValue returns the boxed Integer that writeValue stored, or null for a field that was
     * null, so a missing count stays null instead of becoming 0. The as? cast gives null for any
     * other type.
     */
    constructor(parcel: Parcel) : this() {
        knitted = parcel.readValue(Int::class.java.classLoader) as? Int
        dyed = parcel.readValue(Int::class.java.classLoader) as? Int
        cutting = parcel.readValue(Int::class.java.classLoader) as? Int
        sewing = parcel.readValue(Int::class.java.classLoader) as? Int
        finishing = parcel.readValue(Int::class.java.classLoader) as? Int
        embellishment = parcel.readValue(Int::class.java.classLoader) as? Int
        packing = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    /**
     * This order is the wire format. For example, swapping cutting and sewing here alone would
     * load the sewing count into cutting on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(knitted)
        parcel.writeValue(dyed)
        parcel.writeValue(cutting)
        parcel.writeValue(sewing)
        parcel.writeValue(finishing)
        parcel.writeValue(embellishment)
        parcel.writeValue(packing)
    }

    /**
     * Zero means the contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductionData> {
        override fun createFromParcel(parcel: Parcel): ProductionData {
            return ProductionData(parcel)
        }

        override fun newArray(size: Int): Array<ProductionData?> {
            return arrayOfNulls(size)
        }
    }


}
