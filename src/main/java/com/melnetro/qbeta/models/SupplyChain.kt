/*
 * Holds supply-chain answers as nullable strings plus three lists of SubContractors, and carries
 * them between Android components as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so adding, removing or reordering a field on one
 * side means changing the other to match. CREATOR rebuilds instances through that constructor.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

class SupplyChain() : Parcelable {
    var noOfFields: String? = null
    var mainCustomersTurnover: String? = null
    var lastOrder: String? = null
    var factoryInformation: String? = null
    var isSubContracting: String? = null
    var subContractors: List<SubContractors>? = null
    var isOtherCompanies: String? = null
    var companies: List<SubContractors>? = null
    var noOfBuildings: String? = null
    var buildings: List<SubContractors>? = null

    constructor(parcel: Parcel) : this() {
        noOfFields = parcel.readString()
        mainCustomersTurnover = parcel.readString()
        lastOrder = parcel.readString()
        factoryInformation = parcel.readString()
        isSubContracting = parcel.readString()
        // Uses the companion Creator of SubContractors; a list that writeTypedList wrote as null
        // comes back as null, not as an empty list.
        subContractors = parcel.createTypedArrayList(SubContractors)
        isOtherCompanies = parcel.readString()
        companies = parcel.createTypedArrayList(SubContractors)
        noOfBuildings = parcel.readString()
        buildings = parcel.createTypedArrayList(SubContractors)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(noOfFields)
        parcel.writeString(mainCustomersTurnover)
        parcel.writeString(lastOrder)
        parcel.writeString(factoryInformation)
        parcel.writeString(isSubContracting)
        // Must stay between isSubContracting and isOtherCompanies to match the read side.
        parcel.writeTypedList(subContractors)
        parcel.writeString(isOtherCompanies)
        parcel.writeTypedList(companies)
        parcel.writeString(noOfBuildings)
        parcel.writeTypedList(buildings)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SupplyChain> {
        override fun createFromParcel(parcel: Parcel): SupplyChain {
            return SupplyChain(parcel)
        }

        override fun newArray(size: Int): Array<SupplyChain?> {
            return arrayOfNulls(size)
        }
    }
}
