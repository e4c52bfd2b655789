/*
 * Defines the immutable domain value with its builder, an EMPTY placeholder, and a factory that
 * copies a DomainEntity, turning null features into an empty set.
 */
package com.velnenor.sonymap.domain.frozen;

import com.google.auto.value.AutoValue;
import com.velnenor.sonymap.domain.entity.DomainEntity;

import java.util.Collections;
import java.util.Set;

/**
 * Immutable domain snapshot. EMPTY stands for "no domain stored" and is compared by identity.
 */
@AutoValue
public abstract class Domain {
    /**
     * Collections.emptySet() is an immutable shared set, so EMPTY's features can never be added
     * to.
     */
    public static final Domain EMPTY = builder()
            .setDomainId("")
            .setVersion("")
            .setName("")
            .setFeatures(Collections.<String>emptySet())
            .build();

    public abstract String getDomainId();

    public abstract String getVersion();

    public abstract String getName();

    public abstract Set<String> getFeatures();

    public static Builder builder() {
        return new AutoValue_Domain.Builder();
    }

    /**
     * A row stored before features existed reads back null features, which become an empty set.
     */
    public static Domain fromEntity(DomainEntity e) {
        // Read once so that the null test and the value passed on come from the same call.
        Set<String> features = e.getFeatures();
        return builder()
                .setDomainId(e.getDomainId())
                .setVersion(e.getVersion())
                .setName(e.getName())
                .setFeatures(features == null ? Collections.<String>emptySet() : features)
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setDomainId(String domainId);

        public abstract Builder setVersion(String version);

        public abstract Builder setName(String name);

        public abstract Builder setFeatures(Set<String> features);

        public abstract Domain build();
    }
}
