/*
 * Drives the recover-password bottom sheet from the login screen against a local AppServer. setUp
 * opens the sheet by clicking the recover link and idling the main looper; each test then types an
 * email and presses the recover button. A known email must close the sheet with a notice toast and
 * add exactly one recover request on the server. An unknown email shows a no-match toast and
 * leaves the sheet open, cancelable and with its button enabled. Empty or malformed input shows
 * its field error at once and keeps the sheet.
 */
package com.zalmerel.qhcorp.views.widget;

import android.os.Looper;
import android.widget.EditText;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.views.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordBottomSheetTest {

    private LoginActivity login;
    private RecoverPasswordBottomSheet sheet;

    @Before
    public void setUp() {
        AppServer.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.recover_password).performClick();
        // Showing the sheet commits a fragment transaction only when the main looper runs; without
        // this idle, findFragmentByTag would give null.
        shadowOf(Looper.getMainLooper()).idle();
        sheet = (RecoverPasswordBottomSheet) login.getSupportFragmentManager().findFragmentByTag("RecoverPasswordBottomSheet");
        assertTrue(sheet.getDialog().isShowing());
    }

    private void recover(String email) {
        ((EditText) sheet.getDialog().findViewById(R.id.email)).setText(email);
        sheet.getDialog().findViewById(R.id.btnRecoverPassword).performClick();
    }

    @Test
    public void knownEmailClosesTheSheetWithItsNotice() {
        // Counted before the request, so the check below needs exactly one new recover request
        // whatever earlier tests left on the server.
        int before = AppServer.start().getRecoverRequests().size();
        recover(AppServer.CHILD_EMAIL);
        // The server's answer comes later than the click, so the test waits through
        // TestSupport.until for the notice toast instead of asserting at once.
        TestSupport.until(() -> login.getString(R.string.notification_email).equals(ShadowToast.getTextOfLatestToast()));
        // Idled once more so main-looper work still pending after the toast runs before the sheet
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // A dismissed sheet may no longer hold its dialog, so null also counts as closed.
        assertTrue(sheet.getDialog() == null || !sheet.getDialog().isShowing());
        assertEquals(before + 1, AppServer.start().getRecoverRequests().size());
    }

    @Test
    public void unknownEmailShowsNoMatchAndKeepsTheSheet() {
        recover("nobody@qhcorp.test");
        TestSupport.until(() -> login.getString(R.string.email_no_match_error).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(sheet.getDialog().isShowing());
        assertTrue(sheet.isCancelable());
        assertTrue(sheet.getDialog().findViewById(R.id.btnRecoverPassword).isEnabled());
    }

    @Test
    public void emptyOrMalformedEmailShowsItsErrorAndSendsNothing() {
        recover("");
        // Validation answers at once with a toast, so no waiting is needed.
        assertEquals(login.getString(R.string.required_field), ShadowToast.getTextOfLatestToast());
        recover("merchant-at-qhcorp");
        assertEquals(login.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());

        // The button starts its waiting state only when the request is sent.
        assertTrue(sheet.getDialog().findViewById(R.id.btnRecoverPassword).isEnabled());
        assertTrue(sheet.isCancelable());
        assertTrue(sheet.getDialog().isShowing());
    }
}
