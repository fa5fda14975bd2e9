/*
 * Lets a user attach, caption, list and remove photos for one audit, and keeps them as JSON in a
 * text file in the audit's folder. onCreate reads the audit and, from intent extras, a mode (pack,
 * specs, precut or griege) that sets the title, the icon and the file name. It also copies that
 * mode into the SaveData view model so restoreData can rebuild it after recreation. Camera or
 * picker photos are copied and resized into the audit folder, added to alImages, written by
 * update, and then sent one at a time to AdditionalImagesCaptionActivity. onResume reloads the
 * file through getImages to refresh the grid, while report mode shows read-only images taken from
 * the report data.
 */
package com.melnetro.qbeta

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.NpaGridLayoutManager
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.AuditData
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

import java.io.File
import java.lang.reflect.Type
import java.util.Date

/**
 * Keeps two lists: alImages holds the path, caption and index of each image in file order, and
 * sPictures holds the paths added so far, which setData checks before copying a picked file.
 */
class AdditionalImagesActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var rvImages: RecyclerView? = null
    var btnSubmit: Button? = null
    var etComments: EditText? = null
    var cvCamera: CardView? = null
    var cvGallery: CardView? = null
    /**
     * Replaced in onCreate and in restoreData; its reportId is sent to the caption screen when not
     * in report mode.
     */
    var auditData = Audits() // Audit data
    private var sAuditCode = ""
    /**
     * Request codes that onActivityResult uses to tell camera, picker and caption results apart.
     */
    private val CAMERA = 11112
    private val GALLERY = 22222
    private val CAPTION = 22233
    /**
     * When true, camera and gallery buttons are hidden, images come from auditDataReport instead
     * of the file, and no remove icon or caption editing is offered.
     */
    var isReport = false
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * File name for the next camera shot, chosen in takeImage. It is kept in the saved instance
     * state so onCreate can rebuild photoFile if the activity is recreated while the camera app is
     * open.
     */
    var sPicture = ""
    var alImages = ArrayList<Information>()
    /**
     * Holds only paths; setData skips a picked file whose absolute path is already in it.
     */
    private val sPictures = ArrayList<String>()
    /**
     * Copied paths from the latest picker selection that still wait for a caption. Each CAPTION
     * result removes the captioned path and opens the next one, so captions are asked in selection
     * order.
     */
    var alGalleryImages = ArrayList<String>()
    /**
     * Index of the image being captioned; new images get System.currentTimeMillis() as text, so
     * each index is unique within a session unless two are made in the same millisecond.
     */
    var sIndex = ""
    var progressBox = ProgressBox()
    /**
     * File inside the audit folder that update writes and getImages, dialog and loadSavedImages
     * read; it depends on status, index and rollIndex.
     */
    var additionalFileName = ""
    var auditDataReport = AuditData()
    /**
     * Passed to Common.getAuditDir and Common.writeAuditFile; set to false in report mode.
     */
    var bCreateFolder = true
    var sectionId = ""
    var dateTime = ""
    var llImages: LinearLayout? = null
    /**
     * Survives configuration changes, so onCreate fills it only on a fresh start, and restoreData
     * reads it back on every start.
     */
    val saveData: SaveData by viewModels()
    /**
     * One of "pack", "specs", "precut" or "griege", or empty; it chooses the file name, the type
     * written by update and the extras sent to the caption screen.
     */
    var status = ""
    var index = ""
    var rollIndex = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_additional_images)
        // sPicture is restored first so that a camera result arriving after recreation can still
        // find the photo in photoFile.
        if (savedInstanceState != null) {
            sPicture = savedInstanceState.getString("sPicture", "")
            if (sPicture.isNotEmpty()) photoFile = getPhotoFileUri(sPicture)
        }
        // Both branches load audit data; one asks Common and the other parses JSON stored in the
        // "Info" preferences under the audit code followed by "AuditData".
        if (!Common.isProtoware) {
            try {
                // Only a fresh start reads AuditCode from the intent; after recreation sAuditCode
                // is empty here until restoreData takes it from saveData. A missing extra throws
                // at the !!, the exception is printed and caught, and restoreData is skipped.
                if (savedInstanceState == null) {
                    saveData.clear()
                    sAuditCode = intent.getStringExtra("AuditCode")!!
                    auditData = Common.getAuditData(context, sAuditCode)
                    saveData.auditCode = sAuditCode
                }
                // restoreData also sets additionalFileName and the title from saveData.status. On
                // a fresh start the status block below runs later and sets its own file name when
                // one of the mode extras is present.
                restoreData()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            try {
                if (savedInstanceState == null) {
                    saveData.clear()
                    sAuditCode = intent.getStringExtra("AuditCode")!!
                    saveData.auditCode = sAuditCode
                }
                // With savedInstanceState present, sAuditCode is still empty at this point, so the
                // key is "AuditData" alone; restoreData then reloads with the code taken from
                // saveData.
                val pref = getSharedPreferences("Info", MODE_PRIVATE)
                val sAuditData = pref.getString(sAuditCode + "AuditData", "")
                auditData = Gson().fromJson(sAuditData, Audits::class.java)
                restoreData()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The Report, DateTime and SectionId extras are copied into saveData only on a fresh
        // start; after recreation restoreData supplies them.
        if (intent.hasExtra("Report") && savedInstanceState == null) {
            isReport = intent.getBooleanExtra("Report", false)
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
            bCreateFolder = false
            saveData.isReport = isReport
        }
        if (intent.hasExtra("DateTime") && savedInstanceState == null) {
            dateTime = intent.getStringExtra("DateTime")!!
            saveData.dateTime = dateTime
        }
        if (intent.hasExtra("SectionId") && savedInstanceState == null) {
            sectionId = intent.getStringExtra("SectionId")!!
            saveData.sectionId = sectionId
        }
        if (savedInstanceState == null) {
            // The extras are checked in this order and the first match wins, so an intent carrying
            // both Pack and Specs runs in pack mode.
            if (intent.hasExtra("Pack")) {
                saveData.status = "pack"
                status = "pack"
                findViewById<TextView>(R.id.tvActivity).text =
                    getString(R.string.PackingLabelingPicture)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_pack_labeling)
                additionalFileName = "pack-lab-images.txt"
            } else if (intent.hasExtra("Specs")) {
                saveData.status = "specs"
                status = "specs"
                findViewById<TextView>(R.id.tvActivity).text =
                    getString(R.string.attachSpecsSheetImage)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_specs_n)
                additionalFileName = "specs-images.txt"
            } else if (intent.hasExtra("Precut")) {
                saveData.status = "precut"
                status = "precut"
                // toString on a missing Index extra gives the text "null", so the file would be
                // "precut-images-null.txt".
                index = intent.getStringExtra("Index").toString()
                saveData.index = index
                findViewById<TextView>(R.id.tvActivity).text = getString(R.string.attachments)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_specs_n)
                additionalFileName = "precut-images-$index.txt"
            } else if (intent.hasExtra("Greige")) {
                saveData.status = "griege"
                status = "griege"
                // A missing RollIndex throws at the !!, which is caught, and rollIndex stays
                // empty; with Index "3" the file name becomes "griege-def-images--3.txt".
                try {
                    rollIndex = intent.getStringExtra("RollIndex")!!
                    saveData.rollIndex = rollIndex
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                index = intent.getStringExtra("Index").toString()
                saveData.index = index
                findViewById<TextView>(R.id.tvActivity).text = getString(R.string.attachments)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_cap)
                additionalFileName = "griege-def-images-$rollIndex-$index.txt"
            }
        }
        // After recreation the lists are filled from the file at once; onResume's getImages reads
        // the same file again and rebuilds the adapter.
        if (savedInstanceState != null && !isReport) {
            loadSavedImages()
        }
        init()
        eventCall()
    }

    /**
     * Read failures are printed and ignored, so the lists stay as they were.
     */
    private fun loadSavedImages() {
        try {
            val json = Common.readAuditFile(context, sAuditCode, additionalFileName)
            if (json != "") readImages(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Fills alImages and sPictures from the saved images file and returns its data. */
    private fun readImages(json: String): ImagesData {
        // The adapter reads each picture's path from "FileName" or, failing that, from "Picture",
        // so both spellings load.
        val gsonBuilder = GsonBuilder().registerTypeAdapter(
            Picture::class.java,
            PictureDeserializer()
        ).create()
        val gson = gsonBuilder.fromJson(json, ImagesData::class.java)
        // Both lists are cleared before refilling, so repeated calls from onResume do not
        // duplicate entries.
        sPictures.clear()
        alImages.clear()
        try {
            // If the file has no Pictures array, the !! throws, the exception is caught, and the
            // lists stay empty. A picture with no path is still added to alImages, but the !! on
            // the next line stops the loop there.
            for (pictures in gson.pictures!!) {
                val packingLabelingImages = Information()
                packingLabelingImages.path = pictures.picture
                packingLabelingImages.caption = pictures.caption
                packingLabelingImages.index = pictures.index
                alImages.add(packingLabelingImages)
                sPictures.add(pictures.picture!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return gson
    }

    /**
     * Only sPicture is saved here; the rest of the screen state lives in saveData.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("sPicture", sPicture)
    }

    /**
     * Rebuilds the audit code, report flag, dates and mode from saveData, so it must run after
     * saveData has been filled and before init, which uses sAuditCode and bCreateFolder.
     */
    private fun restoreData() {
        if (!Common.isProtoware) {
            sAuditCode = saveData.auditCode
            auditData = Common.getAuditData(context, sAuditCode)
        } else {
            sAuditCode = saveData.auditCode
            val pref = getSharedPreferences("Info", MODE_PRIVATE)
            val s1 = pref.getString(sAuditCode + "AuditData", "")
            auditData = Gson().fromJson(s1, Audits::class.java)
        }
        if (saveData.sectionId.isNotEmpty()) {
            sectionId = saveData.sectionId
        }
        if (saveData.dateTime.isNotEmpty()) {
            dateTime = saveData.dateTime
        }
        if (saveData.isReport) {
            isReport = saveData.isReport
            auditDataReport = Common.getReportAuditData(context, sAuditCode)
            bCreateFolder = false
        }
        // Default used when saveData.status is empty or matches none of the four modes.
        additionalFileName = "additional-images.txt"
        // Compares with ignoreCase true, so "PACK" and "pack" both select pack mode.
        if (saveData.status.isNotEmpty()) {
            status = saveData.status
            if (status.equals("pack", true)) {
                findViewById<TextView>(R.id.tvActivity).text =
                    getString(R.string.PackingLabelingPicture)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_pack_labeling)
                additionalFileName = "pack-lab-images.txt"
            } else if (status.equals("specs", true)) {
                findViewById<TextView>(R.id.tvActivity).text =
                    getString(R.string.attachSpecsSheetImage)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_specs_n)
                additionalFileName = "specs-images.txt"
            } else if (status.equals("precut", true)) {
                index = saveData.index
                findViewById<TextView>(R.id.tvActivity).text = getString(R.string.attachments)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_specs_n)
                additionalFileName = "precut-images-$index.txt"
            } else if (status.equals("griege", true)) {
                index = saveData.index
                try {
                    rollIndex = saveData.rollIndex
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                findViewById<TextView>(R.id.tvActivity).text = getString(R.string.attachments)
                findViewById<ImageView>(R.id.ivSection).setImageResource(R.drawable.icon_cap)
                additionalFileName = "griege-def-images-$rollIndex-$index.txt"
            }
        }
    }

    /**
     * Event Call
     */
    private fun eventCall() {
        // Camera access is requested first when needed; onRequestPermissionsResult calls takeImage
        // once the permission is granted.
        cvCamera?.setOnClickListener {
            if (checkPermission()) {
                takeImage()
            } else {
                requestPermission()
            }
        }
        cvGallery?.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            // With multiple selection the result arrives as clipData, which setGalleryImage
            // handles separately from a single data Uri.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intent, GALLERY)
        }
        // update(true) writes the file and leaves the screen, but only if at least one image
        // exists.
        btnSubmit?.setOnClickListener {
            update(true)
        }
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        // In Protoware mode the label is replaced with the audit-code string.
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " +sAuditCode
        if (Common.isProtoware) {
            tvAuditCode?.text = getString(R.string.auditCode) + " " + sAuditCode
        }
        try { // Audit directory
            // A failure leaves sAuditDir as it was, empty on first use. fAuditDir is then built
            // from that value, and dialog compares image paths against it.
            sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, bCreateFolder)!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
        fAuditDir = File(sAuditDir)
        llImages = findViewById(R.id.llImages)
        rvImages = findViewById(R.id.rvImages)
        btnSubmit = findViewById(R.id.btnSubmit)
        etComments = findViewById(R.id.etComments)
        cvCamera = findViewById(R.id.cvCamera)
        cvGallery = findViewById(R.id.cvGallery)
        // In report mode images cannot be added.
        if (isReport) {
            cvCamera?.visibility = View.GONE
            cvGallery?.visibility = View.GONE
        }
    }

    /**
     * Runs on every return to the screen, including after the caption screen has saved a caption,
     * so the grid always shows what the file holds.
     */
    override fun onResume() {
        super.onResume()
        try {
            // The progress box is dismissed in the result handler of getImages.
            progressBox.show(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        getImages()
    }

    private fun getImages() {
        // The first lambda is empty. The second builds a status from the file or report data, and
        // the third reads it back with Common.getStatus and updates the views.
        Common.executeAsyncTask(lifecycleScope, { }, {
            if (!isReport) {
                val json = Common.readAuditFile(context, sAuditCode, additionalFileName)
                // An empty file yields ERROR. The result handler then skips all view changes and
                // only closes the progress box, so the grid keeps its previous state.
                if (json != "") {
                    val gson = readImages(json)
                    // Stored remarks become the message, which fills the comment box; a missing
                    // remarks value becomes an empty string.
                    val remarks = if (gson.remarks != null) gson.remarks!! else ""
                    return@executeAsyncTask Common.status("OK", remarks)
                } else {
                    val error = resources.getString(R.string.error)
                    return@executeAsyncTask Common.status("ERROR", error)
                }
            } else {
                // Report images all get index "1", and an empty caption is shown as "N/A".
                sPictures.clear()
                alImages.clear()
                try {
                    for (packingLabelingImages in auditDataReport.packagingLabelingImages!!) {
                        val packingImages = Information()
                        packingImages.path = packingLabelingImages.image
                        packingImages.caption = packingLabelingImages.caption
                        if (packingLabelingImages.caption == "") packingImages.caption = "N/A"
                        packingImages.index = "1"
                        alImages.add(packingImages)
                        sPictures.add(packingLabelingImages.image!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@executeAsyncTask Common.status("OK", "")
            }
        }, {
            val response = Common.getStatus(it)
            if (response.status.equals("OK", true)) {
                llImages?.visibility = View.VISIBLE
                etComments?.setText(response.message)
                rvImagesAdapter = RvImagesAdapter(this, alImages)
                // A new adapter is built on each call, and the grid uses two columns.
                rvImages?.layoutManager = NpaGridLayoutManager(this, 2)
                rvImages?.adapter = rvImagesAdapter
                rvImages?.isNestedScrollingEnabled = false
                rvImagesAdapter?.notifyDataSetChanged()
                // With no images, the image area, comment box, submit button and comment section
                // are hidden. With images, comments and submit stay visible only when the intent
                // carries Pack.
                if (alImages.isEmpty()) {
                    llImages?.visibility = View.GONE
                    etComments?.visibility = View.GONE
                    btnSubmit?.visibility = View.GONE
                    findViewById<View>(R.id.llAdditionalComments).visibility = View.GONE
                } else {
                    llImages?.visibility = View.VISIBLE
                    if (!intent.hasExtra("Pack")) {
                        etComments?.visibility = View.GONE
                        btnSubmit?.visibility = View.GONE
                        findViewById<View>(R.id.llAdditionalComments).visibility = View.GONE
                    }
                }
            }
            try {
                // Both calls are wrapped so that a progress box that was never shown does not stop
                // the handler.
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results of any kind are ignored, so an aborted camera shot leaves no entry.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA) {
                try {
                    // The camera wrote to photoFile in the app's pictures folder. The shot is
                    // rotated, saved into the audit folder under sPicture, and then processed
                    // there.
                    val bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
                    val f = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
                    val status = Common.saveBitmap(bitmap, f)
                    if (status) {
                        val sAuditDir =
                            Common.getAuditDir(applicationContext, sAuditCode, true)!!
                        val fAuditDir = File(sAuditDir)
                        // fPicDest and fResizedPic name the same file in the same folder, so
                        // resizeImage overwrites the saved shot in place, and that path is what
                        // gets stored.
                        val fPicDest = File(fAuditDir, sPicture)
                        Common.rotateToCorrectAngle(fPicDest)
                        Common.setImageSerialNo(context, sAuditCode, sPicture)
                        // The new image's index is the current time in milliseconds as text, for
                        // example "123456" for time 123456.
                        sIndex = System.currentTimeMillis().toString()
                        val fResizedPic = File(sAuditDir, fPicDest.name)
                        Common.resizeImage(fPicDest, fResizedPic, Common.MISC_IMG_MAX_SIZE)
                        sPictures.add(fResizedPic.absolutePath)
                        val packingLabelingImages = Information()
                        packingLabelingImages.path = fResizedPic.absolutePath
                        packingLabelingImages.caption = ""
                        packingLabelingImages.index = sIndex
                        alImages.add(packingLabelingImages)
                        // The image is written to the file before captioning, so it is kept even
                        // if the user leaves the caption screen without saving.
                        update(false)
                        startCaptionActivity(fResizedPic.absolutePath, sIndex)
                    }
                } catch (e: Exception) {
                    Common.showToast(context, "2: $e")
                    e.printStackTrace()
                }
            } else if (requestCode == GALLERY) {
                try {
                    setGalleryImage(data!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == CAPTION) {
                try {
                    // The caption screen returns the captioned path as "Image". Only paths from
                    // the current picker batch continue the chain; a camera image is never in
                    // alGalleryImages.
                    val s = data!!.getStringExtra("Image")
                    if (alGalleryImages.contains(s)) {
                        alGalleryImages.remove(s)
                        if (alGalleryImages.size > 0) {
                            // Finds the stored index of the next waiting path, comparing paths
                            // without regard to case, so the caption screen edits the right entry.
                            // If no match is found, sIndex keeps its last value.
                            for (i in 0 until alImages.size) {
                                if (alGalleryImages[0].equals(alImages[i].path, true)) {
                                    sIndex = alImages[i].index!!
                                    break
                                }
                            }
                            startCaptionActivity(alGalleryImages[0], sIndex)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Any exception while reading the result shows the validPic toast.
     */
    private fun setGalleryImage(data: Intent) {
        try {
            // Clearing first limits the caption chain to this selection.
            alGalleryImages.clear()
            // One picked file arrives as data; several arrive as clipData, and each item is passed
            // with its position and the total count.
            if (data.data != null) {
                val returnUri = data.data
                setData(returnUri!!, 0, 1)
            } else {
                val clipData = data.clipData ?: return
                for (i in 0 until clipData.itemCount) {
                    val returnUri = clipData.getItemAt(i).uri
                    setData(returnUri, i, clipData.itemCount)
                }
            }
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }

    }

    /**
     * Copies one picked image into the audit folder and adds it to both lists; i and itemCount
     * tell it whether this is the last item of the batch.
     */
    private fun setData(returnUri: Uri, i: Int, itemCount: Int) {
        try {
            val name = Common.getFileName(this, returnUri)
            val path = Common.getFilePath(this, returnUri)
            // The extension check ignores case, so "A.JPG" passes; other names show validFile and
            // add nothing.
            if (name!!.endsWith(".jpg", true) || name.endsWith(".png", true) || name.endsWith(
                    ".jpeg",
                    true
                )
            ) {
                val f = File(path)
                // Compares the source file's absolute path with the stored paths.
                if (!sPictures.contains(f.absolutePath)) {
                    if (f.exists()) {
                        try {
                            // The source file is rotated in place according to its EXIF
                            // orientation before it is copied. Other orientation values, or read
                            // errors, leave it unchanged.
                            val exif = ExifInterface(f.absolutePath)
                            val orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> Common.rotateImage(f, 90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> Common.rotateImage(f, 180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> Common.rotateImage(f, 270f)
                                else -> {
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    if (f.exists()) {
                        val auditDir =
                            Common.getAuditDir(applicationContext, sAuditCode, bCreateFolder)
                        val fAuditDir = File(auditDir)
                        val sDate = Date()
                        // The name uses seconds since midnight plus the item's position, so files
                        // from one batch differ even within a second; at 10:05:30, item 2 gives
                        // 36000 + 300 + 30 + 2 = 36332.
                        val timeInSeconds =
                            sDate.hours * 3600 + sDate.minutes * 60 + sDate.seconds + i
                        val fPicDest = File(
                            fAuditDir, sAuditCode + "_" + timeInSeconds + "_" +
                                    Common.getImageSerialNo(context, sAuditCode) + ".jpg"
                        )
                        Common.copyFile(f, fPicDest)
                        sIndex = System.currentTimeMillis().toString()
                        // The resized copy is written under the sAuditDir field from init, with
                        // the copied file's name; that path is what is stored and shown.
                        val fResizedPic = File(sAuditDir, fPicDest.name)
                        Common.resizeImage(fPicDest, fResizedPic, Common.MISC_IMG_MAX_SIZE)
                        sPictures.add(fResizedPic.absolutePath)
                        Common.setImageSerialNo(context, sAuditCode, fPicDest.name)
                        val packingLabelingImages = Information()
                        packingLabelingImages.path = fResizedPic.absolutePath
                        packingLabelingImages.caption = ""
                        packingLabelingImages.index = sIndex
                        alImages.add(packingLabelingImages)
                        alGalleryImages.add(fResizedPic.absolutePath)
                        // Only the batch's last item saves the file and opens the caption screen,
                        // starting with the first copied path. If that last item is rejected or
                        // skipped, neither happens for the batch.
                        if (i == itemCount - 1) {
                            for (i1 in 0 until alImages.size) {
                                if (alGalleryImages[0].equals(alImages[i1].path, true)) {
                                    sIndex = alImages[i1].index!!
                                    break
                                }
                            }
                            update(false)
                            startCaptionActivity(alGalleryImages[0], sIndex)
                        }
                    }
                }
            } else {
                Common.showToast(this, getString(R.string.validFile))
                return
            }
        } catch (e: Exception) {
            Common.showToast(this, getString(R.string.validPic))
        }

    }

    /**
     * Opens the caption screen for one image with an empty caption and waits for a CAPTION result.
     * Mode extras mirror the ones that opened this screen; "Index" is the image's index, while
     * "Index1" and "RollIndex" carry this screen's own values.
     */
    private fun startCaptionActivity(s: String, index: String) {
        val intent = Intent(this, AdditionalImagesCaptionActivity::class.java)
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("Picture", s)
        intent.putExtra("Index", index)
        intent.putExtra("Caption", "")
        intent.putExtra("SectionId", sectionId)
        if (isReport) {
            intent.putExtra("ReportId", auditDataReport.auditDetails?.reportId.toString())
        } else {
            intent.putExtra("ReportId", auditData.reportId.toString())
        }
        if (status.equals("pack", true)) {
            intent.putExtra("Pack", "Y")
        } else if (status.equals("specs", true)) {
            intent.putExtra("Specs", "Y")
        } else if (status.equals("precut", true)) {
            intent.putExtra("Precut", "Y")
            intent.putExtra("Index1", this.index)
        } else if (status.equals("griege", true)) {
            intent.putExtra("Greige", "Y")
            intent.putExtra("Index1", this.index)
            intent.putExtra("RollIndex", rollIndex)
        }
        startActivityForResult(intent, CAPTION)
    }

    /**
     * Remove Image
     */
    fun dialog(sPath: String, position: Int, sIndex: String) {
        // Asks before removing the image at position, then removes it from the grid, the folder
        // and the stored file.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.image_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val ivImage = dialog.findViewById<ImageView>(R.id.ivImage)
        val imgPath = sPath.replace("/file:", "file://")
        Glide.with(this).load(imgPath).into(ivImage)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            try {
                // A file is deleted only if its path contains the audit folder path, so files kept
                // elsewhere are left alone.
                if (alImages[position].path!!.contains(fAuditDir!!.absolutePath)) {
                    val file = File(alImages[position].path)
                    if (file.exists()) file.delete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            alImages.removeAt(position) // packingLabelingImages Array List remove Position
            rvImagesAdapter?.notifyDataSetChanged()
            // The file is read again and the entry at the same position is removed. This relies on
            // the file's picture order matching alImages, which holds because update writes in
            // list order and readImages reads in file order.
            val json = Common.readAuditFile(context, sAuditCode, additionalFileName)
            val builder = GsonBuilder().registerTypeAdapter(
                Picture::class.java,
                PictureDeserializer()
            ).create()
            val data = builder.fromJson(json, ImagesData::class.java)
            try {
                data.pictures!!.removeAt(position)
                // Current comment text is saved with the remaining pictures; when the list becomes
                // empty the box is also cleared.
                data.remarks = etComments!!.text.toString()
                if (alImages.isEmpty()) {
                    llImages?.visibility = View.GONE
                    etComments?.visibility = View.GONE
                    btnSubmit?.visibility = View.GONE
                    findViewById<View>(R.id.llAdditionalComments).visibility = View.GONE
                    etComments!!.setText("")
                } else {
                    llImages!!.visibility = View.VISIBLE
                    // This check uses status, while getImages checks the Pack extra; both keep
                    // comments visible only in pack mode.
                    if (!status.equals("pack", true)) {
                        etComments?.visibility = View.GONE
                        btnSubmit?.visibility = View.GONE
                        findViewById<View>(R.id.llAdditionalComments).visibility = View.GONE
                    }
                }
                // The toast appears only when the write succeeds; errors from parsing or writing
                // are printed and the dialog still closes.
                if (Common.writeAuditFile(
                        context,
                        builder.toJson(data),
                        sAuditCode,
                        additionalFileName,
                        bCreateFolder,
                        true,
                        true
                    )
                )
                    Common.showToast(context, getString(R.string.imageRemoved))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Shows one card per entry of the list it is given, which is the activity's alImages, so
     * removals in dialog appear after notifyDataSetChanged.
     */
    inner class RvImagesAdapter(var context: Context, var alImages: ArrayList<Information>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.rv_item_packing, parent, false)
            return viewHolder(view, alImages, context)
        }

        /**
         * Each image is decoded at 300 by 300 from its path; in report mode it is then loaded
         * again by Glide from the raw path, and the remove icon is hidden.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (!alImages.isEmpty()) {
                try {
                    val imgPath = alImages[position].path!!.replace("/file:", "file://")
                    (holder as viewHolder).itemView.visibility = View.VISIBLE
                    holder.tvCaption.text = alImages[position].caption
                    holder.ivImage.setImageBitmap(
                        Common.decodeSampledBitmapFromResource(
                            resources, imgPath, 300, 300
                        )
                    )
                    // An empty caption is displayed as the lblNA string; the stored caption stays
                    // empty.
                    if (alImages[position].caption == "") holder.tvCaption.text =
                        getString(R.string.lblNA)
                    if (isReport) {
                        Glide.with(context).load(alImages[position].path).into(holder.ivImage)
                        holder.ivRemove.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Tapping opens the caption screen with the current caption, without waiting for a
                // result; the edit shows up when onResume reloads the file. The position is the
                // one captured at bind time.
                holder.itemView.setOnClickListener {
                    if (!isReport) {
                        val intent = Intent(context, AdditionalImagesCaptionActivity::class.java)
                        intent.putExtra("SectionId", sectionId)
                        intent.putExtra("AuditCode", sAuditCode)
                        intent.putExtra("Picture", alImages[position].path)
                        intent.putExtra("Caption", alImages[position].caption)
                        intent.putExtra("Index", alImages[position].index)
                        if (isReport) {
                            intent.putExtra("ReportId", auditDataReport.auditDetails?.reportId.toString())
                        } else {
                            intent.putExtra("ReportId", auditData.reportId.toString())
                        }
                        if (status.equals("pack", true)) {
                            intent.putExtra("Pack", "Y")
                        } else if (status.equals("specs", true)) {
                            intent.putExtra("Specs", "Y")
                        } else if (status.equals("precut", true)) {
                            intent.putExtra("Precut", "Y")
                            intent.putExtra("Index1", index)
                        } else if (status.equals("griege", true)) {
                            intent.putExtra("Greige", "Y")
                            intent.putExtra("Index1", index)
                            intent.putExtra("RollIndex", rollIndex)
                        }
                        startActivity(intent)
                    }
                }
            }
        }

        /**
         * Returns the count of the list passed in.
         */
        override fun getItemCount(): Int {
            return alImages.size
        }

    }

    /**
     * Set in init and used by dialog to decide whether a removed image's file lies in the audit
     * folder.
     */
    private var fAuditDir: File? = null
    /**
     * Audit folder path from init; setData writes resized copies here.
     */
    var sAuditDir = ""
    /**
     * Target file for the camera, in the app's external pictures folder; restored in onCreate from
     * sPicture.
     */
    var photoFile: File? = null
    /**
     * Created in getImages; it stays null until the first load finishes, and dialog and
     * onBindViewHolder use it through safe calls.
     */
    var rvImagesAdapter: RvImagesAdapter? = null

    /**
     * View Holder
     */
    inner class viewHolder(itemView: View, var alImages: ArrayList<Information>, var context: Context) :
        RecyclerView.ViewHolder(itemView) {
        var ivImage: ImageView = itemView.findViewById(R.id.ivPacking)
        var ivRemove: ImageView = itemView.findViewById(R.id.ivRemove)
        var tvCaption: TextView = itemView.findViewById(R.id.tvCaption)

        init {
            // Uses adapterPosition at click time rather than at bind time, so it follows later
            // removals. A position of -1 throws, and the exception is caught.
            ivRemove.setOnClickListener {
                try {
                    val path = alImages[adapterPosition].path
                    val index = alImages[adapterPosition].index
                    dialog(path!!, adapterPosition, index!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Chooses the next shot's name and launches the camera, but only if the audit folder exists;
     * otherwise nothing happens.
     */
    fun takeImage() {
        try {
            val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
            m.invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!
            val fAuditDir = File(sAuditDir)
            if (fAuditDir.exists()) {
                // For time 123456 and serial 7 the name is "123456_7.jpg"; onActivityResult reuses
                // this name in the audit folder.
                sPicture = System.currentTimeMillis().toString() + "_" +
                        Common.getImageSerialNo(context, sAuditCode) + ".jpg"
                onLaunchCamera()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The camera gets a content Uri from the FileProvider with read and write grants, and writes
     * the full-size photo to photoFile.
     */
    fun onLaunchCamera() { // create Intent to take a picture and return control to the calling application
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoFile = getPhotoFileUri(sPicture) // Create a File reference for future access
        if (photoFile != null) { // wrap File object into a content provider
            val fileProvider = FileProvider.getUriForFile(
                this, "com.melnetro.qbeta.fileprovider", photoFile!!
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            try {
                startActivityForResult(intent, CAMERA)
            } catch (e: Exception) {
                // A device with no camera app raises an exception here, which shows the noCam
                // toast.
                Common.showToast(context, getString(R.string.noCam))
            }

        }
    }

    /**
     * Creates the app's pictures subfolder if needed. A failure is only logged, and a File for the
     * name is returned anyway.
     */
    fun getPhotoFileUri(fileName: String): File? {
        val mediaStorageDir = File(
            getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR
        )
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("exception 1", "failed to create directory")
        }
        return File(mediaStorageDir.path + File.separator + fileName)
    }

    /**
     * Check Permission
     */
    private fun checkPermission(): Boolean {
        // True only when the camera permission has been granted.
        return ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Request Permission
     */
    private fun requestPermission() {
        // The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(
            this, arrayOf(android.Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Results for other request codes are ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // A cancelled request gives an empty grantResults, which counts as refused.
                val readAccepted =
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (readAccepted) {
                    Common.showToast(context, getString(R.string.permGrant))
                    takeImage()
                } else {
                    Common.showToast(context, getString(R.string.permDenied))
                    // On refusal the user can ask again through the OK button, which calls
                    // requestPermission; Cancel does nothing.
                    if (ContextCompat.checkSelfPermission(
                            this,
                            android.Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        showMessageOKCancel(getString(R.string.permAllow)
                        ) { _, _ ->
                            requestPermission() // Permission is not granted
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) { // Show dialog to grant permission
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(getString(R.string.ok), okListener)
            .setNegativeButton(getString(R.string.cancel), null).create().show()
    }

    /**
     * Gson model of the stored images file; the SerializedName values are the JSON keys. This
     * screen sets only some fields and leaves the rest null.
     */
    class ImagesData {
        @SerializedName("AuditCode")
        var auditCode: String? = null

        @SerializedName("Color")
        var color: String? = null

        @SerializedName("DateTime")
        var dateTime: String? = null

        @SerializedName("Ean")
        var ean: String? = null

        @SerializedName("Id")
        var id: String? = null

        /**
         * Order matters: dialog removes entries by the same position as in alImages.
         */
        @SerializedName("Pictures")
        var pictures: MutableList<Picture>? = null

        @SerializedName("Remarks")
        var remarks: String? = null

        @SerializedName("Sample")
        var sample: String? = null

        @SerializedName("Size")
        var size: String? = null

        @SerializedName("Style")
        var style: String? = null

        @SerializedName("Type")
        var type: String? = null

        @SerializedName("User")
        var user: String? = null
    }

    /**
     * Has no Gson annotations; its JSON keys come from PictureDeserializer in both directions.
     */
    class Picture {
        var caption: String? = null
        var dateTime: String? = null
        var picture: String? = null
        var serial: String? = null
        var index: String? = null
    }

    /**
     * Registered with registerTypeAdapter, it reads and writes Picture; Gson uses both roles
     * because the class implements both interfaces.
     */
    class PictureDeserializer : JsonDeserializer<Picture>, JsonSerializer<Picture> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Picture {
            val jsonObject = json.asJsonObject
            val picture = Picture()
            // "FileName" wins if present; otherwise "Picture" is used, and if both are missing the
            // path is null.
            picture.picture = jsonObject.get("FileName")?.asString ?: jsonObject.get("Picture")?.asString
            picture.caption = jsonObject.get("Caption")?.asString
            picture.serial = jsonObject.get("Serial")?.asString
            picture.dateTime = jsonObject.get("DateTime")?.asString
            picture.index = jsonObject.get("Index")?.asString
            return picture
        }

        override fun serialize(
            src: Picture,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            val json = JsonObject()
            // Writing always uses "FileName", so a file read under "Picture" is saved back under
            // "FileName".
            json.addProperty("FileName", src.picture)
            json.addProperty("Caption", src.caption)
            json.addProperty("Serial", src.serial)
            json.addProperty("DateTime", src.dateTime)
            json.addProperty("Index", src.index)
            return json
        }
    }

    /**
     * Writes alImages and the comment text to additionalFileName. With isFinish true and a
     * successful write, it shows photosSaved and leaves the screen.
     */
    fun update(isFinish: Boolean) {
        val data = ImagesData()
        data.remarks = etComments?.text.toString()
        data.auditCode = sAuditCode
        data.dateTime = Common.getDateTime()
        // An intent-supplied DateTime replaces the current time from Common.getDateTime.
        if (dateTime != "") {
            data.dateTime = dateTime
        }
        data.user = Common.getLoginData(context).data?.loginData?.user?.id
        // Type is "M" unless status matches one of the four modes, ignoring case.
        data.type = "M"
        if (status.equals("pack", true)) {
            data.type = "PL"
        } else if (status.equals("specs", true)) {
            data.type = "Specs"
        } else if (status.equals("precut", true)) {
            data.type = "Precut"
        } else if (status.equals("griege", true)) {
            data.type = "GFABRIC"
        }
        data.pictures = ArrayList()
        var update = false
        for (i in 0 until alImages.size) {
            val picture = Picture()
            picture.picture = alImages[i].path
            picture.caption = alImages[i].caption
            picture.index = alImages[i].index
            data.pictures?.add(picture)
            // The write happens once, after the last picture is added. An empty alImages skips the
            // loop, so nothing is written and update stays false; the file keeps its old contents.
            if (i == alImages.size - 1) {
                val builder = GsonBuilder().registerTypeAdapter(
                    Picture::class.java,
                    PictureDeserializer()
                ).create()
                if (Common.writeAuditFile(
                        context,
                        builder.toJson(data),
                        sAuditCode,
                        additionalFileName,
                        bCreateFolder,
                        true,
                        true
                    )
                ) update = true
            }
        }
        // When isFinish is true but the write failed or there were no images, the screen stays
        // open and no toast appears.
        if (isFinish && update) {
            Common.showToast(context, getString(R.string.photosSaved))
            super.onBackPressed()
        }
    }
}
