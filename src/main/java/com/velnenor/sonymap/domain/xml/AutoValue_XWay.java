/*
 * Holds an immutable XWay: an int id, an ordered list of XNode and a string tag map. Its Builder
 * demands all three fields, and equals, hashCode and toString work by value.
 */
package com.velnenor.sonymap.domain.xml;

import java.util.List;
import java.util.Map;

final class AutoValue_XWay extends XWay {

  private final int id;

  private final List<XNode> nodes;

  private final Map<String, String> tags;

  /**
   * Private and unchecked; Builder.build() is its only caller.
   */
  private AutoValue_XWay(
      int id,
      List<XNode> nodes,
      Map<String, String> tags) {
    this.id = id;
    this.nodes = nodes;
    this.tags = tags;
  }

  @Override
  public int id() {
    return id;
  }

  @Override
  public List<XNode> nodes() {
    return nodes;
  }

  @Override
  public Map<String, String> tags() {
    return tags;
  }

  @Override
  public String toString() {
    return "XWay{"
        + "id=" + id + ", "
        + "nodes=" + nodes + ", "
        + "tags=" + tags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XWay) {
      XWay that = (XWay) o;
      // Node lists compare element by element and in order, so a way with the same nodes reversed
      // is not equal. Each XNode comparison includes its coordinates and tags.
      return this.id == that.id()
          && this.nodes.equals(that.nodes())
          && this.tags.equals(that.tags());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id;
    h$ *= 1000003;
    h$ ^= nodes.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    return h$;
  }

  static final class Builder extends XWay.Builder {
    private int id;
    private List<XNode> nodes;
    private Map<String, String> tags;
    /**
     * Bit 1 marks that setId was called; nodes and tags use null to mean unset instead.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    XWay.Builder setId(int id) {
      this.id = id;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    XWay.Builder setNodes(List<XNode> nodes) {
      if (nodes == null) {
        throw new NullPointerException("Null nodes");
      }
      this.nodes = nodes;
      return this;
    }
    @Override
    XWay.Builder setTags(Map<String, String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }
    @Override
    XWay build() {
      // Throws IllegalStateException listing every absent field; for example, a fresh builder
      // gives "Missing required properties: id nodes tags". An empty nodes list is accepted.
      if (set$0 != 1
          || this.nodes == null
          || this.tags == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" id");
        }
        if (this.nodes == null) {
          missing.append(" nodes");
        }
        if (this.tags == null) {
          missing.append(" tags");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_XWay(
          this.id,
          this.nodes,
          this.tags);
    }
  }

}
