package com.zalmerel.qhcorp.model.entities;

/**
 * An available card type name, stored as a row of table CARD_TYPES.
 */
public class CardTypes {

    private Long id;

    private String name;

    public CardTypes() {
    }

    public CardTypes(Long id, String name) {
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
