/*
 * Immutable parse result holding nodes, ways, relations and bounds; create is package-private, and
 * AutoValue's generated constructor rejects null values, including bounds when no bounds element
 * appeared.
 */
package com.velnenor.sonymap.domain.xml;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * representation of a campus
 */
@AutoValue
public abstract class XCampus {
    static XCampus create(List<XNode> nodes, List<XWay> ways, List<XRelation> relations,XBounds bounds) {
        return new AutoValue_XCampus(
                nodes,
                ways,
                relations,
                bounds );
    }

    public abstract List<XNode> nodes();

    public abstract List<XWay> ways();

    public abstract List<XRelation> relations();

    public abstract XBounds bounds();
}
