/*
 * Holds an immutable set of building attributes (id, version, owning Domain, name, description,
 * coordinates and default level), made through the nested Builder. The Builder's build() refuses
 * to create an instance until every attribute has been set. The only constructor is private, so
 * instances come from Builder.build(), and every reference field of a built object is non-null;
 * equals, hashCode and toString rely on that and never null-check. A Builder can also start from
 * an existing Building and copy each getter's value, so a few setters and build() yield a modified
 * copy.
 */
package com.velnenor.sonymap.domain.frozen;

final class AutoValue_Building extends Building {

  private final String buildingId;
  private final String version;
  private final Domain domain;
  private final String name;
  private final String description;
  private final double latitude;
  private final double longitude;
  private final int defaultLevel;

  /**
   * Private, so construction goes through Builder.build(), which has already rejected any null
   * argument.
   */
  private AutoValue_Building(
      String buildingId,
      String version,
      Domain domain,
      String name,
      String description,
      double latitude,
      double longitude,
      int defaultLevel) {
    this.buildingId = buildingId;
    this.version = version;
    this.domain = domain;
    this.name = name;
    this.description = description;
    this.latitude = latitude;
    this.longitude = longitude;
    this.defaultLevel = defaultLevel;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getBuildingId() {
    return buildingId;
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
  public String getName() {
    return name;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getDescription() {
    return description;
  }

  @SuppressWarnings("ALL")
  @Override
  public double getLatitude() {
    return latitude;
  }

  @SuppressWarnings("ALL")
  @Override
  public double getLongitude() {
    return longitude;
  }

  @SuppressWarnings("ALL")
  @Override
  public int getDefaultLevel() {
    return defaultLevel;
  }

  @Override
  public String toString() {
    // Prints every field, including the nested Domain through its own toString, so the output also
    // carries the domain's id, version, name and features.
    return "Building{"
        + "buildingId=" + buildingId + ", "
        + "version=" + version + ", "
        + "domain=" + domain + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "latitude=" + latitude + ", "
        + "longitude=" + longitude + ", "
        + "defaultLevel=" + defaultLevel
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Building, not only this class, and reads the other side through its getters. The
    // doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ.
    if (o instanceof Building) {
      Building that = (Building) o;
      return (this.buildingId.equals(that.getBuildingId()))
           && (this.version.equals(that.getVersion()))
           && (this.domain.equals(that.getDomain()))
           && (this.name.equals(that.getName()))
           && (this.description.equals(that.getDescription()))
           && (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(that.getLatitude()))
           && (Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(that.getLongitude()))
           && (this.defaultLevel == that.getDefaultLevel());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes fields by multiplying and then XOR-ing, in the same order as equals, starting from 1;
    // the first step gives 1 * 1000003 = 1000003 before buildingId's hash is XOR-ed in. Integer
    // overflow wraps, which only scrambles the bits further.
    int h = 1;
    h *= 1000003;
    h ^= buildingId.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    h *= 1000003;
    h ^= domain.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= description.hashCode();
    h *= 1000003;
    // Folds the 64-bit pattern into 32 bits: the compound ^= narrows the long to int and keeps the
    // low word, so the contribution is high word XOR low word. 0.0 contributes 0, while -0.0 (bits
    // 0x8000000000000000) contributes 0x80000000, consistent with equals telling them apart.
    h ^= (Double.doubleToLongBits(latitude) >>> 32) ^ Double.doubleToLongBits(latitude);
    h *= 1000003;
    h ^= (Double.doubleToLongBits(longitude) >>> 32) ^ Double.doubleToLongBits(longitude);
    h *= 1000003;
    h ^= defaultLevel;
    return h;
  }
  static final class Builder extends Building.Builder {
    private String buildingId;
    private String version;
    private Domain domain;
    private String name;
    private String description;
    /**
     * Boxed, unlike the built class's primitives, so build() can tell an unset coordinate or level
     * (null) from a real 0.
     */
    private Double latitude;
    private Double longitude;
    private Integer defaultLevel;
    Builder() {
    }
    /**
     * Starts from every value of an existing Building, so a copy differing in one attribute needs
     * only one setter before build(); the Domain object is shared by reference.
     */
    Builder(Building source) {
      this.buildingId = source.getBuildingId();
      this.version = source.getVersion();
      this.domain = source.getDomain();
      this.name = source.getName();
      this.description = source.getDescription();
      this.latitude = source.getLatitude();
      this.longitude = source.getLongitude();
      this.defaultLevel = source.getDefaultLevel();
    }
    /**
     * Setters store whatever they get, null included, and return this for chaining; nulls are
     * caught only in build().
     */
    @Override
    public Building.Builder setBuildingId(String buildingId) {
      this.buildingId = buildingId;
      return this;
    }
    @Override
    public Building.Builder setVersion(String version) {
      this.version = version;
      return this;
    }
    @Override
    public Building.Builder setDomain(Domain domain) {
      this.domain = domain;
      return this;
    }
    @Override
    public Building.Builder setName(String name) {
      this.name = name;
      return this;
    }
    @Override
    public Building.Builder setDescription(String description) {
      this.description = description;
      return this;
    }
    @Override
    public Building.Builder setLatitude(double latitude) {
      this.latitude = latitude;
      return this;
    }
    @Override
    public Building.Builder setLongitude(double longitude) {
      this.longitude = longitude;
      return this;
    }
    @Override
    public Building.Builder setDefaultLevel(int defaultLevel) {
      this.defaultLevel = defaultLevel;
      return this;
    }
    @Override
    public Building build() {
      // Collects the name of each unset property, each prefixed with a space, so one exception
      // reports all of them. With buildingId and name unset, the message reads "Missing required
      // properties: buildingId name".
      String missing = "";
      if (buildingId == null) {
        missing += " buildingId";
      }
      if (version == null) {
        missing += " version";
      }
      if (domain == null) {
        missing += " domain";
      }
      if (name == null) {
        missing += " name";
      }
      if (description == null) {
        missing += " description";
      }
      if (latitude == null) {
        missing += " latitude";
      }
      if (longitude == null) {
        missing += " longitude";
      }
      if (defaultLevel == null) {
        missing += " defaultLevel";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed latitude, longitude and defaultLevel unbox here; the checks above guarantee none
      // of them is null.
      return new AutoValue_Building(
          this.buildingId,
          this.version,
          this.domain,
          this.name,
          this.description,
          this.latitude,
          this.longitude,
          this.defaultLevel);
    }
  }

}
