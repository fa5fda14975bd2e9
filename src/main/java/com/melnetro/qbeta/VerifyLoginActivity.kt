/*
 * Runs the second-factor step of sign-in: the launching intent names the method and, for Email or
 * SMS, the code already sent, and the user types a code into a pin view. Email and SMS codes are
 * compared on the device against the stored code, while Ga codes are posted to the server's
 * verify-code endpoint. Resending asks the server for a fresh code, replaces the stored one and
 * restarts a 60-second countdown that keeps the resend label disabled. One failure counter, shared
 * by local and server checks, sends the user to MFAActivity after repeated misses. Success either
 * opens PasswordChangeActivity or records the login in preferences and opens
 * LoginSelectionActivity.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.otp.Pinview

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VerifyLoginActivity : AppCompatActivity() {
    var pvOtp: Pinview? = null
    /**
     * Counts wrong codes for this activity instance. Nothing here resets it, so misses from local
     * checks and from server checks add to the same total.
     */
    var iCount = 0
    /**
     * Shown before each network request, then hidden and dismissed after every response or
     * failure.
     */
    private val progressDialog = ProgressBox()
    var handler = Handler()
    /**
     * Filled from the Method and Code extras in init. A successful resend later overwrites sCode
     * with the server's new code.
     */
    var sMethod = ""
    var sCode = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_login)
        init()
    }

    private fun init() {
        // Both extras are required. A missing Method or Code makes the !! throw during onCreate,
        // even for Ga, where the code is never compared locally.
        sMethod = intent.getStringExtra("Method")!!
        sCode = intent.getStringExtra("Code")!!
        pvOtp = findViewById(R.id.pvOtp)
        pvOtp?.setTextColor(Color.WHITE)
        eventCall()
    }

    private fun eventCall() {
        findViewById<View>(R.id.llBack).setOnClickListener {
            hideKeyboard()
            super.onBackPressed()
        }
        // Email and SMS codes expire, so the countdown starts at once and the resend label is
        // shown. Any other method, such as Ga, hides the label and shows the useGa hint instead.
        if (sMethod.equals("Email", ignoreCase = true) || sMethod.equals(
                "Sms",
                ignoreCase = true
            )
        ) {
            countDown()
            findViewById<View>(R.id.tvResend).visibility = View.VISIBLE
            if (sMethod.equals(
                    "Email",
                    ignoreCase = true
                )
            ) (findViewById<View>(R.id.tvText) as TextView).text =
                getString(R.string.checkYourEmailEnter) else (findViewById<View>(R.id.tvText) as TextView).text =
                getString(R.string.checkYourSMS)
        } else {
            findViewById<View>(R.id.tvResend).visibility = View.GONE
            (findViewById<View>(R.id.tvText) as TextView).text =
                getString(R.string.useGa)
        }
        // Ga codes are checked only by the server, while Email and SMS codes are compared with
        // sCode on the device.
        findViewById<View>(R.id.btnSubmit).setOnClickListener {
            hideKeyboard()
            if (sMethod.equals("Ga", ignoreCase = true)) verifyCodeAPI()
            else verifyCode()
        }

        findViewById<View>(R.id.tvResend).setOnClickListener {
            hideKeyboard()
            val loginData: Login =
                Common.getLoginData(this@VerifyLoginActivity)
            try {
                // With more than one MFA option, resend goes back instead of requesting a code. If
                // the options list is null, the !! throws, the catch prints it, and the resend
                // still goes ahead.
                val mfaOptions =
                    loginData.data?.loginData?.user?.mfaOptions
                if (mfaOptions!!.size > 1) {
                    onBackPressed()
                    return@setOnClickListener
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            // Only Email and SMS request a new code. For any other method this click does nothing
            // more.
            if (sMethod.equals(
                    "Email",
                    ignoreCase = true
                )
            ) requestEmailOtp(false) else if (sMethod.equals(
                    "Sms",
                    ignoreCase = true
                )
            ) requestEmailOtp(
                true
            )
        }
    }

    /**
     * Posts the typed Ga code to verify-code.php and acts on the returned status. The call is
     * asynchronous, so the result is handled in the callback rather than in this method.
     */
    private fun verifyCodeAPI() {
        progressDialog.show(this@VerifyLoginActivity)
        // A new client is built for each call, with a 100-second connect timeout and a 300-second
        // read timeout.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val valuesRequest = APIParams.getVerifyCodeParams("Ga", pvOtp?.value!!)
        // A null request from API.POST makes the !! throw here, before any callback is registered.
        val request: Request = API.POST(applicationContext, "verify-code.php", valuesRequest)!!
        client.newCall(request).enqueue(object : Callback {
            // On a network failure only the progress box is closed and the error is logged. The
            // user sees no message.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dialog.hide()
                    progressDialog.dialog.dismiss()
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                val sResponse = responseBody!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val login = Gson().fromJson(sResponse, Login::class.java)
                        val sVersion = intent.getStringExtra("VersionCode")
                        // Status 200 means the code was accepted. ChangePassword set to Y leads to
                        // the password-change screen; otherwise the login is recorded and the
                        // selection screen opens.
                        if (login.status == 200) {
                            hideKeyboard()
                            if (intent.getStringExtra("ChangePassword").equals("Y", ignoreCase = true)) {
                                val intent =
                                    Intent(this@VerifyLoginActivity, PasswordChangeActivity::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("Login", "Y")
                                intent.putExtra("VersionCode", sVersion.toString())
                                startActivity(intent)
                            } else {
                                val prefs: SharedPreferences = getSharedPreferences(
                                    Common.USER_INFO,
                                    Context.MODE_PRIVATE
                                )
                                val editor =
                                    prefs.edit()
                                editor.putString("LoggedIn", "Y")
                                editor.apply()
                                val intent = Intent(this@VerifyLoginActivity, LoginSelectionActivity::class.java)
                                intent.putExtra("VersionCode", sVersion.toString())
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                            }
                            finish()
                        } else {
                            // A rejected code counts as a miss, and the server's own message is
                            // shown.
                            iCount++
                            Common.showToast(applicationContext, login.message)
                        }
                        // Checked after every response. The third rejected code (iCount 3) sends
                        // the user to MFAActivity, passing on ChangePassword and VersionCode.
                        if (iCount > 2) {
                            hideKeyboard()
                            val intent =
                                Intent(this@VerifyLoginActivity, MFAActivity::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra(
                                "ChangePassword",
                                this@VerifyLoginActivity.intent.getStringExtra("ChangePassword")
                            )
                            intent.putExtra("VersionCode", sVersion.toString())
                            intent.putExtra("Login", "Y")
                            startActivity(intent)
                            finish()
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception --L1", e.toString())
                        e.printStackTrace()
                    }
                    progressDialog.dialog.hide()
                    progressDialog.dialog.dismiss()
                }
            }
        })

    }

    /**
     * Asks send-code.php to send a new code by SMS or email. On status 200 the returned code
     * replaces sCode and the countdown restarts; any other status shows the server's message.
     */
    private fun requestEmailOtp(isSms: Boolean) {
        val method = if (isSms) "Sms" else "Email"
        progressDialog.show(this@VerifyLoginActivity)
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).build()
        val valuesRequest = APIParams.getSendCodeParams(method)
        val request: Request = API.POST(applicationContext, "send-code.php", valuesRequest)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dialog.hide()
                    progressDialog.dialog.dismiss()
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                val sResponse = responseBody!!.string()
                runOnUiThread {
                    try {
                        val login = Gson().fromJson(sResponse, Login::class.java)
                        if (login.status == 200) {
                            // Later local checks in verifyCode compare against this new code, not
                            // the one from the intent.
                            sCode = login.data?.loginData?.code.toString()
                            countDown()
                        } else {
                            Common.showToast(applicationContext, login.message)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.e("Exception --L1", e.toString())
                        e.printStackTrace()
                    }
                    progressDialog.dialog.hide()
                    progressDialog.dialog.dismiss()
                }
            }
        })
    }

    /**
     * Disables the resend label for 60 seconds and updates it once a second. For example, with
     * 42,300 ms left the label reads "Code expiring in: 42", because integer division drops the
     * fraction. Each call starts its own timer.
     */
    fun countDown() {
        val tvResend = findViewById<View>(R.id.tvResend) as TextView
        tvResend.isEnabled = false
        object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val time: String = (millisUntilFinished / 1000).toString()
                tvResend.text = "Code expiring in: $time"
            }

            /**
             * Re-enabling the label here is the only way resend becomes clickable again after a
             * countdown.
             */
            override fun onFinish() {
                tvResend.isEnabled = true
                tvResend.text = "RESEND CODE"
            }
        }.start()
    }


    /**
     * Compares the typed Email or SMS code with sCode on the device. It also enforces the attempt
     * limit.
     */
    private fun verifyCode() {
        val sVersion = intent.getStringExtra("VersionCode")
        // Checked before the comparison. After two misses (iCount 2), the next submit, right or
        // wrong, shows codeInc and moves to MFAActivity, so local checks allow two tries.
        if (iCount > 1) {
            hideKeyboard()
            Common.showToast(this@VerifyLoginActivity, getString(R.string.codeInc))
            val intent = Intent(this@VerifyLoginActivity, MFAActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(
                "ChangePassword",
                this@VerifyLoginActivity.intent.getStringExtra("ChangePassword")
            )
            intent.putExtra("Login", "Y")
            intent.putExtra("VersionCode", sVersion.toString())
            startActivity(intent)
            finish()
            return
        }
        // An empty entry only prompts and does not count as a miss. The comparison ignores case,
        // so a code that differs only in letter case matches.
        if (pvOtp?.value == "") Toast.makeText(this, getString(R.string.enterVerCode), Toast.LENGTH_SHORT)
            .show() else if (!pvOtp?.value.equals(sCode, ignoreCase = true)) {
            iCount++
            Common.showToast(this@VerifyLoginActivity, getString(R.string.codeInc))
        } else if (pvOtp?.value.equals(sCode, ignoreCase = true)) {
            hideKeyboard()
            // Same routing as a server success: ChangePassword Y goes to PasswordChangeActivity
            // with Login set to Y.
            if (intent.getStringExtra("ChangePassword").equals("Y", ignoreCase = true)) {
                val intent = Intent(this@VerifyLoginActivity, PasswordChangeActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("Login", "Y")
                intent.putExtra("VersionCode", sVersion.toString())
                startActivity(intent)
            } else {
                // LoggedIn is written as Y to USER_INFO before LoginSelectionActivity opens.
                // apply() saves it asynchronously.
                val prefs: SharedPreferences = getSharedPreferences(
                    Common.USER_INFO,
                    Context.MODE_PRIVATE
                )
                val editor =
                    prefs.edit()
                editor.putString("LoggedIn", "Y")
                editor.apply()
                val intent = Intent(this@VerifyLoginActivity, LoginSelectionActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("VersionCode", sVersion.toString())
                startActivity(intent)
            }
            finish()
        }
    }

    /**
     * Acts only when a view has focus, because the window token comes from that view. Any
     * exception is printed and ignored.
     */
    private fun hideKeyboard() {
        try {
            if (currentFocus != null) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }
}
