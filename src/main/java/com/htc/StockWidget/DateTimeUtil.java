/*
 * Turns the time a piece of data was fetched into a freshness bucket and a display label, using
 * the device's time format and short date setting. getUpdateStatus and getUpdateString both run
 * calculate, which writes the bucket and the label into two shared static fields, and each then
 * returns one of them. So those fields hold only what the most recent call computed.
 * needAutoUpdate and getReminderTime work with a fixed three-hour refresh period measured from the
 * same timestamp.
 */
package com.htc.StockWidget;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

public class DateTimeUtil {

	/**
	 * Buckets of elapsed whole hours since the data time; calculate picks one by truncated hour
	 * count.
	 */
	public static enum DataFreshInterval {
		WITH_1HR, WITH_1_24HR, WITH_24_48HR, WITH_48_72HR, WITH_72_96HR, WITH_96_120HR, OVER_120HR,
	}
		
	private static String timeString_ ;
	private static DataFreshInterval interval_;
	
	private static final String HOURS_24 = "24";
	private static final String HOURS_12 = "12";
	
	/**
	 * The constructor only resets the shared static bucket; every other method is static and needs
	 * no instance.
	 */
	public DateTimeUtil(Context context) {
		interval_ = DataFreshInterval.WITH_1HR;
	}
	
	public static DataFreshInterval getUpdateStatus(Context context, long time) {
		calculate(context, time);		
		return interval_;
	}
	
	public static String getUpdateString(Context context, long time) {
		calculate(context, time);

		return timeString_;
	}
	
	private static String getDateString(final Context context, long time) {
		String dateFormat = "";
		// A missing or empty system setting falls back to the month/day/year pattern.
		String datePattern = Settings.System.getString(context.getContentResolver(), "date_format_short");

        if(datePattern == null || datePattern.length() == 0) {
        	datePattern = "MM/dd/yy";
        }
        	
    	// strip the weekday from the pattern
    	if (datePattern.contains("E,")) {
    		// The comma form is removed first so no stray separator is left, then any remaining
    		// weekday letter is dropped.
    		datePattern = datePattern.replace("E,", "");
    		datePattern = datePattern.replace("E", "");
    	} else if (datePattern.contains(", E")){
    		datePattern = datePattern.replace(", E", "");
    		datePattern = datePattern.replace("E", "");
    	}
    	
    	// The null check keeps the result as the empty string if formatting yields nothing.
    	CharSequence result = android.text.format.DateFormat.format(datePattern, time);
    	if(result != null)
    		dateFormat = result.toString();
    	
    	return dateFormat;
	}
	
	private static String getTimeString(final Context context, long time) {
		StringBuilder timeString = new StringBuilder();
		String date = DateTimeUtil.getDateString(context, time);
        String timeHms = DateTimeUtil.getTimeStringHM(context, time);
        timeString.append(date).append(" ").append(timeHms);
        
		return timeString.toString();
	}
	
	public static String getTimeStringHM(final Context context, long time) {
		// getTimeFormat follows the device locale and its 12/24-hour preference.
		java.text.DateFormat df = DateFormat.getTimeFormat(context);
		return df.format(time);
	}

	public static boolean needAutoUpdate(long time) {
		long nowTime = System.currentTimeMillis();
		long diffTime = nowTime - time;
		long minRemainder = diffTime % (60*60*1000);
		// The cast truncates toward zero, so 2.9 hours gives 2 and returns false, while exactly 3
		// hours returns true; a future time gives zero or less and returns false.
		long hours = (long)((float)diffTime / (60*60*1000));
		
		//3 hours
		return hours >= 3;
	}
	
	public static long getReminderTime(long time) {
		long nowTime = System.currentTimeMillis();
		long diffTime = nowTime - time;
		
		// Milliseconds left until three hours have passed, e.g. one hour elapsed gives 7,200,000;
		// the result turns negative once the period is over.
		return (3*60*60*1000 - diffTime);
	}

	private static void calculate(final Context context, long time) {
		long nowTime = System.currentTimeMillis();
		long diffTime = nowTime - time;
		long minRemainder = diffTime % (60*60*1000);
		// Truncation maps anything under an hour, including times up to an hour in the future, to
		// 0, and times further ahead to negative values; both reach the final else.
		long hours = (long)((float)diffTime / (60*60*1000));
		
		// For example, 30 hours elapsed lands in WITH_24_48HR and shows the yesterday text plus
		// the time.
		if (hours >= 1 && hours < 24) {
			interval_ = DataFreshInterval.WITH_1_24HR;
			timeString_ = DateTimeUtil.getTimeStringHM(context, time);
		} else if (hours >= 24 && hours < 48) {
			interval_ = DataFreshInterval.WITH_24_48HR;
			String yesterdayString = context.getString(R.string.yesterday);
			timeString_ = yesterdayString + " " + DateTimeUtil.getTimeStringHM(context, time);
		} else if (hours >= 48 && hours < 72){
			interval_ = DataFreshInterval.WITH_48_72HR;
			timeString_ = getTimeString(context, time);
		} else if (hours >= 72 && hours < 96){
			interval_ = DataFreshInterval.WITH_72_96HR;
			timeString_ = getTimeString(context, time);
		} else if (hours >= 96 && hours < 120){
			interval_ = DataFreshInterval.WITH_96_120HR;
			timeString_ = getTimeString(context, time);
		} else if (hours >= 120) {
			interval_ = DataFreshInterval.OVER_120HR;
			timeString_ = getTimeString(context, time);
		} else {
			interval_ = DataFreshInterval.WITH_1HR;
			// The remainder is negative when the time lies in the future, e.g. 10 minutes ahead
			// gives -10, and then the full date and time are shown instead of the time alone.
			long minUnit = (long)((float)minRemainder / (60*1000));
			if (minUnit < 0) {
				timeString_ = getTimeString(context, time);
			} else {
				timeString_ = DateTimeUtil.getTimeStringHM(context, time);
			}
		}
	}

}
