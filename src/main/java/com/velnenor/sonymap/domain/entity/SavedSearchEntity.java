/*
 * Maps a saved-search record for requery using the same pattern as the room entity. Static
 * attributes bind each column to the inherited field and its PropertyState slot, $TYPE collects
 * them with a factory and a proxy provider, and every getter and setter goes through the
 * instance's EntityProxy. A record carries a generated long key, a SavedSearchType tag that may be
 * null, a nullable stringId and a non-nullable intId. It has no links to other entities and no
 * extra expressions.
 */
package com.velnenor.sonymap.domain.entity;

import io.requery.Persistable;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

/**
 * Concrete entity over AbstractSavedSearchEntity's fields, marked Persistable so requery treats it
 * as an entity.
 */
public class SavedSearchEntity extends AbstractSavedSearchEntity implements Persistable {

    /**
     * The id property.
     */
    public static final QueryAttribute<SavedSearchEntity, Long> ID = new AttributeBuilder<SavedSearchEntity, Long>("id", Long.TYPE) // initialize with primitive type
        .setProperty(new LongProperty<SavedSearchEntity>() {
            // Boxed get and set and unboxed getLong and setLong all act on the inherited id field;
            // the attribute is a generated, non-nullable key, so the class offers getId but no
            // setId.
            @Override
            public Long get(SavedSearchEntity $entity) {
                return $entity.id;
            }

            @Override
            public void set(SavedSearchEntity $entity, Long value) {
                $entity.id = value;
            }

            @Override
            public long getLong(SavedSearchEntity $entity) {
                return $entity.id;
            }

            @Override
            public void setLong(SavedSearchEntity $entity, long value) {
                $entity.id = value;
            }
        })
        .setPropertyName("id")
        .setPropertyState(new Property<SavedSearchEntity, PropertyState>() {
            // Stores the library's state for id in $id_state; each attribute below has the same
            // kind of accessor bound to its own state field.
            @Override
            public PropertyState get(SavedSearchEntity $entity) {
                return $entity.$id_state;
            }

            @Override
            public void set(SavedSearchEntity $entity, PropertyState value) {
                $entity.$id_state = value;
            }
        })
        .setKey(true)
        .setGenerated(true)
        .setLazy(false)
        .setNullable(false)
        .setUnique(false)
        .build();
    

