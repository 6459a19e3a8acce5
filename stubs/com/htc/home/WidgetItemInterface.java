// Stand-in for the launcher's plug-in API (com.htc.home): one entry of the widget catalog.
package com.htc.home;

public interface WidgetItemInterface {
    WidgetViewInterface createWidgetView();

    int getIconResource();

    String getName();

    int getTextResource();

    WidgetItemProperties getExtraProperties();
}
