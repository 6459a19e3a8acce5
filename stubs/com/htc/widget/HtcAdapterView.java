// Stand-in for the HTC list widgets (com.htc.widget): the adapter view handed to item listeners.
package com.htc.widget;

import android.view.View;
import android.widget.Adapter;

public interface HtcAdapterView<T extends Adapter> {
    interface OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);
    }
}
