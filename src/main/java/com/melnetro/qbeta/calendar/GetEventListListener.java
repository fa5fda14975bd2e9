package com.melnetro.qbeta.calendar;

import java.util.ArrayList;

/**
 * Listener that receives a list of events.
 */

public interface GetEventListListener {
    /**
     * The list is passed as given; the caller receives the same ArrayList instance.
     */
    void eventList(ArrayList<EventModel> eventModels);
}
