package com.melnetro.qbeta

import android.content.Context
import android.speech.SpeechRecognizer
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetro.qbeta.app.KeyValue
import org.json.JSONObject

class MeasurementCalculationActivity : BaseActivity() {

    var popup: SharePopup? = null
    lateinit var alPointsSelected: ArrayList<String>
    lateinit var alPoints: ArrayList<KeyValue>
    var rvPointsAdapter: rvRecipient? = null
    private var sAuditCode: String = ""
    var strPointsId: String = ""

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

      /**
       * Maps a spoken fraction of an inch to its decimal value in sixteenths. All spaces are
       * removed first, so "three eighths" becomes "threeeighths", which gives .375. Anything not
       * listed gives 0.0, so a caller cannot tell zero from a missing match.
       */
      fun getAndValue(number: String): Double {
        var value = 0.0

        var addValue = number
        addValue = addValue.replace(" ".toRegex(), "")

        when {
            // Digit-only forms such as "116" stand for "1/16" once the slash or spoken words are
            // gone. "116" therefore gives .0625, not one hundred sixteen.
            addValue.equals("116th", true) ||
            addValue.equals("one16th", true) ||
            addValue.equals("116", true) ||
            addValue.equals("one16", true) ||
            addValue.equals("one-sixteenth", true) ||
            addValue.equals("onesixteenth", true) ||
            addValue.equals("1sixteenth", true) ||
            addValue.equals("one-sixteenths", true) ||
            addValue.equals("onesixteenths", true) ||
            addValue.equals("1sixteenths", true) -> {
                value = .0625
            }
            addValue.equals("18th", true) ||
            addValue.equals("one8th", true) ||
            addValue.equals("18", true) ||
            addValue.equals("one8", true) ||
            addValue.equals("one-eighth", true) ||
            addValue.equals("oneeighth", true) ||
            addValue.equals("1eighth", true) ||
            addValue.equals("one-eighths", true) ||
            addValue.equals("oneeighths", true) ||
            addValue.equals("1eighths", true) -> {
                value = .125
            }
            addValue.equals("316th", true) ||
            addValue.equals("three16th", true) ||
            addValue.equals("316", true) ||
            addValue.equals("three16", true) ||
            addValue.equals("three-sixteenth", true) ||
            addValue.equals("threesixteenth", true) ||
            addValue.equals("3sixteenth", true) ||
            addValue.equals("three-sixteenths", true) ||
            addValue.equals("threesixteenths", true) ||
            addValue.equals("3sixteenths", true) -> {
                value = .1875
            }
            // Quarters are matched only with a slash or in words. "14" and "34" are not accepted,
            // unlike the sixteenth and eighth forms.
            addValue.equals("1/4", true) ||
            addValue.equals("one-quarter", true) ||
            addValue.equals("onequarter", true) ||
            addValue.equals("1quarter", true) ||
            addValue.equals("one-quarters", true) ||
            addValue.equals("onequarters", true) ||
            addValue.equals("1quarters", true) -> {
                value = .25
            }
            addValue.equals("516th", true) ||
            addValue.equals("five16th", true) ||
            addValue.equals("516", true) ||
            addValue.equals("five16", true) ||
            addValue.equals("five-sixteenth", true) ||
            addValue.equals("fivesixteenth", true) ||
            addValue.equals("5sixteenth", true) ||
            addValue.equals("five-sixteenths", true) ||
            addValue.equals("fivesixteenths", true) ||
            addValue.equals("5sixteenths", true) -> {
                value = .3125
            }
            addValue.equals("38th", true) ||
            addValue.equals("three8th", true) ||
            addValue.equals("38", true) ||
            addValue.equals("three8", true) ||
            addValue.equals("three-eighth", true) ||
            addValue.equals("threeeighth", true) ||
            addValue.equals("3eighth", true) ||
            addValue.equals("three-eighths", true) ||
            addValue.equals("threeeighths", true) ||
            addValue.equals("3eighths", true) -> {
                value = .375
            }
            addValue.equals("716th", true) ||
            addValue.equals("seven16th", true) ||
            addValue.equals("716", true) ||
            addValue.equals("seven16", true) ||
            addValue.equals("seven-sixteenth", true) ||
            addValue.equals("sevensixteenth", true) ||
            addValue.equals("7sixteenth", true) ||
            addValue.equals("seven-sixteenths", true) ||
            addValue.equals("sevensixteenths", true) ||
            addValue.equals("7sixteenths", true) -> {
                value = .4375
            }
            // Only "half" and "1/2" are accepted here, so "onehalf" falls through to 0.0.
            addValue.equals("half", true) ||
                    addValue.equals("1/2", true) -> {
                value = .50
            }
            addValue.equals("916th", true) ||
            addValue.equals("nine16th", true) ||
            addValue.equals("916", true) ||
            addValue.equals("nine16", true) ||
            addValue.equals("nine-sixteenth", true) ||
            addValue.equals("ninesixteenth", true) ||
            addValue.equals("9sixteenth", true) ||
            addValue.equals("nine-sixteenths", true) ||
            addValue.equals("ninesixteenths", true) ||
            addValue.equals("9sixteenths", true) -> {
                value = .5625
            }
            addValue.equals("58th", true) ||
            addValue.equals("five8th", true) ||
            addValue.equals("58", true) ||
            addValue.equals("five8", true) ||
            addValue.equals("five-eighth", true) ||
            addValue.equals("fiveeighth", true) ||
            addValue.equals("5eighth", true) ||
            addValue.equals("five-eighths", true) ||
            addValue.equals("fiveeighths", true) ||
            addValue.equals("5eighths", true) -> {
                value = .625
            }
            addValue.equals("1116th", true) ||
            addValue.equals("eleven16th", true) ||
            addValue.equals("1116", true) ||
            addValue.equals("eleven16", true) ||
            addValue.equals("eleven-sixteenth", true) ||
            addValue.equals("elevensixteenth", true) ||
            addValue.equals("11sixteenth", true) ||
            addValue.equals("eleven-sixteenths", true) ||
            addValue.equals("elevensixteenths", true) ||
            addValue.equals("11sixteenths", true) -> {
                value = .6875
            }
            addValue.equals("3/4", true) ||
            addValue.equals("three-quarter", true) ||
            addValue.equals("threequarter", true) ||
            addValue.equals("3quarter", true) ||
            addValue.equals("three-quarters", true) ||
            addValue.equals("threequarters", true) ||
            addValue.equals("3quarters", true) -> {
                value = .75
            }
            addValue.equals("1316th", true) ||
            addValue.equals("thirteen16th", true) ||
            addValue.equals("1316", true) ||
            addValue.equals("thirteen16", true) ||
            addValue.equals("thirteen-sixteenth", true) ||
            addValue.equals("thirteensixteenth", true) ||
            addValue.equals("13sixteenth", true) ||
            addValue.equals("thirteen-sixteenths", true) ||
            addValue.equals("thirteensixteenths", true) ||
            addValue.equals("13sixteenths", true) -> {
                value = .8125
            }
            addValue.equals("78th", true) ||
            addValue.equals("seven8th", true) ||
            addValue.equals("78", true) ||
            addValue.equals("seven8", true) ||
            addValue.equals("seven-eighth", true) ||
            addValue.equals("seveneighth", true) ||
            addValue.equals("7eighth", true) ||
            addValue.equals("seven-eighths", true) ||
            addValue.equals("seveneighths", true) ||
            addValue.equals("7eighths", true) -> {
                value = .875
            }
            addValue.equals("1516th", true) ||
            addValue.equals("fifteen16th", true) ||
            addValue.equals("1516", true) ||
            addValue.equals("fifteen16", true) ||
            addValue.equals("fifteen-sixteenth", true) ||
            addValue.equals("fifteensixteenth", true) ||
            addValue.equals("15sixteenth", true) ||
            addValue.equals("fifteen-sixteenths", true) ||
            addValue.equals("fifteensixteenths", true) ||
            addValue.equals("15sixteenths", true) -> {
                value = .9375
            }
        }
        return value
    }


