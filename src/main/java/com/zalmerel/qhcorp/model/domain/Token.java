/*
 * Gson model holding both the token fields and the error fields, so a success reply and an error
 * reply map to the same class; expires_in is a nullable Long.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class Token {
    @SerializedName("access_token")
    public String access_token;
    @SerializedName("token_type")
    public String token_type;
    @SerializedName("expires_in")
    public Long expires_in;
    @SerializedName("error")
    public String error;
    @SerializedName("error_description")
    public String error_description;
}
