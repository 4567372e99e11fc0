/*
 * Adds an array of feature strings to the base error fields; the array stays null if nothing fills
 * it.
 */
package com.draletro.sync.web.entities;

public class GetFeaturesEntity extends BaseAnswerEntity {
    private String[] features;

    public String[] getFeatures() {
        return features;
    }
}
