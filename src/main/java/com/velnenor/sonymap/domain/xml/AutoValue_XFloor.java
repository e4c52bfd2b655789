/*
 * Holds an immutable XFloor value of node and way lists plus an errorEmail string, with
 * value-based equals, hashCode and toString.
 */
package com.velnenor.sonymap.domain.xml;

import java.util.List;

final class AutoValue_XFloor extends XFloor {

  private final List<XNode> nodes;

  private final List<XWay> ways;

  private final String errorEmail;

  /**
   * All three arguments are required, and a null raises NullPointerException naming the field; the
   * lists are stored as passed, not copied.
   */
  AutoValue_XFloor(
      List<XNode> nodes,
      List<XWay> ways,
      String errorEmail) {
    if (nodes == null) {
      throw new NullPointerException("Null nodes");
    }
    this.nodes = nodes;
    if (ways == null) {
      throw new NullPointerException("Null ways");
    }
    this.ways = ways;
    if (errorEmail == null) {
      throw new NullPointerException("Null errorEmail");
    }
    this.errorEmail = errorEmail;
  }

  @Override
  public List<XNode> nodes() {
    return nodes;
  }

  @Override
  public List<XWay> ways() {
    return ways;
  }

  @Override
  public String errorEmail() {
    return errorEmail;
  }

  @Override
  public String toString() {
    return "XFloor{"
        + "nodes=" + nodes + ", "
        + "ways=" + ways + ", "
        + "errorEmail=" + errorEmail
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XFloor) {
      XFloor that = (XFloor) o;
      return this.nodes.equals(that.nodes())
          && this.ways.equals(that.ways())
          && this.errorEmail.equals(that.errorEmail());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Hashes the lists by content, so a list changed after construction changes this value's hash.
    h$ ^= nodes.hashCode();
    h$ *= 1000003;
    h$ ^= ways.hashCode();
    h$ *= 1000003;
    h$ ^= errorEmail.hashCode();
    return h$;
  }

}
