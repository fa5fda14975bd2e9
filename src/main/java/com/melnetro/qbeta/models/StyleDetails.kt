/*
 * Describes one style, size and color combination with ids, names, an EAN code and nested NameId
 * objects. It also holds a measured value with lower and upper tolerances and a unit, plus a list
 * of caption NameIds. Gson fills it from JSON and Android parcels it. writeToParcel and the parcel
 * constructor share one fixed field order, so a change to either must be mirrored in the other, or
 * later fields will be read from the wrong position.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class StyleDetails() : Parcelable {
    var styleId: Int? = null
    var styleNo: String? = null
    var sizeId: Int? = null
    var sizeName: String? = null
    var colorId: Int? = null
    var sectionId: Int? = null
    var colorName: String? = null
    var eanCode: String? = null
    var style: NameId? = null
    var color: NameId? = null
    var size: NameId? = null
    var lowerTolerance: Float? = null
    var upperTolerance: Float? = null
    var value: Float? = null
    var unit: String? = null

    @SerializedName("captions")
    var captions: List<NameId>? = null

    constructor(parcel: Parcel) : this() {
        styleId = parcel.readValue(Int::class.java.classLoader) as? Int
        styleNo = parcel.readString()
        sizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        sizeName = parcel.readString()
        colorId = parcel.readValue(Int::class.java.classLoader) as? Int
        sectionId = parcel.readValue(Int::class.java.classLoader) as? Int
        colorName = parcel.readString()
        eanCode = parcel.readString()
        // readParcelable reads back the class name that writeParcelable stored and uses NameId's
        // class loader to resolve it, and a null field written this way reads back as null.
        style = parcel.readParcelable(NameId::class.java.classLoader)
        color = parcel.readParcelable(NameId::class.java.classLoader)
        size = parcel.readParcelable(NameId::class.java.classLoader)
        // The three Floats use readValue, so an unset tolerance or value stays null rather than
        // becoming 0.0f.
        lowerTolerance = parcel.readValue(Float::class.java.classLoader) as? Float
        upperTolerance = parcel.readValue(Float::class.java.classLoader) as? Float
        value = parcel.readValue(Float::class.java.classLoader) as? Float
        unit = parcel.readString()
        // A null captions list stays null, and an empty one comes back empty.
        captions = parcel.createTypedArrayList(NameId)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(styleId)
        parcel.writeString(styleNo)
        parcel.writeValue(sizeId)
        parcel.writeString(sizeName)
        parcel.writeValue(colorId)
        parcel.writeValue(sectionId)
        parcel.writeString(colorName)
        parcel.writeString(eanCode)
        parcel.writeParcelable(style, flags)
        parcel.writeParcelable(color, flags)
        parcel.writeParcelable(size, flags)
        parcel.writeValue(lowerTolerance)
        parcel.writeValue(upperTolerance)
        parcel.writeValue(value)
        parcel.writeString(unit)
        parcel.writeTypedList(captions)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StyleDetails> {
        override fun createFromParcel(parcel: Parcel): StyleDetails {
            return StyleDetails(parcel)
        }

        override fun newArray(size: Int): Array<StyleDetails?> {
            return arrayOfNulls(size)
        }
    }
}
