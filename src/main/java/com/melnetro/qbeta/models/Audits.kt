/*
 * Holds one audit record as Gson reads it from JSON and lets it be passed between Android
 * components as a Parcelable. Gson fills the properties by name, and the annotated ones use the
 * key given in SerializedName. The Parcel constructor and writeToParcel mirror each other: they
 * read and write the same fields in the same sequence. CREATOR is what Android calls to rebuild an
 * instance, and it delegates to the Parcel constructor. Nested objects and lists go through their
 * own Parcelable code, so every referenced model type has to be Parcelable itself.
 */
package com.melnetro.qbeta.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor gives Gson a no-argument way to build the object, so the property
 * initializers run before JSON values are applied. The Parcel constructor delegates to it for the
 * same defaults.
 */
class Audits() : Parcelable {
	var auditCode: String? = null
	var autoCreateLot: String? = null
	var customSampleSize: String? = null
	var editSampleSize: String? = null
	var commentsFeature: String? = null
	var deviceId: String? = null
	/**
	 * Nullable Int fields such as this one are boxed, so they travel through writeValue and
	 * readValue, which keep null distinct from zero.
	 */
	var reportId: Int? = null
	var picture: String? = null
	var sections: String? = null
	var orderQty: Int? = null
	var offeredQty: Int? = null
	var sampleSize: Int? = null
	var inspectionLevel: Int? = null
	var auditColor: String? = null
	var hundredPercent: String? = null
	var completed: String? = null
	var started: String? = null
	var measurementsUnit: String? = null
	var auditResult: String? = null
	var timeStamp: String? = null
	var specsFlow: String? = null
	var autoLotSizeWise: String? = null
	var editOverallResult: String? = null
	var checkersBlock: String? = null
	/**
	 * The three failure percentages are plain Float with a 0f default, so they can never be null.
	 * A value Gson does not supply stays 0f.
	 */
	var specsFailurePercent: Float = 0f
	var packFailurePercent: Float = 0f
	var assortFailurePercent: Float = 0f
	var productConfMandatory: String? = null
	var weightConfMandatory: String? = null
	var eanCodesMandatory: String? = null
	var assortmentMandatory: String? = null
	var totalScore: String? = null
	var scoreObtained: String? = null
	var sampleType: String? = null
	var status: String? = null
	var wash: String? = null
	var requiredDate: String? = null
	var quantities: String? = null
	var activityCode: String? = null
	var details: String? = null
	var fromDate: String? = null
	var startTime: String? = null
	var endTime: String? = null
	var logo: String? = null

	/**
	 * Each annotated key equals its property name, so the annotations only pin the JSON key if the
	 * property is renamed later.
	 */
	@SerializedName("location")
	var location: TabAuditor? = null

	@SerializedName("exceptionalSheet")
	var exceptionalSheet: ExceptionalSheet? = null

	@SerializedName("auditor")
	var auditor: TabAuditor? = null

	@SerializedName("auditDate")
	var auditDate: AuditDate? = null

	@SerializedName("auditStage")
	var auditStage: AuditStage? = null

	@SerializedName("brand")
	var brand: NameId? = null

	@SerializedName("season")
	var season: NameId? = null

	@SerializedName("auditType")
	var auditType: NameId? = null

	@SerializedName("category")
	var category: NameId? = null

	@SerializedName("unit")
	var unit: NameId? = null

	@SerializedName("vendor")
	var vendor: NameId? = null

	@SerializedName("po")
	var po: PoStyle? = null

	@SerializedName("style")
	var style: PoStyle? = null

	@SerializedName("profile")
	var profile: ProfileData? = null

	@SerializedName("aql")
	var aql: AQL? = null

	/**
	 * The list properties stay null until Gson or the parcel fills them. An empty JSON array gives
	 * an empty list, not null.
	 */
	@SerializedName("sizes")
	var sizes: List<NameId>? = null

	@SerializedName("styleSizes")
	var styleSizes: List<NameId>? = null

	@SerializedName("measurementSets")
	var measurementSets: List<NameId>? = null

	@SerializedName("sizeQuantities")
	var sizeQuantities: List<NameId>? = null

	@SerializedName("sizeSpecs")
	var sizeSpecs: List<SizeSpecs>? = null

	@SerializedName("points")
	var points: List<SizeSpecs>? = null

	@SerializedName("styleDetails")
	var styleDetails: List<StyleDetails>? = null

	@SerializedName("styleComments")
	var styleComments: List<StyleComments>? = null

	@SerializedName("stylesSizes")
	var stylesSizes: List<StyleDetails>? = null

	@SerializedName("captions")
	var captions: List<StyleDetails>? = null

	@SerializedName("defectScreen")
	var defectScreen: DefectScreen? = null

	@SerializedName("checklist")
	var checklist: List<Checklist>? = null

