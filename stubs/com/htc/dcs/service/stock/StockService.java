// Stand-in for the DCS quote service, not a rebuild of it: it answers each request in turn on its
// main thread from a plain quote feed file whose path is the system setting FEED_SETTING, one line a quote:
// symbol, name, exchange, price, change, percent, open, high, low, volume ('#' starts a comment).
// Fetched quotes are written into the Stock app's quotes provider. A feed that can't be read
// answers status -1.
package com.htc.dcs.service.stock;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StockService extends Service {
    public static final String FEED_SETTING = "dcs_stock_quote_feed";
    private static final Uri QUOTES = Uri.parse("content://stock/quotes");
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private final IStockService.Stub mBinder = new IStockService.Stub() {
        public void scheduleService(final String key, final String serviceCode,
                final StockServiceCallback callback, int period, int cache, final Bundle[] params,
                int priority) {
            mMain.post(new Runnable() {
                public void run() {
                    Bundle[] replies = new Bundle[params.length];
                    for (int i = 0; i < params.length; i++)
                        replies[i] = answer(params[i]);
                    try {
                        callback.receiveDCSResult(serviceCode, replies);
                    } catch (RemoteException e) {
                        // the caller is gone
                    }
                }
            });
        }

        public void unscheduleService(String key, String serviceCode) {
            // Every request is answered once, so nothing stays scheduled.
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Bundle answer(Bundle param) {
        String type = param.getString("queryType");
        Bundle reply = new Bundle();
        reply.putString("resultType", type);
        reply.putLong("requestTime", param.getLong("requestTime"));
        reply.putLong("updateTime", System.currentTimeMillis());
        try {
            Map<String, String[]> feed = readFeed();
            List<String[]> rows = new ArrayList<String[]>();
            if ("getquotes".equals(type)) {
                for (String symbol : param.getStringArray("symbolList"))
                    if (feed.containsKey(symbol))
                        rows.add(feed.get(symbol));
            } else if ("getsymbol".equals(type)) {
                String phrase = param.getString("phrase").toLowerCase(Locale.ROOT);
                for (String[] row : feed.values())
                    if (row[0].toLowerCase(Locale.ROOT).contains(phrase)
                            || row[1].toLowerCase(Locale.ROOT).contains(phrase))
                        rows.add(row);
            } else if ("getchart".equals(type)) {
                reply.putString("symbol", param.getString("symbol"));
                reply.putString("interval", param.getString("interval"));
                if (feed.containsKey(param.getString("symbol")))
                    rows.add(feed.get(param.getString("symbol")));
            }
            putQuotes(reply, rows);
            if ("getquotes".equals(type))
                storeQuotes(reply);
            reply.putInt("status", 1);
        } catch (IOException | NumberFormatException e) {
            reply.putInt("status", -1);
        }
        return reply;
    }

    private Map<String, String[]> readFeed() throws IOException {
        String path = Settings.System.getString(getContentResolver(), FEED_SETTING);
        if (path == null)
            throw new IOException("no quote feed set");
        Map<String, String[]> feed = new LinkedHashMap<String, String[]>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] row = line.split(",");
                if (line.trim().startsWith("#") || row.length < 10)
                    continue;
                for (int i = 0; i < row.length; i++)
                    row[i] = row[i].trim();
                feed.put(row[0], row);
            }
        }
        return feed;
    }

    private static void putQuotes(Bundle reply, List<String[]> rows) {
        int n = rows.size();
        String[] symbol = new String[n], name = new String[n], exchange = new String[n];
        float[][] values = new float[6][n];
        long[] volume = new long[n];
        for (int i = 0; i < n; i++) {
            String[] row = rows.get(i);
            symbol[i] = row[0];
            name[i] = row[1];
            exchange[i] = row[2];
            for (int v = 0; v < 6; v++)
                values[v][i] = Float.parseFloat(row[3 + v]);
            volume[i] = Long.parseLong(row[9]);
        }
        reply.putInt("quoteCount", n);
        reply.putStringArray("quoteSymbol", symbol);
        reply.putStringArray("quoteName", name);
        reply.putStringArray("quoteExchange", exchange);
        reply.putStringArray("quoteLink", new String[n]);
        reply.putFloatArray("quotePrice", values[0]);
        reply.putFloatArray("quoteChange", values[1]);
        reply.putFloatArray("quoteChangepercent", values[2]);
        reply.putFloatArray("quoteOpen", values[3]);
        reply.putFloatArray("quoteHigh", values[4]);
        reply.putFloatArray("quoteLow", values[5]);
        reply.putLongArray("quoteVolume", volume);
    }

    /** Writes the quotes of a getquotes reply into the quotes provider. */
    private void storeQuotes(Bundle reply) {
        String[] symbol = reply.getStringArray("quoteSymbol"), name = reply.getStringArray("quoteName");
        String[] keys = { "quotePrice", "quoteChange", "quoteChangepercent", "quoteOpen", "quoteHigh", "quoteLow" };
        String[] columns = { "_price", "_change", "_percent", "_open", "_high", "_low" };
        for (int i = 0; i < symbol.length; i++) {
            ContentValues values = new ContentValues();
            values.put("_name", name[i]);
            for (int v = 0; v < columns.length; v++)
                values.put(columns[v], reply.getFloatArray(keys[v])[i]);
            values.put("_volume", reply.getLongArray("quoteVolume")[i]);
            values.put("_updatetime", reply.getLong("updateTime"));
            getContentResolver().update(QUOTES, values, "_symbol=?", new String[] { symbol[i] });
        }
    }
}
