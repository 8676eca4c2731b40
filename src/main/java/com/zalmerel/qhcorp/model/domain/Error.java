/*
 * Gson model of an error reply with a numeric status, code, message and more_info; absent keys
 * leave null.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class Error {
    @SerializedName("status")
    public Long status;
    @SerializedName("code")
    public String code;
    @SerializedName("message")
    public String message;
    @SerializedName("more_info")
    public String more_info;
}
