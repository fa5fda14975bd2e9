package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import java.io.File
import java.util.Locale
import java.util.Objects

class MeasurementMultipleSizesActivity : BaseActivity() {
    //Groups UI
    private var strPointsIds = ""
    private var tvAuditType: TextView? = null
    private var ivAuditType: ImageView? = null
    private var elAuditType: ExpandableLayout? = null
    private var ivColor: ImageView? = null
    private var elColor: ExpandableLayout? = null
    private var tvStyle: TextView? = null
    private var ivStyle: ImageView? = null
    private var elStyle: ExpandableLayout? = null
    //Adapters
    private var aaPoStyle: ArrayAdapter<KeyValue>? = null
    private var auditData = Audits()
    private var sAuditCode = ""
    private var tvMMS: TextView? = null
    private var progressBox = ProgressBox()
    private var btnClick = false

    //MeasurementType
    private var lastSelectedPositionAuditType = -1
    private val checkAuditType = booleanArrayOf(false)
    private val checkColor = booleanArrayOf(false)
    private val checkStyle = booleanArrayOf(false)
    private var rvRadioButtonAdapterType: RVRadioButton? = null

    //DataPoints
    private var checkedDataPoints: ArrayList<String?> = ArrayList()
    private var alPointsSelected: ArrayList<String> = ArrayList()

