package com.zalmerel.qhcorp.views.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the names of the card types in the payment form's spinner.
 */
public class CardTypeAdapter extends ArrayAdapter<String> {

    public CardTypeAdapter(Context context, int resource, List<String> cardTypes) {
        super(context, resource, cardTypes);
    }
}
