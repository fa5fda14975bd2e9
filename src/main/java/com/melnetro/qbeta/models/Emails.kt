/*
 * Plain holder with a no-argument constructor, filled field by field.
 */
package com.melnetro.qbeta.models

/**
 * One recipient offered for an e-mailed report; fields stay null when absent.
 */
class Emails {
    var id: Int? = null
    var name: String? = null
    var email: String? = null
}
