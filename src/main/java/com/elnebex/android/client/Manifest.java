package com.elnebex.android.client;

/**
 * Holds a permission name string for code that needs it as a constant.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Allows an application to send response messages via messaging apps.
     */
    public static final String SEND_RESPOND_VIA_MESSAGE="android.permission.SEND_RESPOND_VIA_MESSAGE";
  }
}
