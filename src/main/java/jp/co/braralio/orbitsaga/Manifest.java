/*
 * Holds this package's cloud-to-device messaging permission name as a constant.
 */
package jp.co.braralio.orbitsaga;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.co.braralio.orbitsaga.permission.C2D_MESSAGE";
  }
}
