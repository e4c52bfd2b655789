/*
 * Immutable value pairing a section with an integer offset, with equality, hashing and text form
 * all built from both fields. A null section is rejected at construction, which lets equals and
 * hashCode dereference it without checks.
 */
package com.velnenor.sonymap.ui.adapter;

@SuppressWarnings("ALL")
final class AutoValue_MixedAdapter_Item extends MixedAdapter.Item {

  private final MixedAdapter.Section section;
  private final int offset;

  AutoValue_MixedAdapter_Item(
      MixedAdapter.Section section,
      int offset) {
    if (section == null) {
      throw new NullPointerException("Null section");
    }
    this.section = section;
    this.offset = offset;
  }

  @Override
  MixedAdapter.Section section() {
    return section;
  }

  @Override
  int offset() {
    return offset;
  }

  @Override
  public String toString() {
    return "Item{"
         + "section=" + section + ", "
         + "offset=" + offset
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any MixedAdapter.Item is accepted, not just this class, and is compared through its
    // accessors.
    if (o instanceof MixedAdapter.Item) {
      MixedAdapter.Item that = (MixedAdapter.Item) o;
      return (this.section.equals(that.section()))
           && (this.offset == that.offset());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing, so the field order
    // affects the hash.
    h *= 1000003;
    h ^= this.section.hashCode();
    h *= 1000003;
    h ^= this.offset;
    return h;
  }

}
