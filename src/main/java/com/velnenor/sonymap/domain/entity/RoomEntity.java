/*
 * Maps a room record for the requery persistence library. Each static attribute binds one column
 * to accessor objects that read and write the entity's inherited field and its PropertyState slot,
 * and $TYPE gathers those attributes with a factory and a proxy provider. Every public getter and
 * setter goes through the instance's EntityProxy, which uses those same attributes, so the library
 * and application code share one path to the data. The floor link is described twice: as the FLOOR
 * object reference and as the raw FLOOR_ID column expression, both pointing at FloorEntity.ID.
 * Equality, hashing and text all come from the proxy.
 */
package com.velnenor.sonymap.domain.entity;

import com.velnenor.sonymap.domain.Accessibility;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.BooleanProperty;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

/**
 * Concrete entity over AbstractRoomEntity's fields, marked Persistable so requery treats it as an
 * entity. Its static attributes are declared before $TYPE because $TYPE reads them while it is
 * being built.
 */
public class RoomEntity extends AbstractRoomEntity implements Persistable {

    /**
     * The id property.
     */
    public static final QueryAttribute<RoomEntity, Long> ID = new AttributeBuilder<RoomEntity, Long>("id", Long.TYPE) // initialize with primitive type
        .setProperty(new LongProperty<RoomEntity>() {
            // get and set work on the boxed Long, while getLong and setLong below let the library
            // move the key without boxing; all four act on the same inherited id field.
            @Override
            public Long get(RoomEntity $entity) {
                return $entity.id;
            }

            @Override
            public void set(RoomEntity $entity, Long value) {
                $entity.id = value;
            }

            @Override
            public long getLong(RoomEntity $entity) {
                return $entity.id;
            }

            @Override
            public void setLong(RoomEntity $entity, long value) {
                $entity.id = value;
            }
        })
        .setPropertyName("id")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            // Stores the library's per-attribute state for id in $id_state; every attribute in
            // this class has an equivalent pair bound to its own $..._state field.
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$id_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                // The attribute is a generated, non-nullable key, so its value is expected to come
                // from the database on insert, which is why the class offers getId but no setId.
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
     * Column-level view of the same "floor" foreign key as FLOOR, with no property accessor. It is
     * registered through addExpression rather than addAttribute, so queries can compare the stored
     * floor id directly instead of going through a FloorEntity reference.
     */
    public static final QueryExpression<Long> FLOOR_ID = new AttributeBuilder<RoomEntity, Long>("floor", Long.TYPE) // initialize with primitive type
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .setForeignKey(true)
        .setReferencedClass(FloorEntity.class)
        .setReferencedAttribute(new Supplier<Attribute>() {
            // The referenced key is handed over through a Supplier, so FloorEntity.ID is read only
            // when get() runs, not while this class's static fields are being initialized.
            @Override
            public Attribute get() {
                return FloorEntity.ID;
            }
        })
        .setDeleteAction(ReferentialAction.CASCADE)
        .setUpdateAction(ReferentialAction.CASCADE)
        .setCascadeAction(CascadeAction.SAVE)
        .setMappedAttribute(new Supplier<Attribute>() {
            // Names FloorEntity.ROOMS as the other side of this link, also deferred through a
            // Supplier.
            @Override
            public Attribute get() {
                return FloorEntity.ROOMS;
            }
        })
        .build();

    /**
     * The floor property.
     */
    public static final QueryAttribute<RoomEntity, FloorEntity> FLOOR = new AttributeBuilder<RoomEntity, FloorEntity>("floor", FloorEntity.class)
        .setProperty(new Property<RoomEntity, FloorEntity>() {
            // Reads the FloorEntity object held in the inherited floor field; the attribute is
            // nullable, so a room with no floor yields null.
            @Override
            public FloorEntity get(RoomEntity $entity) {
                return $entity.floor;
            }

            @Override
            public void set(RoomEntity $entity, FloorEntity value) {
                $entity.floor = value;
            }
        })
        .setPropertyName("floor")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$floor_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$floor_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .setForeignKey(true)
        .setReferencedClass(FloorEntity.class)
        .setReferencedAttribute(new Supplier<Attribute>() {
            @Override
            public Attribute get() {
                return FloorEntity.ID;
            }
        })
        .setDeleteAction(ReferentialAction.CASCADE)
        .setUpdateAction(ReferentialAction.CASCADE)
        .setCascadeAction(CascadeAction.SAVE)
        .setCardinality(Cardinality.MANY_TO_ONE)
        .setMappedAttribute(new Supplier<Attribute>() {
            // With MANY_TO_ONE cardinality many rooms share one floor; the CASCADE delete and
            // update actions make removing or rekeying the floor row carry over to its rooms, and
            // CascadeAction.SAVE saves the referenced FloorEntity along with the room.
            @Override
            public Attribute get() {
                return FloorEntity.ROOMS;
            }
        })
        .build();

