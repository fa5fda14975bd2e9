/*
 * Gson model of a signed-in user; only permissions and mfaOptions name their JSON keys, and the
 * other fields bind by their own names.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class User {
    @SerializedName("permissions")
    var permissions: Permissions? = null

    @SerializedName("mfaOptions")
    var mfaOptions: MutableList<String>? = null

    var email: String = ""
    var language: String = ""
    var type: String = ""
    var auditor: String = ""
    var auditsManager: String = ""
    var id: String = ""
    var name: String = ""
    var changePassword: String = ""
    var text2Speech: String = ""
    var userActivities: String = ""
    var userAttendance: String = ""
    var profilePicture: String = ""
    var greetingMessage: String = ""
    var masterPassword: String = ""
    var sortPoms: String = ""
    /**
     * auditorId and sessionTime are nullable, so an absent key leaves them null, while absent
     * string keys leave the strings empty.
     */
    var auditorId: Int? = null
    var sessionTime: Long? = null
}
