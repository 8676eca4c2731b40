package com.zalmerel.qhcorp.trycatch;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The crash library ends its process (Process.killProcess, then System.exit) once it has started the crash
 * screen, restarted or closed the app. On the host that process is the test run: the kill is recorded
 * (ShadowProcess.wasKilled) and the exit left out. Registered for all tests in robolectric.properties.
 */
@Implements(className = "cat.ereza.customactivityoncrash.CustomActivityOnCrash", isInAndroidSdk = false)
public class ShadowCustomActivityOnCrash {

    @Implementation
    protected static void killCurrentProcess() {
        Process.killProcess(Process.myPid());
    }
}
