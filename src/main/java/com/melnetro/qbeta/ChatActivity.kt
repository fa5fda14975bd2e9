/*
 * Shows and edits the comment thread for one audit. onCreate reads the audit code from the intent
 * into the SaveData view model, but only on a fresh start; it then rebuilds state from the view
 * model, binds views, loads the comments and wires up the send button and mention input. Each
 * server call (load, save, delete) runs on OkHttp's background thread and uses runOnUiThread
 * before it touches views, alComments or the adapters. alComments is the one list behind
 * RvComments: save and delete change it in place and then notify the adapter, while a load
 * replaces its contents and sets a new adapter. Mentions live inside the comment text as
 * (((name))) markers; they are turned into bold colored HTML for display and back into @name when
 * a comment is edited. editCommentId and replyId decide whether the next send edits, replies or
 * posts a new comment, and resetComments clears both after a successful save.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melnetro.qbeta.app.CircleTransform
import com.melnetro.qbeta.app.CommentsAudits
import com.melnetro.qbeta.app.ExpandableLayout
import com.melnetro.qbeta.app.Information
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.mentions.Mention
import com.melnetro.qbeta.mentions.Mentions
import com.melnetro.qbeta.mentions.QueryListener
import com.melnetro.qbeta.mentions.RecyclerItemClickListener
import com.melnetro.qbeta.mentions.SuggestionsListener
import com.melnetro.qbeta.models.User
import com.melnetro.qbeta.mentions.UsersAdapter
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.SaveData

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Acts as both the query listener and the suggestions listener for the Mentions helper built in
 * mentionInit, so mention events from the input field call back into onQueryReceived and
 * displaySuggestions.
 */
