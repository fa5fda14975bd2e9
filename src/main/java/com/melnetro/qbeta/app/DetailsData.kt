package com.melnetro.qbeta.app

import com.melnetro.qbeta.models.Brands

/**
 * Gson model of one VSN row (dashboard figure, brand, vendor, month, day, PO, PO colour or
 * production stage); fields map by their Kotlin names and stay null when absent.
 */
class DetailsData {
    var type: String? = null
    var index: String? = null
    var otp: String? = null
    var pos: String? = null
    var onTime: String? = null
    var delayed: String? = null
    var pending: String? = null
    var date: String? = null
    var month: String? = null

    var brand: Brands? = null

    /**
     * Vendor rows of a brand; they are turned back into JSON and read by key, id included.
     */
    var vendors: List<DetailsData>? = null
    var id: String? = null
    var vendor: String? = null

    var poId: String? = null
    var orderNo: String? = null
    var style: String? = null
    var etdRequired: String? = null
    var orderQty: String? = null
    var onTimeQty: String? = null
    var finalAuditDate: String? = null

    var color: String? = null
    var colorId: String? = null
    var line: String? = null

    var stageId: String? = null
    var stage: String? = null
    var days: String? = null
    var targetDate: String? = null
    var startDate: String? = null
    var endDate: String? = null
    var completed: String? = null
}
