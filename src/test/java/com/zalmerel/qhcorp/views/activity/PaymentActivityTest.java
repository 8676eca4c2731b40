/*
 * Robolectric tests of the typed-card payment flow. Each test opens PaymentActivity while logged
 * in and fills PaymentFragment's form. A tap on the pay button moves it to ConfirmPaymentFragment,
 * and the full path signs and taps again so the payment reaches the local server. The error paths
 * check that the form stays on the first step with the right field error, or that an expired
 * session leads to LoginActivity. runUntil advances the main looper in steps, so delayed work runs
 * without real waiting.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.fragment.ConfirmPaymentFragment;
import com.zalmerel.qhcorp.views.fragment.PaymentFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

import static com.zalmerel.qhcorp.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A phone's height: the signature pad takes the room the confirm step leaves.
@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private Application app;
    /**
     * Kept so tests can read the payments the server recorded.
     */
    private AppServer server;
    private PaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        TestSupport.logIn(app);
        activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Runs queued main-looper work so the first step's fragment is attached before fillForm
        // checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @AfterClass
    public static void stopServer() {
        AppServer.stop();
    }


    private Fragment step() {
        // The fragment in the content container is the flow's current step.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private void pay() {
        // The same button advances each step, and idle runs its handlers before the next check.
        activity.findViewById(R.id.pay_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the card form as a user does; the expiry as the card form's month/year picker writes it. */
    public static void fillForm(PaymentActivity activity, String amount, String card) {
        // The form only exists on the first step, so a caller on any other step fails here.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof PaymentFragment);
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        ((Spinner) activity.findViewById(R.id.currency_spinner)).setSelection(1);
        ((EditText) activity.findViewById(R.id.name_on_card)).setText("John Doe");
        CardForm cardForm = activity.findViewById(R.id.card_form);
        cardForm.getCardEditText().setText(card);
        // The expiry field has to be on screen before it is typed into.
        assertTrue(cardForm.getExpirationDateEditText().isShown());
        cardForm.getExpirationDateEditText().setText("122030");
        ((EditText) activity.findViewById(R.id.notes)).setText("Table 4");
    }

    private static void sign(SignaturePad pad) {
        long time = SystemClock.uptimeMillis();
        float[][] stroke = {{10, 10}, {30, 25}, {50, 15}, {70, 40}, {90, 20}, {110, 35}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, stroke[i][0], stroke[i][1], 0));
        }
        // Failing here makes a stroke that did not register show up before the payment is
        // attempted.
        assertFalse(pad.isEmpty());
    }

    /** Lets the clock run (the request starts 500 ms after the tap) until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        until(() -> {
            // Each poll moves the main-looper clock 100 ms ahead and runs what fell due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void typedCardIsConfirmedSignedAndStoredByTheServer() {
        // Counted first, so this test's payment is found at index before, after those of earlier
        // tests.
        int before = server.getPayments().size();
        fillForm(activity, "25.50", "4111111111111111");
        // The card type spinner follows the typed number, and 4111… selects Visa.
        assertEquals("Visa", ((Spinner) activity.findViewById(R.id.type_card_spinner)).getSelectedItem());
        pay();

        assertTrue(step() instanceof ConfirmPaymentFragment);
        // The confirm step shows the type with the last four digits, and the typed 122030 as 1230.
        assertEquals("Visa - 1111", ((TextView) activity.findViewById(R.id.txtCardType)).getText().toString());
        assertEquals("1230", ((TextView) activity.findViewById(R.id.txtExpiration)).getText().toString());
        assertEquals("John Doe", ((TextView) activity.findViewById(R.id.txtNameOnCard)).getText().toString());
        assertEquals("$25.50", ((TextView) activity.findViewById(R.id.txtAmount)).getText().toString());
        SignaturePad pad = activity.findViewById(R.id.signature_pad);
        // Waits for the pad to be laid out, so the stroke lands inside it.
        runUntil(() -> pad.getWidth() > 0);
        sign(pad);
        // After a stroke the hint changes to the clear-pad text.
        assertEquals(app.getString(R.string.clear_pad), ((TextView) activity.findViewById(R.id.hintSigning)).getText().toString());
        pay();

        // Finishing marks the answered payment; the toast and the server record are checked next.
        runUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.payment_was_made), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.getPayments().size());
        // The first payment past those counted at the start, provided the server lists them in
        // arrival order.
        AppServer.Payment payment = server.getPayments().get(before);
        assertEquals("Charged", payment.status);
        assertEquals(25.5, payment.amount, 0.001);
        // Currency spinner position 1, chosen in fillForm, arrives as EUR.
        assertEquals("EUR", payment.currency);
        assertEquals("Visa", payment.card_type);
        // Only the last four digits of the stored card number are checked.
        assertTrue(payment.card_number.endsWith("1111"));
        assertEquals("John Doe", payment.card_name);
        assertEquals("1230", payment.expiration);
        assertEquals("Table 4", payment.notes);
        assertEquals(AppServer.MERCHANT_EMAIL, payment.user_email);
    }

    @Test
    public void shortCardNumberStopsTheFirstStep() {
        // Twelve digits, four short of a 16-digit Visa number, so the form stays on the first step
        // and marks the card field.
        fillForm(activity, "25.50", "411111111111");
        pay();

        assertTrue(step() instanceof PaymentFragment);
        CardForm cardForm = activity.findViewById(R.id.card_form);
        assertEquals(app.getString(R.string.invalid_field), cardForm.getCardEditText().getTextInputLayoutParent().getError().toString());
    }

    @Test
    public void expiredSessionSendsTheUserToLogIn() {
        fillForm(activity, "10", "4111111111111111");
        pay();
        // The first tap reached the confirm step with a valid token; the second sends the request
        // with a token the server refuses.
        Utils.setToken(app, "expired");
        pay();

        runUntil(activity::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The refused session ends the activity and starts the login screen.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyExpiryStopsTheFirstStep() {
        fillForm(activity, "25.50", "4111111111111111");
        CardForm cardForm = activity.findViewById(R.id.card_form);
        // Clearing the expiry after fillForm leaves only that field invalid.
        cardForm.getExpirationDateEditText().setText("");
        pay();

        assertTrue(step() instanceof PaymentFragment);
        assertEquals(app.getString(R.string.invalid_field), cardForm.getExpirationDateEditText().getTextInputLayoutParent().getError().toString());
    }

    @Test
    public void aLonePointAmountIsRefused() {
        // A point with no digits gets the same invalid_credit error on the amount layout that the
        // scan flow gives zero.
        fillForm(activity, ".", "4111111111111111");
        pay();

        assertEquals(app.getString(R.string.invalid_credit), ((TextInputLayout) activity.findViewById(R.id.amount_label)).getError().toString());
    }
}