class ChatActivity : BaseActivity(), QueryListener, SuggestionsListener {
    /**
     * Becomes true after the first successful comment load. Later loads, such as those from
     * tapping an audit chip, skip setAudits, so the audit strip keeps its first adapter.
     */
    var bActivityLoaded = false
    var rvAuditCodes: RecyclerView? = null
    var rvAuditCode: RvAuditCode? = null
    var textQuotedMessage: TextView? = null
    var clReplyLayout: ConstraintLayout? = null
    var rvChatList: RecyclerView? = null
    var rvComments: RvComments? = null
    /**
     * Audit code from the launching intent; it is also the fallback target whenever auditCodeId is
     * empty.
     */
    var sAuditCode = ""
    var auditData = Audits()
    /**
     * Adapter position of the comment being replied to, or -1 when no reply is in progress; the
     * cancel button resets it.
     */
    private var quotedMessagePos = -1
    /**
     * Height the reply preview was last animated to. showQuotedMessage animates by the difference
     * from this value, and hideReplyLayout sets it back to 0.
     */
    var currentMessageHeight = 0
    /**
     * Set the first time comments load, so the expandable audit detail panel is added to
     * llViewMore only once.
     */
    var isViewMore = false
    var llViewMore: LinearLayout? = null
    var tvAuditCode: TextView? = null
    /**
     * Id of the comment loaded into the input by Edit. While non-empty, the next save updates that
     * comment instead of posting a new one.
     */
    var editCommentId = ""
    /**
     * Id of the comment being answered. It is sent with the save request and becomes the new
     * comment's parentId; it is empty for a top-level comment.
     */
    var replyId = ""
    val progressBox = ProgressBox()
    var bShowProgress = true
    private var mentions: Mentions? = null
    private var usersAdapter: UsersAdapter? = null
    /**
     * Audit chosen in the audit strip. It is empty until a chip is tapped, and from then on loads
     * target that audit; saveComments fills it with sAuditCode if it is still empty.
     */
    var auditCodeId = ""
    /**
     * Recomputed from auditCodeId by RvAuditCode.onBindViewHolder on every bind.
     */
    var auditCodeIdPos = -1
    /**
     * The list RvComments displays, because the adapter receives this same list object; every
     * change must be followed by a notify call on rvComments.
     */
    val alComments = ArrayList<Information>()
    /**
     * Auditors that can be mentioned, filled by mentionInit. It is used both for suggestion search
     * and for turning stored mention ids back into names.
     */
    val usersList = ArrayList<User>()
    /**
     * Survives configuration changes, which is why onCreate reads the intent only on a fresh
     * start.
     */
    val saveData: SaveData by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_chat)

        // On a fresh start the view model is cleared and filled from the intent. After recreation
        // the stored audit code is kept, and restoreData reads it back.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                saveData.auditCode = sAuditCode
                auditData = Common.getAuditData(context, sAuditCode)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs in both cases, so sAuditCode and auditData always come from the view model.
        restoreData()
        Common.isChatOpen = true
        // init must run before getComments because the load callback fills rvChatList and
        // llViewMore, which init looks up.
        init()
        // The response is handled through runOnUiThread, which posts to the main thread after
        // onCreate returns. As a result, mentionInit below has filled usersList before setComments
        // maps mention ids to names.
        getComments()
        eventCall()
        mentionInit()

        setupMentionsList()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        // A push or notification can open an audit that is not stored on this device.
        try { auditData = Common.getAuditData(context, sAuditCode) } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Binds the Mentions helper to the comment field and rebuilds usersList from the logged-in
     * account's auditors.
     */
    private fun mentionInit() {
        mentions = Mentions.Builder(this, findViewById(R.id.etComments))
                .suggestionsListener(this)
                .queryListener(this)
                .build()
        usersList.clear()
        for (au in Common.getLoginData(this).data?.loginData?.auditors!!) {
            val user = User()
            // Only auditors flagged quonda "Y" (any case) with a non-empty id can be mentioned.
            // Leaving out empty ids also keeps the empty piece after a trailing comma in a mention
            // id list from matching anyone in setComments and in the edit handler.
            if (au.quonda.equals("Y", true) && !au.id.toString().equals("", true)) {
                user.name = au.name
                user.id = au.id.toString()
                usersList.add(user)
            }
        }
    }

    /**
     * Shows suggestions in their own list. Tapping a row inserts that user into the input as a
     * mention through the Mentions helper.
     */
    private fun setupMentionsList() {
        val recyclerView = findViewById<RecyclerView>(R.id.mentions_list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        usersAdapter = UsersAdapter(this)
        recyclerView.adapter = usersAdapter
        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(this)
        { view, position ->
            val user: User? = usersAdapter?.getItem(position)
            if (user != null) {
                val item = Mention()
                item.mentionName = user.name
                item.mentionId = user.id.toString()
                mentions!!.insertMention(item)
            }
        })
    }

    /**
     * Called by the Mentions helper with the current mention query. The adapter is cleared and
     * refilled, so only the current matches show.
     */
    override fun onQueryReceived(query: String) {
        val users: List<User> = searchUsers(query)
        if (users.isNotEmpty()) {
            usersAdapter!!.clear()
            usersAdapter!!.currentQuery = query
            usersAdapter!!.addAll(users)
            showMentionsList(true)
        } else {
            showMentionsList(false)
        }
    }

    /**
     * The suggestion area stays visible either way. With no match, the empty view replaces the
     * list so the user sees that nothing matched.
     */
    private fun showMentionsList(display: Boolean) {
        findViewById<View>(R.id.mentions_list_layout).visibility = View.VISIBLE
        if (display) {
            findViewById<View>(R.id.mentions_empty_view).visibility = View.GONE
            findViewById<View>(R.id.mentions_list).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.mentions_list).visibility = View.GONE
            findViewById<View>(R.id.mentions_empty_view).visibility = View.VISIBLE
        }
    }

    /**
     * Matches without regard to case: a user qualifies if the query appears anywhere in the name
     * or at the start of the id. For the query "an", a user named "Joanna" with id "17" matches by
     * name, and a user with id "an5" matches by id. An empty query returns no users.
     */
    fun searchUsers(query: String): List<User> {
        val matchedUsers: MutableList<User> = ArrayList()
        if (query != "") {
            val find = query.lowercase()
            if (usersList.isNotEmpty()) {
                for (user in usersList) {
                    val username = user.name.lowercase()
                    val userId = user.id.lowercase()
                    if (username.contains(find) || userId.startsWith(find)) {
                        matchedUsers.add(user)
                    }
                }
            }
        }
        return matchedUsers
    }

    /**
     * Shows or hides the whole suggestion area, unlike showMentionsList, which only swaps the list
     * and the empty view inside it.
     */
    override fun displaySuggestions(display: Boolean) {
        try {
            if (display) {
                findViewById<View>(R.id.mentions_list_layout).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.mentions_list_layout).visibility = View.GONE
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun eventCall() {
        // Cancelling a reply clears both the reply target and the quoted position before
        // collapsing the preview.
        findViewById<View>(R.id.cancelButton).setOnClickListener {
            replyId = ""
            quotedMessagePos = -1
            hideReplyLayout()
        }

        findViewById<View>(R.id.btnSend).setOnClickListener{
            // An empty field is rejected with a toast; text made only of spaces still passes.
            if (findViewById<EditText>(R.id.etComments).text.toString().equals("", true)) {
                Toast.makeText(this, getString(R.string.pEnterComments), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // replyId is left set here so saveComments can still send it; only resetComments,
            // after a successful save, clears it.
            hideReplyLayout()
            saveComments()
        }
    }

    /**
     * Loads the comment thread and audit details for auditCodeId, or for sAuditCode while no audit
     * chip has been picked, and rebuilds the list from the response.
     */
    private fun getComments() {
        try {
            // If showing the progress box fails, the error is caught and the request is still
            // sent.
            progressBox.show(context)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // A new client with long timeouts (100 s to connect, 300 s to read) is built for each
        // call.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        var params = APIParams.commentsParams(sAuditCode, "Y")

        if (auditCodeId != "") {
            params = APIParams.commentsParams(auditCodeId, "Y")
        }

        val request: Request = API.POST(applicationContext, "quonda/audit-comments.php", params)!!
        client.newCall(request).enqueue(object : Callback {
            // Only the progress box is dismissed; the list keeps whatever it showed before.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's thread before switching to the UI thread; a missing
                // body makes the !! throw here.
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val data = Gson().fromJson(sResponse, KeyValue::class.java)
                        try {
                            Common.LOGOUT = data.logout
                        }
                        catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        bShowProgress = true
                        // Any status other than 200 shows the server message and closes the
                        // screen.
                        if (data.status == 200) {
                            // The audit strip is built only from the first successful response;
                            // later responses reuse it.
                            if (!bActivityLoaded)
                                setAudits(data)
                            setComments(data)
                            bActivityLoaded = true

                            try {
                                // The detail panel is built once; later loads, such as switching
                                // audits, leave the panel as it was first built.
                                if (isViewMore) {

                                } else {
                                    isViewMore = true
                                    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                    val layout = inflater.inflate(R.layout.view_more_layout, null) as LinearLayout

                                    // A one-element array, so the click lambda can flip the
                                    // expanded state it captures.
                                    val check = booleanArrayOf(false)
                                    val llDropDown = layout.findViewById<LinearLayout>(R.id.llDropDown)
                                    val ivDropdown = layout.findViewById<ImageView>(R.id.ivDropdown)
                                    val expandableLayout = layout.findViewById<ExpandableLayout>(R.id.expandable_layout)
                                    val tvAuditDetail = layout.findViewById<TextView>(R.id.tvAuditDetail)
                                    val tvPos = layout.findViewById<TextView>(R.id.tvPos)
                                    val tvSeason = layout.findViewById<TextView>(R.id.tvSeason)
                                    val tvStyle = layout.findViewById<TextView>(R.id.tvStyle)
                                    val tvOrderQty = layout.findViewById<TextView>(R.id.tvOrderQty)
                                    val tvSizes = layout.findViewById<TextView>(R.id.tvSizes)
                                    val tvColors = layout.findViewById<TextView>(R.id.tvColors)
                                    tvPos.text = data.data?.commentsData?.po
                                    tvSeason.text = data.data?.commentsData?.season
                                    tvStyle.text = data.data?.commentsData?.style
                                    tvSizes.text = data.data?.commentsData?.sizes
                                    tvColors.text = data.data?.commentsData?.colors
                                    tvOrderQty.text = data.data?.commentsData?.orderQty.toString()

                                    // Hide Views
                                    if (data.data?.commentsData?.po.equals("", true))
                                        layout.findViewById<View>(R.id.llPos).visibility = View.GONE
                                    if (data.data?.commentsData?.style.equals("", true))
                                        layout.findViewById<View>(R.id.llStyle).visibility = View.GONE
                                    if (data.data?.commentsData?.season.equals("", true))
                                        layout.findViewById<View>(R.id.llSeason).visibility = View.GONE
                                    if (data.data?.commentsData?.colors.equals("", true))
                                        layout.findViewById<View>(R.id.llColorM).visibility = View.GONE
                                    if (data.data?.commentsData?.sizes.equals("", true))
                                        layout.findViewById<View>(R.id.llSizes).visibility = View.GONE
                                    // A missing order quantity makes the !! throw; the surrounding
                                    // catch absorbs it before the panel is added.
                                    if (data.data?.commentsData?.orderQty!! == 0)
                                        layout.findViewById<View>(R.id.llQty).visibility = View.GONE

                                    // Only a report id that reads "69" shows the reference number
                                    // row. For any other report id, the PO and style values set
                                    // above are swapped between the two rows, and their labels are
                                    // swapped to match.
                                    val isReport69 = data.data?.commentsData?.reportId.toString().equals("69", true)
                                    if (isReport69){
                                        layout.findViewById<LinearLayout>(R.id.llReferenceNumber).visibility = View.VISIBLE
                                        val tvReferenceNumber = layout.findViewById<TextView>(R.id.tvReferenceNumber)
                                        tvReferenceNumber.text= data.data?.commentsData?.referenceNo
                                    }else{
                                        tvStyle.text = data.data?.commentsData?.po
                                        tvPos.text = data.data?.commentsData?.style
                                        layout.findViewById<TextView>(R.id.tvStyleLable).text = context.getString(R.string.PONumbers)
                                        layout.findViewById<TextView>(R.id.tvPoLable).text = context.getString(R.string.styles)
                                    }

                                    // Tapping the header toggles between expanded and collapsed,
                                    // rotating the arrow and switching the label text.
                                    llDropDown?.setOnClickListener {
                                        if (!check[0]) { // Expand
                                            ivDropdown.animate().rotation(180f).start()
                                            expandableLayout.expand(true)
                                            tvAuditDetail.text = context.getString(R.string.showLess)
                                            check[0] = true
                                        } else { // Collapse
                                            ivDropdown.animate().rotation(0f).start()
                                            expandableLayout.collapse(true)
                                            tvAuditDetail.text = context.getString(R.string.viewMore)
                                            check[0] = false
                                        }
                                    }
                                    llViewMore?.addView(layout)
                                }
                            }
                            catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            Common.showToast(context, data.message)
                            finish()
                        }
                    }
                    catch (e: java.lang.Exception) {
                        // Parsing or view errors are only logged; the progress box is still
                        // dismissed below.
                        Log.e("Exception --", e.toString())
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Sends the typed comment together with its mention ids, reply target and edit target. On
     * success, it copies the change into alComments without reloading from the server.
     */
    private fun saveComments() {
        try {
            progressBox.show(context)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // The save goes to the selected audit, which defaults to the launching audit.
        if (auditCodeId == "") {
            auditCodeId = sAuditCode
        }
        var comments = findViewById<EditText>(R.id.etComments).text.toString()
        // Replaces pairs of spaces in a single pass, so three spaces become two and four spaces
        // also become two.
        comments = comments.replace("  ", " ")
        val strComments = StringBuilder()
        val arComments = ArrayList<String?>()
        // Each mentioned name counts once, even if it was inserted twice. Ids are joined with a
        // trailing comma, so mentions of 12 and 34 give "12,34,".
        for (m in mentions!!.insertedMentions) {
            if (!arComments.contains(m.mentionName)) {
                arComments.add(m.mentionName)
                strComments.append(m.mentionId).append(",")
            }
        }

        Log.e("commentsss", "$strComments : $comments : ${mentions!!.insertedMentions.size} : $replyId")

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params = APIParams.getSaveCommentParams(auditCodeId, comments, replyId, editCommentId, strComments.toString())

        val request: Request = API.POST(applicationContext, "quonda/save-comments.php", params)!!
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response123", sResponse)
                runOnUiThread {
                    try {
                        val data = Gson().fromJson(sResponse, KeyValue::class.java)
                        if (data.status == 200) {
                            try {
                                Common.LOGOUT = data.logout
                            }
                            catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                            bShowProgress = false
                            val info = Information()
                            val arCom = ArrayList<String?>()
                            // Wraps each distinct mentioned name in (((...))) markers. replace
                            // hits every occurrence of the name in the text, whether or not it was
                            // typed as a mention.
                            for (m in mentions!!.insertedMentions) {
                                if (!arCom.contains(m.mentionName)) {
                                    arCom.add(m.mentionName)
                                    comments = comments.replace(
                                        m.mentionName, "(((" + m.mentionName + ")))"
                                    )
                                }
                            }
                            info.comments = comments

                            val mentions = StringBuilder()

                            var newComments = comments

                            // Splitting on the opening marker leaves each mention at the start of
                            // a piece, ending at the closing marker. For "hi (((Ann))) ok" the
                            // pieces are "hi " and "Ann))) ok"; the second yields Ann, which is
                            // replaced by a bold font tag and added to mentions as "Ann,".
                            val split1 = comments.split("(((")
                            for (m in split1) {
                                val index = m.indexOf(")))")
                                if (index > -1) {
                                    val mtn = m.substring(0, index)
                                    // The tag color is turned into a hex string and parsed back to
                                    // an int, and that int is written into the font tag's color
                                    // attribute.
                                    val strColorCode = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorTag))
                                    val innerComments = "<font color='" + Color.parseColor(strColorCode) + "'><b>" + mtn + "</b></font>"
                                    newComments = newComments.replace("(((" + mtn + ")))", innerComments)
                                    mentions.append(mtn).append(",")
                                }
                            }


                            info.mentions = mentions.toString()
                            // realComments keeps the marker form so Edit can turn the markers back
                            // into @name, while comments holds the HTML shown in the list.
                            info.realComments = comments
                            info.comments = newComments
                            info.mentionIds = strComments.toString()
                            info.dateTime = data.data?.responseData?.dateTime
                            info.id = data.data?.responseData?.commentId
                            // A parentId of 0 marks a top-level comment, which matches the
                            // parentId > 0 test in RvComments; reply ids come from the ids of
                            // listed comments.
                            if (replyId == "")
                                info.parentId = 0
                            else
                                info.parentId = replyId.toInt()
                            // The new entry is credited to the logged-in user, which lets
                            // RvComments show Edit and Delete on it while it is the last comment.
                            val loginData = Common.getLoginData(context).data?.loginData?.user
                            info.userId = loginData?.id
                            info.name = loginData?.name
                            info.picture = loginData?.profilePicture

                            // In edit mode the matching entry is updated in place, with its HTML
                            // and mention list rebuilt the same way as above; its position, author
                            // and parentId stay as they were. Otherwise the new comment is
                            // appended.
                            if (editCommentId != "") {
                                for (i in 0 until alComments.size) {
                                    if (editCommentId.equals(alComments[i].id.toString(), true)) {
                                        alComments[i].comments = comments

                                        val mentionsNew = StringBuilder()

                                        var newCommentsNew = comments

                                        val split1new = comments.split("(((")
                                        for (m in split1new) {
                                            val index = m.indexOf(")))")
                                            if (index > -1) {
                                                val mtn = m.substring(0, index)
                                                val strColorCodenew = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorTag))
                                                val innerCommentsNew = "<font color='" + Color.parseColor(strColorCodenew) + "'><b>" + mtn + "</b></font>"
                                                newCommentsNew = newCommentsNew.replace("(((" + mtn + ")))", innerCommentsNew)
                                                mentionsNew.append(mtn).append(",")
                                            }
                                        }

                                        alComments[i].mentions = mentionsNew.toString()
                                        alComments[i].realComments = comments

                                        alComments[i].comments = newCommentsNew
                                        alComments[i].mentionIds = strComments.toString()
                                        alComments[i].dateTime = data.data?.responseData?.dateTime
                                        break
                                    }
                                }
                            }
                            else {
                                alComments.add(info)
                            }
                            rvComments?.notifyDataSetChanged()
                            // Scrolls toward the end of the list so the new or edited comment
                            // comes into view.
                            rvChatList?.smoothScrollToPosition(alComments.size)

                            Common.showToast(context, getString(R.string.commentSaved))

                            // Clears the edit and reply targets so the next send posts a new
                            // top-level comment.
                            resetComments()
                        }
                        else {
                            Common.showToast(context, data.message)
                        }
                    }
                    catch (e: java.lang.Exception) {
                        Log.e("Exception --", e.toString())
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun resetComments() {
        editCommentId = ""
        replyId = ""
        findViewById<EditText>(R.id.etComments).setText("")
    }

    /**
     * Builds the horizontal audit strip from the response and hides it when there is exactly one
     * audit. A null audits list throws at the !!, and the catch leaves the strip without an
     * adapter.
     */
    private fun setAudits(data: KeyValue) {
        try {
            val manager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            rvAuditCodes?.layoutManager = manager
            rvAuditCode = RvAuditCode(this, data.data?.commentsData?.audits!! as ArrayList<CommentsAudits>)

            rvAuditCodes?.adapter = rvAuditCode

            if (data.data?.commentsData?.audits != null && data.data?.commentsData?.audits!!.size == 1)
                rvAuditCodes?.visibility = View.GONE
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds alComments from the response. Stored mention ids are mapped to names through
     * usersList, those names are wrapped in (((...))) markers, and the markers are rendered as
     * bold colored HTML.
     */
    private fun setComments(data: KeyValue) {
        try {
            alComments.clear()
            for (c in data.data?.commentsData?.comments!!) {
                val info = Information()

                val mentions = StringBuilder()

                // Mention ids arrive comma-separated. Ids with no matching user in usersList are
                // dropped, so those names stay plain text.
                val ids = c.mentions?.split(",")!!

                val arNames = ArrayList<String>()
                for (id in ids) {
                    for (user in usersList) {
                        if (id.equals(user.id.toString(), true)) {
                            arNames.add(user.name.toString())
                            break
                        }
                    }
                }

                var comments = c.comments
                for (name in arNames) {
                    // Every occurrence of a mentioned name in the text gets markers, including
                    // occurrences that were not typed as a mention.
                    comments = comments?.replace(name, "(((" + name + ")))")
                }

                var newComments = comments

                for (m in comments!!.split("(((")) {
                    val index = m.indexOf(")))")
                    if (index > -1) {
                        val mtn = m.substring(0, index)
                        val strColorCode = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorTag))
                        val innerComments = "<font color='" + Color.parseColor(strColorCode) + "'><b>" + mtn + "</b></font>"
                        newComments = newComments?.replace("(((" + mtn + ")))", innerComments)
                        mentions.append(mtn).append(",")
                    }
                }

                info.mentions = mentions.toString()
                info.realComments = comments
                info.comments = newComments
                info.mentionIds = c.mentions
                info.dateTime = c.dateTime
                info.id = c.id
                info.parentId = c.parentId
                info.userId = c.userId
                info.name = c.name
                info.picture = c.picture

                alComments.add(info)
            }

            // stackFromEnd keeps the newest comments, which sit at the end of the list, in view
            // when the list opens. A new adapter is set on every load, so rvComments always refers
            // to the adapter showing alComments.
            val manager = LinearLayoutManager(this)
            manager.stackFromEnd = true
            rvChatList?.layoutManager = manager
            rvComments = RvComments(this, alComments)
            rvChatList?.adapter = rvComments
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Horizontal list of the audits in this conversation. Tapping one reloads the comments for
     * that audit and moves the highlight to it.
     */
    inner class RvAuditCode(var context: Context, private var data: ArrayList<CommentsAudits>) : RecyclerView.Adapter<RvAuditCode.ViewHolder>() {
        private var mInflater = LayoutInflater.from(context)

        inner class ViewHolder(itemView: View, var data: ArrayList<CommentsAudits>) : RecyclerView.ViewHolder(itemView) {
            var tvDay = itemView.findViewById<TextView>(R.id.tvDay)!!
            var tvMonth = itemView.findViewById<TextView>(R.id.tvMonth)!!
            var tvCode = itemView.findViewById<TextView>(R.id.tvCode)!!
            var llCode = itemView.findViewById<LinearLayout>(R.id.llCode)!!
            var tvUser = itemView.findViewById<TextView>(R.id.tvUser)!!

            init {
                llCode.setOnClickListener {
                    try {
                        // auditCodeId must be set before getComments so that the request uses the
                        // tapped audit.
                        auditCodeId = data[adapterPosition].auditCode!!

                        getComments()

                        // This value is recomputed from auditCodeId during the rebind that
                        // notifyDataSetChanged triggers.
                        auditCodeIdPos = adapterPosition
                        notifyDataSetChanged()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.chat_audit_model, parent, false)
            return ViewHolder(view, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tvCode.text = data[position].auditCode
            holder.tvUser.text = data[position].auditor


            try {
                // The date is split on "-": the first part is shown as the day and the second as
                // the month, so "a-b-c" gives day a and month b. Text with no "-" throws on
                // get(1), and the catch leaves both texts unchanged.
                val time = data[position].auditDate
                val splitTimeValues = time?.split("-")
                holder.tvMonth.text = splitTimeValues?.get(1)
                holder.tvDay.text = splitTimeValues?.get(0)
            }
            catch (e: java.lang.Exception) {
                e.printStackTrace()
            }


            // The selection defaults to the launching audit until a chip is tapped.
            if (auditCodeId == "")
                auditCodeId = sAuditCode

            // count ends at the index of the selected audit. If no audit matches, the loop runs to
            // the end and count is the last index, so the last chip is highlighted; with an empty
            // auditCodeId, count stays -1 and no chip is highlighted.
            var count = -1
            if (auditCodeId != "")
                for (i in data) {
                    count++
                    if (i.auditCode.equals(auditCodeId, true)) {
                        break
                    }
                }
            auditCodeIdPos = count

            // Both branches set the colors and the background, because recycled holders would
            // otherwise carry over the previous item's styling.
            if (auditCodeIdPos == position) {
                holder.tvCode.setTextColor(getColor(R.color.white))
                holder.tvUser.setTextColor(getColor(R.color.white))
                holder.llCode.background = getDrawable(R.drawable.chat_text_round_green)
            }
            else {
                holder.tvUser.setTextColor(getColor(R.color.tabColor))
                holder.tvCode.setTextColor(getColor(R.color.tabColor))
                holder.llCode.background = getDrawable(R.drawable.chat_text_round)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }
    }

    /**
     * Binds alComments into chat rows. Top-level comments use the normal message layout, while
     * replies show their own text with the parent's text quoted. Row buttons start the edit,
     * reply, jump-to-parent and delete flows in the activity.
     */
    inner class RvComments(var context: Context, private var data: ArrayList<Information>) : RecyclerView.Adapter<RvComments.ViewHolder>() {

        private var mInflater = LayoutInflater.from(context)
        /**
         * Position to flash with an alpha animation the next time it is bound, or -1 for none.
         */
        var blinkItem = -1

        inner class ViewHolder(itemView: View, var data: ArrayList<Information>) : RecyclerView.ViewHolder(itemView) {
            var tvUser = itemView.findViewById<TextView>(R.id.tvUser)!!
            var ivUser = itemView.findViewById<ImageView>(R.id.ivUser)!!
            var llComments = itemView.findViewById<LinearLayout>(R.id.llComments)
            var tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)
            var llReplyComment = itemView.findViewById<LinearLayout>(R.id.llReplyComment)!!
            var tvMessageR = itemView.findViewById<TextView>(R.id.tvMessageR)!!
            var tvReplyR = itemView.findViewById<TextView>(R.id.tvReplyR)!!
            var tvReply = itemView.findViewById<TextView>(R.id.tvReply)
            var tvEdit = itemView.findViewById<TextView>(R.id.tvEdit)
            var tvDelete = itemView.findViewById<TextView>(R.id.tvDelete)

            init {
                // Loads the stored comment back into the input. Markers for known users become
                // @name, the Mentions helper is told about each of them, and editCommentId marks
                // the next send as an update.
                tvEdit.setOnClickListener {
                    val position = adapterPosition
                    var comments = data[position].realComments
                    val mentionIds = data[position].mentionIds
                    // Only mention ids that match a user in usersList are turned back into @name;
                    // the rest keep their markers in the text.
                    val ids = mentionIds!!.split(",")

                    val arNames = ArrayList<Information>()
                    for (id in ids) {
                        for (user in usersList) {
                            if (id.equals(user.id.toString(), true)) {
                                val info = Information()
                                info.mentionIds = user.id
                                info.mentions = user.name
                                arNames.add(info)
                                break
                            }
                        }
                    }

                    for (name in arNames) {
                        if (!name.mentionIds.equals("", true)) {
                            comments = comments?.replace("(((" + name.mentions + ")))", "@" + name.mentions)
                        }
                    }

                    findViewById<EditText>(R.id.etComments).setText(comments)
                    findViewById<EditText>(R.id.etComments).requestFocus()
                    editCommentId = data[position].id.toString()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(findViewById<EditText>(R.id.etComments), InputMethodManager.SHOW_IMPLICIT)

                    // Each name is searched for starting just past the previous match, so repeated
                    // and later names are found in order. The cursor is placed after each name
                    // before insertMention is called.
                    var localPos = 0
                    for (i in 0 until arNames.size) {
                        if (!arNames[i].mentions.equals("", true)) {
                            localPos = comments?.indexOf(
                                arNames[i].mentions.toString(), localPos + 1)!! + arNames[i].mentions!!.length
                            findViewById<EditText>(R.id.etComments).setSelection(localPos)


                            val item = Mention()
                            item.mentionId = arNames[i].mentionIds.toString()
                            item.mentionName = arNames[i].mentions
                            mentions!!.insertMention(item)
                        }
                    }
                    // After a short delay, the cursor moves to the end of the text, following the
                    // selection changes made while inserting mentions.
                    Handler().postDelayed({
                        val pos = findViewById<EditText>(R.id.etComments).text.length
                        findViewById<EditText>(R.id.etComments).setSelection(pos)
                    }, 350)
                }

                try {
                    // Remembers the replied-to comment's id and position, then shows its displayed
                    // HTML in the reply preview.
                    tvReply.setOnClickListener {
                        val position = adapterPosition
                        replyId = data[position].id.toString()
                        quotedMessagePos = position

                        Log.e("commentsss12", replyId + " : ")

                        val pMessage = data[position].comments

                        showQuotedMessage(pMessage!!)
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }

                // Jumps to the parent of a reply, then flashes that row. count stops at the
                // parent's index, or ends at the last index if the parent is no longer in the
                // list.
                tvReplyR.setOnClickListener {
                    val position = adapterPosition
                    var count = -1
                    for (i in data) {
                        count++
                        if (i.id == data[position].parentId) {
                            break
                        }
                    }
                    rvChatList?.smoothScrollToPosition(count)

                    (rvChatList?.adapter as RvComments).blinkItem(count)
                }

                // Asks for confirmation before deleting; the comment id is read at tap time from
                // the holder's current position.
                tvDelete.setOnClickListener {
                    dialog(data[adapterPosition].id.toString())
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.rv_chat_model, parent, false)
            return ViewHolder(view, data)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Visibility is reset on every bind because holders are recycled between top-level and
            // reply rows.
            holder.llComments.visibility = View.VISIBLE
            holder.llReplyComment.visibility = View.GONE
            holder.tvUser.text = data[position].name + " " + data[position].dateTime
            holder.tvMessage.text = Html.fromHtml(data[position].comments)
            Glide.with(context).load(data[position].picture).transform(CircleTransform(context)).into(holder.ivUser)

            try {
                // A null parentId throws at the !!, and the catch leaves the row in the normal
                // layout.
                if (data[position].parentId!! > 0) {
                    holder.llComments.visibility = View.GONE
                    holder.llReplyComment.visibility = View.VISIBLE
                    holder.tvReplyR.text = Html.fromHtml(data[position].comments)
                    // Linear search by id for the parent comment's text.
                    for (info in data) {
                        if (info.id == data[position].parentId) {
                            holder.tvMessageR.text = Html.fromHtml(info.comments)
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            holder.tvEdit.visibility = View.GONE
            holder.tvDelete.visibility = View.GONE

            // Edit and Delete are offered only on the last comment, and only when it belongs to
            // the logged-in user.
            if (position == data.size - 1) {
                val loginData = Common.getLoginData(context).data?.loginData?.user
                if (loginData?.id == data[position].userId) {
                    holder.tvEdit.visibility = View.VISIBLE
                    holder.tvDelete.visibility = View.VISIBLE
                }
            }

            // Flashes the row from transparent to half opacity over 200 ms, starting 100 ms after
            // binding.
            if (blinkItem == position) {
                val blinkAnimation = AlphaAnimation(0.0f, 0.5f)
                Handler().postDelayed({
                    blinkAnimation.duration = 200
                    holder.itemView.startAnimation(blinkAnimation)
                    blinkAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {}
                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }, 100)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Marks the row to flash and rebinds only that position.
         */
        fun blinkItem(pos: Int) {
            blinkItem = pos

            notifyItemChanged(pos)
        }
    }

    /**
     * Confirmation dialog: only Yes calls deleteComment, and both buttons close the dialog.
     */
    fun dialog(commentId: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText).text = getString(R.string.deleteComment)
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            deleteComment(commentId)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Deletes one comment on the server for the selected audit, or for the launching audit if none
     * was picked. On success, it drops every entry with that id from alComments.
     */
    private fun deleteComment(commentId: String) {
        try {
            progressBox.show(context)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        val client = OkHttpClient().newBuilder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        val params = APIParams.getDeleteCommentParams(auditCodeId.ifEmpty { sAuditCode }, commentId)

        val request: Request = API.POST(applicationContext, "quonda/delete-comment.php", params)!!
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val sResponse = response.body!!.string()
                Log.e("response", sResponse)
                runOnUiThread {
                    try {
                        val data = Gson().fromJson(sResponse, KeyValue::class.java)
                        if (data.status == 200) {
                            try {
                                Common.LOGOUT = data.logout
                            }
                            catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                            Common.showToast(context, getString(R.string.commentDeleted))

                            bShowProgress = false

                            // The kept entries go into a copy that is then copied back, so
                            // alComments stays the same object the adapter holds.
                            val arInfo = ArrayList<Information>()
                            for (i in alComments) {
                                if (!commentId.equals(i.id.toString(), true)) {
                                    arInfo.add(i)
                                }
                            }
                            alComments.clear()
                            alComments.addAll(arInfo)
                            rvComments?.notifyDataSetChanged()
                        }
                        else {
                            Common.showToast(context, data.message)
                        }
                    }
                    catch (e: java.lang.Exception) {
                        Log.e("Exception --", e.toString())
                    }
                    try {
                        progressBox.dialog.hide()
                        progressBox.dialog.dismiss()
                    }
                    catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Focuses the input, opens the keyboard and shows the quoted text in the reply preview,
     * resizing the preview only when the measured height changes.
     */
    private fun showQuotedMessage(message: String) {
        findViewById<EditText>(R.id.etComments).requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById<EditText>(R.id.etComments), InputMethodManager.SHOW_IMPLICIT)

        try {
            textQuotedMessage?.text = Html.fromHtml(message)
            // The preview's target height is the quote text's measured height doubled; a 40 px
            // text gives 80.
            val h: Int = getActualHeight(textQuotedMessage!!) * 2
            if (h != currentMessageHeight) {
                // A hidden preview is made visible after 50 ms, while the resize animation starts
                // right away.
                if (clReplyLayout?.visibility == View.GONE) {
                    Handler().postDelayed({
                        clReplyLayout?.visibility = View.VISIBLE
                    }, 50)
                }
                // The animation receives the current height and the change in height; going from
                // 80 to 120 passes 80 and 40.
                val nh = h - currentMessageHeight
                val anim = ResizeAnim(clReplyLayout!!, currentMessageHeight, nh)
                anim.duration = ANIMATION_DURATION
                clReplyLayout?.startAnimation(anim)
                currentMessageHeight = h
            }
        }
        catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Collapses the reply preview. It animates down from currentMessageHeight; after 250 ms it is
     * laid out above its position and hidden, and when the animation ends its height is pinned to
     * 0.
     */
    private fun hideReplyLayout() {
        try {
            val anim = ResizeAnim(clReplyLayout!!, currentMessageHeight, 0)
            anim.duration = ANIMATION_DURATION
            Handler().postDelayed({
                clReplyLayout?.layout(0, -clReplyLayout?.height!!, clReplyLayout?.width!!, 0)
                clReplyLayout?.requestLayout()
                clReplyLayout?.forceLayout()
                clReplyLayout?.visibility = View.GONE
            }, 250)
            clReplyLayout?.startAnimation(anim)
            // Reset right away, so the next showQuotedMessage grows the preview from zero.
            currentMessageHeight = 0
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    val params = clReplyLayout?.layoutParams
                    params?.height = 0
                    clReplyLayout?.layoutParams = params
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Measures with unspecified constraints, so the height reflects the full text rather than the
     * current on-screen size.
     */
    private fun getActualHeight(textView: TextView): Int {
        textQuotedMessage?.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        return textView.measuredHeight
    }

    /**
     * Looks up the views that the network callbacks fill and shows the launching audit code in the
     * header. sAuditCode must already be set at this point, and restoreData sets it earlier in
     * onCreate.
     */
    private fun init() {
        rvAuditCodes = findViewById(R.id.rvAuditCodes)
        textQuotedMessage = findViewById(R.id.textQuotedMessage)
        clReplyLayout = findViewById(R.id.clReplyLayout)
        rvChatList = findViewById(R.id.rvChatList)
        llViewMore = findViewById(R.id.llViewMore)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
    }

    companion object {
        /**
         * Duration in milliseconds of both reply preview resize animations.
         */
        const val ANIMATION_DURATION = 300L
    }
}