    /**
     * The roomId property.
     */
    public static final QueryAttribute<RoomEntity, String> ROOM_ID = new AttributeBuilder<RoomEntity, String>("roomId", String.class)
        .setProperty(new Property<RoomEntity, String>() {
            // roomId is a nullable string kept apart from the numeric generated id; nothing here
            // marks it unique, so two rooms may carry the same value.
            @Override
            public String get(RoomEntity $entity) {
                return $entity.roomId;
            }

            @Override
            public void set(RoomEntity $entity, String value) {
                $entity.roomId = value;
            }
        })
        .setPropertyName("roomId")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$roomId_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$roomId_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The version property.
     */
    public static final QueryAttribute<RoomEntity, String> VERSION = new AttributeBuilder<RoomEntity, String>("version", String.class)
        .setProperty(new Property<RoomEntity, String>() {
            // version is stored as a nullable String and has no key or uniqueness flags.
            @Override
            public String get(RoomEntity $entity) {
                return $entity.version;
            }

            @Override
            public void set(RoomEntity $entity, String value) {
                $entity.version = value;
            }
        })
        .setPropertyName("version")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$version_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$version_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The name property.
     */
    public static final QueryAttribute<RoomEntity, String> NAME = new AttributeBuilder<RoomEntity, String>("name", String.class)
        .setProperty(new Property<RoomEntity, String>() {
            @Override
            public String get(RoomEntity $entity) {
                return $entity.name;
            }

            @Override
            public void set(RoomEntity $entity, String value) {
                $entity.name = value;
            }
        })
        .setPropertyName("name")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$name_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$name_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The type property.
     */
    public static final QueryAttribute<RoomEntity, String> TYPE = new AttributeBuilder<RoomEntity, String>("type", String.class)
        .setProperty(new Property<RoomEntity, String>() {
            // type is free text; unlike accessibility, no dedicated type constrains its values
            // here.
            @Override
            public String get(RoomEntity $entity) {
                return $entity.type;
            }

            @Override
            public void set(RoomEntity $entity, String value) {
                $entity.type = value;
            }
        })
        .setPropertyName("type")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$type_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$type_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The size property.
     */
    public static final QueryAttribute<RoomEntity, Integer> SIZE = new AttributeBuilder<RoomEntity, Integer>("size", Integer.TYPE) // initialize with primitive type
        .setProperty(new IntProperty<RoomEntity>() {
            // size is a primitive int column marked non-nullable; IntProperty adds getInt and
            // setInt so the value can be read and written without boxing, while get() boxes the
            // stored int.
            @Override
            public Integer get(RoomEntity $entity) {
                return $entity.size;
            }

            @Override
            public void set(RoomEntity $entity, Integer value) {
                $entity.size = value;
            }

            @Override
            public int getInt(RoomEntity $entity) {
                return $entity.size;
            }

            @Override
            public void setInt(RoomEntity $entity, int value) {
                $entity.size = value;
            }
        })
        .setPropertyName("size")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$size_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$size_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(false)
        .setUnique(false)
        .build();
    

    /**
     * The bookable property.
     */
    public static final QueryAttribute<RoomEntity, Boolean> BOOKABLE = new AttributeBuilder<RoomEntity, Boolean>("bookable", Boolean.TYPE) // initialize with primitive type
        .setProperty(new BooleanProperty<RoomEntity>() {
            // bookable is likewise a non-nullable primitive, moved through getBoolean and
            // setBoolean without boxing.
            @Override
            public Boolean get(RoomEntity $entity) {
                return $entity.bookable;
            }

            @Override
            public void set(RoomEntity $entity, Boolean value) {
                $entity.bookable = value;
            }

            @Override
            public boolean getBoolean(RoomEntity $entity) {
                return $entity.bookable;
            }

            @Override
            public void setBoolean(RoomEntity $entity, boolean value) {
                $entity.bookable = value;
            }
        })
        .setPropertyName("bookable")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$bookable_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$bookable_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(false)
        .setUnique(false)
        .build();
    

