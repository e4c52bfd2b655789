/*
 * Immutable relation record: an id, an ordered list of members (each a way with an inner or outer
 * role) and a tag map.
 */
package com.velnenor.sonymap.domain.xml;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

@AutoValue
public abstract class XRelation {

    /**
     * No property has a default, so build throws unless id, members and tags are all set.
     */
    static Builder builder() {
        return new AutoValue_XRelation.Builder();
    }

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder setId(int id);
        abstract Builder setMembers(List<XMember> members);
        abstract Builder setTags(Map<String, String> tags);
        abstract XRelation build();
    }

    public abstract int id();
    public abstract List<XMember> members();
    public abstract Map<String, String> tags();
}
