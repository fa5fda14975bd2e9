/*
 * Builds and sends HTTP calls to the app's backend through one shared OkHttpClient with 100-second
 * connect and write timeouts and a 300-second read timeout. getApiServer joins a base URL and a
 * script path. GET runs a request and returns the body text, while FILE and the POST overloads
 * only build a Request that the caller must execute. Every built request carries the caller's
 * parameters, then device and app fields, and a User field taken from the stored login data when
 * the caller gave none. A failure while building yields null rather than a thrown exception.
 */
package com.melnetro.qbeta

import android.content.ContentValues
import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object API {
    /**
     * Shared client, created in init and rebuilt with the same timeouts by GET if it is still
     * null; FILE and POST never use it.
     */
    private var objClient: OkHttpClient? = null

    init {
        if (objClient == null) {
            val httpClient = OkHttpClient.Builder()
            httpClient.connectTimeout(100, TimeUnit.SECONDS)
            httpClient.writeTimeout(100, TimeUnit.SECONDS)
            httpClient.readTimeout(300, TimeUnit.SECONDS)
            objClient = httpClient.build()
        }
    }


    /**
     * Uses the fixed support server when bSupport is true, otherwise whatever Common.getServer
     * returns for the current Common.iServerType, then appends sScript with no separator in
     * between.
     */
    fun getApiServer(context: Context, sScript: String, bSupport: Boolean): String {
        if (bSupport) {
            return Common.SUPPORT_SERVER + sScript
        }
        return Common.getServer(context, Common.iServerType) + sScript
    }

    /**
     * Shorthand for the regular, non-support server.
     */
    fun getApiServer(context: Context, sScript: String): String {
        return getApiServer(context, sScript, false)
    }

    /**
     * Blocking call on the calling thread. Returns the body text, the single-quoted error string
     * built from R.string.error when any exception occurs (including a network failure or bad
     * URL), or null when the response has no body.
     */
    fun GET(sScript: String, context: Context, isQuonda: Boolean): String? {
        if (objClient == null) {
            val httpClient = OkHttpClient.Builder()
            httpClient.connectTimeout(100, TimeUnit.SECONDS)
            httpClient.writeTimeout(100, TimeUnit.SECONDS)
            httpClient.readTimeout(300, TimeUnit.SECONDS)
            objClient = httpClient.build()
        }
        try {
            val objRequest: Request = Request.Builder().url(getApiServer(context, sScript, isQuonda)).build()
            val response = objClient?.newCall(objRequest)?.execute()
            response?.body?.let {
                return it.string()
            }

        } catch (ex: Exception) {
            return "{'Status':'ERROR','Message':'"+context.getString(R.string.error)+"'}"
        }

        return null
    }


    /**
     * Builds a multipart POST to server + sScript without sending it. Caller parameters go first,
     * then User if absent, then DeviceId, Device, ServerType, AppCode, AppVersion and MasterPass.
     * Returns null if reading the parameters or adding the fixed fields throws.
     */
    fun FILE(context: Context, sScript: String, cParams: ContentValues?, server: String): Request? {
        val objFormBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        var bUser = false
        try {
            var cParams = cParams
            // A null map is treated as empty, so only the fixed fields are sent.
            if (cParams == null) {
                cParams = ContentValues()
            }
            for ((key, value1) in cParams.valueSet()) {
                // Null values become empty strings; other values go through toString, so numbers
                // are sent as text.
                val value = value1?.toString() ?: ""
                // Values that point to an existing file are uploaded as file parts
                if (File(value).exists()) {
                    // Example: a value holding the path of an existing file is uploaded as that
                    // file, under its file name; a value "abc" with no such file is sent as plain
                    // text.
                    val objFile = File(value)
                    val media_type = "application/octet-stream".toMediaTypeOrNull()
                    objFormBody.addFormDataPart(key, objFile.name, objFile.asRequestBody(media_type))
                } else {
                    objFormBody.addFormDataPart(key, value)
                }

                // Case-insensitive, so a caller key "user" also stops the default User field below
                // from being added.
                if (key.equals("User", ignoreCase = true)) {
                    bUser = true
                }
                Log.e(
                    "params",
                    key + " : " + server + sScript
                )
            }
        } catch (ex: Exception) {
            Log.e("Exception --API", ex.toString())
            return null
        }
        // Only when the caller gave no User key. If the login chain has a null link, toString
        // turns it into the text "null", which is sent as User; if getLoginData throws, the trace
        // is printed and the request is built without User.
        if (!bUser) {
            try {
                val sUser: String = Common.getLoginData(context).data?.loginData?.user?.id.toString()
                objFormBody.addFormDataPart("User", sUser)
                val sDevice =
                    Common.getDeviceId(context)
                Log.e(
                    "params",
                    " : " + server + sScript
                )
            } catch (ex: Exception) {
                try {
                    ex.printStackTrace()
                } catch (ex2: Exception) {
                    Log.e("Exception --API", ex2.toString())
                    return null
                }
            }
        }
        // These fields are added after the caller's, so a caller key with the same name yields two
        // parts rather than being replaced.
        try {
            objFormBody.addFormDataPart("DeviceId", Common.getDeviceId(context))
            objFormBody.addFormDataPart("Device", "Android")
            objFormBody.addFormDataPart("ServerType", Common.getAppValue())
            objFormBody.addFormDataPart("AppCode", Common.getAppVersionCode(context).toString())
            objFormBody.addFormDataPart("AppVersion", Common.getAppVersion(context).toString())

            // Nested try: a failure reading the master password is only printed, and the request
            // is still built without that field.
            try {

                objFormBody.addFormDataPart("MasterPass", Common.getLoginData(context).data?.loginData?.user?.masterPassword.toString());


            } catch (e: Exception) {
                e.printStackTrace()
            }


            return Request.Builder().url(server + sScript).post(objFormBody.build()).build()
        } catch (ex: Exception) {
            Log.e("Exception --API", ex.toString())
            return null
        }
    }

    /**
     * Delegates to the Boolean overload with bSupport false, so the URL comes from getApiServer
     * for the regular server rather than from an explicit server string.
     */
    fun POST(context: Context, sScript: String, cParams: ContentValues?): Request? {
        return POST(context, sScript, cParams, false)
    }

    /**
     * Builds a url-encoded POST to the explicit server + sScript. Caller parameters go first in
     * the map's iteration order, then User from login data if no User key was given, then
     * DeviceId, Device, MasterPass, ServerType, AppCode and AppVersion. Returns null when the
     * parameter loop or the fixed fields throw.
     */
    fun POST(context: Context, sScript: String, cParams: ContentValues?, server: String): Request? {
        var sUser = ""
        var bUser = false
        val objFormBody = FormBody.Builder()
        try {
            var cParams = cParams
            if (cParams == null) {
                cParams = ContentValues()
            }
            for ((key, value1) in cParams.valueSet()) {
                var value = value1?.toString() ?: ""
                objFormBody.add(key, value)

                if (key.equals("User", ignoreCase = true)) {
                    bUser = true
                }
                Log.e(
                    "params",
                    key + " : " + server + sScript
                )
            }
            // Same default User rule as in FILE: a null link in the login chain sends the text
            // "null", and a thrown exception is printed and skipped.
            if (!bUser) {
                try {
                    sUser = Common.getLoginData(context).data?.loginData?.user?.id.toString()
                    objFormBody.add("User", sUser)
                    Log.e("params", " : " + server + sScript)
                } catch (ex: Exception) {
                    try {
                        ex.printStackTrace()
                    } catch (ex2: Exception) {
                        Log.e("Exception --API", ex2.toString())
                        return null
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e("Exception --API", ex.toString())
            return null
        }
        try {
            objFormBody.add("DeviceId", Common.getDeviceId(context))
            objFormBody.add("Device", "Android")


            // A master password failure is tolerated; the remaining fields and the request are
            // still built.
            try {

                objFormBody.add("MasterPass", Common.getLoginData(context).data?.loginData?.user?.masterPassword.toString());


            } catch (e: Exception) {
                e.printStackTrace()
            }


            objFormBody.add("ServerType", Common.getAppValue())
            objFormBody.add("AppCode", Common.getAppVersionCode(context).toString())
            objFormBody.add("AppVersion", Common.getAppVersion(context).toString())
            return Request.Builder().url(server + sScript)
                .post(objFormBody.build()).build()
        } catch (ex: Exception) {
            Log.e("Exception --API", ex.toString())
            return null
        }
    }

    /**
     * Builds a url-encoded POST whose URL comes from getApiServer, so bSupport selects the support
     * server. Caller User and AuditCode are held back and re-added after the other parameters.
     * Support requests also get UserEmail from Common.sEmail. Example: params {Lot=5, User=7} give
     * Lot=5, Device=Android, User=7, then ServerType, DeviceId, MasterPass, AppCode and
     * AppVersion.
     */
    fun POST(
        context: Context,
        sScript: String,
        cParams: ContentValues?,
        bSupport: Boolean
    ): Request? {
        try {
            var cParams = cParams
            var sUser = ""
            var sAuditCode = ""
            var bUser = false
            if (cParams == null) {
                cParams = ContentValues()
            }
            val objFormBody = FormBody.Builder()
            for ((key, value1) in cParams.valueSet()) {
                var value = value1?.toString() ?: ""
                // "User" and "AuditCode" are added after the loop
                if (!key.equals("User", ignoreCase = true) && !key.equals(
                        "AuditCode",
                        ignoreCase = true
                    )
                ) {
                    objFormBody.add(key, value)
                } else {
                    // If keys differing only in case both appear, the last one seen wins, so at
                    // most one User and one AuditCode are ever sent.
                    if (key.equals("User", ignoreCase = true)) {
                        bUser = true
                        sUser = value
                    }
                    if (key.equals("AuditCode", ignoreCase = true)) {
                        sAuditCode = value
                    }
                }
                // Logging has its own try so that an exception while building the logged URL does
                // not abort the loop.
                try {
                    Log.e(
                        "params",
                        key + " : " + getApiServer(context, sScript, bSupport)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (bSupport) {
                objFormBody.add("UserEmail", Common.sEmail)
            }
            objFormBody.add("Device", "Android")
            // An AuditCode that is absent or given as empty is left out.
            if (sAuditCode != "") {
                objFormBody.add("AuditCode", sAuditCode)
            }
            // A login-data failure here only prints and continues; a null link in the chain sends
            // the text "null".
            if (!bUser) {
                try {
                    sUser = Common.getLoginData(context).data?.loginData?.user?.id.toString()
                    objFormBody.add("User", sUser)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                objFormBody.add("User", sUser)
            }
            objFormBody.add("ServerType", Common.getAppValue())
            objFormBody.add("DeviceId", Common.getDeviceId(context))
            try {

                objFormBody.add("MasterPass", Common.getLoginData(context).data?.loginData?.user?.masterPassword.toString());


            } catch (e: Exception) {
                e.printStackTrace()
            }
            objFormBody.add("AppCode", Common.getAppVersionCode(context).toString())
            objFormBody.add("AppVersion", Common.getAppVersion(context).toString())

            Log.e("failure", getApiServer(context, sScript, bSupport))
            return Request.Builder()
                .url(getApiServer(context, sScript, bSupport)).post(objFormBody.build()).build()
        } catch (ex: Exception) {
            Log.e("Exception --API", ex.toString())
            return null
        }
    }
}
