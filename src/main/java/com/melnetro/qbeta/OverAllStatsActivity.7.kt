package com.melnetro.qbeta

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF

class OverAllStatsActivity : BaseActivity(), OnChartValueSelectedListener, OnChartGestureListener {
   private var entries = ArrayList<PieEntry>()
   private var entriesDefects = ArrayList<PieEntry>()
   private var colors = ArrayList<Int>()
   private var colorsDefects = ArrayList<Int>()
   private var mChart: PieChart? = null
   private var mChartDefects: PieChart? = null
   private var bTap: Boolean = false
   private var iDR: Float = 0.toFloat()
   private var dManager: DownloadManager? = null
   private var brDownloaded: BroadcastReceiver? = null
   private var lDownloadId: Long = 0

   private
   fun setDataDefects(sDr: String) {

      mChartDefects?.setUsePercentValues(true)
      mChartDefects?.description?.isEnabled = false
      mChartDefects?.setExtraOffsets(5f, 10f, 5f, 5f)
      mChartDefects?.dragDecelerationFrictionCoef = 0.95f
      mChartDefects?.centerText = generateCenterSpannableTextDefects(sDr + "%")
      mChartDefects?.setCenterTextSize(18f)
      mChartDefects?.isDrawHoleEnabled = true
      mChartDefects?.setHoleColor(Color.TRANSPARENT)
      mChartDefects?.setTransparentCircleColor(Color.TRANSPARENT)
      mChartDefects?.setTransparentCircleAlpha(0)
      mChartDefects?.holeRadius = 58f
      mChartDefects?.transparentCircleRadius = 61f
      mChartDefects?.setDrawCenterText(true)
      mChartDefects?.rotationAngle = 0f
      mChartDefects?.isRotationEnabled = true
      mChartDefects?.isHighlightPerTapEnabled = true
      mChartDefects?.setOnChartValueSelectedListener(this)
      mChartDefects?.animateY(1400, Easing.EasingOption.EaseInOutQuad)
      mChartDefects?.legend?.isEnabled = false
      mChartDefects?.setEntryLabelColor(getColor(R.color.tabColor))
      mChartDefects?.setEntryLabelTextSize(12f)

      val dataSet = PieDataSet(entriesDefects, "")
      dataSet.setDrawIcons(false)
      dataSet.sliceSpace = 2f
      dataSet.iconsOffset = MPPointF(0f, 40f)
      dataSet.selectionShift = 7f
      dataSet.colors = colorsDefects
      dataSet.valueLinePart1OffsetPercentage = 90.0f
      dataSet.valueLinePart1Length = 0.4f
      dataSet.valueLinePart2Length = 0.1f
      dataSet.valueLineColor = Color.GRAY
      dataSet.valueTextColor = getColor(R.color.tabColor)
      dataSet.yValuePosition = PieDataSet.ValuePosition.INSIDE_SLICE
      dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE

      val data = PieData(dataSet)
      data.setValueFormatter(PercentFormatter())
      data.setValueTextSize(8f)
      data.setValueTextColor(getColor(R.color.tabColor))

      mChartDefects?.setData(data)
      mChartDefects?.highlightValues(null)
      mChartDefects?.invalidate()
   }

   private
   fun setData(sDr: String) {

      mChart?.setUsePercentValues(true)
      mChart?.description?.isEnabled = false
      mChart?.setExtraOffsets(5f, 10f, 5f, 5f)
      mChart?.dragDecelerationFrictionCoef = 0.95f
      mChart?.centerText = generateCenterSpannableText("DR\n" + sDr + "%")
      mChart?.setCenterTextSize(18f)
      mChart?.isDrawHoleEnabled = true
      mChart?.setHoleColor(Color.TRANSPARENT)
      mChart?.setTransparentCircleColor(Color.TRANSPARENT)
      mChart?.setTransparentCircleAlpha(0)
      // The hole (72) is larger than the transparent circle (61), so the circle is hidden behind
      // the hole; it is also fully transparent.
      mChart?.holeRadius = 72f
      mChart?.transparentCircleRadius = 61f
      mChart?.setDrawCenterText(true)
      mChart?.rotationAngle = 0f
      // Rotation and tap highlighting are off on the summary chart so that a tap reaches
      // onChartSingleTapped through the gesture listener instead of selecting a slice.
      mChart?.isRotationEnabled = false
      mChart?.isHighlightPerTapEnabled = false

      mChart?.setOnChartValueSelectedListener(this)

      var ex: Float = 0f
      var exSum: Float = 0f

      // A non-numeric sDr leaves ex at 0, which draws an empty first slice rather than failing.
      try {
         ex = sDr.toFloat()
      } catch (e: NumberFormatException) {
      }

      // The two slices always sum to 100, so with percent values on, the first slice shows exactly
      // ex percent; ex = 30 gives slices 30 and 70. A value above 100 makes the second slice
      // negative.
      exSum = 100 - ex
      // Entries and colors are appended, never cleared, so a second call adds two more slices and
      // the chart no longer reflects a single value.
      entries.add(PieEntry(ex))
      entries.add(PieEntry(exSum))

      // Colors are matched to entries by index: the first color is the value slice, the second the
      // remainder.
      colors.add(Color.parseColor("#E0CA3C"))
      colors.add(getColor(R.color.graphColor))

      mChart
       ?.animateY(1400, Easing.EasingOption.EaseInOutQuad)

      mChart?.legend?.isEnabled = false

      val dataSet = PieDataSet(entries, "")

      dataSet.setDrawIcons(false)
      dataSet.sliceSpace = 3f
      dataSet.iconsOffset = MPPointF(0f, 40f)

      dataSet.colors = colors

      val data = PieData(dataSet)
      data.setDrawValues(false)

      mChart?.setData(data)
      mChart?.highlightValues(null)
      mChart?.invalidate()
      // The gesture listener is attached after the data so the first tap can only act on a drawn
      // chart.
      mChart?.setOnChartGestureListener(this)
   }

