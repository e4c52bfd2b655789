package com.velnenor.sonymap.domain.graphql;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velnenor.sonymap.cloud.AutoValueGson;
import com.velnenor.sonymap.domain.Accessibility;
import com.velnenor.sonymap.domain.Availability;

public class DomainGson {
    /**
     * Configure the GsonBuilder for the domain classes.
     * @param builder builder
     * @return builder
     */
    public static GsonBuilder configure(GsonBuilder builder) {
        return builder
                // adapt enums that needs to have a default value, i.e. never become null
                .registerTypeAdapterFactory(new EnumDefaultValueTypeAdapter<>(Accessibility.class, Accessibility.UNKNOWN))
                .registerTypeAdapterFactory(new EnumDefaultValueTypeAdapter<>(Availability.class, Availability.UNKNOWN));
    }

    /**
     * GSON instance for exchanging data with domain server.
     * @return GSON object
     */
    public static Gson gsonInstance() {
        // AutoValue support is added on top of the enum defaults. Both must be registered before
        // create(), because the built Gson cannot be changed.
        return AutoValueGson.configure(configure(new GsonBuilder()))
                .create();
    }
}
