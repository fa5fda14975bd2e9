package com.melnetro.qbeta

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.Login

/*
 * The defect screen is filled by setAvailableData: it sets the defect heading,
 * the image strip, the visibility and labels of each optional field, and builds
 * the lists of defect types, areas, codes, styles, sizes and colours for the
 * current audit.
 */
class DefectSubmitionActivity : BaseActivity() {

    private var sAuditCode: String = ""
    private var sDefectIndex: String = ""
    private var sIndex: String = ""

    private var iDefectNature: Int = 0

    private var tvDefect: TextView? = null
    private var llDelete: LinearLayout? = null
    private var rvImages: RecyclerView? = null
    private var imagesAdapter: rvImagesAdapter? = null

    private var auditData: Audits = Audits()
    private var alDefectType = ArrayList<KeyValue>()
    private var alDefectArea = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alSizes = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    private var alRepairable = ArrayList<KeyValue>()
    private var aaDefectCode = ArrayList<KeyValue>()
    private var alColorsType = ArrayList<KeyValue>()
    private var alImages = ArrayList<String>()

    private var isEdit: Boolean = false


    private var sStyleShow: String? = null
    private var sStyleMandatory: String? = null
    private var sPictureMandatory: String? = null
    private var sColorShow: String? = null
    private var sColorMandatory: String? = null
    private var sSizeShow: String? = null
    private var sSizeMandatory: String? = null
    private var sRepairableShow: String? = null
    private var sRepairableMandatory: String? = null
    private var sDefectAreaAsPosition: String? = null
    private var sGalleryOption: String? = null

    private var selectedAreaName: String? = null
    private var selectedAreaId: String? = null
    private var typeId: String? = null
    private var sSizeEditable: String? = null
    private var sStyleEditable: String? = null

    private var copyDefectToAll: String? = null

