/*
 * Parcelable holder for nine nullable text fields, passed between Android components by
 * writeToParcel and rebuilt through CREATOR using the parcel constructor. Both methods depend on
 * one fixed field order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Details() : Parcelable {
    var approvedSample: String? = null
    var shippingMark: String? = null
    var packingCheck: String? = null
    var bundle: String? = null
    var embApproval: String? = null
    var gsmWeight: String? = null
    var shadeBand: String? = null
    var approvedTrims: String? = null
    var marker: String? = null


    /**
     * Reads the strings in the same sequence writeToParcel writes them. Because every field is a
     * string, a misordered read would silently swap values rather than fail.
     */
    constructor(parcel: Parcel) : this() {
        approvedSample = parcel.readString()
        shippingMark = parcel.readString()
        packingCheck = parcel.readString()
        bundle = parcel.readString()
        embApproval = parcel.readString()
        gsmWeight = parcel.readString()
        shadeBand = parcel.readString()
        approvedTrims = parcel.readString()
        marker = parcel.readString()
    }

    /**
     * writeString accepts null, so unset fields arrive as null on the receiving side and are not
     * converted to empty text.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(approvedSample)
        parcel.writeString(shippingMark)
        parcel.writeString(packingCheck)
        parcel.writeString(bundle)
        parcel.writeString(embApproval)
        parcel.writeString(gsmWeight)
        parcel.writeString(shadeBand)
        parcel.writeString(approvedTrims)
        parcel.writeString(marker)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Details> {
        override fun createFromParcel(parcel: Parcel): Details {
            return Details(parcel)
        }

        override fun newArray(size: Int): Array<Details?> {
            return arrayOfNulls(size)
        }
    }


}
