package com.zalmerel.qhcorp.controller.api;

import android.os.Bundle;

/**
 * A chart that shows the totals for a criteria.
 */
public interface IChart {
    void successful(Bundle args);

    void today(Bundle args);

    void week(Bundle args);

    void month(Bundle args);
}
