/*
 * Exposes one permission name as a string constant, nested under permission.
 */
package io.incubation.smartoffice;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "io.incubation.smartoffice.permission.C2D_MESSAGE";
  }
}
