/*
 * Gson-mapped, Parcelable defect entry for one sample. It pairs ids with display strings for PO,
 * style, size, colour, defect type, area and code, and adds counts, remarks, timestamp text and
 * picture strings. Every property is nullable. The Parcel constructor reads the thirty values back
 * in the exact order writeToParcel writes them, so a shift in either sequence misassigns every
 * later field.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WorkmanshipDefects() : Parcelable {
    var sampleNo: Int? = null
    var lotNo: String? = null
    var poId: Int? = null
    var po: String? = null
    var styleId: Int? = null
    var style: String? = null
    var sizeId: Int? = null
    var size: String? = null
    var sampleColorId: Int? = null
    var sampleColor: String? = null
    var defectTypeId: Int? = null
    var defectType: String? = null
    var defectColor: String? = null
    var defectAreaId: Int? = null
    var defectArea: String? = null
    var defectNature: Int? = null
    var defectCodeId: Int? = null
    var defectCode: String? = null
    var defectName: String? = null
    var defects: Int? = null
    var remarks: String? = null
    var repairable: String? = null
    var dateTime: String? = null
    var id: Int? = null
    var name: String? = null
    var defectId: Int? = null
    var count: Int? = null
    var point: String? = null
    var color: String? = null

    @SerializedName("picture")
    var picture: List<String>? = null

    constructor(parcel: Parcel) : this() {
        // Nullable Ints use the writeValue/readValue pair, which stores a type tag with each value
        // so a null comes back as null. The as? Int cast gives null instead of throwing if the
        // value read is not an Int.
        sampleNo = parcel.readValue(Int::class.java.classLoader) as? Int
        lotNo = parcel.readString()
        poId = parcel.readValue(Int::class.java.classLoader) as? Int
        po = parcel.readString()
        styleId = parcel.readValue(Int::class.java.classLoader) as? Int
        style = parcel.readString()
        sizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        size = parcel.readString()
        sampleColorId = parcel.readValue(Int::class.java.classLoader) as? Int
        sampleColor = parcel.readString()
        defectTypeId = parcel.readValue(Int::class.java.classLoader) as? Int
        defectType = parcel.readString()
        defectColor = parcel.readString()
        defectAreaId = parcel.readValue(Int::class.java.classLoader) as? Int
        defectArea = parcel.readString()
        defectNature = parcel.readValue(Int::class.java.classLoader) as? Int
        defectCodeId = parcel.readValue(Int::class.java.classLoader) as? Int
        defectCode = parcel.readString()
        defectName = parcel.readString()
        defects = parcel.readValue(Int::class.java.classLoader) as? Int
        remarks = parcel.readString()
        repairable = parcel.readString()
        dateTime = parcel.readString()
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        defectId = parcel.readValue(Int::class.java.classLoader) as? Int
        count = parcel.readValue(Int::class.java.classLoader) as? Int
        point = parcel.readString()
        color = parcel.readString()
        // createStringArrayList returns null when writeStringList was given null, so a missing
        // picture list stays null.
        picture = parcel.createStringArrayList()
    }


    /**
     * Zero, because the object holds only Ints, Strings and a String list, and no file
     * descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each write must be the counterpart of the read at the same position: writeString for
     * readString, writeValue for readValue, and writeStringList for createStringArrayList.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(sampleNo)
        parcel.writeString(lotNo)
        parcel.writeValue(poId)
        parcel.writeString(po)
        parcel.writeValue(styleId)
        parcel.writeString(style)
        parcel.writeValue(sizeId)
        parcel.writeString(size)
        parcel.writeValue(sampleColorId)
        parcel.writeString(sampleColor)
        parcel.writeValue(defectTypeId)
        parcel.writeString(defectType)
        parcel.writeString(defectColor)
        parcel.writeValue(defectAreaId)
        parcel.writeString(defectArea)
        parcel.writeValue(defectNature)
        parcel.writeValue(defectCodeId)
        parcel.writeString(defectCode)
        parcel.writeString(defectName)
        parcel.writeValue(defects)
        parcel.writeString(remarks)
        parcel.writeString(repairable)
        parcel.writeString(dateTime)
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(defectId)
        parcel.writeValue(count)
        parcel.writeString(point)
        parcel.writeString(color)
        parcel.writeStringList(picture)
    }



    /**
     * Named CREATOR so Android can rebuild single instances, and arrays of them, from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WorkmanshipDefects> {
        override fun createFromParcel(parcel: Parcel): WorkmanshipDefects {
            return WorkmanshipDefects(parcel)
        }

        override fun newArray(size: Int): Array<WorkmanshipDefects?> {
            return arrayOfNulls(size)
        }
    }
}
