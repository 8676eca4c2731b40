package com.zalmerel.qhcorp.controller.impl;

import android.content.Context;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.controller.api.IFilter;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FilterByName implements IFilter {

    private final String filterValue;
    private final Context context;

    public FilterByName(String nameToFilter, Context context) {
        this.filterValue = nameToFilter;
        this.context = context;
    }

    @Override
    public List<PaymentHistory> applyFilterPureFunction(List<PaymentHistory> toFilter) {

        List<PaymentHistory> pays = new ArrayList<>();
        if (filterValue.toLowerCase().equals(context.getString(R.string.all_payment).toLowerCase())) {
            return toFilter;
        }

        for (PaymentHistory pay : toFilter) {
            if (checkByName(pay.getName(), filterValue)) {
                pays.add(pay);
            }
        }
        // Sorting happens only on the filtered copy, by the date parsed with pattern "MM/dd/yyyy
        // HH:mm". The direction depends on Utils.compareToDate.
        Collections.sort(pays, new Comparator<PaymentHistory>() {
            @Override
            public int compare(PaymentHistory o1, PaymentHistory o2) {
                Date date1 = Utils.convertStringToDate(o1.getDate(), "MM/dd/yyyy HH:mm");
                Date date2 = Utils.convertStringToDate(o2.getDate(), "MM/dd/yyyy HH:mm");
                return Utils.compareToDate(date1, date2);
            }
        });

        return pays;
    }

    private boolean checkByName(String aName, String filter) {
        // This is an exact match that ignores case, not a substring match.
        return filter.toLowerCase().equals(aName.toLowerCase());
    }
}
