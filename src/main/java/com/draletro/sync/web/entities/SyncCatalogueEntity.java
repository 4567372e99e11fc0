/*
 * Bundles an array of CatalogueObject items with a version number, a language string and its own
 * error code and message. All of these are exposed only through getters.
 */
package com.draletro.sync.web.entities;

public class SyncCatalogueEntity {
    private CatalogueObject[] items;
    private long version;
    private int errorCode;
    private String errorMessage;
    private String lang;

    public CatalogueObject[] getItems() {
        return items;
    }

    public long getVersion() {
        return version;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getLang() { return lang; }
}
