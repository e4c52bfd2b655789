/*
 * Holds an immutable place: a list of search keys, a Place.Type, and optional room, floor,
 * building, way and node references. The nested Builder requires only searchKeys and type; build()
 * throws IllegalStateException naming whichever of those two is null and passes the five optional
 * references through even when null. equals and hashCode therefore dereference the two required
 * fields directly and null-check each optional one, treating two nulls as equal. Floor and
 * Building values bring their own nested comparisons along.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

import java.util.List;

final class AutoValue_Place extends Place {

  /**
   * List equality is order-sensitive, so the same keys in a different order make a different
   * Place.
   */
  private final List<SearchKey> searchKeys;
  private final Place.Type type;
  private final Room room;
  private final Floor floor;
  private final Building building;
  private final WayRef wayRef;
  private final NodeRef nodeRef;

  /**
   * Private; Builder.build() is the only caller, and it has already rejected a null searchKeys or
   * type.
   */
  private AutoValue_Place(
      List<SearchKey> searchKeys,
      Place.Type type,
      @Nullable Room room,
      @Nullable Floor floor,
      @Nullable Building building,
      @Nullable WayRef wayRef,
      @Nullable NodeRef nodeRef) {
    this.searchKeys = searchKeys;
    this.type = type;
    this.room = room;
    this.floor = floor;
    this.building = building;
    this.wayRef = wayRef;
    this.nodeRef = nodeRef;
  }

  @SuppressWarnings("ALL")
  @Override
  public List<SearchKey> getSearchKeys() {
    return searchKeys;
  }

  @SuppressWarnings("ALL")
  @Override
  public Place.Type getType() {
    return type;
  }

  @SuppressWarnings("ALL")
  @Nullable
  @Override
  public Room getRoom() {
    return room;
  }

  @SuppressWarnings("ALL")
  @Nullable
  @Override
  public Floor getFloor() {
    return floor;
  }

  @SuppressWarnings("ALL")
  @Nullable
  @Override
  public Building getBuilding() {
    return building;
  }

  @SuppressWarnings("ALL")
  @Nullable
  @Override
  public WayRef getWayRef() {
    return wayRef;
  }

  @SuppressWarnings("ALL")
  @Nullable
  @Override
  public NodeRef getNodeRef() {
    return nodeRef;
  }

  @Override
  public String toString() {
    return "Place{"
        + "searchKeys=" + searchKeys + ", "
        + "type=" + type + ", "
        + "room=" + room + ", "
        + "floor=" + floor + ", "
        + "building=" + building + ", "
        + "wayRef=" + wayRef + ", "
        + "nodeRef=" + nodeRef
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Place) {
      Place that = (Place) o;
      // Each optional field is compared null-safely: null matches only null, and otherwise the
      // value's own equals decides. For Floor and Building that comparison recurses into their
      // nested records.
      return (this.searchKeys.equals(that.getSearchKeys()))
           && (this.type.equals(that.getType()))
           && (this.room == null ? that.getRoom() == null : this.room.equals(that.getRoom()))
           && (this.floor == null ? that.getFloor() == null : this.floor.equals(that.getFloor()))
           && (this.building == null ? that.getBuilding() == null : this.building.equals(that.getBuilding()))
           && (this.wayRef == null ? that.getWayRef() == null : this.wayRef.equals(that.getWayRef()))
           && (this.nodeRef == null ? that.getNodeRef() == null : this.nodeRef.equals(that.getNodeRef()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= searchKeys.hashCode();
    h *= 1000003;
    h ^= type.hashCode();
    h *= 1000003;
    // A null optional contributes 0 after the multiply, matching equals treating two nulls as
    // equal.
    h ^= (room == null) ? 0 : room.hashCode();
    h *= 1000003;
    h ^= (floor == null) ? 0 : floor.hashCode();
    h *= 1000003;
    h ^= (building == null) ? 0 : building.hashCode();
    h *= 1000003;
    h ^= (wayRef == null) ? 0 : wayRef.hashCode();
    h *= 1000003;
    h ^= (nodeRef == null) ? 0 : nodeRef.hashCode();
    return h;
  }
  static final class Builder extends Place.Builder {
    private List<SearchKey> searchKeys;
    private Place.Type type;
    private Room room;
    private Floor floor;
    private Building building;
    private WayRef wayRef;
    private NodeRef nodeRef;
    Builder() {
    }
    /**
     * Copies every value, nulls included, from an existing Place, so clearing an optional
     * reference in a copy takes an explicit set call with null.
     */
    Builder(Place source) {
      this.searchKeys = source.getSearchKeys();
      this.type = source.getType();
      this.room = source.getRoom();
      this.floor = source.getFloor();
      this.building = source.getBuilding();
      this.wayRef = source.getWayRef();
      this.nodeRef = source.getNodeRef();
    }
    @Override
    public Place.Builder setSearchKeys(List<SearchKey> searchKeys) {
      this.searchKeys = searchKeys;
      return this;
    }
    @Override
    public Place.Builder setType(Place.Type type) {
      this.type = type;
      return this;
    }
    /**
     * Optional setters take null to clear the reference, and build() never checks these five.
     */
    @Override
    public Place.Builder setRoom(@Nullable Room room) {
      this.room = room;
      return this;
    }
    @Override
    public Place.Builder setFloor(@Nullable Floor floor) {
      this.floor = floor;
      return this;
    }
    @Override
    public Place.Builder setBuilding(@Nullable Building building) {
      this.building = building;
      return this;
    }
    @Override
    public Place.Builder setWayRef(@Nullable WayRef wayRef) {
      this.wayRef = wayRef;
      return this;
    }
    @Override
    public Place.Builder setNodeRef(@Nullable NodeRef nodeRef) {
      this.nodeRef = nodeRef;
      return this;
    }
    @Override
    public Place build() {
      // Only the two required properties are checked; with both unset, the message is "Missing
      // required properties: searchKeys type".
      String missing = "";
      if (searchKeys == null) {
        missing += " searchKeys";
      }
      if (type == null) {
        missing += " type";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Place(
          this.searchKeys,
          this.type,
          this.room,
          this.floor,
          this.building,
          this.wayRef,
          this.nodeRef);
    }
  }

}
