/*
 * Exposes one permission name, for C2D messages, as a string constant.
 */
package com.draletro.library;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.bridetix.shoppinglist.lite.permission.C2D_MESSAGE";
  }
}
