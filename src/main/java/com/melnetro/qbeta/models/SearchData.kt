/*
 * Top-level search response holding the payload, a numeric status, a message and a logout string.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class SearchData {

    @SerializedName("data")
    var data: Search? = null

    @SerializedName("status")
    var status: Int? = null

    @SerializedName("message")
    var message: String? = ""

    @SerializedName("logout")
    var logout: String = ""
}
