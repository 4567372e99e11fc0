package com.bridetix.shoppinglist.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
