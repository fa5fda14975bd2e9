/*
 * Holds a factory or vendor profile as nullable strings plus a list of pictures, and lets it cross
 * Android component boundaries as a Parcelable. The parcel constructor and writeToParcel form a
 * pair: the constructor reads values back in the exact sequence writeToParcel wrote them, so the
 * two lists must stay aligned line for line. The CREATOR companion is what the platform calls to
 * rebuild instances, and it hands off to the parcel constructor. Only pictures carries an explicit
 * Gson key, so the other fields map by their property names.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The no-argument primary constructor leaves every field null, which is the starting state Gson or
 * a caller fills in.
 */
class ProfileData() : Parcelable {
    var vendor: String? = null
    var dateOfFoundation: String? = null
    var productRange: String? = null
    var ownership: String? = null

    var productionCapability: String? = null
    var factoryArea: String? = null
    var productionCapacity: String? = null
    var stitchingMachines: String? = null
    var activeCustomers: String? = null
    var approvedCustomers: String? = null

    var permanentEmployees: String? = null
    var maleEmployees: String? = null
    var femaleEmployees: String? = null

    var certifications: String? = null
    var thirdPartyComplianceAudits: String? = null

    var annualTurnoverVolume: String? = null
    var annualTurnoverValue: String? = null

    var factoryAddress: String? = null
    var factoryCrName: String? = null
    var factoryCrPhone: String? = null
    var factoryCrEmail: String? = null
    var factoryOwnership: String? = null


    /**
     * A field added anywhere here must also be written in writeToParcel and read in the parcel
     * constructor at the same position, or every later value shifts into the wrong property.
     */
    var totalEmployees: String? = null
    var temporaryEmployees: String? = null
    var contractualEmployees: String? = null
    var peakSeasonMonth: String? = null
    var lowSeasonMonth: String? = null
    var ageOfFacility: String? = null
    var monthlyEmployeeTurnover: String? = null
    var rslPolicy: String? = null
    var rslCompliant: String? = null
    var majorBuyers: String? = null
    var subContractors: String? = null
    var bestPractices: String? = null
    var apprenticeProgram: String? = null
    var communicationChannel: String? = null
    var documentedOrientation: String? = null
    var gratuityPfBenefits: String? = null
    var multiStoreyBuilding: String? = null
    var hazardousChemicals: String? = null
    var wasteWater: String? = null
    var canteen: String? = null
    var childCare: String? = null
    var dormotories: String? = null
    var generalObservations: String? = null
    /**
     * The annotation pins the JSON key to pictures, so renaming the property does not change what
     * Gson reads or writes.
     */
    @SerializedName("pictures")
    var pictures: List<PicturesData>? = null

    /**
     * Parcel keeps no field names, so position alone decides which value lands in which property;
     * a string written as null reads back as null.
     */
    constructor(parcel: Parcel) : this() {
        vendor = parcel.readString()
        dateOfFoundation = parcel.readString()
        productRange = parcel.readString()
        ownership = parcel.readString()
        productionCapability = parcel.readString()
        factoryArea = parcel.readString()
        productionCapacity = parcel.readString()
        stitchingMachines = parcel.readString()
        activeCustomers = parcel.readString()
        approvedCustomers = parcel.readString()
        permanentEmployees = parcel.readString()
        maleEmployees = parcel.readString()
        femaleEmployees = parcel.readString()
        certifications = parcel.readString()
        thirdPartyComplianceAudits = parcel.readString()
        annualTurnoverVolume = parcel.readString()
        annualTurnoverValue = parcel.readString()
        factoryAddress = parcel.readString()
        factoryCrName = parcel.readString()
        factoryCrPhone = parcel.readString()
        factoryCrEmail = parcel.readString()
        factoryOwnership = parcel.readString()
        totalEmployees = parcel.readString()
        temporaryEmployees = parcel.readString()
        contractualEmployees = parcel.readString()
        peakSeasonMonth = parcel.readString()
        lowSeasonMonth = parcel.readString()
        ageOfFacility = parcel.readString()
        monthlyEmployeeTurnover = parcel.readString()
        rslPolicy = parcel.readString()
        rslCompliant = parcel.readString()
        majorBuyers = parcel.readString()
        subContractors = parcel.readString()
        bestPractices = parcel.readString()
        apprenticeProgram = parcel.readString()
        communicationChannel = parcel.readString()
        documentedOrientation = parcel.readString()
        gratuityPfBenefits = parcel.readString()
        multiStoreyBuilding = parcel.readString()
        hazardousChemicals = parcel.readString()
        wasteWater = parcel.readString()
        canteen = parcel.readString()
        childCare = parcel.readString()
        dormotories = parcel.readString()
        generalObservations = parcel.readString()
        // Rebuilds each element through the PicturesData creator; a null list written by
        // writeTypedList comes back as null, and an empty list comes back empty.
        pictures = parcel.createTypedArrayList(PicturesData)
    }

    /**
     * Writes every string field in the order they are declared, then the pictures list last; the
     * flags argument is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vendor)
        parcel.writeString(dateOfFoundation)
        parcel.writeString(productRange)
        parcel.writeString(ownership)
        parcel.writeString(productionCapability)
        parcel.writeString(factoryArea)
        parcel.writeString(productionCapacity)
        parcel.writeString(stitchingMachines)
        parcel.writeString(activeCustomers)
        parcel.writeString(approvedCustomers)
        parcel.writeString(permanentEmployees)
        parcel.writeString(maleEmployees)
        parcel.writeString(femaleEmployees)
        parcel.writeString(certifications)
        parcel.writeString(thirdPartyComplianceAudits)
        parcel.writeString(annualTurnoverVolume)
        parcel.writeString(annualTurnoverValue)
        parcel.writeString(factoryAddress)
        parcel.writeString(factoryCrName)
        parcel.writeString(factoryCrPhone)
        parcel.writeString(factoryCrEmail)
        parcel.writeString(factoryOwnership)
        parcel.writeString(totalEmployees)
        parcel.writeString(temporaryEmployees)
        parcel.writeString(contractualEmployees)
        parcel.writeString(peakSeasonMonth)
        parcel.writeString(lowSeasonMonth)
        parcel.writeString(ageOfFacility)
        parcel.writeString(monthlyEmployeeTurnover)
        parcel.writeString(rslPolicy)
        parcel.writeString(rslCompliant)
        parcel.writeString(majorBuyers)
        parcel.writeString(subContractors)
        parcel.writeString(bestPractices)
        parcel.writeString(apprenticeProgram)
        parcel.writeString(communicationChannel)
        parcel.writeString(documentedOrientation)
        parcel.writeString(gratuityPfBenefits)
        parcel.writeString(multiStoreyBuilding)
        parcel.writeString(hazardousChemicals)
        parcel.writeString(wasteWater)
        parcel.writeString(canteen)
        parcel.writeString(childCare)
        parcel.writeString(dormotories)
        parcel.writeString(generalObservations)
        // Written last to match the final read in the parcel constructor; writeTypedList records
        // the length or a null marker before the elements.
        parcel.writeTypedList(pictures)
    }

    /**
     * Returns 0, declaring no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android looks up a static field of that name to unparcel the class.
     */
    companion object CREATOR : Parcelable.Creator<ProfileData> {
        override fun createFromParcel(parcel: Parcel): ProfileData {
            return ProfileData(parcel)
        }

        /**
         * Supplies an all-null array of the requested size for the platform to fill, for example
         * size 3 gives [null, null, null].
         */
        override fun newArray(size: Int): Array<ProfileData?> {
            return arrayOfNulls(size)
        }
    }

}
