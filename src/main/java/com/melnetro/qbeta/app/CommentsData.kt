/*
 * Gson-mapped model of one report's header fields with its comments and audits lists; every field
 * starts null and stays null when its key is absent.
 */
package com.melnetro.qbeta.app

import com.google.gson.annotations.SerializedName

class CommentsData {
    var reportId: Int? = null

    var po: String? = null

    var style: String? = null

    var season: String? = null

    var orderQty: Int? = null

    var referenceNo: String? = null

    var sizes: String? = null

    var colors: String? = null

    @SerializedName("comments")
    var comments: List<CommentsAudits>? = null

    @SerializedName("audits")
    var audits: List<CommentsAudits>? = null
}
