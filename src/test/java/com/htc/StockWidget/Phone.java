/*
 * Sets up a simulated device for the widget tests. The constructor registers the stock provider,
 * binds the quote service, points the feed at stubs/quotes.csv and turns Wi-Fi on. The seeding
 * methods return this, so tests can chain them before launch. place and pickSmall use the launcher
 * controller that launch creates, so launch must come first. settle is the only way the tests move
 * time forward, for the background loopers as well as the main one.
 */
package com.htc.StockWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.htc.android.Stock.StockProvider;
import com.htc.home.AbstractWidgetView;
import com.htc.home.WidgetHostActivity;
import com.htc.dcs.service.stock.StockService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

/** Sets the device up as a phone with the Stock app: providers, quote service, sync account. */
public class Phone {
    /**
     * These are the quotes and settings tables that tests read and write directly through
     * resolver.
     */
    public static final Uri QUOTES = Uri.parse("content://stock/quotes");
    public static final Uri SETTINGS = Uri.parse("content://stockset/settings");
    public final Application app = RuntimeEnvironment.getApplication();
    public final ContentResolver resolver = app.getContentResolver();
    /**
     * This field stays null until launch, and place, pickSmall, rotate and the tests' pause calls
     * all need it.
     */
    public ActivityController<WidgetHostActivity> launcher;

