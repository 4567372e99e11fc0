/*
 * Read-only holder of an integer error code and message; CheckTrialEntity, GetFeaturesEntity and
 * ServerTimeEntity extend it with their own fields.
 */
package com.draletro.sync.web.entities;

public class BaseAnswerEntity {
    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
