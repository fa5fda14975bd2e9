package com.melnetro.qbeta.app

/**
 * Gson model shared by the comments and the audits of a comments answer; fields map by their
 * Kotlin names and stay null when absent.
 */
class CommentsAudits {
    var id: Int? = null
    var parentId: Int? = null
    var userId: String? = null
    var name: String? = null
    var picture: String? = null
    var comments: String? = null

    /**
     * Comma-separated user ids.
     */
    var mentions: String? = null
    var dateTime: String? = null

    var auditCode: String? = null
    var auditDate: String? = null
    var auditor: String? = null
}
