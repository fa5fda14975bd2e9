package com.melnetro.qbeta

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnetro.qbeta.app.KeyValue
import java.io.File
import java.util.ArrayList
import java.util.Date

class DefectSubmitionActivity : BaseActivity() {

    var sAuditCode: String = ""
    var sPicture: String = ""
    var ivDefect: ImageView? = null
    var alDefectCode = ArrayList<KeyValue>()
    var aaDefectCode = ArrayList<KeyValue>()
    var alColorsType = ArrayList<KeyValue>()
    var sColorCode = ""
    var alImages = ArrayList<String>()
    val DEFECT_PICTURE: Int
    val SELECT_DEFECT_TYPE: Int
    val SELECT_DEFECT_CODE: Int
    val SELECT_DEFECT_AREA: Int
    val SELECT_STYLE: Int
    val SELECT_COLOR: Int
    val SELECT_SIZE: Int
    val SELECT_REPAIRABLE: Int
    val SELECT_NATURE: Int
    val GALLERY: Int
    var imagesAdapter: rvImagesAdapter? = null
    var ibLeft: ImageButton? = null
    var ibRight: ImageButton? = null
    var tvDefectType: TextView? = null
    var tvDefectCode: TextView? = null
    var tvDefectArea: TextView? = null
    var llDelete: LinearLayout? = null

    var photoFile: File? = null

    var iDefectNature = 0

    private var sAuditDir: String? = null


