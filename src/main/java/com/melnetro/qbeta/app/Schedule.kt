/*
 * Holds one audit schedule record as a mutable set of properties that Gson fills from JSON and
 * other code reads. Every property defaults to null, so any key missing from the payload stays
 * null and each read must handle that.
 */
package com.melnetro.qbeta.app

import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.LineItems
import com.melnetro.qbeta.models.NameAndId

class Schedule {
    var id: Int? = null
    var auditCode: String? = null
    var fromDate: String? = null
    var toDate: String? = null

    /**
     * The annotation repeats the property name, so the JSON key stays "stylesList" even if the
     * Kotlin property is renamed; the same holds for the other annotated lists.
     */
    @SerializedName("stylesList")
    var stylesList: List<NameAndId>? = null

    @SerializedName("linesList")
    var linesList: List<NameAndId>? = null

    var startTime: String? = null

    var endTime: String? = null
    var auditorId: Int? = null
    var Auditor: String? = null

    var poLineItems: String? = null
    var styleSets: String? = null



    /**
     * lineItems and msSets both decode into LineItems elements, but from different keys, so they
     * are filled as two separate lists.
     */
    @SerializedName("lineItems")
    var lineItems: List<LineItems>? = null

    @SerializedName("msSets")
    var msSets: List<LineItems>? = null
    var auditDate: String? = null

    var vendor: Int? = null
    var unit: Int? = null

    var auditStage: String? = null

    var pos: String? = null

    var styles: String? = null

    var auditType: Int? = null

    var Style: String? = null

    var colors: String? = null
    var sizes: String? = null
    var line: Int? = null
    var quantity: Int? = null

    var inspectionLevel: Int? = null
    var minorAql: String? = null
    var majorAql: Float? = null
    var sampleSize: Int? = null


    var brand: Int? = null

    var reportType: Int? = null






}
