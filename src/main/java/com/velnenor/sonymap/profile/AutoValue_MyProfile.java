/*
 * Immutable value holding a profile's user name, image URL, desk URL and location-visibility flag,
 * any of which may be null. Equality compares all four values null-safely against any MyProfile
 * through its accessors. The hash code combines the same values, so equal profiles hash alike.
 */
package com.velnenor.sonymap.profile;

import android.support.annotation.Nullable;

final class AutoValue_MyProfile extends MyProfile {

  private final String userName;

  private final String imageUrl;

  private final String deskUrl;

  /**
   * Boxed, so null can be held apart from true and false.
   */
  private final Boolean locationVisible;

  AutoValue_MyProfile(
      @Nullable String userName,
      @Nullable String imageUrl,
      @Nullable String deskUrl,
      @Nullable Boolean locationVisible) {
    this.userName = userName;
    this.imageUrl = imageUrl;
    this.deskUrl = deskUrl;
    this.locationVisible = locationVisible;
  }

  @Nullable
  @Override
  public String userName() {
    return userName;
  }

  @Nullable
  @Override
  public String imageUrl() {
    return imageUrl;
  }

  @Nullable
  @Override
  public String deskUrl() {
    return deskUrl;
  }

  @Nullable
  @Override
  public Boolean locationVisible() {
    return locationVisible;
  }

  @Override
  public String toString() {
    return "MyProfile{"
        + "userName=" + userName + ", "
        + "imageUrl=" + imageUrl + ", "
        + "deskUrl=" + deskUrl + ", "
        + "locationVisible=" + locationVisible
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MyProfile) {
      MyProfile that = (MyProfile) o;
      // Reads the other object through its accessors rather than its fields, so any MyProfile can
      // match; a null here matches only a null there.
      return ((this.userName == null) ? (that.userName() == null) : this.userName.equals(that.userName()))
           && ((this.imageUrl == null) ? (that.imageUrl() == null) : this.imageUrl.equals(that.imageUrl()))
           && ((this.deskUrl == null) ? (that.deskUrl() == null) : this.deskUrl.equals(that.deskUrl()))
           && ((this.locationVisible == null) ? (that.locationVisible() == null) : this.locationVisible.equals(that.locationVisible()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs each field in a fixed order, with null counting as 0, so the
    // result depends on which field holds which value.
    int h = 1;
    h *= 1000003;
    h ^= (userName == null) ? 0 : this.userName.hashCode();
    h *= 1000003;
    h ^= (imageUrl == null) ? 0 : this.imageUrl.hashCode();
    h *= 1000003;
    h ^= (deskUrl == null) ? 0 : this.deskUrl.hashCode();
    h *= 1000003;
    h ^= (locationVisible == null) ? 0 : this.locationVisible.hashCode();
    return h;
  }

}