	@SerializedName("lineItems")
	var lineItems: List<LineItems>? = null

	@SerializedName("lotActions")
	var lotActions: DefectScreen? = null

	@SerializedName("colorsWeight")
	var colorsWeight: List<ColorsWeight>? = null

	@SerializedName("weightConformity")
	var weightConformity: WeightConformity? = null

	@SerializedName("eanCodes")
	var eanCodes: WeightConformity? = null

	/**
	 * This property has no annotation, so Gson matches it by its property name alone.
	 */
	var packFailureAql: PackFailureAql? = null

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Inserting, removing or
	 * reordering a field on only one side shifts every later read and corrupts the rest of the
	 * object. Any new field must go at the same position in both methods.
	 */
	constructor(parcel: Parcel) : this() {
		auditCode = parcel.readString()
		autoCreateLot = parcel.readString()
		customSampleSize = parcel.readString()
		editSampleSize = parcel.readString()
		commentsFeature = parcel.readString()
		deviceId = parcel.readString()
		// readValue returns the boxed value or null. For example, a written reportId of 42 comes
		// back as 42, and a written null comes back as null, which the safe cast keeps as null.
		reportId = parcel.readValue(Int::class.java.classLoader) as? Int
		picture = parcel.readString()
		sections = parcel.readString()
		orderQty = parcel.readValue(Int::class.java.classLoader) as? Int
		offeredQty = parcel.readValue(Int::class.java.classLoader) as? Int
		sampleSize = parcel.readValue(Int::class.java.classLoader) as? Int
		inspectionLevel = parcel.readValue(Int::class.java.classLoader) as? Int
		auditColor = parcel.readString()
		hundredPercent = parcel.readString()
		completed = parcel.readString()
		started = parcel.readString()
		measurementsUnit = parcel.readString()
		auditResult = parcel.readString()
		timeStamp = parcel.readString()
		specsFlow = parcel.readString()
		autoLotSizeWise = parcel.readString()
		editOverallResult = parcel.readString()
		checkersBlock = parcel.readString()
		// Matches the three writeFloat calls. Reading these with readValue would misread the
		// stream, because writeFloat writes no type tag.
		specsFailurePercent = parcel.readFloat()
		packFailurePercent = parcel.readFloat()
		assortFailurePercent = parcel.readFloat()
		productConfMandatory = parcel.readString()
		weightConfMandatory = parcel.readString()
		eanCodesMandatory = parcel.readString()
		assortmentMandatory = parcel.readString()
		totalScore = parcel.readString()
		scoreObtained = parcel.readString()
		sampleType = parcel.readString()
		status = parcel.readString()
		wash = parcel.readString()
		requiredDate = parcel.readString()
		quantities = parcel.readString()
		activityCode = parcel.readString()
		details = parcel.readString()
		fromDate = parcel.readString()
		startTime = parcel.readString()
		endTime = parcel.readString()
		logo = parcel.readString()
		// writeParcelable records the concrete class name before the data, so readParcelable needs
		// a class loader that can resolve that class. A null written on the other side reads back
		// as null.
		location = parcel.readParcelable(TabAuditor::class.java.classLoader)
		exceptionalSheet = parcel.readParcelable(ExceptionalSheet::class.java.classLoader)
		auditor = parcel.readParcelable(TabAuditor::class.java.classLoader)
		auditDate = parcel.readParcelable(AuditDate::class.java.classLoader)
		auditStage = parcel.readParcelable(AuditStage::class.java.classLoader)
		brand = parcel.readParcelable(NameId::class.java.classLoader)
		season = parcel.readParcelable(NameId::class.java.classLoader)
		auditType = parcel.readParcelable(NameId::class.java.classLoader)
		category = parcel.readParcelable(NameId::class.java.classLoader)
		unit = parcel.readParcelable(NameId::class.java.classLoader)
		vendor = parcel.readParcelable(NameId::class.java.classLoader)
		po = parcel.readParcelable(PoStyle::class.java.classLoader)
		style = parcel.readParcelable(PoStyle::class.java.classLoader)
		profile = parcel.readParcelable(ProfileData::class.java.classLoader)
		aql = parcel.readParcelable(AQL::class.java.classLoader)
		// Typed lists carry no per-element class names, so each read passes the element type's
		// companion Creator. A list written as null comes back as null, and an empty list comes
		// back as an empty ArrayList.
		sizes = parcel.createTypedArrayList(NameId)
		styleSizes = parcel.createTypedArrayList(NameId)
		measurementSets = parcel.createTypedArrayList(NameId)
		sizeQuantities = parcel.createTypedArrayList(NameId)
		sizeSpecs = parcel.createTypedArrayList(SizeSpecs)
		points = parcel.createTypedArrayList(SizeSpecs)
		styleDetails = parcel.createTypedArrayList(StyleDetails)
		styleComments = parcel.createTypedArrayList(StyleComments)
		stylesSizes = parcel.createTypedArrayList(StyleDetails)
		captions = parcel.createTypedArrayList(StyleDetails)
		lineItems = parcel.createTypedArrayList(LineItems)
		colorsWeight = parcel.createTypedArrayList(ColorsWeight)
		// These two come after the lists here, just as in writeToParcel. Moving them up on one
		// side only would break the pairing.
		weightConformity = parcel.readParcelable(WeightConformity::class.java.classLoader)
		eanCodes = parcel.readParcelable(WeightConformity::class.java.classLoader)
	}

