/*
 * Gson model pairing a title with a body text.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class EmailMessage {
    @SerializedName("title")
    public String title;
    @SerializedName("body")
    public String body;
}
