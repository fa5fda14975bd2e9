/*
 * Parcelable lot record with four strings and three nullable Ints, stored by position.
 * writeToParcel emits styles, colors, sizes, lotNo, lotSize, position and sampleSize, and the
 * Parcel constructor reads back the same sequence. Changing one side alone corrupts every field
 * after the change.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class Lots() : Parcelable {
    var styles: String? = null

    var colors: String? = null

    var sizes: String? = null

    var lotNo: String? = null

    var lotSize: Int? = null

    var position: Int? = null

    var sampleSize: Int? = null

    constructor(parcel: Parcel) : this() {
        styles = parcel.readString()
        colors = parcel.readString()
        sizes = parcel.readString()
        lotNo = parcel.readString()
        // The three Int fields use readValue with the Int class loader and as? Int. A null written
        // by writeValue therefore returns as null instead of zero.
        lotSize = parcel.readValue(Int::class.java.classLoader) as? Int
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        sampleSize = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(styles)
        parcel.writeString(colors)
        parcel.writeString(sizes)
        parcel.writeString(lotNo)
        parcel.writeValue(lotSize)
        parcel.writeValue(position)
        parcel.writeValue(sampleSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android calls createFromParcel for each element and newArray to size arrays of Lots.
     */
    companion object CREATOR : Parcelable.Creator<Lots> {
        override fun createFromParcel(parcel: Parcel): Lots {
            return Lots(parcel)
        }

        override fun newArray(size: Int): Array<Lots?> {
            return arrayOfNulls(size)
        }
    }

}
