/*
 * Callbacks for a tap and a long press on a date.
 */
package com.melnetro.qbeta.calendar;

import java.util.Date;

public interface OnDateClickListener {
    void onClick(Date date);
    void onLongClick(Date date);
}
