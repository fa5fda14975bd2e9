package com.melnetro.qbeta

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import java.io.File
import java.util.ArrayList

class DefectSubmitionActivity : BaseActivity() {

    var etComments: EditText? = null
    var iDefectNature = 0
    var ibLeft: ImageButton? = null
    var ibRight: ImageButton? = null
    private var imagePosition: Int = 0
    var imagesAdapter: rvImagesAdapter? = null
    var ivDefect: ImageView? = null
    var rvTags: RecyclerView? = null
    private var sIndex = ""
    var defectId = ""
    var alImages = ArrayList<String>()
    private val PERMISSION_REQUEST_CODE = 0
    lateinit var sAuditDir: String

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // Only the first grant result is checked. On success the defect is added again
                // using the nature saved in iDefectNature.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Common.showToast(getContext(), getString(R.string.permGrant))
                    addWorkmanshipDefect(iDefectNature)
                } else {
                    Common.showToast(getContext(), getString(R.string.permDenied))
                    // When the camera is still not granted, the user is asked once more, and OK
                    // requests the permission again. Cancel just closes the dialog.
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

    inner class RvTags(var context: Context, private var data: ArrayList<Information>) : RecyclerView.Adapter<RvTags.ViewHolder>() {
        private var mInflater: LayoutInflater = LayoutInflater.from(context)
        inner class ViewHolder constructor(itemView: View, var data: ArrayList<Information>) : RecyclerView.ViewHolder(itemView){
            var tvTag: TextView
            var llTag: LinearLayout
            init {
                tvTag = itemView.findViewById(R.id.tvTag)
                llTag = itemView.findViewById(R.id.llTag)
                llTag.setOnClickListener {
                    // tagPos is shared with onBindViewHolder, which highlights the row at this
                    // position. notifyDataSetChanged at the end of this listener redraws that
                    // highlight.
                    tagPos = adapterPosition
                    saveData.position = tagPos
                    var sDefectType = ""
                    var sDefectTypeName = ""
                    for(adt in alDefectType){
                        // The defect type is looked up by key ignoring case. When nothing matches,
                        // the dependent data is left as it was.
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
                            // The button for copying the defect to the remaining samples is shown
                            // only when copyDefectToAll is "Y" in any case.
                            if(copyDefectToAll.equals("Y", true)) findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
                            checkSampleNo()
                            rvTags?.visibility = View.GONE
                            findViewById<View>(R.id.llDefectsList).visibility = View.VISIBLE
                            findViewById<Button>(R.id.btnSubmitDefect).text = getString(R.string.submitDefect)
                            // The submit button's contentDescription is cleared together with its
                            // text whenever a tag is picked.
                            findViewById<Button>(R.id.btnSubmitDefect).contentDescription = ""
                            findViewById<View>(R.id.tvTopDefects).visibility = View.GONE

                            progressBox.dialog.hide()
                            progressBox.dialog.dismiss()
                        }catch (ex: Exception){
                            ex.printStackTrace()
                        }
                    }, 250)

                    this@RvTags.notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.rv_tags_model, parent, false)
            return ViewHolder(view, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvTag.text = data[position].text

            // Exactly one row, the one at tagPos, gets the highlighted colours. Every other row is
            // reset, since recycled views keep their old styling.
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

        override fun doInBackground(vararg sParams: String?): String {
            // The file name is "defects" followed by sIndex, so an empty sIndex reads a file named
            // "defects.txt".
            return Common.readAuditFile(getContext(), sAuditCode, "defects$sIndex.txt")
        }

        override fun onPostExecute(sResponse: String) {
            // An empty response means there is nothing saved for this audit, and the form is left
            // unchanged.
            if(sResponse != ""){
                val auditDir = File(sAuditDir)
                val defectAuditInfo = Gson().fromJson(sResponse, DefectAuditInfo::class.java)
                try{
                    // Any null field forced with !! throws inside this try. The catch only prints
                    // the trace, so the form can end up partly filled.
                    for(defect in defectAuditInfo.defects!!){
                        if(defect.defectIndex.equals(sDefectIndex, true)){
                            sColorCode = defect.colorCode!!
                            if(defect.defectId != null) defectId = defect.defectId!!
                            // The defectId read from the saved record is replaced straight away by
                            // the value from getDefectId for this defect index.
                            defectId = getDefectId(sAuditDir, defect.defectIndex!!)!!

                            val sComments = defect.remarks
                            iDefectNature = Integer.parseInt(defect.defectNature!!)

                            // alImages is appended to and never cleared here. Running this task a
                            // second time would add the same pictures again after the first set.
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
                                    // This only shows the picture view when the first entry is a
                                    // non-empty name of a file that exists. In that case the "add"
                                    // area is hidden.
                                    if(!alImages[0].equals("", true) && fPic.exists()) {
                                        ivDefect?.visibility = View.VISIBLE
                                        findViewById<View>(R.id.llDefectAdd).visibility = View.GONE
                                    }
                                    imagePosition = 0
                                }
                            }
                            // The arrows appear only when there are more than two pictures. With
                            // exactly two, they stay hidden.
                            if(alImages.size > 2){
                                ibLeft?.visibility = View.VISIBLE
                                ibRight?.visibility = View.VISIBLE
                            }else{
                                ibLeft?.visibility = View.GONE
                                ibRight?.visibility = View.GONE
                            }

                            // The style, colour and size keys are compared case-sensitively with
                            // equals, while the defect nature further down is matched ignoring
                            // case.
                            for(kv in alStyles){
                                if(kv.key.equals(defect.style)){
                                    setStyleDependentData(kv.key!!, kv.value)
                                    break
                                }
                            }

                            // The editable text fields are filled only when the flag is "Y" in any
                            // case. Otherwise the value is set only through the list lookup above.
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

                            // Type, code and area are applied without a list lookup, so a missing
                            // value throws and stops the rest of the fill.
                            setDefectTypeDependentData(defect.defectType!!, defect.type!!)
                            setDefectCodeDependentData(defect.defectCode!!, defect.code!!)
                            setDefectAreaDependentData(defect.defectArea!!, defect.area!!)

                            // iDefectNature was parsed as an Int, so it is matched against each
                            // key's string form, for example 2 matches the key "2".
                            for(kv in alNature){
                                if(iDefectNature.toString().equals(kv.key.toString(), true)){
                                    setDefectNatureDependentData(kv.key.toString(), kv.value, false)
                                    break
                                }
                            }
                            etComments?.setText(sComments)
                            imagesAdapter?.notifyDataSetChanged()
                            // Only the first defect whose index matches is loaded.
                            break
                        }
                    }
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
    }
}
