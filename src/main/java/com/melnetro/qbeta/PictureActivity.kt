/*
 * Opens a PhotoView with one picture and closes itself if the picture cannot be shown. Remote
 * pictures load through Glide with a progress box that the request listener closes on success or
 * failure. Local pictures are loaded straight from a file once the file is found.
 */
package com.melnetro.qbeta

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.melnetro.qbeta.app.ProgressBox
import java.io.File

/**
 * Shows one picture full screen with pinch zoom. The "Picture" extra is either a URL or the path
 * of a local file.
 */
class PictureActivity : BaseActivity() {
    var photoView: PhotoView? = null
    var pbLoading = ProgressBox()
    /**
     * Raw value of the Picture extra; "" when the extra is missing, which then takes the
     * local-file branch and fails the exists check.
     */
    var sPicture = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_picture)
        sPicture = intent.getStringExtra("Picture") ?: ""
        photoView = findViewById(R.id.photoView)
        setPicture()
    }

    private fun setPicture() {
        // Case-insensitive, so both http and https addresses take this branch.
        if (sPicture.startsWith("http", true)) {
            // The progress box is shown only for network loads, and every exit of the listener
            // closes it.
            pbLoading.show(context)
            Glide.with(this)
                .load(sPicture)
                .listener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
                        dismissProgress()
                        Common.showToast(context, getString(R.string.errorLoadingImage))
                        finish()
                        // Returning false lets Glide finish its own failure handling after the
                        // toast and finish.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable?>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        dismissProgress()
                        // Returning false lets Glide put the drawable into the PhotoView as usual.
                        return false
                    }
                })
                .into(photoView as ImageView)
        } else {
            // Local pictures may come as a plain path or with a "file:" prefix.
            val file = File(sPicture.replace("file://", "").replace("file:", ""))
            if (file.exists()) {
                Glide.with(this).load(file).into(photoView as ImageView)
            } else {
                Common.showToast(context, getString(R.string.errorLoadingImage))
                finish()
            }
        }
    }

    /**
     * Any exception from dismissing the progress box is only printed, so a failed dismiss never
     * interrupts the load callbacks.
     */
    private fun dismissProgress() {
        try {
            pbLoading.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
