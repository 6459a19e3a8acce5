// Stand-in for the HTC list widgets (com.htc.widget): the scrolling list handed to scroll callbacks.
package com.htc.widget;

import android.widget.ListAdapter;

public interface HtcAbsListView extends HtcAdapterView<ListAdapter> {
}
