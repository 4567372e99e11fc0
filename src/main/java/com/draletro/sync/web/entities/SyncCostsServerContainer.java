/*
 * Holds CostInfo items, a Long-to-Long remap, a sequence number and error fields, and can test
 * whether a result brings anything to apply.
 */
package com.draletro.sync.web.entities;

import java.util.Map;

public class SyncCostsServerContainer {
    private CostInfo[] items;
    private Map<Long, Long> remap;
    private long sequence;
    private int errorCode;
    private String errorMessage;

    public Map<Long, Long> getRemap() {
        return remap;
    }

    public long getSequence() {
        return sequence;
    }

    public CostInfo[] getItems() {
        return items;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Tests the argument, not this instance. It is true when the items are null or empty and the
     * remap is null or empty, so an answer carrying only a sequence counts as empty.
     */
    public boolean isEmptyResult(SyncCostsServerContainer result) {
        return (result.getItems() == null || result.getItems().length == 0) && (result.getRemap() == null || result
                .getRemap().isEmpty());
    }
}