	/**
	 * Writes fields in the exact order the Parcel constructor reads them, and both methods must
	 * change together. The flags are passed down to nested Parcelables unchanged.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(auditCode)
		parcel.writeString(autoCreateLot)
		parcel.writeString(customSampleSize)
		parcel.writeString(editSampleSize)
		parcel.writeString(commentsFeature)
		parcel.writeString(deviceId)
		// writeValue adds a type tag and accepts null, which is why the nullable Int fields use it
		// instead of writeInt.
		parcel.writeValue(reportId)
		parcel.writeString(picture)
		parcel.writeString(sections)
		parcel.writeValue(orderQty)
		parcel.writeValue(offeredQty)
		parcel.writeValue(sampleSize)
		parcel.writeValue(inspectionLevel)
		parcel.writeString(auditColor)
		parcel.writeString(hundredPercent)
		parcel.writeString(completed)
		parcel.writeString(started)
		parcel.writeString(measurementsUnit)
		parcel.writeString(auditResult)
		parcel.writeString(timeStamp)
		parcel.writeString(specsFlow)
		parcel.writeString(autoLotSizeWise)
		parcel.writeString(editOverallResult)
		parcel.writeString(checkersBlock)
		parcel.writeFloat(specsFailurePercent)
		parcel.writeFloat(packFailurePercent)
		parcel.writeFloat(assortFailurePercent)
		parcel.writeString(productConfMandatory)
		parcel.writeString(weightConfMandatory)
		parcel.writeString(eanCodesMandatory)
		parcel.writeString(assortmentMandatory)
		parcel.writeString(totalScore)
		parcel.writeString(scoreObtained)
		parcel.writeString(sampleType)
		parcel.writeString(status)
		parcel.writeString(wash)
		parcel.writeString(requiredDate)
		parcel.writeString(quantities)
		parcel.writeString(activityCode)
		parcel.writeString(details)
		parcel.writeString(fromDate)
		parcel.writeString(startTime)
		parcel.writeString(endTime)
		parcel.writeString(logo)
		// writeParcelable accepts a null object and writes a null marker that readParcelable turns
		// back into null.
		parcel.writeParcelable(location, flags)
		parcel.writeParcelable(exceptionalSheet, flags)
		parcel.writeParcelable(auditor, flags)
		parcel.writeParcelable(auditDate, flags)
		parcel.writeParcelable(auditStage, flags)
		parcel.writeParcelable(brand, flags)
		parcel.writeParcelable(season, flags)
		parcel.writeParcelable(auditType, flags)
		parcel.writeParcelable(category, flags)
		parcel.writeParcelable(unit, flags)
		parcel.writeParcelable(vendor, flags)
		parcel.writeParcelable(po, flags)
		parcel.writeParcelable(style, flags)
		parcel.writeParcelable(profile, flags)
		parcel.writeParcelable(aql, flags)
		// writeTypedList writes a count and then each element's own data without its class name,
		// which matches createTypedArrayList on the reading side.
		parcel.writeTypedList(sizes)
		parcel.writeTypedList(styleSizes)
		parcel.writeTypedList(measurementSets)
		parcel.writeTypedList(sizeQuantities)
		parcel.writeTypedList(sizeSpecs)
		parcel.writeTypedList(points)
		parcel.writeTypedList(styleDetails)
		parcel.writeTypedList(styleComments)
		parcel.writeTypedList(stylesSizes)
		parcel.writeTypedList(captions)
		parcel.writeTypedList(lineItems)
		parcel.writeTypedList(colorsWeight)
		parcel.writeParcelable(weightConformity, flags)
		parcel.writeParcelable(eanCodes, flags)
	}

	/**
	 * Returns 0 because none of the written fields is a file descriptor.
	 */
	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
	 * when it unparcels an Audits object.
	 */
	companion object CREATOR : Parcelable.Creator<Audits> {
		override fun createFromParcel(parcel: Parcel): Audits {
			return Audits(parcel)
		}

		/**
		 * Returns an array of the requested size with every slot null. Android fills the slots
		 * when it unparcels an array of Audits.
		 */
		override fun newArray(size: Int): Array<Audits?> {
			return arrayOfNulls(size)
		}
	}
}
