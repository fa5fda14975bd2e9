/*
 * Gson target for a response body with app, login and logout data; logoutData reuses the LoginData
 * shape.
 */
package com.melnetro.qbeta.models

import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("appData")
    var appData: AppData? = null

    @SerializedName("loginData")
    var loginData: LoginData? = null

    @SerializedName("logoutData")
    var logoutData: LoginData? = null
}
