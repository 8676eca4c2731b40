package com.zalmerel.email;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.service.PKService;
import com.zalmerel.qhcorp.views.common.Utils;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The mail relay's runs: the server's public key and the IntentServices the app starts. */
public final class MailTestSupport {

    public static final String NAUTA = "cliente@nauta.cu";
    public static final String NAUTA_PASSWORD = "nauta123";

    private MailTestSupport() {
    }

    /** The app fetches the server's public key ("pk") through PKService from URL_PK. */
    public static void fetchPk(Application app) {
        Robolectric.buildIntentService(PKService.class, new Intent(app, PKService.class)).create().handleIntent();
        TestSupport.until(() -> !Utils.getPK(app).isEmpty());
    }

    /** Runs the next service the app started, which must be of the class given. */
    public static void runStartedService(Application app, Class<? extends IntentService> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
