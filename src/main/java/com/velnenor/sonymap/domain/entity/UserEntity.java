/*
 * Maps a user record onto a requery entity. Each static QueryAttribute pairs a column name and
 * Java type with two accessor pairs: one reads and writes the target's value field directly, and
 * the other does the same for that field's PropertyState. $TYPE gathers all eleven attributes
 * together with a factory and a proxy provider. Each instance owns an EntityProxy built from
 * $TYPE, and every public getter and setter, along with equals, hashCode and toString, goes
 * through that proxy. The attributes must be initialized before $TYPE, and $TYPE before any
 * instance builds its proxy.
 */
package com.velnenor.sonymap.domain.entity;

import io.requery.Persistable;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.BooleanProperty;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

/**
 * The class declares no value fields of its own: the accessors below reach id, userId and the rest
 * on the target, while this class adds only the state fields, the proxy and the attribute
 * metadata.
 */
public class UserEntity extends AbstractUserEntity implements Persistable {

    /**
     * Primary key attribute: marked as key and generated, and not nullable, with a primitive long
     * Java type. The class offers getId but no setter, so application code cannot assign this key
     * through the public API; only the property accessor below writes it.
     */
    public static final QueryAttribute<UserEntity, Long> ID = new AttributeBuilder<UserEntity, Long>(
            "id", long.class)
            .setProperty(new LongProperty<UserEntity>() {
                @Override
                public Long get(UserEntity target) {
                    return target.id;
                }

                @Override
                public void set(UserEntity target, Long value) {
                    target.id = value;
                }

                @Override
                public long getLong(UserEntity target) {
                    return target.id;
                }

                @Override
                public void setLong(UserEntity target, long value) {
                    target.id = value;
                }
            })
            .setPropertyName("id")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$id_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$id_state = value;
                        }
                    }).setKey(true)
            .setGenerated(true)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Nullable string attribute and the only one here that is indexed, under the index name
     * user_id_index; renaming that index changes the schema that requery derives from this
     * metadata.
     */
    public static final QueryAttribute<UserEntity, String> USER_ID = new AttributeBuilder<UserEntity, String>(
            "userId", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.userId;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.userId = value;
                }
            })
            .setPropertyName("userId")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$userId_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$userId_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .setIndexed(true)
            .setIndexNames("user_id_index")
            .build();

    /**
     * Nullable string with no index or uniqueness flag, wired the same way as USER_ID: the value
     * accessor touches domainId and the state accessor touches $domainId_state.
     */
    public static final QueryAttribute<UserEntity, String> DOMAIN_ID = new AttributeBuilder<UserEntity, String>(
            "domainId", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.domainId;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.domainId = value;
                }
            })
            .setPropertyName("domainId")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$domainId_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$domainId_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Declared with boolean.class and not nullable, unlike the other non-key flags here.
     * BooleanProperty supplies getBoolean and setBoolean so the proxy can read and write the flag
     * without boxing.
     */
    public static final QueryAttribute<UserEntity, Boolean> FAVORITE = new AttributeBuilder<UserEntity, Boolean>(
            "favorite", boolean.class)
            .setProperty(new BooleanProperty<UserEntity>() {
                @Override
                public Boolean get(UserEntity target) {
                    return target.favorite;
                }

                // The boxed setter assigns a Boolean to the target's favorite field; if that field
                // is a primitive and the value is null, auto-unboxing throws NullPointerException.
                @Override
                public void set(UserEntity target, Boolean value) {
                    target.favorite = value;
                }

                @Override
                public boolean getBoolean(UserEntity target) {
                    return target.favorite;
                }

                @Override
                public void setBoolean(UserEntity target, boolean value) {
                    target.favorite = value;
                }
            })
            .setPropertyName("favorite")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$favorite_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$favorite_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Uses the boxed Long.class and is nullable, so a row may carry no value here. Compare
     * MODIFIED below, which uses long.class, is not nullable and goes through a LongProperty.
     */
    public static final QueryAttribute<UserEntity, Long> RECENTLY_USED = new AttributeBuilder<UserEntity, Long>(
            "recentlyUsed", Long.class)
            .setProperty(new Property<UserEntity, Long>() {
                @Override
                public Long get(UserEntity target) {
                    return target.recentlyUsed;
                }

                @Override
                public void set(UserEntity target, Long value) {
                    target.recentlyUsed = value;
                }
            })
            .setPropertyName("recentlyUsed")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$recentlyUsed_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$recentlyUsed_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Nullable string attribute, configured like SORT_KEY with no index, so queries that filter on
     * this column rely on whatever the database does without an index.
     */
    public static final QueryAttribute<UserEntity, String> SEARCH_KEY = new AttributeBuilder<UserEntity, String>(
            "searchKey", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.searchKey;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.searchKey = value;
                }
            })
            .setPropertyName("searchKey")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$searchKey_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$searchKey_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Nullable string attribute with the same flags as SEARCH_KEY; only the field names and the
     * state field differ.
     */
    public static final QueryAttribute<UserEntity, String> SORT_KEY = new AttributeBuilder<UserEntity, String>(
            "sortKey", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.sortKey;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.sortKey = value;
                }
            })
            .setPropertyName("sortKey")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$sortKey_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$sortKey_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Non-nullable primitive long, with boxed and primitive accessor pairs that both go to the
     * same modified field, as for ID. Unlike ID, this one is not generated and has a public
     * setter.
     */
    public static final QueryAttribute<UserEntity, Long> MODIFIED = new AttributeBuilder<UserEntity, Long>(
            "modified", long.class)
            .setProperty(new LongProperty<UserEntity>() {
                @Override
                public Long get(UserEntity target) {
                    return target.modified;
                }

                @Override
                public void set(UserEntity target, Long value) {
                    target.modified = value;
                }

                @Override
                public long getLong(UserEntity target) {
                    return target.modified;
                }

                @Override
                public void setLong(UserEntity target, long value) {
                    target.modified = value;
                }
            })
            .setPropertyName("modified")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$modified_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$modified_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(false)
            .setUnique(false)
            .build();

    /**
     * Nullable string attribute with no uniqueness flag, so two users may share the same value as
     * far as this metadata is concerned.
     */
    public static final QueryAttribute<UserEntity, String> EMAIL = new AttributeBuilder<UserEntity, String>(
            "email", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.email;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.email = value;
                }
            })
            .setPropertyName("email")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$email_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$email_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Nullable string attribute wired like EMAIL; its value is read and written through the
     * fullname field and its state through $fullname_state.
     */
    public static final QueryAttribute<UserEntity, String> FULLNAME = new AttributeBuilder<UserEntity, String>(
            "fullname", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.fullname;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.fullname = value;
                }
            })
            .setPropertyName("fullname")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$fullname_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$fullname_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Last attribute declared, and again a nullable string with default flags. Every attribute
     * must be declared above $TYPE, because the builder below reads them during static
     * initialization.
     */
    public static final QueryAttribute<UserEntity, String> AVATAR_URL = new AttributeBuilder<UserEntity, String>(
            "avatarUrl", String.class)
            .setProperty(new Property<UserEntity, String>() {
                @Override
                public String get(UserEntity target) {
                    return target.avatarUrl;
                }

                @Override
                public void set(UserEntity target, String value) {
                    target.avatarUrl = value;
                }
            })
            .setPropertyName("avatarUrl")
            .setPropertyState(
                    new Property<UserEntity, PropertyState>() {
                        @Override
                        public PropertyState get(UserEntity target) {
                            return target.$avatarUrl_state;
                        }

                        @Override
                        public void set(UserEntity target, PropertyState value) {
                            target.$avatarUrl_state = value;
                        }
                    }).setGenerated(false)
            .setLazy(false)
            .setNullable(true)
            .setUnique(false)
            .build();

    /**
     * Entity metadata shared by all instances: cacheable, mutable, writable and stateful. It names
     * AbstractUserEntity as the base type. addAttribute is called once for each of the eleven
     * attributes, in an order that differs from their declaration order. A new attribute must be
     * added both here and as a static field, or requery will not see it.
     */
    public static final Type<UserEntity> $TYPE = new TypeBuilder<UserEntity>(
            UserEntity.class, "UserEntity")
            .setBaseType(AbstractUserEntity.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<UserEntity>() {
                @Override
                public UserEntity get() {
                    return new UserEntity();
                }
            })
            .setProxyProvider(
                    new Function<UserEntity, EntityProxy<UserEntity>>() {
                        @Override
                        public EntityProxy<UserEntity> apply(UserEntity entity) {
                            return entity.$proxy;
                        }
                    }).addAttribute(RECENTLY_USED)
            .addAttribute(DOMAIN_ID)
            .addAttribute(USER_ID)
            .addAttribute(SORT_KEY)
            .addAttribute(ID)
            .addAttribute(FAVORITE)
            .addAttribute(SEARCH_KEY)
            .addAttribute(MODIFIED)
            .addAttribute(EMAIL)
            .addAttribute(AVATAR_URL)
            .addAttribute(FULLNAME)
            .build();

    /**
     * One PropertyState slot per attribute, reached only through the matching state accessor in
     * the attribute definitions above; each name must stay in step with the lambda that reads and
     * writes it.
     */
    private PropertyState $avatarUrl_state;

    private PropertyState $domainId_state;

    private PropertyState $email_state;

    private PropertyState $favorite_state;

    private PropertyState $fullname_state;

    /**
     * Holds the state of the generated key; the proxy reads and writes it through the ID
     * attribute's state accessor.
     */
    private PropertyState $id_state;

    private PropertyState $modified_state;

    private PropertyState $recentlyUsed_state;

    private PropertyState $searchKey_state;

    private PropertyState $sortKey_state;

    private PropertyState $userId_state;

    /**
     * Created once per instance with this and $TYPE, which is already set because static fields
     * finish initializing before any instance exists. It is transient, so Java serialization skips
     * it, and final, so the proxy provider always returns the same object.
     */
    private final transient EntityProxy<UserEntity> $proxy = new EntityProxy<UserEntity>(
            this, $TYPE);

    /**
     * Unboxes the Long returned by the proxy into a long; if the proxy yields null, the return
     * throws NullPointerException.
     */
    public long getId() {
        return $proxy.get(ID);
    }

    /**
     * Reads through the proxy with the USER_ID attribute instead of the field, so the value passes
     * through the attribute's accessors and state handling.
     */
    public String getUserId() {
        return $proxy.get(USER_ID);
    }

    /**
     * Writes through the proxy rather than the field, so the change reaches the entity by way of
     * the attribute's property and state accessors.
     */
    public void setUserId(String userId) {
        $proxy.set(USER_ID, userId);
    }

    public String getDomainId() {
        return $proxy.get(DOMAIN_ID);
    }

    public void setDomainId(String domainId) {
        $proxy.set(DOMAIN_ID, domainId);
    }

    /**
     * Unboxes the proxy's Boolean result; a null from the proxy would throw NullPointerException
     * here.
     */
    public boolean isFavorite() {
        return $proxy.get(FAVORITE);
    }

    /**
     * The primitive argument is boxed for the generic set call on the proxy.
     */
    public void setFavorite(boolean favorite) {
        $proxy.set(FAVORITE, favorite);
    }

    /**
     * Returns the boxed value unchanged, so null passes through to the caller, matching the
     * nullable attribute.
     */
    public Long getRecentlyUsed() {
        return $proxy.get(RECENTLY_USED);
    }

    public void setRecentlyUsed(Long recentlyUsed) {
        $proxy.set(RECENTLY_USED, recentlyUsed);
    }

    public String getSearchKey() {
        return $proxy.get(SEARCH_KEY);
    }

    public void setSearchKey(String searchKey) {
        $proxy.set(SEARCH_KEY, searchKey);
    }

    public String getSortKey() {
        return $proxy.get(SORT_KEY);
    }

    public void setSortKey(String sortKey) {
        $proxy.set(SORT_KEY, sortKey);
    }

    /**
     * Unboxes like getId, so a null from the proxy throws NullPointerException.
     */
    public long getModified() {
        return $proxy.get(MODIFIED);
    }

    /**
     * The primitive argument is boxed before it reaches the proxy; this setter cannot pass null,
     * which fits the non-nullable MODIFIED attribute.
     */
    public void setModified(long modified) {
        $proxy.set(MODIFIED, modified);
    }

    public String getEmail() {
        return $proxy.get(EMAIL);
    }

    public void setEmail(String email) {
        $proxy.set(EMAIL, email);
    }

    public String getFullname() {
        return $proxy.get(FULLNAME);
    }

    public void setFullname(String fullname) {
        $proxy.set(FULLNAME, fullname);
    }

    public String getAvatarUrl() {
        return $proxy.get(AVATAR_URL);
    }

    public void setAvatarUrl(String avatarUrl) {
        $proxy.set(AVATAR_URL, avatarUrl);
    }

    /**
     * Equality is decided by comparing the two proxies. A null or non-UserEntity argument fails
     * the instanceof test and yields false without touching its proxy.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserEntity && ((UserEntity) obj).$proxy.equals(this.$proxy);
    }

    /**
     * Delegates to the same proxy that equals compares, so the equals and hashCode contract holds
     * as long as the proxy's own methods agree.
     */
    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    /**
     * The text comes entirely from the proxy.
     */
    @Override
    public String toString() {
        return $proxy.toString();
    }
}
