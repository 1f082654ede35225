/*
 * Holds the app's custom JPUSH_MESSAGE permission name as a constant.
 */
package com.veltadex.moocmate;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.veltadex.moocmate.permission.JPUSH_MESSAGE";
  }
}
