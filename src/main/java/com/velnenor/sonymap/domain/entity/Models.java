/*
 * Collects the entity types, FloorEntity among them, into one requery EntityModel named "default"
 * that a data store can be set up from.
 */
package com.velnenor.sonymap.domain.entity;

import io.requery.meta.EntityModel;
import io.requery.meta.EntityModelBuilder;

public class Models {

    /**
     * The model is built once during static initialisation, and the private constructor means no
     * instances are made.
     */
    public static final EntityModel DEFAULT =
            new EntityModelBuilder("default")
                    .addType(AuxFloorEntity.$TYPE)
                    .addType(DomainEntity.$TYPE)
                    .addType(BuildingEntity.$TYPE)
                    .addType(AuxItemEntity.$TYPE)
                    .addType(SavedSearchEntity.$TYPE)
                    .addType(RoomEntity.$TYPE)
                    .addType(UserEntity.$TYPE)
                    .addType(FloorEntity.$TYPE)
                    .addType(AuxDomainEntity.$TYPE)
                    .build();

    /**
     * This can't be instantiated.
     */
    private Models() {
    }
}
