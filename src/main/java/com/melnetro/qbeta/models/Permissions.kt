/*
 * A Gson model holding the SchedulesAudits objects read from the JSON keys "schedules" and
 * "audits".
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Permissions
{
    @SerializedName("schedules")
    var schedules: SchedulesAudits? = null
    @SerializedName("audits")
    var audits: SchedulesAudits? = null
}
