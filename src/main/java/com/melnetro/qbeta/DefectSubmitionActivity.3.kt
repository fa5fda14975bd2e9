package com.melnetro.qbeta

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ProgressBox
import org.json.JSONArray
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

class DefectSubmitionActivity : BaseActivity() {

    private var ibLeft: ImageButton? = null

    private var ibRight: ImageButton? = null

    private var imagesAdapter: rvImagesAdapter? = null

    private var ivDefect: ImageView? = null

    private var llDelete: LinearLayout? = null

    private var rvImages: RecyclerView? = null

    private var sPicture: String = ""
    var alImages = ArrayList<String>()
    private var sAuditDir: String? = null
    private var copyDefectToAll: String? = null
    private var sampleNo: String? = null
    private var sampleSize: String? = null
    // Restores the saved defect images into the views
    private fun restoreDefectDataAsync(progressBox: ProgressBox) {

        // Saved images replace the current list only when there are any, which keeps the existing
        // list on an empty restore.
        if (saveData.alImages.isNotEmpty()) {
            alImages = saveData.alImages
        }
        // Show the first saved image
        if (alImages.isNotEmpty()) {
            sPicture = alImages[0]
            // Setting resized image to image view
            ivDefect?.setVisibility(View.VISIBLE)
            val root = File(sAuditDir)
            val imgFile = File(root, sPicture)
            findViewById<View>(R.id.llDefectAdd).visibility = View.GONE

            // The resized copy goes to a file of the same name in the audit folder, so the
            // original is resized in place before it is decoded.
            val imageOld = File(sAuditDir, imgFile.name)
            Common.resizeImage(imgFile, imageOld, Common.DEFECT_IMG_MAX_SIZE)
            val bitmap = BitmapFactory.decodeFile(imageOld.absolutePath)
            ivDefect?.setImageBitmap(bitmap)
            ivDefect?.contentDescription = imgFile.name


            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rvImages?.layoutManager = layoutManager
            imagesAdapter = rvImagesAdapter(this, alImages)
            rvImages?.adapter = imagesAdapter


            // The scroll arrows appear only with three or more images; one or two fit without
            // scrolling.
            if(alImages.size > 2){
                ibLeft?.visibility = View.VISIBLE
                ibRight?.visibility = View.VISIBLE
            }else{
                ibLeft?.visibility = View.GONE
                ibRight?.visibility = View.GONE
            }

            // This branch is reached only when the list has images, so the controls are always
            // shown here.
            if(alImages.isEmpty()){
                llDelete?.visibility = View.GONE
                findViewById<View>(R.id.llRotate).visibility = View.GONE
                findViewById<View>(R.id.llRotateRight).visibility = View.GONE
            }else{
                llDelete?.visibility = View.VISIBLE
                findViewById<View>(R.id.llRotate).visibility = View.VISIBLE
                findViewById<View>(R.id.llRotateRight).visibility = View.VISIBLE
            }
            
        }
        // The dialog is dismissed even when there are no images, and a failure there is only
        // logged so the screen still opens.
        try {
            progressBox.dialog.dismiss()
            progressBox.dialog.hide()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    private fun checkSampleNo(){
        try {
            // Parsing runs inside the try, so a null or non-numeric sample number or size is
            // caught and the add-to-remaining button keeps its visibility. The button hides only
            // when copy-to-all is "Y" in any case and this is the last sample.
            if(copyDefectToAll.equals("Y", true)&& Integer.parseInt(sampleNo.toString())==Integer.parseInt(sampleSize.toString())){
                val btnAdd: View = findViewById(R.id.btnAddToRemaining)
                btnAdd.visibility = View.GONE
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun getDefectId(sAuditDir: String, index: String): String {
        try{
            val filename = File(sAuditDir, "defect-status.txt");
            if (filename.exists()) {
                val stringBuilder = StringBuilder()
                var line: String?
                val br = BufferedReader(FileReader(filename))
                // Lines are joined without separators before parsing the status file as one JSON
                // array.
                while (br.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
                br.close()
                val alDefectStatus = JSONArray(stringBuilder.toString())
                // The first entry whose "Index" matches case-insensitively wins; with no match, a
                // missing file or any read or parse error, an empty string is returned.
                for (i in 0 until alDefectStatus.length()) {
                    if (alDefectStatus.getJSONObject(i).getString("Index")
                            .equals(index, ignoreCase = true)
                    ) {
                        return alDefectStatus.getJSONObject(i).getString("DefectId")
                    }
                }

            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return ""
    }

}
