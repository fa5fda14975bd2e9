/*
 * Drives the app's start screens under Robolectric against a StandInServer that each test starts
 * fresh, points Common.SERVER_PROD at, and stops afterwards. Each test opens a screen, fills in
 * its fields and clicks. It then follows the launched Intent with next, which waits for the
 * launch, checks the screen's class and builds it, so a chain of screens is walked one launch at a
 * time. Outcomes are read from the Common.USER_INFO preferences, from the latest toast and from
 * the server's store.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.time.Duration

/** The start chain: splash, login, second factor, password change, module choice and logout. */
@RunWith(RobolectricTestRunner::class)
class StartChainTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter on each use, so the assertions see whatever the screens have written
     * to the same preferences file by then.
     */
    private val prefs get() = app.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)

    @Before fun start() {
        server = StandInServer()
        server.start()
        // Set before any screen is built; goodLoginReachesTheModuleChooserAndIsStored checks that
        // this same URL is stored as ApiUrl after login.
        Common.SERVER_PROD = server.baseUrl()
    }

    @After fun stop() = server.stop()

    /**
     * setup() takes the activity through create, start and resume before it is returned; the
     * default intent carries no extras.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits until [from] starts another screen, checks which, and opens it. */
    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        // nextStartedActivity removes the intent from Robolectric's queue, so the wait stores it
        // in started on the one poll that finds it; a second read would give a later launch or
        // null.
        var started: Intent? = null
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        // Fails here if a different screen was launched, before its intent is used to build the
        // wrong activity.
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Returns the login screen itself rather than what it starts, so a caller can either follow it
     * with next or check that it stayed put.
     */
    private fun login(user: String, password: String): LoginActivity {
        val login = open(LoginActivity::class.java)
        type(login, R.id.etUsername, user)
        type(login, R.id.etPassword, password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        return login
    }

    @Test fun launcherReachesTheLoginForm() {
        val splash = open(SplashActivity::class.java)
        // Moves the main looper's clock on by five seconds so that work the splash screen posted
        // with a delay can run; next then finds the launch it made.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val login = next(splash, LoginActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.etUsername).isShown)
        assertTrue(login.findViewById<View>(R.id.btnLogin).isShown)
    }

    @Test fun goodLoginReachesTheModuleChooserAndIsStored() {
        val login = login("ayesha", "ayesha123")
        val chooser = next(login, LoginSelectionActivity::class.java)
        assertEquals("Y", prefs.getString("LoggedIn", ""))
        assertEquals("1", prefs.getString("User", ""))
        assertEquals(server.baseUrl(), prefs.getString("ApiUrl", ""))
        // The chooser lists four modules for this user; other tests click positions 1 and 2 of
        // this same list.
        assertEquals(4, chooser.findViewById<RecyclerView>(R.id.rvSections).adapter!!.itemCount)
    }

    @Test fun wrongPasswordShowsTheServersMessageAndStays() {
        val login = login("ayesha", "nope")
        waitUntil(what = "toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        // Pumps before the negative checks, so a launch or a stored login that came after the
        // toast would still be caught.
        pump(200)
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("", prefs.getString("LoggedIn", ""))
    }

    @Test fun emptyFieldsAreRefusedBeforeAnyRequest() {
        val login = login("", "secret")
        // The toast is read straight after the click with no wait, so the empty-field check must
        // run on the form before any request.
        assertEquals(login.getString(R.string.enterUsername), ShadowToast.getTextOfLatestToast())
        type(login, R.id.etUsername, "ayesha")
        type(login, R.id.etPassword, "")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.enterPassword), ShadowToast.getTextOfLatestToast())
        pump(200)
        // ayesha's deviceId in the store staying empty is taken as the sign that no login request
        // reached the server.
        assertEquals("", server.store().byUsername("ayesha").deviceId)
    }

    private fun enterCode(verify: Activity, code: String) {
        val pin = verify.findViewById<ViewGroup>(R.id.pvOtp)
        // Puts one character of code in each box of the pin view; boxes past the code's end are
        // cleared, so a 6-digit code fills all of 6 boxes.
        for (i in 0 until pin.childCount) (pin.getChildAt(i) as EditText).setText(code.getOrNull(i)?.toString() ?: "")
        verify.findViewById<View>(R.id.btnSubmit).performClick()
    }

    @Test fun emailedCodeIsAcceptedAfterAWrongOneIsCounted() {
        val mfa = next(login("bilal", "bilal123"), MFAActivity::class.java)
        assertEquals(View.VISIBLE, mfa.findViewById<View>(R.id.llEmail).visibility)
        mfa.findViewById<View>(R.id.llEmail).performClick()
        val verify = next(mfa, VerifyLoginActivity::class.java)
        val code = server.store().byUsername("bilal").sentCode
        assertEquals(6, code.length)
        // Changes only the first digit so the code is sure to differ: a leading 1 becomes 2 and
        // anything else becomes 1, e.g. 123456 gives 223456 and 523456 gives 123456.
        enterCode(verify, if (code.startsWith("1")) "2" + code.drop(1) else "1" + code.drop(1))
        assertEquals(verify.getString(R.string.codeInc), ShadowToast.getTextOfLatestToast())
        // The wrong code is refused with a toast and no launch, and the right one is then entered
        // on the same screen.
        assertNull(shadowOf(verify).nextStartedActivity)
        enterCode(verify, code)
        next(verify, LoginSelectionActivity::class.java)
        assertEquals("Y", prefs.getString("LoggedIn", ""))
    }

    @Test fun singleAuthenticatorOptionOpensByItselfAndTheServerChecksTheCode() {
        val mfa = next(login("sana", "sana123"), MFAActivity::class.java)
        // Nothing is clicked on the MFA screen: with a single option it must start the verify
        // screen by itself.
        val verify = next(mfa, VerifyLoginActivity::class.java)
        // The code is taken from server.gaCode for sana, so it is the value the server checks.
        enterCode(verify, server.gaCode("sana"))
        next(verify, LoginSelectionActivity::class.java)
    }

    @Test fun forcedPasswordChangeIsKeptByTheServer() {
        val change = next(login("omar", "omar123"), PasswordChangeActivity::class.java)
        type(change, R.id.etOldPw, "omar123")
        type(change, R.id.etNewPw, "omar456")
        // The confirmation differs from the new password by one character, which must be refused
        // with the NewConfPw toast.
        type(change, R.id.etConfirmPw, "omar457")
        change.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(change.getString(R.string.NewConfPw), ShadowToast.getTextOfLatestToast())
        type(change, R.id.etConfirmPw, "omar456")
        change.findViewById<View>(R.id.btnSubmit).performClick()
        next(change, LoginSelectionActivity::class.java)
        // The server's store must hold the new password once the change goes through.
        assertEquals("omar456", server.store().byUsername("omar").password)
    }

    @Test fun choosingAModuleOpensItsHomeScreen() {
        val chooser = next(login("ayesha", "ayesha123"), LoginSelectionActivity::class.java)
        val sections = chooser.findViewById<RecyclerView>(R.id.rvSections)
        // A RecyclerView makes no view holders until it is measured and laid out; a 1000 by 2000
        // box is enough for position 1 to get one.
        sections.measure(0, 0); sections.layout(0, 0, 1000, 2000)
        sections.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        next(chooser, MainActivity::class.java)
        // Choosing position 1 must have set Common.isProtoware.
        assertTrue(Common.isProtoware)
    }

    @Test fun logoutReturnsToTheLoginFormAndClearsTheLogin() {
        val home = next(login("hina", "hina123"), LoginSelectionActivity::class.java)
        // The cast fails here unless the screen opened from the chooser is a BaseActivity.
        val main = next(home, MainActivity::class.java) as BaseActivity
        Common.logout(main)
        val form = next(main, LoginActivity::class.java)
        assertTrue(form.findViewById<View>(R.id.etUsername).isShown)
        assertEquals("", prefs.getString("User", ""))
        assertEquals("", prefs.getString("LoggedIn", ""))
        // Logout must also reach the server, whose store then marks hina as not logged in.
        assertTrue(!server.store().byUsername("hina").loggedIn)
    }
}
