/*
 * Shows how many files of each kind are attached to one audit, and opens a picker screen for a
 * chosen kind. The audit code comes from the launching intent and is kept in the SaveData view
 * model, so it survives a re-created activity. Each card passes a one-letter type and its allowed
 * extensions to FilePickDetailsActivity. On every resume the counts are re-read from the audit's
 * attachments-<type>.txt files, which are parsed with Gson through FileDeserializer.
 */
package com.melnetro.qbeta

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import com.melnetro.qbeta.models.Audits
import com.melnetro.qbeta.models.BasicModel
import com.melnetro.qbeta.models.SaveData
import java.lang.reflect.Type

class AttachmentsActivity : BaseActivity() {

    var tvAuditCode: TextView? = null
    var cvExcel: CardView? = null
    var cvWord: CardView? = null
    var cvPDF: CardView? = null
    var cvFile: CardView? = null
    var tvExcel: TextView? = null
    var tvWord: TextView? = null
    var tvPDF: TextView? = null
    var tvFile: TextView? = null
    var auditData = Audits()
    private var sAuditCode = ""

    val saveData by viewModels<SaveData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, R.layout.activity_attachments)

        // Only a fresh start reads the intent. After re-creation the view model still holds the
        // code, and restoreData below picks it up from there.
        if (savedInstanceState == null) {
            try {
                saveData.clear()
                // A missing extra makes the !! throw; the catch then leaves sAuditCode empty.
                sAuditCode = intent.getStringExtra("AuditCode")!!
                auditData = Common.getAuditData(context, sAuditCode)

                saveData.auditCode = sAuditCode
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // restoreData must run before init, because init writes sAuditCode into the title.
        restoreData()
        init()
        eventCall()
    }

    private fun restoreData() {
        sAuditCode = saveData.auditCode
        auditData = Common.getAuditData(context, sAuditCode)
    }

    private fun eventCall() {
        // One list is shared by all four card listeners, so each click clears it before adding its
        // own extensions.
        val extension = ArrayList<String>()
        cvWord?.setOnClickListener {
            extension.clear()
            extension.add(".docx")
            extension.add(".doc")
            // The letters W, E, P and F match the suffixes of the attachments files counted in
            // setFilesCount.
            gotoDetailsActivity("W", extension)
        }
        cvExcel?.setOnClickListener {
            extension.clear()
            extension.add(".xlsx")
            extension.add(".xls")
            gotoDetailsActivity("E", extension)
        }
        cvPDF?.setOnClickListener {
            extension.clear()
            extension.add(".pdf")
            gotoDetailsActivity("P", extension)
        }
        cvFile?.setOnClickListener {
            extension.clear()
            extension.add(".zip")
            extension.add(".rar")
            extension.add(".pptx")
            extension.add(".ppt")
            extension.add(".csv")
            gotoDetailsActivity("F", extension)
        }
    }

    private fun gotoDetailsActivity(type: String, extensions: ArrayList<String>) {
        val intent = Intent(this, FilePickDetailsActivity::class.java)
        intent.putStringArrayListExtra("Extensions", extensions)
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("Type", type)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Counting on resume, not in onCreate, refreshes the labels each time the user comes back
        // from the screen opened by gotoDetailsActivity.
        setFilesCount()
    }

    private fun setFilesCount() {
        var wordCount = 0
        var pdfCount = 0
        var excelCount = 0
        var fileCount = 0
        try {
            var sFile = Common.readAuditFile(context, sAuditCode, "attachments-F.txt")
            // An empty string is treated as "no attachments of this kind", so the count stays 0.
            if (sFile != "") {
                val group = GsonBuilder().registerTypeAdapter(FileData::class.java, FileDeserializer())
                    .create()
                val attachmentsData = group.fromJson(sFile, AttachmentsData::class.java)
                // If the JSON has no "Files" array, the !! throws. The outer catch then skips
                // every later file, so the P, E and W counts stay 0 as well.
                fileCount = attachmentsData.files!!.size
            }
            sFile = Common.readAuditFile(context, sAuditCode, "attachments-P.txt")
            if (sFile != "") {
                val group = GsonBuilder().registerTypeAdapter(FileData::class.java, FileDeserializer())
                    .create()
                val attachmentsData = group.fromJson(sFile, AttachmentsData::class.java)
                pdfCount = attachmentsData.files!!.size
            }
            // The inner try means a failure on the Excel or Word file keeps the counts already
            // read for F and P. A failure in Excel still skips Word.
            try {
                sFile = Common.readAuditFile(context, sAuditCode, "attachments-E.txt")
                if (sFile != "") {
                    val group = GsonBuilder().registerTypeAdapter(
                        FileData::class.java,
                        FileDeserializer()
                    ).create()
                    val attachmentsData = group.fromJson(sFile, AttachmentsData::class.java)
                    excelCount = attachmentsData.files!!.size
                }
                sFile = Common.readAuditFile(context, sAuditCode, "attachments-W.txt")
                if (sFile != "") {
                    val group = GsonBuilder().registerTypeAdapter(
                        FileData::class.java,
                        FileDeserializer()
                    ).create()
                    val attachmentsData = group.fromJson(sFile, AttachmentsData::class.java)
                    wordCount = attachmentsData.files!!.size
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Example: attachments-P.txt holding {"Files":[{...},{...}]} gives pdfCount 2, shown as "2
        // " followed by the documentsAttached string.
        tvPDF?.text = "$pdfCount ${getString(R.string.documentsAttached)}"
        tvWord?.text = "$wordCount ${getString(R.string.documentsAttached)}"
        tvExcel?.text = "$excelCount ${getString(R.string.documentsAttached)}"
        tvFile?.text = "$fileCount ${getString(R.string.filesAttached)}"
    }

    private fun init() {
        tvAuditCode = findViewById(R.id.tvAuditCode)
        cvExcel = findViewById(R.id.cvExcel)
        cvWord = findViewById(R.id.cvWord)
        cvPDF = findViewById(R.id.cvPDF)
        cvFile = findViewById(R.id.cvFile)
        tvExcel = findViewById(R.id.tvExcel)
        tvWord = findViewById(R.id.tvWord)
        tvPDF = findViewById(R.id.tvPDF)
        tvFile = findViewById(R.id.tvFile)
        tvAuditCode?.text = "${getString(R.string.inspectionCode)} $sAuditCode"
    }

    /**
     * Matches the JSON root of an attachments file: "Type" maps to type and "Files" maps to files.
     */
    class AttachmentsData : BasicModel() {
        @SerializedName("Type")
        var type: String? = null

        @SerializedName("Files")
        var files: ArrayList<FileData>? = null
    }

    class FileData {
        var file: String? = null
        /**
         * The "M" default only applies to objects built directly. Deserialized entries get "" when
         * "Type" is absent.
         */
        var type = "M"
        var path: String? = null
    }

    /**
     * Handles both directions. serialize always writes "FileName", so re-saving an entry read
     * under the old "File" key turns it into "FileName".
     */
    class FileDeserializer : JsonDeserializer<FileData>, JsonSerializer<FileData> {
        override fun serialize(
            src: FileData,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            val jsonObject = JsonObject()
            jsonObject.addProperty("FileName", src.file)
            jsonObject.addProperty("Type", src.type)
            jsonObject.addProperty("Path", src.path)
            return jsonObject
        }

        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): FileData {
            val jsonObject = json.asJsonObject
            val fileData = FileData()
            // Older entries store the name under "File" instead of "FileName"
            fileData.file = jsonObject.get("FileName")?.asString ?: jsonObject.get("File")?.asString

            fileData.type = jsonObject.get("Type")?.asString ?: ""
            fileData.path = jsonObject.get("Path")?.asString ?: ""

            return fileData
        }
    }

}
