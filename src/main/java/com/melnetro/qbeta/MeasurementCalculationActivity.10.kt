package com.melnetro.qbeta

import com.google.gson.annotations.SerializedName

// Nested data holders MeasurementData and Specs carry measurement records with their serialized field names.
class MeasurementCalculationActivity : BaseActivity() {

    class MeasurementData {
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("Color")
        var color: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        @SerializedName("Nature")
        var nature: String? = null

        @SerializedName("PoStyle")
        var poStyle: String? = null

        @SerializedName("PointIds")
        var pointIds: String? = null

        /**
         * Position is the only numeric field; it stays null when the key is absent, not 0.
         */
        @SerializedName("Position")
        var position: Int? = null

        @SerializedName("Set")
        var set: String? = null

        @SerializedName("Size")
        var size: String? = null

        @SerializedName("SizeId")
        var sizeId: String? = null

        /**
         * Holds the per-point spec rows; null when the payload has no Specs key, which is distinct
         * from an empty list.
         */
        @SerializedName("Specs")
        var specs: List<Specs>? = null

        @SerializedName("Style")
        var style: String? = null

        @SerializedName("User")
        var user: String? = null

        /**
         * These id and result fields default to an empty string rather than null, so a record
         * whose JSON lacks these keys still reads as "" instead of null.
         */
        @SerializedName("StyleId")
        var styleId: String = ""

        @SerializedName("PoStyleId")
        var poStyleId: String = ""

        @SerializedName("ColorId")
        var colorId: String = ""

        @SerializedName("Result")
        var result: String = ""

        @SerializedName("SampleNo")
        var sampleNo: String = ""

        @SerializedName("SetId")
        var setId: String = ""
    }

    /**
     * Property names differ from the JSON keys, so renaming a property is safe only while its
     * SerializedName value stays the same.
     */
    class Specs {
        @SerializedName("Deviation")
        var deviation: String? = null

        @SerializedName("Etape")
        var etape: String? = null

        @SerializedName("Finding")
        var finding: String? = null

        @SerializedName("Point")
        var point: String? = null

        @SerializedName("PointId")
        var pointId: String? = null
    }
}
