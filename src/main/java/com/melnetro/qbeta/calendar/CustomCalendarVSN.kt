/*
 * A subclass of CustomCalendar that replaces the list under the month grid with a RecyclerView
 * over eventModelList, and the per-event dots with one dot per status. Dots still come from
 * AppConstants.eventList through addEvent, while addEventVSN only fills AppConstants.eventListVSN.
 * The adapter is made when the first month is drawn, and the same RecyclerView is returned on
 * every redraw.
 */
package com.melnetro.qbeta.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

/**
 * The VSN month calendar: below the grid it lists eventModelList (the brands of the tapped date)
 * through EventListAdapterVSN. Tapping a date empties that list and passes the date to the
 * OnDateClickListener, which fills the list again.
 */
class CustomCalendarVSN @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CustomCalendar(context, attrs) {

    val eventModelList = ArrayList<EventModelVSN>()
    var eventListAdapter: EventListAdapterVSN? = null

    private var onDateClickListener: OnDateClickListener? = null
    /**
     * Made once with the view, so every month rebuild can put the same list back.
     */
    private val rvEvents = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
    }

    fun setOnDateClickListener(listener: OnDateClickListener?) {
        onDateClickListener = listener
    }

    /**
     * Adds a day of the month overview as an event. The status slots hold "P" (on time), "F"
     * (delayed) and "Hold" (pending) when that count is above zero; the month grid shows one dot
     * for each.
     */
    fun addEvent(
        date: String?, startTime: String?, endTime: String?, name: String?, audit: String?,
        auditCode: String?, sampleSize: String?, auditStageText: String?, brand: String?,
        vendor: String?, pos: String?, season: String?, style: String?, orderQty: String?,
        sizes: String?, colors: String?, etdReqd: String?, aql: String?, auditStage: String?,
        reportId: String?, color: String?, sizeSpecs: String?, defectsAllowed: Int,
        logo: String?, styleComments: String?, auditDate: String?, stylesSizes: String?,
        colorsWeight: String?, styleDetails: String?, stageCode: String?, inspectionLevel: String?
    ) {
        // Unlike the base addEvent, this removes nothing by audit code, so each call adds one more
        // event for the date; deviceId is always null.
        AppConstants.eventList.add(
            EventModel(
                date, startTime, endTime, name, audit, auditCode, sampleSize, auditStageText,
                brand, vendor, pos, season, style, orderQty, sizes, colors, etdReqd, aql,
                auditStage, reportId, color, sizeSpecs, defectsAllowed, logo, styleComments,
                auditDate, stylesSizes, colorsWeight, styleDetails, stageCode, inspectionLevel, null
            )
        )
    }

    /**
     * Keeps one brand row of a date (dd-MM-yyyy) in AppConstants.eventListVSN.
     */
    fun addEventVSN(
        date: String?, index: String?, otp: String?, pos: String?, onTime: String?,
        delayed: String?, pending: String?, brandName: String?, brandId: String?, logo: String?,
        vendors: String?
    ) {
        // Appended on every call; nothing here removes earlier rows for the same date, and the
        // last argument is always an empty string.
        AppConstants.eventListVSN.add(
            EventModelVSN(date, index, otp, pos, onTime, delayed, pending, brandName, brandId, logo, vendors, "")
        )
    }

    override fun createBelowView(date: Date): View {
        if (eventListAdapter == null) {
            // The adapter holds eventModelList itself, so the rows change by changing that list
            // and notifying the adapter.
            eventListAdapter = EventListAdapterVSN(context, eventModelList, "month", rvEvents)
            rvEvents.adapter = eventListAdapter
        }
        // The same list view is reused on every redraw of the month.
        (rvEvents.parent as? ViewGroup)?.removeView(rvEvents)
        return rvEvents
    }

    override fun onDateSelected(date: Date) {
        // The old date's rows are cleared at once, before the listener loads new ones, so they
        // never show under a different date.
        eventModelList.clear()
        eventListAdapter?.notifyDataSetChanged()
        onDateClickListener?.onClick(date)
    }

    override fun onDateLongClick(date: Date): Boolean {
        // Without a listener the long press is not consumed and gets the normal handling.
        val listener = onDateClickListener ?: return false
        listener.onLongClick(date)
        return true
    }

    override fun markerColors(events: List<EventModel>): List<Int> {
        val colors = ArrayList<Int>()
        // At most one dot per kind, in the fixed order pass, fail, hold, however many events share
        // the date; e.g. three events with audit code P give a single green dot.
        if (events.any { it.getsAuditCode() == "P" }) colors.add(COLOR_PASS)
        if (events.any { it.getsSampleSize() == "F" }) colors.add(COLOR_FAIL)
        if (events.any { it.audit == "Hold" }) colors.add(COLOR_HOLD)
        return colors
    }
}
