/*
 * Holds one loaded domain in memory: maps from ids to rooms, floors and buildings, per-building
 * floor lists, default floors and a flat list of searchable places. It is filled by calls in a
 * fixed order: preBuilding for a building, then addRoom and addFloor for its contents, then
 * addBuilding, and finally addAuxIndex. After filling, callers read by id or run searches. A
 * search scores every search key of every place with a matcher and returns places ranked by best
 * score. The maps and lists are plain collections with no locking of their own.
 */
package com.velnenor.sonymap.domain;

import android.text.TextUtils;

import com.velnenor.sonymap.domain.frozen.Building;
import com.velnenor.sonymap.domain.frozen.Domain;
import com.velnenor.sonymap.domain.frozen.Floor;
import com.velnenor.sonymap.domain.frozen.Place;
import com.velnenor.sonymap.domain.frozen.Room;
import com.velnenor.sonymap.domain.frozen.SearchKey;
import com.velnenor.sonymap.domain.index.AuxIndex;
import com.velnenor.sonymap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DomainCache {

    /**
     * Parameters handed to the LCS matcher used by simpleDistinctSearch.
     */
    public static final StringUtils.LcsRules LCS_RULES = StringUtils.LcsRules.create(0.6f, 0.2f);

    /**
     * Cache over the empty domain with nothing added, so id lookups return null and searches
     * return no results.
     */
    public static final DomainCache EMPTY = new DomainCache(Domain.EMPTY);

    /**
     * Scores a query against a key with the quirk-aware longest common subsequence; a score of 0
     * counts as no match in search.
     */
    private static final DomainCache.Matcher MATCHER_LCS = new DomainCache.Matcher() {
        @Override
        public int match(String query, String key) {
            return StringUtils.lcsWithQuirks(query, key, LCS_RULES);
        }
    };

    private static final DomainCache.Matcher MATCHER_SUBSTRING = new DomainCache.Matcher() {
        @Override
        public int match(String query, String key) {
            return StringUtils.subString(query, key);
        }
    };

    private final Domain mDomain;
    private Map<String, Room> mRoomById = new HashMap<>();
    private List<Floor> mFloors = new ArrayList<>();

    private List<Building> mBuildings = new ArrayList<>();

    private List<Floor> mDefaultFloors = new ArrayList<>();
    private List<Place> mSearchItems = new ArrayList<>();

    private Map<String, List<Floor>> mFloorsByBuildingId = new HashMap<>();
    private Map<String, Floor> mFloorById = new HashMap<>();
    private Map<String, BuildingFloors> mBuildingFloors = new HashMap<>();
    private Map<String, Building> mBuildingById = new HashMap<>();
    private AuxIndex mAuxIndex = AuxIndex.EMPTY;

    /**
     * Returns a score for a lowercased query against one key; search keeps only places whose best
     * score is above 0.
     */
    private interface Matcher {
        int match(String query, String key);
    }

    /**
     * Lowercases with the device default locale, so the same name can yield different keys under
     * different locales.
     */
    public static String keyFromName(String name) {
        return name.toLowerCase(Locale.getDefault());
    }

    /**
     * Must come before addFloor for any floor of this building, because addFloor appends to the
     * list created here and fails when that list is missing.
     */
    public void preBuilding(Building building) {
        mFloorsByBuildingId.put(building.getBuildingId(), new ArrayList<Floor>());
    }

    public void addRoom(Room room) {
        mRoomById.put(room.getRoomId(), room);
        mSearchItems.add(Place.ofRoom(room));
    }

    /**
     * The floor also goes into the per-building list that addBuilding later wraps in
     * BuildingFloors, because both hold the same list object.
     */
    public void addFloor(Floor floor) {
        mFloors.add(floor);

        List<Floor> f = mFloorsByBuildingId.get(floor.getBuilding().getBuildingId());
        f.add(floor);

        mFloorById.put(floor.getFloorId(), floor);
        mSearchItems.add(Place.ofFloor(floor));

    }

    public void addBuilding(Building building) {
        mBuildings.add(building);

        mBuildingById.put(building.getBuildingId(), building);

        // Reads the floors added so far, so this must come after every addFloor for the building.
        // Floors added later would still show up in BuildingFloors through the shared list, but
        // not among the default floors.
        List<Floor> floors = floorsByBuildingId(building.getBuildingId());

        mBuildingFloors.put(building.getBuildingId(), new BuildingFloors(building, floors));

        // Collects each floor whose level equals the building's default level. For example,
        // default level 2 with floors at 3, 2 and 1 adds only the level-2 floor.
        for (Floor floor : floors) {
            if (building.getDefaultLevel() == floor.getLevel()) {
                mDefaultFloors.add(floor);
            }
        }

        mSearchItems.add(Place.ofBuilding(building));
    }

    /**
     * Replaces any earlier aux index but appends its items, so calling this twice leaves both sets
     * of items searchable.
     */
    public void addAuxIndex(AuxIndex auxIndex) {
        mAuxIndex = auxIndex;
        mSearchItems.addAll(auxIndex.getSearchItems());

    }

    public DomainCache(Domain domain) {
        mDomain = domain;
    }

    public Domain getDomain() {
        return mDomain;
    }

    public boolean isFeatureEnabled(String feature) {
        return mDomain.getFeatures().contains(feature);
    }

    private List<Floor> floorsByBuildingId(String buildingId) {
        return mFloorsByBuildingId.get(buildingId);
    }

    public Floor floorById(String floorId) {
        return mFloorById.get(floorId);
    }

    private List<Floor> allFloors() {
        return mFloors;
    }

    public BuildingFloors buildingFloorsById(String buildingId) {
        return mBuildingFloors.get(buildingId);
    }

    public Building buildingById(String buildingId) {
        return mBuildingById.get(buildingId);
    }

    public List<Building> allBuildings() {
        return mBuildings;
    }

    private List<Floor> allDefaultFloors() {
        return mDefaultFloors;
    }

    private List<Place> allSearchitems() {
        return mSearchItems;
    }

    public Room roomById(String roomId) {
        return mRoomById.get(roomId);
    }

    /**
     * Keeps the given id if a loaded floor has it. Otherwise it falls back to the first default
     * floor, then the first floor added, then null when nothing is loaded.
     */
    public String getDefaultFloorId(String defaultFloorId) {
        boolean validDefaultFloor = false;
        List<Floor> allFloors = allFloors();
        for(Floor floor : allFloors) {
            if(TextUtils.equals(floor.getFloorId(), defaultFloorId)) {
                validDefaultFloor = true;
                break;
            }
        }
        if(validDefaultFloor) {
            return defaultFloorId;
        }
        List<Floor> allDefaultFloors = allDefaultFloors();
        if (allDefaultFloors.size() > 0) {
            defaultFloorId = allDefaultFloors.get(0).getFloorId();
        } else if (allFloors.size() > 0) {
            defaultFloorId = allFloors.get(0).getFloorId();
        } else {
            defaultFloorId = null;
        }
        return defaultFloorId;
    }

    /**
     * Prefers the floor at the building's default level. Failing that, it returns the last floor
     * added, which is the lowest level when floors arrive sorted by level descending, or null for
     * a building without floors. The building must have gone through preBuilding, or the list
     * lookup gives null.
     */
    public Floor getDefaultFloorByBuilding(Building building) {
        List<Floor> buildingFloors = mFloorsByBuildingId.get(building.getBuildingId());
        for (Floor floor: buildingFloors) {
            if(building.getDefaultLevel() == floor.getLevel()) {
                return floor;
            }
        }
        return (buildingFloors.size() > 0) ? buildingFloors.get(buildingFloors.size()-1) : null;
    }

    private List<PlaceResult> search(String query, DomainCache.Matcher match,
                                     boolean showHidden) {
        String queryLc = keyFromName(query);

        List<Place> searchItems = allSearchitems();
        List<PlaceResult> searchResults = new ArrayList<>(searchItems.size());

        for (Place searchItem : searchItems) {
            // A place scores the best of its keys; hidden keys are skipped unless showHidden is
            // set.
            int bestScore = 0;
            for (SearchKey searchKey : searchItem.getSearchKeys()) {
                if(!showHidden && searchKey.hidden()) {
                    continue;
                }
                int parScore = match.match(queryLc, searchKey.value());
                bestScore = Math.max(bestScore, parScore);
            }
            if (bestScore > 0) {
                PlaceResult searchResult = PlaceResult.create(searchItem, new SearchScore(bestScore));
                searchResults.add(searchResult);
            }
        }

        // Sorting ascending and then reversing puts the highest score first; because the sort is
        // stable, tied places end up in reverse insertion order.
        Collections.sort(searchResults);
        Collections.reverse(searchResults);

        return searchResults;
    }

    /**
     * Substring matching over visible keys only, best matches first.
     */
    public List<Place> simpleSearch(String query) {
        List<PlaceResult> searchResults = search(query, MATCHER_SUBSTRING, false);
        return Place.unwrap(searchResults);
    }

    /**
     * Uses LCS matching, including hidden keys, and returns a place only when its score is
     * strictly higher than the runner-up. With scores 7 and 7 the tie yields null; with 7 and 5
     * the first place wins.
     */
    public Place simpleDistinctSearch(String query) {
        List<PlaceResult> searchResults = search(query, MATCHER_LCS, true);

        PlaceResult result = null;
        switch(searchResults.size()) {
            case 0:
                result = null;
                break;
            case 1:
                result = searchResults.get(0);
                break;
            default:
                PlaceResult r1 = searchResults.get(0);
                PlaceResult r2 = searchResults.get(1);
                if(r1.compareTo(r2) != 0) {
                    result = r1;
                } else {
                    result = null;
                }
        }

        return result == null ? null : result.getSearchItem();
    }

    public AuxIndex getAuxIndex()
    {
        return mAuxIndex;
    }

    @Override
    public String toString() {
        return "{DomainCache domain="+mDomain +" buildings="+mBuildings.size()+" rooms="+mRoomById.size()+"}";
    }

}
