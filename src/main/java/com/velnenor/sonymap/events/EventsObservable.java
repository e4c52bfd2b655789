package com.velnenor.sonymap.events;

import android.database.Observable;

import java.util.List;

public class EventsObservable extends Observable<EventsObserver> {


    public void notifyEventsChanged(List<Event> events) {
        for (EventsObserver observer : mObservers) {
            observer.onEventsChanged(events);
        }
    }
}
