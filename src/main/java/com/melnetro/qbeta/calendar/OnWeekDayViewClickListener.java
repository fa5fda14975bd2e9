/*
 * Callbacks for a tap and a long press, each given two strings.
 */
package com.melnetro.qbeta.calendar;

public interface OnWeekDayViewClickListener {
    void onClick(String Value, String Date);
    void onLongClick(String year, String Date);
}
