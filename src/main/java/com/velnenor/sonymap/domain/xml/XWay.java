/*
 * Immutable way record holding an id, the ordered list of nodes it passes through and its tag map.
 */
package com.velnenor.sonymap.domain.xml;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

@AutoValue
public abstract class XWay {

    /**
     * All three properties are required, and build throws if any of them is left unset.
     */
    static Builder builder() {
        return new AutoValue_XWay.Builder();
    }

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder setId(int id);
        abstract Builder setNodes(List<XNode> nodes);
        abstract Builder setTags(Map<String, String> tags);
        abstract XWay build();
    }

    public abstract int id();
    public abstract List<XNode> nodes();
    public abstract Map<String, String> tags();
}
