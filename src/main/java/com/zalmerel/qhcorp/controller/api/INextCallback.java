package com.zalmerel.qhcorp.controller.api;

/**
 * Goes on to the next step.
 */
public interface INextCallback {
    void Next();
}
