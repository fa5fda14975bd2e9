/*
 * Gson-mapped container in which each property binds one JSON key; a payload fills only the keys
 * it carries and leaves the rest null.
 */
package com.melnetro.qbeta.app

import com.google.gson.annotations.SerializedName

class Data {
    /**
     * Several keys share VendorData and others share OtpData, so callers must pick a field by the
     * key the server sent, not by its type.
     */
    @SerializedName("vendorData")
     var vendorData: VendorData? = null

    @SerializedName("auditsData")
     var auditsData: VendorData? = null

    @SerializedName("poData")
     var poData: OtpData? = null

    @SerializedName("responseData")
     var responseData: OtpData? = null

    @SerializedName("auditData")
     var auditData: VendorData? = null

    @SerializedName("stylesData")
     var stylesData: VendorData? = null

    @SerializedName("otpData")
    var otpData: OtpData? = null

    @SerializedName("posData")
    var posData: VendorData? = null

    @SerializedName("vAudits")
    var vAudits: VendorData? = null

    @SerializedName("scheduleData")
    var scheduleData: Schedule? = null

    @SerializedName("commentsData")
    var commentsData: CommentsData? = null
}
