package com.melnetro.qbeta

import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import java.io.File
import java.util.Objects

class DefectSubmitionActivity : BaseActivity() {
    private var tvDefectArea: TextView? = null
    private var tvDefectCode: TextView? = null
    private var tvDefectType: TextView? = null
    private var rvImages: RecyclerView? = null
    private var ivDefect: ImageView? = null
    private var ivDefectAdd: ImageView? = null
    private var ibLeft: ImageButton? = null
    private var ibRight: ImageButton? = null
    private var cvDefectType: CardView? = null

    private var codeId: String? = null
    private var cvDefectCode: CardView? = null
    private var cvDefectArea: CardView? = null
    private var alDefectArea = ArrayList<KeyValue>()
    private var alStyles = ArrayList<KeyValue>()
    private var alSizes = ArrayList<KeyValue>()
    private var alColors = ArrayList<KeyValue>()
    private var alRepairable = ArrayList<KeyValue>()
    private var isEdit = false


    private var sAuditDir: String? = null
    private var sDefectAreaAsPosition: String? = null
    private var sGalleryOption: String? = null
    private var alImages = ArrayList<String>()

    private var iDefectNature = 0

    private val progressBox = ProgressBox()

    // Wires up the click and touch listeners of the defect submission screen.
    private fun eventCall() {
        // Resolved once when the listeners are wired, so sAuditDir must already be set before
        // eventCall runs; a later change to it is not seen by the back handler.
        val fImageDirectory = File(sAuditDir)

        ibRight?.setOnClickListener {
            // Scrolls to the last image, so an adapter holding 0 items gives -1; the adapter must
            // be set before the right button is tapped.
            val nextPosition = Objects.requireNonNull(rvImages?.adapter)!!.itemCount - 1

            rvImages?.smoothScrollToPosition(nextPosition)
        }
        ibLeft?.setOnClickListener {
            rvImages?.smoothScrollToPosition(0)
        }
        getLlBack()?.setOnClickListener {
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
        findViewById<View>(R.id.btnRotate).setOnClickListener {
            // A failure to show the progress box is only logged, so the rotation still runs.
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
        // Marks the button pressed on touch-down and returns false, so the click listener still
        // gets the event and runs the rotation.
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
        findViewById<View>(R.id.btnDelete).setOnClickListener {
            if (alImages.size > 0) {
                // Delete is offered only while an image is showing and at least one image is
                // listed.
                if (ivDefect != null && ivDefect!!.visibility == View.VISIBLE) {
                    dialog("Delete")
                }
            }
        }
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
        cvDefectCode?.setOnClickListener {

            // Defect codes are filled only once a defect type is chosen, so an empty list means no
            // type is selected yet.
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

            // When sDefectAreaAsPosition is "Y" (any case) the same area list is titled as a
            // position; a null value takes the defect-area title.
            val title: String =
                if (sDefectAreaAsPosition.equals("Y", ignoreCase = true)) {
                    getString(R.string.selectPosition)
                } else {
                    getString(R.string.selectDefectArea)
                }

            gotoSelectionScreen(alDefectArea, sIds, title, SELECT_DEFECT_AREA)
        }


        ivDefectAdd?.setOnClickListener {
            // With the gallery option "Y" the user picks a source in a dialog; otherwise the
            // camera path needs the permission first and asks for it when missing.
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

        findViewById<View>(R.id.btnAddToRemaining).setOnClickListener { view ->
            val valuesByIndex = triggerValidation(view)
            // A null result means validation failed, so nothing is added.
            if (valuesByIndex == null) {
                return@setOnClickListener
            } else if (iDefectNature == NatureRemaining) {
                addRemainingDefect(valuesByIndex, null)
            } else if ((workmanship
                        || TextUtils.isEmpty(findKeyValueBySearchKey(SPLIT))
                        || mList.isEmpty()) && isApiResponseCorrect() && isApplicable()
            ) {
                // Before the API call the defect is added the normal way; after it, it is merged
                // into the main list instead.
                if (!isAfterApiCall) {
                    addRemainingDefect(valuesByIndex, null)
                } else {
                    addRemainingDefectDataToMainList(valuesByIndex, null)
                }
            } else {
                val context = context
                val title = getString(R.string.notice)
                val instance: DefectDialog = object : DefectDialog(
                    context,
                    title,
                    defectDetailList,
                    findKeyValueBySearchKey(SPLIT),
                    findKeyValueBySearchKey(QTY),
                    defectPercentage, enableAddDefectMulti, isFocusEnableDisableMax,
                    needToSet, remainingDefectListSize, false
                ) {
                    // The value returned by the dialog is not used; only the chosen alONs are
                    // passed on.
                    public override fun callback(value: String?, alONs: List<String>) {
                        addRemainingDefect(valuesByIndex, alONs)
                    }
                }
                instance.show()
            }
        }!!

        // Follows the same decision steps as the add-to-remaining button, but submits the defect
        // instead of adding it to the remaining list.
        findViewById<View>(R.id.btnSubmitDefect).setOnClickListener { view ->
            val valuesByIndex = triggerValidation(view)
            if (valuesByIndex == null) {
                return@setOnClickListener
            } else if (iDefectNature == NatureRemaining) {
                addDefect(valuesByIndex, null)
            } else if ((workmanship
                        || TextUtils.isEmpty(findKeyValueBySearchKey(SPLIT))
                        || mList.isEmpty()) && isApiResponseCorrect() && isApplicable()
            ) {
                if (!isAfterApiCall) {
                    addDefect(valuesByIndex, null)
                } else {
                    // After the API call the defect is stored in the main list along with its
                    // ticket data, not added directly.
                    setDefectDataWithTicketToMainList(valuesByIndex, null)
                }
            } else {
                val context = context
                val title1 = getString(R.string.notice)
                val instance1: DefectDialog = object : DefectDialog(
                    context, title1, defectDetailList,
                    findKeyValueBySearchKey(SPLIT),
                    findKeyValueBySearchKey(QTY),
                    defectPercentage,
                    enableAddDefectMulti,
                    isFocusEnableDisableMax,
                    needToSet,
                    remainingDefectListSize,
                    false
                ) {
                    public override fun callback(value: String?, alONs: List<String>) {
                        addDefect(valuesByIndex, alONs)
                    }
                }
                instance1.show()
            }
        }!!
    }

    // Applies the dependent data of the defect code whose key matches codeId.
    private fun selectAvailableDefectCode(activity: DefectSubmitionActivity) {
        // The first defect code whose key equals codeId, ignoring case, is applied, and the loop
        // stops there; a null codeId matches nothing.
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

    /**
     * Request codes for the selection screen; each value must stay unique so that a result can be
     * matched to its field.
     */
    private val SELECT_NATURE = 1
    private val SELECT_DEFECT_TYPE = 2
    private var alNature = ArrayList<KeyValue>()

    private val SELECT_DEFECT_CODE = 3
    private var alDefectType = ArrayList<KeyValue>()
    private var alDefectCode = ArrayList<KeyValue>()

    private val SELECT_DEFECT_AREA = 4
    private val SELECT_STYLE = 7

    private val SELECT_COLOR = 8
    private val SELECT_SIZE = 9
    private val SELECT_REPAIRABLE = 13

    /**
     * When true the add and submit buttons never show the split dialog, as long as the API
     * response is correct and the defect is applicable.
     */
    private var workmanship = false


}
