/*
 * Holds nullable strings, two Ints and a nested list of PicturesData, filled by Gson or rebuilt
 * from a Parcel. The Parcel constructor reads each value in the order writeToParcel writes it,
 * which follows the declaration order with the pictures list last, so both must change together.
 * The Ints use writeValue and readValue so that null stays null, while strings and the typed list
 * carry null directly.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PointsTab() : Parcelable
{
    // A String, while id is an Int; nothing here converts between the two.
    var no:String? = null
    var id: Int? = null
    var point : String? = null
    var pointCode : String? = null
    var note : String? = null
    var position : Int? = null

    var nature :String? = null
    var comments :String? = null

    var score :String? = null
    var cap :String? = null
    var dueDate :String? = null
    var reviewScore :String? = null
    var remarks :String? = null
    // The explicit key equals the property name, so renaming the property keeps the JSON key
    // "pictures".
    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null

    constructor(parcel: Parcel) : this() {
        no = parcel.readString()
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        point = parcel.readString()
        pointCode = parcel.readString()
        note = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as? Int
        nature = parcel.readString()
        comments = parcel.readString()
        score = parcel.readString()
        cap = parcel.readString()
        dueDate = parcel.readString()
        reviewScore = parcel.readString()
        remarks = parcel.readString()
        // Returns null if null was written, and uses the PicturesData companion as the element
        // creator.
        pictures = parcel.createTypedArrayList(PicturesData)
    }

    // Writes in the order the constructor reads. A new field needs the same slot in both, or every
    // later value lands in the wrong property.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(no)
        parcel.writeValue(id)
        parcel.writeString(point)
        parcel.writeString(pointCode)
        parcel.writeString(note)
        parcel.writeValue(position)
        parcel.writeString(nature)
        parcel.writeString(comments)
        parcel.writeString(score)
        parcel.writeString(cap)
        parcel.writeString(dueDate)
        parcel.writeString(reviewScore)
        parcel.writeString(remarks)
        parcel.writeTypedList(pictures)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Exposed as the static CREATOR field that Android uses to rebuild PointsTab instances,
    // including those nested in Points.
    companion object CREATOR : Parcelable.Creator<PointsTab> {
        override fun createFromParcel(parcel: Parcel): PointsTab {
            return PointsTab(parcel)
        }

        override fun newArray(size: Int): Array<PointsTab?> {
            return arrayOfNulls(size)
        }
    }
}
