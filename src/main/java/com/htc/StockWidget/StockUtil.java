/*
 * Keeps the widget's saved quote list and settings in content providers, and sends quote,
 * symbol-search and chart requests to a bound DCS stock service. initialize must run first: it
 * sets the shared context and resolver, creates the request lists and starts binding, and the
 * connection callback then sends any queued requests. Requests that take a listener record a
 * request time, listener and key at one index in three parallel static lists. The service callback
 * posts result bundles to a handler, which finds the listener by request time, removes that index
 * and passes it a FinanceResponse built from the bundle.
 */
package com.htc.StockWidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.dcs.service.stock.IStockService;
import com.htc.dcs.service.stock.StockServiceCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
Service Provider StockUtil:
*/
public class StockUtil{
	//about DCS
	private static final boolean DEBUG = false;
	final static String TAG = "STOCK_TAG";
	private static final String SERVICE_CODE = "DCSStockService";
	static String dcsKey;
	/**
	 * Parallel lists: one index in requestTimeArray, listenerArray and keyArray describes one
	 * outstanding request, so every removal must hit all three at the same index.
	 */
	static ArrayList<Long> requestTimeArray;
	static ArrayList<OnReceiveListener> listenerArray;
	static ArrayList<String> keyArray;
	/**
	 * Schedule requests made while bound but before the connection arrives; processPendingActions
	 * sends or drops them.
	 */
	static ArrayList<PendingAction> pendingActionList;
	
	//about service provider
    public static final String AUTHORITY = "stock";
    public static final String ACCOUNT_TYPE = "com.htc.android.Stock";
    private static final Uri STOCK_URI = Uri.parse("content://stock/quotes");
    private static final Uri SETTING_URI = Uri.parse("content://stockset/settings");
    public static final int LIST_TYPE_PORTFOLIO = 0;
    public static final int LIST_TYPE_MARKET = 1;
    public static final int LIST_TYPE_ALL = 2;
    public static final int MAX_PORTFOLIO_NUMBER = 30;
    public static final int MAX_MARKET_NUMBER = 30;
    private static final String []	INTERVAL_RANGE = {"1d", "5d", "1m", "3m", "6m", "1y", "2y"};
    
    //about extra range, rearrange
    private static final Collection[] Rearrange = null;
    
    //about stock info
    protected static IStockService dcs = null;
    static Context mContext = null;
    private static Context dcsContext = null;
    static ContentResolver mContentResolver = null;
    /**
     * True once bindService has accepted the request; unlike a non-null dcs, it does not mean the
     * connection has arrived.
     */
    protected static boolean binded = false;
    
