/*
 * Holds one sample record with carton, sample, result, defect, grade, weight, roll, panel, style
 * and EAN details, plus lists of pictures and codes, and moves it between components as an Android
 * Parcelable. Gson maps the codes and pictures lists under keys equal to their property names. The
 * Parcel constructor and writeToParcel share one order that ignores declaration order, so size,
 * declared first, is written late among the strings. Both methods must change together.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PLObjects() : Parcelable {

    var size : String? = null
    var cartonNo : String? = null
    var sampleNo : Int? = null
    var result : String? = null
    var defect : Int? = null
    var picture : String? = null
    var grade: Int? = null
    var defects: Int? = null
    var dateTime: String? = null
    var weight: Float? = null

    @SerializedName("codes")
    var codes: List<Codes>? = null


    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null

    var id: Int? = null
    var index : Int? = null
    var style : String? = null
    var rollNo: String? = null
    var panel : Int? = null
    var defectCode: String? = null
    var defectType: String? = null
    var position: String? = null
    var ean : String? = null
    var caption : String? = null

    constructor(parcel: Parcel) : this() {
        cartonNo = parcel.readString()
        sampleNo = parcel.readValue(Int::class.java.classLoader) as? Int
        result = parcel.readString()
        defect = parcel.readValue(Int::class.java.classLoader) as? Int
        picture = parcel.readString()

        // This group of reads starts the id and defect-location block; it must stay between
        // picture and grade because writeToParcel emits the same sequence.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        index = parcel.readValue(Int::class.java.classLoader) as? Int
        rollNo = parcel.readString()
        panel = parcel.readValue(Int::class.java.classLoader) as? Int
        defectCode = parcel.readString()
        defectType = parcel.readString()

        grade = parcel.readValue(Int::class.java.classLoader) as? Int
        defects = parcel.readValue(Int::class.java.classLoader) as? Int
        dateTime = parcel.readString()
        // The Float is read with readValue so that a weight written as null comes back null; the
        // safe cast drops anything that is not a Float.
        weight = parcel.readValue(Float::class.java.classLoader) as? Float

        position = parcel.readString()
        style = parcel.readString()
        size = parcel.readString()
        ean = parcel.readString()
        caption = parcel.readString()
        // pictures is read before codes to mirror the writeTypedList order; either list written as
        // null is recreated as null rather than empty.
        pictures = parcel.createTypedArrayList(PicturesData)
        codes = parcel.createTypedArrayList(Codes)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cartonNo)
        parcel.writeValue(sampleNo)
        parcel.writeString(result)
        parcel.writeValue(defect)
        parcel.writeString(picture)

        parcel.writeValue(id)
        parcel.writeValue(index)
        parcel.writeString(rollNo)
        parcel.writeValue(panel)
        parcel.writeString(defectCode)
        parcel.writeString(defectType)

        parcel.writeValue(grade)
        parcel.writeValue(defects)
        parcel.writeString(dateTime)
        parcel.writeValue(weight)

        parcel.writeString(position)
        parcel.writeString(style)
        parcel.writeString(size)
        parcel.writeString(ean)
        parcel.writeString(caption)
        parcel.writeTypedList(pictures)
        parcel.writeTypedList(codes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PLObjects> {
        override fun createFromParcel(parcel: Parcel): PLObjects {
            return PLObjects(parcel)
        }

        override fun newArray(size: Int): Array<PLObjects?> {
            return arrayOfNulls(size)
        }
    }

}
