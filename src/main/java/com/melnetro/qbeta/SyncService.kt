/*
 * Runs background upload passes over pending audit files. onStartCommand goes foreground first,
 * and scheduleThread runs syncPass every few seconds on Common.esMainThread. A pass that finds no
 * network, or that queues nothing while Common.alRequests is empty, calls stopSync, which cancels
 * the passes, shuts the executor and stops the service. Each folder is handled by syncAttendance
 * or syncAudit, which set the order and gating and hand each file to a Save* task. The task parses
 * the file, builds the request, and records its key through enqueue before OkHttp sends it. Tasks
 * return NOTHING, WAITING or SENT, which syncAudit counts to hold back the closing request.
 */
package com.melnetro.qbeta

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.melnetro.qbeta.DefectSubmitionActivity.DefectAuditInfo
import com.melnetro.qbeta.DefectSubmitionActivity.Defects
import java.io.File
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the files the audit screens leave under Common.getAppDir: one folder per audit code, and
 * one per date (yyyy-MM-dd) for attendance. Every few seconds a pass on Common.esMainThread walks
 * the folders and queues each pending file to its endpoint with the matching Save*Callback, which
 * deletes or marks the file on 200. A request is keyed by an md5 held in Common.alRequests while it
 * is in flight; a key is sent at most once per run, so the run ends when a pass queues nothing new
 * and nothing is in flight.
 */
class SyncService : Service() {

    /**
     * Root of the pending folders, read by every pass. A root that lists no folders queues
     * nothing, so the pass stops the service unless requests are still in flight.
     */
    var sAppDir: String = ""

    /**
     * Handle of the scheduled passes. Null or done means none are scheduled, which is what
     * scheduleThread checks.
     */
    private var sfSync: ScheduledFuture<*>? = null
    // Keys queued during this run; a failed request is tried again on the next run.
    private val hsSent = HashSet<String>()
    /**
     * Plain Gson shared by the tasks for files that need no custom adapter.
     */
    private val gson = Gson()
    /**
     * One client for every upload, so queued calls share its connection pool. It waits up to 100
     * seconds to connect or write and 300 seconds to read.
     */
    private val objClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(100, TimeUnit.SECONDS)
        .writeTimeout(100, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Common.syncAudits may start this with startForegroundService, which requires
        // startForeground soon after.
        showNotification()
        startSync(intent)
        // START_NOT_STICKY means a service killed by the system is not re-created until something
        // starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // cancel(false) stops further passes but lets a running one finish.
        sfSync?.cancel(false)
        Common.isFinalServiceRunning = false
        super.onDestroy()
    }

    /**
     * Schedules the sync passes on Common.esMainThread; a second call while they are scheduled
     * does nothing.
     */
    fun scheduleThread() {
        if (sfSync != null && !sfSync!!.isDone) return
        hsSent.clear()
        // With a fixed delay, the gap of SYNC_DELAY seconds counts from the end of one pass to the
        // start of the next. The first pass runs at once.
        sfSync = Common.esMainThread!!.scheduleWithFixedDelay({ syncPass() }, 0, SYNC_DELAY, TimeUnit.SECONDS)
    }

