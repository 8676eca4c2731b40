package com.zalmerel.qhcorp.controller.api;

/**
 * Search of the payment history.
 */
public interface ISearchController {
}
