/*
 * Adds a single long time value to the base error fields.
 */
package com.draletro.sync.web.entities;

public class ServerTimeEntity extends BaseAnswerEntity {
    private long time;

    public long getTime() {
        return time;
    }
}
