/*
 * Gson model for a payment. Card data, amount and tips are all strings, so mapping does no number
 * conversion on them; only status is numeric, as a nullable Long.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class Pay {
    @SerializedName("name")
    public String name;
    @SerializedName("card_type")
    public String card_type;
    @SerializedName("card")
    public String card;
    @SerializedName("expiration")
    public String expiration;
    @SerializedName("security")
    public String security;
    @SerializedName("user_to_pay")
    public String user_to_pay;
    @SerializedName("currency")
    public String currency;
    @SerializedName("amount")
    public String amount;
    @SerializedName("tips")
    public String tips;
    @SerializedName("notes")
    public String notes;
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("status")
    public Long status;
}
