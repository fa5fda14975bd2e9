/*
 * The Parcel constructor and writeToParcel must list the fields in exactly the same sequence,
 * because a Parcel stores no field names. Nullable Int fields go through writeValue/readValue so
 * that null survives the round trip. The two Detail lists use typed-list calls with Detail's
 * creator.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Sample record filled by Gson from JSON and passed by Android as a Parcelable.
 */
class Samples() : Parcelable {
    var styleId: Int? = null
    var style: String? = null
    var sizeId: Int? = null
    var poSizeId: Int? = null
    var styleSizeId: Int? = null
    var poSize: String? = null
    var styleSize: String? = null
    var size: String? = null
    var color: String? = null
    var nature: String? = null
    var sampleNo: Int? = null
    var result: String? = null

    @SerializedName("details")
    var details: List<Detail>? = null

    /**
     * points uses the same Detail type as details, under its own JSON key.
     */
    @SerializedName("points")
    var points: List<Detail>? = null

    constructor(parcel: Parcel) : this() {
        // readValue returns a boxed value or null; as? Int leaves the field null instead of
        // throwing if another type comes back.
        styleId = parcel.readValue(Int::class.java.classLoader) as? Int
        style = parcel.readString()
        sizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        poSizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        styleSizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        poSize = parcel.readString()
        styleSize = parcel.readString()
        size = parcel.readString()
        color = parcel.readString()
        nature = parcel.readString()
        sampleNo = parcel.readValue(Int::class.java.classLoader) as? Int
        result = parcel.readString()
        // Both lists are rebuilt through Detail's companion creator; a null list written by
        // writeTypedList reads back as null.
        details = parcel.createTypedArrayList(Detail)
        points = parcel.createTypedArrayList(Detail)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(styleId)
        parcel.writeString(style)
        parcel.writeValue(sizeId)
        parcel.writeValue(poSizeId)
        parcel.writeValue(styleSizeId)
        parcel.writeString(poSize)
        parcel.writeString(styleSize)
        parcel.writeString(size)
        parcel.writeString(color)
        parcel.writeString(nature)
        parcel.writeValue(sampleNo)
        parcel.writeString(result)
        parcel.writeTypedList(details)
        parcel.writeTypedList(points)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Samples> {
        override fun createFromParcel(parcel: Parcel): Samples {
            return Samples(parcel)
        }

        override fun newArray(size: Int): Array<Samples?> {
            return arrayOfNulls(size)
        }
    }
}
