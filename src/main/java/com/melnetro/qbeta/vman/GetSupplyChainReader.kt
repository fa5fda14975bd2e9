/*
 * Loads the saved supply-chain record for the activity's audit and returns it as a JSON string
 * with Status set to OK. Returns an error JSON string if any step throws.
 */
package com.melnetro.qbeta.vman

import com.melnetro.qbeta.Common
import java.io.File
import org.json.JSONObject

class GetSupplyChainReader(val activity: vSupplyChainActivity) : () -> String {
    override fun invoke(): String {
        // Stays empty when the file is missing or blank, so the caller gets an empty string rather
        // than a status object.
        var status = ""
        var error = false;

        try {

            // getAuditDir receives the inverse of isReport.
            val isAudit = ! activity.isReport

            var propsDir = Common.getAuditDir(activity.applicationContext, activity.auditCode, isAudit)
            var propsFile = File(propsDir, "supply-chain.txt")
            if (propsFile.exists()) {
                var resp = Common.readAuditFile(activity.context, activity.auditCode, propsFile.name);
                if (!resp.equals("", true)) {
                    var joParams = JSONObject(resp)
                    joParams.put("Status", "OK")
                    status = joParams.toString()
                }
            }
        }
        catch (ex:Exception) {error = true}
        // org.json parses single-quoted JSON leniently.
        if (error) status = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try'}"

        return status
    }
}
