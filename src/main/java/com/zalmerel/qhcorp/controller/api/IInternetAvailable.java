package com.zalmerel.qhcorp.controller.api;

/**
 * Answer of the internet check.
 */
public interface IInternetAvailable {
    void onInternetAvailable();

    void onNotAvailable();
}
