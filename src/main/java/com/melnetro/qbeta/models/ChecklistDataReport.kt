/*
 * Wraps the list of ChecklistReport rows under the JSON key checklist and parcels that list as its
 * only content. Each row is written and rebuilt by ChecklistReport's own parcel methods, so that
 * class's field order governs the nested data.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ChecklistDataReport() : Parcelable {
    @SerializedName("checklist")
    var checklist: List<ChecklistReport>? = null

    constructor(parcel: Parcel) : this() {
        checklist = parcel.createTypedArrayList(ChecklistReport.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(checklist)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChecklistDataReport> {
        override fun createFromParcel(parcel: Parcel): ChecklistDataReport {
            return ChecklistDataReport(parcel)
        }

        override fun newArray(size: Int): Array<ChecklistDataReport?> {
            return arrayOfNulls(size)
        }
    }
}
