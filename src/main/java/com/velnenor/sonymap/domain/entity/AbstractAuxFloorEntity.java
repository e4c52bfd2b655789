package com.velnenor.sonymap.domain.entity;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;
import io.requery.ManyToOne;
import io.requery.OneToMany;

import java.util.List;

@Entity
public abstract class AbstractAuxFloorEntity {

    @Generated
    @Key
    long id;

    @ManyToOne
    AuxDomainEntity auxDomain;

    String floorId;

    String errorEmail;

    @OneToMany
    List<AuxItemEntity> items;
}
