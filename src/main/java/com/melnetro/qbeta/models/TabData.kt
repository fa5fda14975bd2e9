/*
 * Gson payload nested in TabAudits: a list of Audits plus one AuditsData object.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class TabData {
    @SerializedName("activitiesData")
    var activitiesData: List<Audits>? = null

    @SerializedName("auditsData")
    var auditsData: AuditsData? = null
}
