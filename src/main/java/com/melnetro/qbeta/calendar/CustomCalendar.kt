/*
 * Every show method throws away its children and rebuilds the whole view from AppConstants. It
 * records which view it drew, so the colour setters and header arrows can call redraw to rebuild
 * the same one. Events are matched to a day by formatting that day with sdfDate and comparing the
 * result to the event's date string. Subclasses change the part under the month grid, the dots per
 * date and the reaction to taps by overriding the protected open hooks.
 */
package com.melnetro.qbeta.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melnetro.qbeta.models.Audits
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Calendar with a month, week and day view of the events in AppConstants.eventList. The shown
 * date is AppConstants.main_calendar: the arrows in the header move it by a month, week or day,
 * and tapping a date in the month view selects it. The month view lists the selected date's
 * events below the grid. Event dates are kept as dd-MM-yyyy (AppConstants.sdfDate).
 */
open class CustomCalendar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var calendarBackgroundColor = Color.WHITE
    private var headerTextColor = Color.BLACK
    private var extraDatesOfMonthTextColor = Color.GRAY
    private var datesOfMonthTextColor = Color.BLACK
    private var weekDayLayoutTextColor = Color.BLACK
    private var currentDateTextColor = Color.BLACK
    private var eventCellTextColor = Color.BLACK

    /**
     * Stays NONE until a show method runs, so setters called before then only store the colour.
     */
    private var shownView = NONE

    init {
        orientation = VERTICAL
    }

    fun setCalendarBackgroundColor(color: String) {
        // Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException on
        // text it cannot parse; the same holds for every colour setter.
        calendarBackgroundColor = Color.parseColor(color)
        redraw()
    }

    fun setHeaderTextColor(color: String) {
        headerTextColor = Color.parseColor(color)
        redraw()
    }

    fun setExtraDatesOfMonthTextColor(color: String) {
        extraDatesOfMonthTextColor = Color.parseColor(color)
        redraw()
    }

    fun setDatesOfMonthTextColor(color: String) {
        datesOfMonthTextColor = Color.parseColor(color)
        redraw()
    }

    fun setWeekDayLayoutTextColor(color: String) {
        weekDayLayoutTextColor = Color.parseColor(color)
        redraw()
    }

    fun setCurrentDateTextColor(color: String) {
        currentDateTextColor = Color.parseColor(color)
        redraw()
    }

    fun setEventCellTextColor(color: String) {
        eventCellTextColor = Color.parseColor(color)
        redraw()
    }

    /**
     * Adds one audit as an event; an earlier event with the same audit code is replaced, so
     * loading the same month again does not list an audit twice. The views show it on their next
     * redraw.
     */
    fun addEvent(
        audits: Audits?, date: String?, startTime: String?, endTime: String?, name: String?,
        audit: String?, auditCode: String?, sampleSize: String?, auditStageText: String?,
        brand: String?, vendor: String?, pos: String?, season: String?, style: String?,
        orderQty: String?, sizes: String?, colors: String?, etdReqd: String?, aql: String?,
        auditStage: String?, reportId: String?, color: String?, sizeSpecs: String?,
        defectsAllowed: Int, logo: String?, styleComments: String?, auditDate: String?,
        stylesSizes: String?, colorsWeight: String?, styleDetails: String?, stageCode: String?,
        inspectionLevel: String?, deviceId: String?
    ) {
        if (!auditCode.isNullOrEmpty()) {
            // A null or empty code skips the removal, so each such call adds another event.
            AppConstants.eventList.removeAll { it.getsAuditCode() == auditCode }
        }
        AppConstants.eventList.add(
            EventModel(
                audits, date, startTime, endTime, name, audit, auditCode, sampleSize,
                auditStageText, brand, vendor, pos, season, style, orderQty, sizes, colors,
                etdReqd, aql, auditStage, reportId, color, sizeSpecs, defectsAllowed, logo,
                styleComments, auditDate, stylesSizes, colorsWeight, styleDetails, stageCode,
                inspectionLevel, deviceId
            )
        )
    }

    /**
     * Stacks the header, the weekday names, a six-week grid and the below view, top to bottom.
     */
    fun showMonthViewWithBelowEvents() {
        shownView = MONTH
        removeAllViews()
        setBackgroundColor(calendarBackgroundColor)
        // Only read here; the grid walks a clone, so the selected date stays where it is.
        val cursor = AppConstants.main_calendar
        addView(header(SimpleDateFormat("MMMM yyyy").format(cursor.time), Calendar.MONTH))
        addView(weekDayRow())

        val day = cursor.clone() as Calendar
        day.set(Calendar.DAY_OF_MONTH, 1)
        // Steps back to the first cell of the grid, e.g. when the 1st is a Wednesday and weeks
        // start on Sunday, the grid starts three days earlier.
        day.add(Calendar.DAY_OF_MONTH, -daysFromWeekStart(day))
        // Always 6 rows of 7 (42 days), which is enough for any month; days of the neighbouring
        // months fill the rest.
        for (week in 0 until 6) {
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            for (d in 0 until 7) {
                // Only the month is compared, not the year, which is enough inside a 42-day
                // window.
                val inMonth = day.get(Calendar.MONTH) == cursor.get(Calendar.MONTH)
                // Each cell gets its own clone because day keeps moving; width 0 with weight 1
                // splits the row into equal columns 44dp high.
                row.addView(dateCell(day.clone() as Calendar, inMonth), LayoutParams(0, dp(44), 1f))
                day.add(Calendar.DAY_OF_MONTH, 1)
            }
            addView(row)
        }
        // Height 0 with weight 1 gives the list whatever height is left under the grid.
        addView(createBelowView(cursor.time), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * One block per day of the shown week: a bold date label, coloured with currentDateTextColor
     * for today, followed by that day's events.
     */
    fun showWeekView() {
        shownView = WEEK
        removeAllViews()
        setBackgroundColor(calendarBackgroundColor)
        // Works on a clone, so walking through the week does not move the shared date.
        val day = AppConstants.main_calendar.clone() as Calendar
        // Back to the first day of the week according to the calendar's firstDayOfWeek.
        day.add(Calendar.DAY_OF_MONTH, -daysFromWeekStart(day))
        val last = day.clone() as Calendar
        last.add(Calendar.DAY_OF_MONTH, 6)
        val range = SimpleDateFormat("d MMM").format(day.time) + " - " +
                SimpleDateFormat("d MMM yyyy").format(last.time)
        addView(header(range, Calendar.WEEK_OF_YEAR))

        val list = LinearLayout(context)
        list.orientation = VERTICAL
        for (d in 0 until 7) {
            val label = text(
                SimpleDateFormat("EEEE, d MMM").format(day.time),
                if (isToday(day)) currentDateTextColor else datesOfMonthTextColor, 15f
            )
            label.setTypeface(null, Typeface.BOLD)
            label.setPadding(dp(12), dp(10), dp(12), dp(4))
            list.addView(label)
            // A day without events shows only its label.
            for (event in eventsOn(day)) list.addView(eventRow(event))
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        addView(scroll(list), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Events of the shown date, placed in rows by the hour they start.
     */
    fun showDayView() {
        shownView = DAY
        removeAllViews()
        setBackgroundColor(calendarBackgroundColor)
        // Not cloned, because this method only reads it.
        val day = AppConstants.main_calendar
        addView(header(SimpleDateFormat("EEEE, d MMMM yyyy").format(day.time), Calendar.DAY_OF_MONTH))

        val events = eventsOn(day)
        val list = LinearLayout(context)
        list.orientation = VERTICAL
        // Events without a readable start time come first, above the hour rows.
        for (event in events.filter { startHour(it) == null }) list.addView(eventRow(event))
        // All 24 hour rows are always drawn, empty ones included; an event sits in the row of its
        // start hour, e.g. "09:30:00" goes under 09:00.
        for (hour in 0 until 24) {
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            val label = text(String.format("%02d:00", hour), weekDayLayoutTextColor, 13f)
            label.setPadding(dp(12), dp(8), dp(8), dp(8))
            row.addView(label, LayoutParams(dp(64), LayoutParams.WRAP_CONTENT))
            val column = LinearLayout(context)
            column.orientation = VERTICAL
            for (event in events.filter { startHour(it) == hour }) column.addView(eventRow(event))
            row.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            list.addView(row)
        }
        addView(scroll(list), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * The part of the month view under the grid: by default the date's events.
     */
    protected open fun createBelowView(date: Date): View {
        val day = Calendar.getInstance()
        day.time = date
        val list = LinearLayout(context)
        list.orientation = VERTICAL
        for (event in eventsOn(day)) list.addView(eventRow(event))
        return scroll(list)
    }

    /**
     * Called after a date of the month view has been tapped and selected.
     */
    protected open fun onDateSelected(date: Date) {}

    /**
     * Called on a long press on a date of the month view; true consumes the press.
     */
    protected open fun onDateLongClick(date: Date): Boolean = false

    /**
     * Colours of the dots under a date: one per event, at most three, by audit result.
     */
    protected open fun markerColors(events: List<EventModel>): List<Int> {
        // E.g. results P, F, X, P give green, red and the event text colour; the fourth event gets
        // no dot.
        return events.take(3).map { statusColor(it.audit) }
    }

    protected fun statusColor(status: String?): Int {
        // Compared ignoring case, so "p" counts as pass; any other result, or null, falls back to
        // eventCellTextColor.
        return when (status?.uppercase()) {
            "P" -> COLOR_PASS
            "F" -> COLOR_FAIL
            "H", "HOLD" -> COLOR_HOLD
            else -> eventCellTextColor
        }
    }

    private fun redraw() {
        // NONE matches no branch, so nothing is drawn before a show method has been called.
        when (shownView) {
            MONTH -> showMonthViewWithBelowEvents()
            WEEK -> showWeekView()
            DAY -> showDayView()
        }
    }

    private fun header(title: String, field: Int): View {
        val header = LinearLayout(context)
        header.orientation = HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val previous = text("\u2039", headerTextColor, 24f)
        val next = text("\u203A", headerTextColor, 24f)
        val label = text(title, headerTextColor, 17f)
        label.setTypeface(null, Typeface.BOLD)
        for (arrow in listOf(previous, next)) arrow.setPadding(dp(16), dp(4), dp(16), dp(4))
        previous.setOnClickListener {
            // The caller picks the field (MONTH, WEEK_OF_YEAR or DAY_OF_MONTH), so one pair of
            // arrows serves all three views; Calendar.add rolls over correctly, e.g. 31 January
            // plus one month gives the last day of February.
            AppConstants.main_calendar.add(field, -1)
            redraw()
        }
        next.setOnClickListener {
            AppConstants.main_calendar.add(field, 1)
            redraw()
        }
        header.addView(previous)
        header.addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(next)
        return header
    }

    private fun weekDayRow(): View {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        // shortWeekdays is indexed by the Calendar constants 1 (Sunday) to 7; index 0 is unused.
        val names = DateFormatSymbols().shortWeekdays
        val first = Calendar.getInstance().firstDayOfWeek
        for (i in 0 until 7) {
            // Rotates the names so the row starts at firstDayOfWeek; e.g. with first 2 (Monday), i
            // 0 gives index 2 and i 6 gives (1+6)%7+1 = 1, Sunday.
            val name = text(names[(first - 1 + i) % 7 + 1], weekDayLayoutTextColor, 13f)
            name.setPadding(0, dp(6), 0, dp(6))
            row.addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    private fun dateCell(day: Calendar, inMonth: Boolean): View {
        val cell = LinearLayout(context)
        cell.orientation = VERTICAL
        cell.gravity = Gravity.CENTER
        val number = text(
            day.get(Calendar.DAY_OF_MONTH).toString(),
            when {
                // Today's colour wins over the month colours, even when today falls on an extra
                // day of a neighbouring month.
                isToday(day) -> currentDateTextColor
                inMonth -> datesOfMonthTextColor
                else -> extraDatesOfMonthTextColor
            }, 14f
        )
        if (isToday(day)) number.setTypeface(null, Typeface.BOLD)
        cell.addView(number)

        val dots = LinearLayout(context)
        dots.orientation = HORIZONTAL
        for (color in markerColors(eventsOn(day))) {
            val dot = View(context)
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            val lp = LayoutParams(dp(5), dp(5))
            lp.setMargins(dp(1), dp(2), dp(1), 0)
            dots.addView(dot, lp)
        }
        cell.addView(dots)

        // Outlines the selected date, which is the date the shared calendar holds.
        if (sameDay(day, AppConstants.main_calendar)) {
            cell.background = GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                setStroke(dp(1), headerTextColor)
            }
        }
        cell.setOnClickListener {
            val cursor = AppConstants.main_calendar
            // Only the date is set and the time of day is kept; tapping an extra day of a
            // neighbouring month moves the view into that month.
            cursor.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            // The month is rebuilt before the hook runs, so onDateSelected finds the new date
            // already shown with its list under the grid.
            showMonthViewWithBelowEvents()
            onDateSelected(day.time)
        }
        // The hook's result decides whether the long press is consumed.
        cell.setOnLongClickListener { onDateLongClick(day.time) }
        return cell
    }

    private fun eventRow(event: EventModel): View {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(12), dp(4), dp(12), dp(4))
        val dot = View(context)
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(statusColor(event.audit))
        }
        row.addView(dot, LayoutParams(dp(8), dp(8)))
        // Start and end are cut to HH:mm and joined, e.g. "09:00:00" and "10:30:00" give "09:00 -
        // 10:30"; a missing time is left out.
        val time = listOfNotNull(shortTime(event.strStartTime), shortTime(event.strEndTime)).joinToString(" - ")
        val label = text(
            if (time.isEmpty()) event.strName.orEmpty() else time + "  " + event.strName.orEmpty(),
            eventCellTextColor, 13f
        )
        label.gravity = Gravity.START
        label.setPadding(dp(8), 0, 0, 0)
        row.addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    private fun eventsOn(day: Calendar): List<EventModel> {
        // The match is an exact string match, so an event date in another form, or with a time
        // part, never shows.
        val key = AppConstants.sdfDate.format(day.time)
        return AppConstants.eventList.filter { it.strDate == key }
    }

    /**
     * The hour of a "HH:mm:ss" start time, or null when there is none.
     */
    private fun startHour(event: EventModel): Int? {
        // E.g. "14:05:00" gives 14, while "noon" or "25:00" give null, and such events go into the
        // list above the hour rows.
        return event.strStartTime?.substringBefore(':')?.toIntOrNull()?.takeIf { it in 0..23 }
    }

    private fun shortTime(time: String?): String? {
        if (time.isNullOrBlank() || !time.contains(':')) return null
        // Keeps the first five characters, e.g. "14:05:00" gives "14:05".
        return time.take(5)
    }

    private fun daysFromWeekStart(day: Calendar): Int {
        // Number of days back to the start of the week; adding 7 keeps the result non-negative,
        // e.g. Sunday (1) with Monday first (2) gives (1-2+7)%7 = 6.
        return (day.get(Calendar.DAY_OF_WEEK) - day.firstDayOfWeek + 7) % 7
    }

    private fun isToday(day: Calendar): Boolean = sameDay(day, Calendar.getInstance())

    private fun sameDay(a: Calendar, b: Calendar): Boolean {
        // Compares year and day of year, so the time of day does not matter.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    private fun scroll(content: View): ScrollView {
        val scrollView = ScrollView(context)
        scrollView.addView(content)
        return scrollView
    }

    private fun text(value: String, color: Int, sizeSp: Float): TextView {
        val textView = TextView(context)
        textView.text = value
        textView.setTextColor(color)
        textView.textSize = sizeSp
        textView.gravity = Gravity.CENTER
        return textView
    }

    /**
     * Truncates the result, e.g. 5dp at density 2.625 gives 13 px.
     */
    protected fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val NONE = 0
        private const val MONTH = 1
        private const val WEEK = 2
        private const val DAY = 3

        // Dot colours for pass, fail and hold; internal, so the VSN calendar uses the same ones.
        internal val COLOR_PASS = Color.rgb(0x4C, 0xAF, 0x50)
        internal val COLOR_FAIL = Color.rgb(0xF4, 0x43, 0x36)
        internal val COLOR_HOLD = Color.rgb(0xFF, 0xA0, 0x00)
    }
}
