/*
 * Tests CreateUserActivity against AppServer. A valid form, filled and submitted by fill(), must
 * create a user whose parent is the signed-in merchant and open MainActivity. A bad form must show
 * its errors without sending anything. The first test signs in through LoginActivity beforehand,
 * since the created user's parent is checked against that merchant.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

    private Application app;
    private CreateUserActivity form;

    @Before
    public void setUp() {
        AppServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private void set(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Every other field gets a fixed valid value, so each call tests only the email and password
     * pairs given, and the form is submitted at the end.
     */
    private void fill(String email, String emailConfirm, String password, String passwordConfirm) {
        set(R.id.first_name, "Marta");
        set(R.id.last_name, "Cajera");
        set(R.id.email, email);
        set(R.id.email_confirm, emailConfirm);
        set(R.id.description, "Cashier");
        set(R.id.phone_number, "+1 305 555 0199");
        set(R.id.address, "100 Main St, Miami, FL");
        set(R.id.password, password);
        set(R.id.confirm_password, passwordConfirm);
        form.findViewById(R.id.create_user_button).performClick();
    }

    @Test
    public void validFormCreatesTheUserUnderTheLoggedInOneAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(AppServer.MERCHANT_EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(AppServer.MERCHANT_PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // Waiting for the Intent the sign-in starts also consumes it, leaving the next recorded
        // Intent to the form.
        TestSupport.until(() -> shadowOf(app).getNextStartedActivity() != null);

        form = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        // nanoTime makes an address not yet on the server, so reruns do not collide with users
        // created earlier.
        String email = "marta." + System.nanoTime() + "@qhcorp.test";
        fill(email, email, "secret1", "secret1");
        // A one-slot array lets the polling lambda keep the Intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        TestSupport.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(app.getString(R.string.user_was_created), ShadowToast.getTextOfLatestToast());
        AppServer server = AppServer.start();
        AppServer.User created = server.getUser(email);
        // The new user's parent is the id of the merchant who was signed in.
        assertEquals(server.getUser(AppServer.MERCHANT_EMAIL).id, created.parent);
        assertEquals("Marta", created.name);
        assertEquals("+1 305 555 0199", created.phone_number);

        // The new user signs in with the password typed.
        List<Boolean> signedIn = new CopyOnWriteArrayList<>();
        // The callback may run off the test thread, so a thread-safe list collects its result.
        ControllerManager.Instance().getApplicationController(app).loginService((ok, result, code) -> signedIn.add(ok), email, "secret1");
        TestSupport.until(() -> !signedIn.isEmpty());
        assertTrue(signedIn.get(0));
    }

    @Test
    public void emptyFieldsAndDifferingPairsShowTheirErrorsAndSendNothing() {
        form = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        // With every field empty, submitting puts required_field on the first field.
        form.findViewById(R.id.create_user_button).performClick();
        CharSequence error = ((TextInputLayout) form.findViewById(R.id.first_name_label)).getError();
        assertEquals(app.getString(R.string.required_field), String.valueOf(error));

        // The confirmation differs by one letter, so validation stops at the email pair; the next
        // fill gets past it and stops at the passwords.
        fill("marta@qhcorp.test", "marta@qhcorp.tes", "secret1", "secret1");
        assertEquals(app.getString(R.string.email_no_match_error), ShadowToast.getTextOfLatestToast());

        fill("marta@qhcorp.test", "marta@qhcorp.test", "secret1", "secret2");
        assertEquals(app.getString(R.string.password_no_match_error), ShadowToast.getTextOfLatestToast());

        // The progress dialog opens only when the user is sent.
        assertNull(ShadowDialog.getLatestDialog());
        // No activity was started, as no user was sent.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
