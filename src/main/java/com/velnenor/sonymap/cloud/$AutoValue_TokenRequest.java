/*
 * Immutable TokenRequest value holding a required grant type and three optional codes, with Gson
 * serialized names on its accessors. The nested Builder is where the required field is checked:
 * build() refuses to proceed without a grant type, while the other three fields may stay null.
 * Equality and hashing cover all four fields and treat two nulls as equal.
 */
package com.velnenor.sonymap.cloud;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_TokenRequest extends TokenRequest {

  private final String grantType;
  private final String refreshToken;
  private final String emailCode;
  private final String pinCode;

  $AutoValue_TokenRequest(
      String grantType,
      @Nullable String refreshToken,
      @Nullable String emailCode,
      @Nullable String pinCode) {
    this.grantType = grantType;
    this.refreshToken = refreshToken;
    this.emailCode = emailCode;
    this.pinCode = pinCode;
  }

  @SerializedName("grant_type")
  @Override
  public String grantType() {
    return grantType;
  }

  @SerializedName("refresh_token")
  @Nullable
  @Override
  public String refreshToken() {
    return refreshToken;
  }

  @SerializedName("email_code")
  @Nullable
  @Override
  public String emailCode() {
    return emailCode;
  }

  @SerializedName("pin_code")
  @Nullable
  @Override
  public String pinCode() {
    return pinCode;
  }

  @Override
  public String toString() {
    return "TokenRequest{"
        + "grantType=" + grantType + ", "
        + "refreshToken=" + refreshToken + ", "
        + "emailCode=" + emailCode + ", "
        + "pinCode=" + pinCode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TokenRequest) {
      TokenRequest that = (TokenRequest) o;
      // grantType.equals is called without a null guard, relying on the non-null grant type that
      // build() ensures. The three optional fields use null-aware comparisons.
      return (this.grantType.equals(that.grantType()))
           && ((this.refreshToken == null) ? (that.refreshToken() == null) : this.refreshToken.equals(that.refreshToken()))
           && ((this.emailCode == null) ? (that.emailCode() == null) : this.emailCode.equals(that.emailCode()))
           && ((this.pinCode == null) ? (that.pinCode() == null) : this.pinCode.equals(that.pinCode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // grantType is dereferenced directly here too. Fields are mixed in declared order, multiplying
    // by 1000003 before each XOR, and a null optional field adds 0.
    h ^= this.grantType.hashCode();
    h *= 1000003;
    h ^= (refreshToken == null) ? 0 : this.refreshToken.hashCode();
    h *= 1000003;
    h ^= (emailCode == null) ? 0 : this.emailCode.hashCode();
    h *= 1000003;
    h ^= (pinCode == null) ? 0 : this.pinCode.hashCode();
    return h;
  }

  static final class Builder extends TokenRequest.Builder {
    private String grantType;
    private String refreshToken;
    private String emailCode;
    private String pinCode;
    Builder() {
    }
    /**
     * Copies every field from source, so a caller can change some of them and rebuild without
     * affecting source.
     */
    Builder(TokenRequest source) {
      this.grantType = source.grantType();
      this.refreshToken = source.refreshToken();
      this.emailCode = source.emailCode();
      this.pinCode = source.pinCode();
    }
    @Override
    public TokenRequest.Builder setGrantType(String grantType) {
      this.grantType = grantType;
      return this;
    }
    @Override
    public TokenRequest.Builder setRefreshToken(@Nullable String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }
    @Override
    public TokenRequest.Builder setEmailCode(@Nullable String emailCode) {
      this.emailCode = emailCode;
      return this;
    }
    @Override
    public TokenRequest.Builder setPinCode(@Nullable String pinCode) {
      this.pinCode = pinCode;
      return this;
    }
    @Override
    public TokenRequest build() {
      // missing collects the name of each unset required property, each after a leading space.
      // With grantType unset, the message reads "Missing required properties: grantType". Only
      // grantType is checked, so a request with no refresh token, email code or pin code still
      // builds.
      String missing = "";
      if (this.grantType == null) {
        missing += " grantType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TokenRequest(
          this.grantType,
          this.refreshToken,
          this.emailCode,
          this.pinCode);
    }
  }

}
