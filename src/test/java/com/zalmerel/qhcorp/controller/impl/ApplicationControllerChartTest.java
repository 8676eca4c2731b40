/*
 * Checks the controller's chart totals against payments inserted straight into its database. Each
 * counted payment has a distinct power-of-two amount, so any sum of them has one bit per payment,
 * and Long.bitCount of the expected amount gives the expected order count. total queries user 1 in
 * USD and asserts that the per-day order counts add up exactly.
 */
package com.zalmerel.qhcorp.controller.impl;

import android.app.Application;

import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.model.domain.ChartData;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.views.common.ChartCriteria;
import com.zalmerel.qhcorp.views.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerChartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final IApplicationController controller = ControllerManager.Instance().getApplicationController(app);

    /**
     * Dates are stored as MM/dd/yyyy text followed by a fixed 08:30 time.
     */
    private void store(Long userId, Date day, String status, String currency, double amount) {
        PaymentHistory payment = new PaymentHistory();
        payment.setUserId(userId);
        payment.setDate(new SimpleDateFormat("MM/dd/yyyy").format(day) + " 08:30");
        payment.setStatus(status);
        payment.setCurrency(currency);
        payment.setAmount(amount);
        controller.getDaoSession().getPaymentHistoryDao().insert(payment);
    }

    /**
     * Counts the expected orders down by each day's totalOrders while summing totalAmount; any
     * leftover other than zero fails.
     */
    private double total(ChartCriteria criteria, int orders) {
        Date today = Utils.startDate(new Date());
        List<ChartData> days = controller.getTotalAndAmountOrders(1L, "USD", today, today, criteria);
        double amount = 0;
        for (ChartData data : days) {
            orders -= data.totalOrders;
            amount += data.totalAmount;
        }
        assertEquals(0, orders);
        return amount;
    }

    /** Successful payments of one user in one currency, per period; a week runs Sunday to Saturday. */
    @Test
    public void totalsCountTheSuccessfulPaymentsOfThePeriod() {
        Calendar now = Calendar.getInstance();
        Date today = now.getTime();
        // DAY_OF_WEEK minus SUNDAY is the number of days since Sunday; on a Wednesday that is 4 -
        // 1 = 3 days back.
        Date sunday = Utils.subtractDays(today, now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        Date saturdayBefore = Utils.subtractDays(sunday, 1);
        Date firstOfMonth = Utils.getFirstDateOfMonth(today);
        Date[] days = {today, sunday, saturdayBefore, firstOfMonth, Utils.addDays(sunday, 7)};
        double[] amounts = {1, 2, 4, 8, 16};
        double week = 0, month = 0;
        for (int i = 0; i < days.length; i++) {
            store(1L, days[i], i % 2 == 0 ? "Charged" : "Captured", "USD", amounts[i]);
            // The expected week runs from the start of this Sunday up to but not including the
            // start of next Sunday, so the Saturday before and next Sunday fall outside it.
            if (!days[i].before(Utils.startDate(sunday)) && days[i].before(Utils.startDate(Utils.addDays(sunday, 7)))) week += amounts[i];
            if (new SimpleDateFormat("MM/yyyy").format(days[i]).equals(new SimpleDateFormat("MM/yyyy").format(today))) month += amounts[i];
        }
        // Payments every criterion must ignore: an Error status, another currency, and another
        // user.
        store(1L, today, "Error", "USD", 32);
        store(1L, today, "Charged", "EUR", 64);
        store(2L, today, "Charged", "USD", 128);

        // All five successful USD payments of user 1: 1+2+4+8+16 = 31.
        assertEquals(31, total(ChartCriteria.SUCCESSFUL, 5), 0.001);
        assertEquals(1, total(ChartCriteria.TODAY, 1), 0.001);
        // If the week sums to 3 (today and Sunday), bitCount gives 2 orders; with the first of the
        // month's 8 added it is 11, which gives 3.
        assertEquals(week, total(ChartCriteria.WEEK, Long.bitCount((long) week)), 0.001);
        assertEquals(month, total(ChartCriteria.MONTH, Long.bitCount((long) month)), 0.001);
    }
}
