/*
 * Immutable link from a relation to one of its ways, tagged with an inner or outer role and built
 * through the package-private builder.
 */
package com.velnenor.sonymap.domain.xml;

import com.google.auto.value.AutoValue;

import java.util.Locale;

@AutoValue
public abstract class XMember {

    public enum Role {
        INNER,
        OUTER;

        /**
         * Upper-casing with Locale.US maps "inner" or "Outer" to INNER or OUTER under any default
         * locale. Any other name makes valueOf throw IllegalArgumentException.
         */
        public static Role fromOsmString(String name) {
            return Role.valueOf(name.toUpperCase(Locale.US));
        }
    }

    static Builder builder() {
        return new AutoValue_XMember.Builder();
    }

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder setRole(Role role);
        abstract Builder setWay(XWay way);
        abstract XMember build();
    }

    public abstract XWay way();

    public abstract Role role();
}
