package com.zalmerel.qhcorp.controller.api;

import java.util.List;

/**
 * Result of a file download.
 */
public interface IFileResponseCallback {
    void getResult(boolean status, List<byte[]> result, int statusCode);
}
