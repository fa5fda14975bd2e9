/*
 * Edits one audit's product conformity result and keeps it in p-conformity.txt in the audit's
 * folder. Each observation card is a CardView whose tvNo contentDescription holds the chosen id
 * and whose tag holds the ArrayList of its picture paths; saveData reads both straight from the
 * views. getData rebuilds the cards from the file at start, and onCreate then makes sure at least
 * one card is present. A camera capture goes from takeImage through the permission callback to
 * onActivityResult, which copies the photo into the audit folder and adds it to the card stored in
 * cvCurrent. Pictures removed from a card are deleted from disk only after a successful save.
 */
package com.melnetro.qbeta

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.Audits
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Product conformity (section 2): a result (P, F or NA), comments and a list of observations,
 * each picked from the login's product conformity list with its own pictures. Everything is saved
 * to p-conformity.txt; the uploader later turns its Pictures into p-conformity-images.txt.
 */
class ProductConformityActivity : BaseActivity() {
    var tvAuditCode: TextView? = null
    var llViewMore: LinearLayout? = null
    var llProdList: LinearLayout? = null
    var etComments: EditText? = null
    private var btnPassed: Button? = null
    private var btnFailed: Button? = null
    private var btnPending: Button? = null
    var auditData: Audits = Audits()
    private var sAuditCode = ""
    /**
     * Each one-element flag array marks which result button is active; the setters keep exactly
     * one of them true.
     */
    private val checkPassed = booleanArrayOf(false)
    private val checkPending = booleanArrayOf(false)
    private val checkFailed = booleanArrayOf(false)
    /**
     * Value written to the file as Result; "" until a result is chosen or loaded, and the save
     * button refuses to save while it is "".
     */
    var sResult = "" //P/F/NA

