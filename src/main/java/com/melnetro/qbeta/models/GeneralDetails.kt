/*
 * Carries eleven nullable String fields through an Android Parcel. A Parcel stores values by
 * position and has no keys, so the Parcel constructor and writeToParcel must handle the fields in
 * exactly the same order. CREATOR is the factory Android uses to rebuild instances and to allocate
 * arrays of them.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class GeneralDetails() : Parcelable {
    var documentDate: String? = null
    var specsDate: String? = null
    var reviewDate: String? = null
    var approvalDate: String? = null
    var washNonWash: String? = null
    var washType: String? = null
    var washTestReport: String? = null
    var fabricType: String? = null
    var gmtGsm: String? = null
    var gsmActual: String? = null
    var gmtDescription: String? = null

    /**
     * Restores the fields in the order writeToParcel wrote them. Adding a read without its
     * matching write shifts every later field, and so does reordering one; null strings come back
     * as null.
     */
    constructor(parcel: Parcel) : this() {
        documentDate = parcel.readString()
        specsDate = parcel.readString()
        reviewDate = parcel.readString()
        approvalDate = parcel.readString()
        washNonWash = parcel.readString()
        washType = parcel.readString()
        washTestReport = parcel.readString()
        fabricType = parcel.readString()
        gmtGsm = parcel.readString()
        gsmActual = parcel.readString()
        gmtDescription = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentDate)
        parcel.writeString(specsDate)
        parcel.writeString(reviewDate)
        parcel.writeString(approvalDate)
        parcel.writeString(washNonWash)
        parcel.writeString(washType)
        parcel.writeString(washTestReport)
        parcel.writeString(fabricType)
        parcel.writeString(gmtGsm)
        parcel.writeString(gsmActual)
        parcel.writeString(gmtDescription)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GeneralDetails> {
        override fun createFromParcel(parcel: Parcel): GeneralDetails {
            return GeneralDetails(parcel)
        }

        override fun newArray(size: Int): Array<GeneralDetails?> {
            return arrayOfNulls(size)
        }
    }


}
