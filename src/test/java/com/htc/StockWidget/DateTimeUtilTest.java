/*
 * Checks DateTimeUtil's update labels, freshness bands and three-hour auto-update rule against the
 * live clock. Every case is built as an offset from currentTimeMillis and placed well inside its
 * band, so a few milliseconds of test run time cannot move it across an edge.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {
    private static final long MIN = 60 * 1000, HOUR = 60 * MIN;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the label for an update that happened millis before now. A negative argument places
     * the update in the future.
     */
    private String ago(long millis) {
        return DateTimeUtil.getUpdateString(context, System.currentTimeMillis() - millis);
    }

    @Test
    public void updateStringNamesTheTimeTheDayBeforeOrTheDate() {
        long now = System.currentTimeMillis();
        assertEquals(DateTimeUtil.getTimeStringHM(context, now - 20 * MIN), ago(20 * MIN));
        assertEquals(DateTimeUtil.getTimeStringHM(context, now - 5 * HOUR), ago(5 * HOUR));
        assertEquals(DateTimeUtil.DataFreshInterval.WITH_1_24HR, DateTimeUtil.getUpdateStatus(context, now - 5 * HOUR));
        // Thirty hours back falls on the previous day and gets "Yesterday". Eighty hours back gets
        // the MM/dd/yy date followed by the time.
        assertEquals("Yesterday " + DateTimeUtil.getTimeStringHM(context, now - 30 * HOUR), ago(30 * HOUR));
        long old = now - 80 * HOUR;
        String date = android.text.format.DateFormat.format("MM/dd/yy", old).toString();
        assertEquals(date + " " + DateTimeUtil.getTimeStringHM(context, old), ago(80 * HOUR));
        assertEquals(DateTimeUtil.DataFreshInterval.OVER_120HR, DateTimeUtil.getUpdateStatus(context, now - 130 * HOUR));
        // An update ten minutes in the future is given the dated form, not the bare time.
        assertTrue(ago(-10 * MIN).startsWith(android.text.format.DateFormat.format("MM/dd/yy", now + 10 * MIN).toString()));
    }

    @Test
    public void autoUpdateIsDueAfterThreeFullHours() {
        long now = System.currentTimeMillis();
        // The cut-off is exactly three hours: one minute short of it is not due, one minute past
        // it is due, and a future time is never due.
        assertFalse(DateTimeUtil.needAutoUpdate(now - 3 * HOUR + MIN));
        assertTrue(DateTimeUtil.needAutoUpdate(now - 3 * HOUR - MIN));
        assertFalse(DateTimeUtil.needAutoUpdate(now + HOUR));
        // getReminderTime counts down to the three-hour mark. An update one hour ago leaves two
        // hours, within a second, and an overdue update gives a negative value.
        assertEquals(2 * HOUR, DateTimeUtil.getReminderTime(now - HOUR), 1000);
        assertTrue(DateTimeUtil.getReminderTime(now - 4 * HOUR) < 0);
    }
}
