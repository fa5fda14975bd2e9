/*
 * Drives the app under Robolectric against a StandInServer that is recreated for each test, and
 * checks both what the screens show and what the server recorded, read through Social.of(server).
 * Each test starts at the login form and moves between screens with next(). Robolectric does not
 * launch the activities that are started, so next() catches each started intent and builds that
 * activity itself. Lists are given a fixed size by laid() before rows are fetched. Asynchronous
 * work is awaited with Screens.waitUntil and pump, and offline-saved records reach the server only
 * after sync() runs SyncService.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import com.melnetro.qbeta.Screens.pump
import com.melnetro.qbeta.Screens.waitUntil
import com.melnetro.qbeta.activities.CreateUserActivity
import com.melnetro.qbeta.activities.UserActivities
import com.melnetro.qbeta.attendance.AttendanceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Social
import server.StandInServer
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** Audit chat with mentions and push; attendance, user activities and support tickets. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    /**
     * Recreated in start() for every test, so comments, attendance, activities and tickets stored
     * by one test are never seen by another.
     */
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so Social.of(server) is called again on every access and always reads the server
     * of the current test.
     */
    private val social get() = Social.of(server)

    /**
     * Common's fields are process-wide and outlive a test, so they are set again here after the
     * new server is started and its URL is known.
     */
    @Before fun start() {
        Screens.resetUploads()
        server = StandInServer()
        server.start()
        Common.SERVER_PROD = server.baseUrl()
        // The support endpoints live under the same base URL with "support/" appended.
        Common.SUPPORT_SERVER = server.baseUrl() + "support/"
        Common.isChatOpen = false
        // Fixes the reported GPS position for the whole test; the attendance test later expects
        // this latitude in the uploaded check-in.
        Screens.gpsFix(31.5204, 74.3587)
    }

    @After fun stop() = server.stop()

    /**
     * Polls until the activity under test has started another one, asserts the started class, then
     * builds that class with the same intent so its extras carry over, and runs setup() (create,
     * start, resume) on it.
     */
    private fun next(from: Activity, expected: Class<out Activity>): Activity {
        var started: Intent? = null
        // nextStartedActivity removes the intent from the queue when read, so it is captured
        // inside the same poll; a second read would return the following intent or null.
        waitUntil(what = "start of ${expected.simpleName}") { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        assertEquals(expected.name, started!!.component!!.className)
        return Robolectric.buildActivity(expected, started).setup().get()
    }

    /**
     * Measures the view exactly 1000 px wide and `height` px tall and lays it out at the origin.
     * Until this happens a RecyclerView has no size and binds no holders, so
     * findViewHolderForAdapterPosition would return null.
     */
    private fun <T : View> laid(v: T, height: Int = 2000): T = v.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, height)
    }

    /**
     * A 20000 px height lets rows far down the list be bound too; the !! fails the test if the
     * position is still not bound.
     */
    private fun row(list: RecyclerView, pos: Int): View = laid(list, 20000).findViewHolderForAdapterPosition(pos)!!.itemView

    /** Logs in through the login form and opens Quonda (the chooser's first tile). */
    private fun home(user: String = "ayesha"): MainActivity {
        // The password is derived from the user name by appending "123".
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(user)
        login.findViewById<EditText>(R.id.etPassword).setText("${user}123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val chooser = next(login, LoginSelectionActivity::class.java)
        // Row 0 of the sections grid is clicked, so the grid must be laid out first, which row()
        // does.
        row(chooser.findViewById(R.id.rvSections), 0).performClick()
        return next(chooser, MainActivity::class.java) as MainActivity
    }

    /**
     * Fires the menu item straight through the NavigationView's menu, without opening the drawer,
     * then waits for the activity that the item starts.
     */
    private fun drawer(from: Activity, item: Int, expected: Class<out Activity>): Activity {
        from.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        return next(from, expected)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Presses btnYes on whichever dialog was shown last, so it must follow directly after the
     * action that opens the confirmation.
     */
    private fun yes() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()

    // ---- audit chat and push ----

    /** Today's list, the Chat button of S1101. */
    private fun chat(): ChatActivity {
        val main = home()
        val list = main.findViewById<RecyclerView>(R.id.rvTodaysAudits)
        // The adapter is set and filled asynchronously; checking only itemCount would fail with a
        // null adapter.
        waitUntil(what = "today's list") { list.adapter != null && list.adapter!!.itemCount > 0 }
        // The audit is found by its code in the adapter's data, so the test does not depend on
        // where S1101 sits in today's list.
        val pos = (0 until list.adapter!!.itemCount).first { (list.adapter as TodaysAuditsFragment.TodayAudits).data[it].auditCode == "S1101" }
        // Binds the row once so the audit's data starts loading; the Chat button is only pressed
        // after that data is cached.
        row(list, pos)
        waitUntil(what = "audit data") { Common.getAuditDataSch(app, "S1101") != "" }
        // The row is fetched again after the wait, because the layout may have rebound a different
        // holder to that position.
        row(list, pos).findViewById<View>(R.id.btnChat).performClick()
        val chat = next(main, ChatActivity::class.java) as ChatActivity
        // rvComments turns non-null only once the thread has been loaded, which marks the chat as
        // ready.
        waitUntil(what = "thread") { chat.rvComments != null }
        return chat
    }

    private fun send(chat: ChatActivity, text: String) {
        // append, unlike setText, leaves the cursor at the end of the text, as typing would.
        chat.findViewById<EditText>(R.id.etComments).append(text)
        chat.findViewById<View>(R.id.btnSend).performClick()
    }

    /**
     * Sends a synthetic touch-down and, 10 ms later, a touch-up 5 px inside the row's top-left
     * corner. The mention suggestions are picked by touch here, not by performClick.
     */
    private fun tap(list: RecyclerView, pos: Int) {
        val child = row(list, pos)
        val x = child.left + 5f; val y = child.top + 5f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test fun aCommentWithAMentionIsKeptShownAndNotifiesTheMentionedUser() {
        val chat = chat()
        // An empty comment is refused with a toast. After pumping 200 ms the server still holds no
        // comment for the audit, so nothing was sent.
        send(chat, "")
        assertEquals(chat.getString(R.string.pEnterComments), toast())
        pump(200)
        assertTrue(social.comments["S1101"].isNullOrEmpty())

        chat.findViewById<EditText>(R.id.etComments).append("please check @Bil")  // typed: the cursor follows
        val users = chat.findViewById<RecyclerView>(R.id.mentions_list)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.mentions_list_layout).visibility)
        // Typing "@Bil" opens the suggestions, and the first suggestion is the full name that
        // matches the partial mention.
        assertEquals("Bilal Ahmed", (laid(users).findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.toString())
        tap(users, 0)
        send(chat, "the seams")
        waitUntil(what = "saved comment") { chat.alComments.size == 1 }
        val kept = social.comments["S1101"]!!.single()
        // The stored text has the typed "@Bil" replaced by the chosen full name, followed by the
        // rest of the message.
        assertEquals("please check Bilal Ahmed the seams", kept.get("comments").asString)
        // Mentions are stored as account ids, each followed by a comma, so one mention of account
        // 2 becomes "2,".
        assertEquals("2,", kept.get("mentions").asString)
        assertTrue(Screens.visibleTexts(row(chat.rvChatList!!, 0)).any { it.contains("Bilal Ahmed the seams") })
        // Only the mentioned account receives a notification; account 1 must have none.
        val note = server.store().account("2").notifications.single()
        assertEquals("Comments", note.get("type").asString)
        assertEquals("S1101", note.get("auditCode").asString)
        assertTrue(server.store().account("1").notifications.isEmpty())
    }

    @Test fun aReplyQuotesItsParentAndOnesOwnCommentCanBeDeleted() {
        val chat = chat()
        send(chat, "Lot 2 has loose threads")
        waitUntil(what = "first comment") { chat.alComments.size == 1 }
        // Tapping Reply on the first comment makes the next send a reply to it.
        row(chat.rvChatList!!, 0).findViewById<View>(R.id.tvReply).performClick()
        send(chat, "Rechecked, all fine")
        waitUntil(what = "reply") { chat.alComments.size == 2 }
        // Destructuring takes the first two stored comments, in the order the server kept them:
        // the parent, then the reply.
        val (parent, reply) = social.comments["S1101"]!!
        // The reply is linked to its parent by parentId, which equals the parent's id.
        assertEquals(parent.get("id").asInt, reply.get("parentId").asInt)
        val shown = row(chat.rvChatList!!, 1)
        // The reply row quotes the parent's text in tvMessageR and shows its own text in tvReplyR.
        assertEquals("Lot 2 has loose threads", shown.findViewById<TextView>(R.id.tvMessageR).text.toString())
        assertEquals("Rechecked, all fine", shown.findViewById<TextView>(R.id.tvReplyR).text.toString())

        assertFalse(row(chat.rvChatList!!, 0).findViewById<View>(R.id.tvDelete).isShown)  // only the last one
        // Only the last comment offers Delete, so the reply at position 1 is deleted.
        row(chat.rvChatList!!, 1).findViewById<View>(R.id.tvDelete).performClick()
        yes()
        waitUntil(what = "deleted") { chat.alComments.size == 1 }
        // After the delete only the parent's id remains on the server.
        assertEquals(listOf(parent.get("id").asInt), social.comments["S1101"]!!.map { it.get("id").asInt })
    }

    @Test fun aPushWithActionCommentIsKeptPostedAndItsTapOpensTheChatOfItsAudit() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("ayesha")
        login.findViewById<EditText>(R.id.etPassword).setText("ayesha123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Logging in and reaching the chooser leaves a session behind, which the splash screen
        // later uses to go on past login.
        next(login, LoginSelectionActivity::class.java)

        // A data-only message with Action "Comment", shaped as the app's messaging service
        // expects.
        val push = RemoteMessage.Builder("server@fcm.googleapis.com").setData(mapOf(
            "Id" to "77", "AuditCode" to "S1101", "Action" to "Comment", "Title" to "Bilal Ahmed",
            "Message" to "Ayesha Khan see lot 3", "Mentions" to "1,", "Name" to "Bilal Ahmed")).build()
        // The service is built directly and handed the message, as Firebase would deliver it.
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(push)
        // Receiving the message raises the unread count by one and posts exactly one system
        // notification.
        assertEquals(1, Common.unreadNotifications(app))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ayesha Khan see lot 3", shadowOf(posted).contentText.toString())

        // The pending intent's saved intent is what tapping the notification would fire; it is
        // replayed into SplashActivity.
        val tap = shadowOf(posted.contentIntent).savedIntent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        // Advances the main looper by five seconds so the splash screen's delayed step runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val remembered = next(splash, LoginActivity::class.java)
        val chooser = next(remembered, LoginSelectionActivity::class.java)
        // The audit code travels from the push through splash, login and chooser, ending in the
        // chat of that audit.
        val chat = next(chooser, ChatActivity::class.java) as ChatActivity
        assertEquals("S1101", chat.sAuditCode)
    }

    // ---- attendance, user activities, support ----

    private fun sync() {
        // Creates SyncService and delivers one start command, so records kept locally are
        // uploaded; the tests call it after each offline save.
        Robolectric.buildService(SyncService::class.java, Intent(app, SyncService::class.java)).create().startCommand(0, 1)
    }

    @Test fun checkInThenCheckOutAreKeptForTheDayAndASecondCheckInIsNotOffered() {
        val main = home()
        val attendance = drawer(main, R.id.attendance, AttendanceActivity::class.java)
        val checkIn = attendance.findViewById<Button>(R.id.btnCheckIn)
        // Check-in is offered only once a location is known; the fixed fix from start() makes it
        // appear.
        waitUntil(what = "location fix") { checkIn.isShown && checkIn.isEnabled }
        assertEquals("Mark Attendance", checkIn.text.toString())
        checkIn.performClick()
        waitUntil(what = "checked in") { !checkIn.isShown }
        sync()
        // The attendance key is "1/" followed by today's ISO date taken in the GMT+05:00 zone
        // rather than the JVM's default zone, and it must match how social.attendance is keyed.
        val day = "1/" + LocalDate.now(ZoneId.of("GMT+05:00"))
        waitUntil(what = "check-in upload") { social.attendance[day]?.size == 1 }
        assertEquals("31.5204", social.attendance[day]!![0].get("Latitude").asString)

        // Back on the screen: it shows the check-in and offers only the check-out.
        val again = Robolectric.buildActivity(AttendanceActivity::class.java).setup().get()
        // A fresh AttendanceActivity reads the stored check-in, so the same day now offers only
        // the check-out.
        val checkOut = again.findViewById<Button>(R.id.btnCheckOut)
        waitUntil(what = "state") { checkOut.isShown && checkOut.isEnabled }
        assertFalse(again.findViewById<View>(R.id.btnCheckIn).isShown)
        checkOut.performClick()
        yes()
        // Confirming the check-out closes the screen, which is the signal that it was saved.
        waitUntil(what = "checked out") { again.isFinishing }
        sync()
        waitUntil(what = "check-out upload") { social.attendance[day]?.size == 2 }
        // Both records stay under the same day's key, in the order check-in, then check-out.
        assertEquals(listOf("in", "out"), social.attendance[day]!!.map { it.get("Kind").asString })
    }

    @Test fun anActivityIsCreatedEditedListedAndDeleted() {
        val main = home()
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.tasksEntry, 0)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(UserActivities::class.java.name, started.component!!.className)
        // The controller is kept, so pause().resume() can later make the list reload.
        val listScreen: ActivityController<UserActivities> = Robolectric.buildActivity(UserActivities::class.java, started).setup()
        val activities = listScreen.get()
        waitUntil(what = "empty list") { activities.findViewById<View>(R.id.tvNoAudits).isShown }

        activities.findViewById<View>(R.id.btnUserActivity).performClick()
        val create = next(activities, CreateUserActivity::class.java)
        create.findViewById<EditText>(R.id.etDetails).setText("Visited the cutting floor")
        create.findViewById<View>(R.id.btnSave).performClick()
        // Saving is refused while no location has been picked, even when details are filled in.
        assertEquals(create.getString(R.string.selectLocationFirst), toast())
        create.findViewById<View>(R.id.cvLocation).performClick()
        // Answers the location picker's start as if it returned RESULT_OK with a key and a display
        // name, which the create screen shows as its location.
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra("Key", "2").putExtra("Value", "Lahore Knits"))
        create.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "saved") { create.isFinishing }
        // Exactly one activity exists after the first save; its code must survive the edit
        // unchanged.
        val code = social.activities.keys.single()

        // Pausing and resuming the list screen makes it fetch the activities again.
        listScreen.pause().resume()
        val list = activities.findViewById<RecyclerView>(R.id.rvActivities)
        waitUntil(what = "listed") { list.adapter?.itemCount == 1 }
        row(list, 0).findViewById<View>(R.id.btnEdit).performClick()
        val edit = next(activities, CreateUserActivity::class.java)
        assertEquals("Lahore Knits", edit.findViewById<TextView>(R.id.tvLocation).text.toString())
        edit.findViewById<EditText>(R.id.etDetails).setText("Visited the cutting and sewing floors")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil(what = "edited") { edit.isFinishing }
        // Editing keeps the same code and adds no new record.
        assertEquals(setOf(code), social.activities.keys)
        assertEquals("Visited the cutting and sewing floors", social.activities[code]!!.get("details").asString)

        listScreen.pause().resume()
        waitUntil(what = "relisted") { Screens.visibleTexts(row(list, 0)).any { it.contains("sewing floors") } }
        row(list, 0).findViewById<View>(R.id.btnDelete).performClick()
        yes()
        // Deleting the only activity brings back the empty-list placeholder, and the server holds
        // none.
        waitUntil(what = "deleted") { activities.findViewById<View>(R.id.tvNoAudits).isShown }
        assertTrue(social.activities.isEmpty())
    }

    @Test fun activitiesBeyondTheFirstPageLoadWhenTheListIsScrolledToItsEnd() {
        val main = home()
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.tasksEntry, 0)
        val listScreen = Robolectric.buildActivity(UserActivities::class.java, shadowOf(main).nextStartedActivity).setup()
        val activities = listScreen.get()
        // 21 activities are created, one more than the first page, which holds 20.
        repeat(21) { i ->
            activities.findViewById<View>(R.id.btnUserActivity).performClick()
            val create = next(activities, CreateUserActivity::class.java)
            create.findViewById<EditText>(R.id.etDetails).setText("Visit $i")
            create.findViewById<View>(R.id.cvLocation).performClick()
            shadowOf(create).receiveResult(shadowOf(create).nextStartedActivity, Activity.RESULT_OK,
                Intent().putExtra("Key", "2").putExtra("Value", "Lahore Knits"))
            create.findViewById<View>(R.id.btnSave).performClick()
            waitUntil(what = "saved") { create.isFinishing }
        }
        listScreen.pause().resume()
        val list = activities.findViewById<RecyclerView>(R.id.rvActivities)
        waitUntil(what = "first page") { list.adapter?.itemCount == 20 }
        // Scrolling to position 19, the last row of the first page, and laying the list out again
        // makes the scroll take effect. Reaching the end then loads the second page, which brings
        // the count to 21.
        laid(list).scrollToPosition(19)
        laid(list)
        waitUntil(what = "second page") { list.adapter?.itemCount == 21 }
    }

    private fun supportScreen(from: Activity): SupportActivity {
        val support = next(from, SupportActivity::class.java) as SupportActivity
        // The ViewPager's adapter is set asynchronously. Once it exists, the whole window is laid
        // out and pumped so the tab fragments create their views.
        waitUntil(what = "tabs") { support.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vpTabs).adapter != null }
        laid(support.window.decorView)
        pump()
        return support
    }

    private fun page(support: SupportActivity, i: Int) =
        support.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpTabs}:$i")!!.requireView()

    private fun choose(spinner: Spinner, pos: Int) {
        // A Spinner reports a new selection only after layout, so the window is laid out and
        // pumped for the selection listener to run.
        spinner.setSelection(pos)
        laid(spinner.rootView)
        pump()
    }

    @Test fun aTicketIsCreatedShowsUnderOpenAndGetsAReplyAndAnEmptySubjectIsRefused() {
        val main = home()
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.support, 0)
        val support = supportScreen(main)
        // Tab 2 holds the new-ticket form.
        val form = page(support, 2)
        form.findViewById<EditText>(R.id.etMessage).setText("Sync stops at 80 %")
        choose(form.findViewById(R.id.spDepartment), 2)  // Training: no subjects
        form.findViewById<View>(R.id.btnSubmit).performClick()
        // That department offers no subjects, so submitting is refused with a toast.
        assertEquals(support.getString(R.string.selectSubjectFirst), toast())
        choose(form.findViewById(R.id.spDepartment), 0)
        choose(form.findViewById(R.id.spSubject), 1)
        choose(form.findViewById(R.id.spPriority), 2)
        form.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting starts SupportActivity again; that new instance is the one inspected
        // afterwards.
        val reopened = supportScreen(support)
        val ticket = social.tickets.values.single()
        assertEquals("ayesha@example.com", ticket.get("email").asString)
        // Subject position 1 and priority position 2 are stored as these values.
        assertEquals("Sync problem", ticket.get("subject").asString)
        assertEquals("high", ticket.get("priority").asString)

        // Tab 0 lists the open tickets, and the new ticket is the only one there.
        val open = page(reopened, 0).findViewById<ListView>(R.id.lvTickets)
        assertEquals(1, open.adapter.count)
        // The item view is built directly from the adapter, because the ListView's own children
        // are not laid out here.
        val item = laid(open.adapter.getView(0, null, open))
        item.findViewById<View>(R.id.ivArrow).performClick()
        val details = next(reopened, SupportTicketActivity::class.java)
        waitUntil(what = "ticket") { details.findViewById<TextView>(R.id.tvMessage).text.toString() == "Sync stops at 80 %" }
        details.findViewById<View>(R.id.btnReply).performClick()
        val reply = next(details, SupportReplyActivity::class.java)
        reply.findViewById<EditText>(R.id.etMessage).setText("It works after the update, thanks")
        reply.findViewById<android.widget.CheckBox>(R.id.cbClose).isChecked = true
        reply.findViewById<View>(R.id.btnSend).performClick()
        waitUntil(what = "reply sent") { reply.isFinishing }
        // ticket was read before the reply was sent, so these checks see the reply history and the
        // "Y" closed flag set by ticking cbClose through that same stored object.
        assertEquals("It works after the update, thanks", ticket.getAsJsonArray("history")[0].asJsonObject.get("message").asString)
        assertEquals("Y", ticket.get("closed").asString)
    }
}
