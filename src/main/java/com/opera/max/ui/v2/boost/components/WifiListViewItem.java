/*
 * Row view that shows a network's name and, on click, passes the network last given to update() to
 * a listener. The layout must be inflated first, because onFinishInflate looks up the name view
 * that update() writes to. setOnClickListener installs one internal handler that forwards each
 * click to the listener.
 */
package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.WifiHelper;

/**
 * List row showing one network's name. A click hands the caller the bound entry rather than
 * the view.
 */
public class WifiListViewItem extends LinearLayout {

    public interface ItemClickListener {
        void onSelect(WifiHelper.Network entry);
    }

    private WifiHelper.Network entry;
    private ItemClickListener clickListener;
    private TextView nameView;

    /**
     * Reads the listener and entry fields at click time, so a later update() changes what a click
     * delivers; before any update() the listener receives null.
     */
    private View.OnClickListener clickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onSelect(entry);
        }
    };

    public WifiListViewItem(Context context) {
        super(context);
    }

    public WifiListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiListViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) findViewById(R.id.v2_wifi_name);
    }

    /**
     * Needs a non-null entry and a finished inflation, since it reads entry.ssid and writes to
     * nameView.
     */
    public void update(WifiHelper.Network entry) {
        this.entry = entry;
        nameView.setText(entry.ssid);
    }

    /**
     * Overloads the View method by parameter type; a null listener leaves the handler installed
     * but makes clicks do nothing.
     */
    public void setOnClickListener(ItemClickListener listener) {
        clickListener = listener;
        super.setOnClickListener(clickHandler);
    }
}
