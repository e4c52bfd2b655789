/*
 * Describes AuxItemEntity to requery in the same shape as AuxFloorEntity. A static block builds
 * one attribute per field, $TYPE collects them, and each instance routes every getter and setter
 * through its EntityProxy. An item carries an integer itemId, x and y floats, an AuxItemType and a
 * map of string tags, and it points to the AuxFloorEntity that owns it. The AUX_FLOOR reference is
 * the many side of AuxFloorEntity.ITEMS, so a floor's item list and each item's floor describe the
 * same foreign key column.
 */
package com.velnenor.sonymap.domain.entity;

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
import io.requery.proxy.EntityProxy;
import io.requery.proxy.FloatProperty;
import io.requery.proxy.IntProperty;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.Map;

/**
 * Fields such as id, tags and x are not declared here; the property accessors reach them on the
 * instance, from AbstractAuxItemEntity.
 */
public class AuxItemEntity extends AbstractAuxItemEntity implements Persistable {

    /**
     * Primary key marked as key and generated with no setter, so the store assigns it on insert.
     */
    public static final QueryAttribute<AuxItemEntity, Long> ID;

    /**
     * Stored through the TagConverter registered on its builder below, since a Map is not a plain
     * column value.
     */
    public static final QueryAttribute<AuxItemEntity, Map<String, String>> TAGS;

    /**
     * Raw "auxFloor" foreign key as a Long expression for queries that should not load the floor.
     * Having no accessors, it enters $TYPE via addExpression.
     */
    public static final QueryExpression<Long> AUX_FLOOR_ID;

    /**
     * Entity view of the same "auxFloor" column, readable and settable as an AuxFloorEntity.
     */
    public static final QueryAttribute<AuxItemEntity, AuxFloorEntity> AUX_FLOOR;

    public static final QueryAttribute<AuxItemEntity, AuxItemType> TYPE;

    public static final QueryAttribute<AuxItemEntity, Integer> ITEM_ID;

    public static final QueryAttribute<AuxItemEntity, Float> X;

    public static final QueryAttribute<AuxItemEntity, Float> Y;

