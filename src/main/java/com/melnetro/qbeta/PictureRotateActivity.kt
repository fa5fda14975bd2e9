/*
 * Shows one audit picture and rotates its file on disk by 90 degrees left or right. The SaveData
 * view model holds the picture name and audit code. It is cleared and filled from the intent
 * extras only on a fresh start, and restoreData copies it back into the fields on every onCreate,
 * so a recreated activity keeps the same picture. init shows the bitmap and stores the file name
 * in the image view's contentDescription, which rotateImage uses to find the file. Each rotate
 * button shows the progress box, rotates the file in the background through
 * Common.executeAsyncTask, then reloads the bitmap and closes the box.
 */
package com.melnetro.qbeta

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.SaveData
import java.io.File

class PictureRotateActivity : BaseActivity() {
    /**
     * Survives configuration changes, unlike the plain fields below, which restoreData refills
     * from it.
     */
    val saveData: SaveData by viewModels()

    private var pbLoading: ProgressBox = ProgressBox()

    var sAuditCode: String = ""
    var sPicture: String = ""
    var ivDefect: ImageView? = null

    @SuppressLint("LogNotTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_picture_rotate)
        // Extras are read only on a first launch. A missing Picture extra becomes the text "null",
        // while a missing AuditCode throws at the !!.
        if (savedInstanceState == null) {
            saveData.clear()
            sPicture = intent.getStringExtra("Picture").toString()
            sAuditCode = intent.getStringExtra("AuditCode")!!

            saveData.picture = sPicture
            saveData.auditCode = sAuditCode
        }
        // Must run before init, which builds the file path from sPicture and sAuditCode.
        restoreData()
        init()
        eventCall()
    }

    @SuppressLint("LogNotTimber")
    private fun restoreData() {
        sPicture = saveData.picture
        sAuditCode = saveData.auditCode
    }

    @SuppressLint("ClickableViewAccessibility", "UnusedMaterialScrollCapture")
    private fun eventCall() {
        findViewById<View>(R.id.btnRotate).setOnClickListener {
            try {
                // Showing the box is wrapped in a try so that a failure there does not stop the
                // rotation.
                pbLoading.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            rotateImage("L")
        }
        findViewById<View>(R.id.btnRotateRight).setOnClickListener {
            try {
                pbLoading.show(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            rotateImage("R")
        }
        // The touch listeners only set the pressed state on ACTION_DOWN and return false, so the
        // click listeners still receive the click.
        findViewById<View>(R.id.btnRotateRight).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<View>(R.id.btnRotateRight).isPressed = true
                }
            }
            false
        }
        findViewById<View>(R.id.btnRotate).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<View>(R.id.btnRotate).isPressed = true
                }
            }
            false
        }
        invalidateOptionsMenu()
    }

    @SuppressLint("LogNotTimber")
    private fun rotateImage(r: String) {
        Common.executeAsyncTask(
            lifecycleScope, onPreExecute = {

            }, doInBackground = {
                val picFile = File(Common.getAuditDir(applicationContext, sAuditCode, true), ivDefect!!.contentDescription.toString())
                if (picFile.exists()) {
                    // Common.rotateImage rewrites the file: "L" turns it -90 degrees and "R" turns
                    // it 90 degrees. The file is rotated only if it exists.
                    try {
                        if (r.equals("L", ignoreCase = true))
                            Common.rotateImage(picFile, -90f)
                        if (r.equals("R", ignoreCase = true))
                            Common.rotateImage(picFile, 90f)
                    } catch (ex: Exception) {
                        Log.e("Exception1", ex.toString())
                        ex.printStackTrace()
                    }

                }
                picFile.name
            }, onPostExecute = {
                try {
                    // The bitmap is decoded again from the same file on the UI thread, so the view
                    // shows the rotated result.
                    val filePath = File(Common.getAuditDir(context, sAuditCode, true), ivDefect!!.contentDescription.toString())
                    val myBitmap = BitmapFactory.decodeFile(filePath.absolutePath)
                    ivDefect!!.setImageBitmap(myBitmap)
                    try {
                        // The box is closed inside the outer try, after the new bitmap has been
                        // set.
                        pbLoading.dialog.dismiss()
                        pbLoading.dialog.hide()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    Log.e("Exception2", e.toString())
                    e.printStackTrace()
                }
            }
        )
    }

    private fun init() {
        ivDefect = findViewById(R.id.ivDefect)
        // The picture is loaded only if the file exists in the audit directory. Its name goes into
        // contentDescription so that rotateImage can rebuild the same path.
        val picFile = File(Common.getAuditDir(applicationContext, sAuditCode, true), sPicture)
        if (picFile.exists()) {
            ivDefect!!.contentDescription = picFile.name
            val myBitmap = BitmapFactory.decodeFile(picFile.absolutePath)
            ivDefect!!.setImageBitmap(myBitmap)
        }
    }
}
