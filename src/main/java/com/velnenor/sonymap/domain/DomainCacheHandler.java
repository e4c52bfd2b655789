/*
 * Keeps the process-wide current DomainCache and rebuilds it from the entity store. A refresh
 * reads the selected domain id and version from shared preferences and loads the matching domain
 * entity. It converts buildings, floors and rooms into the cache in the order DomainCache
 * requires, attaches the aux index, swaps the result in under a lock and then posts an update
 * message. A counter of pending refreshes lets awaitRefresh block until every started refresh has
 * stored its cache. refresh runs doRefresh on the calling thread, and refreshAsync runs it on the
 * AsyncTask thread pool.
 */
package com.velnenor.sonymap.domain;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.entity.AuxDomainEntity;
import com.velnenor.sonymap.domain.entity.BuildingEntity;
import com.velnenor.sonymap.domain.entity.DomainEntity;
import com.velnenor.sonymap.domain.entity.FloorEntity;
import com.velnenor.sonymap.domain.entity.RoomEntity;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Domain;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.domain.index.AuxIndex;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.SharedPrefsUtils;

import io.requery.query.Result;
import io.requery.sql.EntityDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DomainCacheHandler {
    private static final Class<?> TAG = DomainCacheHandler.class;

    /**
     * Guards sDomainCache so that readers on any thread see the latest fully built cache; it
     * starts as the empty cache.
     */
    private static final Object CACHE_LOCK = new Object();
    private static DomainCache sDomainCache = DomainCache.EMPTY;

    public static DomainCache getCurrent() {
        synchronized (CACHE_LOCK) {
            return sDomainCache;
        }
    }

    private static void setCurrent(DomainCache domain) {
        synchronized (CACHE_LOCK) {
            sDomainCache = domain;
        }
    }

    /**
     * Counts refreshes that have started but not yet stored their cache; waiters wake on every
     * change and recheck the count.
     */
    private static class PendingRefresh {

        private int mCount = 0;

        void increment() {
            synchronized (this) {
                mCount += 1;
                this.notifyAll();
            }
        }

        void decrement() {
            synchronized (this) {
                mCount -= 1;
                this.notifyAll();
            }
        }

        void waitForZero() {
            synchronized (this) {
                // The loop rechecks the count after each wake-up, and an interrupt does not end
                // the wait.
                while (mCount > 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    private static final PendingRefresh mPendingRefresh = new PendingRefresh();

    public static void refreshAsync(final ApplicationContext appContext) {
        // Incremented before the task is queued, so an awaitRefresh that starts right after this
        // call already sees the pending work.
        mPendingRefresh.increment();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                doRefresh(appContext);
                // Decremented before the message is posted, so awaiters can resume before
                // subscribers hear of the update.
                mPendingRefresh.decrement();
                dispatchDomainUpdated();
            }
        });
    }

    public static void refresh(final ApplicationContext appContext) {
        mPendingRefresh.increment();

        doRefresh(appContext);

        mPendingRefresh.decrement();
        dispatchDomainUpdated();
    }

    public static void awaitRefresh(final ApplicationContext appContext) {
        Debug.Timer timer = new Debug.Timer(TAG, "awaitRefresh");
        // Returns at once when no refresh is pending; otherwise blocks until the count drops to
        // zero.
        mPendingRefresh.waitForZero();
        timer.complete();
    }

    private static void doRefresh(final ApplicationContext appContext) {
        Debug.Timer timer = new Debug.Timer(TAG, "refresh");
        SharedPreferences prefs = SharedPrefsUtils.getPrefs(appContext);
        String domainId = prefs.getString("DomainId", null);
        String domainVersionId = prefs.getString("DomainVersionId", null);

        // A missing preference and an absent stored domain both leave the empty cache in place
        // rather than null.
        DomainCache domain = null;
        if(domainId != null && domainVersionId != null) {
            domain = DomainCacheHandler.create(appContext, domainId, domainVersionId);
        }
        if (domain == null) {
            domain = DomainCache.EMPTY;
        }

        // The cache is swapped in only after it is fully built, so getCurrent never returns a
        // half-filled one.
        DomainCacheHandler.setCurrent(domain);

        if (Debug.DEBUGMODE) {
            Debug.D.logD(TAG, "DomainCache " + domain);
        }

        timer.complete();
    }

    private static void dispatchDomainUpdated() {
        PubSubMessage updateDomainMessage = new PubSubMessage(PubSubMessage.MessageType.UPDATE_DOMAINS_COMPLETE);
        PubSubMessenger messenger = PubSubMessenger.getInstance();
        messenger.offerMessage(updateDomainMessage);
    }

    DomainCacheHandler() {
    }

    /**
     * Returns null when no stored domain matches the id and version.
     */
    private static DomainCache create(ApplicationContext appContext, String domainId, String domainVersionId) {
        DomainCache result = null;

        DomainEntity domainEntity = getDomains(appContext, domainId, domainVersionId);

        if (domainEntity != null) {
            Domain domain = Domain.fromEntity(domainEntity);
            result = new DomainCache(domain);

            for(BuildingEntity buildingEntity : domainEntity.getBuildings()) {
                Building building = Building.fromEntity(buildingEntity, domain);
                // Registers the building first so that its floors can be added. Rooms go in before
                // their floor, and every floor before addBuilding, which picks the default floors
                // from the list at that moment.
                result.preBuilding(building);

                // Descending level order makes the last floor of each building its lowest, which
                // getDefaultFloorByBuilding falls back to.
                List<FloorEntity> floorEntities = sortByLevelDesc(buildingEntity.getFloors());

                for(FloorEntity floorEntity : floorEntities){
                    Floor floor = Floor.fromEntity(floorEntity, domain, building);
                    for(RoomEntity roomEntity : floorEntity.getRooms()){
                        Room room = Room.fromEntity(roomEntity, domain, building, floor);
                        result.addRoom(room);
                    }
                    result.addFloor(floor);
                }
                result.addBuilding(building);
            }

            // Loaded last, because the aux index is built against the cache, which by now holds
            // all buildings, floors and rooms.
            AuxIndex auxIndex = loadAuxIndex(appContext, domainEntity, result);
            result.addAuxIndex(auxIndex);
        }

        return result;
    }

    private static List<FloorEntity> sortByLevelDesc(List<FloorEntity> floors) {
        List<FloorEntity> results = new ArrayList<>(floors);
        Collections.sort(results, new Comparator<FloorEntity>() {
            @Override
            public int compare(FloorEntity fe1, FloorEntity fe2) {
                // Higher levels sort first: levels 1, 3 and 2 come out as 3, 2, 1. The input list
                // is copied, not sorted in place.
                return fe2.getLevel() - fe1.getLevel();
            }
        });
        return results;
    }

    private static DomainEntity getDomains(final ApplicationContext appContext, String domainId, String domainVersionId) {
        EntityDataStore<Object> store = DomainDataStore.getInstance(appContext);
        // Matches on both version and domain id and takes the first row or null; the result is
        // closed in finally on every path.
        Result<DomainEntity> giveMeOneResult = store.select(DomainEntity.class).where(DomainEntity.VERSION.eq(domainVersionId).and(DomainEntity.DOMAIN_ID.eq(domainId))).get();
        try {
            return giveMeOneResult.firstOrNull();
        } finally {
            giveMeOneResult.close();
        }
    }

    private static AuxIndex loadAuxIndex(ApplicationContext appContext, DomainEntity domainEntity, DomainCache domain) {
        AuxDomainEntity auxDomainEntity = getAuxDomainEntity(appContext, domainEntity);
        // A domain without an aux entity gets the empty index rather than null.
        AuxIndex auxIndex = auxDomainEntity == null ? AuxIndex.EMPTY : AuxIndex.create(auxDomainEntity, domain);
        return auxIndex;
    }

    private static AuxDomainEntity getAuxDomainEntity(ApplicationContext appContext, DomainEntity domainEntity) {
        EntityDataStore<Object> store = DomainDataStore.getInstance(appContext);
        Result<AuxDomainEntity> giveMeOneResult = store.select(AuxDomainEntity.class).where(AuxDomainEntity.DOMAIN.eq(domainEntity)).get();
        try {
            return giveMeOneResult.firstOrNull();
        } finally {
            giveMeOneResult.close();
        }
    }


}
