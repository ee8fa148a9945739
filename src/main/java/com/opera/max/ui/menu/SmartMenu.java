/*
 * A vertical LinearLayout that is also the content of its own PopupWindow. onFinishInflate hooks
 * each child that has an id to one shared click listener, attachToAnchorView makes taps on the
 * anchor call show, and a tap on an item calls dismiss before reporting its id. The popup is
 * created on the first show and reused after that. setChecked, showItem and removeItem look up
 * items by id among direct children only. The listener is optional: without one the menu still
 * opens and closes.
 */
package com.opera.max.ui.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;

/**
 * A popup menu built from a layout: each direct child with an id is an item. Tapping the anchor
 * view asks the listener to prepare the menu and shows it below the anchor; tapping an item closes
 * the menu and reports the item's id. Items that are RadioButtons form one exclusive choice; any
 * other checkable item (or an item holding a checkable view) is checked on its own.
 */
public class SmartMenu extends LinearLayout {
    public interface ItemSelectedListener {
        void onSmartItemSelected(int itemId);

        void onPrepareSmartMenu();
    }

    private ItemSelectedListener listener;
    private PopupWindow popup;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is already closed by the time the listener runs, even if the listener then
            // throws.
            dismiss();
            if (listener != null) {
                listener.onSmartItemSelected(v.getId());
            }
        }
    };

    public SmartMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SmartMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            // Children without an id are not items and get no click listener, so views such as
            // dividers stay inert.
            if (item.getId() != View.NO_ID) {
                item.setOnClickListener(itemClickListener);
            }
        }
    }

    public void setItemSelectedListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Taps on the anchor open the menu from now on.
     */
    public void attachToAnchorView(final View anchor) {
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(anchor);
            }
        });
    }

    private void show(View anchor) {
        // The listener is asked to prepare the menu on every tap, before the popup appears, so it
        // can update checks and visibility through setChecked and showItem.
        if (listener != null) {
            listener.onPrepareSmartMenu();
        }
        if (popup == null) {
            // The last argument makes the popup focusable so it takes key events. Together with
            // outside-touchable and the fully transparent background drawable, a tap outside the
            // popup closes it.
            popup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(new ColorDrawable(0));
            popup.setOutsideTouchable(true);
        }
        // A tap on the anchor while the menu is already open does not show it a second time.
        if (!popup.isShowing()) {
            popup.showAsDropDown(anchor);
        }
    }

    private void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void setChecked(int itemId, boolean checked) {
        View item = findItem(itemId);
        if (item == null) {
            return;
        }
        // RadioButton children act as one group: checking one unchecks every other RadioButton
        // child. Unchecking changes only the item itself.
        if (checked && item instanceof RadioButton) {
            for (int i = 0; i < getChildCount(); i++) {
                View other = getChildAt(i);
                if (other != item && other instanceof RadioButton) {
                    ((RadioButton) other).setChecked(false);
                }
            }
        }
        // Any other item is set through the item itself when it is Checkable, or else through the
        // first checkable view nested inside it.
        Checkable checkable = findCheckable(item);
        if (checkable != null) {
            checkable.setChecked(checked);
        }
    }

    public void showItem(int itemId, boolean show) {
        View item = findItem(itemId);
        if (item != null) {
            item.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void removeItem(int itemId) {
        View item = findItem(itemId);
        if (item != null) {
            // Once removed, the item is gone for good, and later calls with this id do nothing.
            removeView(item);
        }
    }

    /**
     * Returns the first direct child with a matching id, or null, in which case callers quietly do
     * nothing.
     */
    private View findItem(int itemId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == itemId) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches depth-first in child order and returns the first Checkable found, or null when
     * there is none.
     */
    private static Checkable findCheckable(View view) {
        if (view instanceof Checkable) {
            return (Checkable) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Checkable checkable = findCheckable(group.getChildAt(i));
                if (checkable != null) {
                    return checkable;
                }
            }
        }
        return null;
    }
}
