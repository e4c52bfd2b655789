/*
 * Describes AuxFloorEntity to requery. A static block builds one attribute per persisted field,
 * and each attribute pairs accessors for that field with accessors for a PropertyState slot. $TYPE
 * then gathers the attributes into the entity type. Every instance owns an EntityProxy bound to
 * $TYPE, and all public getters and setters go through that proxy instead of the fields, so the
 * library can track which values were loaded or changed. A floor belongs to one AuxDomainEntity
 * through a foreign key and owns a list of AuxItemEntity rows that point back to it through
 * AuxItemEntity.AUX_FLOOR.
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
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.proxy.PropertyState;
import io.requery.util.function.Function;
import io.requery.util.function.Supplier;

import java.util.List;

/**
 * The data fields are not declared here; the accessors below reach them on the instance as id,
 * items, auxDomain and so on, from AbstractAuxFloorEntity.
 */
public class AuxFloorEntity extends AbstractAuxFloorEntity implements Persistable {

    /**
     * Primary key marked as key and generated, so the store assigns it on insert; the class offers
     * no setter for it.
     */
    public static final QueryAttribute<AuxFloorEntity, Long> ID;

    /**
     * The class has no setter for this list; callers reach it only through getItems.
     */
    public static final Attribute<AuxFloorEntity, List<AuxItemEntity>> ITEMS;

    /**
     * Raw "auxDomain" foreign key column as a Long expression, usable in queries without loading
     * the AuxDomainEntity. It has no property accessors, which is why $TYPE registers it with
     * addExpression rather than addAttribute.
     */
    public static final QueryExpression<Long> AUX_DOMAIN_ID;

    /**
     * Entity view of the same "auxDomain" column as AUX_DOMAIN_ID, with accessors so the related
     * domain can be read and set as an object.
     */
    public static final QueryAttribute<AuxFloorEntity, AuxDomainEntity> AUX_DOMAIN;

    public static final QueryAttribute<AuxFloorEntity, String> FLOOR_ID;

    public static final QueryAttribute<AuxFloorEntity, String> ERROR_EMAIL;

