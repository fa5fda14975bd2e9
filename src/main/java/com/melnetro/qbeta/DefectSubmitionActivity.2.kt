package com.melnetro.qbeta

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.Common.Companion.getAuditData
import com.melnetro.qbeta.Common.Companion.isAuditFileExist
import com.melnetro.qbeta.Common.Companion.listOfFiles
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

class DefectSubmitionActivity : BaseActivity() {

    private var sSizeEditable: String? = null
    private var sStyleEditable: String? = null
    private var etComments: EditText? = null
    private var rvTags: RecyclerView? = null
    private var sAuditCode = ""
    private var sIndex = ""
    private var iDefectNature = 0
    private var iTempDefectNature = 0
    private var isEdit = false
    private var sDefectIndex = ""
    private var auditData: Audits = Audits()

    private var alStyles = ArrayList<KeyValue>()
    private var alSizes = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()

    private var alRepairable = ArrayList<KeyValue>()

    private var sampleNo: String? = null
    private var sampleSize: String? = null
    private var lotNo: String? = null
    private var copyDefectToAll: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_defect_submition)
        // Intent extras are copied into saveData only on a fresh start. After recreation the
        // bundle is non-null and every field is rebuilt from saveData by restoreData() below.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                // A missing AuditCode, Index, DefectNature or LotNo extra throws here. The catch
                // leaves the fields that were set before the throw and skips the rest of saveData.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = getAuditData(context, sAuditCode)
                sIndex = intent.getStringExtra("Index")!!
                iDefectNature = intent.getStringExtra("DefectNature")!!.toInt()
                iTempDefectNature = iDefectNature
                Log.e("defectNAturesss", "$iDefectNature ; ")
                // toString() on a missing extra yields the text "null" rather than a Kotlin null,
                // so the !! at the saveData copy below never fails for these two.
                sampleNo = intent.getStringExtra("SampleNo").toString()
                sampleSize = intent.getStringExtra("SampleSize").toString()
                lotNo = intent.getStringExtra("LotNo")!!
                if (intent.hasExtra("Edit")) {
                    isEdit = true
                }
                saveData.auditCode = sAuditCode
                saveData.lotNo = lotNo!!
                saveData.index = sIndex
                saveData.defectNature = iDefectNature.toString()
                saveData.isEdit = isEdit
                saveData.sampleNo = sampleNo!!
                saveData.sampleSize = sampleSize!!

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This must run after the saveData copy above, because it overwrites the fields from
        // saveData on both the fresh and the recreated path.
        restoreData()
        init()
        eventCall()
        // In edit mode the existing defect is loaded instead of carrying over the previous one.
        if (isEdit) {
            findViewById<View>(R.id.llDefectNature).visibility = View.VISIBLE
            try {
                sDefectIndex = intent.getStringExtra("DefectIndex")!!
                saveData.defectIndex = sDefectIndex
            } catch (e: Exception) {
                e.printStackTrace()
            }
            GetDefects().execute()
        } else {
            // Prefill with the last recorded defect of the same nature
            if (auditData.defectScreen?.defectCarryover.equals("Y", true)) {
                // Files are scanned in list order and every match overwrites the sRepeat values.
                // The last matching defect in the last matching file wins.
                val list = listOfFiles(applicationContext, sAuditCode, "defects")!!
                var isRepeatIndexFound = false
                var sRepeatStyle = ""
                var sRepeatSize = ""
                var sRepeatColor = ""
                var sRepeatRepairable = ""
                var sRepeatDefectType = ""
                var sRepeatTypeName = ""
                var sRepeatDefectCode = ""
                var sRepeatCodeName = ""
                var sRepeatDefectArea = ""
                var sRepeatAreaName = ""
                var sRepeatRemarks = ""
                for (i in list.indices) {
                    if (isAuditFileExist(context, sAuditCode, list[i])) {
                        val defectAuditInfo = Gson().fromJson(
                            readAuditFile(context, sAuditCode, list[i]),
                            DefectAuditInfo::class.java
                        )
                        // A file with null defects throws on !! and is skipped. Values found in
                        // earlier files are kept.
                        try {
                            for (defect in defectAuditInfo.defects!!) {
                                if (defect.defectNature.equals(iDefectNature.toString(), true)) {
                                    isRepeatIndexFound = true
                                    sRepeatStyle = defect.style.toString()
                                    sRepeatSize = defect.size.toString()
                                    sRepeatColor = defect.color.toString()
                                    sRepeatRepairable = defect.repairability.toString()
                                    sRepeatDefectType = defect.defectType.toString()
                                    sRepeatTypeName = defect.type.toString()
                                    sRepeatDefectCode = defect.defectCode.toString()
                                    sRepeatCodeName = defect.code.toString()
                                    sRepeatDefectArea = defect.defectArea.toString()
                                    sRepeatAreaName = defect.area.toString()
                                    sRepeatRemarks = defect.remarks.toString()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                if (isRepeatIndexFound) {
                    // The style is applied first, and sStyleEditable is read only after the style
                    // lookup. The free-text style and size fields therefore follow whatever state
                    // that step leaves.
                    for (i in alStyles) {
                        if (i.key == sRepeatStyle) {
                            setStyleDependentData(i.key!!, i.value)
                            break
                        }
                    }
                    if (sStyleEditable.equals("Y", true)) {
                        findViewById<EditText>(R.id.etStyle)
                            .setText(sRepeatStyle)
                    }
                    if (sSizeEditable.equals("Y", true)) {
                        findViewById<EditText>(R.id.etSize)
                            .setText(sRepeatSize)
                    }
                    // Style, colour, size and repairability are applied only when the saved key
                    // still exists in the current option lists. Type, code and area below are
                    // applied unconditionally.
                    for (i in alColors) {
                        if (i.key == sRepeatColor) {
                            setColorDependentData(i.key!!, i.value)
                            break
                        }
                    }
                    for (i in alSizes) {
                        if (i.key == sRepeatSize) {
                            setSizeDependentData(i.key!!, i.value)
                            break
                        }
                    }
                    for (i in alRepairable) {
                        if (i.key == sRepeatRepairable) {
                            setRepairableDependentData(i.key!!, i.value)
                            break
                        }
                    }
                    setDefectTypeDependentData(sRepeatDefectType, sRepeatTypeName)
                    setDefectCodeDependentData(sRepeatDefectCode, sRepeatCodeName)
                    setDefectAreaDependentData(sRepeatDefectArea, sRepeatAreaName)
                    etComments?.setText(sRepeatRemarks)
                }
            }
        }

        try {
            val informationArrayList = ArrayList<Information>()
            // 0 selects minor, 2 selects critical, and any other value, including 1, selects
            // major.
            val list = if (iDefectNature == 0) {
                auditData.defectScreen?.topDefects?.minor
            } else if (iDefectNature == 2) {
                auditData.defectScreen?.topDefects?.critical
            } else {
                auditData.defectScreen?.topDefects?.major
            }
            // A null top-defect list throws here. The catch below then shows the full defect form,
            // the same as an empty list.
            for (i in list!!) {
                val information = Information()
                information.text = i.defect
                information.defectTypeId = i.typeId.toString()
                information.defectCodeId = i.codeId.toString()
                information.position = i.position
                informationArrayList.add(information)
            }
            // With no top defects the full defect form is shown directly and the submit button
            // acts as a plain submit.
            if (informationArrayList.isEmpty()) {
                if (copyDefectToAll.equals("Y", true)) {
                    findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
                }
                checkSampleNo()
                rvTags?.visibility = View.GONE
                findViewById<View>(R.id.tvTopDefects).visibility = View.GONE
                findViewById<View>(R.id.llDefectsList).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSubmitDefect).text =
                    getString(R.string.submitDefect)
                findViewById<Button>(R.id.btnSubmitDefect)
                    .contentDescription = ""
            } else {
                if (copyDefectToAll.equals("Y", true)) {
                    findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
                }
                rvTags?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvTopDefects).visibility = View.VISIBLE
                findViewById<View>(R.id.llDefectsList).visibility = View.GONE

                findViewById<Button>(R.id.btnSubmitDefect).text =
                    getString(R.string.other) + " " + getString(R.string.Defect)
                // "-1" on the submit button marks the "other defect" mode. An empty description
                // marks a plain submit.
                findViewById<Button>(R.id.btnSubmitDefect)
                    .contentDescription = "-1"

                val linearLayoutManager =
                    LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                rvTags?.layoutManager = linearLayoutManager
                // This local shadows the rvTags field, so the field is accessed through
                // this.rvTags.
                val rvTags = RvTags(this, informationArrayList)
                this.rvTags?.adapter = rvTags
            }

        } catch (e: Exception) {
            findViewById<Button>(R.id.btnSubmitDefect).text =
                getString(R.string.submitDefect)
            findViewById<Button>(R.id.btnSubmitDefect)
                .contentDescription = ""
            rvTags?.visibility = View.GONE
            if (copyDefectToAll.equals("Y", true)) {
                findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
            }
            checkSampleNo()
            findViewById<View>(R.id.tvTopDefects).visibility = View.GONE
            findViewById<View>(R.id.llDefectsList).visibility = View.VISIBLE
            e.printStackTrace()
        }

        // Edit mode always ends on the full defect form, overriding whatever the top-defect branch
        // chose above.
        if (isEdit) {
            rvTags?.visibility = View.GONE
            findViewById<View>(R.id.tvTopDefects).visibility = View.GONE
            if (copyDefectToAll.equals("Y", true)) {
                findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
            }
            findViewById<View>(R.id.llDefectsList).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnSubmitDefect).text =
                getString(R.string.submitDefect)
            findViewById<Button>(R.id.btnSubmitDefect)
                .contentDescription = ""
        }

        // Keep manually entered style and size in the saved data
        findViewById<EditText>(R.id.etStyle).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // The variable name says size, but this watcher stores the style.
            override fun afterTextChanged(p0: Editable?) {
                val sSizeVal = p0.toString()
                saveData.style = sSizeVal
            }

        })

        findViewById<EditText>(R.id.etSize).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                val sSizeVal = p0.toString()
                saveData.size = sSizeVal
            }

        })
        checkSampleNo()
        restoreDefectData()


    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = getAuditData(context, sAuditCode)
        sIndex = saveData.index
        lotNo = saveData.lotNo
        // saveData.defectNature must hold an integer string. Unlike the extras above, this call is
        // not inside a try block.
        iDefectNature = saveData.defectNature.toInt()
        isEdit = saveData.isEdit
        // The temporary nature starts equal to the restored nature on every create, including
        // recreation.
        iTempDefectNature = iDefectNature
        sampleNo = saveData.sampleNo
        sampleSize = saveData.sampleSize
        if (isEdit) {
            sDefectIndex = saveData.defectIndex
        }


    }

    /**
     * This replays the selections held in saveData. Each pair is applied only when both its id and
     * its name are non-empty, so partly filled selections are skipped.
     */
    private fun restoreDefectData() {
        if (saveData.defectTypeId.isNotEmpty() && saveData.defectType.isNotEmpty()) {
            setDefectTypeDependentData(
                saveData.defectTypeId, saveData.defectType
            )
        }
        // The defect code is applied 1500 ms after the type was set, so it runs after the type
        // step has taken effect.
        Handler().postDelayed({
            if (saveData.defectCodeId.isNotEmpty() && saveData.defectCode.isNotEmpty()) {
                setDefectCodeDependentData(
                    saveData.defectCodeId, saveData.defectCode
                )
            }
        }, 1500)

        if (saveData.defectAreaId.isNotEmpty() && saveData.defectArea.isNotEmpty()) {
            setDefectAreaDependentData(
                saveData.defectAreaId, saveData.defectArea
            )
        }
        if (saveData.sizeId.isNotEmpty() && saveData.size.isNotEmpty()) {
            setSizeDependentData(
                saveData.sizeId, saveData.size
            )
        }
        // The nature value is passed as both id and name, with false as the third argument.
        if (saveData.defectNature.isNotEmpty()) {
            setDefectNatureDependentData(
                saveData.defectNature, saveData.defectNature, false
            )
        }

        if (saveData.styleId.isNotEmpty() && saveData.style.isNotEmpty()) {
            setStyleDependentData(
                saveData.styleId, saveData.style
            )
        }
        if (saveData.colorId.isNotEmpty() && saveData.color.isNotEmpty()) {
            setColorDependentData(
                saveData.colorId, saveData.color
            )
        }

        if (saveData.repairableId.isNotEmpty() && saveData.repairable.isNotEmpty()) {
            setRepairableDependentData(
                saveData.repairableId, saveData.repairable
            )
        }
        // These writes fire the watchers, which store the same values back into saveData.
        findViewById<EditText>(R.id.etSize).setText(saveData.size)
        findViewById<EditText>(R.id.etStyle).setText(saveData.style)
        // The progress box stays up for 2500 ms, which is longer than the 1500 ms code delay.
        // onDefectDataRestored therefore runs after the delayed code restore.
        val progressBox = ProgressBox()
        progressBox.show(context)
        Handler().postDelayed(
            {

                onDefectDataRestored(
                    this, progressBox
                )
            },
            2500
        )


    }

}
