/*
 * Lets the user pick a stock from the saved list and hands it back to the caller as this
 * activity's result. On its first launch it seeds default rows in the stockset settings provider,
 * sets AUTO_FLAG and applies a customization bundle that is stored as a parceled blob. The list
 * shows an add-ticker header and then one row per quote. Tapping a quote finishes with that
 * quote's fields. Tapping the header opens an external add screen, and an OK reply from it reloads
 * the list. A CheckChart thread, started by guardChart, fetches each quote's charts one at a time,
 * pausing on a shared lock until each reply arrives.
 */
package com.htc.StockWidget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.util.Calendar;

public class Symbolticker extends Activity implements HtcAdapterView.OnItemClickListener {
    /**
     * Provider row whose value column holds the parceled customization bundle read by
     * loadCustomizationData.
     */
    private static final String Customize_URI = "content://customization_settings/SettingTable/application_Stocks";
    HtcListView lv;
    /**
     * Backing array for the adapter. It starts empty, so getCount returns 0 before initdata runs.
     * Each reload replaces the whole array instead of changing it.
     */
    Quote[] quoteList = new Quote[0];
    /**
     * Snapshot that CheckChart walks. It is static so the chart callbacks can index it with the
     * static index1.
     */
    static Quote[] mList;
    Boolean nofirstLog;
    boolean auto_flag;
    Activity st;
    LinearLayout addsticker;
    TextView tvaddTicker;
    SymbollistAdapter sla;
    boolean isScanned = false;
    StockUtil stockUtil;
    /**
     * guardChart starts a scan only while this is null. CheckChart sets it back to null when it
     * finishes, so a later call can start another scan.
     */
    static Thread chartThread;
    private LayoutInflater mInflater;
    View headerTicker;
    int settingAutoSync;

    public static final String Tag = "Stock_Symbolticker";
    private static final boolean DEBUG = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        stockUtil = new StockUtil();
        this.setContentView(R.layout.symbolticker);
        addsticker = (LinearLayout) findViewById(R.id.addSymbol);
        tvaddTicker = (TextView) findViewById(R.id.addSymbolTicker);

        lv = (HtcListView) findViewById(R.id.listView);
        lv.setVerticalScrollBarEnabled(false);

        // The adapter constructor adds the header to lv, so lv must be assigned before this line
        // and the header must be added before setAdapter. The header becomes list position 0,
        // which onItemClick depends on.
        sla = new SymbollistAdapter(this);
        lv.setAdapter(sla);
        lv.setOnItemClickListener(this);
        st = this;
        // Runs last because it may call notifyDataSetChanged and invalidate, which need sla and lv
        // to exist.
        initdata();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initdata() {

        // Boolean.valueOf(String) is true only for "true" in any letter case. Null or any other
        // text gives false, so an unset NOFIRSTLOG is treated as a first launch.
        nofirstLog = Boolean.valueOf(StockUtil.getSettingValue(this, "NOFIRSTLOG"));
        quoteList = stockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, this);
        auto_flag = Boolean.valueOf(StockUtil.getSettingValue(this, "AUTO_FLAG"));
        isScanned = Boolean.valueOf(StockUtil.getSettingValue(this, "SCANNED"));

