package com.melnetro.qbeta

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ProgressBox
import java.io.File
import java.util.Date

class DefectSubmitionActivity : BaseActivity() {

    private var ivDefect: ImageView? = null
    private var tvDefectArea: TextView? = null
    private var tvDefectCode: TextView? = null
    private var tvDefectType: TextView? = null
    private var etComments: EditText? = null
    private var rvTags: RecyclerView? = null
    private var sDefectFile = ""
    private var alRemovedImages = ArrayList<String>()
    private val progressBox: ProgressBox = ProgressBox()

    private var sAuditDir: String? = null
    private var sStyleMandatory: String? = null
    private var sPictureMandatory: String? = null
    private var sColorMandatory: String? = null
    private var sSizeMandatory: String? = null
    private var sRepairableMandatory: String? = null
    private var sDefectAreaAsPosition: String? = null
    private var copyDefectToAll: String? = null

    // Validates the defect form, then saves the edited defect through saveMultipleDefect
    private fun onEditDefectClick(context: DefectSubmitionActivity, view: View) {

        // Checks run in a fixed order and stop at the first failure, so only one message is shown
        // per tap. A hidden ivDefect is treated as no picture having been taken.
        if (context.sPictureMandatory.equals("Y", true) && context.ivDefect?.visibility == View.GONE) {
            Common.showToast(context.context, getString(R.string.pleasetakePicturefirst))
            return
        } else if (context.findViewById<View>(R.id.tvStyle).contentDescription.toString() == "" && context.findViewById<View>(R.id.cvStyle).visibility == View.VISIBLE && context.sStyleMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.selectStyleFirst))
            return
        } else if (context.findViewById<View>(R.id.tvColor).contentDescription.toString() == "" && context.findViewById<View>(R.id.cvColor).visibility == View.VISIBLE && context.sColorMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.selectColorFirst))
            return
        }

        // An empty content description on these views means nothing has been selected. The ids are
        // kept in contentDescription, and the labels are kept in text.
        if (context.tvDefectType?.contentDescription.toString().equals("", true)) {
            Common.showToast(context.context, getString(R.string.selectDefectTypeFirst))
            return
        } else if (context.tvDefectCode?.contentDescription.toString().equals("", true)) {
            Common.showToast(context.context, getString(R.string.selectDefectCodeFirst))
            return
        } else if (context.sDefectAreaAsPosition.equals("N", true) && context.tvDefectArea?.contentDescription.toString()
                .equals("", true)
        ) {
            Common.showToast(context.context, getString(R.string.selectDefectAreaFirst))
            return
        } else if (context.findViewById<View>(R.id.llEditStyles).visibility == View.VISIBLE && context.sStyleMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.enterStyle))
            context.findViewById<View>(R.id.etStyle).requestFocus()
            return
        } else if (context.findViewById<View>(R.id.llEditSizes).visibility == View.VISIBLE && context.sSizeMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.eSize))
            context.findViewById<View>(R.id.etSize).requestFocus()
            return
        } else if (context.sDefectAreaAsPosition.equals("Y", true) && context.tvDefectArea?.contentDescription.toString()
                .equals("", true)
        ) {
            Common.showToast(context.context, getString(R.string.selectPositionFirst))
            return
        } else if (context.findViewById<View>(R.id.tvSize).contentDescription.toString() == "" && context.findViewById<View>(R.id.cvSize).visibility == View.VISIBLE && context.sSizeMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.selectSizeFirst))
            return
        } else if (context.findViewById<View>(R.id.tvRepairability).contentDescription.toString() == "" && context.findViewById<View>(
                R.id.cvRepairability
            ).visibility == View.VISIBLE && context.sRepairableMandatory.equals("Y", true)
        ) {
            Common.showToast(context.context, getString(R.string.selectRepairabilityFirst))
            return
        }

        // Images the user removed on this screen are deleted from the audit folder only after
        // every check has passed, so a failed check leaves them on disk.
        if (alRemovedImages.size > 0) {
            for (i in 0 until alRemovedImages.size) {
                // The paths are resolved against sAuditDir; with a null sAuditDir, File treats
                // each entry as a path on its own.
                val f = File(sAuditDir, alRemovedImages[i])
                if (f.exists()) {
                    f.delete()
                }
            }
        }
        // A failure to show the progress box is only logged, so saving still goes ahead.
        try {
            progressBox.show(context.context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only the part of the code label before the first " - " is used in the file name; a label
        // without " - " is used whole, since split always yields at least one element.
        val strPrefix = tvDefectCode?.text.toString().split(Regex(" - ")).toTypedArray()
        val temp = Date()
        // Seconds since local midnight, from the deprecated Date getters; for example 14:05:09
        // gives 14*3600 + 5*60 + 9 = 50709. Two defects saved in the same second with the same
        // code and area get the same name.
        val seconds = (temp.hours * 60 * 60 + temp.minutes * 60 + temp.seconds).toLong()

        // File name stem is code id, label prefix, then area id, joined by underscores. When the
        // code id is one character long, a "0" is put before the area id. For example, code id "7"
        // with label "A12 - Stain", area "3" and 50709 seconds gives "7_A12_03_50709". A null code
        // or area shows up as the text "null".
        val str =
            "${tvDefectCode?.contentDescription}_${strPrefix[0]}_${if (tvDefectCode?.contentDescription.toString().length == 1) "0" else ""}${tvDefectArea?.contentDescription}_$seconds"

        sDefectFile = "$str.jpg"

        // The edit path saves through saveMultipleDefect with the "Edit" mode, after the progress
        // box is shown. The submit path calls saveDefect and never shows the progress box.
        saveMultipleDefect(
            tvDefectType?.contentDescription.toString(),
            tvDefectCode?.contentDescription.toString(),
            tvDefectArea?.contentDescription.toString(),
            etComments?.text.toString(),
            tvDefectType?.text.toString(),
            tvDefectCode?.text.toString(),
            "Edit",
            tvDefectArea?.text.toString()
        )


    }

    // Validates the defect form, then saves the defect through saveDefect
    private fun onSubmitDefectClick(context: DefectSubmitionActivity, view: View) {

        // A "-1" content description means the button only restores the defect list layout
        if (context.findViewById<Button>(R.id.btnSubmitDefect).contentDescription.toString()
                .equals("-1", true)
        ) {
            rvTags?.visibility = View.GONE
            // The add-to-remaining button is shown again only when copying a defect to all samples
            // is enabled.
            if (context.copyDefectToAll.equals("Y", true)) {
                context.findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
            }
            // checkSampleNo runs before the list is shown again. Clearing the content description
            // here makes the next tap run a normal submit.
            context.checkSampleNo()
            context.findViewById<View>(R.id.llDefectsList).visibility =
                View.VISIBLE
            context.findViewById<Button>(R.id.btnSubmitDefect).text =
                getString(R.string.submitDefect)
            context.findViewById<Button>(R.id.btnSubmitDefect).contentDescription = ""
            context.findViewById<View>(R.id.tvTopDefects).visibility = View.GONE
            return
        }

        if (context.sPictureMandatory.equals("Y", true) && context.ivDefect?.visibility == View.GONE) {
            Common.showToast(context.context, getString(R.string.pleasetakePicturefirst))
            return
        } else if (context.findViewById<View>(R.id.tvStyle).contentDescription.toString() == "" && context.findViewById<View>(R.id.cvStyle).visibility == View.VISIBLE && context.sStyleMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.selectStyleFirst))
            return
        } else if (context.findViewById<View>(R.id.tvColor).contentDescription.toString() == "" && context.findViewById<View>(R.id.cvColor).visibility == View.VISIBLE && context.sColorMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.selectColorFirst))
            return
        }

        if (context.tvDefectType?.contentDescription.toString().equals("", true)) {
            Common.showToast(context.context, getString(R.string.selectDefectTypeFirst))
            return
        } else if (context.tvDefectCode?.contentDescription.toString().equals("", true)) {
            Common.showToast(context.context, getString(R.string.selectDefectCodeFirst))
            return
        } else if (context.sDefectAreaAsPosition.equals("N", true) && context.tvDefectArea?.contentDescription.toString()
                .equals("", true)
        ) {
            Common.showToast(context.context, getString(R.string.selectDefectAreaFirst))
            return
        } else if (context.findViewById<View>(R.id.llEditStyles).visibility == View.VISIBLE && context.sStyleMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.enterStyle))
            context.findViewById<View>(R.id.etStyle).requestFocus()
            return
        } else if (context.findViewById<View>(R.id.llEditSizes).visibility == View.VISIBLE && context.sSizeMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.eSize))
            context.findViewById<View>(R.id.etSize).requestFocus()
            return
        } else if (context.sDefectAreaAsPosition.equals("Y", true) && context.tvDefectArea?.contentDescription.toString()
                .equals("", true)
        ) {
            Common.showToast(context.context, getString(R.string.selectPositionFirst))
            return
        } else if (context.findViewById<View>(R.id.tvSize).contentDescription.toString() == "" && context.findViewById<View>(R.id.cvSize).visibility == View.VISIBLE && context.sSizeMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.selectSizeFirst))
            return
        } else if (context.findViewById<View>(R.id.tvRepairability).contentDescription.toString() == "" && context.findViewById<View>(
                R.id.cvRepairability
            ).visibility == View.VISIBLE && context.sRepairableMandatory.equals("Y", true)
        ) {
            Common.showToast(context.context, getString(R.string.selectRepairabilityFirst))
            return
        }

        if (alRemovedImages.size > 0) {
            for (i in 0 until alRemovedImages.size) {
                val f = File(sAuditDir, alRemovedImages[i])
                if (f.exists()) {
                    f.delete()
                }
            }
        }
        val strPrefix = tvDefectCode?.text.toString().split(Regex(" - ")).toTypedArray()
        val temp = Date()
        val seconds = (temp.hours * 60 * 60 + temp.minutes * 60 + temp.seconds).toLong()

        val str =
            "${tvDefectCode?.contentDescription}_${strPrefix[0]}_${if (tvDefectCode?.contentDescription.toString().length == 1) "0" else ""}${tvDefectArea?.contentDescription}_$seconds"

        sDefectFile = "$str.jpg"

        // The file name is passed through sDefectFile, which is set just above, not as an
        // argument, so it must be assigned before this call.
        saveDefect(
            tvDefectType?.contentDescription.toString(),
            tvDefectCode?.contentDescription.toString(),
            tvDefectArea?.contentDescription.toString(),
            etComments?.text.toString(),
            tvDefectType?.text.toString(),
            tvDefectCode?.text.toString(),
            "Edit",
            tvDefectArea?.text.toString()
        )
    }

}
