/*
 * Describes the large stock widget item to the home widget framework: each createWidgetView call
 * returns a new StockWidgetView_big, and the other methods give its preview icon, name and label
 * resource.
 */
package com.htc.StockWidget;

import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class StockWidgetItem_big implements com.htc.home.WidgetItemInterface{

	public WidgetViewInterface createWidgetView() {
		return new StockWidgetView_big();
	}

	public int getIconResource() {
		return R.drawable.preview_stock_4_1;
	}
        public String getName() {
		return "StockWidgetItem_big";
	}
	public int getTextResource() {
		return R.string.stock_big_item;
	}
	public WidgetItemProperties getExtraProperties() {
		return new WidgetItemProperties();
	}

}
