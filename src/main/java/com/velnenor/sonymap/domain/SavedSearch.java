/*
 * Keeps a short search history in the entity store and turns it back into search results. The
 * public add methods map a user id or a place to a SavedSearchEntity keyed by a type, a string id
 * and, for way and node references, an int id. The private add then removes any equal entry, trims
 * the table and inserts, so the store holds at most MAX_ENTRIES rows. load reads entries by
 * descending ID and resolves each one against the DomainCache or the user table, dropping entries
 * whose target can no longer be found.
 */
package com.velnenor.sonymap.domain;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.domain.entity.SavedSearchEntity;
import com.velnenor.sonymap.domain.entity.SavedSearchType;
import com.velnenor.sonymap.domain.entity.UserEntity;
import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.LocationStatus;
import com.velnenor.sonymap.domain.frozen.NodeRef;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.domain.frozen.SearchResult;
import com.velnenor.sonymap.domain.frozen.User;
import com.velnenor.sonymap.domain.frozen.WayRef;
import com.velnenor.sonymap.provider.SearchResolver;

import io.requery.PersistenceException;
import io.requery.query.Result;
import io.requery.query.Scalar;
import io.requery.sql.EntityDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model access for SavedSearchEntity.
 */
public class SavedSearch {

    private static final Class<?> TAG = SavedSearch.class;

    /**
     * This is a cap on stored entries across all types together. The prune step keeps MAX_ENTRIES
     * - 1 rows so that the insert that follows brings the count back to this number at most.
     */
    private static final int MAX_ENTRIES = 4;

    /**
     * Only the type and the string id are set for a user entry; the int id is left as a fresh
     * entity holds it.
     */
    public static void add(ApplicationContext appContext, String userId) {
        SavedSearchEntity entity = entityFromUserId(userId);
        add(appContext, entity);
    }

    /**
     * entityFromPlace runs before any store work, so an unsupported place type throws
     * IllegalStateException to the caller instead of being logged.
     */
    public static void add(ApplicationContext appContext, Place place) {
        SavedSearchEntity entity = entityFromPlace(place);
        add(appContext, entity);
    }

