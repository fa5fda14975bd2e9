package com.melnetro.qbeta

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Audits
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern

class MeasurementCalculationActivity : BaseActivity() {

    private var speechRecognizer: SpeechRecognizer? = null
    private var speechRecognizerIntent: Intent? = null
    private var sSizeId: String = "";
    private var sStyleId: String = "";
    private var sPoStyleId: String = ""
    private var sMMSId: String = "";
    private var sSample: String = ""
    private var readMeasurementData = ""
    private var isEtapeOn = false
    private var isFinish = false
    private var progressBox = ProgressBox()

    private var rvCalculation: RecyclerView? = null

    private var auditData: Audits = Audits()
    private var sAuditCode: String = ""

    private fun setAvailableData() {
        try {
            progressBox.show(getContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A sample stored under this audit's TempSample key overrides sSample and so picks the
        // measurement files read below.
        val sTempSample =
            getContext().getSharedPreferences(Common.USER_INFO, Context.MODE_PRIVATE).getString(
                "${sAuditCode}TempSample",
                ""
            )
        if (sTempSample != "") {
            sSample = sTempSample.toString()
        }

        // With specsFlow "M", the file name also includes the MMS, style, PO style and size ids.
        // Otherwise only the sample is used.
        if (auditData.specsFlow.equals("M", true)) {
            readMeasurementData =
                Common.readAuditFile(
                    getContext(),
                    sAuditCode,
                    "measurements-${sMMSId}-${sStyleId}-${sPoStyleId}-${sSizeId}-$sSample.txt"
                )
        } else {
            readMeasurementData =
                Common.readAuditFile(
                    getContext(),
                    sAuditCode,
                    "measurements-$sSample.txt"
                )
        }

        // Unless the audit is finished, unsaved temp measurements for the sample replace the saved
        // file contents.
        if (!isFinish) {
            if (Common.isAuditFileExist(
                    getContext(),
                    sAuditCode,
                    "temp-measurements-$sSample.txt"
                )
            ) {
                readMeasurementData =
                    Common.readAuditFile(
                        getContext(),
                        sAuditCode,
                        "temp-measurements-$sSample.txt"
                    )
            }
        }

        getSizeSpecs(sPoStyleId, sStyleId)

        // From API 26 the receivers are registered as not exported, so only broadcasts sent inside
        // this app reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brBluetoothStatus, IntentFilter("BLUETOOTH_STATUS"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brBluetoothStatus, IntentFilter("BLUETOOTH_STATUS"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brLocationStatus, IntentFilter("LOCATION_STATUS"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brLocationStatus, IntentFilter("LOCATION_STATUS"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeStatus, IntentFilter("ETAPE_STATUS"))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeReading, IntentFilter("ETAPE_READING"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeReading, IntentFilter("ETAPE_READING"))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(brEtapeLog, IntentFilter("ETAPE_LOG"), android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(brEtapeLog, IntentFilter("ETAPE_LOG"))
        }

        // The icon shows the eTape connection state only while isEtapeOn is false.
        if (!isEtapeOn) {
            if (Common.bEtapeConnected) {
                findViewById<ImageView>(R.id.ivMainIcon)
                    .setImageResource(R.drawable.icon_etape_connected)
            } else {
                findViewById<ImageView>(R.id.ivMainIcon).setImageResource(R.drawable.icon_specs_n)
            }
        }
        findViewById<View>(R.id.llResult).visibility = View.GONE
        setupConnectivity()
        initSpeech()
    }

    private fun initSpeech() {
        val loginInfo = Common.getLoginData(getContext())
        val user = loginInfo.data?.loginData?.user
        if (user?.text2Speech.equals("Y", true)) {
            findViewById<View>(R.id.llMic).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.llMic).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        speechRecognizerIntent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
            Locale.getDefault()
        )
        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
            false
        )
        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            Locale.getDefault()
        )

        speechRecognizerIntent?.putExtra(
            RecognizerIntent.EXTRA_CALLING_PACKAGE,
            applicationContext.packageName
        )
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onBeginningOfSpeech() {}

            override fun onBufferReceived(buffer: ByteArray) {}

            override fun onEndOfSpeech() {
                Log.e("micStart2", "stop")
                findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                check[0] = false
            }

            override fun onError(error: Int) {
                // A NO_MATCH or timeout restarts listening up to 4 times in a row. Any other
                // error, or a fifth one, turns the mic off and resets the count. A successful
                // result sets the count back to 0.
                iSpeechCount++
                if (iSpeechCount <= 4 && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true
                } else {
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                    check[0] = false
                    iSpeechCount = 0
                }
            }

            override fun onEvent(i: Int, b: Bundle) {}
            override fun onPartialResults(b: Bundle) {}
            override fun onReadyForSpeech(p0: Bundle) {
            }

            override fun onRmsChanged(p0: Float) {
            }

            override fun onResults(results: Bundle) {
                //getting all the matches
                val matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

                //taking the first match
                var data = ""
                // This assumes the recognizer returned at least one match and uses only the best
                // one. A null list throws here.
                data = matches!![0]

                val ps = Pattern.compile("and")
                val isAnd = ps.matcher(data.lowercase(Locale.getDefault())).find()
                val sSpeechSpace = data

                // The pattern can match empty text, so every character that is not a digit or a
                // dot is removed. For example "12.5 ok" becomes "12.5" and "twelve ok" becomes "".
                data = Regex("[^0-9.]*").replace(sSpeechSpace, "")

                iSpeechCount = 0

                // \b surrounds the whole alternation, so an "ok" word must stand on its own.
                // Speech without a confirming word is never written to a field.
                val pat = Pattern.compile("\\b(?:ok|OK|Ok|oK|okay|Okay|OKAY|được|oke|ổn|giờ được|khorosho|хорошо|bueno|d'accord|好的|Hǎo de)\\b")

                var result = pat.matcher(sSpeechSpace).find()

                Log.e("micStart1", "extracted #: $data result: $sSpeechSpace ok: $result and: $isAnd")

                // Only when no digits were spoken are the number words converted, after the "ok"
                // word is removed. For example "twelve ok" leaves "TWELVE", which is passed to
                // getIntegerValue.
                if (result && data.equals("", true)) {
                    // no digits spoken: convert the number words left after removing the "ok" word
                    val sOkSpeech =
                        sSpeechSpace.uppercase(Locale.getDefault())
                            .replace(Regex("OK|OKAY|ĐƯỢC|OKE|ỔN|GIỜ ĐƯỢC|хорошо|khorosho|bueno|d'accord|好的|Hǎo de", RegexOption.IGNORE_CASE), "")

                    data = getIntegerValue(sOkSpeech.trim()).toString()

                    Log.e("micStartOk", "$sOkSpeech : $data")
                }

                // "<whole> and <fraction> ok": whole number plus the value of the fraction part
                val aData = sSpeechSpace.lowercase(Locale.getDefault()).split("and").toTypedArray()
                if (isAnd && result) {
                    if (aData.size == 2) {
                        var aData2 = aData[1].lowercase(Locale.getDefault())
                            .replace(Regex("ok|okay|được|oke|ổn|giờ được|хорошо|khorosho|bueno|d'accord|好的|Hǎo de", RegexOption.IGNORE_CASE), "")

                        // The whole part is read as digits first. If none were spoken, its words
                        // are converted instead. For example "3 and a half ok" gives aData1 "3",
                        // and the total is 3 plus getAndValue of " a half ".
                        var aData1 = Regex("[^0-9.]*").replace(aData[0], "")
                        if (aData1.equals("", true)) {
                            aData1 =
                                aData[0].uppercase(Locale.getDefault())
                                    .replace(Regex("OK|OKAY|ĐƯỢC|OKE|ỔN|GIỜ ĐƯỢC|хорошо|khorosho|bueno|d'accord|好的|Hǎo de"), "").trim()
                            aData1 = getIntegerValue(aData1).toString()
                        }
                        if (!aData1.equals("", true)) {
                            Log.e("micStart12", "${aData[0]} : $aData2 : $aData1")
                            // aData1.toInt() throws if the whole part has a decimal point, such as
                            // "3.5". That exception is not caught inside onResults.
                            data = (aData1.toInt() + getAndValue(aData2)).toString()
                        } else {
                            data = ""
                            // result is cleared so the value is not written to a field and
                            // listening simply restarts.
                            result = false
                        }

                        Log.e("micStart123", "${aData[0]} : $aData2 : $data")
                    }


                }

                if (result && !data.equals("", true)) {
                    var isBreak = 1
                    val decimalFormat = DecimalFormat("0.00")
                    // childCount covers only the rows currently laid out, so rows scrolled off
                    // screen are never filled or focused here.
                    val itemCount: Int = getRvCalculation()!!.childCount
                    var iCount = 0
                    // fill the focused field, then move the focus to the next field that has specs
                    for (i in 0 until itemCount) {
                        try {
                            val view: View = getRvCalculation()!!.getChildAt(i)
                            val etFinding = view.findViewById<EditText>(R.id.etFindings)
                            val tvSpecs = view.findViewById<TextView>(R.id.tvSpecs)
                            val flSpecs = view.findViewById<FrameLayout>(R.id.flSpecs)

                            if (!etFinding.hasFocus()) {
                                // isBreak is 0 only after the focused field was filled earlier in
                                // this loop, so focus jumps to the first later row whose specs are
                                // visible and not zero. Rows before the focused one are skipped.
                                if (flSpecs.visibility != View.GONE && tvSpecs.text.toString() != "0" && tvSpecs.text.toString() != "0.0" && isBreak == 0) {
                                    etFinding.requestFocus()
                                    isBreak = 1
                                    break
                                }
                            } else {
                                // The value is always shown with two decimals. For example "12.5"
                                // is shown as "12.50".
                                etFinding.setText(decimalFormat.format(data.toDouble()))
                                // contentDescription "Y" flags the field as filled by voice.
                                etFinding.contentDescription = "Y"
                                try {
                                    // A short beep confirms the value was written. Failure to
                                    // create the tone is only logged so the reading is still kept.
                                    val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                                    toneGen.startTone(44, 150)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }
                                etFinding.clearFocus()
                                isBreak = 0
                                Log.e("specs123", flSpecs.visibility.toString())
                                if (flSpecs.visibility != View.GONE && tvSpecs.text.toString() != "0" && tvSpecs.text.toString() != "0.0") {
                                    isBreak = 0
                                } else {
                                    isBreak = 0
                                }
                            }
                            iCount++
                        } catch (e: Exception) {
                            // Once a row fails, the loop stops, and iCount then falls short of
                            // itemCount.
                            e.printStackTrace()
                            break
                        }
                    }

                    // && binds tighter than ||, so this runs when every visible row was processed
                    // without a break, or when the last filled field was the final one with specs
                    // (isBreak left at 0). Setting iSpeechCount to 5 makes the next NO_MATCH or
                    // timeout error stop listening instead of retrying.
                    if (itemCount > 0 && itemCount == iCount || isBreak == 0) {
                        for (i in 0 until itemCount) {
                            getRvCalculation()?.getChildAt(i)?.findViewById<EditText>(R.id.etFindings)
                                ?.clearFocus()
                        }

                        getRvCalculation()?.clearFocus()
                        findViewById<View>(R.id.llResult).requestFocus()
                        findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_off)
                        check[0] = false
                        iSpeechCount = 5
                    }
                    hideKeyboard()
                    // Listening restarts even after the last field is filled. With iSpeechCount at
                    // 5, the next NO_MATCH or timeout stops it.
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    Log.e("micStart", "start")
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true
                } else {
                    // If nothing usable was heard, or there was no confirming word, the mic keeps
                    // listening without touching any field.
                    speechRecognizer?.startListening(speechRecognizerIntent)
                    findViewById<ImageView>(R.id.ivMic).setImageResource(R.drawable.mic_on)
                    check[0] = true
                }

            }

        })
    }
}
