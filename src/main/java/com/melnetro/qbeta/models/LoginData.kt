/*
 * Gson model mapping a response's locations, apiUrl, code, appSections, user, auditors, vendors,
 * brands, message, quonda and protoware keys. It uses nested NameAndId, User, Auditors, Vendors,
 * Brands, Quonda and Protoware types, and every field except message is nullable.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class LoginData {
    @SerializedName("locations")
    var locations: List<NameAndId>? = null

    @SerializedName("apiUrl")
    var apiUrl: String? = null

    @SerializedName("code")
    var code: Int? = null

    @SerializedName("appSections")
    var appSections: List<NameAndId>? = null

    @SerializedName("user")
    var user: User? = null

    @SerializedName("auditors")
    var auditors: List<Auditors>? = null

    @SerializedName("vendors")
    var vendors: List<Vendors>? = null

    @SerializedName("brands")
    var brands: List<Brands>? = null

    @SerializedName("message")
    var message: String = ""

    @SerializedName("quonda")
    var quonda: Quonda? = null

    @SerializedName("protoware")
    var protoware: Protoware? = null

}
