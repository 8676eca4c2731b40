package com.zalmerel.qhcorp.controller.api;

import android.content.Context;

/**
 * Hands out the controllers of the app.
 */
public interface IControllerManager {
    IApplicationController getApplicationController(Context context);

    IFileController getFileController(Context context);

    IConnectivityController getConnectionController();
}
