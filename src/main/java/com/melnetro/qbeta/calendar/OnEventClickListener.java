package com.melnetro.qbeta.calendar;

/**
 * Listener when an event is clicked
 */

public interface OnEventClickListener {
    /**
     * Neither method says which event was involved; implementations must track that themselves.
     */
    void onClick();
    void onLongClick();
}
