/*
 * Holds an immutable User value and the Builder that makes it. The Builder collects fields through
 * chained setters and rejects null for userId, email and locationStatus. build() then checks that
 * every required field, including the primitive favorite, was supplied before calling the private
 * constructor. The resulting instance serves accessors and value-based equals, hashCode and
 * toString over all six fields, with fullname and avatarUrl allowed to be null.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;

final class AutoValue_User extends User {

  private final String userId;

  private final String email;

  @Nullable
  private final String fullname;

  @Nullable
  private final String avatarUrl;

  private final boolean favorite;

  private final LocationStatus locationStatus;

  /**
   * Private, so instances come only through Builder.build(), which has already checked the
   * required fields; the constructor itself checks nothing.
   */
  private AutoValue_User(
      String userId,
      String email,
      @Nullable String fullname,
      @Nullable String avatarUrl,
      boolean favorite,
      LocationStatus locationStatus) {
    this.userId = userId;
    this.email = email;
    this.fullname = fullname;
    this.avatarUrl = avatarUrl;
    this.favorite = favorite;
    this.locationStatus = locationStatus;
  }

  @Override
  public String userId() {
    return userId;
  }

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
  public String avatarUrl() {
    return avatarUrl;
  }

  @Override
  public boolean favorite() {
    return favorite;
  }

  @Override
  public LocationStatus locationStatus() {
    return locationStatus;
  }

  @Override
  public String toString() {
    return "User{"
        + "userId=" + userId + ", "
        + "email=" + email + ", "
        + "fullname=" + fullname + ", "
        + "avatarUrl=" + avatarUrl + ", "
        + "favorite=" + favorite + ", "
        + "locationStatus=" + locationStatus
        + "}";
  }

  /**
   * Accepts any User, not only this class, reading the other side through its accessors; the two
   * nullable fields count as equal when both are null.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof User) {
      User that = (User) o;
      return this.userId.equals(that.userId())
          && this.email.equals(that.email())
          && (this.fullname == null ? that.fullname() == null : this.fullname.equals(that.fullname()))
          && (this.avatarUrl == null ? that.avatarUrl() == null : this.avatarUrl.equals(that.avatarUrl()))
          && this.favorite == that.favorite()
          && this.locationStatus.equals(that.locationStatus());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in the same order as equals, multiplying by 1000003 and then xoring, so
    // equal values give equal hashes. A null fullname or avatarUrl contributes 0, and favorite
    // contributes 1231 or 1237, the values Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= userId.hashCode();
    h$ *= 1000003;
    h$ ^= email.hashCode();
    h$ *= 1000003;
    h$ ^= (fullname == null) ? 0 : fullname.hashCode();
    h$ *= 1000003;
    h$ ^= (avatarUrl == null) ? 0 : avatarUrl.hashCode();
    h$ *= 1000003;
    h$ ^= favorite ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= locationStatus.hashCode();
    return h$;
  }

  static final class Builder extends User.Builder {
    private String userId;
    private String email;
    private String fullname;
    private String avatarUrl;
    private boolean favorite;
    private LocationStatus locationStatus;
    /**
     * Bit 1 records whether favorite() was called, since a primitive boolean has no null to mark
     * it unset; otherwise false from the setter and the default false would look the same.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public User.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    @Override
    public User.Builder email(String email) {
      if (email == null) {
        throw new NullPointerException("Null email");
      }
      this.email = email;
      return this;
    }
    /**
     * No null check because fullname and avatarUrl are optional; passing null clears a value set
     * earlier.
     */
    @Override
    public User.Builder fullname(String fullname) {
      this.fullname = fullname;
      return this;
    }
    @Override
    public User.Builder avatarUrl(String avatarUrl) {
      this.avatarUrl = avatarUrl;
      return this;
    }
    @Override
    public User.Builder favorite(boolean favorite) {
      this.favorite = favorite;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public User.Builder locationStatus(LocationStatus locationStatus) {
      if (locationStatus == null) {
        throw new NullPointerException("Null locationStatus");
      }
      this.locationStatus = locationStatus;
      return this;
    }
    @Override
    public User build() {
      // set$0 != 1 is true exactly when favorite was never set, because bit 1 is the only bit in
      // use.
      if (set$0 != 1
          || this.userId == null
          || this.email == null
          || this.locationStatus == null) {
        // Lists every missing field rather than only the first; for example, a builder given only
        // userId fails with "Missing required properties: email favorite locationStatus".
        StringBuilder missing = new StringBuilder();
        if (this.userId == null) {
          missing.append(" userId");
        }
        if (this.email == null) {
          missing.append(" email");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" favorite");
        }
        if (this.locationStatus == null) {
          missing.append(" locationStatus");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_User(
          this.userId,
          this.email,
          this.fullname,
          this.avatarUrl,
          this.favorite,
          this.locationStatus);
    }
  }

}
