package com.velnenor.androidapp.smartmeetingroom.database;

import com.velnenor.androidapp.smartmeetingroom.model.Beacon;

import java.util.List;

/**
 * Interface of listener to notify about get list of beacons from local database.
 */
public interface GetAllBeaconsFromDBListener {

    /**
     * Called when beacons had been received from the local database.
     *
     * @param beacons List of beacons from local database.
     */
    public void onBeaconsFromDatabaseResult(List<Beacon> beacons);
}