    private fun setAvailableData(refresh: Boolean) {

        val loginData: Login = Common.getLoginData(context)

        // The heading follows the nature: 0 is minor, 1 is major and 2 is critical. Any other
        // value leaves the heading unchanged.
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

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvImages?.layoutManager = layoutManager
        imagesAdapter = rvImagesAdapter(this, alImages)
        rvImages?.adapter = imagesAdapter

        // The rotate and delete controls are shown only when there is at least one image to act
        // on.
        if (alImages!!.isEmpty()) {
            findViewById<View>(R.id.llRotate).visibility = View.GONE
            findViewById<View>(R.id.llRotateRight).visibility = View.GONE

            llDelete?.visibility = View.GONE
        } else {
            llDelete?.visibility = View.VISIBLE
            findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
            findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
        }

        // Each setting is read with toString() on a nullable chain, so a missing screen or field
        // becomes the text "null". That text never equals "Y" or "N", so a missing option stays
        // hidden and keeps its default label.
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

        // Every report is scanned, but only the one whose id matches the audit's report id
        // supplies types and codes. A second report with the same id would add to the same lists.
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

                    // Nature is a comma list of integers such as "0,1". Parsing stops at the first
                    // entry that is not a number. Values read before it are kept, and those after
                    // it are dropped, so "0,x,2" yields only [0].
                    val intDefectNature = ArrayList<Int>()
                    try {
                        for (sData in strDefectNature) {
                            intDefectNature.add(sData.toInt())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (intDefectNature.contains(iDefectNature) && isAvail) {

                        alDefectTypes.add(KeyValue(defectData.id.toString(), defectData.name))

                        alColorsType.add(KeyValue(defectData.id.toString(), defectData.color))

                        // Codes are gathered only under a type that passed both the stage filter
                        // and the nature filter. Each code must then pass the same two checks
                        // itself.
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



        for (report in reports!!) {

            if (report.id.toString().equals(auditData.reportId.toString(), ignoreCase = true)) {

                val defectAreas = report.defectAreas

                for (id in defectAreas!!) {

                    alAreas.add(KeyValue(id.id.toString(), id.name))

                    // An area is preselected only for a new defect, when no defect index is set.
                    // If several areas are marked "Y", the last one in the list wins.
                    if (id.selected.equals("Y", ignoreCase = true) && sDefectIndex == "") {

                        selectedAreaId = id.id.toString()
                        selectedAreaName = id.name.toString()
                    }
                }
            }
        }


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


        // Labels switch to their optional wording only on an explicit "N". Any other value keeps
        // the default label.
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

        // The repairability choices are rebuilt each time, so they hold only Yes and No and never
        // repeat across refreshes.
        alRepairable.clear()
        findViewById<View>(R.id.llComments).visibility = View.GONE


        alRepairable.add(KeyValue("Y", "Yes"))
        alRepairable.add(KeyValue("N", "No"))

        // The lot is matched by its index. If no lot matches, the default Lots has no ids, so the
        // !! on its split list throws. The catch then leaves the style, size and colour lists as
        // they were.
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

            // Several line items can share a style, so the same style is added once per line item.
            // This removes the repeats.
            alStyles = Common.noRepeat(alStyles) as ArrayList<KeyValue>

            // Sizes are sorted by id before being matched against the lot. The size list therefore
            // follows id order, not the order of the lot's size ids.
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

            // With exactly one size available, it is selected at once so its dependent data is
            // filled without user input.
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


        // These steps sit outside the try so they still run when the lot data could not be read.
        // Areas, codes and types then still get their duplicates removed.
        alColors = Common.noRepeat(alColors) as ArrayList<KeyValue>


        alAreas = Common.noRepeat(alAreas) as ArrayList<KeyValue>
        aaDefectCode = Common.noRepeat(aaDefectCode) as ArrayList<KeyValue>
        alColorsType = Common.noRepeat(alColorsType) as ArrayList<KeyValue>
        alDefectTypes = Common.noRepeat(alDefectTypes) as ArrayList<KeyValue>

        // Types and their colours are sorted the same way, which keeps them in the same order by
        // key.
        alColorsType.sort()
        alDefectTypes.sort()


        // The type and area lists are cleared and refilled rather than reassigned, so anything
        // holding these list objects sees the new contents.
        alDefectType.clear()
        alDefectType.addAll(alDefectTypes)
        alAreas.sort()
        alDefectArea.clear()
        alDefectArea.addAll(alAreas)


        if (selectedAreaId != "") {
            setDefectAreaDependentData(selectedAreaId, selectedAreaName)
        }
        // When no defect code suits this nature and stage, the screen is closed. The rest of this
        // method still runs after finish().
        if (aaDefectCode.size == 0) {
            Common.showToast(context, getString(R.string.noDefCodeAvail))
            finish()
        }



        // On refresh, the type chosen earlier is restored by its id before the style and size
        // ticks are reapplied.
        if (refresh) {
            for (data in alDefectType) {
                if(typeId.equals(data.key.toString(), true)) {
                    setDefectTypeDependentData(data.key.toString(), data.value)
                    break
                }
            }


            // Ticks are reapplied after a 500 ms delay on the main thread, so they are set after
            // the views from the steps above have been updated.
            Handler().postDelayed({

                for (data in alStyles) {
                    // The style box ends checked if any listed style appears in the screen's style
                    // ids. The styles missing from those ids are collected into saveUnCheckStyles.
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

                // Sizes follow the same rule as styles. Missing size ids are collected into
                // saveUnCheckSize.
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



        // The button is hidden first and shown only when copying to all is allowed. It is hidden
        // again at the end when editing, whatever that setting says.
        findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
        if (copyDefectToAll.equals("Y", ignoreCase = true)) {
            findViewById<View>(R.id.btnAddToRemaining).visibility = View.VISIBLE
        }


        // checkSampleNo runs before the edit check, so the edit state has the last word on the
        // button.
        checkSampleNo()

        if (isEdit) {
            findViewById<View>(R.id.btnAddToRemaining).visibility = View.GONE
        }

    }

    /**
     * Shows the defect images in a horizontal row. Each item is a Base64 string that is decoded
     * into a bitmap when its row is bound.
     */
    inner class rvImagesAdapter(
        val context: Context,
        private val data: ArrayList<String>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_multiple_images,
                    parent, false
                )
            )
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {

            val viewHolder = holder as ViewHolder
            try {

                // Each row is decoded again every time it is bound. If decoding fails, the error
                // is logged and the row stays without an image.
                viewHolder.ivImage.setImageBitmap(Common.decodeBase64(data.get(position)))

                viewHolder.clMainLayout.setOnClickListener {
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun getItemCount(): Int {
            return data.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivImage: ImageView = itemView.findViewById<ImageView>(R.id.ivImage)
            var ivDelete: ImageView = itemView.findViewById<ImageView>(R.id.ivDelete)
            var clMainLayout: ConstraintLayout =
                itemView.findViewById<ConstraintLayout>(R.id.clMainLayout)

        }

    }

}
