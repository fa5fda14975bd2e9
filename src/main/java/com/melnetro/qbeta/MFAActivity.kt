/*
 * Shows the multi-factor options listed in the stored login data and, once one is chosen, opens
 * VerifyLoginActivity. A row is made visible only when its name appears in mfaOptions, matched
 * ignoring case, and the three flags record which rows were shown. Email and Sms both go through
 * requestEmailOtp, which posts to send-code.php on an OkHttp worker thread and then returns to the
 * UI thread to parse the Login reply and navigate. GA skips the network step. Both routes pass on
 * ChangePassword and VersionCode from the launching intent and finish this screen.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Login

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class MFAActivity : AppCompatActivity() {
    private val progressDialog = ProgressBox()
    /**
     * These flags are set while scanning mfaOptions in init and are read only to pick the
     * automatic start when exactly one option exists.
     */
    var isGa = false
    var isEmail = false
    var isSms = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mfaactivity)

        init()
    }

    private fun init() {
        findViewById<View>(R.id.llBack).setOnClickListener { super@MFAActivity.onBackPressed() }
        var sData=Common.getLoginData(this@MFAActivity)
        try{
            // If any link in this chain is null, the !! throws and the catch below absorbs it, so
            // no row is shown and nothing starts, but the click listeners after the try are still
            // attached.
            for (mfa in sData.data?.loginData?.user?.mfaOptions!!){
                if (mfa.equals("GA",true)){
                    findViewById<View>(R.id.llGa).visibility = View.VISIBLE
                    isGa=true
                }
                else if (mfa.equals("Email",true)){
                    findViewById<View>(R.id.llEmail).visibility = View.VISIBLE
                    isEmail=true
                }
                else if (mfa.equals("Sms",true)){
                    findViewById<View>(R.id.llSMS).visibility = View.VISIBLE
                    isSms=true
                }
            }

            // With only one MFA option available, start it right away
            if (sData.data?.loginData?.user?.mfaOptions!!.size == 1){
                if (isSms) {
                    requestEmailOtp(true)
                }
                else if (isEmail) {
                    requestEmailOtp(false)
                }
                else if (isGa) {
                    gaOtp()
                }
            }

        }catch (e:Exception){
            e.printStackTrace()
        }
        findViewById<View>(R.id.llGa).setOnClickListener { gaOtp() }
        findViewById<View>(R.id.llEmail).setOnClickListener { requestEmailOtp(false) }
        findViewById<View>(R.id.llSMS).setOnClickListener { requestEmailOtp(true) }
    }

    /**
     * isSMS picks the method name that is sent to the server and later passed on as Method: true
     * gives "Sms" and false gives "Email".
     */
    private fun requestEmailOtp(isSMS: Boolean) {
        var loginMethod="Email"
        if (isSMS) {
            loginMethod="Sms"
        }
        try {
            // A failure to show the progress box is logged and the request still goes out.
            progressDialog.show(this@MFAActivity)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val parameter = APIParams.getSendCodeParams(loginMethod)
        val request: Request = API.POST(applicationContext,  "send-code.php", parameter)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs callbacks on a worker thread, so the dialog is closed on the UI
                // thread.
                runOnUiThread {
                    try {
                        progressDialog.dialog.hide()
                        progressDialog.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val body: ResponseBody = response.body!!

                // The body is read here on the worker thread because string() blocks. Only the
                // resulting text is handed to the UI thread.
                val sResponse = body.string()
                Log.e("response", sResponse)
                runOnUiThread(java.lang.Runnable {
                    try {
                        val gson = Gson()
                        val loginResponse = gson.fromJson(sResponse, Login::class.java)
                        // A status of 200 means the code was sent. Any other status shows the
                        // server message, and the user stays on this screen.
                        if (loginResponse!!.status == 200) {
                            // VersionCode is read from this activity's intent before the local
                            // named intent hides it. Later, getIntent() reaches the same launching
                            // intent.
                            val versionCode = intent.getStringExtra("VersionCode")
                            val intent = Intent(this@MFAActivity,VerifyLoginActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("ChangePassword", getIntent().getStringExtra("ChangePassword"))
                            intent.putExtra("Login", "Y")
                            intent.putExtra("Method", loginMethod)
                            // toString turns a missing code into the text "null", not an absent
                            // extra. VersionCode below behaves the same way.
                            intent.putExtra("Code", loginResponse.data?.loginData?.code.toString())
                            intent.putExtra("VersionCode", versionCode.toString())
                            startActivity(intent)
                            finish()

                        } else {
                            Common.showToast(applicationContext, loginResponse!!.message)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception --L1", e.toString())
                        e.printStackTrace()
                    }
                    // This runs after both outcomes and after an exception, so the progress box is
                    // closed even when finish() was called.
                    try {
                        progressDialog.dialog.hide()
                        progressDialog.dialog.dismiss()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                })
            }
        })
    }
    /**
     * GA needs no send step, so navigation happens at once with an empty Code.
     */
    private fun gaOtp() {
        val versionCode = intent.getStringExtra("VersionCode")
        val intent = Intent(this@MFAActivity,VerifyLoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("ChangePassword", getIntent().getStringExtra("ChangePassword"))
        intent.putExtra("Login", "Y")
        intent.putExtra("Method", "Ga")
        intent.putExtra("Code", "")
        intent.putExtra("VersionCode", versionCode.toString())
        startActivity(intent)
        finish()
    }
}
