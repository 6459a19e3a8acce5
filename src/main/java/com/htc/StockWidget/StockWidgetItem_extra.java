/*
 * Describes the larger stock widget to the home host. It hands back a new StockWidgetView_extra on
 * each request, along with its preview icon, its label text and a fixed name string, and it
 * reports empty extra properties.
 */
package com.htc.StockWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class StockWidgetItem_extra implements WidgetItemInterface {

	@Override
	public WidgetViewInterface createWidgetView() {

		return new StockWidgetView_extra();
	}

	@Override
	public int getIconResource() {

		return R.drawable.stock_preview_extra;
	}

	@Override
	public String getName() {

		return "StockWidgetItem_extra";
	}

	@Override
	public int getTextResource() {

		return R.string.stock_extra_item;
	}

	@Override
	public WidgetItemProperties getExtraProperties() {

		return new WidgetItemProperties();
	}
}
