package com.melnetro.qbeta

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.speech.SpeechRecognizer
import android.widget.ImageView
import android.widget.TextView
import java.text.DecimalFormat

class MeasurementCalculationActivity : BaseActivity() {
    private var isEtapeOn = false
    private var speechRecognizer: SpeechRecognizer? = null

    private lateinit var bStateReceiver: BroadcastReceiver
    private lateinit var brBluetoothStatus: BroadcastReceiver
    private lateinit var brLocationStatus: BroadcastReceiver
    private lateinit var brEtapeStatus: BroadcastReceiver
    private lateinit var brEtapeReading: BroadcastReceiver
    private lateinit var brEtapeLog: BroadcastReceiver

    fun calculateDeviation(
        sSpecs: String,
        fMinusTolerance: Float,
        fPlusTolerance: Float,
        sFindings1: String,
        tvDeviation: TextView,
        tvValue: TextView,
        multiplier: Int
    ) {
        var fValue: Float
        var fSpecs: Float
        var bError = false

        try {
            // A comma decimal separator is accepted by turning it into a dot. Any parse failure
            // leaves the reading at 0 instead of aborting.
            val sFind: String = sFindings1.replace(",", ".")
            fValue = if (!sFind.equals("", ignoreCase = true)) {
                sFind.toFloat()
            } else {
                0f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fValue = 0f
        }

        // Specs may be a plain number, a fraction ("1/2") or a mixed fraction ("1 1/2")
        try {
            var s = sSpecs
        var  spec= 0f
            if (s.contains("/")) {
                if (s.contains(" ")) {
                    // Only the first space splits whole from fraction, so "1 1/2" gives 1 + 1/2 =
                    // 1.5. A spec with extra spaces or a missing part throws and takes the error
                    // path.
                    var parts: List<String> = s.split(" ")
                    var Numerator: List<String> = parts[1].split("/")
                    var whole:Float =  parts[0].trim { it <= ' ' }.toFloat()
                    var Num:Float =  Numerator[0].trim { it <= ' ' }.toFloat()
                    var denominator:Float =  Numerator[1].trim { it <= ' ' }.toFloat()
                    spec =whole+Num/denominator
                } else {
                    var parts: List<String> = s.split("/")
                    var Num:Float =  parts[0].trim { it <= ' ' }.toFloat()
                    var denominator:Float =  parts[1].trim { it <= ' ' }.toFloat()
                    // A zero denominator does not throw for Float; it yields Infinity or NaN,
                    // which then flows into the comparisons below.
                    spec =  Num/denominator

                }

            } else {
                spec = s.toFloat()

            }
            fSpecs = spec.toFloat()
        }catch (e:Exception){
            // An unparseable spec skips all comparison and shows "-" in red, whatever the reading
            // was.
            bError = true
            fSpecs = 0f
        }



        var fnewValue: Float;
       // The parsed reading is scaled before every comparison and display: with multiplier 2, a
       // reading "1,25" becomes 2.5.
       fnewValue = multiplier*fValue;
        if (!bError) {
            tvValue.text = "    -"
            tvDeviation.text = "0"
            tvDeviation.contentDescription = "a"
            // An empty reading, or a scaled reading exactly equal to the spec, falls to the green
            // branch with deviation "0" and description "a".
            if (!sFindings1.trim { it <= ' ' }.equals("", ignoreCase = true) && fnewValue!=fSpecs) {

                // The band is asymmetric: 10 with minus 0.5 and plus 1 accepts 9.5 to 11. Inside
                // it the deviation is flagged "w" in amber, outside it "o" in red.
                if (fnewValue >= fSpecs - fMinusTolerance && fnewValue <= fSpecs + fPlusTolerance) {
                    if (fnewValue < fSpecs) {
                        // "#.##" rounds to at most two decimals and drops trailing zeros, so a
                        // deviation of 0.5 prints as "0.5".
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "- " + df.format((fSpecs - fnewValue).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    } else if (fnewValue > fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "+ " + df.format((fnewValue - fSpecs).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    }
                    tvDeviation.contentDescription = "w"
                    tvDeviation.setTextColor(Color.parseColor("#ee960b"))
                } else {
                    if (fnewValue < fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "- " + df.format((fSpecs - fnewValue).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    } else if (fnewValue > fSpecs) {
                        val df = DecimalFormat("#.##")
                        tvDeviation.text =
                            "+ " + df.format((fnewValue - fSpecs).toDouble())
                        tvValue.text = df.format(fnewValue.toDouble()).toString()
                    }
                    tvDeviation.contentDescription = "o"
                    tvDeviation.setTextColor(Color.parseColor("#bb0000"))
                }

            }
            else
            {
                tvDeviation.setTextColor(Color.parseColor("#00bb00"))
                tvDeviation.contentDescription = "a"
            }
            val df = DecimalFormat("#.##")
            // This overwrites the value text set in the branches above, so every non-error path
            // ends showing the scaled reading.
            tvValue.text = df.format(fnewValue.toDouble()).toString()

            // This runs last, so a zero or unparseable reading overrides any colour or text set
            // above and shows a dash with the tab colour. A typed "0" is treated the same as no
            // reading.
            if (fValue == 0f) {
                tvValue.text = "    -"
                tvDeviation.text = "0"
                tvDeviation.contentDescription = "a"
                tvDeviation.setTextColor(getColor(R.color.tabColor));
            }
        } else {
            tvValue.text = "    -"
            tvDeviation.text = "-"
            tvDeviation.setTextColor(Color.parseColor("#bb0000"))
        }
    }




    fun setupConnectivity() {
        // The icon is only refreshed when permissions are held and isEtapeOn is false; otherwise
        // it is left unchanged.
        if (Common.hasPermissions(this) && !isEtapeOn) {
            if (Common.bEtapeConnected) {
                val ivMainIcon = findViewById<ImageView>(R.id.ivMainIcon)
                ivMainIcon.setImageResource(R.drawable.icon_etape_connected)
            } else {
                val ivMainIcon = findViewById<ImageView>(R.id.ivMainIcon)
                ivMainIcon.setImageResource(R.drawable.icon_specs_n)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // All receivers share one try, so if one unregister throws, the ones after it stay
        // registered.
        try {
            unregisterReceiver(brBluetoothStatus)
            unregisterReceiver(brLocationStatus)
            unregisterReceiver(brEtapeStatus)
            unregisterReceiver(brEtapeReading)
            unregisterReceiver(brEtapeLog)

            unregisterReceiver(bStateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (speechRecognizer != null) {
                if (speechRecognizer != null) speechRecognizer!!.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // 9003 is the Bluetooth enable result and 9004 the location one; both refresh the icon
            // only on RESULT_OK. The 9004 cancel path reuses the Bluetooth denial text.
            9003 -> if (resultCode == Activity.RESULT_OK) {
                Common.showToast(getContext(), getString(R.string.bluetoothEnabled))

                setupConnectivity()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Common.showToast(getContext(), getString(R.string.bluetoothEnableRequestDenied))
            }
            9004 -> if (resultCode == Activity.RESULT_OK) {
                Common.showToast(getContext(), getString(R.string.locationEnabled))

                setupConnectivity()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Common.showToast(getContext(), getString(R.string.bluetoothEnableRequestDenied))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first grant result is checked; an empty array, as when the request is
            // interrupted, counts as denied.
            9002 -> if (grantResults.isEmpty()) {
                Common.showToast(getContext(), getString(R.string.permissionsRequestDenied))
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Common.showToast(
                    getContext(),
                    getString(R.string.locationPermissionsGranted)

                )
                setupConnectivity()
            } else {
                Common.showToast(getContext(), getString(R.string.permissionsRequestDenied))
            }
            RecordAudioRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) Common.showToast(
                    getContext(),
                    getString(R.string.permGrant)

                )
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
