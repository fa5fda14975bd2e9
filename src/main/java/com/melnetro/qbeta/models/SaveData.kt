/*
 * Holds a flat set of mutable fields inside an androidx ViewModel, so the values outlive
 * configuration changes of the screen that owns it and can be read or written directly by any code
 * holding the instance. Nearly all fields are strings that start empty. The rest are a few Boolean
 * flags, an Int position starting at -1 and several mutable lists. The single method, clear(),
 * returns every field except sIndex to its starting value, so an instance reused for new input
 * should be cleared before its fields are filled again.
 */
package com.melnetro.qbeta.models

import androidx.lifecycle.ViewModel
import com.melnetro.qbeta.app.KeyValue
import java.util.ArrayList

class SaveData : ViewModel() {
    /**
     * Most text fields come in pairs with an Id twin, such as defectType and defectTypeId, and
     * clear() resets both halves of each pair.
     */
    var name: String = ""
    var defectId: String = ""
    var defectType: String = ""
    var defectCode: String = ""
    var defectArea: String = ""
    var defectTypeId: String = ""
    var defectCodeId: String = ""
    var defectAreaId: String = ""
    var defectNature: String = ""
    var defectNatureId: String = ""
    var defectIndex: String = ""
    var defectFile: String = ""
    var colorCode: String = ""
    var style: String = ""
    var styleId: String = ""
    var color: String = ""
    var colorId: String = ""
    var size: String = ""
    var sizeId: String = ""
    var repairable: String = ""
    var repairableId: String = ""
    var pointsId: String = ""
    var rollIndex: String = ""
    var poId: String = ""
    var auditId: String = ""
    var reportId: String = ""
    var reportName: String = ""
    var caption: String = ""
    var fileName: String = ""
    var picture: String = ""
    var offline: Boolean = false
    var isReport: Boolean = false
    /**
     * One list object serves the whole life of the instance, because clear() empties it in place
     * rather than replacing it. Any reference handed out earlier therefore also turns empty.
     */
    var alImages: ArrayList<String> = ArrayList()


    var sampleSize: String = ""
    var sampleNo: String = ""
    var lotNo: String = ""
    var type: String = ""
    var image: String = ""
    var unit: String = ""
    var unitId: String = ""
    var cartonLabel: String = ""
    var carton: String = ""
    var stage: String = ""
    var stageId: String = ""

    var sectionId: String = ""
    var auditCode: String = ""
    var index: String = ""
    /**
     * clear() never assigns this field, so its value carries over from one use of the instance to
     * the next.
     */
    var sIndex: String = ""
    /**
     * Starts at -1, and clear() sets it back to -1, so a new instance and a cleared one report the
     * same value.
     */
    var position: Int = -1
    var isEdit: Boolean = false
    var isLineItemEdit: Boolean = false

    var overall: String = ""
    var workmanship: String = ""
    var specs: String = ""
    var packlab: String = ""

    var isBrand: Boolean = false
    /**
     * Like alImages, these four lists are emptied in place by clear() instead of being replaced
     * with new lists.
     */
    var checkedDataSizes: ArrayList<String> = arrayListOf()
    var checkedDataMMS: ArrayList<String> = arrayListOf()
    var checkedDataColors: ArrayList<String> = arrayListOf()
    var checkedDataStyles: ArrayList<String> = arrayListOf()
    var inspectionLevel: String = ""
    var inspectionLevelId: String = ""
    var majorAql: String = ""
    var majorAqlId: String = ""
    var minorAql: String = ""
    var minorAqlId: String = ""
    var auditorId: String = ""
    var auditorName: String = ""

    /**
     * Unlike the lists, clear() assigns a fresh empty array here. A caller still holding the
     * previous array keeps its old contents.
     */
    var acceptedFileExtensions= arrayOf<String>()

    var status:String=""
    var setId:String=""
    var poStyleId:String=""
    var poStyle:String=""
    var set:String=""
    var startTime:String=""
    var endTime:String=""

    /**
     * Starts false and, like the other Boolean flags, is set back to false by clear().
     */
    var isPoSearchDataRetain:Boolean=false

    var dateTime:String=""

    //Lineitems model
    var etd:String=""
    var desc:String=""
    var etdFrom:String=""
    var etdTo:String=""
    var lineItemsId:String=""
    var pos:String=""
    /**
     * Holds KeyValue entries, and clear() empties this list in place.
     */
    var alList = ArrayList<KeyValue>()
    var selected:String=""

    var line:String=""
    var lineId:String=""
    var vendor:String=""
    var vendorId:String=""
    var brand:String=""
    var brandId:String=""
    var po:String=""
    var schedule:String=""



    /**
     * Resets fields one at a time rather than replacing the object, so existing references to this
     * ViewModel stay valid. A field added to the class keeps its old value across clear() unless a
     * reset line is added here as well.
     */
    fun clear() {
        isBrand = false
        schedule=""
        name=""
        selected=""
        alList.clear()
        lineItemsId=""
        etdTo = ""
        etdFrom = ""
        desc = ""
        etd = ""
        isLineItemEdit = false
        checkedDataMMS.clear()
        checkedDataSizes.clear()
        checkedDataColors.clear()
        checkedDataStyles.clear()
        pos = ""
        isPoSearchDataRetain = false
        startTime = ""
        endTime = ""
        auditorId=""
        auditorName=""
        line=""
        lineId=""
        minorAql = ""
        minorAqlId = ""
        majorAql = ""
        majorAqlId = ""
        inspectionLevel = ""
        inspectionLevelId = ""

        unit = ""
        unitId = ""
        stage = ""
        stageId = ""
        po=""
        poId=""
        vendor=""
        vendorId=""
        brand=""
        brandId=""
        dateTime=""

        reportName=""

        workmanship = ""
        specs = ""
        packlab = ""
        overall = ""
        offline = false
        acceptedFileExtensions= arrayOf<String>()

        type = ""
        image = ""
        cartonLabel = ""
        carton = ""
        fileName = ""
        caption = ""
        reportId = ""
        pointsId = ""
        rollIndex = ""
        setId=""
        set=""
        status=""
        poStyleId=""
        poStyle=""

        sectionId=""
        picture=""
        auditId=""
        colorCode=""
        defectIndex=""
        defectFile=""
        lotNo=""
        position=-1
        sampleNo=""
        sampleSize=""
        isEdit=false
        isReport=false
        index=""
        auditCode=""
        defectCodeId=""
        defectAreaId=""
        defectTypeId=""
        defectArea=""
        defectCode=""
        defectType=""
        defectNature=""
        defectNatureId=""
        repairable = ""
        repairableId = ""
        alImages.clear()

        style = ""
        styleId = ""

        color = ""
        colorId = ""

        size = ""
        sizeId = ""

        defectId = ""
    }
}
