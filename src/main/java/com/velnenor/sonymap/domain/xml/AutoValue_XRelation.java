/*
 * Holds an immutable XRelation: an int id, an ordered list of XMember entries and a string tag
 * map. It is built only through its Builder, which requires all three fields, and is compared by
 * value over all of them.
 */
package com.velnenor.sonymap.domain.xml;

import java.util.List;
import java.util.Map;

final class AutoValue_XRelation extends XRelation {

  private final int id;

  private final List<XMember> members;

  private final Map<String, String> tags;

  /**
   * Reached only from Builder.build(), which has already checked that no argument is null.
   */
  private AutoValue_XRelation(
      int id,
      List<XMember> members,
      Map<String, String> tags) {
    this.id = id;
    this.members = members;
    this.tags = tags;
  }

  @Override
  public int id() {
    return id;
  }

  @Override
  public List<XMember> members() {
    return members;
  }

  @Override
  public Map<String, String> tags() {
    return tags;
  }

  @Override
  public String toString() {
    return "XRelation{"
        + "id=" + id + ", "
        + "members=" + members + ", "
        + "tags=" + tags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XRelation) {
      XRelation that = (XRelation) o;
      return this.id == that.id()
          && this.members.equals(that.members())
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
    // Hashing the members list hashes each XMember and, through it, each XWay and its nodes, so
    // the cost grows with the whole nested structure.
    h$ ^= members.hashCode();
    h$ *= 1000003;
    h$ ^= tags.hashCode();
    return h$;
  }

  static final class Builder extends XRelation.Builder {
    private int id;
    private List<XMember> members;
    private Map<String, String> tags;
    /**
     * Only bit 1 is used, recording that setId was called; since id is a primitive int, a 0 from
     * the setter would otherwise look the same as unset.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    XRelation.Builder setId(int id) {
      this.id = id;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    XRelation.Builder setMembers(List<XMember> members) {
      if (members == null) {
        throw new NullPointerException("Null members");
      }
      this.members = members;
      return this;
    }
    @Override
    XRelation.Builder setTags(Map<String, String> tags) {
      if (tags == null) {
        throw new NullPointerException("Null tags");
      }
      this.tags = tags;
      return this;
    }
    @Override
    XRelation build() {
      // Fails unless setId was called and members and tags are non-null; for example, a builder
      // given only id and members throws "Missing required properties: tags". An empty members
      // list passes.
      if (set$0 != 1
          || this.members == null
          || this.tags == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" id");
        }
        if (this.members == null) {
          missing.append(" members");
        }
        if (this.tags == null) {
          missing.append(" tags");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_XRelation(
          this.id,
          this.members,
          this.tags);
    }
  }

}