    /**
     * The accessibility property.
     */
    public static final QueryAttribute<RoomEntity, Accessibility> ACCESSIBILITY = new AttributeBuilder<RoomEntity, Accessibility>("accessibility", Accessibility.class)
        .setProperty(new Property<RoomEntity, Accessibility>() {
            // accessibility holds an Accessibility object and, unlike size and bookable, may be
            // null.
            @Override
            public Accessibility get(RoomEntity $entity) {
                return $entity.accessibility;
            }

            @Override
            public void set(RoomEntity $entity, Accessibility value) {
                $entity.accessibility = value;
            }
        })
        .setPropertyName("accessibility")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$accessibility_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$accessibility_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();

    /**
     * The calendarName property.
     */
    public static final QueryAttribute<RoomEntity, String> CALENDAR_NAME = new AttributeBuilder<RoomEntity, String>("calendarName", String.class)
        .setProperty(new Property<RoomEntity, String>() {
            // calendarName is a nullable String with the same accessor pattern as name and type.
            @Override
            public String get(RoomEntity $entity) {
                return $entity.calendarName;
            }

            @Override
            public void set(RoomEntity $entity, String value) {
                $entity.calendarName = value;
            }
        })
        .setPropertyName("calendarName")
        .setPropertyState(new Property<RoomEntity, PropertyState>() {
            @Override
            public PropertyState get(RoomEntity $entity) {
                return $entity.$calendarName_state;
            }

            @Override
            public void set(RoomEntity $entity, PropertyState value) {
                $entity.$calendarName_state = value;
            }
        })
        .setGenerated(false)
        .setLazy(false)
        .setNullable(true)
        .setUnique(false)
        .build();
    

    /**
     * $TYPE must stay below every attribute: static fields initialize in textual order, so if it
     * were declared above them, each addAttribute call would receive null. FLOOR_ID goes in
     * through addExpression, so the type knows about it without it being one of the mapped
     * properties.
     */
    public static final Type<RoomEntity> $TYPE = new TypeBuilder<RoomEntity>(RoomEntity.class, "RoomEntity")
        .setBaseType(AbstractRoomEntity.class)
        .setCacheable(true)
        .setImmutable(false)
        .setReadOnly(false)
        .setStateless(false)
        .setFactory(new Supplier<RoomEntity>() {
            // Factory the library calls when it needs a fresh instance; it relies on the implicit
            // no-argument constructor.
            @Override
            public RoomEntity get() {
                return new RoomEntity();
            }
        })
        .setProxyProvider(new Function<RoomEntity, EntityProxy<RoomEntity>>() {
            // Lets the library reach each instance's own proxy, the same object the getters and
            // setters below use.
            @Override
            public EntityProxy<RoomEntity> apply(RoomEntity $entity) {
                return $entity.$proxy;
            }
        })
        .addAttribute(FLOOR)

        .addAttribute(ROOM_ID)
        .addAttribute(SIZE)
        .addAttribute(ACCESSIBILITY)
        .addAttribute(VERSION)
        .addAttribute(ID)
        .addAttribute(BOOKABLE)
        .addAttribute(TYPE)

        .addAttribute(CALENDAR_NAME)
        .addAttribute(NAME)

        .addExpression(FLOOR_ID)
        .build();
    
    
    /**
     * One proxy per instance, built with $TYPE, which is already complete because static
     * initialization finishes before any instance exists. transient keeps it out of Java
     * serialization, and final means it is never replaced.
     */
    private final transient EntityProxy<RoomEntity> $proxy = new EntityProxy<RoomEntity>(this, $TYPE);
    /**
     * Per-attribute state slots, each read and written only through the matching setPropertyState
     * accessor above; this class's own methods never touch them directly.
     */
    private PropertyState $id_state;
    private PropertyState $floor_state;
    private PropertyState $roomId_state;
    private PropertyState $version_state;
    private PropertyState $name_state;
    private PropertyState $type_state;
    private PropertyState $size_state;
    private PropertyState $bookable_state;
    private PropertyState $accessibility_state;
    private PropertyState $calendarName_state;
    
