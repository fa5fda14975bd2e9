/*
 * For eight accessory items, holds a pair of nullable strings: an ImNo value and a placement. The
 * object passes between components as a Parcelable. A parcel carries no field names, so the parcel
 * constructor and writeToParcel must list all sixteen fields in the same order. Any new field
 * needs the same position in both.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class AccessoriesData() : Parcelable {
    var mainLabelImNo: String? = null
    var mainLabelPlacement: String? = null

    var leatherPatchImNo: String? = null
    var leatherPatchPlacement: String? = null

    var cncImNo: String? = null
    var cncPlacement: String? = null

    var poIdImNo: String? = null
    var poIdPlacement: String? = null

    var interFacingImNo: String? = null
    var interFacingPlacement: String? = null

    var elasticImNo: String? = null
    var elasticPlacement: String? = null

    var hangTagImNo: String? = null
    var hangTagPlacement: String? = null

    var upcImNo: String? = null
    var upcPlacement: String? = null

    /**
     * Reads the sixteen strings in exactly the order writeToParcel writes them. A null written by
     * writeString comes back as null.
     */
    constructor(parcel: Parcel) : this() {
        mainLabelImNo = parcel.readString()
        mainLabelPlacement = parcel.readString()
        leatherPatchImNo = parcel.readString()
        leatherPatchPlacement = parcel.readString()
        cncImNo = parcel.readString()
        cncPlacement = parcel.readString()
        poIdImNo = parcel.readString()
        poIdPlacement = parcel.readString()
        interFacingImNo = parcel.readString()
        interFacingPlacement = parcel.readString()
        elasticImNo = parcel.readString()
        elasticPlacement = parcel.readString()
        hangTagImNo = parcel.readString()
        hangTagPlacement = parcel.readString()
        upcImNo = parcel.readString()
        upcPlacement = parcel.readString()
    }

    /**
     * For each item, ImNo is written first and then Placement, with items in declaration order
     * from mainLabel to upc. Reordering any line here without the same change in the constructor
     * would shift every later value into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mainLabelImNo)
        parcel.writeString(mainLabelPlacement)
        parcel.writeString(leatherPatchImNo)
        parcel.writeString(leatherPatchPlacement)
        parcel.writeString(cncImNo)
        parcel.writeString(cncPlacement)
        parcel.writeString(poIdImNo)
        parcel.writeString(poIdPlacement)
        parcel.writeString(interFacingImNo)
        parcel.writeString(interFacingPlacement)
        parcel.writeString(elasticImNo)
        parcel.writeString(elasticPlacement)
        parcel.writeString(hangTagImNo)
        parcel.writeString(hangTagPlacement)
        parcel.writeString(upcImNo)
        parcel.writeString(upcPlacement)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR is the companion name Android looks up to rebuild the object from a parcel. newArray
     * only allocates null slots.
     */
    companion object CREATOR : Parcelable.Creator<AccessoriesData> {
        override fun createFromParcel(parcel: Parcel): AccessoriesData {
            return AccessoriesData(parcel)
        }

        override fun newArray(size: Int): Array<AccessoriesData?> {
            return arrayOfNulls(size)
        }
    }
}
