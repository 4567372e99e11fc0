/*
 * Adds an install time, which can also be set afterwards, and a nullable trial flag to the base
 * error fields.
 */
package com.draletro.sync.web.entities;

public class CheckTrialEntity extends BaseAnswerEntity {
    private long dateInstall;
    private Boolean trial;

    public long getDateInstall() {
        return dateInstall;
    }

    public void setDateInstall(long dateInstall) {
        this.dateInstall = dateInstall;
    }

    public boolean isTrial() {
        // A null flag reads as true, so an answer that carries no trial value counts as a trial.
        return trial == null ? true : trial;
    }
}
