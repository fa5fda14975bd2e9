/*
 * One filled-in checklist line (id, type, label, value, comments, position) that can cross Android
 * components as a Parcel. Fields are written and read in one fixed order, so changing or inserting
 * a field in one method but not the other shifts every later read.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class ChecklistData() : Parcelable {
    var id: Int? = null
    var type: String? = null
    var label: String? = null
    var value: String? = null
    var comments: String? = null
    var position: Int? = null

    constructor(parcel: Parcel) : this() {
        // The as? cast yields null when the stored value is null or not an Int, instead of
        // throwing.
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        type = parcel.readString()
        label = parcel.readString()
        value = parcel.readString()
        comments = parcel.readString()
        position = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(type)
        parcel.writeString(label)
        parcel.writeString(value)
        parcel.writeString(comments)
        parcel.writeValue(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChecklistData> {
        override fun createFromParcel(parcel: Parcel): ChecklistData {
            return ChecklistData(parcel)
        }

        override fun newArray(size: Int): Array<ChecklistData?> {
            return arrayOfNulls(size)
        }
    }
}
