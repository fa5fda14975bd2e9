/*
 * Handles the save result string. A Status of OK closes the activity and shows the saved toast.
 * Any other status, or an exception while reading the JSON, shows the retry toast instead. After
 * either branch it dismisses the progress dialog and re-enables the Save button.
 */
package com.melnetro.qbeta.vman

import android.view.View
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import org.json.JSONObject

class SaveSupplyChainHandler(val activity: vSupplyChainActivity) : (String)->Unit {
    override fun invoke(resp: String) {
        try
        {
            val respObj = JSONObject(resp)
            val statusStr = "OK"
            var status = respObj.getString("Status")
            // The comparison ignores case, so "ok" also counts as success.
            if (status.equals(statusStr, true))
            {
                activity.finish()
                Common.showToast(activity.context, activity.getString(R.string.audSupplyChainSaved))
            }
            // Any status other than OK, like a parse failure, shows the retry message.
            else
            {
                Common.showToast(activity.context, activity.getString(R.string.errorRetry))
            }
        }
        catch (e:Exception)
        {
            Common.showToast(activity.context, activity.getString(R.string.errorRetry))
        }
        // This runs after both branches. Dialog errors are only printed, so the Save button is
        // still re-enabled below.
        try
        {
            activity.progressBox.dialog.hide()
            activity.progressBox.dialog.dismiss()
        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }
        activity.findViewById<View>(R.id.btnSave).isEnabled = true

    }
}
