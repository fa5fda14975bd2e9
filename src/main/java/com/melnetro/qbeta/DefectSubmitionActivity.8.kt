package com.melnetro.qbeta

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.app.KeyValue
import java.io.File
import java.util.Date
import java.util.Objects

class DefectSubmitionActivity : BaseActivity() {
    lateinit var sAuditDir: String
        private set
    private var sAuditCode: String = ""
    private var iDefectNature = 0
    private var isEdit = false
    private var sDefectFile: String = ""
    private var llDelete: LinearLayout? = null
    private var etComments: EditText? = null
    private var cvDefectType: CardView? = null
    private var cvDefectCode: CardView? = null
    private var cvDefectArea: CardView? = null
    private var tvDefectType: TextView? = null
    private var tvDefectCode: TextView? = null
    private var tvDefectArea: TextView? = null
    private var tvDefect: TextView? = null
    var ivDefect: ImageView? = null
    private var ivDefectAdd: ImageView? = null
    private var rvTags: RecyclerView? = null
    private val alNature = ArrayList<KeyValue>()
    private var rvImages: RecyclerView? = null
    private val alImages = ArrayList<String>()
    private var ibLeft: ImageButton? = null
    private var ibRight: ImageButton? = null
    private var imagePosition = 0
    var imagesAdapter: rvImagesAdapter? = null
    private val GALLERY = 0



    /**
     * Rotates the file named by ivDefect's contentDescription on a background task, then reloads
     * it into the preview; "L" is -90 degrees, "R" is +90, and any other value leaves the file
     * unchanged.
     */
    private fun rotateImage(r: String) {
        Common.executeAsyncTask(lifecycleScope,
                { },
                {
                    // contentDescription holds the shown image's file name; when it is empty this
                    // resolves to the audit directory itself, which exists, but neither rotation
                    // branch runs for unknown values.
                    val fImage = File(sAuditDir, ivDefect?.contentDescription.toString())
                    try {
                        if (fImage.exists()) {
                            if(r.equals("L", true))
                                Common.rotateImage(fImage, -90.0f)
                            if(r.equals("R", true))
                                Common.rotateImage(fImage, 90.0f)
                        }
                    } catch (e: Exception) {
                        Log.e("Exception1", e.toString())
                        e.printStackTrace()
                    }
                    fImage.name
                }, {
                    // The file is decoded again after rotation so the preview shows the new
                    // orientation; the progress dialog is dismissed here, so it stays up if
                    // decoding throws.
                    try {
                        val fImage = File(sAuditDir, ivDefect?.contentDescription.toString())
                        val bitmap = BitmapFactory.decodeFile(fImage.absolutePath)
                        ivDefect?.setImageBitmap(bitmap)
                        imagesAdapter?.notifyDataSetChanged()
                        progressBox.dialog.dismiss()
                        progressBox.dialog.hide()
                    } catch (e: Exception) {
                        Log.e("Exception2", e.toString())
                        e.printStackTrace()
                    }
                })
    }

