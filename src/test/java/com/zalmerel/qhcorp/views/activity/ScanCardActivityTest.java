/*
 * Robolectric tests of the card-present payment flow. ScanCardActivity walks AmountFragment,
 * TipsFragment and ScanCardFragment, then reads a card that SimulatedCard presents by chip,
 * contactless or swipe. It shows ConfirmPaymentFragment for a signature, sends the payment to the
 * local server and ends on InvoiceFragment with print, mail and done actions. startPayment and
 * readSignAndPay drive the shared steps, and runUntil advances the main looper so reader polls,
 * timers and delayed requests run. The last test drives the chip and contactless readers directly,
 * without an activity.
 */
package com.zalmerel.qhcorp.views.activity;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.obtatec.cloudpos.service.SimulatedCard;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.impl.icCardEMV;
import com.zalmerel.qhcorp.controller.impl.rfCardEMV;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.fragment.AmountFragment;
import com.zalmerel.qhcorp.views.fragment.ConfirmPaymentFragment;
import com.zalmerel.qhcorp.views.fragment.InvoiceFragment;
import com.zalmerel.qhcorp.views.fragment.ScanCardFragment;
import com.zalmerel.qhcorp.views.fragment.TipsFragment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AppServer;

import static com.zalmerel.qhcorp.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A terminal's screen: on Robolectric's smaller default one the signature pad gets no height
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScanCardActivityTest {

    private Application app;
    private AppServer server;
    /**
     * Built by each test, through startPayment or directly, since the amount steps differ.
     */
    private ScanCardActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        TestSupport.logIn(app);
    }

    @After
    public void tearDown() {
        // Removes the presented card so that no reader poll in the next test finds it.
        SimulatedCard.remove();
    }

    @AfterClass
    public static void stopServer() {
        AppServer.stop();
    }


    /** Lets the clock run (delays, timers, the readers' polls) until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private Fragment step() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private void next() {
        // One button advances every step, and idle runs its click handling before the step is
        // checked.
        activity.findViewById(R.id.scan_card_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Amount and tip steps, up to the card reading step. */
    private void startPayment(String amount, int tipButton, String customTip) {
        // setup() takes the activity to the resumed state with the amount step first.
        activity = Robolectric.buildActivity(ScanCardActivity.class).setup().get();
        assertTrue(step() instanceof AmountFragment);
        ((EditText) activity.findViewById(R.id.mc_amount)).setText(amount);
        next();
        assertTrue(step() instanceof TipsFragment);
        // tipButton is the id of a preset or custom tip button; customTip is typed only when
        // given, which is null for presets.
        activity.findViewById(tipButton).performClick();
        if (customTip != null) {
            ((EditText) activity.findViewById(R.id.mc_custom_tip)).setText(customTip);
        }
        next();
        assertTrue(step() instanceof ScanCardFragment);
    }

    /** Reads the presented card, checks the confirm step, signs and pays. */
    private void readSignAndPay(String name, String expiration, String card) {
        // Waits through the reader's polls until the card data has moved the flow to the confirm
        // step.
        runUntil(() -> step() instanceof ConfirmPaymentFragment);
        assertEquals(name, ((TextView) activity.findViewById(R.id.txtNameOnCard)).getText().toString());
        assertEquals(expiration, ((TextView) activity.findViewById(R.id.txtExpiration)).getText().toString());
        assertEquals(card, ((TextView) activity.findViewById(R.id.txtCardType)).getText().toString());
        SignaturePad pad = activity.findViewById(R.id.signature_pad);
        // Waits until the pad has been laid out with a width and a height.
        runUntil(() -> pad.getWidth() > 0 && pad.getHeight() > 0);
        sign(pad);
        // Taps pay; the server request follows later, so callers wait for its result.
        next();
    }

    private static void sign(SignaturePad pad) {
        long time = SystemClock.uptimeMillis();
        float[][] stroke = {{10, 10}, {30, 25}, {50, 15}, {70, 40}, {90, 20}, {110, 35}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, stroke[i][0], stroke[i][1], 0));
        }
        // Failing here shows a stroke that did not register before any payment is tried.
        assertFalse(pad.isEmpty());
    }

    private AppServer.Payment lastPayment() {
        List<AppServer.Payment> payments = server.getPayments();
        // The newest payment, provided the server appends in arrival order; an empty list throws
        // here.
        return payments.get(payments.size() - 1);
    }

    @Test
    public void chipCardPaymentPrintsAndMailsTheInvoice() {
        activity = Robolectric.buildActivity(ScanCardActivity.class).setup().get();
        // Zero is refused
        ((EditText) activity.findViewById(R.id.mc_amount)).setText("0");
        next();
        assertTrue(step() instanceof AmountFragment);
        // Zero keeps the amount step and sets invalid_credit on the amount layout.
        assertEquals(app.getString(R.string.invalid_credit), ((TextInputLayout) activity.findViewById(R.id.mc_amount_label)).getError().toString());

        ((EditText) activity.findViewById(R.id.mc_amount)).setText("20");
        next();
        activity.findViewById(R.id.tip_15).performClick();
        // A 15% tip on 20 is 3, so the total reads $23.00.
        assertEquals("$23.00", ((TextView) activity.findViewById(R.id.mc_tips_total_amount)).getText().toString());
        next();
        assertTrue(step() instanceof ScanCardFragment);

        // Expiry given year first (2812) and name as surname/given; the confirm step must show
        // 1228 and the name reordered.
        SimulatedCard.present(SimulatedCard.Entry.CHIP, "4111111111111111", "2812", "DOE/JOHN");
        readSignAndPay("JOHN DOE", "1228", "Visa - 1111");
        runUntil(() -> step() instanceof InvoiceFragment);

        AppServer.Payment payment = lastPayment();
        assertEquals("Charged", payment.status);
        // The amount sent is the total with the tip, 23.0, while the tip travels as the text 3.0.
        assertEquals(23.0, payment.amount, 0.001);
        assertEquals("3.0", payment.tips);
        assertEquals("JOHN DOE", payment.card_name);
        assertEquals("1228", payment.expiration);
        assertTrue(payment.card_number.endsWith("1111"));
        // The signature drawn on the confirm step is sent with the payment.
        assertNotNull(payment.signature);
        // The invoice shows the id the server gave the payment.
        assertEquals(String.valueOf(payment.id), ((TextView) activity.findViewById(R.id.invoice_id)).getText().toString());

        // Print on the terminal: the invoice lines and the signature
        // The printout needs the merchant's user info, which the invoice step asks for on arrival
        runUntil(() -> ReflectionHelpers.getField(step(), "userInfo") != null);
        activity.findViewById(R.id.invoice_print_button).performClick();
        // The terminal's print manager records what was printed: text lines, the merchant company
        // first, plus the signature as a Bitmap.
        List<String> lines = DeviceServiceManager.getInstance().getPrintManager().getPrintedText();
        assertEquals(payment.merchant_company, lines.get(0));
        assertTrue(lines.contains("Total: $23.00"));
        // The card number is printed with all but its last four digits masked.
        assertTrue(lines.contains("Card number: xxxx 1111"));
        assertTrue(DeviceServiceManager.getInstance().getPrintManager().getPrinted().stream().anyMatch(item -> item instanceof Bitmap));

        // Send the invoice by mail: empty and malformed addresses are refused
        EditText email = activity.findViewById(R.id.invoice_email);
        activity.findViewById(R.id.invoice_send_button).performClick();
        assertEquals(app.getString(R.string.invalid_email), email.getError().toString());
        email.setText("customer@");
        activity.findViewById(R.id.invoice_send_button).performClick();
        assertEquals(app.getString(R.string.invalid_email), email.getError().toString());
        // Neither refused address reached the server as an invoice request.
        assertTrue(server.getInvoiceRequests().isEmpty());
        email.setText("customer@example.com");
        activity.findViewById(R.id.invoice_send_button).performClick();
        runUntil(() -> !server.getInvoiceRequests().isEmpty());
        // The request names the payment by its uuid and carries the typed address.
        assertEquals(payment.uuid, server.getInvoiceRequests().get(0).uuid);
        assertEquals("customer@example.com", server.getInvoiceRequests().get(0).user_email);

        activity.findViewById(R.id.invoice_done_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactlessCardPaymentWithCustomTip() {
        startPayment("12.50", R.id.tip_custom, "2.5");
        // Contactless reading is switched on by default on the card step.
        assertTrue(((Switch) activity.findViewById(R.id.contactless)).isChecked());
        SimulatedCard.present(SimulatedCard.Entry.CONTACTLESS, "5555555555554444", "2701", "ROE/JANE");
        // A 5555 number is read as MasterCard, and 2701 shows as 0127.
        readSignAndPay("JANE ROE", "0127", "MasterCard - 4444");
        runUntil(() -> step() instanceof InvoiceFragment);
        assertEquals("MasterCard", lastPayment().card_type);
        // 12.50 plus the custom 2.5 tip gives 15.0.
        assertEquals(15.0, lastPayment().amount, 0.001);
        assertEquals("2.5", lastPayment().tips);
    }

    @Test
    public void magneticStripeCardPayment() {
        startPayment("40", R.id.tip_10, null);
        // A 378282 number is read as American Express; a swipe gets the same expiry and name
        // reordering as a chip read.
        SimulatedCard.present(SimulatedCard.Entry.SWIPE, "378282246310005", "2903", "SMITH/ANNA");
        readSignAndPay("ANNA SMITH", "0329", "American Express - 0005");
        runUntil(() -> step() instanceof InvoiceFragment);
        assertEquals("American Express", lastPayment().card_type);
        // 40 with a 10% tip: 40 + 4 = 44.0.
        assertEquals(44.0, lastPayment().amount, 0.001);
    }

    @Test
    public void chipCardNameWithoutSlashIsRead() {
        startPayment("30", R.id.tip_none, null);
        // A name with no slash is shown unchanged rather than reordered.
        SimulatedCard.present(SimulatedCard.Entry.CHIP, "4111111111111111", "2812", "JOHN DOE");
        runUntil(() -> step() instanceof ConfirmPaymentFragment);
        assertEquals("JOHN DOE", ((TextView) activity.findViewById(R.id.txtNameOnCard)).getText().toString());
    }

    @Test
    public void swipedCardNameWithoutSlashIsRead() {
        startPayment("40", R.id.tip_none, null);
        SimulatedCard.present(SimulatedCard.Entry.SWIPE, "378282246310005", "2903", "ANNA SMITH");
        runUntil(() -> step() instanceof ConfirmPaymentFragment);
        assertEquals("ANNA SMITH", ((TextView) activity.findViewById(R.id.txtNameOnCard)).getText().toString());
    }

    @Test
    public void swipeAfterAChipReadChangesNothing() {
        startPayment("30", R.id.tip_none, null);
        SimulatedCard.present(SimulatedCard.Entry.CHIP, "4111111111111111", "2812", "DOE/JOHN");
        runUntil(() -> step() instanceof ConfirmPaymentFragment);
        // The magnetic search must have ended with the chip read
        SimulatedCard.present(SimulatedCard.Entry.SWIPE, "378282246310005", "2903", "SMITH/ANNA");
        // A full second of polls, any of which would pick up the swipe if the magnetic search were
        // still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The confirm step still shows the chip card, and the payment goes out with it.
        readSignAndPay("JOHN DOE", "1228", "Visa - 1111");
        runUntil(() -> step() instanceof InvoiceFragment);
        assertTrue(lastPayment().card_number.endsWith("1111"));
    }

    @Test
    public void declinedPaymentShowsItsMessage() {
        startPayment("30", R.id.tip_none, null);
        SimulatedCard.present(SimulatedCard.Entry.CHIP, AppServer.DECLINED_CARD, "2812", "DOE/JOHN");
        // The declined test number ends in 0002.
        readSignAndPay("JOHN DOE", "1228", "Visa - 0002");
        TextView error = activity.findViewById(R.id.mc_error_details);
        runUntil(() -> error.getText().length() > 0);
        // The decline text is shown while the flow stays on the confirm step.
        assertEquals(app.getString(R.string.transaction_declined), error.getText().toString());
        assertTrue(step() instanceof ConfirmPaymentFragment);
        // The server still recorded the attempt, with status Error.
        assertEquals("Error", lastPayment().status);
    }

    @Test
    public void aLonePointIsRefusedAsZeroIs() {
        activity = Robolectric.buildActivity(ScanCardActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mc_amount)).setText(".");
        next();
        assertEquals(app.getString(R.string.invalid_credit), ((TextInputLayout) activity.findViewById(R.id.mc_amount_label)).getError().toString());
    }

    @Test
    public void invoicePrintsBeforeItsUserInfoRequestAnswers() throws Exception {
        startPayment("10", R.id.tip_none, null);
        SimulatedCard.present(SimulatedCard.Entry.CHIP, "4111111111111111", "2812", "DOE/JOHN");
        readSignAndPay("JOHN DOE", "1228", "Visa - 1111");
        // Task by task, so that the tap comes before the invoice step's user info request answers
        for (int i = 0; i < 10000 && !(step() instanceof InvoiceFragment); i++) {
            // Runs one queued main-looper task at a time, without moving the clock ahead.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Gives other threads time to answer between tasks; the 10000 bound keeps a stuck flow
            // from hanging the test.
            Thread.sleep(1);
        }
        activity.findViewById(R.id.invoice_print_button).performClick();
        // The merchant's phone number is printed even though the tap came before the invoice
        // step's user info request answered.
        assertTrue(DeviceServiceManager.getInstance().getPrintManager().getPrintedText().contains(server.getUser(AppServer.MERCHANT_EMAIL).phone_number));
    }

    @Test
    public void failedTokenRenewalLetsTheUserGoBack() {
        startPayment("30", R.id.tip_none, null);
        // Expired before the card is read, so the payment request is refused and a token renewal
        // follows.
        Utils.setToken(app, "expired");
        SimulatedCard.present(SimulatedCard.Entry.CHIP, "4111111111111111", "2812", "DOE/JOHN");
        readSignAndPay("JOHN DOE", "1228", "Visa - 1111");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the payment request (403) goes out
        // The network is gone when the token is renewed.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the info of both network types leaves the renewal with no connection.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The toast shows the renewal failed for lack of a connection.
        until(() -> app.getString(R.string.no_mobile_data_connection).equals(ShadowToast.getTextOfLatestToast()));

        // The card is removed first, so the card step does not read it again as soon as it
        // returns.
        SimulatedCard.remove();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back from the failed payment returns to the card step and does not leave the
        // activity.
        assertTrue(step() instanceof ScanCardFragment);
    }

    /** The PSE and PPSE selects (Lc 14, the directory's name) find no directory on these cards. */
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    @Test
    public void cardWithoutDirectoryIsReadThroughTheKnownApplications() {
        SimulatedCard.present(SimulatedCard.Entry.CHIP, "4111111111111111", "2812", "DOE/JOHN");
        // Commands whose byte 4 is 14 get NOT_FOUND, and every other command reaches the simulated
        // card through super; the second argument is null.
        icCardEMV chip = new icCardEMV(new AidlICCard() {
            @Override
            public byte[] apduComm(byte[] apdu) throws RemoteException {
                return apdu[4] == 14 ? NOT_FOUND : super.apduComm(apdu);
            }
        }, null);
        // Opened by hand, since no activity drives this reader here.
        chip.openDev();
        assertTrue(chip.isCardPresent());
        // The result begins with the presented card's number, so the card was read through the
        // known applications after the directory selects failed.
        assertEquals("4111111111111111D281220100000F|444F452F4A4F484E", chip.startProcessingCard());

        SimulatedCard.present(SimulatedCard.Entry.CONTACTLESS, "5555555555554444", "2701", "ROE/JANE");
        // The contactless reader gets the same wrapping, so it has to fall back the same way.
        rfCardEMV contactless = new rfCardEMV(new AidlRFCard() {
            @Override
            public byte[] apduComm(byte[] apdu) throws RemoteException {
                return apdu[4] == 14 ? NOT_FOUND : super.apduComm(apdu);
            }
        }, null);
        contactless.openDev();
        assertTrue(contactless.isCardPresent());
        assertEquals("5555555555554444D270120100000F|524F452F4A414E45", contactless.startProcessingCard());
    }
}
