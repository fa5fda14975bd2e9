package com.melnetro.qbeta

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.models.Audits
import org.json.JSONObject

class MeasurementCalculationActivity : BaseActivity() {

    private lateinit var bStateReceiver: BroadcastReceiver
    private var bBluetoothOn = false

    private var tvAuditCode: TextView? = null
    private var llViewMore: LinearLayout? = null
    private var tvSize: TextView? = null
    var rvCalculation: RecyclerView? = null

    var auditData = Audits()

    private var specsFailurePer = 0f
    private var sAuditCode = ""
    private var sPoStyle = ""
    var strPointsId = ""

    val lMeasurementPoints = ArrayList<MeasurementPoint>()

    // Collects the points of the matching size spec set for the audit type, using the saved
    // sort order as position when one exists, then shows them in the calculation list.
    private fun getSizeSpecs(styleSizeId: String, styleId: String) {
        Common.executeAsyncTask(lifecycleScope, { }, {
            try {
                for (mmsData in auditData.sizeSpecs!!) {
                    if (sMMSId.equals(
                            mmsData.setId.toString(),
                            true
                        ) && mmsData.styleSizeId.toString()
                            .equals(styleSizeId, true) && mmsData.styleId.toString()
                            .equals(styleId, true)
                    ) {
                        for (pointData in mmsData.points!!) {
                            if (sAuditId.equals("CS", true)) {
                                // The split is on a bare comma, so a point is kept only when its
                                // id string equals one list entry exactly; an empty strPointsId
                                // keeps nothing.
                                if (strPointsId.split(",").contains(pointData.pointId.toString())) {
                                    // The same sorted-specs file is read again for every kept
                                    // point, once per point rather than once per set.
                                    var sSafePosition = pointData.position.toString()
                                    val strSortedSpecs = Common.readAuditFile(
                                        context,
                                        sAuditCode, "sorted-specs-" + mmsData.setId + ".txt"
                                    )

                                    // An empty file read means no saved order, so the point keeps
                                    // its own position from the spec.
                                    if (strSortedSpecs != "") {
                                        try {
                                            // Any parse failure or missing "Point<id>" key falls
                                            // back to the spec position; the next toInt still
                                            // throws if that value is not an integer, which aborts
                                            // the whole list.
                                            sSafePosition =
                                                JSONObject(strSortedSpecs).getString("Point" + pointData.pointId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    lMeasurementPoints.add(
                                        MeasurementPoint(
                                            pointData.pointId.toString(),
                                            pointData.pointName!!,
                                            pointData.nature!!,
                                            pointData.specs.toString(),
                                            pointData.tolerance!!,
                                            pointData.minusTolerance!!,
                                            pointData.plusTolerance!!,
                                            sSafePosition.toInt(),
                                            pointData.heading!!,
                                            pointData.multiplier!!
                                        )
                                    )
                                }
                            } else if (sAuditId.equals("FB", true)) {
                                var sSafePosition = pointData.position.toString()
                                val strSortedSpecs = Common.readAuditFile(
                                    context,
                                    sAuditCode, "sorted-specs-" + mmsData.setId + ".txt"
                                )

                                if (strSortedSpecs != "") {
                                    try {
                                        sSafePosition =
                                            JSONObject(strSortedSpecs).getString("Point" + pointData.pointId)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }

                                lMeasurementPoints.add(
                                    MeasurementPoint(
                                        pointData.pointId.toString(),
                                        pointData.pointName!!,
                                        pointData.nature!!,
                                        pointData.specs.toString(),
                                        pointData.tolerance!!,
                                        pointData.minusTolerance!!,
                                        pointData.plusTolerance!!,
                                        sSafePosition.toInt(),
                                        pointData.heading!!,
                                        pointData.multiplier!!
                                    )
                                )
                            } else if (sAuditId.equals("C", true)) {
                                // For "C" only points whose nature is "C" are listed; any other
                                // audit id matches no branch and yields an empty list, which ends
                                // the screen with the no-specs message.
                                if (pointData.nature.equals("C", true)) {
                                    var sSafePosition = pointData.position.toString()
                                    val strSortedSpecs = Common.readAuditFile(
                                        context,
                                        sAuditCode, "sorted-specs-" + mmsData.setId + ".txt"
                                    )

                                    if (strSortedSpecs != "") {
                                        try {
                                            sSafePosition =
                                                JSONObject(strSortedSpecs).getString("Point" + pointData.pointId)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    lMeasurementPoints.add(
                                        MeasurementPoint(
                                            pointData.pointId.toString(),
                                            pointData.pointName!!,
                                            pointData.nature!!,
                                            pointData.specs.toString(),
                                            pointData.tolerance!!,
                                            pointData.minusTolerance!!,
                                            pointData.plusTolerance!!,
                                            sSafePosition.toInt(),
                                            pointData.heading!!,
                                            pointData.multiplier!!
                                        )
                                    )
                                }
                            }
                        }

                        // Only the first set matching set id, size and style is used; later
                        // duplicates are ignored.
                        break
                    }
                }

                // Sorting relies on MeasurementPoint's own ordering, so the saved positions only
                // take effect through that comparison.
                lMeasurementPoints.sort()

                // An empty list is treated as an error, so a matching set with no usable points
                // closes the screen the same as no matching set.
                if (lMeasurementPoints.isNotEmpty())
                    return@executeAsyncTask Common.status("OK", "Y")
                else
                    return@executeAsyncTask Common.status(
                        "ERROR",
                        getString(R.string.noSizeSpecsFound)
                    )
            } catch (e: Exception) {
                e.printStackTrace()
                return@executeAsyncTask Common.status(
                    "ERROR",
                    getString(R.string.noSizeSpecsFound)
                )
            }
        }, {
            // This block runs after the background work, so views and the adapter are only touched
            // here.
            val status = Common.getStatus(it)

            if (status.status.equals("ERROR", false)) {
                Common.showToast(context, status.message!!)
                // The activity closes on error after the toast, but the progress dialog is still
                // dismissed below.
                finish()
            } else {
                // The list keeps a reference to lMeasurementPoints, so later changes to that list
                // must be followed by adapter notifications.
                rvCalculation?.layoutManager = LinearLayoutManager(this)
                rvCalculationAdapter = RvCalculation(this, lMeasurementPoints)
                rvCalculation?.adapter = rvCalculationAdapter
                rvCalculation?.isNestedScrollingEnabled = false

                findViewById<View>(R.id.llMeasurementConformity).visibility = View.VISIBLE
            }

            // Dismiss failures, for example when the dialog was never shown, are swallowed so the
            // screen still finishes loading.
            try {
                progressBox.dialog.dismiss()
                progressBox.dialog.hide()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    private fun init() {
        bBluetoothOn = Common.isBluetoothOn()

        tvAuditCode = findViewById(R.id.tvAuditCode)
        llViewMore = findViewById(R.id.llViewMore)
        // llViewMore is force-unwrapped, so the layout must contain llViewMore or init throws.
        Common.setViewMore(context, llViewMore!!, auditData)

        tvSize = findViewById(R.id.tvSize)
        tvAuditCode?.text =
            getString(R.string.inspectionCode) + " " + sAuditCode
        tvSize?.text = getString(R.string.poStyle) + " " + sPoStyle
        rvCalculation = findViewById(R.id.rvCalculation)

        // A failure reading the percent leaves specsFailurePer at 0.
        try {
            specsFailurePer = auditData.specsFailurePercent
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // From API 27 the activity methods are used along with the window flags; below that
            // only the flags are available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                try {
                    setShowWhenLocked(true)
                    setTurnScreenOn(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The flags are added on both paths, so the screen stays on and shows over the
                // lock screen on every API level.
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // setAvailableData runs after the views are bound, since they are filled from it.
        setAvailableData()

        // bStateReceiver must be initialised before init is called, or this throws for an
        // uninitialised lateinit property.
        registerReceiver(
            bStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

}
