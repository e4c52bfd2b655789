/*
 * Immutable Room whose eleven values are fixed when Builder.build creates it. The Builder rejects
 * null for every field except name and calendarName, and build checks that every required value
 * was given, so the other nine fields never hold null. equals, hashCode and toString use all
 * eleven values. equals accepts any Room and compares it through its getters.
 */
package com.velnenor.sonymap.domain.frozen;

import android.support.annotation.Nullable;
import com.velnenor.sonymap.domain.Accessibility;

final class AutoValue_Room extends Room {

  private final String roomId;

  private final String version;

  private final Domain domain;

  private final Building building;

  private final Floor floor;

  /**
   * name and calendarName are the only fields that may be null; equals and hashCode handle them
   * null-safely.
   */
  @Nullable
  private final String name;

  private final String type;

  private final int size;

  private final boolean bookable;

  private final Accessibility accessibility;

  @Nullable
  private final String calendarName;

  /**
   * Private, so build is the only way in and its checks have always run first.
   */
  private AutoValue_Room(
      String roomId,
      String version,
      Domain domain,
      Building building,
      Floor floor,
      @Nullable String name,
      String type,
      int size,
      boolean bookable,
      Accessibility accessibility,
      @Nullable String calendarName) {
    this.roomId = roomId;
    this.version = version;
    this.domain = domain;
    this.building = building;
    this.floor = floor;
    this.name = name;
    this.type = type;
    this.size = size;
    this.bookable = bookable;
    this.accessibility = accessibility;
    this.calendarName = calendarName;
  }

  @Override
  public String getRoomId() {
    return roomId;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public Domain getDomain() {
    return domain;
  }

  @Override
  public Building getBuilding() {
    return building;
  }

  @Override
  public Floor getFloor() {
    return floor;
  }

  @Nullable
  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public boolean getBookable() {
    return bookable;
  }

  @Override
  public Accessibility getAccessibility() {
    return accessibility;
  }

  @Nullable
  @Override
  public String getCalendarName() {
    return calendarName;
  }

  @Override
  public String toString() {
    return "Room{"
        + "roomId=" + roomId + ", "
        + "version=" + version + ", "
        + "domain=" + domain + ", "
        + "building=" + building + ", "
        + "floor=" + floor + ", "
        + "name=" + name + ", "
        + "type=" + type + ", "
        + "size=" + size + ", "
        + "bookable=" + bookable + ", "
        + "accessibility=" + accessibility + ", "
        + "calendarName=" + calendarName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any Room, not only this class, by reading the other side through its getters.
    if (o instanceof Room) {
      Room that = (Room) o;
      // The nine required fields are dereferenced directly because build guarantees they aren't
      // null. The two nullable fields count as equal when both sides are null.
      return this.roomId.equals(that.getRoomId())
          && this.version.equals(that.getVersion())
          && this.domain.equals(that.getDomain())
          && this.building.equals(that.getBuilding())
          && this.floor.equals(that.getFloor())
          && (this.name == null ? that.getName() == null : this.name.equals(that.getName()))
          && this.type.equals(that.getType())
          && this.size == that.getSize()
          && this.bookable == that.getBookable()
          && this.accessibility.equals(that.getAccessibility())
          && (this.calendarName == null ? that.getCalendarName() == null : this.calendarName.equals(that.getCalendarName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each field in turn: multiply by 1000003, then xor in that field's hash, so the same
    // values in a different field order give a different result. Starting from 1, the first step
    // leaves 1000003 xor the roomId hash. Null fields add 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= roomId.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= domain.hashCode();
    h$ *= 1000003;
    h$ ^= building.hashCode();
    h$ *= 1000003;
    h$ ^= floor.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    // The int size is xored in as it is.
    h$ ^= size;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= bookable ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= accessibility.hashCode();
    h$ *= 1000003;
    h$ ^= (calendarName == null) ? 0 : calendarName.hashCode();
    return h$;
  }

  static final class Builder extends Room.Builder {
    private String roomId;
    private String version;
    private Domain domain;
    private Building building;
    private Floor floor;
    private String name;
    private String type;
    private int size;
    private boolean bookable;
    private Accessibility accessibility;
    private String calendarName;
    /**
     * Tracks the two primitive fields, which have no null to mark them unset. Bit 1 is size and
     * bit 2 is bookable, so 3 means both were set, even when set to 0 or false.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public Room.Builder setRoomId(String roomId) {
      // Required setters throw at once on null, so a bad value is reported where it is set, not at
      // build.
      if (roomId == null) {
        throw new NullPointerException("Null roomId");
      }
      this.roomId = roomId;
      return this;
    }
    @Override
    public Room.Builder setVersion(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public Room.Builder setDomain(Domain domain) {
      if (domain == null) {
        throw new NullPointerException("Null domain");
      }
      this.domain = domain;
      return this;
    }
    @Override
    public Room.Builder setBuilding(Building building) {
      if (building == null) {
        throw new NullPointerException("Null building");
      }
      this.building = building;
      return this;
    }
    @Override
    public Room.Builder setFloor(Floor floor) {
      if (floor == null) {
        throw new NullPointerException("Null floor");
      }
      this.floor = floor;
      return this;
    }
    /**
     * No check here, because name may be null.
     */
    @Override
    public Room.Builder setName(String name) {
      this.name = name;
      return this;
    }
    @Override
    public Room.Builder setType(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public Room.Builder setSize(int size) {
      this.size = size;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public Room.Builder setBookable(boolean bookable) {
      this.bookable = bookable;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public Room.Builder setAccessibility(Accessibility accessibility) {
      if (accessibility == null) {
        throw new NullPointerException("Null accessibility");
      }
      this.accessibility = accessibility;
      return this;
    }
    @Override
    public Room.Builder setCalendarName(String calendarName) {
      this.calendarName = calendarName;
      return this;
    }
    @Override
    public Room build() {
      // One combined test first, so the common case builds without assembling a message.
      if (set$0 != 3
          || this.roomId == null
          || this.version == null
          || this.domain == null
          || this.building == null
          || this.floor == null
          || this.type == null
          || this.accessibility == null) {
        // Lists every missing property, not only the first. For example, if only setSize was
        // called, set$0 is 1 and the message names roomId, version, domain, building, floor, type,
        // bookable and accessibility.
        StringBuilder missing = new StringBuilder();
        if (this.roomId == null) {
          missing.append(" roomId");
        }
        if (this.version == null) {
          missing.append(" version");
        }
        if (this.domain == null) {
          missing.append(" domain");
        }
        if (this.building == null) {
          missing.append(" building");
        }
        if (this.floor == null) {
          missing.append(" floor");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" size");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" bookable");
        }
        if (this.accessibility == null) {
          missing.append(" accessibility");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder's values are passed on unchanged; the builder stays usable and can build
      // again.
      return new AutoValue_Room(
          this.roomId,
          this.version,
          this.domain,
          this.building,
          this.floor,
          this.name,
          this.type,
          this.size,
          this.bookable,
          this.accessibility,
          this.calendarName);
    }
  }

}
