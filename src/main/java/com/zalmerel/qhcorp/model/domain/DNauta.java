/*
 * Gson model whose JSON keys are fixed by SerializedName. Every field is a boxed or reference
 * type, so any key absent from the JSON leaves null rather than 0 or false.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class DNauta {
    @SerializedName("email")
    public String email;
    @SerializedName("password")
    public String password;
    @SerializedName("credit")
    public Long credit;
    @SerializedName("status")
    public Long status;
    @SerializedName("retrieveAndDelete")
    public Boolean retrieveAndDelete;
    @SerializedName("cloudmailing")
    public String cloudmailing;
    @SerializedName("emailtoken")
    public String emailtoken;
}
