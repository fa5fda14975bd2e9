/*
 * Builds the ticket form from the app.php answer passed in through arguments. Departments and
 * priorities fill their spinners, and picking a department refills the subject spinner from
 * alSubjects. Attachments come from the system file picker and are kept as paths in alFiles, which
 * showFiles draws as removable rows. submit() checks the choices in order. send() then posts
 * everything with OkHttp, keeping the submit button disabled and a ProgressBox shown until the
 * answer or failure is handled on the UI thread. A 200 answer asks SupportActivity to refresh its
 * tickets.
 */
package com.melnetro.qbeta

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * "Create ticket" page of SupportActivity: department, subject (of that department), priority,
 * message and attached files, sent to create-ticket.php on the support server. The choices come
 * from the app.php answer the activity hands over.
 */
class SupportNewFragment : Fragment() {

    /**
     * Request code that onActivityResult matches to recognise the file picker's result.
     */
    private val PICK_FILE = 301

    private var response = ""
    private var vRoot: View? = null
    /**
     * Paths of the files to attach, in the order they were picked. The whole list goes to
     * getCreateTicketParams on send.
     */
    private val alFiles = ArrayList<String>()
    /**
     * Null when the answer cannot be parsed. The spinners are then empty, and submit() stops at
     * the department check.
     */
    private var supportData: SupportActivity.SupportData? = null
    /**
     * Holds the current department's subjects in the same order as the subject spinner, so a
     * spinner position indexes it directly.
     */
    private var alSubjects = ArrayList<SupportActivity.NameId>()

