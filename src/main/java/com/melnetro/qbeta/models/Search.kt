/*
 * Wraps the object Gson reads from the searchData key.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Search {

    @SerializedName("searchData")
    var searchData: SearchPoData? = null
}
