package com.melnetro.qbeta.ppm

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R

class AccessoriesActivity : BaseActivity() {
    var tvLeather: TextView? = null
    var tvStatusMain: TextView? = null
    var tvH: TextView? = null
    var tvE: TextView? = null
    var tvI: TextView? = null
    var tvP: TextView? = null
    var tvUPC: TextView? = null
    var tvCNC: TextView? = null
    var btnYesTrim: Button? = null
    var btnYesEmbCard: Button? = null
    var btnYesThreadType: Button? = null
    var btnYesThreadColor: Button? = null
    var tvTrialEmb: TextView? = null
    var btnYesFabric: Button? = null
    private var isAddColorClick = false

    var btnYesWash: Button? = null
    var etGSMActual: EditText? = null
    var etGSM: EditText? = null
    var etWashType: EditText? = null
    var btnYes: Button? = null
    var etFabricType: EditText? = null
    var etPlacementM: EditText? = null
    var etPlacementL: EditText? = null
    var etPlacementC: EditText? = null
    var etPlacementP: EditText? = null
    var etPlacementI: EditText? = null
    var etPlacementE: EditText? = null
    var etPlacementH: EditText? = null
    var etPlacementU: EditText? = null
    var etSewingNeedle: EditText? = null
    var etTrialInSizes: EditText? = null
    var etGmt: EditText? = null

    private fun saveData() {
        Common.executeAsyncTask(lifecycleScope, {}, {

            val data = Accessories()
            // The login user, its data and its loginData must all be present. Otherwise this line
            // throws before anything is written.
            data.user = Common.getLoginData(context).data!!.loginData!!.user!!.id
            data.dateTime = Common.getDateTime()
            data.auditCode = sAuditCode

            data.documentDate = findViewById<TextView>(R.id.tvDocDate).text.toString()
            data.specsDate = findViewById<TextView>(R.id.tvSpecsDate).text.toString()
            data.reviewDate = findViewById<TextView>(R.id.tvReviewDate).text.toString()
            data.approvalDate = findViewById<TextView>(R.id.tvPPDate).text.toString()
            data.gmtGsm = etGSM!!.text.toString()
            data.gsmActual = etGSMActual!!.text.toString()
            data.gmtDescription = etGmt!!.text.toString()
            // Each Yes/No pair stores its answer in the Yes button's contentDescription ("Y" or
            // "N"), so saving reads only the Yes buttons. Any new pair must follow this, or its
            // answer is lost.
            data.washNonWash = btnYesWash!!.contentDescription.toString()
            data.washType = etWashType!!.text.toString()
            data.washTestReport = btnYes!!.contentDescription.toString()
            data.fabricType = etFabricType!!.text.toString()
            data.mainLabelImNo = tvStatusMain!!.text.toString()
            data.mainLabelPlacement = etPlacementM!!.text.toString()
            data.leatherPatchImNo = tvLeather!!.text.toString()
            data.leatherPatchPlacement = etPlacementL!!.text.toString()
            data.cncImNo = tvCNC!!.text.toString()
            data.cncPlacement = etPlacementC!!.text.toString()
            data.poIdImNo = tvP!!.text.toString()
            data.poIdPlacement = etPlacementP!!.text.toString()
            data.interFacingImNo = tvI!!.text.toString()
            data.interFacingPlacement = etPlacementI!!.text.toString()
            data.elasticImNo = tvE!!.text.toString()
            data.elasticPlacement = etPlacementE!!.text.toString()
            data.hangTagImNo = tvH!!.text.toString()
            data.hangTagPlacement = etPlacementH!!.text.toString()
            data.upcImNo = tvUPC!!.text.toString()
            data.upcPlacement = etPlacementU!!.text.toString()
            data.sewingNeedle = etSewingNeedle!!.text.toString()
            data.threadType = btnYesThreadType!!.contentDescription.toString()
            data.threadColors = btnYesThreadColor!!.contentDescription.toString()
            data.embCards = btnYesEmbCard!!.contentDescription.toString()
            data.inspections = btnYesTrim!!.contentDescription.toString()
            data.trialEmb = tvTrialEmb!!.text.toString()
            data.trialFabric = btnYesFabric!!.contentDescription.toString()
            data.trialSizes = etTrialInSizes!!.text.toString()

            data.checklist = ArrayList()
            val llColors = findViewById<LinearLayout>(R.id.llColors)
            // Rows are read in their current layout order. With no rows, an empty checklist is
            // still saved.
            val colorCount = llColors.childCount

            for (i in 0 until colorCount) {
                val checklist = AccessoriesChecklist()
                val view = llColors.getChildAt(i)
                // This cast requires every child of llColors to be a LinearLayout inflated by
                // addColor(). Adding any other view to llColors would break saving.
                val llColor = view as LinearLayout
                val btnYesP = llColor.findViewById<Button>(R.id.btnYesP)
                val btnYesR = llColor.findViewById<Button>(R.id.btnYesR)
                val btnYesT = llColor.findViewById<Button>(R.id.btnYesT)
                val btnYesD = llColor.findViewById<Button>(R.id.btnYesD)
                val btnYesZ = llColor.findViewById<Button>(R.id.btnYesZ)
                val btnYesE = llColor.findViewById<Button>(R.id.btnYesE)
                val btnYesO = llColor.findViewById<Button>(R.id.btnYesO)
                // Despite the local name, this is the row's body-color field, not the screen's
                // wash-type field.
                val etWashType = llColor.findViewById<EditText>(R.id.etBodyColor)
                // Ids are 1-based row positions, e.g. the third row gets "3". They are recomputed
                // on every save, so they follow the current order rather than the order rows were
                // added.
                checklist.id = (i + 1).toString()
                checklist.bodyColor = etWashType.text.toString()
                checklist.panels = btnYesP.contentDescription.toString()
                checklist.ribs = btnYesR.contentDescription.toString()
                checklist.twillTape = btnYesT.contentDescription.toString()
                checklist.drawCord = btnYesD.contentDescription.toString()
                checklist.zipper = btnYesZ.contentDescription.toString()
                checklist.embellishment = btnYesE.contentDescription.toString()
                checklist.others = btnYesO.contentDescription.toString()
                data.checklist!!.add(checklist)
            }


            // The whole form is serialized as one JSON document, including the checklist rows, and
            // written under the audit code.
            val dataToWrite = Gson().toJson(data)
            val success = Common.writeAuditFile(
                context,
                dataToWrite,
                sAuditCode,
                "accessories-details.txt",
                true,
                true,
                true
            )
            // The result status goes to the completion callback below. Only an "OK" status is
            // acted on there.
            return@executeAsyncTask if (success) {
                Common.status("OK", getString(R.string.dataSavedSuccessfully))
            } else Common.status("ERROR", getString(R.string.dataSavedSuccessfully))
        }, {
            // The toast and finish() run only on "OK". For any other status the screen stays open
            // with its inputs intact, so the user can save again.
            val status = Common.getStatus(it)
            if (status.status.equals("OK", ignoreCase = true)) {
                Common.showToast(context, status.message!!)
                finish()
            }

        })

    }

