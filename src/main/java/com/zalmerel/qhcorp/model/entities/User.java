/*
 * Holds one user's profile data. Gson fills it from server JSON using the field names, and UserDao
 * fills it from the USER table. The nine persisted fields appear in the constructor in the same
 * order as UserDao's columns 0 to 8, which readEntity relies on. The password field is outside the
 * constructor and has no getter, so it can only be set by the caller and read by reflection, as
 * Gson does. The date is a java.util.Date in memory and a number of milliseconds in the table.
 */
package com.zalmerel.qhcorp.model.entities;

/**
 * A user of the merchant account, stored as a row of table USER. The id is the server's user id;
 * field names follow the server JSON keys read by Gson.
 */
public class User {

    /**
     * Unlike PaymentHistory, this field is not transient, so the id Gson reads from JSON becomes
     * the table's primary key directly. Inserting the same user twice therefore clashes on the
     * key.
     */
    private Long id;

    private String name;

    private String lastname;

    private String user_email;

    private String description;

    private String phone_number;

    private String address;

    /**
     * Stored as a plain INTEGER column, with no constraint linking it to another USER row.
     */
    private Long parent;

    /**
     * UserDao stores this as getTime(), the milliseconds since the Unix epoch, in an INTEGER
     * column, and rebuilds it with new Date when loading.
     */
    private java.util.Date date;

    /** Sent with the create-user request only; not a column of UserDao. */
    private String password;

    public User() {
    }

    /**
     * The nine parameters match UserDao.Properties ordinals 0 to 8, which readEntity passes
     * positionally. The password is not included, so an entity loaded from the database always has
     * a null password.
     */
    public User(Long id, String name, String lastname, String user_email, String description, String phone_number, String address, Long parent, java.util.Date date) {
        this.id = id;
        this.name = name;
        this.lastname = lastname;
        this.user_email = user_email;
        this.description = description;
        this.phone_number = phone_number;
        this.address = address;
        this.parent = parent;
        this.date = date;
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

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    /**
     * Gson writes non-transient fields through reflection, so a password set here is included when
     * this object is serialized, while UserDao never stores it.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
