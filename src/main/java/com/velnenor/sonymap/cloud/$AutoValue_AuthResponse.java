/*
 * Immutable AuthResponse value holding one required email code, with value-based equals, hashCode
 * and toString; the concrete subclass's JSON adapter creates it after parsing.
 */
package com.velnenor.sonymap.cloud;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_AuthResponse extends AuthResponse {

  private final String emailCode;

  $AutoValue_AuthResponse(
      String emailCode) {
    // Rejecting null here lets equals and hashCode call emailCode's methods without guards.
    if (emailCode == null) {
      throw new NullPointerException("Null emailCode");
    }
    this.emailCode = emailCode;
  }

  @SerializedName("email_code")
  @Override
  public String emailCode() {
    return emailCode;
  }

  @Override
  public String toString() {
    return "AuthResponse{"
        + "emailCode=" + emailCode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthResponse) {
      AuthResponse that = (AuthResponse) o;
      return (this.emailCode.equals(that.emailCode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // For emailCode "a" (hash 97): 1 * 1000003 = 1000003, and 1000003 ^ 97 = 999970.
    h *= 1000003;
    h ^= this.emailCode.hashCode();
    return h;
  }

}
