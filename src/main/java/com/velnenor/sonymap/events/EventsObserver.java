/*
 * Callback registered with EventsObservable; it receives the current list of events on each
 * change.
 */
package com.velnenor.sonymap.events;

import java.util.List;

public interface EventsObserver {

    void onEventsChanged(List<Event> events);
}
