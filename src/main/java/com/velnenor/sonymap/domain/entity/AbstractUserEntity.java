package com.velnenor.sonymap.domain.entity;

import io.requery.Entity;
import io.requery.Generated;
import io.requery.Index;
import io.requery.Key;

@Entity
public abstract class AbstractUserEntity {

    @Generated
    @Key
    long id;

    @Index("user_id_index")
    String userId;

    String domainId;
    String email;
    String fullname;
    String avatarUrl;
    String searchKey;
    String sortKey;
    boolean favorite;
    Long recentlyUsed;
    long modified;
}
