/*
 * Gson wrapper whose only field maps the JSON key graphsData to GraphsData.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class GraphData {
    @SerializedName("graphsData")
    var graphsData: GraphsData? = null
}
