/*
 * Shows one audit's workmanship defects in three expandable sections, minor, major and critical,
 * which match defect nature "0", "1" and "2". Each section holds cards with the defects' pictures.
 * On a fresh start the audit code and offline flag come from the intent and are stored in the
 * SaveData view model. restoreData then reloads the audit from that model, and also the report
 * data when the audit is online. init binds the views and hides sections that have no defects.
 * Offline, defects come from JSON files in the audit's "defects" folder; online, they come from
 * the report data's workmanshipDefects. Expanding a section runs getDefects, which merges repeated
 * defects per lot and size and gives the list to RvAuditDetail. Each card shows its first picture
 * large and the rest in an RvGrid, and tapping any picture opens DefectImageDetailActivity.
 */
package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData
import java.io.File

class KeyStatsImagesActivity : BaseActivity() {

    /**
     * Plus/minus icons on the three section headers, swapped by the click handlers in eventCall to
     * show whether the section is open.
     */
    var ivDefectsMinor: ImageView? = null
    var ivDefectsMajor: ImageView? = null
    var ivDefectsCritical: ImageView? = null

    /**
     * Header rows of the three sections: setDefectsVisibility shows or hides them, and a tap on
     * one toggles its section.
     */
    var llDefectsMinor: LinearLayout? = null
    var llDefectsMajor: LinearLayout? = null
    var llDefectsCritical: LinearLayout? = null

    /**
     * Section lists; getDefects gives the matching one a new RvAuditDetail each time its section
     * is expanded.
     */
    var rvDefectsMinor: RecyclerView? = null
    var rvDefectsMajor: RecyclerView? = null
    var rvDefectsCritical: RecyclerView? = null

    /**
     * Section bodies that the header taps expand and collapse with animation.
     */
    var elDefectsMinor: ExpandableLayout? = null
    var elDefectsMajor: ExpandableLayout? = null
    var elDefectsCritical: ExpandableLayout? = null

    /**
     * Audit loaded by code through Common.getAuditData; only its brand logo is read in this class.
     */
    var audits = Audits()
    /**
     * Report data, used only when isOffline is false: its workmanshipDefects give the defects and
     * its productQuantities lots give the lot positions.
     */
    var auditData = AuditData()

    /**
     * Audit code from the intent extra "AuditCode". It is copied into saveData so restoreData can
     * reload after recreation, names the folder for local files, and goes with every detail
     * intent.
     */
    var sAuditCode: String = ""
    /**
     * Brand logo path that init draws into ivBrand; restoreData sets it from the audit, and online
     * the report data's logo can replace it.
     */
    var sLogo: String = ""

    /**
     * Both lists receive the same collected defects: alDefects is later sorted and reversed to
     * find repeats, while alDefectsData keeps collection order and is what the grouping steps
     * read.
     */
    var alDefects = arrayListOf<Information>()
    var alDefectsData = arrayListOf<Information>()

    /**
     * One-element arrays hold each section's open state so the click lambdas can flip it; false
     * means collapsed, the state after every creation.
     */
    private val checkMinor = booleanArrayOf(false)
    private val checkMajor = booleanArrayOf(false)
    private val checkCritical = booleanArrayOf(false)

    /**
     * Filled by getLotNos: alDefectiveSamples1 holds distinct (size, lotNo) pairs for the chosen
     * nature; alLotPosition maps a key to a lotNo value and is searched by lotNo to get the number
     * shown after "#".
     */
    var alDefectiveSamples1 = arrayListOf<KeyValue>()
    var alLotPosition = arrayListOf<KeyValue>()

