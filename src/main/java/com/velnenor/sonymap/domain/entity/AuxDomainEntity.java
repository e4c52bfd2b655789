/*
 * A persistable requery entity over AbstractAuxDomainEntity: each accessor goes through a
 * per-instance EntityProxy, which reads and writes the inherited fields through the static
 * attribute descriptors below. Each descriptor pairs a Property for the field with a Property for
 * its PropertyState slot, which the proxy uses to track whether a value is loaded or changed.
 * $TYPE collects the descriptors, a factory and the proxy lookup so the store can create and
 * inspect instances. The domain link appears twice, as the object attribute DOMAIN and as the
 * foreign-key column expression DOMAIN_ID.
 */
package com.velnenor.sonymap.domain.entity;

import io.requery.Persistable;
import io.requery.meta.Attribute;
import io.requery.meta.AttributeBuilder;
import io.requery.meta.ListAttributeBuilder;
import io.requery.meta.QueryAttribute;
import io.requery.meta.QueryExpression;
import io.requery.meta.Type;
import io.requery.meta.TypeBuilder;
import io.requery.proxy.EntityProxy;
import io.requery.proxy.LongProperty;
import io.requery.proxy.Property;
import io.requery.util.function.Function;

import java.util.List;

public class AuxDomainEntity extends AbstractAuxDomainEntity implements Persistable {


    /**
     * Built from $TYPE, which is declared further down. It is already assigned when this field
     * initialiser runs, because static fields finish initialising before any constructor runs.
     */
    private transient final EntityProxy<AuxDomainEntity> $proxy =
        new EntityProxy<AuxDomainEntity>(this, $TYPE);
    /**
     * These per-property state slots are read and written only through the setPropertyState
     * accessors of the matching attribute.
     */
    private io.requery.proxy.PropertyState $id_state;
    private io.requery.proxy.PropertyState $auxFloors_state;
    private io.requery.proxy.PropertyState $domain_state;


    /**
     * Reads through the proxy rather than the field so that the proxy's state handling applies.
     * The key has no public setter and is marked generated.
     */
    public long getId() {
        return $proxy.get(ID);
    }

    public List<AuxFloorEntity> getAuxFloors() {
        return $proxy.get(AUX_FLOORS);
    }

    public DomainEntity getDomain() {
        return $proxy.get(DOMAIN);
    }

    /**
     * Writing through the proxy lets it record the property as changed, which a direct field write
     * would bypass.
     */
    public void setDomain(DomainEntity value) {
        $proxy.set(DOMAIN, value);
    }

    @Override
    public boolean equals(Object obj) {
        // Both equality and hashCode use the proxy, which keeps the two consistent with each
        // other.
        return obj instanceof AuxDomainEntity && ((AuxDomainEntity) obj).$proxy.equals($proxy);
    }

    @Override
    public int hashCode() {
        return $proxy.hashCode();
    }

    @Override
    public String toString() {
        return $proxy.toString();
    }


    /** The attribute for the property id. */
    public static final QueryAttribute<AuxDomainEntity, Long> ID = new AttributeBuilder<AuxDomainEntity, Long>("id", long.class)
        .setProperty(new LongProperty<AuxDomainEntity>() {

            @Override
            public Long get(AuxDomainEntity target) {
                // Boxes the primitive field for the generic get; getLong and setLong below give
                // the store an unboxed path to the same field.
                return (long) target.id;
            }

            @Override
            public void set(AuxDomainEntity target, Long value) {
                target.id = value;
            }

            @Override
            public long getLong(AuxDomainEntity target) {
                return target.id;
            }

            @Override
            public void setLong(AuxDomainEntity target, long value) {
                target.id = value;
            }
        }).setPropertyName("id").setPropertyState(new Property<AuxDomainEntity, io.requery.proxy.PropertyState>() {

            @Override
            public io.requery.proxy.PropertyState get(AuxDomainEntity target) {
                return target.$id_state;
            }

            @Override
            public void set(AuxDomainEntity target, io.requery.proxy.PropertyState value) {
                target.$id_state = value;
            }
        }).setKey(true).setGenerated(true).setLazy(false).setNullable(false).setUnique(false).build();

