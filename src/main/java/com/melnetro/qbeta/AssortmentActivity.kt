/*
 * Records the assortment check of one audit: the total cartons tested, a pass, fail or NA result,
 * comments, and a list of wrong cartons shown as cards. Each wrong carton lives in its own
 * "assort-data-" file with an optional "assort-images-" picture list, and the summary lives in
 * "assortment.txt". onCreate stores the audit code and report flag in the SaveData view model,
 * restoreData reloads from it, and init wires the views. Every onResume rebuilds the cards from
 * files (getData), reloads the summary (getResultData) and recomputes the counts (calculateData).
 * In report mode the cards and result come from the report audit data, and the save, done and add
 * controls are hidden.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONObject

class AssortmentActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    private var btnPassed: Button? = null
    private var btnFailed: Button? = null
    private var btnPending: Button? = null
    var llViewMore: LinearLayout? = null
    var auditData = Audits()
    var auditDataReport = AuditData()
    var isReport = false
    private var sAuditCode = ""
    var assortFailurePer = 0f
    /**
     * Single-element arrays used as mutable flags; setPass, setFail and setHold set exactly one of
     * them true, and the button listeners use them to skip re-selecting the active result.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkPending = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    /**
     * Holds "P", "F" or "NA" once a result is chosen and stays empty until then; the Save button
     * refuses to write while it is empty, and it is stored as "Result".
     */
    var sResult = ""
    /**
     * The view model keeps the audit code and report flag across activity recreation, when the
     * intent is not read again.
     */
    val saveData by viewModels<SaveData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_assortment)
        // Only on first creation are the intent extras read; a recreated activity takes its values
        // from the view model in restoreData instead.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                // A missing "AuditCode" extra makes the !! throw, and the catch only logs it.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                // Report mode depends only on whether the "Report" extra exists, not on its value.
                isReport = intent.hasExtra("Report")
                if (isReport) {
                    auditDataReport = Common.getReportAuditData(context, sAuditCode)
                    saveData.isReport = isReport
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs on every creation, so audit data is always reloaded from the code held in the view
        // model; on first creation this repeats the loads just done.
        restoreData()
        init()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
        isReport = saveData.isReport
        if (isReport) {
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
        }
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnNa)
        llViewMore = findViewById(R.id.llViewMore)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.setText(getString(R.string.inspectionCode) + " " + sAuditCode)
        if (!isReport) {
            Common.setViewMore(context, llViewMore!!, auditData)
        }
        val nestedScrollView = findViewById<View>(R.id.nestedScrollView)
        // Asks the scroll view's parent to give focus to the scroll view itself.
        nestedScrollView.parent.requestChildFocus(nestedScrollView, nestedScrollView)
        val tvCartonLabel = findViewById<TextView>(R.id.tvCartonLabel)
        val etCartons = findViewById<EditText>(R.id.etCartons)
        val etComments = findViewById<EditText>(R.id.etComments)
        val llCartons = findViewById<LinearLayout>(R.id.llCartons)
        val llDone = findViewById<View>(R.id.llDone)
        val btnSave = findViewById<Button>(R.id.btnSave)
        val llAddCarton = findViewById<View>(R.id.llAddCarton)
        tvCartonLabel.setText(getString(R.string.enter) + " " + getString(R.string.TotalCartons))
        findViewById<ImageView>(R.id.ivPlus).setColorFilter(getColor(R.color.colorGreen))
        // Done checks the entered count against the saved one before saving. With 10 cartons saved
        // and 6 cards, entering 4 gives 4 < 10 and 6 > 4, so the removal dialog opens; entering 8
        // gives 6 > 8 false, so it saves directly.
        llDone.setOnClickListener(View.OnClickListener {
            if (etCartons.text.toString().equals("", ignoreCase = true)) {
                Common.showToast(context, getString(R.string.enter) + " " + getString(R.string.cartons) + " " + getString(R.string.first))
                etCartons.requestFocus()
                return@OnClickListener
            }
            val sData = Common.readAuditFile(context, sAuditCode, "assortment.txt")
            if (sData != "") {
                try {
                    val jo = JSONObject(sData)
                    val cartons = jo.getString("Cartons")
                    // Entering "0" puts the previously saved count back into the field and stops
                    // without saving.
                    if (etCartons.text.toString().equals("0", ignoreCase = true)) {
                        etCartons.setText(cartons)
                        return@OnClickListener
                    }
                    val et = etCartons.text.toString()
                    // Text that is not a number throws here; the catch logs it and execution falls
                    // through to the save below.
                    val intCartons = et.toInt()
                    if (intCartons < cartons.toInt() && llCartons.childCount > et.toInt()) {
                        dialogCartons()
                        return@OnClickListener
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Locks the field after Done; the touch listener below makes it focusable again.
            etCartons.isFocusable = false
            calculateData()
            // Passing false writes the summary but keeps the screen open.
            saveData(false)
        })
        if (!isReport) {
            // Returning false lets the touch still reach the EditText's own handling after focus
            // is restored.
            etCartons.setOnTouchListener(View.OnTouchListener { v, event ->
                etCartons.isFocusable = true
                etCartons.requestFocus()
                etCartons.requestFocusFromTouch()
                false
            })
        }
        try {
            assortFailurePer = auditData.assortFailurePercent
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each result button acts only when its result is not already selected, so a repeated tap
        // changes nothing.
        btnPassed?.setOnClickListener(View.OnClickListener {
            if (!checkPassed[0])
                setPass()
        })
        btnPending?.setOnClickListener(View.OnClickListener {
            if (!checkPending[0])
                setHold()
        })
        btnFailed?.setOnClickListener(View.OnClickListener {
            if (!checkFailed[0])
                setFail()
        })
        // Save needs both a carton count and a chosen result; saveData(true) closes the screen
        // only if the write succeeded.
        btnSave.setOnClickListener(View.OnClickListener {
            if (etCartons.text.toString().equals("", ignoreCase = true)) {
                Common.showToast(context, getString(R.string.enter) + " " + getString(R.string.TotalCartons).replace(":", "") + " " + getString(R.string.first))
                return@OnClickListener
            }
            if (sResult.equals("", ignoreCase = true)) {
                Common.showToast(context, getString(R.string.pleaseselectresultfirst))
                return@OnClickListener
            }
            saveData(true)
        })
        // Adding is refused once the number of cards already equals the entered total.
        llAddCarton.setOnClickListener {
            if (etCartons.text.toString().equals("", ignoreCase = true)) {
                Common.showToast(context, getString(R.string.enter) + " " + getString(R.string.TotalCartons).replace(":", "") + " " + getString(R.string.first))
                return@setOnClickListener
            }
            if (llCartons.childCount == Common.getInt(etCartons.text.toString())) {
                Common.showToast(context, getString(R.string.TotalCartons).replace(":", "") + " " + getString(R.string.limit))
                return@setOnClickListener
            }
            gotoActivity(AssortmentDetailsActivity::class.java)
        }
        // In report mode the buttons only display the stored result: "P" selects pass, "F" selects
        // fail, and any other value, including a missing one, selects NA.
        if (isReport) {
            tvCartonLabel.setText(getString(R.string.TotalCartons))
            btnFailed?.isEnabled = false
            btnPassed?.isEnabled = false
            btnPending?.isEnabled = false
            if (auditDataReport.assortment?.detail?.auditResult.equals("P", ignoreCase = true)) setPass() else if (auditDataReport.assortment?.detail?.auditResult.equals("F", ignoreCase = true)) setFail() else setHold()
            // An empty stored comment shows the "no comments" text instead.
            etComments.setText(if (auditDataReport.assortment?.detail?.comments.equals("")) getString(R.string.noCommentsAdded) else auditDataReport.assortment?.detail?.comments)
            etComments.isFocusable = false
            etComments.isEnabled = false
            btnSave.visibility = View.GONE
            llAddCarton.visibility = View.GONE
            etCartons.isFocusable = false
            etCartons.setText(auditDataReport.assortment?.detail?.cartonsTested.toString())
            llDone.visibility = View.GONE
        }
        getData()
    }

    /**
     * Opened by Done when the carton count drops below the number of cards. Yes deletes the
     * surplus carton files and their pictures, then saves and rebuilds; No keeps the files and
     * only recalculates, without saving.
     */
    fun dialogCartons() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).setText(getString(R.string.editingCartons))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener(View.OnClickListener {
            calculateData()
            dialog.dismiss()
        })
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener(View.OnClickListener {
            val et = findViewById<EditText>(R.id.etCartons).text.toString()
            val files = Common.listOfFiles(context, sAuditCode, "assort-data-")!!
            // Remove the carton files beyond the new carton count, with their images
            for (d in et.toInt() until files.size) {
                val sData = Common.readAuditFile(context, sAuditCode, files[d])
                if (sData != "") {
                    try {
                        val jo = JSONObject(sData)
                        val cartonIndex = jo.getString("CartonIndex")
                        val sImages = Common.readAuditFile(context, sAuditCode, "assort-images-$cartonIndex.txt")
                        if (sImages != "") {
                            val data = Gson().fromJson(sImages, AdditionalImagesActivity.ImagesData::class.java)
                            for (picture in data.pictures!!) {
                                // Picture entries hold file paths; each picture is deleted before
                                // the list that names it.
                                val file = File(picture.picture!!)
                                if (file.exists()) file.delete()
                            }
                            Common.deleteAuditFile(context, sAuditCode, "assort-images-$cartonIndex.txt")
                        }
                        Common.deleteAuditFile(context, sAuditCode, files[d])
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            Common.showToast(context, getString(R.string.fileRemoved))
            // Writes the new count to the summary without closing, then rebuilds the cards so
            // calculateData counts the remaining ones.
            saveData(false)
            getData()
            calculateData()
            dialog.dismiss()
        })
        dialog.show()
    }

    /**
     * Opens the carton details screen for a new carton.
     */
    fun gotoActivity(cls: Class<*>?) {
        val llCartons = findViewById<LinearLayout>(R.id.llCartons)
        val intent = Intent(context, cls)
        intent.putExtra("AuditCode", sAuditCode)
        // The label is the next carton number, one more than the cards shown.
        intent.putExtra("CartonLabel", (llCartons.childCount + 1).toString())
        // The index is the current time in seconds; the delete dialog uses the same index to build
        // the "assort-data-" and "assort-images-" file names.
        intent.putExtra("CartonIndex", (System.currentTimeMillis() / 1000).toString())
        startActivity(intent)
    }

    /**
     * Order matters: getData builds the cards that calculateData counts, and getResultData refills
     * the carton field that calculateData reads. Any unsaved edits in the fields are replaced by
     * the saved summary on each resume.
     */
    override fun onResume() {
        getData()
        getResultData()
        calculateData()
        super.onResume()
    }

    /**
     * Builds the summary as JSON from the current field values and writes it to "assortment.txt".
     * Any exception leaves isSaved false, so the screen neither shows the success toast nor
     * finishes.
     */
    private fun saveData(finish: Boolean) {
        var isSaved = false
        try {
            val jo = JSONObject()
            // The user value is the logged-in user's id taken from the stored login data.
            jo.put("User", Common.getLoginData(context).data?.loginData?.user?.id.toString())
            jo.put("AuditCode", sAuditCode)
            jo.put("DateTime", Common.getDateTime())
            jo.put("Comments", findViewById<EditText>(R.id.etComments).text.toString())
            jo.put("Result", sResult)
            jo.put("Cartons", findViewById<EditText>(R.id.etCartons).text.toString())
            val data = jo.toString()
            isSaved = Common.writeAuditFile(context, data, sAuditCode, "assortment.txt", true, true, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Finishes only when the caller asked for it and the write reported success.
        if (finish && isSaved) {
            Common.showToast(context, getString(R.string.dataSavedSuccessfully))
            finish()
        }
    }

    /**
     * Refills comments, cartons and the result from the saved summary; with no summary file the
     * fields keep their current contents.
     */
    private fun getResultData() {
        val sData = Common.readAuditFile(context, sAuditCode, "assortment.txt")
        if (sData != "") {
            try {
                val jo = JSONObject(sData)
                findViewById<EditText>(R.id.etComments).setText(jo.getString("Comments"))
                findViewById<EditText>(R.id.etCartons).setText(jo.getString("Cartons"))
                sResult = jo.getString("Result")
                // A stored result other than P, F or NA is kept in sResult but leaves the button
                // selection unchanged.
                if (sResult.equals("P", ignoreCase = true)) setPass() else if (sResult.equals("F", ignoreCase = true)) setFail() else if (sResult.equals("NA", ignoreCase = true)) setHold()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears and rebuilds the carton cards. Outside report mode there is one card per
     * "assort-data-" file; in report mode the cards come from the report detail. Any exception
     * ends the rebuild, leaving the cards added so far.
     */
    private fun getData() {
        val llCartons = findViewById<LinearLayout>(R.id.llCartons)
        llCartons.removeAllViews()
        if (!isReport) {
            try {
                for (s in Common.listOfFiles(context, sAuditCode, "assort-data-")!!) {
                    val sData = Common.readAuditFile(context, sAuditCode, s)
                    if (sData != "") {
                        val jo = JSONObject(sData)
                        val countryBlock = jo.getString("CountryBlock")
                        val noOfDefects = jo.getString("NoOfDefects")
                        val defect = jo.getString("Defect")
                        val cartonIndex = jo.getString("CartonIndex")
                        val comments = jo.getString("Comments")
                        val card = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.assortment_defect_model, null) as CardView
                        // Cards are numbered by position, so numbers close up after a carton is
                        // deleted.
                        card.findViewById<TextView>(R.id.tvCarton).setText(getString(R.string.carton) + " # " + (llCartons.childCount + 1))
                        card.findViewById<TextView>(R.id.tvNoDefects).setText(noOfDefects)
                        card.findViewById<TextView>(R.id.tvDescription).setText(comments)
                        // Country block and defect are stored as ids and shown by matching them as
                        // strings against the login data lists; with no match the layout's default
                        // text stays.
                        for (reports in Common.getLoginData(context).data?.loginData?.quonda?.countryBlocks!!) {
                            if (reports.id.toString().equals(countryBlock, ignoreCase = true)) {
                                card.findViewById<TextView>(R.id.tvCountryBlock).setText(reports.name)
                                break
                            }
                        }
                        for (reports in Common.getLoginData(context).data?.loginData?.quonda?.assortmentDefects!!) {
                            if (reports.id.toString().equals(defect, ignoreCase = true)) {
                                card.findViewById<TextView>(R.id.tvDefect).setText(reports.name)
                                break
                            }
                        }
                        card.findViewById<View>(R.id.ivEdit).setOnClickListener(View.OnClickListener {
                            val intent = Intent(context, AssortmentDetailsActivity::class.java)
                            intent.putExtra("AuditCode", sAuditCode)
                            intent.putExtra("CartonIndex", cartonIndex)
                            // The label passed is the card count at click time, which after the
                            // loop is the total number of cards rather than this card's own
                            // number.
                            intent.putExtra("CartonLabel", llCartons.childCount.toString())
                            startActivity(intent)
                        })
                        // The delete dialog receives the carton index, from which it derives both
                        // file names.
                        card.findViewById<View>(R.id.ivDelete).setOnClickListener(View.OnClickListener { dialog(cartonIndex) })
                        val sImages = Common.readAuditFile(context, sAuditCode, "assort-images-$cartonIndex.txt")
                        if (sImages != "") {
                            val data = Gson().fromJson(sImages, AdditionalImagesActivity.ImagesData::class.java)
                            for (picture in data.pictures!!) {
                                val llPics = card.findViewById<LinearLayout>(R.id.llPics)
                                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                val view = inflater.inflate(R.layout.precut_image_model, null) as LinearLayout
                                val ivPic = view.findViewById<ImageView>(R.id.ivPic)
                                val tvCaption = view.findViewById<TextView>(R.id.tvCaption)
                                Glide.with(context).load(picture.picture).into(ivPic)
                                tvCaption.text = picture.caption
                                // An empty caption is shown as the NA label.
                                if (picture.caption.equals("", ignoreCase = true)) tvCaption.text = getString(R.string.lblNA)
                                llPics.addView(view)
                            }
                        }
                        llCartons.addView(card)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (isReport) {
            try {
                for (lab in auditDataReport.assortment?.detail?.detail!!) {
                    val card = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.assortment_defect_model, null) as CardView
                    card.findViewById<TextView>(R.id.tvCarton).text = getString(R.string.carton) + " # " + (llCartons.childCount + 1)
                    card.findViewById<TextView>(R.id.tvNoDefects).text = lab.noOfDefects.toString()
                    card.findViewById<TextView>(R.id.tvDescription).text = lab.comments
                    card.findViewById<TextView>(R.id.tvCountryBlock).text = lab.countryBlock
                    card.findViewById<TextView>(R.id.tvDefect).text = lab.defect
                    // Report cards are read-only, so edit and delete are hidden.
                    card.findViewById<View>(R.id.ivEdit).visibility = View.GONE
                    card.findViewById<View>(R.id.ivDelete).visibility = View.GONE
                    for (data in lab.pictures!!) {
                        val llPics = card.findViewById<LinearLayout>(R.id.llPics)
                        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val view = inflater.inflate(R.layout.precut_image_model, null) as LinearLayout
                        val ivPic = view.findViewById<ImageView>(R.id.ivPic)
                        val tvCaption = view.findViewById<TextView>(R.id.tvCaption)
                        Glide.with(context).load(data.picture).into(ivPic)
                        tvCaption.text = data.caption
                        if (data.caption.equals("", ignoreCase = true)) tvCaption.text = getString(R.string.lblNA)
                        llPics.addView(view)
                    }
                    llCartons.addView(card)
                }
                // Report mode recalculates here as well; calculateData also runs again from
                // onResume.
                calculateData()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fills the summary counters from the entered total and the number of cards. The defective
     * percentage is cards * 100 / tested and the allowed maximum is tested / 100 *
     * assortFailurePer, both rounded to two decimals. With 3 cards, 40 tested and 2.5%, defective
     * is 7.5 and max allowed is 1.0.
     */
    private fun calculateData() {
        val llCartons = findViewById<LinearLayout>(R.id.llCartons)
        val etCartons = findViewById<EditText>(R.id.etCartons)
        val tvCartonsTested = findViewById<TextView>(R.id.tvCartonsTested)
        val tvWrongCartons = findViewById<TextView>(R.id.tvWrongCartons)
        val tvMaxAllowedL = findViewById<TextView>(R.id.tvMaxAllowedL)
        val tvDefective = findViewById<TextView>(R.id.tvDefective)
        val tvMaxAllowed = findViewById<TextView>(R.id.tvMaxAllowed)
        tvCartonsTested.text = etCartons.text.toString()
        // An empty carton field counts as 0 tested.
        if (etCartons.text.toString().equals("", ignoreCase = true)) tvCartonsTested.text = "0"
        tvWrongCartons.text = llCartons.childCount.toString()
        tvMaxAllowedL.text = getString(R.string.maxAllow) + " (" + assortFailurePer + "%" + ")"
        try {
            // Skips the division when 0 cartons are tested and shows 0; a non-numeric total throws
            // and leaves the previous value.
            if (!tvCartonsTested.text.toString().equals("0", ignoreCase = true)) {
                val temp = llCartons.childCount * 100f / tvCartonsTested.text.toString().toInt()
                // The US locale gives a '.' decimal separator, which toFloat can parse back; 1 of
                // 3 cartons gives 33.333 and is shown as 33.33.
                val defective = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US)).format(temp.toDouble()).toFloat()
                tvDefective.text = defective.toString()
            } else tvDefective.text = "0"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val value = Common.getFloat(tvCartonsTested.text.toString()).toFloat() / 100 * assortFailurePer
            val values = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US)).format(value.toDouble()).toFloat()
            tvMaxAllowed.text = values.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Confirms and deletes one wrong carton given its index: first its picture files and picture
     * list, then its data file, then the cards are rebuilt and the counts recalculated. The
     * summary in "assortment.txt" is not rewritten here.
     */
    fun dialog(sPath: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener(View.OnClickListener {
            val sImages = Common.readAuditFile(context, sAuditCode, "assort-images-$sPath.txt")
            if (sImages != "") {
                try {
                    val data = Gson().fromJson(sImages, AdditionalImagesActivity.ImagesData::class.java)
                    for (picture in data.pictures!!) {
                        val file = File(picture.picture!!)
                        if (file.exists()) file.delete()
                    }
                    Common.deleteAuditFile(context, sAuditCode, "assort-images-$sPath.txt")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Common.deleteAuditFile(context, sAuditCode, "assort-data-$sPath.txt")
            Common.showToast(context, getString(R.string.fileRemoved))
            getData()
            calculateData()
            dialog.dismiss()
        })
        dialog.show()
    }

    /**
     * Marks pass as the only selected result: the flag and activated state are set for one button
     * and cleared for the other two, and sResult becomes "P".
     */
    private fun setPass() {
        checkPassed[0] = true
        checkFailed[0] = false
        checkPending[0] = false
        btnPassed?.isActivated = true
        btnPending?.isActivated = false
        btnFailed?.isActivated = false
        sResult = "P"
        btnPassed?.contentDescription = "P"
    }

    /**
     * Same pattern as setPass, selecting fail with the code "F".
     */
    private fun setFail() {
        checkFailed[0] = true
        checkPassed[0] = false
        checkPending[0] = false
        btnFailed?.isActivated = true
        btnPending?.isActivated = false
        btnPassed?.isActivated = false
        sResult = "F"
        btnPassed?.contentDescription = "F"
    }

    /**
     * Same pattern, selecting the pending button, whose stored code is "NA".
     */
    private fun setHold() {
        checkPending[0] = true
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending?.isActivated = true
        btnPassed?.isActivated = false
        btnFailed?.isActivated = false
        sResult = "NA"
        btnPassed?.contentDescription = "NA"
    }
}
