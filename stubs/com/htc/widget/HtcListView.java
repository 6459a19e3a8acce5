// Stand-in for the HTC list widgets (com.htc.widget): a ListView that hands its listeners itself
// as the HtcAdapterView. The HTC look's fill and divider options are not drawn.
package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class HtcListView extends ListView implements HtcAbsListView {
    public HtcListView(Context context) {
        this(context, null);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                HtcListView.this.onScrollStateChanged(HtcListView.this, scrollState);
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null
                : (parent, view, position, id) -> listener.onItemClick(this, view, position, id));
    }

    public void setOnItemLongClickListener(final HtcAdapterView.OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null
                : (parent, view, position, id) -> listener.onItemLongClick(this, view, position, id));
    }

    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
    }

    public void setFillEmpty(boolean fillEmpty) {
    }

    public void setMiddleDivider(Drawable divider) {
    }

    public void setBottomDivider(Drawable divider) {
    }
}
