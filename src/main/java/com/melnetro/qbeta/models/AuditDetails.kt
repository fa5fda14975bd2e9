/*
 * Holds one audit report's details, filled by Gson from JSON and passed between Android components
 * as a Parcelable. Gson matches unannotated fields by their own names, while the annotated ones
 * name their JSON keys. The Parcel constructor and writeToParcel move the same fields in one fixed
 * order, and nested NameAId, Style, DefectsAllowed and AqlData values go through their own
 * Parcelable code. The CREATOR companion lets Android rebuild instances.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class AuditDetails() : Parcelable {
    var reportId: Int? = null
    var auditorId: Int? = null
    var auditDate: String? = null
    var auditor: String? = null
    var auditStage: String? = null
    var sampleType: String? = null
    var wash: String? = null
    var destination: String? = null
    var requiredDate: String? = null
    var orderQty: Int? = null
    var colors: String? = null
    var sampleSize: Int? = null
    var sampleChecked: Int? = null
    var comments: String? = null
    var auditResult: String? = null
    var picture: String? = null
    var splFeatures: String? = null
    var inspectionLevel: Int? = null
    var dr: Float? = null

    @SerializedName("po")
    var po: NameAId? = null

    @SerializedName("brand")
    var brand: NameAId? = null

    @SerializedName("vendor")
    var vendor: NameAId? = null

    @SerializedName("season")
    var season: NameAId? = null

    /**
     * Read from the JSON key "sizes", not from the field name.
     */
    @SerializedName("sizes")
    var sizesList: MutableList<NameAId>? = null

    @SerializedName("sizeQuantities")
    var sizeQuantities: MutableList<NameAId>? = null

    @SerializedName("style")
    var style: Style? = null

    @SerializedName("defectsAllowed")
    var defectsAllowed: DefectsAllowed? = null

    @SerializedName("aql")
    var aql: AqlData? = null

    var hundredPercent: String? = null
    var sections: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel stores no field names,
     * so a read added, moved or removed without its matching write shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        // writeValue tags each value with its type and stores null as a null tag, so this yields
        // the boxed Int or null.
        reportId = parcel.readValue(Int::class.java.classLoader) as? Int
        auditorId = parcel.readValue(Int::class.java.classLoader) as? Int
        auditDate = parcel.readString()
        auditor = parcel.readString()
        auditStage = parcel.readString()
        sampleType = parcel.readString()
        wash = parcel.readString()
        destination = parcel.readString()
        requiredDate = parcel.readString()
        orderQty = parcel.readValue(Int::class.java.classLoader) as? Int
        colors = parcel.readString()
        sampleSize = parcel.readValue(Int::class.java.classLoader) as? Int
        sampleChecked = parcel.readValue(Int::class.java.classLoader) as? Int
        comments = parcel.readString()
        auditResult = parcel.readString()
        picture = parcel.readString()
        splFeatures = parcel.readString()
        inspectionLevel = parcel.readValue(Int::class.java.classLoader) as? Int
        dr = parcel.readValue(Float::class.java.classLoader) as? Float
        // Returns null when writeParcelable wrote a null reference.
        po = parcel.readParcelable(NameAId::class.java.classLoader)
        brand = parcel.readParcelable(NameAId::class.java.classLoader)
        vendor = parcel.readParcelable(NameAId::class.java.classLoader)
        season = parcel.readParcelable(NameAId::class.java.classLoader)
        // NameAId here names its companion, which serves as the Parcelable.Creator; a list written
        // as null comes back null, not empty.
        sizesList = parcel.createTypedArrayList(NameAId)
        sizeQuantities = parcel.createTypedArrayList(NameAId)
        style = parcel.readParcelable(Style::class.java.classLoader)
        defectsAllowed = parcel.readParcelable(DefectsAllowed::class.java.classLoader)
        aql = parcel.readParcelable(AqlData::class.java.classLoader)
    }

    /**
     * Nullable numbers go through writeValue, since writeInt or writeFloat cannot store null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(reportId)
        parcel.writeValue(auditorId)
        parcel.writeString(auditDate)
        parcel.writeString(auditor)
        parcel.writeString(auditStage)
        parcel.writeString(sampleType)
        parcel.writeString(wash)
        parcel.writeString(destination)
        parcel.writeString(requiredDate)
        parcel.writeValue(orderQty)
        parcel.writeString(colors)
        parcel.writeValue(sampleSize)
        parcel.writeValue(sampleChecked)
        parcel.writeString(comments)
        parcel.writeString(auditResult)
        parcel.writeString(picture)
        parcel.writeString(splFeatures)
        parcel.writeValue(inspectionLevel)
        parcel.writeValue(dr)
        parcel.writeParcelable(po, flags)
        parcel.writeParcelable(brand, flags)
        parcel.writeParcelable(vendor, flags)
        parcel.writeParcelable(season, flags)
        parcel.writeTypedList(sizesList)
        parcel.writeTypedList(sizeQuantities)
        parcel.writeParcelable(style, flags)
        parcel.writeParcelable(defectsAllowed, flags)
        parcel.writeParcelable(aql, flags)
    }

    /**
     * Returns 0, so no special contents such as file descriptors are declared.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to unparcel AuditDetails objects and arrays.
     */
    companion object CREATOR : Parcelable.Creator<AuditDetails> {
        override fun createFromParcel(parcel: Parcel): AuditDetails {
            return AuditDetails(parcel)
        }

        /**
         * Returns an array of the given size with every slot null.
         */
        override fun newArray(size: Int): Array<AuditDetails?> {
            return arrayOfNulls(size)
        }
    }
}
