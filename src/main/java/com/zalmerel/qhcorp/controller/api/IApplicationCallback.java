package com.zalmerel.qhcorp.controller.api;

import java.util.List;

/**
 * Result of a server call: the answer (or error texts) and the HTTP status.
 */
public interface IApplicationCallback {
    void getSyncResult(boolean status, List<String> result, int statusCode);
}
