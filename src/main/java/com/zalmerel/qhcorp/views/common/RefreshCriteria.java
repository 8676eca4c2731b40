/*
 * Declares three named constants with no fields or behavior attached.
 */
package com.zalmerel.qhcorp.views.common;

public enum  RefreshCriteria {


    SEARCH, FILTERS, CURRENCY
}
