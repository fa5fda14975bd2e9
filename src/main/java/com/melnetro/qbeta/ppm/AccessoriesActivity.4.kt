package com.melnetro.qbeta.ppm

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import java.io.File
import java.util.Calendar

class AccessoriesActivity : BaseActivity() {

    //VAR
    private var isReport = false
    private var auditData: Audits = Audits()
    private var auditDataReport: AuditData = AuditData()
    private var sAuditCode: String = ""

    private var isAddColorClick: Boolean = false
    private var btnYes: Button? = null
    private var btnNo: Button? = null
    private var btnYesWash: Button? = null
    private var btnNoNonWash: Button? = null

    private var btnYesThreadType: Button? = null
    private var btnNoThreadType: Button? = null
    private var btnYesThreadColor: Button? = null
    private var btnNoThreadColor: Button? = null

    private var btnYesEmbCard: Button? = null
    private var btnNoEmbCard: Button? = null

    private var btnYesTrim: Button? = null
    private var btnNoTrim: Button? = null

    private var btnYesFabric: Button? = null
    private var btnNoFabric: Button? = null

    //STATUS
    private var alStatus: ArrayList<KeyValue> = ArrayList()
    private var rvAdapterMain: RVRadioButton? = null
    private var rvAdapterLeather: RVRadioButton? = null
    private var rvAdapterCNC: RVRadioButton? = null
    private var rvAdapterP: RVRadioButton? = null
    private var rvAdapterI: RVRadioButton? = null
    private var rvAdapterE: RVRadioButton? = null
    private var rvAdapterH: RVRadioButton? = null

    private var alTrialEmb: ArrayList<KeyValue> = ArrayList()
    private var rvAdapterTrialEmb: RVRadioButton? = null
    private var rvAdapterUPC: RVRadioButton? = null

    private var rvStatusMain: RecyclerView? = null
    private var rvLeather: RecyclerView? = null
    private var rvCNC: RecyclerView? = null
    private var rvP: RecyclerView? = null
    private var rvI: RecyclerView? = null
    private var rvE: RecyclerView? = null
    private var rvH: RecyclerView? = null
    private var rvTrialEmb: RecyclerView? = null
    private var rvUPC: RecyclerView? = null


    private var cvStatusMain: CardView? = null
    private var cvLeather: CardView? = null
    private var cvCNC: CardView? = null
    private var cvP: CardView? = null
    private var cvI: CardView? = null
    private var cvE: CardView? = null
    private var cvH: CardView? = null
    private var cvTrialEmb: CardView? = null
    private var cvUPC: CardView? = null

