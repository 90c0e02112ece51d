/*
 * Holds the custom push-message permission name for this application.
 */
package com.be.commotion;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.commotion.CFXJ.permission.C2D_MESSAGE";
  }
}
