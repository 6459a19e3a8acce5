/*
 * Shows one stock's price, change and percent change in a 2x1 home-screen widget and keeps them
 * current. onLayoutInflated binds the views, restores the last saved values from the host's
 * properties and registers a receiver. Host message 1 then posts AutoUpdate on mHandler; it
 * initializes StockUtil once, fetches quotes when the interval has passed, starts the per-minute
 * ElapseTimeUpd ticker and calls resume. rclsnr records each fetch in settings and broadcasts
 * STOCK_UPDATE_COMPLETE, which leads back to resume. resume picks the Runnable to post on
 * mUiHandler, and UI messages 0 and 1 swap the quote panel with an info panel; widgetState 2
 * silences UI messages while paused.
 */
package com.htc.StockWidget;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.htc.home.AbstractWidgetView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

/**
 * Uses mHost, mHandler, mUiHandler, mHostActivity, mResContext and mWidgetId from
 * AbstractWidgetView without declaring them. Timing work (au, etu) is posted on mHandler, and
 * every visibility change is posted on mUiHandler.
 */
public class StockWidgetView_small extends AbstractWidgetView {

    /**
     * Log tag used by the orientation callbacks.
     */
    public static final String Tag = "StockWidget_Small";

    private static final boolean DEBUG = false;

    /**
     * Static, so every instance shares the inflater set by the latest onLayoutInflated;
     * textFactory reads it and needs it set before makeView runs.
     */
    private static LayoutInflater mInflater;

    protected static TelephonyManager mTelephonyManager;

    /**
     * Quote-delay note from resources with every '-' removed before it is shown.
     */
    private String sQuoteDelay;
    /**
     * Time in milliseconds of the last successful fetch, as kept in the UPDTIME setting;
     * SetYahooView hides the refresh icon while it is 0.
     */
    private Long updTime;
    /**
     * Re-read from the AUTO_FLAG setting before each use, so this copy only holds the latest read.
     */
    private Boolean auto_flag;
    /**
     * True when the PriceColor setting asks for red rising and green falling arrows; false gives
     * green up and red down.
     */
    private Boolean priceUpRed;

    /**
     * Minutes between automatic fetches, re-read from the INTERVAL setting by AutoUpdate,
     * ElapseTimeUpd and resume.
     */
    private int interval;

    /**
     * Set by rclsnr on a network error and cleared on success; while set, resume delays the quote
     * panel by 5 s so the alert stays visible.
     */
    private Boolean connectionFailFlag = false;

    /**
     * Whether StockUtil holds a quote for symbol; it decides both what resume shows and where a
     * click leads.
     */
    private Boolean stockExist = false;

    /**
     * False until AutoUpdate's first run has initialized StockUtil; handleMessage posts au at once
     * while it is false and after a 1.2 s delay afterwards.
     */
    private Boolean dcsInit = false;

    /**
     * Set when an activity started from a click returns and cleared by the next fetch result;
     * while set, message 1 posts au without delay.
     */
    private Boolean backFromChart = false;

    /**
     * Index of the symbol in the quote list, passed to the detail screen and saved in the host
     * properties.
     */
    private int position = 0;

    /**
     * 1 while running, 2 while paused; handleUiMessage drops every message while it is 2.
     */
    private int widgetState = 1;

    private long Lastupdtime = 0;
    /**
     * Whole minutes since the last fetch request; updateData resets it to 0 and ElapseTimeUpd adds
     * one per tick.
     */
    private long elapsetime = 0;
    /**
     * Time of the last quote change this instance has taken in. resume compares it with the
     * QUOTECHANGE setting to notice quotes stored by another fetch, and a value of 0 makes
     * AutoUpdate fetch regardless of the interval.
     */
    private long quoteChangeTime = 0;

    View mView;

    /**
     * Result of an activity started by a click. When it is non-null, the next resume takes its
     * values from the extras instead of from StockUtil.
     */
    Intent mBackIntent;

    ContentResolver cr;

    /**
     * Bound once in onLayoutInflated. Each visibility routine sets most of these, so exactly one
     * panel (quote, empty, roam, connection, info or loading) is visible at a time.
     */
    TextView tvFinance;
    TextView vchange;
    TextView vchange_percent;
    TextView vprice;
    TextView vemptystock;
    TextView vemptystock_down;
    TextView ts;
    TextView vconnectionAlert;
    TextView vroamAlert;
    TextView tvUpdTime;
    TextView quoteDelay;
    TextView loadStock;

    ImageView vtrend;
    ImageView vdivider;
    ImageView hdivider;
    ImageView ivYahooLogo;
    ImageView refreshIcon;
    /**
     * Arrow drawables, reloaded on every setView to follow the PriceColor setting.
     */
    Drawable trendUp;
    Drawable trendDown;
    Drawable trendEven;

    /**
     * Created once in onLayoutInflated; removeCallbacks matches on instance, so reusing the same
     * objects is what lets clear and handleMessage cancel them.
     */
    SetView sv;
    SetEmptyView sev;
    SetRoamView srv;
    AutoUpdate au;
    InitUi initUi;
    SetYahooView syv;
    SetConnectionFailView scfv;
    SetCacheEmptyView scev;
    ElapseTimeUpd etu;


    /**
     * Starts as an empty array, so length checks made before the first fetch see 0.
     */
    Quote[] quoteList = new Quote[0];

    /**
     * Display strings for the quote panel; resume also writes them to the host properties for the
     * next inflate.
     */
    String price;
    String change_percent;
    String change;
    String finance;
    String symbol;
    int mWigetId;

    /**
     * Clickable area of the widget; resume attaches widgetViewClickListener to it each time it
     * runs.
     */
    View vstocklist;

