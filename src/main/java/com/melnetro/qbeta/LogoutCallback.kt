/*
 * Handles the OkHttp reply to a logout request: the body is read on the calling thread, then
 * parsed and acted on inside a runnable posted to the UI thread. A status of 200 clears the stored
 * user preferences and Common user fields and moves to LoginActivity; any other status only shows
 * the server's message. On network failure, and after each handled response, the ProgressBox
 * dialog is hidden and dismissed on the UI thread.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Login

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class LogoutCallback(private val activity:Activity,private val progressBox: ProgressBox):Callback{


    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(Runnable {
            kotlin.run {

                try {

                    // Any error from hiding or dismissing is printed and swallowed.
                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
        })

        Log.e("sResponse1"," : "+e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read before posting to the UI thread, because string() does blocking I/O and
        // can consume the body only once.
        val sResponse=response.body!!.string()

        Log.e("sResponse1"," : "+sResponse)
        activity.runOnUiThread(Runnable {
            kotlin.run {
                try {

                    val gJson= Gson()

                    val login:Login=gJson.fromJson(sResponse, Login::class.java)

                    if(login.status==200){
                        Common.getAppDir(activity)

                        // When data, logoutData or message is null, toString() yields the text
                        // "null" instead of throwing.
                        Common.showToast(activity,login.data?.logoutData?.message.toString())

                        val sp=activity.getSharedPreferences(Common.USER_INFO,Context.MODE_PRIVATE)

                        // The logged-out state sets SyncService to N and empties User, ApiUrl and
                        // LoggedIn; apply() writes these asynchronously.
                        val editor = sp.edit()
                        editor.putString("SyncService","N")
                        editor.putString("User","")
                        editor.putString("ApiUrl","")
                        editor.putString("LoggedIn","")
                        editor.apply()

                        Common.sUser=""
                        Common.LOGOUT=""
                        activity.finish()
                        val mIntent= Intent(activity, LoginActivity::class.java)
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        mIntent.flags= Intent.FLAG_ACTIVITY_CLEAR_TOP
                        activity.startActivity(mIntent)
                        activity.finish()
                    }else{
                        Common.showToast(activity,login.data?.logoutData?.message.toString())

                    }

                }catch (e:Exception){
                    Log.e("Exception1",""+e)

                    e.printStackTrace()
                }


                // This runs whether or not parsing succeeded, because errors from the block above
                // are caught.
                try {

                    progressBox.dialog.hide()
                    progressBox.dialog.dismiss()
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
        })

    }

}
