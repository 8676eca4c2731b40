package com.zalmerel.qhcorp.views.impl;

/**
 * Interface searching range
 */
public interface ISearchRange {
    /**
     * Single callback method, called when a range search should run.
     */
    void OnSearchRange();
}
