package com.zalmerel.qhcorp.controller.api;

import com.zalmerel.qhcorp.model.entities.PaymentHistory;

/**
 * Opens the details of a payment.
 */
public interface ISeeDetailsListener {
    void onClick(PaymentHistory payment);
}
