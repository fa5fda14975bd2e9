package com.melnetro.qbeta.calendar;

import java.util.Date;

/**
 * Listener called whenever a date/day is being clicked
 */

public interface OnMonthBellowEventsDateClickListener {
    /**
     * Receives the Date of a clicked date.
     */
    void onClick(Date date);
}
