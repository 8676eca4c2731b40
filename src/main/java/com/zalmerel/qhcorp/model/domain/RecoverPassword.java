/*
 * Gson model that maps a reply holding one response string.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class RecoverPassword {
    @SerializedName("response")
    public String response;
}
