package com.melnetro.qbeta

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.gson.Gson
import com.melnetro.qbeta.models.DigitalReport
import java.io.File

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener,
    OnChartGestureListener {
    private var isOffline: Boolean = false
    private var sAuditCode: String = ""
    private var lDownloadId: Long = 0
    private var dManager: DownloadManager? = null
    private var digitalReport: DigitalReport = DigitalReport()
    private var popup: SharePopup? = null

    // Opens the share popup when the inspection is finalized and the network is available
    private val clickSharePopup = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            if (!Common.isNetworkAvailable(this)) {
                Common.showToast(context, getString(R.string.connected))
            } else {
                popup = SharePopup(this)
                // Back press and outside touches are both disabled, so the popup closes only
                // through its own controls.
                popup!!.setDismissOnClickBack(false)
                popup?.setDismissOnTouchBackground(false)
            }
        }
    }

    // Downloads the audit report PDF through the system download manager
    private val clickAuditReport = View.OnClickListener {
        // Every report action except key stats is refused while offline, since the report exists
        // only once the inspection is finalized.
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            try {
                if (!Common.isNetworkAvailable(this)) {
                    Common.showToast(context, getString(R.string.connected))
                } else {
                    // The user id comes through safe calls, so missing login data puts the literal
                    // "null" into the query string rather than failing.
                    val ServerUrl: String =
                        (Common.getServer(
                            applicationContext,
                            Common.iServerType
                        ) + "quonda/qa-report.php?User="
                                + Common.getLoginData(
                            context
                        ).data?.loginData?.user?.id) + "&AuditCode=" + sAuditCode
                    val filename = sAuditCode + ".pdf"
                    // The PDF is named after the audit code, so downloading the same audit again
                    // targets the same file in Common.downloadsDir.
                    val file: File = File(Common.downloadsDir, filename)
                    dManager =
                        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)
                    val downloadUri = Uri.parse(ServerUrl)
                    val request = DownloadManager.Request(downloadUri)
                    request.setTitle(getString(R.string.insRep) + " " + sAuditCode)
                    request.setDescription(resources.getString(R.string.app_name))
                    request.setDestinationUri(Uri.fromFile(file))
                    request.setVisibleInDownloadsUi(true)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The returned id is kept in lDownloadId; DownloadManager tags its completion
                    // broadcast with this id, so it is how the finished download can be told apart
                    // from others.
                    lDownloadId = dManager!!.enqueue(request)
                    Common.showToast(
                        context,
                        getString(R.string.pleaseWaitWhilePrepareYourFilesForDownload)
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val clickBrandReport = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            val intent = Intent(context, StyleBrandProgressionActivity::class.java)
            // Audit data is saved under the audit code before launching, so the next screen reads
            // it by the "AuditCode" extra instead of through the intent.
            Common.saveReportAuditData(
                context,
                sAuditCode,
                Gson().toJson(digitalReport.data?.auditData)
            )
            intent.putExtra("AuditCode", sAuditCode)
            // "Brand" selects brand progression when true and style progression when false; both
            // buttons open the same activity.
            intent.putExtra("Brand", true)
            startActivity(intent)
        }
    }

    private val clickStyleReport = View.OnClickListener {
        if (isOffline) Common.showToast(
            context,
            getString(R.string.inspectionIsNotFinalizedSmall)
        ) else {
            val intent = Intent(context, StyleBrandProgressionActivity::class.java)
            Common.saveReportAuditData(
                context,
                sAuditCode,
                Gson().toJson(digitalReport.data?.auditData)
            )
            intent.putExtra("AuditCode", sAuditCode)
            intent.putExtra("Brand", false)
            startActivity(intent)
        }
    }

    /**
     * Key stats stay reachable offline; audit data is saved only when online, and "Type" passes
     * the offline flag along.
     */
    private val clickKeyStats = View.OnClickListener {
        val intent = Intent(context, KeyStatsImagesActivity::class.java)
        if (!isOffline) {
            Common.saveReportAuditData(
                context,
                sAuditCode,
                Gson().toJson(digitalReport.data?.auditData)
            )
        }
        intent.putExtra("AuditCode", sAuditCode)
        intent.putExtra("Type", isOffline)
        startActivity(intent)
    }
}
