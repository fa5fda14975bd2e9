/*
 * Gson response envelope holding a report payload, a numeric status, a message, and a logout field
 * that defaults to empty.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class DigitalReport {

    @SerializedName("data")
    var data: ReportData? = null

    @SerializedName("status")
    var status: Int? = null

    @SerializedName("message")
    var message: String? = ""

    @SerializedName("logout")
    var logout = ""
}
