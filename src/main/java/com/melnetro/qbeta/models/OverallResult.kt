/*
 * Groups one ResultRemarks per category into a single object that Gson fills from JSON and Android
 * can pass inside a Parcel. Each category is written with writeParcelable and read back with
 * readParcelable in the same fixed sequence. Adding a category therefore means extending both
 * methods at the same position.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OverallResult() : Parcelable {
    // 5 Categories: Conformity, packingLabeling, functionality, safety, moistureCheck
    @SerializedName("conformity")
    var conformity : ResultRemarks? = null
    @SerializedName("packingLabeling")
    var packingLabeling : ResultRemarks? = null
    @SerializedName("functionality")
    var functionality : ResultRemarks? = null
    @SerializedName("safety")
    var safety : ResultRemarks? = null
    @SerializedName("moistureCheck")
    var moistureCheck : ResultRemarks? = null

    constructor(parcel: Parcel) : this() {
        // Passing the ResultRemarks class loader lets the parcel resolve the class name that
        // writeParcelable stores ahead of each entry; a null category is written as null and read
        // back as null.
        conformity = parcel.readParcelable(ResultRemarks::class.java.classLoader)
        packingLabeling = parcel.readParcelable(ResultRemarks::class.java.classLoader)
        functionality = parcel.readParcelable(ResultRemarks::class.java.classLoader)
        safety = parcel.readParcelable(ResultRemarks::class.java.classLoader)
        moistureCheck = parcel.readParcelable(ResultRemarks::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(conformity, flags)
        parcel.writeParcelable(packingLabeling, flags)
        parcel.writeParcelable(functionality, flags)
        parcel.writeParcelable(safety, flags)
        parcel.writeParcelable(moistureCheck, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OverallResult> {
        override fun createFromParcel(parcel: Parcel): OverallResult {
            return OverallResult(parcel)
        }

        override fun newArray(size: Int): Array<OverallResult?> {
            return arrayOfNulls(size)
        }
    }
}
