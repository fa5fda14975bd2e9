/*
 * Gson-mapped, Parcelable record of one workmanship entry. It holds nested Parcelable sections,
 * typed lists of checklist and field data, and free-text strings. writeToParcel stores the
 * fourteen properties and the Parcel constructor reads them back in the same order. Both sequences
 * must change together whenever a property is added, dropped or moved.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Workmanship():Parcelable{
    @SerializedName("quantities")
    var quantities: Quantities? = null
    @SerializedName("cartons")
     var cartons: Cartons? = null
    @SerializedName("details")
     var details: Details? = null
    @SerializedName("inspection")
     var inspection: Inspection? = null
    var productionStatus: String? = null
    @SerializedName("productionData")
     var productionData: ProductionData? = null
    @SerializedName("checklist")
     var checklist: List<ChecklistData>? = null
    @SerializedName("fields")
     var fields: List<FieldsData>? = null
    var comments: String? = null
    var auditResult: String? = null
    @SerializedName("observations")
     var observations: List<FieldsData>? = null
    @SerializedName("fabricWeight")
     var fabricWeight: List<FieldsData>? = null
    @SerializedName("pieceWeight")
     var pieceWeight: List<FieldsData>? = null
    @SerializedName("detail")
     var detail: FieldsData? = null

    /**
     * Reads in exactly the writeToParcel order. readParcelable gets each type's class loader so it
     * can find the nested class, and it returns null where a null was written.
     */
    constructor(parcel: Parcel) : this() {
        quantities = parcel.readParcelable(Quantities::class.java.classLoader)
        cartons = parcel.readParcelable(Cartons::class.java.classLoader)
        details = parcel.readParcelable(Details::class.java.classLoader)
        inspection = parcel.readParcelable(Inspection::class.java.classLoader)
        productionStatus = parcel.readString()
        productionData = parcel.readParcelable(ProductionData::class.java.classLoader)
        checklist = parcel.createTypedArrayList(ChecklistData.CREATOR)
        fields = parcel.createTypedArrayList(FieldsData.CREATOR)
        comments = parcel.readString()
        auditResult = parcel.readString()
        observations = parcel.createTypedArrayList(FieldsData.CREATOR)
        fabricWeight = parcel.createTypedArrayList(FieldsData.CREATOR)
        pieceWeight = parcel.createTypedArrayList(FieldsData.CREATOR)
        // detail is a single FieldsData read as a Parcelable, unlike the FieldsData lists above,
        // which are read with createTypedArrayList.
        detail = parcel.readParcelable(FieldsData::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeParcelable and writeString record null markers, so missing sections survive the round
     * trip as null rather than as empty objects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(quantities, flags)
        parcel.writeParcelable(cartons, flags)
        parcel.writeParcelable(details, flags)
        parcel.writeParcelable(inspection, flags)
        parcel.writeString(productionStatus)
        parcel.writeParcelable(productionData, flags)
        parcel.writeTypedList(checklist)
        parcel.writeTypedList(fields)
        parcel.writeString(comments)
        parcel.writeString(auditResult)
        parcel.writeTypedList(observations)
        parcel.writeTypedList(fabricWeight)
        parcel.writeTypedList(pieceWeight)
        parcel.writeParcelable(detail, flags)
    }

    companion object CREATOR : Parcelable.Creator<Workmanship> {
        override fun createFromParcel(parcel: Parcel): Workmanship {
            return Workmanship(parcel)
        }

        override fun newArray(size: Int): Array<Workmanship?> {
            return arrayOfNulls(size)
        }
    }
}
