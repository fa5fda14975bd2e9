/*
 * Gson maps each field by its SerializedName key, so key case matters: section fields use
 * capitalized keys, answer fields lowercase ones.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

/**
 * Fields shared by the section files saved for upload (AuditCode, User, DateTime, Comments,
 * ReportId) and by simple server answers (status, message). Each subclass adds its own keys.
 */
open class BasicModel {
    @SerializedName("AuditCode")
    var auditCode: String? = null

    @SerializedName("User")
    var user: String? = null

    @SerializedName("DateTime")
    var dateTime: String? = null

    @SerializedName("Comments")
    var comments: String? = null

    @SerializedName("ReportId")
    var reportId: String? = null

    /**
     * Nullable, so a missing status stays null rather than 0.
     */
    @SerializedName("status")
    var status: Int? = null

    @SerializedName("message")
    var message: String = ""
}
