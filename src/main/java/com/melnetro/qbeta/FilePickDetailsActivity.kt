/*
 * Lets the user attach files of one category (Word, PDF, Excel, or presentation/archive) to an
 * audit and keeps the list in a per-type JSON file belonging to that audit. On first creation
 * onCreate copies the audit code, type and extensions from the intent into the SaveData view
 * model, and restoreData then reads them back so they survive recreation. init binds the views,
 * derives the attachments file name from the type, and setAvailableData loads the stored JSON into
 * alFiles. Picking a file runs through showFileChooser and onActivityResult, then saveData copies
 * it into the audit directory and update rewrites the JSON and rebinds the list; the remove dialog
 * deletes a copy and also ends in update.
 */
package com.melnetro.qbeta

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.melnetro.qbeta.app.KeyValue
import com.melnetro.qbeta.models.SaveData

import java.io.File
import java.util.Objects

class FilePickDetailsActivity : BaseActivity() {

    var cvFile: CardView? = null
    var tvCurrentlyFile: TextView? = null
    var rvFile: RecyclerView? = null
    /**
     * Audit identifier taken from the intent and restored from SaveData; it locates both the audit
     * directory and the attachments file.
     */
    var sAuditCode: String = ""
    /**
     * One-letter category "W", "P", "E" or "F"; showFileChooser and onActivityResult compare it
     * ignoring case, while setAvailableData and update compare it exactly.
     */
    var sType: String = ""
    var acceptedFileExtensions: Array<String> = emptyArray()
    var ivFile: ImageView? = null
    /**
     * Name of the per-type attachments file; it stays empty until init sets it to
     * "attachments-<type>.txt".
     */
    var sFile: String = ""
    /**
     * Each entry holds the sanitized file name as key and the absolute path of the copied file as
     * value; it feeds the adapter, the badge count and the JSON written by update.
     */
    private var alFiles: ArrayList<KeyValue> = ArrayList()
    var filesAdapter: RvFilesAdapter? = null
    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    val FILE_CHOOSER: Int = 206
    var tvActivity: TextView? = null
    var tvAuditCode: TextView? = null
    /**
     * The view model outlives configuration changes, which is why the intent values are copied
     * into it only once.
     */
    val saveData: SaveData by viewModels()
    var tvBadge: TextView? = null
    var llListOfFiles: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_file_pick_details)
        // Only on a fresh start: after recreation the view model already holds the values, and
        // clearing it would lose them. A missing extra throws at the !! and is caught here, so the
        // remaining fields keep their defaults.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                sAuditCode = intent.getStringExtra("AuditCode")!!
                sType = intent.getStringExtra("Type")!!
                acceptedFileExtensions =
                    intent.getStringArrayListExtra("Extensions")!!.toTypedArray()
                saveData.auditCode = sAuditCode
                saveData.type = sType
                saveData.acceptedFileExtensions = acceptedFileExtensions
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Must run before init, because init uses sType to build sFile and to choose labels.
        restoreData()
        init()
        eventCall()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        sType = saveData.type
        acceptedFileExtensions = saveData.acceptedFileExtensions
    }

    private fun eventCall() {
        cvFile?.setOnClickListener {
            showFileChooser()
        }
    }

    fun showFileChooser() {
        // Any unrecognised type falls back to the Word MIME types.
        val mimeTypes = if (sType.equals("W", true))
            arrayOf(
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            )
        else if (sType.equals("P", true)) {
            arrayOf("application/pdf")
        } else if (sType.equals("E", true)) {
            arrayOf(
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            )
        } else if (sType.equals("F", true)) {
            arrayOf(
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/zip",
                "application/vnd.android.package-archive"
            )
        } else {
            arrayOf(
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            )
        }
        var intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, FILE_CHOOSER)
    }

    /**
     * Sets the type-specific labels, then loads any stored attachments. When the file content is
     * empty, the "no documents/files attached" text and the badge "0" set in init remain.
     */
    private fun setAvailableData() {
        when (sType) {
            "W" -> {
                tvActivity?.text = getString(R.string.attachmentsWord)
                ivFile?.setImageResource(R.drawable.icon_word)
                tvCurrentlyFile?.text = getString(R.string.currentlyNoDocumentsAttached)
            }
            "P" -> {
                tvActivity?.text = getString(R.string.attachmentsPDF)
                ivFile?.setImageResource(R.drawable.icon_pdf)
                tvCurrentlyFile?.text = getString(R.string.currentlyNoDocumentsAttached)
            }
            "F" -> {
                tvActivity?.setText(getString(R.string.attachmentsFiles))
                ivFile?.setImageResource(R.drawable.icon_file)
                tvCurrentlyFile?.text = getString(R.string.currentlyNoFilesAttached)
            }
            "E" -> {
                tvActivity?.text = getString(R.string.attachmentsExcel)
                ivFile?.setImageResource(R.drawable.icon_excel)
                tvCurrentlyFile?.text = getString(R.string.currentlyNoDocumentsAttached)
            }
        }
        //refresh list of files
        val fileContent = Common.readAuditFile(context, sAuditCode, sFile)
        if (fileContent != "") {
            try {
                // The custom deserializer is registered for FileData so that the entries of
                // AttachmentsData.files are parsed through it.
                val gson = GsonBuilder().registerTypeAdapter(
                    AttachmentsActivity.FileData::class.java,
                    AttachmentsActivity.FileDeserializer()
                )
                    .create()
                val allData = gson.fromJson(
                    fileContent,
                    AttachmentsActivity.AttachmentsData::class.java
                )
                // Cleared before refilling, so calling this again does not duplicate entries.
                alFiles.clear()
                tvBadge?.text = allData.files?.size.toString()
                if (sType == "F") {
                    // The plural string is used only when there are more than one file: 2 selects
                    // filesAreAttached, while 1 selects fileIsAttached.
                    val numFiles: String =
                        if (allData.files!!.size > 1) {
                            getString(R.string.currently) + ", " + allData.files?.size + " " + getString(R.string.filesAreAttached)
                        } else {
                            getString(R.string.currently) + ", " + allData.files?.size + " " + getString(R.string.fileIsAttached)
                        }
                    tvCurrentlyFile?.text = numFiles
                } else {
                    val numFiles: String =
                        if (allData.files!!.size > 1) {
                            getString(R.string.currently) + ", " + allData.files?.size + " " + getString(R.string.documentsAreAttached)
                        } else {
                            getString(R.string.currently) + ", " + allData.files?.size + " " + getString(R.string.documentIsAttached)
                        }
                    tvCurrentlyFile?.text = numFiles
                }
                // A null path makes the !! throw. The catch below then leaves alFiles holding only
                // the entries added so far, and setFiles is not called.
                for (d in allData.files!!) {
                    alFiles.add(KeyValue(d.file, d.path!!))
                }
                if (alFiles.size == 0) {
                    llListOfFiles?.visibility = View.GONE
                } else {
                    llListOfFiles?.visibility = View.VISIBLE
                }
                setFiles()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setFiles() {
        // A new adapter is built on each call because saveData can replace the alFiles reference,
        // and an older adapter would keep pointing at the previous list.
        rvFile?.layoutManager = LinearLayoutManager(this)
        filesAdapter = RvFilesAdapter(this, alFiles)
        rvFile?.adapter = filesAdapter
        filesAdapter?.notifyDataSetChanged()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The chosen name is checked by extension, ignoring case: "Report.XLSX" passes for type
        // "e". Type "F" accepts ppt, pptx, zip and rar, and any other type rejects every file.
        if (resultCode == RESULT_OK && requestCode == FILE_CHOOSER) {
            val fileUri: Uri? = data?.data
            val sName: String? = Common.getFileName(this, fileUri!!)
            var iStatus = 1
            if (sType.equals("P", true)) {
                if (!sName!!.endsWith(".pdf", true))
                    iStatus = -1
            } else if (sType.equals("E", true)) {
                if (!sName!!.endsWith(".xlsx", true) && !sName.endsWith(".xls", true))
                    iStatus = -1
            } else if (sType.equals("F", true)) {
                if (!sName!!.endsWith(".pptx", true) && !sName.endsWith(".ppt", true) &&
                    !sName.endsWith(".zip", true) && !sName.endsWith(".rar", true)
                ) iStatus = -1
            } else if (sType.equals("W", true)) {
                if (!sName!!.endsWith(".docx", true) && !sName.endsWith(".doc", true))
                    iStatus = -1
            } else {
                iStatus = -1
            }

            // The path is resolved only for copying, while the stored name is the sanitized
            // display name.
            val path: String? = Common.getFilePath(this, data!!.data!!)
            // Keeps only ASCII letters, digits, hyphen and dot, so "My report (1).pdf" becomes
            // "Myreport1.pdf". Duplicate detection in saveData compares these sanitized names.
            val fileName = sName?.replace("[^A-Za-z0-9-.]".toRegex(), "")

            if (iStatus == 1) {
                saveData(path!!, fileName!!)
            } else {
                Common.showToast(this, getString(R.string.validFile))
            }
        }
    }

    /**
     * A name that is already a key in alFiles is rejected with a toast. Otherwise the entry is
     * added before the copy runs, and update then persists the new list.
     */
    private fun saveData(filepath: String, fileName: String) {

        var filesDir: File = File(Common.getAuditDir(applicationContext,sAuditCode,true))
        var file: File = File(filepath)
        var outputFile: File = File(filesDir, fileName)

        var isFileExists = false
        for (kv: KeyValue in alFiles)
            if (kv.key == fileName) {
                isFileExists = true
                break
            }

        if (isFileExists) {

            Common.showToast(this, "File already exist!")

        } else {

            alFiles.add(KeyValue(fileName, outputFile.absolutePath))

            Common.copyFile(file, outputFile)

            // The reference is replaced by Common.noRepeat's result, and update rebuilds the
            // adapter through setFiles.
            alFiles = Common.noRepeat(alFiles)

            if (alFiles.isNotEmpty()) {
                llListOfFiles?.visibility = View.VISIBLE
            }
            update()
        }
    }

    /**
     * Refreshes the badge and count text from alFiles and then rewrites the whole attachments file
     * from it, stamped with the login user, the audit code and Common.getDateTime(). Called after
     * both adding and removing a file.
     */
    fun update() {
        tvBadge?.text = alFiles.size.toString()
        if (sType == "F") {
            val sFiles = if (alFiles.size > 1) {
                getString(R.string.currently) + ", " + alFiles.size + " " + getString(R.string.filesAreAttached)
            } else {
                getString(R.string.currently) + ", " + alFiles.size + " " + getString(R.string.fileIsAttached)
            }
            tvCurrentlyFile?.text = sFiles
        } else {
            val sFiles = if (alFiles.size > 1) {
                getString(R.string.currently) + ", " + alFiles.size + " " + getString(R.string.documentsAreAttached)
            } else {
                getString(R.string.currently) + ", " + alFiles.size + " " + getString(R.string.documentIsAttached)
            }
            tvCurrentlyFile?.text = sFiles
        }

        //save files path in attachment file
        val allData: AttachmentsActivity.AttachmentsData =
            AttachmentsActivity.AttachmentsData()
        allData.user = Common.getLoginData(context).data?.loginData?.user?.id
        allData.auditCode = sAuditCode
        allData.dateTime = Common.getDateTime()
        allData.type = "M"
        allData.files = ArrayList<AttachmentsActivity.FileData>()
        // Each list entry becomes one FileData, with the key as the file name and the value as the
        // path, both tagged "M".
        for (i in 0 until alFiles.size) {
            val fileData: AttachmentsActivity.FileData =
                AttachmentsActivity.FileData()
            fileData.file = alFiles[i].key
            fileData.path = alFiles[i].value
            fileData.type = "M"
            allData.files?.add(fileData)
        }
        val gsonN = GsonBuilder().registerTypeAdapter(
            AttachmentsActivity.FileData::class.java,
            AttachmentsActivity.FileDeserializer()
        )
            .create()
        val file: Boolean =
            Common.writeAuditFile(context, gsonN.toJson(allData), sAuditCode, sFile, true, true, true)
        // The list is rebound only when the write reports success, so after a failed write the
        // badge and text can already show the new count while the rows do not.
        if (file) {
            setFiles()
        }
    }

    /**
     * Views must be bound and sFile set before setAvailableData runs at the end. For example, type
     * "P" gives the file name "attachments-P.txt".
     */
    private fun init() {
        tvActivity = findViewById(R.id.tvActivity)
        cvFile = findViewById(R.id.cvFile)
        tvCurrentlyFile = findViewById(R.id.tvCurrentlyFile)
        ivFile = findViewById(R.id.ivFile)
        rvFile = findViewById(R.id.rvFiles)
        tvBadge = findViewById(R.id.tvBadge)
        llListOfFiles = findViewById(R.id.llListOfFiles)
        tvAuditCode = findViewById(R.id.tvAuditCode)
        tvAuditCode?.text = getString(R.string.inspectionCode) + " " + sAuditCode
        // The badge stays "0" unless stored data parses in setAvailableData.
        tvBadge?.text = "0"
        sFile = "attachments-$sType.txt"
        setAvailableData()
    }

    /**
     * Shows each entry's key, the sanitized file name, as the row title. It shares the list
     * instance it was constructed with.
     */
    inner class RvFilesAdapter(
        var context: Context,
        var alFile: ArrayList<KeyValue>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.rv_file_item_delete, parent, false)
            return viewHolder(v, context)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (alFile.size > 0) {
                val vh = holder as viewHolder
                vh.itemView.visibility = View.VISIBLE
                vh.tvTitle.text = alFile[position].key
            }
        }

        override fun getItemCount(): Int {
            return alFile.size
        }

    }

    /**
     * The remove icon passes adapterPosition at click time, so the index reflects any earlier
     * removals rather than the position at bind time.
     */
    inner class viewHolder(
        itemView: View,
        context: Context
    ) :
        RecyclerView.ViewHolder(itemView) {
        var context: Context
        var tvTitle: TextView
        var ivRemove: ImageView

        init {
            tvTitle = itemView.findViewById(R.id.tvTitle)
            ivRemove = itemView.findViewById(R.id.ivRemove)
            this.context = context

            ivRemove.setOnClickListener {
                dialog(adapterPosition)
            }
        }
    }

    /**
     * On confirmation, deletes the copied file at that index if it exists, removes the entry, and
     * persists the change through update. The loop only finds the matching index, so it acts the
     * same as direct access when the position is within range.
     */
    fun dialog(position: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.file_remove_dialog)
        val window: Window? = Objects.requireNonNull(dialog.window)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.tvText)
            .setText(getString(R.string.deleteFile))
        dialog.findViewById<View>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnYes).setOnClickListener {
            for (i in alFiles.indices) {
                if (i == position) {
                    val file: File = File(alFiles.get(position).value)
                    if (file.exists())
                        file.delete()
                    break
                }
            }
            // The entry is removed even when the file was already missing or the delete returned
            // false.
            alFiles.removeAt(position)
            update()
            if (alFiles.size == 0) {
                llListOfFiles?.visibility = View.GONE
            } else {
                llListOfFiles?.visibility = View.VISIBLE
            }
            Common.showToast(context, getString(R.string.fileRemoved))
            dialog.dismiss()
        }
        dialog.show()
    }

}
