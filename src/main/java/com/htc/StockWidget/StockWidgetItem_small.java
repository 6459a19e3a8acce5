/*
 * Describes the small stock widget to the home host. It hands back a new StockWidgetView_small on
 * each request, along with its preview icon, its label text and a fixed name string, and it
 * reports empty extra properties.
 */
package com.htc.StockWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class StockWidgetItem_small implements WidgetItemInterface {

	@Override
	public WidgetViewInterface createWidgetView() {

		return new StockWidgetView_small();
	}

	@Override
	public int getIconResource() {
		return R.drawable.preview_stock_2_1;
	}

	@Override
	public String getName() {
		return "StockWidgetItem_small";
	}

	@Override
	public int getTextResource() {
		return R.string.stock_small_item;
	}

	@Override
	public WidgetItemProperties getExtraProperties() {

		return new WidgetItemProperties();
	}
}