    static {
        // LongProperty lets the proxy get and set the key as a primitive long, while get and set
        // cover the boxed Long path.
        ID = new AttributeBuilder<AuxItemEntity, Long>("id", long.class)
                .setProperty(new LongProperty<AuxItemEntity>() {
                    @Override
                    public Long get(AuxItemEntity instance) {
                        return instance.id;
                    }
                    @Override
                    public void set(AuxItemEntity instance, Long value) {
                        instance.id = value;
                    }
                    @Override
                    public long getLong(AuxItemEntity instance) {
                        return instance.id;
                    }
                    @Override
                    public void setLong(AuxItemEntity instance, long value) {
                        instance.id = value;
                    }
                }).setPropertyName("id")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$id_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$id_state = value;
                    }
                }).setKey(true)
                .setGenerated(true)
                .setLazy(false)
                .setNullable(false)
                .setUnique(false)
                .build();
        // The raw (Class) cast is needed because Map<String, String>.class cannot be written in
        // Java. The converter maps the map to and from its stored form. TAGS is nullable, so an
        // item may have no tags at all.
        TAGS = new AttributeBuilder<AuxItemEntity, Map<String, String>>("tags", (Class) Map.class)
                .setProperty(new Property<AuxItemEntity, Map<String, String>>() {
                    @Override
                    public Map<String, String> get(AuxItemEntity instance) {
                        return instance.tags;
                    }
                    @Override
                    public void set(AuxItemEntity instance, Map<String, String> value) {
                        instance.tags = value;
                    }
                }).setPropertyName("tags")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$tags_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$tags_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .setConverter(new TagConverter())
                .build();
        // Delete and update actions are CASCADE, so deleting or rekeying the referenced floor
        // carries through to its items. The mapped attribute names AuxFloorEntity.ITEMS as the
        // list this column feeds.
        AUX_FLOOR_ID = new AttributeBuilder<AuxItemEntity, Long>("auxFloor", long.class)
                .setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .setForeignKey(true)
                .setReferencedClass(AuxFloorEntity.class)
                .setReferencedAttribute(new Supplier<Attribute>() {
                    // These Suppliers defer reading AuxFloorEntity.ID and ITEMS until requery
                    // calls them. Each class refers to the other's static fields, so this avoids
                    // depending on which one finishes initialising first.
                    @Override
                    public Attribute get() {
                        return AuxFloorEntity.ID;
                    }
                }).setDeleteAction(ReferentialAction.CASCADE)
                .setUpdateAction(ReferentialAction.CASCADE)
                .setCascadeAction(CascadeAction.SAVE)
                .setMappedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxFloorEntity.ITEMS;
                    }
                }).build();
        // MANY_TO_ONE makes this the owning side of the floor's item list, since this row holds
        // the foreign key. CascadeAction.SAVE saves the referenced floor along with the item.
        AUX_FLOOR = new AttributeBuilder<AuxItemEntity, AuxFloorEntity>("auxFloor", AuxFloorEntity.class)
                .setProperty(new Property<AuxItemEntity, AuxFloorEntity>() {
                    @Override
                    public AuxFloorEntity get(AuxItemEntity instance) {
                        return instance.auxFloor;
                    }
                    @Override
                    public void set(AuxItemEntity instance, AuxFloorEntity value) {
                        instance.auxFloor = value;
                    }
                }).setPropertyName("auxFloor")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$auxFloor_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$auxFloor_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .setForeignKey(true)
                .setReferencedClass(AuxFloorEntity.class)
                .setReferencedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxFloorEntity.ID;
                    }
                }).setDeleteAction(ReferentialAction.CASCADE)
                .setUpdateAction(ReferentialAction.CASCADE)
                .setCascadeAction(CascadeAction.SAVE)
                .setCardinality(Cardinality.MANY_TO_ONE)
                .setMappedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxFloorEntity.ITEMS;
                    }
                }).build();
        // TYPE is nullable, so getType can return null when no AuxItemType was set or stored.
        TYPE = new AttributeBuilder<AuxItemEntity, AuxItemType>("type", AuxItemType.class)
                .setProperty(new Property<AuxItemEntity, AuxItemType>() {
                    @Override
                    public AuxItemType get(AuxItemEntity instance) {
                        return instance.type;
                    }
                    @Override
                    public void set(AuxItemEntity instance, AuxItemType value) {
                        instance.type = value;
                    }
                }).setPropertyName("type")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$type_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$type_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .build();
        // itemId, x and y are declared non-nullable, unlike TYPE and TAGS. IntProperty and
        // FloatProperty add primitive getInt or getFloat and setInt or setFloat paths, so the
        // proxy can skip boxing.
        ITEM_ID = new AttributeBuilder<AuxItemEntity, Integer>("itemId", int.class)
                .setProperty(new IntProperty<AuxItemEntity>() {
                    @Override
                    public Integer get(AuxItemEntity instance) {
                        return instance.itemId;
                    }
                    @Override
                    public void set(AuxItemEntity instance, Integer value) {
                        instance.itemId = value;
                    }
                    @Override
                    public int getInt(AuxItemEntity instance) {
                        return instance.itemId;
                    }
                    @Override
                    public void setInt(AuxItemEntity instance, int value) {
                        instance.itemId = value;
                    }
                }).setPropertyName("itemId")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$itemId_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$itemId_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(false)
                .setUnique(false)
                .build();
        // x and y carry no range, key or uniqueness settings; any float is accepted.
        X = new AttributeBuilder<AuxItemEntity, Float>("x", float.class)
                .setProperty(new FloatProperty<AuxItemEntity>() {
                    @Override
                    public Float get(AuxItemEntity instance) {
                        return instance.x;
                    }
                    @Override
                    public void set(AuxItemEntity instance, Float value) {
                        instance.x = value;
                    }
                    @Override
                    public float getFloat(AuxItemEntity instance) {
                        return instance.x;
                    }
                    @Override
                    public void setFloat(AuxItemEntity instance, float value) {
                        instance.x = value;
                    }
                }).setPropertyName("x")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$x_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$x_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(false)
                .setUnique(false)
                .build();
        Y = new AttributeBuilder<AuxItemEntity, Float>("y", float.class)
                .setProperty(new FloatProperty<AuxItemEntity>() {
                    @Override
                    public Float get(AuxItemEntity instance) {
                        return instance.y;
                    }
                    @Override
                    public void set(AuxItemEntity instance, Float value) {
                        instance.y = value;
                    }
                    @Override
                    public float getFloat(AuxItemEntity instance) {
                        return instance.y;
                    }
                    @Override
                    public void setFloat(AuxItemEntity instance, float value) {
                        instance.y = value;
                    }
                }).setPropertyName("y")
                .setPropertyState(new Property<AuxItemEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxItemEntity instance) {
                        return instance.$y_state;
                    }
                    @Override
                    public void set(AuxItemEntity instance, PropertyState value) {
                        instance.$y_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(false)
                .setUnique(false)
                .build();
    }

    /**
     * Declared after the static block because static initialisers run in source order, so every
     * attribute added here is already built; above the block, addAttribute would receive null. The
     * factory supplies new empty instances, and the proxy provider exposes each instance's $proxy
     * to the library.
     */
    public static final Type<AuxItemEntity> $TYPE = new TypeBuilder<AuxItemEntity>(AuxItemEntity.class, "AuxItemEntity")
            .setBaseType(AbstractAuxItemEntity.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<AuxItemEntity>() {
                @Override
                public AuxItemEntity get() {
                    return new AuxItemEntity();
                }
            }).setProxyProvider(new Function<AuxItemEntity, EntityProxy<AuxItemEntity>>() {
                @Override
                public EntityProxy<AuxItemEntity> apply(AuxItemEntity auxItem) {
                    return auxItem.$proxy;
                }
            }).addAttribute(AUX_FLOOR)
            .addAttribute(X)
            .addAttribute(ITEM_ID)
            .addAttribute(Y)
            .addAttribute(ID)
            .addAttribute(TYPE)
            .addAttribute(TAGS)
            .addExpression(AUX_FLOOR_ID)
            .build();

    /**
     * One PropertyState slot per attribute, reachable only through the setPropertyState accessors.
     * The proxy uses them to track whether each value is still to be fetched, loaded or modified.
     */
    private PropertyState $id_state;

    private PropertyState $tags_state;

    private PropertyState $auxFloor_state;

    private PropertyState $type_state;

    private PropertyState $itemId_state;

    private PropertyState $x_state;

    private PropertyState $y_state;

    /**
     * Built per instance from the already initialised $TYPE; transient excludes it from Java
     * serialization.
     */
    private final transient EntityProxy<AuxItemEntity> $proxy = new EntityProxy<AuxItemEntity>(this, $TYPE);

    /**
     * Unboxes the Long the proxy returns.
     */
    public long getId() {
        return $proxy.get(ID).longValue();
    }

    public Map<String, String> getTags() {
        return $proxy.get(TAGS);
    }

    /**
     * Going through the proxy rather than the field records the change in $tags_state.
     */
    public void setTags(Map<String, String> tags) {
        $proxy.set(TAGS, tags);
    }

    public AuxFloorEntity getAuxFloor() {
        return $proxy.get(AUX_FLOOR);
    }

    public void setAuxFloor(AuxFloorEntity auxFloor) {
        $proxy.set(AUX_FLOOR, auxFloor);
    }

    public AuxItemType getType() {
        return $proxy.get(TYPE);
    }

    public void setType(AuxItemType type) {
        $proxy.set(TYPE, type);
    }

    /**
     * getItemId, getX and getY unbox the proxy's boxed value to their primitive return types.
     */
    public int getItemId() {
        return $proxy.get(ITEM_ID).intValue();
    }

    /**
     * The int is boxed for the proxy, which records the change in $itemId_state.
     */
    public void setItemId(int itemId) {
        $proxy.set(ITEM_ID, itemId);
    }

    public float getX() {
        return $proxy.get(X).floatValue();
    }

    /**
     * setX and setY likewise mark their attribute as modified through the proxy.
     */
    public void setX(float x) {
        $proxy.set(X, x);
    }

    public float getY() {
        return $proxy.get(Y).floatValue();
    }

    public void setY(float y) {
        $proxy.set(Y, y);
    }

    /**
     * Delegates to $proxy, so two items are equal exactly when their proxies are.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AuxItemEntity && ((AuxItemEntity)obj).$proxy.equals($proxy);
    }

    /**
     * Uses the same proxy as equals, so items that compare equal hash alike.
     */
    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    /**
     * Delegates to the proxy as well.
     */
    @Override
    public String toString() {
        return $proxy.toString();
    }

}
