package com.selsania;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {

  /**
   * Generated from the manifest; the value follows the declared permission name.
   */
  public static final class permission {
    /**
     * Permission required to receive push messages from Urban Airship
     */
    public static final String C2D_MESSAGE="com.selsania.permission.C2D_MESSAGE";
  }
}
