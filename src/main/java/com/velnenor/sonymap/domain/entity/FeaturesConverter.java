package com.velnenor.sonymap.domain.entity;

import android.text.TextUtils;

import io.requery.Converter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores a domain's feature names (DomainFeature names, such as "people") in one text column,
 * joined with commas. "" is the empty set, as the version 12 upgrade writes it.
 */
public class FeaturesConverter implements Converter<Set<String>, String> {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<Set<String>> getMappedType() {
        return (Class) Set.class;
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public Integer getPersistedSize() {
        return null;
    }

    @Override
    public String convertToPersisted(Set<String> value) {
        return value == null ? null : TextUtils.join(",", value);
    }

    @Override
    public Set<String> convertToMapped(Class<? extends Set<String>> type, String value) {
        if (value == null) {
            return null;
        }
        Set<String> features = new HashSet<>();
        if (!value.isEmpty()) {
            Collections.addAll(features, value.split(","));
        }
        return features;
    }
}
