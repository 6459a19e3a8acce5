/*
 * Exercises StockUtil against the quotes and settings providers and the quote service. It covers
 * stored-stock queries and their order, adding and rearranging, the settings table, asynchronous
 * quote, search and chart requests, the mapping of service reply bundles to FinanceResponse, and
 * the network and sync-account checks. JUnit makes a new instance for each test, so each test gets
 * its own Phone, whose app context all the StockUtil calls share. Asynchronous answers reach the
 * replies list only after Phone.settle lets the service's posted work run.
 */
package com.htc.StockWidget;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StockUtilTest {
    private final Phone phone = new Phone();
    private final List<FinanceResponse> replies = new ArrayList<FinanceResponse>();
    /**
     * The listener only appends, so tests check both how many replies came and in what order.
     */
    private final StockUtil.OnReceiveListener listener = replies::add;

    /**
     * Symbols are joined by spaces in array order, so one assertion checks both which stocks came
     * back and their order.
     */
    private static String symbols(Quote[] quotes) {
        StringBuilder s = new StringBuilder();
        for (Quote q : quotes)
            s.append(q.symbol).append(' ');
        return s.toString().trim();
    }

    @Test
    public void getListAndGetSymbolSelectByTypeAndRange() {
        phone.stocks("^DJI", "AAPL", "^IXIC", "MSFT", "PNNY");
        // The first argument picks the kind: 1 gives the caret symbols, 0 the others and 2 all of
        // them, each in stored order. The next two act as offset and count, so (2, 1, 2) skips
        // ^DJI and takes AAPL and ^IXIC, and (2, 3, 30) gives only the last two because fewer than
        // 30 remain.
        assertEquals("^DJI ^IXIC", symbols(StockUtil.getList(1, 0, 30, phone.app)));
        assertEquals("AAPL MSFT PNNY", symbols(StockUtil.getList(0, 0, 30, phone.app)));
        assertEquals("AAPL ^IXIC", symbols(StockUtil.getList(2, 1, 2, phone.app)));
        assertEquals("MSFT PNNY", symbols(StockUtil.getList(2, 3, 30, phone.app)));
        assertEquals(300f, StockUtil.getSymbol("MSFT")[0].sequence, 0);
        // An unknown symbol gives an empty array, not null.
        assertEquals(0, StockUtil.getSymbol("NONE").length);
    }

    @Test
    public void addFilesByCaretAndRefusesAStoredSymbolOrASixtyFirst() {
        assertTrue(StockUtil.add(new Symbol("Apple Inc.", "AAPL", "NASDAQ", null), phone.app));
        assertTrue(StockUtil.add(new Symbol("Dow", "^DJI", "DJI", null), phone.app));
        // add refuses a symbol that is already stored.
        assertFalse(StockUtil.add(new Symbol("Apple again", "AAPL", "NASDAQ", null), phone.app));
        assertEquals("^DJI", symbols(StockUtil.getList(1, 0, 30, phone.app)));
        assertEquals(100f, StockUtil.getSymbol("^DJI")[0].sequence, 0);
        // AAPL, ^DJI and S2 to S59 make 60 stored stocks, so S60 would be the sixty-first and is
        // refused.
        for (int i = 2; i < 60; i++)
            assertTrue(StockUtil.add(new Symbol(null, "S" + i, null, null), phone.app));
        assertFalse(StockUtil.add(new Symbol(null, "S60", null, null), phone.app));
    }

    @Test
    public void rearrangeDeletesThenRenumbersTheRest() {
        phone.stocks("AAPL", "MSFT", "PNNY");
        StockUtil.getList(2, 0, 30, phone.app);
        Rearrange drop = new Rearrange(), first = new Rearrange(), second = new Rearrange();
        drop.symbol = "AAPL";
        drop.delflag = true;
        first.symbol = "PNNY";
        first.type = "0";
        second.symbol = "MSFT";
        second.type = "0";
        // Entries with delflag set are removed, and the rest are renumbered in array order, so
        // PNNY comes first and MSFT, second, gets sequence 100.
        assertTrue(StockUtil.rearrange(2, new Rearrange[] { drop, first, second }));
        Quote[] list = StockUtil.getList(2, 0, 30, phone.app);
        assertEquals("PNNY MSFT", symbols(list));
        assertEquals(100f, list[1].sequence, 0);

        // Every stored quote is cleared so the second half starts from exactly ^DJI, AAPL and
        // MSFT.
        phone.resolver.delete(Phone.QUOTES, null, null);
        phone.stocks("^DJI", "AAPL", "MSFT");
        first.symbol = "MSFT";
        second.symbol = "AAPL";
        // Rearranging kind 0 reorders only the non-caret stocks, and ^DJI stays where it was.
        assertTrue(StockUtil.rearrange(0, new Rearrange[] { first, second }));
        assertEquals("^DJI", symbols(StockUtil.getList(1, 0, 30, phone.app)));
        assertEquals("MSFT AAPL", symbols(StockUtil.getList(0, 0, 30, phone.app)));
    }

    @Test
    public void settingsReadZeroWhenMissingAndUpdateOnlyExistingRows() {
        // A setting that has no row reads as "0", and updateSetting changes only an existing row,
        // so the first update is lost until phone.setting creates the row.
        assertEquals("0", phone.setting("INTERVAL"));
        StockUtil.updateSetting(phone.app, "INTERVAL", "30");
        assertEquals("0", phone.setting("INTERVAL"));
        phone.setting("INTERVAL", "60");
        StockUtil.updateSetting(phone.app, "INTERVAL", "30");
        assertEquals("30", phone.setting("INTERVAL"));
    }

    @Test
    public void updateBringsTheServiceQuotesAndStoresThem() {
        phone.stocks("^DJI", "AAPL");
        // After settling, exactly one reply arrives with status 0 and the quotes in stored order.
        // The service has also written the fetched values into the quotes provider, which
        // getSymbol reads back.
        StockUtil.initialize(phone.app);
        StockUtil.update(listener, 2, 0, 30);
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(1, replies.size());
        assertEquals(0, replies.get(0).status);
        Quote[] quotes = (Quote[]) replies.get(0).result;
        assertEquals("^DJI AAPL", symbols(quotes));
        assertEquals(248.13f, quotes[1].price, 0.001);
        assertEquals(-333.59f, StockUtil.getSymbol("^DJI")[0].change, 0.001);
    }

    @Test
    public void anUnreadableFeedIsANetworkError() {
        // The feed path can't be opened, so the service answers -1, which reaches the listener as
        // FINANCE_STATUS_NETWORK_ERROR. The stored price keeps its column default of 0.
        phone.stocks("AAPL").feed("/nonexistent/feed.csv");
        StockUtil.initialize(phone.app);
        StockUtil.update(listener, 2, 0, 30);
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(FinanceResponse.FINANCE_STATUS_NETWORK_ERROR, replies.get(0).status);
        assertEquals(0f, StockUtil.getSymbol("AAPL")[0].price, 0);
    }

    @Test
    public void searchChartAndQuoteRequestsAreAnswered() {
        StockUtil.initialize(phone.app);
        // The service matches the phrase case-insensitively against symbol and name, so "soft"
        // finds only Microsoft, and the search reply has type 2.
        new StockUtil().search(listener, "soft");
        Phone.settle(Duration.ofSeconds(1));
        Symbol[] found = (Symbol[]) replies.get(0).result;
        assertEquals(2, replies.get(0).type);
        assertEquals("Microsoft Corporation[MSFT]", found[0].toString());
        assertEquals(1, found.length);

        new StockUtil().getChart(listener, "AAPL", "5d", true);
        Phone.settle(Duration.ofSeconds(1));
        assertEquals(2, replies.size());

        // No stocks are stored in this test, yet getQuote's answer starts with 2498.TW.
        new StockUtil().getQuote(listener);
        Phone.settle(Duration.ofSeconds(1));
        assertEquals("2498.TW", ((Quote[]) replies.get(2).result)[0].symbol);
    }

    @Test
    public void aCancelledUpdateIsNeverAnswered() {
        phone.stocks("AAPL");
        StockUtil.initialize(phone.app);
        StockUtil.update(listener, 2, 0, 30);
        // Cancelling before settling drops the answer the service has posted, so the listener is
        // never called.
        StockUtil.cancelUpdate();
        Phone.settle(Duration.ofSeconds(1));
        assertTrue(replies.isEmpty());
    }

    @Test
    public void replyStatusesMapToResponseStatuses() throws Exception {
        // makeResponseFromBundle is private and static, so it is reached by reflection and invoked
        // with a null target.
        Method map = StockUtil.class.getDeclaredMethod("makeResponseFromBundle", Bundle.class);
        map.setAccessible(true);
        // Each pair is a reply status and the response status it must become: 3, -3 and 7 give -1;
        // -1 and -2 give -2; 2 gives -3.
        int[][] cases = { { 3, -1 }, { -3, -1 }, { -1, -2 }, { -2, -2 }, { 2, -3 }, { 7, -1 } };
        for (int[] c : cases) {
            Bundle reply = new Bundle();
            reply.putInt("status", c[0]);
            assertEquals("status " + c[0], c[1], ((FinanceResponse) map.invoke(null, reply)).status);
        }
        // Status 1 is success. A getquotes reply with no quotes still gives status 0, and
        // transactionTime is updateTime minus requestTime, 1250 - 1000 = 250. The same empty reply
        // typed getchart gives -1.
        Bundle none = new Bundle();
        none.putInt("status", 1);
        none.putString("resultType", "getquotes");
        none.putInt("quoteCount", 0);
        none.putLong("requestTime", 1000);
        none.putLong("updateTime", 1250);
        FinanceResponse empty = (FinanceResponse) map.invoke(null, none);
        assertEquals(0, empty.status);
        assertEquals(250, empty.transactionTime);
        none.putString("resultType", "getchart");
        assertEquals(-1, ((FinanceResponse) map.invoke(null, none)).status);
    }

    @Test
    public void dataIsBlockedOnlyWhenRoamingWithoutWifiOrDataRoaming() {
        // By default Wi-Fi reads as enabled and data roaming as allowed. Only roaming(false) with
        // Wi-Fi off makes checkCanDataRoaming false, and roaming(true) allows it again.
        assertFalse(StockUtil.checkIsWifiDisabled(phone.app));
        assertTrue(StockUtil.checkCanDataRoaming(phone.app));
        phone.wifi(false);
        assertTrue(StockUtil.checkIsWifiDisabled(phone.app));
        assertTrue(StockUtil.checkCanDataRoaming(phone.app));
        phone.roaming(false);
        assertFalse(StockUtil.checkCanDataRoaming(phone.app));
        phone.roaming(true);
        assertTrue(StockUtil.checkCanDataRoaming(phone.app));
    }

    @Test
    public void autoFlagFollowsTheSingleStockSyncAccount() {
        // The flag is true only with the synced account from phone.syncAccount and master sync on.
        // Turning master sync off, or adding a second account of ACCOUNT_TYPE, makes it false.
        assertFalse(StockUtil.getInitAutoFlag(phone.app));
        phone.syncAccount();
        assertTrue(StockUtil.getInitAutoFlag(phone.app));
        ContentResolver.setMasterSyncAutomatically(false);
        assertFalse(StockUtil.getInitAutoFlag(phone.app));
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(AccountManager.get(phone.app)).addAccount(new Account("you", StockUtil.ACCOUNT_TYPE));
        assertFalse(StockUtil.getInitAutoFlag(phone.app));
    }
}
