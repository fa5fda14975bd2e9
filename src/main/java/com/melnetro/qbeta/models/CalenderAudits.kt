/*
 * Top-level Gson envelope for the calendar response, holding a status code, a message, a logout
 * string and a data payload that reaches CalenderData through CalData.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class CalenderAudits {
    @SerializedName("status") var status: Int? = null
    @SerializedName("message") var message: String = ""
    @SerializedName("data") var data: CalData? = null
    @SerializedName("logout") var logout: String = ""
}
