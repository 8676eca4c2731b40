/*
 * Checks two Utils helpers under Robolectric. getWeek must span Sunday at start of day to Saturday
 * and contain the current moment. A bundled asset named certificate must read back as PEM text.
 */
package com.zalmerel.qhcorp.views.common;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void weekRunsFromSundayMidnightToSaturday() {
        Pair<Date, Date> week = Utils.getWeek();
        Calendar start = Calendar.getInstance();
        start.setTime(week.first);
        Calendar end = Calendar.getInstance();
        end.setTime(week.second);

        assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(week.first, Utils.startDate(week.first));
        assertEquals(Calendar.SATURDAY, end.get(Calendar.DAY_OF_WEEK));
        // Days from the week's start to the start of its last day, at 86400000 ms a day. Rounding
        // keeps an hour's daylight-saving shift from changing the count; Sunday to Saturday gives
        // 6.
        assertEquals(6, Math.round((Utils.startDate(week.second).getTime() - week.first.getTime()) / 86400000.0));
        assertTrue(!new Date().before(week.first) && !new Date().after(Utils.endDate(week.second)));
    }

    @Test
    public void assetIsReadBack() {
        assertTrue(Utils.OnReadFromAssets("certificate", RuntimeEnvironment.getApplication()).startsWith("-----BEGIN CERTIFICATE-----"));
    }
}