    /**
     * Opens the detail screen for a known symbol and the ticker picker otherwise; either result
     * comes back through onActivityResult.
     */
    private View.OnClickListener widgetViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reloads the quotes on every click instead of trusting the cached list. An empty
            // result clears stockExist, but a non-empty one leaves it as resume last set it.
            quoteList = StockUtil.getSymbol(symbol);
            if (quoteList.length == 0) {
                stockExist = false;
            } else {
                // The sequence value divided by 100 and truncated gives the list position; a
                // sequence of 300 gives 3 and one of 250 gives 2.
                Float f = quoteList[0].sequence / 100.0F;
                position = f.intValue();
            }
            if (stockExist) {
                // Extras carry the position, list size, widget flag and symbol.
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity and
                // drops the activities above it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("position", position);
                intent.putExtra("quoteListNum", quoteList.length);
                intent.putExtra("isWidget", true);
                intent.putExtra("symbol", symbol);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClassName("com.htc.android.Stock", "com.htc.android.Stock.AllDetail");
                try {
                    // The widget id is the request code, and the result is handed to
                    // onActivityResult.
                    mHostActivity.startActivityForResult(intent, mWidgetId);
                } catch (ActivityNotFoundException ae) {
                    // The toast needs a host activity as its context, so a missing target is only
                    // reported when one exists.
                    if (mHostActivity != null) {
                        Toast t = Toast.makeText(mHostActivity, "Activity not found",
                                Toast.LENGTH_SHORT);
                        t.show();
                    }
                }
            } else {
                // Asks for the ticker picker by action and MIME type; the small extra marks the
                // request as coming from this 2x1 widget.
                Intent i = new Intent("SelectTicker");
                i.setType("com.htc.StockWidget/select_ticker");
                i.putExtra("small", true);
                mHostActivity.startActivityForResult(i, mWidgetId);
            }
        }
    };

    /**
     * Supplies text_item views to a ViewSwitcher, inflated with the shared static mInflater.
     */
    private static class textFactory implements ViewSwitcher.ViewFactory {

        @Override
        public View makeView() {
            return mInflater.inflate(R.layout.text_item, null);
        }
    }

    /**
     * Callback passed to StockUtil.update by updateData; it receives the outcome of each fetch.
     */
    StockUtil.OnReceiveListener rclsnr = new StockUtil.OnReceiveListener() {
        public void onReceive(FinanceResponse result) {
            // Only a successful quote result is cast to a Quote array.
            // Status -2 marks a connection failure, and any other status leaves the old quotes in
            // place.
            if (result.status == FinanceResponse.FINANCE_STATUS_SUCCESS
                    && result.type == FinanceResponse.FINANCE_TYPE_QUOTE)
            {
                connectionFailFlag = false;
                // UPDTIME and QUOTECHANGE get the same timestamp. The local quoteChangeTime
                // matches, so this instance's resume takes its short path, while other instances
                // holding older values reload the list.
                quoteList = (Quote[]) result.result;
                Calendar mCL = Calendar.getInstance();
                updTime = mCL.getTimeInMillis();
                quoteChangeTime = updTime;
                StockUtil.updateSetting(mView.getContext(), "UPDTIME",
                        String.valueOf(updTime));
                StockUtil.updateSetting(mView.getContext(), "QUOTECHANGE",
                        String.valueOf(quoteChangeTime));
            } else if (result.status == FinanceResponse.FINANCE_STATUS_NETWORK_ERROR) {
                connectionFailFlag = true;
                // scfv replaces the panel with the connection alert; the flag also makes resume
                // hold the quote back for 5 s.
                mUiHandler.postAtTime(scfv, 5000);
            }
            // The broadcast goes out on success, failure and any other status alike, and every
            // registered receiver for this action runs resume, including those of other widget
            // instances.
            backFromChart = false;
            mView.getContext().sendBroadcast(new Intent("STOCK_UPDATE_COMPLETE"));
        }
    };

    /**
     * Registered in registerIntentFilter and unregistered in clear; it turns a finished fetch into
     * a screen refresh and a regained network into an AutoUpdate run.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("STOCK_UPDATE_COMPLETE")) {
                resume();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null with no active network. Only a connected
                // network posts au, which fetches if the interval has passed.
                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if ((netinfo != null) && (netinfo.isConnected()))
                    mHandler.post(au);
            }
        }
    };

    /**
     * The widget occupies two cells across and one down.
     */
    public int getSpanX() {
        return 2;
    }

    public int getSpanY() {
        return 1;
    }

    public int getLayoutResource() {
        return R.layout.small;
    }

    /**
     * Stores the result for the next resume; a null data leaves resume on its normal path.
     * backFromChart makes the next message 1 post au without delay.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.backFromChart = true;
        this.mBackIntent = data;

    }

    /**
     * Removing the widget unbinds the service, unregisters the receiver and cancels all pending
     * work.
     */
    public void onLayoutRemoved() {
        clear();
    }

    /**
     * Only silences the UI and drops queued UI messages; au and etu stay scheduled until message 2
     * or clear removes them.
     */
    public void onNotifyWidgetPause(int notifyCause) {
        widgetState = 2;
        removeUImes();
    }

    public int getNotifyType() {
        return 20;
    }

    /**
     * One registration on the host activity per inflate, matched by the single unregister in
     * clear.
     */
    private void registerIntentFilter() {
        IntentFilter filter = new IntentFilter("STOCK_UPDATE_COMPLETE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.mHostActivity.registerReceiver(updateReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, so this must
     * run once per registerIntentFilter.
     */
    private void unregisterIntentFilter() {
        this.mHostActivity.unregisterReceiver(updateReceiver);
    }

    /**
     * Views are bound first, then the runnables, saved settings and host properties, and the
     * receiver comes last, so a broadcast arriving early finds every field resume needs.
     */
    @Override
    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
        super.onLayoutInflated(view, widgetId, backIntent);

        vtrend = (ImageView) view.findViewById(R.id.arrow);
        vdivider = (ImageView) view.findViewById(R.id.divider_v);
        hdivider = (ImageView) view.findViewById(R.id.divider_h);
        ivYahooLogo = (ImageView) view.findViewById(R.id.ivYahoo);

        vprice = (TextView) view.findViewById(R.id.price);
        vchange_percent = (TextView) view.findViewById(R.id.change_percent);
        vchange = (TextView) view.findViewById(R.id.change);
        vemptystock = (TextView) view.findViewById(R.id.emptystock);
        vroamAlert = (TextView) view.findViewById(R.id.roamAlertSmall);
        vconnectionAlert = (TextView) view.findViewById(R.id.connectionAlertSmall);
        quoteDelay = (TextView) view.findViewById(R.id.quoteDelay);
        refreshIcon = (ImageView) view.findViewById(R.id.refresh_icon_small);
        tvUpdTime = (TextView) view.findViewById(R.id.updTime_small);
        vstocklist = view.findViewById(R.id.stock_list);
        mInflater = (LayoutInflater) mResContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        trendEven = view.getResources().getDrawable(R.drawable.stock_grey_up);
        finance = view.getResources().getString(R.string.finance);
        ts = (TextView) view.findViewById(R.id.textSwitcher);
        tvFinance = (TextView) view.findViewById(R.id.finance);
        loadStock = (TextView) view.findViewById(R.id.loadstock_small);

        // Hyphens are stripped from the resource text before it is shown.
        sQuoteDelay = view.getResources().getString(R.string.quote_delay_small);
        sQuoteDelay = sQuoteDelay.replace("-", "");
        quoteDelay.setText(sQuoteDelay);

        mTelephonyManager = (TelephonyManager) mHostActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        mBackIntent = backIntent;
        mView = view;
        mWidgetId = widgetId;


        // Each runnable is built once here so later post and removeCallbacks calls use the same
        // instances.
        etu = new ElapseTimeUpd();
        au = new AutoUpdate();
        sv = new SetView();
        sev = new SetEmptyView();
        srv = new SetRoamView();
        scfv = new SetConnectionFailView();
        scev = new SetCacheEmptyView();
        syv = new SetYahooView();
        initUi = new InitUi();

        // Long.valueOf needs UPDTIME to hold a decimal long, or it throws NumberFormatException;
        // Boolean.valueOf treats anything but "true", ignoring case, as false.
        updTime = Long.valueOf(StockUtil.getSettingValue(mView.getContext(), "UPDTIME"));
        auto_flag = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "AUTO_FLAG"));
        // The loading text stays visible until one of the panel routines hides it.
        loadStock.setVisibility(View.VISIBLE);
        dcsInit = false;


        // Restores the values resume stored last time. The string formatter parses each one, so
        // the properties must hold numeric price, change_percent and change and an integer
        // position.
        if (mHost != null) {
            Properties prop = mHost.load();
            if (prop != null) {
                price = getformatstring_price(prop.getProperty("price"));
                change_percent = getformatstring_price(prop.getProperty("change_percent"));
                change = getformatstring_price(prop.getProperty("change"));
                position = Integer.valueOf(prop.getProperty("position"));
                symbol = prop.getProperty("symbol");
            }
        }

        // Registered after every field is set, because the receiver can call resume at once.
        this.registerIntentFilter();
    }

    /**
     * Message 1 starts or resumes updating and message 2 pauses it; every other code is ignored
     * here.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // Before the first AutoUpdate run, or after returning from a launched activity, au
                // runs at once. Otherwise it waits 1.2 s; for example, dcsInit true and
                // backFromChart false gives the delayed post.
                if (dcsInit && !backFromChart) {
                    if (!backFromChart)
                        mHandler.postDelayed(au, 1200);
                } else
                    mHandler.post(au);
                widgetState = 1;
                break;
            case 2:
                if (mHandler != null) {
                    // Cancelling both runnables stops fetches and minute ticks while paused;
                    // AutoUpdate restarts the ticker when it next runs.
                    mHandler.removeCallbacks(au);
                    mHandler.removeCallbacks(etu);
                }
                widgetState = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Decides what the widget shows. With no activity result it reads the cached quotes from
     * StockUtil; with one it saves the returned values and calls itself again.
     */
    private void resume() {

        interval = Integer.valueOf(StockUtil.getSettingValue(mView.getContext(), "INTERVAL"));
        auto_flag = Boolean.valueOf(StockUtil.getSettingValue(mView
                .getContext(), "AUTO_FLAG"));

        if (mBackIntent == null) {
            // A QUOTECHANGE value different from the local one means new quotes were stored since
            // this instance last looked, so the list and stockExist are refreshed.
            if (quoteChangeTime != Long.valueOf(StockUtil.getSettingValue(
                    mView.getContext(), "QUOTECHANGE"))) {
                quoteList = StockUtil.getSymbol(symbol);
                quoteChangeTime = Long.valueOf(StockUtil.getSettingValue(
                        mView.getContext(), "QUOTECHANGE"));
                if (quoteList.length == 0) {
                    stockExist = false;
                } else {
                    stockExist = true;
                }
                // Reached only when the setting reads 0 while this instance held another value;
                // nothing has been fetched, so a fetch starts.
                if (quoteChangeTime == 0) {
                    updateData();
                }
            } else {
                // When nothing new was stored, this check can only clear stockExist, never set it.
                if (StockUtil.getSymbol(symbol).length == 0)
                    stockExist = false;
            }
            if (stockExist) {
                // The first quote's price, percent and change are formatted, and its symbol
                // replaces the current one.
                quoteList = StockUtil.getSymbol(symbol);
                if (quoteList != null) {
                    price = getformatstring_price(quoteList[0].price);
                    change_percent = getformatstring_price(quoteList[0].changePercent);
                    change = getformatstring_price(quoteList[0].change);
                    symbol = quoteList[0].symbol;
                    updTime = Long.valueOf(StockUtil.getSettingValue(mView.getContext(), "UPDTIME"));
                }
                // With roaming allowed and no failure, the quote shows at once and message 0 swaps
                // in the info panel at 3.5 s. Otherwise the quote waits 5 s behind the alert, and
                // message 0 follows at 8.5 s, keeping the same 3.5 s gap.
                if (mUiHandler != null) {
                    if (StockUtil.checkCanDataRoaming(mView.getContext())
                            && !connectionFailFlag) {
                        if (StockUtil.getSymbol(symbol) == null)
                            mUiHandler.postDelayed(scev, 0);
                        else {
                            mUiHandler.postDelayed(sv, 0);
                            mUiHandler.sendEmptyMessageDelayed(0, 3500);
                        }
                    } else {
                        mUiHandler.postDelayed(sv, 5000);
                        mUiHandler.sendEmptyMessageDelayed(0, 8500);
                    }
                }
            } else {
                // sev also drops queued UI messages, so no later quote or info swap covers the
                // empty message.
                if (mUiHandler != null)
                    mUiHandler.postDelayed(sev, 0);
            }
        } else {
            // Missing extras default to 0, so the text becomes "0.0". These raw float strings are
            // saved unformatted and only reformatted when onLayoutInflated reads them back.
            price = String.valueOf(mBackIntent.getFloatExtra("price", 0));
            change_percent = String.valueOf(mBackIntent.getFloatExtra("changePercent", 0));
            change = String.valueOf(mBackIntent.getFloatExtra("change", 0));
            position = mBackIntent.getIntExtra("position", 0);
            // A missing symbol is saved as an empty string.
            if (mBackIntent.getStringExtra("symbol") == null) {
                symbol = "";
            } else {
                symbol = mBackIntent.getStringExtra("symbol");
            }

            mHost.load();
            // A fresh Properties holding all five keys replaces the stored set; these are the keys
            // onLayoutInflated reads back.
            Properties prop = new Properties();
            prop.setProperty("price", price);
            prop.setProperty("change_percent", change_percent);
            prop.setProperty("change", change);
            prop.setProperty("symbol", symbol);
            prop.setProperty("position", String.valueOf(position));
            mHost.store(prop);
            // Clearing the intent before calling resume again sends the second call down the
            // cached path; without it the recursion would never end.
            mBackIntent = null;
            stockExist = true;
            auto_flag = false;
            if (auto_flag) {
                quoteChangeTime = 0;
                mHandler.postDelayed(au, 0);
            } else {
                resume();
            }
        }
        vstocklist.setClickable(true);
        if (vstocklist != null) {
            vstocklist.setOnClickListener(widgetViewClickListener);
        }
    }

    /**
     * Fills the quote panel, picks the arrow from the sign of change and leaves only the quote
     * views visible.
     */
    private void setView() {
        ts.setText(symbol);
        vprice.setText(price);
        vchange_percent.setText(change_percent);
        vchange.setText(change);

        priceUpRed = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(),
                "PriceColor"));
        if (priceUpRed) {
            trendUp = mView.getResources().getDrawable(R.drawable.stock_red_up);
            trendDown = mView.getResources().getDrawable(R.drawable.stock_green_down);
            trendEven = mView.getResources().getDrawable(R.drawable.stock_grey_up);
        } else {
            trendUp = mView.getResources().getDrawable(R.drawable.stock_green_up);
            trendDown = mView.getResources().getDrawable(R.drawable.stock_red_down);
            trendEven = mView.getResources().getDrawable(R.drawable.stock_grey_up);
        }

        // change must parse as a float, which the '.'-separated, ungrouped formatter output does.
        // "-1.25" gets the down arrow and keeps its own minus; "0.5" and "0.0" get a "+" prefix; a
        // percent of "2.1" shows as "+2.1%".
        if (Float.valueOf(change) > 0) {
            vtrend.setImageDrawable(trendUp);
            vchange.setText("+" + change);
            vchange_percent.setText("+" + change_percent + "%");
        } else if (Float.valueOf(change) == 0) {
            vtrend.setImageDrawable(trendEven);
            vchange.setText("+" + change);
            vchange_percent.setText("+" + change_percent + "%");
        } else {
            vtrend.setImageDrawable(trendDown);
            vchange.setText(change);
            vchange_percent.setText(change_percent + "%");
        }

        // Every alert, info and loading view is hidden and every quote view is shown.
        vemptystock.setVisibility(View.INVISIBLE);
        vconnectionAlert.setVisibility(View.INVISIBLE);
        ivYahooLogo.setVisibility(View.INVISIBLE);
        tvFinance.setVisibility(View.INVISIBLE);
        quoteDelay.setVisibility(View.INVISIBLE);
        tvUpdTime.setVisibility(View.INVISIBLE);
        refreshIcon.setVisibility(View.INVISIBLE);
        vroamAlert.setVisibility(View.GONE);
        loadStock.setVisibility(View.INVISIBLE);
        hdivider.setVisibility(View.VISIBLE);
        vdivider.setVisibility(View.VISIBLE);
        ts.setVisibility(View.VISIBLE);
        vtrend.setVisibility(View.VISIBLE);
        vprice.setVisibility(View.VISIBLE);
        vchange_percent.setVisibility(View.VISIBLE);
        vchange.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the quote, info and alert views and shows only the empty-stock message.
     */
    private void setEmptyView() {

        vtrend.setVisibility(View.INVISIBLE);
        vdivider.setVisibility(View.INVISIBLE);
        hdivider.setVisibility(View.INVISIBLE);
        vprice.setVisibility(View.INVISIBLE);
        vchange_percent.setVisibility(View.INVISIBLE);
        vchange.setVisibility(View.INVISIBLE);
        ts.setVisibility(View.INVISIBLE);
        ivYahooLogo.setVisibility(View.INVISIBLE);
        vemptystock.setVisibility(View.VISIBLE);
        vroamAlert.setVisibility(View.GONE);
        vconnectionAlert.setVisibility(View.INVISIBLE);
        tvFinance.setVisibility(View.INVISIBLE);
        quoteDelay.setVisibility(View.INVISIBLE);
        tvUpdTime.setVisibility(View.INVISIBLE);
        refreshIcon.setVisibility(View.INVISIBLE);
        loadStock.setVisibility(View.INVISIBLE);

    }

    /**
     * Requests quotes through StockUtil.update with rclsnr as the callback only when
     * StockUtil.checkCanDataRoaming allows it. elapsetime is reset at request time, not on
     * success.
     */
    private void updateData() {
        if (StockUtil.checkCanDataRoaming(mView.getContext())) {
            StockUtil.update(rclsnr, StockUtil.LIST_TYPE_ALL, 0, 30);
            elapsetime = 0;
        } else {
            // srv shows the roaming alert and cancels queued UI messages. elapsetime is not reset
            // here, so each later minute tick tries to fetch again.
            mUiHandler.postAtTime(srv, 5000);
        }
    }

    /**
     * Messages 0 and 1 swap panels. Message 0 sets the update-time text, shows the info panel and
     * queues message 1 for 5 s later; message 1 shows the quote. Only resume sends message 0, so
     * one cycle runs quote, then info for 5 s, then quote again until the next resume.
     */
    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        // While paused, every UI message is dropped, including the panel swaps.
        if (widgetState != 2) {
            switch (msg.what) {
                case 0:
                    tvUpdTime.setText(DateTimeUtil.getUpdateString(mView.getContext(),
                            updTime));
                    mUiHandler.post(syv);
                    if (mUiHandler != null)
                        mUiHandler.sendEmptyMessageDelayed(1, 5000);
                    break;
                case 1:
                    mUiHandler.post(sv);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Clears queued UI messages first so a pending quote or info swap cannot cover the roaming
     * alert.
     */
    private class SetRoamView implements Runnable {
        @Override
        public void run() {
            removeUImes();
            vtrend.setVisibility(View.INVISIBLE);
            vdivider.setVisibility(View.INVISIBLE);
            hdivider.setVisibility(View.INVISIBLE);
            vprice.setVisibility(View.INVISIBLE);
            vchange_percent.setVisibility(View.INVISIBLE);
            vchange.setVisibility(View.INVISIBLE);
            ts.setVisibility(View.INVISIBLE);
            ivYahooLogo.setVisibility(View.INVISIBLE);
            vemptystock.setVisibility(View.INVISIBLE);
            vroamAlert.setVisibility(View.VISIBLE);
            vconnectionAlert.setVisibility(View.INVISIBLE);
            tvFinance.setVisibility(View.INVISIBLE);
            quoteDelay.setVisibility(View.INVISIBLE);
            tvUpdTime.setVisibility(View.INVISIBLE);
            refreshIcon.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Leaves queued UI messages in place, so the quote panel that resume schedules after 5 s
     * replaces this alert.
     */
    private class SetConnectionFailView implements Runnable {
        @Override
        public void run() {
            vconnectionAlert.setVisibility(View.VISIBLE);
            vtrend.setVisibility(View.INVISIBLE);
            vdivider.setVisibility(View.INVISIBLE);
            hdivider.setVisibility(View.INVISIBLE);
            vprice.setVisibility(View.INVISIBLE);
            vchange_percent.setVisibility(View.INVISIBLE);
            vchange.setVisibility(View.INVISIBLE);
            ts.setVisibility(View.INVISIBLE);
            ivYahooLogo.setVisibility(View.INVISIBLE);
            vemptystock.setVisibility(View.INVISIBLE);
            vroamAlert.setVisibility(View.INVISIBLE);
            tvFinance.setVisibility(View.INVISIBLE);
            quoteDelay.setVisibility(View.INVISIBLE);
            tvUpdTime.setVisibility(View.INVISIBLE);
            refreshIcon.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the empty-stock message with the symbol text and the horizontal divider still visible.
     */
    private class SetCacheEmptyView implements Runnable {
        @Override
        public void run() {
            vtrend.setVisibility(View.INVISIBLE);
            vdivider.setVisibility(View.INVISIBLE);
            hdivider.setVisibility(View.VISIBLE);
            vprice.setVisibility(View.INVISIBLE);
            vchange_percent.setVisibility(View.INVISIBLE);
            vchange.setVisibility(View.INVISIBLE);
            ts.setVisibility(View.INVISIBLE);
            ivYahooLogo.setVisibility(View.INVISIBLE);
            vemptystock.setVisibility(View.VISIBLE);
            vroamAlert.setVisibility(View.GONE);
            vconnectionAlert.setVisibility(View.INVISIBLE);
            ts.setText(symbol);
            ts.setVisibility(View.VISIBLE);
            tvFinance.setVisibility(View.INVISIBLE);
            quoteDelay.setVisibility(View.INVISIBLE);
            tvUpdTime.setVisibility(View.INVISIBLE);
            refreshIcon.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wraps setView so it can be posted on mUiHandler.
     */
    private class SetView implements Runnable {
        @Override
        public void run() {
            setView();
        }
    }

    /**
     * Drops queued UI messages before showing the empty message, ending any quote and info cycle.
     */
    private class SetEmptyView implements Runnable {
        @Override
        public void run() {
            removeUImes();
            setEmptyView();
        }
    }

    /**
     * Info panel with the finance label, logo, quote-delay note and update time; the refresh icon
     * shows only after a fetch has stored a time.
     */
    private class SetYahooView implements Runnable {
        @Override
        public void run() {
            vtrend.setVisibility(View.INVISIBLE);
            vdivider.setVisibility(View.INVISIBLE);
            hdivider.setVisibility(View.INVISIBLE);
            vprice.setVisibility(View.INVISIBLE);
            vchange_percent.setVisibility(View.INVISIBLE);
            vchange.setVisibility(View.INVISIBLE);
            ts.setVisibility(View.INVISIBLE);
            vroamAlert.setVisibility(View.GONE);
            vconnectionAlert.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
            tvFinance.setVisibility(View.VISIBLE);
            ivYahooLogo.setVisibility(View.VISIBLE);
            quoteDelay.setVisibility(View.VISIBLE);
            tvUpdTime.setVisibility(View.VISIBLE);
            if (updTime == 0)
                refreshIcon.setVisibility(View.INVISIBLE);
            else
                refreshIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order of teardown: unbind the StockUtil service if bound, ignoring IllegalArgumentException,
     * then unregister the receiver, then cancel au, etu and queued UI messages.
     */
    private void clear() {
        if (StockUtil.binded) {
            try {
                StockUtil.unbindDCSService();
            } catch (java.lang.IllegalArgumentException iae) {
                // service was not bound
            }
        }
        this.unregisterIntentFilter();
        mHandler.removeCallbacks(au);
        mHandler.removeCallbacks(etu);
        removeUImes();
    }

    /**
     * Removes queued UI messages with codes 0 through 3 when the UI handler exists.
     */
    private void removeUImes() {
        if (mUiHandler != null) {
            mUiHandler.removeMessages(0);
            mUiHandler.removeMessages(1);
            mUiHandler.removeMessages(2);
            mUiHandler.removeMessages(3);
        }
    }

    /**
     * Posted by AutoUpdate's first run to show the values restored in onLayoutInflated before any
     * fetch returns.
     */
    private class InitUi implements Runnable {
        @Override
        public void run() {
            if (quoteList != null) {
                vprice.setText(price);
                vchange_percent.setText(change_percent);
                vchange.setText(change);
                ts.setText(symbol);
                setView();
            }
        }
    }

    /**
     * Updating loop entry: one-time setup, an optional fetch, a ticker restart and then resume,
     * which runs even with automatic updates off so cached data is shown.
     */
    private class AutoUpdate implements Runnable {
        @Override
        public void run() {

            // First run only: initializes StockUtil if it is not yet bound, checks whether the
            // saved symbol has quotes, and shows the saved values. dcsInit then makes later
            // message 1 posts use the 1.2 s delay.
            if (!dcsInit) {
                if (StockUtil.binded == false)
                    StockUtil.initialize(mView.getContext());

                Properties prop = mHost.load();
                if (prop != null) {
                    quoteList = StockUtil.getSymbol(symbol);
                    if (quoteList.length == 0)
                        stockExist = false;
                    else
                        stockExist = true;
                    mUiHandler.post(initUi);
                }
                dcsInit = true;
            }

            auto_flag = Boolean.valueOf(StockUtil.getSettingValue(mView
                    .getContext(), "AUTO_FLAG"));
            if (auto_flag) {
                Lastupdtime = Long.valueOf(StockUtil.getSettingValue(mView
                        .getContext(), "UPDTIME"));
                interval = Integer.valueOf(StockUtil.getSettingValue(mView
                        .getContext(), "INTERVAL"));

                Calendar mCL = Calendar.getInstance();
                // Integer division truncates; a gap of 890,000 ms, 14 min 50 s, counts as 14
                // minutes.
                elapsetime = (mCL.getTimeInMillis() - Lastupdtime)
                        / (60 * 1000);
                // An update runs when no quote change has been recorded yet (quoteChangeTime 0) or
                // when the elapsed minutes reach one less than the interval. With an interval of
                // 15, a last update 14 minutes ago triggers a fetch. The per-minute ticker is
                // restarted in both branches, so a rerun never adds a second one.
                mHandler.removeCallbacks(etu);
                if (quoteChangeTime == 0 || elapsetime >= interval - 1) {
                    updateData();
                    mHandler.post(etu);
                } else
                    mHandler.post(etu);
            }
            // resume to show UI information
            resume();
        }
    }

    /**
     * Minute ticker that re-reads INTERVAL each time and fetches once elapsetime reaches one less
     * than it. With 15, a fetch resets elapsetime to 0, fourteen ticks raise it to 14, and the
     * fifteenth tick fetches, about every 15 minutes. It reschedules itself every 60,000 ms in all
     * cases, so only a removeCallbacks stops it.
     */
    private class ElapseTimeUpd implements Runnable {
        @Override
        public void run() {
            interval = Integer.valueOf(StockUtil.getSettingValue(mView
                    .getContext(), "INTERVAL"));

            if (elapsetime >= interval - 1) {
                updateData();
                resume();
            } else
                elapsetime++;

            mHandler.postDelayed(this, 1 * 60 * 1000);
        }
    }

    /**
     * Reads the system DATA_ROAMING setting and returns true only for 1; a missing setting prints
     * the stack trace and returns false.
     */
    public boolean getRoamFlag()
    {
        boolean flag = false;

        try {
            if (Settings.Secure.getInt(mHostActivity.getApplicationContext().getContentResolver(),
                    Settings.Secure.DATA_ROAMING) == 1) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();
        }

        return flag;
    }

    /**
     * Reapplies sizes and margins from mResContext's integer resources to the panel, arrow,
     * dividers, texts and message containers. Layout params hold pixels, so each resource value is
     * used as pixels, and every cast requires a RelativeLayout parent.
     */
    private void resetLayout()
    {
        Resources res = mResContext.getResources();

        ImageView ivPanel = (ImageView) mView.findViewById(R.id.stock_panel);
        RelativeLayout.LayoutParams ivPanelParams = (RelativeLayout.LayoutParams) ivPanel.getLayoutParams();
        ivPanelParams.width = res.getInteger(R.integer.small_panel_width);
        ivPanelParams.height = res.getInteger(R.integer.small_panel_height);
        ivPanelParams.topMargin = res.getInteger(R.integer.small_panel_margin_top);
        ivPanelParams.leftMargin = res.getInteger(R.integer.small_panel_margin_left);
        ivPanel.setLayoutParams(ivPanelParams);

        ImageView ivArrow = (ImageView) mView.findViewById(R.id.arrow);
        RelativeLayout.LayoutParams ivArrowParams = (RelativeLayout.LayoutParams) ivArrow.getLayoutParams();
        ivArrowParams.topMargin =  res.getInteger(R.integer.small_arrow_margin_top);
        ivArrowParams.leftMargin =  res.getInteger(R.integer.small_arrow_margin_left);
        ivArrow.setLayoutParams(ivArrowParams);

        ImageView ivDivider_v = (ImageView) mView.findViewById(R.id.divider_v);
        RelativeLayout.LayoutParams ivDividerVParams = (RelativeLayout.LayoutParams) ivDivider_v.getLayoutParams();
        ivDividerVParams.width =  res.getInteger(R.integer.small_vdivider_width);
        ivDividerVParams.height =  res.getInteger(R.integer.small_vdivider_height);
        ivDividerVParams.topMargin =  res.getInteger(R.integer.small_vdivider_margin_top);
        ivDividerVParams.leftMargin =  res.getInteger(R.integer.small_vdivider_margin_left);
        ivDivider_v.setLayoutParams(ivDividerVParams);

        TextView tvPrice = (TextView) mView.findViewById(R.id.price);
        RelativeLayout.LayoutParams tvPriceParams = (RelativeLayout.LayoutParams) tvPrice.getLayoutParams();
        tvPriceParams.topMargin =  res.getInteger(R.integer.small_price_margin_top);
        tvPriceParams.leftMargin =  res.getInteger(R.integer.small_price_margin_left);
        tvPrice.setLayoutParams(tvPriceParams);

        TextView tvChangePercent = (TextView) mView.findViewById(R.id.change_percent);
        RelativeLayout.LayoutParams tvChangePercentParams = (RelativeLayout.LayoutParams) tvChangePercent.getLayoutParams();
        tvChangePercentParams.topMargin =  res.getInteger(R.integer.small_change_percent_margin_top);
        tvChangePercentParams.leftMargin =  res.getInteger(R.integer.small_change_percent_margin_left);
        tvChangePercent.setLayoutParams(tvChangePercentParams);

        TextView tvChange = (TextView) mView.findViewById(R.id.change);
        RelativeLayout.LayoutParams tvChangeParams = (RelativeLayout.LayoutParams) tvChange.getLayoutParams();
        tvChangeParams.topMargin =  res.getInteger(R.integer.small_change_margin_top);
        tvChangeParams.leftMargin =  res.getInteger(R.integer.small_change_margin_left);
        tvChange.setLayoutParams(tvChangeParams);

        ImageView ivDivider_h = (ImageView) mView.findViewById(R.id.divider_h);
        RelativeLayout.LayoutParams ivDiverderHParams = (RelativeLayout.LayoutParams) ivDivider_h.getLayoutParams();
        ivDiverderHParams.width =  res.getInteger(R.integer.small_hdivider_width);
        ivDiverderHParams.height =  res.getInteger(R.integer.small_hdivider_height);
        ivDiverderHParams.topMargin =  res.getInteger(R.integer.small_hdivider_margin_top);
        ivDiverderHParams.leftMargin =  res.getInteger(R.integer.small_hdivider_margin_left);
        ivDivider_h.setLayoutParams(ivDiverderHParams);

        TextView textSwitcher = (TextView) mView.findViewById(R.id.textSwitcher);
        RelativeLayout.LayoutParams textSwitcherParams = (RelativeLayout.LayoutParams) textSwitcher.getLayoutParams();
        textSwitcherParams.topMargin =  res.getInteger(R.integer.small_text_switcher_margin_top);
        textSwitcher.setLayoutParams(textSwitcherParams);

        View rlMessage  = mView.findViewById(R.id.small_rlmessage);
        RelativeLayout.LayoutParams rlMessageParams = (RelativeLayout.LayoutParams) rlMessage.getLayoutParams();
        rlMessageParams.width =  res.getInteger(R.integer.small_rlmessage_width);
        rlMessageParams.height =  res.getInteger(R.integer.small_rlmessage_height);
        rlMessageParams.topMargin =  res.getInteger(R.integer.small_rlmessage_margin_top);
        rlMessageParams.leftMargin =  res.getInteger(R.integer.small_rlmessage_margin_left);
        rlMessage.setLayoutParams(rlMessageParams);

        TextView tvLoad = (TextView) mView.findViewById(R.id.loadstock_small);
        RelativeLayout.LayoutParams tvLoadParams = (RelativeLayout.LayoutParams) tvLoad.getLayoutParams();
        tvLoadParams.width =  res.getInteger(R.integer.small_load_message_width);
        tvLoad.setLayoutParams(tvLoadParams);

        TextView tvEmpty = (TextView) mView.findViewById(R.id.emptystock);
        RelativeLayout.LayoutParams tvEmptyParams = (RelativeLayout.LayoutParams) tvEmpty.getLayoutParams();
        tvEmptyParams.width =  res.getInteger(R.integer.small_empty_message_width);
        tvEmpty.setLayoutParams(tvEmptyParams);

        TextView tvRoam = (TextView) mView.findViewById(R.id.roamAlertSmall);
        RelativeLayout.LayoutParams tvRoamParams = (RelativeLayout.LayoutParams) tvRoam.getLayoutParams();
        tvRoamParams.width =  res.getInteger(R.integer.small_roam_message_width);
        tvRoam.setLayoutParams(tvRoamParams);

        TextView tvConnection = (TextView) mView.findViewById(R.id.connectionAlertSmall);
        RelativeLayout.LayoutParams tvConnectionParams = (RelativeLayout.LayoutParams) tvConnection.getLayoutParams();
        tvConnectionParams.width =  res.getInteger(R.integer.small_connection_message_width);
        tvConnection.setLayoutParams(tvConnectionParams);

        View rlYahoo = mView.findViewById(R.id.small_rlyahoo);
        RelativeLayout.LayoutParams rlYahooParams = (RelativeLayout.LayoutParams) rlYahoo.getLayoutParams();
        rlYahooParams.width =  res.getInteger(R.integer.small_rlyahoo_width);
        rlYahooParams.topMargin =  res.getInteger(R.integer.small_rlyahoo_margin_top);
        rlYahoo.setLayoutParams(rlYahooParams);

        TextView tvFinance = (TextView) mView.findViewById(R.id.finance);
        RelativeLayout.LayoutParams tvFinanceParams = (RelativeLayout.LayoutParams) tvFinance.getLayoutParams();
        tvFinanceParams.topMargin =  res.getInteger(R.integer.small_finacne_margin_top);
        tvFinance.setLayoutParams(tvFinanceParams);

        View rlQuotedelay = mView.findViewById(R.id.small_rlquoredelay);
        RelativeLayout.LayoutParams rlQuotedelayParams = (RelativeLayout.LayoutParams) rlQuotedelay.getLayoutParams();
        rlQuotedelayParams.width =  res.getInteger(R.integer.small_rlquotedelay_width);
        rlQuotedelayParams.height =  res.getInteger(R.integer.small_rlquotedelay_height);
        rlQuotedelayParams.topMargin =  res.getInteger(R.integer.small_rlquotedelay_margin_top);
        rlQuotedelay.setLayoutParams(rlQuotedelayParams);

        TextView tvQuotedelay = (TextView) mView.findViewById(R.id.quoteDelay);
        RelativeLayout.LayoutParams tvQuotedelayParams = (RelativeLayout.LayoutParams) tvQuotedelay.getLayoutParams();
        tvQuotedelayParams.width =  res.getInteger(R.integer.small_quotedelay_width);
        tvQuotedelayParams.height =  res.getInteger(R.integer.small_quotedelay_height);
        tvQuotedelay.setLayoutParams(tvQuotedelayParams);

        View rlUpdtime = mView.findViewById(R.id.small_rlupdtime);
        RelativeLayout.LayoutParams rlUpdtimeParams = (RelativeLayout.LayoutParams) rlUpdtime.getLayoutParams();
        rlUpdtimeParams.width =  res.getInteger(R.integer.small_rlupdtime_width);
        rlUpdtimeParams.height =  res.getInteger(R.integer.small_rlupdtime_height);
        rlUpdtimeParams.topMargin =  res.getInteger(R.integer.small_rlupdtime_margin_top);
        rlUpdtime.setLayoutParams(rlUpdtimeParams);
    }

    /**
     * Fraction digits depend on magnitude, and the patterns have no grouping separator. 10000 and
     * up keep one digit, so 12345.67 gives "12345.7"; 1 up to 10000 keeps two, so 1234.567 gives
     * "1234.57". Below 1, including every negative value, up to three digits are kept.
     */
    private String getformatstring_price(float price)
    {
        DecimalFormat decimalFormat;
        if (price >= 10000)
            decimalFormat = new DecimalFormat("#####.#");
        else if (price >= 1000 && price < 10000)
            decimalFormat = new DecimalFormat("####.##");
        else if (price < 1000 && price >= 1)
            decimalFormat = new DecimalFormat("###.##");
        else
            decimalFormat = new DecimalFormat("#.###");

        // '.' in every locale, since the change text is read back with Float.valueOf.
        decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        return decimalFormat.format(price);
    }

    /**
     * Parses the text with Float.valueOf, which throws NullPointerException for null and
     * NumberFormatException for non-numeric text. It matches the float version except that values
     * below 1 keep two digits, so "-3.456" gives "-3.46" and "12.50" gives "12.5".
     */
    private String getformatstring_price(String str_price)
    {
        float price = Float.valueOf(str_price);

        DecimalFormat decimalFormat;
        if (price >= 10000)
            decimalFormat = new DecimalFormat("#####.#");
        else if (price >= 1000 && price < 10000)
            decimalFormat = new DecimalFormat("####.##");
        else if (price < 1000 && price >= 1)
            decimalFormat = new DecimalFormat("###.##");
        else
            decimalFormat = new DecimalFormat("#.##");

        // '.' in every locale, since the change text is read back with Float.valueOf.
        decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        return decimalFormat.format(price);
    }

    /**
     * Applies the layout sizes before handing the orientation change to the base class.
     */
    @Override
    protected void onLandscape() {
        Log.d(Tag, "Landscape StockWidget_small");
        resetLayout();
        super.onLandscape();
    }

    /**
     * Portrait uses the same layout reset as landscape, then the base-class handling.
     */
    @Override
    protected void onPortrait() {
        Log.d(Tag, "Portrait StockWidget_small");
        resetLayout();
        super.onPortrait();
    }
}
