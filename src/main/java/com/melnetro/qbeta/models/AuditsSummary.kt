/*
 * Holds total, completed, pending and inspected audit counts, each null until set.
 */
package com.melnetro.qbeta.models

class AuditsSummary {
    var total: Int? = null
    var completed: Int? = null
    var pending: Int? = null
    var inspected: Int? = null
}
