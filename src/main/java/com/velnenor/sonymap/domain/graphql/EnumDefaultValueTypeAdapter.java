/*
 * Gson factory that wraps the normal adapter of one enum class so that reading never yields null.
 * A missing or unrecognised value becomes the configured default. Writing the default throws, so
 * the default cannot be sent back to the server.
 */
package com.velnenor.sonymap.domain.graphql;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class EnumDefaultValueTypeAdapter<E extends Enum<E>> implements TypeAdapterFactory {
    private final E mDefaultValue;
    private Class<E> mEnumClass;

    public EnumDefaultValueTypeAdapter(Class<E> enumClass, E defaultValue) {
        this.mEnumClass = enumClass;
        this.mDefaultValue = defaultValue;
    }

    /**
     * Returns null for every other type, which tells Gson to try the next factory.
     */
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        TypeAdapter<T> typeAdapter = null;
        // Only handle the configured enum class.
        if (type.getRawType() == mEnumClass) {
            // getDelegateAdapter skips this factory, so the delegate is Gson's own enum adapter
            // and not this wrapper again, which would recurse without end.
            final TypeAdapter<E> delegate
                    = (TypeAdapter<E>) gson.getDelegateAdapter(this, type);

            typeAdapter = (TypeAdapter<T>) new TypeAdapter<E>() {
                @Override public void write(JsonWriter out, E value) throws IOException {
                    // The default only comes from reading, so writing it, for example
                    // Accessibility.UNKNOWN, throws IllegalArgumentException instead of emitting
                    // it.
                    if (value == mDefaultValue) {
                        throw new IllegalArgumentException("not allowed to serialize " + value);
                    }
                    delegate.write(out, value);
                }

                @Override public E read(JsonReader in) throws IOException {
                    E e = delegate.read(in);
                    // Covers both JSON null and names that match no constant, which Gson's enum
                    // adapter returns as null.
                    if (e == null) {
                        e = mDefaultValue;
                    }
                    return e;
                }
            };
        }
        return typeAdapter;
    }
}
