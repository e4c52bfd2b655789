/*
 * Holds custom permission names as string constants so code can refer to them without repeating
 * the literal values.
 */
package com.velnenor.sonymap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.incubation.smartmeetingroom.permission.C2D_MESSAGE";
        public static final String READ_PROVIDER = "io.incubation.smartmeetingroom.provider.permission.READ_PROVIDER";
    }
}