    fun dialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)

        val window = Objects.requireNonNull(dialog.window)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.clickOnCamera)
        dialog.findViewById<Button>(R.id.btnYes).text = getString(R.string.camera)
        dialog.findViewById<Button>(R.id.btnNo).text = getString(R.string.gallery)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            var intent = Intent(Intent.ACTION_GET_CONTENT)
            val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
            intent.setType("*/*")
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The chosen image comes back in onActivityResult with request code GALLERY (0).
            startActivityForResult(intent, GALLERY)
            dialog.dismiss()
        };

        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            // The camera flow starts only once permission is held; otherwise the request is made
            // and the user has to tap again.
            if((checkPermission())) {
                addWorkmanshipDefect(iDefectNature)
            } else {
                requestPermission()
            }
            dialog.dismiss()
        };

        dialog.show()
    }

    fun dialog(delete: String?) {
        val fAuditDir = File(sAuditDir)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)

        val window = Objects.requireNonNull(dialog.window)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val tvText = dialog.findViewById<TextView>(R.id.tvText)
        tvText.text = getString(R.string.deleteImage)

        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }

        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            // imagePosition must still index alImages; the same index is removed right after, so
            // the tracked position has to be updated before this dialog reopens.
            val file = File(fAuditDir, alImages[imagePosition])
            try {
                val uResult = Common.readAuditFile(context, sAuditCode, "synced-pics.txt")
                val auditDefect = Gson().fromJson(uResult, DefectAuditInfo::class.java)
                // A missing or unparsable synced-pics.txt yields null here, so the bookkeeping is
                // skipped and the local file is still deleted below.
                if (auditDefect != null) {

                    // Flag already synced copies of this picture as deleted
                    val lstPictures = auditDefect.pics!!
                    // Only pictures already marked synced ("Y") get the deleted flag; unsynced
                    // entries are left alone, and matching by file name ignores case.
                    for (pic in lstPictures) {
                        if (pic.picture.equals(file.name, true)
                                && pic.syncStatus.equals("Y", true))
                        {
                            pic.deleted = "Y"
                        }
                    }
                    val sAuditString = Gson().toJson(auditDefect)
                    Common.writeAuditFile(context, sAuditString, sAuditCode, "synced-pics.txt", true, true, false)
                }
            } catch (e: Exception) {
                Log.e("Exception", e.toString())
                e.printStackTrace()
            }
            if (file.exists())
                file.delete()
            alImages.removeAt(imagePosition)

            imagesAdapter?.notifyDataSetChanged()
            if (isEdit) {
                // The code label is expected as "number - text"; lst[0] is the part before the
                // first " - ", or the whole text if there is none.
                val lst = tvDefectCode?.text.toString().split(" - ".toRegex()).toTypedArray()
                val d = Date()
                // Seconds since midnight, e.g. 14:05:09 gives 14*3600 + 5*60 + 9 = 50709; names
                // made at the same second of another day collide.
                val sec = (d.hours * 3600 + d.minutes * 60 + d.seconds).toLong()
                // Defect file name: code_codeNumber_[0]area_secondsOfDay.jpg
                sDefectFile = tvDefectCode?.contentDescription.toString() + '_' + lst[0] + '_' +
                        (if ((tvDefectCode?.contentDescription.toString().length) == 1) "0" else "") +
                        tvDefectArea?.contentDescription + '_' + sec + ".jpg"
                // In edit mode the defect is saved again at once with the new file name, so the
                // stored record follows the image list after the removal.
                saveDefect(tvDefectType?.contentDescription.toString(), tvDefectCode?.contentDescription.toString(),
                        tvDefectArea?.contentDescription.toString(), etComments?.text.toString(),
                        tvDefectType?.text.toString(),
                        tvDefectCode?.text.toString(), delete.toString(), tvDefectArea?.text.toString())
            }
            // Once the last image is gone the add-image area comes back and the delete and rotate
            // controls are hidden; contentDescription is cleared because it names the shown file.
            if (alImages.count() == 0) {
                ivDefect?.visibility = View.GONE
                findViewById<View>(R.id.llDefectAdd).visibility = View.VISIBLE
                llDelete?.visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE
                ivDefect?.contentDescription = ""
            }
            // After a removal the preview always falls back to the first remaining image, whatever
            // position was deleted.
            if (alImages.count() > 0) {
                val fImage = File(sAuditDir, alImages[0])
                val bitmap = BitmapFactory.decodeFile(fImage.absolutePath)
                ivDefect?.setImageBitmap(bitmap)
                ivDefect?.contentDescription = fImage.name
                llDelete?.visibility = View.VISIBLE
                findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
                findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
            } else {
                // Clearing through Glide drops any pending or cached load into ivDefect so an old
                // image cannot reappear in the emptied view.
                Glide.with(this).clear(ivDefect!!)
                ivDefect?.contentDescription = ""
                llDelete?.visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE

            }
            Common.showToast(context, getString(R.string.imageRemoved))
            dialog.dismiss()
        };
        dialog.show()
    }


    override fun onBackPressed() {
        val fAuditDir = File(sAuditDir)

        // A new defect that is abandoned leaves no orphan pictures: every captured file is
        // deleted. In edit mode the files belong to the saved defect and are kept.
        if (!isEdit && alImages.count() > 0)
            for (i in 0 until alImages.count()) {
                var file = File(fAuditDir, alImages[i])
                if (file.exists())
                    file.delete()
            }
        super.onBackPressed()
    }


    private fun init() {
        // Keys 0, 1 and 2 give the severity order minor, major, critical used for the defect
        // nature.
        alNature.add(KeyValue("0", getString(R.string.minor)))
        alNature.add(KeyValue("1", getString(R.string.major)))
        alNature.add(KeyValue("2", getString(R.string.critical)))
        tvDefectType = findViewById(R.id.tvDefectType)
        tvDefectCode = findViewById(R.id.tvDefectCode)
        tvDefectArea = findViewById(R.id.tvDefectArea)
        cvDefectType = findViewById(R.id.cvDefectType)
        cvDefectCode = findViewById(R.id.cvDefectCode)
        cvDefectArea = findViewById(R.id.cvDefectArea)
        ivDefectAdd = findViewById(R.id.ivDefectAdd)
        ivDefect = findViewById(R.id.ivDefect)
        etComments = findViewById(R.id.etComments)
        rvImages = findViewById(R.id.rvImages)
        tvDefect = findViewById(R.id.tvDefect)
        llDelete = findViewById(R.id.llDelete)
        ibLeft = findViewById(R.id.ibLeft)
        ibRight = findViewById(R.id.ibRight)
        rvTags =findViewById(R.id.rvTags)
        // Throws if no audit directory can be obtained; sAuditDir must be set before
        // setAvailableData and any dialog or back press that builds files from it.
        sAuditDir = Common.getAuditDir(applicationContext, sAuditCode, true)!!
        setAvailableData(false)
    }
}
