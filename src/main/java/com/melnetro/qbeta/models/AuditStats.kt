/*
 * Holds audit counts for one monthYear, which defaults to an empty string rather than null.
 */
package com.melnetro.qbeta.models

class AuditStats {
    var monthYear: String = ""
    var index: Int? = null
    var final: Int? = null
    var inline: Int? = null
    var correlation: Int? = null
    var auditor: Int? = null
}
