package com.draletro.sync.web.entities;

/**
 * Answer to sign-up and sign-in; the token identifies the session in later calls.
 */
public class SignUpInEntity extends BaseAnswerEntity {
    private String token;

    public String getToken() {
        return token;
    }
}
