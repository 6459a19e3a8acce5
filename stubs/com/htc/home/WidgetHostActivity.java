// Stand-in for the launcher, the host program that loads this plug-in; not a rebuild of it. It
// places widgets from a catalog entry, hands them the host fields, forwards the activity life
// cycle, results and rotation to them, and records long presses.
package com.htc.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WidgetHostActivity extends Activity implements View.OnLongClickListener {
    /** The launcher framework's list divider drawable, which plug-ins ask for by number. */
    public static final int FRAMEWORK_LIST_DIVIDER = 0x0202059f;
    /** Request code of a catalog entry that creates its widget itself through an activity. */
    public static final int REQUEST_CREATE = 1099;
    public static final int CELL = 120;

    public final List<AbstractWidgetView> widgets = new ArrayList<AbstractWidgetView>();
    public View lastLongClicked;
    private LinearLayout mDesk;
    private Context mPluginContext;
    private WidgetItemInterface mPendingItem;
    private int mLastId;
    private boolean mResumed;

    /** The plug-in's context: its own resources, plus the framework drawable it asks for. */
    private static class PluginContext extends ContextThemeWrapper {
        private final Resources mRes;

        PluginContext(Context base) {
            super(base, base.getApplicationInfo().theme);
            Resources r = base.getResources();
            mRes = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public Drawable getDrawable(int id, Theme theme) {
                    if (id == FRAMEWORK_LIST_DIVIDER)
                        return new ColorDrawable(0xff515151);
                    return super.getDrawable(id, theme);
                }
            };
        }

        @Override
        public Resources getResources() {
            return mRes;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPluginContext = new PluginContext(getApplicationContext());
        mDesk = new LinearLayout(this);
        mDesk.setOrientation(LinearLayout.VERTICAL);
        setContentView(mDesk);
    }

    /** Selecting a catalog entry: the plug-in either creates it itself or leaves it to us. */
    public AbstractWidgetView select(WidgetGroupItemInterface group, int index) {
        WidgetItemInterface item = group.listSubItems()[index];
        if (group.onSelectedAt(index, this)) {
            mPendingItem = item;
            return null;
        }
        return addWidget(item, null);
    }

    public AbstractWidgetView addWidget(WidgetItemInterface item, Intent backIntent) {
        return addWidget(item, mLastId + 1, backIntent);
    }

    public AbstractWidgetView addWidget(WidgetItemInterface item, int widgetId, Intent backIntent) {
        final AbstractWidgetView widget = (AbstractWidgetView) item.createWidgetView();
        mLastId = Math.max(mLastId, widgetId);
        FrameLayout frame = new FrameLayout(this);
        widget.mHostActivity = this;
        widget.mHostView = frame;
        widget.mResContext = mPluginContext;
        widget.mApplication = getApplicationContext();
        widget.mHost = new WidgetHost(getFilesDir(), widgetId);
        widget.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                widget.handleMessage(msg);
            }
        };
        widget.mUiHandler = new AbstractWidgetView.WidgetUiHandler(widget);
        View view = LayoutInflater.from(mPluginContext).inflate(widget.getLayoutResource(), frame, false);
        frame.addView(view);
        mDesk.addView(frame, new LinearLayout.LayoutParams(CELL * widget.getSpanX(), CELL * widget.getSpanY()));
        widget.onLayoutInflated(view, widgetId, backIntent);
        widgets.add(widget);
        if (mResumed)
            widget.mHandler.sendEmptyMessage(1);
        return widget;
    }

    public void removeWidget(AbstractWidgetView widget) {
        widget.onLayoutRemoved();
        mDesk.removeView(widget.mHostView);
        widgets.remove(widget);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        for (AbstractWidgetView widget : widgets)
            widget.mHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        for (AbstractWidgetView widget : widgets) {
            widget.mHandler.sendEmptyMessage(2);
            widget.onNotifyWidgetPause(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREATE) {
            if (resultCode == RESULT_OK && mPendingItem != null)
                addWidget(mPendingItem, data);
            mPendingItem = null;
            return;
        }
        for (AbstractWidgetView widget : new ArrayList<AbstractWidgetView>(widgets))
            if (widget.mWidgetId == requestCode)
                widget.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPluginContext.getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        for (AbstractWidgetView widget : widgets) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                widget.onLandscape();
            else
                widget.onPortrait();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        lastLongClicked = v;
        return true;
    }
}
