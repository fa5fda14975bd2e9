/*
 * Loads graph statistics, either from a server POST or, when offline, from a cached JSON file, and
 * draws them in two line charts. onCreateView binds the views through init and then calls
 * getChartData(false). A successful online response is written to the cache by savingData before
 * settingData turns it into chart entries. settingData fills the label and entry lists held in
 * fields, pads single-month series, and then calls setDataFirst and setDataSecond, which read
 * those fields to style and fill each chart. The value of Common.isQmip picks which cache file is
 * read and written.
 */
package com.melnetro.qbeta

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.gson.Gson
import com.melnetro.qbeta.app.ProgressBox
import com.melnetro.qbeta.models.Graphs
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class OverAllStatsFragment : Fragment() {
    var linearLayout: LinearLayout? = null

    var lineChart: LineChart? = null

    /**
     * alMonths holds one label per audit month, in the same order as the entries. Each entry's x
     * value is its 1-based position, so the label for x = i is alMonths[i - 1]. xAxes gets the
     * final values, yAXES the inline values and zAXES the correlation values.
     */
    var alMonths: ArrayList<String> = ArrayList()
    var xAxes: ArrayList<Entry> = ArrayList()
    var yAXES:ArrayList<Entry> = ArrayList()
    var zAXES:ArrayList<Entry> = ArrayList()

    /**
     * The second chart's lists follow the same 1-based scheme. alMonthsTwo holds the time-stats
     * labels, xAxesTwo the auditor values and yAXESTwo the correlation values.
     */
    var lineChartTwo: LineChart? = null
    var alMonthsTwo: ArrayList<String> = ArrayList()
    var xAxesTwo: ArrayList<Entry> = ArrayList()
    var yAXESTwo:ArrayList<Entry> = ArrayList()
    var zAXESTwo:ArrayList<Entry> = ArrayList()
    var tvConductedBy:TextView? = null
    /**
     * Set to true at the end of every settingData call, even when neither chart was filled.
     */
    var isChart:Boolean = false
    /**
     * Shown only when getChartData gets isLoader = true. Every completion path calls hide and
     * dismiss inside a try block, including runs where show was never called.
     */
    var progressBox: ProgressBox = ProgressBox()

    /**
     * init must run before getChartData, because settingData and the setData methods write into
     * the views it looks up. Passing false means the first load shows no progress box.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.over_all_stats_fragment, container, false)
        init(view)

        getChartData(false)
        return view
    }

    /**
     * The fields stay nullable. Later code reaches them through ?., so a view missing from the
     * layout only skips its own calls.
     */
    private fun init(view: View) {
        lineChart = view.findViewById(R.id.lineChart)
        lineChartTwo = view.findViewById(R.id.lineChartTwo)
        tvConductedBy= view.findViewById(R.id.tvConductedBy)
        linearLayout = view.findViewById(R.id.linearlayout)
    }

    /**
     * The offline branch runs at once on the calling thread. The online branch returns right away,
     * and its OkHttp callback later posts all UI work through runOnUiThread.
     */
    fun getChartData(isLoader:Boolean){
        if(isLoader) {
            try {
                progressBox.show(requireActivity())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Offline, the charts come from the file savingData last wrote. An exception from reading
        // or parsing it is logged, and the charts stay empty.
        if (!Common.isNetworkAvailable(requireActivity())) {
            try {
                var sResponse = Common.readDirFile(requireActivity(), "chart-data.txt");
                // Each isQmip mode has its own cache file, so the two modes never read each
                // other's saved response.
                if(Common.isQmip)  sResponse = Common.readDirFile(requireActivity(), "chart-data-qmip.txt");
                val graphs = Gson().fromJson(sResponse, Graphs::class.java);
                // Any status other than 200 shows the R.string.connected toast and draws nothing.
                if (graphs.status != 200) {
                    Common.showToast(requireActivity(), getString(R.string.connected));
                } else {
                    settingData(graphs);
                }
            } catch (e: Exception) {
                Log.e("Exception --Off", e.toString());
                e.printStackTrace();
            }
            // The loader is closed whatever the outcome of the cached read.
            try {
                progressBox.dialog.hide();
                progressBox.dialog.dismiss();
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }else {
            try {
                // A new client is built on every call, with a 100-second connect timeout and a
                // 300-second read timeout.
                val client = OkHttpClient()
                    .newBuilder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();
                val jsonObject = APIParams.chartParams()

                // API.POST builds the request from APIParams.chartParams(). The !! on the next
                // line turns a null request into an exception, which the outer catch prints.
                val request =  API.POST(requireContext(),"quonda/graphs.php", jsonObject)
                client.newCall(request!!).enqueue(object : Callback {
                    // On a network failure, the loader is closed only if the fragment is still
                    // attached. Nothing is shown to the user; the error is only logged.
                    override fun onFailure(call: Call, e: IOException) {
                        if (activity != null) {
                            activity?.runOnUiThread {
                                try {
                                    progressBox.dialog.hide();
                                    progressBox.dialog.dismiss();
                                } catch (e: Exception) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.e("sResponse1", " : $e")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body is read on the OkHttp thread before the UI post. An OkHttp body
                        // can be consumed only once, so this string is the only copy used below.
                        val sResponse = response.body?.string()
                        // If the fragment is detached by the time the response arrives, the whole
                        // result is dropped, including the loader dismissal.
                        if (activity != null) {
                            activity?.runOnUiThread {
                                try {
                                    val graphs = Gson().fromJson(sResponse, Graphs::class.java);
                                    // With a non-200 status, the server's own message is shown as
                                    // a toast, and nothing is cached or drawn.
                                    if (graphs.status != 200) {
                                        Common.showToast(activity!!, graphs.message);
                                    } else {
                                        try {
                                            // Common.LOGOUT is copied from each successful
                                            // response. A failure here is printed and does not
                                            // stop the charts from being drawn.
                                            Common.LOGOUT = graphs.logout;
                                        } catch (e: Exception) {
                                            e.printStackTrace();
                                        }
                                        // The response is cached before drawing, so a later
                                        // offline load sees the last successful response.
                                        // sResponse is non-null at this point, because a null body
                                        // would already have thrown at graphs.status.
                                        savingData(sResponse!!);
                                        settingData(graphs);
                                    }
                                } catch (e: Exception) {
                                    Log.e("Exception --O", e.toString());
                                    e.printStackTrace();
                                }
                                try {
                                    progressBox.dialog.hide();
                                    progressBox.dialog.dismiss();
                                } catch (e: Exception) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * The file name depends on isQmip, matching the names the offline branch reads.
     */
    private fun savingData(sResponse: String) {
        if(Common.isQmip) Common.writeDirFile(requireActivity(), sResponse, "chart-data-qmip.txt", true);
        else Common.writeDirFile(requireActivity(), sResponse, "chart-data.txt", true);
    }
    /**
     * The counter goes up before it is used, so x values start at 1. For example, three months
     * give x = 1, 2 and 3, and alMonths holds indexes 0 to 2, which matches the formatters' value
     * - 1 lookup. Each value goes through toString and then Common.parseDecimal. If an exception
     * happens partway through the loop, the entries added so far stay, and the later steps still
     * run.
     */
    private fun settingData(graphs: Graphs) {
        try {
            var i = 0;
            for (stats in graphs.data?.graphsData!!.auditStats!!) {
                i++;
                val month: String = stats.monthYear;
                val sFinal = stats.final.toString();
                val inline = stats.inline.toString();
                val correlation = stats.correlation.toString();
                alMonths.add(month);
                xAxes.add(Entry(i.toFloat(), Common.parseDecimal(sFinal).toFloat()));
                yAXES.add(Entry(i.toFloat(), Common.parseDecimal(inline).toFloat()));
                zAXES.add(Entry(i.toFloat(), Common.parseDecimal(correlation).toFloat()));
            }
        } catch (e: Exception) {
            Log.e("Exception --O1", e.toString());
        }
        try {
            // With a single month the chart would hold only one point per line. This adds a second
            // entry at x = 2 with value 0 to each series, and appends the current month as "MMM
            // yy" to alMonths. The labels list becomes [first month, current month], and the
            // entries sit at x = 1 and x = 2, so both labels are shown.
            if(graphs?.data?.graphsData?.auditStats?.size==1) {
                xAxes.add(Entry(2f, Common.parseDecimal("0").toFloat()));
                yAXES.add(Entry(2f, Common.parseDecimal("0").toFloat()));
                zAXES.add(Entry(2f, Common.parseDecimal("0").toFloat()));
                val formatter = SimpleDateFormat("MMM yy")
                val date = Date()
                alMonths.add(formatter.format(date));
            }
        }catch (e:Exception){
            e.printStackTrace();
        }
        // Uses the same 1-based numbering for timeStats. With two months, for example, xAxesTwo
        // gets x = 1 and 2, and alMonthsTwo gets both labels.
        try {
            var  j = 0;
            for (stats in graphs.data?.graphsData!!.timeStats!!) {
                j++;
                val month: String = stats.monthYear;
                val auditor = stats.auditor.toString();
                val correlation = stats.correlation.toString();
                alMonthsTwo.add(month);
                xAxesTwo.add(Entry(j.toFloat(), Common.parseDecimal(auditor).toFloat()));
                yAXESTwo.add(Entry(j.toFloat(), Common.parseDecimal(correlation).toFloat()));
                Log.e("Exception --O2", "$auditor : $correlation");
            }
        } catch (e: Exception) {
            Log.e("Exception --O2", e.toString());
        }
        // Pads the second chart the same way as the first when there is exactly one time-stats
        // month, so the points sit at x = 1 and x = 2 with two labels. Thanks to the safe calls, a
        // null list simply skips this block.
        if(graphs?.data?.graphsData?.timeStats?.size==1){
            xAxesTwo.add(Entry(2f, Common.parseDecimal("0").toFloat()));
            yAXESTwo.add(Entry(2f, Common.parseDecimal("0").toFloat()));
            val formatter = SimpleDateFormat("MMM yy")
            val date = Date()
            alMonthsTwo.add(formatter.format(date));
        }
        try {
            // Each chart is drawn only when its source list is non-empty. If auditStats is null,
            // the !! throws, which skips both charts and leaves linearLayout's visibility
            // unchanged.
            if(graphs.data?.graphsData?.auditStats!!.isNotEmpty())setDataFirst();
            if(graphs.data?.graphsData?.timeStats!!.isNotEmpty())setDataSecond();
            linearLayout?.visibility = View.VISIBLE;
        } catch (e: Exception) {
            e.printStackTrace();
        }
        // This runs even when the try above failed, so a true value does not mean a chart was
        // drawn.
        isChart = true
    }
    /**
     * Styles the first chart and fills it with two series: xAxes (final values) and yAXES (inline
     * values). The left axis is hidden, and values are read on the right axis.
     */
    private fun setDataFirst() {
        lineChart?.description?.isEnabled = false
        lineChart?.setTouchEnabled(true)
        lineChart?.dragDecelerationFrictionCoef = 0.9f
        lineChart?.isDragEnabled = true
        lineChart?.setScaleEnabled(true)
        lineChart?.setDrawGridBackground(true)
        lineChart?.isHighlightPerDragEnabled = true
        lineChart?.invalidate()
        lineChart?.setDrawGridBackground(true);
        lineChart?.setGridBackgroundColor(requireActivity().getColor(R.color.statsGraphColor));
        val parameters: MutableList<ILineDataSet?> = ArrayList()
        // The "May" and "June" strings are data-set labels. The legend is disabled further down,
        // so they never appear on screen.
        val auditorParameters = LineDataSet(
            xAxes, "May"
        )
        auditorParameters.setDrawCircles(true)
        auditorParameters.lineWidth = 2.5f
        auditorParameters.setDrawCircleHole(true)
        auditorParameters.circleHoleRadius = 2.5f
        auditorParameters.circleColorHole = Color.parseColor("#CE0000")
        auditorParameters.circleRadius = 4f
        auditorParameters.circleColor =
            requireActivity().getColor(R.color.tabColor)
        auditorParameters.color = Color.parseColor("#CE0000")
        auditorParameters.setDrawValues(false)
        auditorParameters.valueTextColor =
            requireActivity().getColor(R.color.tabColor)
        // CUBIC_BEZIER draws smooth curves between the points. With a padded single month, the
        // curve runs from the real value at x = 1 down to 0 at x = 2.
        auditorParameters.mode = LineDataSet.Mode.CUBIC_BEZIER

        val propertyParameters = LineDataSet(
            yAXES, "June"
        )
        propertyParameters.setDrawCircles(true)
        propertyParameters.lineWidth = 2.5f
        propertyParameters.setDrawCircleHole(true)
        propertyParameters.circleHoleRadius = 2.5f
        propertyParameters.setCircleColorHole(Color.parseColor("#006BFB"))
        propertyParameters.circleRadius = 4f
        propertyParameters.setCircleColor(
            requireActivity().getColor(R.color.tabColor)
        )
        propertyParameters.setColor(Color.parseColor("#006BFB"))
        propertyParameters.setDrawValues(false)
        propertyParameters.valueTextColor =
            requireActivity().getColor(R.color.tabColor)
        propertyParameters.mode = LineDataSet.Mode.CUBIC_BEZIER
        parameters.add(auditorParameters)
        parameters.add(propertyParameters)

        lineChart?.description?.isEnabled = false
        lineChart?.getAxisLeft()?.setEnabled(false)
        lineChart?.getXAxis()?.setEnabled(true)

        lineChart?.axisRight?.setTextColor(
            requireActivity().getColor(
                R.color.tabColor))
        lineChart?.xAxis
            ?.setTextColor(requireActivity().getColor(R.color.tabColor))
        lineChart?.xAxis?.isGranularityEnabled = true;
        // With granularity 1, axis labels fall only on whole x values, so each label lines up with
        // one month entry.
        lineChart?.xAxis?.granularity = 1f;
        lineChart?.xAxis?.setDrawGridLines(true);
        lineChart?.xAxis?.setDrawAxisLine(true);
        lineChart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM;
        // Maps an x value to its month label: 1 gives alMonths[0] and 2 gives alMonths[1]. Every x
        // position that gets a label must lie between 1 and alMonths.size, or the lookup throws.
        lineChart?.xAxis?.valueFormatter =
            IAxisValueFormatter { value, _ -> alMonths[value.toInt() - 1] }
        // Right-axis labels are rounded to whole numbers, so 72.6 shows as "73". Granularity 1
        // stops the same label from repeating.
        lineChart?.axisRight?.valueFormatter =
            IAxisValueFormatter { value, _ -> value.roundToInt().toString() }
        lineChart?.axisRight?.isGranularityEnabled = true;
        lineChart?.axisRight?.granularity = 1f;
        lineChart?.legend?.setEnabled(false);
        lineChart?.setHighlightPerTapEnabled(true);
        // The data is attached after the axes are set up. The invalidate call at the end of the
        // method redraws the chart with it.
        lineChart?.data = LineData(parameters)
        val data: LineData? = lineChart?.data
        data?.isHighlightEnabled = true
        lineChart?.setDrawBorders(true);
        lineChart?.setBorderColor(Color.parseColor("#B1B1B1"));
        lineChart?.setBorderWidth(2F);
        lineChart?.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
            }

            override fun onNothingSelected() {}
        })
        // chart view refresh
        lineChart?.invalidate()
    }
    /**
     * Styles the second chart like the first, but plots only one series, xAxesTwo, and then fills
     * the conducted-by text. That text is set only when this method runs, which means only when
     * timeStats is non-empty.
     */
    private fun setDataSecond() {
        lineChartTwo?.description?.isEnabled = false;
        lineChartTwo?.setTouchEnabled(true)
        lineChartTwo?.dragDecelerationFrictionCoef = 0.9f
        lineChartTwo?.isDragEnabled = true;
        lineChartTwo?.setScaleEnabled(true);
        lineChartTwo?.setDrawGridBackground(true);
        lineChartTwo?.isHighlightPerDragEnabled = true;
        lineChartTwo?.invalidate();

        lineChartTwo?.setDrawGridBackground(true);
        lineChartTwo?.setGridBackgroundColor(requireActivity().getColor(R.color.statsGraphColor));
        val parameters: MutableList<ILineDataSet?> = ArrayList()
        val propertyParameters = LineDataSet(
            xAxesTwo, "May"
        )
        propertyParameters.setDrawCircles(true)
        propertyParameters.lineWidth = 2.5f
        propertyParameters.setDrawCircleHole(true)
        propertyParameters.circleHoleRadius = 2.5f
        propertyParameters.setCircleColorHole(Color.parseColor("#FBD400"))
        propertyParameters.circleRadius = 4f
        propertyParameters.setCircleColor(
            requireActivity().getColor(R.color.tabColor)
        )
        propertyParameters.setColor(Color.parseColor("#FBD400"))
        propertyParameters.setDrawValues(false)
        propertyParameters.valueTextColor =
            requireActivity().getColor(R.color.tabColor)
        propertyParameters.mode = LineDataSet.Mode.CUBIC_BEZIER
        parameters.add(propertyParameters)
        lineChartTwo?.description?.isEnabled = false
        lineChartTwo?.getAxisLeft()?.setEnabled(false)
        lineChartTwo?.getXAxis()?.setEnabled(true)

        lineChartTwo?.axisRight?.setTextColor(
            requireActivity().getColor(R.color.tabColor)
        )
        lineChartTwo?.xAxis
            ?.setTextColor(requireActivity().getColor(R.color.tabColor))
        lineChartTwo?.xAxis?.isGranularityEnabled = true;
        lineChartTwo?.xAxis?.granularity = 1f;
        lineChartTwo?.xAxis?.setDrawGridLines(true);
        lineChartTwo?.xAxis?.setDrawAxisLine(true);
        lineChartTwo?.xAxis?.position = XAxis.XAxisPosition.BOTTOM;
        // Uses the same 1-based lookup as the first chart, here into alMonthsTwo. For example, x =
        // 2 shows alMonthsTwo[1].
        lineChartTwo?.xAxis?.valueFormatter =
            IAxisValueFormatter { value, _ -> alMonthsTwo[value.toInt() - 1] }
        lineChartTwo?.axisRight?.valueFormatter =
            IAxisValueFormatter { value, _ -> value.roundToInt().toString() }
        lineChartTwo?.axisRight?.isGranularityEnabled = true;
        lineChartTwo?.axisRight?.granularity = 1f;
        lineChartTwo?.legend?.setEnabled(false);
        lineChartTwo?.setHighlightPerTapEnabled(true);
        lineChartTwo?.data = LineData(parameters)
        val data: LineData? = lineChartTwo?.data
        data?.isHighlightEnabled = true;
        lineChartTwo?.setDrawBorders(true);
        lineChartTwo?.setBorderColor(Color.parseColor("#B1B1B1"));
        lineChartTwo?.setBorderWidth(2F);
        lineChartTwo?.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
            }

            override fun onNothingSelected() {}
        })
        // chart view refresh
        lineChartTwo?.invalidate()
        // The user name comes from the stored login data and is joined to the
        // R.string.finalInspectionsConducted text, with a space between them.
        val cLogin = Common.getLoginData(requireActivity());
        if(tvConductedBy==null) return;
        tvConductedBy?.setText(getString(R.string.finalInspectionsConducted)+" "+cLogin.data?.loginData?.user?.name);
    }

}
