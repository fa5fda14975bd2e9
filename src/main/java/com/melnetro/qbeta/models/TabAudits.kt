/*
 * Gson envelope of an audits reply: the payload sits in data, with status, message and logout
 * alongside it.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class TabAudits {
    @SerializedName("data")
    var data: TabData? = null

    @SerializedName("status")
    var status: Int? = null

    @SerializedName("message")
    var message: String? = ""

    @SerializedName("logout")
    var logout: String = ""
}
