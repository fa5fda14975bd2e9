/*
 * Carries a set of nullable integer counts, two strings and a PicturesData list, and moves them
 * through an Android Parcel. writeToParcel writes every property in a fixed order, and the Parcel
 * constructor, reached through CREATOR.createFromParcel, reads them back in that same order. The
 * no-argument constructor leaves everything null, which lets Gson create the object before filling
 * it from JSON.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class FabricData() : Parcelable {
    var id: Int? = null
    var lotNo: Int? = null
    var rollNo: Int? = null
    var width: Int? = null
    var ticketYards: Int? = null
    var actualYards: Int? = null
    var holes: Int? = null
    var slubs: Int? = null
    var stains: Int? = null
    var fly: Int? = null
    var other: Int? = null
    var result: String? = null
    var dateTime: String? = null
    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null

    /**
     * Reads must mirror writeToParcel exactly, since a Parcel holds no field names. readValue
     * turns a written null back into null, and as? Int gives null instead of throwing when the
     * value is not an Int.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        lotNo = parcel.readValue(Int::class.java.classLoader) as? Int
        rollNo = parcel.readValue(Int::class.java.classLoader) as? Int
        width = parcel.readValue(Int::class.java.classLoader) as? Int
        ticketYards = parcel.readValue(Int::class.java.classLoader) as? Int
        actualYards = parcel.readValue(Int::class.java.classLoader) as? Int
        holes = parcel.readValue(Int::class.java.classLoader) as? Int
        slubs = parcel.readValue(Int::class.java.classLoader) as? Int
        stains = parcel.readValue(Int::class.java.classLoader) as? Int
        fly = parcel.readValue(Int::class.java.classLoader) as? Int
        other = parcel.readValue(Int::class.java.classLoader) as? Int
        result = parcel.readString()
        dateTime = parcel.readString()
        // Returns null when a null list was written, so a missing pictures list stays missing
        // rather than becoming empty.
        pictures = parcel.createTypedArrayList(PicturesData.CREATOR)
    }

    /**
     * Nullable Ints go through writeValue, which tags each value's type so that null survives the
     * trip. Any new property must be added here and in the Parcel constructor at the same
     * position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(lotNo)
        parcel.writeValue(rollNo)
        parcel.writeValue(width)
        parcel.writeValue(ticketYards)
        parcel.writeValue(actualYards)
        parcel.writeValue(holes)
        parcel.writeValue(slubs)
        parcel.writeValue(stains)
        parcel.writeValue(fly)
        parcel.writeValue(other)
        parcel.writeString(result)
        parcel.writeString(dateTime)
        parcel.writeTypedList(pictures)
    }

    /**
     * Zero, since no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Kotlin exposes this companion as the static CREATOR field that Android looks up to rebuild
     * FabricData, including inside typed lists.
     */
    companion object CREATOR : Parcelable.Creator<FabricData> {
        override fun createFromParcel(parcel: Parcel): FabricData {
            return FabricData(parcel)
        }

        override fun newArray(size: Int): Array<FabricData?> {
            return arrayOfNulls(size)
        }
    }
}
