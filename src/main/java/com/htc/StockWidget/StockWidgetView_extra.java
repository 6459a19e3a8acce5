/*
 * Runs a home-screen stock widget that lists up to 30 stored quotes, refreshes them on a
 * background thread and cycles a footer through an attribution panel, a quote-delay note and the
 * last-update time. onLayoutInflated finds the views, builds the reusable runnables and the list,
 * attaches the adapter in initUI and registers a broadcast receiver. Host message 1 posts
 * AutoUpdate, which reads settings through StockUtil, seeds them on first use, decides whether a
 * fetch is due and starts a one-minute ElapseTimeUpdate ticker. updateData runs StockUtil.update
 * on a HandlerThread, and rclsnr takes the result and posts a view runnable to mUiHandler.
 * quoteList, updTime, elapsetime and the failure and roaming flags are shared by all of these
 * paths, and clear() undoes the registration, thread and timers.
 */
package com.htc.StockWidget;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class StockWidgetView_extra extends AbstractWidgetView {
    
    public static final String Tag = "StockWidget_Extra";
    /**
     * Content URI read by loadCustomizationData. The "value" blob in its first row is a parcelled
     * Bundle, and getCustomerizationData expects a "settings" and a "default_stocks" sub-bundle
     * inside it.
     */
    private static final String Customize_URI = "content://customization_settings/SettingTable/application_Stocks";
    
    /**
     * Stops the self-reposting "updating" dots, clears any running fade animations and drops
     * pending footer steps 0 to 2, so the footer does not keep cycling while paused. The
     * AutoUpdate and minute ticker on mHandler are not touched here; handleMessage what 2 cancels
     * those.
     */
    public void onNotifyWidgetPause(int notifyCause) {
        if (mUiHandler != null) {
            mUiHandler.removeCallbacks(mUpdating);
            ivRefreshIcon.clearAnimation();
            tvupdTime.clearAnimation();
            rl.clearAnimation();
            quoteDelay.clearAnimation();
            quoteDelayShadow.clearAnimation();
            removeUImes();
        }
    }

    /**
     * Time in milliseconds of the last successful fetch, persisted as UPDTIME, with 0 meaning
     * never updated. Being static, it is shared by every instance of this class in the process.
     * SetView only starts the footer cycle when it is non-zero.
     */
    private static long updTime = 0;
    /**
     * Whole minutes since the last fetch. AutoUpdate computes it from the clock, ElapseTimeUpdate
     * adds one per tick and updateData resets it to 0 when a fetch is started.
     */
    private long elapsetime = 0;
    private int settingAutoSync;
    /**
     * AUTO_FLAG setting. When false, AutoUpdate neither fetches nor starts the minute ticker
     * unless backFromChart is set.
     */
    private boolean auto_flag;
    /**
     * INTERVAL setting in minutes, read again on every tick so a changed setting takes effect
     * within a minute; the seeded default is "60".
     */
    private int  interval;
    /**
     * Last QUOTECHANGE value this view has seen. resume() compares it with the stored value to
     * tell whether the list was changed elsewhere, and a value of 0 makes AutoUpdate fetch at
     * once.
     */
    private long quoteChangeTime=0;

    /**
     * dwTrendUp and dwTrendDown point at the green or red button depending on the PriceColor
     * setting, and initUI and SetView reassign them; dwTrendEven is the grey button for an
     * unchanged price.
     */
    Drawable dwTrendUp, dwTrendDown, dwTrendEven;
    Drawable green, red;
    protected static TelephonyManager mTelephonyManager;
    /**
     * Last lifecycle message from the host: 1 after resume, 2 after pause. rclsnr only posts the
     * list view while it is 1.
     */
    private int status;
    /**
     * Handler on the background HandlerThread, created lazily by updateData. clear() quits its
     * looper and sets it to null, so the next updateData builds a new thread.
     */
    Handler mDataHandler;
    
    HandlerThread thread;
    /**
     * priceUpRed mirrors PriceColor: true shows rising prices in red and falling ones in green.
     * isScanned holds the SCANNED setting read by AutoUpdate.
     */
    private Boolean priceUpRed, isScanned;
    /**
     * NOFIRSTLOG setting. false makes AutoUpdate run firstLogin. resume() unboxes it, so
     * AutoUpdate must have assigned it before resume() runs.
     */
    private Boolean noFirstLog;
    /**
     * True after a network-error result and false after a successful fetch. While true the list
     * view is posted 5 seconds late so the connection alert stays visible first.
     */
    private Boolean connectionFailFlag = false;
    /**
     * Set once the first AutoUpdate has bound StockUtil and loaded the list and settings; later
     * runs only initialize again if StockUtil.dcs is null.
     */
    private Boolean dcsInit = false;
    private static final boolean DEBUG = true;

    /**
     * Set by updateData when StockUtil.checkCanDataRoaming refuses a fetch, and cleared at the
     * start of each updateData and AutoUpdate. While true, resume() shows the list after a 5
     * second delay.
     */
    private Boolean roam_flag = false;
    
    /**
     * When true, AutoUpdate fetches regardless of auto_flag or elapsed time; rclsnr clears it
     * after every result.
     */
    private Boolean backFromChart=false;
  
    //views
    ImageView ivYahooLogo; 
    ImageView stockPanel;
    /**
     * sQuoteDelay is the quote_delay_small string with every "-" removed, shown by quoteDelay and
     * its shadow copy.
     */
    TextView finance, quoteDelay, quoteDelayShadow,connectionAlert;  private String sQuoteDelay;
    TextView emptyList, financeShadow, loadAlert, loadStock, roamAlert,tvupdTime,updEffect;
    ImageView ivChangeBar,ivRefreshIcon;
    Button tbLeft, tbRight;
    ImageView vHeader, stockTitleArrow,mPressUpdate;
    /**
     * Footer group shown in step 0 of the footer cycle and hidden again in step 1 and whenever the
     * updating dots start.
     */
    RelativeLayout rl;
    


    //others
    StocklistAdapter sla;
    /**
     * Each runnable below is created once in onLayoutInflated and reused, so removeCallbacks with
     * the same instance cancels its pending posts. au and etu are posted to mHandler; mUpdating
     * and the Set*View runnables are posted to mUiHandler.
     */
    AutoUpdate au;
    ElapseTimeUpdate etu;
    MyListView  lv;
    UpdateEffect mUpdating;
    SetView sv;
    SetEmptyView sev;
    SetLoadView slv;
    SetPauseView spv;
    SetRoamView srv;
    SetConnectionFailView scfv;
    Intent mBackIntent;
    ContentResolver cr;
    View mView;
    LayoutInflater mInflater;
    /**
     * Fade animations rebuilt on every footer step in handleUiMessage.
     */
    Animation out, in;
    Context widgetContext;

    Drawable upGreenIcon, upRedIcon;
    
    @Override
    public int getSpanX() {
        // The widget occupies four cells wide and four cells high, as getSpanY also reports.
        return 4;
    }

    @Override
    public int getSpanY() {
        return 4;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.extra;
    }

 
    public int getNotifyType() {
        return 20;
    }

    /**
     * Results of activities started with mWidgetId as request code, such as the detail and main
     * screens, are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    /**
     * Listens for STOCK_UPDATE_COMPLETE and connectivity changes on the host activity. Each
     * registration must be matched by unregisterIntentFilter, which clear() calls on layout
     * removal.
     */
    private void registerIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("STOCK_UPDATE_COMPLETE");
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        mHostActivity.registerReceiver(updateReceiver, filter);
    }
 
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * must run only once per registerIntentFilter.
     */
    private void unregisterIntentFilter() {
        mHostActivity.unregisterReceiver(updateReceiver);
    }

    
    @Override
    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
        super.onLayoutInflated(view, widgetId, backIntent);
        rl = (RelativeLayout) view.findViewById(R.id.yahooQuoteDelay);
        stockPanel = (ImageView) view.findViewById(R.id.stock_panel);
        ivYahooLogo = (ImageView) view.findViewById(R.id.ivYahoo);
        finance = (TextView) view.findViewById(R.id.tvfinance);
        emptyList = (TextView) view.findViewById(R.id.emptystock);
        loadStock = (TextView) view.findViewById(R.id.loadstock);
        tvupdTime = (TextView) view.findViewById(R.id.updTime);
        ivRefreshIcon = (ImageView) view.findViewById(R.id.refresh_icon);
        updEffect = (TextView) view.findViewById(R.id.updEffect);
        quoteDelay = (TextView) view.findViewById(R.id.tvQuoteDelay);
        quoteDelayShadow = (TextView) view.findViewById(R.id.tvQuoteDelay_shadow);
        vHeader = (ImageView) view.findViewById(R.id.stock_header);
        roamAlert = (TextView) view.findViewById(R.id.roamAlertExtra);
        connectionAlert = (TextView) view.findViewById(R.id.connectionAlertExtra);
        mPressUpdate = (ImageView) view.findViewById(R.id.pressUpdate);
        stockTitleArrow = (ImageView) view.findViewById(R.id.stock_title_arrow);
        // StocklistAdapter's constructor replaces this inflater with one built from the widget
        // view's context.
        mInflater = (LayoutInflater) mResContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dwTrendEven = view.getResources().getDrawable( R.drawable.stock_btn_grey );
        green = view.getResources().getDrawable( R.drawable.stock_btn_green );
        red = view.getResources().getDrawable( R.drawable.stock_btn_red );
        upGreenIcon = view.getResources().getDrawable(  R.drawable.stock_arrow_icons );
        upRedIcon = view.getResources().getDrawable( R.drawable.stock_arrow_icons_cht );
        widgetContext = view.getContext();
        
        // Every hyphen is removed from the delay text before both the text and its shadow copy
        // receive it, so the two always match.
        sQuoteDelay = view.getResources().getString(R.string.quote_delay_small);
        if( sQuoteDelay.contains("-") )
            sQuoteDelay = sQuoteDelay.replace("-", "");
        quoteDelay.setText(sQuoteDelay);
        quoteDelayShadow.setText(sQuoteDelay);
        mBackIntent = backIntent;
        mView = view;
        etu = new ElapseTimeUpdate();
        au = new AutoUpdate();
        mUpdating = new UpdateEffect();
        sv = new SetView();
        sev = new SetEmptyView();
        srv = new SetRoamView();
        scfv = new SetConnectionFailView();
        slv = new SetLoadView();
        spv = new SetPauseView();
        lv = new MyListView(mApplication);
        mTelephonyManager = (TelephonyManager)mHostActivity.getSystemService(Context.TELEPHONY_SERVICE);
        lv.setVisibility(View.INVISIBLE);
        loadStock.setVisibility(View.VISIBLE);

        // initUI attaches the adapter to lv and adds lv to its container.
        initUI(view);
        registerIntentFilter();
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1: // resume
                mHandler.postDelayed(au,1200);
                status = 1;
                if(DEBUG)
                    Log.v(Tag, "WHAT_ON_RESUME StockWidget_extra");
                break;
            case 2: // pause
                if (mHandler != null) {
                    mHandler.removeCallbacks(au);
                   	mHandler.removeCallbacks(etu);
                }
                status = 2;
                if(DEBUG)
                    Log.v(Tag, "WHAT_ON_PAUSE StockWidget_extra");
                break;
        }
    }

    /**
     * Picks which view to show after AutoUpdate or a tick. The list is reloaded only when the
     * stored QUOTECHANGE differs from the cached one, and if the stored value is then 0 a fetch is
     * started instead. For example, cached 1000 and stored 0 reloads the list, sets
     * quoteChangeTime to 0, calls updateData and returns. The setting must parse as a long.
     */
    private void resume() {
        if (mUiHandler != null) {
            if(quoteChangeTime != Long.valueOf(StockUtil.getSettingValue(mView.getContext(),"QUOTECHANGE")))
             {
                 quoteList = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, mView.getContext());
                 quoteChangeTime = Long.valueOf(StockUtil.getSettingValue(mView.getContext(),"QUOTECHANGE"));
                 if(quoteChangeTime == 0)
                 {
                     updateData();
                     return;
                 }
             }
            // Only after first-run setup: an empty list shows the empty view, a normal state shows
            // the list at once, and a connection failure or roaming refusal shows it after 5000 ms
            // so the alert is seen first.
            if(noFirstLog)
            {
                if (quoteList.length==0)
                    mUiHandler.postDelayed(sev, 0);
                else if(!connectionFailFlag && !roam_flag)
                    mUiHandler.postDelayed(sv, 0);
                else
                    mUiHandler.postDelayed(sv, 5000);
            }
        }
    }

    /**
     * Hides the list, footer, alerts and loading text and shows only the empty-list text. A tap on
     * it opens the stock app's main screen, and a long press is forwarded to the host.
     */
    private void emptyView()
    {
        updEffect.setVisibility(View.INVISIBLE);
        lv.setVisibility(View.INVISIBLE);
        tvupdTime.setVisibility(View.INVISIBLE);
        ivRefreshIcon.setVisibility(View.INVISIBLE);
        roamAlert.setVisibility(View.INVISIBLE);
        connectionAlert.setVisibility(View.INVISIBLE);
        rl.setVisibility(View.INVISIBLE);
        quoteDelay.setVisibility(View.INVISIBLE);
        quoteDelayShadow.setVisibility(View.INVISIBLE);
        loadStock.setVisibility(View.INVISIBLE);
        mPressUpdate.setVisibility(View.INVISIBLE);
        emptyList.setVisibility(View.VISIBLE);
        emptyList.setClickable(true);
        emptyList.setOnClickListener(widgetViewClickListener);
        emptyList.setOnLongClickListener(mOnLongClickListener);
    }

    /**
     * Reloads the stored list after a failed fetch, always with LIST_TYPE_ALL. When nothing is
     * stored it shows the empty view, stores "0" as UPDTIME and writes the update text from the
     * in-memory updTime; otherwise it posts the list view.
     */
    private void getNoUpdatedStockList(int listType) {
        quoteList = null;
        quoteList = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, mView.getContext());
        if(quoteList.length==0 || quoteList==null)
        {
            mUiHandler.postDelayed(sev, 0);
            StockUtil.updateSetting(mView.getContext(), "UPDTIME", "0");
            tvupdTime.setText(" "+DateTimeUtil.getUpdateString(mView.getContext(), updTime));
        }
        else
            mUiHandler.postDelayed(sv, 0);
        // The adapter reads quoteList on every getView, so it is notified each time the array is
        // replaced.
        sla.notifyDataSetChanged();
        lv.invalidate();
    }

    @Override
    public void handleUiMessage(Message msg) {
        in = AnimationUtils.loadAnimation(mResContext, android.R.anim.fade_in);
        out = AnimationUtils.loadAnimation(mResContext, android.R.anim.fade_out);
        out.setDuration(500);
        in.setDuration(1000);
        in.setStartOffset(600);
        switch (msg.what)
        {
            case 0 :
            {
                ivRefreshIcon.setVisibility(View.INVISIBLE);
                tvupdTime.setVisibility(View.INVISIBLE);
                quoteDelay.setVisibility(View.INVISIBLE);
                quoteDelayShadow.setVisibility(View.INVISIBLE);
                rl.setAnimation(in);
                rl.setVisibility(View.VISIBLE);
                mUiHandler.sendEmptyMessageDelayed(1, 5000);

                break;

            }

            case 1 :
            {
                rl.setAnimation(out);
                rl.setVisibility(View.INVISIBLE);
                quoteDelay.setAnimation(in);
                quoteDelayShadow.setAnimation(in);
                quoteDelay.setVisibility(View.VISIBLE);
                quoteDelayShadow.setVisibility(View.VISIBLE);
                mUiHandler.sendEmptyMessageDelayed(2, 5000);

                break;
            }
            case 2 :
            {
                quoteDelay.setAnimation(out);
                quoteDelayShadow.setAnimation(out);
                quoteDelay.setVisibility(View.INVISIBLE);
                quoteDelayShadow.setVisibility(View.INVISIBLE);

                tvupdTime.setText(" "+DateTimeUtil.getUpdateString(mView.getContext(), updTime));
                tvupdTime.setAnimation(in);
                ivRefreshIcon.setAnimation(in);

                tvupdTime.setVisibility(View.VISIBLE);
                ivRefreshIcon.setVisibility(View.VISIBLE);

                break;
            }
            // Other message codes go to super.handleMessage, not to super.handleUiMessage.
            default:
                super.handleMessage(msg);
                break;
        }

   }

    /**
     * Returns true only when the DATA_ROAMING secure setting equals 1. If the setting does not
     * exist, the exception is printed and false is returned.
     */
    public boolean getRoamFlag() {
        boolean roamflag = false;
        try {
            if (Settings.Secure.getInt(mHostActivity.getApplicationContext().getContentResolver(), Settings.Secure.DATA_ROAMING)==1) 
                roamflag = true;
            else  roamflag = false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return roamflag;
    }

    /**
     * Receives the result of StockUtil.update. Status 0 with type 0 is a successful quote fetch.
     * Status -2 marks a connection failure, and any other failure reloads the stored list. Whatever
     * the outcome, the "updating" dots are stopped and the list or the empty view is shown again.
     */
    StockUtil.OnReceiveListener rclsnr = new StockUtil.OnReceiveListener() {

        public void onReceive(FinanceResponse resp)
        {
            // On success UPDTIME and QUOTECHANGE are stored as the same current millisecond value,
            // so the next resume() finds QUOTECHANGE unchanged and skips reloading the list.
            if (resp.status == FinanceResponse.FINANCE_STATUS_SUCCESS && resp.type == FinanceResponse.FINANCE_TYPE_QUOTE)
            {
                connectionFailFlag = false;
            	quoteList = ((Quote[])resp.result);
                Calendar mCL = Calendar.getInstance();
                updTime = Long.valueOf(mCL.getTimeInMillis());
                quoteChangeTime=updTime;
                StockUtil.updateSetting(mView.getContext(),"UPDTIME", String.valueOf(updTime));
                StockUtil.updateSetting(mView.getContext(),"QUOTECHANGE", String.valueOf(quoteChangeTime));
            }
            else if (resp.status == FinanceResponse.FINANCE_STATUS_NETWORK_ERROR)
            {
                connectionFailFlag = true;
                mUiHandler.postAtTime(scfv, 5000);
            }
            else if (resp.status != FinanceResponse.FINANCE_STATUS_SUCCESS)
            {
                // Any other failure clears the array and reloads the stored list, which posts the
                // empty view or the list itself.
                quoteList = new Quote[0];
                    getNoUpdatedStockList(StockUtil.LIST_TYPE_ALL);
            }
            // Resetting the counter makes the next "updating" run start at one dot, and removing
            // mUpdating ends its one-second repost loop.
            backFromChart=false;
            updEffect.setVisibility(View.INVISIBLE);
            tvupdTime.setVisibility(View.INVISIBLE);
            ivRefreshIcon.setVisibility(View.INVISIBLE);
            mUpdating.reset();
            if( mUiHandler != null )
            {
                mUiHandler.removeCallbacks(mUpdating);
                if( quoteList.length!=0 && quoteList!=null)
                {
                  tvupdTime.setText(" "+ DateTimeUtil.getUpdateString(mView.getContext(), updTime));
                  // The list is only posted while the host is resumed, so a result arriving after
                  // a pause leaves the view as it is. With a connection failure, the list follows
                  // 5 seconds later so the alert is seen first.
                  if( status == 1 )
                  {
                      if(!connectionFailFlag )
                          mUiHandler.postDelayed(sv, 0);
                      else
                          mUiHandler.postDelayed(sv, 5000);
                  }
                }
                else
                    mUiHandler.postDelayed(sev, 0);
            }
        }
    };
        
  /**
   * Holds a row's child views in the row's tag, so recycled rows in getView skip the findViewById
   * lookups.
   */
  class AppViewHolder
    {
        TextView tvSymbol;
        TextView tvName;
        TextView tvPrice;
        TextView tvChange;
        TextView tvChangePercent;
        TextView tvChangeBar;
        ImageView ivChangeBar;
        ImageView ivheader;

    }

    /**
     * Current quotes, up to 30, shared by the adapter, listeners and runnables. Code paths replace
     * the array rather than change it, so each replacement must be followed by
     * notifyDataSetChanged to refresh the rows.
     */
    Quote[] quoteList = new Quote[0];
    private class StocklistAdapter extends BaseAdapter
    {
        /**
         * Sets the outer mInflater, which getView then uses to inflate rows.
         */
        public StocklistAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // An empty array gives zero rows.
            return quoteList.length;
        }

        public Object getItem(int position) {
            return quoteList[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is given. The change bar uses the up drawable
         * for a positive change, the even drawable for zero and the down drawable for a negative
         * one. Positive change and percent values get a "+" prefix, and negative ones keep the
         * minus sign from the formatter. For example, a change of 1.5 shows "+1.5" and a percent
         * of -2.345 shows "-2.345%".
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final AppViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.stockshowlist, lv, false);
                holder = new AppViewHolder();
                holder.tvSymbol = (TextView) convertView.findViewById(R.id.tvSymbol);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.tvName.setHorizontalFadingEdgeEnabled(true);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                holder.tvChange = (TextView) convertView.findViewById(R.id.tvChange);
                holder.tvChangePercent = (TextView) convertView.findViewById(R.id.tvChangePercent);
                holder.ivChangeBar = (ImageView) convertView.findViewById(R.id.ivChangeBar);
                convertView.setTag(holder);
            }
            else {
                holder = (AppViewHolder) convertView.getTag();
            }
            holder.tvSymbol.setText(quoteList[position].symbol);
            holder.tvName.setText(quoteList[position].name);

            holder.tvPrice.setText(getformatstring(quoteList[position].price));
            if (quoteList[position].change > 0) {
                holder.ivChangeBar.setImageDrawable(dwTrendUp);
            }
            else{
                if (quoteList[position].change == 0) 
                    holder.ivChangeBar.setImageDrawable(dwTrendEven);
                else
                    holder.ivChangeBar.setImageDrawable(dwTrendDown);
            }
            if (quoteList[position].change > 0)
                holder.tvChange.setText("+"+getformatstring(quoteList[position].change));
            else
                holder.tvChange.setText(getformatstring(quoteList[position].change));

            if (quoteList[position].changePercent > 0)
                holder.tvChangePercent.setText("+"+getformatstring(quoteList[position].changePercent)+"%");
            else
                holder.tvChangePercent.setText(getformatstring(quoteList[position].changePercent)+"%");
            return convertView;
        }
    }

    /**
     * Picks the number of decimals from the value's size: one at 10000 and above, two from 1 up to
     * below 9999, and three otherwise, including every negative value. DecimalFormat rounds
     * half-even and drops trailing zeros, so 12345.67 gives "12345.7", 1234.567 gives "1234.57"
     * and -123.4567 gives "-123.457". Separators follow the default locale.
     */
    private String getformatstring(float value) {
        DecimalFormat df;
        if(value>=10000)
            df = new DecimalFormat("#####.#");
        else if(value>=1000 && value<9999)
            df = new DecimalFormat("####.##");
        else if(value<1000 && value>=1)
            df = new DecimalFormat("###.##");
        else 
            df = new DecimalFormat("#.###");
        return df.format(value);
    }

    /**
     * Reloads the list and reads the tapped row's symbol text. If StockUtil.getSymbol finds it,
     * the detail screen opens with the row position, list size, a widget marker and the symbol,
     * using mWidgetId as request code; otherwise the stock app's main screen opens. A missing
     * activity shows a short toast instead.
     */
    private HtcAdapterView.OnItemClickListener mOnItemClickListener = new HtcAdapterView.OnItemClickListener() {
        public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
            quoteList = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30,mView.getContext());
            TextView clicktext = (TextView) view.findViewById(R.id.tvSymbol);
            String sym = (String) clicktext.getText();
            Quote[] mQuote = StockUtil.getSymbol( sym );
            if (mQuote.length!=0)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("position", position);
                intent.putExtra("quoteListNum", quoteList.length);
                intent.putExtra("isWidget", true);
                intent.putExtra("symbol", sym);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClassName("com.htc.android.Stock", "com.htc.android.Stock.AllDetail");
                try {
                    mHostActivity.startActivityForResult(intent, mWidgetId);
                } catch (ActivityNotFoundException e) {
                    if(mHostActivity != null)
                        Toast.makeText(mHostActivity, "Activity not found", Toast.LENGTH_SHORT).show();
                }
            }

            else
            {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("com.htc.android.Stock", "com.htc.android.Stock.StockWidget");
                try {
                    mHostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if(mHostActivity != null)
                        Toast.makeText(mHostActivity, "Activity not found", Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    /**
     * Opens the stock app's main screen for a result with mWidgetId as request code. It is
     * attached to the header, the empty-list text and other widget areas.
     */
    private View.OnClickListener widgetViewClickListener = new View.OnClickListener(){
        public void onClick(View v){
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName("com.htc.android.Stock", "com.htc.android.Stock.StockWidget");
                try {
                    mHostActivity.startActivityForResult(intent,mWidgetId);
                } catch (ActivityNotFoundException e) {
                    if(mHostActivity != null)
                        Toast.makeText(mHostActivity, "Activity not found", Toast.LENGTH_SHORT).show();
                }
            }
    };

    /**
     * Animates "updating" with one, two and three dots, changing every second. For example, effect
     * 4 gives 4 % 3 = 1, which shows "..". It reposts itself every 1000 ms until rclsnr or
     * onNotifyWidgetPause removes it. updateData only starts it when the list is not empty.
     */
    private class UpdateEffect implements Runnable
    {
        private int effect = 0;
        public void run() {
            // Hides the footer-cycle items first, so the dots are not drawn over a running fade.
            rl.clearAnimation();
            rl.setVisibility(View.INVISIBLE);
            quoteDelay.clearAnimation();
            quoteDelayShadow.clearAnimation();
            quoteDelay.setVisibility(View.INVISIBLE);
            quoteDelayShadow.setVisibility(View.INVISIBLE);
            tvupdTime.setText(mView.getResources().getString(R.string.updating));
            ivRefreshIcon.setVisibility(View.VISIBLE);
            tvupdTime.setVisibility(View.VISIBLE);
            updEffect.setVisibility(View.VISIBLE);
            switch (effect%3)
            {
                case 0:
                    updEffect.setText(".");
                    break;

                case 1:
                    updEffect.setText("..");
                    break;

                case 2:
                    updEffect.setText("...");
                break;

            }
            effect++;
            mUiHandler.postDelayed(mUpdating, 1000);
        }
        public void reset() {
            effect = 0;
        }
    }

    /**
     * Shows the roaming alert over the list, empty text and footer. updateData follows it with
     * SetView 5 seconds later, which hides the alert again.
     */
    private class SetRoamView implements Runnable
    {
        public void run() {
            roamAlert.setVisibility(View.VISIBLE);
            connectionAlert.setVisibility(View.INVISIBLE);
            emptyList.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.INVISIBLE);
            tvupdTime.setVisibility(View.INVISIBLE);
            ivRefreshIcon.setVisibility(View.INVISIBLE);
            connectionAlert.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the connection-failure alert in place of the list, footer and other alerts.
     */
    private class SetConnectionFailView implements Runnable
    {
        public void run() {
            connectionAlert.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.INVISIBLE);
            roamAlert.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.INVISIBLE);
            tvupdTime.setVisibility(View.INVISIBLE);
            ivRefreshIcon.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
            mPressUpdate.setVisibility(View.INVISIBLE);
            emptyList.setClickable(true);
            emptyList.setOnClickListener(widgetViewClickListener);
        }

    }

    /**
     * Only clears the footer animations; views keep their current visibility.
     */
    private class SetPauseView implements Runnable
    {
        public void run() {
            ivRefreshIcon.clearAnimation();
            tvupdTime.clearAnimation();
            rl.clearAnimation();
            quoteDelay.clearAnimation();
            quoteDelayShadow.clearAnimation();
        }

    }

    /**
     * Shows the loading text in place of the list and alerts.
     */
    private class SetLoadView implements Runnable
    {
        public void run() {
            loadStock.setVisibility(View.VISIBLE);
            emptyList.setVisibility(View.INVISIBLE);
            roamAlert.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.INVISIBLE);
            tvupdTime.setVisibility(View.INVISIBLE);
            ivRefreshIcon.setVisibility(View.INVISIBLE);
            emptyList.setClickable(true);
            emptyList.setOnClickListener(widgetViewClickListener);
        }

    }

    /**
     * Shows the list. PriceColor is read again each time, so a changed colour setting applies on
     * the next show. If any update time is known it cancels pending footer steps and starts a
     * fresh cycle at step 0; otherwise it hides the refresh icon. The list and header listeners
     * are attached here, and the manual update button is shown.
     */
    private class SetView implements Runnable
    {
        public void run() {
            // Boolean.valueOf(String) is true only for "true", ignoring case; any other text, or
            // null, gives false.
            priceUpRed = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "PriceColor"));
            if (priceUpRed) 
		    {
                    stockTitleArrow.setImageDrawable(upRedIcon);
                    dwTrendUp = red;
                    dwTrendDown = green;
		    }
            else
		    {
		    	stockTitleArrow.setImageDrawable(upGreenIcon);
                    dwTrendUp = green;
                    dwTrendDown = red;
		    }
            quoteList = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, mView.getContext());
            sla.notifyDataSetChanged();
            lv.invalidate();
            updEffect.setVisibility(View.INVISIBLE);
            loadStock.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.VISIBLE);
            roamAlert.setVisibility(View.INVISIBLE);
            emptyList.setVisibility(View.INVISIBLE);
            roamAlert.setVisibility(View.INVISIBLE);
            connectionAlert.setVisibility(View.INVISIBLE);
            if (updTime != 0)
            {
                removeUImes();
                mUiHandler.sendEmptyMessageDelayed(0,0);

            }
            else
                ivRefreshIcon.setVisibility(View.INVISIBLE);
            lv.setOnItemClickListener(mOnItemClickListener);
            lv.setOnItemLongClickListener(mOnItemLongClickListener);
            lv.setOnLongClickListener(mListViewOnLongClickListener);
            vHeader.setClickable(true);
            vHeader.setOnClickListener(widgetViewClickListener);
            vHeader.setOnLongClickListener(mOnLongClickListener);
            mPressUpdate.setVisibility(View.VISIBLE);
            mPressUpdate.setOnClickListener(updateClickListener);
            mPressUpdate.setOnLongClickListener(mOnLongClickListener);
        }
    }
    /**
     * Wraps emptyView so it can be posted to mUiHandler like the other view runnables.
     */
    private class SetEmptyView implements Runnable
    {
        public void run() {
            emptyView();
        }
    }

    /**
     * Main refresh decision, run after resume and when the network connects. The first run binds
     * StockUtil if needed and loads the list and settings; later runs only initialize again if
     * StockUtil.dcs is null. A false NOFIRSTLOG runs firstLogin, and otherwise a true
     * CUSTOMECHANGE applies the customization again. With auto update or backFromChart set, it
     * restarts the minute ticker and fetches if due. It always ends with resume().
     */
    private class AutoUpdate implements Runnable{
        public void run() {
            if(!dcsInit)
            {
                if(!StockUtil.binded)
                    StockUtil.initialize(mView.getContext());
                quoteList = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, mView.getContext());
                auto_flag = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "AUTO_FLAG"));
                updTime = Long.valueOf(StockUtil.getSettingValue(mView.getContext(), "UPDTIME"));
                dcsInit=true;
            }
           else if (StockUtil.dcs==null)
                StockUtil.initialize(mView.getContext());
            
            noFirstLog = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "NOFIRSTLOG"));
            isScanned = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "SCANNED"));
            boolean customchange= Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "CUSTOMECHANGE"));

            if (noFirstLog== false)
                firstLogin();
            else
                if(customchange==true)
	                getCustomerizationData();
            // Read again because firstLogin may just have rewritten AUTO_FLAG.
            auto_flag = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "AUTO_FLAG"));
            roam_flag = false;
            updTime = Long.valueOf(StockUtil.getSettingValue(mView.getContext(), "UPDTIME"));
            if (auto_flag||backFromChart)
            {
                // INTERVAL must hold an integer string; Integer.valueOf throws on anything else.
                interval = Integer.valueOf(StockUtil.getSettingValue(mView.getContext(), "INTERVAL"));
                Calendar mCL = Calendar.getInstance();
                elapsetime = (mCL.getTimeInMillis() - updTime)/(60*1000);
                // Elapsed whole minutes since the last stored update. For example, with INTERVAL
                // 60 and an update 59 minutes ago, elapsetime is 59, which meets interval-1, so
                // the fetch runs a minute early. With UPDTIME 0 the difference is the whole clock
                // value, so a fetch always runs. A rerun restarts the ticker rather than adding one.
                mHandler.removeCallbacks(etu);
                if((quoteChangeTime ==0 || elapsetime >= interval-1)||backFromChart)
                {
                    updateData();
                    mHandler.post(etu);
                }
                else
                    mHandler.post(etu);
            }
            resume();
        }

    }

    /**
     * One-minute ticker on mHandler. Each run reads INTERVAL again and fetches when elapsetime has
     * reached interval-1, otherwise it adds one. For example, with INTERVAL 60 and elapsetime 0
     * right after a fetch, the run 59 minutes later finds 59 and fetches again. If roaming blocks
     * the fetch, elapsetime is not reset, so every later tick tries again. It reposts itself until
     * pause, clear, AutoUpdate or the update button removes it.
     */
    private class ElapseTimeUpdate implements Runnable
    {
        public void run() {
                interval = Integer.valueOf(StockUtil.getSettingValue(mView.getContext(), "INTERVAL"));
                if (elapsetime >= interval-1)
                {
                    updateData();
                    resume();
                }
                else
                {
                    elapsetime ++;
                }
            mHandler.postDelayed(this, 60000);
        }
    }

    /**
     * Forwards a long press on any attached view to the host as a long press on the whole widget
     * view. The host activity must implement View.OnLongClickListener, or the cast throws.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return ((View.OnLongClickListener)mHostActivity).onLongClick(mView);
        }
    };

    private View.OnLongClickListener mListViewOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return ((View.OnLongClickListener)mHostActivity).onLongClick(mView);
        }
    };


    /**
     * Forwards a long press on a row to the host and consumes it. It returns false without acting
     * when either the view or the host is missing.
     */
    private HtcAdapterView.OnItemLongClickListener mOnItemLongClickListener = new HtcAdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id) {
            if (mView != null && mHostActivity != null)
            {
                ((View.OnLongClickListener)mHostActivity).onLongClick(mView);
                return true;
            }
            else
                return false;
        }
    };
    /**
     * True while the d-pad up or down key is held on the list, as tracked by MyListView's key
     * handlers.
     */
    private boolean mOnDPAD_UpDown = false;

    /**
     * Transparent, unfocusable list without a scroll bar at rest, with its own long-press timer
     * that hands long presses to the host. Its constructor reads mView's resources, so mView must
     * be assigned before it is built.
     */
    public class MyListView extends HtcListView
    {
        private static final String LOGTAG = "HtcListView";

        private Boolean mCatchLeakedLongPress;
        private CheckForLongPress mCheckForLongPress;

        public MyListView(Context context) {
            super(context);
            setCacheColorHint(Color.TRANSPARENT);
            setBackgroundColor(Color.TRANSPARENT);
            setFillEmpty(false);
            setMiddleDivider(null);
            setBottomDivider(null);
            setHeaderDividersEnabled(true);
            setFocusable(false);
            setVerticalScrollBarEnabled(false);
            setDivider(mView.getResources().getDrawable(33686943));
            setOnItemClickListener(mOnItemClickListener);
            setOnLongClickListener(mOnLongClickListener);
        }
        /**
         * Applies the divider and fill settings from the constructor again.
         */
        public void init()
        {
            setDivider(getResources().getDrawable(33686943));
            setFillEmpty(false);
            setMiddleDivider(null);
            setBottomDivider(null);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            if( KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode )
                mOnDPAD_UpDown = true;

            return super.onKeyDown(keyCode, event);
        }
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            if( KeyEvent.KEYCODE_DPAD_UP == keyCode || KeyEvent.KEYCODE_DPAD_DOWN == keyCode )
                mOnDPAD_UpDown = false;
            return super.onKeyUp(keyCode, event);
        }
        
        /**
         * On touch down it records the window attach count and posts CheckForLongPress after the
         * system long-press timeout. Up or cancel clears the flag and removes the pending check,
         * so only a press held past the timeout reaches the host. The event is always passed on to
         * the base list as well.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if( mCheckForLongPress == null )
                mCheckForLongPress = new CheckForLongPress();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                {
                    mCatchLeakedLongPress = true;
                    final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                    mCheckForLongPress.rememberWindowAttachCount();
                    postDelayed(mCheckForLongPress, longPressTimeout);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    mCatchLeakedLongPress = false;
                    removeCallbacks(mCheckForLongPress);
                    break;
                }

                default:
                    break;
            }
            return super.onTouchEvent(ev);
        }

        private boolean performLongPress() {
            return ((View.OnLongClickListener)mHostActivity).onLongClick(mView);
        }

        /**
         * Records the window attach count when a press starts. sameWindow is true only if the list
         * still has window focus and has not been detached and attached again since, so a stale
         * delayed long press is ignored.
         */
        private class WindowRunnnable {
            private int mOriginalAttachCount;

            public void rememberWindowAttachCount() {
                mOriginalAttachCount = getWindowAttachCount();
            }

            public boolean sameWindow() {
                return hasWindowFocus() && getWindowAttachCount() == mOriginalAttachCount;
            }
        }


        /**
         * Fires the host long press when the press is still active in the same window. When the
         * host handles it, this plays long-press haptic feedback and clears the pressed state.
         */
        private class CheckForLongPress extends WindowRunnnable implements Runnable {
            public void run() {
                boolean handled = false;
                if (sameWindow() && mCatchLeakedLongPress) {
                    handled = performLongPress();
                }

                if (handled) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    setPressed(false);
                }
            }
        }
        @Override
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            // show the scroll bar only while scrolling
            setVerticalScrollBarEnabled(scrollState != 0);
        }

    }

    /**
     * Manual refresh: starts a fetch, then restarts the minute ticker so counting begins again
     * from the reset elapsetime.
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            updateData();
            mHandler.removeCallbacks(etu);
            mHandler.post(etu);
        }
    };

    /**
     * Starts a fetch only when StockUtil.checkCanDataRoaming allows it. The fetch for up to 30
     * quotes runs on the background thread, and rclsnr receives the result. Pending footer steps
     * are cancelled, the dots start if quotes are shown, and elapsetime restarts at 0. When
     * roaming is refused, roam_flag is set and the roaming alert is shown, followed by the list 5
     * seconds later, or the empty view when nothing is stored.
     */
    private void updateData() {
        roam_flag = false;
        if (StockUtil.checkCanDataRoaming(mView.getContext()))
        {
            if (mDataHandler == null) {
                // The thread is created once at background priority and reused, so fetches run one
                // after another on it.
                thread =  new HandlerThread("StockDataHandler", Process.THREAD_PRIORITY_BACKGROUND );
                thread.start();
                mDataHandler = new Handler(thread.getLooper());
            }

            mDataHandler.post(new Runnable() {
                @Override
                public void run() {
                    StockUtil.update(rclsnr, StockUtil.LIST_TYPE_ALL, 0, 30);
                }
            });
            removeUImes();
            if(quoteList.length!=0)
                mUiHandler.post(mUpdating);
            elapsetime = 0;
        }
        else
        {
            roam_flag = true;
            if(quoteList.length >0)
            {
                mUiHandler.postAtTime(srv, 5000);
                mUiHandler.postDelayed(sv, 5000);
            }
            else
                mUiHandler.post(sev);

        }
    }

    /**
     * Tears down in this order: unbinds the StockUtil service if bound, ignoring
     * IllegalArgumentException; quits the background looper so its thread ends, then drops the
     * handler; unregisters the receiver; and cancels AutoUpdate, the ticker and pending footer
     * steps.
     */
    private void clear() {
        if(StockUtil.binded)
            try {
                StockUtil.unbindDCSService();
            } catch (java.lang.IllegalArgumentException ie) {
                ;
            }
        if(mDataHandler!=null) {
            Looper looper= mDataHandler.getLooper();
            if(looper!=null)
                looper.quit();
            mDataHandler = null;
        }
        unregisterIntentFilter();
        mHandler.removeCallbacks(au);
        mHandler.removeCallbacks(etu);
        removeUImes();
    }
    /**
     * Called when the widget layout is removed, and performs the full teardown in clear().
     */
    public void onLayoutRemoved() {
        clear();
    }

    /**
     * Creates the adapter and chooses the colours the same way SetView does. The list fills its
     * container with a 20 pixel top margin, since layout params are in pixels, and is added to the
     * rllv1 group. A tap on the header opens the app, and a long press on the panel goes to the
     * host.
     */
    private void initUI(View view)
    {
        sla = new StocklistAdapter(view.getContext());
        priceUpRed = Boolean.valueOf(StockUtil.getSettingValue(mView.getContext(), "PriceColor"));
        if (priceUpRed) 
	    {
            stockTitleArrow.setImageDrawable(upRedIcon);
            dwTrendUp = red;
            dwTrendDown = green;
	    }
        else
	    {
        	stockTitleArrow.setImageDrawable(upGreenIcon);
            dwTrendUp = green;
            dwTrendDown = red;
	    }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = 20;
        lv.setLayoutParams(lp);
        lv.setAdapter(sla);
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.rllv1);
        vg.addView(lv);
        vHeader.setClickable(true);
        vHeader.setOnClickListener(widgetViewClickListener);
        stockPanel.setClickable(true);
        stockPanel.setOnLongClickListener(mOnLongClickListener);
    }

    private void firstLogin()
    {
        ContentValues values1 = new ContentValues();
        ContentValues values2 = new ContentValues();
        ContentValues values3 = new ContentValues();
        ContentValues values4 = new ContentValues();
        ContentValues values5 = new ContentValues();
        ContentValues values6 = new ContentValues();
        ContentValues values7 = new ContentValues();
        ContentValues values8 = new ContentValues();
        ContentValues values9 = new ContentValues();
        ContentResolver mContentResolver = mView.getContext().getContentResolver();

        // The query needs the provider to return a cursor; its count alone decides which set of
        // rows is inserted.
        Cursor cur = mContentResolver.query(Uri.parse("content://stockset/settings"),
            null,"_name='CUSTOMECHANGE'" , null, null);
        if (cur.getCount() == 0){
	        String[] name = new String[]
	                               {"AUTO_FLAG", "UPDTIME", "INTERVAL", "FirstLog", "PriceColor",
	                                      "QUOTECHANGE", "NOFIRSTLOG","SCANNED","CUSTOMECHANGE"};
	        String[] value = new String[]
	                               {"false", "0", "60", "true", "false", "0", "true","false","false"};
        	values1.put("_name", name[0]);
            values1.put("_value", value[0]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values1) != null) 
                Log.i(Tag, "insert success");
            else
                 Log.i(Tag, "insert fail");
            values2.put("_name", name[1]);
            values2.put("_value", value[1]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values2) != null)
                Log.i(Tag, "insert success");
            else
                 Log.i(Tag, "insert fail");
            values3.put("_name", name[2]);
            values3.put("_value", value[2]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values3) != null) 
                Log.i(Tag, "insert success");
            else
                 Log.i(Tag, "insert fail");
            values4.put("_name", name[3]);
            values4.put("_value", value[3]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values4) != null) 
                Log.i(Tag, "insert success");
            else
                 Log.i(Tag, "insert fail");
            values5.put("_name", name[4]);
            values5.put("_value", value[4]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values5) != null) 
                Log.i(Tag, "insert success");
            else
                 Log.i(Tag, "insert fail");
            values6.put("_name", name[5]);
            values6.put("_value", value[5]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values6) != null) 
                Log.i(Tag, "insert success");
            else
                 Log.i(Tag, "insert fail");
            values7.put("_name", name[6]);
            values7.put("_value", value[6]);
            if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values7) != null) 
                Log.i(Tag, "insert success");
            else
                Log.i(Tag, "insert fail");
	        values8.put("_name", name[7]);
	        values8.put("_value", value[7]);
	        if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values8) != null) 
	            Log.i(Tag, "insert success");
	        else 
	            Log.i(Tag, "insert fail");
	        values9.put("_name", name[8]);
	        values9.put("_value", value[8]);
	        if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values9) != null) 
	            Log.i(Tag, "insert success");
	        else 
	            Log.i(Tag, "insert fail");
        }
        else{
            String[] name = new String[]
                               {"AUTO_FLAG", "UPDTIME", "INTERVAL", "FirstLog", "PriceColor",
                                      "QUOTECHANGE", "NOFIRSTLOG","SCANNED"};
            String[] value = new String[]
                               {"false", "0", "60", "true", "false", "0", "true","false"};
        	// values1 is reused, and put replaces the same two keys each time, so every insert
        	// carries exactly one name and value pair.
        	for(int index =0; index<name.length; index++)
        	{
                values1.put("_name", name[index]);
                values1.put("_value", value[index]);
                if(mContentResolver.insert(Uri.parse("content://stockset/settings"), values1) != null) 
        	      Log.i(Tag, "insert success");
                else
        	         Log.i(Tag, "insert fail");
        	}
        }		
            cur.close();

        // Replaces the seeded AUTO_FLAG default with the device's initial choice, both in storage
        // and in auto_flag.
        if (StockUtil.getInitAutoFlag(mView.getContext()))
        {
            StockUtil.updateSetting(mView.getContext(), "AUTO_FLAG", "true");
            auto_flag = true;
        }
        else
        {
            StockUtil.updateSetting(mView.getContext(), "AUTO_FLAG", "false");
            auto_flag = false;
        }
        // Customization may then override PriceColor and INTERVAL and replace the stored quotes
        // before the list is read.
        getCustomerizationData();
        quoteList = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, mView.getContext());
        if(quoteList.length == 0)
        {
            mUiHandler.post(sev);
        }
        else
            mUiHandler.postDelayed(sv, 0);
    }
    
    /**
     * Clears CUSTOMECHANGE first, so each change is applied only once. With customization data,
     * "GREEN" in any case sets PriceColor "false" and any other colour sets "true", and INTERVAL
     * is copied; without a settings bundle the defaults "false" and "60" are written. Every stored
     * quote is then deleted and the default stocks are added. With no data at all, only the flag
     * is cleared. It always returns true.
     */
    private boolean getCustomerizationData()
    {

        StockUtil.updateSetting(mView.getContext(), "CUSTOMECHANGE", "false");
        Bundle bdl = loadCustomizationData(mView.getContext(), Customize_URI, null);
        Log.v(Tag, "bdl ------- " + bdl );
        if (bdl!=null)
        {
            Bundle bdlsettings=bdl.getBundle("settings");
            if(bdlsettings != null)
            {
	        String raisecolor= bdlsettings.getString("raisecolor");
	        Log.v(Tag, "Initial raise color is ------- "+raisecolor);
	        if (raisecolor.toUpperCase().equals("GREEN"))
	           StockUtil.updateSetting(mView.getContext(), "PriceColor", "false");
	        else
	           StockUtil.updateSetting(mView.getContext(), "PriceColor", "true");
	            
            String interval= bdlsettings.getString("interval");
            StockUtil.updateSetting(mView.getContext(), "INTERVAL", interval);
            }
            else
            {
                Log.v(Tag, "No initial raise color");
                StockUtil.updateSetting(mView.getContext(), "PriceColor", "false");
                StockUtil.updateSetting(mView.getContext(), "INTERVAL", "60");
            }
        
            Quote[] ql = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30,mView.getContext());
            Log.v(Tag,String.valueOf(ql.length));
            if(ql.length!=0)
            {
                // This local array hides the rl field inside this block. Each entry marks one
                // stored symbol for deletion, so rearrange removes every quote.
                Rearrange[] rl = new Rearrange[ql.length];
                for(int i=0; i<ql.length; i++)
                {
                    rl[i] = new Rearrange();
                    rl[i].symbol = ql[i].symbol;
                    rl[i].delflag = true;
                }
                StockUtil.rearrange(StockUtil.LIST_TYPE_ALL, rl);
            }
            // Entries are keyed plenty_set1 to plenty_setN, with N the bundle's size. For example,
            // three entries are read as plenty_set1, plenty_set2 and plenty_set3.
            Bundle bdlstocks=bdl.getBundle("default_stocks");
            if(bdlstocks != null)
                for(int i=0; i<bdlstocks.size();i++)
                {
                    Bundle stocksBundle= bdlstocks.getBundle("plenty_set"+ String.valueOf(i+1));
                    String sb= stocksBundle.getString("symbol");
                    Log.v(Tag, "Initial Stock ------- "+sb);
                    // Only the ticker string is supplied; the other Symbol fields are null.
                    Symbol symbol = new Symbol(null, sb, null, null);
                    StockUtil.add(symbol, mView.getContext());
                }
            else
                {
                    Log.v(Tag, "No initial Stock data");
                }
        }
        return true;
    }
    
    /**
     * Returns null for a null context or URI, a null or empty cursor, or a result with no "value"
     * column. Otherwise the first row's blob is parsed into a Bundle. Any exception while reading
     * or parsing is logged and yields null. Every cursor that was obtained is closed.
     */
    private Bundle loadCustomizationData(Context context, String customizeURI, String selection) {
        if(context == null) return null;
        if(customizeURI == null) return null; 
        Uri uri = Uri.parse(customizeURI); 
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        Bundle bundle = null; 
        if( cursor==null ) { 
        if( DEBUG ) Log.e(Tag, "Failed to get cursor"); 
        return null; 
        } 
        else if( cursor.getCount()==0 ) { 
        if( DEBUG ) Log.e(Tag, "cursor size is 0"); 
        cursor.close(); 
        return null; 
        } 
        int nValueIdx = cursor.getColumnIndex("value"); 
        if( -1==nValueIdx ) { 
        if( DEBUG ) Log.e(Tag, "no customized data support"); 
        cursor.close(); 
        return null; 
        } 
        cursor.moveToFirst(); 
        try { 
        byte[] data = cursor.getBlob(nValueIdx);
		bundle = byteArray2Bundle(data); 
        } 
        catch(Exception ex) { 
        if( DEBUG ) Log.e(Tag, "load customize URI failed, get exception: "+uri+", "+ex); 
        } 
        finally { 
        if(cursor!=null) cursor.close(); 
        } 
        return bundle; 
        }
        

    /** Convert byte array to bundle */
    private Bundle byteArray2Bundle(byte[] data)
    {
        // Unmarshalling leaves the read position at the end of the data, so it is moved back to 0
        // before readFromParcel. The bytes must be in the layout written by Bundle.writeToParcel.
        // The Parcel is recycled back to its pool afterwards.
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        if (bundle == null)
        {
            return null;
        }
        bundle.readFromParcel(parcel);
        parcel.recycle();
        return bundle;
    }
 
    /**
     * Cancels pending footer steps 0, 1 and 2, so a new cycle or a pause never overlaps an older
     * one. Animations already running are left as they are.
     */
    private void removeUImes() 
    {
        if(mUiHandler!=null){
            if( mUiHandler.hasMessages(0) )
                mUiHandler.removeMessages(0);
            if( mUiHandler.hasMessages(1) )
                mUiHandler.removeMessages(1);
            if( mUiHandler.hasMessages(2) )
                mUiHandler.removeMessages(2);
        }
    }

    /**
     * STOCK_UPDATE_COMPLETE is ignored. On a connectivity change it posts AutoUpdate only when an
     * active network exists and is connected, so a fetch that is due runs as soon as the network
     * returns.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("STOCK_UPDATE_COMPLETE"))
            {
                return;
            }
            else if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
            {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if (netinfo!=null && netinfo.isConnected())
                    mHandler.post(au);
            }
        }

    };

    @Override
    protected void onLandscape() {
        Log.d(Tag, "Landscape StockWidget_extra");
        resetLayout();
        super.onLandscape();
    }

    @Override
    protected void onPortrait() {
        Log.d(Tag, "Portrait StockWidget_extra");
        resetLayout();
        super.onPortrait();
    }
    
    /**
     * Reapplies sizes and margins to the panel, list container, header, title, alerts, footer and
     * update parts from integer resources. It reads whichever values the current configuration
     * resolves, and they go into LayoutParams as pixels. Some widths and heights are fixed to
     * WRAP_CONTENT or MATCH_PARENT instead.
     */
    private void resetLayout(){
        
        Resources res = mResContext.getResources();
        ImageView ivPanel = (ImageView)mView.findViewById(R.id.stock_panel);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ivPanel.getLayoutParams();
        params.width = res.getInteger(R.integer.stock_panel_width);
        params.height  = res.getInteger(R.integer.stock_panel_height );
        params.topMargin  = res.getInteger(R.integer.stock_panel_margin_top);
        params.leftMargin = res.getInteger(R.integer.stock_panel_margin_left);
        ivPanel.setLayoutParams(params);
     
        View rllv1 = mView.findViewById(R.id.rllv1);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)rllv1.getLayoutParams();
        params1.width = res.getInteger(R.integer.rllv1_width);
        params1.height  = res.getInteger(R.integer.rllv1_height );
        params1.topMargin  = res.getInteger(R.integer.rllv1_margin_top);
        params1.leftMargin = res.getInteger(R.integer.rllv1_margin_left);
        rllv1.setLayoutParams(params1);
        
        
        ImageView stock_header = (ImageView)mView.findViewById(R.id.stock_header);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)stock_header.getLayoutParams();
        params2.width = res.getInteger(R.integer.stock_header_width);
        params2.height  = res.getInteger(R.integer.stock_header_height );
        params2.topMargin  = res.getInteger(R.integer.stock_header_margin_top);
        params2.leftMargin = res.getInteger(R.integer.stock_header_margin_left);
        stock_header.setLayoutParams(params2);
        
        View rlstock_name = mView.findViewById(R.id.rl_stock_name);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)rlstock_name.getLayoutParams();
        params3.width = RelativeLayout.LayoutParams.WRAP_CONTENT  ;
        params3.height  = res.getInteger(R.integer.rlstock_name_height );
        params3.topMargin  = res.getInteger(R.integer.rlstock_name_margin_top);
        params3.leftMargin = res.getInteger(R.integer.rlstock_name_margin_left);
        rlstock_name.setLayoutParams(params3);

        TextView stockname_shadow = (TextView)mView.findViewById(R.id.stock_name_shadow);
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams)stockname_shadow.getLayoutParams();
        params4.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params4.height  = res.getInteger(R.integer.stock_name_shoadow_height );
        params4.leftMargin = res.getInteger(R.integer.stock_name_shoadow_margin_left);
        stockname_shadow.setLayoutParams(params4);

        TextView stockname = (TextView)mView.findViewById(R.id.stock_name);
        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams)stockname.getLayoutParams();
        params5.width = RelativeLayout.LayoutParams.MATCH_PARENT ;
        params5.height  = res.getInteger(R.integer.stock_name_height );
        params5.topMargin = res.getInteger(R.integer.stock_name_margin_top);
        stockname.setLayoutParams(params5);
        
        ImageView stock_title_arrow = (ImageView)mView.findViewById(R.id.stock_title_arrow);
        RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams)stock_title_arrow.getLayoutParams();
        params6.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params6.height  = RelativeLayout.LayoutParams.WRAP_CONTENT ;
        params6.topMargin  = res.getInteger(R.integer.title_arrow_margin_top);
        params6.leftMargin  = res.getInteger(R.integer.title_arrow_margin_left);
        stock_title_arrow.setLayoutParams(params6);
        // The arrow image must be a BitmapDrawable for this cast; dithering is turned off when one
        // is set.
        BitmapDrawable dw = (BitmapDrawable) stock_title_arrow.getDrawable(); 
        if( dw!=null )
        dw.setDither(false); 

        TextView emptystock= (TextView)mView.findViewById(R.id.emptystock);
        RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams)emptystock.getLayoutParams();
        params7.width = res.getInteger(R.integer.extra_empty_width);
        params7.height = res.getInteger(R.integer.extra_empty_height);
        params7.topMargin  = res.getInteger(R.integer.extra_empty_margin_top);
        params7.leftMargin = res.getInteger(R.integer.extra_empty_margin_left);
        emptystock.setLayoutParams(params7);
        
        TextView loadstock = (TextView)mView.findViewById(R.id.loadstock);
        RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams)loadstock.getLayoutParams();
        params8.width = res.getInteger(R.integer.extra_load_width);
        params8.height = res.getInteger(R.integer.extra_load_height);
        loadstock.setLayoutParams(params8);
        
        TextView roamAlertExtra = (TextView) mView.findViewById(R.id.roamAlertExtra);
        RelativeLayout.LayoutParams params9 = (RelativeLayout.LayoutParams)roamAlertExtra.getLayoutParams();
        params9.width = res.getInteger(R.integer.extra_roam_width);
        params9.height = res.getInteger(R.integer.extra_roam_height);
        params9.topMargin  = res.getInteger(R.integer.extra_roam_margin_top);
        params9.leftMargin = res.getInteger(R.integer.extra_roam_margin_left);
        roamAlertExtra.setLayoutParams(params9);
        
        TextView connectionAlertExtra = (TextView) mView.findViewById(R.id.connectionAlertExtra);
        RelativeLayout.LayoutParams params10 = (RelativeLayout.LayoutParams)connectionAlertExtra.getLayoutParams();
        params10.width = res.getInteger(R.integer.extra_connection_width);
        params10.height = res.getInteger(R.integer.extra_connection_height);
        params10.topMargin  = res.getInteger(R.integer.extra_connection_margin_top);
        params10.leftMargin = res.getInteger(R.integer.extra_connection_margin_left);
        connectionAlertExtra.setLayoutParams(params10);
        
        ImageView stock_footer = (ImageView)mView.findViewById(R.id.stock_footer);
        RelativeLayout.LayoutParams params11 = (RelativeLayout.LayoutParams)stock_footer.getLayoutParams();
        params11.width = res.getInteger(R.integer.extra_footer_width);
        params11.height = res.getInteger(R.integer.extra_footer_height);
        params11.topMargin  = res.getInteger(R.integer.extra_footer_margin_top);
        params11.leftMargin = res.getInteger(R.integer.extra_footer_margin_left);
        stock_footer.setLayoutParams(params11);
        
        ImageView press_update = (ImageView)mView.findViewById(R.id.pressUpdate);
        RelativeLayout.LayoutParams params12 = (RelativeLayout.LayoutParams)press_update.getLayoutParams();
        params12.width = res.getInteger(R.integer.extra_press_update_width);
        params12.height = res.getInteger(R.integer.extra_press_update_height);
        params12.topMargin  = res.getInteger(R.integer.extra_press_update_margin_top);
        press_update.setLayoutParams(params12);
        
        TextView updTime = (TextView)mView.findViewById(R.id.updTime);
        RelativeLayout.LayoutParams params13 = (RelativeLayout.LayoutParams)updTime.getLayoutParams();
        params13.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params13.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params13.topMargin  = res.getInteger(R.integer.extra_update_time_margin_top);
        updTime.setLayoutParams(params13);
        
        TextView updEffect = (TextView)mView.findViewById(R.id.updEffect);
        RelativeLayout.LayoutParams params14 = (RelativeLayout.LayoutParams)updEffect.getLayoutParams();
        params14.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params14.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params14.topMargin  = res.getInteger(R.integer.extra_update_effect_margin_top);
        updEffect.setLayoutParams(params14);
        
        ImageView refresh_icon = (ImageView)mView.findViewById(R.id.refresh_icon);
        RelativeLayout.LayoutParams params15 = (RelativeLayout.LayoutParams)refresh_icon.getLayoutParams();
        params15.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params15.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params15.topMargin  = res.getInteger(R.integer.extra_refresh_icon_margin_top);
        refresh_icon.setLayoutParams(params15);
        
        View rlYahoo = mView.findViewById(R.id.yahooQuoteDelay);
        RelativeLayout.LayoutParams params16 = (RelativeLayout.LayoutParams)rlYahoo.getLayoutParams();
        params16.width = RelativeLayout.LayoutParams.WRAP_CONTENT ;
        params16.height  = res.getInteger(R.integer.extra_rlYahoo_height );
        params16.topMargin  = res.getInteger(R.integer.extra_rlYahoo_margin_top);
        rlYahoo.setLayoutParams(params16);
        
        
        ImageView ivYahoo = (ImageView)mView.findViewById(R.id.ivYahoo);
        RelativeLayout.LayoutParams params17 = (RelativeLayout.LayoutParams)ivYahoo.getLayoutParams();
        params17.width = RelativeLayout.LayoutParams.WRAP_CONTENT  ;
        params17.height  = res.getInteger(R.integer.extra_yahoo_icon_height );
        params17.topMargin  = res.getInteger(R.integer.extra_yahoo_icon_margin_top);
        params17.leftMargin = res.getInteger(R.integer.extra_yahoo_icon_margin_left);
        ivYahoo.setLayoutParams(params17);

        TextView tvfinance_shadow = (TextView)mView.findViewById(R.id.tvfinance_shadow);
        RelativeLayout.LayoutParams params18 = (RelativeLayout.LayoutParams)tvfinance_shadow.getLayoutParams();
        params18.width = RelativeLayout.LayoutParams.WRAP_CONTENT  ;
        params18.height  = res.getInteger(R.integer.extra_tvFianance_shadow_height );
        params18.topMargin  = res.getInteger(R.integer.extra_tvFianances_shadow_margin_top);
        params18.leftMargin = res.getInteger(R.integer.extra_tvFianance_shadow_margin_left);
        tvfinance_shadow.setLayoutParams(params18);
        
        TextView tvfinance = (TextView)mView.findViewById(R.id.tvfinance);
        RelativeLayout.LayoutParams params19 = (RelativeLayout.LayoutParams)tvfinance.getLayoutParams();
        params19.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params19.height  = res.getInteger(R.integer.extra_tvFianance_height );
        params19.topMargin  = res.getInteger(R.integer.extra_tvFianance_margin_top);
        tvfinance.setLayoutParams(params19);
        
        TextView tvQuoteDelay_shadow = (TextView)mView.findViewById(R.id.tvQuoteDelay_shadow);
        RelativeLayout.LayoutParams params20 = (RelativeLayout.LayoutParams)tvQuoteDelay_shadow.getLayoutParams();
        params20.width = RelativeLayout.LayoutParams.WRAP_CONTENT  ;
        params20.height  = res.getInteger(R.integer.extra_quotedelay_shadow_height );
        params20.topMargin  = res.getInteger(R.integer.extra_quotedelay_shadow_margin_top);
        params20.leftMargin = res.getInteger(R.integer.extra_quotedelay_shadow_margin_left);
        tvQuoteDelay_shadow.setLayoutParams(params20);
        
        TextView tvQuoteDelay = (TextView)mView.findViewById(R.id.tvQuoteDelay);
        RelativeLayout.LayoutParams params21 = (RelativeLayout.LayoutParams)tvQuoteDelay.getLayoutParams();
        params21.width = RelativeLayout.LayoutParams.WRAP_CONTENT ;
        params21.height  = res.getInteger(R.integer.extra_quotedelay_height );
        params21.topMargin  = res.getInteger(R.integer.extra_quotedelay_margin_top);
        tvQuoteDelay.setLayoutParams(params21);
    }
}
