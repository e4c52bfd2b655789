/*
 * Immutable value holder for camera state: eye position, look-at point, up vector and a
 * pixel-to-world scale. The constructor rejects null vectors. equals and hashCode cover all four
 * fields, so two states with equal components are interchangeable as map keys or in change checks.
 */
package com.velnenor.sonymap.renderer;

abstract class $AutoValue_Camera_State extends Camera.State {

  private final Vec3 eye;
  private final Vec3 lookAt;
  private final Vec3 up;
  private final float pxToWorldScale;

  $AutoValue_Camera_State(
      Vec3 eye,
      Vec3 lookAt,
      Vec3 up,
      float pxToWorldScale) {
    if (eye == null) {
      throw new NullPointerException("Null eye");
    }
    this.eye = eye;
    if (lookAt == null) {
      throw new NullPointerException("Null lookAt");
    }
    this.lookAt = lookAt;
    if (up == null) {
      throw new NullPointerException("Null up");
    }
    this.up = up;
    this.pxToWorldScale = pxToWorldScale;
  }

  @Override
  public Vec3 eye() {
    return eye;
  }

  @Override
  public Vec3 lookAt() {
    return lookAt;
  }

  @Override
  public Vec3 up() {
    return up;
  }

  @Override
  public float pxToWorldScale() {
    return pxToWorldScale;
  }

  @Override
  public String toString() {
    return "State{"
        + "eye=" + eye + ", "
        + "lookAt=" + lookAt + ", "
        + "up=" + up + ", "
        + "pxToWorldScale=" + pxToWorldScale
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any Camera.State through its accessors, not only this class, so other
    // implementations also compare by value.
    if (o instanceof Camera.State) {
      Camera.State that = (Camera.State) o;
      // floatToIntBits makes NaN equal to itself and tells 0.0f apart from -0.0f, which keeps
      // equals consistent with hashCode.
      return (this.eye.equals(that.eye()))
           && (this.lookAt.equals(that.lookAt()))
           && (this.up.equals(that.up()))
           && (Float.floatToIntBits(this.pxToWorldScale) == Float.floatToIntBits(that.pxToWorldScale()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in one field, so field order affects the
    // result. Integer overflow simply wraps around.
    int h = 1;
    h *= 1000003;
    h ^= eye.hashCode();
    h *= 1000003;
    h ^= lookAt.hashCode();
    h *= 1000003;
    h ^= up.hashCode();
    h *= 1000003;
    h ^= Float.floatToIntBits(pxToWorldScale);
    return h;
  }

}
