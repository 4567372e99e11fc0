/*
 * Holds the authority string from which S.uri builds every content URI root.
 */
package com.draletro.db;

public class Authority {
    public static final String AUTHORITY = "com.listick";
}
