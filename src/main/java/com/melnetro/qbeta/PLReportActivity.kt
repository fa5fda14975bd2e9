/*
 * Shows the packing or labeling section of one stored audit as a report screen. The launching
 * intent supplies the audit code and a "Pack" flag, and both are kept in the SaveData view model
 * so that restoreData can reload the audit through Common after recreation. init then builds
 * alDefectCodes from the login data's report configuration. It keeps the defects whose type and
 * own stages include the audit stage and whose type is flagged for the chosen section. It finally
 * calls setAvailableData, which needs both auditData and alDefectCodes to fill one row per sample
 * plus the section totals.
 */
package com.melnetro.qbeta

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Reports
import com.melnetro.qbeta.models.SaveData

class PLReportActivity : BaseActivity(){

    /**
     * Restored state carries this flag in the view model; after recreation it is read back from
     * there.
     */
    var isPacking = false
    var tvTitle : TextView? = null
    /**
     * Replaced by the audit loaded for sAuditCode in onCreate and restoreData; the empty instance
     * only exists until then.
     */
    var auditData = AuditData()
    var sAuditCode = ""
    var sLogo = ""
    /**
     * Key/name pairs of defect codes, filled by init and read by setAvailableData to turn a
     * defect's code into its display name.
     */
    var alDefectCodes = arrayListOf<KeyValue>()
    /**
     * View model from the activity's store, holding the audit code and packing flag across
     * configuration changes, when onCreate skips the intent branch.
     */
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_plreport)
        // Only a fresh launch reads the intent; the view model is cleared, then refilled. A
        // missing "AuditCode" extra or brand logo throws here through !!.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getReportAuditData(context, sAuditCode)
            sLogo = auditData.auditDetails?.brand?.logo!!

            // Defaults to labeling when the "Pack" extra is absent.
            isPacking = intent.getBooleanExtra("Pack",false)
            saveData.isReport = isPacking

            saveData.auditCode = sAuditCode
        }
        // Runs on every creation, including the first, so state always comes from the view model
        // and the audit is looked up again by its code.
        restoreData()
        init()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getReportAuditData(context, sAuditCode)
        sLogo = auditData.auditDetails?.brand?.logo!!
        isPacking = saveData.isReport

    }

    private fun setAvailableData() {
        // Any exception, such as a null section field hit by !!, ends rendering here; rows added
        // before it stay on screen and the error is only logged.
        try {
            var alDetails = if (isPacking) auditData.packaging!!.details!! else auditData.labeling!!.details!!
            // Only the section being shown is read, so a missing other section does not matter.
            if (!isPacking) alDetails = auditData.labeling!!.details!!
            for (items in alDetails) {
                val llParent = findViewById<LinearLayout>(R.id.llParent)
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Each sample gets its own row; its defect panel starts hidden and is shown only
                // when a defect matches this sample.
                val view = inflater.inflate(R.layout.pack_lab_report_item,null,false) as LinearLayout
                val tvSampleNo = view.findViewById<TextView>(R.id.tvSampleNo)
                val llDefects = view.findViewById<LinearLayout>(R.id.llDefects)
                val tvCartonNo = view.findViewById<TextView>(R.id.tvCartonNo)
                val tvResult = view.findViewById<TextView>(R.id.tvResult)
                val tvDefects1 = view.findViewById<TextView>(R.id.tvDefects1)
                llDefects.visibility = View.GONE

                var alDefects = if (isPacking) auditData.packaging!!.defects!! else auditData.labeling!!.defects!!
                if (!isPacking) alDefects = auditData.labeling!!.defects!!
                for (items1 in alDefects) {
                    // Defects are linked to samples by sampleNo. With several defects on one
                    // sample, each adds an image, while the text keeps the name from the last one
                    // whose code matched; with no match the text stays as inflated.
                    if (items.sampleNo == items1.sampleNo) {
                        tvDefects1.visibility = View.VISIBLE
                        llDefects.visibility = View.VISIBLE
                        for (defectCode in alDefectCodes) {
                            // Both sides are compared as strings ignoring case, e.g. key "12"
                            // matches a defect value of 12.
                            if ("${defectCode.key}".equals("${items1.defect}", true)) {
                                tvDefects1.text = defectCode.value
                                break
                            }
                        }

                        val llImages = view.findViewById<LinearLayout>(R.id.llImages)
                        val viewImage = inflater.inflate(R.layout.rv_images_item_delete,null,false) as CardView
                        val ivImage = viewImage.findViewById<ImageView>(R.id.ivImage)
                        val ivRemove = viewImage.findViewById<ImageView>(R.id.ivRemove)
                        // Report cards are read-only, so the delete button of the reused item
                        // layout is hidden.
                        ivRemove.visibility = View.GONE

                        Glide.with(context).load(items1.picture).into(ivImage)
                        llImages.addView(viewImage)
                    }
                }

                tvSampleNo.text = "${items.sampleNo}"
                tvCartonNo.text = "${items.cartonNo}"
                // Only "F" or "f" means failed; any other value, including null or empty, shows
                // passed.
                if (items.result.equals("F",true)) {
                    tvResult.text = getString(R.string.failed)
                } else {
                    tvResult.text = getString(R.string.passed)
                }

                llParent.addView(view)
            }

            var comments = if (isPacking) auditData.packaging!!.comments!! else auditData.labeling!!.comments!!
            var auditResult = if (isPacking) auditData.packaging!!.auditResult!! else auditData.labeling!!.auditResult!!
            var totalCartons = if (isPacking) auditData.packaging!!.totalCartons!! else auditData.labeling!!.totalCartons!!
            var sampleSize = if (isPacking) auditData.packaging!!.sampleSize!! else auditData.labeling!!.sampleSize!!
            if (!isPacking) {
                comments = auditData.labeling!!.comments!!
                totalCartons = auditData.labeling!!.totalCartons!!
                auditResult = auditData.labeling!!.auditResult!!
                sampleSize = auditData.labeling!!.sampleSize!!
            }

            // An empty comment shows the placeholder text instead.
            if (comments.equals("",true)) {
                findViewById<TextView>(R.id.tvComments).text = getString(R.string.noAdditionalCommentsAdded)
            } else findViewById<TextView>(R.id.tvComments).text = comments

            if (auditResult.equals("F",true)) {
                findViewById<TextView>(R.id.tvResult1).text = getString(R.string.failed)
            } else findViewById<TextView>(R.id.tvResult1).text = getString(R.string.passed)

            findViewById<TextView>(R.id.tvTotalCartons).text = totalCartons.toString()
            findViewById<TextView>(R.id.tvTotalSampleSize).text = sampleSize.toString()
        } catch (e: Exception) {
            Log.e("ExceptionPL", e.toString())
            e.printStackTrace()
        }
    }

    private fun init() {

        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode

        tvTitle = findViewById(R.id.tvTitle1)
        // Collect the defect codes of this report that apply to the audit stage
        var isActive = false
        var result : Reports
        // The !! throws if the login data holds no reports; only the report whose id matches the
        // audit's reportId, compared as strings ignoring case, contributes codes.
        Common.getLoginData(context).data?.loginData?.quonda?.reports!!.forEach {
            result= it
            if ("${result.id}".equals("${auditData.auditDetails!!.reportId}", true)) {
                result.defectTypes!!.forEach {
                    // Reset for each defect type so that a match from the previous type does not
                    // carry over.
                    isActive = false
                    val defectTypes = it
                    // An empty stages string applies to every stage; otherwise one comma-separated
                    // entry must equal the audit stage ignoring case, e.g. "Inline,Final" matches
                    // "final" but not "Pre-Final".
                    if (defectTypes.stages.equals("", true)) {
                        isActive = true
                    } else {
                        for (i in defectTypes.stages.split(",")) {
                            if (i.equals(auditData.auditDetails!!.auditStage!!, true)) {
                                isActive = true
                                break
                            }
                        }
                    }

                    if (isActive) {
                        var isActive1 = false
                        defectTypes.defects!!.forEach {
                            isActive1 = false
                            val defects = it
                            if (defects.stages.equals("", true)) {
                                isActive1 = true
                            } else {
                                for (i in defects.stages.split(",")) {
                                    if (i.equals(auditData.auditDetails!!.auditStage!!, true)) {
                                        isActive1 = true
                                        break
                                    }
                                }
                            }

                            // A defect is kept only when its own stages match and its type is
                            // flagged "Y" for the shown section: packing when isPacking, labeling
                            // otherwise.
                            if (isPacking) {
                                if (isActive1 && defectTypes.packing.equals("Y",true))
                                    alDefectCodes.add(KeyValue("${defects.id}",defects.name))
                            } else {
                                if (isActive1 && defectTypes.labeling.equals("Y",true))
                                    alDefectCodes.add(KeyValue("${defects.id}",defects.name))
                            }
                        }
                    }
                }
            }
        }

        // The list goes through Common.noRepeat and is sorted in KeyValue's natural order; it must
        // be complete before setAvailableData runs, since the lookups there read it.
        alDefectCodes = Common.noRepeat(alDefectCodes)
        alDefectCodes.sort()
        setAvailableData()
    }
}
