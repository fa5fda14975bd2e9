/*
 * Plain holder of one reply parsed by Gson: lists of DetailsData rows plus year, month, dateTime
 * and commentId, all nullable, so every read needs a null check.
 */
package com.melnetro.qbeta.app

/**
 * Gson model for otpData, poData and responseData; fields map by their Kotlin names and stay null
 * when absent.
 */
class OtpData {
    var details: List<DetailsData>? = null

    /**
     * Per-month rows of otp-year, per-day rows of otp-month.
     */
    var otp: List<DetailsData>? = null

    var year: String? = null

    var month: String? = null

    /**
     * Answer of a saved comment.
     */
    var commentId: Int? = null

    var dateTime: String? = null
}
