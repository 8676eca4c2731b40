/*
 * Gson model of search filters. Dates stay as strings, and all is a primitive boolean, so an
 * absent key leaves it false.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

public class Search {
    @SerializedName("email")
    public String email;
    @SerializedName("all")
    public boolean all;
    @SerializedName("initial_date")
    public String initial_date;
    @SerializedName("end_date")
    public String end_date;
}
