package com.velnenor.sonymap.domain.entity;

import io.requery.Convert;
import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.OneToMany;

import java.util.List;
import java.util.Set;

@Entity
public abstract class AbstractDomainEntity {

    @Generated
    @Key
    long id;

    String domainId;

    String name;

    String version;

    @OneToMany
    List<BuildingEntity> buildings;

    @Convert(FeaturesConverter.class)
    Set<String> features;
}