    static {
        // LongProperty adds getLong and setLong so the proxy can move the key as a primitive long
        // without boxing; the plain get and set pair serves the boxed Long path.
        ID = new AttributeBuilder<AuxFloorEntity, Long>("id", long.class)
                .setProperty(new LongProperty<AuxFloorEntity>() {
                    @Override
                    public Long get(AuxFloorEntity instance) {
                        return instance.id;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, Long value) {
                        instance.id = value;
                    }
                    @Override
                    public long getLong(AuxFloorEntity instance) {
                        return instance.id;
                    }
                    @Override
                    public void setLong(AuxFloorEntity instance, long value) {
                        instance.id = value;
                    }
                }).setPropertyName("id")
                .setPropertyState(new Property<AuxFloorEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxFloorEntity instance) {
                        return instance.$id_state;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, PropertyState value) {
                        instance.$id_state = value;
                    }
                }).setKey(true)
                .setGenerated(true)
                .setLazy(false)
                .setNullable(false)
                .setUnique(false)
                .build();
        // ListAttributeBuilder takes both the collection class and the element class because
        // List.class alone carries no element type. CascadeAction.SAVE means saving a floor also
        // saves the items in this list.
        ITEMS = new ListAttributeBuilder<AuxFloorEntity, List<AuxItemEntity>, AuxItemEntity>("items", List.class, AuxItemEntity.class)
                .setProperty(new Property<AuxFloorEntity, List<AuxItemEntity>>() {
                    @Override
                    public List<AuxItemEntity> get(AuxFloorEntity instance) {
                        return instance.items;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, List<AuxItemEntity> value) {
                        instance.items = value;
                    }
                }).setPropertyName("items")
                .setPropertyState(new Property<AuxFloorEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxFloorEntity instance) {
                        return instance.$items_state;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, PropertyState value) {
                        instance.$items_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .setCascadeAction(CascadeAction.SAVE)
                .setCardinality(Cardinality.ONE_TO_MANY)
                .setMappedAttribute(new Supplier<Attribute>() {
                    // The mapped attribute is handed over through a Supplier, so
                    // AuxItemEntity.AUX_FLOOR is read only when requery asks for it and not while
                    // this class is still initialising. The two classes refer to each other's
                    // static fields.
                    @Override
                    public Attribute get() {
                        return AuxItemEntity.AUX_FLOOR;
                    }
                }).build();
        // Delete and update actions are CASCADE, so deleting or rekeying the referenced
        // AuxDomainEntity carries through to its floors.
        AUX_DOMAIN_ID = new AttributeBuilder<AuxFloorEntity, Long>("auxDomain", long.class)
                .setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .setForeignKey(true)
                .setReferencedClass(AuxDomainEntity.class)
                .setReferencedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxDomainEntity.ID;
                    }
                }).setDeleteAction(ReferentialAction.CASCADE)
                .setUpdateAction(ReferentialAction.CASCADE)
                .setCascadeAction(CascadeAction.SAVE)
                .setMappedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxDomainEntity.AUX_FLOORS;
                    }
                }).build();
        // Uses the same foreign key settings as AUX_DOMAIN_ID, plus MANY_TO_ONE cardinality and
        // the mapping to AuxDomainEntity.AUX_FLOORS, which make it the inverse side of the
        // domain's floor list. CascadeAction.SAVE saves the referenced domain together with the
        // floor.
        AUX_DOMAIN = new AttributeBuilder<AuxFloorEntity, AuxDomainEntity>("auxDomain", AuxDomainEntity.class)
                .setProperty(new Property<AuxFloorEntity, AuxDomainEntity>() {
                    @Override
                    public AuxDomainEntity get(AuxFloorEntity instance) {
                        return instance.auxDomain;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, AuxDomainEntity value) {
                        instance.auxDomain = value;
                    }
                }).setPropertyName("auxDomain")
                .setPropertyState(new Property<AuxFloorEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxFloorEntity instance) {
                        return instance.$auxDomain_state;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, PropertyState value) {
                        instance.$auxDomain_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .setForeignKey(true)
                .setReferencedClass(AuxDomainEntity.class)
                .setReferencedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxDomainEntity.ID;
                    }
                }).setDeleteAction(ReferentialAction.CASCADE)
                .setUpdateAction(ReferentialAction.CASCADE)
                .setCascadeAction(CascadeAction.SAVE)
                .setCardinality(Cardinality.MANY_TO_ONE)
                .setMappedAttribute(new Supplier<Attribute>() {
                    @Override
                    public Attribute get() {
                        return AuxDomainEntity.AUX_FLOORS;
                    }
                }).build();
        // floorId and errorEmail are plain nullable strings with no key, uniqueness or relation
        // settings.
        FLOOR_ID = new AttributeBuilder<AuxFloorEntity, String>("floorId", String.class)
                .setProperty(new Property<AuxFloorEntity, String>() {
                    @Override
                    public String get(AuxFloorEntity instance) {
                        return instance.floorId;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, String value) {
                        instance.floorId = value;
                    }
                }).setPropertyName("floorId")
                .setPropertyState(new Property<AuxFloorEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxFloorEntity instance) {
                        return instance.$floorId_state;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, PropertyState value) {
                        instance.$floorId_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .build();
        ERROR_EMAIL = new AttributeBuilder<AuxFloorEntity, String>("errorEmail", String.class)
                .setProperty(new Property<AuxFloorEntity, String>() {
                    @Override
                    public String get(AuxFloorEntity instance) {
                        return instance.errorEmail;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, String value) {
                        instance.errorEmail = value;
                    }
                }).setPropertyName("errorEmail")
                .setPropertyState(new Property<AuxFloorEntity, PropertyState>() {
                    @Override
                    public PropertyState get(AuxFloorEntity instance) {
                        return instance.$errorEmail_state;
                    }
                    @Override
                    public void set(AuxFloorEntity instance, PropertyState value) {
                        instance.$errorEmail_state = value;
                    }
                }).setGenerated(false)
                .setLazy(false)
                .setNullable(true)
                .setUnique(false)
                .build();
    }

    /**
     * The order matters here. Static initialisers run in source order, so ID, ITEMS and the rest
     * are already built when addAttribute reads them; placed above the static block, this would
     * register nulls. The factory lets the library create empty instances, and the proxy provider
     * lets it reach any instance's $proxy.
     */
    public static final Type<AuxFloorEntity> $TYPE = new TypeBuilder<AuxFloorEntity>(AuxFloorEntity.class, "AuxFloorEntity")
            .setBaseType(AbstractAuxFloorEntity.class)
            .setCacheable(true)
            .setImmutable(false)
            .setReadOnly(false)
            .setStateless(false)
            .setFactory(new Supplier<AuxFloorEntity>() {
                @Override
                public AuxFloorEntity get() {
                    return new AuxFloorEntity();
                }
            }).setProxyProvider(new Function<AuxFloorEntity, EntityProxy<AuxFloorEntity>>() {
                @Override
                public EntityProxy<AuxFloorEntity> apply(AuxFloorEntity auxFloor) {
                    return auxFloor.$proxy;
                }
            }).addAttribute(AUX_DOMAIN)
            .addAttribute(FLOOR_ID)
            .addAttribute(ID)
            .addAttribute(ITEMS)
            .addAttribute(ERROR_EMAIL)
            .addExpression(AUX_DOMAIN_ID)
            .build();

    /**
     * One PropertyState slot per attribute, read and written only through the setPropertyState
     * accessors above. The proxy uses them to tell whether each value is still to be fetched,
     * loaded or modified.
     */
    private PropertyState $id_state;

    private PropertyState $items_state;

    private PropertyState $auxDomain_state;

    private PropertyState $floorId_state;

    private PropertyState $errorEmail_state;

    /**
     * Built per instance from $TYPE, which class initialisation has already completed; transient
     * keeps it out of Java serialization.
     */
    private final transient EntityProxy<AuxFloorEntity> $proxy = new EntityProxy<AuxFloorEntity>(this, $TYPE);

    /**
     * The proxy returns a Long; longValue unboxes it to the primitive this method returns.
     */
    public long getId() {
        return $proxy.get(ID).longValue();
    }

    public List<AuxItemEntity> getItems() {
        return $proxy.get(ITEMS);
    }

    public AuxDomainEntity getAuxDomain() {
        return $proxy.get(AUX_DOMAIN);
    }

    /**
     * Setting through the proxy rather than the field records the change in $auxDomain_state,
     * which marks the attribute as modified.
     */
    public void setAuxDomain(AuxDomainEntity auxDomain) {
        $proxy.set(AUX_DOMAIN, auxDomain);
    }

    public String getFloorId() {
        return $proxy.get(FLOOR_ID);
    }

    public void setFloorId(String floorId) {
        $proxy.set(FLOOR_ID, floorId);
    }

    public String getErrorEmail() {
        return $proxy.get(ERROR_EMAIL);
    }

    public void setErrorEmail(String errorEmail) {
        $proxy.set(ERROR_EMAIL, errorEmail);
    }

    /**
     * Delegates to $proxy, so two floors are equal exactly when their proxies are.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AuxFloorEntity && ((AuxFloorEntity)obj).$proxy.equals($proxy);
    }

    /**
     * Uses the same proxy as equals, so floors that compare equal also hash alike.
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
