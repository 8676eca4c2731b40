/*
 * Gson model of two string lists, available currencies and card types; an absent key leaves its
 * list null, not empty.
 */
package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Utilities {

    @SerializedName("available_currencies")
    public ArrayList<String> available_currencies;
    @SerializedName("available_card_types")
    public ArrayList<String> available_card_types;

}
