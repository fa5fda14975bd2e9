/*
 * Signs a user in against the server and sends them on to the next screen. onCreate first checks
 * the stored session in the user-info preferences and skips the form entirely when one is active;
 * otherwise it starts an asynchronous push-token fetch and wires the login button. The button
 * handler checks the input and connectivity, then validateLogin posts the credentials on OkHttp's
 * background thread and returns to the UI thread to parse the Login model, persist it through
 * savingData and route through nextScreen. The token field is shared between the fetch callback
 * and validateLogin, so a login pressed before the fetch completes sends the empty initial value.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging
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

/**
 * Username/password sign-in. A remembered session (User set and LoggedIn=Y) goes straight on to
 * LoginSelectionActivity with the push extras Splash forwarded. Otherwise login.php is called and
 * the answer is stored the way SyncStatusActivity.savingData stores it; the user then goes to
 * MFAActivity (mfaOptions set), PasswordChangeActivity (changePassword=Y) or
 * LoginSelectionActivity.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Shown by validateLogin and closed on both the failure and the response path, each close
     * wrapped in try so an exception from hide or dismiss does not escape the UI callback.
     */
    private val progressDialog = ProgressBox()
    /**
     * Filled by the messaging callback in onCreate; stays "" until that succeeds, and whatever it
     * holds when the button is pressed is what loginParams receives.
     */
    var token: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val spInfo: SharedPreferences = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        // Comparing with "" ignoring case is only an emptiness test. nextScreen writes LoggedIn=Y
        // only on its direct path, and savingData resets it to "" on every fresh login, so a user
        // who stopped at MFA or password change sees the form again.
        if (!spInfo.getString("User", "").equals("", true) && spInfo.getString("LoggedIn", "").equals("Y", true)) {
            // Null means no VersionCode extra is added. Returning here skips setContentView, so no
            // layout is shown before openSelection finishes this activity.
            openSelection(null)
            return
        }

        // Runs before setContentView, so whatever setLanguage applies is in place when the layout
        // is inflated.
        Common.setLanguage(this)
        setContentView(R.layout.activity_login)

        // FirebaseApp may not be initialised, in which case getInstance throws and the login is
        // sent without a token.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("FCM_TOKEN", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                // task.result is the registration token; it replaces the field only on a
                // successful fetch.
                this@LoginActivity.token = task.result
                Log.e("FCM_TOKEN1", this@LoginActivity.token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        eventCall()
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnLogin).setOnClickListener {
            // The username is trimmed but the password is taken as typed, so spaces around a
            // password are sent.
            val username = (findViewById<View>(R.id.etUsername) as EditText).text.toString().trim()
            val password = (findViewById<View>(R.id.etPassword) as EditText).text.toString()
            // Checks run in order (username, password, network) and only the first failing one
            // shows a toast.
            if (username.equals("", ignoreCase = true)) {
                Common.showToast(this@LoginActivity, getString(R.string.enterUsername))
                return@setOnClickListener
            } else if (password.equals("", ignoreCase = true)) {
                Common.showToast(this@LoginActivity, getString(R.string.enterPassword))
                return@setOnClickListener
            }
            if (!Common.isNetworkAvailable(this@LoginActivity)) {
                Common.showToast(this@LoginActivity, getString(R.string.noInternetConnection))
                return@setOnClickListener
            }
            hideKeyboard()
            validateLogin(username, password)
        }
    }

    private fun validateLogin(sUserN: String, sPassword: String) {
        progressDialog.show(this@LoginActivity)
        // A new client is built for each attempt; with a 100 s connect and 300 s read timeout, a
        // stalled server keeps the progress box up until onFailure fires.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()
        val params = APIParams.loginParams(this@LoginActivity, sUserN, sPassword, token, "")
        val request: Request = API.POST(applicationContext, "login.php", params)!!
        client.newCall(request).enqueue(object : Callback {
            // Network errors and timeouts land here on OkHttp's thread, so the UI work is posted
            // with runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressDialog.dialog.hide()
                        progressDialog.dialog.dismiss()
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                    Common.showToast(this@LoginActivity, getString(R.string.errorRetry))
                }
                Log.e("sResponse1", " : $e")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread before switching to the UI thread;
                // string() consumes it, so it is read only once and the text is reused below. Any
                // HTTP status reaches here; success is decided by the status inside the JSON.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val login: Login = Gson().fromJson(sResponse, Login::class.java)
                        // A missing data, loginData, user or apiUrl throws through !!, lands in
                        // the catch below, which only logs, and the user stays on the form with
                        // the dialog closed.
                        if (login.status == 200) {
                            val user = login.data!!.loginData!!.user!!
                            val sAPI = login.data!!.loginData!!.apiUrl
                            // Saved before nextScreen so the next screens find the stored User and
                            // login data; the returned value is the installed version code.
                            val sVersion = savingData(sResponse, user.id, user.language, sUserN, sPassword, sAPI!!)
                            nextScreen(login, sVersion)
                        } else Common.showToast(applicationContext, login.message)
                    } catch (ignore: Exception) {
                        Log.e("Exception --L1", ignore.toString())
                        ignore.printStackTrace()
                    }
                    // Runs after routing on every outcome, parse errors included.
                    try {
                        progressDialog.dialog.hide()
                        progressDialog.dialog.dismiss()
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Stores the login answer as SyncStatusActivity.savingData does and returns the version code
     * it stored.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun savingData(response: String, user: String?, lang: String?, username: String, password: String, apiUrl: String): String {
        // The raw response is also written to login.txt.
        Common.writeDirFile(this, response, "login.txt", true)
        // longVersionCode exists from API 28 (P); older devices use the int versionCode widened to
        // Long.
        val l: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, 0).longVersionCode
        } else {
            packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
        }
        val pref: SharedPreferences = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        val editor = pref.edit()
        // SavedUser and User receive the same id.
        editor.putString("SavedUser", user)
        editor.putString("User", user)
        editor.putString("Language", lang)
        editor.putString("Username", username)
        editor.putString("Password", password)
        editor.putString("VersionCode", l.toString())
        editor.putString("ApiUrl", apiUrl)
        editor.putString(Common.LOGIN_DATA, response)
        // Set to Y below only once no second factor or password change is pending.
        editor.putString("LoggedIn", "")
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // nextScreen and the next activity read the new values.
        editor.apply()
        // A null user id becomes the text "null" here.
        Common.sUser = user.toString()
        return l.toString()
    }

    private fun nextScreen(login: Login, sVersion: String) {
        val user = login.data?.loginData?.user
        // A null changePassword becomes "null", which fails the Y test below.
        val changePassword = user?.changePassword.toString()
        // A non-empty mfaOptions wins over a pending password change; the ChangePassword value is
        // passed along for MFAActivity to read.
        if (!user?.mfaOptions.isNullOrEmpty()) {
            val intent = Intent(this@LoginActivity, MFAActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("ChangePassword", changePassword)
            intent.putExtra("Login", "Y")
            intent.putExtra("VersionCode", sVersion)
            startActivity(intent)
        } else if (changePassword.equals("Y", ignoreCase = true)) {
            val intent = Intent(this@LoginActivity, PasswordChangeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("Login", "Y")
            intent.putExtra("VersionCode", sVersion)
            startActivity(intent)
        } else {
            // This is the only place LoggedIn becomes Y, so only this path is remembered on the
            // next start.
            val editor = getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).edit()
            editor.putString("LoggedIn", "Y")
            editor.apply()
            openSelection(sVersion)
            // Returns before finish because openSelection already finishes the activity.
            return
        }
        finish()
    }

    /**
     * Opens the module chooser, passing on the notification extras Splash forwarded, and the
     * version code just stored when coming from a fresh login.
     */
    private fun openSelection(sVersion: String?) {
        val intent = Intent(this@LoginActivity, LoginSelectionActivity::class.java)
        if (sVersion != null) intent.putExtra("VersionCode", sVersion)
        // Action is copied only when AuditCode is present.
        if (this.intent.hasExtra("AuditCode") && this.intent.extras != null) {
            intent.putExtra("AuditCode", this.intent.getStringExtra("AuditCode"))
            intent.putExtra("Action", this.intent.getStringExtra("Action"))
        }
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    @SuppressLint("ServiceCast")
    private fun hideKeyboard() {
        try {
            // With no focused view there is no window token to use, so nothing is done.
            if (currentFocus != null) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
