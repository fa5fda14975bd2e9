/*
 * One defect entry with a numeric code, type and position plus its text, made Parcelable so it can
 * travel inside the TopDefects lists.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class TopDefectsList() : Parcelable {
    var codeId: Int = 0
    var typeId: Int = 0
    var position: Int = 0
    var defect: String? = null

    constructor(parcel: Parcel) : this() {
        // The three ints use primitive readInt in the same order that writeInt wrote them; they
        // default to 0 and cannot be null, unlike defect.
        codeId = parcel.readInt()
        typeId = parcel.readInt()
        position = parcel.readInt()
        defect = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(codeId)
        parcel.writeInt(typeId)
        parcel.writeInt(position)
        parcel.writeString(defect)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TopDefectsList> {
        override fun createFromParcel(parcel: Parcel): TopDefectsList {
            return TopDefectsList(parcel)
        }

        override fun newArray(size: Int): Array<TopDefectsList?> {
            return arrayOfNulls(size)
        }
    }
}