    /**
     * @return value of id for the entity.
     */
    public long getId() {
        // Unboxes the proxy's Long into the primitive key; there is no matching setter because the
        // key is generated.
        return $proxy.get(ID).longValue();
    }
    

    /**
     * Returns the value of floor for the entity.
     */
    public FloorEntity getFloor() {
        // Reads through the proxy so the library's handling of FLOOR and $floor_state applies;
        // returns null when no floor is set.
        return $proxy.get(FLOOR);
    }
    

    /**
     * Sets the value of floor for the entity.
     */
    public void setFloor(FloorEntity value) {
        // Writing through the proxy rather than the field lets it record the change in
        // $floor_state.
        $proxy.set(FLOOR, value);
    }
    

    /**
     * Returns the value of roomId for the entity.
     */
    public String getRoomId() {
        return $proxy.get(ROOM_ID);
    }
    

    /**
     * Sets the value of roomId for the entity.
     */
    public void setRoomId(String value) {
        // Like every setter here, stores through the proxy so the new value is tracked rather than
        // written straight into the field.
        $proxy.set(ROOM_ID, value);
    }
    

    /**
     * Returns the value of version for the entity.
     */
    public String getVersion() {
        return $proxy.get(VERSION);
    }
    

    /**
     * Sets the value of version for the entity.
     */
    public void setVersion(String value) {
        $proxy.set(VERSION, value);
    }
    

    /**
     * Returns the value of name for the entity.
     */
    public String getName() {
        return $proxy.get(NAME);
    }
    

    /**
     * Sets the value of name for the entity.
     */
    public void setName(String value) {
        $proxy.set(NAME, value);
    }
    

    /**
     * Returns the value of type for the entity.
     */
    public String getType() {
        return $proxy.get(TYPE);
    }
    

    /**
     * Sets the value of type for the entity.
     */
    public void setType(String value) {
        $proxy.set(TYPE, value);
    }
    

    /**
     * @return value of size for the entity.
     */
    public int getSize() {
        // SIZE is non-nullable, so the proxy's Integer is unboxed directly to int.
        return $proxy.get(SIZE).intValue();
    }
    

    /**
     * Sets the value of size for the entity.
     */
    public void setSize(int value) {
        // Boxes with Integer.valueOf because proxy.set takes the attribute's boxed type.
        $proxy.set(SIZE, Integer.valueOf(value));
    }
    

    /**
     * @return value of bookable for the entity.
     */
    public boolean isBookable() {
        // The proxy's Boolean is unboxed, matching the non-nullable BOOKABLE attribute.
        return $proxy.get(BOOKABLE).booleanValue();
    }
    

    /**
     * Sets the value of bookable for the entity.
     */
    public void setBookable(boolean value) {
        // Boxes with Boolean.valueOf to match the attribute's Boolean type.
        $proxy.set(BOOKABLE, Boolean.valueOf(value));
    }
    

    /**
     * @return value of accessibility for the entity.
     */
    public Accessibility getAccessibility() {
        // May return null, since ACCESSIBILITY is nullable.
        return $proxy.get(ACCESSIBILITY);
    }
    

    /**
     * Sets the value of accessibility for the entity.
     */
    public void setAccessibility(Accessibility value) {
        $proxy.set(ACCESSIBILITY, value);
    }
    

    /**
     * Returns the value of calendarName for the entity.
     */
    public String getCalendarName() {
        return $proxy.get(CALENDAR_NAME);
    }
    

    /**
     * Sets the value of calendarName for the entity.
     */
    public void setCalendarName(String value) {
        $proxy.set(CALENDAR_NAME, value);
    }
    

    @Override
    public boolean equals(Object obj) {
        // Two rooms are equal when their proxies are equal; null or an object of another class
        // fails the instanceof test and yields false.
        return obj instanceof RoomEntity && ((RoomEntity) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        // Hashes the proxy so the result agrees with equals.
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
       // The text form comes entirely from the proxy.
       return $proxy.toString();
    }
}
