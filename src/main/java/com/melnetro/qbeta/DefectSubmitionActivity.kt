package com.melnetro.qbeta

import android.graphics.Color
import android.graphics.Rect
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.app.TagLayout
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import java.io.File
import kotlin.Lazy

class DefectSubmitionActivity : BaseActivity() {
    /**
     * The delegate is created once with the activity, but the SaveData instance is only resolved
     * on first read of saveData, so it must not be read before the activity is attached.
     */
    private val saveDataDelegate: Lazy<SaveData> = viewModels()
    val saveData: SaveData by saveDataDelegate
    var sAuditCode = ""
    var sDefectIndex = ""
    var sPicture = ""
    var sDefectFile = ""
    var sColorCode: String = ""
    var iDefectNature = 0
    private var sIndex: String = ""
    private var sDelete: String = ""
    private var photoFile: File? = null
    private var imagePosition = 0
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
    var aaDefectCode = ArrayList<KeyValue>()
    var alColorsType = ArrayList<KeyValue>()
    var alImages = ArrayList<String>()
    var alRemovedImages = ArrayList<String>()
    /**
     * Request codes must stay distinct from one another so each returned result can be routed to
     * the right handler; changing one value would send results to a different branch.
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
    var tagPos = -1

    val progressBox = ProgressBox()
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
    var sAuditDir = ""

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

    var sDefectAreaAsPosition: String = ""


    var sGalleryOption: String = ""
    var lotNo: String = ""
    var selectedAreaName = ""

    var selectedAreaId = ""

    var typeId = ""
    var codeId = ""
    var sSizeEditable: String = ""
    var isEdit: Boolean = false
    var copyDefectToAll = ""

    var sampleNo = ""
    var sampleSize = ""

    /**
     * Builds the starting style for a tag chip: white text on the green rounded background, with
     * the same margin and padding on all four sides.
     */
    fun getDefaultTagItem(): TagLayout.ItemTag {
        // Dimensions come back as floats in pixels and are truncated toward zero by toInt, so a
        // 7.9px value becomes 7.
        val textSize = resources.getDimension(R.dimen.text_size_normal).toInt()
        val textMargin = resources.getDimension(R.dimen.text_margin).toInt()
        val textPadding = resources.getDimension(R.dimen.text_padding).toInt()

        // One value is used for left, top, right and bottom, so a text_margin of 8px gives an 8px
        // gap on every side.
        val itemMargin = Rect(textMargin, textMargin, textMargin, textMargin)
        val itemPadding = Rect(textPadding, textPadding, textPadding, textPadding)

        // The label and the trailing string start empty and the fourth argument is 0, so callers
        // fill in the text per tag.
        return TagLayout.ItemTag("", textSize, Color.WHITE, 0, R.drawable.chat_text_round_green, itemMargin, itemPadding, "")
    }
}