    /**
     * Request codes that tie startActivityForResult and requestPermissions to their callbacks
     * below.
     */
    private val CAMERA = 11112
    private val PERMISSION_REQUEST_CODE = 20186
    /**
     * File name of the capture in progress; it is reused as the name of the copy in the audit
     * folder.
     */
    var sPicture = ""
    /**
     * Temporary capture file in the external pictures folder that the camera app writes to; it is
     * deleted once the copy is saved.
     */
    var photoFile: File? = null
    /** Pictures taken off the list; their files are deleted when the screen is saved. */
    private val alRemoved = ArrayList<String>()
    /** The observation card the camera was opened for. */
    private var cvCurrent: CardView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_product_conformity)
        // The AuditCode extra is required; without it the !! throws.
        sAuditCode = intent.getStringExtra("AuditCode")!!
        auditData = Common.getAuditData(context, sAuditCode)
        init()
        // Saved cards are restored before the check below, so the empty card is added only when
        // nothing was saved.
        getData()
        // There is always at least one observation card to fill.
        if (llProdList!!.childCount == 0) addObservation("", ArrayList())
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        llProdList = findViewById(R.id.llProdList)
        etComments = findViewById(R.id.etComments)
        btnPassed = findViewById(R.id.btnPassed)
        btnFailed = findViewById(R.id.btnFailed)
        btnPending = findViewById(R.id.btnNa)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        Common.setViewMore(context, llViewMore!!, auditData)
        val nestedScrollView = findViewById<View>(R.id.nestedScrollView)
        nestedScrollView.parent.requestChildFocus(nestedScrollView, nestedScrollView)

        // A tap on the button that is already active does nothing.
        btnPassed?.setOnClickListener { if (!checkPassed[0]) setPass() }
        btnFailed?.setOnClickListener { if (!checkFailed[0]) setFail() }
        btnPending?.setOnClickListener { if (!checkPending[0]) setHold() }
        findViewById<View>(R.id.btnAddObservation).setOnClickListener {
            // A new card is added only after the last one has an observation chosen.
            val last = llProdList!!.getChildAt(llProdList!!.childCount - 1)
            if (last != null && observationOf(last).equals("", true)) {
                Common.showToast(context, getString(R.string.selectObservationFirst))
                return@setOnClickListener
            }
            addObservation("", ArrayList())
        }
        findViewById<View>(R.id.btnSave).setOnClickListener {
            if (sResult.equals("", true)) {
                Common.showToast(context, getString(R.string.pleaseselectresultfirst))
                return@setOnClickListener
            }
            saveData()
        }
    }

    /**
     * Adds one observation card. The chosen observation id is kept on the card's tvNo
     * contentDescription (set by ProductConformitySpinnerListener) and its picture paths on the
     * card's tag.
     */
    private fun addObservation(observationId: String, pictures: ArrayList<String>) {
        val itemView = LayoutInflater.from(this)
            .inflate(R.layout.product_conformity_model, llProdList, false) as CardView
        itemView.tag = pictures
        // The number is the card's position at the time it is added, e.g. the third card reads
        // "3.".
        itemView.findViewById<TextView>(R.id.tvNo).text = (llProdList!!.childCount + 1).toString() + "."
        itemView.findViewById<TextView>(R.id.tvNo).contentDescription = observationId

        // The adapter is held in a Ref so the spinner listener receives a reference to it rather
        // than a bare value.
        val alProductConformity = Ref.ObjectRef<ArrayAdapter<KeyValue>>()
        alProductConformity.element = object : ArrayAdapter<KeyValue>(this, R.layout.spinner) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Passing null instead of convertView makes a new row each time, so every
                // drop-down row gets these colours.
                val view = super.getDropDownView(position, null, parent)
                view.setBackgroundColor(getColor(R.color.colorThemeBottom))
                (view as TextView).setTextColor(getColor(R.color.tabColor))
                return view
            }
        }
        alProductConformity.element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The placeholder at position 0 has key "", which is what observationOf returns for a card
        // with no observation chosen.
        alProductConformity.element.add(KeyValue("", getString(R.string.selectObservation)))
        // Stays 0, the placeholder, when observationId is "" or matches no item.
        var selected = 0
        try {
            // A missing list makes the !! throw; the catch leaves the spinner with only the
            // placeholder.
            for (item in Common.getLoginData(context).data?.loginData?.quonda?.productConformity!!) {
                alProductConformity.element.add(KeyValue(item.id.toString(), item.name))
                if (item.id.toString().equals(observationId, true))
                    // Index of the item just added, e.g. a match on the second item gives 2
                    // because the placeholder sits at 0.
                    selected = alProductConformity.element.count - 1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val spnrConformity = itemView.findViewById<Spinner>(R.id.spnrConformity)
        spnrConformity.adapter = alProductConformity.element
        spnrConformity.setSelection(selected, false)
        spnrConformity.onItemSelectedListener =
            ProductConformitySpinnerListener(alProductConformity, spnrConformity, llProdList!!, this, itemView)

        // Remembers which card the capture belongs to, because onActivityResult receives no card.
        itemView.findViewById<View>(R.id.ivCamera).setOnClickListener {
            cvCurrent = itemView
            takeImage()
        }
        llProdList?.addView(itemView)
        // The card is attached before its pictures are shown; the loop reads the same list that is
        // the card's tag.
        for (picture in pictures) addPicture(itemView, picture)
        setPicLabel(itemView)
    }

    /**
     * Shows one picture in the card; the caller keeps the card's tag list up to date.
     */
    private fun addPicture(itemView: CardView, path: String) {
        val llPics = itemView.findViewById<LinearLayout>(R.id.llPics)
        val view = LayoutInflater.from(this).inflate(R.layout.rv_item_packing, llPics, false) as LinearLayout
        val ivPacking = view.findViewById<ImageView>(R.id.ivPacking)
        Glide.with(this).load(File(path)).into(ivPacking)
        view.findViewById<View>(R.id.tvCaption).visibility = View.GONE
        ivPacking.setOnClickListener {
            startActivity(Intent(context, PictureActivity::class.java).putExtra("Picture", path))
        }
        // Removing takes the path off the tag list and the view, but the file itself is deleted
        // only after a successful save, so leaving without saving keeps it.
        view.findViewById<View>(R.id.ivRemove).setOnClickListener {
            @Suppress("UNCHECKED_CAST")
            (itemView.tag as ArrayList<String>).remove(path)
            llPics.removeView(view)
            alRemoved.add(path)
            setPicLabel(itemView)
            Common.showToast(context, getString(R.string.imageRemoved))
        }
        llPics.addView(view)
    }

    /**
     * The pictures label is shown only while the card has at least one picture.
     */
    private fun setPicLabel(itemView: CardView) {
        @Suppress("UNCHECKED_CAST")
        val pictures = itemView.tag as ArrayList<String>
        itemView.findViewById<View>(R.id.tvPicLabel).visibility =
            if (pictures.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun observationOf(itemView: View): String {
        return itemView.findViewById<TextView>(R.id.tvNo).contentDescription?.toString() ?: ""
    }

    /**
     * Restores the result, comments and cards; "" means nothing has been saved for this audit yet.
     */
    private fun getData() {
        val sData = Common.readAuditFile(context, sAuditCode, "p-conformity.txt")
        if (sData == "") return
        try {
            val jo = JSONObject(sData)
            etComments?.setText(jo.getString("Comments"))
            sResult = jo.getString("Result")
            if (sResult.equals("P", true)) setPass()
            else if (sResult.equals("F", true)) setFail()
            else if (sResult.equals("NA", true)) setHold()
            // The Pictures value is read as text and parsed again as an array; a file without
            // Pictures gives an empty array.
            val jaPictures = if (jo.has("Pictures")) JSONArray(jo.getString("Pictures")) else JSONArray()
            // Each id becomes one card holding the pictures whose Serial matches it. For example,
            // Observations "4,7" with one picture of Serial "7" gives two cards, and only the
            // second has a picture.
            for (id in jo.getString("Observations").split(",")) {
                // Splitting "" yields one empty id, which is skipped here.
                if (id == "") continue
                val pictures = ArrayList<String>()
                for (i in 0 until jaPictures.length()) {
                    if (jaPictures.getJSONObject(i).getString("Serial").equals(id, true))
                        pictures.add(jaPictures.getJSONObject(i).getString("Picture"))
                }
                addObservation(id, pictures)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Observations is the comma separated list of chosen observation ids; each picture carries
     * its observation id as Serial. Cards with no observation chosen are left out.
     */
    private fun saveData() {
        try {
            val dateTime = Common.getDateTime()
            val alObservations = ArrayList<String>()
            val jaPictures = JSONArray()
            for (i in 0 until llProdList!!.childCount) {
                val itemView = llProdList!!.getChildAt(i)
                val id = observationOf(itemView)
                // A repeated observation is saved once, and the later card with the same id adds
                // no pictures.
                if (id == "" || alObservations.contains(id)) continue
                alObservations.add(id)
                @Suppress("UNCHECKED_CAST")
                for (path in itemView.tag as ArrayList<String>) {
                    val joPicture = JSONObject()
                    joPicture.put("Picture", path)
                    joPicture.put("Serial", id)
                    joPicture.put("DateTime", dateTime)
                    jaPictures.put(joPicture)
                }
            }
            val jo = JSONObject()
            jo.put("User", Common.getLoginData(context).data?.loginData?.user?.id.toString())
            jo.put("AuditCode", sAuditCode)
            jo.put("DateTime", dateTime)
            jo.put("Result", sResult)
            jo.put("Comments", etComments?.text.toString())
            jo.put("Observations", alObservations.joinToString(","))
            // The array is stored as a value of the object; getData reads it back as text and
            // parses it again.
            jo.put("Pictures", jaPictures)
            // On a false return the method stops here: the screen stays open and the removed
            // pictures are not deleted.
            if (!Common.writeAuditFile(context, jo.toString(), sAuditCode, "p-conformity.txt", true, true, true))
                return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Files are deleted only after the write succeeded, so a failed save never loses a picture
        // that the old file still lists.
        for (path in alRemoved) {
            val file = File(path)
            if (file.exists()) file.delete()
        }
        Common.showToast(context, getString(R.string.dataSavedSuccessfully))
        finish()
    }

    fun takeImage() {
        // Without permission the request is made and this method returns;
        // onRequestPermissionsResult calls it again once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
            return
        }
        // Time in milliseconds plus the audit's image serial number keeps every name unique.
        sPicture = System.currentTimeMillis().toString() + "_" +
                Common.getImageSerialNo(context, sAuditCode) + ".jpg"
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), Common.APP_DIR)
        // mkdirs does nothing when the folder already exists.
        dir.mkdirs()
        photoFile = File(dir, sPicture)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "com.melnetro.qbeta.fileprovider", photoFile!!)
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, CAMERA)
        } catch (e: Exception) {
            // Reached when no activity can handle the capture intent.
            Common.showToast(context, getString(R.string.noCam))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures, other request codes and a missing target card are ignored.
        if (requestCode == CAMERA && resultCode == RESULT_OK && cvCurrent != null) {
            try {
                // The picture is turned upright, stored in the audit folder and resized there.
                val bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
                val file = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
                // When saving fails, nothing is added and the temporary capture is kept.
                if (Common.saveBitmap(bitmap, file)) {
                    Common.resizeImage(file, file, Common.MISC_IMG_MAX_SIZE)
                    // Records the name used, so Common.getImageSerialNo can give the next capture
                    // a new serial.
                    Common.setImageSerialNo(context, sAuditCode, sPicture)
                    photoFile?.delete()
                    @Suppress("UNCHECKED_CAST")
                    (cvCurrent!!.tag as ArrayList<String>).add(file.absolutePath)
                    addPicture(cvCurrent!!, file.absolutePath)
                    setPicLabel(cvCurrent!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takeImage()
            else
                Common.showToast(context, getString(R.string.permDenied))
        }
    }

    /**
     * Each setter turns its own flag and button on and the other two off, then sets the result
     * code that is saved.
     */
    private fun setPass() {
        checkPassed[0] = true
        checkFailed[0] = false
        checkPending[0] = false
        btnPassed?.isActivated = true
        btnPending?.isActivated = false
        btnFailed?.isActivated = false
        sResult = "P"
        btnPassed?.contentDescription = "P"
    }

    /**
     * Also called by ProductConformitySpinnerListener when the first observation is chosen.
     */
    fun setFail() {
        checkFailed[0] = true
        checkPassed[0] = false
        checkPending[0] = false
        btnFailed?.isActivated = true
        btnPending?.isActivated = false
        btnPassed?.isActivated = false
        sResult = "F"
        btnPassed?.contentDescription = "F"
    }

    private fun setHold() {
        checkPending[0] = true
        checkPassed[0] = false
        checkFailed[0] = false
        btnPending?.isActivated = true
        btnPassed?.isActivated = false
        btnFailed?.isActivated = false
        sResult = "NA"
        btnPassed?.contentDescription = "NA"
    }
}
