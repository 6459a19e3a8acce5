/*
 * Exercises the extra widget, the full-list variant placed with place(0, null). The tests read
 * rows by asking the list's adapter for fresh views, which shows the current data whatever is on
 * screen. They cover text and sign formatting, the colour of the change bar under the PriceColor
 * setting, the update button and its banners, the minute counter, row taps, long presses that go
 * to the host, the alerts and rotation. Every test builds its state through Phone and moves time
 * with Phone.settle.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExtraWidgetTest {
    private final Phone phone = new Phone();

    /**
     * Passing no convertView makes the adapter build a new row from the current data at call time.
     */
    private static View row(StockWidgetView_extra extra, int position) {
        return extra.lv.getAdapter().getView(position, null, extra.lv);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tvSymbol)).getText() + " " + ((TextView) row.findViewById(R.id.tvName)).getText()
                + " " + ((TextView) row.findViewById(R.id.tvPrice)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvChange)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvChangePercent)).getText();
    }

    /**
     * Returns the resource id that the change-bar drawable was created from, so each colour can be
     * compared as an R.drawable id.
     */
    private static int bar(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivChangeBar)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsEveryStockWithSignedChangesAndBarsByPriceColour() {
        // The four stocks cover a fall, a rise, a zero change and a price below one, so the test
        // sees signs, rounding and percentages in every form.
        phone.syncAccount().stocks("^DJI", "AAPL", "^N225", "PNNY").launch();
        StockWidgetView_extra extra = phone.place(0, null);
        assertEquals(View.VISIBLE, extra.lv.getVisibility());
        assertEquals(4, extra.lv.getAdapter().getCount());
        // The price shown as 43828.06 in the big widget is cut to 43828.1 here, while a price
        // below one keeps three decimals, as 0.988 shows.
        assertEquals("^DJI Dow Jones Industrial Average 43828.1 -333.59 -0.76%", text(row(extra, 0)));
        assertEquals("AAPL Apple Inc. 248.13 +1.59 +0.64%", text(row(extra, 1)));
        // A zero change has no sign and gets the grey bar.
        assertEquals("^N225 Nikkei 225 39470.4 0 0%", text(row(extra, 2)));
        assertEquals("PNNY Penny Example Co. 0.988 -0.012 -1.24%", text(row(extra, 3)));
        assertEquals(R.drawable.stock_btn_red, bar(row(extra, 0)));
        assertEquals(R.drawable.stock_btn_green, bar(row(extra, 1)));
        assertEquals(R.drawable.stock_btn_grey, bar(row(extra, 2)));

        // PriceColor "true" swaps the colours, making a fall green and a rise red. The broadcast
        // and the press reload the list so the adapter reads the new setting.
        StockUtil.updateSetting(phone.app, "PriceColor", "true");
        phone.app.sendBroadcast(new Intent("STOCK_UPDATE_COMPLETE"));
        extra.mPressUpdate.performClick();
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(R.drawable.stock_btn_green, bar(row(extra, 0)));
        assertEquals(R.drawable.stock_btn_red, bar(row(extra, 1)));
    }

    @Test
    public void pressUpdateShowsTheUpdatingDotsThenTheNewPricesAndTheBanners() throws Exception {
        phone.syncAccount().stocks("AAPL").launch();
        StockWidgetView_extra extra = phone.place(0, null);
        phone.feedLines("AAPL, Apple Inc., NASDAQ, 250.5, 3.96, 1.6, 246.54, 251, 245.8, 60000000");
        extra.mPressUpdate.performClick();
        // The dots and the service's answer can post in either order, so main-looper tasks run one
        // at a time until the dots show. The cap of five keeps the loop from running forever.
        for (int task = 0; task < 5 && extra.updEffect.getVisibility() != View.VISIBLE; task++)
            shadowOf(Looper.getMainLooper()).runOneTask(); // the dots, and the service's answer in either order
        assertEquals(".", extra.updEffect.getText().toString());
        assertEquals("Updating", extra.tvupdTime.getText().toString());
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, extra.updEffect.getVisibility());
        assertEquals("AAPL Apple Inc. 250.5 +3.96 +1.6%", text(row(extra, 0)));
        // After the update, the banner area shows the delay notice five seconds later and the
        // update time five seconds after that.
        assertEquals(View.VISIBLE, extra.rl.getVisibility());
        Phone.settle(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, extra.quoteDelay.getVisibility());
        Phone.settle(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, extra.tvupdTime.getVisibility());
        assertNotEquals("Updating", extra.tvupdTime.getText().toString());
    }

    @Test
    public void repeatedPressesAndAConnectedNetworkKeepOneMinuteCounter() {
        phone.syncAccount().stocks("AAPL").launch();
        StockWidgetView_extra extra = phone.place(0, null);
        // Two presses a second apart must leave one minute counter running, so the update window
        // helper still sees the cadence of a single counter.
        StockUtil.updateSetting(phone.app, "INTERVAL", "3");
        extra.mPressUpdate.performClick();
        Phone.settle(Duration.ofSeconds(1));
        extra.mPressUpdate.performClick();
        Phone.settle(Duration.ofSeconds(1));
        phone.updatesOnlyInTheSecondMinute();

        // UPDTIME is reset to "0" so that the update started by the connectivity broadcast can be
        // seen.
        StockUtil.updateSetting(phone.app, "UPDTIME", "0");
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.settle(Duration.ofSeconds(1));
        assertNotEquals("0", phone.setting("UPDTIME"));
        phone.updatesOnlyInTheSecondMinute();
    }

    @Test
    public void aRowTapOpensItsDetailOrTheStockAppWhenNotStored() {
        phone.syncAccount().stockApp().stocks("AAPL", "MSFT").launch();
        StockWidgetView_extra extra = phone.place(0, null);
        // A tap on row 1 sends the detail screen its position, its symbol and the total count of
        // stored stocks.
        extra.lv.performItemClick(row(extra, 1), 1, 1);
        ShadowActivity.IntentForResult detail = shadowOf(phone.launcher.get()).getNextStartedActivityForResult();
        assertEquals("com.htc.android.Stock.AllDetail", detail.intent.getComponent().getClassName());
        assertEquals(1, detail.intent.getIntExtra("position", -1));
        assertEquals("MSFT", detail.intent.getStringExtra("symbol"));
        assertEquals(2, detail.intent.getIntExtra("quoteListNum", -1));

        // The row is built while its symbol is still stored and tapped after the delete. With no
        // stored quote to show, the tap opens the Stock app's main screen.
        View gone = row(extra, 0);
        phone.resolver.delete(Phone.QUOTES, "_symbol='AAPL'", null);
        extra.lv.performItemClick(gone, 0, 0);
        Intent main = shadowOf(phone.launcher.get()).getNextStartedActivity();
        assertEquals("com.htc.android.Stock.StockWidget", main.getComponent().getClassName());
    }

    @Test
    public void withNoStocksTheEmptyViewShowsAndLongPressesGoToTheHost() {
        phone.syncAccount().launch();
        StockWidgetView_extra extra = phone.place(0, null);
        assertEquals(View.VISIBLE, extra.emptyList.getVisibility());
        assertEquals(View.INVISIBLE, extra.lv.getVisibility());
        // A long press on the empty view reaches the host with the widget's root view. The field
        // is cleared before the second press, so that check can only pass through stockPanel.
        extra.emptyList.performLongClick();
        assertSame(extra.mView, phone.launcher.get().lastLongClicked);

        phone.launcher.get().lastLongClicked = null;
        extra.stockPanel.performLongClick();
        assertSame(extra.mView, phone.launcher.get().lastLongClicked);
    }

    @Test
    public void roamingAndAFailedFetchShowTheirAlerts() {
        // Roaming with data roaming off shows the roam alert. Turning data roaming on lets the
        // next press fetch, and the unreadable feed then brings up the connection alert over the
        // hidden list.
        phone.syncAccount().roaming(false).stocks("AAPL").launch();
        StockWidgetView_extra roaming = phone.place(0, null);
        assertEquals(View.VISIBLE, roaming.roamAlert.getVisibility());

        phone.roaming(true).feed("/nonexistent/feed.csv");
        roaming.mPressUpdate.performClick();
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, roaming.connectionAlert.getVisibility());
        assertEquals(View.INVISIBLE, roaming.lv.getVisibility());
    }

    @Test
    public void rotationReappliesTheSizes() {
        phone.launch();
        StockWidgetView_extra extra = phone.place(0, null);
        View list = extra.mView.findViewById(R.id.rllv1);
        // The list's height is set to 1 first, so the assertion proves that rotation reapplied the
        // rllv1_height resource.
        list.getLayoutParams().height = 1;
        phone.rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(phone.app.getResources().getInteger(R.integer.rllv1_height), list.getLayoutParams().height);
        assertEquals(phone.app.getResources().getInteger(R.integer.extra_footer_margin_top),
                ((RelativeLayout.LayoutParams) extra.mView.findViewById(R.id.stock_footer).getLayoutParams()).topMargin);
    }
}