    private fun setGalleryPicture(data: Intent) {
        try
        {
            val sFileName = Common.getFileName(this, data.data!!)
            val sFilePath = Common.getFilePath(this, data.data!!)
            // Only names ending in .jpg, .png or .jpeg are accepted, in any case; a null name
            // throws and ends in the validPic toast below.
            if(!sFileName!!.endsWith(".jpg", true) && !sFileName.endsWith(".png", true) && !sFileName.endsWith(".jpeg", true))
            {
                Common.showToast(this, getString(R.string.validFile))
            }
            else
            {
                val file = File(sFilePath)
                // If the resolved path has no file, nothing happens and no message is shown.
                if(file.exists())
                {
                    try {
                        val ei = ExifInterface(file.absolutePath)
                        val orientation: Int = ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )


                        // Rotation failures are only logged, so an unreadable EXIF block still
                        // lets the image be copied.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                Common.rotateImage(file, 90F)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                Common.rotateImage(file, 180F)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                Common.rotateImage(file, 270F)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val curDate: Date = Date()
                    // Only the time of day counts here: 14:05:09 is 14*3600 + 5*60 + 9 = 50709
                    // seconds.
                    val iSeconds: Long =
                        (((curDate.hours * 3600) + (curDate.minutes * 60) + (curDate.seconds)).toLong())
                    // The name is the audit code, the seconds since local midnight and the audit's
                    // next image serial, so 14:05:09 gives "<audit>_50709_<serial>.jpg"; the
                    // seconds alone repeat every day and the serial keeps names apart.
                    val newImageName: String = sAuditCode + "_" + iSeconds + "_" + Common.getImageSerialNo(getContext(), sAuditCode) + ".jpg"
                    var imgSPI: File
                    var resized: File
                    val sDestDir = Common.getAuditDir(applicationContext, sAuditCode, true)
                    val imgFile = File(sDestDir)
                    imgSPI = File(imgFile, newImageName)
                    // The picked file is copied into the audit directory under the new name, so
                    // the source in the gallery is left unchanged apart from any EXIF rotation
                    // done above.
                    Common.copyFile(file, imgSPI)
                    sPicture = imgSPI.name
                    // The serial is recorded after the name is built, so the next picture gets a
                    // new serial.
                    Common.setImageSerialNo(getContext(), sAuditCode, sPicture)
                    Common.rotateToCorrectAngle(imgSPI)
                    if(ivDefect != null) ivDefect!!.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llDefectAdd).visibility = View.GONE

                    // The preview is a resized copy under sAuditDir, separate from the copy in the
                    // directory from getAuditDir, and only that copy is decoded into ivDefect.
                    resized = File(sAuditDir, imgSPI.name)
                    Common.resizeImage(imgSPI, resized, Common.DEFECT_IMG_MAX_SIZE)
                    var bMap = BitmapFactory.decodeFile(resized.absolutePath)
                    ivDefect?.setImageBitmap(bMap)
                    ivDefect?.contentDescription = imgSPI.name
                    alImages.add(sPicture)
                    imagesAdapter?.notifyDataSetChanged()
                    // The left and right arrows show only when more than two images are listed.
                    if (alImages.size > 2) {
                        ibLeft?.visibility = View.VISIBLE
                        ibRight?.visibility = View.VISIBLE
                    } else {
                        ibLeft?.visibility = View.GONE
                        ibRight?.visibility = View.GONE
                    }

                    // An image was just added, so this check always takes the else branch here; it
                    // mirrors the same block in setDefectPicture.
                    if (alImages.isEmpty()) {
                        llDelete?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.GONE
                    } else {
                        llDelete?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.VISIBLE
                    }

                    saveData.setAlImages(alImages)
                }
            }
        }
        catch (e:Exception)
        {
            Common.showToast(this, getString(R.string.validPic))
        }
    }

    private fun setStyleDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvStyle).contentDescription = sKey
        findViewById<TextView>(R.id.tvStyle).text = sValue
        saveData.setStyle(sValue)
        saveData.setStyleId(sKey)
    }

    private fun setColorDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvColor).contentDescription = sKey
        findViewById<TextView>(R.id.tvColor).text = sValue
        saveData.setColor(sValue)
        saveData.setColorId(sKey)
    }

    private fun setSizeDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvSize).contentDescription = sKey
        findViewById<TextView>(R.id.tvSize).text = sValue
        saveData.setSize(sValue)
        saveData.setSizeId(sKey)
    }

    private fun setRepairableDependentData(sKey: String, sValue: String) {
        findViewById<TextView>(R.id.tvRepairability).contentDescription = sKey
        findViewById<TextView>(R.id.tvRepairability).text = sValue
        saveData.setRepairable(sValue)
        saveData.setRepairableId(sKey)
    }

    private fun setDefectPicture() {
        try {
            // A null bitmap or a null photoFile throws here, and the catch below only logs it, so
            // the picture is dropped without a message.
            val cameraImage: Bitmap = Common.rotateBitmapOrientation(photoFile?.absolutePath)!!
            val saveImg = File(Common.getAuditDir(this, sAuditCode, true), sPicture)
            // A picture is recorded only when the bitmap was saved and sPicture has a name; an
            // empty sPicture skips all the updates that follow.
            if (Common.saveBitmap(cameraImage, saveImg) && sPicture != "") {
                val imgFile = File(sAuditDir)
                val newFile = File(imgFile, sPicture)
                // The rest runs only when a file with this name exists in sAuditDir, which need
                // not be the directory given by getAuditDir above.
                if (newFile.exists()) {
                    Common.setImageSerialNo(getContext(), sAuditCode, sPicture)
                    Common.rotateToCorrectAngle(newFile)
                    if (ivDefect != null) ivDefect!!.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llDefectAdd).visibility = View.GONE
                    val resizedFile = File(sAuditDir, newFile.name)
                    Common.resizeImage(
                        newFile, resizedFile, Common.DEFECT_IMG_MAX_SIZE
                    )
                    val bMap = BitmapFactory.decodeFile(resizedFile.absolutePath)
                    ivDefect?.setImageBitmap(bMap)
                    ivDefect?.contentDescription = newFile.name
                    alImages.add(sPicture)
                    imagesAdapter?.notifyDataSetChanged()
                    if (alImages.size > 2) {
                        ibLeft?.visibility = View.VISIBLE
                        ibRight?.visibility = View.VISIBLE
                    } else {
                        ibLeft?.visibility = View.GONE
                        ibRight?.visibility = View.GONE
                    }

                    if (alImages.isEmpty()) {
                        llDelete?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.GONE
                    } else {
                        llDelete?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotate).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llRotateRight).visibility = View.VISIBLE
                    }
                    saveData.setAlImages(alImages)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setDefectTypeDependentData(sKey: String, sValue: String) {
        sColorCode = ""
        // Colour lookup is case-insensitive on the type key; with no match sColorCode stays empty.
        for (i in alColorsType.indices) {
            if (alColorsType[i].key.equals(sKey, true)) {
                sColorCode = alColorsType[i].value
                break
            }
        }
        // The code list is cleared and the chosen code is reset, so a code from the previous type
        // can't stay selected.
        alDefectCode.clear()
        tvDefectType?.contentDescription = sKey
        tvDefectType?.text = sValue
        tvDefectCode?.contentDescription = ""
        tvDefectCode?.text = getString(R.string.selectDefectCode)
        // Codes are keyed "<type>-<code>"; keep those of the selected type without the prefix
        val updatedList = ArrayList<KeyValue>()
        for (i in aaDefectCode.indices) {
            if (aaDefectCode[i].key!!.startsWith("$sKey-")) {
                // replace removes every "<type>-" in the key, not just the leading one.
                updatedList.add(KeyValue(aaDefectCode[i].key?.replace("$sKey-", ""), aaDefectCode[i].value))
            }
        }
        updatedList.sort()
        alDefectCode.addAll(updatedList)
        saveData.setDefectType(sValue)
        saveData.setDefectTypeId(sKey)
    }

    private fun setDefectCodeDependentData(sKey: String, sValue: String) {
        tvDefectCode?.contentDescription = sKey
        tvDefectCode?.text = sValue

        saveData.setDefectCode(sValue)
        saveData.setDefectCodeId(sKey)
    }

    private fun setDefectAreaDependentData(sKey: String, sValue: String) {
        tvDefectArea?.contentDescription = sKey
        tvDefectArea?.text = sValue

        saveData.setDefectArea(sValue)
        saveData.setDefectAreaId(sKey)
    }



    var typeId = ""
    var codeId = ""
    private fun setDefectNatureDependentData(sKey: String, sValue: String, bIsManual: Boolean = false) {
        // The nature key must be an integer string; anything else throws NumberFormatException.
        iDefectNature = sKey.toInt()
        findViewById<TextView>(R.id.tvDefectNature).contentDescription = sKey
        findViewById<TextView>(R.id.tvDefectNature).text = sValue
        saveData.setDefectNature(sKey)
        // When the nature is chosen by hand, the type and code ids are kept in typeId and codeId
        // before both fields are reset.
        if(bIsManual)
        {
            codeId = tvDefectCode?.contentDescription.toString()
            typeId = tvDefectType?.contentDescription.toString()
            tvDefectType?.contentDescription = ""
            tvDefectType?.text = getString(R.string.selectDefectType)
            tvDefectCode?.contentDescription = ""
            tvDefectCode?.text = getString(R.string.selectDefectCode)
            // The area is read before setAvailableData, since the area field may be changed while
            // the data is reloaded.
            val sDefectAreaId = tvDefectArea?.contentDescription.toString()
            val sDefectAreaName = tvDefectArea?.text.toString()
            setAvailableData(true)
            // Restore the defect area once the available data has been reloaded
            Handler().postDelayed( {
                setDefectAreaDependentData(sDefectAreaId, sDefectAreaName)
            }, 500)
        }
    }

    /**
     * The list screen gets the options as "List", the current id as "Selected" and the title as
     * "name", and its reply comes back through onActivityResult under reqCode.
     */
    private fun gotoSelectionScreen(alData: ArrayList<KeyValue>, sSelectedId: String, sTitle: String, reqCode: Int) {
        val newIntent = Intent(applicationContext, SearchableListActivity::class.java)
        newIntent.putParcelableArrayListExtra("List", alData)
        newIntent.putExtra("Selected", sSelectedId)
        newIntent.putExtra("name", sTitle)
        startActivityForResult(newIntent, reqCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK &&
                (requestCode == SELECT_NATURE || requestCode == SELECT_DEFECT_TYPE || requestCode == SELECT_DEFECT_CODE
                        || requestCode == SELECT_DEFECT_AREA || requestCode == SELECT_STYLE
                        || requestCode == SELECT_COLOR || requestCode == SELECT_SIZE
                        || requestCode == SELECT_REPAIRABLE)) {
            // A missing extra turns into the text "null" through toString() and is stored as if it
            // were a value.
            val sKey = data?.getStringExtra("Key")
            val sValue = data?.getStringExtra("Value")
            if (requestCode == SELECT_DEFECT_TYPE) {
                setDefectTypeDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_DEFECT_CODE) {
                setDefectCodeDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_DEFECT_AREA) {
                setDefectAreaDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_STYLE) {
                setStyleDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_COLOR) {
                setColorDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_SIZE) {
                setSizeDependentData(sKey.toString(), sValue.toString())
            } else if (requestCode == SELECT_NATURE) {
                setDefectNatureDependentData(sKey.toString(), sValue.toString(), true)
            } else if (requestCode == SELECT_REPAIRABLE) {
                setRepairableDependentData(sKey.toString(), sValue.toString())
            }
            // super is called only for results that are handled here; a cancelled result or an
            // unknown request code never reaches it.
            super.onActivityResult(requestCode, resultCode, data)
        }
        if(resultCode == RESULT_OK && (requestCode == DEFECT_PICTURE || requestCode == GALLERY))
        {
            // The gallery branch needs a non-null Intent; a camera result reads photoFile and
            // ignores the Intent.
            if(requestCode == DEFECT_PICTURE) setDefectPicture() else if(requestCode == GALLERY) setGalleryPicture(data!!)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
