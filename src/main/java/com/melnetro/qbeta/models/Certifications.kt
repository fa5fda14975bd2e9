/*
 * Carries one certification entry with its validity, comments and attached pictures, and parcels
 * it field by field. The parcel constructor mirrors writeToParcel's order, and pictures nest as
 * PicturesData through that type's CREATOR.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Certifications() : Parcelable {
    var certification: String? = null
    var valid: String? = null
    var comments: String? = null

    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null


    constructor(parcel: Parcel) : this() {
        certification = parcel.readString()
        valid = parcel.readString()
        comments = parcel.readString()
        // A null list written by writeTypedList comes back null here, not empty, so callers still
        // need a null check.
        pictures = parcel.createTypedArrayList(PicturesData.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(certification)
        parcel.writeString(valid)
        parcel.writeString(comments)
        parcel.writeTypedList(pictures)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Certifications> {
        override fun createFromParcel(parcel: Parcel): Certifications {
            return Certifications(parcel)
        }

        override fun newArray(size: Int): Array<Certifications?> {
            return arrayOfNulls(size)
        }
    }
}
