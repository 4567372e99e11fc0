/*
 * Holds an error code and message plus a map from string keys to boolean values, repeating the
 * error fields instead of extending the base entity.
 */
package com.draletro.sync.web.entities;

import java.util.Map;

public class ShareListEntity {
    private int errorCode;
    private String errorMessage;

    private Map<String, Boolean> items;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<String, Boolean> getItems() {
        return items;
    }
}
