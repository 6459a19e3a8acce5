// Stand-in for the launcher's plug-in API (com.htc.home): what the launcher calls on a placed widget.
package com.htc.home;

import android.content.Intent;
import android.view.View;

public interface WidgetViewInterface {
    int getLayoutResource();

    int getSpanX();

    int getSpanY();

    void onLayoutInflated(View view, int widgetId, Intent backIntent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNotifyWidgetPause(int notifyCause);

    void onLayoutRemoved();
}
