/*
 * Immutable snapshot of a room that joins the stored RoomEntity fields with Domain, Building and
 * Floor objects that have already been resolved. fromEntity copies every entity field across and
 * takes the three parents as arguments, so callers must look those up first. Only name and
 * calendarName may be null. AutoValue's builder rejects null in any other object property, and
 * build() fails while any property is unset.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.Accessibility;
import com.velnenor.sonymap.domain.entity.RoomEntity;

@AutoValue
public abstract class Room {
    public abstract String getRoomId();

    public abstract String getVersion();

    public abstract Domain getDomain();

    public abstract Building getBuilding();

    public abstract Floor getFloor();

    @Nullable public abstract String getName();

    public abstract String getType();

    public abstract int getSize();

    public abstract boolean getBookable();

    public abstract Accessibility getAccessibility();

    /**
     * Place.ofRoom adds this as a hidden search key when it is not null.
     */
    @Nullable
    public abstract String getCalendarName();

    public static Builder builder() {
        return new AutoValue_Room.Builder();
    }

    /**
     * Copies field by field, mapping the entity's isBookable onto bookable; it throws if the
     * entity returns null for a non-nullable field such as roomId or version.
     */
    public static Room fromEntity(RoomEntity e, Domain domain, Building building, Floor floor) {
        return builder()
                .setRoomId(e.getRoomId())
                .setVersion(e.getVersion())
                .setDomain(domain)
                .setBuilding(building)
                .setFloor(floor)
                .setName(e.getName())
                .setType(e.getType())
                .setSize(e.getSize())
                .setBookable(e.isBookable())
                .setAccessibility(e.getAccessibility())
                .setCalendarName(e.getCalendarName())
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setRoomId(String roomId);

        public abstract Builder setVersion(String version);

        public abstract Builder setDomain(Domain domain);

        public abstract Builder setBuilding(Building building);

        public abstract Builder setFloor(Floor floor);

        public abstract Builder setName(String name);

        public abstract Builder setType(String type);

        public abstract Builder setSize(int size);

        public abstract Builder setBookable(boolean bookable);

        public abstract Builder setAccessibility(Accessibility accessibility);

        public abstract Builder setCalendarName(String calendarName);

        public abstract Room build();
    }
}