    /**
     * The savedSearchType property.
     */
    public static final QueryAttribute<SavedSearchEntity, SavedSearchType> SAVED_SEARCH_TYPE = new AttributeBuilder<SavedSearchEntity, SavedSearchType>("savedSearchType", SavedSearchType.class)
        .setProperty(new Property<SavedSearchEntity, SavedSearchType>() {
            // Holds a SavedSearchType constant such as ROOM or USER; the attribute is nullable, so
            // an entity may have no type set.
            @Override
            public SavedSearchType get(SavedSearchEntity $entity) {
                return $entity.savedSearchType;
            }

            @Override
            public void set(SavedSearchEntity $entity, SavedSearchType value) {
                $entity.savedSearchType = value;
            }
        })
        .setPropertyName("savedSearchType")
        .setPropertyState(new Property<SavedSearchEntity, PropertyState>() {
            @Override
            public PropertyState get(SavedSearchEntity $entity) {
                return $entity.$savedSearchType_state;
            }

            @Override
            public void set(SavedSearchEntity $entity, PropertyState value) {
                $entity.$savedSearchType_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The stringId property.
     */
    public static final QueryAttribute<SavedSearchEntity, String> STRING_ID = new AttributeBuilder<SavedSearchEntity, String>("stringId", String.class)
        .setProperty(new Property<SavedSearchEntity, String>() {
            // stringId is an optional text identifier kept apart from the generated key; nothing
            // marks it unique.
            @Override
            public String get(SavedSearchEntity $entity) {
                return $entity.stringId;
            }

            @Override
            public void set(SavedSearchEntity $entity, String value) {
                $entity.stringId = value;
            }
        })
        .setPropertyName("stringId")
        .setPropertyState(new Property<SavedSearchEntity, PropertyState>() {
            @Override
            public PropertyState get(SavedSearchEntity $entity) {
                return $entity.$stringId_state;
            }

            @Override
            public void set(SavedSearchEntity $entity, PropertyState value) {
                $entity.$stringId_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The intId property.
     */
    public static final QueryAttribute<SavedSearchEntity, Integer> INT_ID = new AttributeBuilder<SavedSearchEntity, Integer>("intId", Integer.TYPE) // initialize with primitive type
        .setProperty(new IntProperty<SavedSearchEntity>() {
            // intId is a primitive, non-nullable int; IntProperty's getInt and setInt read and
            // write it without boxing.
            @Override
            public Integer get(SavedSearchEntity $entity) {
                return $entity.intId;
            }

            @Override
            public void set(SavedSearchEntity $entity, Integer value) {
                $entity.intId = value;
            }

            @Override
            public int getInt(SavedSearchEntity $entity) {
                return $entity.intId;
            }

            @Override
            public void setInt(SavedSearchEntity $entity, int value) {
                $entity.intId = value;
            }
        })
        .setPropertyName("intId")
        .setPropertyState(new Property<SavedSearchEntity, PropertyState>() {
            @Override
            public PropertyState get(SavedSearchEntity $entity) {
                return $entity.$intId_state;
            }

            @Override
            public void set(SavedSearchEntity $entity, PropertyState value) {
                $entity.$intId_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(false)
        .setUnique(false)
        .build();
    

    /**
     * Declared after all four attributes, so static initialization in textual order hands
     * addAttribute fully built values rather than null.
     */
    public static final Type<SavedSearchEntity> $TYPE = new TypeBuilder<SavedSearchEntity>(SavedSearchEntity.class, "SavedSearchEntity")
        .setBaseType(AbstractSavedSearchEntity.class)
        .setCacheable(true)
        .setImmutable(false)
        .setReadOnly(false)
        .setStateless(false)
        .setFactory(new Supplier<SavedSearchEntity>() {
            // Factory the library uses to create empty instances through the implicit no-argument
            // constructor.
            @Override
            public SavedSearchEntity get() {
                return new SavedSearchEntity();
            }
        })
        .setProxyProvider(new Function<SavedSearchEntity, EntityProxy<SavedSearchEntity>>() {
            @Override
            public EntityProxy<SavedSearchEntity> apply(SavedSearchEntity $entity) {
                return $entity.$proxy;
            }
        })
        .addAttribute(STRING_ID)
        .addAttribute(ID)
        .addAttribute(SAVED_SEARCH_TYPE)
        .addAttribute(INT_ID)
        .build();
    
    
    /**
     * Per-instance proxy over $TYPE, which is complete before any instance exists; transient
     * excludes it from Java serialization.
     */
    private final transient EntityProxy<SavedSearchEntity> $proxy = new EntityProxy<SavedSearchEntity>(this, $TYPE);
    private PropertyState $id_state;
    private PropertyState $savedSearchType_state;
    private PropertyState $stringId_state;
    private PropertyState $intId_state;
    
    /**
     * @return value of id for the entity.
     */
    public long getId() {
        // Unboxes the proxy's Long into the primitive key.
        return $proxy.get(ID).longValue();
    }
    

    /**
     * Returns the value of savedSearchType for the entity.
     */
    public SavedSearchType getSavedSearchType() {
        // May return null, as SAVED_SEARCH_TYPE is nullable.
        return $proxy.get(SAVED_SEARCH_TYPE);
    }
    

    /**
     * Sets the value of savedSearchType for the entity.
     */
    public void setSavedSearchType(SavedSearchType value) {
        // Routing the write through the proxy lets it track the change in $savedSearchType_state.
        $proxy.set(SAVED_SEARCH_TYPE, value);
    }
    

    /**
     * Returns the value of stringId for the entity.
     */
    public String getStringId() {
        return $proxy.get(STRING_ID);
    }
    

    /**
     * Sets the value of stringId for the entity.
     */
    public void setStringId(String value) {
        $proxy.set(STRING_ID, value);
    }
    

    /**
     * @return value of intId for the entity.
     */
    public int getIntId() {
        // INT_ID is non-nullable, so the boxed value is unboxed straight to int.
        return $proxy.get(INT_ID).intValue();
    }
    

    /**
     * Sets the value of intId for the entity.
     */
    public void setIntId(int value) {
        // Boxes with Integer.valueOf to match the attribute's Integer type.
        $proxy.set(INT_ID, Integer.valueOf(value));
    }
    

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the proxies; null or another class fails instanceof and gives false.
        return obj instanceof SavedSearchEntity && ((SavedSearchEntity) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        // The hash comes from the proxy, so it stays consistent with equals.
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
       // The text form comes entirely from the proxy.
       return $proxy.toString();
    }
}