    /**
     * Adds one body-color row with seven Yes/No questions to llColors. Each row keeps its own
     * answer state in its click listeners.
     */
    private fun addColor() {
        val llColors = findViewById<LinearLayout>(R.id.llColors)
        // The limit is checked before inflating, so a seventh tap only shows the toast and adds
        // nothing.
        if (llColors.childCount == 6) {
            Common.showToast(context, "You can only Add Six Colors")
            return
        }

        val linearLayoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The row is inflated without a parent and only attached by addView at the end. Its
        // listeners are all wired before it becomes visible.
        val qualitiesLL =
            (linearLayoutInflater.inflate(R.layout.pp_color_model, null) as LinearLayout)
        // Single-element arrays give each listener a mutable flag it can capture. A fresh set is
        // made per row, so rows never share state.
        val checkYesP = booleanArrayOf(false)
        val checkNoP = booleanArrayOf(false)
        val checkYesR = booleanArrayOf(false)
        val checkNoR = booleanArrayOf(false)
        val checkYesT = booleanArrayOf(false)
        val checkNoT = booleanArrayOf(false)
        val checkYesD = booleanArrayOf(false)
        val checkNoD = booleanArrayOf(false)
        val checkYesZ = booleanArrayOf(false)
        val checkNoZ = booleanArrayOf(false)
        val checkYesE = booleanArrayOf(false)
        val checkNoE = booleanArrayOf(false)
        val checkYesO = booleanArrayOf(false)
        val checkNoO = booleanArrayOf(false)


        val btnYesP = qualitiesLL.findViewById<Button>(R.id.btnYesP)
        val btnNoP = qualitiesLL.findViewById<Button>(R.id.btnNoP)

        val btnYesR = qualitiesLL.findViewById<Button>(R.id.btnYesR)
        val btnNoR = qualitiesLL.findViewById<Button>(R.id.btnNoR)

        val btnYesT = qualitiesLL.findViewById<Button>(R.id.btnYesT)
        val btnNoT = qualitiesLL.findViewById<Button>(R.id.btnNoT)

        val btnYesD = qualitiesLL.findViewById<Button>(R.id.btnYesD)
        val btnNoD = qualitiesLL.findViewById<Button>(R.id.btnNoD)

        val btnYesZ = qualitiesLL.findViewById<Button>(R.id.btnYesZ)
        val btnNoZ = qualitiesLL.findViewById<Button>(R.id.btnNoZ)

        val btnYesE = qualitiesLL.findViewById<Button>(R.id.btnYesE)
        val btnNoE = qualitiesLL.findViewById<Button>(R.id.btnNoE)

        val btnYesO = qualitiesLL.findViewById<Button>(R.id.btnYesO)
        val btnNoO = qualitiesLL.findViewById<Button>(R.id.btnNoO)

        // This one-shot flag moves focus into the new row's "others" area once, then clears. Later
        // rows added without the flag set keep focus where it is.
        if (isAddColorClick) {
            qualitiesLL.findViewById<View>(R.id.llOthers).requestFocus()
            isAddColorClick = false
        }

        // The guard makes repeat taps on an already chosen answer do nothing. Tapping the opposite
        // button flips both flags and both activated states together, so exactly one side is
        // active once either is chosen.
        btnYesP.setOnClickListener {
            if (!checkYesP[0]) {
                checkYesP[0] = true
                checkNoP[0] = false
                btnYesP.isActivated = true
                btnNoP.isActivated = false
                // Both buttons of the pair write to btnYesP, which is the field saveData reads for
                // panels.
                btnYesP.contentDescription = "Y"
            }
        }
        btnNoP.setOnClickListener {
            if (!checkNoP[0]) {
                checkNoP[0] = true
                checkYesP[0] = false
                btnNoP.isActivated = true
                btnYesP.isActivated = false
                // "N" is recorded on the Yes button, not on btnNoP. Saving reads only btnYesP.
                btnYesP.contentDescription = "N"
            }
        }

        btnYesR.setOnClickListener {
            if (!checkYesR[0]) {
                checkYesR[0] = true
                checkNoR[0] = false
                btnYesR.isActivated = true
                btnNoR.isActivated = false
                btnYesR.contentDescription = "Y"
            }
        }
        btnNoR.setOnClickListener {
            if (!checkNoR[0]) {
                checkNoR[0] = true
                checkYesR[0] = false
                btnNoR.isActivated = true
                btnYesR.isActivated = false
                // As with the other pairs, the No answer is stored on the Yes button, which
                // saveData reads.
                btnYesR.contentDescription = "N"
            }
        }

        btnYesT.setOnClickListener {
            if (!checkYesT[0]) {
                checkYesT[0] = true
                checkNoT[0] = false
                btnYesT.isActivated = true
                btnNoT.isActivated = false
                btnYesT.contentDescription = "Y"
            }
        }
        btnNoT.setOnClickListener {
            if (!checkNoT[0]) {
                checkNoT[0] = true
                checkYesT[0] = false
                btnNoT.isActivated = true
                btnYesT.isActivated = false
                btnYesT.contentDescription = "N"
            }
        }

        btnYesD.setOnClickListener {
            if (!checkYesD[0]) {
                checkYesD[0] = true
                checkNoD[0] = false
                btnYesD.isActivated = true
                btnNoD.isActivated = false
                btnYesD.contentDescription = "Y"
            }
        }
        btnNoD.setOnClickListener {
            if (!checkNoD[0]) {
                checkNoD[0] = true
                checkYesD[0] = false
                btnNoD.isActivated = true
                btnYesD.isActivated = false
                btnYesD.contentDescription = "N"
            }
        }

        btnYesZ.setOnClickListener {
            if (!checkYesZ[0]) {
                checkYesZ[0] = true
                checkNoZ[0] = false
                btnYesZ.isActivated = true
                btnNoZ.isActivated = false
                btnYesZ.contentDescription = "Y"
            }
        }
        btnNoZ.setOnClickListener {
            if (!checkNoZ[0]) {
                checkNoZ[0] = true
                checkYesZ[0] = false
                btnNoZ.isActivated = true
                btnYesZ.isActivated = false
                btnYesZ.contentDescription = "N"
            }
        }

        btnYesE.setOnClickListener {
            if (!checkYesE[0]) {
                checkYesE[0] = true
                checkNoE[0] = false
                btnYesE.isActivated = true
                btnNoE.isActivated = false
                btnYesE.contentDescription = "Y"
            }
        }
        btnNoE.setOnClickListener {
            if (!checkNoE[0]) {
                checkNoE[0] = true
                checkYesE[0] = false
                btnNoE.isActivated = true
                btnYesE.isActivated = false
                btnYesE.contentDescription = "N"
            }
        }

        btnYesO.setOnClickListener {
            if (!checkYesO[0]) {
                checkYesO[0] = true
                checkNoO[0] = false
                btnYesO.isActivated = true
                btnNoO.isActivated = false
                btnYesO.contentDescription = "Y"
            }
        }
        btnNoO.setOnClickListener {
            if (!checkNoO[0]) {
                checkNoO[0] = true
                checkYesO[0] = false
                btnNoO.isActivated = true
                btnYesO.isActivated = false
                btnYesO.contentDescription = "N"
            }
        }

        // saveData finds the row only through llColors. A row that is never added here is not
        // saved.
        llColors.addView(qualitiesLL)

    }

}
