/*
 * Carries one list's sync data: display values, a server id and sequence, its items, an id remap,
 * and sharing details. Most fields are only read. The local id, the creation flag and the language
 * can also be changed, which lets local bookkeeping be attached to a received record. The color is
 * kept as hex digits without a leading '#'.
 */
package com.draletro.sync.web.entities;

import android.graphics.Color;
import android.text.TextUtils;

import com.draletro.db.PurchaseListItem;

import java.util.Map;

public class ListSyncInfo {
    private String name;
    private int sequence;
    private long id;
    private String color;

    private PurchaseListItem[] items;
    private Map<Long, Long> remap;
    private String lang;
    private int shares;
    private boolean sent;
    private String sender;
    private long localId;
    private boolean isCreated = false;
    private int template;

    public long getId() {
        return id;
    }

    public int getSequence() {
        return sequence;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the '#' and parses the color. For example, "FF0000" yields 0xFFFF0000. A null, empty or
     * malformed value makes the parse throw, and the field is then cleared for good, so this
     * returns 0 and later getColor calls return null.
     */
    public int getIntColor() {
        // an unparsable color is dropped
        try {
            Color.parseColor("#" + color);
        } catch (IllegalArgumentException ex) {
            color = null;
        }

        return TextUtils.isEmpty(color) ? 0 : Color.parseColor("#" + color);
    }

    public String getColor() {
        return color;
    }

    public PurchaseListItem[] getItems() {
        return items;
    }

    public Map<Long, Long> getRemap() {
        return remap;
    }

    public String getLang() {
        return lang;
    }

    public int getShares() { return shares; }

    /**
     * Reports the sent field.
     */
    public boolean getNewListFlag() { return sent; }

    public String getSender() { return sender; }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public boolean getIsCreated() {
        return this.isCreated;
    }

    public void setIsCreated(boolean value) {
        this.isCreated = value;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Only the value 1 marks a template; 0 or any other number reads as false.
     */
    public boolean isTemplate() {
        return this.template == 1;
    }
}
