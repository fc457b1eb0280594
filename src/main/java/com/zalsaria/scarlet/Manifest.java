/*
 * Holds this package's cloud-to-device messaging permission name as a constant.
 */
package com.zalsaria.scarlet;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zalsaria.scarlet.permission.C2D_MESSAGE";
  }
}
