/*
 * Wraps the "calendarData" JSON object and stays null when the key is missing.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class CalData {
    @SerializedName("calendarData") var calendarData: CalenderData? = null
}
