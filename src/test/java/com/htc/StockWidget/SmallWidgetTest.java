/*
 * Exercises the small widget, which shows one stock. Most tests create it through Phone.pickSmall,
 * which answers the host's picker request just as the picker would. The tests cover the
 * alternation between the quote and the update time, the choice of arrow under PriceColor, how the
 * widget recovers its symbol when recreated, results from the detail screen shown on the next
 * resume, the empty view after a delete, the minute counter, the alerts and rotation. Time moves
 * only through Phone.settle.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.home.WidgetHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmallWidgetTest {
    private final Phone phone = new Phone();

    /**
     * Returns the resource id of the trend arrow's drawable, for comparison with R.drawable ids.
     */
    private static int arrow(StockWidgetView_small small) {
        return shadowOf(small.vtrend.getDrawable()).getCreatedFromResId();
    }

    private static String shown(StockWidgetView_small small) {
        return small.ts.getText() + " " + small.vprice.getText() + " " + small.vchange.getText() + " "
                + small.vchange_percent.getText();
    }

    @Test
    public void madeFromThePickerItShowsTheQuoteThenTheUpdateTimeInTurn() {
        phone.syncAccount().stocks("^DJI", "AAPL").launch();
        // Row 0 of the picker is its header, so row 2 picks the second stored stock.
        StockWidgetView_small small = phone.pickSmall(2);
        assertEquals("AAPL 248.13 +1.59 +0.64%", shown(small));
        assertEquals(R.drawable.stock_green_up, arrow(small));
        assertEquals(View.VISIBLE, small.vprice.getVisibility());
        // After about 3.6 s, the price gives way to the update time and the logo. Five seconds
        // later the price is back and the update time is hidden.
        Phone.settle(Duration.ofMillis(3600));
        assertEquals(View.VISIBLE, small.tvUpdTime.getVisibility());
        assertEquals(View.VISIBLE, small.ivYahooLogo.getVisibility());
        assertEquals(View.INVISIBLE, small.vprice.getVisibility());
        Phone.settle(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, small.vprice.getVisibility());
        assertEquals(View.INVISIBLE, small.tvUpdTime.getVisibility());
    }

    @Test
    public void priceColourPicksTheArrowsAndZeroCountsAsARise() {
        // usedBefore seeds PriceColor "false" and setting adds a "true" row. The next line deletes
        // the "false" row so only "true" is left. Picker rows 1 to 3 are the three stocks in their
        // stored order.
        phone.usedBefore(true).setting("PriceColor", "true").stocks("MSFT", "^N225", "AAPL").launch();
        phone.resolver.delete(Phone.SETTINGS, "_name='PriceColor' AND _value='false'", null);
        StockWidgetView_small falling = phone.pickSmall(1);
        assertEquals("MSFT 447.27 -1.72 -0.38%", shown(falling));
        assertEquals(R.drawable.stock_green_down, arrow(falling));
        StockWidgetView_small even = phone.pickSmall(2);
        // Unlike the extra widget's bare "0", a zero change here shows "+0" with an up arrow, grey
        // under PriceColor.
        assertEquals("^N225 39470.4 +0 +0%", shown(even));
        assertEquals(R.drawable.stock_grey_up, arrow(even));
        StockWidgetView_small rising = phone.pickSmall(3);
        assertEquals(R.drawable.stock_red_up, arrow(rising));
    }

    @Test
    public void keepsItsChoiceWithTheHostAndShowsItAgainWhenRecreated() {
        phone.syncAccount().stocks("AAPL", "MSFT").launch();
        WidgetHostActivity launcher = phone.launcher.get();
        StockWidgetView_small small = phone.pickSmall(2);
        // The widget is removed and added again with id 1. It shows its earlier stock, so the
        // choice was kept with the host under that id.
        launcher.removeWidget(small);
        StockWidgetView_small again = (StockWidgetView_small) launcher.addWidget(
                new StockWidgetGroup().listSubItems()[2], 1, null); // the first widget placed has id 1
        Phone.settle(Duration.ofSeconds(2));
        assertEquals("MSFT 447.27 -1.72 -0.38%", shown(again));
    }

    @Test
    public void aTapOpensTheDetailScreenWhoseResultShowsOnTheNextResume() {
        phone.syncAccount().stockApp().stocks("AAPL", "MSFT").launch();
        StockWidgetView_small small = phone.pickSmall(2);
        small.vstocklist.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(phone.launcher.get()).getNextStartedActivityForResult();
        assertEquals("com.htc.android.Stock.AllDetail", detail.intent.getComponent().getClassName());
        // The request code carries the widget's id, which routes the result back to this widget.
        assertEquals(1, detail.requestCode); // the widget's id
        assertEquals("MSFT", detail.intent.getStringExtra("symbol"));
        assertEquals(1, detail.intent.getIntExtra("position", -1));
        assertEquals(1, detail.intent.getIntExtra("quoteListNum", -1));
        assertTrue(detail.intent.getBooleanExtra("isWidget", false));

        // These result values are shown only after the host's next pause and resume, which is why
        // the test cycles the launcher before checking.
        Intent back = new Intent().putExtra("symbol", "AAPL").putExtra("price", 248.13f)
                .putExtra("change", 1.59f).putExtra("changePercent", 0.64f).putExtra("position", 0);
        shadowOf(phone.launcher.get()).receiveResult(detail.intent, Activity.RESULT_OK, back);
        phone.launcher.pause().resume();
        Phone.settle(Duration.ofSeconds(1));
        assertEquals("AAPL 248.13 +1.59 +0.64%", shown(small));
    }

    @Test
    public void withItsStockGoneItShowsTheEmptyViewAndATapOpensThePicker() {
        phone.syncAccount().stocks("AAPL").launch();
        StockWidgetView_small small = phone.pickSmall(1);
        // The stock is deleted and QUOTECHANGE set to "1" before the completion broadcast. The
        // widget then reloads and finds its symbol gone.
        phone.resolver.delete(Phone.QUOTES, "_symbol='AAPL'", null);
        ContentValues changed = new ContentValues();
        changed.put("_value", "1");
        phone.resolver.update(Phone.SETTINGS, changed, "_name='QUOTECHANGE'", null);
        phone.app.sendBroadcast(new Intent("STOCK_UPDATE_COMPLETE"));
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, small.vemptystock.getVisibility());
        small.vstocklist.performClick();
        Intent picker = shadowOf(phone.launcher.get()).getNextStartedActivityForResult().intent;
        // With no stock to show, a tap opens the picker again, flagged for the small widget.
        assertEquals("SelectTicker", picker.getAction());
        assertTrue(picker.getBooleanExtra("small", false));
    }

    @Test
    public void aDetailResultForAStockDeletedMeanwhileShowsTheEmptyView() {
        phone.syncAccount().stockApp().stocks("AAPL").launch();
        StockWidgetView_small small = phone.pickSmall(1);
        small.vstocklist.performClick();
        Intent detail = shadowOf(phone.launcher.get()).getNextStartedActivityForResult().intent;
        phone.resolver.delete(Phone.QUOTES, "_symbol='AAPL'", null);
        // The result names a symbol deleted while the detail screen was open, so on resume the
        // widget shows the empty view rather than the result's values.
        shadowOf(phone.launcher.get()).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("symbol", "AAPL"));
        phone.launcher.pause().resume();
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, small.vemptystock.getVisibility());
    }

    @Test
    @Config(qualifiers = "de")
    public void aCommaDecimalLocaleStillShowsTheQuote() {
        phone.syncAccount().stocks("AAPL").launch();
        assertEquals("AAPL 248.13 +1.59 +0.64%", shown(phone.pickSmall(1)));
    }

    @Test
    public void aConnectedNetworkRestartsTheMinuteCounterRatherThanAddingOne() {
        phone.syncAccount().stocks("AAPL").launch();
        phone.pickSmall(1);
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.settle(Duration.ofSeconds(1));
        // The interval is changed after the broadcast's rerun. The window helper then shows the
        // counter was restarted by the rerun, not doubled.
        StockUtil.updateSetting(phone.app, "INTERVAL", "3");
        phone.updatesOnlyInTheSecondMinute();
    }

    @Test
    public void roamingAndAFailedFetchShowTheirAlerts() {
        phone.syncAccount().roaming(false).stocks("AAPL").launch();
        StockWidgetView_small roaming = phone.pickSmall(1);
        assertEquals(View.VISIBLE, roaming.vroamAlert.getVisibility());

        phone.roaming(true).feed("/nonexistent/feed.csv");
        // A second widget is picked with data roaming allowed and an unreadable feed. Its fetch
        // fails, so the connection alert shows in place of the price.
        StockWidgetView_small failed = phone.pickSmall(1);
        assertEquals(View.VISIBLE, failed.vconnectionAlert.getVisibility());
        assertEquals(View.INVISIBLE, failed.vprice.getVisibility());
    }

    @Test
    public void rotationReappliesTheSizes() {
        phone.stocks("AAPL").launch();
        StockWidgetView_small small = phone.pickSmall(1);
        // The height and top margin are both set to 1 first, so the assertion proves that rotation
        // wrote the small_price_margin_top value back.
        small.vprice.getLayoutParams().height = 1;
        ((RelativeLayout.LayoutParams) small.vprice.getLayoutParams()).topMargin = 1;
        phone.rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(phone.app.getResources().getInteger(R.integer.small_price_margin_top),
                ((RelativeLayout.LayoutParams) small.vprice.getLayoutParams()).topMargin);
    }
}
