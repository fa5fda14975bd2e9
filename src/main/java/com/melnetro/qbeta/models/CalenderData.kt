/*
 * Holds one month's calendar: its label, the previous and next month strings, a summary, and
 * per-day CalAudits read from the "audits" key.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class CalenderData {
    var monthYear: String = ""
    var prevMonth: String = ""
    var nextMonth: String = ""
    @SerializedName("summary") var summary: Summary? = null
    @SerializedName("audits") var calenderAudits: MutableList<CalAudits>? = null
}
