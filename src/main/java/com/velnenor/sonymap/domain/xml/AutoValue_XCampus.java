/*
 * Holds an immutable XCampus value: lists of nodes, ways and relations plus the bounds, with
 * equals, hashCode and toString over all four.
 */
package com.velnenor.sonymap.domain.xml;

import java.util.List;

final class AutoValue_XCampus extends XCampus {

  private final List<XNode> nodes;

  private final List<XWay> ways;

  private final List<XRelation> relations;

  private final XBounds bounds;

  /**
   * Throws NullPointerException for any null argument, checking in parameter order. The lists are
   * kept by reference, so a caller that later changes one also changes this value and its hash.
   */
  AutoValue_XCampus(
      List<XNode> nodes,
      List<XWay> ways,
      List<XRelation> relations,
      XBounds bounds) {
    if (nodes == null) {
      throw new NullPointerException("Null nodes");
    }
    this.nodes = nodes;
    if (ways == null) {
      throw new NullPointerException("Null ways");
    }
    this.ways = ways;
    if (relations == null) {
      throw new NullPointerException("Null relations");
    }
    this.relations = relations;
    if (bounds == null) {
      throw new NullPointerException("Null bounds");
    }
    this.bounds = bounds;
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
  public List<XRelation> relations() {
    return relations;
  }

  @Override
  public XBounds bounds() {
    return bounds;
  }

  @Override
  public String toString() {
    return "XCampus{"
        + "nodes=" + nodes + ", "
        + "ways=" + ways + ", "
        + "relations=" + relations + ", "
        + "bounds=" + bounds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XCampus) {
      XCampus that = (XCampus) o;
      // List equals compares element by element and in order, so the same nodes in a different
      // order make a different campus.
      return this.nodes.equals(that.nodes())
          && this.ways.equals(that.ways())
          && this.relations.equals(that.relations())
          && this.bounds.equals(that.bounds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= nodes.hashCode();
    h$ *= 1000003;
    h$ ^= ways.hashCode();
    h$ *= 1000003;
    h$ ^= relations.hashCode();
    h$ *= 1000003;
    h$ ^= bounds.hashCode();
    return h$;
  }

}
