/*
 * Defines the immutable floor value with a builder, a shared EMPTY placeholder, a factory from
 * FloorEntity and an id-only sameness test. The floor's Domain and Building are passed in by the
 * caller; only the floor's own fields come from the entity.
 */
package com.velnenor.sonymap.domain.frozen;

import android.text.TextUtils;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.entity.FloorEntity;

/**
 * Immutable floor snapshot; domain and building come from the caller, not the entity.
 */
@AutoValue
public abstract class Floor {
    /**
     * Refers to Domain.EMPTY and Building.EMPTY, so both classes are initialized before this
     * constant is built; every property is set, with empty strings and level 0.
     */
    public static final Floor EMPTY = builder()
            .setFloorId("")
            .setVersion("")
            .setDomain(Domain.EMPTY)
            .setBuilding(Building.EMPTY)
            .setName("")
            .setShortName("")
            .setLevel(0)
            .build();

    public abstract String getFloorId();

    public abstract String getVersion();

    public abstract Domain getDomain();

    public abstract Building getBuilding();

    public abstract String getName();

    public abstract String getShortName();

    public abstract int getLevel();

    public static Builder builder() {
        return new AutoValue_Floor.Builder();
    }

    public static Floor fromEntity(FloorEntity e, Domain domain, Building building) {
        return builder()
                .setFloorId(e.getFloorId())
                .setVersion(e.getVersion())
                .setDomain(domain)
                .setBuilding(building)
                .setName(e.getName())
                .setShortName(e.getShortName())
                .setLevel(e.getLevel())
                .build();
    }

    /**
     * Same floor id, whatever the version; null only matches null.
     */
    public static boolean isSameFloor(Floor f1, Floor f2) {
        // A null on either side falls back to identity, so two nulls match and one null does not.
        // Otherwise the floor ids alone decide, and different versions, buildings or levels with
        // the same id still match.
        if (f1 == null || f2 == null) {
            return f1 == f2;
        }
        return TextUtils.equals(f1.getFloorId(), f2.getFloorId());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setFloorId(String floorId);

        public abstract Builder setVersion(String version);

        public abstract Builder setDomain(Domain domain);

        public abstract Builder setBuilding(Building building);

        public abstract Builder setName(String name);

        public abstract Builder setShortName(String shortName);

        public abstract Builder setLevel(int level);

        public abstract Floor build();
    }
}
