package com.melnetro.qbeta

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.StandInServer
import java.io.File

/**
 * Not a test: starts the backend stand-in on 127.0.0.1, points the app at it, starts the app's
 * launcher activity under Robolectric, follows the screens it opens, prints the visible texts and
 * writes a screenshot. Its name misses Surefire's default includes, so `mvn test` skips it; run it
 * with `mvn -q test -Dtest=LaunchApp`.
 * System properties: launch.seconds (default 6), launch.png (default target/screenshots/launch.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        val server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        println("backend stand-in: ${server.baseUrl()}")
        val app = RuntimeEnvironment.getApplication()
        // If the package manager reports no launch intent, a MAIN/LAUNCHER intent limited to the
        // app's package is used instead.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var activity: android.app.Activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup().get()
        // launch.seconds may be fractional: 2.5 gives a 2500 ms window, and the default 6 gives
        // 6000 ms.
        val end = System.currentTimeMillis() + (System.getProperty("launch.seconds", "6").toDouble() * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            // Each round runs 100 ms of looper work and then replaces activity with any screen it
            // started, so a splash screen that opens another screen is followed along.
            Screens.pump(100)
            activity = Screens.follow(activity)
        }
        println("screen: ${activity.javaClass.simpleName} (targetSdk ${app.applicationInfo.targetSdkVersion}, sdk ${android.os.Build.VERSION.SDK_INT})")
        Screens.visibleTexts(activity.window.decorView).forEach { println("text: $it") }
        val png = Screens.screenshot(activity, File(System.getProperty("launch.png", "target/screenshots/launch.png")))
        println("screenshot: ${png.path}")
        // Stopped only after the screenshot is written, because the screen may still be talking to
        // the server up to then.
        server.stop()
    }
}
