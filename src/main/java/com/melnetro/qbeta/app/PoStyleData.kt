/*
 * Gson-mapped style record that extends NameAndId with a style id, set id, season and set name,
 * each null when absent.
 */
package com.melnetro.qbeta.app

import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.NameAndId

class PoStyleData: NameAndId() {

    @SerializedName("styleId")
    var styleId: Int? = null

    @SerializedName("setId")
    var setId: Int? = null

    @SerializedName("season")
    var season: String? = null

    @SerializedName("setName")
    var setName: String? = null

}
