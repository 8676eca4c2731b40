/*
 * Gson model for one chart point; keys absent from the JSON leave orders at 0 and amount at 0.0.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ChartData {
    @SerializedName("day")
    public Date day;
    @SerializedName("orders")
    public Integer totalOrders = 0;
    @SerializedName("amount")
    public Double totalAmount = 0.0;
}
