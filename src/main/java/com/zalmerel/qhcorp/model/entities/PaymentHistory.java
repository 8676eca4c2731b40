/*
 * Plain data holder for one payment, filled either by Gson from server JSON or by
 * PaymentHistoryDao from a database row. PaymentHistoryDao.readEntity calls the 19-argument
 * constructor with cursor columns 0 to 18 in order, and bindValues reads the getters at the same
 * positions, so the constructor's parameter order is tied to the DAO's column order. Every field
 * is a boxed type or a String, so null stands for SQL NULL both when writing and when reading. The
 * no-argument constructor lets Gson or callers start from an empty object and set fields one by
 * one.
 */
package com.zalmerel.qhcorp.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One payment, stored as a row of table PAYMENT_HISTORY. The id is local; the server's
 * payment id (JSON "id") is kept in serverId. date is text "MM/dd/yyyy HH:mm".
 */
public class PaymentHistory {

    /**
     * Because the field is transient, Gson neither reads nor writes it, so a JSON "id" can never
     * overwrite the local key. The DAO fills it on load and after an insert.
     */
    private transient Long id;

    /**
     * Stored as a plain INTEGER column. The table has no foreign key to USER, so nothing in the
     * database checks that this value matches an existing user.
     */
    private Long userId;

    private String user_email;

    private String user_address;

    private String user_phone;

    /**
     * Written with bindDouble into a REAL column, so the value keeps binary floating-point
     * precision when stored and read back.
     */
    private Double amount;

    private String card_name;

    private String card_number;

    private String card_type;

    private String security_code;

    private String currency;

    /**
     * Kept as TEXT in the DATE column, so ordering or comparing on this column compares
     * characters, not points in time.
     */
    private String date;

    private String notes;

    private String status;

    private String voucher;

    private String name;

    private String tips;

    /**
     * Gson maps the JSON key "id" here. In the table it is the SERVER_ID column, which is separate
     * from the local _id key.
     */
    @SerializedName("id")
    private Long serverId;

    /**
     * Stored as TEXT in the UUID column. Nothing in this class generates or checks the value.
     */
    private String uuid;

    public PaymentHistory() {
    }

    /**
     * Parameter order must match PaymentHistoryDao.Properties ordinals 0 to 18, because readEntity
     * passes cursor columns positionally. Reordering parameters here without changing readEntity
     * would put values into the wrong fields without any error.
     */
    public PaymentHistory(Long id, Long userId, String user_email, String user_address, String user_phone, Double amount, String card_name, String card_number, String card_type, String security_code, String currency, String date, String notes, String status, String voucher, String name, String tips, Long serverId, String uuid) {
        this.id = id;
        this.userId = userId;
        this.user_email = user_email;
        this.user_address = user_address;
        this.user_phone = user_phone;
        this.amount = amount;
        this.card_name = card_name;
        this.card_number = card_number;
        this.card_type = card_type;
        this.security_code = security_code;
        this.currency = currency;
        this.date = date;
        this.notes = notes;
        this.status = status;
        this.voucher = voucher;
        this.name = name;
        this.tips = tips;
        this.serverId = serverId;
        this.uuid = uuid;
    }

    /**
     * Null until the entity has been inserted or loaded. PaymentHistoryDao.hasKey checks this
     * value, so it decides whether a save inserts or updates.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getUser_address() {
        return user_address;
    }

    public void setUser_address(String user_address) {
        this.user_address = user_address;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getCard_name() {
        return card_name;
    }

    public void setCard_name(String card_name) {
        this.card_name = card_name;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getSecurity_code() {
        return security_code;
    }

    public void setSecurity_code(String security_code) {
        this.security_code = security_code;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
