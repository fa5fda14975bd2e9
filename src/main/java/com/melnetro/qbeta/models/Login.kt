/*
 * Plain holder; without these keys status stays 0 and message empty, which is not success.
 */
package com.melnetro.qbeta.models

/**
 * Gson model of the login answer (also of logout, send-code and password): status 200 means
 * success, message is the text shown otherwise, and data carries loginData or logoutData.
 */
class Login {
    var status: Int = 0
    var message: String = ""
    var data: Data? = null
}