    /**
     * new Handler() takes the looper of the thread that first loads this class, so listeners run
     * there and not on the binder thread that delivers results.
     */
    private static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
	 		final Bundle[] results = (Bundle[]) msg.obj;
	 		for (Bundle result : results) {
	 		    long requestTime = result.getLong("requestTime");
	 		    // Matches a result to its request by the echoed requestTime; results whose time is
	 		    // no longer listed are skipped, for example after search, getQuote or
	 		    // cancelUpdate, or when the request was already answered.
	 		    int cbIndex = requestTimeArray.indexOf(requestTime);
	 		    if(cbIndex < 0)
	 		    	continue;
	 			final OnReceiveListener callback = listenerArray.get(cbIndex);
	 		    // Removing the matched index keeps the three lists aligned and answers each
	 		    // request once; a second result with the same requestTime finds no entry.
	 		    if (keyArray.size() > 0) {
	 		    	requestTimeArray.remove(cbIndex);
	 		    	listenerArray.remove(cbIndex);
	 		    	keyArray.remove(cbIndex);
	 		    } else
	 		    	continue;
	 		    // The callback may still be null if a caller registered a null listener, so it is
	 		    // checked before the response is delivered.
	 		    FinanceResponse resp = makeResponseFromBundle(result);
		 		if(callback != null){
		 			callback.onReceive(resp);
		 		}
	 		}
		}
    };
    
    private static StockServiceCallback dcsCallback = new StockServiceCallback.Stub(){

	public void receiveDCSResult(String serviceCode, Bundle[] result)
		throws RemoteException {
	    // Results for any other service code are ignored; matching ones are passed as the Bundle
	    // array in msg.obj for mHandler to unpack.
	    if(serviceCode.equals(SERVICE_CODE)){
	    	Message msg = new Message();
	    	msg.obj = result;
	    	mHandler.sendMessage(msg);
	    }
	}
    };
    
    private static ServiceConnection DCSConnection = new  ServiceConnection(){

	public void onServiceConnected(ComponentName name, IBinder iBinder) {
		// Requests queued while the connection was pending are sent as soon as the interface is
		// available.
		dcs = IStockService.Stub.asInterface(iBinder);
		processPendingActions();
	}
	public void onServiceDisconnected(ComponentName arg0) {
	    	// binded stays true here, so later schedule calls keep queueing; processPendingActions
	    	// then drops the queue because dcs is null.
	    	dcs = null;
	    	processPendingActions();
	    }
    };
   
    /**
	@param context
	@return  the information of support service provider.
	return true if service provider exist, and false if service provider dosn't exist */
    public static boolean initialize(Context context){
    	boolean ret = false;
    	mContext = context;
        // When already bound, a call whose context is the same object as dcsContext returns early;
        // otherwise the old binding is released before binding again.
        if (binded) {
       	    if(mContext == dcsContext){
        		return true;
        	}
            unbindDCSService();
        }
        mContext = context;
        if(mContext != null){
        	mContentResolver = mContext.getContentResolver();
        	ret = true;
        	// Fresh lists drop every outstanding request and its listener, so results for earlier
        	// requests are skipped by the handler.
        	requestTimeArray = new ArrayList<Long>();
        	listenerArray = new ArrayList<OnReceiveListener>();
        	keyArray = new ArrayList<String>();
        	pendingActionList = new ArrayList<PendingAction>(); 
        	// dcsKey starts as the calling context's class name; each schedule call replaces it
        	// with that request's key.
        	dcsKey = mContext.getClass().getName();
            bindDCSService();
        }else{
        	mContentResolver = null;
        }
        	
    	return ret;
    }
    
    /**
    @param type, from, to, context
    @return the stock list */
    public static Quote[] getList(int type,int from,int to,Context mContext){
    	Quote[] clist = null;
    	// Column order matters: the Quote constructor below reads these by index 0 to 11.
    	String []  projection = {"_name","_symbol","_price","_change","_percent","_open","_high","_low","_volume","_link","_sequence","_updatetime"};
    	String selection=null;
		// LIST_TYPE_ALL uses no selection, so portfolio and market rows are both returned.
		if(type != LIST_TYPE_ALL){
			selection="_type="+type;
    	}
    	
    	
    	// Falls back to the given context's resolver when initialize has not set the shared one.
    	if(mContentResolver==null){
    		mContentResolver = mContext.getContentResolver();
    	}
		Cursor cur = mContentResolver.query(STOCK_URI,projection,selection,null,"_sequence ASC");
	    if (cur != null){
	    	int size;
	    	// from and to are inclusive zero-based positions in _sequence order, so the array
	    	// holds at most to-from+1 entries, and no more than the rows from 'from' on. From 0 to
	    	// 4 gives 5 entries on 12 rows and 3 on 3 rows; from 3 to 30 gives 2 on 5 rows.
	    	size = (cur.getCount()-from < to-from+1)? Math.max(cur.getCount()-from, 0) : to-from+1;
	    	clist = new Quote[size];
	    	int i = 0;
	    	int from2 = from;
	    	// If from is at or past the row count, moveToPosition leaves the cursor after the last
	    	// row, so the loop adds nothing and the size-0 array is returned.
	    	cur.moveToPosition(from2);
	    	while(from2<=to && !cur.isAfterLast()){
	    		clist[i] = new Quote(cur.getString(0),cur.getString(1),cur.getFloat(2),cur.getFloat(3),cur.getFloat(4),cur.getFloat(5),cur.getFloat(6),cur.getFloat(7),cur.getLong(8),cur.getString(9),cur.getFloat(10),cur.getLong(11));
    			i += 1;
    			from2 += 1 ;
    			cur.moveToNext();
	    	}
	    	cur.close();
	    }
	    // Null when the query gives no cursor.
	    return clist;
    }
    
    /**
    @param symbol
    @return the stored quote of the symbol, or an empty array if it isn't stored */
    public static Quote[] getSymbol(String symbol){
    	String []  projection = {"_name","_symbol","_price","_change","_percent","_open","_high","_low","_volume","_link","_sequence","_updatetime"};
    	String selection = "_symbol=?";
    	// Unlike getList this uses mContentResolver as it is, so initialize or an earlier call
    	// must have set it.
    	Cursor cur = mContentResolver.query(STOCK_URI,projection,selection,new String[]{symbol},"_sequence ASC");
    	cur.moveToFirst();
    	Quote[] quote = null;
    	// When several rows match, the array has that many slots but only index 0 is filled; the
    	// rest stay null.
    	if(cur.getCount() != 0){
    		quote = new Quote[cur.getCount()];
        	quote[0] = new Quote(cur.getString(0),cur.getString(1),cur.getFloat(2),cur.getFloat(3),cur.getFloat(4),cur.getFloat(5),cur.getFloat(6),cur.getFloat(7),cur.getLong(8),cur.getString(9),cur.getFloat(10),cur.getLong(11));
        	cur.close();
    	}else{
    		cur.close();
    		quote = new Quote[0];
    	}
    	return quote;
    }
	/**
	@param s, context
	@return  the status from adding a symbol to a list */
    public static boolean add(Symbol s,Context mContext){
    	boolean result = true;
    	float position = 0;
    	if(mContentResolver==null){
    		mContentResolver = mContext.getContentResolver();
    	}
    	int symbol_type;
        // Symbols starting with '^' are stored as market entries and all others as portfolio
        // entries; an empty symbol throws at charAt.
        if(s.symbol.charAt(0)=='^')
        	symbol_type = LIST_TYPE_MARKET;
        else
        	symbol_type = LIST_TYPE_PORTFOLIO;
        
        Cursor cur = mContentResolver.query(STOCK_URI,new String[]{"_id"},"_symbol=?",new String[]{s.symbol},"_sequence ASC");
    	// A symbol already stored in either list is not added again and false is returned.
    	if(cur!=null&&cur.getCount()>0){
    		cur.close();
    		result = false;
    	}else{
    		if (cur != null)
    			cur.close();
    		Cursor cur2 = mContentResolver.query(STOCK_URI,new String[]{"_id","_sequence"},null,null,"_sequence ASC");
        	if(cur2!=null&&cur2.getCount()>0){
        		// At most 60 rows are kept across both list types; with 60 stored, the next add
        		// returns false without inserting.
        		if(cur2.getCount() >= 60){
        			cur2.close();
        			return false;
        		}
        		cur2.moveToLast();
            	// New rows go after the current last one: if the highest _sequence is 200, the new
            	// row gets 300; on an empty table it gets 0.
            	position = cur2.getFloat(1)+100;
        		cur2.close();
        	}else if (cur2 != null)
            	cur2.close();
        	ContentValues data=new ContentValues();
        	data.put("_name",s.name);
            data.put("_symbol",s.symbol);
            data.put("_link",s.link);
            data.put("_type",symbol_type);
            data.put("_sequence", position);
            data.put("_updatetime",0);
            // Success depends only on insert returning a row URI; the price, change and volume
            // columns are not set here.
            result = (mContentResolver.insert(STOCK_URI,data) != null);
        }
    	return result;
    }
    
	/**
	@param type, rlist 
	@return  the status of deleting and reordering the stored symbols*/
    public static boolean rearrange(int type, Rearrange[] rlist){
    	float seq = 0;
    	String[] projection={"_id","_type"};
    	ArrayList<Rearrange> edit = new ArrayList<Rearrange>();
    	boolean result = true;
    	// Needs the shared resolver from initialize; without it nothing is deleted or changed.
    	if (mContentResolver==null)
    		return false;
    	// Entries flagged for deletion are removed by symbol, across all list types.
    	for (int i=0;i<rlist.length;i++){
    		if(rlist[i].delflag == true)
    			mContentResolver.delete(STOCK_URI, "_symbol=?",new String[]{rlist[i].symbol});
    		else
    			edit.add(rlist[i]);
    	}
    	// Kept entries are written onto the list's existing rows by position (every row for
    	// LIST_TYPE_ALL). The i-th row by _id gets the i-th kept entry with _sequence i*100 (0, 100,
    	// 200), whatever symbol it held before.
    	String selection = (type != LIST_TYPE_ALL) ? "_type=?" : "";
    	String[] selectionArgs = (type != LIST_TYPE_ALL) ? new String[]{String.valueOf(type)} : null;
    	Cursor cur = mContentResolver.query(STOCK_URI,projection,selection,selectionArgs,"_id ASC");
    	if(cur.getCount()!=0){
    		cur.moveToNext();
    		for (int i=0;i<edit.size();i++){
    			Log.i(TAG, "symbol"+edit.get(i).symbol);
    			Log.i(TAG, "ID"+ cur.getInt(0));
    			ContentValues data=new ContentValues();
    		    data.put("_symbol",edit.get(i).symbol);
                data.put("_name",edit.get(i).name);
                data.put("_price",edit.get(i).price);
                data.put("_change",edit.get(i).change);
                data.put("_percent",edit.get(i).percent);
                data.put("_type",edit.get(i).type);
                seq = i * 100;
                data.put("_sequence", seq);
                mContentResolver.update(STOCK_URI, data, "_id="+cur.getInt(0), null);
                cur.moveToNext();
    		}
    	}
    	cur.close();
    	// Returns true whenever the resolver is set, whatever the deletes and updates did.
    	return result;
    }
        
    /**
     * Clears every outstanding request first, so only this search's listener can be called and
     * earlier results are skipped by mHandler.
     */
    public boolean search(OnReceiveListener callback, String phrase) {
 		long requestTime = System.currentTimeMillis();
 		requestTimeArray.clear();
 		listenerArray.clear();
 		keyArray.clear();
 		requestTimeArray.add(requestTime);
 		listenerArray.add(callback);
 		keyArray.add("getsymbol");
 		Bundle param = new Bundle();
 		param.putString("queryType", "getsymbol");
 		param.putString("phrase", phrase);
 		param.putLong("requestTime", requestTime);
 		// False when not bound or when the remote call fails; true also covers a request queued
 		// until the service connects.
 		boolean success = schedule("getsymbol", 0, 0,new Bundle[] { param });
 		return success;
    }
        
    /**
     * Sends one getquotes request for the symbols getList finds in positions from through to of
     * the chosen list; the listener receives the fresh quotes through mHandler.
     */
    public static boolean update(OnReceiveListener callback, int type, int from, int to) {
 		long requestTime = System.currentTimeMillis();
 		requestTimeArray.add(requestTime);
 		listenerArray.add(callback);
 		keyArray.add("getquotes");
 		// params for getquotes
 		Quote[] quotes = StockUtil.getList(type,from,to,mContext);
 	    String[] symbolList = new String[quotes.length];
 	    for (int i = 0; i < quotes.length; i++)
 			symbolList[i] = quotes[i].symbol;
 		Bundle param = new Bundle();
 		param.putString("queryType", "getquotes");
 		param.putStringArray("symbolList", symbolList);
 		param.putLong("requestTime", requestTime);
 		boolean success = schedule("getquotes", 0, 0, new Bundle[] { param });
 		return success;
    }
    
    /**
     * Registers no callback, so the handler drops its reply. If not bound, it only starts binding,
     * and this request is neither sent nor queued. Bound but not yet connected, it is queued.
     */
    public void update(int type, int from, int to) {
 		long requestTime = System.currentTimeMillis();
 		// params for getquotes
 		Quote[] quotes = StockUtil.getList(type,from,to,mContext);
 	    String[] symbolList = new String[quotes.length];
 	    for (int i = 0; i < quotes.length; i++)
 			symbolList[i] = quotes[i].symbol;
 		Bundle param = new Bundle();
 		param.putString("queryType", "getquotes");
 		param.putStringArray("symbolList", symbolList);
 		param.putLong("requestTime", requestTime);
 		
 		if (!binded) {
 			 Log.e(TAG, "DCS service isn't connected, can't schedule task");
 			 initialize(mContext);
 		}else if (dcs == null) {
 			 // Queued under the current dcsKey, which holds the key of the last schedule call or
 			 // the class name set by initialize.
 			 addPendingAction(dcsKey, 0, 0, new Bundle[] { param });
 		}else{
 			try {
 			   // Sent directly rather than through schedule, so there is no duplicate-key pruning
 			   // and dcsKey is left as it was.
 			   dcs.scheduleService(dcsKey, SERVICE_CODE, dcsCallback, 0, 0, new Bundle[] { param }, 1);
 			} catch (RemoteException e) {
 			   Log.e(TAG, e.getMessage(), e);
 			}  
 		}    	
    }
    
	/**
	@param symbol, period
	@return  the status from downloading the chart */ 
    public boolean getChart(OnReceiveListener callback, String symbol, String period, boolean update){
    	boolean success = false;
		long requestTime = System.currentTimeMillis();
		Bundle param = new Bundle();
		String key;
		// A refresh shares the key "getchart" for every period, while a cached read is keyed by
		// period, e.g. "getchart5d"; schedule's pruning only drops an older request with the same
		// key.
		if(update)
			key="getchart";
		else
			key="getchart"+period;
		requestTimeArray.add(requestTime); 
		listenerArray.add(callback);
		keyArray.add(key);
		// params for getchart
		param.putString("queryType", "getchart");
		param.putString("symbol",symbol);
		param.putString("interval",period);
		param.putLong("requestTime", requestTime);
					
		// The two calls differ only in the cache argument: 0 when update is true and -1 otherwise.
		if (update)//need internet
			success = schedule(key, 0, 0, new Bundle[] { param });
		else //no internet
			success = schedule(key, 0, -1, new Bundle[] { param });
			
		return success;
    }
    
	/**
	@param callback
	requests the quote of a single fixed symbol, replacing all pending requests */
    public void getQuote(OnReceiveListener callback){
    	long requestTime = System.currentTimeMillis();
		Bundle param = new Bundle();
		listenerArray.clear();
		requestTimeArray.clear();
		keyArray.clear();
		requestTimeArray.add(requestTime);
		listenerArray.add(callback);
		keyArray.add("getquotes");
		// params for getquotes
		param.putString("queryType", "getquotes");
		param.putStringArray("symbolList", new String[] {"2498.TW"});
		// get(0) equals requestTime here, because the lists were just cleared and this is their
		// only entry.
		param.putLong("requestTime", requestTimeArray.get(0));
		schedule("getquotes", 0, 0, new Bundle[]{param});
    }
    
    public static void cancelUpdate(){
    	if(requestTimeArray != null && requestTimeArray.size() > 0){
    		// Removes only the oldest getquotes entry; a later result carrying its request time is
    		// then skipped by mHandler.
    		int index = keyArray.indexOf("getquotes");
    		if(index < 0)
    			return;
    		requestTimeArray.remove(index);
    		listenerArray.remove(index);
    		// remove(Object) takes out the first "getquotes", which is the same index found above,
    		// so the lists stay aligned.
    		keyArray.remove("getquotes");
    	}
    }
    
	/**
	@param input
	@return  the status of whether wifi is disable */
    public  static boolean checkIsWifiDisabled(Context mInputContext) {
		boolean flag = false;
		WifiManager wm = (WifiManager) mInputContext.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wm.getWifiState();

		// Enabling, enabled and disabling states count as not disabled; only the disabled and
		// unknown states return true.
		if (wifiState == WifiManager.WIFI_STATE_DISABLED
				|| wifiState == WifiManager.WIFI_STATE_UNKNOWN)
			flag = true;

		return flag;
	}
   
    /**
	@param context,name of setting, value of setting
	*/    
    public static void updateSetting(Context context, String name, String value) {
	    ContentValues cv = new ContentValues();
   		cv.put("_name", name);
   		cv.put("_value", value);
	    try {
		    // Only changes an existing row with this name; no row is inserted when the name is
		    // missing.
		    context.getContentResolver().update(SETTING_URI, cv, "_name=?", new String[]{name});
	    } catch (SQLiteFullException e) {
		    e.printStackTrace();
	    }
    }
    
    /**
	@param context,name of setting
	@return  the value of setting
	*/    
    public static String getSettingValue(Context context, String name){
    	// "0" is also returned when the row is missing, the cursor is null or the query throws.
    	String value = "0";
    	try{
        	Uri uri = Uri.parse("content://stockset/settings");
        	Cursor cur = context.getContentResolver().query(uri, null ,"_name=?" , new String[]{name} ,null );
    		if(cur != null){
    		    if(cur.getCount()>0){
    		    	cur.moveToFirst();
    		    	// The value is read by position, column index 2 of the provider's full
    		    	// projection, so it depends on that column order.
    		    	value = cur.getString(2);
    		    	cur.close();
    		    }else{
    		    	cur.close();
    		    	value = "0";
    		    }
    		}
        }catch(Exception e){
        	value = "0";
        	e.printStackTrace();
        }
    	
    	return value;
    }

    /**
	@param context
	@return  the status data roaming or darta connected
	*/   
    public static boolean checkCanDataRoaming(Context context) {
		boolean flag = true;
		boolean isWifiEnabled, isroaming,roamflag = false;
		
		try {
			// If the roaming setting is missing, the exception is ignored and roamflag stays
			// false.
			if (Settings.Secure.getInt(context.getContentResolver(),
					Settings.Secure.DATA_ROAMING) == 1)
				roamflag = true;
			else
				roamflag = false;
		} catch (Settings.SettingNotFoundException e) {
		}
		
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		isroaming = mTelephonyManager.isNetworkRoaming();
		if (!checkIsWifiDisabled(context))
			isWifiEnabled = true;
		else
			isWifiEnabled = false;

		// Returns false only when Wi-Fi is off, roaming data is not allowed and the phone is
		// roaming: Wi-Fi disabled, setting 0 and roaming gives false, while the same with setting
		// 1 gives true.
		if (isWifiEnabled) {
			flag = true;
		} else {
			if (roamflag)
				flag = true;
			else if (!isroaming)
				flag = true;
			else
				flag = false;
		}

		return flag;
	}
    
    /**
	binds the DCS stock service unless it is already bound
	*/
    private static void bindDCSService() {
	   if (!binded) {
		   Intent intent = new Intent("com.htc.dcs.service.stock.BIND_SERVICE");
		   intent.addCategory("StockService");
		   // binded only records that bindService accepted the request; the interface arrives
		   // later in onServiceConnected, and until then schedule queues requests.
		   binded = mContext.bindService(intent, DCSConnection, Context.BIND_AUTO_CREATE);
		   if (!binded) {
		  		Log.e(TAG, "can't bind DCS service");
		   }
	   }
    }
    
	/**
	unschedules and unbinds the DCS service*/
    public static void unbindDCSService() {
    	// Returns without doing anything unless mContext is the same object as dcsContext.
    	if(mContext != dcsContext){
    		return;
    	}
		try {
			// Unschedules under the current dcsKey, which holds the key of the most recent
			// schedule call.
			if(dcs!=null)
				dcs.unscheduleService(dcsKey, SERVICE_CODE);
		} catch (RemoteException e) {
		}
		try {
			if(dcsContext!=null)
				dcsContext.unbindService(DCSConnection);
			// binded is cleared only when unbindService does not throw.
			binded = false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		dcsContext = null;
		dcs = null;
    }
    
	/**
	@param key, period, pendingaction
	@return  the status from reschedule*/
    private static boolean schedule(String key, int period, int cache, Bundle[] pendingaction) {
    	boolean success;
    	// The request key becomes the shared dcsKey, so the service sees it as the caller key for
    	// this request and for a later unschedule.
    	dcsKey = key;
    	// When key is listed more than once, the oldest entry is dropped so the newer request
    	// replaces it: with keys [getquotes, getchart, getquotes], index 0 goes and later results
    	// for its time are skipped.
    	if(keyArray.indexOf(key) != keyArray.lastIndexOf(key)){
    		int i = keyArray.indexOf(key);
    		keyArray.remove(i);
    		requestTimeArray.remove(i);
    		listenerArray.remove(i);
    	}    		
    	// Not bound gives false with nothing queued; bound but not yet connected queues the
    	// request and returns true; connected sends it now.
    	if (dcs == null) {
    		if (!binded) {
    			Log.e(TAG, "DCS service isn't connected, can't schedule task");
    			success = false;
    		} else {
    			Log.v(TAG, "DCS service isn't connected, addPendingAction");
    			addPendingAction(dcsKey, period, cache, pendingaction);
    			success = true;
    		}
    	} else {
           try {
           	  dcs.scheduleService(dcsKey, SERVICE_CODE, dcsCallback, period, cache,
           	  pendingaction, 1);
           	  success = true;
           } catch (RemoteException e) {
           	  success = false;
           	  Log.e(TAG, e.getMessage(), e);
           } catch (NullPointerException e) {
           	  success = false;
           	  Log.e(TAG, e.getMessage(), e);
           	  if (dcs == null)
           		Log.i(TAG,"dcs is null");
           	  if (dcsKey == null)
           		Log.i(TAG,"dcsKey is null");
           	  if (dcsCallback == null)
           		Log.i(TAG,"dcsCallback is null");
           }
    	}
    	return success;
    }
    
	/**
	@param result bundle status
	@return  the return status*/
    private static FinanceResponse makeResponseFromBundle(Bundle result) {
	    FinanceResponse resp = new FinanceResponse();
	    int status, quoteCount;
	    String resultType;
	    status = result.getInt("status");
	    resultType = result.getString("resultType");
	    // transactionTime is the service's updateTime minus the request time, so a request at 1000
	    // answered with updateTime 1250 gives 250.
	    resp.transactionTime = result.getLong("updateTime") - result.getLong("requestTime");
    // Status 1 fills the result; -3 and 3 map to request error, -1 and -2 to network error, 2 sets
    // status -3 directly, and any other value keeps the FinanceResponse default.
    switch (status) {
    case -3:
    case 3:
    	resp.status = FinanceResponse.FINANCE_STATUS_REQUEST_ERROR;
    	break;
    case -2:
    case -1:
    	resp.status = FinanceResponse.FINANCE_STATUS_NETWORK_ERROR;
    	break;
    case 1:
    	// A result type other than getquotes or getsymbol leaves type, result and status at their
    	// defaults.
    	if (resultType.equals("getquotes")) {
		    resp.type = FinanceResponse.FINANCE_TYPE_QUOTE;
		    quoteCount = result.getInt("quoteCount");
		    // A negative count leaves status and result at their defaults; a count of 0 gives an
		    // empty array with success.
		    if (quoteCount >= 0) {
		    	Quote[] quoteList = new Quote[quoteCount];
		    	long updateTime = result.getLong("updateTime");
		    	String[] quoteName = result.getStringArray("quoteName");
		    	String[] quoteSymbol = result.getStringArray("quoteSymbol");
		    	String[] quoteLink = result.getStringArray("quoteLink");
		    	float[] quotePrice = result.getFloatArray("quotePrice");
		    	float[] quoteChange = result.getFloatArray("quoteChange");
		    	float[] quoteChangepercent = result.getFloatArray("quoteChangepercent");
		    	float[] quoteOpen = result.getFloatArray("quoteOpen");
		    	float[] quoteHigh = result.getFloatArray("quoteHigh");
		    	float[] quoteLow = result.getFloatArray("quoteLow");
		    	long[] quoteVolume = result.getLongArray("quoteVolume");
		    	// Each array must hold at least quoteCount entries; every quote gets sequence 0
		    	// and the bundle's single updateTime.
		    	for (int i = 0; i < quoteCount; i++) {
		    		quoteList[i] = new Quote(quoteName[i], quoteSymbol[i], 
		    				quotePrice[i], quoteChange[i], quoteChangepercent[i], 
		    				quoteOpen[i], quoteHigh[i], quoteLow[i],
		    				quoteVolume[i], quoteLink[i], 0, updateTime);
		    	}
		    resp.result = quoteList;
		    resp.status = FinanceResponse.FINANCE_STATUS_SUCCESS;
		    }
    	} else if (resultType.equals("getsymbol")) {
		    resp.type = FinanceResponse.FINANCE_TYPE_SYMBOL;
		    quoteCount = result.getInt("quoteCount");
		    if (quoteCount >= 0) {
		    Symbol[] symbolList = new Symbol[quoteCount];
		    String[] symbolName = result.getStringArray("quoteName");
		    String[] symbolSymbol = result.getStringArray("quoteSymbol");
		    String[] symbolExchange = result.getStringArray("quoteExchange");
		    String[] symbolLink = result.getStringArray("quoteLink");
		    	for (int i = 0; i < quoteCount; i++) {
		    		symbolList[i] = new Symbol(symbolName[i], symbolSymbol[i], 
		    				symbolExchange[i], symbolLink[i]);
		    	}
		    	resp.result = symbolList;
		    	resp.status = FinanceResponse.FINANCE_STATUS_SUCCESS;
		    }
    	}
    	break;
    case 2:
    	resp.status = -3;
    	break;
    default:
    	break;
    }
    return resp;
    }
    
	/**
	a schedule request kept until the DCS service is connected */
    static class PendingAction {
    	String dcsKey; 
    	int period; 
    	int cache; 
    	Bundle[] params;
	
    	PendingAction(String dcsKey, int period, int cache, Bundle[] params) {
    		this.dcsKey = dcsKey;
    		this.period = period;
    		this.cache = cache;
    		this.params = params;
    	}
    }
	/**
	@param dcsKey, period, caches, params
	queues a schedule request for when the service connects */
    private static void addPendingAction(String dcsKey, int period, int cache, Bundle[] params) {
    	PendingAction pending = new PendingAction(dcsKey, period, cache, params);
    	pendingActionList.add(pending);
    }
    
	/**
	@param void
	@return  runs DCSStockService with the requests pending action list*/
    private static void processPendingActions() {
    	if (pendingActionList != null) {
    		// With no service, as after a disconnect, queued requests are discarded rather than
    		// kept.
    		if (dcs == null)
    			pendingActionList.clear();
    		else {
    	        // Each queued request is sent with its own saved key; a failure is logged and the
    	        // remaining requests are still sent.
    	        for (PendingAction pending: pendingActionList) {
    	           try {
    			      dcs.scheduleService(pending.dcsKey, SERVICE_CODE, dcsCallback, pending.period, 
    			    		  pending.cache, pending.params, 1);
    		       } catch (RemoteException e) {
    		    	   Log.e(TAG, e.getMessage(), e);
    		       } catch (NullPointerException e) {
    		    	   Log.e(TAG, e.getMessage(), e);
    		       }
    	        }
    	        // The queue is emptied after the loop, including requests whose send failed.
    	        pendingActionList.clear();
    		}
    	}
    }
    
	/**
	@param context
	@return  the status of whether auto sync*/
    public static boolean getInitAutoFlag(Context context) {
    	Account account = getStockSyncAccount(context);
    	if (account == null)
    		return false;
    	else
    		return isSyncAutomatically(context);
    }
    
	/**
	@param context
	@return  sync status*/
    public static boolean isSyncAutomatically(Context context) {
        // Auto sync counts only when the global sync switch is on and the single stock account has
        // sync on for the "stock" authority.
        boolean masterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
        if (masterSyncAutomatically) {
            Account acc = getStockSyncAccount(context);
            if (acc != null)
                return ContentResolver.getSyncAutomatically(acc, AUTHORITY);
        }
        return false;
    }
    
	/** 
	@param context
	@return  get sync account */
    public static Account getStockSyncAccount(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account accs[] = manager.getAccountsByType(ACCOUNT_TYPE);
        Account ret = null;
        // Exactly one account of ACCOUNT_TYPE is required; none or several give null.
        if (accs != null && accs.length == 1) {
            ret = accs[0];
        }
        return ret;
    }

    /**
	@param callback, res
	*/
public interface OnReceiveListener {
    	/**
    	 * Called on mHandler's thread; res.status tells success, request error or network error,
    	 * and res.result holds quotes or symbols only on success.
    	 */
    	void onReceive(FinanceResponse res);
    }  
}
