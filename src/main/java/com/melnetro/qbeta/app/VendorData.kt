/*
 * Holds a vendor-level payload decoded by Gson: lookup lists of PoStyleData and NameAndId, line
 * items, nested Schedule lists for audits, and scalar audit settings. Lists and Ints default to
 * null, while Strings default to empty.
 */
package com.melnetro.qbeta.app

import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.LineItems
import com.melnetro.qbeta.models.NameAndId

class VendorData {
    var id: Int? = null

    @SerializedName("styles")
    var styles: List<PoStyleData>? = null

    @SerializedName("sizes")
    var sizes: List<PoStyleData>? = null

    @SerializedName("lines")
    var lines: List<NameAndId>? = null

    @SerializedName("msSets")
    var msSets: List<PoStyleData>? = null

    @SerializedName("pos")
    var pos: List<PoStyleData>? = null

    @SerializedName("lineItems")
    var lineItems: List<LineItems>? = null

    @SerializedName("sampleTypes")
    var sampleTypes: List<PoStyleData>? = null

    /**
     * audits and groupAudits reuse the Schedule type, so each nested entry follows the same
     * decoding rules as a standalone Schedule.
     */
    @SerializedName("audits")
    var audits: List<Schedule>? = null

    @SerializedName("groupAudits")
    var groupAudits: List<Schedule>? = null

    /**
     * These Strings are non-null in Kotlin, but Gson sets fields by reflection, so an explicit
     * JSON null still stores null here despite the type.
     */
    @SerializedName("auditCode")
    var auditCode: String = ""
    var auditDate: String = ""
    var vendor: Int? = null
    var unit: Int? = null
    var peviousAudit: String = ""
    var questionsType: String = ""
    var auditCategory: Int? = null

    var auditPoints: String = ""

    /**
     * auditSections is decoded as a list, kept apart from the plain sections string; neither value
     * is derived from the other here.
     */
    @SerializedName("auditSections")
    var auditSections: List<String>? = null
    var sections: String = ""
    var auditType: Int? = null
    var brand: Int? = null
    var groupAudit: String = ""
    var groupAuditId: String = ""
}
