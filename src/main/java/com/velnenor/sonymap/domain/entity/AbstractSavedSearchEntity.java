package com.velnenor.sonymap.domain.entity;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Key;

/**
 * Search history entry.
 */
@Entity
public abstract class AbstractSavedSearchEntity {

    @Generated
    @Key
    long id;

    SavedSearchType savedSearchType;

    String stringId;

    int intId;
}
