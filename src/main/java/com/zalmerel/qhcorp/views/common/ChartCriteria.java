/*
 * Declares six named constants with no fields or behavior attached.
 */
package com.zalmerel.qhcorp.views.common;

public enum ChartCriteria {

    SUCCESSFUL, TODAY, WEEK, MONTH, RANGE, LINEAR
}
