/*
 * Gson-mapped, Parcelable holder of five lists: three of StyleDetails and two of NameId. The
 * Parcel constructor and writeToParcel make one round trip. They must keep the same field order,
 * because a Parcel carries no field names.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WeightConformity():Parcelable {
    @SerializedName("fabricWeightConformity")
    var fabricWeightConformity: List<StyleDetails>? = null
    @SerializedName("pieceWeightConformity")
    var pieceWeightConformity: List<StyleDetails>? = null
    @SerializedName("eanCodes")
    var eanCodes: List<StyleDetails>? = null
    @SerializedName("position")
    var position: List<NameId>? = null
    @SerializedName("caption")
    var caption: List<NameId>? = null
    /**
     * A list that writeTypedList wrote as null comes back here as null, not as an empty list.
     */
    constructor(parcel: Parcel) : this() {
        fabricWeightConformity = parcel.createTypedArrayList(StyleDetails.CREATOR)
        pieceWeightConformity = parcel.createTypedArrayList(StyleDetails.CREATOR)
        eanCodes = parcel.createTypedArrayList(StyleDetails.CREATOR)
        position = parcel.createTypedArrayList(NameId.CREATOR)
        caption = parcel.createTypedArrayList(NameId.CREATOR)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(fabricWeightConformity)
        parcel.writeTypedList(pieceWeightConformity)
        parcel.writeTypedList(eanCodes)
        parcel.writeTypedList(position)
        parcel.writeTypedList(caption)
    }

    /**
     * Named CREATOR so Android can find it when it rebuilds the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<WeightConformity> {
        override fun createFromParcel(parcel: Parcel): WeightConformity {
            return WeightConformity(parcel)
        }

        override fun newArray(size: Int): Array<WeightConformity?> {
            return arrayOfNulls(size)
        }
    }
}
