/*
 * Takes an AirLocation result and stores the latitude and longitude as strings on the activity. It
 * shows them in tvLocation with degree signs, adding any address from Common.getGpsLocation on a
 * second line. It then closes the progress dialog. The refreshLocation flag is cleared on success
 * and on failure alike.
 */
package com.melnetro.qbeta

import android.location.Location
import android.text.Html
import android.widget.TextView

import com.melnetro.qbeta.app.ProgressBox

import mumayank.com.airlocationlibrary.AirLocation

class AuditLocationCallback(private val activity: ChooseAuditActivity, private val progressBox:ProgressBox) : AirLocation.Callbacks {
    override fun onSuccess(location: Location) {
        activity.latitude = location.latitude.toString()
        activity.longitude = location.longitude.toString()

        val gpsLocation = Common.getGpsLocation(activity, activity.latitude, activity.longitude)
        // "&#176;" is the HTML degree sign, rendered by Html.fromHtml below.
        var gpsLocationNew = "${activity.latitude}&#176; , ${activity.longitude}&#176;"
        // An empty address leaves only the coordinates, e.g. "12.5° , 77.1°".
        if (!gpsLocation.equals("", ignoreCase = true)) {
            gpsLocationNew = gpsLocationNew + "<br />" + gpsLocation
        }
        activity.findViewById<TextView>(R.id.tvLocation).text = Html.fromHtml(gpsLocationNew)
        try {
            progressBox.dialog.dismiss()
            progressBox.dialog.hide()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // When the flag is false the location is only displayed, with no status save or toast.
        if (activity.refreshLocation) {
            activity.saveAuditStatus(true)
            Common.showToast(activity.context, activity.getString(R.string.GPSlocationRefreshed))
        }
        // Cleared so later fixes do not save again unless the flag is set anew.
        activity.refreshLocation = false
    }

    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
        activity.refreshLocation = false
        try {
            progressBox.dialog.dismiss()
            progressBox.dialog.hide()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
