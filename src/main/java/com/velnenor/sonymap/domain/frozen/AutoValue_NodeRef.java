/*
 * Holds an immutable reference to a numbered node on a floor, together with its name. The
 * package-private constructor throws NullPointerException for a null floorId or name, so equals
 * and hashCode use both without null checks.
 */
package com.velnenor.sonymap.domain.frozen;

final class AutoValue_NodeRef extends NodeRef {

  private final String floorId;
  private final int nodeId;
  private final String name;

  AutoValue_NodeRef(
      String floorId,
      int nodeId,
      String name) {
    if (floorId == null) {
      throw new NullPointerException("Null floorId");
    }
    this.floorId = floorId;
    this.nodeId = nodeId;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
  }

  @Override
  public String floorId() {
    return floorId;
  }

  @Override
  public int nodeId() {
    return nodeId;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return "NodeRef{"
        + "floorId=" + floorId + ", "
        + "nodeId=" + nodeId + ", "
        + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NodeRef) {
      NodeRef that = (NodeRef) o;
      // All three values must match. The same nodeId on another floor is a different reference,
      // and so is a differing name.
      return (this.floorId.equals(that.floorId()))
           && (this.nodeId == that.nodeId())
           && (this.name.equals(that.name()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= floorId.hashCode();
    h *= 1000003;
    h ^= nodeId;
    h *= 1000003;
    h ^= name.hashCode();
    return h;
  }

}
