/*
 * Holds ten nullable string properties, built empty and then filled by assignment, by Gson, or
 * from a Parcel. The Parcel constructor reads the fields in the same order writeToParcel writes
 * them, which here matches the declaration order. Both lists must change together. All values are
 * strings, so readString and writeString carry nulls without extra handling.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class PoStyle() : Parcelable {
    var id: String? = null
    var name: String? = null
    var styleNo: String? = null
    var season: String? = null
    var etd: String? = null
    var referenceNo: String? = null

    var styleName: String? = null
    var poNo: String? = null
    var refNo: String? = null
    var description: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        styleNo = parcel.readString()
        season = parcel.readString()
        etd = parcel.readString()
        referenceNo = parcel.readString()
        styleName = parcel.readString()
        poNo = parcel.readString()
        refNo = parcel.readString()
        description = parcel.readString()
    }

    /**
     * This field order is the Parcel format. If it drifts from the constructor, values are
     * silently swapped between properties rather than failing, because every slot is a string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(styleNo)
        parcel.writeString(season)
        parcel.writeString(etd)
        parcel.writeString(referenceNo)
        parcel.writeString(styleName)
        parcel.writeString(poNo)
        parcel.writeString(refNo)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PoStyle> {
        override fun createFromParcel(parcel: Parcel): PoStyle {
            return PoStyle(parcel)
        }

        override fun newArray(size: Int): Array<PoStyle?> {
            return arrayOfNulls(size)
        }
    }


}
