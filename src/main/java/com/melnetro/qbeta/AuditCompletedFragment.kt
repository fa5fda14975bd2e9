/*
 * Shows the summary of a completed audit: approved, minor, major and critical counts with progress
 * bars and percentages. onCreateView only binds the views, and onResume calls setData on each
 * return to the foreground. setData reads the audit code from the hosting activity's intent, loads
 * the audit and lot records, and totals defects and inspected samples from saved progress files.
 * It then counts rejected samples from the defect files and writes every figure against the lot's
 * cumulative sample size. Any exception stops the update part-way and is only printed, so values
 * written earlier stay on screen.
 */
package com.melnetro.qbeta

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class AuditCompletedFragment : Fragment() {
    var tvApprovedPer: TextView? = null
    var tvSampleSizeA: TextView? = null
    var tvApproved: TextView? = null
    var tvMinorPer: TextView? = null
    var tvSampleSizeMi: TextView? = null
    var tvMinor: TextView? = null
    var tvMajorPer: TextView? = null
    var tvSampleSizeM: TextView? = null
    var tvMajor: TextView? = null
    var tvCriticalPer: TextView? = null
    var tvSampleSizeC: TextView? = null
    var tvCritical: TextView? = null

    var pbApproved: ProgressBar? = null
    var pbCritical: ProgressBar? = null
    var pbMinor: ProgressBar? = null
    var pbMajor: ProgressBar? = null

    /**
     * Set true when the audit's flag is "Y" and never reset in this class. When true, the
     * inspected count is replaced by the lot's cumulative sample size.
     */
    var customSampleSize = false

    private var sAuditCode = ""
    var auditData: Audits = Audits()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View =
            inflater.inflate(R.layout.audit_completed_fragment, container, false)
        tvApprovedPer = view.findViewById(R.id.tvApprovedPer)
        tvSampleSizeA = view.findViewById(R.id.tvSampleSizeA)
        tvApproved = view.findViewById(R.id.tvApproved)

        tvMinorPer = view.findViewById(R.id.tvMinorPer)
        tvSampleSizeMi = view.findViewById(R.id.tvSampleSizeMi)
        tvMinor = view.findViewById(R.id.tvMinor)

        tvMajorPer = view.findViewById(R.id.tvMajorPer)
        tvSampleSizeM = view.findViewById(R.id.tvSampleSizeM)
        tvMajor = view.findViewById(R.id.tvMajor)

        tvCriticalPer = view.findViewById(R.id.tvCriticalPer)
        tvSampleSizeC = view.findViewById(R.id.tvSampleSizeC)
        tvCritical = view.findViewById(R.id.tvCritical)

        pbApproved = view.findViewById(R.id.pbApproved)
        pbCritical= view.findViewById(R.id.pbCritical)
        pbMinor= view.findViewById(R.id.pbMinor)
        pbMajor= view.findViewById(R.id.pbMajor)

        return view
    }

    private fun setData() {
        try {
            // A missing "AuditCode" extra throws here, and the catch below leaves the views
            // unfilled.
            sAuditCode = requireActivity().intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(requireActivity(), sAuditCode)

            if (auditData.customSampleSize.equals("Y", ignoreCase = true))
                customSampleSize = true

            val lotData = Common.getLotData(requireActivity(), sAuditCode)

            var audit_majors = 0
            var audit_minors = 0
            var audit_criticals = 0

            var audit_inspected =0
            val progressFiles: Array<String> = Common.listOfFiles(requireActivity(), sAuditCode ,"progress")!!
            if (progressFiles.isNotEmpty()) {
                for (fileName in progressFiles) {
                    val declarationDataRes: String = Common.readAuditFile(
                        requireActivity(),
                        sAuditCode,
                        fileName
                    )
                    if (declarationDataRes != "") {
                        val progressData: WorkmanshipAuditActivity.AuditProgressInfo = Gson().fromJson(
                            declarationDataRes,
                            WorkmanshipAuditActivity.AuditProgressInfo::class.java
                        )
                        // Each progress file adds its own defect counts. Non-numeric or null text
                        // throws and aborts the whole update.
                        audit_majors += progressData.majorDefects!!.toInt()
                        audit_minors += progressData.minorDefects!!.toInt()
                        audit_criticals += progressData.criticalDefects!!.toInt()

                        var sampleNo = 0
                        // A skipped record counts its full sample size as inspected, otherwise its
                        // sample number counts. For example, skipped with sampleSize 8 adds 8, and
                        // not skipped at sampleNo 3 adds 3.
                        if (progressData.skipped.equals("Y", ignoreCase = true)) sampleNo = progressData.sampleSize!!.toInt() else sampleNo = progressData.sampleNo!!.toInt()
                        audit_inspected += sampleNo
                    }
                }
            }
            var audit_rejected = 0

            val defectFiles: Array<String> = Common.listOfFiles(requireActivity(), sAuditCode, "defects")!!
            if (defectFiles.isNotEmpty()) {
                for (defectsFileName in defectFiles) {
                    val defectDataRes: String = Common.readAuditFile(
                        requireActivity(),
                        sAuditCode,
                        defectsFileName
                    )
                    if (defectDataRes != "") {
                        // The list is rebuilt for each file, so Common.noRepeat sees only one
                        // file's pairs. The sizes it returns are summed across files.
                        var keyValues: ArrayList<KeyValue> = ArrayList<KeyValue>()

                        val defectValues: DefectSubmitionActivity.DefectAuditInfo = Gson().fromJson(defectDataRes, DefectSubmitionActivity.DefectAuditInfo::class.java)
                        for (obj in defectValues.defects!!) {
                            keyValues.add(KeyValue(obj.sampleNo, obj.defectIndex!!))

                            // Without progress files the defect totals come from the defects themselves
                            if(progressFiles.isEmpty()){
                                // Nature "0", "1" and "2" add to minor, major and critical. Any
                                // other value is not counted.
                                if (obj.defectNature.equals("0", true)) audit_minors ++
                                if (obj.defectNature.equals("1", true)) audit_majors ++
                                if (obj.defectNature.equals("2", true)) audit_criticals ++
                            }
                        }
                        audit_rejected += Common.noRepeat(keyValues).size
                    }
                }
            }

            // Every bar maximum, "/n" label and percentage is measured against this lot total,
            // including the approved one.
            var sampleSize = lotData.cumulativeSampleSize!!.toInt()

            if (customSampleSize) audit_inspected = sampleSize


            val iMajor = sampleSize

            // Approved is inspected minus rejected, clamped at 0. With 50 inspected and 7 rejected
            // it is 43, shown as 86.0% of a 50-sample lot.
            var iApproved = audit_inspected - audit_rejected
            if (iApproved < 0) iApproved = 0

            // Maximums are set before progress because a ProgressBar clamps progress to its
            // current maximum. Progress written first would be capped by the old maximum.
            pbApproved?.max = (sampleSize)
            pbMajor?.max = (iMajor)
            pbMinor?.max = (iMajor)
            pbCritical?.max = (iMajor)

            pbMinor?.progress = audit_minors
            pbMajor?.progress = audit_majors
            pbCritical?.progress = audit_criticals

            tvSampleSizeA?.text = "/" + sampleSize.toString()

            tvSampleSizeM?.text = "/" + sampleSize.toString()
            tvSampleSizeMi?.text = "/" + sampleSize.toString()
            tvSampleSizeC?.text = "/" + sampleSize.toString()

            tvMinor?.text = (audit_minors).toString()
            tvMajor?.text  = (audit_majors).toString()
            tvCritical?.text = (audit_criticals).toString()

            val perFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

            val minorPer = (perFormat.format(audit_minors * 100f / sampleSize.toFloat()).toDouble())
            tvMinorPer?.text  = minorPer.toString() + "%"

            val majorPer = (perFormat.format(audit_majors * 100f / sampleSize.toFloat()).toDouble())
            tvMajorPer?.text = majorPer.toString() + "%"

            val criticalPer = perFormat.format(audit_criticals * 100f / sampleSize.toFloat()).toDouble()
            tvCriticalPer?.text = criticalPer.toString() + "%"

            val approved_per = perFormat.format(iApproved * 100f / sampleSize.toFloat()).toDouble()

            tvApprovedPer?.text = approved_per.toString() + "%"

            // Set after pbApproved's maximum, which was assigned at the start of the view updates.
            pbApproved?.progress = iApproved
            tvApproved?.text = iApproved.toString()

        }catch (e: Exception){
            // Failures are only logged, and the user sees no error.
            e.printStackTrace()
        }
    }

    /**
     * Reloads on every resume so the summary reflects files written while the fragment was in the
     * background.
     */
    override fun onResume() {
        super.onResume()
        setData()
    }
}
