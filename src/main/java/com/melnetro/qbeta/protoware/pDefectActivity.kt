/*
 * Records one product defect for an audit: the user takes a photo and picks a type, code, area and
 * nature from lists, adds remarks, and the defect is stored in the audit's defects file. init
 * reads the audit from shared preferences and the report setup from the login data, and builds
 * option lists filtered by the audit's brand. It then loads an existing defect when the Edit extra
 * is present, and otherwise opens the camera. Choices come back through onActivityResult, which
 * puts each chosen key in a TextView's contentDescription and its label in the view's text;
 * saveDefect later reads both from those views. Photo names are kept in sPicture and alImages, and
 * defect-status.txt maps defect indexes to defect ids.
 */
package com.melnetro.qbeta.protoware

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.DefectSubmitionActivity
import com.melnetro.qbeta.R
import com.melnetro.qbeta.SearchableListActivity
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Date

import org.json.JSONArray

/**
 * A defect starts with no chosen type, code, area or nature, so each contentDescription stays
 * empty until a choice is made, and the submit handler tests those empty values.
 */
class pDefectActivity : BaseActivity()
{
    /**
     * Tapping this image starts the camera, after a permission check when one is needed.
     */
    var ivDefectAdd : ImageView? = null
    var ivDefect :ImageView? = null
    /**
     * Replaced in init by the Gson parse of the "<auditCode>AuditData" preference; reportId and
     * brand drive the option filtering.
     */
    var auditData = Audits()
    var auditCode : String = ""
    var etComments : EditText? = null
    var tvDefectType : TextView?= null
    var tvDefectCode : TextView?= null
    var tvDefectArea : TextView?= null
    var tvDefectNature : TextView? = null
    var cvDefectType: CardView? = null
    var cvDefectCode: CardView? = null
    var cvDefectArea: CardView? = null
    var cvDefectNature : CardView? = null
    /**
     * Request code for the CAMERA runtime permission; onRequestPermissionsResult handles only this
     * code.
     */
    private val REQUEST_CODE = 20186
    /**
     * Request codes for SearchableListActivity picks. Each one routes the returned Key/Value pair
     * to its matching set…DependentData method in onActivityResult.
     */
    private val SELECT_DEFECT_TYPE = 11111
    private val SELECT_DEFECT_CODE = 22222
    private val SELECT_DEFECT_AREA = 33333
    private val SELECT_DEFECT_NATURE = 33334
    /**
     * Request code for the camera capture; its result goes to setDefectPicture.
     */
    private val DEFECT_PICTURE = 11112
    /**
     * File names, relative to sAuditDir, of the defect's pictures. Index 0 is the image shown and
     * the one the delete dialog removes.
     */
    var alImages = arrayListOf<String>()
    var alDefectType = arrayListOf<KeyValue>()
    var alDefectArea = arrayListOf<KeyValue>()
    var alDefectCode = arrayListOf<KeyValue>()
    /**
     * Every defect code allowed for the brand, keyed "typeId-codeId". setDefectTypeDependentData
     * copies the codes of the chosen type into alDefectCode and strips the type prefix.
     */
    var aaDefectCode = arrayListOf<KeyValue>()
    var alDefectNature = arrayListOf<KeyValue>()
    /**
     * The file the camera app writes to, under the app's external Pictures directory, not the
     * audit directory.
     */
    var photoFile: File? = null
    val progressBox = ProgressBox()
    var alRemovedImages = arrayListOf<String>()
    var sAuditDir : String = ""
    /**
     * The defectIndex of the defect being edited, from the DefectIndex extra; saveDefect and
     * getDefects match on it without regard to case.
     */
    var sDefectIndex : String = ""
    /**
     * Name of the photo being captured or shown. It is saved across recreation so photoFile can be
     * rebuilt when the camera result arrives.
     */
    var sPicture : String = ""
    var sDefectFile : String = ""
    private var sIndex = ""
    /**
     * Set by saveDefect's background step; its post step reads it to decide whether to close the
     * screen after a save.
     */
    private var sDelete = ""
    /**
     * Defect id resolved from defect-status.txt, or from the stored defect, and written back into
     * the saved record.
     */
    var defectId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_pdefect)
        // The activity can be recreated while the external camera app is open. Restoring sPicture
        // and photoFile here lets setDefectPicture find the captured file afterwards.
        if (savedInstanceState != null) {
            sPicture = savedInstanceState.getString("sPicture", "")
            if (sPicture.isNotEmpty()) photoFile = getPhotoFileUri(sPicture)
        }
        // The AuditCode extra is required; without it the !! throws before init runs.
        auditCode = intent.getStringExtra("AuditCode")!!

        init()
    }

    /**
     * Only sPicture is kept. Chosen options and alImages are not saved here and are rebuilt by
     * init.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("sPicture", sPicture)
    }
    /**
     * Bind the views first, build the option lists, then wire listeners. Last, either load the
     * defect being edited or start a new capture right away.
     */
    private fun init() {
        sAuditDir = Common.getAuditDir(applicationContext, auditCode, true)!!
        ivDefectAdd = findViewById<ImageView>(R.id.ivDefectAdd)
        ivDefect = findViewById(R.id.ivDefect)
        etComments = findViewById(R.id.etComments)
        tvDefectType = findViewById(R.id.tvDefectType)
        tvDefectCode = findViewById(R.id.tvDefectCode)
        tvDefectArea = findViewById(R.id.tvDefectArea)
        tvDefectNature = findViewById(R.id.tvDefectNature)
        cvDefectType = findViewById(R.id.cvDefectType)
        cvDefectCode = findViewById(R.id.cvDefectCode)
        cvDefectArea = findViewById(R.id.cvDefectArea)
        cvDefectNature = findViewById(R.id.cvDefectNature)

        // Gson gets the JSON stored under auditCode + "AuditData"; reportId and brand are read
        // from the result without null checks.
        var auditInfo = getSharedPreferences("Info", 0).getString(auditCode + "AuditData", "")
        auditData = Gson().fromJson(auditInfo, Audits::class.java)

        val loginData = Common.getLoginData(context)

        var alBrandDependentDefectType = arrayListOf<KeyValue>()
        var alBrandDependentDefectArea = arrayListOf<KeyValue>()
        // Only reports whose id equals the audit's reportId, ignoring case, add options. Login
        // data without reports throws at the !! below.
        val report = loginData.data?.loginData?.protoware?.reports
        for (rep in report!!){
            if (rep.id.toString().equals(auditData.reportId.toString(), true)) {
                val defectTypes = rep.defectTypes
                for (defectType in defectTypes!!) {
                    // A defect type is kept when its brands string is empty or its comma-separated
                    // list holds the audit brand id. For example brands "3,8" with brand id 8 is
                    // kept, while "3,9" is skipped.
                    val brands = defectType.brands.split(",").toTypedArray()
                    if (defectType.brands.equals("", true)) {
                        alBrandDependentDefectType.add(KeyValue(defectType.id.toString(), defectType.name))
                        val defects = defectType.defects
                        for (def in defects!!) {
                            val brands_1 = def.brands.split(",").toTypedArray()
                            if (def.brands.equals("", true)) {
                                // Codes get the same brand test as their type. The key joins the
                                // type id and the code id, so type 5 with code 17 gives "5-17".
                                // This lets codes be grouped by type later.
                                aaDefectCode.add(KeyValue(defectType.id.toString() + "-" + def.id, def.name))
                            } else if (brands_1.any { it.equals(auditData.brand!!.id.toString(), true) }) {
                                aaDefectCode.add(KeyValue(defectType.id.toString() + "-" + def.id, def.name))
                            }
                        }
                    } else if (brands.any { it.equals(auditData.brand!!.id.toString(), true) }) {
                        alBrandDependentDefectType.add(KeyValue(defectType.id.toString(), defectType.name))
                        val defects = defectType.defects
                        for (def in defects!!) {
                            val brands_1 = def.brands.split(",").toTypedArray()
                            if (def.brands.equals("", true)) {
                                aaDefectCode.add(KeyValue(defectType.id.toString() + "-" + def.id, def.name))
                            }else if (brands_1.any { it.equals(auditData.brand!!.id.toString(), true) }) {
                                aaDefectCode.add(KeyValue(defectType.id.toString() + "-" + def.id, def.name))
                            }
                        }
                    }
                }
            }
        }

        // A second pass over the same reports collects the defect areas of the matching report.
        // Areas are not filtered by brand.
        val report_1 = loginData.data?.loginData?.protoware?.reports
        for (rep in report_1!!){
            if (rep.id.toString().equals(auditData.reportId.toString(), true)) {
                val defArea = rep.defectAreas
                for (area in defArea!!) {
                    alBrandDependentDefectArea.add(KeyValue(area.id.toString(), area.name))
                }
            }
        }

        // Nature keys "0", "1" and "2" become the defect's defectNature, and the localized label
        // becomes its nature.
        alDefectNature.add(KeyValue("0", getString(R.string.minor)))
        alDefectNature.add(KeyValue("1", getString(R.string.major)))
        alDefectNature.add(KeyValue("2", getString(R.string.critical)))

        // Each list goes through Common.noRepeat and the list it returns replaces the original.
        // Type and area lists are then sorted before they are copied into the lists the selection
        // screens use.
        alBrandDependentDefectArea = Common.noRepeat(alBrandDependentDefectArea)
        aaDefectCode = Common.noRepeat(aaDefectCode)
        alBrandDependentDefectType = Common.noRepeat(alBrandDependentDefectType)

        alBrandDependentDefectType.sort()
        alDefectType.addAll(alBrandDependentDefectType)
        alBrandDependentDefectArea.sort()
        alDefectArea.addAll(alBrandDependentDefectArea)
        // Listeners are attached only once the lists are filled, so a pick can never open an empty
        // type or area list.
        eventCall()

        // In edit mode the stored defect fills the form. A new defect goes straight to the camera,
        // or asks for CAMERA permission first.
        if (intent.hasExtra("Edit")){
            getDefects()
            sDefectIndex = intent.getStringExtra("DefectIndex")!!
        }else{
            if (checkPermission())  addWorkmanshipDefect()
            else    requestPermission()
        }

    }
    /**
     * Reads the defects file on a background task, then on completion finds the defect whose
     * defectIndex matches sDefectIndex and fills the photo, the four choices and the remarks from
     * it.
     */
    private fun getDefects() {
        Common.executeAsyncTask(lifecycleScope, { }, {
            var info = Common.readAuditFile(context, auditCode, "defects" + sIndex + ".txt")
            return@executeAsyncTask info
        }, {
            // An empty read means there is no defects file yet, and the form is left blank.
            if (it != "") {
                val path: File = File(sAuditDir)
                val defectdata = Gson().fromJson(it, DefectSubmitionActivity.DefectAuditInfo::class.java)
                for (defect in defectdata.defects!!) {
                    if (defect.defectIndex.equals(sDefectIndex, true)) {
                        if (defect.defectId != null) {
                            defectId = defect.defectId!!
                        }
                        // The id from defect-status.txt replaces the one stored in the defect; it
                        // is empty when that file has no entry for this index.
                        defectId = getDefectId(sAuditDir, defect.defectIndex!!)
                        val remarks = defect.remarks
                        for (pics in defect.pics!!) {
                            alImages.add(pics.picture!!)
                        }

                        // Only the first picture is shown, and only when its file is still in the
                        // audit directory; then the add-photo panel is hidden.
                        if (alImages.size > 0) {
                            val file = File(path, alImages.get(0))
                            if (file.exists()) {
                                val bitMap = BitmapFactory.decodeFile(file.absolutePath)
                                ivDefect!!.setImageBitmap(bitMap)
                                ivDefect!!.contentDescription = file.name
                                sPicture = alImages.get(0)
                                if (!alImages.get(0).equals("", true)) {
                                    if (file.exists()) {
                                        ivDefect!!.visibility = View.VISIBLE
                                        findViewById<View>(R.id.llDefectAdd).visibility = View.GONE
                                    }
                                }
                            }
                        }

                        // The type is restored first, because setDefectTypeDependentData rebuilds
                        // alDefectCode and clears the code. The code is set only after that.
                        setDefectTypeDependentData(defect.defectType!!, defect.type!!)
                        setDefectCodeDependentData(defect.defectCode!!, defect.code!!)
                        setDefectAreaDependentData(defect.defectArea!!, defect.area!!)
                        setDefectNatureDependentData(defect.defectNature!!, defect.nature!!)
                        etComments!!.setText(remarks)
                        break
                    }
                }
            }
        })
    }
    /**
     * Builds or updates one defect record in the defects file on a background task. A matching
     * existing record is changed in place, and a new record is appended with the current time in
     * milliseconds as its index. The sDelete argument is "Delete" when it comes from the image
     * dialog, and then the screen stays open after the save.
     */
    private fun saveDefect(sDefectType: String, sDefectCode: String, sDefectArea: String, sRemarks: String, sDType: String, sDCode: String, sDelete : String, sDArea: String) {
        Common.executeAsyncTask(
            lifecycleScope,
            {  },
            {
                try {
                    var info = DefectSubmitionActivity.DefectAuditInfo()
                    val loginData = Common.getLoginData(context)
                    var IndexValue = "" + System.currentTimeMillis()
                    info.user = loginData.data!!.loginData!!.user!!.id
                    info.auditCode = auditCode
                    info.index = sIndex
                    info.defects = arrayListOf<DefectSubmitionActivity.Defects>()
                    info.reportId = auditData.reportId.toString()
                    var fileName = "defects" + sIndex + ".txt"
                    // When the file has content it is parsed and replaces info. User, audit code
                    // and reportId are then taken from the file as stored, not set again here.
                    var data = Common.readAuditFile(context, auditCode, fileName)
                    var defects = DefectSubmitionActivity.Defects()
                    defects.lotNo = ""
                    defects.updated = "N"
                    defects.syncStatus = "N"
                    var bDefectIndexExists = false
                    if (data != "") {
                        info = Gson().fromJson(data, DefectSubmitionActivity.DefectAuditInfo::class.java)
                        for (def in info.defects!!) {
                            // The match on sDefectIndex is case-insensitive. Because defects is
                            // then the list element itself, the field writes below change the
                            // stored record, so it is not appended a second time.
                            if (def.defectIndex.equals(sDefectIndex, true)) {
                                bDefectIndexExists = true
                                IndexValue = def.defectIndex!!
                                var defId = getDefectId(sAuditDir, def.defectIndex!!)
                                Log.e("defectIndex", def.defectIndex+" : "+sDefectIndex+" :  "+defId+" : "+defectId)
                                // A non-empty id in defect-status.txt marks the record updated and
                                // unsynced with "Y", and that status entry is rewritten with
                                // Updated set to "Y".
                                if (! defId.equals("", true)){
                                    def.updated = "Y"
                                    def.syncStatus = "Y"
                                    saveDefectIndex(sAuditDir, def.defectIndex!!, defId)
                                }
                                // The stored defectId wins over the field unless defect-status.txt
                                // gave a non-empty id.
                                defectId = def.defectId ?: defectId
                                if (!defId.equals("", true)) defectId = defId
                                defects = def
                                break
                            }
                        }
                    }

                    // The picture list is always rebuilt from alImages, so pictures removed in the
                    // dialog also drop out of the record.
                    defects.pics = arrayListOf<DefectSubmitionActivity.Pictures>()
                    for (i in 0 until alImages.size) {
                        var pic = DefectSubmitionActivity.Pictures()
                        pic.picture = alImages.get(i)
                        defects.pics!!.add(pic)
                    }

                    defects.defectIndex = IndexValue
                    defects.sampleNo = intent.getStringExtra("SampleNo")
                    // Nature is read from the view here instead of a parameter: its key goes to
                    // defectNature and its label to nature.
                    defects.defectNature = tvDefectNature?.contentDescription.toString()
                    defects.defectType = sDefectType
                    defects.defectCode = sDefectCode
                    defects.defectArea = sDefectArea
                    defects.remarks = sRemarks
                    defects.type = sDType
                    defects.code = sDCode
                    defects.area = sDArea
                    defects.defectId = defectId
                    defects.size = intent.getStringExtra("SizeId")
                    defects.nature = tvDefectNature?.getText().toString()
                    defects.dateTime = Common.getDateTime()
                    defects.position = sIndex

                    if (!bDefectIndexExists)
                        info.defects!!.add(defects)
                    val dataStr = Gson().toJson(info)
                    // The whole DefectAuditInfo is serialized again and written back under the
                    // same file name.
                    Common.writeAuditFile(context, dataStr, auditCode, fileName, true, true, false)
                    this.sDelete = sDelete

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    return@executeAsyncTask Common.status(Common.error, getString(R.string.errorRetry))
                }
                return@executeAsyncTask Common.status(Common.ok, getString(R.string.defectSaved))
            },
            {
                // Runs after the background step. Only a status of "OK", compared without regard
                // to case, can close the screen, and a "Delete" save leaves it open after the
                // image dialog.
                try {
                    val st = Common.getStatus(it)
                    if (st.status.equals("OK", true)) {
                        if (!this.sDelete.equals("Delete", true)) {
                            findViewById<View>(R.id.btnSubmitDefect).isEnabled = false
                            if (intent.hasExtra("Edit")){
                                Common.showToast(context, getString(R.string.defectUpdated))
                                finish()
                            }else {
                                Common.showToast(context, st.message!!)
                                finish()
                            }
                        }
                    } else {
                        Common.showToast(context, st.message!!)
                    }
                } catch (ex: Exception) {
                    Common.showToast(context, getString(R.string.errorRetry))
                }
            }
        )
    }
    /**
     * Reads defect-status.txt as one JSON array and returns the DefectId of the first entry whose
     * Index matches, ignoring case. It returns "" when the file is missing, no entry matches, or
     * reading or parsing throws, including an entry with no Index key.
     */
    private fun getDefectId(sAuditDir : String, index : String) : String{
        try {
            var defectId = ""
            val statusFile = File(sAuditDir, "defect-status.txt")
            if (statusFile.exists()) {
                val stringBuilder = StringBuilder()
                val bufferedReader = BufferedReader(FileReader(statusFile))
                var line: String?
                while ((bufferedReader.readLine().also{ line = it }) != null) {
                    stringBuilder.append(line)
                }
                bufferedReader.close()
                val jarray = JSONArray(stringBuilder.toString())
                for (i in 0 until jarray.length()) {
                    if(jarray.getJSONObject(i).getString("Index").equals(index, true)){
                        defectId = jarray.getJSONObject(i).getString("DefectId")
                        break
                    }
                }
            }
            return defectId
        }catch (ex: Exception){
            ex.printStackTrace()
        }
        return ""
    }
    /**
     * Rewrites defect-status.txt only when an entry with a matching Index exists. It sets Updated
     * to "Y" and stores the given DefectId. A missing file or no match writes nothing, and errors
     * are logged and swallowed.
     */
    private fun saveDefectIndex(sAuditDir : String, index : String, defectId : String){
        try {
            val statusFile = File(sAuditDir, "defect-status.txt")

            if (statusFile.exists()) {
                val stringBuilder = StringBuilder()
                val bufferedReader = BufferedReader(FileReader(statusFile))
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
                bufferedReader.close()
                val jarray = JSONArray(stringBuilder.toString())
                for (i in 0 until jarray.length()) {
                    if(jarray.getJSONObject(i).getString("Index").equals(index, true)){
                        jarray.getJSONObject(i).put("Index", index)
                        jarray.getJSONObject(i).put("Updated", "Y")
                        jarray.getJSONObject(i).put("DefectId", defectId)
                        // The whole array is written back, replacing the file's previous content.
                        val bufferWriter = BufferedWriter(FileWriter(statusFile))
                        bufferWriter.write(jarray.toString())
                        bufferWriter.close()
                        break
                    }
                }
            }

        }catch (ex: Exception){
            Log.e("exception--d", ex.toString())
            ex.printStackTrace()
        }
    }

    private fun eventCall() {
        // Sets the pressed state on touch down for visual feedback. Returning false lets the click
        // listener still receive the tap.
        findViewById<View>(R.id.btnDelete).setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                findViewById<View>(R.id.btnDelete).isPressed = true
            }
            false
        }
        findViewById<View>(R.id.btnDelete).setOnClickListener {
            // The delete dialog opens only when there is a picture and it is being shown.
            if (alImages.size > 0) {
                if (findViewById<View>(R.id.ivDefect).visibility == View.VISIBLE) {
                    dialog("Delete")
                }
            }
        }
        cvDefectType!!.setOnClickListener {
            gotoSelectionScreen(alDefectType, tvDefectType!!.contentDescription.toString(), getString(R.string.selectDefectType), SELECT_DEFECT_TYPE)
        }
        // Codes depend on the chosen type, and alDefectCode is filled only by
        // setDefectTypeDependentData. Until then this shows a prompt instead of an empty list.
        cvDefectCode!!.setOnClickListener {
            if (alDefectCode.size == 0) {
                Common.showToast(context, getString(R.string.selectDefectTypeFirst))
                return@setOnClickListener
            } else {
                gotoSelectionScreen(alDefectCode, tvDefectCode!!.contentDescription.toString(), getString(R.string.selectDefectCode), SELECT_DEFECT_CODE)
            }
        }
        cvDefectArea!!.setOnClickListener {
            gotoSelectionScreen(alDefectArea, tvDefectArea!!.contentDescription.toString(), getString(R.string.selectDefectArea), SELECT_DEFECT_AREA)
        }
        cvDefectNature!!.setOnClickListener {
            gotoSelectionScreen(alDefectNature, tvDefectNature!!.contentDescription.toString(), "Select Defect Nature", SELECT_DEFECT_NATURE)
        }
        ivDefectAdd!!.setOnClickListener {
            if (checkPermission()) {
                addWorkmanshipDefect()
            } else {
                requestPermission()
            }
        }
        // Checks run in order: photo file present in the audit directory, then type, code, area
        // and nature. The first one that fails shows its toast and nothing is saved.
        findViewById<View>(R.id.btnSubmitDefect).setOnClickListener {
            if (File(File(sAuditDir), sPicture).exists()) {
                if (!sPicture.equals("", true)) {
                    if (tvDefectType!!.contentDescription.toString().equals("", true)) {
                        Common.showToast(context, getString(R.string.selectDefectTypeFirst))
                    } else if (tvDefectCode!!.contentDescription.toString().equals("", true)) {
                        Common.showToast(context, getString(R.string.selectDefectCodeFirst))
                    } else if (tvDefectArea!!.contentDescription.toString().equals("", true)) {
                        Common.showToast(context, getString(R.string.selectDefectAreaFirst))
                    } else if (tvDefectNature!!.contentDescription.toString().equals("", true)) {
                        Common.showToast(context, getString(R.string.sDefectNatureFirst))
                    } else {
                        if (alRemovedImages.size > 0) {
                            for (i in 0 until alRemovedImages.size) {
                                val imageFile = File(sAuditDir, alRemovedImages.get(i))
                                if (imageFile.exists()) {
                                    imageFile.delete()
                                }
                            }
                        }
                        // Builds a file name from the code key, the part of the code label before
                        // " - ", the area key and the seconds since midnight. Code "7", label "A1
                        // - Loose thread", area "3" at 14:05:30 gives "7_A1_03_50730.jpg".
                        val aDd = tvDefectCode!!.text.toString().split(" - ").toTypedArray()
                        val date = Date()
                        val intSec = date.hours * 3600 + date.minutes * 60 + date.seconds
                        sDefectFile = tvDefectCode!!.contentDescription.toString() + "_" + aDd[0] + "_" + (if (tvDefectCode!!.contentDescription.toString().length == 1) "0" else "") + tvDefectArea!!.contentDescription + "_" + intSec + ".jpg"
                        // "Edit" is passed as sDelete, so a successful save closes the screen.
                        saveDefect(
                            tvDefectType!!.contentDescription.toString(),
                            tvDefectCode!!.contentDescription.toString(),
                            tvDefectArea!!.contentDescription.toString(),
                            etComments!!.text.toString(),
                            tvDefectType!!.text.toString(),
                            tvDefectCode!!.text.toString(),
                            "Edit",
                            tvDefectArea!!.text.toString())
                    }
                } else {
                    Common.showToast(context, getString(R.string.pleasetakePicturefirst))
                }
            } else {
                Common.showToast(context, getString(R.string.pleasetakePicturefirst))
            }
        }
    }
    /**
     * Shows a yes/no dialog for deleting the shown picture. message is passed on to saveDefect as
     * its sDelete flag.
     */
    fun dialog(message: String?) {
        val path: File = File(sAuditDir)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        (dialog.findViewById<View>(R.id.tvText) as TextView).text = getString(R.string.deleteImage)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { v: View? ->
            dialog.dismiss()
        }
        // Yes always removes alImages[0], the picture being shown.
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener { v: View? ->
            val file = File(path, alImages[0])
            try {
                // In synced-pics.txt, an entry with the same name whose syncStatus is "Y" is
                // marked deleted instead of removed. A missing or unparseable file is logged and
                // the file is still deleted locally.
                var auditData = Common.readAuditFile(context, auditCode, "synced-pics.txt")
                val audit = Gson().fromJson(auditData, DefectSubmitionActivity.DefectAuditInfo::class.java)
                if (audit != null) {
                    for (pics in audit.pics!!) {
                        if (pics.picture.equals(file.name, true) && pics.syncStatus.equals("Y", true)) {
                            pics.deleted = "Y"
                        }
                    }
                    var data = Gson().toJson(audit)
                    Common.writeAuditFile(context, data, auditCode, "synced-pics.txt", true, true, false)
                }

            } catch (ex: Exception) {
                Log.e("Exception", ex.toString())
                ex.printStackTrace()
            }
            if (file.exists()) {
                file.delete()
            }
            alImages.removeAt(0)
            // When editing, the record is saved again right away so its picture list loses the
            // removed image. With message "Delete" the screen stays open.
            if (intent.hasExtra("Edit")){
                val aDd = tvDefectCode!!.text.toString().split(" - ").toTypedArray()
                val date = Date()
                val intSec = date.hours * 3600 + date.minutes * 60 + date.seconds
                sDefectFile = tvDefectCode!!.contentDescription.toString() + "_" + aDd[0] + "_" + (if (tvDefectCode!!.contentDescription.toString().length == 1) "0" else "") + tvDefectArea!!.contentDescription + "_" + intSec + ".jpg"
                saveDefect(tvDefectType!!.contentDescription.toString(), tvDefectCode!!.contentDescription.toString(), tvDefectArea!!.contentDescription.toString(), etComments!!.getText().toString(), tvDefectType!!.text.toString(), tvDefectCode!!.text.toString(), message.toString(), tvDefectArea!!.text.toString())
            }

            // With no pictures left the add-photo panel comes back and the image controls are
            // hidden. Otherwise the next picture is shown.
            if (alImages.size == 0) {
                ivDefect!!.visibility = View.GONE
                findViewById<View>(R.id.llDefectAdd).visibility = View.VISIBLE
                findViewById<View>(R.id.llDelete).visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE
                ivDefect!!.contentDescription = ""
            }

            if (alImages.size > 0) {
                val file = File(sAuditDir, alImages.get(0))
                val bitMap = BitmapFactory.decodeFile(file.absolutePath)
                ivDefect!!.setImageBitmap(bitMap)
                ivDefect!!.contentDescription = file.name
                findViewById<View>(R.id.llDelete).visibility = View.VISIBLE
            } else {
                Glide.with(this).clear(ivDefect!!)
                ivDefect!!.contentDescription = ""
                findViewById<View>(R.id.llDelete).visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE
            }
            Common.showToast(context, getString(R.string.imageRemoved))

            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * Selection results carry the chosen item's Key and Value extras. A cancelled pick changes
     * nothing, and a camera result goes to setDefectPicture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK &&
            (requestCode == SELECT_DEFECT_TYPE || requestCode == SELECT_DEFECT_CODE || requestCode == SELECT_DEFECT_AREA || requestCode == SELECT_DEFECT_NATURE)
        ) {
            val key = data!!.getStringExtra("Key")
            val value = data.getStringExtra("Value")
            if (requestCode == SELECT_DEFECT_TYPE) {
                setDefectTypeDependentData(key.toString(), value.toString())
            } else if (requestCode == SELECT_DEFECT_CODE) {
                setDefectCodeDependentData(key.toString(), value.toString())
            } else if (requestCode == SELECT_DEFECT_AREA) {
                setDefectAreaDependentData(key.toString(), value.toString())
            } else if (requestCode == SELECT_DEFECT_NATURE) {
                setDefectNatureDependentData(key.toString(), value.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == DEFECT_PICTURE) {
                setDefectPicture()
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    /**
     * The camera file is rotated upright and saved into the audit directory under sPicture. It is
     * then corrected again, resized in place, shown, and added to alImages. A failure at any step
     * is printed and the picture is not added.
     */
    private fun setDefectPicture() {
        try {
            val rotated = Common.rotateBitmapOrientation(photoFile!!.absolutePath)!!
            val file = File(Common.getAuditDir(this, auditCode, true), sPicture)
            // writing rotated bitmap
            if (Common.saveBitmap(rotated, file)) {
                if (sPicture != "") {
                    val result = File(sAuditDir)
                    val photo = File(result, sPicture)
                    if (photo.exists()) {
                        Common.rotateToCorrectAngle(photo)
                        ivDefect!!.visibility = View.VISIBLE
                        findViewById<View>(R.id.llDefectAdd).visibility = View.GONE
                        // bottomFile points at the same path as photo, so resizeImage overwrites
                        // the saved copy with a version limited to DEFECT_IMG_MAX_SIZE.
                        val bottomFile = File(sAuditDir, photo.name)
                        Common.resizeImage(photo, bottomFile, Common.DEFECT_IMG_MAX_SIZE)

                        val bitMap = BitmapFactory.decodeFile(bottomFile.absolutePath)
                        ivDefect!!.setImageBitmap(bitMap)
                        ivDefect!!.contentDescription = photo.name
                        alImages.add(sPicture)
                        if (alImages.size == 0) {
                            findViewById<View>(R.id.llDelete).visibility = View.GONE
                            findViewById<View>(R.id.llRotate).visibility = View.GONE
                            findViewById<View>(R.id.llRotateRight).visibility = View.GONE
                        } else {
                            findViewById<View>(R.id.llDelete).visibility = View.VISIBLE
                            findViewById<View>(R.id.llRotate).visibility = View.GONE
                            findViewById<View>(R.id.llRotateRight).visibility = View.GONE
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Discard the taken pictures when the defect was left incomplete
    override fun onBackPressed() {
        // Only type, code and area are checked here; a defect with those set keeps its pictures
        // even when nature is unset.
        val path: File = File(sAuditDir)
        if (findViewById<View>(R.id.tvDefectType).contentDescription.toString().equals("", true)
            || findViewById<View>(R.id.tvDefectCode).contentDescription.toString().equals("", true)
            || findViewById<View>(R.id.tvDefectArea).contentDescription.toString().equals("", true)
        ) {
            if (alImages.size > 0) {
                for (i in 0 until alImages.size) {
                    val file = File(path, alImages.get(i))
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        }
        super.onBackPressed()
    }


    /**
     * Choosing a type clears the chosen code and rebuilds alDefectCode. Entries of aaDefectCode
     * with key prefix "type-" are kept without that prefix. Type "5" turns "5-17" into "17" and
     * skips "15-3", which does not start with "5-".
     */
    private fun setDefectTypeDependentData(key: String, value: String) {
        alDefectCode.clear()
        tvDefectType!!.contentDescription = key
        tvDefectType!!.text = value
        tvDefectCode!!.contentDescription = ""
        tvDefectCode!!.text = getString(R.string.selectDefectCode)
        val alDCodes = ArrayList<KeyValue>()
        for (i in 0 until aaDefectCode.size) {
            if (aaDefectCode[i].key!!.startsWith("$key-")) {
                alDCodes.add(KeyValue(aaDefectCode[i].key!!.replace("$key-", ""), aaDefectCode[i].value))
            }
        }
        alDCodes.sort()
        alDefectCode.addAll(alDCodes)
    }
    private fun setDefectCodeDependentData(key: String, value: String) {
        tvDefectCode!!.contentDescription = key
        tvDefectCode!!.text = value
    }
    private fun setDefectAreaDependentData(key: String, value: String) {
        tvDefectArea!!.contentDescription = key
        tvDefectArea!!.text = value
    }
    private fun setDefectNatureDependentData(key: String, value: String) {
        tvDefectNature!!.contentDescription  = key
        tvDefectNature!!.text = value
    }

    /**
     * Opens the searchable picker with the options, the key chosen now and a title; the result
     * comes back with requestCode.
     */
    private fun gotoSelectionScreen(array: ArrayList<KeyValue>, key: String, title: String, requestCode: Int) {
        val intent = Intent(applicationContext, SearchableListActivity::class.java)
        intent.putParcelableArrayListExtra("List", array)
        intent.putExtra("Selected", key)
        intent.putExtra("name", title)
        startActivityForResult(intent, requestCode)
    }
    private fun checkPermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            false
        }
    }
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA), REQUEST_CODE)
    }

    /**
     * On grant the capture starts at once. On denial, if the permission is still missing, a dialog
     * whose OK asks again is shown; Cancel does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE -> {
                val cameraAccepted = grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (cameraAccepted) {
                    Common.showToast(context, getString(R.string.permGrant))
                    addWorkmanshipDefect()
                } else {
                    Common.showToast(context, getString(R.string.permDenied))
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        showMessageOKCancel(getString(R.string.permAllow)
                        ) { dialog, which ->
                            requestPermission()
                        }
                    }
                }
            }
        }
    }
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }
    fun addWorkmanshipDefect() {
        takeDefectImage()
    }

    /**
     * The photo is named from the audit code and seconds since midnight: auditCode "A12" at
     * 14:05:30 gives "A12_50730.jpg". Capture starts only when the audit directory exists.
     */
    fun takeDefectImage(){
        val path: File = File(sAuditDir)
        try {
            // Bypass file exposure policy
            StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (path.exists()) {
            val aDd = Date()
            val intSec = aDd.hours * 3600 + aDd.minutes * 60 + aDd.seconds
            sPicture = auditCode + "_" + intSec + ".jpg"
            onLaunchCamera()
        }
    }

    /**
     * The camera app writes the full-size image to photoFile through a content URI. The read and
     * write grant flags let it use that URI.
     */
    fun onLaunchCamera() {
        // create Intent to take a picture and return control to the calling application
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Create a photo file reference
        photoFile = getPhotoFileUri(sPicture)
        if (photoFile != null) {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws.
            val fileProvider: Uri = FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Start the image capture intent to take photo
            try {
                // With no app that can handle the capture intent, the exception is caught and a
                // no-camera toast is shown.
                startActivityForResult(intent, DEFECT_PICTURE)
            } catch (ex: Exception) {
                Common.showToast(context, getString(R.string.noCam))
            }
        }
    }
    /**
     * Returns a File, not a Uri, under the app's external Pictures directory in the Common.APP_DIR
     * folder. A failure to create the folder is only logged.
     */
    fun getPhotoFileUri(fileName: String): File {
        var mediaStorageDir = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR)
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("exception 1", "failed to create directory")
        }
        return File(mediaStorageDir.path + File.separator + fileName)
    }

}
