/*
 * Gson wrapper for a nullable list of email entries under "emails".
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class EmailsData {
    @SerializedName("emails")
    var emails: List<Emails>? = null
}