    fun removeNotification() {
        // STOP_FOREGROUND_REMOVE also takes the notification off the screen.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun showNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android O. IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Ongoing, so the user cannot swipe the notification away while the service is in the
        // foreground.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_qbeta_1)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        try {
            // From Android Q the service declares the data-sync foreground type; older versions
            // pass no type.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            )
        } catch (e: Exception) {
            // A plain startService from the background may not go foreground; the sync still runs.
            Log.e(Common.SYNC_TAG, e.toString())
        }
    }

    /**
     * Called from inside a pass, so cancel(false) does not interrupt the pass that calls it.
     * Clears the running flag, shuts down Common.esMainThread, removes the notification and stops
     * the service.
     */
    private fun stopSync() {
        Log.e(Common.SYNC_TAG, "Sync stopped")
        Common.isFinalServiceRunning = false
        sfSync?.cancel(false)
        Common.esMainThread?.shutdown()
        removeNotification()
        stopSelf()
    }

    private fun syncPass() {
        // Only one pass runs at a time. A tick that finds Common.isThreadRunning already set skips
        // its turn, and the finally block releases the flag even after an exception.
        if (!Common.isThreadRunning.compareAndSet(false, true)) return
        try {
            // Losing the network ends the whole run instead of waiting. Requests already queued
            // are left to their callbacks.
            if (!Common.isNetworkAvailable(applicationContext)) {
                stopSync()
                return
            }
            var iSent = 0
            // A root that cannot be listed counts as empty.
            for (sName in File(sAppDir).list() ?: arrayOf()) {
                val sDir = sAppDir + File.separator + sName
                if (!File(sDir).isDirectory) continue
                // Each folder has its own try, so a failing folder is logged and the others are
                // still sent.
                try {
                    // Only a name that is entirely four, two and two digits joined by hyphens is
                    // an attendance folder. Every other name is taken as an audit code.
                    iSent += if (sName.matches(DATE_DIR)) syncAttendance(sName, sDir) else syncAudit(sName, sDir)
                } catch (e: Exception) {
                    Log.e(Common.SYNC_TAG, "$sName : $e")
                }
            }
            // The run ends once a pass queues nothing and no request is in flight. Files that only
            // return WAITING, such as ones already queued once this run, do not keep it going.
            if (iSent == 0 && Common.alRequests.isEmpty()) stopSync()
        } catch (e: Exception) {
            Log.e(Common.SYNC_TAG, e.toString())
        } finally {
            Common.isThreadRunning.set(false)
        }
    }

    /**
     * Check-ins of the day (in.txt, in-<n>.txt) go first; check-outs follow once no check-in is
     * left. Returns the number of requests queued.
     */
    private fun syncAttendance(sDate: String, sDir: String): Int {
        val context = applicationContext
        // A folder that cannot be listed sends nothing.
        val aFiles = File(sDir).list()?.toList() ?: return 0
        val isQuonda = Common.isQuonda(context)
        var iSent = 0
        // listFiles sorts by plain string order, so in-1.txt and in-10.txt come before in-2.txt,
        // and all of them before in.txt.
        val alIn = listFiles(aFiles, "in")
        for (sFile in alIn) {
            if (attempt(sFile) {
                    // The date folder name takes the place of the audit code, both for reading the
                    // file and for its key.
                    SaveCommonData(context, sDate, sFile, isQuonda).send(sDir, APIParams.check_in) {
                        APIParams.getCommonParams(Common.readAuditFile(context, sDate, sFile))
                    }
                } == SENT) iSent++
        }
        // Check-outs wait while any check-in file is still on disk, including ones already queued,
        // so no check-out is queued in a pass that still sees a check-in.
        if (alIn.isEmpty()) {
            for (sFile in listFiles(aFiles, "out")) {
                if (attempt(sFile) {
                        // isAttendanceOut is set before send, so the callback receives the flag
                        // already set.
                        SaveCommonData(context, sDate, sFile, isQuonda).apply { isAttendanceOut.element = true }
                            .send(sDir, APIParams.check_out) {
                                APIParams.getCommonParams(Common.readAuditFile(context, sDate, sFile))
                            }
                    } == SENT) iSent++
            }
        }
        return iSent
    }

    /**
     * One audit folder. Start, lots and defects go while the audit is open; the other sections
     * only once completed.txt exists, and the closing request (audit-result.txt, or completed2.txt
     * for Vman) only when nothing else of the audit is left. Returns the number of requests queued.
     */
    private fun syncAudit(sAuditCode: String, sDir: String): Int {
        val context = applicationContext
        val aFiles = File(sDir).list()?.toList() ?: return 0
        val isQuonda = Common.isQuonda(context)
        // The first letter of the code picks the flavour: C or c sets isVman, M or m sets
        // isProtoware, and any other letter uses the default scripts.
        val isVman = sAuditCode.startsWith("C", true)
        val isProtoware = sAuditCode.startsWith("M", true)
        val prefs = context.getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE)
        // Both helpers work on the listing taken at the start, so files written during the pass
        // are only seen on the next pass.
        fun has(sFile: String) = aFiles.contains(sFile)
        fun read(sFile: String) = Common.readAuditFile(context, sAuditCode, sFile)

        // After 5 recorded failures (the retry button of SyncStatusActivity) or a "deleted" answer,
        // only the audit's files are reported to support until the user retries.
        if (prefs.getInt(sAuditCode + "Failure", 0) > 4 || prefs.getString(sAuditCode + "DeleteAudit", "") == "Y") {
            // Once FailureDone is Y, nothing of the audit is sent and nothing counts as pending.
            if (prefs.getString(sAuditCode + "FailureDone", "") == "Y") return 0
            // The support report replaces every other request of the audit. Its key does not
            // depend on any file, so it goes at most once per run.
            return if (attempt(sAuditCode) { SendAuditData(context, sAuditCode, "", isQuonda, sDir).send() } == SENT) 1 else 0
        }

        // iFound counts every part that is still pending or was queued now. iSent counts only the
        // queued parts, and it is what the method returns.
        var iFound = 0
        var iSent = 0
        fun count(iResult: Int) {
            // WAITING and SENT both count as found, but NOTHING does not. So a
            // product-quantity.txt with nothing to send does not hold back the closing request.
            if (iResult >= WAITING) iFound++
            if (iResult == SENT) iSent++
        }

        // Start of the audit, queued in quonda_server.txt until the server has it
        if (!isVman && has("quonda_server.txt") && !has("audit-started-server.txt") && Common.alRequestStarted.contains(sAuditCode)) {
            // While the start request is out, the audit counts as pending and the start request is
            // not built again.
            iFound++
        } else if (!isVman && has("quonda_server.txt") && !has("audit-started-server.txt")) {
            count(attempt("quonda_server.txt") {
                // The M prefix picks the start script and parameters. Only the dateTime of the
                // saved start info is sent, and a missing dateTime goes as empty text.
                SaveCommonData(context, sAuditCode, "quonda_server.txt", isQuonda).apply { isAuditStarted.element = true }
                    .send(sDir, if (isProtoware) APIParams.start_audit_protoware else APIParams.start_audit) {
                        // The start info is parsed inside the lambda, so a bad file fails inside
                        // attempt and counts as waiting.
                        val startInfo = gson.fromJson(read("quonda_server.txt"), StartAuditActivity.AuditStartInfo::class.java)
                        if (isProtoware) APIParams.startAuditProtowareParams(sAuditCode, startInfo.dateTime ?: "")
                        else APIParams.startAuditParams(sAuditCode, startInfo.dateTime ?: "")
                    }
            })
        }

        // Deletions recorded while editing lots and defects
        if (has("delete-all.txt")) {
            // Only the audit code is posted; the content of delete-all.txt is not read.
            count(attempt("delete-all.txt") {
                SaveCommonData(context, sAuditCode, "delete-all.txt", isQuonda).apply { isDeleteDefect.element = true }
                    .send(sDir, APIParams.delete_audit_defect) { APIParams.saveDeleteAllParams(sAuditCode) }
            })
        }
        // Each del-def- file is a separate request, sent in name order.
        for (sFile in listFiles(aFiles, "del-def-")) {
            count(attempt(sFile) {
                SaveCommonData(context, sAuditCode, sFile, isQuonda).apply { isDeleteDefect.element = true }
                    .send(sDir, APIParams.delete_audit_defect) { withAuditCode(APIParams.getCommonParams(read(sFile)), sAuditCode) }
            })
        }
        if (has("delete-progress.txt")) {
            count(attempt("delete-progress.txt") {
                // Clearing the workmanship progress is sent as sample 0 with an empty sample list.
                SaveCommonData(context, sAuditCode, "delete-progress.txt", isQuonda)
                    .send(sDir, APIParams.save_audit_progress) { APIParams.saveProgressParams(sAuditCode, "0", "[]", "", "") }
            })
        }

        // Lots: a pending delete-lots.txt goes before a new product-quantity.txt
        if (has("delete-lots.txt")) {
            // Only one lots request goes per pass. While delete-lots.txt exists,
            // product-quantity.txt waits even if it has changed.
            count(attempt("delete-lots.txt") { SaveLotsData(context, sAuditCode, "delete-lots.txt", isQuonda).send(sDir) })
        } else if (has("product-quantity.txt")) {
            count(attempt("product-quantity.txt") { SaveLotsData(context, sAuditCode, "product-quantity.txt", isQuonda).send(sDir) })
        }

        // Defects wait until delete-all.txt has been accepted, so they are not wiped by it
        val alDefects = listFiles(aFiles, "defects")
        if (has("delete-all.txt")) {
            // Every defects file counts as pending without being read, which also holds back the
            // closing request.
            iFound += alDefects.size
        } else {
            for (sFile in alDefects) {
                // Each defects file sends at most one defect per pass, so a file with three new
                // defects needs at least three passes.
                count(attempt(sFile) { SaveDefectData(context, sAuditCode, sFile, isQuonda, sDir).send() })
            }
            if (has("add-defect-images.txt")) {
                count(attempt("add-defect-images.txt") {
                    SaveAdditionalDefectImagesData(context, sAuditCode, "add-defect-images.txt", isQuonda).send(sDir)
                })
            }
            if (has("synced-pics.txt")) {
                count(attempt("synced-pics.txt") {
                    SaveDefectDeleteImageData(context, sAuditCode, "synced-pics.txt", isQuonda).send(sDir)
                })
            }
        }

        // Everything below needs completed.txt. Until it exists, only the start, deletions, lots
        // and defects are sent.
        if (has("completed.txt")) {
            // Vman sections
            for ((sFile, sScript) in listOf(
                "details.txt" to APIParams.save_audit_details,
                "attendance.txt" to APIParams.save_audit_attendance,
                "supply-chain.txt" to APIParams.save_audit_supply_chain
            )) {
                // Audits without the C prefix skip these three files, and the files do not count
                // as pending.
                if (!isVman || !has(sFile)) continue
                count(attempt(sFile) {
                    SaveCommonData(context, sAuditCode, sFile, isQuonda).apply {
                        when (sFile) {
                            "details.txt" -> isDetails.element = true
                            "attendance.txt" -> isAttendance.element = true
                            else -> isSupplyChain.element = true
                        }
                    }.send(sDir, sScript) { withAuditCode(APIParams.getCommonParams(read(sFile)), sAuditCode) }
                })
            }
            // listFiles sorts each prefix separately, so all point- files go before the map-
            // files, and those before the certification- files.
            for (sFile in listFiles(aFiles, "point-") + listFiles(aFiles, "map-") + listFiles(aFiles, "certification-")) {
                if (!isVman) continue
                count(attempt(sFile) { SaveVmanData(context, sAuditCode, sFile, isQuonda).send(sDir) })
            }

            // Quonda and Protoware sections; workmanship samples wait for delete-progress.txt
            for (sFile in listFiles(aFiles, "progress")) {
                // Progress files wait, counted as pending, for as long as delete-progress.txt is
                // on disk.
                if (has("delete-progress.txt")) {
                    iFound++
                    continue
                }
                count(attempt(sFile) {
                    SaveCommonData(context, sAuditCode, sFile, isQuonda).send(sDir, APIParams.save_audit_progress) {
                        // samples defaults to an empty list, so a progress file without samples
                        // still posts [] for them.
                        val progress = gson.fromJson(read(sFile), WorkmanshipAuditActivity.AuditProgressInfo::class.java)
                        APIParams.saveProgressParams(
                            sAuditCode, progress.sampleNo ?: "",
                            gson.toJson(progress.samples ?: ArrayList<WorkmanshipAuditActivity.Samples>()),
                            progress.startDateTime, progress.endDateTime
                        )
                    }
                })
            }
            for (sFile in listFiles(aFiles, "measurements-")) {
                count(attempt(sFile) { SaveMeasurementData(context, sAuditCode, sFile, isQuonda).send(sDir) })
            }
            // Points-of-measure order of a set (MeasurementsSortActivity), a flat JSON file
            for (sFile in listFiles(aFiles, "sorted-specs-")) {
                count(attempt(sFile) {
                    SaveCommonData(context, sAuditCode, sFile, isQuonda)
                        .send(sDir, APIParams.save_poms_order) { withAuditCode(APIParams.getCommonParams(read(sFile)), sAuditCode) }
                })
            }
            if (has("summary.txt")) {
                count(attempt("summary.txt") {
                    // The parameters come from APIParams.saveSummaryParams reading the audit; the
                    // text of summary.txt is not passed in here.
                    SaveFileParamData(context, sAuditCode, "summary.txt", isQuonda)
                        .send(sDir, APIParams.save_workmanship) { APIParams.saveSummaryParams(context, sAuditCode) }
                })
            }
            // saveSalesParams reads labeling.txt whenever it exists, so packaging.txt goes after it
            if (has("labeling.txt")) {
                count(attempt("labeling.txt") {
                    SaveFileParamData(context, sAuditCode, "labeling.txt", isQuonda)
                        .send(sDir, APIParams.save_labeling_details) { APIParams.saveSalesParams(context, sAuditCode) }
                })
            }
            if (has("packaging.txt")) {
                // packaging.txt counts as pending while labeling.txt is still on disk.
                if (has("labeling.txt")) iFound++
                else count(attempt("packaging.txt") {
                    SaveFileParamData(context, sAuditCode, "packaging.txt", isQuonda)
                        .send(sDir, APIParams.save_packaging_details) { APIParams.saveSalesParams(context, sAuditCode) }
                })
            }
            for (sFile in listFiles(aFiles, "packaging-") + listFiles(aFiles, "labeling-")) {
                // The labeling- prefix picks the labeling defect script; packaging- files use the
                // packaging script.
                count(attempt(sFile) { SaveSalesDefectData(context, sAuditCode, sFile, isQuonda, sFile.startsWith("labeling-")).send(sDir) })
            }
            for (sFile in listOf("weight-conformity.txt", "ean-code.txt", "assortment.txt")) {
                if (!has(sFile)) continue
                count(attempt(sFile) {
                    // Both flags are set from the file name before send, so each file uses exactly
                    // one of the three scripts and item prefixes.
                    SaveWeightConformityData(context, sAuditCode, sFile, isQuonda).apply {
                        isEan.element = sFile == "ean-code.txt"
                        isAssortment.element = sFile == "assortment.txt"
                    }.send(sDir)
                })
            }
            for (sFile in listFiles(aFiles, "wc-images-") + listFiles(aFiles, "ean-images-")) {
                // One request per list per pass, carrying the list's first picture.
                count(attempt(sFile) { SaveWeightImagesData(context, sAuditCode, sFile, isQuonda, sFile.startsWith("ean-")).send(sDir) })
            }
            if (has("p-conformity.txt")) {
                count(attempt("p-conformity.txt") {
                    // Product conformity uses parameters from saveAccessoriesDetailsParams for
                    // p-conformity.txt, with AuditCode added if it is absent.
                    SaveCommonData(context, sAuditCode, "p-conformity.txt", isQuonda).apply { isProdConformity.element = true }
                        .send(sDir, APIParams.save_product_conformity) {
                            withAuditCode(APIParams.saveAccessoriesDetailsParams(context, sAuditCode, "p-conformity.txt"), sAuditCode)
                        }
                })
            }
            if (has("overall-conclusion.txt")) {
                count(attempt("overall-conclusion.txt") {
                    SaveCommonData(context, sAuditCode, "overall-conclusion.txt", isQuonda).apply { isOverAll.element = true }
                        .send(sDir, APIParams.save_overall_result) {
                            withAuditCode(APIParams.getCommonParams(read("overall-conclusion.txt")), sAuditCode)
                        }
                })
            }
            if (has("accessories-details.txt")) {
                count(attempt("accessories-details.txt") {
                    SaveCommonData(context, sAuditCode, "accessories-details.txt", isQuonda).apply { isAccessoriesDetails.element = true }
                        .send(sDir, APIParams.save_pp_meeting_checklist) {
                            withAuditCode(APIParams.saveAccessoriesDetailsParams(context, sAuditCode, "accessories-details.txt"), sAuditCode)
                        }
                })
            }
            if (has("min-meeting.txt")) {
                count(attempt("min-meeting.txt") {
                    SaveCommonData(context, sAuditCode, "min-meeting.txt", isQuonda).apply { isMeeting.element = true }
                        .send(sDir, APIParams.save_pp_meeting) {
                            withAuditCode(APIParams.getCommonParams(read("min-meeting.txt")), sAuditCode)
                        }
                })
            }
            if (has("product-safety.txt")) {
                count(attempt("product-safety.txt") { SaveProductSafetyData(context, sAuditCode, "product-safety.txt", isQuonda).send(sDir) })
            }
            if (has("cap.txt")) {
                count(attempt("cap.txt") { SaveCapData(context, sAuditCode, "cap.txt", isQuonda).send(sDir) })
            }
            if (has("signatures.txt")) {
                count(attempt("signatures.txt") { SaveSignaturesData(context, sAuditCode, "signatures.txt", isQuonda).send(sDir) })
            }
            if (has("airway-bill.txt")) {
                count(attempt("airway-bill.txt") { SaveAirwayBillData(context, sAuditCode, "airway-bill.txt", isQuonda).send(sDir) })
            }
            for (sFile in listFiles(aFiles, "attachments-")) {
                count(attempt(sFile) { SaveFileData(context, sAuditCode, sFile, isQuonda).send(sDir) })
            }
            // The fixed names are kept only when present. The prefixed lists follow, each sorted
            // by name.
            val alImages = listOf("additional-images.txt", "pack-lab-images.txt", "specs-images.txt", "p-conformity-images.txt", "details-pics.txt")
                .filter { has(it) } + listFiles(aFiles, "precut-images-") + listFiles(aFiles, "griege-def-images-") + listFiles(aFiles, "assort-images-")
            for (sFile in alImages) {
                count(attempt(sFile) { SaveAdditionalImagesData(context, sAuditCode, sFile, isQuonda).send(sDir) })
            }
            val alRolls = listFiles(aFiles, "griege-fab-")
            // All roll files go up in one request, which is named after the first file for logging
            // and for its key.
            if (alRolls.isNotEmpty()) {
                count(attempt(alRolls[0]) { SaveGreigeFabricData(context, sAuditCode, alRolls[0], isQuonda).send(sDir, alRolls) })
            }
            val alRollDefects = listFiles(aFiles, "griege-defect-")
            if (alRollDefects.isNotEmpty()) {
                count(attempt(alRollDefects[0]) {
                    SaveGreigeFabricDefectsData(context, sAuditCode, alRollDefects[0], isQuonda).send(sDir, alRollDefects)
                })
            }
            val alFabrics = listFiles(aFiles, "fabric-")
            if (alFabrics.isNotEmpty()) {
                count(attempt(alFabrics[0]) { SavePrecutMeasurementData(context, sAuditCode, alFabrics[0], isQuonda).send(sDir, alFabrics) })
            }

            // Protoware front and back pictures of pCommentsActivity, sent with their FileData
            for ((sFile, sType) in listOf("sav-front-image.txt" to "Front", "sav-back-image.txt" to "Back")) {
                // Only audits with the M prefix send these. The FileData stored in the file itself
                // is posted; no picture is read from disk.
                if (!isProtoware || !has(sFile)) continue
                count(attempt(sFile) {
                    SaveCommonData(context, sAuditCode, sFile, isQuonda).send(sDir, APIParams.save_audit_file_protoware) {
                        val picture = JSONObject(read(sFile))
                        APIParams.saveFileParams(sAuditCode, picture.optString("DateTime"), sType, picture.optString("FileName"),
                            picture.optString("FileData"), "", "", "", "", "")
                    }
                })
            }

            // Closing request, once everything else of the audit is gone
            if (iFound == 0) {
                // The closing request goes only in a pass where nothing else of this audit was
                // pending or queued. It follows the prefix: completed2.txt for C, audit-result.txt
                // otherwise.
                if (isVman && has("completed2.txt")) {
                    count(attempt("completed2.txt") { MarkAuditCompleted(context, sAuditCode, isQuonda).send(sDir, "completed2.txt") })
                } else if (!isVman && has("audit-result.txt")) {
                    count(attempt("audit-result.txt") { SaveAuditResultData(context, sAuditCode, "audit-result.txt", isQuonda).send(sDir) })
                }
            }
        }
        // Only SENT results are returned, so a pass over an audit whose files are all waiting
        // returns 0.
        return iSent
    }

    /**
     * Any exception while building or queueing becomes WAITING: it is logged with the file name,
     * counts as pending, and the file is tried again next pass.
     */
    private inline fun attempt(sFile: String, block: () -> Int): Int {
        return try {
            block()
        } catch (e: Exception) {
            Log.e(Common.SYNC_TAG, "$sFile : $e")
            WAITING
        }
    }

    private fun listFiles(aFiles: List<String>, sPrefix: String): List<String> {
        return aFiles.filter {
            // The prefix and .txt are compared in lower case with Locale.ROOT, so IN.TXT matches
            // "in". Names keep their case and are sorted by plain string order.
            it.lowercase(Locale.ROOT).startsWith(sPrefix) && it.lowercase(Locale.ROOT).endsWith(".txt")
        }.sorted()
    }

    private fun withAuditCode(cParams: ContentValues, sAuditCode: String): ContentValues {
        // An AuditCode already in the parameters is kept. The same ContentValues is changed and
        // returned.
        if (!cParams.containsKey("AuditCode")) cParams.put("AuditCode", sAuditCode)
        return cParams
    }

    /**
     * The key changes whenever the file is rewritten, so an edited file is sent again.
     */
    private fun fileKey(sDir: String, sFile: String, sItem: String = ""): String {
        // Path, modification time and item are hashed together. Rewriting defects.txt changes its
        // time and so its key, while the second defect of an unchanged file differs by its index.
        return Common.md5(sDir + File.separator + sFile + ":" + File(sDir, sFile).lastModified() + ":" + sItem)
    }

    private fun isSent(sMd5: String): Boolean {
        // True when the key was already queued in this run, or is still in flight from any run.
        return Common.alRequests.contains(sMd5) || hsSent.contains(sMd5)
    }

    private fun enqueue(sMd5: String, sDir: String, request: Request?, callback: Callback): Int {
        // A request that could not be built records no key, so the next pass tries again.
        if (request == null) return WAITING
        Common.alRequests.add(sMd5)
        hsSent.add(sMd5)
        // Keys are recorded before the call is queued, so a pass that starts before the answer
        // arrives sees the file as sent.
        Common.writeSyncFile(sDir)
        objClient.newCall(request).enqueue(callback)
        // SENT means queued, not answered; the callback handles the answer.
        return SENT
    }

    /**
     * The server the audit was started on (its server.txt), else the current one.
     */
    private fun syncServer(sAuditCode: String): String {
        val sServer = Common.getSyncServer(applicationContext, sAuditCode).trim()
        // A blank server.txt falls back to the current server for Common.iServerType.
        return if (sServer != "") sServer else Common.getServer(applicationContext, Common.iServerType)
    }

    private fun pictureFile(sDir: String, sPicture: String): File {
        val file = File(sPicture)
        // Absolute paths are used as stored. A bare name such as a.jpg is looked up in the audit
        // folder.
        return if (file.isAbsolute) file else File(sDir, sPicture)
    }

    /**
     * Image lists are written with AdditionalImagesActivity.PictureDeserializer ("FileName") or
     * with plain Gson ("picture"); the Gson that read the file is returned to write it back.
     */
    private fun readImages(sData: String): Pair<Gson, AdditionalImagesActivity.ImagesData> {
        val gsonPictures = GsonBuilder().registerTypeAdapter(
            AdditionalImagesActivity.Picture::class.java,
            AdditionalImagesActivity.PictureDeserializer()
        ).create()
        val fileData = gsonPictures.fromJson(sData, AdditionalImagesActivity.ImagesData::class.java)
        // An empty list, or a first picture that has its name, keeps the custom reading. Otherwise
        // the text is read again with plain Gson.
        if (fileData.pictures.isNullOrEmpty() || fileData.pictures!![0].picture != null) return Pair(gsonPictures, fileData)
        return Pair(gson, gson.fromJson(sData, AdditionalImagesActivity.ImagesData::class.java))
    }

    private fun imageParams(sAuditCode: String, fileData: AdditionalImagesActivity.ImagesData,
                            picture: AdditionalImagesActivity.Picture, fPicture: File): ContentValues {
        // The date falls back from the picture to the list and then to the current time.
        val cParams = APIParams.saveFileParams(
            sAuditCode, picture.dateTime ?: fileData.dateTime ?: Common.getDateTime(), fileData.type ?: "",
            fPicture.name, Common.getFileData(fPicture.absolutePath), picture.caption ?: "",
            "Id", fileData.id ?: "", "Index", picture.index ?: ""
        )
        // Optional fields are added only when present, and Remarks must also be non-empty.
        picture.serial?.let { cParams.put("Serial", it) }
        fileData.remarks?.let { if (it != "") cParams.put("Remarks", it) }
        fileData.style?.let { cParams.put("Style", it) }
        fileData.color?.let { cParams.put("Color", it) }
        fileData.size?.let { cParams.put("Size", it) }
        fileData.sample?.let { cParams.put("Sample", it) }
        fileData.ean?.let { cParams.put("Ean", it) }
        return cParams
    }

    /**
     * Posts a one-file upload answered by SaveCommonDataCallback; the flag set on it names the
     * kind of upload (start, attendance out, product conformity, ...).
     */
    inner class SaveCommonData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        /**
         * Each flag is a Ref, so the callback gets the same objects the caller set in apply.
         * send() passes all ten, and the flags tell which kind of upload is being answered.
         */
        val isAuditStarted = Ref.BooleanRef()
        val isAttendanceOut = Ref.BooleanRef()
        val isProdConformity = Ref.BooleanRef()
        val isAccessoriesDetails = Ref.BooleanRef()
        val isOverAll = Ref.BooleanRef()
        val isMeeting = Ref.BooleanRef()
        val isDetails = Ref.BooleanRef()
        val isAttendance = Ref.BooleanRef()
        val isSupplyChain = Ref.BooleanRef()
        val isDeleteDefect = Ref.BooleanRef()

        fun send(sDir: String, sScript: String, params: () -> ContentValues): Int {
            // The parameters lambda runs only after the key check, so a file that is already
            // queued is not read again.
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            // A request that was actually built, together with the start flag, is what adds the
            // audit to alRequestStarted; syncAudit checks that set before building a start
            // request.
            val request = API.POST(context, sScript, params(), syncServer(auditCode))
            // The start lock is released by the callback on a network failure or on 200.
            if (request != null && isAuditStarted.element) Common.alRequestStarted.add(auditCode)
            return enqueue(sMd5, sDir, request, SaveCommonDataCallback(sMd5, this, isAuditStarted, isAttendanceOut,
                isProdConformity, isAccessoriesDetails, isOverAll, isMeeting, isDetails, isAttendance, isSupplyChain, isDeleteDefect))
        }
    }

    /**
     * product-quantity.txt while unsynced or once the audit is completed, or delete-lots.txt.
     */
    inner class SaveLotsData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            // An empty file gives NOTHING and does not hold back the closing request.
            if (sData == "") return NOTHING
            val auditLotsInfo = gson.fromJson(sData, AddLotDetailsActivity.AuditLotInfo::class.java)
            // product-quantity.txt is sent while its SyncStatus is N, or at any time once the
            // audit is completed; otherwise it gives NOTHING.
            if (sFile == "product-quantity.txt" && !auditLotsInfo.syncStatus.equals("N", true)
                && !Common.isAuditCompleted(context, auditCode)) return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.saveLotParams(
                auditCode, auditLotsInfo.additionalComments, auditLotsInfo.cumulativeSampleSize ?: "",
                auditLotsInfo.dateTime ?: Common.getDateTime(), gson.toJson(auditLotsInfo.lots ?: ArrayList<AddLotDetailsActivity.Lots>())
            )
            // The callback receives the delete-lots.txt name and the parsed lots.
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_product_quantity, cParams, syncServer(auditCode)),
                SaveLotsDataCallback(sMd5, this, gson, "delete-lots.txt", auditLotsInfo))
        }
    }

    /**
     * The first defect of the file that is new (SyncStatus N) or edited (Updated Y), with its first
     * picture; the callback queues the other pictures in add-defect-images.txt.
     */
    inner class SaveDefectData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean, val auditDir: String) {
        fun send(): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val auditDefectInfo = gson.fromJson(sData, DefectAuditInfo::class.java)
            val alDefects = auditDefectInfo.defects ?: return NOTHING
            // New (SyncStatus N) and edited (Updated Y) defects qualify, in list order. With none
            // left, the file gives NOTHING.
            val iIndex = alDefects.indexOfFirst { it.syncStatus.equals("N", true) || it.updated.equals("Y", true) }
            if (iIndex < 0) return NOTHING
            val defect = alDefects[iIndex]
            // defectIndex is part of the key, so the next defect of an unchanged file is not
            // mistaken for this one.
            val sMd5 = fileKey(auditDir, sFile, defect.defectIndex ?: "")
            if (isSent(sMd5)) return WAITING

            // A defect created on the server before its local copy was rewritten keeps its id in
            // defect-status.txt.
            var sDefectId = defect.defectId ?: ""
            // A defect without an id is looked up by its index in the folder. A found id makes
            // this request an update.
            if (sDefectId == "") sDefectId = Common.getDefectId1(auditDir, defect.defectIndex)
            defect.defectId = sDefectId
            val sPicture = defect.pics?.firstOrNull()?.picture ?: ""
            val isProtoware = auditCode.startsWith("M", true)
            val saveDefect = Ref.ObjectRef<String>()
            // With the M prefix both scripts are the same. Otherwise a known id chooses
            // update_defect over save_defect.
            saveDefect.element = if (isProtoware) APIParams.save_defect_protoware else APIParams.save_defect
            val updateDefect = Ref.ObjectRef<String>()
            updateDefect.element = if (isProtoware) APIParams.save_defect_protoware else APIParams.update_defect
            // The defect, its picture name, its position and both scripts go to the callback in
            // Ref holders. Here iFound is the defect's position, not a count.
            val defectRef = Ref.ObjectRef<Defects>()
            defectRef.element = defect
            val pictureRef = Ref.ObjectRef<String>()
            pictureRef.element = sPicture
            val iFound = Ref.IntRef()
            iFound.element = iIndex

            // Only the first picture travels with the defect. Without one, the picture name and
            // its data go empty.
            val cParams = APIParams.saveDefectParams(
                auditCode, auditDefectInfo.reportId ?: "", defect.dateTime ?: "", defect.defectType ?: "",
                defect.defectCode ?: "", defect.defectArea ?: "", defect.defectNature ?: "", defect.remarks ?: "",
                defect.sampleNo ?: "", defect.lotNo ?: "", sPicture,
                if (sPicture != "") Common.getFileData(pictureFile(auditDir, sPicture).absolutePath) else "",
                sDefectId, defect.style ?: "", defect.color ?: "", defect.size ?: "", defect.repairability ?: ""
            )
            return enqueue(sMd5, auditDir,
                API.POST(context, if (sDefectId != "") updateDefect.element else saveDefect.element, cParams, syncServer(auditCode)),
                SaveDefectDataCallback(sMd5, this, gson, defectRef, auditDefectInfo, pictureRef, iFound, updateDefect, saveDefect))
        }
    }

    /**
     * The first unsynced picture of add-defect-images.txt, for its defect id.
     */
    inner class SaveAdditionalDefectImagesData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val auditDefectInfo = gson.fromJson(sData, DefectAuditInfo::class.java)
            val alPics = auditDefectInfo.pics ?: return NOTHING
            // Sends one unsynced picture per pass: the first with SyncStatus N.
            val iIndex = alPics.indexOfFirst { it.syncStatus.equals("N", true) }
            if (iIndex < 0) return NOTHING
            val picture = alPics[iIndex]
            val sPicture = picture.picture ?: ""
            // The picture name is part of the key, so the next picture gets its own key even if
            // the file is unchanged.
            val sMd5 = fileKey(sDir, sFile, sPicture)
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.saveAdditionalDefectImagesParams(
                auditCode, picture.defectId ?: "", sPicture, Common.getFileData(pictureFile(sDir, sPicture).absolutePath)
            )
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_defect_image, cParams, syncServer(auditCode)),
                SaveAdditionalDefectImagesDataCallback(sMd5, this, gson, sPicture, picture, auditDefectInfo, iIndex))
        }
    }

    /**
     * Synced defect pictures the user removed (Deleted Y in synced-pics.txt), sent as a JSON array
     * of picture names.
     */
    inner class SaveDefectDeleteImageData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val auditDefectInfo = gson.fromJson(sData, DefectAuditInfo::class.java)
            // Only pictures that are both synced (Y) and marked deleted are sent. A list with none
            // gives NOTHING.
            val alNames = auditDefectInfo.pics
                ?.filter { it.deleted.equals("Y", true) && it.syncStatus.equals("Y", true) }
                ?.map { it.picture ?: "" } ?: return NOTHING
            if (alNames.isEmpty()) return NOTHING
            // One request carries every such name, keyed by the file alone.
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.saveDefectDeleteImagesParams(auditCode, gson.toJson(alNames))
            return enqueue(sMd5, sDir, API.POST(context, APIParams.delete_defect_image, cParams, syncServer(auditCode)),
                SaveDefectDeleteImageDataCallback(sMd5, this, gson, auditDefectInfo))
        }
    }

    inner class SaveMeasurementData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            // Kept in a Ref so the callback gets the same M-prefix flag that chose the script.
            val isProtoware = Ref.BooleanRef()
            isProtoware.element = auditCode.startsWith("M", true)
            val data = gson.fromJson(sData, MeasurementCalculationActivity.MeasurementData::class.java)
            // Ids fall back to names: sizeId to size, an empty poStyleId to poStyle, and an empty
            // colorId to color.
            val cParams = APIParams.saveMeasurementParams(
                context, auditCode, data.dateTime ?: "", data.sizeId ?: data.size ?: "",
                data.poStyleId.ifEmpty { data.poStyle ?: "" }, data.colorId.ifEmpty { data.color ?: "" },
                data.nature ?: "", data.result, data.styleId, sFile, data.sampleNo, isProtoware.element, data.setId
            )
            return enqueue(sMd5, sDir,
                API.POST(context, if (isProtoware.element) APIParams.save_sample_specs_protoware else APIParams.save_sample_specs, cParams, syncServer(auditCode)),
                SaveMeasurementDataCallback(sMd5, this, gson, isProtoware))
        }
    }

    /**
     * summary.txt, packaging.txt or labeling.txt, with parameters built by APIParams.
     */
    inner class SaveFileParamData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String, sScript: String, params: () -> ContentValues): Int {
            val sMd5 = fileKey(sDir, sFile)
            // params() is built only after the key check.
            if (isSent(sMd5)) return WAITING
            return enqueue(sMd5, sDir, API.POST(context, sScript, params(), syncServer(auditCode)),
                SaveFileParamDataCallback(sMd5, this))
        }
    }

    /**
     * One packaging-/labeling- carton defect with its picture.
     */
    inner class SaveSalesDefectData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean, val isLabeling: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val defectData = gson.fromJson(sData, PackagingDefectActivity.DefectData::class.java)
            // The picture may be an absolute path or a name in the folder. Only its file name is
            // posted, with its data when a name is given.
            val sPicture = defectData.picture ?: ""
            val picture = pictureFile(sDir, sPicture)
            val cParams = APIParams.saveSalesDefectParams(
                auditCode, defectData.dateTime ?: "", picture.name,
                if (sPicture != "") Common.getFileData(picture.absolutePath) else "",
                defectData.defect ?: "", defectData.sampleNo ?: "", defectData.reportId ?: ""
            )
            return enqueue(sMd5, sDir,
                API.POST(context, if (isLabeling) APIParams.save_labeling_defect else APIParams.save_packaging_defect, cParams, syncServer(auditCode)),
                SaveSalesDefectDataCallback(sMd5, this, gson, picture))
        }
    }

    /**
     * weight-conformity.txt, ean-code.txt or assortment.txt, with the contents of its per-item
     * files (wc-data-, ean-data-, assort-data-) as a JSON array in Details.
     */
    inner class SaveWeightConformityData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        val isEan = Ref.BooleanRef()
        val isAssortment = Ref.BooleanRef()

        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            // The flags pick the item prefix: ean-data-, assort-data-, or wc-data- when neither is
            // set.
            val sPrefix = if (isEan.element) "ean-data-" else if (isAssortment.element) "assort-data-" else "wc-data-"
            val jaDetails = JSONArray()
            for (sItem in Common.listOfFiles(context, auditCode, sPrefix) ?: arrayOf()) {
                val sItemData = Common.readAuditFile(context, auditCode, sItem)
                // Empty item files are skipped; every other item file must hold a JSON object.
                if (sItemData != "") jaDetails.put(JSONObject(sItemData))
            }
            val cParams = withAuditCode(APIParams.getCommonParams(sData), auditCode)
            // Details is set after the file's own fields, so it replaces any Details the file
            // carried.
            cParams.put("Details", jaDetails.toString())
            val sScript = if (isEan.element) APIParams.save_ean_codes
            else if (isAssortment.element) APIParams.save_assortment_details else APIParams.save_weight_conformity
            return enqueue(sMd5, sDir, API.POST(context, sScript, cParams, syncServer(auditCode)),
                SaveWeightConformityDataCallback(sMd5, this, isEan, isAssortment))
        }
    }

    /**
     * The first picture of a wc-images- or ean-images- list.
     */
    inner class SaveWeightImagesData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean, val isEan: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val (gsonFile, fileData) = readImages(sData)
            // Only the first picture of the list is sent per pass. An empty list gives NOTHING.
            val picture = fileData.pictures?.firstOrNull() ?: return NOTHING
            val fPicture = pictureFile(sDir, picture.picture ?: "")
            // The key includes the picture's file name, so a new first picture gets a new key.
            val sMd5 = fileKey(sDir, sFile, fPicture.name)
            if (isSent(sMd5)) return WAITING
            // The Gson that read the list goes to the callback together with the picture file and
            // the list.
            return enqueue(sMd5, sDir,
                API.POST(context, if (isEan) APIParams.save_ean_file else APIParams.save_weight_file,
                    imageParams(auditCode, fileData, picture, fPicture), syncServer(auditCode)),
                SaveWeightImagesDataCallback(sMd5, this, gsonFile, fPicture, fileData))
        }
    }

    inner class SaveProductSafetyData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            // There is no emptiness check here; saveProductSafetyParams builds the parameters from
            // the file name.
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            return enqueue(sMd5, sDir,
                API.POST(context, APIParams.save_pp_meeting_safety, APIParams.saveProductSafetyParams(context, auditCode, sFile), syncServer(auditCode)),
                SaveProductSafetyDataCallback(sMd5, this))
        }
    }

    inner class SaveCapData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val actionPlan = gson.fromJson(sData, CAPActivity.ActionPlan::class.java)
            // A missing cap list is sent as [].
            val cParams = APIParams.saveCapParams(auditCode, gson.toJson(actionPlan.cap ?: ArrayList<CAPActivity.Cap>()))
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_cap, cParams, syncServer(auditCode)),
                SaveCapDataCallback(sMd5, this, gson))
        }
    }

    /**
     * signatures.txt with inspector.jpg and manufacturer.jpg of the audit folder.
     */
    inner class SaveSignaturesData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val isProtoware = Ref.BooleanRef()
            isProtoware.element = auditCode.startsWith("M", true)
            val signatureData = gson.fromJson(sData, SignaturesActivity.SignatureData::class.java)
            // The signature images have fixed names in the audit folder. A missing image is sent
            // as empty data.
            val fInspector = File(sDir, "inspector.jpg")
            val fManufacturer = File(sDir, "manufacturer.jpg")
            val cParams = APIParams.saveSignatureParams(
                auditCode, signatureData.comments ?: "", signatureData.inspector ?: "",
                if (fInspector.exists()) Common.getFileData(fInspector.absolutePath) else "",
                signatureData.manufacturer ?: "",
                if (fManufacturer.exists()) Common.getFileData(fManufacturer.absolutePath) else ""
            )
            // The script and the callback's flag both follow the M prefix.
            return enqueue(sMd5, sDir,
                API.POST(context, if (isProtoware.element) APIParams.save_signatures_protoware else APIParams.save_signatures, cParams, syncServer(auditCode)),
                SaveSignaturesDataCallback(sMd5, this, gson, fInspector, fManufacturer, isProtoware))
        }
    }

    inner class SaveAirwayBillData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val airwayData = gson.fromJson(sData, AirwayBillActivity.AirwayData::class.java)
            // Missing fields are sent as empty text.
            val cParams = APIParams.saveAirwayParams(auditCode, airwayData.applicable ?: "", airwayData.airwayBill ?: "", airwayData.comments ?: "")
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_airway_bill, cParams, syncServer(auditCode)),
                SaveAirwayBillDataCallback(sMd5, this, gson))
        }
    }

    /**
     * The first file of an attachments-<type>.txt list.
     */
    inner class SaveFileData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            // Attachment lists are read with AttachmentsActivity.FileDeserializer, and that Gson
            // goes to the callback.
            val gsonFiles = GsonBuilder().registerTypeAdapter(
                AttachmentsActivity.FileData::class.java,
                AttachmentsActivity.FileDeserializer()
            ).create()
            val fileData = gsonFiles.fromJson(sData, AttachmentsActivity.AttachmentsData::class.java)
            val attachment = fileData.files?.firstOrNull() ?: return NOTHING
            val file = File(attachment.path ?: "")
            // The attachment's absolute path is part of the key. A path that no longer exists
            // posts empty data under the stored name or the file name.
            val sMd5 = fileKey(sDir, sFile, file.absolutePath)
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.saveFileParams(
                auditCode, fileData.dateTime ?: Common.getDateTime(), attachment.type, attachment.file ?: file.name,
                if (file.exists()) Common.getFileData(file.absolutePath) else "", "", "", "", "", ""
            )
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_audit_file, cParams, syncServer(auditCode)),
                SaveFileDataCallback(sMd5, this, gsonFiles, file, fileData))
        }
    }

    /**
     * The first picture of an image list (additional, pack-lab, specs, precut, greige defect,
     * product conformity, assortment, Vman details pictures).
     */
    inner class SaveAdditionalImagesData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val (gsonFile, fileData) = readImages(sData)
            val picture = fileData.pictures?.firstOrNull() ?: return NOTHING
            val fPicture = pictureFile(sDir, picture.picture ?: "")
            val sMd5 = fileKey(sDir, sFile, fPicture.name)
            if (isSent(sMd5)) return WAITING
            // The first letter of the code chooses the script, as elsewhere in this service: C, M,
            // or save_audit_file for any other letter.
            val sScript = if (auditCode.startsWith("C", true)) APIParams.save_audit_file_vman
            else if (auditCode.startsWith("M", true)) APIParams.save_audit_file_protoware else APIParams.save_audit_file
            return enqueue(sMd5, sDir,
                API.POST(context, sScript, imageParams(auditCode, fileData, picture, fPicture), syncServer(auditCode)),
                SaveAdditionalImagesDataCallback(sMd5, this, gsonFile, fPicture, fileData))
        }
    }

    /**
     * All griege-fab- rolls in one request (Rolls); the callback deletes them all on 200.
     */
    inner class SaveGreigeFabricData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String, alFiles: List<String>): Int {
            // The key covers every file name, so adding or removing a roll file changes it. The
            // first file's modification time counts too.
            val sMd5 = fileKey(sDir, sFile, alFiles.joinToString(","))
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.getSaveRollsInfoParams(auditCode, joinFiles(context, auditCode, alFiles))
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_rolls_info, cParams, syncServer(auditCode)),
                SaveGreigeFabricDataCallback(sMd5, this, Ref.ObjectRef<Array<String>>()))
        }
    }

    /**
     * All griege-defect- roll defects in one request (Defects).
     */
    inner class SaveGreigeFabricDefectsData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String, alFiles: List<String>): Int {
            val sMd5 = fileKey(sDir, sFile, alFiles.joinToString(","))
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.getSaveRollDefectsInfoParams(auditCode, joinFiles(context, auditCode, alFiles))
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_roll_defects, cParams, syncServer(auditCode)),
                SaveGreigeFabricDefectsDataCallback(sMd5, this, Ref.ObjectRef<Array<String>>()))
        }
    }

    /**
     * All fabric- pre-cut measurements in one request (Measurements).
     */
    inner class SavePrecutMeasurementData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String, alFiles: List<String>): Int {
            val sMd5 = fileKey(sDir, sFile, alFiles.joinToString(","))
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.getSavePrecutStagesParams(auditCode, joinFiles(context, auditCode, alFiles))
            return enqueue(sMd5, sDir, API.POST(context, APIParams.save_fabric_measurements, cParams, syncServer(auditCode)),
                SavePrecutMeasurementDataCallback(sMd5, this, Ref.ObjectRef<Array<String>>()))
        }
    }

    private fun joinFiles(context: Context, sAuditCode: String, alFiles: List<String>): String {
        // Files are joined in the given order and empty ones are skipped. Any other file must hold
        // a JSON object, or the exception fails the whole request inside attempt.
        val jaData = JSONArray()
        for (sFile in alFiles) {
            val sData = Common.readAuditFile(context, sAuditCode, sFile)
            if (sData != "") jaData.put(JSONObject(sData))
        }
        return jaData.toString()
    }

    /**
     * A Vman point-, map- or certification- file as multipart: its Document<n> paths go up as
     * files, and its pic- list is deleted with it on 200.
     */
    inner class SaveVmanData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val isPoint = Ref.BooleanRef()
            // point- picks the observation script, map- the cap script, and any other name the
            // certification script.
            isPoint.element = sFile.startsWith("point-")
            val isMap = Ref.BooleanRef()
            isMap.element = sFile.startsWith("map-")
            val sScript = if (isPoint.element) APIParams.save_audit_observation
            else if (isMap.element) APIParams.save_audit_cap else APIParams.save_audit_certification
            val cParams = withAuditCode(APIParams.getCommonParams(sData), auditCode)
            // Sent as a file upload by API.FILE. The callback gets this file's name and the name
            // of its pic- companion.
            return enqueue(sMd5, sDir, API.FILE(context, sScript, cParams, syncServer(auditCode)),
                SaveVmanDataCallback(sMd5, this, arrayOf(sFile, "pic-$sFile"), isPoint, isMap))
        }
    }

    inner class SaveAuditResultData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean) {
        fun send(sDir: String): Int {
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val isProtoware = auditCode.startsWith("M", true)
            // audit-result.txt is read with MeasurementAuditActivity.MeasurementData.
            val result = gson.fromJson(sData, MeasurementAuditActivity.MeasurementData::class.java)
            // Protoware comments (pCommentsActivity's comments-p.txt) go with the result
            val comments = JSONObject(Common.readAuditFile(context, auditCode, "comments-p.txt").ifEmpty { "{}" })
            // A missing comments-p.txt is read as {}, so each of its fields is sent as empty text.
            val cParams = APIParams.saveAuditResultParams(
                auditCode, result.auditResult ?: "", result.latitude ?: "", result.longitude ?: "",
                result.dateTime ?: "", result.startDateTime ?: "", result.comments ?: "",
                result.measurementComments ?: "", result.measurementResult ?: "", comments.optString("MerchComments"),
                comments.optString("SpecComments"), comments.optString("OtherComments"), comments.optString("FittingComments"),
                comments.optString("NoteSuggestions"), comments.optString("Destination")
            )
            return enqueue(sMd5, sDir,
                API.POST(context, if (isProtoware) APIParams.save_audit_protoware else APIParams.save_audit, cParams, syncServer(auditCode)),
                SaveAuditResultDataCallback(sMd5, this, gson, isProtoware))
        }
    }

    /**
     * Vman completion (completed2.txt, the copy of completed.txt that is sent and then deleted).
     */
    inner class MarkAuditCompleted(val context: Context, val auditCode: String, val isQuonda: Boolean) {
        fun send(sDir: String, sFile: String): Int {
            // The file name is passed in; syncAudit passes completed2.txt.
            val sData = Common.readAuditFile(context, auditCode, sFile)
            if (sData == "") return NOTHING
            val sMd5 = fileKey(sDir, sFile)
            if (isSent(sMd5)) return WAITING
            val cParams = withAuditCode(APIParams.getCommonParams(sData), auditCode)
            // The callback receives the file name and the folder.
            return enqueue(sMd5, sDir, API.POST(context, APIParams.mark_audit_completed, cParams, syncServer(auditCode)),
                MarkAuditCompletedCallback(sMd5, this, sFile, sDir))
        }
    }

    /**
     * Sends every .txt of a failing audit and its last error to support (request-support.php).
     */
    inner class SendAuditData(val context: Context, val auditCode: String, val sFile: String, val isQuonda: Boolean, val auditDir: String) {
        fun send(): Int {
            // Keyed by the folder and the script only, with no file time, so edits to the audit do
            // not send the report again within a run.
            val sMd5 = Common.md5(auditDir + ":" + APIParams.request_support)
            if (isSent(sMd5)) return WAITING
            val cParams = APIParams.getFailureParams(context, auditCode, File(auditDir))
            // Posted to the support script with a true argument in place of syncServer.
            return enqueue(sMd5, auditDir, API.POST(context, APIParams.request_support, cParams, true),
                SendAuditDataCallback(sMd5, this))
        }
    }

    /**
     * Gson model of every upload answer.
     */
    class SyncModel {
        var status: Int? = null
        var message: String? = null
        var data: Data? = null

        class Data {
            var responseData: ResponseData? = null
        }

        class ResponseData {
            /**
             * Empty when the answer has no id.
             */
            var defectId: String = ""
        }
    }

    companion object {
        private const val CHANNEL_ID = "Sync"
        private const val NOTIFICATION_ID = 3
        private const val SYNC_DELAY = 5L
        /**
         * matches() needs the whole folder name to fit the pattern.
         */
        private val DATE_DIR = Regex("\\d{4}-\\d{2}-\\d{2}")

        // Results of a task's send(): nothing to send, pending but not sent now, queued.
        private const val NOTHING = -1
        /**
         * NOTHING is below WAITING, so count() can test >= WAITING for anything still pending.
         */
        private const val WAITING = 0
        private const val SENT = 1
    }
}
