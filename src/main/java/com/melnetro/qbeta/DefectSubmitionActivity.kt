/*
 * Records one defect for an audit lot. The inspector picks nature, type, code, area, style, size,
 * colour and repairability, attaches camera or gallery pictures, and the result is written into
 * the lot's defects file. onCreate reads the intent, or the SaveData view model after recreation,
 * then runs restoreData, init and eventCall in that order. It then either loads a stored record
 * through GetDefects or prefills from the last defect of the same nature. Each choice is held as a
 * key in a TextView's contentDescription, a label in its text, and both in saveData. Saving runs
 * in the background, in saveDefect for one sample or saveMultipleDefect for a range.
 */
package com.melnetro.qbeta

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.Common.Companion.APP_DIR
import com.melnetro.qbeta.Common.Companion.executeAsyncTask
import com.melnetro.qbeta.Common.Companion.getAuditData
import com.melnetro.qbeta.Common.Companion.getDateTime
import com.melnetro.qbeta.Common.Companion.getImageSerialNo
import com.melnetro.qbeta.Common.Companion.getLoginData
import com.melnetro.qbeta.Common.Companion.getStatus
import com.melnetro.qbeta.Common.Companion.isAuditFileExist
import com.melnetro.qbeta.Common.Companion.listOfFiles
import com.melnetro.qbeta.Common.Companion.readAuditFile
import com.melnetro.qbeta.Common.Companion.showToast
import com.melnetro.qbeta.Common.Companion.status
import com.melnetro.qbeta.Common.Companion.writeAuditFile
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.app.TagLayout
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Login
import com.melnetro.qbeta.models.SaveData
import org.json.JSONArray
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.ArrayList
import java.util.Date
import java.util.Objects
import kotlin.Lazy

class DefectSubmitionActivity : BaseActivity() {
    /**
     * The view model outlives configuration changes, so every selection mirrored into saveData can
     * be replayed by restoreData and restoreDefectData after the activity is recreated; the bundle
     * itself carries only sPicture.
     */
    private val saveDataDelegate: Lazy<SaveData> = viewModels()
    val saveData: SaveData by saveDataDelegate
    /**
     * Audit code taken from the intent or from saveData; it selects the audit data, the audit
     * directory and every audit file read or written on this screen.
     */
    var sAuditCode = ""
    /**
     * DefectIndex of the stored record being edited, matched ignoring case when loading and
     * saving; an empty value makes setAvailableData apply a preselected area and makes the save
     * paths append a new record.
     */
    var sDefectIndex = ""
    /**
     * Name of the picture being taken or shown, relative to the audit directory. It is put into
     * the instance state so that a camera result that arrives after recreation can still locate
     * its file through photoFile.
     */
    var sPicture = ""
    var sDefectFile = ""
    /**
     * Colour of the selected defect type, looked up in alColorsType by setDefectTypeDependentData
     * and written to ColorCode; it stays empty when the type has no colour entry.
     */
    var sColorCode: String = ""
    /**
     * Defect nature as an integer: 0 minor, 1 major, 2 critical, matching the keys in alNature and
     * the words the save paths write to Nature.
     */
    var iDefectNature = 0
    /**
     * Lot index: it names the defects<index>.txt and progress<index>.txt files and selects the lot
     * whose styles, sizes and colours are offered.
     */
    private var sIndex: String = ""
    private var sDelete: String = ""
    private var photoFile: File? = null
    private var imagePosition = 0
    /**
     * Nature the screen opened with. When it differs from iDefectNature at save time, one defect
     * is moved from this nature's progress counter to the new nature's counter.
     */
    var iTempDefectNature = 0
    var auditData = Audits()
    var alNature = ArrayList<KeyValue>()
    var alDefectType = ArrayList<KeyValue>()
    var alDefectCode = ArrayList<KeyValue>()
    var alDefectArea = ArrayList<KeyValue>()
    var alStyles = ArrayList<KeyValue>()
    var alSizes = ArrayList<KeyValue>()
    var alColors = ArrayList<KeyValue>()
    var alRepairable = ArrayList<KeyValue>()
    /**
     * Codes of every available type for the current nature and stage, keyed "<typeId>-<codeId>";
     * alDefectCode holds only the selected type's codes with that prefix removed.
     */
    var aaDefectCode = ArrayList<KeyValue>()
    /**
     * Pairs each available defect type id with its colour, so a type selection can look up
     * sColorCode.
     */
    var alColorsType = ArrayList<KeyValue>()
    /**
     * Picture file names, relative to sAuditDir, in display order; the first one is previewed
     * after loading, and the thumbnail strip adapter reads this same list.
     */
    var alImages = ArrayList<String>()
    var alRemovedImages = ArrayList<String>()
    /**
     * Request codes for startActivityForResult and the permission request; onActivityResult and
     * onRequestPermissionsResult dispatch on them, so each value must stay distinct from the
     * others.
     */
    private val DEFECT_PICTURE = 11112
    private val SELECT_DEFECT_TYPE = 11111
    private val SELECT_DEFECT_CODE = 22222
    private val SELECT_DEFECT_AREA = 33333
    private val SELECT_STYLE = 11113
    private val SELECT_COLOR = 33335
    private val SELECT_SIZE = 33336
    private val SELECT_REPAIRABLE = 33337
    private val SELECT_NATURE = 11164
    private val GALLERY = 22223
    private val PERMISSION_REQUEST_CODE = 20186


    var imagesAdapter: rvImagesAdapter? = null
    /**
     * Position of the tapped top-defect tag, or -1 while none has been tapped; RvTags highlights
     * the row at this position.
     */
    var tagPos = -1

    val progressBox = ProgressBox()
    /**
     * Server id of the defect being edited, taken from the stored record or from
     * defect-status.txt, and written back to DefectId on every save.
     */
    var defectId = ""

    var tvDefectType: TextView? = null
    var tvDefectArea: TextView? = null
    var tvDefectCode: TextView? = null
    var tvDefect: TextView? = null
    var llDelete: LinearLayout? = null
    var ibLeft: ImageButton? = null
    var ibRight: ImageButton? = null
    var etComments: EditText? = null
    var cvDefectArea: CardView? = null
    var cvDefectCode: CardView? = null
    var cvDefectType: CardView? = null
    var ivDefect: ImageView? = null
    var ivDefectAdd: ImageView? = null
    var rvImages: RecyclerView? = null
    var rvTags: RecyclerView? = null
    /**
     * Audit directory from Common.getAuditDir, set in init; eventCall and both image adapters read
     * it when they are created, so they must run after init.
     */
    var sAuditDir = ""

    /**
     * Flags copied from the audit's defect screen settings. "Y" shows, requires or enables a
     * field, while "N" marks it optional. A missing setting turns into the string "null" through
     * toString and therefore matches neither value.
     */
    var sStyleShow: String = ""
    var sStyleEditable: String? = ""
    var sStyleMandatory: String = ""

    var sPictureMandatory: String = ""

    var sColorShow: String = ""
    var sColorMandatory: String = ""
    var sSizeShow: String = ""
    var sSizeMandatory: String = ""
    var sRepairableShow: String = ""
    var sRepairableMandatory: String = ""

    /**
     * When "Y", the area field is labelled, titled and validated as a position instead of an area.
     */
    var sDefectAreaAsPosition: String = ""


    var sGalleryOption: String = ""
    var lotNo: String = ""
    /**
     * Area preselected for a new defect: the last report area whose selected flag is "Y", applied
     * by setAvailableData.
     */
    var selectedAreaName = ""

    var selectedAreaId = ""

    /**
     * Bare ids of the type and code that were selected when the nature was changed by hand;
     * setAvailableData(true) uses typeId to reselect the type if the new nature still offers it.
     */
    var typeId = ""
    var codeId = ""
    var sSizeEditable: String = ""
    var isEdit: Boolean = false
    /**
     * "Y" shows the button that copies the defect to every sample from sampleNo up to sampleSize.
     */
    var copyDefectToAll = ""

    /**
     * Sample number and sample size from the intent, kept as strings; checkSampleNo and
     * saveMultipleDefect parse them as integers.
     */
    var sampleNo = ""
    var sampleSize = ""

    private var workmanship = false
    /**
     * Keys of the lot's styles and sizes that are absent from the defect screen's styleId and
     * sizeId lists, rebuilt after a nature change.
     */
    var saveUnCheckStyles = ArrayList<String>()
    var saveUnCheckSize = ArrayList<String>()

