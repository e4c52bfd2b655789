/*
 * Immutable AutoValue record of one floor: its node list, its way list and an errorEmail string.
 */
package com.velnenor.sonymap.domain.xml;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class XFloor {

    /**
     * The buildings list becomes ways(), and AutoValue throws NullPointerException if any argument
     * is null.
     */
    static XFloor create(List<XNode> nodes, List<XWay> buildings, String errorEmail) {
        return new AutoValue_XFloor(nodes, buildings, errorEmail);
    }


    public abstract List<XNode> nodes();

    public abstract List<XWay> ways();

    public abstract String errorEmail();
}
