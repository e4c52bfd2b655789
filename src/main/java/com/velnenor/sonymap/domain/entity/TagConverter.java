/*
 * Converts a map of string tags to one JSON text column and back using one shared Gson instance,
 * so a map with name A and id 7 is stored as a JSON object holding those two string members.
 */
package com.velnenor.sonymap.domain.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.requery.Converter;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Stores an aux item's map tags (such as "name" and "id") in one text column as a JSON object.
 */
public class TagConverter implements Converter<Map<String, String>, String> {

    private static final Gson GSON = new Gson();
    /**
     * The anonymous TypeToken subclass keeps the Map<String, String> type arguments, so fromJson
     * builds a string-to-string map instead of guessing the value types.
     */
    private static final Type TAGS_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<Map<String, String>> getMappedType() {
        // A class literal can't carry type arguments, so the raw Map class is cast to the generic
        // type.
        return (Class) Map.class;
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
    public String convertToPersisted(Map<String, String> value) {
        return value == null ? null : GSON.toJson(value);
    }

    @Override
    public Map<String, String> convertToMapped(Class<? extends Map<String, String>> type, String value) {
        // null passes through in both directions, so a null column maps to a null map, not to an
        // empty one.
        return value == null ? null : GSON.<Map<String, String>>fromJson(value, TAGS_TYPE);
    }
}