    public Phone() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // a phone that has been on for a while
        // StockUtil keeps its binding and resolver in static fields that outlive a test. Clearing
        // them makes the next bind reach the service built below rather than one from an earlier
        // test.
        StockUtil.binded = false;
        StockUtil.dcs = null;
        StockUtil.mContentResolver = null;
        ProviderInfo info = new ProviderInfo();
        info.authority = StockProvider.AUTHORITIES;
        // The provider is registered under its own authority, so URIs such as QUOTES reach it
        // through the resolver.
        Robolectric.buildContentProvider(StockProvider.class).create(info);
        Intent bind = new Intent("com.htc.dcs.service.stock.BIND_SERVICE");
        bind.addCategory("StockService");
        StockService service = Robolectric.buildService(StockService.class, bind).create().get();
        // Robolectric answers a bindService with an equal intent using this service's binder. The
        // action and category set here must therefore match the ones StockUtil sends.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, StockService.class), service.onBind(bind));
        // The relative path is resolved against the working directory of the test run.
        feed(new File("stubs/quotes.csv").getAbsolutePath());
        wifi(true);
    }

    /** The launcher stand-in, started and resumed. */
    public WidgetHostActivity launch() {
        // setup takes the host through create, start and resume, so widgets can be placed at once.
        launcher = Robolectric.buildActivity(WidgetHostActivity.class).setup();
        return launcher.get();
    }

    /** Picks catalog entry 0 (extra), 1 (big) or 2 (small: its back intent is given) and lets it start. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractWidgetView> T place(int index, Intent backIntent) {
        StockWidgetGroup group = new StockWidgetGroup();
        // Index 2 goes through addWidget with the given back intent. Indexes 0 and 1 go through
        // the host's selection.
        AbstractWidgetView widget = index == 2 ? launcher.get().addWidget(group.listSubItems()[2], backIntent)
                : launcher.get().select(group, index);
        // Two seconds cover the widget's first load and the service's reply.
        settle(Duration.ofSeconds(2));
        return (T) widget;
    }

    /** Installs the Stock app's screens, so the intents the widgets send find them. */
    public Phone stockApp() {
        // Registers a package with three activities whose names match the intents the widgets
        // send, so those intents resolve.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.htc.android.Stock";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        String[] screens = { "StockWidget", "AllDetail", "AddToPortfolio" };
        app.activities = new ActivityInfo[screens.length];
        for (int i = 0; i < screens.length; i++) {
            app.activities[i] = new ActivityInfo();
            app.activities[i].packageName = app.packageName;
            app.activities[i].name = app.packageName + "." + screens[i];
            app.activities[i].applicationInfo = app.applicationInfo;
        }
        shadowOf(this.app.getPackageManager()).installPackage(app);
        return this;
    }

    /**
     * Picks the small widget from the catalog: the launcher's request, resolved by the manifest, is
     * answered by tapping the picker's row (row 0 is the header).
     */
    public StockWidgetView_small pickSmall(int row) {
        WidgetHostActivity host = launcher.get();
        // Selecting the small widget makes no widget yet: it returns null and starts the picker
        // for a result instead.
        assertNull(host.select(new StockWidgetGroup(), 2));
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        // The request is resolved through the manifest, and the assertion checks that it reaches
        // Symbolticker.
        ResolveInfo picker = app.getPackageManager().resolveActivity(asked, 0);
        assertEquals(Symbolticker.class.getName(), picker.activityInfo.name);
        Symbolticker ticker = Robolectric.buildActivity(Symbolticker.class, new Intent(asked)).setup().get();
        ticker.lv.performItemClick(ticker.lv.getAdapter().getView(row, null, ticker.lv), row, row);
        // The picker's result code and intent go back to the host as its activity result, which is
        // what creates the widget.
        shadowOf(host).receiveResult(asked, shadowOf(ticker).getResultCode(), shadowOf(ticker).getResultIntent());
        settle(Duration.ofSeconds(2));
        // The widget the result added is the last one in the host's list.
        return (StockWidgetView_small) host.widgets.get(host.widgets.size() - 1);
    }

    /** Turns the launcher to the given Configuration orientation. */
    public void rotate(int orientation) {
        // The current configuration is copied and only its orientation changed. The host's
        // onConfigurationChanged is then called directly, without recreating the activity.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = orientation;
        launcher.get().onConfigurationChanged(turned);
    }

    public Phone feed(String path) {
        // Tests change this system setting between fetches, as the roaming and feedLines cases do,
        // to change the feed the next fetch reads.
        Settings.System.putString(resolver, StockService.FEED_SETTING, path);
        return this;
    }

    /** A feed file made by the test, one line a quote. */
    public Phone feedLines(String... lines) throws IOException {
        // The file is written and closed by try-with-resources before its path is stored.
        File file = File.createTempFile("feed", ".csv");
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines)
                out.write(line + "\n");
        }
        return feed(file.getPath());
    }

    public Phone syncAccount() {
        // An account of StockUtil's type with automatic sync on for its authority. Tests use it as
        // the auto-update signal on a first run with no seeded settings.
        Account account = new Account("me", StockUtil.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(account, StockUtil.AUTHORITY, true);
        return this;
    }

    public Phone wifi(boolean on) {
        app.getSystemService(WifiManager.class).setWifiEnabled(on);
        return this;
    }

    /** Wi-Fi off, the network roaming, data roaming off or on. */
    public Phone roaming(boolean dataRoaming) {
        wifi(false);
        // Only network roaming is flagged here. DATA_ROAMING then decides whether data may be used
        // while roaming.
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        Settings.Secure.putInt(resolver, Settings.Secure.DATA_ROAMING, dataRoaming ? 1 : 0);
        return this;
    }

    /** Stored as the Stock app stores them: '^' symbols in the market list, in sequence order. */
    public Phone stocks(String... symbols) {
        for (int i = 0; i < symbols.length; i++) {
            ContentValues row = new ContentValues();
            row.put("_symbol", symbols[i]);
            // A '^' symbol gets type 1 and all others type 0. The sequence runs 0, 100, 200 in
            // argument order, and an update time of 0 marks a stock whose price has not been
            // fetched.
            row.put("_type", symbols[i].startsWith("^") ? 1 : 0);
            row.put("_sequence", i * 100);
            row.put("_updatetime", 0);
            resolver.insert(QUOTES, row);
        }
        return this;
    }

    public Phone setting(String name, String value) {
        ContentValues row = new ContentValues();
        row.put("_name", name);
        row.put("_value", value);
        // Each call inserts a new row and never updates an existing one. Seeding the same name
        // twice leaves two rows, which is why tests delete the row they no longer want.
        resolver.insert(SETTINGS, row);
        return this;
    }

    /** The seeded settings of a phone whose Stock app has run before. */
    public Phone usedBefore(boolean autoUpdate) {
        // Nine settings are seeded, with UPDTIME "0" and INTERVAL "60" minutes as the starting
        // values.
        return setting("AUTO_FLAG", String.valueOf(autoUpdate)).setting("UPDTIME", "0").setting("INTERVAL", "60")
                .setting("FirstLog", "true").setting("PriceColor", "false").setting("QUOTECHANGE", "0")
                .setting("NOFIRSTLOG", "true").setting("SCANNED", "false").setting("CUSTOMECHANGE", "false");
    }

    public String setting(String name) {
        return StockUtil.getSettingValue(app, name);
    }

    /** The customization bundle, stored marshalled as the customization provider keeps it. */
    public Phone customization(Bundle bundle) {
        // The bundle is written to a parcel and stored as the marshalled byte array in the "value"
        // column.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        ContentValues row = new ContentValues();
        row.put("value", parcel.marshall());
        parcel.recycle();
        resolver.insert(Uri.parse("content://customization_settings/SettingTable/application_Stocks"), row);
        return this;
    }

    /** UPDTIME stays for the next 70 s and changes in the 60 s after, as one minute counter makes it. */
    public void updatesOnlyInTheSecondMinute() {
        // The check fails if the counter was restarted more than once or never ran, because the
        // change must come between 70 s and 130 s from now.
        String last = setting("UPDTIME");
        settle(Duration.ofSeconds(70));
        assertEquals(last, setting("UPDTIME"));
        settle(Duration.ofSeconds(60));
        assertNotEquals(last, setting("UPDTIME"));
    }

    /** Runs what is due on every looper, the data threads' too, for the given time. */
    public static void settle(Duration time) {
        // Time moves in 100 ms steps, with the end included, so one second runs 11 steps, or 1.1 s
        // of main-looper time. In each step the background loopers run first, so anything they
        // post to the main looper runs in that same step.
        for (long step = 0; step <= time.toMillis(); step += 100) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
