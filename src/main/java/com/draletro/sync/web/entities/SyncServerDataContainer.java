/*
 * Holds changed lists, a Long-to-Long remap, removed ids and error fields, plus a check for an
 * answer that carries nothing to apply.
 */
package com.draletro.sync.web.entities;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SyncServerDataContainer {
    private ListSyncInfo[] changedLists;
    private Map<Long, Long> remap;
    /**
     * Gson fills this field from the JSON key removedLists rather than from the Java field name.
     */
    @SerializedName("removedLists")
    private long[] removed;

    private int errorCode;
    private String errorMessage;

    public Map<Long, Long> getRemap() {
        return remap;
    }

    public long[] getRemoved() {
        return removed;
    }

    public ListSyncInfo[] getChangedLists() {
        return changedLists;
    }

    /**
     * Inspects the argument, not this object. It is true only when all three collections are null
     * or empty; for example, a single removed id makes it false.
     */
    public boolean isEmptyResult(SyncServerDataContainer result) {
        return (result.getChangedLists() == null || result.getChangedLists().length == 0)
                && (result.getRemap() == null || result.getRemap().isEmpty())
                && (result.getRemoved() == null || result.getRemoved().length == 0);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
