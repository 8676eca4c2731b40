package com.zalmerel.email;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Switch;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.service.PKService;
import com.zalmerel.qhcorp.views.activity.LoginActivity;
import com.zalmerel.qhcorp.views.common.Utils;

import java.time.Duration;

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

    /**
     * Mail mode on as a user sets it: the login screen's menu opens the settings sheet, whose save
     * stores the switch and the Nauta account and starts PKService, which fetches the server's key.
     */
    public static LoginActivity mailModeOn(Application app, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_option);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the sheet fills itself 100 ms after set-up
        Dialog sheet = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("AppSettingBottomSheet")).getDialog();
        ((Switch) sheet.findViewById(R.id.switchRequestByNauta)).setChecked(true);
        ((EditText) sheet.findViewById(R.id.edtEmailNauta)).setText(email);
        ((EditText) sheet.findViewById(R.id.edtPasswordNauta)).setText(password);
        sheet.findViewById(R.id.btnSaveNauta).performClick();
        runStartedService(app, PKService.class);
        TestSupport.until(() -> !Utils.getPK(app).isEmpty());
        return login;
    }

    /** Runs the next service the app started, which must be of the class given. */
    public static void runStartedService(Application app, Class<? extends IntentService> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
