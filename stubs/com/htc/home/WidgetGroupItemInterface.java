// Stand-in for the launcher's plug-in API (com.htc.home): a catalog entry that holds several sizes.
package com.htc.home;

import android.app.Activity;

public interface WidgetGroupItemInterface extends WidgetItemInterface {
    WidgetItemInterface[] listSubItems();

    /** True when the plug-in creates the widget itself; false leaves creation to the launcher. */
    boolean onSelectedAt(int index, Activity activity);
}
