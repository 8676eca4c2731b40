package com.zalmerel.qhcorp.controller.api;

import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import java.util.List;

/**
 * A set of filters applied in turn.
 */
public interface IFilterTransactions {
    void addFilter(IFilter filter);

    void removeFilter(IFilter filter);

    List<PaymentHistory> applyFilter(List<PaymentHistory> toFilter);

    boolean hasFilters();
}
