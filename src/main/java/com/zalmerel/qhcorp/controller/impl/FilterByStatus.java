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

public class FilterByStatus implements IFilter {

    private final String filterValue;
    private final Context context;

    public FilterByStatus(String statusToFilter, Context context) {
        this.filterValue = statusToFilter;
        this.context = context;
    }

    @Override
    public List<PaymentHistory> applyFilterPureFunction(List<PaymentHistory> toFilter) {

        List<PaymentHistory> pays = new ArrayList<>();
        if (filterValue.toLowerCase().equals(context.getString(R.string.all_key).toLowerCase())) {
            return toFilter;
        }

        for (PaymentHistory pay : toFilter) {
            if (isCheckingStatus(pay.getStatus(), filterValue)) {
                pays.add(pay);
            }
        }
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

    private boolean isCheckingStatus(String aStatus, String filter) {

        try {
            // The filter value "successful" selects payments whose status is "charged" or
            // "captured". Any other value matches the status exactly, ignoring case.
            if (filter.toLowerCase().equals("successful")) {
                if (aStatus.toLowerCase().equals("charged") || aStatus.toLowerCase().equals("captured")) {
                    return true;
                }
            } else if (filter.toLowerCase().equals(aStatus.toLowerCase())) {
                return true;
            }
            return false;

        } catch (NullPointerException e) {
            return false;
        }
    }
}
