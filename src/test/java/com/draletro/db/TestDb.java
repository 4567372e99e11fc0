package com.draletro.db;

import java.lang.reflect.Field;

/**
 * Each Robolectric test gets a fresh application and data folder, but DatabaseConnection keeps its
 * helper in a static field; dropping it makes the next call open the new test's database.
 */
public class TestDb {
    public static void reset() throws Exception {
        Field instance = DatabaseConnection.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
