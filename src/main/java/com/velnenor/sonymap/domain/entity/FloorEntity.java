/*
 * Describes how a floor row maps to the database through the requery library. Each static
 * attribute pairs a column or relation with an accessor object that reads and writes a field
 * inherited from AbstractFloorEntity, plus a second accessor for that field's private
 * PropertyState. $TYPE gathers these attributes with a factory and a proxy provider. Every
 * instance builds an EntityProxy from $TYPE, and all public getters, setters, equals, hashCode and
 * toString go through that proxy. Floors link many-to-one to BuildingEntity through the "building"
 * column, and one-to-many to RoomEntity through RoomEntity.FLOOR.
 */
package com.velnenor.sonymap.domain.entity;

import io.requery.CascadeAction;
import io.requery.Persistable;
import io.requery.ReferentialAction;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.Cardinality;
import io.requery.meta.ListAttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.IntProperty;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.List;

/**
 * The persisted values live in fields of AbstractFloorEntity, such as id, rooms, building and
 * level, which the accessor objects below read and write directly. Persistable lets requery treat
 * instances as entities.
 */
public class FloorEntity extends AbstractFloorEntity implements Persistable {
    /**
     * The table primary key reference field id.
     */
    public static final QueryAttribute<FloorEntity, Long> ID =
            new AttributeBuilder<FloorEntity, Long>("id", long.class)
                    .setProperty(new LongProperty<FloorEntity>() {
                        // get and set box and unbox the id as a Long for generic callers, while
                        // getLong and setLong below give the proxy a path that uses the primitive
                        // long.
                        @Override
                        public Long get(final FloorEntity entity) {
                            return entity.id;
                        }
                        @Override
                        public void set(final FloorEntity entity, final Long value) {
                            entity.id = value;
                        }
                        // The key is marked as generated and there is no public setId, so the id
                        // is expected to come from the store on insert, through these accessors,
                        // rather than from callers.
                        @Override
                        public long getLong(final FloorEntity entity) {
                            return entity.id;
                        }
                        @Override
                        public void setLong(final FloorEntity entity, final long value) {
                            entity.id = value;
                        }
                    })
                    .setPropertyName("id")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            // The PropertyState accessors let the proxy record and read the load
                            // or modification state of each property; as inner classes they can
                            // reach the private $..._state fields declared further down.
                            return entity.$id_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$id_state = value;
                        }
                    })
                    .setKey(true)
                    .setGenerated(true)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * A reference to a list of {@link RoomEntity}.
     */
    public static final Attribute<FloorEntity, List<RoomEntity>> ROOMS =
            new ListAttributeBuilder<FloorEntity, List<RoomEntity>, RoomEntity>("rooms", List.class, RoomEntity.class)
                    .setProperty(new Property<FloorEntity, List<RoomEntity>>() {
                        // The raw rooms field is returned without tracking; application code reads
                        // the list through getRooms, which goes via the proxy instead.
                        @Override
                        public List<RoomEntity> get(final FloorEntity entity) {
                            return entity.rooms;
                        }
                        @Override
                        public void set(final FloorEntity entity,
                                        final List<RoomEntity> value) {
                            // With no public setRooms, this setter is the only way the list
                            // reference is replaced, for example when the proxy fills in loaded
                            // rooms.
                            entity.rooms = value;
                        }
                    })
                    .setPropertyName("rooms")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            // The state of the rooms list is kept apart from the list itself, so
                            // the proxy can tell whether the relation has been fetched yet.
                            return entity.$rooms_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$rooms_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .setCascadeAction(CascadeAction.SAVE)

                    .setCardinality(Cardinality.ONE_TO_MANY)
                    .setMappedAttribute(new Supplier<Attribute>() {
                        // The Supplier reads RoomEntity.FLOOR only when get() is called, so
                        // building this static attribute does not need RoomEntity's static fields
                        // to already be set up.
                        @Override
                        public Attribute get() {
                            // Mapping to RoomEntity.FLOOR makes rooms the inverse side, so the
                            // foreign key is stored on room rows; with CascadeAction.SAVE, saving
                            // a floor also saves the rooms in this list.
                            return RoomEntity.FLOOR;
                        }
                    })
                    .build();

    /**
     * The internal expression is used by the relationship between {@link BuildingEntity} and
     * {@link FloorEntity}.
     */
    public static final QueryExpression<Long> BUILDING_ID =
            new AttributeBuilder<>("building", long.class)
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .setForeignKey(true)
                    .setReferencedClass(BuildingEntity.class)
                    .setReferencedAttribute(new Supplier<Attribute>() {
                        // BUILDING_ID has no field accessor: it describes the same "building"
                        // column as BUILDING, but typed as a long, so that queries can use the raw
                        // foreign key value.
                        @Override
                        public Attribute get() {
                            // The key references BuildingEntity.ID; with CASCADE on delete and
                            // update, removing a building removes its floor rows, and a changed
                            // building id is carried into them.
                            return BuildingEntity.ID;
                        }
                    })
                    .setDeleteAction(ReferentialAction.CASCADE)
                    .setUpdateAction(ReferentialAction.CASCADE)

                    .setCascadeAction(CascadeAction.SAVE)
                    .setMappedAttribute(new Supplier<Attribute>() {
                        @Override
                        public Attribute get() {
                            // The inverse side is BuildingEntity.FLOORS, the same mapping that
                            // BUILDING declares below.
                            return BuildingEntity.FLOORS;
                        }
                    })
                    .build();

    /**
     * The relationship map is used by the relationship between {@link BuildingEntity}.
     */
    public static final QueryAttribute<FloorEntity, BuildingEntity> BUILDING =
            new AttributeBuilder<FloorEntity, BuildingEntity>("building", BuildingEntity.class)
                    .setProperty(new Property<FloorEntity, BuildingEntity>() {
                        @Override
                        public BuildingEntity get(final FloorEntity entity) {
                            // Reads the building field directly; getBuilding goes through the
                            // proxy so that state tracking applies.
                            return entity.building;
                        }
                        @Override
                        public void set(final FloorEntity entity,
                                        final BuildingEntity value) {
                            // Direct assignment with no state change; setBuilding is the tracked
                            // path.
                            entity.building = value;
                        }
                    })
                    .setPropertyName("building")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$building_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$building_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)

                    .setForeignKey(true)
                    .setReferencedClass(BuildingEntity.class)
                    .setReferencedAttribute(new Supplier<Attribute>() {
                        // These foreign key settings repeat those of BUILDING_ID, since both
                        // describe the "building" column, so a change to one should be made in the
                        // other too.
                        @Override
                        public Attribute get() {
                            return BuildingEntity.ID;
                        }
                    })
                    .setDeleteAction(ReferentialAction.CASCADE)
                    .setUpdateAction(ReferentialAction.CASCADE)
                    .setCascadeAction(CascadeAction.SAVE)

                    .setCardinality(Cardinality.MANY_TO_ONE)
                    .setMappedAttribute(new Supplier<Attribute>() {
                        @Override
                        public Attribute get() {
                            // MANY_TO_ONE together with BuildingEntity.FLOORS means that many
                            // floors can point at one building, and the building sees them as its
                            // floors list.
                            return BuildingEntity.FLOORS;
                        }
                    })
                    .build();

    /**
     * floorId is a nullable string column separate from the numeric generated key id; nothing here
     * marks it unique, so duplicates are not rejected by this mapping.
     */
    public static final QueryAttribute<FloorEntity, String> FLOOR_ID =
            new AttributeBuilder<FloorEntity, String>("floorId", String.class)
                    .setProperty(new Property<FloorEntity, String>() {
                        @Override
                        public String get(final FloorEntity entity) {
                            return entity.floorId;
                        }
                        @Override
                        public void set(final FloorEntity entity, final String value) {
                            entity.floorId = value;
                        }
                    })
                    .setPropertyName("floorId")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$floorId_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$floorId_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * version is an ordinary nullable string column; nothing in its builder marks it for row
     * versioning.
     */
    public static final QueryAttribute<FloorEntity, String> VERSION =
            new AttributeBuilder<FloorEntity, String>("version", String.class)
                    .setProperty(new Property<FloorEntity, String>() {
                        @Override
                        public String get(final FloorEntity entity) {
                            return entity.version;
                        }
                        @Override
                        public void set(final FloorEntity entity, final String value) {
                            entity.version = value;
                        }
                    })
                    .setPropertyName("version")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$version_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$version_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * name is a nullable, non-unique string column, read and written through getName and setName.
     */
    public static final QueryAttribute<FloorEntity, String> NAME =
            new AttributeBuilder<FloorEntity, String>("name", String.class)
                    .setProperty(new Property<FloorEntity, String>() {
                        @Override
                        public String get(final FloorEntity entity) {
                            return entity.name;
                        }
                        @Override
                        public void set(final FloorEntity entity, final String value) {
                            entity.name = value;
                        }
                    })
                    .setPropertyName("name")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$name_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$name_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * shortName is a nullable string column handled the same way as name.
     */
    public static final QueryAttribute<FloorEntity, String> SHORT_NAME =
            new AttributeBuilder<FloorEntity, String>("shortName", String.class)
                    .setProperty(new Property<FloorEntity, String>() {
                        @Override
                        public String get(final FloorEntity entity) {
                            return entity.shortName;
                        }
                        @Override
                        public void set(final FloorEntity entity, final String value) {
                            entity.shortName = value;
                        }
                    })
                    .setPropertyName("shortName")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$shortName_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$shortName_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * level is declared with int.class and is not nullable, so it always has a numeric value.
     * IntProperty gives boxed get and set as well as primitive getInt and setInt.
     */
    public static final QueryAttribute<FloorEntity, Integer> LEVEL =
            new AttributeBuilder<FloorEntity, Integer>("level", int.class)
                    .setProperty(new IntProperty<FloorEntity>() {
                        @Override
                        public Integer get(final FloorEntity entity) {
                            return entity.level;
                        }
                        @Override
                        public void set(final FloorEntity entity, final Integer value) {
                            entity.level = value;
                        }
                        @Override
                        public int getInt(final FloorEntity entity) {
                            // The primitive accessors let the proxy move level values without
                            // creating Integer objects.
                            return entity.level;
                        }
                        @Override
                        public void setInt(final FloorEntity entity, final int value) {
                            entity.level = value;
                        }
                    })
                    .setPropertyName("level")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$level_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$level_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(false)
                    .setUnique(false)
                    .build();

    /**
     * floorplanUrl is stored as a plain nullable string; the mapping does not check its format.
     */
    public static final QueryAttribute<FloorEntity, String> FLOORPLAN_URL =
            new AttributeBuilder<FloorEntity, String>("floorplanUrl", String.class)
                    .setProperty(new Property<FloorEntity, String>() {
                        @Override
                        public String get(final FloorEntity entity) {
                            return entity.floorplanUrl;
                        }
                        @Override
                        public void set(final FloorEntity entity, final String value) {
                            entity.floorplanUrl = value;
                        }
                    })
                    .setPropertyName("floorplanUrl")
                    .setPropertyState(new Property<FloorEntity, PropertyState>() {
                        @Override
                        public PropertyState get(final FloorEntity entity) {
                            return entity.$floorplanUrl_state;
                        }
                        @Override
                        public void set(final FloorEntity entity, final PropertyState value) {
                            entity.$floorplanUrl_state = value;
                        }
                    })
                    .setGenerated(false)
                    .setLazy(false)
                    .setNullable(true)
                    .setUnique(false)
                    .build();

    /**
     * $TYPE is the metadata that the proxy and the model use. Cacheable lets the entity cache
     * reuse instances by key, and since it is neither immutable nor read-only, the setters below
     * may change values. BUILDING_ID is added as an expression rather than an attribute because it
     * has no field.
     */
    public static final Type<FloorEntity> $TYPE =
            new TypeBuilder<>(FloorEntity.class, "FloorEntity")
                    .setBaseType(AbstractFloorEntity.class)
                    .setCacheable(true)
                    .setImmutable(false)
                    .setReadOnly(false)
                    .setStateless(false)
                    .setFactory(new Supplier<FloorEntity>() {
                        @Override
                        public FloorEntity get() {
                            // The factory supplies empty instances for the library to fill, for
                            // example from query rows; each new instance builds its own proxy as
                            // its fields are set up.
                            return new FloorEntity();
                        }
                    })
                    .setProxyProvider(new Function<FloorEntity, EntityProxy<FloorEntity>>() {
                        @Override
                        public EntityProxy<FloorEntity> apply(final FloorEntity entity) {
                            // Returns the proxy that belongs to the given instance, so the library
                            // works with the same state object that the accessors use.
                            return entity.$proxy;
                        }
                    })
                    .addAttribute(ROOMS)
                    .addAttribute(BUILDING)
                    .addAttribute(FLOOR_ID)
                    .addAttribute(FLOORPLAN_URL)
                    .addAttribute(VERSION)
                    .addAttribute(ID)
                    .addAttribute(LEVEL)
                    .addAttribute(SHORT_NAME)
                    .addAttribute(NAME)
                    .addExpression(BUILDING_ID)
                    .build();

    /**
     * One PropertyState per mapped property; each starts as null by Java default until the proxy
     * sets it through the accessors in the attributes above.
     */
    private PropertyState $id_state;
    private PropertyState $rooms_state;
    private PropertyState $building_state;
    private PropertyState $floorId_state;
    private PropertyState $version_state;
    private PropertyState $name_state;
    private PropertyState $shortName_state;
    private PropertyState $level_state;
    private PropertyState $floorplanUrl_state;

    /**
     * @return the value of {@link #id}.
     * @see #id
     */
    public long getId() {
        // The proxy returns a Long, which is unboxed here; if it held no value, the unboxing would
        // throw a NullPointerException.
        return $proxy.get(ID);
    }

    /**
     * @return the value of {@link #rooms}.
     * @see #rooms
     */
    public List<RoomEntity> getRooms() {
        // Returns the list through the proxy; ROOMS is nullable, so callers may receive null.
        return $proxy.get(ROOMS);
    }

    /**
     * @return the value of {@link #building}.
     * @see #building
     */
    public BuildingEntity getBuilding() {
        // BUILDING is nullable, so a floor with no building yields null.
        return $proxy.get(BUILDING);
    }

    /**
     * Sets the value for {@link #building}.
     *
     * @param building
     *      the desired value.
     * @see #building
     */
    public void setBuilding(final BuildingEntity building) {
        // Setting through the proxy, rather than assigning the field, updates $building_state so
        // the change can be seen when the entity is saved.
        $proxy.set(BUILDING, building);
    }

    /**
     * @return the value of {@link #floorId}.
     * @see #floorId
     */
    public String getFloorId() {
        // floorId is read through the proxy so that its state is tracked.
        return $proxy.get(FLOOR_ID);
    }

    /**
     * Sets the value for {@link #floorId}.
     *
     * @param floorId
     *      the desired value.
     * @see #floorId
     */
    public void setFloorId(final String floorId) {
        // floorId is stored as given, including null, since the column is nullable.
        $proxy.set(FLOOR_ID, floorId);
    }

    /**
     * @return the value of {@link #version}.
     * @see #version
     */
    public String getVersion() {
        // version is read through the proxy.
        return $proxy.get(VERSION);
    }

    /**
     * Sets the value for {@link #version}.
     *
     * @param version
     *      the desired value.
     * @see #version
     */
    public void setVersion(final String version) {
        // version is written through the proxy so the change is tracked.
        $proxy.set(VERSION, version);
    }

    /**
     * @return the value of {@link #name}.
     * @see #name
     */
    public String getName() {
        // name is read through the proxy.
        return $proxy.get(NAME);
    }

    /**
     * Sets the value for {@link #name}.
     *
     * @param name
     *      the desired value.
     * @see #name
     */
    public void setName(final String name) {
        // name is written through the proxy so the change is tracked.
        $proxy.set(NAME, name);
    }

    /**
     * @return the value of {@link #shortName}.
     * @see #shortName
     */
    public String getShortName() {
        // shortName is read through the proxy.
        return $proxy.get(SHORT_NAME);
    }

    /**
     * Sets the value for {@link #shortName}.
     *
     * @param shortName
     *      the desired value.
     * @see #shortName
     */
    public void setShortName(final String shortName) {
        // shortName is written through the proxy so the change is tracked.
        $proxy.set(SHORT_NAME, shortName);
    }

    /**
     * @return the value of {@link #level}.
     * @see #level
     */
    public int getLevel() {
        // The proxy's Integer is unboxed to int; LEVEL is non-nullable, so a value is expected.
        return $proxy.get(LEVEL);
    }

    /**
     * Sets the value for {@link #level}.
     *
     * @param level
     *      the desired value.
     * @see #level
     */
    public void setLevel(final int level) {
        // The int is boxed to Integer when passed to the proxy.
        $proxy.set(LEVEL, level);
    }

    /**
     * @return the value of {@link #floorplanUrl}.
     * @see #floorplanUrl
     */
    public String getFloorplanUrl() {
        // floorplanUrl is read through the proxy and may be null.
        return $proxy.get(FLOORPLAN_URL);
    }

    /**
     * Sets the value for {@link #floorplanUrl}.
     *
     * @param floorplanUrl
     *      the desired value.
     * @see #floorplanUrl
     */
    public void setFloorplanUrl(final String floorplanUrl) {
        // floorplanUrl is written through the proxy so the change is tracked.
        $proxy.set(FLOORPLAN_URL, floorplanUrl);
    }

    /**
     * Each instance gets its own proxy, built from the static $TYPE that is already set up by the
     * time any instance exists. transient keeps it out of Java serialization, and every accessor
     * above depends on it.
     */
    private final transient EntityProxy<FloorEntity> $proxy = new EntityProxy<>(this, $TYPE);
    @Override
    public boolean equals(final Object obj) {
        // Equality is decided by the two proxies; instanceof is false for null and for other
        // classes, so those are never equal.
        return obj instanceof FloorEntity &&
                ((FloorEntity) obj).$proxy.equals($proxy);
    }
    @Override
    public int hashCode() {
        // hashCode also comes from the proxy, which keeps it consistent with equals.
        return $proxy.hashCode();
    }
    @Override
    public String toString() {
        // The text form comes from the proxy rather than from the fields.
        return $proxy.toString();
    }
}
