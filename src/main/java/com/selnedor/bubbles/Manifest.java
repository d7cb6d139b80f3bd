package com.selnedor.bubbles;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name is the application id with a suffix.
   */
  public static final class permission {
    /**
     * Permission required to receive GCM intents.
     */
    public static final String C2D_MESSAGE = "com.selnedor.bubbleshootix.permission.C2D_MESSAGE";
  }
}
