/*
 * Immutable DomainUser value whose five string fields may each be null, with null-aware equality,
 * hashing and a readable toString. The nested Builder collects values through chained setters and
 * hands them to the concrete subclass in build(). Its copy constructor lets a caller start from an
 * existing DomainUser and change a few fields.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

abstract class $AutoValue_DomainUser extends DomainUser {

  private final String id;
  private final String email;
  private final String fullname;
  private final String color;
  private final String avatarUrl;

  /**
   * No field is required, so each argument is stored as given, null included.
   */
  $AutoValue_DomainUser(
      @Nullable String id,
      @Nullable String email,
      @Nullable String fullname,
      @Nullable String color,
      @Nullable String avatarUrl) {
    this.id = id;
    this.email = email;
    this.fullname = fullname;
    this.color = color;
    this.avatarUrl = avatarUrl;
  }

  @Nullable
  @Override
  public String id() {
    return id;
  }

  @Nullable
  @Override
  public String email() {
    return email;
  }

  @Nullable
  @Override
  public String fullname() {
    return fullname;
  }

  @Nullable
  @Override
  public String color() {
    return color;
  }

  @Nullable
  @Override
  public String avatarUrl() {
    return avatarUrl;
  }

  @Override
  public String toString() {
    return "DomainUser{"
        + "id=" + id + ", "
        + "email=" + email + ", "
        + "fullname=" + fullname + ", "
        + "color=" + color + ", "
        + "avatarUrl=" + avatarUrl
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DomainUser) {
      DomainUser that = (DomainUser) o;
      // A field pair matches when both are null or when equals holds. The other side is read
      // through its accessors, so any DomainUser implementation can compare equal to this one.
      return ((this.id == null) ? (that.id() == null) : this.id.equals(that.id()))
           && ((this.email == null) ? (that.email() == null) : this.email.equals(that.email()))
           && ((this.fullname == null) ? (that.fullname() == null) : this.fullname.equals(that.fullname()))
           && ((this.color == null) ? (that.color() == null) : this.color.equals(that.color()))
           && ((this.avatarUrl == null) ? (that.avatarUrl() == null) : this.avatarUrl.equals(that.avatarUrl()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running hash by 1000003, letting int overflow wrap, and then XORs
    // in the next field's hash. A null field counts as 0. Because of the multiply before each XOR,
    // swapping two field values generally changes the result.
    int h = 1;
    h *= 1000003;
    h ^= (id == null) ? 0 : this.id.hashCode();
    h *= 1000003;
    h ^= (email == null) ? 0 : this.email.hashCode();
    h *= 1000003;
    h ^= (fullname == null) ? 0 : this.fullname.hashCode();
    h *= 1000003;
    h ^= (color == null) ? 0 : this.color.hashCode();
    h *= 1000003;
    h ^= (avatarUrl == null) ? 0 : this.avatarUrl.hashCode();
    return h;
  }

  /**
   * The builder's fields start null and build() checks nothing, so calling build() with no setters
   * yields a DomainUser with every field null.
   */
  static final class Builder extends DomainUser.Builder {
    private String id;
    private String email;
    private String fullname;
    private String color;
    private String avatarUrl;
    Builder() {
    }
    /**
     * Copies each value out of source, so later setter calls change only this builder and leave
     * source as it was.
     */
    Builder(DomainUser source) {
      this.id = source.id();
      this.email = source.email();
      this.fullname = source.fullname();
      this.color = source.color();
      this.avatarUrl = source.avatarUrl();
    }
    @Override
    public DomainUser.Builder setId(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public DomainUser.Builder setEmail(@Nullable String email) {
      this.email = email;
      return this;
    }
    @Override
    public DomainUser.Builder setFullname(@Nullable String fullname) {
      this.fullname = fullname;
      return this;
    }
    @Override
    public DomainUser.Builder setColor(@Nullable String color) {
      this.color = color;
      return this;
    }
    @Override
    public DomainUser.Builder setAvatarUrl(@Nullable String avatarUrl) {
      this.avatarUrl = avatarUrl;
      return this;
    }
    @Override
    public DomainUser build() {
      return new AutoValue_DomainUser(
          this.id,
          this.email,
          this.fullname,
          this.color,
          this.avatarUrl);
    }
  }

}
