// Stand-in for the launcher's plug-in API (com.htc.home): the base of every widget view. The
// launcher (WidgetHostActivity here) fills the host fields before it calls onLayoutInflated.
package com.htc.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class AbstractWidgetView implements WidgetViewInterface {
    protected Activity mHostActivity;
    /** The frame the launcher puts the widget's layout in. */
    protected View mHostView;
    /** Runnables run on the launcher's thread; messages go to handleMessage (1 resume, 2 pause). */
    protected Handler mHandler;
    /** Messages go to handleUiMessage. */
    protected WidgetUiHandler mUiHandler;
    /** The plug-in's context, the one the layout is inflated with. */
    protected Context mResContext;
    protected Context mApplication;
    protected WidgetHost mHost;
    protected int mWidgetId;

    public static class WidgetUiHandler extends Handler {
        private final AbstractWidgetView mWidget;

        public WidgetUiHandler(AbstractWidgetView widget) {
            super(Looper.getMainLooper());
            mWidget = widget;
        }

        @Override
        public void handleMessage(Message msg) {
            mWidget.handleUiMessage(msg);
        }
    }

    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
        mWidgetId = widgetId;
    }

    public void handleMessage(Message msg) {
    }

    public void handleUiMessage(Message msg) {
    }

    protected void onLandscape() {
    }

    protected void onPortrait() {
    }
}