    private var etGmt: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_accessories_new)
    }

    override fun eventCall() {
        if (!isReport) {
            // Start with one empty color row when no details were saved yet
            val fileDir: String = Common.getAuditDir(applicationContext, sAuditCode, true)
            val afile = File(fileDir, "accessories-details.txt")
            // A row is added only when no details file exists yet in the audit directory. This
            // keeps a saved audit from starting with an extra blank row.
            if (!afile.exists()) addColor()

        }

        // The style name comes from a different model depending on the mode. A live audit reads
        // styleName from Audits, while a report reads name from the audit details of AuditData.
        // The !! makes a missing style throw here.
        if (!isReport) {
            etGmt!!.setText(auditData.style!!.styleName)
        } else {
            etGmt!!.setText(auditDataReport.auditDetails?.style!!.name)
        }

        // Each tap appends one more colour row. The flag records that at least one row came from
        // the user and not from the initial setup.
        findViewById<View>(R.id.llAddColor).setOnClickListener {
            isAddColorClick = true
            addColor()
        }

        Calendar.getInstance()
        // These placeholder labels are written before getData runs. When not in report mode,
        // getData overwrites them with the saved dates, so this order must hold.
        findViewById<TextView>(R.id.tvDocDate).text = "Select Document Date"
        findViewById<TextView>(R.id.tvSpecsDate).text = "Select Specs Date"
        findViewById<TextView>(R.id.tvReviewDate).text = "Select Review Date"
        findViewById<TextView>(R.id.tvPPDate).text = "Select PP Sample Approval Date"

        val cvDocDate: View = findViewById(R.id.cvDocDate)
        cvDocDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            // The dialog opens on today's date. The picker reports months from zero, so one is
            // added before formatting. For example, picking March gives 2 + 1 = 3. The result is
            // written back as year-month-day.
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvDocDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        val cvSpecsDate: View = findViewById(R.id.cvSpecsDate)
        cvSpecsDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvSpecsDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        val cvReviewDate: View = findViewById(R.id.cvReviewDate)
        cvReviewDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvReviewDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        val cvPPDate: View = findViewById(R.id.cvPPDate)
        cvPPDate.setOnClickListener {
            val mcurrentDate =
                Calendar.getInstance()
            val mYear = mcurrentDate[Calendar.YEAR]
            val mMonth = mcurrentDate[Calendar.MONTH]
            val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
            val mDatePicker = DatePickerDialog(
                this,
                R.style.DialogTheme,
                { datepicker, selectedyear, selectedmonth, selectedday ->

                    findViewById<TextView>(R.id.tvPPDate).text =
                        "$selectedyear-${(Common.convertString(selectedmonth + 1))}-${
                            Common.convertString(selectedday)
                        }"
                }, mYear, mMonth, mDay
            )
            mDatePicker.show()
        }

        btnYes = findViewById(R.id.btnYes)
        btnNo = findViewById(R.id.btnNo)
        // Each yes/no pair behaves like a two-way toggle. The chosen yes button turns accent, or
        // the chosen no button turns primary, and the other button in the pair turns gray. Only
        // the colour records the choice; no other state is kept here.
        btnYes!!.setOnClickListener {
            btnYes!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNo!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNo!!.setOnClickListener {
            btnNo!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYes!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }

        // This button and the ones after it are not looked up in this method. They must already be
        // assigned when this runs, or the !! throws.
        btnYesWash!!.setOnClickListener {
            btnYesWash!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoNonWash!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoNonWash!!.setOnClickListener {
            btnNoNonWash!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesWash!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesThreadType!!.setOnClickListener {
            btnYesThreadType!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoThreadType!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoThreadType!!.setOnClickListener {
            btnNoThreadType!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesThreadType!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesThreadColor!!.setOnClickListener {
            btnYesThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoThreadColor!!.setOnClickListener {
            btnNoThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesThreadColor!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesEmbCard!!.setOnClickListener {
            btnYesEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoEmbCard!!.setOnClickListener {
            btnNoEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesEmbCard!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnYesTrim!!.setOnClickListener {
            btnYesTrim!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoTrim!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoTrim!!.setOnClickListener {
            btnNoTrim!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesTrim!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }

        btnYesFabric!!.setOnClickListener {
            btnYesFabric!!.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btnNoFabric!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }
        btnNoFabric!!.setOnClickListener {
            btnNoFabric!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            btnYesFabric!!.setBackgroundColor(resources.getColor(R.color.colorGray))
        }

        //STATUS
        alStatus.add(KeyValue("1", "As per required"))
        alStatus.add(KeyValue("2", "Not as per required"))
        alStatus.add(KeyValue("3", "Missing"))
        alStatus.add(KeyValue("4", "N/A"))

        rvStatusMain!!.layoutManager = LinearLayoutManager(this)
        // Main, Leather, CNC, P, I, E, H and UPC all share this one list object. A change to an
        // item here is seen by every one of those lists.
        rvAdapterMain = RVRadioButton(this, alStatus, "Main")
        rvStatusMain!!.adapter = rvAdapterMain
        // Nested scrolling is turned off so the list sizes to its content inside the outer
        // scrolling page.
        rvStatusMain!!.isNestedScrollingEnabled = false
        // The cards act as an accordion. Tapping a closed card opens its list and closes the other
        // eight. Tapping an open card only closes that card.
        cvStatusMain!!.setOnClickListener {
            if (rvStatusMain!!.isVisible) {
                rvStatusMain!!.visibility = View.GONE
            } else {
                rvStatusMain!!.visibility = View.VISIBLE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }


        rvLeather!!.layoutManager = LinearLayoutManager(this)
        rvAdapterLeather = RVRadioButton(this, alStatus, "Leather")
        rvLeather!!.adapter = rvAdapterLeather
        rvLeather!!.isNestedScrollingEnabled = false
        cvLeather!!.setOnClickListener {
            if (rvLeather!!.isVisible) {
                rvLeather!!.visibility = View.GONE
            } else {
                rvLeather!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }

        rvCNC!!.layoutManager = LinearLayoutManager(this)
        rvAdapterCNC = RVRadioButton(this, alStatus, "CNC")
        rvCNC!!.adapter = rvAdapterCNC
        rvCNC!!.isNestedScrollingEnabled = false
        cvCNC!!.setOnClickListener {
            if (rvCNC!!.isVisible) {
                rvCNC!!.visibility = View.GONE
            } else {
                rvCNC!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }


        rvP!!.layoutManager = LinearLayoutManager(this)
        rvAdapterP = RVRadioButton(this, alStatus, "P")
        rvP!!.adapter = rvAdapterP
        rvP!!.isNestedScrollingEnabled = false
        cvP!!.setOnClickListener {
            if (rvP!!.isVisible) {
                rvP!!.visibility = View.GONE
            } else {
                rvP!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }

        rvI!!.layoutManager = LinearLayoutManager(this)
        rvAdapterI = RVRadioButton(this, alStatus, "I")
        rvI!!.adapter = rvAdapterI
        rvI!!.isNestedScrollingEnabled = false
        cvI!!.setOnClickListener {
            if (rvI!!.isVisible) {
                rvI!!.visibility = View.GONE
            } else {
                rvI!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }

        rvE!!.layoutManager = LinearLayoutManager(this)
        rvAdapterE = RVRadioButton(this, alStatus, "E")
        rvE!!.adapter = rvAdapterE
        rvE!!.isNestedScrollingEnabled = false
        cvE!!.setOnClickListener {
            if (rvE!!.isVisible) {
                rvE!!.visibility = View.GONE
            } else {
                rvE!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }


        rvH!!.layoutManager = LinearLayoutManager(this)
        rvAdapterH = RVRadioButton(this, alStatus, "H")
        rvH!!.adapter = rvAdapterH
        rvH!!.isNestedScrollingEnabled = false
        cvH!!.setOnClickListener {
            if (rvH!!.isVisible) {
                rvH!!.visibility = View.GONE
            } else {
                rvH!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }


        // TrialEmb uses its own three-option list. Its status is derived from the label text, not
        // from these keys.
        alTrialEmb.add(KeyValue("1", "Actual"))
        alTrialEmb.add(KeyValue("2", "Not Actual"))
        alTrialEmb.add(KeyValue("3", "N/A"))

        rvTrialEmb!!.layoutManager = LinearLayoutManager(this)
        rvAdapterTrialEmb = RVRadioButton(this, alTrialEmb, "TrialEmb")
        rvTrialEmb!!.adapter = rvAdapterTrialEmb
        rvTrialEmb!!.isNestedScrollingEnabled = false
        cvTrialEmb!!.setOnClickListener {
            if (rvTrialEmb!!.isVisible) {
                rvTrialEmb!!.visibility = View.GONE
            } else {
                rvTrialEmb!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvUPC!!.visibility = View.GONE
            }
        }



        rvUPC!!.layoutManager = LinearLayoutManager(this)
        rvAdapterUPC = RVRadioButton(this, alStatus, "UPC")
        rvUPC!!.adapter = rvAdapterUPC
        rvUPC!!.isNestedScrollingEnabled = false
        cvUPC!!.setOnClickListener {
            if (rvUPC!!.isVisible) {
                rvUPC!!.visibility = View.GONE
            } else {
                rvUPC!!.visibility = View.VISIBLE
                rvStatusMain!!.visibility = View.GONE
                rvLeather!!.visibility = View.GONE
                rvCNC!!.visibility = View.GONE
                rvP!!.visibility = View.GONE
                rvI!!.visibility = View.GONE
                rvE!!.visibility = View.GONE
                rvH!!.visibility = View.GONE
                rvTrialEmb!!.visibility = View.GONE
            }
        }

        findViewById<View>(R.id.btnSave).setOnClickListener{
            saveData()
        }

        // Saved values are loaded only for a live audit. In report mode the date labels keep the
        // placeholders set above.
        if (!isReport) getData()


    }
    

    /**
     * This adapter shows one radio-style option list per section. The type string picks which
     * sibling lists get hidden on a tap and how the status is read. Unknown type strings leave
     * status unchanged.
     */
    inner class RVRadioButton internal constructor(
        ctx: Context, private val alData: ArrayList<KeyValue>, private val type: String
    ) : RecyclerView.Adapter<RVRadioButton.ViewHolder>() {
        private var isTrialEmbClick = false
        /**
         * This holds the last status picked through this adapter. It outlives a single click
         * because each adapter instance keeps its own value.
         */
        private var status = ""

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.rv_radiobutton, parent, false
            )
            return ViewHolder(view)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val data = alData[position]
            holder.tvName.text = data.value

            // The checked state comes only from the KeyValue item. Seven adapters are built on the
            // same alStatus instance, so each of them reads the same isSelected flags.
            holder.rbAction.isChecked = data.isSelected

            holder.rlStatus.setOnClickListener {

                // TrialEmb rows do not use the row key. Each tap appends one or three trailing
                // spaces to the label, alternating per adapter, and the label is trimmed again
                // below. The visible text therefore stays the same while the view is touched.
                if (type == "TrialEmb") {
                    if (!isTrialEmbClick) {
                        holder.tvName.text = data.value + " "
                        isTrialEmbClick = true
                    } else {
                        holder.tvName.text = data.value + "   "
                        isTrialEmbClick = false
                    }

                    // The status for TrialEmb comes from the trimmed label, not the key. "Actual"
                    // maps to "A", and every other label, including "N/A", maps to "NA". Neither
                    // value matches a branch of the colour switch below, so a TrialEmb tap never
                    // recolours the cards.
                    status = holder.tvName.text.toString().trim()
                    if (status == "Actual") status = "A" else status = "NA"

                    // This branch hides the lists from CNC onwards, including its own. It leaves
                    // the visibility of rvStatusMain and rvLeather as they were.
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE
                } else if (type == "Main") {
                    rvLeather!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "Leather") {
                    rvStatusMain!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "CNC") {
                    rvStatusMain!!.visibility = View.GONE
                    rvLeather!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "P") {
                    rvStatusMain!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvLeather!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "I") {
                    rvStatusMain!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvLeather!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "E") {
                    rvStatusMain!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvLeather!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "H") {
                    rvStatusMain!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvLeather!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvUPC!!.visibility = View.GONE

                    status = data.key
                } else if (type == "UPC") {
                    rvStatusMain!!.visibility = View.GONE
                    rvCNC!!.visibility = View.GONE
                    rvP!!.visibility = View.GONE
                    rvI!!.visibility = View.GONE
                    rvE!!.visibility = View.GONE
                    rvH!!.visibility = View.GONE
                    rvTrialEmb!!.visibility = View.GONE
                    rvLeather!!.visibility = View.GONE

                    status = data.key
                }

                // One pick recolours all nine cards at once, not only the card that owns this
                // list. The key decides the colour: "1" is green, "2" primary, "3" accent and "4"
                // gray. Any other status leaves the card colours unchanged.
                when (status) {
                    "1" -> {
                        cvStatusMain!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvLeather!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvCNC!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvP!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvI!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvE!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvH!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvTrialEmb!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                        cvUPC!!.setCardBackgroundColor(resources.getColor(R.color.colorGreen))
                    }
                    "2" -> {
                        cvStatusMain!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvLeather!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvCNC!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvP!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvI!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvE!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvH!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvTrialEmb!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))
                        cvUPC!!.setCardBackgroundColor(resources.getColor(R.color.colorPrimary))

                    }
                    "3" -> {
                        cvStatusMain!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvLeather!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvCNC!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvP!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvI!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvE!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvH!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvTrialEmb!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                        cvUPC!!.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                    }
                    "4" -> {
                        cvStatusMain!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvLeather!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvCNC!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvP!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvI!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvE!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvH!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvTrialEmb!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                        cvUPC!!.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                    }
                }
            }

        }

        /**
         * The count follows the backing list. Adding to alStatus grows every adapter that shares
         * that list.
         */
        override fun getItemCount() = alData.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: AppCompatTextView = itemView.findViewById(R.id.tvName)
            val rbAction: RadioButton = itemView.findViewById(R.id.rbAction)
            val rlStatus: RelativeLayout = itemView.findViewById(R.id.rlStatus)
        }
    }

    /**
     * The row is inflated without a parent and then appended. Its layout params come from
     * llAddColor when it is added, which is the same view that handles the add click.
     */
    private fun addColor() {
        val view: View = LayoutInflater.from(applicationContext).inflate(
            R.layout.rv_accessories_colors,
            null,
            false
        )

        val llAddColor: LinearLayout = findViewById(R.id.llAddColor)
        llAddColor.addView(view)
    }

    /**
     * This copies the four saved dates from iSWmat into their labels. It throws if iSWmat is null,
     * and a null date shows as empty text.
     */
    private fun getData() {
        findViewById<TextView>(R.id.tvDocDate).text = auditData.iSWmat!!.documentDate
        findViewById<TextView>(R.id.tvSpecsDate).text = auditData.iSWmat!!.specsDate
        findViewById<TextView>(R.id.tvReviewDate).text = auditData.iSWmat!!.lastMegaBmDate
        findViewById<TextView>(R.id.tvPPDate).text = auditData.iSWmat!!.ppApprovalDate


    }


}
