/*
 * Runs a one-row, four-cell home-screen stock ticker that scrolls two quote lists, the market list
 * above and the portfolio list below, and swaps among loading, empty, roaming-alert and
 * connection-failure panels. onLayoutInflated binds the views, creates the runnables and registers
 * the broadcast receiver, and it must run before anything else. A resume message posts AutoUpdate,
 * which initializes the stock service once, seeds settings on first run, then either requests
 * quotes or starts the per-minute ElapseTimeUpd counter. Quote responses reach rclsnr, which
 * broadcasts STOCK_UPDATE_COMPLETE, and the receiver answers with resume(), which posts UIChange
 * to reload lists and pick views. UIChange starts the UI message-1 loop that redraws the rolling
 * text, while widgetState 2 (paused) blocks UIChange and clear() tears everything down on removal.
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
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.home.AbstractWidgetView;

import java.util.Calendar;

public class StockWidgetView_big extends AbstractWidgetView {

	public static final String Tag = "StockWidget_Big";
	private static final boolean DEBUG = false;
	/**
	 * Static, so every instance shares it; each onLayoutInflated overwrites it.
	 */
	protected static TelephonyManager mTelephonyManager;
	View mView;
	protected AbstractWidgetView.WidgetUiHandler mUiHandler;

	private boolean auto_flag; // check Auto Update flag
	private boolean roam_flag;
	/**
	 * 1 while running, 2 while paused; UIChange does nothing in state 2, and it is set by
	 * onNotifyWidgetPause and by both handleMessage cases.
	 */
	private int widgetState = 1;
	/**
	 * Set by rclsnr on a network error and cleared on a successful quote response; while set,
	 * resume() delays UIChange by 5 s so the failure panel stays up first.
	 */
	private boolean connectionFailFlag = false;

	private Boolean isScanned = false;
	private Boolean noFirstLog;

	private boolean dcsInit = false;
	private int interval; // set interval time
	private long updTime; // the last update time, used to check setting change
	private long Lastupdtime = 0;

	private long elapsetime = 0; // the time was not update
	private long quoteChangeTime = 0; // the latest time that roll quote list changed

	/**
	 * The list fields start as empty arrays so the length checks in UIChange and handleUiMessage
	 * work before any list is loaded.
	 */
	Quote[] rollQuoteList = new Quote[0]; // rolling quote list
	Quote[] rssQuoteList = new Quote[0]; // scroll quote list
	/**
	 * Receives the result array of each successful quote response in rclsnr.
	 */
	Quote[] quoteList = new Quote[0];

	private static final String Customize_URI = "content://customization_settings/SettingTable/application_Stocks";
	RollText rolltext;
	RSSRollText rssrolltext;
	TextView emptystock;
	TextView clicktomain;
	ImageView stockPanel;
	ImageView stockPanelUp;
	ImageView stockPanelDown;
	ImageView divider;
	TextView loadStock;
	View outline;
	AutoUpdate au;
	ElapseTimeUpd etu;
	UIChange uic;
	SetRoamView srv;
	SetConnectionFailView scfv;

	TextView vroamAlert;
	TextView vconnectionAlert;
	private Bitmap mDrawingCacheRef;

	private int settingAutoSync;
	
	public int getNotifyType() {
		return 20;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public int getSpanX() {
		return 4;
	}

	public int getSpanY() {
		return 1;
	}

	public int getLayoutResource() {
		return R.layout.big;
	}

	/**
	 * Opens the stock app's main screen with FLAG_ACTIVITY_CLEAR_TOP, so activities above an
	 * existing instance of it are closed; if it isn't installed a short toast is shown instead.
	 */
	private View.OnClickListener widgetViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClassName("com.htc.android.Stock",
					"com.htc.android.Stock.StockWidget");

			try {
				mHostActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				if (mHostActivity != null)
					Toast.makeText(mHostActivity, "Activity not found",
							Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
		super.onLayoutInflated(view, widgetId, backIntent);
		rolltext = (RollText) view.findViewById(R.id.roll_text);
		rssrolltext = (RSSRollText) view.findViewById(R.id.rssroll_text);
		emptystock = (TextView) view.findViewById(R.id.emptystock);
		clicktomain = (TextView) view.findViewById(R.id.clicktomain);
		stockPanel = (ImageView) view.findViewById(R.id.stock_panel);
		stockPanelUp = (ImageView) view.findViewById(R.id.stock_panel_up);
		stockPanelDown = (ImageView) view.findViewById(R.id.stock_panel_down);
		divider = (ImageView) view.findViewById(R.id.stock_divider);
		vroamAlert = (TextView) view.findViewById(R.id.roamAlertBig);
		vconnectionAlert = (TextView) view
				.findViewById(R.id.connectionAlertBig);
		loadStock = (TextView) view.findViewById(R.id.loadstock_big);
		outline = view.findViewById(R.id.outline);

		// The runnables created here are reused for the widget's life, so removeCallbacks with
		// these same instances can cancel their pending posts.
		mUiHandler = new WidgetUiHandler(this);
		etu = new ElapseTimeUpd();
		uic = new UIChange();
		au = new AutoUpdate();
		mView = view;
		srv = new SetRoamView();
		scfv = new SetConnectionFailView();

		// Seeds updTime from the stored update time; UIChange later compares the stored value
		// against it to decide whether the lists must be reloaded.
		updTime = Long.valueOf(StockUtil.getSettingValue(mView.getContext(),
				"UPDTIME")).longValue();
		// A zero quoteChangeTime forces the first UIChange to load both lists, and AutoUpdate
		// treats it as "no UIChange yet".
		quoteChangeTime = 0;
		mTelephonyManager = (TelephonyManager) mHostActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		loadStock.setVisibility(View.VISIBLE);

		// Paired with destroyDrawingCache in clear().
		mHostView.setDrawingCacheEnabled(true);

		// The receiver registered here is unregistered only in clear(), which runs on
		// onLayoutRemoved.
		registerIntentFilter();

		if (outline != null) {
			outline.setClickable(true);
			outline.setOnClickListener(widgetViewClickListener);
		}
		noFirstLog = Boolean.valueOf(StockUtil.getSettingValue(
				mView.getContext(), "NOFIRSTLOG"));
		// With dcsInit false, the next resume message posts AutoUpdate at once and it performs the
		// one-time service setup.
		dcsInit = false;
	}

	/**
	 * Reloads or restarts the two rolling lists, then shows the panel that fits which lists have
	 * quotes. It decides by comparing the stored UPDTIME and QUOTECHANGE settings with the values
	 * it saw on its previous run.
	 */
	private class UIChange implements Runnable {
		public void run() {
			if (widgetState != 2) {
				// check stock list has changed
				Lastupdtime = Long.valueOf(StockUtil.getSettingValue(
						mView.getContext(), "UPDTIME")).longValue();

				// Reached on the first run, after ACTION_TIME_CHANGED zeroes quoteChangeTime, and
				// while updTime is still the 0 that firstLogin stores as default.
				if (quoteChangeTime == 0 || updTime == 0) {
					rollQuoteList = StockUtil.getList(StockUtil.LIST_TYPE_MARKET, 0, 30,
							mView.getContext());
					rssQuoteList = StockUtil.getList(StockUtil.LIST_TYPE_PORTFOLIO, 0, 30,
							mView.getContext());
					// Messages are removed before setdata and again before sending, so exactly one
					// message 1 is queued; since each message schedules the next, two queued
					// messages would drive two redraw loops at once.
					mUiHandler.removeMessages(1);
					rolltext.setdata(rollQuoteList);
					rssrolltext.setdata(rssQuoteList);
					mUiHandler.removeMessages(1);
					mUiHandler.sendEmptyMessage(1);

				} else if ((quoteChangeTime == Long.valueOf(StockUtil
						.getSettingValue(mView.getContext(),
								"QUOTECHANGE")).longValue())
						&& (Lastupdtime == updTime)) {
					// to reset the txnpx for quote list
					if (rolltext.theView.stopRolling) {
						rolltext.theView.stopRolling = false;
						rolltext.theView.txnpx = -300;
						rolltext.theView.firstRound = false;
					}
					if (rssrolltext.theView.stopRolling) {
						rssrolltext.theView.stopRolling = false;
						rssrolltext.theView.txnpx = -300;
						rssrolltext.theView.firstRound = false;
					}
					mUiHandler.removeMessages(1);
					mUiHandler.sendEmptyMessage(1);
				} else {
					rollQuoteList = StockUtil.getList(StockUtil.LIST_TYPE_MARKET, 0, 30,
							mView.getContext());
					rssQuoteList = StockUtil.getList(StockUtil.LIST_TYPE_PORTFOLIO, 0, 30,
							mView.getContext());
					mUiHandler.removeMessages(1);
					rolltext.setdata(rollQuoteList);
					rssrolltext.setdata(rssQuoteList);
					// Adopting the new update time means the next run takes the cheap branch above
					// unless another update is stored.
					updTime = Lastupdtime;
					mUiHandler.removeMessages(1);
					mUiHandler.sendEmptyMessage(1);
				}

				// Recorded after the branch so the next run compares against the value seen now.
				quoteChangeTime = Long
						.valueOf(
								StockUtil.getSettingValue(mView.getContext(),
										"QUOTECHANGE")).longValue();

				// checking and show according views
				if (rollQuoteList.length != 0 && rssQuoteList.length != 0) {
					stockPanelUp.setVisibility(View.INVISIBLE);
					stockPanelDown.setVisibility(View.INVISIBLE);
					stockPanel.setVisibility(View.VISIBLE);
					loadStock.setVisibility(View.INVISIBLE);
					emptystock.setVisibility(View.GONE);
					clicktomain.setVisibility(View.GONE);
					rolltext.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);
					rssrolltext.setVisibility(View.VISIBLE);
					vroamAlert.setVisibility(View.GONE);
					vconnectionAlert.setVisibility(View.INVISIBLE);
				} else if (rollQuoteList.length == 0
						&& rssQuoteList.length == 0) {
					stockPanelUp.setVisibility(View.INVISIBLE);
					stockPanelDown.setVisibility(View.INVISIBLE);
					stockPanel.setVisibility(View.VISIBLE);
					loadStock.setVisibility(View.INVISIBLE);
					emptystock.setVisibility(View.VISIBLE);
					clicktomain.setVisibility(View.VISIBLE);
					divider.setVisibility(View.INVISIBLE);
					// Neither list has quotes, so the redraw loop is stopped.
					mUiHandler.removeMessages(1);
					rolltext.setVisibility(View.GONE);
					rssrolltext.setVisibility(View.GONE);
					vroamAlert.setVisibility(View.GONE);
					vconnectionAlert.setVisibility(View.INVISIBLE);
				} else if (rssQuoteList.length == 0) {
					stockPanelUp.setVisibility(View.VISIBLE);
					stockPanelDown.setVisibility(View.INVISIBLE);
					stockPanel.setVisibility(View.INVISIBLE);
					loadStock.setVisibility(View.INVISIBLE);
					emptystock.setVisibility(View.GONE);
					clicktomain.setVisibility(View.GONE);
					rolltext.setVisibility(View.VISIBLE);
					rssrolltext.setVisibility(View.GONE);
					divider.setVisibility(View.INVISIBLE);

					vroamAlert.setVisibility(View.GONE);
					vconnectionAlert.setVisibility(View.INVISIBLE);
				} else if (rollQuoteList.length == 0) {
					stockPanelUp.setVisibility(View.INVISIBLE);
					stockPanelDown.setVisibility(View.VISIBLE);
					stockPanel.setVisibility(View.INVISIBLE);
					loadStock.setVisibility(View.INVISIBLE);
					emptystock.setVisibility(View.GONE);
					clicktomain.setVisibility(View.GONE);
					rolltext.setVisibility(View.GONE);
					rssrolltext.setVisibility(View.VISIBLE);
					divider.setVisibility(View.INVISIBLE);
					vroamAlert.setVisibility(View.GONE);
					vconnectionAlert.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Hides both lists and shows the roaming alert on the full panel; posted when data roaming
	 * forbids an update.
	 */
	private class SetRoamView implements Runnable {
		public void run() {
			stockPanelUp.setVisibility(View.INVISIBLE);
			stockPanelDown.setVisibility(View.INVISIBLE);
			stockPanel.setVisibility(View.VISIBLE);

			emptystock.setVisibility(View.GONE);
			clicktomain.setVisibility(View.GONE);
			rolltext.setVisibility(View.INVISIBLE);
			rssrolltext.setVisibility(View.INVISIBLE);
			vroamAlert.setVisibility(View.VISIBLE);
			divider.setVisibility(View.INVISIBLE);
			vconnectionAlert.setVisibility(View.INVISIBLE);
			loadStock.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same layout as SetRoamView but shows the connection-failure alert; posted by rclsnr on a
	 * network error.
	 */
	private class SetConnectionFailView implements Runnable {
		public void run() {
			stockPanelUp.setVisibility(View.INVISIBLE);
			stockPanelDown.setVisibility(View.INVISIBLE);
			stockPanel.setVisibility(View.VISIBLE);

			emptystock.setVisibility(View.GONE);
			clicktomain.setVisibility(View.GONE);
			rolltext.setVisibility(View.INVISIBLE);
			rssrolltext.setVisibility(View.INVISIBLE);
			vroamAlert.setVisibility(View.INVISIBLE);
			vconnectionAlert.setVisibility(View.VISIBLE);
			divider.setVisibility(View.INVISIBLE);
			loadStock.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Schedules UIChange, at once normally or after 5 s while a failure or roaming alert is up, so
	 * the alert is visible before the lists replace it. Called at the end of AutoUpdate, on
	 * STOCK_UPDATE_COMPLETE and 5 s after a roaming block in ElapseTimeUpd.
	 */
	private void resume() {
		if (!connectionFailFlag && !roam_flag) {
			if (mUiHandler != null) {
				mUiHandler.removeCallbacks(uic);
				mUiHandler.postDelayed(uic, 0);
			}
		} else {
			if (mUiHandler != null) {
				mUiHandler.removeCallbacks(uic);
				mUiHandler.postDelayed(uic, 5000);
			}
		}
		if (outline != null) {
			outline.setOnClickListener(widgetViewClickListener);
			outline.setClickable(true);
		}
	}

	/**
	 * Stops the UI side only; AutoUpdate and the minute counter on mHandler are removed by
	 * handleMessage case 2.
	 */
	public void onNotifyWidgetPause(int notifyCause) {
		widgetState = 2;
		if (mUiHandler != null) {
			mUiHandler.removeCallbacks(uic);
			mUiHandler.removeMessages(1);
		}
	}

	public void onLayoutRemoved() {
		clear();
	}

	/**
	 * Message 1 starts an update pass and message 2 stops the background runnables.
	 */
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case 1:// message of resume
			// Before the service is initialized AutoUpdate runs at once; afterwards a resume waits
			// 1200 ms before it.
			if (!dcsInit) {
				mHandler.post(au);
			} else {
				mHandler.postDelayed(au, 1200);
			}
			widgetState = 1;
			Log.v(Tag, "WHAT_ON_RESUME StockWidget_big");
			break;
		case 2:// message of pause
			if (mHandler != null) {
				// Removing both runnables means no quote requests or minute counting happen while
				// paused.
				mHandler.removeCallbacks(au);
				mHandler.removeCallbacks(etu);
			}
			widgetState = 2;
			Log.v(Tag, "WHAT_ON_PAUSE StockWidget_big");
			break;
		default:
			break;
		}

	}

	/**
	 * Counts minutes since the last update and requests quotes when the count reaches interval -
	 * 1. INTERVAL is re-read on every tick so a changed setting applies at once. Example: interval
	 * 60 and AutoUpdate found 10 minutes elapsed; each tick adds one until a tick sees 59 and
	 * updates.
	 */
	private class ElapseTimeUpd implements Runnable {
		// every one min add elapsetime, and check update time.
		public void run() {
			interval = Integer.valueOf(StockUtil.getSettingValue(
					mView.getContext(), "INTERVAL")).intValue();
			if (elapsetime >= (interval - 1)) {
				// Time to update
				if (StockUtil.checkCanDataRoaming(mView.getContext())) {
					StockUtil.update(rclsnr, StockUtil.LIST_TYPE_ALL, 0, 30);
					elapsetime = 0;
				} else {
					// If data roaming is not allowed, show the roaming alert
					// and resume after 5 seconds
					roam_flag = true;
					// roam_flag stays true until the next AutoUpdate clears it, so each resume()
					// in the meantime delays UIChange by 5 s.
					mUiHandler.postAtTime(srv, 5000);
					mUiHandler.postDelayed(new Runnable() {
						public void run() {
							resume();
						}
					}, 5000);
				}
			} else {
				elapsetime = elapsetime + 1;
			}
			// Reposted on every path, so counting goes on after an update or a roaming block until
			// pause or clear() removes it.
			mHandler.postDelayed(this, 60000);
		}
	}

	/**
	 * One update pass: initialize the service once, apply first-run defaults or pending
	 * customization, then request quotes or start the minute counter when auto-update is on, and
	 * finally call resume().
	 */
	private class AutoUpdate implements Runnable {
		public void run() {
			if (!dcsInit) {
				// binded is a static StockUtil field, so the bound state is held by the class
				// rather than by this widget.
				if (!StockUtil.binded) {
					StockUtil.initialize(mView.getContext());
				}
				dcsInit = true;
				rollQuoteList = StockUtil.getList(StockUtil.LIST_TYPE_MARKET, 0, 30,
						mView.getContext());
				rssQuoteList = StockUtil.getList(StockUtil.LIST_TYPE_PORTFOLIO, 0, 30,
						mView.getContext());
			}
			noFirstLog = Boolean.valueOf(StockUtil.getSettingValue(
					mView.getContext(), "NOFIRSTLOG"))
					.booleanValue();
			isScanned = Boolean.valueOf(StockUtil.getSettingValue(
					mView.getContext(), "SCANNED")).booleanValue();
			boolean customchange = Boolean.valueOf(
					StockUtil.getSettingValue(mView.getContext(),
							"CUSTOMECHANGE")).booleanValue();
			// First run seeds default settings; later runs re-apply customization only while
			// CUSTOMECHANGE is true.
			if (!noFirstLog) {
				firstLogin();
			} else if (customchange) {
				getCustomerizationData();
			}

			auto_flag = Boolean.valueOf(StockUtil.getSettingValue(
					mView.getContext(), "AUTO_FLAG"))
					.booleanValue();
			// Cleared on every pass and set again below if roaming still forbids the update.
			roam_flag = false;
			// With auto-update off no request is sent and no counter starts; only resume() runs.
			if (auto_flag) {
				Lastupdtime = Long.valueOf(
						StockUtil.getSettingValue(mView.getContext(),
								"UPDTIME")).longValue();
				interval = Integer.valueOf(
						StockUtil.getSettingValue(mView.getContext(),
								"INTERVAL")).intValue();
				// Whole minutes since the stored update time. Example: stored 0 (never updated)
				// gives a huge count and so an update; a last update 20 minutes ago with interval
				// 60 gives 20, below 59, so only the counter starts.
				Calendar mCL = Calendar.getInstance();
				elapsetime = (mCL.getTimeInMillis() - Lastupdtime)
						/ (60 * 1000);

				// With quoteChangeTime still 0, no UIChange has run yet, so update now even if the
				// last update is recent. A rerun restarts the minute counter rather than adding one.
				mHandler.removeCallbacks(etu);
				if (quoteChangeTime != 0
						&& (elapsetime < (interval - 1))) {
					mHandler.post(etu);
				} else {
					if (StockUtil.checkCanDataRoaming(mView.getContext())) {
						StockUtil.update(rclsnr, StockUtil.LIST_TYPE_ALL, 0, 30);
						elapsetime = 0;
					} else {
						roam_flag = true;
						mUiHandler.postAtTime(srv, 5000);
					}
					// Started after either branch so periodic checks continue.
					mHandler.post(etu);
				}
			}
			// Runs last so UIChange sees the flags set above.
			resume();
		}
	}

	/**
	 * On a successful quote response it clears the failure flag, stores now as UPDTIME and zeroes
	 * the minute counter; a network error sets the failure flag and shows the failure panel. Any
	 * other status changes neither flag.
	 */
	StockUtil.OnReceiveListener rclsnr = new StockUtil.OnReceiveListener() {
		public void onReceive(FinanceResponse resp) {

			if ((resp.status == FinanceResponse.FINANCE_STATUS_SUCCESS) && (resp.type == FinanceResponse.FINANCE_TYPE_QUOTE)) // success and update
			{
				connectionFailFlag = false;

				quoteList = (Quote[]) resp.result;
				Calendar mCL = Calendar.getInstance();
				StockUtil.updateSetting(mView.getContext(),
						"UPDTIME",
						String.valueOf(mCL.getTimeInMillis()));
				elapsetime = 0;
			} else if (resp.status == FinanceResponse.FINANCE_STATUS_NETWORK_ERROR) // no connection
			{
				connectionFailFlag = true;
				if (mUiHandler != null) {
					mUiHandler.postAtTime(scfv, 5000);
				}
			}
			// Sent for every response; cTimeReceiver answers it with resume(), which refreshes the
			// view.
			mView.getContext().sendBroadcast(
					new Intent("STOCK_UPDATE_COMPLETE"));
		}
	};

	// receives time change, update complete and connectivity change broadcasts
	private BroadcastReceiver cTimeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A clock change zeroes quoteChangeTime so UIChange takes its full-reload branch.
			if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				if (mUiHandler != null) {
					quoteChangeTime = 0;
					mUiHandler.removeCallbacks(uic);
					mUiHandler.post(uic);
				}
			} else if (action.equals("STOCK_UPDATE_COMPLETE")) {
				resume();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netinfo = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null with no active network; only a connected
				// network reruns AutoUpdate, and losing the connection does nothing here.
				if (netinfo != null) {
					if (netinfo.isConnected()) {
						mHandler.post(au);
					}
				}

			}
		}
	}; // end of BroadcastReceiver

	/**
	 * Must stay paired with unregisterIntentFilter, which clear() calls.
	 */
	private void registerIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction("STOCK_UPDATE_COMPLETE");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mHostActivity.registerReceiver(cTimeReceiver, filter);
	}

	private void unregisterIntentFilter() {
		mHostActivity.unregisterReceiver(cTimeReceiver);
	}

	/**
	 * True only when the system data-roaming setting is 1; if the setting is missing the stack
	 * trace is printed and false is returned.
	 */
	public boolean getRoamFlag() {
		boolean roamflag = false;
		try {
			if (Settings.Secure.getInt(mHostActivity.getApplicationContext()
					.getContentResolver(),
					Settings.Secure.DATA_ROAMING) == 1) {
				roamflag = true;
			} else {
				roamflag = false;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return roamflag;
	}

	/**
	 * Undoes onLayoutInflated: unbinds the service if bound, ignoring IllegalArgumentException
	 * from the unbind, unregisters the receiver, cancels every runnable and the redraw loop, and
	 * drops the drawing cache.
	 */
	private void clear() {
		if (StockUtil.binded) {
			try {
				StockUtil.unbindDCSService();
			} catch (IllegalArgumentException e) {
			}
		}
		unregisterIntentFilter();
		mHandler.removeCallbacks(au);
		mUiHandler.removeCallbacks(uic);
		mHandler.removeCallbacks(etu);
		mUiHandler.removeMessages(1);
		mHostView.destroyDrawingCache();
		mDrawingCacheRef = null;
	}

	/**
	 * Redraw loop driven by message 1: each message invalidates one rolling view and queues the
	 * next, until the checks below see the shown lists have stopped.
	 */
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case 1:
			// stop when both lists stopped rolling, or the only shown list stopped
			if (((rssrolltext.theView.stopRolling)
					&& (rolltext.theView.stopRolling))
					|| ((rssrolltext.theView.stopRolling) && (rolltext.theView.stopRolling))) {
				break;
			}
			if (rollQuoteList.length == 0 && rssrolltext.theView.stopRolling) {
				break;
			}
			if (rssQuoteList.length == 0 && rolltext.theView.stopRolling) {
				break;
			}
			// startFlag holds the first frame for 2000 ms; afterwards frames come every 50 ms,
			// about twenty redraws a second.
			if (rssrolltext.theView.startFlag == true) {
				// two seconds for the first to show, so users can get the name
				rssrolltext.theView.startFlag = false;

				// When the market list has quotes only rolltext is invalidated; the portfolio view
				// is invalidated only when the market list is empty.
				if (rollQuoteList.length != 0) {
					rolltext.theView.invalidate(); // the text in rollText will
													// move to the left side
				} else {
					rssrolltext.theView.invalidate();
				}
				mUiHandler.sendMessageDelayed(
						mUiHandler
								.obtainMessage(1),
						2000);

			} else {
				mUiHandler.sendMessageDelayed(
						mUiHandler
								.obtainMessage(1),
						50);

				if (rollQuoteList.length != 0) {
					rolltext.theView.invalidate(); // the text in rollText will
													// move to the left side
				} else {
					rssrolltext.theView.invalidate();
				}
			}
			break;
		}
	}

	/**
	 * Writes default settings to the stockset provider. If no CUSTOMECHANGE row exists it inserts
	 * eight rows including CUSTOMECHANGE false; otherwise seven, leaving that row as it is.
	 * NOFIRSTLOG is written true so later AutoUpdate passes skip this. It then sets AUTO_FLAG from
	 * StockUtil.getInitAutoFlag and applies customization data.
	 */
	private void firstLogin() {
		ContentValues values = new ContentValues();
		ContentResolver mContentResolver = mView.getContext()
				.getContentResolver();

		Cursor cur = mContentResolver.query(Uri.parse("content://stockset/settings"),
				null, "_name='CUSTOMECHANGE'", null, null);
		if (cur.getCount() == 0) {
			String[] name = { "AUTO_FLAG", "UPDTIME",
					"INTERVAL", "FirstLog",
					"PriceColor", "QUOTECHANGE",
					"NOFIRSTLOG", "CUSTOMECHANGE" };
			String[] value = { "false", "0", "60", "true", "false", "0",
					"true", "false" };
			// The one ContentValues is reused; each put replaces _name and _value, so each insert
			// carries one name/value pair. A failed insert is only logged.
			for (int index = 0; index < name.length; index++) {
				values.put("_name", name[index]);
				values.put("_value", value[index]);
				if (mContentResolver.insert(
						Uri.parse("content://stockset/settings"), values) != null) {
					Log.i(Tag, "insert success");
				} else {
					Log.i(Tag, "insert fail");
				}
			}
		} else {

			String[] name = { "AUTO_FLAG", "UPDTIME",
					"INTERVAL", "FirstLog",
					"PriceColor", "QUOTECHANGE",
					"NOFIRSTLOG" };
			String[] value = { "false", "0", "60", "true", "false", "0",
					"true" };
			for (int index = 0; index < name.length; index++) {
				values.put("_name", name[index]);
				values.put("_value", value[index]);
				if (mContentResolver.insert(
						Uri.parse("content://stockset/settings"), values) != null) {
					Log.i(Tag, "insert success");
				} else {
					Log.i(Tag, "insert fail");
				}
			}

		}
		cur.close();

		if (StockUtil.getInitAutoFlag(mView.getContext())) {
			StockUtil.updateSetting(mView.getContext(),
					"AUTO_FLAG", "true");
			auto_flag = true;
		} else {
			StockUtil.updateSetting(mView.getContext(),
					"AUTO_FLAG", "false");
			auto_flag = false;
		}

		getCustomerizationData();
	}

	/**
	 * Clears CUSTOMECHANGE first so a pending change is applied once. When customization data
	 * exists it sets PriceColor and INTERVAL, passes every stored symbol to StockUtil.rearrange
	 * with delflag set, then adds each default stock. With no data nothing but the flag changes.
	 * The return value is always true.
	 */
	private boolean getCustomerizationData() {
		StockUtil.updateSetting(mView.getContext(),
				"CUSTOMECHANGE", "false");
		Bundle bdl = loadCustomizationData(mView.getContext(), Customize_URI,
				null);
		if (bdl != null) {
			Bundle bdlsettings = bdl.getBundle("settings");
			if (bdlsettings != null) {
				String raisecolor = bdlsettings.getString("raisecolor");
				// The match ignores case, so "green" or "Green" store PriceColor false; any other
				// value stores true.
				if (raisecolor.toUpperCase().equals("GREEN")) {
					StockUtil.updateSetting(mView.getContext(),
							"PriceColor", "false");
				} else {
					StockUtil.updateSetting(mView.getContext(),
							"PriceColor", "true");
				}
				String interval = bdlsettings.getString("interval");
				StockUtil.updateSetting(mView.getContext(),
						"INTERVAL", interval);
			} else {
				StockUtil.updateSetting(mView.getContext(),
						"PriceColor", "false");
				StockUtil.updateSetting(mView.getContext(),
						"INTERVAL", "60");
			}
			Quote[] ql = StockUtil.getList(StockUtil.LIST_TYPE_ALL, 0, 30,
					mView.getContext());
			Log.v(Tag, String.valueOf(ql.length));
			if (ql.length != 0) {
				Rearrange[] rl = new Rearrange[ql.length];
				for (int i = 0; i < ql.length; i++) {
					rl[i] = new Rearrange();
					rl[i].symbol = ql[i].symbol;
					rl[i].delflag = true;
				}
				StockUtil.rearrange(StockUtil.LIST_TYPE_ALL, rl);
			}
			Bundle bdlstocks = bdl.getBundle("default_stocks");
			if (bdlstocks != null) {
				// Entries are read by key plenty_set1 to plenty_setN, where N is the bundle size.
				// Example: size 3 reads plenty_set1, plenty_set2 and plenty_set3.
				for (int i = 0; i < bdlstocks.size(); i++) {
					Bundle bdlplentysets = bdlstocks.getBundle("plenty_set"
							+ String.valueOf(i + 1));
					String sb = bdlplentysets.getString("symbol");
					Symbol symbol = new Symbol(null, sb, null, null);

					StockUtil.add(symbol, mView.getContext());
				}

			}

		}
		return true;
	}

	/**
	 * Returns null for a null context or URI, a null or empty cursor, a missing value column, or
	 * any exception while reading; otherwise it returns the Bundle parcelled in the first row's
	 * value blob. The cursor is closed on every path after it is opened.
	 */
	private Bundle loadCustomizationData(Context context,
			String customizeURI, String selection) {

		Bundle bundle = null;
		Cursor oCursor = null;

		if (null == context) {
			return bundle;
		}
		if (null == customizeURI) {
			return bundle;
		}

		Uri uri = Uri.parse(customizeURI);

		oCursor = context.getContentResolver().query(uri, null, selection,
				null, null);
		if (null == oCursor) {
			Log.e(Tag, "Failed to get cursor");
			return bundle;
		}
		if (0 == oCursor.getCount()) {
			Log.e(Tag, "cursor size is 0");
			oCursor.close();
			return bundle;
		}
		final String VALUE = "value";
		// get blob data
		int nValueIdx = oCursor.getColumnIndex(VALUE);
		if (-1 == nValueIdx) {
			Log.e(Tag, "no customized data support");
			oCursor.close();
			return bundle;
		}
		// Only the first row is read, even if the query returns more.
		oCursor.moveToFirst();
		try {
			byte[] data = oCursor.getBlob(nValueIdx);
			bundle = byteArray2Bundle(data);
			return bundle;
		} catch (Exception ex) {
			Log.e(Tag, "load customize URI failed, " + "get exception: " + uri
					+ ", " + ex);
			bundle = null;
			return bundle;
		} finally {
			oCursor.close();
		}
	}

	/**
	 * Change byte array to bundle.
	 * 
	 * @param data
	 *            byte array need to be change.
	 * @return result Bundle after changing.
	 */
	private Bundle byteArray2Bundle(byte[] data) {
		// Loads the raw bytes into a Parcel and rewinds it to position 0 so readFromParcel starts
		// at the first byte; the Parcel is recycled once the Bundle is filled.
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		Bundle bundle = new Bundle();
		if (null != bundle)
			bundle.readFromParcel(parcel);
		parcel.recycle();

		return bundle;
	}

	/**
	 * Re-applies width, height and margins of the panels, divider, rolling texts and alert texts
	 * from integer resources in mResContext. LayoutParams take these values as pixels. Called on
	 * every orientation change.
	 */
	private void resetLayout(){
		Resources resources = mResContext.getResources();
		
		ImageView imgPannel = (ImageView)mView.findViewById(R.id.stock_panel);
		RelativeLayout.LayoutParams paramsPnl = (RelativeLayout.LayoutParams)imgPannel.getLayoutParams();
		paramsPnl.width = resources.getInteger(R.integer.big_pannel_width);
		paramsPnl.height = resources.getInteger(R.integer.big_pannel_height);
		paramsPnl.topMargin = resources.getInteger(R.integer.big_pannel_margin_top);
		paramsPnl.leftMargin = resources.getInteger(R.integer.big_pannel_margin_left);
		imgPannel.setLayoutParams(paramsPnl);
		
		ImageView imgUpPannel = (ImageView)mView.findViewById(R.id.stock_panel_up);
		RelativeLayout.LayoutParams paramsUP = (RelativeLayout.LayoutParams)imgUpPannel.getLayoutParams();
		paramsUP.width = resources.getInteger(R.integer.big_pannel_up_width);
		paramsUP.height = resources.getInteger(R.integer.big_pannel_up_height);
		paramsUP.topMargin = resources.getInteger(R.integer.big_pannel_up_margin_top);
		paramsUP.leftMargin = resources.getInteger(R.integer.big_pannel_up_margin_left);
		imgUpPannel.setLayoutParams(paramsUP);
		
		// Only width and margins are set for the divider; its height stays as inflated.
		ImageView idivider = (ImageView)mView.findViewById(R.id.stock_divider);
		RelativeLayout.LayoutParams paramsDivd = (RelativeLayout.LayoutParams)idivider.getLayoutParams();
		paramsDivd.width = resources.getInteger(R.integer.big_divider_width);
		paramsDivd.topMargin = resources.getInteger(R.integer.big_divider_margin_top);
		paramsDivd.leftMargin = resources.getInteger(R.integer.big_divider_margin_left);
		idivider.setLayoutParams(paramsDivd);
		
		ImageView imgDownPannel = (ImageView)mView.findViewById(R.id.stock_panel_down);
		RelativeLayout.LayoutParams paramsDown = (RelativeLayout.LayoutParams)imgDownPannel.getLayoutParams();
		paramsDown.width = resources.getInteger(R.integer.big_pannel_down_width);
		paramsDown.height = resources.getInteger(R.integer.big_pannel_down_height);
		paramsDown.topMargin = resources.getInteger(R.integer.big_pannel_down_margin_top);
		paramsDown.leftMargin = resources.getInteger(R.integer.big_pannel_down_margin_left);
		imgDownPannel.setLayoutParams(paramsDown);
		
		RollText tvRolltext = (RollText)mView.findViewById(R.id.roll_text);
		RelativeLayout.LayoutParams paramsTV = (RelativeLayout.LayoutParams)tvRolltext.getLayoutParams();
		paramsTV.width = resources.getInteger(R.integer.big_rolltext_width);
		paramsTV.topMargin = resources.getInteger(R.integer.big_rolltext_margin_top);
		paramsTV.leftMargin = resources.getInteger(R.integer.big_rolltext_margin_left);
		tvRolltext.setLayoutParams(paramsTV);
		
		RSSRollText tvRSSRolltext = (RSSRollText)mView.findViewById(R.id.rssroll_text);
		RelativeLayout.LayoutParams paramsRSSTV = (RelativeLayout.LayoutParams)tvRSSRolltext.getLayoutParams();
		paramsRSSTV.width = resources.getInteger(R.integer.big_rssrolltext_width);
		paramsRSSTV.topMargin = resources.getInteger(R.integer.big_rssrolltext_margin_top);
		paramsRSSTV.leftMargin = resources.getInteger(R.integer.big_rssrolltext_margin_left);
		tvRSSRolltext.setLayoutParams(paramsRSSTV);
		
		// Only margins change for the empty-list and click-to-main texts; their sizes stay as
		// inflated.
		TextView tvEmpty = (TextView)mView.findViewById(R.id.emptystock);
		RelativeLayout.LayoutParams paramsEM = (RelativeLayout.LayoutParams)tvEmpty.getLayoutParams();
		paramsEM.topMargin = resources.getInteger(R.integer.big_empty_margin_top);
		paramsEM.leftMargin = resources.getInteger(R.integer.big_empty_margin_left);
		tvEmpty.setLayoutParams(paramsEM);
		
		TextView tvClickToMain = (TextView)mView.findViewById(R.id.clicktomain);
		RelativeLayout.LayoutParams paramsCM = (RelativeLayout.LayoutParams)tvClickToMain.getLayoutParams();
		paramsCM.leftMargin = resources.getInteger(R.integer.big_clickToMain_margin_left);
		tvClickToMain.setLayoutParams(paramsCM);
		
		TextView tvRoam = (TextView)mView.findViewById(R.id.roamAlertBig);
		RelativeLayout.LayoutParams paramsRoam = (RelativeLayout.LayoutParams)tvRoam.getLayoutParams();
		paramsRoam.width = resources.getInteger(R.integer.big_roam_width);
		paramsRoam.topMargin = resources.getInteger(R.integer.big_roam_margin_top);
		paramsRoam.leftMargin = resources.getInteger(R.integer.big_roam_margin_left);
		tvRoam.setLayoutParams(paramsRoam);
		
		TextView tvConnection = (TextView)mView.findViewById(R.id.connectionAlertBig);
		RelativeLayout.LayoutParams paramsCon = (RelativeLayout.LayoutParams)tvConnection.getLayoutParams();
		paramsCon.width = resources.getInteger(R.integer.big_connection_width);
		paramsCon.topMargin = resources.getInteger(R.integer.big_connection_margin_top);
		paramsCon.leftMargin = resources.getInteger(R.integer.big_connection_margin_left);
		tvConnection.setLayoutParams(paramsCon);
		
		TextView tvLoad = (TextView)mView.findViewById(R.id.loadstock_big);
		RelativeLayout.LayoutParams paramsLoad = (RelativeLayout.LayoutParams)tvLoad.getLayoutParams();
		paramsLoad.topMargin = resources.getInteger(R.integer.big_load_margin_top);
		paramsLoad.leftMargin = resources.getInteger(R.integer.big_load_margin_left);
		tvLoad.setLayoutParams(paramsLoad);
		
	}
	
	/** Called when we move to landscape orientation. */
	protected void onLandscape() {
		Log.d(Tag, "Landscape StockWidget_small");
		// The layout is reset before the superclass handler runs.
		resetLayout();
		super.onLandscape();
	}

	/** Called when we move to portrait orientation. */
	protected void onPortrait() {
		Log.d(Tag, "Portrait StockWidget_small");
		// Same order as onLandscape: reset the layout, then call the superclass.
		resetLayout();
		super.onPortrait();
	}
}
