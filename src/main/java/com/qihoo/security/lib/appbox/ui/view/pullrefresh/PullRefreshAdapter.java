/*
 * Empty abstract BaseAdapter subclass; concrete subclasses must still implement getCount, getItem,
 * getItemId and getView themselves.
 */
package com.qihoo.security.lib.appbox.ui.view.pullrefresh;

import android.widget.BaseAdapter;

public abstract class PullRefreshAdapter extends BaseAdapter {

}
