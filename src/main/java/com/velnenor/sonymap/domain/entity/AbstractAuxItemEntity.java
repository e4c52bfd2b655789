package com.velnenor.sonymap.domain.entity;

import io.requery.Convert;
import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.ManyToOne;

import java.util.Map;

@Entity
public abstract class AbstractAuxItemEntity {

    @Generated
    @Key
    long id;

    @ManyToOne
    AuxFloorEntity auxFloor;

    int itemId;
    float x;
    float y;
    AuxItemType type;
    @Convert(TagConverter.class)
    Map<String, String> tags;
}
