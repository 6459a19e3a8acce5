/*
 * Drives the big widget on a simulated phone. Each test seeds quotes and settings through a fresh
 * Phone, places the widget with place(1, null), and advances every looper with Phone.settle. It
 * then checks view visibility, the two scrolling quote lists and the UPDTIME and AUTO_FLAG
 * settings that the update cycle writes. Symbols that start with '^' land in the upper roll text
 * and all others in the lower one, so tests read both lists through ticker. launch must run before
 * place, because place goes through the launcher controller.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BigWidgetTest {
    /**
     * A new Phone comes with each test instance. Its constructor clears StockUtil's static binding
     * state and builds a new provider and quote service, so state from one test does not reach the
     * next.
     */
    private final Phone phone = new Phone();

    /**
     * Joins the quotes as "SYMBOL=price" pairs in list order, with a space between pairs. For
     * example, quotes A at 1.0 and B at 2.0 give "A=1.0 B=2.0", and trim removes the space left
     * after the last pair.
     */
    private static String ticker(Quote[] quotes) {
        StringBuilder s = new StringBuilder();
        for (Quote q : quotes)
            s.append(q.symbol).append('=').append(q.price).append(' ');
        return s.toString().trim();
    }

    @Test
    public void firstRunRollsMarketAboveAndPortfolioBelowWithTheServicePrices() {
        // No settings are seeded, yet the assertions below find NOFIRSTLOG and AUTO_FLAG set to
        // "true" after this first run. With the sync account present, the first placement fetches
        // prices straight away.
        phone.syncAccount().stocks("^DJI", "AAPL", "^IXIC", "MSFT").launch();
        StockWidgetView_big big = phone.place(1, null);
        assertSame(big.rolltext, big.mView.findViewById(R.id.roll_text));
        assertTrue(big.mView.findViewById(R.id.rssroll_text) instanceof RSSRollText);
        // The '^' symbols were stored with _type 1 and appear in the upper list. The others appear
        // in the lower list, and each list keeps the stored sequence order.
        assertEquals("^DJI=43828.06 ^IXIC=19926.72", ticker(big.rolltext.getQuoteList()));
        assertEquals("AAPL=248.13 MSFT=447.27", ticker(big.rssrolltext.getQuoteList()));
        assertEquals("true", phone.setting("NOFIRSTLOG"));
        assertEquals("true", phone.setting("AUTO_FLAG"));
        // UPDTIME holds the time of the last successful update, and "0" means no update has run.
        assertNotEquals("0", phone.setting("UPDTIME"));
        assertEquals(View.VISIBLE, big.stockPanel.getVisibility());
        // The loading view is hidden once the first load completes, while the panel and the
        // divider stay shown.
        assertEquals(View.INVISIBLE, big.loadStock.getVisibility());
        assertEquals(View.VISIBLE, big.divider.getVisibility());
    }

    @Test
    public void panelsFollowWhichListIsEmptyAndTimeChangeReloads() {
        // With no stored stocks and no sync account, both lists are empty, so the empty view and
        // the link to the main app show.
        phone.launch();
        StockWidgetView_big big = phone.place(1, null);
        assertEquals(View.VISIBLE, big.emptystock.getVisibility());
        assertEquals(View.VISIBLE, big.clicktomain.getVisibility());
        assertEquals(View.GONE, big.rolltext.getVisibility());

        // Stocks inserted after placement only appear after a reload. ACTION_TIME_CHANGED triggers
        // that reload, and one settled second lets both the data threads and the main looper
        // deliver it.
        phone.stocks("^DJI");
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, big.stockPanelUp.getVisibility());
        assertEquals(View.VISIBLE, big.rolltext.getVisibility());
        // With only a market symbol stored, the lower list hides and the upper panel is used.
        assertEquals(View.GONE, big.rssrolltext.getVisibility());

        // After the table is cleared and only a non-'^' symbol is stored, the layout switches to
        // the lower panel. The price stays 0.0, which shows that no fetch filled it in without the
        // sync account.
        phone.resolver.delete(Phone.QUOTES, null, null);
        phone.stocks("AAPL");
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, big.stockPanelDown.getVisibility());
        assertEquals(View.GONE, big.rolltext.getVisibility());
        assertEquals("AAPL=0.0", ticker(big.rssrolltext.getQuoteList()));
    }

    @Test
    public void updatesWhenTheIntervalIsDueUntilPaused() throws Exception {
        // setting inserts a new row each time, so INTERVAL 2 sits next to usedBefore's INTERVAL
        // 60. The next line deletes the 60 row so that a two-minute interval applies.
        phone.usedBefore(true).setting("INTERVAL", "2").stocks("AAPL").launch();
        phone.resolver.delete(Phone.SETTINGS, "_name='INTERVAL' AND _value='60'", null);
        StockWidgetView_big big = phone.place(1, null);
        String first = phone.setting("UPDTIME");
        assertNotEquals("0", first);
        // The new feed gives a price different from the default feed. A changed UPDTIME together
        // with 250.5 therefore shows that a second fetch ran.
        phone.feedLines("AAPL, Apple Inc., NASDAQ, 250.5, 3.96, 1.6, 246.54, 251, 245.8, 60000000");
        // The update must not come within 70 s but must come in the following 60 s. This matches a
        // two-minute interval counted in whole minutes from the first update.
        Phone.settle(Duration.ofSeconds(70));
        assertEquals(first, phone.setting("UPDTIME"));
        Phone.settle(Duration.ofSeconds(60));
        assertNotEquals(first, phone.setting("UPDTIME"));
        assertEquals("AAPL=250.5", ticker(big.rssrolltext.getQuoteList()));

        // While the host is paused, three minutes pass without a new UPDTIME, so periodic updates
        // stop for the paused host.
        phone.launcher.pause();
        String paused = phone.setting("UPDTIME");
        Phone.settle(Duration.ofMinutes(3));
        assertEquals(paused, phone.setting("UPDTIME"));
    }

    @Test
    public void withAutoUpdateOffNothingIsFetched() {
        // usedBefore(false) seeds AUTO_FLAG false and UPDTIME "0". With no sync account either, no
        // fetch runs and the stored price stays 0.0.
        phone.usedBefore(false).stocks("AAPL").launch();
        StockWidgetView_big big = phone.place(1, null);
        assertEquals("0", phone.setting("UPDTIME"));
        assertEquals("AAPL=0.0", ticker(big.rssrolltext.getQuoteList()));
    }

    @Test
    public void roamingWithoutDataRoamingShowsTheRoamAlertForFiveSeconds() {
        // The phone is roaming with data roaming turned off, so no fetch happens and UPDTIME stays
        // "0". The roam alert covers the lower list and is gone after five seconds.
        phone.syncAccount().roaming(false).stocks("AAPL").launch();
        StockWidgetView_big big = phone.place(1, null);
        assertEquals(View.VISIBLE, big.vroamAlert.getVisibility());
        assertEquals(View.INVISIBLE, big.rssrolltext.getVisibility());
        assertEquals("0", phone.setting("UPDTIME"));
        Phone.settle(Duration.ofSeconds(5));
        assertEquals(View.GONE, big.vroamAlert.getVisibility());
    }

    @Test
    public void anUnreadableFeedShowsTheConnectionAlert() {
        // The service cannot read this feed path, so the fetch fails and the connection alert
        // replaces the quote list.
        phone.syncAccount().feed("/nonexistent/feed.csv").stocks("AAPL").launch();
        StockWidgetView_big big = phone.place(1, null);
        assertEquals(View.VISIBLE, big.vconnectionAlert.getVisibility());
        assertEquals(View.INVISIBLE, big.rssrolltext.getVisibility());
    }

    @Test
    public void aConnectedNetworkRerunsTheUpdate() {
        phone.syncAccount().stocks("AAPL").launch();
        phone.place(1, null);
        // UPDTIME is reset to "0" first, so a non-zero value afterwards can only come from the
        // rerun that CONNECTIVITY_ACTION triggers.
        ContentValues old = new ContentValues();
        old.put("_value", "0");
        phone.resolver.update(Phone.SETTINGS, old, "_name='UPDTIME'", null);
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.settle(Duration.ofSeconds(1));
        assertNotEquals("0", phone.setting("UPDTIME"));

        // the rerun restarts the minute counter: with INTERVAL 2 the next update is two minutes on
        StockUtil.updateSetting(phone.app, "INTERVAL", "2");
        phone.updatesOnlyInTheSecondMinute();
    }

    @Test
    public void aTapOpensTheStockAppOrSaysItIsMissing() {
        phone.launch();
        StockWidgetView_big big = phone.place(1, null);
        // With checkActivities on, an intent that resolves to nothing fails. Before the Stock app
        // is installed, the tap therefore ends in the "Activity not found" toast.
        shadowOf(phone.app).checkActivities(true);
        big.outline.performClick();
        assertEquals("Activity not found", ShadowToast.getTextOfLatestToast());

        // Once the app's screens are installed, the same tap starts its StockWidget screen with
        // ACTION_MAIN.
        phone.stockApp();
        big.outline.performClick();
        Intent sent = shadowOf(phone.launcher.get()).getNextStartedActivity();
        assertEquals(new ComponentName("com.htc.android.Stock", "com.htc.android.Stock.StockWidget"), sent.getComponent());
        assertEquals(Intent.ACTION_MAIN, sent.getAction());
    }

    @Test
    public void removalUnregistersTheReceiverAndRotationReappliesTheSizes() {
        phone.launch();
        StockWidgetView_big big = phone.place(1, null);
        // The width is shrunk to 1 first, so the assertion proves that rotation wrote the resource
        // value back rather than leaving the old one.
        big.rolltext.getLayoutParams().width = 1;
        phone.rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(phone.app.getResources().getInteger(R.integer.big_rolltext_width),
                big.rolltext.getLayoutParams().width);
        assertEquals(phone.app.getResources().getInteger(R.integer.big_pannel_down_margin_top),
                ((RelativeLayout.LayoutParams) big.stockPanelDown.getLayoutParams()).topMargin);

        // Removing the widget must drop exactly one registered receiver, its own, and leave every
        // other receiver registered.
        int receivers = shadowOf(phone.app).getRegisteredReceivers().size();
        phone.launcher.get().removeWidget(big);
        assertEquals(receivers - 1, shadowOf(phone.app).getRegisteredReceivers().size());
    }
}
