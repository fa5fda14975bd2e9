package com.melnetro.qbeta

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.NameId

// Builds the style, colour, size, PO style and type selectors from the audit data and wires their adapters.
class MeasurementMultipleSizesActivity : BaseActivity() {
    private var rvStyle: RecyclerView?=null
    private var rvColor: RecyclerView?=null
    private var rvAuditType: RecyclerView?=null
    private var rvRadioButtonAdapterStyles: RVRadioButton?=null
    private var rvRadioButtonAdapterColor: RVRadioButton?=null
    private var rvRadioButtonAdapterSizes: RVRadioButton?=null
    private var rvRadioButtonAdapterType: RVRadioButton?=null
    private var ivStyle: ImageView?=null
    private var ivColor: ImageView?=null
    private var ivAuditType: ImageView?=null
    private var elStyle: ExpandableLayout?=null
    private var elColor: ExpandableLayout?=null
    private var elAuditType: ExpandableLayout?=null
    private var tvMMS: TextView?=null
    private var tvStyle: TextView?=null
    private var tvColor: TextView?=null
    private var tvSize: TextView?=null
    private var tvPoStyle: TextView?=null
    private var tvAuditType: TextView?=null
    private var aaPoStyle: ArrayAdapter<KeyValue>?=null

    private var auditData: Audits = Audits()
    private val checkAuditType: BooleanArray =booleanArrayOf(false)
    private val checkColor: BooleanArray =booleanArrayOf(false)
    private val checkStyle: BooleanArray =booleanArrayOf(false)

    private var lastSelectedPositionSize = -1
    private var lastSelectedPositionColors =-1
    private var lastSelectedPositionStyles = -1
    private var lastSelectedPositionPoStyles = -1
    private var alSizes: ArrayList<KeyValue> = ArrayList()
    private var alStyles: ArrayList<KeyValue> = ArrayList()
    private var alPoStyles: ArrayList<KeyValue> = ArrayList()
    private var alColors: ArrayList<KeyValue> = ArrayList()


    /**
     * Finds the measurement set whose id equals tvMMS's contentDescription; if none matches,
     * styleId and match stay empty and every line item's style is offered.
     */
    private fun setStylesAdapter() {
        var styleId=""
        var match=""
        // No break, so when several sets share the id the last one wins.
        for (i in auditData.measurementSets!!){
            if(i.id.toString().equals("${tvMMS?.contentDescription}",true)){
                styleId= i.styleId.toString()
                match=i.match.toString()
            }
        }

        alStyles.clear()
        tvStyle?.text=getString(R.string.selectStyle)
        tvStyle?.contentDescription=""
        lastSelectedPositionStyles=-1

        // Match "Y" (any case) limits styles to the set's own styleId; any other value lists every
        // line item style.
        if (match.equals("Y",true)){
            for (i in auditData.lineItems!!)
                if (styleId.equals(i.styleId.toString(),true)) {
                    alStyles.add(
                        KeyValue(
                            i.styleId.toString(),
                            i.styleNo!!
                        )
                    )
                }
        }
        else{
            for (i in auditData.lineItems!!)
                alStyles.add(KeyValue(i.styleId.toString(),i.styleNo!!))
        }

        // Line items repeat a style once per colour and size, so duplicates are dropped before the
        // list is shown.
        alStyles= Common.noRepeat(alStyles)

        if (rvStyle!=null) {
            rvStyle?.layoutManager = LinearLayoutManager(this)
        }
        rvRadioButtonAdapterStyles = RVRadioButton(this, alStyles, "Styles",tvStyle!!,checkStyle,elStyle!!,ivStyle!!)
        rvStyle?.adapter = rvRadioButtonAdapterStyles
        rvStyle?.setNestedScrollingEnabled(false)

        // Rebuilding styles cascades: single-style preselect, then colours, then sizes, then PO
        // styles, so each step sees the selection made before it.
        setSingleStyle()
    }

    /**
     * With exactly one style it is preselected, so colours and sizes can load without a user tap;
     * otherwise the style stays unset and colour and size lists come out empty.
     */
    private fun setSingleStyle() {
        if(alStyles.size==1){
            tvStyle?.text=alStyles[0].value
            tvStyle?.contentDescription=alStyles[0].key
            lastSelectedPositionStyles=0
            rvRadioButtonAdapterStyles?.notifyDataSetChanged()
        }
        setColorsData()
    }

    private fun setColorsData() {
        // Colour text, contentDescription and position are reset before refilling, so a colour
        // from a previous style never stays selected.
        alColors.clear()
        tvColor?.text=getString(R.string.selectColor)
        tvColor?.contentDescription=""
        lastSelectedPositionColors=-1

        for (i in auditData.lineItems!!)
            if ("${tvStyle?.contentDescription}".equals(i.styleId.toString(),true))
                alColors.add(KeyValue(i.colorId.toString(),i.colorName!!))

        alColors=Common.noRepeat(alColors)

        // Sizes are built before the colour adapter because they depend only on the chosen style,
        // not on colour.
        setSizesData()
        setColorsAdapter()
    }

