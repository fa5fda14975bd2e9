/*
 * Gson model mapping the status, message, logout and data keys, with data nested as GraphData.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Graphs {
    @SerializedName("status")
    var status: Int? = null

    @SerializedName("message")
    var message: String = ""

    @SerializedName("logout")
    var logout: String = ""

    @SerializedName("data")
    var data: GraphData? = null
}
