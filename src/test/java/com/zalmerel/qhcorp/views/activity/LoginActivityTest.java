/*
 * Tests LoginActivity's sign-in against AppServer. setUp starts the server and builds a fresh
 * LoginActivity for each test. signIn() types the credentials and presses the button, and error()
 * reads a field's TextInputLayout error, returning null when none is set. A good sign-in must
 * store the session, the user and the lookup lists. Empty fields must stop before any request, and
 * a wrong password must show the server's message.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.entities.CardTypes;
import com.zalmerel.qhcorp.model.entities.Currency;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.common.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private LoginActivity login;

    @Before
    public void setUp() {
        AppServer.start();
        app = RuntimeEnvironment.getApplication();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    private String error(int labelId) {
        CharSequence error = ((TextInputLayout) login.findViewById(labelId)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signInStoresUserAndUtilitiesThenOpensMain() {
        signIn(AppServer.MERCHANT_EMAIL, AppServer.MERCHANT_PASSWORD);
        Intent[] next = new Intent[1];
        // The one-slot array lets the polling lambda hand back the Intent it found.
        TestSupport.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The session stored is the merchant's id on the server.
        Long merchantId = AppServer.start().getUser(AppServer.MERCHANT_EMAIL).id;
        assertEquals(merchantId, Utils.getSession(app));
        IApplicationController controller = ControllerManager.Instance().getApplicationController(app);
        User stored = controller.getUserInfo(merchantId);
        assertEquals(AppServer.MERCHANT_EMAIL, stored.getUser_email());
        List<String> currencies = new ArrayList<>();
        for (Currency currency : controller.getCurrencies()) currencies.add(currency.getName());
        // Currencies and card types are compared as ordered lists of names, so order must match as
        // well as content.
        assertEquals(AppServer.CURRENCIES, currencies);
        List<String> cardTypes = new ArrayList<>();
        for (CardTypes cardType : controller.getCardTypes()) cardTypes.add(cardType.getName());
        assertEquals(AppServer.CARD_TYPES, cardTypes);
    }

    @Test
    public void emptyFieldShowsItsErrorAndSendsNothing() {
        String required = app.getString(R.string.required_field);
        signIn("", AppServer.MERCHANT_PASSWORD);
        assertEquals(required, error(R.id.email_label));

        // With the email now filled in, the empty password shows its own error.
        signIn(AppServer.MERCHANT_EMAIL, "");
        assertEquals(required, error(R.id.password_label));

        // The credentials are stored right before a request: none was made.
        assertEquals("", Utils.getCredentials(app).first);
        // Neither attempt started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        signIn(AppServer.MERCHANT_EMAIL, "wrong-password");
        // "Invalid Credentials" is the server's text, shown as received; until() polls until it is
        // the latest toast.
        TestSupport.until(() -> "Invalid Credentials".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The session is still -1, so nothing was stored for the failed attempt.
        assertEquals(-1L, (long) Utils.getSession(app));
    }
}
