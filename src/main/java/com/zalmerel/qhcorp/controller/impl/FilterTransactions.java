package com.zalmerel.qhcorp.controller.impl;

import com.zalmerel.qhcorp.controller.api.IFilter;
import com.zalmerel.qhcorp.controller.api.IFilterTransactions;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds filters in the order they were added and chains them.
 */
public class FilterTransactions implements IFilterTransactions {

    private final List<IFilter> filterList;

    public FilterTransactions() {
        filterList = new ArrayList<>();
    }

    @Override
    public void addFilter(IFilter filter) {
        filterList.add(filter);
    }

    @Override
    public void removeFilter(IFilter filter) {
        // Removes the first filter equal to the argument.
        filterList.remove(filter);
    }

    @Override
    public List<PaymentHistory> applyFilter(List<PaymentHistory> toFilter) {

        // Each filter receives the previous filter's output. With no filters, the same list
        // instance is returned. The final order comes from the last filter that sorted.
        List<PaymentHistory> resultantList = toFilter;

        for (IFilter filter : filterList) {
            resultantList = filter.applyFilterPureFunction(resultantList);
        }

        return resultantList;
    }

    @Override
    public boolean hasFilters() {
        return filterList.size() > 0;
    }

}
