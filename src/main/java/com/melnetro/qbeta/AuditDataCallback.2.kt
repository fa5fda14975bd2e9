package com.melnetro.qbeta

import android.content.Context
import android.util.Log

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

/**
 * Stores an audit response under auditCode and records any "logout" value it carries.
 */
class AuditDataCallback(private val context:Context,private val auditCode:String):Callback{


    override fun onFailure(call: Call, e: IOException) {
        Log.e("sResponse1"," : "+e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read here and reused for both steps below.
        val sResponse= response.body!!.string()
        Log.e("response",""+sResponse)

        // A parse failure here does not stop the response from being saved below.
        try {
            val json = JSONObject(sResponse)

            if(json.has("logout")){
                val logout = json.getString("logout")
                Common.LOGOUT = logout
            }

        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
        // The raw response is saved even when it is not valid JSON.
        try {
            Common.saveAuditDataSch(context,auditCode, sResponse)
        }catch (e:java.lang.Exception){
            Log.e("Exception --5",""+e)
            e.printStackTrace()
        }
    }

}