    /**
     * Builds a tag item from the text size, margin and padding dimension resources, with white
     * text and the green rounded background; margin and padding are applied equally on all four
     * sides.
     */
    fun getDefaultTagItem(): TagLayout.ItemTag {
        val textSize = resources.getDimension(R.dimen.text_size_normal).toInt()
        val textMargin = resources.getDimension(R.dimen.text_margin).toInt()
        val textPadding = resources.getDimension(R.dimen.text_padding).toInt()

        val itemMargin = Rect(textMargin, textMargin, textMargin, textMargin)
        val itemPadding = Rect(textPadding, textPadding, textPadding, textPadding)

        return TagLayout.ItemTag("", textSize, Color.WHITE, 0, R.drawable.chat_text_round_green, itemMargin, itemPadding, "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_defect_submition)
        // Only sPicture comes back from the bundle. Rebuilding photoFile from it lets
        // setDefectPicture read the camera output when the result reaches a recreated activity.
        if (savedInstanceState != null) {
            sPicture = savedInstanceState.getString("sPicture", "")
            if (sPicture.isNotEmpty()) photoFile = getPhotoFileUri(sPicture)
        }
        // On a fresh start the view model is cleared and filled from the intent. A missing extra
        // throws at its !! inside the try, so the fields after it keep their defaults and the
        // error is only logged.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = getAuditData(context, sAuditCode)
                sIndex = intent.getStringExtra("Index")!!
                // DefectNature arrives as text such as "1" and must parse as an integer;
                // restoreData parses the copy in saveData again.
                iDefectNature = intent.getStringExtra("DefectNature")!!.toInt()
                iTempDefectNature = iDefectNature
                Log.e("defectNAturesss", "$iDefectNature ; ")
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
        // restoreData must run first because init builds the audit directory from sAuditCode and
        // setAvailableData filters by iDefectNature; eventCall comes last because it uses the
        // views bound in init.
        restoreData()
        init()
        eventCall()
        // In edit mode the nature selector is shown and the stored record is loaded off the main
        // thread by GetDefects, whose onPostExecute fills the form.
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
                // Every defects file of the audit is read in listed order, and every defect of the
                // same nature overwrites the remembered values, so the last match in the last
                // listed file is the one applied.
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
                        // A file whose Defects list is missing throws at !! inside this try and is
                        // skipped; values remembered from earlier files are kept.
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
                    // Style, colour, size and repairability are applied only when the remembered
                    // key is still in this lot's list; type, code and area are applied without
                    // that check.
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
                    // The type must be set before the code, because setDefectTypeDependentData
                    // blanks the code view and rebuilds alDefectCode.
                    setDefectTypeDependentData(sRepeatDefectType, sRepeatTypeName)
                    setDefectCodeDependentData(sRepeatDefectCode, sRepeatCodeName)
                    setDefectAreaDependentData(sRepeatDefectArea, sRepeatAreaName)
                    etComments?.setText(sRepeatRemarks)
                }
            }
        }

        try {
            val informationArrayList = ArrayList<Information>()
            // Top defects for the current nature: 0 takes the minor list, 2 the critical list and
            // any other value the major list. A missing list throws at !! below, and the catch
            // then shows the plain form, as an empty list does.
            val list = if (iDefectNature == 0) {
                auditData.defectScreen?.topDefects?.minor
            } else if (iDefectNature == 2) {
                auditData.defectScreen?.topDefects?.critical
            } else {
                auditData.defectScreen?.topDefects?.major
            }
            for (i in list!!) {
                val information = Information()
                information.text = i.defect
                information.defectTypeId = i.typeId.toString()
                information.defectCodeId = i.codeId.toString()
                information.position = i.position
                informationArrayList.add(information)
            }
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
                // With top defects the tag list replaces the form, and the submit button's
                // contentDescription "-1" makes onSubmitDefectClick switch to the form instead of
                // saving.
                if (copyDefectToAll.equals("Y", true)) {
                    findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
                }
                rvTags?.visibility = View.VISIBLE
                findViewById<View>(R.id.tvTopDefects).visibility = View.VISIBLE
                findViewById<View>(R.id.llDefectsList).visibility = View.GONE

                findViewById<Button>(R.id.btnSubmitDefect).text =
                    getString(R.string.other) + " " + getString(R.string.Defect)
                findViewById<Button>(R.id.btnSubmitDefect)
                    .contentDescription = "-1"

                val linearLayoutManager =
                    LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                rvTags?.layoutManager = linearLayoutManager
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

        // Edit mode always shows the plain form, whatever layout the top-defect step chose above.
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

            // Every edit, including programmatic setText calls, copies the typed style into
            // saveData so it survives recreation.
            override fun afterTextChanged(p0: Editable?) {
                val sStyleVal = p0.toString()
                saveData.style = sStyleVal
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
        // checkSampleNo runs again because the branches above may have shown the copy button;
        // restoreDefectData then replays the saved selections over what onCreate set.
        checkSampleNo()
        restoreDefectData()


    }

    /**
     * Only the picture name goes into the bundle; all other state lives in saveData.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("sPicture", sPicture)
    }

    /**
     * Copies the identifying fields back from saveData. On a fresh start these were just written
     * from the intent, and after recreation they survive in the view model. auditData is then
     * reloaded for the code.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = getAuditData(context, sAuditCode)
        sIndex = saveData.index
        lotNo = saveData.lotNo
        // defectNature must hold an integer string; an empty or non-numeric value throws here.
        iDefectNature = saveData.defectNature.toInt()
        isEdit = saveData.isEdit
        iTempDefectNature = iDefectNature
        sampleNo = saveData.sampleNo
        sampleSize = saveData.sampleSize
        if (isEdit) {
            sDefectIndex = saveData.defectIndex
        }


    }

    /**
     * Replays each saved selection whose id and label are both non-empty, in the order type, code,
     * area, size, nature, style, colour and repairability, then sets the two edit fields and
     * finally restores the images.
     */
    private fun restoreDefectData() {
        if (saveData.defectTypeId.isNotEmpty() && saveData.defectType.isNotEmpty()) {
            setDefectTypeDependentData(
                saveData.defectTypeId, saveData.defectType
            )
        }
        // This runs after the type above. The type setter blanks the code view but leaves
        // saveData's code id and label untouched, so they can still be applied here.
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
        // The same digit string is passed as key and label, and bIsManual is false, so only
        // iDefectNature, the nature view and saveData change; the lists are not rebuilt.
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
        // The edit fields are set last from saveData; their watchers write the same text straight
        // back into saveData.
        findViewById<EditText>(R.id.etSize).setText(saveData.size)
        findViewById<EditText>(R.id.etStyle).setText(saveData.style)
        // The progress box stays up for 2500 ms, which is longer than the 1500 ms code delay.
        // restoreDefectDataAsync therefore runs after the delayed code restore.
        val progressBox = ProgressBox()
        // This local ProgressBox, not the field, is passed on, so restoreDefectDataAsync is what
        // dismisses it.
        progressBox.show(context)
        Handler().postDelayed(
            {

                restoreDefectDataAsync(
                    progressBox
                )
            },
            2500
        )


    }

    // Restores the saved defect images into the views
    private fun restoreDefectDataAsync(progressBox: ProgressBox) {

        // Saved images replace the list only when saveData holds any, so images already in
        // alImages are kept otherwise.
        if (saveData.alImages.isNotEmpty()) {
            alImages = saveData.alImages
        }
        // Show the first saved image
        if (alImages.isNotEmpty()) {
            // The preview shows the first image, and the add-image area is hidden.
            sPicture = alImages[0]
            // Setting resized image to image view
            ivDefect?.setVisibility(View.VISIBLE)
            val root = File(sAuditDir)
            val imgFile = File(root, sPicture)
            findViewById<View>(R.id.llDefectAdd).visibility = View.GONE

            // imageOld names the same path as imgFile, so the image is resized onto its own file
            // before it is decoded for the preview.
            val imageOld = File(sAuditDir, imgFile.name)
            Common.resizeImage(imgFile, imageOld, Common.DEFECT_IMG_MAX_SIZE)
            val bitmap = BitmapFactory.decodeFile(imageOld.absolutePath)
            ivDefect?.setImageBitmap(bitmap)
            ivDefect?.contentDescription = imgFile.name


            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rvImages?.layoutManager = layoutManager
            imagesAdapter = rvImagesAdapter(this, alImages)
            rvImages?.adapter = imagesAdapter


            // The scroll arrows appear only with more than two images: three images show both
            // arrows, while two hide them.
            if(alImages.size > 2){
                ibLeft?.visibility = View.VISIBLE
                ibRight?.visibility = View.VISIBLE
            }else{
                ibLeft?.visibility = View.GONE
                ibRight?.visibility = View.GONE
            }

            // This check sits inside the non-empty branch, so here the delete and rotate controls
            // always end up visible.
            if(alImages.isEmpty()){
                llDelete?.visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE
            }else{
                llDelete?.visibility = View.VISIBLE
                findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
                findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
            }
            
        }
        // The dialog is dismissed whether or not there were images; an exception from the dialog
        // is only logged.
        try {
            progressBox.dialog.dismiss()
            progressBox.dialog.hide()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Hides the copy-to-remaining button when the current sample is the last one, for example
     * sample 5 of size 5. A non-numeric sample number or size is caught and leaves the button as
     * it was.
     */
    private fun checkSampleNo(){
        try {
            if(copyDefectToAll.equals("Y", true)&& Integer.parseInt(sampleNo.toString())==Integer.parseInt(sampleSize.toString())){
                val btnAdd: View = findViewById(R.id.btnAddToRemaining)
                btnAdd.visibility = View.GONE
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Reads defect-status.txt as a JSON array and returns the DefectId of the first object whose
     * Index equals the given index, ignoring case. For example, [{"Index":"1700","DefectId":"88"}]
     * with index "1700" gives "88". A missing file, no match, a missing key or malformed JSON all
     * give "".
     */
    private fun getDefectId(sAuditDir: String, index: String): String {
        try{
            val filename = File(sAuditDir, "defect-status.txt");
            if (filename.exists()) {
                val stringBuilder = StringBuilder()
                var line: String?
                val br = BufferedReader(FileReader(filename))
                // Lines are joined without separators before the text is parsed as JSON.
                while (br.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
                br.close()
                val alDefectStatus = JSONArray(stringBuilder.toString())
                for (i in 0 until alDefectStatus.length()) {
                    if (alDefectStatus.getJSONObject(i).getString("Index")
                            .equals(index, ignoreCase = true)
                    ) {
                        return alDefectStatus.getJSONObject(i).getString("DefectId")
                    }
                }

            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return ""
    }

    /*
     * The defect screen is filled by setAvailableData: it sets the defect heading,
     * the image strip, the visibility and labels of each optional field, and builds
     * the lists of defect types, areas, codes, styles, sizes and colours for the
     * current audit.
     */
    private fun setAvailableData(refresh: Boolean) {

        // Login data supplies the reports; only the report whose id equals the audit's reportId,
        // ignoring case, contributes types, codes and areas.
        val loginData: Login = Common.getLoginData(context)

        // Only the heading text depends on the nature; a value outside 0 to 2 leaves the heading
        // unchanged.
        when (iDefectNature) {
            0 -> {
                val sTitle = getString(R.string.minor)
                tvDefect?.text = getString(R.string.submitMinorDefect)
            }
            1 -> {
                val sTitle = getString(R.string.major)
                tvDefect?.text = getString(R.string.submitMajorDefect)
            }
            2 -> {
                val sTitle = getString(R.string.critical)
                tvDefect?.text = getString(R.string.submitCriticalDefect)
            }
        }

        // A fresh adapter is bound to alImages on every call; rvImagesAdapter reads sAuditDir when
        // it is built.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvImages?.layoutManager = layoutManager
        imagesAdapter = rvImagesAdapter(this, alImages)
        rvImages?.adapter = imagesAdapter

        if (alImages!!.isEmpty()) {
            findViewById<View>(R.id.llRotate).visibility = View.GONE
            findViewById<View>(R.id.llRotateRight).visibility = View.GONE

            llDelete?.visibility = View.GONE
        } else {
            llDelete?.visibility = View.VISIBLE
            findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
            findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
        }

        // toString turns a missing setting into "null", so absent flags behave as neither "Y" nor
        // "N" in the checks below.
        copyDefectToAll = auditData.defectScreen?.copyDefectToAll.toString()

        sStyleShow = auditData.defectScreen?.style?.show.toString()
        sStyleMandatory = auditData.defectScreen?.style?.mandatory.toString()
        sPictureMandatory = auditData.defectScreen?.pictureMandatory.toString()
        sColorShow = auditData.defectScreen?.color?.show.toString()
        sColorMandatory = auditData.defectScreen?.color?.mandatory.toString()
        sSizeShow = auditData.defectScreen?.size?.show.toString()
        sSizeMandatory = auditData.defectScreen?.size?.mandatory.toString()
        sRepairableShow = auditData.defectScreen?.repairability?.show.toString()
        sRepairableMandatory = auditData.defectScreen?.repairability?.mandatory.toString()
        sDefectAreaAsPosition = auditData.defectScreen?.defectAreaAsPosition.toString()
        sGalleryOption = auditData.defectScreen?.galleryOption.toString()

        sStyleEditable = auditData.defectScreen?.style?.editable.toString()
        sSizeEditable = auditData.defectScreen?.size?.editable.toString()


        var alDefectTypes = ArrayList<KeyValue>()
        var alAreas = ArrayList<KeyValue>()
        aaDefectCode.clear()
        alColorsType.clear()
        val reports = loginData.data?.loginData?.quonda?.reports

        for (report in reports!!) {

            if (report.id.toString().equals(auditData.reportId.toString(), ignoreCase = true)) {

                val defectTypes = report.defectTypes
                for (defectData in defectTypes!!) {

                    // An empty stage list means the item is available at every audit stage.
                    var isAvail = false
                    val str = defectData.stages.split(",")
                    isAvail = if(!defectData.stages.equals("", ignoreCase = true)){
                        str.any {
                            it.equals(
                                auditData.auditStage?.code,
                                ignoreCase = true
                            )
                        }
                    }else{
                        true
                    }


                    // Find if the item is available as per defect nature selected.

                    val strDefectNature = defectData.nature.split(",")

                    // Nature lists are comma-separated integers such as "0,1". Parsing stops at
                    // the first token that is not a plain integer, so "0, 1" yields only 0 because
                    // " 1" fails. A type whose parsed list lacks iDefectNature, or whose stage
                    // does not match, is skipped.
                    val intDefectNature = ArrayList<Int>()
                    try {
                        for (sData in strDefectNature) {
                            intDefectNature.add(sData.toInt())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (intDefectNature.contains(iDefectNature) && isAvail) {

                        // Each available type adds its name to the type list and its colour to
                        // alColorsType under the same id.
                        alDefectTypes.add(KeyValue(defectData.id.toString(), defectData.name))

                        alColorsType.add(KeyValue(defectData.id.toString(), defectData.color))

                        // Codes pass the same stage and nature filters as their type. They are
                        // keyed "<typeId>-<codeId>", so type 4 with code 17 gives "4-17", which
                        // lets setDefectTypeDependentData pick them out by prefix.
                        for (defCode in defectData.defects!!) {

                            var isAvail = false
                            val str = defCode.stages.split(",")
                            isAvail = if(!defCode.stages.equals("", ignoreCase = true)){
                                str.any {
                                    it.equals(
                                        auditData.auditStage?.code,
                                        ignoreCase = true
                                    )
                                }
                            }else{
                                true
                            }

                            // Find if the item is available as per defect nature selected.

                            val strDefectNature = defCode.nature.split(",")

                            val intDefectNature = ArrayList<Int>()
                            try {
                                for (sData in strDefectNature) {
                                    intDefectNature.add(sData.toInt())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            if (intDefectNature.contains(iDefectNature) && isAvail) {
                                aaDefectCode.add(
                                    KeyValue(
                                        "${defectData.id}-${defCode.id}",
                                        defCode.name
                                    )
                                )
                            }
                        }
                    }

                }
            }
        }



        // A second pass over the same reports collects the areas, which are not filtered by stage
        // or nature.
        for (report in reports!!) {

            if (report.id.toString().equals(auditData.reportId.toString(), ignoreCase = true)) {

                val defectAreas = report.defectAreas

                for (id in defectAreas!!) {

                    alAreas.add(KeyValue(id.id.toString(), id.name))

                    // Only a new defect, with an empty sDefectIndex, takes a preselected area;
                    // when several areas are flagged, the last one wins.
                    if (id.selected.equals("Y", ignoreCase = true) && sDefectIndex == "") {

                        selectedAreaId = id.id.toString()
                        selectedAreaName = id.name.toString()
                    }
                }
            }
        }


        // An editable style or size shows a free-text field, whose text is saved in place of the
        // picker key.
        if (sStyleEditable.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llEditStyles).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llEditStyles).visibility = View.GONE
        }

        if (sSizeEditable.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llEditSizes).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llEditSizes).visibility = View.GONE
        }


        // Only an explicit "N" relabels a field as optional. The sections below are made visible
        // only on "Y"; any other value leaves the layout's own visibility.
        if (sRepairableMandatory.equals("N", ignoreCase = true)) {
            findViewById<TextView>(R.id.tvRepLable).text = getString(R.string.sRepairability) + " " +
                    getString(R.string.optional)
        }

        if (sSizeMandatory.equals("N", ignoreCase = true)) {
            findViewById<TextView>(R.id.tvSizeLable).text = getString(R.string.sizeOptional)
        }

        if (sColorMandatory.equals("N", ignoreCase = true)) {
            findViewById<TextView>(R.id.tvColorLable).text = getString(R.string.colorOptional)

        }

        if (sStyleMandatory.equals("N", ignoreCase = true)) {
            findViewById<TextView>(R.id.tvStyleLable).text = getString(R.string.styleOptional)
        }

        if (sStyleShow.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llStyle).visibility = View.VISIBLE
        }

        if (sColorShow.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llColors).visibility = View.VISIBLE
        }

        if (sSizeShow.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llSizes).visibility = View.VISIBLE
        }

        if (sRepairableShow.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.llRepairability).visibility = View.VISIBLE
        }

        if (sDefectAreaAsPosition.equals("Y", ignoreCase = true)) {
            findViewById<TextView>(R.id.tvDefectAreaLabel).text = getString(R.string.position)
            findViewById<TextView>(R.id.tvDefectArea).text = getString(R.string.selectPosition)
        }

        // Repairability always offers exactly Y/Yes and N/No, and the comments row is hidden.
        alRepairable.clear()
        findViewById<View>(R.id.llComments).visibility = View.GONE


        alRepairable.add(KeyValue("Y", "Yes"))
        alRepairable.add(KeyValue("N", "No"))

        // The lot whose index equals sIndex, ignoring case, limits the styles, sizes and colours
        // offered. Its comma-separated id lists are matched against the audit's line items and
        // sizes. Any exception in this block is caught and leaves the lists with what was added
        // before it.
        try {
            var lots = AddLotDetailsActivity.Lots()
            for (lotData in Common.getLotData(context, sAuditCode).lots!!) {
                if (lotData.index.equals(sIndex, ignoreCase = true)) {
                    lots = lotData
                    break
                }
            }

            val styles = lots.styleIds?.split(",")
            for (data in auditData.lineItems!!) {
                for (j in styles!!.indices) {
                    if (styles[j].equals(data.styleId.toString())) {
                        alStyles.add(KeyValue(data.styleId.toString(), data.styleNo!!))
                    }
                }
            }

            alStyles = Common.noRepeat(alStyles) as ArrayList<KeyValue>

            // Sizes are sorted by id first, so alSizes follows size id order and not the order of
            // the lot's own list.
            val newList = auditData.sizes?.sortedBy { it.id }

            val sizes = lots.sizeIds?.split(",")


            for (data in newList!!) {

                for (j in sizes!!.indices) {
                    if (sizes[j].equals(data.id.toString())) {
                        alSizes.add(KeyValue(data.id.toString(), data.name!!))
                    }
                }
            }


            alSizes = Common.noRepeat(alSizes) as ArrayList<KeyValue>

            // A lot with exactly one size has it selected without asking.
            if(alSizes.size == 1){
                setSizeDependentData(alSizes[0].key.toString(), alSizes[0].value)
            }
            val colorIds = lots.colors?.split(",")
            for (data in auditData.lineItems!!) {
                for (j in colorIds!!.indices) {
                    if (colorIds[j].equals(data.colorId.toString())) {
                        alColors.add(KeyValue(data.colorId.toString(), data.colorName!!))
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        alColors = Common.noRepeat(alColors) as ArrayList<KeyValue>


        alAreas = Common.noRepeat(alAreas) as ArrayList<KeyValue>
        aaDefectCode = Common.noRepeat(aaDefectCode) as ArrayList<KeyValue>
        alColorsType = Common.noRepeat(alColorsType) as ArrayList<KeyValue>
        alDefectTypes = Common.noRepeat(alDefectTypes) as ArrayList<KeyValue>

        // Types and areas are sorted with KeyValue's own ordering and then copied into the lists
        // that the pickers read.
        alColorsType.sort()
        alDefectTypes.sort()


        alDefectType.clear()
        alDefectType.addAll(alDefectTypes)
        alAreas.sort()
        alDefectArea.clear()
        alDefectArea.addAll(alAreas)


        // The preselected area found above is applied to the area view and saveData.
        if (selectedAreaId != "") {
            setDefectAreaDependentData(selectedAreaId, selectedAreaName)
        }
        // With no codes for this nature and stage nothing can be recorded, so the screen shows a
        // toast and closes.
        if (aaDefectCode.size == 0) {
            Common.showToast(context, getString(R.string.noDefCodeAvail))
            finish()
        }



        // After a nature change the previous type is reselected if the new nature still offers it;
        // otherwise the type stays blank as setDefectNatureDependentData left it.
        if (refresh) {
            for (data in alDefectType) {
                if(typeId.equals(data.key.toString(), true)) {
                    setDefectTypeDependentData(data.key.toString(), data.value)
                    break
                }
            }


            // Half a second later the style and size checkboxes are set by comparing each lot key
            // with the configured styleId and sizeId lists. Each checkbox keeps the state from the
            // last comparison made, and the uncheck lists are rebuilt on every comparison that
            // finds no match.
            Handler().postDelayed({

                for (data in alStyles) {
                    for (j in auditData.defectScreen!!.style!!.styleId!!.indices) {
                        if (auditData.defectScreen!!.style!!.styleId!![j].equals(
                                data.key.toString(),
                                ignoreCase = true
                            )
                        ) {
                            findViewById<CheckBox>(R.id.cbStyles).isChecked = true
                            break
                        } else {
                            findViewById<CheckBox>(R.id.cbStyles).isChecked = false
                        }

                        saveUnCheckStyles.clear()
                        for (data in alStyles) {

                            if (!auditData.defectScreen!!.style!!.styleId!!.contains(
                                    data.key.toString()
                                )
                            ) {
                                saveUnCheckStyles.add(data.key.toString())
                            }

                        }

                    }
                }

                for (data in alSizes) {
                    for (j in auditData.defectScreen!!.size!!.sizeId!!.indices) {
                        if (auditData.defectScreen!!.size!!.sizeId!![j].equals(
                                data.key.toString(),
                                ignoreCase = true
                            )
                        ) {
                            findViewById<CheckBox>(R.id.cbSize).isChecked = true
                            break
                        } else {
                            findViewById<CheckBox>(R.id.cbSize).isChecked = false
                        }
                        saveUnCheckSize.clear()
                        for (data in alSizes) {

                            val sizeIds =
                                auditData.defectScreen!!.size!!.sizeId
                            if (!sizeIds!!.contains(data.key.toString())) {
                                saveUnCheckSize.add(data.key.toString())
                            }

                        }
                    }


                }

            }, 500)
        }



        // The copy button is hidden, then shown only when copyDefectToAll is "Y". checkSampleNo
        // hides it again on the last sample, and edit mode always hides it.
        findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
        if (copyDefectToAll.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
        }


        checkSampleNo()

        if (isEdit) {
            findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
        }

    }

    // Wires up the click and touch listeners of the defect submission screen.
    private fun eventCall() {
        // The directory is resolved once here, and the back handler deletes pictures from it.
        val fImageDirectory = File(sAuditDir)

        // The right arrow scrolls to the last row, which is the footer that adds an image; the
        // left arrow returns to the first row.
        ibRight?.setOnClickListener {
            val nextPosition = Objects.requireNonNull(rvImages?.adapter)!!.itemCount - 1

            rvImages?.smoothScrollToPosition(nextPosition)
        }
        ibLeft?.setOnClickListener {
            rvImages?.smoothScrollToPosition(0)
        }
        // super.onBackPressed is called directly from this listener, so this class's own
        // onBackPressed override does not run; the deletion is therefore done inside the listener
        // as well.
        llBack?.setOnClickListener {
            // Images taken for a new defect are discarded when leaving without submitting
            if (!isEdit) {
                if (!alImages.isEmpty()) {
                    for (value in alImages) {
                        val file = File(fImageDirectory, value)

                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
            }
            super.onBackPressed()
        }
        // The progress box is shown before rotating, and rotateImage's completion callback
        // dismisses it.
        findViewById<View>(R.id.btnRotate).setOnClickListener {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            rotateImage("L")
        }
        findViewById<View>(R.id.btnRotateRight).setOnClickListener {
            try {
                progressBox.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            rotateImage("R")
        }
        // These touch listeners mark the button pressed on touch down and return false, so the
        // click listeners still receive the event.
        findViewById<View>(R.id.btnRotateRight).setOnTouchListener(OnTouchListener { _: View?, event: MotionEvent ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                findViewById<View>(R.id.btnRotateRight).isPressed = true
            }
            false
        })

        findViewById<View>(R.id.btnRotate).setOnTouchListener(OnTouchListener { _: View?, event: MotionEvent ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                findViewById<View>(R.id.btnRotate).isPressed = true
            }
            false
        })
        findViewById<View>(R.id.btnDelete).setOnTouchListener(OnTouchListener { _: View?, event: MotionEvent ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                findViewById<View>(R.id.btnDelete).isPressed = true
            }
            false
        })
        // Deleting asks for confirmation only when an image exists and the preview is visible.
        findViewById<View>(R.id.btnDelete).setOnClickListener {
            if (alImages.size > 0) {
                if (ivDefect != null && ivDefect!!.visibility == View.VISIBLE) {
                    dialog("Delete")
                }
            }
        }
        // Each selector passes its list, the currently selected key taken from the TextView's
        // contentDescription, a title and its request code; the choice returns through
        // onActivityResult.
        findViewById<View>(R.id.cvStyle).setOnClickListener {
            val sIds = findViewById<TextView>(R.id.tvStyle).contentDescription.toString()
            val title = getString(R.string.selectStyle)
            gotoSelectionScreen(alStyles, sIds, title, SELECT_STYLE)
        }
        findViewById<View>(R.id.cvDefectNature).setOnClickListener {
            gotoSelectionScreen(
                alNature,
                findViewById<TextView>(R.id.tvDefectNature).contentDescription.toString(),
                getString(R.string.select) + " " + getString(R.string.defectNature),
                SELECT_NATURE
            )
        }
        findViewById<View>(R.id.cvColor).setOnClickListener {
            val sIds = findViewById<TextView>(R.id.tvColor).contentDescription.toString()
            val title = getString(R.string.selectColor)
            gotoSelectionScreen(alColors, sIds, title, SELECT_COLOR)
        }
        findViewById<View>(R.id.cvSize).setOnClickListener {
            val sIds = findViewById<TextView>(R.id.tvSize).contentDescription.toString()
            val title = getString(R.string.selectSize)
            gotoSelectionScreen(alSizes, sIds, title, SELECT_SIZE)
        }
        findViewById<View>(R.id.cvRepairability).setOnClickListener {
            val sIds = findViewById<TextView>(R.id.tvRepairability).contentDescription.toString()
            val title = getString(R.string.selectRepairability)
            gotoSelectionScreen(alRepairable, sIds, title, SELECT_REPAIRABLE)
        }
        cvDefectType?.setOnClickListener {
            val sIds = tvDefectType?.contentDescription.toString()
            val title = getString(R.string.selectDefectType)
            gotoSelectionScreen(alDefectType, sIds, title, SELECT_DEFECT_TYPE)
        }
        // Codes depend on the chosen type, so until a type has filled alDefectCode the picker does
        // not open.
        cvDefectCode?.setOnClickListener {

            if (alDefectCode.size == 0) {
                Common.showToast(
                    context,
                    getString(R.string.selectDefectTypeFirst)
                )
                return@setOnClickListener
            }
            val sIds = tvDefectCode?.contentDescription.toString()
            val title = getString(R.string.selectDefectCode)
            gotoSelectionScreen(alDefectCode, sIds, title, SELECT_DEFECT_CODE)
        }
        cvDefectArea?.setOnClickListener {
            val sIds = tvDefectArea?.contentDescription.toString()

            val title: String =
                if (sDefectAreaAsPosition.equals("Y", ignoreCase = true)) {
                    getString(R.string.selectPosition)
                } else {
                    getString(R.string.selectDefectArea)
                }

            gotoSelectionScreen(alDefectArea, sIds, title, SELECT_DEFECT_AREA)
        }


        // With the gallery option the user chooses between camera and gallery. Otherwise the
        // camera opens directly when the CAMERA permission is granted, or the permission is
        // requested first.
        ivDefectAdd?.setOnClickListener {
            if (sGalleryOption.equals("Y", ignoreCase = true)) {
                dialog() // Show Dialog for New Defect
            } else {
                if (checkPermission()) {
                    addWorkmanshipDefect(iDefectNature)
                } else {
                    requestPermission()
                }
            }
        }

        // The copy button runs onEditDefectClick, which writes one record per sample up to the
        // sample size; the submit button runs onSubmitDefectClick, which writes one record.
        findViewById<View>(R.id.btnAddToRemaining).setOnClickListener { onEditDefectClick(this, it) }
        findViewById<View>(R.id.btnSubmitDefect).setOnClickListener { onSubmitDefectClick(this, it) }
    }

    // Applies the dependent data of the defect code whose key matches codeId.
    private fun selectAvailableDefectCode(activity: DefectSubmitionActivity) {
        // The first code whose key equals codeId, ignoring case, is applied. Keys in alDefectCode
        // carry no type prefix, and codeId holds the bare key taken from the code view.
        for (keyValue in activity.alDefectCode) {
            if (activity.codeId.equals(
                    keyValue.key.toString(), ignoreCase = true
                )
            ) {
                activity.setDefectCodeDependentData(
                    keyValue.key.toString(),
                    keyValue.value!!
                )
                break
            }
        }
    }

    // Validates the defect form, then saves the edited defect through saveMultipleDefect
    private fun onEditDefectClick(context: DefectSubmitionActivity, view: View) {

        // Checks run in a fixed order, and the first failure shows its toast and stops. A picture
        // counts as missing when ivDefect is GONE. Style and colour are checked only when their
        // card is visible and the field is mandatory.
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

        // Type and code are always required. The area is required as an area when
        // sDefectAreaAsPosition is "N" and as a position when it is "Y"; any other value skips
        // both checks.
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
        } else if (context.findViewById<EditText>(R.id.etStyle).text.toString() == "" && context.findViewById<View>(R.id.llEditStyles).visibility == View.VISIBLE && context.sStyleMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.enterStyle))
            context.findViewById<View>(R.id.etStyle).requestFocus()
            return
        } else if (context.findViewById<EditText>(R.id.etSize).text.toString() == "" && context.findViewById<View>(R.id.llEditSizes).visibility == View.VISIBLE && context.sSizeMandatory.equals("Y", true)) {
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

        // Files listed in alRemovedImages are deleted only after validation passes, so a rejected
        // save keeps them on disk.
        if (alRemovedImages.size > 0) {
            for (i in 0 until alRemovedImages.size) {
                val f = File(sAuditDir, alRemovedImages[i])
                if (f.exists()) {
                    f.delete()
                }
            }
        }
        // The progress box shown here is dismissed in saveMultipleDefect's completion callback.
        try {
            progressBox.show(context.context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The name joins the code key, the code label up to the first " - ", a "0" when the code
        // key has one character, the area key and the seconds since midnight. For example, key
        // "5", label "A12 - Open seam" and area "3" at 14:05:09 give "5_A12_03_50709.jpg".
        val strPrefix = tvDefectCode?.text.toString().split(Regex(" - ")).toTypedArray()
        val temp = Date()
        // Seconds since midnight: 14 × 3600 + 5 × 60 + 9 = 50709 for 14:05:09.
        val seconds = (temp.hours * 60 * 60 + temp.minutes * 60 + temp.seconds).toLong()

        val str =
            "${tvDefectCode?.contentDescription}_${strPrefix[0]}_${if (tvDefectCode?.contentDescription.toString().length == 1) "0" else ""}${tvDefectArea?.contentDescription}_$seconds"

        sDefectFile = "$str.jpg"

        // "Edit" is passed as the delete marker, so on success the completion callback disables
        // the buttons and closes the screen.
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
            // Leaving the tag list: the form is shown, the copy button is restored subject to
            // checkSampleNo, and the button returns to normal submit mode with an empty
            // contentDescription.
            rvTags?.visibility = View.GONE
            if (context.copyDefectToAll.equals("Y", true)) {
                context.findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
            }
            context.checkSampleNo()
            context.findViewById<View>(R.id.llDefectsList).visibility =
                View.VISIBLE
            context.findViewById<Button>(R.id.btnSubmitDefect).text =
                getString(R.string.submitDefect)
            context.findViewById<Button>(R.id.btnSubmitDefect).contentDescription = ""
            context.findViewById<View>(R.id.tvTopDefects).visibility = View.GONE
            return
        }

        // This is the same validation, in the same order, as onEditDefectClick, so any change to
        // one should be made to both.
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
        } else if (context.findViewById<EditText>(R.id.etStyle).text.toString() == "" && context.findViewById<View>(R.id.llEditStyles).visibility == View.VISIBLE && context.sStyleMandatory.equals("Y", true)) {
            Common.showToast(context.context, getString(R.string.enterStyle))
            context.findViewById<View>(R.id.etStyle).requestFocus()
            return
        } else if (context.findViewById<EditText>(R.id.etSize).text.toString() == "" && context.findViewById<View>(R.id.llEditSizes).visibility == View.VISIBLE && context.sSizeMandatory.equals("Y", true)) {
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

        // As on the copy path, files queued for removal are deleted only after validation
        // succeeds.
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

        // A single-record save; "Edit" as the marker makes a successful save close the screen.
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

    private fun setGalleryPicture(data: Intent) {
        // Checks the picked file's name for a .jpg, .png or .jpeg ending, ignoring case, passes
        // its EXIF rotation to Common.rotateImage, copies it into the audit directory under a new
        // name and previews it. Any exception shows the validPic toast.
        try
        {
            // Name and path are both derived from the content URI; a null name throws at !! and
            // ends in the validPic toast.
            val sFileName = Common.getFileName(this, data.data!!)
            val sFilePath = Common.getFilePath(this, data.data!!)
            if(!sFileName!!.endsWith(".jpg", true) && !sFileName.endsWith(".png", true) && !sFileName.endsWith(".jpeg", true))
            {
                Common.showToast(this, getString(R.string.validFile))
            }
            else
            {
                val file = File(sFilePath)
                // A path that does not exist on disk is ignored without any message.
                if(file.exists())
                {
                    try {
                        val ei = ExifInterface(file.absolutePath)
                        val orientation: Int = ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )


                        // Only the 90, 180 and 270 degree tags rotate the file; any other
                        // orientation value leaves it as it is.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                Common.rotateImage(file, 90F)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                Common.rotateImage(file, 180F)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                Common.rotateImage(file, 270F)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val curDate: Date = Date()
                    // The new name is the audit code, the seconds since midnight and
                    // Common.getImageSerialNo's value, so at 14:05:09 the middle part is 50709.
                    val iSeconds: Long =
                        (((curDate.hours * 3600) + (curDate.minutes * 60) + (curDate.seconds)).toLong())
                    val newImageName: String = sAuditCode + "_" + iSeconds + "_" + Common.getImageSerialNo(context, sAuditCode) + ".jpg"
                    var imgSPI: File
                    var resized: File
                    val sDestDir = Common.getAuditDir(applicationContext, sAuditCode, true)
                    val imgFile = File(sDestDir)
                    imgSPI = File(imgFile, newImageName)
                    Common.copyFile(file, imgSPI)
                    sPicture = imgSPI.name
                    Common.setImageSerialNo(context, sAuditCode, sPicture)
                    Common.rotateToCorrectAngle(imgSPI)
                    if(ivDefect != null) ivDefect!!.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llDefectAdd).visibility = View.GONE

                    resized = File(sAuditDir, imgSPI.name)
                    Common.resizeImage(imgSPI, resized, Common.DEFECT_IMG_MAX_SIZE)
                    var bMap = BitmapFactory.decodeFile(resized.absolutePath)
                    ivDefect?.setImageBitmap(bMap)
                    ivDefect?.contentDescription = imgSPI.name
                    // The picture is appended to alImages, and saveData.alImages is set to the
                    // same list so that the picture survives recreation.
                    alImages.add(sPicture)
                    imagesAdapter?.notifyDataSetChanged()
                    // Arrows appear only beyond two images, and with at least one image the delete
                    // and rotate controls are shown.
                    if (alImages.size > 2) {
                        ibLeft?.visibility = View.VISIBLE
                        ibRight?.visibility = View.VISIBLE
                    } else {
                        ibLeft?.visibility = View.GONE
                        ibRight?.visibility = View.GONE
                    }

                    if (alImages.isEmpty()) {
                        llDelete?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.GONE
                    } else {
                        llDelete?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.VISIBLE
                    }

                    saveData.alImages = alImages
                }
            }
        }
        catch (e:Exception)
        {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    /**
     * Each of these four setters writes the key into the TextView's contentDescription, which
     * validation and the save paths read. It writes the label into the view's text, and both into
     * saveData for restoreDefectData.
     */
    private fun setStyleDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvStyle).contentDescription = sKey
        findViewById<TextView>(R.id.tvStyle).text = sValue
        saveData.style = sValue
        saveData.styleId = sKey
    }

    private fun setColorDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvColor).contentDescription = sKey
        findViewById<TextView>(R.id.tvColor).text = sValue
        saveData.color = sValue
        saveData.colorId = sKey
    }

    private fun setSizeDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvSize).contentDescription = sKey
        findViewById<TextView>(R.id.tvSize).text = sValue
        saveData.size = sValue
        saveData.sizeId = sKey
    }

    private fun setRepairableDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvRepairability).contentDescription = sKey
        findViewById<TextView>(R.id.tvRepairability).text = sValue
        saveData.repairable = sValue
        saveData.repairableId = sKey
    }

    /**
     * Runs after the camera returns. It reads the captured file at photoFile, saves it as a bitmap
     * into the audit directory under sPicture and, only when that save succeeds and sPicture is
     * non-empty, previews it and appends it to alImages. Any exception is logged and no image is
     * added.
     */
    private fun setDefectPicture() {
        try {
            val cameraImage: Bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
            val saveImg = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
            if (Common.saveBitmap(cameraImage, saveImg) && sPicture != "") {
                val imgFile = File(sAuditDir)
                val newFile = File(imgFile, sPicture)
                if (newFile.exists()) {
                    Common.setImageSerialNo(context, sAuditCode, sPicture)
                    Common.rotateToCorrectAngle(newFile)
                    if (ivDefect != null) ivDefect!!.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llDefectAdd).visibility = View.GONE
                    val resizedFile = File(sAuditDir, newFile.name)
                    Common.resizeImage(
                        newFile, resizedFile, Common.DEFECT_IMG_MAX_SIZE
                    )
                    val bMap = BitmapFactory.decodeFile(resizedFile.absolutePath)
                    ivDefect?.setImageBitmap(bMap)
                    ivDefect?.contentDescription = newFile.name
                    // As in setGalleryPicture, the list is shared with saveData so the new picture
                    // survives recreation.
                    alImages.add(sPicture)
                    imagesAdapter?.notifyDataSetChanged()
                    if (alImages.size > 2) {
                        ibLeft?.visibility = View.VISIBLE
                        ibRight?.visibility = View.VISIBLE
                    } else {
                        ibLeft?.visibility = View.GONE
                        ibRight?.visibility = View.GONE
                    }

                    if (alImages.isEmpty()) {
                        llDelete?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.GONE
                    } else {
                        llDelete?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.VISIBLE
                    }
                    saveData.alImages = alImages

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Selecting a type looks up its colour, resets the code selection and rebuilds alDefectCode
     * from aaDefectCode.
     */
    private fun setDefectTypeDependentData(sKey: String, sValue: String) {
        // The colour stays empty when alColorsType has no entry for the key.
        sColorCode = ""
        for (i in alColorsType.indices) {
            if (alColorsType[i].key.equals(sKey, true)) {
                sColorCode = alColorsType[i].value
                break
            }
        }
        alDefectCode.clear()
        tvDefectType?.contentDescription = sKey
        tvDefectType?.text = sValue
        tvDefectCode?.contentDescription = ""
        tvDefectCode?.text = getString(R.string.selectDefectCode)
        // Codes are keyed "<type>-<code>"; keep those of the selected type without the prefix
        val updatedList = ArrayList<KeyValue>()
        for (i in aaDefectCode.indices) {
            // The prefix includes the dash, so type "4" keeps "4-17" as "17" but skips keys such
            // as "14-3" or "40-2".
            if (aaDefectCode[i].key!!.startsWith("$sKey-")) {
                updatedList.add(KeyValue(aaDefectCode[i].key?.replace("$sKey-", ""), aaDefectCode[i].value))
            }
        }
        updatedList.sort()
        alDefectCode.addAll(updatedList)
        // Only the type is written to saveData here. The saved code id and label are left as they
        // were, and restoreDefectData relies on that to reapply the code.
        saveData.defectType = sValue
        saveData.defectTypeId = sKey
    }

    private fun setDefectCodeDependentData(sKey: String, sValue: String) {
        tvDefectCode?.contentDescription = sKey
        tvDefectCode?.text = sValue

        saveData.defectCode = sValue
        saveData.defectCodeId = sKey
    }

    private fun setDefectAreaDependentData(sKey: String, sValue: String) {
        tvDefectArea?.contentDescription = sKey
        tvDefectArea?.text = sValue

        saveData.defectArea = sValue
        saveData.defectAreaId = sKey
    }

    /**
     * Sets the nature. With bIsManual true the user changed it, so the current type and code ids
     * are remembered, both selections are cleared and setAvailableData(true) rebuilds the lists
     * for the new nature.
     */
    private fun setDefectNatureDependentData(sKey: String, sValue: String, bIsManual: Boolean = false) {
        iDefectNature = sKey.toInt()
        findViewById<TextView>(R.id.tvDefectNature).contentDescription = sKey
        findViewById<TextView>(R.id.tvDefectNature).text = sValue
        saveData.defectNature = sKey
        if(bIsManual)
        {
            // codeId and typeId keep the bare ids so the refresh can reselect the type if it is
            // still offered.
            codeId = tvDefectCode?.contentDescription.toString()
            typeId = tvDefectType?.contentDescription.toString()
            tvDefectType?.contentDescription = ""
            tvDefectType?.text = getString(R.string.selectDefectType)
            tvDefectCode?.contentDescription = ""
            tvDefectCode?.text = getString(R.string.selectDefectCode)
            // The area is read before the reload, because setAvailableData applies selectedAreaId
            // over it whenever a preselected area exists.
            val sDefectAreaId = tvDefectArea?.contentDescription.toString()
            val sDefectAreaName = tvDefectArea?.text.toString()
            setAvailableData(true)
            // Restore the defect area once the available data has been reloaded
            Handler().postDelayed( {
                setDefectAreaDependentData(sDefectAreaId, sDefectAreaName)
            }, 500)
        }
    }

    /**
     * Opens SearchableListActivity with the list under "List", the current key under "Selected"
     * and the title under "name"; the choice comes back in onActivityResult as the "Key" and
     * "Value" extras.
     */
    private fun gotoSelectionScreen(alData: ArrayList<KeyValue>, sSelectedId: String, sTitle: String, reqCode: Int) {
        val newIntent = Intent(applicationContext, SearchableListActivity::class.java)
        newIntent.putParcelableArrayListExtra("List", alData)
        newIntent.putExtra("Selected", sSelectedId)
        newIntent.putExtra("name", sTitle)
        startActivityForResult(newIntent, reqCode)
    }

    /**
     * Selection results go to the matching setter, and a nature result takes the manual path,
     * which rebuilds the lists. Camera results go to setDefectPicture and gallery results to
     * setGalleryPicture. A result that is not RESULT_OK changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK &&
                (requestCode == SELECT_NATURE || requestCode == SELECT_DEFECT_TYPE || requestCode == SELECT_DEFECT_CODE
                        || requestCode == SELECT_DEFECT_AREA || requestCode == SELECT_STYLE
                        || requestCode == SELECT_COLOR || requestCode == SELECT_SIZE
                        || requestCode == SELECT_REPAIRABLE)) {
            // A missing extra becomes the string "null" through toString before it reaches a
            // setter.
            val sKey = data?.getStringExtra("Key")
            val sValue = data?.getStringExtra("Value")
            if (requestCode == SELECT_DEFECT_TYPE) {
                setDefectTypeDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_DEFECT_CODE) {
                setDefectCodeDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_DEFECT_AREA) {
                setDefectAreaDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_STYLE) {
                setStyleDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_COLOR) {
                setColorDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_SIZE) {
                setSizeDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_NATURE) {
                setDefectNatureDependentData(sKey.toString(), sValue.toString(), true)
            } else if (requestCode == SELECT_REPAIRABLE) {
                setRepairableDependentData(sKey.toString(), sValue.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
        if(resultCode == RESULT_OK && (requestCode == DEFECT_PICTURE || requestCode == GALLERY))
        {
            if(requestCode == DEFECT_PICTURE) setDefectPicture() else if(requestCode == GALLERY) setGalleryPicture(data!!)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Rotates the previewed file in the background, by -90 degrees for "L" and by 90 for "R",
     * leaving it unchanged for any other value. The completion callback decodes the file again,
     * refreshes the thumbnails and dismisses the progress box that the button showed.
     */
    private fun rotateImage(r: String) {
        Common.executeAsyncTask(lifecycleScope,
                { },
                {
                    // The file is the one named by ivDefect's contentDescription, which is the
                    // image in the preview and not necessarily the one at imagePosition.
                    val fImage = File(sAuditDir, ivDefect?.contentDescription.toString())
                    try {
                        if (fImage.exists()) {
                            if(r.equals("L", true))
                                Common.rotateImage(fImage, -90.0f)
                            if(r.equals("R", true))
                                Common.rotateImage(fImage, 90.0f)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    // The returned name only completes the background step; the completion
                    // callback looks the file up again from the preview's contentDescription.
                    fImage.name
                }, {
                    try {
                        val fImage = File(sAuditDir, ivDefect?.contentDescription.toString())
                        val bitmap = BitmapFactory.decodeFile(fImage.absolutePath)
                        ivDefect?.setImageBitmap(bitmap)
                        imagesAdapter?.notifyDataSetChanged()
                        progressBox.dialog.dismiss()
                        progressBox.dialog.hide()
                    } catch (e: Exception) {
                        Log.e("Exception2", e.toString())
                        e.printStackTrace()
                    }
                })
    }

    /**
     * Camera-or-gallery chooser built on the file_remove_dialog layout, with its Yes and No
     * buttons relabelled camera and gallery.
     */
    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)

        val window = Objects.requireNonNull(dialog.window)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.clickOnCamera)
        dialog.findViewById<Button>(R.id.btnYes).text = getString(R.string.camera)
        dialog.findViewById<Button>(R.id.btnNo).text = getString(R.string.gallery)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            var intent = Intent(Intent.ACTION_GET_CONTENT)
            val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
            intent.setType("*/*")
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, GALLERY)
            dialog.dismiss()
        };

        // Same camera path as the add button: it needs the CAMERA permission or requests it, and
        // the dialog closes either way.
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            if((checkPermission())) {
                addWorkmanshipDefect(iDefectNature)
            } else {
                requestPermission()
            }
            dialog.dismiss()
        };

        dialog.show()
    }

    /**
     * Confirmation for deleting the previewed image. The argument is forwarded to saveDefect as
     * its delete marker, where "Delete" keeps the screen open after the save.
     */
    fun dialog(delete: String?) {
        val fAuditDir = File(sAuditDir)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)

        val window = Objects.requireNonNull(dialog.window)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.deleteImage)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }

        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            // The name of the shown image picks the entry to remove, so the index matches the
            // preview; the same index is removed right after.
            val shownPosition = alImages.indexOf(ivDefect?.contentDescription.toString())
            if (shownPosition >= 0) imagePosition = shownPosition
            val file = File(fAuditDir, alImages[imagePosition])
            try {
                // synced-pics.txt is read and rewritten with the picture flagged. An empty or
                // unparsable file leaves nothing to flag, and any exception is logged, after which
                // the local file is still deleted.
                val uResult = Common.readAuditFile(context, sAuditCode, "synced-pics.txt")
                val auditDefect = Gson().fromJson(uResult, DefectAuditInfo::class.java)
                if (auditDefect != null) {

                    // Flag already synced copies of this picture as deleted
                    val lstPictures = auditDefect.pics!!
                    for (pic in lstPictures) {
                        if (pic.picture.equals(file.name, true)
                                && pic.syncStatus.equals("Y", true))
                        {
                            pic.deleted = "Y"
                        }
                    }
                    val sAuditString = Gson().toJson(auditDefect)
                    Common.writeAuditFile(context, sAuditString, sAuditCode, "synced-pics.txt", true, true, false)
                }
            } catch (e: Exception) {
                Log.e("Exception", e.toString())
                e.printStackTrace()
            }
            if (file.exists())
                file.delete()
            // imagePosition returns to 0, matching the first image that is previewed next.
            alImages.removeAt(imagePosition)
            imagePosition = 0

            imagesAdapter?.notifyDataSetChanged()
            // When editing, the record is rewritten at once through saveDefect so that its picture
            // list no longer names the deleted file.
            if (isEdit) {
                val lst = tvDefectCode?.text.toString().split(" - ".toRegex()).toTypedArray()
                val d = Date()
                val sec = (d.hours * 3600 + d.minutes * 60 + d.seconds).toLong()
                // Defect file name: code_codeNumber_[0]area_secondsOfDay.jpg
                sDefectFile = tvDefectCode?.contentDescription.toString() + '_' + lst[0] + '_' +
                        (if ((tvDefectCode?.contentDescription.toString().length) == 1) "0" else "") +
                        tvDefectArea?.contentDescription + '_' + sec + ".jpg"
                saveDefect(tvDefectType?.contentDescription.toString(), tvDefectCode?.contentDescription.toString(),
                        tvDefectArea?.contentDescription.toString(), etComments?.text.toString(),
                        tvDefectType?.text.toString(),
                        tvDefectCode?.text.toString(), delete.toString(), tvDefectArea?.text.toString())
            }
            // With no images left, the add-image area replaces the preview and the delete and
            // rotate controls are hidden; otherwise the first remaining image is previewed.
            if (alImages.count() == 0) {
                ivDefect?.visibility = View.GONE
                findViewById<View>(R.id.llDefectAdd).visibility = View.VISIBLE
                llDelete?.visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE
                ivDefect?.contentDescription = ""
            }
            if (alImages.count() > 0) {
                val fImage = File(sAuditDir, alImages[0])
                val bitmap = BitmapFactory.decodeFile(fImage.absolutePath)
                ivDefect?.setImageBitmap(bitmap)
                ivDefect?.contentDescription = fImage.name
                llDelete?.visibility = View.VISIBLE
                findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
                findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
            } else {
                Glide.with(this).clear(ivDefect!!)
                ivDefect?.contentDescription = ""
                llDelete?.visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE

            }
            Common.showToast(context, getString(R.string.imageRemoved))
            dialog.dismiss()
        };
        dialog.show()
    }

    /**
     * For a new defect, every picture taken on this screen is deleted from the audit directory
     * when the user leaves; in edit mode the files stay with the stored record.
     */
    override fun onBackPressed() {
        val fAuditDir = File(sAuditDir)

        if (!isEdit && alImages.count() > 0)
            for (i in 0 until alImages.count()) {
                var file = File(fAuditDir, alImages[i])
                if (file.exists())
                    file.delete()
            }
        super.onBackPressed()
    }

    /**
     * Builds the nature options with keys "0", "1" and "2", binds the views and sets sAuditDir
     * before setAvailableData, which builds an image adapter that reads it.
     */
    private fun init() {
        alNature.add(KeyValue("0", getString(R.string.minor)))
        alNature.add(KeyValue("1", getString(R.string.major)))
        alNature.add(KeyValue("2", getString(R.string.critical)))
        tvDefectType = findViewById(R.id.tvDefectType)
        tvDefectCode = findViewById(R.id.tvDefectCode)
        tvDefectArea = findViewById(R.id.tvDefectArea)
        cvDefectType = findViewById(R.id.cvDefectType)
        cvDefectCode = findViewById(R.id.cvDefectCode)
        cvDefectArea = findViewById(R.id.cvDefectArea)
        ivDefectAdd = findViewById(R.id.ivDefectAdd)
        ivDefect = findViewById(R.id.ivDefect)
        etComments = findViewById(R.id.etComments)
        rvImages = findViewById(R.id.rvImages)
        tvDefect = findViewById(R.id.tvDefect)
        llDelete = findViewById(R.id.llDelete)
        ibLeft = findViewById(R.id.ibLeft)
        ibRight = findViewById(R.id.ibRight)
        rvTags =findViewById(R.id.rvTags)
        sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!
        setAvailableData(false)
    }

    // Saves the defect for every sample from sampleNo to sampleSize in the background,
    // then reports the result to the user.
    private fun saveMultipleDefect(
        type: String,
        code: String,
        area: String,
        comments: String,
        typeText: String,
        codeText: String,
        delete: String,
        areaText: String
    ) {
        // The first lambda does nothing, the second runs in the background and returns a status
        // string, and the third receives that string for the toast and navigation.
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            // iSave becomes 1 on any failure, and the loop still continues with the next sample.
            var iSave = 0
            // Pictures are only attached to the first sample that is saved
            var iPicsSaved = 0

            sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!

            // The range is inclusive: sampleNo "3" and sampleSize "5" give samples 3, 4 and 5,
            // with one record written for each.
            for (i in sampleNo.toString().toInt() until sampleSize.toString().toInt() + 1) {
                try {
                    var ap = DefectAuditInfo()
                    var sDefectNature = "Minor"
                    if (iDefectNature == 1)
                        sDefectNature = "Major"
                    else if (iDefectNature == 2)
                        sDefectNature = "Critical"

                    val loginUser = Common.getLoginData(context)
                    // A new record gets the current time in milliseconds as its DefectIndex; a
                    // matched existing record keeps its own index.
                    var defectIndex = (System.currentTimeMillis()).toString()
                    ap.user = loginUser.data?.loginData?.user?.id
                    ap.auditCode = sAuditCode
                    ap.index = sIndex
                    ap.defects = ArrayList()
                    ap.reportId = auditData.reportId.toString()

                    // The lot's file is read again on every pass, so each sample's record is added
                    // to what the previous pass wrote.
                    val sFileName: String = "defects" + sIndex + ".txt"
                    var sData = Common.readAuditFile(context, sAuditCode!!, sFileName)

                    var ad = Defects()
                    var found = false
                    ad.lotNo = lotNo
                    ad.updated = "N"
                    ad.syncStatus = "N"

                    // The record whose DefectIndex equals sDefectIndex is updated in place. If
                    // defect-status.txt holds an id for it, the record is flagged Updated and
                    // SyncStatus "Y" and that status entry is rewritten.
                    if (sData != "") {
                        ap = Gson().fromJson(sData, DefectAuditInfo::class.java)
                        val it = ap!!.defects!!.iterator()
                        while (it.hasNext()) {
                            val entry = it.next()
                            if (entry.defectIndex.equals(sDefectIndex, true)) {
                                found = true
                                defectIndex = entry.defectIndex!!
                                val defectId = getDefectId(sAuditDir, entry.defectIndex!!)
                                if (!defectId.equals("", true)) {
                                    entry.updated = "Y"
                                    entry.syncStatus = "Y"
                                    saveDefectIndex(sAuditDir, entry.defectIndex!!, defectId!!)
                                }
                                this.defectId = entry.defectId ?: this.defectId
                                // A stored id for the index replaces the entry's own id.
                                if (!defectId.equals("", true)) this.defectId = defectId
                                ad = entry
                                break
                            }
                        }
                    }

                    ad.pics = ArrayList<Pictures>()
                    //Pictures
                    if (iPicsSaved != 0) {
                        // Later passes store an empty picture list, so the images stay attached
                        // only to the first sample's record.
                        File(sAuditDir)
                    } else {
                        for (j in 0..alImages.size - 1) {
                            var pics = Pictures()
                            pics.picture = alImages[j]
                            ad.pics?.add(pics)
                        }
                    }

                    ad.defectIndex = defectIndex
                    ad.sampleNo = i.toString()
                    ad.sampleSize = sampleSize
                    ad.defectNature = iDefectNature.toString()
                    ad.defectType = type
                    ad.defectCode = code
                    ad.defectArea = area
                    ad.remarks = comments
                    ad.colorCode = sColorCode
                    ad.type = tvDefectType?.text.toString()
                    // The code and area labels come from the arguments, while the type label is
                    // read from the view.
                    ad.code = codeText
                    ad.area = areaText
                    ad.defectId = this.defectId
                    ad.nature = sDefectNature
                    ad.dateTime = Common.getDateTime()
                    ad.position = sIndex
                    // Style, colour, size and repairability are the keys held in the TextViews'
                    // contentDescription; an editable style or size replaces the key with the
                    // typed text.
                    ad.repairability = findViewById<TextView>(R.id.tvRepairability).contentDescription.toString()
                    ad.style = findViewById<TextView>(R.id.tvStyle).contentDescription.toString()
                    ad.color = findViewById<TextView>(R.id.tvColor).contentDescription.toString()
                    ad.size = findViewById<TextView>(R.id.tvSize).contentDescription.toString()
                    ad.sizeName = findViewById<TextView>(R.id.tvSize).text.toString()


                    if (sStyleEditable.equals("Y", true))
                        ad.style = findViewById<EditText>(R.id.etStyle).text.toString()

                    if (sSizeEditable.equals("Y", true))
                        ad.size = findViewById<EditText>(R.id.etSize).text.toString()





                    // A new record is appended. A matched record is the same object held in ap's
                    // list, so writing ap saves its changes too.
                    if (!found)
                        ap.defects?.add(ad)

                    //Update Defect File

                    sData =
                        Gson().toJson(ap)
                    Common.writeAuditFile(
                        context,
                        sData,
                        sAuditCode!!,
                        sFileName,
                        true,
                        true,
                        false
                    )

                    sDelete = delete

                    //update progress
                    if (iDefectNature != iTempDefectNature) {
                        // When the nature has changed since the screen opened, one defect moves
                        // from the old counter to the new one; for example minor 4 and major 2
                        // become 3 and 3 when minor changes to major. An empty progress file
                        // changes nothing, and a failed write marks the save as failed.
                        val sProgressFileName: String = "progress" + sIndex + ".txt"
                        var sProgressData =
                            Common.readAuditFile(context, sAuditCode!!, sProgressFileName)
                        var apApp = WorkmanshipAuditActivity.AuditProgressInfo()

                        if (sProgressData != "") {
                            apApp = Gson().fromJson(
                                sProgressData,
                                WorkmanshipAuditActivity.AuditProgressInfo::class.java
                            )

                            if (iTempDefectNature == 0) {
                                apApp!!.minorDefects = ((apApp!!.minorDefects!!.toInt() - 1)).toString()
                            }
                            if (iTempDefectNature == 1) {
                                apApp!!.majorDefects = ((apApp!!.majorDefects!!.toInt() - 1)).toString()
                            }
                            if (iTempDefectNature == 2) {
                                apApp!!.criticalDefects =
                                    ((apApp.criticalDefects!!.toInt() - 1)).toString()
                            }

                            //add to new
                            if (iDefectNature == 0) {
                                apApp!!.minorDefects = ((apApp!!.minorDefects!!.toInt() + 1)).toString()
                            }
                            if (iDefectNature == 1) {
                                apApp!!.majorDefects = ((apApp!!.majorDefects!!.toInt() + 1)).toString()
                            }
                            if (iDefectNature == 2) {
                                apApp!!.criticalDefects =
                                    ((apApp.criticalDefects!!.toInt() + 1)).toString()
                            }


                            //update progress
                            if (!Common.writeAuditFile(
                                    context,
                                    Gson().toJson(apApp),
                                    sAuditCode!!,
                                    sProgressFileName,
                                    true,
                                    true,
                                    true
                                )
                            ) {
                                iSave = 1
                            }
                        }
                    }
                    // This is set only after a pass completes, so pictures stay with the first
                    // sample that saved without an exception.
                    iPicsSaved = 1
                } catch (ex: Exception) {
                    iSave = 1
                }
            }

            // The result travels to the completion callback as a string built by Common.status and
            // read back with Common.getStatus.
            var status = ""
            if (iSave != 0)
                status =
                    Common.status(Common.error, getString(R.string.errorRetry))
            else
                status = Common.status(
                    Common.ok,
                    getString(R.string.defectAddedSuccess) + " " + sampleNo + " " + getString(
                        R.string.to
                    ) + " " + sampleSize
                )

            status

        }, { status ->
            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                val checkStatus = Common.getStatus(status)

                // On OK, a save started by deleting an image returns at once. Otherwise both
                // buttons are disabled so the defect cannot be saved twice,
                // Common.isAddToRemaining is set for a new defect, and the screen closes.
                if (checkStatus.status.equals("OK", true)) {
                    if (sDelete.equals("Delete", true))
                        return@executeAsyncTask

                    findViewById<View>(R.id.btnSubmitDefect).isEnabled = false
                    if (copyDefectToAll.equals("Y", true))
                        findViewById<View>(R.id.btnAddToRemaining).isEnabled = false

                    if (isEdit == true) {
                        Common.showToast(context, getString(R.string.defectUpdated))
                        finish()
                    } else {
                        Common.isAddToRemaining = true
                        Common.showToast(context, checkStatus.message!!)
                        finish()
                    }
                } else {
                    Common.showToast(context, checkStatus.message!!)
                }
            } catch (ex: Exception) {
                // Any exception while reading the status, such as a null message, shows the retry
                // toast and keeps the screen open.
                Common.showToast(context, getString(R.string.errorRetry))
            }
        })
    }

    /**
     * Single-record save run in the background. It reads defects<index>.txt, updates the record
     * whose DefectIndex equals sDefectIndex or appends one indexed by the current time in
     * milliseconds, and stores all images and form values. It then writes the file and moves the
     * progress counters when the nature changed, returning an OK or error status.
     */
    private fun saveDefect(type: String, code: String, location: String, remarks: String, typeName: String, codeName: String, del: String, locName: String) {

        executeAsyncTask(lifecycleScope, {}, fun(): String {
            var error = false
            try {
                var defectAuditInfo = DefectAuditInfo()
                // The word written to Nature: 1 gives Major, 2 gives Critical, and any other value
                // gives Minor.
                var nature = "Minor"
                if (iDefectNature == 1)
                    nature = "Major"
                else if (iDefectNature == 2) nature = "Critical"

                var loginData = getLoginData(context)
                var id: String = System.currentTimeMillis().toString()
                defectAuditInfo.user = loginData.data?.loginData?.user?.id
                defectAuditInfo.auditCode = sAuditCode
                defectAuditInfo.index = sIndex

                defectAuditInfo.defects = ArrayList()
                defectAuditInfo.reportId = auditData.reportId.toString()
                val f = "defects${sIndex}.txt"
                val readDefects = readAuditFile(context, sAuditCode, f)
                var isUpdate = false
                var defect: Defects = Defects()


                defect.lotNo = lotNo

                defect.updated = "N"
                defect.syncStatus = "N"

                // An empty read means there is no file yet, so the list starts empty and the new
                // record becomes its first entry.
                if (readDefects != "") {
                    defectAuditInfo = Gson().fromJson(readDefects, DefectAuditInfo::class.java)
                    for (def in defectAuditInfo.defects!!) {
                        if (def.defectIndex.equals(sDefectIndex, true)) {
                            id = def.defectIndex!!
                            isUpdate = true
                            // A record that defect-status.txt already knows is flagged Updated and
                            // SyncStatus "Y", and its status entry is rewritten with the id.
                            val statusDefectId = getDefectId(sAuditDir, def.defectIndex!!)
                            if (!statusDefectId.equals("", true)) {
                                def.updated = "Y"
                                def.syncStatus = "Y"
                                saveDefectIndex(sAuditDir, def.defectIndex!!, statusDefectId!!)
                            }
                            // The record's own id is kept unless defect-status.txt supplies one
                            // for the index.
                            defectId = def.defectId ?: defectId
                            if (!statusDefectId.equals("", true)) defectId = statusDefectId
                            defect = def
                            break
                        }
                    }
                }

                // Unlike saveMultipleDefect, every image in alImages is attached to this record.
                defect.pics = ArrayList()
                for (i in 0 until alImages.size) {
                    var p = Pictures()
                    p.picture = alImages[i]
                    defect.pics?.add(p)
                }

                defect.defectIndex = id
                // sampleNo is stored as received, since this path covers a single sample.
                defect.sampleNo = sampleNo
                defect.sampleSize = sampleSize
                defect.defectNature = iDefectNature.toString()
                defect.defectType = type
                defect.defectCode = code
                defect.defectArea = location
                defect.remarks = remarks
                defect.colorCode = sColorCode
                defect.type = tvDefectType?.text.toString()
                defect.code = codeName
                defect.area = locName
                defect.defectId = defectId
                defect.nature = nature
                defect.dateTime = getDateTime()
                defect.position = sIndex
                defect.repairability = findViewById<View>(R.id.tvRepairability).contentDescription.toString()
                defect.style = findViewById<View>(R.id.tvStyle).contentDescription.toString()
                defect.color = findViewById<View>(R.id.tvColor).contentDescription.toString()
                defect.size = findViewById<View>(R.id.tvSize).contentDescription.toString()
                defect.sizeName = findViewById<TextView>(R.id.tvSize).text.toString()

                if (sStyleEditable.equals("Y", true))
                    defect.style = findViewById<EditText>(R.id.etStyle).text.toString()
                if (sSizeEditable.equals("Y", true))
                    defect.size = findViewById<EditText>(R.id.etSize).text.toString()
                if (!isUpdate)
                    defectAuditInfo.defects?.add(defect)
                val data = Gson().toJson(defectAuditInfo)

                // A failed write is reported as an error, but the progress step below still runs.
                if (!writeAuditFile(context, data, sAuditCode, f, true, true, true))
                    error = true

                sDelete = del
                // This is the same counter move as in saveMultipleDefect, done once here: the
                // opening nature loses one and the current nature gains one.
                if (iDefectNature != iTempDefectNature) {

                    val f = "progress${sIndex}.txt"
                    val readProgress = readAuditFile(context, sAuditCode, f)
                    var progressData = WorkmanshipAuditActivity.AuditProgressInfo()
                    if (readProgress != "") {
                        progressData = Gson().fromJson(readProgress, WorkmanshipAuditActivity.AuditProgressInfo::class.java)
                        if (iTempDefectNature == 0)
                            progressData.minorDefects = (progressData.minorDefects!!.toInt() - 1).toString()
                        if (iTempDefectNature == 1)
                            progressData.majorDefects = (progressData.majorDefects!!.toInt() - 1).toString()
                        if (iTempDefectNature == 2)
                            progressData.criticalDefects = (progressData.criticalDefects!!.toInt() - 1).toString()


                        if (iDefectNature == 0)
                            progressData.minorDefects = (progressData.minorDefects!!.toInt() + 1).toString()
                        if (iDefectNature == 1)
                            progressData.majorDefects = (progressData.majorDefects!!.toInt() + 1).toString()
                        if (iDefectNature == 2)
                            progressData.criticalDefects = (progressData.criticalDefects!!.toInt() + 1).toString()

                        if (!writeAuditFile(context, Gson().toJson(progressData), sAuditCode, f, true, true, true))
                            error = true
                    }

                }

            } catch (e: Exception) {
                // Any exception, such as a missing counter, makes the whole save report an error;
                // a defects file written before the failure stays written.
                error = true
            }
            return if (error) status(Common.error, getString(R.string.errorRetry))
            else status(Common.ok, getString(R.string.defectSaved))

        }, fun(data: String) {

            try {
                // On OK, a save started by deleting an image leaves the buttons enabled and the
                // screen open; any other OK disables them and closes the screen. Errors only show
                // their message.
                val status = getStatus(data)
                if (status.status.equals("OK", true)) {


                    if (!sDelete.equals("Delete", true)) {
                        findViewById<View>(R.id.btnSubmitDefect).isEnabled = false
                        if (copyDefectToAll.equals("Y", true))
                            findViewById<View>(R.id.btnAddToRemaining).isEnabled = false
                        if (isEdit) {
                            showToast(context, getString(R.string.defectUpdated))
                            finish()
                        } else {
                            showToast(context, status.message!!)
                            finish()
                        }
                    }

                } else showToast(context, status.message!!)
            } catch (e: Exception) {
                showToast(context, getString(R.string.errorRetry))
            }
        })
    }

    /**
     * Marks the first entry in defect-status.txt whose Index equals defectIndex, ignoring case,
     * with Updated "Y" and the given DefectId, then rewrites the whole array. A missing file or no
     * match writes nothing, and errors are logged.
     */
    private fun saveDefectIndex(auditDir: String?, defectIndex: String, defectId: String) {


        try {
            val defectStatusFile = File(auditDir, "defect-status.txt")
            if (defectStatusFile.exists()) {

                var line: String?
                val data: StringBuilder = java.lang.StringBuilder()
                val reader = BufferedReader(FileReader(defectStatusFile))

                while (reader.readLine().also { line = it } != null) {
                    data.append(line)
                }
                reader.close()

                val dataArr = JSONArray(data.toString())
                for (i in 0 until dataArr.length()) {
                    if (dataArr.getJSONObject(i).getString("Index").equals(defectIndex, true)) {
                        dataArr.getJSONObject(i).put("Index", defectIndex)
                        dataArr.getJSONObject(i).put("Updated", "Y")
                        dataArr.getJSONObject(i).put("DefectId", defectId)
                        val writer = BufferedWriter(FileWriter(defectStatusFile))
                        writer.write(dataArr.toString())
                        writer.close()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("exception--d", e.toString())
            e.printStackTrace()
        }
    }

    /**
     * Sets iDefectNature to the given value and then starts taking a picture.
     */
    fun addWorkmanshipDefect(i: Int) {
        iDefectNature = i
        takeDefectImage()
    }

    fun takeDefectImage() {

        val mediaStorageDir = File(sAuditDir)

        try {
            val builder = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
            builder.invoke(null as Any?)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A picture name is built only when the audit directory exists; otherwise nothing happens
        // and no message is shown.
        if (mediaStorageDir.exists()) {
            val date = Date()
            // Seconds elapsed since midnight
            val time1 = date.hours * 3600 + date.minutes * 60 + date.seconds
            // For example, audit "AB" at 14:05:09 gives "AB_50709_" plus the serial and ".jpg".
            // The name is kept in sPicture before the camera starts, so the result handler and the
            // instance state can find it.
            sPicture = sAuditCode + "_" + time1 + "_" + getImageSerialNo(context, sAuditCode) + ".jpg"
            onLaunchCamera()
        }
    }

    /**
     * The camera writes to photoFile through a FileProvider URI with read and write grants; if no
     * camera activity can take the intent, a toast is shown instead.
     */
    fun onLaunchCamera() {

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoFile = getPhotoFileUri(sPicture)
        if (photoFile != null) {
            val fileProvider = FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                startActivityForResult(intent, DEFECT_PICTURE)
            } catch (e: Exception) {
                showToast(context, getString(R.string.noCam))
            }
        }
    }

    /**
     * Returns a file named fileName inside APP_DIR under the app's external pictures directory. A
     * failure to create the directory is only logged, and the path is returned anyway.
     */
    fun getPhotoFileUri(fileName: String): File? {

        val mediaStorageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_DIR)

        if (!mediaStorageDir.exists()) if (!mediaStorageDir.mkdirs()) {
            Log.d("exception 1", "failed to create directory")
        }

        return File(mediaStorageDir.path + File.separator + fileName)

    }

    /**
     * Returns true only when the CAMERA permission is granted.
     */
    private fun checkPermission(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        return (cameraPermission == PackageManager.PERMISSION_GRANTED)
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
    }

    /**
     * When granted, the camera starts with the current nature. When denied, a toast appears and,
     * while the permission is still missing, an OK/Cancel dialog offers to ask again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Common.showToast(context, getString(R.string.permGrant))
                    addWorkmanshipDefect(iDefectNature)
                } else {
                    Common.showToast(context, getString(R.string.permDenied))
                    if (ContextCompat.checkSelfPermission(this@DefectSubmitionActivity, android.Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                        showMessageOKCancel(getString(R.string.permAllow), DialogInterface.OnClickListener { dialog, which ->
                            requestPermission()
                        })
                    }
                }
            }
        }
    }

    /**
     * OK runs the given listener, while Cancel only closes the dialog.
     */
    private fun showMessageOKCancel(
        message: String,
        okListener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(this@DefectSubmitionActivity)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * Lists the top defects for the current nature as tags; tapping one selects its type and code
     * and then switches the screen to the form.
     */
    inner class RvTags(var context: Context, private var data: ArrayList<Information>) : RecyclerView.Adapter<RvTags.ViewHolder>() {
        private var mInflater: LayoutInflater = LayoutInflater.from(context)
        inner class ViewHolder constructor(itemView: View, var data: ArrayList<Information>) : RecyclerView.ViewHolder(itemView){
            var tvTag: TextView
            var llTag: LinearLayout
            init {
                tvTag = itemView.findViewById(R.id.tvTag)
                llTag = itemView.findViewById(R.id.llTag)
                llTag.setOnClickListener {
                    // The tapped position is kept in tagPos for highlighting and in
                    // saveData.position.
                    tagPos = adapterPosition
                    saveData.position = tagPos
                    var sDefectType = ""
                    var sDefectTypeName = ""
                    // The type must be applied before the code is looked up, because
                    // setDefectTypeDependentData fills alDefectCode. Ids are compared ignoring
                    // case, and an id with no match leaves that selection untouched.
                    for(adt in alDefectType){
                        if(adt.key.toString().equals(data[tagPos].defectTypeId, true)){
                            sDefectType = adt.key.toString()
                            sDefectTypeName = adt.value
                            break
                        }
                    }
                    if(sDefectType != "") setDefectTypeDependentData(sDefectType, sDefectTypeName)

                    var sDefectCode = ""
                    var sDefectCodeName = ""
                    for(adc in alDefectCode){
                        if(adc.key.toString().equals(data[tagPos].defectCodeId, true)){
                            sDefectCode = adc.key.toString()
                            sDefectCodeName = adc.value
                            break
                        }
                    }
                    if(sDefectCode != "") setDefectCodeDependentData(sDefectCode, sDefectCodeName)

                    try{
                        progressBox.show(context)
                    }catch (ex: Exception){
                        ex.printStackTrace()
                    }

                    // Switch from the tag list to the defect form once the selection has been applied
                    Handler().postDelayed({
                        try{
                            if(copyDefectToAll.equals("Y", true)) findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
                            checkSampleNo()
                            rvTags?.visibility = View.GONE
                            findViewById<View>(R.id.llDefectsList).visibility = View.VISIBLE
                            findViewById<Button>(R.id.btnSubmitDefect).text = getString(R.string.submitDefect)
                            findViewById<Button>(R.id.btnSubmitDefect).contentDescription = ""
                            findViewById<View>(R.id.tvTopDefects).visibility = View.GONE

                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        }catch (ex: Exception){
                            ex.printStackTrace()
                        }
                    }, 250)

                    // Rebinding every row moves the highlight to the tapped tag.
                    this@RvTags.notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_tags_model, parent, false)
            return ViewHolder(view, data)
        }

        /**
         * The tag at tagPos is white on the green background; all others use the tab colour on the
         * plain rounded background.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTag.text = data[position].text

            if(tagPos == position){
                holder.tvTag.setTextColor(getColor(R.color.white))
                holder.llTag.background = getDrawable(R.drawable.chat_text_round_green)
            }else{
                holder.tvTag.setTextColor(getColor(R.color.tabColor))
                holder.llTag.background = getDrawable(R.drawable.chat_text_round)
            }

        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

    // Loads the saved defect matching sDefectIndex from the audit file and fills the form with it
    inner class GetDefects: AsyncTask<String, Void, String>(){

        /**
         * Reads the lot's defects file off the main thread; onPostExecute parses it and fills the
         * views on the main thread.
         */
        override fun doInBackground(vararg sParams: String?): String {
            return Common.readAuditFile(context, sAuditCode, "defects$sIndex.txt")
        }

        override fun onPostExecute(sResponse: String) {
            // An empty response leaves the form blank.
            if(sResponse != ""){
                val auditDir = File(sAuditDir)
                val defectAuditInfo = Gson().fromJson(sResponse, DefectAuditInfo::class.java)
                try{
                    // Only the first record whose DefectIndex equals sDefectIndex, ignoring case,
                    // is used. A null field reached at a !! throws, leaving the form filled only
                    // up to that point.
                    for(defect in defectAuditInfo.defects!!){
                        if(defect.defectIndex.equals(sDefectIndex, true)){
                            sColorCode = defect.colorCode!!
                            if(defect.defectId != null) defectId = defect.defectId!!
                            // defectId ends with the value that getDefectId returns for this
                            // index, which is "" when defect-status.txt has none.
                            defectId = getDefectId(sAuditDir, defect.defectIndex!!)!!

                            val sComments = defect.remarks
                            iDefectNature = Integer.parseInt(defect.defectNature!!)

                            // Stored pictures are appended to alImages, and the first one is
                            // previewed only when its file exists.
                            for(pic in defect.pics!!){
                                alImages.add(pic.picture!!)
                            }
                            if(alImages.size > 0){
                                val fPic = File(auditDir, alImages[0])
                                if(fPic.exists()) {
                                    val bPic = BitmapFactory.decodeFile(fPic.absolutePath)
                                    ivDefect?.setImageBitmap(bPic)
                                    ivDefect?.contentDescription = fPic.name
                                    sPicture = alImages[0]
                                    if(!alImages[0].equals("", true) && fPic.exists()) {
                                        ivDefect?.visibility = View.VISIBLE
                                        findViewById<View>(R.id.llDefectAdd).visibility = View.GONE
                                    }
                                    imagePosition = 0
                                }
                            }
                            if(alImages.size > 2){
                                ibLeft?.visibility = View.VISIBLE
                                ibRight?.visibility = View.VISIBLE
                            }else{
                                ibLeft?.visibility = View.GONE
                                ibRight?.visibility = View.GONE
                            }

                            // Style, colour, size and repairability are restored only when the
                            // stored key is in this lot's list; an editable style or size takes
                            // the stored text directly.
                            for(kv in alStyles){
                                if(kv.key.equals(defect.style)){
                                    setStyleDependentData(kv.key!!, kv.value)
                                    break
                                }
                            }

                            if(sStyleEditable.equals("Y", true)) findViewById<EditText>(R.id.etStyle).setText(defect.style)
                            if(sSizeEditable.equals("Y", true)) findViewById<EditText>(R.id.etSize).setText(defect.size)

                            for(kv in alColors){
                                if(kv.key.equals(defect.color)){
                                    setColorDependentData(kv.key!!, kv.value)
                                    break
                                }
                            }

                            for(kv in alSizes){
                                if(kv.key.equals(defect.size)){
                                    setSizeDependentData(kv.key!!, kv.value)
                                    break
                                }
                            }

                            for(kv in alRepairable){
                                if(kv.key.equals(defect.repairability)){
                                    setRepairableDependentData(kv.key!!, kv.value)
                                    break
                                }
                            }

                            // Type before code, because the type setter clears the code view.
                            setDefectTypeDependentData(defect.defectType!!, defect.type!!)
                            setDefectCodeDependentData(defect.defectCode!!, defect.code!!)
                            setDefectAreaDependentData(defect.defectArea!!, defect.area!!)

                            // The nature is applied without a rebuild, so the lists built for the
                            // opening nature stay as they are.
                            for(kv in alNature){
                                if(iDefectNature.toString().equals(kv.key.toString(), true)){
                                    setDefectNatureDependentData(kv.key.toString(), kv.value, false)
                                    break
                                }
                            }
                            etComments?.setText(sComments)
                            imagesAdapter?.notifyDataSetChanged()
                            break
                        }
                    }
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Thumbnail row. Tapping it previews that image, sets sPicture and makes its position the
     * target for deletion.
     */
    inner class viewHolder(view: View, var alImages: ArrayList<String>?, var context: Context) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view),
        View.OnClickListener {
        var ivImage: ImageView =
            view.findViewById(R.id.ivImage)
        val fAuditDir = File(sAuditDir)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Tapping a thumbnail whose file is missing still updates sPicture and imagePosition,
            // but the preview is left unchanged.
            val file: File = File(fAuditDir, alImages!![adapterPosition])

            sPicture = alImages!![adapterPosition]

            if (alImages!![adapterPosition] != null && !alImages!![adapterPosition].equals("", true) && file.exists()) {

                ivDefect?.visibility = View.VISIBLE
                findViewById<View>(R.id.llDefectAdd).visibility = View.GONE
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                ivDefect?.setImageBitmap(bitmap)
                ivDefect?.contentDescription = file.name
            }
            imagePosition = adapterPosition
        }



    }

    /**
     * Thumbnail strip with one footer row after the images: positions below alImages.size are
     * images of view type 2, and the next position is the footer of type 1.
     */
    inner class rvImagesAdapter(var context: Context, var alImages: kotlin.collections.ArrayList<String>?) :
        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        private val TYPE_ITEM = 2
        private val TYPE_FOOTER = 1

        private val fAuditDir = File(sAuditDir)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            var viewholder: androidx.recyclerview.widget.RecyclerView.ViewHolder? = null
            when (viewType) {
                TYPE_ITEM -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.rv_images_item, parent, false)
                    viewholder = viewHolder(view, alImages, context)
                }
                TYPE_FOOTER -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.rv_footer_item, parent, false)
                    viewholder = RecyclerViewFooter_Holder(view)
                }
            }
            return viewholder!!
        }


        override fun onBindViewHolder(
            holder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
            position: Int
        ) {

            if (holder is DefectSubmitionActivity.RecyclerViewFooter_Holder) {
                holder.ivFooter.setColorFilter(getColor(R.color.tabColor))
            } else {

                // An item whose file is missing gets no new bitmap. Binding an existing image also
                // makes the delete and rotate controls visible.
                if (alImages!!.size > 0 && position < alImages!!.size) {
                    val file: File = File(fAuditDir, alImages!!.get(position))

                    if (alImages!!.get(position) != null && !alImages!!.get(position)
                            .equals("", true) && file.exists()
                    ) {
                        (holder as viewHolder).itemView.visibility = View.VISIBLE

                        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        holder.ivImage.setImageBitmap(bitmap)
                        llDelete?.let { it.visibility = View.VISIBLE }

                        findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
                        findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
                    }
                }
            }

        }

        // One extra row for the footer that adds a new image
        override fun getItemCount(): Int {
            return if (alImages != null)
                return alImages!!.size + 1
            else alImages!!.size
        }

        /**
         * Three images give four rows, with positions 0 to 2 as images and position 3 as the
         * footer.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position >= alImages!!.size) {
                TYPE_FOOTER
            } else
                TYPE_ITEM
        }
    }

    /**
     * Tapping the footer behaves like the add-image button: it shows the chooser when the gallery
     * option is "Y", and otherwise opens the camera once permission is granted.
     */
    inner class RecyclerViewFooter_Holder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var ivFooter: ImageView = itemView.findViewById(R.id.ivFooter)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            if (sGalleryOption.equals("Y", true))
                dialog()
            else {
                if (checkPermission()) {
                    addWorkmanshipDefect(iDefectNature)
                } else {
                    requestPermission()
                }

            }
        }

    }

    /**
     * Gson model of a lot's defects file and of synced-pics.txt. The SerializedName values are the
     * JSON keys, so a property can be renamed freely but changing a key changes the file format.
     */
    class DefectAuditInfo {
        @SerializedName("AuditCode")
        public var auditCode: String? = null

        @SerializedName("ReportId")
        public var reportId: String? = null

        @SerializedName("Index")
        public var index: String? = null

        @SerializedName("User")
        public var user: String? = null

        @SerializedName("Pics")
        public var pics: MutableList<Pictures>? = null

        @SerializedName("Defects")
        public var defects: MutableList<Defects>? = null

    }

    /**
     * One picture entry. Saves set only the picture field, while deletion reads picture and
     * syncStatus and sets deleted to "Y".
     */
    class Pictures {
        @SerializedName("LotNo")
        public var lotNo: String? = null

        @SerializedName("SampleNo")
        public var sampleNo: String? = null

        @SerializedName("LotIndex")
        public var lotIndex: String? = null

        @SerializedName("defectId")
        public var defectId: String? = null

        @SerializedName("Picture")
        public var picture: String? = null

        @SerializedName("SyncStatus")
        public var syncStatus: String? = null

        @SerializedName("Deleted")
        public var deleted: String? = null

    }

    /**
     * One defect record. Ids (DefectType, DefectCode, DefectArea, Style, Color, Size,
     * Repairability) sit beside display labels (Type, Code, Area, SizeName). DefectNature holds
     * the digit, and Nature holds Minor, Major or Critical.
     */
    class Defects {
        @SerializedName("DefectIndex")
        public var defectIndex: String? = null

        @SerializedName("LotNo")
        public var lotNo: String? = null

        @SerializedName("SampleNo")
        public var sampleNo: String? = null

        @SerializedName("SampleSize")
        public var sampleSize: String? = null

        @SerializedName("DefectCode")
        public var defectCode: String? = null

        @SerializedName("DefectId")
        public var defectId: String? = null

        @SerializedName("DefectType")
        public var defectType: String? = null

        @SerializedName("DefectArea")
        public var defectArea: String? = null

        @SerializedName("DefectNature")
        public var defectNature: String? = null

        @SerializedName("Remarks")
        public var remarks: String? = null

        @SerializedName("FileName")
        public var fileName: String? = null

        @SerializedName("Code")
        public var code: String? = null

        @SerializedName("Type")
        public var type: String? = null

        @SerializedName("Area")
        public var area: String? = null

        @SerializedName("Style")
        public var style: String? = null

        @SerializedName("Color")
        public var color: String? = null

        @SerializedName("SizeName")
        public var sizeName: String? = null

        @SerializedName("Size")
        public var size: String? = null

        @SerializedName("Nature")
        public var nature: String? = null

        @SerializedName("Position")
        public var position: String? = null

        @SerializedName("Repairability")
        public var repairability: String? = null

        @SerializedName("DateTime")
        public var dateTime: String? = null

        @SerializedName("Deleted")
        public var deleted: String? = null

        /**
         * SyncStatus and Updated start as "N" on new records and become "Y" when defect-status.txt
         * already holds an id for the index.
         */
        @SerializedName("SyncStatus")
        public var syncStatus: String? = null

        @SerializedName("Updated")
        public var updated: String? = null

        /**
         * Copies the colour of the selected defect type at save time.
         */
        @SerializedName("ColorCode")
        public var colorCode: String? = null

        @SerializedName("Pics")
        public var pics: MutableList<Pictures>? = null

    }
}
