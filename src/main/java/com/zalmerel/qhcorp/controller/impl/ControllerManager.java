/*
 * Lazily built singleton that hands out the controllers. Instance() creates it under the class
 * lock. The connectivity and file controllers are made with it and returned on every call. The
 * application controller is cached together with the application context it was built for.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.content.Context;

import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.api.IConnectivityController;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.api.IFileController;

/**
 * Single holder of the controllers. The application controller is made on first use, since its
 * constructor asks for this manager, and again when the application changes.
 */
public class ControllerManager implements IControllerManager {

    private static ControllerManager instance;

    private IApplicationController applicationController;
    private Context applicationContext;
    private final IConnectivityController connectivityController = new ConnectivityController();
    private final IFileController fileController = new FileController();

    public static synchronized ControllerManager Instance() {
        if (instance == null) {
            instance = new ControllerManager();
        }
        return instance;
    }

    @Override
    public synchronized IApplicationController getApplicationController(Context context) {
        // Application contexts are compared by reference; a new one replaces the cached
        // controller.
        if (applicationController == null || applicationContext != context.getApplicationContext()) {
            applicationContext = context.getApplicationContext();
            // The caller's context is passed as given, which may be an Activity, while the cache
            // key is its application context.
            applicationController = new ApplicationController(context);
        }
        return applicationController;
    }

    @Override
    public IFileController getFileController(Context context) {
        // The context is unused; every caller gets the same FileController.
        return fileController;
    }

    @Override
    public IConnectivityController getConnectionController() {
        return connectivityController;
    }
}
