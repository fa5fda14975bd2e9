/*
 * Broadcast receiver that, when the stored login's user id differs from "", clears
 * Common.alRequests and then calls Common.syncAudits. Any exception is only printed.
 */
package com.melnetro.qbeta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CheckConnectivity : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val user = Common.getLoginData(context).data?.loginData?.user?.id
            if (user != "") {
                Common.alRequests.clear()
                Common.syncAudits(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
