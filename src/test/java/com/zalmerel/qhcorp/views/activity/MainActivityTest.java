/*
 * Robolectric tests of the main screen against a local payment server. A server started once for
 * the class is seeded with four payments on the first setUp. Each test then opens MainActivity,
 * waits for its sync to list every server payment, and drives the history list, the search, filter
 * and details bottom sheets, or the chart panels. Rows are read by forcing a layout of a
 * RecyclerView and reading its text views by id. Seeding only runs on an empty server and tests
 * add payments, so row counts are read from the server and waits rely on TestSupport.until polling
 * a condition.
 */
package com.zalmerel.qhcorp.views.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.printer.activity.PrinterActivity;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.TestSupport;
import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.Pay;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.views.common.Utils;
import com.zalmerel.qhcorp.views.widget.FiltersBottomSheet;
import com.zalmerel.qhcorp.views.widget.SearchBottomSheet;
import com.zalmerel.qhcorp.views.widget.SeeDetailsBottomSheet;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lecho.lib.hellocharts.view.LineChartView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppServer;

import static com.zalmerel.qhcorp.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A plain card number the server charges; DECLINED_CARD is the one whose payment ends with
     * status Error in the filter test.
     */
    private static final String CARD = "4111111111111111";
    private static final String DECLINED_CARD = AppServer.DECLINED_CARD;

    private Application app;
    private IApplicationController controller;
    /**
     * Set by openMain, and every helper below reads views through it, so a test must call openMain
     * before using them.
     */
    private MainActivity main;

    /** A server of its own: the payments below are all it holds. */
    @BeforeClass
    public static void startServer() {
        // Stopping first discards a server left running by another test class, so this class
        // begins from an empty payment list.
        AppServer.stop();
        AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AppServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so code that checks this permission finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller the app itself uses, so pay and getPaymentBy go through its server calls
        // and its local store.
        controller = ControllerManager.Instance().getApplicationController(app);
        TestSupport.logIn(app);
        // The server outlives single tests, so the four seeds are made only once and later tests
        // also see payments added by earlier ones.
        if (AppServer.start().getPayments().isEmpty()) {
            pay(AppServer.MERCHANT_EMAIL, CARD, "12.34", "USD");
            pay(AppServer.MERCHANT_EMAIL, CARD, "20.00", "EUR");
            // The sub-user's payment; the first test checks that the sync keeps it.
            pay(AppServer.CHILD_EMAIL, CARD, "30.00", "USD");
            // Refused by the server but still recorded, with status Error, as the filter and chart
            // tests expect.
            pay(AppServer.MERCHANT_EMAIL, DECLINED_CARD, "99.01", "USD");
        }
    }


    /** A payment made on the server (stored nowhere on the device). */
    private void pay(String user, String card, String amount, String currency) {
        Pay pay = new Pay();
        pay.name = "ANA MERCHANT";
        pay.card_type = "Visa";
        pay.card = card;
        pay.expiration = "12/30";
        pay.security = "123";
        pay.user_to_pay = user;
        pay.currency = currency;
        pay.amount = amount;
        pay.uuid = UUID.randomUUID().toString();
        // The callback may run off the test thread, hence a thread-safe list; ok is added whether
        // or not the charge went through, so a declined card also ends the wait.
        List<Boolean> done = new CopyOnWriteArrayList<>();
        controller.makePaymentService((ok, result, code) -> done.add(ok), pay);
        // Blocks until the callback has fired, so the payment is on the server before the caller
        // goes on.
        until(() -> !done.isEmpty());
    }

    /** Opens the main screen and waits for its sync to list every payment on the server. */
    private int openMain() {
        // Counted before the activity starts, so the wait below knows how many rows the sync must
        // produce.
        int rows = AppServer.start().getPayments().size();
        // setup() takes the activity to the resumed state.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits on the adapter rather than the server, so later reads see the fully synced list.
        until(() -> history().getAdapter().getItemCount() == rows);
        return rows;
    }

    private RecyclerView history() {
        return main.findViewById(R.id.recycleViewHistory);
    }

    private static View row(RecyclerView list, int position) {
        // With an unbounded height the layout manager places every row, not only those fitting a
        // screen, so any position gets a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // A position with no view holder yields null here and the test fails on the dereference.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> historyAmounts() {
        List<String> amounts = new ArrayList<>();
        // Lays the list out again for each row; amounts come back formatted as the list shows
        // them, such as $12.34.
        for (int i = 0; i < history().getAdapter().getItemCount(); i++) amounts.add(text(row(history(), i), R.id.txtAmount));
        return amounts;
    }

    private Dialog sheet(String tag) {
        // Gives the menu action's fragment transaction and dialog 200 ms of main-looper time
        // before the sheet is looked up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // If no fragment has the tag this throws, which fails the calling test.
        return ((BottomSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void syncsTheUsersAndPaymentsAndListsThemRetryResyncs() {
        int rows = openMain();

        // The sub-user's payment is kept only because the users call stored the sub-user first.
        List<String> names = new ArrayList<>();
        // Reads the user name of each row; rows is the server count that openMain returned.
        for (int i = 0; i < rows; i++) names.add(text(row(history(), i), R.id.txtUser));
        assertTrue(names.contains("Luis Cashier"));
        assertTrue(historyAmounts().contains("$99.01"));

        // Made on the server only, so the list changes only when the retry button on a row
        // re-syncs.
        pay(AppServer.CHILD_EMAIL, CARD, "7.00", "USD");
        row(history(), 0).findViewById(R.id.retrievePayment).performClick();
        // One more row shows the re-sync fetched the new payment.
        until(() -> history().getAdapter().getItemCount() == rows + 1);
        assertTrue(historyAmounts().contains("$7.00"));
    }

    @Test
    public void searchFetchesTheChosenUsersPaymentsOfTheDates() {
        openMain();
        // Added after the screen opened, so the search has to fetch it from the server.
        pay(AppServer.CHILD_EMAIL, CARD, "8.00", "USD");
        int childPayments = 0;
        // Counts the sub-user's payments, including those earlier tests made, to know how many
        // rows the search must return.
        for (AppServer.Payment payment : AppServer.start().getPayments())
            if (payment.user_email.equals(AppServer.CHILD_EMAIL)) childPayments++;

        shadowOf(main).clickMenuItem(R.id.menu_search);
        Dialog dialog = sheet(SearchBottomSheet.TAG);
        Spinner users = dialog.findViewById(R.id.spinnerAllPayment);
        // Item 0 is the all-payments choice and the sub-user's email follows it, so selection 1
        // picks that user.
        assertEquals(app.getString(R.string.all_payment), users.getItemAtPosition(0).toString());
        assertEquals(AppServer.CHILD_EMAIL, users.getItemAtPosition(1).toString());
        users.setSelection(1);
        dialog.findViewById(R.id.btnSearchHistory).performClick();

        // The newest amount appearing shows the search result has replaced the list.
        until(() -> historyAmounts().contains("$8.00"));
        assertEquals(childPayments, history().getAdapter().getItemCount());
        // Every row belongs to the sub-user, so none of the merchant's own payments is in the
        // result.
        for (int i = 0; i < childPayments; i++) assertEquals("Luis Cashier", text(row(history(), i), R.id.txtUser));
    }

    @Test
    public void filterSheetKeepsThePaymentsOfTheChosenStatus() {
        openMain();

        shadowOf(main).clickMenuItem(R.id.menu_filters);
        RecyclerView filters = sheet(FiltersBottomSheet.TAG).findViewById(R.id.recycleViewFilters);
        // Position 4 of the filter list must be the Error status, which guards the click below
        // against a reordered list.
        assertEquals("Error", text(row(filters, 4), R.id.txtFilterName));
        row(filters, 4).performClick();
        // Runs the click's queued work so the filter is saved and the list redrawn before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Error", Utils.getFilter(app));
        // Only the declined seed has status Error, so one row remains.
        assertEquals(1, history().getAdapter().getItemCount());
        assertEquals("$99.01", text(row(history(), 0), R.id.txtAmount));
    }

    @Test
    public void detailsSignSaveSendAndPrintTheVoucher() {
        int rows = openMain();
        // Finds the merchant's 12.34 seed by its amount, since the row order is up to the list.
        int position = historyAmounts().indexOf("$12.34");
        row(history(), position).performClick();
        Dialog dialog = sheet(SeeDetailsBottomSheet.TAG);
        // Index 0 is the first seed, the 12.34 payment, as long as the server lists payments in
        // arrival order.
        Long serverId = AppServer.start().getPayments().get(0).id;
        assertEquals(String.valueOf(serverId), text(dialog.getWindow().getDecorView(), R.id.txtTransactionId));
        assertEquals(AppServer.MERCHANT_EMAIL, text(dialog.getWindow().getDecorView(), R.id.txtEmailUser));

        // A stroke gives the pad content, which save writes to a voucher file on the device.
        sign(dialog.findViewById(R.id.signature_pad));
        dialog.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PaymentHistory payment = controller.getPaymentBy(serverId);
        // The voucher path sits in the local PaymentHistory row and the file is named after the
        // server id, e.g. 7.png for id 7.
        assertEquals(serverId + ".png", new File(payment.getVoucher()).getName());
        assertTrue(new File(payment.getVoucher()).length() > 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageVoucher).getVisibility());

        dialog.findViewById(R.id.send_button).performClick();
        // Send asks for an address in an AlertDialog; ShadowDialog hands back the most recent
        // dialog.
        AlertDialog mail = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.edit1)).setText("client@example.com");
        mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a mail intent whose stream Uri path must be the saved voucher
        // file.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto:client@example.com", send.getData().toString());
        assertEquals(payment.getVoucher(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Print starts PrinterActivity with the voucher as text lines; the first is the
        // transaction id label, a space, the id and a newline.
        dialog.findViewById(R.id.print_button).performClick();
        Intent print = shadowOf(app).getNextStartedActivity();
        assertEquals(PrinterActivity.class.getName(), print.getComponent().getClassName());
        ArrayList<String> lines = print.getStringArrayListExtra("PRINTER_DATA");
        assertEquals(app.getString(R.string.transaction_id) + " " + serverId + "\n", lines.get(0));
        assertTrue(lines.contains(AppServer.MERCHANT_EMAIL));

        // A later sync keeps the voucher saved on the device.
        String voucher = payment.getVoucher();
        // A new payment makes the retry sync write rows again before the voucher is checked once
        // more.
        pay(AppServer.CHILD_EMAIL, CARD, "6.00", "USD");
        row(history(), 0).findViewById(R.id.retrievePayment).performClick();
        until(() -> history().getAdapter().getItemCount() == rows + 1);
        // The row rewritten by the sync still points at the same voucher file.
        assertEquals(voucher, controller.getPaymentBy(serverId).getVoucher());
    }

    @Test
    public void chartsShowTheUsersTotalsPerCriteriaAndCurrencyAndListItsUsers() {
        openMain();
        // Lets the user and chart panels fill in after the list sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        RecyclerView users = main.findViewById(R.id.recycleViewUsers);
        // Only the sub-user is listed, not the merchant itself.
        assertEquals(1, users.getAdapter().getItemCount());
        assertEquals(AppServer.CHILD_EMAIL, text(row(users, 0), R.id.txtEmail));
        // Counted on the server, since earlier tests may have added more of the sub-user's
        // payments.
        long childPayments = AppServer.start().getPayments().stream().filter(payment -> payment.user_email.equals(AppServer.CHILD_EMAIL)).count();
        assertEquals(app.getString(R.string.total_payment) + " " + childPayments, text(row(users, 0), R.id.txtTotalPayment));

        // Successful USD payments of the merchant itself: the declined one and the sub-user's are out.
        View bar = main.findViewById(R.id.barChartContainer);
        // Of all payments only the 12.34 USD seed is the merchant's own and charged, so one order
        // of $12.34.
        assertEquals("$12.34", text(bar, R.id.txtValueAmount));
        assertEquals("1", text(bar, R.id.txtValueOrders));

        RecyclerView currencies = main.findViewById(R.id.recycleViewCurrency);
        // Row 1 of the currency list is EUR; with the Today criteria this leaves just the 20.00
        // EUR seed.
        assertEquals("EUR", text(row(currencies, 1), R.id.txtFilterName));
        row(currencies, 1).performClick();
        main.findViewById(R.id.criteriaToday).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("EUR", Utils.getCurrency(app));
        assertEquals("$20.00", text(bar, R.id.txtValueAmount));
        // Bar and pie panels show the same total, and the amount text keeps its $ sign even for
        // EUR.
        assertEquals("$20.00", text(main.findViewById(R.id.pieChartContainer), R.id.txtValueAmount));
        LineChartView line = main.findViewById(R.id.lineChartContainer).findViewById(R.id.lineChart);
        // The first point of the first line carries the same 20, within 0.001.
        assertEquals(20f, line.getLineChartData().getLines().get(0).getValues().get(0).getY(), 0.001);
    }

    /**
     * Draws one six-point stroke, DOWN at the first point, UP at the last and MOVE between, 20 ms
     * apart, so the pad holds a signature.
     */
    private static void sign(SignaturePad pad) {
        long time = SystemClock.uptimeMillis();
        float[][] stroke = {{10, 10}, {30, 25}, {50, 15}, {70, 40}, {90, 20}, {110, 35}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, stroke[i][0], stroke[i][1], 0));
        }
    }
}
