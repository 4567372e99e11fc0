/*
 * Exposes the package's custom permission name as a string constant.
 */
package com.bridetix.shoppinglist.lite;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bridetix.shoppinglist.lite.permission.C2D_MESSAGE";
    }
}