    /**
     * The answer travels in the arguments bundle, which the framework keeps when it re-creates the
     * fragment; onCreate reads it back from there.
     */
    fun newInstance(response: String): SupportNewFragment {
        val args = Bundle()
        args.putString("Response", response)
        val fragment = SupportNewFragment()
        fragment.arguments = args
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        response = arguments?.getString("Response") ?: ""
        try {
            // A parse error is only logged and leaves supportData null.
            supportData = Gson().fromJson(response, SupportActivity.SupportModel::class.java)?.data?.supportData
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is also kept in vRoot because setSubjects, onActivityResult and submit look
        // views up after this method returns.
        val vRoot = inflater.inflate(R.layout.support_new, container, false)
        this.vRoot = vRoot
        val spDepartment = vRoot.findViewById<Spinner>(R.id.spDepartment)
        val spPriority = vRoot.findViewById<Spinner>(R.id.spPriority)
        val departments = supportData?.departments ?: ArrayList()
        // Spinner items come from the same department list that the listener and submit index, so
        // positions line up. A null name shows as blank.
        spDepartment.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, departments.map { it.name ?: "" })
        spPriority.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, (supportData?.priorities ?: ArrayList()).map { it.name ?: "" })
        spDepartment.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A spinner reports a selection for its first item once it is laid out, so the
                // first department's subjects appear without a tap. Each later pick replaces
                // alSubjects.
                setSubjects(departments[position].id)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        vRoot.findViewById<Button>(R.id.btnAttach).setOnClickListener {
            // ACTION_GET_CONTENT with any MIME type and CATEGORY_OPENABLE asks for files that can
            // be opened as a stream. The chooser is titled with the attachments label.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(intent, getString(R.string.attachments)), PICK_FILE)
        }
        vRoot.findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }
        return vRoot
    }

    /** Only the subjects of the chosen department are offered. */
    private fun setSubjects(departmentId: Int?) {
        // A department with a null id matches subjects whose departmentId is also null. The
        // spinner gets a new adapter each time, so its selection starts again at the first
        // subject.
        alSubjects = ArrayList((supportData?.subjects ?: ArrayList()).filter { it.departmentId == departmentId })
        vRoot!!.findViewById<Spinner>(R.id.spSubject).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, alSubjects.map { it.name ?: "" })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests, and cancelled picks, are ignored.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        // When no file path comes back for the URI, nothing is added and the user is asked for a
        // valid file.
        val sPath = Common.getFilePath(requireContext(), uri)
        if (sPath == null) {
            Common.showToast(requireContext(), getString(R.string.validFile))
            return
        }
        // The same path can be added twice; it then shows as two rows.
        alFiles.add(sPath)
        showFiles(vRoot!!.findViewById(R.id.llFiles), alFiles)
    }

    private fun submit() {
        val context = requireContext()
        // Each spinner position indexes the list its adapter was built from. An empty spinner
        // reports -1, getOrNull gives null, and the matching toast below is shown.
        val department = supportData?.departments?.getOrNull(vRoot!!.findViewById<Spinner>(R.id.spDepartment).selectedItemPosition)
        val subject = alSubjects.getOrNull(vRoot!!.findViewById<Spinner>(R.id.spSubject).selectedItemPosition)
        val priority = supportData?.priorities?.getOrNull(vRoot!!.findViewById<Spinner>(R.id.spPriority).selectedItemPosition)
        val etMessage = vRoot!!.findViewById<EditText>(R.id.etMessage)
        val sMessage = etMessage.text.toString().trim()
        // Checks run in order and only the first failure is shown. The network check comes last,
        // so nothing is posted while offline.
        when {
            department == null -> Common.showToast(context, getString(R.string.selectDepartmentFirst))
            subject == null -> Common.showToast(context, getString(R.string.selectSubjectFirst))
            priority == null -> Common.showToast(context, getString(R.string.selectPriorityFirst))
            sMessage == "" -> {
                Common.showToast(context, getString(R.string.enterMessageFirst))
                etMessage.requestFocus()
            }
            !Common.isNetworkAvailable(context) -> Common.showToast(context, getString(R.string.connected))
            else -> send(department.id.toString(), subject.id.toString(), sMessage, priority.id ?: "")
        }
    }

    private fun send(department: String, subject: String, message: String, priority: String) {
        val activity = requireActivity()
        val btnSubmit = vRoot!!.findViewById<Button>(R.id.btnSubmit)
        val progressBox = ProgressBox()
        try {
            progressBox.show(activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The button stays disabled while the request is out, so a second tap cannot post the same
        // ticket again. Both callbacks enable it again.
        btnSubmit.isEnabled = false
        val params = APIParams.getCreateTicketParams(department, subject, message, priority, alFiles)
        // A client of its own waits up to 100 seconds to connect and 300 seconds for the answer.
        val client = OkHttpClient().newBuilder().connectTimeout(100, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS).build()
        client.newCall(API.POST(activity.applicationContext, APIParams.create_ticket, params, true)!!).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a background thread, so view changes go through
                // runOnUiThread.
                activity.runOnUiThread {
                    btnSubmit.isEnabled = true
                    dismiss(progressBox)
                }
                Log.e("sResponse1", " : $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the UI thread, before switching threads; a response
                // body can be read only once.
                val sResponse = response.body?.string()
                Log.e("response", "$sResponse")
                activity.runOnUiThread {
                    btnSubmit.isEnabled = true
                    dismiss(progressBox)
                    try {
                        val model = Gson().fromJson(sResponse, SupportActivity.SupportModel::class.java)
                        // A body that is not the expected JSON is only logged. By then the button
                        // is enabled and the progress box is gone, so the user can send again.
                        if (model.status == 200) {
                            // On 200 the ticket list is refreshed when the host is
                            // SupportActivity; any other host only shows the toast.
                            Common.showToast(activity, getString(R.string.ticketCreated))
                            (activity as? SupportActivity)?.updateTickets()
                        } else {
                            // Any other status shows the server's message and leaves the form
                            // filled.
                            Common.showToast(activity, model.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Hide and dismiss run inside a try, so a failure of either is only logged.
     */
    private fun dismiss(progressBox: ProgressBox) {
        try {
            progressBox.dialog.hide()
            progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * One row per attached file; tapping a row takes the file off the list. Shared with
         * SupportReplyActivity.
         */
        fun showFiles(llFiles: LinearLayout, alFiles: ArrayList<String>) {
            llFiles.removeAllViews()
            // Each row captures its own path. A tap removes the first equal entry and redraws, so
            // with a file attached twice, one tap leaves one row.
            for (sFile in ArrayList(alFiles)) {
                val row = LayoutInflater.from(llFiles.context).inflate(R.layout.support_ticket_file, llFiles, false)
                row.findViewById<TextView>(R.id.tvFileName).text = File(sFile).name
                row.setOnClickListener {
                    alFiles.remove(sFile)
                    showFiles(llFiles, alFiles)
                }
                llFiles.addView(row)
            }
        }
    }
}
