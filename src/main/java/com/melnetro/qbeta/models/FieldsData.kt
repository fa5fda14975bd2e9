/*
 * Carries nullable strings, Ints, Floats and three typed lists, which Gson fills from JSON or
 * which are rebuilt from an Android Parcel. writeToParcel writes the twenty-two properties in
 * declaration order, and the Parcel constructor reads them back in that order, so the two call
 * sequences must stay aligned. pictures and detail both hold PackLab items, while details holds
 * PLObjects. Each list is read back with the CREATOR of its own item type.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class FieldsData() : Parcelable {
    var name: String? = null
    var type: String? = null
    var group: Int? = null
    var position: Int? = null
    var value: String? = null
    var style: String? = null
    var color: String? = null
    var size: String? = null
    var result: String? = null
    var sample: Int? = null
    var minWeight: Int? = null
    var maxWeight: Int? = null
    var lowerTolerance: Float? = null
    var upperTolerance: Float? = null
    var cartonsTested: Int? = null
    var wrongCartons: Int? = null
    var auditResult: String? = null
    var comments: String? = null
    var unit: String? = null
    @SerializedName("pictures")
    var pictures: List<PackLab>? = null
    @SerializedName("details")
    var details: List<PLObjects>? = null
    @SerializedName("detail")
    var detail: List<PackLab>? = null

    /**
     * Reads are positional: each call consumes the next value written by writeToParcel. One
     * missing or reordered read shifts every later property, and can make readString or
     * createTypedArrayList misread the bytes.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        type = parcel.readString()
        group = parcel.readValue(Int::class.java.classLoader) as? Int
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        value = parcel.readString()
        style = parcel.readString()
        color = parcel.readString()
        size = parcel.readString()
        result = parcel.readString()
        sample = parcel.readValue(Int::class.java.classLoader) as? Int
        minWeight = parcel.readValue(Int::class.java.classLoader) as? Int
        maxWeight = parcel.readValue(Int::class.java.classLoader) as? Int
        // Floats are read with Float's class loader and as? Float. A value written as another type
        // comes back as null rather than failing.
        lowerTolerance = parcel.readValue(Float::class.java.classLoader) as? Float
        upperTolerance = parcel.readValue(Float::class.java.classLoader) as? Float
        cartonsTested = parcel.readValue(Int::class.java.classLoader) as? Int
        wrongCartons = parcel.readValue(Int::class.java.classLoader) as? Int
        auditResult = parcel.readString()
        comments = parcel.readString()
        unit = parcel.readString()
        // A list written as null comes back null. pictures and detail share PackLab.CREATOR, but
        // details needs PLObjects.CREATOR, matching the type each was written as.
        pictures = parcel.createTypedArrayList(PackLab.CREATOR)
        details = parcel.createTypedArrayList(PLObjects.CREATOR)
        detail = parcel.createTypedArrayList(PackLab.CREATOR)
    }

    /**
     * Strings use writeString and numbers use writeValue. The constructor relies on this exact
     * split and order, so changing either one changes the byte layout it expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeValue(group)
        parcel.writeValue(position)
        parcel.writeString(value)
        parcel.writeString(style)
        parcel.writeString(color)
        parcel.writeString(size)
        parcel.writeString(result)
        parcel.writeValue(sample)
        parcel.writeValue(minWeight)
        parcel.writeValue(maxWeight)
        parcel.writeValue(lowerTolerance)
        parcel.writeValue(upperTolerance)
        parcel.writeValue(cartonsTested)
        parcel.writeValue(wrongCartons)
        parcel.writeString(auditResult)
        parcel.writeString(comments)
        parcel.writeString(unit)
        // writeTypedList also handles a null list, which the matching createTypedArrayList call
        // turns back into null.
        parcel.writeTypedList(pictures)
        parcel.writeTypedList(details)
        parcel.writeTypedList(detail)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets Android rebuild FieldsData from a Parcel. newArray returns an array of the requested
     * size in which every slot is null.
     */
    companion object CREATOR : Parcelable.Creator<FieldsData> {
        override fun createFromParcel(parcel: Parcel): FieldsData {
            return FieldsData(parcel)
        }

        override fun newArray(size: Int): Array<FieldsData?> {
            return arrayOfNulls(size)
        }
    }
}
