package com.velnenor.sonymap.domain.entity;

import com.velnenor.sonymap.domain.Accessibility;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.ManyToOne;

@Entity
public abstract class AbstractRoomEntity {

    @Generated
    @Key
    long id;

    @ManyToOne
    FloorEntity floor;

    String roomId;

    String version;

    String name;

    String type;

    int size;

    Accessibility accessibility;

    boolean bookable;

    String calendarName;
}
