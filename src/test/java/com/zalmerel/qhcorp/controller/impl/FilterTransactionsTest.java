/*
 * Checks FilterTransactions with a status filter followed by a name filter over four payments. The
 * results come back newest first by date and time: on the same day, captured at 17:30 comes before
 * charged at 09:00.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.app.Application;

import com.zalmerel.qhcorp.R;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FilterTransactionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static PaymentHistory payment(String name, String status, String date) {
        PaymentHistory payment = new PaymentHistory();
        payment.setName(name);
        payment.setStatus(status);
        payment.setDate(date);
        return payment;
    }

    private final PaymentHistory charged = payment("Ana Merchant", "Charged", "03/02/2024 09:00");
    private final PaymentHistory captured = payment("Luis Cashier", "Captured", "03/02/2024 17:30");
    private final PaymentHistory error = payment("Luis Cashier", "Error", "03/01/2024 12:00");
    private final PaymentHistory pending = payment("Ana Merchant", "Pending", "03/03/2024 08:00");
    private final List<PaymentHistory> payments = Arrays.asList(charged, captured, error, pending);

    /**
     * Builds a new chain on each call, with the status filter added before the name filter.
     */
    private List<PaymentHistory> filter(String status, String name) {
        FilterTransactions filterTransactions = new FilterTransactions();
        filterTransactions.addFilter(new FilterByStatus(status, app));
        filterTransactions.addFilter(new FilterByName(name, app));
        return filterTransactions.applyFilter(payments);
    }

    @Test
    public void statusKeysKeepTheirPaymentsNewestFirst() {
        String all = app.getString(R.string.all_payment);
        // Status All with the all_payment name returns the very same list instance, not a copy.
        assertSame(payments, filter("All", all));
        // The key "successful" keeps the charged and captured ones.
        assertEquals(Arrays.asList(captured, charged), filter("successful", all));
        // Only the Error payment is kept for its status, and the successful ones are left out.
        assertEquals(Arrays.asList(error), filter("Error", all));
    }

    @Test
    public void lowerCaseStatusKeepsThatStatus() {
        // Status matching ignores case, so error keeps the Error payment.
        assertEquals(Arrays.asList(error), filter("error", app.getString(R.string.all_payment)));
    }

    @Test
    public void nameKeepsThatUsersPaymentsAfterTheStatus() {
        // Name matching ignores case too, and the name only narrows what the status kept, so
        // Luis's successful payment is the captured one alone.
        assertEquals(Arrays.asList(captured, error), filter("All", "luis cashier"));
        assertEquals(Arrays.asList(captured), filter("successful", "Luis Cashier"));
    }
}