    /**
     * Activity-scoped view model that keeps the audit code and offline flag across recreation.
     */
    val saveData: SaveData by viewModels()
    /**
     * Taken from the intent extra "Type"; when true, defects are read from local files and the
     * report data is never loaded.
     */
    private var isOffline = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_key_stats_images)

        // The intent is only read on a fresh start; after recreation restoreData takes the values
        // from saveData instead. saveData is cleared first, so no earlier values remain. A missing
        // extra or logo makes a !! throw, which is printed, and the remaining steps still run.
        if (savedInstanceState == null) {

            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                audits = Common.getAuditData(context, sAuditCode)
                saveData.auditCode = sAuditCode
                sLogo = audits.brand!!.logo!!
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This is a separate try block, so a failure while reading the audit does not stop the
        // offline flag from being read and stored.
        if (savedInstanceState == null) {

            try {
                isOffline = intent.getBooleanExtra("Type", false)

                if (!isOffline) {
                    auditData = Common.getReportAuditData(context, sAuditCode)
                }

                saveData.offline = isOffline

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs on both paths, so on a fresh start the audit (and, online, the report data) is
        // loaded a second time from the values just stored in saveData.
        restoreData()

        // Online, the brand logo of the report data replaces the one read from the audit when the
        // report data has one.
        if (!isOffline) {
            sLogo = auditData.auditDetails?.brand?.logo ?: sLogo
        }

        // init needs sAuditCode, sLogo and the defect source to be set first, because it shows
        // them and decides section visibility; eventCall must come after init, or every ?.
        // listener call would find a null view.
        init()

        eventCall()
    }

    /**
     * Rebuilds the activity state from saveData. The audit load and logo share one try, so a
     * missing brand or logo leaves sLogo as it was while the offline flag and report data still
     * load. The report-data call here is not inside a try, so an exception from it leaves
     * onCreate.
     */
    private fun restoreData() {
        try {
            sAuditCode = saveData.auditCode
            audits = Common.getAuditData(context, sAuditCode)
            sLogo = audits.brand!!.logo!!
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isOffline = saveData.offline

        if (!isOffline) {
            auditData = Common.getReportAuditData(context, sAuditCode)
        }
    }

    /**
     * Each header works as a toggle. The first tap shows the minus icon, expands the body and
     * rebuilds its list through getDefects with that section's nature code. The next tap collapses
     * it again and keeps the adapter. Reopening a section reads its data again from the start.
     */
    private fun eventCall() {

        llDefectsMinor?.setOnClickListener {
            if (!checkMinor[0]) {
                ivDefectsMinor?.setImageResource(R.drawable.icon_minus)
                elDefectsMinor?.expand(true)
                checkMinor[0] = true
                getDefects("0")
            } else {
                ivDefectsMinor?.setImageResource(R.drawable.icon_add)
                elDefectsMinor?.collapse(true)
                checkMinor[0] = false
            }
        }

        llDefectsMajor?.setOnClickListener {
            if (!checkMajor[0]) {
                ivDefectsMajor?.setImageResource(R.drawable.icon_minus)
                elDefectsMajor?.expand(true)
                checkMajor[0] = true
                getDefects("1")
            } else {
                ivDefectsMajor?.setImageResource(R.drawable.icon_add)
                elDefectsMajor?.collapse(true)
                checkMajor[0] = false
            }
        }

        llDefectsCritical?.setOnClickListener {
            if (!checkCritical[0]) {
                ivDefectsCritical?.setImageResource(R.drawable.icon_minus)
                elDefectsCritical?.expand(true)
                checkCritical[0] = true
                getDefects("2")
            } else {
                ivDefectsCritical?.setImageResource(R.drawable.icon_add)
                elDefectsCritical?.collapse(true)
                checkCritical[0] = false
            }
        }
    }

    /**
     * Wrapper called by init once the header views are bound.
     */
    private fun setAvailableData() {
        setDefectsVisibility()
    }

    /**
     * Shows a header only when at least one defect of its nature exists. Offline, the nature is a
     * string compared ignoring case with "0", "1" and "2"; online, it is an Int matched in a when.
     * Any exception, such as a null file list or null workmanshipDefects, skips every visibility
     * line, so the headers keep the visibility set in the layout.
     */
    private fun setDefectsVisibility() {

        try {
            var minorDefectFound = false
            var majorDefectFound = false
            var criticalDefectFound = false

            if (isOffline) {
                // Reads every file in the audit's "defects" folder; a null result throws at the !!
                // and ends in the catch.
                val files1 = Common.listOfFiles(context, sAuditCode, "defects")!!

                if (files1.isNotEmpty()) {

                    for (i in files1) {
                        val json1 = Common.readAuditFile(context,sAuditCode,i)
                        // A file whose content is empty is skipped rather than parsed.
                        val fdRef = if (json1 == "") "" else json1

                        if (fdRef != "") {
                            // Each file is parsed as DefectAuditInfo; a file with null defects
                            // throws at the !! and stops the scan of the remaining files as well.
                            val mFiles1 = Gson().fromJson(fdRef, DefectSubmitionActivity.DefectAuditInfo::class.java)
                            mFiles1.defects!!.forEach { it1 ->

                                if (it1.defectNature.equals("0", true)) {
                                    minorDefectFound = true
                                }

                                if (it1.defectNature.equals("1", true)) {
                                    majorDefectFound = true
                                }

                                if (it1.defectNature.equals("2", true)) {
                                    criticalDefectFound = true
                                }
                            }
                        }
                    }
                }
            } else {

                // Online, the nature is an Int; values other than 0, 1 and 2 do not change any
                // flag.
                auditData.workmanshipDefects!!.forEach { it ->
                when (it.defectNature) {
                    0 -> minorDefectFound = true
                    1 -> majorDefectFound = true
                    2 -> criticalDefectFound = true
                }
            }
        }
            // Example: defects with natures 0 and 2 only → minor and critical headers VISIBLE,
            // major GONE.
            if (minorDefectFound) {
            llDefectsMinor?.visibility = View.VISIBLE
        } else {
            llDefectsMinor?.visibility = View.GONE
        }
        if (majorDefectFound) {
            llDefectsMajor?.visibility = View.VISIBLE
        } else {
            llDefectsMajor?.visibility = View.GONE
        }
        if (criticalDefectFound) {
            llDefectsCritical?.visibility = View.VISIBLE
        } else {
            llDefectsCritical?.visibility = View.GONE
        }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the two lookup lists for nature str before getDefects groups defects. Offline, both
     * come from the matching defect entries: (size, lotNo) and (sampleNo, lotNo). Online, the
     * samples come from workmanshipDefects whose nature string equals str, and the positions come
     * from every lot in productQuantities, whatever its defects. There is no try here; getDefects
     * catches anything thrown.
     */
    private fun getLotNos(str: String) {
        alDefectiveSamples1.clear()
        alLotPosition.clear()

        if (isOffline) {
            val files1 = Common.listOfFiles(context, sAuditCode, "defects")!!

            if (files1.isNotEmpty()) {

                for (i in files1) {
                    val json1 = Common.readAuditFile(context,sAuditCode,i)
                    val fdRef = if (json1 == "") "" else json1
                    if (fdRef != "") {
                        val mFiles1 = Gson().fromJson(fdRef, DefectSubmitionActivity.DefectAuditInfo::class.java)
                        mFiles1.defects!!.forEach {
                            if (it.defectNature.equals(str,true)) {
                                alDefectiveSamples1.add(KeyValue(it.size.toString(), it.lotNo.toString()))
                                alLotPosition.add(KeyValue(it.sampleNo.toString(), it.lotNo.toString()))
                            }
                        }
                    }
                }
            }
        } else {

            auditData.workmanshipDefects!!.forEach { it ->
                if (it.defectNature.toString().equals(str, true)) {
                    alDefectiveSamples1.add(KeyValue(it.sizeId.toString(), it.lotNo.toString()))
                }
            }

            // Each lot contributes its position as key, so a later lookup by lotNo gives the lot's
            // position.
            auditData.productQuantities?.lots!!
                .forEach {
                    alLotPosition.add(KeyValue(it.position.toString(), it.lotNo.toString()))
                }
        }

        // Removes duplicate (size, lot) pairs, comparing both parts ignoring case and keeping the
        // first occurrence in order. Example: (M,L1),(M,L1),(S,L1) → (M,L1),(S,L1). Each pair
        // later stands for one group of cards.
        val merged: ArrayList<KeyValue> = ArrayList()

        loop@ for (item in alDefectiveSamples1) {
            for (i in merged) {
                if (i.value.equals(item.value,true) && i.key.equals(item.key,true)) {
                    continue@loop
                }
            }
            merged.add(item)
        }

        alDefectiveSamples1 = merged

        alDefectiveSamples1.sortedBy { it.value }
        alLotPosition.sortedBy { it.key }
    }

    /**
     * Rebuilds the list of the section with nature str, in steps: it fills the lookup lists,
     * collects the matching defects with their pictures, finds defects repeated by code, area and
     * type, merges those per lot and size, adds the rest one by one, and sets the adapter. An
     * exception at any step is printed and leaves the section's previous adapter in place.
     */
    private fun getDefects(str: String) {
        try {
            getLotNos(str)
            alDefects.clear()
            alDefectsData.clear()

            if (isOffline) {
                val files = Common.listOfFiles(context, sAuditCode, "defects")!!

                if (files.isNotEmpty()) {

                    for (i in files) {
                        val json = Common.readAuditFile(context,sAuditCode,i)
                        val fdRef = if (json == "") "" else json
                        if (fdRef != "") {
                            val mFiles = Gson().fromJson(fdRef, DefectSubmitionActivity.DefectAuditInfo::class.java)
                            mFiles.defects!!.forEach {
                                // Entries with sample number "0" are left out here, and every
                                // later step checks the same condition again.
                                if (it.defectNature.equals(str,true) && !it.sampleNo.equals("0",true)) {
                                    var allPics = DefectSubmitionActivity.Defects()
                                    allPics.pics = arrayListOf()
                                    // Offline each picture takes the defect's sample number and
                                    // uses the defect's lotNo directly as its lot index.
                                    it.pics!!.forEach { it1 ->
                                        var singlePic = DefectSubmitionActivity.Pictures()
                                        singlePic.picture = it1.picture
                                        singlePic.sampleNo = it.sampleNo
                                        singlePic.lotIndex = it.lotNo
                                        allPics.pics!!.add(singlePic)
                                    }
                                    // A defect with no pictures gets one entry with the
                                    // default-logo URL; both adapters treat that URL as "no
                                    // image".
                                    if (it.pics!!.size == 0) {
                                        var singlePic = DefectSubmitionActivity.Pictures()
                                        singlePic.picture = "http://images.example/brands/png/default-logo.jpg"
                                        singlePic.sampleNo = it.sampleNo
                                        singlePic.lotIndex = it.lotNo
                                        allPics.pics!!.add(singlePic)
                                    }

                                    var defectData = Information()
                                    defectData.sampleNo = it.sampleNo
                                    defectData.defectName = it.code
                                    defectData.defectType = it.type
                                    defectData.defectArea = it.area
                                    defectData.lotNo = it.lotNo
                                    defectData.size = it.sizeName
                                    defectData.sizeId = it.size
                                    defectData.pictures = allPics.pics
                                    defectData.defectCode = it.defectCode
                                    defectData.defectAreaId = it.defectArea
                                    defectData.defectTypeId = it.defectType
                                    defectData.defectNature = it.defectNature

                                    alDefects.add(defectData)
                                    alDefectsData.add(defectData)
                                }
                            }
                        }
                    }
                }
            } else {
                auditData.workmanshipDefects!!.forEach { it ->
                    if (it.defectNature.toString().equals(str, true) && !it.sampleNo.toString().equals("0",true)) {
                        var allPics = DefectSubmitionActivity.Defects()
                        allPics.pics = arrayListOf()
                        // Online, the lot index is the lot's position from alLotPosition, or 0
                        // when the lot is not found. Example: lots L1 at 1 and L2 at 2 → pictures
                        // of an L2 defect carry "2". Any key that is not a number throws in toInt.
                        var lotCount = 0
                        for (i in alLotPosition.indices) {
                            if (alLotPosition[i].value.equals(it.lotNo, true)) {
                                lotCount = alLotPosition[i].key!!.toInt()
                                break
                            }
                        }
                        it.picture!!.forEach { it1 ->
                            var singlePic = DefectSubmitionActivity.Pictures()
                            singlePic.picture = it1
                            singlePic.sampleNo = it.sampleNo.toString()
                            singlePic.lotIndex = lotCount.toString()
                            allPics.pics!!.add(singlePic)
                        }
                        // The picture count is checked after the loop, so the default-logo entry
                        // is added only when the defect listed no pictures.
                        if (allPics.pics!!.isEmpty()) {
                            var singlePic = DefectSubmitionActivity.Pictures()
                            singlePic.picture = "http://images.example/brands/png/default-logo.jpg"
                            singlePic.sampleNo = it.sampleNo.toString()
                            singlePic.lotIndex = lotCount.toString()
                            allPics.pics!!.add(singlePic)
                        }

                        var defectData = Information()
                        defectData.sampleNo = it.sampleNo.toString()
                        // Online, the shown name joins code and name, for example "D12 - Stain".
                        defectData.defectName = it.defectCode + " - " + it.defectName
                        defectData.defectType = it.defectType
                        defectData.defectArea = it.defectArea
                        defectData.pictures = allPics.pics
                        defectData.defectCode = it.defectCode
                        defectData.lotNo = it.lotNo
                        defectData.size = it.size
                        defectData.sizeId = it.sizeId.toString()
                        defectData.defectAreaId = it.defectArea
                        defectData.defectTypeId = it.defectType
                        defectData.defectNature = it.defectNature.toString()
                        alDefects.add(defectData)
                        alDefectsData.add(defectData)
                    }
                }
            }

            // Sorting by code, area and type puts repeats of the same defect next to each other,
            // so the consecutive-entry check below sees them.
            alDefects.sortWith(compareBy(
                { it.defectCode },
                { it.defectAreaId },
                { it.defectTypeId }))

            var dCodes = arrayListOf<String>()
            var dAreas = arrayListOf<String>()
            var dTypes = arrayListOf<String>()

            // Descending order still keeps equal code/area/type entries next to each other, so the
            // neighbour comparison below gives the same result.
            alDefects.reverse()

            // Collect code, area and type of defects repeated in consecutive entries
            for (i in 1 until alDefects.size) {
                if (alDefects[i-1].defectCode.equals(alDefects[i].defectCode,ignoreCase = false) &&
                    alDefects[i-1].defectAreaId.equals(alDefects[i].defectAreaId,ignoreCase = false) &&
                    alDefects[i-1].defectTypeId.equals(alDefects[i].defectTypeId,ignoreCase = false)) {
                    // Each entry that equals the one before it adds its values once, so three
                    // equal entries add two of each; the sets below remove the duplicates. These
                    // comparisons are case-sensitive.
                    dCodes.add(alDefects[i].defectCode!!)
                    dAreas.add(alDefects[i].defectAreaId!!)
                    dTypes.add(alDefects[i].defectTypeId!!)
                }
            }

            // The three lists are deduplicated separately and lose their order. Later checks test
            // code, area and type each against its own list. Example: if (C1,A1,T1) and (C2,A2,T2)
            // are repeats, a single (C1,A2,T2) also passes the repeat test.
            val hashSet = HashSet<String>()
            hashSet.addAll(dCodes)
            dCodes.clear()
            dCodes.addAll(hashSet)

            val hashSet1 = HashSet<String>()
            hashSet1.addAll(dAreas)
            dAreas.clear()
            dAreas.addAll(hashSet1)

            val hashSet2 = HashSet<String>()
            hashSet2.addAll(dTypes)
            dTypes.clear()
            dTypes.addAll(hashSet2)

            // Final rows for the adapter: grouped entries first, then the single defects.
            var similarDefectsArrayList = arrayListOf<Information>()

            // Group the repeated defects per lot and size into one entry
            alDefectiveSamples1.forEach {
                // For each distinct (size, lot) pair and each repeated code, gathers the matching
                // defects of this nature into similar. Lot, size and code are compared ignoring
                // case, but the nature must equal str exactly.
                for (i in dCodes.indices) {

                    var similar = arrayListOf<Information>()

                    alDefectsData.forEach { it2 ->
                        if (it2.lotNo.equals(it.value,true) && it2.sizeId.equals(it.key,true) &&
                            it2.defectCode.equals(dCodes[i],true) &&
                            dAreas.contains(it2.defectAreaId) &&
                            dTypes.contains(it2.defectTypeId) &&
                            it2.defectNature == str && !it2.sampleNo.equals("0",true)) {

                            // The copy takes display fields, lot and size but no code or area/type
                            // ids; the group entry is built from similar[0] and needs only these
                            // fields.
                            var defectData = Information()
                            defectData.pictures = it2.pictures
                            defectData.sampleNo = it2.sampleNo
                            defectData.defectName = it2.defectName
                            defectData.defectType = it2.defectType
                            defectData.defectArea = it2.defectArea
                            defectData.defectNature = it2.defectNature
                            defectData.lotNo = it2.lotNo
                            defectData.sizeId = it2.sizeId
                            defectData.size = it2.size

                            similar.add(defectData)
                        }
                    }

                    // Pictures of all defects in the group go into one list, so one card shows
                    // them together.
                    var similarPictures = DefectSubmitionActivity.Defects()
                    similarPictures.pics = arrayListOf()

                    similar.forEach {
                        // Online, the lot index comes from alLotPosition (0 if the lot is
                        // missing); offline it is overwritten with the lotNo. Pictures whose path
                        // is null are dropped.
                        var lotCount = 0
                        it.pictures!!.forEach { it1 ->
                            var singlePic = DefectSubmitionActivity.Pictures()
                            singlePic.picture = it1.picture
                            singlePic.sampleNo = it.sampleNo
                            singlePic.lotNo = it.lotNo
                            for (j in alLotPosition.indices) {
                                if (alLotPosition[j].value.equals(it.lotNo, true)) {
                                    lotCount = alLotPosition[j].key!!.toInt()
                                    break
                                }
                            }
                            singlePic.lotIndex = lotCount.toString()
                            if (isOffline) {
                                singlePic.lotIndex = it.lotNo
                            }
                            if (it1.picture!=null) {
                                similarPictures.pics!!.add(singlePic)
                            }
                        }
                        // The check is on the combined list so far, so a default-logo entry is
                        // added only if no earlier defect in the group gave a picture; pictures
                        // from later defects are still added after it.
                        if (similarPictures.pics!!.size == 0) {
                            var singlePic = DefectSubmitionActivity.Pictures()
                            singlePic.picture = "http://images.example/brands/png/default-logo.jpg"
                            singlePic.sampleNo = it.sampleNo
                            singlePic.lotNo = it.lotNo
                            var lotCount = 0
                            for (j in alLotPosition.indices) {
                                if (alLotPosition[j].value.equals(it.lotNo, true)) {
                                    lotCount = alLotPosition[j].key!!.toInt()
                                    break
                                }
                            }
                            singlePic.lotIndex = lotCount.toString()
                            if (isOffline) {
                                singlePic.lotIndex = it.lotNo
                            }
                            similarPictures.pics!!.add(singlePic)
                        }
                    }

                    // An empty similar adds nothing, so pairs without a repeated code give no
                    // card. Otherwise there is at least one picture, and one card is added with
                    // similarDefects set to the number of merged defects. Example: three matching
                    // defects in lot L1, size M → one card with "3".
                    if (similarPictures.pics!!.size > 0) {
                        var similarDefectsData = Information()
                        similarDefectsData.sampleNo = similar[0].sampleNo
                        similarDefectsData.defectName = similar[0].defectName
                        similarDefectsData.defectType = similar[0].defectType
                        similarDefectsData.defectArea = similar[0].defectArea
                        similarDefectsData.similarDefects = similar.size.toString()
                        similarDefectsData.pictures = similarPictures.pics
                        similarDefectsData.defectNature = similar[0].defectNature
                        similarDefectsData.lotNo = similar[0].lotNo
                        similarDefectsData.sizeId = similar[0].sizeId
                        similarDefectsData.size = similar[0].size

                        similarDefectsArrayList.add(similarDefectsData)
                    }
                }
            }

            // Add the defects that are not repeated one by one
            alDefectiveSamples1.forEach {
                alDefectsData.forEach { it2 ->
                    if ((!dCodes.contains(it2.defectCode)) || (!dAreas.contains(it2.defectAreaId)) || (!dTypes.contains(it2.defectTypeId))) {
                        if (it2.defectNature.equals(str, true) && !it2.sampleNo.equals("0",true)) {

                            if (it2.lotNo.equals(it.value,true) && it.key.equals(it2.sizeId,true)) {

                                var defectData = Information()
                                defectData.sampleNo = it2.sampleNo
                                defectData.defectName = it2.defectName
                                defectData.defectType = it2.defectType
                                defectData.defectArea = it2.defectArea
                                defectData.pictures = it2.pictures
                                defectData.defectCode = it2.defectCode
                                defectData.defectAreaId = it2.defectAreaId
                                defectData.defectTypeId = it2.defectTypeId
                                defectData.similarDefects = it2.pictures!!.size.toString()
                                defectData.defectNature = it2.defectNature
                                defectData.lotNo = it2.lotNo
                                defectData.sizeId = it2.sizeId
                                defectData.size = it2.size
                                var lotCount = 0
                                for (j in alLotPosition.indices) {
                                    if (alLotPosition[j].value.equals(it2.lotNo, true)) {
                                        lotCount = alLotPosition[j].key!!.toInt()
                                        break
                                    }
                                }
                                defectData.lotIndex = lotCount.toString()
                                if (isOffline) {
                                    defectData.lotIndex = it2.lotNo
                                }

                                similarDefectsArrayList.add(defectData)
                            }
                        }
                    }
                }
            }

            // Only a nature of "0", "1" or "2" sets a list; each expand makes a new layout manager
            // and adapter. Nested scrolling is turned off so the list scrolls with the page that
            // contains it.
            if (str.equals("0",true)) {
                rvDefectsMinor?.layoutManager = LinearLayoutManager(this)
                rvDefectsMinor?.adapter = RvAuditDetail(context,similarDefectsArrayList,"")
                rvDefectsMinor?.isNestedScrollingEnabled = false
            } else if (str.equals("1",true)) {
                rvDefectsMajor?.layoutManager = LinearLayoutManager(this)
                rvDefectsMajor?.adapter = RvAuditDetail(context,similarDefectsArrayList,"")
                rvDefectsMajor?.isNestedScrollingEnabled = false
            } else if (str.equals("2",true)) {
                rvDefectsCritical?.layoutManager = LinearLayoutManager(this)
                rvDefectsCritical?.adapter = RvAuditDetail(context,similarDefectsArrayList,"")
                rvDefectsCritical?.isNestedScrollingEnabled = false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds the header, body, icon and list views used by the rest of the class, then sets section
     * visibility, which needs the header rows bound first.
     */
    private fun init() {
        findViewById<TextView>(R.id.tvAuditCode).text = sAuditCode

        // Draws the brand logo chosen in onCreate into the header image.
        Common.setPicture(context,sLogo,findViewById<ImageView>(R.id.ivBrand),false)

        llDefectsMinor = findViewById<LinearLayout>(R.id.llDefectsMinor)
        llDefectsMajor = findViewById<LinearLayout>(R.id.llDefectsMajor)
        llDefectsCritical = findViewById<LinearLayout>(R.id.llDefectsCritical)

        rvDefectsMinor = findViewById<RecyclerView>(R.id.rvDefectsMinor)
        rvDefectsMajor = findViewById<RecyclerView>(R.id.rvDefectsMajor)
        rvDefectsCritical = findViewById<RecyclerView>(R.id.rvDefectsCritical)

        ivDefectsMinor = findViewById<ImageView>(R.id.ivDefectsMinor)
        ivDefectsMajor = findViewById<ImageView>(R.id.ivDefectsMajor)
        ivDefectsCritical = findViewById<ImageView>(R.id.ivDefectsCritical)

        elDefectsMinor = findViewById<ExpandableLayout>(R.id.elDefectsMinor)
        elDefectsMajor = findViewById<ExpandableLayout>(R.id.elDefectsMajor)
        elDefectsCritical = findViewById<ExpandableLayout>(R.id.elDefectsCritical)

        setAvailableData()
    }

    /**
     * Adapter for one section: each entry of alData becomes a card with a main picture, texts and
     * a grid of the remaining pictures. Its holder's views are filled only in onBindViewHolder,
     * and picture taps start DefectImageDetailActivity through the activity.
     */
    inner class RvAuditDetail(var context: Context, private val alData: ArrayList<Information>, var check: String) : RecyclerView.Adapter<RvAuditDetail.ViewHolder>() {

        private var mInflater: LayoutInflater? = null

        init {
            mInflater = LayoutInflater.from(context)
        }

        //INFLATES(loads as an object) THE ROW
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater!!.inflate(R.layout.multiple_image_model, parent, false)
            return ViewHolder(view,context, alData, check)
        }

        //BIND DATA TO THE VIEW
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            holder.tvDefectArea.text = " " + alData[position].defectArea
            holder.tvDefectCode.text = " " + alData[position].defectName
            holder.tvDefectType.text = " " + alData[position].defectType

            // Nature codes map to the minor, major and critical labels; any other value leaves the
            // label text unchanged.
            when (alData[position].defectNature) {
                "0" -> {
                    holder.tvDefectNature.text = getString(R.string.minor)
                }
                "1" -> {
                    holder.tvDefectNature.text = getString(R.string.major)
                }
                "2" -> {
                    holder.tvDefectNature.text = getString(R.string.critical)
                }
            }

            var sampleNo = ""
            var allImages = alData[position].pictures

            val imgList = ArrayList<Information>()


            allImages?.sortedWith(compareBy { it.sampleNo })

            // A card with a single picture shows llSpace.
            if (allImages?.size == 1) {
                holder.llSpace.visibility = View.VISIBLE
            }

            // With no pictures, the card shows the "no image" text and takes sample, size and lot
            // index from the entry itself instead of from a picture.
            if (allImages?.size == 0) {
                holder.tvNoImage.visibility = View.VISIBLE
                holder.tvFlag.text = alData[position].sampleNo

                if (!alData[position].sizeId.equals("",true) && !alData[position].sizeId.equals("0",true)) {
                    holder.llSizeR.visibility = View.VISIBLE
                    holder.tvSizeR.text = " " + alData[position].size
                } else {
                    holder.llSizeR.visibility = View.GONE
                }

                holder.tvLotNo1.text = " # " + alData[position].lotIndex
                sampleNo = alData[position].sampleNo!!
            }

            var profilePath1 = ""

            val alLotPicturesIndexes = ArrayList<KeyValue>()

            val alSampleNos = arrayListOf<Int>()
            allImages!!.forEachIndexed { index, pictures ->
                if (index == 0) {
                    val imageUrl = pictures.picture
                    // The default-logo URL means there is no picture. A value starting with "http"
                    // loads through Glide with a spinner; any other value is a file name inside
                    // the audit's directory.
                    if (imageUrl.equals("http://images.example/brands/png/default-logo.jpg", true)) {
                        holder.tvNoImage.visibility = View.VISIBLE
                    } else if (imageUrl!!.startsWith("http")) {
                        holder.progressBar.visibility = View.VISIBLE
                        Glide.with(context)
                            .load(imageUrl)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    holder.progressBar.visibility = View.GONE
                                    // On failure the spinner hides and the exception text is
                                    // toasted; returning false lets Glide go on with its normal
                                    // failure handling on the target.
                                    Toast.makeText(holder.context, e.toString(), Toast.LENGTH_SHORT)
                                        .show()
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    holder.progressBar.visibility = View.GONE
                                    // Returning false lets Glide place the loaded image into
                                    // ivDefect itself.
                                    return false
                                }
                            })
                            .into(holder.ivDefect)
                    } else {
                        // Local pictures are looked up in the audit directory given by
                        // Common.getAuditDir; a missing file shows the "no image" text instead.
                        val auditPath = Common.getAuditDir(applicationContext,sAuditCode,false)

                        val auditDirPath = File(auditPath)

                        val imgFile = File(auditDirPath,imageUrl)

                        if (imgFile.exists()) {
                            Glide.with(context)
                                .load(imgFile)
                                .into(holder.ivDefect)
                        } else {
                            holder.tvNoImage.visibility = View.VISIBLE
                        }
                    }
                    holder.tvFlag.text = pictures.sampleNo

                    // The size row is shown only when sizeId is neither empty nor "0".
                    if (!alData[position].sizeId.equals("",true) && !alData[position].sizeId.equals("0",true)) {
                        holder.llSizeR.visibility = View.VISIBLE
                        holder.tvSizeR.text = " " + alData[position].size
                    } else {
                        holder.llSizeR.visibility = View.GONE
                    }

                    holder.tvLotNo1.text = " # " + pictures.lotIndex
                    profilePath1 = pictures.picture!!
                    sampleNo = pictures.sampleNo!!
                } else {
                    // Pictures after the first go to the thumbnail grid unless their path is empty
                    // or the default-logo URL.
                    if (!pictures.picture.equals("", true) && !pictures.picture.equals(
                            "http://images.example/brands/png/default-logo.jpg",
                            true
                        )
                    ) {
                        val images = Information()
                        images.pic = pictures.picture!!
                        images.sampleNo = pictures.sampleNo!!
                        images.lotIndex = pictures.lotIndex!!
                        images.defectName = alData[position].defectName
                        images.defectType = alData[position].defectType
                        images.defectArea = alData[position].defectArea

                        imgList.add(images)
                    }
                }
                // Every picture's sample number is parsed as an Int, so a non-numeric one throws
                // during binding.
                alSampleNos.add(pictures.sampleNo!!.toInt())
                alLotPicturesIndexes.add(KeyValue(pictures.sampleNo.toString(), pictures.lotNo.toString()))
            }

            // Keeps distinct (sample, lot) pairs, comparing both parts ignoring case; their count
            // is shown as the number of similar defects. Example: pictures (3,L1), (3,L1), (5,L1)
            // → 2.
            val merged: ArrayList<KeyValue> = ArrayList()

            loop@ for (item in alLotPicturesIndexes) {
                for (i in merged) {
                    if (i.key.equals(item.key,true) && i.value.equals(item.value,true)) {
                        continue@loop
                    }
                    if (i == item) {
                        continue@loop
                    }
                }
                merged.add(item)
            }

            val sb1 = StringBuilder()
            val alIndexes = arrayListOf<Int>()

            // Sample numbers are deduplicated and sorted before Common.formatRanges formats them;
            // that formatted text is what tvSampleNos finally shows.
            if (alSampleNos.size > 0) {
                val hashSet1 = HashSet<Int>()
                hashSet1.addAll(alSampleNos)
                alSampleNos.clear()
                alSampleNos.addAll(hashSet1)
                alSampleNos.sort()

                for (i in alSampleNos.indices) {
                    if (i == alSampleNos.size - 1) {
                        sb1.append("" + alSampleNos[i].toString())
                        alIndexes.add(alSampleNos[i])
                    } else {
                        sb1.append("" + alSampleNos[i].toString() + ", ")
                        alIndexes.add(alSampleNos[i])
                    }
                }

                holder.tvSampleNos.text = " $sb1"

                holder.tvSimilarDefects.text = " " + merged.size

                val resultText = Common.formatRanges(alIndexes)
                holder.tvSampleNos.text = " $resultText"
            } else {
                // With no pictures, the entry's own sample number and a count of 1 are shown.
                holder.tvSampleNos.text = " " + alData[position].sampleNo
                holder.tvSimilarDefects.text = " 1"
            }

            // The remaining pictures are laid out in three columns.
            holder.rvGrid.layoutManager = GridLayoutManager(context, 3)

            //SET ADAPTER
            holder.rvGrid.adapter = RvGrid(context, imgList)
            holder.rvGrid.isNestedScrollingEnabled = false

            // Tapping the main image opens the detail screen with the first picture's path and
            // sample number; both are empty when the card had no pictures.
            holder.ivDefect.setOnClickListener {
                val intent = Intent(context, DefectImageDetailActivity::class.java)
                intent.putExtra("Image", profilePath1)
                intent.putExtra("SampleNo", sampleNo)
                intent.putExtra("DefectType", alData[position].defectType)
                intent.putExtra("DefectCode", alData[position].defectName)
                intent.putExtra("DefectArea", alData[position].defectArea)
                intent.putExtra("AuditCode", sAuditCode)
                startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            return alData.size
        }

        //STORES VIEWS
        inner class ViewHolder(itemView: View, var context: Context, private val alData: ArrayList<Information>, var check: String) :
                RecyclerView.ViewHolder(itemView), View.OnClickListener {

            var ivDefect: ImageView = itemView.findViewById<ImageView>(R.id.ivDefect)
            var tvDefectType: TextView = itemView.findViewById<TextView>(R.id.tvDefectType)
            var tvLotNo1: TextView = itemView.findViewById<TextView>(R.id.tvLotNo1)

            var tvFlagLot: TextView = itemView.findViewById<TextView>(R.id.tvFlagLot)
            var tvNoImage: TextView = itemView.findViewById<TextView>(R.id.tvNoImage)
            var tvDefectCode: TextView = itemView.findViewById<TextView>(R.id.tvDefectCode)
            var tvDefectArea: TextView = itemView.findViewById<TextView>(R.id.tvDefectArea)

            var tvSimilarDefects: TextView = itemView.findViewById<TextView>(R.id.tvSimilarDefects)
            var tvSampleNos: TextView = itemView.findViewById<TextView>(R.id.tvSampleNos)
            var tvFlag: TextView = itemView.findViewById<TextView>(R.id.tvFlag)

            var tvDefectNature: TextView = itemView.findViewById<TextView>(R.id.tvDefectNature)

            var rvGrid: RecyclerView =  itemView.findViewById<RecyclerView>(R.id.rvGrid)
            var llSpace: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llSpace)

            var llSizeR: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llSizeR)
            var tvSizeR: TextView = itemView.findViewById<TextView>(R.id.tvSizeR)

            var progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
            }
        }
    }

    /**
     * Thumbnail adapter for the grid on each card; each item holds a picture path, sample number,
     * lot index and the card's defect texts.
     */
    inner class RvGrid(var context: Context, var data: ArrayList<Information>) : RecyclerView.Adapter<RvGrid.ViewHolder>() {

        private var mInflater: LayoutInflater? = null

        init {
            mInflater = LayoutInflater.from(context)
        }

        //INFLATES(loads as an object) THE ROW
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater!!.inflate(R.layout.small_image_model, parent, false)
            return ViewHolder(view,context, data)
        }

        //BIND DATA TO THE VIEW
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val strPic = data[position].pic

            if (strPic.equals("http://images.example/brands/png/default-logo.jpg", true)) {
                holder.llPicture.visibility = View.GONE
            } else if (strPic!!.startsWith("http")) {
                holder.progressBar.visibility = View.VISIBLE
                Glide.with(context)
                    .load(strPic)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            holder.progressBar.visibility = View.GONE
                            // On failure the spinner hides and the error is toasted; returning
                            // false keeps Glide's own failure handling.
                            Toast.makeText(holder.context, e.toString(), Toast.LENGTH_SHORT)
                                .show()
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            holder.progressBar.visibility = View.GONE
                            return false
                        }
                    })
                    .into(holder.ivDefect)
            } else {
                // Local thumbnails come from the audit directory; a missing file shows the "no
                // image" text.
                val auditPath = Common.getAuditDir(applicationContext,sAuditCode,false)

                val auditDirPath = File(auditPath)

                val imgFile = File(auditDirPath,strPic)

                if (imgFile.exists()) {
                    Glide.with(context)
                        .load(imgFile)
                        .into(holder.ivDefect)
                } else {
                    holder.tvNoImage.visibility = View.VISIBLE
                }
            }

            // The overlays show the picture's sample number and lot index.
            holder.tvFlag.text = data[position].sampleNo
            holder.tvFlagLot.text = data[position].lotIndex
        }

        override fun getItemCount(): Int {
            return data.size
        }

        //STORES VIEWS
        inner class ViewHolder(itemView: View, var context: Context, var data: ArrayList<Information>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var ivDefect: ImageView = itemView.findViewById<ImageView>(R.id.ivDefect)
            var tvFlag: TextView = itemView.findViewById<TextView>(R.id.tvFlag)
            var tvFlagLot: TextView = itemView.findViewById<TextView>(R.id.tvFlagLot)
            var tvNoImage: TextView = itemView.findViewById<TextView>(R.id.tvNoImage)
            var llPicture: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llPicture)
            var progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)

            init {
                itemView.setOnClickListener(this)
            }

            //ACTION TAKEN ON CLICK
            override fun onClick(view: View) {
                // adapterPosition gives the tapped thumbnail's current place in data; its picture
                // and texts go to the detail screen under the same extras as the main image.
                val position = adapterPosition


                val intent = Intent(context, DefectImageDetailActivity::class.java)
                intent.putExtra("Image", data[position].pic)
                intent.putExtra("SampleNo", data[position].sampleNo)
                intent.putExtra("DefectType", data[position].defectType)
                intent.putExtra("DefectCode", data[position].defectName)
                intent.putExtra("DefectArea", data[position].defectArea)
                intent.putExtra("AuditCode", sAuditCode)
                startActivity(intent)
            }
        }
    }

}
