/*
 * Wraps whatever adapter is set in a private adapter that puts the header views before its rows
 * and the footer views after them. Each header or footer is shown inside a plain FrameLayout
 * holder. Every other position goes to the inner adapter with the header count subtracted. Changes
 * the inner adapter reports are forwarded through an observer with positions shifted by the header
 * count, and adding a header or footer refreshes the whole list. Headers and footers added before
 * an adapter is set still show once one is set.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.max.ui.v2.VisibilityAware;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView with header and footer views around the rows of its adapter. getAdapter() still
 * returns the adapter that was set; the wrapping adapter only shifts positions by the header
 * count.
 */
public abstract class RecyclerViewWithHeader extends RecyclerView {

    /**
     * The two reserved view types sit at the very bottom of the int range. The inner adapter must
     * not return either value from getItemViewType, or its rows would be built as header or footer
     * frames.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private Adapter innerAdapter;
    private HeaderAdapter wrapper;

    public RecyclerViewWithHeader(Context context) {
        super(context);
    }

    public RecyclerViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void onVisibilityEvent(VisibilityAware.VisibilityState state);

    @Override
    public void setAdapter(Adapter adapter) {
        // Detach the old wrapper from its inner adapter; its observer would otherwise keep
        // forwarding changes to a wrapper that is no longer shown.
        if (wrapper != null)
            wrapper.inner.unregisterAdapterDataObserver(wrapper.observer);
        innerAdapter = adapter;
        wrapper = adapter != null ? new HeaderAdapter(adapter) : null;
        // A null adapter leaves no wrapper, so the view shows nothing, not even headers.
        super.setAdapter(wrapper);
    }

    @Override
    public Adapter getAdapter() {
        // Callers get the inner adapter, whose positions do not include the headers; subtract
        // getHeaderCount from a view position to index into it.
        return innerAdapter;
    }

    public void addHeaderView(View view) {
        headers.add(view);
        // Without an adapter there is nothing to refresh; the new view shows once setAdapter
        // builds the wrapper, which reads the lists live.
        if (wrapper != null)
            wrapper.notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footers.add(view);
        if (wrapper != null)
            wrapper.notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public void scrollToTop() {
        // Position 0 is the first header when any exist, otherwise the first inner row.
        scrollToPosition(0);
    }

    private static class FixedViewHolder extends ViewHolder {
        final FrameLayout frame;

        FixedViewHolder(FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }

    private class HeaderAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;
        private final AdapterDataObserver observer;

        HeaderAdapter(Adapter inner) {
            this.inner = inner;
            observer = new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    // With 2 headers, inner rows 3 to 4 changing are reported as positions 5 to 6
                    // here.
                    notifyItemRangeChanged(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // A move is forwarded as a full refresh rather than as a shifted move.
                    notifyDataSetChanged();
                }
            };
            inner.registerAdapterDataObserver(observer);
        }

        @Override
        public int getItemCount() {
            // Example: 2 headers, 5 rows and 1 footer give 8 positions.
            return headers.size() + inner.getItemCount() + footers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headers.size())
                return TYPE_HEADER;
            int rows = inner.getItemCount();
            // With those numbers, positions 0 to 1 are headers, 2 to 6 are inner rows 0 to 4, and
            // 7 is the footer.
            if (position >= headers.size() + rows)
                return TYPE_FOOTER;
            return inner.getItemViewType(position - headers.size());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both fixed types get an empty full-width frame. The actual header or footer view is
            // put in at bind time, so a recycled frame can host a different view.
            if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
                FrameLayout frame = new FrameLayout(parent.getContext());
                frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new FixedViewHolder(frame);
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder instanceof FixedViewHolder) {
                int rows = inner.getItemCount();
                // A footer's index is its position minus the headers and the rows: position 7 in
                // the example gives footers.get(0).
                View view = position < headers.size() ? headers.get(position)
                        : footers.get(position - headers.size() - rows);
                FrameLayout frame = ((FixedViewHolder) holder).frame;
                // Skip the reparenting when the frame already holds exactly this view and nothing
                // else.
                if (frame.getChildCount() != 1 || frame.getChildAt(0) != view) {
                    frame.removeAllViews();
                    // A View can have only one parent, and addView throws if it still has one, so
                    // detach it from whichever frame held it before.
                    if (view.getParent() instanceof ViewGroup)
                        ((ViewGroup) view.getParent()).removeView(view);
                    frame.addView(view);
                }
            } else {
                // Inner holders get the position shifted back: position 3 with 2 headers binds
                // inner row 1.
                inner.onBindViewHolder(holder, position - headers.size());
            }
        }
    }
}