   override
   fun onNothingSelected() {}

   override
   fun onValueSelected(e: Entry?, h: Highlight?) {

      if (e == null)
         return

      val e1 = e as PieEntry
   }

   override
   fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}

   override
   fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}

   override
   fun onChartLongPressed(me: MotionEvent) {}

   override
   fun onChartDoubleTapped(me: MotionEvent) {}

   override
   fun onChartSingleTapped(me: MotionEvent) {

      // Taps only switch charts once bTap is true; the switch is one way, since nothing here shows
      // mChart again.
      if (bTap) {
         mChart?.visibility = View.GONE
         mChartDefects?.visibility = View.VISIBLE

             // Float.toString never throws NumberFormatException, so this catch only covers
             // anything thrown inside setDataDefects.
             try {
                 setDataDefects(
                     if (iDR > 100) "100"
                     else iDR.toString()
                 )
             } catch (e: NumberFormatException) {
                 e.printStackTrace()
             }
      }
   }

   override
   fun onChartFling(
    me1: MotionEvent,
    me2: MotionEvent,
    velocityX: Float,
    velocityY: Float
   ) {
   }

   override
   fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {}

   override
   fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}

   private
   fun generateCenterSpannableText(data: String): SpannableString {

      val s = SpannableString(data)

      s.setSpan(StyleSpan(Typeface.NORMAL), 0, 2, 0)
      // The first two characters are the "DR" label set by setData; this assumes the text is at
      // least 5 characters long ("DR\n" plus at least two more), otherwise setSpan throws
      // IndexOutOfBoundsException.
      s.setSpan(UnderlineSpan(), 0, 2, 0)
      s.setSpan(RelativeSizeSpan(0.9f), 0, 2, 0)
      s.setSpan(ForegroundColorSpan(Color.parseColor("#9A9A9A")), 0, 2, 0)

      // Range 2..5 covers the newline and the first digits of the value; with "DR\n5%" it bolds
      // "\n5%", with "DR\n12.5%" only "\n12".
      s.setSpan(StyleSpan(Typeface.BOLD), 2, 5, 0)
      s.setSpan(ForegroundColorSpan(getColor(R.color.tabColor)), 2, s.length, 0)
      s.setSpan(RelativeSizeSpan(1.5f), 2, s.length, 0)

      return s
   }

   private
   fun generateCenterSpannableTextDefects(data: String): SpannableString {

      val s = SpannableString(data)

      s.setSpan(StyleSpan(Typeface.NORMAL), 0, s.length, 0)
      s.setSpan(ForegroundColorSpan(getColor(R.color.tabColor)), 0, s.length, 0)
      return s
   }

   override
   fun onResume() {
    super.onResume()

    // A new receiver is created and registered on each resume and unregistered on pause, so one is
    // registered only while the activity is in the foreground.
    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    brDownloaded = object : BroadcastReceiver() {
     override
     fun onReceive(context: Context, objIntent: Intent) {
      val id = objIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
      // The broadcast fires for every download in the app; only the id stored in lDownloadId is
      // reported.
      if (id == lDownloadId) {
       val query = DownloadManager.Query()
       query.setFilterById(lDownloadId)
       // The non-null assertion throws if dManager was never set when a matching broadcast
       // arrives.
       val cursor = dManager?.query(query)!!
       if (cursor.moveToFirst()) {
        // Only a successful status shows a toast; failed or paused downloads are ignored silently.
        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(
          cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
         )) {
         val title = cursor.getString(
               cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
         Common.showToast(
          context,
          "$title ${getString(R.string.downloadedSuccessfully)}")
         }
        }
       }
      }
     }

    // From API 26 the receiver is registered as not exported, so only the system and this app can
    // deliver to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
     registerReceiver(brDownloaded, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
     registerReceiver(brDownloaded, filter)
    }
   }

   override
   fun onPause() {
    super.onPause()
    // Pairs with the registration in onResume; unregistering a receiver that was never registered
    // throws IllegalArgumentException.
    unregisterReceiver(brDownloaded)
   }
  }
