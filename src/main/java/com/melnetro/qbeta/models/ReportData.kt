/*
 * Gson-mapped report response whose four parts stay null when absent; auditData and
 * vmanResponseData share one type under different keys.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class ReportData {

    @SerializedName("auditData")
    var auditData: AuditData? = null

    @SerializedName("vmanResponseData")
    var vmanResponseData: AuditData? = null

    @SerializedName("emailsData")
    var emailsData: EmailsData? = null

    @SerializedName("responseData")
    var responseData: ResponseData? = null
}
