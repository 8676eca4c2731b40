package com.zalmerel.qhcorp.controller.api;

import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import java.util.List;

/**
 * A filter over the payment history.
 */
public interface IFilter {
    List<PaymentHistory> applyFilterPureFunction(List<PaymentHistory> toFilter);
}
