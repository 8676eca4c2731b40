package com.zalmerel.qhcorp.model.entities;

/**
 * An available currency name, stored as a row of table CURRENCY.
 */
public class Currency {

    private Long id;

    private String name;

    public Currency() {
    }

    public Currency(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
