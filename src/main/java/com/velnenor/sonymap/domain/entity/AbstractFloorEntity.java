package com.velnenor.sonymap.domain.entity;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.ManyToOne;
import io.requery.OneToMany;

import java.util.List;

@Entity
public abstract class AbstractFloorEntity {

    @Generated
    @Key
    long id;

    @ManyToOne
    BuildingEntity building;

    String floorId;

    String version;

    String name;

    String shortName;

    @OneToMany
    List<RoomEntity> rooms;

    String floorplanUrl;

    int level;
}
