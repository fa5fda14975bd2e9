/*
 * Holds text details about one subcontractor, namely tier, type, name, address, purpose, floors,
 * fire certificate and building approval, and moves them through a Parcel.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class SubContractors() : Parcelable {


    var tier: String? = null
    var type: String? = null
    var name: String? = null
    var address: String? = null
    var purpose: String? = null
    /**
     * floors is a String, not a number, so it is parcelled with writeString like the other fields
     * and may be null.
     */
    var floors: String? = null
    var fireCertificate: String? = null
    var buildingApproval: String? = null


    /**
     * All eight fields are Strings read in the order writeToParcel writes them. Swapping two lines
     * would silently put one field's text into another, since no type check tells them apart.
     */
    constructor(parcel: Parcel) : this() {
        tier = parcel.readString()
        type = parcel.readString()
        name = parcel.readString()
        address = parcel.readString()
        purpose = parcel.readString()
        floors = parcel.readString()
        fireCertificate = parcel.readString()
        buildingApproval = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tier)
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(purpose)
        parcel.writeString(floors)
        parcel.writeString(fireCertificate)
        parcel.writeString(buildingApproval)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubContractors> {
        override fun createFromParcel(parcel: Parcel): SubContractors {
            return SubContractors(parcel)
        }

        override fun newArray(size: Int): Array<SubContractors?> {
            return arrayOfNulls(size)
        }
    }
}
