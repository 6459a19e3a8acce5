/*
 * Starts NotifyAutoUpdate the way the system would. It is already finishing after setup, and once
 * its lifecycle ends and the loopers settle, the stored prices and UPDTIME show whether it
 * refreshed every stock. Which outcome applies depends only on the AUTO_FLAG that usedBefore
 * seeds.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotifyAutoUpdateTest {
    /**
     * Both stocks are stored before any test body runs, so the activity has a list to refresh.
     */
    private final Phone phone = new Phone().stocks("^DJI", "AAPL");

    private NotifyAutoUpdate start() {
        ActivityController<NotifyAutoUpdate> activity = Robolectric.buildActivity(NotifyAutoUpdate.class).setup();
        // The activity has no screen to keep: it has finished by the end of setup.
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
        Phone.settle(Duration.ofSeconds(1));
        return activity.get();
    }

    @Test
    public void withAutoUpdateOnAFreshStartRefreshesEveryStock() {
        phone.usedBefore(true);
        long before = System.currentTimeMillis();
        start();
        assertEquals(248.13f, StockUtil.getSymbol("AAPL")[0].price, 0.001);
        assertEquals(43828.06f, StockUtil.getSymbol("^DJI")[0].price, 0.01);
        // An update that ran records a time no earlier than the moment the test started it.
        assertTrue(Long.parseLong(phone.setting("UPDTIME")) >= before);
    }

    @Test
    public void withAutoUpdateOffItOnlyFinishes() {
        phone.usedBefore(false);
        start();
        assertEquals(0f, StockUtil.getSymbol("AAPL")[0].price, 0);
        assertEquals("0", phone.setting("UPDTIME"));
    }
}