    private fun setColorsAdapter() {
        if (rvColor!=null){
            rvColor?.layoutManager = LinearLayoutManager(this)
        }
        rvRadioButtonAdapterColor = RVRadioButton(this, alColors, "Colors",tvColor!!,checkColor,elColor!!,ivColor!!)
        rvColor?.adapter=rvRadioButtonAdapterColor
        rvColor?.setNestedScrollingEnabled(false)

        setSingleColor()

    }

    private fun setSingleColor() {
        if(alColors.size==1){
            tvColor?.text=alColors[0].value
            tvColor?.contentDescription=alColors[0].key
            lastSelectedPositionColors=0
            rvRadioButtonAdapterColor?.notifyDataSetChanged()
        }
    }

    private fun setPoStyleData() {
        alPoStyles.clear()
        tvPoStyle?.text=getString(R.string.sPoStyle)
        tvPoStyle?.contentDescription=""
        lastSelectedPositionPoStyles=-1
        var sNo=0
        // Throws if styleSizes is null. sNo counts positions in the sorted list before duplicates
        // are removed, so after noRepeat the saved position can point past a removed entry.
        for (i in auditData.styleSizes?.sortedWith(SetPoStyleDataComparator())!!){
            alPoStyles.add(KeyValue(i.id.toString(),i.name!!))
            // A PO style whose name equals the chosen size text (any case) is preselected; when
            // several match, the last one wins.
            if ("${tvSize?.text}".equals(i.name.toString(),true)){
                tvPoStyle?.text=i.name
                tvPoStyle?.contentDescription=i.id.toString()
                lastSelectedPositionPoStyles=sNo
            }
            sNo+=1
        }

        alPoStyles=Common.noRepeat(alPoStyles)

        setPoStylesAdapter()

        getSelectPomIds()

    }


    /**
     * With exactly one size it is preselected before PO styles are built, so the PO style matching
     * that size name is picked automatically.
     */
    private fun setSingleSize() {
        if(alSizes.size==1){
            tvSize?.text=alSizes[0].value
            tvSize?.contentDescription=alSizes[0].key
            lastSelectedPositionSize=0
            rvRadioButtonAdapterSizes?.notifyDataSetChanged()
        }
        setPoStyleData()
    }

    private fun setTypeAdapter() {
        var alTypes: ArrayList<KeyValue> = ArrayList()
        alTypes.add(KeyValue("FB",getString(R.string.fullBodyMeasurement)))
        alTypes.add(KeyValue("C",getString(R.string.criticalMeasurement)))

        val userType = Common.getLoginData(getContext()).data?.loginData?.user?.type
        // Only the shown label differs for user type "CH"; the key stays "CS" for both.
        if (userType.equals("CH",true))
            alTypes.add(KeyValue("CS",getString(R.string.customPOMIdSelectionD)))
        else
            alTypes.add(KeyValue("CS",getString(R.string.customPOMIdSelection)))

        if (rvAuditType!=null) {
            rvAuditType?.layoutManager = LinearLayoutManager(this)
        }

        rvRadioButtonAdapterType = RVRadioButton(this@MeasurementMultipleSizesActivity, alTypes, "Type",tvAuditType!!,checkAuditType,elAuditType!!,ivAuditType!!)
        rvAuditType?.adapter=rvRadioButtonAdapterType
        rvAuditType?.setNestedScrollingEnabled(false)


    }

    private fun setSizesData() {
        alSizes.clear()
        var arrayList = ArrayList<KeyValue>()
        tvSize?.text=getString(R.string.sPoSize)
        tvSize?.contentDescription=""
        lastSelectedPositionSize=-1

        // Sizes come from line items of the chosen style only; with no style chosen the
        // contentDescription is empty and nothing matches.
        for (i in auditData.lineItems!!) {
            if ("${tvStyle?.contentDescription}".equals(i.styleId.toString(), true)) {
                arrayList.add(KeyValue(i.sizeId.toString(),i.sizeName!!))
            }
        }

        arrayList=Common.noRepeat(arrayList)

        // Walking the sorted master size list and keeping only sizes the style uses puts alSizes
        // in master order, not line-item order; break stops after the first match for each size.
        for (j in auditData.sizes?.sortedWith(SetSizesDataComparator())!!){
            for (i in arrayList) {
                if (j.id.toString().equals(i.key, true)) {
                    alSizes.add(
                        KeyValue(
                            i.key.toString(),
                            i.value
                        )
                    )
                    break
                }
            }
        }

        //adapter for PO style
        aaPoStyle = SetSizesDataAdapter(this@MeasurementMultipleSizesActivity)
        aaPoStyle?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The first dropdown entry has an empty key and acts as the "select PO style" prompt.
        aaPoStyle?.add(KeyValue("",getString(R.string.sPoStyle)))

        var l: List<NameId>? =null
        if(auditData.styleSizes!=null)
            l = auditData.styleSizes?.sortedWith(SetSizesDataComparator2())

        // Throws when styleSizes is null, because l then stays null.
        for (sp in l!!){
            aaPoStyle?.add(KeyValue(sp.id.toString(),sp.name!!))
        }


        alSizes= Common.noRepeat(alSizes)
        val linearLayout: LinearLayout = findViewById<View>(R.id.llSizes1) as LinearLayout
        // Old size views are removed so a style change does not leave the previous style's sizes
        // on screen.
        linearLayout.removeAllViews()

        for (j in alSizes) {
            addSizes(j.key.toString(),j.value)
        }

    }


}
