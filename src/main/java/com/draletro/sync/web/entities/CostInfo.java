package com.draletro.sync.web.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One expense as exchanged with the server; the price travels under the key "sum", as the client
 * sends it.
 */
public class CostInfo {
    private long id;
    private String comment;
    @SerializedName("sum")
    private double price;
    private String category;
    private long date;
    private String lang;

    public long getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public double getPrice() {
        return price;
    }

    public String getCategory() {
        return category;
    }

    public long getDate() {
        return date;
    }

    public String getLang() {
        return lang;
    }
}
