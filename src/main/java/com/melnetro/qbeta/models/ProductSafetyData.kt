/*
 * Holds eight nullable text results as a Parcelable so the object can be put into an Intent or
 * Bundle. writeToParcel and the parcel constructor handle the fields in one fixed order.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class ProductSafetyData() : Parcelable{
    var flammability : String? = null
    var sharpPoints: String? = null
    var smallParts:String? = null
    var md:String? = null
    var torqueTension: String? = null
    var neckStretch: String? = null
    var drawCords: String? = null
    var mcp: String? = null

    /**
     * Strings are read back by position, with no field tags, so this sequence must match
     * writeToParcel exactly. Adding, removing or reordering a field in only one of the two places
     * shifts every later value into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        flammability = parcel.readString()
        sharpPoints = parcel.readString()
        smallParts = parcel.readString()
        md = parcel.readString()
        torqueTension = parcel.readString()
        neckStretch = parcel.readString()
        drawCords = parcel.readString()
        mcp = parcel.readString()
    }

    /**
     * writeString accepts null and readString returns it as null, so unset fields survive the
     * round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(flammability)
        parcel.writeString(sharpPoints)
        parcel.writeString(smallParts)
        parcel.writeString(md)
        parcel.writeString(torqueTension)
        parcel.writeString(neckStretch)
        parcel.writeString(drawCords)
        parcel.writeString(mcp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Because it is named CREATOR, the class gets the static CREATOR field that Android looks up
     * when rebuilding the object from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ProductSafetyData> {
        override fun createFromParcel(parcel: Parcel): ProductSafetyData {
            return ProductSafetyData(parcel)
        }

        override fun newArray(size: Int): Array<ProductSafetyData?> {
            return arrayOfNulls(size)
        }
    }
}
