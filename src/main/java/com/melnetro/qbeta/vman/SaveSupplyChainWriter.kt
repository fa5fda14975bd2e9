/*
 * Builds a JSON record from the supply-chain form values passed to the constructor. It adds the
 * logged-in user's id, the audit code, the current date-time, and the latitude and longitude held
 * on vChooseActivity. It writes the record to supply-chain.txt for the audit and returns a status
 * JSON string. That string carries the Status field that SaveSupplyChainHandler checks.
 */
package com.melnetro.qbeta.vman

import com.melnetro.qbeta.Common
import org.json.JSONObject

class SaveSupplyChainWriter(val activity: vSupplyChainActivity,
                            val sub:String, val subC:String, val comp:String, val compD:String,
                            val build:String, val noOF:String, val mainC:String, val last:String, val fact:String): () -> String {

    override fun invoke(): String {

        try {
            var joParams = JSONObject()
            // The !! chain throws if the login data or its user is null, and the catch below turns
            // that into the ERROR result.
            joParams.put("User", Common.getLoginData(activity.context).data!!.loginData!!.user!!.id)
            joParams.put("AuditCode", activity.auditCode)
            joParams.put("DateTime", Common.getDateTime())
            joParams.put("SubContractors", sub)
            joParams.put("SubContractorsDetail", subC)
            joParams.put("Companies", comp)
            joParams.put("CompaniesDetail", compD)
            joParams.put("Buildings", build)
            joParams.put("NoOfFields", noOF)
            joParams.put("MainCustomersTurnover", mainC)
            joParams.put("LastOrder", last)
            joParams.put("FactoryInformation", fact)
            joParams.put("Latitude", vChooseActivity.latitude)
            joParams.put("Longitude", vChooseActivity.longitude)


            Common.writeAuditFile(activity.context, joParams.toString(), activity.auditCode, "supply-chain.txt", true, true, false)
            // OK is returned only after writeAuditFile completes without throwing.
            return "{'Status':'OK','Message':'Audit Supply Chain Details Saved successfully!'}"
        }
        catch (e:Exception) {}
        // This is reached when the login lookup, any put or the write throws.
        return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}"


    }
}
