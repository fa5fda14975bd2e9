/*
 * Static helpers for the Robolectric tests. The main looper is paused, so nothing a screen posts
 * runs until pump or waitUntil moves it on. pump pairs a real sleep, which lets background threads
 * answer, with the same span of looper time, and waitUntil repeats that until a condition holds.
 * resetUploads has to run before each test because the uploader keeps its state in static fields.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Helpers shared by tests and the launcher: run the main looper, read the screen, take a PNG. */
object Screens {
    /** The upload engine's executor, running flag and request lists are static: drop what an earlier test left. */
    fun resetUploads() {
        // shutdownNow interrupts any running upload task; then the executor reference, the running
        // flag and both request lists are cleared.
        Common.esMainThread?.shutdownNow()
        Common.esMainThread = null
        Common.isThreadRunning.set(false)
        Common.alRequests.clear()
        Common.alRequestStarted.clear()
    }

    /** A GPS fix: location permissions granted, GPS and network on, both with a last known location at [latitude], [longitude]. */
    fun gpsFix(latitude: Double, longitude: Double) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        for (provider in listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(provider, true)
            // Each provider gets the same coordinates, stamped with the current time.
            shadowOf(lm).setLastKnownLocation(provider, android.location.Location(provider).also {
                it.latitude = latitude; it.longitude = longitude; it.time = System.currentTimeMillis()
            })
        }
    }

    /** Let background threads work and run what they posted to the (paused) main looper. */
    fun pump(millis: Long = 50) {
        // The real sleep comes first so worker threads can finish and post. Then the looper clock
        // moves the same span, so pump(300) runs anything posted with a delay of up to 300 ms.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * cond is checked before each pump, so a condition that already holds returns without moving
     * the looper. The deadline is wall-clock time, so 10_000 ms at 50 ms per pump is at most about
     * 200 passes, fewer when cond itself is slow.
     */
    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            pump()
        }
    }

    /** Starts the activity that [from] asked for last, if any, as the system would; else returns [from]. */
    fun follow(from: Activity): Activity {
        // Takes one entry off the queue, like the tests' own next.
        val next = shadowOf(from).nextStartedActivity ?: return from
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return org.robolectric.Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Texts of the TextViews a person would see (shown, non-empty), in tree order. */
    fun visibleTexts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
            // skipped whole.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Draws the activity's window (decor view) into a bitmap and writes it as PNG. */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        // The window must already be laid out, since createBitmap refuses a zero width or height.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