    /**
     * Turns one spoken digit word into its digit string and returns "" for anything else. Unlike
     * getAndValue, it does not remove spaces, and all matches ignore case.
     */
    fun getIntegerValue(addValue: String): String {
        var returnValue = ""

        when {
            addValue.equals("zero", true) -> {
                returnValue = "0"
            }
            addValue.equals("one", true) -> {
                returnValue = "1"
            }
            // "to" is taken as "two" because the recognizer often returns it for the spoken
            // number.
            addValue.equals("two", true) ||
                    addValue.equals("to", true) -> {
                returnValue = "2"
            }
            addValue.equals("three", true) -> {
                returnValue = "3"
            }
            addValue.equals("four", true) -> {
                returnValue = "4"
            }
            addValue.equals("five", true) -> {
                returnValue = "5"
            }
            addValue.equals("six", true) -> {
                returnValue = "6"
            }
            addValue.equals("seven", true) -> {
                returnValue = "7"
            }
            addValue.equals("eight", true) -> {
                returnValue = "8"
            }
            addValue.equals("nine", true) -> {
                returnValue = "9"
            }
        }
        return returnValue
    }

    /**
     * Turns a SpeechRecognizer error code into a short message for the user. Any code not listed,
     * including newer platform codes, gets the generic retry text.
     */
    fun getErrorText(errorCode: Int): String {
        val message: String
        when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> message = "Audio recording error"
            SpeechRecognizer.ERROR_CLIENT -> message = "Client side error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> message = "Insufficient permissions"
            SpeechRecognizer.ERROR_NETWORK -> message = "Network error"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> message = "Network timeout"
            SpeechRecognizer.ERROR_NO_MATCH -> message = "No match"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> message = "RecognitionService busy"
            SpeechRecognizer.ERROR_SERVER -> message = "error from server"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> message = "No speech input"
            else -> message = "Didn't understand, please try again."
        }
        return message
    }

    private fun getSizeSpecs(
        styleSizeId: String,
        styleId: String,
        pointsId: String,
        auditsId: String,
        rvPoints: RecyclerView,
        llSelected: LinearLayout
    ) {
        Common.executeAsyncTask(lifecycleScope, { },
            {
                // alPoints is cleared before the rebuild, because the same list backs an adapter
                // that may already be showing.
                alPoints.clear()
                // strPointsId holds a comma-separated list of point ids that are already selected.
                // An empty strPointsId splits into one empty string, which matches no pointId.
                val strPoints = strPointsId.split(",".toRegex()).toTypedArray()
                val alPointsId = ArrayList(listOf(*strPoints))

                // The !! on sizeSpecs, points and pointName throws when the audit data lacks them,
                // and the background step fails instead of skipping that entry.
                for (sizeSpecs in auditData.sizeSpecs!!) {
                    val setId = sizeSpecs.setId.toString()
                    // A spec counts only when its set, style size and style all match. The
                    // comparisons are made as case-insensitive strings.
                    if (setId.equals(SMMSId, true) && sizeSpecs.styleSizeId.toString()
                            .equals(styleSizeId, true) && sizeSpecs.styleId.toString()
                            .equals(styleId, true)
                    ) {
                        for (points in sizeSpecs.points!!) {
                            var measurement = points.position.toString()
                            // A saved sort order for this set overrides the default position
                            var data =
                                Common.readAuditFile(context, sAuditCode, "sorted-specs-$SMMSId.txt")
                            if (data != "") {
                                try {
                                    val measurementJSON = JSONObject(data)
                                    // A JSON key for one point is "Point" followed by its pointId,
                                    // e.g. "Point42". If the key is absent, getString throws, the
                                    // catch swallows it, and that point keeps its default
                                    // position.
                                    measurement =
                                        measurementJSON.getString("Point${points.pointId}")
                                } catch (exc: Exception) {
                                    exc.printStackTrace()
                                }
                            }
                            alPoints.add(
                                KeyValue(
                                    points.pointId.toString(),
                                    points.pointName!!,
                                    measurement
                                )
                            )
                            // A point is marked checked only when its id is in the saved
                            // selection. checkedDataPoints and alPointsSelected are appended to
                            // without clearing, so the contains checks keep each entry single
                            // across repeated calls.
                            if (alPointsId.contains(points.pointId.toString())) {
                                if (!checkedDataPoints.contains(points.pointId.toString())) {
                                    checkedDataPoints.add(points.pointId.toString())
                                }
                                if (!alPointsSelected.contains(points.pointName!!)) {
                                    alPointsSelected.add(points.pointName!!)
                                }
                            }

                        }
                        // Common.noRepeat runs after each matching set, so a point listed in more
                        // than one matching set should appear once; its exact rule for what counts
                        // as a repeat lives in Common.
                        alPoints = Common.noRepeat(alPoints)

                        if (alPoints.size > 1) {
                            // Sorting by Display orders the list by the value taken from the
                            // sorted-specs file when it was read, or else by the default position.
                            // Display is a String, so the order is by text: "10" sorts before "9".
                            alPoints.sortBy { it.Display }
                        }
                    }
                }
                Common.status("OK", "Y")
            },
            { uploadResult ->
                try {
                    // The dialog may already be closed or never shown, so dismiss and hide are
                    // wrapped so neither can stop the list from being shown.
                    progressBox.dialog.dismiss()
                    progressBox.dialog.hide()
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }

                // When no point matched, the user is told and the popup closes, rather than
                // showing an empty list.
                if (alPoints.isNullOrEmpty()) {
                    Common.showToast(context, getString(R.string.noSizeSpecsFound))
                    try {
                        popup?.dismiss()
                    } catch (exc: Exception) {
                        exc.printStackTrace()
                    }
                } else {
                    rvPointsAdapter?.notifyDataSetChanged()
                    // A new RVCheckBoxes adapter is built on every call. notifyDataSetChanged on
                    // rvPointsAdapter runs first and touches only that older adapter.
                    rvPoints.layoutManager = LinearLayoutManager(this)
                    pointsAdapter = RVCheckBoxes(this, alPoints, "Points", llSelected)
                    rvPoints.adapter = pointsAdapter
                    rvPoints.isNestedScrollingEnabled = false
                }
            }
        )
    }

}
