/*
 * setNetworks rebuilds the rows from a list, inflating one WifiListViewItem per network and giving
 * each row the same rowListener, which forwards the selected network to the outer listener. Rows
 * already built see a listener set later, because rowListener reads the field at click time.
 */
package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.opera.max.R;
import com.opera.max.web.WifiHelper;

import java.util.List;

/**
 * Vertical list of scanned networks, one WifiListViewItem row each; a tap hands the row's
 * network to the listener.
 */
public class WifiListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(WifiHelper.Network network);
    }

    private OnItemClickListener itemClickListener;

    private final WifiListViewItem.ItemClickListener rowListener = new WifiListViewItem.ItemClickListener() {
        @Override
        public void onSelect(WifiHelper.Network network) {
            // Nothing happens when no listener is set or the row has no network.
            if (itemClickListener != null && network != null)
                itemClickListener.onItemClick(network);
        }
    };

    public WifiListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WifiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public WifiListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setNetworks(List<WifiHelper.Network> networks) {
        // Old rows go first, so each call replaces the list; an empty list leaves no rows.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (WifiHelper.Network network : networks) {
            // With attachToRoot false, inflate does not add the row, so it is added once, below,
            // after it has its data and listener.
            WifiListViewItem row = (WifiListViewItem) inflater.inflate(R.layout.v2_wifi_list_item, this, false);
            row.update(network);
            row.setOnClickListener(rowListener);
            addView(row);
        }
    }
}
