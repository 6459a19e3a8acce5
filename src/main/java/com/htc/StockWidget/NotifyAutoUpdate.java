/*
 * Activity with no layout that runs once and closes: it sets up StockUtil, reads the stored
 * AUTO_FLAG setting and, when it is true, starts an update of all lists and records the current
 * time as UPDTIME. It then reports RESULT_OK and finishes. When destroyed it calls StockUtil to
 * unbind its service.
 */
package com.htc.StockWidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Calendar;

public class NotifyAutoUpdate extends Activity {
	public static final String Tag = "Stock_NotifyAutoUpdate";
	StockUtil stockUtil;
	int settingAutoSync;
	Boolean nofirstLog;
	boolean auto_flag;
	Activity st;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		stockUtil = new StockUtil();
		StockUtil.initialize(this);

		settingAutoSync= Settings.System.getInt(getContentResolver(), "auto_sync_check", 1);
		
		nofirstLog = Boolean.valueOf(StockUtil.getSettingValue(this,"NOFIRSTLOG"));
		// Boolean.valueOf on a string gives true only for "true" in any letter case; null or other
		// text gives false.
		auto_flag = Boolean.valueOf(StockUtil.getSettingValue(this,"AUTO_FLAG"));

		nofirstLog = false; // 如果 NOFIRSTLOG now 改為初始值 false
		if((!nofirstLog) && (auto_flag) ){
			stockUtil.update(StockUtil.LIST_TYPE_ALL,0,30);
			// The update time is stored as epoch milliseconds in string form.
			StockUtil.updateSetting(this, "UPDTIME", String.valueOf(Calendar.getInstance().getTimeInMillis()));
		}	
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		StockUtil.unbindDCSService();
	}
}
