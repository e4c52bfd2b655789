/*
 * Holds an immutable domain record (id, version, name and a set of feature strings), created
 * through the nested Builder. Its build() throws IllegalStateException naming every property still
 * null. Since the constructor is private and build() checks each field, equals and hashCode
 * dereference all four fields without null checks. Building and Floor store a Domain and fold its
 * equals and hashCode into their own, so a change here changes how those records compare.
 */
package com.velnenor.sonymap.domain.frozen;

import java.util.Set;

final class AutoValue_Domain extends Domain {

  private final String domainId;
  private final String version;
  private final String name;
  /**
   * Holds the same Set reference the builder received, so equality and hashing follow that set's
   * contents.
   */
  private final Set<String> features;

  private AutoValue_Domain(
      String domainId,
      String version,
      String name,
      Set<String> features) {
    this.domainId = domainId;
    this.version = version;
    this.name = name;
    this.features = features;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getDomainId() {
    return domainId;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getVersion() {
    return version;
  }

  @SuppressWarnings("ALL")
  @Override
  public String getName() {
    return name;
  }

  @SuppressWarnings("ALL")
  @Override
  public Set<String> getFeatures() {
    return features;
  }

  @Override
  public String toString() {
    return "Domain{"
        + "domainId=" + domainId + ", "
        + "version=" + version + ", "
        + "name=" + name + ", "
        + "features=" + features
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Domain) {
      Domain that = (Domain) o;
      // Set equality ignores iteration order and implementation, so two domains whose feature sets
      // hold the same strings compare equal.
      return (this.domainId.equals(that.getDomainId()))
           && (this.version.equals(that.getVersion()))
           && (this.name.equals(that.getName()))
           && (this.features.equals(that.getFeatures()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= domainId.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= features.hashCode();
    return h;
  }
  static final class Builder extends Domain.Builder {
    private String domainId;
    private String version;
    private String name;
    private Set<String> features;
    Builder() {
    }
    /**
     * Copies each value from an existing Domain, passing on the feature set itself rather than a
     * new set.
     */
    Builder(Domain source) {
      this.domainId = source.getDomainId();
      this.version = source.getVersion();
      this.name = source.getName();
      this.features = source.getFeatures();
    }
    /**
     * Setters accept null and return this for chaining; missing values are reported only when
     * build() runs.
     */
    @Override
    public Domain.Builder setDomainId(String domainId) {
      this.domainId = domainId;
      return this;
    }
    @Override
    public Domain.Builder setVersion(String version) {
      this.version = version;
      return this;
    }
    @Override
    public Domain.Builder setName(String name) {
      this.name = name;
      return this;
    }
    @Override
    public Domain.Builder setFeatures(Set<String> features) {
      this.features = features;
      return this;
    }
    @Override
    public Domain build() {
      // Each unset property appends its name after a space; if only features is null, the
      // exception reads "Missing required properties: features".
      String missing = "";
      if (domainId == null) {
        missing += " domainId";
      }
      if (version == null) {
        missing += " version";
      }
      if (name == null) {
        missing += " name";
      }
      if (features == null) {
        missing += " features";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Domain(
          this.domainId,
          this.version,
          this.name,
          this.features);
    }
  }

}
