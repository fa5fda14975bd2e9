/*
 * Parcelable record of eighteen nullable fields: eight Ints and ten Strings. writeToParcel
 * flattens them into a Parcel and the Parcel constructor restores them, both walking the fields in
 * declaration order. Ints go through writeValue and readValue so that nulls are kept, and Strings
 * go through writeString and readString.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class LineItems(): Parcelable {

    var styleId: Int? = null

    var setId: Int? = null

    var setName: String? = null

    var lineItemId: Int? = null

    var sizePosition: Int? = null

    var styleNo: String? = null

    var styleName: String? = null

    var styleSeason: String?= null

    var sizeId: Int? = null

    var sizeName: String? = null

    var reference: String? = null

    var colorId: Int? = null

    var colorName: String? = null

    var line: String? = null

    var poId: Int? = null

    var poNo: String? = null

    var poEtd: String? = null

    var quantity: Int? = null

    /**
     * Each read takes the next slot that writeToParcel wrote. Inserting or removing a field on one
     * side only misaligns every later value; for example, skipping the setId read would make the
     * setName readString consume the setId slot.
     */
    constructor(parcel: Parcel) : this() {
        // readValue returns the boxed Integer or null, and as? Int turns any non-Int value into
        // null instead of throwing.
        styleId = parcel.readValue(Int::class.java.classLoader) as? Int
        setId = parcel.readValue(Int::class.java.classLoader) as? Int
        setName = parcel.readString()
        lineItemId = parcel.readValue(Int::class.java.classLoader) as? Int
        sizePosition = parcel.readValue(Int::class.java.classLoader) as? Int
        styleNo = parcel.readString()
        styleName = parcel.readString()
        styleSeason = parcel.readString()
        sizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        sizeName = parcel.readString()
        reference = parcel.readString()
        colorId = parcel.readValue(Int::class.java.classLoader) as? Int
        colorName = parcel.readString()
        line = parcel.readString()
        poId = parcel.readValue(Int::class.java.classLoader) as? Int
        poNo = parcel.readString()
        poEtd = parcel.readString()
        quantity = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    /**
     * writeValue writes a type tag before the value, so a null Int is stored as a null marker
     * instead of becoming zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(styleId)
        parcel.writeValue(setId)
        parcel.writeString(setName)
        parcel.writeValue(lineItemId)
        parcel.writeValue(sizePosition)
        parcel.writeString(styleNo)
        parcel.writeString(styleName)
        parcel.writeString(styleSeason)
        parcel.writeValue(sizeId)
        parcel.writeString(sizeName)
        parcel.writeString(reference)
        parcel.writeValue(colorId)
        parcel.writeString(colorName)
        parcel.writeString(line)
        parcel.writeValue(poId)
        parcel.writeString(poNo)
        parcel.writeString(poEtd)
        parcel.writeValue(quantity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LineItems> {
        override fun createFromParcel(parcel: Parcel): LineItems {
            return LineItems(parcel)
        }

        override fun newArray(size: Int): Array<LineItems?> {
            return arrayOfNulls(size)
        }
    }


}
