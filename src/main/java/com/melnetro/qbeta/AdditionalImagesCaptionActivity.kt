/*
 * Reads the audit and the intent extras, shows one picture with a caption chooser, and on Save
 * rewrites a single entry of a JSON image list. onCreate fixes the audit code, picture path,
 * index, section and list file name before init builds the views, so saveCaption later opens the
 * same file the caller wrote. The spinner is filled from every caption group whose section
 * matches. saveCaption reads only the text field, never the spinner. Nothing is written until
 * Save, and any read, parse or write failure leaves the screen open with no result set.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import kotlin.jvm.internal.Ref

/**
 * Captions one picture of an image list written by AdditionalImagesActivity. The picture is found
 * in the list by its "Index" extra; the section flags pick the list file the same way that screen
 * does. The caption can be typed or taken from the audit's captions for the section. On save the
 * picture path is returned as "Image", so the caller can caption the next picked image.
 */
class AdditionalImagesCaptionActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var ivPicture: ImageView? = null
    var spnrCaption: Spinner? = null
    var etCaption: EditText? = null
    var auditData: Audits = Audits()
    private var sAuditCode = ""
    private var sPicture = ""
    private var sIndex = ""
    private var sectionId = ""
    /**
     * Default list name. The else-if chain in onCreate replaces it, and the first flag present
     * wins: an intent carrying both Pack and Specs uses pack-lab-images.txt.
     */
    private var additionalFileName = "additional-images.txt"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_additional_images_caption)
        // AuditCode is required and the !! throws without it; the other extras fall back to empty
        // strings.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        sPicture = intent.getStringExtra("Picture") ?: ""
        sIndex = intent.getStringExtra("Index") ?: ""
        sectionId = intent.getStringExtra("SectionId") ?: ""
        // A failed audit read keeps the empty Audits, so the caption list ends up holding only its
        // prompt entry.
        try {
            auditData = Common.getAuditData(context, sAuditCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (intent.hasExtra("Pack")) {
            additionalFileName = "pack-lab-images.txt"
        } else if (intent.hasExtra("Specs")) {
            additionalFileName = "specs-images.txt"
        } else if (intent.hasExtra("Precut")) {
            // Precut and Greige lists are kept per item through Index1 (and RollIndex for Greige),
            // so these extras must match the ones the listing screen used to name the file.
            additionalFileName = "precut-images-${intent.getStringExtra("Index1")}.txt"
        } else if (intent.hasExtra("Greige")) {
            additionalFileName =
                "griege-def-images-${intent.getStringExtra("RollIndex") ?: ""}-${intent.getStringExtra("Index1")}.txt"
        }
        init()
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        ivPicture = findViewById(R.id.ivPicture)
        spnrCaption = findViewById(R.id.spnrCaption)
        etCaption = findViewById(R.id.etCaption)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        Glide.with(this).load(sPicture.replace("/file:", "file://")).into(ivPicture!!)
        val sCaption = intent.getStringExtra("Caption") ?: ""
        etCaption?.setText(sCaption)

        // Captions configured for this section; the first entry has an empty key and only
        // prompts for a choice.
        val alCaption = Ref.ObjectRef<ArrayAdapter<KeyValue>>()
        alCaption.element = ArrayAdapter<KeyValue>(this, R.layout.spinner_light)
        alCaption.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        alCaption.element.add(KeyValue("", getString(R.string.selectCaption)))
        for (details in auditData.captions ?: listOf()) {
            // Section ids are compared as text, ignoring case, and every matching group adds its
            // captions, so two groups for the same section both contribute.
            if (details.sectionId.toString().equals(sectionId, true)) {
                for (caption in details.captions ?: listOf()) {
                    alCaption.element.add(KeyValue(caption.id.toString(), caption.name ?: ""))
                }
            }
        }
        spnrCaption?.adapter = alCaption.element
        spnrCaption?.onItemSelectedListener =
            CaptionSpinnerItemSelectedListener(alCaption, spnrCaption!!, this)
        // With captions to choose from and none typed yet, the list is shown first; picking one
        // swaps it for the text field.
        if (alCaption.element.count > 1 && sCaption == "") {
            findViewById<View>(R.id.cvSpnr).visibility = View.VISIBLE
            findViewById<View>(R.id.llCaption).visibility = View.GONE
        } else {
            findViewById<View>(R.id.cvSpnr).visibility = View.GONE
            findViewById<View>(R.id.llCaption).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            saveCaption()
        }
    }

    private fun saveCaption() {
        // The Picture adapter from AdditionalImagesActivity is registered so the list is read and
        // written back in the shape that screen uses.
        val builder = GsonBuilder().registerTypeAdapter(
            AdditionalImagesActivity.Picture::class.java,
            AdditionalImagesActivity.PictureDeserializer()
        ).create()
        val json = Common.readAuditFile(context, sAuditCode, additionalFileName)
        // An empty read means the list file is missing or empty, so there is no entry to caption.
        if (json == "") {
            Common.showToast(context, getString(R.string.error))
            return
        }
        try {
            val data = builder.fromJson(json, AdditionalImagesActivity.ImagesData::class.java)
            // The index identifies the picture; the path is the fallback for entries without one.
            val picture = data.pictures?.firstOrNull { sIndex != "" && it.index == sIndex }
                ?: data.pictures?.firstOrNull { it.picture == sPicture }
            if (picture == null) {
                Common.showToast(context, getString(R.string.error))
                return
            }
            // Only the matched entry changes; the whole list is serialized back. The text is
            // trimmed, so spaces alone save an empty caption.
            picture.caption = etCaption?.text.toString().trim()
            // A failed write returns before the success toast, so no result is set and the screen
            // stays open.
            if (!Common.writeAuditFile(context, builder.toJson(data), sAuditCode, additionalFileName, true, true, true))
                return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Common.showToast(context, getString(R.string.dataSavedSuccessfully))
        val result = Intent()
        result.putExtra("Image", sPicture)
        // RESULT_OK is set only on this path, after a successful write.
        setResult(RESULT_OK, result)
        finish()
    }
}
