package com.velnenor.sonymap.domain.entity;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.ManyToOne;
import io.requery.OneToMany;

import java.util.List;

@Entity
public abstract class AbstractBuildingEntity {

    @Generated
    @Key
    long id;

    @ManyToOne
    DomainEntity domain;

    @OneToMany
    List<FloorEntity> floors;

    String buildingId;
    String version;
    String name;
    String description;
    double latitude;
    double longitude;
    int defaultLevel;
}
