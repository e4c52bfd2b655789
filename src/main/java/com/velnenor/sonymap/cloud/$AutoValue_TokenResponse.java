/*
 * Immutable TokenResponse value made of four nullable strings and a primitive expiresIn, with
 * null-aware equality, hashing and toString. Nothing is required, so the constructor stores its
 * arguments as given.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_TokenResponse extends TokenResponse {

  private final String accessToken;
  private final long expiresIn;
  private final String refreshToken;
  private final String code;
  private final String message;

  /**
   * expiresIn is a primitive long, so unlike the four strings it always holds a number and is
   * never null.
   */
  $AutoValue_TokenResponse(
      @Nullable String accessToken,
      long expiresIn,
      @Nullable String refreshToken,
      @Nullable String code,
      @Nullable String message) {
    this.accessToken = accessToken;
    this.expiresIn = expiresIn;
    this.refreshToken = refreshToken;
    this.code = code;
    this.message = message;
  }

  @SerializedName("access_token")
  @Nullable
  @Override
  public String accessToken() {
    return accessToken;
  }

  @SerializedName("expires_in")
  @Override
  public long expiresIn() {
    return expiresIn;
  }

  @SerializedName("refresh_token")
  @Nullable
  @Override
  public String refreshToken() {
    return refreshToken;
  }

  @Nullable
  @Override
  public String code() {
    return code;
  }

  @Nullable
  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "TokenResponse{"
        + "accessToken=" + accessToken + ", "
        + "expiresIn=" + expiresIn + ", "
        + "refreshToken=" + refreshToken + ", "
        + "code=" + code + ", "
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TokenResponse) {
      TokenResponse that = (TokenResponse) o;
      return ((this.accessToken == null) ? (that.accessToken() == null) : this.accessToken.equals(that.accessToken()))
           && (this.expiresIn == that.expiresIn())
           && ((this.refreshToken == null) ? (that.refreshToken() == null) : this.refreshToken.equals(that.refreshToken()))
           && ((this.code == null) ? (that.code() == null) : this.code.equals(that.code()))
           && ((this.message == null) ? (that.message() == null) : this.message.equals(that.message()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A null accessToken contributes 0, as each nullable field below does.
    h ^= (accessToken == null) ? 0 : this.accessToken.hashCode();
    h *= 1000003;
    // Folds the long into the int hash. The high 32 bits are XORed onto the low 32, and the
    // compound assignment narrows the result to int. For expiresIn 3600 the high half is 0, so
    // 3600 is XORed in unchanged.
    h ^= (this.expiresIn >>> 32) ^ this.expiresIn;
    h *= 1000003;
    h ^= (refreshToken == null) ? 0 : this.refreshToken.hashCode();
    h *= 1000003;
    h ^= (code == null) ? 0 : this.code.hashCode();
    h *= 1000003;
    h ^= (message == null) ? 0 : this.message.hashCode();
    return h;
  }

}