    fun dialog() {
        val dialog: Dialog =  Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        Objects.requireNonNull(dialog.getWindow())?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).setText(getString(R.string.deleteSpecsEntries))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            // Set before saving so later code can tell the save came from this confirmation.
            btnClick = true
            // A failure to show the progress box must not stop the save.
            try {
                progressBox.show(getContext())
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            saveSizeSpecs()
            dialog.dismiss()
        }
        dialog.show();
    }
    private fun addSizes(id: String, content: String) {
        val llSizes = findViewById<LinearLayout>(R.id.llSizes1)

        val view =
            (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.sizes_styles_samples_model,
                null
            ) as LinearLayout
        // One-element array so the click listener and the adapter share the same mutable expanded
        // flag for this row.
        val checkSampleSizes = booleanArrayOf(false)
        val llCustomTypes = view.findViewById<CardView>(R.id.cvPoStyle1)
        val tvAuditType = view.findViewById<TextView>(R.id.tvPoStyle1)
        val tvSize = view.findViewById<TextView>(R.id.tvSize1)
        val spnrPoStyle = view.findViewById<Spinner>(R.id.spnrPoStyle)
        tvSize.text = content
        // The size id is stored in contentDescription so it can be read back from the view later.
        tvSize.contentDescription = id
        val ivBulletin = view.findViewById<ImageView>(R.id.ivPoStyle1)
        val elAuditTypes = view.findViewById<ExpandableLayout>(R.id.elPoStyle1)
        val rvAuditTypes = view.findViewById<RecyclerView>(R.id.rvPoStyle1)
        var alPocustomizedType:  ArrayList<String> = arrayListOf()

        spnrPoStyle.adapter = aaPoStyle

        try {
            // The range runs through count itself, so getItem(count) throws when no value matches;
            // the catch absorbs it and the spinner stays enabled at its default.
            for (i in 0..aaPoStyle!!.count) {
                if (aaPoStyle!!.getItem(i)!!.value.equals(content, true)) {
                    spnrPoStyle.setSelection(i)
                    spnrPoStyle.isEnabled = false
                    break
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The list is still empty here, so the panel click below only ever shows the "select
        // first" toast.
        alPocustomizedType = Common.noRepeat(alPocustomizedType)
        rvAuditTypes?.layoutManager = LinearLayoutManager(this)
        val rvRadioButtonAdapterType =
            RVRadioButton(this, alPocustomizedType, "PoStyles", tvAuditType, checkSampleSizes, elAuditTypes, ivBulletin)
        rvAuditTypes?.adapter = rvRadioButtonAdapterType
        rvAuditTypes?.isNestedScrollingEnabled = false
        llCustomTypes?.setOnClickListener {
            try {
                // With a null styleSizes the comparison is false and the click goes on; only an
                // empty list stops it.
                if (auditData.styleSizes?.size == 0) {
                    val sNoPoStyle = getString(R.string.sNoPoStyle)
                    Common.showToast(getContext(), sNoPoStyle)
                    return@setOnClickListener
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
            if(alPocustomizedType.size == 0) {
                val sSelect = getString(R.string.select)
                val sCustomType = getString(R.string.poSize)
                Common.showToast(getContext(), sSelect+" "+sCustomType.replace(":","")+" "+getString(R.string.first))
            }
            else {
                // Opening this size panel collapses the audit type, color and style panels and
                // resets their flags, keeping one section expanded at a time.
                if (!checkSampleSizes[0]) {
                    ivBulletin?.animate()?.rotation(180f)?.start()
                    checkSampleSizes[0] = true
                    elAuditTypes?.expand()
                    elColor?.collapse(true)
                    elAuditType?.collapse(true)
                    elStyle?.collapse(true)
                    ivColor?.animate()?.rotation(0f)?.start()
                    checkColor[0] = false
                    ivAuditType?.animate()?.rotation(0f)?.start()
                    checkAuditType[0] = false
                    ivStyle?.animate()?.rotation(0f)?.start()
                    checkStyle[0] = false
                } else {
                    ivBulletin?.animate()?.rotation(0f)?.start()
                    checkSampleSizes[0] = false
                    elAuditTypes?.collapse()
                }
            }
        }
        // Read after the match loop so the key reflects the size preselected from content, or
        // position 0 when nothing matched.
        val keyValue: KeyValue? = aaPoStyle?.getItem(spnrPoStyle.selectedItemPosition)
        val selPoSizePath = Common.getAuditDir(
            getContext(), sAuditCode, true)

        // Files are matched case-insensitively on the lowercased name, so the set, style, size key
        // and id parts must already be lowercase to match; the count of matching files becomes the
        // sample size.
        val files: Array<String?>? =
            File(selPoSizePath!!).list { _, name -> name.lowercase(Locale.getDefault()).startsWith("measurements-"+tvMMS?.contentDescription.toString()+"-"+tvStyle?.contentDescription.toString()+"-"+ keyValue!!.key+"-"+id+"-") && name.lowercase(Locale.getDefault()).endsWith(".txt") }
        if (files!!.size > 0) {
            view.findViewById<EditText>(R.id.etSampleSize).setText("${files?.size}")
        }
        llSizes.addView(view)
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun resetTypes() {
        checkedDataPoints.clear()
        alPointsSelected.clear()
        strPointsIds = ""
        // Clears the shown type and its stored id together so no stale selection survives the
        // reset.
        tvAuditType?.contentDescription = ""
        tvAuditType?.setText(getString(R.string.selectMeasurementType))
        ivAuditType?.animate()?.rotation(0f)?.start()
        elAuditType?.collapse()
        checkAuditType[0] = false
        // -1 marks no selected row in the audit type list.
        lastSelectedPositionAuditType = -1
        rvRadioButtonAdapterType?.notifyDataSetChanged()
    }
    private fun getSelectPomIds() {
        var sbPomCustomTypeIds = StringBuilder()
        var sbPomSelectedTypes = StringBuilder()
        val alOptions: ArrayList<KeyValue> = ArrayList<KeyValue>()
        for (item in auditData.sizeSpecs!!) {
            // Only points of the set and style currently shown in tvMMS and tvStyle are
            // considered; their ids are kept in contentDescription.
            if (item.setId.toString()!!.equals(tvMMS?.contentDescription.toString(), true) && (item.styleId.toString()!!.equals(tvStyle?.contentDescription.toString(), true))) {
                for (item1 in item!!.points!!) {
                    if (item1!!.customSelected.equals("Y", ignoreCase = true)) {
                        alOptions.add(
                            KeyValue(
                                item1!!.pointId.toString(),
                                item1!!.pointName!!
                            )
                        )
                        // Checks keep the lists free of duplicates when several specs repeat the
                        // same point.
                        if (!checkedDataPoints.contains(item1!!.pointId.toString())) checkedDataPoints.add(
                            item1!!.pointId.toString()
                        )
                        if (!alPointsSelected.contains(item1!!.pointName.toString())) alPointsSelected.add(
                            item1!!.pointName.toString()
                        )
                    }
                }
            }
        }
        // Output follows the order of checkedDataPoints, so points kept from an earlier call come
        // first; alOptions only decides which of them are written.
        for (i in checkedDataPoints.indices) {
            for (item in alOptions) {
                if (checkedDataPoints[i].equals(item.key, ignoreCase = true)) {
                    sbPomSelectedTypes.append(item.value).append(", ")
                    sbPomCustomTypeIds.append(item.key).append(",")
                    break
                }
            }
        }
        var sPointsNames = ""
        var sPointIds = ""
        try {
            sPointIds = sbPomCustomTypeIds.toString()
            // Drops the trailing separator, e.g. "3,7," becomes "3,7" and "Waist, Hip, " becomes
            // "Waist, Hip". On empty builders substring(0, -1) throws, the catch leaves both
            // strings empty.
            sPointIds = sPointIds?.substring(0, sPointIds.length - 1)
            sPointsNames = sbPomSelectedTypes.toString()
            sPointsNames = sPointsNames?.substring(0, sPointsNames.length - 2)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        strPointsIds = sPointIds
        // No names means no points were selected, so the ids are cleared too.
        if (sPointsNames == "") strPointsIds = ""
    }

}
