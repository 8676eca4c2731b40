package com.zalmerel.qhcorp.controller.api;

/**
 * Click with a value.
 */
public interface IOnClickListener {
    void onClick(Object object);
}
