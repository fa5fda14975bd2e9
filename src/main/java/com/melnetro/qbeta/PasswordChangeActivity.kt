/*
 * Lets the user change their password. The submit handler checks the three fields in a fixed order
 * and stops at the first failed rule with a toast; only when every rule passes does it hide the
 * keyboard and call changePw. changePw reads the old and new fields again, shows the progress box
 * and posts them with OkHttp's asynchronous queue. The callbacks run off the main thread, so each
 * UI step goes through runOnUiThread. A reply with status 200 closes the screen; if the launching
 * intent has a Login extra, it first marks the user as logged in and opens LoginSelectionActivity.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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

class PasswordChangeActivity : AppCompatActivity() {
    /**
     * One progress box is shared by changePw and both response callbacks, which hide and dismiss
     * its dialog when the request ends.
     */
    private val progressDialog: ProgressBox = ProgressBox()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_change)
        eventCall()
    }

    private fun eventCall() {
        // The back arrow calls the base class onBackPressed directly.
        findViewById<View>(R.id.llBack).setOnClickListener { super.onBackPressed() }
        findViewById<View>(R.id.btnSubmit).setOnClickListener {
            val oldPw = (findViewById<View>(R.id.etOldPw) as EditText).text.toString()
            val newPw = (findViewById<View>(R.id.etNewPw) as EditText).text.toString()
            val confPw = (findViewById<View>(R.id.etConfirmPw) as EditText).text.toString()
            var msg: String
            // Only the first failing check is shown. For example, old "abc" with new "abc12" gives
            // the six-character message before any later rule is checked.
            if (oldPw.equals("", ignoreCase = true)) {
                msg = getString(R.string.entOldPw)
                Common.showToast(this@PasswordChangeActivity, msg)
                return@setOnClickListener
            } else if (newPw.equals("", ignoreCase = true)) {
                msg = getString(R.string.entNewPw)
                Common.showToast(this@PasswordChangeActivity, msg)
                return@setOnClickListener
            } else if (newPw.length < 6) {
                msg = getString(R.string.PwSixChar)
                Common.showToast(this@PasswordChangeActivity, msg)
                return@setOnClickListener
            } else if (confPw.equals("", ignoreCase = true)) {
                msg = getString(R.string.confPw)
                Common.showToast(this@PasswordChangeActivity, msg)
                return@setOnClickListener
            } else if (oldPw == newPw) {
                msg = getString(R.string.OldNewPw)
                Common.showToast(this@PasswordChangeActivity, msg)
                return@setOnClickListener
            } else if (newPw != confPw) {
                msg = getString(R.string.NewConfPw)
                Common.showToast(this@PasswordChangeActivity, msg)
                return@setOnClickListener
            }
            // Reached only when all six checks pass.
            hideKeyboard()
            changePw()
        }
    }

    private fun changePw() {
        // The fields are read again instead of being passed in, so this relies on the views still
        // holding the values the submit handler checked. The confirm field is not sent.
        val oldPw = (findViewById<View>(R.id.etOldPw) as EditText).text.toString()
        val newPw = (findViewById<View>(R.id.etNewPw) as EditText).text.toString()

        progressDialog.show(this@PasswordChangeActivity)
        // A new client is built for each call, with a 100-second connect timeout and a 300-second
        // read timeout.
        val client: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val params: ContentValues = APIParams.getChangePwParams(oldPw, newPw)
        // The request posts the APIParams values to password.php. The !! asserts that API.POST
        // returned a request.
        val okHttpRequest: Request = API.POST(applicationContext, "password.php", params)!!
        client.newCall(okHttpRequest).enqueue(object : Callback {
            // A network failure only closes the progress box and logs the exception. No toast is
            // shown and the screen stays open.
            override fun onFailure(call: Call, e: IOException) {
                this@PasswordChangeActivity.runOnUiThread {
                    progressDialog.dialog.hide()
                    progressDialog.dialog.dismiss()
                }
                Log.e("sResponse1", " : $e")
            }

            @SuppressLint("LogNotTimber")
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the callback thread, before the switch to the UI thread,
                // because string() does blocking reads and can consume the body only once.
                val sResponse: String = response.body!!.string()
                Log.e("response", sResponse)
                this@PasswordChangeActivity.runOnUiThread {
                    try {
                        // A parse failure goes to the catch below, which logs it; control then
                        // falls through to close the progress box.
                        val rd: Login = Gson().fromJson(sResponse, Login::class.java)
                        if (rd.status == 200) {
                            Common.showToast(this@PasswordChangeActivity, getString(R.string.PwSuccess))
                            // The Login extra decides whether this success also sets LoggedIn to
                            // "Y" in the USER_INFO preferences and opens the selection screen.
                            if(intent.hasExtra("Login")) {
                                val VersionCode = intent.getStringExtra("VersionCode")
                                val sharedPreferences: SharedPreferences =
                                    this@PasswordChangeActivity.getSharedPreferences(Common.USER_INFO, MODE_PRIVATE)
                                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                                editor.putString("LoggedIn", "Y")
                                editor.apply()
                                val intent = Intent(this@PasswordChangeActivity, LoginSelectionActivity::class.java)
                                // If the VersionCode extra is missing, toString turns the null
                                // into the text "null".
                                intent.putExtra("VersionCode",VersionCode.toString())
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                            }
                            // finish runs on every success, so without the Login extra the user
                            // returns to the previous screen.
                            finish()
                        } else
                            Common.showToast(applicationContext, rd.message)
                    } catch (e: Exception) {
                        Log.e("Exception --L1", e.toString())
                        e.printStackTrace()
                    }
                    // Runs after the success branch, the error toast or a caught exception.
                    progressDialog.dialog.hide()
                    progressDialog.dialog.dismiss()
                }
            }
        })
    }

    @SuppressLint("ServiceCast")
    private fun hideKeyboard() {
        val manager = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput is called only when an input method is active. HIDE_NOT_ALWAYS hides a
        // keyboard that was not forced open.
        if (manager.isActive) manager.toggleSoftInput(
            0,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}
