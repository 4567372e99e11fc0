package com.draletro.sync.web.entities;

/**
 * One product of the server's catalogue with its category.
 */
public class CatalogueObject {
    private String category;
    private String name;

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }
}
