/*
 * Defines the immutable building value together with its builder, a shared EMPTY placeholder, a
 * factory that copies a BuildingEntity, and an id-only sameness test. fromEntity takes every field
 * from the entity except the Domain, which the caller supplies. Construction goes through
 * AutoValue_Building.
 */
package com.velnenor.sonymap.domain.frozen;

import android.text.TextUtils;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.entity.BuildingEntity;

/**
 * Immutable building snapshot; the domain comes from the caller, not the entity.
 */
@AutoValue
public abstract class Building {
    /**
     * Every one of the eight properties is set, using empty strings, zero coordinates and level 0.
     * It reads Domain.EMPTY, so Domain is initialized before this constant is built.
     */
    public static final Building EMPTY = builder()
            .setBuildingId("")
            .setVersion("")
            .setDomain(Domain.EMPTY)
            .setName("")
            .setDescription("")
            .setLatitude(0)
            .setLongitude(0)
            .setDefaultLevel(0)
            .build();

    public abstract String getBuildingId();

    public abstract String getVersion();

    public abstract Domain getDomain();

    public abstract String getName();

    public abstract String getDescription();

    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract int getDefaultLevel();

    public static Builder builder() {
        return new AutoValue_Building.Builder();
    }

    /**
     * Copies the entity's fields one to one; the domain is never read from the entity, so callers
     * must look it up first and pass it in.
     */
    public static Building fromEntity(BuildingEntity e, Domain domain) {
        return builder()
                .setBuildingId(e.getBuildingId())
                .setVersion(e.getVersion())
                .setDomain(domain)
                .setName(e.getName())
                .setDescription(e.getDescription())
                .setLatitude(e.getLatitude())
                .setLongitude(e.getLongitude())
                .setDefaultLevel(e.getDefaultLevel())
                .build();
    }

    /**
     * Same building id, whatever the version; null only matches null.
     */
    public static boolean isSameBuilding(Building b1, Building b2) {
        // When either argument is null, identity decides: two nulls give true and one null gives
        // false. Otherwise only the ids are compared, so versions "1" and "2" of the same id count
        // as the same building; TextUtils.equals also treats two null ids as equal.
        if (b1 == null || b2 == null) {
            return b1 == b2;
        }
        return TextUtils.equals(b1.getBuildingId(), b2.getBuildingId());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setBuildingId(String buildingId);

        public abstract Builder setVersion(String version);

        public abstract Builder setDomain(Domain domain);

        public abstract Builder setName(String name);

        public abstract Builder setDescription(String description);

        public abstract Builder setLatitude(double latitude);

        public abstract Builder setLongitude(double longitude);

        public abstract Builder setDefaultLevel(int defaultLevel);

        public abstract Building build();
    }
}