    /** The attribute for the list property auxFloors. */
    public static final Attribute<AuxDomainEntity, List<AuxFloorEntity>> AUX_FLOORS = new ListAttributeBuilder<AuxDomainEntity, List<AuxFloorEntity>, AuxFloorEntity>("auxFloors", List.class, AuxFloorEntity.class)
        .setProperty(new Property<AuxDomainEntity, List<AuxFloorEntity>>() {

            // auxFloors is one-to-many with cascade SAVE and is mapped by
            // AuxFloorEntity.AUX_DOMAIN. Saving this entity therefore also saves the listed
            // floors, and the link column sits on the floor side.
            @Override
            public List<AuxFloorEntity> get(AuxDomainEntity target) {
                return target.auxFloors;
            }

            @Override
            public void set(AuxDomainEntity target, List<AuxFloorEntity> value) {
                target.auxFloors = value;
            }
        }).setPropertyName("auxFloors").setPropertyState(new Property<AuxDomainEntity, io.requery.proxy.PropertyState>() {

            @Override
            public io.requery.proxy.PropertyState get(AuxDomainEntity target) {
                return target.$auxFloors_state;
            }

            @Override
            public void set(AuxDomainEntity target, io.requery.proxy.PropertyState value) {
                target.$auxFloors_state = value;
            }
        }).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).setCascadeAction(io.requery.CascadeAction.SAVE).setCardinality(io.requery.meta.Cardinality.ONE_TO_MANY).setMappedAttribute(new io.requery.util.function.Supplier<Attribute>() {
            // The Supplier defers reading AuxFloorEntity.AUX_DOMAIN until it is asked for, so the
            // static fields of the two classes need not initialise in a fixed order.
            @Override public Attribute get() { return AuxFloorEntity.AUX_DOMAIN;}}).build();

    /** The attribute for the foreign key property domain. */
    public static final QueryExpression<Long> DOMAIN_ID = new AttributeBuilder<AuxDomainEntity, Long>("domain", long.class)
        .setGenerated(false).setLazy(false).setNullable(true).setUnique(false).setForeignKey(true).setReferencedClass(DomainEntity.class).setReferencedAttribute(new io.requery.util.function.Supplier<Attribute>() {
            // DOMAIN_ID is the foreign-key column domain, referencing DomainEntity.ID with CASCADE
            // on delete and update. Deleting or rekeying a domain row carries through to its aux
            // domain rows in the database.
            @Override public Attribute get() { return DomainEntity.ID;}}).setDeleteAction(io.requery.ReferentialAction.CASCADE).setUpdateAction(io.requery.ReferentialAction.CASCADE).setCascadeAction(io.requery.CascadeAction.SAVE).build();

    /** The attribute for the property domain. */
    public static final QueryAttribute<AuxDomainEntity, DomainEntity> DOMAIN = new AttributeBuilder<AuxDomainEntity, DomainEntity>("domain", DomainEntity.class)
        .setProperty(new Property<AuxDomainEntity, DomainEntity>() {

            // DOMAIN maps the same column as a many-to-one DomainEntity reference. Its cascade
            // SAVE also saves an attached domain when this entity is saved.
            @Override
            public DomainEntity get(AuxDomainEntity target) {
                return target.domain;
            }

            @Override
            public void set(AuxDomainEntity target, DomainEntity value) {
                target.domain = value;
            }
        }).setPropertyName("domain").setPropertyState(new Property<AuxDomainEntity, io.requery.proxy.PropertyState>() {

            @Override
            public io.requery.proxy.PropertyState get(AuxDomainEntity target) {
                return target.$domain_state;
            }

            @Override
            public void set(AuxDomainEntity target, io.requery.proxy.PropertyState value) {
                target.$domain_state = value;
            }
        }).setGenerated(false).setLazy(false).setNullable(true).setUnique(false).setForeignKey(true).setReferencedClass(DomainEntity.class).setReferencedAttribute(new io.requery.util.function.Supplier<Attribute>() {
            @Override public Attribute get() { return DomainEntity.ID;}}).setDeleteAction(io.requery.ReferentialAction.CASCADE).setUpdateAction(io.requery.ReferentialAction.CASCADE).setCascadeAction(io.requery.CascadeAction.SAVE).setCardinality(io.requery.meta.Cardinality.MANY_TO_ONE).build();

    /** The type instance for AuxDomainEntity. */
    public static final Type<AuxDomainEntity> $TYPE =
        new TypeBuilder<AuxDomainEntity>(AuxDomainEntity.class, "AuxDomainEntity")
        .setBaseType(AbstractAuxDomainEntity.class).setCacheable(true).setImmutable(false).setReadOnly(false).setStateless(false).setFactory(new io.requery.util.function.Supplier<AuxDomainEntity>() {
                    // $TYPE comes after the attribute fields because static fields initialise in
                    // textual order; placed above them, addAttribute would receive null. This
                    // factory is how the store creates instances.
                    @Override
                    public AuxDomainEntity get() {
                      return new AuxDomainEntity();
                    }
                }).setProxyProvider(new Function<AuxDomainEntity, EntityProxy<AuxDomainEntity>>() {
                    @Override
                    public EntityProxy<AuxDomainEntity> apply(AuxDomainEntity entity) {
                      // Returns the instance's own proxy, so the store and the accessors share one
                      // state.
                      return entity.$proxy;
                    }
                }).addAttribute(DOMAIN).addAttribute(ID).addAttribute(AUX_FLOORS).addExpression(DOMAIN_ID).build();

}