    /**
     * The steps run in this order: remove the equal entry, prune, insert, notify. A
     * PersistenceException at any step is logged only in debug mode and skips the notification.
     */
    private static void add(ApplicationContext appContext, SavedSearchEntity entity) {
        EntityDataStore<Object> store = DomainDataStore.getInstance(appContext);
        try {
            // Deleting an existing equal entry first stores a repeated search once, under the new
            // row's ID, and lets the prune below treat that row as already gone.
            Scalar<Integer> matchingResult = store.delete(SavedSearchEntity.class)
                    .where(SavedSearchEntity.SAVED_SEARCH_TYPE.eq(entity.getSavedSearchType())
                            .and(SavedSearchEntity.STRING_ID.eq(entity.getStringId())
                            .and(SavedSearchEntity.INT_ID.eq(entity.getIntId())))).get();
            int matchingCount = matchingResult.value().intValue();

            // This keeps only the three rows with the highest IDs and deletes the rest. Example
            // with IDs 10 to 13 stored and a new search matching none: 10 is deleted, the insert
            // follows, and four rows remain. Had the search matched 12, the step above removes it
            // and this step deletes nothing.
            Scalar<Integer> maxResult = store.delete(SavedSearchEntity.class)
                    .where(SavedSearchEntity.ID.notIn(
                           store.select(SavedSearchEntity.ID)
                            .orderBy(SavedSearchEntity.ID.desc())
                            .limit(MAX_ENTRIES - 1))).get();
            int maxCount = maxResult.value().intValue();

            store.insert(entity);

            if (Debug.DEBUGMODE) {
                Debug.D.logD(TAG, "added SavedSearchEntity=" + entity
                        + ", pruned matching=" + matchingCount
                        + ", maxCount=" + maxCount);
            }

            // The search resolver is signalled only after the insert has succeeded.
            SearchResolver.getInstance().notifyChange();
        } catch (PersistenceException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "could not insert SavedSearch item=" + entity, e);
            }
        }
    }

    private static SavedSearchEntity entityFromUserId(String userId) {
        SavedSearchEntity entity = new SavedSearchEntity();
        entity.setSavedSearchType(SavedSearchType.USER);
        entity.setStringId(userId);
        return entity;
    }

    /**
     * Each place kind maps to a type plus ids. Way and node references store the floor id and the
     * numeric id together, because validateItem looks them up by that pair.
     */
    private static SavedSearchEntity entityFromPlace(Place place) {
        SavedSearchEntity entity = new SavedSearchEntity();
        switch (place.getType()) {
            case ROOM:
                entity.setSavedSearchType(SavedSearchType.ROOM);
                entity.setStringId(place.getRoom().getRoomId());
                break;
            case FLOOR:
                entity.setSavedSearchType(SavedSearchType.FLOOR);
                entity.setStringId(place.getFloor().getFloorId());
                break;
            case BUILDING:
                entity.setSavedSearchType(SavedSearchType.BUILDING);
                entity.setStringId(place.getBuilding().getBuildingId());
                break;
            case WAY_REF: {
                entity.setSavedSearchType(SavedSearchType.WAY_REF);
                WayRef wayRef = place.getWayRef();
                entity.setStringId(wayRef.floorId());
                entity.setIntId(wayRef.wayId());
                break;
            }
            case NODE_REF: {
                entity.setSavedSearchType(SavedSearchType.NODE_REF);
                NodeRef nodeRef = place.getNodeRef();
                entity.setStringId(nodeRef.floorId());
                entity.setIntId(nodeRef.nodeId());
                break;
            }
            default:
                throw new IllegalStateException("unknown type: place=" + place);
        }
        return entity;
    }

    /**
     * Results follow descending ID order. On a PersistenceException, including one thrown by the
     * user lookups inside validate, this returns Collections.emptyList, which cannot be modified.
     */
    public static List<SearchResult> load(ApplicationContext appContext, DomainCache cache) {
        EntityDataStore<Object> store = DomainDataStore.getInstance(appContext);
        List<SearchResult> list;
        try {
            Result<SavedSearchEntity> result = store.select(SavedSearchEntity.class)
                    .orderBy(SavedSearchEntity.ID.desc())
                    .get();
            List<SavedSearchEntity> savedSearchEntities = result.toList();
            list = validate(savedSearchEntities, store, cache);
        } catch (PersistenceException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(TAG, "could not load SavedSearch items", e);
            }
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Input order is kept, and entries that validateItem cannot resolve are skipped; their rows
     * stay in the store.
     */
    private static List<SearchResult> validate(List<SavedSearchEntity> entities,
            EntityDataStore<Object> store, DomainCache cache) {
        List<SearchResult> results = new ArrayList<>();
        for (SavedSearchEntity entity : entities) {
            SearchResult validated = validateItem(entity, store, cache);
            if (validated != null) {
                results.add(validated);
            }
        }
        return results;
    }

    /**
     * Returns null when the referenced room, floor, building, way, node or user is not found.
     */
    private static SearchResult validateItem(SavedSearchEntity entity,
            EntityDataStore<Object> store, DomainCache cache) {
        SearchResult validated = null;
        switch (entity.getSavedSearchType()) {
            case ROOM: {
                Room room = cache.roomById(entity.getStringId());
                if (room != null) {
                    validated = SearchResult.ofPlace(Place.ofRoom(room));
                }
                break;
            }
            case FLOOR: {
                Floor floor = cache.floorById(entity.getStringId());
                if (floor != null) {
                    validated = SearchResult.ofPlace(Place.ofFloor(floor));
                }
                break;
            }
            case BUILDING: {
                Building building = cache.buildingById(entity.getStringId());
                if (building != null) {
                    validated = SearchResult.ofPlace(Place.ofBuilding(building));
                }
                break;
            }
            case WAY_REF: {
                String floorId = entity.getStringId();
                int wayId = entity.getIntId();
                // Way and node entries are resolved through the cache's aux index by the floor id
                // and numeric id pair.
                Place place = cache.getAuxIndex().searchItemByFloorAndWayId(floorId, wayId);
                if (place != null) {
                    validated = SearchResult.ofPlace(place);
                }
                break;
            }
            case NODE_REF: {
                String floorId = entity.getStringId();
                int nodeId = entity.getIntId();
                Place place = cache.getAuxIndex().searchItemByFloorAndNodeId(floorId, nodeId);
                if (place != null) {
                    validated = SearchResult.ofPlace(place);
                }
                break;
            }
            case USER: {
                // Users are read from the store rather than the cache, restricted to the current
                // cache's domain id, so an entry saved under another domain is dropped.
                UserEntity userEntity = store.select(UserEntity.class)
                        .where(UserEntity.USER_ID.eq(entity.getStringId())
                                .and(UserEntity.DOMAIN_ID.eq(cache.getDomain().getDomainId())))
                        .get()
                        .firstOrNull();
                if (userEntity != null) {
                    // The location status is always LocationStatus.unavailable here, not a stored
                    // value.
                    User user = User.fromEntity(userEntity, LocationStatus.unavailable());
                    validated = SearchResult.ofUser(user);
                }
                break;
            }
            default:
                // This is not a PersistenceException, so it escapes load's catch and reaches
                // load's caller.
                throw new IllegalStateException("unknown type: entity=" + entity);
        }
        return validated;
    }
}
