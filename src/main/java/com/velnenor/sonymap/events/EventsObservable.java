package com.velnenor.sonymap.events;

import android.database.Observable;

import java.util.ArrayList;
import java.util.List;

public class EventsObservable extends Observable<EventsObserver> {


    public void notifyEventsChanged(List<Event> events) {
        // A copy, as an observer may unregister itself when told, e.g. the list of all events
        // closing once a single event is left.
        for (EventsObserver observer : new ArrayList<>(mObservers)) {
            observer.onEventsChanged(events);
        }
    }
}
