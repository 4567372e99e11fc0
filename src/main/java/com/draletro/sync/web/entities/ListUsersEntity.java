/*
 * Holds an array of user strings with its own error code and message, repeating the base answer
 * fields instead of extending BaseAnswerEntity.
 */
package com.draletro.sync.web.entities;

public class ListUsersEntity {
    private String[] users;
    private int errorCode;
    private String errorMessage;

    public String[] getUsers() {
        return users;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
