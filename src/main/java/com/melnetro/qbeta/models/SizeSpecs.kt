/*
 * Holds one size's specification values: ids, a name, quantity and allowed defect counts, a sample
 * size, and two lists of Points. Gson fills it from JSON, and Android passes it between components
 * as a Parcelable. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them, and CREATOR rebuilds instances from that stream. Any field that is added, removed or
 * reordered must therefore change both methods together.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class SizeSpecs() : Parcelable {
    var styleId: Int? = null
    var sizeId: Int? = null
    var poSizeId: Int? = null
    var styleSizeId: Int? = null
    var setId: Int? = null
    var id: Int? = null
    var name: String? = null
    var quantity: Quantity? = null
    var defectsAllowed: Quantity? = null
    var sampleSize: Int? = null

    @SerializedName("points")
    var points: List<Points>? = null

    @SerializedName("categories")
    var categories: List<Points>? = null

    /**
     * Nullable Ints go through readValue, which restores null from its type tag, and the as? cast
     * turns a value of another type into null instead of throwing.
     */
    constructor(parcel: Parcel) : this() {
        styleId = parcel.readValue(Int::class.java.classLoader) as? Int
        sizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        poSizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        styleSizeId = parcel.readValue(Int::class.java.classLoader) as? Int
        setId = parcel.readValue(Int::class.java.classLoader) as? Int
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        quantity = parcel.readParcelable(Quantity::class.java.classLoader)
        defectsAllowed = parcel.readParcelable(Quantity::class.java.classLoader)
        sampleSize = parcel.readValue(Int::class.java.classLoader) as? Int
        // Both lists use the Points creator, and a list written as null comes back as null, not
        // empty.
        points = parcel.createTypedArrayList(Points)
        categories = parcel.createTypedArrayList(Points)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(styleId)
        parcel.writeValue(sizeId)
        parcel.writeValue(poSizeId)
        parcel.writeValue(styleSizeId)
        parcel.writeValue(setId)
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeParcelable(quantity, flags)
        parcel.writeParcelable(defectsAllowed, flags)
        parcel.writeValue(sampleSize)
        parcel.writeTypedList(points)
        parcel.writeTypedList(categories)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SizeSpecs> {
        override fun createFromParcel(parcel: Parcel): SizeSpecs {
            return SizeSpecs(parcel)
        }

        override fun newArray(size: Int): Array<SizeSpecs?> {
            return arrayOfNulls(size)
        }
    }
}
