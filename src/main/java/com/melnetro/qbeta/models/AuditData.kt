/*
 * AuditData holds one audit report, with plain text fields for the header values and nested model
 * objects or lists for each report section. Gson can fill it from JSON, and Android can pass it
 * between components as a Parcelable. The secondary constructor reads a Parcel in exactly the
 * order that writeToParcel writes it. Any field added, removed or moved must change both methods
 * the same way. CREATOR is the entry point Android uses to rebuild instances from a Parcel.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The primary constructor takes no arguments and leaves every property null. The Parcel
 * constructor delegates to it, and it also lets Gson create an empty instance before setting
 * fields.
 */
class AuditData() : Parcelable {

    /**
     * Header fields are nullable Strings, so a missing JSON key or a null written to the Parcel
     * comes back as null rather than failing.
     */
    var auditCode: String? = null

    var auditor: String? = null

    var auditDate: String? = null

    var auditType: String? = null

    var auditCategory: String? = null

    var auditSections: String? = null

    var brand: String? = null

    var vendor: String? = null

    var unit: String? = null

    /**
     * Scores are kept as text exactly as received, so any arithmetic on them needs an explicit
     * parse that handles null or non-numeric values.
     */
    var totalScore: String? = null

    var scoreObtained: String? = null

    var auditResult: String? = null

    var latitude: String? = null

    var longitude: String? = null

    var dateTime: String? = null

    var frontPicture: String? = null

    var backPicture: String? = null

    @SerializedName("observations")
    var observations: List<SizeSpecs>? = null

    @SerializedName("vendorProfile")
    var vendorProfile: ProfileData? = null

    @SerializedName("attendance")
    var attendance: Attendance? = null

    @SerializedName("supplyChain")
    var supplyChain: SupplyChain? = null

    @SerializedName("certifications")
    var certifications: List<Certifications>? = null

    @SerializedName("cap")
    var cap: List<CapData>? = null

    @SerializedName("auditDetails")
    var auditDetails: AuditDetails? = null

    @SerializedName("exceptionalSheet")
    var exceptionalSheet: ExceptionalSheet? = null

    @SerializedName("signatures")
    var signatures: com.melnetro.qbeta.models.Signatures? = null

    @SerializedName("styleProgression")
    var styleProgression: StyleProgression? = null

    /**
     * brandProgression has the same type as styleProgression, so both use one parcel format and
     * only their position in the read and write order tells them apart.
     */
    @SerializedName("brandProgression")
    var brandProgression: StyleProgression? = null

    @SerializedName("workmanship")
    var workmanship: Workmanship? = null

    @SerializedName("ppMeeting")
    var ppMeeting: List<WorkmanshipDefects>? = null

    @SerializedName("workmanshipDefects")
    var workmanshipDefects: List<WorkmanshipDefects>? = null

    @SerializedName("ootPoints")
    var ootPoints: List<WorkmanshipDefects>? = null

    @SerializedName("productQuantities")
    var productQuantities: ProductQuantities? = null

    @SerializedName("measurements")
    var measurements: Measurements? = null

    @SerializedName("labeling")
    var labeling: PackLab? = null

    @SerializedName("packaging")
    var packaging: PackLab? = null

    @SerializedName("comments")
    var comments: PackLab? = null

    @SerializedName("reportFormats")
    var reportFormats: PackLab? = null

    @SerializedName("packagingLabelingImages")
    var packagingLabelingImages: List<PackLab>? = null

    @SerializedName("overallResult")
    var overallResult: OverallResult? = null

    @SerializedName("generalDetails")
    var generalDetails: GeneralDetails? = null

    @SerializedName("trims")
    var trims: Trims? = null

    @SerializedName("garments")
    var garments: Garments? = null

    @SerializedName("productSafety")
    var productSafety: ProductSafetyData? = null

    @SerializedName("accessories")
    var accessories: AccessoriesData? = null

    @SerializedName("checklist")
    var checklist: ChecklistDataReport? = null