        boolean customchange = Boolean.valueOf(StockUtil.getSettingValue(this, "CUSTOMECHANGE"));
        if (!nofirstLog) {
            ContentValues values = new ContentValues();
            ContentResolver mContentResolver = getContentResolver();
            // Checks whether a CUSTOMECHANGE row already exists. If it does, the else branch
            // leaves that row out of the seeding, so its stored value is kept.
            Cursor cur = mContentResolver.query(Uri.parse("content://stockset/settings"), null, "_name='CUSTOMECHANGE'", null,
                    null);
            int count = cur.getCount();
            if (count == 0) {
                // Parallel arrays: name[i] pairs with value[i], so both must keep the same length
                // and order.
                String[] name = {
                        "AUTO_FLAG", "UPDTIME", "INTERVAL", "FirstLog", "PriceColor", "QUOTECHANGE", "NOFIRSTLOG", "CUSTOMECHANGE"
                };
                String[] value = {
                        "false", "0", "60", "true", "false", "0", "true", "false"
                };
                for (int index = 0; index < name.length; ++index) {
                    // The single ContentValues is reused for every insert, and each put replaces
                    // the previous pair before the next insert.
                    values.put("_name", name[index]);
                    values.put("_value", value[index]);
                    Uri uri = mContentResolver.insert(Uri.parse("content://stockset/settings"), values);
                    if (uri != null) {
                        Log.i(Tag, "insert success");
                    }
                    else {
                        Log.i(Tag, "insert fail");
                    }
                }

            }
            else {
                // Same defaults as above, minus CUSTOMECHANGE, which already has a row.
                String[] name = {
                        "AUTO_FLAG", "UPDTIME", "INTERVAL", "FirstLog", "PriceColor", "QUOTECHANGE", "NOFIRSTLOG"
                };
                String[] value = {
                        "false", "0", "60", "true", "false", "0", "true"
                };
                for (int index = 0; index < name.length; ++index) {
                    values.put("_name", name[index]);
                    values.put("_value", value[index]);
                    Uri uri = mContentResolver.insert(Uri.parse("content://stockset/settings"), values);
                    if (uri != null) {
                        Log.i(Tag, "insert success");
                    }
                    else {
                        Log.i(Tag, "insert fail");
                    }
                }
            }
            cur.close();
            // check auto update data connection
            if (StockUtil.getInitAutoFlag(this)) {
                // Replaces the seeded AUTO_FLAG default with the result of getInitAutoFlag and
                // copies that value into the field.
                StockUtil.updateSetting(this, "AUTO_FLAG", "true");
                auto_flag = true;
            }
            else {
                StockUtil.updateSetting(this, "AUTO_FLAG", "false");
                auto_flag = false;
            }
            // Runs after seeding, so its PriceColor and INTERVAL writes replace the defaults just
            // inserted. The list is reloaded afterwards because the customization may have added
            // default stocks.
            getCustomerizationData();

            quoteList = stockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, this);

