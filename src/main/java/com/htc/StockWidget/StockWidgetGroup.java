package com.htc.StockWidget;

import android.app.Activity;
import android.content.Intent;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class StockWidgetGroup implements com.htc.home.WidgetGroupItemInterface{
	
	public static final String TAG = "StockWidgett";
	Quote[] quoteList = null;
	
        // return available sub-widget IDs
        // at smallest, return the base widget itself
	private WidgetItemInterface[] items = {
	   new StockWidgetItem_extra(),
           new StockWidgetItem_big(),
           new StockWidgetItem_small(),
      	};
        /**
         * The order of items sets the index passed to onSelectedAt.
         */
        public WidgetItemInterface[] listSubItems(){		
		return items;
	}
		
        // called when the widget is selected from menu
        // activity : the widget's context
        // return true if the consumer is responsible for initializing the widget with provided context.
        // return false if you want the launcher to proceed the initialization process.
        public boolean onSelectedAt(int index, Activity activity){
	   boolean result = false;
	   // Index 2 is StockWidgetItem_small in items, and only that choice opens ticker selection
	   // first. The reply arrives in the activity's onActivityResult with request code 1099.
	   // Returning true keeps the launcher from initializing it.
	   if(index == 2){
	      Intent intent = new Intent("SelectTicker");   
	      intent.setType("com.htc.StockWidget/select_ticker");
	      activity.startActivityForResult(intent, 1099);
	      result = true;
	   }
	   return result;
	}
        // return un-initialized widget 
        public WidgetViewInterface createWidgetView() {
		return null;
	}
        // return icon resource ID for such widget
	public int getIconResource() {
		return R.drawable.icon;
	}
	// return name
	public String getName() {
		return "StockWidgetGroup";
	}
	// return text resource ID for such widget
	public int getTextResource() {
		return R.string.xl_name;
	}
	public WidgetItemProperties getExtraProperties() {
		return new WidgetItemProperties();
	}
        
}
