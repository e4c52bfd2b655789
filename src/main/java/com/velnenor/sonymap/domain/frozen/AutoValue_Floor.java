/*
 * Holds an immutable floor record that ties an id, version, name, short name and level number to
 * the Domain and Building it belongs to, made through the nested Builder. build() throws
 * IllegalStateException listing each property left unset, so every field of a finished instance is
 * non-null. For that reason equals and hashCode dereference the fields directly. Because equals
 * and hashCode recurse into the Domain and the Building, which itself holds a Domain, comparing
 * two floors compares their whole nested records, not just their ids.
 */
package com.velnenor.sonymap.domain.frozen;

final class AutoValue_Floor extends Floor {

  private final String floorId;
  private final String version;
  private final Domain domain;
  private final Building building;
  private final String name;
  private final String shortName;
  private final int level;

  /**
   * Private, so instances come only from Builder.build() after its null checks.
   */
  private AutoValue_Floor(
      String floorId,
      String version,
      Domain domain,
      Building building,
      String name,
      String shortName,
      int level) {
    this.floorId = floorId;
    this.version = version;
    this.domain = domain;
    this.building = building;
    this.name = name;
    this.shortName = shortName;
    this.level = level;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getFloorId() {
    return floorId;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getVersion() {
    return version;
  }

  @SuppressWarnings("ALL")
  @Override
  public Domain getDomain() {
    return domain;
  }

  @SuppressWarnings("ALL")
  @Override
  public Building getBuilding() {
    return building;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getName() {
    return name;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getShortName() {
    return shortName;
  }

  @SuppressWarnings("ALL")
  @Override
  public int getLevel() {
    return level;
  }

  @Override
  public String toString() {
    // Embeds the full toString of both the Domain and the Building, so the domain's fields appear
    // twice: once directly and once inside the building.
    return "Floor{"
        + "floorId=" + floorId + ", "
        + "version=" + version + ", "
        + "domain=" + domain + ", "
        + "building=" + building + ", "
        + "name=" + name + ", "
        + "shortName=" + shortName + ", "
        + "level=" + level
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Floor) {
      Floor that = (Floor) o;
      // Accepts any Floor and compares field by field through the getters, stopping at the first
      // mismatch. Floors with the same floorId but different versions or building records are
      // unequal.
      return (this.floorId.equals(that.getFloorId()))
           && (this.version.equals(that.getVersion()))
           && (this.domain.equals(that.getDomain()))
           && (this.building.equals(that.getBuilding()))
           && (this.name.equals(that.getName()))
           && (this.shortName.equals(that.getShortName()))
           && (this.level == that.getLevel());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR scheme as the other records, in equals' field
    // order, so equal floors always hash equal; level is XOR-ed in directly as an int.
    int h = 1;
    h *= 1000003;
    h ^= floorId.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    h *= 1000003;
    h ^= domain.hashCode();
    h *= 1000003;
    h ^= building.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= shortName.hashCode();
    h *= 1000003;
    h ^= level;
    return h;
  }
  static final class Builder extends Floor.Builder {
    private String floorId;
    private String version;
    private Domain domain;
    private Building building;
    private String name;
    private String shortName;
    /**
     * Boxed so build() can detect a level that was never set; setLevel(0) stores 0, which passes
     * the check.
     */
    private Integer level;
    Builder() {
    }
    /**
     * Copies every value of an existing Floor and shares its Domain and Building objects, so a
     * changed copy needs only the differing setters before build().
     */
    Builder(Floor source) {
      this.floorId = source.getFloorId();
      this.version = source.getVersion();
      this.domain = source.getDomain();
      this.building = source.getBuilding();
      this.name = source.getName();
      this.shortName = source.getShortName();
      this.level = source.getLevel();
    }
    /**
     * Setters accept any value, null included, and return this for chaining; validation waits for
     * build().
     */
    @Override
    public Floor.Builder setFloorId(String floorId) {
      this.floorId = floorId;
      return this;
    }
    @Override
    public Floor.Builder setVersion(String version) {
      this.version = version;
      return this;
    }
    @Override
    public Floor.Builder setDomain(Domain domain) {
      this.domain = domain;
      return this;
    }
    @Override
    public Floor.Builder setBuilding(Building building) {
      this.building = building;
      return this;
    }
    @Override
    public Floor.Builder setName(String name) {
      this.name = name;
      return this;
    }
    @Override
    public Floor.Builder setShortName(String shortName) {
      this.shortName = shortName;
      return this;
    }
    @Override
    public Floor.Builder setLevel(int level) {
      this.level = level;
      return this;
    }
    @Override
    public Floor build() {
      // Builds one message naming all unset properties. A builder with only floorId set fails with
      // "Missing required properties: version domain building name shortName level".
      String missing = "";
      if (floorId == null) {
        missing += " floorId";
      }
      if (version == null) {
        missing += " version";
      }
      if (domain == null) {
        missing += " domain";
      }
      if (building == null) {
        missing += " building";
      }
      if (name == null) {
        missing += " name";
      }
      if (shortName == null) {
        missing += " shortName";
      }
      if (level == null) {
        missing += " level";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // level unboxes here, which the check above makes safe from a null.
      return new AutoValue_Floor(
          this.floorId,
          this.version,
          this.domain,
          this.building,
          this.name,
          this.shortName,
          this.level);
    }
  }

}
