/*
 * Wraps one map element (a room, floor, building, way reference or node reference) as a searchable
 * value. Its Type tells which of the nullable element getters is set. Each of* factory lowercases
 * the element's names into SearchKey entries. It then passes those keys, the type and that single
 * element to the AutoValue builder, and leaves the other element fields null. unwrap turns a list
 * of PlaceResult back into plain places.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.PlaceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@AutoValue
public abstract class Place {
    // set of search keys
    public abstract List<SearchKey> getSearchKeys();

    /**
     * Names which one of the five nullable element getters below holds a value; each factory here
     * sets exactly one of them.
     */
    public abstract Type getType();

    @Nullable
    public abstract Room getRoom();

    @Nullable
    public abstract Floor getFloor();

    @Nullable
    public abstract Building getBuilding();

    @Nullable
    public abstract WayRef getWayRef();

    @Nullable
    public abstract NodeRef getNodeRef();

    public enum Type {
        ROOM, FLOOR, BUILDING, WAY_REF, NODE_REF
    }

    static Builder builder() {
        return new AutoValue_Place.Builder();
    }

    /**
     * Keys are lowercased with the default Locale, so the same name can give different keys under
     * different device locales.
     */
    public static String keyFromName(String name) {
        return name.toLowerCase(Locale.getDefault());
    }

    private static void addKeyIfNotNull(List<SearchKey> searchKeys, String name, boolean hidden) {
        // A null name adds nothing, so a place can end up with fewer keys, or with none at all.
        if (name != null) {
            searchKeys.add(SearchKey.create(keyFromName(name), hidden));
        }
    }

    private static void addKey(List<SearchKey> searchKeys, String name) {
        addKeyIfNotNull(searchKeys, name, false);
    }

    private static void addKeyHidden(List<SearchKey> searchKeys, String name) {
        addKeyIfNotNull(searchKeys, name, true);
    }

    /**
     * Example: building "HQ" and floor "3" give "HQ 3", which addKey stores as the key "hq 3".
     */
    private static String floorInBuilding(Floor floor) {
        return floor.getBuilding().getName() + " " + floor.getName();
    }

    public static Place ofRoom(Room room) {
        List<SearchKey> searchKeys = new ArrayList<>();
        // The room name becomes a visible key and the calendar name a key flagged hidden; either
        // one is skipped when null.
        addKey(searchKeys, room.getName());
        addKeyHidden(searchKeys, room.getCalendarName());

        return builder()
                .setSearchKeys(searchKeys)
                .setType(Type.ROOM)
                .setRoom(room)
                .build();
    }

    public static Place ofFloor(Floor floor) {
        List<SearchKey> searchKeys = new ArrayList<>();
        addKey(searchKeys, floor.getName());
        // A second key joins the building name and the floor name, so a floor has up to two
        // visible keys.
        addKey(searchKeys, floorInBuilding(floor));

        return builder()
                .setSearchKeys(searchKeys)
                .setType(Type.FLOOR)
                .setFloor(floor)
                .build();
    }

    public static Place ofBuilding(Building building) {
        List<SearchKey> searchKeys = new ArrayList<>();
        addKey(searchKeys, building.getName());

        return builder()
                .setSearchKeys(searchKeys)
                .setType(Type.BUILDING)
                .setBuilding(building)
                .build();
    }

    public static Place ofWayRef(WayRef wayRef) {
        List<SearchKey> searchKeys = new ArrayList<>();
        addKey(searchKeys, wayRef.name());

        return builder()
                .setSearchKeys(searchKeys)
                .setType(Type.WAY_REF)
                .setWayRef(wayRef)
                .build();
    }

    public static Place ofNodeRef(NodeRef nodeRef) {
        List<SearchKey> searchKeys = new ArrayList<>();
        addKey(searchKeys, nodeRef.name());

        return builder()
                .setSearchKeys(searchKeys)
                .setType(Type.NODE_REF)
                .setNodeRef(nodeRef)
                .build();
    }

    /**
     * Collects each result's getSearchItem in input order, with the list sized up front; an empty
     * input gives an empty list.
     */
    public static List<Place> unwrap(List<PlaceResult> searchResults) {
        List<Place> items = new ArrayList<>(searchResults.size());
        for (PlaceResult result : searchResults) {
            items.add(result.getSearchItem());
        }
        return items;
    }

    /**
     * Generated by AutoValue: build() fails if searchKeys or type is unset, while the five element
     * setters may be skipped because those properties are nullable.
     */
    @AutoValue.Builder
    public static abstract class Builder {
        public abstract Builder setSearchKeys(List<SearchKey> searchKeys);

        public abstract Builder setType(Type type);

        public abstract Builder setRoom(Room room);

        public abstract Builder setFloor(Floor floor);

        public abstract Builder setBuilding(Building building);

        public abstract Builder setWayRef(WayRef wayRef);

        public abstract Builder setNodeRef(NodeRef nodeRef);

        public abstract Place build();
    }
}
