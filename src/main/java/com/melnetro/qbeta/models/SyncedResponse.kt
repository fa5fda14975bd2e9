/*
 * Gson target for a sync reply; keys absent from the JSON leave each field as the empty string.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class SyncedResponse {
    @SerializedName("status")
    var status: String = ""

    @SerializedName("sampleId")
    var sampleId: String = ""

    @SerializedName("message")
    var message: String = ""
}
