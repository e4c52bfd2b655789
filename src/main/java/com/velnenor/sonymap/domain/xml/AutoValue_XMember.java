/*
 * Holds an immutable XMember, which pairs one XWay with its XMember.Role, and the Builder through
 * which it is made. The setters reject null, and build() reports every field still unset.
 */
package com.velnenor.sonymap.domain.xml;


final class AutoValue_XMember extends XMember {

  private final XWay way;

  private final XMember.Role role;

  /**
   * Private and unchecked; only Builder.build() calls it, after confirming that way and role are
   * both non-null.
   */
  private AutoValue_XMember(
      XWay way,
      XMember.Role role) {
    this.way = way;
    this.role = role;
  }

  @Override
  public XWay way() {
    return way;
  }

  @Override
  public XMember.Role role() {
    return role;
  }

  @Override
  public String toString() {
    return "XMember{"
        + "way=" + way + ", "
        + "role=" + role
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof XMember) {
      XMember that = (XMember) o;
      return this.way.equals(that.way())
          && this.role.equals(that.role());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= way.hashCode();
    h$ *= 1000003;
    h$ ^= role.hashCode();
    return h$;
  }

  static final class Builder extends XMember.Builder {
    private XWay way;
    private XMember.Role role;
    Builder() {
    }
    /**
     * The setters and build() are package-private, so members can be assembled only inside this
     * package.
     */
    @Override
    XMember.Builder setWay(XWay way) {
      if (way == null) {
        throw new NullPointerException("Null way");
      }
      this.way = way;
      return this;
    }
    @Override
    XMember.Builder setRole(XMember.Role role) {
      if (role == null) {
        throw new NullPointerException("Null role");
      }
      this.role = role;
      return this;
    }
    @Override
    XMember build() {
      // Since the setters refuse null, a null field here means its setter was never called; for
      // example, setting only the way fails with "Missing required properties: role".
      if (this.way == null
          || this.role == null) {
        StringBuilder missing = new StringBuilder();
        if (this.way == null) {
          missing.append(" way");
        }
        if (this.role == null) {
          missing.append(" role");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_XMember(
          this.way,
          this.role);
    }
  }

}
