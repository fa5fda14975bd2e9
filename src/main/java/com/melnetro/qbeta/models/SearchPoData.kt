/*
 * Holds the Pos list read from the pos key; null when absent.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class SearchPoData {

    @SerializedName("pos")
    var pos: List<Pos>? = null
}
