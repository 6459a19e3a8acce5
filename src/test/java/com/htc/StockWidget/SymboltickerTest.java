/*
 * Tests the Symbolticker picker, opened with the intent StockWidgetGroup sends. It covers
 * first-run seeding of settings from the customization bundle, the stock list under its "Add
 * ticker" header row, returning a tapped stock to the caller, and the header opening
 * AddToPortfolio with a reload on an OK result. It also covers when customization runs again.
 * Settings, stocks and the customization blob all live in the providers, reached through Phone
 * helpers and StockUtil.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SymboltickerTest {
    private final Phone phone = new Phone();

    private Symbolticker open() {
        Intent select = new Intent("SelectTicker").setType("com.htc.StockWidget/select_ticker");
        return Robolectric.buildActivity(Symbolticker.class, select).setup().get();
    }

    /**
     * Only the symbol text of header row 0 is read. Other rows join symbol and name with a space,
     * so a stock stored without a name reads as "AAPL ".
     */
    private static String row(Symbolticker picker, int position) {
        android.view.View row = picker.lv.getAdapter().getView(position, null, picker.lv);
        String name = position == 0 ? "" : " " + ((TextView) row.findViewById(R.id.tvName)).getText();
        return ((TextView) row.findViewById(R.id.tvSymbol)).getText() + name;
    }

    /**
     * Builds the customization shape: an optional settings bundle with raisecolor and interval,
     * and default_stocks holding plenty_set1, plenty_set2 and so on, one symbol each. A null
     * raiseColor leaves out settings, interval included, and no stocks leaves out default_stocks.
     */
    static Bundle customization(String raiseColor, String interval, String... stocks) {
        Bundle all = new Bundle();
        if (raiseColor != null) {
            Bundle settings = new Bundle();
            settings.putString("raisecolor", raiseColor);
            settings.putString("interval", interval);
            all.putBundle("settings", settings);
        }
        if (stocks.length > 0) {
            Bundle defaults = new Bundle();
            for (int i = 0; i < stocks.length; i++) {
                Bundle set = new Bundle();
                set.putString("symbol", stocks[i]);
                defaults.putBundle("plenty_set" + (i + 1), set);
            }
            all.putBundle("default_stocks", defaults);
        }
        return all;
    }

    @Test
    public void aFirstRunSeedsSettingsAppliesCustomizationAndListsTheStocks() {
        // On a first run the picker sets NOFIRSTLOG, sets AUTO_FLAG from the synced account, turns
        // raisecolor "Red" into PriceColor "true", takes interval 30 and clears CUSTOMECHANGE. It
        // stores AAPL and ^DJI, so the list is the header plus two rows, one of them a caret
        // symbol.
        phone.syncAccount().customization(customization("Red", "30", "AAPL", "^DJI"));
        Symbolticker picker = open();
        assertEquals("true", phone.setting("NOFIRSTLOG"));
        assertEquals("true", phone.setting("AUTO_FLAG"));
        assertEquals("true", phone.setting("PriceColor"));
        assertEquals("30", phone.setting("INTERVAL"));
        assertEquals("false", phone.setting("CUSTOMECHANGE"));
        assertEquals(3, picker.lv.getAdapter().getCount());
        assertEquals("Add ticker", row(picker, 0));
        assertEquals("AAPL ", row(picker, 1));
        assertEquals(1, StockUtil.getList(1, 0, 30, phone.app).length);
    }

    @Test
    public void tappingAStockReturnsItAndStampsTheUpdateTime() {
        phone.usedBefore(true).stocks("AAPL", "MSFT");
        StockUtil.initialize(phone.app);
        // Quotes are fetched with no listener before opening, so MSFT's row already shows its
        // stored name and figures.
        StockUtil.update(null, 2, 0, 30);
        Phone.settle(Duration.ofSeconds(1));
        long before = System.currentTimeMillis();
        Symbolticker picker = open();
        assertEquals("MSFT Microsoft Corporation", row(picker, 2));
        // Tapping row 2 finishes with RESULT_OK and the stock's symbol, name, price, change and
        // percent. Its position is the row minus the header, 2 - 1 = 1, and UPDTIME is stamped
        // with the current time.
        picker.lv.performItemClick(picker.lv.getAdapter().getView(2, null, picker.lv), 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("MSFT", result.getStringExtra("symbol"));
        assertEquals("Microsoft Corporation", result.getStringExtra("name"));
        assertEquals(447.27f, result.getFloatExtra("price", 0), 0.001);
        assertEquals(-1.72f, result.getFloatExtra("change", 0), 0.001);
        assertEquals(-0.38f, result.getFloatExtra("changePercent", 0), 0.001);
        assertEquals(1, result.getIntExtra("position", -1));
        assertTrue(Long.parseLong(phone.setting("UPDTIME")) >= before);
    }

    @Test
    public void theHeaderOpensAddToPortfolioAndAnOkResultReloads() {
        phone.usedBefore(false).stocks("AAPL");
        Symbolticker picker = open();
        // The header row starts AddToPortfolio for result with request code 0, position 1 and
        // isWidgetAdd. A cancelled result keeps the header plus AAPL, while RESULT_OK reloads the
        // list and picks up the MSFT stored meanwhile.
        picker.lv.performItemClick(picker.lv.getAdapter().getView(0, null, picker.lv), 0, 0);
        ShadowActivity.IntentForResult add = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("com.htc.android.Stock.AddToPortfolio", add.intent.getComponent().getClassName());
        assertEquals(0, add.requestCode);
        assertEquals(1, add.intent.getIntExtra("position", -1));
        assertTrue(add.intent.getBooleanExtra("isWidgetAdd", false));
        phone.stocks("MSFT");
        shadowOf(picker).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picker.lv.getAdapter().getCount());
        shadowOf(picker).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertEquals(3, picker.lv.getAdapter().getCount());
    }

    @Test
    public void customizationRunsAgainOnlyWhileFlagged() {
        // PriceColor is made "true", and the delete removes any row of it still holding "false".
        // "gReEn" is not applied while CUSTOMECHANGE is unset. Once CUSTOMECHANGE is "true",
        // opening applies the colour regardless of case, sets INTERVAL to 15 and clears the flag.
        phone.usedBefore(false).setting("PriceColor", "true");
        phone.resolver.delete(Phone.SETTINGS, "_name='PriceColor' AND _value='false'", null);
        phone.customization(customization("gReEn", "15"));
        open();
        assertEquals("true", phone.setting("PriceColor"));

        StockUtil.updateSetting(phone.app, "CUSTOMECHANGE", "true");
        open();
        assertEquals("false", phone.setting("PriceColor"));
        assertEquals("15", phone.setting("INTERVAL"));
        assertEquals("false", phone.setting("CUSTOMECHANGE"));
    }

    @Test
    public void withoutASettingsBundleTheDefaultsApplyAndWithoutDataNothingChanges() {
        // With CUSTOMECHANGE set but no customization stored, nothing changes. With customization
        // holding only default stocks, the missing settings bundle means the defaults apply,
        // INTERVAL 60 and PriceColor "false", and AAPL is stored.
        phone.usedBefore(false).setting("CUSTOMECHANGE", "true");
        StockUtil.updateSetting(phone.app, "INTERVAL", "15");
        StockUtil.updateSetting(phone.app, "PriceColor", "true");
        open();
        assertEquals("15", phone.setting("INTERVAL"));
        assertEquals("true", phone.setting("PriceColor"));

        StockUtil.updateSetting(phone.app, "CUSTOMECHANGE", "true");
        phone.customization(customization(null, null, "AAPL"));
        open();
        assertEquals("60", phone.setting("INTERVAL"));
        assertEquals("false", phone.setting("PriceColor"));
        assertEquals(1, StockUtil.getSymbol("AAPL").length);
    }

    @Test
    public void aWidgetsFirstRunReplacesTheStoredStocksWithTheDefaults() {
        // Placing the big widget takes the first-run path. The MSFT stored beforehand is replaced
        // by the defaults ^DJI and AAPL in bundle order, and "green" sets PriceColor to "false".
        phone.customization(customization("green", "60", "^DJI", "AAPL")).stocks("MSFT").launch();
        StockWidgetView_big big = phone.place(1, null);
        Quote[] stored = StockUtil.getList(2, 0, 30, phone.app);
        assertEquals(2, stored.length);
        assertEquals("^DJI", stored[0].symbol);
        assertEquals("AAPL", stored[1].symbol);
        assertEquals("false", phone.setting("PriceColor"));
    }
}
