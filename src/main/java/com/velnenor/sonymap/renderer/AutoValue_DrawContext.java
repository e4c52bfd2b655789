/*
 * Immutable pair of an M value named mvp and a pixel-to-model scale, passed to each buffer's draw
 * call. A null mvp is rejected. Equality and hash cover both fields, with the float compared by
 * its bit pattern.
 */
package com.velnenor.sonymap.renderer;

final class AutoValue_DrawContext extends DrawContext {

  private final M mvp;
  private final float pxToModel;

  AutoValue_DrawContext(
      M mvp,
      float pxToModel) {
    if (mvp == null) {
      throw new NullPointerException("Null mvp");
    }
    this.mvp = mvp;
    this.pxToModel = pxToModel;
  }

  @Override
  M mvp() {
    return mvp;
  }

  @Override
  float pxToModel() {
    return pxToModel;
  }

  @Override
  public String toString() {
    return "DrawContext{"
        + "mvp=" + mvp + ", "
        + "pxToModel=" + pxToModel
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DrawContext) {
      DrawContext that = (DrawContext) o;
      return (this.mvp.equals(that.mvp()))
           && (Float.floatToIntBits(this.pxToModel) == Float.floatToIntBits(that.pxToModel()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003 and XOR hash as the other value classes, relying on M's
    // own hashCode.
    int h = 1;
    h *= 1000003;
    h ^= mvp.hashCode();
    h *= 1000003;
    h ^= Float.floatToIntBits(pxToModel);
    return h;
  }

}
