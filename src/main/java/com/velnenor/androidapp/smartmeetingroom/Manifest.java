/*
 * Holds the app's custom permission names as string constants inside a nested permission class, so
 * code can refer to them by field.
 */
package com.velnenor.androidapp.smartmeetingroom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.incubation.smartmeetingroom.permission.C2D_MESSAGE";
        public static final String READ_PROVIDER = "io.incubation.smartmeetingroom.provider.permission.READ_PROVIDER";
    }
}