            sla.notifyDataSetChanged();
            lv.invalidate();

        }
        else {
            // On later launches the customization is applied again only when CUSTOMECHANGE reads
            // true. getCustomerizationData then resets that flag to false.
            if (customchange) {
                // have customization data change
                getCustomerizationData();
            }
        }
    }

    public void onItemClick(HtcAdapterView<?> parent, View v, int position, long id) {
        // The launching intent is reused as the result, so any extras the caller put on it come
        // back along with the chosen quote's fields.
        Intent it = getIntent();
        // Position 0 is the header, so quote rows are shifted by one. Tapping position 3 reads
        // quoteList[2], and the header tap becomes -1 after the decrement.
        position--;
        if (position >= 0) {
            it.putExtra("symbol", quoteList[position].symbol);
            it.putExtra("name", quoteList[position].name);
            it.putExtra("price", quoteList[position].price);
            it.putExtra("change", quoteList[position].change);
            it.putExtra("changePercent", quoteList[position].changePercent);
            it.putExtra("position", position);
            Calendar mCL = Calendar.getInstance();
            // Records the selection time in milliseconds as UPDTIME.
            StockUtil.updateSetting(this, "UPDTIME", String.valueOf(mCL.getTimeInMillis()));
            setResult(Activity.RESULT_OK, it);
            finish();
        }
        else {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            // Passes the current quote count as the position for the new entry, for example 4 when
            // four quotes are listed.
            mIntent.putExtra("position", sla.getCount());
            mIntent.putExtra("isWidgetAdd", true);
            mIntent.setClassName("com.htc.android.Stock", "com.htc.android.Stock.AddToPortfolio");
            // Request code 0 is the one onActivityResult checks for.
            st.startActivityForResult(mIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 0 reloads the list. A cancel or any other code leaves
        // the list unchanged.
        if (requestCode == 0 && (resultCode == Activity.RESULT_OK)) {
            quoteList = stockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, this);
            sla.notifyDataSetChanged();
            lv.invalidate();
            return;
        }
    }

    private boolean getCustomerizationData() {
        boolean isExist = true;
        // The change flag is cleared first, so it is reset even when no customization bundle is
        // found.
        StockUtil.updateSetting(this, "CUSTOMECHANGE", "false");
        Bundle bdl = loadCustomizationData(this, Customize_URI, null);
        if (bdl != null) {
            Bundle bdlsettings = bdl.getBundle("settings");
            if (bdlsettings != null) {
                String raisecolor = bdlsettings.getString("raisecolor");
                // The comparison ignores letter case. A raise colour of GREEN stores PriceColor
                // false, and any other text stores true.
                if (raisecolor.toUpperCase().equals("GREEN")) {
                    StockUtil.updateSetting(this, "PriceColor", "false");
                }
                else
                    StockUtil.updateSetting(this, "PriceColor", "true");
                String interval = bdlsettings.getString("interval");
                StockUtil.updateSetting(this, "INTERVAL", interval);
            }
            else {
                // Without a settings bundle, the price colour and interval fall back to false and
                // 60, the same as the seeded defaults.
                StockUtil.updateSetting(this, "PriceColor", "false");
                StockUtil.updateSetting(this, "INTERVAL", "60");
            }
            Bundle bdlstocks = bdl.getBundle("default_stocks");
            if (bdlstocks != null) {
                for (int i = 0; i < bdlstocks.size(); i++) {
                    // Entries use 1-based keys, so a bundle of size 3 is read as plenty_set1,
                    // plenty_set2 and plenty_set3.
                    Bundle bdlStocks = bdlstocks.getBundle("plenty_set" + String.valueOf(i + 1));
                    String sb = bdlStocks.getString("symbol");
                    // Only the symbol is known here, so name, exchange and link are passed to
                    // StockUtil.add as null.
                    Symbol symbol = new Symbol(null, sb, null, null);
                    StockUtil.add(symbol, this);
                }
            }
        }
        return isExist;
    }

    /**
     * Returns null when the context or URI is null, the query gives no cursor or no rows, the
     * value column is missing, or decoding throws. Otherwise it decodes the blob from the first
     * row only. Every path that obtains a cursor closes it before returning.
     */
    private Bundle loadCustomizationData(Context context, String customizeURI, String selection) {
        // get cursor
        Bundle bundle = null;
        Cursor cursor = null;
        String columns = null;

        if (context == null)
            return bundle;
        if (customizeURI == null)
            return bundle;

        Uri uri = Uri.parse(customizeURI);
        cursor = context.getContentResolver().query(uri, null, selection, null, null);

        if (cursor == null) {
            Log.e(Tag, "Failed to get cursor");
            return bundle;
        }

        if (cursor.getCount() == 0) {
            Log.e(Tag, "cursor size is 0");
            cursor.close();
            return bundle;
        }
        // check if support value column
        columns = "value";
        // getColumnIndex returns -1 when the cursor has no column with that name.
        int nValueIdx = cursor.getColumnIndex(columns);
        if (nValueIdx == -1) {
            Log.e(Tag, "no customized data support");
            cursor.close();
            return bundle;
        }

        // convert to bundle
        cursor.moveToFirst();
        try {
            // Any exception here, including a null blob failing on data.length inside
            // byteArray2Bundle, is caught and turned into a null result.
            byte[] data = cursor.getBlob(nValueIdx);
            bundle = byteArray2Bundle(data);
        } catch (Exception ex) {
            Log.e(Tag, "load customize URI failed, get exception: " + uri + ", " + ex);
            bundle = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bundle;
    }

    /**
     * Rebuilds a Bundle from its marshalled bytes. The whole array is loaded into a pooled Parcel,
     * the Parcel is rewound to position 0 so reading starts at the beginning, and its contents are
     * read into a new Bundle. The Parcel is recycled afterwards and must not be touched after
     * that.
     */
    private Bundle byteArray2Bundle(byte[] data) {

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();

        if (bundle == null)
            bundle = null;
        else
            bundle.readFromParcel(parcel);
        parcel.recycle();

        return bundle;
    }

    /**
     * Starts an external StockWidget screen with the same extras and request code as the header
     * tap, so an OK reply reloads the list through onActivityResult.
     */
    private class AddStickerOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.putExtra("position", sla.getCount());
            mIntent.putExtra("isWidgetAdd", true);
            mIntent.setClassName("com.htc.android.Stock", "com.htc.android.Stock.StockWidget");
            st.startActivityForResult(mIntent, 0);
        }
    }

    /**
     * Current quote and interval indexes of the chart scan. The callbacks read these static fields
     * rather than captured copies, and the values stay fixed during a request only because the
     * loop waits on sync before moving on.
     */
    static int index1;
    static int index2;
    /**
     * Seven chart ranges are fetched for each quote. The inner loop bound of 7 in CheckChart must
     * match this length.
     */
    String[] mIntervals = {
            "1d", "5d", "1m", "3m", "6m", "1y", "2y"
    };
    static Object sync = new Object();

    /**
     * Requests one chart per quote and interval in turn, so five quotes make 35 requests. Each
     * request is sent while holding sync and is followed by sync.wait, which releases the lock so
     * the callback can take it and call notify. A reply that is not a success is retried once,
     * with the last argument set to true, before the notify.
     */
    private class CheckChart implements Runnable {
        public void run() {
            mList = stockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30, Symbolticker.this);
            for (int i = 0; i < mList.length; i++) {
                index1 = i;
                for (int j = 0; j < 7; j++) {
                    index2 = j;
                    synchronized (sync) {
                        if (stockUtil == null)
                            continue;

                        stockUtil.getChart(new StockUtil.OnReceiveListener() {
                            public void onReceive(FinanceResponse r) {
                                synchronized (sync) {
                                    if (r.status != FinanceResponse.FINANCE_STATUS_SUCCESS) {
                                        // retry the chart request before moving on
                                        stockUtil.getChart(new StockUtil.OnReceiveListener() {
                                            public void onReceive(FinanceResponse r) {
                                                synchronized (sync) {
                                                    sync.notify();
                                                }
                                            }
                                        }, mList[index1].symbol, mIntervals[index2], true);
                                    }
                                    else
                                        sync.notify();
                                }
                            }
                        }, mList[index1].symbol, mIntervals[index2], false);
                        try {
                            sync.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // After the full pass, SCANNED is stored as true, chartThread is cleared so a new scan
            // can start, and the data service is unbound if it is bound.
            StockUtil.updateSetting(Symbolticker.this, "SCANNED", "true");
            chartThread = null;
            if (stockUtil.dcs != null) {
                stockUtil.unbindDCSService();
            }
        }

    }

    /**
     * Does nothing when StockUtil.checkIsWifiDisabled returns true. Otherwise it starts a
     * CheckChart thread unless one is already stored in chartThread.
     */
    public void guardChart() {
        if (StockUtil.checkIsWifiDisabled(this))
            return;

        if (chartThread == null) {
            chartThread = new Thread(new CheckChart());
            chartThread.start();
        }
    }

    /**
     * Reads quoteList on every call, so assigning a new array and calling notifyDataSetChanged is
     * enough to refresh the list. Positions here count from the first quote; the list view itself
     * offsets them for the header.
     */
    private class SymbollistAdapter extends BaseAdapter {
    	TextView tvName, tvSymbol;

        private LayoutInflater mInflater;

        public SymbollistAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // Inflates the add-ticker header into the outer headerTicker field, sets its label
            // from R.string.addticker and adds it to lv.
            headerTicker = mInflater.inflate(R.layout.headerticker, null, false);
            TextView mAddTickerText = (TextView) headerTicker.findViewById(R.id.tvSymbol);
            mAddTickerText.setText(getResources().getString(R.string.addticker));
            lv.addHeaderView(headerTicker);
        }
        
        public int getCount() {
            return quoteList.length;
        }

        public Object getItem(int position) {
            return quoteList[position];

        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and reaches its text views through the
         * AppViewHolder tag instead of calling findViewById again. New rows are inflated against
         * lv without being attached. Only the symbol and name are filled in.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.symbollist, lv, false);
            	holder = new AppViewHolder();
            	holder.tvSymbol = (TextView) convertView.findViewById(R.id.tvSymbol);
        		holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
        		convertView.setTag(holder);
            } else {
            	holder = (AppViewHolder) convertView.getTag();
            }
            
            holder.tvSymbol.setText(quoteList[position].symbol);
			holder.tvName.setText(quoteList[position].name);
			
			return convertView;
        }
    }

    /**
     * Per-row cache of child views, stored as the row's tag. getView sets only tvSymbol and
     * tvName.
     */
    class AppViewHolder {
        TextView tvChange;
        TextView tvChangeBar;
        TextView tvName;
        TextView tvSymbol;
        TextView tvPrice;
        ImageView ivChangeBar;
        TextView tvChangePercent;
        ImageView ivheader;
    }
}
