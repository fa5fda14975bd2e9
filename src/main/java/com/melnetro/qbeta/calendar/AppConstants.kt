/*
 * A single process-wide object: its calendar and lists are shared mutable state, so a change made
 * by one view shows in the others on their next redraw.
 */
package com.melnetro.qbeta.calendar

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * State shared by the calendar views and their fragments: the month being shown, the events
 * added so far and the dd-MM-yyyy form in which event dates are kept.
 */
object AppConstants {
    var main_calendar: Calendar = Calendar.getInstance()
    val eventList = ArrayList<EventModel>()
    val eventListVSN = ArrayList<EventModelVSN>()
    val sdfDate = SimpleDateFormat("dd-MM-yyyy")
}