    @SerializedName("fabricMeasurements")
    var fabricMeasurements: List<FabricData>? = null

    @SerializedName("greigeFabric")
    var greigeFabric: List<GreigeData>? = null

    /**
     * productConformity, weightConformity and assortment reuse the Workmanship type, so each one's
     * meaning comes only from the JSON key and the parcel position.
     */
    @SerializedName("productConformity")
    var productConformity: Workmanship? = null

    @SerializedName("weightConformity")
    var weightConformity: Workmanship? = null

    @SerializedName("assortment")
    var assortment: Workmanship? = null

    @SerializedName("eanCodes")
    var eanCodes: PackLab? = null

    /**
     * Each read here must match the write at the same position in writeToParcel. A mismatch either
     * throws while unparcelling or quietly puts data into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        auditCode = parcel.readString()
        auditor = parcel.readString()
        auditDate = parcel.readString()
        auditType = parcel.readString()
        auditCategory = parcel.readString()
        auditSections = parcel.readString()
        brand = parcel.readString()
        vendor = parcel.readString()
        unit = parcel.readString()
        totalScore = parcel.readString()
        scoreObtained = parcel.readString()
        auditResult = parcel.readString()
        latitude = parcel.readString()
        longitude = parcel.readString()
        dateTime = parcel.readString()
        frontPicture = parcel.readString()
        backPicture = parcel.readString()
        // createTypedArrayList uses the companion Creator of the element type and returns null
        // when the list was written as null. The field's null-or-empty state therefore survives
        // the round trip.
        observations = parcel.createTypedArrayList(SizeSpecs)
        // The class loader of the expected type resolves the class name that writeParcelable
        // stored. A null object written earlier reads back as null.
        vendorProfile = parcel.readParcelable(ProfileData::class.java.classLoader)
        attendance = parcel.readParcelable(Attendance::class.java.classLoader)
        supplyChain = parcel.readParcelable(SupplyChain::class.java.classLoader)
        certifications = parcel.createTypedArrayList(Certifications)
        cap = parcel.createTypedArrayList(CapData)
        auditDetails = parcel.readParcelable(AuditDetails::class.java.classLoader)
        exceptionalSheet = parcel.readParcelable(ExceptionalSheet::class.java.classLoader)
        signatures = parcel.readParcelable(com.melnetro.qbeta.models.Signatures::class.java.classLoader)
        styleProgression = parcel.readParcelable(StyleProgression::class.java.classLoader)
        brandProgression = parcel.readParcelable(StyleProgression::class.java.classLoader)
        workmanship = parcel.readParcelable(Workmanship::class.java.classLoader)
        // These three lists share the element type WorkmanshipDefects, so swapping their order
        // would raise no error. Each list would just land in the wrong property.
        ppMeeting = parcel.createTypedArrayList(WorkmanshipDefects)
        workmanshipDefects = parcel.createTypedArrayList(WorkmanshipDefects)
        ootPoints = parcel.createTypedArrayList(WorkmanshipDefects)
        productQuantities= parcel.readParcelable(ProductQuantities::class.java.classLoader)
        measurements = parcel.readParcelable(Measurements::class.java.classLoader)
        // Like the lists above, labeling, packaging, comments, reportFormats and later eanCodes
        // all have type PackLab, so only their order keeps them apart.
        labeling = parcel.readParcelable(PackLab::class.java.classLoader)
        packaging = parcel.readParcelable(PackLab::class.java.classLoader)
        comments   = parcel.readParcelable(PackLab::class.java.classLoader)
        reportFormats = parcel.readParcelable(PackLab::class.java.classLoader)
        packagingLabelingImages = parcel.createTypedArrayList(PackLab)
        overallResult= parcel.readParcelable(OverallResult::class.java.classLoader)
        generalDetails = parcel.readParcelable(GeneralDetails::class.java.classLoader)
        trims = parcel.readParcelable(Trims::class.java.classLoader)
        garments = parcel.readParcelable(Garments::class.java.classLoader)
        productSafety = parcel.readParcelable(ProductSafetyData::class.java.classLoader)
        accessories = parcel.readParcelable(AccessoriesData::class.java.classLoader)
        checklist = parcel.readParcelable(ChecklistDataReport::class.java.classLoader)
        fabricMeasurements = parcel.createTypedArrayList(FabricData)
        greigeFabric = parcel.createTypedArrayList(GreigeData)
        productConformity = parcel.readParcelable(Workmanship::class.java.classLoader)
        weightConformity = parcel.readParcelable(Workmanship::class.java.classLoader)
        assortment = parcel.readParcelable(Workmanship::class.java.classLoader)
        eanCodes = parcel.readParcelable(PackLab::class.java.classLoader)
    }

    /**
     * Values are written in the same order as the Parcel constructor reads them. Strings and
     * nullable lists are length-prefixed, and nested objects are written with their class name so
     * they can be rebuilt.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auditCode)
        parcel.writeString(auditor)
        parcel.writeString(auditDate)
        parcel.writeString(auditType)
        parcel.writeString(auditCategory)
        parcel.writeString(auditSections)
        parcel.writeString(brand)
        parcel.writeString(vendor)
        parcel.writeString(unit)
        parcel.writeString(totalScore)
        parcel.writeString(scoreObtained)
        parcel.writeString(auditResult)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(dateTime)
        parcel.writeString(frontPicture)
        parcel.writeString(backPicture)
        // writeTypedList writes each element through its own writeToParcel without a class name.
        // The reading side must therefore name the exact element Creator, which the Parcel
        // constructor does.
        parcel.writeTypedList(observations)
        // writeParcelable passes flags down so nested objects see the same write context as this
        // one.
        parcel.writeParcelable(vendorProfile, flags)
        parcel.writeParcelable(attendance, flags)
        parcel.writeParcelable(supplyChain, flags)
        parcel.writeTypedList(certifications)
        parcel.writeTypedList(cap)
        parcel.writeParcelable(auditDetails, flags)
        parcel.writeParcelable(exceptionalSheet, flags)
        parcel.writeParcelable(signatures, flags)
        parcel.writeParcelable(styleProgression, flags)
        parcel.writeParcelable(brandProgression, flags)
        parcel.writeParcelable(workmanship, flags)
        parcel.writeTypedList(ppMeeting)
        parcel.writeTypedList(workmanshipDefects)
        parcel.writeTypedList(ootPoints)
        parcel.writeParcelable(productQuantities, flags)
        parcel.writeParcelable(measurements, flags)
        parcel.writeParcelable(labeling, flags)
        parcel.writeParcelable(packaging, flags)
        parcel.writeParcelable(comments, flags)
        parcel.writeParcelable(reportFormats, flags)
        parcel.writeTypedList(packagingLabelingImages)
        parcel.writeParcelable(overallResult, flags)
        parcel.writeParcelable(generalDetails, flags)
        parcel.writeParcelable(trims, flags)
        parcel.writeParcelable(garments, flags)
        parcel.writeParcelable(productSafety, flags)
        parcel.writeParcelable(accessories, flags)
        parcel.writeParcelable(checklist, flags)
        parcel.writeTypedList(fabricMeasurements)
        parcel.writeTypedList(greigeFabric)
        parcel.writeParcelable(productConformity, flags)
        parcel.writeParcelable(weightConformity, flags)
        parcel.writeParcelable(assortment, flags)
        // eanCodes is the last value written and must stay the last value read in the Parcel
        // constructor.
        parcel.writeParcelable(eanCodes, flags)
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that Android
     * looks up when it unparcels this class, for example through readParcelable.
     */
    companion object CREATOR : Parcelable.Creator<AuditData> {
        override fun createFromParcel(parcel: Parcel): AuditData {
            return AuditData(parcel)
        }

        /**
         * newArray only allocates a null-filled array of the requested size. Android fills the
         * slots afterwards through createFromParcel.
         */
        override fun newArray(size: Int): Array<AuditData?> {
            return arrayOfNulls(size)
        }
    }


}
