/*
 * Records one packaging or labeling defect for a single sample carton of an audit. On first
 * creation onCreate copies the launch extras into the SaveData view model, and restoreData always
 * reads the working fields back from it, so they survive recreation. init binds the views, then
 * setAvailableData straightens and shows the picture and builds the defect code list that opens
 * SearchableListActivity, whose result fills sDefectCode and sDefectId. Saving writes a numbered
 * defect JSON file, marks the sample as failed in the results file and finishes with RESULT_OK;
 * leaving without a save deletes the picture.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import java.io.File

class    PackagingDefectActivity : BaseActivity() {



    var cvDefectCodes: CardView? = null
    var rvDefectCodes: RecyclerView? = null

    var iSampleSize = 0
    /**
     * Sample number of the carton being inspected, taken from the "Checked" extra (0 when absent);
     * it names the defect files and matches the index of the entries in the results file.
     */
    var iChecked = 0

    var tvAuditCode: TextView? = null
    var tvDefectCodes: TextView? = null
    var ivDefectCodes: ImageView? = null
    var ivPicture: ImageView? = null
    var elDefectCodes: ExpandableLayout? = null
    var llViewMore: LinearLayout? = null
    private var sAuditCode: String = ""
    /**
     * True only when sFileName equals "packaging.txt" ignoring case; otherwise the screen works as
     * a labeling inspection, which changes the title, the file prefix, the defect filter and the
     * toast.
     */
    var isPackaging = false
    var radioButton: RVRadioButton? = null
    var auditData: Audits = Audits()
    var sCartonNo = ""
    var sFileName = ""
    /**
     * File name of the defect picture inside the audit directory; it is deleted on any exit other
     * than a successful save or a configuration change.
     */
    var sPicture = ""
    /**
     * Holds the display name of the chosen defect, while sDefectId holds its key; saving is
     * refused while sDefectCode is empty.
     */
    var sDefectCode = ""
    var sDefectId = ""
    val check = booleanArrayOf(false)

    /**
     * Row of RVRadioButton that is shown as checked; -1 means no row is selected.
     */
    private var lastSelectedPosition = -1
    val checkDefectCodes = booleanArrayOf(false)
    var alDefectCodes = ArrayList<KeyValue>()
    var progressBox = ProgressBox()
    private val SELECT_DEFECT_CODE = 44444
    /**
     * Set only after a save returns "OK"; onDestroy uses it to choose between showing the success
     * toast and deleting the picture.
     */
    var bSaved = false

    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Uses BaseActivity's overload that takes the layout to inflate.
        super.onCreate(savedInstanceState,R.layout.activity_packaging_defect)
        Log.e("picc3"," : "+intent.getStringExtra("FileName"))
        // Extras are read only on first creation; after recreation the view model already holds
        // them. Each !! throws if its extra is missing, and SampleSize arrives as a string that
        // must parse as an integer.
        if (savedInstanceState == null) {
            saveData.clear()
            sAuditCode = intent.getStringExtra("AuditCode")!!
            auditData = Common.getAuditData(context, sAuditCode)
            sPicture = intent.getStringExtra("Picture")!!
            sCartonNo = intent.getStringExtra("CartonNo")!!
            iSampleSize = intent.getStringExtra("SampleSize")!!.toInt()
            sFileName = intent.getStringExtra("FileName")!!
            iChecked = intent.getIntExtra("Checked", 0)

            saveData.sampleNo = iChecked.toString()
            saveData.carton = sCartonNo
            saveData.picture = sPicture
            saveData.auditCode = sAuditCode
            saveData.sampleSize = iSampleSize.toString()
            saveData.fileName = sFileName
        }
        // Runs on both paths, so the fields always come from the view model and not from the
        // intent.
        restoreData()
        // Must run before init, because init and setAvailableData branch on isPackaging.
        if (sFileName.equals("packaging.txt", true)) {
            isPackaging = true
        }
        init()
        eventCall()

    }

    /**
     * The view model keeps the sample size and sample number as strings, so they are parsed back
     * here, and the audit data is reloaded from its audit code.
     */
    private fun restoreData() {
        sAuditCode = saveData.auditCode!!
        auditData = Common.getAuditData(context, sAuditCode)

        sPicture = saveData.picture!!
        iSampleSize = saveData.sampleSize!!.toInt()
        sFileName = saveData.fileName!!
        sCartonNo = saveData.carton!!
        iChecked = saveData.sampleNo!!.toInt()
    }

    private fun eventCall() {
        findViewById<View>(R.id.btnRotate).setOnClickListener {
            // An exception while showing the progress dialog is only printed, so the rotation
            // still runs.
            try{
                progressBox.show(context)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            rotateImage("L")

        }

        findViewById<View>(R.id.btnRotateRight).setOnClickListener {
            try{
                progressBox.show(context)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            rotateImage("R")

        }
        // Returning false leaves the event unconsumed, so the click listener still fires; the
        // pressed state is set on touch down.
        findViewById<View>(R.id.btnRotateRight).setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                findViewById<View>(R.id.btnRotateRight).isPressed = true
            }
            false
        })
        findViewById<View>(R.id.btnRotate).setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                findViewById<View>(R.id.btnRotate).isPressed = true
            }
            false
        })
        findViewById<View>(R.id.btnSave).setOnClickListener {
            if (sDefectCode == "") {
                Common.showToast(context, getString(R.string.pleaseSelectTheDefectCode))
            } else {
                // Disabled before the save starts so a second tap cannot start another save, which
                // would write another numbered defect file.
                findViewById<View>(R.id.btnSave).isEnabled = false;
                try {
                    progressBox.show(context)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
                saveDefect(sDefectCode,sDefectId)
            }
        }
    }

    private fun saveDefect(defectCode:String,defect:String) {
        // The second lambda does the file work and returns a status string, which the third lambda
        // receives.
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            val sPrefix = if (isPackaging) {
                "packaging-"
            } else {
                "labeling-"
            }
            val reportsDir = Common.getAuditDir(context,sAuditCode,true)
            // Find the next free defect file number for this sample
            var sDefectsFile = sPrefix+iChecked+"-"+"1.txt"
            var defectsFile = File(reportsDir,sDefectsFile)
            var i=1
            while (defectsFile.exists()){
                i++
                sDefectsFile = sPrefix+iChecked+"-"+i+".txt"
                defectsFile = File(reportsDir,sDefectsFile)
            }
            val defectData = DefectData()
            // Any missing part of the stored login data makes this throw.
            defectData.user = Common.getLoginData(context).data!!.loginData!!.user!!.id
            defectData.auditCode = sAuditCode
            defectData.sampleNo = iChecked.toString()
            defectData.defectCode = defectCode
            defectData.defect = defect
            defectData.picture = sPicture
            defectData.dateTime = Common.getDateTime()
            defectData.reportId = auditData.reportId.toString()
            val gson = Gson()
            val sDectData = gson.toJson(defectData)
            Common.writeAuditFile(context,sDectData,sAuditCode,sDefectsFile,
                true,
                true,
                false)
            // The results file named by sFileName is read as SalesActivity.SalesData so the sample
            // can be marked in its details list.
            val json = Common.readAuditFile(context,sAuditCode,sFileName)
            val packagingData = gson.fromJson(json, SalesActivity.SalesData::class.java)
            var bFound = false
            // Looks for an existing detail whose index equals the sample number, ignoring case.
            for (detail in packagingData.details!!){
                if (detail.index.equals(iChecked.toString(), true)){
                    bFound = true
                    break
                }
            }
            // Only a sample with no detail yet gets one, with result "F"; an existing detail is
            // left as it is.
            if (!bFound){
                val details = SalesActivity.Details()
                details.result = "F"
                details.index = iChecked.toString()
                details.cartonNo = sCartonNo
                packagingData.details!!.add(details)
            }
            val sPackagingJson = gson.toJson(packagingData)

            Common.writeAuditFile(context,sPackagingJson,sAuditCode,sFileName,
                true,
                true,
                false)
            val status = getString(R.string.packingDefectSavedSuccessfully)
            return@executeAsyncTask Common.status("OK",status)
        },{ aBoolean: String ->
            val status = Common.getStatus(aBoolean)
            try {
                progressBox.dialog!!.hide()
                progressBox.dialog!!.dismiss()
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            if (status.status.equals("OK",true)){
                bSaved = true
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            }
        })
    }
    /**
     * The picture is deleted and RESULT_CANCELED is set; onDestroy will also try the delete, since
     * bSaved is still false.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (!sPicture.equals("",true)) {
            val parent = Common.getAuditDir(applicationContext, sAuditCode, true)
            val file = File(parent, sPicture)
            file.delete()
        }
        setResult(RESULT_CANCELED, Intent())
    }

    /**
     * Runs for every teardown, so the success toast is shown here, worded for packaging or
     * labeling according to isPackaging.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (bSaved){
            if (isPackaging){
                Common.showToast(context,getString(R.string.packingDefectSavedSuccessfully))
            }
            else{
                Common.showToast(context,getString(R.string.LabelingDefectSavedSuccessfully))
            }
        }
        else if (!isChangingConfigurations) {
            // Any exit without a successful save, other than a configuration change, removes the
            // picture file.
            if (!sPicture.equals("", true)) {
                val parent = Common.getAuditDir(applicationContext, sAuditCode, true)
                val file = File(parent, sPicture)
                file.delete()
            }
        }
    }

    /**
     * "L" turns the picture file by -90 degrees and "R" by 90; any other value leaves it
     * unchanged.
     */
    private fun rotateImage(r: String) {
        Common.executeAsyncTask(lifecycleScope, {
        }, {
            //Rotate Picture file
            val reportsDir = Common.getAuditDir(context,sAuditCode,true)
            // The file name comes from the image view's content description, which
            // setAvailableData sets to the picture's name.
            val sPicture = ivPicture!!.contentDescription.toString()
            val file = File(reportsDir,sPicture)
            if (file.exists()) {
                try {
                    if (r.equals("L",true)){
                        Common.rotateImage(file,-90f)
                    }
                    if (r.equals("R",true)){
                        Common.rotateImage(file,90f)
                    }
                }
                catch (e: Exception){
                    e.printStackTrace()
                }
            }
            return@executeAsyncTask file.name
        },{file: String? ->
            try {
                val reportsDir = Common.getAuditDir(context, sAuditCode, true)
                val sPicture = ivPicture!!.contentDescription.toString()
                val imgFile = File(reportsDir, sPicture)
                val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                ivPicture!!.setImageBitmap(bitmap)
                progressBox.dialog!!.dismiss()
                progressBox.dialog!!.hide()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            return@executeAsyncTask
        })
    }

    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are handled; a null Key or Value becomes the string "null"
        // through toString.
        if (resultCode == RESULT_OK) {
            val Key = data!!.getStringExtra("Key")
            val Value = data.getStringExtra("Value")
            if (requestCode == SELECT_DEFECT_CODE){
                setDefectCodeDependentData(Key.toString(),Value.toString())
            }
            super.onActivityResult(requestCode, resultCode, data)}

    }

    /**
     * The key is kept in the content description so that reopening the list passes it as the
     * preselected item.
     */
    private fun setDefectCodeDependentData(Key:String,Value:String) {
        tvDefectCodes!!.text = Value
        sDefectCode = Value
        sDefectId = Key
        tvDefectCodes!!.contentDescription = Key
    }

    /**
     * Rotates the picture file by its EXIF orientation (90, 180 or 270 degrees), so the stored
     * image is upright; any other orientation leaves it unchanged. A missing picture shows a toast
     * and finishes the activity.
     */
    private fun setAvailableData() {
        val parent = Common.getAuditDir(applicationContext, sAuditCode, true)
        val file = File(parent, sPicture)
        if (file.exists()){
            try {
                val ei = ExifInterface(file.absolutePath)
                val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                when(orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        Common.rotateImage(file, 90f)
                    }

                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        Common.rotateImage(file, 180f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        Common.rotateImage(file, 270f)
                    }
                }
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ivPicture!!.setImageBitmap(bitmap)
            ivPicture!!.contentDescription = file.name
        }
        else{
            Common.showToast(context,getString(R.string.pleaseSelectDefectPicture))
            finish()
        }
        // Selects the defect codes for the audit's report. A defect type, and then each of its
        // defects, matches when its stages string is empty or one of its comma separated entries
        // equals the audit stage code ignoring case; for example "A,B" matches stage code "b". A
        // matching defect is then kept only if its type's packing flag (for packaging) or labeling
        // flag (for labeling) is "Y".
        val reports = Common.getLoginData(context).data?.loginData?.quonda?.reports
        var bMatched = false
        for (report in reports!!){
            if (report.id.toString().equals(auditData.reportId.toString(),true)){
                for (defect_type in report.defectTypes!!){
                    bMatched = false
                    val saStage = defect_type.stages.split(",".toRegex()).toTypedArray()
                    if (defect_type.stages.equals("",true)
                        || saStage.any { it.equals(auditData.auditStage!!.code,true) }){
                        bMatched = true
                    }
                    if (bMatched){
                        for (defect in defect_type.defects!!){
                            bMatched = false
                            val saStage = defect.stages.split(",".toRegex()).toTypedArray()
                            if (defect.stages.equals("",true) || saStage.any {
                                    it.equals(auditData.auditStage!!.code,true)
                                }){
                                bMatched = true
                            }
                            if (isPackaging){

                                if (bMatched){
                                    if (defect_type.packing.equals("Y",true)) {
                                        alDefectCodes.add(KeyValue(defect.id.toString(), defect.name))
                                    }
                                }
                            }
                            else{
                                if (bMatched){
                                    if (defect_type.labeling.equals("Y",true)) {
                                        alDefectCodes.add(KeyValue(defect.id.toString(), defect.name))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Duplicate entries from overlapping types are removed before sorting.
        alDefectCodes = Common.noRepeat(alDefectCodes)
        alDefectCodes!!.sort()
        cvDefectCodes!!.setOnClickListener {
            // With no matching codes only a toast is shown; otherwise the list opens with the
            // current key preselected.
            if (alDefectCodes!!.size==0){
                Common.showToast(context,getString(R.string.noDefCodeAvail))
            }
            else {
                val selected = tvDefectCodes!!.contentDescription.toString()
                val title = this@PackagingDefectActivity.getString(R.string.selectDefectCode)
                gotoSelectionScreen(
                    alDefectCodes!!,
                    selected,
                    title,
                    SELECT_DEFECT_CODE
                )
            }
        }
    }

    /**
     * The choice comes back through onActivityResult under the given request code, with its key
     * and value in the "Key" and "Value" extras.
     */
    private fun gotoSelectionScreen(alData: ArrayList<KeyValue>, selected: String, title: String, code: Int) {
        val intent = Intent(applicationContext, SearchableListActivity::class.java)
        intent.putParcelableArrayListExtra("List", alData)
        intent.putExtra("Selected", selected)
        intent.putExtra("name", title)
        startActivityForResult(intent, code)
    }

    /**
     * Views must be bound before setAvailableData, which uses ivPicture, tvDefectCodes and
     * cvDefectCodes.
     */
    private fun init(){
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        Common.setViewMore(context, llViewMore!!,auditData)
        tvAuditCode!!.text = getString(R.string.inspectionCode)+" "+sAuditCode
        if (!isPackaging){
            findViewById<TextView>(R.id.tvTitleName).text = getString(R.string.LabelingInspection)
        }
        findViewById<TextView>(R.id.tvCurrentCarton).text = iChecked.toString()
        findViewById<TextView>(R.id.tvSampleSize).text = iSampleSize.toString()
        cvDefectCodes = findViewById(R.id.cvDefectCodes)
        tvDefectCodes = findViewById(R.id.tvDefectCodes)
        elDefectCodes = findViewById(R.id.elDefectCodes)
        ivDefectCodes = findViewById(R.id.ivDefectCodes)
        ivPicture = findViewById(R.id.ivPicture)
        rvDefectCodes = findViewById(R.id.rvDefectCodes)
        setAvailableData()
    }
    /**
     * Radio list adapter whose selection is kept in the activity's lastSelectedPosition, so one
     * row at most is checked across all holders.
     */
    inner class RVRadioButton(private val context: Context, private val aData: ArrayList<KeyValue>, var check: String) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {

        inner class ViewHolder(view: View
                               ,var context: Context
                               ,var aData: ArrayList<KeyValue>
                               ,var check: String) : RecyclerView.ViewHolder(view),
            View.OnClickListener {
            var tvTitle: TextView
            var rbCheck: RadioButton

            override fun onClick(view: View) {
                // Redrawing every row clears the old check and sets the new one, then the list is
                // collapsed and the chosen entry becomes the defect code and id.
                lastSelectedPosition = adapterPosition
                notifyDataSetChanged()
                ivDefectCodes!!.animate().rotation(0f).start()
                elDefectCodes!!.collapse()
                checkDefectCodes[0] = false
                tvDefectCodes!!.text = aData[lastSelectedPosition].value
                sDefectCode = aData[lastSelectedPosition].value!!
                sDefectId = aData[lastSelectedPosition].key!!
            }

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
                rbCheck = view.findViewById(R.id.rbCheck)
                view.setOnClickListener(this)
                rbCheck.setOnClickListener(this)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_radiobutton_item, parent, false)
            return ViewHolder(view,context, aData,check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTitle.text = aData[position].value
            // Rows are checked only when the adapter was created with check equal to "Codes".
            if (check == "Codes") holder.rbCheck.isChecked = lastSelectedPosition == position
        }

        override fun getItemCount(): Int {
            return aData.size
        }

    }
    /**
     * Content of one defect file; the SerializedName values are the JSON keys Gson writes, and
     * every field is stored as a string.
     */
    class DefectData{
        @SerializedName("User")
        var user: String? = null
        @SerializedName("AuditCode")
        var auditCode: String? = null
        @SerializedName("SampleNo")
        var sampleNo: String? = null
        @SerializedName("DefectCode")
        var defectCode: String? = null
        @SerializedName("Defect")
        var defect: String? = null
        @SerializedName("Picture")
        var picture: String? = null
        @SerializedName("DateTime")
        var dateTime: String? = null
        @SerializedName("ReportId")
        var reportId: String? = null
    }
}
